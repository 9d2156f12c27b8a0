import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time: prepare(n) loads /n.mid, play() starts the prepared sound once at the
 * canvas volume. Nothing plays while the volume is 0.
 */
public final class SoundPlayer
{
    private GameCanvas canvas;
    private Player player;

    public SoundPlayer(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void prepare(int sound)
    {
        try
        {
            if (null != this.player)
            {
                // The previous sound is closed first, so at most one player holds resources.
                this.player.close();
            }

            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + sound + ".mid"), "audio/midi");
            this.player.realize();
        }
        catch (Exception e)
        {
            // A missing file or a failed realize leaves no player, and play() then does nothing
            // until the next prepare().
            this.player = null;
        }
    }

    public final void play()
    {
        try
        {
            if (null != this.player && this.canvas.getVolume() > 0)
            {
                // Rewinds, so a sound played earlier starts again from its beginning.
                this.player.setMediaTime(0);
                this.player.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
