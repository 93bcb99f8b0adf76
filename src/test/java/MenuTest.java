/*
 * Drives the main menu with key presses and checks the scene and the selection after each step.
 * The tests run in name order on one game that is started once, so each test begins where the
 * previous one left the menu: the root scene 0 with selection 0. A default uncaught-exception
 * handler stores any throwable from another thread, and press checks it after every batch, so a
 * dead game thread fails the test at once.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The main menu (mn1) driven with keys. A scene is GameCanvas.currentScene, the cell's
 * selection GameEngine.selectedIndex (kept in the cell at sceneCells[cell][1]).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

   @ClassRule
   public static final Timeout LIMIT = Timeout.seconds(120);

   /**
    * Written by the handler on the thread that died and read on the test thread; volatile makes
    * that write visible here.
    */
   private static volatile Throwable crash;

   @BeforeClass
   public static void toMainMenu() throws Exception {
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
      GameRun.toMainMenu();
   }

   private static void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         GameRun.press(key);
      }
      assertNull("the game thread died", crash);
   }

   private static void assertScene(int scene, int selection) {
      assertEquals("scene", scene, GameCanvas.currentScene);
      assertEquals("selection", selection, GameEngine.selectedIndex);
   }

   @Test
   public void a_movesIntoTheSoundOptionAndBacksOut() throws Exception {
      assertScene(0, 0);
      // Two RIGHT presses from 0 reach 2.
      press(GameRun.RIGHT, 2);
      assertScene(0, 2);
      // The scene's cell holds the same selection as the global index.
      assertEquals("the cell keeps its selection", 2, GameCanvas.sceneCells[0][1]);
      press(GameRun.SELECT, 1);
      assertScene(3, 0);
      press(GameRun.RIGHT, 1);
      press(GameRun.SELECT, 1);
      assertEquals(13, GameCanvas.currentScene);
      // Each SOFT_RIGHT backs out one level, and the selection comes back as 0 rather than the
      // entry that was left.
      press(GameRun.SOFT_RIGHT, 1);
      assertScene(3, 0);
      press(GameRun.SOFT_RIGHT, 1);
      assertScene(0, 0);
   }

   @Test
   public void b_rowSelectionWrapsAndSkipsTheContinueEntryWithoutASave() throws Exception {
      // The row wraps: LEFT from 0 gives 5, and RIGHT twice from 5 goes 5 to 0 to 1.
      press(GameRun.LEFT, 1);
      assertScene(0, 5);
      press(GameRun.RIGHT, 2);
      assertScene(0, 1);
      press(GameRun.SELECT, 1);
      assertScene(8, 0);
      // With no save, RIGHT from 0 skips entry 1 and lands on 2, and LEFT from 2 returns to 0.
      press(GameRun.RIGHT, 1);
      assertScene(8, 2);
      press(GameRun.LEFT, 1);
      assertScene(8, 0);
      press(GameRun.SOFT_RIGHT, 1);
      assertScene(0, 0);
   }

   @Test
   public void c_scrollingTextAndTargetScoreCellsTakeUpAndDown() throws Exception {
      // LEFT twice from 0 gives 5, then 4, which opens scene 5.
      press(GameRun.LEFT, 2);
      press(GameRun.SELECT, 1);
      assertEquals("about", 5, GameCanvas.currentScene);
      int top = GameEngine.textTop;
      press(GameRun.DOWN, 1);
      // DOWN moves the text up by one row height, and UP restores it exactly.
      assertEquals("scrolled one row", top - GameEngine.textRowHeight, GameEngine.textTop);
      press(GameRun.UP, 1);
      assertEquals(top, GameEngine.textTop);
      press(GameRun.SOFT_RIGHT, 1);

      press(GameRun.RIGHT, 1);
      press(GameRun.SELECT, 2);
      press(GameRun.SELECT, 1);
      // Presses SELECT until the carousel (scene 10) is left; the bound of 20 stops a stuck
      // carousel from looping forever, and the next assert then fails.
      for (int i = 0; i < 20 && GameCanvas.currentScene == 10; i++) {
         press(GameRun.SELECT, 1);
      }
      assertScene(11, 0);
      press(GameRun.SELECT, 1);
      assertEquals("target score", 6, GameCanvas.currentScene);
      assertEquals(500, GameCanvas.targetScore);
      // The score starts at 500 and steps by 100. Five UP presses reach 1000, and the sixth stays
      // at 1000, so the value is capped. One DOWN then gives 900.
      press(GameRun.UP, 6);
      assertEquals(1000, GameCanvas.targetScore);
      press(GameRun.DOWN, 1);
      assertEquals(900, GameCanvas.targetScore);
      press(GameRun.SOFT_RIGHT, 1);
      assertEquals(11, GameCanvas.currentScene);
   }
}
