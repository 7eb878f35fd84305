package app.game;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	static Sprite current;
	static short[] tempRect = new short[4];
	static short[] workRect = new short[4];
	public int drawDelay = 3;
	public int posX;
	public int posY;
	public short[] bounds = new short[4];
	public int[] velocity;
	public int flags;
	public boolean facingLeft;
	public int energy;
	public int kind;
	public int mode;
	public int viewIndex;
	public int[] barValues = null;
	public int state;
	public int timer = 0;
	public int[] ammo;
	static int[] scratch = new int[6];
	static int currentState = -1;
	static int savedIndex;
	static int savedOffset;
	static Sprite selected;
	static int selectState = 6;
	static Sprite bestCandidate;
	static int bestDistance;
	static int pendingCount;
	static boolean active;
	static boolean locked = false;
	private static int pendingDx;
	private static int pendingDy;
	private short[] boundsNow = new short[4];
	private static short[] clampRect = new short[4];
	private static boolean buttonHeld;
	private int actionFlags;
	private static int brakeFlags;
	private static int flagBits2;
	private static Sprite escort;
	private static Sprite backKart;
	private static int[] committedBounds = new int[4];
	private static int[] oldBounds = new int[4];
	private static short[] newBounds = new short[4];
	int frameOverride = -1;
	int frameIndex = -1;
	int frameSet;
	int originX;
	int originY;
	int anchor;
	int extentX;
	int extentY;
	Animation sprite;
	static Graphics graphics;
	private static int allocated;
	private static final short[] anchorOffsets = {1, 1, 0, 0};
	static int globalTick;
	static int globalPhase;
	byte[][] collisionMap;
	static byte[] tileBuffer;
	private static short[] shortPool = new short[128];
	private static int cellCount = 0;
	static final int[] defaultBounds = {-1, -1, 29};

	private int getParam(int i) {
		return slotData[rowStarts[kind] + i];
	}

	private void setParam(int i, int val) {
		slotData[rowStarts[kind] + i] = val;
	}

	static int paramOf(int kindIndex, int i) {
		return slotData[rowStarts[kindIndex] + i];
	}

	private void saveFrame(int frame, int angleStep, int subAnim) {
		if (ammo == null) {
			ammo = new int[6];
		}
		ammo[1] = frame;
		ammo[2] = angleStep;
		ammo[3] = subAnim;
		ammo[5] = facingLeft ? 1 : 0;
		ammo[4] = mode;
		// Slot 0 is set to -1 so the saved frame reads as not yet played. ammo is allocated on
		// first use.
		ammo[0] = -1;
	}

	private void fillCellGrid() {
		int cellIndex = findCurveKey(getState(5));
		int xSize = getParam(6);
		int ySize = getParam(7);

		// Follows a chain of curve keys until findCurveKey returns a negative index. Indices at or
		// past cellCount are skipped but still followed.
		while (cellIndex > -1) {
			if (cellIndex < cellCount) {
				int startX = curveStartX(cellIndex);
				int startY = curveStartY(cellIndex);
				int gridX = (startX - bounds[0]) / xSize;
				int gridY = (startY - bounds[1]) / ySize;
				if (gridX < collisionMap.length && gridY < collisionMap[gridX].length) {
					// The cell index is stored as a byte, so values above 127 read back negative.
					collisionMap[gridX][gridY] = (byte) cellIndex;
				}
			}
			cellIndex = findCurveKey(curveEndX(cellIndex));
		}
	}

	final void initialize() {
		int animId;
		if ((animId = getParam(2)) >= 0) {
			sprite = Game.loadAnimation(animId, getParam(3));
		}

		// Negative width or height clears the state before hit state is computed.
		if (boundsWidth() < 0 || boundsHeight() < 0) {
			clearState();
		}

		updateHitState();
		if (mode == 4) {
			layoutGrid(true);
			fillCellGrid();
			addKey(energy);
			restoreCells();
			// Mode 4 returns here, so kind 6 release is never checked for it.
			return;
		}
		if (kind == 6) {
			checkRelease();
		}
	}

	private static void countEvent(int event) {
		switch (event) {
			case 0:
				Game.counters[7]++;
				break;
			case 1:
				Game.counters[9]++;
				break;
			case 5:
				Game.counters[8]++;
				break;
			default:
				return;
		}
	}

	private void alignToRow() {
		int h = boundsHeight();
		int targetY = posY - (h >> 1);
		int target;
		// 8388616 is 0x800008, so findFreeRow never takes its layerFlag == 8 snap from here.
		if ((target = findFreeRow(posX, targetY, 8388616)) != posY) {
			int dy = target - posY;
			// Only shifts of 1 to 3 pixels are applied. The << 8 turns them into fixed point.
			if (dy != 0 && Math.abs(dy) < 4) {
				nudge(0, dy << 8);
			}
		}
	}

	private static void offerCandidate(Sprite candidate, int distance) {
		if (distance < bestDistance) {
			bestDistance = distance;
			bestCandidate = candidate;
		}
	}

	static boolean isSelecting() {
		if (selectState == 2) {
			return true;
		}
		return false;
	}

	private static boolean hasSelection() {
		if (selected != null) {
			return true;
		}
		return false;
	}

	static void clearSelection() {
		selectState = 6;
		selected = null;
	}

	private static void commitSelection() {
		selectState = bestDistance;
		selected = bestCandidate;
	}

	private static void cancelSelecting() {
		switch (selectState) {
			case 2:
				clearSelection();
				break;
			default:
				break;
		}
	}

	final void draw() {
		int savedFrame = frameIndex;
		if (kind == 66 && facingLeft) {
			frameIndex += 20;
		}
		if (mode == 15) {
			// Repeating background strip scrolled with parallax
			if (getParam(6) == 0 && getParam(7) == 0) {
				Game.measureFrame(sprite, frameIndex, frameSet);
				setParam(6, Game.frameRect[2]);
				setParam(7, Game.frameRect[3]);
			}
			// Parallax scales the camera offset by getState(1)/getState(2). With 1/2 and cameraX
			// 320, the strip shifts 100 pixels.
			int parallax = (Game.cameraX - 120) * getState(1) / getState(2);
			int startX = posX - parallax;
			int drawY = posY - (Game.cameraY - 138);
			short step = getState(0);
			int halfWidth = getParam(6) >> 1;
			// Java's % keeps the sign, so a negative startX starts left of the screen. The check
			// below skips copies wholly offscreen.
			int x = startX % step;
			int limit = 240 + halfWidth;
			for (; x < limit; x += step) {
				if (x + halfWidth >= 0) {
					drawAt(x, drawY, anchor);
				}
			}
		} else if (drawDelay <= 0 && (flags & 0x80) != 0) {
			if (sprite == null) {
				return;
			}
			if ((flags & 0x800) != 0) {
				nudge(Game.scrollDx << 8, 0);
			}
			if ((flags & 0x40000) != 0) {
				posY = Game.anchorY(viewIndex);
				Game.measureFrame(sprite, frameIndex, frameSet);
				posY += Game.frameRect[3] >> 1;
			}
			int drawX = posX;
			int drawY = posY;
			if ((flags & 0x400) == 0) {
				int anchorIndex = kind == 51 ? 2 : viewIndex;
				int anchorX = Game.anchorX(anchorIndex);
				int anchorY = Game.anchorY(anchorIndex);
				drawX = drawX - (anchorX - 120);
				drawY = drawY - (anchorY - 138) + 43;
			}
			int y = drawY + ((flags & 0x100000) != 0 ? Game.yOffset : 0);
			int frame;
			if ((frame = frameOverride) < 0) {
				frame = getParam(4);
			}
			if (frame != -1) {
				sprite.frame = frame;
			}
			if ((flags & 0x200000) != 0) {
				int clipTop = Game.splitY - (Game.cameraY - 138);
				int clipHeight;
				if (Game.splitMode == 0) {
					clipHeight = clipTop;
					clipTop = 43;
					if (Game.isTopBarShown()) {
						clipTop = 64;
						clipHeight -= 21;
					}
				} else {
					clipHeight = 277 - clipTop;
					clipTop += 43;
				}
				Game.setClip(0, clipTop, 240, clipHeight);
			}
			if (mode == 4) {
				renderCells();
			} else {
				drawAt(drawX, y, anchor);
			}
			if ((flags & 0x2000) != 0) {
				Game.drawBar(drawX - 25, y - getParam(7) - -60, 50, 10, 10, barValues[2], 16711680, 0);
				Game.applyClip(Game.clipState);
			}
			if (barValues != null && barValues[3] > 0) {
				int value;
				// A value of 128 or more draws green (65280), lower draws red (16711680), on a 255
				// scale.
				int color = (value = barValues[3]) >= 128 ? 65280 : 16711680;
				Game.drawBar(drawX - 25, y - getParam(7) - -60 - 25, 50, 10, 255, value, color, 0);
				Game.applyClip(Game.clipState);
			}
		}
		// The +20 frame shift for kind 66 facing left applies only during this draw.
		frameIndex = savedFrame;
	}

	private boolean tryStep(int col, int row) {
		Sprite s = Game.spriteByIndex(Game.tileAt(col, row, 0));
		if (s.canHitAt(this, col, row)) {
			return true;
		}
		return false;
	}

	private static void applyEffect(Sprite effector, Sprite target) {
		if (effector == Game.player) {
			if (currentState == 5) {
				target.addFlags(1 << 20);
			} else if (currentState == 15) {
				target.addFlags(1 << 22);
			} else {
				target.setSpeedLevel();
				// The player's flag is applied only if the target had flag 8 to consume.
				if (!target.consumeFlag(8)) {
					return;
				}
				if (currentState == 7) {
					target.addFlags(1 << 17);
				} else {
					target.addFlags(1 << 21);
				}
			}
		}
	}

	private int dispatchCollision(Sprite other, short[] rect) {
		int result = 0;
		if ((other.flags & 0x80) != 0) {
			if (other == Game.player) {
				switch (mode) {
					case 8:
						scoreAttack(other, this);
						break;
					default:
						break;
				}
			}

			switch (other.mode) {
				case 6:
				case 37:
					if (this == Game.player) {
						if (other.isSpecialType()) {
							applyEffect(this, other);
						} else {
							other.setSpeedLevel();
						}
					}
					result = defaultScore();
					break;
				case 8:
					result = scoreAttack(this, other);
					break;
				case 11:
					result = defaultScore();
					break;
				case 14:
					result = fallbackScore();
					break;
				case 29:
					if (this == Game.player && other.posY < Game.player.posY - (Game.player.boundsHeight() >> 1)) {
						other.endRound(true);
					}
					break;
				case 32:
					result = idleScore();
					break;
				case 33:
					if (this != Game.player) {
						result = defaultScore();
					}
					break;
				case 35:
				case 38:
					applyEffect(this, other);
					break;
				default:
					result = defaultScore();
					break;
			}
		}
		// Any nonzero result records the sprite in escort for releaseEscort after the move.
		if (result != 0) {
			escort = other;
		}
		return result;
	}

	private static int scoreAttack(Sprite a, Sprite b) {
		// A hit scores only if a is not rising faster than b, a.posY is not below b's top less b's
		// vertical step, and b.checkFocus() holds. Otherwise b's effect is cleared.
		if (a.velocity[3] < 0 && a.velocity[3] < b.velocity[3] || a.posY > b.posY - (b.velocity[3] >> 8)
		        || !b.checkFocus()) {
			b.clearEffect();
			return 0;
		}

		return 32 | 1024; // 0x420
	}

	private static int idleScore() {
		return 32 | 1024; // 0x420
	}

	private int fallbackScore() {
		if (velocity[3] < 0) {
			return 0;
		}
		return defaultScore();
	}

	private static int defaultScore() {
		return 16 | 1024 | 32; // 0x430
	}

	private static void releaseEscort() {
		switch (escort.mode) {
			case 14:
				// escort is cleared only here or in resetMovement. Otherwise it carries over.
				if (escort.state == 2 && !isInFrontLane(escort)) {
					escort.checkJump(brakeFlags);
					escort = null;
				}
				break;
			default:
				break;
		}
	}

	private Sprite nextCandidate(boolean reset, short[] rect) {
		Sprite s;
		if (reset) {
			allocated = 0;
		}
		if ((actionFlags & 0x100) != 0 && Game.player.overlaps(rect)) {
			return Game.player;
		}
		if ((actionFlags & 0x200) != 0) {
			while (allocated < Game.spriteCount) {
				s = Game.sprites[allocated];
				allocated++;
				if (s == null || s == this) {
					continue;
				}
				if ((s.actionFlags & 4) != 0 && s.overlaps(rect)) {
					return s;
				}
				// Mode 8 sprites that are passed over lose their effect.
				if (s.mode == 8) {
					s.clearEffect();
				}
			}
		}
		return null;
	}

	private void readBounds(short[] out) {
		out[0] = bounds[0];
		out[1] = bounds[1];
		out[2] = bounds[2];
		out[3] = bounds[3];
	}

	private void resetMovement() {
		// This runs only with actionFlags 0x1000000. The statics are shared by every sprite, so
		// they are reset before each move.
		if ((actionFlags & 0x1000000) == 0) {
			return;
		}
		escort = null;
		backKart = null;
		pendingDx = 0;
		pendingDy = 0;
		readBounds(boundsNow);
		applyMovement();
	}

	// Walks the tiles between the current and the moved bounds and stops the move at the first blocking tile
	private int clampMove(short[] cur, short[] next, int mainAxis, int altAxis) {
		int flags = 0;
		if (next[mainAxis] == cur[mainAxis] && next[altAxis] == cur[altAxis]) {
			return 0;
		}
		if (buttonHeld) {
			if (next[mainAxis] < clampRect[0] || next[mainAxis] > clampRect[2]) {
				next[mainAxis] = clampRect[mainAxis];
				flags |= 4;
			}
			if (next[altAxis] < clampRect[1] || next[altAxis] > clampRect[3]) {
				next[altAxis] = clampRect[altAxis];
				flags |= 8;
			}
		}
		int halfMain = mainAxis >> 1;
		int halfAlt = altAxis >> 1;
		int mainStart = cur[mainAxis] - halfMain;
		int altStart = cur[altAxis] - halfAlt;
		int mainEnd = (cur[(2 - mainAxis)] - 1) + halfMain;
		int altEnd = (cur[(4 - altAxis)] - 1) + halfAlt;
		int nextMainStart = next[mainAxis] - halfMain;
		int nextAltStart = next[altAxis] - halfAlt;
		mainStart /= 24;
		mainEnd /= 24;
		nextMainStart /= 24;
		altStart /= 24;
		altEnd /= 24;
		nextAltStart /= 24;
		int mainI = mainAxis - 1;
		int altI = altAxis - 2;
		int altIRej = -1;
		int col;
		boolean alongRow;
		if (alongRow = altStart == nextAltStart) {
			col = mainStart + mainI;
		} else {
			col = mainEnd;
		}
		int endMain = nextMainStart + mainI;
		int endAlt = nextAltStart + altI;
		while (col != endMain) {
			if (!alongRow) {
				alongRow = col == mainStart + mainI;
			}
			boolean atEnd = !alongRow;
			int row = 0;
			int prevRow = 0;
			boolean scanning;
			if (alongRow) {
				row = altEnd;
				scanning = true;
			} else {
				prevRow = altStart;
				scanning = false;
			}
			while (true) {
				if (scanning) {
					int tileRow = row;
					if (row != endAlt) {
						if (!atEnd) {
							atEnd = tileRow == altStart + altI;
						}
						int cellFlags = tileFlags(col, tileRow);
						// While rising, tiles with 0x40000000 lose their vertical block, so they
						// can be passed from below.
						if (velocity[3] < 0 && (cellFlags & 0x40000000) != 0) {
							cellFlags &= ~8;
						}
						int blocker = cellFlags & ~0x100000;
						if (!atEnd || (blocker & 8) == 0) {
							if (alongRow && (blocker & 4) != 0) {
								// The 0x40000 and 0x80000 step-over bits count only when
								// actionFlags has 0x8000. tileCost sets that bit itself when it
								// reports such a tile.
								if ((blocker & 0x40000) != 0 && (actionFlags & 0x8000) != 0 && tryStep(col, tileRow)) {
									flags |= 0x40000;
									prevRow = tileRow;
									scanning = false;
									continue;
								}
								// anchorOffsets snaps to the near face of the blocking tile.
								// Moving right into column 3 stops the edge at 72. Moving left
								// into column 3 stops it at 96.
								next[mainAxis] = (short) ((col + anchorOffsets[mainAxis]) * 24);
								return flags | 4;
							}
							prevRow = tileRow;
							scanning = false;
							continue;
						}
						if ((blocker & 0x80000) != 0 && (actionFlags & 0x8000) != 0) {
							if (tileRow == altStart + altI) {
								if (!tryStep(col, tileRow)) {
									flags |= 8;
								} else {
									flags |= 0x80000;
									if (velocity[3] >= 0) {
										if (altIRej != tileRow && velocity[3] > 0) {
											tileRow += altI;
										}
									} else {
										flags |= 8;
									}
								}
							}
						} else {
							altIRej = tileRow;
							flags |= 8;
						}
						next[altAxis] = (short) ((tileRow + anchorOffsets[altAxis]) * 24);
						endAlt = tileRow + altI;
					}
					col += mainI;
					break;
				}
				row = prevRow + altI;
				scanning = true;
			}
		}
		return flags;
	}

	// Shortens the move against every sprite the moved bounds overlap
	private int resolveCollisions(short[] oldBoundsX, short[] newBoundsX, int mainAxis, int altAxis) {
		int flags = 0;
		int dx = newBoundsX[mainAxis] - oldBoundsX[mainAxis];
		int dy = newBoundsX[altAxis] - oldBoundsX[altAxis];
		flagBits2 = -1;
		if (dx == 0 && dy == 0 && (actionFlags & 0x100000) == 0) {
			return flags;
		}
		boolean first = true;
		Sprite s;
		// allocated is a static cursor shared by all sprites. Passing first=true restarts it, so
		// this scan must not nest inside another.
		while ((s = nextCandidate(first, newBoundsX)) != null) {
			int f = dispatchCollision(s, newBoundsX);
			if ((f & 1024) != 0) {
				if ((f & 32) != 0) {
					if (dy != 0) {
						// s.boundsNow was refreshed by overlaps() inside nextCandidate. Index
						// 4-altAxis is the other sprite's facing edge: its top when moving down,
						// its bottom when moving up.
						int d = s.boundsNow[4 - altAxis] - oldBoundsX[altAxis];
						// dy is only shortened toward zero, never reversed. Bit 0x20000 forces it.
						// Flags 40 is 32|8.
						if ((d < dy && d >= 0) || (d > dy && d <= 0) || (f & 0x20000) != 0) {
							dy = d;
							newBoundsX[altAxis] = (short) (oldBoundsX[altAxis] + dy);
							flags |= 40;
							flagBits2 = s.energy;
						}
					}
				}
				// A sprite that already stopped vertical motion, matched by energy, does not also
				// stop horizontal motion.
				if (flagBits2 != s.energy) {
					if ((f & 16) != 0 && dx != 0) {
						int d = s.boundsNow[2 - mainAxis] - oldBoundsX[mainAxis];
						if ((d < dx && d >= 0) || (d > dx && d <= 0)) {
							dx = d;
							newBoundsX[mainAxis] = (short) (oldBoundsX[mainAxis] + dx);
							flags |= 20;
						}
					}
				}
				if ((f & 8192) != 0) {
					flags |= 8192;
				}
			} else if ((f & 512) != 0) {
				flags |= 512;
			}
			first = false;
			// The candidate scan ends once the player has been handled, so the player is resolved
			// at most once.
			if (s != Game.player)
				continue;
			break;
		}
		return flags;
	}

	private void applyMovement() {
		brakeFlags = 0;
		// Zero-width or zero-height bounds never move and leave brakeFlags at 0.
		if (boundsNow[0] == boundsNow[2] || boundsNow[1] == boundsNow[3]) {
			return;
		}
		int speedX = velocity[2];
		int speedY = velocity[3];
		if (velocity[3] >= 0 && (actionFlags & 1) != 0) {
			brakeFlags |= 1;
			// With actionFlags bit 1 and no upward speed, the sprite probes 4608 >> 8 = 18 pixels
			// down to look for ground.
			speedY = 4608;
		}
		int mainAxis = speedX >= 0 ? 2 : 0;
		int altAxis = speedY >= 0 ? 3 : 1;
		int dxMagnitude = Math.abs(speedX) >> 8;
		int dyMagnitude = Math.abs(speedY) >> 8;
		if (mainAxis == 0) {
			dxMagnitude = -dxMagnitude;
		}
		if (altAxis == 1) {
			dyMagnitude = -dyMagnitude;
		}
		System.arraycopy(boundsNow, 0, newBounds, 0, 4);
		newBounds[mainAxis] += dxMagnitude;
		newBounds[altAxis] += dyMagnitude;
		brakeFlags |= clampMove(boundsNow, newBounds, mainAxis, altAxis);
		committedBounds[0] = newBounds[0];
		committedBounds[1] = newBounds[1];
		committedBounds[2] = newBounds[2];
		committedBounds[3] = newBounds[3];
		if ((actionFlags & 768) != 0) {
			brakeFlags |= resolveCollisions(boundsNow, newBounds, mainAxis, altAxis);
		}
		if (escort != null) {
			releaseEscort();
		}
		oldBounds[0] = boundsNow[0];
		oldBounds[1] = boundsNow[1];
		oldBounds[2] = boundsNow[2];
		oldBounds[3] = boundsNow[3];
		committedBounds[0] = newBounds[0];
		committedBounds[1] = newBounds[1];
		committedBounds[2] = newBounds[2];
		committedBounds[3] = newBounds[3];
		int finalDx = committedBounds[mainAxis] - oldBounds[mainAxis];
		int finalDy = committedBounds[altAxis] - oldBounds[altAxis];
		if ((brakeFlags & 1) != 0) {
			// Travelling the full probe means nothing was hit. With actionFlags bit 8 the move is
			// cancelled and brake bit 1 becomes bit 2. Otherwise bit 1 is just cleared.
			if (finalDy == speedY >> 8) {
				if ((actionFlags & 8) != 0) {
					finalDx = 0;
					finalDy = 0;
					brakeFlags &= -2;
					brakeFlags |= 2;
				}
			} else {
				brakeFlags &= -2;
			}
		}
		if (velocity[3] >= 0) {
			// The shifts sign-extend the low 24 bits, so the value is unchanged within that range.
			int curX = (posX << 8) >> 8;
			int curY = (posY << 8) >> 8;
			int gridY = snapToGrid(curX + finalDx, curY + finalDy);
			// With actionFlags bit 1 the snap may move either way. Without it the snap only lifts
			// the sprite.
			if (gridY >= 0 && ((actionFlags & 1) != 0 || (actionFlags & 1) == 0 && gridY < curY + finalDy)) {
				finalDy += gridY - (curY + finalDy);
				brakeFlags |= 8;
			}
		}
		if (actionFlags != 0) {
			// Pending deltas are stored in 8.8 fixed point like velocity.
			pendingDx = finalDx << 8;
			pendingDy = finalDy << 8;
		}
		if ((brakeFlags & 8) != 0 && speedY > 0) {
			brakeFlags |= 1048576;
		}
	}

	private int findFreeRow(int x, int y, int layerFlag) {
		int startX = x / 24;
		int startY = y / 24;
		int targetY = startY * 24;
		int flags = 0;
		int start = startY;
		// Scans down from y's tile row until a tile has layerFlag, and returns that row's top
		// pixel, or the map bottom.
		while (start < Game.mapRows) {
			flags = tileFlags(startX, start);
			if ((flags & layerFlag) != 0) {
				break;
			}
			targetY = ++start * 24;
		}
		if (layerFlag == 8) {
			int snapped = snapToGrid(startX * 24, targetY);
			if (snapped != -1) {
				targetY = snapped;
			}
		}
		return targetY;
	}

	private boolean overlaps(short[] other) {
		readBounds(boundsNow);
		boolean result = boundsNow[0] < other[2] && boundsNow[1] < other[3] && boundsNow[2] > other[0] && boundsNow[3] > other[1];
		return result;
	}

	private int tileCost(int col, int row) {
		backKart = Game.spriteOf(Game.tileAt(col, row, 0));
		switch (backKart.mode) {
			case 4:
				actionFlags |= 32768;
				// 2883596 is 0x2C000C: solid on both axes (4|8) plus the step bits 0x40000 and
				// 0x80000 and 0x200000.
				return 2883596;
			case 14:
				return 12;
			default:
				return 12;
		}
	}

	private int tileFlags(int x, int y) {
		int layerType = 1;
		if (this == Game.player && isPlacing()) {
			layerType = 3;
		}
		int tileId = Game.tileAt(x, y, layerType);
		int bit = 1 << tileId;
		int result = 0;
		// 1 << tileId uses only the low five bits of tileId, so bit is negative for tileId 31 and
		// that tile skips the sprite cost path.
		if (Game.isSolid(x, y) && bit > 0) {
			return result | tileCost(x, y);
		}
		if ((bit & 0) != 0) {
			result |= 0xc0000;
		}
		if ((bit & 0x380c0) != 0) {
			result |= 4;
		}
		if ((bit & 0x38140) != 0 && (this == Game.player || tileId != 15)) {
			result |= 8;
		}
		if ((bit & 0x40400000) != 0) {
			result |= 0x40000008;
		}
		if ((bit & 0x20000000) != 0) {
			result |= 0x400000;
		}
		if ((bit & 0x3e00) != 0) {
			result |= 0x800000;
		}
		return result;
	}
}
