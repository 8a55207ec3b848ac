/*
 * Wraps one player's JSON record from ProgressStore and reads and writes it in place, so every
 * setter changes the shared document directly and then calls ProgressStore.markDirty so a later
 * tick's save persists it. Per-mission data lives under a "missions" object keyed by mission id.
 * Receipts, discoveries, shards and modules are string arrays at the top of the record, and bike,
 * gear, plot and prefs are sub-objects. Missing or wrongly typed containers are created on first
 * access, and the static str, num and bool helpers return a default instead of failing on absent
 * or malformed values.
 */
package studio.zalvotia.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import studio.zalvotia.world.City;

/** Live view over a player's progress record in the shared store. */
public final class PlayerProgress {

	/**
	 * The player's object inside the store's root tree, held by reference, so edits through any
	 * view of the same player land in the same document.
	 */
	private final JsonObject o;

	public enum MissionState { UNAVAILABLE, AVAILABLE, ACTIVE, TESTING, COMPLETED }

	/**
	 * Package-private, so only code in this package, such as ProgressStore.player, can create
	 * views.
	 */
	PlayerProgress(JsonObject o) { this.o = o; }

	public JsonObject raw() { return o; }

	// -- missions ---------------------------------------------------------

	private JsonObject mission(String id) {
		// Both levels go through ProgressStore.obj, so merely reading a mission that never existed
		// adds an empty "missions" entry and mission object to the document, without marking it
		// dirty.
		return ProgressStore.obj(ProgressStore.obj(o, "missions"), id);
	}

	public boolean completed(String id) { return "COMPLETED".equals(str(mission(id), "state", "")); }

	/**
	 * Any stored state counts, including ACTIVE and COMPLETED; reading a mission creates its
	 * object but never a "state" key.
	 */
	public boolean started(String id) { return mission(id).has("state"); }

	public void setActive(String id) {
		JsonObject m = mission(id);
		// Completion is final: a completed mission is never moved back to ACTIVE.
		if (completed(id)) return;
		// Marks dirty only when the state actually changes, so repeated calls do not force a save
		// each tick.
		if (!"ACTIVE".equals(str(m, "state", ""))) {
			m.addProperty("state", "ACTIVE");
			ProgressStore.markDirty();
		}
	}

	public void complete(String id) {
		JsonObject m = mission(id);
		// A second call keeps the first completedAt timestamp.
		if (completed(id)) return;
		m.addProperty("state", "COMPLETED");
		m.addProperty("completedAt", Instant.now().toString());
		ProgressStore.markDirty();
	}

	public int attempts(String id) { return num(mission(id), "attempts", 0); }

	public void addAttempt(String id) {
		JsonObject m = mission(id);
		// A missing or unreadable count reads as 0, so the first call stores 1.
		m.addProperty("attempts", num(m, "attempts", 0) + 1);
		ProgressStore.markDirty();
	}

	public String trace(String id) { return str(mission(id), "trace", ""); }

	public void setTrace(String id, String trace) {
		mission(id).addProperty("trace", trace);
		ProgressStore.markDirty();
	}

	/**
	 * Shares the mission object with "state", "attempts", "hints" and "trace", so passing one of
	 * those keys reads or overwrites the same value the dedicated accessors use.
	 */
	public int missionNum(String id, String key, int def) { return num(mission(id), key, def); }

	public void setMissionNum(String id, String key, int value) {
		mission(id).addProperty(key, value);
		ProgressStore.markDirty();
	}

	// -- hints ------------------------------------------------------------

	public int hints(String id) { return num(mission(id), "hints", 0); }

	public void setHints(String id, int n) {
		mission(id).addProperty("hints", n);
		ProgressStore.markDirty();
	}

	// -- receipts ---------------------------------------------------------

	/** Grants a receipt; false if it was already present. */
	public boolean grant(String receipt) {
		JsonArray a = arr("receipts");
		// Linear scan that rejects duplicates, so the array behaves as an insertion-ordered set.
		for (JsonElement e : a) if (e.getAsString().equals(receipt)) return false;
		a.add(receipt);
		ProgressStore.markDirty();
		return true;
	}

	public boolean has(String receipt) {
		for (JsonElement e : arr("receipts")) if (e.getAsString().equals(receipt)) return true;
		return false;
	}

	// -- discoveries ------------------------------------------------------

	public boolean discovered(String name) {
		for (JsonElement e : arr("discoveries")) if (e.getAsString().equals(name)) return true;
		return false;
	}

	public boolean discover(String name) {
		if (discovered(name)) return false;
		arr("discoveries").add(name);
		ProgressStore.markDirty();
		return true;
	}

	/**
	 * Counts raw array entries, including any added to the array other than through discover.
	 */
	public int discoveryCount() { return arr("discoveries").size(); }

	// -- shards -----------------------------------------------------------

	public boolean hasShard(String shardId) {
		// The primitive check skips nested objects or arrays instead of failing on them.
		for (JsonElement e : arr("shards"))
			if (e.isJsonPrimitive() && e.getAsString().equals(shardId)) return true;
		return false;
	}

	/** Adds a shard; false if already collected. */
	public boolean collectShard(String shardId) {
		if (hasShard(shardId)) return false;
		arr("shards").add(shardId);
		ProgressStore.markDirty();
		return true;
	}

	/** Distinct collected shard ids. */
	public int shardCount() {
		// Counts only distinct ids that City.isShardId accepts; for example ["a", "a", "x"] where
		// only "a" is accepted gives 1.
		Set<String> s = new HashSet<>();
		for (JsonElement e : arr("shards"))
			if (e.isJsonPrimitive() && City.isShardId(e.getAsString())) s.add(e.getAsString());
		return s.size();
	}

	// -- modules ----------------------------------------------------------

	public boolean module(String id) {
		for (JsonElement e : arr("modules")) if (e.getAsString().equals(id)) return true;
		return false;
	}

	public boolean unlockModule(String id) {
		if (module(id)) return false;
		arr("modules").add(id);
		ProgressStore.markDirty();
		return true;
	}

	// -- bike / gear / plot / prefs --------------------------------------

	public JsonObject bike() { return ProgressStore.obj(o, "bike"); }

	public boolean bikeOwned() { return bool(bike(), "owned", false); }

	public String bikeColour() { return str(bike(), "colour", ""); }

	public void setBikeColour(String c) { bike().addProperty("colour", c); ProgressStore.markDirty(); }

	public String bikeVariant() { return str(bike(), "variant", ""); }

	public void setBikeVariant(String v) { bike().addProperty("variant", v); ProgressStore.markDirty(); }

	public JsonObject gear() { return ProgressStore.obj(o, "gear"); }

	public String gearSelected() { return str(gear(), "selected", ""); }

	public void setGearSelected(String s) { gear().addProperty("selected", s); ProgressStore.markDirty(); }

	/**
	 * plot and prefs return the live objects; callers that edit them directly must call
	 * ProgressStore.markDirty themselves.
	 */
	public JsonObject plot() { return ProgressStore.obj(o, "plot"); }

	public JsonObject prefs() { return ProgressStore.obj(o, "prefs"); }

	public boolean pref(String key, boolean def) { return bool(prefs(), key, def); }

	public void setPref(String key, boolean value) { prefs().addProperty(key, value); ProgressStore.markDirty(); }

	// -- helpers ----------------------------------------------------------

	private JsonArray arr(String key) {
		// A non-array value under the key is replaced by an empty array, so its old content is
		// lost.
		if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
		return o.getAsJsonArray(key);
	}

	public static String str(JsonObject m, String key, String def) {
		// Any primitive is accepted, so a stored number or boolean comes back as its text; a JSON
		// null or an object gives the default.
		return m.has(key) && m.get(key).isJsonPrimitive() ? m.get(key).getAsString() : def;
	}

	public static int num(JsonObject m, String key, int def) {
		try {
			// Catching Exception covers non-numeric strings, nulls, objects and arrays, which Gson
			// rejects with runtime exceptions; for example "abc" gives def.
			return m.has(key) ? m.get(key).getAsInt() : def;
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean bool(JsonObject m, String key, boolean def) {
		try {
			// Gson parses a string primitive with Boolean.parseBoolean, so "yes" or the number 1
			// reads as false rather than the default.
			return m.has(key) ? m.get(key).getAsBoolean() : def;
		} catch (Exception e) {
			return def;
		}
	}
}
