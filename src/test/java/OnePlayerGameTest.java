/*
 * Plays a one-player game to result screen 14 with every ball left to the physics (-1). It checks
 * the lane image height, where the hint line is drawn, the final total against the ten-pin rules,
 * and the high score. A second test calls Resources' private recolorPng by reflection on a small
 * indexed PNG and checks where the new palette lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OnePlayerGameTest {

    @Test
    public void playsTenFramesToTheResultScreen() throws Exception {
        Phone.start();
        Phone.open(0, 3);
        final BowlingMatch match = GameMidlet.instance.scoreCard;
        final GameScene scene = GameMidlet.instance.scene;
        // Each fire press plus one tick advances the scene by one state, so six presses reach
        // state 6.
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
        // The first throw; the test then waits for match state 4, where the hint from text 116 is
        // drawn one line height above the bottom of the screen.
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

        // play stops as soon as screen 14 or 15 shows, so rolls left over once the tenth frame
        // ends are never bowled.
        Phone.play(new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        assertEquals(14, Phone.screen());
        int total = Phone.expectedTotal(match, 0);
        assertTrue(total > 0);
        assertEquals(total, GameMidlet.instance.scoreView.counts[0][9]);
        assertEquals(Phone.text(98) + total, Phone.lines()[1]);
        assertEquals(Phone.text(99), Phone.lines()[2]);
        assertEquals(total, GameMidlet.instance.highScore);
    }

    @Test
    public void recolorsASpriteWhosePaletteHoldsFortyEightColours() throws Exception {
        // Forty-eight grey entries give a 2x2, 8-bit indexed PNG whose PLTE chunk carries 48 * 3 =
        // 144 bytes.
        byte[] grey = new byte[48];
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 48, grey, grey, grey)), "png", png);
        // The given palette is 148 bytes, and the assertion requires all 148 of them to appear
        // from offset 41 on.
        byte[] palette = new byte[48 * 3 + 4];
        Arrays.fill(palette, (byte) 7);
        Method recolor = Resources.class.getDeclaredMethod("recolorPng", byte[].class, byte[].class);
        recolor.setAccessible(true);
        byte[] data = (byte[]) recolor.invoke(null, png.toByteArray(), palette);
        // PNG layout: the 8-byte signature, then the 25-byte IHDR chunk (4 length, 4 type, 13
        // data, 4 CRC), then the 4-byte PLTE length, puts the type at 8 + 25 + 4 = 37 and the
        // palette data at 41.
        assertEquals("PLTE", new String(data, 37, 4, "US-ASCII"));
        assertTrue(Arrays.equals(palette, Arrays.copyOfRange(data, 41, 41 + palette.length)));
    }
}
