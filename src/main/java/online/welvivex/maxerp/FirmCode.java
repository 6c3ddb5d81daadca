package online.welvivex.maxerp;

import java.util.Locale;

public final class FirmCode {
    private FirmCode() {}

    public static String clean(String value) {
        if (value == null) return "";
        return value.trim()
                .replace("İ", "i")
                .replace("I", "i")
                .replace("ı", "i")
                .toLowerCase(Locale.ROOT)
                .replace("ç", "c")
                .replace("ğ", "g")
                .replace("ö", "o")
                .replace("ş", "s")
                .replace("ü", "u")
                .replaceAll("\\s+", "");
    }

    public static boolean valid(String value) {
        // A letter, then 2 to 29 letters or digits, so 3 to 30 characters.
        return value != null && value.matches("[a-z][a-z0-9]{2,29}");
    }

    public static boolean isAddress(String value) {
        return value != null && (value.contains(".") || value.contains(":"));
    }

    public static String fromOrigin(String origin, String domain) {
        if (origin == null) return "";
        String suffix = "." + domain;
        String host = origin.replaceFirst("^https://", "");
        return host.endsWith(suffix) && valid(host.substring(0, host.length() - suffix.length()))
                ? host.substring(0, host.length() - suffix.length())
                : origin;
    }
}
