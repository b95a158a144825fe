/*
 * Loads a little-endian sprite blob and draws it with MIDP Graphics. The blob holds frame sizes,
 * modules built from parts, animation sequences made of frame records, and either palettes with
 * compressed pixel frames or one palettized sheet image. load fills the tables from a single byte
 * buffer. buildFrames can then turn frames into Images or raw ARGB arrays per palette, and unload
 * drops the compressed sources. Drawing runs drawPart, then drawModules, then drawElement, which
 * either recurses into a nested module or calls drawFrame; drawFrame uses a built Image for
 * currentPalette when one exists and otherwise decodes the frame on the fly. Flip flags (1
 * horizontal, 2 vertical) are XOR-combined at each level, and getRecordBox/getFrameBox/getPartBox
 * repeat the same offset arithmetic to compute bounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
	SPRITE FORMAT (little endian):
		
		short VERSION (991)
		int FLAGS

		[FLAGS & 1] FRAMES:
			short NUM FRAMES
			[NUM FRAMES] times:
				if [FLAGS & 2]: byte SOURCE X
							byte SOURCE Y
				byte SIZE X
				byte SIZE Y
				
		[FLAGS & 256] MODULES:
			short NUM PARTS
			[NUM PARTS] times:
				byte ELEMENT ID (low bits)
				if [FLAGS & 1024]:
					short OFFSET X
					short OFFSET Y
				else:
					byte OFFSET X
					byte OFFSET Y
				byte FLAGS
					BIT 0-3 - TRANSFORM FLAGS
					BIT 4 - ELEMENT IS A MODULE
					BIT 6-7 - ELEMENT ID HIGH
			short NUM PART BOXES
			[NUM PART BOXES] times:
				byte OFFSET X
				byte OFFSET Y
				byte SIZE X
				byte SIZE Y
			short NUM MODULES
			[NUM MODULES] times:
				byte PARTS COUNT
				byte (skipped)
				short FIRST PART
				byte PART BOX COUNT
			[NUM MODULES] times:
				byte OFFSET X
				byte OFFSET Y
				byte SIZE X
				byte SIZE Y
	
		[FLAGS & 65536] SEQUENCES:
			short NUM FRAME RECS
			[NUM FRAME RECS] times:
				byte MODULE ID
				byte FRAME INDEX
				byte OFFSET X (SIGNED)
				byte OFFSET Y (SIGNED)
				byte BIT 0-3 - TRANSFORM FLAGS
					BIT 6-7 - MODULE ID HIGH
			short NUM SEQUENCES
			[NUM SEQUENCES] times:
				byte LENGTH
				byte (skipped)
				short FIRST FRAME REC
	
		[FLAGS & 16777216] IMAGES:
			short PALETTE FORMAT
			byte PALETTE COUNT
			byte COLORS IN PALETTE (0 = 256)
			if [PALETTE FORMAT] == 21781:
				[PALETTE COUNT] x [COLORS IN PALETTE] times:
					short ARGB 1555
			short PIXEL FORMAT
			[NUM FRAMES] times:
				short BYTE LENGTH OF COMPRESSED FRAME
				[BYTE LENGTH] bytes - COMPRESSED FRAME

		[FLAGS & 536870912] SHEET:
			short IMAGE DATA LENGTH
			[IMAGE DATA LENGTH] bytes - IMAGE DATA
			byte PALETTE COUNT
			byte COLORS IN PALETTE (0 = 256)
			[PALETTE COUNT] times:
				[COLORS * 3 + 4] bytes - PALETTE BLOCK
				[COLORS + 4] bytes - OPACITY BLOCK
				
 */

final class Sprite {
	
	/**
	 * Scratch buffer of 20480 ints shared by every Sprite; decodeFrame and decodeRawFrame write
	 * into it and return it, so a returned array is only valid until the next decode, and frames
	 * with width x height above 20480 are refused.
	 */
	static int[] tempPixels = new int[128 * 160];
	
	/**
	 * Start of each frame's compressed bytes inside pixelData, filled by load in the image form;
	 * unload clears it, after which decodeFrame returns null.
	 */
	int[] pixelOffsets;
	
	/**
	 * Indexed [palette][frame]; in the sheet form each palette holds one Image at index 0 and
	 * frames are sub-rectangles of it.
	 */
	Image[][] images;
	/**
	 * Same layout as images, used instead of it when useRawRgb is set; drawFrame never reads it,
	 * but decodeFrame reads a mask sprite's copy.
	 */
	int[][][] rgbFrames;
	
	/**
	 * Only its low 8 bits survive the shift into each tinted pixel's alpha byte in drawFrame.
	 */
	public int alphaTint;
	public boolean tintEnabled;
	
	/**
	 * Tinting skips pixels exactly equal to this value; with an ARGB 1555 palette the entry 0x7C1F
	 * (high bit clear) decodes to it.
	 */
	int transparentColor;
	/**
	 * When set, decodeFrame reads maskSprite.rgbFrames[currentPalette][frIndex], so the mask
	 * sprite must have built raw RGB frames for that palette first.
	 */
	public Sprite maskSprite;
	public boolean useRawRgb;
	
	int frameCount;
	
	byte[] srcX;
	byte[] srcY;
	byte[] frameWidths;
	byte[] frameHeights;
	
	/**
	 * Part count per module, read unsigned.
	 */
	byte[] moduleCounts;
	/**
	 * Index of each module's first part inside partData, counted in parts, not shorts.
	 */
	short[] partStart;
	/**
	 * Running total of part-box counts, one longer than the module count; module m owns boxData
	 * boxes partOffsets[m] up to partOffsets[m+1]-1.
	 */
	short[] partOffsets;
	
	/**
	 * Four bytes per part box: signed x, signed y, unsigned width, unsigned height.
	 */
	byte[] boxData;
	/**
	 * Four bytes of stored bounds per module, laid out like boxData.
	 */
	byte[] boundsData;
	/**
	 * Four shorts per part: element id low byte, x offset, y offset and part flags; the id and
	 * flags bytes are sign-extended here and masked with 255 on every read.
	 */
	short[] partData;
	
	byte[] sequenceLengths;
	short[] sequenceStart;
	/**
	 * Five bytes per frame record: module id, frame index, signed x, signed y, then flags with the
	 * module id high bits.
	 */
	byte[] frameRecords;
	
	/**
	 * One ARGB table per palette; entries stay 0 unless the palette format is 21781.
	 */
	int[][] palettes;
	
	/**
	 * One palette block plus one opacity block per palette, used only by the sheet form.
	 */
	byte[] sheetData;
	/**
	 * Number of palettes; sizes the outer arrays of images, rgbFrames and palettes.
	 */
	int sheetCount;
	int paletteSize;
	
	public int currentPalette;
	/**
	 * Set once any ARGB 1555 entry has its high bit clear, and passed as the alpha switch of
	 * drawRGB.
	 */
	boolean processAlpha;
	
	/**
	 * Section bits of the blob; several methods name a parameter flags too and reach this one
	 * through this.flags.
	 */
	int flags;
	short compression;
	
	/**
	 * Packed run-length code only: indexMask selects the palette index bits and indexShift moves
	 * past them to the repeat count.
	 */
	int indexMask;
	int indexShift;
	
	byte[] pixelData;
	
	Sprite() {
	}
	
	final int getSequenceLength( int i ) {
		// Masked so lengths 128 to 255 do not turn negative.
		return sequenceLengths[i] & 255;
	}
	
	final int getFrameIndex( int seqIndex, int frameRecIndex ) {
		// Byte 1 of the record, five bytes per record counted from the sequence's first record.
		return frameRecords[(sequenceStart[seqIndex] + frameRecIndex) * 5 + 1] & 255;
	}
	
	final void unload() {
		// Built Images survive, so drawFrame keeps working for built frames; buildFrames and
		// decodeFrame need pixelData and so must run before this.
		pixelData = null;
		pixelOffsets = null;
		if ((flags & 536870912) != 0) sheetData = null;
		System.gc();
	}
	
	/**
	 * Builds each frame from frame through lastFrame for palette targetPalette; lastFrame -1 means up
	 * to the last frame. With sharedPalette >= 0 the Images (or raw RGB frames) of palette
	 * sharedPalette are shared instead of decoded again.
	 */
	final void buildFrames( int targetPalette, int frame, int lastFrame, int sharedPalette ) {
		// -1 is the only sentinel; any other lastFrame is used as given.
		if (lastFrame == -1) lastFrame = frameCount - 1;
		
		// The outer arrays are made once and reused by later calls for other palettes.
		if (useRawRgb) {
			if (rgbFrames == null) rgbFrames = new int[sheetCount][][];
		} else {
			if (images == null) images = new Image[sheetCount][];
		}
		
		if ((flags & 16777216) != 0) {
			if (useRawRgb) {
				// The image form keeps one slot per frame for this palette.
				if (rgbFrames[targetPalette] == null) rgbFrames[targetPalette] = new int[frameCount][];
			} else {
				if (images[targetPalette] == null) images[targetPalette] = new Image[frameCount];
			}
			
			// Copies references, so both palettes share the same objects; frames not yet built for
			// sharedPalette copy as null.
			if (sharedPalette >= 0) {
				while (frame <= lastFrame) {
					if (useRawRgb) rgbFrames[targetPalette][frame] = rgbFrames[sharedPalette][frame];
					else images[targetPalette][frame] = images[sharedPalette][frame];
					frame++;
				}
			} else {
				// decodeFrame looks colors up in palettes[currentPalette], so the target palette
				// is switched in for decoding and restored afterwards.
				int previousPalette = currentPalette;
				currentPalette = targetPalette;
				System.gc();
				
				while (frame <= lastFrame) {
					int myWidth = frameWidths[frame] & 255;
					int myHeight = frameHeights[frame] & 255;
					// Zero-sized frames keep a null slot; drawFrame returns early for them anyway.
					if (myWidth > 0 && myHeight > 0) {
						// Decoded unflipped into the shared tempPixels, so the result has to be
						// copied or turned into an Image before the next decode.
						int[] decodedPixels = decodeFrame(frame,0);
						if (decodedPixels != null) {
							// Any pixel whose alpha byte is not 0xff makes the Image keep alpha;
							// fully opaque frames are created without it.
							boolean hasTransparentColor = false;
							int totalPixels = myWidth * myHeight;
							for (int index=0; index < totalPixels; ++index) {
								if ((decodedPixels[index] & 0xff000000) != 0xff000000) {
									hasTransparentColor = true;
									break;
								}
							}
							if (useRawRgb) {
								// Copied because tempPixels is overwritten by the next
								// decodeFrame.
								rgbFrames[targetPalette][frame] = new int[myWidth * myHeight];
								System.arraycopy(decodedPixels, 0, rgbFrames[targetPalette][frame], 0, myWidth * myHeight);
							} else {
								images[targetPalette][frame] = Image.createRGBImage(decodedPixels, myWidth, myHeight, hasTransparentColor);
							}
						}
					}
					frame++;
				}
				System.gc();
				currentPalette = previousPalette;
			}
		}
		// Sheet form: pixelData is patched with this palette's blocks at fixed offsets and then
		// decoded into one Image, so it always holds the palette built last.
		if ((flags & 536870912) != 0) {
			if (images[targetPalette] == null) images[targetPalette] = new Image[1];
			// With paletteSize 16, the blocks are 52 and 20 bytes, each palette takes 72 bytes of
			// sheetData, and palette 2 starts at byte 144.
			int paletteBlockSize = paletteSize * 3 + 4;
			int opacityBlockSize = paletteSize + 4;
			
			// Copy the selected palette and opacity blocks into the image data
			System.arraycopy(sheetData, (paletteBlockSize + opacityBlockSize) * targetPalette, pixelData, 0x29, paletteBlockSize);
			System.arraycopy(sheetData, (paletteBlockSize + opacityBlockSize) * targetPalette + paletteBlockSize, pixelData, 0x29 + paletteBlockSize + 8, opacityBlockSize);
			
			// Create Image
			images[targetPalette][0] = Image.createImage(pixelData, 0, pixelData.length);
		}
		System.gc();
	}
	
	/**
	 * Draws one frame with its top-left at x, y; flags 1 mirrors horizontally and 2 vertically. A
	 * built Image goes through drawRegion with MIDP transform codes 2, 1 or 3 for horizontal,
	 * vertical or both. Without one, decodeFrame applies the flips itself and drawRGB draws the
	 * pixels.
	 */
	final void drawFrame( Graphics g, int frameIndex, int x, int y, int flags ) {
		int dstW = frameWidths[frameIndex] & 255;
		int dstH = frameHeights[frameIndex] & 255;
		
		if (dstW <= 0 || dstH <= 0) return;
		Image frameImg = null;
		
		if (images != null && images[currentPalette] != null) {
			// In the sheet form the single Image is cut down to the frame's source rectangle
			// further on.
			if ((this.flags & 0x20000000) != 0) frameImg = images[currentPalette][0];
			else
				frameImg = images[currentPalette][frameIndex];
		}
		
		if (frameImg == null) {
			int[] decodedPixels = decodeFrame(frameIndex,flags);
			if (decodedPixels == null) return;
			// Returns when the frame lies wholly left of or above the origin.
			if (dstW + x <= 0 || dstH + y <= 0) return;
			
			// The scan length stays the full frame width so rows still step correctly after
			// clipping. With width 10 and x -3, pixOffset becomes 3 and 7 columns are drawn; y -2
			// adds 20 more to pixOffset and drops 2 rows.
			int scanLength = dstW;
			int pixOffset = 0;
			if (y < 0) {
				dstH += y;
				pixOffset -= y * dstW;
				y = 0;
			}
			if (x < 0) {
				dstW += x;
				pixOffset -= x;
				x = 0;
			}
			
			// Tinting rewrites the shared buffer in place, over its whole length and not only the
			// frame's pixels.
			if (tintEnabled) {
				for (int p = 0; p < decodedPixels.length; p++) {
					int col = decodedPixels[p];
					if (col == transparentColor) continue;
					// Each channel becomes 70 percent of itself plus a fixed lift: red 255 gives
					// 202 and 0 gives 23, green gives 235 and 56, blue gives 242 and 64.
					int r = (((col >> 16) & 0xff) * 70 + 2370) / 100;
					int grn = (((col >> 8) & 0xff) * 70 + 5670) / 100;
					int b = ((col & 0xff) * 70 + 6420) / 100;
					
					if (b > 255) b = 255;
					b &= 0xff;
					if (r > 255) r = 255;
					r &= 0xff;
					if (grn > 255) grn = 255;
					grn &= 0xff;
					
					decodedPixels[p] = (alphaTint << 24) | (((r << 16) | 0xff000000 | (grn << 8)) | b);
					// Keeps the tinted RGB and replaces the alpha byte with alphaTint.
					decodedPixels[p] = decodedPixels[p] & 0xffffff | (alphaTint << 24);
				}
				
				g.drawRGB(decodedPixels, pixOffset, scanLength, x, y, dstW, dstH, processAlpha);
			} else g.drawRGB(decodedPixels, pixOffset, scanLength, x, y, dstW, dstH, processAlpha);
		} else {
			int sx = 0;
			int sy = 0;
			int sw = frameImg.getWidth();
			int sh = frameImg.getHeight();
			// Sheet form reads the frame's rectangle from srcX/srcY and its size; otherwise the
			// whole Image is the frame.
			if ((this.flags & 0x20000000) != 0) {
				sx = srcX[frameIndex] & 255;
				sy = srcY[frameIndex] & 255;
				sw = frameWidths[frameIndex] & 255;
				sh = frameHeights[frameIndex] & 255;
			}
			if ((flags & 1) != 0) {
				// Transform 3 is a 180 degree rotation, which equals mirroring both ways; anchor 0
				// places the region by its top-left corner.
				if ((flags & 2) != 0) g.drawRegion(frameImg, sx, sy, sw, sh, 3, x, y, 0);
				else
					g.drawRegion(frameImg, sx, sy, sw, sh, 2, x, y, 0);
			} else if ((flags & 2) != 0) g.drawRegion(frameImg, sx, sy, sw, sh, 1, x, y, 0);
			else
				g.drawRegion(frameImg, sx, sy, sw, sh, 0, x, y, 0);
		}
	}

	/**
	 * Draws the module's parts in stored order, so later parts land on top of earlier ones; the
	 * anchor values are only passed through.
	 */
	final void drawModules( Graphics g, int moduleId, int targetX, int targetY, int flags, int anchorX, int anchorY )
	{
		int numberOfParts = moduleCounts[moduleId] & 255;
		for ( int partIndex = 0; partIndex < numberOfParts; partIndex++ )
			drawElement( g, moduleId, partIndex, targetX, targetY, flags, anchorX, anchorY );
	}

	final void drawPart( Graphics g, int seqIndex, int frameRecIndex, int startX, int startY, int flags, int rootX, int rootY )
	{
		// Records are five bytes, counted from the sequence's first record.
		int frameStart = ( sequenceStart[ seqIndex ] + frameRecIndex ) * 5;
		int moduleIndex = frameRecords[ frameStart ] & 255;
		// Bits 6-7 of the flags byte become id bits 8-9: low byte 5 with flags 0x40 gives module
		// 261.
		moduleIndex |= ( frameRecords[ frameStart + 4 ] & 0xc0 ) << 2;

		int resultRootX = 0;
		// With rootX 0 and a record x of 10, unflipped gives -10 and the module is drawn 10 to the
		// right of startX; horizontal flip gives +10 and draws it 10 to the left.
		if ( ( flags & 1 ) != 0 )
			resultRootX = rootX + frameRecords[ frameStart + 2 ];
		else resultRootX = rootX - frameRecords[ frameStart + 2 ];
		int resultRootY = 0;
		if ( ( flags & 2 ) != 0 )
			resultRootY = rootY + frameRecords[ frameStart + 3 ];
		else resultRootY = rootY - frameRecords[ frameStart + 3 ];

		// The & binds before ^, so only the record's low 4 transform bits are XORed into flags.
		drawModules( g, moduleIndex, startX - resultRootX, startY - resultRootY, flags ^ frameRecords[ frameStart + 4 ] & 15, resultRootX, resultRootY );
	}

	final void load( byte[] buffer, int offset )
	{
		try
		{
			System.gc();
			int pos = offset;
			// Every multi-byte field is little-endian; a version other than 991 is only printed
			// and parsing continues.
			short version = ( short ) ( ( buffer[ pos++ ] & 255 ) + ( ( buffer[ pos++ ] & 255 ) << 8 ) );
			if ( version != 0x3df ) System.out.println( "ERROR: Invalid BSprite version !" );
			flags = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 ) + ( ( buffer[ pos++ ] & 0xff ) << 16 ) + ( ( buffer[ pos++ ] & 0xff ) << 24 );
			if ( ( flags & 1 ) != 0 )
			{
				// Unsigned 16-bit count; 0 leaves the frame arrays null.
				frameCount = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 );
				if ( frameCount > 0 )
				{
					// Source positions exist only when FLAGS & 2, and are needed by the sheet
					// form's drawFrame.
					if ( ( flags & 2 ) != 0 )
					{
						srcX = new byte[ frameCount ];
						srcY = new byte[ frameCount ];
					}
					frameWidths = new byte[ frameCount ];
					frameHeights = new byte[ frameCount ];
					for ( int i = 0; i < frameCount; i++ )
					{
						if ( ( flags & 2 ) != 0 )
						{
							srcX[ i ] = buffer[ pos++ ];
							srcY[ i ] = buffer[ pos++ ];
						}
						frameWidths[ i ] = buffer[ pos++ ];
						frameHeights[ i ] = buffer[ pos++ ];
					}
				}
			}
			if ( ( flags & 256 ) != 0 )
			{
				int partCount = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 );
				if ( partCount > 0 )
				{
					partData = new short[ partCount << 2 ];
					for ( int i = 0; i < partCount; i++ )
					{
						partData[ i << 2 ] = ( short ) ( buffer[ pos++ ] );
						if ( ( flags & 1024 ) != 0 )
						{
							// Wide offsets are 16-bit values made signed by the short cast; narrow
							// offsets are sign-extended bytes.
							partData[ ( i << 2 ) + 1 ] = ( short ) ( ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 ) );
							partData[ ( i << 2 ) + 2 ] = ( short ) ( ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 ) );
						}
						else
						{
							partData[ ( i << 2 ) + 1 ] = ( short ) ( buffer[ pos++ ] );
							partData[ ( i << 2 ) + 2 ] = ( short ) ( buffer[ pos++ ] );
						}
						partData[ ( i << 2 ) + 3 ] = ( short ) ( buffer[ pos++ ] );
					}
				}
				int boxCount = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 );
				if ( boxCount > 0 )
				{
					boxData = new byte[ boxCount << 2 ];
					System.arraycopy( buffer, pos, boxData, 0, boxData.length );
					pos += boxData.length;
				}
				int moduleCount = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 );
				if ( moduleCount > 0 )
				{
					moduleCounts = new byte[ moduleCount ];
					partStart = new short[ moduleCount ];
					partOffsets = new short[ moduleCount + 1 ];
					partOffsets[ 0 ] = 0;
					int partCounter = 0;
					for ( int i = 0; i < moduleCount; i++ )
					{
						// The parts count byte is kept raw and its following byte skipped.
						moduleCounts[ i ] = buffer[ pos ];
						pos += 2;
						partStart[ i ] = ( short ) ( ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 ) );
						// Box counts are summed: counts 2, 0, 3 give partOffsets 0, 2, 2, 5.
						partCounter += buffer[ pos++ ] & 0xff;
						partOffsets[ i + 1 ] = ( short ) partCounter;
					}
					// Module bounds follow the module table as one block of four bytes each.
					boundsData = new byte[ moduleCount << 2 ];
					System.arraycopy( buffer, pos, boundsData, 0, boundsData.length );
					pos += boundsData.length;
				}
			}
			if ( ( flags & 65536 ) != 0 )
			{
				int recordCount = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 );
				if ( recordCount > 0 )
				{
					// Frame records are copied raw; drawing and box code decode them on each use.
					frameRecords = new byte[ recordCount * 5 ];
					System.arraycopy( buffer, pos, frameRecords, 0, frameRecords.length );
					pos += frameRecords.length;
				}

				int seqCount = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 );
				if ( seqCount > 0 )
				{
					sequenceLengths = new byte[ seqCount ];
					sequenceStart = new short[ seqCount ];
					for ( int i = 0; i < seqCount; i++ )
					{
						// Four bytes per sequence: length, a skipped byte, then the first record
						// index.
						sequenceLengths[ i ] = buffer[ pos ];
						pos += 2;
						sequenceStart[ i ] = ( short ) ( ( buffer[ pos ] & 0xff ) + ( ( buffer[ pos + 1 ] & 0xff ) << 8 ) );
						pos += 2;
					}
				}
			}
			if ( ( flags & 16777216 ) != 0 )
			{
				short paletteType = ( short ) ( ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 ) );
				// The palette count also sizes images and rgbFrames in buildFrames.
				sheetCount = buffer[ pos++ ] & 0xff;
				int paletteLen = buffer[ pos++ ] & 0xff;
				if ( paletteLen == 0 )
				{
					paletteLen = 256;
				}
				palettes = new int[ sheetCount ][];

				for ( int i = 0; i < sheetCount; i++ )
				{
					palettes[ i ] = new int[ paletteLen ];
					// Only palette format 21781 reads palette entries from the buffer.
					if ( paletteType == 21781 )
					{
						for ( int j = 0; j < paletteLen; j++ )
						{
							int rgb = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 );
							int alpha = 0xff000000;
							// A set high bit means opaque; a clear one gives alpha 0 and turns on
							// processAlpha.
							if ( ( rgb & 32768 ) != 0x8000 )
							{
								alpha = 0;
								processAlpha = true;
							}
							// Each 5-bit channel goes to the top of its 8-bit channel: 0xFFFF
							// becomes 0xFFF8F8F8.
							palettes[ i ][ j ] = alpha | ( ( rgb & 0x7c00 ) << 9 ) | ( ( rgb & 992 ) << 6 ) | ( ( rgb & 31 ) << 3 );
						}
						transparentColor = 0xf800f8;
					}
				}

				compression = ( short ) ( ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 ) );
				if ( compression == 25840 )
				{
					// Counts the bits needed for the largest index: 16 colors give indexShift 4
					// and indexMask 15, while 256 colors give shift 8 and mask 255, leaving no
					// room for a repeat count.
					int x = paletteLen - 1;
					indexMask = 1;
					indexShift = 0;
					while ( x != 0 )
					{
						x = x >> 1;
						indexMask = indexMask << 1;
						indexShift++;
					}
					indexMask -= 1;
				}

				if ( frameCount > 0 )
				{
					pixelOffsets = new int[ frameCount ];
					int bufLen = 0;
					int r = pos;
					// The first pass only sums frame lengths to size pixelData and note offsets,
					// using its own cursor so pos is untouched: lengths 100 and 40 give offsets 0
					// and 100 and 140 bytes.
					for ( int i = 0; i < frameCount; )
					{
						int len = ( buffer[ r ] & 0xff ) + ( ( buffer[ r + 1 ] & 0xff ) << 8 );
						pixelOffsets[ i++ ] = bufLen;
						bufLen += len;
						r += 2;
						r += len;
					}
					pixelData = new byte[ bufLen ];
					// The second pass drops each 2-byte length and copies the frame bytes into
					// place.
					for ( int i = 0; i < frameCount; i++ )
					{
						int len = ( buffer[ pos ] & 0xff ) + ( ( buffer[ pos + 1 ] & 0xff ) << 8 );
						pos += 2;
						System.arraycopy( buffer, pos, pixelData, pixelOffsets[ i ], len );
						pos += len;
					}
				}
			}
			if ( ( flags & 536870912 ) != 0 )
			{
				// The sheet form also stores its image bytes in pixelData, replacing any
				// image-form data read just before.
				int bufLen = ( buffer[ pos++ ] & 0xff ) + ( ( buffer[ pos++ ] & 0xff ) << 8 );
				pixelData = new byte[ bufLen ];
				System.arraycopy( buffer, pos, pixelData, 0, bufLen );
				pos += bufLen;
				sheetCount = buffer[ pos++ ] & 0xff;
				paletteSize = buffer[ pos++ ] & 0xff;
				if ( paletteSize == 0 ) paletteSize = 256;
				// Each palette owns a palette block of paletteSize*3+4 bytes followed by an
				// opacity block of paletteSize+4 bytes.
				int partSize = paletteSize * 3 + 4 + paletteSize + 4;
				sheetData = new byte[ partSize * sheetCount ];
				System.arraycopy( buffer, pos, sheetData, 0, partSize * sheetCount );
			}
			System.gc();
		} catch ( Exception e ) {
			// A truncated or inconsistent buffer ends loading here, leaving whatever fields were
			// already set.
			e.printStackTrace();
			ErrorLog.log(e,"ASprite.Load()");
		}
	}

	/**
	 * Fills box as left, top, right, bottom. A module part gets the whole module's box at origin
	 * 0,0, without the part's own offset added. A frame part gets its offset plus the frame's
	 * size.
	 */
	final void getPartBox( int[] box, int moduleId, int partIndex )
	{
		int partStartPos = ( partStart[ moduleId ] + partIndex ) << 2;
		int partFlags = partData[ partStartPos + 3 ] & 255;
		int elementId = partData[ partStartPos ] & 255;
		// Same 10-bit element id as drawElement; part flag bit 4 marks a nested module.
		elementId |= ( partFlags & 0xc0 ) << 2;
		if ( ( partFlags & 16 ) != 0 )
			getFrameBox( box, elementId, -1, 0, 0, 0 );
		else
		{
			box[ 0 ] = getPartX( moduleId, partIndex );
			box[ 1 ] = getPartY( moduleId, partIndex );
			box[ 2 ] = box[ 0 ] + getPartWidth( moduleId, partIndex );
			box[ 3 ] = box[ 1 ] + getPartHeight( moduleId, partIndex );
		}
	}

	/**
	 * boxIndex picks one of module moduleId's part boxes; -1 asks for the whole module, as a union
	 * of parts with FLAGS & 1024 and as the stored bounds otherwise.
	 */
	final void getFrameBox( int[] box, int moduleId, int boxIndex, int flags, int px, int py )
	{
		int paramX, paramY, paramW, paramH;
		int top;
		int height;
		int left;
		int width;

		if ( boxIndex != -1 )
		{
			// Module moduleId's boxes begin at partOffsets[moduleId] in boxData.
			int boxPos = partOffsets[ moduleId ] + boxIndex;

			// An index past the module's boxes yields an empty box at 0,0.
			if ( partOffsets[ moduleId + 1 ] <= boxPos )
			{
				box[ 3 ] = 0;
				box[ 1 ] = 0;
				box[ 2 ] = 0;
				box[ 0 ] = 0;
			}
			else
			{
				boxPos = ( boxPos << 2 );
				paramX = boxData[ boxPos ];
				paramY = boxData[ boxPos + 1 ];
				paramW = boxData[ boxPos + 2 ] & 255;
				paramH = boxData[ boxPos + 3 ] & 255;
				// px and py move the box by -px and -py either way. With y -20, height 30 and py
				// 0, unflipped gives top -20 and bottom 10; vertical flip mirrors it to top -10
				// and bottom 20.
				top = py - paramY;
				height = paramY + paramH + py;
				left = px - paramX;
				width = paramX + paramW + px;

				if ( ( flags & 2 ) != 0 ) top = height;
				if ( ( flags & 1 ) != 0 ) left = width;
				box[ 0 ] = -left;
				box[ 1 ] = -top;
				box[ 2 ] = box[ 0 ] + paramW;
				box[ 3 ] = box[ 1 ] + paramH;
			}
		}
		else if ( ( this.flags & 1024 ) != 0 )
		{
			// Starting from an empty box at 0,0 means the union always contains the origin.
			left = 0;
			top = 0;
			height = 0;
			width = 0;
			int numParts = moduleCounts[ moduleId ] & 255;

			// Union of all part boxes: left/top hold the minimum corner, width/height the extent
			for ( int partN = 0; partN < numParts; partN++ )
			{
				getPartBox( box, moduleId, partN );
				if ( box[ 0 ] < left )
				{
					width += left - box[ 0 ];
					left = box[ 0 ];
				}

				if ( box[ 1 ] < top )
				{
					height += top - box[ 1 ];
					top = box[ 1 ];
				}

				if ( box[ 2 ] > left + width ) width = box[ 2 ] - left;

				if ( box[ 3 ] > top + height ) height = box[ 3 ] - top;
			}

			// A flip mirrors the union around the origin, like the single-box case.
			if ( ( flags & 2 ) != 0 ) top = top + height + py;
			else top = py - top;

			if ( ( flags & 1 ) != 0 ) left = left + width + px;
			else left = px - left;
			box[ 0 ] = -left;
			box[ 1 ] = -top;
			box[ 2 ] = width + box[ 0 ];
			box[ 3 ] = height + box[ 1 ];
		}
		else
		{
			// Stored bounds are shifted by px and py only; flags do not mirror them.
			moduleId = moduleId << 2;
			box[ 0 ] = boundsData[ moduleId ] - px;
			box[ 1 ] = boundsData[ moduleId + 1 ] - py;
			box[ 2 ] = box[ 0 ] + ( boundsData[ moduleId + 2 ] & 255 );
			box[ 3 ] = box[ 1 ] + ( boundsData[ moduleId + 3 ] & 255 );
		}
	}


	final void getRecordBox( int[] box, int seqIndex, int frameRecIndex, int boxIndex, int flags, int px, int py )
	{
		// Same record decoding as drawPart; the root found here is passed to getFrameBox as px,
		// py, which subtracts it, so the box moves the way drawPart moves the drawing.
		int frameStart = ( sequenceStart[ seqIndex ] + frameRecIndex ) * 5;
		int moduleIndex = frameRecords[ frameStart ] & 255;
		moduleIndex |= ( frameRecords[ frameStart + 4 ] & 0xc0 ) << 2;
		int resultRootX = 0;
		if ( ( flags & 1 ) != 0 )
			resultRootX = px + frameRecords[ frameStart + 2 ];
		else resultRootX = px - frameRecords[ frameStart + 2 ];
		int resultRootY = 0;
		if ( ( flags & 2 ) != 0 )
			resultRootY = py + frameRecords[ frameStart + 3 ];
		else resultRootY = py - frameRecords[ frameStart + 3 ];
		getFrameBox( box, moduleIndex, boxIndex, flags ^ frameRecords[ frameStart + 4 ] & 15, resultRootX, resultRootY );
	}
	
	final int getPartX( int moduleId, int partIndex ) {
		// Signed offset, 16-bit or sign-extended 8-bit depending on FLAGS & 1024.
		return partData[((partStart[moduleId] + partIndex) << 2) + 1];
	}
	
	/**
	 * The rectangle sits at the origin and is sized to the frame.
	 */
	final void getFrameRect( int[] destArea, int frmIndex, int flags ) {
		destArea[0] = 0;
		destArea[1] = 0;
		destArea[2] = frameWidths[frmIndex] & 255;
		destArea[3] = frameHeights[frmIndex] & 255;
	}
	
	final void drawElement( Graphics g, int moduleId, int partIndex, int x, int y, int transformFlags, int rootX, int rootY ) {
		// Parts are four shorts each, counted from the module's first part.
		int partPos = (partStart[moduleId] + partIndex) << 2;
		int partFlags = partData[partPos + 3] & 255;
		int elementId = (partData[partPos] & 255) | ((partFlags & 192) << 2);
		
		int offsetX = 0;
		// Under a horizontal flip the part offset is mirrored around x.
		if ((transformFlags & 1) != 0) offsetX = x - partData[partPos + 1];
		else
			offsetX = x + partData[partPos + 1];
		
		int offsetY = 0;
		if ((transformFlags & 2) != 0) offsetY = y - partData[partPos + 2];
		else
			offsetY = y + partData[partPos + 2];
		
		// A nested module is drawn recursively with the part's transform XORed in, so two flips on
		// the same axis cancel out.
		if ((partFlags & 16) != 0) {
			drawModules(g, elementId, offsetX, offsetY, transformFlags ^ (partFlags & 15), rootX, rootY);
		} else {
			int xPos = 0;
			// With part x 4, width 10 and x 100, unflipped spans 104 to 114; flipped, offsetX is
			// 96 and xPos 86, spanning 86 to 96, the mirror image around 100.
			if ((transformFlags & 1) != 0) xPos = offsetX - (frameWidths[elementId] & 255);
			else
				xPos = offsetX;
			
			int yPos = 0;
			if ((transformFlags & 2) != 0) yPos = offsetY - (frameHeights[elementId] & 255);
			else
				yPos = offsetY;
			
			// With Game.shiftFrames the following frame is drawn, while the flip adjustment above
			// still uses the size of elementId.
			drawFrame(g, Game.shiftFrames ? elementId + 1 : elementId, xPos, yPos, transformFlags ^ (partFlags & 15));
		}
	}
	
	final int getPartY( int moduleId, int partIndex ) {
		return partData[((partStart[moduleId] + partIndex) << 2) + 2];
	}
	
	final int getPartWidth( int moduleId, int partIndex ) {
		// Reads the frame width of the element id even for module parts; getPartBox only calls it
		// for frame parts.
		int partPos = (partStart[moduleId] + partIndex) << 2;
		int elementId = (partData[partPos] & 255) | ((partData[partPos + 3] & 192) << 2);
		return frameWidths[elementId] & 255;
	}
	
	final int getPartHeight( int moduleId, int partIndex ) {
		int partPos = (partStart[moduleId] + partIndex) << 2;
		int elementId = (partData[partPos] & 255) | ((partData[partPos + 3] & 192) << 2);
		return frameHeights[elementId] & 255;
	}
	
	/**
	 * Expands frame frIndex to ARGB pixels in tempPixels using palettes[currentPalette], then
	 * applies the flips in flip and finally the mask sprite's alpha. Returns null when the
	 * compressed sources were unloaded, the frame is too large or the palette is null.
	 */
	final int[] decodeFrame( int frIndex, int flip ) {
		if (pixelData == null || pixelOffsets == null) return null;
		
		int w = frameWidths[frIndex] & 255;
		int h = frameHeights[frIndex] & 255;
		
		// A frame of 128 x 160 fits exactly; 200 x 200 needs 40000 entries and is refused.
		if (w * h > tempPixels.length) {
			System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + (w * h) + " > " + tempPixels.length + ") !!!");
			return null;
		} else {
			int[] tempPix = tempPixels;
			int[] localPal = palettes[currentPalette];
			if (localPal == null) return null;
			int i;
			byte[] buf = pixelData;
			int rpos = pixelOffsets[frIndex];
			int bytesToWrite = w * h;
			if (compression == 25840) {
				// --- Packed run-length ---
				// [LOW BITS] = palette index, [HIGH BITS] = extra repeat count
				// --- ---
				
				for (i = 0; i < bytesToWrite;) {
					int data = buf[rpos++] & 255;
					int col = localPal[data & indexMask];
					// The high bits plus one give the run: with shift 4, byte 0x35 writes palette
					// entry 5 four times.
					data >>= indexShift;
					while (data-- >= 0)
						tempPix[i++] = col;
				}
			} else if (compression == 10225) {
				// --- Run-length Compression ---
				// [PIXEL DEFINE < 128] > [TEMP DATA] = [PALETTE[PIXEL DEFINE]]
				// [PIXEL DEFINE > 127] > [COLOR COUNT = PIXEL DEFINE - 128] > [COLOR DEFINE = BYTE(NEXT 1)] > [TEMP DATA] = [PALETTE[COLOR DEFINE]] [TEMP DATA + 1] = [PALETTE[COLOR DEFINE]] etc...
				// --- ---
				
				for (i = 0; i < bytesToWrite;) {
					int data = buf[rpos] & 255;
					if (data > 127) {
						// Byte 0x83 followed by 0x07 writes palette entry 7 three times.
						int col = localPal[buf[++rpos] & 255];
						rpos++;
						data -= 128;
						while (data-- > 0)
							tempPix[i++] = col;
					} else
						tempPix[i++] = localPal[buf[rpos++] & 255];
				}
			} else if (compression == 22258) {
				// --- Run-length Compression with literal runs ---
				// [PIXEL DEFINE < 128] > [COLOR COUNT = PIXEL DEFINE] > [COLOR DEFINE = BYTE(NEXT 1)] > [TEMP DATA] = [PALETTE[COLOR DEFINE]] [TEMP DATA + 1] = [PALETTE[COLOR DEFINE]] etc...
				// [PIXEL DEFINE > 127] > [COLOR COUNT = PIXEL DEFINE - 128] > [TEMP DATA] = [PALETTE[BYTE(NEXT 1)]] [TEMP DATA + 1] = [PALETTE[BYTE(NEXT 2)]] etc...
				// --- ---
				
				for (i = 0; i < bytesToWrite;) {
					// Byte 0x05 then 0x02 writes entry 2 five times; 0x82 then 0x01, 0x09 writes
					// entries 1 and 9.
					int data = buf[rpos++] & 255;
					if (data > 127) {
						data -= 128;
						while (data-- > 0)
							tempPix[i++] = localPal[buf[rpos++] & 255];
					} else {
						int col = localPal[buf[rpos++] & 255];
						while (data-- > 0)
							tempPix[i++] = col;
					}
				}
			} else if (compression == 5632) {
				// --- 4 Bits per pixel ---
				
				for (i = 0; i < bytesToWrite;) {
					// High nibble first; each loop writes two pixels, so an odd pixel count writes
					// one extra entry, which stays inside tempPixels because its 20480 length is a
					// multiple of 8.
					int col = buf[rpos];
					tempPix[i++] = localPal[(col >> 4) & 15];
					tempPix[i++] = localPal[col & 15];
					rpos++;
				}
			} else if (compression == 1024) {
				// --- 2 Bits per pixel ---
				
				for (i = 0; i < bytesToWrite;) {
					// Most significant pair first, four pixels per byte.
					tempPix[i++] = localPal[(buf[rpos] >> 6) & 3];
					tempPix[i++] = localPal[(buf[rpos] >> 4) & 3];
					tempPix[i++] = localPal[(buf[rpos] >> 2) & 3];
					tempPix[i++] = localPal[buf[rpos] & 3];
					rpos++;
				}
			} else if (compression == 512) {
				// --- 1 Bit per pixel ---
				
				for (i = 0; i < bytesToWrite;) {
					// Most significant bit first, eight pixels per byte.
					tempPix[i++] = localPal[(buf[rpos] >> 7) & 1];
					tempPix[i++] = localPal[(buf[rpos] >> 6) & 1];
					tempPix[i++] = localPal[(buf[rpos] >> 5) & 1];
					tempPix[i++] = localPal[(buf[rpos] >> 4) & 1];
					tempPix[i++] = localPal[(buf[rpos] >> 3) & 1];
					tempPix[i++] = localPal[(buf[rpos] >> 2) & 1];
					tempPix[i++] = localPal[(buf[rpos] >> 1) & 1];
					tempPix[i++] = localPal[buf[rpos] & 1];
					rpos++;
				}
			} else if (compression == 22018) {
				// --- 8 Bits per pixel ---
				for (i = 0; i < bytesToWrite; i++) {
					tempPix[i] = localPal[buf[rpos++] & 255];
				}
			}
			
			// Swaps column x with column w-1-x in each row; the middle column of an odd width
			// stays put.
			if ((flip & 1) != 0) {
				for (int x = 0, dx = w - 1; x < dx; x++, dx--) {
					for (int y = 0; y < bytesToWrite; y += w) {
						int sw = tempPix[y + x];
						tempPix[y + x] = tempPix[y + dx];
						tempPix[y + dx] = sw;
					}
				}
			}
			if ((flip & 2) != 0) {
				// Swaps whole rows from the top and bottom toward the middle.
				for (int y = 0, dy = (h - 1) * w; y < dy; y += w, dy -= w) {
					for (int x = 0; x < w; x++) {
						int sw = tempPix[y + x];
						tempPix[y + x] = tempPix[dy + x];
						tempPix[dy + x] = sw;
					}
				}
			}
			
			if (maskSprite != null) {
				// Mask pixel values are used as alpha
				int[] maskPixels = maskSprite.rgbFrames[currentPalette][frIndex];
				
				if (maskPixels != null) {
					for (int x = 0; x < bytesToWrite; x++) {
						int col = maskPixels[x];
						// Only the low byte of a mask value lands in the alpha byte; mask values
						// of 0 leave the pixel as decoded, and the mask itself is not flipped.
						if (col != 0x00000000) tempPix[x] = (col << 24) | (tempPix[x] & 0x00ffffff);
					}
				}
			}
			// The shared buffer is returned, not a copy.
			return tempPix;
		}
	}
	
	final int[] decodeRawFrame( int frIndex, int flip ) {
		if (pixelData == null || pixelOffsets == null) return null;
		
		int w = frameWidths[frIndex] & 255;
		int h = frameHeights[frIndex] & 255;
		
		if (w * h > tempPixels.length) {
			System.out.println("ERROR: sizeX x sizeY > temp.length (" + w + " x " + h + " = " + (w * h) + " > " + tempPixels.length + ") !!!");
			return null;
		} else {
			// Output holds palette indices instead of colors
			int[] tempPix = tempPixels;
			int[] localPal = palettes[currentPalette];
			// The palette must exist even though its colors are not looked up here.
			if (localPal == null) return null;
			int i;
			byte[] buf = pixelData;
			int rpos = pixelOffsets[frIndex];
			int bytesToWrite = w * h;
			
			// Same stream layout as the 22258 branch of decodeFrame, storing the index bytes
			// themselves.
			if (compression == 22258) {
				for (i = 0; i < bytesToWrite;) {
					try {
						int data = buf[rpos++] & 255;
						if (data > 127) {
							data -= 128;
							while (data-- > 0)
								tempPix[i++] = buf[rpos++] & 255;
						} else {
							int c = buf[rpos++] & 255;
							while (data-- > 0)
								tempPix[i++] = c;
						}
					} catch (Exception ae) {
						// A stream that runs past its data stops decoding here, leaving the rest
						// of the buffer as it was.
						ae.printStackTrace();
						break;
					}
				}
			}
			
			// Same column and row swaps as decodeFrame.
			if ((flip & 1) != 0) {
				for (int x = 0, dx = w - 1; x < dx; x++, dx--) {
					for (int y = 0; y < bytesToWrite; y += w) {
						int s = tempPix[y + x];
						tempPix[y + x] = tempPix[y + dx];
						tempPix[y + dx] = s;
					}
				}
			}
			if ((flip & 2) != 0) {
				for (int y = 0, dy = (h - 1) * w; y < dy; y += w, dy -= w) {
					for (int x = 0; x < w; x++) {
						int s = tempPix[y + x];
						tempPix[y + x] = tempPix[dy + x];
						tempPix[dy + x] = s;
					}
				}
			}
			return tempPix;
		}
	}
	
}
