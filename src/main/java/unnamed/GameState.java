/*
 * The game's canvas and loop thread: each 50 ms tick updates under the canvas lock, then repaints
 * and waits for the paint to finish. paint and keyPressed take the same lock, so a key or a paint
 * never runs in the middle of an update. Every path routes to the help screen while it is set,
 * else the battle, else the current scene, and setScreen swaps scenes by releasing the old one and
 * loading the new. The party, skills and item tables built by newGameData live here, and
 * loadSavedGame fills them in place from the record GameSession.save writes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game: the canvas whose loop updates, paints and hands keys to the help screen while it is
 * set, else the battle while it is set, else the current scene. It holds the game's data.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * Record store name shared by save and load.
     */
    public static final String recordStoreName = "save";

    /**
     * Clearing it ends the loop after the current tick.
     */
    public boolean running;
    private Scene current;                 // 当前场景

    public GameSession session = new GameSession();
    public MovieScreen movie = new MovieScreen();
    public WorldScreen worldScreen = new WorldScreen();
    public HelpScreen helpScreen;
    public BattleScene battle;
    public boolean battleEnded;            // 战斗失败，回到标题

    public LoadingScreen loadingScreen;
    public ResourceArchive archive;        // 场景资源包
    public ResourceArchive resources;      // 对话资源包
    public SoundPlayer audio = new SoundPlayer();
    public SoundPlayer music = new SoundPlayer();
    public SoundPlayer soundPlayer = new SoundPlayer();
    public boolean pendingSwitch, pendingLoad;

    public Stage stage = new Stage();
    public BattleStats[] memberStats;
    public Skill[] skills;
    public Item[] consumables, weapons, armors, accessories, keyItems;

    public Item[] items;                   // 战斗中的道具表（表 5）
    public byte[] itemSlots;               // 战斗道具列表：拥有的道具下标
    public byte itemCount;
    public byte[] resultOrder;             // itemsOfType 选出的下标
    public byte resultCount;

    public GameState() {
        // These scenes exist before any setScreen call, so they get the game here; setScreen sets
        // it again when one is shown.
        this.session.game = this;
        this.movie.game = this;
        this.worldScreen.game = this;
    }

    /** Starts the loop on the title menu. */
    public void start() {
        // The title is set as the current scene before the thread starts, so the first update has
        // a scene.
        this.showTitle();
        this.running = true;
        new Thread(this).start();
    }

    public void run() {
        while (this.running) {
            synchronized (this) {
                this.update();
            }
            this.repaint();
            // serviceRepaints blocks until paint returns, so each tick paints once before it
            // sleeps.
            this.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the loop thread.
                return;
            }
        }
    }

    private void update() {
        try {
            if (this.helpScreen != null) {
                this.helpScreen.update();
            } else if (this.battle != null) {
                this.battle.update();
                // A finished battle is unloaded and dropped in the same tick, so the next tick
                // goes back to the scene.
                if (this.battle.finished) {
                    this.battle.unload();
                    this.battle = null;
                    // battleEnded marks a lost battle, which returns to the title.
                    if (this.battleEnded) {
                        this.battleEnded = false;
                        this.showTitle();
                    }
                }
            } else {
                this.current.update();
            }
        } catch (Exception e) {
            System.out.println("更新游戏失败" + e.toString());
        }
    }

    protected synchronized void paint(Graphics g) {
        // The whole canvas is cleared to black before the routed screen draws.
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.helpScreen != null) {
            this.helpScreen.paint(g);
        } else if (this.battle != null) {
            this.battle.draw(g);
        } else {
            this.current.paint(g);
        }
    }

    protected synchronized void keyPressed(int key) {
        try {
            if (this.helpScreen != null) {
                this.helpScreen.keyPressed(key);
            } else if (this.battle != null) {
                this.battle.handleKey(key);
            } else {
                this.current.keyPressed(key);
            }
        } catch (Exception e) {
            System.out.println("按键处理失败" + e.toString());
        }
    }

    /** Releases the current scene, then loads the new one. */
    public void setScreen(Scene scene) {
        if (this.current != null) {
            // The old scene is released before the new one loads.
            this.current.release();
        }
        this.current = scene;
        // game is set before load, which uses it.
        scene.game = this;
        scene.load();
    }

    /** 回到标题菜单 */
    public void showTitle() {
        this.setScreen(new MenuScreen());
    }

    /** Builds the party, skills, items and gold a new game starts with. */
    public void newGameData() {
        // A new game starts with a fresh stage and music player.
        this.stage = new Stage();
        this.music = new SoundPlayer();
        Wallet.gold = 300;
        this.skills = new Skill[]{
                new Skill(0, "斩击", 3, 8, 0, "用剑重击一个敌人"),
                new Skill(1, "回旋斩", 6, 16, 0, "挥剑横扫"),
                new Skill(2, "裂地", 10, 26, 0, "剑气震裂地面"),
                new Skill(3, "火球", 4, 12, 0, "火焰烧灼敌人"),
                new Skill(4, "冰锥", 7, 20, 0, "寒冰刺穿敌人"),
                new Skill(5, "雷击", 12, 32, 0, "召来天雷"),
                new Skill(6, "铁拳", 2, 6, 0, "一记重拳"),
                new Skill(7, "连打", 5, 14, 0, "连续出拳"),
                new Skill(8, "气功", 9, 24, 0, "以气伤敌"),
        };
        // Each member starts knowing only the first of its three skills, as skillCount is 1.
        this.memberStats = new BattleStats[]{
                this.member("阿青", "剑客", 0, 60, 10, 12, 4, 6, 8, new byte[]{0, 1, 2}),
                this.member("小雨", "法师", 1, 40, 30, 6, 12, 10, 6, new byte[]{3, 4, 5}),
                this.member("石头", "武僧", 2, 80, 12, 14, 3, 5, 10, new byte[]{6, 7, 8}),
        };
        this.consumables = new Item[]{
                new Item(0, "面包", "恢复生命20", 10, 5, 20, -1, 2),
                new Item(1, "清水", "恢复法力10", 15, 6, 10, -1, 0),
                new Item(2, "旧地图", "村长给的地图", 0, 4, 0, -1, 0),
        };
        this.weapons = new Item[]{
                new Item(0, "铁剑", "剑客用，攻击+5", 60, 0, 5, 0, 1),
                new Item(1, "钢剑", "剑客用，攻击+10", 150, 0, 10, 0, 0),
                new Item(2, "木杖", "法师用，攻击+3", 50, 0, 3, 1, 1),
                new Item(3, "铁拳套", "武僧用，攻击+6", 80, 0, 6, 2, 0),
        };
        this.armors = new Item[]{
                new Item(0, "布衣", "防御+2", 30, 1, 2, -1, 1),
                new Item(1, "皮甲", "防御+5", 90, 1, 5, -1, 0),
                new Item(2, "铁甲", "剑客用，防御+9", 200, 1, 9, 0, 0),
                new Item(3, "草鞋", "防御+1", 20, 2, 1, -1, 1),
                new Item(4, "皮靴", "防御+3", 70, 2, 3, -1, 0),
        };
        this.accessories = new Item[]{
                new Item(0, "护身符", "防御+2", 100, 3, 2, -1, 1),
                new Item(1, "玉佩", "防御+4", 250, 3, 4, -1, 0),
        };
        this.keyItems = new Item[]{
                new Item(0, "药草", "恢复生命30", 20, 5, 30, -1, 3),
                new Item(1, "灵药", "恢复生命80", 60, 5, 80, -1, 0),
                new Item(2, "魔水", "恢复法力20", 40, 6, 20, -1, 1),
                new Item(3, "仙露", "恢复法力50", 90, 6, 50, -1, 0),
                new Item(4, "大还丹", "恢复生命200", 200, 5, 200, -1, 0),
        };
        // The battle's item list starts on the key items table.
        this.items = this.keyItems;
    }

    private BattleStats member(String name, String job, int jobId, int hp, int mp, int strength, int intellect,
                               int wisdom, int speed, byte[] skillIds) {
        BattleStats m = new BattleStats(this);
        m.name = name;
        m.jobName = job;
        m.jobId = (byte) jobId;
        m.hp = m.maxHp = hp;
        m.mp = m.maxMp = mp;
        m.strength = strength;
        m.intellect = intellect;
        m.wisdom = wisdom;
        m.speed = speed;
        // nextExp is looked up in expTable at the member's level, 1 at this point.
        m.nextExp = PartyData.expTable[m.level];
        m.skillIds = skillIds;
        m.skillCount = 1;
        // No slot is worn yet (all -1), so for example 阿青 gets attack 12 and defense 8 / 2 = 4.
        m.refresh();
        return m;
    }

    /** Reads the saved game back: the one reader of the record that GameSession.save writes. */
    public void loadSavedGame() {
        RecordStore rs = null;
        try {
            // The store is created if absent; with no record, getRecord throws before any field is
            // changed and the failure is only printed.
            rs = RecordStore.openRecordStore(recordStoreName, true);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            Wallet.gold = in.readInt();
            GameVars.partySize = in.readByte();
            // readFully fills the existing arrays, so their lengths decide how many bytes are
            // read.
            in.readFully(GameVars.partyOrder);
            in.readFully(PartyData.storyFlags);
            in.readFully(PartyData.worldFlags);
            in.readFully(PartyData.npcFlags);
            this.stage.world.worldId = in.readByte();
            this.stage.world.regionId = in.readByte();
            SceneLink s = this.stage.scene;
            s.mapId = in.readShort();
            s.sceneId = in.readShort();
            s.startX = in.readShort();
            s.startY = in.readShort();
            s.endX = in.readShort();
            s.endY = in.readShort();
            s.direction = in.readByte();
            // Reads into the existing memberStats and item tables, so newGameData must have built
            // them first.
            for (int i = 0; i < this.memberStats.length; i++) {
                BattleStats m = this.memberStats[i];
                m.level = in.readByte();
                m.hp = in.readInt();
                m.maxHp = in.readInt();
                m.mp = in.readInt();
                m.maxMp = in.readInt();
                m.exp = in.readInt();
                m.nextExp = in.readInt();
                m.strength = in.readInt();
                m.intellect = in.readInt();
                m.wisdom = in.readInt();
                m.speed = in.readInt();
                m.skillCount = in.readByte();
                for (int slot = 0; slot < 4; slot++) {
                    // Slot bytes of -1 leave the slot empty.
                    m.wear(slot, in.readByte());
                }
                // attack, defense and the slot names are not in the record, so refresh rebuilds
                // them.
                m.refresh();
            }
            Item[][] tables = {this.consumables, this.weapons, this.armors, this.accessories, this.keyItems};
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < tables[t].length; i++) {
                    tables[t][i].count = in.readInt();
                }
            }
            // The session loads this scene next.
            this.session.sceneId = s.sceneId;
        } catch (Exception e) {
            System.out.println("读取进度失败" + e.toString());
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /** SetPlayer 之后按新等级刷新成员 */
    public void refreshParty() {
        for (int i = 0; i < this.memberStats.length; i++) {
            // nextExp is recomputed from the level; exp itself is kept.
            this.memberStats[i].nextExp = PartyData.expTable[this.memberStats[i].level];
            this.memberStats[i].refresh();
        }
    }

    /** The battle party is the party as the party menu lists it. */
    public void loadParty() {
        // The battle party takes the first partySize ids of the menu's order.
        PartyData.size = GameVars.partySize;
        PartyData.ids = new byte[GameVars.partySize];
        System.arraycopy(GameVars.partyOrder, 0, PartyData.ids, 0, GameVars.partySize);
    }

    /** Item table by type number: 0 consumables, 1 weapons, 2 armors, 3 accessories, 5 key items. */
    public Item[] table(int type) {
        // Type 4, 5 and any other number fall through to the key items table.
        switch (type) {
            case 0: return this.consumables;
            case 1: return this.weapons;
            case 2: return this.armors;
            case 3: return this.accessories;
            default: return this.keyItems;
        }
    }

    /**
     * Returns the table and puts in resultOrder / resultCount the ids of its entries of item type
     * kind (any when negative) that job may use (any when negative), owned ones only if owned.
     */
    public Item[] select(Item[] table, int kind, int job, boolean owned) {
        // A new array each call, so a resultOrder kept earlier by inventory or openPanel is not
        // overwritten.
        this.resultOrder = new byte[table.length];
        this.resultCount = 0;
        for (int i = 0; i < table.length; i++) {
            // An entry with job -1 suits any job; for example kind 2 and job 0 keep owned entries
            // of type 2 whose job is -1 or 0.
            if ((!owned || table[i].count > 0) && (kind < 0 || table[i].type == kind)
                    && (job < 0 || table[i].job < 0 || table[i].job == job)) {
                // Ids are table positions, kept in table order.
                this.resultOrder[this.resultCount++] = (byte) i;
            }
        }
        return table;
    }

    public Item[] itemsOfType(int type, boolean owned) {
        return this.select(this.table(type), -1, -1, owned);
    }

    public Item[] ownedConsumables() {
        return this.itemsOfType(0, true);
    }

    public Item[] ownedWeapons() {
        return this.itemsOfType(1, true);
    }

    public Item[] ownedArmors() {
        return this.itemsOfType(2, true);
    }

    public Item[] ownedAccessories() {
        return this.itemsOfType(3, true);
    }

    /** Fills the battle's item list (items, itemSlots, itemCount) with table type's entries. */
    public void openPanel(int type, boolean owned) {
        // itemsOfType leaves its result in resultOrder and resultCount, which the next two lines
        // copy.
        this.items = this.itemsOfType(type, owned);
        this.itemSlots = this.resultOrder;
        this.itemCount = this.resultCount;
    }
}
