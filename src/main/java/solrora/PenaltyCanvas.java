package solrora;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that the same object is both the drawing surface and the body of the game
 * thread; run returns once running is false.
 */
public class PenaltyCanvas extends Canvas implements Runnable {

    /**
     * A value of 0 or below means no limit: isLimitReached then returns false for any count, and
     * advanceGame never writes the game count.
     */
    public int gameLimit = 0;
    /**
     * A match ends when shotsTaken reaches this count, which sets STATE_FINISHED; shotsTaken never
     * grows past it, because scoring is skipped once the two are equal.
     */
    public int shotsPerGame = 5;
    /**
     * States are compared by value with ==, so each must stay distinct, and their numbers do not
     * follow play order. A shot runs READY, POWER, DIRECTION, HEIGHT, CURVE, KICKING, IN_FLIGHT,
     * then one of GOAL, MISS, POST or SAVED, then NEXT_SHOT or, after the last shot, FINISHED.
     * FIRE on TABLE goes to FINISHED.
     */
    public static byte STATE_READY = 1;
    public static byte STATE_KICKING = 2;
    public static byte STATE_IN_FLIGHT = 3;
    public static byte STATE_GOAL = 4;
    public static byte STATE_MISS = 5;
    public static byte STATE_POST = 10;
    public static byte STATE_SAVED = 11;
    public static byte STATE_FINISHED = 6;
    public static byte STATE_NEXT_SHOT = 12;
    public static byte STATE_POWER = 7;
    public static byte STATE_DIRECTION = 8;
    public static byte STATE_HEIGHT = 9;
    public static byte STATE_CURVE = 13;
    public static byte STATE_TABLE = 14;
    /**
     * Length of the run-up in ticks: KICKING turns into IN_FLIGHT once stateTicks reaches 15, and
     * drawShooter splits the run-up sprites at 15 / 2 = 7.
     */
    private static int KICK_DELAY = 15;
    /**
     * A result state must reach this stateTicks before isShotFinished is true. stateTicks already
     * holds 15 from the run-up, so a result stays on screen for about 105 ticks, roughly 3.7 s at
     * 35 ms. drawScene shows the banner from stateTicks 80.
     */
    private static int RESULT_TICKS = 120;
    /**
     * Cap for flightTicks, which stops at 33 because it is only incremented while it is at most
     * 32. updateKeeperAi splits its animation at eighths of this value: 4, 8, 12, 16, 20, 24 and
     * 28 ticks.
     */
    private static int MAX_FLIGHT_TICKS = 32;
    private int LINE_COLOR = 0xFB9D00;
    private int PANEL_COLOR = 0xB50128;
    /**
     * Shirt numbers, used both in PLAYER_NAMES and in the image paths /f<sheet>_<number>.png
     * loaded by the static block, so changing a number needs matching image resources.
     */
    public static int[] PLAYER_NUMBERS = { 9, 25, 3, 28, 67};
    /**
     * Appended to both record store names built in the constructor.
     */
    private static String recordSuffix = "GS";
    /**
     * Static initializers run in textual order, so PLAYER_NUMBERS must stay declared above this
     * array; otherwise each prefix would read a null array and class initialization would fail.
     * Index i here matches index i of PLAYER_NUMBERS and of the second dimension of numberImages.
     */
    public static String[] PLAYER_NAMES = {
        PLAYER_NUMBERS[0] + " Hakan Sukur",
        PLAYER_NUMBERS[1] + " Necati",
        PLAYER_NUMBERS[2] + " Bülent Korkmaz",
        PLAYER_NUMBERS[3] + " Franck Ribery",
        PLAYER_NUMBERS[4] + " Ergün"
    };
    private byte state;
    /**
     * Ticks spent in KICKING and in a result state. It does not advance during IN_FLIGHT, so it
     * enters the result at 15. resetShot and beginKick reset it.
     */
    private int stateTicks;
    /**
     * Counts ticks once the ball is more than 23 px (2 * 35 / 3) past its start in flight, and on
     * through the result, up to 33. updateKeeperAi reads it as the keeper's animation clock, so
     * the keeper does not react before the ball passes that point.
     */
    private int flightTicks;
    /**
     * Counts replay ticks only, for the blinking mark in drawScene.
     */
    private int replayTicks;
    private boolean running;
    /**
     * Last game count read from playRecords, where -1 means no record; advanceGame turns -1 into
     * 0.
     */
    private int gamesPlayed;
    /**
     * Left and top of a 176 by 144 field centred on the canvas. All drawing and hit tests are
     * offsets from these, and both go negative on a smaller screen.
     */
    private int fieldLeft;
    private int fieldTop;
    private static int FIELD_WIDTH = 176;
    private static int FIELD_HEIGHT = 144;
    /**
     * Range of powerPos and length of each gauge bar in pixels; the gauge formulas in
     * handleFireKey divide by it.
     */
    private static int POWER_BAR_LENGTH = 60;
    /**
     * Forward distance in pixels from the ball spot to the goal line; a flight cannot end before
     * the ball has climbed this far.
     */
    private static int GOAL_DISTANCE = 35;
    /**
     * The goal frame spans GOAL_WIDTH by GOAL_HEIGHT from fieldLeft + 12, fieldTop + 22, both in
     * decideOutcome and in the goal bounce of moveBall.
     */
    private static int GOAL_WIDTH = 152;
    private static int GOAL_HEIGHT = 57;
    /**
     * Only half of it, 4 px, is used, to widen two keeper hitboxes in isBallSaved.
     */
    private static int KEEPER_MARGIN = 8;
    /**
     * Static but assigned in the constructor from this canvas's size, so a second instance would
     * move the ball spot for both.
     */
    private static int ballHomeX;
    private static int ballHomeY;
    /**
     * Gauge marker position, moved one step per gauge tick between 0 and 60. It is not reset
     * between gauges, so each gauge carries on from where the last press left it. resetShot sets
     * it to 0 with powerRising true, so the first tick reads -1 before the direction flips.
     */
    private int powerPos = 0;
    /**
     * Sideways aim from the DIRECTION gauge, -80 to 80, where negative aims left. The sign is
     * split off before each tanPercent and cosScaled call, so those calls only see the magnitude.
     */
    private int direction;
    /**
     * Height aim from the HEIGHT gauge, 0 to 64; a marker at the top of the bar (powerPos 0) gives
     * 64. resetShot sets 10.
     */
    private int shotAngle;
    /**
     * Curve factor from the CURVE gauge, -4 to 4. Java division truncates toward zero, so powerPos
     * 23 to 37 all give 0, which means no bend. moveBall zeroes it for the rest of the shot when
     * the aim lies outside the field.
     */
    private int curveAdjust;
    /**
     * Aim point set by the DIRECTION and HEIGHT presses; updateKeeperAi reads its offset from the
     * ball spot. resetShot leaves it unchanged.
     */
    private int targetX;
    private int targetY;
    /**
     * Distance advanced along the path in the current segment. moveBall adds to it each flight
     * tick, and decideOutcome sets it back to 0 at a save or post hit.
     */
    private int flightProgress;
    /**
     * Sideways bend added to ballX, recomputed by moveBall from curveAdjust on each flight tick.
     */
    private int curve;
    private int shotSpeed;
    /**
     * Origin of the current path segment: the ball spot at the kick, then the impact point after a
     * save or post hit.
     */
    private int startX;
    private int startY;
    private int ballX;
    private int ballY;
    /**
     * Where the ball struck the keeper or the frame; drawBall centres the burst image here.
     */
    private int impactX;
    private int impactY;
    /**
     * Sideways step, in px per tick, of a ball bouncing in the net, signed opposite to direction.
     * With direction 0 it keeps the value left by the last shot that had a direction, and 0 before
     * any such shot.
     */
    private int ballDriftX;
    private int shooterX;
    private int shooterY;
    /**
     * Keeper position, where keeperCenterY is the bottom edge of the sprite (its feet).
     * updateKeeperAi moves it by small steps that build up until resetShot, beginKick or NEXT_SHOT
     * puts it back home.
     */
    private int keeperCenterX;
    private int keeperCenterY;
    private int keeperHomeX;
    private int keeperHomeY;
    /**
     * Pose 0 to 18, chosen by updateKeeperAi. drawKeeper maps it to a sprite and isBallSaved to a
     * hitbox, so all three must agree.
     */
    private byte keeperPose;
    /**
     * True while powerPos is counting down.
     */
    private boolean powerRising = true;
    /**
     * Direction of the goal bounce in moveBall: true while the ball falls.
     */
    private boolean ballBounceDown = true;
    private boolean replaying = false;
    /**
     * Peak height of the next goal bounce above the landing line, halved at each landing. It is
     * set from the height of ball3Image, so that image must have loaded before any shot starts.
     */
    private int bounceHeight;
    /**
     * Match counters, cleared by resetMatch; score gains 10 per goal in scoreGoalPoints.
     */
    private int shotsTaken = 0;
    private int goalCount = 0;
    private int postCount = 0;
    private int saveCount = 0;
    private int score = 0;
    /**
     * Holds the games-played count, read and written through readGameCount and writeGameCount.
     */
    private RecordManager playRecords;
    /**
     * Holds name and score entries; topScores keeps them after AveaPenalti.sortScores.
     */
    private RecordManager scoreRecords;
    /**
     * Sorted entries. isTopFiveScore treats index 4 as the lowest entry kept, and saveName
     * overwrites the entry at the last index.
     */
    private RecordManager.Score[] topScores;
    private MultimediaPlayer audio;
    /**
     * Index 0 to 4 into PLAYER_NUMBERS, choosing which shirt-number image drawKeeperNumber puts on
     * the shooter.
     */
    private int selectedIndex;
    private Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Sprite last chosen by drawShooter. drawKeeperNumber finds its sheet by reference equality
     * with shooterSprites. It keeps its last value in states drawShooter does not list, such as
     * IN_FLIGHT.
     */
    private Image shooterImage;
    private static Image buffer;
    private static Image background;
    private static Image boomImage;
    private static Image ballImage;
    private static Image ball2Image;
    private static Image ball3Image;
    private static Image keeperWImage;
    private static Image keeperU1Image;
    private static Image keeperU2Image;
    private static Image keeperRC1Image;
    private static Image keeperLC1Image;
    private static Image keeperRC2Image;
    private static Image keeperLC2Image;
    private static Image keeperRC3Image;
    private static Image keeperLC3Image;
    private static Image keeperRC4Image;
    private static Image keeperLC4Image;
    private static Image keeperRC5Image;
    private static Image keeperLC5Image;
    private static Image keeperRC6Image;
    private static Image keeperLC6Image;
    private static Image keeperLD1Image;
    private static Image keeperRD1Image;
    private static Image keeperLD2Image;
    private static Image keeperRD2Image;
    /**
     * The first index is the shooter sheet, matching shooterSprites; the second is the player,
     * matching PLAYER_NUMBERS.
     */
    private static Image[][] numberImages = new Image[6][5];
    /**
     * Shooter sheets by index, as drawShooter uses them: 0 standing, 1 to 3 the run-up in order, 4
     * after a goal, 5 after any other result.
     */
    private static Image[] shooterSprites = new Image[6];

    static {
        // Loads every image once, when the class initializes. An IOException from one createImage
        // call stops the block, so that image and every image after it stay null. resetShot reads
        // the height of ball3Image, so a failed load there shows up at the first shot.
        try {
            background = Image.createImage("/bg.png");
            boomImage = Image.createImage("/boom.png");
            ballImage = Image.createImage("/ball.png");
            ball2Image = Image.createImage("/ball2.png");
            ball3Image = Image.createImage("/ball3.png");
            keeperWImage = Image.createImage("/gk_w.png");
            keeperU1Image = Image.createImage("/gk_u1.png");
            keeperU2Image = Image.createImage("/gk_u2.png");
            keeperRC1Image = Image.createImage("/gk_rc1.png");
            keeperLC1Image = Image.createImage("/gk_lc1.png");
            keeperRC2Image = Image.createImage("/gk_rc2.png");
            keeperLC2Image = Image.createImage("/gk_lc2.png");
            keeperRC3Image = Image.createImage("/gk_rc3.png");
            keeperLC3Image = Image.createImage("/gk_lc3.png");
            keeperRC4Image = Image.createImage("/gk_rc4.png");
            keeperLC4Image = Image.createImage("/gk_lc4.png");
            keeperRC5Image = Image.createImage("/gk_rc5.png");
            keeperLC5Image = Image.createImage("/gk_lc5.png");
            keeperRC6Image = Image.createImage("/gk_rc6.png");
            keeperLC6Image = Image.createImage("/gk_lc6.png");
            keeperLD1Image = Image.createImage("/gk_ld1.png");
            keeperRD1Image = Image.createImage("/gk_rd1.png");
            keeperLD2Image = Image.createImage("/gk_ld2.png");
            keeperRD2Image = Image.createImage("/gk_rd2.png");
            for(int sheet = 0; sheet < 6; ++sheet) {
                // Paths count sheets from 1, so sheet 0 loads /f1.png and its numbers come from
                // /f1_<number>.png.
                shooterSprites[sheet] = Image.createImage("/f" + (sheet + 1) + ".png");
                for(int player = 0; player < 5; ++player) {
                    numberImages[sheet][player] = Image.createImage("/f" + (sheet + 1) + "_" + PLAYER_NUMBERS[player] + ".png");
                }
            }
        } catch (IOException ex) {
            // A failed load only prints the trace; class initialization still completes, with the
            // remaining images null.
            ex.printStackTrace();
        }
    }

    /**
     * The canvas size is read once here, and fieldLeft and fieldTop are not assigned anywhere
     * else. The keeper's feet start 85 px and the ball 110 px below the field top, both centred at
     * 88 = 176 / 2. Loading topScores here makes it non-null before any isTopFiveScore or saveName
     * call.
     */
    public PenaltyCanvas() {
        fieldLeft = (getWidth() - FIELD_WIDTH) / 2;
        fieldTop = (getHeight() - FIELD_HEIGHT) / 2;
        keeperHomeX = fieldLeft + FIELD_WIDTH / 2;
        keeperHomeY = fieldTop + 85;
        ballHomeX = fieldLeft + 88;
        ballHomeY = fieldTop + 110;
        playRecords = new RecordManager("solrora1" + recordSuffix);
        scoreRecords = new RecordManager("solrora2" + recordSuffix);
        topScores = AveaPenalti.sortScores(scoreRecords.readScores());
        initAudio();
    }

    /**
     * Class.forName throws when the media API is absent. That exception, or any exception from the
     * AudioPlayer constructor, leaves a plain MultimediaPlayer, so audio is set after a normal
     * return. AudioPlayer is assigned to a MultimediaPlayer field, so it must be a subtype of it.
     */
    private void initAudio() {
        try {
            Class.forName( "javax.microedition.media.Manager" );
            audio = new AudioPlayer("/goal.amr", "audio/amr");
            if (audio == null) {
                audio = new MultimediaPlayer();
            }
        } catch (Exception ex) {
            audio = new MultimediaPlayer();
        }
    }

    /**
     * The running check keeps a second call from starting a second loop thread while one runs. The
     * flag is set before the thread starts, so run sees it true on its first check.
     */
    public void startGame() {
        if (!running) {
            running = true;
            new Thread(this).start();
            AveaPenalti.instance.refreshCommands();
        }
    }

    /**
     * Only clears the flag: the loop finishes its current tick and sleep, then run returns at its
     * next check. updateFrame calls this after every scored or replayed shot, so each shot needs a
     * fresh startGame.
     */
    public void stopGame() {
        running = false;
    }

    /**
     * Clears the match counters, then advanceGame decides between starting a new match and ending
     * play.
     */
    public void resetMatch() {
        score = 0;
        shotsTaken = 0;
        goalCount = 0;
        postCount = 0;
        saveCount = 0;
        advanceGame();
    }

    /**
     * Rereads the store on every call and updates gamesPlayed as a side effect.
     */
    public boolean isGameOver() {
        gamesPlayed = playRecords.readGameCount();
        return isLimitReached(gamesPlayed);
    }

    /**
     * Example: gameLimit 5 returns false for count 4 and true for count 5; gameLimit 0 returns
     * false for any count, including -1.
     */
    private boolean isLimitReached(int count) {
        if (gameLimit <= 0 || count < gameLimit) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Counts a game when it starts, not when it ends: the stored count is raised before the first
     * shot, so an unfinished match still counts. Example with gameLimit 3: a stored 2 is written
     * as 3 and play goes on, and the next reset reads 3 and switches AveaPenalti to demoOverState.
     * When the limit is hit, resetShot is skipped and state keeps its last value.
     */
    private void advanceGame() {
        gamesPlayed = playRecords.readGameCount();
        if (isLimitReached(gamesPlayed)) {
            stopGame();
            AveaPenalti.instance.state = AveaPenalti.demoOverState;
        } else {
            // -1 is the store's no-record value; starting from 0 makes the first count written 1.
            if (isNoRecord(gamesPlayed)) {
                gamesPlayed = 0;
            }
            if (gameLimit > 0) {
                playRecords.writeGameCount(gamesPlayed + 1);
            }
            resetShot();
        }
        AveaPenalti.instance.refreshCommands();
    }

    private boolean isNoRecord(int record) {
        if (record == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rereads the store and is true only when it reports -1, which is then left in gamesPlayed.
     */
    public boolean hasNoRecord() {
        gamesPlayed = playRecords.readGameCount();
        return isNoRecord(gamesPlayed);
    }

    /**
     * True when fewer than five entries are stored or when score is strictly above the fifth.
     * Example: with the fifth entry at 40, a score of 40 gives false and 50 gives true. Reading
     * index 4 depends on the length test before it, which short-circuits.
     */
    public boolean isTopFiveScore() {
        if (topScores.length >= 5 && score <= topScores[4].points) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Puts one shot back at the start. direction and shotAngle return to their defaults, while
     * targetX, targetY and curveAdjust keep the last shot's values until the gauges set them
     * again. With flightTicks at 0 every branch of updateKeeperAi leaves pose 0, so the final call
     * shows the standing keeper.
     */
    private void resetShot() {
        state = STATE_READY;
        stateTicks = 0;
        flightTicks = 0;
        direction = 0;
        shotAngle = 10;
        flightProgress = 0;
        curve = 0;
        shotSpeed = 2;
        startX = ballHomeX;
        startY = ballHomeY;
        ballX = startX;
        ballY = startY;
        keeperCenterX = keeperHomeX;
        keeperCenterY = keeperHomeY;
        powerPos = 0;
        powerRising = true;
        ballBounceDown = true;
        replaying = false;
        // The first bounce peaks GOAL_HEIGHT less 3 px less one ball sprite height above the
        // landing line.
        bounceHeight = GOAL_HEIGHT - 3 - ball3Image.getHeight();
        updateKeeperAi();
    }

    /**
     * Each tick runs updateFrame before repaint, so the frame it requests shows the state after
     * that tick's update. The running check comes first, so after stopGame at most the current
     * tick and its sleep finish.
     */
    public void run() {
        while (true) {
            if (!running) {
                return;
            }
            updateFrame();
            repaint();
            try {
                if (replaying) {
                    // A replay runs at 105 ms a tick, three times the normal 35 ms.
                    Thread.sleep(105);
                } else {
                    Thread.sleep(35);
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the loop just as stopGame does, at the next check.
                stopGame();
                ex.printStackTrace();
            }
        }
    }

    public void keyPressed(int keyCode) {
        // Maps the device key to a game action, so any key the device reports as FIRE counts;
        // handleFireKey ignores every other action.
        handleFireKey(getGameAction(keyCode));
    }

    /**
     * Each FIRE press moves one step, reading the gauge marker where it stands. POWER sets
     * shotSpeed, DIRECTION sets direction, HEIGHT sets shotAngle and the target, and CURVE sets
     * curveAdjust and starts the kick.
     */
    public void handleFireKey(int key) {
        // States not listed below (KICKING, IN_FLIGHT and the four results) ignore FIRE, so
        // nothing a key does can change a shot once it is launched.
        if (key == Canvas.FIRE) {
            if (state == STATE_READY) {
                state = STATE_POWER;
                // The loop thread starts only now, so the gauge marker begins moving on this
                // press; startGame does nothing if the thread already runs.
                startGame();
            } else if (state == STATE_POWER) {
                state = STATE_DIRECTION;
                // Gives shotSpeed in the range 1..5. powerPos 0 gives 61*4/60 = 4, then 5;
                // powerPos 30 gives 2, then 3; powerPos 60 gives 0, then 1. A higher marker means
                // a faster ball and a faster keeper.
                shotSpeed = (POWER_BAR_LENGTH - powerPos + 1) * 4 / POWER_BAR_LENGTH;
                ++shotSpeed;
            } else if (state == STATE_DIRECTION) {
                state = STATE_HEIGHT;
                // Maps the marker to -80..80 with 0 at mid-bar: powerPos 0 gives -30*2*80/60 =
                // -80, 45 gives 40, and 30 gives 0.
                direction = (powerPos - POWER_BAR_LENGTH / 2) * 2 * 80 / POWER_BAR_LENGTH;
                // The net drift is set against the aim, so a ball shot right drifts left after a
                // goal; direction 0 leaves ballDriftX as it was.
                if (direction > 0) {
                    ballDriftX = -3;
                } else if (direction < 0) {
                    ballDriftX = 3;
                }
            } else if (state == STATE_HEIGHT) {
                state = STATE_CURVE;
                // The top of the vertical bar is highest: powerPos 0 gives 64, 30 gives 32, and 60
                // gives 0.
                shotAngle = (POWER_BAR_LENGTH - powerPos) * 64 / POWER_BAR_LENGTH;
                // The aim point is what moveBall reaches at flightProgress = GOAL_DISTANCE,
                // ignoring curve. targetY always lies at least GOAL_DISTANCE above the start. The
                // keeper AI reads this aim, not the ball's bent path.
                targetX = startX + GOAL_DISTANCE * (direction < 0 ? -1 : 1) * Algebra.tanPercent(direction < 0 ? -direction : direction) / 100;
                targetY = startY - GOAL_DISTANCE - GOAL_DISTANCE * Algebra.tanPercent(shotAngle) / 100;
            } else if (state == STATE_CURVE) {
                state = STATE_KICKING;
                // powerPos 0 gives -30*8/60 = -4 and 60 gives 4, while the centre band 23 to 37
                // gives 0 and a straight shot. STATE_KICKING is set just above, and the loop,
                // already running, starts the run-up on its next tick.
                curveAdjust = (powerPos - POWER_BAR_LENGTH / 2) * 2 * 4 / POWER_BAR_LENGTH;
                AveaPenalti.instance.refreshCommands();
            } else if (state == STATE_FINISHED) {
                // Through advanceGame, resetMatch may instead switch to demoOverState once
                // gameLimit is reached.
                resetMatch();
                repaint();
                AveaPenalti.instance.refreshCommands();
            } else if (state == STATE_NEXT_SHOT) {
                // Back to READY. The thread stopped after the last shot, so the next FIRE press
                // restarts it.
                resetShot();
                repaint();
                AveaPenalti.instance.refreshCommands();
            } else if (state == STATE_TABLE) {
                state = STATE_FINISHED;
                repaint();
                AveaPenalti.instance.refreshCommands();
            }
        }
    }

    public boolean isShotFinished() {
        // All three tests must pass: a result state, stateTicks at 120 and flightTicks at 32.
        // flightTicks grows by one per result tick up to 33, so it reaches 32 long before
        // stateTicks reaches 120, and stateTicks then sets how long the result lasts.
        if ((state == STATE_GOAL || state == STATE_POST || state == STATE_MISS || state == STATE_SAVED) && stateTicks >= RESULT_TICKS && flightTicks >= MAX_FLIGHT_TICKS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the whole canvas to black each frame and draws the scene. It then draws either the
     * games-left label or, in a gauge, table or final state, the overlay panel. It draws through
     * buffer when one is set and straight to the screen otherwise.
     */
    public void paint(Graphics graphics) {
        Graphics target = buffer == null ? graphics : buffer.getGraphics();
        target.setColor(0);
        target.fillRect(0, 0, getWidth(), getHeight());
        drawScene(target);
        if (state != STATE_FINISHED && state != STATE_TABLE && state != STATE_POWER && state != STATE_DIRECTION && state != STATE_HEIGHT && state != STATE_CURVE) {
            if (gameLimit > 0) {
                // Shows gameLimit minus the last count read into gamesPlayed. advanceGame leaves
                // there the count from before this match, so with limit 10 and a stored 3 it shows
                // 7.
                String label = "Son " + (gameLimit - gamesPlayed) + " oyun";
                target.setColor(0x0000267F);
                // The dark box is sized from the text width and font height plus 4 px, and sits in
                // the field's bottom right corner.
                target.fillRect((fieldLeft + FIELD_WIDTH) - textFont.stringWidth(label) - 4, (fieldTop + FIELD_HEIGHT) - textFont.getHeight() - 4, textFont.stringWidth(label) + 4, textFont.getHeight() + 4);
                target.setColor(0xFFFFFF);
                target.setFont(textFont);
                target.drawString(label, (fieldLeft + FIELD_WIDTH) - 2, (fieldTop + FIELD_HEIGHT) - textFont.getHeight() - 2, Graphics.RIGHT | Graphics.TOP);
            }
        } else {
            drawOverlay(target);
        }
        if (buffer != null) {
            graphics.drawImage(buffer, 0, 0, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Flies a shot from the stored aim. It resets ball, keeper and clocks as resetShot does, but
     * keeps direction, shotAngle, the targets, curveAdjust and shotSpeed. Setting replaying slows
     * the loop and leaves the result unscored.
     */
    public void beginKick() {
        // replaying slows run to 105 ms ticks and makes updateFrame skip scoring when the result
        // ends.
        replaying = true;
        replayTicks = 0;
        state = STATE_KICKING;
        stateTicks = 0;
        flightTicks = 0;
        flightProgress = 0;
        startX = ballHomeX;
        startY = ballHomeY;
        ballX = startX;
        ballY = startY;
        keeperCenterX = keeperHomeX;
        keeperCenterY = keeperHomeY;
        powerRising = true;
        ballBounceDown = true;
        bounceHeight = GOAL_HEIGHT - 3 - ball3Image.getHeight();
        // Same drift rule as the DIRECTION press, so a replayed goal bounces the same way.
        if (direction > 0) {
            ballDriftX = -3;
        } else if (direction < 0) {
            ballDriftX = 3;
        }
        // Restarts the loop when the shot before stopped it, which is the usual case after a
        // result.
        if (!isRunning()) {
            startGame();
        }
    }

    /**
     * One game tick: moves the gauge marker, advances the state machine, scores a finished shot,
     * then updates the keeper before the ball, so the keeper reacts to the flightTicks set in this
     * tick.
     */
    private void updateFrame() {
        if (state == STATE_POWER || state == STATE_DIRECTION || state == STATE_HEIGHT || state == STATE_CURVE) {
            // The marker bounces between the bar ends, turning to count up at 0 and to count down
            // at 60. One full sweep takes about 120 ticks, around 4.2 s.
            if (powerRising) {
                --powerPos;
            } else {
                ++powerPos;
            }
            if (powerPos <= 0) {
                powerRising = false;
            } else if (powerPos >= POWER_BAR_LENGTH) {
                powerRising = true;
            }
        }
        if (replaying) {
            ++replayTicks;
        }
        // The run-up lasts KICK_DELAY ticks. drawShooter switches shooter sprites on the same
        // count, after tick 7 and at tick 15.
        if (state == STATE_KICKING && stateTicks >= KICK_DELAY) {
            state = STATE_IN_FLIGHT;
        } else if (state == STATE_IN_FLIGHT && startY - ballY >= GOAL_DISTANCE && (startY - ballY >= GOAL_DISTANCE + GOAL_DISTANCE * Algebra.tanPercent(shotAngle) / 100 || ballX <= fieldLeft || ballX >= fieldLeft + FIELD_WIDTH || ballY <= fieldTop || ballY >= fieldTop + FIELD_HEIGHT)) {
            decideOutcome();
        }
        if (isShotFinished()) {
            // In a replay the result is shown but not scored, and shotsTaken is left
            // unchanged.
            if (replaying) {
                if (shotsTaken == shotsPerGame) {
                    state = STATE_FINISHED;
                } else {
                    state = STATE_NEXT_SHOT;
                }
                replaying = false;
                AveaPenalti.instance.refreshCommands();
            } else if (shotsTaken < shotsPerGame) {
                // scoreGoalPoints reads state before it changes below, so the call must stay ahead
                // of the NEXT_SHOT or FINISHED assignment. A MISS raises only shotsTaken.
                scoreGoalPoints();
                ++shotsTaken;
                if (state == STATE_GOAL) {
                    ++goalCount;
                } else if (state == STATE_POST) {
                    ++postCount;
                } else if (state == STATE_SAVED) {
                    ++saveCount;
                }
                if (shotsTaken == shotsPerGame) {
                    state = STATE_FINISHED;
                    AveaPenalti.instance.refreshCommands();
                } else {
                    state = STATE_NEXT_SHOT;
                    AveaPenalti.instance.refreshCommands();
                }
            }
            // Both the replay branch and the scoring branch end the loop here; the next FIRE press
            // or beginKick starts it again.
            stopGame();
        } else if (state == STATE_KICKING || state == STATE_GOAL || state == STATE_POST || state == STATE_MISS || state == STATE_SAVED) {
            ++stateTicks;
        }
        // flightTicks starts only once the ball is more than 23 px along in flight, and stops at
        // 33.
        if (flightTicks <= MAX_FLIGHT_TICKS && (state == STATE_IN_FLIGHT && startY - ballY > 2 * GOAL_DISTANCE / 3 || state == STATE_GOAL || state == STATE_POST || state == STATE_MISS || state == STATE_SAVED)) {
            ++flightTicks;
        }
        updateKeeperAi();
        moveBall();
    }

    /**
     * Called once per scored shot from updateFrame, while state still holds the result; only a
     * goal adds points.
     */
    private void scoreGoalPoints() {
        if (state == STATE_GOAL) {
            score += 10;
        }
    }

    /**
     * Tests the ball centre against the goal frame in order. Outside the frame is a miss, within 3
     * px of either post or the crossbar is a post hit, inside the keeper's hitbox is a save, and
     * anything else is a goal. The bottom edge has no 3 px band. Example: ballX at left + 3 counts
     * as the post, while left + 4 goes on to the keeper test.
     */
    private void decideOutcome() {
        int margin = 3;
        int left = fieldLeft + 12;
        int top = fieldTop + 22;
        if (ballX < left || ballX > left + GOAL_WIDTH || ballY <= top || ballY >= top + GOAL_HEIGHT) {
            state = STATE_MISS;
        } else if (ballX <= left + margin || ballX >= left + GOAL_WIDTH - margin || ballY < top + margin) {
            state = STATE_POST;
        } else if (isBallSaved()) {
            state = STATE_SAVED;
        } else {
            state = STATE_GOAL;
            // The sound also plays in replays, because this method does not check replaying.
            playGoalSound();
        }
        // A save or a post hit restarts the flight from the impact point, so moveBall sends the
        // ball back down from there. impactX/impactY keep the spot where the burst image is drawn.
        if (state == STATE_SAVED || state == STATE_POST) {
            startX = ballX;
            startY = ballY;
            flightProgress = 0;
            impactX = ballX;
            impactY = ballY;
        }
    }

    /**
     * Public, so other code can play the same sound. It only delegates to audio, which initAudio
     * sets.
     */
    public void playGoalSound() {
        audio.play();
    }

    /**
     * Each pose's box covers the sprite as drawKeeper places it. Poses 0 to 2 span half the sprite
     * width on either side of keeperCenterX, even dive poses span rightward from it and odd ones
     * leftward, and every box reaches up one sprite height from keeperCenterY. Only the ball's
     * centre point is tested. Pose 12 is 4 px wider on both sides and pose 10 reaches 4 px higher,
     * both from KEEPER_MARGIN / 2.
     */
    private boolean isBallSaved() {
        boolean hit = false;
        if (keeperPose == 0) {
            if (ballX >= keeperCenterX - keeperWImage.getWidth() / 2 && ballX <= keeperCenterX + keeperWImage.getWidth() / 2 && ballY >= keeperCenterY - keeperWImage.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 1) {
            if (ballX >= keeperCenterX - keeperU1Image.getWidth() / 2 && ballX <= keeperCenterX + keeperU1Image.getWidth() / 2 && ballY >= keeperCenterY - keeperU1Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 2) {
            if (ballX >= keeperCenterX - keeperU2Image.getWidth() / 2 && ballX <= keeperCenterX + keeperU2Image.getWidth() / 2 && ballY >= keeperCenterY - keeperU2Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 14) {
            if (ballX >= keeperCenterX && ballX <= keeperCenterX + keeperRC6Image.getWidth() && ballY >= keeperCenterY - keeperRC6Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 13) {
            if (ballX >= keeperCenterX - keeperLC6Image.getWidth() && ballX <= keeperCenterX && ballY >= keeperCenterY - keeperLC6Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 12) {
            if (ballX + KEEPER_MARGIN / 2 >= keeperCenterX && ballX - KEEPER_MARGIN / 2 <= keeperCenterX + keeperRC5Image.getWidth() && ballY >= keeperCenterY - keeperRC5Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 11) {
            if (ballX >= keeperCenterX - keeperLC5Image.getWidth() && ballX <= keeperCenterX && ballY >= keeperCenterY - keeperRC5Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 10) {
            if (ballX >= keeperCenterX && ballX <= keeperCenterX + keeperRC4Image.getWidth() && ballY + KEEPER_MARGIN / 2 >= keeperCenterY - keeperRC4Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 9) {
            if (ballX >= keeperCenterX - keeperLC4Image.getWidth() && ballX <= keeperCenterX && ballY >= keeperCenterY - keeperRC4Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 8) {
            if (ballX >= keeperCenterX && ballX <= keeperCenterX + keeperRC3Image.getWidth() && ballY >= keeperCenterY - keeperRC3Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 7) {
            if (ballX >= keeperCenterX - keeperLC3Image.getWidth() && ballX <= keeperCenterX && ballY >= keeperCenterY - keeperRC3Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 6) {
            if (ballX >= keeperCenterX && ballX <= keeperCenterX + keeperRC2Image.getWidth() && ballY >= keeperCenterY - keeperRC2Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 5) {
            if (ballX >= keeperCenterX - keeperLC2Image.getWidth() && ballX <= keeperCenterX && ballY >= keeperCenterY - keeperRC2Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 4) {
            if (ballX >= keeperCenterX && ballX <= keeperCenterX + keeperRC1Image.getWidth() && ballY >= keeperCenterY - keeperRC1Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 3) {
            if (ballX >= keeperCenterX - keeperLC1Image.getWidth() && ballX <= keeperCenterX && ballY >= keeperCenterY - keeperRC1Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 16) {
            if (ballX >= keeperCenterX && ballX <= keeperCenterX + keeperRD1Image.getWidth() && ballY >= keeperCenterY - keeperRD1Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 15) {
            if (ballX >= keeperCenterX - keeperLD1Image.getWidth() && ballX <= keeperCenterX && ballY >= keeperCenterY - keeperLD1Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 18) {
            if (ballX >= keeperCenterX && ballX <= keeperCenterX + keeperRD2Image.getWidth() && ballY >= keeperCenterY - keeperRD2Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        } else if (keeperPose == 17) {
            if (ballX >= keeperCenterX - keeperLD2Image.getWidth() && ballX <= keeperCenterX && ballY >= keeperCenterY - keeperLD2Image.getHeight() && ballY <= keeperCenterY) {
                hit = true;
            }
        }
        return hit;
    }

    private void drawOverlay(Graphics graphics) {
        // unit is 176 / 20 = 8 px, the thickness of the gauge bar. Each gauge panel sits against
        // the field's bottom right corner.
        int unit = FIELD_WIDTH / 20;
        int pad = 6;
        int boxW;
        int boxH;
        int boxX;
        int boxY;
        // The vertical bar's marker is drawn powerPos px below the bar's top, so a marker near the
        // top means a small powerPos and a faster shot.
        if (state == STATE_POWER) {
            boxW = unit + textFont.stringWidth(" ") + 3 * pad;
            boxH = POWER_BAR_LENGTH + 2 * pad;
            boxX = fieldLeft + FIELD_WIDTH - pad - unit;
            boxY = fieldTop + FIELD_HEIGHT - pad - POWER_BAR_LENGTH;
            graphics.setColor(PANEL_COLOR);
            graphics.fillRect(fieldLeft + FIELD_WIDTH - boxW, fieldTop + FIELD_HEIGHT - boxH, boxW, boxH);
            graphics.setColor(LINE_COLOR);
            graphics.drawRect(fieldLeft + FIELD_WIDTH - boxW, fieldTop + FIELD_HEIGHT - boxH, boxW, boxH);
            graphics.fillRect(boxX, boxY, unit, POWER_BAR_LENGTH);
            graphics.setColor(0);
            graphics.fillRect(boxX, boxY + powerPos, unit, 3);
            graphics.drawRect(boxX, boxY, unit, POWER_BAR_LENGTH);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(textFont);
            graphics.drawString("H", fieldLeft + FIELD_WIDTH - boxW + pad + textFont.stringWidth(" ") / 2, (fieldTop + FIELD_HEIGHT) - boxH + (boxH - 3 * textFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("I", fieldLeft + FIELD_WIDTH - boxW + pad + textFont.stringWidth(" ") / 2, (fieldTop + FIELD_HEIGHT) - boxH + (boxH - textFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("Z", fieldLeft + FIELD_WIDTH - boxW + pad + textFont.stringWidth(" ") / 2, (fieldTop + FIELD_HEIGHT) - boxH + (boxH + textFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (state == STATE_DIRECTION) {
            boxW = POWER_BAR_LENGTH + 2 * pad;
            boxH = unit + textFont.getHeight() + 3 * pad;
            boxX = (fieldLeft + FIELD_WIDTH) - POWER_BAR_LENGTH - pad;
            boxY = fieldTop + FIELD_HEIGHT - pad - unit;
            graphics.setColor(PANEL_COLOR);
            graphics.fillRect(fieldLeft + FIELD_WIDTH - boxW, fieldTop + FIELD_HEIGHT - boxH, boxW, boxH);
            graphics.setColor(LINE_COLOR);
            graphics.drawRect(fieldLeft + FIELD_WIDTH - boxW, fieldTop + FIELD_HEIGHT - boxH, boxW, boxH);
            graphics.fillRect(boxX, boxY, POWER_BAR_LENGTH, unit);
            graphics.setColor(0);
            graphics.fillRect(boxX + powerPos, boxY, 3, unit);
            graphics.drawRect(boxX, boxY, POWER_BAR_LENGTH, unit);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(textFont);
            graphics.drawString("YON", fieldLeft + FIELD_WIDTH - boxW / 2, (fieldTop + FIELD_HEIGHT) - boxH + pad, Graphics.HCENTER | Graphics.TOP);
        } else if (state == STATE_HEIGHT) {
            boxW = unit + textFont.stringWidth(" ") + 3 * pad;
            boxH = POWER_BAR_LENGTH + 2 * pad;
            boxX = fieldLeft + FIELD_WIDTH - pad - unit;
            boxY = fieldTop + FIELD_HEIGHT - pad - POWER_BAR_LENGTH;
            graphics.setColor(PANEL_COLOR);
            graphics.fillRect(fieldLeft + FIELD_WIDTH - boxW, fieldTop + FIELD_HEIGHT - boxH, boxW, boxH);
            graphics.setColor(LINE_COLOR);
            graphics.drawRect(fieldLeft + FIELD_WIDTH - boxW, fieldTop + FIELD_HEIGHT - boxH, boxW, boxH);
            graphics.fillRect(boxX, boxY, unit, POWER_BAR_LENGTH);
            graphics.setColor(0);
            graphics.fillRect(boxX, boxY + powerPos, unit, 3);
            graphics.drawRect(boxX, boxY, unit, POWER_BAR_LENGTH);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(textFont);
            graphics.drawString("Y", fieldLeft + FIELD_WIDTH - boxW + pad + textFont.stringWidth(" ") / 2, (fieldTop + FIELD_HEIGHT) - boxH + (boxH - 3 * textFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("O", fieldLeft + FIELD_WIDTH - boxW + pad + textFont.stringWidth(" ") / 2, (fieldTop + FIELD_HEIGHT) - boxH + (boxH - textFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("N", fieldLeft + FIELD_WIDTH - boxW + pad + textFont.stringWidth(" ") / 2, (fieldTop + FIELD_HEIGHT) - boxH + (boxH + textFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (state == STATE_CURVE) {
            boxW = POWER_BAR_LENGTH + 2 * pad;
            boxH = unit + textFont.getHeight() + 3 * pad;
            boxX = (fieldLeft + FIELD_WIDTH) - POWER_BAR_LENGTH - pad;
            boxY = fieldTop + FIELD_HEIGHT - pad - unit;
            graphics.setColor(PANEL_COLOR);
            graphics.fillRect(fieldLeft + FIELD_WIDTH - boxW, fieldTop + FIELD_HEIGHT - boxH, boxW, boxH);
            graphics.setColor(LINE_COLOR);
            graphics.drawRect(fieldLeft + FIELD_WIDTH - boxW, fieldTop + FIELD_HEIGHT - boxH, boxW, boxH);
            graphics.fillRect(boxX, boxY, POWER_BAR_LENGTH, unit);
            // The centre line marks powerPos 30, the middle of the no-curve band. It is drawn
            // again after the marker and the frame so that it stays visible over them.
            graphics.setColor(PANEL_COLOR);
            graphics.drawLine(boxX + POWER_BAR_LENGTH / 2, boxY, boxX + POWER_BAR_LENGTH / 2, boxY + unit);
            graphics.setColor(0);
            graphics.fillRect(boxX + powerPos, boxY, 3, unit);
            graphics.drawRect(boxX, boxY, POWER_BAR_LENGTH, unit);
            graphics.setColor(PANEL_COLOR);
            graphics.drawLine(boxX + POWER_BAR_LENGTH / 2, boxY, boxX + POWER_BAR_LENGTH / 2, boxY + unit);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(textFont);
            graphics.drawString("FALSO", fieldLeft + FIELD_WIDTH - boxW / 2, (fieldTop + FIELD_HEIGHT) - boxH + pad, Graphics.HCENTER | Graphics.TOP);
        } else if (state == STATE_FINISHED) {
            boxW = 100;
            boxH = 90;
            boxX = fieldLeft + (FIELD_WIDTH - boxW) / 2;
            boxY = fieldTop + (FIELD_HEIGHT - boxH) / 2;
            graphics.setColor(PANEL_COLOR);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            graphics.setColor(LINE_COLOR);
            graphics.drawRect(boxX, boxY, boxW, boxH);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(textFont);
            int lineH = textFont.getHeight();
            int textX = fieldLeft + (FIELD_WIDTH - boxW) / 2 + 10;
            int textY = fieldTop + (FIELD_HEIGHT - boxH) / 2 + (boxH - 6 * lineH) / 2;
            graphics.drawString("Gol: " + goalCount, textX, textY + lineH, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("Direk: " + postCount, textX, textY + 2 * lineH, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("Kaleci: " + saveCount, textX, textY + 3 * lineH, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("Puan: " + score, textX, textY + 4 * lineH, Graphics.LEFT | Graphics.TOP);
        } else if (state == STATE_TABLE) {
            boxW = 100;
            boxH = 90;
            boxX = fieldLeft + (FIELD_WIDTH - boxW) / 2;
            boxY = fieldTop + (FIELD_HEIGHT - boxH) / 2;
            graphics.setColor(PANEL_COLOR);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            graphics.setColor(LINE_COLOR);
            graphics.drawRect(boxX, boxY, boxW, boxH);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(textFont);
            int fontHeight = textFont.getHeight();
            int textX = fieldLeft + (FIELD_WIDTH - boxW) / 2 + 10;
            int textY = fieldTop + (FIELD_HEIGHT - boxH) / 2 + (boxH - 6 * fontHeight) / 2;
            graphics.drawString("Puan Cetveli", textX, textY, Graphics.LEFT | Graphics.TOP);
            // Rows start one line below the heading, and there is one row for each stored entry.
            // Names longer than 7 characters are cut to 7 plus a dot, so a 10-character name shows
            // as its first 7 characters and '.'.
            for(int index = 0; index < topScores.length; ++index) {
                String name = topScores[index].name;
                if (name.length() > 7) {
                    name = name.substring(0, 7) + ".";
                }
                graphics.drawString(name + " " + topScores[index].points, textX, textY + fontHeight, Graphics.LEFT | Graphics.TOP);
                textY += fontHeight;
            }
            return;
        }
    }

    private void drawScene(Graphics graphics) {
        graphics.drawImage(background, fieldLeft + FIELD_WIDTH / 2, fieldTop, Graphics.HCENTER | Graphics.TOP);
        // In GOAL and NEXT_SHOT the keeper is drawn over the ball; in every other state the ball
        // is drawn over the keeper.
        if (state != STATE_GOAL && state != STATE_NEXT_SHOT) {
            drawKeeper(graphics);
            drawBall(graphics);
        } else {
            drawBall(graphics);
            drawKeeper(graphics);
        }
        drawShooter(graphics);
        graphics.setColor(0x0000267F);
        // Top bar: goals over shots taken on the right, score on the left.
        graphics.fillRect(fieldLeft, fieldTop, FIELD_WIDTH, textFont.getBaselinePosition() + 4);
        graphics.setFont(textFont);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(goalCount + "/" + shotsTaken, fieldLeft + FIELD_WIDTH - 2, fieldTop + 2, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString("Puan: " + score, fieldLeft + 2, fieldTop + 2, Graphics.LEFT | Graphics.TOP);
        // Blinks: the mark shows for 5 ticks out of every 10 while replaying.
        if (replaying && replayTicks % 10 < 5) {
            graphics.setFont(textFont);
            graphics.drawString("R", (fieldLeft + FIELD_WIDTH) - 2, fieldTop + 6 + textFont.getHeight(), Graphics.RIGHT | Graphics.TOP);
        }
        graphics.setColor(0x0000267F);
        graphics.setFont(titleFont);
        // The banner appears from stateTicks 80, 40 ticks before the result ends, and stays until
        // the state moves on.
        if ((state == STATE_GOAL || state == STATE_POST || state == STATE_SAVED || state == STATE_MISS) && stateTicks >= RESULT_TICKS - 40) {
            // The box is sized from one seven-character label. With the monospace titleFont it is
            // as wide as the other labels, none of which is longer.
            int textW = titleFont.stringWidth("KALECI!") + 10;
            int textH = titleFont.getBaselinePosition() + 10;
            graphics.fillRect(fieldLeft + FIELD_WIDTH / 2 - textW / 2, fieldTop + FIELD_HEIGHT / 2 - 5, textW, textH);
            graphics.setColor(0xFFFFFF);
            if (state == STATE_GOAL) {
                graphics.drawString("GOOL!!!", fieldLeft + FIELD_WIDTH / 2, fieldTop + FIELD_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
            } else if (state == STATE_POST) {
                graphics.drawString("DIREK!", fieldLeft + FIELD_WIDTH / 2, fieldTop + FIELD_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
            } else if (state == STATE_SAVED) {
                graphics.drawString("KALECI!", fieldLeft + FIELD_WIDTH / 2, fieldTop + FIELD_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
            } else if (state == STATE_MISS) {
                graphics.drawString("AUT!", fieldLeft + FIELD_WIDTH / 2, fieldTop + FIELD_HEIGHT / 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Picks the keeper pose each tick from the aim point. dx is the aim's sideways offset and dy
     * its height above GOAL_DISTANCE. By |dx|, up to 19 (GOAL_WIDTH / 8) is central, up to 38 is
     * middle, and beyond that is wide. Even poses answer dx > 0 and odd poses dx < 0, and
     * drawKeeper and isBallSaved must keep this numbering.
     */
    private void updateKeeperAi() {
        // dx > 0 means the aim is right of the ball spot. Example: a targetY 50 px above the spot
        // gives dy = 50 - 35 = 15, which for a central aim falls in the pose 2 band of 14 to 27.
        int dx = targetX - ballHomeX;
        int dy = ballHomeY - targetY - GOAL_DISTANCE;
        // The pose restarts at 0 each tick and is rebuilt from dx, dy and flightTicks; only
        // keeperCenterX and keeperCenterY carry over between ticks.
        keeperPose = 0;
        if (state == STATE_NEXT_SHOT) {
            keeperPose = 0;
        } else if (Math.abs(dx) <= GOAL_WIDTH / 8) {
            if (dy >= GOAL_HEIGHT / 2) {
                if (flightTicks <= MAX_FLIGHT_TICKS && flightTicks > 0) {
                    keeperPose = 1;
                    if (flightTicks <= MAX_FLIGHT_TICKS / 2) {
                        --keeperCenterY;
                    } else {
                        ++keeperCenterY;
                    }
                }
            } else if (dy >= GOAL_HEIGHT / 4) {
                if (flightTicks <= MAX_FLIGHT_TICKS / 2 && flightTicks > 0) {
                    keeperPose = 2;
                }
            }
        } else if ((dx < 0 && dx >= -GOAL_WIDTH / 4) || (dx > 0 && dx <= GOAL_WIDTH / 4)) {
            if (flightTicks <= MAX_FLIGHT_TICKS + 1) {
                if (dy > GOAL_HEIGHT / 8) {
                    if (flightTicks < MAX_FLIGHT_TICKS / 8 && flightTicks > 0) {
                        keeperPose = dx > 0 ? (byte) 6 : (byte) 5;
                    } else if (flightTicks >= MAX_FLIGHT_TICKS / 8 && flightTicks < 7 * MAX_FLIGHT_TICKS / 8) {
                        keeperPose = dx > 0 ? (byte) 8 : (byte) 7;
                        int shift = 0;
                        // Jump per tick: dy 39 to 49 lifts 1 px; above 49 it lifts 2 px, except in
                        // ticks 8 to 24 where it lifts 1; lower shots get none. The keeper rises
                        // before tick 16 and comes down from then on.
                        if (dy > 2 * GOAL_HEIGHT / 3 && dy <= 7 * GOAL_HEIGHT / 8) {
                            shift = 1;
                        } else if (dy > 7 * GOAL_HEIGHT / 8) {
                            if (flightTicks >= 2 * MAX_FLIGHT_TICKS / 8 && flightTicks <= 6 * MAX_FLIGHT_TICKS / 8) {
                                shift = 1;
                            } else {
                                shift = 2;
                            }
                        }
                        if (flightTicks < 4 * MAX_FLIGHT_TICKS / 8) {
                            keeperCenterY -= shift;
                        } else {
                            keeperCenterY += shift;
                        }
                        // Only aims beyond 25 px (GOAL_WIDTH / 6) make him slide; nearer ones keep
                        // pose 7 or 8 in place.
                        if (Math.abs(dx) > GOAL_WIDTH / 6) {
                            if (Math.abs(dx) - keeperLC3Image.getWidth() / 2 > Math.abs(keeperCenterX - keeperHomeX) && Math.abs(dx) > GOAL_WIDTH / 6) {
                                // He slides toward the aim while it, less half the sprite width,
                                // is farther out than he is; shotSpeed 3 gives 2 px a tick. Once
                                // level, he switches to the final pose.
                                keeperCenterX += dx > 0 ? shotSpeed / 2 + 1 : -shotSpeed / 2 - 1;
                            } else {
                                keeperPose = dx > 0 ? (byte) 18 : (byte) 17;
                            }
                        }
                    } else if (flightTicks >= 7 * MAX_FLIGHT_TICKS / 8) {
                        keeperPose = dx > 0 ? (byte) 18 : (byte) 17;
                    }
                } else if (flightTicks < MAX_FLIGHT_TICKS / 8 && flightTicks > 0) {
                    keeperPose = dx > 0 ? (byte) 4 : (byte) 3;
                    keeperCenterX += dx > 0 ? 1 : -1;
                } else if (flightTicks >= MAX_FLIGHT_TICKS / 8) {
                    keeperPose = dx > 0 ? (byte) 10 : (byte) 9;
                }
            }
        } else if (flightTicks <= MAX_FLIGHT_TICKS + 1) {
            if (dy > GOAL_HEIGHT / 6) {
                if (flightTicks < MAX_FLIGHT_TICKS / 8 && flightTicks > 0) {
                    keeperPose = dx > 0 ? (byte) 12 : (byte) 11;
                } else if (flightTicks >= MAX_FLIGHT_TICKS / 8 && flightTicks <= 7 * MAX_FLIGHT_TICKS / 8) {
                    keeperPose = dx > 0 ? (byte) 14 : (byte) 13;
                    int shiftY;
                    // Jump per tick by dy: under 14 gives 0 in ticks 8 to 24 and 1 outside them;
                    // under 42 gives 1 and 2; higher gives 1 in ticks 12 to 20 and 2 outside them.
                    if (dy < GOAL_HEIGHT / 4) {
                        if (flightTicks >= 2 * MAX_FLIGHT_TICKS / 8 && flightTicks <= 6 * MAX_FLIGHT_TICKS / 8) {
                            shiftY = 0;
                        } else {
                            shiftY = 1;
                        }
                    } else if (dy < 3 * GOAL_HEIGHT / 4) {
                        if (flightTicks >= 2 * MAX_FLIGHT_TICKS / 8 && flightTicks <= 6 * MAX_FLIGHT_TICKS / 8) {
                            shiftY = 1;
                        } else {
                            shiftY = 2;
                        }
                    } else if (flightTicks >= 3 * MAX_FLIGHT_TICKS / 8 && flightTicks <= 5 * MAX_FLIGHT_TICKS / 8) {
                        shiftY = 1;
                    } else {
                        shiftY = 2;
                    }
                    if (keeperPose == 18 || keeperPose == 17) {
                        shiftY = 0;
                    }
                    // He rises through tick 15 and sinks from tick 16.
                    if (flightTicks < 4 * MAX_FLIGHT_TICKS / 8) {
                        keeperCenterY -= shiftY;
                    } else {
                        keeperCenterY += shiftY;
                    }
                    // He slides by shotSpeed / 2 while well short of the aim and within
                    // GOAL_WIDTH / 2 - sprite width + 5 of home, and shotSpeed 1 gives a slide
                    // of 0. Otherwise he moves 1 px while still short, and once level he takes the
                    // final pose.
                    if ((Math.abs(dx) - keeperLD1Image.getWidth()) / 2 > Math.abs(keeperCenterX - keeperHomeX) && Math.abs(keeperCenterX - keeperHomeX) < GOAL_WIDTH / 2 - keeperLD1Image.getWidth() + 5) {
                        keeperCenterX += dx > 0 ? shotSpeed / 2 : -shotSpeed / 2;
                    } else if (Math.abs(dx) - keeperLD1Image.getWidth() > Math.abs(keeperCenterX - keeperHomeX)) {
                        keeperCenterX += dx > 0 ? 1 : -1;
                    } else {
                        keeperPose = dx > 0 ? (byte) 18 : (byte) 17;
                    }
                } else if (flightTicks > 7 * MAX_FLIGHT_TICKS / 8) {
                    keeperPose = dx > 0 ? (byte) 18 : (byte) 17;
                }
            } else if (flightTicks < MAX_FLIGHT_TICKS / 8 && flightTicks > 0) {
                keeperPose = dx > 0 ? (byte) 12 : (byte) 11;
            } else if (flightTicks >= MAX_FLIGHT_TICKS / 8 && flightTicks <= MAX_FLIGHT_TICKS + 1) {
                keeperPose = dx > 0 ? (byte) 18 : (byte) 17;
                int shift = 1;
                if (Math.abs(dx) > GOAL_WIDTH / 3) {
                    shift = 2;
                }
                if (flightTicks < 5 * MAX_FLIGHT_TICKS / 8) {
                    keeperCenterX += dx > 0 ? shift : -shift;
                }
            }
        }
    }

    /**
     * A pose number with no branch falls back to the standing sprite, centred, as poses 0 to 2
     * are. The bottom anchor puts the feet at keeperCenterY.
     */
    private void drawKeeper(Graphics graphics) {
        Image sprite = keeperWImage;
        // Even poses extend right of keeperCenterX and odd poses extend left, which is the
        // geometry isBallSaved tests.
        int anchor = Graphics.HCENTER | Graphics.BOTTOM;
        if (keeperPose == 0) {
            sprite = keeperWImage;
        } else if (keeperPose == 1) {
            sprite = keeperU1Image;
        } else if (keeperPose == 2) {
            sprite = keeperU2Image;
        } else if (keeperPose == 4) {
            sprite = keeperRC1Image;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (keeperPose == 3) {
            sprite = keeperLC1Image;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        } else if (keeperPose == 6) {
            sprite = keeperRC2Image;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (keeperPose == 5) {
            sprite = keeperLC2Image;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        } else if (keeperPose == 8) {
            sprite = keeperRC3Image;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (keeperPose == 7) {
            sprite = keeperLC3Image;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        } else if (keeperPose == 10) {
            sprite = keeperRC4Image;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (keeperPose == 9) {
            sprite = keeperLC4Image;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        } else if (keeperPose == 12) {
            sprite = keeperRC5Image;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (keeperPose == 11) {
            sprite = keeperLC5Image;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        } else if (keeperPose == 14) {
            sprite = keeperRC6Image;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (keeperPose == 13) {
            sprite = keeperLC6Image;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        } else if (keeperPose == 16) {
            sprite = keeperRD1Image;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (keeperPose == 15) {
            sprite = keeperLD1Image;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        } else if (keeperPose == 18) {
            sprite = keeperRD2Image;
            anchor = Graphics.LEFT | Graphics.BOTTOM;
        } else if (keeperPose == 17) {
            sprite = keeperLD2Image;
            anchor = Graphics.RIGHT | Graphics.BOTTOM;
        }
        graphics.drawImage(sprite, keeperCenterX, keeperCenterY, anchor);
    }

    /**
     * Chooses sprite and position from state. The run-up uses sheet 1 through stateTicks 7, sheet
     * 2 through 14, and sheet 3 at 15, the single frame before IN_FLIGHT. IN_FLIGHT and TABLE
     * match no branch, so the last sprite and position stay, which keeps the kick pose through the
     * flight.
     */
    private void drawShooter(Graphics graphics) {
        if (state == STATE_KICKING) {
            if (stateTicks <= KICK_DELAY / 2) {
                shooterImage = shooterSprites[1];
                shooterX = fieldLeft + 18;
                shooterY = fieldTop + 56;
            } else if (stateTicks < KICK_DELAY) {
                shooterImage = shooterSprites[2];
                shooterX = fieldLeft + 34;
                shooterY = fieldTop + 58;
            } else {
                shooterImage = shooterSprites[3];
                shooterX = fieldLeft + 63;
                shooterY = fieldTop + 52;
            }
        } else if (state == STATE_READY || state == STATE_DIRECTION || state == STATE_HEIGHT || state == STATE_POWER || state == STATE_CURVE || state == STATE_NEXT_SHOT || state == STATE_FINISHED) {
            shooterImage = shooterSprites[0];
            shooterX = fieldLeft + 34;
            shooterY = fieldTop + 59;
        } else if (state == STATE_GOAL) {
            shooterImage = shooterSprites[4];
            shooterX = fieldLeft + 57;
            shooterY = fieldTop + 52;
        } else if (state == STATE_SAVED || state == STATE_POST || state == STATE_MISS) {
            shooterImage = shooterSprites[5];
            shooterX = fieldLeft + 63;
            shooterY = fieldTop + 61;
        }
        graphics.drawImage(shooterImage, shooterX, shooterY, Graphics.LEFT | Graphics.TOP);
        drawKeeperNumber(graphics, shooterX, shooterY);
    }

    /**
     * Draws the shirt-number image for selectedIndex onto the shooter sprite. It finds the sheet
     * by comparing shooterImage with each entry of shooterSprites by reference, then applies that
     * sheet's fixed offset. break leaves only the inner loop; the outer loop goes on, but each
     * sheet is a separate image, so no second match is found. A selectedIndex outside 0 to 4 draws
     * nothing.
     */
    private void drawKeeperNumber(Graphics graphics, int x, int y) {
        int drawX = 0;
        int drawY = 0;
        for(int sheet = 0; sheet < 6; ++sheet) {
            for(int player = 0; player < 5; ++player) {
                if (player == selectedIndex && shooterImage == shooterSprites[sheet]) {
                    if (sheet == 0) {
                        drawX = x - 2;
                        drawY = y + 15;
                    } else if (sheet == 1) {
                        drawX = x + 17;
                        drawY = y + 13;
                    } else if (sheet == 2) {
                        drawX = x + 22;
                        drawY = y + 10;
                    } else if (sheet == 3) {
                        drawX = x + 3;
                        drawY = y + 14;
                    } else if (sheet == 4) {
                        drawX = x + 5;
                        drawY = y + 22;
                    } else if (sheet == 5) {
                        drawX = x + 1;
                        drawY = y + 16;
                    }
                    graphics.drawImage(numberImages[sheet][player], drawX, drawY, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            }
        }
    }

    /**
     * The sprite changes with the height climbed from the ball spot: ballImage under 11 px,
     * ball2Image from 11 to 22, ball3Image at 23 or more. After a save or post hit the burst shows
     * while flightProgress is 0 to 5. decideOutcome zeroes it and moveBall adds 1 in the same
     * tick, so the burst is seen for five frames. A ball outside the field is not drawn.
     */
    private void drawBall(Graphics graphics) {
        Image ballSprite = ballImage;
        if (ballHomeY - ballY < 2 * GOAL_DISTANCE / 3 && ballHomeY - ballY >= GOAL_DISTANCE / 3) {
            ballSprite = ball2Image;
        } else if (ballHomeY - ballY >= 2 * GOAL_DISTANCE / 3) {
            ballSprite = ball3Image;
        }
        if ((state == STATE_POST || state == STATE_SAVED) && flightProgress >= 0 && flightProgress <= 5) {
            graphics.drawImage(boomImage, impactX, impactY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (ballX >= fieldLeft && ballX <= fieldLeft + FIELD_WIDTH && ballY >= fieldTop && ballY <= fieldTop + FIELD_HEIGHT) {
            graphics.drawImage(ballSprite, ballX, ballY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void moveBall() {
        // On NEXT_SHOT the ball and keeper snap back home here, every tick that state lasts.
        if (state == STATE_NEXT_SHOT) {
            ballX = ballHomeX;
            ballY = ballHomeY;
            keeperCenterX = keeperHomeX;
            keeperCenterY = keeperHomeY;
        }
        // The ball flies while in flight and short of the aimed height, and also after a miss for
        // as long as it is inside the field, so a missed ball keeps travelling until it leaves.
        if (state == STATE_IN_FLIGHT && startY - ballY <= GOAL_DISTANCE + GOAL_DISTANCE * Algebra.tanPercent(shotAngle) / 100 || state == STATE_MISS && ballX >= fieldLeft && ballX <= fieldLeft + FIELD_WIDTH && ballY >= fieldTop && ballY <= fieldTop + FIELD_HEIGHT) {
            // The +1 keeps the advance at least 1 whenever the scaled term truncates to 0.
            // shotSpeed comes from the first gauge, so it sets the ball's speed as well as the
            // keeper's.
            flightProgress += shotSpeed * Algebra.cosScaled(direction < 0 ? -direction : direction) / 100 + 1;
            // Division runs left to right, so shotSpeed / 2 truncates first. shotSpeed 1 gives
            // 0, and step then falls back to GOAL_DISTANCE / 4 = 8. shotSpeed 2 and 3 both give 1.
            int step = shotSpeed / 2 * GOAL_DISTANCE * 100 / Algebra.cosScaled(direction < 0 ? -direction : direction) / 2;
            if (step == 0) {
                step = GOAL_DISTANCE / 4;
            }
            // Let u be flightProgress * 100 / cosScaled(|direction|). While square(u - step)
            // exceeds square(step) and curveAdjust is not 0, curve just moves by -curveAdjust each
            // tick. Otherwise curve is set to curveAdjust times squareRoot(square(step) - square(u
            // - step)), which depends on how far u is from step.
            if (Algebra.square(step) < Algebra.square(flightProgress * 100 / Algebra.cosScaled(direction < 0 ? -direction : direction) - step) && curveAdjust != 0) {
                curve -= curveAdjust;
            } else {
                // An aim outside the field cancels the bend. With curveAdjust at 0 the first
                // branch is skipped, so curve becomes 0 on every later tick of the shot and of its
                // replay.
                if (targetX >= fieldLeft + FIELD_WIDTH || targetX <= fieldLeft || targetY <= fieldTop) {
                    curveAdjust = 0;
                }
                curve = curveAdjust * Algebra.squareRoot(Algebra.square(step) - Algebra.square(flightProgress * 100 / Algebra.cosScaled(direction < 0 ? -direction : direction) - step));
            }
            // These follow the same shape as targetX/targetY, with GOAL_DISTANCE replaced by
            // flightProgress. The straight path therefore reaches the aimed point when
            // flightProgress is about GOAL_DISTANCE, and curve adds the sideways bend on top.
            ballX = startX + curve + flightProgress * (direction < 0 ? -1 : 1) * Algebra.tanPercent(direction < 0 ? -direction : direction) / 100;
            ballY = startY - flightProgress - flightProgress * Algebra.tanPercent(shotAngle) / 100;
        }
        // After a save or post hit the ball drops 1 px a tick from the impact point. Its sideways
        // offset is flightProgress * tanPercent(60) / 100 in the shot's direction, and direction 0
        // counts as rightward.
        if (state == STATE_SAVED || state == STATE_POST) {
            int angle = 60;
            ++flightProgress;
            ballX = startX + flightProgress * (direction < 0 ? -1 : 1) * Algebra.tanPercent(angle) / 100;
            ballY = startY + flightProgress;
        } else if (state == STATE_GOAL) {
            // gap is the ball's height above its landing line. The ball falls 2 px a tick until
            // gap would hit 0, then rises until gap reaches bounceHeight, which halves at each
            // landing. For example, a start of 44 gives peaks of 22, 11, 5, 2, 1 and then none,
            // and at 0 the ball stays down.
            int gap = startY - ballY - GOAL_DISTANCE;
            int speed = 2;
            // Within 3 px of either side of the goal the drift reverses, so the ball stays between
            // the posts.
            if (ballX + ballDriftX <= fieldLeft + 12 + 3 || ballX + ballDriftX >= fieldLeft + 12 + GOAL_WIDTH - 3) {
                ballDriftX *= -1;
            }
            if (ballBounceDown) {
                if (gap - speed <= 0) {
                    ballBounceDown = false;
                    if (bounceHeight > 0) {
                        bounceHeight /= 2;
                    }
                } else {
                    ballY += speed;
                    ballX += ballDriftX;
                }
            } else if (bounceHeight > 0) {
                // At the peak the ball turns down and moves in the same tick, so no tick leaves it
                // still.
                if (gap + speed >= bounceHeight) {
                    ballBounceDown = true;
                    ballY += speed;
                    ballX += ballDriftX;
                } else {
                    ballY -= speed;
                    ballX += ballDriftX;
                }
            }
        }
    }

    /**
     * Does not check isTopFiveScore itself: with five or more entries it overwrites the record of
     * the last sorted entry whatever the score, so a caller that wants only top scores must check
     * first. The store is then reread and sorted again so that topScores matches it.
     */
    public void saveName(String name) {
        if (topScores.length >= 5) {
            scoreRecords.replaceScore(name, score, topScores[topScores.length - 1].recordId);
        } else {
            scoreRecords.addScore(name, score);
        }
        topScores = AveaPenalti.sortScores(scoreRecords.readScores());
    }

    public boolean isRunning() {
        return running;
    }

    public byte getState() {
        return state;
    }

    /**
     * Sets the state with none of the side effects handleFireKey adds, such as refreshCommands or
     * starting the thread.
     */
    public void setState(byte value) {
        state = value;
    }

    /**
     * Expected to be 0 to 4, an index into PLAYER_NUMBERS; any other value makes drawKeeperNumber
     * draw nothing.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }
}
