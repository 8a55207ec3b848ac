/* Stand-in for Minecraft's SoundEvents: the sounds the mod plays (some held in a Holder, as in the game). */
package net.minecraft.sounds;

import net.minecraft.core.Holder;

/**
 * Each sound here is a bare name string, unlike the game's SoundEvent with its Identifier
 * location, and these Holder values wrap it directly rather than coming from a registry.
 */
public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = new SoundEvent("block.amethyst_block.chime");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = new SoundEvent("block.amethyst_cluster.break");
    public static final SoundEvent BEACON_ACTIVATE = new SoundEvent("block.beacon.activate");
    public static final SoundEvent BEACON_POWER_SELECT = new SoundEvent("block.beacon.power_select");
    public static final SoundEvent BELL_BLOCK = new SoundEvent("block.bell.use");
    public static final SoundEvent IRON_DOOR_CLOSE = new SoundEvent("block.iron_door.close");
    public static final SoundEvent IRON_DOOR_OPEN = new SoundEvent("block.iron_door.open");
    public static final SoundEvent PISTON_EXTEND = new SoundEvent("block.piston.extend");
    public static final SoundEvent REDSTONE_TORCH_BURNOUT = new SoundEvent("block.redstone_torch.burnout");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = new Holder<>(new SoundEvent("block.note_block.bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = new Holder<>(new SoundEvent("block.note_block.bell"));
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = new Holder<>(new SoundEvent("block.note_block.bit"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = new Holder<>(new SoundEvent("block.note_block.chime"));
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = new Holder<>(new SoundEvent("block.note_block.hat"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = new Holder<>(new SoundEvent("ui.button.click"));

    private SoundEvents() {}
}
