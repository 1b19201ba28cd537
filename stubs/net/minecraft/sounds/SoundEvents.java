// Stand-in for Minecraft's SoundEvents: the sounds the mod plays, with their vanilla ids.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent CREEPER_PRIMED = event("entity.creeper.primed");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    public static final SoundEvent VILLAGER_NO = event("entity.villager.no");
    /**
     * These are unregistered direct holders here, whereas Minecraft's are registry reference
     * holders.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = new Holder.Direct<>(event("block.note_block.pling"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = new Holder.Direct<>(event("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent event(String path) {
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
