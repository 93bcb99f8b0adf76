/*
 * Switches sound and vibration through the option scenes with key presses. After each change it
 * checks the flags, the menu music player and the bytes of record 1. It then reruns the start-up
 * in the same JVM to see the stored values read back. A default handler records crashes on other
 * threads, and press checks for them after each batch.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Sound and vibration switched in the options, kept in record 1 and read back by
 * a later start, which goes past the first-run options.
 */
public class OptionsTest {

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
    * Reads every byte the loaded record stream reports as available.
    */
   private static byte[] record(int id) throws Exception {
      ByteArrayInputStream in = GameCanvas.loadRecord(id);
      byte[] data = new byte[in.available()];
      in.read(data);
      return data;
   }

   /**
    * Music counts as playing only when the global flag, current track 0 and that player's STARTED
    * state all agree.
    */
   private static boolean musicPlaying() {
      Player music = GameCanvas.soundPlayers[0];
      return GameCanvas.playing && GameCanvas.currentPlayer == 0 && music != null && music.getState() == Player.STARTED;
   }

   @Test
   public void soundAndVibrationAreSavedInRecordOneAndReadBackByALaterStart() throws Exception {
      assertFalse("first run: sound left off", GameCanvas.playerEnabled);
      assertFalse(musicPlaying());
      // From the root: RIGHT twice reaches options (entry 2), and RIGHT then SELECT opens the
      // sound scene, which shows off as selection 1.
      press(GameRun.RIGHT, GameRun.RIGHT, GameRun.SELECT, GameRun.RIGHT, GameRun.SELECT);
      assertEquals("sound scene shows off", 1, GameEngine.selectedIndex);
      // Turning sound on sets only the middle byte of the record, and the menu music starts.
      press(GameRun.LEFT, GameRun.SELECT);
      assertTrue(GameCanvas.playerEnabled);
      assertTrue("the menu music starts", musicPlaying());
      assertArrayEquals(new byte[] {0, 1, 0}, record(1));

      // Turning vibration on sets only the third byte.
      press(GameRun.RIGHT, GameRun.RIGHT, GameRun.SELECT, GameRun.LEFT, GameRun.SELECT);
      assertTrue(GameEngine.vibrateEnabled);
      assertArrayEquals(new byte[] {0, 1, 1}, record(1));

      // Sound off clears the middle byte again and leaves the vibration byte at 1.
      press(GameRun.RIGHT, GameRun.SELECT, GameRun.RIGHT, GameRun.SELECT);
      assertFalse(GameCanvas.playerEnabled);
      assertFalse("the menu music stops", musicPlaying());
      assertArrayEquals(new byte[] {0, 0, 1}, record(1));

      // A later start in this JVM: the start-up runs again from its first state (2), with other
      // values in memory; the record store keeps record 1.
      GameCanvas.playerEnabled = true;
      GameEngine.vibrateEnabled = false;
      GameEngine.nextState = 2;
      // Waits first for the menu state (17) to be left, so that the next wait cannot pass on the
      // menu that is already shown.
      GameRun.waitFor("the start-up", 5, () -> GameEngine.nextState != 17);
      GameRun.waitFor("the main menu", 30, () -> GameEngine.nextState == 17 && GameEngine.panelType == 1);
      assertFalse("sound read back", GameCanvas.playerEnabled);
      assertTrue("vibration read back", GameEngine.vibrateEnabled);
      // The flag is private, so it is read by reflection.
      Field firstStart = GameEngine.class.getDeclaredField("firstStart");
      firstStart.setAccessible(true);
      assertFalse("not a first run any more", firstStart.getBoolean(null));
      assertNull("the game thread died", crash);
   }
}
