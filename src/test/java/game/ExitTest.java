package game;

import static game.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出 stops the music and ends the MIDlet. */
public class ExitTest
{
	static boolean runnerAlive()
	{
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals("game.MainCanvas") && frame.getMethodName().equals("run")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		start();
		assertTrue(runnerAlive());
		menuTo(6);
		press(SELECT);
		waitFor(() -> !runnerAlive());
		assertTrue(title().exitRequested);
		// the phone has let go of the MIDlet
		assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
	}
}
