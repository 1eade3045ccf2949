/*
 * Keeps up to four screens in two pairs of four-entry tables, one pair indexed by each screen's
 * slot and the other by its layer, and drives them through static helpers. activate and deactivate
 * work on activeScreens and screenStack and recompute topSlot, while activatePending and
 * deactivatePending do the same on pendingScreens and pendingStack and leave topSlot alone.
 * updateAll updates the pending screens from slot 3 downward, and paintAll paints pendingStack
 * from layer 0 upward, so higher layers cover lower ones. Each activation or removal resets
 * Game.keyState unless refreshEnabled is off. The instance methods paint, update, setVisible and
 * onChildEvent do nothing here and are overridden by subclasses such as ScrollText.
 */
import javax.microedition.lcdui.Graphics;

class Screen {

    /**
     * New screens have exclusive set, so updateAll keeps going to lower slots after updating them.
     * Slot and layer are byte fields that start at 0, so a subclass that sets neither occupies
     * entry 0 of every table.
     */
    Screen() {
        this.exclusive = true;
    }

    /**
     * Draws nothing here; subclasses override it to draw themselves when paintAll reaches their
     * layer.
     */
    void paint(Graphics dc) {
    }

    static void paintAll(Graphics dc) {
        // Nothing is painted until the pending layer table exists.
        if (Screen.pendingStack == null) {
            return;
        }
        // Layer 0 is drawn first and layer 3 last, so a screen in a higher layer is painted over
        // the ones below it; empty layers are skipped.
        for (byte i = 0; i < 4; ++i) {
            if (Screen.pendingStack[i] != null) {
                Screen.pendingStack[i].paint(dc);
            }
        }
    }

    /**
     * Draws a w by h box at x, y with a one-pixel bevel outside it: grey lines along the top and
     * left edges and black ones along the bottom and right. For x=10, y=20, w=30, h=5 the grey
     * lines run from (9,19) to (39,19) and down to (9,24), and the black lines meet at (40,25).
     */
    static void drawFrame(Graphics dc, int color, short x, short y, short w, short h) {
        if ((Game.renderFlags & 1) == 0) {
            // row buffer is filled but not drawn
            int[] buf = new int[w];
            for (short i = 0; i < w; ++i) {
                buf[i] = color;
            }
        } else {
            // Only the low 24 bits reach setColor, so a top byte such as the 0x80 in ScrollText's
            // frame colours is dropped and the fill is solid.
            dc.setColor(color & 0xFFFFFF);
            dc.fillRect(x, y, w, h);
        }
        dc.setColor(0x00a0a0a0);
        dc.drawLine(x - 1, y - 1, x + w - 1, y - 1);
        dc.drawLine(x - 1, y - 1, x - 1, y + h - 1);
        dc.setColor(0x00000000);
        dc.drawLine(x + w, y + h, x, y + h);
        dc.drawLine(x + w, y + h, x + w, y);
    }

    /**
     * Removes each screen found at indices start through 3 of activeScreens and screenStack; a
     * start of 4 or more does nothing. Each screen is removed by its own slot and layer, so a
     * screen found at index i can also clear an entry below start.
     */
    static void releaseFrom(byte start) {
        for (byte i = start; i < 4; ++i) {
            if (Screen.activeScreens[i] != null) {
                deactivate(Screen.activeScreens[i]);
            }
            if (Screen.screenStack[i] != null) {
                deactivate(Screen.screenStack[i]);
            }
        }
    }

    /**
     * Runs once per tick. It first restores the hero's scene if a reload was requested, then
     * rebuilds the pending tables when needsInit is set, and finally updates the pending screens
     * from the top slot down.
     */
    static void updateAll() {
        if (Game.needsReload) {
            Game.needsReload = false;
            Game.hero.scene.restoreState();
        }
        if (needsInit) {
            // The fresh tables drop every pending screen before the new Sprite is installed, and
            // needsInit is cleared afterwards so the rebuild happens once per request.
            Screen.pendingScreens = new Screen[4];
            Screen.pendingStack = new Screen[4];
            activatePending(new Sprite(null, null, (byte) -3, null));
            needsInit = false;
        }
        // The key is marked ready before any screen runs; a screen that consumes it sets ready
        // back to false, as ScrollText.update does.
        Game.keyState.ready = true;
        for (byte i = 3; i >= 0; --i) {
            if (pendingScreens[i] != null) {
                pendingScreens[i].update();
                // The null check covers a screen that removed itself during its update, and such a
                // slot does not stop the loop. A screen that is still present with exclusive false
                // ends the pass, so if slots 3 and 1 are filled and the slot-3 screen is
                // non-exclusive, slot 1 is not updated this tick.
                if (pendingScreens[i] != null && !pendingScreens[i].exclusive) {
                    break;
                }
            }
        }
    }

    /**
     * Sets topSlot to the highest index holding an active screen; when all four entries are empty,
     * topSlot keeps its old value.
     */
    static void findTopSlot() {
        for (byte i = 3; i >= 0; --i) {
            if (activeScreens[i] != null) {
                Screen.topSlot = i;
                return;
            }
        }
    }

    /**
     * Hook called with false when a screen is replaced or removed and with true when it is shown;
     * it does nothing here.
     */
    void setVisible(boolean visible) {
    }

    /**
     * Clears the entries named by s.slot and s.layer whatever screen is currently stored there; a
     * negative slot or layer means s is not in that table. After hiding s it recomputes topSlot.
     */
    static void deactivate(Screen s) {
        if (s.slot >= 0) {
            activeScreens[s.slot] = null;
        }
        if (s.layer >= 0) {
            screenStack[s.layer] = null;
        }
        s.setVisible(false);
        findTopSlot();
        // ScrollText turns refreshEnabled off around its timed close, so that close keeps the
        // current key state.
        if (refreshEnabled) {
            Game.keyState.reset();
        }
    }

    /**
     * Same removal for the pending tables. topSlot follows only activeScreens, so it is not
     * recomputed here.
     */
    static void deactivatePending(Screen s) {
        if (s.slot >= 0) {
            pendingScreens[s.slot] = null;
        }
        if (s.layer >= 0) {
            pendingStack[s.layer] = null;
        }
        s.setVisible(false);
        if (refreshEnabled) {
            Game.keyState.reset();
        }
    }

    /**
     * Puts s in its slot and layer, replacing whatever was there, hides the replaced screens, then
     * shows s. A screen that held both the slot and the layer entry is hidden once. If s was
     * already in place, it gets setVisible(false) followed by setVisible(true).
     */
    static void activate(Screen s) {
        Screen prevTop = null;
        Screen prevLayer = null;
        if (s.slot >= 0) {
            prevTop = activeScreens[s.slot];
            activeScreens[s.slot] = s;
        }
        if (s.layer >= 0) {
            prevLayer = screenStack[s.layer];
            screenStack[s.layer] = s;
        }
        if (prevTop != null) {
            prevTop.setVisible(false);
        }
        if (prevLayer != null && prevLayer != prevTop) {
            prevLayer.setVisible(false);
        }
        findTopSlot();
        s.setVisible(true);
        if (refreshEnabled) {
            Game.keyState.reset();
        }
    }

    /**
     * Pending counterpart of activate, filling the tables that updateAll and paintAll walk;
     * topSlot is left unchanged.
     */
    static void activatePending(Screen s) {
        Screen prevTop = null;
        Screen prevLayer = null;
        if (s.slot >= 0) {
            prevTop = pendingScreens[s.slot];
            pendingScreens[s.slot] = s;
        }
        if (s.layer >= 0) {
            prevLayer = pendingStack[s.layer];
            pendingStack[s.layer] = s;
        }
        if (prevTop != null) {
            prevTop.setVisible(false);
        }
        if (prevLayer != null && prevLayer != prevTop) {
            prevLayer.setVisible(false);
        }
        s.setVisible(true);
        if (refreshEnabled) {
            Game.keyState.reset();
        }
    }

    /**
     * Per-tick hook that updateAll calls for pending screens; it is empty here.
     */
    void update() {
    }

    /**
     * Hook through which a child screen reports to its parent; ScrollText sends event 16 when FIRE
     * closes it.
     */
    void onChildEvent(Screen child, byte event) {
    }

    /**
     * Shown screens by layer, filled by activate and cleared by deactivate and releaseFrom.
     */
    static Screen[] screenStack;
    /**
     * Pending screens by layer, in the order paintAll draws them.
     */
    static Screen[] pendingStack;
    /**
     * When false, updateAll stops after updating this screen.
     */
    boolean exclusive;
    byte layer;
    byte slot;
    /**
     * While true, every activation or removal resets Game.keyState.
     */
    static boolean refreshEnabled;
    /**
     * Pending screens by slot, which updateAll updates from index 3 down.
     */
    static Screen[] pendingScreens;
    static String[] messages;
    /**
     * Some entries are null, so code reading labels by index must allow for that.
     */
    static String[] menuLabels;
    /**
     * When set, the next updateAll replaces both pending tables.
     */
    static boolean needsInit;
    /**
     * Highest index of activeScreens holding a screen, maintained by findTopSlot.
     */
    static byte topSlot;
    /**
     * Shown screens by slot; index 3 is the top.
     */
    static Screen[] activeScreens;

    static {
        // Each table has four entries, which matches the bounds of 4 and 3 used in every loop
        // above.
        Screen.screenStack = new Screen[4];
        Screen.pendingScreens = new Screen[4];
        Screen.pendingStack = new Screen[4];
        Screen.refreshEnabled = true;
        Screen.activeScreens = new Screen[4];
        Screen.messages = new String[] { "\u64cd\u4f5c\u6210\u529f", "\u8bf7\u7a0d\u5019...",
                "\u6e38\u620f\u7b80\u4ecb:\n  \u300a\u56db\u65b9\u4e4b\u9752\u9f99\u73cf\u300b\u662f\u4e00\u6b3e\u5927\u578b\u517b\u5ba0\u7c7brpg\u624b\u673a\u7f51\u7edc\u6e38\u620f\uff0c\u753b\u9762\u7cbe\u7f8e\u6d41\u7545\uff0c\u5177\u6709\u975e\u5e38\u5f3a\u5927\u7684\u4ea4\u4e92\u6027\u548c\u5a31\u4e50\u6027\u3002\n\u6e38\u620f\u89c4\u5219:\n  \u73a9\u5bb6\u64cd\u7eb5\u81ea\u5df1\u521b\u5efa\u7684\u89d2\u8272\uff0c\u5728\u56db\u65b9\u7684\u4e16\u754c\u4e2d\u4ea4\u53cb\u3001\u6740\u654c\u3001\u5192\u9669...\n\u64cd\u4f5c\u65b9\u6cd5:\n  \u4e94\u952e\u63a7\u5236\uff0c\u5373\u65b9\u5411\u6746\u7684\u4e0a\u4e0b\u5de6\u53f3\u548c\u786e\u5b9a\u952e\uff0c\u4ee5\u53ca\u6570\u5b57\u4e2d\u76842\uff08\u4e0a\uff09\u30018\uff08\u4e0b\uff09\u30014\uff08\u5de6\uff09\u30016\uff08\u53f3\uff09\u548c5\uff08\u786e\u8ba4\uff09\u952e\u3002\n\u4ee3\u7406\u5546:\nExample Agency\u4ee3\u7406\u53d1\u884c\n\u53d1\u884c\u5546\u7f51\u7ad9 http://www.agency.example\n\u5ba2\u670d\u7535\u8bdd 000-00000000\n\u5ba2\u670dEMAIL support@agency.example\n\u5f00\u53d1\u5546:\nExample Studio\n\u7f51\u7ad9 http://www.studio.example\n\u5ba2\u670d\u7535\u8bdd 000-00000001\nEMAIL info@studio.example\n\u53d6\u6d88\u5305\u6708\u9014\u5f84:\u5ba2\u6237\u5f53\u6708\u4e0d\u4f7f\u7528\u8be5\u4e1a\u52a1\u6216\u4e3b\u52a8\u5220\u9664\u5ba2\u6237\u7aef\u7a0b\u5e8f",
                "\u300a\u56db\u65b9\u4e4b\u9752\u9f99\u73cf\u300b\u670d\u52a1\u6761\u6b3e\n\u6b22\u8fce\u7533\u8bf7\u4f7f\u7528\u6211\u516c\u53f8\u63d0\u4f9b\u7684\u5728\u7ebf\u6e38\u620f\u670d\u52a1\uff0c\u4e3a\u4e86\u4fdd\u969c\u60a8\u7684\u6743\u76ca\uff0c\u8bf7\u5728\u7533\u8bf7\u524d\u8be6\u7ec6\u9605\u8bfb\u672c\u6761\u6b3e\u3002\n1.\u4f7f\u7528\u672c\u670d\u52a1\u6240\u4ea7\u751f\u7684\u7f51\u7edc\u4f7f\u7528\u8d39\u7531\u7528\u6237\u627f\u62c5\u3002\n2.\u81ea\u89c9\u9075\u5b88\u6e38\u620f\u516c\u7ea6\u548c\u76f8\u5173\u6cd5\u5f8b\u6cd5\u89c4\u3002\n3.\u672c\u6e38\u620f\u8f6f\u4ef6\u3001\u5b98\u7f51\u4e0a\u6240\u6709\u7684\u4f5c\u54c1\u53ca\u8d44\u6599\uff0c\u5176\u8457\u4f5c\u6743\u3001\u4e13\u5229\u6743\u3001\u5546\u6807\u4e13\u7528\u6743\u53ca\u5176\u5b83\u77e5\u8bc6\u4ea7\u6743\uff0c\u5747\u4e3aExample Studio\u6240\u6709\u3002\n4.\u6211\u516c\u53f8\u4fdd\u7559\u5728\u7279\u6b8a\u60c5\u51b5\u4e0b\u4e2d\u65ad\u6216\u8005\u505c\u6b62\u672c\u670d\u52a1\u7684\u6743\u5229\u3002",
                "\u9996\u6b21\u767b\u5f55,\u8bf7\u9009\u62e9\u89d2\u8272\u6027\u522b(\u9009\u5b9a\u540e\u65e0\u6cd5\u66f4\u6539):",
                "\u8d2d\u4e70", "\u51fa\u552e", "\u65cf\u4eba", "\u65cf\u957f", "\u5f53\u524d\u6253\u5f00,\u6309\u4e0b\u5173\u95ed",
                "\u5f53\u524d\u5173\u95ed,\u6309\u4e0b\u6253\u5f00", "\u6b63\u4e0e\u670d\u52a1\u5668\u540c\u6b65,\u82e5\u957f\u65f6\u95f4\u65e0\u53cd\u5e94,\u8bf7\u91cd\u65b0\u767b\u5f55" };
        Screen.menuLabels = new String[] { "\u5305\u88b1", "\u67e5\u770b\u548c\u4f7f\u7528\u7269\u54c1", "\u7075\u517d",
                "\u7075\u517d\u76f8\u5173\u7684\u4fe1\u606f\u548c\u64cd\u4f5c", "\u67e5\u770b\u6d88\u606f", "\u67e5\u770b\u6700\u8fd1\u6536\u5230\u7684\u6d88\u606f",
                "\u53d1\u9001\u6d88\u606f", "\u53d1\u9001\u56db\u65b9,\u8859\u5f79\u548c\u90e8\u843d\u6d88\u606f", "\u4ea4\u53cb",
                "\u597d\u53cb,\u67e5\u627e\u9644\u8fd1\u73a9\u5bb6\u548c\u6307\u5b9a\u73a9\u5bb6", "\u90e8\u843d",
                "\u90e8\u843d\u76f8\u5173\u64cd\u4f5c", "\u7cfb\u7edf", "\u7cfb\u7edf\u529f\u80fd", "\u7ee7\u7eed\u6e38\u620f",
                "", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u8fd4\u56de\u4e3b\u83dc\u5355\uff0c\u91cd\u65b0\u767b\u5f55\u6e38\u620f", "\u836f\u54c1",
                null, "\u8f85\u52a9", null, "\u6280\u80fd\u77f3", null, "\u88c5\u5907", null, "\u7279\u6b8a", null,
                "\u4efb\u52a1", null, "\u4e7e\u5764\u888b", "\u5c06\u6682\u65f6\u4e0d\u7528\u7684\u7269\u54c1\u7eb3\u5165\u4e7e\u5764\u888b", "\u7075\u517d",
                "\u67e5\u770b\u7075\u517d\u5217\u8868", "\u6536\u5316", "\u6536\u5316\u91ce\u751f\u7075\u517d", "\u88c5\u5907",
                "\u5bdf\u770b\u7075\u517d\u88c5\u5907", "\u6539\u540d", "\u4fee\u6539\u7075\u517d\u6635\u79f0", "\u5c5e\u6027\u5206\u914d",
                "\u5206\u914d\u5c5e\u6027\u70b9", "\u5907\u6218", "\u8bbe\u4e3a\u5907\u6218\u7075\u517d", "\u5b58\u653e", "\u628a\u7075\u517d\u653e\u56de\u70bc\u5996\u7089",
                "\u4e2a\u4eba", "\u67e5\u770b\u6700\u8fd1\u7684\u4e2a\u4eba\u6d88\u606f", "\u516c\u5171", "\u67e5\u770b\u6700\u8fd1\u7684\u516c\u5171\u6d88\u606f", "\u90e8\u843d",
                "\u67e5\u770b\u6700\u8fd1\u7684\u90e8\u843d\u6d88\u606f", "\u56db\u65b9", "\u7ed9\u6240\u6709\u5728\u7ebf\u73a9\u5bb6\u53d1\u9001\u6d88\u606f", "\u8859\u5f79",
                "\u7ed9\u8859\u5f79\u53d1\u9001\u6d88\u606f", "\u90e8\u843d", "\u7ed9\u6240\u6709\u90e8\u843d\u6210\u5458\u53d1\u9001\u6d88\u606f", "\u5b9a\u661f\u76d8", "\u67e5\u770b\u968f\u8eab\u7075\u517d",
                "\u70bc\u5996\u7089", "\u67e5\u770b\u70bc\u5996\u7089\u4e2d\u7684\u7075\u517d", "\u597d\u53cb", "\u597d\u53cb\u5217\u8868", "\u9644\u8fd1\u73a9\u5bb6", "\u9644\u8fd1\u7684\u73a9\u5bb6",
                "\u641c\u7d22", "\u641c\u7d22\u6307\u5b9a\u73a9\u5bb6", "\u79c1\u804a", null, "\u8d44\u6599", null, "\u5207\u78cb", null, "\u5077\u88ad", null,
                "\u4ea4\u6613", null, "\u52a0\u53cb", null, "\u65ad\u4ea4", null, "\u8e22\u51fa", null, "\u7985\u8ba9", null, "\u6392\u540d", "\u90e8\u843d\u6392\u540d",
                "\u67e5\u627e", "\u67e5\u627e\u90e8\u843d", "\u521b\u5efa", "\u521b\u5efa\u90e8\u843d", "\u56fe\u817e", "\u9009\u62e9\u56fe\u817e", "\u6210\u5458",
                "\u90e8\u843d\u6210\u5458", "\u7eb3\u65b0", "\u5904\u7406\u52a0\u5165\u7533\u8bf7", "\u53db\u51fa", "\u79bb\u5f00\u90e8\u843d", "\u5f00\u59cb\u6e38\u620f", null,
                "\u6ce8\u518c\u8d26\u53f7", null, "\u5e2e\u52a9\u8bf4\u660e", null, "\u7ee7\u7eed\u6e38\u620f", null, "\u9000\u51fa", null, "\u8d44\u6599", "\u67e5\u770b\u4e2a\u4eba\u8d44\u6599",
                "\u8bbe\u7f6e", "\u7cfb\u7edf\u8bbe\u7f6e", "\u4fee\u6539\u5bc6\u7801", "\u4fee\u6539\u767b\u5f55\u5bc6\u7801", "\u6362\u88c5", "\u6362\u8eab\u884c\u5934", "\u9000\u51fa",
                "\u9000\u51fa\u6e38\u620f", "\u6211\u65b9\u8d27\u5355", null, "\u5bf9\u65b9\u8d27\u5355", "\u7531\u5bf9\u65b9\u8bbe\u7f6e", "\u53d6\u6d88", "\u53d6\u6d88\u4ea4\u6613", "\u4ea4\u6613",
                "\u786e\u8ba4\u4ea4\u6613", "\u5b8c\u6210", null, "\u653e\u5165\u7269\u54c1", null, "\u653e\u5165\u7075\u517d", null, "\u653e\u5165\u91d1\u94b1", null };
    }
}
