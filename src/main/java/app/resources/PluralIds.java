package app.resources;

/**
 * Plurals ids (type 0x10), from the same pool as {@link MipmapIds}; res/values/public.xml pins each
 * plurals resource to its number.
 */
public final class PluralIds {
    public static int configurations_count = 2131755008;
    public static int uninstall_notification_title = 2131755010;
}
