/*
 * Holds the latest state document the server sends as JSON and gives the rest of the client reads
 * of it that never return null. Each update replaces the whole document, latches a one-shot
 * request to open a menu tab, and stamps the time the objective title changed. It then passes the
 * document on to RewardHud and to any open CyberScreen. clear resets this on disconnect, after
 * which has reports false until the next update.
 */
package studio.zalvotia.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

/** Client-side mirror of the server's Cyber state, stored as parsed JSON. */
public final class ClientState {
    private ClientState() {}

    /**
     * An empty object means no state has arrived yet, which is what has() tests.
     */
    private static JsonObject data = new JsonObject();
    /**
     * -1 means no pending request. Only non-negative "open" values overwrite it, so a later update
     * without "open" leaves a pending request in place.
     */
    private static int openRequest = -1;
    private static String lastObjective = "";
    private static long objectiveChanged = 0;

    static void update(String json) {
        // If the text is not valid JSON or its root is not an object, the parse throws before
        // assignment and the previous document stays.
        data = JsonParser.parseString(json).getAsJsonObject();
        int open = intOf(data, "open", -1);
        if (open >= 0) openRequest = open;
        String title = string(objectOf("objective"), "title", "");
        // Example: titles "A" then "A" leave the timestamp alone, while "A" then "B" reset it;
        // ObjectiveHud uses it to draw the bar brighter for a while.
        if (!title.equals(lastObjective)) {
            lastObjective = title;
            objectiveChanged = System.currentTimeMillis();
        }
        RewardHud.update(data);
        if (Minecraft.getInstance().gui.screen() instanceof CyberScreen cs) cs.refresh();
    }

    static void clear() {
        data = new JsonObject();
        openRequest = -1;
        lastObjective = "";
        RewardHud.clear();
    }

    /**
     * Read-and-reset: the first caller after an update gets the tab index, and every later call
     * gets -1 until another "open" arrives.
     */
    static int takeOpenRequest() {
        int r = openRequest;
        openRequest = -1;
        return r;
    }

    static long objectiveChangedAt() {
        return objectiveChanged;
    }

    static boolean has() {
        return data.size() > 0;
    }

    static boolean ready() {
        return boolOf(data, "ready", false);
    }

    static int rev() {
        return intOf(data, "rev", 0);
    }

    static JsonObject root() {
        return data;
    }

    static JsonObject objectOf(String key) {
        // Returns a fresh empty object when the key is missing or not an object, so callers can
        // chain reads without null checks. Writes to that fallback are not kept.
        return data.has(key) && data.get(key).isJsonObject() ? data.getAsJsonObject(key) : new JsonObject();
    }

    static JsonArray arrayOf(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static JsonArray arrayOf(String key) {
        return arrayOf(data, key);
    }

    static String string(JsonObject o, String key, String def) {
        // Objects, arrays and JSON null yield def instead of throwing.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    static int intOf(JsonObject o, String key, int def) {
        try {
            // getAsInt throws on values it cannot convert, such as the string "abc" or an array.
            // The catch turns that into def, so bad data never breaks rendering.
            return o.has(key) ? o.get(key).getAsInt() : def;
        } catch (Exception e) {
            return def;
        }
    }

    static boolean boolOf(JsonObject o, String key, boolean def) {
        try {
            return o.has(key) ? o.get(key).getAsBoolean() : def;
        } catch (Exception e) {
            return def;
        }
    }

    static String string(String key, String def) {
        return string(data, key, def);
    }

    static boolean boolOf(String key, boolean def) {
        return boolOf(data, key, def);
    }

    static int intOf(String key, int def) {
        return intOf(data, key, def);
    }

}
