package online.welvivex.maxerp;

public final class BuildConfig {
    public static final String LABEL = "MaxCari";
    public static final String PRODUCT = "maxcari";
    public static final String KASA = "/kasa/maxcari/";
    public static final String START = "/";
    public static final String VERSION = "0.1.5";
    public static final int CODE = 6;
    public static final boolean STAGE = false;
    public static final String DOMAIN = "app.example";
    public static final String FIRM_DOMAIN = "app.example";
    public static final String FIXED = "https://cari.app.example";
}
