/*
 * Runs every actor in the game from one fixed pool of 400 slots, plus a set of static fields that
 * hold the single player's lane, speed and input state. Each frame, updatePlayer clears the draw
 * list and ticks the player, then updateActors ticks each pooled actor. A tick moves the actor
 * through update, then runs the logic for its kind: lane steering and collision probes for the
 * player, flight for shots, or a small bytecode script for data-driven kinds 5 to 8. After that,
 * the actor is inserted into a depth-sorted linked list that paintAll draws. Removed actors are
 * swapped past actorCount so live slots stay packed at the front. bindGame must run first because
 * it fills the pool and the shared sequencers, and setLevel picks the sprite sets that
 * loadLevelSprites has loaded.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * The 22-entry lane tables below are indexed by pathPos + laneIndex, a position on a ring of
     * lane directions. The per-kind tables are indexed by kinds 0 to 4 and, where nested, by
     * variant. Most geometry values count 32-unit world steps, so code multiplies them by 32
     * before adding them to posX or posY.
     */
    public static final int[] animOffsets = { 24, 25 };
    /** Maps actor kind to its base sprite frame offset */
    public static final byte[] typeOffsets = { 0, 6, 9, 13, 21 };
    /** Anchor X offset per actor kind and variant, in 32-unit steps */
    public static final byte[][] kindAnchorX = {
        {8, 8, 10, 8, 16, 16, 16},
        {5},
        {4, 12},
        {10, 10, 5, 4},
        {6, 6, 6}
    };
    /** Anchor Y offset per actor kind and variant, in 32-unit steps */
    public static final byte[][] kindAnchorY = {
        {8, 18, 10, 16, 20, 20, 20},
        {5},
        {15, 16},
        {21, 21, 14, 14},
        {14, 14, 14}
    };
    /** Box width in 32-unit steps per actor kind */
    public static final byte[] sizeX = { 0, 0, 5, 0, 11 };
    /** Box height in 32-unit steps per actor kind */
    public static final byte[] sizeY = { 0, 0, 5, 0, 0 };
    /** Box depth in 32-unit steps per actor kind */
    public static final byte[] sizeZ = { 0, 0, 0, 0, 7 };
    /** Box width per variant of kind 3 actors */
    public static final byte[] subSizeX = { 21, 11, 11, 5 };
    /** Box height per variant of kind 3 actors */
    public static final byte[] subSizeY = { 3, 0, 2, 0 };
    /** Box depth per variant of kind 3 actors */
    public static final byte[] subSizeZ = { 0, 8, 0, 6 };
    /** Exit-cell X offset per lane position */
    public static final byte[] exitDx = {
        11, 13, 17, 20, 22, 23, 25, 27, 25, 24, 19, 17, 14, 10, 8, 6, 3, 3, 0, 2, 3, 9
    };
    /** Exit-cell Y offset per lane position */
    public static final byte[] exitDy = {
        21, 20, 21, 22, 23, 26, 27, 32, 33, 35, 34, 35, 35, 35, 34, 33, 33, 33, 32, 29, 27, 22
    };
    /** Pivot X offset per lane position */
    public static final byte[] anchorX = {
        17, 14, 12, 10, 8, 6, 6, 5, 5, 6, 10, 11, 14, 16, 19, 20, 20, 22, 23, 22, 21, 19
    };
    /** Pivot Y offset per lane position */
    public static final byte[] anchorY = {
        35, 35, 35, 35, 35, 34, 33, 32, 30, 29, 24, 22, 20, 22, 23, 23, 26, 27, 32, 33, 34, 34
    };
    /** Draw X offset per lane position */
    public static final byte[] drawOffsetX = {
        13, 10, 8, 7, 5, 4, 4, 3, 3, 4, 7, 8, 10, 12, 14, 16, 16, 17, 17, 16, 16, 14
    };
    /** Draw Y offset per lane position */
    public static final byte[] drawOffsetY = {
        26, 26, 26, 26, 26, 25, 24, 24, 22, 21, 18, 16, 16, 16, 17, 18, 19, 20, 24, 24, 25, 25
    };
    /** Shot spawn X offset per lane position */
    private static final byte[] spawnDx = {
        5, 6, 7, 6, 7, 8, 16, 19, 24, 25, 0, 4, 3, 6, 3, 4, 4, 7, 8, 15, 21, 0
    };
    /** Shot spawn Y offset per lane position */
    private static final byte[] spawnDy = {
        12, 9, 9, 7, 6, 6, 6, 7, 8, 10, 0, 15, 13, 9, 9, 8, 8, 6, 6, 6, 6, 0
    };
    /** Direction table index per lane position */
    private static final int[] pathIndex = {
        69, 0, 3, 6, 9, 12, 15, 18, 21, 24,
        29, 33, 36, 39, 42, 45, 48, 51, 54, 57,
        60, 65
    };
    /** Total number of lane positions */
    private static final int pathLength = pathIndex.length;
    /** Starting lane offset for each facing direction (N, E, S, W) */
    private static final int[] laneStart = { 0, 3, 11, 14 };
    /** Lowest lane index the player may move to per facing direction */
    private static final int[] minStep = { 0, 2, 0, 2 };
    /** Shot direction index per facing direction */
    private static final int[] spawnAngle = { 60, 6, 54, 66 };
    /** Per-facing axial forward X (N, E, S, W) */
    private static final int[] forwardX = { 0, 1, 0, -1 };
    /** Per-facing axial forward Y (N, E, S, W) */
    private static final int[] forwardY = { -1, 0, 1, 0 };
    /** Per-facing axial strafe X (N, E, S, W) */
    private static final int[] strafeX = { 1, 1, -1, -1 };
    /** Per-facing axial strafe Y (N, E, S, W) */
    private static final int[] strafeY = { -1, 0, 1, 0 };
    /** Relative turn sign: [player facing][actor direction] */
    private static final byte[][] turnTable = {
        { 1, 0, -1, 0 },
        { 0, 1, 0, -1 },
        { -1, 0, 1, 0 },
        { 0, -1, 0, 1 }
    };
    /** Movement X per 8-way direction index */
    private static final int[] dirMoveX = { 11, 16, -11, -16, 0, 11, 0, -11 };
    /** Movement Y per 8-way direction index */
    private static final int[] dirMoveY = { -11, 0, 11, 0, -16, 11, 16, -11 };
    /** 8-way direction index -> next clockwise direction */
    private static final int[] nextDirCw = { 1, 5, 3, 7, 0, 6, 2, 4 };
    /** 8-way direction index -> next counter-clockwise direction */
    private static final int[] nextDirCcw = { 4, 0, 6, 2, 7, 1, 5, 3 };
    /** X offset inside a 32-unit cell per facing direction */
    public static final int[] gridOffsetX = { 0, 0, 31, 31 };
    /** Y offset inside a 32-unit cell per facing direction */
    public static final int[] gridOffsetY = { 31, 15, 0, 15 };
    /** Turn delta X per [facing][action] */
    private static final int[][] turnStepX = {
        { 1, -1, 0, 0 },
        { 0, 0, -1, 1 },
        { -1, 1, 0, 0 },
        { 0, 0, 1, -1 }
    };
    /** Turn delta Y per [facing][action] */
    private static final int[][] turnStepY = {
        { 0, 0, -1, 1 },
        { -1, 1, 0, 0 },
        { 0, 0, 1, -1 },
        { 1, -1, 0, 0 }
    };
    /** Single-frame sequence */
    private static final byte[] idleFrames = { 0 };
    /** Two-frame sequence played while off the centre lane */
    private static final byte[] walkFrames = { 0, 1 };
    /** Two-frame sequence played on the centre lane */
    private static final byte[] runFrames = { 0, 1 };
    /** Optional sequence, unset */
    private static final byte[] pauseFrames = null;
    /** Optional sequence, unset */
    private static final byte[] alertFrames = null;
    /** Three-frame sequence */
    private static final byte[] shotFrames = { 0, 1, 2 };
    /** Frame sequences for the shared animation sequencers */
    private static final byte[][] animFrames = {
        { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1, 2 }, { 0, 1, 2 },
        { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 1, 2, 0 }, { 4, 5 },
        { 0, 1, 2, 3, 4 }, { 6, 7, 8, 9, 10 }, { 0, 1, 0, 2 },
        { 3, 4, 5 }, { 1, 2 }, { 1, 2, 3 }, { 2, 3, 4 },
        { 3, 4, 5 }, { 2, 3 }
    };
    /** Frame duration per animation slot (ticks per frame) */
    private static final byte[] animDelays = { 4, 2, 1, 2, 1, 2, 1, 2, 3, 2, 2, 2, 3, 2, 3, 3, 3, 2 };
    /** X offset of a spawned effect per variant */
    private static final int[] spawnOffsetX = { 0, -1, 0, 0, 0, 0 };
    /** Extra sprite index per fire timer value */
    private static final byte[] fireFrames = { 0, 0, 0, 0, 0 };
    /** Lifetime in ticks per spawned effect variant */
    private static final int[] spawnDelay = { 15, 15, 5, 20, 8, 20 };
    /** Ticks between lane steps, indexed by the step count */
    private static final int[] stepDelays = { 2, 2, 1, 1, 1, 1 };
    /** Per-level sprite data; a null entry reuses the previously loaded sprite */
    private static final int[][] sharedAssets = { null, null, null };
    /** Pool of all actor slots (max 400) */
    private static Actor[] actors = new Actor[400];
    /** Number of active actors at the start of the pool */
    public static int actorCount;
    /** Player-controlled actor instance */
    public static Actor player = new Actor();
    /** Player reference point X used for distance checks */
    private static int playerCentreX;
    /** Player reference point Y used for distance checks */
    private static int playerCentreY;
    /** Reference to the owning game instance */
    private static Game game;
    /** Current map width in world units */
    public static int mapWidth;
    /** Current map height in world units */
    public static int mapHeight;
    /** Sequencer for the player's lane-step animation */
    private static Sequencer stepSequencer = new Sequencer();
    /** Sequencer driven by the single-frame sequence */
    private static Sequencer idleSequencer = new Sequencer();
    /** Sequencer used by kind 1 actors */
    private static Sequencer shotSequencer = new Sequencer();
    /** Shared animation sequencers selectable from scripts */
    private static Sequencer[] animations = new Sequencer[18];
    /** Player part sprites (6 parts x 3 levels) */
    private static Sprite[][] partSpriteSets = new Sprite[6][3];
    /** Actor sprite per level (0..2) */
    private static Sprite[] actorSprites = new Sprite[3];
    /** Counter digit sprite per level (0..2) */
    private static Sprite[] digitSprites = new Sprite[3];
    /** Styles applied to the first five part sprite sets */
    public static SpriteStyle[] partStyles = new SpriteStyle[6];
    /** Style applied to the actor sprites */
    public static SpriteStyle actorStyle;
    /** Active part sprite set for the current level */
    private static Sprite[] partSprites;
    /** Active actor sprite for the current level */
    private static Sprite actorSprite;
    /** Sprite used for kind 8 actors */
    private static Sprite bonusSprite;
    /** Counter sprite digits for the current level */
    private static Sprite digitSprite;
    /** Direction X components, scaled by 64 */
    public static byte[] dirCos;
    /** Direction Y components, scaled by 64 */
    public static byte[] dirSin;
    /** Head of the depth-sorted list of visible actors */
    public static Actor actorListHead;
    /** Sweep box world X origin */
    private static int boxX;
    /** Sweep box world Y origin */
    private static int boxY;
    /** Sweep box width */
    private static int boxW;
    /** Sweep box height */
    private static int boxH;
    /** Sweep box half-extent */
    private static int boxHalf;
    /** Look-ahead delta X */
    private static int moveDx;
    /** Look-ahead delta Y */
    private static int moveDy;
    /** Clipping rectangle origin X */
    private static int rectX;
    /** Clipping rectangle width */
    private static int rectW;
    /** Sprite bounding box origin X */
    private static int spriteX;
    /** Sprite bounding box origin Y */
    private static int spriteY;
    /** Sprite bounding box width */
    private static int spriteW;
    /** Sprite bounding box height */
    private static int spriteH;
    /** Sprite bounding box depth */
    private static int spriteD;
    /** Per-scanline clipping X */
    private static int clipX;
    /** Per-scanline clipping width */
    private static int clipW;

    /**
     * Chosen by setLevel. It selects the sprite set (0..2), is compared by script opcodes
     * 0x34/0x35, and feeds the counter value of kind 5 variant 27 actors.
     */
    public static int levelIndex;
    /**
     * Picks the entry from multi-entry script index tables (frames[3], frames[4], frames[5]) in
     * findFrameScript.
     */
    public static int variantIndex;
    /**
     * In hard mode setMode targets speed 0 instead of 16, and setLevel uses wider route limits.
     */
    public static boolean hardMode;
    /**
     * Bounds on Game.routeDistance for the player: -1800..6000 normally and -6000..4500 in hard
     * mode. In state 10, crossing one forces a lane shift; in state 13 the position is clamped
     * back.
     */
    private static int rightLimit;
    private static int leftLimit;
    /**
     * When no ride script is loaded and no target speed is set, a tick with no throttle input
     * (turnX 0) aims for speed 60.
     */
    public static boolean autoCruise;
    /**
     * When set, a tick without lane input and without a target lane steers toward the centre lane
     * 4.
     */
    public static boolean autoCentre;

    /**
     * Player facing 0..3, matching the N, E, S, W order of the per-facing tables. Being static, it
     * is also what every actor's snapToGrid and tick read through this.facing.
     */
    public static int facing;
    /**
     * Ring position of the lane set; pathPos + laneIndex selects the current lane entry. laneIndex
     * 4 is the centre lane used by startRun and playStepAnimation.
     */
    public static int pathPos;
    /**
     * Sign of the last lane input. A change resets turnCooldown and turnStep so the first step in
     * a new direction happens on the same tick.
     */
    public static int lastTurn;
    /**
     * Ticks left before the next lane step. It is refilled from stepDelays, so repeated steps
     * speed up from 2 ticks to 1.
     */
    public static int turnCooldown;
    /**
     * Index into stepDelays. It grows with each step and is reset when the input changes or an
     * automatic lane shift happens.
     */
    public static int turnStep;
    /**
     * Ticks of hold before moving in turnDir, set to 5 when canTurn refuses a step or an automatic
     * shift pushes the other way. This stops an immediate step back.
     */
    public static int turnHold;
    public static int turnDir;
    public static int nextFacing;
    public static int laneIndex;
    /**
     * Lane the player is steered toward, or -1 for none; while cornering (state 12) it holds the
     * ring position to reach instead.
     */
    public static int targetLane;
    /**
     * Player speed, normally clamped to 20..120. It scales the direction tables as (dir * speed)
     * >> 6 to give the per-step move.
     */
    public static int speed;
    /**
     * Speed the player eases toward, or -1 to follow throttle input.
     */
    public static int targetSpeed;
    /**
     * Speed saved by approachCorner and restored after the corner.
     */
    public static int savedSpeed;
    /**
     * Input axes for one tick: turnX is throttle (positive speeds up, negative brakes) and turnY
     * is lane change. They are rebuilt from applyTurn or the ride script and cleared by
     * updatePlayer.
     */
    public static int turnX;
    public static int turnY;
    public static boolean throwRequested;

    /**
     * True while braking or cornering. The player's leg animation pauses while it is set, and its
     * rising edge shows effect 13.
     */
    private static boolean turning;
    /**
     * Set when the lane changed this tick, so tickPlayer snaps the position back onto the grid
     * after moving.
     */
    private static boolean pathChanged;
    /**
     * Set by a shot's tick once it has flown 14 or more ticks; read by script opcode 0x47.
     */
    private static boolean longThrow;
    /**
     * Throw countdown 4..0. The shot leaves at value 2, and a new throw is accepted only at 0.
     */
    private static int fireTimer;

    /**
     * Counts 5 ticks after a jump lands; reaching zero adds 100 time.
     */
    private static int landingTimer;
    /**
     * Ring index whose direction is averaged into the movement while braking during a lane change
     * or cornering, or -1.
     */
    private static int lockedLane;
    /**
     * 0 for a normal run; setMode sets 1 (lead) or 2, which change what state 10 does once the
     * player reaches lane 4.
     */
    private static int mode;

    /**
     * Counts player ticks while a ride script is loaded; playback fires an entry when its tick
     * field equals this value.
     */
    private static int frameTick;
    /**
     * Ride playback entries are tick, command and, for 0x100, a music id. 0x101 ends the level;
     * other commands pack throw in bit 0, turnY + 1 in bits 1-2 and turnX + 1 in bits 3-4.
     */
    private static short[] rideScript = new short[256];
    private static int scriptPos;

    public static boolean rideLoaded;
    private static int[] pathRoute;
    /**
     * Route and forward distance of the last chase started by a kind 7 actor's frames[4] script.
     * While chasing is set, the player plays sound 0 once its forward distance reaches
     * chaseDistance.
     */
    private static int[] lastRoute;
    private static int chaseDistance;
    private static boolean chasing;

    /** Header and script data per scripted actor variant */
    public static byte[][][] spriteData = new byte[69][][];
    /** Header and script data for kind 8 actors */
    public static byte[][][] bonusData = new byte[0][][];

    /** Variant within the actor kind */
    public int variant;
    /** Actor kind (-1 for the player) */
    public int kind;
    /** Header and script arrays of a scripted actor */
    public byte[][] frames;
    /**
     * Per-actor state. Scripted actors use 0 (waiting), 1 (started) and 2 (entry running). The
     * player uses 10..15 for run, corner approach, cornering, jump and pause. Shots use 20 (in
     * flight) and 21 (falling); hit kinds 2 and 3 use 40. Values of 90 and above (crash, fell into
     * a hole, exit or hit script) end player and shot processing.
     */
    private int state;
    /**
     * Ticks a shot has flown. computeMoveBox aims at the player only while it is at most 1.
     */
    private int flightTicks;
    /**
     * Lifetime of spawned effects; tick removes the actor on the tick it counts down to zero.
     */
    private int delayTimer;
    /**
     * World position. snapToGrid keeps it aligned to 32-unit cells plus a per-facing offset.
     */
    public int posX;
    public int posY;
    /**
     * Height above ground, subtracted from the screen Y; jumpVel is added to it each update.
     */
    public int altitude;
    /**
     * Per-update velocity added to posX and posY.
     */
    public int moveX;
    public int moveY;
    public int jumpVel;
    /**
     * Shared sequencer; when set, its frame overrides frameIndex in paint and in the visibility
     * test.
     */
    private Sequencer currentAnim;
    /**
     * Added to the frame before drawing; setType derives it from the kind or the data header.
     */
    private int frameBase;
    private int frameIndex;
    /**
     * Speed factor in tenths, set by opcode 0x0c, used by opcodes 0x0b and 0x10.
     */
    private int speedScale;
    /**
     * 8-way direction into dirMoveX/dirMoveY, rotated by opcodes 0x0e/0x0f.
     */
    private int dirIndex;
    private int waitTicks;
    private byte[] script;
    private int scriptPc;
    /**
     * World point of the last probeCell, passed to game.showPrompt.
     */
    private int probeX;
    private int probeY;
    /**
     * Route array [facing, startX, startY, ...]; routeId caches route[0]. Routes are compared by
     * reference (sameRoute, cullActors).
     */
    public int[] route;
    public int routeId;
    /**
     * Screen coordinates, derived in update as world * 24 / 1024.
     */
    public int drawX;
    public int drawY;
    /**
     * Three-bit masks for the 4096-unit tile column and row and their neighbours. An actor counts
     * as onScreen when both masks overlap the player's.
     */
    private int tileMaskX;
    private int tileMaskY;
    private boolean visible;
    private boolean onScreen;
    /**
     * Keeps a scripted actor treated as on screen even when its masks miss the player's.
     * cullActors and child spawning set it; update clears it once the actor is really on screen.
     */
    private boolean needsRedraw;
    /**
     * True when this actor's route array is the same object as the player's; gates entry scripts
     * and the 0x24/0x25 conditions.
     */
    private boolean sameRoute;
    private boolean dirtyPos;
    /**
     * Once set (by a position opcode), update stops recomputing the tile masks, so the actor keeps
     * the on-screen region it had then.
     */
    private boolean initialized;
    private boolean removed;
    /**
     * Marked for removal on the next cullActors instead of immediately.
     */
    private boolean retired;
    /**
     * Set on children spawned with opcode 0x3c; an actor with a parent skips its own spawn
     * opcodes.
     */
    public Actor parent;
    private Actor nextActor;
    /**
     * Map cell record from game.cellAt, for kind 2 and scripted kinds. Element 6 is tested by
     * condition 0x28 and element 2 feeds scoreValue.
     */
    public int[] currentCell;
    /**
     * -1 by default. It holds the displayed counter for kind 5 variant 27 and the price passed to
     * game.canPay when a shot hits a kind 2 actor.
     */
    public int scoreValue;

    /**
     * Returns header row 0 of a scripted variant. Header bytes used here: [1] kind, [2..4] width,
     * height and depth in 32-unit steps, [5..6] anchor, [7] frame base, [8] hit or exit script
     * index, [11] direction or event id.
     */
    public static final byte[] getSpriteData(int row) {
        return spriteData[row][0];
    }

    /**
     * Offsets the route distance by the actor's width and by height plus depth, all in world
     * units. Condition 0x29 compares the result with 1800, and cullActors with 1200.
     */
    private int routeOffsetDistance() {
        byte[] header = frames[0];
        int ox = header[2] * 32;
        int oy = (header[3] + header[4]) * 32;
        return Game.routeDistance(route, posX, posY, ox, oy);
    }

    /**
     * Convenience wrapper: returns the forward distance using this actor's own
     * position.
     *
     * @return distance along the current route's facing axis
     *
     */
    public final int forwardDistance() {
        return forwardDistance(route, posX, posY);
    }

    /**
     * Computes the forward distance along a route's facing axis from its start
     * cell.
     *
     * @param route route array [facing, startX, startY, ...]
     * @param worldX actor world X position
     * @param worldY actor world Y position
     * @return signed distance along the route's forward axis
     *
     */
    public static int forwardDistance(int[] route, int worldX, int worldY) {
        // Projects the offset from the route start onto the route facing's axis. Example: facing 1
        // (east) has forwardX 1 and forwardY 0, so start X 1000 and world X 1640 give 640.
        int d = route[0];
        return (worldX - route[1]) * forwardX[d] + (worldY - route[2]) * forwardY[d];
    }

    /**
     * Places the actor at the given distance from the route start along the
     * strafe axis, then recomputes world position and grid cell.
     *
     * @param distance distance to advance
     *
     */
    public final void advanceAlongRoute(int distance) {
        // Uses the strafe vector of routeId, which for facing 0 is (1, -1), so distance 100 gives
        // start + (100, -100). moveTo then snaps to the grid, so the final position can differ by
        // up to one cell.
        posX = route[1] + distance * strafeX[routeId];
        posY = route[2] + distance * strafeY[routeId];
        moveTo(posX, posY, false);
    }

    // role: 0 start, 1 entry, 2 hit, 3 exit
    private byte[] findFrameScript(int role) {
        // v indexes frames; -1 means this role has no script and null is returned.
        int v = -1;

        // Kind 7 picks its entry script from turnTable, with the player facing as row and the
        // actor's header direction as column. Sign 1 gives frames[2] and -1 gives frames[3], both
        // only when visible; 0 gives the frames[5] entry for variantIndex when the actor sits on a
        // cell, else frames[4].
        if (this.kind == 7) {
            switch (role) {
                case 1: {
                    byte direction = this.frames[0x0][0xb];
                    byte turnSign = turnTable[this.facing][direction];

                    if (turnSign > 0) {
                        if (this.visible)
                            v = 2;
                    } else if (turnSign < 0) {
                        if (this.visible)
                            v = 3;
                    } else {
                        if (this.currentCell != null) {
                            v = this.frames[0x5][this.variantIndex];
                        } else
                            v = 4;
                    }
                    break;
                }
                case 2:
                case 3: {
                    // Kind 7 hit and exit share header[8]; values 0 and 1 would point at the
                    // header or start script, so only indices above 1 count.
                    byte[] header = this.frames[0x0];
                    v = header[8];

                    if (!(v > 1)) {
                        v = -1;
                    }
                    break;
                }
            }
        } else {
            switch (role) {
                case 1: {
                    byte[] entries;
                    // Other kinds take entry scripts from frames[3] on east/west routes (routeId 1
                    // or 3) and frames[4] otherwise. A one-entry table serves every variantIndex.
                    if (routeId == 1 || routeId == 3)
                        entries = this.frames[0x3];
                    else
                        entries = this.frames[0x4];
                    if (entries.length == 1)
                        v = entries[0];
                    else
                        v = entries[variantIndex];
                    break;
                }
                // Asking for the hit or exit role also moves non-kind-7 actors to state 92 or 90,
                // even when they have no such script. playsExitSound therefore changes state too.
                case 2:
                    if (this.frames.length > 2)
                        v = this.frames[2][0];
                    this.state = 92;
                    break;
                case 3:
                    if (this.frames.length > 2) {
                        v = this.frames[2][1];
                    }
                    this.state = 90;
                    break;
                // The start script is frames[1] whenever the actor has more than a header.
                case 0:
                    if (this.frames.length > 1)
                        v = 1;
                    break;
            }
        }

        if (v >= 0)
            return this.frames[v];
        return null;
    }

    /**
     * True when sound is on and the exit script starts with opcode 0x50 (play sound). Callers use
     * it to skip a duplicate effect sound.
     */
    private boolean playsExitSound() {
        byte[] exitScript = findFrameScript(3);
        if (!game.soundOff && exitScript != null && exitScript[0] == 80) {
            return true;
        } else
            return false;
    }

    private void setScript(byte[] script) {
        this.script = script;
        this.scriptPc = 0;
        this.waitTicks = 0;
    }

    /**
     * Runs the chosen script at once, on the same tick, and returns false if the role has none,
     * leaving script null.
     */
    private boolean startScript(int role) {
        this.script = findFrameScript(role);
        if (this.script == null)
            return false;
        this.setScript(this.script);
        runScript(false, false);
        return true;
    }

    /**
     * Evaluates the condition opcode at {@code start}. Returns the position after
     * the condition when it holds, otherwise {@code start}; an unknown opcode
     * yields -1.
     */
    private int evaluateCondition(byte[] code, int start, boolean dryRun) {
        // Distances are measured from the actor's vertical centre, found by lifting posY by half
        // of (height + depth) * 32, to the player reference point set in update.
        byte[] header = this.frames[0];
        int width = header[2] * 32;
        int height = (header[3] + header[4]) * 32;
        int centerY = this.posY - (height >> 1);

        int dx = this.posX - playerCentreX;
        int dy = centerY - playerCentreY;
        int distance = approxDistance(dx, dy);

        int absDx = dx > 0 ? dx : -dx;
        int absDy = dy > 0 ? dy : -dy;

        int pc = start;
        byte op = code[pc++];
        boolean passed = true;

        switch (op) {
            case 0x10:
                // Head towards the player's reference point
                if (!dryRun && distance > 0) {
                    // Scales the unit vector toward the player by speedScale. Example: dx 300, dy
                    // 400 give distance 400 + (5 * 300 >> 4) = 493; with speedScale 50, moveX =
                    // -15000 / 493 = -30 and moveY = -20000 / 493 = -40.
                    this.moveX = -(dx * this.speedScale) / distance;
                    this.moveY = -(dy * this.speedScale) / distance;
                }
                break;
            case 0x21: {
                // Operands count 32-unit steps: operand 3 gives range 96, so absDx 50 with absDy
                // 120 fails and start is returned.
                int range = code[pc++] * 32;
                passed = absDx < range && absDy < range;
                break;
            }
            case 0x22:
                passed = absDx < code[pc++] * 32;
                break;
            case 0x23:
                passed = absDy < code[pc++] * 32;
                break;
            case 0x24:
            case 0x25:
                // Along the player's route, offset is the actor's lead along the facing axis,
                // widened by half its extent. 0x24 passes when offset minus the half extent is at
                // least 0. 0x25 passes when offset plus the half extent is at most 0. Both fail
                // off the player's route.
                if (this.sameRoute) {
                    int offset;
                    if (this.routeId != 1 && this.routeId != 3) {
                        offset = this.facing == 0 ? -dy : dy;
                        if (op == 0x24) {
                            offset -= height >> 1;
                        } else {
                            offset += height >> 1;
                        }
                    } else {
                        offset = this.facing == 1 ? dx : -dx;
                        if (op == 0x24) {
                            offset -= width >> 1;
                        } else {
                            offset += width >> 1;
                        }
                    }
                    if (op == 0x24 ? offset >= 0 : offset <= 0) {
                        break;
                    }
                }
                passed = false;
                break;
            case 0x26:
                passed = absDx >= code[pc++] * 32;
                break;
            case 0x27:
                passed = absDy >= code[pc++] * 32;
                break;
            case 0x28:
                // Reads element 6 of the cell record, so the actor must have a currentCell.
                passed = this.currentCell[6] > 0;
                break;
            case 0x29:
                passed = routeOffsetDistance() < 1800;
                break;
            default:
                // Unknown opcodes keep passed true and return -1.
                pc = -1;
                break;
        }

        if (passed) {
            return pc;
        } else {
            return start;
        }
    }

    private void runScript(boolean skipVM, boolean conditionMet) {
        // Runs the script until a yielding opcode or the end of the array. While waitTicks is
        // positive a call only counts it down, and skipVM freezes even that.
        if (this.script == null) return;

        Actor child = null;

        if (this.waitTicks > 0) {
            if (!skipVM) --this.waitTicks;
        } else {
            boolean yield = false;
            // Opcodes that end with continue go straight to the next byte. Only 0x11 and 0x12
            // break out of the switch to the line below, and yield stops the loop.
            while (!yield && this.scriptPc < this.script.length) {
                byte op = this.script[this.scriptPc++];
                switch (op) {
                    // 0x00 is a one-byte no-op.
                    case 0x00:
                        continue;
                    case 0x0a:
                        this.resetOffset();
                        continue;
                    case 0x0b:
                        // 0x0b sets velocity from the current direction. Example: dirIndex 1 has
                        // dirMoveX 16, so speedScale 40 gives moveX (16 * 40) >> 4 = 40 and moveY
                        // 0.
                        this.moveX = (dirMoveX[this.dirIndex] * this.speedScale) >> 4;
                        this.moveY = (dirMoveY[this.dirIndex] * this.speedScale) >> 4;
                        continue;
                    case 0x0c:
                        // 0x0c takes one operand in tenths; operand 4 gives speedScale 40.
                        this.speedScale = this.script[this.scriptPc++] * 10;
                        continue;
                    case 0x0d:
                        this.dirIndex = this.script[this.scriptPc++];
                        continue;
                    case 0x0e: {
                        // 0x0e/0x0f rotate the direction count times through the clockwise or
                        // counter-clockwise table; two clockwise steps from 0 go 0, 1, 5.
                        int count = this.script[this.scriptPc++];
                        while (--count >= 0) {
                            this.dirIndex = nextDirCw[this.dirIndex];
                        }
                        continue;
                    }
                    case 0x0f: {
                        int count = this.script[this.scriptPc++];
                        while (--count >= 0) {
                            this.dirIndex = nextDirCcw[this.dirIndex];
                        }
                        continue;
                    }
                    case 0x11:
                        // 0x11 nudges the position by two operands times 10 and marks it dirty;
                        // execution continues with the next opcode.
                        this.posX += this.script[this.scriptPc++] * 10;
                        this.posY += this.script[this.scriptPc++] * 10;
                        this.dirtyPos = true;
                        break;
                    case 0x12:
                        break;
                    case 0x13:
                        // 0x13 waits for landing. Each tick it lowers jumpVel by 8 and steps the
                        // pc back so the same byte runs again until altitude reaches 0.
                        this.jumpVel -= 8;
                        if (this.altitude <= 0) {
                            this.altitude = 0;
                            this.jumpVel = 0;
                        } else {
                            this.scriptPc--;
                            yield = true;
                        }
                        continue;
                    case 0x14:
                        // 0x14 plays one of the 18 shared sequencers; 0x15 and 0x16 freeze on a
                        // frame and drop the sequencer.
                        this.currentAnim = animations[this.script[this.scriptPc++]];
                        continue;
                    case 0x15:
                        this.frameIndex = this.currentAnim.frame;
                        this.currentAnim = null;
                        continue;
                    case 0x16:
                        this.frameIndex = this.script[this.scriptPc++];
                        this.currentAnim = null;
                        continue;
                    case 0x20:
                        // 0x20 waits: operand 3 stores 2 and yields. The next two calls count down
                        // to 0, so the following opcode runs on the third tick after this one.
                        this.waitTicks = this.script[this.scriptPc++] - 1;
                        yield = true;
                        continue;
                    case 0x32:
                        // 0x32 is a conditional jump with an absolute target. When conditionMet is
                        // set the target byte is skipped and execution falls through; otherwise
                        // the pc jumps.
                        if (conditionMet) {
                            this.scriptPc++;
                        } else {
                            this.scriptPc = this.script[this.scriptPc];
                        }
                        continue;
                    case 0x33:
                        yield = true;
                        continue;
                    case 0x34:
                    case 0x35: {
                        // 0x34 jumps to script frames[index] always; 0x35 jumps only when its
                        // level operand equals levelIndex, else both operands are skipped.
                        int level = -1;
                        if (op == 0x35) {
                            level = this.script[this.scriptPc++];
                        } else {
                            level = Actor.levelIndex;
                        }
                        int scriptIndex = this.script[this.scriptPc++];
                        if (level == Actor.levelIndex) {
                            this.script = this.frames[scriptIndex];
                            this.scriptPc = 0;
                        }
                        continue;
                    }
                    case 0x3c:
                    case 0x3d: {
                        // 0x3c/0x3d spawn a scripted child from spriteData[row], of the kind in
                        // that row's header, on this actor's route. Offsets are two operands times
                        // 32, except for a kind 7 child spawned from frames[4]. That case reads no
                        // offset operands, and 0x3c then places the child 650 units ahead along X
                        // on east/west routes or along Y otherwise.
                        byte row = this.script[this.scriptPc++];
                        byte[] header = getSpriteData(row);
                        byte childKind = header[1];
                        int offsetX = 0, offsetY = 0;
                        if (childKind != 7 || this.script != this.frames[4]) {
                            offsetX = this.script[this.scriptPc++] * 32;
                            offsetY = this.script[this.scriptPc++] * 32;
                        } else if (op == 0x3c) {
                            if (this.routeId == 1 || this.routeId == 3) {
                                offsetX = 650;
                            } else {
                                offsetY = 650;
                            }
                        }
                        // The operands are already consumed here, so skipping the spawn for actors
                        // that have a parent keeps the pc aligned.
                        if (this.parent != null) continue;
                        child = Actor.newActor();
                        child.setType(childKind, row);
                        child.setRoute(this.route);
                        child.moveTo(this.posX + offsetX, this.posY + offsetY, false);
                        child.needsRedraw = true;
                        // update(true) fixes screen coordinates and tile masks without moving;
                        // needsRedraw keeps the child active until its masks reach the player's.
                        child.update(true);
                        if (op == 0x3c) {
                            child.parent = this;
                        }
                        continue;
                    }
                    case 0x3e: {
                        // 0x3e configures the child spawned by an earlier opcode in this same
                        // call. The child goes to state 2, runs its start script with conditionMet
                        // true, then runs the script chosen by the operand.
                        byte scriptIndex = this.script[this.scriptPc++];
                        child.state = 2;
                        child.setScript(child.frames[1]);
                        child.runScript(false, true);
                        child.setScript(child.frames[scriptIndex]);
                        child.runScript(false, false);
                        continue;
                    }
                    case 0x46: {
                        // 0x46 retires the actor; cullActors removes it later.
                        this.retired = true;
                        continue;
                    }
                    case 0x47: {
                        // 0x47 changes time by the operand times 10. Gains of 200 or more show
                        // change 0, and a delta of 0 or less shows change 1.
                        int delta = this.script[this.scriptPc++] * 10;
                        game.addTime(delta);
                        if (delta > 0) {
                            if (delta >= 200) {
                                game.showTimeChange(0);
                            }
                            if (Actor.longThrow) {
                                continue;
                            }
                        } else {
                            game.showTimeChange(1);
                        }
                        continue;
                    }
                    case 0x48: {
                        // 0x48 removes the actor and stops; 0x49 removes it only when it was not
                        // visible on the last tick.
                        yield = true;
                        this.removed = true;
                        continue;
                    }
                    case 0x49: {
                        if (!this.visible) {
                            this.removed = true;
                        }
                        continue;
                    }
                    case 0x4a: {
                        // 0x4a raises a game event with the actor and header byte 11.
                        Game.triggerEvent(this, this.frames[0][11]);
                        continue;
                    }
                    case 0x50: {
                        game.playSound(this.script[this.scriptPc++]);
                        continue;
                    }
                    case 0x5a: {
                        // 0x5a sub-op 0 passes the rest of this script to the nearest on-screen
                        // kind 6 actor of the paired variant (48 and 49), if that actor has not
                        // finished, and clears this actor's script. Sub-op 1 hides the actor with
                        // frame -1, which paint and findBlocker skip, and collects the item at its
                        // cell.
                        byte subop = this.script[this.scriptPc++];
                        switch (subop) {
                            case 0:
                                // Hand the rest of this script over to the partner actor
                                Actor partner;
                                if (this.variant == 48) {
                                    partner = findNearestActor(6, 49);
                                } else {
                                    partner = findNearestActor(6, 48);
                                }
                                if (partner != null && partner.state < 90) {
                                    partner.script = this.script;
                                    partner.scriptPc = this.scriptPc;
                                    partner.waitTicks = 0;
                                }
                                this.script = null;
                                yield = true;
                                continue;
                            case 1:
                                frameIndex = -1;
                                game.collectItem(this, this.currentCell);
                                continue;
                            default:
                                continue;
                        }
                    }
                    default: {
                        // Any other byte is read as a condition. The pc steps back so
                        // evaluateCondition sees the opcode. A failing condition returns the same
                        // pc, so the script yields and tests it again next tick.
                        this.scriptPc--;
                        int branch = evaluateCondition(this.script, this.scriptPc, false);
                        if (branch == this.scriptPc) {
                            yield = true;
                        } else {
                            this.scriptPc = branch;
                        }
                        continue;
                    }
                }
                // Only explicit position ops reach this point
                this.initialized = true;
            }
        }
        // A child spawned in this call is ticked at once so it joins the draw list this frame;
        // only the last child spawned is ticked.
        if (child != null) {
            child.tick(skipVM);
        }
    }

    /**
     * Resets the actor to a new kind and variant, clearing all
     * transient state (position, animation, scripts, flags) and assigning the
     * data row and base frame offset for rendering.
     *
     * @param kind        the actor kind
     * @param variant     the variant within the kind
     *
     */
    public final void setType(int kind, int variant) {
        // Kinds 8 and 5..7 take their data row from bonusData or spriteData; kinds below 5 use the
        // static tables. The player (kind -1) keeps its previous frameBase.
        this.kind = kind;
        this.variant = variant;
        if (kind == 8)
            this.frames = bonusData[variant];
        else if (kind >= 5)
            this.frames = spriteData[variant];
        this.route = null;
        this.routeId = -1;
        this.jumpVel = 0;
        this.altitude = 0;
        this.moveY = 0;
        this.moveX = 0;
        this.delayTimer = 0;
        this.visible = false;
        this.sameRoute = false;
        this.needsRedraw = false;
        this.onScreen = false;
        this.dirtyPos = true;
        this.initialized = false;
        this.retired = false;
        this.removed = false;
        this.parent = null;
        this.scoreValue = -1;
        this.currentCell = null;
        this.script = null;
        // Scripted kinds draw from frame 24 plus header[7], masked to 0..255, so header[7] = 10
        // gives frameBase 34.
        if (kind == 8)
            this.frameBase = this.frames[0][7] & 255;
        else if (kind >= 5)
            this.frameBase = (24 + this.frames[0][7]) & 255;
        else if (kind >= 0)
            this.frameBase = typeOffsets[kind];
        this.frameIndex = 0;
        this.currentAnim = null;
        // Kinds 0 and 4 show frame variant, shots animate with shotSequencer from altitude 240,
        // and kinds 2 and 3 use frame pairs (variant * 2, with + 1 after a hit). Kind 7 starts
        // moving in its header direction.
        switch (kind) {
            case 0x00:
            case 0x04:
                this.frameIndex = variant;
                break;
            case 0x01:
                this.currentAnim = shotSequencer;
                this.altitude = 240;
                break;
            case 0x02:
            case 0x03:
                this.frameIndex = variant << 1;
                break;
            case 0x07:
                this.dirIndex = this.frames[0x0][0xb];
                break;
        }
        this.flightTicks = 0;
        this.state = 0x0;
    }

    /**
     * Moves the actor to a new world position, optionally applying
     * the kind-specific anchor offsets.
     *
     * @param x                  new world X
     * @param y                  new world Y
     * @param applyHitboxOffset  if true, adjust by the kind-specific anchor offsets
     *
     */
    public final void moveTo(int x, int y, boolean applyHitboxOffset) {
        // Anchor offsets count 32-unit steps. Kind 6 variant 30 is pushed 700 lower with altitude
        // 700, so its screen Y (posY - altitude) is unchanged.
        if (applyHitboxOffset) {
            if (this.kind < 5) {
                x += kindAnchorX[this.kind][this.variant] * 32;
                y += kindAnchorY[this.kind][this.variant] * 32;
            } else {
                x += this.frames[0][5] * 32;
                y += this.frames[0][6] * 32;
            }
            if (this.kind == 6 && this.variant == 30) {
                this.altitude = 700;
                y += 700;
            }
        }
        this.posX = x;
        this.posY = y;
        // Only kind 2 and scripted kinds look up a cell record.
        if (this.kind == 2 || this.kind >= 5) {
            this.currentCell = game.cellAt(this.posX, this.posY);
        }
        // Example: levelIndex 0 and currentCell[2] = 4 give 100 + 4 + 1 = 105, drawn as the digits
        // 1, 0, 5.
        if (this.kind == 5 && this.variant == 27)
            this.scoreValue = (levelIndex + 1) * 100 + this.currentCell[2] + 1;
        this.snapToGrid();
        this.dirtyPos = true;
    }

    /**
     * @param route  route array [0x0]=facing, [0x1]=x, [0x2]=y
     *
     */
    public final void setRoute(int[] route) {
        this.route = route;
        if (route != null)
            this.routeId = route[0x0];
    }

    /**
     * Clears the low five bits and adds the player facing's offset. Facing 1 turns (1000, 1000)
     * into (992, 1007).
     */
    private void snapToGrid() {
        this.posX &= -32;
        this.posY &= -32;
        this.posX += gridOffsetX[this.facing];
        this.posY += gridOffsetY[this.facing];
    }

    private void resetOffset() {
        this.moveY = 0;
        this.moveX = 0;
    }

    /**
     * Undoes the last move step and starts a drop with jumpVel -8. tickShot ends the fall on
     * landing. It reads currentAnim.frame, so the actor needs a sequencer, as shots get in
     * setType.
     */
    private void fall() {
        this.posX -= this.moveX;
        this.posY -= this.moveY;
        this.state = 0x15;
        this.jumpVel = -8;
        this.frameIndex = this.currentAnim.frame;
        this.currentAnim = null;
        this.resetOffset();
    }

    /**
     * Refuses lanes outside minStep[facing]..6. Otherwise it probes the cell one move ahead along
     * the new lane's direction. Side codes 1 to 4 block a step that goes toward them, depending on
     * facing: facing 1, code 1, stepping down to lane 3 gives 3 > 4 || -1 > 0, which is false.
     */
    private boolean canTurn(int dir) {
        int newLane, index;
        if ((newLane = laneIndex + dir) < minStep[facing] || newLane > 6) {
            return false;
        }
        index = pathIndex[pathPos + newLane];
        int x = posX + ((dirCos[index] * speed) >> 6);
        int y = posY - ((dirSin[index] * speed) >> 6);
        boolean ok = true;
        switch (probeCell(x, y, pathPos + newLane, 1)) {
            case 1:
                if (facing == 1) {
                    ok = newLane > 4 || dir > 0;
                } else if (facing == 3) {
                    ok = newLane < 4 || dir < 0;
                }
                break;
            case 2:
                if (facing == 1) {
                    ok = newLane < 4 || dir < 0;
                } else if (facing == 3) {
                    ok = newLane > 4 || dir > 0;
                }
                break;
            case 3:
            case 4:
                if (facing == 0) {
                    ok = newLane > 4 || dir > 0;
                } else if (facing == 2) {
                    ok = newLane < 4 || dir < 0;
                }
                break;
            default:
                break;
        }
        return ok;
    }

    /**
     * The shot starts at the lane's spawn point relative to the lane anchor and flies at 180 along
     * spawnAngle[facing]. dirSin is negated because world Y grows downward; a dirCos of 64 gives
     * (64 * 180) >> 6 = 180.
     */
    private void fireShot() {
        Actor child = Actor.newActor();
        child.setType(1, 0);
        int index = pathPos + laneIndex;
        child.posX = posX + (spawnDx[index] - anchorX[index]) * 32 - child.moveX;
        child.posY = posY + (spawnDy[index] - anchorY[index]) * 32 - child.moveY;
        int dir = spawnAngle[facing];
        child.moveX = (dirCos[dir] * 180) >> 6;
        child.moveY = -((dirSin[dir] * 180) >> 6);
        child.state = 0x14;
        game.showEffect(-1, 0);
    }

    /**
     * Speed 60 gives jumpVel 80 + 40 * 40 / 100 = 96 and raises speed by 60 * 60 / 100 = 36 to 96;
     * state 13 then lowers jumpVel by 24 per tick.
     */
    private void startJump() {
        this.jumpVel = 80 + 40 * (this.speed - 20) / 100;
        this.speed += 60 * (120 - this.speed) / 100;
        this.state = 0x0d;
    }

    /**
     * Moves the player to its reference point, where effect 5 appears. State 91 stops player ticks
     * and hides the player.
     */
    private void fallIntoHole() {
        int index = pathPos + laneIndex;
        posX += (14 - anchorX[index]) * 32;
        posY += (28 - anchorY[index]) * 32;
        Actor.spawn(this, 5);
        this.resetOffset();
        this.state = 0x5b;
        game.onFall();
    }

    /**
     * Puts a crash effect at the player reference point, shifted halfway toward the enemy. Kinds 2
     * and 3 are dropped from the enemy argument, so they get no onCrash enemy and no exit script.
     */
    private void crash(Actor enemy) {
        int index = pathPos + laneIndex;
        posX += (14 - anchorX[index]) * 32;
        posY += (28 - anchorY[index]) * 32;
        Actor effect = Actor.spawn(this, 3);
        if (enemy != null) {
            effect.posX += (enemy.posX - posX) >> 1;
            effect.posY += (enemy.posY - posY) >> 1;
        }
        if (enemy != null && (enemy.kind == 2 || enemy.kind == 3)) {
            enemy = null;
        }
        boolean showEffect = true;
        if (enemy != null && enemy.playsExitSound()) {
            showEffect = false;
        }
        this.resetOffset();
        this.state = 0x5a;
        this.dirtyPos = true;
        this.update(false);
        game.onCrash(enemy, showEffect);
        // The enemy plays its exit script; kinds 6 and 7 are then retired so cullActors removes
        // them.
        if (enemy != null) {
            enemy.startScript(3);
            switch (enemy.kind) {
                case 6:
                    enemy.retired = true;
                    break;
                case 7:
                    enemy.resetOffset();
                    enemy.script = null;
                    enemy.retired = true;
                    break;
                default:
                    break;
            }
        }
        chasing = false;
        // Stops every other on-screen kind 7 actor that is still running one of its entry scripts
        // (frames[2], [3] or [4]) and retires it.
        for (int i = actorCount; --i >= 0;) {
            Actor brotherActor = actors[i];
            if (brotherActor.onScreen && brotherActor != enemy) {
                if (brotherActor.kind == 7 && ((brotherActor.script == brotherActor.frames[3]) ||
                        (brotherActor.script == brotherActor.frames[2]) ||
                        (brotherActor.script == brotherActor.frames[4]))) {
                    brotherActor.resetOffset();
                    brotherActor.script = null;
                    brotherActor.retired = true;
                }
            }
        }
    }

    private int probeLane(int probePoint) {
        return probeCell(this.posX, this.posY, this.pathPos + this.laneIndex, probePoint);
    }

    /**
     * For the player, lane offsets are measured from the sprite origin (position minus lane
     * anchor). Probe 0 is the lane exit point, 1 a fixed point 448, 896 from the origin, and 2 the
     * raw position. Index 0, probe 0 moves by (11 - 17) * 32 = -192 and (21 - 35) * 32 = -448.
     * Other actors always probe their raw position.
     */
    private int probeCell(int x, int y, int index, int probePoint) {
        if (this == player) {
            if (probePoint != 2) {
                x -= anchorX[index] * 32;
                y -= anchorY[index] * 32;
            }
            if (probePoint == 1) {
                x += 448;
                y += 896;
            } else if (probePoint == 0) {
                x += exitDx[index] * 32;
                y += exitDy[index] * 32;
            }
        }
        this.probeX = x;
        this.probeY = y;
        return game.cellValue(x, y);
    }

    /**
     * Uses Manhattan distance over on-screen actors. On a tie the first found, the higher pool
     * slot, wins.
     */
    private Actor findNearestActor(int kind, int variant) {
        Actor nearest = null;
        int bestDist = 0;
        for (int i = Actor.actorCount; --i >= 0;) {
            Actor other = Actor.actors[i];
            if (other.onScreen &&
                    other.kind == kind &&
                    other.variant == variant) {
                int dx = this.posX - other.posX;
                int dy = this.posY - other.posY;
                int dist = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy);
                if (nearest == null || dist < bestDist) {
                    nearest = other;
                    bestDist = dist;
                }
            }
        }
        return nearest;
    }

    /**
     * Writes the shared static sprite box fields, which findBlocker reads straight after. The box
     * is centred on the cell horizontally and ends at posY + 32; depth adds height and slants the
     * width. Kind 2 (5 by 5 steps): x = posX + 16 - 80, y = posY + 32 - 160.
     */
    private void computeSpriteBox() {
        this.spriteX = this.posX;
        this.spriteY = this.posY;

        if (this.kind == 3) {
            this.spriteW = subSizeX[this.variant];
            this.spriteH = subSizeY[this.variant];
            this.spriteD = subSizeZ[this.variant];
        } else if (this.kind < 5) {
            this.spriteW = sizeX[this.kind];
            this.spriteH = sizeY[this.kind];
            this.spriteD = sizeZ[this.kind];
        } else {
            this.spriteW = this.frames[0x0][2];
            this.spriteH = this.frames[0x0][3];
            this.spriteD = this.frames[0x0][4];
        }

        this.spriteW *= 32;
        this.spriteH *= 32;
        this.spriteD *= 32;

        int depth = this.spriteD >= 0 ? this.spriteD : -this.spriteD;
        this.spriteH += depth;
        this.spriteX += 16 - (this.spriteW >> 1);
        this.spriteY += 32 - this.spriteH;

        if (this.spriteD != 0)
            this.spriteW += depth - 32;
        if (this.spriteD < 0)
            this.spriteX -= depth;

        // When the position is still dirty the box starts one move back; the move is then added on
        // the moving side so the box covers the whole step.
        if (this.dirtyPos) {
            this.spriteX -= this.moveX;
            this.spriteY -= this.moveY;
        }

        if (this.moveX > 0)
            this.spriteW += this.moveX;
        else if (this.moveX < 0) {
            this.spriteX += this.moveX;
            this.spriteW -= this.moveX;
        }

        if (this.moveY > 0)
            this.spriteH += this.moveY;
        else if (this.moveY < 0) {
            this.spriteY += this.moveY;
            this.spriteH -= this.moveY;
        }
    }

    /**
     * Builds a square of half-size 60 for the player or 90 for others, stretched by the
     * look-ahead. Lane 0 gives look-ahead (-192, -448), so the box spans posX - 252 with width 312
     * and posY - 508 with height 568.
     */
    private void computeMoveBox() {
        this.boxHalf = this == player ? 60 : 90;
        this.boxX = this.posX - this.boxHalf;
        this.boxY = this.posY - this.boxHalf;
        this.boxW = this.boxHalf << 1;
        this.boxH = this.boxHalf << 1;
        int index = this.pathPos + this.laneIndex;
        this.moveDx = (exitDx[index] - anchorX[index]) * 32;
        this.moveDy = (exitDy[index] - anchorY[index]) * 32;
        // Non-player boxes on their first ticks aim three quarters of the way to the player plus
        // half the lane look-ahead; later they sweep back along their own move.
        if (this != player) {
            if (this.flightTicks <= 1) {
                this.moveDx = (player.posX + (this.moveDx >> 1) - this.posX) * 3 >> 2;
                this.moveDy = (player.posY + (this.moveDy >> 1) - this.posY) * 3 >> 2;
            } else {
                this.moveDx = -this.moveX;
                this.moveDy = -this.moveY;
            }
        }
        if (this.moveDx < 0) {
            this.boxX += this.moveDx;
            this.boxW -= this.moveDx;
        } else {
            this.boxW += this.moveDx;
        }
        if (this.moveDy < 0) {
            this.boxY += this.moveDy;
            this.boxH -= this.moveDy;
        } else {
            this.boxH += this.moveDy;
        }
    }

    /**
     * Horizontal span of the other actor's slanted box at row clip. With positive depth the span
     * slides one unit left per unit down, and its width loses the depth.
     */
    private static void computeClipX(int clip) {
        Actor.clipW = Actor.spriteW;
        Actor.clipX = Actor.spriteX;
        if (Actor.spriteD > 0) {
            Actor.clipX += Actor.spriteD + Actor.spriteY - clip;
            Actor.clipW -= Actor.spriteD;
        } else if (Actor.spriteD < 0) {
            Actor.clipX += clip - Actor.spriteY;
            Actor.clipW += Actor.spriteD;
        }
    }

    /**
     * Horizontal span of the sweep box at row clip. The box is cut into a parallelogram whose
     * slant follows the signs of moveDx and moveDy. slopeH is boxH minus boxHalf, at least
     * boxHalf, so the divisions are defined.
     */
    private static void computeClipRect(int clip) {
        Actor.rectW = Actor.boxW;
        Actor.rectX = Actor.boxX;
        int slopeW = Actor.rectW - Actor.boxHalf;
        int slopeH = Actor.boxH - Actor.boxHalf;
        int excess;
        if ((Actor.moveDx < 0 && Actor.moveDy < 0) || (Actor.moveDx > 0 && Actor.moveDy > 0)) {
            if ((excess = clip - (Actor.boxY + Actor.boxHalf)) > 0) {
                int shift = excess * slopeW / slopeH;
                Actor.rectW -= shift;
                Actor.rectX += shift;
            }
            if ((excess = Actor.boxY + slopeH - clip) > 0) {
                Actor.rectW -= excess * slopeW / slopeH;
            }
        } else {
            if ((excess = Actor.boxY + slopeH - clip) > 0) {
                int shift = excess * slopeW / slopeH;
                Actor.rectW -= shift;
                Actor.rectX += shift;
            }
            if ((excess = clip - (Actor.boxY + Actor.boxHalf)) > 0) {
                Actor.rectW -= excess * slopeW / slopeH;
            }
        }
    }

    /**
     * kindMask has one bit per kind: 16 is kind 4, 236 is kinds 2, 3, 5, 6 and 7, and 256 is kind
     * 8. The player, kind -1, shifts to bit 31 and matches none of these. Shots ignore finished
     * actors (state 90 or more).
     */
    private Actor findBlocker(int kindMask) {
        Actor result = null;
        for (int actorIdx = Actor.actorCount; --actorIdx >= 0;) {
            Actor other = Actor.actors[actorIdx];
            if (!(!other.onScreen || other.removed || other.frameIndex < 0 || (1 << other.kind & kindMask) == 0
                    || (this.kind == 1 && other.state >= 90))) {
                other.computeSpriteBox();
                // After a plain rectangle overlap, the slanted spans are compared at the top and
                // bottom rows of the overlap. The first actor whose spans meet on either row is
                // returned.
                if (!(this.boxX >= other.spriteX + other.spriteW || other.spriteX >= this.boxX + this.boxW
                        || this.boxY >= other.spriteY + other.spriteH
                        || other.spriteY >= this.boxY + this.boxH)) {
                    int boxBottom = this.boxY + this.boxH;
                    int spriteBottom = other.spriteY + other.spriteH;
                    Actor.computeClipX(this.boxY >= other.spriteY ? this.boxY : other.spriteY);
                    Actor.computeClipRect(this.boxY >= other.spriteY ? this.boxY : other.spriteY);
                    if (Actor.rectX < Actor.clipX + Actor.clipW && Actor.clipX < Actor.rectX + Actor.rectW) {
                        result = other;
                        break;
                    }
                    Actor.computeClipX(boxBottom >= spriteBottom ? spriteBottom : boxBottom);
                    Actor.computeClipRect(boxBottom >= spriteBottom ? spriteBottom : boxBottom);
                    if (Actor.rectX < Actor.clipX + Actor.clipW && Actor.clipX < Actor.rectX + Actor.rectW) {
                        result = other;
                        break;
                    }
                }
            }
        }
        return result;
    }

    private void paint(Graphics g) {
        int x_, y_;
        x_ = this.drawX;
        y_ = this.drawY;
        // The player draws from the part sprites, with the lane position as the frame. The lane
        // offset applies only while the player has not crashed or fallen.
        if (this.kind == -1) {
            int index = pathPos + laneIndex;
            if (this.state < 90) {
                x_ -= drawOffsetX[index];
                y_ -= drawOffsetY[index];
            }
            if (this.state == 0xa || this.state == 0xc || this.state == 0xb || this.state == 0xd) {

                partSprites[0].draw(g, x_, y_, index);
                if (idleSequencer.frame > 0 && !turning) {
                    partSprites[1 - 2].draw(g, x_, y_, index);
                }
                if (fireTimer > 0) {
                    partSprites[4 + fireFrames[fireTimer]].draw(g, x_, y_, index);
                } else {
                    partSprites[3].draw(g, x_, y_, index);
                }
                // The leg part follows the step sequencer only while not braking, not at the 20
                // minimum speed and not jumping.
                int frameOffset = 0;
                if (!turning && this.speed != 20 && this.state != 0xd) {
                    frameOffset = stepSequencer.frame;
                }

                partSprites[1 + frameOffset].draw(g, x_, y_, index);
            } else if (this.state == 0xe || this.state == 0xf) {
                partSprites[0].draw(g, x_, y_, index);
                if (idleSequencer.frame > 0 && this.speed > 0) {
                    partSprites[1 - 2].draw(g, x_, y_, index);
                }
                partSprites[-1 + stepSequencer.frame].draw(g, x_, y_, index);
            } else if (this.state == 0x5a) {
                // A crashed player (state 90) shows part 5 frame 0 with no lane offset.
                partSprites[5].draw(g, x_, y_, 0);
            }
            return;
        }


        byte offsetX;
        byte offsetY;
        if (this.kind < 5) {
            offsetX = kindAnchorX[this.kind][this.variant];
            offsetY = kindAnchorY[this.kind][this.variant];
        } else {
            offsetX = this.frames[0x0][5];
            offsetY = this.frames[0x0][6];
        }

        // Anchor steps are scaled by 24/32 into screen pixels, matching the world-to-screen factor
        // 24/1024 for 32-unit steps.
        x_ -= offsetX * 24 / 32;
        y_ -= offsetY * 24 / 32;
        int frame = this.frameIndex;
        if (this.currentAnim != null)
            frame = this.currentAnim.frame;
        if (frame < 0) {
            return;
        }

        frame += this.frameBase;
        if (this.kind == 8)
            bonusSprite.draw(g, x_, y_, frame);
        else
            actorSprite.draw(g, x_, y_, frame);
        // Draws scoreValue as three digits 4 pixels apart; 105 gives digits 1, 0 and 5 at x + 3, x
        // + 7 and x + 11.
        if (this.kind == 5 && this.variant == 27) {
            x_ += 3;
            y_ += 4;
            int digits = 3;
            int divisor = 100;
            int value = this.scoreValue;
            while (--digits >= 0) {
                int digit;
                digitSprite.draw(g, x_, y_, digit = value / divisor);
                value -= digit * divisor;
                x_ += 4;
                divisor /= 10;
            }
        }
    }

    public final void update(boolean skipMovement) {
        // skipMovement still refreshes coordinates, tile masks and onScreen, so frozen actors keep
        // drawing.
        if (!skipMovement) {
            this.posX += this.moveX;
            this.posY += this.moveY;
            this.altitude += this.jumpVel;
            this.dirtyPos = this.dirtyPos || this.moveX != 0 || this.moveY != 0 || this.jumpVel != 0;
        }
        if (this.dirtyPos) {
            // Leaving the map removes the actor at once.
            if (this.posX < 0 || this.posY < 0 || this.posX >= Actor.mapWidth || this.posY >= Actor.mapHeight) {
                this.removed = true;
                return;
            }
            if (!this.initialized) {
                // Tiles are 4096 units wide; posX 9000 gives tileX 2 and mask bits 1, 2 and 3.
                int tileX = this.posX / 4096;
                int tileY = this.posY / 4096;
                this.tileMaskX = 1 << tileX + 1 | 1 << tileX | 1 << tileX - 1;
                this.tileMaskY = 1 << tileY + 1 | 1 << tileY | 1 << tileY - 1;
            }
            // Screen pixels are world * 24 / 1024, so 2048 becomes 48; altitude raises the sprite.
            this.drawX = this.posX * 24 / 1024;
            this.drawY = (this.posY - this.altitude) * 24 / 1024;
            // The player's reference point is its lane anchor moved to step (14, 28). Distance
            // checks, crash effects and holes use it.
            if (this == player) {
                Actor.playerCentreX = this.posX + (14 - anchorX[this.pathPos + this.laneIndex]) * 32;
                Actor.playerCentreY = this.posY + (28 - anchorY[this.pathPos + this.laneIndex]) * 32;
            }
        }
        // Compares against the player's masks as they are now. Other actors therefore rely on
        // updatePlayer having ticked the player first.
        this.onScreen = (player.tileMaskX & this.tileMaskX) != 0 && (player.tileMaskY & this.tileMaskY) != 0;
        if (this.onScreen) {
            this.needsRedraw = false;
        }
        this.sameRoute = player.route == this.route;
        this.dirtyPos = false;
    }

    private void tick(boolean frozen) {
        // Spawned effects count down their lifetime and vanish on the tick it hits zero; frozen
        // ticks do not count.
        if (!frozen && this.delayTimer > 0 && --this.delayTimer <= 0) {
            this.removed = true;
            return;
        }
        switch (this.kind) {
            case -1:
                tickPlayer(frozen);
                break;
            case 1:
                tickShot(frozen);
                break;
            case 5:
            case 6:
            case 7:
                tickScripted(frozen);
                break;
            case 8:
                tickBonus(frozen);
                break;
            default:
                this.update(frozen);
                break;
        }

        if (this.kind == -1) {
            this.visible = this.state != 0x5b;
        } else {
            if (this.removed || (!this.onScreen && !frozen)) {
                this.visible = false;
                return;
            }
            int x = this.drawX;
            int y = this.drawY;
            byte offsetX;
            byte offsetY;
            if (this.kind < 5) {
                offsetX = kindAnchorX[this.kind][this.variant];
                offsetY = kindAnchorY[this.kind][this.variant];
            } else {
                offsetX = this.frames[0x0][5];
                offsetY = this.frames[0x0][6];
            }
            x -= offsetX * 24 / 32;
            y -= offsetY * 24 / 32;
            int frame = this.frameIndex;
            if (this.currentAnim != null)
                frame = this.currentAnim.frame;
            // Drawing with a null Graphics only returns whether the frame would be visible; that
            // result decides list insertion.
            frame += this.frameBase;
            this.visible = actorSprite.draw(null, x, y, frame);
        }

        if (this.visible) {
            // Insert into the draw list, sorted by depth
            Actor previous = null;
            Actor cursor = Actor.actorListHead;
            int order = 0;
            while (true) {
                if (cursor != null) {
                    // order > 0 walks past the cursor. Effects go after non-effects and are drawn
                    // later, over them; large actors go first and are drawn under others.
                    // Otherwise, when facing 0 or 2, actors sort by posX + posY, then by posY.
                    if ((this.isEffect() && !cursor.isEffect()) || (!this.isLarge() && cursor.isLarge())) {
                        order = 1;
                    } else if ((!this.isEffect() && cursor.isEffect()) || (this.isLarge() && !cursor.isLarge())) {
                        order = -1;
                    } else if (this.facing == 0 || this.facing == 2) {
                        order = this.posX - cursor.posX + (this.posY - cursor.posY);
                    } else {
                        order = 0;
                    }

                    if (order == 0)
                        order = this.posY - cursor.posY;
                }

                // Insertion stops at the first cursor that should come after this actor; equal
                // keys keep insertion order.
                if (cursor == null || order < 0)
                    break;
                previous = cursor;
                cursor = cursor.nextActor;
            }

            this.nextActor = cursor;
            if (previous == null) {
                Actor.actorListHead = this;
            } else {
                previous.nextActor = this;
            }
        }
    }

    private boolean isLarge() {
        return this.kind == 8 || (this.kind == 5 && (this.variant == 23 || this.variant == 28 || this.variant == 29));
    }

    private boolean isEffect() {
        return this.kind == 0x0;
    }

    /**
     * Stores the array itself and turns playback on. resetActors rewinds scriptPos and frameTick
     * but clears rideLoaded, so this must be called after it.
     */
    public static void setRideScript(short[] script) {
        rideScript = script;
        rideLoaded = true;
    }

    private void tickPlayer(boolean skipVM) {
        if (skipVM) {
            update(true);
            return;
        }
        if (state >= 90)
            return;
        boolean wasTurning = turning;
        turning = false;
        pathChanged = false;

        if (rideLoaded) {
            turnY = 0;
            turnX = 0;
            throwRequested = false;
            // At most one entry fires per tick. Example command 13: bit 0 requests a throw, (13 >>
            // 1) & 3 = 2 gives turnY 1, and (13 >> 3) & 3 = 1 gives turnX 0.
            if (rideScript[scriptPos] == frameTick) {
                int cmd = rideScript[++scriptPos];
                if (cmd == 0x100) {
                    game.playMusic(rideScript[++scriptPos]);
                } else if (cmd == 0x101) {
                    game.endLevel();
                    return;
                } else {
                    throwRequested = (cmd & 1) != 0;
                    turnY = ((cmd >> 1) & 3) - 1;
                    turnX = ((cmd >> 3) & 3) - 1;
                }
                ++scriptPos;
            }
            ++frameTick;
        }

        switch (state) {
            case 10:
            case 11:
            case 14:
            case 15: {
                // Braking hard (speed 60 or more) while steering locks the current ring index, so
                // the movement blends with it until braking stops.
                if (lockedLane < 0 && turnX < 0 && speed >= 60 && turnY != 0) {
                    lockedLane = pathPos + laneIndex;
                }

                int moveLane = 0;
                int targetL = targetLane;
                if (rideLoaded) {

                } else if (autoCentre && turnY == 0 && targetL < 0) {
                    targetL = 4;
                }

                // A target lane overrides lane input, pointing turnY at it and to 0 once reached.
                if (targetL >= 0) {
                    if (laneIndex < targetL) {
                        turnY = 1;
                    } else if (laneIndex > targetL) {
                        turnY = -1;
                    } else {
                        turnY = 0;
                    }
                }

                if (turnY != lastTurn) {
                    lastTurn = turnY;
                    turnCooldown = 0;
                    turnStep = 0;
                }

                // A step needs the cooldown to expire and canTurn to pass. A direction that was
                // just blocked also has to wait out turnHold.
                if (lastTurn != 0 && --turnCooldown <= 0) {
                    boolean canMove = canTurn(lastTurn);
                    if (canMove) {
                        if (lastTurn != turnDir || --turnHold <= 0) {
                            moveLane = lastTurn;
                        }
                    } else {
                        turnHold = 5;
                        turnDir = lastTurn;
                    }
                }

                // Example: speed 60 with target 40 drops by 14 to 46, then to 32, clamped up to
                // 40. At 40, state 10 in mode 0 clears targetSpeed.
                int speedDelta = 0;
                int minSpeed = 20;
                int maxSpeed = 120;
                int target = targetSpeed;
                if (targetSpeed < 0) {
                    if (rideLoaded) {

                    } else {
                        if (autoCruise) {
                            if (turnX == 0) {
                                target = 60;
                            }
                        }
                    }
                } else if (state == 10 && mode == 0 && turnX != 0) {
                    // In a normal run, throttle input cancels any target speed.
                    targetSpeed = -1;
                }
                if (target >= 0) {
                    if (speed < target) {
                        speedDelta = 9;
                        maxSpeed = target;
                    } else {
                        speedDelta = -14;
                        minSpeed = target;
                    }
                } else if (turnX > 0) {
                    speedDelta = 9;
                } else if (turnX < 0) {
                    turning = true;
                    speedDelta = -14;
                    if (lockedLane >= 0) {
                        speedDelta = -10;
                    }
                }

                speed += speedDelta;

                if (speed > maxSpeed) {
                    speed = maxSpeed;
                } else if (speed < minSpeed) {
                    // Reaching the minimum ends braking, which also releases the locked lane
                    // below.
                    turning = false;
                    speed = minSpeed;
                }

                if (turning) {

                } else {
                    if (pathRoute != null) {
                        pathRoute = null;
                    }
                    if (lockedLane >= 0) {
                        lockedLane = -1;
                    }
                }

                // A lane step uses the next stepDelays entry as cooldown and, while a lane is
                // locked, shifts the position to keep the lane exit point in place.
                if (moveLane != 0) {
                    stepLane(moveLane, lockedLane >= 0);
                    turnDir = 0;
                    turnCooldown = stepDelays[turnStep];
                    Actor.playStepAnimation();
                    pathChanged = true;
                    ++turnStep;
                }

                // In mode 1 or 2, reaching the centre lane starts the pause or alert sequence, but
                // only when that sequence exists.
                if (state != 10) {

                } else if (mode == 1) {

                    if (laneIndex == 4) {

                        if (pauseFrames != null) {
                            Actor.stepSequencer.play(pauseFrames, 5);
                            state = 14;
                        }
                    }
                } else if (mode == 2) {

                    if (laneIndex == 4) {

                        if (alertFrames != null) {
                            Actor.stepSequencer.play(alertFrames, 3, 1);
                            state = 15;
                        }
                    }

                } else {
                    if (targetLane == laneIndex) {
                        targetLane = -1;
                    }
                    if (speed == targetSpeed) {
                        targetSpeed = -1;
                    }

                }
                break;
            }
            // Cornering moves one ring position per tick in the shorter direction toward
            // targetLane. Positions whose bit is clear in the fixed mask are skipped. Target 18
            // from 7: gap 11 ≤ 11, so it goes forward. Target 7 from 20: gap -13 + 22 = 9, so it
            // goes forward and wraps 21 to 0.
            case 12: {
                if (--turnCooldown > 0) {
                    break;
                }
                turnCooldown = 1;
                turning = true;
                int laneGap;
                if ((laneGap = targetLane - pathPos) < 0) {
                    laneGap += pathLength;
                }

                int dirX = laneGap <= pathLength >> 1 ? 1 : -1;

                // Step around the lane ring until a lane in the allowed set is reached
                do {
                    pathPos = stepLane(dirX, true);
                    laneIndex = 0;
                } while (((1 << pathPos) & 0x57aaf5) <= 0);
                pathChanged = true;

                // At the target ring position the new facing takes over on its centre lane, the
                // saved speed becomes the target, and normal running resumes.
                if (pathPos == targetLane) {
                    facing = nextFacing;
                    pathPos = laneStart[facing];
                    laneIndex = 4;
                    targetSpeed = savedSpeed;
                    lockedLane = -1;
                    targetLane = -1;
                    pathRoute = null;
                    game.setDirection(facing);
                    state = 10;
                }
                Actor.playStepAnimation();
                break;
            }
            case 13:
                jumpVel -= 24;
                // Jump: jumpVel falls 24 per tick while two movement sub-steps each add it to
                // altitude. The jump lands once both are at or below zero, which starts the 5-tick
                // landing timer.
                if (altitude <= 0 && jumpVel <= 0) {
                    landingTimer = 5;
                    altitude = 0;
                    jumpVel = 0;
                    state = 10;
                }
                break;
        }

        // Two sub-steps per tick, each a full move plus collision checks; a crash or fall in the
        // first stops the second through the state check.
        tickMovement();
        tickMovement();

        if (pathChanged) {
            this.snapToGrid();
        }

        if (this.state >= 90) {
            return;
        }
        // Plays sound 0 once the player passes the recorded chase distance.
        if (this.route != null) {
            int along = this.forwardDistance();
            if (Actor.chasing) {
                if (along >= chaseDistance) {
                    game.playSound(0);
                    chasing = false;
                }
            }
        }
        if (Actor.turning && !wasTurning) {
            game.showEffect(13, 0);
        }
        if (Actor.landingTimer > 0 && --Actor.landingTimer <= 0) {
            game.addTime(100);
        }
        // A throw is accepted only at 0 and sets 4. The shot leaves two ticks later at value 2,
        // and the next throw is possible four ticks after the request.
        if (fireTimer > 0) {
            --fireTimer;
        } else if (throwRequested && game.canFire()) {
            fireTimer = 4;
        }
        if (fireTimer == 2) {
            fireShot();
        }
        throwRequested = false;
    }

    private void tickMovement() {
        if (this.state >= 90) {
            return;
        }
        int index = pathIndex[this.pathPos + this.laneIndex];
        // Example: dirCos 64 at speed 60 moves 60 per sub-step. With a locked lane, each axis is
        // the halved sum of both lanes' moves.
        this.moveX = (dirCos[index] * this.speed) >> 6;
        this.moveY = -((dirSin[index] * this.speed) >> 6);
        if (this.lockedLane >= 0) {
            int lockedIdx = pathIndex[this.lockedLane];
            int lockedX = (dirCos[lockedIdx] * this.speed) >> 6;
            int lockedY = -((dirSin[lockedIdx] * this.speed) >> 6);
            this.moveX = (this.moveX >> 1) + (lockedX >> 1);
            this.moveY = (this.moveY >> 1) + (lockedY >> 1);
        }
        this.update(false);
        if (this.state != 10 && this.state != 0xd) {
            return;
        }
        int laneShift = 0;
        // Outside the route limits, state 10 forces a lane shift back, while a jump (state 13) has
        // its posX clamped instead.
        if (this.route != null) {
            int offset = Game.routeDistance(this.route, this.posX, this.posY, 0, 0);
            if (this.state == 10) {
                if (offset < leftLimit) {
                    laneShift = -1;
                } else if (offset > rightLimit) {
                    laneShift = 1;
                }
            } else if (offset < leftLimit) {
                this.posX += offset - leftLimit;
            } else if (offset > rightLimit) {
                this.posX += offset - rightLimit;
            }
        }

        if (this.state != 10) {
            return;
        }
        this.computeMoveBox();
        Actor pickup;
        // Touching a kind 4 actor collects it by variant and removes it.
        if ((pickup = this.findBlocker(16)) != null) {
            game.onPickup(pickup.variant);
            pickup.removed = true;
        }

        // Side probe: codes 1, 3 and 4 push one lane up and 2 one lane down, unless the limits
        // already chose a shift. Hole codes drop the player.
        int cell = this.probeLane(1);
        if (laneShift == 0) {
            switch (cell) {
                case 1:
                    laneShift = 1;
                    break;
                case 2:
                    laneShift = -1;
                    break;
                case 3:
                case 4:
                    laneShift = 1;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 19:
                    this.fallIntoHole();
                    return;
                default:
                    break;
            }
        }
        // Facing south or west reverses lane order, so the shift sign flips.
        if (this.facing == 2 || this.facing == 3) {
            laneShift = -laneShift;
        }

        // A negative shift is dropped below lane 4 and a positive one above it. A kept shift also
        // steps posY back by one move.
        if (laneShift < 0) {
            if (this.laneIndex < 4) {
                laneShift = 0;
            } else if (this.facing != 1 && this.facing != 3) {
                this.posY -= this.moveX + this.moveY;
            } else {
                this.posY -= this.moveY;
            }
        } else if (laneShift > 0) {
            if (this.laneIndex > 4) {
                laneShift = 0;
            } else if (this.facing != 1 && this.facing != 3) {
                this.posY -= this.moveX + this.moveY;
            } else {
                this.posY -= this.moveY;
            }
        }

        // Applies the shift and blocks an immediate step back the other way for 5 ticks.
        if (laneShift != 0) {
            this.turnHold = 5;
            this.turnDir = -laneShift;
            this.laneIndex += laneShift;
            this.turnStep = 0;
            Actor.playStepAnimation();
            this.pathChanged = true;
        }

        // Front probe at the lane exit. A shield turns code 14 into open ground; wall codes crash
        // only for the facing they face; code 18 shows a prompt; any unlisted code crashes.
        cell = this.probeLane(0);
        if (game.shielded && cell == 14) {
            cell = 0;
        }
        switch (cell) {
            case 0:
            case 1:
                break;
            case 2:
                if (this.facing == 2) {
                    this.crash(null);
                }
                break;
            case 3:
            case 4:
                if (this.facing == 3) {
                    this.crash(null);
                }
                break;
            case 5:
            case 6:
                if (this.facing == 1) {
                    this.crash(null);
                }
                break;
            case 7:
                if (this.facing == 0) {
                    this.crash(null);
                }
                break;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 19:
                this.fallIntoHole();
                return;
            case 18:
                Actor.game.showPrompt(this.probeX, this.probeY, 1);
                break;
            default:
                this.crash(null);
                return;
        }

        // Probe at the raw position: holes drop the player. Otherwise kinds 2, 3, 5, 6 and 7 crash
        // it unless shielded, and a kind 8 actor of variant 0 starts a jump while variant 1 drops
        // it.
        cell = this.probeLane(2);
        switch (cell) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 19:
                this.fallIntoHole();
                return;
            default: {
                Actor blocker = this.findBlocker(236);
                if (Actor.game.shielded) {
                    blocker = null;
                }
                if (blocker != null) {
                    this.crash(blocker);
                    return;
                }

                blocker = this.findBlocker(256);
                if (blocker != null) {
                    switch (blocker.variant) {
                        case 0:
                            this.startJump();
                            return;
                        case 1:
                            this.fallIntoHole();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    private int stepLane(int step, boolean applyOffset) {
        int oldIndex = this.pathPos + this.laneIndex;
        // Ring positions wrap: stepping -1 from 0 gives 21, and stepping +1 from 21 gives 0.
        int newIndex = oldIndex + step;
        if (newIndex < 0) {
            newIndex = pathLength - 1;
        } else if (newIndex >= pathLength) {
            newIndex = 0;
        }
        // Keeps the old lane's exit point fixed in the world. From 0 to 1: 11 + 14 - (13 + 17) =
        // -5 steps, so posX moves -160.
        if (applyOffset) {
            int shiftX = exitDx[oldIndex] + anchorX[newIndex] -
                    (exitDx[newIndex] + anchorX[oldIndex]);
            int shiftY = exitDy[oldIndex] + anchorY[newIndex] -
                    (exitDy[newIndex] + anchorY[oldIndex]);
            this.posX += shiftX * 32;
            this.posY += shiftY * 32;
        }
        // laneIndex is not wrapped; cornering callers store the returned index in pathPos and
        // reset laneIndex to 0.
        this.laneIndex += step;
        return newIndex;
    }

    private void tickShot(boolean skipVM) {
        // Shots leave when off screen; a falling shot lands into state 0 and stops acting.
        this.update(skipVM);
        if (!this.onScreen)
            this.removed = true;
        if (this.removed || skipVM)

        {

        } else {
            if (this.state == 0x15) {
                this.jumpVel -= 8;
                if (this.altitude <= 0) {
                    this.altitude = 0;
                    this.jumpVel = 0;
                    this.state = 0x0;
                }
            }
            if (this.state != 0x14) {

            } else {
                // The shared flag reflects the most recently ticked shot.
                Actor.longThrow = ++this.flightTicks >= 14;
                switch (this.probeLane(0)) {

                    // Code 17 shows a prompt and then falls into code 15, which removes the shot.
                    case 17:
                        game.showPrompt(this.probeX, this.probeY, 0);
                    case 15:
                        this.removed = true;
                        return;
                    // Code 13, and any hit that bounces, drops the shot with effect 11.
                    case 13:
                        break;
                    // Code 16 claims the cell once; a successful claim leaves effect 1 attached to
                    // it and drops the shot.
                    case 16: {
                        final int[] cell = game.cellAt(this.posX, this.posY);
                        if (game.tryClaim(cell, 0x01)) {
                            Game.attach(spawn(null, 0x01), cell);
                            fall();
                            return;
                        }
                        break;
                    }
                    default: {
                        this.computeMoveBox();
                        Actor target = this.findBlocker(236);
                        // Scripted targets with header[8] = 0 have no hit script and are ignored.
                        if (target != null && target.kind >= 5 && target.frames[0x0][8] == 0)
                            target = null;
                        if (target != null) {
                            boolean bounce = true;
                            // Kind 2 takes the hit only if not already hit and the game accepts
                            // its price; kind 3 breaks on the first hit but the shot still
                            // bounces. Kind 7 counts only when it has a hit script.
                            if (target.kind == 2) {
                                if (target.state != 0x28 && Actor.game.canPay(target.scoreValue)) {
                                    spawn(target, 0x01);
                                    target.frameIndex++;
                                    target.state = 0x28;
                                    bounce = false;
                                }
                            } else if (target.kind == 3) {
                                if (target.state != 0x28) {
                                    Actor.game.breakWindow(target.variant);
                                    target.frameIndex++;
                                    target.state = 0x28;
                                }
                            } else if (target.kind == 7) {
                                if (target.startScript(2)) {
                                    Actor.spawn(target, 3);
                                    bounce = false;
                                }
                            } else {
                                // Other kinds show effect 3 and run their hit script; kind 6 is
                                // retired. Effect 11 plays unless the exit script plays its own
                                // sound.
                                Actor.spawn(target, 3);
                                target.startScript(2);
                                if (target.kind == 6)
                                    target.retired = true;
                                if (!target.playsExitSound())
                                    Actor.game.showEffect(11, 0);
                                bounce = false;
                            }

                            if (bounce) {
                                Actor.game.showEffect(11, 0);
                                this.fall();
                                return;
                            }
                            this.removed = true;
                        }
                        return;
                    }
                }
                Actor.game.showEffect(11, 0);
                this.fall();
            }
        }
    }

    private void tickBonus(boolean skipVM) {
        this.update(skipVM);
        if (this.state == 0 && this.onScreen) {
            this.startScript(0);
            this.state = 1;
        }
    }

    private void tickScripted(boolean skipVM) {
        boolean conditionMet = false;
        this.update(skipVM);
        // needsRedraw keeps freshly spawned or culled-survivor actors active before their masks
        // meet the player's.
        this.onScreen = this.onScreen || this.needsRedraw;
        switch (this.state) {
            // State 0 starts the start script the first time the actor is on screen, then falls
            // into state 1 on the same tick.
            case 0x0:
                if (!this.onScreen) {
                    return;
                }
                this.startScript(0);
                this.state = 1;
            case 0x1:
                if (!this.onScreen)
                    return;

                // Entry scripts begin only on the player's route. Kind 5 goes to state 2 without
                // one, and a kind without an entry script stays in state 1.
                if (this.sameRoute) {
                    if (this.kind != 5) {
                        byte[] entry = this.findFrameScript(1);
                        if (entry == null) {
                            break;
                        }
                        // While the start script still runs, the entry's first condition is tried
                        // without side effects. Its result is passed as conditionMet to the 0x32
                        // jumps of the start script.
                        if (this.script != null && this.scriptPc < this.script.length) {
                            if (this.evaluateCondition(entry, 0, true) != 0) {
                                conditionMet = true;
                            }
                            break;
                        }
                        // A kind 7 chaser starts 1500 before its own forward distance. A new chase
                        // is recorded on a new route. On the same route it is recorded only past
                        // chaseDistance + 6000 when idle, or not beyond the current distance when
                        // chasing. Example: idle, distance 2000, new start 7000 ≤ 8000, so nothing
                        // changes.
                        if (this.kind == 7 && entry == this.frames[4]) {
                            int chaseStart = this.forwardDistance() - 1500;
                            boolean restart = true;
                            if (this.route == lastRoute) {
                                if (!Actor.chasing) {
                                    if (chaseStart <= Actor.chaseDistance + 6000) {
                                        restart = false;
                                    }
                                } else if (chaseStart > Actor.chaseDistance) {
                                    restart = false;
                                }
                            }

                            if (restart) {
                                lastRoute = this.route;
                                chaseDistance = chaseStart;
                                chasing = true;
                            }
                        }
                        this.setScript(entry);
                    }
                    this.state = 2;
                }
                break;
            case 0x2:
                if (!this.onScreen) {
                    // Off screen in state 2 removes the actor, except a kind 7 chaser still on the
                    // player's route running frames[4].
                    if (this.kind == 7 && this.sameRoute && this.script == this.frames[4]) {
                        this.onScreen = true;
                        break;
                    }
                    this.removed = true;
                    return;
                }
                break;
            default:
                break;
        }
        this.runScript(skipVM, conditionMet);
    }

    private static void resetTurn() {
        turnX = 0;
        turnY = 0;
    }

    /**
     * Clears the draw list and ticks the player before updateActors, so the player's masks, route
     * and reference point are current for other actors. Inputs are cleared afterwards for the next
     * tick.
     */
    public static void updatePlayer(boolean skipVM) {
        if (!skipVM) {
            Actor.stepSequencer.advance();
        }
        Actor.actorListHead = null;
        player.tick(skipVM);
        if (!skipVM) {
            resetTurn();
        }
    }

    /**
     * Steers to the centre lane and slows toward 0 (hard) or 16, which also lowers the speed floor
     * to that target.
     */
    public static void setMode(boolean lead) {
        targetLane = 4;
        targetSpeed = hardMode ? 0 : 16;
        mode = lead ? 1 : 2;
    }

    /**
     * Maps a facing-relative action into throttle and lane input; calls add up within a tick.
     * Facing 0, action 2 gives turnY -1.
     */
    public static void applyTurn(int dir) {
        turnX += turnStepX[facing][dir];
        turnY += turnStepY[facing][dir];
    }

    /**
     * Puts the player on the centre lane of the given facing and resets its
     * movement state.
     *
     * @param newFacing facing direction (0..3)
     *
     */
    public static void startRun(int newFacing) {
        facing = newFacing;
        pathPos = laneStart[newFacing];
        lockedLane = -1;
        lastTurn = 0;
        turnHold = 0;
        turnStep = 0;
        laneIndex = 4;
        targetLane = -1;
        speed = 60;
        targetSpeed = -1;
        resetTurn();
        turning = false;
        throwRequested = false;
        landingTimer = 0;
        fireTimer = 0;
        mode = 0;
        Actor.playStepAnimation();
        player.state = 10;
        player.update(true);
    }

    /**
     * Slows toward 40 on the centre lane. State 11 keeps steering but skips the route limits and
     * collision probes, which run only in states 10 and 13. Scripts of on-screen variant 56 actors
     * are stopped.
     */
    public static void approachCorner() {
        savedSpeed = speed;
        targetSpeed = 40;
        targetLane = 4;
        player.state = 11;

        for (int actorIdx = actorCount; --actorIdx >= 0;) {
            Actor actor = actors[actorIdx];
            if ((actor.onScreen) && actor.kind >= 5 && actor.variant == 56) {
                actor.resetOffset();
                actor.script = null;
            }
        }
    }

    /**
     * Carrying on straight restores speed and running. A real turn folds laneIndex into pathPos,
     * locks that ring index and targets the new facing's centre position, then cornering runs at
     * speed 32.
     */
    public static void turnCorner(int facing) {
        player.route = null;
        player.routeId = -1;
        nextFacing = facing;
        if (nextFacing == Actor.facing) {

            targetSpeed = savedSpeed;
            targetLane = -1;

            game.setDirection(Actor.facing);
            player.state = 10;

        } else {

            lockedLane = pathPos += laneIndex;
            laneIndex = 0;
            targetLane = laneStart[nextFacing] + 4;

            speed = 32;
            turnCooldown = 0;

            player.state = 12;

            Actor.playStepAnimation();
        }
    }

    /**
     * The centre lane uses the run sequence and other lanes the walk sequence, both 3 ticks per
     * frame.
     */
    private static void playStepAnimation() {
        Actor.stepSequencer.play(laneIndex == 4 ? Actor.runFrames : Actor.walkFrames, 3);
    }

    public static void bindGame(Game gameInstance) {
        Actor.game = gameInstance;
        // Fills every pool slot once; slots are reused and never replaced later.
        for (int slot = Actor.actors.length; --slot >= 0;) {
            Actor.actors[slot] = new Actor();
        }
        idleSequencer.play(Actor.idleFrames, 1);
        shotSequencer.play(Actor.shotFrames, 1);

        for (int slot = Actor.animations.length; --slot >= 0;) {
            Actor.animations[slot] = new Sequencer();
            Actor.animations[slot].play(Actor.animFrames[slot], Actor.animDelays[slot]);
        }
    }

    /**
     * Hands out the next pool slot, which keeps its fields from its last use, so callers reset it
     * with setType.
     */
    public static Actor newActor() {
        return Actor.actors[Actor.actorCount++];
    }

    /**
     * Effects appear one cell below the parent, plus a per-variant X offset, and live for
     * spawnDelay ticks: variant 3 lives 20.
     */
    public static Actor spawn(Actor parent, int variant) {
        Actor actor;
        (actor = Actor.newActor()).setType(0, variant);
        if (parent != null) {
            actor.posX = parent.posX + Actor.spawnOffsetX[variant] * 32;
            actor.posY = parent.posY + 32;
        }

        actor.delayTimer = Actor.spawnDelay[variant];
        return actor;
    }

    /**
     * Empties the pool, stops ride playback and chase tracking, and makes the player kind -1
     * again.
     */
    public static Actor resetActors() {
        Actor.actorCount = 0;
        Actor.scriptPos = 0;
        Actor.frameTick = 0;
        Actor.rideLoaded = false;
        Actor.lastRoute = null;
        Actor.chasing = false;
        player.setType(-1, 0);
        return player;
    }

    /**
     * Updates all active actor slots, advancing movement, scripts, and
     * animations. Removed actors are swapped to the end of the pool.
     *
     * @param skipUpdate  true to refresh actors without advancing movement or scripts
     * @param skipReset   true to skip the shared sequencer updates
     *
     */
    public static void updateActors(boolean skipUpdate, boolean skipReset) {
        if (!skipUpdate && !skipReset) {
            Actor.idleSequencer.advance();
            Actor.shotSequencer.advance();
            for (int slot = Actor.animations.length; --slot >= 0;) {
                Actor.animations[slot].advance();
            }
        }

        // Walking down from the top means the actor swapped into a freed slot has already been
        // ticked. Actors spawned during the loop sit above the starting count and wait for the
        // next frame.
        int slot = Actor.actorCount;
        while (--slot >= 0) {
            Actor actor;
            (actor = Actor.actors[slot]).tick(skipUpdate);
            if (actor.removed) {
                Actor.actors[slot] = Actor.actors[--Actor.actorCount];
                Actor.actors[Actor.actorCount] = actor;
            }
        }
    }

    public static void cullActors() {
        int slot = Actor.actorCount;
        while (--slot >= 0) {
            Actor actor;
            // Retired actors go now, and so do scripted actors on the player's route that are
            // close to it. The limits are route offset 1200, and 800 behind to 3300 ahead along
            // the facing: facing 0 with an actor 1000 north gives ahead 1000.
            if ((actor = Actor.actors[slot]).retired) {
                actor.removed = true;
            } else if ((actor.kind >= 5) && actor.route == player.route) {
                int offset = actor.routeOffsetDistance();

                int dir = Actor.facing;
                int ahead = Actor.forwardX[dir] * (actor.posX - player.posX) +
                        Actor.forwardY[dir] * (actor.posY - player.posY);
                if (offset <= 1200 &&
                        ahead >= -800 &&
                        ahead < 3300)
                    actor.removed = true;
            }
            // Survivors on screen are flagged needsRedraw so they stay active on the next tick
            // even if their masks drift.
            if (actor.removed) {
                Actor.actors[slot] = Actor.actors[--Actor.actorCount];
                Actor.actors[Actor.actorCount] = actor;
            } else if (actor.onScreen) {
                actor.needsRedraw = true;
            }
        }
    }

    public static void paintAll(Graphics g) {
        // Clips drawing to the 108 by 110 pixel view at the sprite view origin.
        g.setClip(Sprite.viewX, Sprite.viewY, 108, 110);
        for (Actor actor = actorListHead; actor != null; actor = actor.nextActor)
            actor.paint(g);
    }

    private static void loadSpriteSet(Sprite[] sprites, int level, int width, int height, int columnShift) throws IOException {
        // With level < 0 every slot is rebuilt, otherwise only that level's. A slot whose
        // sharedAssets entry is null reuses the most recent sprite, starting with the one from the
        // loader, and becomes the one later slots reuse.
        for (int slot = 0; slot < 3; ++slot) {
            sprites[slot] = null;
        }

        ResourceLoader.flush();
        Sprite shared = Sprite.createFromLoader(SpriteLoader.load(game), width, height, columnShift);

        for (int slot = 0; slot < 3; ++slot) {
            if (level < 0 || slot == level) {
                int[] assets;
                if ((assets = sharedAssets[slot]) == null && shared != null) {
                    sprites[slot] = shared;
                } else {
                    sprites[slot] = Sprite.create(null, width, height, columnShift);
                }

                if (assets == null) {
                    shared = sprites[slot];
                }
            }
        }
    }

    public static void loadLevelSprites(int level) throws IOException {
        // Loads only when all levels are requested or the level's actor sprite is missing, so
        // repeated calls for a loaded level do nothing.
        if (level < 0 || actorSprites[level] == null) {
            partSprites = null;
            actorSprite = null;
            bonusSprite = null;
            digitSprite = null;
            ResourceLoader.flush();
            game.loadResource("/actors.bin");

            int set;
            for (set = 0; set < 5; ++set) {
                loadSpriteSet(partSpriteSets[set], level, 0, 0, 0);
            }

            loadSpriteSet(partSpriteSets[5], level, 21, 16, 0);
            loadSpriteSet(actorSprites, level, 0, 0, 0);
            loadSpriteSet(digitSprites, level, 3, 5, 0);

            // Part 5 gets a -12, -12 draw offset, while parts 0 to 4 and the actor sprite get
            // their styles.
            for (set = 0; set < 3; ++set) {
                if (level < 0 || set == level) {
                    for (int part = 0; part < 6; ++part) {
                        if (part == 5) {
                            partSpriteSets[part][set].dx = -12;
                            partSpriteSets[part][set].dy = -12;
                        } else {
                            partSpriteSets[part][set].style = partStyles[part];
                        }
                    }

                    actorSprites[set].style = actorStyle;
                }
            }

            game.closeResource();
            Game.flushResources();
        }
    }

    public static void setLevel(int iLevel, int variant, boolean hard) {
        Actor.levelIndex = iLevel;
        Actor.variantIndex = variant;
        Actor.hardMode = hard;
        // Hard mode widens the left limit to -6000 and narrows the right to 4500. The sprites for
        // iLevel must already be loaded.
        Actor.leftLimit = hard ? -6000 : -1800;
        Actor.rightLimit = hard ? 4500 : 6000;
        partSprites = new Sprite[6];
        for (int part = 0; part < 6; ++part) {
            Actor.partSprites[part] = Actor.partSpriteSets[part][iLevel];
        }
        Actor.actorSprite = Actor.actorSprites[iLevel];
        Actor.digitSprite = Actor.digitSprites[iLevel];
    }

    /** Octagonal distance approximation: max + 5/16 of min */
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Swapping puts the smaller component in dx. Example: 300 and 400 give 400 + (1500 >> 4) =
        // 493, against a true 500.
        if (dy < dx) {
            int swap = dx;
            dx = dy;
            dy = swap;
        }
        return dy + (5 * dx >> 4);
    }
}
