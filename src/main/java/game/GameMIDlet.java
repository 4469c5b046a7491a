/*
 * Serves as the MIDlet entry point: the constructor stores itself in the static instance and shows
 * a new MainCanvas, and each lifecycle callback forwards to a static MainCanvas hook.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
    extends MIDlet  
{
	private MainCanvas screen = null;
	public static GameMIDlet instance = null;
	
	public GameMIDlet()
	{
		instance = this;
		screen = new MainCanvas();
		Display.getDisplay(this).setCurrent(screen);
	}

    public void startApp()
	{
    	MainCanvas.appStarted();
	}

    public void pauseApp()
	{
    	MainCanvas.appPaused();
	}

    public void destroyApp(boolean unconditional)
	{
    	instance.notifyDestroyed();
    	MainCanvas.appDestroyed();
	}

    /**
     * Reads the static instance, so it works only after the constructor has run.
     */
    public static void exit()
	{
		instance.destroyApp(false);
		Display.getDisplay(instance).setCurrent(null);
		instance.notifyDestroyed();
	}
}
