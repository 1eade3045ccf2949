import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decoration drawn on one map cell, loaded from a stream by readFrom.
 */
final class CellDecor
{
    boolean[]   mirrored;
    Image   images[];
    byte    xOffsets[];
    byte    yOffsets[];
    byte    script;
    byte    variant;
    byte    stackLevel;
    byte    flags;
    short   totalHeight;
    int     palette[];
    Image   overlays[];
    /**
     * Per variant, row 0 holds x offsets and row 1 y offsets of extra copies of overlay 0: variant
     * 0 adds one copy, variant 1 three.
     */
    static byte offsetTable[][][] = {
        {
            {
                -12
            }, {
                5
            }
        }, {
            {
                -36, -12, -24
            }, {
                5, 5, 10
            }
        }
    };

    CellDecor()
    {
        overlays = new Image[3];
        palette = new int[3];
        // -1 means none; both are overwritten only when the stream carries their optional bytes.
        variant = -1;
        script = -1;
    }

    final void render(Graphics g, Point pos, Point projected, Scene scene)
    {
        short sx = (short)projected.x;
        // Each stack level raises the cell by 5 px.
        short sy = (short)(projected.y - stackLevel * 5);
        if((flags & 8) != 0)
        {
            if(overlays[0] != null)
                g.drawImage(overlays[0], sx, sy, 33);
            if(variant >= 0)
            {
                short s0 = (short)offsetTable[variant][0].length;
                byte b3 = 0;
                while(b3 < s0) 
                {
                    short s3 = (short)(sx + offsetTable[variant][0][b3]);
                    short s4 = (short)(sy + offsetTable[variant][1][b3]);
                    if(overlays[0] != null)
                        g.drawImage(overlays[0], s3, s4, 33);
                    b3++;
                }
            }
        }
        byte b;
        // Side face toward the x + 1 neighbour, repeated 5 px apart once per level this cell
        // stands above it. The bound check keeps the tileMap index in range. Anchor 40 is RIGHT |
        // BOTTOM.
        if((flags & 0x10) != 0 && pos.x < scene.columns - 1 && 
            (b = (byte)(stackLevel - scene.tileTypes[scene.tileMap[pos.x + 1][pos.y]].stackLevel)) > 0 && 
            overlays[1] != null)
        {
            short s1 = sy;
            for(byte b4 = 1; b4 <= b; b4++)
            {
                s1 += 5;
                g.drawImage(overlays[1], sx, s1, 40);
            }

        }
        // Same for the y + 1 neighbour, anchored LEFT | BOTTOM (36).
        if((flags & 0x20) != 0 && pos.y < scene.rows - 1 && 
            (b = (byte)(stackLevel - scene.tileTypes[scene.tileMap[pos.x][pos.y + 1]].stackLevel)) > 0 && 
            overlays[2] != null)
        {
            short s2 = sy;
            for(byte b5 = 1; b5 <= b; b5++)
            {
                s2 += 5;
                g.drawImage(overlays[2], sx, s2, 36);
            }

        }
        if(images != null)
        {
            byte b2 = 0;
            while(b2 < images.length) 
            {
                if(images[b2] != null && mirrored[b2])
                  DirectUtils.getDirectGraphics(g).drawImage(images[b2], sx + xOffsets[b2], sy + yOffsets[b2], 33, 8192);
                else if(images[b2] != null)
                  g.drawImage(images[b2], sx + xOffsets[b2], sy + yOffsets[b2], 33);
                b2++;
            }
        }
    }

    final void readFrom(DataInputStream din)
        throws IOException
    {
        flags = din.readByte();
        stackLevel = din.readByte();
        byte b = 0;
        while(b < 3) 
        {
            // Flag bits 3 to 5 say whether entry b is present and also enable drawing overlays 0
            // to 2. A negative value is a colour from its low 12 bits, otherwise an image index.
            if((flags & 1 << (b + 3)) != 0)
            {
                short s = din.readShort();
                if(s < 0)
                    palette[b] = Scene.toRgb((short)(s & 0xfff));
                else
                    overlays[b] = Scene.getImage(s);
            }
            b++;
        }
        byte b1;
        // The low three flag bits give the image count, 0 to 7.
        if((b1 = (byte)(flags & 7)) > 0)
        {
            images = new Image[b1];
            yOffsets = new byte[b1];
            xOffsets = new byte[b1];
            mirrored = new boolean[b1];
            byte b3 = 0;
            while(b3 < b1) 
            {
                short s2 = din.readShort();
                if((s2 & 0x4000) != 0)
                    mirrored[b3] = true;
                images[b3] = Scene.getImage(s2);
                // Offsets are stored biased by 127: byte 127 gives 0 and byte 0 gives -127.
                yOffsets[b3] = (byte)(din.readUnsignedByte() - 127);
                // An x offset follows only when the id's top bit is set; otherwise it stays 0.
                if(s2 < 0)
                    xOffsets[b3] = (byte)(din.readUnsignedByte() - 127);
                b3++;
            }
        }
        // Bit 7 of stackLevel must be tested before the mask below strips it to 0 to 15.
        if((stackLevel & 0x80) != 0)
            variant = din.readByte();
        if((flags & 0x80) != 0)
            script = din.readByte();
        stackLevel &= 0xf;
        // Base height is 5 per level plus 10, e.g. level 2 gives 20. Any part of the tallest image
        // above its offset beyond 10 px is added.
        totalHeight = (short)((5 * stackLevel + 16) - 6);
        if(images != null)
        {
            short s1 = 0;
            byte b2 = 0;
            while(b2 < images.length) 
            {
                if(images[b2] != null)
                {
                    short s3;
                    if((s3 = (short)(images[b2].getHeight() - yOffsets[b2])) > s1)
                        s1 = s3;
                }
                b2++;
            }
            if(s1 > 10)
                totalHeight += s1 - 10;
        }
    }
}
