/* Stand-in for Minecraft's ReloadableTexture: a texture that loads its contents on (re)load. */
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class ReloadableTexture {
    private final Identifier id;

    protected ReloadableTexture(Identifier id) {
        this.id = id;
    }

    public Identifier resourceId() { return id; }

    public abstract TextureContents loadContents(ResourceManager manager) throws IOException;
}
