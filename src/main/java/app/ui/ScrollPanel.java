package app.ui;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.audio.MiscUtils;
import libs.framework.Painter;

/**
 * A simple scroll panel.
 */
public final class ScrollPanel extends Widget
{
    /* Child widgets */
    Vector<Widget> children = new Vector<Widget>();

    /* Most recent y value */
    int lastY = -1;
    /**
     * Kept at or below zero by the drag handler: 0 shows the first child and negative values move
     * content up.
     */
    int scrollOffset = 0;
    boolean layoutDirty = false;

    public int spacing = GameController.toPixels(1.f);

    /**
     * Constructor.
     */
    public ScrollPanel()
    {
        super(null);
    }

    /**
     * Add a child widget.
     * @param child the child widget to add.
     */
    public final void addChild(Widget child)
    {
        child.parent = this;
        children.add(child);
    }

    /**
     * Handle hover event. If a view is hovered the view tree traversal is ended.
     * @param x the location of the hover event in screen coordinates.
     * @param y the location of the hover event in screen coordinates.
     * @return true if view is hovered, otherwise false.
     */
    @Override
    public final boolean handleHover(int x,int y)
    {
        // A hover starts a new gesture: the drag flag clears, lastY is unset and startY anchors
        // the touch-distance test.
        dragging = false;
        lastY = -1;
        startY = y;

        if (super.handleHover(x,y))
        {
            for (Widget child : children)
                if (child.handleHover(x,y))
                    break;

            return true;
        }

        return false;
    }

    boolean dragging;
    int startY;

    /**
     * Handle touch event.
     * @param x the location of the touch in screen coordinates.
     * @param y the location of the touch in screen coordinates.
     * @return true if view is touched, otherwise false.
     */
    @Override
    public final boolean handleTouch(int x,int y)
    {
        if (super.handleTouch(x,y))
        {
            // After a drag of more than 10 units, children still get the touch, but at a far-off
            // point, so releasing a scroll does not press a child.
            if (dragging && MiscUtils.abs(startY - y) > GameController.toPixels(10.f))
            {
                /* Dragging panel, propagate non-hit point */
                x = y = 100000;
            }

            /* Propagate touch to children */
            for (Widget child : children)
                if (child.handleTouch(x,y))
                    break;

            return true;
        }

        return false;
    }

    /**
     * Handle mouse drag event.
     * @param x the location of the drag in screen coordinates.
     * @param y the location of the drag in screen coordinates.
     * @return true if view handles drag, otherwise false.
     */
    @Override
    public final boolean isHovered(int x,int y)
    {
        // This override does the drag scrolling, with handleTouch as its hit test.
        if (super.handleTouch(x,y))
        {
            /* Handle scroll dragging event and update the scroll offset */
            if (lastY == -1)
                lastY = y;

            /* Update scroll offset */
            scrollOffset = y - lastY + scrollOffset;
            lastY = y;
            dragging = true;

            int max = getViewportHeight();
            int th = 0;

            for (Widget child : children)
            {
                /* Sum up content height */
                th += child.getHeight() + spacing;
            }

            // e.g. content height 500 in a 300 high viewport allows offsets down to -200.
            if (scrollOffset < -(th - max))
            {
                scrollOffset = -(th - max);
            }

            /* Keep scroll offset within content bounds */
            if (scrollOffset > 0)
            {
                scrollOffset = 0;
            }

            /* Update children positions */
            layoutChildren();
            return true;
        }

        return false;
    }

    /**
     * Render the contents of the view.
     * @param pen a pen the view can use for rendering.
     */
    @Override
    public final void renderContent(Painter pen)
    {
        render(pen);

        super.renderContent(pen);

        // The flag marks that children were positioned once, so their offsets are set before the
        // first cull.
        if (!layoutDirty)
        {
            layoutDirty = true;
            layoutChildren();
        }

        /* Render children */
        for (Widget child : children)
        {
            if (child.getOffsetY() + child.getHeight() <= marginTop)
            {
                /* Child is completely above our view */
                continue;
            }

            // Children are stacked in list order, so once one starts below the viewport all later
            // ones do too.
            if (child.getOffsetY() > marginTop + getViewportHeight())
            {
                /* Child is completely below our view */
                break;
            }

            child.renderContent(pen);
        }

        pen.restoreState();
    }

    /**
     * Viewport height: the panel height minus marginTop and marginBottom.
     */
    private int getViewportHeight()
    {
        return getHeight() -
               marginTop -
               marginBottom;

    }

    /**
     * e.g. marginTop 5, offset -10, spacing 2 and two 40-high children put them at -5 and 37.
     */
    private void layoutChildren()
    {
        int oy = marginTop + scrollOffset;

        for (Widget child : children)
        {
            /* Update child position */
            child.setOffset(marginLeft,oy);
            oy += child.getHeight() + spacing;
        }
    }
}
