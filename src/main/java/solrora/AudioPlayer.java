/*
 * Plays a sound resource through a Mobile Media API Player on its own thread at volume 40, and
 * falls back to the empty MultimediaPlayer.play when the player could not be built.
 */
package solrora;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioPlayer extends MultimediaPlayer implements Runnable {
    private Player player;

    private String resourcePath;

    String mimeType;
    
    int loopCount=1;

    public AudioPlayer(String resourcePath, String mimeType) {
        this.resourcePath = resourcePath;
        this.mimeType = mimeType;

        // create player
        createPlayer();
    }
    public void run() {
		this.playAtDefaultVolume();
		
	}
    /**
     * Each call starts a fresh thread, so play returns without waiting for the sound.
     */
    public void play() {
		new Thread(this).start();
		
	}
    /**
     * Runs once, from the constructor; any exception, such as a missing resource or an unsupported
     * type, leaves player null.
     */
    private void createPlayer() {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), mimeType);
        } catch (Exception e) {
            player = null;
        }
    }

    public void playAtDefaultVolume() {
    	
        playAtVolume(40);

    }

    private void playAtVolume(int volume) {
        if (player == null) super.play();
        else {
            try {
                // Realize comes first because a Player's controls are only available once it is
                // realized, and setLoopCount must come before start.
                player.realize();
                VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl != null)
                    volumeControl.setLevel(volume);

                // start playing
                player.prefetch();
                player.setLoopCount(loopCount);
                player.start();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
}
