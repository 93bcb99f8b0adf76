/*
 * Checks GameEngine's shared rules by calling its private static methods and fields through
 * reflection, with no MIDlet running. call and num reach the methods, field hands back the
 * engine's own objects, and players resets the per-player arrays for a scenario. All tests work on
 * the same engine statics, so each test sets the playerCount, gameMode and gameType it depends on
 * before it asserts anything.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The rules of GameEngine that every game rests on (turn order, elimination, teams, the winner,
 * the game timers), called directly without the MIDlet.
 */
public class EngineRulesTest {

   /**
    * Takes the first declared method whose name and argument count match, ignoring parameter
    * types. Arguments are unboxed on invoke, so byte parameters need (byte) casts; an Integer
    * passed for a byte fails with IllegalArgumentException.
    */
   private static Object call(String name, Object... args) throws Exception {
      for (Method m : GameEngine.class.getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterCount() == args.length) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /**
    * Going through Number lets a byte, int or long result all come back as an int.
    */
   private static int num(String name, Object... args) throws Exception {
      return ((Number) call(name, args)).intValue();
   }

   /**
    * Field.get returns the reference for an array field, so writing into a returned array changes
    * the engine's own state, as the turn order and team table writes below rely on.
    */
   private static Object field(String name) throws Exception {
      Field f = GameEngine.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   /** playerCount players, all still in, no score yet (as state 11 starts a game). */
   private static void players(int count) {
      GameEngine.playerCount = (byte) count;
      GameEngine.allocateSlots();
      for (int i = 0; i < count; i++) {
         GameEngine.inPlay[i] = true;
         // -1 stands for no result yet, which is how a round begins.
         GameEngine.roundResults[i] = -1;
      }
   }

   @Test
   public void theChosenPlayerOpensOrClosesTheTurnOrderAndTeamsAreTwoByTwo() throws Exception {
      players(4);
      // The turn order is shuffled, so the checks are repeated over 20 shuffles rather than one.
      for (int round = 0; round < 20; round++) {
         GameEngine.gameType = 1; // actorDirections 0: the chosen player plays first
         call("shuffleTurnOrder", (byte) 2);
         byte[] order = (byte[]) field("turnOrder");
         assertEquals(2, order[0]);
         // ORing 1 << id over the order gives 15 only if 0 to 3 each appear once: {2,0,3,1} gives
         // 4|1|8|2 = 15, while {2,2,3,1} gives 14.
         assertEquals(1 << 0 | 1 << 1 | 1 << 2 | 1 << 3, 1 << order[0] | 1 << order[1] | 1 << order[2] | 1 << order[3]);
         GameEngine.gameType = 0; // actorDirections 1: the chosen player plays last
         call("shuffleTurnOrder", (byte) 1);
         order = (byte[]) field("turnOrder");
         assertEquals(1, order[3]);
         assertEquals(1 << 0 | 1 << 1 | 1 << 2 | 1 << 3, 1 << order[0] | 1 << order[1] | 1 << order[2] | 1 << order[3]);

         call("assignSlotTable");
         int[] perRow = new int[2];
         for (byte p = 0; p < 4; p++) {
            perRow[num("findSlotRow", p)]++;
         }
         assertArrayEquals("two players in each team", new int[] {2, 2}, perRow);
         // mode 2 starts with the chosen player's team, or the other one where the game says so
         int row = num("findSlotRow", (byte) 3);
         // This holds because gameType was set to 0 at the shuffle above; the next line switches
         // to 1 and the expected team flips.
         assertEquals(1 - row, num("firstTeamFor", (byte) 3)); // gameType 0: the other team
         GameEngine.gameType = 1;
         assertEquals(row, num("firstTeamFor", (byte) 3));
      }
   }

   @Test
   public void eliminatedPlayersScoreByTheirOrderOutAndTheTurnSkipsThem() throws Exception {
      players(4);
      GameEngine.gameMode = 0;
      byte[] order = (byte[]) field("turnOrder");
      System.arraycopy(new byte[] {2, 0, 3, 1}, 0, order, 0, 4);
      assertEquals(0, num("nextInPlay", (byte) 2));
      // Player 1 is last in the order {2,0,3,1}, so the next one in play is the first entry, 2.
      assertEquals(2, num("nextInPlay", (byte) 1)); // wraps to the start of the order

      // out first gets 0, then 10, the last two 25 and 50 (as the games set them)
      GameEngine.roundResults[0] = num("pickBonusPoints");
      // Each player out takes the next bonus value in turn: player 0 gets 0, player 3 gets 10,
      // player 1 gets 25, and the survivor, player 2, gets 50 from pickUnusedValue. Indexed by
      // player, that gives {0,25,50,10}.
      call("eliminate", (byte) 0);
      assertEquals(3, num("nextInPlay", (byte) 2));
      GameEngine.roundResults[3] = num("pickBonusPoints");
      call("eliminate", (byte) 3);
      GameEngine.roundResults[1] = num("pickBonusPoints");
      call("eliminate", (byte) 1);
      byte last = (byte) num("nextInPlay", (byte) 1);
      assertEquals(2, last);
      GameEngine.roundResults[last] = num("pickUnusedValue");
      assertArrayEquals(new long[] {0, 25, 50, 10}, GameEngine.roundResults);
      assertEquals("the last one in is its own next", 2, num("nextInPlay", (byte) 2));

      players(3); // with three players nobody gets 0
      assertEquals(10, num("pickBonusPoints"));

      // in team mode a player out takes the partner out too
      players(4);
      GameEngine.gameMode = 2;
      byte[][] teams = (byte[][]) field("slotTable");
      teams[0] = new byte[] {0, 2};
      teams[1] = new byte[] {1, 3};
      // With the teams {0,2} and {1,3}, taking out 2 also takes out 0. In mode 0 the next
      // elimination removes only player 1.
      call("eliminate", (byte) 2);
      assertArrayEquals(new boolean[] {false, true, false, true}, GameEngine.inPlay);
      GameEngine.gameMode = 0;
      call("eliminate", (byte) 1);
      assertArrayEquals(new boolean[] {false, false, false, true}, GameEngine.inPlay);
   }

   @Test
   public void theWinnerIsTheOnlyHighestAtOrAboveTheTargetScore() {
      players(3);
      GameEngine.playerTotals[0] = 300;
      GameEngine.playerTotals[1] = 500;
      GameEngine.playerTotals[2] = 200;
      GameEngine.scoreThreshold = 500;
      // 500 counts as reaching a target of 500, so the threshold is inclusive.
      assertEquals(1, GameEngine.findWinner());
      GameEngine.scoreThreshold = 600;
      assertEquals("nobody reached the target", -1, GameEngine.findWinner());
      GameEngine.playerTotals[0] = 500;
      // Cleared first so the assertion below proves findWinner itself sets the tie flag.
      GameEngine.scoreTie = false;
      GameEngine.scoreThreshold = 500;
      assertEquals("a tie at the top plays on", -1, GameEngine.findWinner());
      assertTrue(GameEngine.scoreTie);
   }

   @Test
   public void gameTimersStepOncePerIntervalKeepTheRestAndStopAtTheTarget() throws Exception {
      // Frees every slot, so the first two allocations get indices 0 and 1.
      GameEngine.releaseAllTweens();
      int[] values = (int[]) field("tweenValues");
      boolean[] done = (boolean[]) field("tweenDone");
      int clock = num("allocateCountdown", 3); // 3 s counted down
      int other = num("allocateTween", 0, false, 2, 1, 5); // counts up by 2 to 5
      assertEquals(0, clock);
      assertEquals(1, other);

      // 999 ms is under one second, so there is no step. Adding 2 ms makes 1001, which is one step
      // with 1 ms carried. Then 1 + 2500 = 2501 gives one step with 1501 kept, and the 0 ms call
      // uses that 1501 for the last step.
      call("updateTween", clock, 999L);
      assertEquals(3, values[clock]);
      call("updateTween", clock, 2L);
      assertEquals(2, values[clock]);
      call("updateTween", clock, 2500L); // one step per call, 1501 ms kept
      assertEquals(1, values[clock]);
      assertFalse(done[clock]);
      call("updateTween", clock, 0L);
      assertEquals(0, values[clock]);
      assertTrue(done[clock]);

      // Each call makes one step of 2: 0, 2, 4, and the third would reach 6 but is held at 5.
      call("updateTween", other, 1L);
      call("updateTween", other, 1L);
      call("updateTween", other, 1L);
      assertEquals("clamped to the target", 5, values[other]);
      assertTrue(done[other]);

      assertEquals(-1, num("releaseTween", clock));
      assertEquals("a released timer is taken again, its old time dropped", 0, num("allocateCountdown", 3));
      call("updateTween", 0, 999L);
      assertEquals(3, values[0]);
      // Slots 0 and 1 are already taken, so these eight fill 2 to 9 and the next allocation fails.
      for (int i = 2; i < 10; i++) {
         call("allocateCountdown", 1);
      }
      assertEquals("ten timers at most", -1, num("allocateCountdown", 1));
   }
}
