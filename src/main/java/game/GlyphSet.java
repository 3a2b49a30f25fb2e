/*
 * Reads a glyph table from a DataReader as a sequence of shorts. A header of cell width, cell
 * height and count comes first. Each glyph then has a code, a width and a run of data ending in
 * -1. texture is not filled in here.
 */
package game;

import libs.framework.DataReader;
import libs.framework.Sprite;

public final class GlyphSet {

    public int width;
    public int height;
    public Sprite texture = null;
    public short codes[];
    public short widths[];
    public short[][] glyphData;
    public short[] lengths;
    public short glyphCount;

    GlyphSet(DataReader archive) {
        int glyphsize = 32;
        width = archive.readShort();
        height = archive.readShort();
        glyphCount = archive.readShort();
        codes = new short[glyphCount];
        widths = new short[glyphCount];
        glyphData = new short[glyphCount][];
        lengths = new short[glyphCount];
        short[] buffer = new short[glyphsize];
        // Each run, terminator included, must fit in the 32-short buffer. It is copied into an
        // array of its exact size, so 5, 7, -1 gives a length of 3.
        for (int i = 0; i < glyphCount; i++) {
            codes[i] = archive.readShort();
            widths[i] = archive.readShort();
            // read values up to and including the -1 terminator
            short j = 0;
            do {
                buffer[j] = archive.readShort();
                j++;
            } while (buffer[j - 1] != -1);
            lengths[i] = j;
            glyphData[i] = new short[j];
            System.arraycopy(buffer, 0, glyphData[i], 0, j);
        }
    }
}
