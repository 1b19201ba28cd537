// Stand-in for Minecraft's ItemStackTemplate: an immutable item and count (what a hover shows).
package net.minecraft.world.item;

public record ItemStackTemplate(Item item, int count) {
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("Stack must not be empty");
        }
        return new ItemStackTemplate(stack.getItem(), stack.getCount());
    }
}
