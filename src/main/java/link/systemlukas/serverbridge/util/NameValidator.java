package link.systemlukas.serverbridge.util;

import java.util.regex.Pattern;

/** Checks names and codes before they reach a command line or the backend. */
public final class NameValidator {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9]{4,16}");

    private NameValidator() {}

    /** A Minecraft name: 3 to 16 letters, digits or '_'. */
    public static boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** A link code: 4 to 16 letters or digits, in any case. */
    public static boolean isValidCode(String code) {
        return code != null && CODE.matcher(code).matches();
    }
}
