/*
 * Two attribute ID arrays; the slot fields hold 0 to 2 and 0 to 1, matching positions in
 * styleableAttrsA and styleableAttrsE.
 */
package app.resources2;

public final class StyleableIds {
    public static int[] styleableAttrsA = {16842755, 16842960, 16842961};
    public static int attrSlotB = 0;
    public static int attrSlotC = 1;
    public static int attrSlotD = 2;
    public static int[] styleableAttrsE = {16842755, 16842961};
    public static int attrSlotF = 0;
    public static int attrSlotG = 1;
}
