import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable {
	
	/** Read by Sprite.drawElement: draw the frame after each part's own. */
	static boolean shiftFrames;
	static volatile boolean quit;
	
	Sprite sprite;
	/** Record of sequence 0 that paint draws. */
	int record;
	volatile boolean paused;
	
	Game( cMidlet20100827114345578 m ) {
	}
	
	/**
	 * Loads the sprite, then steps sequence 0 and repaints until shutdown; a paused game only
	 * sleeps.
	 */
	public void run() {
		try {
			InputStream in = getClass().getResourceAsStream("/game.bsprite");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				out.write(b);
			in.close();
			Sprite s = new Sprite();
			s.load(out.toByteArray(), 0);
			s.buildFrames(0, 0, -1, -1);
			sprite = s;
		} catch (Exception e) {
			ErrorLog.log(e, "Game.run()");
			return;
		}
		while (!quit) {
			if (!paused) {
				record = (record + 1) % sprite.getSequenceLength(0);
				repaint();
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}
	
	protected void paint( Graphics g ) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (sprite != null) sprite.drawPart(g, 0, record, getWidth() / 2, getHeight() / 2, 0, 0, 0);
	}
	
	void pause() {
		paused = true;
	}
	
	void resume() {
		paused = false;
	}
	
	static void shutdown( boolean b ) {
		quit = b;
	}
	
}
