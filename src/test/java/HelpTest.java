/*
 * Opens the first help topic from screen 6 and checks that its page holds the wrapped topic text
 * and scrolls one line per down press. The right soft key returns to the topic list with item 0
 * selected. Then the fifth topic opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {

    @Test
    public void topicsOpenTheirPagesAndScroll() throws Exception {
        Phone.start();
        Phone.open(5, 6);
        Phone.open(0, 12);
        // Only a prefix is compared, because the long text is split over several wrapped lines.
        assertTrue(Phone.text(26).startsWith(Phone.lines()[0]));
        assertEquals(Phone.text(105), Phone.lines()[Phone.lines().length - 1]);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(GameCanvas2.class, null, "scrollOffset"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.tick();
        assertEquals(6, Phone.screen());
        assertEquals(0, Phone.selected());

        Phone.open(4, 12);
        assertEquals(Phone.text(49), Phone.lines()[0]);
        assertTrue(Phone.lines()[1].startsWith(Phone.text(50)));
    }
}
