/* Stand-in for Minecraft's KeyEvent: one key press, by its USB HID usage code (a = 4 ... z = 29, 1 = 30 ... 0 = 39, Esc = 41). */
package net.minecraft.client.input;

public record KeyEvent(int input, int scancode, int modifiers) {
    public static final int ESCAPE = 41;

    /** The key's printed name: a letter, a digit, or its code. */
    public static String nameOf(int key) {
        if (key >= 4 && key <= 29) return String.valueOf((char) ('A' + key - 4));
        if (key >= 30 && key <= 39) return String.valueOf((key - 29) % 10);
        return key == ESCAPE ? "Esc" : "#" + key;
    }
}
