/*
 * Draws and measures strings with a bitmap font: one sprite holds every glyph, and a table read
 * from resource 6111 gives each character code a width and a source value for drawBitmapClipped,
 * with -1 marking a character that has no glyph. Characters index both tables directly by their
 * char value, so callers must pass only characters below the table's glyph count. scale resizes
 * the sprite and rescales both tables in place, and measureText and drawGlyphs then use those
 * values to place text by anchor flags.
 */
package game;

import android.graphics.Paint;
import com.fenbebex.kingoflands.GameController;
import libs.framework.Painter;
import libs.framework.Sprite;
import libs.text.TextWrapper;

public final class BitmapFont
  extends TextWrapper
{
  Paint paint;
  private Sprite fontImage;
  private int lineHeight;
  private int[] glyphWidths;
  private int[] glyphSources;
  
  public BitmapFont(GameController gc)
  {
    // The line height starts as the sprite's scaled height, so scale later compares the requested
    // height against this value.
    fontImage = gc.fileStore.loadFrame(6112);
    lineHeight = fontImage.getScaledHeight();
    libs.framework.DataReader reader = gc.fileStore.openReader(6111);
    // The table is a short glyph count followed by a width short and a source short for each
    // glyph, read in that order.
    short glyphCount = reader.readShort();
    glyphWidths = new int[glyphCount];
    glyphSources = new int[glyphCount];
    
    for (int i = 0; i < glyphCount; i++)
    {
      if (i == 47) {
        glyphSources[i] = 0;
      }
      // Each stored width is one less than the value read.
      glyphWidths[i] = ((short)(reader.readShort() - 1));
      glyphSources[i] = reader.readShort();
    }
  }
  
  /**
   * Uses a sprite the caller has already loaded, but still reads the same glyph table from 6111.
   */
  public BitmapFont(GameController gc, Sprite image)
  {
    fontImage = image;
    lineHeight = fontImage.getScaledHeight();
    libs.framework.DataReader reader = gc.fileStore.openReader(6111);
    short glyphCount = reader.readShort();
    glyphWidths = new int[glyphCount];
    glyphSources = new int[glyphCount];
    
    for (int i = 0; i < glyphCount; i++)
    {
      glyphWidths[i] = ((short)(reader.readShort() - 1));
      glyphSources[i] = reader.readShort();
    }
  }
  
  public final void scale(float f)
  {
    GameController.getInstance();
    float newHeight = GameController.toPixels(f);
    // f is relative to the current height, so widths and offsets are truncated each call and the
    // image's scale is multiplied by it. For example, 16 to 24 gives f 1.5, and width 5 becomes 7.
    f = newHeight / lineHeight;
    // The ratio multiplies the sprite's existing scale, so repeated calls compound on it rather
    // than replace it.
    fontImage.setScale(f * fontImage.getScaleX(), f * fontImage.getScaleY());
    lineHeight = ((int)newHeight);
    
    for (int i = 0; i < glyphWidths.length; i++)
    {
      glyphWidths[i] = ((int)(f * glyphWidths[i]));
      // the no-glyph marker -1 stays as it is
      if (glyphSources[i] != -1) {
        glyphSources[i] = ((int)(f * glyphSources[i]));
      }
    }
  }
  
  private int measureText(String s)
  {
    // A null or empty string measures as 0.
    int size = 0;
    if (s != null)
    {
      int len = s.length();
      for (int i = 0; i < len; i++) {
        if (glyphSources[s.charAt(i)] != -1) {
          size += glyphWidths[s.charAt(i)];
        } else {
          // characters without a glyph advance by the width of glyph 34
          size += glyphWidths[34];
        }
      }
    }
    return size;
  }
  
  public final void drawGlyphs(Painter g, String s, float x, float y, int anchor)
  {
    if (s.length() == 0) {
      return;
    }
    int glyphHeight = fontImage.getScaledHeight();
    // Bit 0x1 centres horizontally and wins over 0x8, which right-aligns; bit 0x2 centres
    // vertically and wins over 0x20, which bottom-aligns. For example, text 40 wide with anchor
    // 0x1 moves x left by 20.
    if (anchor != 0)
    {
      if ((anchor & 0x1) != 0) {
        x -= (measureText(s) >> 1);
      } else if ((anchor & 0x8) != 0) {
        x -= measureText(s);
      }
      if ((anchor & 0x2) != 0) {
        y -= (glyphHeight >> 1);
      } else if ((anchor & 0x20) != 0) {
        y -= glyphHeight;
      }
    }
    // Only an upscaled sprite switches the painter to its default paint before drawing.
    boolean useFilter = fontImage.getScaleX() > 1.0F;
    if (useFilter) {
      g.useDefaultPaint();
    }
    for (int i = 0; i < s.length(); i++)
    {
      char letter = s.charAt(i);
      if (glyphSources[letter] != -1)
      {
        int glyphY = (int)y;
        int drawWidth = glyphWidths[letter];
        if (letter == '.') {
          // A full stop is drawn two pixels narrower, but the pen still advances by its full width
          // below.
          drawWidth -= 2;
        }
        g.drawBitmapClipped(fontImage, x, glyphY, drawWidth, glyphHeight, glyphSources[letter]);
        x += glyphWidths[letter];
      }
      else
      {
        x += glyphWidths[34];
      }
    }
  }
  
  @Override
  public final void drawText(Painter g, String text, float x, float y, int anchor)
  {
    drawGlyphs(g, text, x, y, anchor);
  }
  
  @Override
  public final int measureWidth(String text)
  {
    return measureText(text);
  }
  
  @Override
  public final int getLineHeight()
  {
    return lineHeight;
  }
  
  @Override
  public final Paint getPaint()
  {
    // Created on first request and reused after that.
    if (paint == null) {
      paint = new Paint();
    }
    return paint;
  }
}
