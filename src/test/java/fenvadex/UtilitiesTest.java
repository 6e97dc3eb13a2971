package fenvadex;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import norveto.premiumAdvancements.PremiumAdvancements;

/** CommandRunner and ResourceLocator, which read a command's output and a package's resources. */
class UtilitiesTest {

    @Test
    void commandOutputIsReadWhateverItsSizeAndATimeoutStopsTheCommand() {
        CommandRunner runner = new CommandRunner();
        // Preemptive, so a command that blocks on an undrained pipe or outlives its timeout fails
        // here instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            // More than a pipe holds
            assertEquals(200_000, runner.run("head -c 200000 /dev/zero").length());
            assertEquals(200_000, runner.runWithTimeout("head -c 200000 /dev/zero", 10, TimeUnit.SECONDS).length());
            // A command stopped by the timeout yields an empty string.
            assertEquals("", runner.runWithTimeout("sleep 60", 200, TimeUnit.MILLISECONDS));
        });
    }

    @Test
    void resourceLocatorFindsAFileOfThePackage() {
        assertNotNull(ResourceLocator.getResourceFromClass(PremiumAdvancements.class, "PremiumAdvancements.class"));
    }
}
