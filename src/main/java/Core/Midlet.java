package Core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;

/**
 * 程序入口：创建游戏画布并显示标题菜单。
 */
public class Midlet extends MIDlet {

    private static Midlet midlet;        // 当前运行的 MIDlet，供 exit 使用
    private GameState game;              // 游戏画布

    public Midlet() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the game is created only once.
        if (this.game == null) {
            this.game = new GameState();
            this.game.start();
            Display.getDisplay(this).setCurrent(this.game);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.game != null) {
            this.game.running = false;
        }
    }

    /** 退出程序 */
    public static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
