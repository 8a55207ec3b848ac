/* J2: the progress file is loaded at start, saved when dirty and at stop, and its error paths hold. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressStoreTest {
    /**
     * The offline-mode player UUID, derived from "OfflinePlayer:" plus the name, is the key under
     * which Alex's record is stored in "players".
     */
    private static final String ALEX = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString();

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void aRestartKeepsWhatWasEarned(@TempDir Path world) throws IOException {
        Path file = world.resolve("cyber/progress.json");
        try (HostSession s = new HostSession(world)) {
            // No file exists before the first tick, and one tick is enough to write the fresh
            // tree.
            assertFalse(Files.exists(file));
            s.run("tick 1");
            assertTrue(Files.exists(file), "a fresh tree is saved on the next tick");
            // Action 30 with argument 1 asks for a C01 hint, which the saved record must count as
            // hints = 1.
            s.run("join Alex", "tick 40", "act Alex 30 1", "tick 10");
        }
        // The file is read after the first session closes, so it holds the save made at stop.
        JsonObject alex = read(file).getAsJsonObject("players").getAsJsonObject(ALEX);
        assertEquals(1, alex.getAsJsonObject("missions").getAsJsonObject("C01").get("hints").getAsInt());
        try (HostSession s = new HostSession(world)) {
            List<String> out = s.run("join Alex", "tick 40");
            // The second session must skip the welcome title and show the saved objective instead.
            assertNull(HostSession.find(out, "[title Alex] AMPERE CITY"), "no second welcome");
            assertNotNull(HostSession.find(out, "[chat Alex] [OBJECTIVE 1/15]"));
        }
    }

    @Test
    void anUnreadableMainFileFallsBackToTheBackup(@TempDir Path world) throws IOException {
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40");
        }
        Path file = world.resolve("cyber/progress.json");
        // The first session's saves must have left a backup beside the main file.
        assertTrue(Files.exists(world.resolve("cyber/progress.json.bak")), "a save keeps the last good main as backup");
        // The main file is corrupted, so the next load has to fall back to the backup.
        Files.writeString(file, "{ broken");
        try (HostSession s = new HostSession(world)) {
            List<String> out = s.run("join Alex", "tick 40");
            assertNull(HostSession.find(out, "[title Alex] AMPERE CITY"), "the backup remembers the welcome");
            assertNull(HostSession.find(out, "[chat Alex] [SAVE WARNING]"));
        }
        // After the second session stops, the main file again holds Alex's record.
        assertTrue(read(file).getAsJsonObject("players").has(ALEX), "the next save rewrites the main file");
    }

    @Test
    void bothFilesUnreadableAreMovedAsideAndNothingIsWritten(@TempDir Path world) throws IOException {
        Path dir = Files.createDirectories(world.resolve("cyber"));
        // The main file is not JSON at all, and the backup is valid JSON but lacks the expected
        // schema.
        Files.writeString(dir.resolve("progress.json"), "not json");
        Files.writeString(dir.resolve("progress.json.bak"), "{\"noSchema\":true}");
        try (HostSession s = new HostSession(world)) {
            List<String> out = s.run("join Alex", "tick 40");
            // Failing to load both files surfaces as a chat warning to the player.
            assertNotNull(HostSession.find(out, "[chat Alex] [SAVE WARNING]"));
        }
        try (Stream<Path> files = Files.list(dir)) {
            List<String> names = files.map(p -> p.getFileName().toString()).sorted().toList();
            // Exactly two files remain, both renamed with a corrupt-number tag, and no new
            // progress.json is written; with equal numbers the backup's name sorts first because
            // "bak" precedes "json".
            assertEquals(2, names.size(), names.toString());
            assertTrue(names.get(0).matches("progress\\.corrupt-\\d+\\.bak\\.json"), names.toString());
            assertTrue(names.get(1).matches("progress\\.corrupt-\\d+\\.json"), names.toString());
        }
    }

    @Test
    void aFileFromANewerSchemaIsNeverOverwritten(@TempDir Path world) throws IOException {
        Path file = Files.createDirectories(world.resolve("cyber")).resolve("progress.json");
        // The schema version 99 is one this store does not write.
        String newer = "{\"schemaVersion\":99,\"world\":{},\"players\":{}}";
        Files.writeString(file, newer);
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40", "act Alex 30 1", "tick 10");
        }
        // An exact string comparison shows the file was left untouched, even after a hint was
        // earned and the server stopped.
        assertEquals(newer, Files.readString(file));
    }
}
