/*
 * Keeps a fixed-size array of MenuItems with a cursor and a scrollTop window and draws them in the
 * layout chosen by mode. setVisible(true) builds the ScrollText info panel that paint and update
 * rely on, so it must be called after the items are added and before either of them runs;
 * setVisible(false) drops the panel. update reads one key per call under the shared keyState lock
 * and moves cursor and scrollTop, hands focus to the panel, or on select removes the menu and
 * calls MenuItem.handle. Every instance shares the static layout values such as the row counts and
 * text position.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu drawn in one of several layouts chosen by mode: 0 a horizontal icon strip, 1 an icon
 * column, 32 a column of large tiles, 33 a single label with arrows, anything else a text list,
 * with mode 5 aligned right. Modes 1, 32 and the list also paint an info panel with the selected
 * item's detail.
 */
final class MenuScreen extends Screen
{
    Screen  parent;
    ScrollText    infoPanel;
    static short    textX;
    static short    textY;
    String  title;
    /**
     * When set, LEFT in the column and list modes activates this screen instead of closing the
     * menu, then clears it, so it takes effect once.
     */
    MenuScreen      subMenu;
    MenuItem[]      items;
    boolean         keepOpenOnBack = false;
    byte            mode;
    /**
     * Length of items; addItem stores at itemCount without a bound check, so callers must add at
     * most this many items.
     */
    byte    maxItems;
    byte            itemCount = 0;
    /**
     * scrollTop is the first visible item; cursor and scrollTop handling keeps scrollTop <= cursor
     * < scrollTop + the mode's visible row count.
     */
    byte            cursor;
    byte            scrollTop;
    byte            capacity;
    short           id;
    int             flags;
    /**
     * Advances 0 to 9 on each strip paint; the selected frame shows in phases 0 to 4, so it is on
     * for five paints and off for five.
     */
    byte            blinkPhase;
    /**
     * Edge of a mode 32 tile in pixels; startOffset is the y of the first tile.
     */
    static byte    itemSize;
    static byte    startOffset;
    /**
     * Visible item counts for modes 32, list and 1, plus stripVisible for the strip and label
     * modes; paint and the DOWN and RIGHT handling both use them to size the window.
     */
    static byte    gridRows;
    static byte    listRows;
    static byte    columnRows;
    static byte    stripVisible;

    static 
    {
        startOffset = 15;
        itemSize = 36;
    }
    
    /**
     * The item array is fixed at maxItems entries. Mode 5 sets keepOpenOnBack, which stops LEFT
     * from closing the menu.
     */
    MenuScreen(byte mode, Screen parent, byte maxItems, short id, String title)
    {
        cursor = 0;
        scrollTop = 0;
        // slot indexes Screen.activeScreens; on select, update checks that entry to decide how to
        // remove this menu.
        slot = 2;
        layer = 2;
        this.mode = mode;
        this.parent = parent;
        this.maxItems = maxItems;
        items = new MenuItem[maxItems];
        this.id = id;
        this.title = title;
        if(mode == 5)
            keepOpenOnBack = true;
    }

    final void paint(Graphics g)
    {
        short sx;
        short sy;
        byte column;
        byte row;
        if(mode == 0)
        {
            // Centring counts two extra icon widths; for example a 176 px screen with stripVisible
            // 4 starts at (176 - 84) / 2 = 46. Icons step 21 px, leaving 7 px between 14 px cells.
            sx = (short)((Game.screenWidth  - 14 * (stripVisible + 2)) / 2);
            sy = (short)((Game.screenHeight - 14) / 2);
            byte index;
            column = 0;
			for(; column < stripVisible; )
            {
                if(scrollTop + column >= itemCount)
                    return;
                index = (byte)(scrollTop + column);
                if(index == cursor)
                {
                    // the selected icon blinks
                    blinkPhase = (byte)((blinkPhase + 1) % 10);
                    if(blinkPhase < 5)
                    {
                        g.setColor(255);
                        g.drawRect(sx - 1, sy - 1, 15, 15);
                    }
                } else
                {
                    // Unselected icons get a bevel: white along the top and left, black along the
                    // bottom and right.
                    g.setColor(0xffffff);
                    g.drawLine(sx - 1, sy - 1, (sx - 1) + 14, sy - 1);
                    g.drawLine(sx - 1, sy - 1, sx - 1, (sy - 1) + 14);
                    g.setColor(0);
                    g.drawLine(sx + 14, sy + 14, sx, sy + 14);
                    g.drawLine(sx + 14, sy + 14, sx + 14, sy);
                }
                // Clipping to the cell crops larger icons; the full-screen clip is restored so
                // later drawing is not cut off.
                g.setClip(sx, sy, 14, 14);
                g.setColor(0xa0ffa0);
                g.fillRect(sx, sy, 14, 14);
                g.drawImage((Image)items[index].icon, sx, sy, 0);
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                column++;
                sx += 21;
            }

            return;
        }
        if(mode == 1)
        {
            // The column is centred vertically the same way the strip is centred horizontally.
            sy = (short)((Game.screenHeight - 14 * (columnRows + 2)) / 2);
            row = 0;
			while(row < columnRows)
            {
                if(scrollTop + row >= itemCount)
				{
                    break;
				} else
                {
                    byte index = (byte)(scrollTop + row);
                    if(index == cursor)
                    {
                        g.setColor(0xe0a000);
                        g.drawRect(11, sy - 1, 15, 15);
                    }
					else
					{
						g.setColor(0xffffff);
						g.drawLine(11, (sy - 1), 11 + 14, (sy - 1));
						g.drawLine(11, (sy - 1), 11, (sy - 1) + 14);
						g.setColor(0);
						g.drawLine((11 + 14) + 1, (sy + 14), 11 + 1, (sy + 14));
						g.drawLine((11 + 14) + 1, (sy + 14), (11 + 14) + 1, sy);
					}
                    g.setClip(12, sy, 14, 14);
                    g.setColor(0xa0ffa0);
                    g.fillRect(12, sy, 14, 14);
                    g.drawImage((Image)items[index].icon, 12, sy, 0);
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    row++;
                    sy += 21;
                }
			}
			// The frame starts right of the four-character label column at x = 6 + 4 * charWidth +
			// 4, and its width puts its right edge 6 px from the screen edge.
			Screen.drawFrame(g, 0x80000060, (short)(6 + 4 * Game.charWidth + 4), (short)6, (short)(Game.screenWidth - (12 + 4 * Game.charWidth + 4)), (short)(Game.screenHeight - 12));
        } 
		else if(mode == 32)
		{
            sy = startOffset;
			byte index;
			for(byte gridIdx = 0; gridIdx < gridRows && scrollTop + gridIdx < itemCount; gridIdx++)
			{
               index = (byte)(scrollTop + gridIdx);
               if(index == cursor)
               {
                   g.setColor(0xe0a000);
                   g.drawRect(11, (sy - 1), itemSize + 1, itemSize + 1);
               }
			   else
			   {
					g.setColor(0xffffff);
					g.drawLine(11, (sy - 1), 11 + itemSize, sy - 1);
					g.drawLine(11, (sy - 1), 11, sy - 1 + itemSize);
					g.setColor(0);
					g.drawLine(11 + itemSize + 1, (sy + itemSize), 11 + 1, (sy + itemSize));
					g.drawLine(11 + itemSize + 1, (sy + itemSize), 11 + itemSize + 1, sy);
               }
               g.setClip(12, sy, itemSize, itemSize);
               g.setColor(0xa0ffa0);
               g.fillRect(12, sy, itemSize, itemSize);
               // The icon sits at the tile centre.
               g.drawImage((Image)items[index].icon, 11 + 1 + itemSize / 2, sy + itemSize / 2,
                       Graphics.HCENTER + Graphics.VCENTER);
               g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			   // Tiles step itemSize + 10, which is 46 px with the default size.
			   sy += itemSize + 10;
			}
			Screen.drawFrame(g, 0x80000060, (short)(6 + 4 * Game.charWidth + 4), (short)6, (short)(Game.screenWidth - (12 + 4 * Game.charWidth + 4)), (short)(Game.screenHeight - 12));
        } 
		else if(mode == 33)
		{
            g.setColor(0xffffff);
            // The label is centred in a four-character field: a two-character label shifts right
            // by one charWidth.
            g.drawString(items[cursor].label, textX + (4 - items[cursor].label.length()) * Game.charWidth / 2, textY, 0);
			// Each arrow is green while it can still move that way and grey at the end: the right
			// arrow at the last item, the left at the first.
			g.setColor(cursor < itemCount - 1 ? 0x93c6a9 : 0x777777);
            g.drawLine(textX + 4 * Game.charWidth + 4, textY + 1, textX + 4 * Game.charWidth + 4, textY + Game.lineHeight - 2);
            g.drawLine(textX + 4 * Game.charWidth + 4, textY + 1, textX + 4 * Game.charWidth + 4 + 6, textY + Game.lineHeight / 2);
            g.drawLine(textX + 4 * Game.charWidth + 4, textY + Game.lineHeight - 2, textX + 4 * Game.charWidth + 4 + 6, textY + Game.lineHeight / 2);
            g.setColor(cursor > 0 ? 0x93c6a9 : 0x777777);
            g.drawLine(textX - 4, textY + 1, textX - 4, textY + Game.lineHeight - 2);
            g.drawLine(textX - 4, textY + 1, textX - 4 - 7, textY + Game.lineHeight / 2);
            g.drawLine(textX - 4, textY + Game.lineHeight - 2, textX - 4 - 7, textY + Game.lineHeight / 2);
            return;
        } 
		else
        {
            Screen.drawFrame(g, 0x80000060, (short)6, (short)6, (short)(Game.screenWidth - 12), (short)(Game.screenHeight - 12));
            // When fewer items than listRows exist, the block is centred by adding half the empty
            // rows; for example listRows 6 and 2 items add 2 rows of lineHeight + 2.
            Point pos = new Point(8, Game.lineHeight + 2);
            if(mode == 5)
                pos.x = (Game.screenWidth - 6 - 2) - 4 * Game.charWidth;
            if(itemCount < listRows)
                pos.y += ((listRows - itemCount) / 2) * (Game.lineHeight + 2);
			for(byte i = 0; i < listRows && scrollTop + i < itemCount; i++)
			{
				byte idx = (byte)(scrollTop + i);
                g.setClip(pos.x, pos.y, 4 * Game.charWidth, Game.lineHeight);
                g.setColor(idx != cursor ? 0xffffff : 0xe0a000);
                // labels are cut before "(" or shortened to three characters plus ".."
                byte end = (byte)items[idx].label.indexOf("(");
                if(end > 0 && end <= 4){} 
				else if((end = (byte)items[idx].label.length()) > 4)
                    end = -1;
                g.drawString(end >= 0 ? items[idx].label.substring(0, end) : items[idx].label.substring(0, 3) + "..", pos.x, pos.y, 0);
				pos.y += Game.lineHeight + 2;
            }
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			// The separator turns orange when the info text has more lines than one page, which is
			// when RIGHT gives it focus.
			g.setColor(infoPanel.lines != null && 
                infoPanel.lines.length > infoPanel.linesPerPage ? 0xe0a000 : 0xa0a0a0);
				
			// In mode 5 the separator sits 2 px left of the right-aligned labels; otherwise it
			// sits just right of the label column.
			g.drawLine(mode == 5 ? pos.x - 2 : 6 + 4 * Game.charWidth + 3, Game.lineHeight + 2, mode == 5 ? pos.x - 2 : 6 + 4 * Game.charWidth + 3, Game.screenHeight - Game.lineHeight - 2);
            // Scroll arrows show only while the list has focus: one when items are hidden above
            // scrollTop, the other when scrollTop + listRows < itemCount.
            if(!infoPanel.active)
            {
                g.setColor(0xe0a000);
                int arrowY = Game.screenHeight - Game.lineHeight - 2;
                if(scrollTop > 0)
				{
					g.drawLine(19, arrowY + 4, 7, arrowY + 4);
					g.drawLine(7, arrowY + 4, 13, arrowY);
					g.drawLine(19, arrowY + 4, 13, arrowY);
                }
				int arrowX = 6 + 4 * Game.charWidth;
				if(scrollTop + listRows < itemCount)
				{
					g.drawLine(arrowX - 5, arrowY, arrowX - 17, arrowY);
					g.drawLine(arrowX - 17, arrowY, arrowX - 11, arrowY + 4);
					g.drawLine(arrowX - 5, arrowY, arrowX - 11, arrowY + 4);
				}
            }
        }
        // Reached by modes 1, 32 and the list modes, so infoPanel must already exist from
        // setVisible(true).
        infoPanel.paint(g);
    }

    final MenuItem addItem(String label, String detail)
    {
        // Appends at itemCount and returns the item so the caller can fill further fields such as
        // icon, which paint casts to Image.
        MenuItem item = new MenuItem();
        item.label = label;
        item.detail = detail;
        items[itemCount] = item;
        itemCount++;
        return item;
    }

    final void setVisible(boolean visible)
    {
        if(visible)
        {
            // Modes 1 and 32 share panel kind 4 and other modes pass their own number. Each call
            // builds a new panel showing items[cursor], so at least one item must exist.
            byte kind = mode;
            if(mode == 1 || mode == 32)
                kind = 4;
            infoPanel = new ScrollText(kind);
            infoPanel.setText(title, items[cursor].detail);
			return;
        }
		infoPanel = null;
    }
    
    final void update()
    {
        // While the main view fills slot 0 and Scene.mode is 0, each update sets the quit request.
        if(activeScreens[0] == Game.mainView && Scene.mode == 0)
            Game.quitRequested = true;
        // While the panel has focus it gets every update and the key state is not polled; control
        // returns here once its active flag is cleared.
        if(infoPanel.active)
        {
            infoPanel.update();
            return;
        }
        int key;
        // Polling and resetting ready happen together under the keyState lock.
        synchronized(Game.keyState)
        {
            key = Game.keyState.poll(Game.keyCode, Game.keyMap);
            Game.keyState.ready = false;
        }
		// mode 5 is mirrored, so left and right swap
		if(mode == 5)
        {
			if(key == Canvas.LEFT)
                key = Canvas.RIGHT;
			else if(key == Canvas.RIGHT)
                key = Canvas.LEFT;
        }
		
        switch(key)
        {
        case 111:
            // Key 111 acts as LEFT only in modes 4 and 32; otherwise it is dropped.
            if(mode != 4 && mode != 32) break;
        case Canvas.LEFT:
        {
			// In strip and label modes LEFT steps left; at the first item it closes the menu
			// unless keepOpenOnBack is set.
			if(mode == 0 || mode == 33)
			{
				if(cursor > 0)
				{
					cursor--;
					// Stepping left past scrollTop drags the window with the cursor.
					if(cursor < scrollTop)
						scrollTop = cursor;
				} else
				if(!keepOpenOnBack)
					Screen.deactivate(this);
				return;
			}
			// In column and list modes LEFT ignores the cursor position and either closes the menu
			// or reopens subMenu.
			if(!keepOpenOnBack)
			{
				if(subMenu == null)
					Screen.deactivate(this);
				else
				{
					Screen.activate(subMenu);
					subMenu = null;
				}
			}
			break;		
		}
        // Key 110 and FIRE both select. The menu is removed first, from its slot if it is the
        // active screen there and otherwise from the pending set, and then MenuItem.handle is
        // called with this menu and 0.
        case 110:
        case Canvas.FIRE:
            if(activeScreens[slot] == this)
                Screen.deactivate(this);
            else
                Screen.deactivatePending(this);
            MenuItem.handle(this, (byte)0);
            break;
        case Canvas.UP:
            // UP and DOWN move the cursor only in modes other than 0 and 33, keeping it inside
            // the visible window and refreshing the info text.
            if(mode != 33 && mode != 0)
                if(cursor > 0)
                {
                    cursor--;
                    if(cursor < scrollTop)
                        scrollTop = cursor;
                    infoPanel.setText(title, items[cursor].detail);
                }
            break;
        case Canvas.DOWN:
            if(mode != 33 && mode != 0)
                if(cursor < itemCount - 1)
                {
                    cursor++;
                    byte rows = listRows;
                    if(mode == 1)
                        rows = columnRows;
                    else
                        if(mode == 32)
                        rows = gridRows;
                    // Example: listRows 5, scrollTop 0 and the cursor moving to 5 give scrollTop
                    // 1, so items 1 to 5 are visible.
                    if(cursor >= scrollTop + rows)
                        scrollTop = (byte)((cursor - rows) + 1);
                    infoPanel.setText(title, items[cursor].detail);
                }
            break;
        case Canvas.RIGHT:
            // RIGHT steps right in strip and label modes. Elsewhere it gives focus to the info
            // panel, and only when its text exceeds one page.
            if(mode == 0 || mode == 33)
            {
                if(cursor < itemCount - 1)
                {
                    cursor++;
                    // Both the strip and label modes scroll by stripVisible; for example, with
                    // stripVisible 4, the cursor reaching 4 sets scrollTop to 1.
                    if(cursor >= scrollTop + stripVisible)
                        scrollTop = (byte)((cursor - stripVisible) + 1);
                }
            } else
            {
                if(infoPanel.lines != null && infoPanel.lines.length > infoPanel.linesPerPage)
                    infoPanel.active = true;
                break;
            }
            break;
        }
    }
}
