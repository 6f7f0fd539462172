/*
 * Plays into pause menu screen 2 and checks its three items. The sound item flips soundFxEnabled
 * and its own label while staying on screen 2. The first item resumes play in the same frame. The
 * quit item raises a confirmation that the right soft key cancels and the left soft key accepts,
 * returning to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseContinuesTogglesSoundAndQuitsAfterYes() throws Exception {
        Phone.start();
        Phone.open(0, 3);
        BowlingMatch match = GameMidlet.instance.scoreCard;
        Phone.play(new int[] {3});
        Phone.press(Phone.RIGHT_SOFT);
        Phone.untilScreen(2);
        assertArrayEquals(new String[] {Phone.text(92), Phone.text(108) + Phone.text(62), Phone.text(10)}, Phone.menuItems());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(2, Phone.screen());
        assertTrue(GameMidlet.instance.soundFxEnabled);
        assertEquals(Phone.text(108) + Phone.text(61), Phone.menuItems()[1]);

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertFalse(GameCanvas2.menuMode);
        Phone.play(new int[] {4});
        // The 3 before the pause and the 4 after it fall in frame 0, so its score is 3 + 4 = 7.
        assertEquals(7, match.frameScores[0][0]);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.untilScreen(2);
        // Choosing quit keeps screen 2; the confirmation shows only through confirmingQuit.
        Phone.open(2, 2);
        Phone.tick();
        assertTrue(((Boolean) Phone.get(GameCanvas2.class, null, "confirmingQuit")).booleanValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.tick();
        assertFalse(((Boolean) Phone.get(GameCanvas2.class, null, "confirmingQuit")).booleanValue());
        assertEquals(2, Phone.screen());
        // The selection is still on the quit item, so fire raises the question again and the left
        // soft key then confirms it.
        Phone.press(Phone.FIRE);
        Phone.tick();
        Phone.press(Phone.LEFT_SOFT);
        Phone.untilScreen(1);
        assertTrue(GameCanvas2.menuMode);
    }
}
