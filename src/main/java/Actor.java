import javax.microedition.lcdui.Graphics;

/**
 * Actor is a pooled, positioned object whose graphics are an AnimatedSprite built from a shared
 * template.
 */
public final class Actor extends PoolNode {

   // Shared pooled (grows dynamically if needed) resources
   public static int baseSize = 50; // List contains N entries
   private static int growSize = 50; // Grow N newInstance()s
   /**
    * The prototype passed to the pool becomes the pool's sentinel head and is never handed out.
    */
   private static ObjectPool pool = new ObjectPool(new Actor(), baseSize, growSize);

   // Absolute position and velocity
   public short x;
   public short y;
   public short speedX;
   public short speedY;

   // Time accumulated per axis until a whole unit of movement is reached
   private int timeX;
   private int timeY;

   // Type identifier (-1 when released)
   public int typeId;

   // Template index and group of the actor
   public byte index;
   public byte group;

   // The actor's graphical representation (sprite)
   public AnimatedSprite sprite;

   // Variant of the template applied (-1 when released)
   public byte variant;

   // Shared template data: [group][index][data]
   // data = [animation id, variant count, variants (length + part types), key count, keys (2 values each)]
   public static short[][][] templates;

   public PoolNode newInstance() {
      return new Actor();
   }

   // Release the sprite reference if the actor owns one
   public final void releaseSprite() {
      // Actor may have a sprite - if so release it ...
      if(sprite != null) {
         sprite.release();
         sprite = null;
      }
   }

   // Obtain an Actor from the pool. Position and type set by caller or initializer.
   public static final Actor obtain(int type, int objectId) {
      return (Actor) pool.acquire();
   }

   // Release this node back to the pool and release its sprite.
   public final void release() {
      reset(true);
   }

   public final void reset(boolean releaseSprite) {
      // Inline releaseSprite
      if(sprite != null) {
         sprite.release();
         sprite = null;
      }

      // The casts truncate to short; both timers and the position are cleared together.
      x = y = speedX = speedY = (short) (timeX = timeY = 0);
      variant = -1;
      typeId = -1;

      // The node is back in the free list, so it must not be touched after reset returns.
      pool.release(this);

      // The sprite was already released above, so this call does nothing.
      releaseSprite();
   }

   // Update actor state: advance animation and apply movement for elapsed time.
   public final boolean update(long elapsed) {
      boolean result = false;

      if(sprite != null) {
         result = sprite.advance(elapsed);
      }

      // Move values into locals
      short sx = speedX, sy = speedY;

      // Accumulate time per axis
      timeX += elapsed;
      timeY += elapsed;

      // Whole units moved for the accumulated time (speed in units per 1000 time units)
      int moveX = sx * timeX / 1000;
      int moveY = sy * timeY / 1000;

      // Keep the remaining time for the next update
      if(sx != 0) timeX -= (short) (moveX * 1000 / sx);
      else timeX = 0;

      // A speed of zero drops the stored time, so an actor that starts moving does not jump.
      if(sy != 0) timeY -= (short) (moveY * 1000 / sy);
      else timeY = 0;

      // Apply in case of movement
      move(moveX, moveY);

      if(moveX != 0 || moveY != 0) result = true;

      return result;
   }

   public final void draw(Graphics g) {
      int screenX = 0;
      int screenY = 0;
      drawAt(g, x - screenX, y - screenY);
   }

   // Draw the actor's sprite to the screen (screen offset applied externally)
   public final void drawAt(Graphics g, int screenX, int screenY) {
      if(sprite != null)
         sprite.draw(g, screenX, screenY);
   }

   // Read 3D template data (group x template x values) from stream
   public static final short[][][] readTemplates(java.io.DataInputStream in) {
      short result[][][] = null;
      try {
         // A read that hits the end of the stream returns -1, which makes the array allocation
         // throw; the catch then yields null.
         int numGroups = in.read();
         result = new short[numGroups][][];

         for(int i = 0; i < numGroups; i++) {
            // Structure: [numParts][numBodies][parts as bytes][bodies as shorts]
            int numTemplates = in.read();
            result[i] = new short[numTemplates][];
            for(int j = 0; j < numTemplates; j++) {
               short numParts = in.readShort();
               short numBodies = in.readShort();
               // The 2 extra entries hold the two counts, which loadTemplates strips afterwards.
               result[i][j] = new short[numParts + numBodies + 2];
               int k = 0;
               result[i][j][k++] = numParts;
               result[i][j][k++] = numBodies;

               // Parts
               for(int l = 0; l < (numParts); l++) {
                  result[i][j][k++] = in.readByte();
               }

               // Bodies
               for(int l = 0; l < (numBodies); l++) {
                  result[i][j][k++] = in.readShort();
               }
            }
         }
      } catch(Exception ex) {
         result = null;
      }

      return result;
   }

   // Logical actor coordinates
   public final void setPosition(int x, int y) {
      this.x = (short) x;
      this.y = (short) y;
   }

   /////////////////////////////////////////////////////////
   // Location modifiers
   /////////////////////////////////////////////////////////

   // Move the actor by the given delta (no-op if both deltas are zero)
   public final void move(int xDelta, int yDelta) {
      if(xDelta != 0 || yDelta != 0) {
         x += xDelta;
         y += yDelta;
      }
   }

   // Set the sprite's animation sequence
   public final void setSequence(int sequence) {
      if(sprite != null) sprite.setSequence(sequence);
   }

   // Apply a 3D ( group x index x data ) template to this actor's sprite
   public final void applyTemplate(short[][][] templates, int id) {
      // The group and index fields must be set before this call; the obtain helpers assign them
      // first.
      short[] list = templates[group][index];
      short count = 0;

      // list[1] holds the variant count
      short listIndex = 1;
      short start = 0;

      // Each variant is a length followed by that many part types; the loop steps past every
      // variant to reach the key count.
      for(int i = 0; i < list[1]; i++) {
         // Start points at the length entry of the chosen variant; an id beyond the variant count
         // leaves it at 0.
         if(id == i) start = (short) (listIndex + 1);
         count += list[++listIndex];
         listIndex += list[listIndex];
      }

      // Collect the unique part types of the chosen variant
      byte[] partList = new byte[count];
      int numUnique = 0;
      int part = start;
      for(int i = 0; i < list[start]; i++) {
         part++;
         boolean found = false;
         for(int j = 0; j < numUnique; j++) {
            if(list[part] == partList[j]) {
               found = true;
               j = numUnique;
            }
         }
         // Duplicate part types are dropped so each type appears once in the active list.
         if(!found) partList[numUnique++] = (byte) list[part];
      }
      byte[] active = new byte[numUnique];
      System.arraycopy(partList, 0, active, 0, numUnique);

      // Calculate colour keys (two values per key, high and low byte)
      short[] keys = new short[list[++listIndex]];
      for(int i = 0; i < list[listIndex]; i++) {
         // Each key joins two stored values as the high and low bytes: 1 and 2 give 0x0102.
         keys[i] = (short) (((list[listIndex + 1 + (2 * i)] << 8) & 0xFF00) | (list[listIndex + 2 + (2 * i)] & 0xFF));
      }
      // The old sprite is released first so its slot reference drops before a new one is taken.
      if(sprite != null) sprite.release();
      this.sprite = AnimatedSprite.obtain(list[0], active, keys); // Animation clip for each actor
   }

   // Check collision between this actor's sprite and the supplied rectangle
   public final int checkCollision(int rectX, int rectY, int rectWidth, int rectHeight) {
      // Actor must have a sprite to check collision ...
      if(sprite != null)
         return sprite.checkCollision(rectX, rectY, rectWidth, rectHeight);

      // Actor has no sprite
      return 2;
   }

   ///////////////////////////////////////////////////////////////
   // Init and shared setup
   ////////////////////////////////////////////////////////////////

   // Entry point for initializing the system
   public static final void loadTemplates() {
      // Load templates
      short[][][] temporaryList = null;
      try {
         java.io.DataInputStream in = new java.io.DataInputStream(Class.forName("M").getResourceAsStream("o.bin"));
         temporaryList = readTemplates(in);
         in.close();
      } catch(Exception e) {
         // Any failure leaves the templates null, and later applyTemplate calls will then throw.
         return;
      }

      // Copy part templates (don't save header)
      templates = new short[temporaryList.length][][];
      for(int i = 0; i < temporaryList.length; i++) {
         templates[i] = new short[temporaryList[i].length][];

         for(int j = 0; j < temporaryList[i].length; j++) {
            // Only the part entries are copied, as many as the count in entry 0; the two counts and
            // the body entries are cut off.
            short size = temporaryList[i][j][0];
            templates[i][j] = new short[size];
            System.arraycopy(temporaryList[i][j], 2, templates[i][j], 0, size);
         }
      }
   }

   ////////////////////////////////////////////////////////////////////////
   // Object variant creation
   ////////////////////////////////////////////////////////////////////////

   // Create a generic actor and apply an initial variation template
   public static final Actor obtainWithVariant(int type, int objectId, int initialVariant) {
      Actor actor = obtain(type, objectId);
      actor.index = (byte) objectId;
      actor.group = (byte) type;
      actor.variant = (byte) initialVariant;
      actor.applyTemplate(templates, initialVariant);
      actor.typeId = objectId;

      return actor;
   }

   // Set the sprite's frame and starting animation state
   public static final Actor obtainWithState(int type, int objectId, int variant, int frameIndex, int playMode) {
      Actor actor = obtainWithVariant(type, objectId, variant);
      // This requires the template to have produced a sprite; an animation id of -1 makes sprite
      // null here.
      actor.sprite.setFrame(frameIndex);
      // Loop from the first frame
      if(playMode == 0) actor.sprite.start();
      // Or play once from the first frame, also while not drawn
      else if(playMode == 1) actor.sprite.play();

      return actor;
   }

   // Create a generic actor bound to the given type and instance index
   public static final Actor obtainByType(int type, int objectId) {
      Actor actor = obtain(type, objectId);
      actor.index = (byte) objectId;
      actor.group = (byte) type;
      actor.typeId = objectId;

      return actor;
   }

   // Take a new actor from the pool, apply the template and return only its sprite
   public static final AnimatedSprite obtainSprite(int type, int objectId, int variant) {
      Actor actor = obtain(type, objectId);
      actor.index = (byte) objectId;
      actor.group = (byte) type;
      actor.variant = (byte) variant;
      actor.applyTemplate(templates, variant);

      return actor.sprite;
   }

   
   ////////////////////////////////////////////////////////////////////////
   // Masking
   ////////////////////////////////////////////////////////////////////////

   // Set the variant of the given actor
   public static final void setVariant(Actor obj, int variant) {
      obj.variant = (byte) variant;
   }
}
