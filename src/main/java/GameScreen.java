/*
 * Turns key events into a bit mask held in static fields, and each call to updateKeyState copies
 * that mask into GameMain as held keys, newly pressed keys and a double-tap flag. Press handlers
 * set bits and release handlers clear them: digits use 4096 << digit, the soft and select keys use
 * 512, 1024 and 2048, and pound and star use bits 22 and 23. paint draws GameMain's scene into a
 * 240x320 offscreen image. It then overlays left and right action labels, whose panel slides down
 * as actionTimer counts to zero. onFrame calls init when GameMain.state is 0, then update.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameScreen2 {
   static int canvasHeight;
   static int canvasWidth;
   static int centerX;
   static int centerY;
   static int lastPressed;
   static long lastTimestamp;
   static int keyMask;
   static int digitAction;
   static int lastDigit;
   static int pendingAction;
   static long savedTime;
   static boolean doubleTapPending;
   static boolean skipDraw;
   static boolean active2;
   static int[] digitActions;
   static int leftAction;
   static int rightAction;
   static int actionTimer;
   static int panelY;
   static int colorWhite;
   static int auxValue;
   static Image offscreen;
   GameMain engine;

   static {
      keyMask = 0;
      digitAction = -1;
      lastDigit = -1;
      pendingAction = -1;
      savedTime = 0L;
      doubleTapPending = false;
      skipDraw = false;
      active2 = true;
      // Maps a digit key to an action index; digits 0 and 5 map to -1 (no action), so for example
      // key 2 gives 0.
      digitActions = new int[]{-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
      leftAction = -1;
      rightAction = -1;
      actionTimer = 0;
      panelY = 0;
      // 16777215 is 0xFFFFFF, white in RGB.
      colorWhite = 16777215;
      auxValue = 0;
      offscreen = null;
   }

   GameScreen() {
      this.engine = GameMain.instance;
      canvasWidth = 240;
      canvasHeight = 320;
      centerX = canvasWidth >> 1;
      centerY = canvasHeight >> 1;
      // Allocated once; paint always renders here first and then copies the whole image to the
      // screen.
      offscreen = Image.createImage(canvasWidth, canvasHeight);
   }

   void updateKeyState() {
      GameMain.stage = keyMask;
      int newlyPressed = keyMask;
      // A key counts as newly pressed only if it was not in the previous call's mask, so this must
      // run before heldKey is overwritten below.
      newlyPressed &= ~GameMain.heldKey;
      GameMain.phase = newlyPressed;
      GameMain.heldKey = keyMask;
      GameMain.releasedKey = digitAction;
      // any digit key among the newly pressed keys
      if ((4190208 & newlyPressed) != 0) {
         GameMain.pressedKey = lastDigit;
      } else {
         GameMain.pressedKey = -1;
      }

      GameMain.lastKey = pendingAction;
      if (newlyPressed != 0) {
         // same keys pressed again within 400 ms count as a double tap
         if (newlyPressed == lastPressed && System.currentTimeMillis() - lastTimestamp < 400L) {
            // Bit 24 (16777216) lies above the star bit, so it never collides with a key bit.
            GameMain.phase |= 16777216;
            doubleTapPending = true;
         } else {
            lastPressed = newlyPressed;
         }

         lastTimestamp = System.currentTimeMillis();
      }

      // The double-tap bit stays on stage only while the held keys still equal the tapped
      // combination; any change clears the pending flag.
      if (doubleTapPending) {
         if (GameMain.stage == lastPressed) {
            GameMain.stage |= 16777216;
            return;
         }
      }

      doubleTapPending = false;
   }

   @Override
   protected void onKeyPressed(int keyCode) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         // For example, KEY_NUM3 sets 4096 << 3 = 32768.
         keyMask |= 4096 << keyCode - Canvas.KEY_NUM0;
         digitAction = digitActions[keyCode - Canvas.KEY_NUM0];
         lastDigit = keyCode - Canvas.KEY_NUM0;
      } else {
         lastDigit = -1;
         switch(keyCode) {
         case -8:
            keyMask |= 1024;
            break;
         case -5:
            keyMask |= 2048;
            break;
         case Canvas.KEY_POUND:
            keyMask |= 4194304;
            break;
         case Canvas.KEY_STAR:
            keyMask |= 8388608;
            break;
         default:
            // Each direction clears its opposite before setting its own bit (1 and 6 swap bits 4
            // and 8, 2 and 5 swap bits 1 and 2), so opposite directions are never held together.
            switch(mapKeyCode(keyCode)) {
            case 1:
               keyMask &= -9;
               keyMask |= 4;
               break;
            case 2:
               keyMask &= -3;
               keyMask |= 1;
               break;
            case 5:
               keyMask &= -2;
               keyMask |= 2;
               break;
            case 6:
               keyMask &= -5;
               keyMask |= 8;
            }
         }
      }

   }

   void showActions(int left, int right, int timer) {
      leftAction = left;
      rightAction = right;
      actionTimer = timer;
      GameMain.needsRedraw = true;
   }

   @Override
   public void paint(Graphics g) {
      Graphics buffer = offscreen.getGraphics();
      // A timer of 1 to 3 lowers the panel by (4 - t) * 4 pixels, so 3 gives y = 300 and 1 gives y
      // = 308. A timer of -1 keeps the panel fixed.
      if (actionTimer != -1 && actionTimer <= 3) {
         if (actionTimer != 0) {
            panelY = canvasHeight - 24 + (4 - actionTimer << 2);
         } else {
            panelY = canvasHeight;
         }
      } else {
         panelY = canvasHeight - 24;
         if (EntityWorld.gameState == 2 || rightAction == 10) {
            panelY += 5;
         }
      }

      // The decrement comes before the draw test, so the frame on which the timer reaches 0 draws
      // no labels.
      if (actionTimer > 0) {
         --actionTimer;
      }

      GameMain.draw(buffer);
      // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT in Graphics.
      if (!skipDraw && actionTimer != 0 && panelY <= canvasHeight) {
         buffer.setClip(0, 0, canvasWidth, canvasHeight);
         if (leftAction != -1) {
            GameMain.drawLabel(buffer, leftAction, 2, panelY, 20);
         }

         if (rightAction != -1) {
            GameMain.drawLabel(buffer, rightAction, canvasWidth - 2, panelY, 24);
         }
      }

      // skipDraw hides the labels for one paint only.
      skipDraw = false;
      g.drawImage(offscreen, 0, 0, 0);
   }

   @Override
   void onSoftKeyPressed(boolean isRightSoft) {
      if (isRightSoft) {
         keyMask |= 1024;
      } else {
         keyMask |= 512;
      }

   }

   void clearKeys() {
      // GameMain.heldKey keeps the old mask until the next updateKeyState, which then reports
      // nothing held.
      keyMask = 0;
      digitAction = -1;
   }

   @Override
   protected void onKeyReleased(int keyCode) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         // Releasing any digit clears digitAction and lastDigit, even if another digit is still
         // down.
         keyMask &= ~(4096 << keyCode - Canvas.KEY_NUM0);
         digitAction = -1;
         lastDigit = -1;
      } else {
         switch(keyCode) {
         case -8:
            keyMask &= -1025;
            break;
         case -5:
            keyMask &= -2049;
            break;
         case Canvas.KEY_POUND:
            keyMask &= -4194305;
            break;
         case Canvas.KEY_STAR:
            keyMask &= -8388609;
            break;
         default:
            // A release clears only that direction's own bit; the opposite bit, already cleared on
            // press, is not restored.
            switch(mapKeyCode(keyCode)) {
            case 1:
               keyMask &= -5;
               break;
            case 2:
               keyMask &= -2;
               break;
            case 5:
               keyMask &= -3;
               break;
            case 6:
               keyMask &= -9;
            }
         }
      }

   }

   @Override
   void onSoftKeyReleased(boolean isRightSoft) {
      if (isRightSoft) {
         keyMask &= -1025;
      } else {
         keyMask &= -513;
      }

   }

   void onPauseGame() {
   }

   @Override
   protected void onResume(boolean paused) {
      GameMain.resetPause();
   }

   @Override
   protected void onPause() {
      GameMain.pause();
   }

   @Override
   public void onFrame() {
      // init runs before update on any frame where state is 0.
      if (GameMain.state == 0) {
         GameMain.instance.init();
      }

      GameMain.update();
   }
}
