package app.ui;

import com.fenbebex.kingoflands.GameController;
import libs.framework.Painter;
import libs.framework.Sprite;
import libs.text.TextWrapper;

/**
 * Text label drawn over an optional background image that switches to its highlight sprite while
 * hovered.
 */
public final class TextView2 extends Widget
{
    /* Text parameters */
    public String text;
    public TextWrapper font;
    public int style;
    public int color;

    /* Image */
    Sprite image;
    Sprite highlight;

    public TextView2(WidgetListener listener,String text,Sprite image,Sprite highlight)
    {
        super(listener);

        this.text = text;
        this.image = image;
        this.highlight = highlight;
        this.style = 3;
        this.font = GameController.getInstance().brownFont;
    }

    public TextView2(String text,TextWrapper font)
    {
        super(null);

        this.image = null;
        this.highlight = null;
        this.font = font;
        this.text = text;
        this.style = 4;
        // -1 sets all 32 colour bits; the listener constructor leaves color at 0.
        this.color = -1;
    }

    /**
     * Fit image to bounds of widget.
     */
    public final void fitToSize()
    {
        if (image != null)
        {
            float sx;
            float sy;
            // Scale is non-uniform, e.g. a 200x50 widget over a 100x100 image gives sx 2 and sy
            // 0.5.
            sx = (float) getWidth() / (float) image.getScaledWidth();
            sy = (float) getHeight() / (float) image.getScaledHeight();

            image.setScale(sx,sy);

            // The highlight gets the same factors so hovering does not change the drawn size.
            if (highlight != null)
                highlight.setScale(sx,sy);
        }
    }

    /**
     * Render the contents of the view.
     * @param pen a pen the view can use for rendering.
     */
    @Override
    public final void renderContent(Painter pen)
    {
        render(pen);

        /* Render background */
        drawFill(pen);

        /* Compute real location of view */
        int vx = getAbsoluteX();
        int vy = getAbsoluteY();

        /* Render highlight */
        if (hovered && highlight != null)
        {
            pen.drawBitmapClipped(highlight,vx,vy,width,height,0);
        }
        else if (image != null)
        {
            pen.drawBitmapClipped(image,vx,vy,width,height,0);
        }

        /* Render text over background */
        if (text != null)
        {
            // Text is drawn after the image so it stays on top.
            pen.setColor(color);
            pen.drawTextBox(font,text,vx + marginLeft,vy + marginTop,width - marginLeft - marginRight,
                    height - marginTop - marginBottom,style);
        }

        pen.restoreState();
    }

    /**
     * Resize a text view to the size of its text string.
     */
    public final void resizeToText()
    {
        /* Compute size of text and resize */
        int neww = font.measureWidth(text);
        // Height covers a single line, so text wider than one line is not accounted for.
        int newh = font.getLineHeight();

        setSize(neww + marginLeft + marginRight,
                newh + marginTop + marginBottom);
    }
}
