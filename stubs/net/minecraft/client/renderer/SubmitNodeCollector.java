/* Stand-in for Minecraft's SubmitNodeCollector: gathers what a frame draws; here it counts the models submitted. */
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
    public int models;
}
