import com.me4android.me4android.Me4Android;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class EntityWorld {

    static int playerIndex;
    static int activeHead;
    static int freeHead;
    static int distSq;
    static int hudScrollStep;
    static int hudTop;
    static int hudRight;
    static int hudBottom;
    static int arrowFlags;
    static int energy;
    static int blockedX;
    static int blockedY;
    static int stateFlags;
    static int visibleCols;
    static int visibleRows;
    static int targetDistSq;
    static int bestDistance;
    static int bestDistanceAlt;
    static int nearestNode;
    static int queueWrite;
    static int pathCount;
    static int nodeCount;
    static int lastTargetIndex;
    static int lockOnTimer;
    static int bestCost;
    static int activeCount;
    static int screenHeight;
    static int screenWidth;
    static int camOffsetX;
    static int camOffsetY;
    static int mapCols;
    static int mapHeight;
    static int mapOffsetX;
    static int mapHeight2;
    static int mapWidth;
    static int mapHeight3;
    static int cameraX;
    static int cameraY;
    static GameMain game;
    static Graphics drawGraphics;
    static Graphics mainGraphics;
    static short cameraOffsetX;
    static short cameraOffsetY;
    static short queueTail;
    static short queueFlag;
    static short queueValue;
    static boolean alertRaised;
    static byte[][] tileIds;
    static byte[][] tileOverlays;
    static byte[] tileFlags;
    static int[][] nodeTable;
    static short[] queueValues;
    static short[] queueFlags;
    static short[] queueStackValues;
    static short[] queueStackFlags;
    static byte[] pathCounts;
    static short[][][] pathNodes;
    static short[][] nodeLinks;
    static byte[][] nodeMatrix;
    static int[] streamPosA;
    static int[] streamPosB;
    static InputStream resourceStream;
    static DataInputStream resourceReader;
    static int[] targetIds;

    static void dequeueValue() {
        int slot = queueWrite;

        // Scans all 16 ring slots starting at the write index, so the oldest remaining entry is
        // taken first. A slot holding -1 is empty; if every slot is empty, nothing changes.
        for(int checked = 0; checked < 16; ++slot) {
            slot &= 15;
            if (queueValues[slot] != -1) {
                // Flag 1 pushes the current value and flag onto the stack instead of discarding
                // them.
                if (queueFlags[slot] == 1) {
                    // keep the current value on the stack before replacing it
                    queueStackFlags[queueTail] = queueFlag;
                    queueFlag = 0;
                    queueStackValues[queueTail] = queueValue;
                    ++queueTail;
                    queueValue = queueValues[slot];
                } else {
                    queueFlag = 0;
                    queueValue = queueValues[slot];
                }

                queueValues[slot] = -1;
                break;
            }

            ++checked;
        }

    }

    static void loadMapData() {
        mapCols = GameMenu.levelTable[GameMenu.slotIndex][5];
        mapHeight = GameMenu.levelTable[GameMenu.slotIndex][6];
        // The shift by 12 gives the map size in fixed-point units and the shift by 4 in pixels: 40
        // tiles give 163840 and 640.
        mapOffsetX = GameMenu.levelTable[GameMenu.slotIndex][7] << 12;
        mapHeight2 = GameMenu.levelTable[GameMenu.slotIndex][8] << 12;
        mapWidth = GameMenu.levelTable[GameMenu.slotIndex][7] << 4;
        mapHeight3 = GameMenu.levelTable[GameMenu.slotIndex][8] << 4;
        seekResource("/maps.dat", GameMenu.levelTable[GameMenu.slotIndex][0]);

        int row;
        // Two leading values are read and dropped before the tile grid.
        for(row = 0; row < 2; ++row) {
            readRun(0);
        }

        // The grid is stored row by row but indexed [col][row].
        for(row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapCols; ++col) {
                tileIds[col][row] = (byte)readRun(0);
            }
        }

        for(row = 0; row < mapHeight; ++row) {
            for(int col = 0; col < mapCols; ++col) {
                tileOverlays[col][row] = (byte)readRun(0);
            }
        }

        closeResource();
        seekResource("/tiledata.dat", GameMenu.levelTable[GameMenu.slotIndex][2]);

        for(row = 0; row < 128; ++row) {
            tileFlags[row] = (byte)readRun(0);
        }

        closeResource();
    }

    static void loadPathData() {
        int path;
        // Point 0 set to -1 marks a path as unused.
        for(path = 0; path < 16; ++path) {
            for(int point = 0; point < 24; ++point) {
                pathNodes[path][point][0] = -1;
            }
        }

        seekResource("/paths.dat", GameMenu.levelTable[GameMenu.slotIndex][1]);
        pathCount = readWord(0);

        for(path = 0; path < pathCount; ++path) {
            int originX = readWord(0);
            int originY = readWord(0);
            pathCounts[path] = (byte)readWord(0);

            for(int point = 0; point < pathCounts[path]; ++point) {
                // Point coordinates are stored relative to the path origin.
                pathNodes[path][point][0] = (short)(readWord(0) + originX);
                pathNodes[path][point][1] = (short)(readWord(0) + originY);
                pathNodes[path][point][2] = (short)readRun(0);
            }
        }

        closeResource();
    }

    static void loadNodeData() {
        seekResource("/nodes.dat", GameMenu.levelTable[GameMenu.slotIndex][1]);
        nodeCount = readRun(0);

        int node;
        for(node = 0; node < nodeCount; ++node) {
            for(int field = 0; field < 4; ++field) {
                // The byte cast and the correction by 256 give an unsigned value from 0 to 255.
                nodeLinks[node][field] = (short)(byte)readRun(0);
                if (nodeLinks[node][field] < 0) {
                    nodeLinks[node][field] += 256;
                }
            }

            // Only the first two fields are scaled by 4.
            for(int field = 0; field < 2; ++field) {
                nodeLinks[node][field] *= 4;
            }
        }

        for(node = 0; node < nodeCount; ++node) {
            for(int other = 0; other < nodeCount; ++other) {
                nodeMatrix[node][other] = (byte)readRun(0);
            }
        }

        closeResource();
    }

    /**
     * This only drops the references; neither stream is closed here.
     */
    static void closeResource() {
        resourceReader = null;
        resourceStream = null;
    }

    /**
     * Returns -1 if no node of a type from minType to maxType qualifies; bestCost keeps the
     * winning cost.
     */
    static int findNearestNode(int source, int angle, int maxDistSq, int fov, int minType, int maxType) {
        bestCost = 8388607;
        int node = activeHead;
        int best = -1;

        for(; node != -1; node = nodeTable[node][3]) {
            if (nodeTable[node][0] >= minType && nodeTable[node][0] <= maxType) {
                int cost = distanceCost(source, angle, node, maxDistSq, fov);
                if (cost != -1 && cost < bestCost) {
                    bestCost = cost;
                    best = node;
                }
            }
        }

        return best;
    }

    /**
     * Slots are linked through field 3. A free slot is moved from the free list to the head of the
     * active list. With none free, a live slot is reused in place: first one with bit 4 of field 9
     * set, then the first whose type matches targetIds in the order of that array, and slot 1 as a
     * last resort.
     */
    static short allocNode(int type, int x, int y) {
        int slot;
        if (freeHead == -1) {
            // no free slot: recycle a disposable entity, then one of the listed types
            slot = activeHead;

            while(true) {
                if (slot != -1) {
                    if ((nodeTable[slot][9] & 4) != 0) {
                        break;
                    }

                    slot = nodeTable[slot][3];
                    continue;
                }

                slot = -1;
                break;
            }

            if (slot == -1) {
                search:
                for(int i = 0; i < targetIds.length; ++i) {
                    for(int node = activeHead; node != -1; node = nodeTable[node][3]) {
                        if (nodeTable[node][0] == targetIds[i]) {
                            i = targetIds.length;
                            slot = node;
                            break search;
                        }
                    }
                }
            }

            if (slot == -1) {
                slot = 1;
            }
        } else {
            slot = freeHead;
            freeHead = nodeTable[slot][3];
            nodeTable[slot][3] = activeHead;
            activeHead = slot;
        }

        // A reused slot keeps its place in the active list, so the link must survive the clearing
        // of all 37 fields.
        int next = nodeTable[slot][3];

        for(int field = 0; field < 37; ++field) {
            nodeTable[slot][field] = 0;
        }

        nodeTable[slot][3] = next;
        nodeTable[slot][0] = type;
        nodeTable[slot][4] = x;
        nodeTable[slot][5] = y;
        nodeTable[slot][11] = GameMenu.unitTable[type][1];
        nodeTable[slot][9] = GameMenu.unitTable[type][4];
        nodeTable[slot][14] = -1;
        nodeTable[slot][19] = -1;
        nodeTable[slot][30] = 511;
        // Positions are fixed point with 256 units per pixel; x >> 8 gives pixels.
        nodeTable[slot][21] = findHitBoxAt(x >> 8, y >> 8);
        nodeTable[slot][22] = nodeTable[slot][21];
        nodeTable[slot][25] = -1;
        nodeTable[slot][31] = -1;
        nodeTable[slot][35] = 80;
        if (type == 1) {
            playerIndex = slot;
        }

        if (type >= 3 && type <= 5) {
            ++activeCount;
        }

        return (short)slot;
    }

    static short swapBytes(short value) {
        // Exchanges the two bytes, so 0x1234 becomes 0x3412.
        return (short)(((value >> 8 & 255) + ((value << 8) & 65280)));
    }

    static void readScreenSize() {
        screenHeight = GameScreen.screenHeight2;
        screenWidth = GameScreen.screenWidth2;
        camOffsetX = GameScreen.halfWidth;
        camOffsetY = GameScreen.halfHeight;
        // A width of 176 gives 13 columns; the extra two cover partly shown tiles at both edges.
        visibleCols = screenWidth / 16 + 2;
        visibleRows = screenHeight / 16 + 2;
        hudScrollStep = 5;
        hudTop = camOffsetY;
        hudRight = screenWidth - 10;
        hudBottom = camOffsetY - 15;
    }

    static void drawHudAt(int textId) {
        setClipToScreen();
        MenuScreen.layoutText(0, textId, 0, screenWidth - 4, camOffsetX, camOffsetY >> 1, 17);
    }

    /**
     * Field 19 is the path and field 20 the point being steered to. A point counts as reached
     * within 10 pixels (squared distance under 100).
     */
    static void steerNode(int entity, int speed) {
        int path = nodeTable[entity][19];
        int point = nodeTable[entity][20];
        int dx = pathNodes[path][point][0] - (nodeTable[entity][4] >> 8);
        int dy = pathNodes[path][point][1] - (nodeTable[entity][5] >> 8);
        nodeTable[entity][6] = directionAngle(dx, dy);
        targetDistSq = dx * dx + dy * dy;
        moveWithCollision(entity, speed, nodeTable[entity][6]);
        nodeTable[entity][9] |= 1048576;
        if (targetDistSq < 100) {
            short pointFlags = pathNodes[path][point][2];
            if ((pointFlags & 4) != 0) {
                markGroupFlags(entity, 128);
            }

            // Point flag bits 3 to 7 (mask 248) land in bits 23 to 27 of field 9.
            nodeTable[entity][9] |= (pointFlags & 248) << 20;
            if (pathNodes[path][point + 1][0] != -1) {
                int nextPoint;
                // Bit 22 of field 9 means walking the path backwards; reaching point 0 that way
                // turns the entity forward again, toward point 1.
                if ((nodeTable[entity][9] & 4194304) == 0) {
                    nextPoint = point + 1;
                } else if (point == 0) {
                    nodeTable[entity][9] &= -4194305;
                    markGroupFlags(entity, 32);
                    nextPoint = 1;
                } else {
                    nextPoint = point - 1;
                }

                nodeTable[entity][20] = nextPoint;
            } else {
                // At the last point, flag 1 stops the entity, flag 2 steps back and reverses, and
                // anything else loops to point 0.
                markGroupFlags(entity, 64);
                if ((pointFlags & 1) != 0) {
                    nodeTable[entity][2] = 0;
                } else if ((pointFlags & 2) != 0) {
                    --nodeTable[entity][20];
                    nodeTable[entity][9] |= 4194304;
                } else {
                    nodeTable[entity][20] = 0;
                }
            }
        }

    }

    static final void drawTileCell(int col, int row, int x, int y) {
        byte overlay = tileOverlays[col][row];
        drawSprite(drawGraphics, tileIds[col][row], x, y, 32768);
        // An overlay id of 0 means no overlay.
        if (overlay != 0) {
            drawSprite(drawGraphics, overlay, x, y, 32768);
        }

    }

    /**
     * Priorities of 7 and up are ignored while stateFlags bit 512 is set. Amounts add up in field
     * 29 only while the priority is at least the one recorded, and commit the position once they
     * reach 256, for example on the fourth call with amount 64.
     */
    static void addPriority(int entity, int priority, int x, int y, int amount) {
        if (priority >= 7 && (stateFlags & 512) != 0) {
            return;
        }

        if (priority >= nodeTable[entity][24]) {
            nodeTable[entity][24] = priority;
            nodeTable[entity][29] += amount;
            if (nodeTable[entity][29] >= 256) {
                nodeTable[entity][29] = 0;
                nodeTable[entity][25] = priority;
                nodeTable[entity][27] = x;
                nodeTable[entity][28] = y;
                nodeTable[entity][23] = findHitBoxAt(x >> 8, y >> 8);
                stateFlags &= -513;
            }
        }

    }

    static void seekResource(String path, int index) {
        streamPosA[0] = 0;
        streamPosB[0] = 0;

        try {
            resourceStream = Me4Android.getResourceAsStream(game.getClass(), path);
            resourceReader = new DataInputStream(resourceStream);
            // the header holds a little-endian offset for each entry
            int headerPos = index << 2;
            resourceReader.skip((long)headerPos);
            // The header entry at headerPos holds an absolute file offset, so after reading its 4
            // bytes only offset - headerPos - 4 bytes remain to skip; entry 3, for example, is
            // read at bytes 12 to 15.
            int offset = resourceReader.read() | resourceReader.read() << 8 | resourceReader.read() << 16 | resourceReader.read() << 32;
            resourceReader.skip((long)(offset - headerPos - 4));
        } catch (Exception e) {
        }

    }

    static final void drawSprite(Graphics g, int tile, int x, int y, int anchor) {
        int sheet = GameMenu.levelTable[GameMenu.slotIndex][2] + 33;
        if (tile < 0) {
            tile += 256;
        }

        // Byte ids arrive negative when the high bit is set; -1 becomes 255 and draws frame 127
        // mirrored.
        if (tile >= 128) {
            // the high bit selects the mirrored frame
            tile -= 128;
            GameMain owner = game;
            GameMain.sprites[sheet].drawFrame(g, x, y, tile, anchor | 1);
        } else {
            GameMain owner = game;
            GameMain.sprites[sheet].drawFrame(g, x, y, tile, anchor);
        }

    }

    static void enqueueValue(short value, short flag) {
        queueValues[queueWrite] = value;
        queueFlags[queueWrite] = flag;
        // The ring holds 16 entries; when full, the oldest is overwritten.
        queueWrite = queueWrite + 1 & 15;
    }

    /**
     * When quiet is set, the per-node bits 16 to 18 of field 9 are kept from the last full pass
     * and the facing, lock-on and alert checks are skipped.
     */
    static void updateTargets(boolean quiet) {
        int viewX = nodeTable[playerIndex][4];
        int viewY = nodeTable[playerIndex][5];
        stateFlags &= -65537;
        bestDistance = bestDistanceAlt = 99999;
        nearestNode = -1;
        // In state 2 the view point is moved out along the energy angle, and energy >> 6 selects
        // the quadrant whose far side stays hidden.
        if (nodeTable[playerIndex][2] == 2) {
            int reach = GameMenu.unitTable[1][0];
            viewX += sine(energy) * reach;
            viewY += reach * cosine(energy);
        }

        for(int node = activeHead; node != -1; node = nodeTable[node][3]) {
            if (nodeTable[node][0] >= 3 && nodeTable[node][0] <= 5 && nodeTable[node][2] != 20) {
                if (!quiet) {
                    nodeTable[node][9] &= -458753;
                }

                int dx = nodeTable[node][4] - viewX >> 8;
                int dy = nodeTable[node][5] - viewY >> 8;
                int dist = dx * dx + dy * dy;
                // Field 17 keeps the squared pixel distance divided by 256; dist < 40000 means
                // within 200 pixels.
                nodeTable[node][17] = dist >> 8;
                if (bestDistanceAlt > nodeTable[node][17]) {
                    bestDistanceAlt = nodeTable[node][17];
                }

                if (dist < 40000) {
                    boolean visible = true;
                    if (nodeTable[playerIndex][2] == 2 && !quiet) {
                        switch (energy >> 6) {
                            case 0:
                                if (nodeTable[node][5] < nodeTable[playerIndex][5]) {
                                    visible = false;
                                }
                                break;
                            case 1:
                                if (nodeTable[node][4] > nodeTable[playerIndex][4]) {
                                    visible = false;
                                }
                                break;
                            case 2:
                                if (nodeTable[node][5] > nodeTable[playerIndex][5]) {
                                    visible = false;
                                }
                                break;
                            case 3:
                                if (nodeTable[node][4] < nodeTable[playerIndex][4]) {
                                    visible = false;
                                }
                        }
                    }

                    if (visible) {
                        // walk the line of sight looking for blocking tiles
                        int stepX = dx << 4;
                        int stepY = dy << 4;
                        int x = viewX;
                        int y = viewY;

                        for(int step = 0; step < 15; ++step) {
                            if ((tileAt(x, y) & 128) != 0) {
                                visible = false;
                                break;
                            }

                            x += stepX;
                            y += stepY;
                        }
                    }

                    if (visible) {
                        nodeTable[node][9] |= 65536;
                        if (bestDistance > nodeTable[node][17]) {
                            bestDistance = nodeTable[node][17];
                            nearestNode = node;
                        }

                        if (!quiet) {
                            int angle = directionAngle(dx, dy);
                            // Angles wrap at 256, so a difference of at most 32 either way is a
                            // 90-degree cone in front of the player.
                            int facing = nodeTable[playerIndex][6] - angle & 255;
                            if (facing >= 224 || facing <= 32) {
                                nodeTable[node][9] |= 131072;
                                if (nodeTable[node][0] != 5 && nodeTable[node][17] < 3 && (stateFlags & 8192) == 0) {
                                    stateFlags |= 32;
                                }

                                if ((arrowFlags & 8) != 0) {
                                    if (lastTargetIndex != node) {
                                        lockOnTimer = 0;
                                        lastTargetIndex = node;
                                    }

                                    // The same node must stay in the cone for 24 consecutive
                                    // updates before it becomes the player's target in field 14.
                                    if (lockOnTimer < 24) {
                                        ++lockOnTimer;
                                    } else {
                                        nodeTable[playerIndex][14] = node;
                                        stateFlags |= 128;
                                    }
                                }
                            }

                            // Adding 128 turns the angle around, so this tests whether the node
                            // faces the view point within 40 units either way.
                            int looking = nodeTable[node][6] - angle + 128 & 255;
                            if ((looking >= 216 || looking <= 40) && (stateFlags & 512) == 0) {
                                nodeTable[node][9] |= 262144;
                                alertRaised = true;
                                stateFlags |= 65536;
                                stateFlags &= -33;
                            }
                        }
                    }
                }
            }
        }

        // The lock-on is dropped as soon as the last target leaves the player's cone.
        if (lastTargetIndex != -1 && (nodeTable[lastTargetIndex][9] & 131072) == 0) {
            lastTargetIndex = -1;
            lockOnTimer = 0;
        }

    }

    /**
     * Field 10 counts ticks. With bit 7 set, the 76th ticking call clears bits 7 and 28. With bit
     * 28 set and a matching stage, the 33rd call sets bit 7 and is the only case that returns
     * true; otherwise bit 28 is cleared, so it must be set again every frame.
     */
    static boolean updateTimer(int entity, boolean ticking, boolean keep) {
        if ((nodeTable[entity][9] & 128) != 0) {
            if (ticking && nodeTable[entity][10]++ >= 75) {
                nodeTable[entity][10] = 0;
                nodeTable[entity][9] &= 0xefffff7f;
                markGroupFlags(entity, 16);
            }

            return false;
        } else {
            if ((nodeTable[entity][9] & 268435456) != 0) {
                stateFlags |= 256;
                GameMain owner = game;
                if ((GameMain.stage & 0x20a00) != 0 && nodeTable[entity][10]++ >= 32) {
                    nodeTable[entity][10] = 0;
                    nodeTable[entity][9] |= 128;
                    markGroupFlags(entity, 8);
                    return true;
                }

                nodeTable[entity][9] &= -268435457;
            } else if (!keep) {
                nodeTable[entity][10] = 0;
            }

            return false;
        }
    }

    /**
     * Bit 7 of a tile id is the mirror flag, so only the low 7 bits index the 128 tile flags.
     * There is no bounds check on the position.
     */
    static byte tileAt(int x, int y) {
        return tileFlags[tileIds[x >> 12][y >> 12] & 127];
    }

    /**
     * Returns the squared pixel distance, or -1 when out of range, outside the angle window or
     * blocked by a tile with flag 1. blockedX and blockedY hold the blocking fixed-point position,
     * or -1.
     */
    static int distanceCost(int source, int angle, int target, int maxDistSq, int fov) {
        int dx = nodeTable[target][4] - nodeTable[source][4] >> 8;
        int dy = nodeTable[target][5] - nodeTable[source][5] >> 8;
        int x = nodeTable[source][4];
        int y = nodeTable[source][5];
        blockedY = -1;
        blockedX = -1;
        distSq = dx * dx + dy * dy;
        if (distSq > maxDistSq) {
            return -1;
        } else {
            // targets close by get a wider field of view
            if (distSq < maxDistSq >> 2) {
                fov <<= 1;
            }

            int diff = angle - directionAngle(dx, dy) & 255;
            if (diff < 256 - fov && diff > fov) {
                return -1;
            } else {
                int stepX = dx << 4;
                int stepY = dy << 4;

                for(int step = 0; step < 15; ++step) {
                    if ((tileAt(x, y) & 1) != 0) {
                        blockedX = x;
                        blockedY = y;
                        return -1;
                    }

                    x += stepX;
                    y += stepY;
                }

                return distSq;
            }
        }
    }

    static void setClipToScreen() {
        mainGraphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Covers the 3x3 cells around the entity, 24 pixels apart. Top-row overlays are drawn only
     * with tile flag 4; in the lower rows, only without flag 8.
     */
    static final void drawTileNeighbors(int entity) {
        int viewX = cameraX - cameraOffsetX;
        int viewY = cameraY - cameraOffsetY;
        int col = (nodeTable[entity][4] >> 12) - 1;
        int row = (nodeTable[entity][5] >> 12) - 1;
        int baseX = (col << 4) + (col << 3) - viewX;
        int baseY = (row << 4) + (row << 3) - viewY;
        byte overlay = 0;

        for(int dy = 0; dy < 3; ++dy) {
            for(int dx = 0; dx < 3; ++dx) {
                if (col + dx < 64 && row + dy < 64 && col + dx >= 0 && row + dy >= 0) {
                    overlay = tileOverlays[col + dx][row + dy];
                }

                if (overlay != 0) {
                    if (dy != 0) {
                        if ((tileFlags[overlay & 0x7f] & 8) == 0) {
                            drawSprite(mainGraphics, overlay, (dx << 4) + baseX + (dx << 3), (dy << 4) + baseY + (dy << 3), 0);
                        }
                    } else if ((tileFlags[overlay & 0x7f] & 4) != 0) {
                        drawSprite(mainGraphics, overlay, (dx << 4) + baseX + (dx << 3), (dy << 4) + baseY + (dy << 3), 0);
                    }
                }
            }
        }

    }
}
