/* Stand-in for Minecraft's MutableComponent: literal text with a colour and appended siblings. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private int color = -1;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withColor(int color) {
        this.color = color;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text).withColor(color);
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component c : siblings) out.append(c.getString());
        return out.toString();
    }

    /**
     * The game's toString shows the text's structure and style; this one gives only the plain
     * string.
     */
    @Override public String toString() { return getString(); }
}
