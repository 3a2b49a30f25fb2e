package app.ui;

import game.Animation;
import libs.framework.Painter;
import libs.framework.Sprite;

/**
 * Image view widget.
 */
public final class ImageView extends Widget
{
    /* Resources */
    Sprite image;
    Sprite highlight;
    Animation frame;
    int frameIndex;

    /**
     * Constructor.
     */
    public ImageView(WidgetListener listener,Sprite image,Sprite highlight)
    {
        // frame stays null here, so renderContent takes the image branch and swaps in highlight
        // while hovered.
        super(listener);

        this.image = image;
        this.highlight = highlight;
    }

    /**
     * Constructor.
     */
    public ImageView(WidgetListener listener,Animation frame,int frameIndex)
    {
        super(listener);

        this.frame = frame;
        this.frameIndex = frameIndex;
    }

    /**
     * Render the contents of the view.
     * @param pen a pen the view can use for rendering.
     */
    @Override
    public final void renderContent(Painter pen)
    {
        super.renderContent(pen);

        /* Compute real location of view */
        int vx = getAbsoluteX() + marginLeft;
        int vy = getAbsoluteY() + marginTop;

        /* Frame animation? */
        if (frame != null)
        {
            // When an animation is set, only its cell at frameIndex is drawn; image, highlight and
            // hover state are ignored.
            frame.drawCell(pen,vx,vy,frameIndex);
        }
        else
        {
            /* Render image */
            if (hovered && highlight != null)
                pen.drawBitmapClipped(highlight,vx,vy,width,height,0);
            else
                pen.drawBitmapClipped(image,vx,vy,width,height,0);
        }
    }
}
