package resources;

/**
 * Raw resource ids (type 0x11), from the pool of {@link app.resources.DimenIds}; res/values/public.xml
 * pins raw/cert_chain to its number.
 */
public final class RawIds {
    public static int certChain = 2131820544;
}
