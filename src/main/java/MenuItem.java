/**
 * One entry of a MenuScreen, and what choosing it does.
 */
final class MenuItem {

    String label;
    String detail;
    /**
     * A choice's branch number, or the price a shop charges or a counter pays.
     */
    short value;
    Object icon;
    Goods goods;

    /**
     * Event 0 is a select. The menu's id says which script command opened it: 16386 a choice
     * (u2), 16387 a shop (u3), 16388 a selling counter (u4). The menu has already been closed.
     */
    static void handle(MenuScreen menu, byte event) {
        Hero hero = Game.hero;
        MenuItem item = menu.items[menu.cursor];
        // A choice goes on by its item's value; item 0 of a shop or a selling counter leaves.
        if (menu.id == 16386 || menu.cursor == 0) {
            // skipBlocks takes a byte, so a branch number must fit in one.
            hero.scene.skipBlocks(menu.id == 16386 ? (byte) item.value : (byte) 1);
            hero.scene.runScript();
            return;
        }
        if (menu.id == 16387) {
            // A buy needs enough money and a free bag slot, even for an item already stacked.
            if (hero.money >= item.value && Hero.count(hero.items) < hero.items.length) {
                hero.money -= item.value;
                hero.addItem(item.goods, hero.items);
            }
            // The same shop opens again for the next purchase.
            Screen.activate(menu);
        } else if (menu.id == 16388) {
            hero.removeItem(item.goods.id, hero.items);
            hero.money += item.value;
            // The counter is rebuilt, since the sold entry may have left the bag.
            Screen.activate(Hero.makeMenu((short) menu.flags));
        }
    }
}
