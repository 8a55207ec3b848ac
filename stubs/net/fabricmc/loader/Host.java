/*
 * Stand-in host: plays Fabric Loader and the game's server in one process. It reads
 * fabric.mod.json from the classpath and runs the mod's entrypoints once, starts a server on a
 * world folder, fires the lifecycle events, then runs commands one a line (from standard input
 * when started from main) and prints what the mod sends back, one line each.
 */
package net.fabricmc.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import studio.zalvotia.net.CyberNetwork;

public final class Host {
    /** Where a joining player appears: the world's spawn point, as the city map sets it. */
    public static final double SPAWN_X = 0.5, SPAWN_Y = 64, SPAWN_Z = 8.5;
    private static boolean modLoaded;

    private final Consumer<String> out;
    private final MinecraftServer server;
    private final Map<String, String> lastState = new HashMap<>();
    /** Where each player who left stood, kept as the game keeps player data. */
    private final Map<String, double[]> leftAt = new HashMap<>();
    private boolean stopped;

    /** Loads the mod (once per process) and starts a server on world. */
    public Host(Path world, Consumer<String> out) {
        this.out = out;
        loadMod();
        server = new MinecraftServer(world, out);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
    }

    public MinecraftServer server() { return server; }

    /** Runs the entrypoints fabric.mod.json names: main, then client when its classes are built. */
    private static synchronized void loadMod() {
        if (modLoaded) return;
        modLoaded = true;
        try (Reader r = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject entry = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
            for (JsonElement main : entry.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
            }
            for (JsonElement client : entry.getAsJsonArray("client")) {
                Class<?> type;
                try {
                    type = Class.forName(client.getAsString());
                } catch (ClassNotFoundException notBuilt) {
                    continue;
                }
                ((ClientModInitializer) type.getConstructor().newInstance()).onInitializeClient();
            }
        } catch (Exception e) {
            throw new IllegalStateException("mod failed to load", e);
        }
    }

    public ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** Runs one command line. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "", "#" -> { }
            case "join" -> join(a[1]);
            case "leave" -> leave(player(a[1]));
            case "tp" -> {
                ServerPlayer p = player(a[1]);
                float yaw = a.length > 5 ? Float.parseFloat(a[5]) : p.getYRot();
                float pitch = a.length > 6 ? Float.parseFloat(a[6]) : p.getXRot();
                p.teleportTo(server.overworld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), Set.of(), yaw, pitch, false);
            }
            case "tick" -> {
                for (int i = Integer.parseInt(a.length > 1 ? a[1] : "1"); i > 0; i--) server.tick();
            }
            case "act" -> {
                ServerPlayer p = player(a[1]);
                ServerPlayNetworking.receive(p, new CyberNetwork.Action(Integer.parseInt(a[2]), Integer.parseInt(a[3]), rev(a[1])));
            }
            case "state" -> {
                String json = lastState.get(a[1]);
                if (json != null && a.length > 2) json = String.valueOf(JsonParser.parseString(json).getAsJsonObject().get(a[2]));
                out.accept("[state " + a[1] + "] " + json);
            }
            case "stop" -> stop();
            default -> out.accept("Unknown host command: " + line.trim());
        }
    }

    private void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(server, server.overworld(), name, uuid);
        double[] at = leftAt.getOrDefault(name, new double[] {SPAWN_X, SPAWN_Y, SPAWN_Z, 180, 0});
        p.snapTo(at[0], at[1], at[2], (float) at[3], (float) at[4]);
        p.connection.client = payload -> {
            if (payload instanceof CyberNetwork.State s) {
                lastState.put(name, s.json());
                JsonObject o = JsonParser.parseString(s.json()).getAsJsonObject();
                out.accept("[state " + name + "] rev=" + o.get("rev") + " open=" + o.get("open"));
            }
        };
        server.getPlayerList().getPlayers().add(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, payload -> ServerPlayNetworking.send(p, payload), server);
    }

    private void leave(ServerPlayer p) {
        p.disconnect();
        leftAt.put(p.getScoreboardName(), new double[] {p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()});
        server.getPlayerList().getPlayers().remove(p);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, server);
    }

    /** The rev of the last state the player got (0 before any). */
    private int rev(String name) {
        String json = lastState.get(name);
        return json == null ? 0 : JsonParser.parseString(json).getAsJsonObject().get("rev").getAsInt();
    }

    /** Stops the server: the stopping event, every player leaves, the stopped event. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers().toArray(new ServerPlayer[0])) leave(p);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
    }

    /** Starts on the world folder given (else run/world) and runs standard input; stops at its end. */
    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Host host = new Host(Path.of(args.length > 0 ? args[0] : "run/world"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.stopped && (line = in.readLine()) != null; ) {
            try {
                host.run(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        host.stop();
    }
}
