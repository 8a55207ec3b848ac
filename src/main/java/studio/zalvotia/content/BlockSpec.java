/*
 * Lists every block the city registers as a fixed table of id path, shape kind and light level.
 * CyberBlocks walks values() in declaration order and builds exactly one block and one block item
 * from each constant, choosing the block class from the kind and the light and sound from the
 * level.
 */
package studio.zalvotia.content;

/**
 * Every block of the city: its registry id, its shape kind and its light
 * level. One spec, one block.
 */
public enum BlockSpec {

    ASPHALT("asphalt", Kind.CUBE, 0),
    ASPHALT_LANE("asphalt_lane", Kind.LANE, 6),
    PLAZA_TILE("plaza_tile", Kind.CUBE, 0),
    FACADE_PANEL("facade_panel", Kind.CUBE, 0),
    FACADE_RIBBED("facade_ribbed", Kind.CUBE, 0),
    FACADE_VENT("facade_vent", Kind.CUBE, 0),
    SIGN_BACKING("sign_backing", Kind.CUBE, 0),
    FLOOR_TILE("floor_tile", Kind.CUBE, 0),
    LAB_WALL("lab_wall", Kind.CUBE, 0),
    WARM_BRICK("warm_brick", Kind.CUBE, 0),
    SERVICE_PIPE("service_pipe", Kind.CUBE, 0),
    CATWALK_GRATE("catwalk_grate", Kind.CUBE, 0),

    SIGN_LETTER_CYAN("sign_letter_cyan", Kind.CUBE, 15),
    SIGN_LETTER_MAGENTA("sign_letter_magenta", Kind.CUBE, 15),
    SIGN_LETTER_AMBER("sign_letter_amber", Kind.CUBE, 15),

    WINDOW_AMBER("window_amber", Kind.CUBE, 12),
    WINDOW_CYAN("window_cyan", Kind.CUBE, 10),
    WINDOW_MAGENTA("window_magenta", Kind.CUBE, 10),
    NEON_CYAN("neon_cyan", Kind.CUBE, 15),
    NEON_MAGENTA("neon_magenta", Kind.CUBE, 15),
    NEON_AMBER("neon_amber", Kind.CUBE, 15),
    LIGHT_PANEL("light_panel", Kind.CUBE, 15),
    LIGHT_PANEL_WARM("light_panel_warm", Kind.CUBE, 15),
    NEON_PALE("neon_pale", Kind.CUBE, 15),
    NEON_ROD_CYAN("neon_rod_cyan", Kind.ROD, 12),
    NEON_ROD_MAGENTA("neon_rod_magenta", Kind.ROD, 12),
    NEON_ROD_AMBER("neon_rod_amber", Kind.ROD, 12),

    LANE_LIGHT("lane_light", Kind.STRIP, 9),
    LANE_LIGHT_MAGENTA("lane_light_magenta", Kind.STRIP, 9),
    LANE_LIGHT_OFF("lane_light_off", Kind.STRIP, 0),

    DATA_SHARD("data_shard", Kind.SHARD, 12),
    DATA_SHARD_TAKEN("data_shard_taken", Kind.SHARD, 0),

    PLOT_FLOOR("plot_floor", Kind.CUBE, 10),
    PLOT_BORDER("plot_border", Kind.CUBE, 8),
    CHECKPOINT_MARK("checkpoint_mark", Kind.CUBE, 10),
    BIKE_PAD("bike_pad", Kind.CUBE, 10),

    SCREEN_GRAPH("screen_graph", Kind.SCREEN, 9),
    SCREEN_GLOBE("screen_globe", Kind.SCREEN, 9),
    SCREEN_GRID("screen_grid", Kind.SCREEN, 9),
    SCREEN_CODE("screen_code", Kind.SCREEN, 9),
    SCREEN_MAP("screen_map", Kind.SCREEN, 9),
    CONSOLE("console", Kind.CUBE, 6),

    SIGNAL_RED("signal_red", Kind.CUBE, 15),
    SIGNAL_GREEN("signal_green", Kind.CUBE, 15);

    /**
     * Selects the block class built for a spec: CUBE and LANE are full solid blocks, STRIP, ROD
     * and SHARD have thin outlines of their own, and SCREEN turns to face the placer.
     */
    public enum Kind { CUBE, LANE, STRIP, ROD, SCREEN, SHARD }

    /**
     * Path part of the registry identifier, shared by the block and its item.
     */
    public final String id;
    public final Kind kind;
    /**
     * Light emitted in every state, 0 to 15 here; 0 means no light and metal sounds, any higher
     * value glass sounds, so LANE_LIGHT at 9 glows while LANE_LIGHT_OFF at 0 does not.
     */
    public final int light;

    BlockSpec(String id, Kind kind, int light) {
        this.id = id;
        this.kind = kind;
        this.light = light;
    }
}
