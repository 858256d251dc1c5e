public class World {
    static boolean endAfterDialog;
    static short lastInputKey;
    static short[] scriptCode;         // cutscene script bytecode
    static int pendingFlags;
    static short pendingEffect;
    static int cutsceneArg, cutsceneArgX, cutsceneArgY;
    static int[][] objects;
    static int firstObject;
    static short currentObject;
    static short callDepth;
    static long lastTimeMillis;
    static Game game;
    static short scriptPos;
    static short scriptEnd;
    static short[] returnPositions;
    static short[] loopCounters;
    static short[] savedModes;
    static short scriptMode;
    static short waitFrames;
    static short waitFlags;
    static short[][] triggers;
    static short[][] rangeA;
    static short[][] rangeB;
    static int bufferWidth;
    static int bufferHeight;
    static int viewportX;
    static int viewportY;
    static int viewportWidth;
    static int viewportHeight;
    static byte[][] tileA;
    static byte[][] tileB;
    static short blockCol;
    static short blockRow;
    static int pendingMenu;
    static int firstInactiveObject;
    static int pendingSlot;
    static short timerFrames;
    static int currentTriggerIndex;
    static short[][] blockFlags;
    static short blockMask;
    static short messageId;
    static short cameraLimitX;
    static short cameraLimitY;
    static short previousState;
    static int cameraBaseX;
    static int cameraBaseY;
    static short currentState;
    static boolean suppressLayer;
    static int objectX, objectY;

    static void runScript() {
        int playingCutscene = 0;
        if (waitFrames > 0) {
            waitFrames--;
            if (waitFrames == 0) waitFlags |= 2;
        }
        if (timerFrames > 0) {
            timerFrames--;
            // Fires once, on the frame the countdown reaches zero. It does not block the script.
            if (timerFrames == 0) signalGroup(pendingSlot, -32768);
        }
        if (scriptMode == 256) {
            // Mode 256, set by opcode 107, waits for phase bit 0x800.
            if ((Game.phase & 0x800) != 0) scriptMode = 0;
        }
        // Mode 128, set by opcode 113, waits until every bit of blockMask is set in that cell
        // again. Opcode 113 cleared those bits first, so bits set earlier do not count.
        if (scriptMode == 128) {
            if ((blockFlags[blockRow][blockCol] & blockMask) == blockMask) scriptMode = 0;
        } else if ((waitFlags & scriptMode) != 0) scriptMode = 0;
        dequeueValue();
        // Runs opcodes until one sets a nonzero scriptMode or the stream ends. A blocked script
        // resumes on a later call once the check above clears the mode.
        while (scriptPos < scriptEnd && scriptMode == 0) {
            short opcode = scriptCode[scriptPos++];
            if (opcode < 52) {
                short _tx = scriptCode[scriptPos++];
                short _ty = scriptCode[scriptPos++];
                // An x of -2 spawns at the position last selected by opcode 128. Positions carry 8
                // fractional bits, so x 1280 gives tile 5.
                if (_tx == -2) { _tx = (short)(objectX >> 8); _ty = (short)(objectY >> 8); }
                short drawGroup = scriptCode[scriptPos++];
                if (drawGroup != 0) removeSpritesOfGroup(drawGroup);
                // The table has three entries per spawn opcode, and the first is the sprite. A
                // sprite of -1 needs no image.
                short spriteId = LevelData.spriteIndexTable[opcode * 3];
                // When the sprite image is not loaded, the spawn is skipped. All four operands
                // have already been read, so the stream stays aligned.
                if (spriteId != -1 && Game.loadedImages[spriteId] == null) {
                    // sprite not loaded: skip the spawn
                } else {
                    currentObject = allocNode(opcode, _tx << 8, _ty << 8);
                    // Opcode 1 always gets group 1, whatever group operand it was given.
                    if (opcode == 1) objects[currentObject][13] = 1;
                    else objects[currentObject][13] = drawGroup;
                }
                continue;
            }
            switch(opcode) {
                // Script control (100-114)
                case 100: scriptMode = 1; break;
                // Absolute jump. It does not return.
                case 101: scriptPos = scriptCode[scriptPos]; savedModes[callDepth] = 0; break;
                case 102: {
                    short newPos = scriptCode[scriptPos++];
                    returnPositions[callDepth] = scriptPos;
                    savedModes[callDepth] = 0;
                    callDepth++;
                    scriptPos = newPos;
                    break;
                }
                case 103: callDepth--; scriptPos = returnPositions[callDepth]; scriptMode = savedModes[callDepth]; break;
                case 104: loopCounters[callDepth] = scriptCode[scriptPos++]; returnPositions[callDepth] = scriptPos; callDepth++; break;
                // The return address is the word after the target operand. Calls and loops share
                // one stack, so they must nest.
                case 105: callDepth--; loopCounters[callDepth]--; if (loopCounters[callDepth] > 0) { scriptPos = returnPositions[callDepth]; callDepth++; } break;
                // Restores the mode saved at this depth, which opcodes 101 and 102 always set to
                // 0.
                case 106: waitFrames = scriptCode[scriptPos++]; scriptMode = 2; break;
                case 107: scriptMode = 256; break;
                // A count of 3 runs the body three times. A count of 0 or 1 still runs it once,
                // because the test comes after the body.
                case 108: timerFrames = scriptCode[scriptPos++]; break;
                // The wait ends when waitFrames counts down to zero. An operand of 0 or less never
                // counts down, so only a wait flag 2 raised elsewhere releases it.
                case 109: scriptPos++; break;
                case 110: {
                    currentTriggerIndex = scriptCode[scriptPos++];
                    triggers[currentTriggerIndex][1] = scriptCode[scriptPos++];
                    triggers[currentTriggerIndex][2] = scriptCode[scriptPos++];
                    triggers[currentTriggerIndex][0] = 0;
                    // Appends a condition as (row, mask, column) starting at entry 3 + 3n. It
                    // clears those bits, so the condition needs them set again.
                    break;
                }
                case 111: currentTriggerIndex = scriptCode[scriptPos++]; triggers[currentTriggerIndex][0] = 0; break;
                case 112: {
                    int idx = triggers[currentTriggerIndex][0]++ * 3;
                    short a = scriptCode[scriptPos++], b2 = scriptCode[scriptPos++], c = scriptCode[scriptPos++];
                    triggers[currentTriggerIndex][idx + 3] = a;
                    triggers[currentTriggerIndex][idx + 4] = b2;
                    triggers[currentTriggerIndex][idx + 5] = c;
                    // Bits already set before the trigger was defined do not count toward it.
                    blockFlags[a][c] &= ~b2;
                    break;
                }
                case 113:
                    blockRow = scriptCode[scriptPos++];
                    blockMask = scriptCode[scriptPos++];
                    blockCol = scriptCode[scriptPos++];
                    blockFlags[blockRow][blockCol] &= ~blockMask;
                    scriptMode = 128;
                    break;
                // Clears the awaited bits so that a flag already raised this frame does not end
                // the wait at once.
                case 114: scriptMode = scriptCode[scriptPos++]; waitFlags &= ~scriptMode; break;
                // Object property setters (115-127)
                case 115: { short v = scriptCode[scriptPos++]; if ((objects[currentObject][9] & 0x20000000) == 0) objects[currentObject][2] = v; break; }
                case 116: {
                    short objFilter = scriptCode[scriptPos++];
                    short v = scriptCode[scriptPos++];
                    // Group loops scan all 64 slots, active or not. The list walks below reach
                    // only linked objects.
                    for (int i = 0; i < 64; i++) { if (objects[i][13] == objFilter) objects[i][2] = v; }
                    break;
                }
                case 117: {
                    short vx = scriptCode[scriptPos++];
                    short vy = scriptCode[scriptPos++];
                    // Bit 0x20000000 in field 9 stops the script from changing this object's state
                    // and velocity.
                    if ((objects[currentObject][9] & 0x20000000) == 0) {
                        // -1 leaves that axis unchanged.
                        if (vx != -1) objects[currentObject][6] = vx;
                        if (vy != -1) objects[currentObject][7] = vy;
                    }
                    break;
                }
                case 118: {
                    short objFilter = scriptCode[scriptPos++];
                    short vx = scriptCode[scriptPos++];
                    short vy = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) {
                        if (objects[i][13] == objFilter && (objects[i][9] & 0x20000000) == 0) {
                            if (vx != -1) objects[i][6] = vx;
                            if (vy != -1) objects[i][7] = vy;
                        }
                    }
                    break;
                }
                case 119: objects[currentObject][9] |= scriptCode[scriptPos++]; break;
                case 120: {
                    short objFilter = scriptCode[scriptPos++];
                    short flags = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) { if (objects[i][13] == objFilter) objects[i][9] |= flags; }
                    break;
                }
                case 121: objects[currentObject][9] &= ~scriptCode[scriptPos++]; break;
                case 122: {
                    short objFilter = scriptCode[scriptPos++];
                    short flags = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) { if (objects[i][13] == objFilter) objects[i][9] &= ~flags; }
                    break;
                }
                // Tile coordinates become fixed point, so 2 becomes 512.
                case 123: objects[currentObject][4] = scriptCode[scriptPos++] << 8; objects[currentObject][5] = scriptCode[scriptPos++] << 8; break;
                // Takes a bit number, so 3 sets 8. Java masks an int shift to 0-31.
                case 124: objects[currentObject][30] |= 1 << scriptCode[scriptPos++]; break;
                case 125: {
                    short objFilter = scriptCode[scriptPos++];
                    short bit = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) { if (objects[i][13] == objFilter) objects[i][30] |= 1 << bit; }
                    break;
                }
                case 126: objects[currentObject][30] &= ~(1 << scriptCode[scriptPos++]); break;
                case 127: {
                    short objFilter = scriptCode[scriptPos++];
                    short bit = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) { if (objects[i][13] == objFilter) objects[i][30] &= ~(1 << bit); }
                    break;
                }
                // Object selection and removal (128-130)
                case 128: {
                    short objFilter = scriptCode[scriptPos++];
                    // Selects the first active object in the group. When none matches,
                    // currentObject and the stored position stay as they were.
                    for (int i = firstObject; i != -1; i = objects[i][3]) {
                        if (objects[i][13] == objFilter) { currentObject = (short) i; objectX = objects[i][4]; objectY = objects[i][5]; break; }
                    }
                    break;
                }
                case 129: {
                    short objFilter = scriptCode[scriptPos++];
                    int found = -1;
                    // Prefers an active object and falls back to the inactive list. Only that one
                    // match is removed.
                    for (int i = firstObject; i != -1; i = objects[i][3]) {
                        if (objects[i][13] == objFilter) { found = i; break; }
                    }
                    if (found == -1) {
                        for (int i = firstInactiveObject; i != -1; i = objects[i][3]) {
                            if (objects[i][13] == objFilter) { found = i; break; }
                        }
                    }
                    if (found != -1) {
                        objects[found][9] |= 1;
                        clearSpriteRefs(found);
                        releaseFlagged();
                    }
                    break;
                }
                case 130: {
                    short objFilter = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) {
                        // Flags every match before freeing them in one pass.
                        if (objects[i][13] == objFilter) { objects[i][9] |= 1; clearSpriteRefs(i); }
                    }
                    releaseFlagged();
                    break;
                }
                case 131: {
                    short hp = scriptCode[scriptPos++];
                    short dmg = scriptCode[scriptPos++];
                    if ((objects[currentObject][9] & 0x20000000) == 0) {
                        objects[currentObject][19] = hp;
                        objects[currentObject][20] = dmg;
                        objects[currentObject][2] = 2;
                    }
                    break;
                }
                case 132: {
                    short objFilter = scriptCode[scriptPos++];
                    short hp = scriptCode[scriptPos++];
                    short dmg = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) {
                        if (objects[i][13] == objFilter && (objects[i][9] & 0x20000000) == 0) {
                            objects[i][19] = hp; objects[i][20] = dmg; objects[i][2] = 2;
                        }
                    }
                    break;
                }
                case 133: pendingFlags |= scriptCode[scriptPos++]; break;
                case 134: pendingFlags &= ~scriptCode[scriptPos++]; break;
                // Cutscene messaging (135-144, 150)
                case 136: { Screen.open(31, -1); pendingMenu = 1; scriptMode = 1; break; }
                case 137: currentState = scriptCode[scriptPos++]; break;
                case 138: cutsceneArg = scriptCode[scriptPos++]; break;
                case 139: cutsceneArgX = scriptCode[scriptPos++]; cutsceneArgY = scriptCode[scriptPos++]; break;
                case 140: pendingEffect = scriptCode[scriptPos++]; break;
                case 135: {
                    Game.paused = false;
                    // This must be tested before the next line overwrites the entry. The cutscene
                    // plays only the first time one of the listed slots is cleared, while the
                    // entry still holds -1.
                    if (Game.progress[LevelData.slotIndex + 3] == -1 && (LevelData.slotIndex == 2 || LevelData.slotIndex == 5 || LevelData.slotIndex == 8 || LevelData.slotIndex == 10 || LevelData.slotIndex == 12)) playingCutscene = 1;
                    Game.progress[LevelData.slotIndex + 3] = 1;
                    // Keeps a single bit for the slot just cleared, so slot 3 stores 8.
                    if (!suppressLayer) Game.progress[19] = 1 << LevelData.slotIndex;
                    // The save is written before the next screen opens or the level advances.
                    Game.writeSave();
                    if (LevelData.slotIndex == 13) { Screen.open(35, -1); }
                    else if (playingCutscene != 0) { Screen.open(34, -1); }
                    else LevelData.advanceLevel();
                    Game.resetMusic();
                    scriptMode = 1;
                    break;
                }
                case 143: {
                    messageId = scriptCode[scriptPos++];
                    lastTimeMillis = System.currentTimeMillis();
                    drawMessage();
                    // Keeps the state to return to once the message closes. Mode 8 blocks the
                    // script until its wait flag is raised.
                    previousState = currentState;
                    currentState = 2;
                    Game.view.setMode(4, -1, -1);
                    scriptMode = 8;
                    Game.view.refresh();
                    break;
                }
                // Key 127 switches straight to state 6 and does not block the script.
                case 144: lastInputKey = scriptCode[scriptPos++]; if (lastInputKey == 127) { previousState = currentState; currentState = 6; Game.view.setMode(4, -1, -1); } break;
                // copy a block of tiles, redrawing the ones inside the viewport
                case 147: {
                    short srcX = scriptCode[scriptPos++];
                    short srcY = scriptCode[scriptPos++];
                    short width = scriptCode[scriptPos++];
                    short height = scriptCode[scriptPos++];
                    short dstX = scriptCode[scriptPos++];
                    short dstY = scriptCode[scriptPos++];
                    for (short row = 0; row < height; row++) {
                        for (short col = 0; col < width; col++) {
                            int tx = dstX + col;
                            int ty = dstY + row;
                            // Copies forward row by row. When the areas overlap and the
                            // destination lies after the source, tiles copied earlier are read
                            // again.
                            tileA[tx][ty] = tileA[srcX + col][srcY + row];
                            tileB[tx][ty] = tileB[srcX + col][srcY + row];
                            // 16 + 8 gives 24 pixels per tile, so tile 3 starts at pixel 72. The
                            // modulo wraps into the scrolling buffer.
                            int px = (tx << 4) + (tx << 3);
                            int py = (ty << 4) + (ty << 3);
                            if (px >= viewportX && px < viewportX + viewportWidth && py >= viewportY && py < viewportY + viewportHeight)
                                drawTile(tx, ty, px % bufferWidth, py % bufferHeight);
                        }
                    }
                    break;
                }
                case 150: {
                    short objFilter = scriptCode[scriptPos++];
                    short tx = scriptCode[scriptPos++];
                    short ty = scriptCode[scriptPos++];
                    int found = -1;
                    for (int i = firstObject; i != -1; i = objects[i][3]) {
                        if (objects[i][13] == objFilter) { found = i; break; }
                    }
                    if (found == -1) {
                        for (int i = firstInactiveObject; i != -1; i = objects[i][3]) {
                            if (objects[i][13] == objFilter) { found = i; break; }
                        }
                    }
                    // The message shows only when no object of the group is left on either list.
                    // The level then ends once the dialog closes.
                    if (found == -1) {
                        messageId = ty;
                        lastTimeMillis = System.currentTimeMillis();
                        drawMessage();
                        previousState = currentState; currentState = 2;
                        Game.view.setMode(4, 10, -1);
                        scriptMode = 8;
                        endAfterDialog = true;
                    }
                    break;
                }
                case 151: cameraLimitX = scriptCode[scriptPos++]; cameraLimitY = scriptCode[scriptPos++]; break;
                // Data tables (152-155)
                case 152: { short idx = scriptCode[scriptPos++]; rangeA[idx][0] = scriptCode[scriptPos++]; rangeA[idx][1] = scriptCode[scriptPos++]; break; }
                // A first entry of -1 marks the range as unused. Opcode 155 does the same for
                // rangeB.
                case 153: { short idx = scriptCode[scriptPos++]; rangeA[idx][0] = -1; break; }
                case 154: {
                    short idx = scriptCode[scriptPos++];
                    rangeB[idx][0] = scriptCode[scriptPos++]; rangeB[idx][1] = scriptCode[scriptPos++];
                    // Stores the far corner. Operands 10, 20, 5, 5 give 10, 20, 15, 25.
                    rangeB[idx][2] = (short)(rangeB[idx][0] + scriptCode[scriptPos++]);
                    rangeB[idx][3] = (short)(rangeB[idx][1] + scriptCode[scriptPos++]);
                    break;
                }
                case 155: { short idx = scriptCode[scriptPos++]; rangeB[idx][0] = -1; break; }
                // Additional script ops
                case 156: Game.playSound(scriptCode[scriptPos++]); break;
                case 157: { short f = scriptCode[scriptPos++]; objects[currentObject][31] = f; break; }
                // Java evaluates arguments left to right, so the operands are read in stream
                // order.
                case 158: splashDamage(scriptCode[scriptPos++], scriptCode[scriptPos++] << 8, scriptCode[scriptPos++] << 8, scriptCode[scriptPos++]); break;
                case 159: {
                    short atkFrame = scriptCode[scriptPos++];
                    short vx = scriptCode[scriptPos++];
                    short vy = scriptCode[scriptPos++];
                    short objFilter = scriptCode[scriptPos++];
                    for (int i = firstObject; i != -1; i = objects[i][3]) {
                        if (objects[i][13] == objFilter) addPriority(i, atkFrame, vx << 8, vy << 8, 256);
                    }
                    break;
                }
                case 160: {
                    short atkFrame = scriptCode[scriptPos++];
                    short vx = scriptCode[scriptPos++];
                    short vy = scriptCode[scriptPos++];
                    int minX = scriptCode[scriptPos++] << 8;
                    int minY = scriptCode[scriptPos++] << 8;
                    // Width and height are given as sizes and the box is inclusive. A min of 4 and
                    // a size of 2 cover 1024 to 1536.
                    int maxX = (scriptCode[scriptPos++] << 8) + minX;
                    int maxY = (scriptCode[scriptPos++] << 8) + minY;
                    for (int i = firstObject; i != -1; i = objects[i][3]) {
                        if (objects[i][4] >= minX && objects[i][4] <= maxX && objects[i][5] >= minY && objects[i][5] <= maxY)
                            addPriority(i, atkFrame, vx << 8, vy << 8, 256);
                    }
                    break;
                }
                case 161: {
                    short group = scriptCode[scriptPos++];
                    for (int i = firstObject; i != -1; i = objects[i][3]) {
                        // Matches on field 0, not the group in field 13. It only sets the flag,
                        // with no release step here.
                        if (objects[i][0] == group) objects[i][9] |= 1;
                    }
                    break;
                }
                case 162: checkTriggers(); break;
                // unknown opcode: flag an error
                default: pendingFlags |= 0x8000; break;
            }
        }
        // Wait flags last only for this call, so a flag releases a wait only if it is raised in
        // the same frame as the check.
        waitFlags = 0;
    }

    static void drawMessage() {
        Screen.drawText(messageId, 0, cameraBaseX - 20, cameraBaseY - 24);
    }

    static void checkTriggers() {
        // A count of 0 means the trigger is disarmed.
        for (int t = 0; t < 9; t++) {
            if (triggers[t][0] == 0) continue;
            boolean allMet = true;
            int offset = 0;
            for (int n = 0; n < triggers[t][0]; n++) {
                short val = triggers[t][offset + 4];
                if (triggers[t][offset + 5] == 1) {
                    // Conditions with column 1 test column 1. Every other column tests column 0.
                    if ((blockFlags[triggers[t][offset + 3]][1] & val) != val) allMet = false;
                } else {
                    if ((blockFlags[triggers[t][offset + 3]][0] & val) != val) allMet = false;
                }
                offset += 3;
            }
            if (allMet) {
                steerNode(triggers[t][2], triggers[t][1]);
                // Action 1 rearms the trigger by clearing its bits, so it fires again only after
                // they are set again. Any other action disarms it after one firing.
                if (triggers[t][1] == 1) {
                    offset = 0;
                    for (int n = 0; n < triggers[t][0]; n++) {
                        blockFlags[triggers[t][offset + 3]][triggers[t][offset + 5]] &= ~triggers[t][offset + 4];
                        offset += 3;
                    }
                } else {
                    triggers[t][0] = 0;
                }
            }
        }
    }
}
