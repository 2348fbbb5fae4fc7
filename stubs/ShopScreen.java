package unnamed;

import java.util.Vector;

/**
 * Stand-in for the game's SMS billing service (the paid-offer gate).
 * The real service is not part of this build: this one answers "unpaid".
 * purchasedIds lists the paid offers the game knows, so every gate stays in force;
 * purchaseItem(n) is true only for a product a test has marked paid with markPaid(n);
 * checkFlag/checkName (the activation check of script op 49) are always false.
 */
public final class ShopScreen {
    // revive, gold (shop), chest, gold (map), badge slots
    public static Vector purchasedIds = new Vector();

    private static Vector paid = new Vector();

    static {
        purchasedIds.addElement(new Integer(0));
        purchasedIds.addElement(new Integer(2));
        purchasedIds.addElement(new Integer(4));
        purchasedIds.addElement(new Integer(6));
        purchasedIds.addElement(new Integer(7));
    }

    private ShopScreen() {
    }

    // for tests only: marks product n as paid
    public static void markPaid(int n) {
        paid.addElement(new Integer(n));
    }

    public static boolean purchaseItem(int n) {
        return paid.contains(new Integer(n));
    }

    public static boolean checkFlag(int n) {
        return false;
    }

    public static boolean checkName(String name, int n) {
        return false;
    }
}
