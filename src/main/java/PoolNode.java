//////////////////////////////////////////////////////////////////////////
// Doubly linked list node - the base type for pooled objects
// (Actor, AnimatedSprite).
//////////////////////////////////////////////////////////////////////////
public abstract class PoolNode {

   // Doubly linked for ease of iteration
   public PoolNode next;
   public PoolNode prev;

   // Allocation tracking
   private static int count = 0;

   public PoolNode() {
      // Counts every node ever created, including pool prototypes.
      count++;
   }

   // Insert this node into the linked list.
   public final void insertBefore(PoolNode before) {
      // The node is placed just before the given one; for the pool head, that means the tail of
      // the list.
      this.next = before;
      this.prev = before.prev;
      before.prev.next = this;
      before.prev = this;
   }

   public final void unlink() {
      PoolNode prev = this.prev;
      PoolNode next = this.next;

      // Relink
      this.next.prev = prev;
      this.prev.next = next;

      // And free myself
      this.prev = this.next = null;
   }

   // Factory for creating a new instance of this node type. Subclasses override to return proper type.
   public abstract PoolNode newInstance();
}
