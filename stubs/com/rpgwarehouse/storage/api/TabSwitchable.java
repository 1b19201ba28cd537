// Stand-in hook of the warehouse API: a menu showing warehouse tabs implements it to follow tab-change requests.
package com.rpgwarehouse.storage.api;

import net.minecraft.server.level.ServerPlayer;

public interface TabSwitchable {

    /** Called on the server when the player viewing this menu asks for another tab. */
    void switchTab(ServerPlayer player, int tab);
}
