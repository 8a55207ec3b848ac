/* J27: every mixin that the config fabric.mod.json names is a class of the config's package carrying @Mixin. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MixinConfigTest {
    /**
     * Loads a classpath resource, fails with its name if it is absent, and parses it as a JSON
     * object; the stream is closed by the try.
     */
    private static JsonObject resource(String name) throws IOException {
        try (InputStream in = MixinConfigTest.class.getResourceAsStream("/" + name)) {
            assertNotNull(in, name);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    void everyListedMixinIsAnAnnotatedClassOfThePackage() throws IOException {
        // Each entry in fabric.mod.json's "mixins" array must be a plain string naming a config
        // resource, since getAsString throws on an object entry.
        for (JsonElement configName : resource("fabric.mod.json").getAsJsonArray("mixins")) {
            JsonObject config = resource(configName.getAsString());
            // For a package a.b and a mixin entry c.D, the file looked up is a/b/c/D.class.
            String dir = config.get("package").getAsString().replace('.', '/') + "/";
            // Both arrays must be present: getAsJsonArray returns null for a missing key, and
            // iterating it throws.
            for (String side : new String[]{"mixins", "client"}) {
                for (JsonElement mixin : config.getAsJsonArray(side)) {
                    String file = dir + mixin.getAsString().replace('.', '/') + ".class";
                    try (InputStream in = MixinConfigTest.class.getResourceAsStream("/" + file)) {
                        assertNotNull(in, file + " is missing");
                        // @Mixin is kept in the class file only, so its descriptor is looked for there.
                        String bytes = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
                        assertTrue(bytes.contains("Lorg/spongepowered/asm/mixin/Mixin;"), file + " has no @Mixin");
                    }
                }
            }
        }
    }
}
