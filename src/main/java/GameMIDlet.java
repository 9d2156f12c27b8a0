import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected final void startApp()
    {
        // Only the first start builds and shows the canvas. Later calls are resumes after
        // pauseApp.
        if (null == this.canvas)
        {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
        }
        else
        {
            // A resume: the canvas is still current, and setting it again would queue a
            // hideNotify behind its showNotify.
            this.canvas.showNotify();
        }
    }

    protected final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        this.notifyDestroyed();
    }

    public final void destroy()
    {
        // An in-game exit goes through destroyApp, which reports the end itself with
        // notifyDestroyed.
        this.destroyApp(true);
    }
}
