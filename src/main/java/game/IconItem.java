/*
 * A ScrollList panel that carries an icon sprite scaled to two tiles high. The constructor fills
 * in all of the list's base state itself, taking fonts from the GameController instance and a
 * width four pixels narrower than the screen. drawAll first draws the base list, then fills the
 * panel and places the icon in a way chosen by flags and iconId, and finally draws the action
 * buttons. getLeftOffset and computeRowWidth subtract the icon's width from the space left for
 * rows, on the left side or as extra margin depending on flags.
 */
package game;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.framework.Painter;
import libs.framework.Sprite;

public final class IconItem
  extends ScrollList
{
  public Sprite icon;
  /**
   * Counted twice in computeRowWidth.
   */
  int sideMargin = 20;
  private int iconId;
  
  private IconItem() {}
  
  public IconItem(int type, short flags, int iconId)
  {
    this.iconId = iconId;
    fixedX = -1;
    fixedY = -1;
    this.type = type;
    this.flags = flags;
    

    // The fonts assigned below come from this instance, so it must be set first.
    skin = GameController.getInstance();
    
    bodyFont = skin.brownFont;
    selectFont = skin.plainFont;
    titleFont = skin.titleFont;
    hintFont = skin.darkFont;
    maxPanelHeight = maxHeight;
    fixedHeight = -1;
    width = (GameController.screenWidth - 4);
    visible = true;
    showFrame = true;
    wrapAround = false;
    
    pageIndex = 0;
    alignX = -1;
    alignY = -1;
    
    scrollPhase = 0;
    anchorModeY = 4;
    
    title = null;
    items = new Vector();
    rowData = new Vector();
    extraRowData = new Vector();
    
    selectedIndex = -1;
    topItemIndex = 0;
    icon = skin.getMenuImage(this.iconId);
    // Scale the icon to two tiles high
    float f = (float)(GameController.tileSize * 2) / icon.getHeight();
    icon.setScale(f, f);
  }
  
  @Override
  public final void drawAt(Painter g, int xx, int yy, boolean bAnimate)
  {
    drawAll(g, xx, yy, bAnimate, true);
  }
  
  @Override
  public final void drawAll(Painter g, int xx, int yy, boolean bAnimate, boolean bShowHint)
  {
    super.drawAll(g, xx, yy, bAnimate, bShowHint);
    
    g.fillRect(xx, yy, width, getHeight());
    if (icon != null)
    {
      g.fillRect(xx, getHeight() + yy - icon.getScaledHeight(), width, icon.getScaledHeight());
      if (yy < g.getHeight() - icon.getScaledHeight())
      {
        g.getHeight();
        icon.getScaledHeight();
      }
      
      // With flags 2 the icon is placed against the painter's full width and height, rather than
      // against the panel's position.
      if (flags == 2)
      {
        g.drawBitmapAligned(icon, g.getWidth(), g.getHeight(), 40);
      }
      else
      {
        if ((iconId == 1) || (iconId == 41))
        {
          // Icons 1 and 41 are centred vertically on the panel, then held at least 12 pixels above
          // the screen bottom while the panel ends above it. For example, panel height 200, icon
          // 64, yy 500 and screen 720 give 568, which is below 644, so it stays.
          int offset = (getHeight() - icon.getScaledHeight()) / 2 + yy;
          if ((offset > g.getHeight() - icon.getScaledHeight() - 12) && (getHeight() + yy < g.getHeight())) {
            offset = g.getHeight() - icon.getScaledHeight() - 12;
          }
          g.drawBitmapAligned(icon, xx, offset, 20);
        }
        else
        {
          // Any other icon sits at the left edge of the screen bottom.
          g.drawBitmapAligned(icon, 0.0F, g.getHeight(), 36);
        }
      }
    }
    // drawAt always passes true, so it always shows the buttons.
    if (bShowHint) {
      super.drawActionButtons(g);
    }
  }
  
  @Override
  public final int getLeftOffset()
  {
    // Only an icon drawn beside the rows, meaning flags other than 2, widens the left offset.
    if (icon == null) {
      return super.getLeftOffset();
    }
    if (flags == 2) {
      return super.getLeftOffset();
    }
    return super.getLeftOffset() + icon.getScaledWidth();
  }
  
  @Override
  public final int getRowWidth()
  {
    return computeRowWidth();
  }
  
  /**
   * For example, width 476, left offset 100, getFrameThickness 32 and sideMargin 20 give 476 - 100 - 16 -
   * 40 = 320. flags 2 with an icon also subtracts the icon width.
   */
  @Override
  public final int computeRowWidth()
  {
    if ((flags == 2) && (icon != null)) {
      return width - getLeftOffset() - (getFrameThickness() >> 1) - icon.getScaledWidth() - sideMargin * 2;
    }
    return width - getLeftOffset() - (getFrameThickness() >> 1) - sideMargin * 2;
  }
}
