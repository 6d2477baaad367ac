/*
 * Runs a full-text search over a Lucene index stored beside the applet's code base, writes the
 * results as a local HTML page, and points the browser at that page. A search starts from the
 * button, the Enter key or a script call to invokeSearch(String). That method asks Netscape for
 * file access, opens a log file when the query starts with "xLOGx ", turns the words into required
 * terms, and passes the Hits to outputHTMLForHitsPage, which writes the preamble, one entry per
 * hit and the closing tags. Each stored hit path is cut by the length of the index-time prefix;
 * the two characters that follow decide whether the hit is a dated body article or another page,
 * and each kind takes its title from its file in its own way. The code-base directory and the home
 * directory are cached in fields, and targetURL and the URL prefix are only set while the page is
 * written, so showSearchResults works only after a successful write.
 */
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.TextField;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

public class AmSciQuery_02 extends Applet {
	public final boolean testingGetResultsFilename = true; 	// test from JAVA script
	public final boolean testingURLPrefix = true; 	// test from JAVA script

	// path prefix of the documents at index generation time
	private final String indexGenerationPrefix = "E:\\ToIndex\\AmSci01\\";
	/**
	 * Number of leading characters cut from every stored hit path, which begins with the prefix
	 * used when the index was built; here it is 19, so in "E:\ToIndex\AmSci01\1998\..." index 19
	 * is the first '1' of "1998".
	 */
	private final int indexGenerationPrefixLen = indexGenerationPrefix.length();

	/**
	 * Browser kinds; determineBrowser sets the browser field and only BROWSER_NS changes
	 * behaviour, by requesting the file privilege before any file access.
	 */
	private final int BROWSER_UNKNOWN = 0;
	private final int BROWSER_NS = 1;
	private final int BROWSER_MSIE = 2;

	/**
	 * startTime is the zero point for printWithTime, and clearing globalTempDir makes the home
	 * directory be looked up again, while amSciDirectory stays cached.
	 */
	public void init() {
		initComponents();
		determineBrowser();
		globalTempDir = null; 	// reset for each search!
		startTime = (new Date()).getTime();
	}

	private void initComponents() {
		queryTextField = new TextField();
		searchButton = new Button();
 
	    	setBackground(new Color(170,170,210));

		queryTextField.setBackground(Color.white);
		queryTextField.setFont(new Font("Courier New",Font.PLAIN,11));
		queryTextField.resize(queryTextField.preferredSize(1));
		queryTextField.setForeground(Color.black);
		add(queryTextField);
 
		searchButton.setFont(new Font("Dialog", Font.BOLD, 12));
		searchButton.setLabel("Search");
		searchButton.setBackground(new Color(212,208,200));
		searchButton.setForeground(Color.black);
		add(searchButton);
	}
 
    // buttonPressed
    public boolean action(Event evt, Object what) {
		// Returning true marks the AWT event as handled. The page is shown only after a successful
		// search, because targetURL is only assigned while the results file is written.
		if (evt.target == searchButton) {
			if (invokeSearch())
				showSearchResults();
			return true;
		}
		return false;
	}
 
	public boolean keyDown(Event evt, int key) {
		// Enter arrives as '\n' in the old AWT key event model; all other keys fall through with
		// false so the field still handles them.
		if (evt.target == queryTextField && key == '\n') {
			if (invokeSearch())
				showSearchResults();
			return true;
		}
		return false;
	}

	private void determineBrowser() {
		browser = BROWSER_UNKNOWN;

		try {
			// Class.forName throws instead of returning null when the class is missing, so the
			// Throwable catch is the real "not this browser" branch; the MSIE probe runs first and
			// wins if both classes exist.
			if ((Class.forName("com.ms.security.PolicyEngine")) != null)
			{
				browser = BROWSER_MSIE;
				getAppletContext().showStatus("Browser: MSIE");
				return;
			}
		} catch (Throwable e) {
		}

		try {
			if ((Class.forName("netscape.security.PrivilegeManager")) != null) {
				browser = BROWSER_NS;
				getAppletContext().showStatus("Browser: Netscape");
				return;
			}
		} catch (Throwable e) {
		}

		System.out.println("Unknown Browser!");
	}

    public boolean invokeSearch() { 	// called from within an applet or application
		// Reads the text field and delegates, so button, Enter and script calls all share one
		// path.
		String query = queryTextField.getText();
		return invokeSearch(query);
	}

    public boolean invokeSearch(String query) { 	// called from JAVA scripts
		printWithTime("called invokeSearch("+query+")");
		// query must be non-null; an empty string only sets a status message and returns false.
		if(query.length() > 0) {
			try {
				if (browser == BROWSER_MSIE) {
				}
				if (browser == BROWSER_NS)
					netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
			} catch (netscape.security.ForbiddenTargetException e) {
				getAppletContext().showStatus("File system access denied by user.");
				return false;
			}
			// The prefix is six characters, so "xLOGx cell membrane" searches for "cell membrane";
			// the log is opened before getHitsFor so that its log lines are recorded.
			if (query.startsWith("xLOGx ")) {
				query = query.substring(6, query.length()); 	// strip off the prefix
				createLogFile(); 	// only if the log prefix is present
			}
			getAppletContext().showStatus("Searching . . .");
			printWithTime("Searching . . .");
			Hits hits = getHitsFor(query);
			// The || short-circuits, so no page is written when the search itself failed.
			if (hits == null || !outputHTMLForHitsPage(hits, query)) {
				// The log is closed on both the failure and the success path, so the file is
				// complete before the browser is redirected.
				closeLogFile();
				getAppletContext().showStatus("Search failed.");
				return false;
			}
			closeLogFile(); 	// no-op if log file wasn't opened
			getAppletContext().showStatus("Done.");
			return true;
		}
		else {
			getAppletContext().showStatus("No query string");
			return false;
		}
	}

	private String processQuery(String query) {
		return query;
	}

	// only works from JAVA scripts
    public String getResultsFilename() { 	// called from JAVA scripts
		// Returns the results file path with a leading '/', so "C:\home\amsci_search_results.html"
		// becomes "/C:\home\amsci_search_results.html". It returns "" when the Netscape user
		// denies file access.
		try {
			if (browser == BROWSER_MSIE) {
			}
			if (browser == BROWSER_NS)
				netscape.security.PrivilegeManager.enablePrivilege("UniversalFileAccess");
		} catch (netscape.security.ForbiddenTargetException e) {
			getAppletContext().showStatus("Permission to access file system denied by user.");
			return "";
		}

		System.out.println();
		printWithTime("called getResultsFilename()");

		String localFileName = getHTMLOutputFile().toString();
		String globalFileName = ensureGlobalURIString(localFileName);
		System.out.println("finally returning str: \"" + globalFileName + "\"");
		return globalFileName;
	}

	private void showSearchResults() {
		// targetURL already set up
		getAppletContext().showDocument(targetURL);
	}

    private Hits getHitsFor(String queryString) {
		Searcher searcher = null;
		Query query = null;
		Hits hits = null;

		printWithTime("entering data into log file");
		log("calling invokeSearch()");
		printWithTime("returned from entering data into log file");

		// Every failure below (opening the index, parsing, searching) returns null, and
		// invokeSearch reports that as "Search failed."
		String indexDirectoryName = getIndexDirectoryName();
		// Any failure to open, parse or search returns null. The log line before it appears
		// only if logging was turned on.
		try {
			searcher = new IndexSearcher(indexDirectoryName);
		} catch (IOException e) {
			log("Couldn't open IndexSearcher on: " + indexDirectoryName);
			return null;
		}

		// StopAnalyzer lowercases the words and drops English stop words, so a query word that is
		// only a stop word adds no clause.
		Analyzer analyzer = new StopAnalyzer();

		// Turns "cell membrane" into "+cell +membrane", so a document must contain every word to
		// match.
		String andedString = createIntersectionQuery(queryString); 	// make all space-delimited words an intersection

		try {
			// Words without a field name are matched against the "contents" field.
			query = QueryParser.parse(andedString, "contents", analyzer);
		}
		catch (ParseException e) {
			log("Couldn't parse query string");
			return null;
		}
		log("Searching for: " + query.toString("contents"));

		try {
			hits = searcher.search(query);
			log(hits.length() + " total matching documents");
		}
		catch (IOException e) {
			log("Couldn't search");
			return null;
		}

		return hits;
	}

	private String createIntersectionQuery(String str) {
		StringTokenizer src = new StringTokenizer(str);
		// The capacity allows one added '+' per token on top of the original length. For example
		// "cell +membrane water" gives "+cell +membrane +water": words that already start with '+'
		// are left alone, and a single space joins the words.
		StringBuffer buff = new StringBuffer(str.length() + src.countTokens());
		String word;

		while(src.hasMoreTokens()) {
			word = src.nextToken();
			if(word.length() > 0 && word.charAt(0) != '+')
				buff.append('+');
			buff.append(word);
			if(src.hasMoreTokens())
				buff.append(' ');
		}
		return buff.toString();
	}

	private String getIndexDirectoryName() {
		return getIndexDirectory().toString();
	}

	private File getIndexDirectory() {
		File amSciDir = getAmSciDirectory();
		// The index is the "searchIndex" subdirectory of the code-base directory.
		return new File(amSciDir, "searchIndex"); 
	}

	private File getAmSciDirectory() {
		String codeBaseString;
		String codeBaseName;

		// The directory is worked out once per applet instance and then reused, including by
		// writeHTMLForHits and the URL prefix.
		if (amSciDirectory != null)
			return amSciDirectory;

		printWithTime("  called getAmSciDirectory()");

		// the directory is derived from the applet's code base
		codeBaseString = getCodeBase().getFile();
		printWithTime("  codeBaseString: \"" + codeBaseString + "\"");
		// Turns the URL file part into a local path, so "/C|/AmSci/" becomes "C:/AmSci/".
		codeBaseName = convertCodeBaseURLFileToFile(codeBaseString);

		amSciDirectory = new File(codeBaseName); // cached for later calls
		printWithTime("  returned File: \"" + amSciDirectory + "\"");
		return amSciDirectory;
	}

	private String convertCodeBaseURLFileToFile(String str) {
		String retStr;

		printWithTime("    called convertCodeBaseURLFileToFile()");

		// A '|' at index 2 is the drive form "/C|/..."; the leading slash is dropped and '|'
		// becomes ':'. Any other form keeps its leading slash. The string must be at least three
		// characters long.
		if (str.charAt(2) == '|') {
			// just strip off the leading slash
			retStr = str.substring(1);
			// then replace the '|' with ':'
			retStr = retStr.replace('|', ':');
		} else
			retStr = str;

		// Only "%20" escapes are decoded; any other percent escape stays in the path.
		retStr = replacePercent20(retStr);

		printWithTime("    returned File: \"" + retStr + "\"");
		return retStr;
	}

	private String replacePercent20(String str) {
		StringBuffer buff = new StringBuffer(str);
		int startSeparator;
		int endIndex;

		// Each pass rescans from the start and replaces the first "%20" with a space. A space
		// cannot form a new "%20", so the loop ends, and "/My%20Docs%20A/" becomes "/My Docs A/".
		while ((startSeparator = buff.toString().indexOf("%20")) >= 0) {
			endIndex = startSeparator + 3;
			buff = myReplace(buff, startSeparator, endIndex, " ");
		}
		return buff.toString();
	}
 
	// NOTE: this method moves the replace Str, it assumes end >= start
	private StringBuffer myReplace(StringBuffer buff, int start, int end, String replaceStr) {
	// Builds a new buffer of prefix [0,start), replaceStr and suffix [end,length). For "a%20b"
	// with start 1 and end 4 the capacity is 5-3+1 = 3 and the result is "a b". It requires 0 <=
	// start <= end <= length.
	int bufflen = buff.length();
	int maxCap =  bufflen - (end - start) + replaceStr.length();
	StringBuffer lowerBuff = new StringBuffer(maxCap);
	String buffString;
	String lowerString;
	String upperString;

		buffString = buff.toString();
		lowerString = buffString.substring(0, start);
		upperString = buffString.substring(end);
		lowerBuff.insert(0, lowerString);
		lowerBuff.insert(start, replaceStr);
		lowerBuff.insert(start + replaceStr.length(), upperString);
		return lowerBuff;
	}

	private boolean outputHTMLForHitsPage(Hits hits, String query) {
		printWithTime("calling outputHTMLForHitsPage()");
		log("calling outputHTMLForHitsPage()");
		// The output file and the URL prefix are both computed before any HTML is written, because
		// writePreamble and writeHTMLForBodyHit read amSciDirectoriesURLPrefix.
		File outFile = getHTMLOutputFile();
		amSciDirectoriesURLPrefix = getAmSciDirectoriesURLPrefix();
		PrintWriter out = null;

		try {
			String targetURLString = "file:///" + outFile.toString();
			log("targetURLString: " + targetURLString);
			targetURL = new URL(targetURLString);
			log("targetURL: " + targetURL.toString());

			log("creating PrintWriter on File: " + outFile);
			out = new PrintWriter(new FileWriter(outFile));
			log(" returned OK at least");
		}
		catch (IOException e) {
			log("Couldn't create FileWriter: " + outFile.toString());
			return false;
		} catch (Exception e) {
			log("error in OutputHTMLForHitsPage: " + e.toString());
			return false;
		}

		// The three writers must run in this order to produce one well-formed page; close flushes
		// it to disk before the browser loads it.
		writePreamble(out, query);
		writeHTMLForHits(out, hits);
		completeHTMLTags(out);
		out.close();
		return true;
	}
 
	private File getHTMLOutputFile() {
		File myTempDir;
		File resultsFile;

		printWithTime("  called getHTMLOutputFile()");

		myTempDir = getAmSciTempDir();
		// The fixed file name means each search overwrites the previous results page.
		resultsFile = new File(myTempDir, "amsci_search_results.html");
		log("resultsFile: " + resultsFile);

		printWithTime("  getHTMLOutputFile() returning File: \"" + resultsFile + "\"");
		return resultsFile;
	}

	private File getAmSciTempDir() {
		return getGlobalTempDir();
	}

	private File getGlobalTempDir() {
		String tempPath;
		String os;

		printWithTime("    called getGlobalTempDir()");
		// Cached after the first lookup and cleared again only by init.
		if (globalTempDir != null)
			return globalTempDir;

		try {
			if ((Class.forName("com.ms.security.PolicyEngine")) != null) {
			}
		} catch (Throwable e) {
		}

		// The results page and the log both go to the user's home directory.
		tempPath = System.getProperty("user.home");
		os = System.getProperty("os.name");
		// Mac paths use ':' as the separator, so they are rewritten before the File is built.
		if (os.startsWith("Mac"))
			tempPath = convertMacPath(tempPath);
		globalTempDir = new File(tempPath);

		printWithTime("    getGlobalTempDir() returning File: \"" + globalTempDir + "\"");
		return globalTempDir;
	}

	private String convertMacPath(String oPath) {
	int i, len;
	StringBuffer buff;
	char ch;
	String retVal;

		printWithTime("      called convertMacPath()");
		// Puts a separator in front and maps each ':' to File.separatorChar, so with '/' as the
		// separator "HD:Users:x" becomes "/HD/Users/x".
		len = oPath.length();
		buff = new StringBuffer(len + 1);
		buff.append(File.separatorChar); 	// start with a separator
		for (i = 0; i < len; ++i) {
			ch = oPath.charAt(i);
			if (ch == ':')
				buff.append(File.separatorChar); // replace colon with separator
			else
				buff.append(ch); 	// append the char as-is
		}
		retVal = buff.toString();
		printWithTime("      convertMacPath() returning str: \"" + retVal + "\"");
		return retVal;
	}
 
	private void writePreamble(PrintWriter out, String query) {
		log("Writing preamble");
		out.println("<html>");
		out.println();
		out.println("\t<head>");
		out.println("\t\t<meta http-equiv=\"content-type\" content=\"text/html;charset=iso-8859-1\">");
		out.print("\t\t<title>AmSci Search Results: &quot;");
		// The query is user text and goes through escapeHTML before it appears in the title.
		out.print(escapeHTML(query));
		out.println("&quot;</title>");

		// The stylesheet, like the banner images and every result link, is addressed relative to
		// the code-base directory through the shared URL prefix.
		out.println("<link rel=\"stylesheet\" href=\"" + amSciDirectoriesURLPrefix + "index.css\">");

		out.println("\t</head>");
		out.println();
		out.println("\t<body bgcolor=\"#FFFFFF\" text=\"#000000\" link=\"#003399\" vlink=\"#330066\" alink=\"#003399\">");
		writeAmSciBanner(out);
		out.println("\t<p><font size=\"3\" face=\"Georgia, Times New Roman, Times, serif\"><font size=\"6\">Search Results</font></p>");
	}

	// escape characters that are special in HTML text
	private String escapeHTML(String str) {
		// Maps &, <, > and " to entities and copies every other character, so a<b "c" becomes
		// a&lt;b &quot;c&quot;.
		StringBuffer buff = new StringBuffer(str.length());
		// Each character is replaced on its own, so "&lt;" typed by the user becomes "&amp;lt;"
		// and shows literally.
		for (int i = 0; i < str.length(); ++i) {
			char ch = str.charAt(i);
			if (ch == '&')
				buff.append("&amp;");
			else if (ch == '<')
				buff.append("&lt;");
			else if (ch == '>')
				buff.append("&gt;");
			else if (ch == '"')
				buff.append("&quot;");
			else
				buff.append(ch);
		}
		return buff.toString();
	}

	private void writeAmSciBanner(PrintWriter out) {
		// Fixed banner table; the logo links to index.htm and the images load from the IMAGES
		// folder under the URL prefix.
		out.println("\t<table width=\"240\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		out.println("\t<tr>");
		out.println("\t\t<td rowspan=\"2\" align=\"right\" nowrap width=\"183\">&nbsp;<a href=\"" + amSciDirectoriesURLPrefix + "index.htm\"><IMG SRC=\"" + amSciDirectoriesURLPrefix + "IMAGES/amsciLogo.gif\" width=\"177\" height=\"30\" border=\"0\"></a></td>");
		out.println("\t\t<td rowspan=\"3\" align=\"right\" nowrap width=\"50\"><IMG SRC=\"" + amSciDirectoriesURLPrefix + "IMAGES/waves.gif\" width=\"50\" height=\"40\"></td>");
		out.println("\t</tr>");
		out.println("\t<tr>");
		out.println("\t\t<td bgcolor=\"#CCCCFF\" width=\"12\"><IMG SRC=\"" + amSciDirectoriesURLPrefix + "IMAGES/spacer.gif\" width=\"32\" height=\"32\"></td>");
		out.println("\t</tr>");
		out.println("\t<tr>");
		out.println("\t\t<td bgcolor=\"#9999CC\" width=\"183\">&nbsp;</td>");
		out.println("\t\t<td bgcolor=\"#9999CC\" width=\"183\">&nbsp;</td>");
		out.println("\t\t<td width=\"12\"></td>");
		out.println("\t\t<td colspan=\"2\"></td>");
		out.println("\t</tr>");
		out.println("\t</table>");
	}
 
	// NOTE: ALL HITS ARE CURRENTLY  DISPLAYED -- NEED TO SORT AND DEFINE WHICH ONES TO SHOW
	private void writeHTMLForHits(PrintWriter out, Hits hits) { 	// [xx] eventually sort this
		log("Writing HTML for hits");
		Document doc;
		// Hits are listed in the order Lucene ranks them. The count printed includes paths that
		// are too short and later skipped without output.
		int limit = hits.length();
		File amSciDir = getAmSciDirectory();

		out.println("<p>Found " + limit + " relevant articles</p>");

		for(int i = 0; i < limit; ++i) {
			doc = null;
			float score = 0;

			try {
				doc = hits.doc(i);
				score = hits.score(i);
			} catch (IOException e) {
				log("Exception accessing hits");
				return;
			}

			String path = doc.get("path");
			log("found: " + path);
			int pathLen = path.length();

			// The two characters right after the prefix choose the layout: "19" marks a dated body
			// article such as "...\AmSci01\1998\03\...", and anything else is handled as another
			// kind of page.
			if (pathLen >= indexGenerationPrefixLen + 2) {
				String firstTwoChars = path.substring(indexGenerationPrefixLen, indexGenerationPrefixLen + 2);

				if (firstTwoChars.equals("19"))
					writeHTMLForBodyHit(out, path, score, amSciDir);
				else 		// non body pages
					writeHTMLForNonBodyHit(out, path, score, amSciDir);
			}
		}
	}

	private void writeHTMLForBodyHit(PrintWriter out, String path, float score, File amSciDir) {
		// Positions are counted from the right of a path ending in year\month\17-character name:
		// month starts 17+1+2 = 20 from the end, year 20+1+4 = 25 from the end, and 17-2-7 = 8
		// leading name characters are kept. For "...\1998\03\a9803x01body.html" this gives year
		// "1998", month "03", link name "a9803x01fs.html" and title file "a9803x01body.html".
		int hitFileNameLen = 17;
		int monthLen = 2;
		int hitPathMonthStartOffset = hitFileNameLen + 1 + monthLen; // from the right side
		int yearLen = 4;
		int hitPathYearStartOffset = hitPathMonthStartOffset + 1 + yearLen; // from right side
		int hitFileNamePreserveLen = hitFileNameLen - 2 - 7;
		int hitPathYearStart, hitPathYearStop;
		int hitPathMonthStart, hitPathMonthStop;
		int hitFileNameStart, hitFileNameStop;
		String htmlNameStart;
		String htmlName;
		String bodyName;
		String year;
		String monthDigits;
		String title;
		int pathLen = path.length();

		hitPathMonthStart = pathLen - hitPathMonthStartOffset;
		hitPathMonthStop = hitPathMonthStart + monthLen;
		hitPathYearStart = pathLen - hitPathYearStartOffset;
		hitPathYearStop = hitPathYearStart + yearLen;
		year = path.substring(hitPathYearStart, hitPathYearStop);
		monthDigits = path.substring(hitPathMonthStart, hitPathMonthStop);

		hitFileNameStart = pathLen - hitFileNameLen;
		hitFileNameStop = hitFileNameStart + hitFileNamePreserveLen;
		htmlNameStart = path.substring(hitFileNameStart, hitFileNameStop);
		htmlName = htmlNameStart + "fs.html";
		bodyName = htmlNameStart + "body.html";

		// Writes a link of the form prefix + "1998/03/a9803x01fs.html" with the text "March 1998",
		// followed by the bold title.
		out.print("\t\t<p><a href=\"");
		out.print(amSciDirectoriesURLPrefix);
		out.print(year + "/" + monthDigits + "/" + htmlName + "\">");
		out.print(monthNameForDigits(monthDigits) + " " + year);
		out.print("</a> <b>");

		// A failure to read the title does not stop the listing; a placeholder title is printed
		// instead.
		try {
			title = extractTitleOfBodyArticle(amSciDir, year, monthDigits, bodyName);
		} catch (IOException e) {
			title = "Article Title: Unknown (couldn't read file)";
		} catch (Exception e) {
			log("error: " + e.toString());
			title = "Article Title: Unknown (unknown exception)";
		}
		out.print(title);
		out.println("</b><br>");

		// Rounds half up to a whole percent, so a score of 0.734 gives 73.4+0.5 = 73.9, which is
		// printed as 73.
		int scoreAsPercent = (int)((score * 100) + 0.5);
		out.println("\t\t&nbsp;&nbsp;&nbsp;" + scoreAsPercent + "% estimated relevance</p>");
	}
 
	private String extractTitleOfBodyArticle(File amSciDir, String year, String month, String fileName) throws IOException {
		boolean keepGoing = true;
		// The body file is looked up at amSciDir/year/month/fileName, the same layout the link
		// uses.
		File yearDir = new File(amSciDir, year);
		File monthDir = new File(yearDir, month);
		File bodyFile = new File(monthDir, fileName);
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(bodyFile));
		} catch (FileNotFoundException e) {
			log("File not found: " + bodyFile.toString());
			return "Article Title: Unknown (not found exception)";
		}

		// The loop ends only by break on one of the two exact marker lines, or by returning at end
		// of file; the title then starts on the characters after the marker line.
		while (keepGoing) { 	// search for the designated line
			String line = reader.readLine();

			if (line == null) {					// we've come to the end w/o finding the line
				reader.close();
				return "Article Title: Unknown (couldn't find line)";
			}
			if (line.equals("<P><div align=\"left\"><!-- #BeginEditable \"title\" --><p></P>")) {
				keepGoing = false;
				break;
			}
			if (line.equals("<P><div align=\"left\"><!-- #BeginEditable \"title\" --></P>")) { 	// some files use this form
				keepGoing = false;
				break;
			}
		}
		// Reads characters from after the marker line through the first "</P>", which can run over
		// several lines.
		String targetLine = readThruEndParaTag(reader);
		reader.close();
		return extractTitleFromLine(targetLine);
	}

	private void writeHTMLForNonBodyHit(PrintWriter out, String path, float score, File amSciDir) {
		int pathLen = path.length();

		out.print("\t\t<p><a href=\"");
		out.print(amSciDirectoriesURLPrefix);
		// Backslashes from the index-time path become the platform separator; the same converted
		// path is used both for the link and for finding the file.
		String platformNeutralPath = path.replace('\\', File.separatorChar);
		// The part after the prefix is appended to the URL prefix, so
		// "E:\ToIndex\AmSci01\misc\about.htm" links to prefix + "misc/about.htm" where the
		// separator is '/'.
		String partialPath = platformNeutralPath.substring(indexGenerationPrefixLen, pathLen);
		out.print(partialPath);
		out.print("\"> <b>");

		String title;

		try {
			title = extractTitleOfNonBodyPage(amSciDir, platformNeutralPath);
		} catch (IOException e) {
			title = "Article Title: Unknown (couldn't read file)";
		} catch (Exception e) {
			log("error: " + e.toString());
			title = "Article Title: Unknown (unknown exception)";
		}

		out.print(title);
		out.println("</b></a><br>");
		int scoreAsPercent = (int)((score * 100) + 0.5);
		out.println("\t\t&nbsp;&nbsp;&nbsp;" + scoreAsPercent + "% estimated relevance</p>");
	}

	private String extractTitleOfNonBodyPage(File amSciDir, String foundFileName) throws IOException {
	int fileNameLen = foundFileName.length();
	// The same prefix cut turns the stored path into a path relative to the code-base directory.
	String partialPath = foundFileName.substring(indexGenerationPrefixLen, fileNameLen);
	File myFile = new File(amSciDir, partialPath);
	BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(myFile));
		} catch (FileNotFoundException e) {
			log("File not found: " + myFile.toString());
			return "Article Title: Unknown (not found exception)";
		}

		try {
			// Safety cards and other pages keep their titles in different places. The finally
			// block closes the reader on returns and on exceptions alike.
			if (isChemSafetyCard(foundFileName))
				return constructTitleOfIPCSCard(reader, foundFileName);
			else 	// a non-body non-card article
				return extractTitleOfNonBodyNonCardArticle(reader);
		} finally {
			reader.close();
		}
	}

	private String constructTitleOfIPCSCard(BufferedReader reader, String foundFileName) throws IOException {
		String cardSubject;

		// The index card gets a fixed title; every other card's title is read from the file.
		if (isChemSafetyIndexCard(foundFileName))
			return "Int'l Chemical Safety Cards: Index";
		cardSubject = extractChemCardSubject(reader);
		return "Int'l Chemical Safety Cards: " + cardSubject;
	}

	private boolean isChemSafetyCard(String filename) {
		int len = filename.length();
		// For a name such as "ipcs0123.html" the four characters from 13 to 9 from the end are
		// "ipcs"; the name must be at least 13 characters long.
		return filename.substring(len - 13, len - 9).equals("ipcs");
	}

	private boolean isChemSafetyIndexCard(String filename) {
		int len = filename.length();
		// In the same layout the characters from 9 to 5 from the end are the card number, and
		// "0000" marks the index card.
		return filename.substring(len - 9, len - 5).equals("0000");
	}

	// the card subject is taken from the 21st line of the card
	private String extractChemCardSubject(BufferedReader reader) throws IOException {
		// Skips 20 lines and returns the next one. A shorter file makes readLine return null, and
		// the title then reads "Int'l Chemical Safety Cards: null".
		int loopMax = 20;
		int i = 1;
		String line;

		while (i <= loopMax) { 	// read thru the first however many lines
			reader.readLine();
			++i;
		}
		line = reader.readLine();
		return line;
	}

	private String extractTitleOfNonBodyNonCardArticle(BufferedReader reader) throws IOException {
	String comment = "displayTitleForSearch";
	int commentLen = comment.length();
	int totalLen;
	String targetLine;
		// If the marker is absent targetLine is null, and the resulting NullPointerException
		// reaches the Exception branch in writeHTMLForNonBodyHit as "unknown exception".
		targetLine = lineAfterString(reader, comment);

		totalLen = targetLine.length();
		// The marker is 21 characters, so the text starts 22 characters into the line. For
		// "displayTitleForSearch Solar Notes -->" the result is "Solar Notes".
		return targetLine.substring(commentLen + 1, totalLen - 4);  // skip the marker and one following char, drop the last 4 chars
	}

	private String lineAfterString(BufferedReader reader, String str) throws IOException {
		int startInd;
		// Returns the part of the first line containing str from str onward, or null when no line
		// contains it.
		String line = reader.readLine();

		while (line != null) {
			startInd = line.indexOf(str);
			if (startInd >= 0)
				return line.substring(startInd, line.length());
			line = reader.readLine();
		}
		return null;
	}

	// Look for '<', '/', 'P', '>' in order
	private String readThruEndParaTag(BufferedReader reader) throws IOException {
		int ch;
		char chOpenAngle = '<';
		char chSlash = '/';
		char chBigP = 'P';
		char chSmallP = 'p';
		char chCloseAngle = '>';
		boolean seenCloseAngle = false;
		boolean seenP = false;
		boolean seenSlash = false;
		boolean seenOpenAngle = false;
		StringBuffer line = new StringBuffer(128);

		// Returns every character read up to and including the first "</P>". A '<' restarts the
		// match and any other unexpected character drops it, so in "</b></P>" only the second tag
		// matches. "</p>" ends the scan as well. At end of file the partial text is returned.
		while (!seenOpenAngle || !seenSlash || !seenP || !seenCloseAngle) {
			ch = reader.read();
			if (ch == -1)	// end of file before the end paragraph tag
				return line.toString();
			
			line.append((char)ch);
			// '<' resets the slash state, and '/' resets seenP, so each later flag is only trusted
			// when it was set after the earlier ones in the same tag.
			if (ch == chOpenAngle) {
				seenOpenAngle = true;
				seenSlash = false;
				continue;
			}
			if (seenOpenAngle && ch == chSlash) {
				seenSlash = true;
				seenP = false;
				continue;
			}
			if (seenOpenAngle && seenSlash && (ch == chBigP || ch == chSmallP)) {
				seenP = true;
				seenCloseAngle = false;
				continue;
			}
			if (seenOpenAngle && seenSlash && seenP && ch == chCloseAngle) {
				seenCloseAngle = true;
				return line.toString();
			}
			// Any other character cancels the partial tag, so the next match needs a new '<'.
			seenOpenAngle = false;
			continue;
		}
		return null;
	}

	private String extractTitleFromLine(String line) {
		// Only an uppercase "</P>" is accepted, so a scan that stopped at "</p>" or at end of file
		// gives "bad line end".
		if (!line.endsWith("</P>")) 	// does it end with an end paragraph?
			return "Article Title: Unknown (bad line end)";

		// find begin paragraph tag
		int paraTagStart = line.indexOf("<P>");
		// Computed before the -1 check but only used after it. The title runs from after the first
		// "<P>" to just before the final "</P>", so "\n<P>Solar Notes</P>" gives "Solar Notes";
		// any tags inside are kept and written raw into the page.
		int titleStart = paraTagStart + 3;

		if (paraTagStart == -1)
			return "Article Title: Unknown (no paragraph tag)";

		// find end paragraph tag
		int titleEnd = line.length() - 4;
		String title = line.substring(titleStart, titleEnd);
		return title;
	}

	private String monthNameForDigits(String digits) {
		// Expects the two zero-padded digits cut from the path; anything else gives "Unknown
		// Month".
		if (digits.equals("01"))
			return "January";
		if (digits.equals("02"))
			return "February";
		if (digits.equals("03"))
			return "March";
		if (digits.equals("04"))
			return "April";
		if (digits.equals("05"))
			return "May";
		if (digits.equals("06"))
			return "June";
		if (digits.equals("07"))
			return "July";
		if (digits.equals("08"))
			return "August";
		if (digits.equals("09"))
			return "September";
		if (digits.equals("10"))
			return "October";
		if (digits.equals("11"))
			return "November";
		if (digits.equals("12"))
			return "December";
		return "Unknown Month";
	}

	private String getAmSciDirectoriesURLPrefix() {
		printWithTime("called getAmSciDirectoriesURLPrefix()");
		File dir = getAmSciDirectory();
		String dirString = dir.toString();
		dirString = dirString.replace(':', '|');
		// add a slash if it isn't already there, so it will yield "file:///..." instead of "file://..."
		dirString = ensureGlobalURIString(dirString);
		String dirURLString = "file://" + dirString + "/"; 	// File drops the folder's trailing slash
		printWithTime("returned str: \"" + dirURLString + "\"");
		return dirURLString;
	}

	private String ensureGlobalURIString(String dirString) {
		// The string must be non-empty; a path that already starts with '/' is returned unchanged.
		if (dirString.charAt(0) == '/')
			return dirString;
		else
			return "/" + dirString;
	}

	private void completeHTMLTags(PrintWriter out) {
		log("Completing HTML tags");
		// Closes the body and html elements opened by writePreamble.
		out.println("\t</body>");
		out.println();
		out.println("</html>");
	}

	private void printWithTime(String message) {
		// Prints milliseconds since init before each message, giving a rough timing trace on the
		// console.
		long now = (new Date()).getTime();
		long elapsed = now - startTime;
		System.out.print("" + elapsed + ": ");
		System.out.println(message);
	}

	private void createLogFile() {
		printWithTime("called createLogFile()");
		// FileWriter truncates, so each logged search replaces the earlier log. On failure log
		// stays null and every log call becomes a no-op.
		log = null;
		File logFile = null;

		try {
			logFile = getLogFile();
			log = new PrintWriter(new FileWriter(logFile));
		} catch (IOException e) {
			System.out.println("Couldn't create log file: " + logFile);
			getAppletContext().showStatus("Couldn't create log file: " + logFile);
			return;
		}
		printWithTime("created logFile: " + logFile);
	}

	private File getLogFile() {

		printWithTime(" calling getAmSciTempDir()");
		File myTempDir = getAmSciTempDir();
		printWithTime(" returned tempDir: " + myTempDir.toString());
		// The log sits beside the results page in the user's home directory.
		File logFile = new File(myTempDir, "amsci_search_log.txt");
		return logFile;
	}

	/**
	 * Flushes each line, so the log file holds every step written so far.
	 */
	private void log(String message) {
		// A null writer means logging is off for this search.
		if (log != null) {
			log.println(message);
			log.flush();
		}
	}

	private void closeLogFile() {
		// The field keeps the closed writer; PrintWriter ignores later writes without throwing,
		// until createLogFile replaces it.
		if (log != null)
			log.close();
	}
 
	private long startTime;
	private TextField queryTextField;
	private Button searchButton;
	/**
	 * Set once from the code base and kept for the applet's lifetime.
	 */
	private File amSciDirectory = null;
	/**
	 * Cleared in init and filled by getGlobalTempDir.
	 */
	private File globalTempDir = null;
	/**
	 * Assigned in outputHTMLForHitsPage and read by showSearchResults.
	 */
	private URL targetURL;
	/**
	 * Assigned at the start of each page write and read by every HTML writer after it.
	 */
	private String amSciDirectoriesURLPrefix;
	private PrintWriter log;
	private int browser = BROWSER_UNKNOWN;
}
