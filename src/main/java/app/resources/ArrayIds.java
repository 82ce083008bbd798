package app.resources;

/**
 * The only value, 2130903040, lies outside the value range of every other id class here.
 */
public final class ArrayIds {
    public static int arrayA = 2130903040;

    // The names the code uses, each with one of the letter values above; res/values/public.xml pins
    // the resource of that name to the same number.
    public static int exemptPackages = 2130903040;
}
