/*
 * Drives a real tunnel applet through a Host in each test. makePage writes a checkered texture and
 * two text files to a temporary directory and also serves that directory over HTTP. The helpers
 * build a Host from name-value parameters, run the animation thread for a few frames and end it,
 * then paint frames into 160-by-120 images and search them by colour. Tests read the applet's
 * package-visible fields directly, so those names are part of what they depend on.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// each job of the applet through its own init, start, paint, mouse handlers, stop and destroy
class tunnelTest {
	static final int RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00, WHITE = 0xffffff;
	/**
	 * Text shown green at 20 points with the shadow off; a test can override any pair through
	 * host's extra arguments.
	 */
	static final String[] TEXT = {"textFile", "text.txt", "scrollSpeed", "6", "bold", "no", "shadowEnabled", "no",
			"textColorRed", "0", "textColorGreen", "255", "textColorBlue", "0", "fontSize", "20",
			"shadowColorRed", "255", "shadowColorGreen", "255", "shadowColorBlue", "255"};
	static URL page;       // a file: page has an empty host, so it is licensed
	static URL remotePage; // the same files served on 127.0.0.2, which no key licenses
	static HttpServer server;

	@BeforeAll
	static void makePage() throws Exception {
		Path dir = Files.createTempDirectory("tunnel");
		// Checkerboard: red where both coordinates are below 32 or both at least 32, blue
		// elsewhere, so the top row is red on its left half and blue on its right.
		BufferedImage texture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				texture.setRGB(x, y, (x < 32) == (y < 32) ? RED : BLUE);
		ImageIO.write(texture, "png", dir.resolve("tex.png").toFile());
		// Two lines for the vertical and zoom tests; one.txt gives the single-line case.
		Files.writeString(dir.resolve("text.txt"), "HHHH\nHH");
		Files.writeString(dir.resolve("one.txt"), "HH");
		page = dir.toUri().toURL();
		// Port 0 lets the system pick a free port, read back below to build remotePage.
		server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
		server.createContext("/", exchange -> {
			// The request path minus its leading slash names a file in the temporary directory.
			byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(1)));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		remotePage = new URL("http://127.0.0.2:" + server.getAddress().getPort() + "/");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	/**
	 * Pairs go in as required, then more, then extra, and later puts win, so extra
	 * "shadowEnabled", "yes" beats TEXT's "no". Each array must have an even length, or the pair
	 * loop throws ArrayIndexOutOfBoundsException.
	 */
	static Host host(URL base, String[] more, String... extra) {
		Host h = new Host(base);
		String[] required = {"credits", "x", "imagePath", "tex.png"};
		for (String[] pairs : new String[][] {required, more, extra})
			for (int i = 0; i < pairs.length; i += 2)
				h.params.put(pairs[i], pairs[i + 1]);
		return h;
	}

	// starts the animation, lets it draw a few frames, and ends it, so that paint draws one frame at a time
	static tunnel run(Host h) throws Exception {
		h.applet.start();
		while (h.applet.frameCounter < 3)
			Thread.sleep(20);
		end(h.applet);
		return h.applet;
	}

	// ends the animation loop at its own check: Thread.stop in the middle of drawing can leave the AWT lock held
	static void end(tunnel t) throws InterruptedException {
		// Nulling the field is what the loop checks for; the thread must already have been
		// started, or join fails on null.
		Thread thread = t.thread;
		t.thread = null;
		thread.join();
	}

	/**
	 * Tests rely on successive calls showing successive frames once the thread has ended.
	 */
	static BufferedImage frame(tunnel t) {
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		t.paint(image.getGraphics());
		return image;
	}

	static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xffffff;
	}

	/**
	 * Bounding box of every pixel of exactly that colour, or null if none: pixels at (2,3) and
	 * (5,7) give x 2, y 3, width 4, height 5.
	 */
	static Rectangle box(BufferedImage image, int rgb) {
		Rectangle box = null;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (rgb(image, x, y) == rgb) {
					if (box == null)
						box = new Rectangle(x, y, 1, 1);
					else
						box.add(new Rectangle(x, y, 1, 1));
				}
		return box;
	}

	static void mouse(tunnel t, int id) {
		// Dispatched on the calling thread at (5,5) with one click, so the handlers have run
		// before the assertions that follow.
		t.dispatchEvent(new MouseEvent(t, id, 0, 0, 5, 5, 1, false));
	}

	@Test
	void imageIsMappedOntoAnAnimatedTunnel() throws Exception {
		for (String[] mode : new String[][] {{"effectMode", "1", "scale", "2"}, {"effectMode", "2", "scale", "1"}}) {
			tunnel t = host(page, mode, "scrollDirection", "3").applet;
			t.init();
			BufferedImage loading = frame(t);
			// Before start the frame shows the texture's colours: red at the top left and blue at
			// the top right.
			assertEquals(List.of(RED, BLUE), List.of(rgb(loading, 10, 10), rgb(loading, 150, 10)));
			t.start();
			while (t.frameCounter < 3)
				Thread.sleep(20);
			// The pixel array must change within 100 ms while the thread runs.
			int[] before = t.pixels.clone();
			Thread.sleep(100);
			assertFalse(Arrays.equals(before, t.pixels));
			end(t);
			BufferedImage tunnel = frame(t);
			assertNotNull(box(tunnel, RED));
			assertNotNull(box(tunnel, BLUE));
		}
	}

	@Test
	void horizontalTextScrollsRightToLeft() throws Exception {
		for (String[] wave : new String[][] {{"waveHeight", "0"}, {"waveHeight", "4", "waveFrequency", "3", "angleStep", "5"}}) {
			// TEXT's shadow setting is overridden so the white shadow can be found, for both a
			// flat and a waving line.
			Host h = host(page, TEXT, "shadowEnabled", "yes", "baseY", "60");
			for (int i = 0; i < wave.length; i += 2)
				h.params.put(wave[i], wave[i + 1]);
			h.applet.init();
			tunnel t = run(h);
			BufferedImage first = frame(t);
			Rectangle next = box(frame(t), GREEN);
			assertTrue(next.x < box(first, GREEN).x);
			assertNotNull(box(first, WHITE));
		}
	}

	@Test
	void verticalLinesScrollUpCentred() throws Exception {
		Host h = host(page, TEXT, "displayMode", "vertical", "lineSpacing", "4");
		h.applet.init();
		// The file's newline splits the text into two lines.
		assertEquals(List.of("HHHH", "HH"), Arrays.asList(h.applet.lines));
		tunnel t = run(h);
		Rectangle first = null;
		// Paints until the green block stops touching the bottom rows, so the comparison below is
		// not taken while the text is still entering.
		while (first == null || first.y + first.height >= 119)
			first = box(frame(t), GREEN);
		assertTrue(box(frame(t), GREEN).y < first.y);
		// Centred within 2 pixels: a block 60 wide must start near x 50.
		assertEquals(160, 2 * first.x + first.width, 2);
	}

	@Test
	void wordsZoomInTheCentre() throws Exception {
		for (String mode : new String[] {"grow", "shrink"}) {
			Host h = host(page, TEXT, "displayMode", mode, "minFontSize", "10", "maxFontSize", "40");
			h.applet.init();
			tunnel t = run(h);
			int growing = 0;
			int width = 0;
			// Counts widening steps over five frames: grow needs at least three and shrink allows
			// at most one.
			for (int i = 0; i < 5; i++) {
				Rectangle word = box(frame(t), GREEN);
				assertEquals(160, 2 * word.x + word.width, 2);
				if (i > 0 && word.width > width)
					growing++;
				width = word.width;
			}
			assertTrue(mode.equals("grow") ? growing >= 3 : growing <= 1, mode + ": " + growing);
		}
		// A one-line file must still draw a word in grow mode.
		Host single = host(page, TEXT, "displayMode", "grow", "textFile", "one.txt", "minFontSize", "10");
		single.applet.init();
		assertEquals(List.of("HH"), Arrays.asList(single.applet.lines));
		assertNotNull(box(frame(run(single)), GREEN));
	}

	@Test
	void logoIsDrawnAtItsPlaceInStepWithItsFrames() throws Exception {
		// Reads texture.gif and logo.gif from example/ under the working directory.
		Host h = host(new File("example/").toURI().toURL(), new String[] {"imagePath", "texture.gif"},
				"logoImage", "logo.gif", "logoX", "10", "logoY", "20");
		h.applet.init();
		tunnel t = run(h);
		assertTrue(t.logoAnimated);
		int previous = -1;
		for (int i = 0; i < 3; i++) {
			// Inside the logo placed at (10,20); the 0xff00ff mask asserts full red and no blue,
			// while the pixel must differ from the previous frame.
			int logo = rgb(frame(t), 20, 44);
			assertEquals(0xff0000, logo & 0xff00ff);
			assertNotEquals(previous, logo);
			previous = logo;
		}
	}

	@Test
	void statusLineShowsOnEnterAndClearsOnExit() throws Exception {
		Host h = host(page, new String[] {"statusText", "Into the tunnel"});
		h.applet.init();
		mouse(h.applet, MouseEvent.MOUSE_ENTERED);
		assertEquals("Into the tunnel", h.statuses.get(h.statuses.size() - 1));
		mouse(h.applet, MouseEvent.MOUSE_EXITED);
		// Leaving the applet sets an empty status.
		assertEquals("", h.statuses.get(h.statuses.size() - 1));
	}

	@Test
	void clickOnLicensedPageOpensTheLink() throws Exception {
		Host same = host(page, new String[] {"linkUrl", "next.html"});
		Host framed = host(page, new String[] {"linkUrl", "next.html"}, "linkInNewWindow", "yes", "target", "side");
		for (Host h : List.of(same, framed)) {
			h.applet.init();
			mouse(h.applet, MouseEvent.MOUSE_PRESSED);
		}
		// next.html resolves against the page's directory URL; the framed case also records the
		// target "side".
		assertEquals(List.of(page + "next.html"), same.documents);
		assertEquals(List.of(page + "next.html in side"), framed.documents);
	}

	@Test
	void clickOnUnlicensedPageShowsTheNotice() throws Exception {
		Host h = host(remotePage, new String[] {"linkUrl", "next.html"});
		h.applet.init();
		mouse(h.applet, MouseEvent.MOUSE_PRESSED);
		Lware notice = h.applet.popup;
		assertTrue(notice.isVisible());
		assertEquals(List.of(), h.documents);
		// Lware's handleEvent sees this as Event.WINDOW_DESTROY because the two ids are equal, and
		// hides the notice.
		notice.dispatchEvent(new WindowEvent(notice, WindowEvent.WINDOW_CLOSING));
		assertFalse(notice.isVisible());
	}

	@Test
	void wrongKeyListsAreRefusedWithoutHanging() {
		// Three malformed key lists: init must return within 10 seconds and leave the remote host
		// not allowed.
		for (String keys : new String[] {"ab12345678", "abc12345678", "localhost12345678+ab-cd45674567"}) {
			Host h = host(remotePage, new String[] {"keys", keys});
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> h.applet.init(), keys);
			assertFalse(h.applet.hostAllowed, keys);
		}
	}

	@Test
	@SuppressWarnings("removal")
	void pageWithoutCreditsNeverStarts() throws Exception {
		Host h = host(page, new String[0]);
		h.params.remove("credits");
		// init runs on a daemon thread so that, if it never returns, the JVM can still exit.
		Thread init = new Thread(h.applet::init);
		init.setDaemon(true);
		init.start();
		Thread.sleep(1300);
		assertTrue(init.isAlive());
		// Still running after 1.3 seconds and having set the status at least twice.
		assertTrue(h.statuses.size() >= 2);
		init.stop();
	}

	@Test
	void oldVmFramesGoThroughAnfy() throws Exception {
		Host h = host(page, new String[0]);
		String version = System.getProperty("java.version");
		// An old version string steers init to anfy; the finally restores it so later tests see
		// the real value.
		System.setProperty("java.version", "1.0.2");
		try {
			h.applet.init();
		} finally {
			System.setProperty("java.version", version);
		}
		tunnel t = run(h);
		assertNull(t.imageSource);
		// Each produceFrame must paint what the array holds now, first green and then red.
		for (int colour : new int[] {GREEN, RED}) {
			Arrays.fill(t.pixels, colour);
			t.produceFrame();
			assertEquals(colour, rgb(frame(t), 80, 60));
		}
	}

	@Test
	void startStopAndDestroyRunTheThreadAndFreeTheImages() throws Exception {
		// A one-second delay keeps the thread sleeping most of the time, so stop lands between
		// frames.
		tunnel t = host(page, new String[] {"frameDelay", "1000"}).applet;
		t.init();
		// Two rounds check that stop clears the thread field and a later start makes a new thread.
		for (int i = 0; i < 2; i++) {
			t.start();
			Thread thread = t.thread;
			assertTrue(thread.isAlive());
			// stopped while it sleeps after a frame, not in the middle of drawing
			while (thread.getState() != Thread.State.TIMED_WAITING)
				Thread.sleep(5);
			t.stop();
			thread.join(5000);
			assertFalse(thread.isAlive());
			assertNull(t.thread);
		}
		t.destroy();
		// backImage is private, so reflection checks that destroy dropped it.
		Field backImage = tunnel.class.getDeclaredField("backImage");
		backImage.setAccessible(true);
		assertNull(backImage.get(t));
	}

	@Test
	void outOfRangeValuesAreClamped() throws Exception {
		Host high = host(page, TEXT, "scale", "9", "scrollDirection", "9", "effectMode", "3", "threadPriority", "11", "baseY", "500");
		Host low = host(page, TEXT, "scale", "0", "scrollDirection", "0", "effectMode", "0", "threadPriority", "0", "baseY", "-5", "gcInterval", "-1");
		for (Host h : List.of(high, low)) {
			h.applet.init();
			run(h);
		}
		tunnel t = high.applet;
		// High values settle at 8, 8, 2 and 10, and baseY at 120 minus the text's descent.
		assertEquals(List.of(8, 8, 2, 10, 120 - t.maxDescent), List.of(t.scale, t.scrollDirection, t.effectMode, t.threadPriority, t.baseY));
		t = low.applet;
		// Low values settle at 1, and baseY at one line height minus the descent; a negative
		// gcInterval becomes 0.
		assertEquals(List.of(1, 1, 1, 1, t.lineHeight - t.maxDescent, 0), List.of(t.scale, t.scrollDirection, t.effectMode, t.threadPriority, t.baseY, t.gcInterval));
	}

	@Test
	void leftOutParametersTakeTheirFallbacks() throws Exception {
		Host plain = host(page, new String[] {"textFile", "text.txt", "textColorRed", "0",
				"textColorGreen", "0", "textColorBlue", "0", "shadowColorRed", "0", "shadowColorGreen", "0", "shadowColorBlue", "0"});
		Host zoom = host(page, TEXT, "displayMode", "grow");
		for (Host h : List.of(plain, zoom))
			h.applet.init();
		tunnel t = plain.applet;
		// Fallbacks for values left out: no delay, scale, effect, direction and speed of 1, no
		// wave and no angle step.
		assertEquals(List.of(0, 1, 1, 1, 0, 1, 0, 0), List.of(t.frameDelay, t.scale, t.effectMode, t.scrollDirection, t.displayMode, t.scrollSpeed, t.waveHeight, t.angleStep));
		assertEquals(List.of(100F, 100F, 150F, 150F, 150F), List.of(t.densityX, t.densityY, t.xScale, t.yScale, t.zScale));
		// Without font parameters the font is plain Dialog at 12 points.
		assertEquals(new Font("Dialog", Font.PLAIN, 12), t.font);
		assertEquals(List.of(0, 5, false, false), List.of(t.gcInterval, t.threadPriority, t.linkInNewWindow, t.shadowEnabled));
		// Grow mode without size bounds uses 1 to 48.
		assertEquals(List.of(1, 48), List.of(zoom.applet.minFontSize, zoom.applet.maxFontSize));
	}
}
