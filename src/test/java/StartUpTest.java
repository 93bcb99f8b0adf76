/*
 * Starts the game, waits for the first-run options panel, goes on to the main menu, then checks
 * that loading filled a card slot and gave the font a positive ascent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartUpTest {

   @Test
   public void reachesTheMainMenuThroughSplashFirstRunOptionsAndLoading() throws Exception {
      GameRun.start();
      GameRun.waitFor("the first-run options", 20, () -> GameEngine.nextState == 17 && GameEngine.panelType == 0);
      GameRun.toMainMenu();
      assertNotNull("the characters are built during loading", GameEngine.cardArray[3]);
      assertTrue("the font is loaded", GameCanvas.getAscent() > 0);
   }
}
