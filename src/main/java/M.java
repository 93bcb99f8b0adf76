import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full screen and runs its loop on a thread of its own.
 */
public final class M extends MIDlet {

   public static M midlet;
   public static GameCanvas canvas;

   public M() {
      midlet = this;
   }

   protected void startApp() {
      // startApp runs again after every pauseApp, so the canvas and its loop thread are made only
      // on the first call; later calls resume that same loop.
      if (canvas == null) {
         canvas = new GameCanvas(Display.getDisplay(this));
         Display.getDisplay(this).setCurrent(canvas);
         new Thread(canvas).start();
      } else {
         GameCanvas.resume();
      }
   }

   protected void pauseApp() {
      GameCanvas.pause();
   }

   protected void destroyApp(boolean unconditional) {
      GameCanvas.stopRunning();
      GameEngine.releaseSound();
   }

   // The exit from the menu: the loop stops, the players are released and the MIDlet ends.
   public static void shutdown() {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }
}
