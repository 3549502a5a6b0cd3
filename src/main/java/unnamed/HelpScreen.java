/*
 * Reads one help text from the /scene.bin archive the first time update runs. It draws that text
 * as white lines on a black 128x149 area and closes on any key by clearing the game's helpScreen
 * field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Shows a help text from /scene.bin over the title until a key is pressed. */
public final class HelpScreen {
    private final GameState game;
    private final String path;
    private String[] lines;

    public HelpScreen(GameState game, String path) {
        this.game = game;
        this.path = path;
    }

    /** 第一次更新时读取帮助文本 */
    public void update() {
        // lines stays null until the first update, and a failed read leaves an empty array, so the
        // archive is opened at most once per screen.
        if (this.lines != null) {
            return;
        }
        try {
            ResourceArchive archive = new ResourceArchive();
            archive.open("/scene.bin");
            this.lines = DrawUtil.splitLines(new String(archive.readEntry(this.path), "UTF-8").trim(), 10);
            archive.close();
        } catch (Exception e) {
            System.out.println("读取帮助失败" + e.toString());
            this.lines = new String[0];
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        g.setColor(0xFFFFFF);
        // The null check lets paint run before the first update without failing; lines are 16
        // pixels apart, and anchor 20 is TOP|LEFT.
        for (int i = 0; this.lines != null && i < this.lines.length; i++) {
            g.drawString(this.lines[i], 4, 4 + i * 16, 20);
        }
    }

    /** 任意键关闭帮助 */
    public void keyPressed(int key) {
        this.game.helpScreen = null;
    }
}
