/*
 * Checks that Phone.start reaches the main menu and that its eight items come in order, three of
 * them fixed strings rather than string table entries.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashAndIntroLeadToTheMainMenu() throws Exception {
        Phone.start();
        assertArrayEquals(new String[] {Phone.text(5), "Pass 'n Play", "Buy It Now", "Get More Games", "Scores",
            Phone.text(8), Phone.text(9), Phone.text(10)}, Phone.menuItems());
    }
}
