/*
 * Holds two integer resource ids in mutable static fields, nothing else.
 */
package app.resources;

public final class DimenIds {
    public static int dimenA = 2131820544;
    public static int dimenB = 2131820548;
}
