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

    private static DataInputStream openResource(String s)
    {
        return new DataInputStream(M.instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(s).toString()));
    }

    private static byte[] readBytes(DataInputStream datainputstream, int i)
        throws Exception
    {
        byte abyte0[] = new byte[i];
        datainputstream.readFully(abyte0);
        return abyte0;
    }

    private static short[] readShorts(DataInputStream datainputstream, int i)
        throws Exception
    {
        short aword0[] = new short[i];
        for(int j = 0; j < i; j++)
            aword0[j] = datainputstream.readShort();

        return aword0;
    }

    public static final void loadFrame(int i)
        throws Exception
    {
        if(sheets[i] == null)
        {
            DataInputStream datainputstream = openResource((new StringBuffer()).append("f").append(i).append(".def").toString());
            try
            {
                int j = datainputstream.readUnsignedByte();
                frameOffsetX[i] = readBytes(datainputstream, j);
                frameOffsetY[i] = readBytes(datainputstream, j);
                glyphWidths[i] = readBytes(datainputstream, j);
                frameHeights[i] = datainputstream.readByte();
                spaceWidths[i] = datainputstream.readByte();
                spacings[i] = datainputstream.readByte();
            }
            finally
            {
                datainputstream.close();
            }
            sheets[i] = loadImage((new StringBuffer()).append("/f").append(i).append(".png").toString());
        }
    }

    private static int getCharWidth(int i, int j)
    {
        if(j < 0)
            return spaceWidths[i] + 2;
        else
            return glyphWidths[i][j];
    }

    private static int drawChar(Graphics g, int i, int j, int k, int l, int i1, int ai[])
    {
        byte byte0 = j >= 0 ? glyphWidths[i][j] : spaceWidths[i];
        if(j >= 0)
        {
            int j1 = getHeight(i);
            k += alignX(byte0, i1);
            l += alignY(j1, i1);
            applyClip(g, ai);
            g.clipRect(k - 1, l, byte0, j1);
            g.drawImage(sheets[i], (k - frameOffsetX[i][j]) - 1, l - frameOffsetY[i][j], 0);
        }
        return (getCharWidth(i, j) + 1) - spacings[i];
    }

    private static int alignX(int i, int j)
    {
        if((j & 1) == 1)
            return -(i >>> 1);
        if((j & 8) == 8)
            return -i;
        else
            return 0;
    }

    private static int alignY(int i, int j)
    {
        if((j & 2) == 2)
            return -(i >>> 1);
        if((j & 0x20) == 32)
            return -i;
        else
            return 0;
    }

    public static final void loadText(int i)
        throws Exception
    {
        DataInputStream datainputstream = openResource((new StringBuffer()).append("t").append(i).toString());
        try
        {
            textOffsets = readShorts(datainputstream, datainputstream.readUnsignedShort());
            textData = readBytes(datainputstream, datainputstream.readUnsignedShort());
        }
        finally
        {
            datainputstream.close();
        }
    }

    private static int measureBytes(int i, byte abyte0[], int j, int k)
    {
        int l = 0;
        for(int i1 = j; i1 < k; i1++)
            l += (getCharWidth(i, abyte0[i1]) + 1) - spacings[i];

        return l;
    }

    private static int getHeight(int i) {
    	return frameHeights[i];
    }

    public static final void drawString(Graphics g, int i, int j, int k, int l, int i1, int ai[])
    {
        drawBytes(g, i, textData, textOffsets[j], textOffsets[j + 1], k, l, i1, ai);
    }

    public static final void drawSubstring(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, int ai[])
    {
        drawBytes(g, i, textData, textOffsets[j] + k, textOffsets[j] + k + l, i1, j1, k1, ai);
    }

    private static void drawBytes(Graphics g, int i, byte abyte0[], int j, int k, int l, int i1, int j1, int ai[])
    {
        l += alignX(measureBytes(i, abyte0, j, k), j1);
        i1 += alignY(getHeight(i), j1);
        for(int k1 = j; k1 < k; k1++)
            l += drawChar(g, i, abyte0[k1], l, i1, 0, ai);
    }

    private static void applyClip(Graphics g, int ai[])
    {
        g.setClip(ai[0], ai[1], ai[2] - ai[0], ai[3] - ai[1]);
    }

    private static Image loadImage(String s)
    {
        Image image = null;
        try
        {
            image = Image.createImage(s);
        }
        catch(IOException ioexception) { }
        return image;
    }

    public static final int measureText(int i, int j, int k, int l)
    {
        return measureBytes(i, textData, textOffsets[j] + k, textOffsets[j] + l);
    }
}
