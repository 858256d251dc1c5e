import javax.microedition.lcdui.Graphics;

public class EntityWorld {

	static int screenWidth;
	static int screenHeight;

	static int cameraX;
	static int cameraY;
	static short cameraOffsetX;
	static short cameraOffsetY;

	static int playerIndex;
	static int facingDelta;
	static int animPhase;
	static int energy;

	static int commandPointer;
	static int stateFlags;

	static Graphics graphics;
	static GameMain game;

	static final int[] colors;
	static int[] tileFrames;
	static final int[] deltas;
	static int queueWrite;

	static int[][] sprites;
	static int[] particles;
	static byte[] spriteHeads;
	static short[] queueSlots;

	// Debug: marks each object's origin with a cross
	static boolean showOrigins;

	static short queueValue;
	static short[][] timerTable;
	static short queueTail;
	static short queueFlag;
	static short cameraFlags;
	static short scriptCounterD;
	static short scriptCounterE;
	static short scriptTarget;

	static short scriptCount;
	static short[] scriptCodes;

	// Draws every object, walking the 80 bucket lists, relative to the camera
	static void renderObjects() {
		// Frame cycle 0, 1, 2, 1 taken from the animation counter
		int dirIndex = animPhase >> 2 & 3;
		int camX = cameraX - cameraOffsetX;
		int camY = cameraY - cameraOffsetY;
		if (dirIndex == 3) {
			dirIndex = 1;
		}
		int walkFrame;
		// While bit 0x10 is set the walk holds frame 1, so the 0, 1, 2, 1 cycle only plays on
		// alternate 16-tick spans.
		if ((animPhase & 0x10) == 0) {
			walkFrame = dirIndex;
		} else {
			walkFrame = 1;
		}

		for (int gridIdx = 0; gridIdx < 80; gridIdx++) {
			// Each bucket is a singly linked list through field 12, ended by -1; heads are bytes,
			// so object indices must stay below 128.
			for (int chainNode = spriteHeads[gridIdx]; chainNode != -1; chainNode = sprites[chainNode][12]) {
				// Positions are 8.8 fixed point and are drawn at 1.5 times scale: x >> 8 plus x >>
				// 9, e.g. 0x6400 gives 100 + 50 = 150 before the camera is subtracted.
				int screenX = (sprites[chainNode][4] >> 8) + (sprites[chainNode][4] >> 9) - camX;
				int screenY = (sprites[chainNode][5] >> 8) + (sprites[chainNode][5] >> 9) - camY;
				int isDamaged;
				if ((sprites[chainNode][9] & 0x20) != 0) {
					isDamaged = 1;
				} else {
					isDamaged = 0;
				}
				setClipToScreen();
				switch (sprites[chainNode][0]) {
				case 1:
					screenY += 4;
					// Splits the 0..255 heading into eight 32-wide sectors centred on each
					// direction, e.g. 240 gives sector 0 and 20 gives sector 1, so tileFrames
					// needs at least 8 entries.
					int tileAnimFrame = tileFrames[((sprites[chainNode][6] + 16) & 255) >> 5];
					if ((sprites[playerIndex][34] & 0x10) != 0) {
						if (sprites[chainNode][7] == 0) {
							drawAnimLayer(9, screenX, screenY, 2, 15, 0);
						} else {
							drawAnimLayer(9, screenX, screenY, (animPhase >> 1) % 3 + 2, 15, 0);
						}
					} else if ((sprites[playerIndex][9] & Integer.MIN_VALUE) != 0) {
						drawAnimLayer(9, screenX, screenY, 4, 12, tileAnimFrame);
					} else {
						switch (sprites[playerIndex][2]) {
						case 6:
							drawAnimLayer(9, screenX, screenY, 0, 12, tileAnimFrame);
							break;
						case 4:
							if (sprites[chainNode][10] < 2) {
								drawAnimLayer(9, screenX, screenY, 4, 9, tileAnimFrame);
							} else {
								drawAnimLayer(9, screenX, screenY, 5, 9, tileAnimFrame);
							}
							break;
						case 0:
						case 7:
						case 10:
							if (sprites[chainNode][7] == 0) {
								drawAnimLayer(9, screenX, screenY, walkFrame, 6, tileAnimFrame);
							} else if ((sprites[playerIndex][9] & 256) != 0) {
								drawAnimLayer(9, screenX, screenY, sprites[chainNode][8] >> 1, 3, tileAnimFrame);
							} else {
								drawAnimLayer(9, screenX, screenY, sprites[chainNode][8] >> 1, 0, tileAnimFrame);
							}
							break;
						case 1:
							if (sprites[chainNode][7] == 0) {
								drawAnimLayer(9, screenX, screenY, walkFrame, 6, tileAnimFrame);
							} else {
								drawAnimLayer(9, screenX, screenY, sprites[chainNode][8] >> 1, 3, tileAnimFrame);
							}
							break;
						case 3:
							drawAnimLayer(9, screenX, screenY, dirIndex, 9, tileAnimFrame);
							break;
						case 2:
							if (facingDelta != 0) {
								if (facingDelta > 0) {
									// Delta 1..4 picks column 2 or 3 and row 16 or 17, e.g. 3
									// gives column 2, row 17; negative deltas use the same frames
									// mirrored.
									drawSpriteFrame(9, screenX, screenY, (facingDelta - 1 & 1) + 2, (facingDelta - 1 >> 1 & 1) + 16, 0);
								} else {
									drawSpriteFrame(9, screenX, screenY, (-facingDelta - 1 & 1) + 2, (-facingDelta - 1 >> 1 & 1) + 16, 1);
								}
							} else if (sprites[chainNode][7] == 0) {
								drawAnimLayer(9, screenX, screenY, 3, 6, energy >> 6);
							} else {
								drawAnimLayer(9, screenX, screenY, dirIndex + 3, 6, energy >> 6);
							}
							break;
						case 8:
							// Face the linked object
							int m;
							// Field 14 must hold a valid object index, since it is read without a
							// check.
							if (sprites[chainNode][4] > sprites[sprites[chainNode][14]][4]) {
								m = 1;
							} else {
								m = 0;
							}
							if (sprites[playerIndex][10] <= 3) {
								drawSpriteFrame(9, screenX, screenY, 0, 15, m);
							} else {
								drawSpriteFrame(9, screenX, screenY, 1, 15, m);
							}
							break;
						case 5:
							if (sprites[chainNode][6] > 128) {
								drawSpriteFrame(9, screenX, screenY, 2, 16, 1);
							} else {
								drawSpriteFrame(9, screenX, screenY, 2, 16, 0);
							}
							break;
						case 20: // blinks on odd frames once the counter reaches 10
							if ((sprites[chainNode][10] >= 10) && ((animPhase & 1) != 0)) {
							} else {
								drawAnimLayer(9, screenX, screenY, sprites[chainNode][8], 12, tileAnimFrame);
							}
							break;
						case 9:
							if (sprites[playerIndex][10] <= 2) {
								drawAnimLayer(9, screenX, screenY, 3, 12, tileAnimFrame);
							} else {
								drawAnimLayer(9, screenX, screenY, 4, 12, tileAnimFrame);
							}
							break;
						}
					}
					break;
				case 2:
					int eTile = tileFrames[((sprites[chainNode][6] + 16) & 255) >> 5];
					if (sprites[chainNode][2] == 0) {
						drawAnimLayer(13, screenX, screenY, walkFrame, 3, eTile);
					} else {
						drawAnimLayer(13, screenX, screenY, (animPhase >> 1) % 6, 0, eTile);
					}
					break;
				case 17:
					break;
				case 12:
				case 13:
				case 14:
				case 15:
					if (sprites[chainNode][2] == 0) {
						// While state 2 is 0 the object bobs by an eighth of the sine of its
						// counter.
						screenY -= sine(sprites[chainNode][10]) >> 3;
					}
					drawSpriteFrame(17, screenX, screenY, sprites[chainNode][0] - 12, 1, isDamaged);
					break;
				case 3:
				case 4:
					int pTile = tileFrames[((sprites[chainNode][6] + 16) & 255) >> 5];
					if ((stateFlags & 2048) != 0 || (sprites[chainNode][9] & 65536) != 0) {
						int enemySlot;
						if (sprites[chainNode][0] == 3) {
							enemySlot = 10;
						} else {
							enemySlot = 11;
						}
						switch (sprites[chainNode][2]) {
						case 0:
							drawAnimLayer(enemySlot, screenX, screenY, 0, 0, pTile);
							break;
						case 18:
							if (pTile == 0) {
								drawSpriteFrame(enemySlot, screenX, screenY, 2, 9, 0);
							} else {
								drawSpriteFrame(enemySlot, screenX, screenY, 2, 10, 0);
							}
							break;
						case 19:
							if ((sprites[chainNode][9] & Integer.MIN_VALUE) == 0) {
								drawAnimLayer(enemySlot, screenX, screenY, 0, 9, pTile);
							} else {
								drawAnimLayer(enemySlot, screenX, screenY, 1, 9, pTile);
							}
							break;
						case 20: // blinks on odd frames once the counter reaches 10
							if (sprites[chainNode][10] >= 10 && (animPhase & 1) != 0) {
							} else if (pTile <= 1 || pTile == 7) {
								drawAnimLayer(enemySlot, screenX, screenY, sprites[chainNode][8] + 2, 9, 0);
							} else {
								drawAnimLayer(enemySlot, screenX, screenY, sprites[chainNode][8] + 2, 10, 0);
							}
							break;
						case 17:
							if (sprites[chainNode][10] < 8) {
								drawAnimLayer(enemySlot, screenX, screenY, 3, 6, pTile);
							} else {
								drawAnimLayer(enemySlot, screenX, screenY, 4, 6, pTile);
							}
							break;
						case 11:
						case 14:
							drawAnimLayer(enemySlot, screenX, screenY, (animPhase >> 1) % 6, 3, pTile);
							break;
						case 12:
							drawAnimLayer(enemySlot, screenX, screenY, 0, 0, pTile);
							break;
						case 16:
							if ((sprites[chainNode][9] & 1073741824) != 0) {
								drawAnimLayer(enemySlot, screenX, screenY, 4, 6, pTile);
							} else {
								drawAnimLayer(10, screenX, screenY, dirIndex, 6, pTile);
							}
							break;
						default:
							drawSpriteInLayer(chainNode, enemySlot, screenX, screenY, pTile);
							break;
						}
					}
					break;
				case 5:
					int sTile = tileFrames[((sprites[chainNode][6] + 16) & 255) >> 5];
					if (sprites[chainNode][2] == 20) {
						if (sprites[chainNode][10] >= 10 && (animPhase & 1) != 0) {
						} else if (sTile > 4) {
							drawAnimLayer(12, screenX, screenY, sprites[chainNode][8] + 1, 6, 1);
						} else {
							drawAnimLayer(12, screenX, screenY, sprites[chainNode][8] + 1, 6, 0);
						}
					} else if ((stateFlags & 2048) != 0 || (sprites[chainNode][9] & 65536) != 0) {
						drawSpriteInLayer(chainNode, 12, screenX, screenY, sTile);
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
					if (sprites[chainNode][2] == 0) {
						drawSpriteFrame(17, screenX, screenY, sprites[chainNode][0] - 24, 2, 0);
					} else {
						setClipToScreen();
						graphics.setColor(12615808);
						if (sprites[chainNode][0] == 24) {
							// The line starts field 15 pixels before the object and is field 16
							// pixels long.
							graphics.fillRect(screenX - sprites[chainNode][15], screenY, sprites[chainNode][16], 1);
						} else {
							graphics.fillRect(screenX, screenY - sprites[chainNode][15], 1, sprites[chainNode][16]);
						}
						drawSpriteFrame(17, screenX, screenY, sprites[chainNode][0] - 24, 3, 0);
					}
					updateHealthBar(chainNode);
					break;
				case 7:
					drawSpriteFrame(14, screenX - 8, screenY - (sprites[chainNode][10] << 2), sprites[chainNode][10] >> 1, 3, isDamaged);
					break;
				case 8:
					drawSpriteFrame(14, screenX, screenY, sprites[chainNode][10] >> 1, 1, isDamaged);
					break;
				case 9:
					drawSpriteFrame(14, screenX, screenY, animPhase % 5, 0, isDamaged);
					break;
				case 10:
					drawSpriteFrame(14, screenX, screenY, sprites[chainNode][10] >> 1, 2, isDamaged);
					break;
				case 11:
					drawSpriteFrame(17, screenX, screenY, 2, 3, isDamaged);
					break;
				case 18:
				case 21:
					if ((sprites[chainNode][9] & 128) == 0 || (animPhase & 2) != 0) {
						updateHealthBar(chainNode);
					}
					break;
				case 19:
					drawSpriteFrame(32, screenX, screenY - 16, sprites[chainNode][2], 0, 0);
					updateHealthBar(chainNode);
					break;
				case 20:
					drawSpriteFrame(19, screenX, screenY, 0, 0, isDamaged);
					updateHealthBar(chainNode);
					if (sprites[chainNode][2] > 0) {
						// Shows field 10 in units of 8, e.g. 80 shows as 10.
						GameMain.labels[0].drawString(graphics, "" + (sprites[chainNode][10] >> 3), screenX - 3, screenY - 32, 0);
					}
					break;
				case 51:
					drawSpriteFrame(14, screenX, screenY - 30, sprites[chainNode][10], 0, isDamaged);
					break;
				case 50:
					if (sprites[chainNode][6] == 3) {
						drawSpriteFrame(17, screenX, screenY, 1, 4, 1);
					} else {
						drawSpriteFrame(17, screenX, screenY, sprites[chainNode][6], 4, 0);
					}
					break;
				case 47:
				case 48:
				case 49:
					drawSpriteFrame(19, screenX, screenY, sprites[chainNode][2], sprites[chainNode][0] - 47, isDamaged);
					break;
				default: {
					// Three entries per type: asset, frame, row (-1 frame draws the whole asset)
					int definitionOffset = sprites[chainNode][0] * 3;
					short assetId = GameMenu.spriteDefs[definitionOffset];
					// An asset of -1 means the type has nothing to draw.
					if (assetId != -1) {
						if (GameMenu.spriteDefs[definitionOffset + 1] == -1) {
							Sprite.draw(graphics, GameMain.spriteList[assetId], screenX, screenY, isDamaged);
						} else {
							drawSpriteFrame(assetId, screenX, screenY, GameMenu.spriteDefs[definitionOffset + 1], GameMenu.spriteDefs[definitionOffset + 2], isDamaged);
						}
					}
				}
			}
				// Runs for every type, including the ones that draw nothing above.
				if ((sprites[chainNode][9] & 512) != 0) {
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
		// Leaves the full screen as the clip for whatever is drawn next.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// Draws and moves the 32 live particles of the ring buffer (8 ints each)
	static void renderParticles() {
		int offset = commandPointer;
		graphics.setClip(0, 0, screenWidth, screenHeight);

		for (int i = 0; i < 32; i++) {
			if (particles[offset + 1] > 0) {
				// Unlike objects, particles are not scaled by 1.5 and ignore the camera offset.
				int screenX = (particles[offset + 2] >> 8) - cameraX;
				int screenY = (particles[offset + 3] >> 8) - cameraY;
				// Colors needs one entry for each particle type, 0 through 10.
				graphics.setColor(colors[particles[offset]]);
				int dirIdx;

				switch (particles[offset]) {
				case 0: // moves along the deltas table, falling faster with age
					graphics.fillRect(screenX, screenY, 1, 1);
					// Only the low 3 bits select a direction; deltas[dirIdx + 2] then needs at
					// least 10 entries.
					dirIdx = particles[offset + 4] & 7;
					particles[offset + 2] += deltas[dirIdx];
					// Subtraction binds before the shift, so the fall grows with age: life 18 adds
					// nothing, life 10 adds 8 << 6 = 512, two pixels per frame.
					particles[offset + 3] += (18 - particles[offset + 1] << 6) + (deltas[dirIdx + 2] << 1);
					break;

				case 1:
				case 2:
				case 3: // rises, shrinking with the remaining lifetime
					// Size is life / 8, e.g. life 16 gives 2 pixels; below 8 the rectangle is
					// empty.
					graphics.fillRect(screenX, screenY, particles[offset + 1] >> 3, particles[offset + 1] >> 3);
					// -1024 is four pixels up per frame.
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
						// The wrap is one screen width in fixed point, so the on-screen spacing
						// between particles is kept.
						particles[offset + 2] += screenWidth << 8;
					}
					if (screenX > screenWidth) {
						particles[offset + 2] -= screenWidth << 8;
					}
					if (screenY > screenHeight) {
						// Setting life to 1 lets the decrement below retire the particle this
						// frame.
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
						// Type 7 starts its fall two ages later than types 8 to 10.
						particles[offset + 3] += (18 - particles[offset + 1] << 7) + (deltas[dirIdx + 2] << 1);
					} else {
						particles[offset + 3] += (16 - particles[offset + 1] << 7) + (deltas[dirIdx + 2] << 1);
					}
					break;
			}
				// Runs after drawing, so a particle is still drawn on the frame its life goes from
				// 1 to 0.
				particles[offset + 1]--;
			}
			offset += 8;
			// 32 records of 8 ints fill 256 slots, so the walk wraps around the buffer;
			// commandPointer must be a multiple of 8 below 256 or records split across fields.
			offset &= 255;
		}
	}

	static void loadLevel() {
		// The level's script block starts at the offset held in column 3 of its level table row.
		seekResource("/scripts.dat", GameMenu.levelTable[GameMenu.slotIndex][3]);
		readWord(0);
		// Of the three header words, only the second is kept, as the word count; a count above
		// 32767 becomes negative in the short and the allocation throws.
		short size = swapBytes((short) readWord(0));
		readWord(0);
		// A count of 0 gives an empty script and scriptCount 0.
		scriptCodes = new short[size];
		for (int i = 0; i < size; i++) {
			scriptCodes[i] = swapBytes((short) readWord(0));
		}
		closeResource();
		scriptCount = (short) scriptCodes.length;
		queueValue = 0;
		queueTail = 0;
		queueFlag = 0;
		cameraFlags = 0;
		scriptCounterD = 0;
		scriptCounterE = 0;
		// -1 means no script target.
		scriptTarget = -1;
		queueWrite = 0;
		// queueSlots needs at least 16 entries; -1 marks an empty slot.
		for (int i = 0; i < 16; i++) {
			queueSlots[i] = -1;
		}
		// Only column 0 of the first 9 timers is cleared; other columns keep their values.
		for (int i = 0; i < 9; i++) {
			timerTable[i][0] = 0;
		}
	}
}
