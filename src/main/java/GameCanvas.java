import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
   public static int[][]              grid;
   public  static int[]               actionQueue=new int[1];
   private static boolean             isPaused=false;
   private static boolean             isPressAndRelease=false;
   public  static int                 actionCount;
   
   private static void pushAction(int c){
      // The queue holds one action. While it is full, further presses are dropped until a release
      // or clearQueue empties it.
      if (actionCount<1){
         actionQueue[actionCount]=c;
         actionCount++;
      }
   }

   private static void popAction(int c){
      int movee;
      for (int i=0;i<actionCount;i++){
         if (actionQueue[i]==c){
            movee=actionCount-1-i;
            // This shifts the entries after i down by one. The i-- rechecks the same slot, so
            // every copy of c is removed, not only the first.
            System.arraycopy(actionQueue,i+1,actionQueue,i, movee);
            if (actionCount>0){
               actionCount--;
            }
            i--;
         }
      }
   }

   @Override
   public final void keyPressed(int key){
      // A key press while paused only unpauses. The key is not turned into an action.
      if (isPaused){
         isPaused=false;
         return;
      }
         
      // In press-and-release mode, any key event empties the queue instead of queuing an action.
      if (isPressAndRelease) {
         clearQueue();
         return;
      }

      boolean isReady = false;
      int result = -1;

      if (grid == null)
         return;

      // first column holds the action, the rest are the key codes bound to it
      for (int i = 0; i < grid.length; i++) {
         // Column 0 is skipped because it holds the action and is not a key code. The first row
         // that binds the key wins.
         for (int j = 1; j < grid[i].length; j++) {
            if (key == grid[i][j]) {
               isReady = true;
               result = grid[i][0];
               break;
            }

         }

         if (isReady == true) {
            break;
         }

      }

      // -1 means no row bound this key, so the queue is left unchanged.
      if (result != -1)
         pushAction(result);
   }

   @Override
   public final void keyReleased(int key){

      if (isPressAndRelease) {
         clearQueue();
         return;
      }

      boolean isReady = false;
      int result = -1;

      if (grid == null)
         return;

      for (int i = 0; i < grid.length; i++) {
         for (int j = 1; j < grid[i].length; j++) {

            if (key == grid[i][j]) {
               isReady = true;
               result = grid[i][0];
               break;
            }

         }

         if (isReady == true) {
            break;
         }

      }

      // The release removes the action its key mapped to. Releasing an unbound key does nothing.
      if (result != -1)
         popAction(result);

   }

   public static final void clearQueue(){
      actionCount = 0;
      actionCount = 0;
   }

   public static final void setGrid(int[][] keys){
      grid = keys;
   }
   
   // font loader

   private static short[] fontWidths;
   private static short[] buffer;
   private static short[] glyphOffsetX;
   private static short[] glyphOffsetY;
   private static short[] sliceWeights;
   private static Image[] digitImages;
   private static char[] charBuffer;

   private static int cursor;
   private static int menuHeight;
   private static byte phase;
   private static int lineHeight;
   private static int fontAscent;
   private static int counter;

   private static final void allocGlyphArrays(){
      
      fontWidths = new short[cursor];
      buffer = new short[cursor];
      glyphOffsetX = new short[cursor];
      glyphOffsetY = new short[cursor];
      sliceWeights = new short[cursor];

      digitImages = new Image[1];
   }

   private static final void loadFontPage(String imagePath, int pageIndex){

      if (digitImages[pageIndex] == null) {
         try {
            digitImages[pageIndex] = Image.createImage(imagePath);
         } catch (IOException e) {
         }
      }
   }

   private static final void loadGlyphTable(String imagePath, int pageIndex, DataInputStream dataStream){
      try {
         // The stored count is the glyph count; one extra slot is added. For example, a stored 40
         // gives cursor 41 and reads 40 glyph records.
         cursor = dataStream.readShort() + 1;
         // resetFont is called with the new cursor, so that the arrays and the digit map are sized
         // to it before any record is written.
         resetFont();
         for (int i = 1; i < cursor; i++) {
            char ch = dataStream.readChar();
            // A character not yet in the map is appended at menuHeight. Digits 0-9 already sit at
            // indices 0-9.
            int idx = indexOfChar(ch);

            // Each record has five unsigned bytes: width, height, source X, source Y and a
            // baseline drop. They are read in this order.
            fontWidths[idx] = (short) dataStream.readUnsignedByte();
            buffer[idx] = (short) dataStream.readUnsignedByte();
            glyphOffsetX[idx] = (short) dataStream.readUnsignedByte();
            glyphOffsetY[idx] = (short) dataStream.readUnsignedByte();
            sliceWeights[idx] = (short) dataStream.readUnsignedByte();
         }
      } catch (IOException e) {
      }
      // The font image loads only if this page slot is still empty. A failed load leaves the slot
      // null.
      loadFontPage(imagePath, pageIndex);
   }

   private static final void drawGlyph(Graphics g, int idx, int x, int y){
      int drawX = x;
      // sliceWeights lowers the glyph's top, so glyphs with different heights share one baseline.
      int drawY = y - sliceWeights[idx];
      short srcW = fontWidths[idx];
      short srcH = buffer[idx];
      int srcX = glyphOffsetX[idx] & 0xFF;
      int srcY = glyphOffsetY[idx] & 0xFF;

      // Zero-height glyphs, such as a space, draw nothing but still advance the pen in drawGlyphs.
      if (srcH == 0) {
         return;
      }

      int orgClipX = g.getClipX();
      int orgClipY = g.getClipY();
      int orgClipW = g.getClipWidth();
      int orgClipH = g.getClipHeight();

      boolean isClip = false;
      
      int clipX = drawX;
      int clipY = drawY;
      
      // intersect the glyph cell with the current clip
      if ( drawX <=orgClipX && orgClipX < drawX + srcW) {
         clipX = orgClipX;
      } else if (orgClipX >= drawX + srcW) {
         isClip = true;
      }

      if ( drawY <=orgClipY && orgClipY < drawY + srcH) {
         clipY = orgClipY;
      } else if (orgClipY >= drawY + srcH) {
         isClip= true;
      }

      int clipW;
      int clipH;
      
      if ( orgClipX + orgClipW < drawX || orgClipY + orgClipH < drawY) {
         
         isClip= true;
      }

      if (drawX + srcW <= orgClipX + orgClipW) {
         clipW = drawX + srcW - clipX;
      }else
      {
         clipW = orgClipX + orgClipW - clipX;
      }
        
      if (drawY + srcH <= orgClipY + orgClipH) {
         clipH = drawY + srcH - clipY;
      }else
      {
         clipH = orgClipY + orgClipH - clipY;
      }
      
      if (isClip == true)
         return;
      
      // The clip is narrowed so only this glyph's cell of the font image shows. The image is then
      // offset so that (srcX, srcY) lands at (drawX, drawY).
      g.setClip(clipX, clipY, clipW,clipH);
      
      // 0x10|0x4 is Graphics.TOP|Graphics.LEFT.
      g.drawImage(digitImages[counter], drawX - srcX, drawY - srcY, (0x10 | 0x4));
      
      // The caller's clip is restored, so drawing one glyph leaves no lasting clip change.
      g.setClip(orgClipX, orgClipY,orgClipW,orgClipH);

   }

   private static final void allocGlyphArraysAlt(){
      digitImages = new Image[1];

      fontWidths = new short[cursor];
      buffer = new short[cursor];
      glyphOffsetX = new short[cursor];
      glyphOffsetY = new short[cursor];
      sliceWeights = new short[cursor];
   }

   private static final void initCharMap(){
      charBuffer = new char[cursor];
      // Indices 0-9 are fixed to the digits '0' to '9', which drawNumber uses as glyph indices.
      // This is done only when there are at least 10 slots.
      if (cursor >= 10) {
         for (int c = 0; c < 10; c++) {
            charBuffer[c] = (char) ('0' + c);
         }
         menuHeight = 10;
      }
   }

   private static final int indexOfChar(char ch){
      for (int i = 0; i < menuHeight; i++) {
         if (charBuffer[i] == ch) {
            return i;
         }
      }
      // There is no bound check: more distinct characters than cursor slots would overflow
      // charBuffer.
      charBuffer[menuHeight] = ch;
      menuHeight++;
      return menuHeight - 1;
   }

   public static final void resetFont(){
      // With no glyph count loaded, the existing arrays are kept.
      if (cursor == 0) {
         return;
      }
      allocGlyphArrays();
      initCharMap();
      counter = 0;
      allocGlyphArraysAlt();
   }

   public static final void loadFont(String fontDataPath, String fontImagePath, int pageIndex){

      try {
         DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(fontDataPath));
         byte yUp = in.readByte();
         byte yDown = in.readByte();
         phase = in.readByte();
         lineHeight = yDown;
         fontAscent = yUp;

         loadGlyphTable(fontImagePath, pageIndex, in);
         // The space glyph's width is taken from the header byte phase instead of its record.
         int idx = indexOfChar(' ');
         // This runs after loadGlyphTable, so it overrides any width stored for ' '.
         fontWidths[idx] = (short) phase;

         in.close();
      } catch (Exception e) {
      }
   }

   public static final void loadFontSet(int set_idx, int position){
      loadFont("/fn" + set_idx, "/fn" + set_idx + ".png", position);
   }

   public static final void releaseFont(){
      digitImages = null;
      fontWidths = null;
      buffer = null;
      glyphOffsetX = null;
      glyphOffsetY = null;
      sliceWeights = null;
      charBuffer = null;
      counter = 0;
      menuHeight = 10;
   }

   public static final void drawGlyphs(Graphics g, short[] glyphIndices, int x, int y){
      int drawX = x;
      int drawY = y;
      // y is the top of the line. The glyphs are drawn from y + lineHeight, the header's second
      // byte.
      drawY += lineHeight;
      for (int i = 0; i < glyphIndices.length; i++) {
         drawGlyph(g, glyphIndices[i], drawX, drawY);
         // Each glyph advances by its width plus 1 pixel of spacing. measureWidth must use the
         // same rule.
         drawX += fontWidths[glyphIndices[i]] + 1;
      }
   }

   public static final void drawAligned(Graphics g, short[] text, int x, int y, int align){
      int drawX = x;
      int drawY = y;

      // The flag bits match Graphics anchors: 0x40 BASELINE, 0x20 BOTTOM, 2 VCENTER, 1 HCENTER, 8
      // RIGHT. Without any of them, the point is top-left.
      if ((align & 0x40) != 0) {
         drawY -= lineHeight;
      } else if ((align & 0x20) != 0) {
         drawY -= getAscent();
      } else if ((align & 2) != 0) {
         drawY -= getAscent() >> 1;
      }

      if ((align & 1) != 0) {
         drawX -= measureWidth(text) >> 1;
      } else if ((align & 8) != 0) {
         drawX -= measureWidth(text);
      }

      drawGlyphs(g, text, drawX, drawY);
   }

   public static final void drawNumber(Graphics g, int number, int x, int y, int anchor){
      short[] digits;

      // Zero is handled separately because the loop below would give zero digits. For example, 305
      // gives len 3 and the glyphs {3, 0, 5}. A negative number gives an empty array.
      if (number == 0) {
         digits = new short[1];
         digits[0] = 0;
      } else {
         int len = 0;
         int t = number;
         while (t > 0) {
            t /= 10;
            len++;
         }
         digits = new short[len];
         t = number;
         for (int i = len - 1; i >= 0; i--) {
            digits[i] = (short) (t % 10);
            t /= 10;
         }
      }
      drawAligned(g, digits, x, y, anchor);
   }

   public static final void drawText(Graphics g, String text, int x, int y, int align){
      short[] encoded = encodeText(text);
      drawAligned(g, encoded, x, y, align);
   }

   public static final int measureWidth(short[] glyphIndices){
      if (glyphIndices == null) {
         return 0;
      }
      int len = glyphIndices.length;
      int total = 0;
      for (int i = 0; i < len; i++) {
         // For example, three glyphs with widths 5, 6 and 4 measure 18, since each adds 1 spacing
         // pixel.
         total += fontWidths[glyphIndices[i]] + 1;
      }
      return total;
   }

   public static final int getAscent(){
      return fontAscent;
   }

   public static final short[] encodeText(String text){
      char[] chars = text.toCharArray();
      int len = chars.length;
      short[] result = new short[len];
      for (int i = 0; i < len; i++) {
         char ch = chars[i];
         int j = 0;
         for (j = 0; j < menuHeight; j++) {
            if (ch == charBuffer[j]) {
               // The mask keeps the index to 0..255.
               result[i] = (short) (j & 0xFF);
               break;
            }
         }
         // If any character is missing from the font map, the whole result is null and not
         // partial. measureWidth treats null as width 0.
         if (j == menuHeight) {
            return null;
         }
      }
      return result;
   }

   public static final String decodeText(short[] glyphIndices){
      // null decodes to an empty string.
      if (glyphIndices == null) {
         return "";
      }
      int len = glyphIndices.length;
      char[] chars = new char[len];
      for (int i = 0; i < len; i++) {
         chars[i] = charBuffer[glyphIndices[i]];
      }
      String result = new String(chars);
      return result;
   }

   public static final boolean sameValues(short[] a, short[] b){
      if (a == null || b == null) {
         return false;
      }
      int len = a.length;
      if (len != b.length) {
         return false;
      }
      boolean equal = true;
      // This compares from the end. Setting i to -1 stops the loop at the first difference. Two
      // nulls compare as unequal.
      for (int i = len - 1; i >= 0; i--) {
         if (a[i] != b[i]) {
            equal = false;
            i = -1;
         }
      }
      return equal;
   }

   private static int[] crcTable;

   private static final void initCrcTable(){
      // The table is built once and reused. Later calls return straight away.
      if (crcTable != null) {
         return;
      }
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
         int c = n;
         int k = 8;
         while (--k >= 0) {
            if ((c & 1) != 0) {
               // 0xedb88320 is the bit-reversed CRC-32 polynomial used by PNG and zlib. Each entry
               // is the remainder of one byte after eight shift steps.
               c = 0xedb88320 ^ (c >>> 1);
            } else {
               c = c >>> 1;
            }
         }
         crcTable[n] = c;
      }
   }

   private static byte[][]           colors;
   private static byte[][][]         sUnits;

   private static final void loadPalettes(){
      // Palettes load once. Later calls keep the first result.
      if (colors != null) {
         return;
      }
      try {
         DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/Pal.bin"));
         // The palette count is one unsigned byte. Each palette length is a signed 16-bit value.
         int count = in.read();
         colors = new byte[count][];
         for (int i = 0; i < count; i++) {
            int len = in.readShort();
            colors[i] = new byte[len];
            int r = 0;
            int remaining = len;
            // This repeats reads until the requested remainder arrives in one call. Short reads
            // from the resource stream are normal.
            while ((r = in.read(colors[i], r, remaining)) < remaining) {
               remaining -= r;
            }
         }
         in.close();
      } catch (Exception e) {
      }
   }

   private static final void loadStyles(){
      if (sUnits != null) {
         return;
      }
      try {
         DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/Sty.bin"));
         // The counts are single unsigned bytes, so there can be at most 255 style units, groups
         // and lengths. Any read or parse failure leaves sUnits partly filled or null.
         int count = in.read();
         sUnits = new byte[count][][];
         for (int i = 0; i < count; i++) {
            int groups = in.read();
            sUnits[i] = new byte[groups][];
            int f = in.read();
            for (int j = 0; j < groups; j++) {
               int offset = 0;
               int remaining = f;
               // the first entry carries one extra leading byte: the palette it applies to
               if (j == 0)
                  remaining++;

               sUnits[i][j] = new byte[remaining];

               // A single read may return fewer bytes than asked for, so the loop keeps going
               // until a read fills the request.
               while ((offset = in.read(sUnits[i][j], offset, remaining)) < remaining) {
                  remaining -= offset;
               }
            }
         }
         in.close();
      } catch (Exception e) {
      }
   }

   // copies a palette and swaps its colours by the given style entries (high byte: style, low byte: variant)
   private static byte[] loadBytes(byte typeIndex, short[] styles) {
      // The last 4 bytes of the palette entry are left out of the copy. The stored palette is
      // never modified, because only this copy is recoloured.
      byte[] result = new byte[colors[typeIndex].length - 4];

      System.arraycopy(colors[typeIndex], 0, result, 0, result.length);

      for (int i = 0; i < styles.length; i++) {
         // -1 marks an unused style slot.
         if (styles[i] == -1) {
            continue;
         }
         // For example, style 0x0302 picks style unit 3 with variant 2. The replacement colours
         // then come from sUnits[3][3], because index 0 holds the source colours.
         int unitId = (styles[i] >>> 8) & 0xFF;
         int swap_idx = styles[i] & 0xFF;
         // A style is applied only when its entry 0 names this same palette; other styles are
         // ignored.
         if (sUnits[unitId][0][0] == typeIndex) {
            byte[] src = sUnits[unitId][0];
            byte[] dst = sUnits[unitId][swap_idx + 1];
            int j;
            int k;
            // j starts at 1 to skip the palette byte that leads entry 0. It steps in RGB triples,
            // and the bound src.length-1 keeps j+2 inside the array.
            for (j = 1; j < src.length - 1; j += 3) {
               for (k = 0; k < result.length; k += 3) {
                  if ((result[k] == src[j]) && (result[k + 1] == src[j + 1]) && (result[k + 2] == src[j + 2])) {
                     // The destination entry has no leading palette byte, so offset j-1 in dst
                     // lines up with offset j in src. Every matching RGB triple in the copy is
                     // replaced, not just the first.
                     System.arraycopy(dst, j - 1, result, k, 3);
                  }
               }
            }

         }
      }

      return result;

   }

   private static byte[] colorBuffer;
   private static byte[] bufferCopy;
   private static int outPos;
   private static int pngSize;

   // writes a big-endian 32-bit value
   private static final void writeInt(long value){
      colorBuffer[outPos++] = (byte) ((value >>> 24) & 0xFF);
      colorBuffer[outPos++] = (byte) ((value >>> 16) & 0xFF);
      colorBuffer[outPos++] = (byte) ((value >>> 8) & 0xFF);
      colorBuffer[outPos++] = (byte) (value & 0xFF);
   }

   // CRC-32 over len bytes starting at off
   private static long updateCrc(byte[] buf, int off, int len){
      // The start value of all ones is part of the CRC-32 definition. Starting from zero would
      // give checksums that PNG decoders reject.
      int c = 0xffffffff;

      while (--len >= 0) {
         // This is table-driven CRC-32. The result starts from all ones and is inverted at the
         // end, as the zlib/PNG CRC requires. The mask keeps the value in 0..0xFFFFFFFF as a long.
         c = (crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8));
      }
      return ~c & 0xffffffffL;
   }

   // PNG signature with an IHDR chunk whose size fields are filled in later
   public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
         0, 0, 8, 3, 0, 0, 0};
   // IEND chunk
   public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

   private static char[]            punctuation = { '.', ',', ';', ':', '?', '!' };
   private static char              cursorChar;
   private static char              altChar;
   private static short[][]         textLines;
   private static int               textLineCount;
   private static short[][]         wrappedLines;
   private static byte[]            lineFlags;
   private static byte              textState;
   private static short[][]         pageLines;
   private static byte[]            pageFlags;
   public  static byte              textMode;
   public  static short[][]         strings;
   private static byte[]            textParams = new byte[9];
   private static short[][][]       textPages;
   private static short             textLength;
   private static short[]           textBuffer;
   private static short[]           lineBuffer;
   public  static short[][]         messages;
   public  static int               textX;
   public  static int               textY;
   public  static boolean           textVisible;
   public  static boolean           textChanged;
   private static int               selectedItem = -1;
   public  static byte              menuState;
   private static long              lastSoundTime = 0L;
   private static int               currentMusic = -1;
   private static int               pendingMusic = -1;
   /**
    * The 41 slots here match the lengths of playerLoaded and playerStates; the same index means
    * the same sound in all three.
    */
   public  static Player[]          players = new Player[41];
   private static boolean[]         playerLoaded = new boolean[41];
   private static byte[]            playerStates = new byte[41];
   public  static int               currentPlayer = -1;
   public  static boolean           musicPlaying = false;
   // cosine from 0 to 90 degrees in 2-degree steps, scaled by 1000
   private static short[]           cosTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913,
         898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374,
         342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
   private static Actor[]           actors;
   private static Actor[]           effects;
   private static int[][]           actorData;
   private static int[][]           actorPositions;
   private static int[][]           actorSpeeds;
   private static int[][]           actorBounds;
   private static Actor             hero;
   private static Image[]           images;
   private static byte[][]          imageData;
   private static byte[][]          tileData;
   private static byte[]            tileFlags;
   private static int[]             tileX;
   private static int[]             tileY;
   private static long[]            timers;
   private static int[]             scores;
   private static int[]             bonuses;
   private static int[]             counters;
   private static boolean           levelLoaded;
   private static boolean           levelStarted;
   private static boolean           levelFinished;
   private static boolean[]         keyStates;
   private static boolean           gameOver;
   private static boolean           gamePaused;
   private static boolean           redraw;
   private static int[]             layout;
   private static int               frameCount;
   private static byte              gameState;
   private static byte              nextState;
   private static long              frameStart;
   private static long              frameTime;
   private static int               screenWidth;
   private static int               screenHeight;
   private static int[]             viewport;
   private static int               loadStep;
   private static byte              loadPhase;
   private static int               viewX;
   private static int               viewY;
   private static int               viewWidth;
   private static int               viewHeight;
   private static int               targetX;
   private static int               targetY;
   private static String            statusText;
   private static int[]             menuItems;
   private static int               menuX;
   private static int               menuY;
   private static int               menuWidth;
   private static int               menuItemHeight;
   private static int               menuCount;
   private static int               menuScroll;
   private static int               cursorX;
   private static int               cursorY;
   private static int               scrollX;
   private static int               scrollY;
   private static int               mapWidth;
   private static int               mapHeight;
   private static int               tileWidth;
   private static int               tileHeight;
   private static int               score;
   private static int               highScore;
   private static int               lives;
   private static int               level;
   private static int               timeLeft;
   private static int               bonus;
   private static int               combo;
   private static int               energy;
   private static int               distance;
   private static int               speed;
   private static int               acceleration;
   private static int               offsetX;
   private static int               offsetY;
   private static int               animFrame;
   private static int               animTimer;
   private static int               blinkTimer;
   private static int               shakeTimer;
   private static int               fadeLevel;
   private static int               messageTimer;
   public  static boolean           gameRunning;
   private static byte              difficulty;
   private static int               pointerX;
   private static int               pointerY;
   private static byte[]            selection = new byte[2];
   private static byte              selectionIndex;
   private static byte[]            options = new byte[2];
   private static byte              optionIndex;
   private static int               dialogX;
   private static int               dialogY;
   private static int               dialogWidth;
   private static int               dialogHeight;
   private static boolean           dialogVisible;
   private static byte[]            mapData;
   private static byte[]            objectData;
   private static int[]             objectX;
   private static int[]             objectY;
   private static int[][]           objectParams;
   private static int[]             gradientStart;
   private static int[]             gradientEnd;
   private static int[]             highlightColors = {12845056, 6627280, 4691741, 16767006};
   private static int               barX;
   private static int               barY;
   private static int               barWidth;
   private static int               barHeight;
   private static int               progress;
   private static int               progressMax;
   private static int               tick;
   private static int               tickStep;
   private static int               waveIndex;
   private static int               waveOffset;
   private static int               wavePhase;
   private static boolean           progressDone;
   private static int               loadedCount;
   private static byte              stage;
   private static byte              subStage;
   private static byte              stageResult;
   private static byte              retries;
   private static byte              medal;
   private static long              stageStart;
   private static long              stageTime;
   private static long              bestTime;
   private static int               timeBonus;
   private static String            timeText;
   private static int               timeTextX;
   private static int               timeTextY;
   public  static byte              continues;
   private static long              pauseStart;
   private static long              pausedTime;
   public  static boolean           hintShown;
   private static int               popupX;
   private static int               popupY;
   private static int               popupWidth;
   private static int               popupHeight;
   private static int               popupTimer;
   private static int               popupType;
   public  static int               volume;
   private static boolean           volumeChanged;
   private static int               volumeTimer;
   public  static byte[]            saveData;
   public  static byte[]            settings;
   public  static int               saveSize;
   private static Image[]           backBuffers = new Image[2];
   public  static Image             background;
   private static Image             overlay;
   public  static int[]             rgbBuffer;
   public  static boolean[][]       actorFlags = {{true, false, true, true}, {true, false, false, false},
         {false, true, false, true}, {true, true, true, true}, {true, false, false, false},
         {true, false, true, true}, {true, false, true, true}, {true, false, true, true}, {true, false, true, true},
         {false, true, false, true}, {true, false, false, true}, {true, false, true, true},
         {false, true, false, true}, {true, false, true, true}};
   public  static byte[]            actorDirections = {1, 0, -1, -1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0};
   private static byte[][]          actorFrames = new byte[14][3];
   private static byte              actorType;
   private static boolean[][][]     actorAnimFlags = {{{true, true, true, true, true}, new boolean[0],
         {true, true, false, false, false}}, {{false, true, false, true, true}, new boolean[0], new boolean[0]},
         {new boolean[0], {true, true, false, false, false}, new boolean[0]},
         {{true, true, true, true, true}, {true, true, false, false, false}, {true, true, false, false, false}},
         {{false, false, false, true, true}, new boolean[0], new boolean[0]},
         {{true, true, true, true, true}, new boolean[0], {true, true, false, false, false}},
         {{true, true, true, true, true}, new boolean[0], {true, true, false, false, false}},
         {{true, true, true, false, false}, new boolean[0], {true, true, false, false, false}},
         {{true, true, true, true, true}, new boolean[0], {true, true, false, false, false}},
         {new boolean[0], {true, true, false, false, false}, new boolean[0]},
         {{false, true, false, false, false}, new boolean[0], new boolean[0]},
         {{true, true, true, true, true}, new boolean[0], {true, true, false, false, false}},
         {new boolean[0], {true, true, false, false, false}, new boolean[0]},
         {{true, true, true, false, false}, new boolean[0], {true, true, true, false, false}}};
   private static byte              animIndex;
   private static byte              animStep;
   public  static byte              animMode;
   public  static boolean           needsRepaint;
   public  static boolean           repaintAll;
   public  static GameCanvas        instance;
   public  static boolean           soundOn = true;
   public  static boolean           vibrationOn = true;
   public  static long              lastFrameTime;
   public  static long              startTime = System.currentTimeMillis();
   public  static boolean           running;
   
}
