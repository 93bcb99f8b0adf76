import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   public static Random random = new Random();
   public static boolean paused;
   public static boolean soundEnabled;
   private static int keyStack2;
   public static boolean finished;
   public static boolean paused2;
   private static byte selectedOption;
   public static boolean roundOver;
   public static boolean gameOver;
   private static boolean bonusActive;
   public static int scoreDigits;
   public static int bonusTotal;
   public static int level;
   public static int lives;
   public static int bonus;
   public static int combo2;
   public static int mode;
   public static int count;
   public static byte difficulty;
   public static byte gameMode;
   public static byte bonusType;
   public static byte activeSlot;
   public static byte cardCount;
   public static int[] delayTable = new int[]{50, 0};
   public static int[] chargeTimings = new int[]{50, 25, 0};
   public static int[] bonusPoints = new int[]{50, 25, 10, 0};
   public static long[] timers;
   public static int[] counts;
   public static byte bombType;
   public static byte[] playerOrder;
   public static boolean[] cardRevealed;
   public static byte[] costTable = new byte[]{2, 2, 3, 3, 4, 3, 3, 2, 4, 2, 2, 2, 3, 2};
   public static Image[] images;
   private static int attemptsLeft;
   public static int state;
   public static int ammo;
   public static boolean animating;
   public static boolean dying;
   private static boolean animating2;
   public static Actor player;
   public static Actor cursor;
   private static Actor ballSprite;
   private static Actor[] sprites;
   private static int[] positions2;
   private static Image groundImage;
   private static int frameCounter;
   private static int phaseTimer;
   private static int blinkTimer;
   public static int activeIdx;
   public static int activeCard;
   private static int shotLimit;
   private static int moveDuration;
   private static int choice;
   private static int activeShot;
   private static int selectC;
   private static int imageX;
   private static int imageY;
   private static int hintX;
   private static int hintY;
   private static int shakeX;
   private static int shakeY;
   private static int phase;
   public static Actor[] cardArray = new Actor[4];
   public static int[][] gridData;
   private static int elapsedLeft;
   private static int blinkCount;
   public static int bannerY;
   public static int bannerW;
   public static boolean dirty;
   private static Actor boss;
   /**
    * flipTimes and cleared are indexed by the handles from scheduleSlot and startTimer (choice,
    * activeShot, selectC), so those handles must stay below 10.
    */
   private static int[] flipTimes = new int[10];
   private static boolean[] cleared = new boolean[10];
   private static byte slotCount;
   public static Actor[] levelSprites;
   public static boolean[] hitFlags;
   public static byte levelIndex;
   private static int baseAngle;
   public static int highlightSlot;
   public static int bestScore;
   public static int[][] menuLayout = new int[][]{{4, 49, 50, 51, 52, 54, 55, 56, 57, 48, 42, 35}, {5, 53, -21, 53, -20}, {6, -22}};
   private static int[][] bonusLayout = new int[][]{{2, -2, 52}, {3, -5, 54}, {5, 53, -21, 53, -20}, {6, -22}};

   private static final void updateTurnPhase() {
      // A confirm key in phase 1 stops the music and switches to the bonus layout.
      if (state == 5 && (isKeyHeld(4) || isKeyHeld(5)) && phase == 1) {
         stopMusic();
         selectC = clearFlag(selectC);
         if (gameMode == 3) {
            phase = 3;
            highlightSlot = 124;
            selectC = scheduleSlot(15);
         } else {
            phase = 2;
            highlightSlot = 58;
         }

         GameCanvas.setLayout(bonusLayout);
         bonusActive = true;
         state = 8;

      } else if (state == 8 && (isKeyHeld(4) || isKeyHeld(5))) {
         if (phase == 2) {
            clearFlag(selectC);
            selectC = scheduleSlot(15);
            blinkTimer = 0;
            elapsedLeft = 0;
            // The slot is read now because levelIndex may change before phase 3 resolves.
            activeSlot = slotOf(levelSprites[levelIndex]);
            phase = 3;
            release();
            drawCardRow();
            highlightSlot = 124;
            animating2 = true;
         } else if (phase == 3) {
            GameCanvas.setLayout(menuLayout);
            bonusActive = false;
            dirty = false;
            highlightSlot = -1;
            if (levelSprites[levelIndex] == player) {
               setSlotFlag((int)activeSlot, -1);
               // The slot gets the current ammo before it is taken down, so successive picks store
               // falling values.
               setSlotValue(activeSlot, ammo);
               --ammo;
               playSound(10);
               state = 6;
            } else {
               addSlotValue((int)activeSlot, -1);
               if (gameMode == 1) {
                  setSlotValue(activeSlot, activeCard);
                  ++activeCard;
               }

               playSound(13);
               state = 4;
            }

            if (gameMode == 1) {
               markFlipped(activeSlot);
            }

            clearSlot(activeSlot);
            if (gameMode == 1 && currentMode() == 1) {
               // After a mode-1 resolve in currentMode 1, every revealed card's slot gets the same
               // ammo value, and every card's slot is cleared.
               for(byte slot = 0; slot < cardCount; ++slot) {
                  if (cardRevealed[slot]) {
                     setSlotValue(slot, ammo);
                  }

                  clearSlot(slot);
               }
            }

            clearFlag(selectC);
            // Queued key presses are dropped so the confirm that resolved this turn is not read
            // again as input in state 6 or 4.
            GameCanvas.keyStackSize = 0;
         }
      }
   }

   private static final void loadFirstStage(boolean load) {
      int index;
      if (load) {
         freeSound(0);
         byte[] pieceSet = new byte[]{0};
         loadImages(pieceSet);
         loadSheet(0);
         GameCanvas.setProgress(20);
         pieceSet = new byte[]{0, 4};

         for(index = 0; index < cardCount; ++index) {
            loadPiece(playerOrder[index], pieceSet);
         }

         GameCanvas.setProgress(40);
         byte slots = cardCount;
         // Three cards are laid out with four slots. The other counts use one slot per card.
         if (cardCount == 3) {
            slots = 4;
         }

         init(slots, 120, 149, (short)135, (short)-1, true);
         GameCanvas.setProgress(50);
         loadLevelImages();
         GameCanvas.setProgress(60);

         try {
            groundImage = Image.createImage("/h6.png");
         } catch (IOException e) {
         }

         player = Actor.obtainWithVariant(5, 1284, 0);
         System.gc();
         GameCanvas.setProgress(70);
         // Targets are packed into one array: x values in indices 0..19 and y values at 20 + the
         // same index (20..39). A value of -1 in either half marks the slot as empty.
         positions2 = new int[40];
         sprites = new Actor[5];

         for(index = 0; index < 5; ++index) {
            sprites[index] = Actor.obtainWithVariant(5, 1284, 0);
         }

         GameCanvas.setProgress(80);
         loadMusic(13, "a13.mid");
      }

      animating = true;
      activeIdx = -1;
   }

   private static final void layoutTargets() {
      int swapped = 0;
      int index = 0;

      for(index = 0; index < 40; ++index) {
         positions2[index] = -1;
      }

      for(index = 0; index < 5; ++index) {
         sprites[index].setPosition(-1, -1);
      }

      if (currentMode() == 2) {
         // Masking with Integer.MAX_VALUE clears the sign bit so the modulo is never negative.
         // Mode 2 gives 10..14 targets, mode 3 gives 12..16 and any other mode gives 16..20. Index
         // 0 is one of them and 20 still fits the 20-entry halves.
         activeIdx = 10 + (random.nextInt() & Integer.MAX_VALUE) % 5;
      } else if (currentMode() == 3) {
         activeIdx = 12 + (random.nextInt() & Integer.MAX_VALUE) % 5;
      } else {
         activeIdx = 16 + (random.nextInt() & Integer.MAX_VALUE) % 5;
      }

      for(index = 1; index < activeIdx; ++index) {
         // These remainders are not masked and can be negative, so x falls in 25..215 and y in
         // 132..166 around the centre point (120, 149).
         positions2[index] = 120 + random.nextInt() % 96 + 0;
         positions2[20 + index] = 149 + random.nextInt() % 18;
      }

      int total = activeIdx;

      // Sort the y coordinates in ascending order.
      do {
         swapped = 0;

         for(index = 0; index < total - 1; ++index) {
            if (positions2[20 + index] > positions2[20 + index + 1]) {
               int temp = positions2[20 + index + 1];
               positions2[20 + index + 1] = positions2[20 + index];
               positions2[20 + index] = temp;
               swapped = 1;
            }
         }
      } while(swapped != 0);

      positions2[0] = 120;
      positions2[20] = 149;
      loadPanel("/f1.png");
   }

   private static final void fireShot() {
      // The total of landed shots plus shots in flight is capped at shotLimit (3..5, set in
      // updateMain).
      if (activeCard + countActive() >= shotLimit) {
         return;
      }

      int first = 1;
      // Index 0 is the starting position. It may only be fired once it is the last target not yet
      // in flight.
      if (activeIdx - countActive() == 1) {
         first = 0;
      }

      for(int index = first; index < 20; ++index) {
         int targetX = positions2[index];
         int targetY = positions2[20 + index];
         // Empty slots hold -1, so the first slot with both coordinates positive is taken. Its
         // entry is cleared before a free sprite is looked for.
         if (targetX > 0 && targetY > 0) {
            positions2[index] = -1;
            positions2[20 + index] = -1;
            int slot = 0;
            while(slot < 5) {
               // A sprite parked at (-1, -1) is free. Only five shots can be in flight at once.
               if (sprites[slot].x != -1 && sprites[slot].y != -1) {
                  ++slot;
                  continue;
               }

               sprites[slot].setPosition(targetX, targetY);
               short destX = levelSprites[activeSlot].x;
               short destY = levelSprites[activeSlot].y;
               aimAt(sprites[slot], destX, destY, 500);
               return;
            }
         }
      }
   }

   private static final int countActive() {
      int active = 0;

      for(int index = 0; index < 5; ++index) {
         // This must use the same "not parked at (-1, -1)" test as fireShot and paintGame, or
         // counts and drawing drift apart.
         if (sprites[index].x != -1 || sprites[index].y != -1) {
            ++active;
         }
      }

      return active;
   }

   private static final void paintGame(Graphics g) {
      drawCheckers(g, 30, 30, 0, 16754331, 16737865);
      drawRing(g, false, false);
      int index;
      if (state == 5 && phase == 0) {
         drawFrame(g, 0, 67, 98, 105, 103);
         int startX = positions2[0];
         int startY = positions2[20] + 0;
         g.drawImage(groundImage, startX - 26, startY, 3);
         drawNumber(g, shotLimit, startX + 26, startY, 3, 0);
      }

      if (phase == 1) {
         g.setClip(0, 0, 240, 299);
         int posX;
         if (activeIdx > 0) {
            for(index = 0; index < 20; ++index) {
               posX = positions2[index];
               int posY = positions2[20 + index];
               if (posX > 0 && posY > 0) {
                  g.drawImage(groundImage, posX, posY, 3);
                  player.draw(g, posX + 8, posY - 40);
               }
            }

            for(index = 0; index < 5; ++index) {
               if (sprites[index].x != -1 || sprites[index].y != -1) {
                  posX = sprites[index].x;
                  int posY = sprites[index].y;
                  g.drawImage(groundImage, posX, posY, 3);
                  player.draw(g, posX + 8, posY - 40);
               }
            }
         }

         drawLabel(g, 120, 299, (byte)0, 33);
         drawSlot(g, choice, 120, 285, 10, 1, 1);
      }

      if (activeIdx == 0) {
         int offset = 0;
         // The panel is pushed 25 px right when the target sits left of the centre column x = 120.
         if (levelSprites[activeSlot].x < 120) {
            offset = 25;
         }

         drawPanel(g, levelSprites[activeSlot].x + offset, levelSprites[activeSlot].y);
      }

   }

   private static final void updateMain(long elapsed) {
      if (state == 2) {
         resetCursor2();
         choice = scheduleSlot(5);
         player.sprite.setFrame(5);
         player.sprite.start();
         if (animating) {
            layoutTargets();
            animating = false;
            shotLimit = 3 + (random.nextInt() & Integer.MAX_VALUE) % 3;
         }

         phase = 0;
         phaseTimer = 0;
         activeCard = 0;
         enterMenu(baseAngle);

         for(int index = 0; index < cardCount; ++index) {
            if (!cardRevealed[index]) {
               setPieceState(playerOrder[index], 4);
            }
         }
      }

      if (state != 9) {
         player.update(elapsed);
      }

      if (state == 5) {
         if (phase == 0) {
            // Elapsed time builds up in long arithmetic. Phase 1 starts only after more than 1000
            // ms have passed.
            phaseTimer = (int)((long)phaseTimer + elapsed);
            if (phaseTimer <= 1000) {
               return;
            }

            phase = 1;
         }

         if (phase == 1) {
            stepAnimation(choice, elapsed);
         }

         for(int index = 0; index < 5; ++index) {
            if (sprites[index].x != -1 || sprites[index].y != -1) {
               sprites[index].update(elapsed);
               // A shot lands once its y reaches or passes the target's y, on whichever side of y
               // = 149 the target lies. A target exactly at y = 149 matches neither branch.
               if (levelSprites[activeSlot].y > 149 && sprites[index].y >= levelSprites[activeSlot].y || levelSprites[activeSlot].y < 149 && sprites[index].y <= levelSprites[activeSlot].y) {
                  sprites[index].x = -1;
                  sprites[index].y = -1;
                  // Each landed shot adds one to activeCard and takes one from activeIdx, so
                  // activeIdx == 0 means every target has arrived.
                  ++activeCard;
                  --activeIdx;
               }
            }
         }

         if (activeIdx == 0) {
            // The first pass marks the hit and returns. Scoring waits until the boss sprite
            // animation has stopped, on later frames.
            if (!hitFlags[activeSlot]) {
               setPieceState(playerOrder[activeSlot], 4);
               hitFlags[activeSlot] = true;
               animating = true;
               GameCanvas.vibrate2(2000L);
               return;
            }

            if (!boss.sprite.isActive()) {
               if (currentMode() == 2) {
                  setSlotValue(activeSlot, bonusPoints2());
                  clearSlot(activeSlot);
                  byte partner;
                  setSlotValue(partner = mapSlot(activeSlot), digitCount());
                  setSlotFlag((int)partner, -1);
                  clearSlot(partner);
               } else {
                  setSlotValue(activeSlot, bonusPoints2());
                  showBanner(20, -1);
               }

               clearSlot(activeSlot);
               state = 6;
               playSound(13);
               return;
            }

            updatePanel(elapsed);
            return;
         }

         if (cleared[choice]) {
            if (activeCard + countActive() > 0) {
               if (countActive() == 0) {
                  showBanner(46, -1);
                  state = 6;
                  return;
               }
            } else {
               // abs(nextInt % 2) is 0 or 1, so this fires 3 or 4 shots in one go.
               int shots = 3 + GameCanvas.abs(random.nextInt() % 2);
               if (shots > 5) {
                  shots = 5;
               }

               for(int shot = 0; shot < shots; ++shot) {
                  fireShot();
               }
            }
         } else {
            if (isKeyHeld(4) || isKeyHeld(5)) {
               fireShot();
            }

            // Once shotLimit shots have landed, the timer handle is released and flagged, which
            // moves this frame logic into the branch above.
            if (activeCard >= shotLimit) {
               clearFlag(choice);
               cleared[choice] = true;
            }
         }
      }

   }

   private static final void loadPlayStage(boolean load) {
      if (load) {
         freeSound(0);
         freeSound(1);
         GameCanvas.setProgress(10);
         byte[] pieceSet = new byte[]{0, 3, 4};
         int index;
         if (gameMode == 3) {
            loadPiece((byte)0, pieceSet);
            loadPiece((byte)1, pieceSet);
            loadPiece((byte)2, pieceSet);
            loadPiece((byte)3, pieceSet);
         } else {
            for(index = 0; index < cardCount; ++index) {
               loadPiece(playerOrder[index], pieceSet);
            }
         }

         GameCanvas.setProgress(30);
         byte slots = cardCount;
         // Mode 3 always uses four slots, filled from cardArray rather than from playerOrder.
         if (gameMode == 3 || cardCount == 3) {
            slots = 4;
         }

         init(slots, 120, 149, (short)135, (short)-1, true);
         GameCanvas.setProgress(50);
         System.gc();
         if (gameMode == 3) {
            addItem(cardArray[0]);
            addItem(cardArray[1]);
            addItem(cardArray[2]);
            addItem(cardArray[3]);
         } else {
            loadLevelImages();
         }

         GameCanvas.setProgress(70);
         player = Actor.obtainWithVariant(4, 1041, 0);
         cursor = Actor.obtainWithVariant(5, 1284, 0);
         GameCanvas.setProgress(80);
         loadMusic(13, "a13.mid");
         loadMusic(10, "a10.mid");
      }

      animating = true;
      activeCard = 1;
      if (gameMode == 3) {
         // Mode 3 starts slower, at 500, and is sped up in steps of 50 down to 300 as rounds are
         // won.
         moveDuration = 500;
      } else {
         moveDuration = 300;
      }

   }

   private static final int randomDelay() {
      int seen = 0;
      // Picks the wanted-th slot that is loaded and not yet hit, counting from 1. If slotCount -
      // countReady() is zero, % throws ArithmeticException.
      int wanted = 1 + GameCanvas.abs(random.nextInt() % (slotCount - countReady()));

      for(int slot = 0; slot < slotCount; ++slot) {
         if (levelSprites[slot] != null && !hitFlags[slot]) {
            ++seen;
            if (seen == wanted) {
               return slot;
            }
         }
      }

      // If fewer eligible slots exist than the draw asked for, it draws again. The recursion only
      // ends once a draw lands within the eligible count.
      return randomDelay();
   }

   private static final int randomSmallDelay() {
	   switch (gameMode){
	      case 1:
	    	  // Mode 1 gives 5..15, other modes give 3..15. The result is used as the timer length
	    	  // in updateRound.
	    	  return 5 + (random.nextInt() & Integer.MAX_VALUE) % 11;
	      default:
	          return 3 + (random.nextInt() & Integer.MAX_VALUE) % 13;
	   }
   }

   private static final int pickRandomIndex() {
	   switch (gameMode){
	      case 1:
		      // Mode 1 gives 2..5, other modes give 1..3.
		      return 2 + (random.nextInt() & Integer.MAX_VALUE) % 4;
	      default:
		      return 1 + (random.nextInt() & Integer.MAX_VALUE) % 3;
	   }
   }

   private static final void resetAfterHit() {
      // activeIdx is -1 when no target is engaged, so the piece reset is skipped then.
      if (activeIdx >= 0) {
         setPieceState(styleOf(levelSprites[activeIdx]), 0);
      }

      aimAt(player, 120, 149, moveDuration);
      phase = 3;
      blinkTimer = -1;
      activeIdx = -1;
      // Phase 3 walks the player back to (120, 149). updateRound calls resetCursor once the centre
      // is reached or passed.
      activeShot = clearFlag(activeShot);
   }

   private static final void resetCursor() {
      player.setPosition(120, 149);
      player.speedX = 0;
      player.speedY = 0;
      phase = 0;
      shakeX = 0;
      shakeY = 0;
      loadPanel("/f1.png");
   }

   private static final void paintOverlay(Graphics g) {
      drawCheckers(g, 80, 59, 0, 5329348, 7039981);
      drawRing(g, false, false);
      if (phase != 4) {
         player.draw(g, player.x + shakeX, player.y + shakeY);
         int cursorX = player.x + cursor.x + shakeX;
         int cursorY = player.y + cursor.y + shakeY - 40;
         cursor.draw(g, cursorX, cursorY);
      }

      drawPopups(g, 3, 2, 0);
      // frameCounter wraps at 700 ms, so the hit counts show for the first 350 ms of each cycle
      // and blink.
      if (state != 5 && gameMode != 3 && frameCounter <= 350) {
         int slot = slotCount;
         while(--slot >= 0) {
            if (levelSprites[slot] != null && hitFlags[slot]) {
               drawNumber(g, counts[slotOf(levelSprites[slot])], levelSprites[slot].x, levelSprites[slot].y, 3, 1);
            }
         }
      }

      if (phase == 4) {
         drawPanel(g, player.x, player.y);
      }

   }

   private static final void updateRound(long elapsed) {
      if (state == 2) {
         resetCursor2();
         resetCursor();
         activeIdx = -1;
         phaseTimer = randomSmallDelay();
         blinkTimer = -1;
         cursor.setPosition(0, 0);
         cursor.speedX = 0;
         cursor.speedY = 0;
         choice = startTimer(0, false, 1, 1000, phaseTimer);
         activeShot = -1;
         player.sprite.setFrame(6);
         player.sprite.stop();
         cursor.sprite.setFrame(5);
         cursor.sprite.start();
         if (animating) {
            int slot = slotCount;
            while(--slot >= 0) {
               if (levelSprites[slot] == null) {
                  continue;
               }

               hitFlags[slot] = false;
               setPieceState(styleOf(levelSprites[slot]), 0);
            }

            animating = false;
         }

         // Mode 1 popups start here and step down by 5 per hit (see the hit branch below).
         if (gameMode == 1) {
            ammo = -5;
         }

         enterMenu(baseAngle);
      }

      frameCounter = (int)((long)frameCounter + elapsed);
      if (frameCounter > 700) {
         frameCounter = 0;
      }

      updatePopups(elapsed);
      cursor.sprite.update(elapsed);
      if (state == 5) {
         if (activeShot >= 0) {
            stepAnimation(activeShot, elapsed);
         }

         // Sequence 7 is used right of centre and 6 left of it, switching as the player crosses x
         // = 120.
         if (player.sprite.frameIndex() == 6 && player.x > 120) {
            player.setSequence(7);
         } else if (player.sprite.frameIndex() == 7 && player.x <= 120) {
            player.setSequence(6);
         }

         if (!player.sprite.isActive() && phaseTimer - flipTimes[choice] <= 4) {
            player.sprite.start();
         }

         player.update(elapsed);
         if (phase == 1 && (isKeyHeld(4) || isKeyHeld(5))) {
            if (gameMode == 1) {
               activeSlot = slotOf(levelSprites[activeIdx]);
               setSlotValue(activeSlot, ammo);
               addPopupText(ammo, levelSprites[activeIdx].x, levelSprites[activeIdx].y);
               // The step stops once |ammo - 5| reaches 100. Starting from -5, the value goes -10,
               // -15, ... and stops at -95.
               if (GameCanvas.abs(ammo - 5) < 100) {
                  ammo -= 5;
               }
            } else if (gameMode == 3 && (activeIdx == 0 || activeIdx == 1)) {
               addScore(activeSlot, -25);
               addPopupText(-25, levelSprites[activeIdx].x, levelSprites[activeIdx].y);
            }

            resetAfterHit();
         }

         if (phase == 0) {
            if (activeShot >= 0) {
               stepAnimation(activeShot, elapsed);
            }

            if (blinkTimer == -1) {
               // abs() of the remainder gives a fresh shake delay of 0..499. The value -1 marks
               // that a new delay is needed.
               blinkTimer = GameCanvas.abs(random.nextInt() % 500);
               activeShot = clearFlag(activeShot);
               activeShot = startTimer(0, false, 1000, 1000, blinkTimer);
            }

            if (activeShot >= 0) {
               shakeX = random.nextInt() % 5;
               shakeY = random.nextInt() % 5;
            }

            if (activeShot >= 0 && cleared[activeShot]) {
               shakeX = 0;
               shakeY = 0;
               blinkTimer = -1;
               resetCursor();
               activeIdx = randomDelay();
               int targetX;
               // The player stops 10 px short of the target on the side facing the centre (x =
               // 120). Phase 2 later repeats this offset when it snaps into place.
               if ((targetX = levelSprites[activeIdx].x) > 120) {
                  targetX -= 10;
               } else {
                  targetX += 10;
               }

               short targetY = levelSprites[activeIdx].y;
               aimAt(player, targetX, targetY, moveDuration);
               setPieceState(styleOf(levelSprites[activeIdx]), 3);
               phase = 2;
            }
         } else if (phase == 2) {
            // Arrival is checked on y alone, the same way shots land in updateMain. A target at y
            // = 149 never ends phase 2.
            if (levelSprites[activeIdx].y > 149 && player.y >= levelSprites[activeIdx].y || levelSprites[activeIdx].y < 149 && player.y <= levelSprites[activeIdx].y) {
               phase = 1;
               player.speedX = 0;
               player.speedY = 0;
               player.x = levelSprites[activeIdx].x;
               if (player.x > 120) {
                  player.x -= 10;
               } else {
                  player.x += 10;
               }

               player.y = levelSprites[activeIdx].y;
               blinkTimer = pickRandomIndex();
               activeShot = clearFlag(activeShot);
               // A short second timer (1..5 from pickRandomIndex) gives the player that long to
               // press confirm. If it expires first, the branch below runs resetAfterHit.
               activeShot = scheduleSlot(blinkTimer);
            }
         } else if (phase == 1) {
            if (choice >= 0) {
               stepAnimation(choice, elapsed);
            }

            // The cursor's y goes down from 24 as time runs. For example, with phaseTimer 10 and
            // flipTimes[choice] 4 it is 24 - 5 * 24 / 10 = 12. The clamp covers a negative elapsed
            // term.
            cursor.y = (short)(24 - (phaseTimer - (flipTimes[choice] + 1)) * 24 / phaseTimer);
            if (cursor.y > 24) {
               cursor.y = 24;
            }

            if (activeShot >= 0 && cleared[activeShot]) {
               resetAfterHit();
            } else if (cleared[choice]) {
               player.speedX = 0;
               player.speedY = 0;
               phase = 4;
               GameCanvas.vibrate2(2000L);
               setPieceState(styleOf(levelSprites[activeIdx]), 4);
               hitFlags[activeIdx] = true;
            }
         } else if (phase == 4) {
            updatePanel(elapsed);
            if (!boss.sprite.isActive()) {
               if (gameMode == 3) {
                  // In mode 3, cards 0 and 1 end the round. Other cards score 150 and go on.
                  if (levelSprites[activeIdx] == cardArray[0] || levelSprites[activeIdx] == cardArray[1]) {
                     showBanner(20, -1);
                     clearSlot(activeSlot);
                     playSound(13);
                     state = 6;
                     return;
                  }

                  addScore(activeSlot, 150);
                  addPopupText(150, levelSprites[activeIdx].x, levelSprites[activeIdx].y);
                  // Each speed-up takes 50 ms off the move time with a floor of 300. Mode 3 starts
                  // at 500, so activeCard 2..4 gives 450, 400 and 350. The fifth clears the slot
                  // instead.
                  if (countReady() == 2) {
                     ++activeCard;
                     if (activeCard <= 4) {
                        moveDuration -= 50;
                        moveDuration = moveDuration < 300 ? 300 : moveDuration;
                        animating = true;
                        showBanner(19, -1);
                     } else {
                        clearSlot(activeSlot);
                     }
                  } else if (levelSprites[activeIdx] == cardArray[2]) {
                     showBanner(23, -1);
                  } else {
                     showBanner(24, -1);
                  }

                  playSound(10);
               } else {
                  // Only mode 1 scores here. Other modes stay in phase 4 without changing state.
                  if (gameMode != 1) {
                     return;
                  }

                  activeSlot = slotOf(levelSprites[activeIdx]);
                  if (currentMode() == 2) {
                     setSlotValue(activeSlot, bonusPoints2());
                     clearSlot(activeSlot);
                     activeSlot = mapSlot(activeSlot);
                     counts[activeSlot] = 0;
                     setSlotValue(activeSlot, digitCount());
                     setSlotFlag((int)activeSlot, -1);
                  } else {
                     setSlotValue(activeSlot, bonusPoints2());
                     addSlotValue((int)activeSlot, -1);
                  }

                  playSound(13);
                  clearSlot(activeSlot);

                  for(byte slot = 0; slot < cardCount; ++slot) {
                     if (cardRevealed[slot]) {
                        timers[slot] = 0L;
                        counts[slot] = 0;
                     }
                  }
               }

               state = 6;
            }
         } else if (phase == 3) {
            int dx = 120 - player.x;
            int dy = 149 - player.y;
            // The return ends when the player is level with the centre on either axis, or when its
            // speed points away from the centre (it has overshot).
            if (dx == 0 || dy == 0 || player.speedX > 0 && dx < 0 || player.speedX < 0 && dx > 0 || player.speedY > 0 && dy < 0 || player.speedY < 0 && dy > 0) {
               resetCursor();
            }
         }

      }
   }

   private static final void resetRound(boolean load) {
      if (load) {
         freeSound(0);
         player = Actor.obtainWithVariant(4, 1042, 0);
         cursor = Actor.obtainWithVariant(5, 1285, 0);
         GameCanvas.setProgress(20);
         if (gameMode == 1) {
            init(cardCount, 120, 149, (short)-90, (short)79, true);
            highlightSlot = 58;
            GameCanvas.setProgress(60);
            loadLevelImages();
         }

         System.gc();
         loadMusic(10, "a10.mid");
         loadMusic(13, "a13.mid");
      }

      hintX = 120;
      hintY = 149;
      imageX = 120;
      imageY = 197;
      shakeY = 0;
      shakeX = 0;
      paused2 = false;
   }

   private static final int randomTenValue() {
      switch(gameMode) {
      case 0:
         // Every mode gives 1..10.
         return 1 + (random.nextInt() & Integer.MAX_VALUE) % 10;
      case 1:
         return 1 + (random.nextInt() & Integer.MAX_VALUE) % 10;
      case 2:
         return 1 + (random.nextInt() & Integer.MAX_VALUE) % 10;
      default:
         return 1 + (random.nextInt() & Integer.MAX_VALUE) % 10;
      }
   }
}
