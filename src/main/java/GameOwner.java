import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that owns the one GameCanvas. It starts the game thread when the phone starts the
 * application and ends the MIDlet when the player confirms exit.
 */
public class GameOwner extends MIDlet
{

    public void startApp()
    {
        // The phone can call startApp again when it resumes the MIDlet, so the null check keeps it
        // from building a second canvas and starting the game thread twice.
        if (GameCanvas.instance == null)
        {
            new GameCanvas(this);
            Display.getDisplay(this).setCurrent(GameCanvas.instance);
            GameCanvas.gameThread.start();
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        GameCanvas.shutdown();
    }

    /**
     * Called by GameCanvas when the player has confirmed exit.
     */
    public void onNotify()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
