// Stand-in for the warehouse mod's GUI theme: the ARGB colours the screens draw with (vanilla-like grey).
package com.rpgwarehouse.storage.client;

public final class WarehouseTheme {

    /** The theme in use. */
    public static WarehouseTheme activeTheme = new WarehouseTheme();

    public final int textColor = 0xFF404040;
    public final int textInactiveColor = 0xFF808080;
    public final int textActiveColor = 0xFFFFFFA0;
    public final int panelBg = 0xFFC6C6C6;
    public final int panelBorder = 0xFF000000;
    public final int panelHighlight = 0xFFFFFFFF;
    public final int panelShadow = 0xFF555555;
    public final int slotBg = 0xFF8B8B8B;
    public final int slotShadow = 0xFF373737;
    public final int slotHighlight = 0xFFFFFFFF;
    public final int buttonBg = 0xFF8B8B8B;
    public final int buttonDisabledBg = 0xFF6B6B6B;
}
