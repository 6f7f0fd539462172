/*
 * Checks that pausing a game ends the demo. After eight zero rolls the match is on frame index 4,
 * the fifth frame. The right soft key then leads to screen 17 instead of the pause menu. Screen 17
 * shows the demo-over lines and a two-item menu, and its second item leads on to screen 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoEndTest {

    @Test
    public void pausingInTheFifthFrameEndsTheDemo() throws Exception {
        Phone.start();
        Phone.open(0, 3);
        Phone.play(new int[] {0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(4, GameMidlet.instance.scoreCard.frame);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.tick();
        assertTrue(GameMidlet.didSayit);
        assertTrue(GameCanvas2.menuMode);
        assertEquals(17, Phone.screen());
        assertArrayEquals(new String[] {"Demo Over,", "Get the Full Version!"}, Phone.lines());
        assertArrayEquals(new String[] {"Buy It Now", Phone.text(10)}, Phone.menuItems());

        Phone.press(Phone.RIGHT_SOFT);
        Phone.untilScreen(9);
        // Item 0 of screen 9 goes back to the screen it came from: here demo-over screen 17, as it
        // goes back to the main menu in ExitTest.
        Phone.open(0, 17);
    }
}
