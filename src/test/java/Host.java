/*
 * Stands in as both stub and context for a tunnel applet in tests. The constructor wires the
 * applet to itself, sizes it 160 by 120 and gives it a peer inside an unshown Frame. Parameters
 * come from the params map, the given URL serves as both document and code base, and status texts
 * and shown links are appended to lists that tests read back afterwards.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// plays the page that hosts the applet: parameters from a map, a document base,
// and a record of the status line and of the links it is asked to show
class Host implements AppletStub, AppletContext {
	final Map<String, String> params = new HashMap<>();
	/**
	 * Synchronized because the applet may report from a thread other than the test's, as when init
	 * runs on its own thread.
	 */
	final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
	final List<String> documents = Collections.synchronizedList(new ArrayList<>());
	final tunnel applet = new tunnel();
	final Frame frame = new Frame();
	final URL base;

	Host(URL base) {
		this.base = base;
		applet.setStub(this);
		applet.setSize(160, 120);
		frame.add(applet);
		// addNotify makes the applet displayable without showing the window, which calls such as
		// Component.createImage need.
		frame.addNotify();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	/**
	 * Audio, other applets and streams are not offered, so the applet sees null or empty answers
	 * for them.
	 */
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) { documents.add(url.toString()); }
	/**
	 * The "url in target" format is what the link tests compare against.
	 */
	public void showDocument(URL url, String target) { documents.add(url + " in " + target); }
	public void showStatus(String status) { statuses.add(status); }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
