package app.resources;

/**
 * The only value, 2130903040, lies outside the value range of every other id class here.
 */
public final class ArrayIds {
    public static int arrayA = 2130903040;
}
