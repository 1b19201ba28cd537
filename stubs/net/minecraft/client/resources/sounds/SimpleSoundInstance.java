// Stand-in for Minecraft's SimpleSoundInstance: a sound id; volume, pitch and position are not kept.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;

    private SimpleSoundInstance(Identifier id) {
        this.id = id;
    }

    /** A user-interface sound (button clicks); the pitch has no effect here. */
    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound.value().location());
    }

    @Override
    public Identifier getIdentifier() {
        return id;
    }
}
