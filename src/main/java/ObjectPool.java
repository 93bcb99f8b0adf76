// Pre-allocated pool of PoolNodes. Maintains a doubly-linked list of free nodes.
// Consumers call acquire() to check out a node and release() to return it.
public final class ObjectPool {

   // Circular list head sentinel.
   private PoolNode head;
   private int growSize;

   private ObjectPool() {
   }

   public ObjectPool(PoolNode prototype, int initialCount, int growSize) {
      // The head is a sentinel; the list is empty when the head links to itself.
      head = prototype;
      head.next = head;
      head.prev = head;

      // Pre-allocate initial nodes
      for(int i = 0; i < initialCount; i++) {
         PoolNode node = prototype.newInstance();
         node.insertBefore(head);
      }

      this.growSize = growSize;
   }

   // Acquire a node from the pool. Grows by growSize if empty.
   public final PoolNode acquire() {
      // An empty list triggers growth before any node is removed.
      if(head.equals(head.prev)) {
         for(int i = 0; i < growSize; i++) {
            PoolNode node = head.newInstance();
            node.insertBefore(head);
         }
      }

      // Nodes are taken from the tail, so the most recently released node is reused first.
      PoolNode ret = head.prev;
      ret.unlink();

      return ret;
   }

   // Return a node to the pool for reuse.
   public final void release(PoolNode node) {
      // A node released twice would be linked in twice and corrupt the list.
      node.insertBefore(head);
   }
}
