package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless mode, presses its keys the way the
 * phone does, and reads the game's private state.
 */
class Harness
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static MainCanvas canvas;
	static Graphics graphics;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static MainCanvas start() throws Exception
	{
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "game.GameMIDlet" });
			waitFor(() -> GameMIDlet.instance != null && Display.getDisplay(GameMIDlet.instance).getCurrent() != null);
			canvas = (MainCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
			waitFor(() -> get(MainCanvas.class, "stage") != null);
			graphics = Image.createImage(176, 208).getGraphics();
		}
		return canvas;
	}

	static void waitFor(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** A press held across a few of the runner's frames, then released. */
	static void press(int key) throws Exception
	{
		canvas.keyPressed(key);
		Thread.sleep(250);
		canvas.keyReleased(key);
		Thread.sleep(300);
	}

	static GameScreen title()
	{
		return (GameScreen) get(MainCanvas.class, "stage");
	}

	/** Slides the title menu right until the given item of GameScreen.menuItems is shown. */
	static void menuTo(int item) throws Exception
	{
		MainCanvas.fading = false;
		waitFor(() -> title() != null && GameScreen.mode == GameScreen.MODE_MAIN);
		while (title().menuIndex + GameScreen.hideContinue != item) {
			press(RIGHT);
		}
	}

	/**
	 * Leaves any running game for the title, picks 开始 (or 继续 with item 0) and waits until the
	 * loader has handed over to the world; the runner is then frozen for the test to step.
	 */
	static NightclubGame enterGame(int item) throws Exception
	{
		if (NightclubGame.instance != null) {
			// as the game's own exits do
			for (String name : new String[] { "staffRoster", "ownedItems", "shopQueue" }) {
				list(name).removeAllElements();
			}
			NightclubGame.instance.isRunning = false;
		}
		MainCanvas.fading = false;
		waitFor(() -> title() != null);
		if (GameScreen.mode != GameScreen.MODE_MAIN) {
			press(SOFT_RIGHT);
		}
		menuTo(item);
		NightclubGame.instance = null;
		press(SELECT);
		waitFor(() -> NightclubGame.instance != null && get(NightclubGame.instance, "screenState").equals((byte) 1));
		freeze();
		return NightclubGame.instance;
	}

	/** Stops the runner's repaints (it skips them while fading) so that a test steps the frames. */
	static void freeze() throws Exception
	{
		MainCanvas.fading = true;
		Thread.sleep(200);
	}

	/** One frame as MainCanvas.paint runs it: the keys, the game's render, the start delay. */
	static void step(int frames)
	{
		// the runner renders no more once the game has stopped
		for (int i = 0; i < frames && NightclubGame.instance.isRunning; i++) {
			MainCanvas.updateKeys();
			NightclubGame.instance.render(graphics);
			if (MainCanvas.startDelay > 0) {
				MainCanvas.startDelay--;
			}
		}
	}

	/** A key held for the given frames, then released, with the start delay run out. */
	static void hold(int key, int frames)
	{
		canvas.keyPressed(key);
		step(frames);
		canvas.keyReleased(key);
		step(4);
	}

	/** One of the game's static lists: staffRoster, ownedItems, shopQueue, candidateList... */
	static java.util.Vector list(String name)
	{
		return (java.util.Vector) get(NightclubGame.class, name);
	}

	static Object get(Object owner, String name)
	{
		try {
			return field(owner, name).get(owner instanceof Class ? null : owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value)
	{
		try {
			field(owner, name).set(owner instanceof Class ? null : owner, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the method of the given name, private or not. */
	static Object call(Object owner, String name, Object... args)
	{
		try {
			for (java.lang.reflect.Method method : owner.getClass().getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					method.setAccessible(true);
					return method.invoke(owner, args);
				}
			}
			throw new AssertionError("no method " + name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name)
	{
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}
}
