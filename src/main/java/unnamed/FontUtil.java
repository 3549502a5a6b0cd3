/*
 * Measures text in the platform default font, for box widths.
 */
package unnamed;

import javax.microedition.lcdui.Font;

//字体工具
public class FontUtil {

    /** 默认字体下字符串的像素宽度 */
    public static int stringWidth(String s) {
        return Font.getDefaultFont().stringWidth(s);
    }
}
