import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Actors built from the templates of o.bin and their sprites' timing, without the MIDlet (the
 * sprites' images stay unloaded, which neither rule needs).
 */
public class ActorTest {

   @BeforeClass
   public static void loadTemplates() {
      Actor.loadTemplates();
   }

   /**
    * Reads the private layer array by reflection. Its length is the number of layers the current
    * frame draws for the sprite's variant.
    */
   private static int drawnLayers(AnimatedSprite sprite) throws Exception {
      Field f = AnimatedSprite.class.getDeclaredField("visibleParts");
      f.setAccessible(true);
      return ((byte[]) f.get(sprite)).length;
   }

   @Test
   public void aTemplateVariantShowsTheLayersOfItsOwnLook() throws Exception {
      // group 1 = animation 1: sequence 41 is tagged with the look of variant 3, sequence 14 with
      // that of variant 2, sequence 12 with that of variant 0
      Actor a = Actor.obtainWithState(1, 0, 3, 41, 0);
      assertEquals(1, a.sprite.animId);
      assertEquals(1, drawnLayers(a.sprite));
      a.sprite.setFrame(12);
      assertEquals(0, drawnLayers(a.sprite));
      Actor b = Actor.obtainWithState(1, 0, 2, 41, 0);
      assertEquals(0, drawnLayers(b.sprite));
      b.sprite.setFrame(14);
      assertEquals(1, drawnLayers(b.sprite));
      a.release();
      b.release();
   }

   @Test
   public void aOneShotEndsAfterItsFrameTimeAndALoopRunsOnWhileShown() {
      // group 5 index 3 = animation 5, sequence 4: one frame of 1000 ms (the effect the games wait for)
      Actor effect = Actor.obtainWithState(5, 3, 0, 4, 1); // play(): once
      AnimatedSprite s = effect.sprite;
      // Exactly 1000 ms does not pass the frame's 1000 ms, so the sprite stays active; one more
      // millisecond ends it.
      assertFalse(s.advance(1000));
      assertTrue(s.isActive());
      assertTrue("the frame time is over", s.advance(1));
      assertFalse(s.isActive());
      assertFalse(s.advance(5000));

      s.play();
      s.setStopAtEnd(true);
      assertFalse("stop at end keeps the last frame", s.advance(1001));
      assertFalse(s.isActive());
      s.setActiveParts(null); // the kept frame's layers are rebuilt

      Actor loop = Actor.obtainWithState(5, 3, 0, 4, 0); // start(): looping
      // A looping sprite makes progress only while its 0x01 flag marks it as drawn; unmarked, the
      // same 1001 ms moves nothing.
      assertFalse("not drawn: no progress", loop.sprite.advance(1001));
      loop.sprite.flags |= 0x01; // drawn inside the clip, as drawClipped marks it
      assertTrue(loop.sprite.advance(1001));
      assertTrue("a loop keeps running", loop.sprite.isActive());
      effect.release();
      loop.release();
   }

   @Test
   public void movementKeepsTheTimeNotYetTurnedIntoWholeUnits() {
      Actor a = Actor.obtainByType(4, 0);
      a.setPosition(100, 100);
      a.speedX = 35; // units per second
      a.speedY = -20;
      // 25 updates of 40 ms make 1000 ms, so 35 and -20 units per second must move exactly 35 and
      // -20. Dropping each step's fraction would come up short.
      assertTrue(a.update(40));
      for (int i = 1; i < 25; i++) {
         a.update(40);
      }
      assertEquals(135, a.x);
      assertEquals(80, a.y);
      a.speedX = 0;
      a.speedY = 0;
      assertFalse(a.update(1000));
      assertEquals(135, a.x);
      a.release();
   }
}
