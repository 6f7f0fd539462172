import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet headless in MicroEmulator, in this JVM, and plays it through its canvas as a
 * player would: key presses in, the game's own state read back. Once the main menu shows, the
 * game's timer is stopped and each tick is run here, through the canvas's own run().
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet, waits through the splash, goes on from the intro text to the main menu. */
    public static void start() throws Exception {
        Thread phone = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            }
        });
        phone.setDaemon(true);
        phone.start();
        long end = System.currentTimeMillis() + 30000;
        while (GameMidlet.canvas == null || screen() != -4) {
            if (System.currentTimeMillis() > end) {
                fail("the intro text did not show");
            }
            Thread.sleep(10);
        }
        press(FIRE);
        while (screen() != 1) {
            if (System.currentTimeMillis() > end) {
                fail("the main menu did not show");
            }
            Thread.sleep(10);
        }
        GameMidlet.canvas.stopTimer();
        Thread.sleep(300);
    }

    public static void tick() {
        GameMidlet.canvas.run();
    }

    /** Runs ticks until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int n = 0; !condition.call().booleanValue(); n++) {
            if (n > 3000) {
                fail("not reached; screen " + screen());
            }
            tick();
        }
    }

    public static void untilScreen(final int screen) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == screen;
            }
        });
    }

    public static void press(int key) {
        GameMidlet.canvas.keyPressed(key);
        GameMidlet.canvas.keyReleased(key);
    }

    /** Moves the selection of the current menu to item, chooses it and waits for screen next. */
    public static void open(int item, int next) throws Exception {
        while (selected() > item) {
            press(UP);
        }
        while (selected() < item) {
            press(DOWN);
        }
        press(FIRE);
        untilScreen(next);
    }

    public static int screen() throws Exception {
        return ((Integer) get(GameCanvas2.class, null, "screenState")).intValue();
    }

    public static int selected() throws Exception {
        return ((Integer) get(GameCanvas2.class, null, "selectedItem")).intValue();
    }

    public static String[] menuItems() throws Exception {
        return (String[]) get(GameCanvas2.class, null, "menuItems");
    }

    public static String[] lines() throws Exception {
        return (String[]) get(GameCanvas2.class, null, "wrappedLines");
    }

    public static String text(int index) {
        return GameMidlet.strings[index];
    }

    public static Object get(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Plays one throw: fire for the power, the aim, the curve and the bowler, then fire through the
     * roll and the deck. With pins from 0 up, exactly that many of the pins that stood before the
     * throw are left down when it ends; with -1 the pins fall as the ball knocks them.
     */
    public static void bowl(int pins) throws Exception {
        final BowlingMatch match = GameMidlet.instance.scoreCard;
        final GameScene scene = GameMidlet.instance.scene;
        until(new Callable<Boolean>() {
            public Boolean call() {
                return match.state == 3 && scene.state == 0;
            }
        });
        boolean[] stood = new boolean[10];
        for (int i = 0; i < 10; i++) {
            stood[i] = scene.items[i].state <= 1;
        }
        for (int step = 1; step <= 7; step++) {
            final int next = step;
            press(FIRE);
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return scene.state >= next;
                }
            });
        }
        for (int i = 0, down = 0; i < 10 && pins >= 0; i++) {
            if (stood[i]) {
                scene.items[i].state = down++ < pins ? 5 : 0;
            }
        }
        tick();
    }

    /**
     * Bowls each roll in turn (as bowl does), going on with fire past each scorecard and each
     * change of player, until the rolls are used or the result screen shows.
     */
    public static void play(int... rolls) throws Exception {
        final BowlingMatch match = GameMidlet.instance.scoreCard;
        for (int i = 0; i < rolls.length && screen() != 14 && screen() != 15; i++) {
            bowl(rolls[i]);
            until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    if (match.state == 4 || match.state == 6) {
                        press(FIRE);
                    }
                    return match.state == 3 || screen() == 14 || screen() == 15;
                }
            });
        }
    }

    /** From the main menu or a result screen, starts a one-player game. */
    public static void newGame() throws Exception {
        if (screen() == 14 || screen() == 15) {
            press(FIRE);
        }
        untilScreen(1);
        open(0, 3);
    }

    /** The total that the rules of ten-pin bowling give for the rolls that match recorded. */
    public static int expectedTotal(BowlingMatch match, int player) {
        int[] balls = new int[21];
        int n = 0;
        for (int f = 0; f < 10; f++) {
            for (int r = 0; r < match.frameRolls[player][f]; r++) {
                balls[n++] = match.rolls[player][f][r];
            }
        }
        int total = 0;
        for (int f = 0, b = 0; f < 10; f++) {
            if (balls[b] == 10) {
                total += 10 + balls[b + 1] + balls[b + 2];
                b++;
            } else if (balls[b] + balls[b + 1] == 10) {
                total += 10 + balls[b + 2];
                b += 2;
            } else {
                total += balls[b] + balls[b + 1];
                b += 2;
            }
        }
        return total;
    }
}
