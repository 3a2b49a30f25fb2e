/*
 * Builds a fixed-size panel with the player's shield on the left and four rows of arrow buttons on
 * the right, each row cycling one uniform parameter stored in GameController. Each arrow carries a
 * command code as its value. The shared listener steps the matching field with wraparound and sets
 * game.uniformChanged. It then removes the shield's previous overlay, copies the rank and the four
 * fields into the ShieldPanel, and calls updateShield to add a freshly painted overlay. The
 * constructor sizes the panel up front from density-scaled constants and places each child at an
 * explicit offset.
 */
package app.ui;

import com.fenbebex.kingoflands.GameController;
import game.TextPaint;
import libs.framework.DataReader;
import libs.framework.SaveFiles;
import libs.framework.Sprite;

/**
 * Panel with player's uniform and controls to modify its appearance.
 */
public final class UniformPanel extends LinearLayout2
{
    /* Components */
    ShieldPanel shield;

    /**
     * Commands come in pairs per shield parameter; the game fields wrap within
     * uniformBackgroundType 0-8, uniformBackgroundColor 0-9, uniformSymbolType 0-56 and
     * uniformSymbolColor 0-9.
     */
    WidgetListener buttonListener = new WidgetListener()
    {
        /**
         * @see WidgetListener#onPressed(Widget)
         */
        @Override
        public final void onPressed(Widget button)
        {
            // Codes come from setValue in the constructor: a row's left arrow has the odd code and
            // its right arrow the next even one.
            int cmd = button.getValue();
            GameController game = GameController.getInstance();

            /* Mark the uniform as changed: it is saved when the popup closes */
            game.uniformChanged = true;

            /* Process command: even codes step forward, odd codes step back */
            switch (cmd)
            {
                // A code outside 1 to 8 changes no field, but it still marks the uniform changed
                // and repaints the shield below.
                case 1:
                case 2:
                    /* Cycle background type */
                    if (cmd == 2)
                    {
                        // Pre-increment then wrap: a forward step from 8 yields 9, which resets to
                        // 0.
                        if (++game.uniformBackgroundType >= 9)
                        {
                            game.uniformBackgroundType = 0;
                        }
                    }
                    else
                    {
                        // Stepping back from 0 gives -1, which wraps to the last value, 8.
                        if (--game.uniformBackgroundType < 0)
                        {
                            game.uniformBackgroundType = 8;
                        }
                    }
                    break;

                case 3:
                case 4:
                    /* Cycle background color */
                    if (cmd == 4)
                    {
                        if (++game.uniformBackgroundColor >= 10)
                        {
                            game.uniformBackgroundColor = 0;
                        }
                    }
                    else
                    {
                        if (--game.uniformBackgroundColor < 0)
                        {
                            game.uniformBackgroundColor = 9;
                        }
                    }
                    break;

                case 5:
                case 6:
                    /* Cycle symbol type */
                    if (cmd == 6)
                    {
                        // Same wrap pattern: a forward step from 56 yields 57 and resets to 0.
                        if (++game.uniformSymbolType >= 57)
                        {
                            game.uniformSymbolType = 0;
                        }
                    }
                    else
                    {
                        if (--game.uniformSymbolType < 0)
                        {
                            game.uniformSymbolType = 56;
                        }
                    }
                    break;

                case 7:
                case 8:
                    /* Cycle symbol color */
                    if (cmd == 8)
                    {
                        if (++game.uniformSymbolColor >= 10)
                        {
                            game.uniformSymbolColor = 0;
                        }
                    }
                    else
                    {
                        if (--game.uniformSymbolColor < 0)
                        {
                            game.uniformSymbolColor = 9;
                        }
                    }
                    break;
            }

            /* Update shield overlay */
            GameController gc = GameController.getInstance();
            // Rank is passed as the kingdom argument, matching how the constructor creates the
            // shield.
            int kingdom = gc.maxRank;
            int backgroundType = gc.uniformBackgroundType;
            int backgroundColor = gc.uniformBackgroundColor;
            int symbolType = gc.uniformSymbolType;
            int symbolColor = gc.uniformSymbolColor;

            // Removing the old overlay first leaves a single portrait in the shield, because
            // updateShield adds a new child on every call.
            if (shield.overlay != null)
            {
                shield.children.remove(shield.overlay);
            }

            shield.kingdom = kingdom;
            shield.backgroundType = backgroundType;
            shield.backgroundColor = backgroundColor;
            shield.symbolType = symbolType;
            shield.symbolColor = symbolColor;
            // The return value is unused; updateShield also stores the new view in shield.overlay
            // for the next press.
            shield.updateShield();

        }
    };

    /**
     * Constructor.
     */
    public UniformPanel()
    {
        super(0);

        /* Compute element sizes */
        int shieldSize = GameController.toPixels(100.f);
        int sep2 = GameController.toPixels(16.f);

        int t1 = GameController.toPixels(20.f);
        int t2 = GameController.toPixels(20.f);
        int colwidth = GameController.toPixels(200.f);
        int buttonRowHeight = GameController.toPixels(40.f);
        int h1 = GameController.toPixels(26.f);

        /* Compute panel size */
        int uw = shieldSize + colwidth + sep2 * 2;
        // Height stacks the title margin, label row, four button rows and bottom margin; width is
        // the shield, the button column and two gaps. Before density scaling this is 20 + 26 + 4 *
        // 40 + 20 = 226 by 100 + 200 + 32 = 332.
        int uh = t1 + h1 + buttonRowHeight * 4 + t2;
        setSize(uw,uh);

        /* Create labels */
        GameController game = GameController.getInstance();

        TextPaint f1 = GameController.getInstance().titleFont;
        TextPaint f2 = GameController.getInstance().currentFont;
        // The title sits halfway into the top margin, and the divider goes just under the label at
        // oy + h1.
        int oy = t1 / 2;
        TextView2 label = new TextView2(null,"Uniform of " + GameController.getTitleLow(game.maxRank) + " " + game.playerName,null,null);
        label.setSize(uw,h1);
        // The title font replaces the brownFont default that this TextView2 constructor sets.
        label.font = f1;
        label.color = -1;
        label.setOffset((uw - label.getWidth()) / 2,oy);
        addChild(label);

        /* Create divider line */
        Widget divider = new Widget(null);
        divider.setSize(uw - 2 * sep2,1);
        divider.setOffset(sep2,oy + h1);
        divider.setFillColor(-11513776);
        addChild(divider);

        /* Create sub panel with uniform on the left */
        shield = new ShieldPanel(GameController.toPixels(100.f),game.maxRank,game.uniformBackgroundType,game.uniformBackgroundColor,game.uniformSymbolType,game.uniformSymbolColor,false,null);
        // The shield is centred vertically in the panel and then shifted down by oy; horizontally
        // it sits half a gap from the left edge.
        shield.setOffset(sep2 / 2,oy + ((uh - shield.getHeight()) / 2));
        addChild(shield);

        /* Create button panel on the right */
        int lay2x0 = sep2 + shield.getWidth();
        int lay2y0 = label.getHeight() + t1;
        int ox = lay2x0;
                // oy is reused: button rows start below the label's height plus the title margin,
                // right of the shield.
                oy = lay2y0;

        /* Create command codes and labels */
        int codes[] = new int[]
        {
                1,
                3,
                5,
                7,
        };

        String texts[] = new String[]
        {
                "Background Type",
                "Background Color",
                "Symbol Type",
                "Symbol Color"
        };

        for (int i = 0;i < codes.length;i++)
        {
            String param = texts[i];
            int lCode = codes[i];
            // The right arrow gets the even code, the forward step; row 0 gives 1 on the left and
            // 2 on the right.
            int rCode = codes[i] + 1;
            WidgetListener listener = buttonListener;

            /* Create row layout */
            LinearLayout2 layx = new LinearLayout2(1);

            /* Create sub views */
            int arrowWidth = GameController.toPixels(40.f);
            int arrowHeight = GameController.toPixels(40.f);

            // The arrow asset is opened and decoded again for every row.
            DataReader arrow = SaveFiles.openAsset("arrow_right.png");
            Sprite bArrow1 = Sprite.decode(arrow.getBuffer(),arrow.length());
            ImageView b1 = new ImageView(listener,bArrow1,bArrow1);
            b1.setSize(arrowWidth,arrowHeight);
            b1.setValue(rCode);

            /* Fit arrow image to the button size */
            float sx = (float) b1.getWidth() / b1.image.getScaledWidth();
            // Stretches the arrow to the 40x40 button. image and highlight are the same sprite
            // here, so the second setScale repeats the first.
            float sy = (float) b1.getHeight() / b1.image.getScaledHeight();
            b1.image.setScale(sx,sy);

            if (b1.highlight != null)
                b1.highlight.setScale(sx,sy);

            /* Left arrow is a mirrored copy of the right one */
            Sprite imagePtr = bArrow1.mirroredCopy();
            ImageView b2 = new ImageView(listener,imagePtr,imagePtr);
            b2.setSize(arrowWidth,arrowHeight);
            b2.setValue(lCode);

            TextView2 label3 = new TextView2(null,param,null,null);
            label3.setSize(GameController.toPixels(120.f),arrowHeight);
            label3.font = f2;
            label3.color = -10532537;

            // Children are added in the order left arrow, label, right arrow.
            layx.addChild(b2);
            layx.addChild(label3);
            layx.addChild(b1);

            /* Compute layout size and resize */
            int dw3 = b2.getWidth() + label3.getWidth() + b2.getWidth();
            int dh3 = arrowHeight;
            // Row width is two arrow widths plus the label width; b2's width is counted twice
            // because both arrows use arrowWidth.
            layx.setSize(dw3,dh3);
            layx.setOffset(ox,oy);
            addChild(layx);
            // Rows stack downward with no gap, each arrowHeight tall.
            oy += layx.getHeight();
        }
    }
}
