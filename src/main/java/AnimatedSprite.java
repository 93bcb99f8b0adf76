import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Animated sprite node
//
// A sprite instance drawn from animation data. Each AnimatedSprite
// holds references into shared resources (parts, images, frames)
// but maintains its own playback state (current sequence, frame,
// frame index, elapsed time, flags).
//
// Life is managed by an object pool.

public final class AnimatedSprite extends PoolNode {

   // Pool that manages AnimatedSprite nodes
   private static ObjectPool pool = new ObjectPool(new AnimatedSprite(), 10, 10);

   ///////////////////////////////////////////////////////
   // Shared static resources - loaded once per animation
   ///////////////////////////////////////////////////////

   // Raw animation data from resource file [animId][seq][entry][data]
   //   entry[0] = sequence header: x offset, y offset, width, height
   //   entry[1] = part type per layer (0 = always drawn)
   //   entry[2..n] = frames: [duration / 10, then image index, x, y per layer]
   static byte frameData[][][][];

   // Part definitions from resource file [animId][partType][...]
   //   [0] = number of leading entries stored in the shared slot 0
   //   then two bytes per entry, handed to the image loader
   private static byte partData[][][];

   // Cached images for the current set of active parts [animId][slot][partId]
   private static Image images[][][];

   // Unique part-key set per slot [animId][slot][keyIndex]
   private static short slotKeys[][][];

   // Reference count per image slot [animId][slot]
   private static byte refCounts[][];

   // Number of parts per animation [animId]
   private static byte partCounts[];

   // Per-part metadata [animId][partIndex][transform, width, height]
   private static byte partInfo[][][];

   // Working buffer for the currently assigned images
   private Image currentImages[];

   //////////////////////////////////////////////////
   // Per-instance playback state
   //////////////////////////////////////////////////

   // Animation identifier
   public int animId;

   // Bounding box [x, y, width, height]
   public short bounds[] = new short[4];

   // Sequence index of animation
   private int sequence;

   // Rendered position
   public int drawX;

   // Frame index within the current sequence
   private int frameInSequence;

   // Time accumulated on the current frame
   private int elapsed;

   // Offset within the sequence group
   private int frame;

   // State flags
   public int flags;

   // Number of frames per sequence
   private byte framesPerSequence;

   // Data of the current frame
   private byte currentFrameData[];

   // Active slot index (-1 if none)
   private int slot;

   // Default clipping area
   private static short defaultBounds[] = {0, 0, GameEngine.DEVICE_WIDTH, GameEngine.DEVICE_HEIGHT};

   ///////////////////////////////////////////////////////
   // Part visibility - controls which sub-parts draw
   ///////////////////////////////////////////////////////

   // Layers of the current sequence that get drawn
   private byte visibleParts[];

   // Number of entries used in activeParts
   private byte activeCount;

   // Part types requested by game logic
   private byte activeParts[];

   // Release slots regardless of their reference count
   public static boolean forceRelease = false;

   /**
    * The first constructed instance allocates the shared tables; the pool prototype is created in
    * the static initializer, so the tables exist before any obtain call.
    */
   public AnimatedSprite() {
      if(partData == null) {
         partData = new byte[9][][];
         frameData = new byte[9][][][];
         allocateTables();
      }
   }

   /**
    * The pool calls this on its prototype to create fresh nodes, both at setup and whenever
    * acquire finds the free list empty.
    */
   public PoolNode newInstance() {
      return new AnimatedSprite();
   }

   // Remove the reference to the image array currently attached to the object
   public void detachImages() {
      // The per-instance image array is dropped before the slot reference, so this node no longer
      // points at images a cleared slot gave up.
      currentImages = null;
      releaseSlot();
   }

   //////////////////////////////////////////////////////////////////////////
   // Re-eval sprite bounds (no draw). Only allows boxy collision boxes (x, y, w, h)
   //////////////////////////////////////////////////////////////////////////
   private void updateBounds() {
      // Sequences are stored flat: with 3 frames per sequence, sequence 2 and frame 1 select entry
      // 3 * 2 + 1 = 7.
      int seqIndex = framesPerSequence * sequence + frame;

      // Current sequence header
      byte[] seqHeader = frameData[animId][seqIndex][0];

      // AND 0xff prevents sign extension from turning 192 into -64
      bounds[2] = (short) (seqHeader[2] & 0xff);
      // Only width and height are refreshed here; x and y are written by drawClipped once the
      // sprite lands inside the clip area.
      bounds[3] = (short) (seqHeader[3] & 0xff);
   }

   //////////////////////////////////////////////////////////////////////////
   // Allocate slot arrays that vary per animation. Called once at init.
   //////////////////////////////////////////////////////////////////////////
   private static final void allocateTables() {
      // 9 animations with 8 slots each
      images = new Image[9][8][];
      // Slot 0 of each animation is the shared slot; slots 1 to 7 are handed out by findSlot for
      // distinct key sets.
      slotKeys = new short[9][8][];
      refCounts = new byte[9][8];
      partCounts = new byte[9];
      partInfo = new byte[9][][];
   }

   ////////////////////////////////////////////////////////////////////////////
   // Load images, assemble part lists, and build per-slot shared templates.
   //
   // Each slot is a variation of the animation assembled from templated keys.
   // Only parts belonging to the active templates are bound to the slot.
   ////////////////////////////////////////////////////////////////////////////
   private void loadSequence(byte[] parts, byte paletteIndex, short[] keys) {
      // The animation id is narrowed to a byte here and used as the index into every shared table
      // below.
      byte anim = (byte) animId;

      // Initialize the lists
      int totalParts = partCounts[anim] & 0xff;
      // Each load starts from an empty working array, so images from a previous sequence never
      // carry over into this one.
      currentImages = new Image[totalParts];

      // Find or create the slot for the given keys
      int keySlot = findSlot(anim, keys);
      // Kept so releaseSlot can later drop the reference taken just below; -1 means no key slot
      // was free.
      slot = keySlot;

      // Take a reference on the slot
      if (keySlot != -1) {
         // A reference is counted even for slot 0, which is what a null or empty key set maps to.
         refCounts[anim][keySlot]++;
         if (images[anim][keySlot] == null)
            images[anim][keySlot] = new Image[totalParts];
      }

      // Only create the shared slot if it is null.
      if (images[anim][0] == null) {
         // Slot 0 is never released through the key path unless it is the assigned slot, so it is
         // built once and reused.
         images[anim][0] = new Image[totalParts];
      }

      // Per-part metadata is shared across instances and only allocated by the first load of this
      // animation.
      if (partInfo[animId] == null) {
         partInfo[anim] = new byte[totalParts][3];
      }

      // Part indexes to load; -1 marks parts that no selected part type covers, and the loader is
      // expected to skip them.
      short imageIds[] = new short[totalParts];
      short info[][] = new short[totalParts][4];

      // For each instance we need to assemble the parts that sprite uses.
      for (int i = 0; i < totalParts; i++) {
         // Every entry starts as -1 so parts of unselected types stay out of the load list.
         imageIds[i] = -1;
      }

      // Default: use every part type
      if (parts == null) {
         // Part type 0 is excluded here because the final pass of the loops below always adds it;
         // with 4 part types this yields types 1, 2, 3.
         int typeCount = partData[anim].length - 1;
         parts = new byte[typeCount];
         for (byte i = 0; i < typeCount; i++) {
            parts[i] = i;
            parts[i]++;
         }
      }

      // Parts structure (the extra last pass handles part type 0)
      for (int i = 0; i <= (parts.length); i++) {
         // The extra iteration with partId 0 makes the always-drawn part type load whether or not
         // the caller listed it.
         byte partId = 0;
         if (i != parts.length) partId = parts[i];

         // First part index of this part type
         short offset = 0;
         // Part indexes are numbered across all part types in order; the start of a type is the
         // sum of the entry counts of the types before it, where a type with 5 stored bytes holds
         // (5 - 1) / 2 = 2 entries.
         for (int j = 0; j < partId; j++) {
            offset = (short) (offset + (partData[anim][j].length - 1) / 2);
         }

         // Entries are byte pairs that follow the leading count byte, so j runs over the odd
         // positions 1, 3, 5 and so on.
         for (int j = 1; j < partData[anim][partId].length - 1; j = j + 2) {
            imageIds[offset] = offset;
            info[offset][0] = (short) (partData[anim][partId][j] & 0xff);
            info[offset][1] = (short) (partData[anim][partId][j + 1] & 0xff);

            // The first metadata byte becomes the transform passed to drawRegion at draw time.
            partInfo[anim][offset][0] = (byte) GameCanvas.toSpriteTransform(info[offset][1]);

            info[offset][2] = 0xff;
            info[offset][3] = 0xff;

            // Shared image from slot 0
            if ((partData[anim][partId][0] & 0xff) > ((j - 1) / 2))
               currentImages[offset] = images[anim][0][offset];

            // Image from the key slot
            else if (keySlot != -1)
               currentImages[offset] = images[anim][keySlot][offset];

            // The running offset keeps this part type's entries contiguous, starting from the
            // offset computed above.
            offset++;
         }
      }

      // Load missing images
      GameCanvas.loadImages(anim, currentImages, imageIds, info, paletteIndex, keys);

      // The part information has to be updated for every instance.
      for (int i = 0; i <= (parts.length); i++) {
         // This second pass repeats the same walk over part types, so the offsets line up with the
         // ones the first pass used.
         byte partId = 0;
         if (i != parts.length) partId = parts[i];

         // First part index of this part type
         short offset = 0;
         for (int j = 0; j < partId; j++) {
            // Offsets have to be recomputed exactly as in the first pass, or loaded images would
            // be stored under the wrong part index.
            offset = (short) (offset + (partData[anim][j].length - 1) / 2);
         }

         // Shared slot
         for (int j = 0; j < (partData[anim][partId][0] & 0xff); j++) {
            // The leading entries of each part type are published to the shared slot so later
            // instances can take them without loading again.
            images[anim][0][offset] = currentImages[offset];
            if (currentImages[offset] != null) {
               // Width and height are stored as bytes and read back with & 0xff at draw time, so a
               // size up to 255 survives the round trip.
               partInfo[anim][offset][1] = (byte) currentImages[offset].getWidth();
               partInfo[anim][offset][2] = (byte) currentImages[offset].getHeight();
            }

            offset++;
         }

         // Key slot
         if (keySlot != -1) {
            // The remaining entries of the part type belong to the key slot and are stored only
            // when a key slot was assigned.
            for (int j = (partData[anim][partId][0] & 0xff); j < (partData[anim][partId].length - 1) / 2; j++) {
               images[anim][keySlot][offset] = currentImages[offset];
               if (currentImages[offset] != null) {
                  partInfo[anim][offset][1] = (byte) currentImages[offset].getWidth();
                  partInfo[anim][offset][2] = (byte) currentImages[offset].getHeight();
               }

               offset++;
            }
         }
      }
   }

   //////////////////////////////////////////////////////////////////////////
   // Find or create a slot for the given key set. Returns slot index.
   //////////////////////////////////////////////////////////////////////////
   private static final int findSlot(int animId, short[] keys) {
      // No keys use the shared slot
      if(keys == null || keys.length == 0)
         return 0; // Default

      // Search existing slots for this key
      int slot = 0;
      // Slot 0 is never searched; the loop begins at slot 1 because the pre-increment happens
      // first.
      boolean follow = true;

      while(follow) {
         slot++;

         // No slot left
         if(slot == slotKeys[animId].length) {
            // All slots are taken by other key sets; the caller then gets no key slot and only
            // shared images are bound.
            slot = -1;
            follow = false;
         }

         else {
            short[] list;

            // Compare with an existing slot
            if((list = slotKeys[animId][slot]) != null) {
               // Got to check same length, else abort.
               if(keys.length == list.length) {
                  // The search stops here unless an element differs, and a mismatch resumes it at
                  // the next slot.
                  follow = false;
                  for(int i = 0; i < keys.length; i++) {
                     // Have to match order
                     if(keys[i] != list[i])
                        follow = true;
                  } // End of for
               }
            }

            // Must create a new slot ...
            else {
               // The first empty slot is claimed for this key set, and its image array is sized to
               // the animation's total part count.
               slotKeys[animId][slot] = new short[keys.length];
               images[animId][slot] = new Image[(partCounts[animId] & 0xff)];
               for(int i = 0; i < keys.length; i++) {
                  slotKeys[animId][slot][i] = keys[i];
                  // The caller has already ruled out empty key sets, so this loop runs at least
                  // once and always ends the search.
                  follow = false;
               }
            }
         }
      }

      // Slot index, or -1 if none was free
      return slot;
   }

   /////////////////////////////////////////////////////////////////////
   // Release our reference to the slot. Clear if no refs left.
   /////////////////////////////////////////////////////////////////////
   private void releaseSlot() {
      // Only if a slot is assigned
      if(slot != -1) {
         // The reference count is decremented before the zero check, so only the last holder of a
         // slot clears it.
         refCounts[animId][slot]--;

         // Clear the slot if no one is referencing it ...
         if(refCounts[animId][slot] == 0 || forceRelease) {
            // A cleared slot becomes free for findSlot, which recreates its key list and images on
            // the next request.
            images[animId][slot] = null;
            slotKeys[animId][slot] = null;
         }
      }
   }

   //////////////////////////////////////////////////////////////////////////
   // Load animation data from file into part, frame, and config arrays.
   //////////////////////////////////////////////////////////////////////////
   private static final void loadResource(int animId) {
      // I/O errors are only printed, so a failed read can leave partial tables for this animation.
      try {
         java.io.DataInputStream in = null;

         // The resource is looked up through class M, and the file name is built from the
         // animation id.
         try {
            in = new java.io.DataInputStream(Class.forName("M").getResourceAsStream("/s" + animId + ""));
         } catch(ClassNotFoundException ce) {
            ce.printStackTrace();
         }

         // Part data
         int numParts = in.readUnsignedByte();
         partData[animId] = new byte[numParts][];

         // The total is kept in a byte, so animations are limited to 127 parts before the value
         // turns negative.
         byte partCount = 0;
         for(int i = 0; i < numParts; i++) {
            int num = in.readUnsignedByte();
            partCount += num;
            // Each part type stores one leading count byte, then two bytes per entry; 3 entries
            // take 7 bytes.
            int size = 2 * num + 1;
            partData[animId][i] = new byte[size];

            for(int j = 0; j < size; j++) {
               partData[animId][i][j] = in.readByte();
            }
         }

         // Later reads of this total mask it with & 0xff, which recovers values from 128 up to
         // 255.
         partCounts[animId] = partCount;

         // Frame data
         int numSeq = in.readUnsignedByte();
         frameData[animId] = new byte[numSeq][][];

         // Iterate over each sequence for a specific sprite or actor ...
         for(int i = 0; i < numSeq; i++) {
            // Sequence header: x offset, y offset, width, height
            byte[] seqHeader = new byte[4];
            for(int j = 0; j < 4; j++) {
               seqHeader[j] = in.readByte();
            }

            // There is one part type per layer, and that layer count sets the length of every
            // frame record below.
            int numLayers = in.readUnsignedByte();
            byte[] layerTypes = new byte[numLayers];
            for(int j = 0; j < numLayers; j++) {
               layerTypes[j] = in.readByte();
            }

            // Read the frames
            int num = in.readUnsignedByte();
            // Index 0 holds the header and index 1 the layer types, so frames start at index 2.
            num += 2; // room for header and layerTypes
            frameData[animId][i] = new byte[num][];
            frameData[animId][i][0] = seqHeader;
            frameData[animId][i][1] = layerTypes;

            // A frame stores the duration, then an image index, x and y for each layer: 2 layers
            // take 3 * 2 + 1 = 7 bytes.
            int frameSize = 3 * numLayers + 1;
            for(int j = 2; j < num; j++) {
               // The duration is divided by 10 so it fits a byte: 1500 is stored as 150, and
               // values above 2559 wrap.
               frameData[animId][i][j] = new byte[frameSize];
               // Duration, stored divided by 10
               frameData[animId][i][j][0] = (byte) (in.readShort() / 10);
               // Rest of the values
               for(int k = 1; k < frameSize; k++) {
                  frameData[animId][i][j][k] = in.readByte();
               }
            }
         }

         // The stream is closed only on success; a read failure skips this call.
         in.close();
      } catch(java.io.IOException e) {
         e.printStackTrace();
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Obtain an AnimatedSprite for the given animation, loading
   // resources if the animation hasn't been loaded yet.
   ///////////////////////////////////////////////////////////////////////////
   public static final AnimatedSprite obtain(int animId, byte[] parts, short[] keys) {
      // Passing -1 as paletteIndex makes the image loader use each image's own palette.
      return obtain(animId, parts, (byte) -1, keys);
   }

   public static final AnimatedSprite obtain(int animId, byte[] parts, byte paletteIndex, short[] keys) {
      // No default sprite ...
      if(animId == -1)
         return null;

      // A pooled node may still hold state from its previous use, so every playback field is reset
      // below.
      AnimatedSprite node = (AnimatedSprite) pool.acquire();
      node.animId = (short) animId;
      node.sequence = 0;
      node.frameInSequence = 0;
      node.elapsed = 0;
      node.frame = 0;
      node.flags = 0;
      node.drawX = 0;
      // One frame per sequence makes the frame index equal to the sequence index.
      node.framesPerSequence = 1;

      // Load the animation data once
      if(frameData[animId] == null)
         loadResource(animId);

      // Load sequence per part
      node.loadSequence(parts, paletteIndex, keys);

      // See what part is drawable and what not ...
      if((partData[animId].length) == 0)
         node.activeParts = new byte[0]; // No part types
      else
         node.activeParts = new byte[partData[animId].length - 1];
      // The active-part array is sized to the number of non-default part types, so the caller must
      // not pass more types than that.
      node.setActiveParts(parts);

      // Width and height are taken from the sequence header once, ahead of the first draw.
      node.updateBounds();
      return node;
   }

   // Release this node back to the pool and clear the image reference.
   public final void release() {
      // The node rejoins the free list before its slot is released; it must not be used after this
      // call.
      pool.release(this);
      detachImages();
   }

   ///////////////////////////////////////////////////////////////////////////////
   // Advance the animation. Returns true if the frame changed this call.
   ///////////////////////////////////////////////////////////////////////////////
   public final boolean advance(long elapsed) {
      // Abort due to state
      if((flags & 0x04) == 0)
         return false;

      // Advance timer
      this.elapsed += elapsed;

      // Step forward from previous state position and wrap around
      if(((flags & 0x01) != 0) || ((flags & 0x20) != 0)) {
         // Catch up missing elapsed ..
         int threshold = currentFrameData[0] & 0xff;
         // Durations are stored divided by 10, so multiplying by 10 gives back the playback time,
         // give or take that rounding.
         int frameDuration = threshold * 10; // Scale up
         boolean frameChanged = false;

         // The loop skips several frames at once when a large time step covers more than one frame
         // duration.
         while(this.elapsed > frameDuration) {
            // Make sure we return true if a frame was viewed ...
            frameChanged = true;

            // Advance the frame index ..
            frameInSequence++;
            this.elapsed -= frameDuration;

            // The sequence entry is looked up on every step, so a sequence change in between is
            // picked up.
            int seqIndex = framesPerSequence * sequence + frame;
            byte[][] sequenceData = frameData[animId][seqIndex];

            // See if we can detect sequence end
            if(frameInSequence == (sequenceData.length - 2)) {
               // In one-shot mode, reaching the end clears the running flag and the one-shot flag
               // together.
               if((flags & 0x08) != 0) {
                  flags &= ~(0x04 | 0x08);
                  this.elapsed = 0;
                  // With stop-at-end set, the call returns false and the index steps back onto the
                  // last frame, so that frame remains shown.
                  if((flags & 0x40) != 0) {
                     frameInSequence--;
                     return false;
                  }
               }
               // Otherwise back to the first frame
               frameInSequence = 0;
            }

            // Frame (in full sequence)
            currentFrameData = sequenceData[2 + frameInSequence];

            // The new frame's own duration applies to any time that is still left over.
            threshold = currentFrameData[0] & 0xff;
            frameDuration = threshold * 10; // Scale up
         }

         return frameChanged;
      }

      return false;
   }

   //////////////////////////////////////////////////
   // Draw the sprite frame at the calculated position.
   //////////////////////////////////////////////////
   public final void draw(Graphics g, int absX, int absY) {
      // Default clipping
      drawClipped(g, absX, absY, defaultBounds);
   }

   // Draw the sprite frame at the calculated position with the given clipping.
   public final void drawClipped(Graphics g, int absX, int absY, short[] bounds) {
      // The header of the current sequence gives both the screen offset and the size of the
      // sprite.
      int seqIndex = framesPerSequence * sequence + frame;
      byte[] seqHeader = frameData[animId][seqIndex][0];

      // Static sequence bounds
      this.bounds[2] = (short) (seqHeader[2] & 0xff);
      this.bounds[3] = (short) (seqHeader[3] & 0xff);

      // Top-left of the sequence on screen
      int relX = absX + seqHeader[0];
      int relY = absY + seqHeader[1];

      // See if we're inside the (active) clip area
      flags &= ~0x01;
      flags &= ~0x02;

      // This is a strict overlap test: a sprite that only touches the edge of the clip area counts
      // as outside.
      if(((relX + this.bounds[2]) > bounds[0]) && ((relY + this.bounds[3]) > bounds[1]) && (relX < (bounds[0] + bounds[2])) && (relY < (bounds[1] + bounds[3]))) {
         flags |= 0x01;

         this.bounds[0] = (short) (relX);
         this.bounds[1] = (short) (relY);

         drawX = relX;

         // Draw every visible layer of the frame
         for(int i = 0; i < visibleParts.length; i++) {
            // Each layer takes 3 bytes after the duration byte: layer 2 begins at 3 * 2 + 1 = 7.
            int partShift = 3 * visibleParts[i] + 1;
            int partIndex;

            // 0xff marks an empty layer
            if((partIndex = currentFrameData[partShift] & 0xff) == 0xff)
               continue;

            // Cache references for indexing
            Image imgRef = currentImages[partIndex];
            // Layer offsets are added to absX and absY, not to the sequence origin relX and relY.
            int imageTransform = partInfo[animId][partIndex][0] & 0xff;
            // Whole image with its transform, at the layer offset
            g.drawRegion(imgRef, 0, 0, partInfo[animId][partIndex][1] & 0xff, partInfo[animId][partIndex][2] & 0xff, imageTransform, absX + currentFrameData[++partShift], absY + currentFrameData[++partShift], Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   // Check collision between this sprite and the supplied rectangle
   public final int checkCollision(int x, int y, int w, int h) {
      // Flag 0x02 set - no check
      if((flags & 0x02) != 0)
         return 2;
      // Not visible - give up
      if((flags & 0x01) == 0)
         return 2;

      // Here the edges are inclusive, unlike the strict test in drawClipped.
      short[] bounds = this.bounds;

      // Perform overlap check per axis
      if(bounds[0] <= (x + w) && (bounds[0] + bounds[2]) >= x) {
         if(bounds[1] <= (y + h) && (bounds[1] + bounds[3]) >= y) {
            // The return value is 1 on a hit, 0 on a miss, and 2 when no check is made.
            return 1;
         }
      }

      return 0;
   }

   //////////////////////////////////////////////////////////////////////////
   // See if the sprite is active in any way
   //////////////////////////////////////////////////////////////////////////
   public final boolean isActive() {
      // Bit 0x04 is the running flag that advance checks before it moves the sprite.
      if((flags & 0x4) != 0) return true;

      return false;
   }

   //////////////////////////////////////////////////////////////////////////
   // State modifiers
   //////////////////////////////////////////////////////////////////////////

   // Set the active sequence directly ...
   public final void setSequence(int sequence) {
      // The sequence is narrowed to a byte, so indexes above 127 turn negative.
      this.sequence = (byte) sequence;
      frameInSequence = 0;
      elapsed = 0;
      // This rebuilds the current frame and the layer list; callers that change the frame first
      // must call it afterwards.
      updateVisibleParts();
   }

   // Set the active frame directly.
   public final void setFrame(int frame) {
      // Frame index 7 with 3 frames per sequence gives frame 1 in sequence 2.
      this.frame = (byte) (frame % framesPerSequence);

      setSequence(frame / framesPerSequence);
      updateBounds();
   }

   // Decide if the animation should stop at the end
   public final void setStopAtEnd(boolean stop) {
      int flag = (0x40);
      if(stop)
         flags |= flag;
      else {
         flag = ~flag;
         flags &= flag;
      }
   }

   // Restart the animation at starting position
   public final void restart(boolean runWhenHidden) {
      // Setting bits 0x04 and 0x08 makes the next sequence end stop playback.
      flags |= (0x04 | 0x08);
      if(runWhenHidden) flags |= (0x20); // Run while not drawn
      frameInSequence = 0;
      currentFrameData = frameData[animId][framesPerSequence * sequence + frame][2];
      elapsed = 0;
   }

   // Play the full sprite again from the beginning
   public final void play() {
      restart(true);
   }

   // Only start the sprite in its current state
   public final void start() {
      // Mask by [00100]
      flags |= 0x04;
      // Clearing bit 0x08 makes the animation loop instead of stopping at the sequence end.
      flags &= ~0x08;
      elapsed = 0;
      frameInSequence = 0;
      currentFrameData = frameData[animId][framesPerSequence * sequence + frame][2];
   }

   // Stop the animation
   public final void stop() {
      flags &= ~0x04; // Mask by [11011]
   }

   // Current frame index of the sprite
   public final int frameIndex() {
      // This is the same flat index that setFrame splits apart.
      int sequence = framesPerSequence * this.sequence;

      return sequence + this.frame;
   }

   ////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Set which part types should be rendered. Null shows only the default parts, otherwise filter ...
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////
   public final void setActiveParts(byte[] typeParts) {
      // A null list keeps only the layers whose part type is 0.
      if(typeParts == null) activeCount = 0;
      else {
         activeCount = (byte) typeParts.length;

         for(int i = 0; i < activeCount; i++) {
            activeParts[i] = typeParts[i];
         }
      }

      updateVisibleParts();
   }

   //////////////////////////////////////////////////////////////////////////
   // Recompute which parts are visible based on part list and state.
   //////////////////////////////////////////////////////////////////////////
   private void updateVisibleParts() {
      // The current frame is taken from the stored position, so frameInSequence must be valid for
      // that sequence.
      int seqIndex = framesPerSequence * sequence + frame;
      currentFrameData = frameData[animId][seqIndex][2 + frameInSequence];
      byte[] layerTypes = frameData[animId][seqIndex][1];

      // Build the array of currently drawn layers by filtering all available layers
      int drawnParts = 0;
      // This buffer is sized to the worst case, where every layer is drawn.
      byte[] visibleParts = new byte[layerTypes.length];

      for(byte i = 0; i < layerTypes.length; i++) {
         // Default layers are always drawn
         if(layerTypes[i] == 0)
            visibleParts[drawnParts++] = i;

         // Ok, now see if we are in list
         else {
            for(int j = 0; j < activeCount; j++) {
               // Type check
               if(layerTypes[i] == activeParts[j]) {
                  visibleParts[drawnParts++] = i;
                  // Ending the loop keeps a type that appears twice in the list from adding
                  // the same layer twice.
                  j = activeCount; // Stop searching
               }
            }
         }
      }

      this.visibleParts = new byte[drawnParts];

      // Cast out the exact view
      System.arraycopy(visibleParts, 0, this.visibleParts, 0, drawnParts);
   }
}
