/*
 * Builds the game's menu, dialog and results screens, turns their commands into the next screen or
 * game action, and lays out the two corner command labels. Each screen is built the same way:
 * allocateLinkedSlot reserves a slot, setHead attaches a prompt, message, list or paged text,
 * setChild adds command ids, and activateSlot makes it current and starts a 500-unit transition.
 * handleAction dispatches first on the screen id and then on the command. The numbers it passes to
 * setEffect match the command codes handled under screen 31, which builds most of the screens.
 * Static fields such as keyDelay, boardSpan, playerCount and hudX carry choices from one screen to
 * a later one. For example, command 283 uses keyDelay to decide which screen to rebuild.
 */
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	private static GameMidlet instance;
	static GameView gameView;
	private static int[] imageFlags = new int[90];
	private static int[] fontData = new int[20];
	/**
	 * Five rows, the same count as the language choices that handleAction cycles through modulo 5.
	 */
	private static final byte[][] fontWidths = new byte[5][];
	private static final byte[][] compressedText = new byte[5][];
	private static String[] labels = null;
	private static byte[][] tileData;
	private static final Object[] cache;
	private static int counter;
	private static final short[][] animFrames;
	private static final byte[][] levelData;
	private static short[][] animOffsets;
	private static int[][] mapFrames;
	private static int[] mapImages;
	private static int[] colOffsets;
	private static int[] colIndices;
	private static final int[] scoreTable;
	/**
	 * Set to 1, 2, 3 or 4 by handleAction when a Bluetooth search starts or when the disconnect
	 * choice on screen 21 is confirmed.
	 */
	public static int mode;
	public static Object lock;
	public static boolean paused;
	private static L2CAPConnectionNotifier notifier;
	private static int boardSize;
	private static int boardSpan;
	private static int savedSpan;
	private static int lastX;
	private static int cursor;
	private static int allocCount;
	private static byte[] bonusBytes;
	private static int bufferPos;
	private static boolean soundOn;
	private static boolean ackPending;
	private static int levelCounter;
	private static byte[] bufferA;
	private static byte[] bufferB;
	private static int offsetX2;
	private static int effectMask;
	private static int effectTotal;
	private static int effectCurve;
	private static int effectRemaining;
	private static int lastSelection;
	private static String[] languageNames;
	private static int cursorRow;
	private static boolean flagB;
	private static int channels;
	private static int[] keyMapA;
	private static int[] keyMapB;
	private static boolean[] keyPressed;
	private static int playerCount;
	private static int keyRepeat;
	private static int keyDelay;
	private static int keyCode;
	private static int currentLevel2;
	private static boolean bgmEnabled;
	private static int fireDelay;
	private static int coins;
	private static int shotCount;
	private static int bonus;
	public static int[] cellX;
	public static byte[] bytesOut;
	public static int byteCount;
	public static Random rng;
	private static int[] boardScores;
	private static int[] boardHits;
	public static boolean alive;
	private static int activeBoard;
	private static boolean finished;
	private static final int[] stateMapC;
	private static final int[] stateMapD;
	private static int fadeStep;
	private static int checksum;
	private static int shakeTimer;
	private static int hudX;
	private static int hudY;
	private static int hudAlpha;
	private static String pendingLabel;
	private static int menuIndex;
	private static int colorIndexA;
	private static int colorIndexB;
	private static int colorIndexC;
	/**
	 * Entry 0 holds the slot of the active screen and entry 1 a second slot. A value of -1 means
	 * empty. setSlot frees the old entry before it stores a new one.
	 */
	private static int[] selections;
	private static int footerHeight;
	private static int layoutB;
	private static int layoutC;
	private static final int[] stateStack;
	private static boolean hasSave;
	private static String saveName;
	private static int minChoice;

	/**
	 * Fills the current list with three "label + value" lines: the flagB on/off text, the
	 * getProgressPercent number and the current language name. The command ids come from
	 * stateMapC. handleAction calls this again after each change on screen 5 so the shown values
	 * stay current.
	 */
	private static final void showOptions() {
		String s1 = labels[44];
		String s1_1 = flagB ? labels[45] : labels[46];
		String s2 = labels[47];
		String s2_1 = Integer.toString(getProgressPercent());
		String s3 = labels[48];
		String s3_1 = languageNames[cursorRow];
		setItems(new String[] { GameMidlet.format1(s1, s1_1), GameMidlet.format1(s2, s2_1), GameMidlet.format1(s3, s3_1) }, GameMidlet.stateMapC);
	}

	/**
	 * Builds a two-answer prompt. The answers are commands 14 and 15, and screens 13, 18, 21 and
	 * 27 treat 14 as the confirming choice. keyFlag is copied into hasSave, which makes
	 * getFooterSpace reserve room for the image footer.
	 */
	private static void setupPage(final int screen, final String text, final int flag, final boolean keyFlag) {
		int slot = GameMidlet.allocateLinkedSlot(screen);
		GameMidlet.hasSave = keyFlag;
		GameMidlet.setHead(slot, GameMidlet.showPrompt(text, 0, 1));
		GameMidlet.setChild(slot, 0, 14);
		GameMidlet.setChild(slot, 1, 15);
		GameMidlet.activateSlot(slot, flag);
	}

	/**
	 * Builds a message screen on slot 23 with the single command 11. On screen 23, handleAction
	 * disconnects and returns to the effect-255 screen whatever the command is.
	 */
	private static void setupMessage(final int screen, final String message, final int flag) {
		int slot = GameMidlet.allocateLinkedSlot(23);
		GameMidlet.hasSave = true;
		GameMidlet.setHead(slot, GameMidlet.showMessage(message));
		GameMidlet.setChild(slot, 0, 11);
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * Builds six pages of titles and bodies. Argument substitution by formatArgs happens before
	 * expandPlaceholders, so placeholders inside the inserted labels are also expanded. The only
	 * command is 10, which is used as the back choice.
	 */
	private static void setupOptions(final int screen) {
		int slot = GameMidlet.allocateLinkedSlot(screen);
		GameMidlet.hasSave = false;
		GameMidlet.setHead(slot, openPages(new String[] { labels[49], labels[50], labels[51], labels[52], labels[53], labels[54] },
				new String[] { GameMidlet.expandPlaceholders(labels[55]), GameMidlet.expandPlaceholders(GameMidlet.formatArgs(labels[56], new String[] { labels[57], labels[58], labels[59] })),
						GameMidlet.expandPlaceholders(GameMidlet.formatArgs(labels[60], new String[] { labels[61], labels[62], labels[63], labels[64], labels[65], labels[66], labels[67] })),
						GameMidlet.expandPlaceholders(GameMidlet.formatArgs(labels[68], new String[] { labels[69], labels[70], labels[71] })), GameMidlet.expandPlaceholders(labels[72]), GameMidlet.expandPlaceholders(labels[73]) }, minChoice, 4));
		GameMidlet.setChild(slot, 1, 10);
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * keyRepeat picks one of four result templates, so it must be in the range 0 to 3 or the array
	 * index fails.
	 */
	private static void setupResults() {
		int slot = GameMidlet.allocateLinkedSlot(15);
		GameMidlet.setTitle(labels[74], false);
		GameMidlet.hasSave = false;
		String[] formatArgs = { labels[119], labels[120], labels[121], labels[122] };
		String template = formatArgs[GameMidlet.keyRepeat];
		String formatted;
		if(GameMidlet.keyRepeat == 0) {
			formatted = GameMidlet.formatArgs(template, new String[] { GameMidlet.describeDice(true), Integer.toString(GameMidlet.boardHits[0]), GameMidlet.allZero() ? labels[123] : labels[124], Integer.toString(GameMidlet.boardScores[0]) });
		} else if(GameMidlet.keyRepeat == 1) {
			formatted = GameMidlet.format2(template, Integer.toString(GameMidlet.boardHits[0]), GameMidlet.getRankLabel(GameMidlet.boardHits[0], true));
		} else if(GameMidlet.keyRepeat == 2) {
			formatted = GameMidlet.formatArgs(template, new String[] { Integer.toString(GameMidlet.boardHits[0]), GameMidlet.getRankLabel(GameMidlet.boardHits[0], true), Integer.toString(GameMidlet.boardHits[1]), GameMidlet.getRankLabel(GameMidlet.boardHits[1], true),
					Integer.toString(GameMidlet.boardHits[0] + GameMidlet.boardHits[1]), GameMidlet.getRankLabel(GameMidlet.boardHits[0] + GameMidlet.boardHits[1], true) });
		} else {
			// Hit difference of the active board over the other board. For example, activeBoard 0
			// with hits {5, 3} gives 2, which selects labels[126]. Zero selects labels[125] and a
			// negative value selects labels[127].
			final int power = GameMidlet.boardHits[GameMidlet.activeBoard] - GameMidlet.boardHits[1 - GameMidlet.activeBoard];
			formatted = GameMidlet.formatArgs(template, new String[] { Integer.toString(GameMidlet.boardHits[0]), GameMidlet.getRankLabel(GameMidlet.boardHits[0], true), Integer.toString(GameMidlet.boardHits[1]), GameMidlet.getRankLabel(GameMidlet.boardHits[1], true),
					power == 0 ? labels[125] : (power > 0 ? labels[126] : labels[127]) });
		}
		GameMidlet.setHead(slot, GameMidlet.showPrompt(formatted, 0, 4));
		// A local value that only records whether command 10 should be added. The default first
		// command is 11, and it becomes 18 when isIdle holds and allZero does not.
		int keyCode = -1;
		int score = 11;
		if(GameMidlet.isIdle()) {
			if(!GameMidlet.allZero()) {
				score = 18;
			}
			// Command 10 is offered only while keyCode is below 15. Screen 15 handles keyCode 15
			// on command 11 by saving a record instead of starting another level.
			if(GameMidlet.keyCode < 15) {
				keyCode = 10;
			}
		}
		GameMidlet.setChild(slot, 0, score);
		if(keyCode != -1) {
			GameMidlet.setChild(slot, 1, 10);
		}
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * Shows board 0's score with its rank label and offers only command 10. Screen 14 answers any
	 * command by clearing keyDelay and returning through effect 255.
	 */
	private static void setupBoardScore() {
		int slot = GameMidlet.allocateLinkedSlot(14);
		GameMidlet.hasSave = false;
		GameMidlet.setHead(slot, GameMidlet.showPrompt(GameMidlet.format2(labels[118], Integer.toString(GameMidlet.boardScores[0]), GameMidlet.getRankLabel(GameMidlet.boardScores[0], false)), GameMidlet.minChoice, 4));
		GameMidlet.setChild(slot, 1, 10);
		GameMidlet.activateSlot(slot, 4);
	}
	
	/**
	 * Always builds the same message screen on slot 20 with labels[79] and command 16. Screen 20's
	 * command 16 leads to the leave-game confirmation on page 27.
	 */
	private static void setupNotice(final int style) {
		int slot = GameMidlet.allocateLinkedSlot(20);
		GameMidlet.hasSave = false;
		GameMidlet.setHead(slot, GameMidlet.showMessage(labels[79]));
		GameMidlet.setChild(slot, 1, 16);
		GameMidlet.activateSlot(slot, 4);
	}

	/**
	 * Replaces an entry in selections. Any screen already stored there is released first, so
	 * reassigning a slot does not leave the old screen allocated. Passing -1 just clears the
	 * entry.
	 */
	private static final void setSlot(final int slot, final int screen) {
		if(GameMidlet.selections[slot] != -1) {
			GameMidlet.freeSlot(GameMidlet.selections[slot]);
		}
		GameMidlet.selections[slot] = screen;
	}

	/**
	 * Makes the slot the active screen in selections[0]. A nonzero style starts a 500-unit
	 * transition with curve 1. For example, style 4 sets effectMask to 4 and both effectTotal and
	 * effectRemaining to 500. Style 0 shows the screen at once, with no span and curve 0.
	 */
	private static void activateSlot(final int slot, final int style) {
		setSlot(0, slot);
		int span;
		if(style != 0) {
			span = 500;
		} else {
			span = 0;
		}
		effectMask = style;
		effectTotal = span;
		effectRemaining = span;
		if(style != 0) {
			effectCurve = 1;
		} else {
			effectCurve = 0;
		}
	}

	/**
	 * screen is the id passed to allocateLinkedSlot when the screen was built, and command is the
	 * chosen child id or list option id. Screen 31 receives the codes given to setEffect, so most
	 * screen changes go through a setEffect call and then a second dispatch here.
	 */
	private static void handleAction(final int screen, final int command) {
		int argIndex;
		// Before leaving, the list position is stored in fadeStep so the list can be rebuilt on
		// the same entry.
		if(screen == 3) {
			GameMidlet.fadeStep = wrappedSelection();
			if(command == 1) {
				// With fireDelay above zero, effect 272 shows the choice list built under command
				// 272. Otherwise effect 273 resets the level state directly.
				if(GameMidlet.fireDelay > 0) {
					GameMidlet.setEffect(272, 4);
				} else {
					GameMidlet.setEffect(273, 4);
				}
			} else if(command == 9) {
				GameMidlet.playerCount = 1;
				GameMidlet.keyRepeat = 1;
				GameMidlet.setEffect(267, 4);
			} else if(command == 8) {
				GameMidlet.setEffect(505, 4);
			} else if(command == 2) {
				GameMidlet.setEffect(252, 4);
			} else if(command == 3) {
				GameMidlet.setEffect(250, 4);
			} else if(command == 4) {
				GameMidlet.setEffect(251, 4);
			} else {
				GameMidlet.setEffect(253, 4);
			}
		} else if(screen == 18) {
			// Confirming with 14 (from setupPage(18, ...)) resets the level. Any other answer goes
			// back to the 272 list.
			if(command == 14) {
				GameMidlet.resetLevelState();
			} else {
				GameMidlet.setEffect(272, 4);
			}
		} else if(screen == 17) {
			GameMidlet.shakeTimer = GameMidlet.wrappedSelection();
			if(command == 14) {
				GameMidlet.setEffect(271, 4);
			} else if(command == 0) {
				// Single-player start: keyCode resumes from fireDelay, the round and coin score
				// are reset, and keyMapA maps that index to the level number.
				GameMidlet.playerCount = 0;
				GameMidlet.keyRepeat = 0;
				GameMidlet.keyCode = GameMidlet.fireDelay;
				GameMidlet.resetRound();
				GameMidlet.setScore(GameMidlet.coins);
				GameMidlet.startLevel(GameMidlet.keyMapA[GameMidlet.keyCode]);
			} else {
				GameMidlet.setEffect(255, 4);
			}
		} else if(screen == 16) {
			if(command == 11) {
				// With two or more players, the game waits on the notice screen instead of
				// starting. keyDelay 1 lets command 283 bring that notice back.
				if(GameMidlet.playerCount >= 2) {
					GameMidlet.keyDelay = 1;
					GameMidlet.boardSpan = 1;
					GameMidlet.setupNotice(4);
				} else {
					// A row-major index into keyMapB with three columns. For example, colorIndexC
					// 1 and colorIndexB 2 give entry 5.
					argIndex = GameMidlet.colorIndexC * 3 + GameMidlet.colorIndexB;
					GameMidlet.resetRound();
					GameMidlet.startLevel(GameMidlet.keyMapB[argIndex]);
				}
			} else if(command == 10) {
				if(GameMidlet.isWaiting()) {
					GameMidlet.setEffect(255, 4);
				} else {
					GameMidlet.disconnect();
					GameMidlet.setEffect(255, 4);
				}
			} else {
				// Commands 20, 21 and 23 each step one index with wrap, and the option list is
				// then rebuilt to show the new values.
				if(command == 21) {
					GameMidlet.colorIndexB = GameMidlet.wrap(++GameMidlet.colorIndexB, 0, 3);
				} else if(command == 20) {
					GameMidlet.colorIndexA = GameMidlet.wrap(++GameMidlet.colorIndexA, 0, 2);
				} else if(command == 23) {
					GameMidlet.colorIndexC = GameMidlet.wrap(++GameMidlet.colorIndexC, 0, 3);
				}
				GameMidlet.buildOptions();
			}
		} else if(screen == 4) {
			if(command == 10) {
				GameMidlet.setEffect(255, 4);
			} else {
				// Level list entries use option ids offset by 100, so id 103 starts level 3.
				GameMidlet.startLevel(command - 100);
			}
		} else if(screen == 15) {
			if(GameMidlet.isIdle()) {
				if(command == 11) {
					// Index 15 comes after the last level index used with keyMapA. Instead of
					// starting a level, visited marks are cleared and a record is saved. keyDelay
					// 10 lets command 283 rebuild the board-score screen.
					if(GameMidlet.keyCode == 15) {
						GameMidlet.clearVisited();
						GameMidlet.saveRecord();
						GameMidlet.keyDelay = 10;
						GameMidlet.setEffect(282, 4);
					} else {
						GameMidlet.startLevel(GameMidlet.keyMapA[GameMidlet.keyCode]);
					}
				} else if(command == 18) {
					GameMidlet.setScore(GameMidlet.coins);
					GameMidlet.startLevel(GameMidlet.keyMapA[GameMidlet.keyCode]);
				} else {
					GameMidlet.setEffect(255, 4);
				}
			} else if(GameMidlet.isWaiting()) {
				GameMidlet.setEffect(267, 4);
			} else {
				// Neither idle nor waiting. Unless a bonus is pending, the notice is shown, and
				// boardSpan is set to 5 or 6 depending on paused.
				GameMidlet.shotCount = 1;
				if(GameMidlet.bonus == 0) {
					GameMidlet.keyDelay = 3;
					if(GameMidlet.paused) {
						GameMidlet.boardSpan = 5;
					} else {
						GameMidlet.boardSpan = 6;
					}
					GameMidlet.setEffect(503, 4);
				}
			}
		} else if(screen == 14) {
			GameMidlet.keyDelay = 0;
			GameMidlet.setEffect(255, 4);
		} else if(screen == 13) {
			if(command == 14) {
				// MIDP does not call destroyApp after notifyDestroyed, so cleanup and destroyApp
				// run first.
				stopAll();
				GameMidlet.instance.destroyApp(false);
				GameMidlet.instance.notifyDestroyed();
			} else {
				GameMidlet.setEffect(255, 4);
			}
		} else if(screen == 11) {
			if(command == 14) {
				GameMidlet.hudX = 0;
				if(GameMidlet.playerCount >= 2) {
					GameMidlet.disconnect();
				}
				GameMidlet.setEffect(280, 1);
			} else {
				GameMidlet.setEffect(269, 4);
			}
		} else if(screen == 5) {
			if(command == 10) {
				GameMidlet.saveSettings();
				GameMidlet.hudAlpha = 0;
				if(GameMidlet.bgmEnabled) {
					GameMidlet.setEffect(269, 4);
				} else {
					GameMidlet.setEffect(255, 4);
				}
			} else if(command == 42) {
				GameMidlet.togglePause();
				GameMidlet.showOptions();
			} else if(command == 43) {
				// The channel count is stepped with wrap, and the last loaded sound, if any, gets
				// its volume set again from getProgressPercent.
				GameMidlet.channels = GameMidlet.wrap(GameMidlet.channels + 1, 1, 5);
				if(GameMidlet.lastSelection != -1) {
					GameMidlet.setVolume(GameMidlet.loadSound(GameMidlet.lastSelection), getProgressPercent());
				}
				GameMidlet.showOptions();
			} else if(command == 45) {
				// Moves to the next of the five languages, returning to index 0 after index 4.
				GameMidlet.loadStrings((GameMidlet.cursorRow + 1) % 5);
				GameMidlet.showOptions();
			}
		} else if(screen == 6) {
			GameMidlet.setEffect(256, 4);
		} else if(screen == 7) {
			GameMidlet.setEffect(256, 4);
		} else if(screen == 0) {
			// Language list ids start at 51 (see command 261), so id 53 loads language 2. Screen 0
			// also saves the settings, but screen 1 does not.
			GameMidlet.loadStrings(command - 51);
			GameMidlet.saveSettings();
			GameMidlet.setEffect(50, 4);
		} else if(screen == 1) {
			if(command != 10) {
				GameMidlet.loadStrings(command - 51);
			}
			GameMidlet.setEffect(252, 4);
		} else if(screen == 8) {
			GameMidlet.hudX = GameMidlet.wrappedSelection();
			if(command == 10 || command == 0) {
				GameMidlet.hudX = 0;
				GameMidlet.setEffect(283, 4);
			} else if(command == 30) {
				GameMidlet.hudX = 0;
				// Restart of the current stage: the round is reset and the coin score is restored
				// only for playerCount 0. Progress is saved before keyDelay is set to 7 and the
				// stage is loaded again.
				GameMidlet.resetRound();
				if(GameMidlet.playerCount == 0) {
					GameMidlet.setScore(GameMidlet.coins);
				}
				GameMidlet.saveProgress();
				GameMidlet.keyDelay = 7;
				GameMidlet.loadStage(GameMidlet.currentLevel2, true);
			} else if(command == 2) {
				GameMidlet.setEffect(252, 4);
			} else if(command == 3) {
				GameMidlet.setEffect(259, 4);
			} else if(command == 6) {
				GameMidlet.setEffect(260, 4);
			}
		} else if(screen == 9) {
			GameMidlet.setEffect(257, 4);
		} else if(screen == 2) {
			if(command == 14) {
				GameMidlet.togglePause();
			}
			GameMidlet.setEffect(255, 4);
		} else if(screen == 12) {
			if(command == 11) {
				// Clears the secondary slot. In the first result mode, each keyCode can send its
				// message only once, tracked by keyPressed. The early return skips clearing
				// finished.
				GameMidlet.setSlot(1, -1);
				if(GameMidlet.keyRepeat == 0 && !GameMidlet.keyPressed[GameMidlet.keyCode]) {
					GameMidlet.keyPressed[GameMidlet.keyCode] = true;
					String s = null;
					int k = GameMidlet.keyCode;
					// Maps a keyCode to a label. Entries 0 and 14 have no label, so no message is
					// sent for them.
					String[] nums = { null, labels[69], labels[61], labels[70], labels[57], labels[62], labels[63], labels[71], labels[58], labels[64], labels[65], labels[66], labels[59], labels[67], null };
					s = nums[k];
					if(s != null) {
						s = GameMidlet.format1(labels[97], s);
						if(s != null) {
							GameMidlet.sendMessage(s);
							return;
						}
					}
				}
				GameMidlet.finished = false;
			}
		} else if(screen == 24) {
			GameMidlet.setEffect(505, 4);
		} else if(screen == 19) {
			if(command == 7) {
				// Command 7 is the cancel choice on the search screens: screen 19 closes
				// connections, screen 29 cancels device inquiry and screen 30 cancels the service
				// search.
				GameMidlet.closeConnections();
			}
		} else if(screen == 20) {
			if(command == 16) {
				// boardSpan is parked in savedSpan while the leave-game prompt (page 27) is open.
				// Screen 27 puts it back if that prompt is declined.
				GameMidlet.savedSpan = GameMidlet.boardSpan;
				GameMidlet.boardSpan = 0;
				GameMidlet.setupPage(27, labels[86], 4, true);
			}
		} else if(screen == 29) {
			if(command == 7) {
				BluetoothScanner.cancelInquiry();
			}
		} else if(screen == 30) {
			if(command == 7) {
				BluetoothScanner.cancelServiceSearch();
			}
		} else if(screen == 25) {
		} else if(screen == 28) {
			if(command == 10) {
				GameMidlet.menuIndex = 0;
				GameMidlet.setEffect(255, 4);
			} else {
				GameMidlet.menuIndex = GameMidlet.wrappedSelection();
				if(command == 506) {
					GameMidlet.setEffect(500, 4);
				} else if(command == 507) {
					GameMidlet.setEffect(501, 4);
				}
			}
		} else if(screen == 21) {
			if(command == 14) {
				GameMidlet.setEffect(508, 0);
				GameMidlet.mode = 4;
			} else if(command == 15) {
				GameMidlet.resetToMenu();
			}
		} else if(screen == 26) {
			if(command == 7) {
			}
		} else if(screen == 23) {
			GameMidlet.disconnect();
			GameMidlet.setEffect(255, 4);
		} else if(screen == 27) {
			if(command == 14) {
				GameMidlet.resetToMenu();
			} else {
				GameMidlet.boardSpan = GameMidlet.savedSpan;
				GameMidlet.setupNotice(4);
			}
		} else if(screen != 31) {
		} else if(command == 204) {
			GameMidlet.applyPhase(5);
		} else if(command == 255) {
			GameMidlet.applyPhase(4);
		} else if(command == 256) {
			GameMidlet.applyPhase(4);
		} else if(command == 282) {
			GameMidlet.setupBoardScore();
		} else if(command == 262) {
			// After a finished round in idle mode with allZero true, keyCode advances by one.
			// Progress is saved only while the new index is still below 15.
			if(GameMidlet.isIdle() && GameMidlet.allZero()) {
				if(++GameMidlet.keyCode < 15) {
					GameMidlet.saveProgress();
				}
			}
			// keyDelay 8 lets command 283 rebuild these results later. With two or more players,
			// shotCount and bonus are cleared for the next round.
			GameMidlet.keyDelay = 8;
			GameMidlet.setupResults();
			if(GameMidlet.playerCount >= 2) {
				GameMidlet.shotCount = 0;
				GameMidlet.bonus = 0;
			}
		} else if(command == 257) {
			GameMidlet.setupMenu(4);
		} else if(command == 269) {
			GameMidlet.setupMenu(4);
		} else if(command == 270) {
			GameMidlet.setupMenu(1);
		} else if(command == 41) {
			GameMidlet.setupPage(2, labels[87], 1, true);
		} else if(command == 261) {
			// Language picker: the five names get option ids 51 to 55, and the cursor starts on
			// the current language.
			int slot = GameMidlet.allocateLinkedSlot(0);
			int labelSlot = GameMidlet.allocateSlot(0);
			int[] optionIds = new int[5];
			for(int i = 0; i < 5; ++i) {
				optionIds[i] = i + 51;
			}
			GameMidlet.setItems(GameMidlet.languageNames, optionIds);
			GameMidlet.selectItem2(GameMidlet.cursorRow);
			GameMidlet.setHead(slot, labelSlot);
			GameMidlet.activateSlot(slot, 1);
		} else if(command == 50) {
			GameMidlet.setupPage(2, labels[87], 4, true);
		} else if(command == 250) {
			GameMidlet.setupOptions(6);
		} else if(command == 259) {
			GameMidlet.setupOptions(9);
		} else if(command == 260) {
			GameMidlet.setupPage(11, labels[88], 4, false);
		} else if(command == 251) {
			int slot = GameMidlet.allocateLinkedSlot(7);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.openPages(new String[] { labels[75], labels[76] }, new String[] { labels[77], labels[78] }, GameMidlet.minChoice, 4));
			GameMidlet.setChild(slot, 1, 10);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 252) {
			int slot = GameMidlet.allocateLinkedSlot(5);
			GameMidlet.hudY = GameMidlet.allocateSlot(5);
			GameMidlet.showOptions();
			GameMidlet.selectItem2(0);
			GameMidlet.setHead(slot, GameMidlet.hudY);
			GameMidlet.setChild(slot, 1, 10);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 283) {
			GameMidlet.finished = false;
			// Rebuilds the screen recorded in keyDelay. Values 1 and 3 were set before a notice, 2
			// leads to the tutorial, 7 was set before a stage reload, 8 before results and 10
			// before the board score. Any other value, including 0, builds nothing.
			switch(GameMidlet.keyDelay) {
			case 1:
			case 3:
				GameMidlet.setupNotice(4);
				break;
			case 2:
				GameMidlet.setupTutorial();
				break;
			case 7:
				GameMidlet.prepareLevel(4);
				break;
			case 8:
				GameMidlet.setupResults();
				break;
			case 10:
				GameMidlet.setupBoardScore();
				break;
			}
		} else if(command == 253) {
			GameMidlet.setupPage(13, labels[89], 4, true);
		} else if(command == 280) {
			// The stage is unloaded and memory collected before the two history entries are
			// pushed, with 7 pushed first, and the event is queued.
			GameMidlet.unloadStage();
			System.gc();
			GameMidlet.pushHistory(7);
			GameMidlet.pushHistory(4);
			GameMidlet.queueEvent(1, 4);
		} else if(command == 267) {
			GameMidlet.setupTutorial();
		} else if(command == 271) {
			GameMidlet.setupPage(18, labels[90], 4, true);
		} else if(command == 272) {
			// The list ids 0 and 14 are read by screen 17: 0 starts play and 14 opens the reset
			// confirmation through effect 271.
			String[] items = { labels[20], labels[21] };
			int[] optionIds = { 0, 14 };
			int slot = GameMidlet.allocateLinkedSlot(17);
			GameMidlet.checksum = GameMidlet.allocateSlot(17);
			GameMidlet.setItems(items, optionIds);
			GameMidlet.selectItem2(GameMidlet.shakeTimer);
			GameMidlet.setHead(slot, GameMidlet.checksum);
			GameMidlet.setChild(slot, 1, 10);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 273) {
			GameMidlet.resetLevelState();
		} else if(command == 281) {
			GameMidlet.unloadStage();
			System.gc();
			GameMidlet.pushHistory(7);
			GameMidlet.pushHistory(5);
			GameMidlet.queueEvent(1, 4);
		} else if(command == 500) {
			// Starts a search on its own thread with argument 1 after showing a cancellable
			// message. paused and mode are set before the thread starts, so the scanner sees them.
			// Commands 501, 509 and 510 follow the same pattern with other arguments and modes.
			GameMidlet.resetBuffers();
			int slot = GameMidlet.allocateLinkedSlot(19);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[79]));
			GameMidlet.setChild(slot, 1, 7);
			GameMidlet.activateSlot(slot, 4);
			GameMidlet.paused = true;
			GameMidlet.mode = 3;
			new Thread(new BluetoothScanner(1)).start();
		} else if(command == 502) {
			int slot = GameMidlet.allocateLinkedSlot(21);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[80]));
			GameMidlet.setChild(slot, 0, 14);
			GameMidlet.setChild(slot, 1, 15);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 505) {
			String[] items = { labels[81], labels[82] };
			int slot = GameMidlet.allocateLinkedSlot(28);
			int labelSlot = GameMidlet.allocateSlot(28);
			// The two choices carry ids from stateMapD, which screen 28 reads as commands 506 and
			// 507.
			GameMidlet.setItems(items, GameMidlet.stateMapD);
			GameMidlet.selectItem2(GameMidlet.menuIndex);
			GameMidlet.setHead(slot, labelSlot);
			GameMidlet.setChild(slot, 1, 10);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 504) {
			int slot = GameMidlet.allocateLinkedSlot(24);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(GameMidlet.pendingLabel));
			GameMidlet.setChild(slot, 0, 11);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 508) {
			String message = labels[91];
			int slot = GameMidlet.allocateLinkedSlot(26);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(message));
			GameMidlet.setChild(slot, 1, 7);
			GameMidlet.activateSlot(slot, 4);
		} else if(command == 509) {
			int slot = GameMidlet.allocateLinkedSlot(25);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[85]));
			GameMidlet.activateSlot(slot, 4);
			GameMidlet.mode = 3;
			new Thread(new BluetoothScanner(5)).start();
		} else if(command == 501) {
			GameMidlet.resetBuffers();
			int slot = GameMidlet.allocateLinkedSlot(29);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[83]));
			GameMidlet.setChild(slot, 1, 7);
			GameMidlet.activateSlot(slot, 4);
			GameMidlet.paused = false;
			GameMidlet.mode = 1;
			new Thread(new BluetoothScanner(3)).start();
		} else if(command == 503) {
			GameMidlet.setupNotice(4);
		} else if(command == 510) {
			int slot = GameMidlet.allocateLinkedSlot(30);
			GameMidlet.hasSave = false;
			GameMidlet.setHead(slot, GameMidlet.showMessage(labels[84]));
			GameMidlet.setChild(slot, 1, 7);
			GameMidlet.activateSlot(slot, 4);
			GameMidlet.mode = 2;
			new Thread(new BluetoothScanner(4)).start();
		}
	}

	/**
	 * Returns 0 unless the active screen's stateStack entry is 3. With hasSave set, the footer is
	 * image 1's height plus layoutC plus 4. Otherwise it is layoutB when saveName is set, and 0
	 * when it is not.
	 */
	private static int getFooterSpace() {
		int slot;
		if((slot = selections[0]) == -1 || stateStack[slot] != 3) {
			return 0;
		}
		if(hasSave) {
			final int imageIndex = ensureImageLoaded(1);
			return layoutC + getImageHeight(imageIndex) + 4;
		}
		if(saveName != null) {
			return layoutB;
		}
		return 0;
	}

	/**
	 * Example: footerHeight 20 with a 30-pixel footer leaves 208 - 20 - 30 = 158.
	 */
	private static int getAvailableHeight() {
		return 208 - footerHeight - getFooterSpace();
	}

	private static final void drawLabel(final Graphics g, final int command, final int x, final int y, final int anchor, final boolean flag) {
		int index;
		// ensureRect(13) supplies the label cell size. During a transition the label slides
		// outward by up to distance pixels, interpolated by the current effect progress.
		final int rectWidth = getRectWidth(index = ensureRect(13));
		final int rectHeight = getRectHeight(index);
		final int progress = effectProgress(-1);
		int lerp = 0;
		// Example: a 30 by 20 cell gives 30 + 10 + (20 + 8) / 2 = 54.
		final int distance = rectWidth + 10 + (rectHeight + 8) / 2;
		if(progress != 0) {
			lerp = lerp(0, distance, progress);
		}
		int drawX;
		// Bit 0x8 anchors the label's right edge 5 pixels inside x, so a growing slide moves it
		// right. Otherwise its left edge sits 5 pixels right of x and the slide moves it left.
		// With the 54 example at x 176, drawX goes from 141 to 195, past the right edge.
		if((anchor & 0x8) != 0x0) {
			drawX = x - (rectWidth + 5 - lerp);
		} else {
			drawX = x + (5 - lerp);
		}
		int drawY = y;
		// Bit 0x20 lifts the label 4 pixels, and subtracting rectHeight below makes y its bottom
		// edge.
		if((anchor & 0x20) != 0x0) {
			drawY -= 4;
		}
		int frame;
		// Chooses the cell frame from the command id. Commands 7 and 15 share a frame, as do 17,
		// 18, 42, 43 and 45. Unlisted ids use frame 2.
		switch(command) {
		case 7:
		case 15:
			frame = 3;
			break;
		case 10:
			frame = 1;
			break;
		case 11:
			frame = 0;
			break;
		case 16:
			frame = 5;
			break;
		case 17:
		case 18:
		case 42:
		case 43:
		case 45:
			frame = 4;
			break;
		default:
			frame = 2;
			break;
		}
		drawCell(index, g, frame, drawX, drawY - rectHeight);
	}

	private static void drawSection(final Graphics g, final int command, final int side) {
		// Side 8 draws at the bottom-right corner with anchor 0x28, which is right-aligned and
		// lifted. Side 4 draws at the bottom-left with 0x24. Any other side draws nothing.
		if(side == 8) {
			drawLabel(g, command, 176, 208, 40, true);
		} else if(side == 4) {
			drawLabel(g, command, 0, 208, 36, true);
		}
	}
}
