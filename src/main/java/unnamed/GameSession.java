/*
 * The field scene: update and keyPressed both route to the party menu first, then (for update) the
 * scene loader, then the dialog, and only move the player when the scene is active. load clears
 * active and resets stage.step, and each later update runs one script command with a 100 ms pause
 * until End places the player at stage.scene's start position. save writes a record whose field
 * order must match GameState.loadSavedGame. The item-list methods return a game table and copy the
 * game's last select result into inventoryCount and inventoryIndices.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The field: loads scene/scene_<sceneId>.txt one command per update behind the loading screen,
 * draws the map, its NPCs and the player, walks the player a tile per key, runs an NPC's script on
 * confirm, opens the party menu on the left soft key and may start a battle on a step.
 */
public final class GameSession extends Scene {
    // 方向 0 上, 1 下, 2 左, 3 右
    private static final byte[] stepX = {0, 0, -1, 1};
    /**
     * Indexed by direction; flipping the low bit of a direction gives its opposite (up 0 and down
     * 1, left 2 and right 3), which talk relies on.
     */
    private static final byte[] stepY = {-1, 1, 0, 0};

    public short sceneId;
    public Npc[] npcs;                   // 场景中的 NPC
    public int npcIndex;                 // 正在对话的 NPC
    public boolean viewHidden;           // CleanView：隐藏地图
    public byte[] resources;             // 场景脚本
    public String battleImage;           // 战斗背景图
    /**
     * Set by scripts and consumed, and cleared, by refresh.
     */
    public boolean partyChanged, refreshRequested;
    public boolean saveRequested, loadRequested;
    public LoadingScreen loadingScreen;  // 非空时场景正在加载
    public InputMap inputMap = new InputMap();

    public BattleStats[] members;
    public Skill[] skills;
    public byte inventoryCount;
    public byte[] inventoryIndices;

    private boolean active;              // 场景已载入，玩家可以行走
    private ScriptTokenizer tokens;
    private Image mapImage, playerImage;
    /**
     * Map size in 16-pixel tiles, from the map image's dimensions.
     */
    private int tilesWide, tilesHigh;
    private int enemyGroup;              // 0 时没有遇敌
    private short[] exits;               // 出口坐标，两两一组
    private short playerX, playerY;
    private byte direction;
    private DialogPlayer dialog;
    private CharacterMenu menu;

    public final void paint(Graphics g) {
        // Restricts drawing to the 128x149 field area.
        g.setClip(0, 0, 128, 149);
        // The party menu's 读取进度 sets the loading screen while the menu still shows.
        if (this.loadingScreen != null && this.menu == null) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 149);
            this.loadingScreen.drawScreen(g);
            return;
        }
        // Hiding the view skips the map, NPCs and player, while the dialog and menu still draw.
        if (!this.viewHidden) {
            g.drawImage(this.mapImage, 0, 0, 20);
            for (int i = 0; i < this.npcs.length; i++) {
                // An NPC shows only while its flag in npcFlags is 0, the same test npcAt uses for
                // blocking and talking.
                if (PartyData.npcFlags[this.npcs[i].flag] == 0) {
                    // Tile coordinates become pixels by times 16, and activeState chooses the
                    // 16-pixel column, so it is the NPC's facing.
                    DrawUtil.drawSprite(g, this.npcs[i].x * 16, this.npcs[i].y * 16, 16, 16,
                            this.npcs[i].activeState * 16, 0, this.npcs[i].image);
                }
            }
            // The direction chooses the player's 16-pixel column.
            DrawUtil.drawSprite(g, this.playerX * 16, this.playerY * 16, 16, 16, this.direction * 16, 0, this.playerImage);
        }
        if (this.dialog != null) {
            this.dialog.paint(g);
        }
        if (this.menu != null) {
            this.menu.render(g);
        }
    }

    /** Loads scene sceneId, from the saved game first when loadRequested is set. */
    public final void load() {
        // loadSavedGame also sets sceneId from the record, so the load below reads the saved
        // scene.
        if (this.loadRequested) {
            this.game.loadSavedGame();
        }
        // An existing loading screen, such as one set from the party menu, is kept rather than
        // replaced.
        if (this.loadingScreen == null) {
            this.loadingScreen = new LoadingScreen();
        }
        // Walking stops until End, and step 0 makes the next loadStep read the script from the
        // archive.
        this.active = false;
        this.game.stage.step = 0;
        // Points members and skills at the game's current arrays.
        this.reload();
    }

    public final void update() {
        try {
            // While the menu is open the loader and dialog do not advance, so a load started from
            // the menu only begins after the menu closes.
            if (this.menu != null) {
                this.menu.update();
                if (this.menu.titleRequested) {
                    // showTitle goes through setScreen, which releases this session.
                    this.game.showTitle();
                } else if (this.menu.exitRequested) {
                    this.menu = null;
                }
            } else if (this.loadingScreen != null) {
                this.loadStep();
            } else if (this.dialog != null) {
                this.dialog.update();
                // The finished dialog is disposed and cleared before followFlags runs, so the
                // field takes keys again afterwards.
                if (this.dialog.finished) {
                    this.dialog.dispose();
                    this.dialog = null;
                    this.game.movie.followFlags();
                }
            }
        } catch (Exception e) {
            System.out.println("更新场景失败" + e.toString());
        }
    }

    public final void keyPressed(int key) {
        if (this.menu != null) {
            this.menu.handleKey(key);
        } else if (this.dialog != null) {
            this.dialog.onKey(key);
        } else if (this.active) {
            switch (key) {
                // Each direction accepts a negative soft-key code or a number key (50 is the 2
                // key, 56 the 8, 52 the 4, 54 the 6).
                case -1, 50 -> this.walk(0);
                case -6, 56 -> this.walk(1);
                case -2, 52 -> this.walk(2);
                case -5, 54 -> this.walk(3);
                case -20, -22, 53 -> this.talk();
                // Once set, the menu is checked first in keyPressed and update, so it takes every
                // key until it clears itself.
                case -21 -> this.menu = new CharacterMenu(this);
            }
        }
    }

    public final void release() {
        this.dialog = null;
        this.menu = null;
        this.npcs = null;
        this.tokens = null;
        this.mapImage = null;
        this.playerImage = null;
    }

    /** Turns to dir and steps one tile unless an edge or an NPC is in the way. */
    private void walk(int dir) {
        // The player turns even when the step is then blocked.
        this.direction = (byte) dir;
        int x = this.playerX + stepX[dir], y = this.playerY + stepY[dir];
        // Bounds are in tiles; only NPCs whose flag is 0 block.
        if (x < 0 || y < 0 || x >= this.tilesWide || y >= this.tilesHigh || this.npcAt(x, y) >= 0) {
            return;
        }
        this.playerX = (short) x;
        this.playerY = (short) y;
        // Exits are x, y pairs; stepping onto one switches to the world screen, which releases
        // this session and skips the encounter roll.
        for (int i = 0; i < this.exits.length; i += 2) {
            if (this.exits[i] == x && this.exits[i + 1] == y) {
                this.game.setScreen(this.game.worldScreen);
                return;
            }
        }
        // One chance in eight per step, as randomBelow(8) returns 0 to 7, and only when the script
        // set an enemy group above 0.
        if (this.enemyGroup > 0 && DrawUtil.randomBelow(8) == 0) {
            // Once game.battle is set, GameState routes update, paint and keys to the battle
            // instead of this scene.
            this.game.battle = new BattleScene(this.game, this.enemyGroup, this.resources, this.battleImage);
        }
    }

    /** Runs the script of the NPC the player faces, with the NPC turned to the player. */
    private void talk() {
        // Looks on the tile the player faces.
        int i = this.npcAt(this.playerX + stepX[this.direction], this.playerY + stepY[this.direction]);
        if (i < 0) {
            return;
        }
        this.npcIndex = i;
        this.npcs[i].savedState = this.npcs[i].activeState;
        // Flipping the low bit turns the NPC to face the player: a player facing left (2) gets an
        // NPC facing right (3).
        this.npcs[i].activeState = (byte) (this.direction ^ 1);
        this.dialog = new DialogPlayer(this.game, this.npcs[i].script);
    }

    /** 坐标上显示着的 NPC，没有时为 -1 */
    private int npcAt(int x, int y) {
        for (int i = 0; i < this.npcs.length; i++) {
            if (this.npcs[i].x == x && this.npcs[i].y == y && PartyData.npcFlags[this.npcs[i].flag] == 0) {
                return i;
            }
        }
        return -1;
    }

    /** Step 0 reads the script; every later step runs one command, until End places the player. */
    private void loadStep() throws Exception {
        Stage stage = this.game.stage;
        if (stage.step == 0) {
            // The archive is opened, one entry read, then closed and dropped before parsing
            // begins.
            this.game.archive = new ResourceArchive();
            this.game.archive.open("/scene.bin");
            this.resources = this.game.archive.readEntry("scene/scene_" + this.sceneId + ".txt");
            this.game.archive.close();
            this.game.archive = null;
            // Splits the script on whitespace.
            this.tokens = new ScriptTokenizer(new String(this.resources, "UTF-8"), " \t\n\r\f", "");
            this.tokens.nextToken();
            // The first token is skipped and the second only printed.
            System.out.println(this.tokens.nextToken());
            // Defaults, so a script without SetNpc, SetExit or SetEnemy leaves no NPCs, no exits
            // and no encounters.
            this.npcs = new Npc[0];
            this.exits = new short[0];
            this.enemyGroup = 0;
        } else {
            // Exactly one command per update; a word matching no command is passed over and the
            // step still advances.
            String command = this.tokens.nextToken();
            if (command.equals("LoadMap")) {
                this.mapImage = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
                // For example a 128x144 map image gives 8 by 9 tiles.
                this.tilesWide = this.mapImage.getWidth() / 16;
                this.tilesHigh = this.mapImage.getHeight() / 16;
                this.playerImage = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
            } else if (command.equals("SetNpc")) {
                // A count, then per NPC: label, flag, image, x, y, direction, script.
                this.npcs = new Npc[Integer.parseInt(this.tokens.nextToken())];
                for (int i = 0; i < this.npcs.length; i++) {
                    // The label is printed and not kept.
                    System.out.println(this.tokens.nextToken());
                    this.npcs[i] = new Npc();
                    this.npcs[i].flag = Byte.parseByte(this.tokens.nextToken());
                    this.npcs[i].image = DrawUtil.loadImage("/image/" + this.tokens.nextToken());
                    this.npcs[i].x = Short.parseShort(this.tokens.nextToken());
                    this.npcs[i].y = Short.parseShort(this.tokens.nextToken());
                    this.npcs[i].activeState = Byte.parseByte(this.tokens.nextToken());
                    this.npcs[i].script = this.tokens.nextToken();
                }
            } else if (command.equals("SetEnemy")) {
                this.enemyGroup = Integer.parseInt(this.tokens.nextToken());
                this.battleImage = this.tokens.nextToken();
            } else if (command.equals("SetExit")) {
                // The count is of exits, so the array holds twice as many shorts, read as x then
                // y.
                this.exits = new short[Integer.parseInt(this.tokens.nextToken()) * 2];
                for (int i = 0; i < this.exits.length; i++) {
                    this.exits[i] = Short.parseShort(this.tokens.nextToken());
                }
            } else if (command.equals("End")) {
                this.tokens = null;
                // The start position comes from stage.scene, the same fields save writes and
                // loadSavedGame restores.
                this.playerX = stage.scene.startX;
                this.playerY = stage.scene.startY;
                this.direction = stage.scene.direction;
                // With loadingScreen null, update and paint go back to the field, and a later load
                // starts with a new loading screen.
                this.loadingScreen = null;
                this.loadRequested = false;
                this.active = true;
            }
            // Each command adds 100 ms on top of the game loop's own 50 ms pause.
            Thread.sleep(100);
        }
        // Runs after every step including End, so load must reset it to 0 before the next scene.
        stage.step++;
    }

    /** CharacterMenu and SkipScene: the party as it is now. */
    public void reload() {
        // These share the game's arrays rather than copying them.
        this.members = this.game.memberStats;
        this.skills = this.game.skills;
    }

    /** Applies what a script changed: the party, and the scene when refreshRequested is set. */
    public void refresh() {
        if (this.partyChanged) {
            this.partyChanged = false;
            this.reload();
        }
        // load reruns the whole scene load, including the saved game if loadRequested is still
        // set.
        if (this.refreshRequested) {
            this.refreshRequested = false;
            this.load();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Writes the game to the record store: the one writer of the record GameState.loadSavedGame reads. */
    public void save() {
        // The current position goes into stage.scene first, so the record stores where the player
        // stands now.
        SceneLink s = this.game.stage.scene;
        s.sceneId = this.sceneId;
        s.startX = this.playerX;
        s.startY = this.playerY;
        s.direction = this.direction;
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Every field below must keep the order and width loadSavedGame reads back.
            out.writeInt(Wallet.gold);
            out.writeByte(GameVars.partySize);
            // Arrays are written whole, so their lengths must equal those of the arrays
            // loadSavedGame fills with readFully.
            out.write(GameVars.partyOrder);
            out.write(PartyData.storyFlags);
            out.write(PartyData.worldFlags);
            out.write(PartyData.npcFlags);
            out.writeByte(this.game.stage.world.worldId);
            out.writeByte(this.game.stage.world.regionId);
            out.writeShort(s.mapId);
            out.writeShort(s.sceneId);
            out.writeShort(s.startX);
            out.writeShort(s.startY);
            out.writeShort(s.endX);
            out.writeShort(s.endY);
            out.writeByte(s.direction);
            // Per member: a level byte, ten ints, a skillCount byte and four slot bytes, 46 bytes
            // in all; derived values such as attack are not stored.
            for (int i = 0; i < this.game.memberStats.length; i++) {
                BattleStats m = this.game.memberStats[i];
                out.writeByte(m.level);
                int[] values = {m.hp, m.maxHp, m.mp, m.maxMp, m.exp, m.nextExp, m.strength, m.intellect, m.wisdom, m.speed};
                for (int j = 0; j < values.length; j++) {
                    out.writeInt(values[j]);
                }
                out.writeByte(m.skillCount);
                out.write(new byte[]{m.weaponSlot, m.armorSlot, m.shoeSlot, m.accessorySlot});
            }
            // Only the owned counts are saved, table by table in this order.
            Item[][] tables = {this.game.consumables, this.game.weapons, this.game.armors, this.game.accessories, this.game.keyItems};
            for (int t = 0; t < tables.length; t++) {
                for (int i = 0; i < tables[t].length; i++) {
                    out.writeInt(tables[t][i].count);
                }
            }
            byte[] record = bytes.toByteArray();
            rs = RecordStore.openRecordStore(GameState.recordStoreName, true);
            // The game keeps a single record: the first save adds it and later saves overwrite
            // record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(record, 0, record.length);
            } else {
                rs.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
            System.out.println("保存进度失败" + e.toString());
        } finally {
            // Errors while closing the store are ignored.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /** 可以使用的道具：表 0 与表 5 中拥有的 */
    public Item[] collectItems() {
        // A new array joins tables 0 and 5, so key item entries sit after the consumables, at
        // index 3 and up with three consumables.
        Item[] all = new Item[this.game.consumables.length + this.game.keyItems.length];
        System.arraycopy(this.game.consumables, 0, all, 0, this.game.consumables.length);
        System.arraycopy(this.game.keyItems, 0, all, this.game.consumables.length, this.game.keyItems.length);
        // Kind and job -1 accept every entry; only owned items are kept.
        return this.inventory(this.game.select(all, -1, -1, true));
    }

    public Item[] weaponsFor(int job) {
        // Weapons of item type 0 that job can use.
        return this.inventory(this.game.select(this.game.weapons, 0, job, true));
    }

    public Item[] armorFor(int job) {
        return this.inventory(this.game.select(this.game.armors, 1, job, true));
    }

    public Item[] shoesFor(int job) {
        // Shoes come from the armors table, as entries of item type 2.
        return this.inventory(this.game.select(this.game.armors, 2, job, true));
    }

    public Item[] allItems() {
        // Every owned accessory, with no type or job filter.
        return this.inventory(this.game.select(this.game.accessories, -1, -1, true));
    }

    /** The list just selected becomes the menu's inventory. */
    private Item[] inventory(Item[] table) {
        // Keeps the game's latest select result; it must run right after that select, since the
        // next select replaces resultOrder.
        this.inventoryCount = this.game.resultCount;
        this.inventoryIndices = this.game.resultOrder;
        return table;
    }
}
