package fenvadex;

/**
 * Console line styles (ANSI colours) shared by the start-up and update logs.
 */
public final class MessageFormatter {

    private static final String RESET = "\u001B[0m";
    private static final String RULE = "\u001B[33m" + "═".repeat(47) + RESET;

    private MessageFormatter() {}

    public static String info(String message) {
        return "\u001B[37m  ℹ " + message + RESET;
    }

    public static String success(String message) {
        return "\u001B[32m  ✓ " + message + RESET;
    }

    public static String warning(String message) {
        return "\u001B[33m  ⚠ " + message + RESET;
    }

    public static String error(String message) {
        return "\u001B[31m  ✖ " + message + RESET;
    }

    public static String detail(String message) {
        return "\u001B[90m    → " + message + RESET;
    }

    public static String header(String message) {
        return "\u001B[1;36m" + message + RESET;
    }

    public static String title(String message) {
        return header(message);
    }

    public static String divider() {
        return RULE;
    }

    public static String separator() {
        return RULE;
    }
}
