import java.applet.AppletContext;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// the notice window that a visitor sees on a click when the page's host is not licensed
public class Lware extends Frame {
	public Lware(AppletContext context, Label label) {
		add(label);
		pack();
	}

	/**
	 * Closing the notice hides it without disposing the frame.
	 */
	public boolean handleEvent(Event event) {
		if (event.id == Event.WINDOW_DESTROY) {
			hide();
			return true;
		}

		return super.handleEvent(event);
	}
}
