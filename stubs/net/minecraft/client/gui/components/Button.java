// Stand-in for Minecraft's Button: a labelled box that runs its action on a left click while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Enter or Space never presses this button, since keyPressed stays the base false; Minecraft's
 * button is pressed by them while focused and active.
 */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    private Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** A left click inside an active, visible button plays the click sound and presses it. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        onPress.onPress(this);
        return true;
    }

    /** The label, centred; one too wide for the button starts at its left edge and is clipped. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the label is recorded, with no background; an overlong label stays put here, while
        // Minecraft scrolls it back and forth over time.
        Font font = Minecraft.getInstance().font;
        String label = getMessage().getString();
        int color = active ? 0xFFFFFFFF : 0xFFA0A0A0;
        int textY = y + (height - 8) / 2;
        int textWidth = font.width(label);
        if (textWidth <= width - 4) {
            graphics.text(font, label, x + (width - textWidth) / 2, textY, color, true);
        } else {
            graphics.enableScissor(x + 2, y, x + width - 2, y + height);
            graphics.text(font, label, x + 2, textY, color, true);
            graphics.disableScissor();
        }
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
