/*
 * Starts the game on a background thread from launch, which creates the screen, gets the Display
 * and builds the canvas. pauseApp forwards pauses to the canvas only after that thread has run,
 * and always releases sounds.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
	public GameMidlet() {
	}
	public static Display display;
	static GameScreen game;
	static GameMidlet instance=null;
	public void destroyApp(boolean unconditional) {
	}

	static void createGame() {
		game=new GameScreen();
		GameCanvas.game=game;
	}
	
	static boolean firstRun=true;
	public void launch()
	{
		GameMidlet.instance=this;
		new Thread(this).start();
	}
	public void pauseApp()
	{
		if (!firstRun && GameCanvas.instance!=null) GameCanvas.instance.pauseGame();
		GameScreen2.releaseSounds();
	}
	public void run()
	{
		// Cleared first so that pauseApp from now on forwards pauses to the canvas.
		firstRun=false;
		createGame();
		display=Display.getDisplay(this);
		GameCanvas.createCanvas();
	}
	public void startApp()
	{
	}
}
