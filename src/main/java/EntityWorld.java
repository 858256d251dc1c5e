/*
 * Runs a level's play field. It loads map, route, waypoint and script data from run-length packed
 * resources, keeps up to 64 entity records in static arrays chained into active, idle, free and
 * dead lists, and moves, collides and draws them. Positions are map pixels with 8 fraction bits
 * and a tile is 16 map pixels (x >> 12); drawing scales by 1.5, so a tile covers 24 screen pixels.
 * updateFrame runs the script, camera, entity and player updates, while renderFrame draws tiles,
 * depth-bucketed objects, particles and HUD. Group bits set by markGroupFlags arm script triggers,
 * which dequeueValue turns into script jumps.
 */
import com.me4android.me4android.Me4Android;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/// A big class that deals with the entities, moving, rendering, collision etc
/**
 * 实体与关卡逻辑：实体 AI 状态机、命中框与路线查询、屏幕缓冲，坐标使用 8 位小数定点数。
 */
/**
 * Nearly all state here is static, so every EntityWorld instance reads and writes the same fields and
 * tables.
 */
public class EntityWorld
{
    /**
     * Each construction refills the random byte table and resets the camera target and scroll
     * origin in the shared static state.
     */
    EntityWorld(GameMain gameMain)
    {
        // The static game reference is replaced by each new EntityWorld, so the most recently built
        // EntityWorld decides which GameMain the shared state points at.
        game = gameMain;
        // Screen metrics are read before anything sized from them. Setting backBuffer to null
        // makes drawBackBuffer or scrollTiles build a new buffer at the current size on first use.
        readScreenSize();
        backBuffer = null;
        // seed table of random bytes
        for(int i = 0; i < 256; i++)
            randomBytes[i] = (byte)random.nextInt();

        // Readers index the table with randomIndex++ & 0xff, so the counter may grow freely and
        // still wraps to 0..255.
        randomIndex = 0;
        stateZ = 0;
        cameraTargetX = 0;
        scrollX = 0;
        scrollY = 0;
        game.initEmpty();
    }

    /**
     * Indexed by pushDirection >> 5 (0, 2, 4 or 6, since a wall lean only starts at a multiple of
     * 64), plus 1 when the slide turns clockwise. renderObjects reads the sign as mirroring and
     * the size as the frame: a lean at 64 sliding clockwise gives index 3, value 4, column 3 and
     * row 17, unmirrored.
     */
    static final int peekFrames[] = {
        -1, 1, 2, 4, 3, -3, -4, -2
    };
    static final int paletteL[] = {
        16711680, 16744448, 65280, 65280, 65280
    };
    static final int deltaTableN[] = {
        0, -1, 1, 0, 0, 1, 0, 1, -1, 0,
        -1, 0, 0, -1, 0, -1
    };
    /**
     * Eight compass steps of length 256 at 45-degree spacing (181 is about 256 / sqrt 2).
     * renderParticles reads x from entry d and y from entry d + 2, a quarter turn later, so the
     * first two entries repeat to reach index 9.
     */
    static final int deltas[] = {
        0, 181, 256, 181, 0, -181, -256, -181, 0, 181
    };
    /**
     * Maps the low four key bits of GameMain.stage to one of eight directions, or to -1 where the
     * combination gives none. updatePlayer shifts the result left by 5 to get a 0..255 heading, so
     * entry value 6 becomes 192.
     */
    static final int keyDirections[] = {
        -1, 6, 2, -1, 0, 7, 1, -1, 4, 5,
        3, -1, -1, -1, -1, -1
    };
    /**
     * Colour per particle type 0..10. renderParticles uses the record's type as the index, so
     * every type showEffect can store needs an entry.
     */
    static final int colors[] = {
        12632319, 255, 65280, 16776960, 12632256, 8421504, 12632256, 16309010, 11759360, 16715792,
        16777024
    };
    /**
     * The row is pushDirection >> 6 (the wall side, 0..3) and the column is the input heading >>
     * 5. An entry is the heading to slide along the wall, or -1 to stand still. With the wall at 0
     * (up), pressing 64 slides right at 64, while pressing 0, into the wall, gives -1.
     */
    static final int wallSlideDirections[][] = {
        {
            -1, 64, 64, 64, -1, 192, 192, 192
        }, {
            0, 0, -1, 128, 128, 128, -1, 0
        }, {
            -1, 64, 64, 64, -1, 192, 192, 192
        }, {
            0, 0, -1, 128, 128, 128, -1, 0
        }
    };
    /**
     * Maps an eight-way sector to facing rows 0..3. drawAnimLayer draws facing 3 as row + 1
     * mirrored, so sectors 5..7 reuse the row of sectors 1..3, flipped.
     */
    static int facingBySector[] = {
        0, 1, 1, 1, 2, 3, 3, 3
    };
    /**
     * Per-tick turn amounts for the look-around states: four ticks of -16, four of 0, eight of
     * +16, four of 0 and four of -16. These sum to zero, so a full 24-tick sweep turns 64 one way,
     * 128 back and 64 again, and ends on the starting heading.
     */
    static int deltaTable[] = {
        -16, -16, -16, -16, 0, 0, 0, 0, 16, 16,
        16, 16, 16, 16, 16, 16, 0, 0, 0, 0,
        -16, -16, -16, -16
    };
    /**
     * Quarter-wave sine in fixed point with 256 as one: entry i is 256 * sin(i * 2pi / 256),
     * rounded. sine() mirrors it over the full 256-step circle.
     */
    static final int sineTable[] = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56,
        62, 68, 74, 80, 86, 92, 98, 104, 109, 115,
        121, 126, 132, 137, 142, 147, 152, 157, 162, 167,
        172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
        213, 216, 220, 223, 226, 229, 231, 234, 237, 239,
        241, 243, 245, 247, 248, 250, 251, 252, 253, 254,
        255, 255, 256, 256
    };
    /**
     * Only the constructor draws from this generator, to fill randomBytes; gameplay randomness
     * reads that table instead.
     */
    Random random = new Random();
    static GameMain game;
    /**
     * Graphics of backBuffer. drawTileCell paints tiles into it rather than onto the screen.
     */
    static Graphics offScreen;
    /**
     * Screen target for objects, particles, markers and HUD. This class reads it but never assigns
     * it.
     */
    static Graphics graphics;
    /**
     * Tile image of visibleCols by visibleRows cells of 24 pixels, used as a wrapping window: a
     * map cell lands at its screen pixel position modulo the image size.
     */
    static Image backBuffer;
    static byte randomBytes[] = new byte[256];
    static boolean flagJ = false;
    /**
     * Fixed camera target in map pixels, set by script opcode 139. updateCamera follows the player
     * while either coordinate is -1.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    static int counterC;
    /**
     * Selects the easing in updateCamera. Mode 0 eases a quarter of the gap, capped at 64. Modes 1
     * and 2 cap the step at 16 or 128. Mode 3 moves 4 pixels at a time.
     */
    static int cameraMode;
    /**
     * Slot of the type 1 entity; allocNode updates it whenever one is created.
     */
    static int playerIndex;
    static int activeHead;  // active list head (sprites near the view)
    static int idleHead;  // idle list head (sprites away from the view)
    static int freeHead;  // free list head (recyclable indices)
    /**
     * Head of the list of removed entities that still belong to a group. They stay there so
     * markGroupFlags can count them until releaseGroup returns them to the free list.
     */
    static int deadHead;
    /**
     * Frame counter from updateFrame, paused while the message box is shown. Animation frames,
     * blinking and the every-fourth-frame firing rule all come from its low bits.
     */
    static int animPhase;
    /**
     * Camera cell key from updateCamera. The -1 set at reset forces a cull on the first camera
     * update.
     */
    static int lastViewCell;
    /**
     * Squared pixel distance from the latest distanceCost call, set even when the target is
     * rejected.
     */
    static int distSq;
    /**
     * Text box placed by readScreenSize: its top is at camOffsetY and it is camOffsetY - 15 tall,
     * inset 5 pixels on each side.
     */
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    /**
     * Set to 1 by the level-ending paths (opcodes 136 and 150, the player's death); only
     * resetGameState clears it.
     */
    static int levelFinished;
    static int spawnDelay;
    static int itemFlags;  // collected item bits, set by types 12-15 (bit = type - 12)
    static int levelResource;
    /**
     * Heading of the wall the player leans on, or -1. Once set by updatePlayer it is always a
     * multiple of 64.
     */
    static int pushDirection;
    /**
     * Consecutive blocked updates into a wall; leaning starts once it passes 6.
     */
    static int pushCounter;
    /**
     * 0 when not peeking round a wall end. Otherwise it holds a signed value from peekFrames whose
     * sign mirrors the frame.
     */
    static int peekDirection;
    /**
     * Fixed-point point where distanceCost's sight line met a solid tile, or -1 when it met none.
     */
    static int blockedX;
    static int blockedY;
    static int alarmTimer;
    static int markerInset;
    static int gameFlags;  // bits 5-8 are cleared every update; bit 2 suspends the per-type updates
    /**
     * Milliseconds summed from GameMain.elapsedMs while play updates run (gameState 0 and not
     * frozen).
     */
    static int elapsedTime;
    static int tempAc;
    static int tempAd;
    static int imageWidth;
    static int imageHeight;
    static int visibleCols;
    static int visibleRows;
    /**
     * Offset of the next particle record. It moves in steps of 8 and wraps at 256, overwriting the
     * oldest record.
     */
    static int eventWriteIndex;
    /**
     * Squared pixel distance to the route point steerNode last aimed at; under 100 counts as
     * arrived.
     */
    static int targetDistSq;
    /**
     * Smallest field 17 among enemies visible this update (99999 when none); nearestNode holds
     * that enemy.
     */
    static int bestDistance;
    /**
     * Smallest field 17 among all living enemies, visible or not. drawHud slides its panel in at
     * 50 or less.
     */
    static int nearestEnemyDistance;
    static int nearestNode;
    static int enemyCount;
    static int spawnCount;
    /**
     * Next slot enqueueValue fills. dequeueValue starts its scan here, which is the oldest slot
     * once the ring has wrapped.
     */
    static int queueWrite;
    /**
     * Screen rectangle of the progress bar; renderFrame treats healthBarX -1 as no bar this frame.
     */
    static int healthBarX;
    static int healthBarY;
    static int healthBarWidth;
    /**
     * Number of routes read by loadPathData; findNearestPath considers only these.
     */
    static int pathCount;
    static int nodeCount;
    /**
     * Fixed-point position of the entity that last set group flags, or of the object picked by
     * opcode 128. Spawn opcodes use it when their x operand is -2.
     */
    static int groupEventX;
    static int groupEventY;
    /**
     * Player position in screen pixels, refreshed by updatePlayerScreenPos for clamping the
     * markers.
     */
    static int playerScreenX;
    static int playerScreenY;
    /**
     * Enemy currently in front of the player while item value 8 is held. lockOnTimer counts up to
     * 24 frames on it before the lock takes effect.
     */
    static int lastTargetIndex;
    static int lockOnTimer;
    static int cooldown;  // set to 6 by type 12, spent and refunded by the type 24/25 switches
    /**
     * Squared distance of the entity findNearestNode returned, or 8388607 when nothing qualified.
     */
    static int bestCost;
    /**
     * 0 shows the HUD panels in place and 256 pushes them fully out; drawHud moves it 32 per
     * frame.
     */
    static int hudSlide;
    /**
     * Frames left to keep the HUD out after gameFlags bit 0x2000 was last set.
     */
    static int hitTimer;
    /**
     * 0..256 height control for the black bars drawn while gameFlags bit 16384 is set.
     */
    static int letterboxLevel;
    /**
     * Horizontal offset of the panel drawHud shows when an enemy is near: -64 is hidden and 0 is
     * shown, stepping by 16.
     */
    static int horizonOffset;
    static int activeCount;  // count of type 3-5 sprites
    static int randomIndex;
    /**
     * Canvas size and centre, copied from GameScreen by readScreenSize. camOffsetX and camOffsetY
     * put the camera target at the screen centre.
     */
    static int screenHeight;
    static int screenWidth;
    static int camOffsetX;
    static int camOffsetY;
    /**
     * Map size in tiles as read for the tile data; loops over the map stay below these values.
     */
    static int mapCols;
    static int mapHeight;
    /**
     * Map size in fixed point (tiles << 12); moveWithCollision and collideEntities clamp to these
     * bounds.
     */
    static int worldWidth;
    static int worldHeight;
    /**
     * Map size in map pixels (tiles << 4); updateCamera scales it by 1.5 for the camera limit.
     */
    static int mapWidth;
    static int mapPixelHeight;
    /**
     * Top-left of the view in screen pixels, which are 1.5 times map pixels.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Screen-pixel origin of the tiles currently painted in backBuffer. scrollTiles moves it in
     * whole 24-pixel tiles towards the camera.
     */
    static int scrollX;
    static int scrollY;
    static int stateZ;
    static long stateStartTime;
    /**
     * Frames of screen shake left; updateFrame turns it into alternating x and y offsets.
     */
    static short shakeTimer;
    /**
     * Per-frame shake offset, added to the tile buffer and to objects alike so both move together.
     */
    static short cameraOffsetX;
    static short cameraOffsetY;
    /**
     * Base tile id per [column][row]. The low 7 bits index tileFlags, and bit 7 selects the
     * mirrored frame in drawSprite.
     */
    static byte tileIds[][] = new byte[64][64];
    /**
     * Optional second tile per cell, 0 for none. It is drawn over the base tile and redrawn over
     * objects by drawTileNeighbors.
     */
    static byte tileOverlays[][] = new byte[64][64];
    /**
     * Property bits per tile id. Bit 0 blocks movement, bit 7 blocks sight, bit 1 stops the player
     * leaning on that wall, and bits 2 and 3 decide whether an overlay is redrawn over objects.
     */
    static byte tileFlags[] = new byte[128];
    /**
     * Heads of 80 draw lists of 4-pixel bands, linked through field 12 and filled by
     * rebuildBuckets; -1 ends a list.
     */
    static byte bucketHeads[] = new byte[80];
    // entity records; slot 3 links each record into one of the entity lists
    static int entities[][] = new int[64][37];  // sprite records: field 3 links the lists, 4/5 hold the position, 9 the flags
    // ring of 32 events, 8 ints each
    static int particles[] = new int[256];
    /**
     * Ring of 16 pending script entry positions from checkTriggers, with -1 marking an empty slot.
     * A queueFlags value of 1 makes the entry a call that returns; any other value makes it a
     * jump.
     */
    static short queueValues[] = new short[16];
    static short queueFlags[] = new short[16];
    /**
     * Call and loop stack shared by opcodes 102-105 and dequeueValue, eight levels deep and
     * indexed by callDepth. savedModes and loopCounters run parallel to it.
     */
    static short returnPositions[] = new short[8];
    static short savedModes[] = new short[8];
    static short loopCounters[] = new short[8];
    static short scriptCode[];  // cutscene script bytecode
    /**
     * Text id of the message box, set by opcodes 143 and 150.
     */
    static short messageId;
    /**
     * 0 runs the play updates, 2 shows the message box and 6 waits for a key; previousState holds
     * the state to return to.
     */
    static short gameState;
    static short previousState;
    static short callDepth;
    static short shortAC;
    /**
     * 0 lets the script run. Otherwise it names the wait: bits matched against waitFlags, 128 for
     * a group flag wait and 256 for a key wait.
     */
    static short scriptMode;
    /**
     * Events seen since the last runScript: 2 means a frame wait ended, 8 the message box closed,
     * 64 the camera was at rest. runScript clears it on exit.
     */
    static short waitFlags;
    /**
     * Countdown from opcode 106 that sets waitFlags bit 2 on reaching 0. timerFrames, from opcode
     * 108, instead marks pendingSlot's group.
     */
    static short waitFrames;
    static short timerFrames;
    /**
     * Text id drawn at the top by drawHudAt while the message box is not shown; -1 for none.
     */
    static short scriptTarget;
    static short leftPad;
    static short rightPad;
    /**
     * Length of scriptCode; execution stops when scriptPos reaches it.
     */
    static short scriptEnd;
    static short scriptPos;
    static short shortBb;
    static short shortBc;
    static short shortBd;
    static boolean flagAK = false;
    /**
     * Set by opcode 150 so that closing the message box ends the level.
     */
    static boolean endAfterDialog;
    /**
     * Set once any enemy sees the player; only resetGameState clears it.
     */
    static boolean alertRaised;
    /**
     * When true, updateCamera aims at lockedCameraX and lockedCameraY before any other target.
     */
    static boolean cameraLocked;
    static int lockedCameraX = 0;
    static int lockedCameraY = 0;
    static int cursorAN = 0;
    /**
     * Per group, 16 groups: word 0 collects flags any member raised, word 1 flags every member has
     * raised. Script conditions test and clear these bits.
     */
    static short groupFlags[][] = new short[16][2];
    /**
     * Nine triggers. Entry [0] is the condition count, [1] the repeat flag and [2] the script
     * entry. From index 3 come three shorts per condition (group, mask, column), room for three
     * conditions.
     */
    static short triggers[][] = new short[9][12];
    /**
     * Live members per group from countEntities, over the active and idle lists.
     */
    static short groupCounts[] = new short[16];
    /**
     * Up to three marker positions in map pixels for drawTargetMarkers; -1 in [0] marks a free
     * entry.
     */
    static short targets[][] = new short[3][2];
    /**
     * Eight rectangles in map pixels, stored as x0, y0, x1, y1 inclusive. checkRegions fires each
     * one once and then sets [0] to -1.
     */
    static short regions[][] = new short[8][4];
    /**
     * Point count of each route as read; the route arrays mark unused points with x -1.
     */
    static byte pathCounts[] = new byte[16];
    /**
     * The third entry holds the point's flag bits for steerNode; an x of -1 marks the end of a
     * route.
     */
    static short pathNodes[][][] = new short[16][24][3];  // pathNodes[route][point] = {x, y, ...}
    /**
     * loadNodeData stores x and y multiplied by 4. Range and height are half sizes, so
     * isInsideHitBox tests a box of (2 range + 1) by (2 height + 1) pixels.
     */
    static short nodeLinks[][] = new short[50][4];  // nodeLinks[i] = {x, y, range, height, ...}
    // next waypoint to take from a given waypoint towards a goal waypoint
    static byte routeTable[][] = new byte[50][50];
    static byte dataRows[][] = new byte[3][];  // byte rows read by readByte
    static int rowPositions[] = new int[3];  // read positions per data row
    /**
     * Run state per row for readRun: positive means repeats of repeatValue are left, negative
     * means literal bytes are left, and 0 means a new header comes next.
     */
    static int repeatCount[] = new int[3];
    static int repeatValue[] = new int[3];
    /**
     * Stream of the resource being read. readByte takes row 0 from resourceReader while it is set.
     */
    static InputStream resourceStream = null;
    static DataInputStream resourceReader = null;
    static byte flagBytesM[] = {
        0, 0, 0, 0, 1, 1, 1, 1, 1, 0,
        0, -1, -1, -1, -1, 0
    };
    /**
     * Types allocNode may overwrite when no slot is free, tried in this order. Their update code
     * removes them after a timer anyway.
     */
    static int reusableTypes[] = {
        7, 8, 9, 10
    };
    static int idListP[] = {
        4, 6, 2, 10, 8, 9, 1, 5
    };
    /**
     * The row is the entity state (0..20) and the column the committed alert priority (0..8). The
     * value picks updateEntity's reaction: 0 moves an idle player to state 1, 1 chases and alerts
     * channel 4, 3 investigates, and -1 does nothing. Example: an enemy on its route (state 2)
     * committed at priority 6 goes to ST_INVESTIGATE; at 7, the priority its own sighting builds,
     * it chases.
     */
    static int behaviorTable[][] = {
        {
            -1, -1, -1, -1, -1, -1, 3, 1, -1
        }, {
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        },
        {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, -1, -1, 0
        }, {
            -1, -1, -1, -1, -1, -1, 3, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, -1, 1, 0
        }, {
            -1, -1, -1, -1, -1, -1, -1, 1, 0
        },
        {
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        }, {
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        }, {
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        }, {
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        }, {
            -1, -1, -1, -1, -1, -1, -1, 1, 0
        },
        {
            -1, -1, -1, -1, -1, -1, -1, -1, -1
        }
    };

    /**
     * Value from opcode 144; 127 holds the game in state 6 until a key press.
     */
    static short lastInputKey;
    /**
     * Entity the single-object opcodes act on: the last spawned one or the one picked by opcode
     * 128.
     */
    static short currentObject;
    /**
     * Group word column, group and mask that opcode 113 waits on while scriptMode is 128.
     */
    static short waitColumn;
    static short waitGroup;
    /**
     * Entity whose group gets flag -32768 (bit 15 of the short group word) when timerFrames runs
     * out.
     */
    static int pendingSlot;
    static int currentTriggerIndex;
    static short waitMask;
    static short cameraLimitX;
    static short cameraLimitY;
    /**
     * When true, finishing a level leaves saveData[19] unchanged.
     */
    static boolean suppressLayer;

	// Debug: marks each object's origin with a cross
	static boolean showOrigins;

    static short lives;
    static short bombs;
    /**
     * Stops the camera and play updates in updateFrame; the touch panels are still set.
     */
    static boolean frozen;

    /**
     * Fraction bits of positions: value >> 8 gives map pixels.
     */
    private static final int FIXED_SHIFT = 8;

    // 地图格子尺寸（像素）
    private static final int TILE_W = 24;
    /**
     * Both tile sizes are the screen size of a 16-map-pixel tile after the 1.5 draw scale; the
     * back buffer code works in these units.
     */
    private static final int TILE_H = 24;

    // 实体状态
    static final int ST_IDLE = 0;
    static final int ST_PATROL = 1;
    static final int ST_MOVE = 2;
    static final int ST_ATTACK = 3;
    static final int ST_PURSUE = 4;
    static final int ST_TURN_CCW = 5;
    static final int ST_TURN_CW = 6;
    static final int ST_GLANCE_TURN = 7;
    static final int ST_LOOK_TURN = 8;
    static final int ST_GLANCE = 9;
    static final int ST_LOOK = 10;
    /**
     * States 11, 13 and 19 have no names but are used by updateEntity: 11 heads to the last known
     * player position, 13 returns to the home waypoint, and 19 hits the player from a distance
     * band.
     */
    static final int ST_SEARCH = 12;
    static final int ST_INVESTIGATE = 14;
    static final int ST_FIGHT = 16;
    static final int ST_LUNGE = 17;
    static final int ST_STAGGER = 18;
    static final int ST_DEAD = 20;

    // 实体字段下标
    static final int F_TYPE = 0;
    /**
     * Fields without constants: 7 speed, 8 animation counter, 11 health, 13 group, 14 linked
     * entity, 15 and 16 type-specific values, 17 squared distance to the player / 256, 18 group
     * flags raised, 19 and 20 route and point, 21 and 22 current and home waypoint, 23 alert
     * waypoint, 24 top priority, 27 and 28 remembered target, 29 priority build-up, 30 alert
     * channel mask, 31 death spawn type, 32 push heading, 34 tile bits under the player, 35
     * updates since last seen.
     */
    static final int F_STATE = 2;
    static final int F_NEXT = 3;
    static final int F_X = 4;
    static final int F_Y = 5;
    static final int F_ANGLE = 6;
    static final int F_FLAGS = 9;
    static final int F_TIMER = 10;
    static final int F_BUCKET_NEXT = 12;
    /**
     * Priority committed by addPriority, or -1 when none is pending; F_APPLIED holds the highest
     * priority already acted on.
     */
    static final int F_TRIGGER = 25;
    static final int F_APPLIED = 26;
    static final int F_PUSH_SPEED = 33;

    // 命中框字段：中心点与半宽/半高
    static final int HB_X = 0, HB_Y = 1, HB_RANGE = 2, HB_HEIGHT = 3;

    /**
     * Each bucket spans 1 << 2 = 4 pixels, so 80 buckets cover 320 pixels; rebuildBuckets clamps
     * values outside that range to the end buckets.
     */
    static final int BUCKET_BITS = 2;
    static final int NUM_BUCKETS = 80;
    static final int BUCKET_END = -1;

    static int extraState;

  /**
   * Set by updateCamera whenever the camera enters a new 16-pixel cell; nothing here clears it.
   */
  static boolean viewChanged;

    /**
     * Runs the level bytecode for one frame. Timers tick, the current wait (scriptMode) is tested,
     * dequeueValue may divert to a triggered entry, and instructions then execute until one sets a
     * nonzero scriptMode or scriptPos reaches scriptEnd. Operands follow their opcode inline, so
     * each case must read exactly its own operand count or every later instruction is misread.
     */
    static void runScript() {
        // Becomes 1 only inside opcode 135, on the first completion of certain slots.
        int playingCutscene = 0;
        if (waitFrames > 0) {
            waitFrames--;
            // Bit 2 ends the scriptMode 2 wait that opcode 106 starts; it is tested a few lines
            // below in this same call.
            if (waitFrames == 0) waitFlags |= 2;
        }
        if (timerFrames > 0) {
            timerFrames--;
            // Opcode 108's timer does not block. When it runs out, it only marks bit 15 on
            // pendingSlot's group, which can fire triggers.
            if (timerFrames == 0) markGroupFlags(pendingSlot, -32768);
        }
        if (scriptMode == 256) {
            // Mode 256 from opcode 107 waits for GameMain.phase bit 0x800.
            if ((GameMain.phase & 0x800) != 0) scriptMode = 0;
        }
        // Mode 128, set by opcode 113, waits until every bit of waitMask is set in that group word
        // again. Opcode 113 cleared those bits first, so bits set earlier do not count.
        if (scriptMode == 128) {
            if ((groupFlags[waitGroup][waitColumn] & waitMask) == waitMask) scriptMode = 0;
        } else if ((waitFlags & scriptMode) != 0) scriptMode = 0;
        // Modes other than 128 end once waitFlags shares a bit with them, e.g. mode 8 after the
        // message box closes. This class never sets waitFlags bit 1, so mode 1 from opcodes 100,
        // 135 and 136 lasts until a queued entry resets scriptMode. dequeueValue runs after the
        // wait test so a queued entry can cut a wait short.
        dequeueValue();
        // A single frame may run many instructions; only a wait or the end of the code stops the
        // loop.
        while (scriptPos < scriptEnd && scriptMode == 0) {
            short opcode = scriptCode[scriptPos++];
            // Opcodes 0..51 spawn an entity of that type. Each spawn consumes three operands: x
            // and y in map pixels, then a group number.
            if (opcode < 52) {
                short tx = scriptCode[scriptPos++];
                short ty = scriptCode[scriptPos++];
                // An x of -2 spawns at the last group event position, converted from fixed point
                // back to map pixels before the shift below.
                if (tx == -2) { tx = (short)(groupEventX >> 8); ty = (short)(groupEventY >> 8); }
                short group = scriptCode[scriptPos++];
                // Freeing the group's dead members first returns slots retired by an earlier spawn
                // of the same group to the free list.
                if (group != 0) releaseGroup(group);
                // Each type owns three spriteDefs entries starting at type * 3. An asset of -1
                // needs no image; otherwise an unloaded image skips the spawn after its operands
                // were read.
                short spriteId = GameMenu.spriteDefs[opcode * 3];
                if (spriteId != -1 && GameMain.sprites[spriteId] == null) {
                    // sprite not loaded: skip the spawn
                } else {
                    currentObject = allocNode(opcode, tx << 8, ty << 8);
                    // The player (type 1) always joins group 1 whatever the operand, so
                    // checkRegions' region bits land in groupFlags[1].
                    if (opcode == 1) entities[currentObject][13] = 1;
                    else entities[currentObject][13] = group;
                }
                continue;
            }
            switch(opcode) {
                // Script control (100-114)
                case 100: scriptMode = 1; break;
                // Jump: the target is read without advancing, because scriptPos is replaced
                // anyway.
                case 101: scriptPos = scriptCode[scriptPos]; savedModes[callDepth] = 0; break;
                // Call: the return position after the operand is pushed with a saved mode of 0, so
                // opcode 103 resumes execution rather than a wait.
                case 102: {
                    short newPos = scriptCode[scriptPos++];
                    returnPositions[callDepth] = scriptPos;
                    savedModes[callDepth] = 0;
                    callDepth++;
                    scriptPos = newPos;
                    break;
                }
                // Return: pops the position and mode, so a call entered through dequeueValue
                // resumes whatever wait it interrupted.
                case 103: callDepth--; scriptPos = returnPositions[callDepth]; scriptMode = savedModes[callDepth]; break;
                case 104: loopCounters[callDepth] = scriptCode[scriptPos++]; returnPositions[callDepth] = scriptPos; callDepth++; break;
                case 105: callDepth--; loopCounters[callDepth]--; if (loopCounters[callDepth] > 0) { scriptPos = returnPositions[callDepth]; callDepth++; } break;
                case 106: waitFrames = scriptCode[scriptPos++]; scriptMode = 2; break;
                case 107: scriptMode = 256; break;
                case 108: timerFrames = scriptCode[scriptPos++]; break;
                case 109: scriptPos++; break;
                case 110: {
                    currentTriggerIndex = scriptCode[scriptPos++];
                    triggers[currentTriggerIndex][1] = scriptCode[scriptPos++];
                    triggers[currentTriggerIndex][2] = scriptCode[scriptPos++];
                    triggers[currentTriggerIndex][0] = 0;
                    // Appends a condition as (group, mask, column) starting at entry 3 + 3n. It
                    // clears those bits, so the condition needs them set again.
                    break;
                }
                case 111: currentTriggerIndex = scriptCode[scriptPos++]; triggers[currentTriggerIndex][0] = 0; break;
                case 112: {
                    int idx = triggers[currentTriggerIndex][0]++ * 3;
                    short group = scriptCode[scriptPos++], mask = scriptCode[scriptPos++], column = scriptCode[scriptPos++];
                    triggers[currentTriggerIndex][idx + 3] = group;
                    triggers[currentTriggerIndex][idx + 4] = mask;
                    triggers[currentTriggerIndex][idx + 5] = column;
                    groupFlags[group][column] &= ~mask;
                    break;
                }
                case 113:
                    waitGroup = scriptCode[scriptPos++];
                    waitMask = scriptCode[scriptPos++];
                    waitColumn = scriptCode[scriptPos++];
                    groupFlags[waitGroup][waitColumn] &= ~waitMask;
                    scriptMode = 128;
                    break;
                case 114: scriptMode = scriptCode[scriptPos++]; waitFlags &= ~scriptMode; break;
                // Object property setters (115-127)
                case 115: { short v = scriptCode[scriptPos++]; if ((entities[currentObject][F_FLAGS] & 0x20000000) == 0) entities[currentObject][F_STATE] = v; break; }
                case 116: {
                    short objFilter = scriptCode[scriptPos++];
                    short v = scriptCode[scriptPos++];
                    // Group loops scan all 64 slots, active or not. The list walks below reach
                    // only linked entities.
                    for (int i = 0; i < 64; i++) { if (entities[i][13] == objFilter) entities[i][F_STATE] = v; }
                    break;
                }
                case 117: {
                    short angle = scriptCode[scriptPos++];
                    short speed = scriptCode[scriptPos++];
                    if ((entities[currentObject][F_FLAGS] & 0x20000000) == 0) {
                        // -1 leaves that value unchanged.
                        if (angle != -1) entities[currentObject][F_ANGLE] = angle;
                        if (speed != -1) entities[currentObject][7] = speed;
                    }
                    break;
                }
                case 118: {
                    short objFilter = scriptCode[scriptPos++];
                    short angle = scriptCode[scriptPos++];
                    short speed = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) {
                        if (entities[i][13] == objFilter && (entities[i][F_FLAGS] & 0x20000000) == 0) {
                            if (angle != -1) entities[i][F_ANGLE] = angle;
                            if (speed != -1) entities[i][7] = speed;
                        }
                    }
                    break;
                }
                case 119: entities[currentObject][F_FLAGS] |= scriptCode[scriptPos++]; break;
                case 120: {
                    short objFilter = scriptCode[scriptPos++];
                    short flags = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) { if (entities[i][13] == objFilter) entities[i][F_FLAGS] |= flags; }
                    break;
                }
                case 121: entities[currentObject][F_FLAGS] &= ~scriptCode[scriptPos++]; break;
                case 122: {
                    short objFilter = scriptCode[scriptPos++];
                    short flags = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) { if (entities[i][13] == objFilter) entities[i][F_FLAGS] &= ~flags; }
                    break;
                }
                case 123: entities[currentObject][F_X] = scriptCode[scriptPos++] << 8; entities[currentObject][F_Y] = scriptCode[scriptPos++] << 8; break;
                case 124: entities[currentObject][30] |= 1 << scriptCode[scriptPos++]; break;
                case 125: {
                    short objFilter = scriptCode[scriptPos++];
                    short bit = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) { if (entities[i][13] == objFilter) entities[i][30] |= 1 << bit; }
                    break;
                }
                case 126: entities[currentObject][30] &= ~(1 << scriptCode[scriptPos++]); break;
                case 127: {
                    short objFilter = scriptCode[scriptPos++];
                    short bit = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) { if (entities[i][13] == objFilter) entities[i][30] &= ~(1 << bit); }
                    break;
                }
                // Object selection and removal (128-130)
                case 128: {
                    short objFilter = scriptCode[scriptPos++];
                    for (int i = activeHead; i != -1; i = entities[i][F_NEXT]) {
                        if (entities[i][13] == objFilter) { currentObject = (short) i; groupEventX = entities[i][F_X]; groupEventY = entities[i][F_Y]; break; }
                    }
                    break;
                }
                case 129: {
                    short objFilter = scriptCode[scriptPos++];
                    int found = -1;
                    for (int i = activeHead; i != -1; i = entities[i][F_NEXT]) {
                        if (entities[i][13] == objFilter) { found = i; break; }
                    }
                    if (found == -1) {
                        for (int i = idleHead; i != -1; i = entities[i][F_NEXT]) {
                            if (entities[i][13] == objFilter) { found = i; break; }
                        }
                    }
                    if (found != -1) {
                        entities[found][F_FLAGS] |= 1;
                        clearSpriteRefs(found);
                        releaseFlagged();
                    }
                    break;
                }
                case 130: {
                    short objFilter = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) {
                        if (entities[i][13] == objFilter) { entities[i][F_FLAGS] |= 1; clearSpriteRefs(i); }
                    }
                    releaseFlagged();
                    break;
                }
                case 131: {
                    short path = scriptCode[scriptPos++];
                    short point = scriptCode[scriptPos++];
                    if ((entities[currentObject][F_FLAGS] & 0x20000000) == 0) {
                        entities[currentObject][19] = path;
                        entities[currentObject][20] = point;
                        entities[currentObject][F_STATE] = 2;
                    }
                    break;
                }
                case 132: {
                    short objFilter = scriptCode[scriptPos++];
                    short path = scriptCode[scriptPos++];
                    short point = scriptCode[scriptPos++];
                    for (int i = 0; i < 64; i++) {
                        if (entities[i][13] == objFilter && (entities[i][F_FLAGS] & 0x20000000) == 0) {
                            entities[i][19] = path; entities[i][20] = point; entities[i][F_STATE] = 2;
                        }
                    }
                    break;
                }
                case 133: gameFlags |= scriptCode[scriptPos++]; break;
                case 134: gameFlags &= ~scriptCode[scriptPos++]; break;
                // Cutscene messaging (135-144, 150)
                case 136: { MenuScreen.enterState(31, -1); levelFinished = 1; scriptMode = 1; break; }
                case 137: gameState = scriptCode[scriptPos++]; break;
                case 138: cameraMode = scriptCode[scriptPos++]; break;
                case 139: cameraTargetX = scriptCode[scriptPos++]; cameraTargetY = scriptCode[scriptPos++]; break;
                case 140: scriptTarget = scriptCode[scriptPos++]; break;
                case 135: {
                    GameMain.paused = false;
                    if (GameMain.saveData[GameMenu.slotIndex + 3] == -1 && (GameMenu.slotIndex == 2 || GameMenu.slotIndex == 5 || GameMenu.slotIndex == 8 || GameMenu.slotIndex == 10 || GameMenu.slotIndex == 12)) playingCutscene = 1;
                    GameMain.saveData[GameMenu.slotIndex + 3] = 1;
                    if (!suppressLayer) GameMain.saveData[19] = 1 << GameMenu.slotIndex;
                    GameMain.writeSave();
                    if (GameMenu.slotIndex == 13) { MenuScreen.enterState(35, -1); }
                    else if (playingCutscene != 0) { MenuScreen.enterState(34, -1); }
                    else GameMenu.advanceLevel();
                    GameMain.resetMusic();
                    scriptMode = 1;
                    break;
                }
                case 143: {
                    messageId = scriptCode[scriptPos++];
                    stateStartTime = System.currentTimeMillis();
                    drawMessage();
                    previousState = gameState;
                    gameState = 2;
                    GameMain.view.showActions(4, -1, -1);
                    scriptMode = 8;
                    GameMain.needsRedraw = true;
                    break;
                }
                case 144: lastInputKey = scriptCode[scriptPos++]; if (lastInputKey == 127) { previousState = gameState; gameState = 6; GameMain.view.showActions(4, -1, -1); } break;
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
                            tileIds[tx][ty] = tileIds[srcX + col][srcY + row];
                            tileOverlays[tx][ty] = tileOverlays[srcX + col][srcY + row];
                            int px = (tx << 4) + (tx << 3);
                            int py = (ty << 4) + (ty << 3);
                            if (px >= scrollX && px < scrollX + imageWidth && py >= scrollY && py < scrollY + imageHeight)
                                drawTileCell(tx, ty, px % imageWidth, py % imageHeight);
                        }
                    }
                    break;
                }
                case 150: {
                    short objFilter = scriptCode[scriptPos++];
                    short tx = scriptCode[scriptPos++];
                    short textId = scriptCode[scriptPos++];
                    int found = -1;
                    for (int i = activeHead; i != -1; i = entities[i][F_NEXT]) {
                        if (entities[i][13] == objFilter) { found = i; break; }
                    }
                    if (found == -1) {
                        for (int i = idleHead; i != -1; i = entities[i][F_NEXT]) {
                            if (entities[i][13] == objFilter) { found = i; break; }
                        }
                    }
                    if (found == -1) {
                        messageId = textId;
                        stateStartTime = System.currentTimeMillis();
                        drawMessage();
                        previousState = gameState; gameState = 2;
                        GameMain.view.showActions(4, 10, -1);
                        scriptMode = 8;
                        endAfterDialog = true;
                    }
                    break;
                }
                case 151: cameraLimitX = scriptCode[scriptPos++]; cameraLimitY = scriptCode[scriptPos++]; break;
                // Data tables (152-155)
                case 152: { short idx = scriptCode[scriptPos++]; targets[idx][0] = scriptCode[scriptPos++]; targets[idx][1] = scriptCode[scriptPos++]; break; }
                // A first entry of -1 marks the range as unused. Opcode 155 does the same for
                // regions.
                case 153: { short idx = scriptCode[scriptPos++]; targets[idx][0] = -1; break; }
                case 154: {
                    short idx = scriptCode[scriptPos++];
                    regions[idx][0] = scriptCode[scriptPos++]; regions[idx][1] = scriptCode[scriptPos++];
                    regions[idx][2] = (short)(regions[idx][0] + scriptCode[scriptPos++]);
                    regions[idx][3] = (short)(regions[idx][1] + scriptCode[scriptPos++]);
                    break;
                }
                case 155: { short idx = scriptCode[scriptPos++]; regions[idx][0] = -1; break; }
                // Additional script ops
                case 156: GameMain.playSound(scriptCode[scriptPos++]); break;
                case 157: { short deathSpawn = scriptCode[scriptPos++]; entities[currentObject][31] = deathSpawn; break; }
                case 158: alertInRange(scriptCode[scriptPos++], scriptCode[scriptPos++] << 8, scriptCode[scriptPos++] << 8, scriptCode[scriptPos++]); break;
                case 159: {
                    short priority = scriptCode[scriptPos++];
                    short x = scriptCode[scriptPos++];
                    short y = scriptCode[scriptPos++];
                    short objFilter = scriptCode[scriptPos++];
                    for (int i = activeHead; i != -1; i = entities[i][F_NEXT]) {
                        if (entities[i][13] == objFilter) addPriority(i, priority, x << 8, y << 8, 256);
                    }
                    break;
                }
                case 160: {
                    short priority = scriptCode[scriptPos++];
                    short x = scriptCode[scriptPos++];
                    short y = scriptCode[scriptPos++];
                    int minX = scriptCode[scriptPos++] << 8;
                    int minY = scriptCode[scriptPos++] << 8;
                    int maxX = (scriptCode[scriptPos++] << 8) + minX;
                    int maxY = (scriptCode[scriptPos++] << 8) + minY;
                    for (int i = activeHead; i != -1; i = entities[i][F_NEXT]) {
                        if (entities[i][F_X] >= minX && entities[i][F_X] <= maxX && entities[i][F_Y] >= minY && entities[i][F_Y] <= maxY)
                            addPriority(i, priority, x << 8, y << 8, 256);
                    }
                    break;
                }
                case 161: {
                    short group = scriptCode[scriptPos++];
                    for (int i = activeHead; i != -1; i = entities[i][F_NEXT]) {
                        if (entities[i][F_TYPE] == group) entities[i][F_FLAGS] |= 1;
                    }
                    break;
                }
                case 162: checkTriggers(); break;
                // unknown opcode: flag an error
                default: gameFlags |= 0x8000; break;
            }
        }
        waitFlags = 0;
    }

    static void drawMessage() {
        MenuScreen.setScrollRange(messageId, 0, hudWidth - 20, hudHeight - 24);
    }

    static void checkTriggers() {
        for (int t = 0; t < 9; t++) {
            if (triggers[t][0] == 0) continue;
            boolean allMet = true;
            int offset = 0;
            for (int n = 0; n < triggers[t][0]; n++) {
                short val = triggers[t][offset + 4];
                if (triggers[t][offset + 5] == 1) {
                    if ((groupFlags[triggers[t][offset + 3]][1] & val) != val) allMet = false;
                } else {
                    if ((groupFlags[triggers[t][offset + 3]][0] & val) != val) allMet = false;
                }
                offset += 3;
            }
            if (allMet) {
                enqueueValue(triggers[t][2], triggers[t][1]);
                if (triggers[t][1] == 1) {
                    offset = 0;
                    for (int n = 0; n < triggers[t][0]; n++) {
                        groupFlags[triggers[t][offset + 3]][triggers[t][offset + 5]] &= ~triggers[t][offset + 4];
                        offset += 3;
                    }
                } else {
                    triggers[t][0] = 0;
                }
            }
        }
    }

    // row 0 reads from the stream while one is open
    static int readByte(int row) {
        int value = 0;
        if (row == 0 && resourceReader != null)
            try {
                value = resourceReader.read();
            }
            catch (Exception e) {}
        else {
            value = dataRows[row][rowPositions[row]];
            rowPositions[row]++;
        }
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
            next = entities[cur][F_NEXT];
            // offset from the view center, in sprite position units
            int dx = entities[cur][F_X] - (viewX << 9) / 3;

            int dy = entities[cur][F_Y] - (viewY << 9) / 3;

            if (dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800) {
                if (cur == idleHead) {
                    idleHead = entities[cur][F_NEXT];

                    prev = idleHead;
                }
                else {
                    entities[prev][F_NEXT] = entities[cur][F_NEXT];
                }

                entities[cur][F_NEXT] = activeHead;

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
            activeNext = entities[activeCur][F_NEXT];

            int dx = entities[activeCur][F_X] - (viewX << 9) / 3;

            int dy = entities[activeCur][F_Y] - (viewY << 9) / 3;

            if ((entities[activeCur][F_FLAGS] & 2) != 0) {
                activePrev = activeCur;
            }
            else if (dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800) {
                activePrev = activeCur;
            }
            else {
                if (activeCur == activeHead) {
                    activeHead = entities[activeCur][F_NEXT];

                    activePrev = activeHead;
                }
                else {
                    entities[activePrev][F_NEXT] = entities[activeCur][F_NEXT];
                }

                if ((entities[activeCur][F_FLAGS] & 4) != 0) {
                    entities[activeCur][F_NEXT] = freeHead;
                    freeHead = activeCur;
                }
                else {
                    entities[activeCur][F_NEXT] = idleHead;
                    idleHead = activeCur;
                }
            }
        }
        }

    /**
     * Removes entries with flag bit 0 set from the idle list.
     * Entries whose field 13 is zero go back to the free list; the others are handed to retireEntity.
     */
    static void releaseFlagged() {
        int index = idleHead;

        while (index != -1) {
            int next = entities[index][F_NEXT];

            if ((entities[index][F_FLAGS] & 1) != 0) {
                if (index != idleHead) {
                    int prev = idleHead;

                    while (prev != -1) {
                        if (entities[prev][F_NEXT] == index) {
                            entities[prev][F_NEXT] = entities[index][F_NEXT];
                            break;
                        }
                        prev = entities[prev][F_NEXT];
                    }
                } else
                {
                    idleHead = entities[index][F_NEXT];
                }

                if (entities[index][13] == 0) {
                    entities[index][F_NEXT] = freeHead;
                    freeHead = index;
                }
                else {
                    retireEntity(index);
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
        gameFlags &= 0xfffffe1f;

        int index = activeHead;

        while (index != -1) {
            int next = entities[index][F_NEXT];

            if ((entities[index][F_FLAGS] & 1) != 0) {
                if (entities[index][F_TYPE] >= 3 && entities[index][F_TYPE] <= 5) {
                    activeCount--;
                }

                removeEntity(index);
            }

            index = next;
        }

        if ((gameFlags & 4) == 0) {
            updateTargets(false);

            collideEntities();

            enemyCount = 0;

            spawnCount = 0;
            for (index = activeHead; index != -1; index = entities[index][F_NEXT]) {
                switch (entities[index][F_TYPE]) {
                    case 2:
                        switch (entities[index][F_STATE]) {
                            case 1:
                                steerNode(index, 1024);
                                break;
                            case 2:
                                findNearestPath(index);
                                entities[index][F_STATE] = 1;
                                break;
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        updateEntity(index);
                        break;
                    case 7:
                    case 8:
                        if (shakeTimer == 0)
                            shakeTimer = 2;

                        entities[index][F_TIMER]++;
                        if (entities[index][F_TIMER] == 1) {
                            if (GameMain.saveData[2] != 0) {
                                GameMain.view.vibrate(300);
                            }

                            damageNearbySprites(entities[index][F_X], entities[index][F_Y]);

                            int x = entities[index][F_X];

                            int y = entities[index][F_Y] - 10240;

                            for (int n = 0; n < 4; n++) {
                                showEffect(7, x, y);

                                showEffect(8, x, y);
                            }

                            break;
                        }

                        if (entities[index][F_TIMER] >= 7) {
                            entities[index][F_FLAGS] |= 1;
                        }
                        break;
                    case 9:
                        if (entities[index][F_TIMER]++ >= 100)
                            entities[index][F_FLAGS] |= 1;
                        break;
                    case 10:
                        if (++entities[index][F_TIMER] >= 7) {
                            damageNearbySprites(entities[index][F_X], entities[index][F_Y]);
                            entities[index][F_FLAGS] |= 1;
                        }
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        if (entities[index][F_STATE] == 0) {
                            entities[index][F_TIMER] += 8;

                            if (entities[index][F_TIMER] >= 128)
                                entities[index][F_STATE] = 1;
                        }

                        if ((entities[index][F_FLAGS] & 0x10000000) != 0) {
                            entities[index][F_FLAGS] |= 1;

                            itemFlags |= 1 << (entities[index][F_TYPE] - 12);

                            markGroupFlags(index, 8);

                            GameMain.playSound(1);

                            if (entities[index][F_TYPE] == 12)
                                cooldown = 6;
                        }

                        entities[index][F_FLAGS] &= -268435457;

                        break;

                    case 18:
                        if ((entities[index][F_FLAGS] & 0x10000000) != 0 && (itemFlags & 4) != 0) {
                            itemFlags &= ~4;

                            entities[index][F_FLAGS] |= 1;

                            markGroupFlags(index, 8);

                            GameMain.playSound(4);
                        }

                        entities[index][F_FLAGS] &= -268435457;
                        break;

                    case 19:
                        if (entities[index][F_STATE] == 0) {
                            if (checkContact(index, true, true)) {
                                entities[index][F_STATE] = 1;
                                entities[index][F_TIMER] = 31;
                            }
                        }
                        else if (--entities[index][F_TIMER] == 0) {
                            markGroupFlags(index, 16);
                        }

                        entities[index][F_FLAGS] &= -268435457;
                        break;

                    case 20:
                        if (entities[index][F_STATE] == 0) {
                            if (checkContact(index, true, false)) {
                                entities[index][F_STATE] = 1;
                                entities[index][F_TIMER] = 31;
                            }
                        }
                        else if (--entities[index][F_TIMER] == 0) {
                            entities[index][F_FLAGS] |= 1;
                            markGroupFlags(index, 8);
                        }

                        entities[index][F_FLAGS] &= -268435457;
                        break;

                    case 21:
                        if (checkContact(index, true, false) && (gameFlags & 0x200) == 0
                                && entities[playerIndex][F_STATE] == 0) {
                            entities[playerIndex][F_STATE] = 1;
                        }

                        entities[index][F_FLAGS] &= -268435457;
                        break;

                    case 24:
                    case 25:
                        if ((entities[index][F_FLAGS] & 0x40) == 0) {
                            // once: measure the free span on both sides, in 256-unit steps, up to tiles with bit 0 set
                            if (entities[index][F_TYPE] == 24) {
                                entities[index][15] = entities[index][F_X];
                                while ((tileAt(entities[index][15], entities[index][F_Y]) & 1) == 0) {
                                    entities[index][15] -= 256;
                                }

                                entities[index][16] = entities[index][F_X];
                                while ((tileAt(entities[index][16], entities[index][F_Y]) & 1) == 0) {
                                    entities[index][16] += 256;
                                }

                                entities[index][15] = entities[index][F_X] - entities[index][15] >> 8;
                                entities[index][16] = (entities[index][16] - entities[index][F_X] >> 8)
                                        + entities[index][15];
                            }
                            else {
                                entities[index][15] = entities[index][F_Y];
                                while ((tileAt(entities[index][F_X], entities[index][15]) & 1) == 0) {
                                    entities[index][15] -= 256;
                                }

                                entities[index][16] = entities[index][F_Y];
                                while ((tileAt(entities[index][F_X], entities[index][16]) & 1) == 0) {
                                    entities[index][16] += 256;
                                }

                                entities[index][15] = entities[index][F_Y] - entities[index][15] >> 8;
                                entities[index][16] = (entities[index][16] - entities[index][F_Y] >> 8)
                                        + entities[index][15] - 32;
                            }

                            entities[index][F_FLAGS] |= 0x40;
                        }

                        if (checkContact(index, true, false)) {
                            if (entities[index][F_STATE] == 0) {
                                if (cooldown > 0) {
                                    cooldown--;
                                    entities[index][F_STATE] = 1;
                                    markGroupFlags(index, 8);
                                }
                                break;
                            }

                            cooldown++;
                            entities[index][F_STATE] = 0;
                            markGroupFlags(index, 16);
                        }
                        break;

                    case 47:
                    case 48:
                    case 49:
                        if (entities[index][F_STATE] != 0) {
                            entities[index][F_FLAGS] |= 0x404;

                            entities[index][F_TIMER]++;

                            if (entities[index][F_TIMER] >= 5) {
                                entities[index][F_FLAGS] |= 1;
                            }

                            if (entities[index][F_TIMER] == 1) {
                                allocNode(7, entities[index][F_X], entities[index][F_Y]);
                            }
                        }
                        break;

                    case 50:
                        if (entities[index][F_TIMER]++ >= 8 || entities[entities[index][14]][35] == 0) {
                            entities[index][F_FLAGS] |= 1;
                        }
                        break;

                    case 51:
                        entities[index][F_X] += entities[index][15];

                        entities[index][F_Y] += entities[index][16];

                        if (entities[index][F_TIMER]++ >= 3) {
                            entities[index][F_FLAGS] |= 1;
                        }
                        break;

                    default:
                        break;
                }
            }

        }
    }

	// Draws every object, walking the 80 bucket lists, relative to the camera
	static void renderObjects() {
		// Frame cycle 0, 1, 2, 1 taken from the animation counter
		int cycleFrame = animPhase >> 2 & 3;
		int camX = cameraX - cameraOffsetX;
		int camY = cameraY - cameraOffsetY;
		if (cycleFrame == 3) {
			cycleFrame = 1;
		}
		int walkFrame;
		if ((animPhase & 0x10) == 0) {
			walkFrame = cycleFrame;
		} else {
			walkFrame = 1;
		}

		for (int bucket = 0; bucket < 80; bucket++) {
			for (int chainNode = bucketHeads[bucket]; chainNode != -1; chainNode = entities[chainNode][F_BUCKET_NEXT]) {
				int screenX = (entities[chainNode][F_X] >> 8) + (entities[chainNode][F_X] >> 9) - camX;
				int screenY = (entities[chainNode][F_Y] >> 8) + (entities[chainNode][F_Y] >> 9) - camY;
				int mirrored;
				if ((entities[chainNode][F_FLAGS] & 0x20) != 0) {
					mirrored = 1;
				} else {
					mirrored = 0;
				}
				setClipToScreen();
				switch (entities[chainNode][F_TYPE]) {
				case 1:
					screenY += 4;
					// Splits the 0..255 heading into eight 32-wide sectors centred on each
					// direction, e.g. 240 gives sector 0 and 20 gives sector 1, so facingBySector
					// needs at least 8 entries.
					int playerFacing = facingBySector[((entities[chainNode][F_ANGLE] + 16) & 255) >> 5];
					if ((entities[playerIndex][34] & 0x10) != 0) {
						if (entities[chainNode][7] == 0) {
							drawAnimLayer(9, screenX, screenY, 2, 15, 0);
						} else {
							drawAnimLayer(9, screenX, screenY, (animPhase >> 1) % 3 + 2, 15, 0);
						}
					} else if ((entities[playerIndex][F_FLAGS] & Integer.MIN_VALUE) != 0) {
						drawAnimLayer(9, screenX, screenY, 4, 12, playerFacing);
					} else {
						switch (entities[playerIndex][F_STATE]) {
						case 6:
							drawAnimLayer(9, screenX, screenY, 0, 12, playerFacing);
							break;
						case 4:
							if (entities[chainNode][F_TIMER] < 2) {
								drawAnimLayer(9, screenX, screenY, 4, 9, playerFacing);
							} else {
								drawAnimLayer(9, screenX, screenY, 5, 9, playerFacing);
							}
							break;
						case 0:
						case 7:
						case 10:
							if (entities[chainNode][7] == 0) {
								drawAnimLayer(9, screenX, screenY, walkFrame, 6, playerFacing);
							} else if ((entities[playerIndex][F_FLAGS] & 256) != 0) {
								drawAnimLayer(9, screenX, screenY, entities[chainNode][8] >> 1, 3, playerFacing);
							} else {
								drawAnimLayer(9, screenX, screenY, entities[chainNode][8] >> 1, 0, playerFacing);
							}
							break;
						case 1:
							if (entities[chainNode][7] == 0) {
								drawAnimLayer(9, screenX, screenY, walkFrame, 6, playerFacing);
							} else {
								drawAnimLayer(9, screenX, screenY, entities[chainNode][8] >> 1, 3, playerFacing);
							}
							break;
						case 3:
							drawAnimLayer(9, screenX, screenY, cycleFrame, 9, playerFacing);
							break;
						case 2:
							if (peekDirection != 0) {
								if (peekDirection > 0) {
									drawSpriteFrame(9, screenX, screenY, (peekDirection - 1 & 1) + 2, (peekDirection - 1 >> 1 & 1) + 16, 0);
								} else {
									drawSpriteFrame(9, screenX, screenY, (-peekDirection - 1 & 1) + 2, (-peekDirection - 1 >> 1 & 1) + 16, 1);
								}
							} else if (entities[chainNode][7] == 0) {
								drawAnimLayer(9, screenX, screenY, 3, 6, pushDirection >> 6);
							} else {
								drawAnimLayer(9, screenX, screenY, cycleFrame + 3, 6, pushDirection >> 6);
							}
							break;
						case 8:
							// Face the linked object
							int mirror;
							if (entities[chainNode][F_X] > entities[entities[chainNode][14]][F_X]) {
								mirror = 1;
							} else {
								mirror = 0;
							}
							if (entities[playerIndex][F_TIMER] <= 3) {
								drawSpriteFrame(9, screenX, screenY, 0, 15, mirror);
							} else {
								drawSpriteFrame(9, screenX, screenY, 1, 15, mirror);
							}
							break;
						case 5:
							if (entities[chainNode][F_ANGLE] > 128) {
								drawSpriteFrame(9, screenX, screenY, 2, 16, 1);
							} else {
								drawSpriteFrame(9, screenX, screenY, 2, 16, 0);
							}
							break;
						case 20: // blinks on odd frames once the counter reaches 10
							if ((entities[chainNode][F_TIMER] >= 10) && ((animPhase & 1) != 0)) {
							} else {
								drawAnimLayer(9, screenX, screenY, entities[chainNode][8], 12, playerFacing);
							}
							break;
						case 9:
							if (entities[playerIndex][F_TIMER] <= 2) {
								drawAnimLayer(9, screenX, screenY, 3, 12, playerFacing);
							} else {
								drawAnimLayer(9, screenX, screenY, 4, 12, playerFacing);
							}
							break;
						}
					}
					break;
				case 2:
					int type2Facing = facingBySector[((entities[chainNode][F_ANGLE] + 16) & 255) >> 5];
					if (entities[chainNode][F_STATE] == 0) {
						drawAnimLayer(13, screenX, screenY, walkFrame, 3, type2Facing);
					} else {
						drawAnimLayer(13, screenX, screenY, (animPhase >> 1) % 6, 0, type2Facing);
					}
					break;
				case 17:
					break;
				case 12:
				case 13:
				case 14:
				case 15:
					if (entities[chainNode][F_STATE] == 0) {
						screenY -= sine(entities[chainNode][F_TIMER]) >> 3;
					}
					drawSpriteFrame(17, screenX, screenY, entities[chainNode][F_TYPE] - 12, 1, mirrored);
					break;
				case 3:
				case 4:
					int enemyFacing = facingBySector[((entities[chainNode][F_ANGLE] + 16) & 255) >> 5];
					if ((gameFlags & 2048) != 0 || (entities[chainNode][F_FLAGS] & 65536) != 0) {
						int enemySlot;
						if (entities[chainNode][F_TYPE] == 3) {
							enemySlot = 10;
						} else {
							enemySlot = 11;
						}
						switch (entities[chainNode][F_STATE]) {
						case ST_IDLE:
							drawAnimLayer(enemySlot, screenX, screenY, 0, 0, enemyFacing);
							break;
						case ST_STAGGER:
							if (enemyFacing == 0) {
								drawSpriteFrame(enemySlot, screenX, screenY, 2, 9, 0);
							} else {
								drawSpriteFrame(enemySlot, screenX, screenY, 2, 10, 0);
							}
							break;
						case 19:
							if ((entities[chainNode][F_FLAGS] & Integer.MIN_VALUE) == 0) {
								drawAnimLayer(enemySlot, screenX, screenY, 0, 9, enemyFacing);
							} else {
								drawAnimLayer(enemySlot, screenX, screenY, 1, 9, enemyFacing);
							}
							break;
						case ST_DEAD: // blinks on odd frames once the counter reaches 10
							if (entities[chainNode][F_TIMER] >= 10 && (animPhase & 1) != 0) {
							} else if (enemyFacing <= 1 || enemyFacing == 7) {
								drawAnimLayer(enemySlot, screenX, screenY, entities[chainNode][8] + 2, 9, 0);
							} else {
								drawAnimLayer(enemySlot, screenX, screenY, entities[chainNode][8] + 2, 10, 0);
							}
							break;
						case ST_LUNGE:
							if (entities[chainNode][F_TIMER] < 8) {
								drawAnimLayer(enemySlot, screenX, screenY, 3, 6, enemyFacing);
							} else {
								drawAnimLayer(enemySlot, screenX, screenY, 4, 6, enemyFacing);
							}
							break;
						case 11:
						case ST_INVESTIGATE:
							drawAnimLayer(enemySlot, screenX, screenY, (animPhase >> 1) % 6, 3, enemyFacing);
							break;
						case ST_SEARCH:
							drawAnimLayer(enemySlot, screenX, screenY, 0, 0, enemyFacing);
							break;
						case ST_FIGHT:
							if ((entities[chainNode][F_FLAGS] & 1073741824) != 0) {
								drawAnimLayer(enemySlot, screenX, screenY, 4, 6, enemyFacing);
							} else {
								drawAnimLayer(enemySlot, screenX, screenY, cycleFrame, 6, enemyFacing);
							}
							break;
						default:
							drawAnimated(chainNode, enemySlot, screenX, screenY, enemyFacing);
							break;
						}
					}
					break;
				case 5:
					int type5Facing = facingBySector[((entities[chainNode][F_ANGLE] + 16) & 255) >> 5];
					if (entities[chainNode][F_STATE] == ST_DEAD) {
						if (entities[chainNode][F_TIMER] >= 10 && (animPhase & 1) != 0) {
						} else if (type5Facing > 4) {
							drawAnimLayer(12, screenX, screenY, entities[chainNode][8] + 1, 6, 1);
						} else {
							drawAnimLayer(12, screenX, screenY, entities[chainNode][8] + 1, 6, 0);
						}
					} else if ((gameFlags & 2048) != 0 || (entities[chainNode][F_FLAGS] & 65536) != 0) {
						drawAnimated(chainNode, 12, screenX, screenY, type5Facing);
					}
					break;
				case 6:
					break;
				case 27:
					break;
				case 26:
					break;
				case 25:
				case 24: // 24 draws a horizontal line, 25 a vertical one
					if (entities[chainNode][F_STATE] == 0) {
						drawSpriteFrame(17, screenX, screenY, entities[chainNode][F_TYPE] - 24, 2, 0);
					} else {
						setClipToScreen();
						graphics.setColor(12615808);
						if (entities[chainNode][F_TYPE] == 24) {
							graphics.fillRect(screenX - entities[chainNode][15], screenY, entities[chainNode][16], 1);
						} else {
							graphics.fillRect(screenX, screenY - entities[chainNode][15], 1, entities[chainNode][16]);
						}
						drawSpriteFrame(17, screenX, screenY, entities[chainNode][F_TYPE] - 24, 3, 0);
					}
					updateHealthBar(chainNode);
					break;
				case 7:
					drawSpriteFrame(14, screenX - 8, screenY - (entities[chainNode][F_TIMER] << 2), entities[chainNode][F_TIMER] >> 1, 3, mirrored);
					break;
				case 8:
					drawSpriteFrame(14, screenX, screenY, entities[chainNode][F_TIMER] >> 1, 1, mirrored);
					break;
				case 9:
					drawSpriteFrame(14, screenX, screenY, animPhase % 5, 0, mirrored);
					break;
				case 10:
					drawSpriteFrame(14, screenX, screenY, entities[chainNode][F_TIMER] >> 1, 2, mirrored);
					break;
				case 11:
					drawSpriteFrame(17, screenX, screenY, 2, 3, mirrored);
					break;
				case 18:
				case 21:
					if ((entities[chainNode][F_FLAGS] & 128) == 0 || (animPhase & 2) != 0) {
						updateHealthBar(chainNode);
					}
					break;
				case 19:
					drawSpriteFrame(32, screenX, screenY - 16, entities[chainNode][F_STATE], 0, 0);
					updateHealthBar(chainNode);
					break;
				case 20:
					drawSpriteFrame(19, screenX, screenY, 0, 0, mirrored);
					updateHealthBar(chainNode);
					if (entities[chainNode][F_STATE] > 0) {
						GameMain.fonts[0].drawString(graphics, "" + (entities[chainNode][F_TIMER] >> 3), screenX - 3, screenY - 32, 0);
					}
					break;
				case 51:
					drawSpriteFrame(14, screenX, screenY - 30, entities[chainNode][F_TIMER], 0, mirrored);
					break;
				case 50:
					if (entities[chainNode][6] == 3) {
						drawSpriteFrame(17, screenX, screenY, 1, 4, 1);
					} else {
						drawSpriteFrame(17, screenX, screenY, entities[chainNode][6], 4, 0);
					}
					break;
				case 47:
				case 48:
				case 49:
					drawSpriteFrame(19, screenX, screenY, entities[chainNode][F_STATE], entities[chainNode][F_TYPE] - 47, mirrored);
					break;
				default: {
					// Three entries per type: asset, frame, row (-1 frame draws the whole asset)
					int definitionOffset = entities[chainNode][F_TYPE] * 3;
					short assetId = GameMenu.spriteDefs[definitionOffset];
					if (assetId != -1) {
						if (GameMenu.spriteDefs[definitionOffset + 1] == -1) {
							Sprite.paintSprite(graphics, GameMain.sprites[assetId], screenX, screenY, mirrored);
						} else {
							drawSpriteFrame(assetId, screenX, screenY, GameMenu.spriteDefs[definitionOffset + 1], GameMenu.spriteDefs[definitionOffset + 2], mirrored);
						}
					}
				}
			}
				if ((entities[chainNode][F_FLAGS] & 512) != 0) {
					drawTileNeighbors(chainNode);
				}
				if (showOrigins) {
					setClipToScreen();
					graphics.setColor(255);
					graphics.fillRect(screenX, screenY - 3, 1, 7);
					graphics.fillRect(screenX - 3, screenY, 7, 1);
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// Draws and moves the 32 live particles of the ring buffer (8 ints each)
	static void renderParticles() {
		int offset = eventWriteIndex;
		graphics.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < 32; i++) {
			if (particles[offset + 1] > 0) {
				int screenX = (particles[offset + 2] >> 8) - cameraX;
				int screenY = (particles[offset + 3] >> 8) - cameraY;
				graphics.setColor(colors[particles[offset]]);
				int dirIdx;

				switch (particles[offset]) {
				case 0: // moves along the deltas table, falling faster with age
					graphics.fillRect(screenX, screenY, 1, 1);
					dirIdx = particles[offset + 4] & 7;
					particles[offset + 2] += deltas[dirIdx];
					particles[offset + 3] += (18 - particles[offset + 1] << 6) + (deltas[dirIdx + 2] << 1);
					break;

				case 1:
				case 2:
				case 3: // rises, shrinking with the remaining lifetime
					graphics.fillRect(screenX, screenY, particles[offset + 1] >> 3, particles[offset + 1] >> 3);
					particles[offset + 3] += -1024;
					break;

				case 4: // rises at a constant rate
					if (particles[offset + 1] > 8) {
						graphics.fillRect(screenX, screenY, 2, 2);
					} else {
						graphics.fillRect(screenX, screenY, 1, 1);
					}
					particles[offset + 3] += -128;
					break;

				case 5:
				case 6: // falls fast, drifts left and wraps at the screen edges
					graphics.fillRect(screenX, screenY, 1, 8);
					particles[offset + 2] += -512;
					particles[offset + 3] += 6144;
					if (screenX < 0) {
						particles[offset + 2] += screenWidth << 8;
					}
					if (screenX > screenWidth) {
						particles[offset + 2] -= screenWidth << 8;
					}
					if (screenY > screenHeight) {
						particles[offset + 1] = 1;
					}
					break;

				case 10:
				case 9:
				case 8:
				case 7: // like type 0, with doubled sideways speed and stronger fall
					if (particles[offset + 1] > 8) {
						graphics.fillRect(screenX, screenY, 2, 2);
					} else {
						graphics.fillRect(screenX, screenY, 1, 1);
					}
					dirIdx = particles[offset + 4] & 7;
					particles[offset + 2] += deltas[dirIdx] << 1;
					if (particles[offset] == 7) {
						particles[offset + 3] += (18 - particles[offset + 1] << 7) + (deltas[dirIdx + 2] << 1);
					} else {
						particles[offset + 3] += (16 - particles[offset + 1] << 7) + (deltas[dirIdx + 2] << 1);
					}
					break;
			}
				particles[offset + 1]--;
			}
			offset += 8;
			// 32 records of 8 ints fill 256 slots, so the walk wraps around the buffer;
			// eventWriteIndex must be a multiple of 8 below 256 or records split across fields.
			offset &= 255;
		}
	}

	static void loadLevel() {
		seekResource("/scripts.dat", GameMenu.levelTable[GameMenu.slotIndex][3]);
		readWord(0);
		short size = swapBytes((short) readWord(0));
		readWord(0);
		// A count of 0 gives an empty script and scriptEnd 0.
		scriptCode = new short[size];
		for (int i = 0; i < size; i++) {
			scriptCode[i] = swapBytes((short) readWord(0));
		}
		closeResource();
		scriptEnd = (short) scriptCode.length;
		scriptPos = 0;
		callDepth = 0;
		scriptMode = 0;
		waitFlags = 0;
		waitFrames = 0;
		timerFrames = 0;
		scriptTarget = -1;
		queueWrite = 0;
		// queueValues needs at least 16 entries; -1 marks an empty slot.
		for (int i = 0; i < 16; i++) {
			queueValues[i] = -1;
		}
		for (int i = 0; i < 9; i++) {
			triggers[i][0] = 0;
		}
	}

    static void dequeueValue() {
        int slot = queueWrite;

        for(int checked = 0; checked < 16; ++slot) {
            slot &= 15;
            if (queueValues[slot] != -1) {
                if (queueFlags[slot] == 1) {
                    // keep the current value on the stack before replacing it
                    savedModes[callDepth] = scriptMode;
                    scriptMode = 0;
                    returnPositions[callDepth] = scriptPos;
                    ++callDepth;
                    scriptPos = queueValues[slot];
                } else {
                    scriptMode = 0;
                    scriptPos = queueValues[slot];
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
        worldWidth = GameMenu.levelTable[GameMenu.slotIndex][7] << 12;
        worldHeight = GameMenu.levelTable[GameMenu.slotIndex][8] << 12;
        mapWidth = GameMenu.levelTable[GameMenu.slotIndex][7] << 4;
        mapPixelHeight = GameMenu.levelTable[GameMenu.slotIndex][8] << 4;
        seekResource("/maps.dat", GameMenu.levelTable[GameMenu.slotIndex][0]);

        int row;
        for(row = 0; row < 2; ++row) {
            readRun(0);
        }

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
                nodeLinks[node][field] = (byte)readRun(0);
                if (nodeLinks[node][field] < 0) {
                    nodeLinks[node][field] += 256;
                }
            }

            for(int field = 0; field < 2; ++field) {
                nodeLinks[node][field] *= 4;
            }
        }

        for(node = 0; node < nodeCount; ++node) {
            for(int other = 0; other < nodeCount; ++other) {
                routeTable[node][other] = (byte)readRun(0);
            }
        }

        closeResource();
    }

    static void closeResource() {
        resourceReader = null;
        resourceStream = null;
    }

    static int findNearestNode(int source, int angle, int maxDistSq, int fov, int minType, int maxType) {
        bestCost = 8388607;
        int node = activeHead;
        int best = -1;

        for(; node != -1; node = entities[node][F_NEXT]) {
            if (entities[node][F_TYPE] >= minType && entities[node][F_TYPE] <= maxType) {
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
     * set, then the first whose type matches reusableTypes in the order of that array, and slot 1 as a
     * last resort.
     */
    static short allocNode(int type, int x, int y) {
        int slot;
        if (freeHead == -1) {
            // no free slot: recycle a disposable entity, then one of the listed types
            slot = activeHead;

            while(true) {
                if (slot != -1) {
                    if ((entities[slot][F_FLAGS] & 4) != 0) {
                        break;
                    }

                    slot = entities[slot][F_NEXT];
                    continue;
                }

                slot = -1;
                break;
            }

            if (slot == -1) {
                search:
                for(int i = 0; i < reusableTypes.length; ++i) {
                    for(int node = activeHead; node != -1; node = entities[node][F_NEXT]) {
                        if (entities[node][F_TYPE] == reusableTypes[i]) {
                            i = reusableTypes.length;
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
            freeHead = entities[slot][F_NEXT];
            entities[slot][F_NEXT] = activeHead;
            activeHead = slot;
        }

        int next = entities[slot][F_NEXT];

        for(int field = 0; field < 37; ++field) {
            entities[slot][field] = 0;
        }

        entities[slot][F_NEXT] = next;
        entities[slot][F_TYPE] = type;
        entities[slot][F_X] = x;
        entities[slot][F_Y] = y;
        entities[slot][11] = GameMenu.unitTable[type][1];
        entities[slot][F_FLAGS] = GameMenu.unitTable[type][4];
        entities[slot][14] = -1;
        entities[slot][19] = -1;
        entities[slot][30] = 511;
        entities[slot][21] = findHitBoxAt(x >> 8, y >> 8);
        entities[slot][22] = entities[slot][21];
        entities[slot][F_TRIGGER] = -1;
        entities[slot][31] = -1;
        entities[slot][35] = 80;
        if (type == 1) {
            playerIndex = slot;
        }

        if (type >= 3 && type <= 5) {
            ++activeCount;
        }

        return (short)slot;
    }

    static short swapBytes(short value) {
        return (short)(((value >> 8 & 255) + ((value << 8) & 65280)));
    }

    static void readScreenSize() {
        screenHeight = GameScreen.canvasHeight;
        screenWidth = GameScreen.canvasWidth;
        camOffsetX = GameScreen.centerX;
        camOffsetY = GameScreen.centerY;
        visibleCols = screenWidth / 16 + 2;
        visibleRows = screenHeight / 16 + 2;
        hudX = 5;
        hudY = camOffsetY;
        hudWidth = screenWidth - 10;
        hudHeight = camOffsetY - 15;
    }

    static void drawHudAt(int textId) {
        setClipToScreen();
        MenuScreen.layoutText(0, textId, 0, screenWidth - 4, camOffsetX, camOffsetY >> 1, 17);
    }

    static void steerNode(int entity, int speed) {
        int path = entities[entity][19];
        int point = entities[entity][20];
        int dx = pathNodes[path][point][0] - (entities[entity][F_X] >> 8);
        int dy = pathNodes[path][point][1] - (entities[entity][F_Y] >> 8);
        entities[entity][F_ANGLE] = directionAngle(dx, dy);
        targetDistSq = dx * dx + dy * dy;
        moveWithCollision(entity, speed, entities[entity][F_ANGLE]);
        entities[entity][F_FLAGS] |= 1048576;
        if (targetDistSq < 100) {
            short pointFlags = pathNodes[path][point][2];
            if ((pointFlags & 4) != 0) {
                markGroupFlags(entity, 128);
            }

            entities[entity][F_FLAGS] |= (pointFlags & 248) << 20;
            if (pathNodes[path][point + 1][0] != -1) {
                int nextPoint;
                if ((entities[entity][F_FLAGS] & 4194304) == 0) {
                    nextPoint = point + 1;
                } else if (point == 0) {
                    entities[entity][F_FLAGS] &= -4194305;
                    markGroupFlags(entity, 32);
                    nextPoint = 1;
                } else {
                    nextPoint = point - 1;
                }

                entities[entity][20] = nextPoint;
            } else {
                markGroupFlags(entity, 64);
                if ((pointFlags & 1) != 0) {
                    entities[entity][F_STATE] = 0;
                } else if ((pointFlags & 2) != 0) {
                    --entities[entity][20];
                    entities[entity][F_FLAGS] |= 4194304;
                } else {
                    entities[entity][20] = 0;
                }
            }
        }

    }

    static final void drawTileCell(int col, int row, int x, int y) {
        byte overlay = tileOverlays[col][row];
        drawSprite(offScreen, tileIds[col][row], x, y, 32768);
        if (overlay != 0) {
            drawSprite(offScreen, overlay, x, y, 32768);
        }

    }

    /**
     * Priorities of 7 and up are ignored while gameFlags bit 512 is set. Amounts add up in field
     * 29 only while the priority is at least the one recorded, and commit the position once they
     * reach 256, for example on the fourth call with amount 64.
     */
    static void addPriority(int entity, int priority, int x, int y, int amount) {
        if (priority >= 7 && (gameFlags & 512) != 0) {
            return;
        }

        if (priority >= entities[entity][24]) {
            entities[entity][24] = priority;
            entities[entity][29] += amount;
            if (entities[entity][29] >= 256) {
                entities[entity][29] = 0;
                entities[entity][F_TRIGGER] = priority;
                entities[entity][27] = x;
                entities[entity][28] = y;
                entities[entity][23] = findHitBoxAt(x >> 8, y >> 8);
                gameFlags &= -513;
            }
        }

    }

    static void seekResource(String path, int index) {
        repeatCount[0] = 0;
        repeatValue[0] = 0;

        try {
            resourceStream = Me4Android.getResourceAsStream(game.getClass(), path);
            resourceReader = new DataInputStream(resourceStream);
            // the header holds a little-endian offset for each entry
            int headerPos = index << 2;
            resourceReader.skip(headerPos);
            int offset = resourceReader.read() | resourceReader.read() << 8 | resourceReader.read() << 16 | resourceReader.read() << 24;
            resourceReader.skip(offset - headerPos - 4);
        } catch (Exception e) {
        }

    }

    static final void drawSprite(Graphics g, int tile, int x, int y, int anchor) {
        int sheet = GameMenu.levelTable[GameMenu.slotIndex][2] + 33;
        if (tile < 0) {
            tile += 256;
        }

        if (tile >= 128) {
            // the high bit selects the mirrored frame
            tile -= 128;
            GameMain.sprites[sheet].drawFrame(g, x, y, tile, anchor | 1);
        } else {
            GameMain.sprites[sheet].drawFrame(g, x, y, tile, anchor);
        }

    }

    static void enqueueValue(short value, short flag) {
        queueValues[queueWrite] = value;
        queueFlags[queueWrite] = flag;
        queueWrite = queueWrite + 1 & 15;
    }

    static void updateTargets(boolean quiet) {
        int viewX = entities[playerIndex][F_X];
        int viewY = entities[playerIndex][F_Y];
        gameFlags &= -65537;
        bestDistance = nearestEnemyDistance = 99999;
        nearestNode = -1;
        // In state 2 the view point is moved out along the pushDirection angle, and pushDirection >> 6 selects
        // the quadrant whose far side stays hidden.
        if (entities[playerIndex][F_STATE] == 2) {
            int reach = GameMenu.unitTable[1][0];
            viewX += sine(pushDirection) * reach;
            viewY += reach * cosine(pushDirection);
        }

        for(int node = activeHead; node != -1; node = entities[node][F_NEXT]) {
            if (entities[node][F_TYPE] >= 3 && entities[node][F_TYPE] <= 5 && entities[node][F_STATE] != ST_DEAD) {
                if (!quiet) {
                    entities[node][F_FLAGS] &= -458753;
                }

                int dx = entities[node][F_X] - viewX >> 8;
                int dy = entities[node][F_Y] - viewY >> 8;
                int dist = dx * dx + dy * dy;
                entities[node][17] = dist >> 8;
                if (nearestEnemyDistance > entities[node][17]) {
                    nearestEnemyDistance = entities[node][17];
                }

                if (dist < 40000) {
                    boolean visible = true;
                    if (entities[playerIndex][F_STATE] == 2 && !quiet) {
                        switch (pushDirection >> 6) {
                            case 0:
                                if (entities[node][F_Y] < entities[playerIndex][F_Y]) {
                                    visible = false;
                                }
                                break;
                            case 1:
                                if (entities[node][F_X] > entities[playerIndex][F_X]) {
                                    visible = false;
                                }
                                break;
                            case 2:
                                if (entities[node][F_Y] > entities[playerIndex][F_Y]) {
                                    visible = false;
                                }
                                break;
                            case 3:
                                if (entities[node][F_X] < entities[playerIndex][F_X]) {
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
                        entities[node][F_FLAGS] |= 65536;
                        if (bestDistance > entities[node][17]) {
                            bestDistance = entities[node][17];
                            nearestNode = node;
                        }

                        if (!quiet) {
                            int angle = directionAngle(dx, dy);
                            int facing = entities[playerIndex][F_ANGLE] - angle & 255;
                            if (facing >= 224 || facing <= 32) {
                                entities[node][F_FLAGS] |= 131072;
                                if (entities[node][F_TYPE] != 5 && entities[node][17] < 3 && (gameFlags & 8192) == 0) {
                                    gameFlags |= 32;
                                }

                                if ((itemFlags & 8) != 0) {
                                    if (lastTargetIndex != node) {
                                        lockOnTimer = 0;
                                        lastTargetIndex = node;
                                    }

                                    if (lockOnTimer < 24) {
                                        ++lockOnTimer;
                                    } else {
                                        entities[playerIndex][14] = node;
                                        gameFlags |= 128;
                                    }
                                }
                            }

                            int looking = entities[node][F_ANGLE] - angle + 128 & 255;
                            if ((looking >= 216 || looking <= 40) && (gameFlags & 512) == 0) {
                                entities[node][F_FLAGS] |= 262144;
                                alertRaised = true;
                                gameFlags |= 65536;
                                gameFlags &= -33;
                            }
                        }
                    }
                }
            }
        }

        if (lastTargetIndex != -1 && (entities[lastTargetIndex][F_FLAGS] & 131072) == 0) {
            lastTargetIndex = -1;
            lockOnTimer = 0;
        }

    }

    static boolean checkContact(int entity, boolean ticking, boolean keep) {
        if ((entities[entity][F_FLAGS] & 128) != 0) {
            if (ticking && entities[entity][F_TIMER]++ >= 75) {
                entities[entity][F_TIMER] = 0;
                entities[entity][F_FLAGS] &= 0xefffff7f;
                markGroupFlags(entity, 16);
            }

            return false;
        } else {
            if ((entities[entity][F_FLAGS] & 268435456) != 0) {
                gameFlags |= 256;
                if ((GameMain.stage & 0x20a00) != 0 && entities[entity][F_TIMER]++ >= 32) {
                    entities[entity][F_TIMER] = 0;
                    entities[entity][F_FLAGS] |= 128;
                    markGroupFlags(entity, 8);
                    return true;
                }

                entities[entity][F_FLAGS] &= -268435457;
            } else if (!keep) {
                entities[entity][F_TIMER] = 0;
            }

            return false;
        }
    }

    static byte tileAt(int x, int y) {
        return tileFlags[tileIds[x >> 12][y >> 12] & 127];
    }

    static int distanceCost(int source, int angle, int target, int maxDistSq, int fov) {
        int dx = entities[target][F_X] - entities[source][F_X] >> 8;
        int dy = entities[target][F_Y] - entities[source][F_Y] >> 8;
        int x = entities[source][F_X];
        int y = entities[source][F_Y];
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
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static final void drawTileNeighbors(int entity) {
        int viewX = cameraX - cameraOffsetX;
        int viewY = cameraY - cameraOffsetY;
        int col = (entities[entity][F_X] >> 12) - 1;
        int row = (entities[entity][F_Y] >> 12) - 1;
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
                            drawSprite(graphics, overlay, (dx << 4) + baseX + (dx << 3), (dy << 4) + baseY + (dy << 3), 0);
                        }
                    } else if ((tileFlags[overlay & 0x7f] & 4) != 0) {
                        drawSprite(graphics, overlay, (dx << 4) + baseX + (dx << 3), (dy << 4) + baseY + (dy << 3), 0);
                    }
                }
            }
        }

    }

    // Alerts enemies (types 3..5) carrying the given mask bit that lie within the radius.
    static void alertInRange(int bit, int x, int y, int radius) {
        int radiusSq = radius * radius;
        for (int id = activeHead; id != -1; id = entities[id][F_NEXT]) {
            if (entities[id][F_TYPE] >= 3 && entities[id][F_TYPE] <= 5 && (entities[id][30] & 1 << bit) != 0) {
                int dx = entities[id][F_X] - x >> 8;
                int dy = entities[id][F_Y] - y >> 8;
                if (dx * dx + dy * dy <= radiusSq) {
                    addPriority(id, bit, x, y, 256);
                }
            }
        }
    }

    // Directions above 2 reuse row 1 mirrored.
    static void drawAnimLayer(int sprite, int x, int y, int column, int row, int direction) {
        if (direction > 2) {
            drawSpriteFrame(sprite, x, y, column, row + 1, 1);
        } else {
            drawSpriteFrame(sprite, x, y, column, row + direction, 0);
        }
    }

    // Steers the entity towards the next waypoint on its route; true once the goal is reached.
    static boolean moveToNode(int id, int goal, int speed) {
        byte next = routeTable[entities[id][21]][goal];
        int dx = nodeLinks[next][0] - (entities[id][F_X] >> 8);
        int dy = nodeLinks[next][1] - (entities[id][F_Y] >> 8);
        entities[id][F_ANGLE] = smoothAngle(entities[id][F_ANGLE], directionAngle(dx, dy), 2);
        moveWithCollision(id, speed, entities[id][F_ANGLE]);
        if (isInsideHitBox(entities[id][F_X] >> 8, entities[id][F_Y] >> 8, next)) {
            if (entities[id][F_TIMER] >= 10) {
                entities[id][21] = next;
                if (next == goal) {
                    return true;
                }
                entities[id][F_TIMER] = 0;
            }
        } else {
            entities[id][F_TIMER] = 0;
        }
        return false;
    }

    static void resetGameState() {
        GameMain.resetMusic();
        gameState = 0;
        GameMain.paused = true;
        levelFinished = 0;
        gameFlags = 0;
        animPhase = 0;
        lastViewCell = -1;
        elapsedTime = 0;
        pushDirection = -1;
        pushCounter = 0;
        peekDirection = 0;
        itemFlags = 0;
        cooldown = 0;
        hudSlide = 256;
        hitTimer = 0;
        letterboxLevel = 0;
        horizonOffset = -64;
        shakeTimer = 0;
        cameraMode = 0;
        spawnDelay = 30;
        endAfterDialog = false;
        blockedX = -1;
        blockedY = -1;
        lives = 4;
        bombs = 4;
        alarmTimer = 0;
        bestDistance = 99999;
        nearestEnemyDistance = 99999;
        alertRaised = false;
        activeCount = 0;
        lastTargetIndex = -1;
        lockOnTimer = 0;
        for (int i = 0; i < 3; i++) {
            targets[i][0] = -1;
        }
        for (int i = 0; i < 8; i++) {
            regions[i][0] = -1;
        }
        loadLevel();
        playerIndex = 0;
        cameraTargetX = -1;
        cameraTargetY = -1;
        updateCamera();
        centerOnPlayer();
        drawPanels();
        drawTiles();
        for (int i = 0; i < 32; i++) {
            particles[i * 8 + 1] = 0;
        }
        GameMain.stopMusic();
        GameMain.view.clearKeys();
        runScript();
        gameState = 0;
    }

    // Unlinks the entity from the active list; grouped entities go to the dead list.
    static void removeEntity(int id) {
        if (id != activeHead) {
            for (int prev = activeHead; prev != -1; prev = entities[prev][F_NEXT]) {
                if (entities[prev][F_NEXT] == id) {
                    entities[prev][F_NEXT] = entities[id][F_NEXT];
                    break;
                }
            }
        } else {
            activeHead = entities[id][F_NEXT];
        }
        if (entities[id][13] == 0) {
            entities[id][F_NEXT] = freeHead;
            freeHead = id;
        } else {
            retireEntity(id);
        }
    }

    static void damageNearbySprites(int x, int y) {
        GameMain.playSound(3);
        int id = activeHead;
        while (id != -1) {
            if (id == playerIndex && (gameFlags & 0x1000) != 0) {
                id = entities[id][F_NEXT];
                continue;
            }
            if ((entities[id][F_FLAGS] & 0x2001) == 0) {
                int dx = entities[id][F_X] - x >> 8;
                int dy = entities[id][F_Y] - y >> 8;
                int angle = directionOf(dx, dy) << 5;
                if (dx * dx + dy * dy < 1000) {
                    damageEntity(id, 4000);
                    if (entities[id][F_TYPE] <= 5) {
                        entities[id][F_PUSH_SPEED] = 10;
                        entities[id][32] = angle;
                    }
                }
            }
            id = entities[id][F_NEXT];
        }
    }

    // Brings the entity's speed towards the target; braking is twice as fast as accelerating.
    static void approachSpeed(int id, int target, int accel) {
        if (entities[id][7] != target) {
            if (target >= 0) {
                if (entities[id][7] > target) {
                    entities[id][7] -= accel << 1;
                    if (entities[id][7] < 0) {
                        entities[id][7] = 0;
                    }
                } else {
                    entities[id][7] += accel;
                    if (entities[id][7] > target) {
                        entities[id][7] = target;
                    }
                }
            } else if (entities[id][7] < target) {
                entities[id][7] += accel << 1;
                if (entities[id][7] > 0) {
                    entities[id][7] = 0;
                }
            } else {
                entities[id][7] -= accel;
                if (entities[id][7] < target) {
                    entities[id][7] = target;
                }
            }
        }
    }

    static void drawAnimated(int id, int sprite, int x, int y, int direction) {
        if ((entities[id][F_FLAGS] & 0x100000) != 0) {
            if ((entities[id][F_FLAGS] & 0x100) != 0 && sprite != 12) {
                drawAnimLayer(sprite, x, y, (animPhase >> 1) % 6, 3, direction);
            } else {
                drawAnimLayer(sprite, x, y, (animPhase >> 1) % 6, 0, direction);
            }
        } else {
            drawAnimLayer(sprite, x, y, 0, 0, direction);
        }
    }

    static void drawSpriteFrame(int sprite, int x, int y, int column, int row, int transform) {
        if (GameMain.sprites[sprite] != null) {
            int frame = GameMenu.spriteData[(sprite << 2) + 1] * row + column;
            GameMain.sprites[sprite].drawFrame(graphics, x, y, frame, transform);
        }
    }

    static void loadLevelResources() {
        releaseLevelSprites();
        levelResource = GameMenu.levelTable[GameMenu.slotIndex][2] + 33;
        GameMain.loadSprite(levelResource);
        GameScreen2.collectGarbage();
    }

    // Moves the entity to the dead list; frees its group once no member is left alive.
    static void retireEntity(int id) {
        int group = entities[id][13];
        // The entity goes onto the dead list before markGroupFlags runs, so the dead-list scan there
        // sees it with flag 1 already set.
        entities[id][F_NEXT] = deadHead;
        deadHead = id;
        markGroupFlags(id, 1);
        for (int other = activeHead; other != -1; other = entities[other][F_NEXT]) {
            if (entities[other][13] == group) {
                return;
            }
        }
        for (int other = idleHead; other != -1; other = entities[other][F_NEXT]) {
            if (entities[other][13] == group) {
                return;
            }
        }
        releaseGroup(group);
    }

    static void damageEntity(int id, int amount) {
        if ((entities[id][F_FLAGS] & 0x2001) == 0) {
            entities[id][11] -= amount;
            if ((GameMain.unlockedMask & 2) != 0 && entities[id][F_TYPE] == 1) {
                entities[id][11] += amount;
            }
            if (entities[id][11] <= 0) {
                entities[id][F_FLAGS] |= 0x20000000;
                entities[id][F_PUSH_SPEED] = 0;
                switch (entities[id][F_TYPE]) {
                    case 1:
                        destroyEntity(id);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        destroyEntity(id);
                        break;
                    default:
                        entities[id][F_FLAGS] |= 1;
                        break;
                }
            }
        }
    }

    // Moves the entity along the angle with wall sliding; returns true when blocked.
    static boolean moveWithCollision(int id, int distance, int angle) {
        int x = entities[id][F_X];
        int y = entities[id][F_Y];
        int radius = GameMenu.unitTable[entities[id][F_TYPE]][0] << 8;
        boolean blocked;
        if (distance == 0) {
            blocked = false;
        } else {
            if (distance < 0) {
                distance = -distance;
                angle = angle + 128 & 0xff;
            }
            // long moves are done in steps of at most 2048
            if (distance > 2048) {
                if (moveWithCollision(id, 2048, angle)) {
                    return true;
                }
                x = entities[id][F_X];
                y = entities[id][F_Y];
                distance -= 2048;
            }
            int stepX = sine(angle) * distance;
            int stepY = cosine(angle) * distance;
            int newX = x + (stepX >> 8);
            int edgeX;
            if (stepX > 0) {
                edgeX = newX + radius;
                if (edgeX >= worldWidth) {
                    edgeX = entities[id][F_X];
                    newX = edgeX;
                }
            } else {
                edgeX = newX - radius;
                if (edgeX < 0) {
                    edgeX = entities[id][F_X];
                    newX = edgeX;
                }
            }
            if ((tileAt(edgeX, y) & 1) != 0) {
                newX = entities[id][F_X];
                blocked = true;
            } else {
                int slide;
                if ((tileAt(edgeX, y + radius + 512) & 1) != 0) {
                    slide = -512;
                } else {
                    slide = 0;
                }
                y += (tileAt(edgeX, y - radius) & 1) != 0 ? slide + 512 : slide;
                blocked = false;
            }
            int newY = y + (stepY >> 8);
            int edgeY;
            if (stepY > 0) {
                edgeY = newY + radius + 512;
                if (edgeY >= worldHeight) {
                    edgeY = entities[id][F_Y];
                    newY = edgeY;
                }
            } else {
                edgeY = newY - radius;
                if (edgeY < 0) {
                    edgeY = entities[id][F_Y];
                    newY = edgeY;
                }
            }
            if ((tileAt(newX, edgeY) & 1) != 0) {
                newY = entities[id][F_Y];
                blocked = true;
            } else {
                int slide;
                if ((tileAt(newX + radius, edgeY) & 1) != 0) {
                    slide = -512;
                } else {
                    slide = 0;
                }
                newX = ((tileAt(newX - radius, edgeY) & 1) != 0 ? slide + 512 : slide) + newX;
            }
            entities[id][F_X] = newX;
            entities[id][F_Y] = newY;
            entities[id][F_FLAGS] |= 0x100000;
            if (blocked) {
                entities[id][F_FLAGS] |= 0x8000;
            }
        }
        return blocked;
    }

    // Turns an 8-bit angle part of the way towards the target angle.
    static int smoothAngle(int current, int target, int shift) {
        int diff = current - target;
        int limit = 1 << shift;
        if (diff < -limit || diff > limit) {
            if (diff > 128) {
                target += 256;
            }
            target = ((diff < -128 ? target - 256 : target) >> shift) + (current - (current >> shift)) & 0xff;
        }
        return target;
    }

    static void releaseLevelSprites() {
        for (int i = 33; i < 42; i++) {
            GameMain.clearSprite(i);
        }
    }

    // Moves every dead entity of the group back to the free list.
    static void releaseGroup(int group) {
        int next;
        for (int id = deadHead; id != -1; id = next) {
            next = entities[id][F_NEXT];
            if (entities[id][13] == group) {
                if (id != deadHead) {
                    for (int prev = deadHead; prev != -1; prev = entities[prev][F_NEXT]) {
                        if (entities[prev][F_NEXT] == id) {
                            entities[prev][F_NEXT] = entities[id][F_NEXT];
                            break;
                        }
                    }
                } else {
                    deadHead = entities[id][F_NEXT];
                }
                entities[id][F_NEXT] = freeHead;
                freeHead = id;
            }
        }
    }

    // Sets the flag on the entity and its group; the group's second word gets it once all members have it.
    static void markGroupFlags(int id, int flag) {
        int group = entities[id][13];
        boolean allFlagged = true;
        // Group 0 is ignored, and checkTriggers is not called for it.
        if (group != 0) {
            entities[id][18] |= flag;
            groupFlags[group][0] |= flag;
            groupEventX = entities[id][F_X];
            groupEventY = entities[id][F_Y];
            for (int other = activeHead; other != -1; other = entities[other][F_NEXT]) {
                if (entities[other][13] == group && (entities[other][18] & flag) == 0) {
                    allFlagged = false;
                    break;
                }
            }
            if (allFlagged) {
                for (int other = idleHead; other != -1; other = entities[other][F_NEXT]) {
                    if (entities[other][13] == group && (entities[other][18] & flag) == 0) {
                        allFlagged = false;
                        break;
                    }
                }
            }
            if (allFlagged) {
                for (int other = deadHead; other != -1; other = entities[other][F_NEXT]) {
                    if (entities[other][13] == group && (entities[other][18] & flag) == 0) {
                        allFlagged = false;
                        break;
                    }
                }
            }
            if (allFlagged) {
                groupFlags[group][1] |= flag;
            }
            checkTriggers();
        }
    }

    static int directionAngle(int dx, int dy) {
        return atan2(dy, dx);
    }

    static void updateFrame() {
        GameMain.needsRedraw = true;
        gameFlags &= ~0x2000;
        // animPhase stops while the text state 2 is shown.
        if (gameState != 2) {
            animPhase++;
        }
        if (gameState == 2) {
            MenuScreen.scrollBy(4, false, 16388, 1048584);
            if (MenuScreen.scrollOffset < MenuScreen.scrollMax) {
                if (GameScreen.leftAction == 4) {
                    GameMain.view.showActions(5, -1, -1);
                }
            } else if (GameScreen.leftAction == 5) {
                GameMain.view.showActions(4, -1, -1);
            }
            if ((GameMain.phase & 0x20a00) != 0 && System.currentTimeMillis() - stateStartTime >= 500L) {
                if (MenuScreen.scrollOffset < MenuScreen.scrollMax) {
                    MenuScreen.scrollOffset += hudHeight - 24;
                    if (MenuScreen.scrollOffset > MenuScreen.scrollMax) {
                        MenuScreen.scrollOffset = MenuScreen.scrollMax;
                    }
                } else {
                    GameMain.playSound(1);
                    gameState = previousState;
                    GameMain.view.showActions(-1, 10, 40);
                    waitFlags |= 8;
                    if (endAfterDialog) {
                        GameMain.paused = false;
                        GameMain.startMusic(0);
                        MenuScreen.enterState(2, -1);
                        GameMain.state = 4;
                        levelFinished = 1;
                    }
                }
            }
        } else {
            if (gameState == 6) {
                if ((GameMain.phase & 0x20a00) == 0) {
                    return;
                }
                GameMain.view.showActions(-1, 10, 40);
                gameState = previousState;
            }
            runScript();
            countEntities();
            if (!frozen) {
                updateCamera();
            }
            cameraOffsetX = 0;
            cameraOffsetY = 0;
            if (shakeTimer > 0) {
                shakeTimer--;
                if ((shakeTimer & 1) == 0) {
                    cameraOffsetY = shakeTimer;
                } else {
                    cameraOffsetX = shakeTimer;
                }
            }
            if ((gameFlags & 0x10) != 0) {
                if ((animPhase & 1) == 0) {
                    cameraOffsetY = 2;
                } else {
                    cameraOffsetX = 2;
                }
            }
            if (gameState == 0 && !frozen) {
                elapsedTime += GameMain.elapsedMs;
                updateEntities();
                updatePlayer();
            }
            drawPanels();
            if (MenuScreen.menuState == 30) {
                if ((GameMain.phase & 0x400) != 0) {
                    MenuScreen.enterState(26, 4);
                    game.pauseGame(true);
                }
            }
        }
    }

    static void updateHealthBar(int id) {
        if ((gameFlags & 0x100) != 0 && entities[id][F_TIMER] != 0 && (entities[id][F_FLAGS] & 0x10000000) != 0) {
            int x = (entities[id][F_X] >> 8) + (entities[id][F_X] >> 9) - cameraX - 32;
            int y = (entities[id][F_Y] >> 8) + (entities[id][F_Y] >> 9) - cameraY - 64;
            healthBarWidth = entities[id][F_TIMER] * 64 / 32;
            healthBarX = x;
            healthBarY = y;
        }
    }

    static void showEffect(int type, int x, int y) {
        int duration = 16;
        switch (type) {
            case 0:
                particles[eventWriteIndex + 4] = randomBytes[randomIndex++ & 0xff] & 7;
                break;
            case 1:
            case 2:
            case 3:
                duration = 20;
                break;
            case 4:
                x = ((randomBytes[randomIndex++ & 0xff] & 7) - 3 << 8) + x;
                duration = 16 + (randomBytes[randomIndex++ & 0xff] & 7);
                break;
            case 5:
            case 6:
                duration = 999;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                particles[eventWriteIndex + 4] = randomBytes[randomIndex++ & 0xff] & 7;
                break;
            default:
                break;
        }
        particles[eventWriteIndex] = type;
        particles[eventWriteIndex + 1] = duration;
        particles[eventWriteIndex + 2] = x;
        particles[eventWriteIndex + 3] = y;
        eventWriteIndex = eventWriteIndex + 8 & 0xff;
    }

    // Angle of the vector as an 8-bit value, built from octant and ratio.
    static int atan2(int y, int x) {
        int absY = Math.abs(y);
        int absX = Math.abs(x);
        int angle;
        if (y == 0 && x == 0) {
            angle = 0;
        } else {
            int fraction;
            int base;
            if (y < 0) {
                if (x > 0) {
                    if (absY < absX) {
                        fraction = 256 - divideFixed(absY, absX);
                        base = 256;
                    } else {
                        fraction = divideFixed(absX, absY);
                        base = 0;
                    }
                } else if (absY < absX) {
                    fraction = divideFixed(absY, absX);
                    base = 1536;
                } else {
                    fraction = 256 - divideFixed(absX, absY);
                    base = 1792;
                }
            } else if (x > 0) {
                if (absY < absX) {
                    fraction = divideFixed(absY, absX);
                    base = 512;
                } else {
                    fraction = 256 - divideFixed(absX, absY);
                    base = 768;
                }
            } else if (absY < absX) {
                fraction = 256 - divideFixed(absY, absX);
                base = 1280;
            } else {
                fraction = divideFixed(absX, absY);
                base = 1024;
            }
            angle = (fraction + base) * 32 >> 8 & 0xff;
        }
        return angle;
    }

    static void renderFrame() {
        healthBarX = -1;

        rebuildBuckets();

        drawBackBuffer();
        renderObjects();
        renderParticles();

        drawHud();

        // 状态条：只有上面的绘制过程设置了 healthBarX 才绘制
        if (healthBarX != -1) {
            if (healthBarY < 20) {
                healthBarY = 20;
            }
            graphics.setColor(0xFF0000);
            graphics.fillRect(healthBarX, healthBarY, healthBarWidth, 8);
            graphics.setColor(0xFFFFFF);
            // The outline is always 64 wide, while the fill uses healthBarWidth.
            graphics.drawRect(healthBarX, healthBarY, 64, 8);
        }

        if ((gameFlags & 1) == 0) {
            drawTargetMarkers();

            if (gameState != 2 && scriptTarget != -1) {
                drawHudAt(scriptTarget);
            }

            // 模式 2：绘制带边框的文本框，内容可滚动
            if (gameState == 2) {
                setClipToScreen();
                graphics.setColor(0x000000);
                graphics.fillRect(hudX, hudY, hudWidth + 6, hudHeight);
                graphics.setColor(0x607060);
                graphics.drawRect(hudX + 2, hudY + 2,
                                 hudWidth - 4 + 6, hudHeight - 4);
                graphics.setClip(hudX + 5, hudY + 14,
                                 hudWidth - 10, hudHeight - 24);
                short textId = messageId;
                int textWidth = hudWidth - 20;
                int textX = hudX + 5;
                int textY = hudY + 14;
                MenuScreen.layoutText(0, textId, 0, textWidth, textX, textY - MenuScreen.scrollOffset, 20);
                if (MenuScreen.scrollMax != 0) {
                    setClipToScreen();
                    MenuScreen.drawScrollBar(screenWidth - 10, hudY + 14, hudHeight - 24, true);
                    GameMain.setTouchArea(0, screenWidth - 10, hudY + 14,
                                    hudHeight - 24, 12);
                }
            } else {
                GameMain.clearTouchArea(0);
            }
        }
    }

    static void turnTo(int direction) {
        int goal = findNearestNode(playerIndex, direction, 500, 40, 3, 4);
        if (goal == -1) {
            // 没有目标：沿给定方向推动
            entities[playerIndex][F_PUSH_SPEED] = 7;
            entities[playerIndex][32] = direction;
        } else {
            int angle = directionAngle(entities[goal][F_X] - entities[playerIndex][F_X],
            			   entities[goal][F_Y] - entities[playerIndex][F_Y]);
            entities[playerIndex][F_ANGLE] = angle;
            entities[playerIndex][F_STATE] = ST_PURSUE;
            entities[playerIndex][F_PUSH_SPEED] = 8;
            entities[playerIndex][F_TIMER] = 0;
            entities[playerIndex][32] = entities[playerIndex][F_ANGLE];
        }
    }

    /** 判断点 (tx, ty) 是否落在第 i 个命中框内（中心 ± 范围）。 */
    static boolean isInsideHitBox(int tx, int ty, int i) {
        short hx = nodeLinks[i][HB_X];
        short hy = nodeLinks[i][HB_Y];
        short hw = nodeLinks[i][HB_RANGE];
        short hh = nodeLinks[i][HB_HEIGHT];
        if (tx < hx - hw || tx > hx + hw) return false;
        if (ty < hy - hh || ty > hy + hh) return false;
        return true;
    }

    /** 定点除法，除数为 0 时按 1 处理。 */
    static int divideFixed(int numerator, int denominator) {
        return (int) ((((long) numerator << FIXED_SHIFT)) / ((denominator == 0) ? 1 : denominator));
    }

    // 按屏幕 Y 坐标把实体分配到绘制桶
    static void rebuildBuckets() {
        for (int i = 0; i < NUM_BUCKETS; i++) {
            bucketHeads[i] = BUCKET_END;
        }

        for (int i = activeHead; i != -1; i = entities[i][F_NEXT]) {
            int bin = ((entities[i][F_Y] >> FIXED_SHIFT) - cameraY - GameMenu.unitTable[entities[i][F_TYPE]][3]) >> BUCKET_BITS;
            if (bin < 0) bin = 0;
            if (bin >= NUM_BUCKETS) bin = NUM_BUCKETS - 1;
            if ((entities[i][F_FLAGS] & 8) != 0) {
                bin = 0;
            } else if ((entities[i][F_FLAGS] & 0x10) != 0) {
                bin = NUM_BUCKETS - 1;
            }

            entities[i][F_BUCKET_NEXT] = bucketHeads[bin];
            bucketHeads[bin] = (byte) i;
        }
    }

    static void updateEntity(int idx) {
        int oldState = entities[idx][F_STATE];
        int enemyKind = entities[idx][F_TYPE] - 3;
        int minRange = (enemyKind == 0) ? 20 : 8;

        entities[idx][F_FLAGS] &= 0x3fef7fef;

        if ((entities[idx][F_FLAGS] & 0x10000) == 0)
            entities[idx][35]++;
        else
            entities[idx][35] = 0;

        if ((entities[idx][F_FLAGS] & 0x40000) != 0)
            addPriority(idx, 7, entities[playerIndex][F_X], entities[playerIndex][F_Y], 64);

        if (entities[idx][F_PUSH_SPEED] > 0) {
            moveWithCollision(idx, entities[idx][F_PUSH_SPEED] << FIXED_SHIFT, entities[idx][32]);
            entities[idx][F_PUSH_SPEED] -= 3;
        }

        // 新的触发值：按当前状态查行为表执行一次动作
        if (entities[idx][F_TRIGGER] != -1) {
            if (entities[idx][F_TRIGGER] > entities[idx][F_APPLIED]) {
                entities[idx][F_APPLIED] = entities[idx][F_TRIGGER];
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
                            alertInRange(4, entities[idx][F_X], entities[idx][F_Y], 40000);
                            if ((gameFlags & 0x200) == 0 && entities[playerIndex][F_STATE] == ST_IDLE)
                                entities[playerIndex][F_STATE] = ST_PATROL;
                            break;
                        case 3:
                            if (entities[idx][F_STATE] != ST_INVESTIGATE)
                                entities[idx][F_STATE] = ST_INVESTIGATE;
                            break;
                        case 4:
                            if (entities[idx][F_STATE] != ST_SEARCH)
                                entities[idx][F_STATE] = ST_SEARCH;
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
                findNearestPath(idx);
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

                int hitBox = findHitBoxAt(
                        entities[idx][F_X] >> FIXED_SHIFT,
                        entities[idx][F_Y] >> FIXED_SHIFT);
                if (hitBox != -1) {
                    entities[idx][21] = hitBox;
                    entities[idx][22] = hitBox;
                }

                // 第 23–26 位选择下一个机动状态，第 27 位换成其后一个状态
                if ((entities[idx][F_FLAGS] & 0xf800000) != 0) {
                    if ((entities[idx][F_FLAGS] & 0x800000) != 0)
                        entities[idx][F_STATE] = ST_TURN_CCW;
                    else if ((entities[idx][F_FLAGS] & 0x1000000) != 0)
                        entities[idx][F_STATE] = ST_ATTACK;
                    else if ((entities[idx][F_FLAGS] & 0x2000000) != 0)
                        entities[idx][F_STATE] = ST_GLANCE_TURN;
                    else if ((entities[idx][F_FLAGS] & 0x4000000) != 0)
                        entities[idx][F_STATE] = ST_GLANCE;

                    if ((entities[idx][F_FLAGS] & 0x8000000) != 0)
                        entities[idx][F_STATE]++;

                    entities[idx][F_FLAGS] &= 0xf07fffff;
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

            case ST_GLANCE_TURN:
                if (entities[idx][F_TIMER] >= 12) {
                    if (entities[idx][F_TIMER] >= 20) {
                        entities[idx][F_STATE] = ST_MOVE;
                    } else {
                        entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + 16) & 0xFF;
                    }
                } else {
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + deltaTable[entities[idx][F_TIMER] << 1] * 2)
                            & 0xFF;
                }
                break;

            case ST_LOOK_TURN:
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

            case ST_GLANCE:
                if (entities[idx][F_TIMER] >= 12) {
                    entities[idx][F_STATE] = ST_MOVE;
                } else {
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + deltaTable[entities[idx][F_TIMER] << 1] * 2)
                            & 0xFF;
                }
                break;

            case ST_LOOK:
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
                    entities[idx][F_TIMER] = 0;
                    // Enters state 19 only while field 17 is strictly between minRange and 30, for
                    // example 21..29 for kind 0. State 19 leaves only outside minRange..30
                    // inclusive, so the edges don't flip back and forth.
                    if (enemyKind != 2
                            && entities[idx][17] < 30
                            && entities[idx][17] > minRange) {
                        entities[idx][F_STATE] = 19;
                        break;
                    }
                } else {
                    int dx = (entities[idx][F_X] - entities[idx][27]) >> FIXED_SHIFT;
                    int dy = (entities[idx][F_Y] - entities[idx][28]) >> FIXED_SHIFT;
                    if (dx * dx + dy * dy < 100 || entities[idx][F_TIMER] > 128) {
                        entities[idx][F_STATE] = ST_SEARCH;
                        entities[idx][F_APPLIED] = 0;
                    }
                }

                entities[idx][F_ANGLE] = smoothAngle(entities[idx][F_ANGLE],
                        directionAngle(entities[idx][27] - entities[idx][F_X],
                                     entities[idx][28] - entities[idx][F_Y]),
                        2);

                if (enemyKind == 2) {
                    if (entities[idx][17] > 4) {
                        moveWithCollision(idx, 648, entities[idx][F_ANGLE]);
                    } else if (entities[playerIndex][F_STATE] != ST_DEAD) {
                        damageEntity(playerIndex, 4);
                    }
                } else {
                    moveWithCollision(idx, 896, entities[idx][F_ANGLE]);
                }
                int hitBox = findHitBoxAt(entities[idx][F_X] >> FIXED_SHIFT,
                        entities[idx][F_Y] >> FIXED_SHIFT);
                if (hitBox != -1) {
                    entities[idx][21] = hitBox;
                }
                break;
            }

            case ST_SEARCH:
                if (entities[idx][F_TIMER] >= 24) {
                    entities[idx][F_STATE] = 13;
                } else {
                    entities[idx][F_ANGLE] = (entities[idx][F_ANGLE] + deltaTable[entities[idx][F_TIMER]]) & 0xFF;
                }
                break;

            case 13:
                if (moveToNode(idx, entities[idx][22], 512)) {
                    if (entities[idx][19] != -1) {
                        entities[idx][F_STATE] = ST_MOVE;
                        break;
                    }
                    entities[idx][F_STATE] = ST_IDLE;
                }
                break;

            case ST_INVESTIGATE:
                if (moveToNode(idx, entities[idx][23], 896)) {
                    entities[idx][F_STATE] = ST_SEARCH;
                    entities[idx][F_APPLIED] = 0;
                }
                break;

            case ST_FIGHT:
                // Set on every update spent in ST_FIGHT, ST_LUNGE or ST_STAGGER; this class never
                // clears it.
                gameFlags |= 0x2000;
                // There is no break here: the code below still runs and may replace state 11 with
                // ST_LUNGE.
                if (entities[idx][17] > 6) {
                    entities[idx][F_STATE] = 11;
                }
                entities[idx][F_ANGLE] =
                    smoothAngle(entities[idx][F_ANGLE],
                              directionAngle(entities[playerIndex][F_X] - entities[idx][F_X],
                                           entities[playerIndex][F_Y] - entities[idx][F_Y]),
                              2);
                if ((entities[idx][F_TIMER] & 0x07) >= (randomBytes[randomIndex++ & 0xFF] & 0x07)) {
                    if (entities[idx][17] > 3) {
                        moveWithCollision(idx, 1536, entities[idx][F_ANGLE]);
                        break;
                    }
                    entities[idx][F_ANGLE] =
                        directionAngle(entities[playerIndex][F_X] - entities[idx][F_X],
                                     entities[playerIndex][F_Y] - entities[idx][F_Y]);
                    entities[idx][F_STATE] = ST_LUNGE;
                    break;
                }
                if (entities[playerIndex][F_STATE] == ST_PURSUE &&
                        (randomBytes[randomIndex++ & 0xFF] & 0x03) == 0) {
                    if ((randomBytes[randomIndex++ & 0xFF] & 0x01) == 0) {
                        moveWithCollision(idx, 3072, entities[idx][F_ANGLE] + 64 & 0xFF);
                        break;
                    }
                    moveWithCollision(idx, 3072, entities[idx][F_ANGLE] - 64 & 0xFF);
                }
                break;

            case ST_LUNGE:
                gameFlags |= 0x2000;
                // Timer 8 starts a push of 8, 5 and 2 px; timer 10 goes back to ST_FIGHT.
                if (entities[idx][F_TIMER] == 8) {
                    entities[idx][F_PUSH_SPEED] = 8;
                    entities[idx][32] = entities[idx][F_ANGLE];
                    break;
                }
                if (entities[idx][F_TIMER] >= 10) {
                    entities[idx][F_STATE] = ST_FIGHT;
                }
                break;

            case ST_STAGGER:
                gameFlags |= 0x2000;
                if (entities[idx][F_TIMER] < 5 && (randomBytes[randomIndex++ & 0xFF] & 0x07) != 0) {
                    break;
                }
                entities[idx][F_STATE] = ST_FIGHT;
                break;

            case 19:
                if (entities[idx][17] > 30
                        || entities[idx][17] < minRange
                        || (entities[idx][F_FLAGS] & 0x40000) == 0)
                    entities[idx][F_STATE] = 11;
                if (entities[idx][F_TIMER] > 20 && (entities[idx][F_TIMER] & 0x07) == 0) {
                    damageEntity(playerIndex, 64);
                    GameMain.playSound(5);
                    entities[idx][F_FLAGS] |= 0x80000000;
                }
                break;

            case ST_DEAD:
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

        decayStun(idx);

        switch (enemyKind) {

            case 0:
            case 1:
                // 发现玩家且距离近时转入近战，并让玩家进入状态 3
                if ((entities[idx][F_FLAGS] & 0x40000) != 0
                        && entities[idx][F_STATE] != ST_FIGHT
                        && entities[idx][F_STATE] != ST_STAGGER
                        && entities[idx][F_STATE] != ST_LUNGE
                        && entities[idx][F_STATE] != ST_DEAD
                        && entities[idx][17] < 5) {
                    entities[idx][F_STATE] = ST_FIGHT;
                    entities[idx][F_TIMER] = 0;
                    if (entities[playerIndex][F_STATE] != ST_ATTACK
                            && entities[playerIndex][F_STATE] != ST_DEAD) {
                        entities[playerIndex][F_STATE] = ST_ATTACK;
                        entities[playerIndex][F_ANGLE] =
                                entities[idx][F_ANGLE] + 0x80 & 0xFF;
                    }
                }
                break;

            case 2:
                if (entities[idx][F_STATE] == 11
                        && entities[playerIndex][F_STATE] != ST_DEAD) {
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

        // Field 8 keeps counting unless the entity is in ST_DEAD, where it is capped at 2
        // above.
        if (entities[idx][F_STATE] != ST_DEAD) {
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
        if (absX < (absY >> 2)) {
            dir = 0;
        } else if (absY < (absX >> 2)) {
            dir = 2;
        }
        if (dy > 0) dir = 4 - dir;
        if (dx < 0) dir = 8 - dir;
        return dir & 0x07;
    }

    static void createOffscreenBuffer() {
        visibleCols = screenWidth / TILE_W + 2;
        visibleRows = screenHeight / TILE_H + 2;
        imageWidth = visibleCols * TILE_W;
        imageHeight = visibleRows * TILE_H;

        backBuffer = Image.createImage(imageWidth, imageHeight);
        offScreen = backBuffer.getGraphics();
    }

    // 选出起点离实体最近的路线，并从路线开头走
    static void findNearestPath(int idx) {
        int bestDist = 99999;
        for (int w = 0; w < pathCount; w++) {
            int dx = pathNodes[w][0][0] - (entities[idx][F_X] >> FIXED_SHIFT);
            int dy = pathNodes[w][0][1] - (entities[idx][F_Y] >> FIXED_SHIFT);
            int dist = dx * dx + dy * dy;
            if (dist < bestDist) {
                entities[idx][19] = w;
                bestDist = dist;
            }
        }
        entities[idx][20] = 0;
    }

    static int findHitBoxAt(int x, int y) {
        for (int i = 0; i < nodeCount; i++) {
            if (isInsideHitBox(x, y, i)) {
                return i;
            }
        }
        return -1;
    }

  static void drawBackBuffer() {
    if (backBuffer == null) {
      createOffscreenBuffer();
    }
    int dx = imageWidth - cameraX % imageWidth;
    int dy = imageHeight - cameraY % imageHeight;
    int px = dx + cameraOffsetX;
    int py = dy + cameraOffsetY;
    setClipToScreen();
    // the wrapped buffer is drawn once per corner anchor
    graphics.drawImage(backBuffer, px, py, 20);
    graphics.drawImage(backBuffer, px, py, 24);
    graphics.drawImage(backBuffer, px, py, 36);
    graphics.drawImage(backBuffer, px, py, 40);
  }

  static void fireFromSprite(int spriteIdx) {
    // Firing happens only on every fourth frame, and bit 2048 of gameFlags blocks it.
    if (((gameFlags & 2048) != 0) || (((animPhase & 3) != 0))) {
      return;
    }
    int direction = entities[spriteIdx][F_ANGLE];
    int angle;
    if ((animPhase & 4) == 0) {
      angle = (direction + 64) & 0xFF;
    } else {
      angle = (direction - 64) & 0xFF;
    }
    direction += 32;
    direction &= 0xFF;
    int x = entities[spriteIdx][F_X] + (sine(angle) << 2);
    int y = entities[spriteIdx][F_Y];
    y = y + (cosine(angle) << 2);
    int proj = allocNode(50, x, y);
    entities[proj][6] = direction >> 6;
    entities[proj][14] = spriteIdx;
  }

  static void drawTiles() {
    int tx = scrollX / TILE_W;
    int ty = scrollY / TILE_H;
    int startPx = scrollX % imageWidth;
    int startPy = scrollY % imageHeight;
    int py;
    int curTy;
    for (int i = 0; i < visibleCols; ++i) {
      py = startPy;
      curTy = ty;
      for (int j = 0; j < visibleRows; ++j) {
        drawTileCell(tx, curTy, startPx, py);
        py += TILE_H;
        py %= imageHeight;
        if (curTy < mapHeight - 1) {
          ++curTy;
        }
      }
      startPx += TILE_W;
      startPx %= imageWidth;
      if (tx < mapCols - 1) {
        ++tx;
      }
    }
  }

  static void spawnEffect(int spriteIdx) {
    if (((animPhase & 3) != 0) || entities[spriteIdx][35] != 0) {
      return;
    }
    int angle = entities[spriteIdx][F_ANGLE];
    int vx = sine(angle) << 2;
    int vy = cosine(angle) << 2;
    int proj = allocNode(51, entities[spriteIdx][F_X] + (vx * 3), entities[spriteIdx][F_Y] + (vy * 3));
    entities[proj][15] = vx;
    entities[proj][16] = vy;
  }
 
  static void scrollTiles() {
    if (backBuffer == null) {
      createOffscreenBuffer();
    }
    while (cameraX / TILE_W > scrollX / TILE_W) {
      int tx = scrollX / TILE_W + visibleCols;
      int ty = scrollY / TILE_H;
      int px = scrollX % imageWidth;
      int py = scrollY % imageHeight;
      if (tx >= mapCols) {
        break;
      }
      for (int i = 0; i < visibleRows; ++i) {
        drawTileCell(tx, ty, px, py);
        py += TILE_H;
        py %= imageHeight;
        if (++ty >= mapHeight) {
          break;
        }
      }
      scrollX += TILE_W;
    }
    while (cameraX / TILE_W < scrollX / TILE_W) {
      int tx = scrollX / TILE_W - 1;
      int ty = scrollY / TILE_H;
      int px = (scrollX + imageWidth - TILE_W) % imageWidth;
      int py = scrollY % imageHeight;
      if (tx < 0) {
        break;
      }
      for (int i = 0; i < visibleRows; ++i) {
        drawTileCell(tx, ty, px, py);
        py += TILE_H;
        py %= imageHeight;
        if (++ty >= mapHeight) {
          break;
        }
      }
      scrollX -= TILE_W;
    }
    while (cameraY / TILE_H > scrollY / TILE_H) {
      int ty = scrollY / TILE_H + visibleRows;
      int tx = scrollX / TILE_W;
      int py = scrollY % imageHeight;
      int px = scrollX % imageWidth;
      if (ty >= mapHeight) {
        break;
      }
      for (int i = 0; i < visibleCols; ++i) {
        drawTileCell(tx, ty, px, py);
        px += TILE_W;
        px %= imageWidth;
        if (++tx >= mapCols) {
          break;
        }
      }
      scrollY += TILE_H;
    }
    while (cameraY / TILE_H < scrollY / TILE_H) {
      int ty = scrollY / TILE_H - 1;
      int tx = scrollX / TILE_W;
      int py = (scrollY + imageHeight - TILE_H) % imageHeight;
      int px = scrollX % imageWidth;
      if (ty < 0) {
        break;
      }
      for (int i = 0; i < visibleCols; ++i) {
        drawTileCell(tx, ty, px, py);
        px += TILE_W;
        px %= imageWidth;
        if (++tx >= mapCols) {
          break;
        }
      }
      scrollY -= TILE_H;
    }
  }

  static void decayStun(int spriteIdx) {
    if (entities[spriteIdx][29] <= 0) {
      return;
    }
    entities[spriteIdx][29] -= 16;
    if (entities[spriteIdx][29] <= 0) {
      entities[spriteIdx][29] = 0;
    }
  }

  static void updatePlayerScreenPos() {
    playerScreenX = ((entities[playerIndex][F_X] + (entities[playerIndex][F_X] >> 1)) >> 8) - cameraX;
    playerScreenY = ((entities[playerIndex][F_Y] + (entities[playerIndex][F_Y] >> 1)) >> 8) - cameraY;
  }

  static void destroyEntity(int spriteIdx) {
    if (entities[spriteIdx][F_STATE] == ST_DEAD) {
      return; 
    }
    entities[spriteIdx][8] = 0;
    entities[spriteIdx][F_TIMER] = 0;
    entities[spriteIdx][F_STATE] = ST_DEAD;
    entities[spriteIdx][F_FLAGS] |= 1024;
    entities[spriteIdx][F_TIMER] = 0;
    if (entities[spriteIdx][31] != -1) {
      allocNode(entities[spriteIdx][31], entities[spriteIdx][F_X], entities[spriteIdx][F_Y]);
    }
    GameMain.playSound(2);
  }
 
  static void drawTargetMarkers() {
    int rightEdge = screenWidth - 16;
    int topEdge = markerInset + 16;
    int bottomEdge = screenHeight - 16 - markerInset;
    updatePlayerScreenPos();
    for (int i = 0; i < 3; ++i) {
      if (targets[i][0] == -1) {
        continue;
      }
      int targetX = targets[i][0] + (targets[i][0] >> 1);
      int targetY = targets[i][1] + (targets[i][1] >> 1);
      int angle = targets[i][0] - (entities[playerIndex][F_X] >> 8);
      int dy = targets[i][1] - (entities[playerIndex][F_Y] >> 8);
      angle = directionAngle(angle, dy);
      angle = quantizeAngle(angle);
      int adjX = targetX - cameraX;
      int adjY = targetY - cameraY;
      boolean onScreen = true;
      // off-screen targets are pulled to the screen edge along the line from the player
      if (adjX < 16) {
        if (adjX != playerScreenX) {
          adjY = playerScreenY + (16 - playerScreenX) * (adjY - playerScreenY) / (adjX - playerScreenX);
        }
        adjX = 16;
        onScreen = false;
      }
      if (adjX > rightEdge) {
        if (adjX != playerScreenX) {
          adjY = playerScreenY + (rightEdge - playerScreenX) * (adjY - playerScreenY) / (adjX - playerScreenX);
        }
        adjX = rightEdge;
        onScreen = false;
      }
      if (adjY < topEdge) {
        if (adjY != playerScreenY) {
          adjX = playerScreenX + (topEdge - playerScreenY) * (adjX - playerScreenX) / (adjY - playerScreenY);
        }
        adjY = topEdge;
        onScreen = false;
      }
      if (adjY > bottomEdge) {
        if (adjY != playerScreenY) {
          adjX = playerScreenX + (bottomEdge - playerScreenY) * (adjX - playerScreenX) / (adjY - playerScreenY);
        }
        adjY = bottomEdge;
        onScreen = false;
      }
      if (onScreen) {
        drawSpriteFrame(17, adjX, adjY, 3, 4, 0);
      } else {
        drawSpriteFrame(17, adjX, adjY, 3, 4, 0);
        int offset = (animPhase & 7) + 8;
        int px = adjX + ((offset * sine(angle << 5)) >> 8);
        int py = adjY + ((offset * cosine(angle << 5)) >> 8);
        if (angle <= 4) {
          drawSpriteFrame(17, px, py, 4, angle, 0);
        } else {
          drawSpriteFrame(17, px, py, 4, 8 - angle, 1);
        }
      }
    }
  }

  static void clearSpriteRefs(int spriteIdx) {
    int i = activeHead;
    while (i != -1) {
      if (entities[i][14] == spriteIdx) {
        entities[i][14] = -1;
      }
      i = entities[i][F_NEXT];
    }
  }

  static int sine(int i) {
    i &= 255;
    int result;
    // quarter-wave table mirrored over the full 256-step circle
    if (i < 64) {
      result = sineTable[i];
    } else if (i < 128) {
      result = sineTable[127 - i];
    } else if (i < 192) {
      result = -sineTable[i - 128];
    } else {
      result = -sineTable[255 - i];
    }
    return result;
  }

  static void drawHud() {
    int x;
    int y;
    int fillWidth;
    if ((gameFlags & 8192) != 0) {
      hitTimer = 12;
    } else if (hitTimer > 0) {
      --hitTimer;
    }
    if (hitTimer == 0 && (gameFlags & 16384) == 0) {
      if (hudSlide > 0) {
        // hudSlide moves between 0 and 256 in steps of 32, i.e. 8 frames. At 256 the HUD is
        // pushed 64 pixels off-screen.
        hudSlide -= 32;
      }
    } else if (hudSlide < 256) {
      hudSlide += 32;
    }
    int hudOffsetX = hudSlide >> 2;
    int hudOffsetY = hudSlide >> 3;
    if (lastTargetIndex != -1 && lockOnTimer > 0) {
      x = (entities[lastTargetIndex][F_X] >> 8) + (entities[lastTargetIndex][F_X] >> 9);
      y = (entities[lastTargetIndex][F_Y] >> 8) + (entities[lastTargetIndex][F_Y] >> 9);
      x -= cameraX;
      y -= cameraY + 16;
      // For example, a lockOnTimer of 24 puts the brackets 4 pixels from the centre.
      int dist = 24 - lockOnTimer + 4;
      graphics.setColor(0x00FFFF00);
      graphics.fillRect(x - dist - 3, y - dist, 3, 1);
      graphics.fillRect(x - dist - 3, y + dist, 3, 1);
      graphics.fillRect(x + dist, y - dist, 3, 1);
      graphics.fillRect(x + dist, y + dist, 3, 1);
      graphics.fillRect(x - dist, y - dist - 3, 1, 3);
      graphics.fillRect(x - dist, y + dist, 1, 3);
      graphics.fillRect(x + dist, (y - dist) - 3, 1, 3);
      graphics.fillRect(x + dist, y + dist, 1, 3);
    }
    for (int i = 0; i < 4; i++) {
      if ((gameFlags & (1 << (i + 5))) != 0) {
        drawSpriteFrame(18, camOffsetX, 10, (animPhase >> 2) & 1, i, 1024);
        break;
      }
    }
    if (cooldown > 0 || (itemFlags & 2) != 0) {
      drawSpriteFrame(15, -hudOffsetX, 0, 1, 0, 1);
      if (cooldown > 0) {
        drawSpriteFrame(17, 11 - hudOffsetX, 16, 0, 0, 0);
      }
      if ((itemFlags & 2) != 0) {
        drawSpriteFrame(17, 34 - hudOffsetX, 16, 1, 0, 0);
      }
    }
    if ((itemFlags & 12) != 0) {
      drawSpriteFrame(15, screenWidth + hudOffsetX, 0, 1, 0, 2048);
      if ((itemFlags & 4) != 0) {
        drawSpriteFrame(17, (screenWidth - 11) + hudOffsetX, 16, 2, 0, 0);
      }
      if ((itemFlags & 8) != 0) {
        drawSpriteFrame(17, (screenWidth - 34) + hudOffsetX, 16, 3, 0, 0);
      }
    }
    if ((gameFlags & 8) == 0) {
      if (nearestEnemyDistance > 50) {
        if (horizonOffset > -64) {
          horizonOffset -= 16;
        }
      } else {
        if (horizonOffset < 0) {
          horizonOffset += 16;
        }
      }
      drawSpriteFrame(15, -hudOffsetX + horizonOffset, screenHeight + hudOffsetX, 0, 0, 4096);
      if (horizonOffset == 0) {
        int frame;
        if (nearestEnemyDistance > 15) {
          frame = ((animPhase >> 1) & 15);
        } else {
          frame = ((animPhase >> 1) & 3);
        }
        if (frame == 3) {
          frame = 1;
        }
        if (frame > 0 && frame < 3) {
          drawSpriteFrame(15, -hudOffsetX + horizonOffset, screenHeight + hudOffsetX, frame + 1, 0, 4096);
        }
      }
    }
    fillWidth = entities[playerIndex][11] >> 3;
    if (fillWidth < 0) {
      fillWidth = 0;
    }
    graphics.setColor(0x00C000);
    graphics.fillRect(camOffsetX - 32, hudOffsetY + 1, fillWidth, 4);
    graphics.setColor(0xC00000);
    graphics.fillRect(camOffsetX - 32 + fillWidth, hudOffsetY + 1, 64 - fillWidth, 4);
    if ((gameFlags & 16384) == 0) {
      if (letterboxLevel > 0) {
        letterboxLevel -= 32;
      }
    } else {
      if (letterboxLevel < 256) {
        letterboxLevel += 32;
      }
    }
    if (letterboxLevel > 0) {
      // At letterboxLevel 256 each letterbox bar is 32 + 16 = 48 pixels tall.
      int barHeight = (letterboxLevel >> 3) + (letterboxLevel >> 4);
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, barHeight);
      graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
    }
  } 

  static int cosine(int i) {
    return sine((short) (i + 192));
  }

  static void drawPanels() {
    GameMain.setTouchArea(12, 0, 0, 72, 24);
    GameMain.setTouchArea(12, 0, screenHeight - 24 - 69, 66, 69);
  }

  static int quantizeAngle(int i) {
    return (i + 16) >> 5 & 7;
  }

  static void updateCamera() {
    final int baseStep = 16;
    int targetX, targetY;
    int dx, dy;
    int step;
    int maxCameraX = mapWidth + (mapWidth >> 1) - screenWidth;
    int maxCameraY = mapPixelHeight + (mapPixelHeight >> 1) - screenHeight;
    int oldCameraX = cameraX;
    int oldCameraY = cameraY;
    if (cameraLocked) {
      targetX = lockedCameraX;
      targetY = lockedCameraY;
    } else if (cameraTargetX != -1 && cameraTargetY != -1) {
      targetX = cameraTargetX;
      targetY = cameraTargetY;
    } else {
      step = entities[playerIndex][F_ANGLE];
      targetX = (entities[playerIndex][F_X] >> 8) + (sine(step) >> 3);
      targetY = (entities[playerIndex][F_Y] >> 8) - 15;
      targetY += cosine(step) >> 3;
    }
    targetX += targetX >> 1;
    targetX -= camOffsetX;
    targetY += targetY >> 1;
    targetY -= camOffsetY;
    dx = cameraX - targetX;
    dy = cameraY - targetY;
    switch (cameraMode) {
      case 0:
        cameraX += (targetX - cameraX) >> 2;
        if (cameraX > oldCameraX + 64) {
          cameraX = oldCameraX + 64;
        } else if (cameraX < oldCameraX - 64) {
          cameraX = oldCameraX - 64;
        }
        cameraY += (targetY - cameraY) >> 2;
        if (cameraY > oldCameraY + 64) {
          cameraY = oldCameraY + 64;
        } else if (cameraY < oldCameraY - 64) {
          cameraY = oldCameraY - 64;
        }
        break;
      case 1:
      case 2:
        step = baseStep;
        if (cameraMode == 2) {
          step = 128;
        }
        if (dx > 0) {
          if (dx < 4) {
            dx = 1;
          } else {
            dx >>= 2;
          }
          if (dx > step) {
            dx = step;
          }
        } else if (dx < 0) {
          if (dx > -4) {
            dx = -1;
          } else {
            dx >>= 2;
          }
          if (dx < -step) {
            dx = -step;
          }
        }
        cameraX -= dx;
        if (dy > 0) {
          if (dy < 4) {
            dy = 1;
          } else {
            dy >>= 2;
          }
          if (dy > step) {
            dy = step;
          }
        } else if (dy < 0) {
          if (dy > -4) {
            dy = -1;
          } else {
            dy >>= 2;
          }
          if (dy < -step) {
            dy = -step;
          }
        }
        cameraY -= dy;
        break;
      case 3:
        step = 4;
        if (targetX > cameraX + step) {
          cameraX += step;
        }
        if (targetX < cameraX - step) {
          cameraX -= step;
        }
        if (targetY > cameraY + step) {
          cameraY += step;
        }
        if (targetY < cameraY - step) {
          cameraY -= step;
        }
        break;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraX > maxCameraX) {
      cameraX = maxCameraX;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraY > maxCameraY) {
      cameraY = maxCameraY;
    }
    scrollTiles();
    int viewCell = (cameraY & 0xFFFFFFF0) + (cameraX >> 4);
    if (viewCell != lastViewCell) {
      cullEntities();
      viewChanged = true;
      lastViewCell = viewCell;
    }
    // Bit 64 of waitFlags is set only on frames where the camera did not move. 0xFFBF clears
    // just that bit.
    if ((oldCameraX == cameraX) && (oldCameraY == cameraY)) {
      waitFlags |= 64;
    } else {
      waitFlags &= 0xFFBF;
    }
  } 

  static int readWord(int stream) {
    return (readRun(stream) << 8) | readRun(stream);
  }

  static void centerOnPlayer() {
    int heading = entities[playerIndex][F_ANGLE];
    cameraX = entities[playerIndex][F_X] >> 8;
    cameraX += sine(heading) >> 3;
    cameraX += (cameraX >> 1) - camOffsetX;
    cameraY = entities[playerIndex][F_Y] >> 8;
    cameraY -= 15;
    cameraY += cosine(heading) >> 3;
    cameraY += (cameraY >> 1) - camOffsetY;
  } 

  // run-length decoding: a header of 128 or more repeats the next value, below 128 starts a literal run
  static int readRun(int stream) {
    if (repeatCount[stream] == 0) {
      int val = readByte(stream);
      if (val >= 128) {
        repeatCount[stream] = val - 128 + 3;
        repeatValue[stream] = readByte(stream);
      } else {
        repeatCount[stream] = -val - 1;
      }
    }
    if (repeatCount[stream] > 0) {
      --repeatCount[stream];
      return repeatValue[stream];
    }
    ++repeatCount[stream];
    return readByte(stream);
  }

  static void initSpriteList() {
    activeHead = -1;
    idleHead = -1;
    freeHead = 0;
    deadHead = -1;
    // The 64 slots are chained through slot 3 into the free list and end with -1. This needs at
    // least 64 rows in entities.
    for (int i = 0; i < 64; i++) {
      entities[i][F_NEXT] = i + 1;
    }
    entities[63][F_NEXT] = -1;
  }

	/// Updates the player entity for this frame
	static void updatePlayer()
	{
		int oldState = entities[playerIndex][F_STATE];
		if ((gameFlags & 2) == 0)
		{
			if ((gameFlags & 0x400) != 0 && entities[playerIndex][F_STATE] == 0)
				entities[playerIndex][F_STATE] = 1;
			entities[playerIndex][F_TIMER]++;
			entities[playerIndex][F_FLAGS] &= 0x3fef7fef;
			if (entities[playerIndex][F_PUSH_SPEED] > 0)
			{
				// Knocked away after being harmed
				moveWithCollision(playerIndex, entities[playerIndex][F_PUSH_SPEED] << 8, entities[playerIndex][32]);
				entities[playerIndex][F_PUSH_SPEED] -= 3;
			}
			else if (entities[playerIndex][F_STATE] != ST_DEAD && (gameFlags & 0x80) != 0)
			{
				if ((GameMain.phase & 0x20a00) != 0)
				{
					entities[playerIndex][F_STATE] = 9;
					entities[playerIndex][F_TIMER] = 0;
					GameMain.playSound(5);
					int target = entities[playerIndex][14];
					if (entities[target][F_TYPE] == 5)
					{
						int angle = entities[playerIndex][F_ANGLE] - entities[target][F_ANGLE];
						if (angle > -40 && angle < 40 || angle < -215 || angle > 215)
						{
							destroyEntity(target);
							allocNode(7, entities[target][F_X], entities[target][F_Y]);
						}
					}
					else
					{
						damageEntity(target, 4000);
					}
					lastTargetIndex = -1;
					lockOnTimer = 0;
				}
			}
			int speed;
			switch (entities[playerIndex][F_STATE])
			{
			case 0:
			case 1:
			{
				if ((GameMain.stage & 0xf) != 0)
				{
					int dir = keyDirections[GameMain.stage & 0xf];
					if (dir != -1)
						entities[playerIndex][F_ANGLE] = dir << 5;
					speed = 768;
				}
				else
				{
					speed = 0;
				}
				if (GameMain.releasedKey != -1)
				{
					entities[playerIndex][F_ANGLE] = GameMain.releasedKey << 5;
					speed = 768;
				}
				if ((GameMain.phase & 0x1000000) != 0 && (GameMain.phase & 0x43de00f) != 0)
					entities[playerIndex][F_STATE] = 1;
				if (entities[playerIndex][F_STATE] == 1)
				{
					if (speed > 0)
						entities[playerIndex][F_TIMER] = 0;
					else if (entities[playerIndex][F_TIMER]++ >= 10)
						entities[playerIndex][F_STATE] = 0;
				}
				else if ((gameFlags & 0x10000) != 0 && (gameFlags & 0x200) == 0)
				{
					entities[playerIndex][F_STATE] = 1;
				}
				approachSpeed(playerIndex, speed, 256);
				boolean blocked = entities[playerIndex][F_STATE] == 0
						? moveWithCollision(playerIndex, entities[playerIndex][7], entities[playerIndex][F_ANGLE])
						: moveWithCollision(playerIndex, entities[playerIndex][7] + (entities[playerIndex][7] >> 1), entities[playerIndex][F_ANGLE]);
				if (blocked && (entities[playerIndex][F_ANGLE] & 0x3f) == 0
						&& (gameFlags & 0x10000) == 0 && (gameFlags & 0x400) == 0)
				{
					pushDirection = entities[playerIndex][F_ANGLE];
					if (pushCounter++ >= 6)
					{
						byte tile = tileAt(entities[playerIndex][F_X] + (sine(entities[playerIndex][F_ANGLE]) << 4),
								entities[playerIndex][F_Y] + (cosine(entities[playerIndex][F_ANGLE]) << 4));
						if ((tile & 1) != 0 && (tile & 2) == 0)
						{
							pushCounter = 0;
							entities[playerIndex][F_STATE] = 2;
							markGroupFlags(playerIndex, 2);
						}
					}
				}
				else if (speed != 0)
				{
					pushDirection = -1;
					pushCounter = 0;
				}
				if (entities[playerIndex][F_STATE] != 3 && (gameFlags & 0x20) != 0
						&& (GameMain.phase & 0x20a00) != 0)
				{
					int other = findNearestNode(playerIndex, entities[playerIndex][F_ANGLE], 800, 40, 3, 4);
					if (other != -1 && (entities[other][F_FLAGS] & 0x40000) == 0)
					{
						entities[playerIndex][F_STATE] = 8;
						entities[playerIndex][14] = other;
						int midY = entities[playerIndex][F_Y] + entities[other][F_Y] >> 1;
						entities[other][F_Y] = midY;
						entities[playerIndex][F_Y] = midY;
						int midX = entities[playerIndex][F_X] + entities[other][F_X] >> 1;
						if (entities[playerIndex][F_X] > entities[other][F_X])
						{
							entities[playerIndex][F_X] = midX + 1536;
							entities[other][F_X] = midX - 1536;
							entities[other][F_ANGLE] = 192;
							entities[playerIndex][F_ANGLE] = 192;
						}
						else
						{
							entities[playerIndex][F_X] = midX - 1536;
							entities[other][F_X] = midX + 1536;
							entities[other][F_ANGLE] = 64;
							entities[playerIndex][F_ANGLE] = 64;
						}
					}
				}
				break;
			}
			case 2:
			{
				if ((GameMain.stage & 0xf) != 0)
				{
					int dir = keyDirections[GameMain.stage & 0xf];
					if (dir != -1)
						entities[playerIndex][F_ANGLE] = dir << 5;
					speed = 512;
				}
				else
				{
					speed = 0;
				}
				if (GameMain.releasedKey != -1)
				{
					entities[playerIndex][F_ANGLE] = GameMain.releasedKey << 5;
					speed = 512;
				}
				if (entities[playerIndex][F_ANGLE] == (pushDirection + 128 & 0xff)
						&& (GameMain.phase & 0x43de00f) != 0)
				{
					entities[playerIndex][F_STATE] = 0;
					markGroupFlags(playerIndex, 2);
					break;
				}
				int slideDir = wallSlideDirections[pushDirection >> 6][entities[playerIndex][F_ANGLE] >> 5];
				if (slideDir == -1)
					speed = 0;
				else
					entities[playerIndex][F_ANGLE] = slideDir;
				entities[playerIndex][7] = speed;
				int oldX = entities[playerIndex][F_X];
				int oldY = entities[playerIndex][F_Y];
				int peekX = entities[playerIndex][F_X] + (sine(pushDirection) << 4) + (sine(slideDir) << 2);
				int wallY = entities[playerIndex][F_Y] + (cosine(pushDirection) << 4);
				int peekY = (cosine(slideDir) << 2) + wallY;
				if ((tileAt(peekX, peekY) & 1) == 0)
				{
					// The wall ends here: update the view from the spot past it, then step back
					gameFlags |= 0x40;
					// The position must be moved before updateTargets and restored right after it, or
					// the player would really move to the probe point.
					entities[playerIndex][F_X] = peekX;
					entities[playerIndex][F_Y] = peekY;
					updateTargets(true);
					entities[playerIndex][F_X] = oldX;
					entities[playerIndex][F_Y] = oldY;
					entities[playerIndex][7] = 0;
					if (peekDirection == 0)
						markGroupFlags(playerIndex, 4);
					peekDirection = pushDirection >> 5;
					if ((entities[playerIndex][F_ANGLE] - pushDirection & 0xff) < 128)
						peekDirection++;
					if ((GameMain.phase & 0x20a00) != 0 && (gameFlags & 0x20) == 0)
					{
						moveWithCollision(playerIndex, 2048, entities[playerIndex][F_ANGLE]);
						entities[playerIndex][F_ANGLE] = pushDirection;
						entities[playerIndex][F_STATE] = 0;
						markGroupFlags(playerIndex, 8192);
						break;
					}
					peekDirection = peekFrames[peekDirection];
					break;
				}
				moveWithCollision(playerIndex, entities[playerIndex][7], entities[playerIndex][F_ANGLE]);
				if (peekDirection != 0)
					markGroupFlags(playerIndex, 4);
				peekDirection = 0;
				break;
			}
			case 3:
				gameFlags |= 0x2000;
				lastTargetIndex = -1;
				speed = 0;
				if ((GameMain.phase & 0x43de00f) != 0)
				{
					if ((GameMain.phase & 0x4004) != 0)
					{
						turnTo(0);
						break;
					}
					if ((GameMain.phase & 0x100008) != 0)
					{
						turnTo(128);
						break;
					}
					if ((GameMain.phase & 0x10001) != 0)
					{
						turnTo(192);
						break;
					}
					if ((GameMain.phase & 0x40002) != 0)
					{
						turnTo(64);
						break;
					}
				}
				if (nearestNode == -1)
				{
					entities[playerIndex][F_STATE] = 0;
					entities[playerIndex][F_TIMER] = 0;
					break;
				}
				if (entities[nearestNode][17] > 6)
				{
					if ((gameFlags & 0x10000) != 0 && (gameFlags & 0x200) == 0)
						entities[playerIndex][F_STATE] = 1;
					else
						entities[playerIndex][F_STATE] = 0;
					entities[playerIndex][F_TIMER] = 0;
				}
				break;
			case 4:
			case 5:
			case 6:
				gameFlags |= 0x2000;
				speed = 0;
				if (entities[playerIndex][F_TIMER] >= 5)
					entities[playerIndex][F_STATE] = 3;
				break;
			case 7:
				if (entities[playerIndex][19] == -1)
					findNearestPath(playerIndex);
				if ((entities[playerIndex][F_FLAGS] & 0x100) != 0)
					steerNode(playerIndex, 896);
				else
					steerNode(playerIndex, 768);
				entities[playerIndex][7] = 768;
				speed = 768;
				break;
			case 8:
				if (entities[playerIndex][F_TIMER] == 3)
				{
					destroyEntity(entities[playerIndex][14]);
					GameMain.playSound(6);
				}
				speed = 0;
				if (entities[playerIndex][F_TIMER] >= 5)
					entities[playerIndex][F_STATE] = 0;
				break;
			case 9:
				speed = 0;
				if (entities[playerIndex][F_TIMER] >= 6)
					entities[playerIndex][F_STATE] = 0;
				break;
			case 10:
				findNearestPath(playerIndex);
				entities[playerIndex][F_STATE] = 7;
				speed = 0;
				break;
			case 20:
				entities[playerIndex][8] = entities[playerIndex][F_TIMER] >> 1;
				if (entities[playerIndex][8] > 2)
					entities[playerIndex][8] = 2;
				if (entities[playerIndex][F_TIMER] >= 32)
				{
					MenuScreen.enterState(31, -1);
					levelFinished = 1;
				}
				speed = 0;
				break;
			default:
				speed = 0;
				break;
			}
			entities[playerIndex][34] = tileAt(entities[playerIndex][F_X], entities[playerIndex][F_Y]);
			if (speed == 0)
			{
				entities[playerIndex][F_FLAGS] &= ~0x100000;
				entities[playerIndex][8] = 0;
			}
			else
			{
				if (++entities[playerIndex][8] >= 12)
					entities[playerIndex][8] = 0;
				entities[playerIndex][F_FLAGS] |= 0x100000;
			}
			checkRegions();
			if (oldState != entities[playerIndex][F_STATE])
				entities[playerIndex][F_TIMER] = 0;
		}
	}

	/// Fires the event of every region the player has just entered, once
	static void checkRegions()
	{
		int tileX = entities[playerIndex][F_X] >> 8;
		int tileY = entities[playerIndex][F_Y] >> 8;
		for (int r = 0; r < 8; r++)
		{
			if (regions[r][0] != -1 && tileX >= regions[r][0] && tileX <= regions[r][2]
					&& tileY >= regions[r][1] && tileY <= regions[r][3])
			{
				regions[r][0] = -1;
				markGroupFlags(playerIndex, 256 << r);
			}
		}
	}

	/// Counts the entities of both lists per group
	static void countEntities()
	{
		for (int i = 0; i < 16; i++)
			groupCounts[i] = 0;
		// Both lists are chained through [3] and end at -1. Each [13] must be 0 to 15 to fit
		// groupCounts.
		for (int i = activeHead; i != -1; i = entities[i][F_NEXT])
			groupCounts[entities[i][13]]++;
		for (int i = idleHead; i != -1; i = entities[i][F_NEXT])
			groupCounts[entities[i][13]]++;
	}

	/// Handles touching entities of the active list and pushes them apart
	static void collideEntities()
	{
		int first = activeHead;
		while (first != -1)
		{
			if ((entities[first][F_FLAGS] & 0x400) != 0)
			{
				first = entities[first][F_NEXT];
				continue;
			}
			int second = entities[first][F_NEXT];
			while (second != -1)
			{
				if ((entities[second][F_FLAGS] & 0x400) != 0)
				{
					second = entities[second][F_NEXT];
					continue;
				}
				int reach = GameMenu.unitTable[entities[first][F_TYPE]][0] + GameMenu.unitTable[entities[second][F_TYPE]][0]
						<< 8;
				int dx = entities[first][F_X] - entities[second][F_X];
				if (dx > -reach && dx < reach)
				{
					int dy = entities[first][F_Y] - entities[second][F_Y];
					if (dy > -reach && dy < reach)
					{
						int upper;
						int lower;
						if (entities[first][F_TYPE] < entities[second][F_TYPE])
						{
							upper = second;
							lower = first;
						}
						else
						{
							upper = first;
							lower = second;
						}
						if (entities[lower][F_TYPE] == 1)
						{
							entities[upper][F_FLAGS] |= 0x10000000;
							switch (entities[upper][F_TYPE])
							{
							case 3:
							case 4:
								if (entities[lower][F_STATE] != 6 && entities[upper][F_STATE] != ST_STAGGER)
								{
									GameMain.playSound(0);
									if (entities[lower][F_STATE] == 4)
									{
										entities[upper][F_STATE] = ST_STAGGER;
										entities[upper][F_TIMER] = 0;
										entities[upper][F_PUSH_SPEED] = 10;
										entities[upper][32] = entities[lower][F_ANGLE];
										damageEntity(upper, 32);
										showEffect(9, entities[upper][F_X], entities[upper][F_Y] - 7680);
										break;
									}
									if (entities[lower][F_STATE] == 5)
									{
										entities[upper][F_STATE] = ST_STAGGER;
										entities[upper][F_TIMER] = 0;
										entities[upper][F_PUSH_SPEED] = 5;
										entities[upper][32] = entities[lower][F_ANGLE];
										entities[lower][F_PUSH_SPEED] = 0;
										damageEntity(upper, 200);
										showEffect(9, entities[upper][F_X], entities[upper][F_Y] - 7680);
										break;
									}
									if (entities[upper][F_STATE] < ST_FIGHT)
									{
										if ((gameFlags & 0x200) == 0)
											entities[upper][F_STATE] = ST_FIGHT;
										break;
									}
									if (entities[lower][F_STATE] != ST_DEAD)
									{
										entities[lower][F_STATE] = 6;
										entities[lower][F_TIMER] = 0;
										entities[lower][F_PUSH_SPEED] = 10;
										entities[lower][32] = entities[upper][F_ANGLE];
										damageEntity(lower, 64);
										showEffect(9, entities[lower][F_X], entities[lower][F_Y] - 7680);
									}
								}
								break;
							case 24:
							case 25:
								second = entities[second][F_NEXT];
								continue;
							default:
								break;
							}
						}
						if ((entities[upper][F_TYPE] == 24 || entities[upper][F_TYPE] == 25)
								&& entities[upper][F_STATE] != 0 && entities[lower][F_TYPE] >= 3
								&& entities[lower][F_TYPE] <= 5)
						{
							entities[upper][F_FLAGS] |= 1;
							allocNode(7, entities[lower][F_X], entities[lower][F_Y]);
							second = entities[second][F_NEXT];
							continue;
						}
						if ((entities[lower][F_FLAGS] & entities[upper][F_FLAGS] & 0x800) != 0)
						{
							// Push both apart from their midpoint until they no longer overlap
							int tries = 0;
							int distX;
							int distY;
							do
							{
								int lowerX = entities[lower][F_X];
								int lowerY = entities[lower][F_Y];
								int upperX = entities[upper][F_X];
								int upperY = entities[upper][F_Y];
								int midX = lowerX + upperX >> 1;
								int midY = lowerY + upperY >> 1;
								// Entities with flag 0x1000 never move here. The others step away
								// from the midpoint by their offset shifted right by
								// unitTable[..][2], so a larger value means a smaller step: an
								// offset of 200 with a value of 1 moves 100.
								if ((entities[lower][F_FLAGS] & 0x1000) == 0)
								{
									int weight = GameMenu.unitTable[entities[lower][F_TYPE]][2];
									int newX = (lowerX - midX >> weight) + lowerX;
									if (newX < 0)
										newX = 0;
									if (newX >= worldWidth)
										newX = worldWidth - 1;
									if ((tileAt(newX, lowerY) & 1) == 0)
										lowerX = newX;
									int newY = (lowerY - midY >> weight) + lowerY;
									if (newY < 0)
										newY = 0;
									if (newY >= worldHeight)
										newY = worldHeight - 1;
									if ((tileAt(lowerX, newY) & 1) == 0)
										lowerY = newY;
									entities[lower][F_X] = lowerX;
									entities[lower][F_Y] = lowerY;
								}
								if ((entities[upper][F_FLAGS] & 0x1000) == 0)
								{
									int weight = GameMenu.unitTable[entities[upper][F_TYPE]][2];
									int newX = (upperX - midX >> weight) + upperX;
									if (newX < 0)
										newX = 0;
									if (newX >= worldWidth)
										newX = worldWidth - 1;
									if ((tileAt(newX, upperY) & 1) != 0)
										newX = upperX;
									int newY = (upperY - midY >> weight) + upperY;
									if (newY < 0)
										newY = 0;
									if (newY >= worldHeight)
										newY = worldHeight - 1;
									if ((tileAt(newX, newY) & 1) != 0)
										newY = upperY;
									entities[upper][F_X] = newX;
									entities[upper][F_Y] = newY;
								}
								distX = entities[lower][F_X] - entities[upper][F_X];
								if (distX < 0)
									distX = -distX;
								distY = entities[lower][F_Y] - entities[upper][F_Y];
								if (distY < 0)
									distY = -distY;
								tries++;
							} while ((distX > distY ? distX + (distY >> 2) : (distX >> 2) + distY) < reach && tries < 10);
						}
					}
				}
				second = entities[second][F_NEXT];
			}
			first = entities[first][F_NEXT];
		}
	}
}
