package libs.text;

import android.graphics.Paint;

import java.util.Vector;

import libs.audio.MiscUtils;
import libs.framework.Painter;

/**
 * Breaks text into lines that fit a pixel width and draws them. Subclasses supply the measuring,
 * the line height and the drawing.
 */
public abstract class TextWrapper {

	public abstract int measureWidth(String string);
	public abstract int getLineHeight();
	public abstract void drawText(Painter g, String text, float x, float y, int color);
	public abstract Paint getPaint();

	/**
	 * Returns str[begin, end) with CR and LF dropped. It is built in the shared MiscUtils.scratch
	 * buffer, which is cleared first, so the text is only kept through the returned String.
	 */
	private static String substringNoNewlines(String str, int begin, int end) {
		MiscUtils.scratch.setLength(0);
		StringBuffer sb = MiscUtils.scratch;
		for (int i = begin; i < end; i++) {
			char c = str.charAt(i);
			if (c != '\n' && c != '\r')
				sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * Attempts to wrap text within the given bounds.
	 * @param str The string to wrap
	 * @param width The width to wrap to.
	 * @return The result, as a vector of Strings, each string within the bounds given.
	 */
	public final Vector wrap(String str, int width) {
		
		Vector v = new Vector();
		if (str == null || str.length() == 0)
			return v;
		
		int beginning = 0;
		
		char[] chars = str.toCharArray();
		int len = chars.length;
		
		StringBuffer buffer = new StringBuffer();
		int w = 0;
		for (int i = 0; i < len; i++) {
			
			char lastChar = chars[i];
			buffer.append(lastChar);
			
			w = measureWidth(buffer.toString());
			
			// always break on a newline:
			if (w > width || lastChar == '\n') {
				
				int end;
				if (lastChar == '\n' || lastChar == '\r'
						|| lastChar == ' ' || lastChar == '\t') {
					// Only one leading space is dropped from each line.
					if (chars[beginning] == ' ') beginning++;
					if (beginning < i) {
						v.addElement(substringNoNewlines(str, beginning, i));
						buffer.setLength(0);
					}
					end = i;
				} else {
					// let's attempt to step back nearby and see if we can find a good break:
					int i_min = (i - 14 >= 0) ? i - 20 : 0;
					boolean foundWhitespace = false;
					for (end = i - 1; end >= i_min && end > beginning; end--) {
						char c = chars[end];
						if (c == '\n' || c == '\r' 
								|| c == ' ' || c == '\t') {
							foundWhitespace = true;
							break;
						}
					}
					if (!foundWhitespace) {
						// could not find a break, so cut the word and skip ahead to the next whitespace:
						end = i - 2;
						v.addElement(substringNoNewlines(str, beginning, end));
						buffer.setLength(0);
						while (++end < len) {
							char c = chars[end];
							if (c == '\n' || c == '\r' 
									|| c == ' ' || c == '\t')
								break;
						}
					} else if (beginning < end) {
						// found a whitespace:
						if (chars[beginning] == ' ') beginning++;
						
						if (beginning < end) {
							v.addElement(substringNoNewlines(str, beginning, end));
							buffer.setLength(0);
						}
					}
				}
				// continue scanning after the break point:
				w = 0;
				buffer.setLength(0);
				// The loop's i++ resumes just after the break character. Since beginning points at
				// that character, the next line starts with it, which is why one leading space is
				// stripped and newlines are filtered out.
				i = end;
				beginning = end;
			}
		}
		// Trailing text is emitted only if some character was measured after the last break.
		if (w > 0) {
			if (chars[beginning] == ' ') beginning++;
			if (beginning < len)
				v.addElement(substringNoNewlines(str, beginning, len));
		}		
		
		return v;
	}
	
	/**
	 * Draws lines.
	 * @param v The collection of line(s)
	 * @param x_start The starting x-coordinate to draw to
	 * @param y_start The starting y-coordinate to draw to
	 * @return The height of the block
	 */
	public final int drawLines(Painter g, Vector v, int x_start, int y_start, 
			int spacing, int colour) {
				
		int y = y_start;
		int lineHeight = getLineHeight();
		for (int i = 0; i < v.size(); i++) {
			String line = (String)v.elementAt(i);
			drawText(g, line, x_start, y, colour);
			y += (lineHeight + spacing);
		}
		// Spacing is counted after the last line too, the same as measureHeight. With 3 lines,
		// lineHeight 10 and spacing 2, the result is 36.
		return v.size() * (lineHeight+spacing);
	}
	
	public final int measureHeight(Vector v, int spacing) {
		return (getLineHeight() + spacing) * v.size();
	}
}
