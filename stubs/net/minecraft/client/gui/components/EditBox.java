// Stand-in for Minecraft's EditBox: a one-line text field with cursor, maximum length and focus.
package net.minecraft.client.gui.components;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    /** First character shown; moves so that the cursor stays inside the box. */
    private int displayPos;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the maximum length) and puts the cursor at its end. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursor(value.length());
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    /** The colour of the text. */
    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** A left click inside the shown box focuses it and puts the cursor at the clicked character. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        setFocused(true);
        int offset = (int) Math.floor(event.x()) - textX();
        String shown = value.substring(displayPos);
        moveCursor(displayPos + font.plainSubstrByWidth(shown, Math.max(0, offset)).length());
        return true;
    }

    /** Backspace, Delete, Left, Right, Home and End while the shown box is focused. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    int start = value.offsetByCodePoints(cursor, -1);
                    value = value.substring(0, start) + value.substring(cursor);
                    moveCursor(start);
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(value.offsetByCodePoints(cursor, 1));
                    moveCursor(cursor);
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                moveCursor(cursor > 0 ? value.offsetByCodePoints(cursor, -1) : 0);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                moveCursor(cursor < value.length() ? value.offsetByCodePoints(cursor, 1) : cursor);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursor(0);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursor(value.length());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Inserts a printable character at the cursor while the shown box is focused; nothing is added
     * once the maximum length is reached.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        int codepoint = event.codepoint();
        if (!canConsumeInput() || codepoint < ' ' || codepoint == 127 || codepoint == '§') {
            return false;
        }
        String typed = new String(Character.toChars(codepoint));
        if (value.length() + typed.length() <= maxLength) {
            value = value.substring(0, cursor) + typed + value.substring(cursor);
            moveCursor(cursor + typed.length());
        }
        return true;
    }

    /** The border and the part of the text that fits in the box. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (bordered) {
            graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(x, y, x + width, y + height, 0xFF000000);
        }
        if (font.width(value) <= innerWidth()) {
            displayPos = 0; // the box may have been widened since the text scrolled
        }
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        if (!shown.isEmpty()) {
            graphics.text(font, shown, textX(), bordered ? y + (height - 8) / 2 : y, textColor, true);
        }
    }

    private boolean canConsumeInput() {
        return visible && isFocused();
    }

    private int textX() {
        return bordered ? x + 4 : x;
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    /** Sets the cursor and scrolls the shown part so that the cursor is inside the box. */
    private void moveCursor(int position) {
        cursor = Math.max(0, Math.min(position, value.length()));
        if (displayPos > cursor) {
            displayPos = cursor;
        }
        while (displayPos < cursor && font.width(value.substring(displayPos, cursor)) > innerWidth()) {
            displayPos = value.offsetByCodePoints(displayPos, 1);
        }
        if (displayPos > value.length()) {
            displayPos = value.length();
        }
    }
}
