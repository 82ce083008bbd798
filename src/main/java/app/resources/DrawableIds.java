package app.resources;

/**
 * Values rise in declaration order but with gaps, such as drawableA 2131230878 then drawableB
 * 2131230891, so never compute one from another.
 */
public final class DrawableIds {
    public static int drawableA = 2131230878;
    public static int drawableB = 2131230891;
    public static int drawableC = 2131230892;
    public static int drawableD = 2131230894;
    public static int drawableE = 2131230895;
    public static int drawableF = 2131230899;
    public static int drawableG = 2131230905;
    public static int drawableH = 2131230906;
    public static int drawableI = 2131230908;
    public static int drawableJ = 2131230909;
    public static int drawableK = 2131230910;

    // The names the code uses, each with one of the letter values above; res/values/public.xml pins
    // the resource of that name to the same number.
    public static int alertIcon = 2131230878;
    public static int encryptionIcon = 2131230891;
    public static int exchangeAccountIcon = 2131230892;
    public static int licenseIcon = 2131230894;
    public static int locationIcon = 2131230895;
    public static int mailAccountIcon = 2131230899;
    public static int notificationIcon = 2131230905;
    public static int notification_icon = 2131230905;
    public static int shortcutIcon = 2131230906;
    public static int vpnIcon = 2131230908;
}
