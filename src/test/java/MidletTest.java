/*
 * Drives the MIDlet through MicroEmulator's headless runtime: start, pause then resume, destroy,
 * and destroy without start. Game's quit flag and the MIDlet's screen and display are static, so
 * each test resets them first, and afterwards sets quit and joins every thread still in Game.run,
 * keeping one test's loop out of the next.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as MicroEmulator's headless runtime drives it. */
public class MidletTest {
	
	/** The placeholder's four colours, ARGB 1555 widened as Sprite.load does. */
	static final List<Integer> COLOURS = Arrays.asList(0xfff80000, 0xff00f800, 0xff0000f8, 0xfff8f800);
	
	@Before
	public void freshVm() {
		cMidlet20100827114345578.screen = null;
		cMidlet20100827114345578.display = null;
		Game.quit = false;
	}
	
	@After
	public void stopGames() throws InterruptedException {
		Game.shutdown(true);
		for (Thread t : gameThreads())
			t.join(2000);
	}
	
	/**
	 * A thread counts as a game loop when any frame on its stack is Game.run.
	 */
	static List<Thread> gameThreads() {
		List<Thread> l = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("Game") && e.getMethodName().equals("run")) l.add(t);
		return l;
	}
	
	static Display display() {
		return Display.getDisplay(cMidlet20100827114345578.instance);
	}
	
	/** Starts the MIDlet in the runtime and waits for its game to be shown and load its sprite. */
	static Game start() throws InterruptedException {
		Headless.main(new String[] { "--appclassloader", "system", "cMidlet20100827114345578" });
		Game g = cMidlet20100827114345578.screen;
		// At most 100 polls of 20 ms, about 2 seconds; a game that never gets ready is still
		// returned and fails the assertions.
		for (int i = 0; i < 100 && (g.sprite == null || display().getCurrent() != g); i++)
			Thread.sleep(20);
		return g;
	}
	
	static MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(cMidlet20100827114345578.instance);
	}
	
	/**
	 * True once record differs from its value at the call; the loop steps every 200 ms, so a
	 * running game changes it well within 1000 ms.
	 */
	static boolean steps( Game g, long ms ) throws InterruptedException {
		int r = g.record;
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			if (g.record != r) return true;
			Thread.sleep(20);
		}
		return false;
	}
	
	@Test
	public void startShowsTheGameAndDrawsItsSprite() throws Exception {
		Game g = start();
		assertSame(g, display().getCurrent());
		assertEquals(1, gameThreads().size());
		assertTrue(steps(g, 1000));
		
		Image img = Image.createImage(g.getWidth(), g.getHeight());
		g.paint(img.getGraphics());
		int[] px = new int[2];
		img.getRGB(px, 0, 1, g.getWidth() / 2, g.getHeight() / 2, 1, 1);
		img.getRGB(px, 1, 1, 0, 0, 1, 1);
		assertTrue(Integer.toHexString(px[0]), COLOURS.contains(px[0]));
		assertEquals(0xff000000, px[1]);
	}
	
	@Test
	public void pauseStopsSteppingAndStartGoesOn() throws Exception {
		Game g = start();
		access().pauseApp();
		// Waits past one 200 ms loop period, so a step begun before the pause lands before the
		// silent window starts.
		Thread.sleep(300);
		assertFalse(steps(g, 700));
		
		access().startApp();
		assertSame(g, cMidlet20100827114345578.screen);
		assertSame(g, display().getCurrent());
		assertTrue(steps(g, 1000));
	}
	
	@Test
	public void destroyEndsTheGameThread() throws Exception {
		start();
		Thread t = gameThreads().get(0);
		access().destroyApp(true);
		t.join(2000);
		assertFalse(t.isAlive());
		assertNull(MIDletBridge.getMIDletContext(cMidlet20100827114345578.instance));
	}
	
	@Test
	public void destroyBeforeStart() throws Exception {
		// Starts the runtime without a MIDlet, so this one never gets startApp and has no game
		// when it is destroyed.
		Headless.main(new String[0]);
		cMidlet20100827114345578 m = new cMidlet20100827114345578();
		MIDletBridge.getMIDletAccess(m).destroyApp(true);
		assertNull(MIDletBridge.getMIDletContext(m));
	}
	
}
