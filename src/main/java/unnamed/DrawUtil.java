package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//绘图工具
public class DrawUtil {

    /** Frame, border, panel fill and highlight colours of message boxes, as in the menus. */
    public static final int[] defaultTheme = {0x744c4c, 0x4c3844, 0xd8a074, 0xe0e0b4, 0xc98d51};
    public static int[] currentTheme = defaultTheme;

    static Random random = new Random();

    /** 读取图片 */
    public static Image loadImage(String path) throws IOException {
        return Image.createImage(path);
    }

    /** Draws the w x h cell at (srcX, srcY) of image with its top-left corner at (x, y). */
    public static void drawSprite(Graphics g, int x, int y, int w, int h, int srcX, int srcY, Image image) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /** 绘制指向右方的选择指针 */
    public static void drawCursor(Graphics g, int x, int y, int frame) {
        g.setColor(currentTheme[1]);
        g.fillTriangle(x + 4, y + 4, x + 4, y + 16, x + 12, y + 10);
    }

    /** Draws text in a framed box centred on the 128x149 area, moved by (x, y). */
    public static void drawText(Graphics g, String text, int x, int y) {
        int w = FontUtil.stringWidth(text) + 12;
        int h = g.getFont().getHeight() + 10;
        int left = 64 + x - w / 2, top = 74 + y - h / 2;
        g.setColor(currentTheme[0]);
        g.drawRect(left, top, w, h);
        g.setColor(currentTheme[3]);
        g.fillRect(left + 1, top + 1, w - 1, h - 1);
        g.setColor(0);
        g.drawString(text, left + 6, top + 5, 20);
    }

    /** Draws one width-pixel cell of the digit strip per frame, leftmost first. */
    public static void drawNumbers(Graphics g, int x, int y, int width, int[] frames, Image image, boolean rightAligned) {
        if (rightAligned) {
            x -= frames.length * width;
        }
        for (int i = 0; i < frames.length; i++) {
            drawSprite(g, x + i * width, y, width, image.getHeight(), frames[i] * width, 0, image);
        }
    }

    /** 选项界面的遮罩 */
    public static void drawOverlay(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
    }

    /** Nothing is buffered on this host, so there is nothing to flush. */
    public static void flush() {
    }

    /** 0 到 n-1 之间的随机数 */
    public static int randomBelow(int n) {
        return random.nextInt(n);
    }

    /** Splits text into lines of at most perLine characters; a newline also ends a line. */
    public static String[] splitLines(String text, int perLine) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n' || i - start == perLine) {
                lines.addElement(text.substring(start, i));
                start = (i < text.length() && text.charAt(i) == '\n') ? i + 1 : i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
