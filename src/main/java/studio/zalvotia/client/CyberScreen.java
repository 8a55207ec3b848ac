/*
 * Builds a tabbed in-game menu screen whose controls are all one custom button type, laid out from
 * the window size and rebuilt whenever the tab or a page changes. init() always creates the seven
 * tab buttons and a BACK button, and one initX method adds the current tab's controls. Each frame,
 * extractRenderState paints the header, a panel frame and the matching drawX text inside a clip,
 * refreshes every button, then lets the base screen draw the widgets on top. Buttons read their
 * labels and their enabled, selected and tooltip states through suppliers over ClientState, so
 * they follow server updates without a rebuild. Presses reach the server only through act(), and
 * each tab's initX and drawX must use the same geometry helpers so text lines up with the buttons.
 */
package studio.zalvotia.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.content.CyberItems;
import studio.zalvotia.content.HoverBike;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.world.City;

/**
 * The AMPERE CITY menu. Tabbed: CITY, DISTRICTS, BIKES, CODE, GEAR, BUILD,
 * EXPLORE. One screen, one set of widgets; switching a tab rebuilds them.
 *
 * It paints its own opaque panels, so every label reads over a known
 * background.
 *
 * Every control is a focusable Button (Tab/Enter walks the lot), selection
 * shows as a coloured rim and underline and is spoken as a state word, text
 * is cut at panel edges rather than crossing them, and a control that cannot
 * be used says why in its tooltip. Keys 1-7 open the tabs; Esc or the menu
 * key closes the menu.
 *
 * It only sends requests to the server and shows what ClientState holds. The
 * last tab, the selections and the page numbers live in statics, so they
 * survive reopening the menu.
 */
public final class CyberScreen extends Screen {

    // Palette: deep panels and neon trim.
    static final int BG        = 0xF20C121B;
    static final int SURFACE   = 0xFF162131;
    static final int RAISED    = 0xFF22324A;
    static final int LINE      = 0xFF2E3E57;
    static final int OUTLINE   = 0xFF5A7396;
    /**
     * INK, MUTED and QUIET are the text tones from strongest to faintest; CyberButton uses QUIET
     * for the labels of disabled and dimmed controls.
     */
    static final int INK       = 0xFFEAF5FA;
    static final int MUTED     = 0xFFA9B8C8;
    static final int QUIET     = 0xFF8497AE;
    static final int CYAN      = 0xFF45E1FF;
    static final int MAGENTA   = 0xFFE65CFF;
    static final int AMBER     = 0xFFFFC786;
    static final int OK        = 0xFF7CF0B0;
    static final int WARN      = 0xFFFF9A7A;

    // Bike colours as swatches (same order as HoverBike.COLOURS).
    private static final int[] BIKE_ACCENTS = {
        0xFFE65CFF, 0xFF45E1FF, 0xFF5CFF8A,
        0xFFEAF5FA, 0xFFFF5470, 0xFFFFCD46
    };

    /**
     * TABS, SHORT and ICONS are parallel by index. init() shows the SHORT name when a tab button
     * is narrower than 60 pixels and adds the icon only from 84 pixels, while narration always
     * reads the full TABS name.
     */
    private static final String[] TABS = {"CITY", "DISTRICTS", "BIKES", "CODE", "GEAR", "BUILD", "EXPLORE"};
    private static final String[] SHORT = {"CITY", "MAP", "BIKE", "CODE", "GEAR", "BUILD", "FIND"};
    private static final Icons.Kind[] ICONS = {
        Icons.Kind.SKYLINE, Icons.Kind.NODES, Icons.Kind.HOVER, Icons.Kind.BRACKETS,
        Icons.Kind.VISOR, Icons.Kind.CUBE, Icons.Kind.COMPASS
    };

    /**
     * Shared by every screen instance: openTab updates it, and the constructor falls back to it
     * when the requested start tab is out of range.
     */
    private static int lastTab = 0;

    private int tab;
    private final List<CyberButton> buttons = new ArrayList<>();
    /**
     * Footer message set by act(); while empty, the footer shows the key help instead. openTab
     * clears it so that a message does not outlive its tab.
     */
    private String feedback = "";
    private int feedbackColour = MUTED;

    public CyberScreen(int start) {
        super(Component.literal("AMPERE CITY menu"));
        // Any start value outside 0 to 6, such as -1, reopens the tab that was shown last.
        this.tab = (start >= 0 && start < TABS.length) ? start : lastTab;
    }

    // ---- layout helpers: everything adapts to the real window size ----

    /** Narrow or short windows get the compact layout. */
    private boolean compact() { return width < 460 || height < 260; }
    /**
     * Outer margin. A 640 by 360 window is not compact, so left() is 14 and right() is 626, the
     * tabs sit at y 40 with height 20, and the content panel runs from top() 66 to bottom() 330.
     */
    private int margin()     { return compact() ? 6 : 14; }
    private int tabsY()      { return compact() ? 34 : 40; }
    private int tabH()       { return compact() ? 16 : 20; }
    private int top()        { return tabsY() + tabH() + 6; }
    /**
     * bottom() leaves a band below the panel for the footer line and the BACK button, which init()
     * places in that band.
     */
    private int bottom()     { return height - (compact() ? 24 : 30); }
    private int left()       { return margin(); }
    private int right()      { return width - margin(); }
    /**
     * Divides the panel 54 to 46 between the left and right columns, truncating the division. For
     * left 14 and right 626 it gives 14 + 612 * 54 / 100 = 344.
     */
    private int split()      { return left() + (right() - left()) * 54 / 100; }
    private int rowH()       { return compact() ? 16 : 20; }

    // ---- behaviour ----

    /** The game keeps running behind the menu. */
    @Override public boolean isPauseScreen() { return false; }

    /** Tells the server the menu is closing, then closes it. */
    @Override public void onClose() {
        // CLOSE with argument 0 is sent before the base close runs. The menu key and the BACK
        // button both come through here, so they send it too.
        ZalvoTiaClient.send(CyberNetwork.CLOSE, 0);
        super.onClose();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Two ranges of GLFW key codes each map onto the seven tabs by offset: the digit 3 (code
        // 51) opens index 2 (BIKES), and so does keypad 3 (code 323). Both checks run before the
        // menu key and the base handling, so these codes never reach the base screen.
        int key = event.input();
        if (key >= 49 && key <= 55) {
            openTab(key - 49);
            return true;
        }
        if (key >= 321 && key <= 327) {   // the keypad's 1 to 7 for the same seven tabs
            openTab(key - 321);
            return true;
        }
        // menuKey() may be null, so it is tested before matching. A match closes the menu instead
        // of passing the key on.
        if (ZalvoTiaClient.menuKey() != null && ZalvoTiaClient.menuKey().matches(event)) {
            onClose();
            return true;
        }
        // Every other key, including Esc and Tab focus movement, goes to the base screen.
        return super.keyPressed(event);
    }

    /**
     * Re-reads each button's enabled state, message and tooltip from its suppliers. It runs after
     * a selection changes and on every frame.
     */
    void refresh() {
        for (CyberButton b : buttons) b.refresh();
    }

    private void openTab(int next) {
        // tab must change before rebuildWidgets, because init() chooses the tab's controls from
        // it. feedback is cleared so that the previous tab's message does not linger.
        tab = next;
        lastTab = next;
        feedback = "";
        rebuildWidgets();
        // Keyboard users should not lose their place: move focus onto the tab
        // they chose, where Tab walks them into its contents.
        for (CyberButton b : buttons) {
            // The search runs after the rebuild because the old button objects have been
            // discarded. The new tab button is found by its id, "tab" plus the index.
            if (b.id.equals("tab" + next)) {
                setFocused(b);
                break;
            }
        }
    }

    private void act(int action, int arg, String say) {
        // Does nothing at all until ClientState reports ready: no request is sent, no footer text
        // is set and nothing is narrated.
        if (!ClientState.ready()) return;
        ZalvoTiaClient.send(action, arg);
        feedback = say;
        feedbackColour = MUTED;
        // The narrator hears the answer too.
        Minecraft.getInstance().getNarrator().saySystemQueued(Component.literal(say));
    }

    // ---- widget plumbing ----

    private CyberButton button(String id, int x, int y, int w, int h, Supplier<String> label,
                               Icons.Kind icon, int accent, Runnable action,
                               BooleanSupplier enabled, BooleanSupplier selected) {
        // Every control is recorded twice. The buttons list is what refresh() and the focus
        // searches walk, and the renderable widget is what the base screen draws and sends input
        // to.
        CyberButton b = new CyberButton(id, x, y, w, h, label, icon, accent, action, enabled, selected);
        buttons.add(b);
        addRenderableWidget(b);
        return b;
    }

    private CyberButton button(String id, int x, int y, int w, int h, String label,
                               int accent, Runnable action, BooleanSupplier enabled) {
        // Shorthand for a control with a fixed label and no icon that is never shown as selected.
        return button(id, x, y, w, h, () -> label, null, accent, action, enabled, () -> false);
    }

    @Override
    protected void init() {
        // This list is separate from the base screen's widget list, so it is cleared here.
        // Otherwise buttons from the previous build would still be refreshed and found by id.
        buttons.clear();
        int n = TABS.length;
        int spacing = 2;
        // Seven equal tabs share the row width minus six 2-pixel gaps. A 612-pixel row gives (612
        // - 12) / 7 = 85, wide enough for full names and icons. A 388-pixel compact row gives 53,
        // which switches to the short names.
        int tabW = (right() - left() - spacing * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            final int index = i;
            // The narration states the position, for example "BIKES, tab 3 of 7", in place of the
            // possibly shortened label.
            button("tab" + i, left() + i * (tabW + spacing), tabsY(), tabW, tabH(),
                () -> tabW >= 60 ? TABS[index] : SHORT[index],
                tabW >= 84 ? ICONS[i] : null,
                CYAN, () -> openTab(index), () -> true, () -> tab == index)
                .narration = () -> TABS[index] + ", tab " + (index + 1) + " of " + n;
        }

        // Only the current tab's controls exist. The matching drawX call in extractRenderState
        // paints that tab's text.
        switch (tab) {
            case 0 -> initCity();
            case 1 -> initDistricts();
            case 2 -> initBikes();
            case 3 -> initCode();
            case 4 -> initGear();
            case 5 -> initBuild();
            case 6 -> initExplore();
        }

        // BACK button at the bottom right, always present.
        int bw = compact() ? 70 : 128;
        // Right-aligned in the band under bottom(). The footer text in extractRenderState is
        // shortened by 76 or 136 pixels so it stops just before this button's width of 70 or 128.
        button("close", right() - bw, height - (compact() ? 20 : 24), bw, compact() ? 16 : 18,
            compact() ? "BACK (Esc)" : "BACK TO CITY (Esc)", CYAN, this::onClose, () -> true);
    }

    // ---- city ----

    private void initCity() {
        // Two help buttons at the bottom of the right column (full width when compact).
        int bx = compact() ? left() : split() + 10;
        int bw = right() - bx;
        // Two rows of rowH() with a 4-pixel gap end exactly at bottom(): the second row starts at
        // y + rowH() + 4 and ends at bottom().
        int y = bottom() - rowH() * 2 - 4;
        // why is only shown while the button is disabled, and ready() is its only condition, so
        // the one possible reason is that the data has not arrived.
        button("return", bx, y, bw, rowH(), "RETURN TO ARRIVAL HALL", AMBER,
            () -> act(CyberNetwork.SAFE_RETURN, 0, "Return requested..."), ClientState::ready)
            .why = () -> "Waiting for the city data.";
        button("journal", bx, y + rowH() + 4, bw, rowH(), "CITY GUIDE IN CHAT", CYAN,
            () -> act(CyberNetwork.JOURNAL, 0, "Guide sent to chat."), ClientState::ready);
    }

    // ---- districts ----

    private void initDistricts() {
        // The map has no controls; one button leads back to the objective.
        int bx = compact() ? left() : split() + 10;
        int bw = right() - bx;
        // The press goes through openTab, so focus also moves onto the CITY tab button.
        button("next", bx, bottom() - rowH(), bw, rowH(),
            "WHERE NEXT? (CITY TAB)", AMBER, () -> openTab(0), () -> true);
    }

    // ---- bikes ----

    private String bikeState() { return ClientState.string(ClientState.objectOf("bike"), "state", ""); }
    /**
     * Only these three states count as owning a bike. PRACTICE, PRACTICE_READY, LOCKED and an
     * empty state all count as not owned.
     */
    private boolean bikeOwned() {
        String s = bikeState();
        return s.equals("PARKED") || s.equals("OUT") || s.equals("RIDING");
    }
    private String bikeColour() { return ClientState.string(ClientState.objectOf("bike"), "colour", ""); }
    private String bikeOut()    { return ClientState.string(ClientState.objectOf("bike"), "out", ""); }
    private boolean goldUnlocked() { return ClientState.boolOf(ClientState.objectOf("bike"), "goldUnlocked", false); }
    /**
     * An unknown or empty colour falls back to index 0, so the preview and accent lookups always
     * get a valid index.
     */
    private static int bikeIndex(String colour) {
        for (int i = 0; i < HoverBike.COLOURS.length; i++) if (HoverBike.COLOURS[i].equals(colour)) return i;
        return 0;
    }

    // Shape, parallel to the colours above.
    private String bikeVariant() { return ClientState.string(ClientState.objectOf("bike"), "variant", "standard"); }
    private String bikeVariantOut() { return ClientState.string(ClientState.objectOf("bike"), "variantOut", ""); }
    private static int variantIndex(String v) {
        for (int i = 0; i < HoverBike.VARIANTS.length; i++) if (HoverBike.VARIANTS[i].equals(v)) return i;
        return 0;
    }
    /**
     * A missing or non-object entry gives an empty object, so later lookups fall back to their
     * defaults. Before the server sends the variants, every shape after the first reads as locked.
     */
    private JsonObject variantInfo(int index) {
        JsonArray vs = ClientState.arrayOf(ClientState.objectOf("bike"), "variants");
        return index < vs.size() && vs.get(index).isJsonObject()
            ? vs.get(index).getAsJsonObject() : new JsonObject();
    }
    private boolean variantUnlocked(int index) {
        if (index == 0) return true;                       // the first shape is always unlocked
        return ClientState.boolOf(variantInfo(index), "unlocked", false);
    }

    private int colourX() { return compact() ? left() : split() + 10; }
    private int colourW() { return right() - colourX(); }
    /**
     * The shape row sits at modelY(), the two colour rows sit below it, and drawBikes starts its
     * text after colourBottom(). In the wide layout with top() 66 and rowH() 20, the shapes are at
     * 86, the colours at 109 and 132, and colourBottom() is 152. Compact puts these rows at
     * bottom() - 2 * rowH() - 8, 4 pixels above the practice, call and park rows.
     */
    private int modelY()  { return compact() ? bottom() - rowH() * 5 - 14 : top() + 20; }
    private int colourY() { return modelY() + rowH() + 3; }
    private int colourBottom() { return colourY() + 2 * rowH() + 3; }

    private void initBikes() {
        int x = colourX();
        // Three columns with 4-pixel gaps; w is the width of the first two, for example (272 - 8)
        // / 3 = 88.
        int w = (colourW() - 8) / 3;
        int cy = colourY();
        // Shape: one row of buttons; locked shapes explain how to earn them.
        for (int i = 0; i < HoverBike.VARIANTS.length; i++) {
            final int index = i;
            final String key = HoverBike.VARIANTS[i];
            final String label = HoverBike.variantLabel(i);
            // The third button takes colourW() minus the first two buttons and their gaps, which
            // absorbs the rounding remainder. With colourW() 273 the widths are 88, 88 and 89.
            final int bw = i == 2 ? colourW() - 2 * (w + 4) : w;   // the third takes the rest of the row
            // The shape request sends the 0-based index. The button is usable only when the data
            // is ready, a bike is owned and the shape is unlocked, and it shows as selected only
            // while a bike is owned.
            CyberButton vb = button("bv" + i, x + i * (w + 4), modelY(), bw, rowH(),
                // "(locked)" only when it fits the real button width.
                () -> (!variantUnlocked(index)
                        && font.width(label + " (locked)") <= bw - 8)
                    ? label + " (locked)" : label, null, CYAN,
                () -> act(CyberNetwork.BIKE_VARIANT, index, "Choosing " + label + "..."),
                () -> ClientState.ready() && bikeOwned() && variantUnlocked(index),
                () -> bikeOwned() && bikeVariant().equals(key));
            // The narration replaces the label, so the locked suffix is never read out;
            // CyberButton.refresh adds ", unavailable" instead.
            vb.narration = () -> label + " bike shape";
            // The reasons follow the order in which the enabled test fails: no bike, then a locked
            // shape with the server's own how text, and otherwise only missing data is left.
            vb.why = () -> !bikeOwned() ? "Finish the practice loop to own a bike first."
                : !variantUnlocked(index) ? ClientState.string(variantInfo(index), "how", "Locked.")
                : "Waiting for the city data.";
        }
        // Colours fill a grid three wide: index i goes to row i / 3 and column i % 3, so six
        // colours take two rows, and the third column is widened as for the shapes.
        for (int i = 0; i < HoverBike.COLOURS.length; i++) {
            final int index = i;
            final boolean gold = i == HoverBike.GOLD;
            final String key = HoverBike.COLOURS[i];
            final String label = HoverBike.label(i);
            final int bw = i % 3 == 2 ? colourW() - 2 * (w + 4) : w;
            // 17 is the room a swatch button leaves for text. CyberButton reserves 8 pixels plus 9
            // for the swatch (a 6-pixel chip and a 3-pixel gap), so "(locked)" is added only when
            // the whole label still fits.
            CyberButton b = button("bc" + i,
                x + (i % 3) * (w + 4), cy + (i / 3) * (rowH() + 3), bw, rowH(),
                // Only GOLD can be locked; "(locked)" only when it fits beside
                // the swatch.
                () -> (gold && !goldUnlocked() && font.width(label + " (locked)") <= bw - 17)
                    ? label + " (locked)" : label, null,
                BIKE_ACCENTS[i],
                () -> act(CyberNetwork.BIKE_COLOUR, index, "Choosing " + key + "..."),
                () -> ClientState.ready() && bikeOwned() && (!gold || goldUnlocked()),
                () -> bikeOwned() && bikeColour().equals(key));
            // swatch makes CyberButton draw the accent colour as a chip left of the text, with the
            // label left-aligned instead of centred.
            b.swatch = true;
            b.narration = () -> label + " bike colour";
            // Only GOLD can be locked, so its reason includes the shard count; a disabled non-gold
            // colour with a bike owned can only be waiting for data.
            b.why = () -> !bikeOwned() ? "Finish the practice loop to own a bike first."
                : gold && !goldUnlocked()
                    ? "Collect all 30 data shards to unlock GOLD (you have "
                        + ClientState.intOf("shards", 0) + ")."
                    : "Waiting for the city data.";
        }

        // Practice, call and park share the last two rows of the left column, which is the full
        // width when compact. Call and park split the second row, with park taking the odd pixel.
        int x2 = left();
        int w2 = compact() ? right() - left() : split() - left() - 10;
        int by = bottom() - rowH() * 2 - 4;
        // Enabled while practice is ready or already running, and the label switches to RESTART
        // during a run. Every other state shows one of two reasons, with LOCKED getting its own.
        button("practice", x2, by, w2, rowH(),
            () -> bikeState().equals("PRACTICE") ? "RESTART PRACTICE" : "START PRACTICE LOOP", Icons.Kind.HOVER, AMBER,
            () -> act(CyberNetwork.BIKE_PRACTICE, 0, "Practice bike requested..."),
            () -> ClientState.ready() && (bikeState().equals("PRACTICE_READY") || bikeState().equals("PRACTICE")), () -> false)
            .why = () -> bikeState().equals("LOCKED") ? "Restart the street lights first (C01)."
                : "You already own a bike.";
        int bw2 = (w2 - 4) / 2;
        // CALL works with the bike parked or out, so calling again while it is out is allowed.
        // RIDING gets its own reason; every other state is told to finish the practice loop.
        button("call", x2, by + rowH() + 4, bw2, rowH(), () -> "CALL MY BIKE", null, CYAN,
            () -> act(CyberNetwork.BIKE_CALL, 0, "Calling your bike..."),
            () -> ClientState.ready() && (bikeState().equals("PARKED") || bikeState().equals("OUT")), () -> false)
            .why = () -> bikeState().equals("RIDING") ? "You are riding it." : "Finish the practice loop to own a bike.";
        // PARK also accepts PRACTICE, so a practice bike can be parked from here.
        button("park", x2 + bw2 + 4, by + rowH() + 4, w2 - bw2 - 4, rowH(),
            () -> "PARK BIKE", null, CYAN,
            () -> act(CyberNetwork.BIKE_PARK, 0, "Parking..."),
            () -> ClientState.ready() && (bikeState().equals("OUT") || bikeState().equals("RIDING")
                || bikeState().equals("PRACTICE")), () -> false)
            .why = () -> "No bike is out right now.";
    }

    // ---- code ----

    private JsonObject mission(int i) {
        // Any index past the end, including every index before the server sends missions, gives an
        // empty object. mark() then shows "..." and the labels fall back to their defaults.
        JsonArray missions = ClientState.arrayOf("missions");
        return i < missions.size() ? missions.get(i).getAsJsonObject() : new JsonObject();
    }
    // The real size; 12 until the server state arrives.
    private int missionCount() {
        // A placeholder count of 12 keeps the list and the pager laid out before the data arrives.
        int n = ClientState.arrayOf("missions").size();
        return n == 0 ? 12 : n;
    }
    private static String mark(JsonObject m) {
        // Maps the server's state word to the short word shown in the lists. Any other value,
        // including a missing state, shows "...".
        return switch (ClientState.string(m, "state", "")) {
            case "COMPLETED" -> "DONE";
            case "ACTIVE"    -> "STARTED";
            case "TESTING"   -> "TESTING";
            case "AVAILABLE" -> "READY";
            case "UNAVAILABLE" -> "LOCKED";
            default -> "...";
        };
    }

    // The geometry that initCode() and drawCode() must agree on, gathered in
    // one place.
    /** Missions per page: at most six buttons when compact; otherwise all of
     *  them when they fit at 22 pixels each, else as many as fit above the pager. */
    private int codePer()  {
        // For a 640 by 360 window, avail is 330 - 66 - 8 = 256. Twelve rows at 22 need 264, so a
        // page holds (256 - 20 - 6) / 22 = 10 and leaves room for the pager row. At 480 high,
        // avail is 376 and all twelve fit.
        int total = missionCount();
        int avail = bottom() - top() - 8;
        if (compact()) return Math.min(total, 6);
        return total * 22 <= avail ? total : Math.max(1, (avail - rowH() - 6) / 22);
    }
    /** Row pitch of the mission list, 38 at most, leaving room for the pager. */
    private int codePitch() {
        // Continuing the 360-high case: with two pages the pager is 26 high, leaving 230, so the
        // pitch is 230 / 10 = 23. A single page of twelve at 480 high gets 376 / 12 = 31.
        // codePer() is at least 1, so the division is always defined.
        int avail = bottom() - top() - 8 - codePagerH();
        return Math.min(38, avail / codePer());
    }

    // Page state is one static int, cosmetic like the tab.
    private static int codePage = 0;
    /**
     * Ceiling division: 12 missions at 10 a page give (12 + 9) / 10 = 2 pages.
     */
    private int codePages() { return (missionCount() + codePer() - 1) / codePer(); }
    /**
     * The pager row is reserved only when there is more than one page; codePitch() and drawCode
     * both subtract it.
     */
    private int codePagerH() { return codePages() > 1 ? rowH() + 6 : 0; }

    /** Previous/next buttons for a paged list; each press rebuilds the widgets
     *  and keeps focus on the pressed arrow. */
    private void pager(String prefix, int x, int y, int w, int h, int pages,
                       IntSupplier get, IntConsumer set) {
        // The previous arrow wraps with floorMod, so from page 0 of 2 it goes to page 1. Each
        // press stores the page through set and rebuilds so that initX lays out the new slice. It
        // then refocuses the arrow by id, because the old button object is gone. The narration
        // reads the page current at the time it is spoken.
        button(prefix + "prev", x, y, 22, h, () -> "<", null, CYAN,
            () -> { set.accept(Math.floorMod(get.getAsInt() - 1, pages)); rebuildWidgets(); refocus(prefix + "prev"); },
            () -> true, () -> false)
            .narration = () -> "Previous page, page " + (get.getAsInt() + 1) + " of " + pages;
        // The next arrow mirrors the previous one at the row's right end and wraps from the last
        // page back to page 0.
        button(prefix + "next", x + w - 22, y, 22, h, () -> ">", null, CYAN,
            () -> { set.accept(Math.floorMod(get.getAsInt() + 1, pages)); rebuildWidgets(); refocus(prefix + "next"); },
            () -> true, () -> false)
            .narration = () -> "Next page, page " + (get.getAsInt() + 1) + " of " + pages;
    }
    /** Widgets are rebuilt on a page change; focus follows by button id, as tabs do. */
    private void refocus(String id) {
        // Leaves focus unchanged when no button has the id.
        for (CyberButton b : buttons) if (b.id.equals(id)) { setFocused(b); return; }
    }

    private void initCode() {
        int total = missionCount();
        int per = codePer();
        int pages = codePages();
        // The selection and the page are statics, so they are clamped against the current count
        // and page total. A window resize can change codePer() and leave codePage past the last
        // page.
        if (selMission >= total) selMission = 0;
        codePage = Math.min(codePage, pages - 1);
        // first and end bound this page's slice; on page 1 of 12 missions at 10 a page they are 10
        // and 12, so indices 10 and 11 are shown.
        int first = codePage * per;
        int end = Math.min(total, first + per);
        // Compact shows at most six missions in a grid three wide, with slot / 3 choosing the row.
        // The labels use the server id, or a built id such as C01 for index 0, followed by the
        // state word.
        if (compact()) {
            int cols = 3;
            int w = (right() - left() - 4 * (cols - 1)) / cols;
            for (int i = first; i < end; i++) {
                int index = i;
                int slot = i - first;
                // Selecting only changes the static and refreshes; no request is sent. The hint
                // button's suppliers read selMission, so they follow at once.
                button("m" + i, left() + (slot % cols) * (w + 4), top() + (slot / cols) * (rowH() + 3), w, rowH(),
                    () -> ClientState.string(mission(index), "id", String.format("C%02d", index + 1)) + " " + mark(mission(index)),
                    null, CYAN, () -> { selMission = index; refresh(); }, () -> true, () -> selMission == index);
            }
            if (pages > 1) {
                // Directly under the two grid rows. drawCode computes the same position for the
                // page label, which it centres between the arrows.
                int pagerY = top() + 2 * (rowH() + 3);
                pager("cp", left(), pagerY, right() - left(), rowH(), pages, () -> codePage,
                    p -> codePage = p);
            }
        } else {
            int w = split() - left() - 10;
            int pitch = codePitch();
            for (int i = first; i < end; i++) {
                int index = i;
                // Each row is pitch high including a 4-pixel gap and starts 4 pixels below top().
                // The pager follows at top() + 4 + per * pitch, the same expression drawCode uses
                // for its page label.
                button("m" + i, left(), top() + 4 + (i - first) * pitch, w, pitch - 4,
                    () -> mark(mission(index)) + "  " + ClientState.string(mission(index), "id", "") + "  "
                        + ClientState.string(mission(index), "title", "..."),
                    Icons.Kind.BRACKETS, CYAN, () -> { selMission = index; refresh(); },
                    () -> true, () -> selMission == index);
            }
            if (pages > 1) {
                pager("cp", left(), top() + 4 + per * pitch, w, rowH(), pages, () -> codePage, p -> codePage = p);
            }
        }

        // Hints for the selected mission, one per press, three at most.
        int bx = compact() ? left() : split() + 10;
        int bw = right() - bx;
        // The label counts the hints the server has already returned: with one shown it reads SHOW
        // HINT 2/3. The request carries the mission as a 1-based number, selMission + 1, and is
        // refused while the mission is UNAVAILABLE. Apart from missing data, the only other reason
        // for the disabled state is that all three hints are shown.
        button("hint", bx, bottom() - rowH(), bw, rowH(),
            () -> {
                int shown = ClientState.arrayOf(mission(selMission), "hints").size();
                return shown >= 3 ? "ALL 3 HINTS SHOWN" : "SHOW HINT " + (shown + 1) + "/3";
            },
            null, AMBER, () -> act(CyberNetwork.HINT, selMission + 1, "Hint sent to chat and shown here."),
            () -> ClientState.ready() && ClientState.arrayOf(mission(selMission), "hints").size() < 3
                && !ClientState.string(mission(selMission), "state", "").equals("UNAVAILABLE"), () -> false)
            .why = () -> ClientState.string(mission(selMission), "state", "").equals("UNAVAILABLE")
                ? "Finish the previous mission first." : "All three hints are already shown.";
    }

    // ---- gear ----

    private String gearSel()  { return ClientState.string(ClientState.objectOf("gear"), "selected", ""); }
    private String gearWorn() { return ClientState.string(ClientState.objectOf("gear"), "worn", ""); }

    /** The visor shelf: three colour buttons choose, WEAR and TAKE OFF act. */
    private void initGear() {
        int x = left();
        // The colour buttons span the left column (the full width when compact). In the wide
        // layout they start 34 pixels down, below the heading, and drawGear's visor previews sit
        // below them at top() + 62.
        int w = (compact() ? right() - left() : split() - left() - 10);
        int bw = (w - 8) / 3;
        for (int i = 0; i < 3; i++) {
            final int index = i;
            final String colour = CyberItems.VISOR_COLOURS[i];
            int accent = i == 0 ? CYAN : i == 1 ? MAGENTA : AMBER;
            // Each colour has its own accent by position and sends its 0-based index. The button
            // shows as selected when the server's selected colour equals this colour string.
            button("g" + i, x + i * (bw + 4),
                top() + (compact() ? 2 : 34), bw, compact() ? rowH() : 22,
                () -> colour.toUpperCase(), null, accent,
                () -> act(CyberNetwork.GEAR_SELECT, index, "Selecting " + colour + "..."),
                ClientState::ready, () -> gearSel().equals(colour));
        }

        int bx = compact() ? left() : split() + 10;
        int bwh = right() - bx;
        int bww = (bwh - 4) / 2;
        // WEAR needs a selection and an empty worn value. gearWorn() reads "other" for headgear
        // outside this set, which also blocks WEAR, and the WEAR reason then points at TAKE OFF.
        button("wear", bx, bottom() - rowH(), bww, rowH(), () -> "WEAR SELECTED", Icons.Kind.VISOR, OK,
            () -> act(CyberNetwork.GEAR_WEAR, 0, "Wear requested..."),
            () -> ClientState.ready() && !gearSel().isEmpty() && gearWorn().isEmpty(), () -> false)
            .why = () -> gearSel().isEmpty() ? "Select a colour first."
                : "Your head slot is in use: TAKE OFF first.";
        // TAKE OFF is disabled both when nothing is worn and when the worn value is "other".
        button("remove", bx + bww + 4, bottom() - rowH(), bwh - bww - 4, rowH(), () -> "TAKE OFF", null, CYAN,
            () -> act(CyberNetwork.GEAR_REMOVE, 0, "Take-off requested..."),
            () -> ClientState.ready() && !gearWorn().isEmpty() && !gearWorn().equals("other"), () -> false)
            .why = () -> "No AMPERE CITY visor is worn.";
    }

    // ---- build ----

    private JsonObject plot() { return ClientState.objectOf("plot"); }

    private int moduleCount() {
        // The real size from the server state.
        int n = ClientState.arrayOf(plot(), "modules").size();
        // 19 is the placeholder count before any server state arrives, so the grid and pager still
        // lay out.
        return n == 0 ? 19 : n;   // before any server state arrives
    }
    private JsonObject module(int i) {
        JsonArray list = ClientState.arrayOf(plot(), "modules");
        // An index past the end gives an empty object, so names fall back to "..." and the module
        // reads as locked.
        return i < list.size() ? list.get(i).getAsJsonObject() : new JsonObject();
    }
    private boolean inside() { return ClientState.boolOf(plot(), "inside", false); }

    // Page state for the module list (cosmetic, like codePage; static so it
    // survives rebuilding the widgets).
    private static int buildPage = 0;
    private int buildCols() { return compact() ? 3 : 2; }
    private int buildRh()   { return compact() ? 15 : 20; }
    /** Modules per page: all of them when the rows fit above the reserved
     *  band, otherwise as many full rows as fit beside a pager row. */
    private int buildPer()  {
        int total = moduleCount();
        int cols = buildCols();
        int pitch = buildRh() + 3;
        // The reserved band is 48 pixels in the wide layout; compact also reserves 33 pixels plus
        // two button rows and 7 more. In the 360-high example, avail is 330 - 66 - 48 = 216.
        // Nineteen modules in two columns need 10 rows of 23, which is 230 and too many. So (216 -
        // 23) / 23 = 8 rows fit beside the pager row, giving 16 modules a page and 2 pages.
        int avail = bottom() - top() - (compact() ? 33 + buildRh() * 2 + 7 : 48);
        if (((total + cols - 1) / cols) * pitch <= avail) return total;
        int maxRows = Math.max(1, (avail - pitch) / pitch);
        return cols * maxRows;
    }
    private int buildPages() { return (moduleCount() + buildPer() - 1) / buildPer(); }

    /**
     * Height of the grid plus the pager row, where drawBuild starts the selected module's
     * description. For 16 a page in two columns that is 8 rows of 23 plus 23, which is 207.
     */
    private int buildListH() {
        return ((buildPer() + buildCols() - 1) / buildCols()) * (buildRh() + 3)
            + (buildPages() > 1 ? buildRh() + 3 : 0);
    }

    private void initBuild() {
        int x = left();
        int w = compact() ? right() - left() : split() - left() - 10;
        int cols = buildCols();
        int bw = (w - 4 * (cols - 1)) / cols;
        int rh = buildRh();
        int total = moduleCount();
        int per = buildPer();
        int pages = buildPages();
        // Every module gets a slot whatever its lock state: a locked module's
        // row is still the way to learn what it does and how it is unlocked.
        if (selModule >= total) selModule = 0;
        // Clamped like codePage, since a resize can change buildPer() and with it the page count.
        buildPage = Math.min(buildPage, pages - 1);
        int first = buildPage * per;
        int end = Math.min(total, first + per);
        // The pager goes directly under the last row of a full page, so it stays in the same place
        // on a shorter last page.
        if (pages > 1) pager("bp", x, top() + ((per + cols - 1) / cols) * (rh + 3), w, rh,
            pages, () -> buildPage, p -> buildPage = p);
        for (int i = first; i < end; i++) {
            int index = i;
            int slot = i - first;
            // Locked modules are dimmed and say so in their label and narration.
            CyberButton b = button("mod" + i, x + (slot % cols) * (bw + 4), top() + (slot / cols) * (rh + 3), bw, rh,
                () -> {
                    String name = ClientState.string(module(index), "name", "...");
                    return (!ClientState.boolOf(module(index), "unlocked", false)
                            && font.width(name + " (locked)") <= bw - 12)
                        ? name + " (locked)" : name;
                },
                null, MAGENTA, () -> { selModule = index; refresh(); }, () -> true, () -> selModule == index);
            // Locked modules stay enabled so that they can be selected to read their description.
            // dim only quiets their text, and not while they are selected.
            b.dim = () -> !ClientState.boolOf(module(index), "unlocked", false);
            b.narration = () -> ClientState.string(module(index), "name", "...")
                + (ClientState.boolOf(module(index), "unlocked", false) ? "" : ", locked");
        }

        // Two rows of three actions at the bottom of the right column.
        int bx = compact() ? left() : split() + 10;
        int bwh = right() - bx;
        int bww = (bwh - 8) / 3;
        // Two rows of three with a 3-pixel gap end at bottom(): by is bottom() - 2 * rh - 3, and
        // the second row starts at bottom() - rh.
        int by = bottom() - rh * 2 - 3;
        String where = "Stand inside your plot (behind the Maker Hall).";
        // PLACE sends the 0-based module index. It needs the player inside the plot and the
        // selected module unlocked. The reason names the location first, then the module's own how
        // text.
        button("place", bx, by, bww, rh, () -> "PLACE", Icons.Kind.CUBE, MAGENTA,
            () -> act(CyberNetwork.BUILD_PLACE, selModule, "Placing where you look..."),
            () -> ClientState.ready() && inside() && ClientState.boolOf(module(selModule), "unlocked", false), () -> false)
            .why = () -> !inside() ? where
                : "This module is locked. " + ClientState.string(module(selModule), "how", "");
        // ROTATE, REMOVE and UNDO all require a history count above zero in the plot state, and
        // all show the location reason first.
        button("rotate", bx + bww + 4, by, bww, rh, () -> "ROTATE", null, MAGENTA,
            () -> act(CyberNetwork.BUILD_ROTATE, 0, "Rotating..."),
            () -> ClientState.ready() && inside() && ClientState.intOf(plot(), "history", 0) > 0, () -> false)
            .why = () -> !inside() ? where : "Place a module first.";
        button("removelast", bx + 2 * (bww + 4), by, bwh - 2 * (bww + 4), rh, () -> "REMOVE", null, MAGENTA,
            () -> act(CyberNetwork.BUILD_REMOVE, 0, "Removing last module..."),
            () -> ClientState.ready() && inside() && ClientState.intOf(plot(), "history", 0) > 0, () -> false)
            .why = () -> !inside() ? where : "Place a module first.";
        by = bottom() - rh;
        button("undo", bx, by, bww, rh, () -> "UNDO", null, CYAN,
            () -> act(CyberNetwork.BUILD_UNDO, 0, "Undoing..."),
            () -> ClientState.ready() && inside() && ClientState.intOf(plot(), "history", 0) > 0, () -> false)
            .why = () -> !inside() ? where : "Nothing to undo yet.";
        // While supplyWait is above zero, the label shows the remaining count, for example
        // SUPPLIES 42s, and the button stays disabled.
        button("supplies", bx + bww + 4, by, bww, rh,
            () -> ClientState.intOf(plot(), "supplyWait", 0) > 0
                ? "SUPPLIES " + ClientState.intOf(plot(), "supplyWait", 0) + "s" : "SUPPLIES", null, CYAN,
            () -> act(CyberNetwork.BUILD_SUPPLIES, 0, "Supplies requested..."),
            () -> ClientState.ready() && ClientState.intOf(plot(), "supplyWait", 0) == 0, () -> false)
            .why = () -> "Supplies refill once a minute.";
        // One button, three moments: check, prove, stop.
        button("check", bx + 2 * (bww + 4), by, bwh - 2 * (bww + 4), rh,
            () -> !ClientState.boolOf(plot(), "circuit", false) ? "CHECK"
                : ClientState.boolOf(plot(), "proving", false) ? "STOP" : "PROVE", null, OK,
            () -> {
                // The press chooses its request from the same two flags the label shows: CHECK
                // when no circuit is recorded, PROVE with argument 1 while proving, and otherwise
                // PROVE with 0. Being enabled while proving, even outside the plot, keeps STOP usable after
                // leaving it. A proven district disables the button.
                if (!ClientState.boolOf(plot(), "circuit", false))
                    act(CyberNetwork.BUILD_CHECK, 0, "Checking your circuit...");
                else if (ClientState.boolOf(plot(), "proving", false))
                    act(CyberNetwork.BUILD_PROVE, 1, "Stopping the proof...");
                else act(CyberNetwork.BUILD_PROVE, 0, "Starting the district proof...");
            },
            () -> ClientState.ready() && (inside() || ClientState.boolOf(plot(), "proving", false))
                && !ClientState.boolOf(plot(), "district", false), () -> false)
            .why = () -> ClientState.boolOf(plot(), "district", false) ? "Your district is proven." : where;
    }

    // ---- explore ----

    private JsonObject prefs() { return ClientState.objectOf("prefs"); }

    private int discCount() {
        JsonArray ds = ClientState.arrayOf("discoveries");
        // At least 1, so the floorMod calls on the arrows always have a non-zero divisor even with
        // no discoveries.
        return Math.max(1, ds.size());
    }

    // The discovery pager row sits under the DISCOVERIES heading.
    private int pagerY() { return top() + (compact() ? 12 : 20); }

    private void initExplore() {
        // A pager: one discovery at a time, arrows either side.
        int px = left() + (compact() ? 0 : 10);
        int pw = compact() ? right() - left() : split() - left() - 20;
        int py = pagerY();
        // Browsing changes only the static selDisc and refreshes. drawExplore reduces it modulo
        // the real count, so an out-of-range value still picks a valid entry.
        button("dprev", px, py, 22, rowH(), () -> "<", null, MAGENTA,
            () -> { selDisc = Math.floorMod(selDisc - 1, discCount()); refresh(); },
            () -> true, () -> false).narration = () -> "Previous discovery";
        button("dnext", px + pw - 22, py, 22, rowH(), () -> ">", null, MAGENTA,
            () -> { selDisc = Math.floorMod(selDisc + 1, discCount()); refresh(); },
            () -> true, () -> false).narration = () -> "Next discovery";

        int bx = compact() ? left() : split() + 10;
        int bw = right() - bx;
        int rh = rowH();
        // The three toggles sit in the right column from top() + 26 in the wide layout, or in the
        // bottom three rows when compact; drawExplore stops its text above those rows.
        int y = compact() ? bottom() - 3 * (rh + 3) : top() + 26;
        // Each toggle sends the wanted new value: 0 when the preference is on now, 1 when it is
        // off. The label and the argument read the same flag, so they always agree.
        button("rain", bx, y, bw, rh, () -> "RAIN: " + (ClientState.boolOf(prefs(), "rain", false) ? "ON" : "OFF"),
            null, CYAN, () -> act(CyberNetwork.PREF_RAIN, ClientState.boolOf(prefs(), "rain", false) ? 0 : 1,
                "Weather change requested..."),
            ClientState::ready, () -> false);
        button("motion", bx, y + rh + 3, bw, rh,
            () -> "REDUCED MOTION: " + (ClientState.boolOf(prefs(), "reducedMotion", false) ? "ON" : "OFF"),
            null, CYAN, () -> act(CyberNetwork.PREF_MOTION, ClientState.boolOf(prefs(), "reducedMotion", false) ? 0 : 1, "Saved."),
            ClientState::ready, () -> false);
        // The help-bar preference defaults to on when absent, unlike rain and reduced motion,
        // which default to off.
        button("hud", bx, y + 2 * (rh + 3), bw, rh,
            () -> "HELP BAR AT TOP: " + (ClientState.boolOf(prefs(), "hud", true) ? "ON" : "OFF"),
            null, CYAN, () -> act(CyberNetwork.PREF_HUD, ClientState.boolOf(prefs(), "hud", true) ? 0 : 1, "Saved."),
            ClientState::ready, () -> false);
    }

    /**
     * Kept in statics like lastTab. initCode and initBuild clamp the first two, and drawExplore
     * reduces selDisc by the discovery count.
     */
    private static int selMission = 0;
    private static int selModule  = 0;
    private static int selDisc = 0;   // which discovery's page is showing

    // ---- drawing ----

    private void line(GuiGraphicsExtractor g, String text, int x, int y, int max, int colour) {
        // Cut to the width rather than crossing the edge.
        g.text(this.font, this.font.plainSubstrByWidth(text, Math.max(8, max)), x, y, colour, false);
    }

    private int para(GuiGraphicsExtractor g, String text, int x, int y, int max, int colour, int maxLines) {
        String word = "";
        int lines = 0;
        for (String w : text.split(" ")) {
            String candidate = word.isEmpty() ? w : word + " " + w;
            // The isEmpty test keeps a first word on its line even when that word alone is too
            // wide; line() then cuts it.
            if (!word.isEmpty() && this.font.width(candidate) > max) {
                lines++;
                if (lines >= maxLines) {
                    line(g, word + " ...", x, y, max, colour);
                    return y + 11;
                }
                line(g, word, x, y, max, colour);
                y += 11;
                word = w;
            } else {
                word = candidate;
            }
        }
        // Draws whatever is left after the last word, without the ellipsis.
        if (!word.isEmpty()) {
            line(g, word, x, y, max, colour);
            y += 11;
        }
        return y;
    }

    private void label(GuiGraphicsExtractor g, String text, int x, int y, int colour) {
        g.text(this.font, text, x, y, colour, false);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Painted here instead of calling super: one flat, nearly opaque fill.
        g.fill(0, 0, this.width, this.height, BG);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Draws in this order: background, header, panel, clipped tab content, footer, then the
        // widgets through super, so the buttons sit over the panel.
        g.fill(0, 0, width, height, BG);
        g.fill(0, 0, width, 2, CYAN);

        int t = compact() ? 4 : 7;
        var iconSide = 16;
        Icons.draw(g, Icons.Kind.BOLT, left(), t, iconSide, MAGENTA);
        label(g, "AMPERE CITY", left() + iconSide + 6, t + 4, INK);
        int titleW = font.width("AMPERE CITY") + 8;
        line(g, compact() ? "CITY MENU" : "CITY MENU  /  fan-made for Minecraft: Java Edition",
            left() + iconSide + 6 + titleW, t + 4, right() - left() - iconSide - 76, QUIET);
        // Always a sentence: whether the city data is live, then where you are
        // and the current objective.
        JsonObject obj = ClientState.objectOf("objective");
        // has() and ready() give three cases: nothing received yet; received but not ready; or
        // ready, when the location, the objective step and the title are joined.
        String subtitle;
        if (!ClientState.has()) subtitle = "Linking to your city...";
        else if (!ClientState.ready()) subtitle = "City data unavailable (AMPERE CITY world not loaded).";
        else subtitle = ClientState.string("where", "") + "   |   "
            + ClientState.string(obj, "step", "") + " " + ClientState.string(obj, "title", "");
        line(g, subtitle, left(), compact() ? 22 : 27, right() - left(), MUTED);

        // Tabs are buttons; the panel frame sits behind them.
        int panelTop = top();
        int panelBot = bottom();
        // The frame extends 2 pixels past top() and bottom(). The clip that follows is 1 pixel
        // inside the outline, so long content cannot cover the frame; the widgets drawn later by
        // super are outside the clip.
        g.fill(left(), panelTop - 2, right(), panelBot + 2, SURFACE);
        g.outline(left(), panelTop - 2, right() - left(), panelBot - panelTop + 4, LINE);

        // Clip the tab's content to the panel.
        g.enableScissor(left() + 1, panelTop - 1, right() - 1, panelBot + 1);
        switch (tab) {
            case 0 -> drawCity(g);
            case 1 -> drawDistricts(g);
            case 2 -> drawBikes(g);
            case 3 -> drawCode(g);
            case 4 -> drawGear(g);
            case 5 -> drawBuild(g);
            case 6 -> drawExplore(g);
        }
        g.disableScissor();

        // A progress file that cannot be written always shows in the footer. Checked on every
        // frame, it overrides any message from act() only for as long as the flag is set.
        boolean readOnly = ClientState.boolOf("readOnly", false);
        String message = readOnly ? "NOT SAVING: progress file unreadable" : feedback;
        // The footer shows the last act() message in its colour, or the key help in QUIET when
        // there is none.
        String foot = message.isEmpty() ? (compact() ? "1-7 tabs | Tab, Enter | Esc back" : "1-7 tabs  |  Tab / Enter keyboard  |  Esc or M close") : message;
        line(g, foot, left(), height - (compact() ? 16 : 19), right() - left() - (compact() ? 76 : 136),
            message.isEmpty() ? QUIET : readOnly ? WARN : feedbackColour);

        // Keep enabled states, messages and tooltips current.
        refresh();
        // refresh() runs just before this, so every button's enabled state, narration text and
        // tooltip match the latest ClientState on the frame it is drawn.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    /**
     * The target text comes from ObjectiveHud.where, given the same objective object the CITY tab
     * shows.
     */
    private String direction() { return ObjectiveHud.where(ClientState.objectOf("objective")); }

    /**
     * The left column shows the objective step, the title, up to six detail lines (three when
     * compact) and the target line. The wide layout adds the location, the street-light state,
     * mission progress and story text on the right.
     */
    private void drawCity(GuiGraphicsExtractor g) {
        JsonObject m = ClientState.objectOf("objective");
        int bx = left() + 10;
        int bw = (compact() ? right() - left() : split() - left()) - 20;
        int y = top() + 6;
        label(g, "OBJECTIVE " + ClientState.string(m, "step", ""), bx, y, AMBER);
        y += 13;
        line(g, ClientState.string(m, "title", "..."), bx, y, bw, INK);
        y += 14;
        y = para(g, ClientState.string(m, "detail", ""), bx, y, bw, MUTED, compact() ? 3 : 6) + 4;
        para(g, "Target: " + direction(), bx, y, bw, CYAN, 2);

        if (compact()) return;   // compact: the buttons take the rest of the panel
        int sx = split() + 10;
        int sw = right() - sx - 10;
        int y2 = top() + 6;
        label(g, "YOU ARE IN", sx, y2, AMBER);
        y2 += 13;
        line(g, ClientState.string("where", "..."), sx, y2, sw, INK);
        y2 += 16;
        y2 = para(g, "Street lights: " + (ClientState.boolOf("streetLights", false)
            ? "ON" : "OFF (restart them in C01)"), sx, y2, sw,
            ClientState.boolOf("streetLights", false) ? OK : WARN, 2) + 4;
        JsonObject story = ClientState.objectOf("story");
        label(g, "CITY LOG  " + ClientState.intOf(story, "fixed", 0)
            + " of " + ClientState.intOf(story, "total", 12) + " missions done", sx, y2, MAGENTA);
        y2 += 12;
        String endingLine = ClientState.string(story, "ending", "");
        String latest = ClientState.string(story, "latest", "");
        // Story text order: the ending when there is one; otherwise the premise until a latest
        // entry exists, and then "Latest:" with that entry.
        y2 = para(g, !endingLine.isEmpty() ? endingLine
            : latest.isEmpty() ? ClientState.string(story, "premise", "")
            : "Latest: " + latest, sx, y2, sw,
            MUTED, 3) + 4;
        para(g, "Lost? RETURN TO ARRIVAL HALL takes you back to the start." 
             + " It does not change your progress.", sx, y2, sw, QUIET, 3);
    }

    // ---- districts ----

    private void drawDistricts(GuiGraphicsExtractor g) {
        // A schematic of the city in world coordinates, scaled to the panel
        // by City.CITY_LIMITS.
        int panelX = left() + 8;
        int panelY = top() + 4;
        int panelW = (compact() ? right() - left() - 16 : split() - left() - 16);
        // Compact gives the map a fixed 56-pixel height; the wide layout stretches it and leaves
        // 24 pixels for the legend line below.
        int panelH = (compact() ? 56 : (bottom() - top() - 24));
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF0F1826);

        var b = City.CITY_LIMITS;
        // A linear scale from the CITY_LIMITS box to the panel that multiplies before dividing, so
        // x0 maps to panelX and x1 to panelX + panelW. With a span of 400 world units over a
        // 300-pixel panel, a point 100 units past x0 lands 75 pixels in.
        IntUnaryOperator sx = wx -> panelX + (wx - b.x0()) * panelW / (b.x1() - b.x0());
        IntUnaryOperator sz = wz -> panelY + (wz - b.z0()) * panelH / (b.z1() - b.z0());

        // Two ground areas, then the avenues.
        for (int[] a : new int[][]{{48, 30, 190, -200, 0xFF13261C}, {86, -76, 154, -124, 0xFF1C4560}}) {
            // Each entry holds two world corners and a colour. Taking the min and max of the
            // mapped corners makes the fill work whichever corner is larger.
            g.fill(Math.min(sx.applyAsInt(a[0]), sx.applyAsInt(a[2])), Math.min(sz.applyAsInt(a[1]), sz.applyAsInt(a[3])),
                Math.max(sx.applyAsInt(a[0]), sx.applyAsInt(a[2])), Math.max(sz.applyAsInt(a[1]), sz.applyAsInt(a[3])), a[4]);
        }
        // Avenues: at least one pixel wide at any scale.
        for (int[] s : new int[][]{
            {-4, -2, 5, -82}, {-12, -82, 13, -106}, {-76, 20, -67, -206}, {-67, -41, -9, -48},
            {5, -42, 200, -47}, {-62, -91, -13, -98}, {-81, -200, 196, -207}, {28, -86, 35, -206},
            {-62, -1, -10, -5}, {10, -1, 61, -5}}) {
            // The extra pixel on the far edges keeps a thin avenue visible after scaling rounds
            // its width to zero.
            g.fill(Math.min(sx.applyAsInt(s[0]), sx.applyAsInt(s[2])), Math.min(sz.applyAsInt(s[1]), sz.applyAsInt(s[3])),
                Math.max(sx.applyAsInt(s[0]), sx.applyAsInt(s[2])) + 1, Math.max(sz.applyAsInt(s[1]), sz.applyAsInt(s[3])) + 1, 0xFF2A3A55);
        }
        // The Skyway ring.
        int rgX0 = sx.applyAsInt(-132), rgX1 = sx.applyAsInt(205);
        int rgZ0 = sz.applyAsInt(-242), rgZ1 = sz.applyAsInt(52);
        // The ring's corners are scaled like everything else, so its rectangle keeps its place
        // relative to the buildings at any panel size.
        g.outline(rgX0, rgZ0, rgX1 - rgX0, rgZ1 - rgZ0, 0xFF8A3CA8);

        // Buildings, coloured by what they are: name, two corners, colour.
        Object[][] buildings = {
            {"TOWER", -9, -209, 9, -227, MAGENTA},
            {ClientState.boolOf(plot(), "district", false) ? "YOUR DISTRICT" : "PLOT", -24, -131, 23, -178,
                ClientState.boolOf(plot(), "district", false) ? CYAN : MAGENTA},
            {"LAB", 10, -48, 36, -84, MAGENTA},
            {"ARRIVAL", -16, 0, 16, 22, INK},
            {"GREENHOUSE", 72, -152, 98, -178, OK},
            {"ARCADE", -62, -6, -38, -34, CYAN}, {"CAFE", -110, 12, -82, -12, CYAN},
            {"MAKER", -16, -108, 16, -124, MAGENTA}, {"GARAGE", 10, -14, 32, -40, CYAN},
            {"MARKET", -32, -14, -10, -40, AMBER}, {"ARCHIVE", -34, -48, -10, -80, CYAN},
            {"CINEMA", -110, -20, -82, -52, CYAN}, {"ROBOTS", -110, -60, -82, -90, CYAN},
            {"HOMES", -110, -106, -82, -140, CYAN}, {"STUDIO", -110, -148, -82, -180, CYAN},
            {"SERVERS", -62, -52, -38, -84, CYAN}, {"METRO", -62, -104, -38, -130, CYAN},
            {"VAULT", -62, -138, -38, -170, CYAN}, {"POST", -54, 2, -24, 26, AMBER},
            {"HOTEL", 24, 2, 46, 26, AMBER}, {"LIFTS", -60, -210, -36, -232, MAGENTA},
            {"GALLERY", -32, -210, -14, -232, MAGENTA}, {"TESTING", 14, -210, 44, -232, MAGENTA},
            {"POWER", 119, -144, 149, -166, OK}, {"WATER", 88, -52, 114, -72, OK},
            {"DEPOT", 52, -54, 78, -86, OK}, {"SOLAR", 118, -12, 142, -34, OK},
            {"BOOTH", 159, -163, 173, -171, OK},
        };
        // Every box first, so no label is hidden under one; then the labels
        // (only when the map is tall enough), each taking the first free slot
        // around its box and left out when none is free.
        ArrayList<int[]> placed = new ArrayList<>();
        // The buildings array holds a name, the x and z of two corners, and a colour, and is
        // rebuilt each frame, so the plot entry follows the district flag. Pass 0 outlines every
        // box, at least 2 by 2. Pass 1 adds labels only when panelH is over 70, so the 56-high
        // compact map has none. Array order sets label priority, because each label avoids only
        // those placed before it.
        for (int pass = 0; pass < 2; pass++) {
            for (Object[] s : buildings) {
                int rx0 = sx.applyAsInt((int) s[1]), rx1 = sx.applyAsInt((int) s[3]);
                int ry0 = sz.applyAsInt((int) s[2]), ry1 = sz.applyAsInt((int) s[4]);
                int boxX = Math.min(rx0, rx1), boxY = Math.min(ry0, ry1);
                int boxW = Math.max(2, Math.abs(rx1 - rx0)), boxH = Math.max(2, Math.abs(ry1 - ry0));
                if (pass == 0)
                    g.outline(boxX, boxY, boxW, boxH, (int) s[5]);
                else if (panelH > 70)
                    mapLabel(g, placed, (String) s[0], boxX + boxW / 2, boxY, boxY + boxH,
                        boxW / 2, panelX, panelY, panelW, panelH, (int) s[5]);
            }
        }
        // The two area names come last, anchored at a point with half set to 0, so they only take
        // space the building labels left free.
        if (panelH > 70) {
            mapLabel(g, placed, "POWER GARDENS", sx.applyAsInt(119), sz.applyAsInt(0), sz.applyAsInt(0),
                0, panelX, panelY, panelW, panelH, QUIET);
            mapLabel(g, placed, "CIRCUIT AVE", sx.applyAsInt(-72), sz.applyAsInt(-150), sz.applyAsInt(-150),
                0, panelX, panelY, panelW, panelH, QUIET);
        }

        // The active objective, as a pin.
        JsonObject obj = ClientState.objectOf("objective");
        // Clamped 4 pixels in, so the 9 by 9 outline, which reaches 4 pixels on each side of the
        // centre, stays inside the panel. A missing coordinate reads as world 0.
        int targetX = clamp(sx.applyAsInt(ClientState.intOf(obj, "tx", 0)), panelX + 4, panelX + panelW - 5);
        int targetY = clamp(sz.applyAsInt(ClientState.intOf(obj, "tz", 0)), panelY + 4, panelY + panelH - 5);
        g.outline(targetX - 4, targetY - 4, 9, 9, AMBER);
        g.outline(targetX - 3, targetY - 3, 7, 7, AMBER);

        // Where you are, clamped onto the map.
        int youX = clamp(sx.applyAsInt(ClientState.intOf("px", 0)), panelX + 2, panelX + panelW - 3);
        // The marker is 5 by 5, from youX - 2 to youX + 3, hence the 2- and 3-pixel margins in the
        // clamp.
        int youY = clamp(sz.applyAsInt(ClientState.intOf("pz", 0)), panelY + 2, panelY + panelH - 3);
        g.fill(youX - 2, youY - 2, youX + 3, youY + 3, OK);

        // The legend sits below the map.
        int legX = panelX;
        // The legend sits 4 pixels under the map; compact also starts the district list 12 pixels
        // below it.
        int legY = panelY + panelH + 4;
        g.fill(legX, legY + 1, legX + 5, legY + 6, OK);
        label(g, "YOU", legX + 8, legY, OK);
        g.outline(legX + 34, legY, 7, 7, AMBER);
        label(g, "GOAL", legX + 44, legY, AMBER);
        if (!compact()) label(g, "north is up   purple line = Skyway", legX + 80, legY, QUIET);

        int tx = compact() ? left() + 8 : split() + 10;
        int tw = right() - tx - 8;
        int y = compact() ? legY + 12 : top() + 6;
        String[][] here = {
            {"NEON EXCHANGE", "Arrival Hall, Night Market, Bike Garage, Parcel Post (C07), Neon Hotel"},
            {"LOGIC QUARTER", "The Lab, Public Archive, Circuit Avenue: cinema, robots, metro (C04 to C06), arcade, cafe, parkour"},
            {"DREAM FOUNDRY", "Maker Hall, your plot (C12), AMPERE TOWER; Foundry Row: Testing Yard (C08), Lift Works (C09), Exhibition Hall"},
            {"POWER GARDENS", "Lake, greenhouse, stage, Power House (C10), Show Booth (C11), Water Works, Service Depot, Solar Pavilion"},
        };
        // Each district always gets its name line; the wide layout adds up to two detail lines
        // under it.
        for (String[] dst : here) {
            line(g, dst[0] + "  OPEN", tx, y, tw, CYAN);
            y += 11;
            if (!compact()) y = para(g, dst[1], tx, y, tw, MUTED, 2) + 4;
        }
        if (!compact())
            para(g, "Walk or ride: the Skyway (purple line) circles the whole city.", tx, y + 2, tw, QUIET, 3);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Tries a short list of anchor points around a building and draws the
     *  label, on a dark backing, at the first clamped position that overlaps
     *  no label placed before: inside the box at the top, below it, above it,
     *  right of it, left of it. A label with no free slot is not drawn. */
    private void mapLabel(GuiGraphicsExtractor g, List<int[]> placed, String text,
                          int cxMid, int cyTop, int cyBot, int half,
                          int panelX, int panelY, int panelW, int panelH, int colour) {
        int w = font.width(text);
        // Centres an 8-pixel-high line on the box's vertical middle for the two side slots.
        int cy = (cyTop + cyBot) / 2 - 4;
        int[][] cands = {
            {cxMid - w / 2, cyTop + 2},      // inside the box, at the top
            {cxMid - w / 2, cyBot + 2},      // below
            {cxMid - w / 2, cyTop - 11},     // above
            {cxMid + half + 3, cy},          // right of the box
            {cxMid - half - w - 3, cy},      // left of the box
        };
        for (int[] c : cands) {
            // Each candidate is pulled inside the panel before the overlap test, so near an edge
            // two candidates can land on the same spot. The backing rectangle adds 2 pixels all
            // round and is 12 high for the 8-pixel text.
            int x = clamp(c[0], panelX + 1, panelX + panelW - w - 1);
            int y = clamp(c[1], panelY + 1, panelY + panelH - 10);
            int[] rect = {x - 2, y - 2, x + w + 2, y + 10};
            boolean hit = false;
            for (int[] o : placed) {
                // Strict overlap test on both axes, so rectangles that only touch at an edge do
                // not count as a hit.
                if (rect[0] < o[2] && o[0] < rect[2] && rect[1] < o[3] && o[1] < rect[3]) {
                    hit = true; break;
                }
            }
            if (!hit) {
                // Recorded before drawing so that later labels on this map avoid it. The list
                // lasts for one drawDistricts call only.
                placed.add(rect);
                g.fill(rect[0], rect[1], rect[2], rect[3], 0xD00F1826);
                g.text(font, text, x, y, colour, false);
                return;
            }
        }
    }

    // ---- bikes ----

    private void drawBikes(GuiGraphicsExtractor g) {
        JsonObject bk = ClientState.objectOf("bike");
        int bx = left() + 10;
        int bw = (compact() ? right() - left() : split() - left()) - 20;
        int y = top() + 4;
        // The status sentence comes from the bike state; PRACTICE also shows the next gate as
        // 1-based, out of a default of 6 gates.
        String state = bikeState();
        String say = switch (state) {
            case "LOCKED"         -> "LOCKED: the hover lanes need the street lights (C01).";
            case "PRACTICE_READY" -> "READY FOR PRACTICE: ride the 6-gate loop to own a bike.";
            case "PRACTICE"       -> "PRACTICE: next gate " + (ClientState.intOf(bk, "gate", 0) + 1)
                                        + " of " + ClientState.intOf(bk, "gates", 6) + ".";
            case "PARKED"         -> "YOURS: parked in the garage.";
            case "OUT"            -> "YOURS: waiting where you called it.";
            case "RIDING"         -> "YOURS: riding now.";
            default               -> "Status unknown.";
        };
        if (!compact()) {
            // The bike's own item model for the chosen shape and colour, scaled up.
            var preview = new ItemStack(Items.PAPER);
            // A paper stack given this bike's item model component shows the chosen shape and
            // colour. The third argument to HoverBike.model is true while no bike is owned.
            preview.set(DataComponents.ITEM_MODEL,
                ZalvoTia.id(HoverBike.model(variantIndex(bikeVariant()), bikeIndex(bikeColour()), !bikeOwned())));
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(bx + 4, y + 2);
            // A 16-pixel item drawn 3.5 times larger is 56 pixels high, which is why the text
            // below moves down 60.
            pose.scale(3.5F, 3.5F);
            g.item(preview, 0, 0);
            pose.popMatrix();
            y += 60;
        }
        line(g, "HOVER BIKE", bx, y, bw, AMBER);
        y += 12;
        int statusLines = 2;
        y = para(g, say, bx, y, bw, state.equals("LOCKED") ? WARN : INK, statusLines);
        int best = ClientState.intOf(bk, "best", -1);
        if (best > 0) {
            // best is divided by 20 and shown to one decimal in the root locale, so 437 shows as
            // 21.9 s whatever the player's locale. The default of -1, and 0, hide the line.
            line(g, String.format(Locale.ROOT, "Best practice loop: %.1f s", best / 20.0), bx, y, bw, MUTED);
            y += 11;
        }
        int variantIx = variantIndex(bikeVariant());
        // nextCall is the colour in upper case plus the shape label, unless the chosen shape is
        // the first. outNow builds the same from the bike that is out, treating an empty or
        // "standard" shape as having no suffix. When the two strings differ, the text offers CALL
        // MY BIKE as a swap.
        String nextCall = bikeColour().toUpperCase(Locale.ROOT)
            + (variantIx == 0 ? "" : " " + HoverBike.variantLabel(variantIx));
        String variantOut = bikeVariantOut();
        String outNow = bikeOut().isEmpty() ? "" : bikeOut().toUpperCase(Locale.ROOT)
            + (variantOut.isEmpty() || variantOut.equals("standard")
                ? "" : " " + HoverBike.variantLabel(variantIndex(variantOut)));
        if (compact()) {
            // One compact line of controls.
            line(g, "W go  S brake  A/D steer  SHIFT off", bx, y + 2, bw, MUTED);
            // Compact layout has the buttons; one line of state above them if it
            // fits.
            String modelNote = !bikeOwned() ? "BIKE SHAPE AND COLOUR: after the practice loop"
                : (!outNow.isEmpty() && !outNow.equals(nextCall))
                    ? "NEXT CALL: " + nextCall + "  (out now: " + outNow + ")"
                    : "NEXT CALL: " + nextCall;
            // Compact draws this note only when it fits between the status text and the shape row.
            if (modelY() - 11 >= y + 14)
                line(g, modelNote, left() + 2, modelY() - 11,
                    right() - left() - 4, AMBER);
            return;
        }
        int sx = split() + 10;
        int sw = right() - sx - 10;
        label(g, "BIKE SHAPE AND COLOUR", sx, top() + 6, AMBER);
        int sy = colourBottom() + 6;
        if (bikeOwned()) {
            label(g, "NEXT CALL", sx, sy, AMBER);
            line(g, nextCall, sx + 70, sy, sw - 70, INK);
            sy += 12;
            label(g, "OUT NOW", sx, sy, AMBER);
            line(g, outNow.isEmpty() ? "no bike out" : outNow + " bike", sx + 70, sy, sw - 70,
                outNow.isEmpty() ? QUIET : OK);
            sy += 13;
            // One line on how the chosen shape feels.
            line(g, HoverBike.variantLabel(variantIx) + ": " + HoverBike.FEEL[variantIx],
                sx, sy, sw, INK);
            sy += 12;
            sy = para(g, !outNow.isEmpty() && !outNow.equals(nextCall)
                    ? "Press CALL MY BIKE to swap the bike out now for a " + nextCall + " one."
                    : "A new shape or colour is used the next time you call your bike.",
                sx, sy, sw, MUTED, 2) + 2;
            // Each locked shape says how to unlock it, one line apiece.
            for (int vi = 1; vi < HoverBike.VARIANTS.length; vi++)
                if (!variantUnlocked(vi))
                    sy = para(g, ClientState.string(variantInfo(vi), "how", ""),
                        sx, sy, sw, QUIET, 1) + 1;
        } else {
            sy = para(g, "Finish the practice loop to own a bike, then choose its shape and colour here.", sx, sy, sw, MUTED, 2) + 2;
        }
        if (!goldUnlocked())
            sy = para(g, "GOLD: collect all 30 data shards (you have "
                + ClientState.intOf("shards", 0) + ").", sx, sy, sw, QUIET, 2) + 2;
        // Counts the lines left for the handling text after the 17-pixel heading gap, at 11 pixels
        // a line. Below two, only the one-line key summary is drawn, held near bottom() when there
        // is room.
        int maxLines = (bottom() - sy - 17) / 11;
        if (maxLines < 2) {
            if (sy <= bottom() - 12) line(g, "W go  S brake  A/D steer  SHIFT off",
                sx, Math.max(sy + 2, bottom() - 12), sw, MUTED);
            return;
        }
        label(g, "HOW IT HANDLES", sx, sy + 4, AMBER);
        sy += 17;
        para(g, "W speeds up, S brakes then reverses slowly, A/D steer"
            + " (or look where you want to go), SHIFT steps off. It"
            + " hovers over the dark asphalt lanes only, with no flying and no"
            + " traffic. Practice bikes always have amber lights.", sx, sy, sw, MUTED, maxLines);
    }

    // ---- code ----

    private void drawCode(GuiGraphicsExtractor g) {
        JsonObject m = mission(selMission);
        // Compact grid rows, the ceiling of codePer() / 3: six missions give 2 rows.
        int rows = (codePer() + 2) / 3;
        int pages = codePages();
        if (pages > 1) {
            String pageLabel = "PAGE " + (codePage + 1) + " / " + pages;
            // Same positions as the pager in initCode; the label is centred in the gap between the
            // two arrows.
            int pagerY = compact() ? top() + 2 * (rowH() + 3) : top() + 4 + codePer() * codePitch();
            int pagerW = compact() ? right() - left() : split() - left() - 10;
            label(g, pageLabel, left() + (pagerW - font.width(pageLabel)) / 2,
                pagerY + (rowH() - 8) / 2, QUIET);
        }
        int tx = compact() ? left() + 8 : split() + 10;
        int tw = right() - tx - 8;
        // Compact starts the details under the grid rows and the pager row; the wide layout uses
        // the right column.
        int y = compact() ? top() + rows * (rowH() + 3) + (pages > 1 ? rowH() + 3 : 0) + 4 : top() + 6;
        String state = ClientState.string(m, "state", "");
        line(g, mark(m) + "  " + ClientState.string(m, "id", "") + "  "
            + ClientState.string(m, "title", "..."), tx, y, tw,
            state.equals("COMPLETED") ? OK : CYAN);
        y += 12;
        line(g, ClientState.string(m, "concept", ""), tx, y, tw, AMBER);
        y += 12;
        y = para(g, "Where: " + ClientState.string(m, "where", ""), tx, y, tw, MUTED, 2);
        // A locked mission shows only its heading, concept and location, then the lock line, and
        // returns.
        if (state.equals("UNAVAILABLE")) {
            para(g, "Locked: finish the previous mission first.", tx, y + 2, tw, WARN, 2);
            return;
        }
        line(g, "Tests run: " + ClientState.intOf(m, "attempts", 0), tx, y, tw, QUIET);
        y += 11;
        String trace = ClientState.string(m, "trace", "");
        if (!trace.isEmpty()) y = para(g, "Last result: " + trace, tx, y, tw, INK, compact() ? 2 : 3);
        JsonArray hints = ClientState.arrayOf(m, "hints");
        // Compact shows only the newest hint; hints stop above the hint button.
        int start = compact() ? Math.max(0, hints.size() - 1) : 0;
        // The loop stops once y reaches rowH() + 12 above bottom(), keeping the hints above the
        // hint button.
        for (int i = start; i < hints.size() && y < bottom() - rowH() - 12; i++) {
            y = para(g, "Hint " + (i + 1) + ": " + hints.get(i).getAsString(), tx, y, tw, AMBER, 3);
        }
        if (!compact()) {
            int px = left() + 10;
            int pw = split() - left() - 20;
            // Placed under the list and the pager. The note is drawn only with at least 22 pixels
            // left, and uses at most four lines of 10.
            int py = top() + 4 + codePer() * codePitch() + codePagerH() + 2;
            if (bottom() - py >= 22)
                para(g, "Each mission is a real machine in the city. Missions"
                    + " unlock in order. Hints explain the idea; they never"
                    + " cost anything.", px, py, pw, QUIET,
                    Math.min(4, (bottom() - py) / 10));
        }
    }

    // ---- gear ----

    private void drawGear(GuiGraphicsExtractor g) {
        int bx = left() + 10;
        int bw = (compact() ? right() - left() : split() - left()) - 20;
        if (!compact()) {
            label(g, "VISOR HELMET  /  PREVIEW", bx, top() + 6, AMBER);
            // One visor drawn above each colour button.
            int slot = (split() - left() - 10 - 8) / 3;
            // slot equals the width of initGear's colour buttons, (w - 8) / 3 with w the left
            // column less 10. A 16-pixel item drawn 1.6 times larger is about 25 pixels wide, so
            // starting 12 pixels left of the slot's middle centres each visor.
            for (int i = 0; i < 3; i++) {
                Matrix3x2fStack pose = g.pose();
                pose.pushMatrix();
                pose.translate(left() + i * (slot + 4) + slot / 2.0F - 12.0F, top() + 62);
                pose.scale(1.6F, 1.6F);
                g.item(new ItemStack(CyberItems.VISORS.get(CyberItems.VISOR_COLOURS[i])), 0, 0);
                pose.popMatrix();
            }
            para(g, "Cosmetic only: no protection or bonus. Selecting never changes your inventory.",
                bx, top() + 96, bw, QUIET, 3);
        }
        int tx = compact() ? left() + 8 : split() + 10;
        int tw = right() - tx - 8;
        // Compact starts the text below the single row of colour buttons.
        int y = compact() ? top() + rowH() + 8 : top() + 6;
        String sel = gearSel();
        String worn = gearWorn();
        label(g, "SELECTED", tx, y, AMBER);
        line(g, sel.isEmpty() ? "NOT SELECTED" : sel.toUpperCase(), tx + 70, y, tw - 70,
            sel.isEmpty() ? QUIET : INK);
        y += 14;
        label(g, "WORN NOW", tx, y, AMBER);
        line(g, worn.isEmpty() ? "nothing on your head"
            : worn.equals("other") ? "other headgear" : worn.toUpperCase() + " visor", tx + 70, y, tw - 70,
            worn.isEmpty() ? QUIET : OK);
        y += 16;
        para(g, "WEAR puts the selected visor on only if your head slot is empty."
            + " TAKE OFF moves it to your inventory.", tx, y, tw, MUTED, compact() ? 2 : 4);
    }

    // ---- build ----

    private void drawBuild(GuiGraphicsExtractor g) {
        JsonObject p = plot();
        int pages = buildPages();
        if (pages > 1) {
            String pageLabel = "PAGE " + (buildPage + 1) + " / " + pages;
            // Same position as the pager in initBuild, so the page label sits between its arrows.
            int pagerY = top() + ((buildPer() + buildCols() - 1) / buildCols()) * (buildRh() + 3);
            int pagerW = compact() ? right() - left() : split() - left() - 10;
            label(g, pageLabel, left() + (pagerW - font.width(pageLabel)) / 2,
                pagerY + (buildRh() - 8) / 2, QUIET);
        }
        // The selected module, under the list.
        int bx = left() + 8;
        int bw = (compact() ? right() - left() : split() - left()) - 16;
        // Starts under the module grid and the pager, using the same buildListH() that sizes them.
        int y = top() + buildListH() + 4;
        JsonObject mod = module(selModule);
        line(g, ClientState.string(mod, "name", "")
            + (ClientState.boolOf(mod, "unlocked", false) ? "" : "  (locked)"), bx, y, bw, MAGENTA);
        y += 11;
        y = para(g, ClientState.string(mod, "role", ""), bx, y, bw, MUTED, compact() ? 1 : 2);
        if (!ClientState.boolOf(mod, "unlocked", false) && !compact())
            para(g, "To unlock: " + ClientState.string(mod, "how", ""), bx, y, bw, QUIET, 1);

        int tx = compact() ? left() + 8 : split() + 10;
        int tw = right() - tx - 8;
        int y2 = compact() ? y + 2 : top() + 6;
        boolean claimed = ClientState.boolOf(p, "claimed", false);
        boolean in = inside();
        // Checked in order: the plot belongs to someone else, it is unclaimed, the player is
        // inside it, or the player is elsewhere.
        String where = ClientState.boolOf(p, "ownedByOther", false) ? "This plot belongs to another explorer."
            : !claimed ? "Not claimed yet: walk into the plot behind the Maker Hall."
            : in ? "You are in your plot. BUILD MODE is on."
            : "Your plot is right behind the Maker Hall (the purple MAKER sign).";
        if (!compact()) {
            label(g, "YOUR PLOT  48 x 48", tx, y2, AMBER);
            y2 += 13;
        }
        y2 = para(g, where, tx, y2, tw, in ? OK : INK, compact() ? 1 : 2);
        if (!compact()) {
            y2 = para(g, "Look at the ground and press PLACE. UNDO keeps your last 10 module actions ("
                + ClientState.intOf(p, "history", 0) + " now). You can build up to 36 blocks above the street.",
                tx, y2 + 2, tw, MUTED, 3);
            y2 = para(g, "Circuit: " + (ClientState.boolOf(p, "circuit", false) ? "WORKS (trigger -> signal -> light)"
                : "not checked yet: place a lamp and a trigger, wire them with redstone, press CHECK."),
                tx, y2 + 2, tw, ClientState.boolOf(p, "circuit", false) ? OK : QUIET, 3);
            if (ClientState.boolOf(p, "circuit", false))
                para(g, "District (C12): " + (ClientState.boolOf(p, "district", false)
                    ? "PROVEN: an event, a condition and a sequence."
                    : ClientState.boolOf(p, "proving", false) ? "proof running: follow the chat, STOP to cancel."
                    : "build a button, a Key Gate and lamps that light one after another, then PROVE."),
                    tx, y2 + 2, tw, ClientState.boolOf(p, "district", false) ? OK : QUIET, 3);
        }
    }

    // ---- explore ----

    private void drawExplore(GuiGraphicsExtractor g) {
        int bx = left() + (compact() ? 0 : 10);
        int bw = compact() ? right() - left() : split() - left() - 20;
        int y = top() + (compact() ? 0 : 6);

        // The active discovery: found ones in full, not-yet ones as their hint.
        JsonArray discoveries = ClientState.arrayOf("discoveries");
        int total = discoveries.size();
        int foundN = 0;
        // Counts the entries flagged found; the total is the full list size, found or not.
        for (JsonElement d : discoveries) if (ClientState.boolOf(d.getAsJsonObject(), "found", false)) foundN++;
        label(g, "DISCOVERIES  " + foundN + " / " + total + "   (< > to browse)", bx, y, AMBER);
        int py = pagerY();
        y = py + rowH() + 4;
        // Compact keeps the text above the three buttons at the bottom.
        int yMax = compact() ? bottom() - 3 * (rowH() + 3) - 14 : bottom() - 4;
        // yMax, computed just above, keeps compact text above the three toggles and wide text 4
        // pixels above bottom().
        if (total > 0) {
            // floorMod keeps the index in range even when selDisc is negative or the list has
            // shrunk since it was set.
            int active = Math.floorMod(selDisc, total);
            JsonObject d = discoveries.get(active).getAsJsonObject();
            // The arrows are 22 wide at bx and at bx + bw - 22, so the title line starts 6 pixels
            // past the left arrow and its width, bw - 56, ends 6 pixels before the right one.
            boolean found = ClientState.boolOf(d, "found", false);
            // Between the pager's arrows (arrow at x, arrow at x+bw-22).
            line(g, (active + 1) + "/" + total + "  "
                + (found ? "FOUND: " : "TO FIND: ")
                + ClientState.string(d, "title", ""), bx + 28, py + (rowH() - 8) / 2,
                bw - 56, found ? MAGENTA : INK);
            // A found discovery shows its text; an unfound one shows only its hint. The line count
            // is whatever fits at 10 pixels a line, from 1 to 12.
            int used = para(g, found ? ClientState.string(d, "text", "")
                : "Where: " + ClientState.string(d, "hint", ""), bx, y, bw,
                found ? MUTED : QUIET, Math.max(1, Math.min(12, (yMax - y) / 10)));
            y = used + 3;
        }

        if (compact()) {
            line(g, "DATA SHARDS " + ClientState.intOf("shards", 0) + " / "
                + ClientState.intOf("shardsTotal", 30), bx, Math.min(y + 2, yMax + 2), bw, CYAN);
            return;
        }
        int tx = split() + 10;
        int tw = right() - tx - 10;
        // Starts below the three toggles that initExplore places from top() + 26, with 8 pixels to
        // spare.
        int y2 = top() + 26 + 3 * (rowH() + 3) + 8;
        label(g, "COMFORT", tx, top() + 6, AMBER);
        String shardLine = "DATA SHARDS  " + ClientState.intOf("shards", 0) + " / "
            + ClientState.intOf("shardsTotal", 30);
        label(g, shardLine, tx, y2, CYAN);
        Item shard = CyberBlocks.ITEMS.get(BlockSpec.DATA_SHARD);
        // The shard icon is drawn only when CyberBlocks.ITEMS has an entry for it.
        if (shard != null) g.item(new ItemStack(shard), tx + font.width(shardLine) + 6, y2 - 5);
        y2 += 14;
        // Per-area counts, in two columns when they fit; the paragraphs only if
        // they still fit.
        int half = (tw - 6) / 2;
        int ai = 0;
        // Two columns are used only when a sample count line fits half the column.
        boolean cols2 = font.width("Rooftop parkour  5 / 5") + 6 <= half;
        for (JsonElement el : ClientState.arrayOf("shardAreas")) {
            if (y2 > bottom() - 12) break;
            JsonObject a = el.getAsJsonObject();
            int af = ClientState.intOf(a, "found", 0);
            int at = ClientState.intOf(a, "total", 0);
            // With two columns, odd entries shift right by half; a line for an area turns OK when
            // every shard in it is found.
            int ox = tx + 6 + (cols2 && ai % 2 == 1 ? half : 0);
            line(g, ClientState.string(a, "area", "") + "  " + af + " / " + at,
                ox, y2, (cols2 ? half : tw) - 6, af == at ? OK : INK);
            // y moves down after each right-hand entry in two columns, or after every entry in
            // one.
            if (!cols2 || ai % 2 == 1) y2 += 10;
            ai++;
        }
        // An odd count leaves a left entry alone on its row, so that row's height is added here.
        if (cols2 && ai % 2 == 1) y2 += 10;
        // Each paragraph takes up to three lines of 10 and is skipped when no full line fits.
        int shown = Math.min(3, (bottom() - y2 - 6) / 10);
        if (shown > 0)
            y2 = para(g, "Glowing crystals on small pedestals. Walk through one"
                + " (or right-click it). Find 10: a new build piece. All 30: the"
                + " GOLD bike colour (BIKES tab).", tx, y2 + 2, tw, QUIET, shown) + 4;
        int fine = Math.min(3, (bottom() - y2 - 4) / 10);
        if (fine > 0)
            para(g, "Rain can be switched on or off. Reduced motion"
                + " stops the bike bob and menu fades; mission feedback stays.",
                tx, y2, tw, QUIET, fine);
    }

    // ---- one control type for everything ----

    /** Every control in the screen: a panel with an accent border, an icon or
     *  colour swatch where there is one, a focus rim, and a tooltip saying why
     *  it cannot be used. The narrated message carries the selected and
     *  unavailable states. */
    final class CyberButton extends Button {
        final String id;
        private final Supplier<String> label;
        private final Icons.Kind icon;
        private final int accent;
        private final BooleanSupplier enabled;
        private final BooleanSupplier selected;
        BooleanSupplier dim;             // locked: text drawn quieter unless selected
        /**
         * When set, the narration replaces the label in the message that refresh() builds.
         */
        Supplier<String> narration;
        /**
         * The reason shown as a tooltip, only while the button is disabled.
         */
        Supplier<String> why;
        boolean swatch;                  // draw a colour chip instead of an icon
        /**
         * The last tooltip text, so that refresh() builds a new tooltip only when the reason
         * changes.
         */
        private String lastWhy = "";

        CyberButton(String id, int x, int y, int w, int h, Supplier<String> label,
                    Icons.Kind icon, int accent, Runnable action,
                    BooleanSupplier enabled, BooleanSupplier selected) {
            // The first message is the label, and the press handler ignores the button argument
            // and runs action. The refresh() in the constructor runs before the caller sets
            // narration or why; the next refresh() picks them up.
            super(x, y, w, h, Component.literal(label.get()), b -> action.run(), Button.DEFAULT_NARRATION);
            this.id = id;
            this.label = label;
            this.icon = icon;
            this.accent = accent;
            this.enabled = enabled;
            this.selected = selected;
            refresh();
        }

        void refresh() {
            // active follows the enabled supplier on every refresh, so buttons enable and disable
            // as ClientState changes without a rebuild.
            active = enabled.getAsBoolean();
            String say = narration != null ? narration.get() : label.get();
            // This message is what narration reads, for example "BIKES, tab 3 of 7, selected" or
            // "RAIN: ON, unavailable".
            setMessage(Component.literal(say
                + (selected.getAsBoolean() ? ", selected" : "")
                + (active ? "" : ", unavailable")));
            String tip = active ? "" : (why != null ? why.get() : "");
            // An empty reason, which every enabled button has, removes the tooltip.
            if (!tip.equals(lastWhy)) {
                setTooltip(tip.isEmpty() ? null : Tooltip.create(Component.literal(tip)));
                lastWhy = tip;
            }
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            // Hover counts only on an active button, so a disabled button keeps its dim fill and
            // dashed edge under the mouse.
            boolean hot = isHovered() && active;
            boolean focused = isFocused();
            boolean sel = selected.getAsBoolean();

            g.fill(x, y, x + w, y + h, !active ? 0xFF121A26 : hot ? RAISED : SURFACE);
            // Solid border when usable, dashed top and bottom edges when not.
            if (!active) {
                // Dashes 2 pixels long every 4 pixels along the top and bottom edges; the last
                // dash is cut at the right edge.
                for (int px = x; px < x + w; px += 4) {
                    g.fill(px, y, Math.min(px + 2, x + w), y + 1, OUTLINE);
                    g.fill(px, y + h - 1, Math.min(px + 2, x + w), y + h, OUTLINE);
                }
            } else {
                // The accent outline shows when the button is hovered or selected; otherwise the
                // outline is OUTLINE.
                g.outline(x, y, w, h, hot ? accent : (sel ? accent : OUTLINE));
            }
            // Selected: a solid accent rail under the button, so "chosen" does
            // not rely on focus.
            if (sel) g.fill(x + 1, y + h - 3, x + w - 1, y + h - 1, accent);
            // Focus: a second inner rim and a side mark, never colour alone.
            if (focused) {
                g.outline(x - 1, y - 1, w + 2, h + 2, INK);
                g.outline(x + 1, y + 1, w - 2, h - 2, INK);
                g.fill(x + 2, y + 3, x + 4, y + h - 3, INK);
            }

            int iconW = 0;
            // Icons need at least 20 pixels of height, so 16-pixel compact buttons never show one
            // even when given an icon. iconW reserves 16 pixels plus a 4-pixel gap.
            if (icon != null && h >= 20) {
                Icons.draw(g, icon, x + 6, y + (h - 16) / 2, 16, active ? accent : QUIET);
                iconW = 16 + 4;
            } else if (swatch) {
                // The chip is at most 6 pixels, shrinking on buttons under 14 high, and reserves
                // its size plus 3 pixels.
                int s = Math.min(6, h - 8);
                g.fill(x + 5, y + (h - s) / 2, x + 5 + s, y + (h - s) / 2 + s,
                    active ? accent : QUIET);
                iconW = s + 3;
            }
            // Text is cut to the room left: 8 pixels plus the chip on swatch buttons, or 12 plus
            // any icon otherwise, and never less than 8. A 100-wide swatch button 20 high keeps
            // 100 - 8 - 9 = 83 pixels.
            String text = CyberScreen.this.font.plainSubstrByWidth(label.get(), Math.max(8,
                (swatch && iconW > 0 && icon == null) ? w - 8 - iconW : w - 12 - iconW));
            // Swatch text starts right after the chip, icon text right after the icon, and
            // otherwise the label is centred.
            int textX = (swatch && iconW > 0 && icon == null) ? x + 5 + iconW
                : iconW > 0 ? x + 6 + iconW
                : x + (w - CyberScreen.this.font.width(text)) / 2;
            int textY = y + (h - 8) / 2;
            // Text tone: disabled or dimmed and unselected text is QUIET, selected text takes the
            // accent, and everything else is INK.
            int tone = !active ? QUIET
                : (dim != null && dim.getAsBoolean() && !sel) ? QUIET
                : sel ? accent : INK;
            g.text(CyberScreen.this.font, text, textX, textY, tone, false);
        }
    }
}
