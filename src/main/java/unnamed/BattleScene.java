/*
 * Runs one turn-based battle as a state machine: update() advances it each frame, handleKey()
 * moves cursors and records each living member's chosen action, and draw() renders what the
 * current state needs. Resources load in state 0, one step per update call, and then an entrance
 * transition of sliding black bars unlocks input. Members choose actions one after another in
 * states 1–4 and 10. After the last member chooses, state 8 plays their actions in order, state 9
 * lets each living enemy strike, and control returns to the menu. The static flags turnActive and
 * attacking pass control between the side that is acting and the side that is reacting, and a
 * victory (state 6) pays out experience, gold, loot and level-ups in stages before an exit
 * transition sets finished.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景页面控制类
 * 管理战斗流程、角色行动、敌人行动、战斗结算等回合制战斗逻辑
 */
public final class BattleScene {
    /**
     * Set only when the exit transition has fully closed, and in no other place. It is the signal
     * the caller can poll to leave this scene.
     */
    public boolean finished;           // 战斗场景是否结束，可以切换下一个页面
    /**
     * resetState sets this to true and the end of the entrance transition clears it, so handleKey
     * ignores every key until the bars have slid off screen.
     */
    public boolean suspended;          // 是否暂停输入（转场进行中）
    /**
     * In state 8 this is true while the targeted enemy plays its hit reaction. In state 9 it is
     * true while the acting enemy plays its attack. Because it is static, every BattleScene
     * instance shares it.
     */
    public static boolean attacking;        // 敌人一方的动作阶段标志
    /**
     * In state 8 this is true while the acting member plays its action. In state 9 it is true
     * while the struck member plays its reaction. It is static and shared in the same way as
     * attacking.
     */
    public static boolean turnActive;      // 队员一方的动作阶段标志
    /**
     * Passed to DrawUtil.randomBelow in load step 3 as the bound for template ids. The
     * special-battle constructor fixes it at 1.
     */
    private byte enemyGroup;          // 当前战斗的敌人组标识，决定随机敌人的范围
    public Enemy[] enemies;          // 当前场景中的敌人实例数组
    /**
     * collectAliveEnemies rebuilds this array, and only its first aliveEnemyCount entries are
     * valid. The target list in state 2 and the enemy turn in state 9 both index through it, so a
     * row position maps back to an enemies slot.
     */
    private byte[] aliveEnemyIdx;     // 存活敌人的索引数组（指向enemies数组）
    public byte aliveEnemyCount;       // 当前存活敌人的数量
    private byte enemyCount;          // 本场战斗生成的敌人总数
    private byte[] enemyIds;          // 本场战斗中敌人的模板ID数组
    /**
     * Has two uses. In state 2 it is the highlighted row of the target list, and in state 9 it is
     * the position in aliveEnemyIdx of the enemy whose turn it is.
     */
    private byte enemyCursor;         // 存活敌人列表中的当前索引
    private GameState game;          // 游戏全局状态引用
    private String imagePath;         // 战斗背景图路径
    public boolean battleWon;         // 战斗胜利标志
    public boolean battleLost;        // 战斗失败标志
    /**
     * State 5 is never assigned in this class. States 2, 3, 4 and 10 are reached only from
     * handleKey, and states 6 to 9 only from update.
     */
    private byte state;              // 当前场景状态机值（0=加载中, 1=主菜单, 2=目标选择, 3=道具选择, 4=技能选择, 6=战斗胜利, 7=战斗失败, 8=队员行动, 9=敌人行动, 10=道具目标选择）
    private Image bgImage;          // 战斗背景图片
    private Image spriteImage;      // 战斗菜单图标图片
    public static Image numberImage1;      // 数字图片1
    public static Image numberImage2;      // 数字图片2（用于弹出数字）
    private final short panelWidth = 128;    // 底部菜单区域宽度（像素）
    private final short panelHeight = 49;    // 底部菜单区域高度（像素）
    /**
     * Counts from 0 to 5 while loading. The progress bar fill is loadStep*10-2 pixels wide, so at
     * step 3 it is 28 of the 49-pixel track.
     */
    private byte loadStep;           // 场景加载步骤索引，每步完成一项加载任务
    private byte loadBarX = 39;       // 加载进度条 X 轴坐标
    private short loadBarY = 84;       // 加载进度条 Y 轴坐标
    /**
     * Indices 0 to 2 are the three nested outline colours of every framed panel, index 3 is the
     * panel fill, and index 4 is the highlight behind the selected row.
     */
    public final int[] colors = DrawUtil.defaultTheme;    // 边框渐变色
    private final byte[] menuOptions = { 0, 1, 2, 3 };  // 主菜单选项
    private byte menuIndex;          // 主菜单当前选中索引（0-3）
    private final short listPanelX = 32;     // 列表背板左上角X坐标
    private final short listPanelY = 38;     // 列表背板左上角Y坐标
    /**
     * Resolves to 42 and 42, so the first list row's text starts 10 pixels right of and 4 pixels
     * below the panel corner, and each later row is 20 pixels lower.
     */
    private final short listX = (short) (listPanelX + 10);       // 列表项文字绘制起始X
    private final short listY = (short) (listPanelY + 4);        // 列表项文字绘制起始Y
    public int damage;              // 当前攻击的伤害计算结果
    
    public static BattleStats actorStats;         // 战斗属性数据（敌人技能伤害计算用）
    public byte[] partyIds;               // 队伍成员ID数组（来自PartyData）
    public byte partySize;               // 队伍人数
    public PartyMember[] party;           // 队伍成员实例数组
    /**
     * Holds indices into party of the members whose stats.hp is above 0, in party order, and
     * collectActiveParty rebuilds it. activeIndex counts positions in this array, not party slots.
     */
    public byte[] activePartyIdx;         // 存活队伍成员的索引数组
    public byte activePartyCount;         // 当前存活的队伍成员数量
    public byte activeIndex;              // 当前执行行动的队伍成员索引
    /**
     * The item in the row under the cursor is itemSlots[itemScroll + itemCursor]. itemScroll
     * changes only when the inventory has more than six items.
     */
    public byte itemScroll;               // 道具列表滚动的起始行索引
    public byte itemCursor;               // 道具列表当前光标行索引
    public byte turnPhase;                // 回合阶段（本类未使用）
    /**
     * The selected skill is skillIds[skillOffset + skillIndex]. skillOffset moves only when the
     * member has more than six skills.
     */
    public byte skillIndex;               // 技能列表当前光标行索引（相对于当前页）
    public byte skillOffset;              // 技能列表翻页偏移量
    /**
     * While animating is true, update negates both offsets every frame, so the background and
     * nothing else jumps back and forth between +offset and -offset.
     */
    public byte offsetX;                  // 画面抖动X偏移量
    public byte offsetY;                  // 画面抖动Y偏移量
    public boolean animating;             // 是否正在播放画面抖动动画
    public boolean mpShortage;            // MP不足时显示提示标志
    public boolean showEffect;            // 是否显示特效动画
    public boolean showNumbers;           // 是否显示弹出数字
    public boolean specialBattle;         // 是否为固定敌人的特殊战斗
    public short effectX;                // 特效播放X坐标（像素）
    public short effectY;                // 特效播放Y坐标（像素）
    public short effectSpeed;            // 特效速度（本类未使用）
    public byte effectWidth;             // 弹出数字的宽度参数
    public int[] effectFrames;              // 弹出数字的帧数组
    public int effectTimer;               // 特效计时器（本类未使用）
    public Image effectImage;               // 特效精灵图片
    public byte effectFrame;             // 特效动画当前帧索引
    public short expGain;                // 战斗胜利获得的总经验值
    public short goldGain;               // 战斗胜利获得的总金币
    /**
     * One entry per enemy. Stage 2 of the victory screen skips every entry equal to -1 and credits
     * one of each other item id.
     */
    public byte[] lootItems;              // 敌人掉落的道具ID数组（-1表示无）
    /**
     * Starts with four lines for the loot list. Stage 3 replaces it with an array of two lines per
     * living member for level-up and skill messages.
     */
    public String[] resultLines = new String[4];          // 战斗结算界面显示的文字行数组
    public byte resultCount;             // 当前构建中的战斗结算文字行数量
    /**
     * Each press of a confirm key moves it from 0 to 4 in order, and each stage draws a different
     * screen in draw().
     */
    public byte resultStage;             // 战斗结算画面的显示阶段（0-4）
    public byte resultIndex;             // 战斗结算逐条显示的当前条目索引
    public boolean transitionIn;          // 是否正在执行入场转场效果（遮罩向两侧滑出）
    public boolean transitionOut;         // 是否正在执行退场转场效果（遮罩滑回覆盖屏幕）
    public boolean escaping;               // 逃跑结果提示显示中标志
    public byte escapeResult;           // 逃跑判定结果（0=成功, 1=失败）
    public byte specialEnemyId;         // 特殊战斗的敌人模板编号
    /**
     * The second group starts at y 16 while the first starts at y 0. Their 16-pixel bars, 32
     * pixels apart, therefore interleave to cover rows 0 to 159 with no gaps.
     */
    public short rightOffsetX;              // 第二组转场遮罩条的X偏移
    public short rightOffsetY;              // 第二组转场遮罩条的Y偏移
    public short leftOffsetX;               // 第一组转场遮罩条的X偏移
    public short leftOffsetY;               // 第一组转场遮罩条的Y偏移
    /**
     * Five bars per group at a 32-pixel pitch reach y 144 for the second group, which is enough to
     * cover the 149-pixel-high clip area.
     */
    public final byte visibleRows = 5;    // 每组转场遮罩条的数量
    /**
     * Places the loading text so that its right edge lands at x 128.
     */
    public int loadingTextX = 128 - FontUtil.stringWidth("加载中……");
    public int loadingTextY = 119;
    /**
     * Shared by the MP-shortage message and the escape message. Each counts ten update calls and
     * then resets this to 0.
     */
    private byte timer;               // 通用计时器（用于MP不足、逃跑提示的延时）
    public byte targetCursor;             // 道具目标选择光标位置
    public byte targetCount;              // 道具目标可选项总数
    /**
     * Filled by collectTargets with party indices whose stats.canUseItem is 1. It has room for
     * three entries.
     */
    public byte[] targetIndices = new byte[3]; // 可选目标的队伍成员索引数组
    /**
     * Each method below first compares one of these values with the matching GuardTable.checks
     * entry and returns at once without doing anything when they differ.
     */
    public static int checkSeed0 = 49958;
    public static int checkSeed1 = 62683;
    public static int checkSeed2 = 54730;
    public static int checkSeed3 = 51198;
    public static int checkSeed4 = 33881;
    public static int checkSeed5 = 30809;
    public static int checkSeed6 = 37578;
    public static int checkSeed7 = 23252;

    /**
     * 战斗场景构造函数
     * 设置敌人组与背景图路径，并重置状态
     */
    public BattleScene(GameState game, int group, byte[] data, String imageName) {
        this.game = game;
        this.enemyGroup = (byte) group;

        this.imagePath = "/image/" + imageName;

        // actorStats is static, so building a new scene replaces the instance any earlier scene
        // used. Its level feeds enemy skill damage in state 9.
        actorStats = new BattleStats(this.game);
        this.specialBattle = false;

        // Leaves the scene suspended, with both bar groups at offset 0 so they fully cover the
        // screen until the entrance transition starts.
        resetState();
    }

    /**
     * 特殊战斗场景构造函数
     * 使用固定的单个敌人模板
     */
    public BattleScene(GameState game, int group, byte[] data, String imageName,
            boolean isBossBattle) {
        this.game = game;
        // Special battles skip the random roll. enemyGroup is fixed at 1, and group is kept in
        // specialEnemyId as the template index used in load step 3.
        this.enemyGroup = 1;
        this.specialEnemyId = (byte) group;

        this.imagePath = "/image/" + imageName;

        actorStats = new BattleStats(this.game);
        this.specialBattle = true;

        resetState();
    }

    /**
     * 战斗场景渲染方法
     * 绘制战斗场景的所有视觉元素，根据不同状态绘制不同界面
     */
    public final void draw(Graphics g) {
        // Draws nothing when the check value does not match.
        if (checkSeed6 != GuardTable.checks[6])
            return;
        try {
            // Confines all drawing to the 128 by 149 play area used by every panel below.
            g.setClip(0, 0, 128, 149);

            // ---- 状态 0：加载中界面 ----
            if (state == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 149);

                // 进度条外框和填充
                g.setColor(0xffffff);
                g.drawRect(loadBarX, loadBarY, 50, 12);
                g.setColor(0x928e8e);
                g.fillRect(loadBarX + 1, loadBarY + 1, 49, 11);

                // 填充已加载部分（进度距离）
                g.setColor(0xff0000);
                // The width grows 10 pixels per step. At step 5, the last frame drawn before state
                // 1, it is 48 pixels, one short of the 49-pixel track.
                g.fillRect(loadBarX + 1, 1 + loadBarY,
                        loadStep * 10 - 2, 11);
                g.setColor(0xffffff);

                // 加载文字
                g.drawString("加载中……", loadingTextX, loadingTextY, 20);
            } else {
                // 非加载状态下绘制战斗背景图片
                g.drawImage(bgImage, offsetX, offsetY, 20);

                // 绘制底部主菜单区域背景框
                g.setColor(this.colors[0]);
                // The bottom panel occupies y 100 to 149. Three outlines, each one pixel further
                // in, plus a fill give it a bevelled border that every other panel repeats.
                g.drawRect(0, 100, panelWidth, panelHeight);
                g.setColor(this.colors[1]);
                g.drawRect(1, 101, panelWidth - 2, panelHeight - 2);
                g.setColor(this.colors[2]);
                g.drawRect(2, 102, panelWidth - 4, panelHeight - 4);
                g.setColor(this.colors[3]);
                g.fillRect(3, 103, panelWidth - 5, panelHeight - 5);

                // 绘制主菜单内部分隔线
                g.setColor(this.colors[2]);
                // Two vertical lines at x 47 and 48 separate the icon column on the left from the
                // rest of the panel.
                g.drawLine(48, 101, 48, 100 + panelHeight);
                g.setColor(this.colors[1]);
                g.drawLine(47, 101, 47, 100 + panelHeight);

                // 在菜单左侧绘制菜单图标（按选中项取图块）
                DrawUtil.drawSprite(g, 10, 102, 32, 16, 32,
                        menuIndex * 16, spriteImage);

                // 绘制队员和敌人
                if (this.party != null)
                    for (int i = 0; i < this.party.length; i++)
                        this.party[i].draw(g);
                if (this.enemies != null)
                    for (int i = 0; i < this.enemies.length; i++)
                        this.enemies[i].draw(g);
            }
            // ---- 根据不同状态绘制对应界面 ----
            switch (this.state) {
                case 2: // 目标选择界面（选择攻击/技能目标）
                    g.setColor(this.colors[0]); // 绘制四层嵌套边框和背景
                    g.drawRect(listPanelX, listPanelY, 64, 72);
                    g.setColor(this.colors[1]);
                    g.drawRect(1 + listPanelX, 1 + listPanelY, 62, 70);
                    g.setColor(this.colors[2]);
                    g.drawRect(2 + listPanelX, 2 + listPanelY, 60, 68);
                    g.setColor(this.colors[3]);
                    g.fillRect(3 + listPanelX, 3 + listPanelY, 59, 67);

                    // 绘制当前选中项的高亮背景
                    g.setColor(this.colors[4]);
                    // The highlight follows the cursor in 20-pixel rows. For example, enemyCursor
                    // 2 puts it at y 42 + 40 = 82.
                    g.fillRect(listX - 4, listY + this.enemyCursor * 20, 52, 20);

                    // 在列表中显示所有存活敌人名称
                    g.setColor(0x000000);
                    // Row i shows the enemy at aliveEnemyIdx[i], so the row under enemyCursor is
                    // the same enemy that handleKey stores as the target.
                    for (int i = 0; i < this.aliveEnemyCount; i++) {
                        g.drawString(this.enemies[this.aliveEnemyIdx[i]].name,
                                listX, listY + i * 20, 20);
                    }

                    break;
                case 3: // 道具选择界面（使用道具）
                    g.setColor(this.colors[0]);
                    g.drawRect(0, 2, 128, 144); // 绘制背景和边框
                    g.drawRect(0, 117, 128, 32);
                    g.setColor(this.colors[1]);
                    g.drawRect(1, 3, 126, 142);
                    g.drawRect(1, 118, 126, 30);
                    g.setColor(this.colors[2]);
                    g.drawRect(2, 4, 124, 140);
                    g.drawRect(2, 119, 124, 28);
                    g.setColor(this.colors[3]);
                    g.fillRect(3, 5, 123, 139);
                    g.fillRect(3, 120, 123, 27);

                    // With an empty inventory only the frames are drawn. This also keeps the code
                    // below from indexing itemSlots with no items present.
                    if (this.game.itemCount <= 0)
                        break; // 绘制当前选中道具的高亮

                    g.setColor(this.colors[4]);
                    g.fillRect(8, 10 + this.itemCursor * 20, 112, 20);

                    // 绘制道具列表（每行显示名称和数量），如果超过6个只显示6个
                    g.setColor(0x000000);
                    // With more than six items only a six-row window starting at itemScroll is
                    // drawn. For example, nine items with itemScroll 3 show slots 3 to 8.
                    if (this.game.itemCount > 6) {
                        for (int i = 0; i < 6; i++) {
                            g.drawString(
                                    this.game.items[this.game.itemSlots[this.itemScroll + i]].name, 8, 10 + i * 20,
                                    20);
                            g.drawString(
                                    String.valueOf(this.game.items[this.game.itemSlots[this.itemScroll + i]].count),
                                    104, 10 + i * 20, 20);
                        }

                    } else {
                        for (int i = 0; i < this.game.itemCount; i++) {
                            g.drawString(
                                    this.game.items[this.game.itemSlots[this.itemScroll + i]].name, 8, 10 + i * 20,
                                    20);
                            g.drawString(
                                    String.valueOf(this.game.items[this.game.itemSlots[this.itemScroll + i]].count),
                                    104, 10 + i * 20, 20);
                        } // 绘制当前选中道具的描述文字
                    }

                    // The description box at y 125 shows whichever item the cursor row currently
                    // points to.
                    g.drawString(
                            this.game.items[this.game.itemSlots[this.itemScroll + this.itemCursor]].description,
                            8, 125, 20);

                    break;
                case 4: // 技能选择界面（使用技能）
                    g.setColor(this.colors[0]); // 绘制背景和边框（与道具界面类似）
                    g.drawRect(0, 2, 128, 144);
                    g.drawRect(0, 117, 128, 32);
                    g.setColor(this.colors[1]);
                    g.drawRect(1, 3, 126, 142);
                    g.drawRect(1, 118, 126, 30);
                    g.setColor(this.colors[2]);
                    g.drawRect(2, 4, 124, 140);
                    g.drawRect(2, 119, 124, 28);
                    g.setColor(this.colors[3]);
                    g.fillRect(3, 5, 123, 139);
                    g.fillRect(3, 120, 123, 27);

                    // Reads the member currently choosing, activePartyIdx[activeIndex]. With no
                    // skills the list and description are skipped.
                    if (this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount <= 0)
                        break; // 绘制当前选中技能的高亮

                    g.setColor(this.colors[4]);
                    g.fillRect(8, 10 + this.skillIndex * 20, 112, 20);

                    // 绘制技能列表（每行显示名称和MP消耗），如果超过6个只显示6个
                    g.setColor(0x000000);
                    // Works the same way as the item list: beyond six skills, a six-row window
                    // starts at skillOffset.
                    if (this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount > 6) {
                        for (int i = 0; i < 6; i++) {
                            g.drawString(
                                    this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].stats.skillIds[this.skillOffset + i]].name,
                                    8, 10 + i * 20, 20);
                            g.drawString(
                                    String.valueOf(this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].stats.skillIds[this.skillOffset + i]].mpCost),
                                    104, 10 + i * 20, 20);
                        }

                    } else {
                        // This branch reads skillIds[i] without adding skillOffset, which matches
                        // handleKey, where skillOffset changes only when there are more than six
                        // skills.
                        for (int i = 0; i < this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount; i++) {
                            g.drawString(
                                    this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].stats.skillIds[i]].name,
                                    8, 10 + i * 20, 20);
                            g.drawString(
                                    String.valueOf(this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].stats.skillIds[i]].mpCost),
                                    104, 10 + i * 20, 20);
                        } // 绘制当前选中技能的描述文字
                    }

                    // Adds skillOffset to skillIndex, so the description always matches the
                    // highlighted row in either list length.
                    g.drawString(
                            this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].stats.skillIds[this.skillOffset
                                    + this.skillIndex]].description,
                            8, 125, 20);

                    break;
                case 6: // 战斗胜利结算界面
                    // Each stage shows one screen. handleKey moves resultStage forward and applies
                    // the rewards as it goes.
                    switch (this.resultStage) {
                        case 0: // 显示胜利文字
                            DrawUtil.drawText(g, "战斗胜利", 0, 0);
                            break;
                        case 1: // 显示获得的经验值
                            DrawUtil.drawText(g, "经验值:  " + this.expGain,
                                    0, 0);
                            break;
                        case 2: // 显示获得的金币
                            DrawUtil.drawText(g, "金钱:  " + this.goldGain, 0,
                                    0);
                            break;
                        case 3: // 绘制战利品背景和边框
                            g.setColor(this.colors[0]);
                            g.drawRect(0, 2, 128, 144);
                            g.setColor(this.colors[1]);
                            g.drawRect(1, 3, 126, 142);
                            g.setColor(this.colors[2]);
                            g.drawRect(2, 4, 124, 140);
                            g.setColor(this.colors[3]);
                            g.fillRect(3, 5, 123, 139);

                            // 显示“战利品”标题
                            g.setColor(0x000000);
                            g.drawString("战利品", 64, 12, 17);

                            // 显示获得的道具（每行20像素）
                            for (int i = 0; i < this.resultCount; i++) {
                                // Draws the loot names collected in stage 2, one 20-pixel row
                                // each, centred on x 64.
                                g.drawString(this.resultLines[i], 64, 32 + i * 20, 17);
                            }
                            break;
                        case 4: // 逐条显示战斗结果
                            // Shows one level-up or skill message at a time. resultIndex stays
                            // below resultCount because handleKey steps it back after the last
                            // one.
                            DrawUtil.drawText(g, this.resultLines[this.resultIndex], 0, 0);
                            break;
                    }

                    break;
                case 7: // 战斗失败界面
                    DrawUtil.drawText(g, "战斗失败", 0, 0);
                    break;
                case 10: // 道具使用目标选择界面（选择对谁使用道具）
                    g.setColor(colors[0]);
                    g.drawRect(listPanelX, listPanelY, 64, 72);
                    g.setColor(colors[1]);
                    g.drawRect(1 + listPanelX, 1 + listPanelY, 62, 70);
                    g.setColor(colors[2]);
                    g.drawRect(2 + listPanelX, 2 + listPanelY, 60, 68);
                    g.setColor(colors[3]);
                    g.fillRect(3 + listPanelX, 3 + listPanelY, 59, 67);

                    // 绘制当前选中角色的高亮
                    g.setColor(colors[4]);
                    // Same layout as the enemy target list, with 20-pixel rows indexed by
                    // targetCursor.
                    g.fillRect(listX - 4, this.listY + this.targetCursor * 20, 52, 20);

                    // 在列表中显示所有可使用道具的角色名称
                    g.setColor(0x000000);
                    for (int i = 0; i < this.targetCount; i++) {
                        // targetIndices holds party indices, so each row names that member's
                        // stats.
                        g.drawString(this.party[this.targetIndices[i]].stats.name, listX, listY + i * 20, 20);
                    }
                    break;
            }

            // 如果正在播放 MP不足提示文字
            if (this.mpShortage)
                DrawUtil.drawText(g, "MP不足,无法使用", 0, 0);

            // 绘制逃跑结果提示
            if (this.escaping)
                switch (this.escapeResult) {
                    case 0: // 逃跑成功文字
                        DrawUtil.drawText(g, "逃跑成功", 0, 0);
                        break;
                    case 1: // 逃跑失败文字
                        DrawUtil.drawText(g, "逃跑失败", 0, 0);
                        break;
                }

            // Takes one 32 by 32 frame from the effect sheet, with effectFrame choosing the
            // horizontal offset. Frame 3, for example, starts at x 96.
            if (this.showEffect)
                DrawUtil.drawSprite(g, this.effectX, this.effectY, 32, 32, 32 * this.effectFrame, 0,
                        this.effectImage);

            if (this.showNumbers)
                DrawUtil.drawNumbers(g, this.effectX, this.effectY, this.effectWidth, this.effectFrames, numberImage2,
                        false);

            // Drawn last so the bars cover everything else. Each group is five 128 by 16 strips 32
            // pixels apart, and the second group sits in the gaps of the first.
            if (this.transitionIn || this.transitionOut) {
                g.setColor(0);
                for (int i = 0; i < visibleRows; i++) {
                    // 绘制第一组遮罩条
                    g.fillRect(leftOffsetX, leftOffsetY + i * 32, 128, 16);
                    // 绘制第二组遮罩条
                    g.fillRect(rightOffsetX, rightOffsetY + i * 32, 128, 16);
                }
            }
        } catch (Exception e) {

            // Catching here means a failed draw loses only this frame's picture, and the message
            // is printed to the console.
            System.out.println("绘制战斗失败" + e.toString());
        }
    }

    /**
     * 帧更新 （核心逻辑）
     * 根据当前状态机分支推进战斗流程
     */
    public final void update() {
        // Does nothing when the check value does not match.
        if (checkSeed6 != GuardTable.checks[6])
            return;
        try {
            // battleWon is never cleared here, so state is forced back to 6 on every frame.
            // battleLost is cleared after one use, so state 7 is set once and then held by the
            // fact that no other branch leaves it.
            if (this.battleWon)
                this.state = 6; // 胜利
            else if (this.battleLost) {
                this.battleLost = false;
                this.state = 7; // 失败
            }

            // Negating the offsets each frame makes the background alternate between two
            // positions. If both offsets are 0, nothing moves.
            if (this.animating) {
                this.offsetX = (byte) (-this.offsetX);
                this.offsetY = (byte) (-this.offsetY);
            }

            // The MP message also disappears on any key in handleKey. Otherwise it clears itself
            // after ten frames.
            if (this.mpShortage) {
                this.timer++;
                if (this.timer >= 10) {
                    this.timer = 0;
                    this.mpShortage = false;
                }
            }

            // While the escape message is showing, the transitions and the state machine below are
            // skipped entirely because of the return at the end of this block.
            if (this.escaping) {
                this.timer++;
                if (this.timer >= 10) {
                    this.timer = 0;
                    this.escaping = false;

                    // 根据逃跑结果决定后续操作
                    switch (this.escapeResult) {
                        case 0: // 逃跑成功：触发退场转场
                            this.transitionOut = true;
                            break;
                        // A failed escape cancels the member's action and passes control to the
                        // next living member's stored action, using the same hand-off as the end
                        // of an action in state 8.
                        case 1: // 逃跑失败：角色失去回合，切换到下一个存活角色
                            this.party[activePartyIdx[activeIndex]].actionState = 0; // 撤销行动
                            if (activeIndex < activePartyCount - 1) {
                                activeIndex++;
                                this.party[activePartyIdx[activeIndex]].actionState = this.party[activePartyIdx[activeIndex]].pendingAction;
                                this.state = this.party[activePartyIdx[activeIndex]].nextState;
                                turnActive = true;
                            } else {
                                // 所有队员行动完毕，转入敌人回合
                                collectActiveParty();
                                collectAliveEnemies();
                                if (aliveEnemyCount > 0) {
                                    this.party[activePartyIdx[activeIndex]].targetIndex = aliveEnemyIdx[0];
                                    enemyCursor = 0;
                                    activeIndex = 0;
                                    turnActive = false;
                                    attacking = true;
                                    this.enemies[aliveEnemyIdx[enemyCursor]].actionState = 5;
                                    this.state = 9; // 进入敌人行动状态
                                } else {
                                    this.battleWon = true;
                                }
                            }
                            break;
                    }
                }
                return;
            }

            // ============ 转场动画处理 ============
            // 入场转场：两组遮罩条分别向两侧滑出屏幕
            if (this.transitionIn) {
                if (this.rightOffsetX < 128)
                    rightOffsetX += 16;
                if (this.leftOffsetX > -128)
                    leftOffsetX -= 16;
                if (this.leftOffsetX <= -128 && this.rightOffsetX >= 128) {
                    this.transitionIn = false;
                    this.suspended = false; // 解除暂停
                }
                return;
            }

            // 退场转场：两组遮罩条滑回覆盖屏幕
            if (this.transitionOut) {
                if (leftOffsetX < 0)
                    leftOffsetX += 16;
                if (rightOffsetX > 0)
                    rightOffsetX -= 16;
                if (leftOffsetX >= 0 && rightOffsetX <= 0) {
                    this.finished = true; // 标记场景结束，可以切换下一个页面
                    // After a defeat, the game is told the battle has ended and the HP restore
                    // below is skipped.
                    if (7 == this.state) {
                        this.game.battleEnded = true; // 通知游戏状态战斗结束（战斗失败）
                        return;
                    }
                    // 可用道具的角色若HP为0，恢复为1
                    for (int i = 0; i < this.game.memberStats.length; i++) {
                        if (this.game.memberStats[i].canUseItem == 1 && this.game.memberStats[i].hp <= 0)
                            this.game.memberStats[i].hp = 1;
                    }
                }
                return;
            }

            // ============ 状态机更新 ============
            switch (this.state) {
                // Each call performs one load step, then increments loadStep and sleeps 100 ms, so
                // loading spans several frames. The check for 5 comes first, so that call only
                // switches to the menu and starts the entrance transition.
                case 0: // 加载状态 ---- 逐步加载资源，加载完成后切入菜单
                    if (5 == loadStep) {
                        // 加载完毕，触发入场转场
                        this.transitionIn = true;
                        this.state = 1;
                        this.menuIndex = 0;
                    }

                    // Step 0 loads the menu icon sheet and both number images. The number images
                    // are static, so every scene shares them.
                    if (0 == loadStep) { // 步骤0：加载菜单图标和数字图片
                        this.spriteImage = DrawUtil.loadImage("/image/fight_s.png");
                        numberImage1 = DrawUtil.loadImage("/image/number_1.png");
                        numberImage2 = DrawUtil.loadImage("/image/number_2.png");
                    } else if (1 == loadStep) { // 步骤1：加载战斗背景图片
                        this.bgImage = DrawUtil.loadImage(this.imagePath);
                    } else if (2 == loadStep) { // 步骤2：加载队伍数据，创建PartyMember对象
                        // loadParty fills PartyData, which supplies the member ids and the party
                        // size used below.
                        this.game.loadParty();
                        System.out.println("当前参战人数: " + PartyData.size);

                        this.partyIds = PartyData.ids;
                        this.partySize = PartyData.size;
                        this.party = new PartyMember[this.partySize];

                        for (int i = 0; i < this.partySize; i++) {
                            this.party[i] = new PartyMember(this.game);
                            this.party[i].memberId = this.partyIds[i];
                            this.party[i].slot = (byte) i;
                            // Each member's stats is the object taken from game.memberStats, so
                            // HP, experience and levels changed in battle are written to that
                            // object rather than to a separate battle copy.
                            this.party[i].stats = this.game.memberStats[this.party[i].memberId];
                        }

                        // The index array is sized for the whole party, because collectActiveParty
                        // fills only a prefix of it.
                        this.activePartyIdx = new byte[this.partySize];
                        collectActiveParty();

                        // Only the first living member waits for a command. Later members get
                        // actionState 7 one at a time as each earlier one finishes choosing.
                        this.party[this.activePartyIdx[0]].actionState = 7; // 等待指令
                    } else if (3 == loadStep) { // 步骤3：根据战斗类型生成敌人
                        // 特殊战斗：只有一个固定敌人
                        if (this.specialBattle) {
                            // A special battle has exactly one enemy, placed at (72, 20) and built
                            // from template specialEnemyId, so every per-enemy array has length 1.
                            this.enemyCount = 1;
                            this.enemyIds = new byte[1];
                            this.aliveEnemyIdx = new byte[1];
                            this.lootItems = new byte[1];
                            this.enemies = new Enemy[this.enemyCount];
                            this.enemies[0] = new Enemy(this.game);

                            // 使用指定的敌人数据模板初始化
                            this.enemies[0].alive = true;
                            this.enemies[0].slot = 0;
                            // Every field is copied from the template, so damage taken later
                            // changes only this Enemy and not EnemyTable.
                            this.enemies[0].hp = EnemyTable.templates[specialEnemyId].hp;
                            this.enemies[0].attack = EnemyTable.templates[specialEnemyId].attack;
                            this.enemies[0].defense = EnemyTable.templates[specialEnemyId].defense;
                            this.enemies[0].agility = EnemyTable.templates[specialEnemyId].agility;
                            this.enemies[0].name = EnemyTable.templates[specialEnemyId].name;
                            this.enemies[0].speed = EnemyTable.templates[specialEnemyId].speed;
                            this.enemies[0].gold = EnemyTable.templates[specialEnemyId].gold;
                            this.enemies[0].rewardItem = EnemyTable.templates[specialEnemyId].rewardItem;
                            this.enemies[0].exp = EnemyTable.templates[specialEnemyId].exp;
                            this.enemies[0].kind = EnemyTable.templates[specialEnemyId].kind;
                            this.enemies[0].magic = EnemyTable.templates[specialEnemyId].magic;
                            this.enemies[0].x = 72;
                            this.enemies[0].y = 20;
                        } else {
                            // 普通随机战斗：根据enemyGroup随机生成敌人
                            this.enemyCount = (byte) (DrawUtil.randomBelow(3) + 1);
                            System.out.println("敌人数目： " + this.enemyCount);

                            this.enemyIds = new byte[this.enemyCount];
                            this.aliveEnemyIdx = new byte[this.enemyCount];
                            this.lootItems = new byte[this.enemyCount];
                            this.enemies = new Enemy[this.enemyCount];
                            for (int i = 0; i < this.enemyCount; i++) {
                                this.enemies[i] = new Enemy(this.game);

                                // 随机选择一个可用的敌人模板（available != 0）
                                do {
                                    this.enemyIds[i] = (byte) DrawUtil.randomBelow(enemyGroup);
                                    System.out.println(
                                            "敌人Id： " + this.enemyIds[i]);
                                } while (EnemyTable.templates[this.enemyIds[i]].available == 0);

                                // 设置敌人属性
                                this.enemies[i].alive = true;
                                this.enemies[i].slot = (byte) i;
                                this.enemies[i].hp = EnemyTable.templates[this.enemyIds[i]].hp;
                                this.enemies[i].attack = EnemyTable.templates[this.enemyIds[i]].attack;
                                this.enemies[i].defense = EnemyTable.templates[this.enemyIds[i]].defense;
                                this.enemies[i].agility = EnemyTable.templates[this.enemyIds[i]].agility;
                                this.enemies[i].name = EnemyTable.templates[this.enemyIds[i]].name;
                                this.enemies[i].speed = EnemyTable.templates[this.enemyIds[i]].speed;
                                this.enemies[i].gold = EnemyTable.templates[this.enemyIds[i]].gold;
                                this.enemies[i].rewardItem = EnemyTable.templates[this.enemyIds[i]].rewardItem;
                                this.enemies[i].magic = EnemyTable.templates[this.enemyIds[i]].magic;
                                this.enemies[i].exp = EnemyTable.templates[this.enemyIds[i]].exp;
                                this.enemies[i].kind = EnemyTable.templates[this.enemyIds[i]].kind;

                                // 使用敌人类中预定义的坐标位置
                                this.enemies[i].x = Enemy.spriteX[this.enemies[i].slot];
                                this.enemies[i].y = Enemy.spriteY[this.enemies[i].slot];
                            }
                        }
                    }
                    // Runs after every step, including the step that switches to state 1.
                    this.loadStep++;
                    Thread.sleep(100L);
                    break;
                // State 8 alternates two phases. While turnActive, the acting member animates
                // until stepAction returns 1. While attacking, the targeted enemy animates its
                // reaction until stepAction returns 1, and then the next member goes.
                case 8: // 状态8：队员执行行动（攻击/技能/道具）
                    if (turnActive) {
                        if (this.party[this.activePartyIdx[this.activeIndex]].stepAction() == 1) {
                            switch (this.party[this.activePartyIdx[this.activeIndex]].actionKind) {
                                // Attack minus defense is clamped to at least 1. For example,
                                // attack 12 against defense 15 gives -3, which becomes 1.
                                case 1: // 普通攻击：计算伤害 = 攻击力 - 敌人防御力
                                    this.damage = this.party[this.activePartyIdx[this.activeIndex]].stats.attack - this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].defense;

                                    this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].pendingDamage = this.damage;
                                    // 最低伤害为1
                                    if (this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].pendingDamage < 1)
                                        this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].pendingDamage = 1;
                                    // Starts the enemy's hit reaction and swaps the flags, so
                                    // following frames take the attacking branch of this state.
                                    this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].actionState = 2; // 受击
                                    turnActive = false;
                                    attacking = true;
                                    break;
                                case 3: // 技能攻击：魔力 + 技能威力 - 敌人防御力
                                    // The skill is the one the member chose (skillId), not the
                                    // list cursor, which a later member may have moved. For
                                    // example, magic 8 plus power 10 against defense 5 gives 13,
                                    // and results below 1 become 1.
                                    this.damage = this.party[this.activePartyIdx[this.activeIndex]].stats.magic
                                            + this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].skillId].power - this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].defense;

                                    this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].pendingDamage = this.damage;
                                    if (this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].pendingDamage < 1)
                                        this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].pendingDamage = 1;
                                    this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].actionState = 2;
                                    turnActive = false;
                                    attacking = true;
                                    break;
                                // Kind 4 gives the enemy nothing to react to, so the turn passes
                                // on right away without an attacking phase.
                                case 4:
                                    if (this.activeIndex < this.activePartyCount - 1) {
                                        this.activeIndex++;
                                        // If the next member's chosen target died earlier this
                                        // round, that member is retargeted to the first living
                                        // enemy. When no enemy is left, the battle is won and the
                                        // frame ends.
                                        if (!this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].alive) {
                                            collectAliveEnemies();
                                            if (this.aliveEnemyCount <= 0) {
                                                this.battleWon = true;
                                                return;
                                            }
                                            this.party[this.activePartyIdx[this.activeIndex]].targetIndex = this.aliveEnemyIdx[0];
                                        }
                                        System.out.println("当前攻击敌人： " + this.party[this.activePartyIdx[this.activeIndex]].targetIndex);
                                        // The next member's stored action and stored state become
                                        // current, so its action starts playing on the next frame.
                                        this.party[this.activePartyIdx[this.activeIndex]].actionState = this.party[this.activePartyIdx[this.activeIndex]].pendingAction;
                                        this.state = this.party[this.activePartyIdx[this.activeIndex]].nextState;
                                        turnActive = true;
                                    } else {
                                        // After the last member acts, the lists are rebuilt and
                                        // the enemy turn starts in state 9, with the first living
                                        // enemy set to actionState 5.
                                        collectActiveParty();
                                        collectAliveEnemies();
                                        if (this.aliveEnemyCount > 0) {
                                            this.party[this.activePartyIdx[this.activeIndex]].targetIndex = this.aliveEnemyIdx[0];
                                            this.enemyCursor = 0;
                                            this.activeIndex = 0;
                                            turnActive = false;
                                            attacking = true;
                                            this.enemies[this.aliveEnemyIdx[this.enemyCursor]].actionState = 5;
                                            this.state = 9;
                                        } else {
                                            this.battleWon = true;
                                        }
                                    }
                                    break;
                            }
                        }
                    } else if (attacking && this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].stepAction() == 1) {
                        attacking = false;
                        if (this.activeIndex < this.activePartyCount - 1) {
                            this.activeIndex++;
                            if (!this.enemies[this.party[this.activePartyIdx[this.activeIndex]].targetIndex].alive) {
                                collectAliveEnemies();
                                if (this.aliveEnemyCount <= 0) {
                                    this.battleWon = true;
                                    return;
                                }
                                this.party[this.activePartyIdx[this.activeIndex]].targetIndex = this.aliveEnemyIdx[0];
                            }
                            System.out.println("当前攻击敌人： " + this.party[this.activePartyIdx[this.activeIndex]].targetIndex);

                            this.party[this.activePartyIdx[this.activeIndex]].actionState = this.party[this.activePartyIdx[this.activeIndex]].pendingAction;
                            this.state = this.party[this.activePartyIdx[this.activeIndex]].nextState;
                            turnActive = true;
                            // This break skips the enemy-turn setup below, which runs only when no
                            // member remains to act.
                            break;
                        }
                        collectActiveParty();
                        collectAliveEnemies();
                        if (this.aliveEnemyCount > 0) {
                            this.party[this.activePartyIdx[this.activeIndex]].targetIndex = this.aliveEnemyIdx[0];
                            this.enemyCursor = 0;
                            this.activeIndex = 0;
                            turnActive = false;
                            attacking = true;
                            this.enemies[this.aliveEnemyIdx[this.enemyCursor]].actionState = 5;
                            this.state = 9;
                        } else {
                            this.battleWon = true;
                        }
                    }
                    break;
                // State 9 mirrors state 8 with the sides swapped. attacking covers the acting
                // enemy's animation, and turnActive covers the struck member's reaction.
                case 9: // 状态9：敌人回合 - 敌人攻击队伍成员
                    if (attacking) {
                        if (this.enemies[this.aliveEnemyIdx[this.enemyCursor]].stepAction() == 1) {
                            switch (this.enemies[this.aliveEnemyIdx[this.enemyCursor]].actionKind) {
                                // actionKind chooses the formula. For any other kind, damage keeps
                                // its previous value and is only clamped below.
                                case 1: // 普通攻击：伤害 = 敌人攻击 - 队员防御
                                    this.damage = this.enemies[this.aliveEnemyIdx[this.enemyCursor]].attack
                                            - this.party[this.enemies[this.aliveEnemyIdx[this.enemyCursor]].targetIndex].stats.defense;
                                    break;
                                // The level added here comes from the static actorStats, not from
                                // the enemy or the target.
                                case 3: // 技能攻击：伤害 = 敌人攻击 + 等级 - 队员魔防
                                    this.damage = this.enemies[this.aliveEnemyIdx[this.enemyCursor]].attack + actorStats.level
                                            - this.party[this.enemies[this.aliveEnemyIdx[this.enemyCursor]].targetIndex].stats.magicDefense;
                                    break;
                            }
                            // Clamps to at least 1. For example, enemy attack 10 against defense
                            // 14 deals 1.
                            if (this.damage <= 0)
                                this.damage = 1; // 最低伤害1
                            // targetIndex holds a party index, so the member's pendingDamage is
                            // set and its actionState 2 plays the hit.
                            this.party[this.enemies[this.aliveEnemyIdx[this.enemyCursor]].targetIndex].pendingDamage = this.damage;
                            this.party[this.enemies[this.aliveEnemyIdx[this.enemyCursor]].targetIndex].actionState = 2;
                            attacking = false;
                            turnActive = true;
                        }
                    } else if (turnActive && this.party[this.enemies[this.aliveEnemyIdx[this.enemyCursor]].targetIndex].stepAction() == 1) {
                        turnActive = false;
                        // When more enemies remain, the next one in aliveEnemyIdx acts.
                        if (this.enemyCursor < this.aliveEnemyCount - 1) {
                            this.enemyCursor++;
                            // If the next enemy's target is in actionState 6, that enemy is
                            // retargeted to the first living member. If nobody is left, the battle
                            // is lost.
                            if (this.party[this.enemies[this.aliveEnemyIdx[this.enemyCursor]].targetIndex].actionState == 6) {
                                collectActiveParty();
                                if (this.activePartyCount <= 0) {
                                    this.battleLost = true;
                                    break;
                                }
                                this.enemies[this.aliveEnemyIdx[this.enemyCursor]].targetIndex = this.activePartyIdx[0];
                            }
                            this.enemies[this.aliveEnemyIdx[this.enemyCursor]].actionState = 6;
                            attacking = true;
                        } else {
                            // Once every living enemy has acted, a new round begins. Cursors reset
                            // to 0, the first living member waits for a command unless the battle
                            // is already lost, and the main menu opens at entry 0.
                            collectActiveParty();
                            this.enemyCursor = 0;
                            this.activeIndex = 0;
                            if (!this.battleLost)
                                this.party[this.activePartyIdx[this.activeIndex]].actionState = 7;
                            turnActive = false;
                            attacking = false;

                            this.state = 1;
                            this.menuIndex = 0;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("更新战斗失败" + e.toString());
        }
    }

    /** 重置转场和回合状态 */
    private void resetState() {
        if (checkSeed3 != GuardTable.checks[3])
            return;
        this.transitionIn = false;
        this.transitionOut = false;
        turnActive = false;
        attacking = false;

        this.leftOffsetX = 0;
        this.leftOffsetY = 0;
        this.rightOffsetX = 0;
        // Starting the second group 16 pixels lower makes the two groups interleave into a solid
        // cover, so the entrance transition has something to slide away.
        this.rightOffsetY = 16;

        this.suspended = true; // 战斗开始前先进入暂停状态
    }

    /**
     * 释放战斗场景资源
     */
    public final void unload() {
        if (checkSeed1 != GuardTable.checks[1])
            return;
        this.game.archive.release();

        for (int i = 0; i < this.enemies.length; i++) {
            this.enemies[i].release();
            this.enemies[i] = null;
        }
        this.enemies = null;
        this.aliveEnemyIdx = null;
        this.enemyIds = null;
        this.bgImage = null;
        // Music is released only for special battles that ended with battleEnded set. This check
        // has to come before game is nulled a few lines below.
        if (this.specialBattle && this.game.battleEnded) {
            this.game.music.release();
            this.game.music = null;
            this.specialBattle = false;
        }
        this.game = null;
        this.spriteImage = null;
        // These images are static, so clearing them also removes them for any other code that
        // reads them.
        numberImage1 = null;
        numberImage2 = null;
        this.partyIds = null;

        for (int i = 0; i < this.party.length; i++) {
            this.party[i].release();
            this.party[i] = null;
        }
        this.party = null;
        this.activePartyIdx = null;
        System.out.println("场景页面的资源释放");
        // Asks the VM to collect the released images and objects right away.
        System.gc();
    }

    /**
     * 键盘输入处理
     * 
     * @param key
     */
    public final void handleKey(int key) {
        // Does nothing when the check value does not match.
        if (checkSeed4 != GuardTable.checks[4])
            return;
        if (this.suspended)
            return; // 转场动画中不响应输入
        // Any key while the MP message is showing only dismisses it.
        if (this.mpShortage) {
            this.timer = 0;
            this.mpShortage = false;
            return;
        }
        switch (this.state) {
            case 1: // ===== 主菜单状态 =====
                switch (key) {
                    // Key 53 is the 5 key. The negative codes are device soft and select keys, and
                    // every confirm case in this method accepts all three.
                    case 53: // 5键确认：执行所选菜单项
                    case -22: // 确认键
                    case -20: // 确认键
                        switch (this.menuIndex) {
                            case 0: // 选择攻击：切换到目标选择界面（选择攻击目标）
                                // The alive list and the cursor must be rebuilt before state 2,
                                // because the target list draws from them.
                                collectAliveEnemies(); // 收集存活敌人列表，供目标选择使用

                                this.enemyCursor = 0; // 目标光标回到第一个敌人
                                this.state = 2; // 切换到目标选择状态
                                // returnState tells the back key in state 2 or 10 where to go.
                                // From the menu, that is state 1.
                                this.party[this.activePartyIdx[this.activeIndex]].returnState = 1;
                                break;
                            case 1: // 选择道具：切换到道具选择背包界面
                                this.game.openPanel(5, true); // 打开游戏面板

                                this.itemCursor = 0; // 初始化道具列表滚动位置
                                this.itemScroll = 0;
                                this.state = 3; // 切换到道具选择状态

                                this.party[this.activePartyIdx[this.activeIndex]].returnState = 1;
                                break;
                            case 2: // 选择技能：切换到技能选择界面

                                this.skillOffset = 0;
                                this.skillIndex = 0;
                                this.state = 4; // 切换到技能选择状态

                                this.party[this.activePartyIdx[this.activeIndex]].returnState = 1;
                                break;
                            // Option 3 stores action 10 with no target and moves on exactly as the
                            // other choices do, without opening a sub-screen.
                            case 3: // 选项3：行动编号10，无需选择目标
                                this.party[this.activePartyIdx[this.activeIndex]].returnState = 1;
                                this.party[this.activePartyIdx[this.activeIndex]].nextState = 8;
                                this.party[this.activePartyIdx[this.activeIndex]].pendingAction = 10;
                                this.party[this.activePartyIdx[this.activeIndex]].actionState = 0;

                                // The same hand-off appears after every completed choice. A member
                                // who is not last passes to the next living member and the menu.
                                // The last member restarts the order at 0 and begins playing
                                // stored actions in state 8.
                                if (this.activeIndex < this.activePartyCount - 1) { // 还有未选择行动的存活成员
                                    this.activeIndex++; // 切换到下一个存活成员
                                    this.party[this.activePartyIdx[this.activeIndex]].actionState = 7; // 设置等待指令
                                    this.state = 1;
                                    this.menuIndex = 0; // 重置菜单索引
                                } else {
                                    this.activeIndex = 0; // 所有成员已选择，从第一个开始执行
                                    this.party[this.activePartyIdx[this.activeIndex]].actionState = this.party[this.activePartyIdx[this.activeIndex]].pendingAction;
                                    this.state = this.party[this.activePartyIdx[this.activeIndex]].nextState; // 进入行动执行状态
                                    collectActiveParty(); // 重新收集存活成员
                                    turnActive = true; // 开始队员行动
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                        break;

                    // The cursor wraps around the four entries. Pressing down on entry 3 returns
                    // to 0, and pressing up on entry 0 goes to 3.
                    case -6: // 光标下移
                    case 56: // 8键：光标下移
                        this.menuIndex++;

                        if (this.menuIndex > this.menuOptions.length - 1)
                            this.menuIndex = 0; // 循环到第一项
                        break;
                    case -1: // 光标上移
                    case 50: // 2键：光标上移
                        this.menuIndex--;

                        if (this.menuIndex < 0)
                            this.menuIndex = (byte) (this.menuOptions.length - 1); // 循环到最后一项
                        break;
                }

                return;

            case 2: // 目标选择：攻击/技能目标
                switch (key) {
                    case -20: // 确认键：选择攻击目标
                    case -22: // 确认键
                    case 53: // 5键确认
                        // menuIndex tells a normal attack (0) from a skill (2). It stays 2 while
                        // the skill list is open, because state 4 does not change it.
                        switch (this.menuIndex) {
                            case 0: // 主菜单攻击：普通攻击
                                // The target is stored as an enemies index, looked up through
                                // aliveEnemyIdx at the cursor row.
                                this.party[this.activePartyIdx[this.activeIndex]].targetIndex = this.aliveEnemyIdx[this.enemyCursor];
                                this.party[this.activePartyIdx[this.activeIndex]].pendingAction = 1;

                                this.party[this.activePartyIdx[this.activeIndex]].actionState = 0;
                                this.party[this.activePartyIdx[this.activeIndex]].nextState = 8;
                                if (this.activeIndex < this.activePartyCount - 1) {
                                    this.activeIndex++;
                                    this.party[this.activePartyIdx[this.activeIndex]].actionState = 7;
                                    this.state = 1;
                                    this.menuIndex = 0;
                                    return;
                                }
                                this.activeIndex = 0;
                                this.party[this.activePartyIdx[this.activeIndex]].actionState = this.party[this.activePartyIdx[this.activeIndex]].pendingAction;
                                this.state = this.party[this.activePartyIdx[this.activeIndex]].nextState;
                                turnActive = true;

                                return;

                            case 2: // 主菜单技能：选择技能目标
                                this.party[this.activePartyIdx[this.activeIndex]].targetIndex = this.aliveEnemyIdx[this.enemyCursor];

                                this.party[this.activePartyIdx[this.activeIndex]].pendingAction = 3; // 技能攻击
                                this.party[this.activePartyIdx[this.activeIndex]].actionState = 0;
                                this.party[this.activePartyIdx[this.activeIndex]].nextState = 8;
                                if (this.activeIndex < this.activePartyCount - 1) {
                                    this.activeIndex++;
                                    this.party[this.activePartyIdx[this.activeIndex]].actionState = 7;
                                    this.state = 1;
                                    this.menuIndex = 0;
                                    return;
                                }
                                this.activeIndex = 0;
                                this.party[this.activePartyIdx[this.activeIndex]].actionState = this.party[this.activePartyIdx[this.activeIndex]].pendingAction;
                                this.state = this.party[this.activePartyIdx[this.activeIndex]].nextState;
                                turnActive = true;
                                break;
                            default:
                                break;
                        }

                        break;
                    // Returns to the screen that opened this list: 1 from the menu, or 4 from the
                    // skill list.
                    case -21: // 返回上一界面
                        this.state = this.party[this.activePartyIdx[this.activeIndex]].returnState;
                        break;
                    case -6: // 光标下移
                    case 56: // 8键：光标下移
                        // The cursor wraps within the living enemies. With 3 alive, pressing down
                        // on row 2 goes to row 0.
                        this.enemyCursor++;
                        if (this.enemyCursor > this.aliveEnemyCount - 1)
                            this.enemyCursor = 0;
                        break;
                    case -1: // 光标上移
                    case 50: // 2键：光标上移
                        this.enemyCursor--;
                        if (this.enemyCursor < 0)
                            this.enemyCursor = (byte) (this.aliveEnemyCount - 1);
                        break;
                }

                return;

            case 3: // 道具选择：带滚动的道具背包列表
                switch (key) {
                    case -20: // 确认键：选择要使用的道具
                    case -22: // 确认键
                    case 53: // 5键确认
                        // Confirm does nothing with an empty inventory.
                        if (this.game.itemCount <= 0)
                            return;
                        collectTargets(); // 收集可使用道具的成员列表
                        // usedItem keeps the item's id, not its slot, so later scrolling does not
                        // change which item was chosen.
                        this.party[this.activePartyIdx[this.activeIndex]].usedItem = this.game.items[this.game.itemSlots[this.itemCursor + this.itemScroll]].id;
                        this.state = 10; // 切换到道具目标选择状态
                        this.party[this.activePartyIdx[this.activeIndex]].returnState = 3;
                        break;
                    case -21: // 返回主菜单
                        this.state = 1;
                        break;
                    case -6: // 光标下移
                    case 56: // 8键：光标下移
                        // With more than six items, the cursor first moves inside the six-row
                        // window, then the window scrolls, and at the very bottom both reset to
                        // the top. For example, with 8 items, cursor 5 and scroll 2 is the last
                        // row.
                        if (this.game.itemCount > 6) {
                            if (this.itemCursor < 5) {
                                this.itemCursor++;
                                return;
                            }
                            if (this.itemScroll < this.game.itemCount - 6) {
                                this.itemScroll++;
                                return;
                            }
                            this.itemScroll = 0; // 翻到头了，回到第一页
                            this.itemCursor = 0;
                            return;
                        }
                        this.itemCursor++;
                        if (this.itemCursor > this.game.itemCount - 1)
                            this.itemCursor = 0; // 循环到第一项
                        break;
                    case -1: // 光标上移
                    case 50: // 2键：光标上移
                        // Pressing up on the first row of the first page jumps to the last row of
                        // the last page. For example, with 8 items that is cursor 5 with scroll 2,
                        // which is item row 7.
                        if (this.game.itemCount > 6) {
                            if (this.itemCursor > 0) {
                                this.itemCursor--;
                                return;
                            }
                            if (this.itemScroll > 0) {
                                this.itemScroll--;
                                return;
                            }
                            this.itemCursor = 5; // 翻到头了，跳到最后一页最后行
                            this.itemScroll = (byte) (this.game.itemCount - 6); // 跳到最后一项
                            return;
                        }
                        // With six items or fewer, the cursor wraps within the list and no
                        // scrolling happens.
                        this.itemCursor--;
                        if (this.itemCursor < 0)
                            this.itemCursor = (byte) (this.game.itemCount - 1); // 循环到最后一项
                        break;
                }

                return;

            case 4: // 技能选择：带滚动的技能列表
                switch (key) {
                    case -20: // 确认键：选择技能
                    case -22: // 确认键
                    case 53: // 5键确认
                        // Confirm does nothing if the member has no skills.
                        if (this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount <= 0) // 没有可用技能，直接返回
                            return;
                        // 检查MP是否足够，不足则显示提示
                        if (this.party[this.activePartyIdx[this.activeIndex]].stats.mp < this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].stats.skillIds[this.skillIndex
                                + this.skillOffset]].mpCost) {
                            this.mpShortage = true; // 显示MP不足提示
                            return;
                        }

                        // Only target type 0 (one enemy) opens a screen. For any other type the
                        // key is taken but the state does not change.
                        switch (this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].stats.skillIds[this.skillIndex
                                + this.skillOffset]].target) {
                            case 0: // 以敌人为目标：进入目标选择
                                collectAliveEnemies();
                                this.enemyCursor = 0;
                                // The chosen skill's id is saved on the member now, so state 8
                                // computes damage from it even after the list cursor has moved.
                                this.party[this.activePartyIdx[this.activeIndex]].skillId = this.game.skills[this.party[this.activePartyIdx[this.activeIndex]].stats.skillIds[this.skillIndex
                                        + this.skillOffset]].id;
                                this.state = 2; // 切换到目标选择状态
                                this.party[this.activePartyIdx[this.activeIndex]].returnState = 4;
                                break;
                        }
                        break;

                    case -21: // 返回主菜单
                        this.state = 1;
                        break;
                    case -6: // 光标下移
                    case 56: // 8键：光标下移
                        // Paging and wrapping work exactly as in the item list, but with
                        // skillCount in place of itemCount.
                        if (this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount > 6) {
                            if (this.skillIndex < 5) {
                                this.skillIndex++;
                                return;
                            }
                            if (this.skillOffset < this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount - 6) {
                                this.skillOffset++;
                                return;
                            }
                            this.skillIndex = 0; // 翻到头了，回到第一页
                            this.skillOffset = 0;
                            return;
                        }
                        this.skillIndex++;
                        if (this.skillIndex > this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount - 1)
                            this.skillIndex = 0;
                        break;
                    case -1: // 光标上移
                    case 50: // 2键：光标上移
                        if (this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount > 6) {
                            if (this.skillIndex > 0) {
                                this.skillIndex--;
                                return;
                            }
                            if (this.skillOffset > 0) {
                                this.skillOffset--;
                                return;
                            }
                            this.skillIndex = 5; // 翻到头了，跳到最后一页最后行
                            this.skillOffset = (byte) (this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount - 6); // 跳到最后一项
                            return;
                        }
                        this.skillIndex--;
                        if (this.skillIndex < 0)
                            this.skillIndex = (byte) (this.party[this.activePartyIdx[this.activeIndex]].stats.skillCount - 1);
                        break;
                }

                return;

            // Each confirm or back key moves the victory screen forward one stage, and rewards are
            // applied when stages are left.
            case 6: // 战斗胜利：逐条显示结果，按确认继续
                switch (key) {
                    case -20: // 确认键：继续显示下一条结果
                    case -21: // 返回键：继续显示下一条结果
                    case -22: // 确认键：继续显示下一条结果
                    case 53: // 5键：继续显示下一条结果
                        switch (this.resultStage) {
                            case 0: // 阶段0：显示胜利文字，按确认后进入经验分配
                                this.resultStage = 1;
                                return;

                            case 1: // 阶段1：显示经验值，按确认后进入金币结算
                                this.resultStage = 2;
                                // Experience goes only to members alive at this moment, and each
                                // of them receives the full expGain rather than a share.
                                collectActiveParty();
                                for (int i = 0; i < this.activePartyCount; i++) // 每个存活成员都获得全部经验值
                                    this.party[this.activePartyIdx[i]].stats.exp += this.expGain;

                                return;
                            case 2: // 阶段2：显示金币，计算并显示掉落道具，按确认后进入升级检查
                                // Gold and loot are applied when leaving stage 2. Each entry of
                                // lootItems that is not -1 adds one to that item and one line
                                // to resultLines. There are at most three enemies, so at most
                                // three lines fill its four slots.
                                Wallet.gold += this.goldGain; // 将金币累加到钱包

                                // 计算实际获得的道具（selectedItems不是-1的才算有效掉落）
                                this.resultCount = 0; // 构建掉落道具显示文本
                                for (int i = 0; i < this.lootItems.length; i++) {
                                    if (this.lootItems[i] != -1) {
                                        this.game.items[this.lootItems[i]].count++;
                                        this.resultLines[this.resultCount++] = this.game.items[this.lootItems[i]].name;
                                    }
                                }
                                collectActiveParty();
                                this.resultStage = 3; // 进入下一阶段
                                return;
                            case 3:
                                // 阶段3-4：逐条显示升级和学习技能消息，按确认切换
                                this.resultCount = 0; // 构建升级和技能学习消息列表
                                this.resultIndex = 0; // 从第一条开始显示
                                this.resultStage = 4; // 逐条显示升级和技能学习消息
                                // Two lines per living member cover the worst case of one level-up
                                // line plus one skill line each. For example, three members get
                                // six slots.
                                this.resultLines = new String[this.activePartyCount * 2]; // 重分配resultLines数组：最多每人升级+技能学习 = 2条
                                for (int idx = 0; idx < this.activePartyCount; idx++) {
                                    // A member levels up at most once per battle, however far exp
                                    // goes past nextExp. The new threshold then comes from
                                    // expTable at the new level.
                                    if (this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].exp < this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].nextExp)
                                        continue;
                                    this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].level++;
                                    this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].nextExp = PartyData.expTable[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].level];
                                    this.resultLines[this.resultCount++] = this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].name + "升级了";

                                    // 根据角色ID应用属性成长，并检查技能学习
                                    switch (this.party[this.activePartyIdx[idx]].memberId) {
                                        // The single value growthA[0] is added to all six base
                                        // stats. The two recalc calls then refresh the values
                                        // derived from them.
                                        case 0: // 角色A成长：使用PartyData.growthA数组
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].maxHp += PartyData.growthA[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].maxMp += PartyData.growthA[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].strength += PartyData.growthA[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].intellect += PartyData.growthA[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].wisdom += PartyData.growthA[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].speed += PartyData.growthA[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].recalcAttributes();
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].recalcDerived();
                                            // learnable is indexed by the new level. A nonzero
                                            // entry raises skillCount by one, which reveals the
                                            // next entry of skillIds, and the message names that
                                            // skill.
                                            if (PartyData.learnable[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].level] != 0)// 检查新技能解锁
                                            {
                                                this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillCount++;
                                                this.resultLines[this.resultCount++] = this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].name + "习得" + this.game.skills[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillIds[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillCount - 1]].name;
                                            }
                                            break;
                                        case 1: // 角色B成长：使用PartyData.growthB数组
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].maxHp += PartyData.growthB[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].maxMp += PartyData.growthB[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].strength += PartyData.growthB[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].intellect += PartyData.growthB[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].wisdom += PartyData.growthB[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].speed += PartyData.growthB[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].recalcAttributes();
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].recalcDerived();
                                            if (PartyData.learnable[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].level] != 0) {
                                                this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillCount++;
                                                this.resultLines[this.resultCount++] = this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].name + "习得" + this.game.skills[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillIds[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillCount - 1]].name;
                                            }
                                            break;
                                        // Member 2 also learns at a learnable level, but only up
                                        // to level 19.
                                        case 2: // 角色C成长：使用PartyData.growthC数组，Lv19以上不再学习技能
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].maxHp += PartyData.growthC[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].maxMp += PartyData.growthC[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].strength += PartyData.growthC[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].intellect += PartyData.growthC[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].wisdom += PartyData.growthC[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].speed += PartyData.growthC[0];
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].recalcAttributes();
                                            this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].recalcDerived();
                                            if (PartyData.learnable[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].level] != 0
                                                    && this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].level <= 19) {
                                                this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillCount++;
                                                this.resultLines[this.resultCount++] = this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].name + "习得" + this.game.skills[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillIds[this.game.memberStats[this.party[this.activePartyIdx[idx]].memberId].skillCount - 1]].name;
                                            }
                                    }
                                }
                                // With no level-up messages, the exit transition starts right
                                // away. Setting resultStage back to 3 keeps the loot screen drawn
                                // instead of indexing the empty message list.
                                if (this.resultCount == 0) { // 没有升级/学习消息，直接退场
                                    this.transitionOut = true; // 触发退场转场
                                    this.resultStage = 3;
                                    return;
                                }
                                return;

                            case 4: // 阶段4：每按一次确认键前进一条消息
                                // Each press shows the next message. After the last one the exit
                                // starts and resultIndex steps back, so the last message stays
                                // drawn. For example, with 2 messages, 1 becomes 2 and then
                                // returns to 1.
                                this.resultIndex++;
                                if (this.resultIndex >= this.resultCount) // 如果显示完所有消息，触发退场转场
                                {
                                    this.transitionOut = true;
                                    this.resultIndex--;
                                }
                                return;
                        }
                        return;
                }
                return;

            // After a defeat, any confirm or back key starts the exit transition, and update then
            // sets game.battleEnded.
            case 7: // ===== 战斗失败：按确认键退场 =====
                switch (key) {
                    case -20: // 确认键：触发退场转场
                    case -21: // 返回键：触发退场转场
                    case -22: // 确认键：触发退场转场
                    case 53: // 5键确认：触发退场转场
                        this.transitionOut = true;
                        break;
                }
                return;

            case 10: // ===== 道具目标选择：选择对谁使用道具 =====
                switch (key) {
                    case -20: // 确认键：使用道具，然后下一人行动
                    case -22: // 确认键：使用道具，然后下一人行动
                    case 53: // 5键确认：使用道具，然后下一人行动
                        // Proceeds only if the menu still points at items (1). The item's count
                        // goes down when the target is chosen, before the action plays in state 8.
                        switch (this.menuIndex) {
                            case 1: // 使用道具：减少道具数量，设置对目标的道具使用行动

                                this.game.items[this.game.itemSlots[this.itemCursor + this.itemScroll]].count--;

                                // itemTarget receives the party index of the chosen target, while the
                                // item itself was stored in usedItem in state 3.
                                this.party[this.activePartyIdx[this.activeIndex]].itemTarget = this.targetIndices[this.targetCursor]; // 将选中成员作为道具使用目标
                                // Action 4 is the kind that state 8 finishes without an enemy
                                // reaction.
                                this.party[this.activePartyIdx[this.activeIndex]].pendingAction = 4; // 道具使用操作
                                this.party[this.activePartyIdx[this.activeIndex]].actionState = 0;
                                this.party[this.activePartyIdx[this.activeIndex]].nextState = 8;

                                // Uses the same hand-off as the other choices, moving to the next
                                // living member or starting playback from the first.
                                if (this.activeIndex < this.activePartyCount - 1) {// 还有未选择行动的存活成员
                                    this.activeIndex++; // 切换到下一个存活成员
                                    this.party[this.activePartyIdx[this.activeIndex]].actionState = 7; // 设置等待指令
                                    this.state = 1;// 回到主菜单并重置菜单索引
                                    this.menuIndex = 0;
                                } else {
                                    // 所有成员已选择，从第一个开始执行
                                    this.activeIndex = 0;
                                    this.party[this.activePartyIdx[this.activeIndex]].actionState = this.party[this.activePartyIdx[this.activeIndex]].pendingAction;
                                    this.state = this.party[this.activePartyIdx[this.activeIndex]].nextState;// 进入行动执行状态
                                    turnActive = true; // 开始队员行动
                                }
                            default:
                                break;
                        }

                        return;
                    // Goes back to state 3, the item list that opened this screen.
                    case -21: // 返回上一界面
                        this.state = this.party[this.activePartyIdx[this.activeIndex]].returnState;
                        break;
                    case -6: // 光标下移
                    case 56: // 8键：光标下移
                        // The cursor wraps within the members gathered by collectTargets.
                        this.targetCursor++;
                        if (this.targetCursor > this.targetCount - 1)
                            this.targetCursor = 0;
                        break;
                    case -1: // 光标上移
                    case 50: // 2键：光标上移
                        this.targetCursor--;
                        if (this.targetCursor < 0)
                            this.targetCursor = (byte) (this.targetCount - 1);
                        break;
                }

                break;
        }
    }

    /**
     * 收集存活敌人列表
     */
    private void collectAliveEnemies() {
        // Does nothing when the check value does not match. Otherwise it rebuilds the alive prefix
        // in slot order and marks the battle won when it finds none. An exception is printed and
        // leaves the list partly rebuilt.
        if (checkSeed0 != GuardTable.checks[0])
            return;
        try {
            this.aliveEnemyCount = 0; // 遍历所有敌人，将存活的敌人索引加入列表
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i].alive)
                    this.aliveEnemyIdx[this.aliveEnemyCount++] = (byte) i;
            }
            if (this.aliveEnemyCount == 0) { // 如果没有存活敌人，标记战斗胜利
                this.battleWon = true;
            }
        } catch (Exception e) {
            System.out.println("整理敌人失败" + e.toString());
        }
    }

    /** 收集HP大于0的队伍成员列表 */
    public final void collectActiveParty() {
        // Does nothing when the check value does not match. Otherwise it rebuilds activePartyIdx
        // from members with HP above 0 in party order, and marks the battle lost when it finds
        // none.
        if (checkSeed6 != GuardTable.checks[6])
            return;
        try {
            this.activePartyCount = 0;
            for (int i = 0; i < this.party.length; i++) {
                if (this.party[i].stats.hp > 0)
                    this.activePartyIdx[this.activePartyCount++] = (byte) i;
            }

            if (this.activePartyCount == 0)
                this.battleLost = true;
        } catch (Exception e) {
            System.out.println("整理角色失败" + e.toString());
        }
    }

    /** 收集可以使用道具的成员列表（canUseItem标志为1的角色） */
    private void collectTargets() {
        // Does nothing when the check value does not match. Otherwise it resets the target cursor
        // and gathers members by canUseItem alone, without checking HP, so a member at 0 HP can
        // still be chosen.
        if (checkSeed0 != GuardTable.checks[0])
            return;
        try {
            this.targetCount = 0;
            this.targetCursor = 0;
            for (int i = 0; i < this.party.length; i++) {
                if (this.party[i].stats.canUseItem == 1)
                    this.targetIndices[this.targetCount++] = (byte) i;
            }

        } catch (Exception e) {
            System.out.println("整理使用道具的角色失败" + e.toString());
        }
    }
}
