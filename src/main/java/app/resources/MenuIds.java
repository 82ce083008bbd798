package app.resources;

/**
 * Values are consecutive, from menuA 2131623936 through menuD 2131623939.
 */
public final class MenuIds {
    public static int menuA = 2131623936;
    public static int menuB = 2131623937;
    public static int menuC = 2131623938;
    public static int menuD = 2131623939;

    // The names the code uses, each with one of the letter values above; res/values/public.xml pins
    // the resource of that name to the same number.
    public static int self_service = 2131623936;
    public static int statusMenu = 2131623937;
}
