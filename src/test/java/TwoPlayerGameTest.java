/*
 * Sets up a two-player game on screen 4, changing one choice on screen 21 and player 2's palette
 * on screen 22. It then plays alternating turns to two-player result screen 15. A frame by one
 * player is followed by match state 6, where "Player 2" is drawn and fire hands over the turn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

public class TwoPlayerGameTest {

    @Test
    public void setupSetsEachPlayerThenTurnsAlternateToTheResult() throws Exception {
        Phone.start();
        Phone.open(1, 4);
        Phone.open(3, 21);
        // Screen 21 opens with item 1 selected, so fire alone sets that value, which item 3 then
        // shows as text 58.
        assertEquals(1, Phone.selected());
        Phone.press(Phone.FIRE);
        Phone.untilScreen(4);
        assertEquals(Phone.text(16) + Phone.text(58), Phone.menuItems()[3]);
        Phone.open(4, 22);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.untilScreen(4);
        // Only player 2's palette entry moves to 1; player 1's stays 0.
        assertEquals(1, GameMidlet.instance.paletteIndex[2]);
        assertEquals(0, GameMidlet.instance.paletteIndex[1]);
        assertEquals(Phone.text(17) + Phone.text(83), Phone.menuItems()[4]);

        Phone.open(0, 13);
        BowlingMatch match = GameMidlet.instance.scoreCard;
        assertEquals(2, match.playerCount);
        assertNotNull(Resources.images[60]);
        Phone.bowl(3);
        Phone.bowl(4);
        // Fire passes each state 4 until state 6, the change of player, shows.
        Phone.until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (GameMidlet.instance.scoreCard.state == 4) {
                    Phone.press(Phone.FIRE);
                }
                return GameMidlet.instance.scoreCard.state == 6;
            }
        });
        assertTrue(Arrays.asList(GameMidlet.canvas.drawItem).contains("Player 2"));
        assertEquals(1, match.currentPlayer);
        Phone.press(Phone.FIRE);
        Phone.bowl(5);
        assertEquals(1, GameMidlet.instance.scene.levelIndex);
        Phone.play(new int[] {5});
        // Each pass is one frame per player: 3 + 4 for player 1, then a 5-5 spare for player 2.
        for (int f = 1; f < 9; f++) {
            Phone.play(new int[] {3, 4, 5, 5});
        }
        // The last call ends both tenth frames: 3, 4 for player 1, then 5, 5 and a bonus 5 for
        // player 2.
        Phone.play(new int[] {3, 4, 5, 5, 5});
        assertEquals(15, Phone.screen());
        // Player 2's ten spares each take the next 5 as bonus, 10 × 15 = 150, against player 1's
        // 10 × 7 = 70.
        assertEquals(70, Phone.expectedTotal(match, 0));
        assertEquals(150, Phone.expectedTotal(match, 1));
        assertEquals(70, GameMidlet.instance.scoreView.counts[0][9]);
        assertEquals(150, GameMidlet.instance.scoreView.counts[1][9]);
        // The lower score is shown with a leading space, so both totals take three characters.
        assertArrayEquals(new String[] {Phone.text(96), null, Phone.text(95) + "150", Phone.text(94) + " 70"}, Phone.lines());
    }
}
