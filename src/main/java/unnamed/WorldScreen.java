/*
 * Shows the world map as a scene in which the player picks a region to enter. load reads the world
 * script from the resource archive and leaves a tokenizer; update then runs one script command per
 * call in phase -1 to load images, regions and movie links, and End starts a fade-in made of black
 * stripes. In phase 1 keyPressed either starts a linked movie or copies the selected region's
 * entry data into the game's stage scene, then phase 2 fades out and sets ready. After that,
 * update switches to the movie or the field screen according to pendingMovie and pendingField.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Phase, fade, selected and the pending flags form the shared state; paint only reads them, while
 * update and keyPressed change them.
 */
public final class WorldScreen extends Scene {

    // 世界地图区域数组
    private Region[] regions;

    // 选择指针图片（用于标记当前选中区域）
    private Image cursorImage;
    // 世界地图背景图片
    private Image worldImage;

    // 当前阶段（-1:解析脚本加载, 0:遮罩渐开, 1:正常显示, 2:遮罩渐合）
    private byte phase;

    // 世界地图 ID
    public int worldId;

    // 世界脚本路径，随后为脚本文本内容
    private String worldName;
    // 世界地图原始二进制数据
    private byte[] worldData;

    // 文本分词器，用于解析世界地图脚本
    private ScriptTokenizer tokens;

    // 解析到的当前命令字符串
    private String command;

    // 区域名称数组
    private String[] regionNames;

    // 区域文本描述数组
    private String[] regionTexts;

    // 是否正在加载资源
    private boolean loading;

    // 当前选中的区域编号
    private int selected;

    // 光标动画帧索引
    private byte cursorFrame;

    // 光标帧计时器
    private byte frameTimer;

    // 背景图片偏移X坐标
    private int offsetX;

    // 背景图片偏移Y坐标
    private int offsetY;
    // 黑色遮罩条的高度（0-16）
    private byte fade;

    // 是否显示锁定提示文本
    private boolean hintShown;

    // 提示文本显示计时器
    private byte hintTimer;

    // 区域间的链接数组
    private Link[] links;

    // 标题滚动文本 X 坐标
    private short textX;

    // 遮罩已完全合上，可以切换场景
    public boolean ready;
    // 是否需要切换到野外场景
    public boolean pendingField;
    // 是否需要切换回放视频场景
    public boolean pendingMovie;

    /** 绘制世界地图界面 */
    public final void paint(Graphics g) {
        try {
            // All drawing is confined to the 128 by 149 screen.
            g.setClip(0, 0, 128, 149);

            switch (this.phase) {
                case -1:
                    // Until a loading screen exists, phase -1 draws nothing.
                    if (this.game.loadingScreen == null) {
                        break;
                    }

                    g.setColor(0x000000);
                    g.fillRect(0, 0, 128, 149);
                    this.game.loadingScreen.drawScreen(g);
                    break;
                case 0:
                    // 遮罩渐开阶段：黑色遮罩条逐渐变窄
                    g.drawImage(this.worldImage, this.offsetX, this.offsetY, 20);
                    // The cursor is drawn at the region's pixel position shifted by the map
                    // offset, with source x cursorFrame*16 in its sheet.
                    DrawUtil.drawSprite(
                            g,
                            this.regions[this.selected].drawX + this.offsetX,
                            this.regions[this.selected].drawY + this.offsetY,
                            16, 32,
                            this.cursorFrame * 16, 0,
                            this.cursorImage);
                    g.setColor(0x000000);
                    // Ten stripes start 16 px apart at y 0 to 144, each fade pixels high, so fade
                    // 16 covers the whole screen and fade 0 leaves the map visible.
                    for (int i = 0; i < 10; i++) {
                        g.fillRect(0, i * 16, 128, this.fade);
                    }
                    break;
                case 1:
                    // 正常显示：绘制背景、指针、区域标题与滚动文本
                    g.drawImage(this.worldImage, this.offsetX, this.offsetY, 20);
                    DrawUtil.drawSprite(
                            g,
                            this.regions[this.selected].drawX + this.offsetX,
                            this.regions[this.selected].drawY + this.offsetY,
                            16, 32,
                            this.cursorFrame * 16, 0,
                            this.cursorImage);
                    DrawUtil.drawText(g, this.regionNames[this.selected], 40, -60);

                    // 滚动文本区域
                    g.setColor(0x000000);
                    // The band over the bottom 16 px, y 133 to 149, holds the region text, which
                    // starts at textX and moves left as update lowers textX.
                    g.fillRect(0, 133, 128, 16);
                    g.setColor(0xFFFFFF);
                    g.drawString(this.regionTexts[this.selected], this.textX, 133, 20);

                    // 如区域锁定，显示提示文本
                    if (this.hintShown) {
                        DrawUtil.drawText(g, "场景未开放", 0, 0);
                    }
                    break;
                case 2:
                    // 遮罩渐合阶段：黑色遮罩条逐渐变宽
                    g.drawImage(this.worldImage, this.offsetX, this.offsetY, 20);
                    DrawUtil.drawSprite(
                            g,
                            this.regions[this.selected].drawX + this.offsetX,
                            this.regions[this.selected].drawY + this.offsetY,
                            16, 32,
                            this.cursorFrame * 16, 0,
                            this.cursorImage);
                    // Same stripes as in phase 0, here growing each update until the screen is
                    // black.
                    g.setColor(0x000000);
                    for (int i = 0; i < 10; i++) {
                        g.fillRect(0, i * 16, 128, this.fade);
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("绘制世界失败" + e.toString());
        }
    }

    /** 加载世界地图资源 */
    public final void load() {
        try {
            // A loading screen left by the previous scene is reused.
            if (this.game.loadingScreen == null) {
                this.game.loadingScreen = new LoadingScreen();
            }

            // A fresh archive is opened just to read the world script and is closed again right
            // after.
            this.game.archive = new ResourceArchive();
            this.game.archive.open("/scene.bin");

            // The world number is fixed at 1 here, so the script read is scene/world_1.txt.
            this.worldId = 1;

            this.worldName = "scene/world_" + this.worldId + ".txt";
            this.worldData = this.game.archive.readEntry(this.worldName);

            this.game.archive.close();

            this.game.archive = null;

            // worldName is reused to hold the decoded script text and nulled once the tokenizer
            // has it.
            this.worldName = new String(this.worldData, "UTF-8");

            this.tokens = new ScriptTokenizer(this.worldName, " \t\n\r\f", "");

            this.worldName = null;

            // Two header tokens are skipped so the first token read in update is a command.
            this.tokens.nextToken();
            this.tokens.nextToken();

            // loading blocks keys until the fade-in ends, selected stays -1 until finish sets it,
            // and textX starts the region text at x 112.
            this.phase = -1;
            this.loading = true;
            this.hintShown = false;
            this.selected = -1;
            this.textX = 112;

            System.gc();
        } catch (Exception e) {
            System.out.println("创建世界资源失败" + e.toString());
        }
    }

    /** 释放世界地图相关资源 */
    public final void release() {
        this.cursorImage = null;
        this.worldImage = null;
        this.regionNames = null;
        this.regionTexts = null;

        for (int i = 0; i < this.regions.length; i++) {
            this.regions[i] = null;
        }

        this.regions = null;

        // 脚本中没有 SetWorldMovie 时链接数组为空
        if (this.links != null) {
            for (int i = 0; i < this.links.length; i++) {
                this.links[i] = null;
            }
        }

        this.links = null;
        // Clearing ready and both pending flags keeps a later visit from switching screens on its
        // first update.
        this.ready = false;
        this.pendingField = false;
        this.pendingMovie = false;
    }

    /** 更新世界地图状态 */
    public final void update() {
        try {
            // After the fade-out, the pending flag picks the next screen; this runs before the
            // phase switch, on every update while ready stays set.
            if (this.ready) {
                if (this.pendingField) {
                    this.game.setScreen(this.game.session);
                }

                if (this.pendingMovie) {
                    this.game.setScreen(this.game.movie);
                }
            }

            switch (this.phase) {
                case -1:
                    // One command per update, followed by a 100 ms pause and a GC; tokens that
                    // match no command are consumed and ignored.
                    this.command = this.tokens.nextToken();

                    if (this.command.equals("LoadImage")) {
                        this.loadImage();
                    } else if (this.command.equals("SetWorld")) {
                        this.setWorld();
                    } else if (this.command.equals("LoadIndex")) {
                        this.loadIndexImage();
                    } else if (this.command.equals("SetSound")) {
                        this.loadSound();
                    } else if (this.command.equals("End")) {
                        this.finish();
                    } else if (this.command.equals("SetWorldMovie")) {
                        this.setMovieLinks();
                    }

                    Thread.sleep(100);
                    System.gc();
                    break;
                case 0:
                    // Fade-in: 16 drops to 12, 8, 4 and 0 over four updates, then a fifth update
                    // sets phase 1 and lets keys through.
                    if (this.fade > 0) {
                        this.fade = (byte) (this.fade - 4);
                    } else {
                        this.fade = 0;
                        this.phase = 1;
                        this.loading = false;
                    }
                    break;
                case 1:
                    // frameTimer cycles 0 to 3; the cursor uses frame 0 for 0 and 1 and frame 1
                    // for 2 and 3, so it flips every two updates.
                    if (++this.frameTimer >= 4) {
                        this.frameTimer = 0;
                    }

                    if (this.frameTimer < 2) {
                        this.cursorFrame = 0;
                    } else {
                        this.cursorFrame = 1;
                    }

                    // The text scrolls left 4 px per update, e.g. from 112 to 0 in 28 updates.
                    this.textX = (short) (this.textX - 4);

                    if (this.hintShown) {
                        // The hint counts down from 10 and hides on the update after the timer
                        // reaches 0.
                        if (this.hintTimer > 0) {
                            this.hintTimer--;
                        } else {
                            this.hintShown = false;
                        }
                    }
                    break;
                case 2:
                    // Fade-out: 0 rises to 4, 8, 12 and 16, then the next update clamps it at 16
                    // and sets ready for the switch.
                    if (this.fade < 16) {
                        this.fade = (byte) (this.fade + 4);
                    } else {
                        this.fade = 16;
                        this.ready = true;
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("更新世界失败" + e.toString());
        }
    }

    /** 处理按键事件 */
    public final void keyPressed(int key) {
        System.out.println("当前流程ID： " + PartyData.storyFlags[0]);
        // Keys are ignored from load until the fade-in completes.
        if (this.loading) {
            return;
        }

        // A key while the lock hint shows only dismisses it.
        if (this.hintShown) {
            this.hintShown = false;
            return;
        }

        // Only phase 1 reacts to keys; all keys are ignored during both fades.
        switch (this.phase) {
            case 1:
                switch (key) {
                    case -20:
                    case -22:
                    case 53:
                        // 检查选中区域是否为 0（锁定）
                        if (PartyData.worldFlags[this.selected] == 0) {
                            this.hintShown = true;
                            this.hintTimer = 10;
                            return;
                        }

                        if (this.links != null) {
                            // 检查该区域是否有对应的剧情链接，并播放过场
                            for (int i = 0; i < this.links.length; i++) {
                                // The first link for this region whose story flag lies in the
                                // inclusive range wins, e.g. varIndex 3 with min 1 and max 4 fires
                                // when storyFlags[3] is 2 but not when it is 5.
                                if (this.links[i].regionIndex == this.selected
                                        && PartyData.storyFlags[this.links[i].varIndex] >= this.links[i].minValue
                                        && PartyData.storyFlags[this.links[i].varIndex] <= this.links[i].maxValue) {
                                    this.game.audio.stop(true);
                                    this.game.audio.release();
                                    // Only the movie name is stored now; the switch to the movie
                                    // screen happens in update once the fade-out sets ready.
                                    this.game.movie.movieName = this.links[i].movieName;
                                    this.phase = 2;
                                    this.pendingMovie = true;
                                    return;
                                }
                            }
                        }

                        // 将选中区域的数据复制到当前链接数据
                        this.game.stage.scene.mapId = this.regions[this.selected].mapId;
                        this.game.stage.scene.sceneId = this.regions[this.selected].sceneId;
                        this.game.stage.scene.startX = this.regions[this.selected].startX;
                        this.game.stage.scene.startY = this.regions[this.selected].startY;
                        this.game.stage.scene.endX = this.regions[this.selected].endX;
                        this.game.stage.scene.endY = this.regions[this.selected].endY;
                        this.game.stage.scene.direction = this.regions[this.selected].direction;

                        this.game.audio.stop(true);
                        this.game.audio.release();

                        // 设置主场景区域索引并开始切换
                        this.game.session.sceneId = this.game.stage.scene.sceneId;
                        this.phase = 2;
                        this.pendingField = true;
                        break;
                    case -5:
                    case 54:
                        // 右方向键：切换到下一个区域
                        if (++this.selected >= this.regions.length) {
                            this.selected = 0;
                        }
                        // With three regions, index 2 wraps to 0; textX resets so the new region's
                        // text scrolls in again from x 112.
                        this.textX = 112;
                        break;
                    case -2:
                    case 52:
                        // 左方向键：切换到上一个区域
                        if (--this.selected < 0) {
                            this.selected = this.regions.length - 1;
                        }
                        // Index 0 wraps to the last region, and the text restarts at x 112.
                        this.textX = 112;
                        break;
                }
        }
    }

    /** 加载世界地图背景圖片 */
    private void loadImage() {
        try {
            System.out.println("LoadImage");
            this.worldImage = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
            // Since minus binds before >>, each offset is a quarter of the size difference: a 160
            // px wide image gives (128-160)>>2 = -8, and a 200 px tall one gives (149-200)>>2 =
            // -13.
            this.offsetX = 128 - this.worldImage.getWidth() >> 2;
            this.offsetY = 149 - this.worldImage.getHeight() >> 2;
        } catch (Exception e) {
            System.out.println("加载图像资源失败" + this.getClass().getName() + e.toString());
        }
    }

    /** 创建世界区域 */
    private void setWorld() {
        try {
            System.out.println("SetWorld");
            // Format: a count, then 11 tokens per region: a label that is printed and discarded,
            // name, drawX and drawY in 16 px tiles (for example 3 becomes 48 px), sceneId, startX, startY,
            // endX, endY, direction and text. A bad number stops the loop, leaving later
            // entries null.
            int count = Integer.parseInt(this.tokens.nextToken());
            // The three arrays run in parallel, indexed by region number, the same index that
            // selected holds.
            this.regions = new Region[count];
            this.regionNames = new String[count];
            this.regionTexts = new String[count];

            for (int i = 0; i < count; i++) {
                System.out.println(this.tokens.nextToken());
                this.regions[i] = new Region();
                this.regionNames[i] = this.tokens.nextToken();
                this.regions[i].drawX = (short) (Short.parseShort(this.tokens.nextToken()) * 16);
                this.regions[i].drawY = (short) (Short.parseShort(this.tokens.nextToken()) * 16);
                this.regions[i].sceneId = Short.parseShort(this.tokens.nextToken());
                this.regions[i].startX = Short.parseShort(this.tokens.nextToken());
                this.regions[i].startY = Short.parseShort(this.tokens.nextToken());
                this.regions[i].endX = Short.parseShort(this.tokens.nextToken());
                this.regions[i].endY = Short.parseShort(this.tokens.nextToken());
                this.regions[i].direction = Byte.parseByte(this.tokens.nextToken());
                this.regionTexts[i] = this.tokens.nextToken();
                System.out.println(this.regionTexts[i]);
            }
        } catch (Exception e) {
            System.out.println("创建世界失败" + e.toString());
        }
    }

    /** 设置播放视频区域链接 */
    private void setMovieLinks() {
        try {
            System.out.println("SetMovieLink");
            // Format: a count, then six tokens per link: a label that is only printed, region
            // index, story flag index, minimum and maximum value, and movie file name. Each number
            // must fit a byte, -128 to 127, or parsing stops and later links stay null.
            int count = Integer.parseInt(this.tokens.nextToken());
            this.links = new Link[count];

            for (int i = 0; i < count; i++) {
                this.links[i] = new Link();
                System.out.println(this.tokens.nextToken());
                this.links[i].regionIndex = Byte.parseByte(this.tokens.nextToken());
                this.links[i].varIndex = Byte.parseByte(this.tokens.nextToken());
                this.links[i].minValue = Byte.parseByte(this.tokens.nextToken());
                this.links[i].maxValue = Byte.parseByte(this.tokens.nextToken());
                this.links[i].movieName = this.tokens.nextToken();
                System.out.println(this.links[i].movieName);
            }
        } catch (Exception e) {
            System.out.println("设置剧情连接区失败" + e.toString());
        }
    }

    /** 完成世界地图加载，恢复选中区域 */
    private void finish() {
        System.out.println("SetEnd");
        // Takes the starting selection from stage.world.regionId, replacing the -1 set in load.
        this.selected = this.game.stage.world.regionId;
        this.tokens = null;
        this.worldData = null;
        this.worldName = null;
        System.gc();
        // phase must be set before resetFade, so fade starts at 16 and the fade-in begins fully
        // black.
        this.phase = 0;
        this.resetFade();
    }

    /** 加载区域选中指针图片 */
    private void loadIndexImage() {
        try {
            System.out.println("LoadIndex");
            this.cursorImage = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
        } catch (Exception e) {
            System.out.println("加载选择指针失败" + e.toString());
        }
    }

    /** 读取音乐文件名（目前未使用） */
    private void loadSound() {
        System.out.println("读取音乐文件");
        // Consumes the music file name so it is not read as the next command.
        this.tokens.nextToken();
    }

    /** 重置遮罩条高度 */
    private void resetFade() {
        // Phase 0 starts fully covered and phase 2 starts uncovered; any other phase leaves fade
        // unchanged.
        switch (this.phase) {
            case 0:
                this.fade = 16;
                break;
            case 2:
                this.fade = 0;
        }
    }
}
