/* Stand-in for Minecraft's KeyMapping: a named key with a queue of clicks. */
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final int key;
    private final Category category;
    /**
     * Queued presses. The game's click is static and finds its mapping by key, while here it
     * counts on this mapping directly.
     */
    private int clicks;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String getName() { return name; }
    public int getKey() { return key; }

    /** One queued press. */
    public void click() { clicks++; }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean matches(KeyEvent event) { return event.input() == key; }

    public Component getTranslatedKeyMessage() { return Component.literal(KeyEvent.nameOf(key)); }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
