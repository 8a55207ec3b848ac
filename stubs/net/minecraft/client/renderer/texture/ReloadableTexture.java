/* Stand-in for Minecraft's ReloadableTexture: a texture that loads its contents on (re)load. */
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class ReloadableTexture {
    protected ReloadableTexture(Identifier id) {
    }

    public abstract TextureContents loadContents(ResourceManager manager) throws IOException;
}
