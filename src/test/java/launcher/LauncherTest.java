package launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

// Runs the launcher as a user does; it starts the game with the mod in a JVM of its own.
class LauncherTest {
    static String run(int status, String... arguments) throws Exception {
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), "launcher.Launcher"));
        command.addAll(List.of(arguments));
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        var output = new String(process.getInputStream().readAllBytes());
        assertEquals(status, process.waitFor(), output);
        return output;
    }

    @Test
    void theProxyVerifiesTheLoginUnderTheOriginalAddress() throws Exception {
        var output = run(0, "Steve", "play.example.net:25565");
        assertTrue(output.contains("proxy: handshake names play.example.net:25565, hello from Steve"), output);
        assertTrue(output.contains("proxy: verified login of Steve"), output);
    }

    @Test
    void theGameStopsOnAnInvalidLaunchContext() throws Exception {
        assertTrue(run(1, "bad name", "play.example.net:25565").contains("calsavo launcher broker is unavailable"));
    }
}
