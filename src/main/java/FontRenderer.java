/*
 * Draws text from bitmap fonts and a packed string table, both read from resources. Up to three
 * fonts live in parallel static arrays indexed by font number, each filled lazily by loadFont.
 * loadText replaces the one shared string table, whose entries the draw and measure methods
 * address by index. A run is measured first so the anchor is applied once, then each glyph is
 * drawn by clipping to its cell and blitting the whole sheet shifted under it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer
{

    private static final byte frameOffsetX[][] = new byte[3][];
    private static final byte frameOffsetY[][] = new byte[3][];
    private static final byte glyphWidths[][] = new byte[3][];
    private static final byte frameHeights[] = new byte[3];
    private static final byte spaceWidths[] = new byte[3];
    private static final byte spacings[] = new byte[3];
    private static final Image sheets[] = new Image[3];

    private static short textOffsets[];
    private static byte textData[];

    /**
     * Prepends a slash to make the name absolute; M.instance must already be set.
     */
    private static DataInputStream openResource(String name)
    {
        return new DataInputStream(M.instance.getClass().getResourceAsStream("/" + name));
    }

    private static byte[] readBytes(DataInputStream in, int length)
        throws Exception
    {
        byte bytes[] = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static short[] readShorts(DataInputStream in, int count)
        throws Exception
    {
        short shorts[] = new short[count];
        for(int index = 0; index < count; index++)
            shorts[index] = in.readShort();

        return shorts;
    }

    /**
     * Does nothing once the sheet exists. The definition holds a glyph count byte, then that many
     * x offsets, y offsets and widths, then height, space width and spacing bytes. If the image
     * fails to load, the sheet stays null and the next call rereads the definition.
     */
    public static final void loadFont(int font)
        throws Exception
    {
        if(sheets[font] == null)
        {
            DataInputStream in = openResource("f" + font + ".def");
            try
            {
                int glyphCount = in.readUnsignedByte();
                frameOffsetX[font] = readBytes(in, glyphCount);
                frameOffsetY[font] = readBytes(in, glyphCount);
                glyphWidths[font] = readBytes(in, glyphCount);
                frameHeights[font] = in.readByte();
                spaceWidths[font] = in.readByte();
                spacings[font] = in.readByte();
            }
            finally
            {
                in.close();
            }
            sheets[font] = loadImage("/f" + font + ".png");
        }
    }

    /**
     * Byte values 128 and up arrive negative and all count as a space, two pixels wider than the
     * stored space width.
     */
    private static int getCharWidth(int font, int glyph)
    {
        if(glyph < 0)
            return spaceWidths[font] + 2;
        else
            return glyphWidths[font][glyph];
    }

    /**
     * Returns the pen advance: width plus one minus spacing, so a 5-pixel glyph with spacing 2
     * advances 4. Spaces draw nothing. The clip is reset to the caller's box, narrowed to this
     * cell, and left narrowed afterwards.
     */
    private static int drawChar(Graphics g, int font, int glyph, int x, int y, int anchor, int clip[])
    {
        byte width = glyph >= 0 ? glyphWidths[font][glyph] : spaceWidths[font];
        if(glyph >= 0)
        {
            int height = getHeight(font);
            x += alignX(width, anchor);
            y += alignY(height, anchor);
            applyClip(g, clip);
            g.clipRect(x - 1, y, width, height);
            g.drawImage(sheets[font], (x - frameOffsetX[font][glyph]) - 1, y - frameOffsetY[font][glyph], 0);
        }
        return (getCharWidth(font, glyph) + 1) - spacings[font];
    }

    private static int alignX(int width, int anchor)
    {
        // Centering is checked first and halves by unsigned shift, so a width of 9 gives -4.
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
            return -(width >>> 1);
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
            return -width;
        else
            return 0;
    }

    private static int alignY(int height, int anchor)
    {
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
            return -(height >>> 1);
        if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            return -height;
        else
            return 0;
    }

    /**
     * Reads an offset count and that many shorts, then a byte count and the bytes. String i spans
     * offsets i to i+1, so the table needs one offset past the last string.
     */
    public static final void loadText(int textFile)
        throws Exception
    {
        DataInputStream in = openResource("t" + textFile);
        try
        {
            textOffsets = readShorts(in, in.readUnsignedShort());
            textData = readBytes(in, in.readUnsignedShort());
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Adds the same advances drawChar returns, so anchored runs match what is drawn.
     */
    private static int measureBytes(int font, byte bytes[], int start, int end)
    {
        int width = 0;
        for(int index = start; index < end; index++)
            width += (getCharWidth(font, bytes[index]) + 1) - spacings[font];

        return width;
    }

    private static int getHeight(int font) {
    	return frameHeights[font];
    }

    public static final void drawString(Graphics g, int font, int text, int x, int y, int anchor, int clip[])
    {
        drawBytes(g, font, textData, textOffsets[text], textOffsets[text + 1], x, y, anchor, clip);
    }

    public static final void drawSubstring(Graphics g, int font, int text, int start, int length, int x, int y, int anchor, int clip[])
    {
        drawBytes(g, font, textData, textOffsets[text] + start, textOffsets[text] + start + length, x, y, anchor, clip);
    }

    /**
     * Each glyph gets anchor 0 because the whole run was already shifted for the anchor.
     */
    private static void drawBytes(Graphics g, int font, byte bytes[], int start, int end, int x, int y, int anchor, int clip[])
    {
        x += alignX(measureBytes(font, bytes, start, end), anchor);
        y += alignY(getHeight(font), anchor);
        for(int index = start; index < end; index++)
            x += drawChar(g, font, bytes[index], x, y, 0, clip);
    }

    /**
     * The clip array holds left, top, right and bottom edges.
     */
    private static void applyClip(Graphics g, int clip[])
    {
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    }

    private static Image loadImage(String path)
    {
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
        catch(IOException e) { }
        return image;
    }

    /**
     * start and end count from the string's own start.
     */
    public static final int measureText(int font, int text, int start, int end)
    {
        return measureBytes(font, textData, textOffsets[text] + start, textOffsets[text] + end);
    }
}
