package app.game;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
 static Sprite current;
 static short[] bufferA = new short[4];
 static short[] bufferB = new short[4];
 static short[] bufferC = new short[4];
 public int speedX;
 public int cooldown;
 public int posX;
 public int posY;
 public short[] bounds;
 public short[] hitBox;
 public int[] velocity;
 public int flags;
 public boolean facingLeft;
 public static boolean altMode;
 public int energy;
 public int shieldLevel;
 public int kind;
 public int mode;
 public static short nextId;
 public int angle;
 private short[] boundsCopy;
 private int animFrame;
 public int[] animFrames;
 public Sprite[] children;
 public int state;
 public int nextState;
 public int timer;
 private int countdown;
 private int direction;
 private Sprite target;
 public int stateFlags;
 static int globalBits;
 public int aimX;
 public int aimY;
 public int baseY2;
 public int[] ammo;
 static int currentState;
 static int carried;
 static int pendingTotal;
 static int count;
 static int collisionFlags;
 static int baseX;
 static int baseY;
 static int bonusD;
 static int lastInput;
 static int lastModeG;
 static int lockB;
 static int lastLevel;
 static int checkpointIndex;
 static int lastCheckpoint;
 private static boolean buttonHeld;
 private int actionFlags;
 int lastX;
 int lastAction;
 int edgeLeft;
 int edgeRight;
 int checkpointStep;
 int drawFlags;
 int queuedAction;
 int cellY;
 boolean dirty;
 BitmapFont sprite;
 static short[] scratch;
 private static Sprite[] pool;
 private static int poolCount;
 static Graphics graphics;
 static byte[] byteBuffer;
 private static short[] chanceTableA = new short[128];


 public Sprite() {
  this.cooldown = 3;
  this.bounds = new short[4];
  this.animFrames = null;
  this.children = null;
  this.timer = 0;
  this.countdown = 0;
  // New sprites start with stateFlags 1, which reset sets to 0.
  this.stateFlags = 1;
  this.lastX = -1;
  this.lastAction = -1;
 }

 private void resetPosition() {
  Engine.measureFrame(this.sprite, this.lastAction, 0);
  this.centerBox(Engine.frameRect[2], Engine.frameRect[3]);
 }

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

 final void parse(short[] buffer, int segmentSize, int index) {
  this.kind = buffer[index + 0];
  this.energy = buffer[index + 1];

  this.flags = 0;
  this.flags |= buffer[index + 6] & 0xFFFF;
  this.flags = this.flags|this.getParam(8);
  this.facingLeft = (this.flags&1) != 0;
  this.mode = this.getParam(5);

  // This comes before moveTo, which takes the fixed-point path only when hasVelocity() holds.
  if ((this.flags&4194304) != 0) this.ensureVelocity();
  this.centerBox(this.getParam(6), this.getParam(7));
  // Header shorts are [0] kind, [1] energy, [2] x, [3] y, [5] action and [6] flags, which are read
  // as 16 bits unsigned.
  this.moveTo(buffer[index + 2]<<8, buffer[index + 3]<<8);
  this.changeAction(buffer[index + 5]);
  this.angle = this.getParam(9);

  // Shorts past the fixed 7-entry header are kept as extra data
  int extra = segmentSize - 7;
  // segmentSize under 8 leaves boundsCopy as it was.
  if (extra > 0) {
   this.boundsCopy = new short[extra];
   for (int i_ = 0; i_ < extra; i_++) this.boundsCopy[i_] = buffer[index + 7 + i_];
  }

  if (this.isMovable() && this.kind != 11) {
   this.computeDrawBox(this.getState(3), this.getState(4), this.getState(1), this.getState(2));
  } else if (this.mode == 14) {
   short n3 = (short) (this.direction = this.getState(1));
   this.aimX = this.posX;
   this.aimY = this.posX + 24 * (this.direction == -1? -this.getState(0): this.getState(0));
   this.loadValue();
   // finishSwap runs only when loadValue changed the direction.
   if (n3 != this.direction) this.finishSwap();
  } else if (this.mode == 28) {
   this.aimX = this.posX;
   this.baseY2 = this.posY;
  }

  if ((this.flags&16777216) != 0) this.actionFlags |= 4;
  if ((this.flags&8388608) != 0) this.saveFrame(this.posX, this.posY, buffer[index + 5]);
  if (this.mode == 10) this.stepMove();
  // state is reset after the mode-specific setup above. Kind 0 then sets it again itself.
  this.state = 0;

  switch (this.kind) {
   case 0:
    this.animFrames = new int[9];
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

 final void unload() {
  this.releaseResources();
  this.sprite = null;
  if (this.mode == 4) this.releaseLinked();
 }

 final void reset() {
  this.releaseResources();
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

 public final void shift(int aimDx_, int rotation_) {
  int cx;
  int cy;
  cx = this.posX;
  cy = this.posY;
  if(this.hasVelocity()) {
   // velocity[4] and velocity[5] hold the position in 8.8 fixed point
   this.velocity[4] = this.velocity[4]+(this.posX-(this.velocity[4]>>8)<<8);
   this.velocity[5] = this.velocity[5]+(this.posY-(this.velocity[5]>>8)<<8);
   this.velocity[4] = this.velocity[4]+aimDx_;
   this.velocity[5] = this.velocity[5]+rotation_;
   this.posX = this.velocity[4]>>8;
   this.posY = this.velocity[5]>>8;
   if((this.flags&514) != 0) {
    this.consumeFlag(16);
    this.consumeFlag(32);
    int hw = this.boundsWidth()>>1;
    int bh = this.boundsHeight();
    int newX;
    int newY;
    // Clamp to the world bounds or to the visible screen area
    if((this.flags&2)!=0) {
     newX = Engine.clamp(this.posX, Engine.worldBounds[0]+hw, Engine.worldBounds[2]-hw);
     newY = Engine.clamp(this.posY, Engine.worldBounds[1]+bh, Engine.worldBounds[3]);
    } else {
     newX = Engine.clamp(this.posX, Engine.cameraX-120+hw, Engine.cameraX+120-hw);
     newY = Engine.clamp(this.posY, Engine.cameraY-138+bh, Engine.cameraY+138);
    };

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
   // Without velocity, the fraction is dropped by an arithmetic shift, so a delta of -0x80 still
   // moves one pixel left.
   this.posX = this.posX+(aimDx_>>8);
   this.posY = this.posY+(rotation_>>8);
  }

  // Bounds follow the integer change in position only.
  if(cx != this.posX || cy != this.posY) this.offsetBounds(this.bounds, this.posX-cx, this.posY-cy);
 }

 private void clearVelocity() {
  if(this.hasVelocity()) this.velocity[1] = this.velocity[3] = this.velocity[2] = this.velocity[0] = 0;
 }

 private void moveTo(int x, int y) {
  // Moves to the origin and then by the target, so both steps go through shift's clamping. x and y
  // are 8.8 values.
  this.shift(-(this.hasVelocity()? this.velocity[4]: this.posX<<8), -(this.hasVelocity()? this.velocity[5]: this.posY<<8));
  this.shift(x, y);
 }

 private void setXLimits(int min_, int max_) {
  this.velocity[6] = min_;
  this.velocity[7] = max_;
 }

 private void setYLimits(int min_, int max_) {
  this.velocity[8] = min_;
  this.velocity[9] = max_;
 }

 /**
  * velocity[0..1] is added into velocity[2..3], which is then kept within the limits in
  * velocity[6..9].
  */
 private void applyVelocityClamp() {
  this.velocity[2] = this.velocity[2]+this.velocity[0];
  this.velocity[2] = Engine.clamp(this.velocity[2], this.velocity[6], this.velocity[7]);
  this.velocity[3] = this.velocity[3]+this.velocity[1];
  this.velocity[3] = Engine.clamp(this.velocity[3], this.velocity[8], this.velocity[9]);
 }

 final void detach() {
  this.sprite = null;
  this.lastAction = -1;
 }

 /**
  * Returns true only on a real change, which restarts the animation counters. Clearing flag 64
  * marks the slot as in use.
  */
 final boolean changeAction(int value) {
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
  * lastAction becomes -1 so the next changeAction always takes effect. Unlike changeAction, dirty
  * is left as it is.
  */
 private void clearAction() {
  this.lastAction = -1;
  this.queuedAction = -1;
  this.edgeLeft = 0;
  this.checkpointStep = 0;
  this.edgeRight = 0;
  this.cellY = 0;
  this.flags &= -65;
  this.drawFlags &= -33;
 }

 final void setPosition(int x, int y) {
  this.posX = x;
  this.posY = y;
 }

 private static void setScratch(short[] buffer) {
  scratch = buffer;
 }

 /**
  * The queued action is stored even when the action is unchanged.
  */
 private boolean setActionRound(int value, int initialQueue, boolean dirtyFlag) {
  if (value != this.lastAction) {
   this.changeAction(value);
   this.queuedAction = initialQueue;
   this.dirty = dirtyFlag;
   return true;
  }
  this.queuedAction = initialQueue;
  return false;
 }

 /**
  * cellY counts completed loops. This holds once a loop has ended and the sprite is back at frame
  * 0, tick 0.
  */
 final boolean isFinished() {
  if (this.cellY >= 1 && this.edgeLeft == 0 && this.edgeRight == 0) return true;
  return false;
 }

 final boolean isAtLastStep() {
  if (this.sprite != null && this.edgeLeft >= this.sprite.frameCount(this.lastAction)-1) return true;
  return false;
 }

 final void drawAt(int x, int y, int flags) {
  if (this.sprite == null) return;
  int index = this.edgeLeft;
  this.sprite.draw(graphics, this.lastAction, index, x, y, flags, 0, 0);
 }

 final void drawAtPos(boolean centered) {
  if (this.sprite == null) return;
  int x = this.posX;
  int y = this.posY;

  // Converts from layer space: with posX 250 and layerX 200, x becomes 170. Y also gains 43.
  if (centered) {
   int w = Engine.layerX(this.angle);
   int h = Engine.layerY(this.angle);
   x -= w-120;
   y -= h-138;
   x += 0;
   y += 43;
  }
  this.drawAt(x, y+( (this.flags&1048576) != 0? Engine.drawOffsetY: 0), this.drawFlags);
 }

 /**
  * edgeLeft is the frame, edgeRight the tick within it, and checkpointStep the ticks since the
  * loop began. A duration of 0 freezes the frame.
  */
 final void advanceFrame() {
  if ((this.flags&64) != 0 || this.sprite == null) return;
  int n_ = this.sprite.frameDuration(this.lastAction, this.edgeLeft)*1;
  if (n_ == 0) return;
  this.edgeRight++;
  this.checkpointStep++;
  if (this.edgeRight < n_) return;
  this.edgeRight = 0;
  this.edgeLeft++;
  if (this.edgeLeft >= this.sprite.frameCount(this.lastAction)) {
   // A queued action replaces looping. changeAction clears dirty, so the per-step movement stops
   // with it.
   if (this.queuedAction >= 0) this.changeAction(this.queuedAction);
   else {
    this.edgeLeft = 0;
    this.checkpointStep = 0;
    this.cellY++;
   }
  }
  // Apply the per-step movement offsets stored as (dx, dy) pairs
  if (this.dirty && scratch != null) {
   // Two shorts per tick: step 3 reads scratch[6] and scratch[7]. Ticks past the end of the table
   // move nothing.
   int idx_ = this.checkpointStep<<1;
   if (idx_+1 < scratch.length) {
    int dx = scratch[idx_]<<8;
    int dy = scratch[idx_+1]<<8;
    // dx is mirrored by the player's facing, with the sense reversed for movable sprites.
    if (((!Engine.player.facingLeft) && this.isMovable()) || (Engine.player.facingLeft && (!this.isMovable()))) dx = -dx;
    this.shift(dx, dy);
   }
  }
 }

 static Sprite create(BitmapFont sprite, int action, int x, int y, int angle) {
  return create(sprite, action, x, y, angle, 0, 0);
 }

 static Sprite create(BitmapFont sprite, int action, int x, int y, int angle, int drawFlags) {
  return create(sprite, action, x, y, angle, drawFlags, 0);
 }

 private static Sprite create(BitmapFont sprite, int action, int x, int y, int angle, int drawFlags, int state) {
  Sprite sp = acquireSlot();
  // Clears flag 2048 so a reused slot does not keep scrolling with Engine.scrollX.
  sp.flags &= -2049;
  sp.sprite = sprite;
  sp.changeAction(action);
  sp.posX = x;
  sp.posY = y;
  sp.angle = angle;
  sp.drawFlags = drawFlags;
  sp.stateFlags = state;
  // -1 means no expiry. update counts down only from values of 0 or more.
  sp.timer = -1;
  sp.lastX = 0;
  return sp;
 }

 final void deactivate() {
  if (this.stateFlags != 0) {
   // The state bits go to the global bits before they are cleared, so each is reported once.
   addGlobalBits(this.stateFlags);
   this.stateFlags = 0;
  }
  this.flags = 0;
  this.drawFlags = 0;
  this.clearAction();
  this.releaseResources();
  this.facingLeft = false;
  markPooled(this);
 }

 static void deactivateAll() {
  for (int i = 0; i < poolCount; i++) {
   pool[i].deactivate();
   // Clearing flag 4096 lets acquireSlot reuse these slots in the same frame.
   pool[i].flags &= -4097;
  }
 }

 // Returns a new pool entry or reuses one that was freed before the current frame
 private static Sprite acquireSlot() {
  int i;
  for (i = 0; i < pool.length; i++) {
   if (pool[i] == null) {
    pool[i] = new Sprite();
    pool[i].energy = allocateId();
    // Slots are only ever added, so pool[0..poolCount) is never null.
    poolCount++;
    break;
   }
   if ((pool[i].flags&64) != 0 && (pool[i].flags&4096) == 0) {
    pool[i].flags &= -65;
    break;
   }
  }
  return pool[i];
 }

 private static void markPooled(Sprite sprite) {
  sprite.flags |= 64;
  sprite.flags |= 4096;
 }

 static void updateAll() {
  for (int i = 0; i < poolCount; i++) {
   Sprite sp = pool[i];
   sp.update();
  }
 }

 /**
  * This runs for free slots too. advanceFrame returns early for them.
  */
 private void update() {
  if ((this.flags&4096) != 0) this.flags &= -4097;

  // drawFlags 0x80000 holds the sprite on its last frame.
  if ((this.drawFlags & 0x80000) == 0 || !this.isAtLastStep()) {
   this.advanceFrame();
  }

  if (this.timer >= 0) {
   this.timer--;
   if (this.timer == 0) {
    this.deactivate();
    this.timer = -1;
   }
  }
  // drawFlags 8192 frees the sprite after one full loop.
  if ((this.drawFlags & 8192) != 0 && this.isFinished()) this.deactivate();
 }

 static void updateGroup(int group) {
  for (int i_ = 0; i_ < poolCount; i_++) {
   Sprite p = pool[i_];
   if (p.angle == group) p.update();
  }
 }

 static void renderGroup(int angle) {
  for (int i_ = 0; i_ < poolCount; i_++) {
   Sprite sp = pool[i_];
   if (sp.angle == angle) {
    if ((sp.flags&64) != 0) continue;
    Sprite sp_ = sp;
    // facingLeft is copied into drawFlags bit 1 before each draw.
    sp_.drawFlags = (sp.facingLeft? (sp_.drawFlags|1): (sp_.drawFlags&-2));

    if (!sp.isFinished() || (sp.drawFlags&8192) == 0) {
     if ((sp.drawFlags&0x40000) != 0) {
      Engine.measureFrame(sp.sprite, sp.lastAction, pool[i_].edgeLeft);
      // The clip is the current frame's rectangle anchored at bottom centre, one pixel wider.
      Engine.setClip(sp.posX-(Engine.frameRect[2]>>1), sp.posY-Engine.frameRect[3], Engine.frameRect[2]+1, Engine.frameRect[3]);
     }

     // Centring is skipped by drawFlags 131072 or flags 1024.
     boolean centered = ((sp.drawFlags&131072) == 0) && ((sp.flags&1024) == 0);
     if ((sp.flags&2048) != 0) sp.shift(Engine.scrollX<<8, 0);
     sp.sprite.variant = sp.lastX;
     sp.drawAtPos(centered);
     if ((sp.drawFlags&0x40000) != 0) Engine.applyClip(Engine.screenClip);
    }
   }
  }
 }

 final void render(boolean flag) {
  if ((this.flags&64) != 0) return;
  Sprite sp = this;
  sp.drawFlags = (this.facingLeft? (sp.drawFlags|1): (sp.drawFlags&-2));
  this.sprite.variant = this.lastX;
  this.drawAtPos(flag);
  if (!this.isFinished() || (this.drawFlags&8192) == 0) this.drawAtPos(flag);
 }

 private static void setShootFlag() {
  collisionFlags |= 1;
 }

 private static void clearShootFlag() {
  collisionFlags &= -2;
 }

 private static void processInput() {
  resetInputBits();
  if((collisionFlags&2)!=0) addInputBits(2);
  if(Engine.isKeyPressed(4240)) addInputBits(1024);
  else if(Engine.isKeyDown(4240)) addInputBits(1025);
  if(Engine.isKeyPressed(8768)) addInputBits(2048);
  else if(Engine.isKeyDown(8768)) addInputBits(2050);
  if(Engine.isKeyDown(16384)) addInputBits(524288);
  if(Engine.isKeyDown(4)) addInputBits(4);
  if(Engine.isKeyDown(2)) {
   // While the shoot flag is set, the direction keys also add bits 1 or 2.
   if((collisionFlags&1)!=0) addInputBits(1);
   addInputBits(8);
  }
  if(Engine.isKeyDown(8)) {
   if((collisionFlags&1)!=0) addInputBits(2);
   addInputBits(16);
  }
  if(Engine.isKeyDown(33024)) addInputBits(32);
  if(Engine.isKeyDown(65568)) addInputBits(128);
  if(Engine.isKeyDown(13008)) addInputBits(256);
  if(Engine.isKeyDown(33024)) addInputBits(512);
  if(Engine.isKeyDown(16398)) addInputBits(64);
  if(Engine.isKeyDown(16398)) addInputBits(4096);
  if(Engine.isKeyDown(33664)) addInputBits(8192);
  if(Engine.isKeyDown(4242)) addInputBits(16384);
  if(Engine.isKeyDown(8776)) addInputBits(32768);
  if(Engine.isKeyDown(33664)) addInputBits(65536);
  if(Engine.isKeyDown(128)) addInputBits(131072);
  if(Engine.isKeyDown(512)) addInputBits(262144);
  // Masked bits are dropped; all input is dropped while the game blocks it
  pendingTotal = pendingTotal&~count;
  if((Engine.gameFlags&1)!=0||Engine.isInputBlocked()) pendingTotal = 0;
 }

 static boolean isDone() {
  if((Engine.gameFlags&1)==0&&count!=Integer.MAX_VALUE) return false;
  return true;
 }

 static void addCount(int bits) {
  count |= bits;
 }

 static void removeCount(int bits) {
  count &= ~bits;
 }

 static void resetCount() {
  count = 0;
 }

 private static void addInputBits(int bits) {
  pendingTotal |= bits;
 }

 private static boolean hasInputBit(int bits) {
  if ((pendingTotal&bits) != 0) return true;
  return false;
 }

 private static void resetInputBits() {
  pendingTotal = 0;
 }

 final int centerY() {
  // + binds before >>, so this is the midpoint minus 23: bounds 100 and 160 give 107.
  return (this.bounds[1]+this.bounds[3]>>1)-23;
 }

 final boolean isPathClear(int collisionY) {
  // Only in state 2 with at least 2 carried. It checks two columns 24 apart in the facing
  // direction.
  if (currentState != 2 || carried < 2) return false;
  int dx = 0;
  for(int i = 0; i < 2; i++) {
   int hY;
   // Each column's free row must lie at least 188 below collisionY.
   if((hY = this.findFreeRow(this.posX+dx, this.posY, 8388616)) - collisionY < 188) return false;
   dx += (this.facingLeft? -24: 24);
  }
  return true;
 }

 /**
  * Builds a spawn record in the layout parse reads. x and y are cast to short, and any shorts
  * after the 7-entry header become extra data. Unknown kinds return null.
  */
 private static Sprite createKind(int kind, int x, int y) {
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
     return s;
    }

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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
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
     Sprite s = Engine.spawn(ns, ns.length);
     return s;
    }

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
     Sprite s = Engine.spawn(ns, ns.length);
     return s;
    }

   default:
    return null;
  }
 }

 private static short allocateId() {
  // After the static init this starts at 10000. Past 32767 it wraps to -32768.
  return ++nextId;
 }


static {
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
}
