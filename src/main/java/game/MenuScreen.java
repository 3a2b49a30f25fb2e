/*
 * Scene base that shows menu lists built by MenuLoader. A current list is driven by a navigation
 * key stack, an overlay list has its own key stack, and a stack of popup dialogs draws over both.
 * initMenu must run before handleKey or showItem, since it sets menuId and the frame sprites;
 * onEnter replaces the loader and collectGarbage drops it. handleKey loads a list, records the
 * key, moves the observer registration and applies the skin. showItem does the same for the
 * overlay. pushPopup parks the current list and popPopup brings it back. Pointer calls go either
 * to the widgets or to the top popup.
 */
package game;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import app.ui.Dialog2;
import app.ui.Widget;
import java.util.Vector;
import libs.framework.BaseScene;
import libs.framework.IntList;
import libs.framework.Painter;
import libs.framework.Sprite;

/**
 * The OptionListener callbacks here do nothing unless a subclass overrides them.
 */
public class MenuScreen extends BaseScene implements OptionListener {

    // Theme sprites
    protected Animation frameLeft;
    protected Animation frameRight;
    protected Animation frameTop;
    protected Animation frameBottom;
    protected Sprite scrollThumb;
    protected Animation frameSelected;
    /**
     * Set only by onEnter.
     */
    boolean initialized;
    public int focusIndex;
    /**
     * Toggled by onPause and onResume and reported by isPaused.
     */
    boolean paused;
    public String title;
    public boolean changed = false;

    // State
    public ScrollList currentItem;
    /**
     * Drawn above the current list and preferred for input while overlayActive is set.
     */
    public ScrollList overlayItem;

    protected boolean hasSelection;
    /**
     * drawLists and getActiveList require both the flag and a non-null list.
     */
    protected boolean overlayActive;
    protected boolean itemActive;

    protected int menuId;

    protected Sprite buttonSheet;
    protected Sprite textSheet;

    protected long timeoutMillis = 5000L;

    // Item frame sprites, chosen by the item's style
    protected Sprite[] normalFrames = new Sprite[6];
    protected Sprite[] selectedFrames = new Sprite[6];

    /**
     * The last element is the top popup. It is the only one drawn and the only one that gets
     * input.
     */
    Vector<Dialog2> popups = new Vector<>();

    public int screenId;
    public GameController game;

    protected int backgroundColor;
    /**
     * Both are updated only when handleKey switches to a different list object. -1 means none yet.
     */
    protected int previousKey;
    protected int currentKey;
    public Vector itemStack;
    public IntList keyStack;          // stack of keys for navigation
    public IntList overlayKeyStack;

    public MenuScreen(GameController game, int screenId) {
        super(screenId);
        this.screenId = screenId;
        this.game = game;

        // These statics are overwritten by every constructor with 40 units converted to pixels.
        MenuScreen.buttonWidth = GameController.toPixels(40.0F);
        MenuScreen.buttonHeight = GameController.toPixels(40.0F);

        backgroundColor = 0;
        previousKey = -1;
        currentKey = -1;

        itemStack = new Vector();
        keyStack = new IntList();
        overlayKeyStack = new IntList();
    }

    // --- UI & rendering helpers ------------------------------------------------------------

    protected final void initMenu(int menuFileId) {
        // The loader is created here only if missing, while onEnter() always replaces it, which
        // also empties its item cache.
        if (menuSystem == null) {
            menuSystem = new MenuLoader(game);
        }
        currentItem = null;
        // A null imageA means the theme is not loaded. The sprites are stored on the controller,
        // so they load once and every later initMenu only copies the references.
        if (game.imageA == null) {
            game.imageA = Sprite.loadFrame(game.fileStore, 5007);
            game.imagesA[0] = Sprite.loadFrame(game.fileStore, 5029);
            game.imagesA[1] = Sprite.loadFrame(game.fileStore, 5031);
            game.imagesA[2] = Sprite.loadFrame(game.fileStore, 5035);
            game.imagesA[3] = Sprite.loadFrame(game.fileStore, 5030);
            game.imagesA[4] = Sprite.loadFrame(game.fileStore, 5034);

            game.imagesB[0] = Sprite.loadFrame(game.fileStore, 5043);
            game.imagesB[1] = Sprite.loadFrame(game.fileStore, 15043);
            game.imagesB[2] = Sprite.loadFrame(game.fileStore, 15044);
            game.imagesB[3] = Sprite.loadFrame(game.fileStore, 15045);
            game.imagesB[4] = Sprite.loadFrame(game.fileStore, 15046);

            Sprite baseSprite = Sprite.loadFrame(game.fileStore, 5019);
            // Each frame animation is built with a tile the size of the whole scaled sprite.
            game.frameRightSprite = new Animation(baseSprite, baseSprite.getScaledWidth(), baseSprite.getScaledHeight());
            // The left frame is a mirrored copy of the same image used for the right frame
            // (frameLeft takes frameLeftSprite, frameRight takes frameRightSprite).
            game.frameLeftSprite = new Animation(baseSprite.mirroredCopy(), baseSprite.getScaledWidth(), baseSprite.getScaledHeight());

            baseSprite = Sprite.loadFrame(game.fileStore, 5020);
            game.frameTopSprite = new Animation(baseSprite, baseSprite.getScaledWidth(), baseSprite.getScaledHeight());

            baseSprite = Sprite.loadFrame(game.fileStore, 5021);
            game.frameBottomSprite = new Animation(baseSprite, baseSprite.getScaledWidth(), baseSprite.getScaledHeight());

            baseSprite = Sprite.loadFrame(game.fileStore, 5022);
            game.imageG = baseSprite;

            baseSprite = Sprite.loadFrame(game.fileStore, 5023);
            game.frameSelectedSprite = new Animation(baseSprite, baseSprite.getScaledWidth(), baseSprite.getScaledHeight());
        }
        scrollThumb = game.imageG;
        buttonSheet = game.imageA;
        textSheet = game.imageB;

        normalFrames[0] = game.imagesA[0];
        normalFrames[1] = game.imagesA[1];
        normalFrames[2] = game.imagesA[2];
        normalFrames[3] = game.imagesA[3];
        normalFrames[4] = game.imagesA[4];
        selectedFrames[0] = game.imagesB[0];
        selectedFrames[1] = game.imagesB[1];
        selectedFrames[2] = game.imagesB[2];
        selectedFrames[3] = game.imagesB[3];
        selectedFrames[4] = game.imagesB[4];

        frameLeft = game.frameLeftSprite;
        frameRight = game.frameRightSprite;
        frameTop = game.frameTopSprite;
        frameBottom = game.frameBottomSprite;
        frameSelected = game.frameSelectedSprite;
        // Only the flag is cleared. overlayItem and overlayKeyStack keep their values.
        overlayActive = false;
        // List id handed to the loader, which opens it only while its cache is empty.
        menuId = menuFileId;
    }

    protected final ScrollList loadItem(int key) {
        return menuSystem.loadItem(menuId, key, this);
    }

    public final ScrollList getList(int key) {
        return menuSystem.loadItem(menuId, key, this);
    }

    /**
     * Clears the loader cache, both key stacks and the three list references. overlayItem and the
     * active flags are left as they are.
     */
    protected final void deactivateMenu() {
        System.out.println("Deactivating menu system...");
        if (menuSystem != null) {
            menuSystem.reset();
        }
        if (keyStack != null) {
            keyStack.clear();
        }
        if (overlayKeyStack != null) {
            overlayKeyStack.clear();
        }
        currentItem = null;
        pendingItem = null;
        previousItem = null;
    }

    protected void handleKey(int key) {
        int keyStackSize;
        boolean flag;
        int loadKey;
        ScrollList item;
        // Outside the full version, keys 37 and 40 become 0, which clears both lists and returns.
        // Keys 51, 79, 46, 73 and 57 are evicted so their lists are rebuilt on each open.
        if (!GameController.isFullVersion()) {
            if (key == 37 || key == 40) {
                key = 0;
            }
            if (key == 0) {
                currentItem = null;
                overlayItem = null;
                return;
            }
            if (key == 51 || key == 79 || key == 46
                    || key == 73 || key == 57) {
                menuSystem.removeKey(key);
            }
        } else if (key == 17) {
            menuSystem.removeKey(key);
        }

        // key must index an item in the menu file, since loadItem returns null otherwise.
        item = loadItem(key);
        game.lastSelected = -1;
        game.viewport = null;
        // Lists with flags 1 open as the overlay and leave keyStack and currentItem unchanged.
        if (item.flags == 1) {
            showItem(key, item);
            return;
        }
        // A key is pushed only if it is not already on top. Keys 31, 64, 22 and 13 are never
        // recorded.
        if (keyStack.getSize() == 0 || Integer.valueOf(keyStack.get(keyStack.getSize() - 1)).intValue() != key) {
            if (key != 31 && key != 64 && key != 22 && key != 13) {
                keyStack.add(key);
                // Drop every entry after the first occurrence of this key
                flag = false;
                loadKey = 0;
                while (loadKey < keyStack.getSize()) {
                    keyStackSize = Integer.valueOf(keyStack.get(loadKey)).intValue();
                    if (flag) {
                        keyStack.removeAt(loadKey);
                        loadKey--;
                    } else if (keyStackSize == key) {
                        flag = true;
                    }
                    loadKey++;
                }
                // In scene 2, key 9 resets the stack to just [9].
                if (key == 9 && MainApplication.getInstance().isScene(2)) {
                    keyStack.clear();
                    keyStack.add(new Integer(key).intValue());
                }
            }
        }
        // The old list and its selection index are saved before the swap.
        previousItem = currentItem;
        if (previousItem != null) {
            previousIndex = previousItem.getSelectedIndex();
        } else {
            previousIndex = -1;
        }

        currentItem = item;
        if (previousItem != null) {
            // The observer moves to the new list. When the list is the same cached instance, it is
            // removed here and added back below.
            previousItem.removeObserver(this);
        }
        pendingItem = null;
        // frameStyle comes from the first header short in the menu file. A value of 0 picks the
        // normal frames, and anything else picks the selected frames.
        if (currentItem.frameStyle == 0) {
            currentItem.setImages(buttonSheet, normalFrames, textSheet, scrollThumb);
        } else {
            currentItem.setImages(buttonSheet, selectedFrames, textSheet, scrollThumb);
        }
        // Cached keys return the same instance, so reopening the current key does not call
        // onItemChanged.
        if (currentItem != previousItem) {
            previousKey = currentKey;
            currentKey = key;
            onItemChanged(key);
        }
        if (currentItem != null) {
            currentItem.ensureSelection();
            currentItem.addObserver(this);
        }
        hasSelection = true;
        itemActive = true;
    }

    protected void onItemChanged(int keyCode) {
        // Derived classes can override logic when items change.
    }

    /**
     * The hit box runs from the anchor to the width minus arrowInset across, and spans the content
     * area down. For example, listY 100, inset 8 and title 20 give contentY 128, and innerHeight
     * 200 with margin 10 gives a bottom of 338. The overlay is tested in preference to the current
     * list.
     */
    public final boolean isOverList(int x, int y) {
        ScrollList current;
        int listX;
        int listY;
        int inset;
        int titleHeight;
        int innerHeight;
        boolean flag;

        flag = false;
        current = null;
        if (overlayActive && overlayItem != null) {
            current = overlayItem;
        } else if (currentItem != null) {
            current = currentItem;
        }
        if (current != null) {
            listX = current.computeAnchorX();
            listY = current.computeAnchorY();
            inset = current.getFrameInset();
            titleHeight = current.getTitleHeight();
            innerHeight = current.getInnerHeight();

            int contentY = listY + inset + titleHeight;
            int contentBottom = contentY + innerHeight + ScrollList.margin;

            if (x >= listX && x <= (listX + current.getWidth()) - ScrollList.arrowInset
                    && y >= contentY && y <= contentBottom) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Parks the current item while a popup is shown. Only restoreCurrentItem brings it back. A popup
     * pushed over another keeps the item parked by the first when no item is current.
     */
    protected void hideCurrentItem() {
        if (currentItem != null || popups.isEmpty()) {
            pendingItem = currentItem;
        }
        currentItem = null;
        state = 5;
    }

    /**
     * handleKey and deactivateMenu clear pendingItem, so after either one a popped popup restores
     * nothing.
     */
    protected final void restoreCurrentItem() {
        if (pendingItem != null) {
            itemActive = true;
            currentItem = pendingItem;
            currentItem.ensureSelection();
        }
    }

    /**
     * Unlike handleKey, this calls onItemChanged on every call, even for the key already shown.
     */
    public final void showItem(int key, ScrollList item) {
        int keyStackSize;
        int i;
        boolean flag;
        onItemChanged(key);
        // A null item is loaded by key, which also clears the controller's selection and viewport.
        if (item == null) {
            item = loadItem(key);
            game.lastSelected = -1;
            game.viewport = null;
        }

        if (overlayKeyStack.getSize() == 0 || Integer.valueOf(overlayKeyStack.get(overlayKeyStack.getSize() - 1)).intValue() != key) {
            // The excluded keys differ from handleKey: 34 here in place of 13.
            if (key != 31 && key != 64 && key != 22 && key != 34) {
                keyStackSize = new Integer(key).intValue();
                overlayKeyStack.add(keyStackSize);
                // Drop every entry after the first occurrence of this key
                flag = false;
                i = 0;
                while (i < overlayKeyStack.getSize()) {
                    keyStackSize = Integer.valueOf(overlayKeyStack.get(i)).intValue();
                    if (flag) {
                        overlayKeyStack.removeAt(i);
                        i--;
                    } else if (keyStackSize == key) {
                        flag = true;
                    }
                    i++;
                }
            }
        }
        overlayActive = true;
        item.ensureSelection();
        item.addObserver(this);
        if (item.frameStyle == 0) {
            item.setImages(buttonSheet, normalFrames, textSheet, scrollThumb);
        } else {
            item.setImages(buttonSheet, selectedFrames, textSheet, scrollThumb);
        }
        overlayItem = item;
    }

    /**
     * Sets itemActive back on so the current list draws and ticks again.
     */
    public final void closeOverlay() {
        overlayKeyStack.clear();
        overlayActive = false;
        overlayItem = null;
        itemActive = true;
    }

    public final void openOverlay(int key) {
        // These keys are evicted first, so their lists are rebuilt fresh.
        if (key == 79 || key == 15 || key == 57) {
            forgetKey(key);
        }
        showItem(key, null);
    }

    public final void forgetKey(int i) {
        menuSystem.removeKey(i);
    }

    /**
     * The clip is reset to the whole scene before filling, which replaces any clip the caller set.
     */
    private void dimScene(Painter g) {
        g.setColor(0x60000000); // semi-transparent black
        g.setClipRect(0, 0, getSceneWidth(), getSceneHeight());

        g.fillRect(0, 0, getSceneWidth(), getSceneHeight());
    }

    /**
     * Fills the whole screen with backgroundColor, which starts at 0.
     */
    public void drawBackground(Painter g, boolean full) {
        g.setColor(backgroundColor);
        g.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
        g.fillViewport(GameController.screenWidth, GameController.screenHeight);
    }

    /**
     * The scene is dimmed once under the current list and again under the overlay, so the current
     * list looks darker while an overlay is up. The current list gets false as its last argument
     * while an overlay shows.
     */
    public final void drawLists(Painter g) {
        int baseX;
        int baseY;

        if (itemActive && currentItem != null) {
            baseX = currentItem.computeAnchorX();
            baseY = currentItem.computeAnchorY();

            dimScene(g);

            currentItem.drawAll(g, baseX, baseY, true, !overlayActive);
        }

        if (overlayActive && overlayItem != null) {
            Point pos = overlayPosition;

            pos.x = overlayItem.computeAnchorX();
            pos.y = overlayItem.computeAnchorY();

            if (overlayActive) {
                dimScene(g);

                overlayItem.drawAt(g, pos.x, pos.y, true);
            }
        }
    }

    public boolean canFocus() {
        return false;
    }

    @Override
    public final boolean isPaused() {
        return paused;
    }

    @Override
    public void onKeyPressed(int key) {
    }

    @Override
    public void onTick() {
        super.onTick();

        if (itemActive && currentItem != null) {
            long delta = getFrameDelay();

            // The scroll step is 10 plus the frame delay. For example, a delay of 16 gives 26.
            currentItem.tickScroll((int) (10 + delta));
        }
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
    }

    /**
     * Centering offset with each size halved and rounded down separately. For example,
     * centerOffset(101, 40) is 50 - 20 = 30.
     */
    public static int centerOffset(int outer, int inner) {
        return (outer >> 1) - (inner >> 1);
    }

    @Override
    public void renderContent(Painter p) {
    }

    /**
     * Reusable point holders. drawLists writes the overlay anchor into overlayPosition on every
     * draw.
     */
    protected final Point pointA = new Point();
    protected final Point pointB = new Point();
    protected final Point overlayPosition = new Point();
    protected final Point scratchPosition = new Point();
    protected final Point tempPosition = new Point();

    protected final StringBuffer textBuffer = new StringBuffer();

    /**
     * Parks the current list, then centres the dialog. For example, a 480-wide scene and a
     * 300-wide dialog give x 90.
     */
    public final void pushPopup(Dialog2 dialog) {
        hideCurrentItem();
        dialog.setOffset((getSceneWidth() - dialog.getWidth()) / 2,
                (getSceneHeight() - dialog.getHeight()) / 2);
        popups.add(dialog);
    }

    /**
     * Passing null needs at least one popup, because Vector.lastElement throws on an empty vector.
     * After removal the controller bounds go back to the whole scene and any parked list returns.
     */
    public final void popPopup(Dialog2 dialog) {
        if (dialog == null) {
            dialog = popups.lastElement();
        }
        if (dialog != null) {
            popups.remove(dialog);
            dialog.fireDismiss();

            game.setBounds(0.0F, 0.0F, getSceneWidth(), getSceneHeight());

            restoreCurrentItem();
        }
    }

    public final void drawPopup(Painter g) {
        if (popups.size() > 0) {
            dimScene(g);
            popups.lastElement().renderContent(g);
        }
    }

    /**
     * Without popup mode, the first widget that reports a hit wins. In popup mode only the top
     * popup is asked, and the result is true whenever one exists, whatever it reports.
     */
    public final boolean pressAt(float x, float y, boolean popup) {
        if (!popup) {
            boolean handled = false;
            for (int i = 0; i < components.size(); i ++) {
                if (components.elementAt(i).handleHover((int)x, (int)y)) {
                    handled = true;
                    break;
                }
            }
            return handled;
        }
        if (popups.size() > 0) {
            popups.lastElement().handleHover((int)x, (int)y);
            return true;
        }
        return false;
    }

    /**
     * Same routing as pressAt, using touch handling.
     */
    public final boolean releaseAt(float x, float y, boolean popup) {
        if (!popup) {
            boolean handled = false;
            for (int i = 0; i < components.size(); i ++) {
                if (components.elementAt(i).handleTouch((int)x, (int)y)) {
                    handled = true;
                    break;
                }
            }
            return handled;
        }
        if (popups.size() > 0) {
            popups.lastElement().handleTouch((int)x, (int)y);
            return true;
        }
        return false;
    }

    /**
     * Same routing as pressAt, using hover tests.
     */
    public final boolean dragAt(float x, float y, boolean popup) {
        if (!popup) {
            boolean handled = false;
            for (int i = 0; i < components.size(); i ++) {
                if (components.elementAt(i).isHovered((int)x, (int)y)) {
                    handled = true;
                    break;
                }
            }
            return handled;
        }
        if (popups.size() > 0) {
            popups.lastElement().isHovered((int)x, (int)y);
            return true;
        }
        return false;
    }

    /**
     * Pops the top popup first. Without popups, back is reported as consumed only while a list is
     * current.
     */
    @Override
    public boolean onBackKey() {
        if (popups.size() > 0) {
            popPopup(popups.lastElement());
            return true;
        }
        return currentItem != null;
    }

    // --- Component management ----------------------------------------------------------------
    protected Vector<Widget> components = new Vector<Widget>();

    public final void addChild(Widget component) {
        components.add(component);
    }

    public final void removeComponent(Widget component) {
        components.remove(component);
    }

    // --- Rendering ----------------------------------------------------------------------------

    public final void render(Painter p) {
        // Widgets draw in insertion order, so later ones paint over earlier ones.
        for (Widget component : components) {
            component.renderContent(p);
        }
    }

    /**
     * Replaced by onEnter and set to null by collectGarbage.
     */
    MenuLoader menuSystem;
    boolean menuInitialized;
    public ScrollList pendingItem;
    public ScrollList previousItem;
    public int previousIndex;
    /**
     * -1 means no tutorial message is queued.
     */
    public int queuedMessage = -1;
    int state = 1;

    /**
     * The overlay wins over the current list. Each needs its active flag set.
     */
    public final ScrollList getActiveList() {
        if (overlayActive && overlayItem != null) {
            return overlayItem;
        } else if (itemActive && currentItem != null) {
            return currentItem;
        } else {
            return null;
        }
    }

    public static int buttonWidth = 0;
    public static int buttonHeight = 0;

    @Override
    public void onValueChanged(int source, int index, Object value) {
    }

    @Override
    public void onSelect(int source, int index, int value) {
    }

    /**
     * Action 0 navigates to the key, action 4 closes the overlay, and other actions are ignored.
     */
    public void handleAction(int source, int action, int key) {
        if (action == 0) {
            handleKey(key);
        } else if (action == 4) {
            closeOverlay();
        }
    }

    public void onItemOpened(ScrollList opened, int keyCode, int index) {
    }

    /**
     * Codes 660 to 683 map to message indices 0 to 23 (665 gives 5). Any other code is shown as a
     * plain message.
     */
    public void showTutorialMessage(int keyCode) {
        int messageIndex = keyCode - 660;
        if (messageIndex < 0 || messageIndex > 23) {
            showMessage(game.getString(keyCode));
        } else {

            // While an overlay is open, or scene 2 has a moveBuffer, only the first code is
            // queued. Later ones are dropped until queuedMessage is reset to -1.
            if (overlayActive || (MainApplication.getInstance().isScene(2) && game.getGameScreen().moveBuffer != null)) {
                if (queuedMessage == -1) {
                    queuedMessage = keyCode;
                }
            } else {
                // Each tutorial message is shown only once, and the flag is saved before the
                // overlay opens.
                if (!game.tutorialDone[messageIndex]) {
                    game.tutorialDone[messageIndex] = true;
                    game.tutorialDirty = true;
                    game.saveTutorial();
                    // Scene 1 uses message list 57 and other scenes use list 45.
                    if (MainApplication.getInstance().isScene(1)) {
                        openOverlay(57);
                    } else {
                        openOverlay(45);
                    }
                    // This relies on openOverlay having set overlayItem through showItem.
                    TextItem textItem = overlayItem.getItem(0);
                    // The first text line is emptied before new text is laid out, 60 units
                    // narrower than the overlay.
                    textItem.lines.firstElement().removeAllElements();
                    textItem.resetText(game.getString(keyCode), overlayItem.getWidth() - GameController.toPixels(60.0F));
                }
            }
        }
    }

    public void showMessage(String message) {
        // A message opens only if no overlay is up or the open overlay is not this scene's message
        // list. For example, in scene 1 with list 57 already open, the new message is dropped.
        if (!overlayActive || (MainApplication.getInstance().isScene(1) ? overlayItem.getType() != 57 : overlayItem.getType() != 45)) {
            if (MainApplication.getInstance().isScene(1)) {
                openOverlay(57);
            } else {
                openOverlay(45);
            }
            TextItem textItem = overlayItem.getItem(0);
            textItem.lines.firstElement().removeAllElements();
            textItem.resetText(message, overlayItem.getWidth() - GameController.toPixels(60.0F));
        }
    }

    @Override
    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    @Override
    public boolean onPointerReleased(int x, int y) {
        return false;
    }

    @Override
    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    @Override
    public void onEnter() {
        super.onEnter();

        initialized = true;
        // Each entry gets a fresh loader, so cached lists from a previous visit are rebuilt.
        menuSystem = new MenuLoader(GameController.getInstance());
    }

    @Override
    public void collectGarbage() {
        // Leaves menuSystem null, so onEnter or initMenu must run before any list is loaded again.
        if (menuSystem != null) {
            menuSystem.reset();
            menuSystem = null;
        }
        components.removeAllElements();
        super.collectGarbage();
    }

    @Override
    public final int getContentWidth() {
        return getSceneWidth();
    }

    @Override
    public final int getContentHeight() {
        return getSceneHeight();
    }
}
