/**
 * Holds a two-player, ten-row scorecard and draws it as a horizontally scrolling sheet.
 * recordFrame turns raw row data into display codes and running totals through computeFrame,
 * filling one player block per call. handleKeys changes scroll, and drawAll redraws only when
 * scroll differs from the static lastScroll. drawFrame places every row through the scene and the
 * input canvas.
 */
public final class Scorecard
{
    public GameMidlet        game;
    public GameCanvas2    input;
    public int  scroll;
    /**
     * Static and shared by all instances; -1 never equals a clamped scroll, so it forces the next
     * drawAll to redraw.
     */
    public static int lastScroll = -1;
    /**
     * Indexed [player block][row][slot]; -1 marks an empty slot.
     */
    public byte[][][] cells = new byte[2][10][3];
    /**
     * Running totals per player block and row, or -1 where a row has no total.
     */
    public short[][]  counts = new short[2][10];
    public byte[] maxStreak = new byte[2];
    public byte[] streakCount = new byte[2];
    /**
     * The next player block to fill, and the number of blocks drawAll shows.
     */
    public int frame;


    public Scorecard(GameMidlet game, GameCanvas2 input)
    {
        this.game = game;
        this.input = input;
    }


    /**
     * Marks every slot and total as empty and rewinds to block 0, so drawFrame draws nothing in
     * any row.
     */
    public final void reset()
    {
        int row, col;

        frame = 0;

        for (row = 0; row < 2; row++)
            for (col = 0; col < 10; col++)
            {
                counts[row][col] = -1;

                for (int i = 0; i < 3; i++)
                    cells[row][col][i] = -1;
            }

        scroll = 0;
    }


    /**
     * Fills the given cells and counts for rows 0 through rowCount inclusive, so rowCount is the
     * last row index, not a count. Each cell holds a column index into image 6's 13-wide strip.
     */
    public final void computeFrame(byte rows[][], short[] rowCounts, int rowCount, byte rowMax[], byte cells[][], short[] counts)
    {
        int total = 0;

        // Rows with a -1 total stay -1 and do not move the sum: row totals 7, 9, -1 give counts 7,
        // 16, -1.
        for (int row = 0; row <= rowCount; row++)
        {
            byte max;
            boolean last;

            if (rowCounts[row] == -1)
                counts[row] = -1;
            else
            {
                total += rowCounts[row];
                counts[row] = (short) total;
            }

            max = rowMax[row];
            last = (row == 9);

            // Clearing all three slots first leaves slot 2 at -1 for every row except a last row
            // with max 3.
            for (int i = 0; i < 3; i++)
                cells[row][i] = -1;

            // A first value of 10 becomes code 11 in slot 0 alone. Two values summing to 10 keep
            // the first value and put 10 in slot 1.
            if (rows[row][0] == 10)
                cells[row][0] = 11;
            else
            if (rows[row][0] + rows[row][1] == 10)
            {
                cells[row][0] = rows[row][0];
                cells[row][1] = 10;
            }
            else
            {
                cells[row][0] = rows[row][0];
                cells[row][1] = rows[row][1];
            }

            // In row 9 the second value is written even after an 11, and a 10 there also becomes
            // 11.
            if (last)
            {
                if (cells[row][0] == 11)
                {
                    if (rows[row][1] == 10)
                        cells[row][1] = 11;
                    else
                        cells[row][1] = rows[row][1];
                }

                if (max == 3)
                {
                    if (rows[row][2] == 10)
                        cells[row][2] = 11;
                    else
                        cells[row][2] = rows[row][2];

                    // A 10 then values like 4 and 6 turn the third slot into 10. A trailing 0 is
                    // excluded by the last condition.
                    if (rows[row][0] == 10 &&
                            (rows[row][1] + rows[row][2]) == 10 &&
                            rows[row][2] != 0)
                        cells[row][2] = 10;
                }
            }

            // Zero becomes 12, because drawFrame skips 0 as blank.
            for (int i = 0; i < max; i++)
                if (cells[row][i] == 0)
                    cells[row][i] = 12;
        }
    }


    /**
     * Counts consecutive rows 0 to 8 whose first value is 10, then adds one for each 10 in row 9.
     * Example: rows 7, 8 and 9 read 3, 10 and [10,10,3], so the streak runs 1, 2, 3 and the 3 does
     * not reset it, giving max 3.
     */
    public final void computeMaxStreak(int player, byte[][] rows)
    {
        int max = 0;
        int count = 0;
        int streak = 0;
        boolean changed = false;

        for (int col = 0; col < 10; col++)
        {
            if (col < 9)
            {
                if (rows[col][0] == 10)
                    streak++;
                else
                    streak = 0;
            }
            else
                for (int i = 0; i < 3; i++)
                    if (rows[col][i] == 10)
                    {
                        // Once row 9 has had a 10, later values there no longer reset the streak.
                        streak++;
                        changed = true;
                    }
                    else if (!changed)
                        streak = 0;

            if (streak > max)
                max = streak;
        }

        maxStreak[player] = (byte) max;
        // The shown counter for this player starts again at zero each time the maximum is
        // recomputed.
        streakCount[player] = 0;
    }


    public final void nextFrame()
    {
        frame++;
    }


    /**
     * Requires frame below 2, because it writes this.cells[frame] before advancing.
     */
    public final void recordFrame(byte[][] cells, short[] counts, int rowCount, byte[] rowMax)
    {
        computeFrame(cells, counts, rowCount, rowMax, this.cells[frame], this.counts[frame]);
        frame++;

        // Scroll only grows here and is clamped to 0..295 - screenWidth. For example, rowCount 5
        // gives 56, which becomes 55 on a 240-pixel screen.
        int s = 28 * (rowCount - 3);

        if (s > scroll)
        {
            scroll = s;

            if (scroll < 0)
                scroll = 0;

            if (scroll + GameMidlet.screenWidth > 295)
                scroll = 295 - GameMidlet.screenWidth;
        }
    }


    /**
     * Checks left, right and then select in that order, so only one acts per call. Each scroll
     * step of 14 pixels stays inside 0..295 - screenWidth. It returns false only on select.
     */
    public final boolean handleKeys()
    {
        if (input.held(1))
        {
            if (scroll > 0)
            {
                scroll -= 14;

                if (scroll < 0)
                    scroll = 0;
            }
        }
        else
        if (input.held(2))
        {
            if (scroll + GameMidlet.screenWidth < 295)
            {
                scroll += 14;

                if (scroll + GameMidlet.screenWidth > 295)
                    scroll = 295 - GameMidlet.screenWidth;
            }
        }
        else
        if (input.held(32))
        {
            // Keys are cleared and lastScroll reset so the next screen does not see the same
            // press, and a later drawAll always redraws.
            input.clearKeys();
            lastScroll = -1;
            return false;
        }

        return true;
    }


    /**
     * Draws the ten rows of one player block left to right from -scroll, advancing width >> 1 per
     * row. The draw flag controls the row-number digits from image 1.
     */
    public final void drawFrame(int y, byte[][] cells, short[] counts, boolean draw)
    {
        int x, align;
        int width;

        width = GameScene.imageWidth(0);

        x = -scroll;
        align = 0;

        int cellW = width >> 1;
        int rectW = width >> 2;
        int digitW = GameScene.imageWidth(1) / 10;
        int digitH = GameScene.imageHeight(1);
        int symW = GameScene.imageWidth(6) / 13;
        int symH = GameScene.imageHeight(6);
        // These offsets centre one image-6 symbol in a slot and one image-1 digit in a normal row
        // (ofs2) or in the wider last row (ofs3).
        int ofs1 = ((rectW - symW) >> 1) + 1;
        int ofs2 = ((cellW - digitW) >> 1) + 1;
        int ofs3 = ((cellW + rectW + 1 - digitW) >> 1) + 1;
        GameScene scene = game.scene;
        int x1;
        int x2;
        int x3;
        int h;
        int w;
        int i;
        int n;
        int stride;

        x1 = 0;
        x2 = 0;
        x3 = 0;
        h = 0;
        w = 0;
        i = 0;
        n = 0;
        stride = 0;

        for (int row = 0; row < 10; row++)
        {
            if (row < 9)
            {
                input.addLine
                        (x, y + 5, x + cellW, y + 5, 0x808080);
                input.addLine
                        (x, y + 5 + 1, x + cellW, y + 5 + 1, 0xffffff);
                scene.drawClippedImage(0, x, y + 20, 0, 0, cellW, 56);

                if (draw)
                {
                    scene.drawClippedImage(1, x + ofs2, y + 8 + 2, row * digitW, 0, digitW, digitH);
                }
            }
            else
            {
                input.addLine
                        (x, y + 5, x + cellW + (cellW >> 1), y + 5, 0x808080);
                input.addLine(x, y + 5 + 1, x + cellW + (cellW >> 1), y + 5 + 1, 0xffffff);
                // The last row is built from three image-0 pieces, a cellW slice from width >> 1,
                // a rectW slice and a 1-pixel column, so it is cellW + rectW + 1 wide.
                scene.drawClippedImage(0, x, y + 20, width >> 1, 0, cellW, 56);
                scene.drawClippedImage(0, x + cellW, y + 20, rectW, 0, rectW, 56);
                scene.drawClippedImage(0, x + cellW + rectW, y + 20, 0, 0, 1, 56);

                if (draw)
                {
                    scene.drawClippedImage(1, x + ofs3, y + 8 + 2, row * digitW, 0, digitW, digitH);
                }
            }

            int xx = x;
            int yy = y + 22;

            for (int i1 = 0; i1 < 3; i1++)
            {
                int lit;

                // In rows 0 to 8, an 11 in slot 0 is drawn one slot to the right and slot 1 is
                // skipped.
                if ((lit = cells[row][i1]) == 11 && i1 == 0 && row < 9)
                {
                    xx += rectW;
                    scene.drawClippedImage(6, xx + ofs1, yy, lit * symW, 0, symW, symH);
                    i1++;
                }
                else if (lit != -1 && lit != 0)
                    scene.drawClippedImage(6, xx + ofs1, yy, lit * symW, 0, symW, symH);

                xx += rectW;
            }

            int v;
            int k;
            int k2;

            if ((v = counts[row]) != -1)
            {
                if (v < 10)
                    n = 1;
                else if (v < 100)
                    n = 2;
                else
                    n = 3;

                // Totals are centred at 8 pixels per digit. For example, v = 123 with cellW 40
                // gives align 8, and k starts at 24, placing 3, 2 and 1 at x+22, x+14 and x+6.
                align = row < 9 ? ((cellW - n * 8) >> 1) : ((cellW + rectW + 1 - n * 8) >> 1);
                k = align + (n - 1) * 8;

                // Digits are drawn right to left
                for (k2 = n; k2-- != 0;)
                {
                    int cv;

                    cv = v % 10;
                    v /= 10;
                    scene.drawClippedImage(6, x + k - 2, y + 33, cv * symW, 0, symW, symH);
                    k -= 8;
                }
            }

            x += width >> 1;
        }
    }


    public final void drawAll()
    {
        // Skipping when scroll is unchanged avoids queuing the same boxes, lines and images again
        // on every call.
        if (lastScroll == scroll)
            return;

        lastScroll = scroll;

        int y, x;
        int w, h;

        y = 0;
        x = 0;
        GameScene.imageHeight(0);
        h = 0;
        w = GameMidlet.screenWidth;
        int margin = GameCanvas2.lineHeight;

        Viewport view = new Viewport();
        view.x = 0;
        view.y = 0;
        view.width = w;
        view.height = GameMidlet.screenHeight;

        input.addBox(view, 0, 0);

        int aw2;
        int ah2, by, n;

        aw2 = GameCanvas2.arrowImage.getWidth() >> 1;
        ah2 = GameCanvas2.arrowImage.getHeight();
        by = GameMidlet.screenHeight - (61 * frame);

        // Each shift applies only while by is still non-negative, making room for the key labels
        // and arrows when few blocks are shown.
        if (by >= 0)
            by -= GameCanvas2.lineHeight;

        if (by >= 0)
            by -= ah2;

        // Blocks are stacked 61 pixels apart, so block n sits at by + 61 * n.
        for (n = 0; n < frame; n++)
        {
            drawFrame(by, cells[n], counts[n], true);
            by += 61;
        }

        input.addText(input.offsetX + 1, GameMidlet.screenHeight -
                margin, input.getText(92), 0);
        input.addText(GameMidlet.screenWidth - 1, GameMidlet.screenHeight -
                margin, input.getText(116), 2);

        // The left half of the arrow image appears only when scroll > 0, and the right half only
        // while content lies past the right edge.
        if (scroll > 0)
            input.addClippedImage
            (GameCanvas2.arrowImage, input.offsetX + 1,
                    GameMidlet.screenHeight - margin - ah2,
                    0, 0, aw2, ah2);

        if (scroll + GameMidlet.screenWidth < 295)
            input.addClippedImage
            (GameCanvas2.arrowImage, GameMidlet.screenWidth - 1 - aw2,
                    GameMidlet.screenHeight - margin - ah2,
                    aw2, 0, aw2, ah2);
    }
}
