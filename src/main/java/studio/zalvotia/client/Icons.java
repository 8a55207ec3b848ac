/*
 * Small flat icons for the city menu, drawn from filled rectangles so they need no texture. Each
 * kind is laid out on a 16 by 16 grid and scaled to the size asked for; CyberScreen draws them on
 * the tab buttons and beside the header.
 */
package studio.zalvotia.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The menu's icon set: one shape per tab, plus the bolt of the header. */
public final class Icons {
    private Icons() {}

    /** One icon per menu tab, in tab order, then the header's bolt. */
    public enum Kind {
        /** CITY: three towers of a skyline. */
        SKYLINE(new int[][] {{1, 8, 4, 15}, {5, 3, 9, 15}, {10, 6, 14, 15}, {0, 15, 16, 16}, {6, 5, 8, 6}, {11, 8, 13, 9}}),
        /** DISTRICTS: three linked nodes of a map. */
        NODES(new int[][] {{1, 1, 5, 5}, {11, 5, 15, 9}, {3, 11, 7, 15}, {5, 3, 11, 4}, {10, 4, 11, 6}, {4, 5, 5, 11}}),
        /** BIKES: a hover bike over its glow line. */
        HOVER(new int[][] {{2, 6, 14, 9}, {4, 4, 9, 6}, {12, 5, 15, 6}, {1, 11, 15, 12}, {3, 13, 6, 14}, {10, 13, 13, 14}}),
        /** CODE: a pair of brackets. */
        BRACKETS(new int[][] {{3, 2, 5, 14}, {5, 2, 7, 4}, {5, 12, 7, 14}, {11, 2, 13, 14}, {9, 2, 11, 4}, {9, 12, 11, 14}}),
        /** GEAR: a visor band with its lens. */
        VISOR(new int[][] {{1, 5, 15, 7}, {1, 7, 3, 11}, {13, 7, 15, 11}, {3, 7, 13, 11}, {4, 11, 12, 12}}),
        /** BUILD: a block outline. */
        CUBE(new int[][] {{2, 2, 14, 4}, {2, 12, 14, 14}, {2, 4, 4, 12}, {12, 4, 14, 12}, {7, 7, 9, 9}}),
        /** EXPLORE: a compass with its needle. */
        COMPASS(new int[][] {{5, 1, 11, 3}, {5, 13, 11, 15}, {1, 5, 3, 11}, {13, 5, 15, 11}, {3, 3, 5, 5}, {11, 3, 13, 5},
                {3, 11, 5, 13}, {11, 11, 13, 13}, {7, 4, 9, 8}, {7, 8, 9, 12}}),
        /** Header: a lightning bolt. */
        BOLT(new int[][] {{8, 0, 11, 2}, {7, 2, 10, 4}, {6, 4, 9, 7}, {5, 7, 12, 9}, {8, 9, 11, 11}, {7, 11, 10, 13}, {6, 13, 9, 16}});

        /**
         * Rectangles as {x1, y1, x2, y2} on the 16 by 16 grid, end exclusive, the same corners
         * fill takes.
         */
        private final int[][] parts;

        Kind(int[][] parts) {
            this.parts = parts;
        }
    }

    /**
     * Draws kind with its top-left corner at (x, y), scaled from 16 units to size pixels. Every
     * part keeps at least one pixel, so a small icon never loses a stroke.
     */
    public static void draw(GuiGraphicsExtractor g, Kind kind, int x, int y, int size, int colour) {
        for (int[] p : kind.parts) {
            int x1 = x + p[0] * size / 16, y1 = y + p[1] * size / 16;
            int x2 = Math.max(x1 + 1, x + p[2] * size / 16), y2 = Math.max(y1 + 1, y + p[3] * size / 16);
            g.fill(x1, y1, x2, y2, colour);
        }
    }
}
