/* J1: the host reads fabric.mod.json and the main entrypoint registers the city's content. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

class StartTest {
    @Test
    void modStartRegistersBlocksItemsVisorsAndTheBike(@TempDir Path world) {
        try (HostSession s = new HostSession(world)) {
            // Only registry keys in the cyber namespace are counted, so vanilla and other mods'
            // entries never change these totals.
            long blocks = StreamSupport.stream(BuiltInRegistries.BLOCK.spliterator(), false).filter(b -> BuiltInRegistries.BLOCK.getKey(b).namespace().equals("cyber")).count();
            long items = StreamSupport.stream(BuiltInRegistries.ITEM.spliterator(), false).filter(i -> BuiltInRegistries.ITEM.getKey(i).namespace().equals("cyber")).count();
            assertEquals(44, blocks);
            // The item total is the block count plus three, so adding a block or an item means
            // changing one or both expected numbers.
            assertEquals(44 + 3, items);
            assertNotNull(BuiltInRegistries.ITEM.getValue(Identifier.parse("cyber:visor_cyan")));
            // assertSame checks identity: the registered entity type must be the HOVER_BIKE field
            // object itself, not just an equal one.
            assertSame(ZalvoTia.HOVER_BIKE, BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse("cyber:hover_bike")));
        }
    }
}
