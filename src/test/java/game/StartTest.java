/*
 * Checks start-up on a freshly started MIDlet: the boot state, the loaded TextFont data, both
 * music answers and the main menu. Name order puts the boot check first, before any test here
 * leaves the music question or shortens the tick.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up: loading, splash, the music question and the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void bootReachesMusicQuestionWithDataLoaded() {
        assertEquals(21, state());
        // A frameDelay of 40 is the game's own tick, not yet shortened by fast.
        assertEquals(40, getInt("frameDelay"));
        Class<?> font = gameClass("unnamed.TextFont");
        assertEquals(82, ((Vector<?>) get(font, "lines")).size());
        assertEquals("PLAY_MUSIC?", ((Vector<?>) get(font, "lines")).elementAt(32));
        byte[] charMap = (byte[]) get(font, "charMap");
        assertEquals(0, charMap['0']);
        assertEquals(20, charMap['A']);
        assertEquals(78, charMap['^']);
        assertEquals(80, charMap['_']);
        // A space maps to -1 in charMap, the missing character that the menu-line test draws.
        assertEquals(-1, charMap[' ']);
        assertEquals("HTTP://LOCALHOST/GAMES", get(canvas(), "siteUrl"));
    }

    @Test
    public void eachMusicAnswerReachesMainMenu() {
        enter(21);
        press(SOFT_LEFT);
        waitFor(() -> state() == 9);
        assertTrue(getBool("musicEnabled"));

        enter(21);
        press(SOFT_RIGHT);
        waitFor(() -> state() == 9);
        assertFalse(getBool("musicEnabled"));
    }

    @Test
    public void mainMenuSelectionWrapsAround() {
        enter(9);
        assertEquals(0, getInt("selected"));
        press(UP);
        // Up from row 0 wraps to row 4, so the main menu has five rows.
        assertEquals(4, getInt("selected"));
        press(DOWN);
        assertEquals(0, getInt("selected"));
        press(DOWN);
        assertEquals(1, getInt("selected"));
    }

    @Test
    public void menuLineWithACharacterMissingFromTheFontIsDrawn() {
        enter(9);
        @SuppressWarnings("unchecked")
        Vector<Object> lines = (Vector<Object>) get(gameClass("unnamed.TextFont"), "lines");
        Object play = lines.elementAt(44);
        lines.setElementAt("PLAY GAME", 44);
        try {
            screen();
        } finally {
            // lines is the game's static font data, so the original line is put back even if
            // painting throws.
            lines.setElementAt(play, 44);
        }
    }
}
