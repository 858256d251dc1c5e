import javax.microedition.lcdui.Graphics;

public class EntityWorld {
    static int targetEntity;
    static int cursorEntity;
    static int messageTimer;
    static int playerIndex;
    static int activeHead;
    static int reserveHead;
    static int freeHead;
    static int deadHead;
    static int frameCount;
    static int selectedItem;
    static int progressStep;
    static int missionState;
    static int spawnDelay;
    static int killCount;
    static int levelResource;
    static int objectiveIndex;
    static int bonusScore;
    static int comboCount;
    static int lastTileX;
    static int lastTileY;
    static int alarmTimer;
    static int gameFlags;
    static int elapsedTime;
    static int eventWriteIndex;
    static int nearestDistance;
    static int nearestEnemyDistance;
    static int healthBarX;
    static int healthBarY;
    static int healthBarWidth;
    static int groupEventX;
    static int groupEventY;
    static int pickupIndex;
    static int pickupTimer;
    static int cameraShiftX;
    static int cameraScale;
    static int cameraVelocityX;
    static int cameraVelocityY;
    static int cameraOffsetY;
    static int hintTimer;
    static int randomIndex;
    static int worldWidth;
    static int worldHeight;
    static int cameraX;
    static int cameraY;
    static long stateStartTime;
    static GameCanvas canvas;
    static Graphics graphics;
    static short shakeTimer;
    static short shakeX;
    static short shakeY;
    static short gameState;
    static short resumeState;
    static short stateFlags;
    static short lives;
    static short bombs;
    static boolean missionComplete;
    static boolean bossActive;
    static byte[] randomBytes = new byte[256];
    // entity records; slot 3 links each record into one of the entity lists
    static int[][] entities;
    // ring of 32 events, 8 ints each
    static int[] eventQueue;
    static boolean frozen;
    static short[][] groupStates;
    static short[][] pickups;
    static short[][] markers;
    static short[][] waypoints;
    // next waypoint to take from a given waypoint towards a goal waypoint
    static byte[][] routeTable;

    // Alerts enemies (types 3..5) carrying the given mask bit that lie within the radius.
    static void alertInRange(int bit, int x, int y, int radius) {
        int radiusSq = radius * radius;
        for (int id = activeHead; id != -1; id = entities[id][3]) {
            // The mask bit in slot 30 chooses which alarms an enemy responds to. The radius is in
            // whole units, matching the >> 8 on positions.
            if (entities[id][0] >= 3 && entities[id][0] <= 5 && (entities[id][30] & 1 << bit) != 0) {
                int dx = entities[id][4] - x >> 8;
                int dy = entities[id][5] - y >> 8;
                if (dx * dx + dy * dy <= radiusSq) {
                    alertEntity(id, bit, x, y, 256);
                }
            }
        }
    }

    // Directions above 2 reuse row 1 mirrored.
    static void drawDirectional(int sprite, int x, int y, int column, int row, int direction) {
        if (direction > 2) {
            drawSprite(sprite, x, y, column, row + 1, 1);
        } else {
            drawSprite(sprite, x, y, column, row + direction, 0);
        }
    }

    // Steers the entity towards the next waypoint on its route; true once the goal is reached.
    static boolean followRoute(int id, int goal, int speed) {
        byte next = routeTable[entities[id][21]][goal];
        int dx = waypoints[next][0] - (entities[id][4] >> 8);
        int dy = waypoints[next][1] - (entities[id][5] >> 8);
        entities[id][6] = smoothAngle(entities[id][6], angleOf(dx, dy), 2);
        move(id, speed, entities[id][6]);
        if (nearWaypoint(entities[id][4] >> 8, entities[id][5] >> 8, next)) {
            // The route advances only once slot 10 has reached 10 while the entity is near the
            // waypoint. Moving away resets slot 10 to 0. On reaching the goal, slot 10 is not
            // reset.
            if (entities[id][10] >= 10) {
                entities[id][21] = next;
                if (next == goal) {
                    return true;
                }
                entities[id][10] = 0;
            }
        } else {
            entities[id][10] = 0;
        }
        return false;
    }

    static void resetLevel() {
        GameCanvas.stopSounds();
        gameState = 0;
        GameCanvas.hudVisible = true;
        missionState = 0;
        gameFlags = 0;
        frameCount = 0;
        selectedItem = -1;
        elapsedTime = 0;
        objectiveIndex = -1;
        bonusScore = 0;
        comboCount = 0;
        killCount = 0;
        cameraShiftX = 0;
        cameraScale = 256;
        cameraVelocityX = 0;
        cameraVelocityY = 0;
        cameraOffsetY = -64;
        shakeTimer = 0;
        messageTimer = 0;
        spawnDelay = 30;
        missionComplete = false;
        lastTileX = -1;
        lastTileY = -1;
        lives = 4;
        bombs = 4;
        alarmTimer = 0;
        // 99999 means no distance measured yet, so any real distance compares lower.
        nearestDistance = 99999;
        nearestEnemyDistance = 99999;
        bossActive = false;
        hintTimer = 0;
        pickupIndex = -1;
        pickupTimer = 0;
        for (int i = 0; i < 3; i++) {
            pickups[i][0] = -1;
        }
        for (int i = 0; i < 8; i++) {
            markers[i][0] = -1;
        }
        resetSpawners();
        playerIndex = 0;
        targetEntity = -1;
        cursorEntity = -1;
        updateCamera();
        resetProjectiles();
        updateView();
        resetEffects();
        for (int i = 0; i < 32; i++) {
            eventQueue[i * 8 + 1] = 0;
        }
        GameCanvas.music.stop();
        GameCanvas.resetInput();
        readInput();
        // gameState is set again after the resets and the input read, so the level always starts
        // in state 0.
        gameState = 0;
    }

    // Unlinks the entity from the active list; grouped entities go to the dead list.
    static void removeEntity(int id) {
        if (id != activeHead) {
            // If id is not in the active list, nothing is unlinked here.
            for (int prev = activeHead; prev != -1; prev = entities[prev][3]) {
                if (entities[prev][3] == id) {
                    entities[prev][3] = entities[id][3];
                    break;
                }
            }
        } else {
            activeHead = entities[id][3];
        }
        // Group 0 means no group, so the record goes straight back to the free list.
        if (entities[id][13] == 0) {
            entities[id][3] = freeHead;
            freeHead = id;
        } else {
            retireEntity(id);
        }
    }

    static void explodeAt(int x, int y) {
        GameCanvas.playSound(3);
        int id = activeHead;
        while (id != -1) {
            // With gameFlags bit 0x1000 set, the player is left out of the blast.
            if (id == playerIndex && (gameFlags & 0x1000) != 0) {
                id = entities[id][3];
                continue;
            }
            if ((entities[id][9] & 0x2001) == 0) {
                int dx = entities[id][4] - x >> 8;
                int dy = entities[id][5] - y >> 8;
                int angle = directionOf(dx, dy) << 5;
                // The distance is in whole units, so a squared distance below 1000 means a radius
                // of about 31.
                if (dx * dx + dy * dy < 1000) {
                    damage(id, 4000);
                    // Only types up to 5 get the knockback timer and angle.
                    if (entities[id][0] <= 5) {
                        entities[id][33] = 10;
                        entities[id][32] = angle;
                    }
                }
            }
            id = entities[id][3];
        }
    }

    // Brings the entity's speed towards the target; braking is twice as fast as accelerating.
    static void approachSpeed(int id, int target, int accel) {
        if (entities[id][7] != target) {
            if (target >= 0) {
                if (entities[id][7] > target) {
                    // Braking stops at 0, not at the target. With speed 10, target 5 and accel 4
                    // the speed drops to 2, and the next call brings it up to 5.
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
        if ((entities[id][9] & 0x100000) != 0) {
            if ((entities[id][9] & 0x100) != 0 && sprite != 12) {
                // Walking frames cycle through columns 0..5, each shown for two frames. Bit 0x100
                // selects row 3 for every sprite except 12.
                drawDirectional(sprite, x, y, (frameCount >> 1) % 6, 3, direction);
            } else {
                drawDirectional(sprite, x, y, (frameCount >> 1) % 6, 0, direction);
            }
        } else {
            drawDirectional(sprite, x, y, 0, 0, direction);
        }
    }

    static void drawSprite(int sprite, int x, int y, int column, int row, int transform) {
        if (GameCanvas.sprites[sprite] != null) {
            // Entry 1 of each 4-int spriteInfo record is the number of frame columns, so frame =
            // row * columns + column. A sprite that is not loaded is skipped.
            int frame = GameData.spriteInfo[(sprite << 2) + 1] * row + column;
            GameCanvas.sprites[sprite].drawFrame(graphics, x, y, frame, transform);
        }
    }

    static void loadLevelResources() {
        // Sprites 33..41 are freed before loading, because level resources start at id 33.
        releaseLevelSprites();
        levelResource = GameData.levels[GameData.currentLevel][2] + 33;
        GameCanvas.loadSprites(levelResource);
        Stage.init();
    }

    // Moves the entity to the dead list; frees its group once no member is left alive.
    static void retireEntity(int id) {
        int group = entities[id][13];
        // The entity goes onto the dead list before markGroup runs, so the dead-list scan there
        // sees it with flag 1 already set.
        entities[id][3] = deadHead;
        deadHead = id;
        markGroup(id, 1);
        // The group is released only when no member is left in the active or reserve lists.
        // removeEntity has already unlinked this entity, so it is not counted.
        for (int other = activeHead; other != -1; other = entities[other][3]) {
            if (entities[other][13] == group) {
                return;
            }
        }
        for (int other = reserveHead; other != -1; other = entities[other][3]) {
            if (entities[other][13] == group) {
                return;
            }
        }
        releaseGroup(group);
    }

    static void damage(int id, int amount) {
        // Either bit of 0x2001 makes the entity ignore damage.
        if ((entities[id][9] & 0x2001) == 0) {
            entities[id][11] -= amount;
            if ((GameCanvas.cheats & 2) != 0 && entities[id][0] == 1) {
                // With cheat bit 2 set, type 1 gets the damage back, so its health never changes
                // here.
                entities[id][11] += amount;
            }
            if (entities[id][11] <= 0) {
                entities[id][9] |= 0x20000000;
                entities[id][33] = 0;
                switch (entities[id][0]) {
                    case 1:
                        onDeath(id);
                        break;
                    case 3:
                    case 4:
                    case 5:
                        onDeath(id);
                        break;
                    default:
                        // Other types get bit 1 set, which is part of 0x2001, so later damage is
                        // ignored.
                        entities[id][9] |= 1;
                        break;
                }
            }
        }
    }

    // Moves the entity along the angle with wall sliding; returns true when blocked.
    static boolean move(int id, int distance, int angle) {
        int x = entities[id][4];
        int y = entities[id][5];
        int radius = GameData.entityTypes[entities[id][0]][0] << 8;
        boolean blocked;
        if (distance == 0) {
            blocked = false;
        } else {
            if (distance < 0) {
                distance = -distance;
                // A negative distance moves backwards: adding 128 is a half turn on the 8-bit
                // angle.
                angle = angle + 128 & 0xff;
            }
            // long moves are done in steps of at most 2048
            if (distance > 2048) {
                // If the first 2048 is blocked, the rest of the move is dropped.
                if (move(id, 2048, angle)) {
                    return true;
                }
                x = entities[id][4];
                y = entities[id][5];
                distance -= 2048;
            }
            int stepX = cosine(angle) * distance;
            int stepY = sine(angle) * distance;
            int newX = x + (stepX >> 8);
            int edgeX;
            if (stepX > 0) {
                edgeX = newX + radius;
                // At the world edge the axis keeps its old position. The tile test then runs at
                // the entity's own position.
                if (edgeX >= worldWidth) {
                    edgeX = entities[id][4];
                    newX = edgeX;
                }
            } else {
                edgeX = newX - radius;
                if (edgeX < 0) {
                    edgeX = entities[id][4];
                    newX = edgeX;
                }
            }
            if ((tileFlags(edgeX, y) & 1) != 0) {
                newX = entities[id][4];
                blocked = true;
            } else {
                int slide;
                // When the edge touches a solid tile only below or only above, y is nudged 512
                // away from it. Solid tiles on both sides cancel the nudge.
                if ((tileFlags(edgeX, y + radius + 512) & 1) != 0) {
                    slide = -512;
                } else {
                    slide = 0;
                }
                y += (tileFlags(edgeX, y - radius) & 1) != 0 ? slide + 512 : slide;
                blocked = false;
            }
            int newY = y + (stepY >> 8);
            int edgeY;
            if (stepY > 0) {
                // Moving down tests 512 further than the radius, the same extra reach used for the
                // bottom in the x pass.
                edgeY = newY + radius + 512;
                if (edgeY >= worldHeight) {
                    edgeY = entities[id][5];
                    newY = edgeY;
                }
            } else {
                edgeY = newY - radius;
                if (edgeY < 0) {
                    edgeY = entities[id][5];
                    newY = edgeY;
                }
            }
            if ((tileFlags(newX, edgeY) & 1) != 0) {
                newY = entities[id][5];
                blocked = true;
            } else {
                int slide;
                if ((tileFlags(newX + radius, edgeY) & 1) != 0) {
                    slide = -512;
                } else {
                    slide = 0;
                }
                newX = ((tileFlags(newX - radius, edgeY) & 1) != 0 ? slide + 512 : slide) + newX;
            }
            entities[id][4] = newX;
            entities[id][5] = newY;
            // Bit 0x100000 marks the entity as having moved; drawAnimated uses it to pick the
            // walking frames. A zero distance leaves both flags untouched.
            entities[id][9] |= 0x100000;
            if (blocked) {
                entities[id][9] |= 0x8000;
            }
        }
        return blocked;
    }

    // Turns an 8-bit angle part of the way towards the target angle.
    static int smoothAngle(int current, int target, int shift) {
        int diff = current - target;
        int limit = 1 << shift;
        // Within the limit the angle snaps straight to the target.
        if (diff < -limit || diff > limit) {
            if (diff > 128) {
                target += 256;
            }
            // Unwrapping the target by 256 makes the turn take the short way round. The result
            // moves 1/2^shift of the way. With current 250, target 10 and shift 2, the target
            // becomes 266, and 66 + (250 - 62) = 254.
            target = ((diff < -128 ? target - 256 : target) >> shift) + (current - (current >> shift)) & 0xff;
        }
        return target;
    }

    static void releaseLevelSprites() {
        for (int i = 33; i < 42; i++) {
            GameCanvas.unloadSprite(i);
        }
    }

    // Moves every dead entity of the group back to the free list.
    static void releaseGroup(int group) {
        int next;
        for (int id = deadHead; id != -1; id = next) {
            // The next link is saved first because relinking onto the free list overwrites slot 3.
            next = entities[id][3];
            if (entities[id][13] == group) {
                if (id != deadHead) {
                    for (int prev = deadHead; prev != -1; prev = entities[prev][3]) {
                        if (entities[prev][3] == id) {
                            entities[prev][3] = entities[id][3];
                            break;
                        }
                    }
                } else {
                    deadHead = entities[id][3];
                }
                entities[id][3] = freeHead;
                freeHead = id;
            }
        }
    }

    // Sets the flag on the entity and its group; the group's second word gets it once all members have it.
    static void markGroup(int id, int flag) {
        int group = entities[id][13];
        boolean allFlagged = true;
        // Group 0 is ignored, and checkObjectives is not called for it.
        if (group != 0) {
            entities[id][18] |= flag;
            groupStates[group][0] |= flag;
            groupEventX = entities[id][4];
            groupEventY = entities[id][5];
            // Members are searched in the active, reserve and dead lists; free records are never
            // counted.
            for (int other = activeHead; other != -1; other = entities[other][3]) {
                if (entities[other][13] == group && (entities[other][18] & flag) == 0) {
                    allFlagged = false;
                    break;
                }
            }
            if (allFlagged) {
                for (int other = reserveHead; other != -1; other = entities[other][3]) {
                    if (entities[other][13] == group && (entities[other][18] & flag) == 0) {
                        allFlagged = false;
                        break;
                    }
                }
            }
            if (allFlagged) {
                for (int other = deadHead; other != -1; other = entities[other][3]) {
                    if (entities[other][13] == group && (entities[other][18] & flag) == 0) {
                        allFlagged = false;
                        break;
                    }
                }
            }
            if (allFlagged) {
                groupStates[group][1] |= flag;
            }
            checkObjectives();
        }
    }

    static int angleOf(int dx, int dy) {
        return atan2(dy, dx);
    }

    static void tick() {
        GameCanvas.repaintNeeded = true;
        // Bit 0x2000 lasts only one tick.
        gameFlags &= ~0x2000;
        // frameCount stops while the text state 2 is shown.
        if (gameState != 2) {
            frameCount++;
        }
        if (gameState == 2) {
            Menu.show(4, false, 16388, 1048584);
            if (Menu.textProgress < Menu.textLength) {
                // Track 5 plays while the text is still scrolling, and track 4 plays once it is
                // complete.
                if (MusicPlayer.currentTrack == 4) {
                    GameCanvas.music.play(5, -1, -1);
                }
            } else if (MusicPlayer.currentTrack == 5) {
                GameCanvas.music.play(4, -1, -1);
            }
            // Keys are ignored for 500 ms after the state starts, so a held key does not skip the
            // text.
            if ((GameCanvas.keyState & 0x20a00) != 0 && System.currentTimeMillis() - stateStartTime >= 500L) {
                if (Menu.textProgress < Menu.textLength) {
                    Menu.textProgress += progressStep - 24;
                    if (Menu.textProgress > Menu.textLength) {
                        Menu.textProgress = Menu.textLength;
                    }
                } else {
                    GameCanvas.playSound(1);
                    gameState = resumeState;
                    GameCanvas.music.play(-1, 10, 40);
                    stateFlags |= 8;
                    if (missionComplete) {
                        GameCanvas.hudVisible = false;
                        GameCanvas.showScreen(0);
                        Menu.open(2, -1);
                        GameCanvas.nextScreen = 4;
                        missionState = 1;
                    }
                }
            }
        } else {
            if (gameState == 6) {
                if ((GameCanvas.keyState & 0x20a00) == 0) {
                    // State 6 waits for a key and updates nothing until then.
                    return;
                }
                GameCanvas.music.play(-1, 10, 40);
                gameState = resumeState;
            }
            readInput();
            updateTimers();
            if (!frozen) {
                updateCamera();
            }
            shakeX = 0;
            shakeY = 0;
            if (shakeTimer > 0) {
                shakeTimer--;
                // The shake alternates between the axes on even and odd timer values, with a
                // magnitude equal to the remaining timer.
                if ((shakeTimer & 1) == 0) {
                    shakeY = shakeTimer;
                } else {
                    shakeX = shakeTimer;
                }
            }
            if ((gameFlags & 0x10) != 0) {
                if ((frameCount & 1) == 0) {
                    shakeY = 2;
                } else {
                    shakeX = 2;
                }
            }
            // Entities, the player and elapsedTime advance only in state 0 while not frozen.
            if (gameState == 0 && !frozen) {
                elapsedTime += GameCanvas.frameTime;
                updateEntities();
                updatePlayer();
            }
            updateView();
            if (Menu.current == 30) {
                if ((GameCanvas.keyState & 0x400) != 0) {
                    Menu.open(26, 4);
                    GameCanvas.suspend();
                }
            }
        }
    }

    static void updateHealthBar(int id) {
        if ((gameFlags & 0x100) != 0 && entities[id][10] != 0 && (entities[id][9] & 0x10000000) != 0) {
            // Adding pos >> 9 scales the position by 1.5; a position of 100 whole units gives 150.
            // Subtracting 32 centres the 64-wide bar.
            int x = (entities[id][4] >> 8) + (entities[id][4] >> 9) - cameraX - 32;
            int y = (entities[id][5] >> 8) + (entities[id][5] >> 9) - cameraY - 64;
            // Slot 10 at 32 gives the full width of 64. If any condition fails, the previous bar
            // values stay.
            healthBarWidth = entities[id][10] * 64 / 32;
            healthBarX = x;
            healthBarY = y;
        }
    }

    static void queueEvent(int type, int x, int y) {
        int duration = 16;
        switch (type) {
            case 0:
                // randomIndex keeps growing, but masking with 0xff keeps the lookup inside the
                // 256-entry table even after overflow. Types that skip slot 4 keep the value left
                // by the previous event in that slot.
                eventQueue[eventWriteIndex + 4] = randomBytes[randomIndex++ & 0xff] & 7;
                break;
            case 1:
            case 2:
            case 3:
                duration = 20;
                break;
            case 4:
                // The offset is -3..4 whole units in 8-bit fixed point; a random value of 0 gives
                // -768.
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
                eventQueue[eventWriteIndex + 4] = randomBytes[randomIndex++ & 0xff] & 7;
                break;
            default:
                break;
        }
        eventQueue[eventWriteIndex] = type;
        eventQueue[eventWriteIndex + 1] = duration;
        eventQueue[eventWriteIndex + 2] = x;
        eventQueue[eventWriteIndex + 3] = y;
        // 32 events of 8 ints fill 256 slots, so the index wraps from 248 back to 0 and overwrites
        // the oldest event.
        eventWriteIndex = eventWriteIndex + 8 & 0xff;
    }

    // Angle of the vector as an 8-bit value, built from octant and ratio.
    static int atan2(int y, int x) {
        int absY = Math.abs(y);
        int absX = Math.abs(x);
        int angle;
        // A zero vector has no direction and returns angle 0.
        if (y == 0 && x == 0) {
            angle = 0;
        } else {
            int fraction;
            int base;
            if (y < 0) {
                if (x > 0) {
                    if (absY < absX) {
                        fraction = 256 - atanRatio(absY, absX);
                        base = 256;
                    } else {
                        fraction = atanRatio(absX, absY);
                        base = 0;
                    }
                } else if (absY < absX) {
                    fraction = atanRatio(absY, absX);
                    base = 1536;
                } else {
                    fraction = 256 - atanRatio(absX, absY);
                    base = 1792;
                }
            } else if (x > 0) {
                if (absY < absX) {
                    fraction = atanRatio(absY, absX);
                    base = 512;
                } else {
                    fraction = 256 - atanRatio(absX, absY);
                    base = 768;
                }
            } else if (absY < absX) {
                fraction = 256 - atanRatio(absY, absX);
                base = 1280;
            } else {
                fraction = atanRatio(absX, absY);
                base = 1024;
            }
            // Each octant spans 256 units, so the circle is 2048; multiplying by 32 and shifting
            // right by 8 divides by 8, giving 0..255. A base of 1024 with a fraction of 0 gives
            // 128.
            angle = (fraction + base) * 32 >> 8 & 0xff;
        }
        return angle;
    }
}
