/*
 * Shows wrapped text in a box one page at a time and lets the player page through it. setText and
 * setMessage turn a string into lines with Game.wrapText, and paint draws the rows from
 * scrollIndex onward, adding arrows or a blinking marker when other pages exist. update reads the
 * key under the keyState lock to page, drop the highlight or close the box. Closing goes through
 * Screen.deactivate when the box sits in activeScreens and through deactivatePending otherwise.
 * Kind 13 instead counts its timeout down once per update call and closes itself at zero.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling text box with four layouts chosen by kind (4, 5, 12, 14) plus kind 13, which gets its
 * geometry from setMessage. Text is shown one page of linesPerPage rows at a time, rows spaced
 * lineHeight + 2 apart.
 */
final class ScrollText extends Screen {

    /**
     * Kinds 13 and 14 go in slot and layer 3, above the others in slot and layer 2. Kind 13
     * matches no case below, so its size stays 0 and linesPerPage starts at 0 until setMessage
     * sets them.
     */
    ScrollText(byte kind) {
        if (kind == 13 || kind == 14) {
            this.slot = 3;
            this.layer = 3;
        } else {
            this.slot = 2;
            this.layer = 2;
        }
        this.kind = kind;
        switch (this.kind) {
        case 14:
            // Kind 14 covers nearly the whole screen, with a 4-pixel margin at the top left.
            this.y = this.x = 4;
            this.textWidth = (short) (Game.screenWidth - 6);
            this.contentHeight = (short) (Game.screenHeight - 12);
            break;

        case 12:
            // Kind 12 is centred, with one character plus 11 pixels free on each side: with
            // screenWidth 176 and charWidth 12, x is 23 and textWidth is 130. It holds three rows.
            this.x = (short) (6 + Game.charWidth + 5);
            this.y = 8;
            this.textWidth = (short) (Game.screenWidth - this.x * 2);
            this.contentHeight = (short) ((Game.lineHeight + 2) * 3);
            break;

        case 5:
            this.x = 8;
            this.y = (short) (Game.lineHeight + 2);
            // Kind 5 starts at the left and keeps four characters plus margins free on the right;
            // with screenWidth 176 and charWidth 12 the text is 176-8-6-48-6 = 108 wide.
            this.textWidth = (short) (Game.screenWidth - this.x - 6 - Game.charWidth * 4 - 6);
            // One row of lineHeight + 2 stays free above and below the text, here and for kind 4.
            this.contentHeight = (short) (Game.screenHeight - this.y - (Game.lineHeight + 2));
            break;

        case 4:
            // Kind 4 mirrors kind 5, leaving four characters plus 12 pixels on the left: with the
            // same numbers, x is 60 and textWidth is 110.
            this.x = (short) (6 + Game.charWidth * 4 + 6);
            this.y = (short) (Game.lineHeight + 2);
            this.textWidth = (short) (Game.screenWidth - this.x - 6);
            this.contentHeight = (short) (Game.screenHeight - this.y - (Game.lineHeight + 2));
            break;
        }
        this.active = false;
        // Whole rows only, so with contentHeight 60 and lineHeight 10 this gives 60 / 12 = 5.
        this.linesPerPage = (byte) (this.contentHeight / (Game.lineHeight + 2));
    }

    final void paint(Graphics dc) {
        switch (this.kind) {
        case 12:
            // This frame is 4 pixels taller than kind 13's, so the blinking marker at
            // contentHeight + 4 falls inside it.
            Screen.drawFrame(dc, 0x80000060, (short) (this.x - 2), (short) (this.y - 2), (short) (this.textWidth + 4),
                    (short) (this.contentHeight + 8));
            break;

        case 13:
            Screen.drawFrame(dc, 0x80804000, (short) (this.x - 2), (short) (this.y - 2), (short) (this.textWidth + 4),
                    (short) (this.contentHeight + 4));
            break;

        case 14:
            // Kind 14 paints a full-screen background instead of a frame; kinds 4 and 5 get no
            // background at all.
            dc.setColor(0x00000040);
            dc.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            break;
        }
        short textY = this.y;
        // centre the text vertically when it does not fill the page
        if (this.kind != 14 && this.lines != null && this.lines.length < this.scrollIndex + this.linesPerPage) {
            // The offset is half the empty rows, rounded down. With linesPerPage 5, scrollIndex 5
            // and 7 lines, (10 - 7) / 2 = 1 row. Kind 14 stays top-aligned.
            textY += (this.scrollIndex + this.linesPerPage - this.lines.length) / 2 * (Game.lineHeight + 2);
        }
        if (this.lines != null) {
            // The highlight colour marks an active box of kind 4, 5 or 14; kinds 12 and 13 always
            // draw white text.
            dc.setColor(this.active && this.kind != 13 && this.kind != 12 ? 0x00e0a000 : 0x00ffffff);
            for (int i = this.scrollIndex; i < this.lines.length && i < this.scrollIndex + this.linesPerPage; ++i) {
                // MIDP treats anchor 0 as top-left, so each row's top edge sits lineHeight + 2
                // below the previous row's.
                dc.drawString(this.lines[i], this.x, textY + (Game.lineHeight + 2) * (i - this.scrollIndex), 0);
            }
        }
        // An inactive kind 4 or 5 box shows no scroll arrows.
        if (this.kind == 5 || this.kind == 4) {
            if (!this.active) {
                return;
            }
        }
        if (this.lines == null || this.kind == 13) {
            return;
        }
        // Arrows are white for kinds 12 and 14 and highlight-coloured for the others.
        dc.setColor(this.kind != 12 && this.kind != 14 ? 0x00e0a000 : 0x00ffffff);
        if (this.kind == 12) {
            // blinking "more" marker
            if (this.scrollIndex + this.linesPerPage < this.lines.length) {
                // blinkTick runs from 0 to 9 over successive paints. The block is 2 pixels tall
                // for ticks 0 to 4 and 1 pixel tall for ticks 5 to 9, so it pulses every five
                // frames.
                this.blinkTick = (byte) ((this.blinkTick + 1) % 10);
                int h = this.blinkTick < 5 ? 2 : 1;
                dc.drawLine(this.x + this.textWidth - 5, this.y + this.contentHeight + 4, this.x + this.textWidth
                        - 17, this.y + this.contentHeight + 4);
                dc.fillRect(this.x + this.textWidth - 15, this.y + this.contentHeight + 4 - h, 9, h);
            }
            return;
        }
        // A downward-pointing triangle at the bottom right, with its base at contentHeight and its
        // tip 4 pixels lower, shows that a later page exists.
        if (this.scrollIndex + this.linesPerPage < this.lines.length) {
            dc.drawLine(this.x + this.textWidth - 5, this.y + this.contentHeight, this.x + this.textWidth - 17, this.y
                    + this.contentHeight);
            dc.drawLine(this.x + this.textWidth - 17, this.y + this.contentHeight, this.x + this.textWidth - 11,
                    this.y + this.contentHeight + 4);
            dc.drawLine(this.x + this.textWidth - 5, this.y + this.contentHeight, this.x + this.textWidth - 11, this.y
                    + this.contentHeight + 4);
        }
        // An upward-pointing triangle at the bottom left shows that an earlier page exists.
        if (this.scrollIndex > 0) {
            dc.drawLine(this.x + 13, this.y + this.contentHeight + 4, this.x + 1, this.y + this.contentHeight + 4);
            dc.drawLine(this.x + 1, this.y + this.contentHeight + 4, this.x + 7, this.y + this.contentHeight);
            dc.drawLine(this.x + 13, this.y + this.contentHeight + 4, this.x + 7, this.y + this.contentHeight);
        }
    }

    /**
     * Lays the box out so the whole text fits on one page. textWidth must be set before setText
     * because wrapping depends on it, and linesPerPage and contentHeight then follow from the line
     * count: 3 lines with lineHeight 10 give a box 36 pixels high. A timeout of 0 never counts
     * down, so such a message is never closed by update.
     */
    final void setMessage(String text, byte timeout) {
        this.timeout = timeout;
        this.x = 8;
        this.y = (short) (Game.lineHeight + 2);
        this.textWidth = (short) (Game.screenWidth - 12 - 4);
        this.setText(text, null);
        this.linesPerPage = (byte) this.lines.length;
        this.contentHeight = (short) ((Game.lineHeight + 2) * this.linesPerPage);
    }

    /**
     * The parent is the screen told with event 16 when FIRE closes a kind 12 or 14 box.
     */
    final void setTextWithParent(String text, boolean active, Screen parent) {
        this.setText(text, null);
        this.active = active;
        this.parent = parent;
    }

    /**
     * Uses whichever of prefix and suffix is non-null when the other is null, or joins them when
     * both are set. It then wraps the result to textWidth and returns to the first page.
     */
    final void setText(String prefix, String suffix) {
        String full = prefix;
        if (prefix == null) {
            full = suffix;
        } else if (suffix != null) {
            full = prefix + suffix;
        }
        this.lines = Game.wrapText(full, this.textWidth);
        this.scrollIndex = 0;
    }

    final void update() {
        int key;
        if (this.kind == 13) {
            // An active kind 13 box swallows every key, and its countdown is held while active
            // stays true.
            if (this.active) {
                Game.keyState.ready = false;
                return;
            } else {
                // timed message closes itself when the timeout runs out
                if (this.timeout > 0) {
                    // The countdown runs once per update call, so a timeout of 30 closes the box
                    // on the 30th call.
                    --this.timeout;
                    if (this.timeout == 0) {
                        // refreshEnabled is off only during this close, so an expiring message
                        // leaves the current key state alone.
                        Screen.refreshEnabled = false;
                        // A box found in its activeScreens slot is removed from the shown tables;
                        // otherwise it is taken to be in the pending tables.
                        if (Screen.activeScreens[this.slot] == this) {
                            Screen.deactivate(this);
                        } else {
                            Screen.deactivatePending(this);
                        }
                        Screen.refreshEnabled = true;
                    }
                }
                return;
            }
        }
        // poll runs under the keyState lock, and clearing ready marks the key as consumed by this
        // box.
        synchronized (Game.keyState) {
            key = Game.keyState.poll(Game.keyCode, Game.keyMap);
            if (this.kind != 12 || this.active) {
                Game.keyState.ready = false;
            } else if (key == Canvas.FIRE || key == 110) {
                this.active = true;
                Game.keyState.reset();
                Game.keyState.ready = false;
            } else {
                // not yet confirmed: pass the key on
                Game.keyState.lastKey = key;
                // ready stays true here, so lower screens that updateAll reaches later can still
                // act on the key.
                return;
            }
        }
        switch (key) {
        case Canvas.UP:
            // Kind 12 cannot page back; the other kinds step back one page. Because paging always
            // moves by linesPerPage from 0, the index stays aligned to page starts.
            if (this.kind == 12 || this.scrollIndex <= 0) {
                break;
            }
            this.scrollIndex -= this.linesPerPage;
            return;

        case Canvas.FIRE:
            // On the last page, FIRE closes kinds 12 and 14 and does nothing for the other kinds;
            // before the last page it moves one page forward.
            if (this.scrollIndex + this.linesPerPage >= this.lines.length) {
                if (this.kind == 12 || this.kind == 14) {
                    if (Screen.activeScreens[this.slot] == this) {
                        Screen.deactivate(this);
                    } else {
                        Screen.deactivatePending(this);
                    }
                    if (this.parent != null) {
                        // The parent is told with event 16 only on this close path, not when LEFT
                        // or 111 closes kind 14.
                        this.parent.onChildEvent(this, (byte) 16);
                    }
                    break;
                }
            } else {
                this.scrollIndex += this.linesPerPage;
            }
            return;

        case Canvas.RIGHT:
            // RIGHT clears active only for kind 5, which removes its highlight and arrows; kind 4
            // uses LEFT or key 111 for the same effect.
            if (this.kind != 5) {
                break;
            }
            this.active = false;
            return;

        case 111:
        case Canvas.LEFT:
            if (this.kind == 4) {
                this.active = false;
                return;
            }
            if (this.kind != 14) {
                break;
            }
            // Kind 14 closes here by choosing the shown or pending tables, in the same way as the
            // timed close.
            if (Screen.activeScreens[this.slot] == this) {
                Screen.deactivate(this);
            } else {
                Screen.deactivatePending(this);
            }
            return;

        // Pages forward like FIRE but never closes. Kind 12 ignores it.
        case Canvas.DOWN:
            if (this.kind == 12 || this.scrollIndex + this.linesPerPage >= this.lines.length) {
                break;
            }
            this.scrollIndex += this.linesPerPage;
            return;

        default:
            break;
        }
    }

    /**
     * Index of the first visible line; it moves in steps of linesPerPage from 0.
     */
    byte scrollIndex = 0;
    short contentHeight;
    /**
     * For kinds 4, 5 and 14 it selects the highlight colour and the arrows. For kind 12 it records
     * that FIRE or 110 has armed the box. For kind 13 it halts the countdown and swallows keys.
     */
    boolean active;
    /**
     * Update calls left before a kind 13 box closes itself; 0 means there is no timed close.
     */
    byte timeout;
    String[] lines;
    byte linesPerPage;
    byte kind;
    short textWidth;
    short x;
    short y;
    /**
     * Paint counter for kind 12's blinking marker, cycling from 0 to 9.
     */
    byte blinkTick;
    Screen parent;
    byte style;
}
