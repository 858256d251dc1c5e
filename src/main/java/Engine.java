import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state here is static, so every Engine instance reads and writes the same fields and
 * tables.
 */
public class Engine
{
    Engine(Game b1)
    {
        // The static game reference is replaced by each new Engine, so the most recently built
        // Engine decides which Game the shared state points at.
        game = b1;
        readScreenSize();
        backBuffer = null;
        // seed table of random bytes
        for(int i = 0; i < 256; i++)
            randomBytes[i] = (byte)random.nextInt();

        bytecodePos = 0;
        stateZ = 0;
        accumulatorA = 0;
        scrollX = 0;
        scrollY = 0;
        // This runs after the resets above, so any of those fields that initEmpty reads are
        // already zero.
        game.initEmpty();
    }

    static final int offsetTableK[] = {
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
     * Sine in fixed point with 256 as one, in 45 degree steps, e.g. 181 = 256 * sin 45. The last
     * two entries repeat the first two, so index + 2 gives the cosine of entries 0 to 7 without
     * wrapping.
     */
    static final int sinTable[] = {
        0, 181, 256, 181, 0, -181, -256, -181, 0, 181
    };
    /**
     * Sixteen entries covering every 4-bit index. The results lie in 0 to 7, and -1 marks an index
     * with no result, so check for -1 before using a result as an index.
     */
    static final int dirTable[] = {
        -1, 6, 2, -1, 0, 7, 1, -1, 4, 5,
        3, -1, -1, -1, -1, -1
    };
    static final int colorTable[] = {
        12632319, 255, 65280, 16776960, 12632256, 8421504, 12632256, 16309010, 11759360, 16715792,
        16777024
    };
    static final int colorPairs[][] = {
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
     * Unlike the tables around it, this and the next table are not final, so their entries can
     * change at runtime for all instances.
     */
    static int sizeTable[] = {
        0, 1, 1, 1, 2, 3, 3, 3
    };
    static int offsetTableU[] = {
        -16, -16, -16, -16, 0, 0, 0, 0, 16, 16,
        16, 16, 16, 16, 16, 16, 0, 0, 0, 0,
        -16, -16, -16, -16
    };
    Random random = new Random();
    static Game game;
    static Graphics primaryGraphics;
    static Graphics secondaryGraphics;
    static Image backBuffer;
    /**
     * 256 entries, so any index masked to 0..255 is in range. The constructor refills it from the
     * casts of nextInt, which keep only the low 8 bits, giving values from -128 to 127.
     */
    static byte randomBytes[] = new byte[256];
    static boolean flagJ = false;
    static int accumulatorA;
    static int accumulatorB;
    static int counterC;
    static int cameraMode;
    static int playerIndex;
    static int activeHead;
    static int idleHead;
    static int freeHead;
    static int indexM;
    static int animPhase;
    static int indexO;
    static int distSq;
    static int hudScrollStep;
    static int hudTop;
    static int hudRight;
    static int hudBottom;
    static int indexX;
    static int hudOffset;
    static int arrowFlags;
    static int hudBaseY;
    static int energy;
    static int shakeTimer;
    static int facingDelta;
    static int blockedX;
    static int blockedY;
    static int slotAY;
    static int pendingEvent;
    static int stateFlags;
    static int scoreAccum;
    static int tempAc;
    static int tempAd;
    static int imageWidth;
    static int imageHeight;
    static int tempAi;
    static int tempAj;
    static int commandPointer;
    static int targetDistSq;
    static int bestDistance;
    static int bestDistanceAlt;
    static int nearestNode;
    static int enemyCount;
    static int spawnCount;
    static int queueWrite;
    static int barX;
    static int barY;
    static int barWidth;
    static int levelBE;
    static int levelBF;
    static int levelBI;
    static int levelBN;
    static int lastX;
    static int lastY;
    static int lastTargetIndex;
    static int levelBR;
    static int cooldown;
    static int bestCost;
    static int healthValue;
    static int hitTimer;
    static int flashAlpha;
    static int horizonOffset;
    static int activeCount;
    static int bytecodePos;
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
    static int scrollX;
    static int scrollY;
    static int stateZ;
    static long lastTickTime;
    static short alertLevel;
    static short cameraOffsetX;
    static short cameraOffsetY;
    static byte tileMapA[][] = new byte[64][64];
    static byte tileMapB[][] = new byte[64][64];
    static byte scratchBytesA[] = new byte[128];
    static byte scratchBytesB[] = new byte[80];
    static int intGrid[][] = new int[64][37];
    static int intTable[] = new int[256];
    static short shortArrayA[] = new short[16];
    static short shortArrayB[] = new short[16];
    static short shortArrayC[] = new short[8];
    static short shortArrayD[] = new short[8];
    static short shortArrayE[] = new short[8];
    /**
     * Not allocated here, so this stays null until it is assigned.
     */
    static short shortArrayS[];
    static short shortQ;
    static short gameMode;
    static short nextMode;
    static short queueTail;
    static short shortAC;
    static short queueFlag;
    static short cameraFlags;
    static short scriptCounterD;
    static short scriptCounterE;
    static short scriptTarget;
    static short leftPad;
    static short rightPad;
    static short scriptCount;
    static short queueValue;
    static short shortBb;
    static short shortBc;
    static short shortBd;
    static boolean flagAK = false;
    static boolean endLevelPending;
    static boolean alertRaised;
    static boolean flagO;
    static int cursorAL = 0;
    static int cursorAM = 0;
    static int cursorAN = 0;
    static short shortGridW[][] = new short[16][2];
    static short shortGridX[][] = new short[9][12];
    static short shortArrayBa[] = new short[16];
    static short shortGridG[][] = new short[3][2];
    static short shortGridH[][] = new short[8][4];
    static byte byteArrayBj[] = new byte[16];
    static short shortCube[][][] = new short[16][24][3];
    static short shortGridL[][] = new short[50][4];
    static byte byteGridM[][] = new byte[50][50];
    /**
     * Only the outer array exists; each of the three rows is null until it is assigned.
     */
    static byte byteRows[][] = new byte[3][];
    static int intTripleE[] = new int[3];
    static int intTripleF[] = new int[3];
    static int intTripleG[] = new int[3];
    /**
     * Both streams start as null.
     */
    static InputStream inputStream = null;
    static DataInputStream dataInputStream = null;
    static byte flagBytesM[] = {
        0, 0, 0, 0, 1, 1, 1, 1, 1, 0,
        0, -1, -1, -1, -1, 0
    };
    static int idListO[] = {
        7, 8, 9, 10
    };
    static int idListP[] = {
        4, 6, 2, 10, 8, 9, 1, 5
    };
    /**
     * Twenty-one rows of nine columns, where -1 means no entry and the other values are 0, 1 or 3.
     */
    static int transitionTable[][] = {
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

}
