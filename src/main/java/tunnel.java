/*
 * Renders a moving tunnel from a texture image and can overlay a logo and animated text. The init
 * method reads the applet parameters, grabs the image's pixels into palette, loads the optional
 * logo and text, and builds the image producer over the shared pixels array. The worker thread in
 * run first fills cellIndex, which maps each output cell to a texture position. Each frame it then
 * shifts cycleOffset, recolours pixels through cellIndex, publishes them as animationImage, and
 * composites that image with the logo and text in backImage before copying to the screen. Because
 * init sets up every buffer the thread reads, init must complete before start.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class tunnel extends Applet implements Runnable, ImageObserver{
	private int waveAmplitude;
	Frame frame;
	boolean logoAnimated;
	int cellHeight;
	int cellCount;
	int cellWidth;
	final String decodedText;
	int frameCounter;
	boolean running;
	float xScale;
	float yScale;
	float zScale;
	long lastFrameTime;
	int maxDescent;
	/**
	 * Output buffer of cellWidth*cellHeight packed RGB values; the image source built in
	 * createAnimationSource reads straight from this array, so cycleColors writes into it in
	 * place.
	 */
	int[] pixels;
	int effectMode;
	Font font;
	final float twoPi;
	int lineSpacing;
	private Graphics cachedGraphics;
	int gridHeight;
	float centerY;
	float centerX;
	private Image animationImage;
	private Image sourceImage;
	int wavePhase;
	boolean animated = false;
	String[] lines;
	URL linkUrl;
	boolean loading;
	int gcInterval;
	int frameDelay;
	String imagePath;
	String scaleText;
	String directionText;
	String gcIntervalText;
	String priorityText;
	String densityXText;
	String densityYText;
	String reservedText;
	String reservedText2;
	String xScaleText;
	String delayText;
	String yScaleText;
	String zScaleText;
	String effectModeText;
	int scrollDirection;
	int scrollOffset;
	boolean linkInNewWindow;
	/**
	 * Offset added to every cell's texture index; cycleColors keeps it within [0, pixelCount)
	 * after each step.
	 */
	int cycleOffset;
	int fontSteps;
	private Graphics backGraphics;
	private Image backImage;
	boolean logoFrameDone;
	private Image logoImage;
	int logoX;
	int logoY;
	int threadPriority;
	anfy imageProducer;
	MemoryImageSource imageSource;
	final float degreesToRadians = 0.01745329F;
	int pixelHeight;
	int pixelWidth;
	boolean hostAllowed;
	int scale;
	String text;
	int lineHeight;
	int textWidth;
	int displayMode;
	Color shadowColor;
	int angleIndex;
	int waveHeight;
	int waveFrequency;
	int bufferHeight;
	int bufferHeightInner;
	int angleStep;
	/**
	 * Per-column source rows for the wavy text, indexed by angleIndex plus the column; both tables
	 * have appletWidth+360 entries so that any angleIndex up to 360 stays in range.
	 */
	int[] waveUpOffsets;
	int[] waveDownOffsets;
	/**
	 * Texture pixels in row-major order, imageWidth per row, filled by the PixelGrabber in init.
	 */
	int[] palette;
	float densityX;
	float densityY;
	String statusText;
	Color textColor;
	int imageHeight;
	int maxFontSize;
	int minFontSize;
	boolean hasText;
	boolean shadowEnabled;
	/**
	 * Texture index for each output cell, stored at screenY*cellWidth+screenX. It is allocated
	 * five times the cell count, but the builders write and cycleColors reads below cellCount.
	 */
	int[] cellIndex;
	int pixelCount;
	int imageWidth;
	Toolkit toolkit;
	Thread thread;
	int waveStep;
	int scrollSpeed;
	int appletWidth;
	int appletHeight;
	int[] lineX;
	int gridWidth;
	Lware popup;
	int textX;
	int textY;
	int baseY;
	int lineIndex;
	int fontIndex;
	Font[] fonts;

	/**
	 * Shows a status message every 500 ms in an endless loop; the method never returns, so the
	 * caller's thread stays here.
	 */
	private final void pollStatus() {

		while (true) {
			showStatus(decodeString(""));
			try {
				Thread.sleep(500L);
			} catch (InterruptedException iexception) {
			}
		}
	}

	/**
	 * Picks a sampling step factor from a grid dimension. Each test runs independently, so the
	 * last threshold that is met wins: 160 passes 150 but not 170 and gives 2.1, and 50 first sets
	 * 4 then 3. Sizes of zero or below give 4. Smaller grids get larger factors and so coarser
	 * steps in the map builders.
	 */
	final float cellFactor(int size) {
		float factor = 0.0F;
		if (size <= 50)
			factor = 4F;
		if (size >= 50)
			factor = 3F;
		if (size >= 70)
			factor = 2.5F;
		if (size >= 100)
			factor = 2.4F;
		if (size >= 120)
			factor = 2.2F;
		if (size >= 150)
			factor = 2.1F;
		if (size >= 170)
			factor = 2.0F;
		if (size >= 190)
			factor = 1.8F;
		if (size >= 200)
			factor = 1.5F;
		if (size >= 220)
			factor = 1.2F;
		if (size >= 230)
			factor = 1F;
		if (size >= 240)
			factor = 0.7F;
		if (size >= 250)
			factor = 0.5F;
		if (size >= 280)
			factor = 0.2F;
		if (size >= 300)
			factor = 0.1F;
		if (size >= 310)
			factor = 0.08F;
		if (size >= 320)
			factor = 0.07F;
		if (size >= 330)
			factor = 0.06F;
		if (size >= 350)
			factor = 0.05F;
		if (size >= 370)
			factor = 0.04F;
		return factor;
	}
	/**
	 * Starts loading the logo. When the MemoryImageSource path is active, it wakes waiters three
	 * times over about 300 ms and then reports whether imageUpdate has seen a completed logo
	 * frame. run stores the result in logoAnimated, which makes drawLogo wait for frames.
	 */
	public synchronized boolean waitForLogo() {
		prepareImage(logoImage, this);

		int n = 0;

		if (animated) {
			while (n < 3) {
				notifyAll();
				Thread.yield();

				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {}

				n++;
			}

			return logoFrameDone;
		}

		return false;
	}

	/**
	 * Releases the logo, the off-screen image and its Graphics, then asks for a collection; later
	 * paints would need these fields set again.
	 */
	public void destroy() {
		if (logoImage != null) {
			logoImage.flush();
		}

		logoImage = null;

		if (backImage != null) {
			backImage.flush();
		}

		backImage = null;

		if (backGraphics != null) {
			backGraphics.dispose();
		}

		backGraphics = null;

		System.gc();
	}

	/**
	 * Directions 1 to 8 move the offset by one texture row (imageWidth), one pixel, or a diagonal
	 * of both, so the texture appears to flow through the tunnel.
	 */
	final void cycleColors() {
		switch (scrollDirection) {
		case 1:
			cycleOffset = (cycleOffset + imageWidth) % pixelCount;

			break;

		case 2:
			cycleOffset = (cycleOffset - imageWidth) % pixelCount;

			break;

		case 3:
			cycleOffset = (cycleOffset + 1) % pixelCount;

			break;

		case 5:
			cycleOffset = (cycleOffset + imageWidth + 1) % pixelCount;

			break;

		case 6:
			cycleOffset = (cycleOffset + imageWidth - 1) % pixelCount;

			break;

		case 4:
			cycleOffset = (cycleOffset - 1) % pixelCount;

			break;

		case 7:
			cycleOffset = (cycleOffset - imageWidth + 1) % pixelCount;

			break;

		case 8:
			cycleOffset = (cycleOffset - imageWidth - 1) % pixelCount;

			break;
		}

		// Java's % keeps the sign of the left operand, so backward steps can give a negative
		// offset. With pixelCount 100, offset 5, imageWidth 10 and direction 2, (5-10)%100 is -5,
		// and adding 100 gives 95.
		if (cycleOffset < 0) {
			cycleOffset += pixelCount;
		}

		int offset = cycleOffset;
		int count = cellCount;
		int[] target = pixels;
		int[] source = palette;
		int[] index = cellIndex;
		int total = pixelCount;

		// Every cell looks up the texture through its fixed index plus the shared offset, wrapping
		// at the end of the palette.
		for (int k = 0; k < count; k++) {
			target[k] = source[(index[k] + offset) % total];
		}
	}

	/**
	 * Calls loadImageResource, and calls it a second time if the first call throws
	 * NoSuchMethodError.
	 */
	Image loadImage(String path) {
		try {
			return loadImageResource(path);
		} catch (NoSuchMethodError e) {
			return loadImageResource(path);
		}
	}

	/**
	 * Loads an image in two stages. It first reads the bytes of a class resource named by the
	 * resolved URL and builds the image from them. If that fails, it falls back to up to five
	 * network fetches.
	 */
	synchronized Image loadImageResource(String path) {
		URL url = null;
		Image image = null;

		try {
			url = new URL(getDocumentBase(), path);
		} catch (MalformedURLException mfue) {
		}

		// The resource lookup uses the full URL string as the resource name; a null stream skips
		// straight to the network fetch.
		try {
			InputStream stream =
				getClass().getResourceAsStream(url.toString());

			if (stream != null) {
				ByteArrayOutputStream bytes =
					new ByteArrayOutputStream(1024);

				byte[] buffer = new byte[512];
				byte[] data = null;
				int done = 0;
				int n;

				try {
					while (done == 0) {
						n = stream.read(buffer, 0, 512);

						if (n != -1) {
							bytes.write(buffer, 0, n);
							bytes.flush();
						} else {
							done = 1;
						}
					}

					data = bytes.toByteArray();
					bytes.close();
					stream.close();
				} catch (IOException ioexception) {
					data = null;

					try {
						stream.close();
					} catch (IOException e) {
					}
				}

				System.gc();

				if (data != null) {
					image = getToolkit().createImage(data);
					prepareImage(image, this);
				}
			}
		} catch (NoSuchMethodError e) {
		} catch (SecurityException e) {
		}

		if (image == null) {
			// Attempts alternate between the default toolkit and the applet's getImage. A
			// MediaTracker waits for each attempt, and a NullPointerException only triggers a
			// collection before the next try.
			for (int i = 0; i < 5; ) {
				try {
					if (i % 2 == 0) {
						image =
							Toolkit.getDefaultToolkit().getImage(url);
					} else {
						image = getImage(url);
					}

					i++;
					MediaTracker tracker = new MediaTracker(this);
					notifyAll();
					Thread.yield();

					try {
						tracker.addImage(image, 0);
						tracker.waitForID(0);
					} catch (InterruptedException e) {
						image = null;
					}

					if (tracker.isErrorID(0)) {
						image = null;
					} else {
						// A successful load sets i past 5 to leave the retry loop.
						i = 6;
					}
				} catch (NullPointerException e) {
					System.gc();
				}
			}
		}

		// After every attempt fails, the status message is repeated 25 times at 250 ms intervals
		// (about 6 s) before null is returned.
		if (image == null) {
			for (int i = 0; i < 25; i++) {
				showStatus(new StringBuffer(decodeString("")).append(path).append(decodeString("")).toString());

				try {
					Thread.sleep(250L);
				} catch (InterruptedException interruptedexception) {
				}
			}

			return image;
		} else {
			// Blocks until the image reports its width, so callers such as init can read its size
			// immediately.
			while (image.getWidth(this) < 0) {
				notifyAll();
				Thread.yield();

				try {
					Thread.sleep(100L);
				} catch (InterruptedException interruptedexception) {
				}
			}

			return image;
		}
	}

	/**
	 * Calls readTextFile, and calls it again if the first call throws NoSuchMethodError.
	 */
	public void loadText(String path, int mode) {
		try {
			readTextFile(path, mode);
		} catch (NoSuchMethodError e) {
			readTextFile(path, mode);
		}
	}

	/**
	 * Reads the whole file into memory. Mode 0 stores it in text as one line; any other mode
	 * splits it into lines. An I/O error or a malformed URL leaves the earlier text or lines
	 * unchanged.
	 */
	public void readTextFile(String path, int mode) {
		try {
			URL url = new URL(getDocumentBase(), path);

			try {
				DataInputStream stream = new DataInputStream(url.openStream());

				if (stream != null) {
					ByteArrayOutputStream bytes =
						new ByteArrayOutputStream(1024);

					byte[] data = null;
					byte[] buffer = new byte[512];
					int total = 0;
					int done = 0;

					try {
						while (done == 0) {
							int read = stream.read(buffer, 0, 512);

							if (read == -1) {
								done = 1;
							} else {
								bytes.write(buffer, 0, read);
								bytes.flush();
								total += read;
							}
						}

						data = bytes.toByteArray();
						bytes.close();
						stream.close();
						System.gc();

						if (mode == 0) {
							// single line of text: line breaks become spaces
							for (int k = 0; k < total; k++) {
								byte b = data[k];

								if ((b == 13) || (b == 10)) {
									data[k] = 32;
								}
							}

							try {
								text = new String(data);
							} catch (NoSuchMethodError nsme) {
								text = new String(data, 0);
							}
						} else {
							// lc starts at 1, gains one per LF, and gains one more if the data
							// does not end in LF; lines gets lc-1 entries. For "a\nb", lc is 3 and
							// the lines are "a" and "b". For "a\n", lc is 2 and there is one line.
							// An empty file gives no lines.
							int lc = 1;

							for (int k = 0; k < total; k++) {
								if (data[k] == 10) {
									lc++;
								}
							}

							if ((total > 0) && (data[total - 1] != 10)) {
								lc++;
							}

							lines = new String[lc - 1];
							// The arrays hold lc+1 entries because each LF writes the start of the
							// following line one slot ahead.
							int[] lineStart = new int[lc + 1];
							int[] lineLength = new int[lc + 1];
							lineStart[0] = 0;
							int li = 0;
							byte previous = 0;

							for (int k = 0; k < total; k++) {
								byte b = data[k];

								if (b == 10) {
									lineStart[li + 1] = k + 1;

									// A CR just before the LF is left out of the line, so CRLF and
									// LF files give the same strings.
									if (previous == 13) {
										lineLength[li] = k - lineStart[li] - 1;
									} else {
										lineLength[li] = k - lineStart[li];
									}

									li++;
								}

								previous = b;
							}

							// Sets the length of the text after the last LF. When the file ends
							// with LF this is an empty entry that the loop below does not use.
							lineLength[li] = total - lineStart[li];

							try {
								for (int k = 0; k < lc - 1; k++) {
									try {
										lines[k] = new String(data, lineStart[k], lineLength[k]);
									} catch (NoSuchMethodError nsme) {
										lines[k] = new String(data, 0, lineStart[k], lineLength[k]);
									}
								}
							} catch (StringIndexOutOfBoundsException ex) {
								lines = null;
							}
						}
					} catch (IOException ioexception) {
						stream.close();
					}

				}
			} catch (IOException ioexception) {
			}
		} catch (MalformedURLException ex) {
		}
	}

	/**
	 * Draws the one-line text in mode 0 and moves it left by scrollSpeed pixels per frame.
	 */
	public void drawScrollingText(Graphics
			graphics) {
		graphics.setFont(font);

		if (waveAmplitude == 0) {
			textY = baseY;
		} else {
			wavePhase += waveStep;
			// The bounce uses the absolute value of a sine with period 180 phase units, so the
			// text rises and falls every 90 units. With amplitude 10 and phase 45, the sine is 1
			// and the text sits 10 pixels above baseY.
			textY = baseY - (int) Math.abs(waveAmplitude * Math.sin((wavePhase / 90D) * Math.PI));
		}

		// Wave mode uses the rows below pixelHeight in backImage as scratch space. Each column of
		// background is copied down from its wave row, the text is drawn there, and each column is
		// copied back up. waveDownOffsets equals waveUpOffsets minus pixelHeight, so each column
		// returns to its own wave row.
		if (waveHeight != 0) {
			for (int i = 0; i < appletWidth; i++) {
				int sourceY = waveUpOffsets[(angleIndex + i)];
				graphics.copyArea(i, sourceY, 1, bufferHeight, 0, pixelHeight - sourceY);
			}

			if (shadowEnabled) {
				graphics.setColor(shadowColor);
				graphics.drawString(text, textX + 1, pixelHeight + lineHeight + 1);
			}

			graphics.setColor(textColor);
			graphics.drawString(text, textX, pixelHeight + lineHeight);

			for (int i = 0; i < appletWidth; i++) {
				graphics.copyArea(i, pixelHeight, 1, bufferHeightInner, 0, waveDownOffsets[(angleIndex + i)]);
			}

			// Moving angleIndex back each frame makes the wave travel; it is wrapped by adding 360
			// so the table reads stay in range.
			angleIndex -= angleStep;

			if (angleIndex < 0) {
				angleIndex += 360;
			}
		} else {
			if (shadowEnabled) {
				graphics.setColor(shadowColor);
				graphics.drawString(text, textX + 1, textY + 1);
			}

			graphics.setColor(textColor);
			graphics.drawString(text, textX, textY);
		}

		textX -= scrollSpeed;

		// Once the whole string has left the left edge, it restarts at the right edge.
		if (textX < -textWidth) {
			textX = appletWidth;
		}
	}

	/**
	 * Sets logoFrameDone only when the flags for a logo update are exactly FRAMEBITS. It always
	 * returns true, so further updates keep arriving.
	 */
	public boolean imageUpdate(
			Image image, int flags, int x, int y, int w, int h) {



		if (image == logoImage) {
			if (flags == FRAMEBITS) {
				logoFrameDone = true;
				return true;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Reads every parameter, checks the host, loads the image, logo and text, and builds the
	 * buffers; the order matters because later steps use sizes computed earlier.
	 */
	public void init() {
		setLayout(null);
		addNotify();

		toolkit = getToolkit();

		statusText = getParameter(decodeString("=F\006WJ=f\002[K"));

		// If this parameter is absent or does not start with the expected prefix, pollStatus is
		// entered and init goes no further.
		String checkParam = getParameter(decodeString("-@\002GV:A"));
		if (checkParam != null) {
			if (!checkParam.startsWith(decodeString(""))) {
				pollStatus();
			}
		} else {
			pollStatus();
		}

		String protocol;
		try {
			protocol = getDocumentBase().getProtocol();
		} catch (SecurityException sex) {
			protocol = decodeString("");
		}
		String host;
		try {
			host = getDocumentBase().getHost();
		} catch (SecurityException sex) {
			host = "";
		}



		// Some protocols and hosts, as well as an empty host, are allowed without a key.
		if (protocol.equalsIgnoreCase(decodeString(""))
				|| (host.length() == 0)
				|| (host.equalsIgnoreCase(decodeString("")))
				|| (host.equals(decodeString("")))) {
			hostAllowed = true;
		} else {
			String strippedHost;
			if (host.startsWith(decodeString("")))
				strippedHost = host.substring(4);
			else
				strippedHost = host;


			// The key list is skipped when it is null, empty, or at most ten characters long,
			// which leaves hostAllowed false.
			String keyList = this.getParameter(decodeString("%W\036P"));

			if ((keyList == null || keyList.equals(""))
					|| keyList.length() <= 10) {}
			else {
				// keys are separated by '+'; each ends in an eight-character
				// checksum of the scrambled host name before it

				int keyCount = 1;
				try {
					for (int i = 0; i < keyList.length(); i++)
						if (keyList.charAt(i) == '+')
							keyCount++;
				} catch (StringIndexOutOfBoundsException x) {}

				int[] keyEnds = new int[keyCount];

				if (keyCount == 1) {
					keyEnds[0] = keyList.length();
				} else {
					int keyIndex = 0;

					try {
						for (int i = 0; i < keyList.length(); i++) {
							if (keyList.charAt(i) == '+') {
								keyEnds[keyIndex] = i;
								keyIndex++;
							}
						}
					} catch (StringIndexOutOfBoundsException x) {}
					keyEnds[keyIndex] = keyList.length();
				}
				String[] keys = new String[keyCount];

				int start = 0;
				for (int i = 0; i < keyCount; i++) {
					try {
						keys[i] = keyList.substring(start, keyEnds[i]);
					} catch (StringIndexOutOfBoundsException x) {}
					start = keyEnds[i] + 1;
				}

				// For each key, the characters before the last eight are a scrambled host name and
				// the last eight are a checksum. A key shorter than eight characters gives a
				// negative array size, and the allocation throws.
				for (int i = 0; i < keyCount; i++) {
					int nameLength = keys[i].length() - 8;

					byte[] nameBytes = new byte[nameLength];
					byte[] checksumBytes = new byte[8];
					keys[i].getBytes(0, nameLength, nameBytes, 0);
					keys[i].getBytes(nameLength, nameLength + 8, checksumBytes, 0);
					// Digits and upper- and lower-case letters each shift within their own range
					// by a rolling amount. The amount starts at length % 7 and grows by length %
					// 3, restarting at 1 once it passes 7. '-' and '.' swap places.
					int shift = nameLength % 7;
					int shiftStep = nameLength % 3;
					for (int pos = 0; pos < nameLength; pos++) {
						byte b = nameBytes[pos];
						if (b >= 48 && b <= 57)
							nameBytes[pos] = shiftChar(b, shift, 48, 57);
						else if (b >= 65 && b <= 90)
							nameBytes[pos] = shiftChar(b, shift, 65, 90);
						else if (b >= 97 && b <= 122)
							nameBytes[pos] = shiftChar(b, shift, 97, 122);
						else if (b == 45)
							nameBytes[pos] = 46;
						else if (b == 46)
							nameBytes[pos] = 45;

						shift += shiftStep;
						if (shift > 7)
							shift = 1;
					}

					// The even-position and odd-position byte sums of the decoded name are written
					// as four-digit zero-padded decimals. They are compared with the checksum
					// bytes after those are adjusted by fixed amounts.
					int evenSum = 0;
					int oddSum = 0;
					for (int pos = 0; pos < 4; pos++)
						checksumBytes[pos] -= 52;

					for (int pos = 4; pos < 8; pos++)
						checksumBytes[pos] -= 55;

					for (int pos = 0; pos < nameLength; pos += 2)
						evenSum += nameBytes[pos];

					for (int pos = 1; pos < nameLength; pos += 2)
						oddSum += nameBytes[pos];

					String evenText = String.valueOf(evenSum);
					String oddText = String.valueOf(oddSum);

					while (evenText.length() < 4)
						evenText = "0" + evenText;
					while (oddText.length() < 4)
						oddText = "0" + oddText;
					byte[] sumBytes = new byte[8];
					evenText.getBytes(0, 4, sumBytes, 0);
					oddText.getBytes(0, 4, sumBytes, 4);
					if ((new String(sumBytes, 0)).equals(new String(checksumBytes, 0))) {
						String decodedHost = new String(nameBytes, 0);
						String keyHost = null;
						if (decodedHost.startsWith(decodeString("")))
							keyHost = decodedHost.substring(4);
						else
							keyHost = decodedHost;
						// Only a key whose checksum matches and whose decoded host equals the page
						// host, ignoring case and after a four-character prefix is removed from
						// both, allows the host.
						if (strippedHost.equalsIgnoreCase(keyHost))
							hostAllowed = true;
					}
				}
			}
		}

		// The click-through link is resolved against the document base; a malformed value leaves
		// linkUrl null, and clicks then do nothing.
		String linkParam = getParameter(decodeString("\042[\011Hj<^"));

		if ((linkParam != null) &&
				(linkParam.equalsIgnoreCase("") == false)) {
			try {
				linkUrl = new URL(getDocumentBase(), linkParam);
			} catch (MalformedURLException ex) {
				linkUrl = null;
			}
		}

		if (decodeString("7W\024").equalsIgnoreCase(getParameter(decodeString("\042[\011Hv |\002Th'\134\003LH")))) {
			linkInNewWindow = true;
		}

		// Walks up the component tree to the enclosing Frame so the cursor can show a wait state
		// during loading and a hand or default cursor afterwards.
		Container container;
		for (container = getParent();
				!(container instanceof Frame); container = container.getParent()) {
			;
		}
		frame = (Frame) container;
		frame.setCursor(Frame.WAIT_CURSOR);

		String logoParam = getParameter(decodeString("\042]\000Lv#S\000F"));

		if ((logoParam != null) &&
				(!logoParam.equalsIgnoreCase("") )) {
			logoImage = loadImage(logoParam);

			if(null != logoImage) {

				// The logo's position parameters default to 0, which places it at the top-left
				// corner.
				String logoXText = getParameter(decodeString("\042]\000Lg"));

				if (logoXText == null) {
					logoXText = "0";
				}

				logoX = Integer.valueOf(logoXText);

				String logoYText = getParameter(decodeString("\042]\000Lf"));

				if (logoYText == null) {
					logoYText = "0";
				}

				logoY = Integer.valueOf(logoYText);
			}
		}

		delayText = getParameter(decodeString("(@\006NZ\012W\013BF"));

		if (delayText == null) {
			delayText = "0";
		}

		// Extra milliseconds that sleepFrame adds after each frame.
		frameDelay = Integer.valueOf(delayText);
		loading = true;
		scaleText = getParameter(decodeString("=Q\006OZ"));

		if (scaleText == null) {
			scaleText = "1";
		}

		densityXText = getParameter(decodeString("*W\011PV:K?"));

		if (densityXText == null) {
			densityXText = decodeString("\177\002W");
		}

		densityYText = getParameter(decodeString("*W\011PV:K>"));

		if (densityYText == null) {
			densityYText = "100";
		}

		xScaleText = getParameter(decodeString("6a\004BS+"));

		if (xScaleText == null) {
			xScaleText = decodeString("\177\007W");
		}

		yScaleText = getParameter(decodeString("7a\004BS+"));

		if (yScaleText == null) {
			yScaleText = decodeString("\177\007W");
		}

		zScaleText = getParameter(decodeString("4a\004BS+"));

		if (zScaleText == null) {
			zScaleText = decodeString("\177\007W");
		}

		effectModeText = getParameter(decodeString("+T\001F\134:\177\010GZ"));

		if (effectModeText == null) {
			effectModeText = "1";
		}

		directionText = getParameter(decodeString("=Q\025LS\042v\016QZ-F\016LQ"));

		if (directionText == null) {
			directionText = "1";
		}

		gcIntervalText = getParameter(decodeString(")Q.MK+@\021BS"));
		priorityText = getParameter(decodeString(":Z\025F^*b\025JP<[\023Z"));

		if (gcIntervalText == null) {
			gcIntervalText = "0";
		}

		if (priorityText == null) {
			priorityText = "5";
		}

		gcInterval = Integer.valueOf(gcIntervalText);
		threadPriority = Integer.valueOf(priorityText);

		// Clamps out-of-range parameters: gcInterval to at least 0, priority to 1..10, direction
		// to 1..8, scale to 1..8 and effectMode to 1..2.
		if (gcInterval < 0) {
			gcInterval = 0;
		}

		if (threadPriority > 10) {
			threadPriority = 10;
		} else if (threadPriority < 1) {
			threadPriority = 1;
		}

		scale = Integer.valueOf(scaleText);
		scrollDirection = Integer.valueOf(directionText);
		densityX = Float.valueOf(densityXText).floatValue();
		densityY = Float.valueOf(densityYText).floatValue();
		xScale = Float.valueOf(xScaleText).floatValue();
		yScale = Float.valueOf(yScaleText).floatValue();
		zScale = Float.valueOf(zScaleText).floatValue();
		effectMode = Integer.valueOf(effectModeText);

		if (scrollDirection > 8) {
			scrollDirection = 8;
		} else if (scrollDirection < 1) {
			scrollDirection = 1;
		}

		if (scale > 8) {
			scale = 8;
		} else if (scale < 1) {
			scale = 1;
		}

		if (effectMode > 2) {
			effectMode = 2;
		} else if (effectMode < 1) {
			effectMode = 1;
		}

		Dimension dimension = size();
		// The effect is computed on a grid reduced by scale and then stretched back. For a 400x300
		// applet with scale 2, the grid is 200x150 cells and is drawn at 400x300. Integer division
		// drops remainders, so a width of 401 also draws at 400.
		cellWidth = dimension.width / scale;
		cellHeight = dimension.height / scale;
		imagePath = getParameter(decodeString("'_\006DZ\036S\023K"));
		sourceImage = loadImage(imagePath);
		imageWidth = sourceImage.getWidth(this);
		imageHeight = sourceImage.getHeight(this);
		pixelCount = imageWidth * imageHeight;
		// Starting at pixelCount is the same as offset 0 once cycleColors applies the modulus.
		cycleOffset = pixelCount;
		cellIndex = new int[5 * cellWidth * cellHeight];
		palette = new int[pixelCount];
		pixels = new int[cellWidth * cellHeight];

		// Copies the texture into palette row by row with a scan width of imageWidth, matching the
		// index arithmetic in the map builders.
		PixelGrabber grabber = new PixelGrabber(sourceImage, 0, 0,
				imageWidth, imageHeight, palette, 0, imageWidth);

		try {
			grabber.grabPixels();
		} catch (InterruptedException iexception) {
		}

		gridWidth = cellWidth;
		gridHeight = cellHeight;
		pixelWidth = cellWidth * scale;
		pixelHeight = cellHeight * scale;
		cellCount = cellWidth * cellHeight;

		try {
			createAnimationSource();
		} catch (NoSuchMethodError e) {
			createAnimationSource();
		}

		setupText();
		// The back buffer gets bufferHeight extra rows for the wave scratch strip; setupText must
		// run first, because bufferHeight stays 0 unless wave mode sets it.
		this.backImage = createImage(pixelWidth, pixelHeight + bufferHeight);
		backGraphics = backImage.getGraphics();

		// The popup is created hidden and is only shown by mouseDown when the host was not
		// allowed.
		if (!hostAllowed) {
			Label l = new Label(decodeString(""));
			popup = new Lware(getAppletContext(),l);
			popup.setTitle(decodeString(""));
			popup.hide();
		}



	}

	/**
	 * Wraps pixels in a 24-bit RGB image source so each frame's changes can be published without
	 * copying. The MemoryImageSource animated path is tried unless the system property read here
	 * starts with the tested prefix; otherwise, or when setAnimated is missing, an anfy producer
	 * over the same array is used.
	 */
	void createAnimationSource() {
		imageSource = new MemoryImageSource(gridWidth, gridHeight, new
				DirectColorModel(24, 16711680, 65280, 255), pixels, 0, gridWidth);

		String version;

		try {
			version = System.getProperty(decodeString("$S\021B\0218W\025PV!\134"));
		} catch (SecurityException sex) {
			version = decodeString("");
		}

		if (!version.startsWith(decodeString("\177\034W"))) {
			try {
				imageSource.setAnimated(true);
				imageSource.setFullBufferUpdates(true);
				animationImage = createImage(imageSource);
				imageSource.newPixels();
				animated = true;
			} catch (NoSuchMethodError nsme) {
				animated = false;
			}
		}

		if (!animated) {
			imageSource = null;

			imageProducer = new anfy(gridWidth, gridHeight, new
					DirectColorModel(24, 16711680, 65280, 255), pixels, 0, gridWidth);

			animationImage = createImage(imageProducer);
		}
	}

	/**
	 * Fills cellIndex by sampling texture coordinates and projecting each one onto the tunnel.
	 * When several samples land on one cell, the last one wins (effectMode 2).
	 */
	final void buildEllipseMap() {
		float column = 0.0F;
		float rowStep = 0.0F;
		float halfWidth = (int) (cellWidth / 2.0F);
		float halfHeight = (int) (cellHeight / 2.0F);
		float radiusY = (int) (cellHeight / 1.3F);
		float radiusX = xScale * halfWidth;
		float columnFactor = cellFactor(cellWidth);
		float rowFactor = cellFactor(cellHeight);
		float row = 0.0F;

		while (row < densityY) {
			column = 0.0F;

			while (column < densityX) {
				float columnFraction = column / densityX;
				float rowFraction = row / densityY;
				// Steps grow with depth and with the grid's cellFactor. For a 160-wide grid
				// (factor 2.1) at rowFraction 0.5, the column step is 0.065 + 0.4*0.5*2.1 = 0.485.
				column += 0.065F + 0.4F * rowFraction * columnFactor;
				// the step to the next row comes from the last column of this row
				rowStep = 0.065F + 0.4F * rowFraction * rowFactor;
				// The column fraction becomes an angle around the tunnel, and the row fraction
				// becomes depth, which the perspective divisor 150+depth shrinks toward the
				// centre.
				float angle = columnFraction * twoPi;
				float depth = zScale * rowFraction;
				float distance = 150.0F + depth;
				int screenX = (int) ((radiusX * (float) Math.cos(angle) / distance) + halfWidth);

				if ((screenX >= 0) && (screenX < cellWidth)) {
					// The vertical position combines the elliptical sine term, scaled by yScale,
					// with the depth term, tilted by the row fraction treated as an angle in
					// radians.
					int screenY = (int) ((radiusY * (yScale * (float) Math.sin(angle) * (float) Math.cos(rowFraction) + depth * (float) Math.sin(rowFraction)) / distance) + halfHeight);

					if ((screenY < cellHeight) && (screenY >= 0)) {
						// The texture row is rowFraction*imageHeight and the column is
						// columnFraction*imageWidth; the result wraps at pixelCount.
						int rowStart = (int) (rowFraction * imageHeight) * imageWidth;
						cellIndex[screenY * cellWidth + screenX] = (rowStart + (int) (columnFraction * imageWidth)) % pixelCount;
					}
				}
			}

			row += rowStep;
		}
	}

	/**
	 * Same projection as buildEllipseMap, except that a per-cell flag keeps the first sample that
	 * lands on each cell (effectMode 1).
	 */
	final void buildEllipseMapChecked() {
		float column = 0.0F;
		float rowStep = 0.0F;
		float halfWidth = (int) (cellWidth / 2.0F);
		float halfHeight = (int) (cellHeight / 2.0F);
		float radiusY = (int) (cellHeight / 1.3F);
		float radiusX = xScale * halfWidth;
		boolean[] filled = null;
		boolean[][] isFilled = new boolean[cellWidth][cellHeight];
		float columnFactor = cellFactor(cellWidth);
		float rowFactor = cellFactor(cellHeight);
		float row = 0.0F;

		while (row < densityY) {
			column = 0.0F;

			while (column < densityX) {
				float columnFraction = column / densityX;
				float rowFraction = row / densityY;
				column += 0.065F + 0.4F * rowFraction * columnFactor;
				// the step to the next row comes from the last column of this row
				rowStep = 0.065F + 0.4F * rowFraction * rowFactor;
				float angle = columnFraction * twoPi;
				float depth = zScale * rowFraction;
				float distance = depth + 150.0F;
				int screenX = (int) ((radiusX * (float) Math.cos(angle) / distance) + halfWidth);

				if ((screenX >= 0) && (screenX < cellWidth)) {
					filled = isFilled[screenX];
					int screenY = (int) ((radiusY * (yScale * (float) Math.sin(angle) * (float) Math.cos(rowFraction) + depth * (float) Math.sin(rowFraction)) / distance) + halfHeight);

					// only the first hit on a cell is kept
					if ((screenY < cellHeight) && (screenY >= 0) &&
							!filled[screenY]) {
						int rowStart = (int) (rowFraction * imageHeight) * imageWidth;
						cellIndex[screenY * cellWidth + screenX] = (rowStart + (int) (columnFraction * imageWidth)) % pixelCount;
						filled[screenY] = true;
					}
				}
			}

			row += rowStep;
		}
	}

	/**
	 * Shows the popup when the host was not allowed; otherwise opens linkUrl, in the target frame
	 * named by a parameter when new-window mode is on.
	 */
	public final boolean mouseDown(Event event, int x, int y) {
		if (!hostAllowed) {
			popup.show();
			popup.toFront();
			popup.requestFocus();
		} else {
			if (linkUrl != null) {
				if (linkInNewWindow) {
					getAppletContext().showDocument(linkUrl,
							getParameter(decodeString(":S\025DZ:")));
				} else {
					getAppletContext().showDocument(linkUrl);
				}
			}

		}

		return true;
	}

	public final boolean mouseEnter(Event event, int x, int y) {
		showStatus(statusText);

		return true;
	}

	public final boolean mouseExit(Event event, int x, int y) {
		showStatus("");

		return true;
	}

	/**
	 * During loading it shows the source image stretched, or black if there is none, with two
	 * shadowed captions near the centre. After loading it composites the current frame, logo and
	 * text into backImage and copies that to the screen.
	 */
	public final void paint(Graphics graphics) {
		if (loading) {
			if (sourceImage == null) {
				graphics.setColor(Color.black);
				graphics.fillRect(0, 0, pixelWidth, pixelHeight);
			} else {
				graphics.drawImage(sourceImage, 0, 0, pixelWidth, pixelHeight, this);
			}

			graphics.setColor(Color.gray);
			graphics.drawString(decodeString(""), pixelWidth / 2 - 16 + 1, pixelHeight / 2 - 4 - 6 + 1);
			graphics.drawString(decodeString(""), pixelWidth / 2 - 25 + 1, pixelHeight / 2 + 2 + 1);
			graphics.setColor(Color.white);
			graphics.drawString(decodeString(""), pixelWidth / 2 - 16, pixelHeight / 2 - 4 - 6);
			graphics.drawString(decodeString(""), pixelWidth / 2 - 25, pixelHeight / 2 + 2);
		} else {
			if (animationImage != null) {
				if (scale == 1) {
					backGraphics.drawImage(animationImage, 0, 0, this);

				} else {
					// A scaled drawImage needs a finished scaled copy, so it waits for one first.
					waitForAnimation();

					backGraphics.drawImage(animationImage, 0, 0, pixelWidth, pixelHeight, this);
				}

				if (logoImage != null) {
					drawLogo();
				}

				if (hasText) {
					drawText(backGraphics);
				}

				graphics.drawImage(backImage, 0, 0, this);
			}
		}
	}

	/**
	 * For an animated logo, waits until imageUpdate reports a new frame and then clears the flag,
	 * so each call consumes exactly one frame.
	 */
	public synchronized void drawLogo() {
		if (logoAnimated) {
			notifyAll();

			while (!logoFrameDone) {
				Thread.yield();

				try {
					Thread.sleep(8L);
				} catch (InterruptedException e) {}
			}

			logoFrameDone = false;
		}

		backGraphics.drawImage(logoImage, logoX, logoY, this);
	}

	/**
	 * Spins until the scaled animation image reports a complete frame, all bits, an error or an
	 * abort, so the scaled drawImage that follows has something to draw.
	 */
	public synchronized void waitForAnimation() {
		int flags = 0;
		prepareImage(animationImage, pixelWidth, pixelHeight, this);
		notifyAll();
		while ((flags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) == 0) {
			Thread.yield();
			flags = checkImage(animationImage, pixelWidth, pixelHeight,
					this);
		}
	}

	/**
	 * Pushes the current pixels to consumers through whichever producer createAnimationSource
	 * built.
	 */
	public final void produceFrame() {
		try {
			if (animated) {
				imageSource.newPixels();
			} else {
				imageProducer.startProduction(imageProducer.getConsumer());
			}
		} catch (NoSuchMethodError nsme) {
		}
	}

	/**
	 * Builds the tunnel map while the loading screen is shown, then renders frames until stop
	 * clears thread.
	 */
	public void run() {
		thread.setPriority(threadPriority);

		if (loading == true) {
			repaint();

			if (effectMode == 1) {
				buildEllipseMapChecked();
			} else if (effectMode == 2) {
				buildEllipseMap();
			}
		}

		loading = false;
		showStatus("");
		repaint();
		System.gc();
		lastFrameTime = System.currentTimeMillis();
		Graphics frameGraphics = getGraphics();

		if ((logoImage != null) && (logoAnimated == false)) {
			logoAnimated = waitForLogo();
		}

		if (linkUrl != null) {
			frame.setCursor(Frame.HAND_CURSOR);
		} else {
			frame.setCursor(Frame.DEFAULT_CURSOR);
		}

		while (thread != null) {
			cycleColors();

			// Requests a collection every gcInterval frames. With 0 the counter, which starts
			// counting at 1, does not match until it wraps around.
			if (++frameCounter == gcInterval) {
				System.gc();
				frameCounter = 0;
			}

			try {
				produceFrame();
			} catch (NoSuchMethodError e) {}

			if (scale == 1) {
				backGraphics.drawImage(animationImage, 0, 0, this);
			} else {
				waitForAnimation();
				backGraphics.drawImage(animationImage, 0, 0, pixelWidth, pixelHeight, this);
			}

			if (logoImage != null) {
				drawLogo();
			}

			if (hasText) {
				drawText(backGraphics);
			}

			frameGraphics.drawImage(backImage, 0, 0, this);
			sleepFrame();
		}
	}

	// shifts a character down within [min, max], wrapping around at min
	byte shiftChar(int b, int shift, int min, int max) {
		int i = b - shift;

		if (i >= min) {
			return (byte) i;
		} else {
			return (byte) (max - (min - i - 1));
		}
	}

	/**
	 * Sets hasText only when a text file parameter is given and loading yields text or lines. It
	 * then reads font, colour and mode-specific settings.
	 */
	public void setupText() {
		hasText = false;

		String textFile = getParameter(decodeString(":W\037Wy'^\002"));

		if ((textFile != null) &&
				(!textFile.equalsIgnoreCase("") )) {
			String modeText = getParameter(decodeString("*[\024SS/K*L[+"));

			if (modeText == null) {
				modeText = decodeString("&]\025JE!\134\023BS");
			}

			// An unrecognised mode value leaves displayMode at its earlier value, which is 0 on
			// first use.
			if (modeText.equals(decodeString("&]\025JE!\134\023BS"))) {
				displayMode = 0;
			} else if (modeText.equals(decodeString("8W\025WV-S\013"))) {
				displayMode = 1;
			} else if (modeText.equals(decodeString(")@\010T"))) {
				displayMode = 2;
			} else if (modeText.equals(decodeString("=Z\025JQ%"))) {
				displayMode = 3;
			}

			if (displayMode == 0) {
				loadText(textFile, 0);

				if (text != null) {
					hasText = true;
				}
			} else {
				loadText(textFile, 1);

				if (lines != null) {
					hasText = true;
				}
			}
		}

		if (hasText) {
			String paramValue = getParameter(decodeString("=Q\025LS\042a\027FZ*"));

			if (paramValue == null) {
				paramValue = "1";
			}

			scrollSpeed = Integer.valueOf(paramValue);
			String fontName = getParameter(decodeString("(]\011Wq/_\002"));

			if (fontName == null) {
				fontName = decodeString("\012[\006OP)");
			}

			int modifiers = Font.PLAIN;

			if (decodeString("7W\024").equalsIgnoreCase(getParameter(decodeString(",]\013G")))) {
				modifiers += Font.BOLD;
			}

			paramValue = getParameter(decodeString("'F\006OV-"));

			if (paramValue == null) {
				paramValue = "no";
			}

			if (paramValue.equalsIgnoreCase(decodeString("7W\024"))) {
				modifiers += Font.ITALIC;
			}

			paramValue = getParameter(decodeString("(]\011Wl'H\002"));

			if (paramValue == null) {
				paramValue = "12";
			}

			int size = Integer.valueOf(paramValue);
			font = new Font(fontName, modifiers, size);

			if (decodeString("7W\024").equalsIgnoreCase(getParameter(decodeString("=Z\006GP9w\011B]\042W\003")))) {
				shadowEnabled = true;
			} else {
				shadowEnabled = false;
			}

			// The colour parameters have no defaults; if one is missing, Integer.valueOf throws
			// during init.
			textColor = new Color(Integer.valueOf(getParameter(decodeString(":W\037W|!^\010Qm+V"))).intValue(), Integer.valueOf(getParameter(decodeString(":W\037W|!^\010Qx<W\002M"))).intValue(), Integer
					.valueOf(getParameter(decodeString(":W\037W|!^\010Q}\042G\002"))).intValue());

			shadowColor = new Color(Integer.valueOf(getParameter(decodeString("=Z\006GP9q\010OP<`\002G"))).intValue(), Integer.valueOf(getParameter(decodeString("=Z\006GP9q\010OP<u\025FZ "))).intValue(), Integer
					.valueOf(getParameter(decodeString("=Z\006GP9q\010OP<p\013VZ"))).intValue());

			appletWidth = size().width;
			appletHeight = size().height;

			if (displayMode == 0) {
				String waveParam = getParameter(decodeString(",S\024Ff"));

				if (waveParam == null) {
					waveParam = "0";
				}

				baseY = Integer.valueOf(waveParam);

				if (baseY < 0) {
					baseY = 0;
				}

				waveParam = getParameter(decodeString("9S\021F~#B\013JK;V\002"));

				if (waveParam == null) {
					waveParam = "0";
				}

				waveAmplitude = Integer.valueOf(waveParam);
				waveParam = getParameter(decodeString("9S\021Fl:W\027"));

				if (waveParam == null) {
					waveParam = "0";
				}

				waveStep = Integer.valueOf(waveParam);
				waveParam = getParameter(decodeString("9S\021Fw+[\000KK"));

				if (waveParam == null) {
					waveParam = "0";
				}

				waveHeight = Integer.valueOf(waveParam);
				waveParam = getParameter(decodeString("/\134\000OZ\035F\002S"));

				if (waveParam == null) {
					waveParam = "0";
				}

				angleStep = Integer.valueOf(waveParam);
				waveParam = getParameter(decodeString("9S\021Fy<W\026VZ Q\036"));

				if (waveParam == null) {
					waveParam = "0";
				}

				waveFrequency = Integer.valueOf(waveParam);

				FontMetrics fontMetrics = getGraphics().getFontMetrics(font);
				textWidth = fontMetrics.stringWidth(text);
				lineHeight = fontMetrics.getHeight();
				maxDescent = fontMetrics.getMaxDescent();
				textX = appletWidth;

				// Keeps the baseline low enough for the text's ascent to fit at the top and high
				// enough for the descent to fit at the bottom.
				if (baseY < (lineHeight - maxDescent)) {
					baseY = lineHeight - maxDescent;
				} else if (baseY > (appletHeight - maxDescent)) {
					baseY = appletHeight - maxDescent;
				}

				if (waveHeight != 0) {
					waveUpOffsets = new int[appletWidth + 360];
					waveDownOffsets = new int[appletWidth + 360];

					// Each entry is the row where a column's text strip begins. With waveHeight 5
					// and waveFrequency 2, column 45 has sin(90°) = 1, so its strip sits 5 rows
					// below the unshifted position.
					for (int i = 0; i < appletWidth + 360; i++) {
						waveUpOffsets[i] = (int) (waveHeight * Math.sin(((double) waveFrequency * i * Math.PI) / 180D)) - lineHeight - maxDescent + baseY;
						waveDownOffsets[i] = waveUpOffsets[i] - pixelHeight;
					}

					angleIndex = 360;
					// The scratch strip is one font height plus the descent, with one extra row.
					bufferHeight = lineHeight + maxDescent + 1;
					bufferHeightInner = bufferHeight - 1;
				}
			} else if (displayMode == 1) {
				String spacingParam = getParameter(decodeString("\042[\011Fl>S\004JQ)"));

				if (spacingParam == null) {
					spacingParam = "0";
				}

				int extraSpacing = Integer.valueOf(spacingParam);
				FontMetrics fontMetrics = getGraphics().getFontMetrics(font);

				this.lineSpacing = fontMetrics.getHeight() + extraSpacing;
				lineX = new int[lines.length];

				for (int i = 0; i < lines.length; i++) {
					// Each line is centred horizontally on its own measured width.
					lineX[i] = (appletWidth - fontMetrics.stringWidth(lines[i])) / 2;
				}

				// Starting one line spacing above zero places the first line just below the bottom
				// edge.
				scrollOffset = -this.lineSpacing;
			} else if (displayMode >= 2) {
				paramValue = getParameter(decodeString("#[\011eP F4JE+"));

				if (paramValue == null) {
					paramValue = "1";
				}

				minFontSize = Integer.valueOf(paramValue);
				paramValue = getParameter(decodeString("#S\037eP F4JE+"));

				if (paramValue == null) {
					paramValue = "48";
				}

				maxFontSize = Integer.valueOf(paramValue);
				// fonts holds sizes from min up to max-1. With the defaults 1 and 48 there are 47
				// fonts, sizes 1 to 47.
				fontSteps = maxFontSize - minFontSize;
				font = null;

				fonts = new Font[fontSteps];
				int i = minFontSize;

				for (int j = 0; j < fontSteps; j++) {
					fonts[j] = new Font(fontName, modifiers, i++);
				}

				centerX = appletWidth / 2.0F;
				centerY = appletHeight / 2.0F;

				if (displayMode == 3) {
					// Mode 3 starts each word at the largest font and shrinks it; mode 2 starts at
					// the smallest and grows it.
					fontIndex = fontSteps - 1;
				} else {
					fontIndex = 0;
				}
			}
		}
	}

	/**
	 * Display modes 2 and 3 both go to drawZoomingWord.
	 */
	public void drawText(Graphics graphics) {
		switch (displayMode) {
		case 0:
			drawScrollingText(graphics);

			break;

		case 1:
			drawVerticalScroll(graphics);

			break;

		default:
			drawZoomingWord(graphics);

			break;
		}
	}

	public void start() {
		if (thread == null) {
			thread = new Thread(this);

			thread.start();
		}
	}

	/**
	 * Setting thread to null also ends run's frame loop if the thread is still running.
	 */
	public void stop() {
		if ((thread != null) && thread.isAlive()) {
			thread.stop();
		}

		thread = null;
	}

	public tunnel() {
		twoPi = 6.2831845F;
		scale = 1;
		logoFrameDone = false;
		logoAnimated = false;
		decodedText = decodeString("");
		hostAllowed = false;

		linkInNewWindow = false;
		loading = true;
	}

	/**
	 * Painting straight over the old frame, without clearing it first, avoids flicker.
	 */
	public final void update(Graphics graphics) {
		paint(graphics);
	}

	/**
	 * Line i is drawn at appletHeight - scrollOffset + i*lineSpacing. The roll restarts after the
	 * last line passes the top: for a height of 100, spacing 20 and three lines, this happens when
	 * the offset exceeds 160.
	 */
	public void drawVerticalScroll(Graphics graphics) {
		graphics.setFont(font);
		scrollOffset += scrollSpeed;

		if (scrollOffset > (appletHeight + (lines.length * lineSpacing))) {
			scrollOffset = -lineSpacing;
		}

		if (shadowEnabled) {
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				int x = lineX[i];
				int y = (appletHeight - scrollOffset) + (i * lineSpacing);
				graphics.setColor(shadowColor);
				graphics.drawString(line, x + 1, y + 1);
				graphics.setColor(textColor);
				graphics.drawString(line, x, y);
			}
		} else {
			graphics.setColor(textColor);

			for (int i = 0; i < lines.length; i++) {
				graphics.drawString(lines[i], lineX[i], (appletHeight - scrollOffset) + (i * lineSpacing));
			}
		}
	}

	/**
	 * Flushes drawing, then sleeps so frames are at least 10 ms apart, and never less than 1 ms.
	 * If 4 ms have passed since the last frame, it sleeps 6 ms. frameDelay is added after that.
	 */
	public synchronized void sleepFrame() {
		Thread.yield();

		toolkit.sync();

		long delay = 10L - (System.currentTimeMillis() - lastFrameTime);

		if (delay > 0L) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
		} else {
			try {
				Thread.sleep(1L);
			} catch (InterruptedException e) {}
		}

		lastFrameTime = System.currentTimeMillis();

		try {
			Thread.sleep(frameDelay);
		} catch (InterruptedException ierror) {}
	}

	/**
	 * Draws the current word centred at the chosen size. Adding a quarter of the font height to
	 * the centre line brings the baseline near the vertical middle.
	 */
	public void drawZoomingWord(Graphics graphics) {
		String s = lines[lineIndex];
		graphics.setFont(fonts[fontIndex]);
		FontMetrics f = graphics.getFontMetrics(fonts[fontIndex]);

		int x = (int) (centerX - (f.stringWidth(s) / 2.0F));
		int y = (int) (centerY + (f.getHeight() / 4.0F));

		if (shadowEnabled) {
			graphics.setColor(shadowColor);
			graphics.drawString(s, x + 1, y + 1);
		}

		graphics.setColor(textColor);
		graphics.drawString(s, x, y);

		if (displayMode == 3) {
			fontIndex -= scrollSpeed;

			// When a shrinking word reaches index 1 or below, the next word starts at the largest
			// size, wrapping to the first word after the last.
			if (fontIndex <= 1) {
				fontIndex = fontSteps - 1;
				lineIndex++;

				if (lineIndex >= lines.length) {
					lineIndex = 0;
				}
			}
		} else {
			fontIndex += scrollSpeed;

			if (fontIndex >= fontSteps) {
				fontIndex = 0;
				lineIndex++;

				if (lineIndex >= lines.length) {
					lineIndex = 0;
				}
			}
		}
	}

	// XORs the characters with a repeating five-value key
	private static String decodeString(String encodedString) {
		char[] c = encodedString.toCharArray();
		int mask = 78;
		int cycle = 0;
		int len = c.length;
		int index = 0;
		if (len == 0)
			return encodedString;
		do {
			c[index] = (char)(mask ^ c[index]);

			++index;
			++cycle;
			if (len == index)
				break;

			switch(cycle) {
			case 1: mask = 50;break;
			case 2: mask = 103;break;
			case 3: mask = 35;break;
			case 4: mask = 63;break;
			case 5: cycle = 0; mask = 78;break;
			default: break;
			}
		} while (true);
		return new String(c);
	}
}
