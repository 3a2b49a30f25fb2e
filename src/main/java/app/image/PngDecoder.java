/*
 * Patches a replacement palette into an indexed-colour PNG before decoding it to a Sprite, and
 * extracts the PLTE palette from raw PNG bytes. decodeWithPalette copies the input into a static
 * scratch buffer kept between calls, overwrites the PLTE chunk data, recomputes that chunk's
 * CRC-32 from a table built once at class load, and passes the copy to Sprite.decode.
 * decodePalette scans for the PLTE type and then for the next known chunk type to size and copy
 * the entries. reset drops the scratch buffer so a later call allocates a fresh one.
 */
package app.image;

import libs.framework.Sprite;

public final class PngDecoder
{
    /* Temporary buffer for decoding etc. */
    static byte buffer[];

    /* CRC ///////////////////////////////////////////////////////////////////////////////////// */
    private static int crcTable[] = new int[256];

    /**
     * Builds the reflected CRC-32 table with polynomial 0xedb88320, the checksum PNG chunks carry,
     * so each later byte costs one table lookup.
     */
    static
    {
        for (int i = 0;i < 256;i++)
        {
            int crc;

            crc = i;
            for (int j = 8;j > 0;j--)
            {
                // Shifts out one bit per round and folds in the polynomial when the low bit is
                // set; eight rounds consume the whole byte i.
                if ((crc & 1) == 1)
                    crc = (crc >>> 1) ^ 0xedb88320;
                else crc >>>= 1;
            }

            crcTable[i] = crc;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void reset()
    {
        // The next decodeWithPalette call allocates a new buffer.
        buffer = null;
    }

    public static Sprite decodeWithPalette(byte data[],int dataLen,Palette palette)
    {
        Sprite result = null;

        if ((palette == null) || (dataLen <= 0))
            return result;

        try
        {
            // The scratch buffer is reused while it holds dataLen bytes; otherwise it grows to 256
            // KiB, or to dataLen plus 32 KiB for larger input: 100000 bytes gets 262144, and
            // 300000 gets 332768.
            if ((buffer == null) || (buffer.length < dataLen))
                buffer = new byte[((256 * 1024) < dataLen) ? (32 * 1024 + dataLen) : (256 * 1024)];

            byte temp[] = buffer;
            // Patching works on the copy, so the caller's array stays unchanged and can serve as
            // the fallback below.
            System.arraycopy(data,0,temp,0,dataLen);

            /* If a palette is given, patch the palette into the chunk and update the
               CRC of the chunk. The palette is expected to have the same size as the
               one in the file. */
            int paletteSize = 3 * palette.pixelCount;

            // A zero-entry palette skips patching and decodes the copy as is.
            if (paletteSize > 0)
            {
                // Locate the palette within the file
                boolean searching = true;
                int index = 0;

                while (searching)
                {
                    // Byte-by-byte search for the four ASCII bytes of the chunk type, stopping at
                    // dataLen - 4 so the four-byte compare stays inside the copied data.
                    if ((index >= dataLen - 4) || (temp[index] == 'P' && temp[index + 1] == 'L' && temp[index + 2] == 'T' && temp[index + 3] == 'E'))
                        searching = false;
                    else index++;
                }

                // The new entries overwrite the chunk data in place, three bytes per entry in the
                // order palette.data holds them.
                int paletteStart = index + 4;   // skip chunk type 'PLTE'
                System.arraycopy(palette.data,0,temp,paletteStart,paletteSize);

                /* Update checksum */
                int crcStart = paletteStart - 4;
                // PNG's CRC covers the chunk type and data but not the length field, hence
                // starting four bytes back and counting paletteSize + 4 bytes; the register starts
                // at all ones and is inverted after the loop.
                int crcSize = paletteSize + 4;
                int crcValue = 0xFFFFFFFF;
                int ti = crcStart;

                // Table-driven update: the low byte of the register XOR the next byte selects an
                // entry, which is XORed with the register shifted right by 8.
                while (crcSize-- != 0)
                    crcValue = crcTable[(crcValue ^ temp[ti++]) & 0xff] ^ (crcValue >>> 8);

                /* Write checksum */
                crcValue = crcValue ^ 0xFFFFFFFF;
                // The CRC follows the chunk data and is stored big-endian, most significant byte
                // first, replacing the old checksum.
                temp[paletteStart + paletteSize + 0] = (byte) ((crcValue & 0xFF000000) >> 24);
                temp[paletteStart + paletteSize + 1] = (byte) ((crcValue & 0x00FF0000) >> 16);
                temp[paletteStart + paletteSize + 2] = (byte) ((crcValue & 0x0000FF00) >> 8);
                temp[paletteStart + paletteSize + 3] = (byte) ((crcValue & 0x000000FF) >> 0);
            }

            /* Decode bitmap */
            result = Sprite.decode(temp,dataLen);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while copying or patching falls back to decoding the caller's untouched
            // bytes, so the supplied palette is not applied.
            result = Sprite.decode(data,dataLen);
        }

        return result;
    }

    public static Palette decodePalette(byte buffer[],int bufferLength)
    {
        return readPalette(buffer,bufferLength);
    }

    /**
     * Read palette and return array holding it.
     * @param buffer decode content buffer.
     * @param bufferLength decode content length.
     * @return The decoded palette or null on error.
     */
    private static Palette readPalette(byte buffer[],int bufferLength)
    {
        try
        {
            /* Locate palette chunk for PNG-8 support */
            boolean searching = true;
            int index = 0;
            int endOffset = 0;

            /* 0. Compare byte sequence */
            char cbuf[] = ("PLTE").toCharArray();
            byte ref[] = new byte[]
            {
                (byte) cbuf[0],
                (byte) cbuf[1],
                (byte) cbuf[2],
                (byte) cbuf[3]
            };

            /* 1. Scan data until palette reference is found. */
            while (true)
            {
                // A match on the previous pass left index on 'P', so adding 4 moves it past the
                // type to the first palette byte.
                if (!searching)
                {
                    /* Palette data starts after the chunk type */
                    index += 4;
                    break;
                }

                boolean foundMatch = (ref[0] == buffer[index]) &&
                                     (ref[1] == buffer[index + 1]) &&
                                     (ref[2] == buffer[index + 2]) &&
                                     (ref[3] == buffer[index + 3]);

                if (foundMatch)
                    searching = false;
                else
                    index++;

                /* 2. Stop if end of data block is reached. */
                if ((index >= (bufferLength + endOffset)) && (bufferLength != -1))
                {
                    // If no PLTE appears before bufferLength, index drops back to 0; a
                    // bufferLength of -1 never ends the scan here.
                    index = 0;
                    break;
                }
            }

            int paletteStart = index;

            /* 3. scan for next chunk */
            searching = true;
            int paletteEndIndex = 0;

            // Walks forward from the palette data until one of the listed four-letter chunk types
            // appears.
            while (searching != false)
            {
                boolean foundChunk = chunkMatches("IHDR",buffer,index) ||
                                     chunkMatches("PLTE",buffer,index) ||
                                     chunkMatches("IDAT",buffer,index) ||
                                     chunkMatches("IEND",buffer,index) ||
                                     chunkMatches("cHRM",buffer,index) ||
                                     chunkMatches("gAMA",buffer,index) ||
                                     chunkMatches("iCCP",buffer,index) ||
                                     chunkMatches("sBIT",buffer,index) ||
                                     chunkMatches("sRGB",buffer,index) ||
                                     chunkMatches("bKGD",buffer,index) ||
                                     chunkMatches("hIST",buffer,index) ||
                                     chunkMatches("tRNS",buffer,index) ||
                                     chunkMatches("pHYs",buffer,index) ||
                                     chunkMatches("sPLT",buffer,index) ||
                                     chunkMatches("tIME",buffer,index) ||
                                     chunkMatches("iTXt",buffer,index) ||
                                     chunkMatches("tEXt",buffer,index) ||
                                     chunkMatches("zTXt",buffer,index);

                if (foundChunk)
                {
                    /* found next chunk segment, return palette block */
                    paletteEndIndex = index;
                    searching = false;
                }
                else
                {
                    index++;
                }
            }

            /* Copy palette block, excluding the CRC and the length field
               of the next chunk */
            int size = paletteEndIndex - paletteStart - 8;
            // Example: palette data at offset 41 with 2 entries ends at 46, its CRC fills 47 to 50
            // and the next length field 51 to 54, so the next type sits at 55 and size is 55 - 41
            // - 8 = 6, giving Palette(2).
            Palette result = new Palette(size / 3);
            System.arraycopy(buffer,paletteStart,result.data,0,size);

            return result;
        }
        catch (Throwable e)
        {
            // Any Throwable during the scans or the copy is printed and reported as null.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compares the low byte of each of the first four characters of name with the bytes at offset,
     * so names must be four ASCII characters.
     */
    private static boolean chunkMatches(String name,byte buffer[],int offset)
    {
        return (((byte) name.charAt(0) == buffer[offset + 0]) &&
                ((byte) name.charAt(1) == buffer[offset + 1]) &&
                ((byte) name.charAt(2) == buffer[offset + 2]) &&
                ((byte) name.charAt(3) == buffer[offset + 3]));
    }
}
