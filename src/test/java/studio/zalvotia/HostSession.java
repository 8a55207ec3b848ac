/*
 * Test helper: runs the stand-in host on a world folder and keeps every line it prints, so a test
 * drives the mod with host commands and reads back what the players were sent.
 */
package studio.zalvotia;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.Host;

public final class HostSession implements AutoCloseable {
    public final List<String> lines = new ArrayList<>();
    public final Host host;

    public HostSession(Path world) {
        host = new Host(world, lines::add);
    }

    /**
     * A world whose progress file has missions C01 to C(done) completed for Alex and the given
     * world flags, as a try pre-writes it.
     */
    public static Path withProgress(Path world, int done, String worldFlags) throws java.io.IOException {
        return withProgress(world, done, worldFlags, "");
    }

    /** The same, with more fields of Alex's record (a JSON fragment that starts with a comma). */
    public static Path withProgress(Path world, int done, String worldFlags, String alexMore) throws java.io.IOException {
        return withPlayers(world, worldFlags, player("Alex", done, alexMore));
    }

    /** A progress file holding these players' records, each made by player(), and the given world flags. */
    public static Path withPlayers(Path world, String worldFlags, String... players) throws java.io.IOException {
        java.nio.file.Files.createDirectories(world.resolve("cyber"));
        java.nio.file.Files.writeString(world.resolve("cyber/progress.json"), "{\"schemaVersion\":1,\"world\":" + worldFlags
                + ",\"players\":{" + String.join(",", players) + "}}");
        return world;
    }

    /** The record of the offline player name with missions C01 to C(done) completed and more fields (a fragment that starts with a comma). */
    public static String player(String name, int done, String more) {
        StringBuilder missions = new StringBuilder();
        for (int i = 1; i <= done; i++) {
            missions.append(i > 1 ? "," : "").append(String.format("\"C%02d\":{\"state\":\"COMPLETED\"}", i));
        }
        String uuid = java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString();
        return "\"" + uuid + "\":{\"receipts\":[\"welcomed\"],\"missions\":{" + missions + "}" + more + "}";
    }

    /** Alex right-clicks the block at x y z, then ten ticks pass. */
    public List<String> press(int x, int y, int z) {
        return run("use Alex " + x + " " + y + " " + z, "tick 10");
    }

    /** The text of the hologram tagged cyber_holo:tag, as the entities command prints it, or null. */
    public String hologram(String tag) {
        for (String l : run("entities")) {
            if (l.contains("cyber_holo:" + tag + "]")) return l.substring(l.indexOf(" text=\"") + 7, l.length() - 1);
        }
        return null;
    }

    /** Runs the commands and returns the lines they printed. */
    public List<String> run(String... commands) {
        int from = lines.size();
        for (String c : commands) host.run(c);
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    /** One top-level field of the last state the player got. */
    public JsonElement state(String player, String field) {
        String line = run("state " + player + " " + field).get(0);
        return JsonParser.parseString(line.substring(line.indexOf("] ") + 2));
    }

    /** The first printed line that starts with prefix, or null. */
    public static String find(List<String> lines, String prefix) {
        for (String l : lines) if (l.startsWith(prefix)) return l;
        return null;
    }

    @Override
    public void close() {
        host.stop();
    }
}
