/*
 * Keeps at most one MIDI Player. play closes the old one before creating and starting a new one
 * from a class-path resource, stop halts it and can rewind it, and release closes it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

//声音播放
public final class SoundPlayer {
    private Player player;

    /** Plays the tune at path; a confirm key (5, -20, -22) ends the choice and returns true. */
    public boolean play(int key, String path) {
        // 53 is the key code of the 5 key, so these keys return before any sound is touched.
        if (key == 53 || key == -20 || key == -22) {
            return true;
        }
        try {
            this.release();
            this.player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(path), "audio/midi");
            this.player.start();
        } catch (Exception e) {
            System.out.println("播放声音失败" + e.toString());
        }
        return false;
    }

    /** 停止播放；rewind 为真时回到开头 */
    public void stop(boolean rewind) {
        try {
            if (this.player != null) {
                this.player.stop();
                if (rewind) {
                    // Media time 0 makes the next start play from the beginning.
                    this.player.setMediaTime(0);
                }
            }
        } catch (Exception e) {
            System.out.println("停止声音失败" + e.toString());
        }
    }

    public void release() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
