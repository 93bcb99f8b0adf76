/*
 * Checks that the pool hands out distinct nodes even past the counts given to its constructor, and
 * returns released nodes last in, first out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectPoolTest {

   /**
    * Supplies fresh copies to the pool through newInstance.
    */
   static final class Node extends PoolNode {
      public PoolNode newInstance() {
         return new Node();
      }
   }

   @Test
   public void reusesTheLastReleasedNodeAndGrowsWhenEmpty() {
      ObjectPool pool = new ObjectPool(new Node(), 1, 2);
      PoolNode a = pool.acquire();
      PoolNode b = pool.acquire();
      PoolNode c = pool.acquire();
      assertNotSame(a, b);
      assertNotSame(b, c);
      assertNull(b.next);
      pool.release(b);
      pool.release(a);
      assertSame(a, pool.acquire());
      assertSame(b, pool.acquire());
   }
}
