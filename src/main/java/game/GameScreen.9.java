package game;
import java.util.Vector;
import com.fenbebex.kingoflands.GameController;
import libs.framework.DataReader;
import libs.framework.Storage;

public final class GameScreen extends MenuScreen {
    int tileSize;
    private boolean menuOpen;
    int downY;
    int downX;
    int dragX;
    int cursorX2;
    int cursorY2;
    int cursorX3;
    int cursorY3;
    int inputLockB;

    int anchorCol;
    int anchorRow;
    boolean anchored;

    public GameController game2;
    public int mode;
    int tileOffset;
    public boolean inputLocked;
    public int phase;
    boolean actionConfirmed;
    boolean scrolled;
    boolean fogEnabled;
    public boolean hasTarget;
    long lastMoveTime;

    public int mode2;

    public TileMap board;

    public Point cameraPos;

    public int currentPlayer;

    public Level level;

    public int levelId;

    public UnitSelector animator;

    public Vector<Unit> units;

    public Unit selectedUnit;

    /**
     * Restores the saved unit setup for the current level and side.
     * Returns false if any saved unit could not be placed.
     */
    private boolean loadSave() {
        String saveName = "setup" + levelId + level.currentSide + ".sav";
        DataReader file = Storage.open(GameController.storageDir, saveName);
        short version = file.readShort();
        short unitCount = file.readShort();
        int savedW = animator.w;
        boolean ok = true;

        for (int i = 0; i < unitCount; i++) {
            short col = file.readShort();
            short row = file.readShort();
            short facing = file.readShort();
            if (i == 0) {
                board.dragView(col, row);
            }
            short pathLength = file.readShort();
            byte dirA = 0;
            byte dirB = 0;
            Vector<Point> path = null;

            // A path length of -1 means the unit has no path. In that case no point pairs or
            // direction bytes follow in the file.
            if (pathLength != -1) {
                path = new Vector<Point>();
                for (int p = 0; p < pathLength; p++) {
                    byte px = file.readByte();
                    byte py = file.readByte();
                    path.addElement(new Point(px, py));
                }
                dirA = file.readByte();
                // Version 3 files carry a second direction byte after dirA; version 2 files do
                // not, so dirB stays 0. Every byte must be consumed exactly, or the following
                // units are read from the wrong offset.
                if (version == 3) {
                    dirB = file.readByte();
                }
            }

            board.camera.setXY(col, row);
            animator.select(facing);
            boolean placed = animator.deploy();
            short[] shortBuf = game2.shortArray;
            // shortBuf is the same array, so both entries 0 and 1 are cleared after every deploy
            // attempt.
            game2.shortArray[1] = 0;
            shortBuf[0] = 0;

            if (placed) {
                selectedUnit = animator.purchases.lastElement();
                // Units placed on the left half of the map are mirrored. With mapSize.x 20,
                // columns 0 to 9 are mirrored.
                if (board.camera.x < board.mapSize.x / 2) {
                    selectedUnit.mirrored = true;
                } else {
                    selectedUnit.mirrored = false;
                }
                selectedUnit.savedRange = level.sideAt(board.camera);
                units.addElement(selectedUnit);
                selectedUnit.moveTo(board.camera.x, board.camera.y);
                if (pathLength != -1) {
                    selectedUnit.pathCopies = path;
                    selectedUnit.dirA = dirA;
                    // The second direction byte goes into playerId.
                    selectedUnit.playerId = dirB;
                    selectedUnit.buildPath();
                }
            } else {
                // A failed placement does not stop the loop. The remaining units are still read
                // and placed, and the method returns false.
                ok = false;
                // Clean up allocated path on failure
                if (pathLength != -1) {
                    path.removeAllElements();
                }
            }
        }

        // This puts back the animator.w value from before the loop, whatever select and deploy
        // left in it.
        animator.w = savedW;
        return ok;
    }

    /**
     * Only versions 2 and 3 count as a save. loadSave reads without checking the version, so it
     * should run only after this returns true.
     */
    private boolean hasSave() {
        boolean found = false;
        // The name must be built exactly as in loadSave.
        String saveName = "setup" + levelId + level.currentSide + ".sav";
        if (Storage.exists(GameController.storageDir, saveName)) {
            DataReader file = Storage.open(GameController.storageDir, saveName);
            short version = file.readShort();
            if (version == 3 || version == 2) {
                found = true;
            }
        }
        return found;
    }

    static int identity(int value) {
        return value;
    }

    @Override
    public final boolean setSize(int x, int y) {
        boolean handled = true;
        // If the parent consumes the press in its first pass, none of the state below is touched.
        if (super.pressAt(x, y, true)) return handled;

        tileSize = x;
        tileOffset = y;
        ScrollList activeItem = currentItem;
        if (overlayActive) activeItem = overlayItem;
        if (activeItem != null) {
            activeItem.onPress(x, y);
            activeItem.resetScroll();
        }
        state = 1;
        anchored = false;
        actionConfirmed = false;
        scrolled = false;
        lastMoveTime = System.currentTimeMillis();
        menuOpen = true;
        downX = x;
        dragX = x;
        downY = y;
        cursorX2 = y;
        if (board != null) {
            game2.cursorX3 = board.tileColumnAt(x);
            game2.cursorY3 = board.tileRowAt(y);
            anchorCol = game2.cursorX3;
            anchorRow = game2.cursorY3;
            board.tileAt(game2.cursorX3, game2.cursorY3);
            // Modes 21, 22 and 52 only record a drag origin, as do 51 and 54, which also store
            // cameraPos. They return before the parent's second press pass.
            switch (mode) {
                case 21:
                case 22:
                case 52:
                    board.setTouchOrigin(x, y);
                    return handled;
                case 51:
                case 54:
                    cameraPos.setXY(x, y);
                    board.setTouchOrigin(x, y);
                    return handled;
                default: {
                    // Touches within 40 px of a screen edge start scrolling the map that way.
                    cursorY2 = 0;
                    inputLockB = 0;
                    if (isInteractive()) {
                        if (x < 40) {
                            cursorY2 = -1;
                        } else if (x > GameController.screenWidth - 40) {
                            cursorY2 = 1;
                        }
                        int hudOffset = isMovingState() ? -95 : 0;
                        if (y < 40) {
                            inputLockB = -1;
                        } else if (y > GameController.screenHeight - 40 + hudOffset && y < hudOffset + GameController.screenHeight) {
                            inputLockB = 1;
                        }
                    }
                    break;
                }
            }
        }
        handled = super.pressAt(x, y, false);
        return handled;
    }

    @Override
    public final boolean handleTouch(int x, int y) {
        boolean handled = true;

        if (super.dragAt(x, y, true)) return handled;

        anchored = true;
        // The drag position is tracked only after a press has set menuOpen.
        if (menuOpen) {
            dragX = x;
            cursorX2 = y;
        }
        ScrollList activeItem = currentItem;
        if (overlayActive) activeItem = overlayItem;
        if (activeItem != null && isHovered(x, y) && activeItem.dragBy(y)) return handled;
        if (!isBusy2()) {
            if (board != null) {
                game2.cursorX3 = board.tileColumnAt(x);
                game2.cursorY3 = board.tileRowAt(y);
                Point tile = new Point(game2.cursorX3, game2.cursorY3);
                boolean handledTile = false;
                // When false, the drag pans the map directly instead of edge-scrolling.
                boolean useAutoScroll = true;
                switch (mode) {
                    case 21:
                        useAutoScroll = blocksMapDrag();
                        break;
                    case 22:
                        useAutoScroll = false;
                        break;
                    case 25:
                        board.touchTile(game2.cursorX3, game2.cursorY3);
                        break;
                    // Mode 28 also moves the view, then falls through to pick the enemy on the
                    // touched tile. The first matching index wins.
                    case 28:
                        board.dragView(game2.cursorX3, game2.cursorY3);
                        // falls through
                    case 31:
                        if (selectedUnit != null && selectedUnit.enemyPositions.size() > 0) {
                            for (int e = 0; e < selectedUnit.enemyPositions.size(); e++) {
                                if (game2.cursorX3 == selectedUnit.enemyPositions.get(e)
                                        && game2.cursorY3 == selectedUnit.enemyIds.get(e)) {
                                    selectedUnit.curIndex = e;
                                    break;
                                }
                            }
                        }
                        break;
                    case 35:
                    case 36:
                    case 37:
                    case 49: {
                        Unit selUnit = selectedUnit;
                        int tileRange;
                        if (mode == 36 || mode == 37) {
                            tileRange = 8;
                        } else if (selUnit.abilityId == 27 || selUnit.abilityId == 26 || selUnit.abilityId == 25) {
                            tileRange = 7;
                        } else if (mode == 49) {
                            tileRange = selUnit.getMaxCost();
                        } else {
                            tileRange = 6;
                        }
                        boolean tileEnemy = TileMap.manhattan(selUnit.position, tile) <= tileRange;
                        if (tileEnemy) {
                            board.touchTile(game2.cursorX3, game2.cursorY3);
                            // This is a 3x3 tile rectangle centred on the touched tile, so it
                            // starts one tile left and one tile up. With frameStep 32, column 5
                            // and viewOrigin.x 100: rX = 160 - 100 - 32 = 28 and rW = 96.
                            int rX = game2.cursorX3 * board.frameStep - board.viewOrigin.x - board.frameStep;
                            int rY = game2.cursorY3 * board.tileDimension - board.viewOrigin.y - board.tileDimension;
                            int rW = board.frameStep * 3;
                            int rH = board.tileDimension * 3;
                            game2.setBounds(rX, rY, rW, rH);
                        }
                        board.dragView(game2.cursorX3, game2.cursorY3);
                        handledTile = true;
                        break;
                    }
                    case 51:
                    case 54:
                        useAutoScroll = y >= GameController.screenHeight - UnitSelector.getBottomBarHeight();
                        break;
                    case 52:
                        useAutoScroll = trySelectCell(game2.cursorX3, game2.cursorY3);
                        break;
                    case 53: {
                        // Step the cursor one tile at a time towards the touched tile.
                        int targetX = game2.cursorX3;
                        int targetY = game2.cursorY3;
                        int curX = board.camera.x;
                        int curY = board.camera.y;
                        if (curX != targetX || curY != targetY) {
                            int dx = targetX - curX;
                            int dy = targetY - curY;
                            // All column steps are sent before row steps. Each column is code 3
                            // leftward or 4 rightward; each row is code 1 for a smaller row or 2
                            // for a larger one. From (2,5) to (4,3) this sends 4, 4, 1, 1.
                            for (int s = 0; s < Math.abs(dx); s++) {
                                if (dx < 0) {
                                    setValue(3); getValue(); getData(); getValue();
                                } else {
                                    setValue(4); getValue(); getData(); getValue();
                                }
                            }
                            for (int s = 0; s < Math.abs(dy); s++) {
                                if (dy < 0) {
                                    setValue(1); getValue(); getData(); getValue();
                                } else {
                                    setValue(2); getValue(); getData(); getValue();
                                }
                            }
                        }
                        break;
                    }
                    case 55:
                        // fogEnabled is set once the touch leaves the camera tile; it is not
                        // cleared here.
                        if (game2.cursorX3 != board.camera.x || game2.cursorY3 != board.camera.y) {
                            fogEnabled = true;
                        }
                        board.touchTile(game2.cursorX3, game2.cursorY3);
                        break;
                    default:
                        break;
                }
                if (useAutoScroll) {
                    cursorY2 = 0;
                    inputLockB = 0;
                    if (isInteractive()) {
                        if (x < 40) {
                            cursorY2 = -1;
                        } else if (x > GameController.screenWidth - 40) {
                            cursorY2 = 1;
                        }
                        int hudOffset = isMovingState() ? -95 : 0;
                        if (y < 40) {
                            inputLockB = -1;
                        } else if (y > GameController.screenHeight - 40 + hudOffset && y < hudOffset + GameController.screenHeight) {
                            inputLockB = 1;
                        }
                    }
                }
                // When auto-scroll is off, cursorY2 and inputLockB keep their values from the last
                // press or drag. A drag that started in an edge zone therefore does not pan the
                // map.
                if (!useAutoScroll && !handledTile && cursorY2 == 0 && inputLockB == 0) {
                    board.dragMap(x, y);
                }
            }
            handled = dragAt(x, y, false);
        }
        return handled;
    }

    /**
     * Edge scrolling is allowed only in the listed modes, with a board, without an input lock or
     * overlay, not while mode2 is 1 and not when hasTarget is set. In phase 3 it also needs
     * currentPlayer to equal level.currentId. level is read only in phase 3.
     */
    private boolean isInteractive() {
        boolean result = false;
        boolean interactive;
        switch (mode) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 28:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                interactive = true;
                break;
            default:
                interactive = false;
                break;
        }
        boolean hasBoard = board == null ? false : interactive;
        boolean free = inputLocked || overlayActive ? false : hasBoard;
        boolean turnOk = phase == 3 && currentPlayer != level.currentId ? false : free;
        boolean allowed = mode2 == 1 ? false : turnOk;
        return !hasTarget ? allowed : result;
    }
}
