// Stand-in for the browser page that holds the applet: the applet's host (AppletStub and
// AppletContext) with the AmSci folder as code base, and the page script's calls.
// Start: java AmSciPage <AmSci folder> [query words]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class AmSciPage implements AppletStub, AppletContext {
	public static void main(String[] args) throws Exception {
		AmSciPage page = new AmSciPage(new File(args[0]));
		Frame frame = new Frame("AmSci Search");
		frame.add(page.load());
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setSize(400, 100);
		frame.setVisible(true);
		if (args.length > 1) {
			StringBuffer query = new StringBuffer(args[1]);
			for (int i = 2; i < args.length; ++i)
				query.append(' ').append(args[i]);
			page.search(query.toString());
			System.exit(0);
		}
	}

	public AmSciPage(File folder) throws MalformedURLException {
		codeBase = folder.getAbsoluteFile().toURI().toURL(); 	// ends in '/' for a folder
	}

	// creates the applet in the page and starts it
	public AmSciQuery_02 load() {
		applet = new AmSciQuery_02();
		applet.setStub(this);
		applet.init();
		applet.start();
		return applet;
	}

	// what the page's script does
	public boolean search(String query) throws MalformedURLException {
		if (!applet.invokeSearch(query))
			return false;
		showDocument(new URL("file://" + applet.getResultsFilename()));
		return true;
	}

	public boolean isActive() { return applet != null; }
	/**
	 * A browser returns the page's own URL as the document base; here both bases are the AmSci
	 * folder.
	 */
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	/**
	 * Always null, where a browser returns the applet tag's PARAM values.
	 */
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration getApplets() { return new Vector().elements(); }
	public void showDocument(URL url, String target) { showDocument(url); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator getStreamKeys() { return new Vector().iterator(); }

	/**
	 * Only records and prints the URL, where a browser would open it.
	 */
	public void showDocument(URL url) {
		document = url;
		System.out.println("Showing document: " + url);
	}

	public void showStatus(String status) {
		this.status = status;
		System.out.println("Status: " + status);
	}

	URL codeBase;
	AmSciQuery_02 applet;
	URL document;
	String status;
}
