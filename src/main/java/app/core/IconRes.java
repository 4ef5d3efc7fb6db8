package app.core;

/**
 * These are static but not final, so they are not compile-time constants. Every caller reads the
 * value at run time, and nothing is copied into other classes when they are built. Many names come
 * in pairs, one plain and one ending in 0, but each field is independent and nothing here links
 * the two members of a pair.
 */
public abstract class IconRes {
    public static int icona = 2131230769;
    public static int icona0 = 2131231269;
    public static int iconb = 2131230770;
    public static int iconb0 = 2131231270;
    public static int iconc = 2131230771;
    public static int iconc0 = 2131231271;
    public static int iconA = 2131230965;
    public static int icond = 2131230793;
    public static int icond0 = 2131231272;
    public static int icone = 2131230806;
    public static int icone0 = 2131231273;
    public static int iconf = 2131230816;
    public static int iconf0 = 2131231274;
    public static int icong = 2131230819;
    public static int icong0 = 2131231275;
    public static int iconh = 2131230832;
    public static int iconh0 = 2131231276;
    public static int icon_i = 2131230833;
    public static int icon_i0 = 2131231277;
    public static int iconj = 2131230834;
    public static int iconj0 = 2131231282;
    public static int iconk = 2131230835;
    public static int iconk0 = 2131231284;
    public static int iconl = 2131230836;
    public static int iconl0 = 2131231296;
    public static int iconm = 2131230837;
    public static int iconm0 = 2131231297;
    public static int iconn = 2131230838;
    public static int icono = 2131230852;
    public static int iconp = 2131230857;
    public static int iconq = 2131230858;
    public static int iconr = 2131230859;
    public static int icons = 2131230869;
    public static int icont = 2131230873;
    public static int iconu = 2131230895;
    public static int iconv = 2131230913;
    public static int iconw = 2131230914;
    public static int iconx = 2131230915;
    public static int icony = 2131230925;
    public static int iconz = 2131230964;
    public static int iconB = 2131230981;
    public static int iconC = 2131230990;
    public static int iconD = 2131230991;
    public static int iconE = 2131230992;
    public static int iconF = 2131230993;
    public static int iconG = 2131231001;
    public static int iconH = 2131231004;
    public static int iconI = 2131231005;
    public static int iconJ = 2131231033;
    public static int iconK = 2131231034;
    public static int iconL = 2131231129;
    public static int iconM = 2131231132;
    public static int iconN = 2131231133;
    public static int iconO = 2131231134;
    public static int iconP = 2131231137;
    public static int iconQ = 2131231156;
    public static int iconR = 2131231170;
    public static int iconS = 2131231188;
    public static int iconT = 2131231189;
    public static int iconU = 2131231190;
    public static int iconV = 2131231208;
    public static int iconW = 2131231210;
    public static int iconX = 2131231214;
    public static int iconY = 2131231216;
    public static int iconZ = 2131231250;
}
