/*
 * Tests that HashQueue keeps its keys in a set order through adds, positional inserts, removals,
 * cloning and reordering.
 */
package ixnotia.sa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class HashQueueTest {

    static HashQueue queue(String... keys) {
	HashQueue q = new HashQueue();
	for (String k : keys) q.add(k, k);
	return q;
    }

    @Test
    void keepsKeysInOrder() {
	HashQueue q = queue("a", "b", "c");
	q.add("a", "A");		// a known key keeps its place
	// Moving c to index 1 gives a, c, b; d then goes on the end, so removing b leaves a, c, d.
	q.addAt("c", "c", 1);		// moves
	q.addAt("d", "d", 99);		// past the end: appended
	assertTrue(q.remove("b"));
	assertFalse(q.remove("x"));
	assertEquals(Arrays.asList("a", "c", "d"), q.keys());
	assertEquals("A", q.get("a"));
	HashQueue copy = (HashQueue)q.clone();
	copy.remove("a");
	// The original still has three keys, so removing a key from the clone did not change it.
	assertEquals(3, q.size());
    }

    @Test
    void setOrderPutsListedKeysFirst() {
	HashQueue q = queue("a", "b", "c", "d");
	q.setOrder(new Vector(Arrays.asList("c", "x", "a")));
	// The listed keys that exist come first, in list order. The absent x is skipped, and b and d
	// keep their old relative order.
	assertEquals(Arrays.asList("c", "a", "b", "d"), q.keys());
    }
}
