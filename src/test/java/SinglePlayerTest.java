/*
 * Runs one-player flows in name order on one shared game: a starts a run, b saves it from the
 * pause menu and quits, c plays a single game through its quest screen, d continues the run saved
 * in b, and e calls the private save and load methods by reflection on set values. Record 2 is
 * checked field by field: the character byte, the total as a long, the stage index byte, one byte
 * per stage, the unlock boolean, and nothing after that. Record 3 holds the high score, with 500
 * as the default when it is missing or too short.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The one-player run started from the menu, saved from the pause menu (record 2)
 * and continued, the quest after a single game, and the high score record (record 3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {

   @ClassRule
   public static final Timeout LIMIT = Timeout.seconds(120);

   private static volatile Throwable crash;

   @BeforeClass
   public static void toMainMenu() throws Exception {
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
      GameRun.toMainMenu();
   }

   private static void press(int... keys) throws Exception {
      for (int key : keys) {
         GameRun.press(key);
      }
      assertNull("the game thread died", crash);
   }

   private static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
      GameRun.waitFor(what, seconds, condition);
      assertNull("the game thread died", crash);
   }

   /** From the root: new/continue, new, the first picture, then through the character carousel. */
   private static void toPlayScene() throws Exception {
      // From the root: RIGHT to entry 1, then SELECT into scene 8, SELECT on new, and SELECT on
      // the first picture. The carousel (scene 10) then takes SELECT until it is left, with at
      // most 20 presses.
      press(GameRun.RIGHT, GameRun.SELECT, GameRun.SELECT, GameRun.SELECT);
      for (int i = 0; i < 20 && GameCanvas.currentScene == 10; i++) {
         press(GameRun.SELECT);
      }
      assertEquals(11, GameCanvas.currentScene);
   }

   /**
    * Waits for the instructions (25), confirms them, then waits for the play phase 5.
    */
   private static void play() throws Exception {
      waitFor("the instructions", 15, () -> GameEngine.nextState == 25);
      press(GameRun.SELECT);
      waitFor("play", 15, () -> GameEngine.nextState == 12 && GameEngine.state == 5);
   }

   /**
    * Calls a private static no-argument GameEngine method and returns its result, which is a
    * Boolean for the save and the check.
    */
   private static Object call(String method) throws Exception {
      Method m = GameEngine.class.getDeclaredMethod(method);
      m.setAccessible(true);
      return m.invoke(null);
   }

   @Test
   public void a_menuActionSixStartsTheRun() throws Exception {
      toPlayScene();
      // Entry 1 of scene 11 starts a run at the first saved stage.
      press(GameRun.RIGHT, GameRun.SELECT);
      assertEquals("one-player", 1, GameEngine.onePlayer);
      assertEquals("play mode 3", 3, GameEngine.gameMode);
      assertEquals("a run", 1, GameEngine.runMode);
      assertEquals(1, GameEngine.playerCount);
      assertEquals("the first stage", 0, GameEngine.savedStageIndex);
      assertEquals(GameEngine.savedStages[0], GameEngine.gameType);
      play();
      assertEquals(0, GameEngine.activeSlot);
   }

   @Test
   public void b_theRunIsSavedFromThePauseMenu() throws Exception {
      // Opens the pause menu at entry 0; LEFT wraps to the save entry.
      press(GameRun.SOFT_RIGHT, GameRun.LEFT, GameRun.SELECT);
      assertEquals("the saved screen", 2, GameCanvas.currentScene);
      // Reads the record in the order it was written; the zero available count at the end proves
      // that nothing trails.
      DataInputStream in = new DataInputStream(GameCanvas.loadRecord(2));
      assertEquals(GameEngine.playerCharacters[0], in.readByte());
      assertEquals(GameEngine.playerTotals[0], in.readLong());
      assertEquals(GameEngine.savedStageIndex, in.readByte());
      for (byte stage : GameEngine.savedStages) {
         assertEquals(stage, in.readByte());
      }
      assertEquals(GameEngine.unlockFlag, in.readBoolean());
      assertEquals(0, in.available());
      // Leaves the saved screen for the pause menu, then four RIGHT presses reach quit, as in the
      // pause tests.
      press(GameRun.SELECT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.SELECT);
      waitFor("the main menu", 15, () -> GameEngine.nextState == 17 && GameEngine.panelType == 1);
   }

   @Test
   public void c_aSingleGameEndsInTheQuestWhichPlaysItAgainOrLeavesForTheGameList() throws Exception {
      toPlayScene();
      // LEFT from entry 0 of scene 11 wraps to the game list, scene 9.
      press(GameRun.LEFT, GameRun.SELECT);
      assertEquals("the game list", 9, GameCanvas.currentScene);
      while (GameEngine.selectedIndex != 3) {
         press(GameRun.RIGHT);
      }
      press(GameRun.SELECT);
      assertEquals(3, GameEngine.gameType);
      assertEquals("a single game", 0, GameEngine.runMode);
      play();
      // In game 3, SELECT ends the turn.
      press(GameRun.SELECT);
      // The quest is phase 10 while nextState stays at 12 (play).
      waitFor("the quest", 15, () -> GameEngine.state == 10);
      assertEquals(12, GameEngine.nextState);
      assertTrue("the game's score", GameEngine.roundResults[0] >= 0);
      // SELECT on the quest replays the same game and resets its score to -1, which means no score
      // yet.
      press(GameRun.SELECT);
      assertNotEquals(10, GameEngine.state);
      assertEquals("no score yet", -1, GameEngine.roundResults[0]);
      assertEquals(3, GameEngine.gameType);
      waitFor("play again", 15, () -> GameEngine.state == 5);
      press(GameRun.SELECT);
      waitFor("the quest", 15, () -> GameEngine.state == 10);
      // SOFT_RIGHT leaves the quest for the game list in the menu.
      press(GameRun.SOFT_RIGHT);
      waitFor("the game list", 15, () -> GameEngine.nextState == 17 && GameEngine.panelType == 1);
      assertEquals(9, GameCanvas.currentScene);
   }

   @Test
   public void d_theSavedRunIsContinuedFromTheNewContinueScene() throws Exception {
      press(GameRun.SOFT_RIGHT, GameRun.SOFT_RIGHT, GameRun.SOFT_RIGHT);
      assertEquals(0, GameCanvas.currentScene);
      // With the save from b present, RIGHT in scene 8 stops at continue (1) instead of skipping
      // to 2.
      press(GameRun.RIGHT, GameRun.SELECT, GameRun.RIGHT);
      assertEquals("continue is open with a save", 1, GameEngine.selectedIndex);
      press(GameRun.SELECT);
      assertEquals("the saved stage", 0, GameEngine.savedStageIndex);
      assertEquals(GameEngine.savedStages[0], GameEngine.gameType);
      assertEquals("a run", 1, GameEngine.runMode);
      waitFor("the instructions", 15, () -> GameEngine.nextState == 25);
   }

   @Test
   public void e_gameStateAndHighScoreRecordsReadBackEveryField() throws Exception {
      GameEngine.playerCharacters[0] = 2;
      // 123456789012 does not fit in 32 bits, so it proves that the whole long is stored.
      GameEngine.playerTotals[0] = 123456789012L;
      GameEngine.savedStageIndex = 5;
      GameEngine.unlockFlag = true;
      // Copied because savedStages is set to null before the load.
      byte[] stages = GameEngine.savedStages.clone();
      assertEquals(Boolean.TRUE, call("saveGameState"));
      assertEquals(Boolean.TRUE, call("hasGameState"));
      // Clearing every field means the load must supply each one.
      GameEngine.playerCharacters[0] = 0;
      GameEngine.playerTotals[0] = 0;
      GameEngine.savedStageIndex = 0;
      GameEngine.savedStages = null;
      GameEngine.unlockFlag = false;
      GameEngine.gameType = 0;
      call("loadGameState");
      assertEquals(2, GameEngine.playerCharacters[0]);
      assertEquals(123456789012L, GameEngine.playerTotals[0]);
      assertEquals(5, GameEngine.savedStageIndex);
      assertArrayEquals(stages, GameEngine.savedStages);
      // The game is taken from the stage at the loaded index, 5.
      assertEquals("the saved stage's game", stages[5], GameEngine.gameType);
      assertTrue(GameEngine.unlockFlag);

      // With no record 3 saved yet, the load gives the default of 500.
      assertEquals("no record 3 yet: the default", 500, GameEngine.highScore);
      GameEngine.highScore = 700;
      GameEngine.saveHighScore();
      GameEngine.highScore = 0;
      call("loadHighScore");
      assertEquals(700, GameEngine.highScore);
      // A one-byte record 3 is too short to read, so the load falls back to 500.
      ByteArrayOutputStream shortRecord = new ByteArrayOutputStream();
      shortRecord.write(1);
      GameCanvas.saveRecord(3, shortRecord);
      call("loadHighScore");
      assertEquals("an unreadable record gives the default", 500, GameEngine.highScore);
   }
}
