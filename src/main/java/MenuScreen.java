/*
 * Runs the front-end menus as a static state machine keyed by menuState. The states are language
 * choice, sound prompt, main menu, about and credits rolls, acknowledgement and more pages, rate
 * screen, quit prompt and splash. enterState builds a state's item ids, prompt text, scroll range
 * and actions. update runs once per tick: it reads key bits from GameMain.phase and
 * GameMain.stage, then moves the selection, scrolls or calls enterState again. paint draws
 * whatever the current state needs. Text is loaded into one of three slots by loadText or
 * loadString and later drawn from that slot by drawText. The constructor must run first so the
 * screen metrics are set.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
    static final int STATE_LANGUAGE = 0;
    static final int STATE_SOUND_PROMPT = 1;
    static final int STATE_MAIN_MENU = 2;
    static final int STATE_ABOUT = 3;
    static final int STATE_CREDITS = 4;
    static final int STATE_ACKNOWLEDGEMENTS = 5;
    static final int STATE_RATE_GAME = 6;
    static final int STATE_MORE = 7;
    static final int STATE_QUIT_PROMPT = 8;
    static final int STATE_SPLASH = 9;
    static GameMain game;
    /**
     * Every drawing method here draws through screenGraphics, but the constructor does not set it,
     * so it has to hold a Graphics before paint runs.
     */
    static Graphics screenGraphics;
    static boolean canGoBack;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    public static int menuState;
    /**
     * Holds a text id rather than a list index: the page title drawn by paintTitle, and the item
     * reselected when the acknowledgements page is left.
     */
    static int selectedItemId;
    static int promptTextId;
    static int promptHeight;
    /**
     * Index into items; enterState leaves it at -1 when a state pushes no items.
     */
    static int selectedIndex;
    static int heldTicks;
    static int itemCount;
    static int[] items;
    static int scrollOffset;
    static int scrollMax;
    /**
     * Three text slots, each holding encoded text, its wrapped pixel height and its font index.
     * Slot 0 holds page, prompt or splash text, and slot 1 holds the vendor label on the about
     * roll.
     */
    static byte[][] texts = new byte[3][];
    static int[] textHeights = new int[3];
    static int[] fontIndexes = new int[3];
    static String[] keyLabels = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    static int viewLeft;
    static int viewTop;
    static int viewWidth;
    static int viewHeight;
    static int listOffset;
    /**
     * Movement and key repeat in update run only while this is 0, and enterState resets it to 0.
     */
    static int selectFrames;
    /**
     * The splash, rate and more states compare the current time with this value to act after 5000
     * ms without a new entry.
     */
    static long lastInputTime;

    MenuScreen(GameMain midlet) {
        // Screen metrics are copied once from GameScreen. items gets 16 slots, which matches the
        // cap in pushItem.
        game = midlet;
        screenWidth = GameScreen.canvasWidth;
        screenHeight = GameScreen.canvasHeight;
        centerX = GameScreen.centerX;
        centerY = GameScreen.centerY;
        items = new int[16];
    }

    /**
     * Works like loadText but encodes a literal string instead of a text id. The returned height
     * is the wrapped line count times the font's line height; for example, 3 lines at 14 px give
     * 42.
     */
    static int loadString(int slot, String text, int fontIndex, int wrapWidth) {
        texts[slot] = GameMain.fonts[fontIndex].encodeString(text);
        textHeights[slot] = GameMain.fonts[fontIndex].wrapText(texts[slot], wrapWidth);
        textHeights[slot] *= GameMain.fonts[fontIndex].getLineHeight();
        fontIndexes[slot] = fontIndex;
        return textHeights[slot];
    }

    static void setViewport(int left, int top, int width, int height) {
        viewLeft = left;
        viewTop = top;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Loads a text id into a slot and draws it at once, with no clipping width and no scroll.
     */
    static void layoutText(int slot, int textId, int fontIndex, int wrapWidth, int x, int y, int anchor) {
        loadText(slot, textId, fontIndex, wrapWidth);
        drawText(slot, x, y, -1, -1, 0, anchor);
    }

    /**
     * Thumb height is h*h/(scrollMax+h); with h=100 and scrollMax=300 it is 10000/400=25. The
     * thumb then moves across the remaining 75 px in proportion to scrollOffset, so at offset 150
     * it sits 37 px below y.
     */
    static void drawScrollBar(int x, int y, int h, boolean active) {
        int barHeight = ((h * h) / (scrollMax + h));
        if (barHeight > h) {
            barHeight = h;
        }
        int offset = scrollMax == 0 ? y : y + (((h - barHeight) * scrollOffset) / scrollMax);
        // Clips to the full screen, because the bar lies outside the text clip that paintMenu
        // sets.
        setClipToScreen();
        if (!active || GameMain.sprites[5] == null) {
            // In the plain style the outline and thumb are white when sprite 3 is loaded or the
            // bar is active, and black otherwise.
            if (GameMain.sprites[3] != null || active) {
                screenGraphics.setColor(16777215);
            } else {
                screenGraphics.setColor(0);
            }
            screenGraphics.drawRect(x, y - 1, 6, h + 3);
            screenGraphics.fillRect(x + 2, offset + 1, 3, barHeight);
        } else {
            screenGraphics.setColor(5271632);
            screenGraphics.fillRect(x + 1, offset + 1, 4, barHeight);
            // Tiles frame 1 of sprite 5 down the track in steps of the sprite height, then draws
            // end frames 0 and 2 at the top and bottom.
            int i = 0;
            while (i < h) {
                GameMain.sprites[5].drawFrame(screenGraphics, x - 2, y + i, 1, 0);
                i += GameMain.sprites[5].getHeight();
            }
            GameMain.sprites[5].drawFrame(screenGraphics, x - 2, y + 6, 0, 4096);
            GameMain.sprites[5].drawFrame(screenGraphics, x - 2, (y + h) - 7, 2, 0);
        }
    }

    /**
     * Moves at most one step per direction per call. With wrap off the index stays between 0 and
     * itemCount-1; with wrap on, 3 items and index 0, pressing up gives 2.
     */
    static void moveSelection(int upKeys, int downKeys, boolean wrap) {
        if ((GameMain.phase & upKeys) != 0) {
            GameMain.needsRedraw = true;
            selectedIndex--;
            if (selectedIndex < 0) {
                if (wrap) {
                    selectedIndex = itemCount - 1;
                } else {
                    selectedIndex = 0;
                }
            }
        }
        if ((GameMain.phase & downKeys) != 0) {
            GameMain.needsRedraw = true;
            selectedIndex++;
            if (selectedIndex == itemCount) {
                if (wrap) {
                    selectedIndex = 0;
                } else {
                    selectedIndex = itemCount - 1;
                }
            }
        }
    }

    static void drawLabel(int idx, String label, int fontIndex, int wrapWidth, int x, int y, int alignment) {
        loadString(idx, label, fontIndex, wrapWidth);
        drawText(idx, x, y, -1, -1, 0, alignment);
    }

    /**
     * When pressed is false it reads GameMain.stage, the held-key bits, so the view keeps moving
     * every tick while a key is held; when true it reads GameMain.phase instead. The offset is
     * then clamped: step 4 from 198 with scrollMax 200 gives 202, which is cut back to 200.
     */
    static void scrollBy(int step, boolean pressed, int upKeys, int downKeys) {
        if (pressed) {
            if ((GameMain.phase & upKeys) != 0) {
                GameMain.needsRedraw = true;
                scrollOffset -= step;
            }
            if ((GameMain.phase & downKeys) != 0) {
                GameMain.needsRedraw = true;
                scrollOffset += step;
            }
        } else {
            if ((GameMain.stage & upKeys) != 0) {
                GameMain.needsRedraw = true;
                scrollOffset -= step;
            }
            if ((GameMain.stage & downKeys) != 0) {
                GameMain.needsRedraw = true;
                scrollOffset += step;
            }
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > scrollMax) {
            scrollOffset = scrollMax;
        }
    }

    /**
     * Callers pass true for the scrollable pages, which draw slot 0 from scrollOffset and add a
     * bar when needed. They pass false for the about and credits rolls, where text starts below
     * the view and rises as scrollOffset grows.
     */
    static void paintMenu(boolean drawAll) {

        // paint background
        GameMenu.drawBackdrop();
        // paint menu title
        paintTitle();
        // update clip to viewable area
        screenGraphics.setClip(0, viewTop, screenWidth, viewHeight);
        if (drawAll) {
            // paint scrolling text
            drawText(0, viewLeft, viewTop, screenWidth, viewHeight, scrollOffset, Graphics.TOP | Graphics.LEFT);
            // paint scroll bar if necessary
            if (scrollMax > 0) {
                drawScrollBar(screenWidth - 8, viewTop, viewHeight, false);
            }
        } else {
            // text rolls upwards from the bottom of the view
            int offset = (viewTop + viewHeight) - scrollOffset;
            // The scroll passed is scrollOffset minus viewHeight, so at offset 0 the text sits one
            // view height down, and it is fully gone once the offset reaches text height plus
            // viewHeight.
            drawText(0, centerX, viewTop, screenWidth, viewHeight, scrollOffset - viewHeight, Graphics.TOP | Graphics.HCENTER);
            if (menuState == STATE_ABOUT) {
                // On the about roll the vendor label, name and version follow the text after a gap
                // of three line heights, moving with the same offset.
                int vendorY = offset + textHeights[0];
                vendorY += GameMain.fonts[3].getLineHeight() * 3;
                drawLabel(1, GameMain.vendor, 3, viewWidth, centerX, vendorY, Graphics.TOP | Graphics.HCENTER);
                int nameY = vendorY + textHeights[1];
                GameMain.fonts[3].drawString(screenGraphics, GameMain.midletName, centerX, nameY, Graphics.TOP | Graphics.HCENTER);
                int versionY = nameY + GameMain.fonts[3].getLineHeight();
                GameMain.fonts[3].drawString(screenGraphics, GameMain.version, centerX, versionY, Graphics.TOP | Graphics.HCENTER);
                if (GameMain.fullGame) {
                    GameMain.fonts[3].drawString(screenGraphics, "DEMO", centerX, versionY + GameMain.fonts[3].getLineHeight(), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Called once per tick; it handles key repeat and selection first, then does the
     * state-specific work.
     */
    static void update() {
        // perform menu-specific actions
        heldTicks++;
        // heldTicks counts only while some bit of this mask stays held in stage, and any frame
        // without one restarts the count.
        if ((GameMain.stage & 1064972) == 0) {
            heldTicks = 0;
        }
        if (selectFrames == 0) {
            // repeat held up/down keys every 12 ticks
            if (heldTicks >= 12) {
                // 16388 includes bit 4 and 1048584 includes bit 8, so setting these phase bits
                // makes the moveSelection call just below take a held key as one more press.
                if ((GameMain.stage & 16388) != 0) {
                    GameMain.phase |= 4;
                }
                if ((GameMain.stage & 1048584) != 0) {
                    GameMain.phase |= 8;
                }
                heldTicks = 0;
            }
            moveSelection(16388, 1048584, false);
        }
        switch (menuState) {
            case STATE_SPLASH /*9*/:
                // The splash quits the application 5000 ms after lastInputTime, which is set
                // whenever the splash is entered.
                if (System.currentTimeMillis() - lastInputTime > 5000) {
                    game.quit();
                    break;
                }
                break;
            default:
                // The main menu and any other unlisted state are handled by
                // GameMenu.processCommand.
                GameMenu.processCommand();
                break;
            case STATE_LANGUAGE /*0*/:
                GameMenu.updateCounter();
                if ((GameMain.phase & 133632) != 0) {
                    game.loadLanguage(GameMain.enabledIndices[selectedIndex]);
                    // The chosen language id, not its list index, is stored in saveData[1] and
                    // written out before moving on to the sound prompt.
                    GameMain.saveData[1] = GameMain.enabledIndices[selectedIndex];
                    GameMain.writeSave();
                    // The sound prompt list holds ids 8 and 9, so a saved value of 0 reselects id 8
                    // (index 0) and 1 reselects id 9 (index 1).
                    enterState(STATE_SOUND_PROMPT, GameMain.saveData[0] + 8);
                }
                if ((GameMain.phase & 1024) != 0) {
                    lastInputTime = System.currentTimeMillis();
                    enterState(STATE_SPLASH, -1);
                    return;
                }
                return;
            case STATE_SOUND_PROMPT /*1*/:
                GameMenu.updateCounter();
                if ((GameMain.phase & 133632) != 0) {
                    // The list holds ids 8 and 9 in that order, so saveData[0] becomes 0 for the
                    // first entry and 1 for the second, which is the value applyChoice reads.
                    GameMain.saveData[0] = selectedIndex;
                    GameMain.writeSave();
                    applyChoice();
                    enterState(STATE_MAIN_MENU, -1);
                }
                if (GameMain.enabledCount <= 1) {
                    return;
                }
                if ((GameMain.phase & 1024) != 0) {
                    if (GameMain.enabledCount == 1) {
                        lastInputTime = System.currentTimeMillis();
                        enterState(STATE_SPLASH, -1);
                        return;
                    }
                    // This uses the negative form, so the stored saveData[1] value becomes
                    // selectedIndex directly rather than being looked up as an item id.
                    enterState(STATE_LANGUAGE, (-GameMain.saveData[1]) - 1);
                    return;
                }
                return;
            case STATE_ABOUT /*3*/:
                // The roll moves 2 px per tick. With a 300 px text and a 100 px view, scrollMax is
                // 200 and the roll ends at 400, after 200 ticks, then the credits start.
                scrollOffset += 2;
                GameMain.needsRedraw = true;
                if ((GameMain.phase & 1024) != 0) {
                    enterState(STATE_MAIN_MENU, 19);
                }
                if ((GameMain.phase & 133632) != 0 || scrollOffset >= scrollMax + (viewHeight << 1)) {
                    enterState(STATE_CREDITS, 0);
                    return;
                }
                return;
            case STATE_CREDITS /*4*/:
                scrollOffset += 2;
                GameMain.needsRedraw = true;
                // Credits end on the 1024 bit or when the roll is finished, and both lead to the
                // main menu with item 19 selected.
                if ((GameMain.phase & 1024) != 0 || scrollOffset >= scrollMax + (viewHeight << 1)) {
                    enterState(STATE_MAIN_MENU, 19);
                    return;
                }
                return;
            case STATE_ACKNOWLEDGEMENTS /*5*/:
                // Passing false scrolls by 4 px on every tick while a key stays held.
                scrollBy(4, false, 16388, 1048584);
                if ((GameMain.phase & 133632) != 0) {
                    GameMain.showLink = true;
                    GameMain.resetMusic();
                    game.quit();
                }
                if ((GameMain.phase & 1024) != 0) {
                    enterState(STATE_MAIN_MENU, selectedItemId);
                    return;
                }
                return;
            case STATE_RATE_GAME /*6*/:
                // The rate screen quits on its own 5000 ms after lastInputTime.
                if (System.currentTimeMillis() - lastInputTime > 5000) {
                    game.quit();
                }
                if ((GameMain.phase & 133632) != 0) {
                    if (GameMain.hasExitItem) {
                        if (GameMain.linkLabel == null) {
                            GameMain.showLink = true;
                            game.quit();
                        }
                    }
                }
                if ((GameMain.phase & 1024) != 0) {
                    if (GameMain.linkLabel == null) {
                        game.quit();
                        return;
                    }
                    return;
                }
                return;
            case STATE_MORE /*7*/:
                scrollBy(4, false, 16388, 1048584);
                // After 5000 ms this goes to the splash, which sets lastInputTime again, so the
                // application quits about 5000 ms later.
                if (System.currentTimeMillis() - lastInputTime > 5000) {
                    enterState(STATE_SPLASH, -1);
                }
                if ((GameMain.phase & 133632) != 0) {
                    if (GameMain.hasExitItem) {
                        GameMain.showLink = true;
                        game.quit();
                    }
                }
                if ((GameMain.phase & 1024) != 0) {
                    enterState(STATE_SPLASH, -1);
                    return;
                }
                return;
            case STATE_QUIT_PROMPT /*8*/:
                GameMenu.updateCounter();
                if ((GameMain.phase & 133632) != 0) {
                    // Index 0 starts music and goes to the main menu. Other entries lead to the
                    // More screen, the rate screen or the splash, depending on flags.
                    if (selectedIndex == 0) {
                        GameMain.startMusic(0);
                        enterState(STATE_MAIN_MENU, 20);
                    } else {
                        lastInputTime = System.currentTimeMillis();
                        if (GameMain.fullGame) {
                            // Passing -1 selects index 0, since negative selections are read as
                            // index -selection-1.
                            enterState(7, -1);
                        } else if (GameMain.hasExitItem) {
                            enterState(6, 45);
                        } else {
                            enterState(9, -1);
                        }
                    }
                }
                if ((GameMain.phase & 1024) != 0) {
                    GameMain.startMusic(0);
                    enterState(STATE_MAIN_MENU, 20);
                    return;
                }
                return;
        }
    }

    /**
     * Loads slot 0 in font 3 across the view width and sets the scroll range. It also passes a
     * region along the right edge of the view, where drawScrollBar draws, to setTouchArea as area
     * 0.
     */
    static void loadPageText(int textId) {
        setScrollRange(textId, 3, viewWidth, viewHeight);
        GameMain.setTouchArea(0, screenWidth - 45, viewTop, screenWidth - 2, viewHeight);
    }

    /**
     * The range is the text height minus the visible height, floored at 0. A 300 px text in a 100
     * px view gives 200, and an 80 px text gives 0, so paintMenu draws no bar.
     */
    static void setScrollRange(int textId, int fontIndex, int wrapWidth, int visibleHeight) {
        scrollMax = loadText(0, textId, fontIndex, wrapWidth) - visibleHeight;
        if (scrollMax < 0) {
            scrollMax = 0;
        }
        scrollOffset = 0;
    }

    static void drawText(int slot, int x, int y, int width, int height, int scroll, int alignment) {
        // Text is drawn only when y is greater than 0.
        if (y > 0) {
            // draw line of text
            GameMain.fonts[fontIndexes[slot]].drawBytes(screenGraphics, texts[slot], x, y, width, height, scroll, alignment);
        }
    }

    /**
     * Loads a text id through GameMain.getTextBytes for the given font and wraps it to wrapWidth.
     * It stores the wrapped height, line count times line height, with the slot and also returns
     * it.
     */
    static int loadText(int idx, int textId, int fontIndex, int wrapWidth) {
        texts[idx] = GameMain.getTextBytes(GameMain.fonts[fontIndex], textId);
        textHeights[idx] = GameMain.fonts[fontIndex].wrapText(texts[idx], wrapWidth);
        textHeights[idx] *= GameMain.fonts[fontIndex].getLineHeight();
        fontIndexes[idx] = fontIndex;
        return textHeights[idx];
    }

    static void paint() {
        // paint screen
        if (GameMain.forceRedraw) {
            GameMenu.drawBackdrop();
            GameMain.drawString(GameMain.fonts[1], screenGraphics, 11, centerX, 135, Graphics.TOP | Graphics.HCENTER);
            GameMain.forceRedraw = false;
            GameMain.needsRedraw = true;
            GameScreen.skipDraw = true;
            GameMain.updateTimer();
            return;
        }
        switch (menuState) {
            case STATE_ABOUT /*3*/:
            case STATE_CREDITS /*4*/:
                paintMenu(false);
                GameMenu.drawSprites();
                break;
            case STATE_ACKNOWLEDGEMENTS /*5*/:
            case STATE_MORE /*7*/:
                paintMenu(true);
                GameMenu.drawSprites();
                break;
            case STATE_RATE_GAME /*6*/:
            case STATE_SPLASH /*9*/:
                paintSplash();
                break;
            default:
                GameMenu.renderState();
                break;
        }
    }

    /**
     * Fills the screen white, centres sprite 0, and draws the notice string at the top and the
     * address string just above GameScreen.panelY. The notice goes through slot 0, which replaces
     * that slot's text.
     */
    static void paintSplash() {
        int sw = screenWidth;
        int sh = screenHeight;
        screenGraphics.setColor(16777215);
        setClipToScreen();
        screenGraphics.fillRect(0, 0, sw, sh);
        Sprite.paintSprite(screenGraphics, GameMain.sprites[0], centerX, centerY, 1536);
        drawLabel(0, "(C)2009 Example Studio Ltd.", 0, sw, centerX, 3, Graphics.TOP | Graphics.HCENTER);
        GameMain.fonts[0].drawString(screenGraphics, "www.examplestudio.example", centerX, GameScreen.panelY - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * A negative selection is an index, encoded as -selection-1; for example, -3 selects index 2.
     * A non-negative selection is an item id looked up in items once the state has been built. The
     * list, prompt, scroll and per-state action labels are all reset before the state builds its
     * own.
     */
    static void enterState(int state, int selection) {
        GameMain.needsRedraw = true;
        itemCount = 0;
        menuState = state;
        if (selection < 0) {
            selectedIndex = -selection - 1;
        } else {
            selectedIndex = 0;
        }
        selectedItemId = -1;
        promptTextId = -1;
        heldTicks = 0;
        itemCount = 0;
        listOffset = 9876;
        selectFrames = 0;
        GameMain.initEmpty();
        GameMain.view.showActions(-1, -1, 0);
        resetScroll();
        switch (menuState) {
            case STATE_LANGUAGE /*0*/:
                // With a single language there is nothing to choose, so that language is loaded,
                // saved and the sound prompt shown straight away.
                if (GameMain.enabledCount == 1) {
                    game.loadLanguage(GameMain.enabledIndices[0]);
                    GameMain.saveData[1] = GameMain.enabledIndices[0];
                    GameMain.writeSave();
                    // This recursive call switches to the sound prompt state. The rest of this outer
                    // call then runs against the sound prompt's items and promptTextId, with the
                    // outer selection.
                    enterState(STATE_SOUND_PROMPT, GameMain.saveData[0] + 8);
                } else {
                    // Every language entry uses item id 0, so an id lookup cannot tell them apart.
                    // Callers restore a language choice with the negative index form instead.
                    for (int i = 0; i < GameMain.enabledCount; i++) {
                        pushItem(0);
                    }
                    GameMain.view.showActions(1, 2, -1);
                }
                break;
            case STATE_SOUND_PROMPT /*1*/:
                promptTextId = 22;
                pushItem(8);
                pushItem(9);
                if (GameMain.enabledCount <= 1) {
                    GameMain.view.showActions(1, -1, -1);
                } else {
                    GameMain.view.showActions(1, 3, -1);
                }
                break;
            case STATE_MAIN_MENU /*2*/:
            default:
                GameMenu.buildMenu();
                break;
            case STATE_ABOUT /*3*/:
                selectedItemId = 19;
                // Sets scrollOffset to 0. The roll then counts up from there through the range set
                // here.
                loadPageText(31);
                // This reserves four extra line heights after the about text. Those lines hold the
                // labels paintMenu draws below it, so they scroll fully out before the roll ends.
                scrollMax += GameMain.fonts[3].getLineHeight() * 4;
                GameMain.view.showActions(36, 3, -1);
                break;
            case STATE_CREDITS /*4*/:
                selectedItemId = 36;
                loadPageText(199);
                GameMain.view.showActions(-1, 3, -1);
                break;
            case STATE_ACKNOWLEDGEMENTS /*5*/:
                if (GameMain.fullGame) {
                    selectedItemId = 44;
                    GameMain.view.showActions(7, 3, -1);
                    loadPageText(29);
                } else {
                    selectedItemId = 45;
                    GameMain.view.showActions(9, 8, -1);
                    loadPageText(28);
                }
                break;
            case STATE_RATE_GAME /*6*/:
                GameMain.stopMusic();
                // Sprite 0 is what paintSplash draws; when it is not loaded, all 42 sprite slots
                // are cleared and only sprite 0 is loaded.
                if (GameMain.sprites[0] == null) {
                    for (int i = 0; i < 42; i++) {
                        GameMain.clearSprite(i);
                    }
                    GameMain.loadSprite(0);
                }
                if (!GameMain.hasExitItem) {
                    GameMain.view.showActions(-1, 2, -1);
                } else if (GameMain.fullGame) {
                    GameMain.view.showActions(7, 2, -1);
                } else if (GameMain.linkLabel == null) {
                    GameMain.view.showActions(45, 2, -1);
                } else {
                    GameMain.view.showActions(-1, -1, -1);
                }
                break;
            case STATE_MORE /*7*/:
                GameMain.stopMusic();
                lastInputTime = System.currentTimeMillis();
                if (GameMain.hasExitItem) {
                    GameMain.view.showActions(7, 2, -1);
                } else {
                    GameMain.view.showActions(-1, 2, -1);
                }
                // Text 30 is shown when linkUrl is null and text 29 otherwise.
                if (GameMain.linkUrl == null) {
                    loadPageText(30);
                } else {
                    loadPageText(29);
                }
                break;
            case STATE_QUIT_PROMPT /*8*/:
                promptTextId = 25;
                pushItem(8);
                pushItem(9);
                GameMain.view.showActions(1, 3, -1);
                break;
            case STATE_SPLASH /*9*/:
                int i = 0;
                // Clears all 42 sprite slots and stops music, leaving only sprite 0 for
                // paintSplash.
                while (i < 42) {
                    GameMain.clearSprite(i);
                    i++;
                }
                GameMain.resetMusic();
                GameMain.loadSprite(0);
                GameMain.updateTimer();
                lastInputTime = System.currentTimeMillis();
                GameMain.needsRedraw = true;
                break;
        }
        if (selection >= 0) {
            // select the listed item whose id matches the requested one
            for (int i = 0; i < itemCount; i++) {
                if (items[i] == selection) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // With no items pushed, as in the about, credits and splash states, itemCount is 0 and this
        // leaves selectedIndex at -1.
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }
        // promptTextId names a prompt text loaded into slot 0. Its height, wrapped to 20 pixels
        // less than the screen width, becomes promptHeight.
        if (promptTextId != -1) {
            promptHeight = loadText(0, promptTextId, 1, GameMain.screenWidth - 20);
        }
    }

    static void resetScroll() {
        scrollOffset = 0;
        scrollMax = 0;
    }

    static void paintTitle() {
        // Nothing is drawn while selectedItemId is -1, which every state that sets no title keeps.
        if (selectedItemId != -1) {
            // For ids 44 and 45 a loaded linkLabel replaces the text id as the title.
            if (GameMain.linkLabel != null && (selectedItemId == 45 || selectedItemId == 44)) {
                GameMain.fonts[1].drawString(screenGraphics, GameMain.linkLabel, GameMain.drawX, 4, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameMain.drawStringAligned(GameMain.fonts[1], screenGraphics, selectedItemId, GameMain.drawX, 4, 198, Graphics.TOP | Graphics.HCENTER);
            }
            // With fullGame set, page 14 also shows text 13, right-aligned at the top-right of the
            // view.
            if (GameMain.fullGame && selectedItemId == 14) {
                GameMain.drawString(GameMain.fonts[1], screenGraphics, 13, viewLeft + viewWidth, viewTop, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Reads the sound choice saved by the prompt. 0 turns sound off and resets music; any other
     * value turns sound on and starts track 0 unless the game is paused.
     */
    static void applyChoice() {
        if (GameMain.saveData[0] == 0) {
            GameMain.setSoundEnabled(false);
            GameMain.resetMusic();
            return;
        }
        GameMain.setSoundEnabled(true);
        if (!GameMain.paused) {
            GameMain.startMusic(0);
        }
    }

    static void setClipToScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void pushItem(int itemId) {
        // append an item id to the menu list
        if (itemCount != 16) {
            items[itemCount] = itemId;
            itemCount++;
        }
    }
}
