/*
 * Scrolls wrapped text upward through a clipped viewport. init wraps the text and sizes a ring of
 * one-line image slots; scroll moves a pixel offset stored in GameScreen.creditsScroll and renders
 * the line entering a slot whenever a line boundary is crossed; paint draws the slots relative to
 * that offset. init must run before scroll or paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextScroller {
    /**
     * Example: viewHeight 100 with lineHeight 15 gives (100 + 7) / 15 + 1 = 8 slots and a
     * 120-pixel ring, enough rows to cover the viewport plus a partly shown line.
     */
    public final void init(String content, int x, int y, int unused, int width, int height, Sprite font) {
	text = content;
	originX = x;
	originY = y;
	lineHeight = 15;
	viewWidth = width;
	viewHeight = height;
	renderer = font;
	scrollable = true;
	cached = true;
	lineStarts = font.wrapText(content, viewWidth, false);
	// lineStarts[0] is read as the wrapped line count; the five extra lines are cleared slots,
	// giving blank space after the text.
	lineCount = lineStarts[0] + 5;
	String[] lines = new String[lineCount];
	int i = 0;
	char[] chars = content.toCharArray();
	for (int j = 0; j < chars.length; j++) {
	    if (lines[i] == null)
		lines[i] = "";
	    if (chars[j] == '\n')
		i++;
	    else
		lines[i] += chars[j];
	}
	visibleLines = (viewHeight + lineHeight / 2) / lineHeight + 1;
	pageCount = visibleLines;
	pageHeight = pageCount * lineHeight;
	reset();
	if (!cached) {
	    pageImage = Image.createImage(viewWidth, pageHeight);
	    pageGraphics = pageImage.getGraphics();
	    pageGraphics.setColor(0);
	    pageGraphics.fillRect(0, 0, viewWidth, pageHeight);
	} else {
	    pageImages = new Image[pageCount];
	    for (int j = 0; j < pageCount; j++) {
		clearPage(j);
	    }
	}
    }

    public final void scroll(int delta) {
	GameScreen.creditsScroll += delta;
	if (GameScreen.creditsScroll <= 0)
	    GameScreen.creditsScroll = 0;
	scrollOffset = GameScreen.creditsScroll;
	if (scrollOffset < 0) {
	    if (scrollable) {
		if (!cached) {
		    pageGraphics.setColor(0);
		    pageGraphics.fillRect(0, 0, viewWidth, pageHeight);
		} else {
		    for (int i = 0; i < pageCount; i++) {
			clearPage(i);
		    }
		}
		scrollOffset = (lineCount + visibleLines) * lineHeight - 1;
	    } else {
		scrollOffset = 0;
		GameScreen.creditsScroll = 0;
	    }
	}
	else if (scrollOffset > (lineCount + visibleLines) * lineHeight) {
	    // Past the blank tail plus one viewport, the scroller rewinds to offset 0 and redraws from
	    // the first line.
	    if (scrollable) {
		if (!cached) {
		    pageGraphics.setColor(0);
		    pageGraphics.fillRect(0, 0, viewWidth, pageHeight);
		}
		reset();
	    } else {
		scrollOffset = (lineCount + visibleLines) * lineHeight;
	    }
	}
	int i = scrollOffset / lineHeight;
	currentPage = i % pageCount;
	// Forward motion fills the slot of the line entering at the bottom; backward motion fills the
	// next slot with line i - pageCount + 1, the line re-entering at the top. One slot changes per
	// call.
	if (i > lastIndex) {
	    if (i < lineCount && i >= 0)
		renderPage(i, currentPage);
	    else
		clearPage(currentPage);
	} else if (i < lastIndex)
	    if (i >= pageCount - 1 && i <= lineCount + pageCount)
		renderPage(i - pageCount + 1, (currentPage + 1) % pageCount);
	    else
		clearPage((currentPage + 1) % pageCount);
	lastIndex = i;
    }

    public final void paint(Graphics g) {
	// i is the pixel offset within the bottom line; slots up to currentPage stack upward from the
	// viewport bottom, while later slots hold the lines above them and are drawn one ring height
	// higher.
	int i = scrollOffset % lineHeight;
	g.setClip(originX, originY, viewWidth, viewHeight);
	if (!cached) {
	    g.drawImage(pageImage, originX, originY + viewHeight - currentPage * lineHeight - i, 0);
	    g.drawImage(pageImage, originX, originY + viewHeight - pageHeight - currentPage * lineHeight - i, 0);
	} else {
	    for (int j = 0; j <= currentPage; j++) {
		if (pageImages[j] != null)
		    g.drawImage(pageImages[j], originX, originY + viewHeight + (j - currentPage) * lineHeight - i, 0);
	    }
	    for (int j = currentPage + 1; j < pageCount; j++) {
		if (pageImages[j] != null)
		    g.drawImage(pageImages[j], originX, originY + viewHeight - pageHeight + (j - currentPage) * lineHeight - i, 0);
	    }
	}
    }

    private void renderPage(int line, int page) {
	clearPage(page);
	if (cached) {
	    Image lineImage = Image.createImage(viewWidth, lineHeight);
	    Graphics lineGraphics = lineImage.getGraphics();
	    lineGraphics.setColor(0);
	    lineGraphics.fillRect(0, 0, viewWidth, lineHeight);
	    renderer.drawWrappedText(lineGraphics, text, lineStarts, viewWidth / 2, lineHeight / 2, line, 1, 3, -1);
	    int[] pixels = new int[viewWidth * lineHeight];
	    lineImage.getRGB(pixels, 0, viewWidth, 0, 0, viewWidth, lineHeight);
	    // black background pixels become fully transparent
	    for (int i = 0; i < pixels.length; i++) {
		if ((pixels[i] & 0xFFFFFF) == 0)
		    pixels[i] = 0;
	    }
	    pageImages[page] = Image.createRGBImage(pixels, viewWidth, lineHeight, true);
	}
    }

    private void clearPage(int page) {
	if (!cached) {
	    pageGraphics.setColor(0);
	    pageGraphics.fillRect(0, page * lineHeight, viewWidth, lineHeight);
	} else {
	    // paint skips a null slot, so a cleared slot draws nothing.
	    pageImages[page] = null;
	}
    }

    private void reset() {
	currentPage = 0;
	lastIndex = -1;
	scrollOffset = 0;
	GameScreen.creditsScroll = 0;
    }

    public final void dispose() {
	// After dispose the slot array is null, so init must run again before scroll or paint.
	reset();
	pageImage = null;
	pageGraphics = null;
	pageImages = null;
	System.gc();
    }

    /**
     * Static, so the font from the latest init is shared by every TextScroller instance.
     */
    private static Sprite renderer = null;
    private Image pageImage;
    private Image[] pageImages;
    private Graphics pageGraphics;
    private int currentPage;
    private int lastIndex;
    private int scrollOffset;
    private String text;
    private short[] lineStarts;
    private int originX;
    private int originY;
    private int viewWidth;
    private int viewHeight;
    private int lineHeight;
    private int lineCount = 0;
    private int visibleLines;
    private int pageCount;
    private int pageHeight;
    private boolean scrollable;
    private boolean cached;
}
