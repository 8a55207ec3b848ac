/* Stand-in for Fabric's HudElementRegistry: the HUD layers, drawn in the order added. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) { ELEMENTS.put(id, element); }

    /** Draws every layer into g. */
    public static void extractAll(GuiGraphicsExtractor g, DeltaTracker delta) {
        for (HudElement e : ELEMENTS.values()) e.extract(g, delta);
    }

    public interface HudElement { void extract(GuiGraphicsExtractor g, DeltaTracker delta); }
}
