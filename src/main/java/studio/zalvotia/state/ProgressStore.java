/*
 * Keeps the whole progress document as one in-memory JSON tree that the static accessors and
 * PlayerProgress views edit in place. register hooks the Fabric server lifecycle: start loads the
 * main file, then the backup, then a fresh tree; each tick end saves when markDirty was called,
 * unless a failed save set a cooldown; stopping forces a save; stopped resets the state for the
 * next server. Saving writes a temp file, copies the old main to the backup only if it still
 * parses, then moves the temp over the main. Read-only mode, set by load failures or a newer
 * schema, turns every save into a no-op.
 */
package studio.zalvotia.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.world.City;

/**
 * The durable source of truth for world progress.
 *
 * <p>Lives in {@code <save>/cyber/progress.json}. Loaded once at
 * SERVER_STARTED, mutated in memory, and saved when dirty (at most
 * once per tick) and always at SERVER_STOPPING. A schema version is
 * kept. A corrupt main file falls back to the backup, then to a fresh
 * read-only document with the bad files moved aside.</p>
 */
public final class ProgressStore {

	public static final int SCHEMA = 1;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/**
	 * Starts as a fresh tree so accessors work before load, while save refuses to write until
	 * loaded is set.
	 */
	private static JsonObject root = fresh();
	private static Path file;
	private static boolean dirty;
	private static boolean readOnly;
	/** Set once load() has run; cleared when the server stops. */
	private static boolean loaded;
	/**
	 * Tick countdown after a failed save; while it is above zero, pending saves wait.
	 */
	private static int retryCooldown;
	private static String loadNote = "";

	private ProgressStore() {}

	/** True when startup load failed in a way that must block writes. */
	public static boolean readOnly() { return readOnly; }

	/** True once load() has run for the current server. */
	public static boolean loaded() { return loaded; }

	/** Short diagnosis of the last load. */
	public static String loadNote() { return loadNote; }

	/**
	 * Fresh documents carry the current schema number, so parse accepts them when they are read
	 * back.
	 */
	private static JsonObject fresh() {
		JsonObject r = new JsonObject();
		r.addProperty("schemaVersion", SCHEMA);
		r.addProperty("contentVersion", City.CONTENT_VERSION);
		r.add("world", new JsonObject());
		r.add("players", new JsonObject());
		return r;
	}

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTED.register(ProgressStore::load);
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Decrement and save are exclusive per tick: with a cooldown of 1, that tick only
			// decrements to 0 and the save runs on the next tick.
			if (retryCooldown > 0) retryCooldown--;
			else if (dirty) save();
		});
		// Runs even when nothing is dirty, as a final write, still subject to the loaded and
		// read-only gates.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> save());
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// Clearing file and loaded makes any save before the next load return without writing.
			root = fresh();
			file = null;
			loaded = false;
			readOnly = false;
			dirty = false;
		});
	}

	// -- accessors --------------------------------------------------------

	/** The single world-scoped record. */
	public static JsonObject world() { return obj(root, "world"); }

	/** The per-player record, created on first touch. */
	public static PlayerProgress player(UUID uuid) {
		// Creates the player's entry on first touch without marking dirty; each call returns a new
		// view over the same object.
		return new PlayerProgress(obj(obj(root, "players"), uuid.toString()));
	}

	public static void markDirty() { dirty = true; }

	static JsonObject obj(JsonObject parent, String key) {
		// A non-object value under the key is replaced by an empty object, so its old content is
		// lost.
		if (!parent.has(key) || !parent.get(key).isJsonObject()) parent.add(key, new JsonObject());
		return parent.getAsJsonObject(key);
	}

	// -- load / save ------------------------------------------------------

	private static JsonObject parse(Path p) throws IOException {
		// Malformed JSON or a non-object top level throws runtime exceptions rather than
		// IOException, which is why callers catch Exception.
		JsonObject o = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
		// A document without schemaVersion counts as unreadable, which also guarantees load later
		// finds the key it reads.
		if (!o.has("schemaVersion")) throw new IOException("schemaVersion missing");
		return o;
	}

	public static void load(MinecraftServer server) {
		file = server.getWorldPath(LevelResource.ROOT).resolve(ZalvoTia.NS).resolve("progress.json");
		Path bak = file.resolveSibling("progress.json.bak");

		// These statics outlive a single server, so each load resets them before choosing a
		// source.
		readOnly = false;
		dirty = false;
		loadNote = "";
		try {
			Files.createDirectories(file.getParent());
			// Only when both files are absent is a fresh start normal; if just the backup exists,
			// the main parse fails and the backup is used.
			if (!Files.exists(file) && !Files.exists(bak)) {
				root = fresh();
				loadNote = "fresh";
				dirty = true; // write the skeleton on first save
			} else {
				JsonObject loaded = null;
				try {
					loaded = parse(file);
					loadNote = "main";
				} catch (Exception e) {
					ZalvoTia.LOG.warn("AMPERE CITY progress main file unreadable: {}", String.valueOf(e));
					try {
						loaded = parse(bak);
						loadNote = "backup";
					} catch (Exception e2) {
						ZalvoTia.LOG.error("AMPERE CITY progress backup unreadable too: {}", String.valueOf(e2));
						// Move the bad files aside and start fresh, read-only
						long stamp = Instant.now().toEpochMilli();
						// Both moved files share one timestamp so the pair can be matched; if
						// either move throws, the outer catch reports io-error instead of corrupt.
						if (Files.exists(file)) Files.move(file, file.resolveSibling("progress.corrupt-" + stamp + ".json"));
						if (Files.exists(bak)) Files.move(bak, file.resolveSibling("progress.corrupt-" + stamp + ".bak.json"));
						root = fresh();
						// Read-only here means progress made during this session is never written,
						// leaving the moved files for inspection.
						readOnly = true;
						loadNote = "corrupt";
					}
				}
				if (loaded != null) {
					root = loaded;
					// A tree with an equal or older schema number replaces root as-is, with no
					// conversion step.
					if (root.get("schemaVersion").getAsInt() > SCHEMA) {
						// from a newer build: never write this file
						readOnly = true;
						loadNote = "newer-schema";
					}
				}
			}
		} catch (IOException e) {
			ZalvoTia.LOG.error("AMPERE CITY progress folder unavailable", e);
			readOnly = true;
			loadNote = "io-error";
		}
		// Set even after a failed load, so save's gate then rests on readOnly alone.
		loaded = true;
		ZalvoTia.LOG.info("AMPERE CITY progress loaded ({}) from {} readOnly={}", loadNote, file, readOnly);
	}

	public static synchronized void save() {
		// Dirty is cleared first, so marks made during the write trigger another save; when the
		// gate blocks the write, the pending changes stay unsaved and are not marked dirty again.
		dirty = false;
		if (file == null || readOnly || !loaded) return;
		// The timestamp is stored in the live root as well as in the written file.
		root.addProperty("savedAt", Instant.now().toString());
		byte[] bytes = (GSON.toJson(root) + "\n").getBytes(StandardCharsets.UTF_8);
		Path tmp = file.resolveSibling("progress.json.tmp");
		Path bak = file.resolveSibling("progress.json.bak");
		try {
			// CREATE with TRUNCATE_EXISTING overwrites any stale temp file left by an earlier
			// failed save.
			try (FileChannel ch = FileChannel.open(tmp,
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
				ch.write(ByteBuffer.wrap(bytes));
				// Forcing the temp file to disk before the rename means the main file is only
				// replaced by fully written data.
				ch.force(true); // data hits disk before we commit to it
			}
			// Rotate: the current good main becomes the backup.
			if (Files.exists(file)) {
				try {
					// Checks that the current main still parses before it may become the backup.
					parse(file);
					Files.copy(file, bak, StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception ignored) {
					// A corrupt main must never overwrite a good backup.
				}
			}
			try {
				// An atomic rename means readers see either the old or the new main file;
				// filesystems that reject ATOMIC_MOVE throw an IOException and fall back to a
				// plain replace.
				Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// Disk full and friends: log loudly and retry later, never crash
			// the server.
			ZalvoTia.LOG.error("AMPERE CITY progress save failed; retrying in 5 seconds", e);
			// Restoring dirty makes the tick handler retry; 100 ticks at the server's usual 20
			// ticks per second is the five seconds in the log message.
			dirty = true;
			retryCooldown = 100;
		}
	}
}
