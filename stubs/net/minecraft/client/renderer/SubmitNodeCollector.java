/* Stand-in for Minecraft's SubmitNodeCollector: gathers what a frame draws; here the item models submitted, in order. */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class SubmitNodeCollector {
    public final List<Identifier> items = new ArrayList<>();
}
