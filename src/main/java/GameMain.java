/*
 * Runs the game's top-level flow from static state. init sets up screen size, app properties, save
 * data and helper objects; update and draw are then called repeatedly and branch on state (1 intro
 * image, 2 splash images, 3 sprite loading, 4 menu, 6 quitting). update moves the state and timers
 * forward, while draw repaints only when needsRedraw or forceRedraw is set, so every state change
 * also sets needsRedraw. pause and update share pauseMode, pauseStart and pausedTotal so that
 * elapsed time leaves out paused spans. Save data is the 20-int saveData array, stored in the
 * record store named sabodat.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMain {

    static int screenWidth;
    static int screenHeight;

    

    static GameMain instance=new GameMain();
    static int drawX;
    static int drawY;
    static boolean needsRedraw=true;
    static boolean fullGame=true;
    static boolean hasMenuItem=false;
    static boolean hasExitItem=false;
    static boolean showLink=false;
    static GameMenu menu;
    static EntityWorld world;
    static int state=0;
    static int elapsedMs;
    
    private static int textIndex=0;
    public static final String[] soundFiles=new String[]{"attack.wav","click.wav","crumple.wav","exp.wav","open.wav","pistol.wav","stealth.wav","theme.mid"};
    static GameScreen view;
    static boolean paused=false;
    static long lastTick=1;
    /**
     * 0 means running; 1 means paused in states 4–5, waiting in update until phase turns non-zero;
     * 2 means paused during intro or splashes, until resetPause clears it.
     */
    static int pauseMode=0;
    static int savedLeftAction;
    static int savedRightAction;
    static int savedActionTimer;
	static long pauseStart;
	static long pausedTotal;
	static long stateStart;
	static int loadIndex;
	/**
	 * Index 0 is the sound flag and index 1 the locale index, both applied by loadSave;
	 * setDefaultSave sets index 2 to 1.
	 */
	static int[] saveData=new int[20];
    static int progress=0;
    
    static int stage;
    static int phase;
    static int heldKey;
    static int releasedKey;
    static int pressedKey;
    static int lastKey;
    /**
     * The last keys pressed in the menu, one hex digit each, compared against
     * GameMenu.unlockCodes.
     */
    static int keyCombo=0;
    static int unlockedMask=0;
    static int enabledCount=0;
    static int enabledIndices[];
    static boolean forceRedraw=false;
    static String vendor;
    static String midletName;
    static String version;
    static int exitCode=0;
    /**
     * -1 while no music plays; otherwise the type passed to startMusic.
     */
    static int soundTrack=-1;
    private static String[][] texts=null;
    private static int textCount=0;
    static String linkUrl,linkLabel;
    static Sprite[] sprites=new Sprite[42];
    static BitmapFont[] fonts=new BitmapFont[4];
	static String demoCode;
	
	
    GameMain() {
    }
    /**
     * Ids below textCount come from the texts table, in the column for the current language;
     * higher ids are drawn from the font's own text entries.
     */
    static int drawString(BitmapFont font,Graphics g,int id,int x,int y,int anchor)
    {

		
		if (id<textCount) return font.drawString(g,texts[id][textIndex],x,y, anchor);
		return font.drawTextById(g,id,x,y, anchor); 
    }
    static int drawStringAligned(BitmapFont font,Graphics g,int id,int x,int y,int width,int anchor)
    {

		
		if (id<textCount) return font.drawString(g,texts[id][textIndex],x,y, anchor);
		
		// Font entries are decoded before aligned drawing; the texts-table path above ignores
		// width.
		byte[] data=font.loadEntry(id);
		return font.drawStringAligned(g,font.decodeText(data),x,y,width, anchor); 
    }
    static void loadSprite(int n)
    {
    	// spriteData holds four values per sprite, so n is scaled by 4 here and shifted back for
    	// the sprites slot; for n=3, entries 12 and 15 are read and sprites[3] is set. A flag of
    	// -2 leaves the slot unfilled.
    	n<<=2;
    	if (GameScreen2.getEntryFlag(GameMenu.spriteData[n])==-2) return;
    	sprites[n>>2]=Sprite.create(GameMenu.spriteData[n],GameMenu.spriteData[n+3]|0x40);
    	sprites[n>>2].finish();
    }
    static String replaceAll(String src,String from,String to)
    {
    	StringBuffer sb=new StringBuffer();
    	int num;
    	// Each match is replaced from left to right and the search resumes after it, so replaced
    	// text is never searched again; "a<1>b" with "<1>"→"x" gives "axb".
    	while ((num=src.indexOf(from))!=-1)
    	{
    		sb.append(src.substring(0, num)+to);
    		src=src.substring(num+from.length());
    	}
    	sb.append(src);
		return sb.toString();
    }
	static void setTouchArea(int id,int x,int y,int width,int height)
	{
		
	}
	static void readData(DataInputStream dis)
	{
		BitmapFont.setDataSource(dis,textCount);
	}
	static void draw(Graphics g)
	{
		// Stores the current Graphics in the menu, world and menu-screen objects before any
		// painting, because their drawing code reads these fields.
		GameMenu.screenGraphics=menu.screenGraphics=g;
		EntityWorld.graphics=world.graphics=g;
		MenuScreen.screenGraphics=menuScreen.screenGraphics=g;

		if (pauseMode>0)
		{
			
			// pauseMode 1 shows only the header, and pauseMode 2 paints nothing.
			if (pauseMode==1) GameMenu.drawHeader();
			return;
		}
		if (needsRedraw || forceRedraw)
		{
			needsRedraw=false;
			switch (state)
			{
				case 1:
					drawTitle(g);
					break;
				case 2:
					drawSplash(g);
					break;
				case 3:
					GameMenu.drawProgressBar(progress);
					break;
				case 4:
				MenuScreen.paint();
					break;
			}
		}
	}
	static void clearScreen(Graphics g,int color)
	{
		g.setColor(color);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}
	static void drawLabel(Graphics g,int id,int x,int y,int anchor)
	{
		if (MenuScreen.menuState==30) drawString(fonts[0],g,id,x,y,anchor); 
		else {
		// Short screens draw the label 6 pixels lower, except in menu state 30, which uses font 0
		// at the given position.
		if (screenHeight<310) y+=6;
		drawString(fonts[1],g,id,x,y,anchor);
		}
	}
	
	static void setTexts(String[][] src)
	{
		texts=src;
		textCount=src.length;
		textIndex=0;
	}
	static boolean openLink(String url)
	{
		boolean opened=false;
		try
		{
			if (GameScreen2.openUrl(url)) opened=true;
		}
		catch (Exception e)
		{
		}
		return opened; 
	}
	static byte[] getTextBytes(BitmapFont font,int id)
	{
		if (id<textCount) return font.encodeString(texts[id][textIndex]);
		byte[] data;
		// Only entry 46 in the first language has its <1> and <2> placeholders filled in; all
		// other entries come back raw.
		if (textIndex!=0 || id!=46) data=font.loadEntry(id); else  
		{
			data=replaceAll(replaceAll(new String(font.loadEntry(id)),"<1>","C key - Functions as the Right Soft Key."),
					"<2>"," or C key").getBytes();
		}
		return data;
	}
	public static String unescapeUnicode(String src)
	{
		String txt=src;
		if (src!=null && src.indexOf("\\u")>=0)
		{
			int pos=0;
			StringBuffer sb=new StringBuffer(src);
			char[] buf=new char[4];
			while (true) {
				int old=pos++;
				if (sb.charAt(old)=='\\' && sb.charAt(pos)=='u')
				{
					sb.getChars(pos+1, pos+5, buf, 0);
					sb.setCharAt(pos-1, (char)Integer.parseInt(new String(buf),16));
					sb.delete(pos,pos+5);
				}
				if (pos>=sb.length()) break;
			}
			txt=sb.toString();
			// Only escaped labels are cut to 16 chars here; loadLanguage also trims the unescaped
			// result.
			if (txt!=null && txt.length()>16) txt=txt.substring(0,16);
		}
		return txt;
	}
	static void clearSprite(int index)
	{
		sprites[index]=null;
	}
	static void drawTitle(Graphics g)
	{
		if (sprites[0]==null) return;
		clearScreen(g,0xffffff);
		Sprite.paintSprite(g, sprites[0],drawX, drawY, 1536);
	}
	static void setSoundEnabled(boolean enabled)
	{
		GameScreen2.setSoundOn(enabled);
	}
	static void resetPause()
	{
		if (pauseMode==2) pauseMode=0;
	}
	static void clearTouchArea(int id)
	{
		
	}
	
	static void drawSplash(Graphics g)
	{
		clearScreen(g,0xffffff);
		// slot counts splash images from 0 and sprite slot+1 holds the current one, loaded on
		// demand if the slot is empty.
		if (sprites[slot+1]==null) loadSprite(slot+1);
		Sprite.paintSprite(g, sprites[slot+1],drawX, drawY, 1536);
	}
	
	static void updateTimer()
	{
		lastTick=System.currentTimeMillis();
	}
	static void playSound(int n)
	{
		if (soundTrack==-1) GameScreen2.playSoundQuiet(n);
	}
	static void update()
	{
		view.updateKeyState();
		finishEmpty();
		// A mode-2 pause blocks every update until resetPause; a mode-1 pause waits below until
		// something sets phase.
		if (pauseMode==2) return;
		if (pauseMode>0)
		{
			// Stays paused until phase becomes non-zero; pause sets it to 0.
			if (phase==0)
			return;
			// Adds the pause length to pausedTotal, so the tick computed below leaves out the
			// paused time.
			pausedTotal+=System.currentTimeMillis()-pauseStart;
			pauseMode=0;

			
			view.showActions(savedLeftAction,savedRightAction,savedActionTimer);
			// Menu music restarts only for state 4 with menuState at least 2 and sound on.
			if (!paused && state==4 && MenuScreen.menuState>=2 && GameScreen2.soundOn && state!=6) {
				startMusic(0);
			}
			GameMenu.afterPause();
			GameScreen.active2=true;
			needsRedraw=true;
			return;
		}
		long prevTimer=lastTick;
		
		// lastTick is kept on the pause-adjusted clock, so elapsedMs is the game time between two
		// updates.
		lastTick=System.currentTimeMillis()-pausedTotal;
		elapsedMs=(int)(lastTick-prevTimer);
		
		// While the canvas is paused, the intro and splash timers do not advance.
		if (GameCanvas.instance.paused  && (state==1 || state==2)) return;
		switch (state)
		{
			case 1:
				runIntro();
				break;
			case 2:
				runSplashes();
				break;
			case 3:
				runLoading();
				break;
			case 4:
				// Accumulate entered keys and compare against the unlock codes
				if (MenuScreen.menuState!=0 && pressedKey!=-1)
				{
					// + binds tighter than &, so the new key is added before masking; 0x000123
					// followed by key 4 gives 0x001234, and the mask keeps only the last 24 bits.
					keyCombo=(keyCombo<<4)+pressedKey & 0xffffff;
					for (int i=0;i<GameMenu.unlockCodes.length;i++)
					{
						if (keyCombo==GameMenu.unlockCodes[i])
							{
								// Bit i of unlockedMask records that the combo matched unlock code
								// i.
								unlockedMask|=1<<i;
								GameMenu.markLockedSlots();
							}
					}
				}
			MenuScreen.update();
				break;
		}
	}
	
	static void startMusic(int type)
	{
		if (soundTrack!=-1) return;
		// Sound indices start at 7 for music, so type 0 plays soundFiles[7], the MIDI theme,
		// looping.
		GameScreen2.playSoundAt(type+7, true);
		soundTrack=type;
	}

	static void pause()
	{
		stopMusic();
		resetMusic();
		// Intro and splash states pause in mode 2, and stateStart is reset for them.
		if (pauseMode==0 && state<=2) {
			pauseMode=2;
			stateStart=System.currentTimeMillis();
		}
		
		if (pauseMode==0 && state>=4 && state<=5)
		{
			// States 4–5 pause only when menuState is not 0. The current soft-key actions are
			// saved for update to restore, the keys are hidden and cleared, and phase is zeroed so
			// update keeps waiting.
			if (MenuScreen.menuState!=0) {
			pauseMode=1;
			pauseStart=System.currentTimeMillis();
			savedLeftAction=view.leftAction;
			savedRightAction=view.rightAction;
			savedActionTimer=view.actionTimer;
			view.showActions(-1,-1,0);
			view.keyMask=0;
		
			
		phase=0;
		stage=0;
		GameMenu.pauseTimer=32;
			}
		}
		
		GameScreen.active2=true;
		if (MenuScreen.menuState==0 || MenuScreen.menuState==2 || MenuScreen.menuState==1) needsRedraw=true;
	}
	static void runIntro()
	{
		if (sprites[0]==null)
		{
			loadSprite(0);
			needsRedraw=true;
			stateStart=System.currentTimeMillis();
		}
		// The intro image stays for 2000 ms after the first call, which loads it and starts the
		// timer.
		if (System.currentTimeMillis()-stateStart<=2000) return;
			clearSprite(0);
			
			
			// When splash entry 6 is flagged -2, the splashes are skipped and loading starts at
			// once.
			if (GameScreen2.getEntryFlag(6)==-2)
			{
				startLoading();
				state=3;

				needsRedraw=true;
				return;
			}
			state=2;
			needsRedraw=true;
			loadSprite(1);
			stateStart=System.currentTimeMillis();
			slot=0;
	}
	static void setLanguageIndex(int index)
	{
		textIndex=index;
	}
	static String getText(int id)
	{
		return fonts[1].decodeText(fonts[1].loadEntry(id));
	}
	static void runSplashes()
	{
		// Each splash is shown for 2000 ms; slot 0 and slot 1 show sprites 1 and 2, and loading
		// begins once the next entry is flagged -2 or slot reaches 2.
		if (System.currentTimeMillis()-stateStart<=2000) return;
			clearSprite(slot+1);
			slot++;
			needsRedraw=true;
			if (GameScreen2.getEntryFlag(6+slot)==-2 || slot>=2)
			{
				startLoading();
				state=3;
return;
			}
			loadSprite(slot+1);
			stateStart=System.currentTimeMillis();
	}
	static void startLoading()
	{
		GameMenu.loadBackdrop();
		progress=0;
		loadIndex=0;
	}
	static void runLoading()
	{
		needsRedraw=true;
		
		// Loads one sprite per update, so the progress bar is repainted between sprites.
		progress=loadStep();
		if (progress==256)
		{
			
			GameScreen2.closeStream();
			// Loading ends at progress 256, after the last entry in spriteIds; the resource stream
			// is closed and the menu begins.
			MenuScreen.enterState(0,-saveData[1]-1);
			state=4;
		}
	}
	static int loadStep()
	{
		loadSprite(GameMenu.spriteIds[loadIndex]);
		loadIndex++;	
		// Progress is scaled to 0–256: with 10 ids, the fifth call returns (5<<8)/10 = 128.
		return (loadIndex<<8)/GameMenu.spriteIds.length;	
		
	}
	static void loadImages()
	{
	Sprite.load("/img.dat");
		GameMenu.initFonts();

	}
	static void initEmpty()
	{
	}
	static void finishEmpty()
	{
	}
	
	static void setDefaultSave()
	{
	
		saveData[0]=1;
		setSoundEnabled(true);
		saveData[1]=0;
		saveData[2]=1;
		GameMenu.clearFlags();
	}
	static void loadSave()
	{
		RecordStore rs=null;
		try
		{
			// Opening without creation fails when no store exists, and then the defaults are
			// applied.
			rs=RecordStore.openRecordStore("sabodat",false);
		}
		catch (Exception e)
		{
			setDefaultSave();
			return;
		}

		try
		{	
			// An empty store returns early; after the finally block closes it, the locale and
			// sound settings below are left untouched.
			if (rs.getNumRecords()==0) return;
			DataInputStream dis;
			byte[] data=rs.getRecord(1);
			dis=new DataInputStream(new ByteArrayInputStream(data));
			// Record 1 holds 20 big-endian ints. If the record is short, the remaining entries
			// keep their earlier values, which come from setDefaultSave in init.
			for (int i=0;i<20;i++)
			{
				saveData[i]=dis.readInt();

			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Closed on every path: an empty store, a full read, or a short or unreadable record.
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		// The saved locale index and sound flag are applied only after a successful open.
		GameScreen2.localeIndex=(byte)saveData[1];
		if (saveData[0]==0) setSoundEnabled(false); else setSoundEnabled(true);
		GameMenu.afterLoadSave();		
	}

	static void writeSave()
	{
		int i;
		RecordStore rs;
		GameMenu.beforeWriteSave();
		try
		{
			// The store is created if it is missing, and record 1 is overwritten once it exists.
			rs=RecordStore.openRecordStore("sabodat",true);
		}
		catch (Exception e)
		{
			return;
		}
		ByteArrayOutputStream out;
		DataOutputStream dos;
		out=new ByteArrayOutputStream();
		dos=new DataOutputStream(out);

		try
		{
			for (i=0;i<20;i++)
			dos.writeInt(saveData[i]);
		}
		catch (IOException ioex)
		{
			return;
		}
		byte[] data=out.toByteArray();
		try
		{
			if (rs.getNumRecords()>0) rs.setRecord(1,data,0,data.length);
			else rs.addRecord(data,0,data.length);
		}
		catch (RecordStoreException ex)
		{
		}
		finally
		{
			// Closed also when setRecord or addRecord fails.
			try
			{
				rs.closeRecordStore();
			}
			catch (RecordStoreException ex)
			{
			}
		}

	}
	public static void startGame()
	{
		GameScreen2.releaseSounds();
		GameScreen2.loadSounds(soundFiles); 
	}
	static void stopMusic()
	{
		if (soundTrack==-1) return;
		GameScreen2.releaseAll();
		
		soundTrack=-1;
	}
	static void resetMusic()
	{
		soundTrack=-1;
		GameScreen2.releaseSounds();
	}
	public static String getCurrentLanguage()
	{
		return GameScreen2.localeCodes[textIndex];
	}
	void init()
	{
		// Runs only once, while state is still 0.
		if (state!=0) return;
		view=GameScreen2.getGameHandler();

		screenWidth=GameScreen.canvasWidth;

		screenHeight=GameScreen.canvasHeight;
		drawX=GameScreen.centerX;
		drawY=GameScreen.centerY;

		pausedTotal=0;
		vendor=GameScreen2.readAppProperty("MIDlet-Vendor");
		midletName=GameScreen2.readAppProperty("MIDlet-Name");
		version="v"+GameScreen2.readAppProperty("MIDlet-Version");

	
		try
		{
			// A missing property makes toLowerCase throw; the catch then leaves both flags
			// unchanged.
			String str=GameScreen2.readAppProperty("HO-BuySetup").toLowerCase();
			if (str.indexOf("menu")!=-1) hasMenuItem=true; else hasMenuItem=false;
			if (str.indexOf("exit")!=-1) hasExitItem=true; else hasExitItem=false;
		}
		catch (Exception e)
		{
		}
		
		try
		{
			
			demoCode=GameScreen2.readAppProperty("HO-Demo");
			// The full game is turned off only when the trimmed HO-Demo value hashes to this
			// constant.
			if (demoCode.trim().hashCode()==-2112829397) fullGame=false;
		}
		catch (Exception e)
		{
		}
		// The locale list is built before the menu objects are created.
		buildEnabledList();
		
		menuScreen=new MenuScreen(this);
		menu=new GameMenu(this);

		world=new EntityWorld(this);

		loadImages();
		// Defaults are set first so that fields missing from a short or unreadable save keep sane
		// values.
		setDefaultSave();
		loadSave();
		GameMenu.clearPanel();
		startGame();

		initEmpty();
		// Unlocks are reset on each start, so codes must be entered again.
		unlockedMask=0;
		GameMenu.markLockedSlots();
		paused=false;
		state=1;
		needsRedraw=true;
		pauseMode=0;
	}
	protected void pauseGame(boolean byUser)
	{
		
		if (view!=null) view.onPauseGame();
	}
	void quit()
	{
		state=6;
		exitCode=3;
		pauseGame(false);
		// The link opens only when showLink is set, after the game is paused.
		if (showLink) openLink(linkUrl);
		GameScreen2.requestQuit();		
	}
	

	static MenuScreen menuScreen;
	
	
	static short slot;
	void loadLanguage(int index)
	{
		GameScreen2.loadBabble("/language",null,index);
		setLanguageIndex(index);
			readData(GameScreen2.babbleStream);
			linkUrl=GameScreen2.readAppProperty("HO-URL-"+GameScreen2.localeCodes[index]);
			linkLabel=unescapeUnicode(GameScreen2.readAppProperty("HO-Label-"+GameScreen2.localeCodes[index]));
			// Labels longer than 16 chars are cut; when no URL exists for the language, the buy
			// menu and exit items are disabled.
			if (linkLabel!=null && linkLabel.length()>16) linkLabel=linkLabel.substring(0,16);
			if (linkUrl==null) hasMenuItem=false;
			if (linkUrl==null) hasExitItem=false;
	}
	void buildEnabledList()
	{
		GameScreen2.selectLocale();
		// Holds the indices of enabled locales in order; enabledCount is how many are filled.
		enabledIndices=new int[GameScreen2.localeCount];
		enabledCount=0;
		for (int i=0;i<GameScreen2.localeEnabled.length;i++)
			if (GameScreen2.localeEnabled[i]) enabledIndices[enabledCount++]=i;			
				
	}
	
}
