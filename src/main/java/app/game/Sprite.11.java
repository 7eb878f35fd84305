package app.game;

import javax.microedition.lcdui.Graphics;

public final class Sprite {

	static Sprite current;

	// Local temp storage
	static short[] bufferB = new short[4];
	static short[] bufferC = new short[ 4];
 
	public int posX;

	public short[] bounds = new short[4];

	public int[] velocity;

	public int flags;
	public boolean facingLeft;
	public static boolean altMode;

	public int mode;
	private int animFrame;
	private int countdown = 0;
	private int direction;

	public int stateFlags = 1;

	public int aimY;

	public int endRow;

	public int[] ammo;

	// Class statics
	static int[] params = new int[6];
	static int currentState = -1;
	static int carried;
	static int countdown2 = -1;
	static Sprite leader;
	static Sprite cursor;
	static int bestDistance;
	static boolean paused;
	static int lastInput = -1;
	static int lockB;
	static int lastLevel;
	static int checkpointIndex;
	static int lastCheckpoint = -1;
	private static int pendingDx;
	private static int finishDelay;
	private int actionFlags;
	private static int brakeFlags;
	private static int flagBits2;
	private static Sprite escort;

	int lastX = -1;
	int lastAction = -1;

	int edgeLeft;
	int edgeRight;

	int checkpointStep;

	int drawFlags;

	int tileRow;
	int cellY;
	Sprite bonusTarget;

	static Graphics graphics;

	static int frameTicks;
	static int frameIndex;

	public int animCount = 0;

	private static short[] keys;

	static byte[] byteBuffer;

	static int counter = 0;

	/**
	 * These three tables run in parallel and are indexed by state number. A slot of -1 means the
	 * state starts no action.
	 */
	static int[] groupTable = {
		0, 2, 10, 6, 12, 5, 2,
		19, 15, 9, 16, -1, 22,
		-1, 36, 35, 38, 2
	};

	static int[] slotTable = {
		-1, -1, -1, -1, -1, 5, -1, -1,
		27, -1, -1, -1, -1, -1, -1, -1,
		-1, -1
	};

	static final int[] maskTable = {
		0, 0, 0, 0, 0, 2105344, 0, 0,
		2097152, 0, 0, 0, 0, 0, 0, 0,
		0, 0
	};

	private boolean tryDrop() {
		if (this.hasAmmo(32)) {
			if (Sprite.bestDistance == 3) {
				restoreSearch();
				leader.triggerEvent(0);
				setDeadline(Integer.MAX_VALUE);
			} else {
				this.centerBox(27, 40);
				this.finishRound();
				this.queueState(11, 4);
			}
			return true;
		}
		return false;
	}

	private boolean tryStart() {
		this.setFlagBits(0, 1024);
		this.setState(2);
		Game.refreshState();
		return true;
	}

	private static boolean isFree() {
		if (escort != null) {
			if ((escort.flags & 0x8000) == 0) {
				return true;
			}
			return false;
		}
		return true;
	}

	private boolean canFall() {
		// Positions are divided by the 24-pixel tile size. Every column from start to end
		// inclusive must hold tile 22 or -1.
		int start = this.bounds[0] / 24;
		int end = this.bounds[2] / 24;
		int column = this.columnAt(2);
		while (start <= end) {
			int cell;
			if ((cell = Game.tileAt(start, column, 1)) != 22
				&& cell != -1 && cell != -1) {
				return false;
			}
			start++;
		}
		return true;
	}

	private boolean tryTurn(boolean storeFacing, boolean facing) {
		boolean hit = false;
		if (this.hasAmmo(65536)) {
			// hit stays true when the escort has 0x4000 but its mode is not 8. Only mode 8
			// replaces hit with the escort's active state.
			if (escort != null
				&& (hit = (escort.flags & 0x4000) != 0) && escort.mode == 8) {
				hit = escort.isActiveState();
				escort.clearEffect();
			}
			// canFall is consulted only when there is no escort, because && binds tighter than ||.
			if (hit || escort == null && this.canFall()) {
				return this.tryStart();
			}
			if (isFree()) {
				if (storeFacing) {
					this.facingLeft = facing;
				}
				params[0] = 4096;
				this.setState(15);
				return true;
			}
		}
		return false;
	}

	private boolean tryFlip() {
		if (this.hasAmmo(393216) && isFree()) {
			this.facingLeft = this.hasAmmo(131072);
			params[0] = 4096;
			this.setState(15);
			return true;
		}
		return false;
	}

	private boolean collidesWithWall() {
		// The corners are inset by one pixel so an edge lying exactly on a tile border does not
		// reach into the next column. For example, bounds 48..72 checks only column 2.
		int left = (this.bounds[0] + 1) / 24;
		int right = (this.bounds[2] - 1) / 24;
		// Only the row 24 pixels above bounds[1] is tested. Either corner having flag 8 without
		// 0x40000000 counts as no collision.
		int row = (this.bounds[1] - 24) / 24;
		int topFlags;
		if (((topFlags = this.tileFlags(left, row)) & 8) != 0
			&& (topFlags & 0x40000000) == 0) {
			return false;
		}
		int bottomFlags;
		if (((bottomFlags = this.tileFlags(right, row)) & 8) != 0
			&& (bottomFlags & 0x40000000) == 0) {
			return false;
		}
		return true;
	}

	private static boolean isSettled() {
		if ((brakeFlags & 8) != 0 && (brakeFlags & 0x100000) == 0 && (brakeFlags & 0xc0) == 0) {
			return true;
		}
		return false;
	}

	private boolean tryShift() {
		if (this.collidesWithWall() && this.hasAmmo(64)) {
			this.centerBox(27, 63);
			this.queueState(14, 0);
			return true;
		}
		return false;
	}

	private boolean trySoftDrop() {
		if (this.hasAmmo(512)) {
			this.queueState(18, 7);
			return true;
		}
		return false;
	}

	private int chooseDirection(boolean allowTurn) {
		int none = 0;
		if (this.hasAmmo(4)) {
			return 0;
		}
		int dir;
		if (this.hasAmmo(524292)) {
			dir = 0;
			int blocked = 0;
			if (this.hasAmmo(524288)) {
				int column = this.rowAt(1);
				int baseRow = this.columnAt(0) + 2;
				blocked = 1;
				// Scans five rows, from baseRow down to baseRow-4. Any tile with 0x400008 clears
				// blocked.
				for (int offset = 0; offset < 5; offset++) {
					int cellFlags;
					if (((cellFlags = this.tileFlags(column, baseRow - offset)) & 0x400008) != 0) {
						blocked = 0;
						break;
					}
				}
				if (blocked != 0) {
					setBounds(bufferB, this.bounds[0], this.bounds[1] - this.boundsHeight(), this.bounds[2], this.bounds[1]);
					blocked = !Game.isBoxBlocked(bufferB) ? 1 : 0;
				}
				// This escort flag overrides both the tile scan and the box test.
				if (escort != null && (escort.flags & 0x8000000) != 0) {
					blocked = 0;
				}
			}
			if (this.velocity[2] != 0 && allowTurn || blocked != 0) {
				dir = this.facingLeft ? -1 : 1;
			}
		} else {
			// This branch also updates facingLeft as a side effect.
			dir = this.hasAmmo(8) ? -1 : 1;
			this.facingLeft = dir == -1;
		}
		return dir;
	}

	private void configureLevel(int speed) {
		// A value of 99 means the direction is not given and should be chosen from the sprite.
		params[0] = speed != 99 ? speed : this.chooseDirection(true);
		params[1] = 3302;
		params[2] = 3302;
		params[3] = 204;
		params[4] = 384;
		params[5] = -1;
		Game.queueEffect(4);
		this.queueState(3, 3);
		this.startAction(6, 11, 24576);
	}

	private void configureMove(int index, int dirOverride) {
		int defaultDir = this.facingLeft ? -1 : 1;
		params[0] = dirOverride != 99 ? dirOverride : defaultDir;
		params[1] = 4096;
		params[2] = 4096;
		params[3] = 256;
		params[4] = 256;
		params[5] = index;
		this.setState(3);
	}

	private void configureDefault() {
		params[0] = this.chooseDirection(false);
		params[1] = 3302;
		params[2] = 3302;
		params[3] = 204;
		params[4] = 384;
		params[5] = -1;
		this.setState(3);
	}

	private void applyTimer(int ticks) {
		// The tick count is scaled by 12/1000 and rounded to nearest. For example, 1000 ticks
		// gives (12000+500)/1000 = 12, and 42 ticks gives 1.
		Game.setTimer(2, (ticks * 12 + 500) / 1000, false);
		lastInput = Game.getTimer(2);
		this.setState(12);
	}

	private void configureDrop(boolean stop) {
		params[0] = stop ? 0 : this.facingLeft ? -1 : 1;
		params[1] = 2688;
		params[2] = 2688;
		params[3] = 460;
		params[4] = 460;
		params[5] = -1;
		Game.queueEffect(4);
		this.setState(3);
	}

	private void applyOffset(int dir) {
		this.launchSpin(dir != 99 ? dir
			: Game.player.velocity[2] < 0 ? -1 : 1, 19, 2048, 3072, 0, 512);
	}

	private void spawnPiece() {
		Game.queueEffect(9);
		this.setState(13);
		Sprite.altMode = true;
		int spawnY = this.findFreeRow(this.posX, this.bounds[1], 8388608);
		this.startActionAt(13, this.posX, spawnY + 24, 11, 57344);
		this.velocity[3] = 1024;
	}

	private int classifyPosition() {
		int flag;
		// Returns nonzero only while brake bit 0x40 or 0x80 is set. The upper half is 1 or 3 and
		// the lower half is 1 to 4, depending on the cell range.
		if ((flag = (brakeFlags & 0x40) == 0 && (brakeFlags & 0x80) == 0 ? 0 : 1) != 0) {
			int cell;
			if ((cell = this.cellAt(0)) >= 0 && cell <= 3) {
				return 65537;
			}
			if (cell >= 4 && cell <= 5) {
				return 196610;
			}
			if (cell >= 25 && cell <= 28) {
				return 196611;
			}
			if (cell >= 18 && cell <= 19) {
				return 196612;
			}
		}
		return 0;
	}

	private static boolean canDropNow() {
		if (Sprite.finishDelay == 0 && hasAmmo(524316)) {
			return true;
		}
		return false;
	}

	private static boolean isSpecialPiece() {
		if (Sprite.currentState != 5 && Sprite.currentState != 15
			&& Sprite.currentState != 14 && Sprite.currentState != 11) {
			return false;
		}
		return true;
	}

	static boolean isPlacing() {
		return Sprite.altMode;
	}

	// Phase: 0 = enter, 1 = update, 2 = exit
	private void dispatchEvent(int event, int arg) {
		// The event is a state number, so any state not listed does nothing in every phase. This
		// includes the initial currentState of -1, which makes the first exit dispatch a no-op.
		switch (event) {
		case 0:
			handleEdge(arg);
			break;
		case 3:
			runRaceState(arg);
			break;
		case 2:
			handleBrake(arg);
			break;
		case 1:
			runCrashState(arg);
			break;
		case 13:
			runTurnState(arg);
			break;
		case 15:
			runSpinState(arg);
			break;
		case 20:
			runDriftState(arg);
			break;
		case 14:
			runBrakeState(arg);
			break;
		case 8:
			runSlideState(arg);
			break;
		case 11:
			runChaseState(arg);
			break;
		case 10:
			handleStage(arg);
			break;
		case 4:
			handleCruise(arg);
			break;
		case 9:
			handleDrag(arg);
			break;
		case 16:
			runFollowState(arg);
			break;
		case 5:
			handleDrift(arg);
			break;
		case 6:
			handleSpeedCap(arg);
			break;
		case 17:
			handleSteer(arg);
			break;
		case 12:
			handleTurnIn(arg);
			break;
		case 7:
			runDashState(arg);
			break;
		case 18:
			runNitroState(arg);
			break;
		default:
			break;
		}
	}

	private void applyPieceState(int index) {
		// The three tables have 18 entries, so states 18 to 20 keep the previous group and action.
		if (index < Sprite.groupTable.length) {
			this.activateGroup(Sprite.lookupGroup(index));
			if (this.canReplaceAction()) {
				int slot;
				if ((slot = Sprite.lookupSlot(index)) != -1) {
					this.startAction(slot, 2, Sprite.lookupOffset(index));
					return;
				}
				if (this.bonusTarget != null
					&& (this.bonusTarget.drawFlags & 0x200000) != 0) {
					this.clearAction();
				}
			}
		}
	}

	private static int lookupGroup(int index) {
		return Sprite.groupTable[index];
	}

	private static int lookupSlot(int index) {
		return Sprite.slotTable[index];
	}

	private static int lookupOffset(int index) {
		return Sprite.maskTable[index];
	}

	/**
	 * Runs the old state's exit phase before switching and the new state's enter phase last.
	 * Re-setting the same state still runs exit and enter, but does not reset actionFlags or
	 * reapply the piece tables. carried is always zeroed.
	 */
	final void setState(int state) {
		this.dispatchEvent(Sprite.currentState, 2);
		if (Sprite.currentState != state) {
			this.actionFlags = 16777731;
			this.applyPieceState(state);
		}
		Sprite.currentState = state;
		Sprite.carried = 0;
		if (Game.currentScreen != 74 && state != 3) {
			Game.trigger(9);
		}
		this.dispatchEvent(Sprite.currentState, 0);
	}

	/**
	 * carried counts update phases since the last setState.
	 */
	private void advanceFrame() {
		this.dispatchEvent(Sprite.currentState, 1);
		Sprite.carried++;
	}
}
