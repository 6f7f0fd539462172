/*
 * Catches the text MicroEmulator shows through its message listeners when the MIDlet hands an
 * address to the phone. Checks that Buy It Now and Get More Games request the expected addresses.
 * Both tests share one MIDlet started once for the class, so each returns to the main menu at its
 * end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Buy It Now and Get More Games hand their addresses to the phone, which shows them. */
public class PlatformRequestTest {

    /**
     * volatile so the text set by the listener is seen by the test thread's polling; each test
     * sets it to null before its press so MESSAGE waits for a new message.
     */
    static volatile String shown;

    static final Callable<Boolean> MESSAGE = new Callable<Boolean>() {
        public Boolean call() {
            return shown != null;
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable cause) {
                shown = text;
            }
        });
        Phone.start();
    }

    @Test
    public void buyItNowRequestsTheUpgradeAddress() throws Exception {
        // Main menu item 2, Buy It Now, opens screen 17, the screen a finished demo shows; firing
        // there keeps screen 17.
        Phone.open(2, 17);
        shown = null;
        Phone.press(Phone.FIRE);
        Phone.until(MESSAGE);
        assertTrue(shown, shown.endsWith("http://upgrade.example/bowling"));
        assertEquals(17, Phone.screen());
        Phone.open(1, 1);
    }

    @Test
    public void getMoreGamesRequestsTheChosenGamesAddress() throws Exception {
        // One right press on screen 26 moves to the second game, so the address must end with
        // contentUrls[1].
        Phone.open(3, 26);
        Phone.press(Phone.RIGHT);
        shown = null;
        Phone.press(Phone.FIRE);
        Phone.until(MESSAGE);
        assertTrue(shown, shown.endsWith(GameMidlet.contentUrls[1]));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.untilScreen(1);
    }
}
