package unnamed;

import javax.microedition.lcdui.Image;

/** An NPC of the field's scene. */
public final class Npc {
    public short x, y;
    public byte flag;          // PartyData.npcFlags entry; shown while it is 0
    public byte activeState;   // the way it faces now
    public byte savedState;    // the way it faced before a talk
    public Image image;
    public String script;
}
