/*
 * Runs a menu-driven game front end as a state machine keyed on MenuScreen.menuState. When a state
 * is entered, buildMenu fills its items and soft-key actions. Each tick, processCommand reacts to
 * the key bits in game.phase, and renderState paints the current state. All fields are static and
 * shared with GameMain, MenuScreen and EntityWorld, so the constructor must run before anything
 * that reads game. Level loading in state 29 runs one resource step per tick, and loadTables must
 * have filled levelTable before state 28 is built.
 */
import com.me4android.me4android.Me4Android;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class GameMenu {
	/**
	 * Frame counter for state 31: buildMenu zeroes it, processCommand raises it, and renderState
	 * scales the closing bars by ticks/32.
	 */
	static int ticks;
	/**
	 * Loading step for state 29: buildMenu resets it to 0 and processCommand runs one step per
	 * tick; it also drives the progress bar.
	 */
	static int stage;
	/**
	 * Reset by clearPanel; in the full game, advanceLevel counts calls here and leaves for state 7
	 * on the second one.
	 */
	static int hitCount;
	static int pauseTimer;
	static GameMain game;
	static Graphics screenGraphics;
	static final int[] palette = new int[] { 6764167, 3549287, 4424803 };
	/**
	 * Prompt text ids for option states 12, 13 and 14, indexed by menuState - 12.
	 */
	static byte[] optionPromptIds = new byte[] { 22, 23, 24 };
	/**
	 * Current level slot, from 0 to 12; it picks the levelTable row, and item id slotIndex + 167
	 * labels it, so advanceLevel reaching 13 ends the run of briefings.
	 */
	static int slotIndex = 0;
	/**
	 * X positions of drifting frames drawn by drawSprites; repositioning and drift touch all four
	 * entries, while the draw loop reads entries 0 to 2.
	 */
	static short[] driftX = new short[4];
	static short[] unlockCodes;
	static short[] spriteData;
	static short[] spriteIds;
	static short[] spriteDefs;
	static int[][] levelTable;
	static int[][] unitTable;

	GameMenu(GameMain context) {
		game = context;
		
		for (int i = 0; i < 4; i++) {
			// -1 marks each x as not yet placed.
			driftX[i] = -1;
		}
	}

	/**
	 * Reads two bytes low first, so bytes 0x34 then 0x12 give 0x1234; any exception is swallowed
	 * and leaves 0.
	 */
	static final short readShort(DataInputStream stream) {
		short result = 0;

		try {
			result = (short) (stream.read() + (stream.read() << 8));
		} catch (Exception ignored) {
			// ignore
		}

		return result;
	}

	/**
	 * Same little-endian order over four bytes, e.g. 01 00 00 00 gives 1; exceptions yield 0.
	 */
	static final int readInt(DataInputStream stream) {
		int result = 0;

		try {
			result = stream.read() + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
		} catch (Exception ignored) {
			// ignore
		}

		return result;
	}

	/**
	 * Layout is: one short that is skipped, the element count, another skipped short, then that
	 * many shorts.
	 */
	static final short[] readShortArray(DataInputStream stream) {
		readShort(stream);
		
		short[] array = new short[readShort(stream)];

		readShort(stream);
		
		for (int i = 0; i < array.length; i++) {
			array[i] = readShort(stream);
		}

		return array;
	}

	/**
	 * Layout is a row count, then for each row its length, a skipped short and that many
	 * little-endian ints, so rows may differ in length.
	 */
	static final int[][] readIntMatrix(DataInputStream stream) {
		int[][] matrix = new int[readShort(stream)][];
		
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = new int[readShort(stream)];
			
			readShort(stream);
			
			for (int j = 0; j < matrix[i].length; j++) {
				matrix[i][j] = readInt(stream);
			}
		}
		
		return matrix;
	}

	/**
	 * The six reads must stay in this order because the file holds the tables back to back. Any
	 * exception abandons the remaining reads, so later tables keep their previous values, which
	 * are null before the first load.
	 */
	static void loadTables() {
		try {
			InputStream input = Me4Android.getResourceAsStream("/tab.dat".getClass(), "/tab.dat");
			DataInputStream stream = new DataInputStream(input);
			
			spriteData = readShortArray(stream);
			spriteIds = readShortArray(stream);
			spriteDefs = readShortArray(stream);
			unitTable = readIntMatrix(stream);
			unlockCodes = readShortArray(stream);
			levelTable = readIntMatrix(stream);
			
			input.close();
			stream.close();
		} catch (Exception ignored) {
			// ignore
		}
	}

	static void beforeWriteSave() {
	}

	/**
	 * When bit 0 of unlockedMask is set, saveData[3..15], one entry per level slot 0..12, is set
	 * to 1, so each slot counts as reached.
	 */
	static void markLockedSlots() {
		if ((game.unlockedMask & 1) != 0) {
			for (int i = 0; i < 13; i++) {
				game.saveData[i + 3] = 1;
			}
		}
	}

	/**
	 * Sets saveData[3..18] to -1, the value buildMenu and processCommand treat as a slot not
	 * reached, and zeroes saveData[19]; state 14 calls it before writing the save.
	 */
	static void clearFlags() {
		for (int i = 0; i < 16; i++) {
			game.saveData[i + 3] = -1;
		}

		game.saveData[19] = 0;
	}

	/**
	 * The order is the paint order: backdrop, then title and text, with the drifting sprites drawn
	 * last on top.
	 */
	static void drawTextPage(int textId) {
		drawBackdrop();
		MenuScreen.paintTitle();
		MenuScreen.layoutText(1, textId, 3, MenuScreen.viewWidth, game.drawX, MenuScreen.viewTop, Graphics.TOP | Graphics.HCENTER);
		drawSprites();
	}

	static void clearPanel() {
		// Viewport starts at (45, 71) and leaves 40 px on the right and 66 px at the bottom, e.g.
		// 155 x 183 on a 240 x 320 screen.
		MenuScreen.setViewport(45, 71, GameMain.screenWidth - 45 - 40, GameMain.screenHeight - 71
				- 66);
		// Loading the tables here means levelTable is filled before any briefing state reads it.
		loadTables();
		hitCount = 0;
	}

	static void afterLoadSave() {
	}

	static void afterPause() {
	}

	static void drawHeader() {
		// Clears to black and lays out text 12 with font 2 at y 70, centred, wrapped to the screen
		// width less 10.
		game.clearScreen(screenGraphics, 0);
		MenuScreen.layoutText(2, 12, 0, GameMain.screenWidth - 10, GameMain.drawX, 70,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Progress runs from 0 to 256. The margin is an eighth of the width, so on a 240 px screen x =
	 * 30 and the span is 180; progress 109 gives width 180 * 109 >> 8 = 76.
	 */
	static void drawProgressBar(int progress) {
		int x = game.screenWidth >> 3;
		int width = (game.screenWidth - (x << 1)) * progress >> 8;

		game.clearScreen(screenGraphics, 0);
		screenGraphics.setColor(16711680);
		// The red strip covers only the part not yet done, from x + width to the right margin, 2
		// px tall at drawY.
		screenGraphics.fillRect(width + x, game.drawY, (game.screenWidth - (x << 1)) - width, 2);
		screenGraphics.setColor(16777215);

		// Eight white lines at random angles spark from the boundary between done and not done,
		// each consuming one random byte.
		for (int i = 0; i < 8; i++) {
			byte angle = EntityWorld.randomBytes[EntityWorld.randomIndex++ & 255];

			screenGraphics.drawLine(x + width, game.drawY + 1, width + x
					+ (EntityWorld.sine(angle) >> 6), game.drawY
					+ (EntityWorld.cosine(angle) >> 6));
		}
	}

	static void drawBackdrop() {
		// Sprite 3 comes from loadBackdrop; without it the screen is filled with a flat colour
		// instead.
		if (game.sprites[3] != null) {
			MenuScreen.setClipToScreen();
			Sprite.paintSprite(screenGraphics, game.sprites[3], game.drawX,
					game.drawY, 1536);
		} else {
			game.clearScreen(screenGraphics, 16314608);
		}
	}

	static void drawSprites() {
		// Nothing is drawn and no redraw is requested until sprite 6 is loaded.
		if (game.sprites[6] != null) {
			MenuScreen.setClipToScreen();
			screenGraphics.setColor(10526880);

			int n;

			for (n = 0; n < 3; n++) {
				// Frame is (n + animPhase) & 3, since + binds tighter than &, so each of the three
				// copies shows a different frame.
				game.sprites[6].drawFrame(screenGraphics, driftX[n], 0,
						n + EntityWorld.animPhase & 3, 0);
			}
			
			// Two random entries, which may repeat, jump to a new x each frame while the rest keep
			// drifting.
			for (n = 0; n < 2; n++) {
				int index = EntityWorld.randomBytes[EntityWorld.randomIndex++ & 255] & 3;
				int x = EntityWorld.randomBytes[EntityWorld.randomIndex++ & 255];
				// The byte may be negative, so the remainder can be negative and the x can land
				// left of 128.
				driftX[index] = (short) (128 + x % game.screenWidth);
			}

			for (n = 0; n < 4; n++) {
				// Every x drifts by -4 to +3 each frame.
				driftX[n] += (EntityWorld.animPhase & 7) - 4;
			}

			// On about half of the frames, sprite 7 is drawn at a random offset of -128 to 127
			// from the centre; this assumes sprite 7 is loaded whenever sprite 6 is.
			if ((EntityWorld.randomBytes[EntityWorld.randomIndex++ & 255] & 1) == 0) {
				game.sprites[7].drawFrame(
						screenGraphics,
						game.drawX
								+ EntityWorld.randomBytes[EntityWorld.randomIndex++ & 255],
						game.drawY
								+ EntityWorld.randomBytes[EntityWorld.randomIndex++ & 255],
						EntityWorld.animPhase % 3, 0);
			}

			// Requesting a redraw on every frame keeps the animation running even when nothing
			// else changes.
			game.needsRedraw = true;
		}
	}

	static void drawList() {
		int previousOffset = MenuScreen.listOffset;
		// Cursor x is a quarter of the screen width; cursorY keeps this default unless the
		// selected row is drawn.
		int cursorX = game.drawX >> 1;
		int cursorY = game.drawY - (game.drawY >> 2);
		MenuScreen.paintTitle();

		int titleOffset = MenuScreen.promptHeight >> 1;
		if (game.getCurrentLanguage().equals("it-IT")) {
			titleOffset = MenuScreen.promptHeight / 3 * 2;
		}
		
		if (MenuScreen.promptTextId != -1) {
			game.drawStringAligned(game.fonts[1], screenGraphics, MenuScreen.promptTextId,
					GameMain.drawX, 2, 198, Graphics.TOP | Graphics.HCENTER);
		}

		// Up arrow and touch area 1 appear once the selection is past index 3, when rows above
		// have scrolled off.
		if (MenuScreen.selectedIndex > 3) {
			EntityWorld.drawSpriteFrame(4, game.drawX, 96, 0, 0, 5120);
			game.setTouchArea(1, game.drawX - 20, 60, 40, 40);
		}

		// Down arrow and touch area 2 appear while more than six rows remain from three above the
		// selection, e.g. itemCount 7 and selectedIndex 3 gives 7 > 6.
		if ((MenuScreen.itemCount + 3) - MenuScreen.selectedIndex > 6) {
			EntityWorld.drawSpriteFrame(4, GameMain.drawX, 206, 1, 0, 1024);
			game.setTouchArea(2, game.drawX - 20, 204, 40, 40);
		}

		// Clips to the 108 px band from y 95 to 203, which holds six 18 px rows.
		screenGraphics.setClip(0, 95, GameMain.screenWidth, 108);
		// Places the selected row at y 154, since row n sits at listOffset + 18n: 100 + (3 - s) *
		// 18 + 18s = 154 for any s.
		int targetOffset = 100 + ((3 - MenuScreen.selectedIndex) * 0x12);
		// 9876 marks a list offset that has not been set yet
		if (MenuScreen.listOffset == 9876) {
			MenuScreen.listOffset = targetOffset;
		} else {
			// Eases halfway toward the target each frame and snaps once halving stops changing it:
			// 100 toward 136 goes 118, 127, 131, 133, 134, 135, then 135 repeats, so it snaps to
			// 136.
			MenuScreen.listOffset = MenuScreen.listOffset + targetOffset >> 1;
			if (MenuScreen.listOffset == previousOffset) {
				MenuScreen.listOffset = targetOffset;
			}
		}

		int y = MenuScreen.listOffset;
		
		for (int n = 0; n < MenuScreen.itemCount; n++) {
			if (MenuScreen.items[n] == 0) {
				game.setLanguageIndex(game.enabledIndices[n]);
			}

			int fontIndex;
			if (n == MenuScreen.selectedIndex) {
				fontIndex = 2;
				cursorY = y + 0x12;
			} else {
				fontIndex = 1;
			}

			// Rows scrolled above y 0 are skipped, but y still advances so later rows keep their
			// places.
			if (y > 0) {
				// In state 10, rows read text 166 followed by the 1-based slot number.
				if (MenuScreen.menuState == 10) {
					game.fonts[fontIndex].drawString(screenGraphics, game.getText(166) + " "
							+ (n + 1), game.drawX, y - 5, Graphics.TOP | Graphics.HCENTER);
				} else if (game.linkLabel != null && (MenuScreen.items[n] == 45 || MenuScreen.items[n] == 44)) {
					game.fonts[fontIndex].drawString(screenGraphics, game.linkLabel, game.drawX,
							y - 5, Graphics.TOP | Graphics.HCENTER);
				} else {
					game.drawString(game.fonts[fontIndex], screenGraphics,
							MenuScreen.items[n], game.drawX, y - 5, Graphics.TOP | Graphics.HCENTER);
				}

				// Touch ids n + 3 cover only ids 3 to 13. Rows outside the visible band get a 1 x
				// 1 area at (-10, -10), so taps cannot reach hidden rows.
				if (y >= 95 && y <= 203) {
					if (n + 3 <= 13) {
						game.setTouchArea(n + 3, game.screenWidth >> 2, y - 10, game.screenWidth >> 1, 18);
					}
				} else if (n + 3 <= 13) {
					game.setTouchArea(n + 3, -10, -10, 1, 1);
				}
			}

			y += 0x12;
		}

		MenuScreen.setClipToScreen();
		if (MenuScreen.menuState == 0) {
			game.setLanguageIndex(game.enabledIndices[MenuScreen.selectedIndex]);
		}

		// Keeps redrawing while the list is still easing toward its target.
		if (MenuScreen.listOffset != previousOffset) {
			game.needsRedraw = true;
		}

		if (game.sprites[8] != null) {
			screenGraphics.setClip(0, 0, game.screenWidth, game.screenHeight);
			// The cursor frames follow the selectFrames count from updateCounter.
			switch (MenuScreen.selectFrames) {
			// Frame counts from updateCounter: 1 draws frame 0 a row above, 2 draws it on the row,
			// 3 draws both, and from 4 on only frame 1 stays on the row.
			case 0:
				break;
			case 1:
				game.sprites[8].drawFrame(screenGraphics, cursorX, cursorY - 20, 0, 5120);
				break;
			case 2:
				game.sprites[8].drawFrame(screenGraphics, cursorX, cursorY, 0, 5120);
				break;
			case 3:
				game.sprites[8].drawFrame(screenGraphics, cursorX, cursorY, 1, 5120);
				game.sprites[8].drawFrame(screenGraphics, cursorX, cursorY - 20, 0, 5120);
				break;
			default:
				game.sprites[8].drawFrame(screenGraphics, cursorX, cursorY, 1, 5120);
				break;
			}
		}

	}

	static void initFonts() {
		game.setTexts(GameScreen2.texts);
		// Fonts 1 and 2 share size and spacing and differ only in colour; drawList uses font 2 for
		// the selected row.
		game.fonts[0] = new BitmapFont(1, 0);
		game.fonts[0].setLineSpacing(-1);
		game.fonts[0].setLetterSpacing(0);
		game.fonts[0].setColors(7556925, 16777215, 16777215);
		game.fonts[1] = new BitmapFont(3, 2);
		game.fonts[1].setLineSpacing(0);
		game.fonts[1].setLetterSpacing(-4);
		game.fonts[1].setColors(16117216, 3816559, 3816559);
		game.fonts[2] = new BitmapFont(3, 2);
		game.fonts[2].setLineSpacing(0);
		game.fonts[2].setLetterSpacing(-4);
		game.fonts[2].setColors(16117216, 13107723, 13107723);
		game.fonts[3] = new BitmapFont(1, 0);
		game.fonts[3].setLineSpacing(-1);
		game.fonts[3].setLetterSpacing(0);
		game.fonts[3].setColors(16117216, 992328, 992328);
		// Trims hudHeight so that hudHeight - 24 is a whole number of font 0 lines, e.g. 60 with
		// 10 px lines becomes 54.
		EntityWorld.hudHeight -= (EntityWorld.hudHeight - 24) % game.fonts[0].getLineHeight();
	}

	// Fills the menu items and soft-key actions for the current menu state.
	static void buildMenu() {
		switch (MenuScreen.menuState) {
		case 2:
			MenuScreen.selectedItemId = 14;
			MenuScreen.pushItem(15);
			MenuScreen.pushItem(17);
			MenuScreen.pushItem(18);
			MenuScreen.pushItem(19);
			// Item 44 or 45 is added only when hasMenuItem is set, chosen by fullGame.
			if (game.hasMenuItem) {
				if (game.fullGame) {
					MenuScreen.pushItem(44);
				} else {
					MenuScreen.pushItem(45);
				}
			}
			MenuScreen.pushItem(20);
			game.view.showActions(1, 2, -1);
			break;
		case 10:
			MenuScreen.selectedItemId = 15;
			// Lists slots up to and including the first one whose save entry is -1 unless bit 0 of
			// unlockedMask is set: with saveData[3] = 1 and saveData[4] = -1 it pushes 167 and
			// 168, then stops. Pass 13 pushes nothing.
			for (int i = 0; i <= 13; i++) {
				if (i != 13) {
					MenuScreen.pushItem(i + 167);
				}
				if ((game.unlockedMask & 1) == 0 && game.saveData[i + 3] == -1) {
					break;
				}
			}
			game.view.showActions(1, 3, -1);
			break;
		case 11:
			MenuScreen.selectedItemId = 17;
			MenuScreen.pushItem(21);
			MenuScreen.pushItem(33);
			if (!game.paused) {
				MenuScreen.pushItem(35);
			}
			game.view.showActions(1, 3, -1);
			break;
		case 12:
		case 13:
		case 14:
			MenuScreen.promptTextId = optionPromptIds[MenuScreen.menuState - 12];
			MenuScreen.pushItem(8);
			MenuScreen.pushItem(9);
			game.view.showActions(1, 3, -1);
			break;
		case 15:
			game.view.showActions(4, -1, -1);
			break;
		case 16:
			MenuScreen.selectedItemId = 18;
			for (int i = 0; i < 2; i++) {
				MenuScreen.pushItem(i + 37);
			}
			// Help pages 39 to 43 are added only when saveData[5], [8], [11], [13] or [15], slots
			// 2, 5, 8, 10 and 12, has been reached.
			if (game.saveData[5] != -1) {
				MenuScreen.pushItem(39);
			}
			if (game.saveData[8] != -1) {
				MenuScreen.pushItem(40);
			}
			if (game.saveData[11] != -1) {
				MenuScreen.pushItem(41);
			}
			if (game.saveData[13] != -1) {
				MenuScreen.pushItem(42);
			}
			if (game.saveData[15] != -1) {
				MenuScreen.pushItem(43);
			}
			if (game.hasMenuItem) {
				if (game.fullGame) {
					MenuScreen.pushItem(44);
				} else {
					MenuScreen.pushItem(45);
				}
			}
			game.view.showActions(1, 3, -1);
			break;
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			// States 17 to 25 map to items 37 to 45 and page texts 46 to 54, the inverse of the
			// mapping in processCommand state 16.
			MenuScreen.selectedItemId = MenuScreen.menuState - 17 + 37;
			MenuScreen.loadPageText(MenuScreen.menuState + 46 - 17);
			game.view.showActions(-1, 3, -1);
			break;
		case 26:
			MenuScreen.selectedItemId = 10;
			MenuScreen.pushItem(4);
			MenuScreen.pushItem(17);
			MenuScreen.pushItem(18);
			MenuScreen.pushItem(14);
			game.view.showActions(1, 3, -1);
			break;
		case 27:
			MenuScreen.selectedItemId = 26;
			MenuScreen.pushItem(8);
			MenuScreen.pushItem(9);
			game.view.showActions(1, 3, -1);
			break;
		case 28:
			MenuScreen.selectedItemId = slotIndex + 167;
			// Needs levelTable loaded with a row for slotIndex that has at least 5 entries.
			MenuScreen.loadPageText(levelTable[slotIndex][4]);
			// Offers the back action only when canGoBack is set.
			game.view.showActions(4, MenuScreen.canGoBack ? 3 : -1, -1);
			break;
		case 29:
			// Restarting at stage 0 makes processCommand run every loading step again.
			stage = 0;
			break;
		case 30:
			game.view.showActions(-1, 10, 40);
			break;
		case 31:
			ticks = 0;
			break;
		case 32:
			MenuScreen.selectedItemId = 6;
			MenuScreen.pushItem(8);
			MenuScreen.pushItem(9);
			game.view.showActions(1, -1, -1);
			break;
		case 33:
			game.view.showActions(4, -1, -1);
			break;
		case 34:
			MenuScreen.selectedItemId = 58;
			MenuScreen.loadPageText(200);
			game.view.showActions(4, -1, -1);
			break;
		case 35:
			game.view.showActions(4, -1, -1);
			break;
		case 36:
			MenuScreen.selectedItemId = 58;
			MenuScreen.loadPageText(216);
			game.view.showActions(4, -1, -1);
			break;
		default:
			break;
		}
	}

	static void loadBackdrop() {
		game.loadSprite(3);
	}

	static void advanceLevel() {
		// In the full game, the second call leaves for state 7 without advancing the slot.
		if (game.fullGame) {
			hitCount++;
			if (hitCount >= 2) {
				game.menuScreen.enterState(7, -1);
				return;
			}
		}
		
		slotIndex++;
		// After slot 12 there is no further briefing, so slot 13 goes straight to loading state
		// 29.
		if (slotIndex == 13) {
			MenuScreen.enterState(29, -1);
		} else {
			// Briefings reached by advancing cannot go back to slot selection.
			MenuScreen.canGoBack = false;
			MenuScreen.enterState(28, -1);
		}
	}

	// Holds back the select keys for a few frames while the cursor animation plays.
	static void updateCounter() {
		if (MenuScreen.selectFrames == 0) {
			// On the first select press the select bits are cleared, so the caller ignores the
			// press this frame. selectFrames then counts frames; from 8 onward the bits are forced on
			// every call, so the caller acts.
			if ((game.phase & 133632) != 0) {
				game.needsRedraw = true;
				MenuScreen.selectFrames = 1;
				game.phase &= ~133632;
			}
		} else {
			game.needsRedraw = true;
			MenuScreen.selectFrames++;
			if (MenuScreen.selectFrames >= 8) {
				game.phase |= 133632;
			}
		}
	}

	/**
	 * Called once per tick. Most list states call updateCounter first, so a select press takes
	 * effect only after the cursor animation. States 15 and 28 to 36 test the select bits
	 * directly.
	 */
	static void processCommand() {
		switch (MenuScreen.menuState) {

		case 2:
			updateCounter();
			if ((game.phase & 133632) != 0) {
				switch (MenuScreen.items[MenuScreen.selectedIndex]) {
				case 15:
					if (game.fullGame) {
						slotIndex = 0;
						MenuScreen.canGoBack = true;
						MenuScreen.enterState(28, -1);
					} else {
						int freeSlot;
						// Finds the first slot whose save entry is -1. If none is -1, freeSlot
						// ends at 14 and is folded to 0, e.g. slots 0 and 1 reached gives freeSlot
						// 2 and argument -3.
						for (freeSlot = 0; freeSlot <= 13; freeSlot++) {
							if (game.saveData[freeSlot + 3] == -1) {
								break;
							}
						}
						
						MenuScreen.enterState(10, -(freeSlot == 14 ? 0 : freeSlot) - 1);
					}
					break;
				case 17:
					MenuScreen.enterState(11, -1);
					break;
				case 18:
					MenuScreen.enterState(16, -1);
					break;
				case 19:
					MenuScreen.enterState(3, -1);
					break;
				case 20:
					MenuScreen.enterState(8, -1);
					break;
				case 44:
				case 45:
					MenuScreen.enterState(5, -1);
					break;
				}
			}

			if ((game.phase & 1024) != 0) {
				MenuScreen.enterState(8, -1);
			}
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		default:
			break;
			
		case 10:
			updateCounter();
			if ((game.phase & 133632) != 0) {
				// The selected index is the slot number, because state 10 lists slots in order
				// from 0.
				slotIndex = MenuScreen.selectedIndex;
				MenuScreen.canGoBack = true;
				MenuScreen.enterState(28, -1);
			}

			if ((game.phase & 1024) != 0) {
				MenuScreen.enterState(2, -1);
			}
			break;
			
		case 11:
			updateCounter();
			if ((game.phase & 133632) != 0) {
				switch (MenuScreen.items[MenuScreen.selectedIndex]) {
				case 21:
					MenuScreen.enterState(12, game.saveData[0] + 8);
					break;
				case 33:
					MenuScreen.enterState(13, game.saveData[2] + 8);
					break;
				case 35:
					MenuScreen.enterState(14, 8);
					break;
				}
			}

			if ((game.phase & 1024) != 0) {
				if (game.paused) {
					MenuScreen.enterState(26, 17);
				} else {
					MenuScreen.enterState(2, 17);
				}
			}
			break;
			
		case 12:
		case 13:
		case 14:
			updateCounter();
			int offset = MenuScreen.menuState - 12;
			if ((game.phase & 133632) != 0) {
				// Captured before the flags change, so sound is restarted only on a 0 to 1 change
				// of saveData[0].
				int previousValue = game.saveData[0];
				if (MenuScreen.menuState == 14) {
					// In state 14, index 1 clears progress, saves and shows state 15 without
					// reaching the sound handling below.
					if (MenuScreen.selectedIndex == 1) {
						clearFlags();
						game.writeSave();
						MenuScreen.enterState(15, 0);
						break;
					}
				} else if (MenuScreen.menuState == 13) {
					game.saveData[2] = MenuScreen.selectedIndex;
					// Vibrates once as feedback when the setting is turned on.
					if (game.saveData[2] != 0) {
						game.view.vibrate(300);
					}
				} else {
					game.saveData[0] = MenuScreen.selectedIndex;
				}

				game.writeSave();
				// Runs after every option save: sound off stops music whenever saveData[0] is 0,
				// whichever option changed.
				if (game.saveData[0] == 0) {
					game.setSoundEnabled(false);
					game.resetMusic();
				} else if (game.saveData[0] == 1 && previousValue == 0) {
					game.setSoundEnabled(true);
					game.soundTrack = -1;
					game.startGame();
					if (!game.paused) {
						game.startMusic(0);
					}
				}

				// Returns to state 11 with -offset - 1, which matches the option row just edited.
				MenuScreen.enterState(11, -offset - 1);
			}

			if ((game.phase & 1024) != 0) {
				MenuScreen.enterState(11, 0);
			}
			break;
			
		case 15:
			if ((game.phase & 133632) != 0) {
				MenuScreen.enterState(11, 35);
			}
			break;

		case 16:
			updateCounter();
			if ((game.phase & 133632) != 0) {
				// Maps items 37 to 45 to help states 17 to 25.
				MenuScreen.enterState(MenuScreen.items[MenuScreen.selectedIndex] + 17 - 37, -1);
			}

			if ((game.phase & 1024) != 0) {
				if (game.paused) {
					MenuScreen.enterState(26, 18);
				} else {
					MenuScreen.enterState(2, 18);
				}
			}
			break;
			
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			MenuScreen.scrollBy(4, false, 16388, 1048584);
			if ((game.phase & 1024) != 0) {
				// Goes back to state 16 with -(menuState - 17) - 1, matching the help row that was
				// open.
				MenuScreen.enterState(16, -(MenuScreen.menuState - 17) - 1);
			}
			break;
			
		case 26:
			updateCounter();
			if ((game.phase & 133632) != 0) {
				switch (MenuScreen.items[MenuScreen.selectedIndex]) {
				case 4:
					game.resetMusic();
					game.view.clearKeys();
					MenuScreen.enterState(30, -1);
					// Both resume paths clear keys first and, when gameState is 2, show only
					// action 4.
					if (EntityWorld.gameState == 2) {
						game.view.showActions(4, -1, -1);
					}
					break;
				case 14:
					MenuScreen.enterState(27, -1);
					break;
				case 17:
					MenuScreen.enterState(11, -1);
					break;
				case 18:
					MenuScreen.enterState(16, -1);
					break;
				}
			}

			if ((game.phase & 1024) != 0) {
				game.resetMusic();
				game.view.clearKeys();
				MenuScreen.enterState(30, -1);
				if (EntityWorld.gameState == 2) {
					game.view.showActions(4, -1, -1);
				}
			}
			break;
			
		case 27:
			updateCounter();
			if ((game.phase & 133632) != 0) {
				// Index 0 returns to the pause menu; any other choice drops the paused game,
				// restarts music and returns to the main menu.
				if (MenuScreen.selectedIndex == 0) {
					MenuScreen.enterState(26, 14);
				} else {
					game.paused = false;
					game.startMusic(0);
					MenuScreen.enterState(2, 15);
				}
			}

			if ((game.phase & 1024) != 0) {
				MenuScreen.enterState(26, 14);
			}
			break;
			
		case 28:
			MenuScreen.scrollBy(4, false, 16388, 1048584);
			if ((game.phase & 133632) != 0) {
				MenuScreen.enterState(29, -1);
			}

			// Back works only when canGoBack is set; the full game returns to the main menu and
			// the demo returns to slot selection on the same slot.
			if (MenuScreen.canGoBack && (game.phase & 1024) != 0) {
				if (game.fullGame) {
					MenuScreen.enterState(2, -1);
				} else {
					MenuScreen.enterState(10, -slotIndex - 1);
				}
			}
			break;
			
		case 29:
			// Sounds are released on every loading tick. Stage 0 does only that, stages 1 to 5
			// each load one part, and stage 6 resets the world and starts play in state 30.
			GameScreen2.releaseSounds();
			switch (stage) {
			case 1:
				EntityWorld.loadLevelResources();
				break;
			case 2:
				EntityWorld.loadMapData();
				break;
			case 3:
				EntityWorld.loadPathData();
				break;
			case 4:
				EntityWorld.loadNodeData();
				break;
			case 5:
				EntityWorld.initSpriteList();
				break;
			case 6:
				EntityWorld.resetGameState();
				MenuScreen.enterState(30, -1);
				break;
			}
			stage++;
			break;
			
		case 30:
			EntityWorld.updateFrame();
			break;
		case 31:
			// Uses post-increment, so play resumes on the call where ticks was 33, once the bars
			// have closed.
			if (ticks++ > 32) {
				game.paused = false;
				game.startMusic(0);
				game.menuScreen.enterState(32, 9);
			}
			break;
		case 32:
			if ((game.phase & 133632) != 0) {
				// Index 0 goes to state 33; any other choice reloads the current slot through
				// state 29.
				if (MenuScreen.selectedIndex == 0) {
					MenuScreen.enterState(33, -1);
				} else {
					MenuScreen.enterState(29, -1);
				}
			}
			break;
		case 33:
			if ((game.phase & 133632) != 0) {
				game.soundTrack = -1;
				game.startMusic(0);
				MenuScreen.enterState(2, -1);
			}
			break;
		case 34:
			MenuScreen.scrollBy(4, false, 16388, 1048584);
			if ((game.phase & 133632) != 0) {
				// Confirming state 34 advances to the next slot or ends the run, through
				// advanceLevel.
				advanceLevel();
			}
			break;
		case 35:
			if ((game.phase & 133632) != 0) {
				game.soundTrack = -1;
				game.startMusic(0);
				MenuScreen.enterState(2, -1);
			}
			break;
		case 36:
			MenuScreen.scrollBy(4, false, 16388, 1048584);
			if ((game.phase & 133632) != 0) {
				MenuScreen.enterState(35, -1);
			}
		}
	}

	/**
	 * Paints the state that processCommand last acted on; states without their own case draw the
	 * scrolling list over the backdrop.
	 */
	static void renderState() {
		switch (MenuScreen.menuState) {
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			MenuScreen.paintMenu(true);
			drawSprites();
			break;
		case 28:
			MenuScreen.paintMenu(true);
			drawSprites();
			break;
		case 29:
			// Progress is stage / 7 on the 0 to 256 scale, e.g. stage 3 gives 768 / 7 = 109.
			drawProgressBar((stage << 8) / 7);
			game.needsRedraw = true;
			break;
		case 30:
			EntityWorld.renderFrame();
			break;
		case 31:
			// Adding x >> 9 to x >> 8 scales the fixed-point coordinate by 1.5 before subtracting
			// the camera, e.g. 25600 gives 100 + 50 = 150; y is raised a further 22 px.
			int playerX = (EntityWorld.entities[EntityWorld.playerIndex][EntityWorld.F_X] >> 8)
					+ (EntityWorld.entities[EntityWorld.playerIndex][EntityWorld.F_X] >> 9) - EntityWorld.cameraX;
			int playerY = (EntityWorld.entities[EntityWorld.playerIndex][EntityWorld.F_Y] >> 8)
					+ (EntityWorld.entities[EntityWorld.playerIndex][EntityWorld.F_Y] >> 9) - EntityWorld.cameraY - 22;
			// Four black bars grow from the edges toward the player and meet there at ticks 32,
			// e.g. on a 240 px screen with playerX 100 and ticks 16 the left bar is 50 px and the
			// right bar 70 px.
			int leftWidth = ticks * playerX >> 5;
			int topHeight = ticks * playerY >> 5;
			int rightWidth = (game.screenWidth - playerX) * ticks >> 5;
			int bottomHeight = (game.screenHeight - playerY) * ticks >> 5;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, game.screenWidth, topHeight);
			screenGraphics.fillRect(0, game.screenHeight - bottomHeight, game.screenWidth, bottomHeight);
			screenGraphics.fillRect(0, 0, leftWidth, game.screenHeight);
			screenGraphics.fillRect(game.screenWidth - rightWidth, 0, rightWidth, game.screenHeight);
			game.needsRedraw = true;
			break;
		case 33:
			drawBackdrop();
			game.drawString(game.fonts[1], screenGraphics, 56, GameMain.drawX, game.drawY, Graphics.HCENTER | Graphics.VCENTER);
			drawSprites();
			break;
		case 34:
			MenuScreen.paintMenu(true);
			drawSprites();
			break;
		case 35:
			drawBackdrop();
			MenuScreen.paintTitle();
			game.drawString(game.fonts[1], screenGraphics, 215, GameMain.drawX, game.drawY, Graphics.HCENTER | Graphics.VCENTER);
			drawSprites();
			break;
		case 36:
			MenuScreen.paintMenu(true);
			drawSprites();
			break;
		case 15:
			drawTextPage(27);
			break;
		case 16:
		default:
			drawBackdrop();
			drawList();
			drawSprites();
		}

	}
}
