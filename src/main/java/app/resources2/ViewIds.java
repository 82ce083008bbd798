/*
 * Three static int fields giving views fixed numeric identifiers.
 */
package app.resources2;

public final class ViewIds {
    public static int viewOne = 2131296546;
    public static int viewTwo = 2131296826;
    public static int viewThree = 2131296946;
}
