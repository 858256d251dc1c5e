/// A big class that deals with the entities, moving, rendering, collision etc
public class EntityWorld
{
	static int playerIndex;
	static int activeHead;
	static int idleHead;
	static int levelFinished;
	static int pushDirection;
	static int pushCounter;
	static int peekDirection;
	static int gameFlags;
	static int heldEntity;
	static int targetIndex;
	static int targetTimer;
	static int worldWidth;
	static int worldHeight;
	static GameCanvas canvas;
	static int[][] entities;
	static short[] typeCounts;
	static short[][] regions;
	static final int[][] wallSlideDirections;
	static final int[] peekFrames;
	static final int[] keyDirections;

	/// Updates the player entity for this frame
	static void updatePlayer()
	{
		// Saved so the state timer in [10] resets only if the state changes during this frame.
		int oldState = entities[playerIndex][2];
		if ((gameFlags & 2) == 0)
		{
			if ((gameFlags & 0x400) != 0 && entities[playerIndex][2] == 0)
				entities[playerIndex][2] = 1;
			entities[playerIndex][10]++;
			entities[playerIndex][9] &= 0x3fef7fef;
			if (entities[playerIndex][33] > 0)
			{
				// Knocked away after being harmed
				moveEntity(playerIndex, entities[playerIndex][33] << 8, entities[playerIndex][32]);
				// Knockback speed falls by 3 each frame. It stops the frame [33] is no longer
				// positive, and while it runs it replaces all input handling.
				entities[playerIndex][33] -= 3;
			}
			else if (entities[playerIndex][2] != 20 && (gameFlags & 0x80) != 0)
			{
				if ((GameCanvas.keysPressed & 0x20a00) != 0)
				{
					entities[playerIndex][2] = 9;
					entities[playerIndex][10] = 0;
					GameCanvas.playSound(5);
					int target = entities[playerIndex][14];
					if (entities[target][0] == 5)
					{
						int angle = entities[playerIndex][6] - entities[target][6];
						// The difference wraps around at 256, so 250 - 5 = 245 counts as within 40
						// just like -11 does.
						if (angle > -40 && angle < 40 || angle < -215 || angle > 215)
						{
							destroyEntity(target);
							spawnEntity(7, entities[target][4], entities[target][5]);
						}
					}
					else
					{
						damageEntity(target, 4000);
					}
					// The target is cleared after every attack, whether or not it was hit.
					targetIndex = -1;
					targetTimer = 0;
				}
			}
			int speed;
			switch (entities[playerIndex][2])
			{
			case 0:
			case 1:
			{
				if ((GameCanvas.keysHeld & 0xf) != 0)
				{
					int dir = keyDirections[GameCanvas.keysHeld & 0xf];
					if (dir != -1)
						entities[playerIndex][6] = dir << 5;
					speed = 768;
				}
				else
				{
					speed = 0;
				}
				if (GameCanvas.pointerDirection != -1)
				{
					entities[playerIndex][6] = GameCanvas.pointerDirection << 5;
					speed = 768;
				}
				if ((GameCanvas.keysPressed & 0x1000000) != 0 && (GameCanvas.keysPressed & 0x43de00f) != 0)
					entities[playerIndex][2] = 1;
				if (entities[playerIndex][2] == 1)
				{
					if (speed > 0)
						entities[playerIndex][10] = 0;
					else if (entities[playerIndex][10]++ >= 10)
						entities[playerIndex][2] = 0;
				}
				else if ((gameFlags & 0x10000) != 0 && (gameFlags & 0x200) == 0)
				{
					entities[playerIndex][2] = 1;
				}
				approachSpeed(playerIndex, speed, 256);
				boolean blocked = entities[playerIndex][2] == 0
						? moveEntity(playerIndex, entities[playerIndex][7], entities[playerIndex][6])
						: moveEntity(playerIndex, entities[playerIndex][7] + (entities[playerIndex][7] >> 1), entities[playerIndex][6]);
				// Pushing only starts when facing one of the four multiples of 64 and blocked for
				// 7 frames in a row (checks at 0 through 6).
				if (blocked && (entities[playerIndex][6] & 0x3f) == 0
						&& (gameFlags & 0x10000) == 0 && (gameFlags & 0x400) == 0)
				{
					pushDirection = entities[playerIndex][6];
					if (pushCounter++ >= 6)
					{
						byte tile = tileAt(entities[playerIndex][4] + (dirX(entities[playerIndex][6]) << 4),
								entities[playerIndex][5] + (dirY(entities[playerIndex][6]) << 4));
						if ((tile & 1) != 0 && (tile & 2) == 0)
						{
							pushCounter = 0;
							entities[playerIndex][2] = 2;
							triggerEvent(playerIndex, 2);
						}
					}
				}
				else if (speed != 0)
				{
					pushDirection = -1;
					pushCounter = 0;
				}
				if (entities[playerIndex][2] != 3 && (gameFlags & 0x20) != 0
						&& (GameCanvas.keysPressed & 0x20a00) != 0)
				{
					int other = findEntity(playerIndex, entities[playerIndex][6], 800, 40, 3, 4);
					if (other != -1 && (entities[other][9] & 0x40000) == 0)
					{
						entities[playerIndex][2] = 8;
						entities[playerIndex][14] = other;
						// + binds tighter than >>, so this is the midpoint. The pair ends up on
						// one row, 3072 apart, with the same direction.
						int midY = entities[playerIndex][5] + entities[other][5] >> 1;
						entities[other][5] = midY;
						entities[playerIndex][5] = midY;
						int midX = entities[playerIndex][4] + entities[other][4] >> 1;
						if (entities[playerIndex][4] > entities[other][4])
						{
							entities[playerIndex][4] = midX + 1536;
							entities[other][4] = midX - 1536;
							entities[other][6] = 192;
							entities[playerIndex][6] = 192;
						}
						else
						{
							entities[playerIndex][4] = midX - 1536;
							entities[other][4] = midX + 1536;
							entities[other][6] = 64;
							entities[playerIndex][6] = 64;
						}
					}
				}
				break;
			}
			case 2:
			{
				if ((GameCanvas.keysHeld & 0xf) != 0)
				{
					int dir = keyDirections[GameCanvas.keysHeld & 0xf];
					if (dir != -1)
						entities[playerIndex][6] = dir << 5;
					speed = 512;
				}
				else
				{
					speed = 0;
				}
				if (GameCanvas.pointerDirection != -1)
				{
					entities[playerIndex][6] = GameCanvas.pointerDirection << 5;
					speed = 512;
				}
				// Directions use 256 steps per turn, so + 128 & 0xff is the opposite direction: a
				// push at 64 is released by facing 192.
				if (entities[playerIndex][6] == (pushDirection + 128 & 0xff)
						&& (GameCanvas.keysPressed & 0x43de00f) != 0)
				{
					entities[playerIndex][2] = 0;
					triggerEvent(playerIndex, 2);
					break;
				}
				// pushDirection is a multiple of 64 here, so >> 6 picks a row from 0 to 3, and the
				// facing >> 5 picks a column from 0 to 7. A value of -1 means no slide, so the
				// player stops.
				int slideDir = wallSlideDirections[pushDirection >> 6][entities[playerIndex][6] >> 5];
				if (slideDir == -1)
					speed = 0;
				else
					entities[playerIndex][6] = slideDir;
				entities[playerIndex][7] = speed;
				int oldX = entities[playerIndex][4];
				int oldY = entities[playerIndex][5];
				// The probe point lies 16 units toward the wall and 4 units along the slide. If
				// that tile lacks bit 1, the wall ends there.
				int peekX = entities[playerIndex][4] + (dirX(pushDirection) << 4) + (dirX(slideDir) << 2);
				int wallY = entities[playerIndex][5] + (dirY(pushDirection) << 4);
				int peekY = (dirY(slideDir) << 2) + wallY;
				if ((tileAt(peekX, peekY) & 1) == 0)
				{
					// The wall ends here: update the view from the spot past it, then step back
					gameFlags |= 0x40;
					// The position must be moved before updateView and restored right after it, or
					// the player would really move to the probe point.
					entities[playerIndex][4] = peekX;
					entities[playerIndex][5] = peekY;
					updateView(true);
					entities[playerIndex][4] = oldX;
					entities[playerIndex][5] = oldY;
					entities[playerIndex][7] = 0;
					if (peekDirection == 0)
						triggerEvent(playerIndex, 4);
					// pushDirection >> 5 gives 0, 2, 4 or 6. One is added when the facing lies
					// less than half a turn ahead of pushDirection.
					peekDirection = pushDirection >> 5;
					if ((entities[playerIndex][6] - pushDirection & 0xff) < 128)
						peekDirection++;
					if ((GameCanvas.keysPressed & 0x20a00) != 0 && (gameFlags & 0x20) == 0)
					{
						int halfPeek = peekDirection - 1 >> 1;
						moveEntity(playerIndex, 2048, entities[playerIndex][6]);
						entities[playerIndex][6] = pushDirection;
						entities[playerIndex][2] = 0;
						triggerEvent(playerIndex, 8192);
						break;
					}
					peekDirection = peekFrames[peekDirection];
					break;
				}
				moveEntity(playerIndex, entities[playerIndex][7], entities[playerIndex][6]);
				if (peekDirection != 0)
					triggerEvent(playerIndex, 4);
				peekDirection = 0;
				break;
			}
			case 3:
				gameFlags |= 0x2000;
				targetIndex = -1;
				speed = 0;
				if ((GameCanvas.keysPressed & 0x43de00f) != 0)
				{
					if ((GameCanvas.keysPressed & 0x4004) != 0)
					{
						turnTo(0);
						break;
					}
					if ((GameCanvas.keysPressed & 0x100008) != 0)
					{
						turnTo(128);
						break;
					}
					if ((GameCanvas.keysPressed & 0x10001) != 0)
					{
						turnTo(192);
						break;
					}
					if ((GameCanvas.keysPressed & 0x40002) != 0)
					{
						turnTo(64);
						break;
					}
				}
				if (heldEntity == -1)
				{
					entities[playerIndex][2] = 0;
					entities[playerIndex][10] = 0;
					break;
				}
				if (entities[heldEntity][17] > 6)
				{
					if ((gameFlags & 0x10000) != 0 && (gameFlags & 0x200) == 0)
						entities[playerIndex][2] = 1;
					else
						entities[playerIndex][2] = 0;
					entities[playerIndex][10] = 0;
				}
				break;
			case 4:
			case 5:
			case 6:
				gameFlags |= 0x2000;
				speed = 0;
				if (entities[playerIndex][10] >= 5)
					entities[playerIndex][2] = 3;
				break;
			case 7:
				if (entities[playerIndex][19] == -1)
					prepareDash(playerIndex);
				if ((entities[playerIndex][9] & 0x100) != 0)
					dash(playerIndex, 896);
				else
					dash(playerIndex, 768);
				entities[playerIndex][7] = 768;
				speed = 768;
				break;
			case 8:
				if (entities[playerIndex][10] == 3)
				{
					destroyEntity(entities[playerIndex][14]);
					GameCanvas.playSound(6);
				}
				speed = 0;
				if (entities[playerIndex][10] >= 5)
					entities[playerIndex][2] = 0;
				break;
			case 9:
				speed = 0;
				if (entities[playerIndex][10] >= 6)
					entities[playerIndex][2] = 0;
				break;
			case 10:
				prepareDash(playerIndex);
				entities[playerIndex][2] = 7;
				speed = 0;
				break;
			case 20:
				// The frame is half the timer, capped at 2. The level ends once the timer reaches
				// 32.
				entities[playerIndex][8] = entities[playerIndex][10] >> 1;
				if (entities[playerIndex][8] > 2)
					entities[playerIndex][8] = 2;
				if (entities[playerIndex][10] >= 32)
				{
					Menu.show(31, -1);
					levelFinished = 1;
				}
				speed = 0;
				break;
			default:
				speed = 0;
				break;
			}
			entities[playerIndex][34] = tileAt(entities[playerIndex][4], entities[playerIndex][5]);
			if (speed == 0)
			{
				entities[playerIndex][9] &= ~0x100000;
				entities[playerIndex][8] = 0;
			}
			else
			{
				// The walking frame cycles from 0 to 11.
				if (++entities[playerIndex][8] >= 12)
					entities[playerIndex][8] = 0;
				entities[playerIndex][9] |= 0x100000;
			}
			checkRegions();
			if (oldState != entities[playerIndex][2])
				entities[playerIndex][10] = 0;
		}
	}

	/// Fires the event of every region the player has just entered, once
	static void checkRegions()
	{
		// Positions shifted right by 8 give tile coordinates, which are compared against the
		// region bounds.
		int tileX = entities[playerIndex][4] >> 8;
		int tileY = entities[playerIndex][5] >> 8;
		for (int r = 0; r < 8; r++)
		{
			if (regions[r][0] != -1 && tileX >= regions[r][0] && tileX <= regions[r][2]
					&& tileY >= regions[r][1] && tileY <= regions[r][3])
			{
				// Setting the left edge to -1 marks the region as used, so each region fires at
				// most once. Its event bit is 256 << r, from 0x100 to 0x8000.
				regions[r][0] = -1;
				triggerEvent(playerIndex, 256 << r);
			}
		}
	}

	/// Counts the entities of both lists per group
	static void countEntities()
	{
		for (int i = 0; i < 16; i++)
			typeCounts[i] = 0;
		// Both lists are chained through [3] and end at -1. Each [13] must be 0 to 15 to fit
		// typeCounts.
		for (int i = activeHead; i != -1; i = entities[i][3])
			typeCounts[entities[i][13]]++;
		for (int i = idleHead; i != -1; i = entities[i][3])
			typeCounts[entities[i][13]]++;
	}

	/// Handles touching entities of the active list and pushes them apart
	static void collideEntities()
	{
		int first = activeHead;
		while (first != -1)
		{
			if ((entities[first][9] & 0x400) != 0)
			{
				first = entities[first][3];
				continue;
			}
			// Each entity is paired only with those after it in the active list, so every pair is
			// checked once.
			int second = entities[first][3];
			while (second != -1)
			{
				if ((entities[second][9] & 0x400) != 0)
				{
					second = entities[second][3];
					continue;
				}
				// The addition happens before the shift, so (3 + 4) << 8 gives a reach of 1792.
				// The overlap test is a square box, not a circle.
				int reach = EntityData.typeInfo[entities[first][0]][0] + EntityData.typeInfo[entities[second][0]][0]
						<< 8;
				int dx = entities[first][4] - entities[second][4];
				if (dx > -reach && dx < reach)
				{
					int dy = entities[first][5] - entities[second][5];
					if (dy > -reach && dy < reach)
					{
						int upper;
						int lower;
						// The higher type number becomes upper, so a type 1 entity is always lower
						// unless both are type 1.
						if (entities[first][0] < entities[second][0])
						{
							upper = second;
							lower = first;
						}
						else
						{
							upper = first;
							lower = second;
						}
						if (entities[lower][0] == 1)
						{
							entities[upper][9] |= 0x10000000;
							switch (entities[upper][0])
							{
							case 3:
							case 4:
								if (entities[lower][2] != 6 && entities[upper][2] != 18)
								{
									GameCanvas.playSound(0);
									if (entities[lower][2] == 4)
									{
										entities[upper][2] = 18;
										entities[upper][10] = 0;
										entities[upper][33] = 10;
										entities[upper][32] = entities[lower][6];
										damageEntity(upper, 32);
										showEffect(9, entities[upper][4], entities[upper][5] - 7680);
										break;
									}
									if (entities[lower][2] == 5)
									{
										entities[upper][2] = 18;
										entities[upper][10] = 0;
										entities[upper][33] = 5;
										entities[upper][32] = entities[lower][6];
										entities[lower][33] = 0;
										damageEntity(upper, 200);
										showEffect(9, entities[upper][4], entities[upper][5] - 7680);
										break;
									}
									if (entities[upper][2] < 16)
									{
										if ((gameFlags & 0x200) == 0)
											entities[upper][2] = 16;
										break;
									}
									if (entities[lower][2] != 20)
									{
										entities[lower][2] = 6;
										entities[lower][10] = 0;
										entities[lower][33] = 10;
										entities[lower][32] = entities[upper][6];
										damageEntity(lower, 64);
										showEffect(9, entities[lower][4], entities[lower][5] - 7680);
									}
								}
								break;
							case 24:
							case 25:
								// Types 24 and 25 touching a type 1 entity skip all further
								// handling of this pair.
								second = entities[second][3];
								continue;
							default:
								break;
							}
						}
						if ((entities[upper][0] == 24 || entities[upper][0] == 25)
								&& entities[upper][2] != 0 && entities[lower][0] >= 3
								&& entities[lower][0] <= 5)
						{
							entities[upper][9] |= 1;
							spawnEntity(7, entities[lower][4], entities[lower][5]);
							second = entities[second][3];
							continue;
						}
						if ((entities[lower][9] & entities[upper][9] & 0x800) != 0)
						{
							// Push both apart from their midpoint until they no longer overlap
							int tries = 0;
							int distX;
							int distY;
							do
							{
								int lowerX = entities[lower][4];
								int lowerY = entities[lower][5];
								int upperX = entities[upper][4];
								int upperY = entities[upper][5];
								int midX = lowerX + upperX >> 1;
								int midY = lowerY + upperY >> 1;
								// Entities with flag 0x1000 never move here. The others step away
								// from the midpoint by their offset shifted right by
								// typeInfo[..][2], so a larger value means a smaller step: an
								// offset of 200 with a value of 1 moves 100.
								if ((entities[lower][9] & 0x1000) == 0)
								{
									int weight = EntityData.typeInfo[entities[lower][0]][2];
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
									entities[lower][4] = lowerX;
									entities[lower][5] = lowerY;
								}
								if ((entities[upper][9] & 0x1000) == 0)
								{
									int weight = EntityData.typeInfo[entities[upper][0]][2];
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
									entities[upper][4] = newX;
									entities[upper][5] = newY;
								}
								distX = entities[lower][4] - entities[upper][4];
								if (distX < 0)
									distX = -distX;
								distY = entities[lower][5] - entities[upper][5];
								if (distY < 0)
									distY = -distY;
								tries++;
							} while ((distX > distY ? distX + (distY >> 2) : (distX >> 2) + distY) < reach && tries < 10);
						}
					}
				}
				second = entities[second][3];
			}
			first = entities[first][3];
		}
	}
}
