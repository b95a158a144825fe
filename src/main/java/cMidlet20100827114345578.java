/*
 * Lifecycle entry point: the first start builds one Game screen, shows it and runs it on its own
 * thread, later starts reshow and resume it, pause pauses it and destroy shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMidlet20100827114345578 extends MIDlet
    {
    //midlet object so screen can access
    static cMidlet20100827114345578 instance;
    static Game                     screen = null;

    static Display                  display = null;

    public cMidlet20100827114345578()
        {
        instance = this;
        }

    @Override
    public final void destroyApp(boolean unconditional)
        {
        // The screen stays null if startApp never ran, so nothing needs shutting down then.
        if (screen != null) Game.shutdown(true);
        notifyDestroyed();
        }

    @Override
    public final void pauseApp()
        {
        notifyPaused();
        screen.pause();
        }

    @Override
    public final void startApp()
        {
        if (display == null) display = Display.getDisplay(this);

        // Only the first start creates the screen and its thread.
        if (screen == null) {
            screen = new Game(instance);
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            display.setCurrent(screen);
            screen.resume();
            }
        }
    }
