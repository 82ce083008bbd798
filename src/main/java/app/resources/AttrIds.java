package app.resources;

/**
 * Values run consecutively in declaration order, from 2130772012 to 2130772015, so attrD equals
 * attrA plus 3.
 */
public final class AttrIds {
    public static int attrA = 2130772012;
    public static int attrB = 2130772013;
    public static int attrC = 2130772014;
    public static int attrD = 2130772015;
}
