package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the movie script dialog/movieName over its background and role image, then follows the
 * flag the script set.
 */
public final class MovieScreen extends Scene {
    public String movieName;
    public Image backImage;
    public boolean backVisible;
    public Image[] roleImages;
    public byte roleIndex = -1;
    public short roleX, roleY, roleWidth, roleHeight;
    public boolean roleVisible;
    public boolean movieStarted;                          // MovieStart 之后才绘制画面
    public boolean toWorldFlag, toSceneFlag, toMenuFlag, toMovieFlag;
    public boolean ending;                                // MovieEnd：故事结束

    private DialogPlayer dialog;

    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 149);
        if (this.movieStarted && this.backVisible) {
            g.drawImage(this.backImage, 0, 0, 20);
        }
        if (this.movieStarted && this.roleVisible) {
            g.drawImage(this.roleImages[this.roleIndex], this.roleX, this.roleY, 20);
        }
        if (this.dialog != null) {
            this.dialog.paint(g);
        }
    }

    public final void load() {
        this.backImage = null;
        this.roleImages = null;
        this.backVisible = this.roleVisible = this.movieStarted = this.ending = false;
        this.dialog = new DialogPlayer(this.game, this.movieName);
    }

    public final void update() {
        this.dialog.update();
        // MovieEnd has already left for the title.
        if (!this.ending && this.dialog.finished) {
            this.followFlags();
        }
    }

    public final void keyPressed(int key) {
        this.dialog.onKey(key);
    }

    public final void release() {
        this.dialog.dispose();
        this.backImage = null;
        this.roleImages = null;
    }

    /** MovieEnd: the story is over and the title comes back. */
    public void finishMovie() {
        this.game.showTitle();
    }

    /** Goes where the ended script's flag says: world map, field, title or the next movie. */
    public void followFlags() {
        if (this.toWorldFlag) {
            this.game.setScreen(this.game.worldScreen);
        } else if (this.toSceneFlag) {
            this.game.session.sceneId = this.game.stage.scene.sceneId;
            this.game.setScreen(this.game.session);
        } else if (this.toMenuFlag) {
            this.game.showTitle();
        } else if (this.toMovieFlag) {
            this.game.setScreen(this);
        }
        this.toWorldFlag = this.toSceneFlag = this.toMenuFlag = this.toMovieFlag = false;
    }
}
