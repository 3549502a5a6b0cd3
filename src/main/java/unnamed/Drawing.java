package unnamed;

/** The drawing helpers, under the name the menus use. */
public class Drawing extends DrawUtil {
}
