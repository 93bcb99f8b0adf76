/*
 * Pauses play by hiding the canvas and by the right soft key, resumes and quits from the pause
 * menu, and exits from the main menu. The tests share one game in name order: a starts play, b
 * quits the game that a left running, c relies on the phase that b left behind, and z runs last
 * because the exit ends the MIDlet. loopHolds treats the loop as stopped when currentTime does not
 * move over 300 ms.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * The game paused by hiding the canvas and with the right soft key,
 * resumed and quit from the pause menu (mn2), and the exit from the main menu (last: it ends the
 * MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndExitTest {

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

   /**
    * Allows 15 seconds and then checks for a crash on another thread.
    */
   private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      GameRun.waitFor(what, 15, condition);
      assertNull("the game thread died", crash);
   }

   private static boolean inPauseMenu() {
      return GameEngine.nextState == 17 && GameEngine.panelType == 2;
   }

   /**
    * A running loop updates currentTime within 300 ms; an unchanged value means the loop is held.
    */
   private static boolean loopHolds() throws Exception {
      long frame = GameCanvas.currentTime;
      Thread.sleep(300);
      return frame == GameCanvas.currentTime;
   }

   @Test
   public void a_hidingTheCanvasInPlayHoldsTheLoopAndResumeReturnsToTheSamePlace() throws Exception {
      // One-player run: new, first picture, the carousel, then the run entry (action 6).
      press(GameRun.RIGHT, GameRun.SELECT, GameRun.SELECT, GameRun.SELECT);
      // Presses SELECT through the carousel (scene 10), with at most 20 presses.
      for (int i = 0; i < 20 && GameCanvas.currentScene == 10; i++) {
         press(GameRun.SELECT);
      }
      press(GameRun.RIGHT, GameRun.SELECT);
      waitFor("the instructions", () -> GameEngine.nextState == 25);
      press(GameRun.SELECT);
      waitFor("play", () -> GameEngine.nextState == 12 && GameEngine.state == 5);
      // Captured so the resume can be shown to keep the same game and the same player object.
      int gameType = GameEngine.gameType;
      Actor player = GameEngine.player;
      // Hiding during play both holds the loop and sets nextState to 16, which asks for the pause
      // menu.
      M.canvas.hideNotify();
      assertTrue("the loop holds", loopHolds());
      assertEquals("the pause menu is asked for", 16, GameEngine.nextState);
      M.canvas.showNotify();
      // After the gap, the first frame must count as no time; the flag clears once that frame has
      // run.
      assertTrue("the next frame is to count as no time", GameCanvas.restartRequested);
      waitFor("the pause menu", PauseAndExitTest::inPauseMenu);
      assertFalse("that frame came", GameCanvas.restartRequested);
      // The first pause entry resumes play in the same phase.
      press(GameRun.SELECT);
      assertEquals(12, GameEngine.nextState);
      assertEquals(5, GameEngine.state);
      assertEquals(gameType, GameEngine.gameType);
      assertSame("the game is not loaded again", player, GameEngine.player);
   }

   @Test
   public void b_rightSoftKeyInPlayOpensThePauseMenuAndQuitReturnsToTheMainMenu() throws Exception {
      press(GameRun.SOFT_RIGHT);
      assertTrue(inPauseMenu());
      assertEquals(0, GameCanvas.currentScene);
      // Four RIGHT presses reach entry 4, which quits.
      press(GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.SELECT);
      waitFor("the main menu", () -> GameEngine.nextState == 17 && GameEngine.panelType == 1);
      assertEquals(0, GameCanvas.currentScene);
      // The private sprites field is read by reflection; null shows that the game was released.
      Field sprites = GameEngine.class.getDeclaredField("sprites");
      sprites.setAccessible(true);
      assertNull("the game is released", sprites.get(null));
   }

   @Test
   public void c_hidingTheCanvasOutsidePlayOnlyHoldsTheLoop() throws Exception {
      // The quit leaves phase 5, but since the menu state is 17, hiding only holds the loop and
      // opens no pause menu.
      assertEquals("the quit game's phase is still one that pauses", 5, GameEngine.state);
      M.canvas.hideNotify();
      assertTrue("the loop holds", loopHolds());
      assertFalse(GameEngine.pauseShown);
      M.canvas.showNotify();
      assertFalse("the loop runs again", loopHolds());
      assertEquals(17, GameEngine.nextState);
      assertEquals("no pause menu", 1, GameEngine.panelType);
   }

   @Test
   public void z_exitFromTheMainMenuStopsTheLoopReleasesThePlayersAndDestroysTheMidlet() throws Exception {
      assertNotNull(GameCanvas.soundPlayers[0]);
      press(GameRun.LEFT, GameRun.SELECT);
      // Waits until the running flag is false and the time has also stopped moving.
      waitFor("the loop to end", () -> !GameCanvas.running && loopHolds());
      // Searches every live thread's stack for GameCanvas.run to prove the loop thread has ended.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
         for (StackTraceElement e : t.getStackTrace()) {
            assertFalse("the loop thread ended", e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"));
         }
      }
      for (Object p : GameCanvas.soundPlayers) {
         assertNull("players released", p);
      }
      // The MIDlet bridge no longer reports this MIDlet as current.
      assertNotSame("the MIDlet is destroyed", M.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
   }
}
