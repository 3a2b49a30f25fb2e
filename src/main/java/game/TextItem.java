package game;

import app.image.Placeholder;
import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.audio.MiscUtils;
import libs.text.TextWrapper;

/**
 * One list row: text columns wrapped by its font plus animation items, with the row height
 * cached until a change marks it dirty.
 */
public final class TextItem {

    private int scrollOffset;
    public int mode;
    int left;
    int top;
    int width;
    int minHeight;
    public int entryType;
    Vector texts;
    public Vector<Vector<String>> lines;
    public Vector<Animation> items;
    public Vector trackedElements;
    public short[] columnStarts;
    public short[] columnEnds;
    public short[] itemOffsets;
    public short[] itemFrames;
    private boolean active;
    public boolean[] wrapped;
    public TextWrapper font;
    public TextWrapper lockedFont;
    public TextWrapper selectedFont;
    /**
     * Every mutator sets this, and getHeight reads cachedHeight only while it is false.
     */
    boolean dirty = true;
    int cachedHeight = -1;
    boolean heightDirty = true;
    int cachedMaxWidth = -1;
    /**
     * Four slots that reset() sets to -1. Slot 0 being -1 makes isActive and isLocked both false
     * and lowers the minimum height; slot 1 being 0 makes slot 2 the target id.
     */
    public short[] binding = new short[4];
    public Placeholder tail = null;
    public boolean showsSelection;

    /**
     * Returns the row to its empty state; any text or items added before this call are dropped.
     */
    private void reset() {
        mode = 0;
        entryType = 0;
        scrollOffset = 0;
        active = true;
        lines = null;
        items = null;
        columnStarts = null;
        itemOffsets = null;
        itemFrames = null;
        wrapped = null;
        trackedElements = null;
        for (int i = 0; i < 4; i++) {
            this.binding[i] = -1;
        }
        return;
    }

    /**
     * Elements recorded here are the ones releaseAll later removes from lines or items.
     */
    private void trackElement(Object obj) {
        if (trackedElements == null) {
            trackedElements = new Vector<>(10, 5);
        }
        trackedElements.addElement(obj);
    }

    public TextItem(TextWrapper normal, TextWrapper locked, TextWrapper selected) {
        this(normal, locked, selected, true);
    }

    public TextItem(TextWrapper normal, TextWrapper locked, TextWrapper selected, boolean flag) {
        setFonts(normal, locked, selected);
        reset();
        showsSelection = flag;
    }

    public TextItem(int i, TextWrapper normal, TextWrapper locked, TextWrapper selected, String s, int j){
        this(i, normal, locked, selected, s, j, true);
    }

    /**
     * The order matters: reset would wipe lines if it ran after addText, and addText wraps with
     * font, so setFonts must run before it.
     */
    public TextItem(int i, TextWrapper normal, TextWrapper locked, TextWrapper selected, String s, int j, boolean flag) {
        reset();
        setFonts(normal, locked, selected);
        mode = i;
        addText(s, 0, j);
        showsSelection = flag;
    }

    public final void setBinding(short[] values) {
        System.arraycopy(values, 0, binding, 0, 4);
    }

    public final void setFonts(TextWrapper normal, TextWrapper locked, TextWrapper selected) {
        font = (normal != null) ? normal : null;
        lockedFont = locked;
        selectedFont = selected;
    }

    public final void addItem(Animation icon) {
        addItemAt(icon, 0, false);
    }

    /**
     * Offsets and frames are fixed arrays of 8 that are never grown, so a ninth item overflows
     * them. Frame -1 marks an item added without a frame.
     */
    public final void addItemAt(Animation icon, int x, boolean tracked) {
        dirty = true;
        heightDirty = true;
        if (items == null) {
            items = new Vector<>(8);
            itemOffsets = new short[8];
            itemFrames = new short[8];
        }
        itemOffsets[items.size()] = (short) x;
        itemFrames[items.size()] = -1;
        items.addElement(icon);
        if (tracked) {
            trackElement(icon);
        }
    }

    public final void addText(String s, int start, int end) {
        addTextAt(s, start, end, false);
    }

    /**
     * Text is wrapped to the column span less a 20-unit inset: start=10, end=210 and toPixels(20)=20
     * give 180. Needs a non-null font, and holds at most eight columns.
     */
    public final void addTextAt(String s, int start, int end, boolean tracked) {
        dirty = true;
        heightDirty = true;
        if (lines == null) {
            lines = new Vector<>(3, 2);
            columnStarts = new short[8];
            columnEnds = new short[8];
            texts = new Vector<>(3, 2);
        }
        columnStarts[lines.size()] = (short) start;
        columnEnds[lines.size()] = (short) end;
        Vector<String> wrappedLines = font.wrap(s, end - start - GameController.toPixels(20F));
        texts.addElement(s);
        if (tracked) {
            trackElement(wrappedLines);
        }
        lines.addElement(wrappedLines);
    }

    public final void addFrameItem(Animation icon, int x, int frame) {
        addFrameItemAt(icon, x, frame, false);
    }

    public final void addFrameItemAt(Animation icon, int x, int frame, boolean tracked) {
        dirty = true;
        heightDirty = true;
        if (items == null) {
            items = new Vector<>(8);
            itemOffsets = new short[8];
            itemFrames = new short[8];
        }
        itemOffsets[items.size()] = (short) x;
        itemFrames[items.size()] = (short) frame;
        items.addElement(icon);
        if (tracked) {
            trackElement(icon);
        }
    }

    /**
     * Does nothing until addText has created lines. Wraps to the full width i with no inset and
     * leaves texts and columnStarts as they were; if the wrap throws, lines stays empty.
     */
    public final void replaceText(String s, int i) {
        if (lines != null) {
            lines.removeAllElements();
            try {
                Vector<String> wrappedLines = font.wrap(s, i);
                lines.addElement(wrappedLines);
                dirty = true;
                heightDirty = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops each tracked element from lines or items, clears the contents of removed line vectors,
     * then forgets all tracked elements; the height is measured again.
     */
    public final void releaseAll() {
        if (trackedElements != null) {
            for (int i = trackedElements.size() - 1; i >= 0; --i) {
                Object obj = trackedElements.elementAt(i);
                if (lines != null) {
                    for (int j = 0; j < lines.size(); ++j) {
                        if (lines.contains(obj)) {
                            Vector vector = (Vector) obj;
                            lines.removeElement(vector);
                            vector.removeAllElements();
                            break;
                        }
                    }
                }
                if (items != null) {
                    for (int k = 0; k < items.size(); ++k) {
                        if (items.contains(obj)) {
                            items.removeElement(obj);
                            break;
                        }
                    }
                }
            }
            trackedElements.removeAllElements();
            dirty = true;
            heightDirty = true;
        }
    }

    public final int getTargetId() {
        return (binding[1] == 0) ? (int) binding[2] : -1;
    }

    public final boolean isActive() {
        return (binding[0] != -1) && active;
    }

    public final boolean isLocked() {
        return (binding[0] != -1) && !active;
    }

    public final void setEnabled(boolean flag) {
        active = flag;
    }

    /**
     * Height is the tallest column or item height, or one line height when tail is set, plus
     * margin, and never less than minHeight. minHeight is fixed on the first call: 44 units with
     * binding[0] set, otherwise 28.
     */
    public final int getHeight() {
        int i;
        if (!dirty) {
            i = cachedHeight;
        } else {
            dirty = false;
            int j = 0;
            if (lines != null) {
                for (int k = 0; k < lines.size(); ++k) {
                    Vector<String> line = lines.elementAt(k);
                    if (font.measureHeight(line, ScrollList.lineSpacing) > j) {
                        j = font.measureHeight(line, ScrollList.lineSpacing);
                    }
                }
            }
            if (items != null) {
                for (int l = 0; l < items.size(); ++l) {
                    Animation entry = items.elementAt(l);
                    if ((entry != null) && (entry.getFrameHeight() > j)) {
                        j = (int) entry.getFrameHeight();
                    }
                }
            }
            int i1 = (tail != null) ? font.getLineHeight() : j;
            i = i1 + ScrollList.margin;
            if (minHeight == 0) {
                if (binding[0] != -1) {
                    minHeight = GameController.toPixels(44F);
                } else {
                    minHeight = GameController.toPixels(28F);
                }
            }
            if (i < minHeight) {
                i = minHeight;
            }
            cachedHeight = i;
        }
        return i;
    }

    /**
     * Needs an earlier addText, since lines, texts and columnStarts[0] must exist; wraps to i minus
     * the first column start minus 7.
     */
    public final void resetText(String s, int i) {
        dirty = true;
        heightDirty = true;
        lines.removeAllElements();
        texts.removeAllElements();
        Vector<String> wrappedLines = font.wrap(s, (i - columnStarts[0]) - 7);
        texts.addElement(s);
        lines.addElement(wrappedLines);
    }

    /**
     * A disabled row never hits; may recompute the height.
     */
    public final boolean hitTest(int i, int j) {
        return active && MiscUtils.pointInRect(i, j, left, top, width, getHeight());
    }
}
