/*
 * Three games share one started MIDlet, each begun by Phone.newGame. A frame's score stays -1
 * until its bonus balls are thrown; the tests also check the running counts, the scorecard's cell
 * codes and the longest strike run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** BowlingMatch's scoring and the Scorecard's cells, totals and strike run, through played games. */
public class ScoringTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void strikesAndSparesWaitForTheirBonusBalls() throws Exception {
        Phone.newGame();
        BowlingMatch match = GameMidlet.instance.scoreCard;
        short[] scores = match.frameScores[0];
        Phone.play(new int[] {10, 7});
        // A strike followed by only one ball, the 7, still lacks its second bonus ball, so frame 0
        // reads -1.
        assertEquals(-1, scores[0]);
        Phone.play(new int[] {3});
        // The 3 completes it: 10 + 7 + 3 = 20. The 7 and 3 also make frame 1 a spare, which waits
        // for the next ball.
        assertEquals(20, scores[0]);
        assertEquals(-1, scores[1]);
        Phone.play(new int[] {4});
        assertEquals(-1, scores[1]);
        Phone.play(new int[] {2, 10, 10, 3, 4, 0, 0, 9, 0, 0, 10, 10, 5});
        assertEquals(-1, scores[9]);
        Phone.play(new int[] {5});
        // Frame by frame: 10+7+3=20, 7+3+4=14, 4+2=6, 10+10+3=23, 10+3+4=17, 3+4=7, 0+0=0, 9+0=9,
        // 0+10+10=20, and the tenth 10+5+5=20, summing to 136.
        assertArrayEquals(new short[] {20, 14, 6, 23, 17, 7, 0, 9, 20, 20}, scores);
        assertEquals(14, Phone.screen());
        assertEquals(Phone.text(98) + 136, Phone.lines()[1]);

        Scorecard card = GameMidlet.instance.scoreView;
        assertArrayEquals(new short[] {20, 34, 40, 63, 80, 87, 87, 96, 116, 136}, card.counts[0]);
        byte[][] cells = card.cells[0];
        // Against the rolls, a strike shows as 11, the ball that makes a spare as 10 and a zero as
        // 12, with -1 for balls not thrown.
        assertArrayEquals(new byte[] {11, -1, -1}, cells[0]);
        assertArrayEquals(new byte[] {7, 10, -1}, cells[1]);
        assertArrayEquals(new byte[] {4, 2, -1}, cells[2]);
        assertArrayEquals(new byte[] {12, 12, -1}, cells[6]);
        assertArrayEquals(new byte[] {9, 12, -1}, cells[7]);
        assertArrayEquals(new byte[] {12, 10, -1}, cells[8]);
        assertArrayEquals(new byte[] {11, 5, 10}, cells[9]);
        // Frames 3 and 4 are the only back-to-back strikes; frame 0's and the tenth's strikes each
        // stand alone.
        assertEquals(2, card.maxStreak[0]);
        assertEquals(Phone.text(89) + 2, Phone.lines()[4]);
    }

    @Test
    public void anOpenTenthFrameEndsAfterTwoBalls() throws Exception {
        Phone.newGame();
        BowlingMatch match = GameMidlet.instance.scoreCard;
        // Eighteen zeros close frames 0 to 8; 3 then 4 leaves the tenth open, so no third ball is
        // given and it scores 7.
        Phone.play(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 4});
        assertEquals(14, Phone.screen());
        assertEquals(2, match.frameRolls[0][9]);
        assertEquals(7, match.frameScores[0][9]);
        assertEquals(7, GameMidlet.instance.scoreView.counts[0][9]);
    }

    @Test
    public void tenthFrameStrikesExtendTheStrikeRun() throws Exception {
        Phone.newGame();
        // Fourteen zeros close frames 0 to 6. Strikes in frames 7 and 8 and the tenth's first two
        // balls make a run of 4. Frame 7 is 10+10+10, frame 8 is 10+10+10 and the tenth is
        // 10+10+5, so 30 + 30 + 25 = 85.
        Phone.play(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 10, 10, 5});
        assertEquals(14, Phone.screen());
        assertEquals(4, GameMidlet.instance.scoreView.maxStreak[0]);
        assertArrayEquals(new byte[] {11, 11, 5}, GameMidlet.instance.scoreView.cells[0][9]);
        assertEquals(30 + 30 + 25, GameMidlet.instance.scoreView.counts[0][9]);
    }
}
