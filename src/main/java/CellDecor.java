/*
 * Loads and draws the decoration of one map cell: one or more images, an optional overlay repeated
 * at fixed offsets, and side faces that fill the height step down to the neighbouring cells.
 * readFrom must run before render, because it creates the image arrays, resolves overlay images
 * through Scene.getImage, clamps stackLevel to its low four bits and works out totalHeight. render
 * then uses those fields, with the Scene's tileMap and tileTypes, to compare this cell's level
 * with the neighbours at x + 1 and y + 1.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CellDecor
{
    /**
     * mirrored, images, xOffsets and yOffsets are parallel arrays of one length, created by
     * readFrom only when the low three flag bits are nonzero; otherwise images stays null and
     * render skips them.
     */
    boolean[]   mirrored;
    Image   images[];
    byte    xOffsets[];
    byte    yOffsets[];
    byte    script;
    byte    variant;
    byte    stackLevel;
    byte    flags;
    short   totalHeight;
    /**
     * Each present optional entry fills either this slot with a colour or the matching overlays
     * slot with an image, depending on the sign of its stream value.
     */
    int     palette[];
    Image   overlays[];
    /**
     * Indexed [variant][axis][copy]: axis 0 holds x deltas and axis 1 y deltas for extra copies of
     * overlay 0, so variant 0 adds one copy and variant 1 adds three.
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
        // -1 marks absence: with variant -1 render draws no extra overlay copies, and script keeps
        // -1 unless the stream supplies a byte.
        variant = -1;
        script = -1;
    }

    final void render(Graphics g, Point pos, Point projected, Scene scene)
    {
        short sx = (short)projected.x;
        // Each stack level lifts the cell 5 px, so level 2 draws 10 px above projected.y.
        short sy = (short)(projected.y - stackLevel * 5);
        if((flags & 8) != 0)
        {
            if(overlays[0] != null)
                g.drawImage(overlays[0], sx, sy, Graphics.BOTTOM + Graphics.HCENTER);
            if(variant >= 0)
            {
                short copies = (short)offsetTable[variant][0].length;
                byte i = 0;
                while(i < copies) 
                {
                    short x = (short)(sx + offsetTable[variant][0][i]);
                    short y = (short)(sy + offsetTable[variant][1][i]);
                    if(overlays[0] != null)
                        g.drawImage(overlays[0], x, y, Graphics.BOTTOM + Graphics.HCENTER);
                    i++;
                }
            }
        }
        byte levels;
        // Side face toward the x + 1 neighbour, repeated 5 px apart once per level this cell
        // stands above it. The bound check keeps the tileMap index in range.
        if((flags & 0x10) != 0 && pos.x < scene.columns - 1 && 
            (levels = (byte)(stackLevel - scene.tileTypes[scene.tileMap[pos.x + 1][pos.y]].stackLevel)) > 0 && 
            overlays[1] != null)
        {
            short faceY = sy;
            // Example: with this cell at level 3 and the neighbour at level 1, two faces are
            // drawn, at sy + 5 and sy + 10.
            for(byte level = 1; level <= levels; level++)
            {
                faceY += 5;
                g.drawImage(overlays[1], sx, faceY, Graphics.BOTTOM + Graphics.RIGHT);
            }

        }
        // Same for the y + 1 neighbour, anchored at the bottom left.
        if((flags & 0x20) != 0 && pos.y < scene.rows - 1 && 
            (levels = (byte)(stackLevel - scene.tileTypes[scene.tileMap[pos.x][pos.y + 1]].stackLevel)) > 0 && 
            overlays[2] != null)
        {
            short faceY = sy;
            for(byte level = 1; level <= levels; level++)
            {
                faceY += 5;
                g.drawImage(overlays[2], sx, faceY, Graphics.BOTTOM + Graphics.LEFT);
            }

        }
        if(images != null)
        {
            byte i = 0;
            while(i < images.length) 
            {
                // Mirrored images go through the DirectGraphics extension to flip horizontally,
                // keeping the same bottom-centre anchor.
                if(images[i] != null && mirrored[i])
                  DirectUtils.getDirectGraphics(g).drawImage(images[i], sx + xOffsets[i], sy + yOffsets[i],
                      Graphics.BOTTOM + Graphics.HCENTER, DirectGraphics.FLIP_HORIZONTAL);
                else if(images[i] != null)
                  g.drawImage(images[i], sx + xOffsets[i], sy + yOffsets[i], Graphics.BOTTOM + Graphics.HCENTER);
                i++;
            }
        }
    }

    final void readFrom(DataInputStream din)
        throws IOException
    {
        // The field order is fixed: flags, level, up to three overlay shorts, image records, then
        // the optional variant and script bytes. Reading out of this order would misalign
        // everything after it.
        flags = din.readByte();
        stackLevel = din.readByte();
        byte i = 0;
        while(i < 3) 
        {
            // Flag bits 3 to 5 say whether entry i is present and also enable drawing overlays 0
            // to 2. A negative value is a colour from its low 12 bits, otherwise an image index.
            if((flags & 1 << (i + 3)) != 0)
            {
                short value = din.readShort();
                if(value < 0)
                    palette[i] = Scene.toRgb((short)(value & 0xfff));
                else
                    overlays[i] = Scene.getImage(value);
            }
            i++;
        }
        byte count;
        if((count = (byte)(flags & 7)) > 0)
        {
            images = new Image[count];
            yOffsets = new byte[count];
            xOffsets = new byte[count];
            mirrored = new boolean[count];
            i = 0;
            while(i < count) 
            {
                short imageId = din.readShort();
                // Bit 0x4000 marks a mirrored image; the id is passed to Scene.getImage with that
                // bit still set.
                if((imageId & 0x4000) != 0)
                    mirrored[i] = true;
                images[i] = Scene.getImage(imageId);
                // Offsets are stored with a bias of 127, so a byte of 127 means 0 and 120 means
                // -7. An x offset follows only when the id's sign bit is set, and otherwise stays
                // 0.
                yOffsets[i] = (byte)(din.readUnsignedByte() - 127);
                if(imageId < 0)
                    xOffsets[i] = (byte)(din.readUnsignedByte() - 127);
                i++;
            }
        }
        // The level byte's top bit says a variant byte follows; it is tested before the mask below
        // strips it, which leaves levels 0 to 15.
        if((stackLevel & 0x80) != 0)
            variant = din.readByte();
        if((flags & 0x80) != 0)
            script = din.readByte();
        stackLevel &= 0xf;
        // Example: level 2 gives 20; an image 30 px tall with yOffset 5 reaches 25, which is 15
        // over 10, so totalHeight becomes 35.
        totalHeight = (short)(5 * stackLevel + 10);
        if(images != null)
        {
            short tallest = 0;
            i = 0;
            while(i < images.length) 
            {
                if(images[i] != null)
                {
                    short height;
                    if((height = (short)(images[i].getHeight() - yOffsets[i])) > tallest)
                        tallest = height;
                }
                i++;
            }
            if(tallest > 10)
                totalHeight += tallest - 10;
        }
    }
}
