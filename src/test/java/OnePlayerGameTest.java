import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OnePlayerGameTest {

    @Test
    public void playsTenFramesToTheResultScreen() throws Exception {
        Phone.start();
        Phone.open(0, 3);
        final BowlingMatch match = GameMidlet.instance.scoreCard;
        final GameScene scene = GameMidlet.instance.scorePanel;
        for (int step = 1; step <= 6; step++) {
            Phone.press(Phone.FIRE);
            Phone.tick();
        }
        assertEquals(6, scene.state);
        Image lane = (Image) GameMidlet.canvas.drawItem[3];
        assertEquals(GameMidlet.screenHeight, lane.getHeight());

        Phone.until(new Callable<Boolean>() {
            public Boolean call() {
                return match.state == 3 && scene.state == 0;
            }
        });
        Phone.bowl(-1);
        Phone.until(new Callable<Boolean>() {
            public Boolean call() {
                return match.state == 4;
            }
        });
        int hint = Arrays.asList(GameMidlet.canvas.drawItem).indexOf(Phone.text(116));
        assertTrue(hint >= 0);
        assertEquals(GameMidlet.screenHeight - GameCanvas2.lineHeight, GameMidlet.canvas.drawY[hint]);
        Phone.press(Phone.FIRE);

        Phone.play(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        assertEquals(14, Phone.screen());
        int total = Phone.expectedTotal(match, 0);
        assertTrue(total > 0);
        assertEquals(total, GameMidlet.instance.scoreView.counts[0][9]);
        assertEquals(Phone.text(98) + total, Phone.lines()[1]);
        assertEquals(Phone.text(99), Phone.lines()[2]);
        assertEquals(total, GameMidlet.instance.elapsedTicks);
    }
}
