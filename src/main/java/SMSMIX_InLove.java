import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one GameCanvas on the first start and shows it. The canvas runs the app.
 */
public final class SMSMIX_InLove extends MIDlet {

    public static Display display = null;

    // читатель содержимого, создаётся первой заставкой
    public static ResourceReader resourceReader = null;

    private GameCanvas canvas = null;

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            display.setCurrent(canvas);
        }
        canvas.paused = false;
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.paused = true;
        }
    }

    // GameCanvas.run calls this once the exit question is answered Yes
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
