package unnamed;

/** Where the player is headed: the field's scene link and the world map's region. */
public final class Stage {
    public SceneLink scene = new SceneLink();
    public WorldLink world = new WorldLink();
    public int step;           // load step of the field's scene script
}
