/*
 * Runs every level actor, pooled effect sprite and the player through one class: per-instance
 * fields hold position, box, 8.8 velocity and a per-mode state, and static fields hold the
 * player's physics state, input bits and per-move results. A level actor is built from a short
 * record by parse, which reads per-kind parameters from slotData/rowStarts and keeps the record's
 * extra shorts for getState. updateActor then steps its animation, integrates velocity, resolves
 * the move against tiles and sprites (resetMovement, applyMovement, clampMove, resolveCollisions,
 * snapToGrid), applies it with shift and runs the behaviour chosen by mode. The player (mode 0)
 * also runs the phased state machine driven by setState, dispatchEvent and the input bits that
 * pollInput gathers. Short-lived effects come from a static pool through spawnSprite and are
 * stepped by updateAll or updateGroup and drawn by renderGroup.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
 /**
  * At most one prompt sprite: checkCatch and state 8 of updateTableEnemy spawn it only while this
  * is null, and updateBoss and the timer branch of updateTableEnemy deactivate it and set it back
  * to null.
  */
 static Sprite current;
 /**
  * Box of the last explosion: state 11 of updateBehavior copies an exploding sprite's bounds here,
  * and mode-31 sprites in state 2 test their own bounds against it.
  */
 static short[] blastBox = new short[4];
 // Local temp storage
 static short[] bufferB = new short[4];
 /**
  * Holds the player's box moved by one step of its x speed, built by hitsTarget to test the
  * player's next position.
  */
 static short[] bufferC = new short[4];
 public int speedX;
 /**
  * Whole-unit world x. For sprites with velocity, velocity[4] holds the same point in 8.8 fixed
  * point and shift keeps the two in step.
  */
 public int posX;
 /**
  * Whole-unit world y, used as the bottom edge: centerBox keeps bounds[3] and grows the box
  * upward, and layoutGrid and updateState place boxes so their bottom sits on posY.
  */
 public int posY;
 /**
  * Attack or contact box, separate from bounds; null until computeDrawBox or
  * computeDrawBoxCentered first builds it, so sharesHitBox and the hitBox tests need one of those
  * to have run.
  */
 public short[] hitBox;
 /**
  * Null until ensureVelocity; hasVelocity decides whether shift uses the 8.8 path and whether
  * updateActor moves the sprite at all.
  */
 public int[] velocity;
 /**
  * Per-sprite bit set built by parse from record short 6 and param 8. The code reads bit 1 as the
  * initial facing, 64 as a free pool slot, 4096 as freed this frame, 0x80 as drawable, 0x400 as
  * screen coordinates, 0x800 as following Game.scrollDx and 2|512 as clamping in shift.
  */
 public int flags;
 /**
  * Mirrored drawing follows this through bit 1 of drawFlags, which renderGroup, render,
  * updateFacing and setFacing refresh from it.
  */
 public boolean facingLeft;
 /**
  * Returned by isInWater; enterWater sets it and the stand and swim-exit paths clear it, so it
  * changes the player's hurt push, tile layer and target height in other sprites.
  */
 public static boolean altMode;
 /**
  * Holds the record id: new pool slots get one from allocateId, and it is the key for findKey,
  * findSavedKey, lockedId and verticalBlockerId. Values of 9999 and above belong to runtime
  * spawns, which updateByState removes once shared flag 32 is set.
  */
 public int energy;
 /**
  * Slot index handed to Game.readBits and Game.updateSlot by checkpoints and pickups; reset puts
  * it back to 0.
  */
 public int shieldLevel;
 /**
  * Row index into rowStarts for getParam, and the selector for the per-kind arrays in parse, the
  * tables in updateTableEnemy and the kind tests such as isMovable.
  */
 public int kind;
 /** 实体当前模式。 */
 public int mode;
 /**
  * Source of runtime ids; the static initializer sets 9999, so the first allocateId returns 10000.
  * The field is a short, so the count wraps to negative past 32767.
  */
 public static short nextId;
 /**
  * Used as a group number rather than a rotation: renderGroup and updateGroup select sprites by
  * it, draw and updateHitState pass it to Game.columnOf and Game.rowOf as the camera anchor, and
  * param 9 supplies it.
  */
 public int angle;
 /**
  * Record shorts past the seven-short header, read by getState and written by setState; it stays
  * null for a record of seven shorts or fewer.
  */
 private short[] boundsCopy;
 /**
  * Index of the selected shape from selectShape, or -1 when the key did not resolve;
  * isValidShape(animFrame) decides between walking and standing.
  */
 private int animFrame;
 /**
  * Per-mode state number. Modes 8 and 34 use only the low 24 bits as the state and the top bit as
  * a pending marker, which setModeFlags keeps or clears.
  */
 public int state;
 /**
  * State taken after a timed wait: tickMode switches to it when the state-8 timer runs out, and
  * updateAiState uses it as the state to enter after a move ends.
  */
 public int nextState;
 /**
  * Travel sign (+1 or -1) of a mode-14 sliding block; finishSwap flips it and saveKeyValue stores
  * it under the sprite id so loadValue can restore it after a reload.
  */
 private int direction;
 /** 目标 */
 private Sprite target;
 /**
  * Both fields hold x coordinates. For mode 14, aimY is the far end of the slide and aimX the near
  * end, and finishSwap swaps them; for mode 28, aimY is a travelling x that states 31 and 32 move
  * left each tick.
  */
 public int aimX;
 public int aimY;
 /**
  * Per-mode saved y: mode 28 keeps its start height, mode 34 the top of its box, enterSlide the
  * height to return to; updateCycle uses it instead as the first used slot.
  */
 public int baseY2;
 /**
  * Saved frame from saveFrame: [0] hold ticks (-1 when not held), [1] x, [2] y, [3] action, [4]
  * mode, [5] facing. null until the first saveFrame.
  */
 public int[] ammo;
 /**
  * Ticks spent in the player's current physics state: setState resets it to 0 and advanceFrame
  * adds 1 after each tick, so the run states compare it with limits such as 3, 4 or 12.
  */
 static int carried;
 /**
  * Logical input bits gathered by pollInput for the current tick and tested by isKeyPressed.
  */
 static int pendingTotal;
 /**
  * Mask of input bits that pollInput drops; maskInput and unmaskInput edit it, and
  * Integer.MAX_VALUE makes isSuspended report true.
  */
 static int count;
 /**
  * Extra speed added to the jump's steering speed; runJumpState resets it on enter.
  */
 static int baseX;
 /**
  * Index into jumpCurve for the current jump tick; runJumpState starts it at 0 and advances it
  * once more on enter and once per tick.
  */
 static int baseY;
 /**
  * Length of jumpCurve, the index bound at which the jump hands over to falling or landing.
  */
 static int jumpLength;
 static int lockB;
 static int lastLevel;
 /**
  * Current combo stage, an index into axisTable, moveCosts and defaultRect; comboDamage makes
  * stage 2 deal 3.
  */
 static int checkpointIndex;
 /**
  * When true, clampMove first pulls the target box into clampRect and reports the clamp through
  * flags 4 and 8.
  */
 private static boolean buttonHeld;
 /**
  * Movement control bits. Bit 24 enables movement resolution, 0x100 tests the player and 0x200
  * other sprites, 4 makes this sprite a candidate for others, 1 adds the ground probe, 8 holds at
  * ledges and 0x8000 lets clampMove try breakable tiles.
  */
 private int actionFlags;
 /**
  * Index of the current frame inside the current action.
  */
 int edgeLeft;
 /**
  * Ticks spent on the current frame; runFrameStep advances the frame when it reaches the frame's
  * duration.
  */
 int edgeRight;
 /**
  * Ticks since the action started or last looped; it indexes the step-offset table and is compared
  * with moveCosts during combos.
  */
 int checkpointStep;
 /**
  * Per-sprite draw bits handed to drawSubGlyph; the code reads 1 as mirrored, 8192 as one-shot,
  * 0x80000 as holding the last frame, 0x40000 as clipped and 0x4000 as not following the owner.
  */
 int drawFlags;
 /**
  * Action to start when the current one ends, or -1 to loop; setAction clears it to -1 and
  * switchAnimation sets it.
  */
 int queuedAction;
 /**
  * Number of completed loops of the current action; isFinished needs it to be at least 1.
  */
 int cellY;
 /**
  * When true, runFrameStep applies the per-step offsets in scratch; setAction turns it off.
  */
 boolean dirty;
 /**
  * Frame source for this sprite; null means drawAt and the frame steps do nothing.
  */
 BitmapFont sprite;
 /**
  * Shared table of per-step (dx, dy) pairs, indexed by checkpointStep * 2; set by setStepOffsets.
  */
 static short[] scratch;
 /**
  * Target of every drawAt call.
  */
 static Graphics graphics;
 static byte[] byteBuffer;
 // The per-kind parameter table that Game loads: the row of kind k starts at rowStarts[k].
 static int[] slotData;
 /**
  * rowStarts[k] is where kind k's row begins in slotData. Params 0-1 are the wide activation
  * range, 2-3 the bank, 4 the palette, 5 the mode, 6-7 the box size, 8 extra flags, 9 the group,
  * 10-11 the chained effect, 12 the pickup type or cell tag and 13 a wait action.
  */
 static short[] rowStarts;
 private static short[] pathAreas = new short[128];


 /**
  * Empty sprite for the pool: acquireSlot creates these, and the values here match reset except
  * that stateFlags starts at 1 and cooldown at 3.
  */
 public Sprite() {
  this.cooldown = 3;
  this.bounds = new short[4];
  this.animFrames = null;
  this.children = null;
  this.timer = 0;
  this.countdown = 0;
  this.stateFlags = 1;
  this.lastX = -1;
  this.lastAction = -1;
 }

 /**
  * Resizes the box to the first frame of the current action; sprite and lastAction must already be
  * set.
  */
 private void prepare() {
  Game.loadFrameRect(this.sprite, this.lastAction, 0);
  this.centerBox(Game.frameRect[2], Game.frameRect[3]);
 }

 /**
  * Builds a level actor from the record starting at index in buffer; segmentSize is the record
  * length in shorts.
  */
 public Sprite(short[] buffer, int segmentSize, int index) {
  this.cooldown = 3;
  this.bounds = new short[4];
  this.animFrames = null;
  this.children = null;
  this.timer = 0;
  this.countdown = 0;
  this.stateFlags = 1;
  this.lastX = -1;
  this.lastAction = -1;
  this.parse(buffer, segmentSize, index);
 }

 /**
  * Record layout read here: [0] kind, [1] id, [2] x, [3] y, [5] action, [6] flags, [7..] extra
  * shorts for getState. slotData and rowStarts must be loaded, since getParam is read before
  * anything else.
  */
 final void parse(short[] buffer, int segmentSize, int index) {
  this.kind = buffer[index + 0];
  this.energy = buffer[index + 1];

  // The record supplies the low 16 flag bits; param 8 can add more bits for every sprite of the
  // kind.
  this.flags = 0;
  this.flags |= buffer[index + 6] & 0xFFFF;
  this.flags = this.flags|this.getParam(8);
  this.facingLeft = (this.flags&1) != 0;
  this.mode = this.getParam(5);

  // This comes before setPositionFixed, which takes the fixed-point path only when hasVelocity() holds.
  if ((this.flags&4194304) != 0) this.ensureVelocity();
  // On a fresh or reset sprite the box is all zero, so this makes a box of the kind's size around
  // the origin. Params 20 and 30 give [-10, -30, 10, 0], and setPositionFixed then moves it to
  // [x-10, y-30, x+10, y].
  this.centerBox(this.getParam(6), this.getParam(7));
  // Record coordinates are whole units and setPositionFixed takes 8.8 values, hence the shifts by
  // 8.
  this.setPositionFixed(buffer[index + 2]<<8, buffer[index + 3]<<8);
  // lastAction starts at -1, so this setAction always takes effect and resets the frame counters.
  this.setAction(buffer[index + 5]);
  this.angle = this.getParam(9);

  // Shorts past the fixed 7-entry header are kept as extra data
  int extra = segmentSize - 7;
  // A record of exactly seven shorts leaves boundsCopy null, so getState must not be called for
  // such a sprite.
  if (extra > 0) {
   this.boundsCopy = new short[extra];
   for (int i_ = 0; i_ < extra; i_++) this.boundsCopy[i_] = buffer[index + 7 + i_];
  }

  // Movable kinds other than 11 build their hit box from extra shorts 3-4 (offset from the
  // position) and 1-2 (width and height).
  if (this.isMovable() && this.kind != 11) {
   this.computeDrawBox(this.getState(3), this.getState(4), this.getState(1), this.getState(2));
  } else if (this.mode == 14) {
   // Mode 14 slides between its position and a far end 24 * getState(0) units away in the
   // direction of getState(1). n3 remembers the record's direction so a different saved one can be
   // detected.
   short n3 = (short) (this.direction = this.getState(1));
   this.aimX = this.posX;
   this.aimY = this.posX + 24 * (this.direction == -1? -this.getState(0): this.getState(0));
   // A direction saved under this id replaces the record's; if it differs, finishSwap moves the
   // block to the far end so it resumes where it was left.
   this.loadValue();
   if (n3 != this.direction) this.finishSwap();
  } else if (this.mode == 28) {
   // Mode 28 keeps its spawn x and y as the anchor for its flying states.
   this.aimX = this.posX;
   this.baseY2 = this.posY;
  }

  // Flag bit 24 makes the sprite a collision candidate for others (actionFlags 4).
  if ((this.flags&16777216) != 0) this.actionFlags |= 4;
  // Flag bit 23 stores the spawn point, action and facing in ammo so a later resumeFromHold can
  // return here.
  if ((this.flags&8388608) != 0) this.saveFrame(this.posX, this.posY, buffer[index + 5]);
  // Mode 10 lays out its trigger box once at load.
  if (this.mode == 10) this.stepMove();
  // State 0 makes the mode's update run its initial branch on the first update.
  this.state = 0;

  // Per-kind work arrays: animFrames[2] is health (15 from selectionCode for boss kinds, 3 for
  // kinds 12, 41, 55, 57 and 64), and children gets as many link slots as the kind uses.
  switch (this.kind) {
   case 0:
    this.animFrames = new int[9];
    // Kind 0 is the player: it gets its profile, a 27x63 box and physics state 0; setState first
    // runs the exit phase of the previous currentState.
    this.profile = new Profile(Profile.PLAYER);
    this.centerBox(27, 63);
    this.setState(0);
    break;

   case 20:
    this.animFrames = new int[9];
    this.animFrames[2] = this.selectionCode();
    break;

   case 12:
   case 41:
   case 55:
   case 64:
    this.animFrames = new int[9];
    this.animFrames[2] = 3;
    break;

   case 43:
    this.animFrames = new int[10];
    this.animFrames[2] = this.selectionCode();
    this.children = new Sprite[7];
    break;

   case 57:
    this.animFrames = new int[9];
    this.animFrames[2] = 3;
    break;

   case 27:
   case 68:
    this.animFrames = new int[9];
    this.children = new Sprite[1];
    break;

   case 29:
   case 44:
   case 50:
    this.animFrames = new int[9];
    this.children = new Sprite[3];
    break;

   case 66:
    this.animFrames = new int[31];
    this.animFrames[2] = this.selectionCode();
    this.children = new Sprite[2];
    break;

   case 69:
    this.children = new Sprite[1];
    break;

   case 67:
    this.animFrames = new int[9];
    break;
  }
 }

 /**
  * Drops the attached effect and the font; a mode-4 grid first saves which cells were broken, so
  * restoreCells can replay them when initialize rebuilds it.
  */
 final void unload() {
  this.clearAction();
  this.sprite = null;
  if (this.mode == 4) this.saveClearedCells();
 }

 /**
  * Returns the sprite to blank values, unlike the constructor leaving stateFlags at 0. Position
  * and box are zeroed, so a later parse builds the box from scratch.
  */
 final void reset() {
  this.clearAction();
  this.cooldown = 3;
  this.ammo = null;
  this.animFrame = 0;
  this.actionFlags = 0;
  this.posX = 0;
  this.posY = 0;
  this.bounds[3] = this.bounds[2] = this.bounds[1] = this.bounds[0] = 0;
  this.hitBox = null;
  this.velocity = null;
  this.flags = 0;
  this.boundsCopy = null;
  this.animFrames = null;
  this.children = null;
  this.timer = 0;
  this.countdown = 0;
  this.target = null;
  this.stateFlags = 0;
  this.direction = 0;
  this.state = 0;
  this.nextState = 0;
  this.shieldLevel = 0;
  this.lastX = -1;
  this.lastAction = -1;
  this.edgeLeft = 0;
  this.edgeRight = 0;
  this.checkpointStep = 0;
  this.drawFlags = 0;
  this.queuedAction = 0;
  this.cellY = 0;
  this.sprite = null;
 }

 /**
  * Moves by an 8.8 delta; aimDx_ and rotation_ are the x and y deltas. Bounds always move by the
  * whole-unit change, so callers never touch them.
  */
 public final void shift(int aimDx_, int rotation_) {
  int cx;
  int cy;
  cx = this.posX;
  cy = this.posY;
  if(this.hasVelocity()) {
   // velocity[4] and velocity[5] hold the position in 8.8 fixed point
   this.velocity[4] = this.velocity[4]+(this.posX-(this.velocity[4]>>8)<<8);
   this.velocity[5] = this.velocity[5]+(this.posY-(this.velocity[5]>>8)<<8);
   // Integer parts of the new 8.8 values become the whole-unit position.
   this.velocity[4] = this.velocity[4]+aimDx_;
   this.velocity[5] = this.velocity[5]+rotation_;
   this.posX = this.velocity[4]>>8;
   this.posY = this.velocity[5]>>8;
   // Flag 2 clamps to the world box and 512 to the screen. stateFlags 16 and 32 are first cleared
   // so they report only a clamp made by this move.
   if((this.flags&514) != 0) {
    this.consumeFlag(16);
    this.consumeFlag(32);
    int hw = this.boundsWidth()>>1;
    int bh = this.boundsHeight();
    int newX;
    int newY;
    // Clamp to the world bounds or to the visible screen area
    if((this.flags&2)!=0) {
     newX = Game.clamp(this.posX, Game.worldBounds[0]+hw, Game.worldBounds[2]-hw);
     newY = Game.clamp(this.posY, Game.worldBounds[1]+bh, Game.worldBounds[3]);
    } else {
     // The screen is 240 wide and 276 tall around the camera. x keeps half the width inside, y
     // keeps the full height, since posY is the bottom edge.
     newX = Game.clamp(this.posX, Game.cameraX-120+hw, Game.cameraX+120-hw);
     newY = Game.clamp(this.posY, Game.cameraY-138+bh, Game.cameraY+138);
    };

    // A clamped axis sets stateFlags 16 (x) or 32 (y) and overwrites the 8.8 value, dropping the
    // fraction; updateActor and runHurtState read these flags.
    if(newX != this.posX) {
     this.addFlags(16);
     this.posX = newX;
     this.velocity[4] = newX<<8;
    }

    if(newY != this.posY) {
     this.addFlags(32);
     this.posY = newY;
     this.velocity[5] = newY<<8;
    }
   }
  } else {
   // Without velocity only whole units move and the fraction is dropped: 384 (1.5) moves one unit.
   this.posX = this.posX+(aimDx_>>8);
   this.posY = this.posY+(rotation_>>8);
  }

  // Bounds move only when the whole-unit position changed.
  if(cx != this.posX || cy != this.posY) this.offsetBounds(this.bounds, this.posX-cx, this.posY-cy);
 }

 /**
  * Zeroes acceleration and speed but keeps the 8.8 position and the speed limits; a sprite without
  * velocity is left untouched.
  */
 private void clearMotion() {
  if(this.hasVelocity()) this.velocity[1] = this.velocity[3] = this.velocity[2] = this.velocity[0] = 0;
 }

 /**
  * The first shift cancels the current position so the second lands on the absolute 8.8 point (x,
  * y). Bounds move with both steps, so the box keeps its shape.
  */
 private void setPositionFixed(int x, int y) {
  this.shift(-(this.hasVelocity()? this.velocity[4]: this.posX<<8), -(this.hasVelocity()? this.velocity[5]: this.posY<<8));
  this.shift(x, y);
 }

 /**
  * Sets the x speed window that applyAcceleration enforces; clampSpeed(s, s) pins the speed to s
  * on the next update whatever it was.
  */
 private void clampSpeed(int min_, int max_) {
  this.velocity[6] = min_;
  this.velocity[7] = max_;
 }

 /**
  * Sets the y speed window in velocity[8] and velocity[9].
  */
 private void limitVelocityY(int min_, int max_) {
  this.velocity[8] = min_;
  this.velocity[9] = max_;
 }

 /**
  * One Euler step on each axis: speed += acceleration, then clamped to its window. Speed 1000 with
  * acceleration 256 and limit 1024 becomes 1024.
  */
 private void applyAcceleration() {
  this.velocity[2] = this.velocity[2]+this.velocity[0];
  this.velocity[2] = Game.clamp(this.velocity[2], this.velocity[6], this.velocity[7]);
  this.velocity[3] = this.velocity[3]+this.velocity[1];
  this.velocity[3] = Game.clamp(this.velocity[3], this.velocity[8], this.velocity[9]);
 }

 /**
  * Drops the font and makes the next setAction take effect.
  */
 final void detach() {
  this.sprite = null;
  this.lastAction = -1;
 }

 /**
  * Starts an action only when it differs from the current one and reports whether it did. It
  * resets frame, tick, step and loop counters, drops the queued action, clears flags bit 64 (the
  * free-slot mark) and drawFlags bit 32.
  */
 final boolean setAction(int value) {
  if (value != this.lastAction) {
   this.dirty = false;
   this.lastAction = value;
   this.queuedAction = -1;
   this.edgeLeft = 0;
   this.checkpointStep = 0;
   this.edgeRight = 0;
   this.cellY = 0;
   this.flags &= -65;
   this.drawFlags &= -33;
   return true;
  }
  return false;
 }

 /**
  * lastAction becomes -1 so the next setAction always takes effect. Unlike setAction, dirty
  * is left as it is.
  */
 private void clearModes() {
  this.lastAction = -1;
  this.queuedAction = -1;
  this.edgeLeft = 0;
  this.checkpointStep = 0;
  this.edgeRight = 0;
  this.cellY = 0;
  this.flags &= -65;
  this.drawFlags &= -33;
 }

 /**
  * Moves only the whole-unit position; bounds stay where they were, and the next shift rebases the
  * 8.8 value on it.
  */
 final void setPosition(int x, int y) {
  this.posX = x;
  this.posY = y;
 }

 /**
  * Sets the step-offset table that runFrameStep applies while dirty is set.
  */
 private static void setStepOffsets(short[] buffer) {
  scratch = buffer;
 }

 /**
  * Starts action value if it differs and sets initialQueue as the follow-up, so the sprite returns
  * to initialQueue when value ends; dirtyFlag turns on step offsets. If value is already playing,
  * only the follow-up changes.
  */
 private boolean switchAnimation(int value, int initialQueue, boolean dirtyFlag) {
  if (value != this.lastAction) {
   this.setAction(value);
   this.queuedAction = initialQueue;
   this.dirty = dirtyFlag;
   return true;
  }
  this.queuedAction = initialQueue;
  return false;
 }

 /**
  * True once the action has looped at least once and sits at frame 0, tick 0. An action with a
  * queued follow-up never reaches this, since setAction resets cellY when the follow-up starts.
  */
 final boolean isFinished() {
  if (this.cellY >= 1 && this.edgeLeft == 0 && this.edgeRight == 0) return true;
  return false;
 }

 /**
  * True on the last frame of the action; false with no font.
  */
 final boolean isAtLastStep() {
  if (this.sprite != null && this.edgeLeft >= this.sprite.getSubGlyphCount(this.lastAction)-1) return true;
  return false;
 }

 /**
  * Draws the current frame of lastAction at screen point (x, y).
  */
 final void drawAt(int x, int y, int flags) {
  if (this.sprite == null) return;
  int index = this.edgeLeft;
  this.sprite.drawSubGlyph(graphics, this.lastAction, index, x, y, flags, 0, 0);
 }

 /**
  * With centered, world coordinates become screen ones: anchor (500, 300) and position (520, 310)
  * give x = 520 - 380 = 140 and y = 310 - 162 + 43 = 191.
  */
 final void drawAtPos(boolean centered) {
  if (this.sprite == null) return;
  int x = this.posX;
  int y = this.posY;

  if (centered) {
   int w = Game.columnOf(this.angle);
   int h = Game.rowOf(this.angle);
   x -= w-120;
   y -= h-138;
   x += 0;
   y += 43;
  }
  // Flag 0x100000 adds Game.yOffset to the drawn y only.
  this.drawAt(x, y+( (this.flags&1048576) != 0? Game.yOffset: 0), this.drawFlags);
 }

 /**
  * Advances the animation by one tick. A frame whose width (used as its duration) is 0 holds
  * forever. Free pool slots (flag 64) and font-less sprites do not step.
  */
 final void runFrameStep() {
  if ((this.flags&64) != 0 || this.sprite == null) return;
  int n_ = this.sprite.getSubGlyphWidth(this.lastAction, this.edgeLeft)*1;
  if (n_ == 0) return;
  this.edgeRight++;
  this.checkpointStep++;
  if (this.edgeRight < n_) return;
  this.edgeRight = 0;
  this.edgeLeft++;
  // Past the last frame: a queued action starts, otherwise the action loops and cellY counts the
  // loop for isFinished.
  if (this.edgeLeft >= this.sprite.getSubGlyphCount(this.lastAction)) {
   // A queued action replaces looping. setAction clears dirty, so the per-step movement stops
   // with it.
   if (this.queuedAction >= 0) this.setAction(this.queuedAction);
   else {
    this.edgeLeft = 0;
    this.checkpointStep = 0;
    this.cellY++;
   }
  }
  // Apply the per-step movement offsets stored as (dx, dy) pairs
  if (this.dirty && scratch != null) {
   int idx_ = this.checkpointStep<<1;
   if (idx_+1 < scratch.length) {
    int dx = scratch[idx_]<<8;
    int dy = scratch[idx_+1]<<8;
    // The offsets follow Game.player's facing, not this sprite's, and the two kind groups mirror
    // in opposite senses.
    if (((!Game.player.facingLeft) && this.isMovable()) || (Game.player.facingLeft && (!this.isMovable()))) dx = -dx;
    this.shift(dx, dy);
   }
  }
 }

 /**
  * Spawns an effect sprite with no draw flags and no stateFlags bits.
  */
 static Sprite spawnSprite(BitmapFont sprite, int action, int x, int y, int angle) {
  return spawnSprite(sprite, action, x, y, angle, 0, 0);
 }

 static Sprite spawnSprite(BitmapFont sprite, int action, int x, int y, int angle, int drawFlags) {
  return spawnSprite(sprite, action, x, y, angle, drawFlags, 0);
 }

 /**
  * Takes a pool slot and sets it up as an effect. state goes to stateFlags, which deactivate later
  * adds to globalBits. timer -1 means no lifetime, and lastX 0 is the palette.
  */
 private static Sprite spawnSprite(BitmapFont sprite, int action, int x, int y, int angle, int drawFlags, int state) {
  Sprite sp = acquireSlot();
  // Clears flag 2048 so a reused slot does not keep scrolling with Game.scrollDx.
  sp.flags &= -2049;
  sp.sprite = sprite;
  // setAction also clears flags bit 64, so the reused slot steps and draws again.
  sp.setAction(action);
  sp.posX = x;
  sp.posY = y;
  sp.angle = angle;
  sp.drawFlags = drawFlags;
  sp.stateFlags = state;
  sp.timer = -1;
  sp.lastX = 0;
  return sp;
 }

 /**
  * Returns the sprite to the pool. Its stateFlags bits go to globalBits exactly once, since they
  * are cleared here. Flags, draw flags, action state, attached effect and facing are dropped
  * before markPooled.
  */
 final void deactivate() {
  if (this.stateFlags != 0) {
   addGlobalBits(this.stateFlags);
   this.stateFlags = 0;
  }
  this.flags = 0;
  this.drawFlags = 0;
  this.clearModes();
  this.clearAction();
  this.facingLeft = false;
  markPooled(this);
 }

 /**
  * Frees every slot and also clears 4096, so all of them can be reused at once instead of only
  * after the next update.
  */
 static void deactivateAll() {
  for (int i = 0; i < poolCount; i++) {
   pool[i].deactivate();
   pool[i].flags &= -4097;
  }
 }

 // Returns a new pool entry or reuses one that was freed before the current frame; a full pool
 // grows
 private static Sprite acquireSlot() {
  int i;
  for (i = 0; ; i++) {
   // A full pool doubles, and the new upper half is null, so the next check creates a Sprite
   // there.
   if (i == pool.length) {
    Sprite[] grown = new Sprite[i * 2];
    System.arraycopy(pool, 0, grown, 0, i);
    pool = grown;
   }
   // A never-used slot gets a new Sprite with a fresh id; poolCount counts created slots, and the
   // loops run up to it.
   if (pool[i] == null) {
    pool[i] = new Sprite();
    pool[i].energy = allocateId();
    poolCount++;
    break;
   }
   // A freed slot (64) is reused only if it was not freed this frame (4096), so an effect removed
   // during a frame is not recycled while code may still hold it.
   if ((pool[i].flags&64) != 0 && (pool[i].flags&4096) == 0) {
    pool[i].flags &= -65;
    break;
   }
  }
  return pool[i];
 }

 /**
  * 64 marks the slot as free; 4096 keeps acquireSlot away from it until update or deactivateAll
  * clears the bit.
  */
 private static void markPooled(Sprite sprite) {
  sprite.flags |= 64;
  sprite.flags |= 4096;
 }

 /**
  * Steps every created slot, free or not, in creation order.
  */
 static void updateAll() {
  for (int i = 0; i < poolCount; i++) {
   Sprite sp = pool[i];
   sp.update();
  }
 }

 /**
  * This runs for free slots too. runFrameStep returns early for them.
  */
 private void update() {
  // From this update on, the slot can be reused by acquireSlot.
  if ((this.flags&4096) != 0) this.flags &= -4097;

  // drawFlags 0x80000 stops the animation on its last frame.
  if ((this.drawFlags & 0x80000) == 0 || !this.isAtLastStep()) {
   this.runFrameStep();
  }

  // A positive timer counts down and frees the sprite at 0; -1 disables it, and it is set back to
  // -1 after firing so it does not count again.
  if (this.timer >= 0) {
   this.timer--;
   if (this.timer == 0) {
    this.deactivate();
    this.timer = -1;
   }
  }
  // One-shot effects (8192) free themselves after their first full loop.
  if ((this.drawFlags & 8192) != 0 && this.isFinished()) this.deactivate();
 }

 /**
  * Same as updateAll but only for sprites whose group equals group.
  */
 static void updateGroup(int group) {
  for (int i_ = 0; i_ < poolCount; i_++) {
   Sprite p = pool[i_];
   if (p.angle == group) p.update();
  }
 }

 /**
  * Draws the live sprites of one group in creation order.
  */
 static void renderGroup(int angle) {
  for (int i_ = 0; i_ < poolCount; i_++) {
   Sprite sp = pool[i_];
   if (sp.angle == angle) {
    if ((sp.flags&64) != 0) continue;
    Sprite sp_ = sp;
    // Mirroring follows facingLeft at draw time.
    sp_.drawFlags = (sp.facingLeft? (sp_.drawFlags|1): (sp_.drawFlags&-2));

    // A finished one-shot is no longer drawn but stays live until update frees it.
    if (!sp.isFinished() || (sp.drawFlags&8192) == 0) {
     // drawFlags 0x40000 clips to the current frame's box, centred on posX with its bottom on
     // posY, one unit wider; applyClip restores the saved clip afterwards.
     if ((sp.drawFlags&0x40000) != 0) {
      Game.loadFrameRect(sp.sprite, sp.lastAction, pool[i_].edgeLeft);
      Game.setClip(sp.posX-(Game.frameRect[2]>>1), sp.posY-Game.frameRect[3], Game.frameRect[2]+1, Game.frameRect[3]);
     }

     // Screen-space sprites (131072 in drawFlags or 1024 in flags) are drawn at their raw
     // position.
     boolean centered = ((sp.drawFlags&131072) == 0) && ((sp.flags&1024) == 0);
     // Flag 2048 moves the sprite with the scroll each time it is drawn.
     if ((sp.flags&2048) != 0) sp.shift(Game.scrollDx<<8, 0);
     // lastX is the palette the effect was spawned with.
     sp.sprite.currentPalette = sp.lastX;
     sp.drawAtPos(centered);
     if ((sp.drawFlags&0x40000) != 0) Game.applyClip(Game.clipState);
    }
   }
  }
 }

 /**
  * Draws one sprite the way renderGroup does, without clipping or scroll; flag chooses
  * world-to-screen conversion. It needs a font, unlike drawAt.
  */
 final void render(boolean flag) {
  if ((this.flags&64) != 0) return;
  Sprite sp = this;
  sp.drawFlags = (this.facingLeft? (sp.drawFlags|1): (sp.drawFlags&-2));
  this.sprite.currentPalette = this.lastX;
  if (!this.isFinished() || (this.drawFlags&8192) == 0) this.drawAtPos(flag);
 }

 private static void setShootFlag() {
  collisionFlags |= 1;
 }

 private static void clearCollisions() {
  collisionFlags &= -2;
 }

 /**
  * Turns key states into logical input bits for this tick. When Game.isKeyPressed reports the key,
  * only 1024 (or 2048) is set; otherwise a held key sets 1025 (or 2050), which adds bit 1 (or 2).
  * collisionFlags bit 1 lets keys 2 and 8 add bits 1 and 2 as well.
  */
 static void pollInput() {
  resetInputBits();
  // collisionFlags bit 2 acts as if bit 2 were held.
  if((collisionFlags&2)!=0) addInputBits(2);
  if(Game.isKeyPressed(4240)) addInputBits(1024);
  else if(Game.isKeyDown(4240)) addInputBits(1025);
  if(Game.isKeyPressed(8768)) addInputBits(2048);
  else if(Game.isKeyDown(8768)) addInputBits(2050);
  if(Game.isKeyDown(16384)) addInputBits(524288);
  if(Game.isKeyDown(4)) addInputBits(4);
  if(Game.isKeyDown(2)) {
   if((collisionFlags&1)!=0) addInputBits(1);
   addInputBits(8);
  }
  if(Game.isKeyDown(8)) {
   if((collisionFlags&1)!=0) addInputBits(2);
   addInputBits(16);
  }
  if(Game.isKeyDown(33024)) addInputBits(32);
  if(Game.isKeyDown(65568)) addInputBits(128);
  if(Game.isKeyDown(13008)) addInputBits(256);
  if(Game.isKeyDown(33024)) addInputBits(512);
  if(Game.isKeyDown(16398)) addInputBits(64);
  if(Game.isKeyDown(16398)) addInputBits(4096);
  if(Game.isKeyDown(33664)) addInputBits(8192);
  if(Game.isKeyDown(4242)) addInputBits(16384);
  if(Game.isKeyDown(8776)) addInputBits(32768);
  if(Game.isKeyDown(33664)) addInputBits(65536);
  if(Game.isKeyDown(128)) addInputBits(131072);
  if(Game.isKeyDown(512)) addInputBits(262144);
  // Masked bits are dropped; all input is dropped while the game blocks it
  pendingTotal = pendingTotal&~count;
  if((Game.gameFlags&1)!=0||Game.isBlocked()) pendingTotal = 0;
 }

 /**
  * Input counts as suspended while the game flag is set or while every bit is masked, as
  * updateDoor and tryDrop do with Integer.MAX_VALUE.
  */
 static boolean isSuspended() {
  if((Game.gameFlags&1)==0&&count!=Integer.MAX_VALUE) return false;
  return true;
 }

 /**
  * Bits masked here are removed from every later pollInput until unmaskInput; updateFrame masks
  * one direction while the player is on a steep slope.
  */
 static void maskInput(int bits) {
  count |= bits;
 }

 static void unmaskInput(int bits) {
  count &= ~bits;
 }

 static void resetCount() {
  count = 0;
 }

 private static void addInputBits(int bits) {
  pendingTotal |= bits;
 }

 /**
  * Tests the bits gathered by the last pollInput; any one of the given bits counts.
  */
 private static boolean isKeyPressed(int bits) {
  if ((pendingTotal&bits) != 0) return true;
  return false;
 }

 private static void resetInputBits() {
  pendingTotal = 0;
 }

 /**
  * Midpoint of top and bottom, raised by 23: a box from 100 to 163 gives 131 - 23 = 108.
  */
 final int centerY() {
  return (this.bounds[1]+this.bounds[3]>>1)-23;
 }

 /**
  * Only in physics state 2 after at least 2 ticks: probes two columns, at the player and one tile
  * ahead, and needs the floor found below each to lie at least 188 below collisionY.
  */
 final boolean isPathClear(int collisionY) {
  if (currentState != 2 || carried < 2) return false;
  int dx = 0;
  for(int i = 0; i < 2; i++) {
   int hY;
   if((hY = this.findFreeRow(this.posX+dx, this.posY, 8388616)) - collisionY < 188) return false;
   dx += (this.facingLeft? -24: 24);
  }
  return true;
 }

 /**
  * Builds a record and lets Game.spawn create the sprite: [0] kind, [1] new id, [2..3] position,
  * [5] action, [6] flags 160 (0x80 | 0x20), and [7..] the extra shorts that getState reads. Kinds
  * not listed return null.
  */
 private static Sprite spawn(int kind, int x, int y) {
  switch (kind) {
   case 2:
    {
     short[] ns = new short[10];
     ns[0] = 2;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 0;
     ns[6] = 160;
     ns[7] = 1;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 7:
    {
     short[] ns = new short[10];
     ns[0] = 7;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 0;
     ns[6] = 160;
     ns[7] = 3;
     ns[8] = 1;
     ns[9] = 10;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 8:
    {
     short[] ns = new short[10];
     ns[0] = 8;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 0;
     ns[6] = 160;
     ns[7] = 1;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 19:
    {
     short[] ns = new short[10];
     ns[0] = 19;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 0;
     ns[6] = 160;
     ns[7] = 1;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 13:
    {
     short[] ns = new short[10];
     ns[0] = 13;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 0;
     ns[6] = 160;
     ns[7] = 3;
     ns[8] = 0;
     ns[9] = 0;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 26:
    {
     short[] ns = new short[10];
     ns[0] = 26;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 6;
     ns[6] = 160;
     ns[7] = 3;
     ns[8] = 0;
     ns[9] = -1;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   // For kind 46 the extra shorts are 20, 20, -10, -20, 0, so updateBehavior's
   // computeDrawBox(getState(2), getState(3), getState(0), getState(1)) makes a 20x20 hit box at
   // offset (-10, -20).
   case 46:
    {
     short[] ns = new short[12];
     ns[0] = 46;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 10;
     ns[6] = 160;
     ns[7] = 20;
     ns[8] = 20;
     ns[9] = -10;
     ns[10] = -20;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 65:
    {
     short[] ns = new short[12];
     ns[0] = 65;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 8;
     ns[6] = 160;
     ns[7] = 20;
     ns[8] = 20;
     ns[9] = -10;
     ns[10] = -20;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 69:
    {
     short[] ns = new short[11];
     ns[0] = 69;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 10;
     ns[6] = 160;
     ns[7] = 20;
     ns[8] = 20;
     ns[9] = -10;
     ns[10] = -20;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 50:
    {
     short[] ns = new short[11];
     ns[0] = 50;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 0;
     ns[6] = 160;
     ns[7] = 100;
     ns[8] = 20;
     ns[9] = -50;
     ns[10] = -20;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 44:
    {
     short[] ns = new short[11];
     ns[0] = 44;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 4;
     ns[6] = 160;
     ns[7] = 50;
     ns[8] = 30;
     ns[9] = -40;
     ns[10] = -30;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   case 67:
    {
     short[] ns = new short[12];
     ns[0] = 67;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 12;
     ns[6] = 160;
     ns[7] = 20;
     ns[8] = 20;
     ns[9] = -10;
     ns[10] = -20;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   // Kind 11 leaves shorts 7-10 at 0 and sets getState(4) to -1.
   case 11:
    {
     short[] ns = new short[12];
     ns[0] = 11;
     ns[1] = allocateId();
     ns[2] = (short)x;
     ns[3] = (short)y;
     ns[5] = 13;
     ns[6] = 160;
     ns[11] = -1;
     Sprite s = Game.spawn(ns, ns.length);
     return s;
    }

   default:
    return null;
  }
 }

 /**
  * Pre-increments, so the first id after the static initializer is 10000.
  */
 private static short allocateId() {
  return ++nextId;
 }


static {
 // Static initializers run in text order, so fields declared later with their own initializers,
 // such as pool at its declaration, are assigned again when those run.
 current = null;
 nextId = 9999;
 globalBits = 0;
 currentState = -1;
 collisionFlags = 0;
 lastCheckpoint = -1;
 lastInput = -1;
 lastModeG = -1;
 pool = new Sprite[32];
 poolCount = 0;
}


	static short[] tempRect = new short[4];
	static short[] workRect = new short[4];
	/**
	 * Visibility level set by updateHitState: 0 on screen, 1 within the kind's wider range, 3
	 * outside. draw needs 0 or less, and updateChain drops attached effects above 1.
	 */
	public int cooldown = 3;
	/**
	 * Box as left, top, right, bottom; most code keeps bounds[3] on posY.
	 */
	public short[] bounds = new short[4];
	/**
	 * Per-kind work array sized in parse: [2] is health for reduceHealth and tickCountdown, [3]
	 * and [4] hold the tug meter and its rate, [5] and [6] span ends, [8] a counter, and kind 66
	 * keeps waypoints from [12].
	 */
	public int[] animFrames = null;
	/**
	 * General countdown used by most modes; spawnSprite sets -1, which update treats as no
	 * lifetime.
	 */
	public int timer = 0;
	/**
	 * The player's physics state, -1 until the first setState; dispatchEvent runs the handler it
	 * selects.
	 */
	static int currentState = -1;
	static int savedIndex;
	static int savedOffset;
	/**
	 * Sprite claimed by the last restoreSearch, the one the player interacts with.
	 */
	static Sprite leader;
	/**
	 * Claim code of leader copied by restoreSearch (0 tug, 1 combo target, 2 carryable, 3 door, 4
	 * door exit); 6 means none, and 2 makes isSelecting true.
	 */
	static int stageMode = 6;
	/**
	 * Best claim of the current round; trackNearest replaces it only with a lower code.
	 */
	static Sprite cursor;
	/**
	 * Code of cursor; resetClaims sets 6, so any claim 0-4 wins.
	 */
	static int bestDistance;
	static int pendingCount;
	static boolean active;
	static boolean locked = false;
	/**
	 * Whole move of the last applyMovement in 8.8; updateActor uses it instead of velocity when
	 * action bit 24 is set and bit 64 clear, then zeroes it.
	 */
	private static int pendingDx;
	private static int pendingDy;
	/**
	 * Per-sprite copy of bounds made by readBounds before movement and point tests, so moving the
	 * real box does not disturb a test in progress.
	 */
	private short[] boundsNow = new short[4];
	private static short[] clampRect = new short[4];
	/**
	 * Result bits of the latest move. The code sets 1 when the ground probe found nothing, 2 when
	 * a ledge held, 4 and 8 when tiles blocked x or y, 0x40 and 0x80 when on a slope, 256 for a
	 * steep slope and 0x100000 when landing while moving down.
	 */
	private static int brakeFlags;
	/**
	 * Id of the sprite that stopped the vertical move, or -1; the same sprite then does not also
	 * stop the horizontal one.
	 */
	private static int verticalBlockerId;
	/**
	 * Sprite the last move collided with, set by dispatchCollision when it returned a result, and
	 * read by the player states and releaseEscort.
	 */
	private static Sprite escort;
	/**
	 * Owner of the last solid tile probed by tileCost; ground pound sends it a hit.
	 */
	private static Sprite tileOwner;
	private static int[] committedBounds = new int[4];
	private static int[] oldBounds = new int[4];
	private static short[] newBounds = new short[4];
	/**
	 * Palette index used at draw time; draw falls back to param 4 when it is negative.
	 */
	int lastX = -1;
	/**
	 * Action currently playing, -1 for none so the next setAction always starts.
	 */
	int lastAction = -1;
	int originX;
	int originY;
	int extentX;
	int extentY;
	/**
	 * Index of the next entry of Game.sprites for nextCandidate to test.
	 */
	private static int allocated;
	/**
	 * Indexed by the box edge: a blocked left or top edge snaps to the far side of the blocking
	 * tile ((col + 1) * 24) and a right or bottom edge to its near side (col * 24).
	 */
	private static final short[] anchorOffsets = {1, 1, 0, 0};
	static int globalTick;
	static int globalPhase;
	// -1 marks an intact cell, -2 one just broken, -3 one already cleared; values >= 0 hold an item
	byte[][] collisionMap;
	static byte[] tileBuffer;
	private static short[] shortPool = new short[128];
	/**
	 * Number of curves stored by addCurve.
	 */
	private static int cellCount = 0;
	static final int[] defaultBounds = {-1, -1, 29};

	/**
	 * Reads entry i of this sprite's kind row; kind must index rowStarts.
	 */
	private int getParam(int i) {
		return slotData[rowStarts[kind] + i];
	}

	/**
	 * Writes into the shared row, so the change applies to every sprite of the same kind.
	 */
	private void setParam(int i, int val) {
		slotData[rowStarts[kind] + i] = val;
	}

	static int paramOf(int kindIndex, int i) {
		return slotData[rowStarts[kindIndex] + i];
	}

	/**
	 * Stores a resume point in ammo: x, y, action, facing and the current mode, with no hold
	 * running ([0] = -1). Callers pass a position as frame and angleStep.
	 */
	private void saveFrame(int frame, int angleStep, int subAnim) {
		if (ammo == null) {
			ammo = new int[6];
		}
		ammo[1] = frame;
		ammo[2] = angleStep;
		ammo[3] = subAnim;
		ammo[5] = facingLeft ? 1 : 0;
		ammo[4] = mode;
		ammo[0] = -1;
	}

	/**
	 * Follows a chain of curves from the key in extra short 5, each curve's end x being the key of
	 * the next, and writes each curve's index into the grid cell under its start point. The chain
	 * ends when a key is not found.
	 */
	private void fillCellGrid() {
		int cellIndex = findCurveKey(getState(5));
		int xSize = getParam(6);
		int ySize = getParam(7);

		while (cellIndex > -1) {
			if (cellIndex < cellCount) {
				int startX = curveStartX(cellIndex);
				int startY = curveStartY(cellIndex);
				int gridX = (startX - bounds[0]) / xSize;
				int gridY = (startY - bounds[1]) / ySize;
				if (gridX < collisionMap.length && gridY < collisionMap[gridX].length) {
					collisionMap[gridX][gridY] = (byte) cellIndex;
				}
			}
			cellIndex = findCurveKey(curveEndX(cellIndex));
		}
	}

	/**
	 * Second load step after parse. A negative param 2 means no graphics; a box with negative size
	 * is sized from the first frame. For a grid, layoutGrid must come first to allocate the map,
	 * and addKey before restoreCells, whose findKey must find this id.
	 */
	final void initialize() {
		int animId;
		if ((animId = getParam(2)) >= 0) {
			sprite = Game.getBank(animId, getParam(3));
		}

		if (boundsWidth() < 0 || boundsHeight() < 0) {
			prepare();
		}

		updateHitState();
		if (mode == 4) {
			layoutGrid(true);
			fillCellGrid();
			addKey(energy);
			restoreCells();
			return;
		}
		if (kind == 6) {
			checkRelease();
		}
	}

	/**
	 * Counts collected pickups of types 0, 1 and 5 in Game.counters; other types are not counted.
	 */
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

	/**
	 * Snaps the sprite onto the floor found below its middle when the gap is 1 to 3 units.
	 */
	private void alignToRow() {
		int h = boundsHeight();
		int targetY = posY - (h >> 1);
		int target;
		if ((target = findFreeRow(posX, targetY, 8388616)) != posY) {
			int dy = target - posY;
			if (dy != 0 && Math.abs(dy) < 4) {
				shift(0, dy << 8);
			}
		}
	}

	/**
	 * Lower codes win and ties keep the earlier candidate, so within one round a tug (0) beats a
	 * combo target (1), a carryable (2), a door (3) and a door exit (4).
	 */
	private static void trackNearest(Sprite candidate, int distance) {
		if (distance < bestDistance) {
			bestDistance = distance;
			cursor = candidate;
		}
	}

	static boolean isSelecting() {
		if (stageMode == 2) {
			return true;
		}
		return false;
	}

	private static boolean hasSavedTarget() {
		if (leader != null) {
			return true;
		}
		return false;
	}

	static void resetSearch() {
		stageMode = 6;
		leader = null;
	}

	/**
	 * Commits the round's best claim: stageMode takes its code and leader its sprite.
	 */
	private static void restoreSearch() {
		stageMode = bestDistance;
		leader = cursor;
	}

	/**
	 * Only a carry (code 2) is ended here.
	 */
	private static void endSearch() {
		switch (stageMode) {
			case 2:
				resetSearch();
				break;
			default:
				break;
		}
	}

	/**
	 * Draws a level actor. Kind 66 facing left uses the action 20 higher, and lastAction is
	 * restored at the end so the change is only visual.
	 */
	final void draw() {
		int savedFrame = lastAction;
		if (kind == 66 && facingLeft) {
			lastAction += 20;
		}
		if (mode == 15) {
			// Repeating background strip scrolled with parallax
			if (getParam(6) == 0 && getParam(7) == 0) {
				Game.loadFrameRect(sprite, lastAction, edgeLeft);
				setParam(6, Game.frameRect[2]);
				setParam(7, Game.frameRect[3]);
			}
			// getState(1)/getState(2) is the parallax ratio: cameraX 620 with ratio 1/2 shifts by
			// 250. Java's % keeps the sign, so x can start negative, and copies ending left of the
			// screen are skipped.
			int parallax = (Game.cameraX - 120) * getState(1) / getState(2);
			int startX = posX - parallax;
			int drawY = posY - (Game.cameraY - 138);
			short step = getState(0);
			int halfWidth = getParam(6) >> 1;
			int x = startX % step;
			int limit = 240 + halfWidth;
			for (; x < limit; x += step) {
				if (x + halfWidth >= 0) {
					drawAt(x, drawY, drawFlags);
				}
			}
		} else if (cooldown <= 0 && (flags & 0x80) != 0) {
			if (sprite == null) {
				return;
			}
			// Flag 0x800 moves the sprite with the scroll on every draw.
			if ((flags & 0x800) != 0) {
				shift(Game.scrollDx << 8, 0);
			}
			// Flag 0x40000 pins y to the anchor row plus half the frame height, overwriting posY.
			if ((flags & 0x40000) != 0) {
				posY = Game.rowOf(angle);
				Game.loadFrameRect(sprite, lastAction, edgeLeft);
				posY += Game.frameRect[3] >> 1;
			}
			int drawX = posX;
			int drawY = posY;
			// Without 0x400 the world position becomes a screen one against the group anchor; kind
			// 51 always uses anchor 2.
			if ((flags & 0x400) == 0) {
				int anchorIndex = kind == 51 ? 2 : angle;
				int anchorX = Game.columnOf(anchorIndex);
				int anchorY = Game.rowOf(anchorIndex);
				drawX = drawX - (anchorX - 120);
				drawY = drawY - (anchorY - 138) + 43;
			}
			int y = drawY + ((flags & 0x100000) != 0 ? Game.yOffset : 0);
			int frame;
			// lastX picks the palette; when negative, param 4 is used, and -1 leaves the font's
			// palette as it was.
			if ((frame = lastX) < 0) {
				frame = getParam(4);
			}
			if (frame != -1) {
				sprite.currentPalette = frame;
			}
			// Flag 0x200000 clips at the split line. If the split is 150 below the screen top,
			// mode 0 draws from 43 with height 150 (from 64 with 129 when the top bar shows), and
			// mode 1 draws from 193 with height 127.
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
				drawAt(drawX, y, drawFlags);
			}
			// Flag 0x2000 draws a health bar for animFrames[2] out of 10, 60 units below the top
			// of the param-7 height.
			if ((flags & 0x2000) != 0) {
				Game.drawBar(drawX - 25, y - getParam(7) - -60, 50, 10, 10, animFrames[2], 16711680, 0);
				Game.applyClip(Game.clipState);
			}
			// A running meter (animFrames[3] out of 255) is drawn 25 higher, green (65280) from
			// 128 up and red (16711680) below.
			if (animFrames != null && animFrames[3] > 0) {
				int value;
				int color = (value = animFrames[3]) >= 128 ? 65280 : 16711680;
				Game.drawBar(drawX - 25, y - getParam(7) - -60 - 25, 50, 10, 255, value, color, 0);
				Game.applyClip(Game.clipState);
			}
		}
		lastAction = savedFrame;
	}

	/**
	 * Asks the sprite that owns the tile whether this sprite may pass; clampMove treats true as
	 * passable.
	 */
	private boolean tryStep(int col, int row) {
		Sprite s = Game.spriteByIndex(Game.tileAt(col, row, 0));
		if (s.canHitAt(this, col, row)) {
			return true;
		}
		return false;
	}

	/**
	 * Turns a player hit into the flags the target's behaviour table tests: dash gives 1 << 20 and
	 * roll 1 << 22. Otherwise contact is classified, and only a stomp (flag 8) becomes 1 << 17 in
	 * ground pound or 1 << 21 otherwise.
	 */
	private static void applyEffect(Sprite effector, Sprite target) {
		if (effector == Game.player) {
			if (currentState == 5) {
				target.addFlags(1 << 20);
			} else if (currentState == 15) {
				target.addFlags(1 << 22);
			} else {
				target.setSpeedLevel();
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

	/**
	 * Decides how other blocks this sprite: bit 1024 reports contact, 32 blocks y, 16 blocks x, 0
	 * lets it pass. Only drawable sprites (0x80) take part, and any non-zero result records other
	 * as escort.
	 */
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
		if (result != 0) {
			escort = other;
		}
		return result;
	}

	/**
	 * Makes b a platform that holds a only from above: a rising faster than b, or already below
	 * b's top plus b's y step, or b refusing focus, gives 0 and b releases what it carried.
	 * Otherwise it blocks y only (0x420).
	 */
	private static int scoreAttack(Sprite a, Sprite b) {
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

	/**
	 * A sprite moving up passes through from below; otherwise it blocks as defaultScore does.
	 */
	private int fallbackScore() {
		if (velocity[3] < 0) {
			return 0;
		}
		return defaultScore();
	}

	/**
	 * Blocks both axes (16 and 32) with contact (1024).
	 */
	private static int defaultScore() {
		return 16 | 1024 | 32; // 0x430
	}

	/**
	 * A mode-14 block in state 2 that the player is not standing on may start being pushed, using
	 * this move's brakeFlags.
	 */
	private static void releaseEscort() {
		switch (escort.mode) {
			case 14:
				if (escort.state == 2 && !isPlayerOnTop(escort)) {
					escort.tryStartPush(brakeFlags);
					escort = null;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Iterates sprites overlapping rect; reset starts over. With 0x100 the player is tested first
	 * on every call, so resolveCollisions stops after the player. Only sprites with actionFlags 4
	 * qualify, and mode-8 sprites passed over drop what they carried.
	 */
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
				if (s.mode == 8) {
					s.clearEffect();
				}
			}
		}
		return null;
	}

	/**
	 * Copies bounds into out.
	 */
	private void readBounds(short[] out) {
		out[0] = bounds[0];
		out[1] = bounds[1];
		out[2] = bounds[2];
		out[3] = bounds[3];
	}

	/**
	 * Runs only for sprites with action bit 24; clears the per-move statics so results of another
	 * sprite's move do not leak in, then resolves this move.
	 */
	private void resetMovement() {
		if ((actionFlags & 0x1000000) == 0) {
			return;
		}
		escort = null;
		tileOwner = null;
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
		// mainAxis 2 means moving right, 0 left; altAxis 3 down, 1 up. The half terms subtract 1
		// from a right or bottom edge, so an edge lying exactly on a tile line counts in the tile
		// before it.
		int halfMain = mainAxis >> 1;
		int halfAlt = altAxis >> 1;
		int mainStart = cur[mainAxis] - halfMain;
		int altStart = cur[altAxis] - halfAlt;
		int mainEnd = (cur[(2 - mainAxis)] - 1) + halfMain;
		int altEnd = (cur[(4 - altAxis)] - 1) + halfAlt;
		int nextMainStart = next[mainAxis] - halfMain;
		int nextAltStart = next[altAxis] - halfAlt;
		// 24 is the tile size; every edge is now a tile index.
		mainStart /= 24;
		mainEnd /= 24;
		nextMainStart /= 24;
		altStart /= 24;
		altEnd /= 24;
		nextAltStart /= 24;
		// Step directions: -1 toward left or up, +1 toward right or down.
		int mainI = mainAxis - 1;
		int altI = altAxis - 2;
		int altIRej = -1;
		int col;
		boolean alongRow;
		// With no change of tile row only new columns ahead are scanned; otherwise the scan starts
		// from the trailing column so the full width is tested in the new rows.
		if (alongRow = altStart == nextAltStart) {
			col = mainStart + mainI;
		} else {
			col = mainEnd;
		}
		int endMain = nextMainStart + mainI;
		int endAlt = nextAltStart + altI;
		// Outer loop over columns up to one past the new leading column; each column scans rows
		// until endAlt, which shrinks when a floor or ceiling is found.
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
						if (velocity[3] < 0 && (cellFlags & 0x40000000) != 0) {
							cellFlags &= ~8;
						}
						int blocker = cellFlags & ~0x100000;
						if (!atEnd || (blocker & 8) == 0) {
							// A wall (4) in a newly entered column stops the x move at that tile's
							// edge and ends the scan; a breakable tile (0x40000) that tryStep lets
							// through is skipped instead.
							if (alongRow && (blocker & 4) != 0) {
								if ((blocker & 0x40000) != 0 && (actionFlags & 0x8000) != 0 && tryStep(col, tileRow)) {
									flags |= 0x40000;
									prevRow = tileRow;
									scanning = false;
									continue;
								}
								next[mainAxis] = (short) ((col + anchorOffsets[mainAxis]) * 24);
								return flags | 4;
							}
							prevRow = tileRow;
							scanning = false;
							continue;
						}
						// A floor or ceiling (8) in the first new row stops the y move. A 0x80000
						// tile that tryStep breaks does not stop a downward move, and upward moves
						// report flag 8 anyway.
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
						// The y edge snaps to the tile line, and later columns stop scanning at
						// this row.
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
		verticalBlockerId = -1;
		// With no movement the test is skipped, unless 0x100000 asks for contact checks anyway.
		if (dx == 0 && dy == 0 && (actionFlags & 0x100000) == 0) {
			return flags;
		}
		boolean first = true;
		Sprite s;
		while ((s = nextCandidate(first, newBoundsX)) != null) {
			int f = dispatchCollision(s, newBoundsX);
			// The move is shortened to the gap between the old edge and the other's facing edge
			// when that gap lies between 0 and the move. An old bottom of 100, move 6 and other
			// top 103 give 3, and flags 40 (32 | 8).
			if ((f & 1024) != 0) {
				if ((f & 32) != 0) {
					if (dy != 0) {
						int d = s.boundsNow[4 - altAxis] - oldBoundsX[altAxis];
						if ((d < dy && d >= 0) || (d > dy && d <= 0) || (f & 0x20000) != 0) {
							dy = d;
							newBoundsX[altAxis] = (short) (oldBoundsX[altAxis] + dy);
							flags |= 40;
							verticalBlockerId = s.energy;
						}
					}
				}
				if (verticalBlockerId != s.energy) {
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
				// 512 reports contact with a sprite that does not block.
				flags |= 512;
			}
			first = false;
			if (s != Game.player)
				continue;
			break;
		}
		return flags;
	}

	/**
	 * Resolves this sprite's intended move from velocity against tiles, sprites and slopes, and
	 * publishes it in pendingDx/pendingDy and brakeFlags. A zero-size box is not moved.
	 */
	private void applyMovement() {
		brakeFlags = 0;
		if (boundsNow[0] == boundsNow[2] || boundsNow[1] == boundsNow[3]) {
			return;
		}
		int speedX = velocity[2];
		int speedY = velocity[3];
		// Grounded sprites (actionFlags 1) that are not rising probe 18 units (4608) down to find
		// the ground.
		if (velocity[3] >= 0 && (actionFlags & 1) != 0) {
			brakeFlags |= 1;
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
		// If the probe went the full 18 units there is no ground under it: with actionFlags 8 the
		// sprite holds still (brakeFlags 2), otherwise bit 1 stays for tryStartFall. A shorter
		// probe hit ground and clears bit 1.
		if ((brakeFlags & 1) != 0) {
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
		// When still or falling, the target snaps to a slope surface below it; grounded sprites
		// snap in both directions, others only upward. Bit 8 then reports standing.
		if (velocity[3] >= 0) {
			int curX = (posX << 8) >> 8;
			int curY = (posY << 8) >> 8;
			int gridY = snapToGrid(curX + finalDx, curY + finalDy);
			if (gridY >= 0 && ((actionFlags & 1) != 0 || (actionFlags & 1) == 0 && gridY < curY + finalDy)) {
				finalDy += gridY - (curY + finalDy);
				brakeFlags |= 8;
			}
		}
		if (actionFlags != 0) {
			pendingDx = finalDx << 8;
			pendingDy = finalDy << 8;
		}
		// Landing while moving down sets 0x100000, read by isBoosting.
		if ((brakeFlags & 8) != 0 && speedY > 0) {
			brakeFlags |= 1048576;
		}
	}

	/**
	 * Scans down from y's tile row to the first row whose tile has layerFlag and returns that
	 * row's top y: y 100 (row 4) with a floor in row 6 gives 144. With none it returns
	 * Game.mapRows * 24; layer 8 also follows slopes through snapToGrid.
	 */
	private int findFreeRow(int x, int y, int layerFlag) {
		int startX = x / 24;
		int startY = y / 24;
		int targetY = startY * 24;
		int flags = 0;
		int start = startY;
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

	/**
	 * Strict comparison, so boxes that only touch do not overlap; it also refreshes boundsNow,
	 * which resolveCollisions reads afterwards.
	 */
	private boolean overlaps(short[] other) {
		readBounds(boundsNow);
		return boundsNow[0] < other[2] && boundsNow[1] < other[3] && boundsNow[2] > other[0] && boundsNow[3] > other[1];
	}

	/**
	 * A solid tile owned by a sprite: a mode-4 grid returns 0x2C000C (wall, floor and the
	 * breakable bits) and enables tryStep through actionFlags 0x8000; other owners act as wall and
	 * floor (12).
	 */
	private int tileCost(int col, int row) {
		tileOwner = Game.spriteByIndex(Game.tileAt(col, row, 0));
		switch (tileOwner.mode) {
			case 4:
				actionFlags |= 32768;
				return 2883596;
			case 14:
				return 12;
			default:
				return 12;
		}
	}

	/**
	 * Turns a tile id into movement bits: 4 wall, 8 floor, 0x40000008 one-way floor, 0x400000, and
	 * 0x800000 for ids 9-13. 1 << tileId is not positive for ids 31 and -1, so those never count
	 * as solid.
	 */
	private int tileFlags(int x, int y) {
		int layerType = 1;
		if (this == Game.player && isInWater()) {
			layerType = 3;
		}
		int tileId = Game.tileAt(x, y, layerType);
		int bit = 1 << tileId;
		int result = 0;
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


    // 衍生子精灵
    public Sprite[] children = null;
    /**
     * Second countdown for modes that need one besides timer, such as the pattern index of mode 37
     * and the drop index of mode 28.
     */
    private int countdown = 0;
    public int drawLayer = 1;
    // Class statics
    static int[] params = new int[6];
    static int initialState = 6;
    /**
     * Jump flags: paused and focused select the second scale and speed of a fast take-off, and
     * alive means the jump curve has handed over to plain physics.
     */
    static boolean paused;
    static boolean alive;
    /**
     * Tick count for the float state and a marker for ground pound; -1 when unused.
     */
    static int lastInput = -1;
    /**
     * Effect sprite attached by showEffect; updateChain keeps it on this sprite and clearAction
     * frees it.
     */
    Sprite bonusTarget;
    private static Sprite[] pool = new Sprite[32];
    /**
     * Ticks without the tug or drift key; the rate decays once it reaches idleLimit.
     */
    private static int idleCount = 0;
    private static int idleLimit = 3;
    /**
     * Hits taken in the current vulnerable window; takeHit adds to it and the callers stop after
     * 2.
     */
    static int frameTicks;
    /**
     * One-time bits tested by isFlagClear and set by setFlag, so the item and sound events in the
     * boss states run once.
     */
    static int frameIndex;
    /**
     * Twelve actions that updateCycle steps through; animCount indexes it.
     */
    public static int[] dirTable = {0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2};
    public int animCount = 0;
    private static short[] keys;
    /**
     * Number of entries used in auxBuffer and byteBuffer.
     */
    static int counter = 0;
    /**
     * Effect action started on entering each player state (-1 for none); applyPieceState reads it
     * through lookupSlot.
     */
    static int[] slotTable = {-1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Action of each combo stage.
     */
    static int[] axisTable = {25, 26, 27};
    /**
     * checkpointStep at which each combo stage's hit lands.
     */
    static int[] moveCosts = {2, 2, 1};

    // Returns the surface y under the given point, or -1 if there is none.
    private static int snapToGrid(int x, int y) {
        // Looks in the tile row holding y - 1 for ids in 0x1e0c01bf (0-5, 7, 8, 18, 19, 25-28).
        // Without one, y more than 1 unit from a tile line gives -1; otherwise the row of y + 1 is
        // tried.
        int col = x / 24;
        int row = (y - 1) / 24;
        int cell = Game.tileAt(col, row, 1);
        int bit;
        if (((bit = 1 << cell) & 0x1e0c01bf) == 0) {
            int mid;
            if ((mid = y % 24) > 1 && mid < 23) {
                return -1;
            }
            row = (y + 1) / 24;
            cell = Game.tileAt(col, row, 1);
            if (((bit = 1 << cell) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((bit & 0x100) != 0) {
            cell = --row;
            cell = Game.tileAt(col, row, 1);
            if (((bit = 1 << cell) & 0x1e0c01bf) == 0) {
                cell = ++row;
                cell = Game.tileAt(col, row, 1);
                bit = 1 << cell;
            }
        }
        int value;
        if ((bit & 0x1e0c00bf) != 0) {
            int sub = x % 24;
            int flagsTmp;
            int bitFlag;
            // Slope tiles record their side in brakeFlags (64 mirrored, 128 not) and measure sub
            // from the rising side.
            if (Game.mirrored) {
                sub = 24 - sub;
                flagsTmp = brakeFlags;
                bitFlag = 64;
            } else {
                flagsTmp = brakeFlags;
                bitFlag = 128;
            }
            // This is a side effect on the static brakeFlags, which updateActor clears before
            // each move and reads afterwards.
            brakeFlags = flagsTmp | bitFlag;
            // Ids 0-3 and 25-28 rise a quarter of a tile per id: id 2 with sub 12 gives row * 24 +
            // (48 + 12) / 4 = row * 24 + 15.
            if ((bit & 0x1e00000f) != 0) {
                value = row * 24 + ((cell - ((bit & 0xf) != 0 ? 0 : 25)) * 24 + sub) / 4;
            } else {
                if ((bit & 0xc0030) != 0) {
                    // Ids 4, 5, 18 and 19 rise half a tile per id and also set brakeFlags 256: id
                    // 5 with sub 6 gives row * 24 + 15.
                    value = row * 24 + ((cell - ((bit & 0x30) != 0 ? 4 : 18)) * 24 + sub) / 2;
                    brakeFlags |= 256;
                    return value;
                }
                // Id 7 is a surface half a tile down; id 8 is the top of its row.
                value = row * 24 + 12;
            }
        } else {
            value = row * 24;
        }
        return value;
    }

    /**
     * Returns a tile row index: for i 0 half a tile above the top, for 1 the middle, otherwise the
     * bottom edge.
     */
    private int columnAt(int i) {
        int x;
        return (x = i == 0 ? this.bounds[1] - 12 : i == 1 ? this.bounds[1] + (this.bounds[3] - this.bounds[1] >> 1) : this.bounds[3]) / 24;
    }

    /**
     * Returns a tile column: for i 1 the edge ahead of the facing, for -1 the edge behind,
     * otherwise posX.
     */
    private int rowAt(int i) {
        short[] b;
        int c = this.posX;
        if (i == 1) {
            int idx;
            if (this.facingLeft) {
                b = this.bounds;
                idx = 0;
            } else {
                b = this.bounds;
                idx = 2;
            }
            c = b[idx];
        } else if (i == -1) {
            int idx;
            if (this.facingLeft) {
                b = this.bounds;
                idx = 2;
            } else {
                b = this.bounds;
                idx = 0;
            }
            c = b[idx];
        }
        return c / 24;
    }

    /**
     * Tile id on layer 1 at column rowAt(i) and row columnAt(i1).
     */
    private int cellOf(int i, int i1) {
        return Game.tileAt(rowAt(i), columnAt(i1), 1);
    }

    private int cellAt(int i) {
        return cellOf(i, 2);
    }

    /**
     * Ticks the hold and state-8 timers, syncs the mirror bit and keeps the effect chain on this
     * sprite; tickCooldown can restore a saved frame, so it runs before the chain reads the
     * position.
     */
    final void updateFacing() {
        this.tickCooldown();
        this.tickMode();
        Sprite self;
        int bits;
        if (this.facingLeft) {
            self = this;
            bits = self.drawFlags | 1;
        } else {
            self = this;
            bits = self.drawFlags & ~1;
        }
        self.drawFlags = bits;
        this.updateChain(this.cooldown);
    }

    /**
     * The animation step of a level actor, run before its move unless input is locked. The player
     * (mode 0) steps its own animation in updateFrame.
     */
    private void preUpdate() {
        if (this.mode != 0) this.runFrameStep();
    }

    /**
     * Per-tick update of a level actor: animation step, then for sprites with velocity
     * acceleration, movement resolution and shift, then carrying of a target, then the mode's
     * behaviour.
     */
    final void updateActor() {
        if (!Game.inputLocked) {
            this.preUpdate();
        }
        // brakeFlags is cleared first so the mode code below sees only this sprite's move.
        if (this.hasVelocity()) {
            brakeFlags = 0;
            this.applyAcceleration();
            this.resetMovement();
            int useSaved;
            // Saved pendingDx/pendingDy replace the velocity only when action bit 24 is set and
            // bit 64 is clear. Both statics are zeroed on every moving update, whether or not they
            // were used.
            int dx = (useSaved = (this.actionFlags & 16777216) != 0 && (this.actionFlags & 64) == 0 ? 1 : 0) != 0 ? pendingDx : this.velocity[2];
            int dy = useSaved != 0 ? pendingDy : this.velocity[3];
            pendingDy = 0;
            pendingDx = 0;
            int startX = this.posX;
            int startY = this.posY;
            this.shift(dx, dy);
            // A clamp in shift shortened the move, so the carried target gets the actual distance
            // moved.
            if (this.hasFlag(16)) {
                dx = this.posX - startX << 8;
            }
            if (this.hasFlag(32)) {
                dy = this.posY - startY << 8;
            }
            // Mode 32 carries the player while the player stands on it. Its box is briefly the
            // full frame to test overlap, then 12 units shorter while not busy; the player is
            // lifted so its feet sit on the top.
            if (this.mode == 32) {
                Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
                boolean inLane;
                if (!(inLane = isPlayerFootOnTop(this)) && !overlaps(this.bounds, Game.player.bounds) && !this.isBusy()) {
                    Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
                    this.centerBox(Game.frameRect[2], Game.frameRect[3]);
                    inLane = overlaps(this.bounds, Game.player.bounds);
                }
                if (inLane) {
                    if (this.target == null) {
                        this.target = Game.player;
                        Game.player.flags |= 268435456;
                    }
                    if (!this.isBusy()) {
                        Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
                        this.centerBox(Game.frameRect[2], Game.frameRect[3] - 12);
                    }
                    dx = 0;
                    dy = this.posY - this.boundsHeight() - this.target.posY << 8;
                }
                if (!this.isBusy()) {
                    Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
                    this.centerBox(Game.frameRect[2], Game.frameRect[3] - 12);
                }
            }
            // The target moves by the same delta, then by the difference between the two 8.8
            // fractions, so both keep the same sub-unit offset.
            if (this.target != null) {
                if (this.target == Game.player) {
                    this.target.shift(dx, dy);
                    int dxDelta = this.velocity[4] - (this.posX << 8) - (this.target.velocity[4] - (this.target.posX << 8));
                    int ownY;
                    int otherY;
                    if (this.mode == 32) {
                        ownY = this.velocity[5] - (this.posY << 8);
                        otherY = this.target.velocity[5] - (this.target.posY << 8);
                    } else {
                        // Outside mode 32, the target's 8.8 y goes to this 8.8 y less the box
                        // height: it stands on the top.
                        ownY = this.velocity[5] - (this.boundsHeight() << 8);
                        otherY = this.target.velocity[5];
                    }
                    int dyDelta = ownY - otherY;
                    if (dxDelta != 0 || dyDelta != 0) {
                        this.target.shift(dxDelta, dyDelta);
                    }
                } else {
                    this.target.shift(dx, dy);
                    int dxDelta = this.velocity[4] - (this.posX << 8) - (this.target.velocity[4] - (this.target.posX << 8));
                    int dyDelta = this.velocity[5] - (this.posY << 8) - (this.target.velocity[5] - (this.target.posY << 8));
                    if (dxDelta != 0 || dyDelta != 0) {
                        this.target.shift(dxDelta, dyDelta);
                    }
                }
            }
        }
        // Mode dispatch; modes not listed only move.
        switch (this.mode) {
            case 0:
                this.updateFrame();
                break;
            case 2:
                this.updateByState();
                break;
            case 3:
                this.releaseIfActive();
                break;
            case 4:
                this.updateGrid();
                break;
            case 6:
                this.updateTableEnemy();
                break;
            case 8:
                this.tick();
                break;
            case 9:
                this.checkPlayerTouch();
                break;
            case 10:
                this.updateDecision();
                break;
            case 11:
                this.updateDoor();
                break;
            case 12:
                this.resumeIfActive();
                break;
            case 13:
                this.updateWaiting();
                break;
            case 14:
                this.updateByMode();
                break;
            case 24:
                this.updateBoss();
                break;
            case 25:
            case 26:
            case 27:
            case 29:
            case 37:
                this.updateBehavior();
                break;
            case 28:
                this.stepState();
                break;
            case 30:
                this.updateApproach();
                break;
            case 31:
                this.updateBlastTarget();
                break;
            case 32:
                this.updateCycle();
                break;
            case 33:
                this.updateTimedState();
                break;
            case 34:
                this.updateState();
                break;
            case 35:
                this.updateAiState();
                break;
            case 36:
                this.updateChargeState();
                break;
            default:
                break;
        }
        Sprite self;
        int bits;
        if (this.facingLeft) {
            self = this;
            bits = self.drawFlags | 1;
        } else {
            self = this;
            bits = self.drawFlags & ~1;
        }
        self.drawFlags = bits;
        // The carried target takes this facing, unless flag 0x4000000 is set or the ground probe
        // found no support, which mode 8 ignores.
        if (this.target != null && (this.mode == 8 || (brakeFlags & 1) == 0) && (this.flags & 67108864) == 0) {
            this.target.applyFacing(this.facingLeft);
        }
    }

    /**
     * Sets facing and the mirror bit together.
     */
    private void applyFacing(boolean left) {
        this.setFacing(left);
        Sprite self;
        int bits;
        if (left) {
            self = this;
            bits = self.drawFlags | 1;
        } else {
            self = this;
            bits = self.drawFlags & ~1;
        }
        self.drawFlags = bits;
    }

    /**
     * Action of the attached effect, or -1 with none.
     */
    private int parentIndex() {
        if (this.bonusTarget != null) {
            return this.bonusTarget.lastAction;
        }
        return -1;
    }

    // Keeps the attached effect chain following this sprite.
    private void updateChain(int level) {
        // level is the visibility from cooldown: above 1, and without flags 0x20010, the effect is
        // dropped. Otherwise param 10 names an effect to start with layer param 11, a freed effect
        // is dropped unless holding its last frame, and a live one follows this sprite unless
        // drawFlags 0x4000 pins it.
        if (level > 1 && (this.flags & 0x20010) == 0) {
            if (this.bonusTarget != null) {
                this.clearAction();
            }
        } else {
            int param;
            if ((param = this.getParam(10)) != -1 && this.bonusTarget == null && (this.flags & 0x80) != 0) {
                this.startAction(param, this.getParam(11), 0);
            } else if (this.bonusTarget != null && (this.bonusTarget.flags & 0x1000) != 0 && (this.bonusTarget.drawFlags & 0x80000) == 0) {
                this.clearAction();
            } else if (this.bonusTarget != null && (this.bonusTarget.drawFlags & 0x4000) == 0) {
                this.bonusTarget.posX = this.posX;
                this.bonusTarget.posY = this.posY;
                this.bonusTarget.setFacing(this.facingLeft);
            }
        }
        // The effect's own effect is moved too, down the chain.
        if (this.bonusTarget != null && this.bonusTarget.bonusTarget != null) {
            this.bonusTarget.updateChain(level);
        }
    }

    /**
     * Starts an effect from bank (10, 2) at this sprite's position.
     */
    final void startAction(int action, int layer, int spawnFlags) {
        this.showEffect(Game.getBank(10, 2), action, 0, this.posX, this.posY, layer, spawnFlags);
    }

    final void startActionAt(int action, int x, int y, int layer, int spawnFlags) {
        this.showEffect(Game.getBank(10, 2), action, 0, x, y, layer, spawnFlags);
    }

    /**
     * Replaces the attached effect unless canReplaceAction refuses. attachMode becomes the
     * effect's lastX, which the renderer uses as its palette.
     */
    final void showEffect(BitmapFont font, int action, int attachMode, int x, int y, int layer, int spawnFlags) {
        if (this.canReplaceAction()) {
            this.clearAction();
            this.bonusTarget = spawnSprite(font, action, x, y, layer, spawnFlags);
            this.bonusTarget.lastX = attachMode;
            this.bonusTarget.setFacing(this.facingLeft);
        }
    }

    final void clearAction() {
        if (this.bonusTarget != null) {
            this.bonusTarget.deactivate();
            this.bonusTarget = null;
        }
    }

    /**
     * Refuses only when the effect is protected (0x8000), not replaceable (0x200000) and not busy.
     */
    private boolean canReplaceAction() {
        if (this.bonusTarget == null) {
            return true;
        }
        if (!this.bonusTarget.isBusy() && (this.bonusTarget.drawFlags & 0x200000) == 0 && (this.bonusTarget.drawFlags & 0x8000) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Mode 31 waits in state 2 until an explosion box overlaps it, then becomes a one-shot effect
     * in mode 3, which removes it when the action ends.
     */
    private void updateBlastTarget() {
        switch (this.state) {
            case 0:
                this.state = 2;
                return;
            case 2:
                if (overlaps(blastBox, this.bounds)) {
                    this.startSprite(Game.getBank(11, 4), 14);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 24 boss cycle. States 2, 22, 19 and 6 chain timed attacks with a 100x30 hit box at
     * (-50, -30); a catch from the player leads to the tug meter of state 10, and state 1 ends the
     * tug.
     */
    private void updateBoss() {
        if (Game.isBlocked()) {
            return;
        }
        this.computeDrawBox(this.getState(2), this.getState(3), this.getState(0), this.getState(1));
        --this.timer;
        --this.countdown;
        switch (this.state) {
            case 0:
                this.actionFlags = 16777218;
                this.setAction(4);
                this.timer = 20;
                this.state = 2;
                break;
            // State 1 ends a tug: a full meter gives the player flag 4 and two markers over
            // children[0], an empty one gives flag 2 and sends children[0] to state 5 for 12
            // ticks.
            case 1:
                if (this.animFrames[3] >= 255) {
                    this.facingLeft = this.posX < Game.player.posX;
                    this.startWaiting(6);
                    Game.player.addFlags(4);
                    int tx = this.children[0].posX;
                    int ty = this.children[0].posY - 65;
                    BitmapFont font;
                    Game.loadFrameRect(font = Game.getBank(13, 2), 18, 0);
                    int half = Game.frameRect[2] >> 1;
                    this.children[0].children[1] = spawnSprite(font, 18, tx - half - 0, ty, 2);
                    this.children[0].children[2] = spawnSprite(font, 20, tx + half + 0, ty, 2);
                } else {
                    this.startWaiting(16);
                    Game.player.addFlags(2);
                    this.children[0].setAction(0);
                    this.children[0].timer = 12;
                    this.children[0].state = 5;
                }
                if (current != null) {
                    current.deactivate();
                    current = null;
                }
                break;
            case 2:
                if (this.timer <= 0) {
                    this.switchAnimation(12, 9, false);
                    this.setState(0, 100);
                    this.setState(1, 30);
                    this.setState(2, -50);
                    this.setState(3, -30);
                    this.timer = 8;
                    this.state = 22;
                }
                break;
            case 6:
                if (this.timer <= 0) {
                    this.state = 1;
                }
                this.checkCatch();
                break;
            // Tug meter: each key tick raises the rate by 4, idle ticks lower it by 1 once
            // idleCount reaches idleLimit, and the rate stays within -10 to 100. Meter 128 with
            // rates 4, 8 and 12 reaches 152; 255 wins and 0 loses.
            case 10:
                this.children[0].timer = 5;
                int[] anim;
                int slot;
                int newVal;
                if (Game.isKeyDown(65568)) {
                    Game.consumeInput();
                    idleCount = 0;
                    if (this.animFrames[3] <= 255) {
                        anim = this.animFrames;
                        slot = 4;
                        newVal = anim[slot] + 4;
                    } else {
                        anim = this.animFrames;
                        slot = 4;
                        newVal = 6;
                    }
                    anim[slot] = newVal;
                } else {
                    ++idleCount;
                    if (idleCount >= idleLimit) {
                        if (this.animFrames[3] <= 255) {
                            anim = this.animFrames;
                            slot = 4;
                            newVal = anim[slot] - 1;
                        } else {
                            anim = this.animFrames;
                            slot = 4;
                            newVal = 0;
                        }
                        anim[slot] = newVal;
                    }
                }
                this.animFrames[4] = Game.clamp(this.animFrames[4], -10, 100);
                this.animFrames[3] += this.animFrames[4];
                // Above 192 the rate decays on every idle tick, otherwise on every second one.
                idleLimit = this.animFrames[3] > 192 ? 1 : 2;
                if (this.animFrames[3] >= 255) {
                    this.state = 1;
                    this.children[0].addFlags(65536);
                    this.children[0].centerBox(104, 20);
                    break;
                } else if (this.animFrames[3] <= 0) {
                    this.state = 1;
                    break;
                } else {
                    break;
                }
            case 19:
                if (this.timer <= 0) {
                    this.switchAnimation(11, 3, false);
                    this.timer = 36;
                    this.state = 6;
                    int spare = 0;
                    if (isFlagClear(64) && this.children[0].tryUseItem(6)) {
                        setFlag(64);
                    }
                } else if (this.sharesBounds(Game.player)) {
                    Game.player.aimAt(this, 1, false);
                }
                this.checkCatch();
                break;
            case 22:
                if (this.timer <= 0) {
                    this.setAction(10);
                    this.timer = 10;
                    this.state = 19;
                } else if (this.sharesBounds(Game.player)) {
                    Game.player.aimAt(this, 1, false);
                }
                this.checkCatch();
                break;
            default:
                break;
        }
        // The boss always faces the player and its box follows the frame.
        this.facingLeft = this.posX < Game.player.posX;
        this.updateBounds();
    }

    /**
     * Sets bounds from the current frame box, mirrored for a left-facing sprite: frame x -10 and
     * width 30 give posX-20 to posX+10.
     */
    private void updateBounds() {
        if (this.sprite != null) {
            Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
            int x = Game.frameRect[0];
            if (this.facingLeft) {
                x = -(Game.frameRect[0] + Game.frameRect[2]);
            }
            this.bounds[0] = (short) (x + this.posX);
            this.bounds[1] = (short) (Game.frameRect[1] + this.posY);
            this.bounds[2] = (short) (this.bounds[0] + Game.frameRect[2]);
            this.bounds[3] = (short) (this.bounds[1] + Game.frameRect[3]);
        }
    }

    /**
     * With the player inside the hit box and facing this sprite, claims the tug (code 0) and shows
     * one prompt 65 above it.
     */
    private void checkCatch() {
        if (overlaps(Game.player.bounds, this.hitBox) && Game.player.facingLeft == this.posX - Game.player.posX < 0) {
            trackNearest(this, 0);
            if (current == null) {
                current = spawnSprite(Game.getBank(13, 2), 12, this.posX, this.posY - 65, 2);
            }
        }
    }

    /**
     * Starts the tug: state 10 with the meter at 128 and a zero rate.
     */
    private void enterChargeState() {
        this.state = 10;
        this.setAction(5);
        this.animFrames[3] = 128;
        this.animFrames[4] = 0;
        this.children[0].setAction(14);
    }

    /**
     * Returns null when bank (13, 2) is not loaded. The marker goes in group 12, one frame height
     * plus 5 below the screen top, and frees itself after lifetime ticks.
     */
    private static Sprite spawnAt(int x, int lifetime, boolean right) {
        BitmapFont font;
        if ((font = Game.getBank(13, 2)) == null) {
            return null;
        }
        Game.loadFrameRect(font, 0, 0);
        int y = Game.frameRect[3] + 5;
        int sx;
        // On the right side, x is made relative to cameraX - 120 and the marker gets flag 1024. On
        // the other side, y is offset by cameraY - 138.
        if (right) {
            sx = x - (Game.cameraX - 120);
            y += 43;
        } else {
            sx = x;
            y += Game.cameraY - 138;
        }
        Sprite marker = spawnSprite(font, 0, sx, y, 12, 0, 0);
        if (right) {
            marker.flags |= 1024;
        }
        marker.timer = lifetime;
        return marker;
    }

    private void advanceBy(int i) {
        if (i > 0) {
            this.startTimed(i);
        }
    }

    /**
     * The effect stays where it was spawned and holds its last frame (drawFlags 0x84000 has 0x4000
     * and 0x80000) and becomes this sprite's bonusTarget.
     */
    private Sprite spawnChild(int i, int i1, int i2) {
        this.startActionAt(i2, i, i1, 13, 540672);
        return this.bonusTarget;
    }

    /**
     * Next index, wrapping to the value in the first entry: length 4 and index 3 gives bytes[0].
     */
    private static int pickPattern(byte[] bytes, int index) {
        int length = bytes.length;
        byte first = bytes[0];
        if (++index >= length) {
            index = first;
        }
        return index;
    }

    private static int comboDamage() {
        if (checkpointIndex == 2) {
            return 3;
        }
        return 1;
    }

    /**
     * Push direction away from this sprite, reversed when the player has under 50 units to that
     * world edge: player at x 30 with the left edge at 0 is pushed right.
     */
    private int chooseDirection() {
        int dir = this.posX < Game.player.posX ? 1 : -1;
        int nearEdge = 0;
        int ax;
        int bx;
        if (dir == -1) {
            ax = Game.player.posX;
            bx = Game.worldBounds[0];
        } else {
            ax = Game.worldBounds[2];
            bx = Game.player.posX;
        }
        int gap;
        if ((gap = ax - bx) < 50) {
            dir = dir == -1 ? 1 : -1;
        }
        return dir;
    }

    /**
     * Knocks the player back: kind 0 is a push only, any other kind also costs health with 30
     * ticks of invulnerability, unless the player is already in state 10.
     */
    private void launch(int kind) {
        if (this.isOutOfHealth()) {
            return;
        }
        Sprite other;
        int dir;
        int speed;
        int accel;
        int maxSpeed;
        int turn;
        if (kind == 0) {
            other = Game.player;
            dir = this.chooseDirection();
            speed = 16;
            accel = 2048;
            maxSpeed = 3072;
            turn = 0;
        } else {
            sendPenalty(kind, 30);
            if (currentState == 10) {
                return;
            }
            other = Game.player;
            dir = this.chooseDirection();
            speed = 9;
            accel = 2048;
            maxSpeed = 4096;
            turn = 128;
        }
        other.launchSpin(dir, speed, accel, maxSpeed, turn, 512);
    }

    /**
     * Clears the hit count and any pending hit flags so old hits do not count in a new window.
     */
    private void resetCounters() {
        frameTicks = 0;
        this.consumeFlag(131072);
        this.consumeFlag(2097152);
        this.consumeFlag(1048576);
        this.consumeFlag(2048);
    }

    /**
     * Takes at most one hit per call. A combo hit (2048) deals comboDamage in any action; other
     * hits count only while the stand action lane plays. Running out of health plays action and
     * returns true; otherwise fireA (or fireB for a multi-damage hit) plays and returns to lane.
     */
    private boolean takeHit(int lane, int action, int fireA, int fireB) {
        int matched = this.lastAction == lane ? 1 : 0;
        int fired = 0;
        if (this.consumeFlag(2048)) {
            fired = comboDamage();
        } else if (this.consumeFlag(131072) && matched != 0) {
            Game.player.applyOffset(this.chooseDirection());
            fired = 1;
        } else if (this.consumeFlag(2097152) && matched != 0) {
            Game.player.applyOffset(this.chooseDirection());
            fired = 1;
        } else {
            Sprite other;
            int dir;
            int speed;
            if (this.consumeFlag(1048576) && matched != 0) {
                fired = 1;
                other = Game.player;
                dir = Game.player.facingLeft ? 1 : -1;
                speed = 16;
                other.launchSpin(dir, speed, 2048, 2560, 128, 512);
            } else if (this.consumeFlag(4194304) && matched != 0) {
                fired = 1;
                other = Game.player;
                dir = Game.player.facingLeft ? 1 : -1;
                speed = 16;
                other.launchSpin(dir, speed, 2048, 2560, 128, 512);
            }
        }
        if (fired > 0) {
            this.facingLeft = this.posX < Game.player.posX;
            frameTicks += fired;
            if (this.reduceHealth(fired)) {
                this.clearAction();
                this.setAction(action);
                this.state = 1;
                return true;
            }
            int next = fireA;
            if (fired > 1) {
                next = fireB;
            }
            this.switchAnimation(next, lane, false);
        }
        return false;
    }

    /**
     * Marks the boss dead: shared flag 32 makes updateByState remove runtime pickups, and state 30
     * stops updateAiState and updateTableEnemy.
     */
    private void enterDeadState() {
        this.addSharedFlag(32);
        this.clearAction();
        Game.refresh();
        this.clearMotion();
        this.state = 30;
    }

    /**
     * Mode 30: drops in 150 above and 35 beside children[0], stuns on landing, then shows a count
     * icon and leaves after 96 ticks and its exit action.
     */
    private void updateApproach() {
        this.computeDrawBox(this.getState(2), this.getState(3), this.getState(0), this.getState(1));
        --this.timer;
        Sprite self;
        int next;
        switch (this.state) {
            case 0:
                if (this.children != null && this.children[0] != null) {
                    this.actionFlags = 16777219;
                    int dirX = Game.cameraX < this.children[0].posX ? -1 : 1;
                    this.setPositionFixed(this.children[0].posX + dirX * 35 << 8, this.children[0].posY - 150 << 8);
                    this.facingLeft = this.posX > this.children[0].posX;
                    this.clearMotion();
                    this.switchAnimation(0, 2, false);
                    if (isFlagClear(1)) {
                        setFlag(1);
                        this.children[0].tryUseItem(8);
                    } else if (isFlagClear(4)) {
                        setFlag(4);
                        this.children[0].tryUseItem(10);
                    }
                    self = this;
                    next = 9;
                    break;
                } else {
                    this.flags |= 0;
                    return;
                }
            case 4:
                if (this.timer < 0) {
                    this.setAction(1);
                    if (this.children[1] != null) {
                        this.children[1].deactivate();
                    }
                    self = this;
                    next = 12;
                    break;
                } else {
                    return;
                }
            case 6:
                if (!Game.isBlocked() && this.isFinished()) {
                    this.children[0].resetCounters();
                    this.setAction(2);
                    this.timer = 96;
                    this.children[0].runAction(1, 40, 0);
                    if (isFlagClear(8)) {
                        setFlag(8);
                        Game.queueEvent(19, 36, 2);
                    }
                    BitmapFont font;
                    Game.loadFrameRect(font = Game.getBank(0, 6), 5, 0);
                    this.children[1] = spawnSprite(font, 5, 214 - (Game.frameRect[2] >> 1), 67 + Game.frameRect[3] - 1, 12, 655360);
                    self = this;
                    next = 4;
                    break;
                } else {
                    return;
                }
            case 9:
                if (!Game.isBlocked() && this.isBoosting()) {
                    this.clearMotion();
                    this.children[0].facingLeft = this.posX > this.children[0].posX;
                    if (isFlagClear(2)) {
                        setFlag(2);
                        this.children[0].tryUseItem(9);
                    }
                    if (this.sharesBounds(Game.player)) {
                        this.launch(0);
                    }
                    this.actionFlags = 16777223;
                    this.state = 6;
                    this.addSharedFlag(32);
                    this.children[0].addFlags(65536);
                    return;
                } else {
                    return;
                }
            case 12:
                if (this.isFinished()) {
                    this.flags &= ~160;
                    this.state = 1;
                    return;
                }
                return;
            default:
                return;
        }
        self.state = next;
    }

    /**
     * Costs health and knocks the player away from other.
     */
    private static void sendPenaltyTo(Sprite other, int kind) {
        sendPenalty(kind, 30);
        int dirX = Game.player.posX < other.posX ? -1 : 1;
        Game.player.launchSpin(dirX, 9, 2048, 4096, 128, 512);
    }


    /**
     * High byte from the tag, low 24 bits from the value; setTint makes it.
     */
    public int tint;
    private int auxCounter;
    /**
     * Per-sprite event bits. updateTableEnemy resets them to 1 at the end of each of its updates
     * and rebuilds its condition bits, so bits added by others between updates are seen once. For
     * pooled effects they go to globalBits on deactivate.
     */
    public int stateFlags = 1;
    /**
     * Shared event bits set by addSharedFlag: 1 after a ground pound, 2 after the player's death,
     * 32 after a boss death.
     */
    static int frameCount;
    public int layer;
    static int[] jumpCurve;
    static boolean inputLocked;
    static int lastModeG = -1;
    private static int spawnCount;
    private static int spawnTotal;
    private static Sprite attacker;
    private static Sprite linked;
    /**
     * Number of created pool slots; all pool loops stop here.
     */
    private static int poolCount = 0;
    private static int poolIndex;
    private static int keyCount = 0;
    private static int maxActive = 3;
    private static int tickCount = 0;
    static short[] shapeData;
    static byte[] tileData;
    /**
     * Area rectangle filled by loadArea.
     */
    public static short[] scratch2 = new short[4];
    /**
     * Last shape loaded: [0] x, [1] y, [2] key of the next shape, [3] height, [4] wait in
     * milliseconds.
     */
    private static int[] layout = new int[5];
    /**
     * Base action of each player state, read by lookupGroup.
     */
    static int[] groupTable = {0, 2, 10, 6, 12, 5, 2, 19, 15, 9, 16, -1, 22, -1, 36, 35, 38, 2};

    /**
     * Thrown and dropped objects (modes 25, 26, 27, 29 and 37). Being clamped at the world edge
     * (stateFlags 16) turns the object into a one-shot effect.
     */
    private void updateBehavior() {
        if (hasFlag(16)) {
            sprite = Game.getBank(10, 2);
            startWaiting(7);
            return;
        }
        if (Game.isPaused()) {
            return;
        }
        computeDrawBox(getState(2), getState(3), getState(0), getState(1));
        timer--;
        switch (state) {
            case 0:
                actionFlags |= 0x1000000;
                actionFlags |= 2;
                clampSpeed(-25600, 25600);
                limitVelocityY(-25600, 25600);
                if (this.mode == 25) {
                    // ballistic throw that lands on the player
                    int flightTime = (1536 + Game.isqrt(-1536 * -1536 - 512 * (this.velocity[5] - Game.player.velocity[5])) + 128 << 8) / 256;
                    // The target distance is limited to 160 units (40960 in 8.8) and spread over
                    // the flight time.
                    int distance = Game.clamp(Game.player.velocity[4] - this.velocity[4], -40960, 40960);
                    this.velocity[2] = (distance << 8) / flightTime;
                    this.velocity[3] = -1536;
                    if (facingLeft != Game.player.posX > posX) {
                        this.velocity[2] = -this.velocity[2];
                    }
                    this.velocity[1] = 256;
                    setState(4, 0);
                    timer = 30;
                    state = 6;
                    return;
                }
                // Mode 37 shots run a pattern of (delay, flags, vx, vy if flag bit 1) entries.
                // children[0] owns the pattern: animFrames[5] is the pattern index and [6] the
                // live shot count. Each shot spawns the next one as a kind-69 follower starting at
                // the following entry.
                if (this.mode == 37) {
                    actionFlags |= 4;
                    int patternIndex = children[0].animFrames[5];
                    children[0].animFrames[6]++;
                    int stageIndex = Game.tick - 1;
                    // Only the first shot (countdown 0) picks the next pattern; followers keep the
                    // owner's index.
                    if (countdown == 0) {
                        patternIndex = pickPattern(Game.stagePatterns[stageIndex], patternIndex);
                        children[0].animFrames[5] = patternIndex;
                    }
                    short[] pattern = Game.patterns[Game.stagePatterns[stageIndex][patternIndex]];
                    timer = pattern[countdown++];
                    int next = countdown + 2;
                    if ((pattern[countdown] & 1) != 0) {
                        next++;
                    }
                    if (pattern[next] > 0) {
                        Sprite follower;
                        (follower = spawn(69, posX, posY)).children[0] = children[0];
                        follower.countdown = next;
                    }
                    state = 4;
                    return;
                }
                // Mode 27 drops straight down (speed 1152, gravity 89), with a top-of-screen
                // marker for 24 ticks and a shadow effect on the floor below.
                if (this.mode == 27) {
                    this.velocity[2] = 0;
                    this.velocity[3] = 1152;
                    this.velocity[1] = 89;
                    setState(4, 0);
                    int floorY = findFreeRow(posX, posY, 8);
                    spawnAt(posX, 24, false);
                    setAction(0);
                    spawnChild(posX, floorY, 20);
                    state = 6;
                    return;
                }
                if (this.mode == 26) {
                    // Like mode 25 but launched at 2560 with 60 more units (15360) of drop in the
                    // time formula.
                    int flightTime = (2560 + Game.isqrt(-2560 * -2560 - 512 * (this.velocity[5] - Game.player.velocity[5] + 15360)) << 8) / 256;
                    int distance = Game.clamp(Game.player.velocity[4] - this.velocity[4], -40960, 40960);
                    this.velocity[2] = (distance << 8) / flightTime;
                    this.velocity[3] = -2560;
                    if (facingLeft != Game.player.posX > posX) {
                        this.velocity[2] = -this.velocity[2];
                    }
                    this.velocity[0] = 0;
                    this.velocity[1] = 256;
                    state = 6;
                    return;
                }
                state = 2;
                return;
            case 1:
                // A removed shot lowers the owner's live count; the last one raises flag 0x80000
                // on the owner.
                if (children != null && children[0] != null && --children[0].animFrames[6] == 0) {
                    children[0].addFlags(524288);
                }
                Game.remove(this);
                break;
            case 2:
                return;
            // After its delay the shot leaves from the owner: rolled from its feet with x speed
            // only, or thrown from 47 above with gravity, always toward the player.
            case 4:
                if (timer <= 0) {
                    int patternIndex = children[0].animFrames[5];
                    short[] pattern = Game.patterns[Game.stagePatterns[Game.tick - 1][patternIndex]];
                    if ((pattern[countdown] & 1) == 0) {
                        setPositionFixed(children[0].posX << 8, children[0].posY << 8);
                        this.velocity[2] = pattern[countdown + 1];
                        this.velocity[3] = 0;
                        this.velocity[1] = 0;
                    } else {
                        setPositionFixed(children[0].posX << 8, children[0].posY - 47 << 8);
                        this.velocity[2] = pattern[countdown + 1];
                        this.velocity[3] = pattern[countdown + 2];
                        this.velocity[1] = 256;
                    }
                    this.velocity[2] = Math.abs(this.velocity[2]) * (posX < Game.player.posX ? 1 : -1);
                    flags |= 0x80;
                    setAction(13);
                    state = 6;
                    return;
                }
                break;
            case 5:
                this.velocity[0] = 1024;
                this.velocity[1] = -2048;
                clampSpeed(0, 3072);
                limitVelocityY(-6144, 0);
                return;
            case 6:
                if (this.mode == 25) {
                    if (timer < 0) {
                        state = 11;
                        clearMotion();
                        return;
                    }
                    if (!isInvulnerable() && overlaps(Game.player.bounds, bounds)) {
                        state = 11;
                        Game.player.aimAt(this, 1, false);
                        setState(4, 1);
                        clearMotion();
                        return;
                    }
                    if (isBoosting()) {
                        // The sprite keeps bouncing only while both components are at least 768.
                        // Each bounce keeps 204/256 of x and reverses y at half. For example, y
                        // 1536 becomes -768, which bounces once more, then 384 ends it through
                        // clearMotion.
                        if (Math.abs(this.velocity[2]) >= 768 && Math.abs(this.velocity[3]) >= 768) {
                            this.velocity[2] = this.velocity[2] * 204 >> 8;
                            this.velocity[3] = -(this.velocity[3] * 128 >> 8);
                            return;
                        }
                        clearMotion();
                        return;
                    }
                    break;
                }
                if (this.mode == 37) {
                    // The shot leaves the screen on the side away from the owner.
                    int offset = posX - Game.cameraX;
                    boolean outOfView;
                    if (children[0].posX > Game.player.posX) {
                        outOfView = offset < -120;
                    } else {
                        outOfView = offset > 120;
                    }
                    boolean stopped = false;
                    boolean hitPlayer = false;
                    if (hasFlag(2048)) {
                        stopped = true;
                    }
                    if (outOfView) {
                        state = 1;
                    } else if (!sharesHitBox(Game.player) && (stateFlags & 4) == 0 && (stateFlags & 8) == 0) {
                        // A landing shot keeps its x speed (256/256) and reverses y in full; under
                        // 768 the y speed is dropped instead.
                        if (isBoosting()) {
                            if (Math.abs(this.velocity[3]) < 768) {
                                this.velocity[3] = 0;
                            }
                            this.velocity[2] = this.velocity[2] * 256 >> 8;
                            this.velocity[3] = -(this.velocity[3] * 256 >> 8);
                        }
                    } else {
                        clearMotion();
                        stopped = true;
                        if ((stateFlags & 8) != 0) {
                            runAction(1, 25, 0);
                        } else if (!isAttacking() || Game.player.facingLeft != posX < Game.player.posX) {
                            hitPlayer = true;
                            Game.player.aimAt(this, 1, false);
                        }
                    }
                    // A stopped shot falls straight down and ends in state 11; flag bit 2 in the
                    // pattern entry spawns a kind-8 spark unless it hit the player.
                    if (stopped) {
                        if (posX > Game.player.posX) {
                            clampSpeed(0, 0);
                        }
                        this.velocity[3] = 2048;
                        limitVelocityY(0, 2048);
                        state = 11;
                        if (!hitPlayer) {
                            int patternIndex = children[0].animFrames[5];
                            short[] pattern = Game.patterns[Game.stagePatterns[Game.tick - 1][patternIndex]];
                            if ((pattern[countdown] & 2) != 0) {
                                Sprite spark;
                                (spark = spawn(8, posX, posY)).ensureVelocity();
                                spark.actionFlags = 16777217;
                            }
                        }
                    }
                    // A flying shot offers itself as a combo target.
                    if (state == 6 && leader != this) {
                        attackIfInRange();
                    }
                    return;
                }
                if (this.mode == 27) {
                    if (overlaps(Game.player.bounds, bounds)) {
                        clearAction();
                        state = 1;
                        Game.player.aimAt(this, 1, false);
                        resetSearch();
                        return;
                    }
                    if (isBoosting()) {
                        clearAction();
                        clearMotion();
                        state = 11;
                        return;
                    }
                    break;
                }
                if (this.mode == 26) {
                    if (overlaps(Game.player.bounds, bounds)) {
                        state = 1;
                        Game.player.aimAt(this, 1, false);
                        return;
                    }
                    if (isBoosting()) {
                        state = 1;
                        return;
                    }
                    break;
                }
                // Other modes end their round on landing; it counts as the player's when the
                // player threw it.
                if (isBoosting()) {
                    endRound(attacker == Game.player);
                    return;
                }
                break;
            case 11:
                // A landed mode-37 shot plays action 14 and leaves; other modes but 25 and 27
                // explode, copying the box to blastBox and hurting an overlapping player once.
                if (this.mode != 25 && this.mode != 27) {
                    if (this.mode == 37) {
                        if (isBoosting()) {
                            clearMotion();
                        }
                        if (lastAction != 14) {
                            setAction(14);
                        } else if (isFinished()) {
                            flags &= ~0x80;
                            state = 1;
                        }
                    } else {
                        clearMotion();
                        if (lastAction != 2) {
                            copyBounds(bounds, blastBox);
                            if (overlaps(Game.player.bounds, bounds)) {
                                Game.player.startHurt(5120, 0, 1, false);
                            }
                        }
                        if (isFinished()) {
                            state = 1;
                        }
                    }
                } else {
                    // Modes 25 and 27 lie on the ground and hurt the player once (getState(4)
                    // records it), play actions 25 and 26, then leave; a mode-27 drop also spawns
                    // a pickup while the boss counter is below 3.
                    if (!isInvulnerable() && overlaps(Game.player.bounds, hitBox) && getState(4) == 0 && lastAction != 26) {
                        Game.player.aimAt(this, 1, false);
                        setState(4, 1);
                    }
                    if (lastAction == 25) {
                        if (isFinished()) {
                            setAction(26);
                            if (this.mode == 27 && animFrames[6] == 1 && Game.bonusTarget.animFrames[29] < 3) {
                                Game.bonusTarget.animFrames[29]++;
                                spawn(8, posX, posY);
                            }
                        }
                    } else if (lastAction == 26) {
                        if (isFinished()) {
                            Game.remove(this);
                        }
                    } else {
                        sprite = Game.getBank(10, 2);
                        setAction(25);
                    }
                }
                actionFlags &= ~4;
                return;
            default:
                break;
        }
    }

    /**
     * Ends a thrown object. In its first action a player's hit removes it and otherwise it
     * explodes (action 2); later ones turn into effect action 8.
     */
    private void endRound(boolean byPlayer) {
        clearAction();
        boolean firstStage = lastAction == 1;
        state = 11;
        if (firstStage) {
            if (byPlayer) {
                state = 1;
            } else {
                setAction(2);
            }
            if (linked != null) {
                linked.addFlags(65536);
            }
        } else {
            sprite = Game.getBank(10, 2);
            setAction(8);
            Game.playSound(13);
        }
        if (byPlayer) {
            Game.player.aimAt(this, 1, true);
        }
        flags &= ~0x800;
    }

    /**
     * startMove's arguments are, in order, the moveToward target x, target y, speed and limit.
     * State 0 runs first so the speed windows are set before moving.
     */
    private void startMove(int times, int armSx, int armSy, int dirF) {
        if (state == 0) {
            updateBehavior();
        }
        clearMotion();
        state = 6;
        moveToward(times, armSx, armSy, dirF);
    }

    /**
     * Offers this sprite as a combo target (code 1) while its box overlaps the player's hit box.
     */
    private void attackIfInRange() {
        if (Game.player.hitBox != null && overlaps(bounds, Game.player.hitBox)) {
            trackNearest(this, 1);
        }
    }

    /**
     * Packs each point of the shape chain from extra short 0 as x << 16 + y into animFrames[12..]
     * and the count into [9]; kind 66's 31 entries leave room for 18 points.
     */
    private void buildWaypoints() {
        selectShape(findShapeKey(getState(0)));
        int count = 0;
        int nextKey;
        do {
            loadShape(animFrame);
            animFrames[12 + count] = (layout[0] << 16) + layout[1];
            count++;
            if ((nextKey = findShapeKey(layout[2])) != -1) {
                selectShape(nextKey);
            }
        } while (nextKey != -1);
        animFrames[9] = count;
    }

    /**
     * animFrames[30] keeps the start value, so updateAiState can measure elapsed ticks as
     * animFrames[30] - timer.
     */
    private void setTimer(int ticks) {
        this.timer = ticks;
        animFrames[30] = ticks;
    }

    /**
     * Opens a 60-tick window in which the boss can be hit.
     */
    private void resetCooldown() {
        timer = 60;
        resetCounters();
        switchAnimation(6, 7, false);
        startAction(12, 11, 57344);
    }

    /**
     * Mode 35, kind 66 boss: walks a waypoint path between two anchors, dodges, throws through its
     * helpers and is open to hits after landing.
     */
    private void updateAiState() {
        if (state != 30 && !Game.isPaused()) {
            timer--;
            countdown--;
            // 0 while near the left anchor, 1 otherwise
            int side = Math.abs(posX - animFrames[5]) < 227 ? 0 : 1;
            attackIfInRange();
            switch (state) {
                case 0:
                    {
                        // First update: registers as Game.bonusTarget, turns the id in extra short
                        // 5 into an index and spawns the two helpers from extra shorts 6 and 7,
                        // linked back through their children[0].
                        Game.bonusTarget = this;
                        actionFlags = 16777222;
                        clearMotion();
                        animFrames[28] = 0;
                        buildWaypoints();
                        for (int index = 5; index <= 5; index++) {
                            int slot;
                            if ((slot = Game.lookupIndex(getState(5))) != -1) {
                                setState(5, slot);
                            }
                        }
                        if (children[0] == null) {
                            animFrames[5] = posX - 455;
                            animFrames[6] = posX;
                            children[0] = Game.spawnSprite(getState(6));
                            children[1] = Game.spawnSprite(getState(7));
                            children[0].actionFlags = 4;
                            children[1].actionFlags = 4;
                            children[0].flags |= 0xa0000;
                            children[1].flags |= 0xa0000;
                            children[0].animFrames[5] = children[1].animFrames[5] = animFrames[5];
                            children[0].animFrames[6] = children[1].animFrames[6] = animFrames[6];
                            children[0].children[0] = this;
                            children[1].children[0] = this;
                            children[0].facingLeft = true;
                        }
                        flags |= 0x20000;
                        countdown = 60;
                        setTimer(6);
                        setAction(0);
                        state = 4;
                        return;
                    }
                case 1:
                    if (isFinished()) {
                        enterDeadState();
                        setPositionFixed(-256, -256);
                        return;
                    }
                    break;
                case 3:
                    {
                        // Moves until both axes reach the 8.8 target in animFrames[0..1]. A
                        // waypoint walk continues at once; at an end the boss faces the other side
                        // and sets the wait before its next attack.
                        boolean xReached = clampX(animFrames[0], false);
                        boolean yReached = clampY(animFrames[1], false);
                        if (xReached && yReached) {
                            clearMotion();
                            if (nextState == 29) {
                                state = nextState;
                                updateAiState();
                                return;
                            }
                            actionFlags &= ~0x40;
                            setAction(0);
                            facingLeft = side == 0;
                            if (countdown > -10000) {
                                if (animFrames[27]-- > 0) {
                                    countdown = -10000;
                                } else if (animFrames[28] == 0) {
                                    countdown = 60;
                                } else {
                                    countdown = 36;
                                }
                            }
                            setTimer(1000);
                            timer = 6;
                            state = nextState;
                            return;
                        }
                        break;
                    }
                case 4:
                    // At the left anchor it uses item 5 once, then acts like the right side.
                    if (isFlagClear(256) && side == 0) {
                        if (countdown <= 0) {
                            setFlag(256);
                            tryUseItem(5);
                            countdown = 60;
                            setTimer(18);
                            return;
                        }
                        if (canDodge()) {
                            setAction(4);
                            state = 23;
                            return;
                        }
                        break;
                    }
                    // With the player within 227 it leaves for the path (action 3, state 22); a
                    // countdown past -10000 with 18 ticks gone also signals the helper on its
                    // side.
                    if (countdown <= 0 && Math.abs(posX - Game.player.posX) < 227) {
                        if (countdown < -10000 && animFrames[30] - timer >= 18) {
                            children[side].addFlags(8);
                        }
                        setAction(3);
                        state = 22;
                        return;
                    }
                    if (canDodge()) {
                        setAction(4);
                        state = 23;
                        return;
                    }
                    if (timer <= 0) {
                        setAction(1);
                        state = 24;
                        return;
                    }
                    break;
                // A dodge jump lands here, then enters the hit window (21) or stands.
                case 9:
                    if (isBoosting()) {
                        clearMotion();
                        if (nextState == 21) {
                            resetCooldown();
                        } else {
                            setAction(0);
                            facingLeft = side == 0;
                        }
                        state = nextState;
                        return;
                    }
                    break;
                case 21:
                    // Takes up to 3 hits; when health runs out both helpers stop being drawable
                    // and movable.
                    if (frameTicks <= 2) {
                        if (takeHit(7, 8, 9, 9)) {
                            resetSearch();
                            children[0].flags &= ~0xa0;
                            children[1].flags &= ~0xa0;
                            return;
                        }
                    } else {
                        timer = 0;
                    }
                    if (timer > 0) {
                        attackIfInRange();
                    }
                    // Window over: walks the path back from the far end toward the other side.
                    if (timer <= 0) {
                        countdown = -10000;
                        actionFlags |= 0x40;
                        facingLeft = side != 1;
                        switchAnimation(3, 2, false);
                        clearAction();
                        animFrames[11] = side == 1 ? -1 : 1;
                        animFrames[10] = animFrames[11] == -1 ? animFrames[9] - 4 : 3;
                        int pointX = animFrames[12 + animFrames[10]] >> 16;
                        int pointY = animFrames[12 + animFrames[10]] & 0xffff;
                        int targetX = pointX - (animFrames[11] == -1 ? 1 : -1) * -18;
                        int targetY = pointY - -83;
                        animFrames[0] = targetX << 8;
                        animFrames[1] = targetY << 8;
                        nextState = 29;
                        state = 3;
                        return;
                    }
                    if (bonusTarget == null) {
                        startAction(10, 11, 0);
                        return;
                    }
                    break;
                case 22:
                    // Reappears at the path's first point on its side and starts walking it.
                    if (isFinished()) {
                        animFrames[11] = side == 1 ? -1 : 1;
                        animFrames[10] = animFrames[11] == -1 ? 0 : animFrames[9] - 1;
                        int pointX = animFrames[12 + animFrames[10]] >> 16;
                        int pointY = animFrames[12 + animFrames[10]] & 0xffff;
                        setPositionFixed(pointX - (animFrames[11] == -1 ? 1 : -1) * -18 << 8, pointY - -83 << 8);
                        clearMotion();
                        clampSpeed(-10000, 10000);
                        limitVelocityY(-10000, 10000);
                        setAction(2);
                        countdown = 0;
                        state = 29;
                        actionFlags |= 0x40;
                        return;
                    }
                    break;
                case 23:
                    // Dodges away from the player: 9 units per tick sideways and 6 up with gravity
                    // 256; [28] counts dodges and [27] keeps at most 3.
                    if (isFinished()) {
                        velocity[2] = side == 0 ? 2304 : -2304;
                        velocity[3] = -1536;
                        velocity[0] = 0;
                        velocity[1] = 256;
                        clampSpeed(-10000, 10000);
                        limitVelocityY(-10000, 10000);
                        setAction(5);
                        animFrames[28]++;
                        animFrames[27] = animFrames[28] < 4 ? animFrames[28] : 3;
                        nextState = 21;
                        state = 9;
                        return;
                    }
                    break;
                case 24:
                    if (canDodge()) {
                        setAction(4);
                        state = 23;
                        return;
                    }
                    if (isFinished()) {
                        setAction(0);
                        children[side].addFlags(8);
                        setTimer(18);
                        state = 4;
                        return;
                    }
                    break;
                case 29:
                    {
                        // step to the next waypoint, or back to the anchor at either end
                        animFrames[10] += animFrames[11] == -1 ? 1 : -1;
                        int pointX;
                        int pointY;
                        int steps;
                        if (animFrames[10] != animFrames[9] && animFrames[10] != -1) {
                            int direction = animFrames[11] == -1 ? 1 : -1;
                            pointX = (animFrames[12 + animFrames[10]] >> 16) - direction * -18;
                            pointY = (animFrames[12 + animFrames[10]] & 0xffff) - -83;
                            // The step count is 1 for every 13 units of horizontal distance, for
                            // example 130 units gives 10 steps, and at least 1.
                            steps = Math.max(1, Math.abs((animFrames[12 + animFrames[10]] >> 16) - posX) / 13);
                            nextState = 29;
                        } else {
                            pointX = side == 0 ? children[0].posX - 28 : children[1].posX + 28;
                            pointY = children[0].posY;
                            steps = 1;
                            nextState = 4;
                        }
                        animFrames[0] = pointX << 8;
                        animFrames[1] = pointY << 8;
                        // The 8.8 distance divided by the step count gives the per-tick speed, and
                        // clampX/clampY in state 3 stop exactly on the point.
                        velocity[2] = (animFrames[0] - velocity[4]) / steps;
                        velocity[3] = (animFrames[1] - velocity[5]) / steps;
                        state = 3;
                        return;
                    }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Only during the player's dash, within 103 units with the player facing the anchor side; flag
     * 256 then blocks the one-time item of state 4.
     */
    private boolean canDodge() {
        if (currentState == 5) {
            int distance = Math.abs(Game.player.posX - posX);
            boolean nearLeft = Math.abs(posX - animFrames[5]) < 227;
            if (distance < 103 && Game.player.facingLeft == nearLeft) {
                setFlag(256);
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 36 rains blocks. State 0 bounds its box on the area found by extra short 0, state 4
     * waits for stateFlags 8, and state 20 spawns the blocks after 16 ticks.
     */
    private void updateChargeState() {
        timer--;
        countdown--;
        switch (state) {
            case 0:
                {
                    setAction(10);
                    state = 4;
                    loadArea(findPath(getState(0)));
                    // These two lines turn scratch2 from x, y, width, height into left, top,
                    // right, bottom.
                    scratch2[2] = (short) (scratch2[0] + scratch2[2]);
                    scratch2[3] = (short) (scratch2[1] + scratch2[3]);
                    if (posX < scratch2[0]) {
                        bounds[2] = scratch2[0];
                        return;
                    }
                    bounds[0] = scratch2[2];
                    return;
                }
            case 4:
                if ((stateFlags & 8) != 0) {
                    stateFlags &= ~8;
                    switchAnimation(11, 10, false);
                    timer = 16;
                    state = 20;
                    return;
                }
                break;
            case 20:
                if (timer <= 0) {
                    // At most Game.maxSlots blocks; the first is at offset 0 and each next one 55
                    // plus a random amount within maxSpace further, then the whole row is shifted
                    // randomly within the span.
                    int count = children[0].animFrames[28] + 3 < Game.maxSlots[Game.tick - 1] ? children[0].animFrames[28] + 3 : Game.maxSlots[Game.tick - 1];
                    int left = animFrames[5] + 28 + 37;
                    int right = animFrames[6] - 28 - 37;
                    boolean special = Game.randomInt(100) < Game.chanceTable[Game.tick - 1];
                    int pick = Game.randomInt(count);
                    int maxSpace = (right - left) / (count - 1);
                    int[] offsets;
                    (offsets = new int[count])[0] = 0;
                    for (int index = 1; index < count; index++) {
                        offsets[index] = offsets[index - 1] + 55 + Game.randomInt(maxSpace - 55);
                    }
                    int startX = left + Game.randomInt(right - left - offsets[count - 1]);
                    for (int index = 0; index < count; index++) {
                        Sprite block = spawn(67, offsets[index] + startX, posY - 50 - Game.randomInt(50));
                        block.flags |= 0x20000;
                        // With the level's chance, one random block is marked special.
                        block.animFrames[6] = special && index == pick ? 1 : 0;
                    }
                    state = 4;
                    return;
                }
                if (timer == 8) {
                    int actionMask = 57344;
                    if (facingLeft) {
                        actionMask |= 1;
                    }
                    startActionAt(36, posX, posY, 11, actionMask);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The player saves the floor point below as the place to resume.
     */
    private void tryRespawn() {
        if (mode == 0) {
            int floorY = findFreeRow(posX, posY, 8);
            saveFrame(posX, floorY, 0);
        }
    }

    final void finishFrame() {
        tryRespawn();
        Game.flushAll();
        Game.refresh();
        Game.updateAll();
    }

    private void resetToIdle() {
        setAction(1);
        state = 6;
    }

    /**
     * Example: setTint(0x2000000, 5) gives 0x2000005.
     */
    final void setTint(int high, int low) {
        tint = high & ~0xffffff | low & 0xffffff;
    }

    final boolean isSpecialReady() {
        if (mode == 2) {
            if (getParam(12) == 5) {
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * Collects the stateFlags bits of freed effects.
     */
    static int globalBits = 0;
    /**
     * Ticks until updateFrame kills the player; -1 when not counting.
     */
    static int deathCountdown = -1;
    static int lastCheckpoint = -1;
    static boolean debugMode = false;
    int spawnSide;
    /**
     * Key of each path stored by addPath.
     */
    private static int[] keyTimes = new int[64];
    private static int shapeCount;

    /**
     * Mode 13 checkpoint: already taken (slot value 2) it idles; otherwise touching it takes it,
     * saves the resume point and shows an effect. Flag 0x40000 makes its box span the whole screen
     * height.
     */
    private void updateWaiting() {
        switch (state) {
        case 0:
            if (Game.readBits(shieldLevel, 15) == 2) {
                resetToIdle();
            } else {
                state = 2;
            }
            if ((flags & 0x40000) != 0) {
                bounds[1] = 0;
                bounds[3] = (short) Game.screenHeight;
            }
            break;

        case 2:
            if (overlaps(bounds, Game.player.bounds)) {
                if (Game.readBits(shieldLevel, 15) != 2) {
                    Game.delay = 48;
                }
                Game.updateSlot(shieldLevel, 2, true);
                resetToIdle();
                Game.player.finishFrame();
                Game.trigger(14);
                Game.player.showEffect(Game.getBank(14, 2), 0, 0, Game.player.posX, Game.player.posY, 11, 640 * 64);
            }
            break;
        }
    }

    /**
     * Player tick (mode 0): timers, a 66x63 hit box on its facing side, power countdown,
     * animation, death checks, the tile under the feet, then the current physics state through
     * advanceFrame.
     */
    private void updateFrame() {
        frameCount = 0;
        timer--;
        Game.tickClock();
        computeDrawBoxCentered(66, 63, 0);
        if (hasPower()) {
            runBonusStep();
        }
        runFrameStep();
        if (deathCountdown > 0) {
            deathCountdown--;
            if (deathCountdown == 0) {
                killIfAlive();
                return;
            }
        }
        // Health at 0 starts death, except in the hurt, knocked-back and queued-action states.
        if (currentState != 9 && currentState != 10 && currentState != 18 && Game.getStat(3) <= 0) {
            startDeath();
            return;
        }
        if (!Game.isPaused()) {
            int v = cellOf(0, 2);
            int v2;
            // cells 15 and 16 start or end the run
            if (((v2 = (1 << v)) & 0x18000) != 0) {
                if (v == 15) {
                    int previousAction = lastAction;
                    Game.consumeInput();
                    tryStart();
                    if (previousAction == 19 || previousAction == 35) {
                        setAction(previousAction);
                    }
                    deathCountdown = 6;
                    return;
                }
                if (v == 16) {
                    killIfAlive();
                }
                return;
            }
            // Tile 17 under the feet hurts unless invulnerable.
            if ((v2 & 0x20000) != 0 && !isInvulnerable()) {
                startHurt(0, 0, 1, true);
            }
            if (!isInWater()) {
                // 0x3e00 covers cells 9 through 13. The player only enters the water while
                // velocity[3] is not negative.
                if ((1 << cellOf(0, 1) & 0x3e00) != 0 && velocity[3] >= 0) {
                    enterWater();
                    return;
                }
                int p;
                // Slopes: codes 196611 and 196612 start sliding with speeds 5120 or 3840 and mask
                // the input pointing uphill; gentle slope codes may turn the player.
                if ((p = classifyPosition()) != 196611 && p != 196612) {
                    if ((p == 65537 || p == 196610) && p != 0 && Game.mirrored == facingLeft && tryTurn(true, Game.mirrored)) {
                        return;
                    }
                } else {
                    if (pendingDy == 0 && currentState != 8 && currentState != 3 && currentState != 18 && currentState != 10 && currentState != 9) {
                        if (p == 196611) {
                            params[0] = 64;
                            params[1] = 512;
                            params[2] = 5120;
                        } else {
                            params[0] = 64;
                            params[1] = 512;
                            params[2] = 3840;
                        }
                        setState(8);
                    }
                    if (p == 196611) {
                        if (Game.mirrored) {
                            maskInput(16);
                        } else {
                            maskInput(8);
                        }
                    }
                }
            }
        }
        advanceFrame();
    }

    /**
     * Kinds that move along paths or tables.
     */
    private boolean isMovable() {
        if (kind != 12 && kind != 11 && kind != 27 && kind != 29 && kind != 41 && kind != 64 && kind != 55 && kind != 57 && !isBossKind()) {
            return false;
        }
        return true;
    }

    /**
     * Kinds that fire and can be locked on in state 8.
     */
    private boolean isSpecialType() {
        if (kind != 12 && kind != 41 && kind != 64 && kind != 55 && kind != 57) {
            return false;
        }
        return true;
    }

    final boolean isBossKind() {
        if (kind != 20 && kind != 43 && kind != 66) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive overlap of this hit box with p's box; hitBox must exist.
     */
    private boolean sharesHitBox(Sprite p) {
        if (overlaps(hitBox, p.bounds)) {
            return true;
        }
        return false;
    }

    private boolean sharesBounds(Sprite p) {
        if (overlaps(bounds, p.bounds)) {
            return true;
        }
        return false;
    }

    /**
     * A zero or negative wait leaves the state as it is.
     */
    private void setWaitFrames(int t) {
        if (t > 0) {
            timer = t;
            state = 5;
        }
    }

    /**
     * 3 walks toward the selected shape, 2 stands when there is none.
     */
    private void chooseState() {
        state = isValidShape(animFrame) ? 3 : 2;
    }

    /**
     * Accelerates toward the target: the unit vector in 8.8 scales speed and limit per axis. dx
     * 30, dy 40 gives 153 and 204, so speed 128 gives acceleration 76 and 102 and limit 512 gives
     * windows 306 and 408.
     */
    private void moveToward(int targetX, int targetY, int speed, int tolerance) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        int dist2 = dx * dx + dy * dy;
        clearMotion();
        if (dist2 == 0) {
            return;
        }
        int dist = Game.isqrt(dist2);
        int nx = (dx << 8) / dist;
        int ny = (dy << 8) / dist;
        velocity[0] = speed * nx >> 8;
        velocity[1] = speed * ny >> 8;
        int dt = Math.abs(tolerance * nx >> 8);
        int dt2 = Math.abs(tolerance * ny >> 8);
        clampSpeed(-dt, dt);
        limitVelocityY(-dt2, dt2);
    }

    /**
     * Runs one action of a behaviour table entry. paramA is the current stateFlags and paramB the
     * entry's argument. The return is 63 when the table's own next state stands, otherwise a state
     * that replaces it.
     */
    private int runAction(int paramA, int actionType, int paramB) {
        int res;
        res = 63;
        // Player contact: a player not attacking is hurt or pushed; an attacking player stops this
        // sprite and, unless it is in a combo with health left, the sprite returns 1.
        if (actionType == 4) {
            if (!isAttacking() && currentState != 8) {
                if (state != 8) {
                    int k;
                    if ((k = (paramB >> 8) & 255) > 0) {
                        runAction(paramA, 2, k);
                    } else {
                        launch(0);
                    }
                }
            } else {
                if (currentState != 11 || animFrames == null || animFrames[2] <= 0) {
                    clearMotion();
                    res = 1;
                    if (currentState == 5) {
                        clampTimerFloor();
                        if (kind == 12 || kind == 41) {
                            switchAnimation(5, 27, false);
                        } else if (kind == 64) {
                            switchAnimation(11, 12, false);
                        }
                    } else {
                        if (kind == 12 || kind == 41) {
                            switchAnimation(20, 23, false);
                        } else if (kind == 64) {
                            switchAnimation(7, 13, false);
                        }
                    }
                }
            }
        } else if (actionType == 2) {
            Game.player.aimAt(this, paramB, false);
        } else if (actionType == 3) {
            // Frees the children; with paramA bit 8 (a stomp) the player is pushed off.
            if ((paramA & 8) != 0 && kind != 27 && kind != 29) {
                Game.player.applyOffset(99);
            }
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        detachChild(children[i]);
                    }
                }
            }
        } else if (actionType == 21) {
            Game.remove(this);
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i] != null) {
                        detachChild(children[i]);
                    }
                }
            }
        } else if (actionType == 1) {
            // Spawns a kind-11 copy with this sprite's path key; paramB is the timer.
            Sprite p;
            p = spawn(11, posX, posY);
            p.flags |= 0x20000;
            p.setState(0, getState(0));
            timer = paramB;
        } else if (actionType == 5 || actionType == 6) {
            facingLeft = posX < Game.player.posX;
            if (actionType == 6) {
                facingLeft = !facingLeft;
            }
        } else if (actionType == 8) {
            // Chases the player's x; moves at 128 per tick squared with a window of 1024 unless
            // paramB gives one.
            int targetX = Game.player.posX;
            // The target height is the player's only in water. Otherwise the sprite keeps its
            // own height.
            int targetY = (isInWater() ? Game.player : this).posY;
            animFrames[0] = targetX;
            animFrames[1] = targetY;
            int amount = 4 * 256;
            if (paramB != 0) {
                amount = paramB;
            }
            moveToward(targetX, targetY, 128, amount);
        } else if (actionType == 9) {
            int dx = Game.player.posX - posX;
            int dy = Game.player.posY - posY;
            boolean done = false;
            selectShape(findShapeKey(getState(0)));
            int startAnim = animFrame;
            // walk the shape chain until a point lies behind the player or the chain ends
            while (!done) {
                loadShape(animFrame);
                if (!(done = (layout[0] - posX) * dx + (layout[1] - posY) * dy < 0)) {
                    int nextKey;
                    if (!(done = (nextKey = findShapeKey(layout[2])) == startAnim || nextKey == -1)) {
                        selectShape(nextKey);
                    }
                }
            }
            loadShape(animFrame);
            moveToward(layout[0], layout[1], 128, 512);
        } else if (actionType == 7) {
            int shapeToLoad = paramB;
            if ((kind == 12 || kind == 41 || kind == 64) && lastAction == 4) {
                Game.loadFrameRect(sprite, lastAction, sprite.getSubGlyphCount(lastAction) - 1);
                shift((facingLeft ? -Game.frameRect[0] - (Game.frameRect[2] >> 1) : Game.frameRect[0] + (Game.frameRect[2] >> 1)) << 8, 0);
            }
            Sprite p;
            attach(p = spawn(shapeToLoad, posX, posY));
            if (shapeToLoad == 26) {
                p.facingLeft = facingLeft;
                p.startAction(11, 11, 0);
            }
        } else if (actionType == 12) {
            int stateToSet = paramB >> 16 & 65535;
            int timerValue;
            // bit 15 set: the value is read from animFrames at the given index
            if (((timerValue = paramB & 65535) & 32768) != 0) {
                int index = timerValue & 32767;
                timerValue = animFrames[index];
                if (kind == 43) {
                    if (animFrames[index] > 10000) {
                        animFrames[index] = 60;
                    } else {
                        animFrames[index] = 8 * animFrames[index] / 10;
                        if (animFrames[index] < 36) {
                            animFrames[index] = 36;
                        }
                    }
                }
            }
            if (stateToSet == 1) {
                animFrames[8] = timerValue;
                return res;
            }
            timer = timerValue;
            return res;
        } else if (actionType == 13) {
            setAction(paramB);
        } else if (actionType == 34) {
            if (lastAction != paramB) {
                switchAnimation(paramB, lastAction, false);
            }
        } else if (actionType == 10) {
            actionFlags = 16777479;
        } else if (actionType == 46) {
            actionFlags |= 4;
        } else if (actionType == 47) {
            actionFlags &= -5;
        } else if (actionType == 14) {
            flags |= 0x20000;
            animFrames[0] = posX + 25 * 32;
            animFrames[1] = posY;
            moveToward(posX + 25 * 32, posY, 512, 4 * 1024);
        } else if (actionType == 16) {
            flags |= 0x20000;
            int xOff = facingLeft ? bounds[2] + 27 : (bounds[0] - 27);
            int yOff = posY;
            animFrames[0] = xOff;
            animFrames[1] = yOff;
            children[0] = spawn(44, xOff, yOff);
            children[0].children[0] = this;
        } else if (actionType == 17) {
            launch(0);
            addGlobalBits(this.stateFlags);
        } else if (actionType == 44) {
            // Starts a scroll toward the player's side only when no scroll runs; 45 stops it.
            if (Game.scrollDir == 99 || Game.scrollDir == 66) {
                Game.scrollDir = posX > Game.player.posX ? 1 : -1;
                Game.startScroll(60, 60000);
            }
        } else if (actionType == 45) {
            if (Game.scrollDir == -1 || Game.scrollDir == 1) {
                Game.scrollDir = 66;
                Game.startScroll(60001, 60000);
            }
        } else if (actionType == 18) {
            centerBox(getParam(6), getParam(7));
        } else if (actionType == 19) {
            flags |= 0x20000;
            Sprite p;
            (p = spawn(46, posX, posY - 47)).facingLeft = facingLeft;
        } else if (actionType == 35) {
            flags |= 0x20000;
            Sprite p;
            (p = spawn(65, posX, posY - 47)).facingLeft = facingLeft;
        } else if (actionType == 20) {
            // Span ends: [5] from the shape named by extra short 5 and [6] from the next shape.
            loadShape(findShapeKey(getState(5)));
            animFrames[5] = layout[0];
            loadShape(findShapeKey(layout[2]));
            animFrames[6] = layout[0];
        } else if (actionType == 22) {
            res = tickCountdown();
        } else if (actionType == 23) {
            // Speeds packed in paramB: x in the high 16 bits and y in the low 16.
            velocity[0] = 0;
            velocity[1] = 0;
            velocity[2] = paramB >> 16;
            velocity[3] = paramB & 65535;
        } else if (actionType == 25) {
            // With paramA bit 4 the player is knocked back; otherwise the player is hurt toward
            // its own direction of travel through state 3 with speed 1024.
            if ((paramA & 4) != 0) {
                if (currentState != 10 && currentState != 11) {
                    int dir = Game.player.posX > posX ? 1 : -1;
                    Game.player.launchSpin(dir, 16, 2048, 3072, 0, 512);
                }
            } else {
                int dir;
                if (Game.player.velocity[2] == 0) {
                    dir = Game.player.posX > posX ? 1 : -1;
                } else {
                    dir = Game.player.velocity[2] > 0 ? 1 : -1;
                }
                params[0] = dir;
                params[1] = 1024;
                params[2] = 1024;
                params[3] = 94;
                params[4] = 94;
                Game.player.setState(3);
            }
            if (kind == 43 && lastAction != 8) {
                switchAnimation(8, lastAction, false);
            }
        } else if (actionType == 36) {
            // Spawns a kind-69 pattern thrower owned by this sprite.
            Sprite p;
            p = spawn(69, posX, posY);
            p.flags |= 0x20000;
            animFrames[6] = 0;
            animFrames[9] = 0;
            p.children[0] = this;
            p.countdown = 0;
        } else if (actionType == 37) {
            launch(0);
        } else if (actionType == 43) {
            if (children[1] != null) {
                children[1].deactivate();
                children[2].deactivate();
            }
        } else if (actionType == 32) {
            short range;
            range = getState(1);
            // The trigger range is 30% of getState(1), so a range of 200 triggers within 59 units.
            // Return values 9 and 7 report which branch acted, and 63 means neither did.
            if (Math.abs(posX - Game.player.posX) < range * 30 / 100) {
                if (state != 7) {
                    return res;
                }
                clearMotion();
                setAction(4);
                runAction(paramA, 12, 6);
                return 9;
            }
            if (state != 9 || (paramA & 0x40000) != 0) {
                return res;
            }
            runAction(paramA, 8, 0);
            return 7;
        } else if (actionType == 40) {
            // 40 sends the helper into its hold, 41 cancels it.
            children[1].setState(2, 12);
            children[1].resumeFromHold();
            tryEnter(13);
        } else if (actionType == 41) {
            children[1].setState(2, -1);
            children[1].ammo[0] = -1;
        } else if (actionType == 38) {
            // A combo action from paramB's high half, allowed when the item in the low byte can be
            // used.
            int shapeToLoad = paramB >> 16 & 65535;
            if (isAxisIndex(shapeToLoad)) {
                if (tryUseItem(paramB >> 0 & 255)) {
                    activateAxis(shapeToLoad);
                }
            }
        } else if (actionType == 26) {
            // Sets the partner up and makes it drawable; 27 then sends it to state 4.
            if (children[0] == null) {
                Sprite p;
                p = Game.spawnSprite(getState(6));
                children[0] = p;
                children[0].children[0] = this;
                p.animFrames[2] = 255;
            }
            children[0].state = 0;
            children[0].flags |= 0xa0;
        } else if (actionType == 27) {
            if (children[0] == null) {
                return -1;
            }
            if ((children[0].flags & 0xa0) != 0 && children[0].state != 12) {
                children[0].setAction(2);
                children[0].timer = 0;
                children[0].state = 4;
            }
        } else if (actionType == 29) {
            if (Math.abs(posX - Game.player.posX) < 45 && Math.abs(posY - Game.player.posY) < 50) {
                runAction(paramA, 2, 1);
            }
        } else if (actionType == 28) {
            // During an attack facing this sprite: combo hits cost health and play reaction 19 (18
            // when dead); other attacks play 18 and return 1.
            if (isAttacking() || currentState == 8) {
                if (Game.player.facingLeft == Game.player.posX > posX) {
                    if (currentState == 11) {
                        if ((paramA & 0x800) != 0) {
                            facingLeft = Game.player.facingLeft;
                            if (reduceHealth(1)) {
                                switchAnimation(18, 25, false);
                                res = 1;
                            } else {
                                switchAnimation(19, 15, false);
                                if (state == 6) {
                                    res = 9;
                                    runAction(paramA, 12, 24);
                                }
                            }
                        }
                    } else {
                        switchAnimation(18, 25, false);
                        return 1;
                    }
                }
            }
        } else if (actionType == 30) {
            // Like 28 without the facing test; other contact falls back to the action-25 push.
            if (isAttacking() || currentState == 8) {
                if (currentState == 11) {
                    if ((paramA & 0x800) != 0) {
                        facingLeft = Game.player.facingLeft;
                        if (reduceHealth(1)) {
                            switchAnimation(7, 13, false);
                            res = 1;
                        } else {
                            switchAnimation(5, 4, false);
                            if (state == 6) {
                                res = 8;
                                runAction(paramA, 12, paramB);
                            }
                        }
                        if (state != 8) {
                            checkpointIndex = 0;
                            lastCheckpoint = -1;
                        }
                    }
                } else {
                    switchAnimation(7, 13, false);
                    return 1;
                }
            } else {
                runAction(paramA, 25, 0);
            }
        } else if (actionType == 31) {
            if (Math.abs(posX - Game.player.posX) < 61) {
                runAction(paramA, 2, 1);
            }
        } else if (actionType == 11) {
            Game.eventCode = paramB;
        }
        return res;
    }

    /**
     * One stomp: health -1; at 0 the sprite faces like the player, plays its end action and
     * returns 1, otherwise it plays its reaction and returns 8.
     */
    private int tickCountdown() {
        animFrames[2]--;
        int actionToSet = 3;
        int frameToSet = 0;
        int timerAfter = 28;
        int actionAfter = 4;
        if (kind == 64) {
            actionToSet = 5;
            frameToSet = 4;
            actionAfter = 7;
            timerAfter = 13;
        } else {
            if (kind == 12) {
                actionToSet = 19;
                frameToSet = 11;
                actionAfter = 4;
                timerAfter = 28;
            }
        }
        if (animFrames[2] <= 0) {
            facingLeft = Game.player.facingLeft;
            switchAnimation(actionAfter, timerAfter, false);
            return 1;
        }
        switchAnimation(actionToSet, frameToSet, false);
        return 8;
    }

    /**
     * Starting health of boss kinds; -1 for others.
     */
    final int selectionCode() {
        int c = -1;
        if (kind == 43 || kind == 66 || kind == 20) {
            c = 15;
        }
        return c;
    }



    static short[] tmpBounds1 = new short[4];
    static short[] tmpBounds2 = new short[4];
    static short[] tmpBounds3 = new short[4];
    static int sharedCounter;
    public int startX;
    public int[] auxData;
    static int selectedIndex = -1;
    static int boundLeft;
    static int boundTop;
    static int boundRight;
    static int boundBottom;
    static boolean scrollLocked;
    static int focusIndex = -1;
    static int lockIndex = -1;
    private static int spawnTimer;
    private static boolean searchDone;
    private static Sprite partner;
    private static int[] tmpInts = new int[4];
    byte[][] rawData;
    static short[] shapeBuffer;
    private static short[] keyTable = new short[128];
    static final int[][] defaultAni = { new int[0],{ 5569, 0 },
            { 41975809, 0, 16641, 511, -2147483647, 0 },
            { 41975809, 0, 16641, 511 }, new int[0], new int[0],new int[0],new int[0],new int[0],new int[0]};

    /**
     * Table-driven update of kinds 11, 12, 27, 29, 41, 43, 55, 57 and 64. It first turns the
     * situation into stateFlags bits, then runs the first matching table entry of the current
     * state, then the state's own handling.
     */
    private void updateTableEnemy() {
        if (kind != 11)
            computeDrawBox(getState(3), getState(4), getState(1), getState(2));

        if (isSpecialType() && state == 30)
            return;
        if (Game.isPaused())
            return;
        int aniType;
        int[] behaviorArr;
        if (kind == 12) {
            aniType = 0;behaviorArr = runTable[state];
        } else if (kind == 11) {
            aniType = 1;behaviorArr = defaultAni[state];
        } else if (kind == 27) {
            aniType = 2;behaviorArr = idleTable[state];
        } else if (kind == 29) {
            aniType = 3;behaviorArr = hitTable[state];
        } else if(kind == 41) {
            aniType = 4;behaviorArr = dashTable[state];
        }else if (kind == 64) {
            aniType = 8;behaviorArr = chaseTable[state];
        }else if (kind == 43) {
            aniType = 5;behaviorArr = pickTable[state];
        }else if (kind == 55) {
            aniType = 6;behaviorArr = dropTable[state];
        }else if (kind == 57) {
            aniType = 7;behaviorArr = turnTable[state];
        } else
            return;
        // 0x2: the player is in this hit box; kind 29 otherwise runs action 45.
        if(kind != 11 && sharesHitBox(Game.player)){
            stateFlags |= 0x2;
        }else if(kind == 29){
            runAction(0x1,0x2D/*45*/,0);
        }
        if(sharesBounds(Game.player)){		//实体间发生碰撞
            setSpeedLevel();
        }
        //时间到达标记
        if(--timer <= 0){
            stateFlags |= 0x20;
            if(isSpecialType() && current != null){
                current.deactivate();
                current = null;
            }
        }else{
            stateFlags |= 0x80;
        }
        //目标到达标记
        if(animFrames != null){
            stateFlags |= --animFrames[8] <= 0 ? 0x40:0x100;
        }
        // 0x400: no path is selected.
        if(!isValidShape(animFrame)){
            stateFlags |= 0x400;
        }
        //是否处于移动方向?
        if(animFrames != null){
            int dx = animFrames[0] - (posX + (velocity[2] >> 8));
            int dy = animFrames[1] - (posY + (velocity[3] >> 8));
            if(Math.abs(dx) >= Math.abs(dy)){
                if(((velocity[2] > 0) && (dx < 0)) || ((velocity[2] < 0) && (dx > 0)) || ((velocity[2] == 0) && (dx == 0)))
                    stateFlags |= 0x1000;
            }else{
                if(((velocity[3] > 0) && (dy < 0)) || ((velocity[3] < 0) && (dy > 0)) || ((velocity[3] == 0) && (dy == 0)))
                    stateFlags |= 0x1000;
            }
        }
        //是否在player激活区域?
        int val = posX - Game.cameraX;
        // 0x4000: more than 138 plus half the box width from cameraX.
        if (val < 0) {
            val = -val;
        }
        if (val > (138 + (boundsWidth() >> 1))) {
            stateFlags |= 0x4000;
        }
        // 0x8000: the path's next shape is the current one.
        if (isValidShape(animFrame)) {
            if (findShapeKey(loadedNextKey()) == animFrame)
                stateFlags |= 0x8000;
        }

        if (animFrames != null) {
            // 0x40000: the next x leaves the span in animFrames[5..6], or the sprite rests on one
            // of its ends.
            val = velocity[0] + velocity[2] + velocity[4];
            if ((val < (animFrames[5] << 8))
                    || (val > (animFrames[6] << 8))
                    || ((val == velocity[4]) && ((val == (animFrames[5] << 8)) || (val == (animFrames[6] << 8)))))
                stateFlags |= 0x40000;
        }
        if (isBoosting())
            stateFlags |= 0x80000;

        // 0x200: the player lies ahead on a side where the span still has room.
        if (animFrames != null) {
            val = velocity[4];
            if (((val + 128) > (Game.player.posX << 8))
                    && (val + 128) > (animFrames[5] << 8)) {
                stateFlags |= 0x200;
            }else if (((val + 128) < (Game.player.posX << 8))
                    && (val + 128) < (animFrames[6] << 8)) {
                stateFlags |= 0x200;
            }
        }
        // 初始状态处理
        if (state == 0) {
            if(kind == 43)
            {
                Sprite child = Game.spawnSprite(getState(7));
                children[1] = child;
                child.resetCounters();
            }

            // Movement resolution and candidacy are on; kind 11 also probes the ground.
            actionFlags = 0x1000004;
            if(aniType == 1){
                actionFlags |= 0x7;
            }

            if(aniType == 0){
                state = 2;
            }else{
                // Path kinds start on their first shape point; with no path the move resolution is
                // turned off again.
                selectShape(findShapeKey(getState(0)));

                chooseState();
                if (state == 3) {
                    loadShape(animFrame);
                    setPositionFixed(layout[0] << 8,layout[1] << 8);
                    clearMotion();
                }
                else {
                    actionFlags &= ~0x1000000;
                }

                if(aniType == 7){
                    runAction(0x1,20/*0x14*/,0);
                }else if(aniType == 5){
                    animFrames[5] = 0;
                    Game.bonusTarget = this;
                    setAction(3);
                    timer = 18;
                    state = 12;

                }
            }
            int action = actionMap[aniType][state];
            if(action != -1){
                setAction(action);
            }
            // Ids in extra shorts become sprite indices.
            if(aniType == 3){
                int index;
                for(index = 5; index <= 7; ++index) {
                    int value = Game.lookupIndex(getState(index));
                    if(value != -1) {
                        setState(index, value);
                    }
                }
            }else if(aniType == 5){
                int index;
                for(index = 8; index <= 13; ++index) {
                    int value = Game.lookupIndex(getState(index));
                    if(value != -1) {
                        setState(index, value);
                    }
                }
                animFrames[4] = 65535;
            }
        }
        // 计算 nextstate
        // Each table entry is a pair: the high bits of the first int hold the flag mask,
        // bits 6-11 the condition type and bits 0-5 the next state (63 means keep searching).
        int oldState = state;

        int tablePos;
        // Searches for the first entry whose mask has a bit in stateFlags. If none matches, the
        // state stays.
        for(tablePos = 0; tablePos < behaviorArr.length; tablePos += 2) {
            if((stateFlags & (behaviorArr[tablePos] >> 12 & 1048575)) != 0) {
                break;
            }
        }
        if(tablePos < behaviorArr.length) {
            int actionIndex;
            // Runs that entry and the following ones until one yields a next state other than 63;
            // runAction can override an entry's own next state.
            do {
                int result;
                result = behaviorArr[tablePos];
                int conditionType = result >> 6 & 0x3F;
                actionIndex = result & 0x3F;
                int condition = behaviorArr[tablePos + 1];

                int hasAction = runAction(stateFlags, conditionType, condition);
                if (hasAction != 63) {
                    actionIndex = hasAction;
                }
                tablePos += 2;
            } while (actionIndex == 0x3f);
            state = actionIndex;
            int nextAction = actionMap[aniType][actionIndex];
            if (nextAction != -1) {
                setAction(nextAction);
            }
            if (oldState != actionIndex) {

                // Entering state 1: the sprite can be removed, stops being a candidate, frees its
                // children and effect, and plays sound 23 if it stands on ground.
                if (actionIndex == 0x1) {
                    flags |= 0x20000;
                    actionFlags &= ~0x4;
                    runAction(stateFlags, 3, -1);
                    clearAction();
                    if (isSettled())
                        Game.playSound(23);
                }
            }
        }
        // 状态处理开始
        if (state == 1) {
            flags  &= ~0xA0010;
            Game.updateSlot(shieldLevel, 1, false);
            boolean flag;
            if ((actionMap[aniType][state] != -1) || aniType == 4 || aniType == 8 || aniType == 0 || aniType == 6 || aniType == 7) {
                flag = isFinished();
            } else {
                flag = true;
                runAction(stateFlags, 3, -1);
            }
            if (flag) {
                if (isSpecialType()) {
                    enterDeadState();
                    return;
                }
                if ((flags  & 0x80000000) != 0 && bonusTarget == null) {
                    Game.loadFrameRect(sprite, lastAction, edgeLeft);
                    int xOffset = 0;

                    if(kind == 64 || kind == 57){
                        xOffset = 14;
                    }else{
                        switch(lastAction){
                            case 6:
                            case 23:
                            case 25:
                            case 27:
                            case 28:
                                xOffset = Game.frameRect[0] + Game.frameRect[2] - 5;
                                break;
                            case 24:
                            case 26:
                                xOffset = -(Game.frameRect[0] + Game.frameRect[2] - 5);
                                break;
                        }
                    }
                    if(facingLeft){
                        xOffset = -xOffset;
                    }
                    startActionAt(11,(posX + xOffset), posY, 10, 0x4000);
                }
                if ((cooldown > 1) || ((flags  & 0x80000000) == 0)) {
                    Game.remove(this);
                }
                if (aniType == 3) {
                    setFlag(0x80);
                }
            }
            return;
        }
        if ((state == 5) || (state == 4)) {
            clearMotion();
        }else if (state == 3) {
            // On arrival at a shape point the next point is selected; the sprite walks to it, or
            // waits layout[4] milliseconds at 12 ticks a second (1000 ms gives 12).
            if (applyShape(animFrame)) {
                selectShape(findShapeKey(layout[2]));
                chooseState();
                if (state == 3) {
                    loadShape(animFrame);
                    int step = 0x80;
                    int speed = 0x200;

                    if (kind == 11) {
                        step = 0x100;
                        speed = 0x480;
                    }
                    moveToward(layout[0], layout[1], step,speed);
                }
                else {
                    setWaitFrames((layout[4] * 12 + 500) / 1000);
                    int action = actionMap[aniType][state];
                    if(action != -1){
                        setAction(action);
                    }
                }
            }else if (oldState != 3) {
                loadShape(animFrame);
                moveToward(layout[0],layout[1], 0x80, 0x200);
            }
        }else if ((state == 7) || (state == 6));
        else if (state == 8) {
            if(bonusTarget == null){
                startAction((kind == 29) ? 11 : 10, 11, 0);
            }else if ((bonusTarget.isSettled()
                    && ((bonusTarget.lastAction != 10) && (bonusTarget.lastAction != 11)))
                    || (bonusTarget.lastAction == -1)) {
                startAction(10, 11, 0);
            }

            if (isSpecialType()) {
                if (current == null) {
                    Game.loadFrameRect(sprite,lastAction,0);
                    int x = posX - (Game.frameRect[2] >> 0x1);
                    int y = posY - Game.frameRect[3];
                    BitmapFont sprite2 = Game.getBank(0xd, 2);
                    Game.loadFrameRect(sprite2,0xc,0);
                    current = spawnSprite(sprite2, 12, x - Game.frameRect[2], y - Game.frameRect[3], 0xd);
                }
                // The saved count lets a shot fired on this update be detected below; that caps
                // the timer at 18 and ends a child waiting in state 4, for a sprite that has children.
                val = frameTicks;

                if (frameTicks <= 2) {
                    attackIfInRange();
                    if (takeHit(11,9,4, 5)) {
                        actionFlags &= ~0x4;
                        return;
                    }
                } else if (lastAction == 11) {
                    timer = 0;
                }

                // A hit this update caps the timer at 18 and ends a child waiting in state 4.
                if (val != frameTicks){
                    if(timer > 18)
                        timer = 18;
                    if(children != null && children[0].state == 4)
                        children[0].timer = 0;
                }
            }
        }
        // Outside state 8 the effect is dropped, except while state 1 keeps its exit effect.
        if ((state != 8) && (bonusTarget != null) && ((state != 1) || (flags & 0x80000000) == 0)){
            clearAction();
        }

        if (velocity[2] != 0)
            facingLeft = (velocity[2] > 0);

        this.stateFlags = 0x1;
        // 处理碰撞
        if ((Game.player.hitBox != null) && overlaps(bounds, Game.player.hitBox) && state != 1
                && (kind != 11 || leader != this) && ! isSpecialType()) {
            if(kind == 29)
                if(state == 8)
                    return;
            trackNearest(this, 1);
        }
    }

    /**
     * true when health reaches 0; sprites without animFrames die at once.
     */
    private boolean reduceHealth(int amount) {
        if(animFrames != null){
            animFrames[2] -= amount;
            if(animFrames[2] <= 0){
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * Classifies contact with the player by a point two thirds down the player's box: box 100-163
     * gives 142. At or above this top, falling, it is a stomp (8); at or below the bottom, rising,
     * 16; otherwise a side touch (4). During power every touch is 0x2000.
     */
    private void setSpeedLevel() {
        int ind;
        if(kind != 69) {
            ind = 1;
        }else{
            ind = 0;
        }
        int avg = (Game.player.bounds[1] + 2*Game.player.bounds[3]) / 3;
        if(hasPower()){
            addFlags(0x2000);
        }else if((avg <= bounds[1]) && ((ind == 0) || (Game.player.velocity[3] >= 0))){
            addFlags(0x8);
        }else if((avg >= bounds[3]) && ((ind == 0) || (Game.player.velocity[3] < 0))){
            addFlags(0x10);
        }else{
            addFlags(0x4);
        }

    }

    /**
     * Items work only while Game.itemsEnabled is set.
     */
    private boolean tryUseItem(int i) {
        if (Game.itemsEnabled) {
            return useItem(i);
        } else {
            return false;
        }
    }

    /**
     * The extra short at i holds an item id; -1 means none.
     */
    private boolean useItem(int i) {
        short s1;
        if((s1 = getState(i)) != -1){
            Game.equipItem(s1);
            Game.activateItem(s1);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Mode 2 pickups and carryables.
     */
    private void updateByState() {        //状态处理
        switch (state) {
            // Homes in at up to 7 units per tick on each axis, then collects like state 18.
            case 7:
                if (posX > Game.player.posX) {
                    velocity[2] = -(Math.min(256 * 7, (posX - Game.player.posX) << 8));
                }
                else {
                    velocity[2] = Math.min(256 * 7, (Game.player.posX - posX) << 8);
                }
                if (posY > Game.player.posY) {
                    velocity[3] = -(Math.min(256 * 7, (posY - Game.player.posY) << 8));
                }
                else {
                    velocity[3] = Math.min(256 * 7, (Game.player.posY - posY) << 8);
                }
            case 18:
                collectOnTouch();
                break;
            // Thrown by the player: it ends on hitting a sprite, a non-floor obstacle or after 180
            // units.
            case 5:
                if (escort != null) {
                    if((escort.applyRetreat())){
                        escort = null;
                        handleCollision();
                    }
                    return;
                }
                if ((brakeFlags & ~0xc0000) != 0) {
                    if ((brakeFlags & 0x200000) == 0) {
                        handleCollision();
                    }
                }else if (Math.abs(posX - startX) >= 180) {
                    handleCollision();
                }
                return;
            case 25:
                // A rising pickup ends once it is within 10 of the screen top line.
                if ((posY - (Game.cameraY - 138)) - 10 <= 43) {
                    int param = getParam(13);
                    if(param >= 0){
                        sprite = Game.getBank(10, 2);
                        clearModes();
                        startWaiting(param);
                    }
                }
                break;
            // Dropped by the player: it gets velocity and falls (state 28) until it lands.
            case 27:
                if(velocity == null){
                    ensureVelocity();
                }
                actionFlags = 0x1000001;
                state = 28;
                return;
            case 28:
                if((isBoosting() || cooldown > 1) && kind == 13){
                    handleCollision();
                    return;
                }else{
                    collectOnTouch();
                }
                break;
            case 9:
                // Popped out: once on ground it jumps 15 units sideways and 5 down and falls.
                if(isSettled()){
                    shift((lastAction == 1) ? -3840 : 3840, 1280);
                    setAction(3);
                    ensureVelocity();
                    actionFlags = 0x1000001;
                    state = 18;
                    return;
                }
                break;
            default:
                // After a boss death, runtime pickups (id 9999 and above) are removed.
                if (hasSharedFlag(32)) {
                    if (energy >= 9999) {
                        Game.remove(this);
                        return;
                    }
                }

                flags &= ~0x20000;
                if(Game.bonusTarget != null && Game.bonusTarget.kind == 43 && kind == 13 && getState(2) < 0){
                    state = 27;
                    Game.player.finishRound();
                    return;
                }
                collectOnTouch();
                break;

        }

    }

    /**
     * Adds a pickup to stat dir. Health (3) adds only while alive; stat 5 adds dis - 1 only when
     * dis exceeds 1; stat 1 ORs in the bit of the sprite's action; others add dis.
     */
    private void applyPickup(int dir, int dis) {
        if (dir == 3) {
            int value = Game.getStat(3);

            if (value > 0) {
                if (value < Game.getStat(7)) {
                    Game.refresh();
                }
                Game.setSlot(3, Game.getStat(3) + Game.scaleStat(dis, false), true);
                Game.player.showEffect(Game.getBank(14, 2), 0, 1, Game.player.posX, Game.player.posY, 11,
                        40960);
            }
            return ;	//不改变状态
        }else if(dir == 5){
            Game.refresh();
            if(dis > 1){
                dis += Game.getStat(dir);
                dis -= 1;
            }else{
                return;		//不改变状态
            }
        }else if(dir == 1){
            if(lastAction >= 3){
                return;
            }else{
                dis = Game.getStat(1) | moveBonus();
            }
        }else{
            dis += Game.getStat(dir);
        }
        Game.setSlot(dir, dis, true);
    }

    /**
     * Bit for actions 0, 1 and 2; 0 for others.
     */
    private int moveBonus() {
        switch(lastAction){
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Grabbed by the player: kind 13 rides 20 units above, kind 26 at the player's position, each
     * with its own step-offset table.
     */
    private void applyTargetEffect(Sprite other) {
        switch(kind){
        case 13:
            setPositionFixed(other.velocity[4] + 0, other.velocity[5] - 5*1024);
            switchAnimation(1 + 3, lastAction, true);
            actionFlags &= ~0x1;
            setStepOffsets(Game.catchBounds);
            break;
        case 26:
            setPositionFixed(other.velocity[4] + 0, other.velocity[5] + 0);
            switchAnimation(7, 2 * 4, true);
            clearAction();
            setStepOffsets(Game.landBounds);
            break;
        default:
            break;
        }
    }


    /**
     * force 1 throws it from 18 above the player at 20 units per tick in direction val; otherwise
     * it is dropped at the player.
     */
    private void launch(int force, int val) {
        flags &= ~0x200;
        Game.playSound(5);
        if (force == 1) {
            setPositionFixed(Game.player.posX << 8, Game.player.posY - 0x12 << 8);
            clampSpeed(-0x1400, 0x1400);
            velocity[2] = (val == -1 ? -0x1400 : 0x1400);
            // It hits other sprites (0x200), not the player that throws it (0x100).
            actionFlags = 0x1000206;
            Game.onLaunch();
            state = 5;
            startX = posX; // 开始坐标
            flags |= 0x20000;
        }else{
            setPositionFixed(Game.player.posX << 8, Game.player.posY << 8);
        }
        actionFlags |= 0x200;
        if(kind == 26){
            setAction(9);
        }
    }

    /**
     * Always true: mode 6 gets 0x2000, others 0x10000.
     */
    private boolean applyRetreat() {
        if(mode == 6){
            addFlags(0x2000);
            return true;
        }else{
            addFlags(0x10000);
            return true;
        }
    }

    /**
     * Kind 13 is held while a boss 43 waits for it; otherwise it plays action 5 for its length
     * plus extra short 2 and resumes.
     */
    private void handleCollision() {
        switch(kind){
            case 13:
                if(Game.bonusTarget != null && Game.bonusTarget.kind == 43 && kind == 13 && getState(2) < 0){
                    holdFor(-1);
                    state = 18;
                    return;
                }
                clearFlags();
                setHoldTicks(getState(2) + sprite.getCharWidth(5));
                startLong(5);
                break;
            case 26:
                startWaiting(5);
                break;
            default:
                break;
        }

    }

    /**
     * Collected when its box touches the bottom 63 units of the player's box. Param 12 is the
     * pickup type, extra short 0 the amount and extra short 1 the effect bits.
     */
    private void collectOnTouch() {
        copyBounds(Game.player.bounds,tmpBounds2);
        tmpBounds2[1] = (short)(tmpBounds2[3] - 0x3F);

        if (overlaps(bounds, tmpBounds2)) {
            final int aim = getParam(12);        //读取type
            countEvent(aim);
            if (kind == 8 && Game.bonusTarget != null) {
                if (Game.bonusTarget.kind == 0x42) {
                    Game.bonusTarget.animFrames[29]--;
                }
            }

            // Carryables (type 4) are offered as claim code 2 only while they rest on ground.
            if (aim == 4) {
                if ((state == 5) || (state == 27) ||(state == 28) ||(Game.isTracked(this)) || !hasVelocity() || velocity[2] != 0 || velocity[3] !=0) {
                    return;
                }
                trackNearest(this, 2);
                return;
            }
            final short index = getState(0);
            int effect;

            applyPickup(aim, index);
            if (aim == 1) {
                Game.playSound(11);
                Game.updateSlot(shieldLevel, 1, aim == 5);
                Game.remove(this);
                return;
            } else {
                effect = getState(1);
                // Effect bit 2 starts the float for extra short 2 milliseconds, bit 1 holds the
                // sprite.
                if ((effect & 0x2) != 0) {
                    Game.player.applyStat(getState(2));
                    Game.player.showEffect(Game.getBank(14, 2), 0,2, Game.player.posX, Game.player.posY,11, 0xA000);
                }
                if((effect & 0x1) != 0){
                     setHoldTicks(getState(2));
                     resetCounters();
                }else{
                    if(aim != 1){
                        // Type 0 while stat 0 is 0 rises instead of being taken.
                        if ((aim == 0)
                                && Game.getStat(0) == 0) {
                            ensureVelocity();
                            velocity[3] = -0xA00;
                            limitVelocityY(  -0xA00, 0xA00);
                            actionFlags |= 0x40;
                            state = 25;
                            return;
                        }
                        int param = getParam(13);
                        if(param >= 0){
                            sprite = Game.getBank(10, 2);
                            clearModes();
                            startWaiting(param);
                        }else{
                            Game.updateSlot(shieldLevel, 1, aim == 5);
                            Game.remove(this);
                        }
                    }
                    if(aim != 0){
                        Game.playSound(11);
                    }
                }
            }
            clearFlags();
            actionFlags = 0;
        }
    }

    static void resetTimer() {
        Game.player.timer = 0;
        Game.setSlot(6, 0, false);
    }

    /**
     * Hurt timer running or power active.
     */
    static boolean isInvulnerable() {
        return ((Game.player.timer) > 0 || hasPower());
    }

    private static boolean hasPower() {
        return Game.getStat(6) != 0;
    }

    /**
     * Thrown out of a container: state 9 with action 2 for delay 1, else 1.
     */
    final void startDelay(int delay) {
        if (state != 18) {
            flags |= 0x20000;
            state = 9;
            setAction(delay == 1 ? 2 : 1);
        }
    }

    private boolean isBeacon() {
        return kind == 58;
    }

    private void updateTimedState() {
        // The cycle runs 0 to 2, then 2 to 6 when flag 0x10000 is consumed, 6 to 5 once action 1
        // has played, and 5 back to 0 when boosting.
        switch(state){
            case 0:
                flags &= ~0x20000;
                consumeFlag(0x10000);
                actionFlags = 0x1000004;
                state = 2;
                return;
            case 2:
                if(consumeFlag(0x10000)){
                    flags |= 0x20000;
                    setAction(1);
                    state = 6;
                    return;
                }
                break;
            case 5:
                if(isBoosting()){
                    actionFlags &= ~0x4;
                    flags  &= ~0x20000;
                    state = 0;
                    clearFlags();
                    setHoldTicks(60 + sprite.getCharWidth(3));
                    startLong(3);
                    Game.playSound(13);
                }
                break;
            case 6:
                if(isFinished()){
                    setAction(2);
                    velocity[1] = 256 * 4;
                    limitVelocityY(0, 256 * 20);
                    state = 5;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 6 shows its collected variant, 3 actions higher: action 1 with stat bit 2 becomes
     * action 4.
     */
    private void checkRelease() {
        int status = Game.getStat(1);

        if((status & moveBonus()) != 0) {
            setAction(lastAction + 3);
        }
    }



    static int globalCounter = 0;
    /**
     * Last slot with a value found by computeRange.
     */
    public int endRow;
    static int bonus;
    static boolean focused;
    /**
     * Id of the grid a ground pound has locked, or -1.
     */
    static int lockedId = -1;
    /**
     * Extra short read at each animCount: even counts map to slots 0-3-0, odd ones to -1.
     */
    private static int[] slotOffsets = {0, -1, 1, -1, 2, -1, 3, -1, 2, -1, 1, -1};
    /**
     * Per grid key, the bitmask of broken cells saved by saveClearedCells.
     */
    private static int[] keyCounts;
    static short[] auxBuffer;
    private static int[] curveKeys = new int[64];

    /**
     * Mode 28 flyer: 7 chases the player or an anchor, 31 and 32 make a bombing run, and both drop
     * objects from the level cell table of extra short 2.
     */
    private void stepState() {
        short effectIndex = getState(2);
        switch (state) {
            case 0:
                clearMotion();
                state = 2;
                return;
            // aimY moves left by the speed each tick, and state 7 resumes once it passes posX.
            case 32:
                aimY -= getState(0) >> 8;
                if (aimY <= posX) {
                    state = 7;
                }
                // falls through: keeps tracking like state 7
            case 7:
                {
                    short anchorX = getState(4);
                    int targetX;
                    if (state == 32) {
                        // This target reduces to aimY.
                        targetX = Game.cameraX - 120 + (aimY - (Game.cameraX - 120));
                    } else if (anchorX == -1) {
                        targetX = Game.player.posX;
                    } else {
                        targetX = Game.cameraX - 120 + anchorX;
                    }
                    // Speeds are limited by extra shorts 0 (x) and 1 (y).
                    if (posX > targetX) {
                        velocity[2] = Math.max(targetX - posX << 8, -getState(0));
                    } else {
                        velocity[2] = Math.min(targetX - posX << 8, getState(0));
                        if (state != 32) {
                            setFacing(true);
                        }
                    }
                    if (posY > Game.player.posY) {
                        velocity[3] = Math.max(Game.player.posY - posY << 8, -getState(1));
                    } else {
                        velocity[3] = Math.min(Game.player.posY - posY << 8, getState(1));
                    }
                    checkHit();
                    if (effectIndex >= 0) {
                        startEffect(effectIndex);
                        updateEffect(effectIndex);
                    }
                    break;
                }
            case 31:
                {
                    checkHit();
                    aimY -= getState(0) >> 8;
                    if (timer > 0) {
                        timer--;
                        return;
                    }
                    velocity[0] = 0;
                    state = 32;
                    clampSpeed(-getState(0), getState(0));
                    setAction(2);
                    return;
                }
            default:
                break;
        }
    }

    private void checkHit() {
        if (overlaps(bounds, Game.player.bounds)) {
            applyHit();
        }
    }

    /**
     * Game.levelCells[index] holds (delay, screen x) pairs; countdown is the pair index.
     */
    private int computeTileX(int index) {
        return Game.levelCells[index][(countdown << 1) + 1] + (Game.cameraX - 120);
    }

    /**
     * When the hold ends the carried drop is placed at the screen top and sent to the floor, with
     * a shadow there; the next pair follows.
     */
    private void updateEffect(int index) {
        if (target != null && timer > 0) {
            if (Game.tickElapsed()) {
                timer--;
            }
            if (timer == 0) {
                int tileX = computeTileX(index);
                int tileY = Game.cameraY - 138;
                int row = findFreeRow(tileX, Game.player.posY, 8);
                target.setPositionFixed(tileX << 8, tileY << 8);
                Sprite child = target.spawnChild(tileX, row, 20);
                child.flags |= 0x800;
                target.sprite = Game.getBank(10, 2);
                target.setAction(16);
                target.startMove(tileX, row, 512, 2304);
                target.flags |= 0x800;
                target = null;
                countdown++;
            }
        }
    }

    /**
     * Waits the pair's delay, then spawns a drop (kind 46 as mode 29) and holds it 6 ticks; a
     * delay of 0 becomes 1.
     */
    private void startEffect(int index) {
        short[] slots = Game.levelCells[index];
        if (target == null) {
            if (timer > 0) {
                if (Game.tickElapsed()) {
                    timer--;
                }
                if (timer != 0) {
                    return;
                }
                target = spawn(46, posX + 15, posY - 10);
                target.mode = 29;
                target.flags |= 0x20000;
                target.sprite = Game.getBank(13, 2);
                target.setAction(0);
                int tileX = computeTileX(index);
                int tileY = Game.cameraY - 138;
                Game.loadFrameRect(target.sprite, 0, 0);
                int startY = tileY + Game.frameRect[3];
                target.setPositionFixed(tileX << 8, startY << 8);
                timer = 6;
            } else {
                timer = slots[(countdown << 1) + 0];
                if (timer != 0) {
                    return;
                }
                timer = 1;
            }
        }
    }

    /**
     * Starts the flying run: drawable and movable, chase state 7 with speeds from extra shorts 0
     * and 1.
     */
    final void restart() {
        flags |= 0xa0;
        state = 7;
        clampSpeed(-getState(0), getState(0));
        limitVelocityY(-getState(1), getState(1));
        actionFlags |= 0x40;
        countdown = 0;
        short effectIndex = getState(2);
        if (effectIndex >= 0) {
            startEffect(effectIndex);
        }
    }

    final void stop() {
        state = 2;
        clearMotion();
        if (target != null) {
            Game.remove(target);
            target = null;
        }
    }

    /**
     * Extra short 3 is the damage: negative or 0 does nothing.
     */
    private void applyHit() {
        short damage = getState(3);
        if (damage < 0) {
            return;
        }
        if (damage > 0) {
            Game.player.aimAt(this, damage, false);
        }
    }

    /**
     * Bombing run: accelerates by speed, waits delay ticks in state 31.
     */
    private void startBomberRun(int speed, int delay) {
        velocity[0] = speed << 8;
        clampSpeed(-25600, 25600);
        this.timer = delay;
        aimY = posX;
        state = 31;
    }

    /**
     * Mode 32 rotates through dirTable, pausing at each used side for its extra-short time in
     * milliseconds.
     */
    private void updateCycle() {
        if (target != null && !isOverlapping(this)) {
            target = null;
            Game.player.flags &= 0xefffffff;
        }
        switch (state) {
            case 0:
                {
                    actionFlags |= 0x1000004;
                    computeRange();
                    // Starting index: baseY2 1 gives (12 - 2) % 12 = 10.
                    animCount = (12 - 2 * baseY2) % 12;
                    // milliseconds to ticks at 12 per second, rounded
                    setDelay((readCurrentSlot() * 12 + 500) / 1000);
                    setAction(dirTable[animCount]);
                    step = 0;
                    return;
                }
            case 3:
                if (isFinished()) {
                    handleWait();
                    return;
                }
                break;
            case 4:
                if (--countdown <= 0) {
                    advanceCycle();
                }
                break;
            default:
                break;
        }
    }

    private void advanceCycle() {
        advanceTurn();
        state = 3;
    }

    private void handleWait() {
        advanceTurn();
        int slotTime = readCurrentSlot();
        if (slotTime == -1) {
            advanceTurn();
            return;
        }
        setDelay((slotTime * 12 + 500) / 1000);
    }

    /**
     * Moves to the next action, skipping unused sides: at the last used side the index jumps by 4
     * * (3 - endRow), at the first by 4 * baseY2, and it wraps at 12.
     */
    private void advanceTurn() {
        if (baseY2 == endRow) {
            return;
        }
        if (currentSide() == endRow) {
            animCount += 4 * (3 - endRow);
        } else if (currentSide() == baseY2) {
            animCount += 4 * baseY2;
        }
        if (currentSide() != endRow || baseY2 != endRow || currentSide() != baseY2) {
            animCount++;
        }
        if (animCount >= dirTable.length) {
            animCount %= dirTable.length;
        }
        setAction(dirTable[animCount]);
    }

    /**
     * A delay of 0 or less keeps the current state.
     */
    private void setDelay(int delay) {
        countdown = delay;
        if (delay > 0) {
            state = 4;
        }
    }

    private int readCurrentSlot() {
        if (slotOffsets[animCount] == -1) {
            return -1;
        }
        return getState(slotOffsets[animCount]);
    }

    /**
     * Side of an even index: 0, 2, 4, 6, 8 and 10 give 0, 1, 2, 3, 2 and 1; odd ones give -1.
     */
    private int currentSide() {
        if ((animCount & 1) != 0) {
            return -1;
        }
        return 3 - Math.abs(animCount - 6) / 2;
    }

    /**
     * First and last slot of extra shorts 0-3 holding a value: {-1, 500, 500, -1} gives baseY2 1
     * and endRow 2.
     */
    private void computeRange() {
        baseY2 = 0;
        endRow = 3;
        for (int slot = 0; slot < 4 && getState(slot) == -1; slot++) {
            baseY2 = slot + 1;
        }
        int slot = 4;
        while (true) {
            slot--;
            if (slot <= baseY2 || getState(slot) != -1) {
                return;
            }
            endRow = slot - 1;
        }
    }

    /**
     * Turns the sprite into a one-shot of the given font; mode 3 removes it when the action ends.
     */
    private void startSprite(BitmapFont sprite, int anim) {
        flags |= 0x20000;
        this.sprite = sprite;
        setAction(anim);
        this.mode = 3;
        actionFlags = 0;
    }

    private void startWaiting(int anim) {
        flags |= 0x20000;
        setAction(anim);
        this.mode = 3;
        actionFlags = 0;
    }

    /**
     * Mode 12 plays anim, then resumeIfActive restores the saved mode.
     */
    private void startLong(int anim) {
        flags |= 0x20000;
        setAction(anim);
        this.mode = 12;
        actionFlags = 0;
    }

    private void releaseIfActive() {
        if (isFinished()) {
            Game.remove(this);
        }
    }

    /**
     * ammo must hold a saved mode from saveFrame.
     */
    private void resumeIfActive() {
        if (isFinished()) {
            mode = ammo[4];
            clearFlags();
        }
    }

    private void setHoldTicks(int value) {
        ammo[0] = value;
    }

    /**
     * Mode 4 grid. State 6 spreads breaks: each just-broken cell (-2) breaks its intact neighbours
     * left, right and below, then becomes -3; when nothing spread, the grid stops and returns to
     * state 2.
     */
    private void updateGrid() {
        if (state != 0) {
            if (state != 6) {
                return;
            }
            short columns = getState(3);
            short rows = getState(4);
            boolean spreading = false;
            for (int column = 0; column < columns; column++) {
                for (int row = 0; row < rows; row++) {
                    if (collisionMap[column][row] == -2) {
                        markCell(column + 1, row);
                        markCell(column - 1, row);
                        markCell(column, row + 1);
                        collisionMap[column][row] = -3;
                        spreading = true;
                    }
                }
            }
            if (spreading) {
                return;
            }
            flags &= ~0xa0000;
        }
        state = 2;
    }

    /**
     * Only intact cells inside the grid break.
     */
    private void markCell(int column, int row) {
        if (column >= 0 && column < getState(3) && row >= 0 && row < getState(4)) {
            if (collisionMap[column][row] != -1) {
                return;
            }
            spawnAt(column, row, 15, angle);
            return;
        }
    }

    /**
     * Decides whether other may pass tile (x, y) of this grid, breaking the cell if so. Extra
     * short 0 bits: 1 an attacking player from side or below, 2 a player's head from below, 4 a
     * ground-pounding player while locked, 8 a beacon starting a chain; thrown kinds 13 and 26
     * always break.
     */
    private boolean canHitAt(Sprite other, int x, int y) {
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int column = (x * 24 - bounds[0]) / cellWidth;
        int row = (y * 24 - bounds[1]) / cellHeight;
        if (collisionMap[column][row] == -3) {
            return true;
        }
        short hitMask = getState(0);
        if (other == Game.player) {
            if ((hitMask & 1) != 0 && isAttacking()) {
                if (!isPlayerOnTop(this)) {
                    if (currentState == 5) {
                        Game.player.addFlags(1);
                        Game.player.flags |= 0x40;
                    }
                    spawnAt(column, row, -1, 12);
                    return true;
                }
                return false;
            }
            if ((hitMask & 2) != 0 && hitsTarget(column, row)) {
                spawnAt(column, row, -1, 12);
                return true;
            }
            if ((hitMask & 4) != 0 && other.kind == 0 && isLocked()) {
                lockedId = energy;
                spawnAt(column, row, -1, 12);
                return true;
            }
        }
        if (other.kind != 13 && other.kind != 26 || other.state != 5) {
            if ((hitMask & 8) != 0 && other.isBeacon()) {
                markCell(column, row);
                flags |= 0xa0000;
                state = 6;
                return false;
            }
            return false;
        }
        spawnAt(column, row, -1, 12);
        return true;
    }


    /**
     * The player's box lies below the cell and moves up, now or after its next x step.
     */
    private boolean hitsTarget(int column, int row) {
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int left = bounds[0] + column * cellWidth;
        int top = bounds[1] + row * cellHeight;
        setBounds(bufferB, left, top, left + cellWidth, top + cellHeight);
        if (isBelow(Game.player.bounds, bufferB) && Game.player.velocity[3] < 0) {
            return true;
        }
        // also test where the player will be after this step's horizontal move
        setBounds(bufferC, Game.player.bounds[0] + (Game.player.velocity[2] >> 8), Game.player.bounds[1], Game.player.bounds[2] + (Game.player.velocity[2] >> 8), Game.player.bounds[3]);
        if (isBelow(bufferC, bufferB) && Game.player.velocity[3] < 0) {
            return true;
        }
        return false;
    }

    /**
     * Only during ground pound, and only for the grid that took the lock first.
     */
    private boolean isLocked() {
        if (lockedId != -1 && lockedId != energy || currentState != 7) {
            return false;
        }
        return true;
    }

    /**
     * box lies at or below block and within the wider of the two widths: block 0-24 and box 10-37
     * give max(-13, -10) = -10, so 10 <= 27.
     */
    private static boolean isBelow(short[] box, short[] block) {
        if (box[1] < block[3]) {
            return false;
        }
        int width = Math.max(block[2] - block[0], box[2] - box[0]);
        if (Math.abs(Math.max(block[2] - box[2], block[0] - box[0])) <= width) {
            return true;
        }
        return false;
    }

    /**
     * Breaks one cell: sound at most every 5 ticks, debris of action extra short 1, optional mark
     * effect, the cell's rect registered with param 12, and an item when the cell held one that
     * Game.tryPlace accepts.
     */
    private void spawnAt(int column, int row, int markAnim, int depth) {
        if (Game.soundCooldown <= 0) {
            Game.playSound(1);
            Game.soundCooldown = 5;
        }
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int left = bounds[0] + column * cellWidth;
        int top = bounds[1] + row * cellHeight;
        int centerX = left + (cellWidth >> 1);
        int bottom = top + cellHeight;
        short debrisAnim = getState(1);
        Sprite debris = spawnSprite(sprite, debrisAnim, centerX, bottom, depth, 8192);
        if (markAnim >= 0) {
            debris.startActionAt(markAnim, centerX, bottom, depth, 8192);
        }
        setBounds(bufferB, left, top, left + cellWidth, top + cellHeight);
        Game.setBounds(3, getParam(12), bufferB);
        byte content = collisionMap[column][row];
        collisionMap[column][row] = -2;
        if (content >= 0 && Game.tryPlace(Game.tiles, content, -1)) {
            int itemType = itemTypeFor(content);
            Sprite item = spawn(itemType, centerX, bottom);
            item.setTint(33554432, content);
            initSpawned(item);
        }
    }

    /**
     * Item pop-out: kind 2 homes after 10 ticks with ±7-unit windows, kind 8 walks on ground. Both
     * hold for 6 ticks before moving.
     */
    private static void initSpawned(Sprite item) {
        item.ensureVelocity();
        switch (item.kind) {
            case 2:
                item.setCounters(10, 7);
                item.actionFlags = 16777280;
                item.clampSpeed(-1792, 1792);
                item.limitVelocityY(-1792, 1792);
                item.flags |= 0xa0010;
                break;
            case 8:
                item.actionFlags = 16777217;
                break;
            default:
                break;
        }
        item.startTimed(6);
        item.flags |= 0x80;
    }

    /**
     * Snaps the grid to cell size: 24x24 cells, 4 columns, 2 rows at (130, 100) give posX 168,
     * posY 120 and bounds 120-216 by 72-120.
     */
    private void layoutGrid(boolean reset) {
        short columns = getState(3);
        short rows = getState(4);
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int width = columns * cellWidth;
        int height = rows * cellHeight;
        int snappedX = posX / cellWidth * cellWidth;
        int snappedY = (posY - (cellHeight >> 1)) / cellHeight * cellHeight;
        if (reset) {
            posX = snappedX + (width >> 1);
            posY = snappedY + height;
        }
        setBounds(bounds, posX - (width >> 1), posY - height, posX + (width >> 1), posY);
        // A reset registers the box with 0x4000 | id and allocates all cells as intact; otherwise
        // the box is unregistered.
        if (reset) {
            Game.setBounds(3, 0x4000 | energy, bounds);
            collisionMap = new byte[columns][];
            for (int column = 0; column < columns; column++) {
                collisionMap[column] = new byte[rows];
                for (int row = 0; row < rows; row++) {
                    collisionMap[column][row] = -1;
                }
            }
            return;
        }
        Game.setBounds(3, -1, bounds);
    }

    /**
     * Draws intact cells and item cells (-1 and above), only the rows and columns inside the
     * 240x277 view; row 0 uses extra short 6's action when set.
     */
    private void renderCells() {
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int firstColumn = 0;
        int firstRow = 0;
        int columns = getState(3);
        int rows = getState(4);
        int viewX = Game.getOffsetX(2);
        int viewY = Game.getOffsetY(2, true);
        int left = bounds[0] - viewX;
        int top = bounds[1] - viewY;
        if (left < 0) {
            firstColumn = -left / cellWidth;
            left %= cellWidth;
        }
        if (top < 0) {
            firstRow = -top / cellHeight;
            top %= cellHeight;
        }
        int right = bounds[2] - viewX;
        int bottom = bounds[3] - viewY;
        if (right > 240) {
            columns -= (right - 240) / cellWidth;
        }
        if (bottom > 277) {
            rows -= (bottom - 277) / cellHeight;
        }
        left += 0;
        top += 43;
        int drawX = left + (cellWidth >> 1);
        int startY = top + cellHeight;
        // setAction runs for every row, so the starting anim is put back after the loop.
        int savedAnim = lastAction;
        short topAnim = getState(6);
        for (int column = firstColumn; column < columns; column++) {
            int drawY = startY;
            byte[] cells = collisionMap[column];
            for (int row = firstRow; row < rows; row++) {
                setAction(row == 0 && topAnim != -1 ? topAnim : savedAnim);
                if (cells[row] >= -1) {
                    drawAt(drawX, drawY, 0);
                }
                drawY += cellHeight;
            }
            drawX += cellWidth;
        }
        setAction(savedAnim);
    }

    /**
     * Up to 32 grids per level.
     */
    static void initKeys() {
        if (keys == null) {
            keys = new short[32];
        }
        if (keyCounts == null) {
            keyCounts = new int[32];
        }
        keyCount = 0;
    }

    static void clearKeys() {
        for (int slot = 0; slot < keyCount; slot++) {
            keyCounts[slot] = 0;
        }
        keyCount = 0;
    }

    /**
     * Adds a key once with no broken cells.
     */
    private static void addKey(int key) {
        if (findKey(key) == -1) {
            keys[keyCount] = (short) key;
            keyCounts[keyCount] = 0;
            keyCount++;
        }
    }

    /**
     * Re-registers a broken cell's rect without debris.
     */
    private void paintCell(int column, int row) {
        int cellWidth = getParam(6);
        int cellHeight = getParam(7);
        int left = bounds[0] + column * cellWidth;
        int top = bounds[1] + row * cellHeight;
        setBounds(bufferB, left, top, left + cellWidth, top + cellHeight);
        Game.setBounds(3, getParam(12), bufferB);
    }

    /**
     * Bit k of the saved mask is cell k in column-major order.
     */
    private void restoreCells() {
        int slot = findKey(energy);
        int mask = keyCounts[slot];
        int bit = 0;
        for (int column = 0; column < collisionMap.length; column++) {
            for (int row = 0; row < collisionMap[column].length; row++) {
                if ((mask & 1 << bit) != 0) {
                    collisionMap[column][row] = -3;
                    paintCell(column, row);
                }
                bit++;
            }
        }
    }

    /**
     * Broken (-2) and cleared (-3) cells are both saved.
     */
    private void saveClearedCells() {
        int slot = findKey(energy);
        if (slot == -1) {
            return;
        }
        keyCounts[slot] = 0;
        int bit = 0;
        for (int column = 0; column < collisionMap.length; column++) {
            for (int row = 0; row < collisionMap[column].length; row++) {
                int cellBit = 1 << bit;
                if (collisionMap[column][row] == -2 || collisionMap[column][row] == -3) {
                    keyCounts[slot] |= cellBit;
                }
                bit++;
            }
        }
    }

    private static int findKey(int key) {
        for (int slot = 0; slot < keyCount; slot++) {
            if (keys[slot] == key) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Mode 8 moving platform. When the player lands (checkFocus), the top state bit arms a
     * countdown after which it bursts (flag 0x2000000) or slides down and back (flag 0x10000).
     */
    private void tick() {
        if (isInWater()) {
            clearEffect();
        }
        loadShape(animFrame);
        int nextShape = findShapeKey(layout[2]);
        // the top bit of state marks a pending burst or slide
        if ((state & 0x80000000) != 0 && (state & 0xffffff) != 9 && (state & 0xffffff) != 13) {
            countdown--;
            if (countdown <= 0) {
                if ((flags & 0x2000000) != 0) {
                    enterBurst();
                } else if ((flags & 0x10000) != 0) {
                    enterSlide();
                }
            }
        }
        switch (state & 0xffffff) {
            // Initial: starts on the path of extra short 1 or stands; bursts after 12 ticks and
            // slides after 6.
            case 0:
                {
                    actionFlags = 0;
                    actionFlags |= 0x40;
                    actionFlags |= 4;
                    int shape = findShapeKey(getState(1));
                    clearMotion();
                    if (isValidShape(shape)) {
                        selectShape(shape);
                        finishMove();
                    } else {
                        state = 2;
                    }
                    if ((flags & 0x2000000) != 0) {
                        countdown = 12;
                    } else if ((flags & 0x10000) != 0) {
                        countdown = 6;
                    }
                    saveFrame(posX, posY, lastAction);
                    return;
                }
            case 2:
                actionFlags |= 4;
                clearMotion();
                return;
            // Path walk: on arrival the next point is selected after a wait of layout[4]
            // milliseconds.
            case 3:
                actionFlags |= 0x100;
                actionFlags |= 0x1000000;
                if (applyShape(animFrame)) {
                    clearMotion();
                    selectShape(nextShape);
                    waitFor((layout[4] * 12 + 500) / 1000);
                    actionFlags &= ~0x100;
                    actionFlags &= 0xfeffffff;
                }
                break;
            case 4:
                timer--;
                if (timer <= 0) {
                    finishMove();
                    return;
                }
                break;
            // Burst: the player touching its underside gets handled, and on landing it ends.
            case 9:
                {
                    setAction(4);
                    limitVelocityY(-1, 1);
                    if (isBelowLine(this)) {
                        escort = Game.player;
                        actionFlags &= ~0x100;
                    }
                    if (escort != null) {
                        handleAction(escort);
                    }
                    if (isBoosting()) {
                        actionFlags &= ~4;
                        onDone();
                        return;
                    }
                    break;
                }
            case 13:
                if (isBoosting()) {
                    onDone();
                }
                if (velocity[3] <= 0) {
                    enterRetreat();
                    return;
                }
                break;
            // Retreat back up; it stops exactly on baseY2 instead of passing it.
            case 14:
                if (posY == baseY2) {
                    clearMotion();
                    setModeFlags(0, false);
                    return;
                }
                if (posY + (velocity[3] >> 8) <= baseY2) {
                    clearMotion();
                    velocity[3] = baseY2 - posY << 8;
                    setModeFlags(0, false);
                    return;
                }
                if (posY <= baseY2 + bounds[3] - bounds[1]) {
                    switchAnimation(2, 0, false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks to the selected point at extra short 0 units per tick, or stands.
     */
    private void finishMove() {
        clearMotion();
        if (isValidShape(animFrame)) {
            loadShape(animFrame);
            int speed = getState(0) << 8;
            limitVelocityY(-speed, speed);
            clampSpeed(-speed, speed);
            moveToward(layout[0], layout[1], 256, speed);
            setModeFlags(3, false);
        } else {
            setModeFlags(2, false);
        }
    }

    private void waitFor(int delay) {
        if (delay > 0) {
            this.timer = delay;
            setModeFlags(4, false);
            return;
        }
        finishMove();
    }

    private void enterBurst() {
        actionFlags = 16777479;
        limitVelocityY(-2560, 2560);
        setModeFlags(9, true);
        clearMotion();
        flags |= 0x20000;
    }

    /**
     * Drops at 6 units per tick, slowing by 64 each tick, so it turns after 24 ticks; state 13
     * then calls enterRetreat.
     */
    private void enterSlide() {
        switchAnimation(1, 3, false);
        clearMotion();
        actionFlags = 68;
        limitVelocityY(-5120, 5120);
        clampSpeed(0, 0);
        velocity[3] = 1536;
        velocity[1] = -64;
        state &= 0x7fffffff;
        setModeFlags(13, true);
        baseY2 = posY;
    }

    /**
     * Rises at 4 units per tick toward baseY2.
     */
    private void enterRetreat() {
        clearMotion();
        actionFlags = 64;
        limitVelocityY(-1024, 1024);
        clampSpeed(0, 0);
        velocity[3] = -1024;
        velocity[1] = -1024;
        setModeFlags(14, true);
    }

    private void clearEffect() {
        if (target != null) {
            target = null;
            Game.player.flags &= 0xefffffff;
        }
    }

    private boolean isActiveState() {
        int current;
        if ((current = state & 0xffffff) != 9 && current != 13 && current != 14) {
            return true;
        }
        return false;
    }

    /**
     * Mode 8 takes the player as its rider on first contact and arms its countdown; returns
     * whether the player is its rider.
     */
    private boolean checkFocus() {
        if (this.mode == 8 && !isBoosting()) {
            int current = state & 0xffffff;
            if (target == null && isActiveState()) {
                target = Game.player;
                Game.player.flags |= 0x10000000;
                if ((flags & 0x2000000) != 0 && (current == 2 || current == 3)) {
                    state |= 0x80000000;
                    setAction(1);
                } else if ((flags & 0x10000) != 0 && (current == 2 || current == 3)) {
                    state |= 0x80000000;
                }
            }
        }
        if (target == Game.player) {
            return true;
        }
        return false;
    }

    /**
     * Holds for action 2's length plus 12 ticks, then returns to the saved mode.
     */
    private void onDone() {
        clearEffect();
        ammo[0] = sprite.getCharWidth(2) + 12;
        startLong(2);
        startAction(6, 11, 57344);
    }

    private static boolean isOverlapping(Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.posX, Game.player.posY);
    }



    /**
     * One of the player's bottom corners lies inside and the player's feet are at or above this
     * top.
     */
    private static boolean isPlayerOnTop(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        if (!containsPoint(sprite.boundsNow, Game.player.bounds[0], Game.player.posY) && !containsPoint(sprite.boundsNow, Game.player.bounds[2], Game.player.posY)) {
            return false;
        }
        return Game.player.posY <= sprite.boundsNow[1];
    }
    
    private static boolean isPlayerFootOnTop(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.posX, Game.player.posY) && Game.player.posY <= sprite.boundsNow[1];
    }
    
    private static boolean containsPlayerBottom(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.bounds[0], Game.player.bounds[3]) && containsPoint(sprite.boundsNow, Game.player.bounds[2], Game.player.bounds[3]);
    }
    
    private static boolean isBelowLine(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.posX, Game.player.bounds[1]);
    }
    
    private static boolean touchesPlayerTop(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.posX, Game.player.bounds[1]) || containsPoint(sprite.boundsNow, Game.player.bounds[0] + 1, Game.player.bounds[1]) || containsPoint(sprite.boundsNow, Game.player.bounds[2] - 1, Game.player.bounds[1]);
    }
    
    private static boolean isWithinSpan(final Sprite sprite) {
        sprite.readBounds(sprite.boundsNow);
        return containsPoint(sprite.boundsNow, Game.player.bounds[0], Game.player.bounds[1]) && containsPoint(sprite.boundsNow, Game.player.bounds[2], Game.player.bounds[1]);
    }
    
    private void handleAction(final Sprite sprite) {
        switch (sprite.mode) {
            case 0: {
                if ((this.flags & 0x40000000) != 0x0) {
                    sprite.aimAt(this, 1, false);
                }
                this.onDone();
                break;
            }
            case 6: {
                sprite.addFlags(8);
                break;
            }
        }
    }
    
    /**
     * b replaces the whole state, clearing the top marker; otherwise the top byte is kept.
     */
    private void setModeFlags(final int n, final boolean b) {
        this.state = (b ? n : ((this.state & 0xFF000000) | n));
    }
    
    private void markPending() {
        this.advanceIfPending();
    }
    
    // Linear search of the saved key table; -1 when the key is not stored.
    private static int findSavedKey(final int n) {
        for (int i = 0; i < Sprite.counter; ++i) {
            if ((Sprite.auxBuffer[i] & 0xFFFF) == (n & 0xFFFF)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Stores direction under this id, adding a new entry on first use.
     */
    private void saveKeyValue() {
        int n;
        if ((n = findSavedKey(this.energy)) == -1) {
            n = Sprite.counter;
            Sprite.auxBuffer[Sprite.counter++] = (short)(this.energy & 0xFFFF);
        }
        Sprite.byteBuffer[n] = (byte)this.direction;
    }
    
    private void loadValue() {
        int n;
        if ((n = findSavedKey(this.energy)) != -1) {
            this.direction = Sprite.byteBuffer[n];
        }
    }
    
    /**
     * Mode 14: registers its solid box and slides at up to 5 units per tick to aimY, then swaps
     * ends.
     */
    private void updateByMode() {
        switch (this.state) {
            case 0: {
                this.loadValue();
                this.state = 2;
                Game.setBounds(3, 22, this.bounds);
                break;
            }
            case 3: {
                if (this.direction == -1) {
                    if (this.posX > this.aimY) {
                        this.velocity[2] = -Game.clamp(this.posX - this.aimY << 8, 0, 1280);
                        this.clampSpeed(this.velocity[2], -this.velocity[2]);
                        return;
                    }
                }
                else if (this.posX < this.aimY) {
                    this.velocity[2] = Game.clamp(this.aimY - this.posX << 8, 0, 1280);
                    this.clampSpeed(-this.velocity[2], this.velocity[2]);
                    return;
                }
                this.finishSwap();
                this.clearMotion();
                break;
            }
        }
    }
    
    final void syncBox() {
        if (this.mode == 14) {
            Game.setBounds(3, -1, this.bounds);
        }
    }
    
    /**
     * Snaps to the far end, re-registers the box and swaps the ends so the next push goes back.
     */
    private void finishSwap() {
        this.state = 2;
        Game.setBounds(3, -1, this.bounds);
        this.posX = this.aimY;
        final int boundsWidth = this.boundsWidth();
        this.bounds[0] = (short)(this.posX - (boundsWidth >> 1));
        this.bounds[2] = (short)(this.bounds[0] + boundsWidth);
        Game.setBounds(3, 22, this.bounds);
        this.aimY = this.aimX;
        this.aimX = this.posX;
        this.direction = -this.direction;
    }
    
    /**
     * A dashing player pushing it (brake bit 0x10) from the side opposite its travel starts the
     * slide; the player stands and plays action 40.
     */
    private void tryStartPush(final int n) {
        if ((n & 0x10) != 0x0 && Sprite.currentState == 5) {
            if ((this.isLeftOf(Game.player) && this.direction == -1 && this.posX > this.aimY) || (this.isRightOf(Game.player) && this.direction == 1 && this.posX < this.aimY)) {
                this.state = 3;
                this.saveKeyValue();
                Game.setBounds(3, -1, this.bounds);
                Game.player.clearMotion();
                Game.player.setState(0);
                Game.player.queueState(40, 0);
            }
        }
    }
    
    private boolean isLeftOf(final Sprite sprite) {
        return this.bounds[2] <= sprite.bounds[0];
    }
    
    private boolean isRightOf(final Sprite sprite) {
        return this.bounds[0] >= sprite.bounds[2];
    }
    
    /**
     * Mode 34 hazard with five actions per group (idle, armed, triggered, waiting, ending). A
     * player whose top touches it is hurt.
     */
    private void updateState() {
        if (touchesPlayerTop(this)) {
            escort = Game.player;
            Game.player.aimAt(this, 1, false);
        }
        switch (this.state & 0xFFFFFF) {
            case 0: {
                this.actionFlags = 16778052;
                this.baseY2 = this.bounds[1];
                this.enterIdle();
                return;
            }
            case 2: {
                // Armed hazards count down and then trigger.
                if ((this.state & Integer.MIN_VALUE) != 0x0 && (this.state & 0xFFFFFF) != 0x9) {
                    --this.countdown;
                    if (this.countdown <= 0) {
                        this.triggerHazard();
                        return;
                    }
                }
                return;
            }
            case 4: {
                return;
            }
            case 9: {
                if (this.isFinished()) {
                    this.startCountdown();
                    return;
                }
                break;
            }
            case 18: {
                if (--this.countdown < 0) {
                    this.startFinish();
                    return;
                }
                return;
            }
            case 19: {
                if (this.isFinished()) {
                    this.enterIdle();
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        this.followPath();
    }
    
    private void triggerHazard() {
        this.limitVelocityY(-2560, 2560);
        this.setModeFlags(9, true);
        this.clearMotion();
        this.setStateWithPhase(2);
    }
    
    /**
     * Waits extra short 1 milliseconds.
     */
    private void startCountdown() {
        this.setStateWithPhase(3);
        Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
        this.posY = this.baseY2 + Game.frameRect[3];
        this.centerBox(Game.frameRect[2], Game.frameRect[3]);
        this.countdown = (this.getState(1) * 12 + 500) / 1000;
        this.setModeFlags(18, true);
    }
    
    private void startFinish() {
        this.setStateWithPhase(4);
        Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
        this.posY = this.baseY2 + Game.frameRect[3];
        this.centerBox(Game.frameRect[2], Game.frameRect[3]);
        this.setModeFlags(19, true);
    }
    
    private void moveBox(final int n, final int n2) {
        this.bounds[0] += n;
        this.bounds[1] += n2;
        this.bounds[2] += n;
        this.bounds[3] += n2;
    }
    
    /**
     * Keeps the top at baseY2 while the frame height changes: the box spans baseY2 to baseY2 +
     * frame height.
     */
    private void followPath() {
        Game.loadFrameRect(this.sprite, this.lastAction, this.edgeLeft);
        this.posY = this.baseY2 + Game.frameRect[3];
        this.moveBox(0, Game.frameRect[3] - this.boundsHeight());
        this.centerBox(Game.frameRect[2], Game.frameRect[3]);
    }
    
    /**
     * Waits extra short 0 milliseconds idle.
     */
    private void enterIdle() {
        this.countdown = (this.getState(0) * 12 + 500) / 1000;
        this.state = 2;
        this.setStateWithPhase(0);
    }
    
    // Keeps the group of five actions and selects the phase inside it.
    private void setStateWithPhase(final int n) {
        this.setAction(this.lastAction - this.lastAction % 5 + n);
    }
    
    /**
     * Arms an idle hazard once: top state bit and the next action.
     */
    private void advanceIfPending() {
        if ((this.state & Integer.MIN_VALUE) == 0x0 && (this.state & 0xFFFFFF) == 0x2) {
            this.state |= Integer.MIN_VALUE;
            this.setAction(this.lastAction + 1);
        }
    }
    
    /**
     * Mode 9 spring: a player falling onto it is lifted by half the box height and bounced;
     * straight up when extra short 0 is 0 or no direction (bits 27 = 1|2|8|16) is held.
     */
    private void checkPlayerTouch() {
        if (this.state == 0) {
            this.prepare();
            this.state = 2;
        }
        if (Game.player.posY <= this.posY && overlaps(this.bounds, Game.player.bounds) && Game.player.velocity[3] >= 0) {
            this.setAction(1);
            final short state = this.getState(0);
            Game.playSound(22);
            final int n;
            final int n2 = ((n = this.bounds[3] - this.bounds[1]) >> 1) + this.bounds[1] - this.posY;
            Game.player.shift(0, n2 << 8);
            Game.player.configureDrop(state == 0 || !isKeyPressed(27));
        }
        if (this.lastAction == 1 && this.isFinished()) {
            this.setAction(0);
        }
    }
    
    /**
     * Mode 10 trigger zone: fires a cue once its condition holds. facingLeft stores whether the
     * player was inside last update, so type 5 fires on entry and type 4 on exit.
     */
    private void updateDecision() {
        this.flags &= 0xFFFFFF7F;
        boolean b = false;
        final boolean withinSpan = containsPoint(this.bounds, Game.player.posX, Game.player.posY - (Game.player.boundsHeight() >> 1));
        if (this.state == 6) {
            if (!Game.isPaused()) {
                Game.queueCue(this.getState(3));
                this.state = 2;
                return;
            }
        }
        else {
            final short state = this.getState(2);
            if (withinSpan) {
                // 99999 means no random roll is made
                int rollScale = 99999;
                switch (state) {
                    case 0: {
                        b = true;
                        break;
                    }
                    case 1: {
                        rollScale = 327712;
                        break;
                    }
                    case 2: {
                        if (Game.player.velocity[3] == 0 && (Sprite.currentState == 0 || Sprite.currentState == 6)) {
                            rollScale = 16388;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        b = hasSharedFlag(1);
                        break;
                    }
                    case 5: {
                        b = !this.facingLeft;
                        break;
                    }
                    case 6: {
                        b = (Sprite.currentState == 5);
                        break;
                    }
                    case 7: {
                        final boolean b2 = Sprite.currentState == 10;
                        b = b2;
                        break;
                    }
                }
                // A roll that succeeds also flashes the screen.
                if (rollScale != 99999) {
                    b = Game.rollChance(rollScale);
                    if (b) {
                        Game.flashScreen();
                    }
                }
            }
            else if (state == 4) {
                b = this.facingLeft;
            }
            this.facingLeft = withinSpan;
            if (b) {
                final short state2 = this.getState(5);
                // Extra short 5 of 1 needs Game.hasKey; a delay in extra short 4 holds the zone,
                // and a negative one plays a sound named by the id.
                if (state2 != 1 || Game.hasKey) {
                    if (isOutOfHealth()) {
                        return;
                    }
                    if (Game.isPaused()) {
                        return;
                    }
                    Game.startCue(this.getState(3));
                    this.state = 6;
                    final short state3 = this.getState(4);
                    final int ticks = (state3 * 12 + 500) / 1000;
                    if (ticks > 0) {
                        this.startTimed(ticks);
                        return;
                    }
                    if (state3 >= 0) {
                        return;
                    }
                    Game.playSound(this.energy, 160);
                    this.startTimed(-1);
                }
            }
        }
    }
    
    /**
     * Box of size extra shorts 0 x 1 with its top-left at the record point; the position moves to
     * its bottom centre.
     */
    private void stepMove() {
        final short state;
        final short state2;
        this.setBounds(this.bounds, this.posX, this.posY, this.posX + (state = this.getState(0)), this.posY + (state2 = this.getState(1)));
        this.posX += state >> 1;
        this.posY += state2;
        this.setState(3, Game.cellCode(this.getState(3)));
        Game.queueCue(this.getState(3));
        this.state = 2;
    }
    
    /**
     * Mode 11 door: the player at its foot claims it (code 3); fully inside it is used at once and
     * all input is masked.
     */
    private void updateDoor() {
        if (isSuspended()) {
            return;
        }
        if (this.isPhaseZero() && !this.hasNoTarget() && containsPlayerBottom(this)) {
            this.trackNearest(this, 3);
            return;
        }
        if (!this.hasNoTarget() && isWithinSpan(this)) {
            this.trackNearest(this, 3);
            restoreSearch();
            Sprite.leader.triggerEvent(0);
            this.maskInput(Integer.MAX_VALUE);
        }
    }
    
    private boolean isPhaseZero() {
        return this.lastAction == 0;
    }
    
    private boolean hasNoTarget() {
        return this.getState(0) == -1;
    }
    
    /**
     * The player also ends its round and stands.
     */
    private void moveTo(final int n, final int n2) {
        this.setPositionFixed(n << 8, n2 << 8);
        if (this == Game.player) {
            Game.player.finishRound();
            this.setState(0);
        }
    }
    
    /**
     * Places sprite at this door: for a phase-0 door with n not 0 the sprite's bottom goes to this
     * door's top.
     */
    private void placeRelativeTo(final Sprite sprite, final int n) {
        Sprite sprite2;
        int n2;
        int n3;
        if (this.isPhaseZero()) {
            if (n != 0) {
                sprite2 = sprite;
                n2 = this.posX << 8;
                n3 = this.posY - this.boundsHeight();
            }
            else {
                sprite2 = sprite;
                n2 = this.posX << 8;
                n3 = this.posY + (sprite.boundsHeight() - this.boundsHeight() + 1);
            }
        }
        else if (n == 0) {
            sprite2 = sprite;
            n2 = this.posX << 8;
            n3 = this.posY;
        }
        else {
            sprite2 = sprite;
            n2 = this.posX << 8;
            n3 = this.posY + (sprite.boundsHeight() + 1);
        }
        sprite2.setPositionFixed(n2, n3 << 8);
        Game.needsRedraw = true;
    }
    
    /**
     * Starts the door sequence: the camera focuses on its top or bottom edge and the player plays
     * action 23 or 24; the player stops colliding meanwhile.
     */
    private void triggerEvent(final int n) {
        Game.playSound(10);
        Game.player.clearMotion();
        Game.player.setState(0);
        Game.needsRedraw = true;
        Game.player.flags |= 0x200000;
        Sprite sprite;
        int n2;
        int n3;
        if (this.isPhaseZero()) {
            Game.focusY = this.bounds[1];
            Game.focusMode = 0;
            sprite = Game.player;
            n2 = ((n == 0) ? 23 : 24);
            n3 = 0;
        }
        else {
            Game.focusY = this.bounds[3];
            Game.focusMode = 2;
            sprite = Game.player;
            n2 = ((n == 0) ? 24 : 23);
            n3 = 0;
        }
        sprite.queueState(n2, n3);
        Game.player.actionFlags = 0;
    }
    
    /**
     * Starts a claim round.
     */
    static void resetClaims() {
        Sprite.cursor = null;
        Sprite.bestDistance = 6;
    }
    
    /**
     * Hides the sprite (flags 0x20 and 0x80 off) for n ticks without a saved position, so
     * resumeFromHold only shows it again.
     */
    private void startTimed(final int n) {
        this.saveFrame(-1, -1, -1);
        this.clearFlags();
        this.ammo[0] = n;
    }
    
    /**
     * n -1 holds until resumed by other code, since tickCooldown counts only from 0 up.
     */
    private void holdFor(final int n) {
        this.clearFlags();
        this.ammo[0] = n;
    }
    
    private void clearFlags() {
        this.flags &= 0xFFFFFFDF;
        this.flags &= 0xFFFFFF7F;
        this.clearAction();
    }
    
    /**
     * Shows the sprite again; with a saved point it also returns there with its action and facing
     * and restarts its mode at state 0.
     */
    private void resumeFromHold() {
        this.flags |= 0x20;
        this.flags |= 0x80;
        if (this.ammo[1] != -1) {
            this.setPositionFixed(this.ammo[1] << 8, this.ammo[2] << 8);
            this.setAction(this.ammo[3]);
            this.facingLeft = (this.ammo[5] != 0);
            this.setFacing(this.facingLeft);
            this.clearMotion();
            this.state = 0;
            this.actionFlags = 0;
        }
        if (this.ammo != null) {
            this.ammo[0] = -1;
        }
    }
    
    /**
     * Held, in a state-8 wait, or claimed.
     */
    final boolean isBusy() {
        return (this.ammo != null && this.ammo[0] >= 0) || (this.mode != 6 && this.state == 8 && this.timer > 0) || this == Sprite.leader || this == Sprite.cursor;
    }
    
    /**
     * A hold of 0 resumes on the next tick, since the count drops to -1.
     */
    private void tickCooldown() {
        if (this.ammo != null && this.ammo[0] >= 0) {
            --this.ammo[0];
            if (this.ammo[0] <= 0) {
                this.resumeFromHold();
            }
        }
    }
    
    private void tickMode() {
        if (this.mode != 6 && this.state == 8) {
            --this.timer;
            if (this.timer <= 0) {
                this.state = this.nextState;
            }
        }
    }
    
    /**
     * Waits timer ticks in state 8, then enters nextState.
     */
    private void setCounters(final int timer, final int nextState) {
        this.timer = timer;
        this.nextState = nextState;
        this.state = 8;
    }
    
    final void setFacing(final boolean facingLeft) {
        this.facingLeft = facingLeft;
        if (this.facingLeft) {
            this.drawFlags |= 0x1;
        }
        else {
            this.drawFlags &= 0xFFFFFFFE;
        }
    }
    
    /**
     * Extra record short n; boundsCopy must hold it.
     */
    final short getState(final int n) {
        return this.boundsCopy[n];
    }
    
    private void setState(final int n, final int n2) {
        this.boundsCopy[n] = (short)n2;
    }
    
    /**
     * Resizes keeping the bottom and centre: each side moves by half the width change, so 20 to 27
     * moves each by 3 and gives 26.
     */
    private void centerBox(final int n, final int n2) {
        final int n3 = n - this.boundsWidth();
        final int n4 = n2 - this.boundsHeight();
        this.bounds[0] -= (short)(n3 >> 1);
        this.bounds[1] -= (short)n4;
        this.bounds[2] += (short)(n3 >> 1);
    }
    
    /**
     * Offsets are given for the facing in flags bit 1; the other facing mirrors them around posX:
     * offset -10 width 30 becomes -20.
     */
    private void computeDrawBox(int n, final int n2, final int n3, final int n4) {
        if (this.hitBox == null) {
            this.hitBox = new short[4];
        }
        if (this.facingLeft != ((this.flags & 0x1) != 0x0)) {
            n = -n3 - n;
        }
        this.hitBox[0] = (short)(this.posX + n);
        this.hitBox[1] = (short)(this.posY + n2);
        this.hitBox[2] = (short)(this.hitBox[0] + n3);
        this.hitBox[3] = (short)(this.hitBox[1] + n4);
    }
    
    /**
     * With n3 0 the box starts at posX and extends n to the right, or ends at posX when mirrored.
     */
    private void computeDrawBoxCentered(final int n, final int n2, final int n3) {
        if (this.hitBox == null) {
            this.hitBox = new short[4];
        }
        int n4 = (n3 == 0) ? 0 : (n / n3 + (this.boundsWidth() >> 1));
        if (this.facingLeft != ((this.flags & 0x1) != 0x0)) {
            n4 = n - n4;
        }
        this.hitBox[0] = (short)(this.posX - n4);
        this.hitBox[1] = (short)(this.posY - n2);
        this.hitBox[2] = (short)(this.hitBox[0] + n);
        this.hitBox[3] = (short)(this.hitBox[1] + n2);
    }
    
    /**
     * Inclusive overlap: touching boxes count, unlike the instance overlaps.
     */
    static boolean overlaps(final short[] array, final short[] array2) {
        return array[0] <= array2[2] && array[2] >= array2[0] && array[1] <= array2[3] && array[3] >= array2[1];
    }
    
    /**
     * Half widths minus centre distance: widths 20 and 30 at distance 10 give 15.
     */
    private int horizontalOverlap(final Sprite sprite) {
        final int n = this.posX - sprite.posX;
        final int n2 = (this.bounds[2] - this.bounds[0] >> 1) + (sprite.bounds[2] - sprite.bounds[0] >> 1) - Math.abs(n);
        return n2;
    }
    
    /**
     * Uses the height of the sprite with the larger posY; 0 when both y are equal.
     */
    private int verticalOverlap(final Sprite sprite) {
        final int n = this.posY - sprite.posY;
        final int n2 = this.bounds[3] - this.bounds[1];
        final int n3 = sprite.bounds[3] - sprite.bounds[1];
        int n4 = 0;
        if (n > 0) {
            n4 = n2 - Math.abs(n);
        }
        else if (n < 0) {
            n4 = n3 - Math.abs(n);
        }
        return n4;
    }
    
    private static boolean containsPoint(final short[] array, final int n, final int n2) {
        return array[0] <= n && array[2] >= n && array[1] <= n2 && array[3] >= n2;
    }
    
    private boolean aimAt(final Sprite sprite, final int n, final boolean b) {
        // Pushes this sprite away from the other one. The push is the horizontal overlap in 8-bit
        // fixed point plus a margin of 2560 (10 units), or 5120 (20 units) in water. It is
        // negative when this sprite is at or left of the other. Example: an overlap of 3 gives 768
        // + 2560 = 3328.
        final int n2 = this.horizontalOverlap(sprite) << 8;
        int n3 = n2 + (isInWater() ? 5120 : 2560);
        if (this.posX <= sprite.posX) {
            n3 = -n3;
        }
        int n4 = 0;
        if (isInWater()) {
            final int n5 = this.verticalOverlap(sprite) << 8;
            n4 = n5 + 5120;
            if (this.posY <= sprite.posY) {
                n4 = -n4;
            }
            // In water, an axis whose centres are within 5 units gets no push, so nearly
            // aligned sprites do not jitter.
            if (Math.abs(this.posX - sprite.posX) <= 5) {
                n3 = 0;
            }
            if (Math.abs(this.posY - sprite.posY) <= 5) {
                n4 = 0;
            }
        }
        return this.startHurt(n3, n4, n, b);
    }
    
    /**
     * No hurt in state 9 or when dead. params then describe the hurt: [0] target x, [1] action,
     * [2] next state and [3] target y; in water the hurt returns to swimming.
     */
    private boolean startHurt(final int n, final int n2, final int n3, final boolean b) {
        if (Sprite.currentState == 9) {
            return false;
        }
        if (Game.getStat(3) <= 0) {
            return false;
        }
        // An invulnerable player is reported as handled without a new push unless b forces one.
        if (this.isInvulnerable() && !b) {
            return true;
        }
        sendPenalty(n3, 30);
        Sprite.params[0] = this.velocity[4] + n;
        if (isInWater()) {
            Sprite.params[1] = 33;
            Sprite.params[2] = 13;
            Sprite.params[3] = this.velocity[5] + n2;
        }
        else {
            Sprite.params[1] = lookupGroup(9);
            Sprite.params[2] = 0;
            Sprite.params[3] = this.velocity[5];
        }
        this.setState(9);
        return true;
    }
    
    /**
     * No damage while invulnerable or for n 0; the player's timer gives n2 ticks of
     * invulnerability.
     */
    private static void sendPenalty(final int n, final int n2) {
        if (isInvulnerable()) {
            return;
        }
        if (n == 0) {
            return;
        }
        Game.player.timer = n2;
        Game.setSlot(3, Game.getStat(3) - Game.scaleStat(n, true), false);
    }
    
    static void addSharedFlag(final int n) {
        Sprite.frameCount |= n;
    }
    
    private static boolean hasSharedFlag(final int n) {
        return (Sprite.frameCount & n) != 0x0;
    }
    
    private static void addGlobalBits(final int n) {
        Sprite.globalBits |= n;
    }
    
    private void addFlags(final int n) {
        this.stateFlags |= n;
    }
    
    private boolean hasFlag(final int n) {
        return (this.stateFlags & n) != 0x0;
    }
    
    /**
     * Test and clear in one call.
     */
    private boolean consumeFlag(final int n) {
        if ((this.stateFlags & n) != 0x0) {
            this.stateFlags &= ~n;
            return true;
        }
        return false;
    }
    
    private static boolean isOutOfHealth() {
        return Game.getStat(3) <= 0;
    }
    
    final void killIfAlive() {
        if (isOutOfHealth()) {
            return;
        }
        Game.setSlot(3, 0, false);
        this.startDeath();
    }
    
    /**
     * Player death: freezes, clears cues and queues the death action with 0x1000012, so
     * runQueuedActionState sends event 18 after the animation; other sprites enter state 1.
     */
    private void startDeath() {
        if (Game.player == this) {
            Game.setSlot(3, 0, false);
            this.clampSpeed(0, 0);
            this.limitVelocityY(0, 0);
            this.clearMotion();
            Sprite.debugMode = false;
            Game.setSlot(2, 0, false);
            Game.clearCues();
            Game.playSound(6);
            if (this.mode == 0) {
                this.queueState(altMode ? 33 : 7, 16777234);
                Game.player.timer = 0;
                addSharedFlag(2);
                Game.player.timer = 30;
                Game.lastSprite = -1;
            }
            else {
                Game.sendEvent(18);
            }
            this.flags &= 0xFFFFFDFD;
            Game.onSpriteRemoved();
            this.clearAction();
        }
        else {
            this.state = 1;
        }
    }
    
    /**
     * Distance class of a box from the anchor: 0 on screen, 1 within the kind's params 0-1, 2
     * within them plus 60 and 69, else 3. Flag 0x40000 ignores the vertical axis.
     */
    public static int classifyCollision(final int n, final short[] array, int n2, int n3) {
        final int n4 = array[2] - array[0] >> 1;
        final int n5 = array[3] - array[1] >> 1;
        final int n6 = array[0] + n4;
        final int n7 = array[1] + n5;
        int column;
        int row;
        if (n == 51) {
            column = Game.columnOf(2);
            row = Game.rowOf(2);
        }
        else {
            column = Game.columnOf(n3);
            row = Game.rowOf(n3);
        }
        final int n8 = column - n6;
        final int n9 = row - n7;
        int n10 = (n8 < 0) ? (-n8) : n8;
        int n11 = (n9 < 0) ? (-n9) : n9;
        final int n12 = Sprite.slotData[Sprite.rowStarts[n] + 0];
        final int n13 = Sprite.slotData[Sprite.rowStarts[n] + 1];
        final int n14 = n12 + 60;
        final int n15 = n13 + 69;
        final boolean b = (n2 & 0x40000) != 0x0;
        final int n16 = n10 - n4;
        final int n17 = n11 - n5;
        if (n16 < n14 && (b || n17 < n15)) {
            if (n16 < 120 && (b || n17 < 138)) {
                return 0;
            }
            if (n16 < n12 && (b || n17 < n13)) {
                return 1;
            }
            return 2;
        }
        return 3;
    }
    
    static {
        Sprite.blastBox = new short[4];
        Sprite.bufferB = new short[4];
        Sprite.bufferC = new short[4];
        Sprite.globalBits = 0;
        Sprite.params = new int[6];
        Sprite.currentState = -1;
        Sprite.collisionFlags = 0;
        Sprite.deathCountdown = -1;
        Sprite.initialState = 6;
        Sprite.debugMode = false;
        Sprite.dirTable = new int[] { 0, 1, 3, 4, 6, 7, 9, 8, 6, 5, 3, 2 };
        Sprite.counter = 0;
        Sprite.pathAreas = new short[128];
        Sprite.scratch2 = new short[4];
        Sprite.shapeKeys = new int[256];
        Sprite.cosTable = new int[1280];
        Sprite.layout = new int[5];
        Sprite.slotTable = new int[] { -1, -1, -1, -1, -1, 5, -1, -1, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    }


    static Sprite instance;
    private static int pathCount;
    private static short[] chanceTableB = new short[256];
    private static int[] shapeKeys = new int[256];
    private static int[] cosTable = new int[1280];
    static final int[] maskTable = {0, 0, 0, 0, 0, 2105344, 0, 0, 2097152, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] defaultRect = {-1, -1, 29};

    /**
     * Sets cooldown the way classifyCollision classes a box: screen-space sprites test against the
     * 240x320 screen below 43.
     */
    final void updateHitState() {
        int hit = 0;

        if ((flags & 0x400) != 0) {
            int w = boundsWidth();
            int h = boundsHeight();
            hit = ((posX + (w >> 1)) > 0 && (posX - (w >> 1)) < 240 && posY > 43 && (posY - h) < 320) ? 1 : 0;
            cooldown = hit != 0 ? 0 : 3;
            return;
        }
        short[] rect = (mode == 6 && hitBox != null) ? hitBox : bounds;
        int halfW = (rect[2] - rect[0]) >> 1;
        int halfH = (rect[3] - rect[1]) >> 1;
        int centerX = rect[0] + halfW;
        int centerY = rect[1] + halfH;
        int targetIdx = (kind == 51) ? 2 : angle;
        int tx = Game.columnOf(targetIdx);
        int ty = Game.rowOf(targetIdx);
        int dx = tx - centerX;
        int dy = ty - centerY;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        hit = dx < 120 + halfW ? 1 : 0;
        hit = ((flags & 0x40000) == 0) ? (hit != 0 ? (dy < 138 + halfH ? 1 : 0) : 0) : hit;
        int range = rowStarts[kind];
        int rx = slotData[range];
        int ry = slotData[range + 1];
        if (hit == 0 && (rx > 120 || ry > 138)) {
            int wideHit = dx < rx + halfW ? 1 : 0;
            wideHit = ((flags & 0x40000) == 0) ? (wideHit != 0 ? (dy < ry + halfH ? 1 : 0) : 0) : wideHit;
            cooldown = wideHit != 0 ? 1 : 3;
            return;
        }

        cooldown = hit != 0 ? 0 : 3;
    }

    /**
     * Reads Game.player's flags, not this sprite's, so isPlayerCarried gives the same answer for
     * every sprite.
     */
    private static boolean checkCarriedFlag() {
        if ((Game.player.flags & 0x10000000) != 0) return true;
        return false;
    }

    final boolean isPlayerCarried() {
        return checkCarriedFlag();
    }

    static void copyBounds(short[] src, short[] dst) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
    }

    /**
     * Values are truncated to short.
     */
    private static void setBounds(short[] box, int left, int top, int right, int bottom) {
        box[0] = (short) left;
        box[1] = (short) top;
        box[2] = (short) right;
        box[3] = (short) bottom;
    }

    private static void offsetBounds(short[] box, int dx, int dy) {
        box[0] += (short) dx;
        box[1] += (short) dy;
        box[2] += (short) dx;
        box[3] += (short) dy;
    }

    private int boundsWidth() {
        return bounds[2] - bounds[0];
    }

    final int boundsHeight() {
        return bounds[3] - bounds[1];
    }

    private static boolean isFlagClear(int mask) {
        if ((frameIndex & mask) == 0) return true;
        return false;
    }

    private static void setFlag(int bit) {
        frameIndex |= bit;
    }

    /**
     * Script commands: phase 1 command 2 arms a hazard, phase 3 command 0 moves the sprite and 1
     * starts a bombing run.
     */
    final void handleCommand(int command, int arg1, int arg2, int phase) {
        if (phase == 1) {
            switch (command) {
                case 2:
                    markPending();
                    return;
            }
            return;
        }
        if (phase == 3) {
            switch (command) {
                case 0:
                    Game.mode = 0;
                    moveTo(arg1, arg2);
                    return;
                case 1:
                    startBomberRun((short) arg1, (short) arg2);
                    return;
            }
        }
    }

    static void resetPathCount() {
        pathCount = 0;
    }

    /**
     * Holds at most 32 paths: pathAreas has 128 shorts, four per path. The 33rd call throws
     * ArrayIndexOutOfBoundsException. Coordinates are truncated to short.
     */
    static int addPath(int x0, int y0, int x1, int y1, int key) {
        int base = pathCount * 4;
        pathAreas[base + 0] = (short) x0;
        pathAreas[base + 1] = (short) y0;
        pathAreas[base + 2] = (short) x1;
        pathAreas[base + 3] = (short) y1;
        keyTimes[pathCount] = key;
        return pathCount++;
    }

    /**
     * index must come from a successful findPath.
     */
    static void loadArea(int index) {
        int base = index * 4;
        for (int k = 0; k < 4; k++) {
            scratch2[k] = pathAreas[base + k];
        }
    }

    static int findPath(int key) {
        if (key <= 0) return -1;
        for (int i = 0; i < pathCount; i++) {
            if (keyTimes[i] == key) return i;
        }
        return -1;
    }

    static void resetCurves() {
        cellCount = 0;
    }

    /**
     * Holds up to 64 curves, four shorts each.
     */
    static int addCurve(short x0, short y0, short x1, short y1, short key) {
        int base = cellCount * 4;
        chanceTableB[base + 0] = x0;
        chanceTableB[base + 1] = y0;
        chanceTableB[base + 2] = x1;
        chanceTableB[base + 3] = y1;
        Game.noteShape(y1);
        curveKeys[cellCount] = key;
        return cellCount++;
    }

    private static int curveStartX(int index) {
        return chanceTableB[index * 4 + 0];
    }

    private static int curveStartY(int index) {
        return chanceTableB[index * 4 + 1];
    }

    private static int curveEndX(int index) {
        return chanceTableB[index * 4 + 2];
    }

    private static int itemTypeFor(int index) {
        return chanceTableB[index * 4 + 3];
    }

    private static int findCurveKey(int key) {
        if (key <= 0) return -1;
        for (int i = 0; i < cellCount; i++) {
            if (curveKeys[i] == key) return i;
        }
        return -1;
    }

    static void resetShapes() {
        shapeCount = 0;
    }

    /**
     * Holds up to 256 shapes, five ints each.
     */
    static int addShape(int x, int y, int w, int h, int ox, int key) {
        int base = shapeCount * 5;
        cosTable[base + 0] = x;
        cosTable[base + 1] = y;
        cosTable[base + 2] = w;
        cosTable[base + 3] = h;
        cosTable[base + 4] = ox;
        shapeKeys[shapeCount] = key;
        return shapeCount++;
    }

    /**
     * index must be valid.
     */
    private static void loadShape(int index) {
        int base = index * 5;
        for (int k = 0; k < 5; k++) {
            layout[k] = cosTable[base + k];
        }
    }

    private void selectShape(int index) {
        animFrame = -1;
        if (isValidShape(index)) animFrame = index;
    }

    private static boolean isValidShape(int index) {
        if (index < 0 || index >= shapeCount) return false;
        return true;
    }

    /**
     * Arrival test toward a shape point; kind 11 uses the radial test.
     */
    private boolean applyShape(int index) {
        loadShape(index);
        int px = layout[0] << 8;
        int py = layout[1] << 8;
        if (kind == 11) return checkHitRadial(px, py);
        return checkHitLinear(px, py);
    }

    /**
     * If the next step would pass the point on its main axis, the speed is set to land on it, less
     * the acceleration still to come; arrival is when the whole-unit position equals the point.
     */
    private boolean checkHitLinear(int x, int y) {
        int dx = x - (velocity[4] + velocity[2]);
        int dy = y - (velocity[5] + velocity[3]);
        boolean flip = false;
        if (Math.abs(dx) < Math.abs(dy) && (actionFlags & 1) == 0) {
            flip = (velocity[3] > 0 && dy < 0) || (velocity[3] < 0 && dy > 0);
        } else {
            flip = (velocity[2] > 0 && dx < 0) || (velocity[2] < 0 && dx > 0);
        }
        if (flip) {
            velocity[2] = x - velocity[4] - velocity[0];
            velocity[3] = y - velocity[5] - velocity[1];
        }
        if (posX << 8 == x && posY << 8 == y) return true;
        return false;
    }

    /**
     * true once the sprite moves away from the point on its main axis, or both are zero.
     */
    private boolean checkHitRadial(int x, int y) {
        int dx = x - velocity[4];
        int dy = y - velocity[5];
        if (Math.abs(dx) < Math.abs(dy) && (actionFlags & 1) == 0) {
            if ((velocity[3] > 0 && dy < 0) || (velocity[3] < 0 && dy > 0) ||
                    (velocity[3] == 0 && dy == 0)) return true;
            return false;
        }
        if ((velocity[2] > 0 && dx < 0) || (velocity[2] < 0 && dx > 0) ||
                (velocity[2] == 0 && dx == 0)) return true;
        return false;
    }

    /**
     * Stops an axis at limit: if the next position passes it, force sets the speed to land on it,
     * otherwise it reports arrival; also true when already there.
     */
    private boolean clampAxis(int limit, int axis, int other, boolean force) {
        if (velocity[axis] == 0) return true;
        int pair = (axis == 2) ? 0 : 1;
        int dist = velocity[axis] + velocity[other] + velocity[pair];
        if ((velocity[axis] < 0 && dist < limit) || (velocity[axis] > 0 && dist > limit)) {
            if (!force) return true;
            velocity[axis] = limit - velocity[other] - velocity[pair];
        }
        if (limit == velocity[other]) return true;
        return false;
    }

    private boolean clampX(int limit, boolean force) {
        return clampAxis(limit, 2, 4, force);
    }

    private boolean clampY(int limit, boolean force) {
        return clampAxis(limit, 3, 5, force);
    }

    private static int findShapeKey(int key) {
        if (key <= 0) return -1;
        for (int i = 0; i < shapeCount; i++) {
            if (shapeKeys[i] == key) return i;
        }
        return -1;
    }

    private static int loadedNextKey() {
        return layout[2];
    }

    /**
     * Debug mode flies at 2048; otherwise the player stands.
     */
    static void requestReset() {
        if (debugMode) {
            params[0] = 2048;
            Game.player.setState(17);
            return;
        }
        Game.player.setState(0);
    }

    private void runDebugState(int phase) {
        if (phase == 1) {
            int speed = params[0];
            if (Game.isKeyDown(4240)) {
                speed = params[0] - 1024;
            } else if (Game.isKeyDown(8768)) {
                speed = params[0] + 1024;
            }
            clampSpeed(speed, speed);
            return;
        }
        if (phase == 0) {
            facingLeft = params[0] < 0;
            clampSpeed(params[0], params[0]);
        }
    }

    /**
     * Knockback: x speed dx away with counter acceleration ox, y rise dy with gravity oy;
     * params[0] names the action.
     */
    private void launchSpin(int dir, int speed, int dx, int dy, int ox, int oy) {
        if (Game.getStat(3) <= 0) return;
        if (dir == -1) {
            velocity[2] = -dx;
            velocity[0] = ox;
            clampSpeed(-dx, 0);
        } else {
            velocity[2] = dx;
            velocity[0] = -ox;
            clampSpeed(0, dx);
        }
        velocity[3] = -dy;
        velocity[1] = oy;
        limitVelocityY(-dy, dy);
        params[0] = speed;
        setState(10);
    }

    /**
     * Knocked back: plays the action from params[0] and resets on landing.
     */
    private void runKnockedBackState(int phase) {
        if (phase == 1) {
            if (isBoosting()) requestReset();
            return;
        }
        if (phase == 0) {
            setAction(params[0]);
            finishRound();
            resetSearch();
            return;
        }
        if (phase == 2) clearMotion();
    }

    private void runCrouchState(int phase) {
        if (phase == 1) {
            if (tryShift()) {
                Game.consumeInput();
                return;
            }
            if (tryFlip()) return;
            if (tryTurn(false, false)) return;
            if (!tryTurnAround() && isKeyPressed(3) && isFree()) {
                int g = classifyPosition();
                if (g == 0 || facingLeft == Game.mirrored) {
                    params[0] = 4096;
                    setState(15);
                }
            }
        } else if (phase == 0) {
            clearMotion();
            finishRound();
        }
    }

    /**
     * Raises the dash length to at least 4 more ticks than already run.
     */
    private static void clampTimerFloor() {
        int floor = carried + 4;
        if (params[0] < floor) params[0] = floor;
    }

    /**
     * Dash: 16 units per tick for params[0] ticks (10 by default). A hit on something plays recoil
     * and extends it; running into a wall knocks the player back.
     */
    private void runDashState(int phase) {
        if (phase == 1) {
            if (tryStartFall()) return;
            if (tryStartCombo()) return;
            if (tryTurn(false, false)) return;
            if (isKeyPressed(128)) {
                // keep going
            } else if (isKeyPressed(256)) {
                setState(6);
                return;
            }
            if (canJumpNow()) {
                configureMove(42, 99);
                return;
            }
            if (carried >= params[0]) {
                setState(6);
                return;
            }
            int speed = facingLeft ? -4096 : 4096;
            if (consumeFlag(1)) {
                Game.player.setAction(4);
                clampTimerFloor();
                speed = facingLeft ? 256 : -256;
                flags &= ~0x40;
            }
            clampSpeed(speed, speed);
            applyOffset();
            if (shouldStabilize()) {
                launchSpin(facingLeft ? 1 : -1, 16, 2048, 3072, 0, 512);
                Game.playSound(3);
            }
        } else if (phase == 0) {
            params[0] = 10;
            consumeFlag(1);
            int speed = facingLeft ? -4096 : 4096;
            clampSpeed(speed, speed);
            centerBox(27, 63);
        }
    }

    /**
     * Fall: air steering of 2432; on landing the next state depends on keys and speed.
     */
    private void runFallState(int phase) {
        if (phase == 1) {
            if (tryGroundPound()) return;
            if (steerWithin(2432, 2432, false, true)) {
                velocity[0] = facingLeft ? -384 : 384;
            }
            if (isBoosting()) {
                startAction(12, 11, 57344);
                if (carried > 12) Game.playSound(12);
                if (!tryTurnAround() && isKeyPressed(3)) {
                    setState(1);
                    return;
                }
                if (velocity[2] == 0) {
                    clampSpeed(0, 0);
                    setState(0);
                } else {
                    velocity[2] = Game.clamp(velocity[2], -384, 384);
                    setState(6);
                }
            }
        } else if (phase == 0) {
            finishRound();
            centerBox(27, 63);
        } else if (phase == 2) {
            velocity[3] = 0;
        }
    }

    /**
     * Float: rises with steering for lastInput ticks.
     */
    private void runFloatState(int phase) {
        if (phase == 1) {
            if (isKeyPressed(1)) facingLeft = true;
            else if (isKeyPressed(2)) facingLeft = false;
            if (isKeyPressed(3)) {
                velocity[0] = facingLeft ? -1024 : 1024;
            } else {
                velocity[0] = 0;
                velocity[2] = 0;
            }
            lastInput--;
            if (lastInput <= 0) setState(0);
            return;
        }
        if (phase == 0) {
            actionFlags &= ~1;
            velocity[0] = facingLeft ? -1024 : 1024;
            velocity[1] = -640;
            velocity[3] = 0;
            velocity[2] = 0;
            clampSpeed(-2048, 2048);
            limitVelocityY(-1664, -640);
            return;
        }
        if (phase == 2) {
            Game.setSlot(2, 0, false);
            lastInput = -1;
            clearMotion();
            limitVelocityY(-25600, 25600);
        }
    }

    /**
     * Hurt: halves the distance to the target point each tick, at least one unit per tick, until
     * both axes arrive and the action ends.
     */
    private void runHurtState(int phase) {
        if (phase == 1) {
            int dx = params[0] - velocity[4];
            int dy = params[3] - velocity[5];
            velocity[2] = dx / 2;
            velocity[3] = dy / 2;
            if (Math.abs(velocity[2]) < 256) velocity[2] = dx < 0 ? -256 : 256;
            if (Math.abs(velocity[3]) < 256) velocity[3] = dy < 0 ? -256 : 256;
            if ((flags & 0x10000000) != 0) {
                params[0] = velocity[4];
                params[3] = velocity[5];
            }
            boolean doneX = clampX(params[0], true);
            if (!doneX) doneX = (brakeFlags & 4) != 0 || consumeFlag(16);
            boolean doneY = clampY(params[3], true);
            if (!doneY) doneY = (brakeFlags & 8) != 0 || consumeFlag(32);
            if (doneX && doneY && isFinished()) {
                if (params[2] == 0) requestReset();
                else setState(params[2]);
            }
            return;
        }
        if (phase == 0) {
            resetSearch();
            actionFlags &= ~0x201;
            setAction(params[1]);
            clearMotion();
            clampSpeed(-4096, 4096);
            limitVelocityY(-4096, 4096);
            finishRound();
            return;
        }
        if (phase == 2) velocity[2] = 0;
    }

    /**
     * New life: health to its maximum, one life fewer.
     */
    public final void resetRound() {
        resumeFromHold();
        Game.setSlot(3, Game.getStat(7), false);
        Game.setSlot(5, Game.getStat(5) - 1, false);
        unmaskInput(Integer.MAX_VALUE);
        setState(0);
    }

    public static int getLevelCount() {
        return Game.getStat(5);
    }

    /**
     * Ends a claim, drops a carried target and restores the idle or walk action.
     */
    private void finishRound() {
        if (hasSavedTarget()) endSearch();
        if (target != null) {
            target.flags |= 0x20000;
            target.state = 27;
            target = null;
        }
        unmaskInput(Integer.MAX_VALUE);
        if (currentState == 1) {
            setAction(pickSteerState(0));
        } else if (currentState == 0) {
            setAction(pickIdleState());
        }
    }

    private void runStandState(int phase) {
        if (phase == 1) {
            if (tryStartFall()) return;
            if (tryDashOrGrab()) return;
            if (tryFlip()) return;
            if (tryDrop()) return;
            if (canJumpNow()) {
                configureLevel(99);
                return;
            }
            if (!tryTurnAround() && isKeyPressed(3075)) {
                setState(1);
                return;
            }
            int act = lookupGroup(0);
            if (lastAction == act && carried > 0 && carried % 120 == 0 && !Game.isPaused()) {
                switchAnimation(1, act, false);
            }
        } else if (phase == 0) {
            altMode = false;
            setAction(pickIdleState());
            clearMotion();
            clampSpeed(0, 0);
            limitVelocityY(-25600, 25600);
            centerBox(27, 63);
        }
    }

    private void runSlowDownState(int phase) {
        if (phase == 1) {
            if (tryStartFall()) return;
            if (tryDashOrGrab()) return;
            if (tryTurn(false, false)) return;
            if (canJumpNow()) {
                configureLevel(99);
                return;
            }
            if (!tryTurnAround() && isKeyPressed(3)) {
                setState(1);
                return;
            }
            if (velocity[2] > 0) {
                velocity[0] -= 256;
                if (velocity[0] < -2048) velocity[0] = -2048;
            } else {
                velocity[0] += 256;
                if (velocity[0] > 2048) velocity[0] = 2048;
            }
            if (Math.abs(velocity[2]) <= 1024) {
                setState(0);
                return;
            }
            int flags = tileFlags(rowAt(1), columnAt(2));
            if ((flags & 8) == 0) setState(0);
        } else if (phase == 0) {
            if (velocity[2] > 0) {
                velocity[0] = -128;
                clampSpeed(1024, velocity[2]);
            } else {
                velocity[0] = 128;
                clampSpeed(velocity[2], -1024);
            }
        }
    }

    private static int scaleByIndex(int[] values, int index, int scale) {
        int value = 0;
        if (index < values.length) value = values[index];
        int product = value * scale;
        return product >> 8;
    }

    private void updateSteerAxis(boolean inverse) {
        int scale = (inverse || paused) ? params[4] : params[3];
        velocity[3] = scaleByIndex(jumpCurve, baseY, scale);
    }

    private void updateSteerTarget(boolean inverse) {
        if (params[1] == 3302 && params[2] == 3302 && params[0] != 0) {
            if (velocity[3] < 0) {
                if (inverse) velocity[0] = 0 * params[0];
            } else {
                velocity[0] = -((inverse ? 0 : 1152) * params[0]);
            }
            int base = (inverse || focused) ? params[2] : params[1];
            int clamped = Game.clamp(base + baseX, -4096, 4096);
            if (params[0] < 0) clampSpeed(-clamped, -384);
            else if (params[0] > 0) clampSpeed(384, clamped);
            return;
        }
        velocity[2] = (inverse || focused) ? params[2] : params[1];
        velocity[2] += baseX;
        velocity[2] *= params[0];
        velocity[0] = 0;
    }



    static Sprite pointer;
    static short[] scratchRect = new short[4];
    static short[] otherRect = new short[4];
    static short[] clipRect = new short[4];
    public int tag;
    public int level = 3;
    public int frame;
    public int frameTimer;
    public int subMode;
    private int stateTime = 0;
    private int lastState;
    public int step = 1;
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public int[] registers;
    static int collisionFlags = 0;
    static int pendingAnim;
    static int pendingParam;
    static boolean comboKeyQueued;
    private static int auxValue;
    int savedX;
    int savedY;
    int savedState;
    Profile profile;
    public int variant = 0;
    static byte[] levelData;
    static int waveIndex = 0;
    static final int[][] hitTable = {new int[0], {5569, 0}, {41975809, 0, 16641, 511, -2147483647, 0},
            {41975809, 0, 16641, 511}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};

    private static final int TRANSITION_STEP = 179;

    // =========================================================================
    //   Update methods for each physics state.
    //     runXxxState(phase)  --  phase: 0=enter, 1=tick, 2=exit
    // =========================================================================
    private void runJumpState(int phase) {
        if (phase == 1) {
            Game.cameraMode = 8;
            if (tryGroundPound()) {
                return;
            }
            int dir = params[0] == 0 ? 0 : ((params[0] < 0) ? 8 : 16);
            boolean acDown = isKeyPressed((1 << 2) | (1 << 19) | dir);
            if (lastAction == 9 || lastAction == 19) {
                acDown = true;
            }

            if (alive == false) {
                boolean onGround = isSettled();
                if (onGround || (carried >= 4 && !acDown)) {
                    if (onGround) {
                        velocity[3] = 0;
                    }
                    alive = true;
                }
            }

            if (alive) {
                if (params[0] < 0) {
                    clampSpeed(-params[1], -0x180);
                } else if (params[0] > 0) {
                    clampSpeed(0x180, params[1]);
                }

                velocity[0] = -(params[0] * (0x200));
                velocity[1] = 768;

                if (steerWithin(2432, 2432, false, true)) {
                    velocity[0] = (facingLeft ? -0x180 : 0x180);
                    params[0] = 0;
                    if (isKeyPressed(524316)) {
                        clearCollisions();
                    }
                }
            } else {
                updateSteerTarget(acDown);
                updateSteerAxis(acDown);
            }

            baseY++;

            if (velocity[3] > 0) {
                if (params[5] == -1) {
                    setAction(10);
                }
            }

            if (velocity[3] < 0) {
                if (isSettled()) {
                    velocity[2] = (velocity[2] * 281) >> 8;
                    limitVelocityY(0, 0x6400);
                }
            }

            // && binds tighter than ||, so this reads as baseY past its limit, or falling with
            // bit 20 (the isBoosting bit) set.
            if (baseY > jumpLength || velocity[3] > 0 && (brakeFlags & 0x100000) != 0) {
                if (isBoosting() == false) {
                    setState(2);
                    return;
                }
                startAction(12, 11, 0xE000);
                if (!tryTurnAround() && isKeyPressed(3)) {
                    setState(1);
                } else if (velocity[2] == 0) {
                    clampSpeed(0, 0);
                    setState(0);
                } else {
                    velocity[2] = Game.clamp(velocity[2], -0x180, 0x180);
                    setState(6);
                }
            }
        } else if (phase == 0) {
            clampSpeed(0, 0);
            if (params[5] != -1) {
                setAction(params[5]);
            }
            resetSearch();
            clearCollisions();

            focused = false;
            paused = false;
            alive = false;

            if (Math.abs(velocity[2]) > 2432) {
                focused = true;
                paused = true;
            }

            jumpCurve = Game.spanTable;
            baseX = Math.abs(velocity[2]);
            if (baseX > 0) {
                baseX = 0;
            }
            baseY = 0;
            // baseY is already 1 after enter and grows each tick. The state ends once it
            // passes the span table length, so an empty table ends it on the first tick.
            jumpLength = jumpCurve.length;
            actionFlags &= ~1;
            velocity[0] = 0;
            velocity[1] = 0;

            if (params[1] == 3302 && params[2] == 3302) {
                velocity[2] = 3302 * params[0];
            } else {
                clampSpeed(-0x6400, 0x6400);
            }
            updateSteerAxis(true);
            updateSteerTarget(true);
            baseY++;
            Game.cameraMode = 8;
            limitVelocityY(-0x6400, 0x6400);
            finishRound();
        } else if (phase == 2) {
            Game.cameraMode = 0;
            if (alive) {
                clampSpeed(-0x6400, 0x6400);
            }
        }
    }

    private void runGroundPoundState(int phase) {
        if (phase == 1) {
            if (isBoosting()) {
                addSharedFlag(1);
                if (escort != null) {
                    escort.addFlags(1 << 17);
                }
                if (tileOwner != null) {
                    tileOwner.addFlags(1 << 17);
                }
                queueState(20, 0);
                startAction(28, 2, 0x2000);
                Game.playSound(profile.soundId(20));
            } else if (lastInput != -1 && tileOwner == null) {
                setState(2);
            }
        } else if (phase == 0) {
            lastInput = -1;
            clampSpeed(0, 0);
            velocity[3] = 0x2100;
        } else if (phase == 2) {
            velocity[3] = 0;
        }
    }

    private void startCombo() {
        lastCheckpoint = -1;
        checkpointIndex = (leader != null && leader.ammo != null && leader.ammo[2] > 0 && leader.ammo[2] < 3) ? (3 - leader.ammo[2]) : 0;
        Game.setMode(3);
        setState(11);
    }

    private boolean tryNextComboHit() {
        if (comboKeyQueued && hasSavedTarget()) {
            checkpointIndex++;
            if (checkpointIndex >= axisTable.length) {
                return false;
            } else {
                setState(11);
                return true;
            }
        }
        return false;
    }

    private void runComboState(int phase) {
        if (phase == 1) {

            if (Game.isKeyDown(65536 | 0x20)) {
                comboKeyQueued = true;
            }
            // When the current step matches the stage's cost, play the effect once per checkpoint.
            if (hasSavedTarget()) {
                if (this.checkpointStep == moveCosts[checkpointIndex]) {
                    if (checkpointIndex != lastCheckpoint) {
                        leader.addFlags(1 << 11);
                        // Records the index so the effect plays once per checkpoint.
                        // startCombo resets this to -1.
                        lastCheckpoint = checkpointIndex;
                        spawnSprite(Game.getBank(10, 2), 32 + checkpointIndex, leader.posX, leader.posY, 11, 1 << 13).setFacing(facingLeft);
                    }
                    resetSearch();
                }
            } else if (isFacingComboTarget()) {
                restoreSearch();
            }
            if (isFinished() && tryNextComboHit() == false) {
                resetSearch();
                setState(0);
            }
        } else if (phase == 0) {
            clampSpeed(-2432, 2432);
            if (leader != null) {
                int dx = 0;
                if (this.posX < leader.posX) {
                    dx = leader.bounds[0] - this.bounds[2];
                } else {
                    dx = leader.bounds[2] - this.bounds[0];
                }
                int dy = this.posY;
                if (Math.abs(this.posY - leader.posY) > 2) {
                    dy = findFreeRow(this.posX + dx, this.bounds[1], 8);
                }
                shift(dx << 8, (dy - this.posY) << 8);
            }

            clearMotion();
            setAction(axisTable[checkpointIndex]);

            int action = defaultRect[checkpointIndex];
            if (action != -1) {
                startAction(action, 2, 24576);
            }
            comboKeyQueued = false;
        } else if (phase == 2) {
            velocity[0] = 0;
            velocity[2] = 0;
        }
    }

    private void runRollState(int phase) {
        if (phase == 1) {
            int impulse = 0;
            int kartState = 0;
            boolean canTryJump = hasHeadroom();
            if (canTryJump) {
                int angle = classifyPosition();
                if (angle == 0) {
                    impulse = -153;
                    kartState = 1;
                } else {
                    kartState = (facingLeft != Game.mirrored) ? 1 : 0;
                    if ((angle & 0x10000) != 0) {
                        impulse = kartState != 0 ? -64 : 1536;
                    } else {
                        impulse = kartState != 0 ? -64 : 2048;
                    }
                }

                impulse = facingLeft ? -impulse : impulse;
            }

            velocity[0] = impulse;
            if (kartState != 0 && Math.abs(velocity[2]) < 768) {
                velocity[2] = 0;
                setState(0);
            } else {
                if (Game.isKeyDown(0x400E) && canTryJump) {
                    Game.consumeInput();
                    velocity[2] = 0;
                    setState(0);
                } else {
                    if (shouldStabilize()) {
                        velocity[2] = 0;
                    }
                }
            }
        } else if (phase == 0) {
            int jumpImpulse = facingLeft ? -params[0] : params[0];
            if (Math.abs(jumpImpulse) > Math.abs(velocity[2])) {
                velocity[2] = jumpImpulse;
            }
            clampSpeed(facingLeft ? -4096 : 0, facingLeft ? 0 : 4096);
            centerBox(27, 40);
            finishRound();
        } else if (phase == 2) {
            centerBox(27, 63);
        }
    }

    private void runSlideState(int phase) {
        if (phase == 1) {
            if (canJumpNow()) {
                configureLevel(99);
                return;
            }
            if (velocity[2] > 0) {
                velocity[0] += params[0];
                velocity[0] = Game.clamp(velocity[0], 0, 1024);
            } else {
                velocity[0] -= params[0];
                velocity[0] = Game.clamp(velocity[0], -1024, 0);
            }

            int angle = classifyPosition();
            if (angle != 196611 && angle != 196612) {
                setState(6);
            }
        } else if (phase == 0) {
            classifyPosition();
            cellAt(0);
            int boostLateralMomentum = Game.mirrored ? -params[2] : params[1];
            int boostSpeed = Game.mirrored ? -params[1] : params[2];
            facingLeft = Game.mirrored;
            clampSpeed(boostLateralMomentum, boostSpeed);
            Game.playSound(25);
        } else if (phase == 2) {
            unmaskInput(8);
            unmaskInput(16);
        }
    }

    /** Update animation for the physics state. */
    private void updateAnimation() {
        int parent = parentIndex();
        if (velocity[2] == 0 && velocity[3] == 0) {
            if (parent != 13 && parent != 18) {
                startAction(17, 11, 0);
            }
        } else if (parent != 13 && parent != 18) {
            startAction(18, 11, 0);
        }
    }

    private void runSwimState(int phase) {
        if (phase == 1) {
            int flags = cellOf(0, 1);
            int shouldTurnLeft = ((1 << flags) & 0x3000) != 0 ? 1 : 0;
            int shouldTurnRight = ((1 << flags) & 0xC00) != 0 ? 1 : 0;

            if ((shouldTurnLeft | shouldTurnRight) == 0 && isKeyPressed(128)) {
                Game.setMode(3);
                setState(14);
                return;
            }

            limitVelocityY(-1792, 1792);
            clampSpeed(-1792, 1792);

            if (shouldTurnRight != 0) {
                limitVelocityY(-3840, 3840);
                if (flags == 10) {
                    velocity[1] = -1024;
                } else if (flags == 11) {
                    velocity[1] = 1024;
                }
            } else if (isKeyPressed(8192) && shouldTurnLeft == 0) {
                velocity[1] = 512;
            } else if (isKeyPressed(4096) && shouldTurnLeft == 0) {
                velocity[1] = -512;
            } else {
                boolean positiveVel = velocity[3] > 0;
                int avel = Math.abs(velocity[3]);
                if (avel > 128) {
                    velocity[1] = avel / 6;
                    velocity[1] = positiveVel ? -velocity[1] : velocity[1];
                } else {
                    velocity[1] = 0;
                    velocity[3] = 0;
                }
            }
            if (shouldTurnLeft != 0) {
                clampSpeed(-3840, 3840);
                if (flags == 13) {
                    velocity[0] = -1024;
                } else if (flags == 12) {
                    velocity[0] = 1024;
                }

                if (Math.abs(velocity[2]) == 3840 || !isKeyPressed(61440)) {
                    facingLeft = velocity[2] < 0;
                }
            } else if (isKeyPressed(16384) && shouldTurnRight == 0) {
                facingLeft = true;
                velocity[0] = -512;
            } else if (isKeyPressed(32768) && shouldTurnRight == 0) {
                facingLeft = false;
                velocity[0] = 512;
            } else {
                boolean positiveVel = velocity[2] > 0;
                int avel = Math.abs(velocity[2]);
                if (avel > 128) {
                    velocity[0] = avel / 6;
                    velocity[0] = positiveVel ? -velocity[0] : velocity[0];
                } else {
                    velocity[0] = 0;
                    velocity[2] = 0;
                }
            }
            updateAnimation();

            if (cellOf(0, 0) == -1 && velocity[3] <= 0 && isKeyPressed(524316)) {
                altMode = false;
                clearAction();
                configureDefault();
            }
        } else if (phase == 0) {
            setAction(32);
            actionFlags &= ~1;
            clampSpeed(-1792, 1792);
            limitVelocityY(-1792, 1792);
            centerBox(27, 33);
            Game.playSound(41);
            finishRound();
        }
    }

    private void runSwimDashState(int phase) {
        if (phase == 1) {
            // This tests the key opposite to the one that sets the same facing in runSwimState.
            // There, 0x4000 faces left and 0x8000 faces right.
            int direction = facingLeft ? 0x8000 : 0x4000;
            if ((brakeFlags & 4) != 0 && (brakeFlags & 0x10) == 0) {
                clearMotion();
            }

            if (carried >= 12 || isKeyPressed(direction)) {
                setState(13);
                return;
            }
        } else if (phase == 0) {
            actionFlags &= ~1;

            centerBox(0x1B/*27*/, 0x21/*33*/);
            Game.playSound(0x29/*41*/);

            clearMotion();

            velocity[2] = facingLeft ? -1536 : 1536;
            clampSpeed(-1536, 1536);
            limitVelocityY(0, 0);
        }
    }

    private void runDriftState(int phase) {
        if (phase == 1) {
            if (isKeyPressed(128) || isKeyPressed(16384)) {
                idleCount = 0;
                velocity[2] = velocity[2] + (facingLeft ? -0x500 : 0x500);
                Game.consumeInput();
            } else {
                idleCount++;
                if (idleCount >= idleLimit) {
                    if (facingLeft && velocity[2] < 0) {
                        velocity[2] = velocity[2] + Math.min(-velocity[2], 0x100);
                    } else if (!facingLeft && velocity[2] > 0) {
                        velocity[2] = velocity[2] - Math.min(velocity[2], 0x100);
                    }
                }
            }

            updateAnimation();

            if (pointer == null) {
                pointer = spawnSprite(Game.getBank(13, 2), 0x19/*25*/,
                        posX + 15, posY - 65, 2);
            } else {
                pointer.moveTo(posX + 15, posY - 65);
            }
        } else if (phase == 0) {
            setAction(32);
            actionFlags &= ~1;
            clampSpeed(-2560, -1280);
            limitVelocityY(0, 0);
            centerBox(0x1B, 0x21);
            idleLimit = 2;
            velocity[2] = -1280;
        } else if (phase == 2) {
            Game.playSound(9);
            Game.setPaused(true);
            if (pointer != null) {
                pointer.deactivate();
                pointer = null;
            }
            clearAction();
        }
    }

    private void queueState(int state, int param) {
        pendingAnim = state;
        pendingParam = param;
        setState(18);
    }

    private void runQueuedActionState(int phase) {
        if (phase == 1) {
            if (isFinished()) {
                int value = pendingParam & 0xFFFF;
                if (stageMode == 3) {
                    short frameId = leader.getState(0);
                    resetSearch();
                    trackNearest(Game.spawnSprite(frameId), 4);
                    restoreSearch();
                    leader.placeRelativeTo(this, 0);
                    leader.triggerEvent(1);
                } else if (stageMode == 4) {
                    leader.placeRelativeTo(this, 1);
                    resetSearch();
                    setState(value);
                    Game.player.flags &= ~(1 << 21);
                    unmaskInput(Integer.MAX_VALUE);
                } else if ((pendingParam & 0x1000000) != 0) {
                    Game.sendEvent(value);
                    setState(0);
                } else {
                    setState(value);
                }
            }
        } else if (phase == 0) {
            setAction(pendingAnim);
        }
    }

    // Shifts the speed window by the pending offset while a target is present.
    private void applyOffset() {
        if (Game.hasTarget() == false) {
            return;
        }

        int offset = Game.pendingCount;
        if (offset > 0) {
            clampSpeed(velocity[6] + (offset << 8), velocity[7]);
        }
    }

    private void runWalkState(int phase) {
        if (phase == 1) {
            if (tryStartFall()) {
                return;
            }
            if ((collisionFlags & 2) != 0 && canJumpNow()) {
                this.configureLevel(99);
                return;
            }
            if (!this.steerWithin(1280, 3072, true, false) && carried >= 3) {
                int nextState = Math.abs(this.velocity[2]) <= 1536 ? 0 : 6;
                if (stageMode == 2) {
                    nextState = 0;
                }
                this.setState(nextState);
                return;
            }

            if ((this.velocity[2] > 0 && this.facingLeft) || (this.velocity[2] < 0 && !this.facingLeft)) {
                Math.abs(this.velocity[0]);
                this.velocity[0] = 0;
                this.velocity[2] = 0;
            } else {
                this.velocity[0] += this.facingLeft ? -TRANSITION_STEP : TRANSITION_STEP;
            }
            applyOffset();
            this.setAction(pickSteerState(this.velocity[2]));
        } else if (phase == 0) {
            velocity[0] = 0;
            velocity[2] = 0;
            velocity[0] = facingLeft ? -256 : 256;
            clampSpeed(-3072, 3072);
            this.setAction(pickSteerState(0));

        }
    }

    private void runTugState(int phase) {
        if (phase == 1) {
            if (consumeFlag(2)) {
                setState(0);
                return;
            } else if (consumeFlag(4)) {
                queueState(39, 0);
                return;
            } else if (Game.isKeyPressed(32)) {
                leader.enterChargeState();
            }

        } else if (phase == 0) {
            clampSpeed(0, 0);
            consumeFlag(2);
            consumeFlag(4);

            int frontDistance = leader.posX + (facingLeft ? 1 : -1);
            int left = leader.posY;

            setPositionFixed(frontDistance << 8, left << 8);
        } else if (phase == 2) {
            resetSearch();
        }
    }

    private boolean tryTurnAround() {
        if (!facingLeft && isKeyPressed(1 << 10)) {
            facingLeft = true;
        } else if (facingLeft && isKeyPressed(1 << 11)) {
            facingLeft = false;
        } else {
            return false;
        }
        return true;
    }

    static boolean isInSpecialState() {
        if (currentState != 0 && currentState != 13) {
            return false;
        }
        return true;
    }

    private static boolean shouldStabilize() {
        if ((brakeFlags & (1 << 2)) != 0 && ((brakeFlags & (1 << 4)) == 0 || escort == null
                || escort.mode != 6 && escort.mode != 37)) {
            return true;
        }
        return false;
    }

    private static int pickIdleState() {
        if (stageMode == 2) {
            return 31;
        }
        return lookupGroup(0);
    }

    private static int pickSteerState(int v) {
        if (stageMode == 2) {
            return 30;
        } else if (Math.abs(v) > 2176) {
            return 2;
        }
        return lookupGroup(1);
    }

    private boolean steerWithin(int baseMovement, int mult, boolean dir, boolean altKey) {
        int move = 1;
        int alt = 2;
        if (altKey) {
            move = 9;
            alt = 18;
        }

        boolean left = isKeyPressed(move) && (!isKeyPressed(alt) || this.velocity[2] <= 0);
        boolean right = isKeyPressed(alt) && (!isKeyPressed(move) || this.velocity[2] >= 0);
        if (left) {
            this.facingLeft = true;
            this.clampSpeed(-mult, this.velocity[2] > 0 && dir ? this.velocity[2] : -baseMovement);
            return true;
        } else if (right) {
            this.facingLeft = false;
            this.clampSpeed(this.velocity[2] < 0 && dir ? this.velocity[2] : baseMovement, mult);
            return true;
        }
        return false;
    }

    private boolean tryStartFall() {
        if ((brakeFlags & 1) != 0 && (brakeFlags & 0xC0) == 0
                && (brakeFlags & 0x100000) == 0) {
            this.velocity[3] = 0x1400;
            this.setState(2);
            return true;
        }
        return false;
    }

    private boolean isFacingComboTarget() {
        // Compares against cursor, not leader. Only true at bestDistance 1 when cursor lies on the
        // side this sprite faces; equal posX gives false.
        if (bestDistance == 1) {
            if ((cursor.posX < this.posX) && this.facingLeft) {
                return true;
            } else if (cursor.posX > this.posX && !this.facingLeft) {
                return true;
            }
        }
        return false;
    }

    private boolean tryStartCombo() {
        if (isKeyPressed(128) && isFacingComboTarget()) {
            restoreSearch();
            startCombo();
            return true;
        }
        return false;
    }

    private boolean tryDashOrGrab() {
        if (isKeyPressed(128)) {
            if (hasSavedTarget()) {
                if (stageMode == 2) {
                    if (Game.bonusTarget != null && Game.bonusTarget.kind == 43) {
                        if (!facingLeft) {
                            Game.bonusTarget.runAction(0, 27, 0);
                            Game.bonusTarget.children[0].actionFlags &= ~4;
                            setState(2, -1);
                        }
                    }
                    leader.launch(1, this.facingLeft ? -1 : 1);
                    target = null;
                    queueState(29, 0);
                    resetSearch();
                }
            } else {
                int nextState;
                if (bestDistance == 2) {
                    restoreSearch();
                    leader.applyTargetEffect(this);
                    target = leader;
                    clearMotion();
                    clampSpeed(0, 0);
                    queueState(28, 0);
                    return true;
                }

                if (bestDistance == 0) {
                    restoreSearch();
                    leader.enterChargeState();
                    nextState = 16;
                } else {
                    if (isFacingComboTarget()) {
                        restoreSearch();
                        startCombo();
                        return true;
                    }
                    nextState = 5;
                }
                setState(nextState);
            }
            return true;
        }
        return false;
    }

    private static boolean isBoosting() {
        if ((brakeFlags & 0x100000) != 0) {
            return true;
        }
        return false;
    }

	int tileRow;

	private boolean tryDrop() {
		if (this.isKeyPressed(32)) {
			if (Sprite.bestDistance == 3) {
				restoreSearch();
				leader.triggerEvent(0);
				maskInput(Integer.MAX_VALUE);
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
		Game.refresh();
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
		if (this.isKeyPressed(65536)) {
			if (escort != null
				&& (hit = (escort.flags & 0x4000) != 0) && escort.mode == 8) {
				hit = escort.isActiveState();
				escort.clearEffect();
			}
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
		if (this.isKeyPressed(393216) && isFree()) {
			this.facingLeft = this.isKeyPressed(131072);
			params[0] = 4096;
			this.setState(15);
			return true;
		}
		return false;
	}

	private boolean hasHeadroom() {
		int left = (this.bounds[0] + 1) / 24;
		int right = (this.bounds[2] - 1) / 24;
		// Only the row 24 pixels above bounds[1] is tested. Either corner having flag 8 without
		// 0x40000000 counts as no headroom.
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
		if (this.hasHeadroom() && this.isKeyPressed(64)) {
			this.centerBox(27, 63);
			this.queueState(14, 0);
			return true;
		}
		return false;
	}

	private boolean tryGroundPound() {
		if (this.isKeyPressed(512)) {
			this.queueState(18, 7);
			return true;
		}
		return false;
	}

	private int chooseDirection(boolean allowTurn) {
		int none = 0;
		if (this.isKeyPressed(4)) {
			return 0;
		}
		int dir;
		if (this.isKeyPressed(524292)) {
			dir = 0;
			int blocked = 0;
			if (this.isKeyPressed(524288)) {
				int column = this.rowAt(1);
				int baseRow = this.columnAt(0) + 2;
				blocked = 1;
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
				if (escort != null && (escort.flags & 0x8000000) != 0) {
					blocked = 0;
				}
			}
			if (this.velocity[2] != 0 && allowTurn || blocked != 0) {
				dir = this.facingLeft ? -1 : 1;
			}
		} else {
			dir = this.isKeyPressed(8) ? -1 : 1;
			this.facingLeft = dir == -1;
		}
		return dir;
	}

	private void configureLevel(int speed) {
		params[0] = speed != 99 ? speed : this.chooseDirection(true);
		params[1] = 3302;
		params[2] = 3302;
		params[3] = 204;
		params[4] = 384;
		params[5] = -1;
		Game.playSound(4);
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

	private void applyStat(int ticks) {
		Game.setSlot(2, (ticks * 12 + 500) / 1000, false);
		lastInput = Game.getStat(2);
		this.setState(12);
	}

	private void configureDrop(boolean stop) {
		params[0] = stop ? 0 : this.facingLeft ? -1 : 1;
		params[1] = 2688;
		params[2] = 2688;
		params[3] = 460;
		params[4] = 460;
		params[5] = -1;
		Game.playSound(4);
		this.setState(3);
	}

	private void applyOffset(int dir) {
		this.launchSpin(dir != 99 ? dir
			: Game.player.velocity[2] < 0 ? -1 : 1, 19, 2048, 3072, 0, 512);
	}

	private void enterWater() {
		Game.playSound(9);
		this.setState(13);
		Sprite.altMode = true;
		int spawnY = this.findFreeRow(this.posX, this.bounds[1], 8388608);
		this.startActionAt(13, this.posX, spawnY + 24, 11, 57344);
		this.velocity[3] = 1024;
	}

	private int classifyPosition() {
		int flag;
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

	private static boolean canJumpNow() {
		if (Sprite.pendingDy == 0 && isKeyPressed(524316)) {
			return true;
		}
		return false;
	}

	private static boolean isAttacking() {
		if (Sprite.currentState != 5 && Sprite.currentState != 15
			&& Sprite.currentState != 14 && Sprite.currentState != 11) {
			return false;
		}
		return true;
	}

	static boolean isInWater() {
		return Sprite.altMode;
	}

	// Phase: 0 = enter, 1 = update, 2 = exit
	private void dispatchEvent(int event, int arg) {
		switch (event) {
		case 0:
			runStandState(arg);
			break;
		case 3:
			runJumpState(arg);
			break;
		case 2:
			runFallState(arg);
			break;
		case 1:
			runWalkState(arg);
			break;
		case 13:
			runSwimState(arg);
			break;
		case 15:
			runRollState(arg);
			break;
		case 20:
			runDriftState(arg);
			break;
		case 14:
			runSwimDashState(arg);
			break;
		case 8:
			runSlideState(arg);
			break;
		case 11:
			runComboState(arg);
			break;
		case 10:
			runKnockedBackState(arg);
			break;
		case 4:
			runCrouchState(arg);
			break;
		case 9:
			runHurtState(arg);
			break;
		case 16:
			runTugState(arg);
			break;
		case 5:
			runDashState(arg);
			break;
		case 6:
			runSlowDownState(arg);
			break;
		case 17:
			runDebugState(arg);
			break;
		case 12:
			runFloatState(arg);
			break;
		case 7:
			runGroundPoundState(arg);
			break;
		case 18:
			runQueuedActionState(arg);
			break;
		default:
			break;
		}
	}

	private void applyPieceState(int index) {
		if (index < Sprite.groupTable.length) {
			this.setAction(Sprite.lookupGroup(index));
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

	private void advanceFrame() {
		this.dispatchEvent(Sprite.currentState, 1);
		Sprite.carried++;
	}


    /**
     * velocity is allocated on first use: [0..1] acceleration, [2..3] speed, [4..5] the 8.8
     * position, [6..9] the x and y speed limits.
     */
    final boolean hasVelocity() {
        return this.velocity != null;
    }

    /**
     * The 8.8 position starts at the current position, and the limits start at the +-25600 window
     * that state 0 of updateBehavior also sets, so a sprite that sets no limits of its own still
     * moves.
     */
    final void ensureVelocity() {
        if (this.velocity == null) {
            this.velocity = new int[10];
            this.velocity[4] = this.posX << 8;
            this.velocity[5] = this.posY << 8;
            this.velocity[6] = -25600;
            this.velocity[7] = 25600;
            this.velocity[8] = -25600;
            this.velocity[9] = 25600;
        }
    }

    /**
     * The timed power (count 6, read by hasPower): it runs down one tick each frame while the
     * player updates.
     */
    private void runBonusStep() {
        int left = Game.getStat(6);
        if (left > 0) {
            Game.setSlot(6, left - 1, false);
        }
    }

    /**
     * The behaviour table of this kind takes over from state s on the next update.
     */
    private void tryEnter(int s) {
        this.state = s;
    }

    /**
     * axisTable holds the three combo actions; i must index it.
     */
    private static boolean isAxisIndex(int i) {
        return i >= 0 && i < axisTable.length;
    }

    private void activateAxis(int i) {
        this.setAction(axisTable[i]);
    }

    /**
     * Links a spawned sprite as a child: it takes the first free slot of children, and its own
     * children[0] points back here, as the other links in the class do. Kinds without a children
     * array keep no link on that side.
     */
    private void attach(Sprite child) {
        if (this.children != null) {
            for (int i = 0; i < this.children.length; i++) {
                if (this.children[i] == null) {
                    this.children[i] = child;
                    break;
                }
            }
        }
        if (child.children != null) {
            child.children[0] = this;
        }
    }

    /**
     * Undoes attach: the child no longer points back here, and this sprite forgets it.
     */
    private void detachChild(Sprite child) {
        if (child.children != null && child.children[0] == this) {
            child.children[0] = null;
        }
        for (int i = 0; i < this.children.length; i++) {
            if (this.children[i] == child) {
                this.children[i] = null;
            }
        }
    }

    /**
     * Clears the bits of clear, then sets the bits of set, in stateFlags.
     */
    private void setFlagBits(int clear, int set) {
        this.stateFlags = this.stateFlags & ~clear | set;
    }

    // ---- the behaviour tables of updateTableEnemy, one per kind, indexed by state. Each entry is a
    // pair: (flag mask << 12 | condition type << 6 | next state, condition). Kind 27 keeps the
    // kind 11 rows (defaultAni): states 2 and 3 end in state 1 on a stomp, a touch or a boost, and
    // state 1 runs the death. The kinds that fire (isSpecialType) go to state 8 while the player
    // is in their hit box (0x2: timer 90, stopped), where takeHit takes up to three hits, and
    // leave it when the timer runs out (0x20); a stomp outside it costs one health (action 22).
    // Kinds 12 and 41 stand in state 2; a touch costs the player health and ends them (action 4).
    static final int[][] runTable = { new int[0], { 5569, 0 }, { 34178, 0, 82177, 511, 9023, 90, 1480, 0 },
            new int[0], new int[0], new int[0], new int[0], new int[0], { 131074, 0, 82184, 511 }, new int[0] };
    static final int[][] idleTable = defaultAni;
    static final int[][] dashTable = runTable;
    // Kinds 64 and 55 walk their paths (3). State 5 waits while the timer runs (0x80), then stands
    // (2, stopped) where the path has ended (0x400) or walks on (3); state 8 leaves for it with a
    // timer of 10. Kind 64: a touch pushes the player off (action 30), a dash or roll ends it;
    // locked on, it stands the touch (action 4).
    static final int[][] chaseTable = { new int[0], { 5569, 0 }, { 34178, 0, 83842, 0, 9023, 90, 1480, 0 },
            { 34178, 0, 83843, 0, 9023, 90, 1480, 0 }, new int[0],
            { 34178, 0, 83845, 0, 9023, 90, 1480, 0, 524293, 0, 4195778, 0, 131075, 0 }, new int[0], new int[0],
            { 131845, 10, 82184, 511 }, new int[0] };
    // Kind 55: as kind 11, a stomp or a boost ends it and a touch costs health and ends it.
    static final int[][] dropTable = { new int[0], { 5569, 0 }, { -2105507839, 0, 16641, 511, 9023, 90, 1480, 0 },
            { -2105507839, 0, 16641, 511, 9023, 90, 1480, 0 }, new int[0],
            { -2105507839, 0, 16641, 511, 9023, 90, 1480, 0, 524293, 0, 4195778, 0, 131075, 0 }, new int[0],
            new int[0], { 131845, 10, 16648, 511 }, new int[0] };
    // Kind 57 is kind 12 plus its span (action 20): with room toward the player (0x200) it runs to
    // where the player was (action 8, state 7) and stops outside the span (0x40000); there
    // (0x1000), or with the player in its hit box, it attacks a player in range (action 32, state
    // 9) or locks on; when the attack's timer runs out it runs again or stands.
    static final int[][] turnTable = { new int[0], { 5569, 0 }, { 34178, 0, 82177, 511, 9023, 90, 1480, 0, 2097671, 0 },
            new int[0], new int[0], new int[0], new int[0],
            { 1073743298, 0, 34183, 0, 82177, 511, 16787519, 0, 831, 90, 1480, 0 }, { 131074, 0, 82184, 511 },
            { 82185, 511, 133122, 0 } };
    // Kind 43 starts in state 12 (timer 18), waits there while it is outside the player's
    // activation area (0x4000) and goes to state 2 when the timer has run out. Each
    // timer then starts the next attack: 2 a projectile (36), 9 the partner (26) and a helper (7),
    // whose action 40 sends it to state 13, 10 the partner's call (27) and a lob (19), 11 a throw
    // (35), 14 the tug boss (16); 6 waits for the tug (43 clears what a won tug left), 5 is where a
    // lost tug puts it, 7 and 15 repeat without the partner and the helpers. Outside 5, 6 and 8 a
    // hit of the player's state 11 (0x800) or a stomp (0x8, then state 8) costs health and a side
    // touch pushes the player back.
    static final int[][] pickTable = { new int[0], { 5569, 0 },
            { 8390530, 524318, 33599, 20, 1471, 0, 17986, 0, 131455, 0, 2367, 0, 777, 90, 4098, 0 },
            { 41975809, 0, 16641, 511 }, new int[0], { 131847, 90, 4101, 0 }, { 133887, 0, 775, 90, 4102, 0 },
            { 8390535, 524318, 33599, 20, 1471, 0, 17991, 0, 131455, 0, 2367, 0, 783, 90, 4103, 0 },
            { 131847, 60, 4104, 0 },
            { 8390537, 524318, 33599, 20, 1471, 0, 17993, 0, 132799, 0, 511, 50, 778, 120, 4105, 0 },
            { 8390538, 524318, 33599, 20, 1471, 0, 17994, 0, 132863, 0, 1279, 0, 779, 60, 4106, 0 },
            { 8390539, 524318, 33599, 20, 1471, 0, 17995, 0, 133375, 0, 782, 60, 4107, 0 },
            { 67108876, 0, 131074, 0 }, { 131082, 0 },
            { 8390542, 524318, 33599, 20, 1471, 0, 17998, 0, 131455, 0, 1087, 0, 774, 400, 4110, 0 },
            { 8390543, 524318, 33599, 20, 1471, 0, 17999, 0, 132351, 0, 2303, 0, 782, 60, 4111, 0 } };
    // The action each state starts, per aniType (0 kind 12, 1 kind 11, 2 kind 27, 3 kind 29,
    // 4 kind 41, 5 kind 43, 6 kind 55, 7 kind 57, 8 kind 64); -1 starts none, so a sprite keeps
    // the action its record gives it.
    static final int[][] actionMap = {
            { -1, -1, 0, 1, -1, 0, -1, 1, 11, 4 },
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, 0, 1, -1, 0, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            { -1, -1, 0, 1, -1, 0, -1, 1, 11, 4 },
            { -1, -1, 0, 1, -1, 0, -1, 1, 11, 4 } };

    // The saved values of mode-14 sprites: auxBuffer holds the keys and byteBuffer, at the same
    // index, the direction. 32 entries, as keys.
    static {
        auxBuffer = new short[32];
        byteBuffer = new byte[32];
    }
}
