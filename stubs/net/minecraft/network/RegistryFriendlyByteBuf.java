/* Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer with var-ints and UTF-8 strings. */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] in;
    private int reader;

    public RegistryFriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = next();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public RegistryFriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed");
        String text = new String(bytes(), reader, length, StandardCharsets.UTF_8);
        reader += length;
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed");
        return text;
    }

    private byte[] bytes() {
        // The written bytes are copied once, on the first read, so anything written afterwards is
        // never read, unlike the game's buffer, whose reader sees later writes.
        if (in == null) in = out.toByteArray();
        return in;
    }

    private byte next() {
        byte[] b = bytes();
        if (reader >= b.length) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return b[reader++];
    }
}
