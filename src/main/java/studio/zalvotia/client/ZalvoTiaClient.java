/*
 * Client entry point: attaches the hover bike renderer, routes state payloads from the server into
 * ClientState, registers the menu key and the two HUD layers, and clears state on disconnect.
 * Every client tick it opens the menu for key presses or for a tab the server asked for, then runs
 * the HUD and wayfinding ticks. open and send are the only paths that post actions back, and both
 * do nothing when the server cannot receive them.
 */
package studio.zalvotia.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.net.CyberNetwork;

public final class ZalvoTiaClient implements ClientModInitializer {
    /**
     * Set in onInitializeClient and null before it, a case ObjectiveHud checks for.
     */
    private static KeyMapping menuKey;

    static KeyMapping menuKey() {
        return menuKey;
    }

    @Override
    public void onInitializeClient() {
        EntityRendererRegistry.register(ZalvoTia.HOVER_BIKE, HoverBikeRenderer::new);
        ClientPlayNetworking.registerGlobalReceiver(CyberNetwork.State.TYPE,
                (payload, context) -> ClientState.update(payload.json()));
        menuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zalvotia.menu", 77, // GLFW's M key
                KeyMapping.Category.register(ZalvoTia.id("city"))));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> ClientState.clear());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Drains every queued press. Several presses in one tick open the menu at most once,
            // because after the first open a screen is set.
            while (menuKey.consumeClick()) {
                if (client.player != null && client.gui.screen() == null) {
                    open(-1);
                }
            }
            // The request is taken every tick, so one that arrives while a screen is open or
            // without a player is discarded rather than kept for later.
            int tab = ClientState.takeOpenRequest();
            if (tab >= 0 && client.player != null && client.gui.screen() == null) {
                open(tab);
            }
            ObjectiveHud.tick();
            Wayfinding.tick(client);
        });
        HudElementRegistry.addLast(ZalvoTia.id("objective"), ObjectiveHud::extract);
        HudElementRegistry.addLast(ZalvoTia.id("reward"), RewardHud::extract);
    }

    static void open(int tab) {
        // Without a server-side receiver for actions, the screen is not opened at all.
        if (ClientPlayNetworking.canSend(CyberNetwork.Action.TYPE)) {
            Minecraft.getInstance().gui.setScreen(new CyberScreen(tab));
            send(CyberNetwork.SYNC, 0);
        }
    }

    static void send(int type, int value) {
        if (ClientPlayNetworking.canSend(CyberNetwork.Action.TYPE)) {
            // Every action carries the rev of the state last received, or 0 before any state has
            // arrived.
            ClientPlayNetworking.send(new CyberNetwork.Action(type, value, ClientState.rev()));
        }
    }

}
