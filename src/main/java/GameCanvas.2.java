import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public static int[][] intGrid;
	public static int[] captureSet = new int[1];
	public static int specialMapVal;
	private static char[] charTable;
	private static int storedValue;
	private static int storedIndex;
	private static byte storedMode;
	private static short[] shortData;
	private static short[] shortTable;
	private static Image[] imageCache;
	private static byte[][] widthAlignData;
	private static byte[][][] paletteTables;
	private static byte[] pngBuffer;
	private static byte[] img1;
	private static int idx0;
	private static int idx2;
	public static byte[] pngHeader = {
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 
		0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0
	};
	public static byte[] pngTrailer = {
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
		96, -126
	};
	private static char[] punctuation = {
		'.', ',', ';', ':', '?', '!'
	};
	private static char minChar;
	private static char maxChar;
	private static short[][] textLines;
	private static int wordCount;
	private static short[][] words;
	private static byte[] wordWidths;
	private static byte spaceWidth;
	private static short[][] punctuationGlyphs;
	private static byte[] punctuationWidths;
	public static byte textSet;
	public static short[][] encodedTexts;
	private static byte[] loadedTextPages = new byte[9];
	private static short[][][] frameData;
	private static short currentFrame;
	private static short[] rowOffsets;
	private static short[] frameIds;
	public static short[][] menuEntries;
	public static int selectedEntry;
	public static boolean menuFlag;
	private static int searchStart = -1;
	private static int layoutLeft;
	private static int layoutTop;
	private static int layoutWidth;
	private static int layoutHeight;
	private static int layoutGap;

	// Builds an indexed-colour PNG in memory from the raw image data in img1
	private static final Image browseImage(byte paletteIndex, short[] colors)
	{
		int width = img1[0] & 0xff;
		int height = img1[1] & 0xff;
		// -1 means "use the palette stored with the image"; if that is also -1, palette 0 is used.
		if(paletteIndex == -1)
			paletteIndex = img1[2];
		if(paletteIndex == -1)
			paletteIndex = 0;
		int k = 0;
		int l = 0;
		int paletteLength = widthAlignData[paletteIndex].length - 4;
		int j1 = 0;
		System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
		// Width and height are stored in the low byte of each 32-bit IHDR field, so images are
		// limited to 255x255.
		pngBuffer[19] = (byte)width;
		pngBuffer[23] = (byte)height;
		// Position 29 is the end of the IHDR data; the IHDR CRC covers its type and 13 data bytes,
		// i.e. 17 bytes starting at 12.
		idx0 = 29;
		writeInt32(crc32(pngBuffer, 12, 17));
		writeInt32((long)paletteLength);
		idx2 = idx0;
		// "PLTE"
		writeInt32(1347179589L);
		if(colors == null)
		{
			// With no colour override the stored palette already ends with its own 4-byte CRC, so
			// it is copied whole and no CRC is computed.
			System.arraycopy(widthAlignData[paletteIndex], 0, pngBuffer, idx0, paletteLength + 4);
			idx0 += paletteLength + 4;
		} else
		{
			// With a colour override the palette bytes change, so its CRC must be recomputed over
			// type and data.
			System.arraycopy(encodeImage(paletteIndex, colors), 0, pngBuffer, idx0, paletteLength);
			idx0 += paletteLength;
			writeInt32(crc32(pngBuffer, idx2, idx0 - idx2));
		}
		// tRNS with a single zero byte makes palette entry 0 fully transparent.
		writeInt32(1L);
		idx2 = idx0;
		// "tRNS"
		writeInt32(1951551059L);
		int m = 0;
		pngBuffer[idx0++] = 0;
		writeInt32(crc32(pngBuffer, idx2, idx0 - idx2));
		int dataLength;
		// The IDAT chunk holds one zlib stored block: 2-byte zlib header, 5-byte block header, the
		// rows, then 8 more bytes from img1 after the pixel rows; hence the +11 on top of the raw
		// data length.
		writeInt32((long)((dataLength = (width + 1) * height) + 11));
		idx2 = idx0;
		// "IDAT"
		writeInt32(1229209940L);
		pngBuffer[idx0++] = 120;
		pngBuffer[idx0++] = -38;
		pngBuffer[idx0++] = 1;
		pngBuffer[idx0++] = (byte)(dataLength & 0xff);
		pngBuffer[idx0++] = (byte)(dataLength >>> 8 & 0xff);
		// The stored-block header needs the one's complement of the 16-bit length right after it;
		// each byte is complemented from the byte two places back.
		pngBuffer[idx0] = (byte)~pngBuffer[idx0 - 2];
		idx0++;
		pngBuffer[idx0] = (byte)~pngBuffer[idx0 - 2];
		idx0++;
		int k1 = 0;
		int source = 4;
		for(int row = 0; row < height; row++)
		{
			// Filter type 0 (none) for every row, so pixel bytes are copied unchanged.
			pngBuffer[idx0++] = 0;
			System.arraycopy(img1, source, pngBuffer, idx0, width);
			idx0 += width;
			source += width;
		}

		// These 8 bytes follow the pixel rows in img1 and are copied as-is; they must already hold
		// the zlib checksum and the IDAT CRC, since neither is computed here.
		System.arraycopy(img1, source, pngBuffer, idx0, 8);
		idx0 += 8;
		System.arraycopy(pngTrailer, 0, pngBuffer, idx0, pngTrailer.length);
		idx0 += pngTrailer.length;
		Image image;
		return image = Image.createImage(pngBuffer, 0, idx0);
	}

	private static final boolean sameArrays(short[] first, short[] second)
	{
		if(first == null && second == null)
			return true;
		if(first != null && second != null)
		{
			if(first.length != second.length)
				return false;
			for(int i = 0; i < first.length; i++)
				if(first[i] != second[i])
					return false;

		} else
		{
			return false;
		}
		return true;
	}

	private static short[] copyShortArray(short[] source)
	{
		if(source == null)
			return null;
		short[] copy = new short[source.length];
		System.arraycopy(source, 0, copy, 0, source.length);
		return copy;
	}

	public static final void initialize()
	{
		allocateBuffers(10000);
	}

	public static final void allocateBuffers(int size)
	{
		releaseCaches();
		releaseImages();
		if(pngBuffer == null)
			pngBuffer = new byte[size + 861];
		if(img1 == null)
			img1 = new byte[size];
		reloadResources();
	}

	public static final Image loadImage(short imageId, byte paletteIndex, short[] colors)
	{
		return loadImageData(imageId, paletteIndex, colors);
	}

	public static final Image loadImageData(short imageId, byte paletteIndex, short[] colors)
	{
		int pack = imageId >>> 8 & 0xff;
		int entry = imageId & 0xff;
		try
		{
			String name = (pack <= 0 || pack >= 10) ? (new StringBuffer().append("/").append(pack).append("")).toString() : (new StringBuffer().append("/0").append(pack).append("")).toString();
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(name));
			// The resource starts with one byte, then a table of 2-byte offsets; entry n is at 1 +
			// 2n. The offset is absolute, so the bytes already read are subtracted before
			// skipping.
			int skipped = (int)datainputstream.skip(1 + 2 * entry);
			int offset = datainputstream.readUnsignedShort();
			skipped += 2;
			datainputstream.skip(offset - skipped);
			short length = datainputstream.readShort();
			int read = 0;
			// Reads until the whole block is in img1, since read may return fewer bytes than
			// asked.
			for(int remaining = length; (read = datainputstream.read(img1, read, remaining)) < remaining; remaining -= read) { }

			datainputstream.close();
		}
		catch(Exception exception) { }
		Image image;
		return image = browseImage(paletteIndex, colors);
	}

	public static final Image[] loadImages(byte pack, Image[] images, short[] ids, short[][] imageTable, byte paletteIndex, 
			short[] colors)
	{
		return loadImagesFromPack(pack, images, ids, imageTable, paletteIndex, colors);
	}

	public static final Image[] loadImagesFromPack(byte pack, Image[] images, short[] ids, short[][] imageTable, byte paletteIndex, 
			short[] colors)
	{
		try
		{
			String name = (pack <= 0 || pack >= 10) ? (new StringBuffer().append("/").append(pack).append("")).toString() : (new StringBuffer().append("/0").append(pack).append("")).toString();
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(name));
			datainputstream.skip(1L);
			// The first offset marks the start of the image blocks; 3 bytes (the leading byte and
			// this short) have already been consumed.
			datainputstream.skip(datainputstream.readUnsignedShort() - 3);
			int blockIndex = 0;
			short lastBlock = -1;
			Image lastImage = null;
			short[] lastColors = null;
			for(int l = 0; l < ids.length; l++)
			{
				short id = ids[l];
				// Ids of -1 and images already loaded are skipped, so callers can fill an array in
				// several passes.
				if(id == -1 || images[id] != null)
					continue;
				short block = imageTable[id][0];
				short[] imageColors = colors;
				// A per-image colour pair from columns 2 and 3 is packed into one short, high byte
				// first, when no override is given.
				if(colors == null && imageTable[id][2] != -1 && imageTable[id][3] != -1)
				{
					(imageColors = new short[1])[0] = (short)((imageTable[id][2] << 8) + imageTable[id][3]);
				}
				// Consecutive ids sharing a block and colours share one Image; with the same block
				// but other colours, img1 still holds the data, so only the PNG is rebuilt.
				if(block == lastBlock && sameArrays(imageColors, lastColors))
				{
					images[id] = lastImage;
					continue;
				}
				if(block == lastBlock && !sameArrays(imageColors, lastColors))
				{
					images[id] = browseImage(paletteIndex, imageColors);
					lastImage = images[id];
					lastColors = copyShortArray(imageColors);
					continue;
				}
				if(block != lastBlock)
				{
					lastBlock = block;
					// Blocks are length-prefixed and read in order, so ids should be sorted by
					// block; an earlier block cannot be reached again on this stream.
					for(; blockIndex != block; blockIndex++)
						datainputstream.skip(datainputstream.readShort());

					short length = datainputstream.readShort();
					int read = 0;
					for(int remaining = length; (read = datainputstream.read(img1, read, remaining)) < remaining; remaining -= read) { }

					blockIndex++;
					images[id] = browseImage(paletteIndex, imageColors);
					lastImage = images[id];
					lastColors = copyShortArray(imageColors);
				}
			}

			datainputstream.close();
		}
		catch(Exception exception) { }
		return images;
	}

	public static final int gridBuilder_getIndexByCode(int val)
	{
		switch(val)
		{
		default:
			return 0;

		case 1:
			return 1;

		case 2:
			return 2;

		case 8:
			return 3;

		case 4:
			return 5;

		case 5:
			return 4;

		case 6:
			return 7;

		case 16:
			return 6;
		}
	}

	public static final void initTextTables()
	{
		short[] space;
		spaceWidth = (byte)glyphsWidth(space = encodeText(" "));
		words = new short[1024][];
		wordWidths = new byte[1024];
		punctuationWidths = new byte[punctuation.length];
		punctuationGlyphs = new short[punctuation.length][];
		wordCount = 0;
		for(int i = 0; i < punctuationWidths.length; i++)
		{
			String s = (new StringBuffer().append("").append(punctuation[i])).toString();
			punctuationGlyphs[i] = encodeText(s);
		}

		resetWidthCache();
		textLines = new short[135][];
		for(int j = 0; j < 9; j++)
			loadedTextPages[j] = -1;

	}

	// Returns 1 + the position of c in the punctuation table, or -1
	private static final int punctuationIndex(char c)
	{
		int i = -1;
		for(int j = 0; j < punctuation.length; j++)
			if(punctuation[j] == c)
				i = j + 1;

		return i;
	}

	private static final int singleCharIndex(String s)
	{
		int i = -1;
		// Returns the offset of a single character within minChar..maxChar; longer strings and
		// characters outside the range give -1.
		if(s.length() == 1 && ((i = s.charAt(0) - minChar) < 0 || i > maxChar - minChar))
			i = -1;
		return i;
	}

	// Returns the index of the word in the word table, adding it if new
	private static final int wordIndex(short[] word)
	{
		int i = -1;
		for(int j = 0; j < wordCount; j++)
		{
			if(!glyphsEqual(word, words[j]))
				continue;
			i = j;
			break;
		}

		if(i == -1)
		{
			i = wordCount;
			wordCount++;
			// The table has 1024 slots and index 1023 marks a bare delimiter, so at most 1023
			// distinct words fit; nothing guards against overflow.
			words[i] = word;
		}
		return i;
	}

	private static final String readString(DataInputStream datainputstream)
	{
		String s = null;
		try
		{
			s = datainputstream.readUTF();
		}
		catch(IOException ioexception) { }
		return s;
	}

	// Splits after each space or line break, keeping the delimiter on the part
	private static String[] splitWords(String s)
	{
		int count = 0;
		// Counts one part per space and one per line break, plus one; a string with no delimiters
		// yields a single part.
		for(int pos = 0; pos != -1; pos = s.indexOf(" ", pos))
		{
			pos++;
			count++;
		}

		for(int pos = 0; pos != -1; pos = s.indexOf("\n", pos))
		{
			pos++;
			count++;
		}

		if(--count == 0)
			count = 1;
		String[] parts = new String[count];
		int start = 0;
		for(int l = 0; l < count; l++)
		{
			int newline = s.indexOf("\n", start);
			int space = s.indexOf(" ", start);
			if(newline == -1)
				newline = 0x98967f;
			if(space == -1)
				space = 0x98967f;
			int end = space;
			if(newline < space)
				end = newline;
			if(++end == 0x989680)
			{
				parts[l] = s.substring(start);
				continue;
			}
			parts[l] = s.substring(start, end);
			start = end;
		}

		return parts;
	}

	private static final String punctuationText(int i)
	{
		String s = "";
		if(i != 0)
			s = (new StringBuffer().append(s).append(punctuation[i - 1])).toString();
		return s;
	}

	private static final int punctuationWidth(int i)
	{
		byte width = 0;
		if(i != 0)
			width = punctuationWidths[i - 1];
		return width;
	}

	private static final int getWidthFromIndex(short code)
	{
		int index = code & 0x3ff;
		int width = wordWidths[index];
		// Single-character widths are computed each time; word widths come from the cache when
		// non-zero. Each width includes one trailing space.
		if((code & 0x4000) != 0)
		{
			width = glyphsWidth(charGlyphs(index)) + punctuationWidth((code & 0x3c00) >> 10) + spaceWidth;
		} else
		if(width == 0)
		{
			width = glyphsWidth(words[index]) + punctuationWidth((code & 0x3c00) >> 10) + spaceWidth;
		}
		return width;
	}

	private static final void resetWidthCache()
	{
		for(int i = 0; i < wordWidths.length; i++)
			wordWidths[i] = 0;

		for(int j = 0; j < punctuationWidths.length; j++)
			punctuationWidths[j] = (byte)glyphsWidth(punctuationGlyphs[j]);

	}

	public static final void loadEncodedTexts()
	{
		try
		{
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream("/I"));
			byte count = datainputstream.readByte();
			encodedTexts = new short[count][];
			for(int i = 0; i < count; i++)
				encodedTexts[i] = encodeText(readString(datainputstream));

			datainputstream.close();
		}
		catch(Exception exception) { }
	}

	public static final void loadTextPage(int i)
	{
		// A page is read only once per text set; switching textSet makes every page reload.
		if(loadedTextPages[i] == textSet)
		{
			return;
		}
		try
		{
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream((new StringBuffer().append("P")).append(textSet).toString()));
			datainputstream.skip(2 * i);
			// Each page has a 2-byte offset in the table, taken relative to the position after
			// that offset.
			datainputstream.skip(datainputstream.readShort());
			short lineCount = 0;
			int line = 0;
			try
			{
				line = datainputstream.readShort();
				lineCount = datainputstream.readShort();
			}
			catch(IOException ioexception) { }
			for(int k = 0; k < lineCount; k++)
			{
				encodeLine(line, readString(datainputstream));
				line++;
			}

			datainputstream.close();
			loadedTextPages[i] = textSet;
		}
		catch(Exception exception) { }
	}

	// Each word becomes a code: bit 15 line break, bit 14 single character,
	// bits 10-13 trailing punctuation, bits 0-9 word or character index
	private static final void encodeLine(int line, String s)
	{
		String[] parts = splitWords(s);
		textLines[line] = new short[parts.length];
		for(int j = 0; j < parts.length; j++)
		{
			String word = parts[j];
			int flags = 0;
			int code;
			// A one-character part that is not last is a bare delimiter and gets index 1023, which
			// is drawn as nothing.
			if(word.length() == 1 && j != parts.length - 1)
			{
				if(word.charAt(word.length() - 1) == '\n')
					flags = 32768;
				code = flags | 0x3ff;
			} else
			{
				if(word.charAt(word.length() - 1) == '\n')
					flags = 0 | 0x8000;
				// Non-final parts end with their delimiter, so punctuation sits second from the
				// end; the last part has no delimiter.
				int k = 2;
				if(j == parts.length - 1)
					k = 1;
				int mark;
				String stem;
				if((mark = punctuationIndex(word.charAt(word.length() - k))) != -1)
				{
					flags |= mark << 10 & 0x3c00;
					stem = word.substring(0, word.length() - k);
				} else
				{
					stem = word.substring(0, word.length() - (k - 1));
				}
				int charIndex;
				if((charIndex = singleCharIndex(stem)) != -1)
					code = flags | (charIndex | 0x4000);
				else
					code = flags | wordIndex(encodeText(stem));
			}
			textLines[line][j] = (short)(code & 0xffff);
		}

	}

	public static final int countWrappedLines(int line, int maxWidth)
	{
		short[] codes = textLines[line];
		int i = 0;
		int width = 0;
		int lines = 0;
		while(i < codes.length)
		{
			// A line break ends the line after its word. A word that overflows starts the next
			// line unless it is alone on the line, in which case it is kept.
			if((width += getWidthFromIndex(codes[i])) <= maxWidth && (codes[i] & 0x8000) == 0)
			{
				i++;
				continue;
			}
			if((codes[i] & 0x8000) != 0)
			{
				if(width > maxWidth)
					lines++;
				i++;
			}
			else if(width == getWidthFromIndex(codes[i]))
			{
				i++;
			}
			lines++;
			width = 0;
		}
		if(width != 0)
			lines++;
		return lines;
	}

	public static final String decodeLine(int line)
	{
		String s = "";
		short[] codes = textLines[line];
		for(int j = 0; j < codes.length; j++)
		{
			short code = codes[j];
			String text;
			if((code & 0x4000) != 0)
				text = (new StringBuffer().append(s).append(emptyText(code & 0x3ff))).toString();
			else
				text = (new StringBuffer().append(s).append(glyphsToString(words[code & 0x3ff]))).toString();
			s = (new StringBuffer().append(text).append(punctuationText((code & 0x3c00) >> 10))).toString();
			if((code & 0x8000) != 0)
				s = (new StringBuffer().append(s).append("\n")).toString();
			else
			if(j < codes.length - 1)
				s = (new StringBuffer().append(s).append(" ")).toString();
		}

		return s;
	}

	public static final int lineWidth(int line)
	{
		short[] codes = textLines[line];
		int width = 0;
		for(int k = 0; k < codes.length; k++)
			width += getWidthFromIndex(codes[k]);

		// The last word's trailing space is not part of the visible width.
		return width - spaceWidth;
	}

	public static final void drawLine(Graphics g, int line, int x, int y, int anchor)
	{
		drawSegment(g, line, 0, textLines[line].length, x, y, anchor);
	}

	public static final void drawSegment(Graphics g, int line, int from, int to, int x, int y, 
			int anchor)
	{
		short[] codes = textLines[line];
		int drawX = x;
		int drawAnchor = anchor;
		if((anchor & 1) != 0)
		{
			int width = 0;
			for(int k = from; k < to; k++)
				width += getWidthFromIndex(codes[k]);

			// Centre and right anchors are turned into a left start by subtracting the measured
			// width; the anchor bits are then cleared.
			drawX -= width - spaceWidth >> 1;
			drawAnchor &= ~1;
		} else
		if((anchor & 8) != 0)
		{
			int width = 0;
			for(int k = from; k < to; k++)
				width += getWidthFromIndex(codes[k]);

			drawX -= width - spaceWidth;
			drawAnchor &= ~8;
		}
		int glyphAnchor = drawAnchor | 0x10;
		for(int j = from; j < to; j++)
		{
			short index = (short)(codes[j] & 0x3ff);
			if((codes[j] & 0x4000) != 0)
				drawGlyphs(g, charGlyphs(index), drawX, y, glyphAnchor);
			else
			if(index != 1023 && words[index] != null)
				drawGlyphs(g, words[index], drawX, y, glyphAnchor);
			drawX += getWidthFromIndex(codes[j]);
			short mark;
			if((mark = (short)((codes[j] & 0x3c00) >> 10)) != 0)
				drawGlyphs(g, punctuationGlyphs[mark - 1], drawX - punctuationWidth(mark) - spaceWidth, y, glyphAnchor);
		}

	}

	public static final boolean drawWrapped(Graphics g, int line, int x, int y, int maxWidth, int maxHeight, 
			int scroll, int anchor)
	{
		short[] codes = textLines[line];
		int drawX = x;
		int drawY = y - scroll * (fontHeight() + 4);
		int lineHeight = fontHeight() + 4;
		if((anchor & 1) != 0)
			drawX += maxWidth >> 1;
		else
		if((anchor & 8) != 0)
			drawX += maxWidth;
		int i = 0;
		int width = 0;
		int start = 0;
		while(i < codes.length)
		{
			if((width += getWidthFromIndex(codes[i])) <= maxWidth && (codes[i] & 0x8000) == 0)
			{
				i++;
				continue;
			}
			if((codes[i] & 0x8000) != 0 && width <= maxWidth)
				i++;
			if(drawY >= y)
				drawSegment(g, line, start, i, drawX, drawY, anchor);
			start = i;
			width = 0;
			// Returns false when the next line would not fit in maxHeight; lines scrolled above y
			// are measured but not drawn.
			if((drawY += lineHeight) + lineHeight > y + maxHeight)
				return false;
		}
		if(i != start && drawY >= y)
			drawSegment(g, line, start, i, drawX, drawY, anchor);
		return true;
	}

	// Moves the selection by step, skipping disabled entries
	private static final void moveSelection(int step)
	{
		if(searchStart == -1)
			searchStart = selectedEntry;
		selectedEntry += step;
		selectedEntry %= menuEntries.length;
		if(selectedEntry < 0)
			selectedEntry += menuEntries.length;
		// Entries whose item state is 0 are skipped. When the search returns to its start, one
		// step of 0 is tried; if that entry is also disabled, the search stops.
		if(GameView.itemStates[menuEntries[selectedEntry][0]] == 0)
		{
			if(searchStart == selectedEntry)
			{
				if(step == 0)
				{
					searchStart = -1;
					return;
				}
				step = 0;
			}
			moveSelection(step);
		}
		searchStart = -1;
	}

	public static final void loadMenu(int i)
	{
		loadMenuResource(new StringBuffer().append("mn").append(i).toString());
	}

	public static final void loadMenuResource(String name)
	{
		try
		{
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(name));
			short count = datainputstream.readShort();
			frameData = new short[count][][];
			frameIds = new short[count];
			currentFrame = -1;
			rowOffsets = new short[6];
			for(int i = 0; i < 6; i++)
				rowOffsets[i] = -1;

			for(int i = 0; i < count; i++)
			{
				frameIds[i] = datainputstream.readShort();
				short rows = datainputstream.readShort();
				frameData[i] = new short[rows][];
				for(int j = 0; j < rows; j++)
				{
					short id = datainputstream.readShort();
					short length = datainputstream.readShort();
					// Each row keeps its id in slot 0 and a zeroed slot 1 ahead of its data.
					frameData[i][j] = new short[length + 2];
					frameData[i][j][0] = id;
					frameData[i][j][1] = 0;
					for(int k = 2; k < length + 2; k++)
						frameData[i][j][k] = datainputstream.readShort();
				}
			}

			datainputstream.close();
		}
		catch(Exception exception) { }
	}

	public static final void update(long time)
	{
		runUpdate();
	}

	public static final void paintMenu(Graphics g)
	{
		GameView.beginPaint(g);
		for(int i = 0; i < menuEntries.length; i++)
			GameView.paintEntry(g, menuEntries[i]);

		GameView.endPaint(g);
	}
}
