package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu>
{
   private final Inventory playerInventory;
   private final List<Slot> tempSlots = new ArrayList<>();

   // GUI Tabs & states
   private int currentTab = 0; // 0 = Browse, 1 = Auctions, 2 = My Listings, 3 = Inbox

   // Filter & Controls
   private EditBox searchField;

   private Button btnCategoryFilter;
   private Button btnSortCycle;
   private Button btnBuyNow;
   private Button btnPlaceBid;
   private Button btnBuyoutAuction;

   private final List<String> categories = new ArrayList<>();
   private int activeCategoryIndex = 0;
   private int activeSortIndex = 0;
   private boolean sortAscending = false;

   // Inbox controls
   private Button btnClaimInbox;
   private Button btnClaimAllInbox;
   private Button btnClearClaimedInbox;
   private Button btnRelistInbox;

   // ── Detail Overlay State ────────────────────────────────────────────────
   private int activeOverlay = 0; // 0 = none
   private AHDatabaseManager.Listing selectedListing;
   private AHDatabaseManager.InboxMessage selectedInboxMessage;
   private Slot selectedListingSlot;

   // Sell overlay fields
   private EditBox priceInput;
   private EditBox buyoutInput;
   private Button btnDurationCycle;
   private Button btnAnonymousToggle;
   private int listingDurationHours = 24; // default 1 day
   private boolean listAnonymously = false; // default not anonymous

   // Generic Buy Order placement fields
   private EditBox buyOrderItemField;
   private EditBox buyOrderQtyField;
   private EditBox buyOrderPriceField;

   // Quantity selector for Browse instant-purchases
   private EditBox purchaseQtyField;

   // Browse cached list
   private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
   private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
   private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
   private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
   private List<String> serverOrders = new ArrayList<>();
   private List<String> adminAuditLogs = new ArrayList<>();
   private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
   private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
   private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();
   private AHDatabaseManager.AuctionListing selectedAuction;

   // Auto-refill state
   private boolean autoRefill = false;

   // Admin Panel Sub-Tabs
   private int adminSubTab = 0; // 0 = Shop Management, 1 = Item Moderation, 2 = Category Overrides, 3 = Logs
   private int adminScrollIndex = 0; // Vertical scroll index for admin lists
   private String adminSelectedCategory = "Weapons"; // Selected category to manage in Category Overrides tab
   private String adminModOrderId = ""; // Selected order/listing ID to moderate in Item Moderation tab
   private String adminModOrderLabel = "";
   private boolean adminServerOrderBuyType = false; // Placement toggle for Sell/Buy orders

   // Widgets
   private int tabScrollOffset = 0;
   private int maxVisibleTabs;

   // ── Dynamic warehouse columns and tab geometry ───────────────────────────
   private int warehouseWidth;

   private int ahWidth = 240;
   private int warehouseResizeMode = 0; // 0=All, 1=First 5, 2=Hidden
   private int warehouseColOffset = 0;
   private int preferredAhCols = 0; // 0 = Auto, otherwise 2-4 columns
   private int tabWidth0, tabWidth1, tabWidth2, tabWidth3;
   private int tabX0, tabX1, tabX2, tabX3;

   // Scroll positions
   private int browseScrollIndex = 0;
   private int myListingsScrollIndex = 0;
   private int inboxScrollIndex = 0;

   private String selectedCurrency = "c";
   private boolean currencyDropdownOpen = false;
   private boolean categoryDropdownOpen = false;

   public AuctionHouseScreen(AuctionHouseMenu menu, Inventory playerInventory, Component title)
   {
      // Warehouse pane (16px padding + 18px per column) followed by a 240px auction pane
      super(menu, playerInventory, title, 16 + menu.columns * 18 + 240, 116 + menu.rows * 18);
      this.playerInventory = playerInventory;
      int fullWarehouseW = 16 + menu.columns * 18;
      warehouseWidth = fullWarehouseW;
      ahWidth = 240;
      // Initial estimate of at least 3 tabs; applyWarehouseLayout recomputes it with a different
      // formula.
      maxVisibleTabs = Math.max(3, menu.columns * 18 / 38);
      categories.add("All");
      categories.add("Weapons");
      categories.add("Armor");
      categories.add("Tools");
      categories.add("Resources");
      categories.add("Blocks");
      categories.add("Uncategorized");
      loadLayoutPrefs();
   }

   private String getPlayerPrefKey()
   {
      // With no local player, all preferences share the "default" key.
      return (Minecraft.getInstance().player != null && Minecraft.getInstance().player.getUUID() != null) ? Minecraft.getInstance().player.getUUID().toString() : "default";
   }

   private void loadLayoutPrefs()
   {
      try
      {
         java.io.File file = new java.io.File(Minecraft.getInstance().gameDirectory, "config/welrolin_layout.properties");
         if (file.exists())
         {
            java.util.Properties props = new java.util.Properties();
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file))
            {
               props.load(fis);
            }
            String key = getPlayerPrefKey();
            // Mode is clamped to 0-2. If either value fails to parse, the catch below skips the
            // rest, so any field not yet assigned keeps its default.
            warehouseResizeMode = Math.max(0, Math.min(2, Integer.parseInt(props.getProperty(key + ".mode", "0"))));
            preferredAhCols = Integer.parseInt(props.getProperty(key + ".cols", "0"));
            // Any value other than 0, 2, 3 or 4 falls back to Auto (0).
            if (preferredAhCols != 0 && (preferredAhCols < 2 || preferredAhCols > 4))
            {
               preferredAhCols = 0;
            }
         }
      }
      catch (Exception e)
      {
         // Ignore load errors
      }
   }

   private void saveLayoutPrefs()
   {
      try
      {
         java.io.File dir = new java.io.File(Minecraft.getInstance().gameDirectory, "config");
         if (!dir.exists())
         {
            dir.mkdirs();
         }
         java.io.File file = new java.io.File(dir, "welrolin_layout.properties");
         java.util.Properties props = new java.util.Properties();
         // Existing entries are read first so that storing keeps other players' keys. If the read
         // fails, the file is rewritten with only this player's keys.
         if (file.exists())
         {
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file))
            {
               props.load(fis);
            }
            catch (Exception e)
            {
               // Ignore read errors
            }
         }
         String key = getPlayerPrefKey();
         props.setProperty(key + ".mode", String.valueOf(warehouseResizeMode));
         props.setProperty(key + ".cols", String.valueOf(preferredAhCols));
         try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file))
         {
            props.store(fos, "RPG Auction House Per-Player UI Layout Preferences");
         }
      }
      catch (Exception e)
      {
         // Ignore save errors
      }
   }

   private int getVisibleWarehouseCols()
   {
      int totalCols = menu.columns;
      if (warehouseResizeMode == 2)
      {
         return 0;
      }

      if (warehouseResizeMode == 1)
      {
         return Math.min(5, totalCols);
      }

      return totalCols;
   }

   private int getEffectiveAhCols()
   {
      int cols;
      if (preferredAhCols >= 2 && preferredAhCols <= 4)
      {
         cols = preferredAhCols;
      }
      else
      {
         // In Auto mode the AH grid uses 2 columns when every warehouse column is shown and 3 when
         // some are hidden.
         cols = (warehouseResizeMode == 0) ? 2 : 3;
      }

      // At narrow ahWidth, cap at 3 columns so item icons stay readable.
      if (ahWidth < 260 && cols > 3)
      {
         cols = 3;
      }

      return cols;
   }

   private void cycleWarehouseResizeMode()
   {
      int totalCols = menu.columns;
      // With 5 or fewer columns, "First 5" would look the same as "All", so the cycle only toggles
      // between 0 and 2.
      if (totalCols <= 5)
      {
         warehouseResizeMode = (warehouseResizeMode == 2) ? 0 : 2;
      }
      else
      {
         warehouseResizeMode = (warehouseResizeMode + 1) % 3;
      }

      // Reset browse scroll so it stays in bounds under the new layout
      browseScrollIndex = 0;
      applyWarehouseLayout();
      saveLayoutPrefs();
      playClickSound();
   }

   /**
    * Cycles Auto, 2, 3, 4, then back to Auto. At ahWidth below 260, getEffectiveAhCols still
    * renders 4 as 3.
    */
   private void cyclePreferredAhCols()
   {
      if (preferredAhCols == 0)
      {
         preferredAhCols = 2;
      }
      else if (preferredAhCols == 2)
      {
         preferredAhCols = 3;
      }
      else if (preferredAhCols == 3)
      {
         preferredAhCols = 4;
      }
      else
      {
         preferredAhCols = 0;
      }

      // Reset browse scroll to a valid row boundary under new columns
      browseScrollIndex = 0;
      saveLayoutPrefs();
      playClickSound();
   }

   private void applyWarehouseLayout()
   {
      int visibleCols = getVisibleWarehouseCols();
      int totalCols = menu.columns;
      // Keeps the visible window of columns inside menu.columns. Example: 9 columns in mode 1
      // allows offsets 0-4.
      int maxColOffset = Math.max(0, totalCols - visibleCols);
      if (warehouseColOffset > maxColOffset)
      {
         warehouseColOffset = maxColOffset;
      }

      if (warehouseColOffset < 0)
      {
         warehouseColOffset = 0;
      }

      // Example with 9 columns: imageWidth is 16 + 162 + 240 = 418. Mode 1 gives warehouseWidth
      // 106 and ahWidth 312. Mode 2 gives 18 and 400, so the AH pane grows as warehouse columns
      // are hidden.
      warehouseWidth = (visibleCols == 0) ? 18 : (16 + visibleCols * 18); // 0 means no visible columns (width 18 is just separator space)
      ahWidth = imageWidth - warehouseWidth;
      // Each tab takes 36px after a 36px reserve. Example: warehouseWidth 178 (9 columns) gives
      // (178 - 36) / 36 = 3 tabs; 106 gives 1. This replaces the estimate set in the constructor.
      maxVisibleTabs = visibleCols == 0 ? 0 : Math.max(1, (warehouseWidth - 36) / 36);
      // The inner max keeps at least one tab in the count, so with zero visible tabs the offset
      // still stops one short of unlockedTabs.
      int maxTabOffset = Math.max(0, menu.unlockedTabs - Math.max(1, maxVisibleTabs));
      if (tabScrollOffset > maxTabOffset)
      {
         tabScrollOffset = maxTabOffset;
      }
      // ahWidth and warehouseWidth must already hold their new values, because the tab sizes and
      // button positions below are computed from them.
      menu.applyColumnLayout(visibleCols, warehouseColOffset);
      updateTabSizes();
      // Reposition AH-panel buttons when the layout width changes.
      updateDynamicButtonLayouts();
   }

   /**
    * Re-anchor the AH-panel buttons (search bar controls and bottom action buttons) to the
    * current ahWidth.
    */
   private void updateDynamicButtonLayouts()
   {
      int ahX = leftPos + warehouseWidth;
      int totalBarW = ahWidth - 16;
      // Compute preferred widths for the three search-bar controls.
      int catW = (btnCategoryFilter != null) ? Math.max(54, font.width(btnCategoryFilter.getMessage()) + 10) : 60;
      int sortW = (btnSortCycle != null) ? Math.max(52, font.width(btnSortCycle.getMessage()) + 10) : 56;
      int minSearchW = 68;
      // If they don't fit, shrink the dropdowns so search keeps a usable width.
      if (catW + sortW + 8 + minSearchW > totalBarW)
      {
         // The two buttons share at least 96px, split in proportion to their preferred widths, and
         // each keeps at least 46px.
         int maxBtnsW = Math.max(96, totalBarW - minSearchW - 8);
         int sumBtns = catW + sortW;
         catW = Math.max(46, (maxBtnsW * catW) / sumBtns);
         sortW = Math.max(46, maxBtnsW - catW);
      }
      int searchW = Math.max(minSearchW, totalBarW - catW - sortW - 8);

      if (searchField != null)
      {
         searchField.setX(ahX + 8);
         searchField.setY(topPos + 18);
         searchField.setWidth(searchW);
      }
      if (btnCategoryFilter != null)
      {
         btnCategoryFilter.setX(ahX + 8 + searchW + 4);
         btnCategoryFilter.setY(topPos + 18);
         btnCategoryFilter.setWidth(catW);
      }
      if (btnSortCycle != null)
      {
         btnSortCycle.setX(ahX + 8 + searchW + 4 + catW + 4);
         btnSortCycle.setY(topPos + 18);
         btnSortCycle.setWidth(sortW);
      }
      // Bottom action buttons.
      if (btnBuyNow != null)
      {
         // Buy Now is at least 120px wide, capped to the panel's inner width, and centred.
         int buyW = Math.min(ahWidth - 16, Math.max(120, font.width(btnBuyNow.getMessage()) + 16));
         btnBuyNow.setWidth(buyW);
         btnBuyNow.setX(ahX + (ahWidth - buyW) / 2);
         btnBuyNow.setY(topPos + imageHeight - 22);
      }
      if (btnPlaceBid != null && btnBuyoutAuction != null)
      {
         int bidW = Math.max(80, font.width(btnPlaceBid.getMessage()) + 14);
         int buyoutW = Math.max(80, font.width(btnBuyoutAuction.getMessage()) + 14);
         // The bid/buyout pair is laid out only when buyout is allowed. Otherwise only the bid
         // button is positioned.
         if (ModConfig.get().allowAuctionBuyout)
         {
            int pairGap = 8;
            if (bidW + buyoutW + pairGap > ahWidth - 12)
            {
               int availPair = (ahWidth - 12) - pairGap;
               // Proportional split, with the buyout button taking the rounding remainder so that
               // the pair plus the gap fills exactly availPair.
               bidW = (availPair * bidW) / (bidW + buyoutW);
               buyoutW = availPair - bidW;
            }
            int pairStart = ahX + (ahWidth - (bidW + buyoutW + pairGap)) / 2;
            btnPlaceBid.setWidth(bidW);
            btnPlaceBid.setX(pairStart);
            btnPlaceBid.setY(topPos + imageHeight - 22);
            btnBuyoutAuction.setWidth(buyoutW);
            btnBuyoutAuction.setX(pairStart + bidW + pairGap);
            btnBuyoutAuction.setY(topPos + imageHeight - 22);
         }
         else
         {
            bidW = Math.min(ahWidth - 16, bidW);
            btnPlaceBid.setWidth(bidW);
            btnPlaceBid.setX(ahX + (ahWidth - bidW) / 2);
            btnPlaceBid.setY(topPos + imageHeight - 22);
         }
      }
      // Inbox action buttons: distribute available width by preferred size so labels fit.
      if (btnClaimInbox != null && btnClaimAllInbox != null && btnRelistInbox != null && btnClearClaimedInbox != null)
      {
         int inboxGap = 3;
         // There are four buttons with three gaps between them. Example: ahWidth 240 gives 228 - 9
         // = 219.
         int inboxAvail = (ahWidth - 12) - inboxGap * 3;
         int n1 = Math.max(38, font.width(btnClaimInbox.getMessage()) + 10);
         int n2 = Math.max(38, font.width(btnClaimAllInbox.getMessage()) + 10);
         int n3 = Math.max(38, font.width(btnRelistInbox.getMessage()) + 10);
         int n4 = Math.max(38, font.width(btnClearClaimedInbox.getMessage()) + 10);
         int sumN = n1 + n2 + n3 + n4;
         int iw1, iw2, iw3, iw4;
         if (sumN <= inboxAvail)
         {
            int extra = inboxAvail - sumN;
            iw1 = n1 + extra / 4;
            iw2 = n2 + extra / 4;
            iw3 = n3 + extra / 4;
            // The last button takes whatever integer division left over, so the row ends exactly
            // at inboxAvail.
            iw4 = inboxAvail - iw1 - iw2 - iw3;
         }
         else
         {
            iw1 = Math.max(30, (inboxAvail * n1) / sumN);
            iw2 = Math.max(30, (inboxAvail * n2) / sumN);
            iw3 = Math.max(30, (inboxAvail * n3) / sumN);
            iw4 = Math.max(24, inboxAvail - iw1 - iw2 - iw3);
            // The 30/24 minimums can push the total over the available width. In that case all
            // four fall back to equal quarters.
            if (iw1 + iw2 + iw3 + iw4 > inboxAvail)
            {
               iw1 = inboxAvail / 4;
               iw2 = inboxAvail / 4;
               iw3 = inboxAvail / 4;
               iw4 = inboxAvail - iw1 - iw2 - iw3;
            }
         }
         int curX = ahX + 6;
         btnClaimInbox.setX(curX);
         btnClaimInbox.setY(topPos + imageHeight - 22);
         btnClaimInbox.setWidth(iw1);
         curX += iw1 + inboxGap;
         btnClaimAllInbox.setX(curX);
         btnClaimAllInbox.setY(topPos + imageHeight - 22);
         btnClaimAllInbox.setWidth(iw2);
         curX += iw2 + inboxGap;
         btnRelistInbox.setX(curX);
         btnRelistInbox.setY(topPos + imageHeight - 22);
         btnRelistInbox.setWidth(iw3);
         curX += iw3 + inboxGap;
         btnClearClaimedInbox.setX(curX);
         btnClearClaimedInbox.setY(topPos + imageHeight - 22);
         btnClearClaimedInbox.setWidth(iw4);
      }
   }

   /**
    * Compute the width of the category dropdown list, wide enough for the longest label
    * but kept within the AH panel.
    */
   private int getCategoryDropdownWidth()
   {
      int w = (btnCategoryFilter != null) ? btnCategoryFilter.getWidth() : 80;
      w = Math.max(w, 80);
      for (String cat : categories)
      {
         net.minecraft.network.chat.Component displayName;
         // Built-in categories are shown through translation keys; any other name is shown as
         // written.
         if (cat.equals("All") || cat.equals("Weapons") || cat.equals("Armor") || cat.equals("Tools") || cat.equals("Resources") || cat.equals("Blocks") || cat.equals("Uncategorized"))
         {
            displayName = net.minecraft.network.chat.Component.translatable("welrolin.category." + cat.toLowerCase());
         }
         else
         {
            displayName = net.minecraft.network.chat.Component.literal(cat);
         }
         w = Math.max(w, font.width(displayName) + 14);
      }
      // The dropdown is never wider than the AH panel's inner width, even if a label would need
      // more.
      return Math.min(w, ahWidth - 16);
   }

   /**
    * Compute admin panel sub-tab label widths + X positions, distributed across
    * the available AH panel width. Returns a 4×2 int array: [subTabIdx][0=x, 1=width].
    */
   private int[][] getAdminSubTabBounds(int ahX)
   {
      String[] subKeys = {"welrolin.gui.admin_sub_shop", "welrolin.gui.admin_sub_moderate", "welrolin.gui.admin_sub_categories", "welrolin.gui.admin_sub_logs"};
      int subGap = 2;
      // Four sub-tabs share the panel width minus the 6px insets on each side and three 2px gaps.
      int avail = (ahWidth - 12) - subGap * 3;
      int[] needed = new int[4];
      int sumNeeded = 0;
      for (int i = 0; i < 4; i++)
      {
         needed[i] = Math.max(36, font.width(net.minecraft.network.chat.Component.translatable(subKeys[i])) + 10);
         sumNeeded += needed[i];
      }
      int[][] bounds = new int[4][2];
      int curX = ahX + 6;
      int usedW = 0;
      for (int i = 0; i < 4; i++)
      {
         int w;
         if (i == 3)
         {
            // Last tab takes the remaining space so the strip ends at the AH-panel right edge.
            w = Math.max(24, avail - usedW);
         }
         else if (sumNeeded <= avail)
         {
            // Spare width is added in quarters; the last tab absorbs the rounding through the
            // remainder branch above.
            w = needed[i] + (avail - sumNeeded) / 4;
         }
         else
         {
            // Compress: shrink proportionally but never below 28px.
            w = Math.min((avail / 3), Math.max(28, (avail * needed[i]) / sumNeeded));
         }
         bounds[i][0] = curX;
         bounds[i][1] = w;
         curX += w + subGap;
         usedW += w;
      }
      return bounds;
   }

   private void updateTabSizes()
   {
      int ahX = leftPos + warehouseWidth;
      net.minecraft.network.chat.Component browseName = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_browse");
      net.minecraft.network.chat.Component auctionsName = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_auctions");
      net.minecraft.network.chat.Component myListingsName = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_my_listings");
      net.minecraft.network.chat.Component inboxName = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_inbox");

      int t0 = font.width(browseName);
      int t1 = font.width(auctionsName);
      int t2 = font.width(myListingsName);
      int t3 = font.width(inboxName);

      // Tab sizing based on AH panel width
      int availableWidth = ahWidth - 12 - 6; // AH panel width minus left/right offsets, minus padding
      int totalTextWidth = t0 + t1 + t2 + t3;

      // Give some padding per tab
      if (totalTextWidth + 40 <= availableWidth)
      {
         // Text fits, give some spare padding
         tabWidth0 = t0 + 10;
         tabWidth1 = t1 + 10;
         tabWidth2 = t2 + 10;
         tabWidth3 = t3 + 10;
      }
      else
      {
         // Scale them down proportionally
         double scale = (double) availableWidth / (totalTextWidth + 16);
         if (scale < 1.0)
         {
            tabWidth0 = Math.max(20, (int) (t0 * scale) + 4);
            tabWidth1 = Math.max(20, (int) (t1 * scale) + 4);
            tabWidth2 = Math.max(20, (int) (t2 * scale) + 4);
            tabWidth3 = Math.max(20, (int) (t3 * scale) + 4);
         }
         else
         {
            tabWidth0 = t0 + 4;
            tabWidth1 = t1 + 4;
            tabWidth2 = t2 + 4;
            tabWidth3 = t3 + 4;

            // Fill leftover width evenly
            int remaining = availableWidth - (tabWidth0 + tabWidth1 + tabWidth2 + tabWidth3);
            tabWidth0 += remaining / 4;
            tabWidth1 += remaining / 4;
            tabWidth2 += remaining / 4;
            // The last tab takes the division remainder, so the four widths add up to exactly
            // availableWidth.
            tabWidth3 += remaining - (remaining / 4) * 3;
         }
      }

      int gap = 2;
      // Tabs are chained left to right with a 2px gap, starting 6px inside the AH panel.
      tabX0 = ahX + 6;
      tabX1 = tabX0 + tabWidth0 + gap;
      tabX2 = tabX1 + tabWidth1 + gap;
      tabX3 = tabX2 + tabWidth2 + gap;
   }

}
