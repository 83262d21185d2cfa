import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextScroller {
    public final void init(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, Sprite paramSprite) {
	text = paramString;
	originX = paramInt1;
	originY = paramInt2;
	lineHeight = 15;
	viewWidth = paramInt4;
	viewHeight = paramInt5;
	renderer = paramSprite;
	scrollable = true;
	cached = true;
	shortUserState = paramSprite.wrapText(paramString, viewWidth, false);
	lineCount = shortUserState[0] + 5;
	String[] arrayOfString = new String[lineCount];
	int i = 0;
	char[] arrayOfChar = paramString.toCharArray();
	for (int j = 0; j < arrayOfChar.length; j++) {
	    if (arrayOfString[i] == null)
		arrayOfString[i] = "";
	    if (arrayOfChar[j] == '\n')
		i++;
	    else
		arrayOfString[i] += arrayOfChar[j];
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

    public final void scroll(int paramInt) {
	GameScreen.flagP += paramInt;
	GameScreen.flagP = GameScreen.flagP;
	if (GameScreen.flagP <= 0)
	    GameScreen.flagP = 0;
	scrollOffset = GameScreen.flagP;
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
		GameScreen.flagP = 0;
	    }
	}
	else if (scrollOffset > (lineCount + visibleLines) * lineHeight) {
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

    public final void paint(Graphics paramGraphics) {
	int i = scrollOffset % lineHeight;
	paramGraphics.setClip(originX, originY, viewWidth, viewHeight);
	if (!cached) {
	    paramGraphics.drawImage(pageImage, originX, originY + viewHeight - currentPage * lineHeight - i, 0);
	    paramGraphics.drawImage(pageImage, originX, originY + viewHeight - pageHeight - currentPage * lineHeight - i, 0);
	} else {
	    for (int j = 0; j <= currentPage; j++) {
		if (pageImages[j] != null)
		    paramGraphics.drawImage(pageImages[j], originX, originY + viewHeight + (j - currentPage) * lineHeight - i, 0);
	    }
	    for (int j = currentPage + 1; j < pageCount; j++) {
		if (pageImages[j] != null)
		    paramGraphics.drawImage(pageImages[j], originX, originY + viewHeight - pageHeight + (j - currentPage) * lineHeight - i, 0);
	    }
	}
    }

    private void renderPage(int paramInt1, int paramInt2) {
	clearPage(paramInt2);
	if (cached) {
	    Image localImage = Image.createImage(viewWidth, lineHeight);
	    Graphics localGraphics = localImage.getGraphics();
	    localGraphics.setColor(0);
	    localGraphics.fillRect(0, 0, viewWidth, lineHeight);
	    renderer.drawWrappedText(localGraphics, text, shortUserState, viewWidth / 2, lineHeight / 2, paramInt1, 1, 3, -1);
	    int[] arrayOfInt = new int[viewWidth * lineHeight];
	    localImage.getRGB(arrayOfInt, 0, viewWidth, 0, 0, viewWidth, lineHeight);
	    // black background pixels become fully transparent
	    for (int i = 0; i < arrayOfInt.length; i++) {
		if ((arrayOfInt[i] & 0xFFFFFF) == 0)
		    arrayOfInt[i] = 0;
	    }
	    pageImages[paramInt2] = Image.createRGBImage(arrayOfInt, viewWidth, lineHeight, true);
	}
    }

    private void clearPage(int paramInt) {
	if (!cached) {
	    pageGraphics.setColor(0);
	    pageGraphics.fillRect(0, paramInt * lineHeight, viewWidth, lineHeight);
	} else {
	    pageImages[paramInt] = null;
	}
    }

    private void reset() {
	currentPage = 0;
	lastIndex = -1;
	scrollOffset = 0;
	GameScreen.flagP = 0;
    }

    public final void dispose() {
	reset();
	pageImage = null;
	pageGraphics = null;
	pageImages = null;
	System.gc();
    }

    private static Sprite renderer = null;
    private Image pageImage;
    private Image[] pageImages;
    private Graphics pageGraphics;
    private int currentPage;
    private int lastIndex;
    private int scrollOffset;
    private String text;
    private short[] shortUserState;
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
