/*
 * Runs a MIDP canvas that switches between a menu system and a running match, chosen by menuMode.
 * During play, update resets drawCount and advances midlet2.scoreCard, and paint replays the
 * commands queued through the add methods into eight parallel 170-slot arrays, shifted by margins
 * that update computes on its first call. In menu mode, update runs updateState, which steps a
 * timed splash through negative screenState values and then runs actions queued by key handling.
 * setState and buildMenu fill menuItems and messageLines, wrapText turns messageLines into
 * wrappedLines, and drawScreen picks a renderer for each screenState. Key presses go to
 * handleGameKey on menu screens and to handleKey's bit masks on midlet2 during play, and nearly
 * all screen state is static so the static restart and refresh can act through reference.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores each new instance in the static reference, and the static restart and
 * refresh act on whichever instance was built last.
 */
public final class GameCanvas2 extends GameCanvas {

    /**
     * Set by the first select of the quit item on the pause screen (state 2). While it is true,
     * drawScreen shows only the confirmation prompt. A second select restarts into the main menu,
     * and key -7 on state 2 clears it instead.
     */
    private static boolean confirmingQuit = false;
    /**
     * True only while restartGame runs from the pause-screen quit, so keyPressed drops every key
     * until the menu images are reloaded and state 1 is set.
     */
    private static boolean ignoreKeys = false;
    /**
     * Per-frame tally of replayed commands, indexed by drawType 0 to 5. paint zeroes all six
     * before replaying, so after a paint each entry holds that frame's count for its type; types 6
     * to 8 are not counted.
     */
    public static int[] paintCounts = new int[6];
    public static GameMidlet midlet2;

    // Queued draw commands, replayed in paint()
    public Object[] drawItem;
    /**
     * Command kind per slot: 0 image, 1 and 7 clipped image (7 passes true as drawClipped's last
     * argument), 2 text, 3 rectangle, 4 line, 5 cross, 6 drawRegion. The constructor fills it with
     * -1, which paint's default case ignores. All eight arrays share the index drawCount and hold
     * 170 slots, so one frame fits at most 170 commands.
     */
    public int[] drawType;
    /**
     * drawX and drawY hold every command's position relative to the game area; paint adds offsetX
     * and offsetY when replaying.
     */
    public int[] drawX;
    public int[] drawY;
    /**
     * drawWidth is overloaded: width for rectangles and clipped images, end x for lines, alignment
     * for text, colour for crosses. drawHeight is the height, or a line's end y.
     */
    public int[] drawWidth;
    public int[] drawHeight;
    /**
     * drawArg1 is the outline or line colour for types 3 and 4 and a drawClipped argument for type
     * 1; drawArg2 is the fill colour for type 3, where -1 means no fill.
     */
    public int[] drawArg1;
    public int[] drawArg2;
    /**
     * offsetX through bottomMargin place the screenWidth by screenHeight game area on the canvas:
     * paint fills any positive margin black and shifts each queued command by offsetX and offsetY.
     * All four are set on update's first call.
     */
    public int offsetX;
    public int rightMargin;
    public int offsetY;
    public int bottomMargin;
    /**
     * Number of queued commands and the next free slot. update zeroes it before each
     * scoreCard.advance, so a frame starts from slot 0 and older slots are overwritten rather than
     * cleared.
     */
    public int drawCount;
    /**
     * Starts as the canvas height from the constructor, which update uses for the vertical margins
     * on its first call. Afterwards drawText, drawMenu, drawList, drawSelector and drawGameImage
     * overwrite it with the height of the clip they set, and paint uses whatever value was left
     * when it sizes the side margin fills.
     */
    public static int clipHeight;
    /**
     * The instance built last. restart and refresh are static and reach setState through it, so a
     * canvas must be constructed before either runs.
     */
    public static GameCanvas2 reference;
    public static Image blankImage;
    /**
     * When true, the next refresh switches to menu mode, reloads the menu images, shows the pause
     * screen (state 2) and clears the flag.
     */
    private static boolean pendingReset;
    /**
     * Guards update's one-time margin setup and first repaint. It is only ever set to true here,
     * so the margins stay as first computed.
     */
    public static boolean mainLoopActive;
    /**
     * When not null, paint draws it at (1, 115) on top of everything, both in menu mode and during
     * play.
     */
    public static String statusMessage = null;
    /**
     * Selects the mode for update and paint: true runs updateState and drawScreen, false advances
     * the match and replays queued commands. It starts true so the splash and menus come first.
     */
    public static boolean menuMode = true;
    public static boolean firstFrameDone;
    /**
     * Current screen: -5 to -1 are splash steps, 0 is the initial white screen that loads
     * resources, positive values are menu screens, and 3 or 13 mean a match is running with
     * menuMode false.
     */
    private static int screenState = 0;
    /**
     * Vertical start of menu content, centring a 140-pixel block: (screenHeight -
     * min(screenHeight, 140)) >> 1, so 208 gives 34 and 128 gives 0.
     */
    private static int topOffset;
    /**
     * Index of the highlighted entry in menuItems. On text-only screens (menuItems null,
     * wrappedLines set) scrollUp and scrollDown keep it equal to scrollOffset, the first visible
     * line.
     */
    private static int selectedItem;
    /**
     * First visible row of a menu longer than six items, or first visible line of a scrolling text
     * screen.
     */
    private static int scrollOffset;
    /**
     * lastSelected, lastSelectedPrev and lastScrollOffset form a two-deep history: setState pushes
     * the current selection before building a new screen, and goBack pops it so the parent menu
     * reopens on the entry that was chosen.
     */
    private static int lastSelected;
    private static int lastSelectedPrev;
    private static int lastScrollOffset;
    /**
     * Which slot of styleIndex and paletteIndex screens 21 and 22 edit: 0 from the options menu
     * (state 8), 1 or 2 from the player menu (state 4). goBack also uses it to return to 8 for
     * slot 0 and to 4 otherwise.
     */
    private static int pendingVariant;
    /**
     * Set by handleGameKey on a select key and consumed by updateState, which calls onSelect on
     * its next tick. It is volatile because key events and the update loop can run on different
     * threads.
     */
    private volatile boolean actionQueued;
    /**
     * Entries of the current menu. It is null on text-only screens, which makes scrollUp and
     * scrollDown move the text instead of a highlight.
     */
    private static String[] menuItems;
    /**
     * Unwrapped text for the next wrapText call, where a null entry stands for a blank line.
     * wrapText sets it back to null, so it must be filled again before every wrap.
     */
    private static String[] messageLines;
    /**
     * Output of wrapText: one entry per screen line, with null for blank lines.
     */
    private static String[] wrappedLines;
    /**
     * splashTop holds the first image of /splash.dat; splashBottom is replaced by each later image
     * as the splash advances. Both are set to null when the splash ends.
     */
    private static Image splashTop;
    private static Image splashBottom;
    public static Image arrowImage;
    public static Image logoImage;
    private static Image menuBarImage;
    private static Image scrollImage;
    public static Image selectorImage;
    private static Image fontImage;
    private static Image starImage;
    /**
     * Full-screen images for the four entries of screen 26, loaded from /2.png to /5.png.
     */
    public static Image[] gameImages = new Image[4];
    /**
     * Height of logoImage, used to place content under the logo.
     */
    private static int logoHeight;
    /**
     * Glyph height, half the font sheet's height because the sheet has two rows; it is also the
     * row spacing of scrolling text and the offset of the soft-key labels from the bottom.
     */
    public static int lineHeight;
    /**
     * Glyph width: font sheet width divided by 34, half of the 68 glyphs, so a 204-pixel sheet
     * gives 6.
     */
    private static int charWidth;
    /**
     * Height of the scroll-arrow image.
     */
    private static int scrollHeight;
    /**
     * Number of text lines drawList shows at once, computed in loadImages from the space between
     * topOffset + 31 and the bottom scroll arrow.
     */
    private static int visibleRows;
    /**
     * Time of the last splash step; updateState takes the next timed step once more than 2000 ms
     * have passed since it.
     */
    private static long splashTime;
    /**
     * Reader over the resource archive currently open. Entries come in file order, so the calls
     * made on it follow that order; it is set to null once closed.
     */
    private static DataFile dataFile;
    /**
     * Set by refresh when the main audio is loaded and cleared by the next menu key in
     * handleGameKey.
     */
    private static boolean hintShown;
    /**
     * Set by setState when a match starts: true for state 3, false for 13. When the match ends,
     * update uses it to show the single-player result screen 14 or the two-player one 15.
     */
    private static boolean singlePlayer;
    /**
     * Set when restart runs while the loading screen (state 16) is up. setState checks it right
     * after the new match starts and, if set, clears it and calls restart so the match opens
     * paused.
     */
    private static boolean pendingSelect;
    /**
     * When not null, paint covers the canvas and writes this text in red at the top left. It is
     * set from the exception message of a failed platformRequest.
     */
    public String errorMessage;
    /**
     * Glyphs in the font image, in sheet order. Lowercase letters are drawn with their uppercase glyphs.
     */
    private static final char[] fontChars = {'!', '"', '%', '&', '\'', ',', '-', '.', '/', '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', ':', '?', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00a1', '\u00bf', '\u00c0', '\u00c1', '\u00c4',
            '\u00c7', '\u00c8', '\u00c9', '\u00ca', '\u00cd', '\u00d1', '\u00d3', '\u00d6', '\u00d9', '\u00da',
            '\u00db', '\u00dc', '\u00df', '@', '(', ')'};
    /**
     * 68 glyphs, laid out as two rows of 34 in the font sheet, which is why loadImages divides the
     * sheet width by charCount / 2.
     */
    private static final int charCount = fontChars.length;
    /**
     * fontCharWidth and fontCharHeight give the cell size drawText clips to; fontCellStep is the x
     * distance between glyph starts in the sheet, and fontSheetWidth is where one row wraps to the
     * next.
     */
    public int fontCharWidth;
    public int fontCharHeight;
    public int fontCellStep;
    public int fontSheetWidth;
    /**
     * Maps a character code 0 to 255 to its glyph position in fontChars. Codes not in fontChars
     * keep 0 and so draw the first glyph, '!'.
     */
    public byte[] charIndex;

    /**
     * Registers itself as reference and midlet2 before anything else, then sizes the command list
     * at 170 slots. clipHeight starts as the full canvas height because update reads it for the
     * vertical margins.
     */
    public GameCanvas2(GameMidlet gameMidlet) {
        super(gameMidlet);
        midlet2 = gameMidlet;
        reference = this;
        clipHeight = getHeight();
        System.out.println("sClipHeight: " + clipHeight);
        drawItem = new Object[170];
        drawType = new int[170];
        drawX = new int[170];
        drawY = new int[170];
        drawWidth = new int[170];
        drawHeight = new int[170];
        drawArg1 = new int[170];
        drawArg2 = new int[170];
        // -1 marks slots that no command has used yet.
        for (int n = 0; n < 170; n++) {
            drawType[n] = -1;
        }
    }

    /**
     * Looks up text by index in GameMidlet.strings; every numeric argument to getText in this
     * class is such an index.
     */
    public final String getText(int n) {
        return GameMidlet.strings[n];
    }

    /**
     * When the canvas is shown again, refresh resumes audio and handles a pending reset.
     */
    public final void showNotify() {
        GameCanvas2.onShow();
    }

    /**
     * When the canvas is hidden, restart(false) stops audio and, during a match, switches to the
     * pause screen or screen 17, so an interrupted match does not keep running.
     */
    public final void hideNotify() {
        GameCanvas2.restart(false);
    }

    /**
     * Stops all audio, then picks where to go. Player 0 at frame 4 sends the game to screen 17
     * with didSayit set. Otherwise, if menus are already showing, it only records pendingSelect
     * for the loading screen, and during play it switches to menu mode and the pause screen.
     */
    public static final void restart(boolean bl) {
        MidiPlayer.stopAll();
        // The same frame-4 check appears in update's back-key handling. Screen 17 draws with the
        // logo, arrow and menu bar, which loadMenuImages restores if freeImages dropped them.
        if (midlet2 != null && midlet2.scoreCard != null && midlet2.scoreCard.currentPlayer == 0 && midlet2.scoreCard.frame == 4) {
            GameMidlet.didSayit = true;
            menuMode = true;
            GameCanvas2.loadMenuImages();
            reference.setState(17);
            return;
        }
        if (menuMode) {
            // A match is being built behind the loading screen; the flag makes setState pause it
            // as soon as it starts.
            if (screenState == 16) {
                pendingSelect = true;
            }
            return;
        }
        // During play, freeImages has dropped the logo and menu bar, so they are reloaded before
        // the pause screen draws.
        menuMode = true;
        GameCanvas2.loadMenuImages();
        reference.setState(2);
    }

    /**
     * Writes the settings that resetState sets and the two records of the Scores screen as the one
     * record of the "settings" store, replacing the record before it.
     */
    public static final void saveSettings() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            // Field order defines the record layout: gameType byte, every byte of styleIndex and
            // then of paletteIndex, musicEnabled, soundFxEnabled, highScore as a 16-bit short, and
            // the bestStreak byte.
            out.writeByte(midlet2.gameType);
            out.write(midlet2.styleIndex);
            out.write(midlet2.paletteIndex);
            out.writeBoolean(GameMidlet.musicEnabled);
            out.writeBoolean(midlet2.soundFxEnabled);
            out.writeShort(midlet2.highScore);
            out.writeByte(midlet2.bestStreak);
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("settings", true);
            // An empty store gets its first record, which RMS numbers 1; later saves overwrite
            // record 1 in place, so the store keeps a single settings record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    public static final void onShow() {
        refresh();
    }

    /**
     * Runs on every showNotify. A pending reset returns to the pause screen first. Audio resumes
     * only on positive screens other than pause (2) and loading (16), so not during the splash or
     * state 0.
     */
    public static final void refresh() {
        if (pendingReset) {
            menuMode = true;
            GameCanvas2.loadMenuImages();
            reference.setState(2);
            pendingReset = false;
        }
        if (screenState != 2 && screenState != 16 && screenState > 0) {
            GameMidlet.playAudio();
        }
        if (MidiPlayer.isLoaded(GameMidlet.audioMain)) {
            hintShown = true;
        }
        Scorecard.lastScroll = -1;
    }

    /**
     * One tick of the main loop. In menu mode it only runs updateState. During play it rebuilds
     * the frame: drawCount goes to 0, scoreCard.advance runs, the back key is checked, and the
     * frame is painted at once with repaint and serviceRepaints.
     */
    public final void update() {
        try {
            // Margins are computed once, from clipHeight as it stands on the first call;
            // drawing code reassigns that field later.
            if (!mainLoopActive) {
                mainLoopActive = true;
                // Horizontal margins split the spare width, with any odd pixel on the right:
                // canvas 240 and screenWidth 176 give offsetX 32 and rightMargin 32, while a spare
                // of 65 gives 32 and 33.
                offsetX = this.getWidth() - GameMidlet.screenWidth >> 1;
                rightMargin = this.getWidth() - GameMidlet.screenWidth - offsetX;
                // A taller canvas centres the area vertically the same way. A shorter one gives
                // offsetY = screenHeight - clipHeight and a negative bottomMargin: clipHeight 200
                // and screenHeight 208 give offsetY 8 and bottomMargin -16, so paint fills only
                // the top bar.
                if (clipHeight > GameMidlet.screenHeight) {
                    offsetY = clipHeight - GameMidlet.screenHeight >> 1;
                } else {
                    offsetY = GameMidlet.screenHeight - clipHeight;
                }
                bottomMargin = clipHeight - GameMidlet.screenHeight - offsetY;
                // Paints once right away, before updateState or the match does any other work.
                this.repaint();
                this.serviceRepaints();
            }
            if (menuMode) {
                updateState();
                return;
            }
            this.drawCount = 0;
            // A false result from advance ends the match: Resources.clearImages and clearDrawList
            // release the game images, the menu images and audio come back, and the result screen
            // matching singlePlayer is shown.
            if (!midlet2.scoreCard.advance()) {
                menuMode = true;
                Resources.clearImages();
                this.clearDrawList();
                System.gc();
                this.loadImages();
                GameMidlet.playAudio();
                if (singlePlayer) {
                    this.setState(14);
                } else {
                    this.setState(15);
                }
            }
            // Bit 16 is the back key (-7 or 255 in handleKey). Both masks are cleared first so the
            // press is handled once; player 0 at frame 4 goes to screen 17, and anything else
            // pauses through restart.
            if (this.held(16)) {
                this.clearKeys();
                if (midlet2.scoreCard.currentPlayer == 0 && midlet2.scoreCard.frame == 4) {
                    GameMidlet.didSayit = true;
                    menuMode = true;
                    GameCanvas2.loadMenuImages();
                    this.setState(17);
                    return;
                }
                GameCanvas2.restart(true);
                System.out.println("p3");
            }
            this.repaint();
            this.serviceRepaints();
            return;
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Queues an image drawn with its top-left corner at (n, n2) in game-area coordinates.
     */
    public final void addImage(final Image image, final int n, final int n2) {
        this.drawType[this.drawCount] = 0;
        this.drawItem[this.drawCount] = image;
        this.drawX[this.drawCount] = n;
        this.drawY[this.drawCount] = n2;
        ++this.drawCount;
    }

    /**
     * Queues a clipped image for Resources.drawClipped. A negative y is moved to 0 by adding its
     * size to n4 and taking it from n6: y -5, n4 10 and n6 20 become y 0, n4 15 and n6 15.
     */
    public final void addClippedImage(final Image image, int n, int n2, int n3, int n4, int n5, int n6) {
        if (n2 < 0) {
            n4 -= n2;
            n6 += n2;
            n2 = 0;
        }
        this.drawType[this.drawCount] = 1;
        this.drawItem[this.drawCount] = image;
        this.drawX[this.drawCount] = n;
        this.drawY[this.drawCount] = n2;
        this.drawWidth[this.drawCount] = n3;
        this.drawHeight[this.drawCount] = n4;
        this.drawArg1[this.drawCount] = n5;
        this.drawArg2[this.drawCount] = n6;
        ++this.drawCount;
    }

    /**
     * Queues a line from (n, n2) to (n3, n4) in colour n5; paint shifts both ends by the margins.
     */
    public final void addLine(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.drawType[this.drawCount] = 4;
        this.drawX[this.drawCount] = n;
        this.drawY[this.drawCount] = n2;
        this.drawWidth[this.drawCount] = n3;
        this.drawHeight[this.drawCount] = n4;
        this.drawArg1[this.drawCount] = n5;
        ++this.drawCount;
    }

    /**
     * Queues a rectangle at (n, n2) of size n3 by n4, outlined in n5 and filled with n6. An n6 of
     * -1 means outline only, and equal colours mean fill only.
     */
    public final void addRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.drawType[this.drawCount] = 3;
        this.drawX[this.drawCount] = n;
        this.drawY[this.drawCount] = n2;
        this.drawWidth[this.drawCount] = n3;
        this.drawHeight[this.drawCount] = n4;
        this.drawArg1[this.drawCount] = n5;
        this.drawArg2[this.drawCount] = n6;
        ++this.drawCount;
    }

    /**
     * Queues a three-pixel plus sign in colour n3: a vertical bar from (n, n2) to (n, n2 + 2) and
     * a horizontal bar from n - 1 to n + 1 at n2 + 1, so its centre lies one pixel below n2.
     */
    public final void addCross(final int n, final int n2, final int n3) {
        this.drawType[this.drawCount] = 5;
        this.drawX[this.drawCount] = n;
        this.drawY[this.drawCount] = n2;
        this.drawWidth[this.drawCount] = n3;
        ++this.drawCount;
    }

    /**
     * Queues the viewport's bounds as a type-3 rectangle, outlined in n and filled with n2.
     */
    public final void addBox(final Viewport viewport, final int n, final int n2) {
        this.drawType[this.drawCount] = 3;
        this.drawX[this.drawCount] = viewport.x;
        this.drawY[this.drawCount] = viewport.y;
        this.drawWidth[this.drawCount] = viewport.width;
        this.drawHeight[this.drawCount] = viewport.height;
        this.drawArg1[this.drawCount] = n;
        this.drawArg2[this.drawCount] = n2;
        ++this.drawCount;
    }

    /**
     * Fills the whole game area black: outline and fill are both 0, so paint draws the fill and
     * skips the outline.
     */
    public final void addBackground() {
        this.addRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight, 0, 0);
    }

    /**
     * Queues a string at (n, n2) with alignment n3, kept in drawWidth: 0 left, 1 centre, 2 right,
     * as drawText reads it.
     */
    public final void addText(final int n, final int n2, final String s, final int n3) {
        this.drawType[this.drawCount] = 2;
        this.drawItem[this.drawCount] = s;
        this.drawX[this.drawCount] = n;
        this.drawY[this.drawCount] = n2;
        this.drawWidth[this.drawCount] = n3;
        ++this.drawCount;
    }

    /**
     * Clears the game area and queues the first i strings of the array, centred, as one block in
     * the middle of the space below the logo. Lines are fontCharHeight apart plus a half-height
     * gap; i must not exceed the array's length, and i of 0 draws only the background.
     */
    public final void addTextLines(final String[] array, int i) {
        this.addBackground();
        final int fontCharHeight = this.fontCharHeight;
        final int h = fontCharHeight >> 1;
        // Block height is i lines plus i - 1 gaps. With fontCharHeight 8, i 3, screenHeight 208
        // and logoHeight 60: the block is 8*3 + 4*2 = 32, and the top is 60 + (208 - 60 - 32) / 2
        // = 118.
        int n2 = logoHeight + (GameMidlet.screenHeight - logoHeight - (fontCharHeight * i + h * (i - 1)) >> 1);
        int h2 = GameMidlet.screenWidth >> 1;
        for (int n3 = 0; n3 < i; ++n3) {
            this.addText(h2, n2, array[n3], 1);
            n2 += fontCharHeight + h;
        }
    }

    /**
     * Packs the non-null arguments in order and shows them with addTextLines: (a, null, b, null,
     * null) shows two lines, a then b. All null shows just the background.
     */
    public final void addOptions(String s1, String s2, String s3, String s4, String s5) {
        String[] array6 = new String[5];
        int i = 0;
        if (s1 != null) {
            i++;
            array6[0] = s1;
        }
        if (s2 != null) {
            array6[i++] = s2;
        }
        if (s3 != null) {
            array6[i++] = s3;
        }
        if (s4 != null) {
            array6[i++] = s4;
        }
        if (s5 != null) {
            array6[i++] = s5;
        }
        this.addTextLines(array6, i);
    }

    /**
     * Clears the margins, then draws either the menu screen or the queued commands, and finally
     * the status and error overlays. The overlays sit outside the try, so they still appear when
     * drawing throws.
     */
    public final void paint(Graphics g) {
        try {
            // Per-frame counters restart at zero.
            GameCanvas2.paintCounts[5] = GameCanvas2.paintCounts[4] = GameCanvas2.paintCounts[3] = GameCanvas2.paintCounts[2] = GameCanvas2.paintCounts[1] = GameCanvas2.paintCounts[0] = 0;
            g.setColor(0);
            // Black fills cover the margins around the game area. The top and bottom bars span
            // screenWidth from offsetX, and the side bars' height and the bottom bar's position
            // come from clipHeight as the drawing code last left it.
            if (this.offsetX > 0) {
                g.fillRect(0, 0, this.offsetX, clipHeight);
            }
            if (this.rightMargin > 0) {
                g.fillRect(getWidth() - this.rightMargin, 0, this.rightMargin, clipHeight);
            }
            if (this.offsetY > 0) {
                g.fillRect((this.offsetX > 0) ? this.offsetX : 0, 0, GameMidlet.screenWidth, this.offsetY);
            }
            if (this.bottomMargin > 0) {
                g.fillRect((this.offsetX > 0) ? this.offsetX : 0, clipHeight - this.bottomMargin, GameMidlet.screenWidth, this.bottomMargin);
            }
            // Menu screens are drawn by drawScreen, which fills its own screenWidth by
            // screenHeight area black first.
            if (menuMode) {
                drawScreen(g);
            } else {
                // Commands replay in queue order, so later ones paint over earlier ones; each
                // position is shifted by the margins.
                for (int n2 = 0; n2 < this.drawCount; ++n2) {
                    switch (this.drawType[n2]) {
                        case 0: {
                            GameCanvas2.paintCounts[0] += 1;
                            // Anchor 20 is TOP|LEFT.
                            g.drawImage((Image)this.drawItem[n2], this.offsetX + this.drawX[n2], this.offsetY + this.drawY[n2], 20);
                            break;
                        }
                        case 1:
                        case 7: {
                            GameCanvas2.paintCounts[1] += 1;
                            // Types 1 and 7 share drawClipped; only its last argument tells them
                            // apart.
                            Resources.drawClipped(g, (Image)this.drawItem[n2], this.offsetX + this.drawX[n2], this.offsetY + this.drawY[n2], this.drawWidth[n2], this.drawHeight[n2], this.drawArg1[n2], this.drawArg2[n2], this.drawType[n2] == 7);
                            break;
                        }
                        case 2: {
                            GameCanvas2.paintCounts[2] += 1;
                            drawText(g, this.offsetX + this.drawX[n2], this.offsetY + this.drawY[n2], (String)this.drawItem[n2], this.drawWidth[n2]);
                            break;
                        }
                        case 3: {
                            GameCanvas2.paintCounts[3] += 1;
                            // Fill first, then outline: -1 skips the fill, and an outline in the
                            // fill's own colour is skipped because it would not show.
                            if (this.drawArg2[n2] != -1) {
                                g.setColor(this.drawArg2[n2]);
                                g.fillRect(this.offsetX + this.drawX[n2], this.offsetY + this.drawY[n2], this.drawWidth[n2], this.drawHeight[n2]);
                            }
                            if (this.drawArg1[n2] != this.drawArg2[n2]) {
                                g.setColor(this.drawArg1[n2]);
                                g.drawRect(this.offsetX + this.drawX[n2], this.offsetY + this.drawY[n2], this.drawWidth[n2], this.drawHeight[n2]);
                            }
                            break;
                        }
                        case 4: {
                            GameCanvas2.paintCounts[4] += 1;
                            g.setColor(this.drawArg1[n2]);
                            g.drawLine(this.offsetX + this.drawX[n2], this.offsetY + this.drawY[n2], this.offsetX + this.drawWidth[n2], this.offsetY + this.drawHeight[n2]);
                            break;
                        }
                        case 5: {
                            GameCanvas2.paintCounts[5] += 1;
                            // The cross colour is stored in drawWidth.
                            g.setColor(this.drawWidth[n2]);
                            g.fillRect(this.offsetX + this.drawX[n2], this.offsetY + this.drawY[n2], 1, 3);
                            g.fillRect(this.offsetX + this.drawX[n2] - 1, this.offsetY + this.drawY[n2] + 1, 3, 1);
                            break;
                        }
                        case 6: {
                            GameCanvas.drawRegion(g, (Image)this.drawItem[n2], this.offsetX + this.drawX[n2], this.offsetY + this.drawY[n2], 20, 8192);
                            break;
                        }
                        case 8: {
                            Image.createImage(GameCanvas2.blankImage);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        catch (Throwable t) {}
        if (GameCanvas2.statusMessage != null) {
            g.setColor(16711680);
            g.drawString(GameCanvas2.statusMessage, 1, 115, 20);
        }
        if (this.errorMessage != null) {
            // An error replaces the whole canvas, with its message in red at the top left.
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(255, 0, 0);
            g.drawString(this.errorMessage, 0, 0, 20);
        }
    }

    /**
     * Drops every queued object reference so released images can be collected. drawType keeps its
     * old codes, which paint ignores while drawCount is 0.
     */
    private void clearDrawList() {
        for (int n = 0; n < 170; ++n) {
            this.drawItem[n] = null;
        }
        this.drawCount = 0;
    }

    /**
     * True while bit n is set in the held mask on midlet2, which setKey and clearKeys maintain.
     */
    public final boolean held(final int n) {
        return (midlet2.heldKeys & n) != 0;
    }

    /**
     * True while bit n is set in the press mask; setKey zeroes that mask on any release.
     */
    public final boolean pressed(final int n) {
        return (midlet2.pressedKeys & n) != 0;
    }

    /**
     * Clears both masks so a key already acted on does not trigger again on the next tick.
     */
    public final void clearKeys() {
        midlet2.pressedKeys = 0;
        midlet2.heldKeys = 0;
    }

    /**
     * A press replaces both masks with that one bit, so only the latest key counts as held. A
     * release clears its bit from heldKeys and zeroes pressedKeys, so pressedKeys marks a press
     * until any key is released.
     */
    public final void setKey(final int n, final boolean b) {
        if (b) {
            midlet2.heldKeys = n;
            midlet2.pressedKeys = n;
            return;
        }
        midlet2.heldKeys &= ~n;
        midlet2.pressedKeys = 0;
    }

    /**
     * Maps a raw key to a bit in the masks. Codes other than -6 and -7 first go through
     * getGameAction: UP gives 4, LEFT 1, RIGHT 2, DOWN 8, FIRE 32. The raw code is then checked
     * too, and since each press replaces both masks, a later match there decides the result.
     */
    public final void handleKey(final int n, final boolean b) {
        if (n != -6 && n != -7) {
            switch (this.getGameAction(n)) {
                case 1: {
                    this.setKey(4, b);
                    break;
                }
                case 2: {
                    this.setKey(1, b);
                    break;
                }
                case 5: {
                    this.setKey(2, b);
                    break;
                }
                case 6: {
                    this.setKey(8, b);
                    break;
                }
                case 8: {
                    // Fire is recorded only on press; a fire release does not clear bit 32, which
                    // stays in heldKeys until another press or clearKeys.
                    if (b) {
                        this.setKey(32, b);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Raw codes: -7 and 255 give 16, -6 and '5' give fire 32, '2', '4', '6' and '8' repeat up,
        // left, right and down, and '0' gives 64, '1' 128, '3' 512, '7' 8192, '9' 32768, '*'
        // 65536. Codes 48 to 57 and 42 are the MIDP KEY_NUM0 to KEY_NUM9 and KEY_STAR values.
        switch (n) {
            case -7:
            case 255: {
                this.setKey(16, b);
                break;
            }
            case -6: {
                if (b) {
                    this.setKey(32, b);
                    return;
                }
                break;
            }
            case 42: {
                this.setKey(65536, b);
                return;
            }
            case 48: {
                this.setKey(64, b);
                return;
            }
            case 49: {
                this.setKey(128, b);
                return;
            }
            case 50: {
                this.setKey(4, b);
                return;
            }
            case 51: {
                this.setKey(512, b);
                return;
            }
            case 52: {
                this.setKey(1, b);
                return;
            }
            case 53: {
                if (b) {
                    this.setKey(32, b);
                    return;
                }
                break;
            }
            case 54: {
                this.setKey(2, b);
                return;
            }
            case 55: {
                this.setKey(8192, b);
                return;
            }
            case 56: {
                this.setKey(8, b);
                return;
            }
            case 57: {
                this.setKey(32768, b);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Routes a key press by mode: the splash text screen (-4) scrolls or advances, menu screens
     * above 0 go to handleGameKey, and everything else, including play, sets the key masks through
     * handleKey.
     */
    public final void keyPressed(int stateKeyCode) {
        // Code -10 is ignored outright.
        if (stateKeyCode == -10) {
            return;
        }
        if (ignoreKeys) {
            return;
        }
        // Key -7 while the quit prompt is up cancels it and returns to the pause menu.
        if (stateKeyCode == -7 && screenState == 2 && confirmingQuit) {
            confirmingQuit = false;
            return;
        }
        int gameAction = 0;
        // -6 and -7 are matched by their codes and are not passed to getGameAction, here or in the
        // other key handlers.
        if (stateKeyCode != -6 && stateKeyCode != -7) {
            gameAction = getGameAction(stateKeyCode);
        }
        // Fire on pause item 1 toggles soundFxEnabled and rebuilds the menu so its label shows the
        // new value. Handling then continues, and onSelect does nothing further for this item.
        if ((stateKeyCode == -6 || gameAction == 8 || stateKeyCode == 53) && screenState == 2 && GameCanvas2.selectedItem == 1) {
            if (midlet2.soundFxEnabled) {
                midlet2.soundFxEnabled = false;
            } else {
                midlet2.soundFxEnabled = true;
            }
            buildMenu(screenState);
        }
        // Screen -4 shows text during the splash: UP and DOWN scroll it, and select moves on to -5
        // with a fresh timer so the last splash step runs its full 2000 ms.
        if (screenState == -4) {
            int gameAction2 = 0;
            if (stateKeyCode != -6 && stateKeyCode != -7) {
                gameAction2 = getGameAction(stateKeyCode);
            }
            if (stateKeyCode != -6 && gameAction2 != 8 && stateKeyCode != 53) {
                if (gameAction2 == 1) {
                    this.scrollUp();
                } else if (gameAction2 == 6) {
                    this.scrollDown();
                }
            } else {
                GameCanvas2.screenState--;
                GameCanvas2.splashTime = System.currentTimeMillis();
            }
            return;
        }
        // Splash steps other than -4, and state 0, fall through to handleKey, which only changes
        // the masks.
        if (menuMode && screenState > 0) {
            handleGameKey(stateKeyCode);
            return;
        }
        handleKey(stateKeyCode, true);
    }

    /**
     * Releases are tracked only during play, and the release of -7 is dropped, so back bit 16
     * stays in heldKeys until update sees it and clears both masks.
     */
    public final void keyReleased(final int n) {
        if (!menuMode && n != -7) {
            this.handleKey(n, false);
            return;
        }
    }

    /**
     * Decodes the menu images from /menu.dat in the archive's fixed order: logo, arrow, menu bar,
     * scroll arrows, selector, font. An image already in memory is not decoded again; hasNext is
     * called for its entry instead. It then sets the layout metrics and font tables and loads the
     * star and game images.
     */
    private void loadImages() {
        System.gc();
        dataFile = new DataFile("/menu.dat");
        if (GameCanvas2.logoImage == null) {
            GameCanvas2.logoImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
        } else {
            dataFile.hasNext();
        }
        if (GameCanvas2.arrowImage == null) {
            GameCanvas2.arrowImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
        } else {
            dataFile.hasNext();
        }
        if (GameCanvas2.menuBarImage == null) {
            GameCanvas2.menuBarImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
        } else {
            dataFile.hasNext();
        }
        if (GameCanvas2.scrollImage == null) {
            GameCanvas2.scrollImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
        } else {
            dataFile.hasNext();
        }
        if (GameCanvas2.selectorImage == null) {
            GameCanvas2.selectorImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
        } else {
            dataFile.hasNext();
        }
        // The font is the last entry, so no call follows it; its metrics are taken only when the
        // sheet is first decoded. With 68 glyphs in two rows, a 204 by 16 sheet gives charWidth 6
        // and lineHeight 8.
        if (GameCanvas2.fontImage == null) {
            GameCanvas2.fontImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
            GameCanvas2.charWidth = GameCanvas2.fontImage.getWidth() / (GameCanvas2.charCount / 2);
            GameCanvas2.lineHeight = GameCanvas2.fontImage.getHeight() / 2;
        }
        dataFile.close();
        dataFile = null;
        System.gc();
        // These layout values are recomputed on every call, from images that are loaded by this
        // point.
        GameCanvas2.scrollHeight = GameCanvas2.scrollImage.getHeight();
        GameCanvas2.topOffset = GameMidlet.screenHeight - Math.min(GameMidlet.screenHeight, 140) >> 1;
        GameCanvas2.logoHeight = GameCanvas2.logoImage.getHeight();
        // With screenHeight 208, topOffset 34, scrollHeight 10 and lineHeight 9: (208 - 34 - 31 -
        // 5 - 10) / 9 = 128 / 9 = 14 visible rows.
        GameCanvas2.visibleRows = (GameMidlet.screenHeight - GameCanvas2.topOffset - 31 - 5 - GameCanvas2.scrollHeight) / GameCanvas2.lineHeight;
        // Glyph width, height and step all take the sheet's cell size, so glyphs are packed edge
        // to edge. This must follow the font load because setFontMetrics reads fontImage's width.
        this.setFontMetrics(32, 59, GameCanvas2.charWidth, GameCanvas2.lineHeight, GameCanvas2.charWidth);
        try {
            // A failure to load /1.png leaves starImage as it was.
            GameCanvas2.starImage = Image.createImage("/1.png");
        }
        catch (Exception ex) {}
        // /2.png to /5.png fill gameImages[0] to [3]. A failure leaves the remaining entries
        // null.
        try {
            for (int n = 2; n < 6; ++n) {
                GameCanvas2.gameImages[n - 2] = Image.createImage("/" + n + ".png");
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Reloads the first three archive entries, logo, arrow and menu bar, when missing. freeImages
     * drops the logo and menu bar, so this restores what the pause screen and screen 17 draw; it
     * can be called from the static restart and refresh.
     */
    public static final void loadMenuImages() {
        System.gc();
        dataFile = new DataFile("/menu.dat");
        if (GameCanvas2.logoImage == null) {
            GameCanvas2.logoImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
        } else {
            dataFile.hasNext();
        }
        if (GameCanvas2.arrowImage == null) {
            GameCanvas2.arrowImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
        } else {
            dataFile.hasNext();
        }
        if (GameCanvas2.menuBarImage == null) {
            GameCanvas2.menuBarImage = Image.createImage(dataFile.readNext(), 0, dataFile.currentLength());
        }
        dataFile.close();
        dataFile = null;
        System.gc();
    }

    /**
     * Arrow, selector, font, star and digit images are kept; the scorecard draws the arrow during
     * play.
     */
    private static void freeImages() {
        GameCanvas2.scrollImage = null;
        GameCanvas2.menuBarImage = null;
        GameCanvas2.logoImage = null;
        System.gc();
    }

    // Splash sequence runs through negative states, then the main menu is shown
    private void updateState() {
        // State 0: draw the white start screen, load the menu resources, then open /splash.dat and
        // show its first image as state -1 with the timer started. dataFile stays open across the
        // splash steps.
        if (GameCanvas2.screenState == 0) {
            this.repaint();
            this.serviceRepaints();
            this.loadImages();
            GameCanvas2.dataFile = new DataFile("/splash.dat");
            GameCanvas2.splashTop = Image.createImage(GameCanvas2.dataFile.readNext(), 0, GameCanvas2.dataFile.currentLength());
            GameCanvas2.screenState = -1;
            this.repaint();
            this.serviceRepaints();
            GameCanvas2.splashTime = System.currentTimeMillis();
            return;
        }
        // State -3 is entered without a repaint; on the next tick it builds the text screen from
        // string 114 and moves to -4, which waits for a key in keyPressed.
        if (GameCanvas2.screenState == -3) {
            GameCanvas2.messageLines = new String[] { this.getText(114) };
            this.wrapText();
            GameCanvas2.screenState--;
            this.repaint();
            this.serviceRepaints();
        }
        else if (GameCanvas2.screenState != -4 && GameCanvas2.screenState < 0 && System.currentTimeMillis() - GameCanvas2.splashTime > 2000L) {
            // Timed steps, taken once more than 2000 ms have passed: -1 to -2 and -2 to -3 each
            // read the next archive image into splashBottom. At -5 the archive is closed, the
            // splash images are released, audio starts and the main menu (state 1) is shown. State
            // -4 has no timeout.
            if (GameCanvas2.screenState != -5) {
                GameCanvas2.screenState--;
                GameCanvas2.splashBottom = Image.createImage(GameCanvas2.dataFile.readNext(), 0, GameCanvas2.dataFile.currentLength());
                if (GameCanvas2.screenState != -3) {
                    this.repaint();
                    this.serviceRepaints();
                }
                GameCanvas2.splashTime = System.currentTimeMillis();
                return;
            }
            GameCanvas2.dataFile.close();
            GameCanvas2.dataFile = null;
            GameCanvas2.splashBottom = null;
            GameCanvas2.splashTop = null;
            System.gc();
            GameMidlet.playAudio();
            this.setState(1);
        }
        // A select queued by handleGameKey runs here, on the update loop, rather than inside the
        // key event.
        if (this.actionQueued) {
            this.onSelect();
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Paints one menu-mode frame: a black clear, then either the quit prompt alone or the content
     * for screenState followed by its soft-key labels.
     */
    private void drawScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        // The quit prompt replaces the pause screen's content, with labels 118 and 119 and text 18
        // in the centre.
        if (GameCanvas2.confirmingQuit) {
            this.drawSoftKeyLabels(graphics, 118, 119);
            this.drawText(graphics, GameMidlet.screenWidth / 2, GameMidlet.screenHeight / 2, this.getText(18), 1);
            return;
        }
        // Positive screens share the arrow, drawn 20 pixels from the right edge with anchor 10
        // (VCENTER|RIGHT), and the logo, centred at topOffset with anchor 17 (TOP|HCENTER).
        if (GameCanvas2.screenState > 0) {
            graphics.drawImage(GameCanvas2.arrowImage, GameMidlet.screenWidth - 20, GameCanvas2.topOffset + GameCanvas2.logoHeight + GameMidlet.centerY - 15, 10);
            graphics.drawImage(GameCanvas2.logoImage, GameMidlet.centerX, GameCanvas2.topOffset, 17);
        }
        switch (GameCanvas2.screenState) {
            // Splash -5 stacks splashTop over splashBottom as one centred block: heights 60 and 40
            // on a 208-pixel screen put the top at 54.
            case -5: {
                if (GameCanvas2.splashTop != null && GameCanvas2.splashBottom != null) {
                    final int height = GameCanvas2.splashTop.getHeight();
                    final int bottomHeight = GameCanvas2.splashBottom.getHeight();
                    final int n = GameMidlet.screenHeight - height - bottomHeight >> 1;
                    graphics.drawImage(GameCanvas2.splashTop, GameMidlet.centerX, n, 17);
                    graphics.drawImage(GameCanvas2.splashBottom, GameMidlet.centerX, n + height, 17);
                }
                break;
            }
            case -4: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                graphics.drawImage(GameCanvas2.logoImage, GameMidlet.centerX, GameCanvas2.topOffset, 17);
                this.drawList(graphics, 0);
                break;
            }
            // Splash -2 and -3 show splashBottom centred on white; anchor 3 is HCENTER|VCENTER.
            case -3:
            case -2: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                if (GameCanvas2.splashBottom != null) {
                    graphics.drawImage(GameCanvas2.splashBottom, GameMidlet.centerX, GameMidlet.centerY, 3);
                }
                break;
            }
            case -1: {
                if (GameCanvas2.splashTop != null) {
                    graphics.drawImage(GameCanvas2.splashTop, GameMidlet.centerX, GameMidlet.centerY, 3);
                }
                break;
            }
            case 0: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                break;
            }
            // Screens made only of menu items use drawMenu; screens with text above a menu use
            // drawInfo; list screens 10, 14, 15 and 16 centre their wrapped text while 12
            // left-aligns it; 20 to 25 are left/right selectors.
            case 1:
            case 4:
            case 5:
            case 6:
            case 8: {
                this.drawMenu(graphics, 0);
                break;
            }
            case 2:
            case 9:
            case 11:
            case 17: {
                this.drawInfo(graphics);
                break;
            }
            case 10:
            case 14:
            case 15:
            case 16: {
                this.drawList(graphics, 1);
                break;
            }
            case 12: {
                this.drawList(graphics, 0);
                break;
            }
            case 20:
            case 21:
            case 22:
            case 24:
            case 25: {
                this.drawSelector(graphics);
                break;
            }
            case 26: {
                this.drawGameImage(graphics);
                break;
            }
            default:
                break;
        }
        this.drawSoftKeys(graphics);
    }

    /**
     * Draws up to six menu rows, 12 pixels apart, starting 10 pixels under the logo plus n, then
     * the highlight bar over the selected row, then scroll arrows when the menu has more than six
     * items. Rows are drawn from the bottom up.
     */
    private void drawMenu(final Graphics graphics, final int n) {
        final int n2 = n + GameCanvas2.topOffset + GameCanvas2.logoHeight + 10;
        if (GameCanvas2.menuItems != null) {
            // Shows items scrollOffset to scrollOffset + 5; with the 8-item main menu at
            // scrollOffset 1, that is items 1 to 6.
            final int last = Math.min(6, GameCanvas2.menuItems.length) - 1;
            int n3 = n2 + 12 * last;
            for (int n4 = last; n4 >= 0; --n4) {
                this.drawText(graphics, GameMidlet.centerX, n3, GameCanvas2.menuItems[GameCanvas2.scrollOffset + n4], 1);
                // Two labels get a pair of star images beside them, anchored bottom-right (40)
                // just under the text.
                if (GameCanvas2.menuItems[GameCanvas2.scrollOffset + n4].compareTo("Pass 'n Play") == 0) {
                    graphics.drawImage(GameCanvas2.starImage, GameMidlet.centerX - 40, n3 + 9, 40);
                    graphics.drawImage(GameCanvas2.starImage, GameMidlet.centerX + 45, n3 + 9, 40);
                } else if (GameCanvas2.menuItems[GameCanvas2.scrollOffset + n4].compareTo("Scores") == 0) {
                    graphics.drawImage(GameCanvas2.starImage, GameMidlet.centerX - 25, n3 + 9, 40);
                    graphics.drawImage(GameCanvas2.starImage, GameMidlet.centerX + 30, n3 + 9, 40);
                }
                n3 -= 12;
            }
            // The bar's row is selectedItem - scrollOffset: item 6 at offset 1 sits on row 5, 60
            // pixels below the first row.
            graphics.drawImage(GameCanvas2.menuBarImage, GameMidlet.centerX, n + GameCanvas2.topOffset + GameCanvas2.logoHeight + 10 + (GameCanvas2.selectedItem - GameCanvas2.scrollOffset) * 12 + 0, 17);
        }
        // scrollImage holds both arrows side by side. The up arrow is its left half, clipped at
        // the top; the down arrow shifts the image left by half its width so the right half shows
        // in the bottom clip, anchored bottom-left (36). Arrows appear only when rows are hidden
        // above or below, and the clip is reset to the game area afterwards.
        if (GameCanvas2.menuItems.length > 6) {
            final int n5 = GameCanvas2.scrollImage.getWidth() >> 1;
            final int n6 = GameMidlet.centerX - (n5 >> 1);
            final int n7 = GameCanvas2.topOffset + 31 - GameCanvas2.scrollHeight;
            if (GameCanvas2.scrollOffset > 0) {
                GameCanvas2.clipHeight = GameCanvas2.scrollHeight;
                graphics.setClip(n6, n7, n5, GameCanvas2.scrollHeight);
                graphics.drawImage(GameCanvas2.scrollImage, n6, n7, 20);
            }
            if (GameCanvas2.scrollOffset + 6 < GameCanvas2.menuItems.length) {
                GameCanvas2.clipHeight = GameCanvas2.scrollHeight;
                final int n8 = GameMidlet.screenHeight - 5 - 2;
                graphics.setClip(n6, n8 - GameCanvas2.scrollHeight, n5, GameCanvas2.scrollHeight);
                graphics.drawImage(GameCanvas2.scrollImage, n6 - n5, n8, 36);
            }
            GameCanvas2.clipHeight = GameMidlet.screenHeight;
            graphics.setClip(offsetX, offsetY, GameMidlet.screenWidth, GameMidlet.screenHeight);
        }
    }

    /**
     * Screen 26 shows gameImages[selectedItem] over the screen, so selectedItem must stay 0 to 3,
     * matching its four items.
     */
    private void drawGameImage(final Graphics graphics) {
        final int height = GameCanvas2.selectorImage.getHeight();
        GameCanvas2.clipHeight = height;
        graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        graphics.drawImage(GameCanvas2.gameImages[GameCanvas2.selectedItem], 0, 0, 20);
    }

    /**
     * Draws a left/right selector: a white box fontCharHeight + 6 high, one half of selectorImage
     * at each end, the selected value centred inside, and the wrapped prompt stacked above.
     */
    private void drawSelector(final Graphics graphics) {
        final int n = this.fontCharHeight + 6;
        final int width = GameMidlet.screenWidth;
        final int n2 = GameCanvas2.selectorImage.getWidth() >> 1;
        final int height = GameCanvas2.selectorImage.getHeight();
        final int n4 = 2 + n2 + 2;
        // The box sits at the screen centre or just under the prompt text, whichever is lower:
        // three lines with lineHeight 9, topOffset 34 and logoHeight 60 put it at max(centerY,
        // 118).
        final int max = Math.max(GameMidlet.centerY, GameCanvas2.topOffset + GameCanvas2.logoHeight + GameCanvas2.wrappedLines.length * (GameCanvas2.lineHeight - 1));
        graphics.setColor(16777215);
        graphics.drawRect(this.offsetX + n4, max, width - n4 - n4, n);
        GameCanvas2.clipHeight = height;
        // Each half of selectorImage is picked out by a clip n2 wide. The right copy is drawn 2 *
        // n2 in from the right edge so that its second half lands in the clip at width - 2 - n2.
        graphics.setClip(this.offsetX + 2, max + (n - height >> 1), n2, height);
        graphics.drawImage(GameCanvas2.selectorImage, this.offsetX + 2, max + 1 + (n - height >> 1), 20);
        graphics.setClip(width - 2 - n2, max + (n - height >> 1), n2, height);
        graphics.drawImage(GameCanvas2.selectorImage, width - 2 - (n2 << 1), max + 1 + (n - height >> 1), 20);
        GameCanvas2.clipHeight = GameMidlet.screenHeight;
        graphics.setClip(offsetX, offsetY, GameMidlet.screenWidth, GameMidlet.screenHeight);
        this.drawText(graphics, GameMidlet.centerX, max + 3, GameCanvas2.menuItems[GameCanvas2.selectedItem], 1);
        // On screen 20 one option gets stars on both sides.
        if (20 == GameCanvas2.screenState && GameCanvas2.menuItems[GameCanvas2.selectedItem].compareTo("Extreme") == 0) {
            graphics.drawImage(GameCanvas2.starImage, GameMidlet.centerX - 35, max + 3 + 10, 40);
            graphics.drawImage(GameCanvas2.starImage, GameMidlet.centerX + 35, max + 3 + 10, 40);
        }
        if (GameCanvas2.wrappedLines != null) {
            // Prompt lines are placed upward from the box, each lineHeight - 1 apart, with the
            // last one that distance plus 3 pixels above the box.
            for (int n8 = GameCanvas2.wrappedLines.length - 1; n8 >= 0; --n8) {
                this.drawText(graphics, GameMidlet.centerX, max - 3 - (GameCanvas2.wrappedLines.length - n8) * (GameCanvas2.lineHeight - 1), GameCanvas2.wrappedLines[n8], 1);
            }
        }
    }

    /**
     * Draws wrappedLines from scrollOffset as a scrolling page under topOffset + 31: n 0
     * left-aligns at x 7, n 1 centres. Null lines are left blank, and the scroll arrows use the
     * same two-half scheme as drawMenu.
     */
    private void drawList(final Graphics graphics, final int n) {
        if (GameCanvas2.wrappedLines != null) {
            int n2 = GameCanvas2.visibleRows;
            // A text shorter than visibleRows is drawn whole: 5 lines with 14 rows draws 5. Longer
            // texts rely on scrollDown keeping scrollOffset + visibleRows at most the line count,
            // so a full page stays in range.
            if (n2 >= GameCanvas2.wrappedLines.length + GameCanvas2.scrollOffset) {
                n2 = GameCanvas2.wrappedLines.length - GameCanvas2.scrollOffset;
            }
            for (int n3 = 0; n3 < n2; ++n3) {
                final String s;
                if ((s = GameCanvas2.wrappedLines[GameCanvas2.scrollOffset + n3]) != null) {
                    if (n == 0) {
                        this.drawText(graphics, 7, GameCanvas2.topOffset + 31 + n3 * GameCanvas2.lineHeight, s, 0);
                    }
                    else if (n == 1) {
                        this.drawText(graphics, GameMidlet.centerX, GameCanvas2.topOffset + 31 + n3 * GameCanvas2.lineHeight, s, 1);
                    }
                }
            }
            final int n4 = GameCanvas2.scrollImage.getWidth() >> 1;
            final int height = GameCanvas2.scrollImage.getHeight();
            final int n5 = GameMidlet.centerX - (n4 >> 1);
            final int n6 = GameCanvas2.topOffset + 31 - height + 1;
            if (GameCanvas2.scrollOffset > 0) {
                GameCanvas2.clipHeight = height;
                graphics.setClip(n5, n6, n4, height);
                graphics.drawImage(GameCanvas2.scrollImage, n5, n6, 20);
            }
            if (GameCanvas2.scrollOffset + GameCanvas2.visibleRows < GameCanvas2.wrappedLines.length) {
                GameCanvas2.clipHeight = height;
                final int n7 = GameMidlet.screenHeight - 5 - 4;
                graphics.setClip(n5, n7 - height, n4, height);
                graphics.drawImage(GameCanvas2.scrollImage, n5 - n4, n7, 36);
            }
            GameCanvas2.clipHeight = GameMidlet.screenHeight;
            graphics.setClip(offsetX, offsetY, GameMidlet.screenWidth, GameMidlet.screenHeight);
        }
    }

    /**
     * Stacks the wrapped message upward so its last line ends at topOffset + logoHeight + 30 -
     * (lineHeight - 1), then draws the menu 30 pixels lower than on a plain menu screen.
     */
    private void drawInfo(final Graphics graphics) {
        if (GameCanvas2.wrappedLines != null) {
            for (int n = GameCanvas2.wrappedLines.length - 1; n >= 0; --n) {
                this.drawText(graphics, GameMidlet.centerX, GameCanvas2.topOffset + GameCanvas2.logoHeight + 30 - (GameCanvas2.wrappedLines.length - n) * (GameCanvas2.lineHeight - 1), GameCanvas2.wrappedLines[n], 1);
            }
        }
        this.drawMenu(graphics, 30);
    }

    /**
     * Chooses text indices for the left and right labels by screen; -1 leaves a side empty, and
     * screen 26 has no labels. Screen 17 shows text 10 on the right when didSayit is set and text
     * 3 otherwise.
     */
    private void drawSoftKeys(final Graphics graphics) {
        switch (GameCanvas2.screenState) {
            case -5:
            case -2:
            case -1:
            case 0:
            case 16: {
                this.drawSoftKeyLabels(graphics, -1, -1);
                return;
            }
            case -4:
            case 14:
            case 15: {
                this.drawSoftKeyLabels(graphics, 92, -1);
                return;
            }
            case 1: {
                this.drawSoftKeyLabels(graphics, 4, 10);
                return;
            }
            case 3:
            case 10:
            case 12:
            case 13: {
                this.drawSoftKeyLabels(graphics, -1, 3);
                return;
            }
            case 17: {
                if (GameMidlet.didSayit) {
                    this.drawSoftKeyLabels(graphics, 4, 10);
                    return;
                }
                this.drawSoftKeyLabels(graphics, 4, 3);
                return;
            }
            case 26: {
                return;
            }
            default: {
                this.drawSoftKeyLabels(graphics, 4, 3);
                return;
            }
        }
    }

    /**
     * Labels sit one line above the bottom; the left one starts at offsetX + 1 and the right one,
     * right-aligned, ends at screenWidth - 1.
     */
    private void drawSoftKeyLabels(final Graphics graphics, final int n, final int n2) {
        if (n != -1) {
            this.drawText(graphics, this.offsetX + 1, GameMidlet.screenHeight - GameCanvas2.lineHeight, this.getText(n), 0);
        }
        if (n2 != -1) {
            this.drawText(graphics, GameMidlet.screenWidth - 1, GameMidlet.screenHeight - GameCanvas2.lineHeight, this.getText(n2), 2);
        }
    }

    /**
     * Switches screens. Menu screens push the current selection onto the history, reset selection
     * and scroll, and build the new screen before screenState changes. States 3 and 13 start a
     * match instead of building a menu.
     */
    public final void setState(final int screenState) {
        GameCanvas2.menuItems = null;
        GameCanvas2.wrappedLines = null;
        if (screenState != 3 && screenState != 13) {
            GameCanvas2.lastSelectedPrev = GameCanvas2.lastSelected;
            GameCanvas2.lastSelected = GameCanvas2.selectedItem;
            GameCanvas2.lastScrollOffset = GameCanvas2.scrollOffset;
            GameCanvas2.scrollOffset = 0;
            GameCanvas2.selectedItem = 0;
            // buildMenu can override selectedItem afterwards: the selector screens 20 to 26 open
            // on the stored setting.
            this.buildMenu(screenState);
            GameCanvas2.screenState = screenState;
        }
        else {
            // 3 starts a single-player game, 13 a two-player game
            GameCanvas2.singlePlayer = screenState == 3;
            // The loading screen (16) is pushed and painted before the menu images are freed,
            // audio stops and the BowlingMatch is built, so it is on screen during that work.
            this.setState(16);
            this.repaint();
            this.serviceRepaints();
            GameCanvas2.freeImages();
            MidiPlayer.stopAll();
            GameCanvas2.midlet2.scoreCard = new BowlingMatch(GameCanvas2.midlet2, this);
            GameCanvas2.midlet2.scoreCard.startGame(GameCanvas2.singlePlayer ? 1 : 2);
            // From here update advances the match instead of the menus.
            GameCanvas2.menuMode = false;
            GameCanvas2.screenState = screenState;
            // If the canvas was hidden during loading, the new match opens straight on the pause
            // screen.
            if (GameCanvas2.pendingSelect) {
                GameCanvas2.pendingSelect = false;
                restart(true);
                return;
            }
        }
    }

    /**
     * Fills menuItems and, for screens with text, messageLines followed by wrapText, for screen n.
     * Screens left without menuItems, such as 10 and 14 to 16, become text-only, where up and down
     * scroll the text. Settings shown in labels are read at build time, so a screen is rebuilt to
     * show a changed value.
     */
    private void buildMenu(final int n) {
        GameCanvas2.menuItems = null;
        // scrollOffset is kept when selectedItem is 6 or more, so a restored selection beyond the
        // first six-row page stays visible.
        if (GameCanvas2.selectedItem < 6) {
            GameCanvas2.scrollOffset = 0;
        }
        System.gc();
        switch (n) {
            case 1: {
                // Main menu of eight items, which onSelect maps by index to states 3, 4, 17, 26,
                // 5, 6, 8 and 9.
                GameCanvas2.menuItems = new String[] { this.getText(5), this.getText(6), "Buy It Now", "Get More Games", this.getText(7), this.getText(8), this.getText(9), this.getText(10) };
                return;
            }
            case 2: {
                System.out.println("p2");
                GameCanvas2.messageLines = new String[] { this.getText(91) };
                this.wrapText();
                // Pause menu: resume, the sound-effects entry with its current on/off text, and
                // quit; keyPressed rebuilds it when the sound entry is toggled.
                GameCanvas2.menuItems = new String[] { this.getText(92), this.getText(108) + (GameCanvas2.midlet2.soundFxEnabled ? this.getText(61) : this.getText(62)), this.getText(10) };
                return;
            }
            case 4: {
                GameCanvas2.menuItems = new String[] { this.getText(13), this.getText(14) + ((GameCanvas2.midlet2.styleIndex[1] == 1) ? this.getText(58) : this.getText(59)), this.getText(15) + GameCanvas2.midlet2.labels[GameCanvas2.midlet2.paletteIndex[1]], this.getText(16) + ((GameCanvas2.midlet2.styleIndex[2] == 1) ? this.getText(58) : this.getText(59)), this.getText(17) + GameCanvas2.midlet2.labels[GameCanvas2.midlet2.paletteIndex[2]], this.getText(18) };
                return;
            }
            case 5: {
                GameCanvas2.menuItems = new String[] { this.getText(19), this.getText(20), this.getText(18) };
                return;
            }
            case 6: {
                GameCanvas2.menuItems = new String[] { this.getText(21), this.getText(22), this.getText(23), this.getText(24), this.getText(25), this.getText(18) };
                return;
            }
            case 8: {
                GameCanvas2.menuItems = new String[] { this.getText(54) + ((GameCanvas2.midlet2.gameType == 1) ? this.getText(55) : this.getText(56)), this.getText(57) + ((GameCanvas2.midlet2.styleIndex[0] == 1) ? this.getText(58) : this.getText(59)), this.getText(60) + GameCanvas2.midlet2.labels[GameCanvas2.midlet2.paletteIndex[0]], this.getText(63) + (GameMidlet.musicEnabled ? this.getText(61) : this.getText(62)), this.getText(108) + (GameCanvas2.midlet2.soundFxEnabled ? this.getText(61) : this.getText(62)), this.getText(18) };
                return;
            }
            case 9: {
                GameCanvas2.messageLines = new String[] { this.getText(11) };
                this.wrapText();
                GameCanvas2.menuItems = new String[] { this.getText(12), this.getText(10) };
                return;
            }
            case 10: {
                // Scores screen: the high score, a blank line, then texts 88 and 89 with
                // bestStreak. It has no menuItems, so keys scroll the text.
                GameCanvas2.messageLines = new String[] { this.getText(87) + GameCanvas2.midlet2.highScore, null, this.getText(88), this.getText(89) + GameCanvas2.midlet2.bestStreak };
                this.wrapText();
                return;
            }
            case 11: {
                GameCanvas2.messageLines = new String[] { this.getText(53) };
                this.wrapText();
                GameCanvas2.menuItems = new String[] { this.getText(12), this.getText(20) };
                return;
            }
            // Screen 12 wraps the help text that onSelect put in messageLines before calling
            // setState, which clears menuItems and wrappedLines but not messageLines.
            case 12: {
                this.wrapText();
                return;
            }
            case 14: {
                // The value at counts[0][9] is compared with highScore as player 0's score, and
                // computeMaxStreak fills maxStreak[0] from player 0's rolls. New records change
                // the midlet's fields in memory; saveSettings is what writes them to storage.
                final short n4 = GameCanvas2.midlet2.scoreView.counts[0][9];
                GameCanvas2.midlet2.scoreView.computeMaxStreak(0, GameCanvas2.midlet2.scoreCard.rolls[0]);
                final byte b = GameCanvas2.midlet2.scoreView.maxStreak[0];
                final Vector vector = new Vector(8);
                vector.addElement(this.getText(97));
                vector.addElement(this.getText(98) + n4);
                // A score above highScore replaces it and shows text 99 instead of 87.
                if (n4 <= GameCanvas2.midlet2.highScore) {
                    vector.addElement(this.getText(87) + GameCanvas2.midlet2.highScore);
                }
                else {
                    GameCanvas2.midlet2.highScore = n4;
                    vector.addElement(this.getText(99));
                }
                // A strike run above bestStreak, and at least 1, is stored and reported.
                if (b > GameCanvas2.midlet2.bestStreak && b >= 1) {
                    GameCanvas2.midlet2.bestStreak = b;
                    vector.addElement(this.getText(88));
                    vector.addElement(this.getText(89) + b);
                }
                final int size = vector.size();
                GameCanvas2.messageLines = new String[size];
                for (int i = 0; i < size; ++i) {
                    GameCanvas2.messageLines[i] = (String)vector.elementAt(i);
                }
                this.wrapText();
                return;
            }
            // Two-player result: the shorter score string is padded with leading spaces so both
            // line up, so 95 and 120 become " 95" and "120". When n2 >= n3 the heading is text 93,
            // or 115 on a tie, and the text-94 line comes first; otherwise the heading is 96 and
            // the text-95 line comes first.
            case 15: {
                final short n2 = GameCanvas2.midlet2.scoreView.counts[0][9];
                final short n3 = GameCanvas2.midlet2.scoreView.counts[1][9];
                String s = String.valueOf(n2);
                String s2 = String.valueOf(n3);
                while (s.length() < s2.length()) {
                    s = " " + s;
                }
                while (s2.length() < s.length()) {
                    s2 = " " + s2;
                }
                if (n2 >= n3) {
                    GameCanvas2.messageLines = new String[] { this.getText((n2 == n3) ? 115 : 93), null, this.getText(94) + s, this.getText(95) + s2 };
                }
                else {
                    GameCanvas2.messageLines = new String[] { this.getText(96), null, this.getText(95) + s2, this.getText(94) + s };
                }
                this.wrapText();
                return;
            }
            case 16: {
                GameCanvas2.messageLines = new String[] { this.getText(102) };
                this.wrapText();
                break;
            }
            case 17: {
                // Screen 17's message and second entry depend on didSayit: without it the second
                // entry is text 18, with it there is a two-line message and text 10.
                if (!GameMidlet.didSayit) {
                    GameCanvas2.messageLines = new String[] { "Get the Full Version!" };
                    this.wrapText();
                    GameCanvas2.menuItems = new String[] { "Buy It Now", this.getText(18) };
                    return;
                }
                GameCanvas2.messageLines = new String[] { "Demo Over,", "Get the Full Version!" };
                this.wrapText();
                GameCanvas2.menuItems = new String[] { "Buy It Now", this.getText(10) };
                return;
            }
            // Selector screens preset selectedItem to the stored value, so left and right start
            // from the current setting. Screen 20 lists text 56 then 55, indexed by gameType.
            case 20: {
                GameCanvas2.messageLines = new String[] { this.getText(79) };
                this.wrapText();
                GameCanvas2.selectedItem = GameCanvas2.midlet2.gameType;
                GameCanvas2.menuItems = new String[] { this.getText(56), this.getText(55) };
                return;
            }
            case 21: {
                GameCanvas2.messageLines = new String[] { this.getText(80) };
                this.wrapText();
                GameCanvas2.selectedItem = GameCanvas2.midlet2.styleIndex[GameCanvas2.pendingVariant];
                GameCanvas2.menuItems = new String[] { this.getText(59), this.getText(58) };
                return;
            }
            case 22: {
                GameCanvas2.messageLines = new String[] { this.getText(81) };
                this.wrapText();
                GameCanvas2.selectedItem = GameCanvas2.midlet2.paletteIndex[GameCanvas2.pendingVariant];
                GameCanvas2.menuItems = new String[] { this.getText(82), this.getText(83), this.getText(84), this.getText(85), this.getText(86) };
                return;
            }
            case 24: {
                // The music selector's prompt and the order of its two labels depend on
                // musicEnabled; selectedItem starts at 0 when music is on and 1 when it is off.
                GameCanvas2.messageLines = new String[] { this.getText(65) + " " + (GameMidlet.musicEnabled ? (this.getText(66) + " " + this.getText(67)) : (this.getText(70) + " " + this.getText(71))) };
                this.wrapText();
                GameCanvas2.selectedItem = (GameMidlet.musicEnabled ? 0 : 1);
                if (GameMidlet.musicEnabled) {
                    GameCanvas2.menuItems = new String[] { this.getText(68), this.getText(69) };
                    return;
                }
                GameCanvas2.menuItems = new String[] { this.getText(73), this.getText(72) };
                return;
            }
            case 25: {
                GameCanvas2.messageLines = new String[] { this.getText(109) + " " + (GameCanvas2.midlet2.soundFxEnabled ? (this.getText(66) + " " + this.getText(67)) : (this.getText(70) + " " + this.getText(71))) };
                this.wrapText();
                GameCanvas2.selectedItem = (GameCanvas2.midlet2.soundFxEnabled ? 0 : 1);
                if (GameCanvas2.midlet2.soundFxEnabled) {
                    GameCanvas2.menuItems = new String[] { this.getText(110), this.getText(111) };
                    return;
                }
                GameCanvas2.menuItems = new String[] { this.getText(113), this.getText(112) };
                return;
            }
            case 26: {
                GameCanvas2.messageLines = new String[] { "Get More Games" };
                this.wrapText();
                // roundType picks the opening image and must be 0 to 3, since drawGameImage
                // indexes gameImages with it.
                GameCanvas2.selectedItem = GameCanvas2.midlet2.roundType;
                GameCanvas2.menuItems = new String[] { "Chess", "Gun Blocks", "PaintBall", "Studio Hub" };
                return;
            }
            default:
                break;
        }
    }

    /**
     * Defers the select to updateState's next tick.
     */
    private void queueAction() {
        this.actionQueued = true;
    }

    /**
     * Leaves the pause screen for the main menu: releases game images and queued references,
     * reloads every image loadImages covers, restarts audio and shows state 1.
     */
    private void restartGame() {
        Resources.clearImages();
        this.clearDrawList();
        System.gc();
        GameCanvas2.freeImages();
        this.loadImages();
        GameMidlet.playAudio();
        this.setState(1);
    }

    /**
     * Acts on the highlighted entry of the current screen. actionQueued is cleared first, so a
     * select arriving while the action runs queues a fresh one.
     */
    private void onSelect() {
        this.actionQueued = false;
        System.out.println("m #" + GameCanvas2.screenState);
        switch (GameCanvas2.screenState) {
            // Main menu index to state: 0 single-player match (3), 1 player menu (4), 2 screen 17,
            // 3 screen 26, 4 scores menu (5), 5 help menu (6), 6 options (8), 7 quit prompt (9).
            case 1: {
                switch (GameCanvas2.selectedItem) {
                    case 0: {
                        this.setState(3);
                        break;
                    }
                    case 1: {
                        this.setState(4);
                        break;
                    }
                    case 2: {
                        this.setState(17);
                        break;
                    }
                    case 3: {
                        this.setState(26);
                        break;
                    }
                    case 4: {
                        this.setState(5);
                        break;
                    }
                    case 5: {
                        this.setState(6);
                        break;
                    }
                    case 6: {
                        this.setState(8);
                        break;
                    }
                    case 7: {
                        this.setState(9);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 2: {
                // Resume: menu lists are dropped and menu images freed before play takes over, and
                // refresh restarts audio.
                if (GameCanvas2.selectedItem == 0) {
                    GameCanvas2.menuItems = null;
                    GameCanvas2.wrappedLines = null;
                    GameCanvas2.freeImages();
                    GameCanvas2.menuMode = false;
                    refresh();
                    return;
                }
                if (GameCanvas2.selectedItem == 1) {
                    return;
                }
                // Ask for confirmation before quitting to the main menu
                if (!GameCanvas2.confirmingQuit) {
                    GameCanvas2.confirmingQuit = true;
                    return;
                }
                GameCanvas2.ignoreKeys = true;
                GameCanvas2.confirmingQuit = false;
                this.restartGame();
                GameCanvas2.ignoreKeys = false;
                return;
            }
            // Player menu: 0 starts a two-player match, 1 to 4 edit the style or palette of slot 1
            // or 2, and 5 returns.
            case 4: {
                switch (GameCanvas2.selectedItem) {
                    case 0: {
                        this.setState(13);
                        break;
                    }
                    case 1: {
                        GameCanvas2.pendingVariant = 1;
                        this.setState(21);
                        break;
                    }
                    case 2: {
                        GameCanvas2.pendingVariant = 1;
                        this.setState(22);
                        break;
                    }
                    case 3: {
                        GameCanvas2.pendingVariant = 2;
                        this.setState(21);
                        break;
                    }
                    case 4: {
                        GameCanvas2.pendingVariant = 2;
                        this.setState(22);
                        break;
                    }
                    case 5: {
                        this.goBack();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 5: {
                switch (GameCanvas2.selectedItem) {
                    case 0: {
                        this.setState(10);
                        break;
                    }
                    case 1: {
                        this.setState(11);
                        break;
                    }
                    case 2: {
                        this.goBack();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 6: {
                if (GameCanvas2.selectedItem == 5) {
                    this.goBack();
                    return;
                }
                GameCanvas2.menuItems = null;
                GameCanvas2.wrappedLines = null;
                switch (GameCanvas2.selectedItem) {
                    case 0: {
                        // Each help topic fills messageLines, with null entries as blank lines,
                        // and screen 12 then wraps and shows it.
                        GameCanvas2.messageLines = new String[] { this.getText(26), null, this.getText(27), null, this.getText(28), null, this.getText(29), null, this.getText(30), null, this.getText(31), null, this.getText(104), this.getText(105) };
                        break;
                    }
                    case 1: {
                        GameCanvas2.messageLines = new String[] { this.getText(32), null, this.getText(33), null, this.getText(34), null, this.getText(35), null, this.getText(36), null, this.getText(37) };
                        break;
                    }
                    case 2: {
                        GameCanvas2.messageLines = new String[] { this.getText(38), null, this.getText(39) };
                        break;
                    }
                    case 3: {
                        GameCanvas2.messageLines = new String[] { this.getText(42), "Alex Morgan", null, this.getText(43), "Ben Carter", null, this.getText(44), "Chris Dalton", null, this.getText(45), "Evan Fisher", null, this.getText(46), "Frank Hale", null, this.getText(47), "Evan Fisher", "Chris Dalton", null, this.getText(48), "Gary Irwin", "Henry Jones", "Sample Mobile" };
                        break;
                    }
                    case 4: {
                        // The version shown comes from the MIDlet-Version attribute of the
                        // application's descriptor or manifest.
                        GameCanvas2.messageLines = new String[] { this.getText(49), this.getText(50) + GameCanvas2.midlet2.getAppProperty("MIDlet-Version"), null, this.getText(40), this.getText(41), null, this.getText(51), this.getText(52), "@studio.example" };
                        break;
                    }
                    default:
                        break;
                }
                this.setState(12);
                return;
            }
            case 8: {
                // Options 0 to 4 open the selectors for game type, slot-0 style, slot-0 palette,
                // music and sound effects; item 5 returns.
                if (GameCanvas2.selectedItem != 5) {
                    int next = 0;
                    switch (GameCanvas2.selectedItem) {
                        case 0: {
                            next = 20;
                            break;
                        }
                        case 1: {
                            GameCanvas2.pendingVariant = 0;
                            next = 21;
                            break;
                        }
                        case 2: {
                            GameCanvas2.pendingVariant = 0;
                            next = 22;
                            break;
                        }
                        case 3: {
                            next = 24;
                            break;
                        }
                        case 4: {
                            next = 25;
                            break;
                        }
                        default:
                            break;
                    }
                    this.setState(next);
                    return;
                }
                this.goBack();
                return;
            }
            case 9: {
                if (GameCanvas2.selectedItem == 0) {
                    this.goBack();
                    return;
                }
                // Quit confirmed: all audio stops and GameCanvas.quitting is set.
                MidiPlayer.stopAll();
                GameCanvas.quitting = true;
                break;
            }
            case 10: {
                return;
            }
            case 11: {
                // Item 1 resets the scores; either item then returns.
                if (GameCanvas2.selectedItem == 1) {
                    GameCanvas2.midlet2.resetScores();
                }
                this.goBack();
                return;
            }
            case 14:
            case 15: {
                this.goBack();
                return;
            }
            case 17: {
                switch (GameCanvas2.selectedItem) {
                    case 0: {
                        // Opens an upgrade page through platformRequest. A true result means the
                        // MIDlet must exit before the request is carried out, so it destroys
                        // itself; an exception's message is shown through errorMessage.
                        try {
                            if (GameCanvas2.midlet2.platformRequest("http://upgrade.example/bowling")) {
                                GameCanvas2.midlet2.notifyDestroyed();
                            }
                            break;
                        }
                        catch (Exception ex) {
                            this.errorMessage = ex.getMessage();
                            break;
                        }
                    }
                    case 1: {
                        if (GameMidlet.didSayit) {
                            this.setState(9);
                            break;
                        }
                        this.goBack();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 20: {
                // Choosing the first entry (text 56) leaves gameType unchanged and stays on this
                // screen; entry 1 is stored and the options menu reopens.
                if ((byte) GameCanvas2.selectedItem == 0) {
                    return;
                }
                GameCanvas2.midlet2.gameType = (byte) GameCanvas2.selectedItem;
                this.goBack();
                return;
            }
            case 21: {
                // Stores the choice in the slot that pendingVariant names.
                GameCanvas2.midlet2.styleIndex[GameCanvas2.pendingVariant] = (byte) GameCanvas2.selectedItem;
                this.goBack();
                return;
            }
            case 22: {
                GameCanvas2.midlet2.paletteIndex[GameCanvas2.pendingVariant] = (byte) GameCanvas2.selectedItem;
                this.goBack();
                return;
            }
            case 24: {
                // Music: stop current audio, turn music on when entry 1 is picked and off
                // otherwise, and let playAudio start whatever the new setting allows.
                MidiPlayer.stopAll();
                GameMidlet.musicEnabled = GameCanvas2.selectedItem == 1;
                GameMidlet.playAudio();
                this.goBack();
                return;
            }
            case 25: {
                GameCanvas2.midlet2.soundFxEnabled = GameCanvas2.selectedItem == 1;
                this.goBack();
                return;
            }
            case 26: {
                try {
                    // Opens the contentUrls entry for the shown image, with the same exit rule as
                    // screen 17.
                    if (GameCanvas2.midlet2.platformRequest(GameMidlet.contentUrls[GameCanvas2.selectedItem])) {
                        GameCanvas2.midlet2.notifyDestroyed();
                    }
                    return;
                }
                catch (Exception ex) {
                    this.errorMessage = ex.getMessage();
                    return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Returns to the parent of the current screen without pushing history. From the main menu it
     * records the selection and opens the quit prompt (9); from anywhere else it pops one level.
     */
    private void goBack() {
        GameCanvas2.menuItems = null;
        GameCanvas2.messageLines = null;
        GameCanvas2.wrappedLines = null;
        if (GameCanvas2.screenState == 1) {
            GameCanvas2.lastSelectedPrev = GameCanvas2.lastSelected;
            GameCanvas2.lastSelected = GameCanvas2.selectedItem;
            GameCanvas2.lastScrollOffset = GameCanvas2.scrollOffset;
        }
        else {
            // Trace: main menu item 6 opens options (8) and pushes 6; options item 3 opens screen
            // 24 and pushes 3, with 6 as prev. goBack from 24 restores selectedItem 3 and
            // lastSelected 6 and builds 8; goBack from 8 then restores selectedItem 6.
            GameCanvas2.selectedItem = GameCanvas2.lastSelected;
            GameCanvas2.lastSelected = GameCanvas2.lastSelectedPrev;
            // Leaving options for the main menu forces scroll offset 1, since options is main-menu
            // item 6 and a six-row page at offset 0 shows only items 0 to 5.
            if (GameCanvas2.screenState == 8) {
                GameCanvas2.lastScrollOffset = 1;
            }
            GameCanvas2.scrollOffset = GameCanvas2.lastScrollOffset;
        }
        System.gc();
        int n2;
        switch (GameCanvas2.screenState) {
            case 1: {
                GameCanvas2.scrollOffset = 0;
                GameCanvas2.selectedItem = 0;
                n2 = 9;
                break;
            }
            // Back from the pause screen resumes play the same way as its resume entry.
            case 2: {
                GameCanvas2.menuItems = null;
                GameCanvas2.wrappedLines = null;
                GameCanvas2.freeImages();
                GameCanvas2.menuMode = false;
                refresh();
                return;
            }
            case 10:
            case 11: {
                n2 = 5;
                break;
            }
            case 12: {
                n2 = 6;
                break;
            }
            case 20:
            case 24:
            case 25: {
                n2 = 8;
                break;
            }
            case 21:
            case 22: {
                if (GameCanvas2.pendingVariant == 0) {
                    n2 = 8;
                    break;
                }
                n2 = 4;
                break;
            }
            // Every other screen returns to the main menu, or to screen 17 when didSayit is set.
            default: {
                n2 = 1;
                if (GameMidlet.didSayit) {
                    n2 = 17;
                }
                break;
            }
        }
        this.buildMenu(n2);
        GameCanvas2.screenState = n2;
    }

    /**
     * Menu-screen key handling. Select keys (-6, FIRE, '5') queue onSelect and clear the masks; -7
     * goes back, except on result screens 14 and 15, which only select leaves. Up and down scroll
     * screens below 20, and left and right cycle the selectors at 20 and above.
     */
    private void handleGameKey(final int n) {
        if (GameCanvas2.screenState <= 0) {
            return;
        }
        if (GameCanvas2.hintShown) {
            GameCanvas2.hintShown = false;
        }
        int gameAction = 0;
        if (n != -6 && n != -7) {
            gameAction = this.getGameAction(n);
        }
        if (n != -6 && gameAction != 8 && n != 53) {
            if (n == -7) {
                if (GameCanvas2.screenState != 14 && GameCanvas2.screenState != 15) {
                    // With didSayit set, back from any screen other than 9 opens the quit prompt.
                    if (GameMidlet.didSayit && GameCanvas2.screenState != 9) {
                        this.setState(9);
                        return;
                    }
                    this.goBack();
                    return;
                }
            }
            else if (GameCanvas2.menuItems != null || GameCanvas2.wrappedLines != null) {
                if (gameAction == 1 && GameCanvas2.screenState < 20) {
                    this.scrollUp();
                    return;
                }
                if (gameAction == 6 && GameCanvas2.screenState < 20) {
                    this.scrollDown();
                    return;
                }
                if (gameAction == 2 && GameCanvas2.screenState >= 20) {
                    this.previousItem();
                    return;
                }
                if (gameAction == 5 && GameCanvas2.screenState >= 20) {
                    this.nextItem();
                }
            }
            return;
        }
        this.queueAction();
        this.clearKeys();
    }

    /**
     * Text-only screens move by one line, keeping selectedItem equal to scrollOffset, until the
     * last page shows: 20 lines with 14 visible rows stop at offset 6. Menus move the highlight,
     * stopping on the last item, and scroll one row when it passes the sixth visible row: in the
     * 8-item main menu, moving from 5 to 6 at offset 0 gives offset 1.
     */
    private void scrollDown() {
        final int n = (GameCanvas2.menuItems == null) ? GameCanvas2.wrappedLines.length : GameCanvas2.menuItems.length;
        if (GameCanvas2.wrappedLines != null && GameCanvas2.menuItems == null) {
            if (GameCanvas2.selectedItem + GameCanvas2.visibleRows < n) {
                GameCanvas2.selectedItem = ++GameCanvas2.scrollOffset;
            }
            return;
        }
        if (++GameCanvas2.selectedItem >= GameCanvas2.menuItems.length) {
            GameCanvas2.selectedItem = GameCanvas2.menuItems.length - 1;
        }
        if (GameCanvas2.menuItems.length > 6 && GameCanvas2.selectedItem - GameCanvas2.scrollOffset >= 6) {
            ++GameCanvas2.scrollOffset;
        }
    }

    /**
     * Mirror of scrollDown: text moves up one line until offset 0, and a menu highlight stops at
     * item 0 and scrolls when it moves above the first visible row.
     */
    private void scrollUp() {
        if (GameCanvas2.wrappedLines != null && GameCanvas2.menuItems == null) {
            if (GameCanvas2.selectedItem > 0) {
                GameCanvas2.selectedItem = --GameCanvas2.scrollOffset;
                return;
            }
        }
        else {
            if (--GameCanvas2.selectedItem < 0) {
                GameCanvas2.selectedItem = 0;
            }
            if (GameCanvas2.menuItems.length > 6 && GameCanvas2.selectedItem - GameCanvas2.scrollOffset < 0) {
                --GameCanvas2.scrollOffset;
            }
        }
    }

    /**
     * Selectors wrap around: moving past the last entry returns to 0.
     */
    private void nextItem() {
        if (++GameCanvas2.selectedItem >= GameCanvas2.menuItems.length) {
            GameCanvas2.selectedItem = 0;
        }
    }

    /**
     * Moving before 0 goes to the last entry.
     */
    private void previousItem() {
        if (--GameCanvas2.selectedItem < 0) {
            GameCanvas2.selectedItem = GameCanvas2.menuItems.length - 1;
        }
    }

    // Word-wraps messageLines into wrappedLines; a null entry becomes an empty line
    private void wrapText() {
        // Lines hold at most n2 characters, n2 = (screenWidth - 12) / charWidth, so 176 and 6 give
        // 27. A chunk breaks at the last space at or before its end and that space is dropped; a
        // word with no space in range is cut hard at n2. Up to 256 lines fit.
        final String[] lines = new String[256];
        final int n2 = (GameMidlet.screenWidth - 7 - 5) / GameCanvas2.charWidth;
        int n3 = 0;
        for (int i = 0; i < GameCanvas2.messageLines.length; ++i) {
            final String s;
            if ((s = GameCanvas2.messageLines[i]) != null) {
                final int length = s.length();
                int j = 0;
                int n4 = Math.min(length, 0 + n2);
                do {
                    boolean b = true;
                    if (n4 != length) {
                        final int maxChunk = n4;
                        // Scans back from the character just past the chunk. With n2 10 on "HELLO
                        // BIG WORLD", index 10 is 'W' and the scan stops at the space at 9, giving
                        // "HELLO BIG"; the next start is 10, and the remaining 5 characters fit
                        // whole as "WORLD".
                        for (; n4 > j && s.charAt(n4) != ' '; --n4) {}
                        if (n4 == j) {
                            n4 = maxChunk;
                            b = false;
                        }
                    }
                    else {
                        b = false;
                    }
                    // An empty string still yields one empty line, since the loop body runs once
                    // before its test.
                    lines[n3++] = s.substring(j, n4);
                    j = n4;
                    if (b) {
                        j++;
                    }
                    n4 = Math.min(length, j + n2);
                } while (j < n4);
            }
            else {
                // A null entry leaves a null slot, which drawList skips as a blank line.
                ++n3;
            }
        }
        // messageLines is consumed here, so each wrap needs it filled again.
        GameCanvas2.messageLines = null;
        System.gc();
        GameCanvas2.wrappedLines = new String[n3];
        System.arraycopy(lines, 0, GameCanvas2.wrappedLines, 0, n3);
    }

    /**
     * Stores the cell metrics and builds charIndex from fontChars; every glyph code is at most
     * 0xDF, so all fit in the 256-entry table. fontImage must already be loaded, since the sheet
     * width is read from it.
     */
    public final void setFontMetrics(int n, int n2, final int n3, final int n4, final int n5) {
        this.fontCharWidth = n3;
        this.fontCharHeight = n4;
        this.fontCellStep = n5;
        this.charIndex = new byte[256];
        for (int i = 0; i < charCount; ++i) {
            this.charIndex[fontChars[i]] = (byte)i;
        }
        this.fontSheetWidth = fontImage.getWidth();
    }

    // align: 0 left, 1 centre, 2 right
    private void drawText(final Graphics graphics, int x, final int y, final String s, final int align) {
        // Draws s from the bitmap font, one clipped cell per character, with x as the left edge,
        // centre or right edge for align 0, 1 or 2: 5 characters of width 6 centred at 88 start at
        // 73. It changes the clip and clipHeight, and when done resets the clip to the whole
        // screen from (0, 0).
        int i = 0;
        final int length = s.length();
        if (align == 1) {
            x -= this.fontCharWidth * length >> 1;
        } else if (align == 2) {
            x -= this.fontCharWidth * length;
        }
        GameCanvas2.clipHeight = this.fontCharHeight;
        for (; i < length; ++i) {
            int charAt;
            // Codes above 255 are shifted down by 848, then by 72 more if still above 255; the
            // result must then be below 256 to index charIndex.
            if ((charAt = s.charAt(i)) > 255) {
                charAt -= 848;
            }
            if (charAt > 255) {
                charAt -= 72;
            }
            // Lowercase ASCII and the codes 224 to 253 are folded onto the uppercase glyphs by
            // subtracting 32.
            if (charAt >= 97 && charAt <= 122 || charAt >= 224 && charAt <= 253) {
                charAt -= 32;
            }
            // Spaces advance without drawing.
            if (charAt != 32) {
                // Glyph index times fontCellStep gives an x along one long strip, folded into
                // sheet rows: index 40 with step 6 on a 204-wide sheet is 240, which becomes x 36
                // on the second row.
                int srcX = this.charIndex[charAt] * this.fontCellStep;
                int srcY = 0;
                while (srcX >= this.fontSheetWidth) {
                    srcX -= this.fontSheetWidth;
                    srcY += this.fontCharHeight;
                }
                // Clipping to one cell and drawing the whole sheet offset by the glyph's position
                // leaves only that glyph visible at (x, y).
                graphics.setClip(x, y, this.fontCharWidth, this.fontCharHeight);
                graphics.drawImage(GameCanvas2.fontImage, x - srcX, y - srcY, 20);
            }
            x += this.fontCharWidth;
        }
        GameCanvas2.clipHeight = GameMidlet.screenHeight;
        graphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }
}
