/* Stand-in for Minecraft's GpuTextureView: a view of a GPU texture (no GPU here). */
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
