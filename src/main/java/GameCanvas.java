/*
 * Runs the game's full-screen canvas: one loop thread repeatedly asks the GameScreen2 object in
 * the static game field to advance a frame, requests a repaint, and sleeps to keep the frame
 * interval. Key, soft-key and pointer events go to that same object and are also recorded as
 * bitmasks in static fields. paint draws a black quit frame, a loading screen, a landscape
 * reorientation notice, or the game itself. Every handler does nothing until game is non-null, and
 * showNotify/hideNotify resume and pause the game.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  /**
   * Loop thread allowed to run; run ends its loop once this no longer refers to the calling
   * thread.
   */
  static Thread thread;
  /**
   * While true the loop keeps requesting repaints, and a loop that ends starts a new thread.
   */
  static boolean running = true;
  static GameCanvas instance = null;
  static Display display = null;
  /**
   * When true, the next loop pass reloads frameInterval from game.getFrameDelay() and clears this
   * flag.
   */
  static boolean needFrameRate = true;
  static long frameInterval = 50L;
  static int minFrameDelay = 15;
  static long lastFrameTime = 0L;
  static GameScreen2 game = null;
  public static boolean needsReorient = false;
  static boolean active = true;
  public static int lastKey = 0;
  /**
   * One bit per GameScreen2.mapKeyCode index, set on press and cleared on release; pressedKeys
   * gets the same bits plus soft-key bits but is only ORed into in this class.
   */
  static int heldKeys = 0;
  static int softKeys = 0;
  /**
   * Bit n marks digit key n as held; hideNotify clears all of them.
   */
  static int digitKeys = 0;
  static int pressedKeys = 0;
  boolean paused = false;
  
  public GameCanvas()
  {
    setFullScreenMode(true);
    startThread();
    GameScreen2.logMessage(256, "mainthread.start();");
    instance = this;
  }
  
  static void createCanvas() {
    if (instance == null)
    {
      GameScreen2.logMessage(256, "initHOALCanvas");
      instance = new GameCanvas();
      
      Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }
  }
  

  static Display getDisplay() { if (display == null)
      display = Display.getDisplay(GameMidlet.instance); return display;
  }
  


  private void handleSoftKey(boolean isRightSoft)
  {
    if (game != null) {
      game.onSoftKeyPressed(isRightSoft);
      // The left soft key marks 128|8 = 136 and the right marks 8192|16 = 8208, in both softKeys
      // and pressedKeys; releaseSoftKey clears the same bits from softKeys only.
      int softBit = isRightSoft ? 8192 : 128;
      int bits = isRightSoft ? softBit | 0x10 : softBit | 0x8;
      softKeys |= bits;
      pressedKeys |= bits;
    }
  }
  
  static void clearThread() {
    thread = null;
  }
  
  protected void handleKeyRelease(int keyCode)
  {
    // As in keyPressed, code -10 is ignored and -6 and -7 are the left and right soft keys.
    if ((game != null) && (keyCode != -10)) {
      if (keyCode == -6) {
        releaseSoftKey(false);
      }
      else if (keyCode == -7) {
        releaseSoftKey(true);
      }
      else {
        if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
          // 4095 has bits 0-11 set, so subtracting one digit's bit clears only that bit; for '5'
          // (code 53) the mask is 4095 - 32 = 4063.
          digitKeys &= 4095 - (1 << (keyCode - KEY_NUM0));
        }
        game.onKeyReleased(keyCode);
        // Integer.MAX_VALUE minus the bit clears only that bit, which holds for indices below 31.
        heldKeys &= Integer.MAX_VALUE - (1 << GameScreen2.mapKeyCode(keyCode));
      }
    }
  }
  
  void releaseSoftKey(boolean isRightSoft) {
    if (game != null) {
      int softBit = isRightSoft ? 8192 : 128;
      int bits = isRightSoft ? softBit | 0x10 : softBit | 0x8;
      softKeys = (Integer.MAX_VALUE - bits) & softKeys;
      game.onSoftKeyReleased(isRightSoft);
    }
  }
  
  void startThread() {
    thread = new Thread(this);
    thread.start();
  }
  
  protected void resumeGame()
  {
    paused = false;
    // Stores the milliseconds since the last completed frame, truncated to int, before the game is
    // told to resume.
    GameScreen2.sinceLastFrame = ((int)(System.currentTimeMillis() - lastFrameTime));
    if (game != null) {
      // paused was just set to false, so onResume always receives false.
      game.onResume(paused);
    }
  }
  
  void pauseGame() {
    // No pause happens while MenuScreen.menuState is 6, and paused then stays false.
    if ((game != null) && (MenuScreen.menuState != 6)) {
      game.onPause();
      paused = true;
    }
  }
  

  protected void hideNotify()
  {
    // Drops every held digit bit, so none stays set across the hide.
    digitKeys = 0;
    pauseGame();
  }
  

  protected void keyPressed(int keyCode)
  {
    try
    {
      // Exceptions from the game's key handling are swallowed here.
      if ((game != null) && (keyCode != -10)) {
        if (keyCode == -6) {
          handleSoftKey(false);
        }
        else if (keyCode == -7) {
          handleSoftKey(true);
        }
        else {
          if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
            digitKeys |= 1 << (keyCode - KEY_NUM0);
          }
          
          game.onKeyPressed(keyCode);
          int bit = 1 << GameScreen2.mapKeyCode(keyCode);
          heldKeys |= bit;
          pressedKeys |= bit;
        }
      }
    }
    catch (Exception ex) {}
  }
  

  protected void keyReleased(int keyCode)
  {
    // Release handling runs on a new thread built from DelayedCall with this canvas and the key
    // code, so keyReleased returns at once.
    new Thread(new DelayedCall(this, keyCode)).start();
  }
  


  public void paint(Graphics g)
  {
    if (GameScreen2.quitting) {
      g.setColor(0);
      g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }
    else if (game == null) {
      g.setColor(16777215);
      g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      g.setColor(0);
      // Anchor 33 is HCENTER|BOTTOM, so the text is centred with its bottom at mid-screen.
      g.drawString("Loading", GameScreen2.screenWidth >> 1, GameScreen2.screenHeight >> 1, 33);
    }
    else
    {
      // Landscape orientation: ask the user to turn the handset back
      int textOffset = getWidth() > getHeight() ? 4 : 0;
      // While the canvas is wider than tall the game is not painted, and the flag makes the next
      // portrait paint refresh GameScreen2's clip values.
      if (textOffset > 0) {
        needsReorient = true;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        // Locale 0 draws the two English lines; any other locale draws them 40 pixels higher and
        // adds five more lines, each 20 pixels apart, at x = 4 with anchor 20 (TOP|LEFT).
        if (GameScreen2.localeIndex == 0) {
          g.drawString("Please Reorientate", textOffset, (getHeight() >> 1) - 40, 20);
          g.drawString("Handset Screen", textOffset, (getHeight() >> 1) - 20, 20);
        } else {
          g.drawString("Please Reorientate", textOffset, (getHeight() >> 1) - 80, 20);
          g.drawString("Handset Screen", textOffset, (getHeight() >> 1) - 60, 20);
          
          g.drawString("Please Reorientate Handset Screen", textOffset, (getHeight() >> 1) - 40, 20);
          g.drawString("Réorientez l’écran s’il vous plaît", textOffset, (getHeight() >> 1) - 20, 20);
          g.drawString("Riposiziona Schermo", textOffset, getHeight() >> 1, 20);
          g.drawString("Bitte richte Display neu aus", textOffset, (getHeight() >> 1) + 20, 20 );
          g.drawString("Reorienta la pantalla del móvil", textOffset, (getHeight() >> 1) + 40, 20 );
        }
      }
      else {
        if (needsReorient) {
          // Copies the current canvas width and height into clipWidth and clipTop once after
          // returning to portrait.
          GameScreen2.clipWidth = getWidth();
          GameScreen2.clipTop = getHeight();
          needsReorient = false;
        }
        game.paint(g);
        
        GameScreen2.drawLabels(g);
      }
    }
  }
  

  protected void pointerDragged(int x, int y)
  {
    if (game != null) {
      game.onPointerDragged(x, y);
    }
  }
  

  protected void pointerPressed(int x, int y)
  {
    if (game != null) {
      game.onPointerPressed(x, y);
    }
  }
  

  protected void pointerReleased(int x, int y)
  {
    if (game != null) {
      game.onPointerReleased(x, y);
    }
  }
  

  protected void showNotify()
  {
    resumeGame();
  }
  


  protected void sizeChanged(int newWidth, int newHeight) {}
  

  public void run()
  {
    boolean repeat = true;
    do
    {
      try {
        // An exception here skips the rest of the pass; continue in a do-while jumps to the
        // condition, and repeat is still true, so the next pass retries.
        if ((game != null) && (needFrameRate)) {
          needFrameRate = false;
          frameInterval = game.getFrameDelay();
        }
      }
      catch (Exception ex) {
        continue;
      }
      try
      {
        GameScreen2.logMessage(256, "Frame");
        if (game != null) {
          game.onFrame();
        }
        if (running) {
          repaint();
        }
        // Sleep for the rest of the frame, clamped to [minFrameDelay, frameInterval]
        long diff = System.currentTimeMillis() - lastFrameTime;
        // diff counts everything since lastFrameTime was set after the previous sleep. With
        // frameInterval 50, a diff of 20 sleeps 30; a diff of 45 gives 5, which is raised to 15; a
        // diff of 70 gives -20, also 15; a negative diff is capped at 50.
        long sleepTime = frameInterval - diff;
        if (sleepTime > frameInterval) sleepTime = frameInterval;
        if (sleepTime < minFrameDelay) sleepTime = minFrameDelay;
        if (sleepTime > 0L) {
          Thread.sleep(sleepTime);
        }
        lastFrameTime = System.currentTimeMillis();
      }
      catch (Exception ex) {}
      try {
        // Ends this loop when another thread has replaced thread or running was cleared.
        if ((thread != Thread.currentThread()) || (!running)) {
          repeat = false;
        }

        if (GameScreen2.quitting) {
          repeat = false;
          running = false;
          // With quitting set, paint draws the black frame; serviceRepaints makes it finish before
          // the short sleep and notifyDestroyed.
          repaint();
          serviceRepaints();
          Thread.sleep(15L);
          GameMidlet.instance.notifyDestroyed();
          repeat = false;
        }
      }
      catch (Exception ex) {}
    } while (repeat);
    // If running is still true, a new thread is started; otherwise the game is told to stop and
    // the thread reference is dropped.
    if (running) {
      instance.startThread();
    } else {
      game.onStop();
      clearThread();
    }
  }
}
