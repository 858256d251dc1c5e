import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EntityWorld {
  static int cameraTargetX;
  static int cameraTargetY;
  static int cameraMode;
  static int playerIndex;
  static int activeHead;
  static int idleHead;
  static int freeHead;
  static int spareHead;
  static int animPhase;
  static int lastViewCell;
  static int arrowFlags;
  static int pendingEvent;
  static int stateFlags;
  static int imageWidth;
  static int imageHeight;
  static int visibleCols;
  static int visibleRows;
  static int bestDistanceAlt;
  static int playerScreenX;
  static int playerScreenY;
  static int lastTargetIndex;
  static int targetLockTimer;
  static int cooldown;
  static int healthValue;
  static int hitTimer;
  static int flashAlpha;
  static int horizonOffset;
  static int screenHeight;
  static int screenWidth;
  static int camOffsetX;
  static int camOffsetY;
  static int mapCols;
  static int mapHeight;
  static int mapWidth;
  static int mapPixelHeight;
  static int cameraX;
  static int cameraY;
  static int scrollX;
  static int scrollY;
  static GameMain game;
  static Graphics graphics;
  static Image image;
  static short cameraOffsetX;
  static short cameraOffsetY;
  static short cameraFlags;
  static boolean viewChanged;
  static int[][] sprites;
  static boolean cameraLocked;
  static int lockedCameraX;
  static int lockedCameraY;
  static short[][] targets;
  static int[] repeatCount;
  static int[] repeatValue;

  static void drawMarker() {
    if (image == null) {
      createOffscreenBuffer();
    }
    int dx = imageWidth - (int) (cameraX % imageWidth);
    int dy = imageHeight - (int) (cameraY % imageHeight);
    int px = dx + cameraOffsetX;
    int py = dy + cameraOffsetY;
    setClipToScreen();
    // the wrapped buffer is drawn once per corner anchor
    graphics.drawImage(image, px, py, 20);
    graphics.drawImage(image, px, py, 24);
    graphics.drawImage(image, px, py, 36);
    graphics.drawImage(image, px, py, 40);
  }

  static void fireFromSprite(int spriteIdx) {
    // Firing happens only on every fourth frame, and bit 2048 of stateFlags blocks it.
    if (((stateFlags & 2048) != 0) || (((animPhase & 3) != 0))) {
      return;
    }
    int direction = sprites[spriteIdx][6];
    int angle;
    // Animation bit 4 picks a quarter turn to either side, so consecutive shots alternate sides.
    if ((animPhase & 4) == 0) {
      angle = (direction + 64) & 0xFF;
    } else {
      angle = (direction - 64) & 0xFF;
    }
    direction += 32;
    direction &= 0xFF;
    int x = sprites[spriteIdx][4] + (sine(angle) << 2);
    int y = sprites[spriteIdx][5];
    y = y + (cosine(angle) << 2);
    int proj = allocNode(50, x, y);
    // Adding 32 before the shift rounds to the nearest of 4 directions, e.g. 224..255 gives 0.
    sprites[proj][6] = direction >> 6;
    sprites[proj][14] = spriteIdx;
  }

  static void drawTiles() {
    int tx = (int) (scrollX / 24);
    int ty = (int) (scrollY / 24);
    int startPx = (int) (scrollX % imageWidth);
    int startPy = (int) (scrollY % imageHeight);
    int py;
    int curTy;
    for (int i = 0; i < visibleCols; ++i) {
      py = startPy;
      curTy = ty;
      for (int j = 0; j < visibleRows; ++j) {
        drawTileCell(tx, curTy, startPx, py);
        py += 24;
        py %= imageHeight;
        // At the bottom and right map edges the last row and column index is reused instead of
        // running past the map.
        if (curTy < mapHeight - 1) {
          ++curTy;
        }
      }
      startPx += 24;
      startPx %= imageWidth;
      if (tx < mapCols - 1) {
        ++tx;
      }
    }
  }

  static void spawnEffect(int spriteIdx) {
    if (((animPhase & 3) != 0) || sprites[spriteIdx][35] != 0) {
      return;
    }
    int angle = sprites[spriteIdx][6];
    int vx = sine(angle) << 2;
    int vy = cosine(angle) << 2;
    // The effect starts three velocity steps ahead of the sprite.
    int proj = allocNode(51, sprites[spriteIdx][4] + (vx * 3), sprites[spriteIdx][5] + (vy * 3));
    sprites[proj][15] = vx;
    sprites[proj][16] = vy;
  }
 
  static void scrollTiles() {
    if (image == null) {
      createOffscreenBuffer();
    }
    // Each tile boundary the camera crosses redraws one newly exposed column before scrollX
    // advances. The column visibleCols to the right goes into the buffer slot at scrollX %
    // imageWidth, the one the leftmost column leaves.
    while ((int) (cameraX / 24) > (int) (scrollX / 24)) {
      int tx = (int) (scrollX / 24) + visibleCols;
      int ty = (int) (scrollY / 24);
      int px = (int) (scrollX % imageWidth);
      int py = (int) (scrollY % imageHeight);
      // At the map edge scrollX stops advancing. That ends the loop even though cameraX is still
      // ahead.
      if (tx >= mapCols) {
        break;
      }
      for (int i = 0; i < visibleRows; ++i) {
        drawTileCell(tx, ty, px, py);
        py += 24;
        py %= imageHeight;
        if (++ty >= mapHeight) {
          break;
        }
      }
      scrollX += 24;
    }
    while ((int) (cameraX / 24) < (int) (scrollX / 24)) {
      int tx = (int) (scrollX / 24) - 1;
      int ty = (int) (scrollY / 24);
      // Adding imageWidth keeps the slot one tile to the left non-negative when scrollX %
      // imageWidth is 0.
      int px = (int) ((scrollX + imageWidth - 24) % imageWidth);
      int py = (int) (scrollY % imageHeight);
      if (tx < 0) {
        break;
      }
      for (int i = 0; i < visibleRows; ++i) {
        drawTileCell(tx, ty, px, py);
        py += 24;
        py %= imageHeight;
        if (++ty >= mapHeight) {
          break;
        }
      }
      scrollX -= 24;
    }
    // The vertical passes run after the horizontal ones, so they use the already updated scrollX.
    while ((int) (cameraY / 24) > (int) (scrollY / 24)) {
      int ty = (int) (scrollY / 24) + visibleRows;
      int tx = (int) (scrollX / 24);
      int py = (int) (scrollY % imageHeight);
      int px = (int) (scrollX % imageWidth);
      if (ty >= mapHeight) {
        break;
      }
      for (int i = 0; i < visibleCols; ++i) {
        drawTileCell(tx, ty, px, py);
        px += 24;
        px %= imageWidth;
        if (++tx >= mapCols) {
          break;
        }
      }
      scrollY += 24;
    }
    while ((int) (cameraY / 24) < (int) (scrollY / 24)) {
      int ty = (int) (scrollY / 24) - 1;
      int tx = (int) (scrollX / 24);
      int py = (int) ((scrollY + imageHeight - 24) % imageHeight);
      int px = (int) (scrollX % imageWidth);
      if (ty < 0) {
        break;
      }
      for (int i = 0; i < visibleCols; ++i) {
        drawTileCell(tx, ty, px, py);
        px += 24;
        px %= imageWidth;
        if (++tx >= mapCols) {
          break;
        }
      }
      scrollY -= 24;
    }
  }

  static void decayStun(int spriteIdx) {
    if (sprites[spriteIdx][29] <= 0) {
      return;
    }
    sprites[spriteIdx][29] -= 16;
    if (sprites[spriteIdx][29] <= 0) {
      sprites[spriteIdx][29] = 0;
    }
  }

  static void updatePlayerScreenPos() {
    // Positions are 8.8 fixed point and scaled by 1.5 into screen space, the same scale the camera
    // uses.
    playerScreenX = ((sprites[playerIndex][4] + (sprites[playerIndex][4] >> 1)) >> 8) - cameraX;
    playerScreenY = ((sprites[playerIndex][5] + (sprites[playerIndex][5] >> 1)) >> 8) - cameraY;
  }

  static void killSprite(int spriteIdx) {
    // State 20 marks a dead sprite. Returning here keeps the drop and the sound from happening
    // twice.
    if (sprites[spriteIdx][2] == 20) {
      return; 
    }
    sprites[spriteIdx][8] = 0;
    sprites[spriteIdx][10] = 0;
    sprites[spriteIdx][2] = 20;
    sprites[spriteIdx][9] |= 1024;
    sprites[spriteIdx][10] = 0;
    // A value of -1 in slot 31 means nothing is spawned on death.
    if (sprites[spriteIdx][31] != -1) {
      allocNode(sprites[spriteIdx][31], sprites[spriteIdx][4], sprites[spriteIdx][5]);
    }
    GameMain.playSound(2);
  }
 
  static void drawTargetMarkers() {
    int rightEdge = screenWidth - 16;
    int topEdge = pendingEvent + 16;
    int bottomEdge = screenHeight - 16 - pendingEvent;
    updatePlayerScreenPos();
    for (int i = 0; i < 3; ++i) {
      if (targets[i][0] == -1) {
        continue;
      }
      // Targets are in whole pixels, so only the 1.5 scale is applied, without the 8.8 shift.
      int targetX = targets[i][0] + (targets[i][0] >> 1);
      int targetY = targets[i][1] + (targets[i][1] >> 1);
      int angle = targets[i][0] - (sprites[playerIndex][4] >> 8);
      int angle2 = targets[i][1] - (sprites[playerIndex][5] >> 8);
      angle = directionAngle(angle, angle2);
      angle = quantizeAngle(angle);
      int adjX = targetX - cameraX;
      int adjY = targetY - cameraY;
      boolean flag = true;
      // off-screen targets are pulled to the screen edge along the line from the player
      if (adjX < 16) {
        if (adjX != playerScreenX) {
          adjY = playerScreenY + (16 - playerScreenX) * (adjY - playerScreenY) / (adjX - playerScreenX);
        }
        adjX = 16;
        flag = false;
      }
      if (adjX > rightEdge) {
        if (adjX != playerScreenX) {
          adjY = playerScreenY + (rightEdge - playerScreenX) * (adjY - playerScreenY) / (adjX - playerScreenX);
        }
        adjX = rightEdge;
        flag = false;
      }
      if (adjY < topEdge) {
        if (adjY != playerScreenY) {
          adjX = playerScreenX + (topEdge - playerScreenY) * (adjX - playerScreenX) / (adjY - playerScreenY);
        }
        adjY = topEdge;
        flag = false;
      }
      if (adjY > bottomEdge) {
        if (adjY != playerScreenY) {
          adjX = playerScreenX + (bottomEdge - playerScreenY) * (adjX - playerScreenX) / (adjY - playerScreenY);
        }
        adjY = bottomEdge;
        flag = false;
      }
      if (flag) {
        drawSpriteFrame(17, adjX, adjY, 3, 4, 0);
      } else {
        drawSpriteFrame(17, adjX, adjY, 3, 4, 0);
        // The arrow bobs 8..15 pixels out from the marker with the animation phase.
        int offset = (animPhase & 7) + 8;
        int px = adjX + ((offset * sine(angle << 5)) >> 8);
        int py = adjY + ((offset * cosine(angle << 5)) >> 8);
        // Sectors 5..7 reuse frames 3..1 mirrored by the last argument.
        if (angle <= 4) {
          drawSpriteFrame(17, px, py, 4, angle, 0);
        } else {
          drawSpriteFrame(17, px, py, 4, 8 - angle, 1);
        }
      }
    }
  }

  static void clearSpriteRefs(int spriteIdx) {
    int i = activeHead;
    while (i != -1) {
      if (sprites[i][14] == spriteIdx) {
        sprites[i][14] = -1;
      }
      i = sprites[i][3];
    }
  }

  static int sine(int i) {
    // The mask makes the circle 256 steps with wraparound, so -1 reads as 255 and 256 as 0.
    i &= 255;
    int result;
    // quarter-wave table mirrored over the full 256-step circle
    if (i < 64) {
      result = MathTables.sineTable[i];
    } else if (i < 128) {
      result = MathTables.sineTable[127 - i];
    } else if (i < 192) {
      result = -MathTables.sineTable[i - 128];
    } else {
      result = -MathTables.sineTable[255 - i];
    }
    return result;
  }

  static void drawHud() {
    int x;
    int y;
    int fillWidth;
    // While bit 8192 is set, hitTimer stays at 12, so it holds for 12 frames after the bit clears.
    if ((stateFlags & 8192) != 0) {
      hitTimer = 12;
    } else if (hitTimer > 0) {
      --hitTimer;
    }
    if (hitTimer == 0 && (stateFlags & 16384) == 0) {
      if (healthValue > 0) {
        // healthValue moves between 0 and 256 in steps of 32, i.e. 8 frames. At 256 the HUD is
        // pushed 64 pixels off-screen.
        healthValue -= 32;
      }
    } else if (healthValue < 256) {
      healthValue += 32;
    }
    int hudOffsetX = healthValue >> 2;
    int hudOffsetY = healthValue >> 3;
    if (lastTargetIndex != -1 && targetLockTimer > 0) {
      x = (sprites[lastTargetIndex][4] >> 8) + (sprites[lastTargetIndex][4] >> 9);
      y = (sprites[lastTargetIndex][5] >> 8) + (sprites[lastTargetIndex][5] >> 9);
      x -= cameraX;
      y -= cameraY + 16;
      // For example, a targetLockTimer of 24 puts the brackets 4 pixels from the centre.
      int dist = 24 - targetLockTimer + 4;
      graphics.setColor(0x00FFFF00);
      graphics.fillRect(x - dist - 3, y - dist, 3, 1);
      graphics.fillRect(x - dist - 3, y + dist, 3, 1);
      graphics.fillRect(x + dist, y - dist, 3, 1);
      graphics.fillRect(x + dist, y + dist, 3, 1);
      graphics.fillRect(x - dist, y - dist - 3, 1, 3);
      graphics.fillRect(x - dist, y + dist, 1, 3);
      graphics.fillRect(x + dist, (y - dist) - 3, 1, 3);
      graphics.fillRect(x + dist, y + dist, 1, 3);
    }
    // Only the lowest set bit among bits 5..8 is drawn.
    for (int i = 0; i < 4; i++) {
      if ((stateFlags & (1 << (i + 5))) != 0) {
        drawSpriteFrame(18, camOffsetX, 10, (animPhase >> 2) & 1, i, 1024);
        break;
      }
    }
    if (cooldown > 0 || (arrowFlags & 2) != 0) {
      drawSpriteFrame(15, 0 - hudOffsetX, 0 + 0, 1, 0, 1);
      if (cooldown > 0) {
        drawSpriteFrame(17, 0 + 11 - hudOffsetX, 0 + 16, 0, 0, 0);
      }
      if ((arrowFlags & 2) != 0) {
        drawSpriteFrame(17, 0 + 34 - hudOffsetX, 0 + 16, 1, 0, 0);
      }
    }
    if ((arrowFlags & 12) != 0) {
      drawSpriteFrame(15, screenWidth + hudOffsetX, 0, 1, 0, 2048);
      if ((arrowFlags & 4) != 0) {
        drawSpriteFrame(17, (screenWidth - 11) + hudOffsetX, 0 + 16, 2, 0, 0);
      }
      if ((arrowFlags & 8) != 0) {
        drawSpriteFrame(17, (screenWidth - 34) + hudOffsetX, 0 + 16, 3, 0, 0);
      }
    }
    if ((stateFlags & 8) == 0) {
      if (bestDistanceAlt > 50) {
        if (horizonOffset > -64) {
          horizonOffset -= 16;
        }
      } else {
        if (horizonOffset < 0) {
          horizonOffset += 16;
        }
      }
      drawSpriteFrame(15, 0 - hudOffsetX + horizonOffset, screenHeight + hudOffsetX, 0, 0, 4096);
      if (horizonOffset == 0) {
        int frame;
        if (bestDistanceAlt > 15) {
          frame = ((animPhase >> 1) & 15);
        } else {
          frame = ((animPhase >> 1) & 3);
        }
        // In the fast case the frames cycle 0,1,2,1. The slow case shows frames 1 and 2 only 2
        // frames out of 16.
        if (frame == 3) {
          frame = 1;
        }
        if (frame > 0 && frame < 3) {
          drawSpriteFrame(15, 0 - hudOffsetX + horizonOffset, screenHeight + hudOffsetX, frame + 1, 0, 4096);
        }
      }
    }
    // The bar is 64 pixels wide, so slot 11 at 512 fills it.
    fillWidth = sprites[playerIndex][11] >> 3;
    if (fillWidth < 0) {
      fillWidth = 0;
    }
    graphics.setColor(0x00C000);
    graphics.fillRect(camOffsetX - 32, hudOffsetY + 0 + 1, fillWidth, 4);
    graphics.setColor(0xC00000);
    graphics.fillRect(camOffsetX - 32 + fillWidth, hudOffsetY + 0 + 1, 64 - fillWidth, 4);
    if ((stateFlags & 16384) == 0) {
      if (flashAlpha > 0) {
        flashAlpha -= 32;
      }
    } else {
      if (flashAlpha < 256) {
        flashAlpha += 32;
      }
    }
    if (flashAlpha > 0) {
      // At flashAlpha 256 each letterbox bar is 32 + 16 = 48 pixels tall.
      int hudHeight = (flashAlpha >> 3) + (flashAlpha >> 4);
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, hudHeight);
      graphics.fillRect(0, screenHeight - hudHeight, screenWidth, hudHeight);
    }
  } 

  static int cosine(int i) {
    // This is sine shifted by 192 steps, i.e. sine(i - 64), so cosine(0) equals sine(192), the
    // negative peak.
    return sine((short) (i + 192));
  }

  static void drawPanels() {
    GameMain.drawImageRegion(12, 0, 0, 72, 24);
    GameMain.drawImageRegion(12, 0, screenHeight - 24 - 69, 66, 69);
  }

  static int quantizeAngle(int i) {
    // This rounds a 256-step angle to the nearest of 8 sectors: 0..15 gives 0, 16..47 gives 1, and
    // 240..255 wraps back to 0.
    return (i + 16) >> 5 & 7;
  }

  static void updateCamera() {
    final int baseStep = 16;
    int targetX, targetY;
    int dx, dy;
    int step;
    // The limits use the same 1.5 scale as the targets.
    int maxCameraX = mapWidth + (mapWidth >> 1) - screenWidth;
    int maxCameraY = mapPixelHeight + (mapPixelHeight >> 1) - screenHeight;
    int oldCameraX = cameraX;
    int oldCameraY = cameraY;
    if (cameraLocked) {
      targetX = lockedCameraX;
      targetY = lockedCameraY;
    } else if (cameraTargetX != -1 && cameraTargetY != -1) {
      targetX = cameraTargetX;
      targetY = cameraTargetY;
    } else {
      step = sprites[playerIndex][6];
      targetX = (sprites[playerIndex][4] >> 8) + (sine(step) >> 3);
      targetY = (sprites[playerIndex][5] >> 8) - 15;
      targetY += cosine(step) >> 3;
    }
    targetX += targetX >> 1;
    targetX -= camOffsetX;
    targetY += targetY >> 1;
    targetY -= camOffsetY;
    dx = cameraX - targetX;
    dy = cameraY - targetY;
    switch (cameraMode) {
      case 0:
        // Mode 0 closes a quarter of the gap per frame, capped at 64 pixels.
        cameraX += (targetX - cameraX) >> 2;
        if (cameraX > oldCameraX + 64) {
          cameraX = oldCameraX + 64;
        } else if (cameraX < oldCameraX - 64) {
          cameraX = oldCameraX - 64;
        }
        cameraY += (targetY - cameraY) >> 2;
        if (cameraY > oldCameraY + 64) {
          cameraY = oldCameraY + 64;
        } else if (cameraY < oldCameraY - 64) {
          cameraY = oldCameraY - 64;
        }
        break;
      case 1:
      case 2:
        step = baseStep;
        if (cameraMode == 2) {
          step = 128;
        }
        if (dx > 0) {
          // A remainder of 1..3 still moves one pixel, so the camera always reaches the target.
          // Mode 2 allows up to 128 pixels per frame instead of 16.
          if (dx < 4) {
            dx = 1;
          } else {
            dx >>= 2;
          }
          if (dx > step) {
            dx = step;
          }
        } else if (dx < 0) {
          if (dx > -4) {
            dx = -1;
          } else {
            dx >>= 2;
          }
          if (dx < -step) {
            dx = -step;
          }
        }
        cameraX -= dx;
        if (dy > 0) {
          if (dy < 4) {
            dy = 1;
          } else {
            dy >>= 2;
          }
          if (dy > step) {
            dy = step;
          }
        } else if (dy < 0) {
          if (dy > -4) {
            dy = -1;
          } else {
            dy >>= 2;
          }
          if (dy < -step) {
            dy = -step;
          }
        }
        cameraY -= dy;
        break;
      case 3:
        // Mode 3 moves a fixed 4 pixels per axis and stops within 4 pixels of the target.
        step = 4;
        if (targetX > cameraX + step) {
          cameraX += step;
        }
        if (targetX < cameraX - step) {
          cameraX -= step;
        }
        if (targetY > cameraY + step) {
          cameraY += step;
        }
        if (targetY < cameraY - step) {
          cameraY -= step;
        }
        break;
    }
    // Clamping happens after the mode step, so no mode can leave the map bounds.
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraX > maxCameraX) {
      cameraX = maxCameraX;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraY > maxCameraY) {
      cameraY = maxCameraY;
    }
    scrollTiles();
    // This changes whenever the camera crosses a 16-pixel boundary. It is taken after clamping and
    // tile scrolling, so culling sees the final position.
    int k = (cameraY & 0xFFFFFFF0) + (cameraX >> 4);
    if (k != lastViewCell) {
      cullEntities();
      viewChanged = true;
      lastViewCell = k;
    }
    // Bit 64 of cameraFlags is set only on frames where the camera did not move. 0xFFBF clears
    // just that bit.
    if ((oldCameraX == cameraX) && (oldCameraY == cameraY)) {
      cameraFlags |= 64;
    } else {
      cameraFlags &= 0xFFBF;
    }
  } 

  static int readWord(int i) {
    // Java evaluates the left operand first, so the first decoded byte becomes the high byte.
    // Swapping the operands would swap the byte order.
    return (readRun(i) << 8) | readRun(i);
  }

  static void centerOnPlayer() {
    // This snaps to the same default target updateCamera eases toward.
    int v3 = sprites[playerIndex][6];
    cameraX = ((sprites[playerIndex][4] + (sprites[playerIndex][4] >> 1)) >> 8) - camOffsetX;
    cameraX += sine(v3) >> 3;
    cameraY = ((sprites[playerIndex][5] + (sprites[playerIndex][5] >> 1)) >> 8) - camOffsetY;
    cameraY -= 15;
    cameraY += cosine(v3) >> 3;
  } 

  // run-length decoding: a header of 128 or more repeats the next value, below 128 starts a literal run
  static int readRun(int stream) {
    if (repeatCount[stream] == 0) {
      int val = readByte(stream);
      if (val >= 128) {
        repeatCount[stream] = val - 128 + 3;
        repeatValue[stream] = readByte(stream);
      } else {
        repeatCount[stream] = -val - 1;
      }
    }
    if (repeatCount[stream] > 0) {
      --repeatCount[stream];
      return repeatValue[stream];
    }
    ++repeatCount[stream];
    return readByte(stream);
  }

  static void initSpriteList() {
    activeHead = -1;
    idleHead = -1;
    freeHead = 0;
    spareHead = -1;
    // The 64 slots are chained through slot 3 into the free list and end with -1. This needs at
    // least 64 rows in sprites.
    for (int i = 0; i < 64; i++) {
      sprites[i][3] = i + 1;
    }
    sprites[63][3] = -1;
  }
}
