// Stand-in for Minecraft's Items: a small set of vanilla items (one or more per category rule), with English names.
package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Only a few items are registered here, while Minecraft's Items declares every vanilla item.
 */
public final class Items {
    public static final Item AIR = register("air", Item::new);

    // Resources (matched by the words in their ids)
    public static final Item DIAMOND = register("diamond", Item::new);
    public static final Item EMERALD = register("emerald", Item::new);
    public static final Item IRON_INGOT = register("iron_ingot", Item::new);
    public static final Item GOLD_INGOT = register("gold_ingot", Item::new);
    public static final Item GOLD_NUGGET = register("gold_nugget", Item::new);
    public static final Item COAL = register("coal", Item::new);
    public static final Item REDSTONE = register("redstone", Item::new);
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", Item::new);
    public static final Item AMETHYST_SHARD = register("amethyst_shard", Item::new);
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", Item::new);
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals", Item::new);

    // Weapons
    public static final Item IRON_SWORD = register("iron_sword", SwordItem::new);
    public static final Item DIAMOND_SWORD = register("diamond_sword", SwordItem::new);
    public static final Item TRIDENT = register("trident", TridentItem::new);
    public static final Item BOW = register("bow", ProjectileWeaponItem::new);

    // Armour
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", ArmorItem::new);
    public static final Item ELYTRA = register("elytra", ElytraItem::new);

    // Tools
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", DiggerItem::new);
    public static final Item SHEARS = register("shears", ShearsItem::new);
    public static final Item FISHING_ROD = register("fishing_rod", FishingRodItem::new);

    // Blocks
    public static final Item STONE = registerBlock("stone");
    public static final Item DIRT = registerBlock("dirt");
    public static final Item DIAMOND_BLOCK = registerBlock("diamond_block");

    // Anything else
    public static final Item APPLE = register("apple", Item::new);
    public static final Item BREAD = register("bread", Item::new);
    public static final Item STICK = register("stick", Item::new);
    public static final Item PAPER = register("paper", Item::new);

    private Items() {
    }

    private static Item registerBlock(String path) {
        // The block is created fresh and never registered, and BlockItem drops it; Minecraft's
        // block items hold the registered block.
        return register(path, props -> new BlockItem(new Block(BlockBehaviour.Properties.of()), props.useBlockDescriptionPrefix()));
    }

    /** Registers minecraft:path; its English name comes from the path ("diamond_sword" -> "Diamond Sword"). */
    private static Item register(String path, Function<Item.Properties, Item> factory) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        Item.Properties props = new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id));
        // Minecraft's Item.Properties has no English name; names there come only from language
        // files, so this fallback exists only here.
        props.englishName = englishName(path);
        return BuiltInRegistries.ITEM.register(id, factory.apply(props));
    }

    private static String englishName(String path) {
        StringBuilder sb = new StringBuilder();
        for (String word : path.split("_")) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }
}
