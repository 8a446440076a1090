/*
 * Loads the level rows once into a lazily created singleton and offers static helpers for wrapping
 * counters, random ranges, text splitting and wrapping, image loading and common drawing. The
 * first getInstance call builds the instance, which reads /levels.txt and splits it at newlines
 * into levelData. GameWorld.loadLevel then copies ROWS consecutive rows for each level. The two
 * path fields name the sprite pack folders that Sprite joins with an index.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared data and drawing helpers. A sprite pack is a resource folder: sprite n is the PNG strip
 * n.png of square frames side by side.
 */
public final class GameUtil {
    private static GameUtil instance;
    private static Random random = new Random();
    // the rows of /levels.txt, GameWorld.ROWS rows a level
    public String[] levelData;
    public String menuSprites = "/menu/";
    public String commonSprites = "/common/";

    private GameUtil() {
        try {
            // All bytes are collected before decoding, so multi-byte UTF-8 characters are never
            // split.
            InputStream in = GameUtil.class.getResourceAsStream("/levels.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            levelData = split(new String(bytes.toByteArray(), "UTF-8"), '\n');
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static GameUtil getInstance() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new GameUtil();
        }
        return instance;
    }

    // adds and wraps inside 0..max, max included
    public static int wrapAdd(int value, int step, int max) {
        // With max 2, 2 + 1 = 3 > 2 gives 3 - 2 - 1 = 0. Only one wrap is handled, so step must be
        // at most max + 1.
        value += step;
        return value > max ? value - max - 1 : value;
    }

    public static int wrapSub(int value, int step, int max) {
        // The mirror of wrapAdd: with max 2, 0 - 1 = -1 becomes -1 + 3 = 2.
        value -= step;
        return value < 0 ? value + max + 1 : value;
    }

    // min..max, both included
    public static int randomRange(int min, int max) {
        // >>> 1 clears the sign bit so the remainder is never negative; for min 3 and max 5, % 3
        // gives 0..2, and adding 3 gives 3..5.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }

    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // Each separator ends a part, so adjacent separators give empty parts, and the text after
        // the last separator is always added: "a|b|" gives "a", "b", "".
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // breaks text at the separator, then wraps each line to width
    public static String[] splitText(String text, Font font, char separator, int width) {
        String[] parts = split(text, separator);
        Vector lines = new Vector();
        for (int n = 0; n < parts.length; n++) {
            String part = parts[n];
            int start = 0;
            // The line grows one character at a time and breaks before the character that would
            // make it wider than width. Every line keeps at least one character, and an empty part
            // still gives one empty line.
            for (int end = start + 1; end < part.length(); end++) {
                if (font.substringWidth(part, start, end + 1 - start) > width) {
                    lines.addElement(part.substring(start, end));
                    start = end;
                }
            }
            lines.addElement(part.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static Image loadImage(String path) {
        try {
            // A missing or broken image gives null instead of an exception.
            return Image.createImage(path);
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        // Fills a fixed 360 by 360 area, the screen size the game draws for.
        graphics.fillRect(0, 0, 360, 360);
    }

    // darkens the area with half-transparent black
    public static void drawMask(Graphics graphics, int x, int y, int width, int height) {
        int[] row = new int[width];
        for (int n = 0; n < width; n++) {
            // ARGB black at alpha 0x80, about half opacity.
            row[n] = 0x80000000;
        }
        // One row image drawn height times keeps the pixel buffer at width entries rather than
        // width times height.
        Image line = Image.createRGBImage(row, width, 1, true);
        for (int n = 0; n < height; n++) {
            graphics.drawImage(line, x, y + n, 20);
        }
    }

    public static void drawTextInBox(String text, Graphics graphics, int x, int y, int width, int height, int color, Font font) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
        // drawRect covers one pixel more than its size, so width - 1 and height - 1 keep the
        // outline inside the fill.
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setFont(font);
        // Anchor 17 is TOP|HCENTER: the text is centred across the box, and its top is set so one
        // font line sits in the vertical middle.
        graphics.drawString(text, x + width / 2, y + (height - font.getHeight()) / 2, 17);
    }

    public void drawNumber(Graphics graphics, int x, int y, int value, int anchor) {
        graphics.drawString(String.valueOf(value), x, y, anchor);
    }
}
