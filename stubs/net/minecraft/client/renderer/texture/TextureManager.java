/* Stand-in for Minecraft's TextureManager: registers textures and loads their contents at once. */
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<Identifier, TextureContents> loaded = new HashMap<>();

    public void registerAndLoad(Identifier id, ReloadableTexture texture) {
        try {
            loaded.put(id, texture.loadContents(new ResourceManager()));
        } catch (IOException e) {
            throw new IllegalStateException("texture " + id + " failed to load", e);
        }
    }

    /** The contents loaded for id, or null. */
    public TextureContents contents(Identifier id) { return loaded.get(id); }
}
