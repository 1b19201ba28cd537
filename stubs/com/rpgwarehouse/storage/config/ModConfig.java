// Stand-in for the warehouse mod's config: the values the auction house reads, with plain defaults in code.
package com.rpgwarehouse.storage.config;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModConfig {

    private static final ModConfig INSTANCE = new ModConfig();

    /** Currency group name -> item id shown as the group's icon (in display order). */
    public final Map<String, String> currencyGroups = new LinkedHashMap<>();
    /** Warehouse tab size. */
    public int columns = 9;
    public int rows = 6;
    /** Listing fee charged per hour of listing duration (rounded up by the caller). */
    public double listingFeePerHour = 1.0;
    /** Cap on a player's active listings plus auctions. */
    public int maxAuctionHouseListings = 10;
    public boolean allowAnonymousAuctions = true;
    public boolean allowAuctionBuyout = true;
    /** Each bid after the first must beat the current one by at least this much. */
    public int minBidIncrement = 10;
    public int antiSnipeExtendSeconds = 30;

    private ModConfig() {
        currencyGroups.put("gold", "minecraft:gold_ingot");
        currencyGroups.put("silver", "minecraft:iron_ingot");
    }

    public static ModConfig get() {
        return INSTANCE;
    }
}
