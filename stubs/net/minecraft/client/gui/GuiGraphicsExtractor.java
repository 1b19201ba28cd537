// Stand-in for Minecraft's GuiGraphicsExtractor: records what a screen draws (text, items, fills, tooltip) instead of drawing it.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    private enum Kind { TEXT, ITEM, FILL }

    /**
     * One draw call in screen coordinates (after the pose): the position reported in the dump and
     * the visible box (clipped to the scissor area).
     */
    private record Drawn(Kind kind, int x, int y, int x1, int y1, int x2, int y2, int color, String label) {
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Clip rectangles {x1, y1, x2, y2}; the bottom one is the whole screen. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private List<String> tooltip = List.of();

    /** A recorder for a screen of the given GUI size; anything outside it is not visible. */
    public GuiGraphicsExtractor(int width, int height) {
        scissors.push(new int[]{0, 0, width, height});
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer; later draws already cover earlier ones here, so nothing to do. */
    public void nextStratum() {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector2f a = pose.transformPosition(Math.min(x1, x2), Math.min(y1, y2), new Vector2f());
        Vector2f b = pose.transformPosition(Math.max(x1, x2), Math.max(y1, y2), new Vector2f());
        record(Kind.FILL, (int) a.x, (int) a.y, (int) b.x, (int) b.y, color, "");
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // As in the game, text whose colour has no alpha byte (alpha 0) is not drawn.
        if ((color >>> 24) == 0) {
            return;
        }
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        int px = (int) p.x;
        int py = (int) p.y;
        record(Kind.TEXT, px, py, px + font.width(text), py + font.lineHeight - 1, color, stripFormatting(text));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /** Text centred on x. */
    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    /** A 16x16 item icon; recorded with the stack's id and count. */
    public void fakeItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        String label = BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
        record(Kind.ITEM, (int) p.x, (int) p.y, (int) p.x + 16, (int) p.y + 16, 0, label);
    }

    /** The count overlay of an icon; the count is already part of the icon's record. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    /** The tooltip shown at the mouse this frame; the last one set wins. */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        List<String> text = new ArrayList<>();
        for (Component line : lines) {
            text.add(stripFormatting(line.getString()));
        }
        tooltip = text;
    }

    /** Clips later draws to the rectangle (inside any clip already active). */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        int[] outer = scissors.peek();
        scissors.push(new int[]{Math.max(outer[0], (int) a.x), Math.max(outer[1], (int) a.y),
                Math.min(outer[2], (int) b.x), Math.min(outer[3], (int) b.y)});
    }

    public void disableScissor() {
        if (scissors.size() > 1) {
            scissors.pop();
        }
    }

    /**
     * What was drawn, as plain text lines in drawing order: {@code text X Y "…"} and
     * {@code item X Y id xCOUNT}, then {@code tooltip: …} per tooltip line. Text and icons that are
     * clipped away or completely covered by a later opaque fill are left out; clipped text is
     * placed at the left edge of its visible part.
     */
    public String dump() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < drawn.size(); i++) {
            Drawn d = drawn.get(i);
            if (d.kind() == Kind.FILL || isCovered(i)) {
                continue;
            }
            if (d.kind() == Kind.TEXT) {
                out.append("text ").append(d.x()).append(' ').append(d.y()).append(" \"").append(d.label()).append("\"\n");
            } else {
                out.append("item ").append(d.x()).append(' ').append(d.y()).append(' ').append(d.label()).append('\n');
            }
        }
        for (String line : tooltip) {
            out.append("tooltip: ").append(line).append('\n');
        }
        return out.toString();
    }

    /** Adds a draw clipped to the current scissor; nothing is added when none of it is visible. */
    private void record(Kind kind, int x1, int y1, int x2, int y2, int color, String label) {
        int[] clip = scissors.peek();
        int cx1 = Math.max(x1, clip[0]);
        int cy1 = Math.max(y1, clip[1]);
        int cx2 = Math.min(x2, clip[2]);
        int cy2 = Math.min(y2, clip[3]);
        if (cx1 >= cx2 || cy1 >= cy2) {
            return;
        }
        // Clipped text is reported where its visible part starts (a scrolling label moves inside
        // its clip); icons keep their own position.
        int x = kind == Kind.TEXT ? cx1 : x1;
        drawn.add(new Drawn(kind, x, y1, cx1, cy1, cx2, cy2, color, label));
    }

    /** Whether a later fully opaque fill covers all of entry i. */
    private boolean isCovered(int i) {
        Drawn d = drawn.get(i);
        for (int j = i + 1; j < drawn.size(); j++) {
            Drawn f = drawn.get(j);
            if (f.kind() == Kind.FILL && (f.color() >>> 24) == 0xFF
                    && f.x1() <= d.x1() && f.y1() <= d.y1() && f.x2() >= d.x2() && f.y2() >= d.y2()) {
                return true;
            }
        }
        return false;
    }

    /** Removes "§x" formatting codes. */
    private static String stripFormatting(String text) {
        return text.replaceAll("§.", "");
    }
}
