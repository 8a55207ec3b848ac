/* Stand-in for Minecraft's KeyEvent: one key press, by its GLFW key code (space = 32, 0 ... 9 = 48 ... 57, A ... Z = 65 ... 90, Esc = 256). */
package net.minecraft.client.input;

public record KeyEvent(int input, int scancode, int modifiers) {
    public static final int ESCAPE = 256;

    /** The key's printed name: a letter, a digit, or its code. */
    public static String nameOf(int key) {
        if (key >= 48 && key <= 57 || key >= 65 && key <= 90) return String.valueOf((char) key);
        return key == ESCAPE ? "Esc" : "#" + key;
    }
}
