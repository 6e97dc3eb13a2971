// Stand-in for the Paper server console output: every line any stand-in prints goes to stdout and to the open captures.
package standin.server;

import java.util.ArrayList;
import java.util.List;

public final class Console {

    private static final List<StringBuilder> captures = new ArrayList<>();

    private Console() {
    }

    public static void print(String line) {
        synchronized (captures) {
            System.out.println(line);
            for (StringBuilder capture : captures) {
                capture.append(line).append('\n');
            }
        }
    }

    static StringBuilder openCapture() {
        StringBuilder capture = new StringBuilder();
        synchronized (captures) {
            captures.add(capture);
        }
        return capture;
    }

    static String closeCapture(StringBuilder capture) {
        synchronized (captures) {
            captures.remove(capture);
            return capture.toString();
        }
    }
}
