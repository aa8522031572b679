/*
 * Checks the screens outside play by pressing keys through Phone and reading canvas and
 * SoundPlayer fields. mainMenu brings each test to the main menu with the quicker tick, answering
 * the music question first when the MIDlet has just started. closeHint and pauseAndChoose wrap the
 * hint and pause-menu steps that the tests repeat. One test quits the game, so the next canvas()
 * call starts a fresh MIDlet.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Before;
import org.junit.Test;

/** The screens beside play: pause, help, hints, demo walk, options, credits and quit. */
public class ScreensTest {

    @Before
    public void mainMenu() {
        // State 21 appears only on a fresh start, on first use or after quit; the right soft key
        // answers no, leaving music off as the options test expects.
        if (state() == 21) {
            press(SOFT_RIGHT);
        }
        enter(9);
        fast();
    }

    private static void closeHint(int index) {
        waitFor(() -> state() == 18);
        assertEquals(index, getInt("messageIndex"));
        press(FIRE);
        waitFor(() -> state() == 10);
    }

    private static void pauseAndChoose(int row) {
        press(SOFT_RIGHT);
        waitFor(() -> state() == 16);
        // The pause rows, as the tests use them: 0 continues, 1 restarts, 2 opens help and 3
        // leaves to the main menu.
        press(DOWN, row);
        press(FIRE);
    }

    @Test
    public void pauseMenuContinuesRestartsOpensHelpAndLeaves() {
        play(0, 2);
        walkTo(2, 1);
        // The walk to (2, 1) took one of two items, so continue must keep it, and restart must
        // restore both and put the hero back at column 1.
        assertEquals(1, getInt("itemsLeft"));
        pauseAndChoose(0);
        waitFor(() -> state() == 10);
        assertEquals(2, getInt("heroCol"));
        assertEquals(1, getInt("itemsLeft"));

        pauseAndChoose(1);
        waitFor(() -> state() == 10);
        assertEquals(1, getInt("heroCol"));
        assertEquals(2, getInt("itemsLeft"));

        pauseAndChoose(2);
        waitFor(() -> state() == 22);
        assertTrue(getBool("fromPauseMenu"));
        press(SOFT_RIGHT);
        waitFor(() -> state() == 16);
        assertEquals(2, getInt("selected"));
        press(DOWN);
        press(FIRE);
        waitFor(() -> state() == 9);
    }

    @Test
    public void helpPagesScrollAndReturnToTheirTopic() {
        press(DOWN);
        press(FIRE);
        waitFor(() -> state() == 22);
        press(DOWN, 2);
        press(FIRE);
        waitFor(() -> state() == 5);
        assertEquals(2, get(get(canvas(), "scrollText"), "index"));
        press(FIRE);
        waitFor(() -> state() == 22);
        assertEquals(2, getInt("selected"));

        press(UP, 2);
        press(FIRE);
        waitFor(() -> state() == 5);
        Object page = get(canvas(), "scrollText");
        assertEquals(0, get(page, "index"));
        assertTrue(((String[]) get(page, "lines")).length > (Integer) get(page, "visibleLines"));
        Image screen = screen();
        assertEquals(16756435, pixel(screen, 120, 240));
        assertEquals(0xFFFFFF, pixel(screen, 230, 240));
        press(DOWN);
        assertEquals(1, get(page, "scrollOffset"));
        press(UP);
        assertEquals(0, get(page, "scrollOffset"));
        press(SOFT_LEFT);
        waitFor(() -> state() == 22);
        assertEquals(0, getInt("selected"));
        press(SOFT_RIGHT);
        waitFor(() -> state() == 9);
        assertEquals(1, getInt("selected"));
    }

    @Test
    public void hintsShowOncePerAttemptAndNotAfterAPush() {
        play(0, 0);
        waitFor(() -> state() == 18);
        assertEquals(0, pixel(screen(), 120, 240));
        closeHint(0);
        walkTo(6, 11);
        closeHint(1);
        ticks(15);
        assertEquals(10, state());

        pauseAndChoose(1);
        // Restart begins a new attempt, so hint 0 shows again.
        closeHint(0);
        cursorTo(6, 8);
        cursorTo(6, 9);
        press(FIRE);
        // Waiting for tile kind 3 at (6, 9) confirms the push; after it, reaching (6, 11) opens no
        // hint.
        waitFor(() -> state() == 10 && cell(6, 9)[0] == 3);
        walkTo(6, 11);
        ticks(15);
        assertEquals(10, state());
        assertEquals(6, getInt("heroCol"));
        assertEquals(11, getInt("heroRow"));
    }

    @Test
    public void demoWalkWalksAndPushesThenStopsOnRequest() {
        play(0, 0);
        closeHint(0);
        press(SOFT_LEFT);
        waitFor(() -> state() == 19);
        assertTrue(getBool("autoWalking"));
        // The demo runs by itself and hands back to play, having pushed tiles of kind 3 into both
        // cells checked below.
        waitFor(() -> state() == 10);
        assertEquals(11, getInt("heroCol"));
        assertEquals(7, getInt("heroRow"));
        assertEquals(3, cell(6, 9)[0]);
        assertEquals(3, cell(9, 7)[0]);

        // A second left soft key resumes the demo from where it stopped; the right soft key ends
        // it, and twenty idle ticks show the hero no longer moves.
        press(SOFT_LEFT);
        waitFor(() -> state() == 19);
        assertEquals(12, getInt("heroCol"));
        assertEquals(3, cell(9, 9)[0]);
        press(SOFT_RIGHT);
        waitFor(() -> state() == 10);
        assertFalse(getBool("autoWalking"));
        ticks(20);
        assertEquals(12, getInt("heroCol"));
        assertEquals(7, getInt("heroRow"));
    }

    @Test
    public void optionsToggleMusicAndVibration() {
        press(DOWN, 2);
        press(FIRE);
        waitFor(() -> state() == 20);
        // labels is read once, yet its values change with each toggle, so the game writes the new
        // label numbers into this same menus[4] array.
        int[] labels = ((int[][]) get(canvas(), "menus"))[4];
        Class<?> sound = gameClass("unnamed.SoundPlayer");
        assertEquals(53, labels[0]);
        press(FIRE);
        assertTrue(getBool("musicEnabled"));
        assertEquals(52, labels[0]);
        Player first = (Player) get(sound, "player");
        assertNotNull(first);
        assertEquals("/menu.mid", get(sound, "currentFile"));
        // Calling playerUpdate with END_OF_MEDIA, as the emulator would, makes SoundPlayer close
        // the finished player and create another in its place.
        call(canvas(), "playerUpdate", first, PlayerListener.END_OF_MEDIA, null);
        assertNotSame(first, get(sound, "player"));
        assertEquals(Player.CLOSED, first.getState());
        press(FIRE);
        assertFalse(getBool("musicEnabled"));
        assertEquals(53, labels[0]);
        assertNull(get(sound, "player"));

        press(DOWN);
        press(FIRE);
        assertFalse(getBool("vibroEnabled"));
        assertEquals(55, labels[1]);
        press(FIRE);
        assertTrue(getBool("vibroEnabled"));
        assertEquals(54, labels[1]);
        press(SOFT_RIGHT);
        waitFor(() -> state() == 9);
        assertEquals(2, getInt("selected"));
    }

    @Test
    public void creditsScrollAndCloseByKeyOrByThemselves() {
        press(DOWN, 3);
        press(FIRE);
        waitFor(() -> state() == 6);
        ticks(10);
        assertTrue(getInt("creditsOffset") < -5);
        press(FIRE);
        waitFor(() -> state() == 9);
        assertEquals(3, getInt("selected"));

        press(FIRE);
        waitFor(() -> state() == 6);
        waitFor(() -> state() == 9);
        assertTrue(getInt("creditsOffset") < -364);
    }

    @Test
    public void quitAsksThenShowsTheSiteSavesAndEnds() {
        press(UP);
        press(FIRE);
        waitFor(() -> state() == 4);
        press(SOFT_RIGHT);
        waitFor(() -> state() == 9);
        File records = new File(System.getProperty("user.home"), ".microemulator");
        // Records are wiped just before quitting, so their existence afterwards shows that quit
        // saved them.
        wipeRecords();
        quit();
        // canvas() starts a new MIDlet here, since quit left none running; the next test's
        // mainMenu then meets the music question.
        assertEquals("HTTP://LOCALHOST/GAMES", get(canvas(), "siteUrl"));
        assertTrue(records.exists());
    }
}
