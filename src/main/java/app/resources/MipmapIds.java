package app.resources;

/**
 * Values are consecutive, from mipmapA 2131755008 through mipmapE 2131755012.
 */
public final class MipmapIds {
    public static int mipmapA = 2131755008;
    public static int mipmapB = 2131755009;
    public static int mipmapC = 2131755010;
    public static int mipmapD = 2131755011;
    public static int mipmapE = 2131755012;

    // The names the code uses: plurals (getQuantityString), pinned in res/values/public.xml.
    public static int pendingActions = 2131755009;
    public static int unreadMessages = 2131755011;
}
