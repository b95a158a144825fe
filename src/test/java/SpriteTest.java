/*
 * Builds sprites byte by byte in the little endian format Sprite.load reads, then checks decoding,
 * building, drawing and box queries against expected pixels. b and s append to one shared buffer
 * and load hands it to a new Sprite and resets it, so each builder starts from empty. Images start
 * white, and pixels renders them as rows of letters, so an expected picture reads as text.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** The sprite engine as the game calls it, on sprites written to the format atop Sprite.java. */
public class SpriteTest {
	
	/**
	 * Widened forms of the 1555 palette entries: a 5 bit channel of 31 becomes f8 and the set top
	 * bit becomes alpha ff, so 0xfc00 gives R.
	 */
	static final int R = 0xfff80000, G = 0xff00f800, B = 0xff0000f8, W = 0xffffffff;
	/** ARGB 1555 of R, G, B and a transparent entry. */
	static final int[] PAL = { 0xfc00, 0x83e0, 0x801f, 0x7fff };
	
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	/** Appends each value as a byte. */
	void b( int... v ) {
		for (int x : v)
			out.write(x);
	}
	
	/** Appends each value as a little endian short. */
	void s( int... v ) {
		for (int x : v)
			b(x, x >> 8);
	}
	
	Sprite load() {
		Sprite sp = new Sprite();
		sp.load(out.toByteArray(), 0);
		out.reset();
		return sp;
	}
	
	/** The images section: palettes of 4 colours, then each frame's compressed bytes. */
	void images( int[] pal, int compression, int[]... frames ) {
		s(21781);
		b(pal.length / 4, 4);
		s(pal);
		s(compression);
		for (int[] f : frames) {
			s(f.length);
			b(f);
		}
	}
	
	/** A sprite of one w x h frame and nothing else. */
	Sprite frame( int[] pal, int compression, int w, int h, int... pixels ) {
		s(991);
		s(1, 256);
		s(1);
		b(w, h);
		images(pal, compression, pixels);
		return load();
	}
	
	/**
	 * Frames 0 (2 x 2, R G / B B), 1 (2 x 1, G B) and 2 (1 x 1, R). Module 0: frame 0 at 1, 0 and
	 * module 261 flipped at 6, 0 (its id's high bits in the part flags), one part box over frame
	 * 0, stored bounds -3, 4, 200, 150. Module 261: frame 1 at 0, 0. Sequence 0: module 0; module
	 * 0 flipped, moved by -1, 2; module 261.
	 */
	Sprite drawn() {
		s(991);
		s(0x101, 0x101);
		s(3);
		b(2, 2, 2, 1, 1, 1);
		s(3);
		b(0, 1, 0, 0, 5, 6, 0, 16 | 1 | 0x40, 1, 0, 0, 0);
		s(1);
		b(1, 0, 2, 2);
		s(262);
		b(2, 0, 0, 0, 1);
		for (int i = 1; i < 261; i++)
			b(0, 0, 0, 0, 0);
		b(1, 0, 2, 0, 0);
		b(-3, 4, 200, 150);
		for (int i = 1; i < 262; i++)
			b(0, 0, 0, 0);
		s(3);
		b(0, 0, 0, 0, 0, 0, 1, -1, 2, 1, 5, 2, 0, 0, 0x40);
		s(1);
		b(3, 0, 0, 0);
		images(PAL, 22018, new int[] { 0, 1, 2, 2 }, new int[] { 1, 2 }, new int[] { 0 });
		return load();
	}
	
	/** Short offsets (FLAGS & 1024): module 0 holds frame 0 (2 x 2) at 300, -2 and frame 1 (2 x 1) at -4, 1. */
	Sprite shortOffsets() {
		s(991);
		s(0x501, 0x101);
		s(2);
		b(2, 2, 2, 1);
		s(2);
		b(0);
		// Under the short offsets flag a part's x and y take two bytes each, so 300 fits; -2 goes
		// in as its low 16 bits.
		s(300, -2);
		b(0, 1);
		s(-4, 1);
		b(0);
		s(0, 1);
		b(2, 0, 0, 0, 0, 0, 0, 0, 0);
		s(1);
		b(0, 7, -5, 3, 0);
		s(1);
		b(1, 0, 0, 0);
		images(PAL, 22018, new int[] { 0, 1, 1, 0 }, new int[] { 3, 0 });
		return load();
	}
	
	@BeforeClass
	public static void device() {
		// Starts the runtime with no MIDlet, so Image and Graphics have a device behind them.
		Headless.main(new String[0]);
	}
	
	@After
	public void noShift() {
		// shiftFrames is static, so a test that sets it would otherwise change every later
		// drawing.
		Game.shiftFrames = false;
	}
	
	/** The image as rows of R, G, B and . for white. */
	static String pixels( Image img ) {
		StringBuilder sb = new StringBuilder();
		int[] p = new int[img.getWidth()];
		for (int y = 0; y < img.getHeight(); y++) {
			img.getRGB(p, 0, p.length, 0, y, p.length, 1);
			for (int c : p)
				sb.append(c == R ? 'R' : c == G ? 'G' : c == B ? 'B' : c == W ? '.' : '?');
			sb.append('\n');
		}
		return sb.toString();
	}
	
	static String rows( String... r ) {
		return String.join("\n", r) + "\n";
	}
	
	String printed( Runnable r ) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}
	
	@Test
	public void loadReadsEverySection() {
		Sprite sp = shortOffsets();
		assertEquals(2, sp.frameCount);
		assertEquals(300, sp.getPartX(0, 0));
		assertEquals(-2, sp.getPartY(0, 0));
		assertEquals(-4, sp.getPartX(0, 1));
		assertEquals(1, sp.getPartHeight(0, 1));
		assertEquals(1, sp.getSequenceLength(0));
		assertEquals(7, sp.getFrameIndex(0, 0));
		// The fourth entry has its top bit clear, so it widens to alpha 0 with f8 channels.
		assertArrayEquals(new int[] { R, G, B, 0x00f8f8f8 }, sp.palettes[0]);
		assertTrue(sp.processAlpha);
		int[] px = sp.decodeFrame(1, 0);
		assertEquals(0x00f8f8f8, px[0]);
		assertEquals(R, px[1]);
	}
	
	@Test
	public void loadReportsBadInput() {
		s(990);
		s(0, 0);
		assertTrue(printed(() -> load()).startsWith("ERROR: Invalid BSprite version !"));
		
		s(991);
		s(1, 0);
		s(3);
		b(2, 2);
		// Three frames are declared but only one size follows, so load runs off the array and logs
		// the caught exception.
		byte[] cut = out.toByteArray();
		String log = printed(() -> new Sprite().load(cut, 0));
		assertTrue(log, log.startsWith("ERROR"));
		assertTrue(log, log.contains("ASprite.Load()"));
		assertTrue(log, log.contains("ArrayIndexOutOfBoundsException"));
	}
	
	@Test
	public void buildFramesPerPaletteRangeAndShared() {
		s(991);
		s(1, 256);
		s(2);
		b(1, 1, 1, 1);
		images(new int[] { 0xfc00, 0x83e0, 0x801f, 0, 0x83e0, 0x801f, 0xfc00, 0 }, 22018, new int[] { 0 }, new int[] { 1 });
		Sprite sp = load();
		sp.buildFrames(0, 0, -1, -1);
		// Builds palette 1 for frame 1 only, so frame 0 stays unbuilt there and the current
		// palette stays 0.
		sp.buildFrames(1, 1, 1, -1);
		assertNull(sp.images[1][0]);
		assertEquals(0, sp.currentPalette);
		// With the last argument 0, palette 1's frame 0 takes palette 0's image instead of its
		// own.
		sp.buildFrames(1, 0, 0, 0);
		assertSame(sp.images[0][0], sp.images[1][0]);
		
		Image img = Image.createImage(3, 1);
		sp.drawFrame(img.getGraphics(), 1, 0, 0, 0);
		sp.currentPalette = 1;
		sp.drawFrame(img.getGraphics(), 0, 1, 0, 0);
		sp.drawFrame(img.getGraphics(), 1, 2, 0, 0);
		// Trace: frame 1 under palette 0 is G; frame 0 under palette 1 draws the shared palette 0
		// image, R rather than G; frame 1 under palette 1 is B.
		assertEquals(rows("GRB"), pixels(img));
	}
	
	@Test
	public void sheetTakesTheChosenPalette() throws Exception {
		Sprite sp = new Sprite();
		sp.load(Files.readAllBytes(Paths.get(getClass().getResource("/sheet.bsprite").toURI())), 0);
		sp.buildFrames(1, 0, -1, -1);
		sp.buildFrames(0, 0, -1, -1);
		Image img = Image.createImage(4, 1);
		sp.drawFrame(img.getGraphics(), 1, 0, 0, 0);
		sp.currentPalette = 1;
		sp.drawFrame(img.getGraphics(), 1, 2, 0, 1);
		assertEquals(rows("GRBR"), pixels(img));
	}
	
	@Test
	public void drawFrameFlipsClipsAndTints() {
		// Flag 1 mirrors the columns, 2 the rows, 3 both; each is checked once decoded on the fly
		// and once from built images.
		String[] flipped = { "RG\nBB", "GR\nBB", "BB\nRG", "BB\nGR" };
		for (int built = 0; built < 2; built++) {
			Sprite sp = frame(PAL, 22018, 2, 2, 0, 1, 2, 2);
			if (built == 1) sp.buildFrames(0, 0, -1, -1);
			for (int f = 0; f < 4; f++) {
				Image img = Image.createImage(2, 2);
				sp.drawFrame(img.getGraphics(), 0, 0, 0, f);
				assertEquals(built + " " + f, flipped[f] + "\n", pixels(img));
			}
		}
		
		Sprite sp = frame(PAL, 22018, 2, 2, 0, 1, 2, 2);
		Image img = Image.createImage(2, 2);
		// At -1, -1 only the bottom right pixel, B, lands on the image; the other three stay
		// white.
		sp.drawFrame(img.getGraphics(), 0, -1, -1, 0);
		assertEquals(rows("B.", ".."), pixels(img));
		
		sp.tintEnabled = true;
		sp.alphaTint = 0xff;
		sp.drawFrame(img.getGraphics(), 0, 0, 0, 0);
		int[] p = new int[1];
		img.getRGB(p, 0, 1, 0, 0, 1, 1);
		assertEquals(0xffc53840, p[0]);
	}
	
	@Test
	public void drawPartPlacesNestedFlippedModules() {
		Sprite sp = drawn();
		sp.buildFrames(0, 0, -1, -1);
		Image img = Image.createImage(10, 5);
		Graphics g = img.getGraphics();
		sp.drawPart(g, 0, 0, 2, 0, 0, 0, 0);
		sp.drawPart(g, 0, 1, 8, 1, 0, 0, 0);
		sp.drawPart(g, 0, 2, 8, 0, 0, 0, 0);
		// A flipped part lands at origin minus x minus width. Record 0 at 2 puts module 261, at 6,
		// at 2 + 6 - 0 - 2 = 6 as B G. Record 1 has origin 8 - 1 = 7, so frame 0, at 1, lands at 7
		// - 1 - 2 = 4 as GR / BB, while module 261, flipped twice, reads G B at 7 - 6 = 1.
		assertEquals(rows("...RG.BGGB", "...BB.....", "..........", ".GB.GR....", "....BB...."), pixels(img));
		
		Game.shiftFrames = true;
		sp.drawModules(g, 261, 0, 4, 0, 0, 0);
		// Rows are 10 pixels plus a newline, so index 44 is column 0 of row 4; with shiftFrames
		// module 261 draws frame 2, R, where frame 1 would put G.
		assertEquals("R", pixels(img).substring(44, 45));
	}
	
	@Test
	public void decodeFrameReadsEveryCompression() {
		int[] q = { 0, 1, 2, 2, 2, 1, 1, 0 };
		// Expected indices for the 4 x 2 frame. Traces: 5632 packs two per byte, high nibble
		// first; 1024 four, two bits each from the top; 512 eight single bits. In 25840, 0x0a is
		// index 2 plus 2 repeats. In 10225 a byte from 0x81 repeats the next index that many minus
		// 128 times, 0x83 then 2 giving three 2s. In 22258 a byte above 128 copies that many minus
		// 128 following indices, 0x82 copying 0 and 1; otherwise a count precedes one index.
		Object[][] table = {
			{ 22018, q, new int[] { 0, 1, 2, 2, 2, 1, 1, 0 } },
			{ 5632, q, new int[] { 0x01, 0x22, 0x21, 0x10 } },
			{ 1024, q, new int[] { 0x1a, 0x94 } },
			{ 512, new int[] { 0, 1, 1, 0, 1, 0, 0, 1 }, new int[] { 0x69 } },
			// Low bits the index, high bits the extra repeats.
			{ 25840, q, new int[] { 0x00, 0x01, 0x0a, 0x05, 0x00 } },
			// A run of 128 writes nothing but takes its colour byte.
			{ 10225, q, new int[] { 0x00, 0x80, 0x02, 0x01, 0x83, 0x02, 0x82, 0x01, 0x00 } },
			{ 22258, q, new int[] { 0x82, 0x00, 0x01, 0x03, 0x02, 0x02, 0x01, 0x01, 0x00 } } };
		for (Object[] row : table) {
			Sprite sp = frame(PAL, (Integer) row[0], 4, 2, (int[]) row[2]);
			int[] want = (int[]) row[1];
			int[] px = sp.decodeFrame(0, 0);
			for (int i = 0; i < 8; i++)
				assertEquals(row[0] + " " + i, sp.palettes[0][want[i]], px[i]);
		}
		
		Sprite sp = frame(PAL, 22258, 4, 2, (int[]) table[6][2]);
		int[][] flips = { q, { 2, 2, 1, 0, 0, 1, 1, 2 }, { 2, 1, 1, 0, 0, 1, 2, 2 }, { 0, 1, 1, 2, 2, 2, 1, 0 } };
		for (int f = 0; f < 4; f++) {
			int[] px = sp.decodeFrame(0, f);
			for (int i = 0; i < 8; i++)
				assertEquals(f + " " + i, sp.palettes[0][flips[f][i]], px[i]);
			// decodeRawFrame gives indices, not colours, and only its first 8 entries are
			// compared.
			assertArrayEquals(flips[f], Arrays.copyOf(sp.decodeRawFrame(0, f), 8));
		}
		
		// A mask sprite's values become alpha; a zero keeps the frame's own.
		Sprite mask = frame(new int[] { 0, 0x801f, 0, 0 }, 22018, 4, 2, 1, 0, 1, 0, 0, 0, 0, 0);
		mask.useRawRgb = true;
		mask.buildFrames(0, 0, -1, -1);
		sp.maskSprite = mask;
		int[] px = sp.decodeFrame(0, 0);
		// Mask pixel 0 is palette entry 1, which turns red's alpha from ff to f8; mask pixel 1 is
		// entry 0, so green keeps ff.
		assertEquals(0xf8f80000, px[0]);
		assertEquals(G, px[1]);
		
		Sprite big = frame(PAL, 22018, 255, 255);
		// 255 x 255 is 65025 pixels, more than the decode buffer holds, so decodeFrame logs and
		// returns null.
		assertTrue(printed(() -> assertNull(big.decodeFrame(0, 0))).startsWith("ERROR: sizeX x sizeY > temp.length"));
	}
	
	@Test
	public void boxesMatchTheDrawnPixels() {
		Sprite sp = drawn();
		int[] box = new int[4];
		int[][] starts = { { 2, 2 }, { 8, 1 } };
		for (int r = 0; r < 2; r++) {
			Image img = Image.createImage(10, 5);
			sp.drawPart(img.getGraphics(), 0, r, starts[r][0], starts[r][1], 0, 0, 0);
			sp.getRecordBox(box, 0, r, 0, 0, 0, 0);
			// The record box comes from module 0's single part box over frame 0, so it covers 2 x
			// 2 = 4 pixels, all drawn, and is read relative to the record's origin.
			assertEquals(4, (box[2] - box[0]) * (box[3] - box[1]));
			String[] drawn = pixels(img).split("\n");
			for (int y = box[1]; y < box[3]; y++)
				for (int x = box[0]; x < box[2]; x++)
					assertNotEquals(r + " " + x + "," + y, '.', drawn[y + starts[r][1]].charAt(x + starts[r][0]));
		}
		sp.getFrameBox(box, 0, 1, 0, 0, 0);
		assertArrayEquals(new int[4], box);
		sp.getFrameBox(box, 0, -1, 0, 0, 0);
		// Index -1 turns the stored x, y, w, h into x, y, x + w, y + h: -3 + 200 = 197 and 4 + 150
		// = 154.
		assertArrayEquals(new int[] { -3, 4, 197, 154 }, box);
		sp.getFrameRect(box, 1, 0);
		assertArrayEquals(new int[] { 0, 0, 2, 1 }, box);
		
		// The union of the parts, which starts from the origin, flipped and not.
		sp = shortOffsets();
		sp.getFrameBox(box, 0, -1, 0, 0, 0);
		// Frame 0 at 300, -2 reaches 302, 0 and frame 1 at -4, 1 reaches -2, 2; joined with the
		// origin that is -4, -2, 302, 2, and flag 1 mirrors x to -302 through 4.
		assertArrayEquals(new int[] { -4, -2, 302, 2 }, box);
		sp.getFrameBox(box, 0, -1, 1, 0, 0);
		assertArrayEquals(new int[] { -302, -2, 4, 2 }, box);
		
		// Part box counts above 127.
		s(991);
		s(256, 0);
		s(0, 132);
		for (int i = 0; i < 132; i++)
			b(i == 129 ? 5 : 1, 6, 7, 8);
		s(2);
		b(0, 0, 0, 0, 130, 0, 0, 0, 0, 2);
		b(0, 0, 0, 0, 0, 0, 0, 0);
		sp = load();
		// Module 0 holds 130 boxes, a count above 127 that must be read unsigned; its box 129
		// starts at x 5, giving 5 + 7 = 12 and 6 + 8 = 14, and module 1 starts at box 130, whose x
		// is 1.
		sp.getFrameBox(box, 0, 129, 0, 0, 0);
		assertArrayEquals(new int[] { 5, 6, 12, 14 }, box);
		sp.getFrameBox(box, 1, 0, 0, 0, 0);
		assertArrayEquals(new int[] { 1, 6, 8, 14 }, box);
	}
	
	@Test
	public void unloadKeepsBuiltFrames() {
		Sprite sp = frame(PAL, 22018, 1, 1, 1);
		sp.buildFrames(0, 0, -1, -1);
		sp.unload();
		// After unload decodeFrame returns null, yet the image built earlier still draws index 1,
		// G.
		assertNull(sp.decodeFrame(0, 0));
		Image img = Image.createImage(1, 1);
		sp.drawFrame(img.getGraphics(), 0, 0, 0, 0);
		assertEquals(rows("G"), pixels(img));
	}
	
}
