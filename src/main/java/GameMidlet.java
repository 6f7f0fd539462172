/*
 * Starts the application. The constructor loads strings and sounds, creates the canvas, derives
 * the screen layout fields from its size, builds the scene and scorecard, and starts the canvas
 * timer. The class also holds shared settings (audio flags, per-player palette and style, scores)
 * and static fixed-point helpers with 6 fractional bits.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	// Screen metrics
	public static int screenHeight;
	public static int screenWidth;
	public static int centerY;
	public static int centerX;
	// Playable area: at most 120 pixels wide, centred horizontally
	public static int boardWidth;
	public static int offsetY;
	public static int fullWidth;
	public static int offsetX;
	public static int bottomY;        // screen height minus 115
	public static int marginX;
	public int pressedKeys;
	public int heldKeys;
	public static boolean lastFrameDone = false;
	// Set once the demo has ended; from then on the upgrade screen says "Demo Over".
	public static boolean didSayit = false;
	public Viewport viewport;
	public String[] labels;

	public Display display;
	public static GameCanvas2 canvas;
	public static GameMidlet instance;
	public GameScene scene;
	public BowlingMatch scoreCard;
	public Scorecard scoreView;
	public byte roundType;
	private boolean started = false;

	public static final String[] contentUrls =
		{"http://portal.example:80/W/server/123/directcontent/1960",
			"http://portal.example:80/W/server/123/directcontent/2163",
			"http://portal.example:80/W/server/123/directcontent/1756",
			"http://portal.example:80/Wap/server/123/directservice/0/Default%20package"};
	public Random random = new Random();
	// Sound players
	public static MidiPlayer audioMain;
	public static MidiPlayer audioBonus;
	public static MidiPlayer audioStrike;
	public static MidiPlayer audioSpare;
	public static MidiPlayer audioMenu;
	// Per-player palette and style selectors
	public byte[] paletteIndex = new byte[3];
	public byte[] styleIndex = new byte[3];
	public byte gameType;
	public static boolean musicEnabled;
	public boolean soundFxEnabled;
	public short highScore;
	public byte bestStreak;
	public static String[] strings;

	public GameMidlet() {
		System.out.println("Width=");
		System.out.println("Height=");
		// instance must be set before loadStrings, because Resources.loadLocale reads the locale
		// property through GameMidlet.instance. labels can only be built once the strings are
		// loaded.
		instance = this;
		strings = Resources.loadStrings(0);

		labels = new String[] {getString(82), getString(83), getString(84), getString(85), getString(86)};

		MidiPlayer.loadSounds();

		display = Display.getDisplay(this);
		canvas = new GameCanvas2(this);
		// The canvas is made current before its width and height are read below.
		this.display.setCurrent(canvas);

		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();

		System.out.println("Width=" + screenWidth);
		System.out.println("Height=" + screenHeight);

		fullWidth = screenWidth;
		offsetY = 0;
		if (screenWidth > 120) {
			boardWidth = 120;
			offsetX = 0;
			// Example: a 176-pixel-wide screen gives boardWidth 120 and marginX (176 - 120) >> 1 =
			// 28.
			marginX = screenWidth - boardWidth >> 1;
		} else {
			boardWidth = screenWidth;
			offsetX = 0;
			marginX = 0;
		}

		bottomY = screenHeight - 115;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;

		scene = new GameScene(this, canvas);
		scoreView = new Scorecard(this, canvas);

		random.setSeed(System.currentTimeMillis());

		// Viewport covers the whole screen
		viewport = new Viewport();
		viewport.x = 0;
		viewport.y = 0;
		viewport.width = screenWidth;
		viewport.height = screenHeight;

		canvas.startTimer();
	}

	public final void startApp() {
		if (!started) {
			started = true;
		}
	}

	public final void destroyApp(boolean unconditional) {
		MidiPlayer.stopAll();
		notifyDestroyed();
	}

	public final void pauseApp() {
	}

	public final String getString(int index) {
		return strings[index];
	}

	// Loads the sounds if needed and starts the main track when sound is on
	public static final void playAudio() {
		// The load runs even with music off; only playback depends on musicEnabled.
		if (audioMain == null) {
			MidiPlayer.loadSounds();
		}
		if (musicEnabled) {
			audioMain.play(true);
		}
	}

	public final void applyAudio(MidiPlayer player, boolean play) {
		// Does nothing until soundFxEnabled is set, and resetState clears it.
		if (!soundFxEnabled || player == null) {
			return;
		}
		player.play(play);
	}

	public final boolean isBusy() {
		return false;
	}

	public final void resetState() {
		soundFxEnabled = false;
		musicEnabled = false;
		gameType = 1;
		paletteIndex[2] = paletteIndex[1] = paletteIndex[0] = 0;
		styleIndex[1] = styleIndex[0] = 0;
		// The second player of a two-player game starts on style 1, which
		// Resources.loadPlayerSprites maps to the female sprite set.
		styleIndex[2] = 1;
		resetScores();
	}

	public final void resetScores() {
		bestStreak = 0;
		highScore = 0;
	}

	// ---- Fixed-point arithmetic (6 fractional bits) ----
	public static final int fixedDivide(int divisor, int dividend) {
		// Shifts the first argument up before dividing, so the quotient keeps 6 fractional bits.
		// Example: fixedDivide(3, 2) = 192 / 2 = 96, which is 1.5. A zero second argument throws
		// ArithmeticException.
		return (int) (((long) divisor << 6) / dividend);
	}

	public static final int toFixed(int val) {
		return val << 6;
	}

	public static final int intToFixed(int val) {
		return val << 6;
	}

	public static final int fixedMultiply(int a, int b) {
		// The long product avoids overflow before the extra 6 bits are shifted out. Example: 96 *
		// 128 = 12288, and 12288 >> 6 = 192, that is 1.5 * 2 = 3.
		return (int) ((long) a * b >> 6);
	}

	public static final int mulDiv(int a, int b, int c) {
		// The product is taken as long, so a * b may exceed int range before the division by c.
		return (int) ((long) a * b / c);
	}

	public static final int ratioScale(int val) {
		return (int) ((long) val * toFixed(86) * 2L / 83L);
	}

	/* fixed-point round = (x + 32) >> 6 */
	public static final int fixedRound(int val) {
		// Adding 32, half of 64, rounds to the nearest integer: 96 (1.5) gives 2, and 95 gives 1.
		return val + 32 >> 6;
	}

	public static final int fixedToInt(int val) {
		// The shift is arithmetic, so negative values round toward minus infinity: -32 gives -1.
		return val >> 6;
	}
}
