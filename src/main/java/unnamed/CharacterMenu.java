/*
 * Runs an in-game character menu on a 128 by 149 pixel area: a main list of five actions, a status
 * page, equipment slots, an item list, a skill list and a system page with save, load and
 * return-to-title. All state lives in the fields, above all menuState, which render, update and
 * handleKey each switch on; inSubMenu is laid over any state so that a party-member picker is
 * shown and answered first. The constructor calls loadResources, which resets the flags, sizes the
 * picker for GameVars.partySize and enters loading state -1; update then counts loadTicks, loads
 * the head image and opens the main menu (99) by itself. handleKey moves cursors, changes states
 * and raises flags such as session.saveRequested and session.loadRequested, which the next update
 * carries out. Every method returns at once unless a static seal key equals its entry in
 * GuardTable.checks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All drawing assumes the 128 by 149 clip that render sets, and every list row is 20 pixels high.
 * The scrolling lists show at most 8 rows, which is why the limits 8 and 7 recur in the cursor
 * code.
 */
public final class CharacterMenu {
    /**
     * Maps each main-list row to the action id that the confirm switch in handleKey dispatches on;
     * the values equal their indexes. Its length of 5 sets how many actionLabels are drawn and
     * where mainCursor wraps.
     */
    private final byte mainMenuActions[] = {0, 1, 2, 3, 4};
    /**
     * Holds the array reference from DrawUtil.defaultTheme. Indexes 0, 1 and 2 are the three
     * nested frame outlines from outer to inner, 3 is the panel fill and 4 is the highlight bar
     * behind the cursor row.
     */
    public final int palette[] = DrawUtil.defaultTheme;
    /**
     * Maps each system-page row to the id that the confirm switch dispatches on. Its length sets
     * the number of rows drawn and where optionCursor wraps.
     */
    public final byte optionIds[] = {0, 1, 3};
    /**
     * Drawn by index beside optionIds, since render loops over optionIds.length and reads this
     * array, so the two must stay the same length. The labels read save progress, load progress
     * and return to title.
     */
    public final String optionLabels[] = {"保存进度", "读取进度", "返回标题"};
    /**
     * One label per mainMenuActions entry, drawn at the same index.
     */
    private String actionLabels[];
    /**
     * render draws only the first length-1 entries (weapon, armour, shoes, accessory), one per
     * categoryIndex value 0 to 3; the last entry is not drawn by this class.
     */
    private String slotLabels[];

    /**
     * Advanced once per update while menuState is -1. It sets the loading-bar width and decides
     * when the head image loads and when the main menu opens.
     */
    private byte loadTicks;
    /**
     * Top-left corner of the 50 by 12 loading-bar frame drawn in state -1.
     */
    private short barX = 39;
    private short barY = 84;
    /**
     * Row of the main list, 0 to 4. It wraps at both ends and is reset to 0 only by loadResources.
     */
    private byte mainCursor;

    /**
     * Set by update at loadTicks 2 and cleared by releaseImage. The status page takes each
     * member's portrait from it.
     */
    public Image headImage;
    /**
     * The list that the equipment and item pages index. It is replaced when the item page opens,
     * after an item is used, and when an equipment category is confirmed. Entries are reached
     * through session.inventoryIndices, except for unequipping, which indexes this array with the
     * member's slot value directly.
     */
    public Item items[];
    public GameSession session;

    /**
     * The constructor's loadResources changes this from 99 to -1 before the first frame. The
     * values are -1 loading, 0 status, 1 equipment, 2 items, 3 skills, 4 system and 99 main list;
     * any other value draws nothing and ignores keys.
     */
    public byte menuState = 99;
    /**
     * The state that the picker's back key returns to, and that the item page returns to after an
     * item is used on a member.
     */
    public byte previousState;
    /**
     * The main-list action that confirming in the party picker copies into menuState.
     */
    public byte selectedAction;
    /**
     * An index into GameVars.partyOrder, not into session.members. Every member lookup goes
     * through members[partyOrder[selectedMember]], and the picker keeps the value within 0 to
     * partySize-1.
     */
    public byte selectedMember;

    /**
     * Picker popup geometry. x and width are fixed here, while y and height are set by
     * loadResources from the party size.
     */
    public short popupX = 32;
    public short popupY;
    public short popupWidth = 64;
    public short popupHeight;
    /**
     * Left edge of the picker text and top of its first row, both derived from the popup position
     * in loadResources.
     */
    public short textX;
    public short listY;

    /**
     * Equipment page mode: 0 shows the four slots, 1 shows the candidate list for the slot chosen
     * by categoryIndex.
     */
    public byte itemSubState = 0;
    /**
     * Slot row 0 to 3. It also decides which session list fills items and which slot an unequip
     * clears.
     */
    public byte categoryIndex;
    /**
     * Row in the equipment candidate list. -1 is the unequip row at the top and 0 to
     * inventoryCount-1 are the candidates.
     */
    public byte itemCursor;
    /**
     * Visible row 0 to 7 on the item page. The selected entry is always inventoryIndices[rowCursor
     * + scrollOffset].
     */
    public byte rowCursor;
    /**
     * Index of the first inventory entry shown in the item page's 8-row window.
     */
    public byte scrollOffset;
    /**
     * Skill-page counterparts of rowCursor and scrollOffset; the selected skill is
     * skillIds[skillCursor + skillScroll].
     */
    public byte skillCursor;
    public byte skillScroll;
    /**
     * Row on the system page. optionMode 0 shows that list and 1 shows the DrawUtil overlay until
     * an accepted key closes it.
     */
    public byte optionCursor;
    public byte optionMode;

    /**
     * Set when the main list is backed out of and after a load completes; no code in this class
     * reads it.
     */
    public boolean exitRequested;
    /**
     * While true, handleKey ignores every key. It is set for the loading stage and for a pending
     * save or load, and update clears it when that work is done.
     */
    public boolean inputLocked;
    /**
     * While true, render draws only the party picker and handleKey sends every key to the picker
     * branch.
     */
    public boolean inSubMenu;
    /**
     * Message box shown on top of the current page. messageType picks the text and messageTimer
     * counts updates until it hides itself.
     */
    public boolean messageVisible;
    public byte messageType;
    public byte messageTimer;

    /**
     * render, releaseImage, update and handleKey compare sealKeyA with GuardTable.checks[18],
     * while renderPartyPicker and loadResources compare sealKeyB with entry 19. On a mismatch the
     * method does nothing.
     */
    public static int sealKeyA = 0xc0c2;
    public static int sealKeyB = 0xa083;

    /**
     * Set by the system page's return-to-title row and cleared by loadResources; no code in this
     * class reads it.
     */
    public boolean titleRequested;

    /**
     * session must be assigned before loadResources runs, because that method calls session.reload
     * and refreshes session.members.
     */
    public CharacterMenu(GameSession session) {
        this.actionLabels = new String[]{"角色状态", "武具装备", "使用物品", "使用魔法", "系统菜单"};
        this.slotLabels = new String[]{"武器", "铠甲", "鞋子", "饰品", "没有"};
        this.session = session;
        this.loadResources();
    }

    /**
     * Draws only the page for menuState, then the message box on top. Any exception is printed and
     * swallowed, so a failing lookup ends that frame early instead of propagating.
     */
    public final void render(Graphics g) {
        // integrity check against the guard table
        if (sealKeyA != GuardTable.checks[18]) return;

        try {
            // Resets the clip to the whole menu area each frame, so the page and popup drawing
            // below is confined to 128 by 149.
            g.setClip(0, 0, 128, 149);
            // The picker replaces the page and returns before the message box, so no message is
            // drawn while the picker is open.
            if (this.inSubMenu) {
                this.renderPartyPicker(g);
                return;
            }

            switch (this.menuState) {
                // Loading bar: a 50 by 12 outline, a 49 by 11 background and a fill of
                // loadTicks*10-2 pixels. For example, loadTicks 0 gives width -2 and no fill, 1
                // gives 8, and 3 gives 28, which is the last width shown because update leaves
                // state -1 at that tick.
                case -1:
                    g.setColor(0);
                    g.drawRect(this.barX, this.barY, 50, 12);
                    g.setColor(3552822);
                    g.fillRect(this.barX + 1, this.barY + 1, 49, 11);
                    g.setColor(16711680);
                    g.fillRect(this.barX + 1, this.barY + 1, this.loadTicks * 10 - 2, 11);
                    break;
                // Status page: a full-screen frame with the selected member's name, job, level,
                // HP, MP and experience, the party gold and a portrait.
                case 0:
                    g.setColor(this.palette[0]);
                    g.drawRect(0, 0, 128, 149);
                    g.setColor(this.palette[1]);
                    g.drawRect(1, 1, 126, 147);
                    g.setColor(this.palette[2]);
                    g.drawRect(2, 2, 124, 145);
                    g.setColor(this.palette[3]);
                    g.fillRect(3, 3, 123, 144);
                    g.setColor(0);
                    g.drawString(this.session.members[GameVars.partyOrder[this.selectedMember]].name, 6, 4, 20);
                    g.drawString(this.session.members[GameVars.partyOrder[this.selectedMember]].jobName, 54, 22, 20);
                    g.drawString("等级", 54, 42, 20);
                    g.drawString(String.valueOf(this.session.members[GameVars.partyOrder[this.selectedMember]].level), 102, 42, 20);
                    g.drawString("生命值", 19, 70, 20);
                    g.drawString(String.valueOf(this.session.members[GameVars.partyOrder[this.selectedMember]].hp), 67, 70, 20);
                    // Current and maximum values are drawn as two separate numbers at x 67 and 89,
                    // with nothing drawn between them.
                    g.drawString(String.valueOf(this.session.members[GameVars.partyOrder[this.selectedMember]].maxHp), 89, 70, 20);
                    g.drawString("法力值", 19, 84, 20);
                    g.drawString(String.valueOf(this.session.members[GameVars.partyOrder[this.selectedMember]].mp), 67, 84, 20);
                    g.drawString(String.valueOf(this.session.members[GameVars.partyOrder[this.selectedMember]].maxMp), 89, 84, 20);
                    g.drawString("经验", 38, 104, 20);
                    g.drawString(String.valueOf(this.session.members[GameVars.partyOrder[this.selectedMember]].exp), 86, 104, 20);
                    g.drawString("金钱", 6, 128, 20);
                    // Gold comes from the static Wallet.gold, not from the member, so it is the
                    // same whichever member is shown.
                    g.drawString(String.valueOf(Wallet.gold), 54, 128, 20);
                    // Passes partyOrder[selectedMember]*40 with 0 as the offset into headImage,
                    // one 40-pixel column per member id; for example, member id 2 gives 80.
                    DrawUtil.drawSprite(g, 12, 22, 40, 44, (GameVars.partyOrder[this.selectedMember] * 40), 0, this.headImage);
                    break;
                case 1:
                    // Equipment page, drawn in one of the two itemSubState modes.
                    switch (this.itemSubState) {
                        case 0:
                            g.setColor(this.palette[0]);
                            g.drawRect(0, 26, 128, 96);
                            g.setColor(this.palette[1]);
                            g.drawRect(1, 27, 126, 94);
                            g.setColor(this.palette[2]);
                            g.drawRect(2, 28, 124, 92);
                            g.setColor(this.palette[3]);
                            g.fillRect(3, 29, 123, 91);
                            g.setColor(this.palette[4]);
                            // The highlight top is 26+8+categoryIndex*20, which lines up with the
                            // slot rows at 34+i*20; for example, category 2 gives y 74.
                            g.fillRect(4, 26 + this.categoryIndex * 20 + 8, 120, 20);
                            g.setColor(0);

                            for (int i = 0; i < this.slotLabels.length - 1; ++i) {
                                g.drawString(this.slotLabels[i], 16, 34 + i * 20, 20);
                            }

                            // Current equipment names sit on the same rows as the slot labels, at
                            // y 34, 54, 74 and 94.
                            g.drawString(this.session.members[GameVars.partyOrder[this.selectedMember]].weaponName, 64, 34, 20);
                            g.drawString(this.session.members[GameVars.partyOrder[this.selectedMember]].armorName, 64, 54, 20);
                            g.drawString(this.session.members[GameVars.partyOrder[this.selectedMember]].shoesName, 64, 74, 20);
                            g.drawString(this.session.members[GameVars.partyOrder[this.selectedMember]].accessoryName, 64, 94, 20);
                            DrawUtil.drawCursor(g, 0, 34 + this.categoryIndex * 20, 0);
                            break;
                        // Candidate list: a tall upper panel for the list and a lower panel for
                        // the description of the highlighted entry.
                        case 1:
                            g.setColor(this.palette[0]);
                            g.drawRect(0, 0, 128, 117);
                            g.drawRect(0, 116, 128, 32);
                            g.setColor(this.palette[1]);
                            g.drawRect(1, 1, 126, 115);
                            g.drawRect(1, 117, 126, 30);
                            g.setColor(this.palette[2]);
                            g.drawRect(2, 2, 124, 113);
                            g.drawRect(2, 118, 124, 28);
                            g.setColor(this.palette[3]);
                            g.fillRect(3, 3, 123, 112);
                            g.fillRect(3, 119, 123, 27);
                            g.setColor(this.palette[4]);
                            // Rows sit at 20+i*20 under a title row at y 0. The highlight uses
                            // 22+itemCursor*20, so the unequip row (itemCursor -1) gets y 2.
                            g.fillRect(4, 22 + this.itemCursor * 20, 120, 20);
                            g.setColor(0);

                            // Draws all inventoryCount candidates with no scrolling window, unlike
                            // the item page.
                            for (int i = 0; i < this.session.inventoryCount; ++i) {
                                g.drawString(this.items[this.session.inventoryIndices[i]].name, 20, 20 + i * 20, 20);
                                g.drawString(String.valueOf(this.items[this.session.inventoryIndices[i]].price), 96, 20 + i * 20, 20);
                            }

                            // Anchor 17 is the standard MIDP TOP|HCENTER, centring the unequip
                            // title on x 64; the other strings use 20, TOP|LEFT.
                            g.drawString("卸载", 64, 0, 17);
                            // The unequip row has no description, so the lower panel stays empty
                            // while it is selected.
                            if (this.itemCursor != -1) {
                                g.drawString(this.items[this.session.inventoryIndices[this.itemCursor]].description, 8, 124, 20);
                            }

                            DrawUtil.drawCursor(g, 8, 20 + this.itemCursor * 20, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                // Item page: the same two-panel layout, with a window of up to 8 entries starting
                // at scrollOffset.
                case 2:
                    g.setColor(this.palette[0]);
                    g.drawRect(0, 0, 128, 117);
                    g.drawRect(0, 116, 128, 32);
                    g.setColor(this.palette[1]);
                    g.drawRect(1, 1, 126, 115);
                    g.drawRect(1, 117, 126, 30);
                    g.setColor(this.palette[2]);
                    g.drawRect(2, 2, 124, 113);
                    g.drawRect(2, 118, 124, 28);
                    g.setColor(this.palette[3]);
                    g.fillRect(3, 3, 123, 112);
                    g.fillRect(3, 119, 123, 27);
                    g.setColor(this.palette[4]);
                    g.fillRect(4, 4 + this.rowCursor * 20, 120, 20);
                    g.setColor(0);

                    // With more than 8 entries only the window scrollOffset to scrollOffset+7 is
                    // drawn; otherwise every entry is drawn and scrollOffset is expected to be 0.
                    if (this.session.inventoryCount > 8) {
                        for (int i = 0; i < 8; ++i) {
                            g.drawString(this.items[this.session.inventoryIndices[this.scrollOffset + i]].name, 20, 4 + i * 20, 20);
                            g.drawString(String.valueOf(this.items[this.session.inventoryIndices[this.scrollOffset + i]].price), 96, 4 + i * 20, 20);
                        }
                    } else {
                        for (int i = 0; i < this.session.inventoryCount; ++i) {
                            g.drawString(this.items[this.session.inventoryIndices[this.scrollOffset + i]].name, 20, 4 + i * 20, 20);
                            g.drawString(String.valueOf(this.items[this.session.inventoryIndices[this.scrollOffset + i]].price), 96, 4 + i * 20, 20);
                        }
                    }

                    // The description comes from the highlighted entry, rowCursor + scrollOffset
                    // within the whole list.
                    g.drawString(this.items[this.session.inventoryIndices[this.rowCursor + this.scrollOffset]].description, 8, 124, 20);
                    DrawUtil.drawCursor(g, 8, 4 + this.rowCursor * 20, 0);
                    break;
                // Skill page: the same layout as the item page, but taken from the selected
                // member's skillIds.
                case 3:
                    g.setColor(this.palette[0]);
                    g.drawRect(0, 0, 128, 117);
                    g.drawRect(0, 116, 128, 32);
                    g.setColor(this.palette[1]);
                    g.drawRect(1, 1, 126, 115);
                    g.drawRect(1, 117, 126, 30);
                    g.setColor(this.palette[2]);
                    g.drawRect(2, 2, 124, 113);
                    g.drawRect(2, 118, 124, 28);
                    g.setColor(this.palette[3]);
                    g.fillRect(3, 3, 123, 112);
                    g.fillRect(3, 119, 123, 27);
                    // A member with no skills gets only the empty frame, with no highlight, list
                    // or cursor.
                    if (this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount > 0) {
                        g.setColor(this.palette[4]);
                        g.fillRect(4, 4 + this.skillCursor * 20, 120, 20);
                        g.setColor(0);

                        if (this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount > 8) {
                            for (int i = 0; i < 8; ++i) {
                                // Each row goes from the member's skillIds at skillScroll+i to the
                                // session.skills entry, showing its name and MP cost.
                                g.drawString(this.session.skills[this.session.members[GameVars.partyOrder[this.selectedMember]].skillIds[this.skillScroll + i]].name, 20, 4 + i * 20, 20);
                                g.drawString(String.valueOf(this.session.skills[this.session.members[GameVars.partyOrder[this.selectedMember]].skillIds[this.skillScroll + i]].mpCost), 100, 4 + i * 20, 20);
                            }
                        } else {
                            for (int i = 0; i < this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount; ++i) {
                                g.drawString(this.session.skills[this.session.members[GameVars.partyOrder[this.selectedMember]].skillIds[this.skillScroll + i]].name, 20, 4 + i * 20, 20);
                                g.drawString(String.valueOf(this.session.skills[this.session.members[GameVars.partyOrder[this.selectedMember]].skillIds[this.skillScroll + i]].mpCost), 100, 4 + i * 20, 20);
                            }
                        }

                        g.drawString(this.session.skills[this.session.members[GameVars.partyOrder[this.selectedMember]].skillIds[this.skillCursor + this.skillScroll]].description, 8, 124, 20);
                        DrawUtil.drawCursor(g, 8, 4 + this.skillCursor * 20, 0);
                    }
                    break;
                // System page: the option list in mode 0 or the overlay in mode 1, plus a status
                // line while a save or load is pending.
                case 4:
                    switch (this.optionMode) {
                        case 0:
                            g.setColor(this.palette[0]);
                            g.drawRect(24, 36, 80, 76);
                            g.setColor(this.palette[1]);
                            g.drawRect(25, 37, 78, 74);
                            g.setColor(this.palette[2]);
                            g.drawRect(26, 38, 76, 72);
                            g.setColor(this.palette[3]);
                            g.fillRect(27, 39, 75, 71);
                            g.setColor(this.palette[4]);
                            // The highlight starts at y 44 to match the option rows at 44+i*20.
                            g.fillRect(28, 44 + this.optionCursor * 20, 72, 20);
                            g.setColor(0);

                            for (int i = 0; i < this.optionIds.length; ++i) {
                                g.drawString(this.optionLabels[i], 32, 44 + i * 20, 20);
                            }

                            DrawUtil.drawCursor(g, 16, 44 + this.optionCursor * 20, 0);
                            break;
                        case 1:
                            // Mode 1 draws only the overlay, with no option list under it.
                            DrawUtil.drawOverlay(g);
                            break;
                        default:
                            break;
                    }

                    // These lines show only between the key press that raises a flag and the next
                    // update that acts on it.
                    if (this.session.saveRequested) {
                        DrawUtil.drawText(g, "进度保存中", 0, 0);
                    }

                    if (this.session.loadRequested) {
                        DrawUtil.drawText(g, "进度读取中", 0, 0);
                    }
                    break;
                // Main list: five labels in a centred frame, with a highlight at 23+mainCursor*20;
                // for example, row 3 gives y 83.
                case 99:
                    g.setColor(this.palette[0]);
                    g.drawRect(24, 19, 80, 110);
                    g.setColor(this.palette[1]);
                    g.drawRect(25, 20, 78, 108);
                    g.setColor(this.palette[2]);
                    g.drawRect(26, 21, 76, 106);
                    g.setColor(this.palette[3]);
                    g.fillRect(27, 22, 75, 105);
                    g.setColor(this.palette[4]);
                    g.fillRect(28, 23 + this.mainCursor * 20, 72, 20);
                    g.setColor(0);

                    for (int i = 0; i < this.mainMenuActions.length; ++i) {
                        g.drawString(this.actionLabels[i], 33, 24 + i * 20, 20);
                    }

                    DrawUtil.drawCursor(g, 18, 23 + this.mainCursor * 20, 0);
                    break;
                default:
                    break;
            }

            // The message box is drawn after the page, so it covers whatever state is showing.
            if (!this.messageVisible) {
                return;
            }

            // The texts read: important item, cannot be used (0); cannot record (1); invalid save
            // (2); cannot be used outside battle (4). Any other value draws nothing.
            switch (this.messageType) {
                case 0:
                    DrawUtil.drawText(g, "重要道具，无法使用", 0, 0);
                    break;
                case 1:
                    DrawUtil.drawText(g, "无法记录", 0, 0);
                    break;
                case 2:
                    DrawUtil.drawText(g, "无效存档", 0, 0);
                    break;
                default:
                    break;
                case 4:
                    DrawUtil.drawText(g, "非战斗中无法使用", 0, 0);
            }

        } catch (Exception e) {
            System.out.println("绘制角色菜单失败" + e.toString());
        }
    }

    /**
     * Draws the member picker as a popup sized by loadResources, with one 20-pixel row per party
     * member showing that member's job name.
     */
    private void renderPartyPicker(Graphics g) {
        if (sealKeyB != GuardTable.checks[19]) return;

        try {
            g.setColor(this.palette[0]);
            g.drawRect(this.popupX, this.popupY, this.popupWidth, this.popupHeight);
            g.setColor(this.palette[1]);
            g.drawRect(this.popupX + 1, this.popupY + 1, this.popupWidth - 2, this.popupHeight - 2);
            g.setColor(this.palette[2]);
            g.drawRect(this.popupX + 2, this.popupY + 2, this.popupWidth - 4, this.popupHeight - 4);
            g.setColor(this.palette[3]);
            g.fillRect(this.popupX + 3, this.popupY + 3, this.popupWidth - 5, this.popupHeight - 5);
            g.setColor(this.palette[4]);
            // The highlight is 8 pixels narrower than the popup and follows selectedMember; for
            // example, with listY 54 member 1 is highlighted at y 74.
            g.fillRect(this.popupX + 4, this.listY + this.selectedMember * 20, this.popupWidth - 8, 20);
            g.setColor(0);

            // Rows run over GameVars.partySize in partyOrder, so row i matches the selectedMember
            // value i.
            for (int i = 0; i < GameVars.partySize; ++i) {
                g.drawString(this.session.members[GameVars.partyOrder[i]].jobName, this.textX + 1, this.listY + 1 + i * 20, 20);
            }

            // The cursor sits 14 pixels left of the text column, on the highlighted row.
            DrawUtil.drawCursor(g, this.textX - 14, this.listY + this.selectedMember * 20, 0);
        } catch (Exception e) {
            System.out.println("绘制选择人物失败" + e.toString());
        }
    }

    /**
     * Puts the menu back into its loading state, sizes the picker for the current party and
     * refreshes every member. Any exception is printed and leaves the rest of the setup undone.
     */
    private void loadResources() {
        if (sealKeyB != GuardTable.checks[19]) return;

        try {
            // Clears every request and overlay flag and locks input, so keys pressed during
            // loading are dropped until update opens the main list.
            this.exitRequested = false;
            this.inputLocked = true;
            this.inSubMenu = false;
            this.messageVisible = false;
            this.titleRequested = false;
            // State -1 with loadTicks 0 restarts the loading bar and staged image load in update.
            this.menuState = -1;
            this.loadTicks = 0;
            this.mainCursor = 0;
            this.session.reload();

            // The popup height is 24 per member, centred vertically in the 149-pixel area. Sizes
            // other than 1 to 3 leave height and y as they were, 0 on a new instance.
            switch (GameVars.partySize) {
                case 1:
                    this.popupHeight = 24;
                    // For example, partySize 2 gives height 48 and popupY (149-48)/2 = 50, so
                    // listY becomes 54 and textX 40.
                    this.popupY = (short) ((149 - this.popupHeight) / 2);
                    break;
                case 2:
                    this.popupHeight = 48;
                    this.popupY = (short) ((149 - this.popupHeight) / 2);
                    break;
                case 3:
                    this.popupHeight = 72;
                    this.popupY = (short) ((149 - this.popupHeight) / 2);
            }

            this.textX = (short) (this.popupX + 8);
            this.listY = (short) (this.popupY + 4);
            this.session.reload();

            // Refreshes every entry of session.members, not only those in partyOrder.
            for (int i = 0; i < this.session.members.length; ++i) {
                this.session.members[i].refresh();
            }
        } catch (Exception e) {
            System.out.println("加载角色菜单资源失败" + e.toString());
        }
    }

    /**
     * Drops this menu's reference to the portrait image and asks for garbage collection. Only
     * update's loading stage loads the image again.
     */
    public final void releaseImage() {
        if (sealKeyA != GuardTable.checks[18]) return;
        this.headImage = null;
        System.gc();
    }

    /**
     * Advances the loading stage, times out the message box and carries out save and load requests
     * raised by handleKey. Exceptions are printed and swallowed.
     */
    public final void update() {
        if (sealKeyA != GuardTable.checks[18]) return;

        try {
            switch (this.menuState) {
                case -1:
                    // staged loading: the head image is loaded on the third tick, the menu opens on the fourth
                    if (3 == this.loadTicks) {
                        this.menuState = 99;
                        this.inputLocked = false;
                    }

                    // Ticks 0 and 1 only advance the bar; this condition is true only at tick 2.
                    if (0 != this.loadTicks && 1 != this.loadTicks) {
                        if (2 == this.loadTicks) {
                            this.headImage = DrawUtil.loadImage("/image/head.png");
                        }
                    }

                    // No break follows, so loading ticks also fall through to the message, save
                    // and load handling below.
                    ++this.loadTicks;
                default:
                    // The timer counts from 0 to 10 and hides the box on the following update, so
                    // a message lasts about eleven updates unless a key dismisses it first.
                    if (this.messageVisible) {
                        if (this.messageTimer < 10) {
                            ++this.messageTimer;
                        } else {
                            this.messageTimer = 0;
                            this.messageVisible = false;
                        }
                    }

                    // The save handshake finishes here: handleKey set the flag and locked input,
                    // and this update saves, clears the flag and unlocks.
                    if (this.session.saveRequested) {
                        this.session.save();
                        this.session.saveRequested = false;
                        this.inputLocked = false;
                    }

                    // After a load the menu unlocks input and sets exitRequested, so the caller
                    // can close it.
                    if (this.session.loadRequested) {
                        this.session.load();
                        this.inputLocked = false;
                        this.exitRequested = true;
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("更新角色菜单失败" + e.toString());
        }
    }

    /**
     * Dispatches one key code by state. The order of checks matters: the seal check, then
     * inputLocked, then the picker, then message dismissal, and only then the page for menuState.
     */
    public final void handleKey(int key) {
        if (sealKeyA != GuardTable.checks[18]) return;

        if (this.inputLocked) {
            return;
        }

        // Keys -20, -22 and 53 confirm in every state here, -21 goes back, -6 and 56 move down and
        // -1 and 50 move up; other codes are ignored.
        if (this.inSubMenu) {
            switch (key) {
                case -20:
                case -22:
                case 53:
                    this.inSubMenu = false;
                    // Confirming a member enters the chosen action's state. Equipment (1) resets
                    // its cursors and falls through to the break. Skills (3) open at the top of
                    // the member's list. Items (2) apply the item at once and return to
                    // previousState without showing state 2's picker result.
                    this.menuState = this.selectedAction;
                    switch (this.menuState) {
                        case 1:
                            // Chained assignment: both cursors start at 0, so the equipment page
                            // opens on the weapon slot.
                            this.categoryIndex = this.itemCursor = 0;
                        case 0:
                        default:
                            break;
                        case 3:
                            this.skillCursor = this.skillScroll = 0;
                            break;
                        case 2:
                            // Applies the highlighted inventory entry to the chosen member, then
                            // rebuilds items from the session, since the use may change the
                            // inventory.
                            this.items[this.session.inventoryIndices[this.rowCursor + this.scrollOffset]].use(this.session.members[GameVars.partyOrder[this.selectedMember]]);
                            this.items = this.session.collectItems();
                            // A used-up entry leaves the list, so the window and the cursor are
                            // kept inside the shorter one.
                            if (this.scrollOffset > 0 && this.scrollOffset + 8 > this.session.inventoryCount) {
                                --this.scrollOffset;
                                ++this.rowCursor;
                            }
                            // For example, with 10 entries, scrollOffset 2 and rowCursor 5, using
                            // entry 7 leaves 9: 2+8 > 9 gives scrollOffset 1 and rowCursor 6, and
                            // 7 < 9 keeps it. With 3 entries and rowCursor 2, using the last
                            // leaves 2 and rowCursor drops to 1.
                            if (this.rowCursor > 0 && this.rowCursor + this.scrollOffset >= this.session.inventoryCount) {
                                --this.rowCursor;
                            }
                            this.inSubMenu = false;
                            this.menuState = this.previousState;
                    }
                    return;
                // Back closes the picker without acting and restores previousState.
                case -21:
                    this.inSubMenu = false;
                    this.menuState = this.previousState;
                    return;
                // Member selection wraps around; with partySize 3, down from 2 gives 0 and up from
                // 0 gives 2.
                case -6:
                case 56:
                    ++this.selectedMember;
                    if (this.selectedMember >= GameVars.partySize) {
                        this.selectedMember = 0;
                    }
                    return;
                case -1:
                case 50:
                    --this.selectedMember;
                    if (this.selectedMember < 0) {
                        this.selectedMember = (byte) (GameVars.partySize - 1);
                    }
            }
            return;
        }

        // A visible message swallows the next key: it is hidden and that key does nothing else.
        if (this.messageVisible) {
            this.messageVisible = false;
            this.messageTimer = 0;
            return;
        }

        switch (this.menuState) {
            // On the status page only the back key acts: it reopens the picker so another member
            // can be viewed. Confirm and move keys are ignored.
            case 0:
                if (-21 == key) {
                    this.inSubMenu = true;
                    return;
                }
                break;
            case 1:
                switch (this.itemSubState) {
                    case 0:
                        switch (key) {
                            case -22:
                            case -20:
                            case 53:
                                // Loads the candidate list for the chosen slot. Weapons, armour
                                // and shoes are filtered by the member's jobId, while the
                                // accessory slot takes session.allItems.
                                this.items = null;
                                switch (this.categoryIndex) {
                                    case 0:
                                        this.items = this.session.weaponsFor(this.session.members[GameVars.partyOrder[this.selectedMember]].jobId);
                                        break;
                                    case 1:
                                        this.items = this.session.armorFor(this.session.members[GameVars.partyOrder[this.selectedMember]].jobId);
                                        break;
                                    case 2:
                                        this.items = this.session.shoesFor(this.session.members[GameVars.partyOrder[this.selectedMember]].jobId);
                                        break;
                                    case 3:
                                        this.items = this.session.allItems();
                                }
                                // Enters the candidate list with the cursor on the unequip row.
                                this.itemSubState = 1;
                                this.itemCursor = -1;
                                return;
                            // Back from the slot list reopens the picker. Coming from the main
                            // list, previousState is 99, so backing out of the picker returns
                            // there.
                            case -21:
                                this.inSubMenu = true;
                                return;
                            case -6:
                            case 56:
                                // Category rows wrap within 0 to 3.
                                ++this.categoryIndex;
                                if (this.categoryIndex > 3) {
                                    this.categoryIndex = 0;
                                }
                                return;
                            case -1:
                            case 50:
                                --this.categoryIndex;
                                if (this.categoryIndex < 0) {
                                    this.categoryIndex = 3;
                                }
                                return;
                        }
                        return;
                    case 1:
                        switch (key) {
                            case -22:
                            case -20:
                            case 53:
                                // Confirming the unequip row clears the current item in the slot
                                // chosen by categoryIndex; an empty slot (-1) is left alone.
                                if (this.itemCursor == -1) {
                                    switch (this.categoryIndex) {
                                        case 0:
                                            if (this.session.members[GameVars.partyOrder[this.selectedMember]].weaponSlot != -1) {
                                                // Unequipping indexes items with the member's slot
                                                // value, while equipping goes through
                                                // inventoryIndices with itemCursor.
                                                this.items[this.session.members[GameVars.partyOrder[this.selectedMember]].weaponSlot].unequip(this.session.members[GameVars.partyOrder[this.selectedMember]], 0);
                                            }
                                            break;
                                        case 1:
                                            if (this.session.members[GameVars.partyOrder[this.selectedMember]].armorSlot != -1) {
                                                this.items[this.session.members[GameVars.partyOrder[this.selectedMember]].armorSlot].unequip(this.session.members[GameVars.partyOrder[this.selectedMember]], 1);
                                            }
                                            break;
                                        case 2:
                                            if (this.session.members[GameVars.partyOrder[this.selectedMember]].shoeSlot != -1) {
                                                this.items[this.session.members[GameVars.partyOrder[this.selectedMember]].shoeSlot].unequip(this.session.members[GameVars.partyOrder[this.selectedMember]], 2);
                                            }
                                            break;
                                        case 3:
                                            if (this.session.members[GameVars.partyOrder[this.selectedMember]].accessorySlot != -1) {
                                                this.items[this.session.members[GameVars.partyOrder[this.selectedMember]].accessorySlot].unequip(this.session.members[GameVars.partyOrder[this.selectedMember]], 3);
                                            }
                                    }
                                    // Refreshes the member after the change, which is also done
                                    // for a slot that was already empty.
                                    this.session.members[GameVars.partyOrder[this.selectedMember]].refresh();
                                } else {
                                    System.out.println("装备处理" + this.itemCursor);
                                    // All four categories make the same use call; the category
                                    // matters only for which list items holds.
                                    switch (this.categoryIndex) {
                                        case 0:
                                            this.items[this.session.inventoryIndices[this.itemCursor]].use(this.session.members[GameVars.partyOrder[this.selectedMember]]);
                                            break;
                                        case 1:
                                            this.items[this.session.inventoryIndices[this.itemCursor]].use(this.session.members[GameVars.partyOrder[this.selectedMember]]);
                                            break;
                                        case 2:
                                            this.items[this.session.inventoryIndices[this.itemCursor]].use(this.session.members[GameVars.partyOrder[this.selectedMember]]);
                                            break;
                                        case 3:
                                            this.items[this.session.inventoryIndices[this.itemCursor]].use(this.session.members[GameVars.partyOrder[this.selectedMember]]);
                                    }
                                    this.session.members[GameVars.partyOrder[this.selectedMember]].refresh();
                                }

                                // Either branch returns to the slot list. The member's new
                                // equipment shows there because the slot names are read at each
                                // draw.
                                this.itemSubState = 0;
                                return;
                            case -21:
                                this.itemSubState = 0;
                                return;
                            case -6:
                            case 56:
                                // Wraps through the unequip row; for example, with 3 candidates,
                                // down from 2 goes to -1 and up from -1 goes to 2.
                                ++this.itemCursor;
                                if (this.itemCursor >= this.session.inventoryCount) {
                                    this.itemCursor = -1;
                                }
                                return;
                            case -1:
                            case 50:
                                --this.itemCursor;
                                if (this.itemCursor < -1) {
                                    this.itemCursor = (byte) (this.session.inventoryCount - 1);
                                }
                        }

                    // No code here, so the up case ends here with no effect.
                    default:
                }
                return;
            // Item page keys. Confirm checks the entry, then hands off to the picker to choose who
            // uses it.
            case 2:
                switch (key) {
                    case -22:
                    case -20:
                    case 53:
                        // An empty inventory makes confirm do nothing.
                        if (this.session.inventoryCount <= 0) {
                            return;
                        }

                        // Items of type 4 are refused with message 0 and the picker is not opened.
                        if (this.items[this.session.inventoryIndices[this.rowCursor + this.scrollOffset]].type == 4) {
                            this.messageVisible = true;
                            this.messageType = 0;
                            this.messageTimer = 0;
                            return;
                        }

                        // previousState becomes 2, so after the picker uses the item the menu
                        // returns to this list with its cursors adjusted.
                        this.previousState = this.menuState;
                        this.inSubMenu = true;
                        this.selectedMember = 0;
                        return;
                    case -21:
                        // Back goes straight to the main list; rowCursor and scrollOffset are
                        // reset when the page is next entered.
                        this.menuState = 99;
                        return;
                    case -6:
                    case 56:
                        // For example, with 10 entries, rowCursor 7 and scrollOffset 1, down
                        // scrolls to 2, which equals 10-8, so the next down wraps both to 0.
                        if (this.session.inventoryCount > 8) {
                            if (this.rowCursor < 7) {
                                ++this.rowCursor;
                            } else if (this.scrollOffset < this.session.inventoryCount - 8) {
                                ++this.scrollOffset;
                            } else {
                                this.rowCursor = 0;
                                this.scrollOffset = 0;
                            }
                            return;
                        }

                        // With 8 or fewer entries there is no window; the cursor wraps past the
                        // last entry to 0.
                        ++this.rowCursor;
                        if (this.rowCursor > this.session.inventoryCount - 1) {
                            this.rowCursor = 0;
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.session.inventoryCount > 8) {
                            // At row 0, up with a scrolled window moves scrollOffset back one step.
                            // Only at the very top does it wrap to the last window.
                            if (this.rowCursor > 0) {
                                --this.rowCursor;
                            } else if (this.scrollOffset > 0) {
                                --this.scrollOffset;
                            } else {
                                // Wrapping up from the top shows the last window with the cursor
                                // on its bottom row; with 10 entries, rowCursor 7 and scrollOffset
                                // 2 select entry 9.
                                this.rowCursor = 7;
                                this.scrollOffset = (byte) (this.session.inventoryCount - 8);
                            }
                            return;
                        }

                        // In a short list, up from row 0 wraps to the last entry.
                        --this.rowCursor;
                        if (this.rowCursor < 0) {
                            this.rowCursor = (byte) (this.session.inventoryCount - 1);
                        }
                }
                return;
            case 3:
                switch (key) {
                    case -22:
                    case -20:
                    case 53:
                        // A member with no skills ignores confirm.
                        if (this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount <= 0) {
                            return;
                        }

                        // Confirming a skill only shows message 4; nothing is cast from this menu.
                        this.messageVisible = true;
                        this.messageType = 4;
                        return;
                    case -21:
                        // Back reopens the picker, so the skill list can be viewed for another
                        // member.
                        this.inSubMenu = true;
                        return;
                    case -6:
                    case 56:
                        // The same windowed scrolling as the item page, bounded by the member's
                        // skillCount.
                        if (this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount > 8) {
                            if (this.skillCursor < 7) {
                                ++this.skillCursor;
                            } else if (this.skillScroll < this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount - 8) {
                                ++this.skillScroll;
                            } else {
                                this.skillCursor = 0;
                                this.skillScroll = 0;
                            }
                            return;
                        }

                        ++this.skillCursor;
                        if (this.skillCursor > this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount - 1) {
                            this.skillCursor = 0;
                        }
                        return;
                    case -1:
                    case 50:
                        if (this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount > 8) {
                            if (this.skillCursor > 0) {
                                --this.skillCursor;
                            } else if (this.skillScroll > 0) {
                                --this.skillScroll;
                            } else {
                                this.skillCursor = 7;
                                this.skillScroll = (byte) (this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount - 8);
                            }
                            return;
                        }

                        --this.skillCursor;
                        if (this.skillCursor < 0) {
                            this.skillCursor = (byte) (this.session.members[GameVars.partyOrder[this.selectedMember]].skillCount - 1);
                        }
                }
                return;
            // System page keys. Mode 0 works the option list and mode 1 waits to close the
            // overlay.
            case 4:
                switch (this.optionMode) {
                    case 0:
                        switch (key) {
                            case -22:
                            case -20:
                            case 53:
                                switch (this.optionIds[this.optionCursor]) {
                                    case 0:
                                        // Starts the save handshake: input stays locked until the
                                        // next update saves and clears the flag.
                                        this.session.saveRequested = true;
                                        this.inputLocked = true;
                                        return;
                                    case 1:
                                        // A load starts only when the record store named by
                                        // GameState.recordStoreName has at least one record;
                                        // otherwise message 2 is shown.
                                        RecordStore store = null;

                                        try {
                                            // Opening with create set to true makes the store if
                                            // it is absent, so a first load finds zero records and
                                            // shows message 2. Any RMS exception is ignored,
                                            // leaving the menu unchanged with no message.
                                            store = RecordStore.openRecordStore(GameState.recordStoreName, true);
                                            if (store.getNumRecords() > 0) {
                                                this.session.loadRequested = true;
                                                this.inputLocked = true;
                                                this.session.loadingScreen = new LoadingScreen();
                                            } else {
                                                this.messageVisible = true;
                                                this.messageType = 2;
                                            }
                                        } catch (Exception ignored) {
                                        } finally {
                                            // The store is only counted here, then closed in
                                            // finally, and a failed close is ignored; the actual
                                            // load happens later in session.load.
                                            try {
                                                if (store != null) {
                                                    store.closeRecordStore();
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        }
                                        return;
                                    case 2:
                                        // Switches to the overlay mode that render draws through
                                        // DrawUtil.drawOverlay.
                                        this.optionMode = 1;
                                        return;
                                    case 3:
                                        // titleRequested sends the field back to the title.
                                        // optionIds holds 0, 1 and 3, so the third
                                        // label reaches this case; id 2 is never reached from that
                                        // table.
                                        this.titleRequested = true;
                                }
                                return;
                            case -21:
                                // Back from the system page returns to the main list in whatever
                                // optionMode it was in.
                                this.menuState = 99;
                                return;
                            case -6:
                            case 56:
                                // Option rows wrap within optionIds.length.
                                ++this.optionCursor;
                                if (this.optionCursor >= this.optionIds.length) {
                                    this.optionCursor = 0;
                                }
                                return;
                            case -1:
                            case 50:
                                --this.optionCursor;
                                if (this.optionCursor < 0) {
                                    this.optionCursor = (byte) (this.optionIds.length - 1);
                                }
                        }
                        return;
                    case 1:
                        // The overlay closes only when session.inputMap.accepts returns true for
                        // this key with the map's repeatDelay; otherwise the key is dropped.
                        if (!this.session.inputMap.accepts(key, this.session.inputMap.repeatDelay)) {
                            return;
                        }
                        this.optionMode = 0;
                        return;
                    default:
                        return;
                }
            // Main list keys. Confirm dispatches on the action id for the highlighted row and then
            // sets the shared selection fields below.
            case 99:
                switch (key) {
                    case -22:
                    case -20:
                    case 53:
                        switch (this.mainMenuActions[this.mainCursor]) {
                            case 0:
                                // Status first opens the picker; confirming a member there turns
                                // selectedAction 0 into menuState 0.
                                this.inSubMenu = true;
                                break;
                            case 1:
                                // Every party member is refreshed before the picker opens for the
                                // equipment page.
                                for (int i = 0; i < GameVars.partySize; ++i) {
                                    this.session.members[GameVars.partyOrder[i]].refresh();
                                }
                                this.inSubMenu = true;
                                break;
                            case 2:
                                // Items skip the picker: the item page opens at once with a fresh
                                // list and cursors at the top, and the picker opens only after an
                                // item is chosen.
                                this.selectedAction = 2;
                                this.previousState = 99;
                                this.items = this.session.collectItems();
                                this.rowCursor = this.scrollOffset = 0;
                                this.menuState = this.selectedAction;
                                break;
                            case 3:
                                // Skills open the picker first, and the picker's confirm resets
                                // skillCursor and skillScroll.
                                this.selectedAction = 3;
                                this.previousState = 99;
                                this.skillCursor = 0;
                                this.inSubMenu = true;
                                break;
                            case 4:
                                // The system page opens directly, with optionCursor reset but
                                // optionMode left as it was.
                                this.previousState = this.menuState;
                                this.menuState = 4;
                                this.optionCursor = 0;
                        }

                        // These run after every confirm branch. previousState takes the current
                        // menuState, so it is 99 for the picker actions and for the system page;
                        // for items it is 2, which overrides the 99 set above.
                        this.selectedMember = 0;
                        this.selectedAction = this.mainMenuActions[this.mainCursor];
                        this.previousState = this.menuState;
                        return;
                    case -21:
                        // Back from the main list only raises exitRequested; the state stays 99.
                        this.exitRequested = true;
                        return;
                    case -6:
                    case 56:
                        // Main rows wrap within the five actions.
                        ++this.mainCursor;
                        if (this.mainCursor >= this.mainMenuActions.length) {
                            this.mainCursor = 0;
                        }
                        return;
                    case -1:
                    case 50:
                        --this.mainCursor;
                        if (this.mainCursor < 0) {
                            this.mainCursor = (byte) (this.mainMenuActions.length - 1);
                        }
                }
            // Nothing here; keys reaching it, and unknown states, have no effect.
            default:
        }
    }
}
