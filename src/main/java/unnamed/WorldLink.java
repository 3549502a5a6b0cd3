/*
 * Names a world map and a region on it by byte ids.
 */
package unnamed;

//世界地图与区域
public final class WorldLink {
    public byte worldId, regionId;
}
