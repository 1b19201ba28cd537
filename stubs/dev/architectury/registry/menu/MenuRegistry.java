// Stand-in for Architectury's MenuRegistry: opening an extended menu on the server and the local client.
package dev.architectury.registry.menu;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * The server menu is opened for the player; when the player is the local client's, the client's
 * copy of the menu is built from the extra data and its screen opened (no network in between).
 */
public class MenuRegistry {
    // Container ids cycle through 1..100 like the game's per-player counter.
    private static int lastId = 0;

    public static void openExtendedMenu(ServerPlayer player, ExtendedMenuProvider provider) {
        player.closeContainer();
        int id = lastId % 100 + 1;
        lastId = id;
        AbstractContainerMenu serverMenu = provider.createMenu(id, player.getInventory(), player);
        if (serverMenu == null) {
            return;
        }
        player.containerMenu = serverMenu;

        // What the game would send to the client: the menu type, id, title and the extra data.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        provider.saveExtraData(buf);
        Component title = provider.getDisplayName();

        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer client = minecraft.player;
        if (client == null || !client.getUUID().equals(player.getUUID())) {
            return; // another player's client: nothing to show here
        }
        openOnClient(minecraft, serverMenu.getType(), id, buf, title);
    }

    private static <T extends AbstractContainerMenu> void openOnClient(Minecraft minecraft, MenuType<T> type,
                                                                      int id, FriendlyByteBuf buf, Component title) {
        T clientMenu = type.create(id, minecraft.player.getInventory(), buf);
        minecraft.player.containerMenu = clientMenu;
        MenuScreens.open(minecraft, type, clientMenu, title);
    }
}
