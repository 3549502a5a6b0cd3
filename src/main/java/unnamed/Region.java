package unnamed;

/** A world-map region: where its cursor is drawn and the scene link it enters. */
public final class Region {
    public short drawX, drawY;
    public short mapId, sceneId, startX, startY, endX, endY;
    public byte direction;
}
