/*
 * Holds one map scene: its grid of tile types, the items and creatures placed in it, and the text
 * scripts that drive its events. loadMap reads the grid and clears the shared image list;
 * readImageList refills that list, and loadScripts then parses every script plus the header of
 * script 0 into item slots and random battle tables, which needs the list already filled. prepare
 * builds the off-screen buffer and draws the isometric map through computeOffset and drawLayer.
 * animate scrolls that buffer while the hero steps and repaints only the newly exposed strip, and
 * drawUnits draws hero and NPC sprites with the tiles in front of them painted over. checkTrigger
 * finds a scripted tile ahead of the hero and runScript interprets its commands until one opens a
 * screen or the script stops, all through static state shared by these methods.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 场景类（地图与剧情脚本）
final class Scene {

    /**
     * Parsed as a hexadecimal number from the first token of script 0 in loadScripts.
     */
    short startCode; // 起始代码
    String title; // 标题名称
    /**
     * Bounds for the first and second index of tileMap; findTarget and drawTile test cells against
     * them before indexing.
     */
    byte columns = 0, rows; // 横列单元格数目，竖行单元格数目
    byte tileTypeCount; // 单元格花样数目
    /**
     * Indexed by the bytes stored in tileMap; each type supplies the script number, stackLevel,
     * totalHeight and render used in this class.
     */
    CellDecor[] tileTypes; // 所有花样
    /**
     * Indexed as tileMap[x][y] with x below columns and y below rows; every value is an index into
     * tileTypes.
     */
    byte[][] tileMap; // 地图数据
    /**
     * Filled by loadScripts only when its count is positive. Scripts and battles look items up by
     * code through Hero.indexOf.
     */
    Goods[] items; // 场景中所有物品
    /**
     * Filled by loadScripts only when its count is positive; random battle rows store an index
     * into this array in place of a creature id.
     */
    Monster[] entities; // 场景中所有生物
    /**
     * Each script is a run of commands written as name{arg|arg|...}. Entry 0 also carries the
     * header that loadScripts parses, and checkTrigger sets entry 0 to null.
     */
    String[] scripts; // 所有的剧情脚本

    /**
     * Read by expandText at 2 * digit + Game.hero.gender, so entries come in pairs, one pair per
     * digit, and six entries cover digits 0 to 2.
     */
    static final String[] titleNames = {"\u5927\u59b9\u5b50", "\u5c0f\u5144\u5f1f", "\u59d0\u59d0", "\u54e5\u54e5",
            "\u59d1\u5a18", "\u5c0f\u4f19\u5b50"}; // 称呼
    /**
     * Of the seven header numbers, this class reads counts[0] as the number of random battle
     * blocks and counts[4] as the number of item slots.
     */
    byte[] counts = new byte[7]; // 脚本头部的各项数目
    /**
     * One entry per hexadecimal item code in the script header, holding the position of that code
     * in items.
     */
    byte[] slots; // 物品索引表
    /**
     * Row layout: [0] member count m, [1] creature index, [2] minimum level, then m member item
     * codes, then drop item codes. With m 2 and one drop the row has 3 + 2 + 1 = 6 entries.
     */
    short[][] entries; // 随机战斗表（成员数，生物编号，最低等级，（成员编号...），（掉落编号...））
    /**
     * Encoded image bytes taken from imageBytes, decoded again each time startFight runs.
     */
    byte[][] imageData; // 随机战斗的图片数据
    /**
     * Reset to Game.random(10) + 10 by loadScripts and by startFight.
     */
    byte delay; // 随机遇敌的剩余等待时间

    /**
     * runScript loops only while this is 1; commands that open a screen set 2 so the loop ends,
     * and a finished script, c1 or c2 set 0.
     */
    static byte mode = 0; // 运行模式（0-停止，1-执行中，2-等待界面返回）
    /**
     * Start of the next command name in scripts[scriptIndex]; skipBlocks moves it past closing
     * braces.
     */
    static int scriptPos; // 当前执行的脚本位置
    static byte scriptIndex; // 当前执行的脚本索引
    /**
     * Cursor used by readToken, set just past the '{' of the command being run.
     */
    static int parsePos; // 脚本参数的读取位置
    /**
     * offsetY, heightDiff, baseY and moveDir are set on the moveState 2 frame of animate and read
     * again on the moveState 1 frame that follows.
     */
    static short offsetY; // 人物移动时补画区域的Y坐标偏移量
    static byte heightDiff; // 高度差
    static short baseY; // 人物移动时补画区域的底部坐标
    static byte moveDir; // 人物移动方向
    /**
     * Sized viewWidth + 24 by viewHeight + 20 in prepare; animate swaps it with spareImage after
     * each scroll.
     */
    static Image bufferImage; // 画面缓冲图
    /**
     * Created in prepare only when the bit with value 2 of Game.features is set.
     */
    static Image spareImage; // 备用的缓冲图层
    static Graphics bufferGraphics; // 缓冲图层的画笔
    /**
     * imageIds, imageBytes, imageCache and altImageCache are parallel arrays sharing one index per
     * image.
     */
    static byte[][] imageBytes; // 图片列表数据
    static Image[] imageCache, altImageCache; // 图片列表缓存
    static short[] imageIds; // 图片列表索引表
    static Image[] npcImages; // NPC图片
    /**
     * Non-null while a triggered tile is active; checkTrigger makes no new search until the hero
     * moves away and it is cleared.
     */
    static Point targetPos; // 剧情触发单元格坐标

    static boolean staggered; // 原点所在行是否错开半格
    static Point screenPos; // 屏幕中心对应的画面坐标
    static short viewHeight; // 画面缓冲的基准高度
    static short viewWidth; // 画面缓冲的基准宽度
    /**
     * drawLayer sets it to the height of the area being drawn; drawTile skips any tile whose top
     * edge is at or below it.
     */
    static int clipBottom; // 地图绘制区域的底部坐标
    /**
     * Holds NPC indices and one -1 for the hero; drawUnits adds one entry per visible NPC plus the
     * hero.
     */
    static byte[] drawOrder = new byte[32]; // 地图和精灵的绘制顺序（-1为主角）
    static byte drawCount; // 绘制顺序表长度
    static byte curLevel; // 主角所在单元格的高度
    static Image shadowImage; // 角色的阴影
    static Point origin, localPos; // 画面原点（原点单元格坐标，单元格画面偏移量）

    /**
     * columns is already zeroed at its declaration; the other map fields start empty until loadMap
     * fills them.
     */
    Scene() {
        rows = 0;
        tileTypeCount = 0;
        tileTypes = null;
        tileMap = null;
    }

    // 查找面前可触发剧情的单元格，返回脚本编号
    private byte findTarget(Point pos, byte dir) {
        // The search starts two cells ahead of the hero and checks five cells across that line.
        // With pos (5,5) and dir 3, x is 7 and y runs 7, 6, 5, 4, 3. The first cell whose tile
        // type has a script number of 0 or more wins.
        switch (dir) {
            case 1:
            case 3:
                // dir 1 gives x - 2 and dir 3 gives x + 2.
                short x = (short) (pos.x + 2 * (dir - 2));
                short y = (short) (pos.y + 2);
                if (x >= 0 && x < columns) for (byte d = 0; d < 5; ++d) {
                    byte script;
                    // Cells past the bottom edge are skipped but still count towards the five
                    // steps.
                    if (y < rows && (script = tileTypes[tileMap[x][y]].script) >= 0) {
                        // targetPos is set only on success, so a miss leaves it unchanged.
                        targetPos = new Point(x, y);
                        return script;
                    }
                    // The scan stops early at the top edge of the map.
                    if (--y < 0) break;
                }
                break;
            case 0:
            case 2:
                x = (short) (pos.x + 2);
                // dir 0 gives y - 2 and dir 2 gives y + 2, while x runs from pos.x + 2 down to
                // pos.x - 2.
                y = (short) (pos.y + 2 * (dir - 1));
                if (y >= 0 && y < rows) for (byte d = 0; d < 5; ++d) {
                    byte script;
                    if (x < columns && (script = tileTypes[tileMap[x][y]].script) >= 0) {
                        targetPos = new Point(x, y);
                        return script;
                    }
                    if (--x < 0) break;
                }
                break;
        }
        return -1;
    }

    // 跳过剧情块（0-停止执行）
    final void skipBlocks(byte count) {
        // A count of 0 is the script convention for stopping, not for staying on the current
        // command.
        if (count == 0) {
            mode = 0;
            return;
        }
        // While a command runs, scriptPos still points at its name, so the first '}' found is that
        // command's own end. A count of 1 therefore goes on to the next command, and in
        // jp{3}a{}b{}c{} a jump of 3 lands on c.
        for (byte i = 0; i < count; ++i) scriptPos = 1 + scripts[scriptIndex].indexOf('}', scriptPos);
    }

    // 计算画面原点
    private void computeOffset(Hero hero) {

        // 主角所在单元格的高度
        curLevel = tileTypes[tileMap[hero.pos.x][hero.pos.y]].stackLevel;

        // 屏幕中心对应的画面坐标
        screenPos = new Point(Game.center.x + 12, Game.center.y + 5 + curLevel * 5 + 10);
        // Cells are 24 pixels wide and 10 pixels tall per screen step; one step right is cell
        // (-1,+1) and one step down is cell (+1,+1).
        byte centerX = (byte) ((screenPos.x + 12) / 24), centerY = (byte) (screenPos.y / 10); // 中心点相对原点的格数
        // Example: center (88,100) and level 0 give screenPos (100,115), centerX 112 / 24 = 4 and
        // centerY 11. Both remainders reach the half cell, so localPos (4,5) becomes (-8,0) and
        // origin.y drops by one.
        boolean flipX = (screenPos.x + 12) % 24 >= 12;
        boolean flipY = screenPos.y % 10 >= 5;
        // Walking back from the hero by centerX columns and centerY rows along those two screen
        // vectors gives the cell drawn at the top left.
        origin = new Point(hero.pos.x + centerX - centerY, hero.pos.y - centerX - centerY);
        localPos = new Point(screenPos.x - centerX * 24, screenPos.y - centerY * 10);
        // staggered ends true when flipX and flipY agree, and false when they differ. The both-set
        // case and the flipY-only case shift origin and localPos by half a cell (12 by 5).
        staggered = true;
        if (flipX && flipY) {
            --origin.y;
            localPos.x -= 12;
            localPos.y -= 5;
            return;
        }
        if (!flipX) {
            if (!flipY) return;
            --origin.x;
            localPos.x += 12;
            localPos.y -= 5;
        }
        staggered = false;
    }

    // 人物移动动画（平移画面缓冲并补画新露出的部分）
    final void animate(Hero hero) {
        // moveState 2 is the frame where hero.pos has already changed; it scrolls the buffer and
        // fills the exposed side strip. moveState 1 then fills the top or bottom strip.
        if (hero.moveState == 0) return;
        Point drawCell = new Point(); // 补画起始单元格坐标
        Point drawPos = new Point();
        if (hero.moveState == 2) {
            // origin follows the hero's cell change so the view stays centered on the hero.
            origin.x += hero.pos.x - hero.lastPos.x;
            origin.y += hero.pos.y - hero.lastPos.y;
            heightDiff = (byte) (tileTypes[tileMap[hero.pos.x][hero.pos.y]].stackLevel
                    - tileTypes[tileMap[hero.lastPos.x][hero.lastPos.y]].stackLevel);
            // computeOffset rebuilds origin and localPos from scratch, because screenPos depends
            // on the hero's tile level.
            if (heightDiff != 0) computeOffset(Game.hero);
            moveDir = hero.dir;
            // Example with heightDiff 0: directions 0 and 1 give offsetY 5 and baseY
            // viewHeight + 20, while directions 2 and 3 give offsetY 0 and baseY viewHeight + 15.
            offsetY = (short) ((1 - moveDir / 2) * (heightDiff + 1) * 5);
            baseY = (short) (viewHeight + 5 * (4 + moveDir / 2 * (heightDiff - 1)));
            (bufferGraphics = spareImage.getGraphics()).setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            // Directions 0 and 3 shift the old picture right by 12 and expose a strip on the
            // left. Directions 1 and 2 shift it left and expose a strip at 12 + viewWidth. The y
            // shift also absorbs the height change, at 5 pixels per level.
            bufferGraphics.drawImage(bufferImage, 12 * (1 - 2 * ((moveDir + 1) / 2 % 2)),
                    5 * (heightDiff + 1 - 2 * (moveDir / 2)), 0);
            Image temp = bufferImage;
            bufferImage = spareImage;
            spareImage = temp;
            if (moveDir == 0 || moveDir == 3) {
                // The strip is 12 pixels wide; with heightDiff 0 and direction 0 it is viewHeight
                // + 15 tall and placed at y 5.
                Image stripImage = DirectUtils.createImage(12, baseY - offsetY, 0);
                Graphics stripGraphics = stripImage.getGraphics();
                // localPos is raised by offsetY so rows in the strip line up with the buffer rows
                // that start at offsetY.
                drawLayer(stripGraphics, origin, new Point(localPos.x, localPos.y - offsetY), staggered, 0, 0,
                        12, baseY - offsetY);
                bufferGraphics.drawImage(stripImage, 0, offsetY, 0);
            } else {
                drawCell.set(origin);
                drawPos.set(localPos);
                // This counts 24-pixel columns from localPos to the right edge; viewWidth 176
                // gives 188 / 24 + 1 = 8. If that lands past Game.screenWidth - 12, one column fewer is
                // used.
                byte moveStep = (byte) ((viewWidth + 12) / 24 + 1);
                drawPos.x += moveStep * 24;
                if (drawPos.x > Game.screenWidth - 12) {
                    drawPos.x -= 24;
                    --moveStep;
                }
                // Moving moveStep columns to the right along a row means x decreases and y
                // increases by moveStep.
                drawCell.x -= moveStep;
                drawCell.y += moveStep;
                Image stripImage = DirectUtils.createImage(12, baseY - offsetY, 0);
                Graphics stripGraphics = stripImage.getGraphics();
                // Subtracting 12 + viewWidth turns the buffer x into a position inside the strip,
                // which is pasted at that same buffer x.
                drawLayer(stripGraphics, drawCell, new Point(drawPos.x - (12 + viewWidth), drawPos.y - offsetY),
                        staggered, 0, 0, 12, baseY - offsetY);
                bufferGraphics.drawImage(stripImage, 12 + viewWidth, offsetY, 0);
            }
        } else if (hero.moveState == 1) {
            // moveState 1 fills the top strip in directions 0 and 1 onto the same or a higher
            // level, and the bottom strip in directions 2 and 3 onto the same or a lower level.
            // Other combinations draw nothing here.
            if (moveDir < 2) {
                if (heightDiff >= 0) {
                    // The strip is 5 * (1 + heightDiff) pixels tall, so 5 on level ground and 10
                    // when climbing one level.
                    Image stripImage = DirectUtils.createImage(bufferImage.getWidth(), 5 * (1 + heightDiff), 0);
                    Graphics stripGraphics = stripImage.getGraphics();
                    drawLayer(stripGraphics, origin, localPos, staggered, 0, 0, viewWidth + 24,
                            5 * (1 + heightDiff));
                    bufferGraphics.drawImage(stripImage, 0, 0, 0);
                }
            } else {
                if (heightDiff <= 0) {
                    drawCell.set(origin);
                    drawPos.set(localPos);
                    // This counts 10-pixel rows from localPos down to viewHeight; each row down is
                    // one cell further on both axes.
                    byte moveStep = (byte) ((viewHeight + 10) / 10 + 1);
                    drawPos.y += moveStep * 10;
                    if (drawPos.y > viewHeight) {
                        drawPos.y -= 10;
                        --moveStep;
                    }
                    drawCell.x += moveStep;
                    drawCell.y += moveStep;
                    // The strip height 5 * (1 - heightDiff) and its top viewHeight + 5 * (3 +
                    // heightDiff) always end at viewHeight + 20, the buffer bottom. With
                    // heightDiff 0 it spans viewHeight + 15 to viewHeight + 20.
                    Image stripImage = DirectUtils.createImage(bufferImage.getWidth(), 5 * (1 - heightDiff), 0);
                    Graphics stripGraphics = stripImage.getGraphics();
                    drawLayer(stripGraphics, drawCell,
                            new Point(drawPos.x, drawPos.y - (viewHeight + 5 * (1 + heightDiff + 2))), staggered,
                            0, 0, viewWidth + 24, 5 * (1 - heightDiff));
                    bufferGraphics.drawImage(stripImage, 0, viewHeight + 5 * (1 + heightDiff + 2), 0);
                }
            }
        }
    }

    // 画面准备（初始化画面缓存，计算画面原点，绘制地图）
    final void prepare(Hero hero) {

        // 初始化画面缓存
        bufferImage = Image.createImage(viewWidth + 24, viewHeight + 20);
        bufferGraphics = bufferImage.getGraphics();
        if ((Game.features & 2) != 0)
            spareImage = Image.createImage(bufferImage.getWidth(), bufferImage.getHeight());
        bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
        // Black shows wherever drawTile skips cells outside the map.
        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());

        // 绘制地图
        computeOffset(hero);
        drawLayer(bufferGraphics, origin, localPos, staggered, 0, 0, bufferImage.getWidth(),
                bufferImage.getHeight());
    }

    // 绘制单元格（cell-单元格坐标，pos-单元格画面坐标）
    private void drawTile(Graphics graphics, Point cell, Point pos) {
        // Cells outside the map are skipped, and so are tiles whose top edge, pos.y minus
        // totalHeight, lies at or below clipBottom.
        if (cell.x >= 0 && cell.y >= 0 && cell.x < columns && cell.y < rows &&
                pos.y - tileTypes[tileMap[cell.x][cell.y]].totalHeight < clipBottom)
            tileTypes[tileMap[cell.x][cell.y]].render(graphics, cell, pos, this);
    }

    // 按斜行绘制地图（gridPos-起始单元格坐标，localPos-起始画面坐标，staggered-当前行是否错开半格，width/height-绘制区域大小）
    private void drawLayer(Graphics graphics, Point gridPos, Point localPos, boolean staggered,
                           int x, int y, int width, int height) {
        // clipBottom is static, so each drawLayer call replaces the limit used by drawTile for the
        // calls that follow.
        clipBottom = height;
        Point cell = new Point(gridPos.x, gridPos.y);
        Point pos = new Point(localPos.x, localPos.y);
        Point tileCell = new Point();
        // tilePos.y changes only when a row ends, so every tile in a row shares one base y.
        Point tilePos = new Point(pos.x, pos.y);
        // The map is walked one staggered row at a time. Along a row, each tile is 24 pixels
        // further right and one cell (-1, +1) further on. The next row is 5 pixels lower and half
        // a cell sideways, alternating between cell.y+1 with x+12 and cell.x+1 with x-12 as
        // staggered toggles.
        while (true) {
            for (byte dx = 0; ; ++dx) {
                tileCell.x = cell.x - dx;
                tileCell.y = cell.y + dx;
                tilePos.x = pos.x + 24 * dx;
                drawTile(graphics, tileCell, tilePos);
                // A row ends after the first tile drawn past width + 36, so one tile beyond the
                // right edge is always drawn.
                if (tilePos.x > width + 36) {
                    pos.y += 5;
                    // Rows go on 68 pixels past the area's bottom, so tiles whose base lies below
                    // the area can still reach up into it by their height.
                    if (pos.y > height + 68) return;
                    if (staggered) {
                        ++cell.y;
                        pos.x += 12;
                    } else {
                        ++cell.x;
                        pos.x -= 12;
                    }
                    staggered = !staggered;
                    tilePos.y = pos.y;
                    break;
                }
            }
        }
    }

    // 绘制场景（精灵和建筑交叉显示）（g-画笔）
    final void drawUnits(Graphics g) {
        boolean heroAdded = false;
        drawCount = 0;
        // Visible NPCs are taken in array order, and the hero (-1) is placed once, just before the
        // first visible NPC standing deeper than it.
        for (byte i = 0; i < Game.npcCount; ++i) {
            int dx = Game.hero.pos.x - Game.npcs[i].attrs[6];
            int dy = Game.hero.pos.y - Game.npcs[i].attrs[7];
            // Same mapping as the map: one cell further in x is 12 pixels left and 5 down, one
            // cell further in y is 12 right and 5 down.
            int drawX = Game.center.x - (dy - dx) * 12;
            int drawY = Game.center.y - (dx + dy) * 5;
            if (drawX > -12 && drawX < Game.screenWidth + 12 && drawY > 0 && drawY < Game.screenHeight + 28) {
                if (!heroAdded) {
                    int npcDepth = Game.npcs[i].attrs[6] + Game.npcs[i].attrs[7];
                    int heroDepth = Game.hero.pos.x + Game.hero.pos.y;
                    // Depth is x + y, with larger y breaking a tie; deeper units are lower on
                    // screen and are drawn later, over the hero.
                    if (heroDepth < npcDepth || heroDepth == npcDepth && Game.hero.pos.y < Game.npcs[i].attrs[7]) {
                        drawOrder[drawCount++] = -1;
                        heroAdded = true;
                    }
                }
                drawOrder[drawCount++] = i;
            }
        }
        // If no visible NPC is deeper, the hero is drawn last.
        if (!heroAdded) drawOrder[drawCount++] = -1;
        // This is the sprite offset during a step: 0 for moveState 0, 12 * 1 / 2 = 6 on moveState
        // 1 and 12 on moveState 2, times Game.sign of the direction. shiftY uses 5 the same
        // way.
        final byte shiftX = (byte) (12 * Game.hero.moveState / 2 * Game.sign((byte) (Game.hero.dir % 3)));
        final byte shiftY = (byte) (5 * Game.hero.moveState / 2 * Game.sign((byte) (Game.hero.dir / 2)));
        for (byte d = 0; d < drawCount; ++d)
            if (drawOrder[d] < 0) {
                // Clipping to the 24 by 30 box above the hero's feet keeps the tile redraw below
                // from touching anything outside the sprite.
                g.setClip(Game.center.x - 12, Game.center.y - 30, 24, 30);
                g.drawImage(shadowImage, Game.center.x + 2, Game.center.y, Graphics.BOTTOM + Graphics.HCENTER);
                int column = 0;
                if (Game.hero.moveState == 2) {
                    // frame alternates between 0 and 1, so stepping shows sprite column 1 or 2 and
                    // standing shows column 0.
                    column = Game.hero.frame + 1;
                    Game.hero.frame = (byte) ((Game.hero.frame + 1) % 2);
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.drawImage(Game.hero.sprites[Game.hero.dir][column], Game.center.x, Game.center.y,
                        Graphics.BOTTOM + Graphics.HCENTER, Game.hero.dir % 2 == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0);
                // Redrawing the map from the cell in front of the hero lets nearer tiles cover the
                // sprite inside the clip; the width and height passed are screen coordinates of
                // the clip's right and bottom edges.
                Point startPos = new Point(Game.center.x - 12 + shiftX, Game.center.y + 10 + curLevel * 5 + shiftY);
                Point startCell = new Point(Game.hero.pos.x + 1, Game.hero.pos.y);
                // On the moveState 2 frame for directions 0 and 1, the redraw starts one cell
                // further in y and 12 by 5 pixels lower right.
                if (Game.hero.moveState == 2 && Game.hero.dir < 2) {
                    ++startCell.y;
                    startPos.x += 12;
                    startPos.y += 5;
                }
                drawLayer(g, startCell, startPos, false, Game.center.x - 12, Game.center.y - 30,
                        Game.center.x + 12, Game.center.y);
            } else if ((Game.hero.flags & 2) != 0) {
                Npc npc = Game.npcs[drawOrder[d]];
                byte npcLevel = tileTypes[tileMap[npc.attrs[6]][npc.attrs[7]]].stackLevel;
                int dx = Game.hero.pos.x - npc.attrs[6];
                int dy = Game.hero.pos.y - npc.attrs[7];
                int x = Game.center.x - (dy - dx) * 12 + shiftX;
                // Each level of difference between the hero's tile and the NPC's tile moves the
                // NPC 5 pixels.
                int y = Game.center.y - (dx + dy) * 5 + shiftY + (curLevel - npcLevel) * 5;
                // The low byte of attrs[1] picks the NPC image.
                Image npcImage = npcImages[npc.attrs[1] & 0x00FF];
                g.setClip(x - 12, y - 30, 24, 30);
                g.drawImage(shadowImage, x + 2, y, Graphics.BOTTOM + Graphics.HCENTER);
                DirectUtils.getDirectGraphics(g).drawImage(npcImage, x, y, Graphics.BOTTOM + Graphics.HCENTER,
                        npc.attrs[0] % 2 == 0 ? DirectGraphics.FLIP_HORIZONTAL : 0);
                Point startPos = new Point(x - 12, y + 10 + npcLevel * 5);
                drawLayer(g, new Point(npc.attrs[6] + 1, npc.attrs[7]), startPos, false, x - 12, y - 30, x + 12, y);
                // The name is drawn above the sprite, clipped to four characters wide.
                g.setClip(x - 20, y - 30 - Game.lineHeight, Game.charWidth * 4, Game.lineHeight);
                g.setColor(0x00FFFFFF);
                g.drawString(npc.texts[0], x - 20, y - 30 - Game.lineHeight, 0);
            }
        // The clip is reset to the whole screen so later drawing is not limited by the last sprite
        // box.
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    // 装载图片资源（id-图片ID）
    static Image loadImage(short id) {
        Image image = null;
        try {
            // The name is the image path plus the low 12 bits in lowercase hexadecimal, so id
            // 0x40A1 gives "a1.png"; any failure returns null.
            image = Image.createImage(Resources.imagePath + Integer.toHexString(id & 0x0FFF) + ".png");
        } catch (Exception ignored) {
        }
        return image;
    }

    // 包装图片（原样返回）
    static Image wrapImage(Image image) {
        return image;
    }

    // 12位颜色转换为24位颜色
    static int toRgb(short color) {
        // Each 4-bit channel times 17 spreads 0 to 15 over 0 to 255; 0xF80 becomes 0xFF8800.
        return ((color >>> 8) * 17 & 0xff) << 16
                | ((color >>> 4 & 0xf) * 17 & 0xff) << 8
                | (color & 0xf) * 17 & 0xff;
    }

    // 查找图片在列表中的索引
    private static byte findImageIndex(short imageId) {
        // Only the low 12 bits are compared, so flag bits such as 0x4000 in the id are ignored; -1
        // means not found.
        for (byte i = 0; i < imageIds.length; ++i)
            if (imageIds[i] == (imageId & 0x0FFF)) return i;
        return -1;
    }

    // 读取图片列表
    static void readImageList(DataInputStream input) {
        try {
            // The format is one unsigned count byte, then for each image an unsigned short id, an
            // unsigned short length and that many bytes.
            int size = input.readUnsignedByte();
            imageIds = new short[size];
            imageBytes = new byte[size][];
            // Fresh caches mean every image is decoded lazily by getImage; a read error leaves the
            // arrays partly filled.
            imageCache = new Image[size];
            altImageCache = new Image[size];
            for (byte i = 0; i < imageIds.length; ++i) {
                imageIds[i] = (short) input.readUnsignedShort();
                int imageSize = input.readUnsignedShort();
                imageBytes[i] = new byte[imageSize];
                input.readFully(imageBytes[i]);
            }
        } catch (Exception ignored) {
        }
    }

    // 加载地图脚本（剧情，物品，生物，随机战斗）
    final void loadScripts(DataInputStream input) {
        try {

            // 加载所有剧情脚本
            byte size = (byte) input.readUnsignedByte();
            scripts = new String[size];
            // expandText runs at load time, so the hero's name and title words are written into
            // the scripts once, here.
            for (byte i = 0; i < size; ++i) scripts[i] = expandText(input.readUTF());

            // 加载场景中的物品
            size = input.readByte();
            // A zero or negative count creates no array and leaves the field as it was.
            if (size > 0) {
                items = new Goods[size];
                for (byte i = 0; i < size; ++i) {
                    items[i] = new Goods(null);
                    items[i].read(input);
                }
            }

            // 加载场景中的生物
            size = input.readByte();
            if (size > 0) {
                entities = new Monster[size];
                for (byte i = 0; i < size; ++i) {
                    entities[i] = new Monster(null);
                    entities[i].read(input, false);
                }
            }

            scriptIndex = 0;
            scriptPos = 0;

            // 读取首个脚本的头部
            parsePos = 1;
            startCode = Short.parseShort(readToken(), 0x10);

            for (byte i = 0; i < counts.length; ++i)
                counts[i] = Byte.parseByte(readToken());

            // 读取物品索引表
            slots = new byte[counts[4]];
            // Each slot token is a hexadecimal item code, stored as its position in items.
            for (byte i = 0; i < slots.length; ++i)
                slots[i] = Hero.indexOf(items, Short.parseShort(readToken(), 0x10));

            // 读取随机战斗表
            entries = new short[counts[0]][];
            imageData = new byte[counts[0]][];
            for (byte i = 0; i < counts[0]; ++i) {

                // 跳过}，读取包头信息
                skipBlocks((byte) 1);
                parsePos = scriptPos + 1;
                // The first token is the member count m and the second the drop count; the row
                // then takes creature id, minimum level, m members and the drops, all hexadecimal.
                // With tokens 2 and 1 the row has 6 entries and five more tokens are read.
                short rowSize = Short.parseShort(readToken());

                entries[i] = new short[3 + rowSize + Short.parseShort(readToken())];
                entries[i][0] = rowSize;

                for (short j = 1; j < entries[i].length; ++j)
                    entries[i][j] = Short.parseShort(readToken(), 0x10);

                // 生物编号替换为索引
                for (short j = 0; j < entities.length; ++j) {
                    if (entities[j].id == entries[i][1]) {
                        entries[i][1] = j;
                        entities[j].level = (byte) entries[i][2];
                        rowSize = entities[j].getImageId((byte) 0);
                        break;
                    }
                }

                // 保存随机战斗的图片数据
                imageData[i] = imageBytes[findImageIndex(rowSize)];
            }

            delay = (byte) (Game.random(10) + 10);

        } catch (Exception ignored) {
        }
    }

    // 加载地图文件（读取地图数据）
    final void loadMap(DataInputStream input) {
        try {
            // Layout: title, unsigned column and row counts, a signed tile type count, the tile
            // types, then one byte per cell with all rows of column 0 first.
            title = input.readUTF();
            columns = (byte) input.readUnsignedByte();
            rows = (byte) input.readUnsignedByte();
            tileTypeCount = input.readByte();
            tileTypes = new CellDecor[tileTypeCount];
            for (byte i = 0; i < tileTypes.length; ++i) {
                tileTypes[i] = new CellDecor();
                tileTypes[i].readFrom(input);
            }
            tileMap = new byte[columns][rows];
            for (short c = 0; c < columns; ++c)
                for (short r = 0; r < rows; ++r)
                    tileMap[c][r] = input.readByte();
            // readImageList must refill the image list before getImage or loadScripts use it.
            imageIds = null;
            imageBytes = null;
            imageCache = null;
            altImageCache = null;
        } catch (Exception ignored) {
        }
    }

    // 触发随机战斗（fightID-随机战斗的ID）
    final void startFight(byte fightID, byte onWin, byte onLoss) {
        try {

            // 读取战斗数据
            short[] fightData = entries[fightID];

            // 组建敌方
            Monster mob = new Monster(entities[fightData[1]]);
            for (byte i = 0; i < fightData[0]; ++i) {
                // Adding 16384 sets the 0x4000 flag that getImage uses to choose the alternate
                // cache, and the zero price applies to these battle copies.
                mob.members[i] = new Goods(items[Hero.indexOf(items, fightData[3 + i])]);
                mob.members[i].imageId += 16384;
                mob.members[i].price = 0;
            }
            // Drops are whatever follows the header and members: row length minus m minus 3.
            byte dropCount = (byte) (fightData.length - fightData[0] - 3);
            mob.drops = new Goods[dropCount];
            for (byte i = 0; i < dropCount; ++i)
                mob.drops[i] = items[Hero.indexOf(items, fightData[3 + fightData[0] + i])];
            mob.level = 0;
            // Only a fight with no win script (onWin below 0) scales with vars[2]; hero level 10
            // and vars[2] 2 give 16, and a minimum level of 20 then raises it to 20.
            if (Game.hero.vars[2] > 0 && onWin < 0)
                mob.level = (byte) (Game.hero.level + Game.hero.vars[2] * 3);
            if (mob.level < fightData[2]) mob.level = (byte) fightData[2];
            mob.init();
            delay = (byte) (Game.random(10) + 10);

            // 敌方等级低于主角时可避开战斗
            if (onWin < 0 && (Game.hero.flags & 0x100) != 0 && mob.level < Game.hero.level) return;

            // The image is decoded from its stored bytes each time a fight starts.
            Sprite sprite = new Sprite(mob, Image.createImage(imageData[fightID], 0, imageData[fightID].length),
                    (byte) 1, Game.hero.items);
            sprite.onWin = onWin;
            sprite.onLoss = onLoss;
            Screen.activate(sprite);

        } catch (Exception ignored) {
        }
    }

    // 展开文本（$n-换行，$m-主角名，$数字-称呼）
    static String expandText(String text) {
        short len = (short) text.length();
        // 128 spare characters leave room for names that make the text longer.
        StringBuffer buffer = new StringBuffer(len + 0x80);
        for (short i = 0; i < len; ++i) {
            char c = text.charAt(i);
            // A '$' escape takes the next character: n is a line break, m the hero's name, and a
            // digit d the title at 2 * d + gender, so "$1" with gender 1 gives entry 3.
            if (c != '$') // 转义字符
                buffer.append(c);
            else
                switch (c = text.charAt(++i)) {
                    case 'n':
                        buffer.append('\n');
                        break;
                    case 'm':
                        buffer.append(Game.hero.name);
                        break;
                    default:
                        buffer.append(titleNames[2 * Byte.parseByte(c + "") + Game.hero.gender]);
                        break;
                }
        }
        return buffer.toString();
    }

    // 读取图片（无缓存）
    static Image readImage(DataInputStream input) {
        try {
            // The image is prefixed by an unsigned short length; any failure returns null.
            byte[] data = new byte[input.readUnsignedShort()];
            input.readFully(data);
            return Image.createImage(data, 0, data.length);
        } catch (Exception ignored) {
            return null;
        }
    }

    // 从列表获取图片（id-图片ID，包括一系列标志）
    static Image getImage(short id) {
        // The base image is decoded on first request and kept in imageCache.
        byte imageIndex = findImageIndex(id);
        if (imageCache[imageIndex] == null)
            try {
                imageCache[imageIndex] = Image.createImage(imageBytes[imageIndex], 0, imageBytes[imageIndex].length);
            } catch (Exception ignored) {
            }
        Image image = imageCache[imageIndex];
        // With the 0x4000 flag the altImageCache entry is returned, filled once through wrapImage,
        // which returns the base image unchanged.
        if ((id & 0x4000) != 0) {
            if (altImageCache[imageIndex] == null)
                altImageCache[imageIndex] = wrapImage(imageCache[imageIndex]);
            image = altImageCache[imageIndex];
        }
        return image;
    }

    // 检查剧情触发（离开触发范围时关闭对话，否则查找并执行面前的剧情）
    final void checkTrigger(Hero hero) {
        // targetPos persists between calls, so this method must run on each hero step to close the
        // dialog once the hero leaves.
        scripts[0] = null;
        // While a target is set, no new search is made. It clears once the hero is more than 2
        // cells away on either axis, and the close runs with Screen.refreshEnabled off.
        if (targetPos != null) {
            short dx = (short) (hero.pos.x - targetPos.x);
            short dy = (short) (hero.pos.y - targetPos.y);
            if (dx > 2 || dx < -2 || dy > 2 || dy < -2) {
                targetPos = null;
                if (Screen.screenStack[2] != null) {
                    Screen.refreshEnabled = false;
                    Screen.deactivate(Screen.screenStack[2]);
                    Screen.refreshEnabled = true;
                }
            }
            return;
        }
        // scriptIndex receives findTarget's result, which is -1 when nothing is found; targetPos
        // tells the two cases apart.
        scriptIndex = hero.scene.findTarget(hero.pos, hero.dir);
        if (targetPos != null) {
            // A new trigger always runs its script from the start.
            scriptPos = 0;
            mode = 1;
            runScript();
        }
    }

    // 读取一个脚本参数（以|或}结束）
    private String readToken() {
        // Reads up to the next '|' or '}' and leaves parsePos just after it; in "jp{3}" with
        // parsePos 3 it returns "3" and parsePos becomes 5.
        int start = parsePos;
        char c;
        do {
            c = scripts[scriptIndex].charAt(parsePos);
            parsePos++;
        } while (c != '|' && c != '}');
        return scripts[scriptIndex].substring(start, parsePos - 1);
    }

    // 执行剧情脚本，直到需要等待界面或脚本结束
    final void runScript() {
        try {
            // A script waiting on a screen (mode 2) resumes here, while a stopped one (mode 0)
            // stays stopped and the loop does not run.
            if (mode != 0) mode = 1;
            while (mode == 1) {
                // A negative index keeps only its low 7 bits.
                if (scriptIndex < 0) scriptIndex &= 0x7f;
                if (scriptPos >= scripts[scriptIndex].length() || scriptPos < 0) {
                    mode = 0;
                    return;
                }
                // The command name is the text from scriptPos up to the next '{'.
                int brace = scripts[scriptIndex].indexOf('{', scriptPos);
                parsePos = brace + 1;
                String command = scripts[scriptIndex].substring(scriptPos, brace);
                if (command.equals("jp")) {
                    skipBlocks(Byte.parseByte(readToken()));
                } else if (command.equals("jr")) {
                    // The first token is the choice count n; pick + 1 further tokens are read and
                    // the last one read is the jump count.
                    byte pick = (byte) Game.random(Byte.parseByte(readToken()) - 1);
                    byte target = 0;
                    for (byte n = 0; n <= pick; n++) target = Byte.parseByte(readToken());
                    skipBlocks(target);
                } else if (command.equals("ib")) {
                    byte target = Byte.parseByte(readToken());
                    // The first jump count is kept when Hero.count of the hero's items reaches 32,
                    // otherwise the second is read and used.
                    if (Hero.count(Game.hero.items) < 32) target = Byte.parseByte(readToken());
                    skipBlocks(target);
                } else if (command.equals("is")) {
                    short bit = Short.parseShort(readToken());
                    byte onTrue = Byte.parseByte(readToken());
                    byte onFalse = Byte.parseByte(readToken());
                    // Switches are packed 64 per long; bit 70 is word 1 with mask 1 << 6.
                    long mask = 1L << bit % 64;
                    byte word = (byte) (bit / 64);
                    skipBlocks((Game.hero.switches[word] & mask) != 0L ? onTrue : onFalse);
                } else if (command.equals("s0") || command.equals("s1")) {
                    short bit = Short.parseShort(readToken());
                    long mask = 1L << bit % 64;
                    byte word = (byte) (bit / 64);
                    if (command.equals("s1")) Game.hero.switches[word] |= mask;
                    else Game.hero.switches[word] &= ~mask;
                    skipBlocks((byte) 1);
                } else if (command.equals("ig")) {
                    short code = (short) Integer.parseInt(readToken(), 16);
                    int need = Integer.parseInt(readToken());
                    byte onTrue = Byte.parseByte(readToken());
                    byte onFalse = Byte.parseByte(readToken());
                    int have = 0;
                    // Codes whose top 4 bits are all set name hero values: 4091 and 4093 level,
                    // 4094 points, 4095 money, and any other value the highest level among team
                    // members with that id. Other codes count the hero's items.
                    if ((code & 0xf000) != 0xf000) {
                        byte index = Hero.indexOf(Game.hero.items, code);
                        if (index >= 0) have = Game.hero.items[index].amount;
                    } else {
                        short kind = (short) (code & 0xfff);
                        switch (kind) {
                            case 4091:
                            case 4093:
                                have = Game.hero.level;
                                break;
                            case 4094:
                                have = Game.hero.points;
                                break;
                            case 4095:
                                have = Game.hero.money;
                                break;
                            default:
                                for (byte n = 0; n < 3; n++)
                                    if (Game.hero.team[n] != null && Game.hero.team[n].id == kind
                                            && Game.hero.team[n].level > have)
                                        have = Game.hero.team[n].level;
                                break;
                        }
                    }
                    skipBlocks(have >= need ? onTrue : onFalse);
                } else if (command.equals("sg")) {
                    short code = (short) Integer.parseInt(readToken(), 16);
                    int amount = Integer.parseInt(readToken());
                    if ((code & 0xf000) != 0xf000) {
                        byte index = Hero.indexOf(items, code);
                        // A positive amount adds the item that many times and a negative one
                        // removes that many; special code 4092 subtracts the amount from the
                        // current member's hp.
                        if (amount > 0) {
                            for (byte n = 0; n < amount; n++) Game.hero.addItem(items[index], Game.hero.items);
                        } else {
                            for (byte n = 0; n < -amount; n++) Game.hero.removeItem(code, Game.hero.items);
                        }
                    } else {
                        switch (code & 0xfff) {
                            case 4092:
                                Game.hero.team[Game.hero.current].hp -= amount;
                                break;
                            case 4094:
                                Game.hero.points += amount;
                                break;
                            case 4095:
                                Game.hero.money += amount;
                                break;
                            default:
                                break;
                        }
                    }
                    skipBlocks((byte) 1);
                } else if (command.equals("sa")) {
                    int state = 0;
                    short cost = Short.parseShort(readToken());
                    // A negative cost sets all three states of each team member to -1 without
                    // charge; otherwise the cost is paid and the states are set to 0.
                    if (cost < 0) state = -1;
                    else Game.hero.money -= cost;
                    for (byte n = 0; n < 3; n++)
                        if (Game.hero.team[n] != null)
                            for (byte k = 0; k < 3; k++) Game.hero.team[n].states[k] = (short) state;
                    skipBlocks((byte) 1);
                } else if (command.equals("im")) {
                    byte index = Byte.parseByte(readToken());
                    short value = Short.parseShort(readToken());
                    byte onTrue = Byte.parseByte(readToken());
                    byte onFalse = Byte.parseByte(readToken());
                    // vars is indexed straight from the script, and a match picks the first jump
                    // count.
                    skipBlocks(Game.hero.vars[index] == value ? onTrue : onFalse);
                } else if (command.equals("sm")) {
                    byte index = Byte.parseByte(readToken());
                    Game.hero.vars[index] = Byte.parseByte(readToken());
                    skipBlocks((byte) 1);
                } else if (command.equals("u0") || command.equals("u1")) {
                    ScrollText dialog = new ScrollText((byte) 12);
                    dialog.setTextWithParent(readToken(), false, Game.mainView);
                    if (command.equals("u1")) dialog.active = true;
                    dialog.style = -128;
                    // Screen refresh is turned off around activate, and mode 2 ends the loop until
                    // the dialog returns.
                    Screen.refreshEnabled = false;
                    Screen.activate(dialog);
                    Screen.refreshEnabled = true;
                    mode = 2;
                } else if (command.equals("u2")) {
                    byte size = Byte.parseByte(readToken());
                    // The first token is the entry count and the second the menu's title text;
                    // each entry then takes a label and a value.
                    MenuScreen menu = new MenuScreen((byte) 5, Game.mainView, size, (short) 16386, readToken());
                    for (byte n = 0; n < size; n++) {
                        MenuItem item = menu.addItem(readToken(), null);
                        item.value = Byte.parseByte(readToken());
                    }
                    Screen.activate(menu);
                    mode = 2;
                } else if (command.equals("u3")) {
                    short rate = Short.parseShort(readToken());
                    byte size = Byte.parseByte(readToken());
                    MenuScreen menu = new MenuScreen((byte) 5, Game.mainView, (byte) (size + 1), (short) 16387, null);
                    // The fixed first entry sits ahead of the listed goods, which is why the menu
                    // is sized size + 1.
                    menu.addItem("\u79bb\u5f00", null);
                    for (byte n = 0; n < size; n++) {
                        short goodsId = Short.parseShort(readToken(), 16);
                        byte index = Hero.indexOf(items, goodsId);
                        Goods goods = items[index];
                        MenuItem item = menu.addItem(goods.name, null);
                        // Prices carry a percentage markup; price 50 with rate 20 gives 50 * 120 /
                        // 100 = 60.
                        item.value = (short) (goods.price * (100 + rate) / 100);
                        item.detail = "\u5355\u4ef7:" + item.value + "\u56db\u65b9\u5e01\n" + goods.describe();
                        item.goods = goods;
                    }
                    Screen.activate(menu);
                    mode = 2;
                } else if (command.equals("u4")) {
                    Screen.activate(Hero.makeMenu(Short.parseShort(readToken())));
                    mode = 2;
                } else if (command.equals("u8")) {
                    // The three tokens are the battle row, the win jump and the loss jump.
                    startFight(Byte.parseByte(readToken()), Byte.parseByte(readToken()), Byte.parseByte(readToken()));
                    mode = 2;
                } else if (command.equals("c1")) {
                    // c1 clears targetPos and stops the script.
                    Game.needsReload = true;
                    targetPos = null;
                    mode = 0;
                } else if (command.equals("c2")) {
                    // Writes byte 65 and a hexadecimal int to Game.out, commits them, then shows
                    // the waiting message and stops the script.
                    Game.out.writeByte(65);
                    Game.out.writeInt(Integer.parseInt(readToken(), 16));
                    Game.commit();
                    ScrollText dialog = new ScrollText((byte) 13);
                    dialog.setMessage(Screen.messages[1], (byte) 0);
                    dialog.active = true;
                    Screen.activate(dialog);
                    mode = 0;
                }
            }
        } catch (Exception ignored) {
        }
    }

    // 切换地图（地图名不同时请求新地图）并设置主角位置和方向
    final void restoreState() {
        // Reads map name, x, y and direction from the current parse position, so it runs while a
        // command's tokens are being read.
        String currentMapName = readToken();
        if (!currentMapName.equals(Game.hero.mapName)) {
            Game.hero.mapName = currentMapName;
            try {
                Game.out.writeUTF(currentMapName);
            } catch (Exception ignored) {
            }
            // A different map sends its name and request 97 with Game.payload, shows the waiting
            // message, detaches the scene and closes the main view.
            Game.link.request((byte) 97, Game.payload);
            ScrollText dialog = new ScrollText((byte) 13);
            dialog.setMessage(Screen.messages[1], (byte) 0);
            dialog.active = true;
            Screen.activate(dialog);
            Game.hero.scene = null;
            Screen.deactivate(Game.mainView);
        }
        // Dropping the buffers means prepare must rebuild them before the map is drawn again.
        bufferImage = null;
        spareImage = null;
        bufferGraphics = null;
        Game.hero.pos.x = Byte.parseByte(readToken());
        Game.hero.pos.y = Byte.parseByte(readToken());
        Game.hero.dir = Byte.parseByte(readToken());
    }
}
