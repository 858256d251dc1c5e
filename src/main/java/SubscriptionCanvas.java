/*
 * Shows a subscription check screen whose own thread calls update and repaint back to back,
 * without sleeping, while running is true. update moves the static state from 1 (validating, via
 * an HTTP POST in checkSubscription) to 2 (invalid, waiting for a key) or 3 (valid, quitting
 * through mrcMIDlet); a key in state 2 moves to 4, where paint counts frames before calling
 * terminate.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SubscriptionCanvas
  extends Canvas implements Runnable
{
  public static String url;
  public static Thread thread;
  public static volatile int state = 1;
  public int width;
  public int height;
  public boolean running = false;
  
  public static boolean checkSubscription(String url) throws IOException {
    StringBuffer uri = new StringBuffer();
    int cutOff = url.indexOf('?');
    if (cutOff > -1) {
      uri.append(url.substring(cutOff + 1));
      url = url.substring(0, cutOff);
    }
    HttpConnection conn = (HttpConnection)Connector.open(url);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    conn.setRequestProperty("Connection", "close");
    new DataOutputStream(conn.openOutputStream()).write(uri.toString().getBytes());
    if (conn.getResponseCode() == 200) {
      StringBuffer bb = new StringBuffer();
      DataInputStream ds = new DataInputStream(conn.openInputStream());
      long len = conn.getLength();
      // Only a response of known length is read, one byte per char; with unknown length the body
      // stays empty and the result is false.
      if (len != -1L) {
        for (int i = 0; i < len; i++) {
          int ch = ds.read();
          if (ch == -1) {
            while ((ch = ds.read()) != -1) {
              bb.append((char)ch);
            }
          } else {
            bb.append((char)ch);
          }
        }
      }
      ds.close();
      if ("X".equals(bb.toString())) {
        return false;
      }
      // Only this exact body returns true; "X", any other body, or a non-200 status returns false.
      if ("S20500101".equals(bb.toString())) {
        return true;
      }
    }
    return false;
  }
  
  public void start() {
    running = true;
    thread = new Thread(this);
    thread.start();
  }
  
  public void update()
  {
    switch (state) {
    case 1: 
      try {
        // An exception leaves valid false, so a failed request leads to state 2.
        valid = checkSubscription(url);
      }
      catch (Exception ex) {}
      if (valid) state = 3; else {
        state = 2;
      }
      break;
    
    case 3: 
      // A repaint is requested in state 3 before this next update quits and stops the loop.
      mrcMIDlet.instance.quitApp();
      running = false;
    }
  }
  
  static int exitKey = -7;
  static boolean valid = false;
  private int waitTicks = 0;
  
  public void keyPressed(int keyCode) {
    if ((state == 2) && (
      (keyCode == exitKey) || (keyCode == 35))) {
      state = 4;
      waitTicks = 0;
    }
  }
  

  public void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, width, height);
    g.setColor(16777215);
    switch (state) {
    case 1: 
      g.drawString("Validating subscription", width / 2, height / 2, 33);break;
    case 2: 
      g.drawString("Invalid subscription", width / 2, height / 2 - 20, 33);
      g.drawString("Please go to your", width / 2, height / 2, 33);
      g.drawString("account to renew", width / 2, height / 2 + 20, 33);
      g.drawString("#Exit", width - 2, height - 2, 40);break;
    case 3: 
      g.drawString("Launching application", width / 2, height / 2, 33);break;
    case 4: 
      // Each state-4 paint adds one tick from 0, so the first six paints only count and the
      // seventh, seeing 6, calls terminate.
      if (waitTicks > 5) { mrcMIDlet.instance.terminate();
      }
      waitTicks += 1; break;
    }
  }
  
  public void run()
  {
    while (running) {
      update();
      repaint();
    }
  }
}
