package unnamed;

/** A scene and where the player enters it. */
public final class SceneLink {
    public short mapId, sceneId, startX, startY, endX, endY;
    public byte direction;     // 0 上, 1 下, 2 左, 3 右
}
