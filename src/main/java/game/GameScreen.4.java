package game;

import com.fenbebex.kingoflands.GameController;
import app.ui.ShieldPanel;
import java.util.Vector;
import libs.framework.Painter;

// Frame rendering, key handling and value callbacks of the game screen.
// The helpers called here (isBusy2, drawBackground, handleKey, onSelect, handleEvent,
// canAutoEnd, isMovingState) are declared in the other parts of this class.
public final class GameScreen extends MenuScreen {
    boolean anchorLocked;
    boolean pendingOpen;
    boolean ready;
    int cooldown;
    ShieldPanel shieldAnim;
    int messageId = 10002;
    Vector<Point> formationPoints;
    Point origin;
    Point cameraPoint;
    Point selectionPoint;
    Point startPoint;
    Point endPoint;
    public GameController gc;
    public int mode;
    short fieldSeed;
    public int mode2;
    public int phase;
    boolean hitFlash;
    boolean actionCancelled;
    boolean blinkFlag;
    public boolean inputLocked;
    int itemCount;
    int actionTimer;
    public TileMap map;
    public Level level;
    public Vector<Unit> units;
    public Vector<Unit> captured;
    public Unit selectedUnit;
    public Unit secondaryUnit;
    public int currentPlayer;
    public Animator animator;
    boolean confirmed;

    @Override
    public final void renderContent(Painter g) {
        super.renderContent(g);
        if (enabled) {
            return;
        }
        // State counts frames that still need a full-screen clear. Only positive values matter,
        // and it is decremented once per frame below, so it may go negative.
        if (state > 0) {
            g.setClipRect(0.0f, 0.0f, GameController.screenWidth, GameController.screenHeight);
            g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
            g.setColor2(-16777216);
            g.fillViewport(getScreenWidth(), getScreenHeight());
            anchorLocked = true;
        }
        // A busy screen or a scrolling map forces state to 1. After the decrement at the end of
        // the viewport setup, state returns to 0, so the first quiet frame recomputes a focused
        // viewport.
        if (isBusy2() || map.isScrolling()) {
            state = 1;
        }
        boolean hideOverlay = state > 0;
        if (hideOverlay) {
            g.setClipRect(0.0f, 0.0f, GameController.screenWidth, GameController.screenHeight);
            g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
            origin.x = 16777215;
        } else if (map != null) {
            // The overlay item takes priority over the current item. The viewport is the item's
            // box grown 20 px upward, and a negative width or height falls back to the whole
            // screen. For an anchor at (40,100) with width 300 and height 200, the viewport is
            // (40,80,300,220).
            ScrollList item = currentItem;
            if (overlayActive) {
                item = overlayItem;
            }
            if (item != null) {
                int drawX = item.computeAnchorX();
                int drawY = item.computeAnchorY() - 20;
                int drawWidth = item.width;
                int drawHeight = item.getHeight() + 20;
                g.setViewportInt(drawX, drawY, drawWidth < 0 ? GameController.screenWidth : drawWidth, drawHeight < 0 ? GameController.screenHeight : drawHeight);
            } else {
                Point cam = cameraPoint;
                Point unitPos = selectionPoint;
                map.screenToTile(map.camera, cam);
                if (selectedUnit != null) {
                    map.screenToTile(selectedUnit.position, unitPos);
                }

                int tw = map.frameStep;
                int th = map.tileDimension;

                // Focused highlight rectangles are built only while input is unlocked, and only
                // with no overlay or while the unit is moving. Otherwise a plain two-tile box is
                // set around the camera.
                if (!inputLocked && (!overlayActive || isMovingState())) {
                    // Margins scale with the screen. Large is always twice medium, and huge is an
                    // unscaled 100. With tw = th = 32 and medium = 60, a moving unit at (64,64)
                    // gets the viewport (4,4,152,152).
                    int small = GameController.toScaled(30.0f);
                    int medium = GameController.toScaled(60.0f);
                    int large = medium * 2;
                    int huge = 100;

                    switch (mode) {
                        case 0:
                            g.setViewportInt(0, 0, 0, 0);
                            break;

                        case 21:
                        case 22:
                            g.setViewportInt(cam.x - tw / 2, cam.y - tw / 2, tw * 2, th * 2);

                            int formationSize = 3;
                            // Each formation point is converted from tiles to screen by
                            // subtracting viewOrigin, then shifted one tile left and up. Point
                            // (5,4) with 32-px tiles and origin (0,0) gives a 100 x 96 rectangle
                            // at (128,96).
                            for (int i = 0; i < formationPoints.size(); i++) {
                                Point p = formationPoints.elementAt(i);
                                g.setViewport(p.x * tw - map.viewOrigin.x - tw, p.y * th - map.viewOrigin.y - th,
                                        huge, th * formationSize, true);
                            }

                            if (selectedUnit != null || secondaryUnit != null) {
                                switch (selectedUnit.state) {
                                    default:
                                        break;
                                    case 0:
                                        g.setViewport(unitPos.x, unitPos.y, tw, th, true);
                                        break;

                                    case 1:
                                    case 3:
                                    case 4: {
                                        // StartPoint serves as scratch. The move vector is added
                                        // into unitPos, which is the selectionPoint field, so the
                                        // highlight follows the unit mid-move. The field is
                                        // overwritten again by screenToTile on the next frame.
                                        Point disp = startPoint;
                                        selectedUnit.computeMoveVector(disp);
                                        Point.add(unitPos, disp, unitPos);
                                        g.setViewportInt(unitPos.x - medium, unitPos.y - medium, tw + large, th + large);
                                        break;
                                    }

                                    case 2:
                                        g.setViewportInt(unitPos.x - small, unitPos.y - small, tw + medium, th + medium);
                                        break;

                                    case 10:
                                    case 11:
                                    case 13:
                                        g.setViewportInt(cam.x - small, cam.y - small, tw + medium, th + medium);
                                        g.setViewport(unitPos.x - small, unitPos.y - small, tw + medium, th + medium, true);
                                        break;

                                    case 16:
                                    case 17:
                                        g.setViewportInt(unitPos.x - small, unitPos.y - small, tw + medium, th + medium);
                                        g.setViewport(cam.x - small, cam.y - small, tw + medium, th + medium, true);
                                        break;

                                    case 5:
                                        g.setViewportInt(unitPos.x - small, unitPos.y - small, tw + medium, th + medium);
                                        g.setViewport(cam.x - small, cam.y - th * 2 - small, tw + medium, th * 4, true);
                                        break;

                                    case 22:
                                        g.setViewportInt(unitPos.x - GameController.toScaled(80.0f),
                                                unitPos.y - GameController.toScaled(80.0f),
                                                GameController.toScaled(200.0f), GameController.toScaled(200.0f));
                                        break;

                                    case 23:
                                    case 24:
                                        g.setViewportInt(unitPos.x - GameController.toScaled(80.0f),
                                                unitPos.y - GameController.toScaled(140.0f),
                                                GameController.toScaled(200.0f), GameController.toScaled(220.0f));
                                        break;
                                }
                            }
                            break;

                        case 24:
                            g.setViewportInt(cam.x - tw / 2, cam.y - tw / 2, tw * 2, th * 2);
                            break;

                        // Mode 26 reads selectedUnit without a null check, so it must be set
                        // whenever this mode is active.
                        case 26: {
                            Point disp = startPoint;
                            selectedUnit.computeMoveVector(disp);
                            Point.add(unitPos, disp, unitPos);
                            g.setViewportInt(unitPos.x - medium, unitPos.y - medium, tw + large, th + large);
                            break;
                        }

                        case 28:
                            g.setViewportInt(cam.x - tw / 2, cam.y - tw / 2, tw * 2, th * 2);
                            break;

                        // This draws a 5 x 5 tile box centred on the unit, plus a box on the
                        // camera tile while the unit is in state 10 or 11.
                        case 30: {
                            Point disp = startPoint;
                            map.screenToTile(selectedUnit.position, disp);
                            g.setViewportInt(disp.x - tw * 2, disp.y - th * 2, tw * 5, th * 5);
                            if (selectedUnit.state == 10 || selectedUnit.state == 11) {
                                Point target = endPoint;
                                map.screenToTile(map.camera, target);
                                g.setViewport(target.x - small, target.y - small, tw + medium, th + medium, true);
                            }
                            break;
                        }

                        case 34:
                            g.setViewportInt(cam.x - tw, cam.y - tw, tw * 3, th * 3);
                            g.setViewport(unitPos.x - small, unitPos.y - small, tw + medium, th + medium, true);
                            break;

                        case 36:
                            g.setViewportInt(cam.x - tw, cam.y - tw, tw * 3, th * 3);
                            break;

                        // The level's scroll rectangle is stored in map coordinates and is shifted
                        // into view coordinates here.
                        case 52:
                        case 54:
                        case 55:
                            g.setViewport(level.scrollX - map.viewOrigin.x,
                                    level.scrollY - map.viewOrigin.y, level.viewWidth, level.viewHeight, true);
                            break;

                        default:
                            break;
                    }

                    // The gc bounds add one rectangle only when their width is positive.
                    // ClearBounds runs on every pass through this branch, so a rectangle lives for
                    // a single frame.
                    if (gc.boundsWidth > 0.0f) {
                        g.setViewport(gc.minX, gc.minY, gc.boundsWidth, gc.boundsHeight, true);
                    }
                    gc.clearBounds();
                } else {
                    g.setViewportInt(cam.x - tw / 2, cam.y - tw / 2, tw * 2, th * 2);
                }
            }
        }
        state--;
        // Everything below needs a level. Without one, only the viewport setup above runs.
        if (level == null) {
            return;
        }
        drawBackground(g, true);
        if (inputLocked && overlayActive != true && currentKey == 2) {
            gc.titleFont.drawText(g, "Tap here for help", GameController.halfWidth, GameController.screenHeight - 3 - gc.titleFont.getLineHeight(), 17);
        } else if (mode == 53) {
            if (inputLocked != true) {
                gc.titleFont.drawText(g, "- SET THE PATH -", GameController.halfWidth, 3.0f, 17);
            }
        } else if (mode == 25) {
            gc.titleFont.drawText(g, "- FORMATION ORDERS -", GameController.halfWidth, 3.0f, 17);
        }
        if (inputLocked != true) {
            if (mode == 22) {
                Point mapPos = new Point();
                map.screenToTile(map.camera, mapPos);
                // The title moves to the bottom edge when the camera's screen position is in the
                // lower half, keeping it clear of the viewed spot.
                int titleY = mapPos.y > GameController.halfHeight ? GameController.screenHeight - 3 - gc.titleFont.getLineHeight() : 3;
                gc.titleFont.drawText(g, "- VIEWING MAP -", GameController.halfWidth, titleY, 17);
            } else if (mode == 23) {
                gc.titleFont.drawText(g, "- SELECT THE GROUP -", GameController.halfWidth, 3.0f, 17);
            }
        }
        // PendingOpen is only ever set here, never cleared. Modes 22, 28 and 52 never set it.
        boolean showTurnHint = mode2 != 1 && level != null && currentPlayer == level.currentId && mode == 21 && !map.fogHidden && ready;
        if (!showTurnHint && mode != 22 && mode != 28 && mode != 52) {
            pendingOpen = true;
        }
        drawImage(g);
        if (currentKey == 28 || currentKey == 29) {
            int flags = level.savedFlags[currentPlayer];
            int cont = level.savedRange[currentPlayer];
            int respond = level.savedY[currentPlayer];
            int shadow = level.savedMoves[currentPlayer];
            int title = level.savedX[currentPlayer];
            if (currentItem != null) {
                Point mapPos = new Point();
                mapPos.x = currentItem.computeAnchorX();
                mapPos.y = currentItem.computeAnchorY();
                // The shield panel is built once, from the current player's saved arrays, the
                // first time it is needed. Setting state to 1 forces one full-screen repaint.
                if (shieldAnim == null) {
                    int size = (int) (GameController.tileSize * 1.4);
                    shieldAnim = new ShieldPanel(size, flags, cont, respond, shadow, title, false, null);
                    state = 1;
                }
                shieldAnim.setOffset(mapPos.x, mapPos.y);
                // The clip is narrowed to the panel, and saveState/restoreState keep that clip
                // from affecting later drawing.
                g.saveState();
                g.setClipRect(mapPos.x, mapPos.y, shieldAnim.getWidth(), shieldAnim.getHeight());
                shieldAnim.renderContent(g);
                g.restoreState();
            }
        } else if (currentKey == 13) {
            Point mapPos = new Point();
            ScrollList item = currentItem;
            mapPos.x = item.computeAnchorX();
            mapPos.y = currentItem.computeAnchorY();
            // The looked-up index serves both as the sprite cell and as the commander id for the
            // name and bonuses. Index 8 is drawn 3 px lower.
            int index = animator.indexOrder[setImage(12).getWidth()];
            Animation anim = gc.getUnitSprite(1);
            int left = mapPos.x + 22 - (int) anim.getFrameHeight() / 2;
            int top = mapPos.y + 40;
            top = (int) (top - anim.getWidth());
            if (index == 8) {
                top += GameController.toPixels(3.0f);
            }
            anim.drawCell(g, GameController.toPixels(6.0f) + left, top, index);
            int textX = (int) (left + (anim.getFrameHeight() + GameController.toPixels(10.0f)));
            int textY = mapPos.y + 15;
            gc.titleFont.drawText(g, gc.getCommanderName(index), textX, textY);
            int totalBonus = animator.getBonus(index, 2) + animator.getBonus(index, 4);
            String bonusText = animator.getBonus(index, 1) + "/" + totalBonus;
            int bonusX = mapPos.x + currentItem.getContentLeft() - gc.titleFont.measureWidth(bonusText) - 5;
            gc.titleFont.drawText(g, bonusText, bonusX, textY);
        } else if (currentKey == 30 && currentItem != null) {
            // This layout uses fixed offsets inside a 186-px-high item: unit value 0 is on top and
            // unit value 1 below it.
            currentItem.fixedHeight = 186;
            int flagsA = level.savedFlags[level.getUnitValue(0)];
            int contA = level.savedRange[level.getUnitValue(0)];
            int respondA = level.savedY[level.getUnitValue(0)];
            int shadowA = level.savedMoves[level.getUnitValue(0)];
            int titleA = level.savedX[level.getUnitValue(0)];
            Point mapPos = new Point();
            mapPos.x = currentItem.computeAnchorX();
            mapPos.y = currentItem.computeAnchorY();
            gc.drawPortrait(g, mapPos.x + 20, mapPos.y + 20, flagsA, contA, respondA, shadowA, titleA, 0.0f);
            int centerX = mapPos.x + currentItem.getWidth() / 2;
            gc.titleFont.drawText(g, GameController.getTitleLow(flagsA) + (String) null, centerX, mapPos.y + 30 - gc.titleFont.getLineHeight(), 17);
            String nameA = level.names[level.getUnitValue(0)];
            // A name is split at its last space into two lines. The end index passed to
            // drawSubstring is the last character drawn, so "North Keep" (space at 5) draws
            // characters 0..4 and 6..9. A name with no space, or one whose only space is first,
            // stays on one line.
            int spaceIdx = nameA.lastIndexOf(' ');
            if (spaceIdx > 0) {
                gc.titleFont.drawSubstring(g, nameA, centerX, mapPos.y + 30, 0, spaceIdx - 1);
                gc.titleFont.drawSubstring(g, nameA, centerX, mapPos.y + 30 + gc.titleFont.getLineHeight(), spaceIdx + 1, nameA.length() - 1);
            } else {
                gc.titleFont.drawText(g, nameA, centerX, mapPos.y + 30, 17);
            }
            // The clip is reset to the full screen before the centred label is drawn.
            g.setClipRect(0.0f, 0.0f, GameController.screenWidth, GameController.screenHeight);
            gc.brownFont.drawText(g, gc.getString(209), centerX, mapPos.y + 88, 17);
            int flagsB = level.savedFlags[level.getUnitValue(1)];
            int contB = level.savedRange[level.getUnitValue(1)];
            int respondB = level.savedY[level.getUnitValue(1)];
            int shadowB = level.savedMoves[level.getUnitValue(1)];
            int titleB = level.savedX[level.getUnitValue(1)];
            gc.drawPortrait(g, mapPos.x + 355, mapPos.y + 112, flagsB, contB, respondB, shadowB, titleB, 1.0f);
            gc.titleFont.drawText(g, GameController.getTitleLow(flagsB) + nameA, centerX, mapPos.y + 137 - gc.titleFont.getLineHeight(), 17);
            String nameB = level.names[level.getUnitValue(1)];
            int spaceIdx2 = nameB.lastIndexOf(' ');
            if (spaceIdx2 > 0) {
                gc.titleFont.drawSubstring(g, nameB, centerX, mapPos.y + 137, 0, spaceIdx2 - 1);
                gc.titleFont.drawSubstring(g, nameB, centerX, mapPos.y + 137 + gc.titleFont.getLineHeight(), spaceIdx2 + 1, nameB.length() - 1);
            } else {
                gc.titleFont.drawText(g, nameB, centerX, mapPos.y + 137, 17);
            }
        }
        if (currentItem == null && !overlayActive) {
            if (mode != 21) {
                // Mode 21 draws the bottom-left image with 2 instead of 0. The modes listed here
                // draw no image.
                if (!(mode == 26 || mode == 30 || mode == 34 || mode == 40 || mode == 27 || mode == 32)) {
                    GameController.drawImage(g, 1, GameController.screenHeight - gc.imageA.getHeight() - 1, gc.imageA, 0, 3);
                }
            } else {
                GameController.drawImage(g, 1, GameController.screenHeight - gc.imageA.getHeight() - 1, gc.imageA, 2, 3);
            }
            if (currentPlayer == level.currentId && mode == 21) {
                for (int i = 0; i < units.size(); i++) {
                    Unit unit = units.elementAt(i);
                    if ((unit.colorIndex == currentPlayer && unit.disabled && !unit.retreated) || (unit.colorIndex == currentPlayer && unit.charging != true)) {
                        break;
                    }
                }
                // Automatic turn ending is checked only on the current player's turn in mode 21,
                // and never when mode2 is 1.
                if (mode2 != 1) {
                    canAutoEnd();
                }
            }
        }
        if (!overlayActive) {
            if (mode == 54) {
                gc.titleFont.drawText(g, "- REMOVE -", GameController.screenWidth / 2, GameController.screenHeight - 95 - gc.titleFont.getLineHeight(), 1);
            } else if (mode == 55) {
                gc.titleFont.drawText(g, "- REPOSITION UNIT -", GameController.screenWidth / 2, 3.0f, 1);
            }
        }
        render(g);
        drawPopup(g);
        // The last message is drawn only when the screen is not busy.
        if (isBusy2() != true) {
            g.setColor2(-1);
            g.drawTextAligned(gc.whiteFont, gc.lastMessage, 0, 0, 0);
        }
    }

    @Override
    public final void setValue(int value) {
        // While enabled is set, only values 19 and 6 are acted on (they clear it). Every other
        // value is dropped.
        if (enabled) {
            if (value == 19 || value == 6) {
                enabled = false;
            }
            return;
        }
        // Input is ignored during a negative phase or while cooldown is positive.
        if (phase < 0 || cooldown > 0) {
            return;
        }
        // These flags and itemCount are recorded before the overlay check, so a value that arrives
        // while an overlay is open is still stored even though nothing else reacts to it.
        hasSelection = true;
        hitFlash = true;
        blinkFlag = false;
        actionTimer = 0;
        this.itemCount = value;
        if (overlayActive) {
            return;
        }
        if (value == 19 || value == 20) {
            if ((currentItem != null || overlayActive) && currentItem.itemType != 17 && currentItem.itemType != 36 && currentItem.itemType != 39 && currentItem.itemType != 35) {
                gc.setMusicVolume(0, messageId);
            }
        }
        // Value 7 only arms a two-step command. The next value is read as the command (16 or 9),
        // and fieldSeed returns to 0 whatever that value is, so a stray value cancels the armed
        // state.
        if (value == 7) {
            fieldSeed = 1;
            return;
        }
        if (fieldSeed == 1) {
            if (value == 16) {
                for (int i = 0; i < units.size(); i++) {
                    Unit unit = units.elementAt(i);
                    if (unit.team != level.playerTeam) {
                        removeUnit(unit);
                        i--;
                    }
                }
            } else if (value == 9 && mode2 != 1) {
                // Value 9 toggles confirmed. The first press re-enables every unit and sends key
                // 0. The second re-enables only units whose colorIndex equals level.currentId,
                // disables the rest and sends key 1.
                if (confirmed != true) {
                    confirmed = true;
                    for (int i = 0; i < units.size(); i++) {
                        units.elementAt(i).disabled = false;
                    }
                    pressKey(0);
                } else {
                    confirmed = false;
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = units.elementAt(i);
                        if (unit.colorIndex == level.currentId) {
                            unit.disabled = false;
                        } else {
                            unit.disabled = true;
                        }
                    }
                    pressKey(1);
                }
            }
            fieldSeed = 0;
            return;
        }
        fieldSeed = 0;
    }

    @Override
    public final boolean getData() {
        // The method always returns true. Only a non-negative phase also marks the action as
        // cancelled.
        if (phase < 0) {
            return true;
        }
        actionCancelled = true;
        return true;
    }

    @Override
    public final void onValueChanged(int event, int what, Object obj) {
        if (what == 21) {
            // What == 21 requires obj to be a Unit, or the cast throws. The unit is refreshed and
            // added to captured before normal dispatch runs.
            Unit unit = (Unit) obj;
            unit.update();
            unit.redrawTiles();
            captured.addElement(unit);
            if (unit.kind == 22) {
                new Point();
                // Every entry equal to the unit's position is removed from both zone lists of its
                // colour, including duplicates. Stepping j back rechecks the element that
                // removeElementAt shifted into slot j.
                for (int j = 0; j < map.zoneA[unit.colorIndex].size(); j++) {
                    if (map.zoneA[unit.colorIndex].elementAt(j).equalsPoint(unit.position)) {
                        map.zoneA[unit.colorIndex].removeElementAt(j);
                        j--;
                    }
                }
                for (int j = 0; j < map.zoneB[unit.colorIndex].size(); j++) {
                    if (map.zoneB[unit.colorIndex].elementAt(j).equalsPoint(unit.position)) {
                        map.zoneB[unit.colorIndex].removeElementAt(j);
                        j--;
                    }
                }
            }
        }
        // An open overlay receives every event. Otherwise event 5001 is dropped, and locked input
        // routes to onSelect instead of handleKey.
        if (overlayActive) {
            handleEvent(event, what, 0);
        } else if (event != 5001) {
            if (inputLocked) {
                onSelect(event, what, 0);
            } else {
                handleKey(event, what);
            }
        }
    }
}
