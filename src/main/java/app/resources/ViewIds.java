/*
 * Holds view ids as int fields with no methods: a block of letter-named fields, some suffixed 0 or
 * 1, followed by named aliases whose values repeat part of that block. Every field is public
 * static and not final, so callers read the values at run time rather than copying them in when
 * they compile. Because they are not constants they cannot be case labels in a switch, so any
 * comparison against them needs equality tests. Two aliases share one number, so either resolves
 * the same view.
 */
package app.resources;

public final class ViewIds {
    /**
     * Declaration order is by field name, with uppercase before lowercase and the 0 and 1 suffixes
     * interleaved, so it says nothing about numeric order. By value the groups run plain
     * lowercase, plain uppercase, lowercase with 0, uppercase with 0, lowercase with 1, then
     * uppercase with 1. viewA, at 2131296409, is two above viewz.
     */
    public static int viewA = 2131296409;
    /**
     * The 0 suffixed fields hold the middle range. It starts at viewa0 (2131296467, one above
     * viewZ) and ends at viewZ0 (2131296807), and none of these fields has a named alias.
     */
    public static int viewA0 = 2131296647;
    /**
     * The 1 suffixed fields hold the top range, from viewa1 at 2131296808 to viewD1 at 2131296961.
     * The uppercase row stops at D, and none of these fields has an alias.
     */
    public static int viewA1 = 2131296951;
    public static int viewB = 2131296410;
    public static int viewB0 = 2131296691;
    public static int viewB1 = 2131296953;
    public static int viewC = 2131296412;
    public static int viewC0 = 2131296692;
    public static int viewC1 = 2131296954;
    public static int viewD = 2131296414;
    public static int viewD0 = 2131296718;
    public static int viewD1 = 2131296961;
    public static int viewE = 2131296421;
    public static int viewE0 = 2131296719;
    public static int viewF = 2131296429;
    public static int viewF0 = 2131296721;
    public static int viewG = 2131296431;
    public static int viewG0 = 2131296732;
    public static int viewH = 2131296432;
    public static int viewH0 = 2131296733;
    public static int viewI = 2131296433;
    public static int viewI0 = 2131296734;
    public static int viewJ = 2131296438;
    public static int viewJ0 = 2131296738;
    public static int viewK = 2131296439;
    public static int viewK0 = 2131296744;
    public static int viewL = 2131296440;
    public static int viewL0 = 2131296745;
    public static int viewM = 2131296442;
    public static int viewM0 = 2131296751;
    public static int viewN = 2131296443;
    public static int viewN0 = 2131296752;
    public static int viewO = 2131296444;
    public static int viewO0 = 2131296754;
    public static int viewP = 2131296445;
    public static int viewP0 = 2131296755;
    public static int viewQ = 2131296446;
    public static int viewQ0 = 2131296758;
    public static int viewR = 2131296447;
    public static int viewR0 = 2131296761;
    public static int viewS = 2131296454;
    public static int viewS0 = 2131296762;
    public static int viewT = 2131296455;
    public static int viewT0 = 2131296763;
    public static int viewU = 2131296456;
    public static int viewU0 = 2131296769;
    public static int viewV = 2131296457;
    public static int viewV0 = 2131296803;
    public static int viewW = 2131296459;
    public static int viewW0 = 2131296804;
    /**
     * viewX, viewY and viewZ are the only plain letter fields without an alias, because the
     * aliases stop at viewW.
     */
    public static int viewX = 2131296460;
    public static int viewX0 = 2131296805;
    public static int viewY = 2131296465;
    public static int viewY0 = 2131296806;
    public static int viewZ = 2131296466;
    public static int viewZ0 = 2131296807;
    /**
     * Plain lowercase fields hold the smallest values, from viewa at 2131296262 to viewz at
     * 2131296407. Each has at least one alias below, in the same order, from accountChangeProgress
     * to passwordInput.
     */
    public static int viewa = 2131296262;
    public static int viewa0 = 2131296467;
    public static int viewa1 = 2131296808;
    public static int viewb = 2131296266;
    public static int viewb0 = 2131296468;
    public static int viewb1 = 2131296812;
    public static int viewc = 2131296310;
    public static int viewc0 = 2131296469;
    public static int viewc1 = 2131296838;
    public static int viewd = 2131296311;
    public static int viewd0 = 2131296514;
    public static int viewd1 = 2131296844;
    public static int viewe = 2131296312;
    public static int viewe0 = 2131296515;
    public static int viewe1 = 2131296845;
    public static int viewf = 2131296315;
    public static int viewf0 = 2131296517;
    public static int viewf1 = 2131296848;
    public static int viewg = 2131296341;
    public static int viewg0 = 2131296519;
    public static int viewg1 = 2131296849;
    public static int viewh = 2131296343;
    public static int viewh0 = 2131296524;
    public static int viewh1 = 2131296850;
    public static int viewi = 2131296344;
    public static int viewi0 = 2131296573;
    public static int viewi1 = 2131296851;
    public static int viewj = 2131296353;
    public static int viewj0 = 2131296574;
    public static int viewj1 = 2131296852;
    public static int viewk = 2131296354;
    public static int viewk0 = 2131296577;
    public static int viewk1 = 2131296859;
    public static int viewl = 2131296355;
    public static int viewl0 = 2131296578;
    public static int viewl1 = 2131296880;
    public static int viewm = 2131296356;
    public static int viewm0 = 2131296581;
    public static int viewm1 = 2131296894;
    public static int viewn = 2131296357;
    public static int viewn0 = 2131296582;
    public static int viewn1 = 2131296911;
    public static int viewo = 2131296358;
    public static int viewo0 = 2131296583;
    public static int viewo1 = 2131296912;
    public static int viewp = 2131296359;
    public static int viewp0 = 2131296599;
    public static int viewp1 = 2131296913;
    public static int viewq = 2131296360;
    public static int viewq0 = 2131296612;
    public static int viewq1 = 2131296914;
    public static int viewr = 2131296364;
    public static int viewr0 = 2131296634;
    public static int viewr1 = 2131296925;
    /**
     * views is the one letter field with two aliases, and both hold 2131296365.
     */
    public static int views = 2131296365;
    public static int views0 = 2131296635;
    public static int views1 = 2131296926;
    public static int viewt = 2131296371;
    public static int viewt0 = 2131296636;
    public static int viewt1 = 2131296932;
    public static int viewu = 2131296389;
    public static int viewu0 = 2131296637;
    public static int viewu1 = 2131296933;
    public static int viewv = 2131296390;
    public static int viewv0 = 2131296639;
    public static int viewv1 = 2131296934;
    public static int vieww = 2131296391;
    public static int vieww0 = 2131296641;
    public static int vieww1 = 2131296935;
    public static int viewx = 2131296393;
    public static int viewx0 = 2131296642;
    public static int viewx1 = 2131296947;
    public static int viewy = 2131296406;
    public static int viewy0 = 2131296643;
    public static int viewy1 = 2131296948;
    public static int viewz = 2131296407;
    public static int viewz0 = 2131296646;
    public static int viewz1 = 2131296949;

    // The names the code uses, each with one of the letter values above; res/values/public.xml pins
    // the resource of that name to the same number.
    public static int accountChangeProgress = 2131296262;
    /**
     * Aliases are in name order, and their values climb in step. An alias's position here
     * therefore matches its letter field's position in the run from viewa to viewz and then viewA
     * to viewW; accountDescriptionText, second, takes viewb's 2131296266.
     */
    public static int accountDescriptionText = 2131296266;
    public static int accountForm = 2131296310;
    public static int accountSubmitButton = 2131296311;
    public static int actionPrivacyPolicy = 2131296312;
    public static int actionSyncNow = 2131296315;
    public static int actionUnenroll = 2131296341;
    /**
     * Names such as action_search, progress_bar and swipe_refresh keep snake_case because each
     * field name matches its pinned resource name exactly.
     */
    public static int action_search = 2131296343;
    public static int appBar = 2131296344;
    public static int buttonAppAction = 2131296353;
    public static int cancelButton = 2131296354;
    public static int changeAccountRoot = 2131296355;
    public static int content = 2131296356;
    public static int emailEntryInputLayout = 2131296357;
    public static int emailInputLayout = 2131296358;
    public static int emailProgressBar = 2131296359;
    public static int emailSubmitButton = 2131296360;
    public static int emmSetupRoot = 2131296364;
    /**
     * fragmentContainer and fragment_container hold the same number, so a lookup by either finds
     * the same view. Both must change together to stay in line with the pinned id.
     */
    public static int fragmentContainer = 2131296365;
    public static int fragment_container = 2131296365;
    public static int icon = 2131296371;
    public static int imageViewAppAction = 2131296389;
    public static int imageViewAppIcon = 2131296390;
    public static int imageViewAppItemIcon = 2131296391;
    public static int imageViewWarning = 2131296393;
    public static int okButton = 2131296406;
    public static int passwordInput = 2131296407;
    /**
     * The aliases cross here from lowercase to uppercase letter fields: passwordInput equals viewz
     * and passwordInputLayout equals viewA. No field in this class holds 2131296408, which lies
     * between them.
     */
    public static int passwordInputLayout = 2131296409;
    public static int progressBarAppAction = 2131296410;
    public static int progressBarAppProcessing = 2131296412;
    public static int progress_bar = 2131296414;
    public static int recycler_view = 2131296421;
    public static int rootView = 2131296429;
    public static int serverNameText = 2131296431;
    public static int settingsProgress = 2131296432;
    public static int statusList = 2131296433;
    public static int statusText = 2131296438;
    public static int subtitle = 2131296439;
    public static int swipe_refresh = 2131296440;
    public static int textViewAppActionStatus = 2131296442;
    public static int textViewAppDescription = 2131296443;
    public static int textViewAppName = 2131296444;
    public static int textViewAppStatus = 2131296445;
    public static int textViewAppSubtitle = 2131296446;
    public static int textViewAppTitle = 2131296447;
    public static int title = 2131296454;
    public static int toolbar = 2131296455;
    public static int usernameInputLayout = 2131296456;
    public static int usernameText = 2131296457;
    /**
     * versionText equals viewW at 2131296459 and is the last alias.
     */
    public static int versionText = 2131296459;
}
