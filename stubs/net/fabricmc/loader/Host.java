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
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.net.CyberNetwork;

public final class Host {
    /** Where a joining player appears: the world's spawn point, as the city map sets it. */
    public static final double SPAWN_X = 0.5, SPAWN_Y = 64, SPAWN_Z = 8.5;
    private static boolean modLoaded;

    private final Consumer<String> out;
    private final MinecraftServer server;
    private final Map<String, String> lastState = new HashMap<>();
    /** Each player who left, kept as the game keeps player data: where they stood and their game mode. */
    private final Map<String, ServerPlayer> left = new HashMap<>();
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
        // The game's bootstrap registers the vanilla blocks and items before any mod.
        Objects.requireNonNull(Blocks.AIR);
        Objects.requireNonNull(Items.AIR);
        try (Reader r = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject entry = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
            for (JsonElement main : entry.getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
            }
            // Main and client entrypoints both run in this one process, and a client entrypoint
            // whose class is not on the classpath is skipped. Fabric Loader instead runs client
            // entrypoints only on a client and fails on a class it cannot find.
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
                // Each server tick is followed by exactly one client end tick, so client and
                // server stay in lockstep. The game runs the two loops on their own.
                for (int i = Integer.parseInt(a.length > 1 ? a[1] : "1"); i > 0; i--) {
                    server.tick();
                    ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance());
                }
            }
            case "key" -> key(a[1]);
            case "click" -> click(line.trim().substring(6));
            case "screen" -> {
                Screen screen = Minecraft.getInstance().gui.screen();
                if (screen == null) out.accept("[screen] none");
                else for (GuiGraphicsExtractor.Text t : frame(screen)) out.accept("[screen] " + t.text());
            }
            case "render" -> {
                for (Entity e : Minecraft.getInstance().level.entitiesForRendering()) {
                    EntityRendererProvider<Entity> provider = EntityRendererRegistry.get((net.minecraft.world.entity.EntityType<Entity>) e.getType());
                    if (provider != null) render(provider.create(new EntityRendererProvider.Context()), e);
                }
            }
            case "particles" -> {
                for (ClientLevel.Particle p : Minecraft.getInstance().level.particles) {
                    out.accept(String.format(java.util.Locale.ROOT, "[particle] %s %.2f %.2f %.2f", p.kind(), p.at().x, p.at().y, p.at().z));
                }
                Minecraft.getInstance().level.particles.clear();
            }
            case "hud" -> {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
                HudElementRegistry.extractAll(g, DeltaTracker.ZERO);
                for (GuiGraphicsExtractor.Text t : sorted(g)) out.accept("[hud] " + t.text());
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
            case "set" -> server.overworld().setBlock(pos(a, 1), parseBlock(a[4]), Block.UPDATE_ALL);
            case "fill" -> {
                BlockPos from = pos(a, 1), to = pos(a, 4);
                BlockState state = parseBlock(a[7]);
                for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++)
                    for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++)
                        for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++)
                            server.overworld().setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL);
            }
            case "block" -> out.accept("[block " + a[1] + " " + a[2] + " " + a[3] + "] " + server.overworld().getBlockState(pos(a, 1)));
            case "use" -> use(player(a[1]), pos(a, 2));
            case "entities" -> entities(a);
            case "break" -> breakBlock(player(a[1]), pos(a, 2));
            case "hold" -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a[2]));
                if (item == null) throw new IllegalArgumentException("unknown item " + a[2]);
                ServerPlayer p = player(a[1]);
                p.getInventory().setItem(p.getInventory().selected, new ItemStack(item, a.length > 3 ? Integer.parseInt(a[3]) : 1));
            }
            // Only UseItemCallback fires. The game goes on to the item's own use when the callback
            // passes, but nothing runs after a PASS here.
            case "useitem" -> UseItemCallback.EVENT.invoker().interact(player(a[1]), server.overworld(), InteractionHand.MAIN_HAND);
            case "inv" -> {
                ServerPlayer p = player(a[1]);
                StringBuilder inv = new StringBuilder("[inv " + a[1] + "] head=" + p.getItemBySlot(EquipmentSlot.HEAD));
                for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                    if (!p.getInventory().getItem(i).isEmpty()) inv.append(" ").append(i).append('=').append(p.getInventory().getItem(i));
                }
                out.accept(inv.toString());
            }
            case "mode" -> player(a[1]).setGameMode(GameType.valueOf(a[2].toUpperCase(java.util.Locale.ROOT)));
            case "die" -> {
                ServerPlayer p = player(a[1]);
                // Death here sets health to zero and fires only AFTER_DEATH. Fabric's ALLOW_DEATH
                // is never asked, nothing drops, and the player stays in the player list until
                // respawn replaces them.
                p.setHealth(0);
                ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(p, new DamageSource("generic"));
            }
            case "respawn" -> respawn(player(a[1]), a);
            case "look" -> {
                ServerPlayer p = player(a[1]);
                p.setYRot(Float.parseFloat(a[2]));
                p.setXRot(Float.parseFloat(a[3]));
            }
            case "mount" -> mount(player(a[1]));
            case "input" -> {
                Set<String> keys = new java.util.HashSet<>(java.util.List.of(a));
                ServerPlayer p = player(a[1]);
                p.setLastClientInput(new Input(keys.contains("forward"), keys.contains("back"), keys.contains("left"),
                        keys.contains("right"), keys.contains("jump"), keys.contains("shift"), false));
                p.setShiftKeyDown(keys.contains("shift"));
                // A rider holding shift gets off, as the game does on the rider's tick.
                if (keys.contains("shift") && p.isPassenger()) p.stopRiding();
            }
            case "stop" -> stop();
            default -> out.accept("Unknown host command: " + line.trim());
        }
    }

    private static BlockPos pos(String[] a, int at) {
        return new BlockPos(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    /** A registered block id with optional properties, e.g. minecraft:lever[powered=true]. */
    static BlockState parseBlock(String text) {
        int open = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(open < 0 ? text : text.substring(0, open)));
        if (block == null) throw new IllegalArgumentException("unknown block " + text);
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            for (String kv : text.substring(open + 1, text.length() - 1).split(",")) {
                String[] pair = kv.split("=");
                state = withValue(state, block.getStateDefinition().getProperties().stream()
                        .filter(p -> p.getName().equals(pair[0])).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no property " + pair[0] + " on " + text)), pair[1]);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        T v = property.parse(value);
        if (v == null) throw new IllegalArgumentException("bad value " + value + " for " + property);
        return state.setValue(property, v);
    }

    /** A main-hand right-click on the face the line from the eyes to the block's centre enters by: the use-block callbacks, then on PASS the vanilla action. */
    private void use(ServerPlayer p, BlockPos pos) {
        // The hit location is always the block's centre and reach is never checked. The game uses
        // the point where the look ray lands and rejects uses beyond reach. Here the face is only
        // the side the eye-to-centre line enters by.
        Vec3 eye = p.getEyePosition(), centre = pos.getCenter();
        Direction face = Direction.UP;
        double entry = -1;
        double[] e = {eye.x, eye.y, eye.z}, c = {centre.x, centre.y, centre.z};
        int[] lo = {pos.getX(), pos.getY(), pos.getZ()};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        for (int i = 0; i < 3; i++) {
            double plane = e[i] < lo[i] ? lo[i] : e[i] > lo[i] + 1 ? lo[i] + 1 : Double.NaN;
            if (Double.isNaN(plane)) continue;
            double t = (plane - e[i]) / (c[i] - e[i]);
            if (t > entry) {
                entry = t;
                face = faces[i][e[i] < lo[i] ? 0 : 1];
            }
        }
        BlockHitResult hit = new BlockHitResult(centre, face, pos, false);
        ServerLevel level = p.level();
        if (UseBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, hit) != InteractionResult.PASS) return;
        BlockState state = level.getBlockState(pos);
        ItemStack held = p.getItemInHand(InteractionHand.MAIN_HAND);
        // Shift is not looked at, so a sneaking player holding an item still presses buttons and
        // pulls levers. In the game, sneaking with an item in hand skips the block's own use.
        if (state.getBlock() instanceof ButtonBlock button) {
            if (!state.getValue(ButtonBlock.POWERED)) button.press(state, level, pos, p);
        } else if (state.getBlock() instanceof LeverBlock lever) {
            lever.pull(state, level, pos, p);
        } else if (held.getItem() instanceof BlockItem item) {
            // Placement skips the game's survival and entity-collision checks and the item's own
            // place logic. Only the count is taken, and not in creative mode.
            BlockPos cell = state.canBeReplaced() ? pos : pos.relative(face);
            if (!level.getBlockState(cell).canBeReplaced()) return;
            level.setBlock(cell, item.getBlock().getStateForPlacement(new BlockPlaceContext(p, hit)), Block.UPDATE_ALL);
            if (!p.isCreative()) held.setCount(held.getCount() - 1);
        }
    }

    /** A player breaks a block: the attack-block and break callbacks, then the block goes if both allow. */
    private void breakBlock(ServerPlayer p, BlockPos pos) {
        ServerLevel level = p.level();
        // The block goes at once whatever its hardness or the player's game mode, with no drops
        // and no PlayerBlockBreakEvents.AFTER, unlike the game. BEFORE is always given a null
        // block entity.
        if (AttackBlockCallback.EVENT.invoker().interact(p, level, InteractionHand.MAIN_HAND, pos, Direction.UP) != InteractionResult.PASS) return;
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, p, pos, level.getBlockState(pos), null)) return;
        level.removeBlock(pos, false);
    }

    /** Right-clicks the nearest other entity within reach: the use-entity callbacks, then on PASS the entity's own interaction. */
    private void mount(ServerPlayer p) {
        Entity target = null;
        // The target is the nearest pickable entity in a box grown 4.5 blocks around the player,
        // not the entity under the crosshair as in the game.
        for (Entity e : server.overworld().getEntities(p, p.getBoundingBox().inflate(4.5), e -> e.isPickable())) {
            if (target == null || e.distanceToSqr(p) < target.distanceToSqr(p)) target = e;
        }
        if (target == null) return;
        EntityHitResult hit = new EntityHitResult(target);
        if (UseEntityCallback.EVENT.invoker().interact(p, p.level(), InteractionHand.MAIN_HAND, target, hit) == InteractionResult.PASS) {
            target.interact(p, InteractionHand.MAIN_HAND, hit.getLocation());
        }
    }

    /** A dead player comes back as a new player object at the respawn point (x y z when given, else the world spawn). */
    private void respawn(ServerPlayer old, String[] a) {
        // Fabric's COPY_FROM is not fired. Only the name, UUID, client connection and game mode
        // carry over to the new player, so the inventory starts empty, and AFTER_RESPAWN always
        // gets alive as false.
        ServerPlayer p = new ServerPlayer(server, server.overworld(), old.getScoreboardName(), old.getUUID());
        p.snapTo(a.length > 4 ? Double.parseDouble(a[2]) : SPAWN_X, a.length > 4 ? Double.parseDouble(a[3]) : SPAWN_Y,
                a.length > 4 ? Double.parseDouble(a[4]) : SPAWN_Z, 180F, 0F);
        p.connection.client = old.connection.client;
        p.setGameMode(old.gameMode());
        java.util.List<ServerPlayer> players = server.getPlayerList().getPlayers();
        players.set(players.indexOf(old), p);
        old.remove(Entity.RemovalReason.KILLED);
        if (Minecraft.getInstance().player != null && Minecraft.getInstance().player.is(old)) {
            Minecraft.getInstance().player = new LocalPlayer(p);
            ClientPlayNetworking.connect(p);
        }
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, p, false);
    }

    /** Lists the entities (within r of x y z when given): type, position, tags, and a display's text or item. */
    private void entities(String[] a) {
        Vec3 c = a.length > 4 ? new Vec3(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])) : null;
        double r = a.length > 4 ? Double.parseDouble(a[4]) : 0;
        for (Entity e : server.overworld().getAllEntities()) {
            if (c != null && e.position().distanceTo(c) > r) continue;
            String what = e instanceof Display.TextDisplay t ? " text=\"" + t.getText().getString().replace("\n", "\\n") + "\""
                    : e instanceof Display.ItemDisplay i ? " item=" + i.getItemStack().get(DataComponents.ITEM_MODEL) : "";
            out.accept(String.format(java.util.Locale.ROOT, "[entity] %s (%.2f, %.2f, %.2f) tags=%s%s",
                    e.getType(), e.getX(), e.getY(), e.getZ(), new java.util.TreeSet<>(e.entityTags()), what));
        }
    }

    /** A key on the client: menu (the M key), esc, space, or 1 to 7; an open screen gets it, else the key mapping. */
    private void key(String which) {
        Screen screen = Minecraft.getInstance().gui.screen();
        // Only the first registered mapping is checked, so with no screen open a key bound to any
        // later mapping does nothing. The game matches the key against every mapping.
        KeyMapping menu = KeyMappingHelper.mappings().get(0);
        int code = which.equals("menu") ? 'M' : which.equals("esc") ? KeyEvent.ESCAPE : which.equals("space") ? ' ' : '0' + Integer.parseInt(which);
        if (screen != null) screen.keyPressed(new KeyEvent(code, 0, 0));
        else if (menu.getKey() == code) menu.click();
    }

    /** One frame of an entity, as the game draws it: its render state is made, extracted and submitted; each item model submitted prints. */
    private <S extends EntityRenderState> void render(EntityRenderer<Entity, S> renderer, Entity e) {
        S state = renderer.createRenderState();
        renderer.extractRenderState(e, state, 0F);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        renderer.submit(state, new com.mojang.blaze3d.vertex.PoseStack(), collector, null);
        for (Identifier model : collector.items) {
            out.accept(String.format(java.util.Locale.ROOT, "[render] %s %.2f %.2f %.2f %s", e.getType(), state.x, state.y, state.z, model));
        }
    }

    /** The texts of one frame of the screen, top to bottom. */
    private static java.util.List<GuiGraphicsExtractor.Text> frame(Screen screen) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(g, -1, -1, 0F);
        return sorted(g);
    }

    /** What was drawn into g, top to bottom and left to right. */
    private static java.util.List<GuiGraphicsExtractor.Text> sorted(GuiGraphicsExtractor g) {
        g.texts.sort(java.util.Comparator.comparingInt(GuiGraphicsExtractor.Text::y).thenComparingInt(GuiGraphicsExtractor.Text::x));
        return g.texts;
    }

    /** Presses the button whose drawn label is text; a disabled one prints its tooltip instead. */
    private void click(String text) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen == null) throw new IllegalStateException("no screen open");
        for (GuiGraphicsExtractor.Text t : frame(screen)) {
            if (!t.text().equals(text)) continue;
            for (Button b : screen.widgets()) {
                if (!b.contains(t.x(), t.y())) continue;
                if (b.active) b.onPress();
                else out.accept("[tooltip] " + (b.getTooltip() == null ? "" : b.getTooltip().message().getString()));
                return;
            }
        }
        throw new IllegalArgumentException("no button labelled " + text);
    }

    private void join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer p = new ServerPlayer(server, server.overworld(), name, uuid);
        // A returning player gets back position, rotation and game mode only from the in-memory
        // left map, so these are lost when the process ends. Inventory and health start fresh. The
        // game saves player data in the world folder.
        ServerPlayer before = left.get(name);
        if (before == null) p.snapTo(SPAWN_X, SPAWN_Y, SPAWN_Z, 180F, 0F);
        else {
            p.snapTo(before.getX(), before.getY(), before.getZ(), before.getYRot(), before.getXRot());
            p.setGameMode(before.gameMode());
        }
        // The first player to join plays on this process's client.
        boolean client = Minecraft.getInstance().player == null;
        if (client) {
            Minecraft.getInstance().player = new LocalPlayer(p);
            Minecraft.getInstance().level = new ClientLevel(server.overworld());
            ClientPlayNetworking.connect(p);
        }
        p.connection.client = payload -> {
            if (payload instanceof CyberNetwork.State s) {
                lastState.put(name, s.json());
                JsonObject o = JsonParser.parseString(s.json()).getAsJsonObject();
                out.accept("[state " + name + "] rev=" + o.get("rev") + " open=" + o.get("open"));
            }
            if (client) ClientPlayNetworking.deliver(payload);
        };
        server.getPlayerList().getPlayers().add(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.connection, payload -> ServerPlayNetworking.send(p, payload), server);
    }

    private void leave(ServerPlayer p) {
        p.disconnect();
        left.put(p.getScoreboardName(), p);
        server.getPlayerList().getPlayers().remove(p);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, server);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.is(p)) {
            mc.gui.setScreen(null);
            mc.player = null;
            mc.level = null;
            ClientPlayNetworking.connect(null);
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, mc);
        }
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
