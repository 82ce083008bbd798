package app.resources;

/**
 * Values run consecutively in declaration order, from 2130772012 to 2130772015, so attrD equals
 * attrA plus 3.
 */
public final class AttrIds {
    public static int attrA = 2130772012;
    public static int attrB = 2130772013;
    public static int attrC = 2130772014;
    public static int attrD = 2130772015;

    // The names the code uses: anim resources (FragmentTransaction.setCustomAnimations), pinned in
    // res/values/public.xml. aapt v1 keeps type 0x01 for attr, so they keep attrA..attrD's entry
    // numbers under type 0x02.
    public static int fragmentEnter = 2130837548;
    public static int fragmentExit = 2130837549;
    public static int fragmentPopEnter = 2130837550;
    public static int fragmentPopExit = 2130837551;
}
