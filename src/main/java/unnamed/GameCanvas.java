/*
 * Runs a tile puzzle game on a full-screen canvas as a frame loop and state machine. Each frame,
 * run() requests a repaint, turns the latest key into an action with handleKey, advances the
 * current state in updateState, and calls changeState when nextState differs; changeState releases
 * the old screen's images and prepares the new one. paint draws whichever screen currentState
 * selects inside a fixed 240x320 game area, centred on the real canvas with black margins. Levels
 * are read into tileInfo by loadMap. The hero walks cell by cell down a flood-filled distanceMap
 * toward the cursor, and fire beside a pushable tile slides it across empty cells. Cleared stages
 * are stored as a 3x10 boolean grid in the record store "tam".
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import dalbelio.snowy.Midlet;

/**
 * Implements Runnable so the frame loop can requeue itself with callSerially, and PlayerListener
 * so the finished menu tune can be restarted; paint, handleKey, updateState and changeState all
 * branch on the same integer state codes.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, Table {

    /**
     * Three worlds of ten levels: these size stageCleared, bound completeLevel's advance and fix
     * the 30 booleans written to the record store.
     */
    private static final byte WORLDS_TOTAL = 3;
    private static final byte LEVELS_PER_WORLD = 10;
    /**
     * Length handed to Midlet.vibrate for every vibration in this class.
     */
    private static final int VIBRO_DURATION = 150;

    /**
     * Logical drawing area, set to 240x320 at loading step 1; every screen is laid out in these
     * coordinates and paint centres the area inside the real canvas.
     */
    public static int GAME_WIDTH = 0;
    public static int GAME_HEIGHT = 0;
    /**
     * List area for the main and options menus, scaled from GAME_WIDTH: 240 * 117 / 176 gives 159
     * and 240 * 90 / 176 gives 122.
     */
    public static int LIST_WIDTH = 0;
    public static int LIST_HEIGHT = 0;
    /**
     * Real canvas size, read once at loading step 1; when it differs from the game area, paint
     * translates and fills the margins with black.
     */
    public static int CANVAS_WIDTH = 0;
    public static int CANVAS_HEIGHT = 0;

    /**
     * Scrolling text for a help topic (state 5) or a level hint (state 18), rebuilt by changeState
     * each time one of them is entered.
     */
    private ScrollText scrollText;
    /**
     * Application property SiteURL in upper case, or null when absent or no longer than three
     * characters; state 7 shows it before quitting, and with null changeState quits at once.
     */
    private String siteUrl = null;
    /**
     * Hint chosen by checkLevelTrigger, 0 to 4; the hint text id is 77 plus this value, and
     * closing hint 0 leads into the exit preview.
     */
    private int messageIndex = 0;
    /**
     * Per-hint flags, cleared at level loading step 4 and set when state 18 opens, so each hint
     * appears at most once per level load.
     */
    private boolean[] messageShown = {false, false, false, false, false, false, false, false};
    private Image textBoxImage = null;
    /**
     * When true, changeState sleeps three seconds around its garbage collections; every
     * changeState call resets it to false.
     */
    private boolean delayEnabled = false;
    private boolean vibroEnabled = true;
    /**
     * Menu music flag, set by the sound question (state 21) or toggled in options; checked before
     * starting or looping the menu tune.
     */
    private boolean musicEnabled = false;
    /**
     * Non-null while this canvas has started the menu tune; used to decide whether the shared
     * SoundPlayer must be stopped and released.
     */
    private SoundPlayer musicPlayer;

    // demo walk: 0 down, 1 up, 2 left, 3 right, 4 action, 5 end
    private static final byte[] MOVE_SCRIPT = {0, 0, 0, 0, 4, 2, 2, 2, 2, 2, 2, 4, 1, 1, 1, 0, 4, 1, 1, 1, 2, 4, 3, 3, 3, 0, 3, 0, 0, 4, 1, 4, 3, 3, 4, 5};
    /**
     * Index of the next MOVE_SCRIPT command; state 19 advances it at most once every ten frames
     * and only while the hero stands still.
     */
    private byte scriptStep = 0;
    /**
     * True during the scripted walk; while it is set, a finished or cancelled push returns to
     * state 19 instead of 10.
     */
    private boolean autoWalking = false;

    /**
     * Vertical shift of the credits in pixels, starting at 0 and dropping by one per frame in
     * state 6 down to a limit.
     */
    private int creditsOffset = 0;
    private Random random = new Random();
    /**
     * True when the help list was opened from the pause dialog (state 16); the list then draws as
     * a dialog and the right soft key returns to 16.
     */
    private boolean fromPauseMenu = false;
    /**
     * Help row chosen in state 22; it selects the ScrollText text id and becomes the selected row
     * again when the help text closes.
     */
    private int helpTopic = 0;

    /**
     * Menu rows as text ids, indexed by currentMenu: 0 main menu, 1 the ten levels of a world, 2
     * pause dialog, 3 help topics, 4 options. The ids in menu 4 are rewritten between paired
     * values so the labels follow musicEnabled and vibroEnabled.
     */
    private int[][] menus = {
        {44, 45, 51, 46, 47},
        {59, 60, 61, 62, 63, 64, 65, 66, 67, 68},
        {48, 49, 45, 50},
        {56, 57, 58},
        {53, 55},
    };

    /**
     * Cleared flags indexed [world][level], loaded by loadProgress, set by completeLevel and drawn
     * as marks in the level list.
     */
    private boolean[][] stageCleared;
    private int currentMenu = 0;
    /**
     * First visible row of the seven-row window in the level list; selected minus selectedTop
     * stays between 0 and 6.
     */
    private int selectedTop = 0;
    private int selected = 0;
    /**
     * Screen y of the sliding selection frame; 0 means not placed yet, so the next draw snaps the
     * frame to the selected row instead of sliding it.
     */
    private int currentY = 0;
    /**
     * World shown on the level select screen, cycling 0 to 2 with left and right.
     */
    private int worldSelect = 0;
    private Image menuHeader = null;
    private Image dialogListImage = null;

    /**
     * Per-step position offsets for the splash logo; paint reads index loadStep only while it is
     * below 26.
     */
    private byte[] splashStepX = {8, 7, 6, 5, 4, 8, 4, 8, 7, 6, 5, 4, 3, 2, 1, 0, 7, 4, 7, 6, 5, 4, 4, 4, 3, 2, 1, 0};
    private byte[] splashStepY = {6, 6, 6, 6, 6, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 3, 3, 2, 2, 2, 2, 1, 0, 0, 0, 0, 0};

    private Image splashScreenLogo = null;
    private Image splashScreenText = null;
    private Image mapInfoImage = null;

    private int levelIndex = 0;
    private int worldIndex = 0;

    // per cell: [0] tile id, [1] flags, [2] key / lock bits
    private byte[][][] tileInfo;
    /**
     * Crumble frame per cell; drawMap multiplies it by 39 to pick a strip row, and
     * updateBreakingTiles derives it from tileTimer.
     */
    private byte[][] tileFrame;
    /**
     * Frames elapsed since a cell started to break.
     */
    private short[][] tileTimer;
    /**
     * Cells that are breaking because the hero stepped off a crumbling tile (tile 9).
     */
    private boolean[][] tileBreaking;

    private int mapWidth = 0;
    private int mapHeight = 0;
    /**
     * Map size in pixels, 24 per cell; used to clamp the camera and to scale the parallax
     * background.
     */
    private int mapWidthInPixels = 0;
    private int mapHeightInPixels = 0;
    /**
     * Height of the map view: GAME_HEIGHT minus the 14-pixel soft key strip, set at loading step
     * 2.
     */
    private int viewHeight = 0;
    /**
     * Divisor applied to every camera step; state 23 raises it to 2 for its own call only, which
     * slows the exit preview.
     */
    private int scrollSpeed = 1;
    private Image tilesImage = null;
    /**
     * Map pixel shown at the top-left corner of the view; tileX and tileY subtract it.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    private Image crumbleImage = null;

    /**
     * Cell under the cursor; handleKey keeps it inside the map after each action.
     */
    private byte cursorCol;
    private byte cursorRow;
    private Image cursorImage = null;
    /**
     * Column of the 24-pixel-wide cursor image: 0 plain, 1 marked, 2 and 3 alternate while
     * blinking.
     */
    private byte cursorFrame = 0;
    /**
     * Frames since the blink began; after 15 the blink settles.
     */
    private byte cursorTimer = 0;
    /**
     * Chooses the frame the blink settles on: 0 when true, 1 when false.
     */
    private boolean blinkToNormal = false;

    private Image arrowUpImage = null;
    private Image arrowDownImage = null;
    private Image arrowRightImage = null;
    private Image arrowLeftImage = null;
    /**
     * Arrow image row: 1 for the first four frames after the cursor moves, then 0, or 2 for the
     * arrow on the cursor's side.
     */
    private byte arrowFrame = 0;
    /**
     * Frames since the cursor last moved; handleKey resets it to 0 on a move.
     */
    private int arrowTimer = 0;

    private Image sparkleImage = null;
    private byte sparkleFrame = 0;
    /**
     * The exit sparkle plays while this is at most 120, so for about 121 paints after each level
     * load.
     */
    private int sparkleTimer = 0;

    /**
     * Pushable tile currently selected next to the cursor, or -1 in both when none is selected.
     */
    private byte targetCol = -1;
    private byte targetRow = -1;
    /**
     * Push direction 0 up, 1 down, 2 right, 3 left, taken from the side of the target the cursor
     * stands on; -1 means fire walks the hero instead of pushing.
     */
    private int pushDir = -1;
    /**
     * Empty cells the tile will slide over, measured by countFreeSteps when state 12 starts.
     */
    private int pushDistance = 0;
    /**
     * Pixels the tile has slid so far, growing by 3 per frame.
     */
    private int pushOffset = 0;

    /**
     * Bobbing offsets in pixels, indexed by time plus cell so neighbouring cells move out of
     * phase.
     */
    private byte[] highlightBob = {0, 1, 2, 2, 1, 0};
    private byte[] itemBob = {0, 1, 2, 2, 1, 0};
    private byte[] sparkleBob = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};

    /**
     * Flood-fill values per cell; see resetDistances and findPath.
     */
    private byte[][] distanceMap;
    /**
     * Hero position in map pixels. heroCenterX and heroCenterY give the centre of the hero's cell,
     * and the hero moves up to 24 pixels away from it before heroCol or heroRow changes.
     */
    private int heroX;
    private int heroY;
    private byte startCol;
    private byte startRow;
    /**
     * Cell the hero occupies and the neighbour it is walking into; both pairs are equal while the
     * hero stands still, which many checks use as the idle test.
     */
    private byte heroCol;
    private byte heroRow;
    private byte nextCol;
    private byte nextRow;
    /**
     * Size of one hero frame; each strip holds seven frames side by side.
     */
    private int heroWidth;
    private int heroHeight;
    /**
     * Cell of the exit tile (tile 10), recorded by loadMap.
     */
    private int exitCol;
    private int exitRow;
    /**
     * Set when fire is pressed while the hero is walking; onArrive then stops the hero at the cell
     * it reaches.
     */
    private boolean stopAfterStep = false;
    /**
     * Index into heroImages: 0 up, 1 down, 2 right and 3 left as set by chooseNextStep, and 4 for
     * the exit animation.
     */
    private int heroDir = 2;
    private int heroFrame = 0;
    private int heroAnimTimer = 0;
    private Image[] heroImages;
    /**
     * Walk speed per hero frame; moveHero adds half, so frames 1 to 6 move 3 pixels and frame 0
     * does not move. A cell takes 8 moving frames.
     */
    private int[] speedTable = {0, 6, 6, 6, 6, 6, 6};

    private Image[] lockImages;
    private byte unlockFrame;
    private short unlockTimer;
    private boolean unlocking;
    /**
     * Cell whose lock is opening, encoded as col * 30 + row, or -1.
     */
    private int unlockingTile = -1;

    private Image[] keyImages;
    private Image[] itemImages;
    /**
     * Colours of the held keys in pickup order, up to three; keyCount counts the valid entries.
     */
    private byte[] keys;
    private byte keyCount;
    /**
     * Items still on the map; countItems fills it, and the exit opens once it reaches 0.
     */
    private byte itemsLeft = 0;

    /**
     * Per-cell pickup animation of a collected key or item: frame, frame counter and running flag.
     */
    private byte[][] pickupFrame;
    private short[][] pickupTimer;
    private boolean[][] pickupActive;
    private Image pickupImage = null;
    private Image exitOpenImage = null;
    /**
     * Exit opening animation: exitFrame is exitTimer / 5, and 4 means fully open.
     */
    private int exitFrame;
    private int exitTimer;

    private Image scoreImage = null;
    /**
     * Sleep between frames in run; replaced at loading step 3 by the configured SPEED_PARAM.
     */
    private int frameDelay = 25;
    /**
     * Last non-zero action, replayed while a key is held long enough.
     */
    private int lastAction = 0;
    /**
     * Action for the current frame, produced by mapKeyCode; the numbers are listed above
     * handleKey.
     */
    private int action = 0;
    /**
     * Set by keyPressed and mapKeyCode, cleared by keyReleased and changeState; while it is true,
     * keyTimer counts frames.
     */
    public boolean keyHeld = false;
    private int keyTimer = 0;
    /**
     * Set for a single handleKey call so that action survives into the next frame, which is what
     * makes a held key repeat.
     */
    private boolean repeatAction = false;
    /**
     * Midlet.ERROR_SOFTKEY_CODE marks that the last pressed key has already been consumed.
     */
    private int lastKeyCode = -1;
    /**
     * Step counter reused by states 0, 7, 11 and 17; changeState sets loadMax and resets loadStep
     * when entering them.
     */
    private int loadMax;
    private int loadStep;
    private Image background = null;
    private Image stageCompleteImage = null;
    /**
     * Off-screen image 24 pixels larger than the game area each way, holding menu backgrounds and
     * soft key labels; state 11 releases it to free memory and initBuffer recreates it.
     */
    private Image backBuffer = null;
    private Graphics backGraphics;
    /**
     * currentState starts at -1 and nextState at 0, so the first frame moves into the loading
     * state; a nextState of -1 ends the program through state 7.
     */
    private int currentState = -1;
    private int nextState = 0;
    /**
     * Frames spent in the current state, reset on every transition.
     */
    private int stateTime = 0;

    /**
     * Loops the menu tune: when playback reaches its end while music is on and the current file is
     * the menu tune, a new SoundPlayer starts it again.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // loop the menu music
        if (musicEnabled && event == PlayerListener.END_OF_MEDIA && SoundPlayer.currentFile == "/menu.mid") {
            musicPlayer = new SoundPlayer();
            musicPlayer.play("/menu.mid", "audio/midi", 1);
            SoundPlayer.resume();
        }
    }

    /**
     * Allocates a fresh 3x10 grid with every stage uncleared; used whenever no saved progress can
     * be read.
     */
    private void initClearedStages() {
        stageCleared = new boolean[WORLDS_TOTAL][];
        for (int i = 0; i < WORLDS_TOTAL; i++) {
            stageCleared[i] = new boolean[LEVELS_PER_WORLD];
        }

        for (int i = 0; i < WORLDS_TOTAL; i++) {
            for (int j = 0; j < LEVELS_PER_WORLD; j++) {
                stageCleared[i][j] = false;
            }
        }
    }

    /**
     * Reads the cleared grid from record 1 of the store "tam", creating the store if needed.
     * Returns false, with an all-false grid, when the store is empty or any read fails; a failure
     * also shows an alert.
     */
    private boolean loadProgress() {
        boolean loaded = true;

        try {
            RecordStore store = RecordStore.openRecordStore("tam", true);

            if (store.getNumRecords() == 0) {
                loaded = false;
                initClearedStages();
            } else {
                try {
                    byte[] data = store.getRecord(1);

                    ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(data);
                    DataInputStream dataInputStream = new DataInputStream(arrayInputStream);

                    stageCleared = new boolean[WORLDS_TOTAL][];
                    for (int i = 0; i < WORLDS_TOTAL; i++) {
                        stageCleared[i] = new boolean[LEVELS_PER_WORLD];
                    }

                    // Booleans are read world by world, ten per world, in the same order
                    // saveProgress writes them.
                    for (int i = 0; i < WORLDS_TOTAL; i++) {
                        for (int j = 0; j < LEVELS_PER_WORLD; j++) {
                            stageCleared[i][j] = dataInputStream.readBoolean();
                        }
                    }

                    dataInputStream.close();
                } catch (Exception e) {
                    loaded = false;
                    initClearedStages();
                    TextFont.showAlert("RMS1  " + e);
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            loaded = false;
            initClearedStages();
            TextFont.showAlert("RMS2  " + e);
        }

        return loaded;
    }

    /**
     * Writes the 30 cleared flags, one byte each, as record 1 of "tam", adding the record when the
     * store is still empty so that later saves overwrite it. Called from the quit path of state 7
     * and from shutdown.
     */
    public final void saveProgress() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);

            for (int i = 0; i < WORLDS_TOTAL; i++) {
                for (int j = 0; j < LEVELS_PER_WORLD; j++) {
                    dataOutputStream.writeBoolean(stageCleared[i][j]);
                }
            }

            store = RecordStore.openRecordStore("tam", true);
            byte[] data = arrayOutputStream.toByteArray();

            // Record ids start at 1, so the first addRecord creates the record that setRecord and
            // loadProgress use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            TextFont.showAlert("RMS  " + e);
            // A failed add or overwrite must not leave the store open.
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Called as the MIDlet is destroyed: keeps the cleared stages and stops and releases the music.
     */
    public final void shutdown() {
        saveProgress();
        SoundPlayer.stop();
        SoundPlayer.release();
    }

    /**
     * Only switches to full-screen mode. Sizes, resources and state are set up later by the frame
     * loop, and until then paint draws nothing because currentState is -1.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        repaint();
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Limits value to the range min to max, testing max first.
     */
    private static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Draws the screen for currentState inside the game area. List drawing slides currentY, and
     * map drawing also advances the pickup, unlock, exit and sparkle animations, so those run at
     * the paint rate.
     */
    public final void paint(Graphics graphics) {
        // Example: a 240x400 canvas gives offsets 0 and 40, so the game area is drawn 40 pixels
        // down and the bands above and below are blacked out at the end.
        if (GAME_WIDTH != CANVAS_WIDTH || GAME_HEIGHT != CANVAS_HEIGHT) {
            graphics.translate((CANVAS_WIDTH - GAME_WIDTH) / 2, (CANVAS_HEIGHT - GAME_HEIGHT) / 2);
        }

        switch (currentState) {
            case 0: {
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);

                int dx = (GAME_WIDTH - background.getWidth()) / 2;
                int dy = (GAME_HEIGHT - background.getHeight()) / 2;

                // fade in while loading, fade out afterwards
                int opacity = 0;
                // With loadMax 15, loadStep 6 gives 40 percent and opacity 80, and loadStep 8
                // gives 53 percent, clamped to 100. From step 15 on the fade-out uses 150 minus
                // percent: step 15 gives 50, and step 21 gives 140 percent, so 10.
                int percent = loadStep * 100 / loadMax;
                if (loadStep < loadMax) {
                    opacity = clamp(percent * 2, 0, 100);
                }
                if (loadStep >= loadMax) {
                    opacity = clamp(150 - percent, 0, 100);
                }

                // Three filled rectangles at fixed offsets from the image corner are tinted by the
                // opacity, and the image is then drawn over them.
                graphics.setColor(255 * opacity / 100, 255 * opacity / 100, 255 * opacity / 100);
                graphics.fillRect(dx + 0, dy + 4, 114, 29);
                graphics.setColor(127 * opacity / 100, 127 * opacity / 100, 127 * opacity / 100);
                graphics.fillRect(dx + 3, dy + 36, 108, 5);
                graphics.setColor(0 * opacity / 100, 149 * opacity / 100, 227 * opacity / 100);
                graphics.fillRect(dx + 47, dy + 0, 33, 32);
                graphics.drawImage(background, dx, dy, 0);

                drawProgressBar(graphics);
                break;
            }

            case 4: {
                // Three lines, text ids 29 to 31, centred horizontally in the list area, and
                // vertically too when their 42 pixels fit.
                int left = GAME_WIDTH - LIST_WIDTH;
                int listHeight = LIST_HEIGHT;
                graphics.drawImage(backBuffer, 0, 0, 0);
                int top = GAME_HEIGHT - listHeight - 14;
                int listWidth = LIST_WIDTH;
                int y = top;
                if (42 < listHeight) {
                    y += (listHeight - 42) / 2;
                }
                for (int i = 0; i < 3; i++) {
                    int textId = i + 29;
                    TextFont.drawString(graphics, left + (listWidth - TextFont.stringWidth(textId, 0)) / 2, y, textId, 0);
                    y += 14;
                    if (y >= top + listHeight) {
                        break;
                    }
                }
                break;
            }

            case 5:
            case 18: {
                // Text box centred in the game area; the scroll text is painted inside it with a
                // small inset, its top moved down by a further 3 pixels.
                int width = textBoxImage.getWidth();
                int height = textBoxImage.getHeight();
                int x = (GAME_WIDTH - width) / 2;
                int y = (GAME_HEIGHT - height) / 2;
                graphics.drawImage(textBoxImage, x, y, 0);
                y += 3;
                scrollText.paint(x + 3, y + 3, x + 3 + width - 6, height - 6, graphics);
                drawSoftButtons(graphics, 37, -1);
                break;
            }

            case 6: {
                // Credits: 26 lines, text ids 3 to 28, start one area height below the top and
                // move up with creditsOffset. Lines fully above the area are skipped, the loop
                // stops at the first line below it, and the text is drawn without a clip.
                int left = GAME_WIDTH - LIST_WIDTH;
                int areaHeight = LIST_HEIGHT - 11;
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                graphics.drawImage(backBuffer, 0, 0, 0);
                int top = GAME_HEIGHT - areaHeight - 14;
                int listWidth = LIST_WIDTH;
                int y = top + areaHeight;
                for (int i = 0; i < 26; i++) {
                    if (y + creditsOffset + 14 >= top) {
                        if (y + creditsOffset >= top + areaHeight) {
                            break;
                        }
                        int textId = i + 3;
                        int textWidth = TextFont.stringWidth(textId, 0);
                        int x = left + (listWidth - textWidth) / 2;
                        // A line that would cross the right edge from its centred position is
                        // pushed left so it ends one pixel before the edge.
                        if (x + textWidth > GAME_WIDTH - 1) {
                            x = GAME_WIDTH - textWidth - 1;
                        }
                        TextFont.drawString(graphics, x, y + creditsOffset, textId, 0);
                    }
                    y += 14;
                }
                // restore the background above and below the scrolling area
                graphics.setClip(left - 35, top - 30, listWidth + 35, 30);
                graphics.drawImage(backBuffer, 0, 0, 0);
                graphics.setClip(left - 35, top + areaHeight, listWidth + 35, GAME_HEIGHT - top - areaHeight);
                graphics.drawImage(backBuffer, 0, 0, 0);
                break;
            }

            case 7: {
                // Nothing is drawn without siteUrl; changeState quits in that case.
                if (siteUrl == null) {
                    break;
                }
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                // Only the part after the last '/' is shown; a value without '/' is shown whole.
                String text = siteUrl.lastIndexOf('/') == -1 ? siteUrl : siteUrl.substring(siteUrl.lastIndexOf('/') + 1);
                TextFont.drawString(graphics, (GAME_WIDTH - TextFont.textWidth(text, 1)) / 2, (GAME_HEIGHT - 11) / 2, text, 1);
                break;
            }

            case 9:
            case 20:
                graphics.drawImage(backBuffer, 0, 0, 0);
                drawList(graphics);
                break;

            case 10: {
                drawMap(graphics);
                // Arrows go around the selected target, or around the cursor cell when nothing is
                // selected yet; drawTargetArrows also updates that selection.
                if (targetCol == -1 && targetRow == -1) {
                    drawTargetArrows(graphics, cursorCol, cursorRow);
                } else {
                    drawTargetArrows(graphics, targetCol, targetRow);
                }
                graphics.setClip(0, 0, GAME_WIDTH, viewHeight);
                // The cursor sits 12 pixels below the cell top to line up with the tile face, and
                // one 24x24 column of its image is shown.
                int x = tileX(cursorCol);
                int y = tileY(cursorRow) + 12;
                graphics.setClip(x, y, 24, 24);
                graphics.drawImage(cursorImage, x - cursorFrame * 24, y, 0);
                // The left soft label appears only on the first level of the first world, where
                // the left soft key starts the scripted walk.
                drawSoftButtons(graphics, (worldIndex == 0 && levelIndex == 0) ? 41 : -1, 34);
                drawCollected(graphics);
                break;
            }

            case 11:
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                graphics.drawImage(mapInfoImage, (GAME_WIDTH - mapInfoImage.getWidth()) / 2, (GAME_HEIGHT - mapInfoImage.getHeight()) / 2, 0);
                drawProgressBar(graphics);
                break;

            case 12:
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                drawMap(graphics);
                drawSoftButtons(graphics, -1, -1);
                break;

            case 13:
                drawMap(graphics);
                drawSoftButtons(graphics, -1, 37);
                break;

            case 14: {
                // Two lines, text ids 69 and 70, centred in the image below its 20-pixel top and
                // 12 pixels apart.
                int x = (GAME_WIDTH - scoreImage.getWidth()) / 2;
                int y = (GAME_HEIGHT - scoreImage.getHeight()) / 2;
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                graphics.drawImage(scoreImage, x, y, 0);
                int textX = (GAME_WIDTH - TextFont.stringWidth(69, 0)) / 2;
                int textY = y + 20 + (scoreImage.getHeight() - 20 - 24) / 2;
                TextFont.drawString(graphics, textX, textY, 69, 0);
                textX = (GAME_WIDTH - TextFont.stringWidth(70, 0)) / 2;
                textY += 12;
                TextFont.drawString(graphics, textX, textY, 70, 0);
                drawSoftButtons(graphics, -1, 43);
                break;
            }

            case 15:
                graphics.drawImage(backBuffer, 0, 0, 0);
                drawLevelMenu(graphics);
                drawSoftButtons(graphics, 39, 37);
                break;

            case 16:
                drawSoftButtons(graphics, 39, 37);
                drawDialogList(graphics);
                break;

            case 17:
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                // The black clear happens only at step 0, so later logo positions are drawn over
                // earlier frames.
                if (loadStep == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                }
                if (loadStep < 26) {
                    // During the first 26 steps the logo moves by the table offsets: each stepX
                    // unit moves it 10 pixels right and 5 up, and each stepY unit moves it 10
                    // pixels down.
                    byte stepX = splashStepX[loadStep];
                    byte stepY = splashStepY[loadStep];
                    int x = (GAME_WIDTH - 80) / 2 - 20;
                    int y = (GAME_HEIGHT - 45) / 2 - 15;
                    int logoX = x + stepX * 20 / 2;
                    graphics.drawImage(splashScreenLogo, logoX, y - stepX * 5 + stepY * 10, 0);
                }
                if (loadStep > 35) {
                    // After step 35 the second image appears, centred, with its top as far above
                    // the bottom edge as its left edge is from the side.
                    int x = (GAME_WIDTH - splashScreenText.getWidth()) / 2;
                    int y = GAME_HEIGHT - x;
                    graphics.drawImage(splashScreenText, x, y, 0);
                }
                break;

            case 19: {
                drawMap(graphics);
                // Same as state 10 except for the soft labels: only the right soft key, which ends
                // the walk, is labelled.
                if (targetCol == -1 && targetRow == -1) {
                    drawTargetArrows(graphics, cursorCol, cursorRow);
                } else {
                    drawTargetArrows(graphics, targetCol, targetRow);
                }
                graphics.setClip(0, 0, GAME_WIDTH, viewHeight);
                int x = tileX(cursorCol);
                int y = tileY(cursorRow) + 12;
                graphics.setClip(x, y, 24, 24);
                graphics.drawImage(cursorImage, x - cursorFrame * 24, y, 0);
                drawSoftButtons(graphics, -1, 42);
                drawCollected(graphics);
                break;
            }

            case 21:
                graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                TextFont.drawString(graphics, (GAME_WIDTH - TextFont.stringWidth(32, 0)) / 2, GAME_HEIGHT - 14 - 30, 32, 0);
                drawSoftButtons(graphics, 36, 35);
                break;

            case 22:
                // When opened from the pause dialog, the help list is drawn as a dialog over
                // whatever the screen already shows; otherwise it is drawn over the menu backdrop.
                if (fromPauseMenu) {
                    drawDialogList(graphics);
                } else {
                    graphics.drawImage(backBuffer, 0, 0, 0);
                    drawList(graphics);
                }
                drawSoftButtons(graphics, 39, 37);
                break;

            case 23:
                drawMap(graphics);
                drawSoftButtons(graphics, -1, -1);
                break;

            default:
                break;
        }

        // Undo the centring offset and black out the four margins, so nothing drawn outside the
        // game area stays visible.
        if (GAME_WIDTH != CANVAS_WIDTH || GAME_HEIGHT != CANVAS_HEIGHT) {
            final int offsetX = (CANVAS_WIDTH - GAME_WIDTH) / 2;
            final int offsetY = (CANVAS_HEIGHT - GAME_HEIGHT) / 2;

            graphics.translate(-offsetX, -offsetY);

            graphics.setClip(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            graphics.setColor(0);
            graphics.fillRect(0, 0, offsetX, CANVAS_HEIGHT);
            graphics.fillRect(CANVAS_WIDTH - offsetX, 0, offsetX, CANVAS_HEIGHT);
            graphics.fillRect(0, 0, CANVAS_WIDTH, offsetY);
            graphics.fillRect(0, CANVAS_HEIGHT - offsetY, CANVAS_WIDTH, offsetY);
        }
    }

    /**
     * Draws the level select screen: the header image, a seven-row window of the selected world's
     * levels with cleared marks, the world bar with arrows and names, and a frame around the
     * world's square in the header. The list area is 99 pixels, seven rows of 14.
     */
    private void drawLevelMenu(Graphics graphics) {
        int length = menus[currentMenu].length;
        graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        int margin = (GAME_WIDTH - menuHeader.getWidth()) / 2;
        graphics.drawImage(menuHeader, margin, margin, 0);

        int left = margin;
        int top = GAME_HEIGHT - 99 - 14;
        int areaWidth = GAME_WIDTH - left * 2;
        int selectionX = margin + 2;
        int selectionWidth = areaWidth - 4;
        int y = top;
        // Fewer than seven rows would be centred in the area; the ten level rows take 140 pixels,
        // so they start at the top.
        if (length * 14 < 99) {
            y += (99 - length * 14) / 2;
        }

        // slide the selection frame towards the selected line
        if (currentY == 0) {
            currentY = y + 14 * (selected - selectedTop) - 1;
        }
        // The frame moves half the remaining distance each frame, at least one pixel: from 140
        // toward 150 it goes 145, 147, 148, 149, 150, because steps of size 1 are raised to 2
        // before halving.
        int step = y + 14 * (selected - selectedTop) - 1 - currentY;
        if (step > -2 && step < 0) {
            step = -2;
        }
        if (step < 2 && step > 0) {
            step = 2;
        }
        currentY += step / 2;

        graphics.setClip(selectionX, currentY, selectionWidth, 14);
        graphics.setColor(0);
        graphics.fillRect(selectionX, currentY, selectionWidth, 14);

        // Rows selectedTop to selectedTop + 6; menu 1 has ten rows, so selectedTop ranges from 0
        // to 3.
        for (int i = selectedTop; i < selectedTop + 7; i++) {
            int textId = menus[currentMenu][i];
            int x = left + (areaWidth - TextFont.stringWidth(textId, 0)) / 2;
            TextFont.drawString(graphics, x, y, textId, 0);
            graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
            // Checkmark for cleared levels of the displayed world, drawn left of the centred name.
            if (stageCleared[worldSelect][i]) {
                graphics.drawImage(stageCompleteImage, x - 14, y - 1 + (14 - stageCompleteImage.getHeight()) / 2, 0);
            }
            y += 14;
            if (y >= top + 99 || y >= top + 99 + 14) {
                break;
            }
        }

        graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        graphics.setColor(16777215);
        graphics.drawRect(selectionX, currentY, selectionWidth - 1, 13);

        // world selector bar
        graphics.setColor(16777215);
        // Bar of 31 pixels centred between the header and the list; each arrow image is clipped to
        // a single 12x24 column.
        int barY = margin + menuHeader.getHeight() + (top - (margin + menuHeader.getHeight()) - 31) / 2;
        graphics.drawLine(0, barY, GAME_WIDTH, barY);
        graphics.drawLine(0, barY + 31, GAME_WIDTH, barY + 31);
        graphics.setClip(1, barY + 4, 12, 24);
        graphics.drawImage(arrowLeftImage, -23, barY + 4, 0);
        graphics.setClip(GAME_WIDTH - 12 - 1, barY + 4, 12, 24);
        graphics.drawImage(arrowRightImage, GAME_WIDTH - 12 - 1 - 24, barY + 4, 0);
        // Each world has two text ids, 71 + 2w above and 72 + 2w below, so world 2 uses 75 and 76.
        TextFont.drawString(graphics, (GAME_WIDTH - TextFont.stringWidth(71 + worldSelect * 2, 0)) / 2, barY + 2, 71 + worldSelect * 2, 0);
        TextFont.drawString(graphics, (GAME_WIDTH - TextFont.stringWidth(72 + worldSelect * 2, 0)) / 2, barY + 31 - 8 - 5, 72 + worldSelect * 2, 0);

        // frame around the selected world in the header
        int size = menuHeader.getHeight();
        // The frame is placed as if the header held three squares of its own height, spaced size +
        // 1 apart and centred; world w is framed at boxX + w * (size + 1).
        int boxX = left + (menuHeader.getWidth() - 4 - menuHeader.getHeight() * 3) / 2;
        int boxY = left;
        graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        graphics.setColor(16777215);
        graphics.drawRect(boxX + worldSelect * (size + 1), boxY, size, size);
    }

    /**
     * Draws the current menu right-aligned in the LIST_WIDTH area above the soft key strip, with a
     * black selection bar under the text and a white frame over it, using the same halving slide
     * as drawLevelMenu.
     */
    private void drawList(Graphics graphics) {
        int length = menus[currentMenu].length;
        int left = GAME_WIDTH - LIST_WIDTH;
        int listHeight = LIST_HEIGHT;
        int top = GAME_HEIGHT - listHeight - 14;
        int listWidth = LIST_WIDTH;
        // The selection bar is inset 8 pixels from both sides of the list area.
        int selectionX = GAME_WIDTH - LIST_WIDTH + 8;
        int selectionWidth = listWidth - 16;
        int y = top;
        // The main menu's five rows take 70 pixels; with LIST_HEIGHT 122 they start (122 - 70) / 2
        // = 26 pixels below the top.
        if (length * 14 < listHeight) {
            y += (listHeight - length * 14) / 2;
        }

        if (currentY == 0) {
            currentY = y + 14 * selected - 1;
        }
        int step = y + 14 * selected - 1 - currentY;
        if (step > -2 && step < 0) {
            step = -2;
        }
        if (step < 2 && step > 0) {
            step = 2;
        }
        currentY += step / 2;

        graphics.setClip(selectionX, currentY, selectionWidth, 14);
        graphics.setColor(0);
        graphics.fillRect(selectionX, currentY, selectionWidth, 14);

        for (int i = 0; i < length; i++) {
            int textId = menus[currentMenu][i];
            TextFont.drawString(graphics, left + (listWidth - TextFont.stringWidth(textId, 0)) / 2, y, textId, 0);
            y += 14;
            if (y >= top + listHeight || y >= top + listHeight + 14) {
                break;
            }
        }

        graphics.setClip(selectionX, currentY, selectionWidth, 14);
        graphics.setColor(16777215);
        graphics.drawRect(selectionX, currentY, selectionWidth - 1, 13);
    }

    /**
     * Draws the current menu inside the centred dialog image. Rows start 15 pixels below its top;
     * the centring assumes 12 pixels per row, but rows are drawn 14 apart. The selection slides as
     * in the other lists.
     */
    private void drawDialogList(Graphics graphics) {
        int length = menus[currentMenu].length;
        int x = (GAME_WIDTH - dialogListImage.getWidth()) / 2;
        int height = dialogListImage.getHeight();
        int y = (GAME_HEIGHT - dialogListImage.getHeight()) / 2;
        int width = dialogListImage.getWidth();
        int selectionX = (GAME_WIDTH - width) / 2 + 4;
        int selectionWidth = width - 8;
        int textY = y + 15 + (height - 15 - 12 * length) / 2;

        graphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        graphics.drawImage(dialogListImage, x, y, 0);

        if (currentY == 0) {
            currentY = textY + 14 * selected - 1;
        }
        int step = textY + 14 * selected - 1 - currentY;
        if (step > -2 && step < 0) {
            step = -2;
        }
        if (step < 2 && step > 0) {
            step = 2;
        }
        currentY += step / 2;

        graphics.setClip(selectionX, currentY, selectionWidth, 14);
        graphics.setColor(0);
        graphics.fillRect(selectionX, currentY, selectionWidth, 14);

        for (int i = 0; i < length; i++) {
            int textId = menus[currentMenu][i];
            TextFont.drawString(graphics, x + (width - TextFont.stringWidth(textId, 0)) / 2, textY, textId, 0);
            textY += 14;
            if (textY >= y + height || textY >= y + height + 14) {
                break;
            }
        }

        graphics.setClip(selectionX, currentY, selectionWidth, 14);
        graphics.setColor(16777215);
        graphics.drawRect(selectionX, currentY, selectionWidth - 1, 13);
    }

    /**
     * Clearing action here stops a held repeat at once, since a repeat keeps action alive from
     * frame to frame.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        keyTimer = 0;
        action = 0;
    }

    /**
     * Only records the code; the frame loop maps and applies it in handleKey, so input changes
     * state on the same thread as the updates.
     */
    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        keyHeld = true;
    }

    // actions: 1 up, 2 right, 3 down, 4 left, 5 left soft, 6 right soft, 9 fire,
    // 10 key 0, 11/13/17/19 diagonals
    private void handleKey(int keyCode) {
        // A consumed key (Midlet.ERROR_SOFTKEY_CODE) leaves action as it is: normally 0, or
        // lastAction during a held repeat.
        mapKeyCode(keyCode);

        // Each state reads action and at most sets nextState; the transition itself happens in
        // changeState later in the same frame.
        switch (currentState) {
            // State 4: left soft or fire goes to the closing screen (state 7), and right soft goes
            // back to the main menu.
            case 4:
                switch (action) {
                    case 5:
                    case 9:
                        nextState = 7;
                        break;
                    case 6:
                        nextState = 9;
                        break;
                    default:
                        break;
                }
                break;

            // Help text: up and down scroll, and any soft key or fire returns to the help list.
            case 5:
                switch (action) {
                    case 1:
                        scrollText.scrollUp();
                        break;
                    case 3:
                        scrollText.scrollDown();
                        break;
                    case 5:
                    case 6:
                    case 9:
                        nextState = 22;
                        break;
                    default:
                        break;
                }
                // After more than nine frames of holding, the last action is kept for the next
                // frame, so scrolling repeats every frame until the key is released.
                if (keyTimer > 9) {
                    repeatAction = true;
                    action = lastAction;
                }
                break;

            case 6:
                switch (action) {
                    case 5:
                    case 6:
                    case 9:
                        nextState = 9;
                        break;
                    default:
                        break;
                }
                break;

            // State 7: a key skips the rest of the closing screen, saving before quitting.
            case 7:
                switch (action) {
                    case 5:
                    case 6:
                    case 9:
                        saveProgress();
                        nextState = -1;
                        break;
                    default:
                        break;
                }
                break;

            // Main menu: up and down wrap around; rows 0 to 4 open level select, help, options,
            // credits and state 4.
            case 9:
                switch (action) {
                    case 1:
                        if (selected > 0) {
                            selected--;
                        } else {
                            selected = menus[currentMenu].length - 1;
                        }
                        break;
                    case 3:
                        if (selected < menus[currentMenu].length - 1) {
                            selected++;
                        } else {
                            selected = 0;
                        }
                        break;
                    case 5:
                    case 9:
                        switch (selected) {
                            case 0:
                                nextState = 15;
                                break;
                            case 1:
                                nextState = 22;
                                break;
                            case 2:
                                nextState = 20;
                                break;
                            case 3:
                                nextState = 6;
                                break;
                            case 4:
                                nextState = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Play: arrows and the diagonal keys move the cursor, fire interacts, key 0 brings the
            // cursor back to the hero, and right soft pauses.
            case 10: {
                byte oldCol = cursorCol;
                byte oldRow = cursorRow;

                switch (action) {
                    case 1:
                        cursorRow--;
                        break;
                    case 2:
                        cursorCol++;
                        break;
                    case 3:
                        cursorRow++;
                        break;
                    case 4:
                        cursorCol--;
                        break;
                    // Left soft starts the scripted walk, but only on the first level of the first
                    // world.
                    case 5:
                        if (worldIndex == 0 && levelIndex == 0) {
                            resetHeroToStart();
                            nextState = 19;
                        }
                        break;
                    case 6:
                        nextState = 16;
                        break;
                    case 9:
                        interact();
                        break;
                    case 10:
                        cursorCol = heroCol;
                        cursorRow = heroRow;
                        break;
                    case 11:
                        cursorCol--;
                        cursorRow--;
                        break;
                    case 13:
                        cursorCol++;
                        cursorRow--;
                        break;
                    case 17:
                        cursorCol--;
                        cursorRow++;
                        break;
                    case 19:
                        cursorCol++;
                        cursorRow++;
                        break;
                    default:
                        break;
                }

                // Any action clamps the cursor to the map, so pressing toward an edge leaves it in
                // place.
                if (action != 0) {
                    if (cursorCol < 0) {
                        cursorCol = 0;
                    }
                    if (cursorRow < 0) {
                        cursorRow = 0;
                    }
                    if (cursorCol > mapWidth - 1) {
                        cursorCol = (byte) (mapWidth - 1);
                    }
                    if (cursorRow > mapHeight - 1) {
                        cursorRow = (byte) (mapHeight - 1);
                    }

                    // Every action except fire restarts the cursor at frame 0, or at frame 1 over
                    // an empty cell or tile 8; fire leaves the blink started by interact alone.
                    if (action != 9) {
                        cursorFrame = 0;
                        cursorTimer = 0;
                        blinkToNormal = false;

                        if (tileInfo[cursorCol][cursorRow][0] == -1 || tileInfo[cursorCol][cursorRow][0] == 255
                                || tileInfo[cursorCol][cursorRow][0] == 8) {
                            cursorFrame = 1;
                        }
                    }
                }

                // Moving the cursor restarts the arrow timing used by drawTargetArrows.
                if (cursorCol != oldCol || cursorRow != oldRow) {
                    arrowTimer = 0;
                }

                if (keyTimer > 9) {
                    repeatAction = true;
                    action = lastAction;
                }
                break;
            }

            // Level complete screen: any soft key or fire continues without waiting for the
            // 100-frame timeout.
            case 14:
                switch (action) {
                    case 5:
                    case 6:
                    case 9:
                        completeLevel();
                        break;
                    default:
                        break;
                }
                break;

            // Level select: up and down move within a seven-row window, and left and right change
            // the world.
            case 15:
                switch (action) {
                    case 1:
                        if (selected > 0) {
                            selected--;
                            if (selected - selectedTop < 0) {
                                selectedTop--;
                            }
                        } else {
                            // Wrapping from the first row to the last also scrolls the window to
                            // its end: with ten rows, selectedTop becomes 3.
                            selected = menus[currentMenu].length - 1;
                            selectedTop = menus[currentMenu].length - 7;
                        }
                        break;
                    case 2:
                        // Changing the world repaints the back buffer at once with that world's
                        // backdrop, then drops the image reference.
                        worldSelect++;
                        if (worldSelect > 2) {
                            worldSelect = 0;
                        }

                        backGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                        backGraphics.setColor(0);
                        backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);

                        background = TextFont.loadImage("/b" + worldSelect);
                        backGraphics.drawImage(background, (GAME_WIDTH - background.getWidth()) / 2, (GAME_HEIGHT - background.getHeight()) / 2, 0);

                        background = null;
                        break;
                    case 3:
                        if (selected < menus[currentMenu].length - 1) {
                            selected++;
                            // Scroll the window when the selection would move past its seventh
                            // row.
                            if (selected - selectedTop >= 7) {
                                selectedTop++;
                            }
                            if (selectedTop > menus[currentMenu].length - 7) {
                                selectedTop = menus[currentMenu].length - 7;
                            }
                        } else {
                            // Moving down from the last row wraps to the first and resets the
                            // window.
                            selected = 0;
                            selectedTop = 0;
                        }
                        break;
                    case 4:
                        worldSelect--;
                        if (worldSelect < 0) {
                            worldSelect = 2;
                        }

                        backGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                        backGraphics.setColor(0);
                        backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);

                        background = TextFont.loadImage("/b" + worldSelect);
                        backGraphics.drawImage(background, (GAME_WIDTH - background.getWidth()) / 2, (GAME_HEIGHT - background.getHeight()) / 2, 0);

                        background = null;
                        break;
                    case 5:
                    case 9:
                        // Fire or left soft loads the chosen level of the shown world.
                        levelIndex = selected;
                        worldIndex = worldSelect;
                        nextState = 11;
                        break;
                    case 6:
                        nextState = 9;
                        break;
                    default:
                        break;
                }
                break;

            // Pause dialog: the rows resume, restart the level, open help, or go to the main menu.
            case 16:
                switch (action) {
                    case 1:
                        if (selected > 0) {
                            selected--;
                        } else {
                            selected = menus[currentMenu].length - 1;
                        }
                        break;
                    case 3:
                        if (selected < menus[currentMenu].length - 1) {
                            selected++;
                        } else {
                            selected = 0;
                        }
                        break;
                    case 5:
                    case 9:
                        switch (selected) {
                            case 0:
                                nextState = 10;
                                break;
                            case 1:
                                nextState = 11;
                                break;
                            case 2:
                                nextState = 22;
                                break;
                            case 3:
                                // The back buffer was released when the level loaded, so it is
                                // recreated before the menu draws into it.
                                initBuffer();
                                nextState = 9;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        nextState = 10;
                        break;
                    default:
                        break;
                }
                break;

            // Splash: a soft key or fire skips ahead to the sound question.
            case 17:
                switch (action) {
                    case 5:
                    case 6:
                    case 9:
                        nextState = 21;
                        break;
                    default:
                        break;
                }
                break;

            case 18:
                switch (action) {
                    case 1:
                        scrollText.scrollUp();
                        break;
                    case 3:
                        scrollText.scrollDown();
                        break;
                    case 5:
                    case 6:
                    case 9:
                        nextState = 10;
                        // Closing hint 0 continues with the exit preview instead of returning to
                        // play.
                        if (messageIndex == 0) {
                            nextState = 23;
                        }
                        break;
                    default:
                        break;
                }
                if (keyTimer > 9) {
                    repeatAction = true;
                    action = lastAction;
                }
                break;

            // Scripted walk: only the right soft key does anything, and it ends the walk.
            case 19:
                switch (action) {
                    case 6:
                        autoWalking = false;
                        nextState = 10;
                        break;
                    default:
                        break;
                }
                break;

            // Options: rows 0 and 1 toggle music and vibration, and right soft returns to the main
            // menu.
            case 20:
                switch (action) {
                    case 1:
                        if (selected > 0) {
                            selected--;
                        } else {
                            selected = menus[currentMenu].length - 1;
                        }
                        break;
                    case 3:
                        if (selected < menus[currentMenu].length - 1) {
                            selected++;
                        } else {
                            selected = 0;
                        }
                        break;
                    case 5:
                    case 9:
                        switch (selected) {
                            case 0:
                                // The label is switched before the flag flips, so it matches the
                                // new setting: 52 and 54 are shown while a setting is enabled, 53
                                // and 55 while it is disabled.
                                if (musicEnabled) {
                                    menus[currentMenu][0] = 53;
                                } else {
                                    menus[currentMenu][0] = 52;
                                }

                                musicEnabled = !musicEnabled;

                                if (musicEnabled) {
                                    musicPlayer = new SoundPlayer();
                                    musicPlayer.play("/menu.mid", "audio/midi", 1);
                                    SoundPlayer.resume();
                                    break;
                                }
                                if (musicPlayer != null) {
                                    SoundPlayer.stop();
                                    SoundPlayer.release();
                                    // Clearing SoundPlayer.player and musicPlayer after the
                                    // release means the next start builds a fresh player.
                                    SoundPlayer.player = null;
                                    musicPlayer = null;
                                }
                                break;
                            case 1:
                                if (vibroEnabled) {
                                    menus[currentMenu][1] = 55;
                                } else {
                                    menus[currentMenu][1] = 54;
                                }

                                vibroEnabled = !vibroEnabled;
                                if (vibroEnabled) {
                                    // A short vibration confirms that vibration was switched back
                                    // on.
                                    Midlet.vibrate(VIBRO_DURATION);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        nextState = 9;
                        break;
                    default:
                        break;
                }
                break;

            // Sound question: left soft or fire turns music on, and right soft leaves it off;
            // entering the main menu from here starts the tune when music is on.
            case 21:
                switch (action) {
                    case 5:
                    case 9:
                        musicEnabled = true;
                        nextState = 9;
                        break;
                    case 6:
                        musicEnabled = false;
                        nextState = 9;
                        break;
                    default:
                        break;
                }
                break;

            // Help topics: rows 0 to 2 open their text, and right soft returns to the pause dialog
            // or the main menu, depending on where the list was opened.
            case 22:
                switch (action) {
                    case 1:
                        if (selected > 0) {
                            selected--;
                        } else {
                            selected = menus[currentMenu].length - 1;
                        }
                        break;
                    case 3:
                        if (selected < menus[currentMenu].length - 1) {
                            selected++;
                        } else {
                            selected = 0;
                        }
                        break;
                    case 5:
                    case 9:
                        switch (selected) {
                            case 0:
                            case 1:
                            case 2:
                                helpTopic = selected;
                                nextState = 5;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        nextState = fromPauseMenu ? 16 : 9;
                        break;
                    default:
                        break;
                }
                break;

            // Exit preview: any key cuts it short.
            case 23:
                if (action != 0) {
                    nextState = 10;
                }
                break;

            default:
                break;
        }

        // Remember the action so that a long hold can replay it.
        if (action != 0) {
            lastAction = action;
        }

        // keyTimer counts frames of holding; the repeat checks in states 5, 10 and 18 compare it
        // with 9.
        if (keyHeld) {
            keyTimer++;
        } else {
            keyTimer = 0;
        }

        // Unless a repeat was requested this frame, the action is used only once.
        if (!repeatAction) {
            action = 0;
        }

        repeatAction = false;
    }

    /**
     * Handles fire during play. With no push armed, it either opens a lock under the cursor with a
     * held key of the same colour, or sends the hero toward the cursor; with a push armed, it
     * starts the push animation. It ends by turning a marked cursor into a blink.
     */
    private void interact() {
        if (pushDir == -1) {
            // open a lock with a matching key
            byte lockId = getLock(cursorCol, cursorRow);
            boolean unlocked = false;

            // The first held key whose colour matches the lock is used and removed by shifting the
            // later keys left: keys 0, 2, 1 using index 1 leave 0, 1 with keyCount 2.
            for (int i = 0; i < keyCount; i++) {
                if (lockId == -1 || keys[i] != lockId) {
                    continue;
                }
                unlocking = true;
                // unlockingTile starts the animation in drawItems, which clears the lock bits when
                // the animation finishes.
                unlockingTile = cursorCol * 30 + cursorRow;
                unlocked = true;
                keyCount--;

                for (int j = i; j < keyCount; j++) {
                    keys[j] = keys[j + 1];
                }
                break;
            }

            if (unlocked) {
                return;
            }

            stopAfterStep = false;

            // Fire while the hero is mid-step only asks it to stop at the next cell; that press
            // does not pick a new route.
            if (nextCol != heroCol || nextRow != heroRow) {
                stopAfterStep = true;
                return;
            }

            resetDistances();

            // 127 marks a blocked cursor cell; then no path is searched and the hero stays.
            if (distanceMap[cursorCol][cursorRow] != 127) {
                findPath();
                chooseNextStep();

                // chooseNextStep keeps the hero in place when the flood never reached it, so
                // standing still while not on the cursor cell means the cell is unreachable; the
                // cursor then blinks and settles back to frame 0.
                if (heroCol == nextCol && heroRow == nextRow && (heroCol != cursorCol || heroRow != cursorRow)) {
                    cursorFrame = 1;
                    blinkToNormal = true;
                }
            }
        } else {
            // pushDir was set by drawTargetArrows during the last paint, when the cursor stood
            // beside a selected tile.
            nextState = 12;
        }

        // Frame 1 becomes blinking frame 2, which updateState alternates with frame 3.
        if (cursorFrame == 1) {
            cursorFrame = 2;
            cursorTimer = 0;
        }
    }

    /**
     * Maps a key code to an action and marks it held. -6/-7 are the soft keys. Key codes equal to
     * the Canvas UP, LEFT, RIGHT, DOWN and FIRE values also count. Any other code falls back to
     * getGameAction.
     */
    private void mapKeyCode(int keyCode) {
        if (keyCode == Midlet.ERROR_SOFTKEY_CODE) {
            return;
        }

        // Marking the code consumed makes each press act in exactly one frame; later frames see
        // ERROR_SOFTKEY_CODE until the next keyPressed.
        lastKeyCode = Midlet.ERROR_SOFTKEY_CODE;

        switch (keyCode) {
            case -7:
                action = 6;
                keyHeld = true;
                return;
            case -6:
                action = 5;
                keyHeld = true;
                return;
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                action = 1;
                keyHeld = true;
                return;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                action = 4;
                keyHeld = true;
                return;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                action = 2;
                keyHeld = true;
                return;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                action = 3;
                keyHeld = true;
                return;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                action = 9;
                keyHeld = true;
                return;
            case Canvas.KEY_POUND:
                action = 6;
                keyHeld = true;
                return;
            case Canvas.KEY_STAR:
                action = 5;
                keyHeld = true;
                return;
            case Canvas.KEY_NUM0:
                action = 10;
                keyHeld = true;
                return;
            case Canvas.KEY_NUM1:
                action = 11;
                keyHeld = true;
                return;
            case Canvas.KEY_NUM3:
                action = 13;
                keyHeld = true;
                return;
            case Canvas.KEY_NUM7:
                action = 17;
                keyHeld = true;
                return;
            case Canvas.KEY_NUM9:
                action = 19;
                keyHeld = true;
                return;
            default:
                try {
                    // getGameAction maps device-specific keys; an unknown code can throw
                    // IllegalArgumentException, which is caught and leaves action unchanged.
                    switch (getGameAction(keyCode)) {
                        case Canvas.UP:
                            action = 1;
                            keyHeld = true;
                            return;
                        case Canvas.LEFT:
                            action = 4;
                            keyHeld = true;
                            return;
                        case Canvas.RIGHT:
                            action = 2;
                            keyHeld = true;
                            return;
                        case Canvas.DOWN:
                            action = 3;
                            keyHeld = true;
                            return;
                        case Canvas.FIRE:
                            action = 9;
                            keyHeld = true;
                            return;
                        default:
                            action = 0;
                            keyHeld = false;
                            break;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
        }
    }

    /**
     * One frame: request a repaint, apply input, advance the state, switch state if one was
     * requested, sleep frameDelay, then queue this method again with callSerially. Frames thus run
     * on the display's event thread one after another for as long as Midlet.instance is non-null.
     */
    public final void run() {
        // repaint only schedules paint, which draws whatever state the rest of this frame leaves
        // behind.
        repaint();

        handleKey(lastKeyCode);
        updateState();

        stateTime++;

        // changeState runs after both input and update, so a transition requested by either one is
        // carried out in the same frame.
        if (currentState != nextState) {
            changeState();
            stateTime = 0;
        }

        try {
            Thread.sleep(frameDelay);
        } catch (Exception e) {
        }

        if (Midlet.instance != null) {
            Display.getDisplay(Midlet.instance).callSerially(this);
        }
    }

    /**
     * Creates the back buffer and its Graphics only when they are missing, so repeated calls keep
     * the existing contents.
     */
    private void initBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(GAME_WIDTH + 24, GAME_HEIGHT + 24);
        }

        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
    }

    /**
     * Per-frame logic for the current state; it may set nextState but never switches state itself.
     */
    private void updateState() {
        switch (currentState) {
            case 0:
                // Loading runs one step per frame so progress can be painted between steps; steps
                // 1 to 8 do the work, and the remaining steps only let the bar fill and fade.
                switch (loadStep) {
                    case 1:
                        // The game area ends up 240x320, and the LIST sizes are derived from that
                        // width.
                        GAME_WIDTH = 176;
                        GAME_HEIGHT = 208;
                        GAME_WIDTH = 240;
                        GAME_HEIGHT = 320;

                        LIST_WIDTH = GAME_WIDTH * 117 / 176;
                        LIST_HEIGHT = GAME_WIDTH * 90 / 176;

                        CANVAS_WIDTH = getWidth();
                        CANVAS_HEIGHT = getHeight();

                        initBuffer();
                        break;
                    case 2:
                        viewHeight = GAME_HEIGHT - 14;
                        break;
                    case 3:
                        // Reads the configuration through the MIDlet; frameDelay then follows its
                        // SPEED_PARAM.
                        Midlet.instance.readConfigFile();
                        frameDelay = Midlet.instance.SPEED_PARAM;
                        break;
                    case 4:
                        TextFont.fontImage = TextFont.loadImage("/0x");
                        levelIndex = 0;
                        worldIndex = 0;
                        break;
                    case 5:
                        TextFont.loadStrings("/string");
                        break;
                    case 6:
                        loadProgress();
                        break;
                    case 7:
                        stageCompleteImage = TextFont.loadImage("/0k");
                        break;
                    case 8:
                        try {
                            // A failure in getAppProperty is ignored, leaving siteUrl as it was.
                            siteUrl = Midlet.instance.getAppProperty("SiteURL");
                            if (siteUrl != null) {
                                siteUrl = siteUrl.toUpperCase();
                                if (siteUrl.length() <= 3) {
                                    siteUrl = null;
                                }
                            }
                        } catch (Exception e) {
                        }
                        break;
                    default:
                        break;
                }

                loadStep++;
                // With loadMax 15, loading ends at step 22 (15 * 3 / 2), leaving steps 15 to 21
                // for the fade-out in paint.
                if (loadStep >= loadMax * 3 / 2) {
                    nextState = 17;
                }
                return;

            case 6: {
                // Scroll limit: with LIST_HEIGHT 122 it is -364 - 34 - 5 = -403, reached after 403
                // frames; the state returns to the menu after 476 frames.
                int limit = -364 - (LIST_HEIGHT - 11 - 42) / 2;
                limit -= 5;
                if (creditsOffset > limit) {
                    creditsOffset--;
                }
                if (stateTime > 476) {
                    nextState = 9;
                }
                return;
            }

            // The closing screen lasts loadMax (15) frames, then saves and requests the quit
            // through nextState -1.
            case 7:
                loadStep++;
                if (loadStep >= loadMax) {
                    saveProgress();
                    nextState = -1;
                }
                return;

            case 10:
                // With the hero idle, the camera follows the cursor near the view edges; while the
                // hero walks, it centres on the hero.
                if (heroCol == nextCol && heroRow == nextRow) {
                    followCursor();
                } else {
                    moveCamera(heroX + 12 - cameraX, heroY + 12 - cameraY, true);
                }

                moveHero();

                // Walking frames cycle 1 to 6, each held for two frames of a 12-frame timer; frame
                // 0 is the standing pose and also gives speed 0 in moveHero.
                if (heroCol == nextCol && heroRow == nextRow) {
                    heroAnimTimer = 0;
                    heroFrame = 0;
                } else {
                    heroAnimTimer++;
                    heroAnimTimer %= 12;
                    heroFrame = 1 + heroAnimTimer / 2;
                }

                updateBreakingTiles();

                // Hints are checked only after the state has run ten frames.
                if (stateTime > 10) {
                    checkLevelTrigger();
                }

                // cursor blinking after an action
                if (cursorFrame == 2 || cursorFrame == 3) {
                    cursorTimer++;
                }

                // Trace from interact setting frame 2 with timer 0: the timer reaches 5, 10 and 15
                // with flips to 3, 2 and 3, and at 16 the frame settles on 0 or 1.
                if (cursorTimer > 15) {
                    cursorFrame = blinkToNormal ? (byte) 0 : (byte) 1;
                }

                if (cursorTimer % 5 == 0) {
                    if (cursorFrame == 2) {
                        cursorFrame = 3;
                        return;
                    }
                    if (cursorFrame == 3) {
                        cursorFrame = 2;
                        return;
                    }
                }
                return;

            // Level loading, one step per frame; loadMax is 25, so steps 0 to 23 do work and step
            // 24 only waits.
            case 11:
                switch (loadStep) {
                    case 0:
                        // The map is loaded first because every later step sizes its arrays from
                        // the mapWidth and mapHeight set here.
                        loadMap("/m" + worldIndex + "" + levelIndex);
                        break;
                    case 1:
                        tilesImage = TextFont.loadImage("/t" + worldIndex);
                        break;
                    case 2:
                        // Images shared by all levels are loaded once and kept, while the
                        // per-world images are reloaded each time.
                        if (cursorImage == null) {
                            cursorImage = TextFont.loadImage("/9");
                        }
                        break;
                    case 3:
                        cursorCol = startCol;
                        cursorRow = startRow;
                        break;
                    case 4:
                        // Each load cancels a scripted walk and re-arms all hints.
                        scriptStep = 0;
                        autoWalking = false;
                        for (int i = 0; i < 8; i++) {
                            messageShown[i] = false;
                        }
                        break;
                    case 5:
                        if (arrowUpImage == null) {
                            arrowUpImage = TextFont.loadImage("/3");
                        }
                        break;
                    case 6:
                        if (arrowDownImage == null) {
                            arrowDownImage = TextFont.loadImage("/0");
                        }
                        break;
                    case 7:
                        if (arrowRightImage == null) {
                            arrowRightImage = TextFont.loadImage("/2");
                        }
                        break;
                    case 8:
                        if (arrowLeftImage == null) {
                            arrowLeftImage = TextFont.loadImage("/1");
                        }
                        break;
                    case 9:
                        if (heroImages == null) {
                            heroImages = new Image[5];
                            heroImages[0] = TextFont.loadImage("/0p");
                            heroImages[1] = TextFont.loadImage("/0l");
                            heroImages[2] = TextFont.loadImage("/0o");
                            heroImages[3] = TextFont.loadImage("/0n");
                            // Hero strips hold seven frames side by side, so one frame is a
                            // seventh of the strip width.
                            heroWidth = heroImages[0].getWidth() / 7;
                            heroHeight = heroImages[0].getHeight();
                        }
                        heroFrame = 0;
                        heroAnimTimer = 0;
                        heroDir = 2;
                        break;
                    case 10:
                        heroCol = startCol;
                        heroRow = startRow;
                        nextCol = heroCol;
                        nextRow = heroRow;
                        break;
                    case 11:
                        // Fifty camera steps, each an eighth of the remaining distance, bring the
                        // view essentially onto the hero before the level appears.
                        heroX = heroCenterX();
                        heroY = heroCenterY();
                        for (int i = 0; i < 50; i++) {
                            moveCamera(heroX + 12 - cameraX, heroY + 12 - cameraY, true);
                        }
                        break;
                    case 12:
                        // Per-cell animation arrays are sized to this map on every load.
                        distanceMap = new byte[mapWidth][];
                        for (int i = 0; i < mapWidth; i++) {
                            distanceMap[i] = new byte[mapHeight];
                        }
                        tileFrame = new byte[mapWidth][];
                        for (int i = 0; i < mapWidth; i++) {
                            tileFrame[i] = new byte[mapHeight];
                        }
                        tileTimer = new short[mapWidth][];
                        for (int i = 0; i < mapWidth; i++) {
                            tileTimer[i] = new short[mapHeight];
                        }
                        tileBreaking = new boolean[mapWidth][];
                        for (int i = 0; i < mapWidth; i++) {
                            tileBreaking[i] = new boolean[mapHeight];
                        }
                        break;
                    case 13:
                        for (int i = 0; i < mapWidth; i++) {
                            for (int j = 0; j < mapHeight; j++) {
                                tileFrame[i][j] = 0;
                            }
                        }
                        for (int i = 0; i < mapWidth; i++) {
                            for (int j = 0; j < mapHeight; j++) {
                                tileTimer[i][j] = 0;
                            }
                        }
                        for (int i = 0; i < mapWidth; i++) {
                            for (int j = 0; j < mapHeight; j++) {
                                tileBreaking[i][j] = false;
                            }
                        }
                        break;
                    case 14:
                        if (lockImages == null) {
                            lockImages = new Image[3];
                            for (int i = 0; i < 3; i++) {
                                lockImages[i] = TextFont.loadImage("/l" + i);
                            }
                        }
                        // Lock and sparkle animations start from rest for the new level.
                        unlockFrame = 0;
                        unlockTimer = 0;
                        unlocking = false;
                        unlockingTile = -1;
                        sparkleFrame = 0;
                        sparkleTimer = 0;
                        if (sparkleImage == null) {
                            sparkleImage = TextFont.loadImage("/a");
                        }
                        break;
                    case 15:
                        if (keyImages == null) {
                            keyImages = new Image[3];
                            for (int i = 0; i < 3; i++) {
                                keyImages[i] = TextFont.loadImage("/k" + i);
                            }
                        }
                        break;
                    case 16:
                        if (itemImages == null) {
                            itemImages = new Image[5];
                            for (int i = 0; i < 5; i++) {
                                itemImages[i] = TextFont.loadImage("/f" + i);
                            }
                        }
                        break;
                    case 17:
                        if (keys == null) {
                            keys = new byte[3];
                        }
                        // Keys collected on a previous level are discarded.
                        keyCount = 0;
                        break;
                    case 18:
                        if (exitOpenImage == null) {
                            exitOpenImage = TextFont.loadImage("/b");
                        }
                        exitTimer = 0;
                        exitFrame = 0;
                        // A level without items starts with the exit fully open.
                        if (itemsLeft == 0) {
                            exitFrame = 4;
                        }
                        break;
                    case 19:
                        // The level background stays loaded during play for drawMap and the pause
                        // screens.
                        background = TextFont.loadImage("/b" + worldIndex);
                        break;
                    case 20:
                        crumbleImage = TextFont.loadImage("/c" + worldIndex);
                        break;
                    case 21:
                        if (pickupImage == null) {
                            pickupImage = TextFont.loadImage("/4");
                        }
                        break;
                    case 22:
                        pickupFrame = new byte[mapWidth][];
                        for (int i = 0; i < mapWidth; i++) {
                            pickupFrame[i] = new byte[mapHeight];
                        }
                        pickupTimer = new short[mapWidth][];
                        for (int i = 0; i < mapWidth; i++) {
                            pickupTimer[i] = new short[mapHeight];
                        }
                        pickupActive = new boolean[mapWidth][];
                        for (int i = 0; i < mapWidth; i++) {
                            pickupActive[i] = new boolean[mapHeight];
                        }
                        break;
                    case 23:
                        for (int i = 0; i < mapWidth; i++) {
                            for (int j = 0; j < mapHeight; j++) {
                                pickupFrame[i][j] = 0;
                            }
                        }
                        for (int i = 0; i < mapWidth; i++) {
                            for (int j = 0; j < mapHeight; j++) {
                                pickupTimer[i][j] = 0;
                            }
                        }
                        for (int i = 0; i < mapWidth; i++) {
                            for (int j = 0; j < mapHeight; j++) {
                                pickupActive[i][j] = false;
                            }
                        }
                        break;
                    default:
                        break;
                }

                loadStep++;
                // The very first level skips the exit preview here because closing its first hint
                // leads into the preview.
                if (loadStep >= loadMax) {
                    if (worldIndex == 0 && levelIndex == 0 && !messageShown[0]) {
                        nextState = 10;
                    } else {
                        nextState = 23;
                    }
                }
                return;

            // Push animation: the tile slides 3 pixels per frame until pushDistance cells are
            // covered, so 2 cells take 16 frames. tileInfo only changes in changeState, when the
            // state ends.
            case 12: {
                // follow the pushed tile with the camera
                int x = targetCol * 24 + 12 - cameraX;
                int y = targetRow * 24 + 12 - cameraY;
                if (pushDir == 0) {
                    y -= pushOffset;
                }
                if (pushDir == 1) {
                    y += pushOffset;
                }
                if (pushDir == 2) {
                    x += pushOffset;
                }
                if (pushDir == 3) {
                    x -= pushOffset;
                }
                // the hero rides on the pushed tile
                if (targetCol == heroCol && targetRow == heroRow) {
                    if (pushDir == 0) {
                        heroY -= 3;
                    }
                    if (pushDir == 1) {
                        heroY += 3;
                    }
                    if (pushDir == 2) {
                        heroX += 3;
                    }
                    if (pushDir == 3) {
                        heroX -= 3;
                    }
                }
                moveCamera(x, y, true);
                pushOffset += 3;
                if (pushOffset >= pushDistance * 24) {
                    nextState = autoWalking ? 19 : 10;
                }
                return;
            }

            // Exit animation: heroFrame advances every second frame, and after frame 7 the score
            // screen follows; the camera and the breaking tiles keep updating meanwhile.
            case 13:
                heroAnimTimer++;
                heroFrame = heroAnimTimer / 2;
                if (heroFrame >= 7) {
                    nextState = 14;
                }
                followCursor();
                moveHero();
                updateBreakingTiles();
                return;

            // The score screen continues by itself after 100 frames.
            case 14:
                if (stateTime > 100) {
                    completeLevel();
                }
                return;

            // Splash: 60 steps with an extra 20 ms sleep each, then the sound question.
            case 17:
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
                loadStep++;
                if (loadStep >= loadMax) {
                    nextState = 21;
                }
                return;

            case 19:
                // A script command runs every tenth frame and only while the hero is idle, so each
                // walk finishes before the next command; movement then follows the same path as in
                // state 10.
                if (stateTime % 10 == 0 && nextCol == heroCol && nextRow == heroRow) {
                    switch (MOVE_SCRIPT[scriptStep]) {
                        case 0:
                            cursorRow++;
                            break;
                        case 1:
                            cursorRow--;
                            break;
                        case 2:
                            cursorCol--;
                            break;
                        case 3:
                            cursorCol++;
                            break;
                        case 4:
                            interact();
                            break;
                        case 5:
                            autoWalking = false;
                            nextState = 10;
                            break;
                        default:
                            break;
                    }
                    scriptStep++;
                }

                if (heroCol == nextCol && heroRow == nextRow) {
                    followCursor();
                } else {
                    moveCamera(heroX + 12 - cameraX, heroY + 12 - cameraY, true);
                }

                moveHero();

                if (heroCol == nextCol && heroRow == nextRow) {
                    heroAnimTimer = 0;
                    heroFrame = 0;
                } else {
                    heroAnimTimer++;
                    heroAnimTimer %= 12;
                    heroFrame = 1 + heroAnimTimer / 2;
                }

                updateBreakingTiles();
                return;

            case 23:
                // show the exit, then return to the hero
                scrollSpeed = 2;
                // Timeline: frames 0 to 9 centre on the hero, 10 to 49 on the exit and 50 to 69 on
                // the hero again, then play resumes. scrollSpeed 2 halves each camera step and is
                // set back to 1 right after.
                if (stateTime < 10) {
                    moveCamera(heroX + 12 - cameraX, heroY + 12 - cameraY, true);
                } else if (stateTime < 50) {
                    moveCamera(exitCol * 24 + 24 - cameraX, exitRow * 24 + 24 - cameraY, true);
                } else if (stateTime < 70) {
                    moveCamera(heroX + 12 - cameraX, heroY + 12 - cameraY, true);
                } else {
                    nextState = 10;
                }
                scrollSpeed = 1;
                return;

            default:
                return;
        }
    }

    // shows a hint the first time the hero reaches certain cells
    private void checkLevelTrigger() {
        // Trigger cells are fixed per level: two on world 0 level 0, two on world 0 level 1, and
        // one on world 2 level 0. A trigger fires only while its hint has not been shown.
        if (worldIndex == 0) {
            if (levelIndex == 0) {
                if (heroCol == 12 && heroRow == 7) {
                    messageIndex = 0;
                    if (!messageShown[messageIndex]) {
                        nextState = 18;
                    }
                }
                if (heroCol == 6 && heroRow == 11) {
                    messageIndex = 1;
                    if (!messageShown[messageIndex]) {
                        nextState = 18;
                    }
                }
            }
            if (levelIndex == 1) {
                if (heroCol == 7 && heroRow == 9) {
                    messageIndex = 2;
                    if (!messageShown[messageIndex]) {
                        nextState = 18;
                    }
                }
                if (heroCol == 7 && heroRow == 8) {
                    messageIndex = 3;
                    if (!messageShown[messageIndex]) {
                        nextState = 18;
                    }
                }
            }
        }
        if (worldIndex == 2 && levelIndex == 0 && heroCol == 2 && heroRow == 6) {
            messageIndex = 4;
            if (!messageShown[messageIndex]) {
                nextState = 18;
            }
        }
    }

    /**
     * Twelve 8-pixel cells, 10 pixels apart and centred, with the filled count proportional to
     * loadStep: loadMax 25 at step 12 fills 12 * 12 / 24 = 6. During the loading state's fade-out,
     * the filled cells are redrawn darker as the fade drops.
     */
    private void drawProgressBar(Graphics graphics) {
        int x = (GAME_WIDTH - 120) / 2;
        // The bar's top lies x + 10 pixels above the bottom edge, where x is its side margin.
        int y = GAME_HEIGHT - 8 - 2 - x;

        int cellsFilled = 12 * loadStep / (loadMax - 1);
        if (cellsFilled > 12) {
            cellsFilled = 12;
        }

        graphics.setColor(8679680);
        for (int i = 0; i < 12; i++) {
            graphics.fillRect(x + i * 10, y, 8, 8);
        }

        if (loadStep >= loadMax) {
            int fade = clamp(150 - loadStep * 100 / loadMax, 0, 100);
            graphics.setColor(255 * fade / 100, 218 * fade / 100, 0);
            for (int i = 0; i < cellsFilled; i++) {
                graphics.fillRect(x + i * 10, y, 8, 8);
            }
            return;
        }

        graphics.setColor(16767488);
        for (int i = 0; i < cellsFilled; i++) {
            graphics.fillRect(x + i * 10 + 1, y + 1, 6, 6);
        }
    }

    // reloads the level and starts the scripted demo walk
    private void resetHeroToStart() {
        // Reloading the map undoes pushes, pickups and broken tiles in tileInfo; the per-cell
        // animation arrays are kept as they are.
        loadMap("/m" + worldIndex + "" + levelIndex);

        autoWalking = true;
        scriptStep = 0;

        cursorCol = startCol;
        cursorRow = startRow;

        heroCol = startCol;
        heroRow = startRow;
        nextCol = heroCol;
        nextRow = heroRow;
        heroX = heroCenterX();
        heroY = heroCenterY();
    }

    /**
     * Carries out the transition to nextState. It first releases the images of the state being
     * left and collects garbage, then loads images and resets fields for the new state, clears the
     * key state, and only then sets currentState. A case for the new state may overwrite
     * nextState, which redirects the transition.
     */
    private void changeState() {
        switch (currentState) {
            case 0:
                background = null;
                break;
            case 5:
                // Returning from a help text selects the topic that was open.
                selected = helpTopic;
                textBoxImage = null;
                break;
            case 6:
                selected = 4;
                break;
            case 7:
                // Leaving the closing screen ends the program.
                Midlet.quitApp();
                break;
            case 11:
                mapInfoImage = null;
                break;
            case 12: {
                // move the pushed tile to its new cell
                byte tile = tileInfo[targetCol][targetRow][0];
                byte flags = tileInfo[targetCol][targetRow][1];
                byte extra = tileInfo[targetCol][targetRow][2];
                // The vacated cell becomes empty with flag 0x10, which resetDistances treats as
                // blocked, so the hero cannot walk into the hole.
                tileInfo[targetCol][targetRow][0] = -1;
                tileInfo[targetCol][targetRow][1] = 16;
                tileInfo[targetCol][targetRow][2] = 0;

                byte col = targetCol;
                byte row = targetRow;
                // Compound assignment on a byte narrows by itself; pushDistance came from
                // countFreeSteps in this direction, so the new cell lies on the empty run it
                // measured.
                if (pushDir == 0) {
                    row -= pushDistance;
                }
                if (pushDir == 1) {
                    row += pushDistance;
                }
                if (pushDir == 2) {
                    col += pushDistance;
                }
                if (pushDir == 3) {
                    col -= pushDistance;
                }

                tileInfo[col][row][0] = tile;
                tileInfo[col][row][1] = flags;
                tileInfo[col][row][2] = extra;

                // A hero standing on the tile travels with it.
                if (targetCol == heroCol && targetRow == heroRow) {
                    heroCol = col;
                    heroRow = row;
                    nextCol = heroCol;
                    nextRow = heroRow;
                }

                // The cursor follows the tile so the next push can continue from its new cell.
                cursorCol = col;
                cursorRow = row;
                cursorFrame = 0;
                cursorTimer = 0;
                break;
            }
            // The exit strip is needed only for state 13 and is released when that state ends.
            case 13:
                heroImages[4] = null;
                break;
            case 14:
                scoreImage = null;
                break;
            case 15:
                menuHeader = null;
                // Starting a level from the level select screen stops the menu music.
                if (nextState == 11 && musicPlayer != null) {
                    SoundPlayer.stop();
                    SoundPlayer.release();
                    SoundPlayer.player = null;
                    musicPlayer = null;
                }
                break;
            case 16:
                dialogListImage = null;
                break;
            case 17:
                splashScreenLogo = null;
                splashScreenText = null;
                break;
            case 18:
                textBoxImage = null;
                break;
            case 22:
                if (nextState == 9) {
                    selected = 3;
                }
                break;
            default:
                break;
        }

        if (delayEnabled) {
            try {
                Thread.sleep(3000L);
            } catch (Exception e) {
            }
        }

        // Collecting between the release and the load lets the freed images be reclaimed before
        // new ones are allocated.
        Runtime.getRuntime().gc();

        if (delayEnabled) {
            try {
                Thread.sleep(3000L);
            } catch (Exception e) {
            }
        }

        switch (nextState) {
            case 0:
                // Loading state: 15 work steps plus the fade-out; see updateState.
                background = TextFont.loadImage("/0q");
                loadMax = 15;
                loadStep = 0;
                break;

            case 4:
                // The closing prompt draws over the existing back buffer, replacing only its soft
                // labels.
                drawHud(36, 35);
                break;

            case 5: {
                textBoxImage = TextFont.loadImage("/0y");
                int height = textBoxImage.getHeight() - 6;
                int width = textBoxImage.getWidth() - 6;
                // The help text id equals the topic number, 0 to 2.
                scrollText = new ScrollText(0 + helpTopic, width - 6, height, 1);
                break;
            }

            // Credits restart from the top each time.
            case 6:
                creditsOffset = 0;
                drawHud(37, -1);
                break;

            case 7:
                // Without a site address there is no closing screen, so the program quits here.
                if (siteUrl == null) {
                    Midlet.quitApp();
                }
                loadStep = 0;
                loadMax = 15;
                break;

            // Main menu: the selection returns to the row that led to the screen being left, which
            // is row 2 from options, row 3 from credits and row 1 from help.
            case 9:
                initBuffer();

                currentMenu = 0;
                selectedTop = 0;
                currentY = 0;
                selected = 0;
                if (currentState == 20) {
                    selected = 2;
                }
                if (currentState == 6) {
                    selected = 3;
                }
                if (currentState == 22) {
                    selected = 1;
                }

                background = TextFont.loadImage("/10");
                backGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                backGraphics.drawImage(background, (GAME_WIDTH - background.getWidth()) / 2, (GAME_HEIGHT - background.getHeight()) / 2, 0);
                background = null;

                drawSoftButtons(backGraphics, 39, -1);

                // Music starts only when arriving from the splash, the sound question or the pause
                // dialog; coming back from the other menu screens, it was not stopped.
                if ((currentState == 17 || currentState == 21 || currentState == 16) && musicEnabled) {
                    musicPlayer = new SoundPlayer();
                    musicPlayer.play("/menu.mid", "audio/midi", 1);
                    SoundPlayer.resume();
                }
                break;

            case 11:
                mapInfoImage = TextFont.loadImage("/m");
                loadMax = 25;
                loadStep = 0;
                // The back buffer is released while a level runs; the main-menu row of the pause
                // dialog recreates it.
                backBuffer = null;
                backGraphics = null;
                break;

            case 12:
                pushOffset = 0;
                // A push with no free cell ends at once and goes back to play or to the scripted
                // walk.
                pushDistance = countFreeSteps(targetCol, targetRow, pushDir);
                if (pushDistance == 0) {
                    nextState = autoWalking ? 19 : 10;
                }
                if (worldIndex == 0 && levelIndex == 0) {
                    // A push on the first level marks hint 1 as shown, so that hint is not offered
                    // afterwards.
                    messageShown[1] = true;
                }
                break;

            case 13:
                heroDir = 4;
                // The exit animation uses its own strip, loaded only for this state.
                heroImages[4] = TextFont.loadImage("/0m");
                break;

            case 14:
                heroFrame = 0;
                scoreImage = TextFont.loadImage("/5");
                break;

            case 15:
                currentMenu = 1;
                selected = 0;
                currentY = 0;
                worldSelect = 0;

                backGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                background = TextFont.loadImage("/b0");
                backGraphics.drawImage(background, (GAME_WIDTH - background.getWidth()) / 2, (GAME_HEIGHT - background.getHeight()) / 2, 0);
                background = null;

                menuHeader = TextFont.loadImage("/11");
                arrowLeftImage = TextFont.loadImage("/1");
                arrowRightImage = TextFont.loadImage("/2");
                break;

            case 16:
                currentMenu = 2;
                selected = 0;
                // Coming back from the help list selects the help row (2).
                if (fromPauseMenu) {
                    selected = 2;
                }
                fromPauseMenu = false;
                currentY = 0;
                dialogListImage = TextFont.loadImage("/0z");
                if (background == null) {
                    background = TextFont.loadImage("/b" + worldIndex);
                }
                break;

            case 17:
                // The splash runs 60 steps with these two images.
                splashScreenLogo = TextFont.loadImage("/h");
                splashScreenText = TextFont.loadImage("/i");
                loadMax = 60;
                loadStep = 0;
                break;

            case 18: {
                messageShown[messageIndex] = true;
                textBoxImage = TextFont.loadImage("/0y");
                int height = textBoxImage.getHeight() - 6;
                int width = textBoxImage.getWidth() - 6;
                // Hint text ids start at 77.
                scrollText = new ScrollText(77 + messageIndex, width, height, 1);
                break;
            }

            case 20:
                currentMenu = 4;
                // Set the option labels from the current flags: 52 and 54 while enabled, 53 and 55
                // while disabled.
                if (musicEnabled) {
                    menus[currentMenu][0] = 52;
                } else {
                    menus[currentMenu][0] = 53;
                }
                if (vibroEnabled) {
                    menus[currentMenu][1] = 54;
                } else {
                    menus[currentMenu][1] = 55;
                }
                selectedTop = 0;
                selected = 0;
                currentY = 0;
                drawHud(39, 37);
                break;

            case 22:
                // Returning from a help text keeps the origin and the selection; otherwise both
                // are taken fresh.
                if (currentState != 5) {
                    fromPauseMenu = currentState == 16;
                }
                currentMenu = 3;
                selectedTop = 0;
                if (currentState != 5) {
                    selected = 0;
                    currentY = 0;
                }
                // From the main menu the list sits on the menu backdrop. From pause it is drawn as
                // a dialog instead, and the level background is reloaded if it was released.
                if (!fromPauseMenu) {
                    background = TextFont.loadImage("/10");
                    backGraphics.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    backGraphics.drawImage(background, (GAME_WIDTH - background.getWidth()) / 2, (GAME_HEIGHT - background.getHeight()) / 2, 0);
                    background = null;
                    break;
                }
                dialogListImage = TextFont.loadImage("/0z");
                if (background == null) {
                    background = TextFont.loadImage("/b" + worldIndex);
                }
                break;

            case 23: {
                // skip the exit preview when the exit is already on screen
                int x = exitCol * 24 + 24 - cameraX;
                int y = exitRow * 24 + 24 - cameraY;
                // The test uses the lower-right corner of the exit cell in screen coordinates.
                if (x > 0 && x < GAME_WIDTH && y > 0 && y < GAME_HEIGHT) {
                    nextState = 10;
                }
                break;
            }

            default:
                break;
        }

        // Clearing the key state keeps a press or hold made on the old screen from acting on the
        // new one.
        keyHeld = false;
        keyTimer = 0;
        action = 0;

        currentState = nextState;

        if (delayEnabled) {
            try {
                Thread.sleep(3000L);
            } catch (Exception e) {
            }
        }

        delayEnabled = false;
        Runtime.getRuntime().gc();
    }

    /**
     * Draws the held keys in a centred row just above the soft key strip: two keys on a 240-wide
     * area sit at x 96 and 120.
     */
    private void drawCollected(Graphics graphics) {
        int y = GAME_HEIGHT - 12 - 2 - 4;

        for (int i = 0; i < keyCount; i++) {
            int x = GAME_WIDTH / 2 - keyCount * 24 / 2 + i * 24;

            graphics.setClip(x, y, 24, 24);
            graphics.drawImage(keyImages[keys[i]], x, y, 0);
        }
    }

    private void drawHud(int leftSoftButton, int rightSoftButton) {
        drawSoftButtons(backGraphics, leftSoftButton, rightSoftButton);
    }

    /**
     * Clears the 14-pixel bottom strip and draws up to two labels; -1 leaves that side empty.
     */
    private static void drawSoftButtons(Graphics graphics, int leftSoftButton, int rightSoftButton) {
        int y = GAME_HEIGHT - 12 - 2;
        graphics.setClip(0, y, GAME_WIDTH, GAME_HEIGHT - y);
        graphics.setColor(0);
        graphics.fillRect(0, y, GAME_WIDTH, GAME_HEIGHT - y);
        if (leftSoftButton != -1) {
            TextFont.drawString(graphics, 4, y, leftSoftButton, 1);
        }
        if (rightSoftButton != -1) {
            TextFont.drawString(graphics, GAME_WIDTH - TextFont.stringWidth(rightSoftButton, 1) - 4, y, rightSoftButton, 1);
        }
    }

    /**
     * Draws the background with parallax, then the tile rows. Horizontally the background crosses
     * its extra width as the camera crosses the map: a 400-wide background, a 480-pixel map and
     * camera 120 give x = -120 * 160 / 240 = -80. Vertically it moves a fifth of the camera. Both
     * are clamped so the image keeps covering the view.
     */
    private void drawMap(Graphics graphics) {
        // parallax background
        int x = -cameraX * (background.getWidth() - GAME_WIDTH) / (mapWidthInPixels - GAME_WIDTH);
        int y = -cameraY / 5;
        if (x > 0) {
            x = 0;
        }
        if (y > 0) {
            y = 0;
        }
        if (x < GAME_WIDTH - background.getWidth()) {
            x = GAME_WIDTH - background.getWidth();
        }
        if (y < GAME_HEIGHT - 14 - background.getHeight()) {
            y = GAME_HEIGHT - 14 - background.getHeight();
        }
        graphics.setClip(0, 0, GAME_WIDTH, viewHeight);
        graphics.drawImage(background, x, y, 0);
        // Cells are tested against the view height plus one extra row.
        drawMap(graphics, 0, 0, 0, 0, GAME_WIDTH, viewHeight + 24);
    }

    /**
     * Plays the pickup image over a cell at five frames per image. Returns true once, on the call
     * where the frame passes 5 (timer 30), and then resets that cell's counters.
     */
    private boolean updatePickup(Graphics graphics, byte col, byte row) {
        int x = tileX(col);
        int y = tileY(row) + 8;

        if (pickupActive[col][row]) {
            graphics.setClip(x, y, 24, 24);
            graphics.drawImage(pickupImage, x - pickupFrame[col][row] * 24, y, 0);
            // The frame is advanced after drawing, so each draw shows the frame computed on the
            // previous call.
            pickupFrame[col][row] = (byte) (pickupTimer[col][row] / 5);
            pickupTimer[col][row]++;

            if (pickupFrame[col][row] > 5) {
                pickupActive[col][row] = false;
                pickupFrame[col][row] = 0;
                pickupTimer[col][row] = 0;
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the item, key and lock of one cell and completes their animations; it is called from
     * paint, so pickups and unlocks progress at the paint rate.
     */
    private void drawItems(Graphics graphics, byte col, byte row) {
        int x = tileX(col);
        int y = tileY(row) + 8;

        byte itemId = getItemId(col, row);
        if (itemId != -1) {
            // Items bob only before their pickup starts, and from pickup frame 3 on they are
            // hidden behind the pickup image.
            if (pickupFrame[col][row] == 0) {
                y -= itemBob[(stateTime / 8 + col + row) % 6];
            }

            if (pickupFrame[col][row] < 3) {
                graphics.setClip(x, y, 24, 24);
                graphics.drawImage(itemImages[itemId], x, y, 0);
            }

            // Vibrates on each paint while the pickup is at frame 1.
            if (pickupFrame[col][row] == 1 && vibroEnabled) {
                Midlet.vibrate(VIBRO_DURATION);
            }

            if (updatePickup(graphics, col, row)) {
                itemsLeft--;
                // Masking to the low five bits drops the item bits and keeps the push and blocking
                // bits.
                tileInfo[col][row][1] &= 0x1f;
            }
        }

        byte keyId = getKey(col, row);
        if (keyId != -1) {
            // Keys stay visible until pickup frame 3, like items, but do not bob.
            if (pickupFrame[col][row] < 3) {
                graphics.setClip(x, y, 24, 24);
                graphics.drawImage(keyImages[keyId], x, y, 0);
            }

            if (updatePickup(graphics, col, row)) {
                keys[keyCount] = keyId;
                keyCount++;
                // Clearing the low four bits removes the key, lock and colour bits of the cell.
                tileInfo[col][row][2] &= 0xf0;

                if (vibroEnabled) {
                    Midlet.vibrate(VIBRO_DURATION);
                }
            }
        }

        byte lockId = getLock(col, row);
        if (lockId != -1) {
            graphics.setClip(x, y, 24, 24);

            // Only the cell in unlockingTile animates; other locks show frame 0.
            if (unlockingTile == col * 30 + row) {
                graphics.drawImage(lockImages[lockId], x - 24 * unlockFrame, y, 0);
            } else {
                graphics.drawImage(lockImages[lockId], x, y, 0);
            }

            // unlockTimer counts only while unlocking is set.
            if (unlockingTile == col * 30 + row) {
                if (unlocking) {
                    unlockTimer++;
                }
                unlockFrame = (byte) (unlockTimer / 5);

                // After 15 counted frames the lock bits and the 0x10 blocking bit are cleared,
                // making the cell walkable.
                if (unlockFrame == 3) {
                    tileInfo[col][row][2] &= 0xf0;
                    tileInfo[col][row][1] &= 0xef;

                    unlocking = false;
                    unlockFrame = 0;
                    unlockTimer = 0;
                    unlockingTile = -1;

                    if (vibroEnabled) {
                        Midlet.vibrate(VIBRO_DURATION);
                    }
                }
            }
        }
    }

    // opening animation of the exit once all items are collected
    private void drawExitOpening(Graphics graphics, byte col, byte row) {
        if (tileInfo[col][row][0] != 10) {
            return;
        }

        // While items remain, exitTimer does not advance, so the exit stays at frame 0 and marked
        // blocked (0x10). With no items left it counts up; the last draw at frame 3 clears the
        // blocking bit, and once exitFrame reaches 4 the animation stops.
        if (itemsLeft >= 0 && exitFrame <= 3) {
            int x = tileX(col);
            int y = tileY(row) + 8;
            graphics.setClip(x, y, 24, 24);
            graphics.drawImage(exitOpenImage, x - 24 * exitFrame, y, 0);
            tileInfo[col][row][1] |= 0x10;

            if (exitFrame == 3) {
                tileInfo[col][row][1] &= 0xef;
                exitFrame = 4;
            }

            exitFrame = exitTimer / 5;
            if (itemsLeft == 0) {
                exitTimer++;
            }
        }
    }

    /**
     * Plays a four-frame sparkle over the exit for 121 paints, changing image every third paint
     * and bobbing up to 9 pixels over a 20-paint cycle.
     */
    private void drawExitSparkle(Graphics graphics, byte col, byte row) {
        if (tileInfo[col][row][0] != 10) {
            return;
        }

        if (sparkleTimer <= 120) {
            int x = tileX(col);
            byte bob = sparkleBob[sparkleTimer % 20];
            int y = tileY(row) + 5 - bob;
            graphics.setClip(x, y, 24, 24);
            graphics.drawImage(sparkleImage, x - 24 * sparkleFrame, y, 0);
            sparkleFrame = (byte) (sparkleTimer / 3 % 4);
            sparkleTimer++;
        }
    }

    // draws the shadow of a pushable tile; returns the tile's y with its bobbing offset
    private int drawTileSelection(Graphics graphics, byte col, byte row, int x, int y, int offsetX, int offsetY) {
        int flags = getTileFlags(col, row);
        if (flags != 0) {
            graphics.setColor(657930);

            // The shadow is highlighted only when some allowed direction has at least one empty
            // cell to slide into; otherwise it keeps the plain colour.
            if ((flags & 1) != 0 && countFreeSteps(col, row, 0) != 0
                    || (flags & 2) != 0 && countFreeSteps(col, row, 1) != 0
                    || (flags & 4) != 0 && countFreeSteps(col, row, 2) != 0
                    || (flags & 8) != 0 && countFreeSteps(col, row, 3) != 0) {
                // The colour cycles through four entries of Table.values, one step per nine
                // frames, offset by cell.
                graphics.setColor(Table.values[(stateTime / 9 + col + row) % 4]);

                if (col != heroCol || row != heroRow) {
                    y += highlightBob[(stateTime / 12 + col + row) % 6];
                }
            }

            graphics.setClip(x + offsetX + 3, y + offsetY + 13, 18, 18);
            graphics.fillRect(x + offsetX + 3, y + offsetY + 13, 18, 18);
        }

        return y;
    }

    // tiles under the hero sink a little while it walks over them
    private int heroOffset(byte col, byte row) {
        // dx and dy are the hero's pixel offset from its cell centre, within 23 pixels either way
        // along the axis it walks.
        int dx = heroX - 12 - heroCol * 24;
        int dy = heroY - 12 - heroRow * 24;

        if (dx < 0) {
            if (col == heroCol && row == heroRow) {
                // The sink is shared between the hero's cell and the cell it moves toward: walking
                // left with dx = -6 gives 3 * 18 / 24 = 2 for its own cell and 3 * 6 / 24 = 0 for
                // the left one, and at dx = -12 both get 1.
                return 3 * (24 + dx) / 24;
            }
            if (col == heroCol - 1 && row == heroRow) {
                return 3 * -dx / 24;
            }
        }

        if (dx > 0) {
            if (col == heroCol && row == heroRow) {
                return 3 * (24 - dx) / 24;
            }
            if (col == heroCol + 1 && row == heroRow) {
                return 3 * dx / 24;
            }
        }

        if (dy < 0) {
            if (col == heroCol && row == heroRow) {
                return 3 * (24 + dy) / 24;
            }
            if (col == heroCol && row == heroRow - 1) {
                return 3 * -dy / 24;
            }
        }

        if (dy > 0) {
            if (col == heroCol && row == heroRow) {
                return 3 * (24 - dy) / 24;
            }
            if (col == heroCol && row == heroRow + 1) {
                return 3 * dy / 24;
            }
        }

        // A standing hero sinks its cell the full 3 pixels.
        if (dx == 0 && dy == 0 && col == heroCol && row == heroRow) {
            return 3;
        }

        return 0;
    }

    /**
     * Draws rows top to bottom so lower tiles overlap higher ones, and draws the hero after the
     * row it belongs to. The tile being pushed is skipped at its own cell and is drawn by
     * drawPushedTile at the start of its row instead.
     */
    private void drawMap(Graphics graphics, int offsetX, int offsetY, int areaX, int areaY, int areaWidth, int areaHeight) {
        for (byte row = 0; row < mapHeight; row++) {
            for (byte col = 0; col < mapWidth; col++) {
                byte tile = tileInfo[col][row][0];

                // nextState stays 12 for the whole slide, so the tile is drawn moving until
                // changeState puts it in its new cell.
                if (col == 0 && row == targetRow && nextState == 12) {
                    drawPushedTile(graphics, offsetX, offsetY);
                }

                if ((col != targetCol || row != targetRow || nextState != 12) && tile != -1) {
                    int x = tileX(col);
                    int y = tileY(row);

                    // Only cells overlapping the area are drawn; the exit animation and sparkle
                    // below run for the exit cell even when it is off screen, so their counters
                    // keep advancing.
                    if (x + 24 > areaX && x < areaX + areaWidth && y + 24 > areaY && y < areaY + areaHeight) {
                        int drawY = drawTileSelection(graphics, col, row, x, y, offsetX, offsetY) + heroOffset(col, row);
                        graphics.setClip(x + offsetX, drawY + offsetY - 3, 24, 39);

                        if (tile == 9) {
                            // Crumbling tiles use their own strip, and tileFrame picks a 39-pixel
                            // row as the tile breaks.
                            graphics.drawImage(crumbleImage, x + offsetX, drawY + offsetY - 3 - tileFrame[col][row] * 39, 0);
                        } else {
                            // Other tiles pick a 24-pixel column from tile % 100 and a row from
                            // tile / 100 in the tile strip.
                            int frameX = tile % 100 * 24;
                            int frameY = tile / 100 * 24;
                            graphics.drawImage(tilesImage, x + offsetX - frameX, drawY + offsetY - 3 - frameY - tileFrame[col][row] * 39, 0);
                        }

                        drawItems(graphics, col, row);
                    }

                    drawExitOpening(graphics, col, row);
                    drawExitSparkle(graphics, col, row);
                }
            }
            drawHero(graphics, row);
        }
    }

    /**
     * Key colour from the cell's third byte: bit 1 marks a key, and the colour is 1 when bit 4 is
     * set, else 2 when bit 8 is set, else 0. For example, 9 (1 + 8) gives key 2.
     */
    private byte getKey(byte col, byte row) {
        byte info = tileInfo[col][row][2];
        if ((info & 1) != 0) {
            return (byte) ((info & 4) != 0 ? 1 : 2 * ((info & 8) != 0 ? 1 : 0));
        }
        return -1;
    }

    /**
     * Same colour rule as getKey, with bit 2 marking a lock: 6 (2 + 4) gives lock 1.
     */
    private byte getLock(byte col, byte row) {
        byte info = tileInfo[col][row][2];
        if ((info & 2) != 0) {
            return (byte) ((info & 4) != 0 ? 1 : 2 * ((info & 8) != 0 ? 1 : 0));
        }
        return -1;
    }

    /**
     * Item number from bits 0x20, 0x40 and 0x80 of the flags, read as a 1-based value and reduced
     * by one: 0x60 gives 3, so item 2, and no bits give -1.
     */
    private byte getItemId(byte col, byte row) {
        byte info = tileInfo[col][row][1];
        byte id = (byte) (((info & 0x20) != 0 ? 1 : 0) + ((info & 0x40) != 0 ? 2 : 0) + ((info & 0x80) != 0 ? 4 : 0));
        return id == 0 ? (byte) -1 : (byte) (id - 1);
    }

    /**
     * Counts the cells holding an item; the exit opens when this count drops to 0.
     */
    private void countItems() {
        itemsLeft = 0;

        for (byte row = 0; row < mapHeight; row++) {
            for (byte col = 0; col < mapWidth; col++) {
                if (getItemId(col, row) != -1) {
                    itemsLeft++;
                }
            }
        }
    }

    /**
     * Reads a level resource: one skipped byte, then width, height, start column and start row,
     * then three bytes per cell stored row by row in the order [2], [1], [0]. It also records the
     * exit cell and counts the items. On a read error the stack trace is printed and the fields
     * keep whatever was read.
     */
    private void loadMap(String fileName) {
        try {
            // The lookup goes through String's class, so fileName is an absolute resource path.
            InputStream is = fileName.getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);

            dis.read();

            mapWidth = 0xff & dis.read();
            mapHeight = 0xff & dis.read();

            startCol = (byte) (0xff & dis.read());
            startRow = (byte) (0xff & dis.read());

            mapWidthInPixels = mapWidth * 24;
            mapHeightInPixels = mapHeight * 24;

            tileInfo = new byte[mapWidth][][];
            for (int i = 0; i < mapWidth; i++) {
                tileInfo[i] = new byte[mapHeight][];
            }

            for (int j = 0; j < mapHeight; j++) {
                for (int i = 0; i < mapWidth; i++) {
                    tileInfo[i][j] = new byte[3];
                    tileInfo[i][j][2] = (byte) (0xff & dis.read());
                    tileInfo[i][j][1] = (byte) (0xff & dis.read());
                    tileInfo[i][j][0] = (byte) (0xff & dis.read());

                    // In world 1, each tile 7 becomes tile 14 when the random number is even,
                    // about half the time, so the look varies between loads.
                    if (tileInfo[i][j][0] == 7 && worldIndex == 1 && random.nextInt() % 2 == 0) {
                        tileInfo[i][j][0] = 14;
                    }

                    // With several exit tiles, the last one read wins.
                    if (tileInfo[i][j][0] == 10) {
                        exitCol = i;
                        exitRow = j;
                    }
                }
            }

            countItems();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances each breaking cell with frame = timer / 5; when the frame passes 3 (timer 20), the
     * cell becomes empty and blocked, like a vacated push cell.
     */
    private void updateBreakingTiles() {
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (tileBreaking[col][row]) {
                    tileTimer[col][row]++;
                    tileFrame[col][row] = (byte) (tileTimer[col][row] / 5);

                    if (tileFrame[col][row] > 3) {
                        tileInfo[col][row][0] = -1;
                        tileInfo[col][row][1] = 16;
                        tileInfo[col][row][2] = 0;

                        tileBreaking[col][row] = false;
                        tileTimer[col][row] = 0;
                        tileFrame[col][row] = 0;
                    }
                }
            }
        }
    }

    /**
     * Scrolls only when the cursor cell nears the view edges.
     */
    private void followCursor() {
        moveCamera(tileX(cursorCol), tileY(cursorRow), false);
    }

    /**
     * Moves the camera an eighth of the distance per call, divided again by scrollSpeed. Centred
     * mode aims at the middle of the view: a target at x 200 in a 240-wide view moves cameraX by
     * 10. Edge mode reacts only to the part of the target beyond a margin. The result is clamped
     * to the map with a few pixels of slack.
     */
    private void moveCamera(int x, int y, boolean center) {
        if (!center) {
            if (x > GAME_WIDTH - 24 - 12) {
                cameraX += (x - GAME_WIDTH + 24 + 12) / 8 / scrollSpeed;
            }
            if (y > viewHeight - 12 - 24 - 4) {
                cameraY += (y - viewHeight + 12 + 24 + 4) / 8 / scrollSpeed;
            }
            if (x < 12) {
                cameraX += (x - 12) / 8 / scrollSpeed;
            }
            if (y < 0) {
                cameraY += (y - 12 + 24 - 12) / 8 / scrollSpeed;
            }
        } else {
            cameraX += (x - GAME_WIDTH / 2) / 8 / scrollSpeed;
            cameraY += (y - viewHeight / 2) / 8 / scrollSpeed;
        }

        if (cameraX < -3) {
            cameraX = -3;
        }
        if (cameraY < -13) {
            cameraY = -13;
        }
        if (cameraX > mapWidthInPixels - GAME_WIDTH + 3) {
            cameraX = mapWidthInPixels - GAME_WIDTH + 3;
        }
        if (cameraY > mapHeightInPixels - GAME_HEIGHT + 3 + 24) {
            cameraY = mapHeightInPixels - GAME_HEIGHT + 3 + 24;
        }
        // A map shorter than the view is centred vertically: 8 rows (192 pixels) with viewHeight
        // 306 give cameraY = -57.
        if (mapHeightInPixels < GAME_HEIGHT - 14) {
            cameraY = -(GAME_HEIGHT - 14 - mapHeightInPixels) / 2;
        }
    }

    /**
     * Screen x of a column's left edge.
     */
    private int tileX(int col) {
        return 0 + col * 24 - cameraX;
    }

    private int tileY(int row) {
        return 0 + row * 24 - cameraY;
    }

    // directions: 0 up, 1 down, 2 right, 3 left
    private void drawTargetArrows(Graphics graphics, int col, int row) {
        // Bits 1, 2, 4 and 8 of the cell's flags allow pushes up, down, right and left.
        byte flags = tileInfo[col][row][1];
        boolean canMoveUp = (flags & 1) != 0;
        boolean canMoveDown = (flags & 2) != 0;
        boolean canMoveRight = (flags & 4) != 0;
        boolean canMoveLeft = (flags & 8) != 0;

        // With no target, the cursor's cell becomes the target if it is pushable. An existing
        // target is dropped when the cursor moves two or more cells away, or stands on a side
        // whose direction is not allowed or has no room.
        if (targetCol == -1 && targetRow == -1) {
            if (canMoveUp || canMoveDown || canMoveRight || canMoveLeft) {
                targetCol = cursorCol;
                targetRow = cursorRow;
            }
        } else if ((!canMoveUp || countFreeSteps(targetCol, targetRow, 0) == 0) && targetRow == cursorRow + 1
                || (!canMoveDown || countFreeSteps(targetCol, targetRow, 1) == 0) && targetRow == cursorRow - 1
                || (!canMoveRight || countFreeSteps(targetCol, targetRow, 2) == 0) && targetCol == cursorCol - 1
                || (!canMoveLeft || countFreeSteps(targetCol, targetRow, 3) == 0) && targetCol == cursorCol + 1
                || abs(targetCol - cursorCol) >= 2 || abs(targetRow - cursorRow) >= 2) {
            targetCol = -1;
            targetRow = -1;
            pushDir = -1;
        }

        arrowFrame = 1;
        arrowTimer++;
        if (arrowTimer > 4) {
            arrowFrame = 0;
        }

        byte upFrame = arrowFrame;
        byte downFrame = arrowFrame;
        byte rightFrame = arrowFrame;
        byte leftFrame = arrowFrame;

        // The push direction is the side of the target the cursor stands on: cursor above gives 0
        // (up), below 1, right 2 and left 3. This is computed during paint, and interact reads the
        // value left by the last paint.
        pushDir = -1;
        if (arrowTimer > 0) {
            if (targetRow - cursorRow == 1 && targetRow != -1) {
                pushDir = 0;
            }
            if (targetRow - cursorRow == -1 && targetRow != -1) {
                pushDir = 1;
            }
            if (targetCol - cursorCol == -1 && targetCol != -1) {
                pushDir = 2;
            }
            if (targetCol - cursorCol == 1 && targetCol != -1) {
                pushDir = 3;
            }
        }

        // After four frames the arrow on the cursor's side switches to image row 2.
        if (arrowTimer > 4) {
            if (targetRow - cursorRow == 1 && targetRow != -1) {
                upFrame = 2;
            }
            if (targetRow - cursorRow == -1 && targetRow != -1) {
                downFrame = 2;
            }
            if (targetCol - cursorCol == -1 && targetCol != -1) {
                rightFrame = 2;
            }
            if (targetCol - cursorCol == 1 && targetCol != -1) {
                leftFrame = 2;
            }
        }

        // Only directions that are allowed and have room get an arrow.
        if (canMoveUp && countFreeSteps(targetCol, targetRow, 0) != 0) {
            drawArrow(graphics, 0, upFrame);
        }
        if (canMoveDown && countFreeSteps(targetCol, targetRow, 1) != 0) {
            drawArrow(graphics, 1, downFrame);
        }
        if (canMoveRight && countFreeSteps(targetCol, targetRow, 2) != 0) {
            drawArrow(graphics, 2, rightFrame);
        }
        if (canMoveLeft && countFreeSteps(targetCol, targetRow, 3) != 0) {
            drawArrow(graphics, 3, leftFrame);
        }
    }

    /**
     * Draws one 24x12 or 12x24 arrow 14 pixels beyond the target's centre, choosing its image row
     * by frame; when the cursor stands on that arrow's side, the cursor image is reset to frame 0.
     */
    private void drawArrow(Graphics graphics, int direction, byte frame) {
        int x = tileX(targetCol) + 12 - 1;
        int y = tileY(targetRow) + 12 - 1 + 12;

        switch (direction) {
            case 0:
                graphics.setClip(x - 12, y - 14 - 12, 24, 12);
                graphics.drawImage(arrowUpImage, x - 12, y - 14 - 12 - frame * 12, 0);
                if (cursorCol != targetCol || cursorRow != targetRow - 1) {
                    return;
                }
                break;
            case 1:
                graphics.setClip(x - 12, y + 14, 24, 12);
                graphics.drawImage(arrowDownImage, x - 12, y + 14 - frame * 12, 0);
                if (cursorCol != targetCol || cursorRow != targetRow + 1) {
                    return;
                }
                break;
            case 2:
                graphics.setClip(x + 14, y - 12, 12, 24);
                graphics.drawImage(arrowRightImage, x + 14 - frame * 12, y - 12, 0);
                if (cursorCol != targetCol + 1 || cursorRow != targetRow) {
                    return;
                }
                break;
            case 3:
                graphics.setClip(x - 14 - 12, y - 12, 12, 24);
                graphics.drawImage(arrowLeftImage, x - 14 - 12 - frame * 12, y - 12, 0);
                if (cursorCol != targetCol - 1 || cursorRow != targetRow) {
                    return;
                }
                break;
            default:
                return;
        }

        cursorFrame = 0;
    }

    /**
     * Draws the moving tile shifted by pushOffset in pushDir, with its shadow in Table.values[0].
     */
    private void drawPushedTile(Graphics graphics, int offsetX, int offsetY) {
        byte tile = tileInfo[targetCol][targetRow][0];
        int x = tileX(targetCol) + offsetX;
        int y = tileY(targetRow) + offsetY - 3;

        if (pushDir == 0) {
            y -= pushOffset;
        }
        if (pushDir == 1) {
            y += pushOffset;
        }
        if (pushDir == 2) {
            x += pushOffset;
        }
        if (pushDir == 3) {
            x -= pushOffset;
        }

        graphics.setColor(Table.values[0]);
        graphics.setClip(x + 3, y + 15, 18, 18);
        graphics.fillRect(x + 3, y + 15, 18, 18);
        graphics.setClip(x, y, 24, 39);

        int frameX = tile % 100 * 24;
        int frameY = tile / 100 * 24;
        graphics.drawImage(tilesImage, x - frameX, y - frameY, 0);
    }

    // number of empty cells in the given direction
    private int countFreeSteps(int fromCol, int fromRow, int direction) {
        if (direction == -1) {
            return 0;
        }

        int col = fromCol;
        int row = fromRow;
        int steps = 0;

        while (true) {
            if (direction == 0) {
                row--;
            }
            if (direction == 1) {
                row++;
            }
            if (direction == 2) {
                col++;
            }
            if (direction == 3) {
                col--;
            }

            // Stops at the map edge or at the first non-empty cell: two empty cells followed by a
            // wall give 2.
            if (col < 0 || row < 0 || col > mapWidth - 1 || row > mapHeight - 1 || tileInfo[col][row][0] != -1) {
                return steps;
            }
            steps++;
        }
    }

    /**
     * The low four flag bits: the allowed push directions.
     */
    private int getTileFlags(int col, int row) {
        return tileInfo[col][row][1] & 0xf;
    }

    private static byte max(byte a, byte b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    /**
     * Draws the hero after the lower of its current and next rows, so while walking down it
     * overlaps the row it enters and stays behind rows further down.
     */
    private void drawHero(Graphics graphics, byte row) {
        if (row != max(heroRow, nextRow)) {
            return;
        }

        // The frame is centred horizontally on heroX, and its bottom lies 19 pixels below heroY.
        int x = heroX - cameraX - heroWidth / 2;
        int y = heroY - cameraY + 24 - heroHeight - 5;
        graphics.setClip(x, y, heroWidth, heroHeight);
        graphics.drawImage(heroImages[heroDir], x - heroFrame * heroWidth, y, 0);
    }

    // teleports the hero to the other cell with the same tile
    private void moveHeroTo(byte tile) {
        // Scans row by row and takes the first other cell with the same tile; without one the hero
        // stays. The cursor moves along with the hero.
        for (byte row = 0; row < mapHeight; row++) {
            for (byte col = 0; col < mapWidth; col++) {
                if (col == heroCol && row == heroRow || tileInfo[col][row][0] != tile) {
                    continue;
                }

                heroCol = col;
                heroRow = row;
                nextCol = heroCol;
                nextRow = heroRow;
                heroX = heroCenterX();
                heroY = heroCenterY();
                cursorCol = col;
                cursorRow = row;
                return;
            }
        }
    }

    /**
     * Runs after the hero enters a cell and chooseNextStep has picked the following one. It
     * honours a stop request, starts pickups, starts the exit animation on the exit cell, and
     * teleports on tiles 11 to 13.
     */
    private void onArrive() {
        if (stopAfterStep) {
            nextCol = heroCol;
            nextRow = heroRow;
        }

        // Stepping on a key or item starts its pickup; drawItems finishes it and updates the
        // counts.
        if (getKey(heroCol, heroRow) != -1) {
            pickupActive[heroCol][heroRow] = true;
        }

        if (getItemId(heroCol, heroRow) != -1) {
            pickupActive[heroCol][heroRow] = true;
        }

        // Stopping the hero here keeps moveHero from walking on while state 13 plays.
        if (heroCol == exitCol && heroRow == exitRow) {
            nextCol = heroCol;
            nextRow = heroRow;
            nextState = 13;
        }

        byte tile = tileInfo[heroCol][heroRow][0];
        // Arriving on one of tiles 11 to 13 moves the hero to another cell with the same tile.
        if (tile >= 11 && tile <= 13) {
            moveHeroTo(tile);
        }
    }

    /**
     * Called before the cell index changes, so it acts on the cell being left.
     */
    private void onStep() {
        // stepping off a crumbling tile breaks it
        if (tileInfo[heroCol][heroRow][0] == 9) {
            tileBreaking[heroCol][heroRow] = true;

            if (vibroEnabled) {
                Midlet.vibrate(VIBRO_DURATION);
            }
        }
    }

    /**
     * Moves heroX and heroY toward the next cell; once 24 pixels from the current cell centre, the
     * hero enters the next cell. At 3 pixels per frame a cell takes 8 frames.
     */
    private void moveHero() {
        if (heroCol < nextCol) {
            heroX += speedTable[heroFrame] / 2;
        }
        if (heroCol > nextCol) {
            heroX -= speedTable[heroFrame] / 2;
        }
        if (heroRow < nextRow) {
            heroY += speedTable[heroFrame] / 2;
        }
        if (heroRow > nextRow) {
            heroY -= speedTable[heroFrame] / 2;
        }

        // The order matters: onStep must see the old cell, and onArrive the new one with nextCol
        // already chosen, so that a stop or a teleport can override it.
        if (heroX - heroCenterX() >= 24) {
            onStep();
            heroCol++;
            chooseNextStep();
            onArrive();
        }
        if (heroCenterX() - heroX >= 24) {
            onStep();
            heroCol--;
            chooseNextStep();
            onArrive();
        }
        if (heroY - heroCenterY() >= 24) {
            onStep();
            heroRow++;
            chooseNextStep();
            onArrive();
        }
        if (heroCenterY() - heroY >= 24) {
            onStep();
            heroRow--;
            chooseNextStep();
            onArrive();
        }
    }

    /**
     * Centre of the hero's cell in map pixels.
     */
    private int heroCenterX() {
        return heroCol * 24 + 12;
    }

    private int heroCenterY() {
        return heroRow * 24 + 12;
    }

    // 127 marks blocked cells, 126 free ones
    private void resetDistances() {
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                // Flag 0x10 blocks walking; vacated and broken cells get it in this class, and the
                // exit holds it while closed.
                if ((tileInfo[i][j][1] & 0x10) != 0) {
                    distanceMap[i][j] = 127;
                } else {
                    distanceMap[i][j] = 126;
                }
            }
        }
    }

    // flood fill from the cursor until the hero (125) is reached
    private boolean findPath() {
        // The cursor gets -128 and each wave adds one, so values grow with distance from the
        // cursor. The search ends when a wave touches the hero's 125 and gives up after the value
        // 99, that is after 228 waves.
        distanceMap[cursorCol][cursorRow] = -128;
        distanceMap[heroCol][heroRow] = 125;

        for (byte step = -128; step < 100; step++) {
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    if (distanceMap[col][row] == step) {
                        for (byte dx = -1; dx <= 1; dx++) {
                            for (byte dy = -1; dy <= 1; dy++) {
                                // abs(dx) + abs(dy) != 2 leaves the four neighbours plus the cell
                                // itself; the cell itself never holds 125 or 126 here, so
                                // including it changes nothing.
                                if (abs(dx) + abs(dy) != 2 && col + dx >= 0 && col + dx <= mapWidth - 1
                                        && row + dy >= 0 && row + dy <= mapHeight - 1) {
                                    if (distanceMap[col + dx][row + dy] == 125) {
                                        return true;
                                    }
                                    if (distanceMap[col + dx][row + dy] == 126) {
                                        distanceMap[col + dx][row + dy] = (byte) (step + 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Picks the lowest distanceMap value among the hero's cell and its four neighbours, so the
     * hero walks downhill toward the cursor. Its own cell takes part: on the cursor cell (-128) it
     * wins and the hero stops, and when the flood never reached the hero, its own 125 beats the
     * unvisited 126 neighbours and the hero stays.
     */
    private void chooseNextStep() {
        byte min = 127;

        for (byte dx = -1; dx <= 1; dx++) {
            for (byte dy = -1; dy <= 1; dy++) {
                if (abs(dx) + abs(dy) != 2 && heroCol + dx >= 0 && heroCol + dx <= mapWidth - 1
                        && heroRow + dy >= 0 && heroRow + dy <= mapHeight - 1
                        && distanceMap[heroCol + dx][heroRow + dy] < min) {
                    min = distanceMap[heroCol + dx][heroRow + dy];
                    nextCol = (byte) (heroCol + dx);
                    nextRow = (byte) (heroRow + dy);
                }
            }
        }

        // Only one axis changes per step, so at most one of these sets heroDir; with no change the
        // old direction is kept.
        if (nextRow < heroRow) {
            heroDir = 0;
        }
        if (nextRow > heroRow) {
            heroDir = 1;
        }
        if (nextCol > heroCol) {
            heroDir = 2;
        }
        if (nextCol < heroCol) {
            heroDir = 3;
        }
    }

    /**
     * Marks the level cleared and advances: after level 9 the next world starts at level 0, and
     * after the last world the main menu opens instead of a level load. Progress reaches storage
     * only through saveProgress.
     */
    private void completeLevel() {
        stageCleared[worldIndex][levelIndex] = true;

        levelIndex++;
        if (levelIndex >= LEVELS_PER_WORLD) {
            levelIndex = 0;
            worldIndex++;
        }

        nextState = 11;
        if (worldIndex >= WORLDS_TOTAL) {
            nextState = 9;
        }
    }
}
