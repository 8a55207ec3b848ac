/*
 * Lets code that casts a text display to this interface change its text and how that text is laid
 * out and drawn, through invokers of the entity's own setters.
 */
package studio.zalvotia.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = Display.TextDisplay.class, remap = false)
public interface TextDisplayAccess {
    @Invoker("setText") void zalvotia$setText(Component text);
    @Invoker("setLineWidth") void zalvotia$setLineWidth(int width);
    @Invoker("setBackgroundColor") void zalvotia$setBackgroundColor(int color);
    @Invoker("setFlags") void zalvotia$setFlags(byte flags);
    @Invoker("setTextOpacity") void zalvotia$setTextOpacity(byte opacity);
}
