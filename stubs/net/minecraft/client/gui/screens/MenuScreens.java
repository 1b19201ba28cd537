// Stand-in for Minecraft's MenuScreens: which screen to build for each menu type, and opening it.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /**
     * Builds the screen registered for type around the client's menu (with the local player's
     * inventory) and opens it; does nothing when no screen is registered for the type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void open(Minecraft minecraft, MenuType<T> type, T menu, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor != null) {
            minecraft.setScreen(constructor.create(menu, minecraft.player.getInventory(), title));
        }
    }

    /**
     * Builds a screen for a menu. U is only bound to Screen: with a "Screen & MenuAccess<M>" bound
     * here as well, javac cannot infer an implicit lambda passed to a method that repeats the bound
     * (as NeoForge's RegisterMenuScreensEvent.register does).
     */
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
