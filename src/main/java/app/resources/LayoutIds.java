/*
 * Holds layout resource ids as plain int fields with no methods: letter-named fields, then named
 * aliases that repeat some of the same numbers. Every field is public static and not final.
 * Readers therefore get the value at run time rather than a copy folded in when they compile, and
 * an assignment made anywhere changes what all later readers see.
 */
package app.resources;

public final class LayoutIds {
    /**
     * Fields are declared in name order, uppercase before lowercase, but the numbers run the other
     * way. layouta through layoutz hold 2131492892 to 2131492939, and layoutA through layoutG
     * continue upward from 2131492940.
     */
    public static int layoutA = 2131492940;
    public static int layoutB = 2131492941;
    public static int layoutC = 2131492942;
    public static int layoutD = 2131492943;
    public static int layoutE = 2131492948;
    public static int layoutF = 2131493012;
    public static int layoutG = 2131493014;
    /**
     * Only layouta through layoutp have a named alias below, one each and in the same order.
     * layoutq through layoutz and the uppercase fields have none in this class.
     */
    public static int layouta = 2131492892;
    public static int layoutb = 2131492893;
    public static int layoutc = 2131492894;
    public static int layoutd = 2131492895;
    public static int layoute = 2131492896;
    public static int layoutf = 2131492897;
    public static int layoutg = 2131492898;
    public static int layouth = 2131492899;
    public static int layouti = 2131492900;
    public static int layoutj = 2131492901;
    public static int layoutk = 2131492902;
    public static int layoutl = 2131492903;
    public static int layoutm = 2131492904;
    public static int layoutn = 2131492905;
    public static int layouto = 2131492906;
    public static int layoutp = 2131492907;
    public static int layoutq = 2131492908;
    public static int layoutr = 2131492909;
    public static int layouts = 2131492915;
    public static int layoutt = 2131492916;
    public static int layoutu = 2131492918;
    public static int layoutv = 2131492919;
    public static int layoutw = 2131492936;
    public static int layoutx = 2131492937;
    public static int layouty = 2131492938;
    public static int layoutz = 2131492939;

    // The names the code uses, each with one of the letter values above; res/values/public.xml pins
    // the resource of that name to the same number.
    public static int activityChangeAccount = 2131492892;
    public static int activityEmmSetup = 2131492893;
    public static int activityLegacyEmmSetup = 2131492894;
    public static int activitySelfService = 2131492895;
    public static int activityVpnProfile = 2131492896;
    public static int appDetails = 2131492897;
    public static int appItem = 2131492898;
    public static int changeAccountFragment = 2131492899;
    public static int dashboardFragment = 2131492900;
    public static int dashboardHeader = 2131492901;
    public static int dashboardItem = 2131492902;
    public static int emailEntryFragment = 2131492903;
    public static int fragmentDocument = 2131492904;
    public static int fragment_self_service = 2131492905;
    public static int fragmentStatus = 2131492906;
    /**
     * headerItem is the last alias and equals layoutp, 2131492907.
     */
    public static int headerItem = 2131492907;
}
