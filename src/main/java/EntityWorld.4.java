import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 实体与关卡逻辑：实体 AI 状态机、命中框与路线查询、屏幕缓冲，坐标使用 8 位小数定点数。
 */
public class EntityWorld {

    /**
     * Positions carry 8 fraction bits: 0x1280 is 18.5 px.
     */
    private static final int FIXED_SHIFT = 8;

    // 地图格子尺寸（像素）
    private static final int TILE_W = 24;
    private static final int TILE_H = 24;

    // 实体状态
    static final int ST_IDLE = 0;
    static final int ST_PATROL = 1;
    static final int ST_MOVE = 2;
    static final int ST_ATTACK = 3;
    static final int ST_PURSUE = 4;
    static final int ST_TURN_CCW = 5;
    static final int ST_TURN_CW = 6;
    static final int ST_ORBIT = 7;
    static final int ST_RETREAT = 8;
    static final int ST_FLEE = 9;
    static final int ST_RETURN = 10;
    static final int ST_TURN_DOWN = 12;
    static final int ST_EXPLODE = 14;
    static final int ST_ASCEND = 16;
    static final int ST_DIVE = 17;
    static final int ST_HOVER = 18;
    static final int ST_PROSTRATE = 20;

    // 实体字段下标
    static final int F_TYPE = 0;
    static final int F_STATE = 2;
    static final int F_NEXT_T = 3;
    static final int F_X = 4;
    static final int F_Y = 5;
    static final int F_ANGLE = 6;
    static final int F_FLAGS = 9;
    static final int F_TIMER = 10;
    static final int F_BUCKET_NEXT = 12;
    static final int F_TRIGGER = 25;
    static final int F_APPLIED = 26;
    static final int F_TMR1 = 33;

    // 命中框字段：中心点与半宽/半高
    static final int HB_X = 0, HB_Y = 1, HB_RANGE = 2, HB_HEIGHT = 3;

    static final int BUCKET_BITS = 2;
    static final int NUM_BUCKETS = 80;
    static final int BUCKET_END = -1;

    static int playerIndex;
    static int activeHead;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int gameFlags;
    static int imgW;
    static int imgH;
    static int bufferCols;
    static int bufferRows;
    static int barX;
    static int barY;
    static int barWidth;
    static int spawnPointCount;
    static int hitBoxCount;
    static int randomIndex;
    static int screenH;
    static int screenW;
    static int extraState;
    static int cameraY;
    static NewtonDriverMidlet game;
    static Graphics offScreen;
    static Graphics gfx;
    static Image offImg;
    static short messageId;
    static short gameMode;
    static short scriptTarget;
    static byte[] rndTbl = new byte[256];
    static byte[] bucketHeads;
    static int[][] entities;
    static short[][][] spawnPoints;    // spawnPoints[route][point] = {x, y, ...}
    static short[][] hitBoxes;         // hitBoxes[i] = {x, y, range, height, ...}
    static int[][] behaviorTable;
    static int[] deltaTable;

    static void renderFrame() {
        barX = -1;

        rebuildBuckets();

        drawMarker();
        renderObjects();
        renderParticles();

        drawHud();

        // 状态条：只有上面的绘制过程设置了 barX 才绘制
        if (barX != -1) {
            // Keeps the bar at least 20 px from the top.
            if (barY < 20) {
                barY = 20;
            }
            gfx.setColor(0xFF0000);
            gfx.fillRect(barX, barY, barWidth, 8);
            gfx.setColor(0xFFFFFF);
            // The outline is always 64 wide, while the fill uses barWidth.
            gfx.drawRect(barX, barY, 64, 8);
        }

        // Bit 0 of gameFlags hides the markers and the HUD text.
        if ((gameFlags & 1) == 0) {
            drawTargetMarkers();

            if (gameMode != 2 && scriptTarget != -1) {
                drawHudAt((int) scriptTarget);
            }

            // 模式 2：绘制带边框的文本框，内容可滚动
            if (gameMode == 2) {
                setClipToScreen();
                gfx.setColor(0x000000);
                gfx.fillRect(hudX, hudY, hudWidth + 6, hudHeight);
                gfx.setColor(0x607060);
                gfx.drawRect(hudX + 2, hudY + 2,
                                 hudWidth - 4 + 6, hudHeight - 4);
                // The clip covers only the text area, so scrolled lines are cut 14 px from the top
                // and 10 px from the bottom.
                gfx.setClip(hudX + 5, hudY + 14,
                                 hudWidth - 10, hudHeight - 24);
                int textTop = hudY + 14;
                if (textTop - TextBox.RAW_SCROLL_OFF > hudY + 2) {}
                short textId = messageId;
                int textWidth = hudWidth - 20;
                int textX = hudX + 5;
                int textY = hudY + 14;
                TextBox.layoutText(0, textId, 0, textWidth, textX, textY - TextBox.RAW_SCROLL_OFF, 20);
                if (TextBox.scrollMax != 0) {
                    // The scroll bar sits outside the text clip, so the clip is widened first.
                    setClipToScreen();
                    TextBox.drawScrollBar(screenW - 10, hudY + 14, hudHeight - 24, true);
                    NewtonDriverMidlet.ghost(0, screenW - 10, hudY + 14,
                                    hudHeight - 24, 12);
                }
            } else {
                NewtonDriverMidlet.reserveBank(0);
            }
        }
    }

    static void setTargetEntity(int direction) {
        int goal = findNearestNode(playerIndex, direction, 500, 40, 3, 4);
        if (goal == -1) {
            // 没有目标：沿给定方向推动
            entities[playerIndex][F_TMR1] = 7;
            entities[playerIndex][32] = direction;
        } else {
            int angle = directionAngle(entities[goal][F_X] - entities[playerIndex][F_X],
            			   entities[goal][F_Y] - entities[playerIndex][F_Y]);
            entities[playerIndex][F_ANGLE] = angle;
            entities[playerIndex][F_STATE] = ST_PURSUE;
            entities[playerIndex][F_TMR1] = 8;
            // State is set here outside updateEntity, so the next update sees no change and would
            // not clear the timer; clear it now.
            entities[playerIndex][F_TIMER] = 0;
            entities[playerIndex][32] = entities[playerIndex][F_ANGLE];
        }
    }

    /** 判断点 (tx, ty) 是否落在第 i 个命中框内（中心 ± 范围）。 */
    static boolean isInsideHitBox(int tx, int ty, int i) {
        short hx = hitBoxes[i][HB_X];
        short hy = hitBoxes[i][HB_Y];
        short hw = hitBoxes[i][HB_RANGE];
        short hh = hitBoxes[i][HB_HEIGHT];
        // Bounds are inclusive: hx=50, hw=10 covers x 40..60.
        if (tx < hx - hw || tx > hx + hw) return false;
        if (ty < hy - hh || ty > hy + hh) return false;
        return true;
    }

    /** 定点除法，除数为 0 时按 1 处理。 */
    static int divideFixed(int numerator, int denominator) {
        // Shifting in long keeps the 8 fractional bits without overflow: divideFixed(3, 2) = 768/2
        // = 384, which is 1.5.
        return (int) ((((long) numerator << FIXED_SHIFT)) / ((denominator == 0) ? 1 : denominator));
    }

    // 按屏幕 Y 坐标把实体分配到绘制桶
    static void rebuildBuckets() {
        for (int i = 0; i < NUM_BUCKETS; i++) {
            bucketHeads[i] = BUCKET_END;
        }

        for (int i = activeHead; i != -1; i = entities[i][F_NEXT_T]) {
            // Screen-space y minus a per-type offset, in 4-pixel rows. For y = 100 px, cameraY 20
            // and offset 8: (100-20-8)>>2 = 18. Out-of-range values clamp to buckets 0..79.
            int bin = ((entities[i][F_Y] >> FIXED_SHIFT) - cameraY - LevelData.levelTable[entities[i][F_TYPE]][3]) >> BUCKET_BITS;
            if (bin < 0) bin = 0;
            if (bin >= NUM_BUCKETS) bin = NUM_BUCKETS - 1;
            // Flag 8 forces the first bucket and wins over flag 0x10, which forces the last.
            if ((entities[i][F_FLAGS] & 8) != 0) {
                bin = 0;
            } else if ((entities[i][F_FLAGS] & 0x10) != 0) {
                bin = NUM_BUCKETS - 1;
            }

            // Prepends to the bucket, so within a bucket the order is the reverse of the active
            // list. Heads are stored as bytes, so this holds entity indices only up to 127.
            entities[i][F_BUCKET_NEXT] = bucketHeads[bin];
            bucketHeads[bin] = (byte) i;
        }
    }

    static void updateEntity(int idx) {
        int oldState = entities[idx][F_STATE];
        int dsSlot = entities[idx][F_TYPE] - 3;
        int ttlLimit = (dsSlot == 0) ? 20 : 8;

        // Clears flag bits 4, 15, 20, 30 and 31 at the start of every update, so they last only
        // one update. Bit 31 set in state 19 is gone on the next call, and bit 20 tested near the
        // end must be set again during this update.
        entities[idx][F_FLAGS] &= 0x3fef7fef;

        // Field 35 counts updates since flag 0x10000 was last set; firing below needs 1..79.
        if ((entities[idx][F_FLAGS] & 0x10000) == 0)
            entities[idx][35]++;
        else
            entities[idx][35] = 0;

        if ((entities[idx][F_FLAGS] & 0x40000) != 0)
            addPriority(idx, 7, entities[playerIndex][F_X], entities[playerIndex][F_Y], 64);

        if (entities[idx][F_TMR1] > 0) {
            moveWithCollision(idx, entities[idx][F_TMR1] << FIXED_SHIFT, entities[idx][32]);
            entities[idx][F_TMR1] -= 3;
        }

        // 新的触发值：按当前状态查行为表执行一次动作
        if (entities[idx][F_TRIGGER] != -1) {
            // Only a value strictly above the last applied one acts; equal or lower values are
            // dropped, and either way the trigger resets to -1. Setting F_APPLIED back to 0
            // re-arms it.
            if (entities[idx][F_TRIGGER] > entities[idx][F_APPLIED]) {
                entities[idx][F_APPLIED] = entities[idx][F_TRIGGER];
                // Indexed by state, then trigger value, so each row needs a column for every
                // trigger value that can arrive.
                int entry = behaviorTable[entities[idx][F_STATE]][entities[idx][F_APPLIED]];
                if (entry != -1) {
                    switch (entry) {
                        case 0:
                            if ((gameFlags & 0x200) == 0 && entities[playerIndex][F_STATE] == ST_IDLE)
                                entities[playerIndex][F_STATE] = ST_PATROL;
                            break;
                        case 1:
                            if (entities[idx][F_STATE] != 19 && entities[idx][F_STATE] != 11)
                                entities[idx][F_STATE] = 11;
                            splashDamage(4, entities[idx][F_X], entities[idx][F_Y], 40000);
                            if ((gameFlags & 0x200) == 0 && entities[playerIndex][F_STATE] == ST_IDLE)
                                entities[playerIndex][F_STATE] = ST_PATROL;
                            break;
                        case 3:
                            if (entities[idx][F_STATE] != ST_EXPLODE)
                                entities[idx][F_STATE] = ST_EXPLODE;
                            break;
                        case 4:
                            if (entities[idx][F_STATE] != ST_TURN_DOWN)
                                entities[idx][F_STATE] = ST_TURN_DOWN;
                            break;
                        default:
                            break;
                    }
                }
            }
            entities[idx][F_TRIGGER] = -1;
        }

        switch (entities[idx][F_STATE]) {

            case ST_PATROL:   // 选最近的路线
                findNearestSpawn(idx);
                if (entities[idx][19] != -1) {
                    entities[idx][F_STATE] = ST_MOVE;
                    break;
                }
                entities[idx][F_STATE] = ST_IDLE;
                break;

            case ST_MOVE: {
                if ((entities[idx][F_FLAGS] & 0x100) != 0) {
                    steerNode(idx, 896);
                } else {
                    steerNode(idx, 400);
                }

                int targetBin = findHitBoxAt(
                        entities[idx][F_X] >> FIXED_SHIFT,
                        entities[idx][F_Y] >> FIXED_SHIFT);
                if (targetBin != -1) {
                    entities[idx][21] = targetBin;
                    entities[idx][22] = targetBin;
                }

                // 第 23–26 位选择下一个机动状态，第 27 位换成其后一个状态
                if ((entities[idx][F_FLAGS] & 0xf800000) != 0) {
                    if ((entities[idx][F_FLAGS] & 0x800000) != 0)
                        entities[idx][F_STATE] = ST_TURN_CCW;
                    else if ((entities[idx][F_FLAGS] & 0x1000000) != 0)
                        entities[idx][F_STATE] = ST_ATTACK;
                    else if ((entities[idx][F_FLAGS] & 0x2000000) != 0)
                        entities[idx][F_STATE] = ST_ORBIT;
                    else if ((entities[idx][F_FLAGS] & 0x4000000) != 0)
                        entities[idx][F_STATE] = ST_FLEE;

                    // Bit 27 picks the state after the chosen one: 5→6, 3→4, 7→8, 9→10. On its own
                    // it turns ST_MOVE (2) into ST_ATTACK (3).
                    if ((entities[idx][F_FLAGS] & 0x8000000) != 0)
                        entities[idx][F_STATE]++;

                    // Clears bits 23–27 so the choice is used once.
                    entities[idx][F_FLAGS] &= 0xf07fffff;
                    // Snaps the heading to a quarter turn: 0, 64, 128 or 192 out of 256.
                    entities[idx][F_ANGLE] &= 0xC0;
                }
                break;
            }

            case ST_ATTACK:
                if (entities[idx][F_TIMER] >= 10) {
                    entities[idx][F_STATE] = ST_MOVE;
                }
                break;

            case ST_PURSUE:
                if (entities[idx][F_TIMER] >= 20) {
                    entities[idx][F_STATE] = ST_MOVE;
                }
                break;

            case ST_TURN_CCW:
                if (entities[idx][F_TIMER] >= 8) {
                    entities[idx][F_STATE] = ST_MOVE;
                } else {
                    // 8 updates × 16 = 128, a half turn, before returning to ST_MOVE.
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + 16) & 0xFF;
                }
                break;

            case ST_TURN_CW:
                if (entities[idx][F_TIMER] >= 8) {
                    entities[idx][F_STATE] = ST_MOVE;
                } else {
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] - 16) & 0xFF;
                }
                break;

            case ST_ORBIT:
                if (entities[idx][F_TIMER] >= 12) {
                    if (entities[idx][F_TIMER] >= 20) {
                        entities[idx][F_STATE] = ST_MOVE;
                    } else {
                        entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + 16) & 0xFF;
                    }
                } else {
                    // Uses even deltaTable entries 0..22, doubled. The states below read entries
                    // 0..23, so the table needs at least 24 entries.
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + deltaTable[entities[idx][F_TIMER] << 1] * 2)
                            & 0xFF;
                }
                break;

            case ST_RETREAT:
                if (entities[idx][F_TIMER] >= 24) {
                    if (entities[idx][F_TIMER] >= 32) {
                        entities[idx][F_STATE] = ST_MOVE;
                    } else {
                        entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + 16) & 0xFF;
                    }
                } else {
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + deltaTable[entities[idx][F_TIMER]]) & 0xFF;
                }
                break;

            case ST_FLEE:
                if (entities[idx][F_TIMER] >= 12) {
                    entities[idx][F_STATE] = ST_MOVE;
                } else {
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + deltaTable[entities[idx][F_TIMER] << 1] * 2)
                            & 0xFF;
                }
                break;

            case ST_RETURN:
                if (entities[idx][F_TIMER] >= 24) {
                    entities[idx][F_STATE] = ST_MOVE;
                } else {
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + deltaTable[entities[idx][F_TIMER]]) & 0xFF;
                }
                break;

            case 11: {
                // 看到玩家时记下玩家位置，否则追到记下的位置为止
                if ((entities[idx][F_FLAGS] & 0x40000) != 0) {
                    entities[idx][27] = entities[playerIndex][F_X];
                    entities[idx][28] = entities[playerIndex][F_Y];
                    // The timer restarts each update the player is seen, so the 128 limit below
                    // counts only updates since the last sighting.
                    entities[idx][F_TIMER] = 0;
                    // Enters state 19 only while field 17 is strictly between ttlLimit and 30, for
                    // example 21..29 for slot 0. State 19 leaves only outside ttlLimit..30
                    // inclusive, so the edges don't flip back and forth.
                    if (dsSlot != 2
                            && entities[idx][17] < 30
                            && entities[idx][17] > ttlLimit) {
                        entities[idx][F_STATE] = 19;
                        break;
                    }
                } else {
                    int dx = (entities[idx][F_X] - entities[idx][27]) >> FIXED_SHIFT;
                    int dy = (entities[idx][F_Y] - entities[idx][28]) >> FIXED_SHIFT;
                    // Whole-pixel distance; below 100 squared means within 10 px.
                    if (dx * dx + dy * dy < 100 || entities[idx][F_TIMER] > 128) {
                        entities[idx][F_STATE] = ST_TURN_DOWN;
                        entities[idx][F_APPLIED] = 0;
                    }
                }

                entities[idx][F_ANGLE] = smoothAngle(entities[idx][F_ANGLE],
                        directionAngle(entities[idx][27] - entities[idx][F_X],
                                     entities[idx][28] - entities[idx][F_Y]),
                        2);

                if (dsSlot == 2) {
                    if (entities[idx][17] > 4) {
                        moveWithCollision(idx, 648, entities[idx][F_ANGLE]);
                    } else if (entities[playerIndex][F_STATE] != ST_PROSTRATE) {
                        reduceHealth(playerIndex, 4);
                    }
                } else {
                    moveWithCollision(idx, 896, entities[idx][F_ANGLE]);
                }
                int targetBin = findHitBoxAt(entities[idx][F_X] >> FIXED_SHIFT,
                        entities[idx][F_Y] >> FIXED_SHIFT);
                if (targetBin != -1) {
                    entities[idx][21] = targetBin;
                }
                break;
            }

            case ST_TURN_DOWN:
                if (entities[idx][F_TIMER] >= 24) {
                    entities[idx][F_STATE] = 13;
                } else {
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + deltaTable[entities[idx][F_TIMER]]) & 0xFF;
                }
                break;

            case 13:
                // Returns to box 22, the last box found while in ST_MOVE; state 11 updates only
                // field 21.
                if (moveToNode(idx, entities[idx][22], 512)) {
                    if (entities[idx][19] != -1) {
                        entities[idx][F_STATE] = ST_MOVE;
                        break;
                    }
                    entities[idx][F_STATE] = ST_IDLE;
                }
                break;

            case ST_EXPLODE:
                if (moveToNode(idx, entities[idx][23], 896)) {
                    entities[idx][F_STATE] = ST_TURN_DOWN;
                    entities[idx][F_APPLIED] = 0;
                }
                break;

            case ST_ASCEND:
                // Set on every update spent in ST_ASCEND, ST_DIVE or ST_HOVER; this class never
                // clears it.
                gameFlags |= 0x2000;
                // There is no break here: the code below still runs and may replace state 11 with
                // ST_DIVE.
                if (entities[idx][17] > 6) {
                    entities[idx][F_STATE] = 11;
                }
                entities[idx][F_ANGLE] =
                    smoothAngle(entities[idx][F_ANGLE],
                              directionAngle(entities[playerIndex][F_X] - entities[idx][F_X],
                                           entities[playerIndex][F_Y] - entities[idx][F_Y]),
                              2);
                // Masking with 7 gives 0..7 even for negative table bytes. randomIndex advances a
                // varying number of times per update because of short-circuit tests.
                if ((entities[idx][F_TIMER] & 0x07) >= (rndTbl[randomIndex++ & 0xFF] & 0x07)) {
                    if (entities[idx][17] > 3) {
                        moveWithCollision(idx, 1536, entities[idx][F_ANGLE]);
                        break;
                    }
                    entities[idx][F_ANGLE] =
                        directionAngle(entities[playerIndex][F_X] - entities[idx][F_X],
                                     entities[playerIndex][F_Y] - entities[idx][F_Y]);
                    entities[idx][F_STATE] = ST_DIVE;
                    break;
                }
                if (entities[playerIndex][F_STATE] == ST_PURSUE &&
                        (rndTbl[randomIndex++ & 0xFF] & 0x03) == 0) {
                    if ((rndTbl[randomIndex++ & 0xFF] & 0x01) == 0) {
                        // ±64 is a quarter-turn sidestep; + binds before &, so the sum is wrapped.
                        moveWithCollision(idx, 3072, entities[idx][F_ANGLE] + 64 & 0xFF);
                        break;
                    }
                    moveWithCollision(idx, 3072, entities[idx][F_ANGLE] - 64 & 0xFF);
                }
                break;

            case ST_DIVE:
                gameFlags |= 0x2000;
                // Timer 8 starts a push of 8, 5 and 2 px; timer 10 goes back to ST_ASCEND.
                if (entities[idx][F_TIMER] == 8) {
                    entities[idx][F_TMR1] = 8;
                    entities[idx][32] = entities[idx][F_ANGLE];
                    break;
                }
                if (entities[idx][F_TIMER] >= 10) {
                    entities[idx][F_STATE] = ST_ASCEND;
                }
                break;

            case ST_HOVER:
                gameFlags |= 0x2000;
                // Stays at most 5 updates, leaving earlier on a 1-in-8 random roll.
                if (entities[idx][F_TIMER] < 5 && (rndTbl[randomIndex++ & 0xFF] & 0x07) != 0) {
                    break;
                }
                entities[idx][F_STATE] = ST_ASCEND;
                break;

            case 19:
                if (entities[idx][17] > 30
                        || entities[idx][17] < ttlLimit
                        || (entities[idx][F_FLAGS] & 0x40000) == 0)
                    entities[idx][F_STATE] = 11;
                // Hits at timer 24, 32, 40 and so on, every 8 updates.
                if (entities[idx][F_TIMER] > 20 && (entities[idx][F_TIMER] & 0x07) == 0) {
                    reduceHealth(playerIndex, 64);
                    NewtonDriverMidlet.playSound(5);
                    entities[idx][F_FLAGS] |= 0x80000000;
                }
                break;

            case ST_PROSTRATE:
                // Field 8 becomes 0, 0, 1, 1, 2 and then stays at 2.
                entities[idx][8] = entities[idx][F_TIMER] >> 1;
                if (entities[idx][8] > 2) {
                    entities[idx][8] = 2;
                }

                if (entities[idx][F_TIMER] >= 32) {
                    entities[idx][F_FLAGS] |= 1;
                }
                break;

            default:
                break;
        }

        bombStun(idx);

        switch (dsSlot) {

            case 0:
            case 1:
                // 发现玩家且距离近时转入近战，并让玩家进入状态 3
                if ((entities[idx][F_FLAGS] & 0x40000) != 0
                        && entities[idx][F_STATE] != ST_ASCEND
                        && entities[idx][F_STATE] != ST_HOVER
                        && entities[idx][F_STATE] != ST_DIVE
                        && entities[idx][F_STATE] != ST_PROSTRATE
                        && entities[idx][17] < 5) {
                    entities[idx][F_STATE] = ST_ASCEND;
                    entities[idx][F_TIMER] = 0;
                    if (entities[playerIndex][F_STATE] != ST_ATTACK
                            && entities[playerIndex][F_STATE] != ST_PROSTRATE) {
                        entities[playerIndex][F_STATE] = ST_ATTACK;
                        entities[playerIndex][F_ANGLE] =
                                entities[idx][F_ANGLE] + 0x80 & 0xFF;
                    }
                }
                break;

            case 2:
                if (entities[idx][F_STATE] == 11
                        && entities[playerIndex][F_STATE] != ST_PROSTRATE) {
                    spawnEffect(idx);
                }
                break;

            default:
                break;
        }

        if ((entities[idx][F_FLAGS] & 0x100000) != 0
                && entities[idx][35] < 80
                && entities[idx][35] > 0) {
            fireFromSprite(idx);
        }

        // Field 8 keeps counting unless the entity is in ST_PROSTRATE, where it is capped at 2
        // above.
        if (entities[idx][F_STATE] != ST_PROSTRATE) {
            entities[idx][7] = 768;
            entities[idx][8]++;
        }

        // 状态改变时计时器清零，否则累加
        if (entities[idx][F_STATE] != oldState) {
            entities[idx][F_TIMER] = 0;
            if (entities[idx][F_STATE] == 11) {
                markGroupFlags(idx, 8);
            }
        } else {
            entities[idx][F_TIMER]++;
        }
    }

    /** 把向量 (dx, dy) 量化为 0..7 的八方向。 */
    static int directionOf(int dx, int dy) {
        int absX = (dx > 0) ? dx : -dx;
        int absY = (dy > 0) ? dy : -dy;
        int dir = 1;
        // A vector counts as along an axis when the other component is under a quarter of it.
        // Example: (10, 1) gives 2. Direction 0 has negative y, and (0, 0) gives 1.
        if (absX < (absY >> 2)) {
            dir = 0;
        } else if (absY < (absX >> 2)) {
            dir = 2;
        }
        if (dy > 0) dir = 4 - dir;
        if (dx < 0) dir = 8 - dir;
        // dir 0 with negative dx becomes 8 and wraps back to 0.
        return dir & 0x07;
    }

    static void createOffscreenBuffer() {
        // One extra tile on each side, with remainders dropped: 176×208 gives 9×10 tiles, a
        // 216×240 image.
        bufferCols = screenW / TILE_W + 2;
        bufferRows = screenH / TILE_H + 2;
        imgW = bufferCols * TILE_W;
        imgH = bufferRows * TILE_H;

        offImg = Image.createImage(imgW, imgH);
        offScreen = offImg.getGraphics();
    }

    // 选出起点离实体最近的路线，并从路线开头走
    static void findNearestSpawn(int idx) {
        // With no routes, or every route start at least 99999 squared px away, field 19 keeps its
        // earlier value.
        int bestDist = 99999;
        for (int w = 0; w < spawnPointCount; w++) {
            int dx = spawnPoints[w][0][0] - (entities[idx][F_X] >> FIXED_SHIFT);
            int dy = spawnPoints[w][0][1] - (entities[idx][F_Y] >> FIXED_SHIFT);
            int dist = dx * dx + dy * dy;
            if (dist < bestDist) {
                entities[idx][19] = w;
                bestDist = dist;
            }
        }
        // Always restarts at the first point, even when the route is unchanged.
        entities[idx][20] = 0;
    }

    static int findHitBoxAt(int x, int y) {
        // With overlapping boxes the lowest index wins; -1 means none.
        for (int i = 0; i < hitBoxCount; i++) {
            if (isInsideHitBox(x, y, i)) {
                return i;
            }
        }
        return -1;
    }
}
