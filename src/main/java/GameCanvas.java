/*
 * Serves as the game's full-screen MIDP canvas and as a static toolkit that the engine calls for
 * input, text, images, sound, saving and several screens. Key events become action codes through
 * keyMap and wait in a one-slot queue that processActions and checkTransitions read, while run()
 * loops calling GameEngine.update and then paints synchronously through GameEngine.paint. Text is
 * drawn with a bitmap font loaded by loadFont, and text pages are stored as codes into a shared
 * word dictionary that drawWrapped wraps word by word, so a font must be loaded before
 * initTextTables and loadTextPage. Images are built as indexed PNGs in pngBuffer from blocks read
 * out of pack resources, optionally recoloured, which needs allocateBuffers first. The board,
 * results, summary, transition, score entry and ending screens keep all their state in static
 * fields, set up by a load method and then driven by matching update and paint methods.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for key events, paint and the show and hide callbacks, implements Runnable so
 * run() can be the frame loop thread, and PlayerListener so every sound player made by loadPlayer
 * reports its events to playerUpdate on the instance the constructor stores.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
   /**
    * Set through setKeyMap; keyPressed and keyReleased return at once while it is null, and when a
    * key code appears in several rows the first row wins because both scans stop at the first
    * match.
    */
   public static int[][]              keyMap;
   /**
    * One slot only: pushAction adds just while actionCount is 0, so a second key pressed before
    * the first is released or handled is dropped rather than queued.
    */
   public  static int[]               actionQueue=new int[1];
   /**
    * When true, the next key press only clears it and is otherwise swallowed, so it cannot also
    * trigger an action.
    */
   private static boolean             isPaused=false;
   /**
    * When true, every press and release just empties the queue instead of mapping the key.
    */
   private static boolean             isPressAndRelease=false;
   /**
    * Number of valid entries at the front of actionQueue, 0 or 1; processActions and clearQueue
    * set it back to 0, and checkTransitions loops over it.
    */
   public  static int                 actionCount;
   
   /**
    * Refuses to add when the queue already holds an action; with a capacity of one, the first
    * pending action wins.
    */
   private static void pushAction(int c){
      if (actionCount<1){
         actionQueue[actionCount]=c;
         actionCount++;
      }
   }

   /**
    * Removes every queued copy of action c, shifting later entries left over it; actionCount drops
    * once per copy and never below 0.
    */
   private static void popAction(int c){
      int movee;
      for (int i=0;i<actionCount;i++){
         if (actionQueue[i]==c){
            // Number of entries after i that must move left; with actionCount 1 and i 0 this is 0,
            // so the copy moves nothing and only the count changes.
            movee=actionCount-1-i;
            System.arraycopy(actionQueue,i+1,actionQueue,i, movee);
            if (actionCount>0){
               actionCount--;
            }
            // Stepping i back re-checks the index the shift just filled, so adjacent copies of c
            // are all removed.
            i--;
         }
      }
   }

   /**
    * Maps a key going down to an action through keyMap and queues it, so the rest of the game sees
    * action codes instead of device key codes.
    */
   @Override
   public final void keyPressed(int key){
      // The press that ends a pause is consumed here and queues nothing.
      if (isPaused){
         isPaused=false;
         return;
      }
         
      if (isPressAndRelease) {
         clearQueue();
         return;
      }

      // found lets the outer loop stop right after the inner break, so the scan ends at the first
      // binding of the key.
      boolean found = false;
      int result = -1;

      // With no bindings installed, key presses are ignored.
      if (keyMap == null)
         return;

      // first column holds the action, the rest are the key codes bound to it
      for (int i = 0; i < keyMap.length; i++) {
         for (int j = 1; j < keyMap[i].length; j++) {
            if (key == keyMap[i][j]) {
               found = true;
               result = keyMap[i][0];
               break;
            }

         }

         if (found == true) {
            break;
         }

      }

      // An unmapped key leaves result at -1 and queues nothing, so -1 cannot serve as an action
      // code in keyMap.
      if (result != -1)
         pushAction(result);
   }

   /**
    * The release side of keyPressed: the same lookup, but the mapped action is removed from the
    * queue, so an action stays pending only while its key is held or until the game consumes it.
    */
   @Override
   public final void keyReleased(int key){

      if (isPressAndRelease) {
         clearQueue();
         return;
      }

      boolean found = false;
      int result = -1;

      if (keyMap == null)
         return;

      for (int i = 0; i < keyMap.length; i++) {
         for (int j = 1; j < keyMap[i].length; j++) {

            if (key == keyMap[i][j]) {
               found = true;
               result = keyMap[i][0];
               break;
            }

         }

         if (found == true) {
            break;
         }

      }

      // If the action was already handled and the queue emptied, popAction finds nothing and the
      // release has no effect.
      if (result != -1)
         popAction(result);

   }

   /**
    * Forgets the pending action by zeroing the count; the stale entry left in actionQueue is
    * ignored because every reader stops at actionCount.
    */
   public static final void clearQueue(){
      actionCount = 0;
      actionCount = 0;
   }

   /**
    * The array is kept by reference, so later changes to it by the caller change the live
    * bindings; initBoard and loadEndingScreen install the engine's menu bindings this way.
    */
   public static final void setKeyMap(int[][] keys){
      keyMap = keys;
   }
   
   // font loader

   private static short[] fontWidths;
   /**
    * Per-slot glyph metrics, all indexed by the slot indexOfChar gives a character; a height of 0
    * makes drawGlyph skip the slot, so unused slots draw nothing.
    */
   private static short[] glyphHeights;
   /**
    * Position of the glyph inside the font page image, so the page can be shifted under a clip to
    * show just this glyph.
    */
   private static short[] glyphOffsetX;
   private static short[] glyphOffsetY;
   /**
    * Height of each glyph above the baseline, stored per slot as read from its record.
    */
   private static short[] glyphAscents;
   /**
    * Font page images; both allocators create exactly one slot, so only page index 0 fits.
    */
   private static Image[] fontPages;
   /**
    * Character of each slot; initCharMap puts '0'..'9' in slots 0..9, which lets drawNumber use
    * digit values as glyph indices without a lookup.
    */
   private static char[] glyphChars;

   /**
    * Length of every per-glyph array, one more than the glyph count read from the font file;
    * resetFont does nothing while it is 0.
    */
   private static int glyphSlotCount;
   /**
    * Number of filled entries at the front of glyphChars; encodeText and indexOfChar only search
    * these.
    */
   private static int mappedCharCount;
   /**
    * Third header byte of the font file; loadFont writes it over the width of the space glyph.
    */
   private static byte spaceGlyphWidth;
   /**
    * Second header byte; drawGlyphs adds it to y and drawAligned subtracts it for a baseline
    * anchor, so the two cancel for BASELINE text.
    */
   private static int baselineOffset;
   /**
    * First header byte; getAscent returns it, and line pitches elsewhere are getAscent() + 4.
    */
   private static int fontAscent;
   /**
    * Page drawn by drawGlyph; resetFont sets it to 0, the only index fontPages can hold.
    */
   private static int fontPage;

   /**
    * Replaces the five glyph arrays with zeroed arrays of glyphSlotCount entries, discarding any
    * earlier font's metrics.
    */
   private static final void allocGlyphArrays(){
      
      fontWidths = new short[glyphSlotCount];
      glyphHeights = new short[glyphSlotCount];
      glyphOffsetX = new short[glyphSlotCount];
      glyphOffsetY = new short[glyphSlotCount];
      glyphAscents = new short[glyphSlotCount];

      // A new one-slot page array also forgets the page image, which loadGlyphTable therefore
      // loads again.
      fontPages = new Image[1];
   }

   /**
    * Loads a page image only when its slot is empty; an IOException is swallowed and the slot
    * stays null.
    */
   private static final void loadFontPage(String imagePath, int pageIndex){

      if (fontPages[pageIndex] == null) {
         try {
            fontPages[pageIndex] = Image.createImage(imagePath);
         } catch (IOException e) {
         }
      }
   }

   /**
    * Reads the glyph table from a stream already positioned after the three header bytes, then
    * loads the page image. An IOException ends the records early without undoing those already
    * stored, and the image is still loaded.
    */
   private static final void loadGlyphTable(String imagePath, int pageIndex, DataInputStream dataStream){
      try {
         // The stored count is the glyph count; one extra slot is added. For example, a stored 40
         // gives glyphSlotCount 41 and reads 40 glyph records.
         glyphSlotCount = dataStream.readShort() + 1;
         // resetFont is called with the new glyphSlotCount, so that the arrays and the digit map are sized
         // to it before any record is written.
         resetFont();
         for (int i = 1; i < glyphSlotCount; i++) {
            // Each record starts with its character; the slot depends on that character, not on
            // the record's position in the file.
            char ch = dataStream.readChar();
            // A character not yet in the map is appended at mappedCharCount. Digits 0-9 already sit at
            // indices 0-9.
            int idx = indexOfChar(ch);

            // Each record has five unsigned bytes: width, height, source X, source Y and an
            // ascent above the baseline. They are read in this order.
            fontWidths[idx] = (short) dataStream.readUnsignedByte();
            // All five values come from readUnsignedByte, so each lies in 0..255 and fits the
            // short arrays without sign loss.
            glyphHeights[idx] = (short) dataStream.readUnsignedByte();
            glyphOffsetX[idx] = (short) dataStream.readUnsignedByte();
            glyphOffsetY[idx] = (short) dataStream.readUnsignedByte();
            glyphAscents[idx] = (short) dataStream.readUnsignedByte();
         }
      } catch (IOException e) {
      }
      // resetFont has just swapped in an empty page array (unless the count came out 0), so this
      // load creates the image afresh.
      loadFontPage(imagePath, pageIndex);
   }

   /**
    * Draws one glyph by clipping to its cell and drawing the whole page image shifted so the
    * glyph's source rectangle falls inside the cell. The caller's clip is saved and restored, so
    * the glyph draws only inside both its cell and the caller's clip.
    */
   private static final void drawGlyph(Graphics g, int idx, int x, int y){
      int drawX = x;
      // glyphAscents raises the glyph's top, so glyphs with different heights share one baseline.
      int drawY = y - glyphAscents[idx];
      short srcW = fontWidths[idx];
      short srcH = glyphHeights[idx];
      int srcX = glyphOffsetX[idx] & 0xFF;
      int srcY = glyphOffsetY[idx] & 0xFF;

      // A zero-height slot, such as one that no record filled, returns before touching the
      // Graphics state.
      if (srcH == 0) {
         return;
      }

      // setClip replaces rather than intersects, so the old clip is read here and intersected with
      // the glyph cell by hand below.
      int orgClipX = g.getClipX();
      int orgClipY = g.getClipY();
      int orgClipW = g.getClipWidth();
      int orgClipH = g.getClipHeight();

      boolean isClip = false;
      
      // The clip starts at the cell corner; the tests below move its left or top edge to the old
      // clip's edge when that edge falls inside the cell.
      int clipX = drawX;
      int clipY = drawY;
      
      // intersect the glyph cell with the current clip
      if ( drawX <=orgClipX && orgClipX < drawX + srcW) {
         clipX = orgClipX;
      } else if (orgClipX >= drawX + srcW) {
         isClip = true;
      }

      // Same test vertically: an old clip top inside the cell becomes the clip top.
      if ( drawY <=orgClipY && orgClipY < drawY + srcH) {
         clipY = orgClipY;
      } else if (orgClipY >= drawY + srcH) {
         // The old clip starts at or below the cell's bottom edge, so nothing is visible.
         isClip= true;
      }

      int clipW;
      int clipH;
      
      // The old clip ends before the cell starts on either axis. Example: a clip covering x 0..99
      // and a glyph at x 120 sets isClip.
      if ( orgClipX + orgClipW < drawX || orgClipY + orgClipH < drawY) {
         
         isClip= true;
      }

      // The right edge is whichever comes first, the cell's or the old clip's. Example: cell x
      // 10..18 and a clip ending at 15 give clipW = 15 - 10 = 5.
      if (drawX + srcW <= orgClipX + orgClipW) {
         clipW = drawX + srcW - clipX;
      }else
      {
         clipW = orgClipX + orgClipW - clipX;
      }
        
      // Height follows the same rule with the bottom edges.
      if (drawY + srcH <= orgClipY + orgClipH) {
         clipH = drawY + srcH - clipY;
      }else
      {
         clipH = orgClipY + orgClipH - clipY;
      }
      
      // Glyphs wholly outside the old clip return here, leaving the Graphics clip unchanged.
      if (isClip == true)
         return;
      
      g.setClip(clipX, clipY, clipW,clipH);
      
      // Anchor TOP|LEFT. Offsetting by srcX and srcY puts the glyph's source corner at drawX,
      // drawY, so only that glyph shows through the clip.
      g.drawImage(fontPages[fontPage], drawX - srcX, drawY - srcY, (0x10 | 0x4));
      
      // The caller's clip is restored so drawing after this call is not confined to the glyph
      // cell.
      g.setClip(orgClipX, orgClipY,orgClipW,orgClipH);

   }

   /**
    * The same allocation as allocGlyphArrays in another order; resetFont calls both in turn, so
    * the arrays in use are the ones made here.
    */
   private static final void allocGlyphArraysAlt(){
      fontPages = new Image[1];

      fontWidths = new short[glyphSlotCount];
      glyphHeights = new short[glyphSlotCount];
      glyphOffsetX = new short[glyphSlotCount];
      glyphOffsetY = new short[glyphSlotCount];
      glyphAscents = new short[glyphSlotCount];
   }

   /**
    * Makes a fresh character map sized to glyphSlotCount. With at least 10 slots the digits fill
    * slots 0..9 and mappedCharCount restarts at 10; with fewer, mappedCharCount keeps its previous
    * value.
    */
   private static final void initCharMap(){
      glyphChars = new char[glyphSlotCount];
      if (glyphSlotCount >= 10) {
         for (int c = 0; c < 10; c++) {
            glyphChars[c] = (char) ('0' + c);
         }
         mappedCharCount = 10;
      }
   }

   /**
    * Linear search over the mapped characters, appending the character when it is new.
    * loadGlyphTable uses it so each record lands in the slot of its character, and a digit record
    * fills the slot the digit already has.
    */
   private static final int indexOfChar(char ch){
      for (int i = 0; i < mappedCharCount; i++) {
         if (glyphChars[i] == ch) {
            return i;
         }
      }
      // There is no bound check: more distinct characters than glyphSlotCount slots would overflow
      // glyphChars.
      glyphChars[mappedCharCount] = ch;
      mappedCharCount++;
      return mappedCharCount - 1;
   }

   /**
    * Rebuilds the glyph arrays and the digit map for the current glyphSlotCount; loadGlyphTable
    * calls it after reading the count and before writing any record.
    */
   public static final void resetFont(){
      if (glyphSlotCount == 0) {
         return;
      }
      allocGlyphArrays();
      initCharMap();
      // fontPage is reset between the two allocations, neither of which touches it.
      fontPage = 0;
      allocGlyphArraysAlt();
   }

   /**
    * Loads one font: three header bytes (ascent, baseline offset, space width), the glyph table
    * and the page image. Any exception, including a missing resource, is swallowed and leaves
    * whatever had been read so far.
    */
   public static final void loadFont(String fontDataPath, String fontImagePath, int pageIndex){

      try {
         // getResourceAsStream gives null for a missing resource; the first read then throws and
         // the catch ends the load.
         DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream(fontDataPath));
         // Header bytes are read signed, so values above 127 come back negative.
         byte yUp = in.readByte();
         byte yDown = in.readByte();
         spaceGlyphWidth = in.readByte();
         baselineOffset = yDown;
         fontAscent = yUp;

         loadGlyphTable(fontImagePath, pageIndex, in);
         // The space glyph's width is taken from the header byte spaceGlyphWidth instead of its record.
         int idx = indexOfChar(' ');
         // If the font lists no ' ', indexOfChar appends it here; the extra slot from the +1 in
         // loadGlyphTable leaves room when every record is a distinct character. Such a slot has
         // height 0, so a space draws nothing but still advances by this width.
         fontWidths[idx] = (short) spaceGlyphWidth;

         in.close();
      } catch (Exception e) {
      }
   }

   /**
    * Font set n uses '/fn' + n for the glyph data and '/fn' + n + '.png' for the page; set 2 reads
    * '/fn2' and '/fn2.png'.
    */
   public static final void loadFontSet(int set_idx, int position){
      loadFont("/fn" + set_idx, "/fn" + set_idx + ".png", position);
   }

   /**
    * Drops every font array for garbage collection. glyphChars becomes null while mappedCharCount
    * reads 10, so a font must be loaded before any text is encoded, measured or drawn again.
    */
   public static final void releaseFont(){
      fontPages = null;
      fontWidths = null;
      glyphHeights = null;
      glyphOffsetX = null;
      glyphOffsetY = null;
      glyphAscents = null;
      glyphChars = null;
      fontPage = 0;
      mappedCharCount = 10;
   }

   /**
    * y is the line top. Each glyph advances the pen by its width plus one pixel of spacing, the
    * same sum measureWidth returns, so aligned text lands where it was measured.
    */
   public static final void drawGlyphs(Graphics g, short[] glyphIndices, int x, int y){
      int drawX = x;
      int drawY = y;
      // y is the top of the line. The glyphs are drawn from y + baselineOffset, the header's second
      // byte.
      drawY += baselineOffset;
      for (int i = 0; i < glyphIndices.length; i++) {
         drawGlyph(g, glyphIndices[i], drawX, drawY);
         drawX += fontWidths[glyphIndices[i]] + 1;
      }
   }

   /**
    * Anchor bits follow the MIDP Graphics constants: 0x40 BASELINE, 0x20 BOTTOM, 2 VCENTER, 1
    * HCENTER, 8 RIGHT. Vertical and horizontal bits are resolved separately, the first matching
    * bit in each group wins, and with none set the text is drawn from its top-left corner.
    */
   public static final void drawAligned(Graphics g, short[] text, int x, int y, int align){
      int drawX = x;
      int drawY = y;

      if ((align & 0x40) != 0) {
         // Cancels the baselineOffset that drawGlyphs adds, so glyphs drawn with their ascent
         // raised sit on y.
         drawY -= baselineOffset;
      } else if ((align & 0x20) != 0) {
         // BOTTOM: the top moves up by the font ascent.
         drawY -= getAscent();
      } else if ((align & 2) != 0) {
         // VCENTER: half the ascent, rounded down by the shift; an ascent of 11 moves the text up
         // 5.
         drawY -= getAscent() >> 1;
      }

      if ((align & 1) != 0) {
         // HCENTER: half of measureWidth, which counts one spacing pixel after every glyph
         // including the last; widths 5 and 6 give 13, so the text starts 6 pixels left of x.
         drawX -= measureWidth(text) >> 1;
      } else if ((align & 8) != 0) {
         // RIGHT: the full measured width, so the text ends at x.
         drawX -= measureWidth(text);
      }

      drawGlyphs(g, text, drawX, drawY);
   }

   /**
    * Splits the number into decimal digits and draws them as glyph indices, which relies on
    * initCharMap having put '0'..'9' in slots 0..9.
    */
   public static final void drawNumber(Graphics g, int number, int x, int y, int anchor){
      short[] digits;

      // Zero needs its own case because the digit-counting loop below gives length 0 for it.
      if (number == 0) {
         digits = new short[1];
         digits[0] = 0;
      } else {
         int len = 0;
         int t = number;
         // Counts digits by repeated division: 407 becomes 40, 4, 0, giving 3.
         while (t > 0) {
            t /= 10;
            len++;
         }
         digits = new short[len];
         t = number;
         // Fills the array from the last digit back, so 407 gives {4, 0, 7}.
         for (int i = len - 1; i >= 0; i--) {
            digits[i] = (short) (t % 10);
            t /= 10;
         }
      }
      drawAligned(g, digits, x, y, anchor);
   }

   /**
    * The string is encoded through the loaded glyph map on every call.
    */
   public static final void drawText(Graphics g, String text, int x, int y, int align){
      short[] encoded = encodeText(text);
      // A text with a character missing from the font encodes to null and is not drawn.
      if (encoded != null)
         drawAligned(g, encoded, x, y, align);
   }

   /**
    * Sum of width + 1 over the glyphs, the same advance drawGlyphs uses; widths 5 and 6 give 13.
    * Null counts as 0, so the null from a failed encodeText can be measured.
    */
   public static final int measureWidth(short[] glyphIndices){
      if (glyphIndices == null) {
         return 0;
      }
      int len = glyphIndices.length;
      int total = 0;
      for (int i = 0; i < len; i++) {
         total += fontWidths[glyphIndices[i]] + 1;
      }
      return total;
   }

   /**
    * Font ascent from the header; the text line pitch used by drawWrapped is this value plus 4.
    */
   public static final int getAscent(){
      return fontAscent;
   }

   /**
    * Converts each character to its glyph slot by searching the mapped characters. The result is
    * null as soon as one character is not in the font; a null text throws on toCharArray.
    */
   public static final short[] encodeText(String text){
      char[] chars = text.toCharArray();
      int len = chars.length;
      short[] result = new short[len];
      for (int i = 0; i < len; i++) {
         char ch = chars[i];
         int j = 0;
         for (j = 0; j < mappedCharCount; j++) {
            if (ch == glyphChars[j]) {
               // Slot numbers are stored masked to their low 8 bits.
               result[i] = (short) (j & 0xFF);
               break;
            }
         }
         // j equals mappedCharCount only when the search ran out without a match; a match leaves
         // it smaller through the break.
         if (j == mappedCharCount) {
            return null;
         }
      }
      return result;
   }

   /**
    * Inverse of encodeText, looking each index up in glyphChars; null gives the empty string.
    */
   public static final String decodeText(short[] glyphIndices){
      if (glyphIndices == null) {
         return "";
      }
      int len = glyphIndices.length;
      char[] chars = new char[len];
      for (int i = 0; i < len; i++) {
         chars[i] = glyphChars[glyphIndices[i]];
      }
      String result = new String(chars);
      return result;
   }

   /**
    * Element-wise equality of two encoded words. Unlike sameArrays, a null on either side compares
    * unequal, so wordIndex never merges a null word with another entry.
    */
   public static final boolean sameValues(short[] a, short[] b){
      if (a == null || b == null) {
         return false;
      }
      int len = a.length;
      if (len != b.length) {
         return false;
      }
      boolean equal = true;
      for (int i = len - 1; i >= 0; i--) {
         if (a[i] != b[i]) {
            equal = false;
            // Setting i to -1 ends the loop at the first difference.
            i = -1;
         }
      }
      return equal;
   }

   /**
    * Lookup table for CRC-32 with the reflected polynomial 0xEDB88320, the checksum PNG chunks
    * use; built once by initCrcTable and read by computeCrc.
    */
   private static int[] crcTable;

   /**
    * Builds the table once; later calls return at once. Each byte value is shifted right eight
    * times, XORing the polynomial whenever the bit shifted out is 1.
    */
   private static final void initCrcTable(){
      if (crcTable != null) {
         return;
      }
      crcTable = new int[256];
      for (int n = 0; n < 256; n++) {
         int c = n;
         int k = 8;
         while (--k >= 0) {
            if ((c & 1) != 0) {
               c = 0xedb88320 ^ (c >>> 1);
            } else {
               c = c >>> 1;
            }
         }
         crcTable[n] = c;
      }
   }

   /**
    * Palette blocks from /Pal.bin: RGB triples followed by 4 more bytes, which buildPngImage
    * copies as the PLTE chunk's CRC when the palette is used unchanged.
    */
   private static byte[][]           palettes;
   /**
    * Recolouring tables from /Sty.bin: for each unit, entry 0 is a palette index byte followed by
    * source RGB triples, and entries 1 onwards hold replacement triples of the same length.
    */
   private static byte[][][]         styleUnits;

   /**
    * Reads all palettes once; later calls return at once. The count is one unsigned byte and each
    * length a signed short.
    */
   private static final void loadPalettes(){
      if (palettes != null) {
         return;
      }
      try {
         DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/Pal.bin"));
         // read() gives -1 at the end of the stream, and a negative count makes the allocation
         // throw into the catch.
         int count = in.read();
         palettes = new byte[count][];
         for (int i = 0; i < count; i++) {
            int len = in.readShort();
            palettes[i] = new byte[len];
            int r = 0;
            int remaining = len;
            // This repeats reads until the requested remainder arrives in one call, each read
            // landing after the bytes already read. Short reads from the resource stream are normal.
            while ((r = in.read(palettes[i], len - remaining, remaining)) < remaining) {
               remaining -= r;
            }
         }
         in.close();
      } catch (Exception e) {
      }
   }

   /**
    * Reads all style units once; later calls return at once.
    */
   private static final void loadStyles(){
      if (styleUnits != null) {
         return;
      }
      try {
         DataInputStream in = new DataInputStream(Class.forName("M").getResourceAsStream("/Sty.bin"));
         // The counts are single unsigned bytes, so there can be at most 255 style units, groups
         // and lengths. Any read or parse failure leaves styleUnits partly filled or null.
         int count = in.read();
         styleUnits = new byte[count][][];
         for (int i = 0; i < count; i++) {
            int groups = in.read();
            styleUnits[i] = new byte[groups][];
            // Every entry of a unit has the same f bytes, read once per unit.
            int f = in.read();
            for (int j = 0; j < groups; j++) {
               int offset = 0;
               int remaining = f;
               // the first entry carries one extra leading byte: the palette it applies to
               if (j == 0)
                  remaining++;

               // remaining is f, or f + 1 for entry 0, so each array is sized to exactly what the
               // loop below reads into it.
               styleUnits[i][j] = new byte[remaining];

               // A single read may return fewer bytes than asked for, so the loop keeps going,
               // after the bytes already read, until a read fills the request.
               while ((offset = in.read(styleUnits[i][j], styleUnits[i][j].length - remaining, remaining)) < remaining) {
                  remaining -= offset;
               }
            }
         }
         in.close();
      } catch (Exception e) {
      }
   }

   // copies a palette and swaps its colours by the given style entries (high byte: style, low byte: variant)
   private static byte[] recolorPalette(byte paletteIndex, short[] styles) {
      // Drops the 4 trailing CRC bytes so result holds only RGB triples; buildPngImage computes a
      // new CRC for the recoloured data.
      byte[] result = new byte[palettes[paletteIndex].length - 4];

      System.arraycopy(palettes[paletteIndex], 0, result, 0, result.length);

      for (int i = 0; i < styles.length; i++) {
         // A -1 entry is an unused style slot and leaves the palette as is.
         if (styles[i] == -1) {
            continue;
         }
         // For example, style 0x0302 picks style unit 3 with variant 2. The replacement colours
         // then come from styleUnits[3][3], because index 0 holds the source colours.
         int unitId = (styles[i] >>> 8) & 0xFF;
         int variantIndex = styles[i] & 0xFF;
         // A unit only applies to the palette named in its first byte; units for other palettes
         // are passed over.
         if (styleUnits[unitId][0][0] == paletteIndex) {
            byte[] src = styleUnits[unitId][0];
            byte[] dst = styleUnits[unitId][variantIndex + 1];
            int j;
            int k;
            // j starts at 1 to skip the palette byte and steps one RGB triple at a time through
            // the source colours; every matching palette entry is overwritten, and later triples
            // see colours already replaced by earlier ones.
            for (j = 1; j < src.length - 1; j += 3) {
               for (k = 0; k < result.length; k += 3) {
                  if ((result[k] == src[j]) && (result[k + 1] == src[j + 1]) && (result[k + 2] == src[j + 2])) {
                     // The replacement entry has no leading palette byte, so the triple for source
                     // offset j sits at j - 1. Example: the second source colour at j = 4 takes
                     // dst bytes 3..5.
                     System.arraycopy(dst, j - 1, result, k, 3);
                  }
               }
            }

         }
      }

      return result;

   }

   /**
    * Scratch buffer for the PNG under construction, 861 bytes larger than imageBlock;
    * buildPngImage writes every chunk into it and createImage decodes from it.
    */
   private static byte[] pngBuffer;
   /**
    * Raw data of the current image as read from a pack: width at byte 0, height at byte 1, palette
    * index at byte 2, pixel rows from byte 4, then 8 checksum bytes after the rows.
    */
   private static byte[] imageBlock;
   /**
    * Write position in pngBuffer; writeInt and the direct stores in buildPngImage advance it.
    */
   private static int pngLength;
   /**
    * Start of the current chunk's type field, where its CRC range begins.
    */
   private static int chunkStart;

   // writes a big-endian 32-bit value
   private static final void writeInt(long value){
      pngBuffer[pngLength++] = (byte) ((value >>> 24) & 0xFF);
      pngBuffer[pngLength++] = (byte) ((value >>> 16) & 0xFF);
      pngBuffer[pngLength++] = (byte) ((value >>> 8) & 0xFF);
      pngBuffer[pngLength++] = (byte) (value & 0xFF);
   }

   // CRC-32 over len bytes starting at off
   private static long computeCrc(byte[] buf, int off, int len){
      int c = 0xffffffff;

      while (--len >= 0) {
         c = (crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8));
      }
      return ~c & 0xffffffffL;
   }

   // PNG signature with an IHDR chunk whose size fields are filled in later
   public static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0,
         0, 0, 8, 3, 0, 0, 0};
   // IEND chunk
   public static byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

   /**
    * Marks that may trail a word; encodeLine stores position + 1 in bits 10-13, so 0 there means
    * no mark.
    */
   private static char[]            punctuation = { '.', ',', ';', ':', '?', '!' };
   /**
    * Word-coded lines by line number; initTextTables allocates 135 of them and loadTextPage fills
    * the ranges its pages name.
    */
   private static short[][]         textLines;
   /**
    * Sound slot now playing, or -1; startPlayer, resumePlayer and stopPlayer keep it current, and
    * playerUpdate replays it when its track ends.
    */
   public  static int               currentPlayer = -1;
   // cosine from 0 to 90 degrees in 2-degree steps, scaled by 1000
   private static short[]           angleTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913,
         898, 882, 866, 848, 829, 809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374,
         342, 309, 275, 241, 207, 173, 139, 104, 69, 34, 0};
   public  static boolean           gameRunning;
   public  static byte              difficulty;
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
   private static int[]             markerColors;
   private static int[]             gradientEnd;
   private static int[]             highlightColors = {12845056, 6627280, 4691741, 16767006};
   private static int               barY;
   private static int               barWidth;
   private static int               progress;
   private static int               progressMax;
   private static int               tick;
   private static int               tickStep;
   private static int               waveIndex;
   private static int               waveOffset;
   private static int               wavePhase;
   private static boolean           progressDone;
   private static int               loadedCount;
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
   /**
    * One row per game, 14 in all, and one column per mode 0..3. isAvailable and lookupFlag read
    * columns 0..2 under the player count and difficulty rules, and countColumnFlags counts one
    * column.
    */
   public  static boolean[][]       gameHasMode = {{true, false, true, true}, {true, false, false, false},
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
   /**
    * Set by the constructor; loadPlayer registers it as the listener of every player it creates.
    */
   public  static GameCanvas        instance;
   public  static boolean           soundOn = true;
   public  static boolean           vibrationOn = true;
   public  static long              lastFrameTime;
   /**
    * Cleared by stopRunning, which ends the loop in run().
    */
   public  static boolean           running = true;
   

	/**
	 * Bounds for singleCharIndex, which codes a one-character stem by its offset from minChar when
	 * it lies in minChar..maxChar.
	 */
	private static char minChar;
	private static char maxChar;
	/**
	 * Number of distinct words stored in words; wordIndex appends at this index.
	 */
	private static int wordCount;
	/**
	 * Dictionary of encoded words shared by all text lines, which hold indexes into it;
	 * initTextTables allocates 1024 entries, the range the 10-bit index field can address.
	 */
	private static short[][] words;
	/**
	 * Width cache per word, 0 meaning not cached; getWidthFromIndex then measures the word on each
	 * call.
	 */
	private static byte[] wordWidths;
	/**
	 * Width of one encoded space, counted after every word by getWidthFromIndex.
	 */
	private static byte spaceWidth;
	private static short[][] punctuationGlyphs;
	/**
	 * Cached widths of the punctuation glyphs, filled by resetWidthCache.
	 */
	private static byte[] punctuationWidths;
	/**
	 * Selects the text resource 'P' + textSet that loadTextPage reads.
	 */
	public static byte textSet;
	/**
	 * Text set each of 9 pages was last loaded with, -1 after initTextTables; loadTextPage skips a
	 * page whose entry equals textSet.
	 */
	private static byte[] loadedTextPages = new byte[9];
	/**
	 * Per scene, rows of cells: element 0 is the cell id, element 1 a 0 the loader writes, and the
	 * cell's data shorts follow from index 2.
	 */
	private static short[][][] menuScenes;
	/**
	 * Slot of the newest entry in the six-entry scene history ring, -1 when navigation is empty.
	 */
	private static short sceneHistoryIndex;
	/**
	 * Scene ids in ring order; -1 marks an empty slot.
	 */
	private static short[] sceneHistory;
	/**
	 * Per scene, where useCurrentItem goes: a scene id, -1 to step back, or below -1 to resume the
	 * game.
	 */
	private static short[] sceneTargets;
	/**
	 * Cell where the current moveSelection search started, -1 between searches; it lets the search
	 * notice that it has gone round every cell.
	 */
	private static int searchStart = -1;

	// Builds an indexed-colour PNG in memory from the raw image data in imageBlock
	private static final Image buildPngImage(byte paletteIndex, short[] colors)
	{
		// Width and height come from single unsigned bytes, so images are at most 255 pixels each
		// way.
		int width = imageBlock[0] & 0xff;
		int height = imageBlock[1] & 0xff;
		// -1 asks for the palette stored in the image's third byte; if that is -1 too, palette 0
		// is used.
		if(paletteIndex == -1)
			paletteIndex = imageBlock[2];
		if(paletteIndex == -1)
			paletteIndex = 0;
		// Palette length without the trailing 4 CRC bytes; 16 colours give 48.
		int paletteLength = GameCanvas.palettes[paletteIndex].length - 4;
		// The template supplies the PNG signature and every IHDR field except width and height,
		// which the next two stores fill in.
		System.arraycopy(pngHeader, 0, pngBuffer, 0, pngHeader.length);
		// Bytes 19 and 23 are the low bytes of the big-endian width and height, whose upper bytes
		// the template leaves 0.
		pngBuffer[19] = (byte)width;
		pngBuffer[23] = (byte)height;
		// 29 = 8-byte signature + 4-byte length + 4-byte type + 13 IHDR data bytes; the IHDR CRC
		// follows, over the type and data from offset 12.
		pngLength = 29;
		writeInt(computeCrc(pngBuffer, 12, 17));
		// PLTE length field: the RGB bytes only.
		writeInt(paletteLength);
		chunkStart = pngLength;
		// "PLTE"
		writeInt(1347179589L);
		if(colors == null)
		{
			// Unchanged palettes are copied together with their 4 stored bytes, which serve as the
			// PLTE CRC, so no CRC is computed on this path.
			System.arraycopy(GameCanvas.palettes[paletteIndex], 0, pngBuffer, pngLength, paletteLength + 4);
			pngLength += paletteLength + 4;
		} else
		{
			// A recoloured palette changes the chunk contents, so its CRC is computed over the
			// type and data just written.
			System.arraycopy(recolorPalette(paletteIndex, colors), 0, pngBuffer, pngLength, paletteLength);
			pngLength += paletteLength;
			writeInt(computeCrc(pngBuffer, chunkStart, pngLength - chunkStart));
		}
		// tRNS with a single value 0 makes palette entry 0 fully transparent and leaves the other
		// entries opaque.
		writeInt(1L);
		chunkStart = pngLength;
		// "tRNS"
		writeInt(1951551059L);
		pngBuffer[pngLength++] = 0;
		writeInt(computeCrc(pngBuffer, chunkStart, pngLength - chunkStart));
		int dataLength;
		// The IDAT chunk holds one zlib stored block: 2-byte zlib header, 5-byte block header, the
		// rows, then the 4-byte Adler-32 (the first 4 of the 8 bytes from imageBlock after the pixel
		// rows; the other 4 are the IDAT CRC); hence the +11 on top of the raw data length.
		writeInt((dataLength = (width + 1) * height) + 11);
		chunkStart = pngLength;
		// "IDAT"
		writeInt(1229209940L);
		pngBuffer[pngLength++] = 120;
		pngBuffer[pngLength++] = -38;
		// 1 marks a final stored, uncompressed deflate block, so the pixel rows can be copied in
		// as they are.
		pngBuffer[pngLength++] = 1;
		// The stored block's LEN is written little-endian and followed by NLEN, its one's
		// complement; each NLEN byte is the complement of the byte two positions back. LEN is 16
		// bits, so dataLength must stay below 65536.
		pngBuffer[pngLength++] = (byte)(dataLength & 0xff);
		pngBuffer[pngLength++] = (byte)(dataLength >>> 8 & 0xff);
		pngBuffer[pngLength] = (byte)~pngBuffer[pngLength - 2];
		pngLength++;
		pngBuffer[pngLength] = (byte)~pngBuffer[pngLength - 2];
		pngLength++;
		int source = 4;
		// Each row gets filter byte 0, meaning no filter, before its width pixel indices; this is
		// the + 1 per row in dataLength.
		for(int row = 0; row < height; row++)
		{
			pngBuffer[pngLength++] = 0;
			System.arraycopy(imageBlock, source, pngBuffer, pngLength, width);
			pngLength += width;
			source += width;
		}

		// These 8 bytes follow the pixel rows in imageBlock and are copied as-is; they must already hold
		// the zlib checksum and the IDAT CRC, since neither is computed here.
		System.arraycopy(imageBlock, source, pngBuffer, pngLength, 8);
		pngLength += 8;
		System.arraycopy(pngTrailer, 0, pngBuffer, pngLength, pngTrailer.length);
		pngLength += pngTrailer.length;
		Image image;
		// createImage decodes the data at once, so pngBuffer is free for the next image when this
		// returns.
		return image = Image.createImage(pngBuffer, 0, pngLength);
	}

	/**
	 * Compares two colour arrays where two nulls count as equal, so images with no recolouring are
	 * recognised as alike in loadImagesFromPack.
	 */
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

	/**
	 * Returns a copy so lastColors keeps its values if the caller's colours array is changed
	 * later.
	 */
	private static short[] copyShortArray(short[] source)
	{
		if(source == null)
			return null;
		short[] copy = new short[source.length];
		System.arraycopy(source, 0, copy, 0, source.length);
		return copy;
	}

	/**
	 * Sets up for raw image blocks of up to 10000 bytes; buffers that already exist are kept.
	 */
	public static final void initialize()
	{
		allocateBuffers(10000);
	}

	/**
	 * Loads the CRC table and palettes, then the style units, each only once, and allocates the
	 * two image buffers only if missing, so a later call with a larger size has no effect until
	 * releaseBuffers. It must run before any image is built.
	 */
	public static final void allocateBuffers(int size)
	{
		initCrcTable();
		loadPalettes();
		if(pngBuffer == null)
			pngBuffer = new byte[size + 861];
		if(imageBlock == null)
			imageBlock = new byte[size];
		loadStyles();
	}

	/**
	 * Only the two image buffers are dropped; the CRC table, palettes and styles stay loaded.
	 * allocateBuffers must run again before the next image is built.
	 */
	public static final void releaseBuffers()
	{
		pngBuffer = null;
		imageBlock = null;
	}

	/**
	 * Same as loadImageData.
	 */
	public static final Image loadImage(short imageId, byte paletteIndex, short[] colors)
	{
		return loadImageData(imageId, paletteIndex, colors);
	}

	/**
	 * Reads one image block into imageBlock and turns it into an Image. imageId holds the pack
	 * number in its high byte and the entry in its low byte: 0x0102 reads entry 2 of pack '/01'.
	 */
	public static final Image loadImageData(short imageId, byte paletteIndex, short[] colors)
	{
		int pack = imageId >>> 8 & 0xff;
		int entry = imageId & 0xff;
		try
		{
			// Packs 1-9 are zero-padded to two digits: pack 5 gives '/05', pack 12 gives '/12',
			// pack 0 gives '/0'.
			String name = (pack <= 0 || pack >= 10) ? (new StringBuffer().append("/").append(pack).append("")).toString() : (new StringBuffer().append("/0").append(pack).append("")).toString();
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(name));
			// The pack starts with one byte, then a 2-byte offset per entry; skipping 1 + 2 *
			// entry lands on this entry's offset, and the count actually skipped is kept.
			int skipped = (int)datainputstream.skip(1 + 2 * entry);
			int offset = datainputstream.readUnsignedShort();
			skipped += 2;
			// Offsets are counted from the start of the file, so the bytes consumed so far are
			// subtracted to land on the block's length.
			datainputstream.skip(offset - skipped);
			// A block is a signed short length followed by that many bytes; a block longer than
			// imageBlock throws into the catch.
			short length = datainputstream.readShort();
			int read = 0;
			// Reads until the whole block is in imageBlock, since read may return fewer bytes than
			// asked.
			for(int remaining = length; (read = datainputstream.read(imageBlock, length - remaining, remaining)) < remaining; remaining -= read) { }

			datainputstream.close();
		}
		catch(Exception exception) { }
		// The PNG is built from whatever imageBlock holds after the read, even when an exception
		// ended it early.
		return buildPngImage(paletteIndex, colors);
	}

	/**
	 * Same as loadImagesFromPack.
	 */
	public static final Image[] loadImages(byte pack, Image[] images, short[] ids, short[][] imageTable, byte paletteIndex, 
			short[] colors)
	{
		return loadImagesFromPack(pack, images, ids, imageTable, paletteIndex, colors);
	}

	/**
	 * Fills images[id] for every listed id in one forward pass over a pack, skipping -1 and ids
	 * already loaded. The stream only moves forward, so the listed ids have to reach their blocks
	 * in increasing block order; the filled array is returned.
	 */
	public static final Image[] loadImagesFromPack(byte pack, Image[] images, short[] ids, short[][] imageTable, byte paletteIndex, 
			short[] colors)
	{
		try
		{
			String name = (pack <= 0 || pack >= 10) ? (new StringBuffer().append("/").append(pack).append("")).toString() : (new StringBuffer().append("/0").append(pack).append("")).toString();
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream(name));
			datainputstream.skip(1L);
			datainputstream.skip(datainputstream.readUnsignedShort() - 3);
			int blockIndex = 0;
			short lastBlock = -1;
			Image lastImage = null;
			short[] lastColors = null;
			for(int l = 0; l < ids.length; l++)
			{
				short id = ids[l];
				if(id == -1 || images[id] != null)
					continue;
				short block = imageTable[id][0];
				short[] imageColors = colors;
				if(colors == null && imageTable[id][2] != -1 && imageTable[id][3] != -1)
				{
					(imageColors = new short[1])[0] = (short)((imageTable[id][2] << 8) + imageTable[id][3]);
				}
				// Consecutive ids sharing a block and colours share one Image; with the same block
				// but other colours, imageBlock still holds the data, so only the PNG is rebuilt.
				if(block == lastBlock && sameArrays(imageColors, lastColors))
				{
					images[id] = lastImage;
					continue;
				}
				if(block == lastBlock && !sameArrays(imageColors, lastColors))
				{
					images[id] = buildPngImage(paletteIndex, imageColors);
					lastImage = images[id];
					lastColors = copyShortArray(imageColors);
					continue;
				}
				if(block != lastBlock)
				{
					lastBlock = block;
					for(; blockIndex != block; blockIndex++)
						datainputstream.skip(datainputstream.readShort());

					short length = datainputstream.readShort();
					int read = 0;
					for(int remaining = length; (read = datainputstream.read(imageBlock, length - remaining, remaining)) < remaining; remaining -= read) { }

					blockIndex++;
					images[id] = buildPngImage(paletteIndex, imageColors);
					lastImage = images[id];
					lastColors = copyShortArray(imageColors);
				}
			}

			datainputstream.close();
		}
		catch(Exception exception) { }
		return images;
	}

	public static final int toSpriteTransform(int val)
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
		spaceWidth = (byte)measureWidth(space = encodeText(" "));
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
			if(!sameValues(word, words[j]))
				continue;
			i = j;
			break;
		}

		if(i == -1)
		{
			i = wordCount;
			wordCount++;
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
		if((code & 0x4000) != 0)
		{
			width = measureWidth(emptyShorts(index)) + punctuationWidth((code & 0x3c00) >> 10) + spaceWidth;
		} else
		if(width == 0)
		{
			width = measureWidth(words[index]) + punctuationWidth((code & 0x3c00) >> 10) + spaceWidth;
		}
		return width;
	}

	private static final void resetWidthCache()
	{
		for(int i = 0; i < wordWidths.length; i++)
			wordWidths[i] = 0;

		for(int j = 0; j < punctuationWidths.length; j++)
			punctuationWidths[j] = (byte)measureWidth(punctuationGlyphs[j]);

	}

	public static final void loadTextSetNames()
	{
		try
		{
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream("/I"));
			byte count = datainputstream.readByte();
			textSetNames = new short[count][];
			for(int i = 0; i < count; i++)
				textSetNames[i] = encodeText(readString(datainputstream));

			datainputstream.close();
		}
		catch(Exception exception) { }
	}

	public static final void loadTextPage(int i)
	{
		if(loadedTextPages[i] == textSet)
		{
			return;
		}
		try
		{
			DataInputStream datainputstream = new DataInputStream(Class.forName("M").getResourceAsStream((new StringBuffer().append("P")).append(textSet).toString()));
			datainputstream.skip(2 * i);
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
			// is drawn as nothing; so does the empty part after a final delimiter, or an empty line.
			if(word.length() == 1 && j != parts.length - 1 || word.length() == 0)
			{
				if(word.endsWith("\n"))
					flags = 32768;
				code = flags | 0x3ff;
			} else
			{
				if(word.charAt(word.length() - 1) == '\n')
					flags = 0 | 0x8000;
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
				text = (new StringBuffer().append(s).append(decodeText(words[code & 0x3ff]))).toString();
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
				drawAligned(g, emptyShorts(index), drawX, y, glyphAnchor);
			else
			if(index != 1023 && words[index] != null)
				drawAligned(g, words[index], drawX, y, glyphAnchor);
			drawX += getWidthFromIndex(codes[j]);
			short mark;
			if((mark = (short)((codes[j] & 0x3c00) >> 10)) != 0)
				drawAligned(g, punctuationGlyphs[mark - 1], drawX - punctuationWidth(mark) - spaceWidth, y, glyphAnchor);
		}

	}

	public static final boolean drawWrapped(Graphics g, int line, int x, int y, int maxWidth, int maxHeight, 
			int scroll, int anchor)
	{
		short[] codes = textLines[line];
		int drawX = x;
		int drawY = y - scroll * (getAscent() + 4);
		int lineHeight = getAscent() + 4;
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
			// A word that overflows alone on its line is kept on it, as countWrappedLines counts it.
			if((codes[i] & 0x8000) != 0 && width <= maxWidth || width == getWidthFromIndex(codes[i]))
				i++;
			if(drawY >= y)
				drawSegment(g, line, start, i, drawX, drawY, anchor);
			start = i;
			width = 0;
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
			searchStart = currentCell;
		currentCell += step;
		currentCell %= sceneCells.length;
		if(currentCell < 0)
			currentCell += sceneCells.length;
		if(GameEngine.keyModes[sceneCells[currentCell][0]] == 0)
		{
			if(searchStart == currentCell)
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
			menuScenes = new short[count][][];
			sceneTargets = new short[count];
			sceneHistoryIndex = -1;
			sceneHistory = new short[6];
			for(int i = 0; i < 6; i++)
				sceneHistory[i] = -1;

			for(int i = 0; i < count; i++)
			{
				sceneTargets[i] = datainputstream.readShort();
				short rows = datainputstream.readShort();
				menuScenes[i] = new short[rows][];
				for(int j = 0; j < rows; j++)
				{
					short id = datainputstream.readShort();
					short length = datainputstream.readShort();
					menuScenes[i][j] = new short[length + 2];
					menuScenes[i][j][0] = id;
					menuScenes[i][j][1] = 0;
					for(int k = 2; k < length + 2; k++)
						menuScenes[i][j][k] = datainputstream.readShort();
				}
			}

			datainputstream.close();
		}
		catch(Exception exception) { }
	}

	public static final void update(long time)
	{
		processActions();
	}

	public static final void paintMenu(Graphics g)
	{
		GameEngine.drawInfoScreen(g);
		for(int i = 0; i < sceneCells.length; i++)
			GameEngine.drawElement(g, sceneCells[i]);

		GameEngine.paintSoftKeys(g);
	}

    // ==========================================
    // Class members
    public static short[][] textSetNames;
    public static short[][] sceneCells;
    public static int currentScene;
    public static int currentCell;
    public static boolean fireEnabled;
    public static boolean actionEnabled;
    public static byte enteredScene;
    private static long mediaTime = 0L;
    private static int activeSlot = -1;
    private static int activeIndex = -1;
    public static Player[] soundPlayers = new Player[41];
    private static boolean[] playerLoop = new boolean[41];
    private static byte[] playerRefCount = new byte[41];
    public static boolean playing = false;
    public static boolean layoutReady;
    private static byte boardStep;
    private static int hintSpeed;
    private static byte[] addedBonuses = new byte[2];
    private static byte addedBonusCount;
    private static byte[] multiplierBonuses = new byte[2];
    private static byte multiplierCount;
    private static int baseAngle;
    private static int angleStep;
    private static int angleOffset;
    private static boolean helpShown;
    private static byte[] markerTypes;
    private static byte[] playerBonuses;
    private static int[] sectorAngles;
    private static int[] markerAngles;
    private static int[][] markerPositions;
    public static int[] pageLayout;
    private static int[] palette = { 12845056, 6627280, 4691741, 16767006 };
    private static int panelWidth;
    private static int colOffset;
    private static int asTimer;
    private static int atTimer;
    private static int animLimit;
    private static int labelY;
    private static int iconSize;
    private static byte activeSlot2;
    private static long hintTime;
    private static long frameTimeA;
    private static long endTime;
    private static int hintScrollX;
    private static String hintText;
    private static int hintWidth;
    private static Image[] bonusIcons = new Image[2];
    public static Image loadingBanner;
    private static Image arrowImage;

    /**
     * Scene -1 means "go back": it pops the six-entry ring of scene ids in sceneHistory, treating -1
     * as an empty slot. Any other negative value sets engine state 666 and returns. A non-negative
     * scene is pushed onto the ring, and scene 0 restarts it at slot 0.
     */
    public static final void setScene(int scene) {
        if (scene < 0) {
            if (scene != -1) {
                GameEngine.nextState = 666;
                return;
            }
            if (sceneHistoryIndex < 0) {
                return;
            }
            // The current slot is cleared before stepping back, so repeated back steps empty the
            // ring until a -1 entry ends navigation with sceneHistoryIndex = -1.
            sceneHistory[sceneHistoryIndex] = -1;
            // The step back wraps from slot 0 to slot 5. This assumes sceneHistory has length 6.
            if (sceneHistoryIndex == 0) {
                sceneHistoryIndex = 5;
            } else {
                sceneHistoryIndex--;
            }
            if (sceneHistory[sceneHistoryIndex] == -1) {
                sceneHistoryIndex = -1;
                return;
            }
            scene = sceneHistory[sceneHistoryIndex];
        } else {
            if (scene == 0) {
                sceneHistoryIndex = 0;
            } else if (++sceneHistoryIndex == sceneHistory.length) {
                sceneHistoryIndex = 0;
            }
            sceneHistory[sceneHistoryIndex] = (short) scene;
        }
        sceneCells = menuScenes[scene];
        currentScene = scene;
        // Each cell of the scene is applied with currentCell pointing at it, so engine
        // callbacks can tell which cell is being built. The index is reset to -1 afterwards.
        for (int u = 0; u < sceneCells.length; u++) {
            currentCell = u;
            GameEngine.layoutElement(sceneCells[u]);
        }
        currentCell = -1;
        moveSelection(1);
    }

    private static final void processActions() {
        for (int v = 0; v < actionCount; v++) {
            int keyCode = actionQueue[v];
            if (keyCode == 0) {
                moveCurrent(0, -1);
                actionCount = 0;
            }
            if (keyCode == 1) {
                moveCurrent(0, 1);
                actionCount = 0;
            }
            if (keyCode == 2) {
                moveCurrent(-1, 0);
                actionCount = 0;
            }
            if (keyCode == 3) {
                moveCurrent(1, 0);
                actionCount = 0;
            }
            if (keyCode == 5) {
                actCurrent();
                actionCount = 0;
            }
            if (keyCode == 6) {
                useCurrentItem();
                actionCount = 0;
            }
        }
        requestRepaint();
    }

    private static final void moveCurrent(int w, int x) {
        GameEngine.handleElementEvent(sceneCells[currentCell], w, x);
    }

    private static final void actCurrent() {
        if (fireEnabled)
            GameEngine.confirmElement(sceneCells[currentCell]);
    }

    /**
     * A sceneTargets entry below -1 ends the round instead of opening a scene. An entry of -1 is
     * passed to setScene, which then steps back.
     */
    private static final void useCurrentItem() {
        if (!actionEnabled)
            return;
        if (sceneTargets[currentScene] < -1) {
            sceneHistoryIndex = -1;
            GameEngine.resumeGame();
            return;
        }
        GameEngine.restartMenuMusic();
        // enteredScene is set before setScene so it reflects the scene being entered.
        enteredScene = (byte) sceneTargets[currentScene];
        setScene(sceneTargets[currentScene]);
    }

    // ==========================================
    // Save management (MIDP record stores)
    public static final ByteArrayInputStream loadRecord(int recordIndex) {
        ByteArrayInputStream ys = null;
        String[] rmsList = null;
        try {
            rmsList = RecordStore.listRecordStores();
        } catch (Exception e) {
        }
        if (rmsList != null) {
            RecordStore r = null;
            byte[] data = null;
            try {
                for (int u = 0; u < rmsList.length; u++) {
                    if (rmsList[u].compareTo("CrashBoomBangRMS") == 0) {
                        r = RecordStore.openRecordStore("CrashBoomBangRMS", false);
                        if ((data = r.getRecord(recordIndex)) != null)
                            ys = new ByteArrayInputStream(data);
                        r.closeRecordStore();
                        break;
                    }
                }
            } catch (Exception e2) {
            }
        }
        return ys;
    }

    public static final boolean saveRecord(int recordIndex, ByteArrayOutputStream b) {
        boolean result = false;
        RecordStore r = null;
        byte[] data = null;
        try {
            data = b.toByteArray();
            if ((r = RecordStore.openRecordStore("CrashBoomBangRMS", true)).getNextRecordID() <= 1) {
                r.addRecord(null, 0, 0);
                r.addRecord(null, 0, 0);
                r.addRecord(null, 0, 0);
                r.addRecord(null, 0, 0);
            }
            r.setRecord(recordIndex, data, 0, data.length);
            r.closeRecordStore();
            result = true;
        } catch (Exception e2) {
        }
        return result;
    }

    // ==========================================
    // Sound management
    private static final String getMimeType(String source) {
        String mime = "no mime defined";
        String ext = source.substring(source.lastIndexOf('.') + 1, source.length()).toUpperCase();
        if (ext.equals("amr".toUpperCase())) {
            mime = "audio/amr";
        } else if (ext.equals("wav".toUpperCase())) {
            mime = "audio/x-wav";
        } else if (ext.equals("mid".toUpperCase()) || ext.equals("midi".toUpperCase())) {
            mime = "audio/midi";
        } else if (ext.equals("ott".toUpperCase())) {
            mime = "audio/ott";
        } else if (ext.equals("mmf".toUpperCase())) {
            mime = "application/x-smaf";
        } else if (ext.equals("bin".toUpperCase())) {
            mime = "audio/x-tone-seq";
        } else if (ext.equals("mp3".toUpperCase())) {
            mime = "audio/mpeg";
        }
        try {
            String[] support = Manager.getSupportedContentTypes(null);
            // Look for an exact type match first, then for a type containing the extension
            for (int u = 0; u < support.length; u++) {
                if (support[u].toUpperCase().equals(mime.toUpperCase())) {
                    return mime;
                }
            }
            for (int u = 0; u < support.length; u++) {
                if ((ext.equals("AMR") && support[u].toUpperCase().indexOf("AMR") > 0)
                        || (ext.equals("WAV") && support[u].toUpperCase().indexOf("WAV") > 0)
                        || (ext.equals("MID") && support[u].toUpperCase().indexOf("MID") > 0)
                        || (ext.equals("MIDI") && support[u].toUpperCase().indexOf("MIDI") > 0)
                        || (ext.equals("OTT") && support[u].toUpperCase().indexOf("OTT") > 0)
                        || (ext.equals("MMF") && support[u].toUpperCase().indexOf("MMF") > 0)
                        || (ext.equals("MMF") && support[u].toUpperCase().indexOf("SMAF") > 0)
                        || (ext.equals("MP3") && support[u].toUpperCase().indexOf("MP3") > 0)) {
                    return support[u];
                }
            }
        } catch (Exception e) {
        }
        return mime;
    }

    public static final void loadSound(int index, String resource, boolean loop) {
        loadPlayer(index, resource, getMimeType(resource), loop);
        prefetchPlayer(index);
    }

    public static final void releasePlayer(int index) {
        if (playerRefCount[index] > 0) {
            playerRefCount[index]--;
            if (playerRefCount[index] == 0) {
                try {
                    try {
                        if (soundPlayers[index].getState() == 300) {
                            soundPlayers[index].deallocate();
                        }
                    } catch (Exception e) {
                    }
                    soundPlayers[index].close();
                } catch (Exception e) {
                }
                soundPlayers[index] = null;
                playerLoop[index] = false;
            }
            if (index == activeSlot) {
                activeSlot = -1;
            } else
                if (activeIndex == index) {
                    activeIndex = -1;
                }
        }
    }

    public static final void releaseAllPlayers() {
        deallocateOthers(-1);
        for (int u = 0; u < soundPlayers.length; u++) {
            if (soundPlayers[u] != null) {
                playerRefCount[u] = 1;
                stopPlayer(u);
                releasePlayer(u);
                soundPlayers[u] = null;
            }
        }
        activeSlot = -1;
        activeIndex = -1;
    }

    public static final void startPlayer(int index) {
        if (index == -1 || soundPlayers[index] == null)
            return;
        stopPlayer(currentPlayer);
        if (soundPlayers[index].getState() != 400) {
            try {
                try {
                    soundPlayers[index].setMediaTime(0L);
                } catch (Exception e) {
                }
                soundPlayers[index].start();
            } catch (Exception e2) {
            }
        }
        playing = true;
        currentPlayer = index;
    }

    public static final void pausePlayer(int index) {
        if (index < 0)
            return;
        try {
            try {
                mediaTime = soundPlayers[index].getMediaTime();
            } catch (Exception e) {
            }
            soundPlayers[index].stop();
        } catch (Exception e2) {
        }
    }

    public static final void resumePlayer(int index) {
        if (index < 0) {
            playing = false;
            currentPlayer = index;
            return;
        }
        stopPlayer(currentPlayer);
        try {
            if (mediaTime != soundPlayers[index].getDuration() && mediaTime != -1L) {
                try {
                    soundPlayers[index].setMediaTime(mediaTime);
                } catch (Exception e) {
                }
            }
            soundPlayers[index].start();
            playing = true;
            currentPlayer = index;
        } catch (Exception e2) {
        }
    }

    public static final void stopPlayer(int index) {
        try {
            if (index != -1 && soundPlayers[index] != null && playing) {
                soundPlayers[index].stop();
                if (index == currentPlayer) {
                    currentPlayer = -1;
                    playing = false;
                }
            }
        } catch (Exception e) {
        }
    }

    public static final void deallocateOthers(int exceptIndex) {
        for (int u = 0; u < soundPlayers.length; u++) {
            if (soundPlayers[u] != null && (u != exceptIndex || exceptIndex == -1)) {
                if (soundPlayers[u].getState() == 300) {
                    try {
                        soundPlayers[u].deallocate();
                    } catch (IllegalStateException e) {
                        continue;
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    public static final void stopCurrent() {
        if (currentPlayer > -1)
            stopPlayer(currentPlayer);
    }

    public static final void handleDeviceEvent(Player player, String event, Object eventData) {
        try {
            if (event.equals("deviceAvailable")) {
                startPlayer(currentPlayer);
            } else if (event.equals("deviceUnavailable")) {
                pausePlayer(currentPlayer);
            }
        } catch (Exception e) {
        }
    }

    private static final void loadPlayer(int slot, String resource, String mime, boolean loop) {
        try {
            if (playerRefCount[slot] == 0) {
                playerLoop[slot] = loop;
                InputStream ists = Class.forName("M").getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(resource).toString());
                soundPlayers[slot] = Manager.createPlayer(ists, mime);
                soundPlayers[slot].realize();
                while (soundPlayers[slot].getState() != 200) {
                    Thread.currentThread();
                    Thread.yield();
                }
                VolumeControl c = (VolumeControl) soundPlayers[slot].getControl("VolumeControl");
                c.setLevel(100);
                soundPlayers[slot].addPlayerListener(instance);
            }
            playerRefCount[slot]++;
        } catch (Exception e) {
        }
    }

    private static final void prefetchPlayer(int index) {
        if (soundPlayers[index].getState() != 300) {
            try {
                soundPlayers[index].realize();
                soundPlayers[index].prefetch();
                while (soundPlayers[index].getState() != 300) {
                    Thread.currentThread();
                    Thread.yield();
                }
            } catch (Exception e) {
            }
        }
    }

    // ==========================================
    // Basic maths tools
    public static final int sin(int angle) {
        return cos(90 - angle);
    }

    // Table cosine, scaled by 1000, the table in 2-degree steps
    public static final int cos(int angle) {
        int i = angle % 360;
        if (i < 0) i += 360;

        if (i < 90) {
            return angleTable[i / 2];
        } else if (i < 180) {
            i = i - 90;
            return -angleTable[(90 - i) / 2];
        } else if (i < 270) {
            return -angleTable[(i - 180) / 2];
        } else {
            return angleTable[(90 - (i - 270)) / 2];
        }
    }

    public static final int angleOf(int x, int y) {
        if (x == 0 && y == 0)
            return 0;

        if (y < 0)
            return 360 - angleOf(x, -y);
        else if (x < 0)
            return 180 - angleOf(-x, y);

        int ux = 0;
        long uy = (1000 * x * x) / (x * x + y * y);
        for (int u = 0; u < angleTable.length; u++) {
            if (uy >= (angleTable[u] * angleTable[u] / 1000)) {
                ux = u * 2;
                break;
            }
        }
        return ux;
    }

    public static final int abs(int x) {
        return x>=0 ? x : (0-x);
    }

    public static final long absLong(long x) {
        if (x >= 0)
            return x;
        else
            return 0 - x;
    }

    public static final int sumTo(int x) {
        int y = 0;
        for (int u = 1; u <= x; u++) {
            y += u;
        }
        return y;
    }

    public static final void startVibrate(long millis) {
        if (GameEngine.vibrateEnabled) {
            try {
                if (!Display.getDisplay(M.midlet).vibrate((int) millis))
                    return;
                GameEngine.vibrating = true;
            } catch (Exception e) {
            }
        }
    }

    public static final void stopVibrate() {
        try {
            startVibrate(0L);
        } catch (Exception e) {
        }
        GameEngine.vibrating = false;
    }

    // ==========================================
    // Game loop state
    public static boolean repaintEnabled = true;
    public static long currentTime = System.currentTimeMillis();
    public static boolean isHidden;

    // Constructor
    public GameCanvas(Display display) {
        instance = this;
        setFullScreenMode(true); // Full screen mode
        running = true;
    }

    // ==========================================
    // Game loop
    public static final void resetFrameTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Ends a frame of GameEngine.update: the rest of the frame's 50 ms is slept away, so the game
     * runs at 20 frames a second and each frame's elapsed time is large enough for the per-frame
     * steps.
     */
    public static final void endFrame() {
        long rest = 50 - (System.currentTimeMillis() - currentTime);
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (Exception e) {
            }
        }
    }

    public final void run() {
        while (running) {
            while (isHidden) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                lastFrameTime = System.currentTimeMillis();
            }

            currentTime = System.currentTimeMillis();
            if (lastFrameTime == 0)
                lastFrameTime = currentTime;
            long deltaTime = currentTime - lastFrameTime;
            lastFrameTime = currentTime;

            updateLogic(deltaTime);

            if (running && repaintEnabled) {
                repaint();
                serviceRepaints();
            }
        }
    }

    public static final void requestRepaint() {
        if (isHidden)
            return;
        M.canvas.repaint();
        M.canvas.serviceRepaints();
    }

    public static final void stopRunning() {
        running = false;
    }

    /**
     * resume and pause are guarded by isHidden, so repeated showNotify or hideNotify calls run
     * the hooks only once.
     */
    public static final void resume() {
        if (isHidden) {
            restartGame();
            isHidden = false;
        }
    }

    public final void showNotify() {
        resume();
    }

    public static final void pause() {
        if (!isHidden) {
            refreshPauseFlag();
            isHidden = true;
        }
    }

    public final void hideNotify() {
        pause();
    }

    public final void paint(Graphics g) {
        paintHud(g);
    }

    private static final String emptyText(int length) {
        return "";
    }

    private static short[] emptyShorts(int count) {
        return null;
    }

    /**
     * One random player gets markerTypes state 0 and the last palette colour. addedBonusCount players get
     * state 1 and multiplierCount players get state 2, taking colours from palette in order. A
     * collision retries the same i, so addedBonusCount + multiplierCount must not exceed playerCount - 1, or
     * the loops never end. Together they may use at most 3 palette colours.
     */
    private static final void handOutBonuses() {
        for (int u = 0; u < GameEngine.playerCount; u++) {
            markerTypes[u] = playerBonuses[u] = -1;
        }
        int v = abs(GameEngine.random.nextInt() % GameEngine.playerCount);
        markerTypes[v] = 0;
        markerColors[v] = palette[3];
        int u = 0;
        for (int i = 0; i < addedBonusCount; i++) {
            v = abs(GameEngine.random.nextInt() % GameEngine.playerCount);
            if (markerTypes[v] < 0) {
                markerTypes[v] = 1;
                playerBonuses[v] = addedBonuses[i];
                markerColors[v] = palette[u++];
            } else {
                i--;
            }
        }
        for (int i = 0; i < multiplierCount; i++) {
            v = abs(GameEngine.random.nextInt() % GameEngine.playerCount);
            if (markerTypes[v] < 0) {
                markerTypes[v] = 2;
                playerBonuses[v] = multiplierBonuses[i];
                markerColors[v] = palette[u++];
            } else {
                i--;
            }
        }
    }

    public static final void allocArrays() {
        markerColors = new int[GameEngine.playerCount];
        markerAngles = new int[GameEngine.playerCount];
        sectorAngles = new int[GameEngine.playerCount];
        markerPositions = new int[GameEngine.playerCount][2];
        markerTypes = new byte[GameEngine.playerCount];
        playerBonuses = new byte[GameEngine.playerCount];
        pageLayout = new int[GameEngine.playerCount];

        angleStep = 360 / GameEngine.playerCount;
        if (GameEngine.playerCount == 3)
            angleOffset = 15;
        else
            if (GameEngine.playerCount == 2)
                angleOffset = 0 - 30;
            else
                angleOffset = 0;

        resetFrameTimer();
    }

    public static final void initBoard() {
        setPhase((byte) 0);
        setProgress(0);
        setProgress(5);

        setKeyMap(GameEngine.menuKeyMap);

        if (!layoutReady) {
            layoutReady = true;
            allocArrays();
        }

        setProgress(10);

        byte[] g = { 0, 3 };

        for (int u = 0; u < GameEngine.playerCount; u++) {
            setProgress(10 + u * 10);
            GameEngine.createAnimations(GameEngine.playerCharacters[u], g);
        }

        asTimer = atTimer = animLimit = labelY = iconSize = panelWidth = colOffset = 0;

        setProgress(45);

        pickBonuses();

        setProgress(50);

        handOutBonuses();

        setProgress(55);

        boardStep = 0;
        hintSpeed = 45;
        helpShown = false;

        hintScrollX = 240;

        if (GameEngine.scoreTie) {
            hintText = new StringBuffer().append(decodeLine(16)).append(" ").append(decodeLine(10)).toString();
            short[] sp;
            // The pixel width of the hint is kept as hintWidth, the scroll range.
            hintWidth = measureWidth(sp = encodeText(hintText));
        } else {
            hintText = decodeLine(10);
            hintWidth = lineWidth(10);
        }

        baseAngle = angleOffset;

        setProgress(60);

        for (int u = 0; u < GameEngine.playerCount; u++) {
            sectorAngles[u] = (angleStep / 2) + (angleStep * u);
            markerAngles[u] = baseAngle + sectorAngles[u];

            markerPositions[u][0] = (GameEngine.DEVICE_WIDTH - 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 >> 1) + 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 / 2
                    + sin(markerAngles[u]) * (2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 / 4 + 7) / 1000;
            markerPositions[u][1] = (GameEngine.DEVICE_HEIGHT - 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 >> 1) + 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 / 2
                    + cos(markerAngles[u]) * (2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 / 4 + 7) / 1000;
        }

        activeSlot2 = -1;
        hintTime = 0;
        frameTimeA = 0;
        endTime = 0;

        setProgress(65);

        try {
            bonusIcons[0] = Image.createImage("/d1.png");
            bonusIcons[1] = Image.createImage("/d2.png");
            loadingBanner = Image.createImage("/b1.png");
            arrowImage = Image.createImage("/b2.png");
        } catch(Exception e) {
        }

        setProgress(70);

        GameEngine.loadImageSet(1);

        for (byte u = 0; u < GameEngine.cardArray.length; u++) {
            GameEngine.prepareAnimation(u, 0);
        }

        // Counts of 4 and 2 pass playerCount to initCarousel. Any other count, such as 3, passes 4.
        if (GameEngine.playerCount == 4 || GameEngine.playerCount == 2) {
            GameEngine.initCarousel(GameEngine.playerCount, (GameEngine.DEVICE_WIDTH - 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 >> 1) + 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 / 2,
                    (GameEngine.DEVICE_HEIGHT - 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 >> 1) + 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 / 2, (short) -1, (short) -1,
                    false);
        } else {
            GameEngine.initCarousel((byte) 4, (GameEngine.DEVICE_WIDTH - 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 >> 1) + 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 / 2,
                    (GameEngine.DEVICE_HEIGHT - 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 >> 1) + 2 * Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) / 3 / 2, (short) -1, (short) -1,
                    false);
        }

        GameEngine.addAllCards();

        for (int u = 0; u < GameEngine.playerCount; u++) {
            GameEngine.inPlay[u] = true;
        }

        setProgress(80);

        GameEngine.showSoftKeys(0, -1);

        setProgress(100);

        GameEngine.nextState = 10;
        endTransition();
    }

    /**
     * Draws the bonuses that handOutBonuses hands to random players: addedBonusCount added bonuses
     * (addedBonuses, indexes of GameEngine.pointSteps) and multiplierCount multipliers (multiplierBonuses,
     * indexes past pointSteps into bonusMultipliers), at most two of each and playerCount - 1 in all.
     * They become the players' GameEngine.boardBonuses when the board is left.
     */
    private static final void pickBonuses() {
        addedBonusCount = (byte) abs(GameEngine.random.nextInt() % Math.min(3, GameEngine.playerCount));
        multiplierCount = (byte) abs(GameEngine.random.nextInt() % Math.min(3, GameEngine.playerCount - addedBonusCount));
        for (int i = 0; i < addedBonusCount; i++) {
            addedBonuses[i] = (byte) abs(GameEngine.random.nextInt() % GameEngine.pointSteps.length);
        }
        for (int i = 0; i < multiplierCount; i++) {
            multiplierBonuses[i] = (byte) (GameEngine.pointSteps.length + abs(GameEngine.random.nextInt() % GameEngine.bonusMultipliers.length));
        }
    }

    /**
     * The hint runs leftwards from the right edge at hintSpeed pixels a second and starts again
     * once it has left the screen. The first key 4 or 5 draws the next game and its play mode
     * among those open to the players (isAvailable, lookupFlag); the second leaves the board for
     * the game's instructions, with the player handOutBonuses marked 0 as activeSlot and each
     * player's bonus as boardBonuses.
     */
    public static final void updateBoard(long elapsed) {
        hintTime += elapsed;
        hintScrollX = 240 - (int) (hintTime * hintSpeed / 1000L);
        if (hintScrollX < -hintWidth) {
            hintTime = 0;
        }
        if (tickAndCheckInput()) {
            if (boardStep == 0) {
                int n = abs(GameEngine.random.nextInt() % countAvailable());
                for (GameEngine.gameType = 0; !isAvailable(GameEngine.gameType) || --n >= 0; GameEngine.gameType++) {}
                do {
                    GameEngine.gameMode = (byte) abs(GameEngine.random.nextInt() % 3);
                } while (lookupFlag(GameEngine.gameType, GameEngine.gameMode) != 1);
                GameEngine.titleText = 98;
                for (int b = 0; b < GameEngine.gameType; b++) {
                    GameEngine.titleText += GameEngine.gameTextCounts[b];
                }
                boardStep = 1;
                return;
            }
            for (int u = 0; u < GameEngine.playerCount; u++) {
                GameEngine.boardBonuses[u] = playerBonuses[u];
                if (markerTypes[u] == 0) {
                    GameEngine.activeSlot = (byte) u;
                }
            }
            GameEngine.scoreTie = false;
            GameEngine.nextState = 11;
        }
    }

    /**
     * The board between games: the characters in the corners with their totals (and bonus), the
     * players marked by handOutBonuses on the circle in their colours (/b1 for the player marked 0,
     * /d1 for an added bonus, /d2 for a multiplier), the drawn game and play mode, the running
     * hint at the bottom and the soft keys.
     */
    public static final void paintBoard(Graphics g) {
        g.setClip(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
        GameEngine.drawBackground(g, 4495837);
        for (int u = 0; u < GameEngine.playerCount; u++) {
            if (markerTypes[u] < 0) {
                continue;
            }
            g.setColor(markerColors[u]);
            g.fillArc(markerPositions[u][0] - 12, markerPositions[u][1] - 12, 24, 24, 0, 360);
            g.drawImage(markerTypes[u] == 0 ? loadingBanner : bonusIcons[markerTypes[u] - 1], markerPositions[u][0], markerPositions[u][1], 3);
        }
        GameEngine.drawCarousel(g, false, false);
        for (int u = 0; u < GameEngine.playerCount; u++) {
            Actor a = GameEngine.cardArray[GameEngine.playerCharacters[u]];
            GameEngine.drawNumber(g, (int) GameEngine.playerTotals[u], a.x, a.y + 30, 3, 1);
            if (playerBonuses[u] >= 0) {
                g.setColor(markerColors[u]);
                g.fillRect(a.x - 20, a.y - 46, 40, getAscent() + 4);
                drawText(g, describeSlot(playerBonuses[u]), a.x, a.y - 44 + getAscent() / 2, 3);
            }
        }
        if (boardStep == 1) {
            drawWrapped(g, GameEngine.titleText, 0, 149 - getAscent() - 2, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT, 0, 3);
            drawWrapped(g, 54 + GameEngine.gameMode, 0, 149 + getAscent() + 2, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT, 0, 3);
        }
        // The hint is drawn from its text lines: line 16, a space and line 10 after a tie.
        g.setClip(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
        if (GameEngine.scoreTie) {
            drawLine(g, 16, hintScrollX, 299 - getAscent() - 24, 0);
            drawLine(g, 10, hintScrollX + hintWidth - lineWidth(10), 299 - getAscent() - 24, 0);
        } else {
            drawLine(g, 10, hintScrollX, 299 - getAscent() - 24, 0);
        }
        GameEngine.paintSoftKeys(g);
    }

    /**
     * Starts one-player play of the chosen GameEngine.gameType, from the game list (enteredScene
     * 9) or after loadGameState, set up as GameEngine.startNewRun() sets up a new run. A continued
     * run keeps the character and the total that loadGameState read.
     */
    public static final void initLevel() {
        long[] totals = GameEngine.playerTotals;
        GameEngine.onePlayer = 1;
        GameEngine.gameMode = 3;
        GameEngine.activeSlot = 0;
        GameEngine.playerCount = 1;
        GameEngine.allocateSlots();
        if (enteredScene != 9 && totals != null) {
            GameEngine.playerTotals[0] = totals[0];
        }
        if (enteredScene == 9) {
            // The game list starts the one-player run at the chosen game (a run of runMode 1
            // goes on from it and can be saved; runMode 0 stays on it through the quest).
            GameEngine.newGameState(GameEngine.gameType);
        } else {
            // Only a run (runMode 1) is ever saved, so a continued game is one.
            GameEngine.runMode = 1;
        }
        GameEngine.nextState = 11;
        GameEngine.resetState();
    }

    // ==========================================

    private static boolean ready = false;
    private static char[] textChars;
    private static short[] glyphOffsets;
    private static short[] glyphWidths;
    private static Image[] glyphImages;
    private static byte[] imageBuffer;
    private static int imageLength;
    private static char currentChar;
    private static int charIndex;
    private static int selectedIndex = -1;
    private static Actor[] sprites;
    private static Actor[] altSprites;
    private static int[][] spriteOffsets;
    private static int[][] winnerOffsets;
    private static int[][] pixelOffsets;
    private static int[][] altOffsets;
    private static Actor animator;
    private static Image[] bannerImages;
    // The arrow image /s6.png drawn beside the titles and the footer number.
    private static Image sideArrow;
    // Icons beside the bonus column (hasBonuses) and the penalty column (hasPenalties).
    private static Actor bonusIcon;
    private static Actor penaltyIcon;
    private static byte[][] gameRanking;
    private static byte[][] totalRanking;
    private static byte[] order;
    private static int[] shownPoints;
    private static int[] shownTotals;
    private static long[] newTotals;
    private static int[] gamePoints;
    private static int[] pointsWithBonus;
    private static int[] roundPoints;
    private static boolean showPanel;
    private static boolean hasBonuses;
    private static boolean hasPenalties;
    private static boolean[] rowDrawn;
    private static boolean clearRequired;
    // Number of players sharing first place in the second ranking (team-less party games).
    private static int leaderCount;
    private static int[] rowY;
    private static int rowHeight;
    private static byte stage;
    private static byte stageStep;
    private static long startTime;
    private static long elapsed;
    private static int bonusPenaltyX;
    private static int totalsX;
    private static int[] columnX;
    private static int totalsTargetX;
    private static int rankNumberX;
    private static int rankSuffixX;
    private static int rankSuffixWidth;
    private static int iconWidth;
    private static int bonusHeaderLine;
    private static int penaltyHeaderLine;
    private static String quoteMark;
    private static int[] rankSuffixLines;
    private static int rankingInfoLine;
    private static int totalInfoLine;
    private static int screenWidth;
    private static int topMargin;
    private static int headerHeight;
    private static int headerBaseHeight;
    private static int arrowGap;
    private static int leftArrowX;
    private static int headerCenterY;
    private static int panelHeight;
    private static int scoreRowHeight;
    private static int scoreRowY;
    private static int pointsRowHeight;
    private static int pointsRowY;
    private static int totalRowHeight;
    private static int totalRowY;
    private static int footerContentHeight;
    private static int footerHeight;
    private static int footerY;
    private static int labelGap;
    private static int layoutWidth;
    private static int rankColumnWidth;
    private static int spriteColumnBase;
    private static int spriteColumnWidth;
    private static int valueBase;
    private static int valueWidth;
    private static int pointsColumnBase;
    private static int pointsColumnWidth;
    private static int leftPanelEnd;
    private static int leftPanelStart;
    private static int rightLimitX;
    private static int totalsStartX;
    private static int barHeight;
    private static int tickCount;
    private static int frameCount;
    private static int blinkTimer;
    private static int highlightRow;
    private static int highlightCol;
    private static int pauseTimer;
    private static int[][] effectPositions;
    private static int[] effectTimers;
    private static int effectCount;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;

    public static final void loadResults() {
        setPhase((byte) 0);
        changed = false;
        setProgress(0);
        GameEngine.scrollTextX = 240;
        GameEngine.scrollDelta = -3;
        GameEngine.scrollElapsed = 0;
        int slot = 0;
        if (GameEngine.gameMode != 3) {
            sprites = new Actor[GameEngine.playerCount];
            spriteOffsets = new int[GameEngine.playerCount][2];
            altSprites = new Actor[GameEngine.playerCount];
            // In single-player mode (gameMode == 3) these arrays are not reallocated, so code on
            // that path must not depend on them.
            altOffsets = new int[GameEngine.playerCount][2];
            winnerOffsets = new int[GameEngine.playerCount][2];
            pixelOffsets = new int[GameEngine.playerCount][2];
        }
        columnX = new int[4];
        gamePoints = new int[GameEngine.playerCount];
        if (GameEngine.gameMode != 3) {
            pointsWithBonus = new int[GameEngine.playerCount];
            roundPoints = new int[GameEngine.playerCount];
        }
        newTotals = new long[GameEngine.playerCount];
        if (GameEngine.gameMode != 3) {
            gameRanking = new byte[GameEngine.playerCount][GameEngine.playerCount];
            totalRanking = new byte[GameEngine.playerCount][GameEngine.playerCount];
            rowDrawn = new boolean[GameEngine.playerCount];
        }
        if (GameEngine.gameMode != 3) {
            computeScores();
        } else {
            // In this mode computeScores is skipped and gamePoints has just been allocated, so this
            // line always stores playerTotals[0]; newTotals[0] is set again below, once gamePoints[0]
            // has its real value.
            newTotals[0] = GameEngine.playerTotals[0] + gamePoints[0];
        }
        shownPoints = new int[GameEngine.playerCount];
        if (GameEngine.gameMode == 3) {
            shownPoints[0] = gamePoints[0] = toScaledValue(GameEngine.roundResults[0], GameEngine.gameType);
            newTotals[0] = GameEngine.playerTotals[0] + gamePoints[0];
        }
        setProgress(10);
        shownTotals = new int[GameEngine.playerCount];
        for (int i = 0; i < GameEngine.playerCount; i++) {
            shownTotals[i] = (int) GameEngine.playerTotals[i];
        }
        if (GameEngine.gameMode != 3) {
            int variant = 0;
            int frame = 0;
            for (int i = 0; i < GameEngine.playerCount; i++) {
                switch (GameEngine.playerCharacters[i]) {
                    case 0:
                        variant = 0;
                        frame = 8;
                        spriteOffsets[i][0] = 0;
                        spriteOffsets[i][1] = -45;
                        winnerOffsets[i][0] = 0;
                        winnerOffsets[i][1] = -43;
                        pixelOffsets[i][0] = 0;
                        pixelOffsets[i][1] = -20;
                        break;
                    case 1:
                        variant = 1;
                        frame = 9;
                        spriteOffsets[i][0] = 0;
                        spriteOffsets[i][1] = -53;
                        winnerOffsets[i][0] = 0;
                        winnerOffsets[i][1] = -52;
                        pixelOffsets[i][0] = 0;
                        pixelOffsets[i][1] = -21;
                        break;
                    case 2:
                        variant = 2;
                        frame = 10;
                        spriteOffsets[i][0] = 0;
                        spriteOffsets[i][1] = -44;
                        winnerOffsets[i][0] = 0;
                        winnerOffsets[i][1] = -42;
                        pixelOffsets[i][0] = -1;
                        pixelOffsets[i][1] = -23;
                        break;
                    case 3:
                        variant = 3;
                        frame = 11;
                        spriteOffsets[i][0] = 0;
                        spriteOffsets[i][1] = -46;
                        winnerOffsets[i][0] = 0;
                        winnerOffsets[i][1] = -43;
                        pixelOffsets[i][0] = 0;
                        pixelOffsets[i][1] = -23;
                        break;
                    default:
                        break;
                }
                sprites[i] = Actor.obtainWithState(0, variant, 0, frame, 0);
                boolean inFirstGroup = false;
                for (int j = 0; j < GameEngine.playerCount; j++) {
                    if (totalRanking[0][j] == i) {
                        inFirstGroup = true;
                    }
                }
                if (inFirstGroup) {
                    altSprites[i] = Actor.obtainWithState(0, variant, 1, frame, 2);
                    altOffsets[i][0] = winnerOffsets[i][0];
                    altOffsets[i][1] = winnerOffsets[i][1];
                } else {
                    altSprites[i] = sprites[i];
                    altOffsets[i][0] = spriteOffsets[i][0];
                    altOffsets[i][1] = spriteOffsets[i][1];
                    altSprites[i].sprite.setFrame(frame);
                    altSprites[i].sprite.start();
                }
            }
        }
        setProgress(20);
        GameEngine.initSoftKeys(-1, 3, true, true);
        GameEngine.loadPanelImages(0, -1);
        try {
            sideArrow = Image.createImage("/s6.png");
        } catch (IOException e) {}
        GameEngine.loadImageSet(0);
        GameEngine.loadImageSet(1);
        setProgress(30);
        bannerImages = new Image[GameEngine.playerCount];
        try {
            switch (GameEngine.gameType) {
                case 0:
                    animator = Actor.obtainWithState(4, 1024, 0, 0, 0);
                    bannerImages = null;
                    break;
                case 4:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h5.png");
                    break;
                case 5:
                    animator = null;
                    if (GameEngine.gameMode == 2) {
                        // Both members of a pair share one tinted banner.
                        int filled = 0;
                        int pair = 0;
                        // Assumes playerCount is even and that slotTable has playerCount / 2 rows;
                        // each pass fills two banner slots.
                        while (filled < GameEngine.playerCount) {
                            short[] palette = null;
                            int tint = -1;
                            if (GameEngine.playerCharacters[GameEngine.slotTable[pair][0]] != 0) {
                                palette = new short[1];
                                palette[0] = GameEngine.codeFor(GameEngine.playerCharacters[GameEngine.slotTable[pair][0]]);
                                tint = 7;
                            }
                            // A tint of -1 with a null palette means no recolouring, used when the
                            // player's playerCharacters is 0.
                            bannerImages[GameEngine.slotTable[pair][0]] = loadImage((short) 24578, (byte) tint, palette);
                            bannerImages[GameEngine.slotTable[pair][1]] = loadImage((short) 24578, (byte) tint, palette);
                            filled += 2;
                            pair++;
                        }
                        break;
                    }
                    for (int i = 0; i < GameEngine.playerCount; i++) {
                        short[] palette = null;
                        int tint = -1;
                        if (GameEngine.playerCharacters[i] != 0) {
                            palette = new short[1];
                            palette[0] = GameEngine.codeFor(GameEngine.playerCharacters[i]);
                            tint = 7;
                        }
                        bannerImages[i] = loadImage((short) 24578, (byte) tint, palette);
                    }
                    break;
                case 7:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h4.png");
                    break;
                case 8:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h3.png");
                    break;
                case 10:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h7.png");
                    break;
                case 11:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h7.png");
                    break;
                case 12:
                    animator = null;
                    bannerImages[0] = Image.createImage("/h8.png");
                    break;
                case 13:
                    animator = null;
                    bannerImages[0] = Image.createImage("/s3.png");
                    break;
                default:
                    animator = null;
                    bannerImages = null;
                    break;
            }
        } catch (IOException e) {}
        setProgress(45);
        if (GameEngine.gameMode != 3) {
            checkPanelFlags();
            checkBonuses();
            checkPenalties();
            if (hasBonuses) {
                bonusIcon = Actor.obtainWithState(6, 1540, 0, 10, 0);
            }
            if (hasPenalties) {
                penaltyIcon = Actor.obtainWithState(6, 1541, 0, 10, 0);
            }
        }
        setProgress(60);
        initResultTexts();
        setProgress(80);
        setProgress(85);
        barHeight = 14;
        if (GameEngine.gameMode != 3) {
            layoutLarge();
        } else {
            layoutSmall();
        }
        setProgress(90);
        for (int i = 0; i < 4; i++) {
            columnX[i] = i * GameEngine.itemWidth;
        }
        if (GameEngine.gameMode != 3) {
            totalsTargetX = leftPanelStart + GameEngine.itemWidth / 2 + (valueWidth - 4 * GameEngine.itemWidth);
        }
        if (GameEngine.gameMode != 3) {
            // Flatten the ranking groups into one list of players.
            order = new byte[GameEngine.playerCount];
            // count caps the copy at playerCount entries, so the rank gaps left by normalizeOrder
            // are skipped and order ends up a dense list of players in rank order.
            int count = 0;
            for (int row = 0; row < GameEngine.playerCount && count < GameEngine.playerCount; row++) {
                for (int col = 0; col < GameEngine.playerCount && count < GameEngine.playerCount; col++) {
                    if (gameRanking[row][col] != -1) {
                        order[count] = gameRanking[row][col];
                        count++;
                    }
                }
            }
        }
        if (GameEngine.gameMode != 3) {
            rowY[0] = rowY[0];
            totalsStartX = GameEngine.itemWidth * 4 + 240;
            arrowGap = 10;
            // Because arrowGap was just set to 10, this always leaves it at 131.
            if (arrowGap < 131) {
                arrowGap = 131;
            }
            leftArrowX = 120;
            headerCenterY = topMargin + headerHeight / 2;
            bonusPenaltyX = leftPanelStart + (rightLimitX - leftPanelStart) / 2;
            totalsX = totalsStartX;
            screenWidth = 240;
            computeCenter();
        }
        clearRequired = false;
        // The animation clock starts at load; stage and stageStep set where the results reveal
        // starts, with single-player mode starting later (stage 5, step 25).
        startTime = System.currentTimeMillis();
        elapsed = 0L;
        if (GameEngine.gameMode != 3) {
            stage = 1;
            stageStep = 1;
        } else {
            stage = 5;
            stageStep = 25;
        }
        setProgress(95);
        // Counts the players who share first place in the second ranking; winnerIndex ends as the
        // last of them found.
        if (GameEngine.onePlayer == 0) {
            leaderCount = 0;
            GameEngine.winnerIndex = 0;
            for (int i = 0; i < GameEngine.playerCount; i++) {
                if (totalRanking[0][i] != -1) {
                    GameEngine.winnerIndex = totalRanking[0][i];
                    leaderCount++;
                }
            }
        }
        resetFrameTimer();
    }

    public static final void computeCenter() {
        // Both centres place the label and icon pair inside the first column, which is rankColumnWidth
        // pixels wide; rankSuffixX is 3 pixels left of the icon's right edge.
        rankSuffixX = rankColumnWidth / 2 - (rankSuffixWidth + iconWidth) / 2 + iconWidth - 3;
        rankNumberX = rankColumnWidth / 2 - (rankSuffixWidth + iconWidth) / 2 + iconWidth / 2;
    }

    public static final void checkPanelFlags() {
        if (GameEngine.gameMode != 1 && (GameEngine.gameType != 1 || GameEngine.gameMode == 3)
                && (GameEngine.gameType != 11 || GameEngine.gameMode == 3)) {
            showPanel = true;
            return;
        }
        showPanel = false;
    }

    public static final void checkBonuses() {
        for (int i = 0; i < GameEngine.playerCount; i++) {
            if (GameEngine.boardBonuses[i] != -1) {
                hasBonuses = true;
                return;
            }
        }
        hasBonuses = false;
    }

    public static final void checkPenalties() {
        for (int i = 0; i < GameEngine.playerCount; i++) {
            if (GameEngine.penalties[i] != 0) {
                hasPenalties = true;
                return;
            }
        }
        hasPenalties = false;
    }

    public static final void initResultTexts() {
        bonusHeaderLine = 34;
        penaltyHeaderLine = 35;
        quoteMark = "\"";
        rankingInfoLine = 31;
        totalInfoLine = 30;
        rankSuffixLines = new int[4];
        rankSuffixLines[0] = 36;
        rankSuffixLines[1] = 37;
        rankSuffixLines[2] = 38;
        rankSuffixLines[3] = 39;
    }

    private static final void layoutLarge() {
        layoutRows();
        layoutColumns();
        leftPanelEnd = rankColumnWidth;
        leftPanelStart = rankColumnWidth + spriteColumnWidth;
        rightLimitX = rankColumnWidth + spriteColumnWidth + valueWidth;
    }

    private static final void layoutSmall() {
        layoutBottomRow();
        layoutSpacing();
        leftPanelEnd = rankColumnWidth;
    }

    private static final void layoutBottomRow() {
        topMargin = 30;
        int bannerHeight = 0;
        switch (GameEngine.gameType) {
            case 0:
                bannerHeight += 32;
                break;
            case 4:
                // These games assume loadResults has loaded bannerImages[0]; a failed image load
                // leaves it null.
                bannerHeight = 0 + bannerImages[0].getHeight();
                break;
            case 7:
                bannerHeight = 0 + bannerImages[0].getHeight();
                break;
            case 8:
                bannerHeight = 0 + bannerImages[0].getHeight();
                break;
            default:
                if (bannerImages != null && bannerImages[0] != null) {
                    bannerHeight = 0 + bannerImages[0].getHeight();
                    break;
                }
                bannerHeight += 22;
                break;
        }
        panelHeight = Math.max(bannerHeight, GameEngine.itemHeight) + 2;
        scoreRowHeight = panelHeight;
        pointsRowHeight = GameEngine.textAscent + 2;
        totalRowHeight = Math.max(GameEngine.textAscent, GameEngine.itemHeight);
        footerHeight = footerContentHeight = GameEngine.textAscent + Math.max(22, GameEngine.itemHeight) + 10;
        int spare;
        if ((spare = 299 - topMargin - scoreRowHeight - pointsRowHeight - totalRowHeight - footerHeight - barHeight) < 0) {
            return;
        }
        // Share the free height out between the rows by fixed percentages.
        topMargin += spare * 10 / 100;
        scoreRowHeight += spare * 20 / 100;
        pointsRowHeight += spare * 20 / 100;
        totalRowHeight += spare * 20 / 100;
        footerHeight += spare * 30 / 100;
        // Integer rounding loses a few pixels in the percentage shares; the remainder goes to
        // totalRowHeight so the rows fill exactly 299 pixels.
        int rest = 299 - topMargin - scoreRowHeight - pointsRowHeight - totalRowHeight - footerHeight - barHeight;
        totalRowHeight += rest;
        scoreRowY = topMargin;
        pointsRowY = scoreRowY + scoreRowHeight;
        totalRowY = pointsRowY + pointsRowHeight;
        footerY = totalRowY + totalRowHeight;
    }

    private static final void layoutSpacing() {
        screenWidth = 240;
        int titleWidth = abs(lineWidth(51));
        int scoreLabelWidth = abs(lineWidth(52));
        int free = 240 - Math.max(titleWidth + abs(measureWidth(encodeText("0000"))), scoreLabelWidth + 4 * GameEngine.itemWidth);
        labelGap = free * 25 / 100;
    }

    private static final void layoutRows() {
        headerBaseHeight = Math.max(22, GameEngine.itemHeight);
        headerBaseHeight += 2;
        headerHeight = headerBaseHeight;
        int available = 299 - barHeight;
        topMargin = 30;
        rowHeight = 37;
        int spare;
        // Space left after the header, the top margin and playerCount rows of 37 pixels; with a
        // negative result the default sizes are kept as they are.
        if ((spare = available - headerHeight - topMargin - rowHeight * GameEngine.playerCount) >= 0) {
            int perRow = 0;
            if (GameEngine.playerCount == 4) {
                perRow = spare * 20 / 100;
            } else if (GameEngine.playerCount == 3) {
                perRow = spare * 27 / 100;
            } else if (GameEngine.playerCount == 2) {
                perRow = spare * 40 / 100;
            }
            int left = spare - perRow * GameEngine.playerCount;
            rowHeight += perRow;
            int headerExtra = left * 10 / 100;
            int remaining = left - headerExtra;
            headerHeight += headerExtra;
            int marginExtra = remaining * 10 / 100;
            int rest = remaining - marginExtra;
            topMargin += marginExtra;
            rowHeight += rest / GameEngine.playerCount;
        }
        rowY = new int[GameEngine.playerCount];
        rowY[0] = topMargin + headerHeight;
        for (int i = 1; i < GameEngine.playerCount; i++) {
            rowY[i] = rowY[i - 1] + rowHeight;
        }
    }

    private static final void layoutColumns() {
        layoutLabelWidths();
        rankColumnWidth = layoutWidth;
        setupSpriteColumn();
        spriteColumnWidth = spriteColumnBase;
        measureValueWidth();
        valueWidth = valueBase;
        measurePointsWidth();
        pointsColumnWidth = pointsColumnBase;
        int free;
        if ((free = 240 - rankColumnWidth - spriteColumnWidth - valueWidth - pointsColumnWidth) < 0) {
            return;
        }
        int share = free / 4;
        rankColumnWidth += share;
        spriteColumnWidth += share;
        valueWidth += share;
        pointsColumnWidth += share;
        valueWidth += free % 4;
    }

    private static final void layoutLabelWidths() {
        layoutWidth = 0;
        measureLabelWidth();
        layoutWidth += rankSuffixWidth - 3;
        measureIconWidth();
        layoutWidth += iconWidth + 2;
    }

    private static final void measureIconWidth() {
        iconWidth = Math.max(GameEngine.digitImages[0][1].getWidth(), GameEngine.digitImages[0][2].getWidth());
        iconWidth = Math.max(GameEngine.digitImages[0][3].getWidth(), iconWidth);
        iconWidth = Math.max(GameEngine.digitImages[0][4].getWidth(), iconWidth);
    }

    private static final void measureLabelWidth() {
        rankSuffixWidth = Math.max(abs(lineWidth(rankSuffixLines[0])),
                abs(lineWidth(rankSuffixLines[1])));
        rankSuffixWidth = Math.max(abs(lineWidth(rankSuffixLines[2])), rankSuffixWidth);
        rankSuffixWidth = Math.max(abs(lineWidth(rankSuffixLines[3])), rankSuffixWidth);
    }

    private static final void setupSpriteColumn() {
        spriteColumnBase = 41;
        spriteColumnBase += 2;
    }

    private static final void measureValueWidth() {
        int width = 0;
        int spacing = 0;
        int padding = 0;
        switch (GameEngine.gameType) {
            case 0:
                width = 0 + (abs(measureWidth(encodeText("00"))) + 28);
                break;
            case 4:
                width = 0 + (abs(measureWidth(encodeText(new StringBuffer().append("00").append(quoteMark).append("0").toString())))
                        + bannerImages[0].getWidth());
                break;
            case 7:
                width = 0 + (abs(measureWidth(encodeText("000"))) + bannerImages[0].getWidth());
                break;
            case 8:
                width = 0 + (abs(measureWidth(encodeText("000"))) + bannerImages[0].getWidth());
                break;
            default:
                if (bannerImages != null && bannerImages[0] != null) {
                    width = 0 + (abs(measureWidth(encodeText("00"))) + bannerImages[0].getWidth());
                }
                break;
        }
        width++;
        valueBase = Math.max(width, GameEngine.itemWidth * 4);
        // This runs before measurePointsWidth, which overwrites valueBase with 23; valueWidth is
        // copied in between, so the order of these calls in layoutColumns matters.
        valueBase = Math.max(0, valueBase);
        valueBase += 2;
    }

    private static final void measurePointsWidth() {
        pointsColumnBase = 0;
        valueBase = 23;
        pointsColumnBase = Math.max(abs(measureWidth(encodeText("000"))), pointsColumnBase);
        pointsColumnBase += 2;
    }

    private static final void computeScores() {
        // In these games a lower value ranks higher, so the values are inverted while ranking.
        if (GameEngine.gameType == 4 || GameEngine.gameType == 10) {
            for (byte i = 0; i < GameEngine.playerCount; i++) {
                GameEngine.roundResults[i] = Long.MAX_VALUE - GameEngine.roundResults[i];
            }
        }
        // First ranking uses the raw values; the second ranking below uses newTotals, which
        // computeTotals has just filled, so the order of these four calls matters.
        buildOrder(gameRanking, GameEngine.roundResults);
        computeRanks();
        computeTotals();
        buildOrder(totalRanking, newTotals);
        if (GameEngine.gameType == 4 || GameEngine.gameType == 10) {
            for (byte i = 0; i < GameEngine.playerCount; i++) {
                GameEngine.roundResults[i] = Long.MAX_VALUE - GameEngine.roundResults[i];
            }
        }
    }

    private static final void computeRanks() {
        int[] points;
        if (GameEngine.gameMode == 2) {
            points = GameEngine.teamPoints;
        } else {
            switch (GameEngine.playerCount) {
                case 2:
                    points = GameEngine.twoPlayerPoints;
                    break;
                case 3:
                    points = GameEngine.threePlayerPoints;
                    break;
                case 4:
                    points = GameEngine.fourPlayerPoints;
                    break;
                default:
                    points = GameEngine.fourPlayerPoints;
                    break;
            }
        }
        for (int row = 0; row < GameEngine.playerCount; row++) {
            for (int col = 0; col < GameEngine.playerCount; col++) {
                byte player;
                if ((player = gameRanking[row][col]) != -1) {
                    if (GameEngine.roundResults[player] == 0L) {
                        gamePoints[player] = 0;
                    } else {
                        gamePoints[player] = points[row];
                    }
                    if (GameEngine.boardBonuses[player] != -1) {
                        // boardBonuses below pointSteps.length select an additive bonus; higher indices
                        // select a multiplier from bonusMultipliers in tenths, for example 30 points with
                        // bonusMultipliers 15 gives 30 * 15 / 10 = 45.
                        if (GameEngine.boardBonuses[player] < GameEngine.pointSteps.length) {
                            pointsWithBonus[player] = gamePoints[player] + GameEngine.pointSteps[GameEngine.boardBonuses[player]];
                        } else {
                            pointsWithBonus[player] = gamePoints[player]
                                    * GameEngine.bonusMultipliers[GameEngine.boardBonuses[player] - GameEngine.pointSteps.length] / 10;
                        }
                    } else {
                        pointsWithBonus[player] = gamePoints[player];
                    }
                    // The final per-player offset adds penalties on top of the bonus; computeTotals
                    // then adds it to playerTotals.
                    roundPoints[player] = pointsWithBonus[player] + GameEngine.penalties[player];
                }
            }
        }
    }

    private static final void computeTotals() {
        for (int i = 0; i < GameEngine.playerCount; i++) {
            newTotals[i] = GameEngine.playerTotals[i] + roundPoints[i];
        }
    }

    // Groups players by descending value; players with equal values share a row.
    private static final void buildOrder(byte[][] groups, long[] values) {
        byte targetGroup = -1;
        byte targetSlot = -1;
        for (byte row = 0; row < GameEngine.playerCount; row++) {
            for (byte col = 0; col < GameEngine.playerCount; col++) {
                groups[row][col] = -1;
            }
        }
        groups[0][0] = 0;
        for (byte player = 1; player < GameEngine.playerCount; player++) {
            boolean searching = true;
            byte group = 0;
            while (searching) {
                if (groups[group][0] != -1 && values[player] <= values[groups[group][0]]) {
                    if (values[player] == values[groups[group][0]]) {
                        searching = false;
                        targetGroup = group;
                        byte slot;
                        // Scans for the first empty slot in the group; this relies on the group
                        // never being full when a tie is added, since slot is not bounded by
                        // playerCount.
                        for (slot = 1; groups[group][slot] != -1; slot++) {}
                        targetSlot = slot;
                        groups[targetGroup][targetSlot] = player;
                    }
                } else {
                    searching = false;
                    targetGroup = group;
                    targetSlot = 0;
                }
                group++;
            }
            if (targetSlot == 0) {
                for (int row = GameEngine.playerCount - 2; row >= targetGroup; row--) {
                    for (int col = 0; col < GameEngine.playerCount; col++) {
                        groups[row + 1][col] = groups[row][col];
                        groups[row][col] = -1;
                    }
                }
                groups[targetGroup][targetSlot] = player;
            }
        }
        // In team mode (gameMode == 2) the primary ranking keeps groups packed without gaps,
        // because computeRanks then reads team points by row; every other case gets rank gaps.
        if (GameEngine.gameMode != 2 || groups != gameRanking) {
            normalizeOrder(groups);
        }
    }

    // Leaves one empty row after a group for each extra tied player, so row indices match ranks.
    private static final void normalizeOrder(byte[][] groups) {
        int moved = 0;
        for (int row = 0; row < GameEngine.playerCount; row++) {
            byte count = 0;
            for (int col = 0; col < GameEngine.playerCount; col++) {
                if (groups[row][col] != -1) {
                    count++;
                }
            }
            for (; count > 1; count--) {
                for (int target = GameEngine.playerCount - 2; target > row; target--) {
                    for (int col = 0; col < GameEngine.playerCount; col++) {
                        groups[target + 1][col] = groups[target][col];
                        groups[target][col] = -1;
                    }
                }
            }
        }
    }

    public static final int toScaledValue(long value, byte mode) {
        int ignored = 0;
        int scaled;
        switch (mode) {
            case 0:
                scaled = (int) (value * 100L);
                break;
            case 7:
                scaled = GameEngine.points;
                break;
            case 8:
                scaled = (int) (value * 1L);
                break;
            default:
                scaled = (int) value;
                break;
        }
        return scaled;
    }

  private static int glyphTotal;
  private static byte[] rawBytes;
  private static int lastSlot = -1;
  private static int selectedLevel = -1;
  private static boolean summaryDrawn;
  private static byte currentRow;

  private static final void reset() {
    for (int index = 0; index < GameEngine.playerCount; ++index) {
      if (sprites != null) {
        sprites[index] = null;
        altSprites[index] = GameEngine.releaseObject(altSprites[index]);
      }
    }

    sprites = null;
    spriteOffsets = null;
    altSprites = null;
    altOffsets = null;
    winnerOffsets = null;
    pixelOffsets = null;
    columnX = null;
    gamePoints = null;
    pointsWithBonus = null;
    roundPoints = null;
    newTotals = null;
    gameRanking = null;
    totalRanking = null;
    rowDrawn = null;
    shownPoints = null;
    shownTotals = null;
    GameEngine.unloadPanel(0);
    sideArrow = null;
    GameEngine.unloadImageSet(0);
    GameEngine.unloadImageSet(1);
    bonusIcon = GameEngine.releaseObject(bonusIcon);
    penaltyIcon = GameEngine.releaseObject(penaltyIcon);
    if (bannerImages != null) {
      for (int index = 0; index < bannerImages.length; ++index) {
        bannerImages[index] = null;
      }

      bannerImages = null;
    }

    rankSuffixLines = null;
    rowY = null;
    order = null;
    GameEngine.clearSoftKeyImages();
  }

  /**
   * Dispatches on stage, then on stageStep. Each step's drawer redraws every earlier step of its
   * stage before adding its own part, so one call repaints the whole screen built so far. Values
   * of stageStep that belong to no case of the current stage draw nothing beyond drawInfo or the
   * background. Stage 4 has no case for step 23.
   */
  public static final void paintScreen(Graphics graphics) {
    // With onePlayer 0 the background is painted under every stage. Stage 4 also paints it itself,
    // so it is drawn twice there.
    if (GameEngine.onePlayer == 0) {
      drawBackground(graphics);
    }

    switch (stage) {
      case 1:
        drawInfo(graphics, rankingInfoLine);
        switch (stageStep) {
          case 1:
            drawHeader(graphics);
            break;
          case 2:
            drawGrid(graphics);
            break;
          case 3:
            drawPieces(graphics);
            break;
          case 4:
            drawGameValues(graphics);
            break;
          case 5:
            drawCounts(graphics);
        }
        break;
      case 2:
        drawInfo(graphics, rankingInfoLine);
        switch (stageStep) {
          case 6:
            drawRankTable(graphics);
            break;
          case 7:
            drawBonusHeader(graphics);
            break;
          case 8:
            drawBonusColumn(graphics);
            break;
          case 9:
            drawPanelLeftAlt(graphics);
            break;
          case 10:
            drawPanelLeftB(graphics);
            break;
          case 11:
            drawTopBase(graphics);
            break;
          case 12:
            drawPenaltyHeader(graphics);
            break;
          case 13:
            drawPenaltyColumn(graphics);
            break;
          case 14:
            drawPanelRightAlt(graphics);
            break;
          case 15:
            drawPanelRightB(graphics);
            break;
          case 16:
            drawTopBaseB(graphics);
        }
        break;
      case 3:
        drawInfo(graphics, rankingInfoLine);
        switch (stageStep) {
          case 17:
            drawTotals(graphics);
            break;
          case 18:
            drawPieceListAlt(graphics);
        }
        break;
      case 4:
        drawBackground(graphics);
        switch (stageStep) {
          case 19:
            drawInfo(graphics, rankingInfoLine);
            drawRowSlots(graphics, false);
            break;
          case 20:
            drawInfo(graphics, rankingInfoLine);
            drawIconPairAlt(graphics);
            break;
          case 21:
            drawInfo(graphics, totalInfoLine);
            drawHeaderTitle(graphics);
            break;
          case 22:
            drawInfo(graphics, totalInfoLine);
            drawRowsDetail(graphics);
            break;
          case 24:
            drawInfo(graphics, totalInfoLine);
            drawRowsFinal(graphics);
        }
        break;
      case 5:
        switch (stageStep) {
          case 25:
            drawRowsTop(graphics);
            break;
          case 26:
            drawRowsTop(graphics);
            drawScoreValue(graphics);
            break;
          case 27:
            drawRowsTop(graphics);
            drawScoreValue(graphics);
            drawPointsRow(graphics);
            break;
          case 28:
            drawRowsTop(graphics);
            drawScoreValue(graphics);
            drawPointsRow(graphics);
            drawTotalRow(graphics);
            break;
          case 29:
            drawRowsTop(graphics);
            drawScoreValue(graphics);
            drawPointsRow(graphics);
            drawTotalRow(graphics);
            drawFooter(graphics);
        }
        break;
      case 6:
        drawRowsTop(graphics);
        drawScoreValue(graphics);
        drawPointsRow(graphics);
        drawTotalRow(graphics);
        drawFooter(graphics);
        switch (stageStep) {
          case 30:
            drawScoreSummary(graphics);
            break;
          case 31:
            drawAll(graphics);
            break;
          case 32:
            if (GameEngine.onePlayer == 1 && GameEngine.runMode == 0) {
              paintTransition(graphics, false);
            }
        }
    }

  }

  private static final void drawHeader(Graphics graphics) {
    drawIconPair(graphics);
  }

  private static final void drawIconPair(Graphics graphics) {
    graphics.drawImage(sideArrow, leftArrowX, headerCenterY - 11, 17);
    graphics.drawImage(sideArrow, leftArrowX + arrowGap, headerCenterY - 11, 17);
  }

  private static final void drawGrid(Graphics graphics) {
    drawHeader(graphics);
    drawCells(graphics, gameRanking, 0, GameEngine.playerCount);
  }

  // Walks the groups in order, skipping empty (-1) entries, to find the group of each row.
  private static final void drawCells(Graphics graphics, byte[][] cells, int from, int count) {
    int slot = 0;
    int column = 0;

    for (int row = 0; row < count; ++row) {
      // Skips groups whose next entry is -1 and restarts at column 0 of the next group. If every
      // remaining group is empty, slot reaches GameEngine.playerCount and drawSlot indexes rankSuffixLines with
      // that value.
      while (slot < GameEngine.playerCount && cells[slot][column] == -1) {
        ++slot;
        column = 0;
      }

      if (row >= from) {
        drawSlot(graphics, slot, row);
      }

      // Each group holds at most GameEngine.playerCount entries. After the last column the walk moves to
      // the next group even if no -1 ended the current one.
      if (column < GameEngine.playerCount - 1) {
        ++column;
      } else {
        column = 0;
        ++slot;
      }
    }

  }

  private static final void drawSlot(Graphics graphics, int slot, int row) {
    int centerRowY = rowY[row] + rowHeight / 2;
    GameEngine.drawNumber(graphics, slot + 1, rankNumberX, centerRowY - GameEngine.itemHeight / 2, 17, 1);
    drawLine(graphics, rankSuffixLines[slot], rankSuffixX, centerRowY - GameEngine.itemHeight / 2 - 2, 20);
  }

  private static final void drawPieces(Graphics graphics) {
    drawGrid(graphics);

    for (int row = 0; row < GameEngine.playerCount; ++row) {
      drawPiece(graphics, row, (byte) 1);
    }

  }

  private static final void drawPiece(Graphics graphics, int row, byte spriteSet) {
    int centerRowY = rowY[row] + rowHeight / 2;
    Actor[] actors;
    int[][] offsets;
    if (spriteSet == 1) {
      actors = sprites;
      offsets = spriteOffsets;
    } else {
      actors = altSprites;
      offsets = altOffsets;
    }

    // order maps a display row to an item index. Offsets and sprites are looked up by item,
    // not by row.
    int offsetX = offsets[order[row]][0];
    int offsetY = offsets[order[row]][1];
    // Centers the sprite between leftPanelEnd and leftPanelStart, corrected by the sprite's
    // own offset.
    actors[order[row]].sprite.draw(graphics, leftPanelEnd + (leftPanelStart - leftPanelEnd) / 2 - offsetX, centerRowY - offsetY);
  }

  private static final void drawGameValues(Graphics graphics) {
    drawPieces(graphics);
    if (stage == 1) {
      for (int row = 0; row < GameEngine.playerCount; ++row) {
        int centerRowY = rowY[row] + rowHeight / 2;
        String text;
        String widthSample;
        switch (GameEngine.gameType) {
          case 4:
            // milliseconds shown as seconds, separator and tenths
            String millis;
            for (millis = "" + GameEngine.roundResults[order[row]] % 1000L; millis.length() < 3; millis = "0" + millis) {
            }

            String tenths = millis.substring(0, 1);

            String seconds;
            // Whole seconds are padded to at least two digits. With quoteMark as the separator,
            // 12345 becomes "12" + quoteMark + "3".
            for (seconds = "" + GameEngine.roundResults[order[row]] / 1000L; seconds.length() < 2; seconds = "0" + seconds) {
            }

            text = seconds + quoteMark + tenths;
            widthSample = "0" + quoteMark + "00";
            bannerImages[0].getWidth();
            break;
          case 7:
            for (text = "" + GameEngine.roundResults[order[row]]; text.length() < 3; text = "0" + text) {
            }

            widthSample = "000";
            bannerImages[0].getWidth();
            break;
          case 8:
            text = GameEngine.roundResults[order[row]] + "";
            widthSample = "000";
            bannerImages[0].getWidth();
            break;
          default:
            for (text = "" + GameEngine.roundResults[order[row]]; text.length() < 2; text = "0" + text) {
            }

            widthSample = "00";
        }

        if (showPanel) {
          if (animator != null) {
            switch (GameEngine.gameType) {
              case 0:
                // Case 0 reserves 28 pixels for the animated icon plus 1 pixel of gap. Half of the
                // leftover space goes on each side. Other game values draw nothing on this path.
                int spare = valueWidth - (28 + measureWidth(encodeText(widthSample)) + 1);
                drawText(graphics, text, leftPanelStart + spare / 2, centerRowY - 2, 6);
                animator.drawAt(graphics, rightLimitX - spare / 2 - 14, centerRowY - 2);
            }
          } else if (bannerImages != null) {
            byte imageIndex = 0;
            if (bannerImages[order[row]] != null) {
              imageIndex = order[row];
            }

            int spare = valueWidth - (bannerImages[imageIndex].getWidth() + measureWidth(encodeText(widthSample)) + 1);
            drawText(graphics, text, leftPanelStart + spare / 2, centerRowY - 2, 6);
            graphics.drawImage(bannerImages[imageIndex], rightLimitX - spare / 2, centerRowY - bannerImages[imageIndex].getHeight() / 2, 24);
          } else {
            drawText(graphics, text, leftPanelStart + valueWidth / 2, centerRowY - 2, 3);
          }
        }
      }
    }

  }

  private static final void drawCounts(Graphics graphics) {
    drawGameValues(graphics);

    for (int row = 0; row < GameEngine.playerCount; ++row) {
      drawCount(graphics, row);
    }

  }

  private static final void drawCount(Graphics graphics, int row) {
    int centerRowY = rowY[row] + rowHeight / 2;
    // The count is centered between rightLimitX and the 240-pixel screen width.
    drawText(graphics, shownPoints[order[row]] + "", rightLimitX + (240 - rightLimitX) / 2, centerRowY - 2, 3);
  }

  private static final void drawRankTable(Graphics graphics) {
    drawCounts(graphics);
  }

  private static final void drawBonusHeader(Graphics graphics) {
    drawRankTable(graphics);
    drawHeaderLine(graphics, bonusHeaderLine);
  }

  private static final void drawHeaderLine(Graphics graphics, int labelId) {
    drawLine(graphics, labelId, 120, headerCenterY - 2, 3);
  }

  private static final void drawPenaltyHeader(Graphics graphics) {
    drawRankTable(graphics);
    drawLine(graphics, penaltyHeaderLine, 120, headerCenterY - 2, 3);
  }

  private static final void drawBonusColumn(Graphics graphics) {
    drawBonusHeader(graphics);
    graphics.setColor(5329348);
    graphics.setClip(leftPanelStart, rowY[0], rightLimitX - leftPanelStart, 299 - rowY[0]);
    drawColumnValues(graphics, true);
    graphics.setClip(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
  }

  private static final void drawPenaltyColumn(Graphics graphics) {
    drawPenaltyHeader(graphics);
    graphics.setColor(5329348);
    graphics.setClip(leftPanelStart, rowY[0], rightLimitX - leftPanelStart, 299 - rowY[0]);
    drawColumnValues(graphics, false);
    graphics.setClip(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
  }

  private static final void drawColumnValues(Graphics graphics, boolean primary) {
    for (int row = 0; row < GameEngine.playerCount; ++row) {
      int centerRowY = rowY[row] + rowHeight / 2;
      int value;
      if (primary) {
        value = GameEngine.boardBonuses[order[row]];
      } else {
        value = GameEngine.penalties[order[row]];
      }

      if (value != -1) {
        if (primary) {
          bonusIcon.drawAt(graphics, bonusPenaltyX + 1, centerRowY + 1);
        } else if (!primary && value != 0) {
          penaltyIcon.drawAt(graphics, bonusPenaltyX + 1, centerRowY + 1);
        }

        if (primary) {
          drawText(graphics, describeSlot(value), bonusPenaltyX, centerRowY - 2, 3);
        } else if (value != 0) {
          drawText(graphics, value + "", bonusPenaltyX, centerRowY - 2, 3);
        }
      }
    }

  }

  // Text for a bonus index of boardBonuses: an added bonus from pointSteps, or past its end a
  // multiplier from bonusMultipliers in tenths (15 gives "x1.5").
  private static final String describeSlot(int index) {
    if (index < GameEngine.pointSteps.length) {
      return "+" + GameEngine.pointSteps[index];
    }
    int tenths = GameEngine.bonusMultipliers[index - GameEngine.pointSteps.length];
    return "x" + tenths / 10 + "." + tenths % 10;
  }

  private static final void drawPanelLeftAlt(Graphics graphics) {
    drawBonusColumn(graphics);
  }

  private static final void drawPanelRightAlt(Graphics graphics) {
    drawPenaltyColumn(graphics);
  }

  private static final void drawPanelLeftB(Graphics graphics) {
    drawBonusColumn(graphics);
  }

  private static final void drawPanelRightB(Graphics graphics) {
    drawPenaltyColumn(graphics);
  }

  private static final void drawTopBase(Graphics graphics) {
    drawRankTable(graphics);
  }

  private static final void drawTopBaseB(Graphics graphics) {
    drawRankTable(graphics);
  }

  private static final void drawTotals(Graphics graphics) {
    drawRankTable(graphics);

    for (int row = 0; row < GameEngine.playerCount; ++row) {
      GameEngine.drawIntegerText(graphics, shownTotals[order[row]], totalsX - (GameEngine.itemWidth >> 1), rowY[row] + (rowHeight >> 1), 6, 0, 0);
    }

  }

  private static final void drawPieceListAlt(Graphics graphics) {
    drawTotals(graphics);
  }

  private static final void drawRowSlots(Graphics graphics, boolean upToCurrent) {
    drawIconPair(graphics);
    int first;
    byte last;
    if (upToCurrent) {
      first = 0;
      last = currentRow;
    } else {
      first = currentRow + 1;
      last = GameEngine.playerCount;
    }

    for (int row = first; row < last; ++row) {
      drawPiece(graphics, row, (byte) 1);
      GameEngine.drawIntegerText(graphics, shownTotals[order[row]], totalsX - (GameEngine.itemWidth >> 1), rowY[row] + (rowHeight >> 1), 6, 0, 0);
      drawCount(graphics, row);
    }

    if (upToCurrent) {
      drawCells(graphics, totalRanking, first, last);
    } else {
      drawCells(graphics, gameRanking, first, last);
    }

    // Marks the current row as drawn. The caller must keep currentRow below the length of rowDrawn.
    rowDrawn[currentRow] = true;
  }

  private static final void drawIconPairAlt(Graphics graphics) {
    drawIconPair(graphics);
  }

  private static final void drawHeaderTitle(Graphics graphics) {
    drawIconPairAlt(graphics);
    GameEngine.drawNumber(graphics, GameEngine.scoreThreshold, 120, headerCenterY - GameEngine.itemHeight / 2, 17, 1);
  }

  private static final void drawRowsDetail(Graphics graphics) {
    drawHeaderTitle(graphics);
    // currentRow can reach GameEngine.playerCount once every row is done. In that case only earlier rows
    // are redrawn, using the second sprite set.
    if (currentRow < GameEngine.playerCount) {
      drawRowItem(graphics, currentRow, (byte) 1);
      rowDrawn[currentRow] = true;
    }

    for (int row = currentRow - 1; row >= 0; --row) {
      drawRowItem(graphics, row, (byte) 2);
    }

  }

  private static final void drawRowItem(Graphics graphics, int row, byte spriteSet) {
    int slot = 0;
    boolean found = false;
    if (row < GameEngine.playerCount) {
      // Finds the group in totalRanking that holds this row's item. If none is found, slot stays 0.
      for (int group = 0; group < GameEngine.playerCount && !found; ++group) {
        for (int entry = 0; entry < GameEngine.playerCount && !found; ++entry) {
          if (totalRanking[group][entry] == order[row]) {
            slot = group;
            found = true;
          }
        }
      }

      drawSlot(graphics, slot, row);
      if (row < GameEngine.playerCount) {
        drawPiece(graphics, row, spriteSet);
        GameEngine.drawIntegerText(graphics, shownTotals[order[row]], totalsX - (GameEngine.itemWidth >> 1), rowY[row] + (rowHeight >> 1), 6, 0, 0);
      }
    }

  }

  private static final void drawRowsFinal(Graphics graphics) {
    drawRowsDetail(graphics);

    for (int row = 0; row < GameEngine.playerCount; ++row) {
      boolean inFirstGroup = false;

      for (int entry = 0; entry < GameEngine.playerCount; ++entry) {
        if (totalRanking[0][entry] == order[row]) {
          inFirstGroup = true;
        }
      }

      if (!inFirstGroup) {
        return;
      }

      int centerRowY = rowY[row] + rowHeight / 2;
      // The marker sits where the count is drawn, centered between rightLimitX and the screen's
      // right edge.
      graphics.drawImage(sideArrow, rightLimitX + (240 - rightLimitX) / 2, centerRowY - 11, 17);
    }

  }

  private static final void drawRowsTop(Graphics graphics) {
    drawFrame(graphics, totalInfoLine);
  }

  private static final void drawScoreValue(Graphics graphics) {
    int iconWidth = 0;
    // Icon width takes priority in this order: banner image 0, then the animator (28 pixels for
    // game 0, otherwise 0), then 23 pixels for the side arrow.
    if (bannerImages != null && bannerImages[0] != null) {
      iconWidth = bannerImages[0].getWidth();
    } else if (animator != null) {
      switch (GameEngine.gameType) {
        case 0:
          iconWidth = 28;
      }
    } else {
      iconWidth = 23;
    }

    int totalWidth = iconWidth + GameEngine.itemWidth * (GameEngine.roundResults[0] + "").length() + 5;
    int iconRightX = 120 + totalWidth / 2;
    int centerRowY = scoreRowY + scoreRowHeight / 2;
    if (bannerImages != null && bannerImages[0] != null) {
      graphics.drawImage(bannerImages[0], iconRightX, centerRowY, 10);
    } else if (animator != null) {
      switch (GameEngine.gameType) {
        case 0:
          animator.drawAt(graphics, iconRightX - 14, centerRowY - 2);
      }
    } else {
      graphics.drawImage(sideArrow, iconRightX, centerRowY, 10);
    }

    GameEngine.drawIntegerText(graphics, (int) GameEngine.roundResults[0], 120 - (totalWidth >> 1), centerRowY, 6, 0, 0);
  }

  private static final void drawPointsRow(Graphics graphics) {
    int centerRowY = pointsRowY + pointsRowHeight / 2;
    drawLine(graphics, 51, labelGap, centerRowY - 2, 6);
    drawText(graphics, shownPoints[0] + "", 240 - labelGap, centerRowY - 2, 10);
  }

  private static final void drawTotalRow(Graphics graphics) {
    // totalRowY is the top of the lower panel and totalRowHeight is its height, as filled in drawFrame.
    // This gives the panel's vertical center.
    int centerRowY = totalRowY + totalRowHeight / 2;
    drawLine(graphics, 52, labelGap, centerRowY - 2, 6);
    if (GameEngine.onePlayer == 1 && GameEngine.runMode == 0) {
      graphics.drawImage(GameEngine.digitImages[0][11], 240 - labelGap, centerRowY - 2, 10);
    } else {
      GameEngine.drawIntegerText(graphics, shownTotals[0], 240 - labelGap, centerRowY, 10, 0, 0);
    }

  }

  private static final void drawFooter(Graphics graphics) {
    int footerCenterY = footerY + footerHeight / 2;
    int labelY = footerCenterY - footerContentHeight / 2 + 1;
    drawLine(graphics, 33, 120, labelY, 17);
    // Four digit widths are always reserved, so the side arrows stay in the same place whatever
    // the number's length.
    int digitsWidth = 4 * GameEngine.itemWidth;
    int rowSize = Math.max(22, GameEngine.itemHeight);
    (GameEngine.highScore + "").length();
    // Left edge of the four digit cells centered on x=120. In the onePlayer 1 / runMode 0 mode, one
    // digitImages[1][11] image is drawn centered in each cell.
    int digitsLeft = 120 - GameEngine.itemWidth * 4 / 2;
    if (GameEngine.onePlayer == 1 && GameEngine.runMode == 0) {
      graphics.drawImage(GameEngine.digitImages[1][11], digitsLeft + 3 * GameEngine.itemWidth + GameEngine.itemWidth / 2, labelY + GameEngine.textAscent + 10 + rowSize / 2, 17);
      graphics.drawImage(GameEngine.digitImages[1][11], digitsLeft + 2 * GameEngine.itemWidth + GameEngine.itemWidth / 2, labelY + GameEngine.textAscent + 10 + rowSize / 2, 17);
      graphics.drawImage(GameEngine.digitImages[1][11], digitsLeft + 1 * GameEngine.itemWidth + GameEngine.itemWidth / 2, labelY + GameEngine.textAscent + 10 + rowSize / 2, 17);
      graphics.drawImage(GameEngine.digitImages[1][11], digitsLeft + 0 * GameEngine.itemWidth + GameEngine.itemWidth / 2, labelY + GameEngine.textAscent + 10 + rowSize / 2, 17);
    } else {
      GameEngine.drawIntegerText(graphics, GameEngine.highScore, 120, labelY + GameEngine.textAscent + 10 + rowSize / 2, 3, 1, 0);
    }

    // The two side arrows sit 5 pixels outside each end of the four-digit span. One is anchored
    // left and one right, so they mirror each other.
    graphics.drawImage(sideArrow, 120 + digitsWidth / 2 + 5, labelY + GameEngine.textAscent + 10 + rowSize / 2, 6);
    graphics.drawImage(sideArrow, 120 - digitsWidth / 2 - 5, labelY + GameEngine.textAscent + 10 + rowSize / 2, 10);
  }

  private static final void drawScoreSummary(Graphics graphics) {
    encodeText("0000");
    int scoreY = pointsRowY + pointsRowHeight / 2;
    drawText(graphics, shownPoints[0] + "", 240 - labelGap, scoreY - 2, 10);
    int creditY = totalRowY + totalRowHeight / 2;
    GameEngine.drawIntegerText(graphics, shownTotals[0], 240 - labelGap, creditY, 10, 0, 0);
  }

  private static final void drawAll(Graphics graphics) {
    drawRowsTop(graphics);
    drawScoreValue(graphics);
    drawPointsRow(graphics);
    drawTotalRow(graphics);
    drawFooter(graphics);
    summaryDrawn = true;
  }

  private static final void drawFrame(Graphics graphics, int infoMode) {
    graphics.setColor(7039981);
    graphics.fillRect(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
    graphics.setColor(5329348);
    graphics.fillRect(0, scoreRowY, 240, scoreRowHeight);
    graphics.fillRect(0, totalRowY, 240, totalRowHeight);
    drawInfo(graphics, infoMode);
    GameEngine.drawSoftKeys(graphics);
    // A one-shot clear: the bottom bar area is painted over once, then the flag is dropped. With
    // gameMode 3 only the right half of the screen is cleared. Otherwise the area from
    // rightLimitX to the right edge is cleared.
    if (clearRequired) {
      graphics.setColor(7039981);
      if (GameEngine.gameMode != 3) {
        graphics.fillRect(rightLimitX, 299 - barHeight, 240 - rightLimitX, 299 - (299 - barHeight));
      } else {
        graphics.fillRect(120, 299 - barHeight, 120, barHeight);
      }

      clearRequired = false;
    }

  }

  private static final void drawBackground(Graphics graphics) {
    graphics.setColor(7039981);
    graphics.fillRect(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
    graphics.setColor(5329348);
    graphics.fillRect(0, rowY[0], leftPanelEnd, 299 - rowY[0]);
    graphics.fillRect(leftPanelStart, rowY[0], rightLimitX - leftPanelStart, 299 - rowY[0]);
    GameEngine.drawSoftKeys(graphics);
    if (clearRequired) {
      graphics.setColor(7039981);
      if (GameEngine.gameMode != 3) {
        graphics.fillRect(rightLimitX, 299 - barHeight, 240 - rightLimitX, 299 - (299 - barHeight));
      } else {
        graphics.fillRect(120, 299 - barHeight, 120, barHeight);
      }

      clearRequired = false;
    }

  }

    public static int[][] cells;
    private static int limit;
    private static byte[] gridBuffer;
    private static byte[] flags;
    public static short[][] glyphRows;
    private static boolean allRowsDrawn;
    // Set by tick when a shown bar or score value moved this tick; lastValue is the value before.
    private static boolean changed;
    private static int lastValue;
    private static int boxHeight;
    public static byte summaryPage;

    private static final void drawInfo(Graphics graphics, int textId) {
        GameEngine.drawPanelFrame(graphics, 0, 0, 0, screenWidth, topMargin, -1, 0);
        if (countWrappedLines(textId, screenWidth - 9) < 2) {
            drawWrapped(graphics, textId, 9, (topMargin - GameEngine.textAscent) / 2, screenWidth - 9, topMargin, 0, 17);
            return;
        }
        // too long for one line: scroll it inside a clipped strip
        GameEngine.scrollTextY = topMargin >> 1;
        GameEngine.scrollTextWidth = lineWidth(textId);
        graphics.setClip(18, 0, 204, topMargin);
        GameEngine.drawScroll(graphics, textId, 6);
        graphics.setClip(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
    }

    // Moves to the given phase and step once the current step has lasted long enough.
    private static final boolean timedTransition(byte nextPhase, byte nextStep, int duration) {
        // The check is ">=", so a step whose duration has already passed moves on at the next
        // tick; elapsed is zeroed here so the new step starts counting from zero on the same tick.
        if (elapsed >= duration) {
            startTime = System.currentTimeMillis();
            elapsed = 0L;
            stage = nextPhase;
            stageStep = nextStep;
            return true;
        }
        return false;
    }

    public static final void tick(long time) {
        // elapsed is recomputed from the wall clock on every tick, so every timed step below
        // measures elapsed milliseconds since the last reset of startTime, not the number of
        // ticks.
        elapsed = System.currentTimeMillis() - startTime;
        switch (stage) {
            case 1:
                switch (stageStep) {
                    case 1:
                        timedTransition((byte) 1, (byte) 2, 500);
                        break;
                    case 2:
                        timedTransition((byte) 1, (byte) 3, 500);
                        break;
                    case 3:
                        timedTransition((byte) 1, (byte) 4, 500);
                        break;
                    case 4:
                        timedTransition((byte) 1, (byte) 5, 500);
                        break;
                    case 5:
                        changed = false;
                        for (int i = 0; i < GameEngine.playerCount; i++) {
                            lastValue = shownPoints[i];
                            if (elapsed <= 2000L) {
                                // Linear fill over 2000 ms: with gamePoints[i] = 400 and elapsed =
                                // 500, the bar shows 400 * 500 / 2000 = 100. The product is taken
                                // in long because elapsed is long, so it cannot overflow int.
                                shownPoints[i] = (int) (gamePoints[i] * elapsed / 2000L);
                            } else {
                                shownPoints[i] = gamePoints[i];
                            }
                            if (lastValue != shownPoints[i]) {
                                changed = true;
                            }
                        }
                        if (elapsed >= 3000L) {
                            startTime = System.currentTimeMillis();
                            elapsed = 0L;
                            // With neither hasBonuses nor hasPenalties set, phase 2 is skipped and play
                            // goes straight to step 17 of phase 3.
                            if (!hasBonuses && !hasPenalties) {
                                stage = 3;
                                stageStep = 17;
                            } else {
                                stage = 2;
                                stageStep = 6;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (stageStep) {
                    case 6:
                        if (elapsed <= 500L) {
                            // The side arrows open from the centre: leftArrowX moves from x = 120 to
                            // 120 - arrowGap / 2, which centres the pair on the 240-wide screen. With
                            // arrowGap = 100 and elapsed = 250, leftArrowX = 120 + (-50) * 250 / 500 = 95.
                            leftArrowX = (int) (120L + (120 - arrowGap / 2 - 120) * elapsed / 500L);
                        } else {
                            leftArrowX = 120 - arrowGap / 2;
                        }
                        if (elapsed >= 750L) {
                            startTime = System.currentTimeMillis();
                            elapsed = 0L;
                            // If both hasBonuses and hasPenalties are false, this step never changes
                            // stageStep. tick then stays in step 6 and keeps resetting the timer
                            // every 750 ms, and phase 1 never routes here in that case.
                            if (hasBonuses) {
                                stageStep = 7;
                            } else if (hasPenalties) {
                                bonusPenaltyX = leftPanelStart + (rightLimitX - leftPanelStart) / 2;
                                stageStep = 12;
                            }
                        }
                        break;
                    case 7:
                        timedTransition((byte) 2, (byte) 8, 250);
                        break;
                    case 8:
                        bonusIcon.sprite.advance(time);
                        timedTransition((byte) 2, (byte) 9, 500);
                        break;
                    case 9:
                        changed = false;
                        for (int i = 0; i < GameEngine.playerCount; i++) {
                            lastValue = shownPoints[i];
                            if (elapsed <= 2000L) {
                                // This interpolates from stage 1 to stage 2. Since pointsWithBonus[i] -
                                // gamePoints[i] can be negative, the bar can shrink as well as
                                // grow.
                                shownPoints[i] = (int) (gamePoints[i] + (pointsWithBonus[i] - gamePoints[i]) * elapsed / 2000L);
                            } else {
                                shownPoints[i] = pointsWithBonus[i];
                            }
                            if (lastValue != shownPoints[i]) {
                                changed = true;
                            }
                        }
                        timedTransition((byte) 2, (byte) 10, 3000);
                        break;
                    case 10:
                        {
                            int from = leftPanelStart + (rightLimitX - leftPanelStart) / 2;
                            // The marker slides from the middle of leftPanelStart..rightLimitX to 16 units left
                            // of leftPanelStart, that is, off the near edge.
                            int to = leftPanelStart - 16;
                            if (elapsed <= 500L) {
                                bonusPenaltyX = (int) (from + (to - from) * elapsed / 500L);
                            } else {
                                bonusPenaltyX = to;
                            }
                            if (elapsed >= 750L) {
                                startTime = System.currentTimeMillis();
                                elapsed = 0L;
                                if (hasPenalties) {
                                    stageStep = 12;
                                } else {
                                    stageStep = 11;
                                }
                            }
                            break;
                        }
                    case 11:
                    case 16:
                        if (elapsed <= 500L) {
                            // The left arrow slides from its centred x toward -23 but snaps to
                            // -12 after 500 ms, so the final value is not the end point of the
                            // slide.
                            leftArrowX = (int) (120 - arrowGap / 2 + (-23 - (120 - arrowGap / 2)) * elapsed / 500L);
                        } else {
                            leftArrowX = -12;
                        }
                        if (timedTransition((byte) 3, (byte) 17, 750)) {}
                        break;
                    case 12:
                        timedTransition((byte) 2, (byte) 13, 250);
                        break;
                    case 13:
                        penaltyIcon.sprite.advance(time);
                        if (timedTransition((byte) 2, (byte) 14, 500)) {
                            bonusPenaltyX = leftPanelStart + (rightLimitX - leftPanelStart) / 2;
                        }
                        break;
                    case 14:
                        changed = false;
                        penaltyIcon.sprite.advance(time);
                        for (int i = 0; i < GameEngine.playerCount; i++) {
                            lastValue = shownPoints[i];
                            if (elapsed <= 2000L) {
                                shownPoints[i] = (int) (pointsWithBonus[i] + (roundPoints[i] - pointsWithBonus[i]) * elapsed / 2000L);
                            } else {
                                shownPoints[i] = roundPoints[i];
                            }
                            if (lastValue != shownPoints[i]) {
                                changed = true;
                            }
                        }
                        timedTransition((byte) 2, (byte) 15, 3000);
                        break;
                    case 15:
                        {
                            int from = leftPanelStart + (rightLimitX - leftPanelStart) / 2;
                            int to = leftPanelStart - 16;
                            if (elapsed <= 500L) {
                                bonusPenaltyX = (int) (from + (to - from) * elapsed / 500L);
                            } else {
                                bonusPenaltyX = to;
                            }
                            timedTransition((byte) 2, (byte) 16, 750);
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 3:
                switch (stageStep) {
                    case 17:
                        for (int i = 0; i < GameEngine.playerCount; i++) {
                            // This assigns each target to itself, so the loop leaves
                            // GameEngine.playerTotals unchanged.
                            GameEngine.playerTotals[i] = GameEngine.playerTotals[i];
                        }
                        if (elapsed <= 500L) {
                            totalsX = (int) (totalsStartX + (totalsTargetX - totalsStartX) * elapsed / 500L);
                        } else {
                            totalsX = totalsTargetX;
                        }
                        timedTransition((byte) 3, (byte) 18, 750);
                        break;
                    case 18:
                        changed = false;
                        for (int i = 0; i < GameEngine.playerCount; i++) {
                            lastValue = shownTotals[i];
                            if (elapsed <= 2000L) {
                                // Bars drain to zero while scores count from the old targets up to
                                // newTotals. Change is tracked on shownTotals, not on shownPoints.
                                shownPoints[i] = (int) (roundPoints[i] + (0 - roundPoints[i]) * elapsed / 2000L);
                                shownTotals[i] = (int) (GameEngine.playerTotals[i] + (newTotals[i] - GameEngine.playerTotals[i]) * elapsed / 2000L);
                            } else {
                                shownPoints[i] = 0;
                                shownTotals[i] = (int) newTotals[i];
                            }
                            if (lastValue != shownTotals[i]) {
                                changed = true;
                            }
                        }
                        // rowDrawn is cleared only when phase 4 starts. Each slot's flag must
                        // then be set from outside before the reveal in step 19 can move past it.
                        if (timedTransition((byte) 4, (byte) 19, 3500)) {
                            currentRow = 0;
                            for (int i = 0; i < GameEngine.playerCount; i++) {
                                rowDrawn[i] = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (stageStep) {
                    case 19:
                        if (currentRow < GameEngine.playerCount - 1 && elapsed >= 500 * (currentRow + 1) && rowDrawn[currentRow]) {
                            currentRow++;
                        }
                        allRowsDrawn = true;
                        for (int i = 0; i < GameEngine.playerCount; i++) {
                            if (!rowDrawn[i]) {
                                allRowsDrawn = false;
                            }
                        }
                        // The step ends only when every flag is set and at least 500 * (size - 1)
                        // ms have passed. leftArrowX is reset to 120 so step 20 opens the arrows
                        // from the centre again.
                        if (elapsed >= 500 * (GameEngine.playerCount - 1) && allRowsDrawn) {
                            leftArrowX = 120;
                            startTime = System.currentTimeMillis();
                            elapsed = 0L;
                            stageStep = 20;
                        }
                        break;
                    case 20:
                        if (elapsed <= 500L) {
                            leftArrowX = (int) (120L + (120 - arrowGap / 2 - 120) * elapsed / 500L);
                        } else {
                            leftArrowX = 120 - arrowGap / 2;
                        }
                        if (elapsed >= 750L) {
                            startTime = System.currentTimeMillis();
                            elapsed = 0L;
                            stageStep = 21;
                        }
                        break;
                    case 21:
                        if (timedTransition((byte) 4, (byte) 22, 500)) {
                            int next = 0;
                            // This builds order from totalRanking in row-major order, skipping -1
                            // cells, and stops after size entries. If fewer than size cells are
                            // filled, the rest of order keeps its old values.
                            for (int row = 0; row < GameEngine.playerCount && next < GameEngine.playerCount; row++) {
                                for (int col = 0; col < GameEngine.playerCount && next < GameEngine.playerCount; col++) {
                                    if (totalRanking[row][col] != -1) {
                                        order[next] = totalRanking[row][col];
                                        next++;
                                    }
                                }
                            }
                            currentRow = 0;
                            // The array has size + 1 entries because step 22 lets currentRow reach
                            // size + 1. Note that currentRow == size + 1 would index past this array
                            // in that check.
                            rowDrawn = new boolean[GameEngine.playerCount + 1];
                            for (int i = 0; i < GameEngine.playerCount + 1; i++) {
                                rowDrawn[i] = false;
                            }
                        }
                        break;
                    case 22:
                        if (currentRow < GameEngine.playerCount + 1 && elapsed >= 500 * (currentRow + 1) && rowDrawn[currentRow]) {
                            currentRow++;
                        }
                        allRowsDrawn = true;
                        for (int i = 0; i < GameEngine.playerCount; i++) {
                            if (!rowDrawn[i]) {
                                allRowsDrawn = false;
                            }
                        }
                        if (elapsed >= 500 * GameEngine.playerCount && allRowsDrawn) {
                            startTime = System.currentTimeMillis();
                            elapsed = 0L;
                            clearRequired = true;
                            GameEngine.initSoftKeys(0, -1, true, true);
                            stageStep = 24;
                        }
                        break;
                    case 24:
                        // Targets are copied from newTotals every 500 ms while the result screen
                        // stays on step 24.
                        if (elapsed >= 500L) {
                            for (int i = 0; i < GameEngine.playerCount; i++) {
                                GameEngine.playerTotals[i] = newTotals[i];
                            }
                            startTime = System.currentTimeMillis();
                            elapsed = 0L;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (stageStep) {
                    case 25:
                        timedTransition((byte) 5, (byte) 26, 500);
                        break;
                    case 26:
                        timedTransition((byte) 5, (byte) 27, 500);
                        break;
                    case 27:
                        timedTransition((byte) 5, (byte) 28, 500);
                        break;
                    case 28:
                        timedTransition((byte) 5, (byte) 29, 500);
                        break;
                    case 29:
                        timedTransition((byte) 6, (byte) 30, 500);
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (stageStep) {
                    case 30:
                        changed = false;
                        lastValue = shownPoints[0];
                        if (elapsed <= 2000L) {
                            shownPoints[0] = (int) (gamePoints[0] + (0 - gamePoints[0]) * elapsed / 2000L);
                            shownTotals[0] = (int) (GameEngine.playerTotals[0] + (newTotals[0] - GameEngine.playerTotals[0]) * elapsed / 2000L);
                        } else {
                            shownPoints[0] = 0;
                            shownTotals[0] = (int) newTotals[0];
                        }
                        if (lastValue != shownPoints[0]) {
                            changed = true;
                        }
                        // Only step 30 moves on to 32. Step 31 moves on only once summaryDrawn is set,
                        // and waits forever otherwise.
                        if (timedTransition((byte) 6, (byte) 32, 3500)) {
                            clearRequired = true;
                            GameEngine.initSoftKeys(0, -1, true, true);
                        }
                        break;
                    case 31:
                        if (summaryDrawn) {
                            startTime = System.currentTimeMillis();
                            elapsed = 0L;
                            clearRequired = true;
                            GameEngine.initSoftKeys(0, -1, true, true);
                            stageStep = 32;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        checkTransitions();
    }

    // Key 6 skips the running animation, key 5 leaves the finished result screen.
    private static final void checkTransitions() {
        for (int i = 0; i < actionCount; i++) {
            if (GameEngine.gameMode != 3) {
                // Whenever GameEngine.gameMode != 3, the first condition reduces to "phase 4 step 24, or
                // key 6 not pressed". So key 6 skips ahead only while the result screen is not yet
                // showing.
                if (stage == 4 && (stage != 4 || stageStep == 24) || !GameEngine.consumeKey(6)) {
                    if (stage == 4 && stageStep == 24 && GameEngine.consumeKey(5)) {
                        // As in the one-player branch below: step 24 copies the totals only every
                        // 500 ms, so a key in its first 500 ms would lose the game's points.
                        for (int j = 0; j < GameEngine.playerCount; j++) {
                            GameEngine.playerTotals[j] = newTotals[j];
                        }
                        reset();
                        // The findWinner() result is discarded after the -1 test and findWinner() is
                        // called again, so both calls must return the same slot.
                        if (GameEngine.findWinner() == -1) {
                            GameEngine.nextState = 9;
                            return;
                        }
                        GameEngine.activeSlot = GameEngine.findWinner();
                        GameEngine.nextState = 21;
                        return;
                    }
                } else {
                    int next = 0;
                    for (int row = 0; row < GameEngine.playerCount && next < GameEngine.playerCount; row++) {
                        for (int col = 0; col < GameEngine.playerCount && next < GameEngine.playerCount; col++) {
                            if (totalRanking[row][col] != -1) {
                                order[next] = totalRanking[row][col];
                                next++;
                            }
                        }
                    }
                    for (int j = 0; j < GameEngine.playerCount; j++) {
                        shownTotals[j] = (int) newTotals[j];
                    }
                    totalsX = totalsTargetX;
                    leftArrowX = 120 - arrowGap / 2;
                    GameEngine.initSoftKeys(0, -1, true, true);
                    currentRow = 4;
                    clearRequired = true;
                    stage = 4;
                    stageStep = 24;
                }
            } else if (stage == 6 && (stage != 6 || stageStep == 31 || stageStep == 32) || !GameEngine.consumeKey(6)) {
                if (stage == 6 && stageStep == 32 && GameEngine.consumeKey(5)) {
                    GameEngine.playerTotals[0] = (int) newTotals[0];
                    reset();
                    GameEngine.gameType = nextQueuedSlot();
                    if (GameEngine.gameType != -1) {
                        GameEngine.nextState = 11;
                        return;
                    }
                    // A new best is recorded only when the score is strictly greater, so tying the
                    // best score leaves preloadAll false.
                    if (GameEngine.playerTotals[0] > GameEngine.highScore) {
                        GameEngine.preloadAll = true;
                        GameEngine.highScore = (int) GameEngine.playerTotals[0];
                        GameEngine.saveHighScore();
                    } else {
                        GameEngine.preloadAll = false;
                    }
                    GameEngine.nextState = 21;
                    return;
                }
            } else {
                shownPoints[0] = 0;
                shownTotals[0] = (int) newTotals[0];
                stage = 6;
                stageStep = 31;
            }
        }
    }

    // The next game of a one-player run: the stage after savedStageIndex in savedStages, which
    // saveGameState keeps in record 2, or -1 after the last one.
    private static final byte nextQueuedSlot() {
        if (GameEngine.savedStageIndex + 1 >= GameEngine.savedStages.length) {
            return -1;
        }
        GameEngine.savedStageIndex++;
        return GameEngine.savedStages[GameEngine.savedStageIndex];
    }

    public static final void showSummary(byte page) {
        summaryPage = page;
        busy = true;
        busy = false;
        GameEngine.loadPanel(0);
        GameEngine.availableSlotIndexes();
        GameEngine.titleText = 98;
        // The message id is 98 plus the text counts of all games before gameType.
        for (byte b = 0; b < GameEngine.gameType; b++) {
            GameEngine.titleText += GameEngine.gameTextCounts[b];
        }
        GameEngine.currentText = 54 + GameEngine.gameMode;
        boxHeight = countWrappedLines(GameEngine.titleText, 202) * GameEngine.textRowHeight + 14;
        if (boxHeight < 30) {
            boxHeight = 30;
        }
        layoutSprites();
        GameEngine.startScroll(GameEngine.currentText, 240, 299 - GameEngine.textAscent, -2);
    }

    public static final void clearSelected() {
        byte[] selected = GameEngine.availableSlotIndexes();
        for (byte b = 0; b < selected.length; b++) {
            GameEngine.prepareAnimation(GameEngine.playerCharacters[selected[b]], 0);
        }
    }

    public static final void layoutSprites() {
        if (summaryPage == 0) {
            if (GameEngine.gameMode == 2) {
                GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[0][0]]].setPosition(60, 122);
                GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[0][1]]].setPosition(60, 240);
                GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[1][0]]].setPosition(180, 122);
                GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[1][1]]].setPosition(180, 240);
                return;
            }
        } else {
            if (GameEngine.gameMode == 0) {
                GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.activeSlot]].setPosition(120, 181);
                return;
            }
            if (GameEngine.gameMode == 2) {
                GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[GameEngine.activeTeam][0]]].setPosition(60, 122);
                GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[GameEngine.activeTeam][1]]].setPosition(180, 240);
                return;
            }
        }
        // one sprite per screen quarter
        byte[] selected;
        int length = (selected = GameEngine.availableSlotIndexes()).length;
        for (int i = 0; i < length; i++) {
            int x;
            int y;
            if (i == 0) {
                x = 60;
                y = 122;
            } else if (i == 1) {
                if (length == 2) {
                    x = 180;
                    y = 240;
                } else {
                    x = 180;
                    y = 122;
                }
            } else if (i == 2) {
                x = 60;
                y = 240;
            } else {
                x = 180;
                y = 240;
            }
            GameEngine.cardArray[GameEngine.playerCharacters[selected[i]]].setPosition(x, y);
        }
    }

    public static final void resetParts(boolean resetFlags, boolean resetScores, boolean resetRound) {
        if (resetFlags) {
            // Every slot's variant 0 is released through this one-element array.
            byte[] zero = {0};
            for (int i = 0; i < GameEngine.playerCount; i++) {
                GameEngine.releaseAnimations(GameEngine.playerCharacters[i], zero);
            }
        }
        if (resetScores) {
            GameEngine.releaseGauge();
        }
        if (resetRound) {
            GameEngine.releaseAllTweens();
        }
    }

    private static final void drawSelectedSprites(Graphics graphics) {
        byte[] selected;
        int length = (selected = GameEngine.availableSlotIndexes()).length;
        for (int i = 0; i < length; i++) {
            GameEngine.drawPanel(graphics, 0, GameEngine.cardArray[GameEngine.playerCharacters[selected[i]]].x - 52, GameEngine.cardArray[GameEngine.playerCharacters[selected[i]]].y - 51, 105, 103);
            GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.playerCharacters[selected[i]]], 5, 4);
        }
    }

    private static final void drawColumns(Graphics graphics) {
        GameEngine.drawPanelFrame(graphics, 0, 7, 66, 105, 222, -1, 0);
        GameEngine.drawPanelFrame(graphics, 0, 127, 66, 105, 222, -1, 0);
    }

    private static final void drawCenterMarker(Graphics graphics) {
        drawLine(graphics, 62, 120, 181, 3);
    }

    private static final void drawMarkers(Graphics graphics) {
        int players;
        int markers;
        if ((players = GameEngine.countAvailableSlots()) == 4) {
            markers = players;
        } else {
            markers = players - 1;
        }
        if (markers > 1) {
            for (int i = 0; i < markers; i++) {
                int x;
                int y;
                if (i % 2 != 0) {
                    x = 120;
                    y = 59 + i * 59;
                } else {
                    x = 60 + 60 * i;
                    y = 177;
                }
                drawLine(graphics, 62, x, y, 3);
            }
        } else {
            drawCenterMarker(graphics);
        }
    }

    public static final void drawSummary(Graphics graphics) {
        GameEngine.drawCheckers(graphics, 120, 118, 299, 37608, 27839);
        graphics.setClip(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
        GameEngine.drawPanelFrame(graphics, 0, 10, 0, 220, boxHeight, -1, 0);
        drawWrapped(graphics, GameEngine.titleText, 19, 7, 202, boxHeight, 0, 17);
        if (summaryPage == 0) {
            if (GameEngine.gameMode == 2) {
                drawColumns(graphics);
                GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[0][0]]], 5, 4);
                GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[0][1]]], 5, 4);
                GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[1][0]]], 5, 4);
                GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[1][1]]], 5, 4);
            } else {
                drawSelectedSprites(graphics);
            }
            if (GameEngine.gameMode == 0) {
                drawMarkers(graphics);
            } else {
                drawCenterMarker(graphics);
            }
            GameEngine.drawScroll(graphics, GameEngine.currentText, 6);
        } else {
            if (GameEngine.gameMode == 0) {
                GameEngine.drawPanel(graphics, 0, 68, 130, 105, 103);
                GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.activeSlot]], 5, 4);
            } else if (GameEngine.gameMode == 2) {
                GameEngine.drawPanel(graphics, 0, 8, 71, 105, 103);
                GameEngine.drawPanel(graphics, 0, 128, 189, 105, 103);
                GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[GameEngine.activeTeam][0]]], 5, 4);
                GameEngine.drawAligned(graphics, GameEngine.cardArray[GameEngine.playerCharacters[GameEngine.slotTable[GameEngine.activeTeam][1]]], 5, 4);
            } else {
                drawSelectedSprites(graphics);
            }
            if (GameEngine.gameMode == 1) {
                drawMarkers(graphics);
            }
        }
        GameEngine.drawSoftKeys(graphics);
    }

    public static final void updateSummary(long time) {
        GameEngine.blinkSoftKeys(time, true, false);
        GameEngine.advanceScroll(time);
        if (GameEngine.consumeKey(5) || GameEngine.consumeKey(4)) {
            if (summaryPage == 0 && GameEngine.gameType == 10) {
                summaryPage = 1;
            }
            if (summaryPage == 0) {
                summaryPage = 1;
                if (GameEngine.gameMode == 1) {
                    GameEngine.state = 2;
                    return;
                }
                clearSelected();
                layoutSprites();
                GameEngine.state = 9;
                return;
            }
            GameEngine.state = 2;
        }
    }

	public static int[] sharedCounter = new int[1];
	private static boolean busy = false;
	private static int index;
	private static byte mode;
	private static short[] shortBuffer;
	private static Image[] imageSet;
	private static byte[] byteData;
	private static byte[] byteBuffer;
	private static int total;
	private static int[] intBuffer;
	private static short[][] shortTables;
	private static byte status;
	private static short[][] shortRows;
	public static byte state;
	public static int value;
	public static boolean active;
	public static byte code;
	/** The animation of the ending screen. */
	private static Actor actor;
	private static Image[] otherPortraits;
	/** The winner's portrait on the ending screen; otherPortraits holds the other players' portraits. */
	private static Image portrait;
	private static byte[][] byteTables;
	private static String text;
	private static int left;
	private static int top;
	private static int right;
	private static int bottom;
	private static int originX;
	private static int originY;
	private static int spanX;
	private static int spanY;
	private static int rows;
	private static int columns;
	private static int[] offsets;
	private static int deltaX;
	private static int deltaY;
	private static int steps;
	private static byte subPhase;
	private static long lastTime;
	public static byte transitionPhase;
	/** The animation shown under the phase-1 text page. */
	private static Actor transitionActor;
	private static long transitionTime;
	private static long previousTime;
	public static boolean transitionActive;
	private static int progressValue;
	private static int promptHeight;
	private static int digitBoxHeight;
	private static int digitCellHeight;
	private static int digitCellWidth;
	private static int digitStartX;
	public static int targetScore;
	private static boolean isNewBest;
	private static int bestScoreY;
	public static byte[] indexList;
	public static boolean playerEnabled;
	public static boolean restartRequested;

	public static final void setPhase(byte phase) {
		transitionPhase = phase;
		if (transitionPhase == 1) {
			GameEngine.loadPanelImages(0, 0);
			if (transitionActor == null) {
				transitionActor = Actor.obtainWithState(6, 1542, 0, 0, 0);
			}
		}
		switch (transitionPhase) {
		case 0: {
			progressValue = 0;
			break;
		}
		case 1: {
			// Text index is offset by the text counts of all earlier games
			GameEngine.titleText = 98;
			for (byte slot = 0; slot < GameEngine.gameType; slot++) {
				GameEngine.titleText += GameEngine.gameTextCounts[slot];
			}
			// The second text follows the first page's id. One more is added for games with an extra text.
			// Example: with gameType 2 and gameTextCounts {3,4}, titleText is 105 and currentText
			// is 106 or 107.
			GameEngine.currentText = GameEngine.titleText + 1;
			if (GameEngine.onePlayer == 1 && GameEngine.hasOnePlayerText[GameEngine.gameType] || (GameEngine.gameType == 3 && GameEngine.gameMode != 1)) {
				GameEngine.currentText++;
			}
			GameEngine.showLeftKey = true;
			break;
		}
		case 2: {
			try {
				GameEngine.backgroundImage = Image.createImage("/y.png");
			}
			catch (IOException ex) {}
			progressValue = 0;
			break;
		}
		default: {
			break;
		}
		}
		if (transitionPhase == 1) {
			GameEngine.wrappedLineCount = countWrappedLines(GameEngine.titleText, 222);
			final int d = countWrappedLines(GameEngine.currentText, 222);
			// The panel holds both wrapped texts plus one blank line, with 14 pixels of padding.
			// Example: 3 and 2 lines with textRowHeight 12 give (3+2+1)*12+14 = 86.
			GameEngine.menuPanelHeight = (GameEngine.wrappedLineCount + d + 1) * GameEngine.textRowHeight + 14;
		}
		transitionTime = System.currentTimeMillis();
		transitionActive = true;
	}

	public static final void endTransition() {
		transitionActive = false;
		if (transitionPhase == 1) {
			transitionActor = GameEngine.releaseObject(transitionActor);
			GameEngine.loadPanel(0);
		}
	}
	public static final void paintTransition(final Graphics g, final boolean drawDeferred) {
		g.setClip(0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT);
		if (transitionActive) {
			if (transitionPhase == 1) {
				GameEngine.drawCheckers(g, 120, 118, 299, 37608, 27839);
				int actorY;
				if (100 <= 299 - GameEngine.menuPanelHeight - 2) {
					actorY = (299 - GameEngine.menuPanelHeight - 2) / 2 + GameEngine.menuPanelHeight - -23;
				}
				else {
					actorY = 270;
				}
				transitionActor.drawAt(g, 120, actorY);
				GameEngine.drawPanelFrame(g, 0, 0, 0, 240, GameEngine.menuPanelHeight, 0, 160);
				drawWrapped(g, GameEngine.titleText, 9, 7, 222, GameEngine.menuPanelHeight, 0, 17);
				drawWrapped(g, GameEngine.currentText, 9, 7 + (GameEngine.wrappedLineCount + 1) * GameEngine.textRowHeight, 222, GameEngine.menuPanelHeight - GameEngine.wrappedLineCount * (GameEngine.textAscent + 4), 0, 17);
			}
			else if (transitionPhase == 2) {
				GameEngine.drawBlueLoadingScreen(g);
			}
			if (!drawDeferred) {
				drawProgress(g);
			}
		}
		if (drawDeferred) {
			if (transitionPhase != 1) {
				if (GameEngine.showLeftKey) {
					drawWrapped(g, 60, 0, 224 - countWrappedLines(60, 240) * GameEngine.textRowHeight / 2, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT, 0, 17);
					return;
				}
			}
			else {
				GameEngine.paintSoftKeys(g);
			}
		}
	}
	private static final void drawProgress(final Graphics g) {
		g.setColor(0);
		g.fillRect(90, 262, 60, 6);
		g.setColor(16711680);
		g.fillRect(91, 263, progressValue * 58 / 100, 4);
	}
	public static final void setProgress(final int p) {
		if (transitionPhase == 1) {
			previousTime = transitionTime;
			transitionTime = System.currentTimeMillis();
			transitionActor.sprite.advance(transitionTime - previousTime);
		}
		progressValue = p;
		requestRepaint();
	}
	public static final boolean tickAndCheckInput() {
		previousTime = transitionTime;
		transitionTime = System.currentTimeMillis();
		if (transitionPhase == 1) {
			transitionActor.sprite.advance(transitionTime - previousTime);
		}
		GameEngine.blinkSoftKeys(transitionTime - previousTime, true, false);
		return GameEngine.consumeKey(4) || GameEngine.consumeKey(5);
	}
	public static final void loadResources() {
		GameEngine.canPaint = false;
		setPhase((byte)0);
		setProgress(5);
		final byte[] buf = { 1 };
		GameEngine.createAnimations((byte)0, buf);
		setProgress(10);
		GameEngine.createAnimations((byte)1, buf);
		setProgress(20);
		GameEngine.createAnimations((byte)2, buf);
		setProgress(30);
		GameEngine.createAnimations((byte)3, buf);
		setProgress(40);
		GameEngine.prepareAnimation((byte)0, 0);
		setProgress(50);
		GameEngine.prepareAnimation((byte)1, 0);
		setProgress(60);
		GameEngine.prepareAnimation((byte)2, 0);
		setProgress(70);
		GameEngine.prepareAnimation((byte)3, 0);
		setProgress(80);
		// playerCount and activeSlot both count chosen characters. playerCharacters holds their indices,
		// up to four.
		GameEngine.playerCount = 0;
		if (GameEngine.playerCharacters != null) {
			GameEngine.playerCharacters = null;
		}
		GameEngine.playerCharacters = new byte[4];
		GameEngine.activeSlot = 0;
		try {
			loadingBanner = Image.createImage("/b1.png");
		}
		catch (Exception ex7) {}
		setProgress(85);
		GameEngine.initCarousel((byte)5, 120, 149, (short)(-90), (short)(Math.min(GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT) * 0.33), true);
		setProgress(90);
		GameEngine.addCarouselItem(GameEngine.cardArray[0]);
		GameEngine.addCarouselItem(GameEngine.cardArray[1]);
		GameEngine.addCarouselItem(GameEngine.cardArray[2]);
		GameEngine.addCarouselItem(GameEngine.cardArray[3]);
		GameEngine.setEmptySlotImage(loadingBanner);
		GameEngine.slotSelected[4] = true;
		setProgress(100);
		endTransition();
		GameEngine.canPaint = true;
	}

	public static final void releaseResources() {
		loadingBanner = null;
		GameEngine.releaseCarousel();
	}
	/**
	 * Draws the background and the title text for the current mode.
	 */
	public static final void paintBackdrop(final Graphics g) {
		GameEngine.drawCarousel(g);
		if (GameEngine.onePlayer == 0) {
			drawWrapped(g, 77, 0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT, 0, 17);
			return;
		}
		drawWrapped(g, 58, 0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT, 0, 17);
	}
	public static final void updateMenu(final long ms) {
		// In one-player play one choice is enough; otherwise more than one is needed.
		if ((GameEngine.onePlayer == 1 && GameEngine.countSelectedSlots() == 1) || GameEngine.countSelectedSlots() > 1) {
			GameEngine.slotSelected[4] = false;
		}
		if (GameEngine.targetSlot != -1 && GameEngine.slotActors[GameEngine.currentSlot] == null) {
			GameEngine.targetSlot = -1;
			GameEngine.rotationEnabled = true;
		}
		// captionId selects the hint text: 17 for an empty slot, 70 plus the slot index for a free
		// character, and -1 for slot 4.
		if (GameEngine.slotActors[GameEngine.currentSlot] == null && !GameEngine.slotSelected[GameEngine.currentSlot]) {
			GameEngine.captionId = 17;
			GameEngine.showLeftKey = true;
		}
		else if (GameEngine.targetSlot == -1 && GameEngine.currentSlot < 4) {
			GameEngine.captionId = 70 + GameEngine.currentSlot;
			if (GameEngine.slotSelected[GameEngine.currentSlot]) {
				GameEngine.showLeftKey = false;
			}
			else {
				GameEngine.showLeftKey = true;
			}
		}
		else if (GameEngine.currentSlot == 4) {
			GameEngine.captionId = -1;
			GameEngine.showLeftKey = false;
		}
		GameEngine.updateCarousel(ms);
	}
	/**
	 * Confirms the character in the focused slot, or leaves the selection when the slot is empty.
	 */
	public static final void handleSelection() {
		if (GameEngine.rotationState != 3) {
			return;
		}
		if (GameEngine.slotSelected[GameEngine.currentSlot]) {
			return;
		}
		if (GameEngine.slotActors[GameEngine.currentSlot] != null) {
			if ((GameEngine.onePlayer == 1 && GameEngine.countSelectedSlots() == 1) || (GameEngine.onePlayer != 1 && GameEngine.slotSelected[GameEngine.currentSlot])) {
				--GameEngine.playerCount;
				--GameEngine.activeSlot;
				GameEngine.slotSelected[GameEngine.playerCharacters[GameEngine.activeSlot]] = false;
				GameEngine.prepareAnimation(GameEngine.playerCharacters[GameEngine.activeSlot], 0);
				if (GameEngine.onePlayer != 1) {
					return;
				}
			}
			GameEngine.playerCharacters[GameEngine.activeSlot] = GameEngine.indexOfCard(GameEngine.slotActors[GameEngine.currentSlot]);
			GameEngine.prepareAnimation(GameEngine.playerCharacters[GameEngine.activeSlot], 1);
			++GameEngine.playerCount;
			++GameEngine.activeSlot;
			GameEngine.slotSelected[GameEngine.currentSlot] = true;
			if ((GameEngine.onePlayer == 1 && GameEngine.countSelectedSlots() == 1) || (GameEngine.onePlayer != 1 && GameEngine.countSelectedSlots() == 4)) {
				if (GameEngine.currentSlot < 2) {
					GameEngine.rotationState = 2;
				}
				else {
					GameEngine.rotationState = 1;
				}
				GameEngine.targetSlot = 4;
				GameEngine.rotationEnabled = false;
				return;
			}
		}
		else {
			GameEngine.restartMenuMusic();
			GameEngine.activeSlot = 0;
			releaseResources();
			GameEngine.setMode((byte)11);
		}
	}

	public static final void initScoreScreen() {
		targetScore = 500;
		promptHeight = 3 * GameEngine.textAscent + 16 + 14;
		GameEngine.wrappedLineCount = countWrappedLines(63, 222);
		GameEngine.loadImageSet(1);
		digitCellHeight = GameEngine.itemHeight;
		digitCellWidth = GameEngine.itemWidth;
		GameEngine.menuPanelWidth = digitCellWidth * 4 + 9 + 18 + 5;
		digitBoxHeight = digitCellHeight + 14 + 5;
		digitStartX = 120 - digitCellWidth * 4 / 2 - 6;
		GameEngine.placeUpDownIcons();
		GameEngine.loadPanelImages(0, -1);
	}

	public static final void closeScoreScreen() {
		GameEngine.freeNavIcons();
		GameEngine.allocateSlots();
	}
	/**
	 * Paints the prompt and the four-digit score entry with its arrows.
	 */
	public static final void paintScore(final Graphics g) {
		GameEngine.drawPanelFrame(g, 0, 0, 0, 240, promptHeight, -1, 0);
		if (GameEngine.wrappedLineCount == 3) {
			drawWrapped(g, 63, 9, 7, 222, promptHeight - 14, 0, 17);
		}
		else if (GameEngine.wrappedLineCount == 2) {
			drawWrapped(g, 63, 9, 7 + GameEngine.textRowHeight / 2, 222, promptHeight - 14, 0, 17);
		}
		else {
			drawWrapped(g, 63, 9, 7 + GameEngine.textRowHeight, 222, promptHeight - 14, 0, 17);
		}
		GameEngine.drawPanelFrame(g, 0, 120 - GameEngine.menuPanelWidth / 2 - 2, 149 + promptHeight / 2 - digitBoxHeight / 2 - 2, GameEngine.menuPanelWidth, digitBoxHeight, -1, 0);
		String digitText;
		for (digitText = "" + targetScore; digitText.length() < 4; digitText = "0" + digitText) {}
		for (int i = 0; i < 4; ++i) {
			GameEngine.drawNumber(g, (byte)Character.digit(digitText.charAt(i), 10), digitStartX + i * (digitCellWidth + 3) + digitCellWidth / 2, 149 + promptHeight / 2, 3, 1);
		}
		final short[] topBounds = GameEngine.navUp.sprite.bounds;
		final short[] bottomBounds = GameEngine.navDown.sprite.bounds;
		final int arrowsX = digitStartX + 2 * digitCellWidth + 3 + 1;
		final int x1 = arrowsX;
		final int x2 = arrowsX;
		final int boxTop = 149 + promptHeight / 2 - digitBoxHeight / 2 - 2;
		final int y1 = boxTop - topBounds[3] / 2;
		final int y2 = boxTop + digitBoxHeight + bottomBounds[3] / 2;
		if (targetScore != 1000) {
			GameEngine.navUp.drawAt(g, x1, y1);
		}
		if (targetScore != 100) {
			GameEngine.navDown.drawAt(g, x2, y2);
		}
	}
	public static final void loadEndingScreen(final String[] images, final boolean isNewBest) {
		if (images.length < 1) {
			return;
		}
		if (images.length > 3) {
			return;
		}
		GameEngine.canPaint = false;
		setPhase((byte)0);
		GameEngine.canPaint = true;
		setProgress(10);
		// There is one portrait slot per chosen character. Only playerCount-1 slots are filled,
		// because the current pick (activeSlot) is drawn separately as portrait.
		otherPortraits = new Image[GameEngine.playerCount];
		setKeyMap(GameEngine.menuKeyMap);
		try {
			if (images[0] != null) {
				GameEngine.backgroundImage = Image.createImage(images[0]);
			}
			if (images[1] != null) {
				GameEngine.overlayImage = Image.createImage(images[1]);
			}
		}
		catch (Exception ex) {}
		setProgress(20);
		GameEngine.loadImageSet(0);
		GameEngine.initSoftKeys(0, -1, true, true);
		setProgress(30);
		GameCanvas.isNewBest = isNewBest;
		setProgress(40);
		if (GameEngine.onePlayer == 0) {
			try {
				// playerCharacters holds character indices 0..3. Other values load no image.
				switch (GameEngine.playerCharacters[GameEngine.activeSlot]) {
				case 0: {
					portrait = Image.createImage("/q5.png");
					break;
				}
				case 1: {
					portrait = Image.createImage("/q2.png");
					break;
				}
				case 2: {
					portrait = Image.createImage("/r2.png");
					break;
				}
				case 3: {
					portrait = Image.createImage("/r5.png");
					break;
				}
				}
				int s = 0;
				byte p = 0;
				while (p < GameEngine.playerCount) {
					if (p != GameEngine.activeSlot) {
						switch (GameEngine.playerCharacters[p]) {
						case 0: {
							otherPortraits[s] = Image.createImage("/q4.png");
							break;
						}
						case 1: {
							otherPortraits[s] = Image.createImage("/q1.png");
							break;
						}
						case 2: {
							otherPortraits[s] = Image.createImage("/r1.png");
							break;
						}
						case 3: {
							otherPortraits[s] = Image.createImage("/r4.png");
							break;
						}
						}
						++s;
					}
					++p;
				}
			}
			catch (Exception ex2) {}
		}
		else if (GameEngine.onePlayer == 1) {
			if (!isNewBest) {
				try {
					portrait = Image.createImage("/q3.png");
				}
				catch (Exception ex3) {}
			}
			else {
				try {
					portrait = Image.createImage("/q5.png");
				}
				catch (Exception ex4) {}
			}
		}
		setProgress(50);
		actor = Actor.obtainWithState(5, 1285, 0, 6, 0);
		setProgress(60);
		GameEngine.showTitle = true;
		setProgress(70);
		setProgress(80);
		if (GameEngine.onePlayer == 1 && isNewBest) {
			GameEngine.currentText = 44;
			GameEngine.wrappedLineCount = countWrappedLines(GameEngine.currentText, 240);
			// Text and the best score are placed at one quarter and three quarters of the space
			// between y 157 and bottomY. Example: bottomY 257 with 2 lines, textAscent 12: 182 -
			// (24+4)/2 = 168.
			GameEngine.listTop = (GameEngine.bottomY - 157) / 4 + 157 - (GameEngine.textAscent * GameEngine.wrappedLineCount + 4 * (GameEngine.wrappedLineCount - 1)) / 2;
			bestScoreY = (GameEngine.bottomY - 157) * 3 / 4 + 157 - GameEngine.itemHeight / 2;
		}
		else if (GameEngine.onePlayer == 1 && !isNewBest) {
			GameEngine.currentText = 45;
		}
		else {
			GameEngine.currentText = 40 + GameEngine.playerCharacters[GameEngine.activeSlot];
		}
		setProgress(90);
		if ((GameEngine.onePlayer == 1 && !isNewBest) || GameEngine.onePlayer == 0) {
			GameEngine.wrappedLineCount = countWrappedLines(GameEngine.currentText, 240);
			// The text ends just above bottomY.
			GameEngine.listTop = GameEngine.bottomY - GameEngine.textRowHeight * GameEngine.wrappedLineCount;
		}
		setProgress(100);
		endTransition();
		// Track 31 plays only in non-zero modes with isNewBest false. Every other case plays track
		// 30.
		if (!isNewBest && GameEngine.onePlayer != 0) {
			GameEngine.loadMusic(31, "a31.mid");
			GameEngine.playSound(31);
		}
		else {
			GameEngine.loadMusic(30, "a30.mid");
			GameEngine.playSound(30);
		}
		GameEngine.nextState = 22;
	}

	/**
	 * Clears the portraits up to playerCount, so it must run before playerCount changes.
	 */
	private static final void releaseEndingScreen() {
		GameEngine.backgroundImage = null;
		GameEngine.overlayImage = null;
		GameEngine.extraImage = null;
		portrait = null;
		for (int b = 0; b < GameEngine.playerCount; ++b) {
			otherPortraits[b] = null;
		}
		actor = GameEngine.releaseObject(actor);
		GameEngine.releaseAllImages();
	}

	/**
	 * Draws the ending screen with the characters' portraits and its text.
	 */
	public static final void paintEndingScreen(final Graphics g) {
		if (GameEngine.canPaint) {
			GameEngine.drawInfoScreen(g);
			if (GameEngine.onePlayer == 1) {
				if (isNewBest) {
					actor.drawAt(g, 120, GameEngine.listTop);
				}
				g.drawImage(portrait, 120, GameEngine.bottomY, 33);
			}
			else {
				// Portraits sit at the centres of playerCount equal columns, offset by
				// 240/(2*count). The current pick fills the remaining column. Example: with 3
				// characters, centres are at 40, 120 and 200; the others use 40 and 200, and the
				// pick uses 120.
				g.drawImage(otherPortraits[0], 240 / (GameEngine.playerCount * 2), GameEngine.bottomY - 12, 33);
				if (GameEngine.playerCount == 3) {
					g.drawImage(otherPortraits[1], 240 / (GameEngine.playerCount * 2) + 240 / GameEngine.playerCount * 2, GameEngine.bottomY - 12, 33);
				}
				else if (GameEngine.playerCount > 3) {
					g.drawImage(otherPortraits[1], 240 / (GameEngine.playerCount * 2) + 240 / GameEngine.playerCount, GameEngine.bottomY - 12, 33);
					g.drawImage(otherPortraits[2], 240 / (GameEngine.playerCount * 2) + 240 / GameEngine.playerCount * 3, GameEngine.bottomY - 12, 33);
				}
				if (GameEngine.playerCount <= 3) {
					g.drawImage(portrait, 240 / (GameEngine.playerCount * 2) + 240 / GameEngine.playerCount, GameEngine.bottomY, 33);
				}
				else {
					g.drawImage(portrait, 240 / (GameEngine.playerCount * 2) + 240 / GameEngine.playerCount * 2, GameEngine.bottomY, 33);
				}
			}
			drawWrapped(g, GameEngine.currentText, 0, GameEngine.listTop, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT, 0, 3);
			if (GameEngine.onePlayer == 1 && isNewBest) {
				GameEngine.drawNumber(g, GameEngine.highScore, 120, bestScoreY, 3, 0);
			}
			GameEngine.paintSoftKeys(g);
			paintTransition(g, false);
		}
	}

	public static final void updateEndingScreen(final long ms) {
		GameEngine.blinkSoftKeys(ms, true, false);
		actor.sprite.advance(ms);
		if (GameEngine.consumeKey(5)) {
			// Painting is off while images are released, so paintEndingScreen never draws a null image.
			GameEngine.canPaint = false;
			releaseEndingScreen();
			GameEngine.panelType = 1;
			GameEngine.menuOption = 0;
			GameEngine.musicStarted = false;
			GameEngine.musicDone = false;
			GameEngine.nextState = 16;
			GameEngine.canPaint = true;
		}
	}

	public static final void prepareMenu() {
		GameEngine.initSoftKeys(0, 1, true, true);
		GameEngine.loadPanelImages(0, -1);
		try {
			if (sideArrow == null) {
				sideArrow = Image.createImage("/s6.png");
			}
		}
		catch (IOException ex) {}
		GameEngine.loadImageSet(1);
	}

	/**
	 * Draws the quest panel (GameEngine phase 10, after a single game) over the game: the game's
	 * score between two arrows and the key hint.
	 */
	public static final void paintPanel(final Graphics g) {
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		int lines = countWrappedLines(31, 222);
		lines++;
		lines += 2;
		lines++;
		// Counts the text lines plus four rows for the value, the arrows and the hint, each
		// getAscent()+4, plus 14 pixels of padding.
		final int textHeight = lines * (getAscent() + 4) + 14;
		final int maxHeight = textHeight + GameEngine.itemHeight;
		GameEngine.drawPanel(g, 0, 9, 299 - maxHeight >> 1, 222, maxHeight);
		final int yText = (299 - maxHeight) / 2 + 7 + getAscent() / 2;
		drawWrapped(g, 31, 9, yText, 222, maxHeight, 0, 3);
		final int yBtn = yText + (getAscent() + 4 + GameEngine.itemHeight);
		GameEngine.drawIntegerText(g, toScaledValue(GameEngine.roundResults[GameEngine.activeSlot], GameEngine.gameType), 120, yBtn, 3, 1, 0);
		g.drawImage(sideArrow, 55, yBtn - 11, 17);
		g.drawImage(sideArrow, 186, yBtn - 11, 17);
		drawLine(g, 59, 120, yBtn + 2 * (getAscent() + 4), 3);
	}

	/**
	 * Handles key presses on the quest panel: select plays the game again, back leaves it for the
	 * game list (main menu scene 9).
	 */
	public static final void updateOverlay(final long ui) {
		if (GameEngine.consumeKey(5)) {
			GameEngine.clearPauseFlags();
			sideArrow = null;
			// Key 5 plays the game again: player 0 is back in with no score yet (as state 11 sets
			// them up), and the game is entered again from phase 3.
			GameEngine.inPlay[0] = true;
			GameEngine.roundResults[0] = -1L;
			GameEngine.penalties[0] = 0;
			GameEngine.state = 3;
			GameEngine.initStage(false);
			System.gc();
			return;
		}
		if (GameEngine.consumeKey(6)) {
			GameEngine.clearPauseFlags();
			GameEngine.canPaint = false;
			GameEngine.leaveGame();
			GameEngine.panelType = 1;
			GameEngine.menuOption = 9;
			GameEngine.nextState = 16;
			GameEngine.canPaint = true;
		}
	}

	private static final void paintHud(final Graphics g) {
		GameEngine.paint(g);
	}

	private static final void updateLogic(final long ms) {
		GameEngine.update(ms);
	}

	/**
	 * The end of a track restarts currentPlayer when one is set, which loops it. Other events go
	 * to handleDeviceEvent. All exceptions are swallowed so the player thread keeps running.
	 */
	public final void playerUpdate(final Player player, final String s, final Object eventData) {
		if (playerEnabled) {
			try {
				if (s.equals("endOfMedia")) {
					playing = false;
					if (currentPlayer != -1) {
						GameEngine.playSound(currentPlayer);
					}
				}
				else {
					handleDeviceEvent(player, s, eventData);
				}
				return;
			}
			catch (Exception ex) {
				return;
			}
		}
	}

	private static final void restartGame() {
		if (isHidden) {
			restartRequested = true;
		}
		resetFrameTimer();
		requestRepaint();
	}

	private static final void refreshPauseFlag() {
		if (GameEngine.nextState == 12 && (GameEngine.state == 5 || GameEngine.state == 4 || GameEngine.state == 8 || GameEngine.state == 6)) {
			GameEngine.pauseShown = true;
			GameEngine.pause();
		}
		else {
			GameEngine.pauseShown = false;
		}
	}

	public static final int countColumnFlags(final byte i) {
		byte total = 0;
		for (int row = 0; row < 14; ++row) {
			if (gameHasMode[row][i]) {
				++total;
			}
		}
		return total;
	}

	private static final int countAvailable() {
		int c = 0;
		for (int i = 0; i < 14; ++i) {
			if (isAvailable(i)) {
				++c;
			}
		}
		return c;
	}

	private static final boolean isAvailable(final int row) {
		return gameHasMode[row][0] || (gameHasMode[row][2] && GameEngine.playerCount == 4) || (gameHasMode[row][1] && difficulty == 1);
	}

	public static final void buildIndexList() {
		byte length = 0;
		for (int i = 0; i < 14; ++i) {
			if (gameHasMode[i][1]) {
				++length;
			}
		}
		indexList = new byte[length];
		int n = 0;
		for (int j = 0; j < 14; ++j) {
			if (gameHasMode[j][1]) {
				indexList[n] = (byte)j;
				++n;
			}
		}
	}
	private static final byte lookupFlag(final int gameIndex, final int modeIndex) {
		if (modeIndex == 2 && GameEngine.playerCount != 4) {
			return -1;
		}
		if (modeIndex == 1 && difficulty != 1) {
			return -1;
		}
		return (byte)(gameHasMode[gameIndex][modeIndex] ? 1 : -1);
	}
}
