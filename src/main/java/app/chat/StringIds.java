package app.chat;

/**
 * Raw string resource ids. Each one is a compile-time constant, so Java copies the value into
 * every class that uses it. After changing a value, rebuild those classes too, or they keep the
 * old id. The ids must match the app's compiled resource table, or lookups return the wrong text
 * or fail.
 */
public final class StringIds {
    /**
     * Uppercase names from A to H come in three forms: plain, 0 and 1.
     */
    public static final int stringResA = 0x7f120061;
    public static final int stringResA0 = 0x7f120142;
    public static final int stringResA1 = 0x7f1201a4;
    public static final int stringResB = 0x7f120062;
    public static final int stringResB0 = 0x7f120147;
    public static final int stringResB1 = 0x7f1201a5;
    public static final int stringResC = 0x7f120063;
    public static final int stringResC0 = 0x7f120148;
    public static final int stringResC1 = 0x7f1201a7;
    public static final int stringResD = 0x7f120064;
    public static final int stringResD0 = 0x7f12014a;
    public static final int stringResD1 = 0x7f1201a8;
    public static final int stringResE = 0x7f120065;
    public static final int stringResE0 = 0x7f12014b;
    public static final int stringResE1 = 0x7f1201a9;
    public static final int stringResF = 0x7f120066;
    public static final int stringResF0 = 0x7f120150;
    public static final int stringResF1 = 0x7f1201aa;
    public static final int stringResG = 0x7f120068;
    public static final int stringResG0 = 0x7f120151;
    public static final int stringResG1 = 0x7f1201ab;
    public static final int stringResH = 0x7f12006e;
    public static final int stringResH0 = 0x7f120154;
    public static final int stringResH1 = 0x7f1201ac;
    public static final int stringResI = 0x7f120071;
    public static final int stringResI0 = 0x7f120157;
    public static final int stringResJ = 0x7f120072;
    public static final int stringResJ0 = 0x7f120158;
    public static final int stringResK = 0x7f120075;
    public static final int stringResK0 = 0x7f12015a;
    public static final int stringResL = 0x7f120078;
    public static final int stringResL0 = 0x7f12015b;
    public static final int stringResM = 0x7f12007a;
    public static final int stringResM0 = 0x7f120163;
    public static final int stringResN = 0x7f120083;
    public static final int stringResN0 = 0x7f120164;
    public static final int stringResO = 0x7f1200ba;
    public static final int stringResO0 = 0x7f120165;
    public static final int stringResP = 0x7f1200bc;
    public static final int stringResP0 = 0x7f120167;
    public static final int stringResQ = 0x7f1200bd;
    public static final int stringResQ0 = 0x7f120168;
    public static final int stringResR = 0x7f1200be;
    public static final int stringResR0 = 0x7f120169;
    public static final int stringResS = 0x7f1200bf;
    public static final int stringResS0 = 0x7f12016a;
    public static final int stringResT = 0x7f1200c0;
    public static final int stringResT0 = 0x7f12016b;
    public static final int stringResU = 0x7f1200c1;
    public static final int stringResU0 = 0x7f120173;
    public static final int stringResV = 0x7f1200c4;
    public static final int stringResV0 = 0x7f120175;
    public static final int stringResW = 0x7f1200c5;
    public static final int stringResW0 = 0x7f12017a;
    public static final int stringResX = 0x7f1200c6;
    public static final int stringResX0 = 0x7f12017b;
    public static final int stringResY = 0x7f1200ca;
    public static final int stringResY0 = 0x7f12017d;
    public static final int stringResZ = 0x7f1200ce;
    public static final int stringResZ0 = 0x7f12017e;
    /**
     * Lowercase names from a to z all come in three forms: plain, 0 and 1.
     */
    public static final int stringResa = 0x7f12001b;
    public static final int stringResa0 = 0x7f1200cf;
    public static final int stringResa1 = 0x7f12017f;
    public static final int stringResb = 0x7f12001c;
    public static final int stringResb0 = 0x7f1200d0;
    public static final int stringResb1 = 0x7f120180;
    public static final int stringResc = 0x7f12001f;
    public static final int stringResc0 = 0x7f1200d4;
    public static final int stringResc1 = 0x7f120181;
    public static final int stringResd = 0x7f120020;
    public static final int stringResd0 = 0x7f1200d5;
    public static final int stringResd1 = 0x7f120183;
    public static final int stringRese = 0x7f120022;
    public static final int stringRese0 = 0x7f1200d6;
    public static final int stringRese1 = 0x7f120184;
    public static final int stringResf = 0x7f120023;
    public static final int stringResf0 = 0x7f1200e2;
    public static final int stringResf1 = 0x7f120185;
    public static final int stringResg = 0x7f120027;
    public static final int stringResg0 = 0x7f1200e3;
    public static final int stringResg1 = 0x7f120186;
    public static final int stringResh = 0x7f12002d;
    public static final int stringResh0 = 0x7f1200e4;
    public static final int stringResh1 = 0x7f12018a;
    public static final int stringResi = 0x7f12002e;
    public static final int stringResi0 = 0x7f1200e5;
    public static final int stringResi1 = 0x7f12018b;
    public static final int stringResj = 0x7f120030;
    public static final int stringResj0 = 0x7f1200eb;
    public static final int stringResj1 = 0x7f12018c;
    public static final int stringResk = 0x7f120031;
    public static final int stringResk0 = 0x7f1200ed;
    public static final int stringResk1 = 0x7f12018d;
    public static final int stringResl = 0x7f120032;
    public static final int stringResl0 = 0x7f1200ee;
    public static final int stringResl1 = 0x7f12018e;
    public static final int stringResm = 0x7f120033;
    public static final int stringResm0 = 0x7f120105;
    public static final int stringResm1 = 0x7f12018f;
    public static final int stringResn = 0x7f120034;
    public static final int stringResn0 = 0x7f12012a;
    public static final int stringResn1 = 0x7f120190;
    public static final int stringReso = 0x7f120035;
    public static final int stringReso0 = 0x7f12012b;
    public static final int stringReso1 = 0x7f120191;
    public static final int stringResp = 0x7f120037;
    public static final int stringResp0 = 0x7f12012d;
    public static final int stringResp1 = 0x7f120193;
    public static final int stringResq = 0x7f120038;
    public static final int stringResq0 = 0x7f12012e;
    public static final int stringResq1 = 0x7f120194;
    public static final int stringResr = 0x7f12003c;
    public static final int stringResr0 = 0x7f12012f;
    public static final int stringResr1 = 0x7f120195;
    public static final int stringRess = 0x7f12003e;
    public static final int stringRess0 = 0x7f120130;
    public static final int stringRess1 = 0x7f120197;
    public static final int stringRest = 0x7f12003f;
    public static final int stringRest0 = 0x7f120131;
    public static final int stringRest1 = 0x7f12019b;
    public static final int stringResu = 0x7f120041;
    public static final int stringResu0 = 0x7f120132;
    public static final int stringResu1 = 0x7f12019c;
    public static final int stringResv = 0x7f120046;
    public static final int stringResv0 = 0x7f120133;
    public static final int stringResv1 = 0x7f12019e;
    public static final int stringResw = 0x7f120047;
    public static final int stringResw0 = 0x7f120134;
    public static final int stringResw1 = 0x7f12019f;
    public static final int stringResx = 0x7f120048;
    public static final int stringResx0 = 0x7f120135;
    public static final int stringResx1 = 0x7f1201a0;
    public static final int stringResy = 0x7f12004c;
    public static final int stringResy0 = 0x7f12013f;
    public static final int stringResy1 = 0x7f1201a1;
    public static final int stringResz = 0x7f12004d;
    public static final int stringResz0 = 0x7f120140;
    public static final int stringResz1 = 0x7f1201a2;
}
