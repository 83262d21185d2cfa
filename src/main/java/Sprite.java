/*
 * Parses a numeric text resource into flat int arrays, which the lookup methods index by
 * animation, frame and part. Drawing goes from an animation entry to its frame, then to that
 * frame's parts, then to modules. Module images are built on first use for each palette and
 * module, and then cached. wrapText builds a table of line starts that drawWrappedText reads.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite read from the text resource /sprites/ID.txt: palettes (one colour each), modules (rectangles),
 * frames (a collision box and parts: module and offset) and animations (frames with a time and an offset).
 * The art is missing, so every module is drawn as a flat rectangle of its palette's colour. Text uses the handset Font.
 */
final class Sprite {
    private int[] colours;
    private int[] moduleSizes;
    private int[][] frames;
    int[] animationStarts;
    private int[] animationFrames;
    private int palette;
    private Image[][] images;

    Sprite(int id) {
        int[] data = readNumbers("/sprites/" + id + ".txt");
        int p = 0;
        colours = new int[data[p++]];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = data[p++];
        }
        // The file holds two numbers per module, width then height, so the array is twice the
        // module count.
        moduleSizes = new int[data[p++] * 2];
        for (int i = 0; i < moduleSizes.length; i++) {
            moduleSizes[i] = data[p++];
        }
        frames = new int[data[p++]][];
        for (int i = 0; i < frames.length; i++) {
            // In the file, a frame is 4 box numbers, a part count, then 3 numbers per part; the
            // stored copy drops the count. For example, 2 parts store 10 ints and p advances 11.
            frames[i] = new int[4 + 3 * data[p + 4]];
            System.arraycopy(data, p, frames[i], 0, 4);
            System.arraycopy(data, p + 5, frames[i], 4, frames[i].length - 4);
            p += frames[i].length + 1;
        }
        int animations = data[p++];
        animationStarts = new int[animations + 1];
        // This first pass uses q so that p stays put. It sums frame counts into prefix starts:
        // counts 3 and 2 give {0, 3, 5}. Each animation in the file is a count followed by 4
        // numbers per frame.
        for (int a = 0, q = p; a < animations; a++) {
            animationStarts[a + 1] = animationStarts[a] + data[q];
            q += 1 + 4 * data[q];
        }
        // Each entry holds four ints: frame index, time, x offset and y offset.
        animationFrames = new int[animationStarts[animations] * 4];
        for (int a = 0; a < animations; a++) {
            int count = data[p++];
            System.arraycopy(data, p, animationFrames, animationStarts[a] * 4, count * 4);
            p += count * 4;
        }
        // This cache has one slot per palette and module, filled lazily by drawModule.
        images = new Image[colours.length][moduleSizes.length / 2];
    }

    /** Reads the numbers of a text resource; '#' starts a comment, 0x a hexadecimal number. */
    static int[] readNumbers(String resource) {
        String text = readText(resource);
        // Numbers are split only by whitespace, so n numbers need at least 2n-1 characters, which
        // this size always fits.
        int[] numbers = new int[text.length() / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '#') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '-' || c >= '0' && c <= '9') {
                int start = i;
                // A word ends only at whitespace, so any character stuck to a number becomes part
                // of it and Integer.parseInt throws.
                while (i < text.length() && " \t\r\n".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                String word = text.substring(start, i);
                numbers[count++] = word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
            } else {
                i++;
            }
        }
        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    static String readText(String resource) {
        try {
            InputStream in = Sprite.class.getResourceAsStream(resource);
            StringBuffer text = new StringBuffer();
            // Each byte becomes one char, so only single-byte text reads as written.
            for (int c = in.read(); c >= 0; c = in.read()) {
                text.append((char) c);
            }
            in.close();
            return text.toString();
        } catch (Exception e) {
            throw new RuntimeException(resource);
        }
    }

    int frameCount(int anim) {
        // With starts {0, 3, 5}, animation 1 has 5 - 3 = 2 frames.
        return animationStarts[anim + 1] - animationStarts[anim];
    }

    int frameIndexOf(int anim, int animFrame) {
        return animationFrames[(animationStarts[anim] + animFrame) * 4];
    }

    int frameTime(int anim, int animFrame) {
        return animationFrames[(animationStarts[anim] + animFrame) * 4 + 1];
    }

    /**
     * This takes a global entry index into animationFrames, not a frame number within one
     * animation.
     */
    int frameOffsetX(int animFrameIndex) {
        return animationFrames[animFrameIndex * 4 + 2];
    }

    int frameOffsetY(int animFrameIndex) {
        return animationFrames[animFrameIndex * 4 + 3];
    }

    int frameX(int anim, int animFrame) {
        return frameOffsetX(animationStarts[anim] + animFrame);
    }

    int frameY(int anim, int animFrame) {
        return frameOffsetY(animationStarts[anim] + animFrame);
    }

    int partCount(int frame) {
        // A stored frame of length 10 has (10 - 4) / 3 = 2 parts.
        return (frames[frame].length - 4) / 3;
    }

    int partModule(int frame, int part) {
        return frames[frame][4 + 3 * part];
    }

    int partX(int frame, int part) {
        return frames[frame][5 + 3 * part];
    }

    int partY(int frame, int part) {
        return frames[frame][6 + 3 * part];
    }

    /** The frame's collision box x1, y1, x2, y2 added to x, y; flag 1 mirrors it. */
    void getCollisionBox(int[] box, int anim, int animFrame, int x, int y, int flags) {
        int[] f = frames[frameIndexOf(anim, animFrame)];
        // Mirroring negates and swaps x1 and x2, so x1 stays at or below x2. A box from -4 to 10
        // becomes -10 to 4, and y is unchanged.
        box[0] = x + ((flags & 1) != 0 ? -f[2] : f[0]);
        box[2] = x + ((flags & 1) != 0 ? -f[0] : f[2]);
        box[1] = y + f[1];
        box[3] = y + f[3];
    }

    /** The frame's box as x, y, width, height. */
    void getFrameBox(int anim, int animFrame, int unused, int[] box, int flags) {
        getCollisionBox(box, anim, animFrame, 0, 0, flags);
        // With the origin at 0, 0, x2 - x1 gives the width and y2 - y1 the height.
        box[2] -= box[0];
        box[3] -= box[1];
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    void drawFrame(Graphics g, int anim, int animFrame, int x, int y, int flags) {
        int index = animationStarts[anim] + animFrame;
        int frame = frameIndexOf(anim, animFrame);
        boolean mirrored = (flags & 1) != 0;
        x += mirrored ? -frameOffsetX(index) : frameOffsetX(index);
        y += frameOffsetY(index);
        for (int part = 0; part < partCount(frame); part++) {
            int module = partModule(frame, part);
            // A mirrored part ends at x - partX, so its width is subtracted. With partX 3 and
            // width 8 at x = 100, it covers 89 to 97, against 103 to 111 unmirrored.
            int px = mirrored ? x - partX(frame, part) - moduleSizes[module * 2] : x + partX(frame, part);
            drawModule(g, module, 0, px, y + partY(frame, part), flags);
        }
    }

    void drawModule(Graphics g, int module, int unused, int x, int y, int flags) {
        // The palette set by setPalette applies to every later draw of this sprite.
        Image image = images[palette][module];
        if (image == null) {
            int width = moduleSizes[module * 2];
            int height = moduleSizes[module * 2 + 1];
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xff000000 | colours[palette];
            }
            // Storing the image means each palette and module pair is built only once.
            image = images[palette][module] = RgbImage.createFromRgb(pixels, width, height, false).image;
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Breaks the text into lines of at most width pixels: [0] the line count, then where each line starts. */
    short[] wrapText(String text, int width, boolean unused) {
        Font font = Font.getDefaultFont();
        // Slot 0 holds the line count, slots 1 to count hold the line starts, and slot count + 1
        // holds the text length as an end mark.
        short[] lines = new short[text.length() + 2];
        int count = 0;
        int start = 0;
        while (start < text.length()) {
            lines[++count] = (short) start;
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                // The end > start test keeps at least one character on a line, even one wider than
                // width, so start always advances.
                if (font.substringWidth(text, start, end - start + 1) > width && end > start) {
                    // The line breaks at the last space after start; without one, it breaks
                    // mid-word and the character at end begins the next line.
                    if (lastSpace > start) {
                        end = lastSpace;
                    }
                    break;
                }
                end++;
            }
            // The space or newline that ended a line is skipped. For "ab cd" where "ab c" is too
            // wide, end is 2 and the next line starts at 3.
            start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
        }
        lines[0] = (short) count;
        lines[count + 1] = (short) text.length();
        return lines;
    }

    /** Draws lineCount wrapped lines from firstLine, one font height apart; anchor 1 centres across, 2 down. */
    void drawWrappedText(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int unused) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        g.setColor(0xffffff);
        if ((anchor & 2) != 0) {
            // Centring uses lineCount even when fewer lines remain to draw.
            y -= font.getHeight() * lineCount / 2;
        }
        for (int line = firstLine; line < firstLine + lineCount && line < lines[0]; line++) {
            int start = lines[line + 1];
            // For the last line this reads the text-length end mark.
            int end = lines[line + 2];
            // Trailing spaces and newlines are trimmed, so centred lines are measured without
            // them.
            while (end > start && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == ' ')) {
                end--;
            }
            int left = (anchor & 1) != 0 ? x - font.substringWidth(text, start, end - start) / 2 : x;
            g.drawSubstring(text, start, end - start, left, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
        }
    }
}
