/*
 * Drives category administration through the running test server as ADMIN, using ServerTest's get,
 * whose Resp carries the redirect location and the body. create submits the add form, checks that
 * err=0 is reported and takes the new ID from the redirect. edit fetches the edit page, and
 * children reads the Children field from one folder's record in the plain text report. Each test
 * makes categories under its own names. Tests that change shared settings on Web or the default
 * subscriptions restore them in a finally block.
 */
package ixnotia.sa.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ixnotia.sa.ServerTest;

/** Category administration through the server, as the admin; each test makes its own categories. */
class AdminTest extends ServerTest {

    /** Creates a private local content category named name; returns its ID. */
    static String create(String name) throws Exception {
	// type=2 is the type the table report later shows as Content.
	Resp r = get("/admin/DoEditCategory?catid=&name=" + name + "&type=2&parent=&freq=7&keywords=&description=&private=1&add=Add", ADMIN);
	assertTrue(r.location.endsWith("&err=0"), r.location);
	// The ID is the text between catid= and &err=; adding 6 skips the six characters of catid=.
	return r.location.substring(r.location.indexOf("catid=") + 6, r.location.indexOf("&err="));
    }

    static String edit(String id) throws Exception {
	return get("/admin/EditCategory?catid=" + id, ADMIN).body;
    }

    static int count(String text, String part) {
	int n = 0;
	// Each search restarts one character past the last match, so overlapping matches count too: aa
	// in aaa gives 2.
	for (int i = text.indexOf(part); i != -1; i = text.indexOf(part, i + 1)) n++;
	return n;
    }

    /** The children listed in the folder's record of the category report. */
    static String children(String folder) throws Exception {
	String report = get("/admin/DoEditCategory?report=1", ADMIN).body;
	// A record starts at its ID line, where ID: is followed by two tabs, and runs to the next
	// ===== separator.
	int i = report.indexOf("ID: \t\t" + folder + "\n");
	String record = report.substring(i, report.indexOf("=====", i));
	i = record.indexOf("Children: \t");
	// A folder with no children has no Children line, which gives the empty string the removal
	// test expects.
	return i == -1 ? "" : record.substring(i + "Children: \t".length(), record.indexOf('\n', i));
    }

    @Test
    void createsALocalCategoryOnDiskAndInTheList() throws Exception {
	String id = create("Admin+New");
	// The + in the form name is a space; the ID starts with the name, with that space as an
	// underscore, followed by a hyphen.
	assertTrue(id.startsWith("Admin_New-"), id);
	assertTrue(new File(DATA, "categories/" + id + "/properties.dat").isFile());
	// The new category is stored as properties.dat and a .local file in its own directory.
	assertTrue(new File(DATA, "categories/" + id + "/.local").isFile());
	String page = get("/admin/", ADMIN).body;
	assertTrue(page.contains("VALUE=\"" + id + "\" >Admin New"), page);
    }

    @Test
    void anEmptyNameIsRefused() throws Exception {
	Resp r = get("/admin/DoEditCategory?catid=&name=&type=2&parent=&freq=7&private=1&add=Add", ADMIN);
	// The refusal comes as a redirect, and the message shows only on the page it points to.
	assertTrue(get(r.location, ADMIN).body.contains("Category name can not be empty."));
    }

    @Test
    void editsNameAndType() throws Exception {
	String id = create("Admin+Edit");
	get("/admin/DoEditCategory?catid=" + id + "&name=Admin+Renamed&type=3&parent=&freq=2&keywords=&description=&private=1&creator=here", ADMIN);
	String page = edit(id);
	assertTrue(page.contains("name=name size=30 value=\"Admin Renamed\""), page);
	// type=3 comes back as the selected option of the type list.
	assertTrue(page.contains("SELECTED  value=3>"), page);
    }

    @Test
    void aCategoryTakenOutOfItsFolderLeavesTheFoldersChildren() throws Exception {
	String folder = create("Admin+Folder"), id = create("Admin+Child");
	String form = "&type=2&freq=7&keywords=&description=&private=1&creator=here";
	get("/admin/DoEditCategory?catid=" + folder + "&name=Admin+Folder&parent=" + form.replace("type=2", "type=3"), ADMIN);
	get("/admin/DoEditCategory?catid=" + id + "&name=Admin+Child&parent=" + folder + form, ADMIN);
	// The folder is first edited to type 3, then the child names it as parent and becomes its only
	// child; sending an empty parent afterwards empties the list.
	assertEquals(id, children(folder));
	get("/admin/DoEditCategory?catid=" + id + "&name=Admin+Child&parent=" + form, ADMIN);
	assertEquals("", children(folder));
    }

    @Test
    void setsTheTemplateFields() throws Exception {
	String id = create("Admin+Tmpl");
	get("/admin/DoEditCategory?tmpl=1&catid=" + id + "&searchtmpl=s.htm&fieldtmpl=f.htm&splash=p.htm&help=h.htm"
	    + "&image=i.gif&instructions=Type+words&example=java", ADMIN);
	// tmpl=1 switches both the save and the edit page to the template fields, and each value must
	// come back as an input value.
	String page = get("/admin/EditCategory?tmpl=1&catid=" + id, ADMIN).body;
	String[] values = { "s.htm", "f.htm", "p.htm", "h.htm", "i.gif", "Type words", "java" };
	for (int i = 0; i < values.length; i++)
	    assertTrue(page.contains("value=\"" + values[i] + "\""), values[i]);
    }

    @Test
    void reportsListTheCategory() throws Exception {
	String id = create("Admin+Report");
	Resp text = get("/admin/DoEditCategory?report=1", ADMIN);
	assertTrue(text.body.contains("ID: \t\t" + id), text.body);
	// The report is also written to cat_rep.txt in the data directory, and table=1 renders one
	// HTML table row per category.
	assertTrue(Files.readString(new File(DATA, "cat_rep.txt").toPath()).contains("ID: \t\t" + id));
	String table = get("/admin/DoEditCategory?report=1&table=1", ADMIN).body;
	assertTrue(table.contains("<tr><td>Admin Report</td><td>" + id + "</td><td>Content</td>"), table);
    }

    @Test
    void copiesAndRemovesTheCopy() throws Exception {
	String id = create("Admin+Copy");
	Resp r = get("/admin/CopyCategory?catid=" + id + "&newid=" + id + "-copy", ADMIN);
	// Copying redirects to the edit page of the new ID.
	assertEquals("/admin/EditCategory?catid=" + id + "-copy", r.location);
	String page = edit(id);
	// Each ID appears once as an option; after removal, the copy's directory and option are gone
	// while the original stays.
	assertEquals(1, count(page, "VALUE=\"" + id + "\""), page);
	assertEquals(1, count(page, "VALUE=\"" + id + "-copy\""), page);
	assertTrue(new File(DATA, "categories/" + id + "-copy/.local").isFile());
	get("/admin/RemoveCategory?catid=" + id + "-copy", ADMIN);
	assertFalse(new File(DATA, "categories/" + id + "-copy").exists());
	page = edit(id);
	assertFalse(page.contains(id + "-copy"), page);
	assertTrue(page.contains("VALUE=\"" + id + "\""), page);
    }

    @Test
    void aNewUserGetsTheCategorysDefaultSources() throws Exception {
	try {
	    // Setting only col=b on Web changes the defaults a new user receives, so adsrc sees a
	    // unchecked and b checked; the finally block restores both sources.
	    Resp r = get("/admin/DoCategoryOptions?catid=Web&col=b&showsource=1", ADMIN);
	    assertEquals("/admin/CategoryOptions?update=1&catid=Web", r.location);
	    register("adsrc", "");
	    String page = get("/SearchPage?cat=Web", "adsrc").body;
	    assertTrue(page.contains("value=\"a\" unchecked"), page);
	    assertTrue(page.contains("value=\"b\" checked"), page);
	} finally {
	    get("/admin/DoCategoryOptions?catid=Web&col=a&col=b&showsource=1", ADMIN);
	}
    }

    @Test
    void aNewUserStartsWithTheDefaultSubscriptions() throws Exception {
	String id = create("Admin+Sub");
	// addOp with nsl adds the category to the default subscriptions the admin guide lists, and a
	// user registered afterwards sees it in the search page navigation.
	try {
	    get("/admin/DoGuide?addOp=1&nsl=" + id, ADMIN);
	    assertTrue(get("/admin/Guide", ADMIN).body.contains("<OPTION VALUE=\"" + id + "\">Admin Sub"));
	    register("adsub", "");
	    assertTrue(get("/SearchPage?cat=Web", "adsub").body.contains("/Category?cat=" + id));
	} finally {
	    get("/admin/DoGuide?removeOp=1&sl=" + id, ADMIN);
	}
    }

    @Test
    void aNonAdminIsSentAway() throws Exception {
	// A logged-in user without admin rights is redirected to /not_admin.htm.
	assertEquals("/not_admin.htm", get("/admin/EditCategory", USER).location);
    }

    @Test
    void aVisitorIsSentToLoginFromAnAdminPathNamingExport() throws Exception {
	// With no user, even a path naming Export redirects to the login page.
	assertEquals("/login/Welcome", get("/admin/Export", null).location);
    }

    @Test
    void aSearchTemplateLineTakesAllItsVariables() throws Exception {
	// This category uses type=0, unlike create's type=2; its ID is taken from the redirect in the
	// same way.
	Resp r = get("/admin/DoEditCategory?catid=&name=Admin+Vars&type=0&parent=&freq=7&keywords=&description=&private=1&add=Add", ADMIN);
	String id = r.location.substring(r.location.indexOf("catid=") + 6, r.location.indexOf("&err="));
	get("/admin/DoEditCategory?tmpl=1&catid=" + id + "&searchtmpl=t.htm&fieldtmpl=&splash=&help=&image=&instructions=&example=", ADMIN);
	// $EXP_ACTION appears twice and both occurrences must be replaced: $EXP_TOTAL_RECENT becomes 0
	// for a new user and $EXP_ACTION becomes /Titles.
	Files.writeString(new File(DATA, "categories/" + id + "/t.htm").toPath(), "<p>$EXP_TOTAL_RECENT $EXP_ACTION $EXP_ACTION</p>\n");
	register("advars", "");
	String page = get("/SearchPage?cat=" + id, "advars").body;
	assertTrue(page.contains("<p>0 /Titles /Titles</p>"), page);
    }
}
