/*
 * Checks that adjustSize(100), called 200 ms after both puts and just after one entry is read,
 * drops and saves only the unread entry. Status counts the save calls it receives.
 */
package ixnotia.sa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CacheTest {

    static class Status implements Saveable {
	int saves;
	public void save() { saves++; }
    }

    @Test
    void dropsAndSavesOnlyIdleEntries() throws Exception {
	Cache cache = new Cache();
	Status idle = new Status(), used = new Status();
	cache.put("idle", idle);
	cache.put("used", used);
	Thread.sleep(200);
	cache.get("used");		// a get counts as use
	cache.adjustSize(100);
	assertNull(cache.get("idle"));
	assertEquals(1, idle.saves);
	assertSame(used, cache.get("used"));
	assertEquals(0, used.saves);
    }
}
