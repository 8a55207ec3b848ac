/* Stand-in for Minecraft's Component: chat text. */
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text with every appended part, no styling. */
    String getString();

    /** A mutable copy of this text with its parts. */
    MutableComponent copy();
}
