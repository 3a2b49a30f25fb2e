/*
 * Runs the between-levels menu. It draws a map of eight regions with names and finish flags, and a
 * right-hand panel holding a resource bar, a grid of unit portraits, HELP and OPTIONS buttons and
 * the player's shield. Taps go to the open list, to the widgets or to a map region. Screens are
 * numbered: handleKey and openOverlay take screen ids, onItemChanged fills the list for an id, and
 * onSelect and handleAction react to picks, with overlayActive choosing which list gets input.
 * onEnter builds the widgets and caches sprites in game, collectGarbage saves state and frees
 * them, and reload runs both on the UI thread. playerState holds the unit and resource counts that
 * the grid, shop and upgrade flows read and change.
 */
package game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import app.ui.Dialog2;
import app.ui.ImageView;
import app.ui.LinearLayout2;
import app.ui.ScrollPanel;
import app.ui.ShieldPanel;
import app.ui.TextView2;
import app.ui.UniformPanel;
import app.ui.Widget;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;

import libs.framework.SaveFiles;
import libs.framework.Painter;
import libs.framework.Sprite;
import libs.text.TextWrapper;
import libs.audio.MiscUtils;

import java.util.Vector;

/**
 * currentItem, overlayItem, keyStack, popups, itemStack and the list helpers used below come from
 * MenuScreen, since this class never declares them.
 */
public final class MenuScreen2 extends MenuScreen {
	/**
	 * Set to 0 or 1 by picks in options list 6 in handleAction, where the same value is also
	 * written to game.byteBuffer[0].
	 */
	static public int soundSetting = 0;
	/**
	 * Raised when list 10 is filled and lowered when root list 0 is filled.
	 */
	static public boolean helpRequested = false;
	
	final int slotCount = 8;
	/**
	 * Eight regions on the menu map, in unscaled background pixels. resetPositions copies these
	 * rows into the regionX, regionY, regionWidth, regionHeight, flagX, flagY, supply and time arrays, and
	 * render scales them. Entries after index 7 are never read.
	 */
	int[] baseRegionX = {430, 200, 292, 594, 18, 130, 130, 666, 0},
			baseRegionY = {400, 494, 684, 584, 330, 945, 6, 8, 0},
			baseRegionWidth = {268, 243, 289, 219, 183, 270, 400, 334, 0},
			baseRegionHeight = {297, 280, 284, 174, 283, 390, 270, 372, 0},
			
			baseFlagX = {540, 260, 450, 740, 100, 240, 320, 760, 0, 0, 0, 0, 0},
			baseFlagY = {480, 570, 720, 590, 400, 1000, 140, 170, 0, 0, 0, 0, 0},
			baseSupply = {222, 132, 197, 285, 57, 113, 142, 306, 0, 0, 0, 0, 0},
			baseTime = {205, 236, 306, 252, 186, 434, 68, 80, 0, 0, 0, 0, 0};
	/** scale factors used with the smaller menu background image. */
	float scaleX = 400.0f / 700.0f, scaleY = 0.5102764f;
	/** scaled region rectangles and flag positions on the main menu map. */
	int[] regionX = new int[13], regionY = new int[13],
			regionWidth = new int[13], regionHeight = new int[13],
			flagX = new int[13], flagY = new int[13],
			supply = new int[13], time = new int[13];
	/** region names on the main menu map. */
	String[] regionNames = new String[13];
	/** menu screen is loaded and fully functional. */
	boolean ready = false;
	
	int pageIndex = 0;
	
	// UI positions
	int panelTop, gridX;

	/**
	 * Compared with lastTitle when list 63 is filled; if they differ, collectedIds is emptied.
	 */
	private String title = new String();
	/** unit picked from the unit grid. */
	Unit selectedUnit;
	
	private int[] slotCosts = new int[6];
	private int[] slotCounts = new int[28];
	
	/**
	 * Emptied in collectGarbage.
	 */
	private Vector unitList = new Vector();
	private Vector collectedIds = new Vector();
	private String lastTitle = new String();
	private int lastPage = -1;
	private int lastSelected = -1;
	
	/**
	 * Cleared whenever root list 0 is filled.
	 */
	boolean busy = false;
	/** number of times the menu was shown, used to space out interstitials. */
	int showCount = 0;
	
	/**
	 * The value comes from the buttons made in onEnter: 2 is HELP and 1 is OPTIONS. Any other
	 * value is ignored.
	 */
	Widget.WidgetListener buttonListener = new Widget.WidgetListener() {
		@Override
		public final void onPressed(Widget sender) {
			int id = sender.getValue();
			if (id == 1) {
				showOptions();
			} else if (id == 2) {
				showHelp();
			}
		}
	};
	
	Widget.WidgetListener unitClickListener = new Widget.WidgetListener() {
		@Override
		public final void onPressed(Widget sender) {
			// The portrait's data is the Unit that buildUnitGrid attached. It has to be stored
			// before handleKey(51), because filling list 51 and drawing its header both read
			// selectedUnit.kind.
			selectedUnit = (Unit) sender.getData();
			handleKey(51);
		}
	};
	
	/**
	 * While true, onPointerReleased swallows the release without acting; every press not taken by
	 * a top-level widget clears it.
	 */
	boolean locked = false;
	
	Widget.WidgetListener panelListener = new Widget.WidgetListener() {
		@Override
		public final void onPressed(Widget sender) {
			// Given to the ShieldPanel built in onEnter, so tapping the shield opens the uniform
			// editor.
			showUniformPanel();
		}
	};
	
	private boolean nightMode = false;
	/**
	 * Rebuilt on each onEnter and saved and dropped in collectGarbage. The fills for lists 73 and
	 * 78 create it again when it is null.
	 */
	private UnitSelector playerState = null;
	/**
	 * Set when a pick arrives from list 33 with index 0.
	 */
	private boolean tutorialShown = false;
	private boolean pendingExit = false;
	private String nameText = new String("any");
	/**
	 * Reset to 0 on every onEnter.
	 */
	private int pendingItemIndex = 0;
	/** binding of the empty spacer rows in lists 37 and 69. */
	private short[] spacerBinding = {0, 1, 0, -1};
	
	/**
	 * Set to 2000 when a mission is started. onTick lowers it by 30 per tick, but only while a
	 * list is open.
	 */
	public int fadeTimer;
	/**
	 * Lowered by 30 per tick together with fadeTimer.
	 */
	private int levyTimer;
	
	/** string ids of the help topic that is shown next. */
	private int helpTitleId;
	/**
	 * Both ids are stored when a help topic is picked and read when list 61 or 79 is filled.
	 */
	private int helpTextId;
	/**
	 * -1 after onEnter; otherwise it holds the row picked in the help topic list.
	 */
	private int helpIndex;
	
	/**
	 * Set to -1 at the start of each fill, 0 for root list 0 and 1 for list 37. drawBackground
	 * blacks out the map unless the mode is 0 or 1 or the list is 10 or 11.
	 */
	private int menuMode;
	/**
	 * Row picked in list 40. It is reselected when list 40 is refilled and reset to 0 when list 37
	 * is built.
	 */
	private int pendingCommand;
	/**
	 * Row picked in list 72 before screen 71 opens.
	 */
	private int pendingSelection;
	
	/**
	 * True when the scene is under 1000 pixels tall. It selects background frame 6501 and applies
	 * scaleX and scaleY to all map coordinates.
	 */
	boolean smallScreen;
	/**
	 * Null means render has to load and scale the map again and recompute every region rectangle.
	 */
	Sprite backgroundImage;
	/** flag drawn over finished regions. */
	public Sprite flagImage;
	Animation chevronImage;
	
	boolean needsRebuild;
	/**
	 * When set at onEnter, root list 0 is refilled and the uniform panel opened; it is then
	 * cleared.
	 */
	boolean resumeFlag;
	
	/**
	 * Built once per entry. Setting it to null lets buildUnitGrid rebuild it, which upgradeUnit
	 * does after changing counts.
	 */
	ScrollPanel unitGrid;
	/** the player's shield, left of the side panel; tapping it opens the uniform panel. */
	ShieldPanel shieldPanel;
	
	/**
	 * onTick subtracts 100 per tick and opens game screen 2 when it reaches zero or below. The
	 * usual 150 runs two ticks: 150 becomes 50, then -50, and the screen opens.
	 */
	private int transitionDelay;
	/**
	 * Dropped when lists 0, 11 and 37 are filled and on collectGarbage.
	 */
	private Sprite cachedPanel;
	
	/**
	 * Kept in a field so the dialog's positive-button listener can read the text typed into the
	 * field created in editTitle.
	 */
	EditText titleField;

	/** <b>returns</b> the left edge of the panel on the right side of main menu screen. */
	private int getPanelX() {
		// The panel is flush with the right edge of the scene.
		return getSceneWidth()-getPanelWidth();
	}
	
	private int getPanelWidth() {
		// The cast applies before the division, so the diagonal is truncated first. For example,
		// 5.5 inches gives 5, and 5/3 gives 1, so the width is four times toPixels(1) plus the row
		// height.
		return (GameController.toPixels((int) MainApplication.getInstance().getScreenDiagonalInches() / 3)+getRowHeight())*4;
	}
	
	/** <b>returns</b> the row height to use within the grid of unit portraits part of main menu display. */
	private int getRowHeight() {
		int h = GameController.tileSize;
		// Seven rows fill the scene height; a 700-pixel scene gives rows of 100 pixels.
		h = getSceneHeight()/7;
		return h;
	}
	/** game screen that represents main menu screen, between levels. */
	public MenuScreen2(GameController main) {
		super(main, 1);
		// A speed of 0 is treated as unset and replaced with 10.
		if (this.game.speedSetting == 0) {
			this.game.speedSetting = 10;
		}
		backgroundColor = 0x968C84;
	}
	
	/**
	 * Restores the unscaled coordinates. render scales the arrays in place, so calling this first
	 * keeps a second scaling from compounding on values that were already scaled.
	 */
	private void resetPositions() {
		for (int i = 0; i < 8; i++) {
			regionX[i] = baseRegionX[i];
			regionY[i] = baseRegionY[i];
			regionWidth[i] = baseRegionWidth[i];
			regionHeight[i] = baseRegionHeight[i];
			flagX[i] = baseFlagX[i];
			flagY[i] = baseFlagY[i];
			supply[i] = baseSupply[i];
			time[i] = baseTime[i];
		}
	}
	
	@Override
	public final void onTick() {
		super.onTick();
		// The timeout counts down 30 per tick and reloads to 5000 once it is used up, so it keeps
		// cycling.
		if (timeoutMillis > 0L) {
			timeoutMillis -= 30L;
		} else {
			timeoutMillis = 5000L;
		}
		// Nothing below runs before onEnter has finished or while the screen is paused.
		if (paused == false && ready == true) {
			
			// While a transition is pending, list handling and timers are skipped.
			if (transitionDelay > 0) {
				transitionDelay -= 100;
				if (transitionDelay <= 0) {
					// Screen changes run on the Android UI thread; a failure there is printed and
					// does not reach the game loop.
					MainApplication.getInstance().runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							try {
								MainApplication.getInstance().showScreen(2);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
					itemStack.removeAllElements();
				}
			} else {
				if (currentItem != null) {
					currentItem.getType();
				}
				if (overlayActive) {
					overlayItem.getType();
				}
				// Cleared on every tick, so nothing left in itemStack lasts past one tick.
				itemStack.removeAllElements();
				// The timers only count down while a list is open.
				if (currentItem != null) {
					if (fadeTimer > 0) {
						fadeTimer -= 30;
					}
					if (levyTimer > 0) {
						levyTimer -= 30;
					}
					
					// A message queued while the overlay was up is shown here once the overlay is gone.
					// It is cleared first, so it runs only once.
					if (overlayActive == false && queuedMessage >= 0) {
						overlayActive = false;
						int code = queuedMessage;
						queuedMessage = -1;
						showTutorialMessage(code);
					}
				}
			}
		}
	}

	@Override
	public final void onSelect(int sender, int index, int keyCode) {
		// While an overlay list is up, every pick goes to handleAction; onSelect only serves
		// currentItem.
		if (overlayActive) {
			handleAction(sender, index, keyCode);
		} else {
			// currentItem must be non-null on this path.
			int id = currentItem.getSelectedIndex();
			if (index == 0) {
				// Key codes 61 and 79 open help text screens, so a pick aimed at them stores the
				// topic strings instead of going through handleKey.
				if (keyCode != 61 && keyCode != 79) {
					// Key 54 asks for confirmation first. On OK (button 0) the dialog is popped
					// before upgradeUnit runs, and upgradeTarget is already set from the row
					// picked in list 51.
					if (keyCode == 54) {
						this.game.upgradeTarget = this.game.upgradeTargets[getList(51).getSelectedIndex()];
						Dialog2 dialog = new Dialog2(this, "Upgrade Unit", "Do you want to upgrade?", "OK", "Cancel");
						dialog.setListener(new Dialog2.DialogListener() {
							@Override
							public final void onButtonClicked(int which) {
								if (which == 0) {
									popPopup(null);
									upgradeUnit();
								}
							}

							@Override
							public final void onDismiss() { }
						});
						pushPopup(dialog);
					} else {
						// A list 51 pick also records its upgrade target, unless it targets screen
						// 40.
						if (sender == 51) {
							if (keyCode != 40) {
								this.game.upgradeTarget = this.game.upgradeTargets[getList(51).getSelectedIndex()];
							}
						} else if (sender == 33) {
							tutorialShown = true;
						}
						handleKey(keyCode);
					}
				} else {
					// help topic picked: remember which strings to show
					helpTitleId = playerState.helpTitleIds.get(id);
					helpTextId = playerState.helpTextIds.get(id);
					helpIndex = id;
					openOverlay(keyCode);
				}
			} else {
				// For any index other than 0, the action depends on which list sent the pick.
				int selected = currentItem.getSelectedIndex();
				switch (sender) {
				case 7: {
					// In options list 7, row 2 leads to the tutorial reset screen 81 and row 3
					// opens the clear-data confirmation as overlay 8.
					if (selected == 2) {
						handleKey(81);
						break;
					}
					if (selected == 3) {
						openOverlay(8);
					}
					break;
				}
				case 33:
				case 66:
				case 67:
				case 68: {
					// These lists reset the chosen region to 0 and go back to the root screen.
					this.game.selectedIndex = 0;
					handleKey(0);
					break;
				}
				case 35: {
					// Reads the entry below the top before removing the top, so at least two
					// entries are needed. For a stack [0, 37, 35], previous is 37 and the stack
					// becomes [0, 37].
					int previous = keyStack.get(keyStack.getSize() - 2);
					keyStack.removeAt(keyStack.getSize() - 1);
					handleKey(previous);
					break;
				}
				case 40: {
					// Kept so that list 40 can reselect this row when it is refilled.
					pendingCommand = currentItem.getSelectedIndex();
					this.forgetKey(51);
					handleKey(51);
					break;
				}
				case 43: {
					// Row 3 of list 43 quits the app.
					if (currentItem.getSelectedIndex() == 3) {
						MainApplication.getInstance().exitGame();
					}
					break;
				}
				case 46: {
					int choice = currentItem.getSelectedIndex();
					boolean tutorial = false, campaign = false, bonus = false;
					// Row layouts differ by case. Region 0 before its first mission shows heading
					// 0, tutorial rows 1 to 3, heading 4 and campaign rows 5 to 7, so rows 5 to 7
					// become campaign choices 1 to 3. Otherwise it shows heading 0, campaign rows
					// 1 to 3, heading 4 and bonus rows 5 and up.
					if (this.game.selectedIndex == 0) {
						if (this.game.progressFlags[this.game.selectedIndex*3+0] == false) {
							if (choice <= 4) {
								tutorial = true;
							} else {
								choice -= 4;
								campaign = true;
							}
						} else {
							if (choice <= 4) {
								campaign = true;
							} else {
								bonus = true;
							}
						}
					} else {
						if (choice <= 4) {
							campaign = true;
						} else {
							bonus = true;
						}
					}
					
					// Tutorials start straight away with no briefing. Row 2 gives mission 1,
					// string 278, map 5801 and scrollX 5701. missionFlag -1 means no campaign flag
					// is recorded.
					if (tutorial) {
						int mission = choice - 1;
						this.game.lastMessage = this.game.getString(mission + 277);
						this.game.missionFlag = -1;
						this.game.missionMapId = mission + 5800;
						this.game.scrollX = mission + 5700;
						fadeTimer = 2000;
						this.game.scrollY = 0;
						transitionDelay = 150;
						break;
					}
					// Campaign missions are indexed as region*3+mission. For region 2, row 2 gives
					// mission 1, flag 7, map 5407, scrollX 5307 and title string 305. Screen 73
					// then shows the briefing built from scrollX.
					if (campaign) {
						int mission = choice - 1;
						this.game.lastMessage = this.game.getString(mission + 282 + this.game.selectedIndex*11);
						this.game.missionFlag = this.game.selectedIndex*3 + mission;
						this.game.missionMapId = this.game.selectedIndex*3 + 5400 + mission;
						this.game.scrollX = mission + (this.game.selectedIndex*3 + 5300);
						this.game.scrollY = 0;
						handleKey(73);
						break;
					}
					// Bonus rows start at 5, so row 5 is bonus mission 0. For region 1 that means
					// string 296, map 5603 and scrollX 5503. scrollY 3 marks the bonus path, where
					// the others set 0.
					if (bonus) {
						int mission = choice - 5;
						this.game.lastMessage = this.game.getString(mission + 285 + this.game.selectedIndex*11);
						this.game.missionFlag = -1;
						this.game.missionMapId = this.game.selectedIndex*3 + 5600 + mission;
						this.game.scrollX = mission + (this.game.selectedIndex*3 + 5500);
						this.game.scrollY = 3;
						handleKey(73);
					}
					break;
				}
				case 49: {
					transitionDelay = 150;
					break;
				}
				// unit reassignment
				case 51: {
					if (getList(51).getSelectedIndex() >= 0) {
						byte type = selectedUnit.kind;
						if (this.playerState.getCount(type, 1) <= 0) {
							openOverlay(55);
							break;
						}
						openOverlay(56);
					}
					break;
				}
				case 52: {
					// The purchase screen always opens at quantity 1 paid with resource 1. Its
					// fill moves the payment on if that would equal the item being bought.
					ScrollList list = loadItem(53);
					list.quantity = 1;
					list.paidResource = 1;
					showItem(53, list);
					break;
				}
				case 70: {
					// Region 0 goes to list 37 and the other regions go to list 20.
					if (this.game.selectedIndex == 0) {
						handleKey(37);
						break;
					}
					handleKey(20);
					break;
				}
				case 72: {
					// The last row opens screen 48, rows before the last two open 71, and the
					// second-to-last row does nothing.
					if (id == this.currentItem.getItemCount()-1) {
						handleKey(48);
						break;
					}
					if (id < this.currentItem.getItemCount()-2) {
						this.pendingSelection = id;
						handleKey(71);
					}
					break;
				}
				case 73: {
					// Starting a mission from the briefing sets the same timers as a tutorial
					// start.
					fadeTimer = 2000;
					transitionDelay = 150;
					break;
				}
				case 81: {
					// Row 1 confirms the reset: the tutorial save is deleted and reloaded, the
					// pending flag is cleared and the options list comes back with message 683.
					if (selected == 1) {
						SaveFiles.deleteFile(GameController.storageDir, "tutorial.sav");
						this.game.loadTutorial();
						this.game.tutorialPending = false;
						handleKey(7);
						showTutorialMessage(683);
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onEnter() {
		super.onEnter();
		MainApplication.getInstance().showBanner();
		// Registers this screen with the game so other code can reach the live menu;
		// collectGarbage clears it again.
		this.game.menuScreen = this;
		getSceneWidth();
		getSceneHeight();
		this.game.loadUnits();
		// Puts the map coordinates back to their unscaled values before render rescales them.
		resetPositions();
		pendingItemIndex = 0;
		this.game.menuActive = true;
		getSceneWidth();
		getSceneHeight();
		this.game.initFonts();
		try {
			// Clears any leftover list state so onTick, onSelect and the pointer handlers start
			// with nothing open.
			transitionDelay = 0;
			overlayItem = null;
			overlayActive = false;
			currentItem = null;
			this.game.loadTutorial();
			// The menu definitions from resource 5005 are loaded only once per instance; later
			// entries reuse them.
			if (!menuInitialized) {
				initMenu(5005);
				menuInitialized = true;
			}
			// Each shared sprite is loaded only when null. After collectGarbage some are null and
			// get reloaded here, while the others stay cached in game.
			if (this.game.imageC == null) {
				this.game.imageC = Sprite.loadFrame(this.game.fileStore, 5014);
				this.game.imageC.setScale(GameController.scale, GameController.scale);
			}
			if (this.game.imageD == null) {
				this.game.imageD = Sprite.loadFrame(this.game.fileStore, 5050);
				this.game.imageD.setScale(GameController.scale, GameController.scale);
			}
			if (this.game.imageE == null) {
				this.game.imageE = Sprite.loadFrame(this.game.fileStore, 5050);
				this.game.imageE.setScale(GameController.scale, GameController.scale);
			}
			if (this.game.imageF == null) {
				this.game.imageF = Sprite.loadFrame(this.game.fileStore, 5042);
				this.game.imageF.setScale(GameController.scale, GameController.scale);
			}
			if (this.game.buttonSpriteA == null) {
				Sprite sprite = Sprite.loadFrame(this.game.fileStore, 5032);
				// The resource strip is scaled to six equal square frames that fit the panel less
				// two margins. A 600-pixel panel with 4-pixel margins gives (600-8)/6 = 98, so the
				// strip becomes 588 by 98.
				int size = (getPanelWidth() - GameController.toPixels(2.0F) * 2) / 6;
				sprite.setScaleToSize(size * 6, size);
				this.game.buttonSpriteA = new Animation(sprite, 52, 52);
			}
			if (this.game.buttonSpriteB == null) {
				Sprite sprite = Sprite.loadFrame(this.game.fileStore, 5049);
				this.game.buttonSpriteB = new Animation(sprite, 64, 72);
			}
			if (this.game.buttonSpriteC == null) {
				Sprite sprite = Sprite.loadFrame(this.game.fileStore, 5036);
				this.game.buttonSpriteC = new Animation(sprite, 52, 52);
			}
			if (this.game.buttonSpriteD == null) {
				Sprite sprite = Sprite.loadFrame(this.game.fileStore, 5052);
				this.game.buttonSpriteD = new Animation(sprite, 52, 52);
			}
			if (this.game.buttonSpriteE == null) {
				Sprite sprite = Sprite.loadFrame(this.game.fileStore, 5037);
				this.game.buttonSpriteE = new Animation(sprite, 52, 52);
			}
			needsRebuild = false;
			// A new selector is built on every entry, so its counts are read again from whatever
			// initialize loads.
			playerState = new UnitSelector(this.game, 0);
			playerState.initialize(null, 0, null, this);
			if (resumeFlag) {
				onItemChanged(0);
			}
			if (focusIndex != 10) {
				// drop every screen above the one to return to
				boolean found = false;
				// Removes every entry after the first match of focusIndex. i-- keeps the loop
				// from skipping the entry that slides into place. If focusIndex is not in the
				// stack, nothing is removed. The value 10 keeps the whole stack.
				for (int i = 0; i < keyStack.getSize(); i++) {
					int screen = keyStack.get(i);
					if (found) {
						keyStack.removeAt(i);
						i--;
					} else if (screen == focusIndex) {
						found = true;
					}
				}
			}
			helpIndex = -1;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Always opens the root screen after setup.
		handleKey(0);
		if (resumeFlag) {
			resumeFlag = false;
			showUniformPanel();
		}
		// From here on, onTick, drawing and pointer handling are active.
		ready = true;
		this.game.clearUnitImages();
		int left = getPanelX();
		int width = getPanelWidth();
		LinearLayout2 bar = new LinearLayout2(1);
		// The frame width is used for both sides, so the icons are square.
		int iconHeight = (int) this.game.buttonSpriteA.getFrameWidth();
		int iconWidth = (int) this.game.buttonSpriteA.getFrameWidth();
		// Splits the leftover width over the five gaps between six icons: 600 - 6*98 = 12, so the
		// spacing is 2.
		int spacing = (width - iconWidth * 6) / 5;
		bar.setSize(width, iconHeight);
		bar.setOffset(left, 0);
		bar.spacingX = spacing;
		bar.setFillColor(-7575468);
		addChild(bar);
		bar.setListener(new Widget.WidgetListener() {
			@Override
			public final void onPressed(Widget sender) {
				showMessage("These collectibles can be used to upgrade your units from one type to another.");
			}
		});
		// One icon per resource slot 0 to 5, each badged with its current count from playerState.
		for (int i = 0; i < 6; i++) {
			ImageView icon = new ImageView(null, this.game.buttonSpriteA, i);
			icon.setSize(iconWidth, iconHeight);
			bar.addChild(createCountBadge(icon, playerState.getSlotCount(i), this.game.labelFont));
		}
		// The unit grid starts just below the resource bar.
		panelTop = GameController.toPixels(4.0F) + iconHeight + 0;
		gridX = left;
		// Must come after panelTop, gridX and playerState are set, because the grid reads all
		// three.
		buildUnitGrid();
		String[] labels = {"HELP", "OPTIONS"};
		// The ids pair with labels by position and match the values buttonListener checks.
		int[] ids = {2, 1};
		Sprite normal = GameController.getInstance().getImage("button0.png");
		Sprite pressed = GameController.getInstance().getImage("button1.png");
		// The two buttons share the panel width and sit at the bottom of the scene, in the
		// toPixels(38) strip that buildUnitGrid leaves free.
		int buttonWidth = getPanelWidth() / labels.length;
		int buttonHeight = GameController.toPixels(38.0F) - 1;
		int x = getPanelX();
		int y = getSceneHeight() - buttonHeight + 1;
		for (int i = 0; i < labels.length; i++) {
			TextView2 button = new TextView2(buttonListener, labels[i], normal, pressed);
			button.color = -10532537;
			button.font = this.game.brownFont;
			button.setValue(ids[i]);
			button.setSize(buttonWidth, buttonHeight);
			button.setOffset(x, y);
			if (i == 0) {
				button.fitToSize();
			}
			addChild(button);
			x += buttonWidth;
		}
		ShieldPanel shield = new ShieldPanel(GameController.toPixels(100.0F), this.game.maxRank, this.game.uniformBackgroundType,
				this.game.uniformBackgroundColor, this.game.uniformSymbolType, this.game.uniformSymbolColor, true, panelListener);
		// The shield sits at the top, touching the left edge of the panel.
		shield.setOffset(getPanelX() - shield.getWidth(), 0);
		addChild(shield);
		shieldPanel = shield;
		System.gc();
		// A player with no name is asked for one at once.
		if (this.game.isNameBlank()) {
			editTitle();
		}
		// The counter starts at 0, so the ad appears when it is 2 on entry: on the third entry,
		// then on every second entry after that, since it resets to 0 and is raised straight
		// after.
		if (showCount > 1 && !GameController.isFullVersion() && showCount == 2) {
			MainApplication.getInstance().showInterstitial();
			showCount = 0;
		}
		showCount++;
		MainApplication.getInstance().showBanner();
	}

	@Override
	public final void collectGarbage() {
		// The banner is hidden on the UI thread and any failure is ignored.
		MainApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					MainApplication.getInstance().hideBanner();
				} catch (Throwable t) { }
			}
		});
		this.game.clearImages();
		this.game.stringCache = null;
		shieldPanel = null;
		this.game.menuScreen = null;
		// Saves tutorial progress before the screen is torn down.
		this.game.saveTutorial();
		cachedPanel = null;
		if (backgroundImage != null) {
			// flagImage and chevronImage are dropped together with the background because render
			// reloads all three whenever backgroundImage is null.
			backgroundImage.getBitmap().recycle();
			backgroundImage = null;
			flagImage = null;
			chevronImage = null;
		}
		this.game.clearAllImages();
		if (playerState != null) {
			// Counts are saved before the selector is dropped; onEnter builds a new one.
			playerState.save();
			playerState = null;
		}
		
		// buttonSpriteA and buttonSpriteE stay cached; onEnter() reloads only the sprites that are
		// null.
		this.game.buttonSpriteD = null;
		this.game.buttonSpriteB = null;
		this.game.buttonSpriteC = null;
		unitList.removeAllElements();
		// Deactivates the menu before the grid reference is dropped and the parent's cleanup runs
		// last.
		this.deactivateMenu();
		unitGrid = null;
		this.game.stopAudio();
		super.collectGarbage();
		System.gc();
	}
	
	@Override
	public final void onPause() {
		// Audio stops only on the first pause. onTick does its work only while paused is false.
		if (!paused) {
			// Audio stops only on the first pause; onTick does nothing while paused.
			this.game.stopAudio();
			paused = true;
		}
		super.onPause();
	}
	
	@Override
	public final void onResume() {
		// Anything queued in itemStack during the pause is dropped before ticking starts again.
		itemStack.removeAllElements();
		paused = false;
		super.onResume();
	}
	
	@Override
	public final void renderContent(Painter painter) {
		super.renderContent(painter);
		// Nothing is drawn until the parent reports the screen is initialized.
		if (initialized) {
			painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
			// A null background means the first frame or the first frame after collectGarbage. The
			// map and all derived coordinates are rebuilt here.
			if (backgroundImage == null) {
				smallScreen = false;
				if (getSceneHeight() < 1000) {
					smallScreen = true;
				}
				resetPositions();
				int panelWidth = getPanelWidth();
				// The map fills the scene less the side panel and one pixel.
				int mapWidth = getSceneWidth() - 1 - panelWidth;
				if (smallScreen) {
					backgroundImage = this.game.fileStore.loadFrame(6501);
				} else {
					backgroundImage = this.game.fileStore.loadFrame(6500);
				}
				backgroundImage.setScaleToSize(mapWidth, getSceneHeight());
				String[] names = {"Carrone", "Merovin", "Marsur", "Bordavia", "Sangsoleil", "Aguilleon", "Hunewold",
						"Rukiev", "", "", "", "", ""};
				float scaleX;
				// The base coordinates fit the large frame, so the small frame also needs the
				// fixed factors. With a background scale of 1.5 on the large frame, region 0's x
				// of 430 becomes 645.
				if (smallScreen) {
					scaleX = this.scaleX;
				} else {
					scaleX = 1.0F;
				}
				float scaleY;
				if (smallScreen) {
					scaleY = this.scaleY;
				} else {
					scaleY = 1.0F;
				}
				// Only rectangles and flag positions are scaled; supply and time keep the values
				// copied by resetPositions.
				for (int i = 0; i < 8; i++) {
					regionNames[i] = names[i];
					regionX[i] = (int) (regionX[i] * backgroundImage.getScaleX() * scaleX);
					regionY[i] = (int) (regionY[i] * backgroundImage.getScaleY() * scaleY);
					regionWidth[i] = (int) (regionWidth[i] * backgroundImage.getScaleX() * scaleX);
					regionHeight[i] = (int) (regionHeight[i] * backgroundImage.getScaleY() * scaleY);
					flagX[i] = (int) (flagX[i] * backgroundImage.getScaleX() * scaleX);
					flagY[i] = (int) (flagY[i] * backgroundImage.getScaleY() * scaleY);
				}
				flagImage = Sprite.loadFrame(this.game.fileStore, 6515);
				// The flag is scaled to 0.6 of a tile wide; a 64-pixel tile gives a flag 38.4
				// pixels wide.
				float scale = 0.6F * GameController.tileSize / flagImage.getWidth();
				flagImage.setScale(scale, scale);
				Sprite chevrons = Sprite.loadFrame(this.game.fileStore, 6522);
				chevronImage = new Animation(chevrons, 10, 10);
			}
			painter.setClipRect(0.0F, 0.0F, getSceneWidth(), getSceneHeight());
			painter.drawBitmapAligned(backgroundImage, 0.0F, 0.0F, 0);
			// label offsets per region, in unscaled map pixels
			int[] offsetY = {14, 20, 3, 10, 6, 10, 25, 20, 0};
			int[] offsetX = {-4, -4, 14, 20, 10, 0, 0, -40, 0};
			float shadow = MainApplication.dipToPx(0.5F);
			for (int i = 0; i < 8; i++) {
				// Labels are centred on the region and nudged by offsets scaled by the background
				// alone. On the large frame at scale 1, region 0's label sits at (430+134-4,
				// 400+148+14) = (560, 562).
				int x = regionX[i] + regionWidth[i] / 2 + (int) (offsetX[i] * backgroundImage.getScaleX());
				int y = regionY[i] + regionHeight[i] / 2 + (int) (offsetY[i] * backgroundImage.getScaleY());
				// The selected region is drawn once in the title font. Other regions get a second
				// pass half a dip lower right, in one colour pair when unlocked and another when
				// locked.
				if (i != this.game.selectedIndex) {
					if (isUnlocked(i)) {
						this.game.labelFont.setColor(-12574720);
						this.game.labelFont.drawText(painter, regionNames[i], x, y, 3);
						this.game.labelFont.setColor(-8380384);
						this.game.labelFont.drawText(painter, regionNames[i], x + shadow, y + shadow, 3);
					} else {
						this.game.labelFont.setColor(-14671840);
						this.game.labelFont.drawText(painter, regionNames[i], x, y, 3);
						this.game.labelFont.setColor(-12566464);
						this.game.labelFont.drawText(painter, regionNames[i], x + shadow, y + shadow, 3);
					}
				} else {
					this.game.titleFont.setColor(-16711936);
					this.game.titleFont.drawText(painter, regionNames[this.game.selectedIndex], x, y, 3);
				}
			}
			for (int i = 0; i < 8; i++) {
				// A flag marks a region whose third mission is finished. The MISSION_1024_ID entry
				// of imageLoaded puts a flag on every region, and it also lifts the mission locks
				// in list 46.
				if (this.game.progressFlags[i * 3 + 2] || this.game.imageLoaded[GameController.MISSION_1024_ID]) {
					painter.drawBitmapAligned(flagImage, flagX[i], flagY[i] - flagImage.getHeight(), 0);
				}
			}
			render(painter);
			// Lists are drawn only after onEnter has finished and while one is open.
			if (ready && (currentItem != null || overlayItem != null)) {
				super.drawLists(painter);
				// The unit list gets a header showing units owned over the total from count modes
				// 2 and 4. Counts of 3 and 5 give "3/5", right-aligned five pixels in from the row
				// edge.
				if (currentItem != null && currentItem.getType() == 51) {
					scratchPosition.x = currentItem.computeAnchorX();
					scratchPosition.y = currentItem.computeAnchorY();
					painter.setClipRect(0.0F, 0.0F, getSceneWidth(), getSceneHeight());
					int top = currentItem.getTitleHeight() + currentItem.getFrameInset();
					byte kind = selectedUnit.kind;
					Animation sprite = this.game.getUnitSprite(1);
					int x = scratchPosition.x + GameController.toPixels(18.0F) - (int) sprite.getFrameWidth() / 2;
					sprite.getFrameWidth();
					if (kind == 8) {
						GameController.toPixels(3.0F);
					}
					float left = x;
					int textX = (int) (sprite.getFrameWidth() + GameController.toPixels(10.0F) + left);
					int textY = top + scratchPosition.y - this.game.titleFont.getLineHeight();
					this.game.titleFont.drawText(painter, "Unit info", textX, textY);
					int max = playerState.getCount(kind, 2) + playerState.getCount(kind, 4);
					int count = playerState.getCount(kind, 1);
					textBuffer.delete(0, textBuffer.length());
					textBuffer.append(count);
					textBuffer.append('/');
					textBuffer.append(max);
					int countX = scratchPosition.x + currentItem.getRowWidth() - this.game.titleFont.measureWidth(textBuffer.toString()) - 5;
					this.game.titleFont.drawText(painter, textBuffer.toString(), countX, textY);
				}
			}
			// Popups are drawn last so they cover the map and the lists.
			drawPopup(painter);
		}
	}
	
	/** draws background *only* behind current item. */
	@Override
	public final void drawBackground(Painter painter, boolean opaque) {
		// Draws nothing before onEnter has finished.
		if (ready == false) return;
		ScrollList list = currentItem;
		if (list == null) {
			super.drawBackground(painter, opaque);
		} else {
			int id = list.getType();
			// Every list except 10 and 11 blacks out the whole screen, unless the last fill set
			// menuMode to 0 or 1 (root list 0 and list 37).
			if (id != 10 && id != 11 && this.menuMode != 0 && this.menuMode != 1) {
				painter.setColor(0);
				painter.fillViewport(GameController.screenWidth, GameController.screenHeight);
			}
			// When the chosen region's third mission is done, string 148 is drawn near the bottom
			// centre under its mission list.
			if (id == 46 && overlayActive == false && this.game.progressFlags[this.game.selectedIndex*3+2]) {
				painter.setColor(16777215);
				this.game.titleFont.drawText(painter, this.game.getString(148), painter.getWidth()/2, painter.getHeight()-this.game.titleFont.getLineHeight()-3, 17);
			}
		}
	}
	
	/** <b>returns</b> the icon wrapped together with a count label in its lower right corner. */
	private static Widget createCountBadge(ImageView icon, int count, TextWrapper font) {
		LinearLayout2 badge = new LinearLayout2(0);
		// The badge has the same size as the icon it holds.
		badge.setSize(icon.getWidth(), icon.getHeight());
		badge.addChild(icon);
		TextView2 label = new TextView2("" + count, font);
		int pad = GameController.toPixels(3.0F);
		label.setMargins(pad, 0, pad, 0);
		label.setFillColor(Integer.MIN_VALUE);
		label.resizeToText();
		// Puts the label in the badge's bottom-right corner after resizeToText has given it its
		// final size.
		label.setOffset(badge.getWidth() - label.getWidth(), badge.getHeight() - label.getHeight());
		badge.addChild(label);
		return badge;
	}
	
	/** builds the grid of unit portraits on the right side of main menu. */
	private void buildUnitGrid() {
		int gridX = this.gridX;
		int panelTop = this.panelTop;
		int width = getPanelWidth();
		// The grid fills the space between the resource bar and the button strip of toPixels(38).
		int height = getContentHeight() - panelTop - GameController.toPixels(38.0F);
		// Runs only when no grid exists; callers null unitGrid to force a rebuild.
		if (unitGrid == null) {
			Vector<Unit> units = this.game.commanders;
			ScrollPanel grid = new ScrollPanel();
			grid.setOffset(gridX, panelTop);
			grid.setSize(width, height);
			grid.setFillColor(-7575468);
			addChild(grid);
			unitGrid = grid;
			Vector<Unit> shown = new Vector<>(30);
			for (Unit unit : units) {
				// Kinds 17, 18 and 19 are left out of the grid.
				if (unit.kind != 17 && unit.kind != 19 && unit.kind != 18) {
					shown.add(unit);
				}
			}
			int rowHeight = getRowHeight();
			int columns = width / getRowHeight();
			// This is ceiling division: 23 units in 4 columns make 5 full rows plus a remainder of
			// 3, so 6 rows.
			int rows = shown.size() / columns;
			if (shown.size() % columns != 0) {
				rows++;
			}
			// The panel width is four times a value that includes the row height, so columns is at
			// least 4 when toPixels gives no negative value. A 600-pixel panel with 140-pixel
			// cells gives 4 columns and a spacing of (600-560)/3 = 13.
			int spacing = (width - getRowHeight() * columns) / (columns - 1);
			grid.spacing = spacing;
			// Centres tile-sized art inside the larger cell.
			int pad = (getRowHeight() - GameController.tileSize) / 2;
			for (int row = 0; row < rows; row++) {
				LinearLayout2 line = new LinearLayout2(1);
				line.setSize(width, rowHeight);
				line.spacingX = spacing;
				line.spacingY = spacing;
				grid.addChild(line);
				for (int column = 0; column < columns; column++) {
					int index = row * columns + column;
					if (index >= shown.size()) {
						break;
					}
					Unit unit = shown.elementAt(index);
					// Each build resets the grid flags on the shared commander objects; a unit
					// with a count of 0 is marked unavailable.
					unit.selectionState = 0;
					unit.visible = true;
					unit.unavailable = playerState.getCount(unit.kind, 1) == 0;
					// Each portrait gets its own Animation over the unit's sheet.
					Animation portrait = new Animation(unit.getAnimation().sheet);
					ImageView icon = new ImageView(unitClickListener, portrait, unit.getFrameIndex());
					icon.setData(unit);
					if (unit.unavailable) {
						icon.setFillColor(-12566464);
					} else {
						icon.setFillColor(-9195223);
					}
					icon.setMargins(pad, pad / 2, pad, pad);
					icon.setSize(getRowHeight(), getRowHeight());
					int count = playerState.getCount(unit.kind, 1);
					// Only units owned at least once get a count badge; the badge takes the icon's
					// offset.
					if (count > 0) {
						Widget badge = createCountBadge(icon, count, this.game.labelFont);
						badge.setOffset(icon.getOffsetX(), icon.getOffsetY());
						line.addChild(badge);
					} else {
						line.addChild(icon);
					}
				}
			}
		}
	}
	
	@Override
	public final void handleAction(int sender, int index, int keyCode) {
		// overlayItem must be non-null here, since onSelect only calls this while an overlay is
		// active.
		int selected = overlayItem.getSelectedIndex();
		if (index == 0) {
			openOverlay(keyCode);
		} else if (index == 1) {
			
			if (sender == 6) {
				// In the sound list, row 2 stores 0 and row 1 stores 1. Other rows change nothing.
				if (selected == 2) {
					this.game.byteBuffer[0] = 0;
					soundSetting = 0;
				} else if (selected == 1) {
					this.game.byteBuffer[0] = 1;
					soundSetting = 1;
				}
			} else if (sender != 36) {
				// Clearing player data deletes the saves and profile, reloads and saves the
				// defaults, and resets the selector before confirming.
				if (sender == 8) {
					GameController.deleteSaves();
					SaveFiles.deleteFile(GameController.storageDir, GameController.profileFileName);
					this.game.loadProgress();
					this.game.loadTutorial();
					this.game.saveProgress();
					playerState.resetCounts();
					playerState.initialize(null, 0, null, this);
					closeOverlay();
					super.showMessage("Player data has been cleared!");
				} else if (sender != 9) {
					// Row 1 of the reset screen goes back to the start of the tutorial.
					if (sender == 81) {
						SaveFiles.deleteFile(GameController.storageDir, "tutorial.sav");
						this.game.loadTutorial();
						showTutorialMessage(683);
					} else if (sender != 7 && sender != 8) {
						// Only the confirm row 3 of purchase list 53 buys anything. Its choice is
						// the row in shop list 52, where row 1 is a commander and rows 2 to 6 are
						// the five items for slots 1 to 5.
						if (sender != 35 && sender != 54 && sender == 53 && selected != 1 && selected == 3) {
							int choice = getList(52).getSelectedIndex();
							if (choice == 1) {
								// Purchases stop at 200 of a kind. With 199 owned and a quantity
								// of 2 the total would be 201, so message 52 is shown and nothing
								// is spent.
								if (this.playerState.unitCounts[0]+overlayItem.quantity > 200) {
									showMessage(new String(this.game.getString(52)));
									return;
								}
							} else if (this.playerState.slotCounts[choice-1]+overlayItem.quantity > 200) {
								showMessage(new String(this.game.getString(52)));
								return;
							}
							
							// quantity is the number chosen. A commander costs one each of
							// resources 1, 2 and 5. Any other item costs three of the resource in
							// paidResource and adds one to slotCounts[choice-1]. For example, a
							// quantity of 2 for choice 3 spends six of the paid resource and adds
							// 2 to slot 2.
							for (int i=0; i < overlayItem.quantity; i++) {
								if (choice == 1) {
									playerState.decrementSlot(1);
									playerState.decrementSlot(2);
									playerState.decrementSlot(5);
									playerState.addUnit(0, null, null);
								} else {
									playerState.decrementSlot(overlayItem.paidResource);
									playerState.decrementSlot(overlayItem.paidResource);
									playerState.decrementSlot(overlayItem.paidResource);
									playerState.slotCounts[choice-1]++;
								}
							}
							// Saves, then refills the shop so its enabled rows and the stats row
							// match the new counts.
							playerState.save();
							closeOverlay();
							onItemChanged(52);
							this.currentItem.selectItem(this.currentItem.findNextSelectable());
							return;
						}
					} else if (sender == 7 && selected == 2) {
						openOverlay(81);
					} else {
						// let the regular handler run on the overlay list
						ScrollList savedCurrent = currentItem;
						// The overlay is passed off as the current list with overlayActive off, so
						// onSelect handles the pick instead of routing it back here. If onSelect
						// kept that list current, the overlay state is put back; if it switched
						// lists, the new list stays.
						currentItem = overlayItem;
						overlayActive = false;
						onSelect(sender, index, keyCode);
						if (currentItem == overlayItem) {
							overlayActive = true;
							currentItem = savedCurrent;
						}
					}
				}
			}
		} else if (index == 4) {
			// Index 4 closes the overlay. Leaving list 57 brings back the banner that
			// onItemChanged hid.
			closeOverlay();
			if (sender == 57) {
				MainApplication.getInstance().showBanner();
			}
			// For list 57 a queued message is shown only when no tutorial is pending and a list is
			// open. From any other list it is shown whenever one is queued.
			if ((sender != 57 || !this.game.tutorialPending) && (sender != 57 || currentItem != null) && queuedMessage != -1) {
				overlayActive = false;
				int code = queuedMessage;
				queuedMessage = -1;
				showTutorialMessage(code);
			}
		}
	}

	/** fills the list that belongs to the given screen id. */
	@Override
	public final void onItemChanged(int index) {
		// The banner is hidden while list 57 is up; handleAction shows it again when that list is
		// left.
		if (index == 57) {
			MainApplication.getInstance().hideBanner();
		}
		// Every fill starts with no selected row and menuMode -1. The local binding is a template
		// that many branches change in place before attaching it.
		ScrollList list = loadItem(index);
		short[] binding = {0, 1, 0, -1};
		list.selectItem(-1);
		this.menuMode = -1;
		if (index == 10) {
			// Opening list 10 raises helpRequested and puts the sound options list 6 on top as an
			// overlay.
			helpRequested = true;
			openOverlay(6);
		} else if (index == 8) {
			// Row 3 of list 8 is disabled when the player's name is VARIUS, in any letter case.
			if (this.game.playerName.toUpperCase().equals("VARIUS")) {
				list.getItem(3).setEnabled(false);
			} else {
				list.getItem(3).setEnabled(true);
			}
		} else if (index == 11) {
			cachedPanel = null;
		} else if (index != 68) {
			if (index == 67) {
				// List 67 sets the player's name to VARIUS.
				this.game.playerName = "VARIUS";
			} else if (index == 69) {
				currentItem.clearItems();
				TextItem heading = new TextItem(this.game.brownFont, this.game.brownFont, this.game.brownFont);
				heading.addText(this.game.getString(648), 0, currentItem.getRowWidth());
				currentItem.addItem(heading);
				if (this.game.maxRank > 0) {
					TextItem block = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
					block.setBinding(spacerBinding);
					block.mode = 2;
					currentItem.addItem(block);
					TextItem item = new TextItem(0, this.game.titleFont, this.game.titleFont, this.game.titleFont, "Levies", currentItem.getWidth());
					item.mode = 2;
					currentItem.addItem(item);
					
					Vector listed = new Vector();
					// Lists one row per region that has a title, highest first, with its rewards.
					// A region is skipped once listed, and the loop ends when no unlockedB value
					// above 0 is left, saving playerState as it returns.
					while (true) {
						// pick the highest title not listed yet
						int rank = 0;
						int region = -1;
						for (int i = 0; i < 8; i++) {
							if (this.game.unlockedB[i] > rank && !GameController.containsInt(listed, i)) {
								rank = this.game.unlockedB[i];
								region = i;
							}
						}
						if (region == -1) {
							this.playerState.save();
							return;
						}
						// With maxRank 9, the first pass is turned into a rank-9 row with region
						// -1. The top region is not yet in listed, so the next pass picks it
						// again.
						if (listed.size() == 0 && this.game.maxRank == 9) {
							rank = 9;
							region = -1;
						}
						listed.addElement(new Integer(region));
						String s = GameController.getTitleHigh(rank) + " of " + this.game.getString(region + 264);
						item = new TextItem(0, this.game.brownFont, this.game.darkFont, this.game.plainFont, s, currentItem.getWidth());
						item.mode = 2;
						currentItem.addItem(item);
						
						int[] rewards = new int[30];
						int count = 0;
						// Rank 9 pays reward 8 only. Rank 8 adds a region-specific reward, ranks 6
						// to 8 another, and every rank but 9 then adds as many entries of reward 0
						// as its rank, capped at 5. Region 0 at rank 8 gives [7, 6, 0, 0, 0, 0,
						// 0].
						if (rank == 9) {
							count = 1;
							rewards[0] = 8;
						}
						
						if (rank == 8) {
							switch (region) {
								case 0: { rewards[count++] = 7; break; }
								case 1: { rewards[count++] = 25; break; }
								case 2: { rewards[count++] = 22; break; }
								case 3: { rewards[count++] = 21; break; }
								case 4: { rewards[count++] = 9; break; }
								case 5: { rewards[count++] = 20; break; }
								case 6: { rewards[count++] = 14; break; }
								default: break;
							}
						}
						
						if (rank >= 6 && rank != 9) {
							switch (region) {
								case 0: { rewards[count++] = 6; break; }
								case 1: { rewards[count++] = 13; break; }
								case 2: { rewards[count++] = 5; break; }
								case 3: { rewards[count++] = 11; break; }
								case 4: { rewards[count++] = 13; break; }
								case 5: { rewards[count++] = 16; break; }
								case 6: { rewards[count++] = 4; break; }
								default: break;
							}
						}
						
						if (rank != 9) {
							if (rank > 5) {
								rank = 5;
							}
							if (rank == 0) {
								rank = 1;
							}
							for (int i = 0; i < rank; i++) {
								rewards[count++] = 0;
							}
						}
						
						TextItem rewardRow = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
						rewardRow.mode = 0;
						// The rewards are centred 20 pixels apart. With a 200-pixel row and seven
						// rewards, x starts at 30.
						int x = currentItem.getRowWidth() / 2 - count * 10;
						for (int i = 0; i < count; i++) {
							rewardRow.addFrameItem(this.game.getUnitSprite(1), x, rewards[i]);
							x += 20;
							// Each time this list is filled, every reward shown adds one unit to
							// unitCounts.
							this.playerState.unitCounts[rewards[i]]++;
						}
						currentItem.addItem(rewardRow);
					}
				}
			} else if (index == 0) {
				helpRequested = false;
				busy = false;
				// Filling the root list clears the help and busy flags and keeps the map visible
				// through drawBackground.
				this.menuMode = 0;
				cachedPanel = null;
				GameController.resetState();
			} else if (index != 66 && index != 67) {
				if (index == 7) {
					list.clearItems();
					TextItem heading = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
					heading.mode = 2;
					heading.setBinding(binding);
					list.addItem(heading);
					
					TextItem block = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
					block.addText(this.game.getString(90), 0, list.getWidth());
					block.mode = 2;
					block.setBinding(binding);
					list.addItem(block);
					
					// The second paragraph, string 89, appears only when the previous screen was
					// this one.
					if (previousKey == 7) {
						block = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
						block.addText(this.game.getString(89), 0, list.getWidth());
						block.mode = 2;
						block.setBinding(binding);
						list.addItem(block);
					}
				} else if (index == 36) {
					TextItem item = list.getItem(2);
					// Row 2 of list 36 is enabled only after region 0's third mission is finished.
					if (this.game.progressFlags[2] == false) {
						item.setEnabled(false);
					} else {
						item.setEnabled(true);
					}
				} else if (index != 42) {
					if (index == 37) {
						this.menuMode = 1;
						cachedPanel = null;
						GameController.resetState();
						list.clearItems();
						TextItem play = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
						play.addText(this.game.getString(491), 0, list.getWidth());
						play.mode = 0;
						// Centres the label around x = 99; a label 60 pixels wide starts at 69.
						play.columnStarts[0] = (short) (99 - this.game.brownFont.measureWidth(this.game.getString(491)) / 2);
						list.addItem(play);
						// The play row leads to mission list 46. The units row is bound twice and
						// 20 is the last target set.
						binding[1] = 0;
						binding[2] = 46;
						play.setBinding(binding);
						TextItem units = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
						units.addText(this.game.getString(424), 0, list.getWidth());
						units.mode = 0;
						units.columnStarts[0] = (short) (99 - this.game.brownFont.measureWidth(this.game.getString(424)) / 2);
						list.addItem(units);
						binding[1] = 0;
						binding[2] = 40;
						units.setBinding(binding);
						pendingCommand = 0;
						binding[1] = 0;
						binding[2] = 20;
						units.setBinding(binding);
						TextItem block = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
						block.setBinding(spacerBinding);
						block.mode = 2;
						list.addItem(block);
						GameController.getTitleLow(this.game.maxRank);
						String name = GameController.capitalizeWords(this.game.playerName);
						TextItem nameItem = new TextItem(this.game.titleFont, this.game.darkFont, this.game.plainFont);
						nameItem.addText(name, 0, list.getWidth());
						nameItem.mode = 2;
						list.addItem(nameItem);
						
						// three best titles of finished regions
						int[] collectedRank = {-1, -1, -1}, collectedRegion = {0, 0, 0};
						
						// Three passes pick the three finished regions with the highest unlockedB,
						// each pass skipping earlier picks. With equal values the lower index
						// wins. A slot that stays at -1 means fewer regions are finished, and it
						// is not listed.
						for (short i = 0; i < 8; i++) {
							if (this.game.unlockedB[i] > collectedRank[0] && this.game.progressFlags[i*3+2]) {
								collectedRank[0] = this.game.unlockedB[i];
								collectedRegion[0] = i;
							}
						}
						
						for (short i = 0; i < 8; i++) {
							if (this.game.unlockedB[i] > collectedRank[1] && i != collectedRegion[0] && this.game.progressFlags[i*3+2]) {
								collectedRank[1] = this.game.unlockedB[i];
								collectedRegion[1] = i;
							}
						}
						
						for (short i = 0; i < 8; i++) {
							if (this.game.unlockedB[i] > collectedRank[2] && i != collectedRegion[0] && i != collectedRegion[1] && this.game.progressFlags[i*3+2]) {
								collectedRank[2] = this.game.unlockedB[i];
								collectedRegion[2] = i;
							}
						}
						
						for (int i = 0; i < collectedRank.length; i++) {
							if (collectedRank[i] >= 0) {
								String level = GameController.getTitleHigh(collectedRank[i]) + " of ";
								level += this.game.getString(collectedRegion[i] + 264);
								
								TextItem item = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
								item.addText(level, 0, list.getWidth());
								item.mode = 2;
								list.addItem(item);
							}
						}
						return;
					}
					if (index == 46) {
						list.clearItems();
						// Region titles are spaced 11 strings apart, starting at 281 for region 0.
						list.title = this.game.getString(this.game.selectedIndex*11 + 281);
						
						boolean firstDone = this.game.progressFlags[this.game.selectedIndex*3+0];
						// Only region 0 before its first mission gets the tutorial heading and
						// rows 1 to 3. This is the layout that case 46 in onSelect decodes.
						if (this.game.selectedIndex == 0 && !firstDone) {
							String line = this.game.getString(243);
							TextItem block = new TextItem(this.game.titleFont, this.game.titleFont, this.game.plainFont);
							block.setEnabled(false);
							block.addText(line, 0, list.getRowWidth());
							list.addItem(block);
							
							for (int i=0; i < 3; i++) {
								line = this.game.getString(i + 277);
								block = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
								block.addText(line, 0, list.getRowWidth());
								list.addItem(block);
								block.setBinding(binding);
							}
						}
						
						String line = this.game.getString(244);
						TextItem item = new TextItem(this.game.titleFont, this.game.titleFont, this.game.plainFont);
						item.addText(line, 0, list.getRowWidth());
						item.setEnabled(false);
						list.addItem(item);
						
						for (int i=0; i < 3; i++) {
							line = this.game.getString(i + 282 + this.game.selectedIndex*11);
							item = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
							item.addText(line, 0, list.getRowWidth());
							if (this.game.progressFlags[this.game.selectedIndex*3+i]) {
								// A finished mission gets a "Finished!" tag at toPixels(124).
								item.addTextAt("Finished!", GameController.toPixels(124.0F), list.getRowWidth(), true);
							}
							// a mission stays locked until the one before it is finished
							if (i > 0 && !this.game.imageLoaded[GameController.MISSION_1024_ID]
									&& !this.game.progressFlags[this.game.selectedIndex*3+i-1]) {
								item.setEnabled(false);
							}
							list.addItem(item);
							item.setBinding(binding);
						}
						
						// Other regions show the bonus section once their first mission is done.
						// Bonus mission i appears only after campaign mission i is finished.
						if (this.game.selectedIndex != 0 && (this.game.progressFlags[this.game.selectedIndex*3] || this.game.imageLoaded[GameController.MISSION_1024_ID])) {
							line = this.game.getString(242);
							item = new TextItem(this.game.titleFont, this.game.darkFont, this.game.plainFont);
							item.addText(line, 0, list.getRowWidth());
							list.addItem(item);
							
							for (int i=0; i < 3; i++) {
								if (this.game.progressFlags[this.game.selectedIndex*3+i] || this.game.imageLoaded[GameController.MISSION_1024_ID]) {
									line = this.game.getString(i + 285 + this.game.selectedIndex*11);
									item = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
									item.addText(line, 0, list.getRowWidth());
									list.addItem(item);
									item.setBinding(binding);
								}
							}
						}
						// Region 0 has a single bonus mission, string 285, shown after its third
						// mission.
						if (this.game.selectedIndex == 0 && this.game.progressFlags[2]) {
							line = this.game.getString(242);
							item = new TextItem(this.game.titleFont, this.game.darkFont, this.game.plainFont);
							item.addText(line, 0, list.getRowWidth());
							list.addItem(item);
							line = this.game.getString(285);
							item = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
							item.addText(line, 0, list.getRowWidth());
							list.addItem(item);
							item.setBinding(binding);
						}
						return;
					}
					if (index == 51) {
						Unit unit = this.selectedUnit;
						ScrollList upgrades = getList(51);
						this.playerState.showUnitDetails(upgrades, unit, this.game.commanders);
					} else if (index == 52) {
						list.clearItems();
						TextItem header = new TextItem(this.game.titleFont, this.game.darkFont, this.game.plainFont);
						header.addText("Item", 25, list.getRowWidth());
						header.addText("Cost", 95, list.getRowWidth());
						list.addItem(header);
						TextItem unitItem = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
						// A commander costs one each of slots 1, 2 and 5, so the row is enabled
						// only when all three are above zero.
						if (this.playerState.slotCounts[1] > 0 && this.playerState.slotCounts[2] > 0 && this.playerState.slotCounts[5] > 0) {
							binding[1] = 1;
							binding[2] = 0;
							unitItem.setBinding(binding);
						} else {
							unitItem.setEnabled(false);
							unitItem.lockedFont = this.game.darkFont;
						}
						unitItem.addFrameItem(this.game.getUnitSprite(0), 2, 0);
						unitItem.addText(this.game.getCommander(0).name, 20, list.getRowWidth());
						unitItem.addFrameItem(this.playerState.resourceIcons, 90, 1);
						unitItem.addFrameItem(this.playerState.resourceIcons, 106, 2);
						unitItem.addFrameItem(this.playerState.resourceIcons, 122, 5);
						list.addItem(unitItem);
						// Rows 2 to 6 show resource frames 1 to 5, matching slotCounts[choice-1]
						// in handleAction.
						String[] names = {"Armor", "Weapons", "Beasts", "Spirit", "Lore"};
						for (int i = 0; i < names.length; i++) {
							TextItem item = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont);
							item.addFrameItem(this.playerState.resourceIcons, 4, i + 1);
							item.addText(names[i], 20, list.getRowWidth());
							item.addText("any 3", 90, list.getRowWidth());
							binding[1] = 1;
							binding[2] = 0;
							item.setBinding(binding);
							list.addItem(item);
						}
						list.setBottomPanel(this.playerState.buildStatsRow(list));
					} else if (index == 40) {
						this.playerState.layoutUnits(list, this.game.commanders);
						// Restores the row picked before list 40 was left, since the fill cleared
						// the selection.
						list.selectItem(pendingCommand);
					} else if (index == 54) {
						TextItem item = list.getItem(3);
						item.releaseAll();
						String name = "x" + list.quantity;
						int numWidth = this.game.brownFont.measureWidth(name);
						int x = (list.getRowWidth() - numWidth) / 2;
						// A left arrow appears once the quantity is above 1. A right arrow appears
						// only when both the unit count and the upgrade resource would cover one
						// more.
						if (list.quantity > 1) {
							item.addItemAt(frameLeft, x - (int) frameLeft.getTotalWidth() - 3, true);
						}
						item.addTextAt(name, x, list.getWidth(), true);
						byte type = this.selectedUnit.kind;
						int resource = this.game.upgradeResources[currentItem.getSelectedIndex()];
						if (this.playerState.getCount(type, 1) >= list.quantity + 1 && this.playerState.slotCounts[resource] >= list.quantity + 1) {
							item.addItemAt(frameRight, numWidth + x + 3, true);
						}
					} else if (index == 78) {
						short[] a = {0, 0, 79, -1};
						list.clearItems();
						if (this.playerState == null) {
							this.playerState = new UnitSelector(this.game, 0);
						}
						playerState.helpTitleIds.clear();
						playerState.helpTextIds.clear();
						playerState.helpTitleIds.add(57);
						a[2] = 79;
						// Help topics come from strings 660 to 682. Only strings with a colon are
						// listed, titled by the capitalised text before it, so "hills: ..."
						// becomes "Hills". The help id lists are cleared and refilled on each
						// fill.
						for (int i = 660; i <= 682; i++) {
							TextItem item = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont, true);
							String s = this.game.getString(i);
							int colon = s.indexOf(':');
							if (colon != -1) {
								s = s.substring(0, colon);
								item.addText(GameController.capitalizeWords(s), 0, list.getRowWidth());
								list.addItem(item);
								item.setBinding(a);
								playerState.helpTitleIds.add(new Integer(57).intValue());
								playerState.helpTextIds.add(new Integer(i).intValue());
							}
						}
					} else if (index != 80) {
						if (index == 53) {
							// The choice uses the same row numbering as shop list 52. Row 1 of
							// this list shows the cost.
							int choice = getList(52).getSelectedIndex();
							TextItem item = list.getItem(1);
							item.releaseAll();
							int x = (list.getRowWidth() - 54) / 2;
							// A commander shows the fixed cost of resources 1, 2 and 5, and the
							// row is disabled because its payment can't be changed.
							if (choice == 1) {
								item.addFrameItemAt(this.playerState.resourceIcons, x, 1, true);
								item.addFrameItemAt(this.playerState.resourceIcons, x + 18, 2, true);
								x += 36;
								item.addFrameItemAt(this.playerState.resourceIcons, x, 5, true);
								item.setEnabled(false);
							} else {
								// the paid resource can't be the one being bought
								if (list.paidResource == choice - 1) {
									// Payment moves on when it matches the slot being bought,
									// wrapping from 6 to 0. Buying Lore (choice 6, slot 5) with
									// resource 5 selected moves payment to 0.
									list.paidResource++;
									if (list.paidResource == 6) {
										list.paidResource = 0;
									}
								}
								item.addItemAt(frameLeft, x - (int) frameLeft.getTotalWidth() - 3, true);
								item.addFrameItemAt(this.playerState.resourceIcons, x, list.paidResource, true);
								item.addFrameItemAt(this.playerState.resourceIcons, x + 18, list.paidResource, true);
								item.addFrameItemAt(this.playerState.resourceIcons, x + 36, list.paidResource, true);
								x += 54;
								item.addItemAt(frameRight, x, true);
								item.setEnabled(true);
							}
							
							item = list.getItem(3);
							item.releaseAll();
							String name = "x" + list.quantity;
							int numWidth = this.game.brownFont.measureWidth(name);
							x = (list.getRowWidth() - numWidth) / 2;
							if (list.quantity > 1) {
								item.addItemAt(frameLeft, x - (int) frameLeft.getTotalWidth() - 3, true);
							}
							if (choice == 1) {
								item.addFrameItemAt(this.game.getUnitSprite(0), x, 0, true);
							} else {
								item.addFrameItemAt(this.playerState.resourceIcons, x, choice - 1, true);
							}
							item.addTextAt(name, x + 18, list.getWidth(), true);
							
							boolean enabled = false;
							// The right arrow appears only if one more unit could be paid for. For
							// a commander that means quantity+1 of each of resources 1, 2 and
							// 5. Otherwise it means 3*(quantity+1) of the paid resource; for a
							// quantity of 2 that is 9.
							if (choice == 1 && this.playerState.slotCounts[1] >= list.quantity + 1 && this.playerState.slotCounts[2] >= list.quantity + 1
									&& this.playerState.slotCounts[5] >= list.quantity + 1 || choice != 1 && this.playerState.slotCounts[list.paidResource] >= list.quantity * 3 + 3) {
								x += 18;
								item.addItemAt(frameRight, numWidth + x + 3, true);
								enabled = true;
							}
							// The quantity row is disabled only when no more can be added and the
							// current quantity is not affordable. With 5 of the paid resource and
							// a quantity of 2, the next step needs 9 and the current one needs 6,
							// so it is disabled.
							if (enabled == false
									&& (choice != 1 || this.playerState.slotCounts[1] < list.quantity || this.playerState.slotCounts[2] < list.quantity || this.playerState.slotCounts[5] < list.quantity)
									&& (choice == 1 || this.playerState.slotCounts[list.paidResource] < list.quantity * 3)) {
								item.setEnabled(false);
							} else {
								item.setEnabled(true);
							}
						} else if (index == 63) {
							// The strings are the 27 from 165 to 191, all linked to screen 64.
							currentItem.clearItems();
							list.addItem(new TextItem(0, this.game.brownFont, this.game.brownFont, this.game.brownFont, this.game.getString(164), list.getRowWidth(), false));
							if (!lastTitle.equals(title)) {
								collectedIds.removeAllElements();
							}
							binding[1] = 0;
							binding[2] = 64;
							// Lists strings 165..191. Ids in collectedIds are drawn in the dark
							// font, and the set is emptied when title differs from lastTitle.
							for (int i = 0; i < 27; i++) {
								String s = new String(this.game.getString(i + 165));
								String label = GameController.capitalizeWords(s);
								TextItem item;
								if (!GameController.containsInt(collectedIds, i)) {
									item = new TextItem(2, this.game.brownFont, this.game.brownFont, this.game.brownFont, label, list.getRowWidth(), false);
								} else {
									item = new TextItem(2, this.game.darkFont, this.game.darkFont, this.game.darkFont, label, list.getRowWidth(), false);
								}
								item.setBinding(binding);
								list.addItem(item);
							}
						} else if (index != 49) {
							if (index == 20) {
								list.title = this.game.getString(this.game.selectedIndex*11 + 281);
								list.clearItems();
								String s = new String(this.game.getString(720));
								TextItem item = new TextItem(this.game.plainFont, this.game.plainFont, this.game.plainFont);
								// Centres string 720 and shifts it 7 pixels left.
								item.addTextAt(s, currentItem.getWidth() / 2 - this.game.plainFont.measureWidth(s) / 2 - 7, currentItem.getWidth(), true);
								list.addItem(item);
							} else if (index == 73) {
								list.clearItems();
								// The briefing is built from the mission at game.scrollX, which
								// case 46 in onSelect set.
								Level mission = new Level(this.game, this.game.scrollX);
								list.title = this.game.lastMessage;
								TextItem start = new TextItem(2, this.game.brownFont, this.game.darkFont, this.game.plainFont, "Start Mission", list.getRowWidth());
								start.setBinding(binding);
								list.addItem(start);
								TextItem typeItem = new TextItem(0, this.game.brownFont, this.game.darkFont, this.game.plainFont, "Mission Type: ", list.getWidth(), false);
								String typeName;
								switch (mission.type) {
									case 0:
										typeName = "Eliminate";
										break;
									case 1:
										typeName = "Capture";
										break;
									case 2:
										typeName = "Conquer";
										break;
									case 3:
										typeName = "Escape";
										break;
									default:
										typeName = "unknown";
										break;
								}
								int column = GameController.toPixels(110.0F);
								typeItem.addText(typeName, column, list.getWidth());
								list.addItem(typeItem);
								if (mission.turnsPerPlayer > 0) {
									TextItem item = new TextItem(0, this.game.brownFont, this.game.darkFont, this.game.plainFont, "Turn Limit: ", list.getRowWidth(), false);
									item.addText("" + mission.turnsPerPlayer, column, list.getRowWidth());
									list.addItem(item);
								}
								if (mission.deployPoints[0] > 0) {
									TextItem item = new TextItem(0, this.game.brownFont, this.game.darkFont, this.game.plainFont, "Points: ", list.getRowWidth(), false);
									item.addText("" + mission.deployPoints[0], column, list.getRowWidth());
									list.addItem(item);
								}
								list.addItem(new TextItem(0, this.game.brownFont, this.game.darkFont, this.game.plainFont, "Objective: ", list.getWidth(), false));
								TextItem objective = new TextItem(0, this.game.brownFont, this.game.darkFont, this.game.plainFont, "", list.getWidth(), false);
								objective.addText(this.game.getString(mission.objectiveIds[0]), 10, list.getRowWidth());
								list.addItem(objective);
								
								int choice = getList(46).getSelectedIndex();
								// Adds 4 when the region's third mission is done and the
								// MISSION_1024_ID flag is clear. In region 2, row 1 then becomes 5
								// and shows rewards; without that progress it stays 1 and shows
								// none. Region 0 subtracts 4 first.
								if (this.game.progressFlags[this.game.selectedIndex*3+2] && !this.game.imageLoaded[GameController.MISSION_1024_ID]) {
									choice += 4;
								}
								
								if ((this.game.selectedIndex == 0 ? choice - 4 : choice) >= 5) {
									String name = mission.randomRewards ? "Rewards: " + "(random eg)" : "Rewards: ";
									list.addItem(new TextItem(0, this.game.brownFont, this.game.darkFont, this.game.plainFont, name, list.getRowWidth(), false));
									this.game.random.setSeed((int) System.currentTimeMillis());
									int[] excluded = new int[mission.rewards.getSize()];
									int prevKind = -1;
									int kindCount = 0;
									// one extra pass flushes the last group of equal rewards
									for (int i = 0; i < mission.rewardCount + 1; i++) {
										int kind;
										if (i == mission.rewardCount) {
											kind = -1;
										} else if (mission.randomRewards) {
											int pick;
											do {
												pick = this.game.random.next() % mission.rewards.getSize();
											} while (excluded[pick] == 1);
											kind = mission.rewards.get(pick);
											excluded[pick] = 1;
										} else {
											kind = mission.rewards.get(i);
										}
										int x = GameController.toPixels(3.0F);
										int y = GameController.toPixels(200.0F);
										if (kind == prevKind) {
											kindCount++;
										} else {
											if (prevKind != -1) {
												TextItem item;
												// Kinds below 100 are commanders; 100 and above are
												// titles, offset by 100.
												if (prevKind < 100) {
													if (this.playerState == null) {
														this.playerState = new UnitSelector(this.game, 0);
													}
													Unit unit = this.game.getCommander(prevKind);
													item = this.playerState.buildUnitInfo(unit, list, true);
												} else {
													if (this.playerState == null) {
														this.playerState = new UnitSelector(this.game, 0);
													}
													prevKind -= 100;
													item = this.playerState.buildTitleRow(prevKind, list);
												}
												item.columnStarts[0] += GameController.toPixels(20.0F);
												item.itemOffsets[0] += GameController.toPixels(20.0F);
												if (kindCount == 2) {
													item.addTextAt("2x", x, y, false);
												} else if (kindCount == 3) {
													item.addTextAt("3x", x, y, false);
												} else if (kindCount == 4) {
													item.addTextAt("4x", x, y, false);
												}
												list.addItem(item);
											}
											kindCount = 1;
											prevKind = kind;
										}
									}
								}
								list.addItem(new TextItem(2, this.game.brownFont, this.game.darkFont, this.game.plainFont, this.game.getString(194), list.getRowWidth(), false));
							} else if (index == 61 || index == 79) {
								// Lists 61 and 79 show the text and title chosen when the help
								// topic was picked.
								TextItem item = new TextItem(0, this.game.brownFont, this.game.darkFont, this.game.plainFont, this.game.getString(helpTextId), list.getRowWidth(), false);
								list.clearItems();
								list.title = this.game.getString(helpTitleId);
								list.addItem(item);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public final void showMessage(String text) {
		super.showMessage(text);
	}

	@Override
	public final boolean onPointerPressed(int x, int y) {
		boolean handled = true;
		// Popups and top-level widgets get the press first; only presses they leave go to the open
		// list.
		if (!super.pressAt(x, y, true)) {
			locked = false;
			if (!ready) {
				handled = false;
			} else {
				ScrollList list = currentItem;
				if (overlayActive) {
					list = overlayItem;
				}
				if (list != null) {
					// A new press resets the list's scroll before it is handled.
					list.resetScroll();
					list.onPress(x, y);
				} else {
					handled = super.pressAt(x, y, false);
				}
			}
		}
		return handled;
	}

	@Override
	public final boolean onPointerDragged(int x, int y) {
		ScrollList list = currentItem;
		if (overlayActive) {
			list = overlayItem;
		}
		// A drag inside the open list scrolls it, and the widgets still see the same drag
		// afterwards.
		if (list != null && isOverList(x, y)) {
			list.dragBy(y);
		}
		return !super.dragAt(x, y, true) ? dragAt(x, y, false) : true;
	}

	@Override
	public final boolean onPointerReleased(int x, int y) {
		boolean handled;
		if (super.releaseAt(x, y, true)) {
			handled = true;
		} else if (locked) {
			handled = true;
		} else if (!ready) {
			handled = false;
		} else {
			ScrollList list = currentItem;
			if (overlayActive) {
				list = overlayItem;
			}
			if (list == null) {
				// The widgets come before the regions: the shield lies over Rukiev's rectangle.
				if (super.releaseAt(x, y, false)) {
					return true;
				}
				// tap on a region of the map
				for (int i = 0; i < 8; i++) {
					// The first rectangle holding the point wins, so lower indices take
					// overlapping taps. Each region tap returns at once.
					if (!MiscUtils.pointInRect(x, y, regionX[i], regionY[i], regionWidth[i], regionHeight[i])) {
						continue;
					}
					if (isUnlocked(i)) {
						// An unlocked region becomes the chosen one and its mission list opens.
						this.game.selectedIndex = i;
						showTutorialMessage(662);
						handleKey(46);
					} else {
						// A locked region names the region whose campaign opens it.
						int required = getRequiredRegion(i);
						String name = "";
						switch (required) {
							case 0:
								name = "Carrone";
								break;
							case 1:
								name = "Merovin";
								break;
							case 2:
								name = "Marsur";
								break;
							case 3:
								name = "Bordavia";
								break;
							case 4:
								name = "Sangsoleil";
								break;
							case 5:
								name = "Aguilleon";
								break;
							case 6:
								name = "Hunewold";
								break;
							case 7:
								name = "Rukiev";
								break;
							default:
								break;
						}
						MainApplication.getInstance().showToast("Please complete campains of " + name);
					}
					return true;
				}
				// A tap on no region falls back to the widgets' second pass.
				return super.releaseAt(x, y, false);
			}
			list.onRelease(x, y);
			handled = true;
		}
		return handled;
	}

	@Override
	public final void onItemOpened(ScrollList list, int index, int targetId) {
		// An opened row is handled as a pick from that list, with its list type as sender.
		onSelect(list.getType(), index, targetId);
	}
	
	/** trades one unit and one resource for a unit of the upgrade target type. */
	final void upgradeUnit() {
		byte type = selectedUnit.kind;
		int resource = this.game.upgradeResources[getList(51).getSelectedIndex()];
		// An upgrade needs at least one unit of the selected kind and one of the resource for its
		// row; otherwise nothing happens.
		if (playerState.getCount(type, 1) > 0 && playerState.slotCounts[resource] > 0) {
			// The target kind is capped at 200 units; at the cap, message 52 is shown and nothing
			// changes.
			if (playerState.unitCounts[this.game.upgradeTarget] + 1 <= 200) {
				for (int i = 0; i <= 0; i++) {
					playerState.removeUnit(type);
					playerState.decrementSlot(resource);
					playerState.addUnit(this.game.upgradeTarget, null, null);
				}
				playerState.save();
				closeOverlay();
				ScrollList list = getList(51);
				int selected = list.getSelectedIndex();
				// Refilling clears the selection, so the row is restored, and the grid is rebuilt
				// so that availability and badges show the new counts.
				onItemChanged(51);
				list.selectItem(selected);
				removeComponent(unitGrid);
				unitGrid = null;
				buildUnitGrid();
				return;
			}
			showMessage(new String(this.game.getString(52)));
		}
	}
	
	final void showOptions() {
		int i = 0;
		ScrollPanel panel = new ScrollPanel();
		int width = GameController.toPixels(220.0F);
		int height = GameController.toPixels(40.0F);
		int buttonWidth = width - GameController.toPixels(40.0F);
		String[] labels = {"Sound OFF", "Your Title", "Reset User Data", "Back"};
		// The first label names the action, so it reads "Sound ON" while sound is off.
		if (!this.game.soundOn) {
			labels[0] = "Sound ON";
		}
		int[] ids = {1001, 1002, 1003, 1};
		Sprite normal = GameController.getInstance().getImage("button0.png").copy();
		Sprite pressed = GameController.getInstance().getImage("button1.png").copy();
		normal.setScaleToSize(buttonWidth, height);
		pressed.setScaleToSize(buttonWidth, height);
		for (; i < ids.length; i++) {
			TextView2 button = new TextView2(new Widget.WidgetListener() {
				@Override
				public final void onPressed(Widget sender) {
					onOption(sender.getValue());
				}
			}, labels[i], normal, pressed);
			button.setValue(ids[i]);
			button.setSize(buttonWidth, height);
			button.color = -10532537;
			button.font = GameController.getInstance().currentFont;
			panel.addChild(button);
		}
		int margin = GameController.toPixels(20.0F);
		int gap = GameController.toPixels(6.0F);
		int side = (width - buttonWidth) / 2;
		// The height is top margin, buttons, bottom margin and gaps. With 20-pixel margins,
		// 40-pixel buttons and 6-pixel gaps that is 20+160+20+18 = 218.
		int panelHeight = margin + (height * ids.length + margin + (ids.length - 1) * gap);
		panel.spacing = gap;
		panel.setSize(width, panelHeight);
		panel.setMargins(side, GameController.toPixels(20.0F), side, GameController.toPixels(20.0F));
		pushPopup(new Dialog2(panel, this));
	}
	
	final void onOption(int id) {
		if (id == 1001) {
			this.game.soundOn = !this.game.soundOn;
			this.game.saveOptions();
		} else {
			// The title editor leaves the options popup open, since it returns before popPopup.
			if (id == 1002) {
				editTitle();
				return;
			}
			if (id == 1003) {
				// Resetting clears progress and the tutorial save, saves the defaults and then
				// rebuilds the whole screen through reload.
				this.game.resetGame(playerState, true);
				SaveFiles.deleteFile(GameController.storageDir, "tutorial.sav");
				this.game.loadTutorial();
				this.game.saveProgress();
				reload();
			}
		}
		popPopup(null);
	}
	
	/** asks the player for a new title in a native dialog. */
	private void editTitle() {
		// Android views must be created on the UI thread, so the dialog is built in a Runnable
		// there.
		MainApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.getInstance());
					builder.setTitle("Edit your Title");
					EditText text = new EditText(MainApplication.getInstance());
					titleField = text;
					text.setWidth(GameController.toPixels(180.0F));
					text.setText(MenuScreen2.this.game.playerName);
					text.setId(1000);
					text.setTextColor(-4165632);
					text.setSingleLine();
					// Names are one line of at most 16 characters. The name is saved only from the
					// positive button; Cancel keeps the old one.
					text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
					text.setInputType(8193);
					builder.setView(text);
					builder.setPositiveButton("Update title", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							try {
								String s = titleField.getText().toString();
								MenuScreen2.this.game.playerName = s;
								MenuScreen2.this.game.saveOptions();
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
					builder.setNegativeButton("Cancel", null);
					builder.show();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}
	
	final void showHelp() {
		// Switches to the help topic screen and fills it at once.
		handleKey(78);
		onItemChanged(78);
	}
	
	@Override
	public final boolean onBackKey() {
		// Back closes the top popup first, then an open overlay, then lets the list handle it.
		// Only when none of these takes it does it ask to quit. It always returns true, so the key
		// is never passed on.
		if (popups.size() > 0) {
			popPopup(popups.lastElement());
		} else if (overlayItem != null && overlayActive) {
			overlayItem = null;
			overlayActive = false;
		} else if (currentItem == null || !currentItem.handleBackKey()) {
			Dialog2 dialog = new Dialog2(this, "Exit Confirmation", "Do you really want to quit game?", "Exit", "Back");
			dialog.setListener(new Dialog2.DialogListener() {
				@Override
				public final void onButtonClicked(int which) {
					if (which == 0) {
						MainApplication.getInstance().runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								try {
									// asks for a rating first; exits when it is not shown
									if (!MainApplication.getInstance().showRatingDialog()) {
										MainApplication.getInstance().exitGame();
									}
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
						});
					}
				}

				@Override
				public final void onDismiss() { }
			});
			pushPopup(dialog);
		}
		return true;
	}
	
	/** rebuilds the whole menu screen on the UI thread. */
	final void reload() {
		MainApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				try {
					// Runs on the UI thread: a full teardown followed by a fresh onEnter, with
					// errors printed.
					collectGarbage();
					onEnter();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}
	
	final void showUniformPanel() {
		UniformPanel panel = new UniformPanel();
		// The panel is shown as a popup, and its dismissal decides whether the screen is rebuilt.
		Dialog2 dialog = new Dialog2(panel, this);
		dialog.setListener(new Dialog2.DialogListener() {
			@Override
			public final void onButtonClicked(int which) { }

			@Override
			public final void onDismiss() {
				// The uniform is saved and the screen rebuilt only when the panel changed it, so
				// that the shield shows the new uniform.
				if (MenuScreen2.this.game.uniformChanged) {
					MenuScreen2.this.game.uniformChanged = false;
					MenuScreen2.this.game.saveProgress();
					reload();
				}
			}
		});
		pushPopup(dialog);
	}
	
	@Override
	protected final void finalize() throws Throwable {
		MiscUtils.logVerbose("^^^^ DEALLOC MenuScreen ^^^^^^^^^^");
		super.finalize();
	}
	
	@Override
	public final int getFrameDelay() {
		return 150;
	}
	
	/** <b>returns</b> the region whose campaign opens the given region, or -1 if it is open from the start. */
	private static int getRequiredRegion(int region) {
		// Regions without a case need region 0. Region 0 is open from the start; regions 1 and 3
		// need 0, 2 and 4 need 1, 5 needs 2, 6 needs 4 and 7 needs 6.
		int required = 0;
		switch (region) {
			case 0:
				required = -1;
				break;
			case 2:
				required = 1;
				break;
			case 4:
				required = 1;
				break;
			case 5:
				required = 2;
				break;
			case 6:
				required = 4;
				break;
			case 7:
				required = 6;
				break;
			default:
				break;
		}
		return required;
	}
	
	private boolean isUnlocked(int region) {
		boolean unlocked = true;
		// Debug mode unlocks every region. Otherwise a region opens once the third mission of its
		// required region is finished.
		if (!GameController.debugMode) {
			int required = getRequiredRegion(region);
			if (required != -1) {
				unlocked = this.game.progressFlags[required * 3 + 2];
			}
		}
		return unlocked;
	}
}
