import java.io.DataInputStream;

public class GameWorld {
    static int playerIndex;
    static int activeHead;               // active list head (sprites near the view)
    static int idleHead;                 // idle list head (sprites away from the view)
    static int freeHead;                 // free list head (recyclable indices)
    static int arrowFlags;               // collected item bits, set by types 12-15 (bit = type - 12)
    static int stateFlags;               // bits 5-8 are cleared every update; bit 2 suspends the per-type updates
    static int enemyCount;
    static int spawnCount;
    static int cooldown;                 // set to 6 by type 12, spent and refunded by the type 24/25 switches
    static int activeCount;              // count of type 3-5 sprites
    static int camOffsetX;
    static int camOffsetY;
    static int cameraX;
    static int cameraY;
    static Game game;
    static short alertLevel;
    static int[][] spriteTable;          // sprite records: field 3 links the lists, 4/5 hold the position, 9 the flags
    static byte[][] dataRows;            // byte rows read by readByte
    static int[] rowPositions;           // read positions per data row
    static DataInputStream dataStream;
    // row 0 reads from the stream while one is open
    static int readByte(int row) {
        int value = 0;
        if (row == 0 && dataStream != null)
            try {
                value = dataStream.read();
            }
            catch (Exception _ex) {}
        else {
            value = dataRows[row][rowPositions[row]];
            rowPositions[row]++;
        }
        // Results are 0 to 255: signed row bytes are shifted up, a stream at its end gives -1 and
        // so 255, and a failed read leaves 0.
        return value >= 0 ? value : value + 256;
    }

    /**
     * Moves idle sprites near the view center into the active list, and active sprites far from it
     * back to the idle list, or to the free list when flag bit 2 is set. Flag bit 1 keeps a sprite active.
     */
    static void cullEntities() {
        int viewX = cameraX + camOffsetX;

        int viewY = cameraY + camOffsetY;

        int cur = idleHead;

        int prev = idleHead;

        int next;

        for (; cur != -1; cur = next) {
            // The link is read first because moving the sprite overwrites field 3.
            next = spriteTable[cur][3];
            // offset from the view center, in sprite position units
            int dx = spriteTable[cur][4] - (viewX << 9) / 3;

            int dy = spriteTable[cur][5] - (viewY << 9) / 3;

            // The bounds are strict, so an offset of exactly 76800 (450 view units) counts as
            // outside.
            if (dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800) {
                // prev tracks the last sprite kept; after the head is taken it rests on the new
                // head, which is the next one examined.
                if (cur == idleHead) {
                    idleHead = spriteTable[cur][3];

                    prev = idleHead;
                }
                else {
                    spriteTable[prev][3] = spriteTable[cur][3];
                }

                // Moved sprites are pushed onto the active head, so the second pass checks them
                // too and finds them inside the window.
                spriteTable[cur][3] = activeHead;

                activeHead = cur;
            }
            else {
                prev = cur;
            }
        }

        int activeCur = activeHead;

        int activePrev = activeHead;

        int activeNext;

        for (; activeCur != -1; activeCur = activeNext) {
            activeNext = spriteTable[activeCur][3];

            int dx = spriteTable[activeCur][4] - (viewX << 9) / 3;

            int dy = spriteTable[activeCur][5] - (viewY << 9) / 3;

            // Bit 1 keeps a sprite active at any distance.
            if ((spriteTable[activeCur][9] & 2) != 0) {
                activePrev = activeCur;
            }
            else if (dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800) {
                activePrev = activeCur;
            }
            else {
                if (activeCur == activeHead) {
                    activeHead = spriteTable[activeCur][3];

                    activePrev = activeHead;
                }
                else {
                    spriteTable[activePrev][3] = spriteTable[activeCur][3];
                }

                // Bit 2 sprites are not kept once they leave the window; their indices become
                // reusable instead of idle.
                if ((spriteTable[activeCur][9] & 4) != 0) {
                    spriteTable[activeCur][3] = freeHead;
                    freeHead = activeCur;
                }
                else {
                    spriteTable[activeCur][3] = idleHead;
                    idleHead = activeCur;
                }
            }
        }
        }

    /**
     * Removes entries with flag bit 0 set from the idle list.
     * Entries whose field 13 is zero go back to the free list; the others are handed to recycleSprite.
     */
    static void releaseFlagged() {
        int index = idleHead;

        while (index != -1) {
            // Read first because the push onto the free list overwrites field 3.
            int next = spriteTable[index][3];

            if ((spriteTable[index][9] & 1) != 0) {
                if (index != idleHead) {
                    // The list is singly linked, so the predecessor is found by walking again from
                    // the head.
                    int prev = idleHead;

                    while (prev != -1) {
                        if (spriteTable[prev][3] == index) {
                            spriteTable[prev][3] = spriteTable[index][3];
                            break;
                        }
                        prev = spriteTable[prev][3];
                    }
                } else
                {
                    idleHead = spriteTable[index][3];
                }

                if (spriteTable[index][13] == 0) {
                    spriteTable[index][3] = freeHead;
                    freeHead = index;
                }
                else {
                    recycleSprite(index);
                }
            }

            index = next;
        }
    }

    /**
     * Removes flagged sprites from the active list, then, unless state flag bit 2 is set,
     * runs the per-type update of every active sprite.
     */
    static void updateEntities() {
        stateFlags &= 0xfffffe1f;

        int index = activeHead;

        while (index != -1) {
            int next = spriteTable[index][3];

            // Flagged sprites leave before any update runs; types 3-5 also leave activeCount so it
            // counts only live ones.
            if ((spriteTable[index][9] & 1) != 0) {
                if (spriteTable[index][0] >= 3 && spriteTable[index][0] <= 5) {
                    activeCount--;
                }

                unlinkSprite(index);
            }

            index = next;
        }

        // With bit 2 set, flagged sprites are still removed, but enemyCount and spawnCount keep
        // their previous values.
        if ((stateFlags & 4) == 0) {
            updateTargets(false);

            prepareFrame();

            enemyCount = 0;

            spawnCount = 0;
            // Sprites flagged during this loop stay linked until the next call removes them.
            for (index = activeHead; index != -1; index = spriteTable[index][3]) {
                switch (spriteTable[index][0]) {
                    case 2: // '\002'
                        switch (spriteTable[index][2]) {
                            case 1: // '\001'
                                steerNode(index, 1024);
                                break;
                            case 2: // '\002'
                                findNearestSpawn(index);
                                spriteTable[index][2] = 1;
                                break;
                        }
                        break;
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                        updateEntity(index);
                        break;
                    case 7: // '\007'
                    case 8: // '\b'
                        if (alertLevel == 0)
                            alertLevel = 2;

                        spriteTable[index][10]++;
                        // Only the first update vibrates, deals damage and queues four pairs of
                        // commands 10240 units above the sprite; removal comes on the seventh
                        // update.
                        if (spriteTable[index][10] == 1) {
                            if (Game.settings[2] != 0) {
                                Game.device.vibrate(300);
                            }

                            damageNearbySprites(spriteTable[index][4], spriteTable[index][5]);

                            int x = spriteTable[index][4];

                            int y = spriteTable[index][5] - 10240;

                            for (int n = 0; n < 4; n++) {
                                pushCommand(7, x, y);

                                pushCommand(8, x, y);
                            }

                            break;
                        }

                        if (spriteTable[index][10] >= 7) {
                            spriteTable[index][9] |= 1;
                        }
                        break;
                    case 9: // '\t'
                        // The counter is tested before it rises, so the flag is set on the 101st
                        // update.
                        if (spriteTable[index][10]++ >= 100)
                            spriteTable[index][9] |= 1;
                        break;
                    case 10: // '\n'
                        // The counter rises before the test, so damage and removal come on the
                        // seventh update.
                        if (++spriteTable[index][10] >= 7) {
                            damageNearbySprites(spriteTable[index][4], spriteTable[index][5]);
                            spriteTable[index][9] |= 1;
                        }
                        break;
                    case 12: // '\f'
                    case 13: // '\r'
                    case 14: // '\016'
                    case 15: // '\017'
                        if (spriteTable[index][2] == 0) {
                            // From 0, field 10 reaches 128 after 16 updates, then state 1 stops
                            // the rise.
                            spriteTable[index][10] += 8;

                            if (spriteTable[index][10] >= 128)
                                spriteTable[index][2] = 1;
                        }

                        // Bit 28 is cleared at the end of every update, so it counts only when set
                        // again before the next one.
                        if ((spriteTable[index][9] & 0x10000000) != 0) {
                            spriteTable[index][9] |= 1;

                            // Type 12 sets bit 0 and type 15 sets bit 3.
                            arrowFlags |= 1 << (spriteTable[index][0] - 12);

                            markGroupFlags(index, 8);

                            Game.playSound(1);

                            if (spriteTable[index][0] == 12)
                                cooldown = 6;
                        }

                        // -268435457 is ~0x10000000.
                        spriteTable[index][9] &= -268435457;

                        break;

                    case 18: // '\022'
                        // Only the bit left by a type 14 item opens this, and it is used up.
                        if ((spriteTable[index][9] & 0x10000000) != 0 && (arrowFlags & 4) != 0) {
                            arrowFlags &= ~4;

                            spriteTable[index][9] |= 1;

                            markGroupFlags(index, 8);

                            Game.playSound(4);
                        }

                        spriteTable[index][9] &= -268435457;
                        break;

                    case 19: // '\023'
                        if (spriteTable[index][2] == 0) {
                            if (checkContact(index, true, true)) {
                                spriteTable[index][2] = 1;
                                spriteTable[index][10] = 31;
                            }
                        }
                        else if (--spriteTable[index][10] == 0) {
                            markGroupFlags(index, 16);
                        }

                        spriteTable[index][9] &= -268435457;
                        break;

                    case 20: // '\024'
                        if (spriteTable[index][2] == 0) {
                            if (checkContact(index, true, false)) {
                                spriteTable[index][2] = 1;
                                spriteTable[index][10] = 31;
                            }
                        }
                        else if (--spriteTable[index][10] == 0) {
                            spriteTable[index][9] |= 1;
                            markGroupFlags(index, 8);
                        }

                        spriteTable[index][9] &= -268435457;
                        break;

                    case 21: // '\025'
                        if (checkContact(index, true, false) && (stateFlags & 0x200) == 0
                                && spriteTable[playerIndex][2] == 0) {
                            spriteTable[playerIndex][2] = 1;
                        }

                        spriteTable[index][9] &= -268435457;
                        break;

                    case 24: // '\030'
                    case 25: // '\031'
                        if ((spriteTable[index][9] & 0x40) == 0) {
                            // once: measure the free span on both sides, in 256-unit steps, up to tiles with bit 0 set
                            if (spriteTable[index][0] == 24) {
                                spriteTable[index][15] = spriteTable[index][4];
                                // Each scan needs a tile with bit 0 set on that side, or it does
                                // not end.
                                while ((tileAt(spriteTable[index][15], spriteTable[index][5]) & 1) == 0) {
                                    spriteTable[index][15] -= 256;
                                }

                                spriteTable[index][16] = spriteTable[index][4];
                                while ((tileAt(spriteTable[index][16], spriteTable[index][5]) & 1) == 0) {
                                    spriteTable[index][16] += 256;
                                }

                                // Subtraction binds before >>. Field 15 becomes the steps to the
                                // lower stop and field 16 the whole span: x 5120 with stops at
                                // 4096 and 6400 gives 4 and 5 + 4 = 9.
                                spriteTable[index][15] = spriteTable[index][4] - spriteTable[index][15] >> 8;
                                spriteTable[index][16] = (spriteTable[index][16] - spriteTable[index][4] >> 8)
                                        + spriteTable[index][15];
                            }
                            else {
                                spriteTable[index][15] = spriteTable[index][5];
                                while ((tileAt(spriteTable[index][4], spriteTable[index][15]) & 1) == 0) {
                                    spriteTable[index][15] -= 256;
                                }

                                spriteTable[index][16] = spriteTable[index][5];
                                while ((tileAt(spriteTable[index][4], spriteTable[index][16]) & 1) == 0) {
                                    spriteTable[index][16] += 256;
                                }

                                spriteTable[index][15] = spriteTable[index][5] - spriteTable[index][15] >> 8;
                                // The vertical span is 32 steps shorter than the measured one.
                                spriteTable[index][16] = (spriteTable[index][16] - spriteTable[index][5] >> 8)
                                        + spriteTable[index][15] - 32;
                            }

                            spriteTable[index][9] |= 0x40;
                        }

                        if (checkContact(index, true, false)) {
                            // Contact in state 0 spends one cooldown to reach state 1; with none
                            // left the state stays 0. The break skips the step below.
                            if (spriteTable[index][2] == 0) {
                                if (cooldown > 0) {
                                    cooldown--;
                                    spriteTable[index][2] = 1;
                                    markGroupFlags(index, 8);
                                }
                                break;
                            }

                            // Contact in state 1 refunds one cooldown and returns to state 0.
                            cooldown++;
                            spriteTable[index][2] = 0;
                            markGroupFlags(index, 16);
                        }
                        break;

                    case 47: // '/'
                    case 48: // '0'
                    case 49: // '1'
                        if (spriteTable[index][2] != 0) {
                            // 0x404 includes bit 2, so if culled the sprite goes to the free list
                            // rather than idle.
                            spriteTable[index][9] |= 0x404;

                            spriteTable[index][10]++;

                            if (spriteTable[index][10] >= 5) {
                                spriteTable[index][9] |= 1;
                            }

                            // The type 7 sprite is spawned on the first update; removal comes on
                            // the fifth.
                            if (spriteTable[index][10] == 1) {
                                spawnAt(7, spriteTable[index][4], spriteTable[index][5]);
                            }
                        }
                        break;

                    case 50: // '2'
                        // Removed on the ninth update, or as soon as field 35 of the sprite
                        // indexed by field 14 is zero.
                        if (spriteTable[index][10]++ >= 8 || spriteTable[spriteTable[index][14]][35] == 0) {
                            spriteTable[index][9] |= 1;
                        }
                        break;

                    case 51: // '3'
                        // Fields 15 and 16 move the sprite every update; it is removed on the
                        // fourth.
                        spriteTable[index][4] += spriteTable[index][15];

                        spriteTable[index][5] += spriteTable[index][16];

                        if (spriteTable[index][10]++ >= 3) {
                            spriteTable[index][9] |= 1;
                        }
                        break;

                    default:
                        break;
                }
            }

        }
    }
}
