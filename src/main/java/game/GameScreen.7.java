package game;

import android.util.Log;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import java.util.Vector;

// Game board screen: builds the turn and unit list panels, creates and removes units
// and updates the tile highlights.
public final class GameScreen extends MenuScreen {
boolean drewBackdrop;
protected Vector<Animation> baseFrames;
int popupTitleId;
int popupTextId;
boolean inputLocked;
int pendingSpecialAbility;
Unit activeUnit;
public int cursorIndex;
public int cursorSlot;
public final int dirNone;
public final int dirEast;
public final int dirWest;
public final int dirSouthWest;
public final int dirNorthWest;
/**
 * String ids of the two step entries in the turn panel, -1 where none is listed.
 */
int itemIds[];
short[] labelStyle;
public GameController game2;
int activeCount;
public Vector<Unit> playerUnits;
public int mode2;
public Unit hoverUnit;
public boolean actionConfirmed;
public TileMap board;
public int playerIndex;
public Level level;
public int characterType;
public Vector<Unit> units;
public Unit selectedUnit;
Vector<Unit> reserveUnits;
public int currentPlayer;
public UnitSelector animator;

private void buildTurnPanel(ScrollList sl) {
	sl.clearItems();
	if(MainApplication.getInstance2().getScreenWidthDp()<6.0) {
		sl.width=GameController.toPixels(160.0F);
	} else {
		sl.width=GameController.toPixels(186.0F);
	}
	
	String labl;
	TextItem addLine;
	if(selectedUnit.kind!=14) {
		for(int loopRoll=0;loopRoll<2;loopRoll++) {
			itemIds[loopRoll]=-1;
			if(selectedUnit.getStep(loopRoll)>0) {
				// A charging unit whose step matches target 7 gets no entry unless it has ability
				// 8.
				if(selectedUnit.charging && selectedUnit.matchesTarget(selectedUnit.getStep(loopRoll), 7) && !selectedUnit.hasAbility2(8)) {
				} else if(selectedUnit.tryAction(loopRoll)){
					// Stores the string id of the listed step, e.g. step 3 gives id 560; a slot
					// stays -1 when its step is not listed.
					itemIds[loopRoll]=(selectedUnit.getStep(loopRoll)+558)-1;
					labl=game2.getString((selectedUnit.getStep(loopRoll)+558)-1);
					addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
					addLine.addText(labl,0, sl.getContentLeft());
					addLine.mode=2;
					sl.addItem(addLine);
					addLine.setPadding(new short[]{0,1,0,-1});
				}
			}
		}
	}
	if(selectedUnit.hasAbility2(15) && selectedUnit.canPerform(15)) {
		labl=game2.getString(508);
		addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		addLine.addText(labl,0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(new short[]{0,1,0,-1});
	}
	
	if(selectedUnit.canPerform(17)) {
		labl=game2.getString(510);
		addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		addLine.addText(labl,0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(new short[]{0,1,0,-1});
	}
	
	if(selectedUnit.canPerform(19)) {
		labl=game2.getString(512);
		addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		addLine.addText(labl,0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(new short[]{0,0,37,-1});
	}
	
	if(selectedUnit.canPerform(20)) {
		labl=game2.getString(513);
		addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		addLine.addText(labl,0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(new short[]{0,0,38,-1});
		// Targets are refreshed before the check, so the entry is greyed out when no target
		// exists.
		selectedUnit.refreshTargets(false);
		if(selectedUnit.firstTarget()==null) {
			addLine.setEnabled(false);
		}
	}
	if(!selectedUnit.morphed && (selectedUnit.canPerform(21) || selectedUnit.kind==20 || selectedUnit.kind==26 || selectedUnit.kind==27 || selectedUnit.kind==28)) {
		int targetTile=board.tileBlocked(selectedUnit.position);
		byte infra=board.getLayerValue(2, targetTile);
		// The entry is enabled only when layer 2 under the unit holds a value from 0 to 4;
		// otherwise it is drawn in the dark font and disabled.
		boolean ready=(infra>=0 && infra<=4);
		labl=game2.getString(514);
		if(ready) {
		 addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		} else {
			addLine=new TextItem(game2.darkFont,game2.darkFont,game2.darkFont, true);
		}
		addLine.addText(labl,0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(new short[]{0,0,35,-1});
		if(!ready) {
			addLine.setEnabled(false);
		}
	}
	
	if(selectedUnit.canPerform(22)) {
		labl=game2.getString(515);
		addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		addLine.addText(labl,0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(new short[]{0,0,36,-1});
	}
	
	if(selectedUnit.canPerform(23)) {
		labl=game2.getString(516);
		addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		addLine.addText(labl,0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(new short[]{0,0,39,-1});
	}
	
	// The entry for string 80 is added only when the unit is not charging and is either not alive
	// or has ability 8.
	if(selectedUnit.charging || selectedUnit.alive && !selectedUnit.hasAbility2(8)) {
		
	} else {
		labl=game2.getString(80);
		addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		addLine.addText(labl,0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(new short[]{0,1,0,-1});
	}
	
	// Added last and unconditionally, so the panel is never empty.
	labl=game2.getString(612);
	addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
	addLine.addText(labl,0, sl.getContentLeft());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setPadding(new short[] {0,1,0,-1});
	
	// Manhattan distance moved this turn, e.g. start (2,3) to destination (5,1) gives 3+2=5.
	int kmz=Math.abs((selectedUnit.destination.x-selectedUnit.startPoint.x))+Math.abs((selectedUnit.destination.y-selectedUnit.startPoint.y));
	// Camera and map state are set before either branch below runs.
	board.camera.copyFrom(selectedUnit.position);
	board.loadMapArt();
	board.mapState=5;
	// Only the last entry is listed: a moved or charging unit gets no menu
	if(sl.getRowCount()==1 && (kmz>0 || selectedUnit.charging)) {
		cancelMove();
		state=2;
	} else	positionPopup(sl);
}

private void drawTurnLabels(ScrollList sl) {
	TextItem addLine;
	addLine=sl.getItem(2);
	addLine.releaseAll();
	String nom = level.texts[0];
	
	if(level.getUnitValue(0)<level.getUnitValue(1)) {
		nom+=" (1st)";
	}
	
	// Centres the name in the content width; ties between the two values mark neither side first.
	addLine.addTextAt(nom,(sl.getContentLeft()-game2.brownFont.measureText(nom))/2,sl.getWidth(),true);
	
	addLine=sl.getItem(3);
	addLine.releaseAll();
	nom = level.texts[1];
	if(level.getUnitValue(1)<level.getUnitValue(0)) {
		nom+=" (1st)";
	}
	addLine.addTextAt(nom,(sl.getContentLeft()-game2.brownFont.measureText(nom))/2,sl.getWidth(),true);
}

private void drawStats(ScrollList sl) {
	selectLevel(682);
	TextItem addLine;
	sl.clearItems();
	
	addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
	addLine.addText(game2.getString(85),0, sl.getContentLeft());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setPadding(labelStyle);
	// The string 87 row exists only in mode 2, so it is item 1 only then, which is why the check
	// below is also guarded.
	if(mode2==2) {
		addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
		addLine.addText(game2.getString(87),0, sl.getContentLeft());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setPadding(labelStyle);
	}
	addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
	addLine.addText(game2.getString(86),0, sl.getContentLeft());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setPadding(labelStyle);
	
	addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
	addLine.addText(game2.getString(88),0, sl.getContentLeft());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setPadding(labelStyle);
	
	addLine=new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, true);
	addLine.addText(game2.getString(83),0, sl.getContentLeft());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setPadding(labelStyle);
	
	if(mode2==2) {
		addLine=sl.getItem(1);
		// Enabled only when the selector's points differ from the level offset for the current
		// side; animator must already be set.
		if(animator.getPoints()!=level.offsets[level.currentSide]) {
			addLine.setEnabled(true);
		} else {
			addLine.setEnabled(false);
		}
	}
}

    private void drawTurnEnd(ScrollList sl) {
        selectLevel(673);
    	if(mode2==0) {
    		// Progress is recorded and saved before units are spawned.
    		if(playerIndex>=0) {
    			game2.progressFlags[playerIndex]=true;
    			// Indices 5 and 8 unlock the selected entry and raise maxRank to at least 1.
    			if(playerIndex==5 || playerIndex==8) {
    				game2.unlockedB[game2.selectedIndex]=1;
    				if(game2.maxRank<=0) {
    					game2.maxRank=1;	//Used for displaying "style"
    				}
    			}if(playerIndex==2) {
    				boolean[] temp = game2.tutorialDone;
    			}
    			game2.saveProgress();
    		}
    		spawnUnits(sl, game2.commanders);
    	} else {
    		spawnUnits(sl, game2.commanders);
    	}
		// Re-applies the current map size before clearing the dirty state.
		board.setMapSize(board.mapSize.x, board.mapSize.y);
		board.clearDirty();
	}

	private void drawBoardTally(ScrollList sl) {
		if(animator==null) {
			animator = new UnitSelector(game2,0);
		}
		animator.resetCounts();
		for(int loopTotal=0;loopTotal<28;loopTotal++) {
			for(int loopB=0;loopB<units.size();loopB++) {
				Unit aU=units.elementAt(loopB);
				byte kind=aU.kind;
				// Kinds 26 to 28 are counted as kind 20
				switch(kind) {
					case 28:
					case 27:
					case 26:
						kind=20;
						break;
				}
				if(kind==loopTotal) {
					// Units of the current side go to unitCounts, all others to reserveCounts.
					if(aU.team==level.currentSide) {
						animator.unitCounts[loopTotal]++;
					} else {
						animator.reserveCounts[loopTotal]++;
					}
				}
			}
		}
		animator.layoutUnitsFrom(sl, game2.commanders, level.currentId);
		// With no saved cursor, select the row matching the unit under the camera, treating kinds
		// 26 to 28 as 20.
		if(cursorIndex==-1) {
			Unit loopUnit = board.unitOn(board.camera);
			if(loopUnit!=null) {
				for(int loopList=0;loopList<28;loopList++) {
					// Rows are matched through indexOrder, not by kind number directly.
					if(animator.indexOrder[loopList]==loopUnit.kind || (animator.indexOrder[loopList]==20 && (loopUnit.kind==27 || loopUnit.kind==26 || loopUnit.kind==28))) {
							sl.selectItem(loopList);
	                        break;
	                }
				}
			}
		} else {
			sl.selectItem(cursorIndex);
			sl.focusRow=cursorSlot;
		}
		// E.g. a screen 1080 pixels high allows panels up to 720.
		currentItem.maxPanelHeight=GameController.screenHeight*2/3;
	}

	@Override
	public final void preparePanel(int panelId) {
		ScrollList sl = getPanel(panelId);
		sl.resetScroll();
		sl.scrollY = 0;
		sl.scrollX = 0;
		sl.selectItem(-1);
		if(sl.title==null) {
			// Put the player's name and style in place of their placeholders
			for(int loopItem=0;loopItem<sl.items.size();loopItem++) {
				TextItem item = sl.items.elementAt(loopItem);
				if(item.lines!=null) {
					for(int loopLine=0;loopLine<item.lines.size();loopLine++) {
						Vector<String> words = item.lines.elementAt(loopLine);
						boolean lineChanged = false;
						for(int loopWord=0;loopWord<words.size();loopWord++) {
							String word = words.elementAt(loopWord);
							boolean replaced;
							if(word.indexOf("PlayerName")>=0) {
								word = word.replace("PlayerName", game2.playerName);
								replaced = true;
							} else {
								replaced = false;
							}
							if(word.indexOf("PlayerStyle")>=0) {
								String style;
								// The ranked style is shown only once progress flag 0 is set;
								// before that rank 0 is used.
								if(game2.progressFlags[0]) {
									style = GameController.getStyleName(game2.maxRank);
								} else {
									style = GameController.getStyleName(0);
								}
								word = word.replace("PlayerStyle", style);
								replaced = true;
							}
							if(!replaced) {
								word = null;
							}
							if(word!=null) {
								lineChanged = true;
								// Inserting before the old word and removing it replaces the word
								// in place without shifting the loop.
								words.insertElementAt(word, loopWord);
								words.removeElementAt(loopWord+1);
							}
						}
						if(lineChanged) {
							// Rejoin the words with one trailing space each, then rewrap the line
							// to the content width.
							String joined = "";
							for(int loopWord=0;loopWord<words.size();loopWord++) {
								joined += words.elementAt(loopWord);
								if(joined.charAt(joined.length()-1)!=' ') {
									joined += " ";
								}
							}
							Vector wrapped = game2.brownFont.wrapText(joined, sl.getContentLeft());
							item.lines.setElementAt(wrapped, loopLine);
							words.removeAllElements();
						}
					}
				}
			}
		}
		if(panelId==9) {
			TextItem addLine = sl.getItem(0);
			// The first entry is enabled only on the current side's turn and outside mode 1.
			if(currentPlayer==level.currentId && mode2!=1) {
				addLine.setEnabled(true);
			} else {
				addLine.setEnabled(false);
			}
			// Clearing the saved cursor makes the tally panel select the row of the unit under the
			// camera.
			cursorIndex = -1;
			cursorSlot = -1;
			sl.selectMode = 3;
		} else if(panelId!=10) {
			if(panelId==11) {
				loadUnitTexts(sl);
			} else if(panelId==17) {
				buildTurnPanel(sl);
			} else if(panelId==39) {
				selectedUnit.refreshTargets(false);
				TextItem addLine = sl.getItem(0);
				if(selectedUnit.firstTarget()==null) {
					addLine.setEnabled(false);
				} else {
					addLine.setEnabled(true);
				}
				positionPopup(sl);
			} else if(panelId==31) {
				sl.clearItems();
				String labl = game2.getString(level.goalTextIds[level.currentSide]);
				TextItem addLine = new TextItem(game2.brownFont,game2.brownFont,game2.brownFont, false);
				addLine.addText(labl,0, sl.getContentLeft());
				sl.addItem(addLine);
			} else if(panelId==22) {
				drawTurnLabels(sl);
			} else if(panelId==4) {
				drawStats(sl);
			} else if(panelId!=8) {
				if(panelId==2) {
					sl.getItem(1).releaseAll();
				} else if(panelId==32) {
					drawTurnEnd(sl);
				} else if(panelId==34) {
					String labl = selectedUnit.kind!=17 ? game2.getString(634) : game2.getString(636);
					TextItem addLine = new TextItem(game2.titleFont,game2.darkFont,game2.plainFont, false);
					addLine.addText(labl,0, sl.getContentLeft());
					addLine.mode=2;
					sl.clearItems();
					sl.addItem(addLine);
					addLine.setPadding(new short[]{0,1,0,-1});
				} else if(panelId==36) {
					positionPopup(sl);
				} else if(panelId==35) {
					if(selectedUnit.kind==20) {
						sl.clearItems();
						short[] padding = new short[]{0,1,0,-1};
						TextItem addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(636),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
						addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(633),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
						addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(632),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
					} else if(selectedUnit.kind==27) {
						sl.clearItems();
						short[] padding = new short[]{0,1,0,-1};
						TextItem addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(635),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
						addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(636),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
						addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(633),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
					} else if(selectedUnit.kind==26) {
						sl.clearItems();
						short[] padding = new short[]{0,1,0,-1};
						TextItem addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(635),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
						addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(636),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
						addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(632),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
					} else if(selectedUnit.kind==28) {
						sl.clearItems();
						short[] padding = new short[]{0,1,0,-1};
						TextItem addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(635),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
						addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(633),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
						addLine = new TextItem(game2.brownFont,game2.darkFont,game2.plainFont, false);
						addLine.addText(game2.getString(632),0, sl.getContentLeft());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setPadding(padding);
					}
					positionPopup(sl);
				} else if(panelId!=33) {
					if(panelId==13) {
						// Uses the row selected in panel 12 mapped through indexOrder, so panel 12
						// must have been prepared first.
						animator.showUnitDetails(getPanel(13), game2.commanders.elementAt(animator.indexOrder[getPanel(12).getSelectedIndex()]), game2.commanders);
					} else if(panelId==12) {
						drawBoardTally(sl);
					} else if(panelId==14 || panelId==15) {
						sl.clearItems();
						sl.title = game2.getString(popupTitleId);
						sl.addItem(new TextItem(0, game2.brownFont, game2.darkFont, game2.plainFont, game2.getString(popupTextId), sl.getContentLeft(), false));
					}
				}
			}
		}
	}

	private void moveCursor(int key) {
		Point cursor=new Point(board.camera);
		// Keys 12 to 15 step one tile, clamped to the map bounds; at an edge the current tile is
		// touched again.
		if(key==13 && cursor.y>0) {
			cursor.y--;
		}
		if(key==12 && cursor.y<board.mapSize.y-1) {
			cursor.y++;
		}
		if(key==14 && cursor.x>0) {
			cursor.x--;
		}
		if(key==15 && cursor.x<board.mapSize.x-1) {
			cursor.x++;
		}
		board.touchTile(cursor.x,cursor.y);
		focusCell(cursor.x, cursor.y);
	}
	
	final Unit addUnit(int xp, int yp,int tiredness, int module,int alleg, boolean live) {
		return createUnit(xp, yp, tiredness, module,alleg, live, -1);
	}

	private Unit createUnit(int xp, int yp,int tiredness, int module,int alleg, boolean live, int savedId) {
		Unit unit;
		Point initPos;
		initPos = new Point(xp,yp);
		// Returns null when the tile is occupied, so callers must check the result.
		if(board.unitOn(initPos)!=null) {
			Log.v("GameScreen","WTF");
			unit=null;
		} else {
			unit = game2.createCommander(module, board, level, alleg,this, units);
			unit.disabled=live;
			
			if(tiredness!=-1) {
				unit.fatigue=tiredness;
			}
			units.addElement(unit);
			unit.moveTo(xp,yp);
			// Units in the left half are mirrored, e.g. with a width of 10, x from 0 to 4.
			if(xp<board.mapSize.x/2) {
				unit.mirrored=true;
			} else {
				unit.mirrored=false;
			}
			unit.redrawTiles();
			if(level!=null) {
				// A savedId of -1 looks the slot up from the level at the spawn tile.
				if(savedId==-1) {
					unit.savedRange=level.findSlotAt(initPos);
				} else {
					unit.savedRange=savedId;
				}
				unit.team=level.getSide(alleg);
				// Only live units with a slot join a formation group.
				if(live && unit.savedRange!=-1) {
					// Grow the formation table so the unit's slot fits
					if(level.unitCounts[alleg]<=unit.savedRange) {
						FormationPlanner[] holstr=level.units[alleg];
						level.units[alleg]=new FormationPlanner[unit.savedRange+1];
						if(holstr!=null) {
							for(int loopTakeover=0;loopTakeover<level.unitCounts[alleg];loopTakeover++) {
								level.units[alleg][loopTakeover]=holstr[loopTakeover];
							}
						}
						level.unitCounts[alleg]=unit.savedRange+1;
					}
					if(level.units[alleg][unit.savedRange]==null) {
						level.units[alleg][unit.savedRange]=new FormationPlanner(unit.team);
					}
					unit.route=level.units[alleg][unit.savedRange];
					level.units[alleg][unit.savedRange].units.addElement(unit);
				}
			}
			if(unit.isSafeSpot() && (unit.hasAbility2(17) || unit.hasAbility2(16))) {
				unit.attacked=true;
				unit.captured=true;
			} else {
				unit.setEngaged(false);
			}
		}
		return unit;
	}
	private void updateTiles(int filter,boolean mark) {
		Point loop;
		for(int loopsub=0;loopsub<level.regionCount;loopsub++) {
	 			loop=level.regions.elementAt(loopsub);
	 			// Tiles of the filtered region get flag 4 when the step cost exceeds 10, otherwise
	 			// flag 2; the pending unit in map state 7 takes priority, then the selected unit,
	 			// then the active unit.
	 			if(level.regionIds[loopsub]==filter) {
	 				board.clearVisible(2, loop.x, loop.y);
	 				board.clearVisible(4, loop.x, loop.y);
	 				if(mark) {
	 					if(board.mapState==7 && board.pendingUnit!=null && board.stepCost(board.pendingUnit, null, loop)>10) {
	 						setTileFlag(4, loop.x, loop.y);
	 					} else if(board.pendingUnit==null && selectedUnit!=null && board.stepCost(selectedUnit, null, loop)>10) {
	 						setTileFlag(4, loop.x, loop.y);
	 					} else if(activeUnit!=null && board.stepCost(activeUnit, null, loop)>10) {
	 						setTileFlag(4, loop.x, loop.y);
	 					} else {
							setTileFlag(2, loop.x, loop.y);
	 					}
	 				}
	 			} else {
					// Other regions keep only flag 4 toggled in mode 2 and are cleared in every
					// other mode.
					if(mode2==2) {
						if(mark) {
							setTileFlag(4, loop.x, loop.y);
						} else {
							board.clearVisible(4, loop.x, loop.y);
						}
					} else {
						board.clearVisible(2, loop.x, loop.y);
						board.clearVisible(4, loop.x, loop.y);
					}
				}
	 		}
	}
	private void updateHighlights(boolean mark) {		
		Point loop;
		for(int dmode=0;dmode<level.pathCount;dmode++) {
			for(int loopsub=0;loopsub<level.pathPoints[dmode].size();loopsub++) {
		 			loop=level.pathPoints[dmode].elementAt(loopsub);
		 			if(mark) {
						setTileFlag(8, loop.x, loop.y);
					} else {
						board.clearVisible(8, loop.x, loop.y);
					}
		 		}
			if((level.type==2 || level.type==1) && level.pathStates[dmode]==-1) {
				loop=level.pathPoints[dmode].elementAt(0);
				// 114688 is 0x1C000 and includes the 65536 bit, so after this only 65536 of those
				// three bits stays set; the path needs at least one point.
				board.clearVisible(114688, loop.x, loop.y);
				board.markVisible(65536, loop.x, loop.y);
			}
		}
	}
private void setTileFlag(int flag, int inputX, int inputY) {
	// Flag 1 is always marked; other flags only in mode 2, or in modes 0 and 3 when the turn
	// cannot auto end.
	if(flag==1)		board.markVisible(flag, inputX, inputY);
	if(mode2==0 || mode2==3) {
		if(!canAutoEnd()) {
			board.markVisible(flag, inputX, inputY);
		}
	} else if(mode2==2) {
		board.markVisible(flag, inputX, inputY);
	}
}
final void removeUnit(Unit unit) {
	// The hover state is reset before the unit leaves the board.
	if(unit==hoverUnit) {
		hoverUnit = null;
		resetHover();
	}
	board.removeUnit(unit);
	units.removeElement(unit);
	unit.dead=true;
	if(unit.route!=null)	unit.route.units.removeElement(unit);
	if(reserveUnits!=null) {
		reserveUnits.removeElement(unit);
	}
	// The contains check keeps a unit from being listed twice.
	if(!playerUnits.contains(unit)) {
		playerUnits.addElement(unit);
	}
	units.removeElement(unit);
	// The count never drops below zero.
	if(activeCount>0)	activeCount--;
}
private void restoreUnit(Unit unit) {
	// Re-adds the unit at most once and redraws it at its kept position.
	if(!units.contains(unit)) {
		units.addElement(unit);
	}
	unit.moveTo(unit.position.x, unit.position.y);
	unit.redrawTiles();
	unit.dead=false;
}
}
