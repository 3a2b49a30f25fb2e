/*
 * Builds a shield widget. The constructor sizes the panel from the heraldry shadow image scaled to
 * the requested width, optionally adds that image as a child, and then calls updateShield.
 * updateShield paints a portrait from the stored kingdom, background and symbol fields onto a
 * blank sprite, scales it to fit the panel, and adds it as a horizontally centred ImageView that
 * it also keeps in overlay. Since updateShield only adds, callers that change the fields remove
 * the previous overlay first.
 */
package app.ui;

import com.fenbebex.kingoflands.GameController;
import libs.framework.DataReader;
import libs.framework.Painter;
import libs.framework.SaveFiles;
import libs.framework.Sprite;

/**
 * Panel with a heraldic shield whose appearance can be controlled.
 */
public final class ShieldPanel extends LinearLayout2
{
    /* Parameters */
    int kingdom;
    int backgroundType;
    int backgroundColor;
    int symbolType;
    int symbolColor;

    /* Child widgets */
    Widget overlay;

    /* Listener for the shield view */
    Widget.WidgetListener shieldListener;

    /**
     * Constructor.
     */
    public ShieldPanel(int width,int kingdom,int backgroundType,int backgroundColor,int symbolType,int symbolColor,boolean shadow,WidgetListener listener)
    {
        super(0);

        /* Store parameters */
        this.kingdom = kingdom;
        this.backgroundType = backgroundType;
        this.backgroundColor = backgroundColor;
        this.symbolType = symbolType;
        this.symbolColor = symbolColor;
        this.shieldListener = listener;

        /* Load shadow image, set scale and panel size */
        DataReader shadowFile = SaveFiles.openAsset("heraldry_shadow.png");
        Sprite shadowSprite = Sprite.decode(shadowFile.getBuffer(),shadowFile.length());
        // Maps the shadow image to the given width and is applied to both axes to keep its aspect
        // ratio; width 200 on a 100-wide image gives 2.
        float sf = (float) width / (float) shadowSprite.getScaledWidth();
        shadowSprite.setScale(sf,sf);
        // updateShield reads getWidth and getHeight, so this sizing must run before it.
        setSize(shadowSprite.getScaledWidth(),shadowSprite.getScaledHeight());

        /* Add shadow/highlight overlay */
        if (shadow)
        {
            ImageView sv = new ImageView(null,shadowSprite,shadowSprite);
            sv.setSize(shadowSprite.getScaledWidth(),shadowSprite.getScaledHeight());
            addChild(sv);
        }

        /* Create shield panel */
        updateShield();
    }

    /**
     * Update shield overlay bitmap.
     */
    final Widget updateShield()
    {
        /* Paint shield */
        Sprite shieldBitmap = Sprite.createBlank();
        Painter pen = shieldBitmap.getPainter();

        GameController game = GameController.getInstance();
        pen.useDefaultPaint();
        game.drawPortrait(pen,47,59,kingdom,backgroundType,backgroundColor,symbolType,symbolColor,1.f);
        shieldBitmap.releasePainter();

        /* Adjust finished bitmap to size of view */
        float sx;
        float sy;
        sx = (float) getWidth() / (float) shieldBitmap.getScaledWidth();
        sy = (float) getHeight() / (float) shieldBitmap.getScaledHeight();

        // The smaller ratio wins so the portrait fits both dimensions: for a 100x200 panel and a
        // 50x50 bitmap, sx 2 and sy 4 give 2, a 100x100 image.
        float sf = sx;

        if (sx > sy)
            sf = sy;

        shieldBitmap.setScale(sf,sf);

        /* Create view */
        ImageView iv = new ImageView(shieldListener,shieldBitmap,shieldBitmap);
        iv.setSize(shieldBitmap.getScaledWidth(),shieldBitmap.getScaledHeight());
        // Centred horizontally and top-aligned within the panel.
        iv.setOffset((getWidth() - iv.getWidth()) / 2,0);
        addChild(iv);

        overlay = iv;
        return overlay;
    }
}
