import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

/**
 * Starts the MIDlet M once per test JVM in MicroEmulator's headless host (memory record store, the
 * 240 x 320 phone of src/main/resources/device) and drives it with key presses, as the phone does.
 */
final class GameRun {

   static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

   private static boolean started;

   static synchronized void start() {
      // Headless.main may run only once per JVM. The synchronized flag makes every test class
      // share one MIDlet.
      if (!started) {
         org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device", "device/device.xml", "M"});
         started = true;
      }
   }

   /** Waits until the condition holds, failing after the given seconds. */
   static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (!condition.call()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   /** A key held for a few frames, then released. */
   static void press(int key) throws Exception {
      M.canvas.keyPressed(key);
      // Each half of the press lasts 150 ms so the loop sees the key held, and then released,
      // before the next press.
      Thread.sleep(150);
      M.canvas.keyReleased(key);
      Thread.sleep(150);
   }

   /** From the start to the main menu: the first-run options are confirmed with select. */
   static void toMainMenu() throws Exception {
      start();
      // The first-run panel (type 0) may come up more than once. Each one is confirmed with select
      // until the main menu (type 1) shows.
      while (!(GameEngine.nextState == 17 && GameEngine.panelType == 1)) {
         waitFor("a menu", 30, () -> GameEngine.nextState == 17);
         if (GameEngine.panelType == 0) {
            press(SELECT);
         }
      }
   }
}
