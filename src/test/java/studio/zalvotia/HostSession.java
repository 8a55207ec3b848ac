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

final class HostSession implements AutoCloseable {
    final List<String> lines = new ArrayList<>();
    final Host host;

    HostSession(Path world) {
        host = new Host(world, lines::add);
    }

    /** Runs the commands and returns the lines they printed. */
    List<String> run(String... commands) {
        int from = lines.size();
        for (String c : commands) host.run(c);
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    /** One top-level field of the last state the player got. */
    JsonElement state(String player, String field) {
        String line = run("state " + player + " " + field).get(0);
        return JsonParser.parseString(line.substring(line.indexOf("] ") + 2));
    }

    /** The first printed line that starts with prefix, or null. */
    static String find(List<String> lines, String prefix) {
        for (String l : lines) if (l.startsWith(prefix)) return l;
        return null;
    }

    @Override
    public void close() {
        host.stop();
    }
}
