import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Each of the 14 mini-games entered through the program's own flow (the one-player game list of
 * the main menu; games 1 and 4, which only the party plays, through the party board) and played
 * with its keys: the game's own state must answer them while the loop runs on.
 */
public class GamesTest {

   /**
    * Collects the uncaught errors of the game thread. It is copy-on-write because that thread adds
    * to it while the test thread reads it.
    */
   private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

   private static void key(int code) throws Exception {
      M.canvas.keyPressed(code);
      Thread.sleep(100);
      M.canvas.keyReleased(code);
      Thread.sleep(60);
   }

   private static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
      GameRun.waitFor(what, seconds, () -> {
         // Every wait fails at once if the game thread has died, rather than running on to its
         // timeout.
         assertTrue("the game thread died: " + crashes, crashes.isEmpty());
         return condition.call();
      });
   }

   /** A static field (most game state is private). */
   private static Object get(Class<?> c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   private static int num(String name) throws Exception {
      return ((Number) get(GameEngine.class, name)).intValue();
   }

   private static void choose(int index) throws Exception {
      // The cap of ten presses ends the search; the assertion then reports a menu that never
      // reached the index.
      for (int i = 0; i < 10 && GameEngine.selectedIndex != index; i++) {
         key(GameRun.RIGHT);
      }
      assertEquals(index, GameEngine.selectedIndex);
      key(GameRun.SELECT);
   }

   private static boolean inMenu(int scene) {
      return GameEngine.nextState == 17 && GameCanvas.enteredScene == scene;
   }

   private static void pickCharacter(int slot) throws Exception {
      // Each LEFT turns the carousel one slot. The next press waits until rotationState is 3, so
      // no press lands mid-turn.
      while (GameEngine.currentSlot != slot) {
         key(GameRun.LEFT);
         waitFor("the carousel to turn", 5, () -> GameEngine.rotationState == 3);
      }
      key(GameRun.SELECT);
   }

   /** Main menu -> one player -> new -> pictures -> character -> single game: the game list. */
   private static void toGameList() throws Exception {
      waitFor("the main menu", 10, () -> GameEngine.panelType == 1 && inMenu(0));
      choose(1);
      waitFor("new/continue", 5, () -> inMenu(8));
      choose(0);
      waitFor("the pictures", 5, () -> inMenu(1));
      choose(0);
      waitFor("the characters", 5, () -> inMenu(10) && GameEngine.rotationState == 3);
      key(GameRun.SELECT);
      waitFor("the carousel to close", 5, () -> GameEngine.currentSlot == 4 && GameEngine.rotationState == 3);
      key(GameRun.SELECT);
      waitFor("the play menu", 5, () -> inMenu(11));
      choose(2);
      waitFor("the game list", 5, () -> inMenu(9));
   }

   /** Main menu -> party -> two characters -> target score -> the board draws gameType. */
   private static void toPartyGame(int gameType) throws Exception {
      waitFor("the main menu", 10, () -> GameEngine.panelType == 1 && inMenu(0));
      choose(0);
      waitFor("the pictures", 5, () -> inMenu(2));
      choose(0);
      waitFor("the characters", 5, () -> inMenu(10) && GameEngine.rotationState == 3);
      pickCharacter(0);
      pickCharacter(1);
      pickCharacter(4);
      waitFor("the play menu", 5, () -> inMenu(11));
      choose(0);
      waitFor("the target score", 5, () -> inMenu(6));
      key(GameRun.SELECT);
      waitFor("the board", 5, () -> GameEngine.nextState == 10);
      key(GameRun.SELECT);
      waitFor("the board's draw", 5, () -> GameEngine.titleText != 0 && (Byte) get(GameCanvas.class, "boardStep") == 1);
      GameEngine.gameType = (byte) gameType;   // the stand-in board draws at random: it draws this game
      GameEngine.gameMode = 0;
      key(GameRun.SELECT);
   }

   private static void toPlay() throws Exception {
      waitFor("ready", 10, () -> GameEngine.nextState == 25);
      key(GameRun.SELECT);
      // Before play (state 5) the game may show panels in states 1 or 9. Each is dismissed with
      // select until state 5 is reached.
      while (!(GameEngine.nextState == 12 && GameEngine.state == 5)) {
         waitFor("play", 10, () -> GameEngine.nextState == 12 && (GameEngine.state == 5 || GameEngine.state == 1 || GameEngine.state == 9));
         if (GameEngine.state != 5) {
            key(GameRun.SELECT);
         }
      }
   }

   private static void quit() throws Exception {
      key(GameRun.SOFT_RIGHT);
      waitFor("the pause menu", 5, () -> inMenu(0) && GameEngine.panelType == 2);
      choose(4);
      waitFor("the main menu", 10, () -> GameEngine.panelType == 1 && inMenu(0));
   }

   /** Fires, once the game is ready for it, until the game answers; at most three times. */
   private static void play(int game, Callable<Boolean> ready, Callable<Boolean> answered) throws Exception {
      // A fire pressed while the game is changing phase can go unanswered, so it is retried up to
      // three times. Each try polls for up to 500 ms.
      for (int i = 0; i < 3 && !answered.call(); i++) {
         waitFor("game " + game + " to take its key", 15, ready);
         key(GameRun.SELECT);
         for (int j = 0; j < 10 && !answered.call(); j++) {
            Thread.sleep(50);
         }
      }
      assertTrue("game " + game + " answers its fire key", answered.call());
   }

   @Test
   public void everyGameRunsAndAnswersItsKeys() throws Exception {
      // The handler is set before the game is entered so that any error on its thread reaches
      // crashes.
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
      GameRun.toMainMenu();
      int[] list = {0, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13};   // the games of the one-player list
      toGameList();
      for (int game : list) {
         // RIGHT steps through the list to the game's index. Games 1 and 4 are not in it.
         while (GameEngine.selectedIndex != game) {
            key(GameRun.RIGHT);
         }
         key(GameRun.SELECT);
         toPlay();
         assertEquals(game, GameEngine.gameType);
         assertEquals(3, GameEngine.gameMode);
         switch (game) {
            case 0:   // fire launches the flyer
               play(0, () -> num("phase") == 0, () -> num("phase") == 1);
               break;
            case 2:   // fire sends the bomb back from the character it sits on
               play(2, () -> num("phase") == 1, () -> num("phase") == 3);
               break;
            case 3:   // a press before the signal: out, with no score
               play(3, () -> !GameEngine.animating, () -> GameEngine.state >= 6);
               assertFalse(GameEngine.inPlay[0]);
               assertEquals(-1, GameEngine.roundResults[0]);
               break;
            case 5:   // fire drops the crate
            case 11:  // fire starts the meter's throw
               play(game, () -> !GameEngine.animating && !(Boolean) get(GameEngine.class, "animating2"), () -> GameEngine.animating);
               break;
            case 6:   // fire drops the first ball
               play(6, () -> ((byte[]) get(GameEngine.class, "states"))[0] == 0, () -> ((byte[]) get(GameEngine.class, "states"))[0] != 0);
               break;
            case 7:   // fire while the gauge is inside the red range: the lift goes one pose up
               play(7, () -> GameEngine.activeIdx > num("hintY") + 3 && GameEngine.activeIdx < num("hintY") + num("bottomHalf") - 3,
                     () -> num("poseIndex") == 1);
               break;
            case 8:   // fire stops the swinging meter
               play(8, () -> !GameEngine.animating, () -> GameEngine.animating);
               break;
            case 9:   // fire buzzes in: the player picks on the carousel
               play(9, () -> num("phase") == 1, () -> GameEngine.state == 8);
               break;
            case 10:  // the objects to count fly (its keys come after them: PartyTest guesses)
               waitFor("the objects", 5, () -> GameEngine.activeIdx > 3);
               break;
            case 12:  // fire in the catch window
               play(12, () -> num("drawState") == 1, () -> num("drawState") == 0);
               break;
            case 13:  // fire pushes the ball up
               int lift = num("stopY");
               play(13, () -> num("phase") == 0, () -> num("stopY") != lift);
               break;
         }
         // States 5 and 8 mean the game is still running, so it is left through the pause menu.
         // Otherwise it has ended at the record panel (state 10).
         if (GameEngine.state == 5 || GameEngine.state == 8) {
            quit();
            // Game 13 is the last in the list. The party games that follow start from the main
            // menu, so the list is not reopened.
            if (game != 13) {
               toGameList();
            }
         } else {
            waitFor("the record panel", 10, () -> GameEngine.state == 10);
            key(GameRun.SOFT_RIGHT);
            waitFor("the game list", 5, () -> inMenu(9));
         }
      }
      toPartyGame(4);
      toPlay();
      assertEquals(4, GameEngine.gameType);
      play(4, () -> num("phase") == 1 && num("subState") == 1, () -> num("subState") == 2);   // fire stops the roulette
      quit();
      toPartyGame(1);
      toPlay();
      assertEquals(1, GameEngine.gameType);
      // The pile's count before fire; taking from the pile lowers activeIdx.
      int pile = GameEngine.activeIdx;
      play(1, () -> num("phase") == 1, () -> GameEngine.activeIdx < pile);   // fire takes from the pile
   }
}
