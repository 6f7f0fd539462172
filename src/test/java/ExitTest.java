/*
 * Checks the exit path from the main menu. The right soft key opens screen 9, and its first item
 * returns to the menu. Moving down to its second item and firing leaves the canvas timer null and
 * makes MicroEmulator stop reporting this MIDlet as the current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        Phone.start();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.tick();
        assertEquals(9, Phone.screen());
        Phone.open(0, 1);
        // Item 7, the last main menu item in StartTest's list, reaches the same screen 9 as the
        // right soft key.
        Phone.open(7, 9);
        assertSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.tick();
        assertNull(GameMidlet.canvas.timer);
        assertNotSame(GameMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
