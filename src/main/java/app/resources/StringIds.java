package app.resources;

/**
 * Fields are static and not final, so they are not constant expressions. Reads see the current
 * value, switch labels cannot use them, and any assignment affects every caller.
 */
public final class StringIds {
    /**
     * Numeric order follows suffix group, not declaration: stringa..stringz, stringA..stringZ,
     * then the 0, 1 and 2 groups, each lowercase before uppercase. For example, stringz 2131886112
     * is followed by stringA 2131886113.
     */
    public static int stringA = 2131886113;
    public static int stringA0 = 2131886171;
    public static int stringA1 = 2131886320;
    public static int stringB = 2131886114;
    public static int stringB0 = 2131886172;
    public static int stringB1 = 2131886321;
    public static int stringC = 2131886115;
    public static int stringC0 = 2131886173;
    public static int stringC1 = 2131886322;
    public static int stringD = 2131886116;
    public static int stringD0 = 2131886174;
    public static int stringD1 = 2131886323;
    public static int stringE = 2131886117;
    public static int stringE0 = 2131886175;
    public static int stringE1 = 2131886324;
    public static int stringF = 2131886118;
    public static int stringF0 = 2131886176;
    public static int stringF1 = 2131886325;
    public static int stringG = 2131886119;
    public static int stringG0 = 2131886177;
    public static int stringG1 = 2131886327;
    public static int stringH = 2131886120;
    public static int stringH0 = 2131886178;
    public static int stringH1 = 2131886328;
    public static int stringI = 2131886121;
    public static int stringI0 = 2131886179;
    public static int stringI1 = 2131886329;
    public static int stringJ = 2131886122;
    public static int stringJ0 = 2131886180;
    /**
     * A large gap: stringI1 2131886329 to stringJ1 2131886433 skips 103 numbers.
     */
    public static int stringJ1 = 2131886433;
    public static int stringK = 2131886123;
    public static int stringK0 = 2131886181;
    public static int stringK1 = 2131886434;
    public static int stringL = 2131886124;
    public static int stringL0 = 2131886182;
    public static int stringL1 = 2131886435;
    public static int stringM = 2131886125;
    public static int stringM0 = 2131886183;
    public static int stringM1 = 2131886440;
    public static int stringN = 2131886126;
    /**
     * stringM0 2131886183 to stringN0 2131886211 skips 27 numbers, so neighbours by name are not
     * neighbours by value.
     */
    public static int stringN0 = 2131886211;
    public static int stringN1 = 2131886441;
    public static int stringO = 2131886127;
    public static int stringO0 = 2131886212;
    public static int stringO1 = 2131886442;
    public static int stringP = 2131886128;
    public static int stringP0 = 2131886214;
    public static int stringP1 = 2131886443;
    public static int stringQ = 2131886129;
    public static int stringQ0 = 2131886215;
    public static int stringQ1 = 2131886444;
    public static int stringR = 2131886130;
    public static int stringR0 = 2131886216;
    public static int stringR1 = 2131886445;
    public static int stringS = 2131886131;
    public static int stringS0 = 2131886217;
    public static int stringS1 = 2131886446;
    /**
     * stringS is 2131886131 and stringT is 2131886133, so 2131886132 belongs to no field here.
     */
    public static int stringT = 2131886133;
    public static int stringT0 = 2131886218;
    public static int stringT1 = 2131886447;
    public static int stringU = 2131886134;
    public static int stringU0 = 2131886219;
    public static int stringU1 = 2131886448;
    public static int stringV = 2131886135;
    public static int stringV0 = 2131886220;
    public static int stringV1 = 2131886449;
    public static int stringW = 2131886137;
    public static int stringW0 = 2131886221;
    public static int stringW1 = 2131886450;
    public static int stringX = 2131886138;
    public static int stringX0 = 2131886222;
    public static int stringX1 = 2131886456;
    public static int stringY = 2131886139;
    public static int stringY0 = 2131886223;
    public static int stringY1 = 2131886458;
    public static int stringZ = 2131886140;
    public static int stringZ0 = 2131886224;
    public static int stringZ1 = 2131886459;
    /**
     * stringa (2131886080) is the smallest value and stringv2 (2131886525) the largest. All values
     * are distinct, and no other id class here overlaps that range.
     */
    public static int stringa = 2131886080;
    public static int stringa0 = 2131886143;
    public static int stringa1 = 2131886225;
    /**
     * The 2-suffixed group exists only in lowercase and ends at stringv2; there is no stringw2 or
     * uppercase 2 entry.
     */
    public static int stringa2 = 2131886460;
    public static int stringb = 2131886081;
    public static int stringb0 = 2131886144;
    public static int stringb1 = 2131886226;
    public static int stringb2 = 2131886461;
    public static int stringc = 2131886082;
    public static int stringc0 = 2131886145;
    public static int stringc1 = 2131886227;
    public static int stringc2 = 2131886462;
    public static int stringd = 2131886088;
    public static int stringd0 = 2131886146;
    public static int stringd1 = 2131886228;
    public static int stringd2 = 2131886463;
    public static int stringe = 2131886089;
    public static int stringe0 = 2131886147;
    public static int stringe1 = 2131886232;
    public static int stringe2 = 2131886464;
    public static int stringf = 2131886090;
    public static int stringf0 = 2131886148;
    public static int stringf1 = 2131886234;
    public static int stringf2 = 2131886471;
    public static int stringg = 2131886091;
    public static int stringg0 = 2131886149;
    public static int stringg1 = 2131886235;
    public static int stringg2 = 2131886472;
    public static int stringh = 2131886092;
    public static int stringh0 = 2131886151;
    public static int stringh1 = 2131886255;
    public static int stringh2 = 2131886475;
    public static int stringi = 2131886093;
    public static int stringi0 = 2131886152;
    public static int stringi1 = 2131886256;
    /**
     * stringh2 2131886475 to stringi2 2131886510 is a gap of 35, the widest in the 2 group.
     */
    public static int stringi2 = 2131886510;
    public static int stringj = 2131886094;
    public static int stringj0 = 2131886153;
    public static int stringj1 = 2131886257;
    public static int stringj2 = 2131886511;
    public static int stringk = 2131886096;
    public static int stringk0 = 2131886154;
    public static int stringk1 = 2131886258;
    public static int stringk2 = 2131886512;
    public static int stringl = 2131886098;
    public static int stringl0 = 2131886155;
    public static int stringl1 = 2131886281;
    public static int stringl2 = 2131886513;
    public static int stringm = 2131886099;
    public static int stringm0 = 2131886156;
    public static int stringm1 = 2131886282;
    public static int stringm2 = 2131886514;
    public static int stringn = 2131886100;
    public static int stringn0 = 2131886157;
    public static int stringn1 = 2131886283;
    public static int stringn2 = 2131886515;
    public static int stringo = 2131886101;
    public static int stringo0 = 2131886158;
    public static int stringo1 = 2131886284;
    public static int stringo2 = 2131886516;
    public static int stringp = 2131886102;
    public static int stringp0 = 2131886159;
    public static int stringp1 = 2131886286;
    public static int stringp2 = 2131886517;
    public static int stringq = 2131886103;
    public static int stringq0 = 2131886160;
    public static int stringq1 = 2131886287;
    public static int stringq2 = 2131886518;
    public static int stringr = 2131886104;
    public static int stringr0 = 2131886161;
    public static int stringr1 = 2131886288;
    public static int stringr2 = 2131886520;
    public static int strings = 2131886105;
    public static int strings0 = 2131886162;
    public static int strings1 = 2131886289;
    public static int strings2 = 2131886521;
    public static int stringt = 2131886106;
    public static int stringt0 = 2131886163;
    public static int stringt1 = 2131886290;
    public static int stringt2 = 2131886523;
    public static int stringu = 2131886107;
    public static int stringu0 = 2131886165;
    public static int stringu1 = 2131886291;
    public static int stringu2 = 2131886524;
    public static int stringv = 2131886108;
    public static int stringv0 = 2131886166;
    public static int stringv1 = 2131886293;
    public static int stringv2 = 2131886525;
    public static int stringw = 2131886109;
    public static int stringw0 = 2131886167;
    public static int stringw1 = 2131886294;
    public static int stringx = 2131886110;
    public static int stringx0 = 2131886168;
    public static int stringx1 = 2131886317;
    public static int stringy = 2131886111;
    public static int stringy0 = 2131886169;
    public static int stringy1 = 2131886318;
    public static int stringz = 2131886112;
    public static int stringz0 = 2131886170;
    public static int stringz1 = 2131886319;
}
