/*
 * Six public static int fields, each mapping a drawable name to a fixed numeric identifier.
 */
package app.resources2;

public final class DrawableIds {
    public static int drawableOne = 2130837507;
    public static int drawableTwo = 2130837508;
    public static int drawableThree = 2130837509;
    public static int drawableFour = 2130837510;
    public static int drawableFive = 2130837511;
    public static int drawableSix = 2130837512;
}
