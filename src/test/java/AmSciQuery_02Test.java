/*
 * These tests drive the AmSciQuery_02 applet end to end against a fresh, indexed copy of
 * example/AmSci in a temporary folder. setUp points user.home at a temporary home before the
 * applet is created, then loads the applet through an AmSciPage host that records the status text
 * and the last document shown. Searches are started by key events, by a Search button action or by
 * invokeSearch, the way the page script calls it. The tests then read the results page and log
 * file that the applet writes into that home.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Event;
import java.awt.TextField;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The applet in the page stand-in, on an indexed copy of example/AmSci, with its home in a temporary folder.
public class AmSciQuery_02Test {
	@Before
	public void setUp() throws Exception {
		// Set before page.load, so anything the applet derives from user.home resolves inside the
		// temporary folder.
		home = temp.newFolder("home");
		System.setProperty("user.home", home.toString());
		// The tests expect both files here; the log appears only for queries that start with
		// xLOGx.
		results = new File(home, "amsci_search_results.html");
		log = new File(home, "amsci_search_log.txt");
		// Each test gets its own copy and index, because some tests rewrite or delete pages in the
		// folder.
		folder = archive("AmSci");
		page = new AmSciPage(folder);
		applet = page.load();
	}

	@Test
	public void startsInPage() {
		assertEquals("Browser: Netscape", page.status);
		assertTrue(applet.getComponent(0) instanceof TextField);
		assertEquals("Search", ((Button) applet.getComponent(1)).getLabel());
	}

	@Test
	public void searchFromField() throws Exception {
		field().setText("cell growth");
		// Enter in the field is consumed (true), writes the results page and makes the page show
		// that file.
		assertTrue(applet.keyDown(key('\n'), '\n'));
		assertTrue(read(results).contains("Found 2 relevant articles"));
		assertEquals(results, new File(page.document.getFile()));

		// Clearing both the file and the shown document means the assertions below can only pass
		// if the button action writes and shows them again.
		results.delete();
		page.document = null;
		Button button = (Button) applet.getComponent(1);
		assertTrue(applet.action(new Event(button, Event.ACTION_EVENT, "Search"), "Search"));
		assertTrue(results.exists());
		assertEquals(results, new File(page.document.getFile()));
	}

	@Test
	public void otherKeysAndEmptyFieldSearchNothing() {
		field().setText("cell");
		// Keys other than Enter return false, so the event is not consumed and no search runs.
		assertFalse(applet.keyDown(key('a'), 'a'));
		field().setText("");
		// Enter on an empty field is still consumed, but it only sets a status message and writes
		// nothing.
		assertTrue(applet.keyDown(key('\n'), '\n'));
		assertEquals("No query string", page.status);
		assertFalse(results.exists());
		assertNull(page.document);
	}

	@Test
	public void searchFromPageScript() throws Exception {
		assertTrue(applet.invokeSearch("cell growth"));
		String name = applet.getResultsFilename();
		assertEquals('/', name.charAt(0));
		assertEquals(results, new File(new URL("file://" + name).getFile()));
		assertTrue(results.exists());
		// An empty query and an unbalanced parenthesis both return false; the parse failure also
		// sets the status "Search failed.".
		assertFalse(applet.invokeSearch(""));
		assertFalse(applet.invokeSearch("cell (growth"));
		assertEquals("Search failed.", page.status);
	}

	@Test
	public void resultsPageHasAnEntryOfEachKind() throws Exception {
		// The '&' checks escaping: the title shows the query quoted as &quot;water&amp;&quot;.
		assertTrue(applet.invokeSearch("water&"));
		String html = read(results);
		String prefix = "file://" + folder + "/";
		assertTrue(html.contains("<title>AmSci Search Results: &quot;water&amp;&quot;</title>"));
		assertTrue(html.contains("<link rel=\"stylesheet\" href=\"" + prefix + "index.css\">"));
		assertTrue(html.contains("<a href=\"" + prefix + "index.htm\"><IMG SRC=\"" + prefix + "IMAGES/amsciLogo.gif\""));
		assertTrue(html.contains("<p>Found 5 relevant articles</p>"));
		assertTrue(html.contains("<a href=\"" + prefix + "1998/03/amsci98afs.html\">March 1998</a> <b>How Plant Cells Control Their Growth</b>"));
		assertTrue(html.contains("<a href=\"" + prefix + "1999/11/amsci99kfs.html\">November 1999</a> <b>Water and the Living Cell</b>"));
		assertTrue(html.contains("<a href=\"" + prefix + "features/cells.html\"> <b>Cells Under Pressure</b></a>"));
		assertTrue(html.contains("<a href=\"" + prefix + "ipcs/ipcs0001.html\"> <b>Int'l Chemical Safety Cards: ETHANOL (ANHYDROUS)</b></a>"));
		assertTrue(html.contains("<a href=\"" + prefix + "ipcs/ipcs0000.html\"> <b>Int'l Chemical Safety Cards: Index</b></a>"));
		// Five entries give five separators, so split yields 6 pieces.
		assertEquals(6, html.split("\\d+% estimated relevance</p>").length);
		assertTrue(new File(new URL(prefix + "features/cells.html").getFile()).isFile());
	}

	@Test
	public void logOnlyWithPrefix() throws Exception {
		assertTrue(applet.invokeSearch("cell growth"));
		assertFalse(log.exists());
		assertTrue(applet.invokeSearch("xLOGx cell growth"));
		String text = read(log);
		// The log shows each word turned into a required term, and the index-time path with
		// backslashes that AmSciIndexer stored, not the local folder path.
		assertTrue(text.contains("Searching for: +cell +growth\n2 total matching documents\n"));
		assertTrue(text.contains("found: E:\\ToIndex\\AmSci01\\features\\cells.html\n"));
		// The xLOGx prefix is stripped from the query shown in the results title.
		assertTrue(read(results).contains("&quot;cell growth&quot;</title>"));
	}

	@Test
	public void everyWordIsRequired() throws Exception {
		applet.invokeSearch("cell");
		assertTrue(read(results).contains("Found 3 relevant articles"));
		// The double space and the explicit '+' are accepted; requiring both words cuts 3 hits
		// down to 1.
		applet.invokeSearch("cell  +turgor");
		String html = read(results);
		assertTrue(html.contains("Found 1 relevant articles"));
		assertTrue(html.contains("features/cells.html"));
	}

	@Test
	public void unreadableTitlesAreReportedUnknown() throws Exception {
		// The index was built in setUp, so these pages still match "water" after being rewritten
		// or deleted; only the title lookup sees the new contents, and each case yields a
		// different reason.
		write("1998/03/amsci98abody.html", "<P>water</P>\n");
		write("1999/11/amsci99kbody.html", "<P><div align=\"left\"><!-- #BeginEditable \"title\" --></P>\n<P>water");
		write("features/cells.html", "<p>water</p>\n");
		new File(folder, "ipcs/ipcs0001.html").delete();
		applet.invokeSearch("water");
		String html = read(results);
		assertTrue(html.contains("March 1998</a> <b>Article Title: Unknown (couldn't find line)</b>"));
		assertTrue(html.contains("November 1999</a> <b>Article Title: Unknown (bad line end)</b>"));
		assertTrue(html.contains("features/cells.html\"> <b>Article Title: Unknown (unknown exception)</b>"));
		assertTrue(html.contains("ipcs0001.html\"> <b>Article Title: Unknown (not found exception)</b>"));
	}

	@Test
	public void codeBaseWithSpaceIsTheFolder() throws Exception {
		File spaced = archive("Am Sci");
		page = new AmSciPage(spaced);
		// File.toURI percent-encodes the space in the code base, yet the expected result link
		// below holds the raw folder path with its space.
		assertTrue(page.getCodeBase().getFile().endsWith("/Am%20Sci/"));
		applet = page.load();
		applet.invokeSearch("cell growth");
		assertTrue(read(results).contains("<a href=\"file://" + spaced + "/1998/03/amsci98afs.html\">March 1998</a> <b>How Plant Cells Control Their Growth</b>"));
	}

	// a copy of example/AmSci, indexed by the indexer stand-in
	private File archive(String name) throws Exception {
		File copy = temp.newFolder(name);
		copy(new File("example/AmSci"), copy);
		// Writes the index to <copy>/searchIndex, with paths recorded under the index-time prefix.
		AmSciIndexer.main(new String[] { copy.toString() });
		return copy;
	}

	private static void copy(File from, File to) throws IOException {
		// Tests must run where example/AmSci exists; otherwise listFiles gives null and the loop
		// fails.
		File[] files = from.listFiles();
		for (int i = 0; i < files.length; ++i) {
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory()) {
				target.mkdir();
				copy(files[i], target);
			} else
				Files.copy(files[i].toPath(), target.toPath());
		}
	}

	private TextField field() {
		return (TextField) applet.getComponent(0);
	}

	private Event key(char key) {
		// Event target is the field, id is KEY_PRESS, the time, position and modifiers are 0, and
		// key carries the character.
		return new Event(field(), 0, Event.KEY_PRESS, 0, 0, key, 0);
	}

	private void write(String path, String text) throws IOException {
		// ISO-8859-1 is used for both writing and reading, so each byte maps to exactly one char.
		Files.write(new File(folder, path).toPath(), text.getBytes("ISO-8859-1"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File home;
	private File results;
	private File log;
	private File folder;
	private AmSciPage page;
	private AmSciQuery_02 applet;
}
