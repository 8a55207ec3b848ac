/* Stand-in for Minecraft's ResourceManager: the mod reads its resources from the classpath itself. */
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
