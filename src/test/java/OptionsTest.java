/*
 * Sets each option from options screen 8 and checks the labels the menu then shows. It then starts
 * a game to see the choices take effect: level 1 is loaded, image 16 stays unloaded and the ball
 * image carries the chosen colour. Each option screen is opened by item index, changed with left
 * or right, confirmed with fire, and the test waits for screen 8 again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void chosenOptionsShowAndTheNextGameUsesThem() throws Exception {
        Phone.start();
        Phone.open(6, 8);
        Phone.open(0, 20);
        Phone.press(Phone.LEFT);
        assertEquals("Extreme", Phone.menuItems()[Phone.selected()]);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertEquals(20, Phone.screen());
        // The first fire stays on screen 20 but has already set gameType to 1; a right press and a
        // second fire then return to screen 8.
        assertEquals(1, GameMidlet.instance.gameType);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.untilScreen(8);

        Phone.open(1, 21);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.untilScreen(8);
        Phone.open(2, 22);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.untilScreen(8);
        Phone.open(3, 24);
        Phone.press(Phone.FIRE);
        Phone.untilScreen(8);
        assertTrue(GameMidlet.musicEnabled);
        // Each label joins an option's name text with the text of its current value; the last
        // item, text 18, has no value part.
        assertArrayEquals(new String[] {Phone.text(54) + Phone.text(55), Phone.text(57) + Phone.text(58),
            Phone.text(60) + Phone.text(84), Phone.text(63) + Phone.text(61), Phone.text(108) + Phone.text(62),
            Phone.text(18)}, Phone.menuItems());

        Phone.open(5, 1);
        Phone.open(0, 3);
        Phone.tick();
        assertEquals(1, GameMidlet.instance.scene.levelIndex);
        assertNull(Resources.images[16]);
        Image ball = Resources.images[7];
        int[] pixel = new int[1];
        ball.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The mask drops the alpha byte so only the red, green and blue of pixel (0, 0) are
        // compared.
        assertEquals(0x1ea03c, pixel[0] & 0xffffff);
    }
}
