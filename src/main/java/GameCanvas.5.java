import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Drawing routines for the result screens: one row per player with its position,
// piece, value and count, the side panels and the summary footer.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

  public static int[][] grid;
  private static boolean initialized = false;
  private static boolean paused = false;
  private static char[] charBuffer;
  private static int glyphTotal;
  private static short[] fontWidths;
  private static short[] buffer;
  private static Image[] digitImages;
  private static int lineHeight;
  private static byte[] rawBytes;
  private static int anchorX;
  private static short[][] board;
  private static int menuIndex;
  private static int lastSlot = -1;
  private static int selectedItem = -1;
  private static int selectedLevel = -1;
  public static int currentPlayer = -1;
  private static Actor[] sprites;
  private static Actor[] altSprites;
  private static int[][] spriteOffsets;
  private static int[][] pixelSizes;
  private static int[][] pixelOffsets;
  private static int[][] altOffsets;
  private static Actor animator;
  private static Image[] bannerImages;
  private static byte[][] cellGrid;
  private static byte[][] cellGridB;
  private static byte[] tempBytes;
  private static int[] currentScores;
  private static int[] offsetsY;
  private static long[] timestamps;
  private static int[] altValues;
  private static int[] bonusValues;
  private static int[] endOffsets;
  private static boolean isRunning;
  private static boolean[] dirty;
  private static boolean pieceReady;
  private static boolean clearRequired;
  private static int[] rowY;
  private static int rowHeight;
  private static byte stage;
  private static byte stepSizeB;
  private static long elapsed;
  private static int bannerX;
  private static int titleHeight;
  private static int[] columnX;
  private static int cursorRow;
  private static byte currentRow;
  private static int slotNumberX;
  private static int centerX2;
  private static int cursorCol;
  private static int gridWidth;
  private static int totalLabelId;
  private static int altTotalLabelId;
  private static String pendingName;
  private static int[] keyCodes;
  private static int barX;
  private static int centerY;
  private static int gridHeight;
  private static int gridLeft;
  private static int gridTop;
  private static int keyCodeA;
  private static int iconSpacing;
  private static int iconX;
  private static int iconY;
  private static int bannerY;
  private static int panelHeight;
  private static int rowTopM;
  private static int cellWidth;
  private static int row3Y;
  private static int pageStart;
  private static int pageEnd;
  private static int footerLabelHeight;
  private static int colCount;
  private static int footerTop;
  private static int labelWidth;
  private static int priceWidth;
  private static int pieceColumnStart;
  private static int priceColumnStart;
  private static int priceColumnEnd;
  private static int barHeight;
  private static int[][] altBoard;
  private static int asTimer;

  private static final void reset() {
    for (int index = 0; index < Game.checksumBuf; ++index) {
      if (sprites != null) {
        sprites[index] = null;
        altSprites[index] = Game.releaseActor(altSprites[index]);
      }
    }

    sprites = null;
    spriteOffsets = (int[][]) null;
    altSprites = null;
    altOffsets = (int[][]) null;
    pixelSizes = (int[][]) null;
    pixelOffsets = (int[][]) null;
    columnX = null;
    altValues = null;
    bonusValues = null;
    endOffsets = null;
    timestamps = null;
    cellGrid = (byte[][]) null;
    cellGridB = (byte[][]) null;
    dirty = null;
    currentScores = null;
    offsetsY = null;
    Game.clearSlot(0);
    Game.cursorChar = null;
    Game.unloadGroup(0);
    Game.unloadGroup(1);
    Game.endTime = Game.releaseActor(Game.endTime);
    Game.weights = Game.releaseActor(Game.weights);
    if (bannerImages != null) {
      for (int index = 0; index < bannerImages.length; ++index) {
        bannerImages[index] = null;
      }

      bannerImages = null;
    }

    keyCodes = null;
    rowY = null;
    tempBytes = null;
    Game.cleanUp();
  }

  /**
   * Dispatches on stage, then on stepSizeB. Each step's drawer redraws every earlier step of its
   * stage before adding its own part, so one call repaints the whole screen built so far. Values
   * of stepSizeB that belong to no case of the current stage draw nothing beyond drawInfo or the
   * background. Stage 4 has no case for step 23.
   */
  public static final void paintScreen(Graphics graphics) {
    // With charMap 0 the background is painted under every stage. Stage 4 also paints it itself,
    // so it is drawn twice there.
    if (Game.charMap == 0) {
      drawBackground(graphics);
    }

    switch (stage) {
      case 1:
        drawInfo(graphics, barX);
        switch (stepSizeB) {
          case 1:
            drawHeader(graphics);
            break;
          case 2:
            drawGrid(graphics);
            break;
          case 3:
            drawPieces(graphics);
            break;
          case 4:
            drawPrices(graphics);
            break;
          case 5:
            drawCounts(graphics);
        }
        break;
      case 2:
        drawInfo(graphics, barX);
        switch (stepSizeB) {
          case 6:
            drawBase2(graphics);
            break;
          case 7:
            drawBaseWithBar(graphics);
            break;
          case 8:
            drawPanelLeft(graphics);
            break;
          case 9:
            drawPanelLeftAlt(graphics);
            break;
          case 10:
            drawPanelLeftB(graphics);
            break;
          case 11:
            drawTopBase(graphics);
            break;
          case 12:
            drawLives(graphics);
            break;
          case 13:
            drawPanelRight(graphics);
            break;
          case 14:
            drawPanelRightAlt(graphics);
            break;
          case 15:
            drawPanelRightB(graphics);
            break;
          case 16:
            drawTopBaseB(graphics);
        }
        break;
      case 3:
        drawInfo(graphics, barX);
        switch (stepSizeB) {
          case 17:
            drawPieceList(graphics);
            break;
          case 18:
            drawPieceListAlt(graphics);
        }
        break;
      case 4:
        drawBackground(graphics);
        switch (stepSizeB) {
          case 19:
            drawInfo(graphics, barX);
            drawRowSlots(graphics, false);
            break;
          case 20:
            drawInfo(graphics, barX);
            drawIconPairAlt(graphics);
            break;
          case 21:
            drawInfo(graphics, centerY);
            drawHeaderTitle(graphics);
            break;
          case 22:
            drawInfo(graphics, centerY);
            drawRowsDetail(graphics);
            break;
          case 24:
            drawInfo(graphics, centerY);
            drawRowsFinal(graphics);
        }
        break;
      case 5:
        switch (stepSizeB) {
          case 25:
            drawRowsTop(graphics);
            break;
          case 26:
            drawRowsTop(graphics);
            drawScoreValue(graphics);
            break;
          case 27:
            drawRowsTop(graphics);
            drawScoreValue(graphics);
            drawLevelLabel(graphics);
            break;
          case 28:
            drawRowsTop(graphics);
            drawScoreValue(graphics);
            drawLevelLabel(graphics);
            drawCreditLabel(graphics);
            break;
          case 29:
            drawRowsTop(graphics);
            drawScoreValue(graphics);
            drawLevelLabel(graphics);
            drawCreditLabel(graphics);
            drawFooter(graphics);
        }
        break;
      case 6:
        drawRowsTop(graphics);
        drawScoreValue(graphics);
        drawLevelLabel(graphics);
        drawCreditLabel(graphics);
        drawFooter(graphics);
        switch (stepSizeB) {
          case 30:
            drawSummary(graphics);
            break;
          case 31:
            drawAll(graphics);
            break;
          case 32:
            if (Game.charMap == 1 && Game.tileRows == 0) {
              drawEntryPanel(graphics, false);
            }
        }
    }

  }

  private static final void drawHeader(Graphics graphics) {
    drawIconPair(graphics);
  }

  private static final void drawIconPair(Graphics graphics) {
    graphics.drawImage(Game.cursorChar, iconX, iconY - 11, 17);
    graphics.drawImage(Game.cursorChar, iconX + iconSpacing, iconY - 11, 17);
  }

  private static final void drawGrid(Graphics graphics) {
    drawHeader(graphics);
    drawCells(graphics, cellGrid, 0, Game.checksumBuf);
  }

  // Walks the groups in order, skipping empty (-1) entries, to find the group of each row.
  private static final void drawCells(Graphics graphics, byte[][] cells, int from, int count) {
    int slot = 0;
    int column = 0;

    for (int row = 0; row < count; ++row) {
      // Skips groups whose next entry is -1 and restarts at column 0 of the next group. If every
      // remaining group is empty, slot reaches Game.checksumBuf and drawSlot indexes keyCodes with
      // that value.
      while (slot < Game.checksumBuf && cells[slot][column] == -1) {
        ++slot;
        column = 0;
      }

      // Rows before 'from' are still walked so slot and column advance correctly. Only rows from
      // 'from' onward are drawn.
      if (row >= from) {
        drawSlot(graphics, slot, row);
      }

      // Each group holds at most Game.checksumBuf entries. After the last column the walk moves to
      // the next group even if no -1 ended the current one.
      if (column < Game.checksumBuf - 1) {
        ++column;
      } else {
        column = 0;
        ++slot;
      }
    }

  }

  private static final void drawSlot(Graphics graphics, int slot, int row) {
    // Vertical center of the row. The number and the label are both aligned from half the digit
    // height above it.
    int centerRowY = rowY[row] + rowHeight / 2;
    Game.drawBigNumber(graphics, slot + 1, slotNumberX, centerRowY - Game.digitHeight / 2, 17, 1);
    drawLine(graphics, keyCodes[slot], centerX2, centerRowY - Game.digitHeight / 2 - 2, 20);
  }

  private static final void drawPieces(Graphics graphics) {
    drawGrid(graphics);

    for (int row = 0; row < Game.checksumBuf; ++row) {
      drawPiece(graphics, row, (byte) 1);
    }

  }

  private static final void drawPiece(Graphics graphics, int row, byte spriteSet) {
    int centerRowY = rowY[row] + rowHeight / 2;
    Actor[] actors;
    int[][] offsets;
    if (spriteSet == 1) {
      actors = sprites;
      offsets = spriteOffsets;
    } else {
      actors = altSprites;
      offsets = altOffsets;
    }

    // tempBytes maps a display row to an item index. Offsets and sprites are looked up by item,
    // not by row.
    int offsetX = offsets[tempBytes[row]][0];
    int offsetY = offsets[tempBytes[row]][1];
    // Centers the sprite between pieceColumnStart and priceColumnStart, corrected by the sprite's
    // own offset.
    actors[tempBytes[row]].sprite.draw(graphics, pieceColumnStart + (priceColumnStart - pieceColumnStart) / 2 - offsetX, centerRowY - offsetY);
  }

  private static final void drawPrices(Graphics graphics) {
    drawPieces(graphics);
    if (stage == 1) {
      for (int row = 0; row < Game.checksumBuf; ++row) {
        int centerRowY = rowY[row] + rowHeight / 2;
        String text;
        String widthSample;
        switch (Game.currentTrack) {
          case 4:
            // milliseconds shown as seconds, separator and tenths
            String millis;
            // Left-pads the remainder modulo 1000 to three digits. Only its first digit is kept as
            // tenths. Example: 12345 gives "345", so the tenths digit is "3".
            for (millis = "" + Game.fontPages[tempBytes[row]] % 1000L; millis.length() < 3; millis = "0" + millis) {
            }

            String tenths = millis.substring(0, 1);

            String seconds;
            // Whole seconds are padded to at least two digits. With pendingName as the separator,
            // 12345 becomes "12" + pendingName + "3".
            for (seconds = "" + Game.fontPages[tempBytes[row]] / 1000L; seconds.length() < 2; seconds = "0" + seconds) {
            }

            text = seconds + pendingName + tenths;
            // The width sample is a fixed-format string. Its measured width is used when
            // centering, so every row's text and icon pair is centered the same way whatever its
            // digits.
            widthSample = "0" + pendingName + "00";
            bannerImages[0].getWidth();
            break;
          case 7:
            // Pads to at least three digits: 7 becomes "007". Larger values are not truncated.
            for (text = "" + Game.fontPages[tempBytes[row]]; text.length() < 3; text = "0" + text) {
            }

            widthSample = "000";
            bannerImages[0].getWidth();
            break;
          case 8:
            text = Game.fontPages[tempBytes[row]] + "";
            widthSample = "000";
            bannerImages[0].getWidth();
            break;
          default:
            for (text = "" + Game.fontPages[tempBytes[row]]; text.length() < 2; text = "0" + text) {
            }

            widthSample = "00";
        }

        if (isRunning) {
          if (animator != null) {
            switch (Game.currentTrack) {
              case 0:
                // Case 0 reserves 28 pixels for the animated icon plus 1 pixel of gap. Half of the
                // leftover space goes on each side. Other track values draw nothing on this path.
                int spare = priceWidth - (28 + textWidth(prepareText(widthSample)) + 1);
                drawText(graphics, text, priceColumnStart + spare / 2, centerRowY - 2, 6);
                animator.drawAt(graphics, priceColumnEnd - spare / 2 - 14, centerRowY - 2);
            }
          } else if (bannerImages != null) {
            // Falls back to banner image 0 when the item has no banner image of its own. Image 0
            // must be non-null here.
            byte imageIndex = 0;
            if (bannerImages[tempBytes[row]] != null) {
              imageIndex = tempBytes[row];
            }

            // Text is anchored left at one edge and the image right at the other. Together they
            // are centered in the price column: spare/2 of margin on each side.
            int spare = priceWidth - (bannerImages[imageIndex].getWidth() + textWidth(prepareText(widthSample)) + 1);
            drawText(graphics, text, priceColumnStart + spare / 2, centerRowY - 2, 6);
            graphics.drawImage(bannerImages[imageIndex], priceColumnEnd - spare / 2, centerRowY - bannerImages[imageIndex].getHeight() / 2, 24);
          } else {
            drawText(graphics, text, priceColumnStart + priceWidth / 2, centerRowY - 2, 3);
          }
        }
      }
    }

  }

  private static final void drawCounts(Graphics graphics) {
    drawPrices(graphics);

    for (int row = 0; row < Game.checksumBuf; ++row) {
      drawCount(graphics, row);
    }

  }

  private static final void drawCount(Graphics graphics, int row) {
    int centerRowY = rowY[row] + rowHeight / 2;
    // The count is centered between priceColumnEnd and the 240-pixel screen width.
    drawText(graphics, currentScores[tempBytes[row]] + "", priceColumnEnd + (240 - priceColumnEnd) / 2, centerRowY - 2, 3);
  }

  private static final void drawBase2(Graphics graphics) {
    drawCounts(graphics);
  }

  private static final void drawBaseWithBar(Graphics graphics) {
    drawBase2(graphics);
    drawTotal(graphics, totalLabelId);
  }

  private static final void drawTotal(Graphics graphics, int labelId) {
    drawLine(graphics, labelId, 120, iconY - 2, 3);
  }

  private static final void drawLives(Graphics graphics) {
    drawBase2(graphics);
    drawLine(graphics, altTotalLabelId, 120, iconY - 2, 3);
  }

  private static final void drawPanelLeft(Graphics graphics) {
    drawBaseWithBar(graphics);
    graphics.setColor(5329348);
    // The clip keeps the values inside the price column, from the first row down to the 299-pixel
    // screen height. The clip is reset to the full screen afterwards so later drawing is not cut.
    graphics.setClip(priceColumnStart, rowY[0], priceColumnEnd - priceColumnStart, 299 - rowY[0]);
    drawColumnValues(graphics, true);
    graphics.setClip(0, 0, 240, 299);
  }

  private static final void drawPanelRight(Graphics graphics) {
    drawLives(graphics);
    graphics.setColor(5329348);
    graphics.setClip(priceColumnStart, rowY[0], priceColumnEnd - priceColumnStart, 299 - rowY[0]);
    drawColumnValues(graphics, false);
    graphics.setClip(0, 0, 240, 299);
  }

  private static final void drawColumnValues(Graphics graphics, boolean primary) {
    for (int row = 0; row < Game.checksumBuf; ++row) {
      int centerRowY = rowY[row] + rowHeight / 2;
      int value;
      if (primary) {
        value = Game.animIndices[tempBytes[row]];
      } else {
        value = Game.velX[tempBytes[row]];
      }

      // A value of -1 means the row has no value. On the secondary panel, 0 also hides both the
      // icon and the number.
      if (value != -1) {
        if (primary) {
          Game.endTime.drawAt(graphics, bannerX + 1, centerRowY + 1);
        } else if (!primary && value != 0) {
          Game.weights.drawAt(graphics, bannerX + 1, centerRowY + 1);
        }

        if (primary) {
          drawText(graphics, describeSlot(value), bannerX, centerRowY - 2, 3);
        } else if (value != 0) {
          drawText(graphics, value + "", bannerX, centerRowY - 2, 3);
        }
      }
    }

  }

  private static final void drawPanelLeftAlt(Graphics graphics) {
    drawPanelLeft(graphics);
  }

  private static final void drawPanelRightAlt(Graphics graphics) {
    drawPanelRight(graphics);
  }

  private static final void drawPanelLeftB(Graphics graphics) {
    drawPanelLeft(graphics);
  }

  private static final void drawPanelRightB(Graphics graphics) {
    drawPanelRight(graphics);
  }

  private static final void drawTopBase(Graphics graphics) {
    drawBase2(graphics);
  }

  private static final void drawTopBaseB(Graphics graphics) {
    drawBase2(graphics);
  }

  private static final void drawPieceList(Graphics graphics) {
    drawBase2(graphics);

    for (int row = 0; row < Game.checksumBuf; ++row) {
      Game.drawNumber(graphics, offsetsY[tempBytes[row]], titleHeight - (Game.digitWidth >> 1), rowY[row] + (rowHeight >> 1), 6, 0, 0);
    }

  }

  private static final void drawPieceListAlt(Graphics graphics) {
    drawPieceList(graphics);
  }

  private static final void drawRowSlots(Graphics graphics, boolean upToCurrent) {
    drawIconPair(graphics);
    int first;
    byte last;
    if (upToCurrent) {
      first = 0;
      last = currentRow;
    } else {
      first = currentRow + 1;
      last = Game.checksumBuf;
    }

    // When upToCurrent is false, the rows after currentRow are drawn. When it is true, rows 0 up
    // to but not including currentRow are drawn.
    for (int row = first; row < last; ++row) {
      drawPiece(graphics, row, (byte) 1);
      Game.drawNumber(graphics, offsetsY[tempBytes[row]], titleHeight - (Game.digitWidth >> 1), rowY[row] + (rowHeight >> 1), 6, 0, 0);
      drawCount(graphics, row);
    }

    if (upToCurrent) {
      drawCells(graphics, cellGridB, first, last);
    } else {
      drawCells(graphics, cellGrid, first, last);
    }

    // Marks the current row as drawn. The caller must keep currentRow below the length of dirty.
    dirty[currentRow] = true;
  }

  private static final void drawIconPairAlt(Graphics graphics) {
    drawIconPair(graphics);
  }

  private static final void drawHeaderTitle(Graphics graphics) {
    drawIconPairAlt(graphics);
    Game.drawBigNumber(graphics, Game.selectedItem, 120, iconY - Game.digitHeight / 2, 17, 1);
  }

  private static final void drawRowsDetail(Graphics graphics) {
    drawHeaderTitle(graphics);
    // currentRow can reach Game.checksumBuf once every row is done. In that case only earlier rows
    // are redrawn, using the second sprite set.
    if (currentRow < Game.checksumBuf) {
      drawRowItem(graphics, currentRow, (byte) 1);
      dirty[currentRow] = true;
    }

    for (int row = currentRow - 1; row >= 0; --row) {
      drawRowItem(graphics, row, (byte) 2);
    }

  }

  private static final void drawRowItem(Graphics graphics, int row, byte spriteSet) {
    int slot = 0;
    boolean found = false;
    if (row < Game.checksumBuf) {
      // Finds the group in cellGridB that holds this row's item. If none is found, slot stays 0.
      for (int group = 0; group < Game.checksumBuf && !found; ++group) {
        for (int entry = 0; entry < Game.checksumBuf && !found; ++entry) {
          if (cellGridB[group][entry] == tempBytes[row]) {
            slot = group;
            found = true;
          }
        }
      }

      drawSlot(graphics, slot, row);
      // Always true here, because the enclosing check already ensured the row is in range.
      if (row < Game.checksumBuf) {
        drawPiece(graphics, row, spriteSet);
        Game.drawNumber(graphics, offsetsY[tempBytes[row]], titleHeight - (Game.digitWidth >> 1), rowY[row] + (rowHeight >> 1), 6, 0, 0);
      }
    }

  }

  private static final void drawRowsFinal(Graphics graphics) {
    drawRowsDetail(graphics);

    for (int row = 0; row < Game.checksumBuf; ++row) {
      boolean inFirstGroup = false;

      for (int entry = 0; entry < Game.checksumBuf; ++entry) {
        if (cellGridB[0][entry] == tempBytes[row]) {
          inFirstGroup = true;
        }
      }

      // Stops at the first row whose item is not in group 0. Later rows get no marker even if
      // their items are in group 0.
      if (!inFirstGroup) {
        return;
      }

      int centerRowY = rowY[row] + rowHeight / 2;
      // The marker sits where the count is drawn, centered between priceColumnEnd and the screen's
      // right edge.
      graphics.drawImage(Game.cursorChar, priceColumnEnd + (240 - priceColumnEnd) / 2, centerRowY - 11, 17);
    }

  }

  private static final void drawRowsTop(Graphics graphics) {
    drawFrame(graphics, centerY);
  }

  private static final void drawScoreValue(Graphics graphics) {
    int iconWidth = 0;
    // Icon width takes priority in this order: banner image 0, then the animator (28 pixels for
    // track 0, otherwise 0), then 23 pixels for the cursor image.
    if (bannerImages != null && bannerImages[0] != null) {
      iconWidth = bannerImages[0].getWidth();
    } else if (animator != null) {
      switch (Game.currentTrack) {
        case 0:
          iconWidth = 28;
      }
    } else {
      iconWidth = 23;
    }

    // Total width is the icon plus one digit width per character of the number plus a 5-pixel gap.
    // The number starts at the left edge and the icon ends at the right edge. Example: a 22-pixel
    // icon, 10-pixel digits and 150 give 22+30+5=57, so the pair spans roughly 120±28.
    int totalWidth = iconWidth + Game.digitWidth * (Game.fontPages[0] + "").length() + 5;
    int iconRightX = 120 + totalWidth / 2;
    int centerRowY = rowTopM + panelHeight / 2;
    if (bannerImages != null && bannerImages[0] != null) {
      graphics.drawImage(bannerImages[0], iconRightX, centerRowY, 10);
    } else if (animator != null) {
      switch (Game.currentTrack) {
        case 0:
          animator.drawAt(graphics, iconRightX - 14, centerRowY - 2);
      }
    } else {
      graphics.drawImage(Game.cursorChar, iconRightX, centerRowY, 10);
    }

    Game.drawNumber(graphics, (int) Game.fontPages[0], 120 - (totalWidth >> 1), centerRowY, 6, 0, 0);
  }

  private static final void drawLevelLabel(Graphics graphics) {
    int centerRowY = row3Y + cellWidth / 2;
    drawLine(graphics, 51, labelWidth, centerRowY - 2, 6);
    drawText(graphics, currentScores[0] + "", 240 - labelWidth, centerRowY - 2, 10);
  }

  private static final void drawCreditLabel(Graphics graphics) {
    // pageEnd is the top of the lower panel and pageStart is its height, as filled in drawFrame.
    // This gives the panel's vertical center.
    int centerRowY = pageEnd + pageStart / 2;
    drawLine(graphics, 52, labelWidth, centerRowY - 2, 6);
    if (Game.charMap == 1 && Game.tileRows == 0) {
      graphics.drawImage(Game.player[0][11], 240 - labelWidth, centerRowY - 2, 10);
    } else {
      Game.drawNumber(graphics, offsetsY[0], 240 - labelWidth, centerRowY, 10, 0, 0);
    }

  }

  private static final void drawFooter(Graphics graphics) {
    int footerCenterY = footerTop + colCount / 2;
    int labelY = footerCenterY - footerLabelHeight / 2 + 1;
    drawLine(graphics, 33, 120, labelY, 17);
    // Four digit widths are always reserved, so the side cursors stay in the same place whatever
    // the number's length.
    int digitsWidth = 4 * Game.digitWidth;
    int rowSize = Math.max(22, Game.digitHeight);
    (Game.selectedLevel + "").length();
    // Left edge of the four digit cells centered on x=120. In the charMap 1 / tileRows 0 mode, one
    // player[1][11] image is drawn centered in each cell.
    int digitsLeft = 120 - Game.digitWidth * 4 / 2;
    if (Game.charMap == 1 && Game.tileRows == 0) {
      graphics.drawImage(Game.player[1][11], digitsLeft + 3 * Game.digitWidth + Game.digitWidth / 2, labelY + Game.lineSpacing + 10 + rowSize / 2, 17);
      graphics.drawImage(Game.player[1][11], digitsLeft + 2 * Game.digitWidth + Game.digitWidth / 2, labelY + Game.lineSpacing + 10 + rowSize / 2, 17);
      graphics.drawImage(Game.player[1][11], digitsLeft + 1 * Game.digitWidth + Game.digitWidth / 2, labelY + Game.lineSpacing + 10 + rowSize / 2, 17);
      graphics.drawImage(Game.player[1][11], digitsLeft + 0 * Game.digitWidth + Game.digitWidth / 2, labelY + Game.lineSpacing + 10 + rowSize / 2, 17);
    } else {
      Game.drawNumber(graphics, Game.selectedLevel, 120, labelY + Game.lineSpacing + 10 + rowSize / 2, 3, 1, 0);
    }

    // The two cursor images sit 5 pixels outside each end of the four-digit span. One is anchored
    // left and one right, so they mirror each other.
    graphics.drawImage(Game.cursorChar, 120 + digitsWidth / 2 + 5, labelY + Game.lineSpacing + 10 + rowSize / 2, 6);
    graphics.drawImage(Game.cursorChar, 120 - digitsWidth / 2 - 5, labelY + Game.lineSpacing + 10 + rowSize / 2, 10);
  }

  private static final void drawSummary(Graphics graphics) {
    prepareText("0000");
    int scoreY = row3Y + cellWidth / 2;
    drawText(graphics, currentScores[0] + "", 240 - labelWidth, scoreY - 2, 10);
    int creditY = pageEnd + pageStart / 2;
    Game.drawNumber(graphics, offsetsY[0], 240 - labelWidth, creditY, 10, 0, 0);
  }

  private static final void drawAll(Graphics graphics) {
    drawRowsTop(graphics);
    drawScoreValue(graphics);
    drawLevelLabel(graphics);
    drawCreditLabel(graphics);
    drawFooter(graphics);
    // Flags that the full summary has been drawn at least once.
    pieceReady = true;
  }

  private static final void drawFrame(Graphics graphics, int infoMode) {
    graphics.setColor(7039981);
    graphics.fillRect(0, 0, 240, 299);
    graphics.setColor(5329348);
    graphics.fillRect(0, rowTopM, 240, panelHeight);
    graphics.fillRect(0, pageEnd, 240, pageStart);
    drawInfo(graphics, infoMode);
    Game.drawOverlay(graphics);
    // A one-shot clear: the bottom bar area is painted over once, then the flag is dropped. With
    // punctuation 3 only the right half of the screen is cleared. Otherwise the area from
    // priceColumnEnd to the right edge is cleared.
    if (clearRequired) {
      graphics.setColor(7039981);
      if (Game.punctuation != 3) {
        graphics.fillRect(priceColumnEnd, 299 - barHeight, 240 - priceColumnEnd, 299 - (299 - barHeight));
      } else {
        graphics.fillRect(120, 299 - barHeight, 120, barHeight);
      }

      clearRequired = false;
    }

  }

  private static final void drawBackground(Graphics graphics) {
    graphics.setColor(7039981);
    graphics.fillRect(0, 0, 240, 299);
    graphics.setColor(5329348);
    // The darker panels cover the slot column and the price column from the first row down to the
    // screen bottom. The piece column is left uncovered.
    graphics.fillRect(0, rowY[0], pieceColumnStart, 299 - rowY[0]);
    graphics.fillRect(priceColumnStart, rowY[0], priceColumnEnd - priceColumnStart, 299 - rowY[0]);
    Game.drawOverlay(graphics);
    if (clearRequired) {
      graphics.setColor(7039981);
      if (Game.punctuation != 3) {
        graphics.fillRect(priceColumnEnd, 299 - barHeight, 240 - priceColumnEnd, 299 - (299 - barHeight));
      } else {
        graphics.fillRect(120, 299 - barHeight, 120, barHeight);
      }

      clearRequired = false;
    }

  }

}
