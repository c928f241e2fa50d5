/*
 * Moves one actor across a grid of cells and animates it, with an optional ink trail behind it.
 * Callers set a target cell with setTargetCell or a move method, then call update once per tick.
 * decideAnimation queues the direction toward the target, and update applies it only when
 * positionProgress is 0. Each step then advances screenX and screenY by actorStepSpeed until a
 * whole cell is crossed. With ink enabled, every crossed cell either extends backtrackStack or
 * steps back along it, costing health; loadImages must run before update, draw or drawActor, since
 * they read the static image arrays and maze.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Moves one actor over a grid of GameConfig.cellSize pixel cells; screenX and screenY are its
 * pixel position.
 */
public final class InkActor {
    /**
     * Shared by all instances; update advances it by one and wraps it at spriteCursor.length, so
     * play mode's cursor cycles through its four frames.
     */
    public static int cursorFrame = 0;
    /**
     * Static, yet the constructor allocates fresh arrays, so building a second InkActor leaves
     * every instance with empty image slots until loadImages runs again.
     */
    public static Image[] spriteCursor;
    /**
     * Eleven slots, indexed by the direction constants and by STOP, ANGRY and SURPRISED.
     */
    public static Image[] spriteImages;
    /**
     * Horizontal pixel shift added to screenX when drawing outside play mode, indexed by the image
     * being drawn; the twelve entries cover frame indices 0 to 11.
     */
    public int[] spriteOffsets = {
        -3,
        3,
        2,
        2,
        -3,
        3,
        0,
        0,
        2,
        2,
        2,
        2,
    };
    /**
     * Directions 0 to 7 serve at once as currentState values, queuedDirection values and
     * spriteImages indices; each direction and its opposite differ by 4, the pairing the toggle
     * methods cancel on.
     */
    static final int LEFT = 0;
    static final int LEFTUP = 1;
    static final int UP = 2;
    static final int UPRIGHT = 3;
    static final int RIGHT = 4;
    static final int RIGHTDOWN = 5;
    static final int DOWN = 6;
    static final int DOWNLEFT = 7;
    /**
     * STOP, ANGRY and SURPRISED are the last image slots (8 to 10).
     */
    static final int STOP = 8;
    static final int ANGRY = 9;
    static final int SURPRISED = 10;

    /**
     * These states have no image of their own, so setAnimation maps each of them to an existing
     * frame.
     */
    static final int WAITING = 11;
    static final int EXPLODING = 12;
    static final int SHRINK = 13;
    static final int GROW = 14;
    /**
     * -1 means nothing is queued; update turns a queued direction into currentState only when
     * positionProgress is 0, and setAnimation clears it again.
     */
    public int queuedDirection = -1;
    public int currentState;
    public int currentAnimationFrame;
    public int previousState;
    /**
     * Raw Stack of Cell values holding each earlier inkTargetCell, most recent on top, so
     * pushNewTarget can detect a return to the previous cell.
     */
    public Stack backtrackStack = new Stack();
    public boolean backtracking = false;
    /**
     * loseLife decrements it; once it reaches 0 it stays 0 and the actor remains in EXPLODING.
     */
    public int lives = 2;
    /**
     * panicLimit is how many full WAITING cycles to play before returning to STOP, and panicCount
     * is how many have ended; initPanic resets both.
     */
    public int panicLimit = 0;
    public int panicCount = 0;
    /**
     * Target in cell units, not pixels; decideAnimation multiplies it by GameConfig.cellSize
     * before comparing with screenX and screenY.
     */
    public int targetY;
    public int targetX;
    public boolean isMoving = false;
    public boolean hasArrived = false;
    /**
     * Rows removed from the bottom of the drawn sprite region, used by the EXPLODING, SHRINK and
     * GROW animations.
     */
    public int spriteHeightOffset = 0;
    /**
     * Five ink colours from light to dark. The constructor rebuilds them through initPalette and
     * maze.draw receives them; their count caps how many visits a cell gains while the actor
     * idles.
     */
    public int[] inkShades = {
        0xFFC0C0FF,
        0xFF8080FF,
        0xFF4040FF,
        0xFF000080,
        0xFF000000,
    };
    /**
     * Pixels moved per tick; values that do not divide cellSize are corrected when a cell boundary
     * is crossed.
     */
    public int actorStepSpeed = 2;
    /**
     * Idle time, compared with differences of GameCanvas.clock, before the target cell gains
     * another visit.
     */
    public int animationDelayMsec = 1000;
    /**
     * 0 means not yet set, and update then seeds it from GameCanvas.clock. Completed steps, visits
     * and several state changes restamp it, which restarts the idle timers in the STOP case.
     */
    public long lastTimeMoved = 0;
    public int health = GameConfig.maxEnergy;
    /**
     * Pixels covered in the current one-cell step; 0 means the actor sits on a cell boundary and a
     * new direction may be applied.
     */
    public int positionProgress;
    public int screenX;
    public int screenY;
    public boolean isInkEnabled = false;
    public boolean playMode = true;
    public MazeGrid maze;
    /**
     * Cell the ink trail currently runs to; drawPath joins the actor to it, and idle time adds
     * visits to it.
     */
    public Cell inkTargetCell;

    /**
     * Weighted digit sum modulo 100, padded to two characters. For "12345678" the sum is 1*1 + 2*2
     * + ... + 8*8 = 204, which gives "04". Any length other than 8 returns an empty string.
     */
    private static String generateChecksum(String seed1) {
        if (seed1.length() != 8) {
            return "";
        }
        int checkDigit = 0;
        for (int i = 0; i < 8; i++) {
            checkDigit += (i + 1) * (seed1.charAt(i) - 48);
        }
        checkDigit = checkDigit % 100;
        if (checkDigit < 10) {
            return "0" + String.valueOf(checkDigit);
        } else {
            return String.valueOf(checkDigit);
        }
    }

    // eight digits followed by a two-digit checksum
    public static String generateCode() {
        // The prefix, the canvas hash and the current time in milliseconds are joined, and only
        // the last 8 characters are kept; these come from the time value whenever it has at least
        // 8 digits. GameCanvas.instance must be non-null here.
        String seed1 = "87465172" + String.valueOf(GameCanvas.instance.hashCode()) + System.currentTimeMillis();
        seed1 = seed1.substring(seed1.length() - 8);
        return seed1 + generateChecksum(seed1);
    }

    /**
     * Needs exactly 10 characters, otherwise returns an empty string. The result also has 10
     * characters: nine come from adjacent pairs read from the end, and one from the first
     * character alone.
     */
    public static String decodeCode(char[] data) {
        if (data.length != 10) {
            return "";
        }

        // Each entry is added to 'P' to build a 30-character alphabet, and input characters are
        // read by their position in it.
        int[] indexMap = {-28, -27, -7, -11, 10, 4, 3, -23, -12, -3, -29, 2, -26, -6, -10, 8, -8, -15, -14, -13, 0, 1, 7, 9, -25, -30, -9, -2, -24, -5};

        final int offset = 'P';
        String alphabet = "";
        for (int i = 0; i < indexMap.length; i++) {
            alphabet += (char) (offset + indexMap[i]);
        }
        final int alphabetLength = alphabet.length();

        String key = "";
        int delta = 0;
        // Each pair yields the position of data[i+1] minus the position of data[i] minus i minus
        // 2, raised once by the alphabet length if negative, and written as '0' plus that value.
        // For i = 8 with positions 20 and 5 this is 20 - 5 - 8 - 2 = 5, giving '5'; output runs
        // from the last pair to the first.
        int prev = alphabet.indexOf(data[9]);
        for (int i = 8; i >= 0; i--) {
            int next = alphabet.indexOf(data[i]);
            delta = prev - next - (i) - 1 - 1;
            prev = next;
            if (delta < 0) {
                delta += alphabetLength;
            }
            key += (char) ('0' + delta);
        }

        // The first character alone gives its position minus 1, wrapped the same way, so position
        // 0 becomes 29.
        delta = prev - 1;
        if (delta < 0) {
            delta += alphabetLength;
        }
        key += (char) ('0' + delta);

        return key;

    }

    /**
     * Allocates the static image arrays empty and sets a blue palette; no image is loaded until
     * loadImages.
     */
    public InkActor() {
        spriteCursor = new Image[4];
        spriteImages = new Image[11];
        initPalette(0, 0, 255);
    }

    /**
     * Sets currentAnimationFrame to the state number, which matches the image slot for directions,
     * STOP, ANGRY and SURPRISED; the later states get a frame below 11 in the switch. The old
     * state is kept in previousState, and any queued direction is dropped.
     */
    public final void setAnimation(int state) {
        previousState = currentState;
        currentState = state;
        currentAnimationFrame = currentState;
        queuedDirection = -1;

        switch (currentState) {
            case WAITING:
                // frames 0..7 are cycled while waiting
                currentAnimationFrame = 0;
                break;
            // Shows the SURPRISED image starting with one row cropped; update crops one more row
            // per tick until the explosion ends.
            case EXPLODING:
                currentAnimationFrame = SURPRISED;
                spriteHeightOffset = 1;
                lastTimeMoved = GameCanvas.clock;
                break;
            case SHRINK:
                currentAnimationFrame = STOP;
                spriteHeightOffset = 1;
                lastTimeMoved = GameCanvas.clock;
                break;
            // Starts with all but one row cropped and reads the STOP image height, so images must
            // already be loaded; update uncovers a row per tick.
            case GROW:
                currentAnimationFrame = STOP;
                spriteHeightOffset = spriteImages[STOP].getHeight() - 1;
                lastTimeMoved = GameCanvas.clock;
                break;
        }
    }

    /**
     * Builds five opaque colours from one base. Positive components keep their value in shades 0
     * to 2, while zero components take 0xC0, 0x80 and 0x40 in turn, giving darker tints. Shades 3
     * and 4 lower positive components by 64 and 128 and zero the rest, so (0, 0, 255) gives
     * 0xFF0000BF and 0xFF00007F.
     */
    private void initPalette(int red, int green, int blue) {
        inkShades[0] = 0xFF000000
                | (red > 0 ? (red << 16) : 0xC00000)
                | (green > 0 ? (green << 8) : 0xC000)
                | (blue > 0 ? blue : 0xC0);
        inkShades[1] = 0xFF000000
                | (red > 0 ? (red << 16) : 0x800000)
                | (green > 0 ? (green << 8) : 0x8000)
                | (blue > 0 ? blue : 0x80);
        inkShades[2] = 0xFF000000
                | (red > 0 ? (red << 16) : 0x400000)
                | (green > 0 ? (green << 8) : 0x4000)
                | (blue > 0 ? blue : 0x40);
        inkShades[3] = 0xFF000000
                | (red > 0 ? ((red - 64) << 16) : 0x0)
                | (green > 0 ? ((green - 64) << 8) : 0x0)
                | (blue > 0 ? (blue - 64) : 0x0);
        inkShades[4] = 0xFF000000
                | (red > 0 ? ((red - 128) << 16) : 0x0)
                | (green > 0 ? ((green - 128) << 8) : 0x0)
                | (blue > 0 ? (blue - 128) : 0x0);
    }

    /**
     * Loads the four cursor frames and image slots 0 to 10 through GameCanvas.loadImage, then
     * builds the maze and turns ink off.
     */
    public final void loadImages() {

        spriteCursor[0] = GameCanvas.loadImage("/inky_cursor_1.png");
        spriteCursor[1] = GameCanvas.loadImage("/inky_cursor_2.png");
        spriteCursor[2] = GameCanvas.loadImage("/inky_cursor_3.png");
        spriteCursor[3] = GameCanvas.loadImage("/inky_cursor_4.png");

        spriteImages[LEFT] = GameCanvas.loadImage("/inky_left.png");
        spriteImages[DOWNLEFT] = GameCanvas.loadImage("/inky_downleft.png");
        spriteImages[RIGHT] = GameCanvas.loadImage("/inky_right.png");
        spriteImages[RIGHTDOWN] = GameCanvas.loadImage("/inky_downright.png");
        spriteImages[UP] = GameCanvas.loadImage("/inky_up.png");
        spriteImages[LEFTUP] = GameCanvas.loadImage("/inky_upleft.png");
        spriteImages[DOWN] = GameCanvas.loadImage("/inky_down.png");
        spriteImages[UPRIGHT] = GameCanvas.loadImage("/inky_upright.png");

        spriteImages[STOP] = GameCanvas.loadImage("/inky_normal.png");
        spriteImages[ANGRY] = GameCanvas.loadImage("/inky_angry.png");
        spriteImages[SURPRISED] = GameCanvas.loadImage("/inky_surprise.png");

        // The maze must exist before setInkEnabled, which reads maze.startCell.
        initGrid(1, 1);

        setInkEnabled(false);
    }

    /**
     * Every call empties backtrackStack, so the push below always starts a fresh trail rather than
     * stepping back. Enabling makes the current cell the target and costs one health. Disabling in
     * play mode pushes once more when maze.startCell is set with a null previous, then clears the
     * start cell and the target.
     */
    public final void setInkEnabled(boolean enabled) {
        backtrackStack.removeAllElements();
        isInkEnabled = enabled;
        if (enabled) {
            pushNewTarget();

        } else if (playMode) {
            if (maze.startCell != null && maze.startCell.previous == null) {
                pushNewTarget();
            }
            maze.startCell = null;
            inkTargetCell = null;
        }
    }

    /**
     * Resets timing, crop and state to STOP and replaces the maze with a new MazeGrid;
     * inkTargetCell and backtrackStack are left as they were.
     */
    public final void initGrid(int i, int j) {

        lastTimeMoved = 0;
        spriteHeightOffset = 0;

        previousState = STOP;
        currentState = STOP;

        maze = new MazeGrid();

    }

    public final void refillEnergy() {
        health = GameConfig.maxEnergy;
    }

    /**
     * Starts the cropping explosion from the current clock; update calls loseLife when it
     * finishes.
     */
    private void startDeathAnimation() {
        lastTimeMoved = GameCanvas.clock;
        setAnimation(EXPLODING);
    }

    /**
     * Starts WAITING with a cycle limit; isMoving is cleared so that update neither checks arrival
     * nor recomputes a direction during the wait.
     */
    public final void initPanic(int limit) {
        panicCount = 0;
        panicLimit = limit;
        isMoving = false;
        setAnimation(WAITING);
    }

    public final void moveUpLeft(int steps) {
        // Targets are in cells: the current cell plus or minus steps on each axis. With a cellSize
        // of 8 and screenX 24, moveLeft(2) targets horizontal cell 1.
        setTargetCell(screenX / GameConfig.cellSize - steps, screenY / GameConfig.cellSize - steps);
    }

    public final void moveUp(int steps) {
        setTargetCell(screenX / GameConfig.cellSize, screenY / GameConfig.cellSize - steps);
    }

    public final void moveUpRight(int steps) {
        setTargetCell(screenX / GameConfig.cellSize + steps, screenY / GameConfig.cellSize - steps);
    }

    public final void moveLeft(int steps) {
        setTargetCell(screenX / GameConfig.cellSize - steps, screenY / GameConfig.cellSize);
    }

    public final void moveRight(int steps) {
        setTargetCell(screenX / GameConfig.cellSize + steps, screenY / GameConfig.cellSize);
    }

    public final void moveDownLeft(int steps) {
        setTargetCell(screenX / GameConfig.cellSize - steps, screenY / GameConfig.cellSize + steps);
    }

    public final void moveDown(int steps) {
        setTargetCell(screenX / GameConfig.cellSize, screenY / GameConfig.cellSize + steps);
    }

    public final void moveDownRight(int steps) {
        setTargetCell(screenX / GameConfig.cellSize + steps, screenY / GameConfig.cellSize + steps);
    }

    /**
     * Coordinates are cells and may lie outside the grid. The position is first snapped to a cell
     * boundary, and integer division truncates toward zero: with cellSize 8, screenX 13 becomes 8
     * but -5 becomes 0. currentState is set to STOP, so movement starts only when update applies
     * the direction that decideAnimation queues here.
     */
    public final void setTargetCell(int x, int y) {
        targetY = y;
        targetX = x;
        isMoving = true;
        hasArrived = false;

        positionProgress = 0;
        queuedDirection = -1;
        currentState = STOP;

        if (screenX % GameConfig.cellSize != 0) {
            screenX = (screenX / GameConfig.cellSize) * GameConfig.cellSize;
        }
        if (screenY % GameConfig.cellSize != 0) {
            screenY = (screenY / GameConfig.cellSize) * GameConfig.cellSize;
        }

        decideAnimation();
    }

    /**
     * SHRINK has no end in update: the sprite stays cropped to its last row until another state is
     * set.
     */
    public final void shrink() {
        setAnimation(SHRINK);
    }

    public final void grow() {
        setAnimation(GROW);
    }

    /**
     * With lives at 2, the first call leaves 1, refills health and returns to STOP. The second
     * sets 0 and leaves the state at EXPLODING, so update keeps calling this each tick with lives
     * held at 0.
     */
    private void loseLife() {
        if (--lives > 0) {
            lastTimeMoved = GameCanvas.clock;
            health = GameConfig.maxEnergy;
            spriteHeightOffset = 0;
            setAnimation(STOP);
            return;
        }
        lives = 0;
    }

    /**
     * currentState is left as it is, so a direction state keeps stepping in update. When
     * positionProgress is back at 0 at the end of a tick, update switches it to STOP.
     */
    public final void stop() {
        queuedDirection = -1;
        positionProgress = 0;
        isMoving = false;
    }

    /**
     * Each toggle cancels the queue when the opposite direction is queued and otherwise replaces
     * it: with RIGHT queued, toggleLeft leaves -1; with UP queued, it queues LEFT.
     */
    public final void toggleLeft() {

        if (queuedDirection == RIGHT) {
            queuedDirection = -1;
        } else {
            queuedDirection = LEFT;
        }
    }

    public final void toggleRight() {

        if (queuedDirection == LEFT) {
            queuedDirection = -1;
        } else {
            queuedDirection = RIGHT;
        }
    }

    public final void toggleUp() {

        if (queuedDirection == DOWN) {
            queuedDirection = -1;
        } else {
            queuedDirection = UP;
        }
    }

    public final void toggleDown() {

        if (queuedDirection == UP) {
            queuedDirection = -1;
        } else {
            queuedDirection = DOWN;
        }
    }

    public final void toggleUpLeft() {

        if (queuedDirection == RIGHTDOWN) {
            queuedDirection = -1;
        } else {
            queuedDirection = LEFTUP;
        }
    }

    public final void toggleUpRight() {

        if (queuedDirection == DOWNLEFT) {
            queuedDirection = -1;
        } else {
            queuedDirection = UPRIGHT;
        }
    }

    public final void toggleDownLeft() {

        if (queuedDirection == UPRIGHT) {
            queuedDirection = -1;
        } else {
            queuedDirection = DOWNLEFT;
        }
    }

    public final void toggleDownRight() {

        if (queuedDirection == LEFTUP) {
            queuedDirection = -1;
        } else {
            queuedDirection = RIGHTDOWN;
        }
    }

    /**
     * Compares the actor's current cell with the top of backtrackStack, which is the cell before
     * the target. A match means the actor came back, so the trail steps back; otherwise the old
     * target is pushed and the current maze cell becomes the target. Either way one health is
     * charged here, and a step back charges a second one in stepBack.
     */
    private void pushNewTarget() {
        Cell thisCell = new Cell(screenX / GameConfig.cellSize, screenY / GameConfig.cellSize);
        if (backtrackStack.size() > 0 && thisCell.isSameCell((Cell) backtrackStack.peek())) {
            stepBack();
        } else {
            if (inkTargetCell != null) {
                backtrackStack.push(inkTargetCell);
            }

            inkTargetCell = maze.cellAt(screenX / GameConfig.cellSize, screenY / GameConfig.cellSize);
        }
        penalizeEnergy();
    }

    /**
     * The new target is whatever maze.routeBack returns for the old one, and the stack top is
     * discarded to match; an empty stack does nothing.
     */
    private void stepBack() {
        if (backtrackStack.size() > 0) {
            inkTargetCell = maze.routeBack(inkTargetCell);
            backtrackStack.pop();
            penalizeEnergy();
            backtracking = true;
        }
    }

    /**
     * Reached only from update's idle branch, once per animationDelayMsec, until the cell has
     * inkShades.length visits.
     */
    private void incrementCellVisits() {
        inkTargetCell.visits++;
        penalizeEnergy();
    }

    /**
     * Death starts only when health would go below 0. From 1, a charge leaves 0 and the actor
     * lives; the next charge clamps to 0 and starts EXPLODING. Every further charge at 0 restarts
     * the explosion from its first row.
     */
    private void penalizeEnergy() {
        health--;
        if (health < 0) {
            health = 0;
            startDeathAnimation();
        }
    }

    /**
     * Works only on a cell boundary and before arrival; a direction of 0, meaning the actor is on
     * the target, matches no case and leaves the queue alone. With cellSize 8, an actor at (16, 8)
     * with target cell (0, 3) has destination (0, 24) and direction 16 + 256, so down-left is
     * queued. Because toggles are used, an opposite direction already queued is cancelled first.
     */
    private void decideAnimation() {
        if (hasArrived || screenX % GameConfig.cellSize != 0 || screenY % GameConfig.cellSize != 0) {
            return;
        }
        final int destinationX = targetX * GameConfig.cellSize;
        final int destinationY = targetY * GameConfig.cellSize;
        // 1: target to the right, 16: to the left, 256: below, 4096: above
        int direction = 0;

        if (screenX < destinationX) {
            direction = 1;
        } else if (screenX > destinationX) {
            direction = 16;
        }

        if (screenY < destinationY) {
            direction |= 256;
        } else if (screenY > destinationY) {
            direction |= 4096;
        }
        switch (direction) {
            case 1:
                toggleRight();
                break;
            case 16:
                toggleLeft();
                break;
            case 256:
                toggleDown();
                break;
            case 1 + 256:
                toggleDownRight();
                break;
            case 16 + 256:
                toggleDownLeft();
                break;
            case 4096:
                toggleUp();
                break;
            case 1 + 4096:
                toggleUpRight();
                break;
            case 16 + 4096:
                toggleUpLeft();
                break;
        }
    }

    /**
     * Called once per tick, and both exits return true. Arrival is checked first and returns
     * early, skipping the cursor and the queued-direction handling.
     */
    public final boolean update() {
        if (lastTimeMoved == 0) {
            lastTimeMoved = GameCanvas.clock;
        }

        if (isMoving && screenX % GameConfig.cellSize == 0 && screenY % GameConfig.cellSize == 0) {
            if ((screenX / GameConfig.cellSize) == targetX && (screenY / GameConfig.cellSize) == targetY) {
                hasArrived = true;
                return true;
            }
        }
        // Motion and timed animations run unless the actor is moving and has arrived.
        if (!isMoving || !hasArrived) {
            switch (currentState) {
                // Each direction case adds actorStepSpeed per axis. Once positionProgress reaches
                // cellSize, it pulls back the overshoot so the actor lands on the boundary: with
                // cellSize 8 and speed 3, progress goes 3, 6, 9 and the extra pixel is undone.
                // Reaching a cell restamps lastTimeMoved and, with ink on, extends or retracts the
                // trail.
                case LEFT:
                    screenX -= actorStepSpeed;
                    positionProgress += actorStepSpeed;

                    if (positionProgress >= GameConfig.cellSize) {
                        screenX += positionProgress - GameConfig.cellSize;
                        positionProgress = 0;

                        lastTimeMoved = GameCanvas.clock;

                        if (isInkEnabled) {
                            pushNewTarget();
                        }
                    }
                    break;
                case LEFTUP:
                    screenX -= actorStepSpeed;
                    screenY -= actorStepSpeed;
                    positionProgress += actorStepSpeed;

                    if (positionProgress >= GameConfig.cellSize) {
                        screenX += positionProgress - GameConfig.cellSize;
                        screenY += positionProgress - GameConfig.cellSize;
                        positionProgress = 0;

                        lastTimeMoved = GameCanvas.clock;
                        if (isInkEnabled) {
                            pushNewTarget();
                        }
                    }
                    break;
                case UP:
                    screenY -= actorStepSpeed;
                    positionProgress += actorStepSpeed;

                    if (positionProgress >= GameConfig.cellSize) {
                        screenY += positionProgress - GameConfig.cellSize;
                        positionProgress = 0;

                        lastTimeMoved = GameCanvas.clock;

                        if (isInkEnabled) {
                            pushNewTarget();
                        }

                    }
                    break;
                case UPRIGHT:
                    screenX += actorStepSpeed;
                    screenY -= actorStepSpeed;
                    positionProgress += actorStepSpeed;

                    if (positionProgress >= GameConfig.cellSize) {
                        screenX -= positionProgress - GameConfig.cellSize;
                        screenY += positionProgress - GameConfig.cellSize;
                        positionProgress = 0;

                        lastTimeMoved = GameCanvas.clock;

                        if (isInkEnabled) {
                            pushNewTarget();
                        }
                    }
                    break;
                case RIGHT:
                    screenX += actorStepSpeed;
                    positionProgress += actorStepSpeed;

                    if (positionProgress >= GameConfig.cellSize) {
                        screenX -= positionProgress - GameConfig.cellSize;
                        positionProgress = 0;

                        lastTimeMoved = GameCanvas.clock;

                        if (isInkEnabled) {
                            pushNewTarget();
                        }

                    }
                    break;
                case RIGHTDOWN:
                    screenX += actorStepSpeed;
                    screenY += actorStepSpeed;
                    positionProgress += actorStepSpeed;

                    if (positionProgress >= GameConfig.cellSize) {
                        screenX -= positionProgress - GameConfig.cellSize;
                        screenY -= positionProgress - GameConfig.cellSize;
                        positionProgress = 0;

                        lastTimeMoved = GameCanvas.clock;

                        if (isInkEnabled) {
                            pushNewTarget();
                        }
                    }
                    break;
                case DOWN:
                    screenY += actorStepSpeed;
                    positionProgress += actorStepSpeed;

                    if (positionProgress >= GameConfig.cellSize) {
                        screenY -= positionProgress - GameConfig.cellSize;
                        positionProgress = 0;

                        lastTimeMoved = GameCanvas.clock;

                        if (isInkEnabled) {
                            pushNewTarget();
                        }
                    }
                    break;
                case DOWNLEFT:
                    screenX -= actorStepSpeed;
                    screenY += actorStepSpeed;
                    positionProgress += actorStepSpeed;

                    if (positionProgress >= GameConfig.cellSize) {
                        screenX += positionProgress - GameConfig.cellSize;
                        screenY -= positionProgress - GameConfig.cellSize;
                        positionProgress = 0;

                        lastTimeMoved = GameCanvas.clock;

                        if (isInkEnabled) {
                            pushNewTarget();
                        }

                    }
                    break;
                case STOP:
                case ANGRY:
                    final long now = GameCanvas.clock;
                    // After animationDelayMsec without a step, the target cell gains a visit at
                    // one health each, up to inkShades.length visits. Once capped, play mode
                    // turns ANGRY after more than 1 s and starts dying after more than 3 s, both
                    // counted from the last step or visit. inkTargetCell must be set while
                    // enabled.
                    if (isInkEnabled && (now - lastTimeMoved) > animationDelayMsec) {
                        if (inkTargetCell.visits < inkShades.length) {
                            incrementCellVisits();
                            lastTimeMoved = now;
                        } else if (playMode) {
                            if ((now - lastTimeMoved) > 3000L) {
                                startDeathAnimation();
                            } else if ((now - lastTimeMoved) > 1000L && currentState != ANGRY) {
                                setAnimation(ANGRY);
                            }
                        }
                    }
                    break;
                case WAITING:
                    if (++currentAnimationFrame > DOWNLEFT) {
                        // With panicLimit 2, the counter reaches 3 after the third full cycle of
                        // frames 0..7, which ends in STOP; a negative limit waits forever.
                        if (panicLimit >= 0 && ++panicCount > panicLimit) {
                            setAnimation(STOP);
                        } else {
                            currentAnimationFrame = 0;
                        }
                    }
                    break;
                // The SURPRISED image loses one more row per tick, and a life is lost when one row
                // remains.
                case EXPLODING:
                    if (spriteHeightOffset < spriteImages[currentAnimationFrame].getHeight() - 1) {
                        spriteHeightOffset++;
                    } else {
                        loseLife();
                    }
                    break;
                // Crops until one row remains, then holds.
                case SHRINK:
                    if (spriteHeightOffset < spriteImages[currentAnimationFrame].getHeight() - 1) {
                        spriteHeightOffset++;
                    }
                    break;
                // Uncovers a row per tick and returns to STOP once the sprite is uncropped.
                case GROW:
                    if (spriteHeightOffset > 0) {
                        spriteHeightOffset--;
                    } else {
                        setAnimation(STOP);
                    }
                    break;
            }
        }
        // Recomputed each tick while moving, but decideAnimation returns at once unless the actor
        // is on a cell boundary.
        if (isMoving) {
            decideAnimation();
        }

        // Advances every tick that does not end early on arrival, whatever the state.
        cursorFrame++;
        if (cursorFrame >= spriteCursor.length) {
            cursorFrame = 0;
        }

        // A queued direction is applied only on a cell boundary, and only from a direction, STOP
        // or ANGRY state or while still heading to a target. The switch drops it at the edge of
        // cells -8 to 8: with cellSize 8, screenX 64 is cell 8, so RIGHT is dropped.
        if ((currentState <= ANGRY || (isMoving && !hasArrived)) && positionProgress == 0) {
            switch (queuedDirection) {
                case LEFT:
                    if (screenX / GameConfig.cellSize <= -8) {
                        queuedDirection = -1;
                    }
                    break;
                case RIGHT:
                    if (screenX / GameConfig.cellSize >= 8) {
                        queuedDirection = -1;
                    }
                    break;
                case DOWN:
                    if (screenY / GameConfig.cellSize >= 8) {
                        queuedDirection = -1;
                    }
                    break;
                case UP:
                    if (screenY / GameConfig.cellSize <= -8) {
                        queuedDirection = -1;
                    }
                    break;
                case UPRIGHT:
                    if (screenX / GameConfig.cellSize >= 8 || screenY / GameConfig.cellSize <= -8) {
                        queuedDirection = -1;
                    }
                    break;
                case DOWNLEFT:
                    if (screenX / GameConfig.cellSize <= -8 || screenY / GameConfig.cellSize >= 8) {
                        queuedDirection = -1;
                    }
                    break;
                case RIGHTDOWN:
                    if (screenX / GameConfig.cellSize >= 8 || screenY / GameConfig.cellSize >= 8) {
                        queuedDirection = -1;
                    }
                    break;
                case LEFTUP:
                    if (screenX / GameConfig.cellSize <= -8 || screenY / GameConfig.cellSize <= -8) {
                        queuedDirection = -1;
                    }
                    break;
            }

            // setAnimation clears queuedDirection, so each cell needs a fresh queue, which
            // decideAnimation supplies while moving. Without a queue, an idle actor in a direction
            // state returns to STOP.
            if (queuedDirection != -1) {
                setAnimation(queuedDirection);
            } else {
                if (currentState != ANGRY && !isMoving && currentState != STOP) {
                    setAnimation(STOP);
                }
            }
        }

        return true;
    }

    /**
     * The maze is drawn first so that the ink path lies on top.
     */
    public final void draw(Graphics g) {
        maze.draw(g, inkShades);
        drawPath(g);
    }

    /**
     * Nothing is drawn while ink is off, without a target, or when the actor's cell is the target.
     * When the actor shares the target's pixel column or row, a filled rectangle runs from one
     * pixel before the lower end to the higher end, 2 pixels thick. Otherwise three lines offset
     * by -1, 0 and +1 pixel give a 3-pixel stroke.
     */
    private void drawPath(Graphics g) {
        if (!isInkEnabled || inkTargetCell == null || (screenX / GameConfig.cellSize == inkTargetCell.x && screenY / GameConfig.cellSize == inkTargetCell.y)) {
            return;
        }
        if (screenX == inkTargetCell.x * GameConfig.cellSize || screenY == inkTargetCell.y * GameConfig.cellSize) {
            final int x = Math.min(screenX, inkTargetCell.x * GameConfig.cellSize) - 1;
            final int y = Math.min(screenY, inkTargetCell.y * GameConfig.cellSize) - 1;
            final int width = Math.abs(screenX - inkTargetCell.x * GameConfig.cellSize) + 2;
            final int height = Math.abs(screenY - inkTargetCell.y * GameConfig.cellSize) + 2;
            g.setColor(inkShades[2]);
            g.fillRect(x, y, width, height);
        } else {
            g.setColor(inkShades[2]);
            g.drawLine(screenX, screenY - 1, inkTargetCell.x * GameConfig.cellSize, inkTargetCell.y * GameConfig.cellSize - 1);
            g.drawLine(screenX, screenY, inkTargetCell.x * GameConfig.cellSize, inkTargetCell.y * GameConfig.cellSize);
            g.drawLine(screenX, screenY + 1, inkTargetCell.x * GameConfig.cellSize, inkTargetCell.y * GameConfig.cellSize + 1);
        }
    }

    /**
     * EXPLODING is always drawn cropped in the bottom-right corner, anchored at its bottom, so the
     * image sinks as rows are removed. Outside play mode the image is drawn bottom-centred on the
     * position, with spriteHeightOffset rows cropped and spriteOffsets applied to every state
     * except WAITING.
     */
    public final void drawActor(Graphics g) {
        if (currentState == EXPLODING) {
            g.drawRegion(spriteImages[currentAnimationFrame], 0, 0, spriteImages[currentAnimationFrame].getWidth(), spriteImages[currentAnimationFrame].getHeight() - spriteHeightOffset, Sprite.TRANS_NONE, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);

        } else if (!playMode) {
            if (currentState == WAITING) {
                g.drawRegion(spriteImages[currentAnimationFrame], 0, 0, spriteImages[currentAnimationFrame].getWidth(), spriteImages[currentAnimationFrame].getHeight() - spriteHeightOffset, Sprite.TRANS_NONE, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.drawRegion(spriteImages[currentAnimationFrame], 0, 0, spriteImages[currentAnimationFrame].getWidth(), spriteImages[currentAnimationFrame].getHeight() - spriteHeightOffset, Sprite.TRANS_NONE, screenX + spriteOffsets[currentAnimationFrame], screenY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else if (playMode) {
            // Play mode shows the cursor centred on the position and the current image in the
            // corner.
            g.drawImage(spriteCursor[cursorFrame], screenX, screenY, Graphics.VCENTER | Graphics.HCENTER);

            g.drawImage(spriteImages[currentAnimationFrame], GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else if (currentState == STOP && previousState >= LEFT && previousState <= DOWNLEFT) {
            g.drawImage(spriteImages[previousState], screenX + spriteOffsets[previousState], screenY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            g.drawImage(spriteImages[currentAnimationFrame], screenX + spriteOffsets[currentAnimationFrame], screenY, Graphics.BOTTOM | Graphics.HCENTER);

        }

        // The energy bar is an 8-pixel outline whose fill width and colour follow health. With
        // maxEnergy 100 and health 25, colorIndex is 75 * 4 / 100 = 3, a dark shade, and the fill
        // covers a quarter of screenWidth - 3. Full health uses shade 0.
        if (playMode) {
            g.setColor(0xFF000000);
            int yOffset = -GameCanvas.screenHeight;
            g.drawRect(0, yOffset, GameCanvas.screenWidth - 1, 8);
            final int colorIndex = (GameConfig.maxEnergy - health) * (inkShades.length - 1) / GameConfig.maxEnergy;

            if (health >= 0) {
                g.setColor(inkShades[colorIndex]);
                g.fillRect(1, yOffset + 1, health * (GameCanvas.screenWidth - 3) / GameConfig.maxEnergy, 6);
            }

            g.setColor(0xFFFFFFFF);
            g.drawLine(3, yOffset + 5, GameCanvas.screenWidth - 6, yOffset + 5);
        }
    }
}
