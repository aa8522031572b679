/*
 * Drives the game through Phone to check the level menu and play: each test opens a level with
 * play, walks the hero with walkTo, and reads canvas fields and tileInfo cells by reflection. The
 * tests share the MIDlet that mainMenu starts. One test quits and restarts it, to read cleared
 * stages back from the record store.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level menu and playing the levels: walking, pushing, keys, items, the exit and saved progress. */
public class LevelTest {

    @BeforeClass
    public static void mainMenu() {
        // Deleting the emulator's record files first means no stage starts out cleared, which the
        // saved-progress test relies on.
        wipeRecords();
        // press goes through canvas(), which starts the MIDlet and waits at the music question;
        // the right soft key answers it with music off.
        press(SOFT_RIGHT);
        waitFor(() -> state() == 9);
        fast();
    }

    @Test
    public void levelMenuChangesWorldScrollsAndStartsTheChosenLevel() {
        enter(9);
        press(FIRE);
        waitFor(() -> state() == 15);
        press(RIGHT);
        assertEquals(1, getInt("worldSelect"));
        press(LEFT);
        press(LEFT);
        assertEquals(2, getInt("worldSelect"));
        // Ten levels show seven rows at a time: selected 7 moves the top to 1 (rows 1 to 7),
        // wrapping down to 0 resets it, and up from 0 wraps to 9 with top 3 (rows 3 to 9).
        press(DOWN, 7);
        assertEquals(7, getInt("selected"));
        assertEquals(1, getInt("selectedTop"));
        press(DOWN, 3);
        assertEquals(0, getInt("selected"));
        assertEquals(0, getInt("selectedTop"));
        press(UP);
        assertEquals(9, getInt("selected"));
        assertEquals(3, getInt("selectedTop"));
        press(FIRE);
        waitFor(() -> state() == 10);
        assertEquals(2, getInt("worldIndex"));
        assertEquals(9, getInt("levelIndex"));
        assertEquals(20, getInt("mapWidth"));
    }

    @Test
    public void heroWalksAroundVoidAndStaysWhenTheCellCannotBeReached() {
        play(1, 6);
        walkTo(5, 1);
        assertEquals(5, getInt("heroCol"));
        assertEquals(1, getInt("heroRow"));
        // the item behind the lock on the other island
        cursorTo(5, 3);
        press(FIRE);
        ticks(2);
        // Fire on a cell that cannot be reached leaves the target on the hero's own cell instead
        // of starting a walk.
        assertEquals(5, getInt("nextCol"));
        assertEquals(1, getInt("nextRow"));
        assertTrue(getBool("blinkToNormal"));
        int frame = getInt("cursorFrame");
        assertTrue(frame == 2 || frame == 3);
    }

    @Test
    public void pushedTileSlidesToTheLastFreeCellCarryingTheHero() {
        play(0, 4);
        walkTo(3, 2);
        // cell returns the array held in tileInfo itself, so clone keeps a snapshot of the tile to
        // compare after the slide.
        byte[] tile = cell(3, 2).clone();
        cursorTo(4, 2);
        assertEquals(2, getInt("pushDir"));
        press(FIRE);
        waitFor(() -> state() == 12);
        waitFor(() -> state() == 10);
        // The tile slid from column 3 to column 7, and the vacated cell takes the same first two
        // values that a fallen crumbling tile has.
        assertArrayEquals(tile, cell(7, 2));
        assertArrayEquals(new byte[] {-1, 16, 0}, cell(3, 2));
        assertEquals(7, getInt("heroCol"));
        assertEquals(7, getInt("cursorCol"));
    }

    @Test
    public void keyOpensOnlyTheLockOfItsColour() {
        play(0, 7);
        walkTo(1, 1);
        assertEquals(1, getInt("keyCount"));
        cursorTo(6, 3);
        press(FIRE);
        ticks(20);
        assertEquals(6, cell(6, 3)[2]);
        assertEquals(1, getInt("keyCount"));
        cursorTo(3, 3);
        press(FIRE);
        waitFor(() -> cell(3, 3)[2] == 0);
        assertEquals(0, cell(3, 3)[1] & 0x10);
        assertEquals(0, getInt("keyCount"));
    }

    @Test
    public void lastItemOpensTheExitWhichEndsTheLevel() {
        play(0, 5);
        walkTo(2, 1);
        cursorTo(4, 3);
        press(FIRE);
        waitFor(() -> (cell(4, 3)[1] & 0x10) == 0);
        walkTo(6, 3);
        assertEquals(0, getInt("itemsLeft"));
        waitFor(() -> (cell(9, 3)[1] & 0x10) == 0);
        walkTo(9, 3);
        waitFor(() -> state() == 13);
        waitFor(() -> state() == 14);
        press(FIRE);
        waitFor(() -> state() == 10);
        assertEquals(0, getInt("worldIndex"));
        assertEquals(6, getInt("levelIndex"));
        assertTrue(((boolean[][]) get(canvas(), "stageCleared"))[0][5]);
    }

    @Test
    public void tenthLevelLeadsToTheNextWorldAndTheLastToTheMainMenu() {
        play(0, 9);
        // Entering state 14 directly, as the exit does after state 13, counts the level as cleared
        // without playing it.
        enter(14);
        press(FIRE);
        waitFor(() -> state() == 10);
        assertEquals(1, getInt("worldIndex"));
        assertEquals(0, getInt("levelIndex"));

        play(2, 9);
        enter(14);
        press(FIRE);
        waitFor(() -> state() == 9);
    }

    @Test
    public void crumblingTileFallsAfterTheHeroLeavesIt() {
        play(2, 1);
        walkTo(3, 1);
        assertEquals(9, cell(3, 1)[0]);
        walkTo(4, 1);
        waitFor(() -> cell(3, 1)[0] == -1);
        assertEquals(16, cell(3, 1)[1]);
    }

    @Test
    public void teleportMovesTheHeroToItsTwin() {
        play(1, 0);
        walkTo(4, 1);
        assertEquals(8, getInt("heroCol"));
        assertEquals(1, getInt("heroRow"));
    }

    @Test
    public void clearedStagesAreKeptWhenTheGameStartsAgain() {
        play(1, 2);
        enter(14);
        press(FIRE);
        waitFor(() -> state() == 10);
        // quit destroys the MIDlet and start launches a new one, whose stageCleared comes back
        // from the file record store; level 3 of world 1 stays uncleared even though play had
        // moved on to it.
        quit();
        start();
        assertTrue(((boolean[][]) get(canvas(), "stageCleared"))[1][2]);
        assertFalse(((boolean[][]) get(canvas(), "stageCleared"))[1][3]);
    }
}
