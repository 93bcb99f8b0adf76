import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * A two-player party from the main menu (target score 100) through the board, instructions,
 * ready, play, banners and results to the ending screen and back; its sound (MMAPI players: in
 * the headless host MIDI players are created but cannot open a line, so they only keep their
 * state) and vibration (the device's vibrate is recorded) follow the options.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {

   /**
    * These lists are written by the game thread and the device proxy while the test thread reads
    * them, hence copy-on-write lists.
    */
   private static final List<Integer> vibrations = new CopyOnWriteArrayList<>();
   private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();
   /** The player who scores each round (the other one fails), and the totals before the round. */
   private static int winner;
   private static long[] before;

   private static void key(int code) throws Exception {
      M.canvas.keyPressed(code);
      // The key is held for 100 ms and then released, with a 60 ms gap before the next key.
      Thread.sleep(100);
      M.canvas.keyReleased(code);
      Thread.sleep(60);
   }

   private static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
      GameRun.waitFor(what, seconds, () -> {
         // Every poll also fails at once if any thread has died.
         assertTrue("the game thread died: " + crashes, crashes.isEmpty());
         return condition.call();
      });
   }

   private static Object field(Class<?> c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   private static int num(Class<?> c, String name) throws Exception {
      return ((Number) field(c, name)).intValue();
   }

   private static boolean inMenu(int scene) {
      return GameEngine.nextState == 17 && GameCanvas.enteredScene == scene;
   }

   private static void choose(int index) throws Exception {
      // Presses RIGHT at most 10 times to reach the entry; the assert fails if it cannot be
      // reached.
      for (int i = 0; i < 10 && GameEngine.selectedIndex != index; i++) {
         key(GameRun.RIGHT);
      }
      assertEquals(index, GameEngine.selectedIndex);
      key(GameRun.SELECT);
   }

   /** The tracks whose MMAPI player is STARTED. */
   private static List<Integer> started() {
      List<Integer> started = new ArrayList<>();
      for (int i = 0; i < GameCanvas.soundPlayers.length; i++) {
         Player p = GameCanvas.soundPlayers[i];
         if (p != null && p.getState() == Player.STARTED) {
            started.add(i);
         }
      }
      return started;
   }

   /** The points a player gets for a round: rank points changed by his board bonus (boardBonuses). */
   private static long points(int player, int rankPoints) {
      int bonus = GameEngine.boardBonuses[player];
      // -1 means no bonus. Indexes below pointSteps.length add a step; higher ones multiply in
      // tenths with truncation, so 50 with a multiplier of 13 gives 65.
      if (bonus == -1) {
         return rankPoints;
      }
      if (bonus < GameEngine.pointSteps.length) {
         return rankPoints + GameEngine.pointSteps[bonus];
      }
      return rankPoints * GameEngine.bonusMultipliers[bonus - GameEngine.pointSteps.length] / 10;
   }

   /** On the board: draws the next game (the stand-in board draws at random: it draws gameType). */
   private static void drawOnBoard(int gameType) throws Exception {
      waitFor("the board", 10, () -> GameEngine.nextState == 10);
      // The totals are copied before the round so results() can check exactly what the round
      // added.
      before = GameEngine.playerTotals.clone();
      key(GameRun.SELECT);
      // boardStep 1 means the draw is running. gameType is overwritten during the draw so the next
      // SELECT lands on the chosen game.
      waitFor("the board's draw", 5, () -> num(GameCanvas.class, "boardStep") == 1);
      GameEngine.gameType = (byte) gameType;
      GameEngine.gameMode = 0;
      key(GameRun.SELECT);
      // The instructions (11) may be passed straight on to ready (25).
      waitFor("the instructions", 5, () -> GameEngine.nextState == 11 || GameEngine.nextState == 25);
      waitFor("ready", 5, () -> GameEngine.nextState == 25);
      key(GameRun.SELECT);
      waitFor("play", 5, () -> GameEngine.nextState == 12);
   }

   /**
    * Plays a round of game 3 (the winner presses after the signal, the other before it) or game 10
    * (the winner guesses the count, the other two off) to its final banner; atPlay runs once, when
    * the game is first being played.
    */
   private static List<Integer> playRound(Callable<Void> atPlay) throws Exception {
      List<Integer> phases = new ArrayList<>();
      boolean playing = false;
      long end = System.currentTimeMillis() + 60000;
      while (GameEngine.nextState == 12 && GameEngine.state != 7) {
         assertTrue("the game thread died: " + crashes, crashes.isEmpty());
         assertTrue("the round ends within a minute: " + phases, System.currentTimeMillis() < end);
         int state = GameEngine.state;
         // Each state is recorded once per run of equal values, so the list shows the order of
         // phases.
         if (phases.isEmpty() || phases.get(phases.size() - 1) != state) {
            phases.add(state);
         }
         if (state == 1 || state == 9) {   // the summary of who plays
            key(GameRun.SELECT);
         } else if (state == 5 && !playing) {
            playing = true;
            atPlay.call();
         } else if (state == 5 && GameEngine.gameType == 3) {
            if (GameEngine.activeSlot == winner) {
               // The winner presses only after the signal (animating); the other player presses at
               // once, before the signal.
               waitFor("the signal", 12, () -> GameEngine.animating);
            }
            key(GameRun.SELECT);
            waitFor("the turn's end", 5, () -> GameEngine.state != 5);
         } else if (state == 5 && GameEngine.gameType == 10 && num(GameEngine.class, "phase") == 2) {
            int count = num(GameEngine.class, "jitter");
            // The winner guesses the exact count and the other player is two off, for example 3
            // gives 5 and 9 gives 7. The loop relies on RIGHT eventually reaching the guess.
            int guess = GameEngine.activeSlot == winner ? count : count < 8 ? count + 2 : count - 2;
            while (num(GameEngine.class, "guessedCount") != guess) {
               key(GameRun.RIGHT);
            }
            key(GameRun.SELECT);
            waitFor("the guess", 5, () -> GameEngine.state != 5 || num(GameEngine.class, "phase") == 3);
         } else {
            Thread.sleep(20);
         }
      }
      // Adds the state that ended the loop, normally the final banner 7.
      phases.add(GameEngine.state);
      return phases;
   }

   /** The results of a round: skip the count-up, check the totals, leave. */
   private static void results(long winnerScore, long loserScore) throws Exception {
      waitFor("the results", 10, () -> GameEngine.nextState == 19);
      assertEquals(winnerScore, GameEngine.roundResults[winner]);
      assertEquals(loserScore, GameEngine.roundResults[1 - winner]);
      key(GameRun.SOFT_RIGHT);
      // stageStep 24 is the ranking.
      waitFor("the ranking", 5, () -> num(GameCanvas.class, "stageStep") == 24);
      byte[][] ranks = (byte[][]) field(GameCanvas.class, "gameRanking");
      // Row 0 holds the first places; -1 fills the unused entry, so the winner is first alone.
      assertEquals("the round's winner ranks first, alone", "[" + winner + ", -1]", java.util.Arrays.toString(ranks[0]));
      // Copied before leaving, so the order shown on the ranking is what gets checked.
      byte[] order = ((byte[]) field(GameCanvas.class, "order")).clone();
      key(GameRun.SELECT);
      waitFor("the board or the ending", 10, () -> GameEngine.nextState == 9 || GameEngine.nextState == 10 || GameEngine.nextState == 22);
      // The winner earns 50 rank points and the loser 0, each changed by his own board bonus.
      assertEquals(before[winner] + points(winner, 50), GameEngine.playerTotals[winner]);
      assertEquals(before[1 - winner] + points(1 - winner, 0), GameEngine.playerTotals[1 - winner]);
      assertTrue("the totals are shown in order", GameEngine.playerTotals[order[0]] >= GameEngine.playerTotals[order[1]]);
   }

   @Test
   public void a_partyFromTheMainMenuPlaysARoundWithSoundAndVibrationOff() throws Exception {
      Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
      GameRun.toMainMenu();   // answers the first-run options with their preset: sound off, vibration off
      Device device = DeviceFactory.getDevice();
      // Wraps the device so every vibrate duration is recorded while every call still reaches the
      // real device.
      DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, m, args) -> {
         if (m.getName().equals("vibrate")) {
            vibrations.add((Integer) args[0]);
         }
         return m.invoke(device, args);
      }));
      Thread.sleep(500);
      assertNotNull("the menu track a0.mid has its player", GameCanvas.soundPlayers[0]);
      assertEquals("with sound off no track starts", "[]", started().toString());

      choose(0);   // party
      waitFor("the pictures", 5, () -> inMenu(2));
      choose(0);
      waitFor("the characters", 5, () -> inMenu(10) && GameEngine.rotationState == 3);
      // Slots 0 and 1 take two characters; selecting slot 4, which is empty, ends the choice.
      for (int slot : new int[] {0, 1, 4}) {   // two characters, then the empty slot closes the choice
         while (GameEngine.currentSlot != slot) {
            key(GameRun.LEFT);
            // Each LEFT turns the carousel; the next key waits until it settles at rotationState
            // 3.
            waitFor("the carousel to turn", 5, () -> GameEngine.rotationState == 3);
         }
         key(GameRun.SELECT);
      }
      waitFor("the play menu", 5, () -> inMenu(11));
      assertEquals(2, GameEngine.playerCount);
      choose(0);
      waitFor("the target score", 5, () -> inMenu(6));
      // Four DOWNs from the default 500, in steps of 100, give 100.
      for (int i = 0; i < 4; i++) {
         key(GameRun.DOWN);
      }
      assertEquals(100, GameCanvas.targetScore);
      key(GameRun.SELECT);
      waitFor("the board", 5, () -> GameEngine.nextState == 10);
      assertEquals(100, GameEngine.scoreThreshold);

      drawOnBoard(3);
      assertEquals("the summary of who plays", 1, GameEngine.state);
      // the scorer is one whose board bonus cannot lift him to 100 in this round
      winner = points(0, 50) < 100 ? 0 : 1;
      List<Integer> phases = playRound(() -> null);
      // summary of who plays (1, 9), the game's banner (4), play (5), the round-end banner (6), the
      // next player's summary and turn, the final banner (7)
      assertEquals("[1, 9, 4, 5]", phases.subList(0, 4).toString());
      assertTrue(phases.toString(), phases.indexOf(6) > 3 && phases.lastIndexOf(5) > phases.indexOf(6));
      assertEquals(7, (int) phases.get(phases.size() - 1));
      assertTrue(GameEngine.roundResults[winner] > 0);
      assertEquals("with sound off no track starts", "[]", started().toString());
      assertEquals("with vibration off the device never vibrates", "[]", vibrations.toString());
   }

   @Test
   public void b_resultsRankTheRoundAndAddTheBoardBonuses() throws Exception {
      // The scorer's own result, with 0 for the other player.
      results(GameEngine.roundResults[winner], 0);
      assertTrue("no one has 100 yet: the board again, not the ending", GameEngine.nextState == 9 || GameEngine.nextState == 10);
   }

   @Test
   public void c_soundAndVibrationOnThenLowerDistanceWinsGame10AndTheEnding() throws Exception {
      // The player ahead scores again, so he is the one who reaches 100.
      winner = GameEngine.playerTotals[0] >= GameEngine.playerTotals[1] ? 0 : 1;   // the leader wins again
      drawOnBoard(10);
      playRound(() -> {   // sound and vibration on in the pause menu: switching vibration on vibrates once
         key(GameRun.SOFT_RIGHT);
         waitFor("the pause menu", 5, () -> inMenu(0) && GameEngine.panelType == 2);
         choose(2);
         waitFor("sound", 5, () -> inMenu(9));
         choose(0);
         waitFor("the pause menu", 5, () -> inMenu(0));
         choose(3);
         waitFor("vibration", 5, () -> inMenu(10));
         choose(0);
         waitFor("the pause menu", 5, () -> inMenu(0));
         // Switching vibration on vibrates once, for 1000.
         assertEquals("[1000]", vibrations.toString());
         choose(0);
         waitFor("the game again", 5, () -> GameEngine.nextState == 12);
         return null;
      });
      assertTrue("the round's end track", GameCanvas.currentPlayer == 10 || GameCanvas.currentPlayer == 13);
      // Only the round-end track is started.
      assertEquals("[" + GameCanvas.currentPlayer + "]", started().toString());
      // In game 10 the result is the distance from the count: 0 for the exact guess and 2 for the
      // other.
      results(0, 2);   // the distances from the count: the lower one wins the round
      // A tie at the top caused by board bonuses needs another round of game 3; at most two more
      // are allowed.
      for (int round = 0; GameEngine.nextState != 22; round++) {   // a tie at the top (board bonuses): one more round
         assertTrue("the party ends when one player has 100", round < 2);
         drawOnBoard(3);
         playRound(() -> null);
         results(GameEngine.roundResults[winner], 0);
      }
      // the ending: the winner's portrait and text, the others' portraits, track a30.mid
      assertEquals(winner, GameEngine.activeSlot);
      // The ending text is 40 plus the winner's character.
      assertEquals(40 + GameEngine.playerCharacters[winner], GameEngine.currentText);
      assertNotNull(field(GameCanvas.class, "portrait"));
      assertNotNull(((Object[]) field(GameCanvas.class, "otherPortraits"))[0]);
      assertEquals(30, GameCanvas.currentPlayer);
      assertEquals("[30]", started().toString());
      // at the end of the track the player listener starts it again
      ((MetaEventListener) GameCanvas.soundPlayers[30]).meta(new MetaMessage(47, new byte[0], 0));
      assertEquals("[30]", started().toString());
      key(GameRun.SELECT);
      waitFor("the main menu", 10, () -> GameEngine.panelType == 1 && inMenu(0));
      // Back at the menu, only the menu track 0 is playing.
      waitFor("the menu track", 5, () -> started().toString().equals("[0]"));
   }
}
