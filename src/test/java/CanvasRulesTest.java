import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of GameCanvas: the key queue, the records, text wrapping, image packs
 * with palettes and styles, the angle tables and the results ranking. The MIDlet runs to the
 * first-run options (font, texts, palettes loaded; no record store yet) and its loop is then held,
 * so the tests alone touch the game's statics.
 */
public class CanvasRulesTest {

   @BeforeClass
   public static void startAndHold() throws Exception {
      GameRun.start();
      GameRun.waitFor("the first-run options", 30, () -> GameEngine.nextState == 17 && GameEngine.panelType == 0);
      GameCanvas.isHidden = true; // the loop sleeps while this is set
      Thread.sleep(300);
      long frame = GameCanvas.currentTime;
      Thread.sleep(200);
      assertEquals("the loop is held", frame, GameCanvas.currentTime);
   }

   private static Object call(String name, Object... args) throws Exception {
      for (Method m : GameCanvas.class.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   private static Field field(String name) throws Exception {
      Field f = GameCanvas.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   @Test
   public void aKeyQueuesItsActionUntilReleasedOrConsumedAndOtherKeysWait() {
      GameCanvas.setKeyMap(GameEngine.playKeyMap);
      GameCanvas.clearQueue();
      M.canvas.keyPressed(99); // bound to no action
      assertEquals(0, GameCanvas.actionCount);
      M.canvas.keyPressed(-6); // down: action 1
      M.canvas.keyPressed(-1); // up while down is held: dropped
      assertEquals(1, GameCanvas.actionCount);
      assertEquals(1, GameCanvas.actionQueue[0]);
      M.canvas.keyReleased(-1);
      assertEquals("releasing another key keeps the action", 1, GameCanvas.actionCount);
      M.canvas.keyReleased(-6);
      assertEquals(0, GameCanvas.actionCount);

      M.canvas.keyPressed(53); // 5: action 5 (select)
      assertFalse(GameEngine.consumeKey(4));
      assertEquals(1, GameCanvas.actionCount);
      assertTrue(GameEngine.consumeKey(5));
      assertFalse("consumed once", GameEngine.consumeKey(5));
   }

   @Test
   public void theFirstSaveLaysOutTheRecordsAndEachReadsBackAlone() throws Exception {
      assertNull("no store yet", GameCanvas.loadRecord(1));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(new byte[] {7, 8, 9});
      assertTrue(GameCanvas.saveRecord(3, out));
      ByteArrayInputStream in = GameCanvas.loadRecord(3);
      byte[] back = new byte[in.available()];
      in.read(back);
      assertArrayEquals(new byte[] {7, 8, 9}, back);
      assertNull("records 1 and 2 are there, empty", GameCanvas.loadRecord(2));
      out.reset();
      out.write(5);
      assertTrue(GameCanvas.saveRecord(1, out));
      assertEquals(5, GameCanvas.loadRecord(1).read());
      assertEquals(3, GameCanvas.loadRecord(3).available());
   }

   private static boolean ink(Image image, int top, int bottom) {
      int[] row = new int[image.getWidth()];
      for (int y = top; y < bottom; y++) {
         image.getRGB(row, 0, row.length, 0, y, row.length, 1);
         for (int p : row) {
            if ((p & 0xFFFFFF) != 0) {
               return true;
            }
         }
      }
      return false;
   }

   private static Image blackImage(int height) {
      Image image = Image.createImage(240, height);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 240, height);
      return image;
   }

   @Test
   public void textWrapsAtTheWidthAndLineBreaksAndIsDrawnAsCounted() throws Exception {
      int line = 134; // a line of page 8, not loaded yet
      int word = GameCanvas.measureWidth(GameCanvas.encodeText("MM")) + GameCanvas.measureWidth(GameCanvas.encodeText(" "));
      int rowHeight = GameCanvas.getAscent() + 4;
      call("encodeLine", line, "MM MM MM");
      assertEquals(1, GameCanvas.countWrappedLines(line, 3 * word));
      assertEquals(2, GameCanvas.countWrappedLines(line, 3 * word - 1));
      assertEquals("a word wider than the line stays alone on it", 3, GameCanvas.countWrappedLines(line, word - 1));
      Image alone = blackImage(4 * rowHeight);
      GameCanvas.drawWrapped(alone.getGraphics(), line, 0, 0, word - 1, 4 * rowHeight, 0, 20);
      assertTrue("and is drawn there", ink(alone, 2 * rowHeight, 3 * rowHeight));

      Image image = blackImage(4 * rowHeight);
      assertTrue(GameCanvas.drawWrapped(image.getGraphics(), line, 0, 0, 2 * word, 2 * rowHeight, 0, 20));
      assertTrue(ink(image, rowHeight, 2 * rowHeight));
      assertFalse(ink(image, 2 * rowHeight, 4 * rowHeight));
      assertFalse("two lines do not fit in one", GameCanvas.drawWrapped(image.getGraphics(), line, 0, 0, 2 * word, 2 * rowHeight - 1, 0, 20));
      image = blackImage(4 * rowHeight);
      GameCanvas.drawWrapped(image.getGraphics(), line, 0, rowHeight, 2 * word, 2 * rowHeight, 1, 20);
      assertFalse("the line scrolled above the top is not drawn", ink(image, 0, rowHeight));
      assertTrue(ink(image, rowHeight, 2 * rowHeight));

      call("encodeLine", line, "MM MM\nMM");
      assertEquals(2, GameCanvas.countWrappedLines(line, 10 * word));
      assertEquals(3, GameCanvas.countWrappedLines(line, word + word / 2));
      assertEquals("MM MM\nMM", GameCanvas.decodeLine(line));
      call("encodeLine", line, "MM \n");
      assertEquals("a line may end with its delimiter", "MM \n", GameCanvas.decodeLine(line));
      call("encodeLine", line, "");
      assertEquals("", GameCanvas.decodeLine(line));

      call("encodeLine", line, "MM");
      image = blackImage(rowHeight);
      GameCanvas.drawWrapped(image.getGraphics(), line, 20, 0, 200, rowHeight, 0, Graphics.TOP | Graphics.HCENTER);
      int left = 0;
      while (!inkColumn(image, left)) {
         left++;
      }
      int right = 239;
      while (!inkColumn(image, right)) {
         right--;
      }
      assertEquals("centred in the box", 120, (left + right) / 2.0, 1.5);

      image = blackImage(rowHeight);
      GameCanvas.drawText(image.getGraphics(), "M\u0001", 0, 0, 20);
      assertFalse("a text with a character the font lacks is not drawn", ink(image, 0, rowHeight));
   }

   private static boolean inkColumn(Image image, int x) {
      int[] column = new int[image.getHeight()];
      image.getRGB(column, 0, 1, x, 0, 1, column.length);
      for (int p : column) {
         if ((p & 0xFFFFFF) != 0) {
            return true;
         }
      }
      return false;
   }

   private static int centre(Image image) {
      int[] p = new int[1];
      image.getRGB(p, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
      return p[0] & 0xFFFFFF;
   }

   @Test
   public void packedImagesTakeTheirPaletteOrAStyleVariant() {
      short stone = (short) (98 << 8 | 3); // pack /98 entry 3: palette 5, colour 4
      assertEquals(0x69bf96, centre(GameCanvas.loadImage(stone, (byte) -1, null)));
      assertEquals("palette 2 given", 0x5ba158, centre(GameCanvas.loadImage(stone, (byte) 2, null)));
      assertEquals("style unit 12 (palette 5), variant 2", 0xb822e7, centre(GameCanvas.loadImage(stone, (byte) -1, new short[] {0x0C02})));

      Image corner = GameCanvas.loadImage((short) (97 << 8), (byte) -1, null); // colour 0 above row 6
      int[] p = new int[2];
      corner.getRGB(p, 0, 1, 0, 0, 1, 1);
      corner.getRGB(p, 1, 1, 0, 6, 1, 1);
      assertEquals("colour 0 is transparent", 0, p[0] >>> 24);
      assertEquals(0xFF005880, p[1]);

      // ids of one block share its image unless their own style differs; blocks between are skipped
      Image[] digits = GameCanvas.loadImagesFromPack((byte) 99, new Image[4], new short[] {0, 1, 2, 3},
            new short[][] {{0, 0, -1, -1}, {0, 0, -1, -1}, {0, 0, 9, 1}, {2, 0, -1, -1}}, (byte) -1, null);
      assertSame(digits[0], digits[1]);
      assertEquals(0x9cc96e, centre(digits[0])); // palette 6, colour 1
      assertEquals("style unit 9 variant 1", 0x22e6e7, centre(digits[2]));
      assertEquals("block 2: colour 3", 0x6fc98a, centre(digits[3]));
      assertEquals("a sprite pack below 10 is /0N", 32, GameCanvas.loadImagesFromPack((byte) 3, new Image[1], new short[] {0},
            new short[][] {{0, 0, -1, -1}}, (byte) -1, null)[0].getWidth());
   }

   @Test
   public void sineCosineAndAngleCoverEveryQuadrant() {
      assertEquals(-500, GameCanvas.cos(120));
      assertEquals(-500, GameCanvas.sin(210));
      assertEquals(500, GameCanvas.cos(-60));
      for (int a = 0; a < 360; a += 2) {
         assertEquals(a, GameCanvas.angleOf(GameCanvas.cos(a), GameCanvas.sin(a)));
      }
   }

   private static void rank(int mode, int game, long[] values, int[] bonus, int[] extra, long[] totals) throws Exception {
      int n = values.length;
      GameEngine.playerCount = (byte) n;
      GameEngine.gameMode = (byte) mode;
      GameEngine.gameType = (byte) game;
      GameEngine.roundResults = values;
      GameEngine.boardBonuses = bonus;
      GameEngine.penalties = extra;
      GameEngine.playerTotals = totals;
      field("gameRanking").set(null, new byte[n][n]);
      field("totalRanking").set(null, new byte[n][n]);
      field("gamePoints").set(null, new int[n]);
      field("pointsWithBonus").set(null, new int[n]);
      field("roundPoints").set(null, new int[n]);
      field("newTotals").set(null, new long[n]);
      call("computeScores");
   }

   @Test
   public void resultsRankTiesTogetherLeaveGapsAndAddBonuses() throws Exception {
      // player 1 first, 0 and 2 tied second, 3 scored nothing; 0 has bonus +20, 2 has x1.5, 3 a penalty
      rank(0, 0, new long[] {30, 50, 30, 0}, new int[] {1, -1, 4, -1}, new int[] {0, 0, 0, -5}, new long[] {100, 0, 0, 0});
      byte[][] grid = (byte[][]) field("gameRanking").get(null);
      assertArrayEquals(new byte[] {1, -1, -1, -1}, grid[0]);
      assertArrayEquals(new byte[] {0, 2, -1, -1}, grid[1]);
      assertArrayEquals("the tie leaves the third place empty", new byte[] {-1, -1, -1, -1}, grid[2]);
      assertArrayEquals(new byte[] {3, -1, -1, -1}, grid[3]);
      assertArrayEquals(new int[] {45, 50, 37, -5}, (int[]) field("roundPoints").get(null));
      assertArrayEquals(new long[] {145, 50, 37, -5}, (long[]) field("newTotals").get(null));
      assertEquals("the new totals order the second ranking", 0, ((byte[][]) field("totalRanking").get(null))[0][0]);

      rank(0, 4, new long[] {700, 500}, new int[] {-1, -1}, new int[2], new long[2]); // game 4: lower time wins
      assertArrayEquals(new int[] {0, 50}, (int[]) field("roundPoints").get(null));
      assertArrayEquals("times put back", new long[] {700, 500}, GameEngine.roundResults);

      rank(2, 0, new long[] {40, 10, 40, 10}, new int[] {-1, -1, -1, -1}, new int[4], new long[4]); // teams 0+2, 1+3
      grid = (byte[][]) field("gameRanking").get(null);
      assertArrayEquals("teams are ranked without gaps", new byte[] {1, 3, -1, -1}, grid[1]);
      assertArrayEquals(new int[] {50, 0, 50, 0}, (int[]) field("roundPoints").get(null));

      assertEquals("game 0 counts 100 a point", 700, GameCanvas.toScaledValue(7, (byte) 0));
      assertEquals(7, GameCanvas.toScaledValue(7, (byte) 3));
   }
}
