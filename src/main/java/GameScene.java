/*
 * Runs one throw against ten items racked in a four-row triangle. advanceFrame is a state machine
 * driven by key 32 presses: it places the ball, swings a power value, sweeps a sideways aim and
 * sets a curve gauge. It then drives tick, first through the approach (updateMotion) and then
 * across the deck (updatePhysics and updateCollisions), until a stall countdown ends. The
 * constructor must run first, because it fills the shared static tables from /trig.dat in a fixed
 * record order. startLevel must come before each throw to restack the items and record how many
 * stand. position and velocity hold the ball in both phases, each GameState in items moves through
 * states 0 standing, 1 rocking, 2 flying, 3 pushed past a side, 4 dropping off the back and 5
 * removed, and render reads the same fields to draw a perspective view with HUD (states below 6)
 * or a top-down deck.
 */
import javax.microedition.lcdui.Image;

public final class GameScene {
    public GameMidlet midlet;
    public GameCanvas2 canvas;
    /**
     * Selects a block of 13 frames in frameData: frames 0 to 6 serve the throw animation, and
     * frames 7 to 12 serve the result blink drawn by updateBlink.
     */
    public int levelIndex;
    public String label;
    /**
     * Phase of advanceFrame, from 0 (placing the ball) to 7 (scene over); render and tick branch
     * on it as well.
     */
    public int state;
    /**
     * Set when startLevel gets mode 0; computeResult then reports 3 instead of 1 when nothing is
     * left standing.
     */
    public boolean quickStart;
    /**
     * Power swing value, bounced between 0 and 6144 in steps of 512 during state 1;
     * updateSpeedVector turns it into ball speed, and angleToStep and stepToAngle place the HUD
     * marker from it.
     */
    public int angle;
    /**
     * Sweep sign, +1 or -1, shared by the power swing in state 1 and the aim sweep in state 2.
     */
    public int direction;
    public GameState[] items;
    public Timer2 timer;
    public Triple position;
    public Point velocity;
    /**
     * Sideways aim, swept within -3520..3520 in state 2; updateSpeedVector scales it into
     * velocity.x, and the aim line in render ends at position.first plus this value.
     */
    public int offsetX;
    /**
     * Curve value: set to the gauge midpoint 3072 when the aim is locked, moved by 512 per held
     * key in state 3, then remapped on release so that 3072 becomes 0. updateMotion and
     * updatePhysics add it to velocity.x each tick inside their bands, and kickItem adds it to the
     * spin.
     */
    public int gravity;
    /**
     * Count of standing items taken when the throw starts; computeResult compares the final count
     * against it.
     */
    public int initialActiveCount;
    /**
     * Set to 1 by the first playFailCue of a throw and cleared when the ball is released (state 4
     * to 5); while set, updateCollisions skips every ball contact test.
     */
    public int finished;
    /**
     * Ensures the contact cue plays once per throw, and stops playFailCue from playing its own
     * sound after a contact.
     */
    public int cueQueued;
    /**
     * -1 means not yet computed; updateBlink fills it through computeResult, and 0 shows no result
     * frame.
     */
    public int resultCode;
    public int frameIndex;
    /**
     * Counts calls between animation frame changes, both in state 4 and in the result blink.
     */
    public int frameTicks;
    /**
     * Drives the small marker animation in render: values 0 to 2 rise, 3 holds, 4 to 6 fall back,
     * and 7 hides it.
     */
    public int cooldown;
    /**
     * Starts at 30 in resetPosition and counts down in tick only in state 6 while position.second
     * is below 0; tick returns 2 when it reaches 0, and render starts the result blink once it has
     * dropped below 30.
     */
    public short stallTimer;
    /**
     * Two-slot scratch vector written by toVector; launchItem, bounceItems and collideItems each
     * read both slots right after the call, before any other call could overwrite them.
     */
    private int[] vectorBuffer;
    /**
     * initX to hudY are HUD pixel positions; the constructor sets them, so they hold the values of
     * the last scene built.
     */
    public static int initX;
    public static int initY;
    public static int hudX;
    public static int hudY;
    /**
     * Ball contact radius: the lane clamps in updatePhysics and every ball test in
     * updateCollisions are widened by it.
     */
    public static final int contactRange = GameMidlet.ratioScale(4125) / 1000;
    public static int startX = GameMidlet.ratioScale(21);
    public static int startY = GameMidlet.ratioScale(238);
    public static int startZ = GameMidlet.ratioScale(20);
    public Triple[] itemTemplates;
    /**
     * Ten HUD grid cells in rows of 4, 3, 2 and 1, with x stepping by 2 so that each row sits
     * between the cells of the row before it; render multiplies both coordinates by 5 pixels.
     */
    public static final Point[] slots = new Point[] {
        new Point(0, 0),
        new Point(2, 0),
        new Point(4, 0),
        new Point(6, 0),
        new Point(1, 1),
        new Point(3, 1),
        new Point(5, 1),
        new Point(2, 2),
        new Point(4, 2),
        new Point(3, 3)
    };
    public static final int trackWidth = GameMidlet.ratioScale(213);
    /**
     * trackWidth times 32/64 and times 22/64; updatePhysics applies the curve only while
     * position.second lies between these two values.
     */
    public static final int halfDiagX = (int) (trackWidth * 32L >> 6);
    public static final int halfDiagY = (int) (trackWidth * 22L >> 6);
    public static final int bounceRadius = GameMidlet.ratioScale(4625) / 1000;
    public static final int hitMargin = GameMidlet.ratioScale(25) / 10;
    public static final int itemRadius = GameMidlet.ratioScale(5);
    public static final int edgeLimit = GameMidlet.ratioScale(275) / 100;
    public static final int hitRadius = GameMidlet.ratioScale(225) / 100;
    /**
     * Items whose second coordinate passes below this are removed (state 5) at the end of
     * updatePhysics.
     */
    public static final int floorY = -GameMidlet.fixedMultiply(trackWidth, 12);
    /**
     * Per-tick damping built from the ratio 95 to 100; scaledCos applies it to flying item
     * velocities, so the name does not mean a cosine.
     */
    public static final int cosScale = GameMidlet.fixedDivide(GameMidlet.toFixed(95), GameMidlet.toFixed(100));
    /**
     * Per-tick damping built from 85 to 100; scaledSin applies it to item spin.
     */
    public static final int sinScale = GameMidlet.fixedDivide(GameMidlet.toFixed(85), GameMidlet.toFixed(100));
    /**
     * The integer steps give 75/100 of 160/35 (about 3.43), 75/100 of 35/160 (about 0.16) and
     * 75/100 of 4/3 (exactly 1), each in toFixed units and truncated in the written order; A
     * pushes a struck item, B slows the ball, and C is used both ways in item-on-item hits.
     */
    public static final int bounceScaleA = GameMidlet.toFixed(75) * 160 / 35 / 100;
    public static final int bounceScaleB = GameMidlet.toFixed(75) * 35 / 160 / 100;
    public static final int bounceScaleC = GameMidlet.toFixed(75) * 35 * 4 / 3 / 35 / 100;
    /**
     * Replaced in the constructor; its 64 bytes become the 32 signed (dx, dy) pairs of offsets.
     */
    private static byte[] trigData = new byte[64];
    public static int shiftBits = 8;
    /**
     * sinLookup and cosLookup index these 256-entry tables with an angle taken mod 512 and halved.
     */
    public static byte[] sinTable = new byte[256];
    public static byte[] cosTable = new byte[256];
    /**
     * Tip offset of an elongated item for each of 32 headings; rows are picked by angle >> 4.
     */
    public int[][] offsets;
    public static int tableShift = 8;
    public static int tableSize = 1 << tableShift;
    /**
     * Lookup used by scaleByTable; with tableShift at 8 the index is the normalised value itself,
     * 64..255.
     */
    public static byte[] ampTable = new byte[tableSize];
    /**
     * A flying item slower than speedLimit on both axes, and for tip hits also spinning slower
     * than rotateLimit, stops dead instead of bouncing.
     */
    public static int speedLimit = 64;
    public static int rotateLimit = 80;
    public static int rockingWidth;
    public static int rockingHeight;
    public static int lyingWidth;
    public static int lyingHeight;
    /**
     * Read as five bytes per frame: bytes 0 and 1 are the x and y offsets of the overlay drawn by
     * drawFrame, and byte 4 is the frame's tick length in state 4.
     */
    public static byte[] frameData = new byte[130];
    public static byte[] spriteDataA = new byte[24];
    public static byte[] spriteDataB = new byte[16];
    public static byte[] spriteDataC = new byte[24];
    public static byte[] spriteDataD = new byte[16];

    public GameScene(GameMidlet midlet, GameCanvas2 canvas) {
        this.timer = new Timer2();
        this.position = new Triple();
        this.velocity = new Point();
        this.vectorBuffer = new int[2];
        this.itemTemplates = new Triple[10];
        this.offsets = new int[32][2];
        this.items = new GameState[10];
        this.midlet = midlet;
        this.canvas = canvas;
        // Centres a 70-pixel span and moves 46 pixels into it; for a 176-pixel screen, (176 - 70)
        // / 2 + 46 = 99.
        initX = (GameMidlet.screenWidth - 70) / 2 + 46;
        initY = 3;
        hudX = initX + 6;
        hudY = initY + 3;
        if (!midlet.isBusy()) {
            midlet.resetState();
        }

        // The records must be read in this order, because each readNext call moves to the next
        // record: offsets, cos, sin, amplitude, frame data, one record that is not kept, the item
        // templates, sizes and four sprite tables.
        DataFile data = new DataFile("/trig.dat");
        trigData = data.readNext();
        cosTable = data.readNext();
        sinTable = data.readNext();
        ampTable = data.readNext();
        frameData = data.readNext();
        data.readNext();
        int offset = 0;

        // Each template is three unsigned shorts, so item i is read at byte offsets 6i, 6i + 2 and
        // 6i + 4, 60 bytes in all.
        for (int i = 0; i < 10; ++i) {
            int first = data.readUnsignedShortAt(offset);
            offset += 2;
            int second = data.readUnsignedShortAt(offset);
            offset += 2;
            int third = data.readUnsignedShortAt(offset);
            offset += 2;
            this.itemTemplates[i] = new Triple(first, second, third);
        }

        // The size record holds lying width, lying height, rocking width and rocking height, in
        // that order.
        byte[] sizes = data.readNext();
        lyingWidth = sizes[0];
        lyingHeight = sizes[1];
        rockingWidth = sizes[2];
        rockingHeight = sizes[3];
        spriteDataA = data.readNext();
        spriteDataB = data.readNext();
        spriteDataC = data.readNext();
        spriteDataD = data.readNext();
        data.close();
        int index = 0;

        // Splits the 64 bytes into 32 (dx, dy) rows; the bytes are signed, so offsets can point
        // either way.
        for (int j = 0; j < 32; ++j) {
            for (int k = 0; k < 2; ++k) {
                this.offsets[j][k] = trigData[index++];
            }
        }

        // The ten GameState objects are created once here and reused on every throw through
        // resetItems.
        for (int i = 0; i < 10; ++i) {
            this.items[i] = new GameState();
        }

    }

    /**
     * Moves the input two bits at a time until it lies in [64, 256), looks it up, and shifts the
     * entry back by one bit per two-bit step, so the output exponent is half the input exponent.
     * Example: 1024 takes two right steps to 64 (exponent 2), giving ampTable[64] << 2. The input
     * must be positive: adjustPitch only calls it after checking that value.
     */
    public final int scaleByTable(int value) {
        int exponent = 0;

        // normalise the value into [64, 256) in steps of two bits
        for (; value >= 256; value >>= 2) {
            ++exponent;
        }

        for (; value < 64; value <<= 2) {
            --exponent;
        }

        byte entry;
        if (8 - tableShift >= 0) {
            entry = ampTable[value >> 8 - tableShift];
        } else {
            entry = ampTable[value << -1 * (8 - tableShift)];
        }

        int result;
        if (exponent >= 0) {
            result = entry << 1 * exponent;
        } else {
            result = entry >> -1 * exponent;
        }

        return result;
    }

    /**
     * Gives the reach of an elongated item toward a relative angle, from a major and a minor
     * radius; it returns minor unchanged when major squared is not larger, minor squared is not
     * positive, or the scaled quotient is not positive.
     */
    public final int adjustPitch(int angle, int major, int minor) {
        int minorSquared = GameMidlet.fixedMultiply(minor, minor);
        int majorSquared;
        int result;
        if ((majorSquared = GameMidlet.fixedMultiply(major, major)) > minorSquared && minorSquared > 0) {
            int scaled;
            if ((scaled = GameMidlet.fixedDivide(minorSquared, 64 - GameMidlet.fixedMultiply(this.sinLookup(angle), 64 - GameMidlet.fixedDivide(minorSquared, majorSquared)))) > 0) {
                result = this.scaleByTable(scaled);
            } else {
                result = minor;
            }
        } else {
            result = minor;
        }

        return result;
    }

    /**
     * angle % 512 can be negative in Java, so 512 is added back; the loop runs exactly once and
     * halves the result into 0..255. Example: -10 becomes 502 and then 251.
     */
    public final int cosLookup(int angle) {
        int index;
        if ((index = angle % 512) < 0) {
            index += 512;
        }

        for (int step = -1; step < 0; ++step) {
            index /= 2;
        }

        return cosTable[index];
    }

    public final void startLevel(boolean fullReset, int startPosition, byte level, String label, int mode) {
        this.position.first = startPosition;
        this.offsetX = 0;
        this.state = 0;
        this.levelIndex = level;
        this.label = label;
        this.quickStart = mode == 0;
        // resetItems has to run before countActive, because without a full reset it keeps removing
        // the items knocked down on the previous throw, and the recorded count must reflect that.
        this.resetItems(fullReset);
        this.resetPosition();
        this.initialActiveCount = this.countActive();
        MidiPlayer.stopAll();
    }

    /**
     * A damping multiply, not a trigonometric one: each call keeps about 95/100 of the value.
     */
    public static final int scaledCos(int value) {
        return GameMidlet.fixedMultiply(cosScale, value);
    }

    public static final int scaledSin(int value) {
        return GameMidlet.fixedMultiply(sinScale, value);
    }

    /**
     * HUD marker x from the power value: an angle of 6144 gives 3 + fixedToInt(0) = 3, and the
     * offset grows as the angle falls.
     */
    public static final int angleToStep(int value) {
        return 3 + GameMidlet.fixedToInt(18 * (6144 - value) / 64);
    }

    /**
     * HUD marker y from the power value: an angle of 6144 gives 77 - 3200 / 48 = 11.
     */
    public static final int stepToAngle(int value) {
        return 77 - 3200 / (48 + GameMidlet.fixedToInt(6144 - value));
    }

    /**
     * fullReset stands all ten items again. Otherwise only items still in state 0 or 1 stand; the
     * rest go to state 5, which is never drawn or counted.
     */
    public final void resetItems(boolean fullReset) {
        for (int i = 0; i < 10; ++i) {
            if (fullReset) {
                this.items[i].state = 0;
            } else if (this.items[i].state <= 1) {
                this.items[i].state = 0;
            } else {
                this.items[i].state = 5;
            }

            // Every item, removed or not, goes back to its template spot with motion, heading,
            // spin and sprite cleared; only state remembers the earlier throw.
            this.items[i].stats.first = this.itemTemplates[i].first;
            this.items[i].stats.second = this.itemTemplates[i].second;
            this.items[i].stats.third = this.itemTemplates[i].third;
            this.items[i].velocity.x = 0;
            this.items[i].velocity.y = 0;
            this.items[i].angle = 0;
            this.items[i].spin = 0;
            this.items[i].sprite = 0;
        }

    }

    public final void resetPosition() {
        this.position.second = 0;
        this.position.third = 0;
        // 30 is also the threshold render checks to tell whether the deck countdown has begun.
        this.stallTimer = 30;
    }

    /**
     * Approach phase: the ball moves one velocity step, and once position.second passes 1040 the
     * curve value bends it sideways.
     */
    public final void updateMotion() {
        this.position.first += this.velocity.x;
        this.position.second += this.velocity.y;
        if (this.position.second > 1040) {
            this.velocity.x += this.gravity;
        }

        // Between 3520 and 4032 the ball is in the right gutter band: the fail cue plays, the
        // curve stops, and the sideways speed is kept at least 64 outward. Past 4032 it is pinned
        // and stops moving sideways. The left side does the same with -3520 and -3840.
        if (this.position.first > 3520) {
            if (this.position.first > 4032) {
                this.position.first = 4032;
                this.velocity.x = 0;
            } else {
                this.playFailCue();
                this.gravity = 0;
                if (this.velocity.x < 64) {
                    this.velocity.x = 64;
                }
            }
        }

        if (this.position.first < -3520) {
            if (this.position.first < -3840) {
                this.position.first = -3840;
                this.velocity.x = 0;
                return;
            }

            this.playFailCue();
            this.gravity = 0;
            if (this.velocity.x > -64) {
                this.velocity.x = -64;
            }
        }

    }

    public final int absValue(int value) {
        if (value < 0) {
            return -value;
        }

        return value;
    }

    public final int sinLookup(int angle) {
        int index;
        if ((index = angle % 512) < 0) {
            index += 512;
        }

        for (int step = -1; step < 0; ++step) {
            index /= 2;
        }

        return sinTable[index];
    }

    /**
     * Deck phase: the lane spans 0..5504, and the gutter bands extend contactRange beyond each
     * edge, where the ball is pinned.
     */
    public final void updatePhysics() {
        this.position.first += this.velocity.x;
        this.position.second += this.velocity.y;
        if (this.position.second < halfDiagX && this.position.second > halfDiagY) {
            this.velocity.x += this.gravity;
        }

        if (this.position.first > 5504) {
            if (this.position.first > 5504 + contactRange) {
                this.position.first = 5504 + contactRange;
                this.velocity.x = 0;
            } else {
                this.playFailCue();
                this.gravity = 0;
                if (this.velocity.x < 64) {
                    this.velocity.x = 64;
                }
            }
        }

        if (this.position.first < 0) {
            if (this.position.first < -contactRange) {
                this.position.first = -contactRange;
                this.velocity.x = 0;
            } else {
                this.playFailCue();
                this.gravity = 0;
                if (this.velocity.x > -64) {
                    this.velocity.x = -64;
                }
            }
        }

        // Inside this switch, continue skips to the next item, while break falls through to the
        // shared flight update below. States 0 and 5 take the default and are left untouched.
        for (int i = 0; i < 10; ++i) {
            GameState item;
            switch ((item = this.items[i]).state) {
            case 1:
                // Rocking: the heading advances by spin each tick. When the countdown ends, the
                // sprite alternates between 1 for 5 ticks and 0 for 1 tick. On the sprite 0 tick
                // the heading is snapped to a whole frame, with frame keeping only its low three
                // bits.
                if (--item.countdown <= 0) {
                    if (item.sprite == 0) {
                        item.sprite = 1;
                        item.angle += item.spin;
                        item.angle %= 512;
                        if (item.angle < 0) {
                            item.angle += 512;
                        }

                        item.frame = GameMidlet.fixedToInt(item.angle);
                        item.countdown = 5;
                        continue;
                    }

                    item.sprite = 0;
                    item.frame = GameMidlet.fixedToInt(item.angle);
                    item.frame &= 7;
                    item.angle = GameMidlet.intToFixed(item.frame);
                    item.countdown = 1;
                    continue;
                }

                item.angle += item.spin;
                item.angle %= 512;
                if (item.angle < 0) {
                    item.angle += 512;
                }

                item.frame = GameMidlet.fixedToInt(item.angle);
                continue;
            case 2:
                // A flying item that passes the gutter limit sideways has its sideways speed
                // reversed and enters state 3.
                if (item.stats.first >= -(2 * bounceRadius - contactRange) && item.stats.first <= 5504 + 2 * bounceRadius - contactRange) {
                    break;
                }

                item.velocity.x = -item.velocity.x;
                item.state = 3;
                break;
            case 3:
            case 4:
                break;
            default:
                continue;
            }

            // Past -edgeLimit the item falls out the back. State 4 steps sprite down every 3 ticks,
            // from 2 to 1 to 0, and then removes it.
            if (item.stats.second < -edgeLimit) {
                if (item.state != 4) {
                    item.countdown = 3;
                }

                item.state = 4;
                if (--item.countdown <= 0) {
                    item.countdown = 3;
                    switch (item.sprite) {
                    case 0:
                        item.state = 5;
                        break;
                    case 1:
                        item.sprite = 0;
                        break;
                    case 2:
                        item.sprite = 1;
                        break;
                    default:
                        break;
                    }
                }
            }

            // A side-bound item loses its spin once its frame is a multiple of 4. Items on the
            // right half (past 2752, half of 5504) are held at 5504 + bounceRadius, and items on
            // the left at -bounceRadius, with the spin raised to at least 32 in its own direction,
            // so they keep turning in the gutter.
            if (item.state == 3) {
                if ((GameMidlet.fixedToInt(item.angle) & 3) == 0) {
                    item.spin = 0;
                }

                if (item.stats.first > 2752) {
                    if (item.stats.first < 5504 + bounceRadius) {
                        item.stats.first = 5504 + bounceRadius;
                        item.velocity.x = 0;
                        if (this.absValue(item.spin) < 32) {
                            item.spin = item.spin < 0 ? -32 : 32;
                        }
                    }
                } else if (item.stats.first > -bounceRadius) {
                    item.stats.first = -bounceRadius;
                    item.velocity.x = 0;
                    if (this.absValue(item.spin) < 32) {
                        item.spin = item.spin < 0 ? -32 : 32;
                    }
                }
            }

            // Shared flight step: move, damp velocity by the 95/100 factor and spin by the 85/100
            // factor, and wrap the heading into 0..511 so that angle >> 4 stays a valid offsets
            // row.
            item.stats.first += item.velocity.x;
            item.stats.second += item.velocity.y;
            item.velocity.x = scaledCos(item.velocity.x);
            item.velocity.y = scaledCos(item.velocity.y);
            item.angle += item.spin;
            item.spin = scaledSin(item.spin);
            item.angle %= 512;
            if (item.angle < 0) {
                item.angle += 512;
            }

            if (item.stats.second < floorY) {
                item.state = 5;
            }
        }

    }

    /**
     * Octagonal estimate of a vector's length: about 0.96 of the larger component plus about 0.40
     * of the smaller one. Example: (100, 0) gives 100 - 3 - 0 = 97, and (100, 100) gives 97 + 39 =
     * 136 against a true length near 141.
     */
    public final int approxDistance(int dx, int dy) {
        int absX = this.absValue(dx);
        int absY = this.absValue(dy);
        if (absX > absY) {
            return this.weightedLarge(absX) + this.weightedSmall(absY);
        }

        return this.weightedLarge(absY) + this.weightedSmall(absX);
    }

    public final int shiftRight(int value, int bits) {
        return value >> bits;
    }

    public final int weightedLarge(int value) {
        return value - this.shiftRight(value, 5) - this.shiftRight(value, 7);
    }

    public final int weightedSmall(int value) {
        // value + value/2, then a quarter plus a 64th of that, about 0.398 of the input; for 100
        // that is 150 → 37 + 2 = 39.
        int scaled = value + this.shiftRight(value, 1);
        return this.shiftRight(scaled, 2) + this.shiftRight(scaled, 6);
    }

    // maps a vector to one of eight compass directions (0..7)
    public final int directionIndex(int dx, int dy) {
        boolean negativeX = false;
        boolean negativeY = false;
        if (dx < 0) {
            dx = -dx;
            negativeX = true;
        }

        if (dy < 0) {
            dy = -dy;
            negativeY = true;
        }

        // Before the signs are applied, 2 means mostly +x, 4 mostly +y and 3 diagonal, using a
        // factor of 2 as the cut between them.
        int sector;
        if (dx > dy) {
            if (dx > 2 * dy) {
                sector = 2;
            } else {
                sector = 3;
            }
        } else if (dy > 2 * dx) {
            sector = 4;
        } else {
            sector = 3;
        }

        // Mirroring gives 0 for -y, 2 for +x, 4 for +y and 6 for -x, with odd values on the
        // diagonals; (0, 0) falls to the diagonal case and returns 3.
        if (negativeY) {
            sector = 4 - sector;
        }

        if (negativeX) {
            sector = 8 - sector;
        }

        return sector & 7;
    }

    /**
     * Fills out with dx and dy divided by the approximate length; a zero vector gives (64, 0) so
     * that callers still get a direction, and the length is returned.
     */
    public final int toVector(int[] out, int dx, int dy) {
        int length;
        if ((length = this.approxDistance(dx, dy)) != 0) {
            out[0] = GameMidlet.fixedDivide(dx, length);
            out[1] = GameMidlet.fixedDivide(dy, length);
        } else {
            out[0] = 64;
            out[1] = 0;
        }

        return length;
    }

    /**
     * Called when the ball strikes an item that is standing or rocking; the item turns to face
     * away from the contact direction and starts flying.
     */
    public final void launchItem(GameState item, int dx, int dy) {
        int dir = this.directionIndex(dx, dy);
        item.sprite = 2;
        item.angle = GameMidlet.intToFixed((4 + dir) % 8);
        int[] vector = this.vectorBuffer;
        this.toVector(vector, dx, dy);
        int normalX = vector[0];
        int normalY = vector[1];
        int speed;
        // speed is the size of the ball's velocity along the contact normal, so glancing and
        // head-on hits differ.
        if ((speed = GameMidlet.fixedMultiply(normalX, this.velocity.x) + GameMidlet.fixedMultiply(normalY, this.velocity.y)) < 0) {
            speed = -speed;
        }

        // A floor of 44, so that even a grazing hit sends the item off with some speed.
        if (speed < 44) {
            speed = 44;
        }

        // The item gets speed × bounceScaleA along the normal, while the ball loses only speed ×
        // bounceScaleB, so the ball keeps most of its momentum.
        int push = GameMidlet.fixedMultiply(speed, bounceScaleA);
        item.velocity.x = GameMidlet.fixedMultiply(normalX, push);
        item.velocity.y = GameMidlet.fixedMultiply(normalY, push);
        item.state = 2;
        item.sprite = 2;
        int recoil = GameMidlet.fixedMultiply(speed, bounceScaleB);
        this.velocity.x -= GameMidlet.fixedMultiply(normalX, recoil);
        this.velocity.y -= GameMidlet.fixedMultiply(normalY, recoil);
        // Spin comes from how the ball's new heading lines up with the item's heading, through
        // cosLookup, and is then multiplied by 4.
        item.spin = (short) GameMidlet.fixedMultiply(speed, this.cosLookup(GameMidlet.toFixed(this.directionIndex(this.velocity.x, this.velocity.y)) - GameMidlet.toFixed(4 + dir)));
        item.spin = item.spin * 4 / 1;
    }

    /**
     * Only items still standing or rocking react. A standing item is first nudged 3 units along an
     * axis or 2 units on each axis diagonally, away from dir, then set rocking; a rocking item is
     * only re-aimed.
     */
    public final void kickItem(int index, int dx, int dy) {
        GameState item;
        if ((item = this.items[index]).state <= 1) {
            int dir = this.directionIndex(dx, dy);
            if (item.state < 1) {
                switch (dir) {
                case 0:
                    item.stats.second -= GameMidlet.intToFixed(3);
                    break;
                case 1:
                    item.stats.first += GameMidlet.intToFixed(2);
                    item.stats.second -= GameMidlet.intToFixed(2);
                    break;
                case 2:
                    item.stats.first += GameMidlet.intToFixed(3);
                    break;
                case 3:
                    item.stats.first += GameMidlet.intToFixed(2);
                    item.stats.second += GameMidlet.intToFixed(2);
                    break;
                case 4:
                    item.stats.second += GameMidlet.intToFixed(3);
                    break;
                case 5:
                    item.stats.first -= GameMidlet.intToFixed(2);
                    item.stats.second += GameMidlet.intToFixed(2);
                    break;
                case 6:
                    item.stats.first -= GameMidlet.intToFixed(3);
                    break;
                case 7:
                    item.stats.first -= GameMidlet.intToFixed(2);
                    item.stats.second -= GameMidlet.intToFixed(2);
                    break;
                default:
                    break;
                }
            }

            item.state = 1;
            item.sprite = 1;
            // Five ticks before the rocking animation in updatePhysics first changes sprite.
            item.countdown = 5;
            item.angle = GameMidlet.intToFixed(dir);
            // Rocking spin adds the ball's curve value to a cosine term taken between the ball's
            // heading and the kick direction shifted by 2.
            item.spin = this.gravity + this.cosLookup(GameMidlet.toFixed(this.directionIndex(this.velocity.x, this.velocity.y) - (GameMidlet.toFixed(dir) + GameMidlet.toFixed(2))));
        }

    }

    /**
     * A flying mover striking a standing or rocking target: the target starts flying with speed ×
     * bounceScaleC along the normal, and the mover loses the same amount. damp quarters the
     * mover's spin; tip hits pass true.
     */
    public final void bounceItems(GameState mover, GameState target, int dx, int dy, boolean damp) {
        int dir = this.directionIndex(dx, dy);
        target.sprite = 2;
        target.angle = GameMidlet.intToFixed((4 + dir) % 8);
        int[] vector = this.vectorBuffer;
        this.toVector(vector, dx, dy);
        int normalX = vector[0];
        int normalY = vector[1];
        int speed;
        if ((speed = GameMidlet.fixedMultiply(normalX, mover.velocity.x) + GameMidlet.fixedMultiply(normalY, mover.velocity.y)) < 0) {
            speed = -speed;
        }

        int push = GameMidlet.fixedMultiply(speed, bounceScaleC);
        target.velocity.x = GameMidlet.fixedMultiply(normalX, push);
        target.velocity.y = GameMidlet.fixedMultiply(normalY, push);
        target.state = 2;
        target.sprite = 2;
        int recoil = GameMidlet.fixedMultiply(speed, bounceScaleC);
        mover.velocity.x -= GameMidlet.fixedMultiply(normalX, recoil);
        mover.velocity.y -= GameMidlet.fixedMultiply(normalY, recoil);
        if (damp) {
            mover.spin >>= 2;
        }

        target.spin = GameMidlet.fixedMultiply(speed, this.cosLookup(GameMidlet.toFixed(this.directionIndex(mover.velocity.x, mover.velocity.y) - dir)));
    }

    /**
     * Two flying items meeting: each spin is reduced by a product of cosine terms built from the
     * contact direction, its own heading and the relative velocity. Then the velocities are
     * exchanged along the normal as in bounceItems, and both spins are multiplied by 4.
     */
    public final void collideItems(GameState mover, GameState target, int dx, int dy, boolean moverTip, boolean targetTip) {
        int dir = this.directionIndex(dx, dy);
        int[] vector = this.vectorBuffer;
        this.toVector(vector, dx, dy);
        int normalX = vector[0];
        int normalY = vector[1];
        int speed;
        if ((speed = GameMidlet.fixedMultiply(normalX, mover.velocity.x) + GameMidlet.fixedMultiply(normalY, mover.velocity.y)) < 0) {
            speed = -speed;
        }

        target.spin -= GameMidlet.fixedMultiply(GameMidlet.fixedMultiply(speed, this.cosLookup(GameMidlet.toFixed(dir + 2) - target.angle)),
                this.cosLookup(this.sinLookup(GameMidlet.toFixed(this.directionIndex(mover.velocity.x - target.velocity.x, mover.velocity.y - target.velocity.y) - target.angle))));
        mover.spin -= GameMidlet.fixedMultiply(GameMidlet.fixedMultiply(speed, this.cosLookup(GameMidlet.toFixed(dir + 2) - mover.angle)),
                this.cosLookup(this.sinLookup(GameMidlet.toFixed(this.directionIndex(target.velocity.x - mover.velocity.x, target.velocity.y - mover.velocity.y) - mover.angle))));
        int push = GameMidlet.fixedMultiply(speed, bounceScaleC);
        target.velocity.x = GameMidlet.fixedMultiply(normalX, push);
        target.velocity.y = GameMidlet.fixedMultiply(normalY, push);
        int recoil = GameMidlet.fixedMultiply(speed, bounceScaleC);
        mover.velocity.x -= GameMidlet.fixedMultiply(normalX, recoil);
        mover.velocity.y -= GameMidlet.fixedMultiply(normalY, recoil);
        mover.spin = mover.spin * 4 / 1;
        target.spin = target.spin * 4 / 1;
    }

    /**
     * Returns 0 while the ball is still on the approach, 1 after a step that reached or ran on the
     * deck, and 2 once the deck stall countdown runs out in state 6.
     */
    public final int tick() {
        if (this.state != 6) {
            this.updateMotion();
            if (this.position.second > 4160) {
                int landing;
                // The approach x range -3520..3520 is mapped onto the deck range 0..5504; gutter
                // balls go straight to the deck gutter. Example: 1760 becomes 5280 × 5504 / 7040 =
                // 4128, and 0 lands on the centre, 2752.
                if (this.position.first > 3520) {
                    landing = 5504 + contactRange;
                } else if (this.position.first < -3520) {
                    landing = -contactRange;
                } else {
                    this.position.first += 3520;
                    landing = this.position.first * 5504 / 7040;
                }

                this.position.first = landing;
                // The ball enters the deck at 10045. velocity.y has its sign reversed and is
                // doubled, so on the deck the ball moves toward smaller values and the countdown
                // starts below 0. velocity.x is halved.
                this.position.second = 10045;
                this.velocity.x = this.velocity.x >> 1;
                this.velocity.y = -this.velocity.y << 1;
                this.updateCollisions();
                return 1;
            }

            return 0;
        }

        this.updatePhysics();
        // The stall countdown only runs once the ball has passed 0; && skips the decrement before
        // that.
        if (this.position.second < 0 && --this.stallTimer <= 0) {
            return 2;
        }

        this.updateCollisions();
        return 1;
    }

    /**
     * Plays the bonus sound only the first time per throw, and only if no contact cue has played
     * yet; setting finished also turns off the ball contact tests.
     */
    public final void playFailCue() {
        if (this.finished == 0) {
            this.finished = 1;
            if (this.cueQueued == 0) {
                this.midlet.applyAudio(GameMidlet.audioBonus, true);
            }
        }

    }

    public final void playIdleCue() {
        this.midlet.applyAudio(GameMidlet.audioStrike, false);
    }

    public final void updateSpeedVector() {
        int aim = this.offsetX;
        // Power runs from 128 at angle 0 to 384 at 6144. Example: an angle of 3072 gives 256, so
        // speedY = 2080 × 256 >> 12 = 130, and an aim of 3520 gives speedX = 220.
        int power = 128 + 256 * this.angle / 6144;
        int speedX = aim * power >> 12;
        int speedY = 2080 * power >> 12;
        this.velocity.x = speedX;
        this.velocity.y = speedY;
    }

    public final boolean advanceFrame() {
        switch (this.state) {
        case 0:
            // Each state ends on a key 32 press, and clearKeys keeps that same press from also
            // ending the next state on the following call.
            if (this.canvas.pressed(32)) {
                this.canvas.clearKeys();
                this.angle = 0;
                this.direction = 1;
                this.timer.reset(125L);
                this.frameIndex = 0;
                this.state = 1;
            } else {
                if (this.canvas.held(1)) {
                    this.position.first -= 128;
                } else if (this.canvas.held(2)) {
                    this.position.first += 128;
                }

                // The ball can only be placed within -3200..3200 before the throw.
                if (this.position.first < -3200) {
                    this.position.first = -3200;
                } else if (this.position.first > 3200) {
                    this.position.first = 3200;
                }
            }
            break;
        case 1:
            if (this.canvas.pressed(32)) {
                this.canvas.clearKeys();
                this.direction = 1;
                this.timer.reset(125L);
                this.state = 2;
            } else {
                if (this.direction == 1) {
                    this.angle += 512;
                    // Reflects off the ends instead of clamping. Example: 5888 + 512 = 6400 goes
                    // past 6144 and becomes 12288 - 6400 = 5888, with the direction reversed.
                    if (this.angle > 6144) {
                        this.angle = 12288 - this.angle;
                        this.direction = -1;
                    }
                } else {
                    this.angle -= 512;
                    if (this.angle <= 0) {
                        this.angle = -this.angle;
                        this.direction = 1;
                    }
                }

                this.timer.update(125L);
            }
            break;
        case 2:
            if (this.canvas.pressed(32)) {
                this.canvas.clearKeys();
                this.gravity = 3072;
                this.updateSpeedVector();
                this.cooldown = 0;
                this.state = 3;
            } else {
                int step = 192;
                // The sweep step is scaled by the timer's elapsed time times 106/100. Above an
                // angle of 4480 the step grows up to 576 at 6144, so the fastest power setting
                // makes the aim hardest to time.
                int elapsed = (int) (106L * this.timer.delta / 100L);
                if (this.angle > 4480) {
                    step = 192 + 384 * (this.angle - 4480) / 1664;
                }

                this.offsetX += GameMidlet.fixedMultiply(this.direction * step, elapsed);
                // The aim reflects at ±3520, the same width as the approach gutter limit.
                if (this.offsetX < -3520) {
                    this.offsetX = -3520;
                    this.direction = -this.direction;
                } else if (this.offsetX > 3520) {
                    this.offsetX = 3520;
                    this.direction = -this.direction;
                }

                this.timer.update(125L);
            }
            break;
        case 3:
            if (this.canvas.pressed(32)) {
                this.canvas.clearKeys();
                // The gauge range 0..6144 is centred so that 3072 gives no curve. resultCode -1
                // marks the result as still to be computed, and cooldown 4 starts the falling half
                // of the marker animation.
                this.gravity = GameMidlet.mulDiv(19, this.gravity - 3072, 6144);
                this.cooldown = 4;
                this.resultCode = -1;
                this.state = 4;
            } else {
                if (this.canvas.held(1)) {
                    this.gravity -= 512;
                } else if (this.canvas.held(2)) {
                    this.gravity += 512;
                }

                // The gauge reflects at 0 and 6144, like the power swing.
                if (this.gravity < 0) {
                    this.gravity = -this.gravity;
                } else if (this.gravity > 6144) {
                    this.gravity = 12288 - this.gravity;
                }
            }
            break;
        case 4:
            // frameIndex moves on once frameTicks passes byte 4 of the current frame's record;
            // frame 5 plays the spare sound.
            if (this.frameTicks > 1 * frameData[(this.levelIndex * 13 + this.frameIndex) * 5 + 4]) {
                ++this.frameIndex;
                if (this.frameIndex == 5) {
                    this.midlet.applyAudio(GameMidlet.audioSpare, false);
                }

                this.frameTicks = 0;
            }

            // The animation ends either on a key press or on its own at frame 7; both paths then
            // set frame 6 and release the ball.
            if (!this.canvas.pressed(32) && this.frameIndex < 7) {
                ++this.frameTicks;
                break;
            }

            this.canvas.clearKeys();
            this.frameIndex = 6;
            this.frameTicks = 0;
            if (!MidiPlayer.isDisabled()) {
                this.midlet.applyAudio(GameMidlet.audioMenu, true);
            }

            // The ball is moved back by four of its steps before release, and finished and
            // cueQueued are cleared for the new roll.
            this.position.first -= this.velocity.x * 4;
            this.position.second -= this.velocity.y * 4;
            this.finished = 0;
            this.cueQueued = 0;
            this.state = 5;
            break;
        case 5: {
            int result = 0;
            if (this.canvas.pressed(32)) {
                this.canvas.clearKeys();

                // A key press skips ahead: tick runs until the ball reaches the deck. Otherwise at
                // most two ticks run per frame, stopping early once it arrives.
                while (this.tick() != 1) {
                }

                result = 1;
            } else {
                for (int step = 0; step < 2 && (result = this.tick()) != 1; ++step) {
                }
            }

            if (result == 1) {
                // On arrival the scene switches to the top-down deck view (state 6).
                System.gc();
                this.state = 6;
            }
            break;
        }
        case 6: {
            int result = 0;
            if (this.canvas.pressed(32)) {
                this.canvas.clearKeys();

                // The same skip-or-two-ticks pattern, now waiting for the stall return of 2.
                while (this.tick() != 2) {
                }

                result = 2;
            } else {
                for (int step = 0; step < 2 && (result = this.tick()) != 2; ++step) {
                }
            }

            if (result == 2) {
                this.state = 7;
                // The strike sound is left playing; any other sound is stopped when the scene
                // ends.
                if (MidiPlayer.activePlayer != GameMidlet.audioStrike) {
                    MidiPlayer.stopAll();
                }
            }
            break;
        }
        case 7:
            // false tells the caller that the throw is over.
            return false;
        default:
            break;
        }

        return true;
    }

    /**
     * Keeps first and mixes second and third with the pair 63 and -5, a fixed tilt of the view.
     */
    public final Triple rotatePoint(Triple point) {
        Triple rotated;
        (rotated = new Triple()).first = point.first;
        rotated.second = GameMidlet.fixedMultiply(point.second, 63) - GameMidlet.fixedMultiply(point.third, -5);
        rotated.third = GameMidlet.fixedMultiply(point.second, -5) + GameMidlet.fixedMultiply(point.third, 63);
        return rotated;
    }

    public final Triple projectPoint(Triple point) {
        Triple projected = new Triple();
        Triple relative;
        (relative = new Triple()).first = point.first - startX;
        // Coordinates are taken relative to the camera point (startX, startY, startZ), with second
        // and third reversed.
        relative.second = startY - point.second;
        relative.third = startZ - point.third;
        Triple rotated = this.rotatePoint(relative);
        // Perspective divide: both screen axes are scaled by 9600 over the rotated depth, then
        // rounded and placed around the screen point (60, 84). The depth itself is returned in
        // third.
        projected.first = GameMidlet.mulDiv(rotated.first, 9600, rotated.second);
        projected.second = GameMidlet.mulDiv(rotated.third, 9600, rotated.second);
        projected.first = 60 + GameMidlet.fixedRound(projected.first);
        projected.second = 84 + GameMidlet.fixedRound(projected.second);
        projected.third = rotated.second;
        return projected;
    }

    /**
     * Chooses the ball sprite size on the approach: 9 once the ball is past 0, otherwise a
     * cosTable row scaled by 7/64 and clamped to 3..10; render adds 4, giving images 7..14.
     */
    public final int slowdownIndex(int depth) {
        if (this.position.second < 0) {
            return 9;
        }

        int row = GameMidlet.fixedToInt(this.position.second);
        int index = cosTable[row] * 7 / 64;
        if (index < 3) {
            index = 3;
        }

        if (index > 10) {
            index = 10;
        }

        return index;
    }

    public final Triple toScreen(Triple point) {
        Triple screen = new Triple();
        int width = GameMidlet.screenWidth;
        int depth;
        // Depth is capped at 64, so that 64 - depth stays at or above 0 when used as a cosTable
        // index.
        if ((depth = GameMidlet.fixedRound(point.second)) > 64) {
            depth = 64;
        }

        // Farther points have more shrink and a smaller y, and their x spread falls from 55/55
        // toward 16/55 of the rounded x, centred on half the screen width.
        int shrink = cosTable[64 - depth] * 45 / 64;
        screen.second = 115 - shrink;
        int spread = GameMidlet.fixedRound(point.first) * (16 + 39 * (45 - shrink) / 45);
        screen.first = (width >> 1) + spread / 55;
        screen.third = 1;
        return screen;
    }

    public static final int imageWidth(int id) {
        // -1 stands for no image, and 1 is returned so that callers dividing or centring by the
        // size still get a usable number.
        if (id == -1) {
            return 1;
        }

        return Resources.getImage(id).getWidth();
    }

    public static final int imageHeight(int id) {
        if (id == -1) {
            return 1;
        }

        return Resources.getImage(id).getHeight();
    }

    public static final int iconWidth(int id) {
        // image 5 is a strip of nine frames
        if (id == 5) {
            return imageWidth(id) / 9;
        }

        return imageWidth(id);
    }

    public static final int iconHeight(int id) {
        return imageHeight(id);
    }

    public final void drawImage(int id, int x, int y) {
        this.canvas.addImage(Resources.getImage(id), x, y);
    }

    /**
     * Clips only the left and top edges by moving the source window. Example: x = -3 with width 20
     * gives srcX + 3, width 17 and x 0. Nothing is drawn once the width or height is used up.
     */
    public final void drawClippedImage(int id, int x, int y, int srcX, int srcY, int width, int height) {
        Image image = Resources.getImage(id);
        if (x < 0) {
            srcX += -x;
            width += x;
            x = 0;
        }

        if (y < 0) {
            srcY += -y;
            height += y;
            y = 0;
        }

        if (width > 0 && height > 0) {
            this.canvas.addClippedImage(image, x, y, srcX, srcY, width, height);
        }
    }

    /**
     * Clips only the left edge and draws even if the width is left at zero or less.
     */
    public final void drawSprite(int x, int y, int width, int height, int id, int srcX, int srcY, int flags) {
        if (x < 0) {
            srcX -= x;
            width += x;
            x = 0;
        }

        this.canvas.addClippedImage(Resources.getImage(id), x, y, srcX, srcY, width, height);
    }

    /**
     * States 0 and 1 both count as standing, so a rocking item that never falls still counts.
     */
    public final int countActive() {
        int count = 0;

        for (int i = 0; i < 10; ++i) {
            if (this.items[i].state == 0 || this.items[i].state == 1) {
                ++count;
            }
        }

        return count;
    }

    public final void computeResult() {
        int standing;
        // With nothing standing the code is 3 after a mode 0 start and 1 otherwise; 2 means the
        // count is unchanged or all ten still stand; 0 covers any other count, and updateBlink
        // draws nothing for it.
        if ((standing = this.countActive()) == 0) {
            if (this.quickStart) {
                this.resultCode = 3;
                return;
            }

            this.resultCode = 1;
            return;
        }

        if (standing != this.initialActiveCount && standing != 10) {
            this.resultCode = 0;
            return;
        }

        this.resultCode = 2;
    }

    public final void updateBlink() {
        // The result is computed lazily on the first blink after the throw.
        if (this.resultCode == -1) {
            this.computeResult();
        }

        // frameIndex may still be 6 from the throw animation, so it is forced into 0..1 before
        // blinking.
        if (this.frameIndex > 1) {
            this.frameIndex = 0;
        }

        // frameTicks alternates between 0 and 1, so frameIndex flips every second call.
        if (this.frameTicks > 0) {
            if (this.frameIndex > 0) {
                this.frameIndex = 0;
            } else {
                ++this.frameIndex;
            }

            this.frameTicks = 0;
        } else {
            ++this.frameTicks;
        }

        if (this.resultCode != 0) {
            // Result frames come in pairs after the seven throw frames: code 1 uses frames 7 and
            // 8, code 2 uses 9 and 10, and code 3 uses 11 and 12, all within the level's block of
            // 13.
            this.drawFrame(this.levelIndex * 13 + (this.resultCode - 1) * 2 + this.frameIndex + 7, 32, 58);
        }

    }

    public final void drawFrame(int frame, int x, int y) {
        // gameType 1 picks a second image set here and in every other draw call below.
        int background = this.midlet.gameType == 1 ? 59 : 50;
        int offset = frame * 5;
        this.drawImage(background, x, y);
        // The frame's overlay image is 16 + frame, offset by bytes 0 and 1 of its frameData
        // record.
        this.drawImage(16 + frame, x + frameData[offset], y + frameData[offset + 1]);
    }

    public final int packRgb(int red, int green, int blue) {
        // Example: (255, 0, 0) gives 0xFF0000.
        return (red << 16) + (green << 8) + blue;
    }

    public final void drawTrail(int fromX, int fromY, int toX, int toY, int color) {
        Triple point = new Triple();
        int originX = GameMidlet.offsetX;
        int originY = GameMidlet.bottomY;
        point.first = fromX;
        point.second = fromY;
        point.third = this.position.third;
        Triple start;
        (start = this.toScreen(point)).second = 114;
        // The start point's y is forced to 114, so the aim line always rises from the bottom of
        // the view.
        point.first = toX;
        point.second = toY;
        Triple end = this.toScreen(point);
        this.canvas.addLine(originX + start.first, originY + start.second, originX + end.first, originY + end.second, color);
    }

    public final void drawDot(int x, int y, int color) {
        Triple point = new Triple();
        Viewport screen = new Viewport();
        int originX = GameMidlet.offsetX;
        int originY = GameMidlet.bottomY;
        point.first = x;
        point.second = y;
        point.third = this.position.third;
        Triple projected = this.toScreen(point);
        screen.x = originX + projected.first;
        screen.y = originY + projected.second;
        this.canvas.addCross(screen.x, screen.y, color);
    }

    public final void drawGauge(int originX, int originY) {
        // gravity 0..6144 maps to frames 0..8 of the nine-frame strip, since 6144 × 9 / 6145 is
        // just under 9; frames past 4 are moved 17 pixels right.
        int frame = this.gravity * 9 / 6145;
        int x = originX + (this.toScreen(this.position).first - 18);
        int y = originY + 93;
        if (frame > 4) {
            x += 17;
        }

        this.canvas.addClippedImage(Resources.getImage(5), x, y, frame * 20, 0, 20, 16);
    }

    /**
     * State 5 items are not drawn. sprite picks the sprite set; each frame reads a 2-byte offset
     * and a 3-byte clip (source x, width, height) from the sprite tables. Source x is masked to
     * 0..255.
     */
    public final void drawItem(GameState item) {
        if (item.state < 5) {
            Point point = this.makePoint(item.stats.first, item.stats.second);
            point.x += GameMidlet.marginX;
            switch (item.sprite) {
            case 0: {
                int image = this.midlet.gameType == 1 ? 54 : 45;
                point.x -= iconWidth(image) / 2;
                point.y -= iconHeight(image) / 2;
                this.drawImage(image, point.x, point.y);
                return;
            }
            case 1: {
                // The heading frame picks a 2-byte offset row from spriteDataD and a 3-byte clip
                // row from spriteDataC; the lying case below does the same with spriteDataB and
                // spriteDataA.
                int frame = GameMidlet.fixedToInt(item.angle);
                point.x -= rockingWidth / 2;
                point.y -= rockingHeight / 2;
                int clip = 3 * frame;
                int offset = 2 * frame;
                this.drawClippedImage(this.midlet.gameType == 1 ? 56 : 47, point.x + spriteDataD[offset], point.y + spriteDataD[offset + 1], spriteDataC[clip] & 0xff, 0, spriteDataC[clip + 1], spriteDataC[clip + 2]);
                return;
            }
            case 2: {
                int frame = GameMidlet.fixedToInt(item.angle);
                point.x -= lyingWidth / 2;
                point.y -= lyingHeight / 2;
                int offset = 2 * frame;
                int clip = 3 * frame;
                this.drawClippedImage(this.midlet.gameType == 1 ? 55 : 46, point.x + spriteDataB[offset], point.y + spriteDataB[offset + 1], spriteDataA[clip] & 0xff, 0, spriteDataA[clip + 1], spriteDataA[clip + 2]);
                break;
            }
            default:
                break;
            }
        }

    }

    /**
     * Converts deck coordinates to top-down screen pixels from an origin at (17, 18); the deck
     * view's x margin is added by callers.
     */
    public final Point makePoint(int x, int y) {
        Point point;
        (point = new Point()).x = 17 + GameMidlet.fixedToInt(x);
        point.y = 18 + GameMidlet.fixedToInt(y);
        return point;
    }

    public final void drawCursor() {
        Point point = this.makePoint(this.position.first, this.position.second);
        point.x += GameMidlet.marginX;
        point.x -= iconWidth(12) >> 1;
        point.y -= iconHeight(12) >> 1;
        this.canvas.addImage(Resources.getImage(12), point.x, point.y);
    }

    public final void render() {
        int originX = GameMidlet.offsetX;
        int originY = GameMidlet.bottomY;
        int margin = GameMidlet.marginX;
        int top;
        // top can be negative and is used as it is for the background; only the HUD row is clamped
        // to 0.
        int hudTop = (top = GameMidlet.bottomY - 45) > 0 ? top : 0;
        byte gameType = this.midlet.gameType;
        this.canvas.addBackground();
        if (this.state < 6) {
            Image background = Resources.getImage(gameType == 1 ? 52 : 43);
            // A 144-pixel-high background is drawn 16 pixels lower than other heights.
            if (background.getHeight() == 144) {
                this.canvas.addImage(background, GameMidlet.screenWidth - background.getWidth() >> 1, top + 16);
            } else {
                this.canvas.addImage(background, GameMidlet.screenWidth - background.getWidth() >> 1, top);
            }

            Image panel = Resources.getImage(gameType == 1 ? 57 : 48);
            this.canvas.addImage(panel, margin + initX, hudTop + initY);
            if (this.label != null) {
                this.canvas.addText(margin + initX + panel.getWidth() - 2, hudTop + initY + panel.getHeight() + 2, this.label, 2);
            }

            // Only state-0 items appear in the perspective view and the HUD grid.
            for (int i = 0; i < 10; ++i) {
                if (this.items[i].state == 0) {
                    int pinImage = gameType == 1 ? 51 : 42;
                    Triple projected = this.projectPoint(this.items[i].stats);
                    projected.first -= imageWidth(pinImage) >> 1;
                    projected.second -= imageHeight(pinImage) >> 1;
                    this.drawImage(pinImage, projected.first + margin, projected.second - 16 + originY);
                    this.drawImage(gameType == 1 ? 58 : 49, hudX + slots[i].x * 5 + margin, hudTop + hudY + slots[i].y * 5);
                }
            }

            // States 1 to 3 and state 4 draw the same animation frame; only states 1 to 3 draw the
            // power meter and its marker.
            if (this.state >= 1 && this.state < 4) {
                this.drawFrame(this.levelIndex * 13 + this.frameIndex, 2, hudTop + 3);
            } else if (this.state == 4) {
                this.drawFrame(this.levelIndex * 13 + this.frameIndex, 2, hudTop + 3);
            }

            if (this.state >= 1 && this.state < 4) {
                this.drawImage(3, 3, hudTop + 4);
                this.drawImage(4, 9, hudTop + 4 + 42);
                this.drawImage(2, 2 + angleToStep(this.angle), hudTop + stepToAngle(this.angle));
            }

            if (this.state == 5) {
                Triple ball = this.toScreen(this.position);
                // The ball image shrinks or grows with its approach distance, from image 7 to
                // image 14.
                int sprite = 7 + (this.slowdownIndex(ball.third) - 3);
                this.drawSprite(originX + ball.first - (iconWidth(sprite) >> 1), originY + ball.second - iconHeight(sprite), iconWidth(sprite), iconHeight(sprite), sprite, 0, 0, 0);
            }

            // Before release (states below 4) a red line shows the aim and a blue cross marks its
            // end, 2080 ahead.
            if (this.state < 4) {
                this.drawTrail(this.position.first, this.position.second, this.position.first + this.offsetX, this.position.second + 2080, this.packRgb(255, 0, 0));
                this.drawDot(this.position.first, this.position.second + 2080, this.packRgb(0, 0, 255));
            }

            if (this.state >= 3 && this.state < 4) {
                this.drawGauge(originX, originY);
            }

            // The marker rises 2, 4 and 6 pixels ((cooldown + 1) << 1) while cooldown is 0 to 2,
            // holds at 7 while it is 3 during curve setting, then drops back by 6, 4 and 2 pixels
            // for cooldown 4 to 6 after release, and hides at 7.
            if (this.state >= 3 && this.state <= 4) {
                Triple point = new Triple();
                point.first = this.position.first;
                point.third = this.position.third;
                point.second = this.position.second;
                Triple marker = this.toScreen(point);
                marker.first -= iconWidth(15) >> 1;
                marker.second = 115;
                if (this.cooldown <= 2) {
                    marker.second -= this.cooldown + 1 << 1;
                    ++this.cooldown;
                } else if (this.cooldown == 3) {
                    marker.second -= 7;
                } else if (this.cooldown <= 6) {
                    marker.second -= 6;
                    marker.second += this.cooldown - 4 << 1;
                    ++this.cooldown;
                } else {
                    marker.second = -1;
                }

                if (marker.second != -1) {
                    this.drawSprite(originX + marker.first, originY + marker.second, iconWidth(15), iconHeight(15), 15, 0, 0, 0);
                }
                return;
            }
        } else {
            Image lane = Resources.getImage(gameType == 1 ? 53 : 44);
            int side;
            // Pillarboxes the top-down lane with filled side rectangles when the screen is wider
            // than the image.
            if ((side = GameMidlet.screenWidth - lane.getWidth() >> 1) > 0) {
                this.canvas.addRect(0, 0, side, GameMidlet.screenHeight, 0, 0);
                this.canvas.addRect(side + lane.getWidth(), 0, side, GameMidlet.screenHeight, 0, 0);
            }

            this.canvas.addImage(lane, side, 0);

            for (int i = 0; i < 10; ++i) {
                this.drawItem(this.items[i]);
            }

            this.drawCursor();
            // The result blinks only once the deck countdown has started, and any sound other than
            // the strike sound is stopped then.
            if (this.stallTimer < 30) {
                if (MidiPlayer.activePlayer != GameMidlet.audioStrike) {
                    MidiPlayer.stopAll();
                }

                this.updateBlink();
            }
        }

    }

    public final void updateCollisions() {
        // Ball tests are skipped once the ball is in a gutter; the item-on-item pass below runs
        // either way.
        if (this.finished == 0) {
            int ballX = this.position.first;
            int ballY = this.position.second;

            // ball against standing items
            for (int i = 0; i < 10; ++i) {
                GameState item;
                int dx;
                int dy;
                // A cheap square box test runs before approxDistance; items that pass are
                // launched, and the contact cue plays at most once.
                if ((item = this.items[i]).state <= 1 && (dx = item.stats.first - ballX) >= -(contactRange + hitMargin) && dx <= contactRange + hitMargin
                        && (dy = item.stats.second - ballY) >= -(contactRange + hitMargin) && dy <= contactRange + hitMargin
                        && this.approxDistance(dx, dy) <= contactRange + hitMargin) {
                    this.launchItem(item, dx, dy);
                    if (this.cueQueued == 0) {
                        this.cueQueued = 1;
                        this.playIdleCue();
                    }
                }
            }

            // ball against flying items, body first and then tip
            for (int i = 0; i < 10; ++i) {
                GameState item;
                if ((item = this.items[i]).state == 2) {
                    // angle wraps into 0..511, so heading is 0..31 and stays inside the 32-row
                    // offsets table. The tip is the item centre plus that row's offset.
                    int heading = item.angle >> 4;
                    int itemX = item.stats.first;
                    int itemY = item.stats.second;
                    int tipX = item.stats.first + this.offsets[heading][0];
                    int tipY = item.stats.second + this.offsets[heading][1];
                    int dx = ballX - itemX;
                    int dy = ballY - itemY;
                    // A flying item touching the ball only triggers the cue: the ball's motion is
                    // not changed here, and continue skips the tip test for that item.
                    if (dx > -(contactRange + itemRadius) && dx < contactRange + itemRadius && dy > -(contactRange + itemRadius) && dy < contactRange + itemRadius) {
                        int distance = this.approxDistance(dx, dy);
                        // The body's reach depends on the heading relative to the contact
                        // direction, through adjustPitch with itemRadius and edgeLimit.
                        int reach = this.adjustPitch(item.angle - GameMidlet.intToFixed(this.directionIndex(dx, dy)), itemRadius, edgeLimit);
                        if (distance <= contactRange + reach) {
                            if (this.cueQueued == 0) {
                                this.cueQueued = 1;
                                this.playIdleCue();
                            }
                            continue;
                        }
                    }

                    int tipDx = ballX - tipX;
                    int tipDy = ballY - tipY;
                    if (tipDx > -(contactRange + hitRadius) && tipDx < contactRange + hitRadius && tipDy > -(contactRange + hitRadius) && tipDy < contactRange + hitRadius
                            && this.approxDistance(tipDx, tipDy) <= contactRange + hitRadius && this.cueQueued == 0) {
                        this.cueQueued = 1;
                        this.playIdleCue();
                    }
                }
            }
        }

        // flying items against the other items
        for (int i = 0; i < 10; ++i) {
            GameState item;
            if ((item = this.items[i]).state == 2) {
                int heading = item.angle >> 4;
                int itemX = item.stats.first;
                int itemY = item.stats.second;
                int tipX = item.stats.first + this.offsets[heading][0];
                int tipY = item.stats.second + this.offsets[heading][1];

                for (int j = 0; j < 10; ++j) {
                    if (i != j) {
                        GameState other;
                        // Each flying item is tested in turn against every other item, and
                        // continue ends the tests for a pair at its first hit. Standing and
                        // rocking targets are checked body first and then tip; flying targets are
                        // checked body to body, own body to the other's tip, own tip to the
                        // other's body, then tip to tip.
                        if ((other = this.items[j]).state < 2) {
                            int dx = other.stats.first - itemX;
                            int dy = other.stats.second - itemY;
                            if (dx > -(hitMargin + itemRadius) && dx < hitMargin + itemRadius && dy > -(hitMargin + itemRadius) && dy < hitMargin + itemRadius) {
                                int distance = this.approxDistance(dx, dy);
                                int reach = this.adjustPitch(item.angle - GameMidlet.intToFixed(this.directionIndex(dx, dy)), itemRadius, edgeLimit);
                                if (distance < hitMargin + reach) {
                                    // A slow item stops and nudges the target through kickItem
                                    // instead of bouncing it; a fast one launches the target with
                                    // bounceItems.
                                    if (this.absValue(item.velocity.x) < speedLimit && this.absValue(item.velocity.y) < speedLimit) {
                                        if (other.state != 1) {
                                            this.kickItem(j, dx, dy);
                                        }

                                        item.velocity.y = 0;
                                        item.velocity.x = 0;
                                        continue;
                                    }

                                    this.bounceItems(item, other, dx, dy, false);
                                    continue;
                                }
                            }

                            int tipDx;
                            int tipDy;
                            if ((tipDx = other.stats.first - tipX) >= -(hitMargin + hitRadius) && tipDx <= hitMargin + hitRadius
                                    && (tipDy = other.stats.second - tipY) >= -(hitMargin + hitRadius) && tipDy <= hitMargin + hitRadius
                                    && this.approxDistance(tipDx, tipDy) < hitMargin + hitRadius) {
                                // Tip hits also require low spin before the item stops; a fast or
                                // spinning tip bounces the target and quarters its own spin.
                                if (this.absValue(item.spin) < rotateLimit && this.absValue(item.velocity.x) < speedLimit && this.absValue(item.velocity.y) < speedLimit) {
                                    if (other.state != 1) {
                                        this.kickItem(j, tipDx, tipDy);
                                    }

                                    item.spin = 0;
                                    item.velocity.y = 0;
                                    item.velocity.x = 0;
                                } else {
                                    this.bounceItems(item, other, tipDx, tipDy, true);
                                }
                            }
                        } else if (other.state == 2) {
                            int otherHeading = other.angle >> 4;
                            int otherX = other.stats.first;
                            int otherY = other.stats.second;
                            int otherTipX = other.stats.first + this.offsets[otherHeading][0];
                            int otherTipY = other.stats.second + this.offsets[otherHeading][1];
                            int dx = otherX - itemX;
                            int dy = otherY - itemY;
                            // The body-to-body threshold is the sum of both items' reaches toward
                            // the contact direction.
                            if (dx > -(2 * itemRadius) && dx < 2 * itemRadius && dy > -(2 * itemRadius) && dy < 2 * itemRadius
                                    && this.approxDistance(dx, dy) < this.adjustPitch(other.angle - GameMidlet.intToFixed(this.directionIndex(dx, dy)), itemRadius, edgeLimit)
                                            + this.adjustPitch(item.angle - GameMidlet.intToFixed(this.directionIndex(dx, dy)), itemRadius, edgeLimit)) {
                                if (this.absValue(item.velocity.x) < speedLimit && this.absValue(item.velocity.y) < speedLimit) {
                                    if (other.state != 1) {
                                        this.kickItem(j, dx, dy);
                                    }

                                    item.velocity.y = 0;
                                    item.velocity.x = 0;
                                } else {
                                    this.collideItems(item, other, dx, dy, false, false);
                                }
                            } else {
                                // Own body against the other's tip; the reach uses this item's
                                // heading.
                                int tipDx = otherTipX - itemX;
                                int tipDy = otherTipY - itemY;
                                if (tipDx > -(hitRadius + itemRadius) && tipDx < hitRadius + itemRadius && tipDy > -(hitRadius + itemRadius) && tipDy < hitRadius + itemRadius) {
                                    int distance = this.approxDistance(tipDx, tipDy);
                                    int reach = this.adjustPitch(item.angle - GameMidlet.intToFixed(this.directionIndex(tipDx, tipDy)), itemRadius, edgeLimit);
                                    if (distance < hitRadius + reach) {
                                        if (this.absValue(item.velocity.x) < speedLimit && this.absValue(item.velocity.y) < speedLimit) {
                                            if (other.state != 1) {
                                                this.kickItem(j, tipDx, tipDy);
                                            }

                                            item.velocity.y = 0;
                                            item.velocity.x = 0;
                                            continue;
                                        }

                                        this.collideItems(item, other, tipDx, tipDy, false, true);
                                        continue;
                                    }
                                }

                                // Own tip against the other's body; the reach uses the other
                                // item's heading.
                                int ownTipDx = otherX - tipX;
                                int ownTipDy = otherY - tipY;
                                if (ownTipDx > -(hitRadius + itemRadius) && ownTipDx < hitRadius + itemRadius && ownTipDy > -(hitRadius + itemRadius) && ownTipDy < hitRadius + itemRadius) {
                                    int distance = this.approxDistance(ownTipDx, ownTipDy);
                                    int reach = this.adjustPitch(other.angle - GameMidlet.intToFixed(this.directionIndex(ownTipDx, ownTipDy)), itemRadius, edgeLimit);
                                    if (distance < hitRadius + reach) {
                                        if (this.absValue(item.velocity.x) < speedLimit && this.absValue(item.velocity.y) < speedLimit) {
                                            if (other.state != 1) {
                                                this.kickItem(j, ownTipDx, ownTipDy);
                                            }

                                            item.velocity.y = 0;
                                            item.velocity.x = 0;
                                            continue;
                                        }

                                        this.collideItems(item, other, ownTipDx, ownTipDy, true, false);
                                        continue;
                                    }
                                }

                                int tipsDx;
                                int tipsDy;
                                // Tip to tip uses a plain 2 × hitRadius threshold, with no heading
                                // term.
                                if ((tipsDx = otherTipX - tipX) >= -(2 * hitRadius) && tipsDx <= 2 * hitRadius
                                        && (tipsDy = otherTipY - tipY) >= -(2 * hitRadius) && tipsDy <= 2 * hitRadius
                                        && this.approxDistance(tipsDx, tipsDy) < hitRadius + hitRadius) {
                                    if (this.absValue(item.spin) < rotateLimit && this.absValue(item.velocity.x) < speedLimit && this.absValue(item.velocity.y) < speedLimit) {
                                        if (other.state != 1) {
                                            this.kickItem(j, tipsDx, tipsDy);
                                        }

                                        item.spin = 0;
                                        item.velocity.y = 0;
                                        item.velocity.x = 0;
                                    } else {
                                        this.collideItems(item, other, tipsDx, tipsDy, true, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
