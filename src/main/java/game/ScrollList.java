/*
 * Keeps a framed, scrollable menu panel of TextItem rows, plus short[] rows that tie a key
 * direction to an action, a target and an optional countdown. drawAll measures the rows once. It
 * then draws the frame, title, rows, scroll thumb, any attached top, bottom or side panels and the
 * on-screen action icons, recording each row's rectangle as it goes. Keys go through onNavigate,
 * touches through onPress, dragBy and onRelease, and the countdown through tickScroll; results
 * reach OptionListener observers or the MenuScreen listener. Touch tests read rectangles and
 * lastX/lastY written by drawAll, so a list must be drawn before it can be tapped.
 */
package game;

import app.image.Placeholder;
import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.audio.MiscUtils;
import libs.framework.Painter;
import libs.framework.Sprite;
import libs.text.TextWrapper;

public class ScrollList {
    /**
     * Layout metrics in pixels, shared by all lists. These initial values hold only until the
     * first list is constructed.
     */
    public static int margin = 4;
    public static int lineSpacing = 2;
    public static int borderWidth = 1;
    public static int innerPadding = 1;
    public static int scrollGap = 3;
    public static int arrowInset = 6;
    public static int titleGap = 4;
    public static int defaultFrameThickness = 3;
    /**
     * These bound the automatic height in getHeight. maxHeight is also split 2/3 and 1/3 when
     * panels are attached.
     */
    public static int maxHeight = 240;
    public static int minHeight = 40;

    protected boolean keyNavigated;
    /**
     * Screen position from the last drawAll. onPress and onRelease test whether a touch lands on
     * the panel against it.
     */
    public int lastX;
    public int lastY;
    public int quantity;
    public int paidResource;

    MenuScreen listener;
    public int anchorX;
    public int scrollLimit;
    /**
     * Vertical pixel shift of the rows: zero puts the first drawn row at the top, and negative
     * values move rows up. drawAll clamps it and dragBy changes it.
     */
    public int scrollOffset;
    public int focusRow;
    /**
     * True when the first layout pass found rows needing more than the inner height. It enables
     * dragging and the scroll thumb.
     */
    boolean overflowing;

    /**
     * Screen y of the first row slot, written by drawAll and used as the top of the scroll track.
     */
    int contentTop;
    int contentHeight;
    /**
     * When false, the next drawAll reruns the overflow measurement. detached set true makes
     * getInnerHeight recompute instead of using cachedInnerHeight.
     */
    boolean layoutDone;
    boolean detached;
    int cachedInnerHeight;
    /**
     * lastDragY is -1 until a drag starts. pressOffset keeps scrollOffset at press time so
     * onRelease can tell a tap from a drag.
     */
    int lastDragY;
    int pressOffset;
    /**
     * As read by drawFrame: index 0 is a four-frame corner strip, 1 and 2 the top and bottom
     * edges, 4 the left edge and 3 the right edge.
     */
    public Sprite[] frameImages;
    public Vector observers;
    public short flags;
    /**
     * Panels drawn together with this one. Attaching a top or bottom panel gives this panel 2/3 of
     * maxHeight and the attached one 1/3.
     */
    protected ScrollList topPanel;
    protected ScrollList bottomPanel;
    protected ScrollList sidePanel;
    protected GameController skin;
    /**
     * Any value other than -1 replaces the position computed by computeAnchorX or computeAnchorY.
     */
    public int fixedX;
    public int fixedY;
    protected byte leftInset;
    protected byte topInset;
    public int type;
    public int width;
    public int maxPanelHeight;
    /**
     * A positive value is a fixed height in pixels. -1 or 0 lets getHeight size the panel from its
     * rows.
     */
    public int fixedHeight;
    public boolean visible;
    protected boolean showFrame;
    public TextPaint bodyFont;
    public TextPaint selectFont;
    public TextPaint titleFont;
    public TextPaint hintFont;
    protected boolean wrapAround;
    protected int pageIndex;
    protected byte alignX;
    protected byte alignY;
    public int anchorModeX;
    public int anchorModeY;
    String title;
    public Vector<TextItem> items;
    /**
     * Each element is a short[4] of direction, action, target and timer (-1 for none). Every
     * lookup scans from the newest element, so a later row overrides an earlier one.
     */
    protected Vector rowData;
    protected Vector extraRowData;
    /**
     * -1 means nothing is selected.
     */
    public int selectedIndex;
    /**
     * Index of the first row drawn. Rows above it are skipped rather than drawn off the panel.
     */
    protected int topItemIndex;
    protected int scrollPhase;
    protected int idleTimer;
    /**
     * After a draw, holds the number of rows from topItemIndex to the end of the list.
     */
    protected int visibleCount;
    /**
     * Countdown lowered by tickScroll. A negative value means stopped or already fired.
     */
    protected int rowTimer;
    public Sprite topImage;
    public Sprite buttonImage;
    public Sprite thumbImage;
    public int frameStyle;
    /**
     * Turns true the first time drawAll sees topItemIndex above 0 and stays so until clearItems.
     * While true, the text column is narrower.
     */
    public boolean scrolledOnce;
    /**
     * GameScreen sets 3 on panel 9; nothing reads it.
     */
    public int selectMode;

    /**
     * The listener gets onItemOpened from onRelease and tickScroll, so it must be set before
     * either can fire.
     */
    public final void setListener(MenuScreen listener) {
        this.listener = listener;
    }

    /**
     * A height of 65535 asks for automatic height. x and y are stored as alignX and alignY.
     */
    public ScrollList(int mode, String header, TextPaint font, boolean needBorder, boolean wrap, int height, byte x, byte y, byte anchorModeX, byte anchorModeY) {
        this.layoutDone = false;
        this.detached = false;
        this.cachedInnerHeight = -1;
        this.lastDragY = -1;
        this.pressOffset = 0;
        this.frameImages = null;
        this.observers = null;
        this.flags = (short) 0;
        this.topPanel = null;
        this.bottomPanel = null;
        this.sidePanel = null;
        this.skin = GameController.getInstance();
        // These statics are shared by every list and are rewritten by each constructor. lineSpacing
        // follows the font of the list built most recently.
        margin = GameController.toPixels(4.0f);
        lineSpacing = font.getTextHeight() / 4;
        borderWidth = GameController.toPixels(1.0f);
        innerPadding = GameController.toPixels(1.0f);
        scrollGap = GameController.toPixels(3.0f);
        arrowInset = GameController.toPixels(6.0f);
        titleGap = GameController.toPixels(4.0f);
        defaultFrameThickness = GameController.toPixels(10.0f);
        this.fixedX = -1;
        this.fixedY = -1;
        // For example, a mode other than 9 with a uiScale of 1.5 turns 250 into 375 before
        // toPixels scales it.
        int baseWidth = mode == 9 ? 140 : 250;
        // maxHeight leaves one tile of screen height free.
        maxHeight = GameController.screenHeight - GameController.tileSize;
        minHeight = GameController.toPixels(60.0f);
        this.leftInset = (byte) 0;
        this.topInset = (byte) 0;
        int scaled = GameController.toPixels((float) ((int) (((float) baseWidth) * GameController.uiScale)));
        this.topPanel = null;
        this.bottomPanel = null;
        this.sidePanel = null;
        this.type = mode;
        this.width = scaled;
        this.maxPanelHeight = maxHeight;
        if (height == 65535) {
            this.fixedHeight = -1;
        } else {
            this.fixedHeight = GameController.toPixels((float) height);
        }
        this.visible = true;
        this.showFrame = needBorder;
        this.bodyFont = this.skin.brownFont;
        this.selectFont = this.skin.plainFont;
        this.titleFont = this.skin.titleFont;
        this.hintFont = this.skin.darkFont;
        this.wrapAround = wrap;
        this.pageIndex = 0;
        this.alignX = x;
        this.alignY = y;
        this.anchorModeX = anchorModeX;
        this.anchorModeY = anchorModeY;
        this.title = header;
        // The initial capacities and growth steps only affect allocation, not behaviour.
        this.items = new Vector<>(10, 5);
        this.rowData = new Vector<>(5, 2);
        this.extraRowData = new Vector<>(5, 2);
        this.selectedIndex = -1;
        this.topItemIndex = 0;
        this.frameImages = null;
        this.observers = null;
        this.flags = (short) 0;
        this.scrollPhase = 0;
        this.idleTimer = 0;
        this.visibleCount = 0;
        this.rowTimer = 0;
        this.flags = (short) 0;
        this.topImage = null;
        this.buttonImage = null;
        this.thumbImage = null;
        this.frameStyle = 0;
        this.scrolledOnce = false;
    }

    /**
     * Draws with the action icons included. Attached panels are drawn through this method too.
     */
    public void drawAt(Painter g, int x, int y, boolean clipped) {
        drawAll(g, x, y, clipped, true);
    }

    /**
     * Leaves items, rowData, fonts and title unset, so a subclass must fill them before drawing or
     * adding items.
     */
    protected ScrollList() {
        this.layoutDone = false;
        this.detached = false;
        this.cachedInnerHeight = -1;
        this.lastDragY = -1;
        this.pressOffset = 0;
        this.frameImages = null;
        this.observers = null;
        this.flags = (short) 0;
        this.topPanel = null;
        this.bottomPanel = null;
        this.sidePanel = null;
    }

    /**
     * clipItems decides whether rows, thumb, rewrap and the attached panels' rows are drawn;
     * drawExtra adds the bottom-screen action icons.
     */
    public void drawAll(Painter g, int x, int y, boolean clipItems, boolean drawExtra) {
        this.lastX = x;
        this.lastY = y;
        // The pass stops at the first row that pushes the running total past the inner height, and
        // overflowing records whether that happened. For example, with 235 px inner height and 100
        // px rows, it is set on the third row.
        if (!this.layoutDone) {
            this.overflowing = false;
            this.contentHeight = 0;
            int available = getInnerHeight();
            int used = 0;
            for (int i = 0; i < this.items.size(); i++) {
                int h = this.items.elementAt(i).getHeight();
                used += h;
                this.contentHeight += h;
                if (used > available) {
                    this.overflowing = true;
                    break;
                }
            }
            // contentHeight is then replaced by the full sum of row heights, not the partial sum
            // from the loop.
            this.contentHeight = getTotalRowHeight();
            this.layoutDone = true;
        }
        if (this.items.size() > 0) {
            TextItem firstItem = this.items.elementAt(0);
            if (firstItem != null) {
                firstItem.getHeight();
            }
        }
        g.setClipRect(x, y, this.width, getHeight());
        if (this.visible) {
            if (this.type != 28 && this.type != 29) {
                drawFrame(g, x, y, this.width, getHeight(), getFrameThickness(), this.showFrame, this.frameImages);
            } else {
                drawFrame(g, x, y, this.width, getHeight(), getFrameThickness(), this.showFrame, this.frameImages);
            }
        }
        if (this.title != null && this.title.length() > 0) {
            int titleY = y + getFrameInset();
            g.setClipRect(x, y, this.width, getHeight());
            this.titleFont.setColor(-520093697);
            // The title is placed at the middle of the title band, centred across the panel. For
            // types 28 and 29 it is placed 20 units in from the right edge.
            if (this.type != 29 && this.type != 28) {
                this.titleFont.drawText(g, this.title, (this.width >> 1) + x, (getTitleHeight() >> 1) + titleY, 3);
            } else {
                this.titleFont.drawText(g, this.title, (this.width + x) - GameController.toPixels(20.0f), (getTitleHeight() >> 1) + titleY, 10);
            }
            g.setColor(-4678016);
            // A rule under the title, inset 2 px at each end of the text column.
            g.drawHLine((getLeftOffset() + x) + 2, (getTitleHeight() + titleY) - 1, getRowWidth() - 4);
        }
        if (clipItems) {
            int panelWidth = this.width;
            int listHeight = getHeight();
            int textLeft = x + getLeftOffset();
            // top is the first row slot, below the frame inset, the title and scrollGap.
            int top = getFrameInset() + y + getTitleHeight() + scrollGap;
            this.contentTop = top;
            // The row clip runs from the text column to the panel's right edge and stops scrollGap
            // plus the frame inset above the bottom.
            g.setClipRect(textLeft, top, panelWidth - (textLeft - x), listHeight - ((top - y) + getFrameInset() + scrollGap));
            if (this.items.size() != 0) {
                // The offset is held inside an overscroll band. For example, with overscroll 40,
                // content 600 and height 300, scrollOffset stays between -340 and 40, so the list
                // can be pulled 40 px past either end.
                int overscroll = GameController.toPixels(40.0f);
                if (this.scrollOffset > overscroll) {
                    this.scrollOffset = overscroll;
                }
                if (this.scrollOffset < (-getContentHeight()) + getHeight() - overscroll) {
                    this.scrollOffset = (-getContentHeight()) + getHeight() - overscroll;
                }
                // The painter's region is saved here and restored by setViewport after the rows.
                int clipTop = (int) g.offsetY;
                int clipHeight = (int) g.height;
                int clipLeft = (int) g.offsetX;
                int clipWidth = (int) g.width;
                TextItem firstItem = this.items.elementAt(0);
                if (firstItem != null) {
                    firstItem.getHeight();
                    g.getHeight();
                }
                // wasScrolled holds the value from before this frame, so the rewrap below runs
                // only on the frame where scrolledOnce turns true.
                boolean wasScrolled = this.scrolledOnce;
                if (!this.scrolledOnce) {
                    this.scrolledOnce = this.topItemIndex > 0;
                }
                int textTop = top + this.scrollOffset;
                int i;
                for (i = this.topItemIndex; i < this.items.size(); i++) {
                    TextItem item = this.items.elementAt(i);
                    item.getHeight();
                    int actualContentW = getRowWidth();
                    boolean selected;
                    if (i == this.selectedIndex) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                    int itemH = item.getHeight();
                    // The row rectangle is recorded every frame and moves with scrollOffset.
                    // onPress reads it for hit testing.
                    item.left = textLeft;
                    item.top = textTop;
                    item.width = actualContentW;
                    // The filled highlight is drawn only for showsSelection rows without a selected-text
                    // style. Rows with one get a style change instead.
                    if (selected && item.selectedFont == null && item.showsSelection) {
                        g.setColor(-7322074);
                        g.fillRect((float) (textLeft + 1), (float) (textTop + 1), (float) (actualContentW - 1), (float) (itemH - 2));
                        g.setColor(-7322074);
                        g.drawRectOutline((float) textLeft, (float) textTop, (float) actualContentW, (float) (itemH - 1));
                    }
                    int availableW = actualContentW - (innerPadding << 1);
                    int contentCount = 0;
                    if (item.lines != null) {
                        contentCount = item.lines.size() + 0;
                    }
                    if (item.items != null) {
                        contentCount += item.items.size();
                    }
                    int anchorX;
                    int alignFlags;
                    // With exactly one line or icon, item.mode picks the left edge (0), the right
                    // end of the padded width (1) or its middle. Rows with several parts start
                    // every part at the left and use their own offsets.
                    if (contentCount == 1) {
                        switch (item.mode) {
                            case 0:
                                anchorX = textLeft;
                                alignFlags = 20;
                                break;
                            case 1:
                                anchorX = textLeft + availableW;
                                alignFlags = 24;
                                break;
                            default:
                                anchorX = (availableW >> 1) + textLeft;
                                alignFlags = 17;
                                break;
                        }
                    } else {
                        anchorX = textLeft;
                        alignFlags = 20;
                    }
                    if (item.items != null) {
                        for (int i2 = 0; i2 < item.items.size(); i2++) {
                            Animation icon = item.items.elementAt(i2);
                            if (icon != null) {
                                // Icons are centred vertically in the row. For example, a 40 px
                                // row with a 16 px frame puts the icon 12 px below the row top.
                                int iconPivotY = (item.getHeight() - ((int) icon.getFrameHeight()) >> 1) + textTop;
                                g.useDefaultPaint();
                                // A frame of -1 draws the whole bitmap clipped to the row. Any
                                // other value draws that frame of the strip.
                                if (item.itemFrames[i2] == -1) {
                                    g.intersectClipRect(textLeft, textTop, availableW, itemH - 1);
                                    g.drawBitmapAligned(icon.sheet, item.itemOffsets[i2] + anchorX, iconPivotY, alignFlags);
                                } else {
                                    GameController.drawSprite(g, item.itemOffsets[i2] + anchorX, iconPivotY, icon, item.itemFrames[i2], icon.frameCount);
                                }
                            }
                        }
                    }
                    if (item.lines != null) {
                        int textFlags = (alignFlags & -17) | 2;
                        for (int i2 = 0; i2 < item.lines.size(); i2++) {
                            Vector line = item.lines.elementAt(i2);
                            TextWrapper style = item.font;
                            // A selected row with a selected font uses that font. Otherwise a
                            // locked row uses lockedFont, and any other row its plain font.
                            if (selected && item.selectedFont != null && item.showsSelection) {
                                style = item.selectedFont;
                            } else if (item.isLocked()) {
                                style = item.lockedFont;
                            }
                            int textHeight = style.measureHeight(line, lineSpacing);
                            int lineY;
                            // A single line shorter than the row is centred in it, and so is text
                            // exactly one line tall; taller text starts half a line below the row
                            // top. For example, a 40 px row with one 20 px line gives textTop +
                            // 20.
                            if (textHeight < item.getHeight() && line.size() == 1) {
                                lineY = textTop + item.getHeight() / 2;
                            } else if (textHeight == style.getLineHeight()) {
                                lineY = textTop + (item.getHeight() >> 1);
                            } else {
                                lineY = textTop + (style.getLineHeight() >> 1);
                            }
                            style.drawLines(g, line, anchorX + item.columnStarts[i2], lineY, lineSpacing, textFlags);
                        }
                    }
                    if (item.tail != null) {
                        TextWrapper tailStyle = item.font;
                        if (selected && item.selectedFont != null && item.showsSelection) {
                            tailStyle = item.selectedFont;
                        } else if (item.isLocked()) {
                            tailStyle = item.lockedFont;
                        }
                        Placeholder placeholder = item.tail;
                    }
                    textTop += item.getHeight();
                    // Rows with a binding get a separator 2 px above the top of the next row.
                    if (item.binding[0] != -1) {
                        g.setColor(-2139062144);
                        g.drawLine(textLeft, textTop - 2, getRowWidth() + textLeft, textTop - 2);
                    }
                }
                // In the full version, types 28 and 29 never show the scroll thumb.
                if (GameController.isFullVersion() && (this.type == 29 || this.type == 28)) {
                    this.overflowing = false;
                }
                if (this.overflowing) {
                    // The track sits arrowInset in from the right edge, moved further in by half
                    // the frame thickness.
                    int arrowX = ((x + panelWidth) - arrowInset) - (getFrameThickness() >> 1);
                    int trackTop = this.contentTop;
                    int desiredHeight = getTotalRowHeight();
                    // The thumb is drawn only when the rows are taller than the inner height. The
                    // track is inset 5 units at each end.
                    if (getInnerHeight() < desiredHeight) {
                        int inset = GameController.toPixels(5.0f);
                        int usableHeight = getInnerHeight() - (inset * 2);
                        g.setColor(-7703962);
                        trackTop += inset;
                        g.drawLine(arrowX, trackTop, arrowX, trackTop + usableHeight);
                        this.contentHeight = getContentHeight();
                        // scrolled is the distance moved down, clamped to 0..maxScroll so the
                        // overscroll band cannot push the thumb off the track.
                        int scrolled = -this.scrollOffset;
                        int maxScroll = this.contentHeight - getInnerHeight();
                        if (maxScroll > 0) {
                            if (scrolled < 0) {
                                scrolled = 0;
                            }
                            if (scrolled > maxScroll) {
                                scrolled = maxScroll;
                            }
                            // Maps the hidden part onto the track. For example, with 600 px of
                            // content, 300 px inner height, offset -150 and a 200 px track, the
                            // thumb sits 150 * 200 / 300 = 100 px down. The maxScroll > 0 check
                            // keeps the divisor above zero.
                            int thumbY = (scrolled * usableHeight) / maxScroll;
                            g.drawBitmapAligned(this.thumbImage, arrowX, trackTop + thumbY, 3);
                        }
                    }
                }
                // The loop always runs to the last item, so this counts the rows from topItemIndex
                // to the end.
                this.visibleCount = i - this.topItemIndex;
                g.setViewport(clipLeft, clipTop, clipWidth, clipHeight, true);
                // Once scrolling has begun the text column is narrower, so every line is wrapped again.
                if (!wasScrolled && this.scrolledOnce) {
                    for (int idx = 0; idx < this.items.size(); idx++) {
                        TextItem target = this.items.elementAt(idx);
                        int actualContentW = getRowWidth();
                        if (target.lines != null) {
                            for (int i2 = 0; i2 < target.lines.size(); i2++) {
                                Vector wrapped;
                                try {
                                    int indent;
                                    // The wrap width is the smaller of the row width and the
                                    // column end for that line, less its column start and 7 px.
                                    // A wrap that throws leaves null in that line slot.
                                    if (actualContentW > target.columnEnds[i2]) {
                                        indent = (int) target.columnEnds[i2];
                                    } else {
                                        indent = actualContentW;
                                    }
                                    wrapped = target.font.wrap((String) target.texts.elementAt(i2), (indent - target.columnStarts[i2]) - 7);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    wrapped = null;
                                }
                                target.lines.setElementAt(wrapped, i2);
                                target.dirty = true;
                                target.heightDirty = true;
                            }
                        }
                    }
                }
            }
        }
        if (this.topPanel != null) {
            // The top panel is drawn flush with this panel's right edge at screen y 0, not at y.
            this.topPanel.drawAt(g, (this.width - this.topPanel.width) + x, 0, clipItems);
        }
        if (this.bottomPanel != null) {
            // The bottom panel overlaps this panel's bottom edge by 10 px.
            this.bottomPanel.drawAt(g, x, (getHeight() + y) - 10, clipItems);
        }
        if (this.sidePanel != null) {
            // The side panel sits titleGap to the right of the text column, level with this
            // panel's top.
            this.sidePanel.drawAt(g, getRowWidth() + x + titleGap, y, clipItems);
        }
        if (this.buttonImage != null && drawExtra) {
            drawActionButtons(g);
        }
    }

    /**
     * Draws the select icon (frame 1) at the bottom-right screen corner when the selected item or
     * a row binds direction 0 to an action. Draws the back icon (frame 0) at the bottom-left when
     * a row binds direction 1. buttonImage's scaled height is used for both size and spacing, so
     * it must be set.
     */
    public final void drawActionButtons(Painter g) {
        int iconSize = this.buttonImage.getScaledHeight();
        int spacing = this.buttonImage.getScaledHeight();
        TextItem item = getItem(this.selectedIndex);
        boolean hasSelectAction = (item != null && item.binding[0] == 0) || findRowValue(0, 1) != -1;
        boolean hasBackAction = findRowValue(1, 1) != -1;
        if (hasSelectAction) {
            GameController.drawImage(g, (GameController.screenWidth - spacing) - 1, (GameController.screenHeight - iconSize) - 1, this.buttonImage, 1, 3);
        }
        if (hasBackAction) {
            GameController.drawImage(g, 1, (GameController.screenHeight - iconSize) - 1, this.buttonImage, 0, 3);
        }
    }

    /**
     * A row bound to the key's direction, with an action and no timer, takes priority over moving
     * or firing the selected item.
     */
    public final void onNavigate(int keyCode) {
        this.keyNavigated = true;
        int dir = keyToDirection(keyCode);
        if (findRowValue(dir, 1) != -1 && findRowValue(dir, 3) < 0) {
            notifyObservers(findRowValue(dir, 1), findRowValue(dir, 2));
        } else if (dir == 2) {
            int current = this.selectedIndex;
            int prev = -1;
            if (this.wrapAround) {
                int size = this.items.size();
                for (int i2 = 1; i2 < size; i2++) {
                    // For example, with size 5, current 1 and step 2, -1 % 5 gives -1, which the
                    // next line corrects to 4.
                    int candidate = (current - i2) % size;
                    if (candidate < 0) {
                        candidate += size;
                    }
                    if (this.items.elementAt(candidate).isActive()) {
                        prev = candidate;
                        break;
                    }
                }
            } else {
                for (int i = current - 1; i >= 0; i--) {
                    if (this.items.elementAt(i).isActive()) {
                        prev = i;
                        break;
                    }
                }
            }
            // With no earlier active row, the view scrolls up one row instead.
            if (prev == -1 && this.topItemIndex > 0) {
                this.topItemIndex--;
            }
            if (prev >= 0 && prev != this.selectedIndex) {
                // A wrap to a later index while the view is scrolled only scrolls up one row.
                // Otherwise the selection moves to prev.
                if (prev > this.selectedIndex && this.selectedIndex > 0 && this.topItemIndex > 0) {
                    this.topItemIndex--;
                } else {
                    this.selectedIndex = prev;
                }
            }
        } else if (dir == 3) {
            int nxt = findNextSelectable();
            if (nxt == -1 || nxt == this.selectedIndex) {
                // Finds the smallest top index whose rows to the end fit the inner height. For
                // example, six rows of 30 px in 100 px give 3, because rows 3 to 5 total 90 and
                // adding row 2 makes 120.
                int topIdx = this.items.size() - 1;
                int acc = 0;
                for (int j = this.items.size() - 1; j >= 0; j--) {
                    acc += this.items.elementAt(j).getHeight();
                    if (acc > getInnerHeight()) {
                        break;
                    }
                    topIdx = j;
                }
                // Each press moves the view one row toward that limit and no further.
                if (this.topItemIndex < topIdx) {
                    this.topItemIndex++;
                }
            }
            // A wrap back to an earlier row resets the view to the top.
            if (nxt < this.selectedIndex) {
                this.topItemIndex = 0;
            }
            if (nxt >= 0 && nxt != this.selectedIndex) {
                this.selectedIndex = nxt;
            }
        } else if (this.selectedIndex >= 0) {
            TextItem current = this.items.elementAt(this.selectedIndex);
            if (current.binding[0] == dir) {
                notifyObservers(current.binding[1], current.getTargetId());
            }
        } else if (((this.type != 29 && this.type != 28) || keyCode == 6 || keyCode == 14 || keyCode == 19 || keyCode == 20) && this.rowTimer > 0) {
            this.rowTimer = -1;
            int targetRow = findTimedRowTarget();
            this.keyNavigated = true;
            // Reports the select-direction action together with the timed row's target.
            notifyObservers(findRowValue(keyToDirection(19), 1), targetRow);
        }
    }

    // Maps a key code to a row direction: 0 select, 1 back, 2 previous, 3 next.
    private static int keyToDirection(int keyCode) {
        int dir = -1;
        switch (keyCode) {
            case 1:
            case 11:
                dir = 2;
                break;
            case 2:
            case 17:
                dir = 3;
                break;
            case 5:
            case 20:
                dir = 1;
                break;
            case 6:
            case 14:
            case 19:
                dir = 0;
                break;
            // Unlisted keys give -1, which findRowValue matches only against a row stored with
            // direction -1.
            default:
                break;
        }
        return dir;
    }

    /**
     * Acts only when a back row with an action exists, since key 20 maps to direction 1 in
     * onNavigate. Returns whether it acted.
     */
    public final boolean handleBackKey() {
        if (findRowValue(1, 1) != -1) {
            onNavigate(20);
            return true;
        }
        return false;
    }

    public final int getType() {
        return this.type;
    }

    public final void setImages(Sprite buttons, Sprite[] frames, Sprite top, Sprite thumb) {
        // Walks the sidePanel chain, and the attached panels get the same images. Each attached
        // panel splits the height 2/3 to 1/3, so 240 px gives 160 and 80.
        for (ScrollList cursor = this; cursor != null; cursor = cursor.sidePanel) {
            cursor.topImage = top;
            cursor.buttonImage = buttons;
            cursor.frameImages = frames;
            cursor.thumbImage = thumb;
            if (cursor.topPanel != null) {
                cursor.topPanel.setImages(buttons, frames, top, thumb);
                cursor.maxPanelHeight = (maxHeight * 2) / 3;
                cursor.topPanel.maxPanelHeight = maxHeight / 3;
            }
            if (cursor.bottomPanel != null) {
                cursor.bottomPanel.setImages(buttons, frames, top, thumb);
                cursor.maxPanelHeight = (maxHeight * 2) / 3;
                cursor.bottomPanel.maxPanelHeight = maxHeight / 3;
            }
        }
    }

    /**
     * With no selection, picks the first active item, or leaves -1 if none is active. The
     * countdown restarts from the newest timed row in both cases.
     */
    public final void ensureSelection() {
        if (this.selectedIndex < 0) {
            this.topItemIndex = 0;
            int itemCount = this.items.size();
            int candidate = -1;
            for (int i = 0; i < itemCount; i++) {
                if (this.items.elementAt(i).isActive()) {
                    candidate = i;
                    break;
                }
            }
            this.selectedIndex = candidate;
            if (this.selectedIndex >= 0) {
                scrollToItem(this.selectedIndex);
            }
        }
        this.rowTimer = findRowTimer();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Resets layout state so the next draw measures again. Removal is synchronized on the items
     * vector.
     */
    public final void clearItems() {
        this.detached = true;
        this.scrolledOnce = false;
        this.layoutDone = false;
        synchronized (this.items) {
            this.items.removeAllElements();
        }
    }

    /**
     * panel must not be null, since its maxPanelHeight is written at once. For example, maxHeight
     * 300 gives 200 here and 100 to the bottom panel.
     */
    public final void setBottomPanel(ScrollList panel) {
        this.bottomPanel = null;
        this.bottomPanel = panel;
        this.maxPanelHeight = (maxHeight * 2) / 3;
        this.bottomPanel.maxPanelHeight = maxHeight / 3;
    }

    /**
     * Returns the index of the last element, which is the added item unless it was split into
     * pieces.
     */
    public final int addItem(TextItem item) {
        int prevHeight;
        TextItem current;
        int contentWidth;
        this.detached = true;
        // Items without fonts take this list's body, hint and select fonts.
        if (item.font == null) {
            item.setFonts(this.bodyFont, this.hintFont, this.selectFont);
        }
        // An automatic height is replaced by maxHeight while adding, so the fit test uses the
        // tallest panel. It is restored at the end.
        prevHeight = this.fixedHeight;
        if (this.fixedHeight <= 0) {
            this.fixedHeight = maxHeight;
        }
        contentWidth = getRowWidth();
        // Icon rows, and rows no taller than the inner height less 13 px, are added whole.
        if (item.items != null || item.getHeight() <= getInnerHeight() - 13) {
            this.items.addElement(item);
        } else if (item.lines != null) {
            this.items.addElement(item);
            // A text item taller than the list is split into one item per wrapped line.
            if (item != null && item.getHeight() > minHeight && item.getHeight() > getInnerHeight() - 13) {
                // The list widens by 12 px. Each wrapped piece of the first line becomes its own
                // TextItem with the same binding, at the padded column width measured before
                // widening.
                this.width += 12;
                Vector vec = item.lines.elementAt(0);
                int replaced = 0;
                for (int j = 0; j < vec.size(); j++) {
                    current = new TextItem(item.mode, this.bodyFont, this.hintFont, this.selectFont, "" + vec.elementAt(j).toString(), contentWidth - (innerPadding << 1));
                    current.setBinding(item.binding);
                    this.items.addElement(current);
                    // Adding the first piece removes the element before it, which is the original
                    // item, so only the pieces remain.
                    if (replaced == 0) {
                        this.items.removeElementAt(this.items.size() - 2);
                        replaced = 1;
                    }
                }
                System.out.println("need to be break here!");
            }
        }
        if (prevHeight <= 0) {
            this.fixedHeight = prevHeight;
        }
        return this.items.size() - 1;
    }

    // Each row holds a direction, an action, a target and a timer.
    public final void addRow(short[] data) {
        short[] next = new short[4];
        // data must hold at least four elements. Only the first four are copied, so later changes
        // to data do not reach the row.
        System.arraycopy(data, 0, next, 0, 4);
        this.rowData.addElement(next);
        this.rowTimer = findRowTimer();
        this.visibleCount = this.items.size();
    }

    public final TextItem getItem(int index) {
        // Returns null for any index outside the list instead of throwing.
        return (this.items == null || this.items.size() <= index || index < 0) ? null : this.items.elementAt(index);
    }

    /**
     * Half the frame thickness plus 1. For example, a thickness of 24 gives 13.
     */
    public int getLeftOffset() {
        return (getFrameThickness() >> 1) + 1;
    }

    /**
     * Same value as getLeftOffset, but final, so subclasses that change the left offset do not
     * move the title or the vertical insets.
     */
    public final int getFrameInset() {
        return (getFrameThickness() >> 1) + 1;
    }

    public int getRowWidth() {
        return computeRowWidth();
    }

    public int computeRowWidth() {
        // This is the width of the text column: the panel less half an icon width on each side and
        // 1 px. For example, 375 - 13 - 12 gives 350, then it narrows by arrowInset + 6 when the
        // rows overflow (the scroll bar is drawn) or the list has scrolled.
        int v = (this.width - getLeftOffset()) - (getFrameThickness() >> 1);
        if (getInnerHeight() < getTotalRowHeight() || this.scrolledOnce) {
            v -= arrowInset + 6;
        }
        return v;
    }

    /**
     * For example, height 300, title 30, scrollGap 9 and inset 13 give 300 - 30 - 9 - 26 = 235.
     */
    public final int getInnerHeight() {
        if (this.detached || this.cachedInnerHeight <= 0) {
            int result = ((getHeight() - getTitleHeight()) - scrollGap) - (getFrameInset() * 2);
            this.cachedInnerHeight = result;
            return result;
        }
        return this.cachedInnerHeight;
    }

    /**
     * A fixed height wins. Otherwise the natural height is capped at maxPanelHeight first, so a
     * cap below minHeight still wins over minHeight.
     */
    public final int getHeight() {
        if (this.fixedHeight > 0) {
            return this.fixedHeight;
        }
        int result = getFrameInset();
        result += getTitleHeight();
        result += scrollGap;
        result += getTotalRowHeight();
        result += getFrameInset();
        if (result > this.maxPanelHeight) {
            return this.maxPanelHeight;
        }
        if (result < minHeight) {
            return minHeight;
        }
        return result;
    }

    /**
     * The natural height without clamping, used for scroll limits and the thumb.
     */
    private int getContentHeight() {
        int result = getFrameInset();
        result += getTitleHeight();
        result += scrollGap;
        result += getTotalRowHeight();
        return result + getFrameInset();
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getTitleHeight() {
        // 0 for a null or empty title, so the title band and its rule take no space.
        return (this.title == null || this.title.length() <= 0) ? 0 : this.titleFont.getTextHeight();
    }

    /**
     * Takes the corner image's height, else the right edge's width, else the default. The result
     * is never below 12 units.
     */
    public final int getFrameThickness() {
        int i = defaultFrameThickness;
        if (this.frameImages != null) {
            if (this.frameImages[0] != null) {
                i = this.frameImages[0].getScaledHeight();
            } else if (this.frameImages[3] != null) {
                i = this.frameImages[3].getScaledWidth();
            }
        }
        return i < GameController.toPixels(12.0f) ? GameController.toPixels(12.0f) : i;
    }

    /**
     * The margin of 10 applies only to a visible panel. A side panel widens the span by its width
     * plus titleGap. Mode 1 hugs the left, mode 2 the right, and any other mode passes the span to
     * MenuScreen.centerOffset.
     */
    public final int computeAnchorX() {
        if (this.fixedX != -1) {
            return this.fixedX;
        }
        int w = this.width;
        int menuLeft = 0;
        if (this.visible) {
            menuLeft = 10;
        }
        if (this.sidePanel != null) {
            w += this.sidePanel.width + titleGap;
        }
        switch (this.anchorModeX) {
            case 1:
                return menuLeft;
            case 2:
                return (GameController.screenWidth - w) - menuLeft;
            default:
                return MenuScreen.centerOffset(GameController.screenWidth, w);
        }
    }

    /**
     * A bottom panel adds half its height plus titleGap to the span. Mode 4 places the span at the
     * bottom less a margin of 3 when visible.
     */
    public final int computeAnchorY() {
        if (this.fixedY != -1) {
            return this.fixedY;
        }
        int menuTop = 0;
        if (this.visible) {
            menuTop = 3;
        }
        int h = getHeight();
        if (this.bottomPanel != null) {
            h += (this.bottomPanel.getHeight() >> 1) + titleGap;
        }
        switch (this.anchorModeY) {
            case 3:
                // In mode 3, an attached top panel pushes this one down by half its height plus
                // titleGap.
                if (this.topPanel != null) {
                    return (this.topPanel.getHeight() >> 1) + titleGap;
                }
                return menuTop;
            case 4:
                return (GameController.screenHeight - h) - menuTop;
            default:
                return MenuScreen.centerOffset(GameController.screenHeight, h);
        }
    }

    /**
     * Fills the inside, inset by thickness, before any images. With showBg, images must be
     * non-null with at least five entries.
     */
    public static void drawFrame(Painter g, int x, int y, int w, int h, int thickness, boolean showBg, Sprite[] images) {
        g.setColor(-2244699);
        g.fillRect((float) (x + thickness), (float) (y + thickness), (float) (w - (thickness << 1)), (float) (h - (thickness << 1)));
        if (showBg) {
            int left = x + thickness;
            int top = y + thickness;
            g.setClipRect(x, y, w, h);
            int i;
            if (images[1] != null) {
                int topWidth = images[2].getScaledWidth();
                images[4].getScaledHeight();
                // Top and bottom edges are tiled in steps of the bottom image's width, and the
                // last tile is cut. For example, x 0, w 100, thickness 10 and width 32 put tiles
                // at 10, 42 and 74, the last 16 px wide.
                for (i = left; i <= (x + w) - thickness; i += topWidth) {
                    int right;
                    if (topWidth + i > (x + w) - thickness) {
                        right = ((x + w) - thickness) - i;
                    } else {
                        right = topWidth;
                    }
                    g.drawBitmapClipped(images[1], i, y, right, images[1].getScaledHeight(), 0.0f);
                    g.drawBitmapClipped(images[2], i, (y + h) - thickness, right, images[2].getScaledHeight(), 0.0f);
                }
            }
            if (images[3] != null) {
                int leftHeight = images[4].getScaledHeight();
                images[2].getScaledWidth();
                // Side tiles are stepped by the left image's height and stop before the bottom
                // edge inset.
                for (i = top; i < (y + h) - thickness; i += leftHeight) {
                    g.drawBitmapAligned(images[4], x, i, 0);
                    g.drawBitmapAligned(images[3], x + w, i, 24);
                }
            }
            // The corners are drawn last, over the edge tiles.
            GameController.drawImage(g, x, y, images[0], 0, 4);
            GameController.drawImage(g, (x + w) - thickness, y, images[0], 1, 4);
            GameController.drawImage(g, x, (y + h) - thickness, images[0], 2, 4);
            GameController.drawImage(g, (x + w) - thickness, (y + h) - thickness, images[0], 3, 4);
        }
    }

    /**
     * Observers are called newest first, each with this list's type, the action and the target.
     */
    private void notifyObservers(int menuType, int targetId) {
        if (this.observers != null) {
            int i = this.observers.size();
            while (true) {
                i--;
                if (i >= 0) {
                    ((OptionListener) this.observers.elementAt(i)).onSelect(this.type, menuType, targetId);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * The vector is created on first use, and an observer already present is not added twice.
     */
    public final void addObserver(OptionListener listener) {
        if (this.observers == null) {
            this.observers = new Vector<>(5, 2);
        }
        if (!this.observers.contains(listener)) {
            this.observers.addElement(listener);
        }
    }

    public final void removeObserver(OptionListener listener) {
        if (this.observers != null) {
            this.observers.removeElement(listener);
        }
    }

    /**
     * An index past the end wraps to 0. A negative index is stored as is, clearing the selection.
     */
    public final void selectItem(int index) {
        if (this.items != null && index >= this.items.size()) {
            index = 0;
        }
        this.selectedIndex = index;
        scrollToItem(index);
    }

    /**
     * Returns the current index when no other active item is found. For example, with wrap, size 5
     * and current 3, it checks 4 and then 0.
     */
    public final int findNextSelectable() {
        int current = this.selectedIndex;
        if (this.wrapAround) {
            int size = this.items.size();
            for (int i = 1; i < size; i++) {
                int idx = (i + current) % size;
                if (this.items.elementAt(idx).isActive()) {
                    return idx;
                }
            }
            return current;
        }
        int size2 = this.items.size();
        for (int j = current + 1; j < size2; j++) {
            if (this.items.elementAt(j).isActive()) {
                return j;
            }
        }
        return current;
    }

    private void scrollToItem(int index) {
        if (index >= 0 && index >= 0 && this.topItemIndex == index) {
        }
    }

    /**
     * Scans from the newest row, skipping rows whose timer is -1 (no timer). With no timed row it
     * returns -1, which leaves the timer stopped. Types 28 and 29 get 1000 for a timed row.
     */
    private int findRowTimer() {
        int i = this.rowData.size();
        while (true) {
            i--;
            if (i < 0) {
                return -1;
            }
            short f = ((short[]) this.rowData.elementAt(i))[3];
            if (f != -1) {
                return (this.type == 29 || this.type == 28) ? 1000 : f;
            }
        }
    }

    private int getTotalRowHeight() {
        int total = 0;
        for (int i = 0; i < this.items.size(); i++) {
            total += this.items.elementAt(i).getHeight();
        }
        return total;
    }

    /**
     * Target of the newest row with a timer, or -1 if no row has one.
     */
    private int findTimedRowTarget() {
        int i = this.rowData.size();
        while (true) {
            i--;
            if (i < 0) {
                return -1;
            }
            short[] row = (short[]) this.rowData.elementAt(i);
            if (row[3] != -1) {
                return row[2];
            }
        }
    }

    /**
     * The newest row for direction dir wins. -1 means no such row, but it could also be a stored
     * value.
     */
    private int findRowValue(int dir, int field) {
        int i = this.rowData.size();
        while (true) {
            i--;
            if (i < 0) {
                return -1;
            }
            short[] row = (short[]) this.rowData.elementAt(i);
            if (row[0] == dir) {
                return row[field];
            }
        }
    }

    /**
     * Forgets the last drag position, so the next dragBy takes its own y as the start.
     */
    public final void resetScroll() {
        this.lastDragY = -1;
        this.scrollLimit = 16777215;
    }

    /**
     * Ignored, returning false, unless the rows overflow. The offset moves by the change since the
     * last call; for example, going from 200 to 180 lowers it by 20, moving the rows up.
     */
    public final boolean dragBy(int y) {
        if (!this.overflowing) {
            return false;
        }
        if (this.lastDragY == -1) {
            this.lastDragY = y;
        }
        this.scrollOffset = (y - this.lastDragY) + this.scrollOffset;
        this.lastDragY = y;
        if (this.scrollOffset < this.contentTop) {
            this.scrollLimit = 16777215;
        }
        return true;
    }

    /**
     * Needs a prior draw, since it tests against lastX/lastY and the row rectangles. Selects the
     * first row with a binding under the point that is not locked.
     */
    public final boolean onPress(int x, int y) {
        if (!MiscUtils.pointInRect(x, y, this.lastX, this.lastY, this.width, getHeight())) {
            return false;
        }
        this.pressOffset = this.scrollOffset;
        for (int i = 0; i < this.items.size(); i++) {
            TextItem it = this.items.elementAt(i);
            if (it.binding[0] != -1 && MiscUtils.pointInRect(x, y, it.left, it.top, it.width, it.getHeight()) && !it.isLocked()) {
                this.selectedIndex = i;
                return true;
            }
        }
        return false;
    }

    /**
     * A scroll of more than 10 units since the press counts as a drag, and nothing is opened.
     */
    public final boolean onRelease(int x, int y) {
        if (Math.abs(this.pressOffset - this.scrollOffset) > GameController.toPixels(10.0f)) {
            return false;
        }
        // Pins an automatic height to the current value for the panel test below.
        if (this.fixedHeight <= 0) {
            this.fixedHeight = getHeight();
        }
        // A release outside the panel is taken as back when a back row exists. buttonImage must be
        // set here.
        if (MiscUtils.pointInRect(x, y, this.lastX, this.lastY, this.width, this.fixedHeight) || !handleBackKey()) {
            int iconSize = this.buttonImage.getScaledHeight();
            int spacing = this.buttonImage.getScaledHeight();
            boolean backPressed;
            // The back icon's hit area is a square at the bottom-left screen corner.
            if (findRowValue(1, 1) != -1 && MiscUtils.pointInRect(x, y, 0, (GameController.screenHeight - iconSize) - 1, spacing, spacing)) {
                onNavigate(20);
                backPressed = true;
            } else {
                backPressed = false;
            }
            if (backPressed) {
                return true;
            }
            for (int i = 0; i < this.items.size(); i++) {
                boolean hit = this.items.elementAt(i).hitTest(x, y);
                if (hit) {
                    selectItem(i);
                    // An untimed select row overrides the item's own binding. Otherwise only an
                    // item bound to select opens.
                    if (findRowValue(0, 1) != -1 && findRowValue(0, 3) < 0) {
                        this.listener.onItemOpened(this, findRowValue(0, 1), findRowValue(0, 2));
                    } else {
                        TextItem item = this.items.elementAt(this.selectedIndex);
                        if (item.binding[0] == 0) {
                            this.listener.onItemOpened(this, item.binding[1], item.getTargetId());
                        }
                    }
                    return hit;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * scrollPhase cycles within 0..199. The countdown falls by totalTime + 100 per tick; for
     * example, 1000 with totalTime 150 fires on the fifth tick, at -250. It stays negative
     * afterwards, so it fires once until restarted.
     */
    public final void tickScroll(int totalTime) {
        this.scrollPhase = (this.scrollPhase + (totalTime + 100)) % 200;
        if (this.rowTimer >= 0) {
            this.rowTimer -= totalTime + 100;
            if (this.rowTimer < 0) {
                int targetRow = findTimedRowTarget();
                int action = findRowValue(0, 1);
                this.listener.onItemOpened(this, action, targetRow);
            }
        }
    }
}
