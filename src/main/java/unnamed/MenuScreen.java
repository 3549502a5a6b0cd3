/*
 * Runs the title menu as a scene that paint, update and keyPressed all drive through the shared
 * state byte. load reads the menu script from the resource archive into a tokenizer, and update
 * then consumes one command per call to load the menu images. A chosen option either raises the
 * game's pendingSwitch and pendingLoad flags and moves to state 3, where update builds or restores
 * game data and changes screen, or acts at once (help, about, exit, sound player). The loading
 * screen and tokenizer live on the game object and are dropped once the script reaches End.
 */
package unnamed;

import Core.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Title menu scene. The state field drives it: -1 parses the menu script one command per update
 * behind the loading screen, 0 shows the blinking start prompt, 1 picks an option, 2 waits on the
 * sound player, 3 hands off to the opening movie or the field.
 */
public final class MenuScreen extends Scene {

    // 场景状态控制
    private boolean hidden = false;              // 场景是否隐藏
    /**
     * Set by load once the tokenizer exists; while false, update in state -1 does nothing, so the
     * script is read only after load succeeded. Cleared again when End is reached.
     */
    private boolean loaded = false;              // 资源是否加载完成

    // 资源加载相关
    private String command;                      // 当前解析的命令
    /**
     * Holds the decoded script only until the tokenizer is built; load nulls it right after, as it
     * does menuData, so the bytes and text can be collected.
     */
    private String menuText;                     // 菜单文本内容

    /**
     * Shared cursor into the menu script: update reads a command from it, and each Load helper
     * then reads that command's one image file name from it.
     */
    private ScriptTokenizer tokens;               // 文本分词器

    // 二进制资源数据
    private byte[] menuData;                     // 菜单配置数据

    // 图像资源
    private Image backgroundImage;               // 背景图片
    private Image titleImage;                    // 菜单上方图片
    /**
     * Sheet of option labels; paint passes the option id times 16 as the vertical offset, so row n
     * belongs to option id n.
     */
    private Image selectImage;                   // 菜单选项图片
    private Image startImage;                    // 开始提示图片

    // 背景图片位置
    private int imageX;                    // 背景X坐标
    /**
     * Set by loadBackground so the background is centred on the 128 by 149 screen.
     */
    private int imageY;                    // 背景Y坐标

    // 菜单状态控制
    private byte state = 99;                      // 当前菜单状态

    // 菜单选项定义
    private final byte[] options = {             // 菜单选项列表
            0, 1, 3, 4, 5  // 新游戏, 载入游戏, 帮助, 关于, 退出
    };
    /**
     * Index into options, not an option id; keyPressed wraps it at both ends.
     */
    private int selected = 0;              // 当前选中选项
    // 菜单动画帧
    public byte frame;                // 动画帧计数

    // 错误提示控制
    private boolean showError;            // 是否显示错误
    /**
     * Counted up by paint, not update, so the message lasts ten repaints.
     */
    private byte errorTimer;              // 错误显示计时器

    /** 绘制菜单界面 */
    public final void paint(Graphics g) {
        try {
            if (this.hidden) {
                return;
            }

            // All drawing is confined to the fixed 128 by 149 screen area.
            g.setClip(0, 0, 128, 149);

            switch (this.state) {
                case -1 -> {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 149);
                    this.game.loadingScreen.drawScreen(g);
                }
                case 0 -> {
                    g.drawImage(this.backgroundImage, imageX, imageY, 20);
                    g.drawImage(this.titleImage, 5, 8, 20);
                    // The prompt shows for frames 0 to 9 and hides for 10 to 20, so it blinks with
                    // a 21-update period.
                    if (this.frame < 10) {
                        g.drawImage(this.startImage, 15, 100, 20);
                    }
                }
                case 1 -> {
                    g.drawImage(this.backgroundImage, imageX, imageY, 20);
                    g.drawImage(this.titleImage, 5, 8, 20);
                    DrawUtil.drawSprite(g, 32, 100, 64, 14, 0, this.options[this.selected] * 16, this.selectImage);
                }
                case 2 -> {
                    g.drawImage(this.backgroundImage, imageX, imageY, 20);
                    g.drawImage(this.titleImage, 5, 8, 20);
                    // Draws every entry; i*16 both spaces the rows 16 px apart from y 100 and
                    // picks the matching row of the label sheet.
                    for (int i = 0; i < this.options.length; i++) {
                        // 绘制每个选项的框架
                        DrawUtil.drawSprite(g, 32, 100 + i * 16, 64, 14, 0, i * 16, this.selectImage);
                    }
                    DrawUtil.flush();
                }
                case 3 -> {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 149);
                    this.game.loadingScreen.drawScreen(g);
                }
            }

            // Overlay drawn over whichever state is showing, after a Load Game attempt found no
            // records.
            if (this.showError) {
                DrawUtil.drawText(g, "无效记录", 0, 0);

                // Example: shown with the timer at 0, hidden on the tenth repaint when the timer
                // reaches 10, then reset for the next error.
                if (++this.errorTimer >= 10) {
                    this.showError = false;
                    this.errorTimer = 0;
                }
            }
        } catch (Exception e) {
            System.out.println("绘制菜单失败" + e.toString());
        }
    }

    /** 加载菜单资源 */
    public final void load() {
        try {
            // A loading screen or archive left by another scene is reused; only missing ones are
            // created.
            if (this.game.loadingScreen == null) {
                this.game.loadingScreen = new LoadingScreen();
                this.hidden = false;
            }

            if (this.game.archive == null) {
                this.game.archive = new ResourceArchive();
                this.game.archive.open("/scene.bin");
            }

            // 读取菜单配置文件
            this.menuData = this.game.archive.readEntry("scene/menu.txt");
            // The archive is closed and dropped right after its single read, so later scenes must
            // open their own.
            this.game.archive.close();

            this.game.archive = null;
            this.menuText = new String(this.menuData, "UTF-8");
            this.menuData = null;
            this.tokens = new ScriptTokenizer(this.menuText, " \t\n\r\f", "");
            this.menuText = null;
            // The first token is skipped and the second only printed, so these two header tokens
            // are never taken as commands.
            this.tokens.nextToken();
            System.out.println(this.tokens.nextToken());
            this.loaded = true;
            // loaded and state -1 together start the per-update parsing in update.
            this.state = -1;


        } catch (Exception e) {
            System.out.println("读取菜单文本失败" + e.toString());
        }
    }

    /** 释放菜单资源 */
    public final void release() {
        // Drops the shared loading screen, the tokenizer and all four images; audio is stopped and
        // released only if the game has a player.
        this.game.loadingScreen = null;
        this.tokens = null;

        this.backgroundImage = null;
        this.titleImage = null;
        this.selectImage = null;
        this.startImage = null;


        if (this.game.audio != null) {
            this.game.audio.stop(true);
            this.game.audio.release();
        }
    }

    /** 更新菜单状态 */
    public final void update() {
        try {
            switch (this.state) {
                case -1:
                    if (this.loaded) {
                        // 逐条解析菜单文本脚本
                        this.command = this.tokens.nextToken();
                        System.out.println(this.command);
                        if (this.command.equals("LoadBK")) {
                            this.loadBackground();
                        } else if (this.command.equals("LoadMT")) {
                            this.loadTitleImage();
                        } else if (this.command.equals("LoadMS")) {
                            this.loadSelectImage();
                        } else if (this.command.equals("LoadST")) {
                            this.loadStartImage();
                        } else if (this.command.equals("End")) {
                            // End moves to the start prompt and drops the loading-only objects, so
                            // later updates only animate the blink.
                            this.state = 0;
                            this.loaded = false;
                            this.game.loadingScreen = null;
                            this.tokens = null;
                            this.command = null;
                        }
                        Thread.sleep(100);
                        System.gc();
                    }
                    break;
                case 0:
                    this.advanceFrame();
                    break;
                // State 1 has no per-update work; the selection changes only in keyPressed.
                case 1:
                    break;
                // New Game sets only pendingSwitch. Load Game sets both pendingSwitch and
                // pendingLoad, and also loads the saved game.
                case 3:
                    // 新游戏先建数据，读取进度再读回存档
                    if (this.game.pendingSwitch) {
                        this.game.newGameData();
                    }

                    if (this.game.pendingLoad) {
                        this.game.newGameData();
                        this.game.loadSavedGame();
                    }

                    // Hiding makes paint return at once, so nothing of the menu is drawn after the
                    // handoff.
                    this.hidden = true;

                    // 根据需求切换到场景或开场动画
                    if (this.game.pendingSwitch && this.game.pendingLoad) {
                        // The path with both flags set goes to the field and clears both
                        // flags.
                        this.game.setScreen(this.game.session);
                        this.game.pendingSwitch = false;
                        this.game.pendingLoad = false;
                        break;
                    }

                    // Every other case refreshes GameVars and goes to the movie scene. Only
                    // pendingSwitch is cleared here.
                    GameVars.refresh();
                    this.game.setScreen(this.game.movie);
                    this.game.pendingSwitch = false;
                    break;
            }
        } catch (Exception e) {
            System.out.println("更新Menu类失败" + e.toString());
        }
    }

    /** 处理按键事件 */
    public final void keyPressed(int key) {
        // Any key while the error shows only dismisses it and is not used for navigation.
        if (this.showError) {
            this.showError = false;
            this.errorTimer = 0;
            return;
        }

        switch (this.state) {
            // Any key leaves the start prompt for the option list and restarts the blink frame.
            case 0:
                this.state = 1;
                this.frame = 0;
                break;
            case 1:
                switch (key) {
                    // These keys move down: with five options, index 4 (Exit) wraps to 0 (New
                    // Game).
                    case -6:
                    case 56:
                        if (++this.selected >= this.options.length) {
                            this.selected = 0;
                        }
                        break;
                    // These keys move up: index 0 wraps to the last index, 4.
                    case -1:
                    case 50:
                        if (--this.selected < 0) {
                            this.selected = this.options.length - 1;
                        }
                        break;
                    // These keys confirm; the inner switch is on the option id stored at selected,
                    // not on the index.
                    case -22:
                    case -20:
                    case 53:
                        // 根据选项 ID 设置后续状态
                        // 0:新游戏,1:载入游戏,3:帮助,4:关于,5:退出
                        switch (this.options[this.selected]) {
                            // New Game sets the first movie script and a fresh loading screen;
                            // update in state 3 completes the handoff.
                            case 0:
                                this.game.pendingSwitch = true;
                                this.game.movie.movieName = "movie_1.txt";
                                this.state = 3;
                                this.game.loadingScreen = new LoadingScreen();
                                break;
                            case 1:
                                RecordStore rs = null;

                                // A failure while opening or counting leaves the state unchanged
                                // and shows no error; the finally block still closes the store if
                                // it was opened.
                                try {
                                    // Opened with create set to true, so a missing store is
                                    // created empty and counts as having no save.
                                    rs = RecordStore.openRecordStore(GameState.recordStoreName, true);

                                    // Any record at all counts as a save; with none, the error
                                    // overlay appears and the state stays 1.
                                    if (rs.getNumRecords() > 0) {
                                        this.game.pendingSwitch = true;
                                        this.game.pendingLoad = true;
                                        this.state = 3;
                                        this.game.loadingScreen = new LoadingScreen();
                                    } else {
                                        this.showError = true;
                                    }
                                } catch (Exception e) {
                                } finally {
                                    try {
                                        if (rs != null) {
                                            rs.closeRecordStore();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            case 2:
                                // Sets the default draw theme and moves to state 2, where keys are
                                // passed to the sound player.
                                DrawUtil.currentTheme = DrawUtil.defaultTheme;
                                this.state = 2;
                                break;
                            case 3:
                                // Help and About stop and release audio and create the help screen
                                // with their text file only if none exists yet; the menu state
                                // stays 1.
                                this.game.audio.stop(true);
                                this.game.audio.release();
                                if (this.game.helpScreen == null) {
                                    this.game.helpScreen = new HelpScreen(this.game, "help/help.txt");
                                }
                                break;
                            case 4:
                                this.game.audio.stop(true);
                                this.game.audio.release();
                                if (this.game.helpScreen == null) {
                                    this.game.helpScreen = new HelpScreen(this.game, "help/about.txt");
                                }
                                break;
                            case 5:
                                Midlet.exit();
                                break;
                        }
                        break;
                }
                break;
            case 2:
                // Each key goes to the sound player along with the menu music; once play returns
                // true the menu goes back to option selection.
                if (this.game.soundPlayer.play(key, "/mid/menu.mid")) {
                    this.state = 1;
                    break;
                }
                break;
        }

    }

    /** 加载背景图片资源 */
    private void loadBackground() {
        try {
            // Reads the image file name that follows LoadBK in the script.
            this.backgroundImage = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
            // Centres the image: a 100 by 80 background gets x = (128-100)/2 = 14 and y =
            // (149-80)/2 = 34; a larger image gets a negative offset.
            this.imageX = (128 - this.backgroundImage.getWidth()) / 2;
            this.imageY = (149 - this.backgroundImage.getHeight()) / 2;
        } catch (Exception e) {
            System.out.println("loadBK" + e.toString());
        }
    }

    /** 加载菜单上方图片资源 */
    private void loadTitleImage() {
        try {
            // A failed load is only logged, and parsing goes on with the next command on the next
            // update, as in the other Load helpers.
            this.titleImage = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
        } catch (Exception e) {
            System.out.println("LoadMT" + e.toString());
        }
    }

    /** 加载菜单选项图片资源 */
    private void loadSelectImage() {
        try {
            this.selectImage = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
        } catch (Exception e) {
            System.out.println("LoadMS" + e.toString());
        }
    }

    /** 加载开始提示图片资源 */
    private void loadStartImage() {
        try {
            this.startImage = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
        } catch (Exception e) {
            System.out.println("LoadST" + e.toString());
        }
    }

    /** 更新动画帧 */
    private void advanceFrame() {
        // Counts 0 to 20 and wraps, e.g. 20 becomes 21 and is reset to 0.
        if (++this.frame > 20) {
            this.frame = 0;
        }
    }
}
