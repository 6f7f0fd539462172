/**
 * Plays a ten-frame bowling game for one or two players as a state machine. Each advance() call
 * runs the current state and may fall through several states in that call, because the state
 * checks are separate ifs, not else-ifs. advance() returns false once every player has finished
 * the tenth frame. Throws are run by the scene and their pin counts are stored in rolls. Pending
 * frame scores (-1) are resolved through sumRolls once their bonus rolls exist. startGame must run
 * first to reset the counters and load the sprites.
 */
public final class BowlingMatch {

	public GameMidlet game;
	public GameCanvas2 canvas;
	public int playerCount;
	public int currentPlayer;
	public byte[] throwCount = new byte[2];
	/**
	 * Pins knocked down per player, frame and roll. Only the first frameRolls[p][f] entries of a
	 * frame are current, since startGame resets the counts but not these values.
	 */
	public byte[][][] rolls = new byte[2][10][3];
	/**
	 * Score of each frame alone, not a running total. It is -1 while a strike or spare still waits
	 * for its bonus rolls.
	 */
	public short[][] frameScores = new short[2][10];
	public byte[][] frameRolls = new byte[2][10];
	public int[] pinsDown = new int[2];
	public boolean[] playerDone = new boolean[2];
	public int frame;
	/**
	 * Pins still standing before the next throw. It is reset to 10 whenever a fresh rack is set,
	 * so a throw scores lastPins minus the pins left.
	 */
	public byte[] lastPins = new byte[2];
	public int state;

	public BowlingMatch(GameMidlet game, GameCanvas2 canvas) {
		this.game = game;
		this.canvas = canvas;
	}

	public final void startGame(int players) {
		playerCount = players;
		frame = 0;
		currentPlayer = 0;

		// The theme is set before the sprites because loadPlayerSprites picks its palette entry
		// from the current theme.
		Resources.setTheme(game.gameType);

		if (playerCount == 1) {
			Resources.loadPlayerSprites(0, game.paletteIndex[0], game.styleIndex[0]);
		} else {
			for (int i = 0; i < playerCount; i++) {
				Resources.loadPlayerSprites(i, game.paletteIndex[i + 1], game.styleIndex[i + 1]);
			}
		}

		for (int p = 0; p < playerCount; p++) {
			playerDone[p] = false;
			throwCount[p] = 0;
			pinsDown[p] = 0;
			for (int f = 0; f < 10; f++) {
				frameRolls[p][f] = 0;
			}
		}

		state = 0;
	}

	// Sums the next count rolls after the given roll; -1 if they are not thrown yet
	public final int sumRolls(int player, int frameIdx, int rollIdx, int count) {
		// Walks forward roll by roll and moves to roll 0 of the next frame when r passes that
		// frame's roll count; count must be at least 1, since the loop body runs once. Example: a
		// strike in frame 3 (one roll) followed by 7 and 2 in frame 4. The first step wraps to
		// frame 4 roll 0 (7), the second reads roll 1 (2), giving 9. If frame 4 holds only its 7,
		// the second step passes the current frame and returns -1.
		int total = 0;
		int f = frameIdx;
		int r = rollIdx;
		do {
			r++;
			if (r >= frameRolls[player][f]) {
				r = 0;
				f++;
				if (f > frame) {
					return -1;
				}
			}
			total += rolls[player][f][r];
		} while (--count > 0);
		return total;
	}

	public final String getString(int index) {
		return GameMidlet.strings[index];
	}

	public final boolean advance() {
		GameScene panel = game.scene;
		Scorecard scoreDisplay = game.scoreView;

		// State 0: start a new frame, its score is pending (-1)
		if (state == 0) {
			Resources.setCurrentPlayer(currentPlayer);
			frameScores[currentPlayer][frame] = -1;
			state = 1;
		}

		// State 2: continue a frame already begun
		if (state == 2) {
			Resources.setCurrentPlayer(currentPlayer);
			state = 1;
		}

		// State 1: set up the throw
		if (state == 1) {
			// A new rack is set on the frame's first throw, or when countActive() reports no pins
			// standing, as after a strike or spare in the tenth frame. Otherwise the pins left
			// standing carry over.
			boolean freshRack = (frameRolls[currentPlayer][frame] == 0) || (panel.countActive() == 0);

			byte playerStyle = 0;
			String playerName = null;
			if (playerCount == 1) {
				playerStyle = game.styleIndex[0];
				playerName = null;
			} else {
				playerStyle = game.styleIndex[currentPlayer + 1];
				playerName = Resources.formatPlaceholder(getString(2), currentPlayer + 1 + "");
			}

			if (freshRack) {
				lastPins[currentPlayer] = 10;
			}

			panel.startLevel(freshRack, pinsDown[currentPlayer], playerStyle, playerName,
				frameRolls[currentPlayer][frame]);
			state = 3;
		}

		// State 3: run the throw, then record its result
		if (state == 3) {
			if (panel.advanceFrame()) {
				panel.render();
			} else {
				int rollIdx = frameRolls[currentPlayer][frame]++;
				int remaining = panel.countActive();
				boolean isLastFrame = (frame == 9);
				boolean isRollback = false;

				throwCount[currentPlayer]++;
				// Example: with 10 standing and 3 left, the roll is 7 and lastPins becomes 3. A
				// second throw that leaves 0 records 3, a spare.
				rolls[currentPlayer][frame][rollIdx] = (byte) (lastPins[currentPlayer] - remaining);
				lastPins[currentPlayer] = (byte) remaining;
				rollIdx += 1;

				// Check whether scores can be updated
				if (remaining == 0 || rollIdx == 2 || rollIdx == 3) {
					boolean save = false;

					// In the tenth frame a strike or spare earns a third throw. Scoring therefore
					// waits until two throws fall short of ten or the third throw is made.
					if (isLastFrame) {
						if (rollIdx == 2) {
							int sum2 = rolls[currentPlayer][frame][0] + rolls[currentPlayer][frame][1];
							if (sum2 < 10) {
								save = true;
							}
						}
						if (rollIdx == 3) {
							save = true;
						}
					} else {
						if (remaining == 0 || rollIdx == 2) {
							save = true;
						}
					}

					if (save) {
						// Frames 0 to 8 follow the bonus rules; the tenth frame is summed
						// separately below, so it is left out of this loop.
						int startFr = isLastFrame ? frame - 1 : frame;
						for (int f = 0; f <= startFr; f++) {
							if (frameScores[currentPlayer][f] == -1) {
								if (rolls[currentPlayer][f][0] == 10) {
									// Strike: 10 plus the next two rolls
									int bonus2 = sumRolls(currentPlayer, f, 0, 2);
									if (bonus2 != -1) {
										// Example: a strike followed by 7 and 2 scores 19. While
										// only one bonus roll exists, sumRolls returns -1 and the
										// frame stays pending for a later save.
										frameScores[currentPlayer][f] = (short) (10 + bonus2);
									}
								} else {
									int frameSum = rolls[currentPlayer][f][0] + rolls[currentPlayer][f][1];
									if (frameSum == 10) {
										// Spare: 10 plus the next roll
										int bonus = sumRolls(currentPlayer, f, 1, 1);
										if (bonus != -1) {
											frameScores[currentPlayer][f] =
												(short) (10 + bonus);
										}
									} else {
										frameScores[currentPlayer][f] =
											(short) (rolls[currentPlayer][f][0] + rolls[currentPlayer][f][1]);
									}
								}
							}
						}
						if (isLastFrame) {
							// The last frame scores the sum of its rolls
							int cum = 0;
							// Each pass writes the running sum, so the tenth frame ends up holding
							// the total of all its throws.
							for (int r2 = 0; r2 < rollIdx; r2++) {
								cum += rolls[currentPlayer][frame][r2];
								frameScores[currentPlayer][frame] = (short) cum;
							}
						}
					}
				}

				// Check whether the turn is over
				boolean turnOver = false;
				if (isLastFrame) {
					if (rollIdx == 2 && ((rolls[currentPlayer][frame][0] + rolls[currentPlayer][frame][1]) < 10)) {
						turnOver = true;
					}
					if (rollIdx == 3) {
						turnOver = true;
					}
				} else {
					if (rollIdx == 2 || remaining == 0) {
						turnOver = true;
					}
				}

				if (turnOver) {
					scoreDisplay.reset();
					for (int pi = 0; pi < playerCount; pi++) {
						// Players up to the current one have thrown in this frame. Later players
						// are recorded only through frame - 1, except after a third throw in the
						// tenth frame.
						if (pi <= currentPlayer) {
							scoreDisplay.recordFrame(rolls[pi], frameScores[pi], frame, frameRolls[pi]);
						} else {
							if (pi > 0) {
								if (rollIdx == 3) {
									scoreDisplay.recordFrame(rolls[pi], frameScores[pi], frame, frameRolls[pi]);
								} else {
									scoreDisplay.recordFrame(rolls[pi], frameScores[pi], frame - 1,
										frameRolls[pi]);
								}
							} else {
								scoreDisplay.nextFrame();
							}
						}
					}
					state = 4;
				} else {
					state = 1;
				}
			}
		}

		// State 4: show the score display
		if (state == 4) {
			if (scoreDisplay.handleKeys()) {
				scoreDisplay.drawAll();
			} else {
				state = 5;
			}
		}

		// State 5: check for the end of the game and move to the next player
		if (state == 5) {
			int curFrm = frameRolls[currentPlayer][frame];
			boolean isLastFrame = (frame == 9);
			int remaining2 = panel.countActive();
			boolean turnEnded = false;

			if (isLastFrame) {
				if (curFrm == 2) {
					int sum3 = rolls[currentPlayer][frame][0] + rolls[currentPlayer][frame][1];
					if (sum3 < 10) {
						turnEnded = true;
					}
				}
				if (curFrm == 3) {
					turnEnded = true;
				}
			} else {
				if (remaining2 == 0 || curFrm == 2) {
					turnEnded = true;
				}
			}

			if (isLastFrame && turnEnded) {
				playerDone[currentPlayer] = true;
			}

			if (isLastFrame) {
				int p2;
				for (p2 = 0; p2 < playerCount; p2++) {
					if (!playerDone[p2]) {
						break;
					}
				}
				// p2 reaches playerCount only when every player is done, which ends the game with
				// state 8.
				if (p2 == playerCount) {
					state = 8;
					return false;
				}
			}

			int previousPlayer = currentPlayer;
			// Moves to the next player who is not done, and advances the frame when play wraps to
			// player 0 outside the tenth frame. Example: with two players in frame 3, player 1
			// finishing makes player 0 current in frame 4.
			do {
				currentPlayer = (currentPlayer + 1) % playerCount;
				if (currentPlayer == 0 && !isLastFrame) {
					frame++;
				}
			} while (playerDone[currentPlayer]);

			// Runs whenever a turn ends with the frame index at 1: once for a single player, twice
			// in a two-player game.
			if (frame == 1) {
				GameMidlet.lastFrameDone = true;
				GameCanvas2.firstFrameDone = true;
				GameCanvas2.saveSettings();
				canvas.setState(17);
			}

			if (previousPlayer != currentPlayer) {
				state = 6;
			} else {
				state = 7;
			}
		}

		// State 6: announce the next player and wait for the key
		if (state == 6) {
			canvas.addOptions(getString(0),
				getString(1),
				Resources.formatPlaceholder(getString(2), currentPlayer + 1 + ""),
				getString(117),
				null);
			// The message is redrawn on every call until pressed(32) reports true.
			if (canvas.pressed(32)) {
				canvas.clearKeys();
				state = 7;
			}
		}

		// State 7: continue the player's frame or start a new one
		if (state == 7) {
			// State 2 resumes a frame that already has throws without resetting its score; state 0
			// starts the frame as pending.
			if (frameRolls[currentPlayer][frame] > 0) {
				state = 2;
			} else {
				state = 0;
			}
		}

		if (state == 8) {
			return false;
		}
		return true;
	}
}
