/*
 * Finishes a game of two strikes then zeros. That is worth (10 + 10 + 0) + (10 + 0 + 0) = 30 with
 * a longest strike run of 2, and scores screen 10 must show both. The records are then reset
 * through screen 11, and the view shows zeros.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoresTest {

    @Test
    public void viewShowsTheLastRecordsAndResetClearsThem() throws Exception {
        Phone.start();
        Phone.open(0, 3);
        Phone.play(new int[] {10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(14, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.untilScreen(1);
        Phone.open(4, 5);
        Phone.open(0, 10);
        assertArrayEquals(new String[] {Phone.text(87) + 30, null, Phone.text(88), Phone.text(89) + 2}, Phone.lines());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.untilScreen(5);

        Phone.open(1, 11);
        // Item 0 of screen 11 goes back without clearing, as the high score still reads 30; item 1
        // is the one that clears.
        Phone.open(0, 5);
        assertEquals(30, GameMidlet.instance.highScore);
        Phone.open(1, 11);
        Phone.open(1, 5);
        Phone.open(0, 10);
        assertArrayEquals(new String[] {Phone.text(87) + 0, null, Phone.text(88), Phone.text(89) + 0}, Phone.lines());
    }
}
