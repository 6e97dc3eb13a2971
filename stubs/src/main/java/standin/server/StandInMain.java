// Stand-in for the Paper server launcher: starts the stand-in server on a plugin jar and reads console lines from stdin.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class StandInMain {

    private static final String USAGE = "Usage: java -jar stubs-1.0-server.jar <run-dir> <plugin-jar> [--without A,B]"
            + " [--http-port N] [--release-tag T]";

    private StandInMain() {
    }

    public static void main(String[] args) throws IOException {
        Set<String> leftOut = new LinkedHashSet<>();
        List<String> positional = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--without" -> {
                    for (String name : value(args, ++i).split(",")) {
                        if (!name.isBlank()) {
                            leftOut.add(name.trim());
                        }
                    }
                }
                case "--http-port" -> System.setProperty("standin.httpPort", value(args, ++i));
                case "--release-tag" -> System.setProperty("standin.releaseTag", value(args, ++i));
                default -> positional.add(args[i]);
            }
        }
        if (positional.size() != 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Path runDir = Path.of(positional.get(0));
        File jar = new File(positional.get(1));
        if (!jar.isFile()) {
            System.err.println("No plugin jar " + jar);
            System.exit(2);
        }
        runDir.toFile().mkdirs();
        URL jarUrl = jar.toURI().toURL();
        StandInServer server = StandInServer.start(runDir, leftOut, jarUrl);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean piped = System.console() == null;
        String line;
        while ((line = in.readLine()) != null) {
            if (piped && !line.isBlank()) {
                Console.print("> " + line.strip());
            }
            // Stop is caught here and never reaches server.run, unlike Paper, where stop is a
            // console command the server itself dispatches.
            if (line.strip().equalsIgnoreCase("stop")) {
                break;
            }
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    private static String value(String[] args, int i) {
        if (i >= args.length) {
            System.err.println(USAGE);
            System.exit(2);
        }
        return args[i];
    }
}
