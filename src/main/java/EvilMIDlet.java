/*
 * Sets up the game when the platform creates it: a full-screen GameCanvas goes on the device
 * display and its thread starts, while the start and pause callbacks do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class EvilMIDlet
extends MIDlet
{
    public EvilMIDlet() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        display.setCurrent(canvas);
        canvas.setFullScreenMode(true);
        canvas.startThread();
    }

    protected void startApp()
        throws MIDletStateChangeException
    {
    }

    protected void pauseApp() {
    }

    /**
     * Tells the platform the MIDlet has finished, whatever value the flag has.
     */
    protected void destroyApp(boolean flag) {
        notifyDestroyed();
    }

    /**
     * Static, so it holds the display of the most recently constructed instance.
     */
    public static Display display;
    public GameCanvas canvas;


}
