/*
 * Renders text in a small bitmap font by filling rectangles through GuiGraphicsExtractor. Each
 * character is found by position in KEYS, and the GLYPHS entry at the same index is split into
 * rows. width and draw walk characters the same way, advancing by glyph width plus one column, so
 * a width measured at a scale matches what draw covers at that scale. Callers use width to centre
 * or offset text before calling draw.
 */
package studio.zalvotia.client.loading;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Tiny bitmap text for the loading overlay; each glyph is rows of '#' and '.' separated by '/'. */
final class AmpereLoadingPixelText {
    /**
     * KEYS and GLYPHS are parallel, 47 entries each, so the n-th character uses the n-th glyph;
     * adding a character needs an entry in both at the same position.
     */
    private static final String KEYS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:\u00b7.,!?-/\u2192 %";
    private static final String[] GLYPHS = {
        ".###./#...#/#...#/#####/#...#/#...#/#...#",
        "####./#...#/#...#/####./#...#/#...#/####.",
        ".###./#...#/#..../#..../#..../#...#/.###.",
        "####./#...#/#...#/#...#/#...#/#...#/####.",
        "#####/#..../#..../####./#..../#..../#####",
        "#####/#..../#..../####./#..../#..../#....",
        ".###./#...#/#..../#.###/#...#/#...#/.####",
        "#...#/#...#/#...#/#####/#...#/#...#/#...#",
        "###/.#./.#./.#./.#./.#./###",
        "..###/...#./...#./...#./#..#./#..#./.##..",
        "#...#/#..#./#.#../##.../#.#../#..#./#...#",
        "#..../#..../#..../#..../#..../#..../#####",
        "#...#/##.##/#.#.#/#.#.#/#...#/#...#/#...#",
        "#...#/#...#/##..#/#.#.#/#..##/#...#/#...#",
        ".###./#...#/#...#/#...#/#...#/#...#/.###.",
        "####./#...#/#...#/####./#..../#..../#....",
        ".###./#...#/#...#/#...#/#.#.#/#..#./.##.#",
        "####./#...#/#...#/####./#.#../#..#./#...#",
        ".####/#..../#..../.###./....#/....#/####.",
        "#####/..#../..#../..#../..#../..#../..#..",
        "#...#/#...#/#...#/#...#/#...#/#...#/.###.",
        "#...#/#...#/#...#/#...#/#...#/.#.#./..#..",
        "#...#/#...#/#...#/#.#.#/#.#.#/#.#.#/.#.#.",
        "#...#/#...#/.#.#./..#../.#.#./#...#/#...#",
        "#...#/#...#/.#.#./..#../..#../..#../..#..",
        "#####/....#/...#./..#../.#.../#..../#####",
        ".###./#...#/#..##/#.#.#/##..#/#...#/.###.",
        "..#../.##../..#../..#../..#../..#../.###.",
        ".###./#...#/....#/...#./..#../.#.../#####",
        "####./....#/....#/.###./....#/....#/####.",
        "...#./..##./.#.#./#..#./#####/...#./...#.",
        "#####/#..../####./....#/....#/#...#/.###.",
        ".###./#..../#..../####./#...#/#...#/.###.",
        "#####/....#/...#./..#../.#.../.#.../.#...",
        ".###./#...#/#...#/.###./#...#/#...#/.###.",
        ".###./#...#/#...#/.####/....#/....#/.###.",
        "././#/././#/.", "./././#/././.", "././././././#", "../../../../../.#/#.",
        "#/#/#/#/#/./#", ".###./#...#/....#/...#./..#../...../..#..",
        ".../.../.../###/.../.../...", "....#/....#/...#./..#../.#.../#..../#....",
        "...../..#../...#./#####/...#./..#../.....", ".../.../.../.../.../.../...",
        "##..#/##..#/...#./..#../.#.../#..##/#..##"
    };

    private AmpereLoadingPixelText() { }

    private static String[] glyph(char input) {
        int index = KEYS.indexOf(input);
        // Characters not in KEYS, lowercase letters among them, render with the '?' glyph; the
        // glyph is split anew on every call.
        return GLYPHS[index < 0 ? KEYS.indexOf('?') : index].split("/");
    }

    static int width(String text, int scale) {
        int width = 0;
        // Width comes from a glyph's first row, and glyphs differ in width, so each character adds
        // its own columns plus one gap column.
        for (int i = 0; i < text.length(); i++) width += glyph(text.charAt(i))[0].length() + 1;
        // The trailing gap is dropped: two five-column glyphs at scale 2 give (6 + 6 − 1) × 2 =
        // 22, and an empty string gives 0 rather than −scale.
        return Math.max(0, width - 1) * scale;
    }

    static void draw(GuiGraphicsExtractor g, String text, int x, int y, int scale, int color) {
        int cursor = x;
        for (int letter = 0; letter < text.length(); letter++) {
            String[] rows = glyph(text.charAt(letter));
            // Each row sits scale pixels below the previous one, starting at y.
            for (int row = 0; row < rows.length; row++) {
                String line = rows[row];
                // Fill each horizontal run of '#' with a single rectangle.
                for (int col = 0; col < line.length(); ) {
                    if (line.charAt(col) != '#') { col++; continue; }
                    int start = col++;
                    while (col < line.length() && line.charAt(col) == '#') col++;
                    // A row like "##..#" at scale 2 yields two rectangles, columns 0–2 and 4–5, at
                    // x offsets 0–4 and 8–10 from the cursor.
                    g.fill(cursor + start * scale, y + row * scale, cursor + col * scale, y + (row + 1) * scale, color);
                }
            }
            // The advance per character matches what width adds, keeping measured and drawn widths
            // equal.
            cursor += (rows[0].length() + 1) * scale;
        }
    }
}
