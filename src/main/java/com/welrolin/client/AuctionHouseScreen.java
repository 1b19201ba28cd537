/*
 * Client-side auction house screen drawn beside a warehouse grid. It shows browse, auction,
 * my-listings, inbox and admin views, turns clicks and keys into request calls (mostly on
 * AHPacketsClient), and refills its cached lists when the receive methods are handed server
 * replies. Layout state (warehouseResizeMode, warehouseColOffset, preferredAhCols) feeds
 * applyWarehouseLayout, which derives warehouseWidth, ahWidth and tab sizes;
 * updateDynamicButtonLayouts then re-anchors the widgets. Modal dialogs are driven by
 * activeOverlay: open methods set it and show editors, confirm methods send a request and call
 * cancelOverlay. The geometry in renderTabContent and renderOverlays is repeated in mouseClicked
 * and extractTooltip, so a layout change has to be made in each of them.
 */
package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.utils.SearchUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Screen with the warehouse panel on the left (warehouseWidth wide) and the auction panel on the
 * right (ahWidth wide). Both share one menu, so slot indexes below totalWarehouseSlots are
 * warehouse slots and the ones after are player slots.
 * <p>
 * Container screen for the auction house. It draws the tab selected by currentTab inside a panel
 * of width ahWidth that starts warehouseWidth to the right of leftPos.
 * <p>
 * A container screen for the auction house. This part draws the modal dialogs and the dropdown
 * lists over the main view.
 * <p>
 * Auction house screen drawn beside the warehouse slots. Click handling runs in priority order:
 * category dropdown, overlays, top bar, tabs, slot right clicks, list rows, admin content, search
 * field, then the container itself.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu>
{
   private final Inventory playerInventory;
   /**
    * Holding list for the menu's slots while a modal overlay is open. extractRenderState moves
    * every slot here before the inherited render and puts them back right after, so no slot items
    * or hover highlights are drawn under the dialog. It is empty again between frames.
    */
   private final List<Slot> tempSlots = new ArrayList<>();

   // GUI Tabs & states
   // Tabs: 0 = Browse, 1 = Auctions, 2 = My Listings, 3 = Inbox, 4 = Server Orders / Admin
   private int currentTab = 0; // 0 = Browse, 1 = Auctions, 2 = My Listings, 3 = Inbox

   // Filter & Controls
   private EditBox searchField;

   /**
    * Opens and closes the category dropdown. Its label is rewritten whenever the chosen category
    * changes, and updateDynamicButtonLayouts recomputes its width from that label.
    */
   private Button btnCategoryFilter;
   /**
    * Steps the sort through recent, price and expiry; cycleSort rewrites the label, which changes
    * the button's preferred width.
    */
   private Button btnSortCycle;
   /**
    * Bottom action button on Browse. Its label and active state are re-evaluated every frame in
    * extractRenderState, switching between buying and fulfilling depending on whether the selected
    * listing is a buy order.
    */
   private Button btnBuyNow;
   /**
    * Shown only on the Auctions tab. It is active only for a running auction that the local player
    * did not list.
    */
   private Button btnPlaceBid;
   /**
    * Shown only on the Auctions tab and only when ModConfig allows auction buyouts. It also needs
    * a positive buyout price on the selected auction.
    */
   private Button btnBuyoutAuction;

   /**
    * Category names in dropdown order. Built-in names are shown through a "welrolin.category."
    * translation key and any other name is shown literally. updateCategories rebuilds the list
    * with "All" first, and with "Uncategorized" last unless the server list already placed it.
    */
   private final List<String> categories = new ArrayList<>();
   /**
    * Index into categories. requestDataSync sends categories.get(activeCategoryIndex), so the
    * index must stay inside the list; updateCategories restores it by name after a rebuild.
    */
   private int activeCategoryIndex = 0; // Default "All"
   private int activeSortIndex = 0; // 0 = Recent, 1 = Price, 2 = Expiry
   /**
    * Sent with every browse and auction request. cycleSort sets it to false for recent and to true
    * for price and expiry.
    */
   private boolean sortAscending = false;

   // Inbox controls
   private Button btnClaimInbox;
   /**
    * Active only while at least one unclaimed message is cached; the check runs each frame.
    */
   private Button btnClaimAllInbox;
   /**
    * Active only while at least one claimed message is cached.
    */
   private Button btnClearClaimedInbox;
   /**
    * Active only for a selected unclaimed message that carries item data and a positive relist
    * price.
    */
   private Button btnRelistInbox;

   // ── Detail Overlay State ────────────────────────────────────────────────
   /**
    * 0 means no overlay. Codes 11 to 14 are set by the admin overlays below: moderation, create
    * server order, create category and assign category.
    * <p>
    * Zero means no overlay. Values 1 to 14 each select one dialog drawn by renderOverlays.
    * <p>
    * Which modal overlay is open; 0 means none. As handled in mouseClicked: 1 sell setup, 2
    * confirm listing, 3 purchase quantity, 4 buy order form, 5 confirm buy order, 6 listing
    * choice, 7 fulfill buy order quantity, 8 auction setup, 9 confirm auction, 10 place bid, 11
    * moderate entry, 12 create server order, 13 new category, 14 assign category.
    */
   private int activeOverlay = 0; // 0 = none
   /**
    * Listing that the Browse buy/fulfill action works on. When browse data arrives it is swapped
    * for the fresh object with the same id. It may also be a listing built locally from a server
    * order row, which is never part of browseListings.
    */
   private AHDatabaseManager.Listing selectedListing;
   /**
    * Inbox message picked by a row click. Only unclaimed messages can become selected, and a
    * refresh that shows it claimed or gone clears it.
    */
   private AHDatabaseManager.InboxMessage selectedInboxMessage;
   /**
    * Container slot that a listing, auction or buy order form describes, or that supplies the
    * items when fulfilling. The forms read the slot's current stack each frame rather than a copy
    * taken when the form opened.
    */
   private Slot selectedListingSlot;

   // Sell overlay fields
   private EditBox priceInput;
   /**
    * Optional auction buyout price. It is shown only in the auction setup form and only when
    * buyouts are allowed; a blank field means no buyout.
    */
   private EditBox buyoutInput;
   private Button btnDurationCycle;
   private Button btnAnonymousToggle;
   /**
    * Listing length in hours. cycleListingDuration steps it through 1, 4, 6, 12, 24, 72 and 168,
    * and each listing or auction form resets it to 24. It also multiplies the per-hour fee in the
    * confirm dialogs.
    */
   private int listingDurationHours = 24; // default 1 day
   /**
    * Sent with listing and auction requests. Each setup form resets it to public.
    */
   private boolean listAnonymously = false; // default not anonymous

   // Generic Buy Order placement fields
   private EditBox buyOrderItemField;
   /**
    * Quantity editor for the buy order form. It is capped at four characters and accepts digits
    * only through charTyped.
    */
   private EditBox buyOrderQtyField;
   /**
    * Unit price editor for the buy order form; it accepts digits only.
    */
   private EditBox buyOrderPriceField;

   // Quantity selector for Browse instant-purchases
   private EditBox purchaseQtyField;

   // Browse cached list
   private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
   /**
    * Own sell listings, stored exactly as passed to receiveMyListings.
    */
   private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
   /**
    * Own buy orders, drawn after the sell listings in the combined My Listings sequence.
    */
   private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
   /**
    * Inbox messages in server order. Rows, tooltips and clicks all index this list through
    * inboxScrollIndex.
    */
   private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
   /**
    * Replaced by receiveServerOrders with every entry that is not a log line. Each entry is parsed
    * again on every draw, click and tooltip.
    */
   private List<String> serverOrders = new ArrayList<>(); // Raw entries, parsed by parseServerOrder
   /**
    * Lines from entries that began with LOG|, with that prefix removed. They are shown on the
    * admin log sub-tab.
    */
   private List<String> adminAuditLogs = new ArrayList<>();
   /**
    * Auctions that pass the client-side search filter in receiveAuctions. The list shares
    * browseScrollIndex with the Browse grid.
    */
   private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
   /**
    * Own auctions. On My Listings their cancel button only acts while no bid exists and time
    * remains.
    */
   private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
   /**
    * Auctions the player has bid on; each is shown as highest or outbid.
    */
   private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();
   /**
    * Auction chosen in the grid. Refreshes swap it for the fresh object with the same id, or clear
    * it when it is no longer listed.
    */
   private AHDatabaseManager.AuctionListing selectedAuction;

   // Auto-refill state
   private boolean autoRefill = false;

   // Admin Panel Sub-Tabs
   private int adminSubTab = 0; // 0 = Shop Management, 1 = Item Moderation, 2 = Category Overrides, 3 = Logs
   /**
    * One scroll position shared by all four admin sub-tabs. It is reset to 0 on a sub-tab change
    * and clamped at draw time to the current list.
    */
   private int adminScrollIndex = 0; // Vertical scroll index for admin lists
   /**
    * Category the admin forms target. Assign sends it as the target category, deleting it falls
    * back to Weapons, and creating a category selects the new name.
    */
   private String adminSelectedCategory = "Weapons"; // Selected category to manage in Category Overrides tab
   /**
    * Id sent with every MOD_PRICE, MOD_COMPLETE and MOD_CANCEL action from overlay 11;
    * openAdminModerateOverlay sets it.
    */
   private String adminModOrderId = ""; // Selected order/listing ID to moderate in Item Moderation tab
   /**
    * Text shown at the top of the moderation dialog, cut to the dialog width.
    */
   private String adminModOrderLabel = "";
   // false=Sell, true=Buy
   private boolean adminServerOrderBuyType = false; // Placement toggle for Sell/Buy orders

   // Widgets
   private int tabScrollOffset = 0;
   /**
    * Number of warehouse tab buttons that fit. applyWarehouseLayout recomputes it, and a value of
    * 0 (warehouse hidden) hides the tab strip and disables its clicks.
    */
   private int maxVisibleTabs;

   // ── Dynamic warehouse columns and tab geometry ───────────────────────────
   private int warehouseWidth;

   /**
    * Width of the auction panel. After the first layout it always equals imageWidth minus
    * warehouseWidth.
    */
   private int ahWidth = 240;
   /**
    * Saved per player by saveLayoutPrefs and read back before init.
    */
   private int warehouseResizeMode = 0; // 0=All, 1=First 5, 2=Hidden
   /**
    * Kept within 0 to columns minus visible columns by applyWarehouseLayout.
    */
   private int warehouseColOffset = 0; // First visible column when scrolling horizontally
   /**
    * Values outside 2 to 4 are treated as auto by getEffectiveAhCols and reset on load.
    */
   private int preferredAhCols = 0; // 0 = Auto, otherwise 2-4 columns
   /**
    * Widths of the four main tabs, computed by updateTabSizes from their translated labels.
    */
   private int tabWidth0, tabWidth1, tabWidth2, tabWidth3;
   /**
    * Left edges of the four main tabs. renderRightTabs and mouseClicked both read them, so the
    * drawn tabs and the click areas always agree.
    */
   private int tabX0, tabX1, tabX2, tabX3;

   // Scroll positions
   private int browseScrollIndex = 0;
   /**
    * This offset counts rows across the combined My Listings view, not within one of its four
    * lists.
    * <p>
    * Indexes the combined sequence of listings, buy orders, auctions and bids shown on My
    * Listings, not any one of those lists.
    */
   private int myListingsScrollIndex = 0;
   /**
    * First visible inbox row; it is clamped when the inbox draws.
    */
   private int inboxScrollIndex = 0;

   /**
    * Currency code for the open form. It is reset to the first entry of getCurrencyTypes when a
    * form opens and changed through the currency dropdown.
    */
   private String selectedCurrency = "c";
   /**
    * Honoured only in overlays 1, 4, 8 and 12. Any click while it is open closes it.
    */
   private boolean currencyDropdownOpen = false;
   /**
    * Drawn and clickable only with no overlay open and only on Browse or Auctions; changeTab
    * closes it.
    */
   private boolean categoryDropdownOpen = false;

   /**
    * Sizes the screen for the full warehouse plus a 240 px auction panel: 9 columns and 6 rows
    * give 16 + 162 + 240 = 418 by 116 + 108 = 224. imageWidth never changes afterwards, so later
    * layouts only move width between the two panels.
    */
   public AuctionHouseScreen(AuctionHouseMenu menu, Inventory playerInventory, Component title)
   {
      // Warehouse pane (16px padding + 18px per column) followed by a 240px auction pane
      super(menu, playerInventory, title, 16 + menu.columns * 18 + 240, 116 + menu.rows * 18);
      this.playerInventory = playerInventory;
      // Matches the full-column width that applyWarehouseLayout computes in mode 0; that method
      // replaces it once init runs.
      warehouseWidth = 16 + menu.columns * 18;
      ahWidth = 240;
      // Preliminary value. With 9 columns it is max(3, 162 / 38 = 4) = 4; applyWarehouseLayout
      // replaces it during init with (warehouseWidth - 36) / 36.
      maxVisibleTabs = Math.max(3, menu.columns * 18 / 38);
      // Built-in categories in the same order that updateCategories rebuilds them.
      categories.add("All");
      categories.add("Weapons");
      categories.add("Armor");
      categories.add("Tools");
      categories.add("Resources");
      categories.add("Blocks");
      categories.add("Uncategorized");
      // Reads the saved resize mode and column preference before init, so the first layout pass
      // already uses them.
      loadLayoutPrefs();
   }

   /**
    * Keys the preference file by the local player's UUID, so several accounts sharing one game
    * directory keep separate layouts. Falls back to "default" when no player is loaded.
    */
   private String getPlayerPrefKey()
   {
      return (Minecraft.getInstance().player != null && Minecraft.getInstance().player.getUUID() != null) ? Minecraft.getInstance().player.getUUID().toString() : "default";
   }

   private void loadLayoutPrefs()
   {
      try
      {
         // Reads config/welrolin_layout.properties under the game directory. When the file does
         // not exist the field defaults stay in place.
         java.io.File file = new java.io.File(Minecraft.getInstance().gameDirectory, "config/welrolin_layout.properties");
         if (file.exists())
         {
            java.util.Properties props = new java.util.Properties();
            try (java.io.FileInputStream fis = new java.io.FileInputStream(file))
            {
               props.load(fis);
            }
            String key = getPlayerPrefKey();
            // The mode is clamped to 0..2, so a hand-edited 7 becomes 2 (hidden). A non-number
            // throws, and the catch keeps the defaults.
            warehouseResizeMode = Math.max(0, Math.min(2, Integer.parseInt(props.getProperty(key + ".mode", "0"))));
            // A column value outside 2..4, other than 0, is reset to 0 (auto). If this parse
            // throws, the mode read on the line above is kept.
            preferredAhCols = Integer.parseInt(props.getProperty(key + ".cols", "0"));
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

   /**
    * Read-modify-write: loads the existing file first so other players' keys survive, then
    * overwrites only this player's .mode and .cols entries. Runs after every resize-mode or column
    * change, and silently gives up on any I/O error.
    */
   private void saveLayoutPrefs()
   {
      try
      {
         java.io.File dir = new java.io.File(Minecraft.getInstance().gameDirectory, "config");
         if (!dir.exists())
         {
            // Creates the config directory on first save so the file stream below can open.
            dir.mkdirs();
         }
         java.io.File file = new java.io.File(dir, "welrolin_layout.properties");
         java.util.Properties props = new java.util.Properties();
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

   /**
    * Maps warehouseResizeMode to a column count: mode 2 gives 0, mode 1 gives at most 5, and mode
    * 0 gives all. With 3 columns, mode 1 still shows 3.
    */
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

   /**
    * Chooses the number of card columns. A saved 2..4 preference wins. On auto, the grid uses 2
    * columns when the full warehouse is shown and 3 when it is compacted or hidden. For example, a
    * preference of 4 with a 240 px panel gives 3 after the cap below.
    */
   private int getEffectiveAhCols()
   {
      int cols;
      if (preferredAhCols >= 2 && preferredAhCols <= 4)
      {
         cols = preferredAhCols;
      }
      else
      {
         cols = (warehouseResizeMode == 0) ? 2 : 3;
      }

      // At narrow ahWidth, cap at 3 columns so item icons stay readable.
      if (ahWidth < 260 && cols > 3)
      {
         cols = 3;
      }

      return cols;
   }

   /**
    * With five or fewer columns the compact mode would show everything, so the cycle only toggles
    * between full (0) and hidden (2). With more columns it steps 0, 1, 2, 0. The new layout is
    * applied and saved at once.
    */
   private void cycleWarehouseResizeMode()
   {
      int totalCols = menu.columns;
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
      // Recomputes both panel widths before saving, so the next frame already draws the new split.
      applyWarehouseLayout();
      saveLayoutPrefs();
      playClickSound();
   }

   /**
    * Steps auto, 2, 3, 4, then back to auto; any unexpected stored value also goes to auto. Only
    * the preference is saved; getEffectiveAhCols applies the width cap when drawing.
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

   /**
    * Central layout step. It derives warehouseWidth, ahWidth and the warehouse tab capacity from
    * the resize mode, clamps both scroll offsets, tells the menu which columns to show, then
    * resizes the AH tabs and re-anchors the widgets. Everything that reads leftPos +
    * warehouseWidth depends on this having run after the last mode or offset change.
    */
   private void applyWarehouseLayout()
   {
      int visibleCols = getVisibleWarehouseCols();
      int totalCols = menu.columns;
      // Example: 12 columns in compact mode show 5, so the offset may range from 0 to 7.
      int maxColOffset = Math.max(0, totalCols - visibleCols);
      if (warehouseColOffset > maxColOffset)
      {
         warehouseColOffset = maxColOffset;
      }

      if (warehouseColOffset < 0)
      {
         warehouseColOffset = 0;
      }

      warehouseWidth = (visibleCols == 0) ? 18 : (16 + visibleCols * 18); // 0 means no visible columns (width 18 is just separator space)
      // Because imageWidth is fixed, the auction panel takes whatever the warehouse gives up. With
      // 9 columns, compact mode leaves 418 - 106 = 312.
      ahWidth = imageWidth - warehouseWidth;
      // Each warehouse tab takes 36 px, and the strip keeps 36 px for its arrows. A 178 px
      // warehouse fits (178 - 36) / 36 = 3 tabs; a 106 px one fits 1.
      maxVisibleTabs = visibleCols == 0 ? 0 : Math.max(1, (warehouseWidth - 36) / 36);
      // Largest start index that still fills the strip. With 7 unlocked tabs and 3 visible it is
      // 4.
      int maxTabOffset = Math.max(0, menu.unlockedTabs - Math.max(1, maxVisibleTabs));
      if (tabScrollOffset > maxTabOffset)
      {
         tabScrollOffset = maxTabOffset;
      }
      // The menu repositions its warehouse slots here. After this call, the slot x/y values read
      // by the background pass and hit tests reflect the new columns.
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
      // Width available to the search row, leaving an 8 px margin on each side of the panel.
      int totalBarW = ahWidth - 16;
      // Compute preferred widths for the three search-bar controls.
      int catW = (btnCategoryFilter != null) ? Math.max(54, font.width(btnCategoryFilter.getMessage()) + 10) : 60;
      int sortW = (btnSortCycle != null) ? Math.max(52, font.width(btnSortCycle.getMessage()) + 10) : 56;
      int minSearchW = 68;
      // If they don't fit, shrink the dropdowns so search keeps a usable width.
      if (catW + sortW + 8 + minSearchW > totalBarW)
      {
         // Example with totalBarW 224, catW 100 and sortW 90: 100 + 90 + 8 + 68 = 266 exceeds 224,
         // so maxBtnsW = 148, catW = 148 * 100 / 190 = 77 and sortW = 71. Search then keeps 224 -
         // 77 - 71 - 8 = 68.
         int maxBtnsW = Math.max(96, totalBarW - minSearchW - 8);
         int sumBtns = catW + sortW;
         catW = Math.max(46, (maxBtnsW * catW) / sumBtns);
         sortW = Math.max(46, maxBtnsW - catW);
      }
      // Example without shrinking: 224 - 60 - 56 - 8 leaves a 100 px search box.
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
         // At least 120 px, or the label width plus 16, but never wider than the panel minus 16;
         // the button is centred horizontally.
         int buyW = Math.min(ahWidth - 16, Math.max(120, font.width(btnBuyNow.getMessage()) + 16));
         btnBuyNow.setWidth(buyW);
         btnBuyNow.setX(ahX + (ahWidth - buyW) / 2);
         btnBuyNow.setY(topPos + imageHeight - 22);
      }
      if (btnPlaceBid != null && btnBuyoutAuction != null)
      {
         int bidW = Math.max(80, font.width(btnPlaceBid.getMessage()) + 14);
         int buyoutW = Math.max(80, font.width(btnBuyoutAuction.getMessage()) + 14);
         if (ModConfig.get().allowAuctionBuyout)
         {
            int pairGap = 8;
            // When the pair plus its 8 px gap exceeds ahWidth - 12, the space is split in
            // proportion. Wanted widths of 150 and 100 in a 240 panel give availPair 220, so bid
            // gets 132 and buyout gets 88.
            if (bidW + buyoutW + pairGap > ahWidth - 12)
            {
               int availPair = (ahWidth - 12) - pairGap;
               bidW = (availPair * bidW) / (bidW + buyoutW);
               buyoutW = availPair - bidW;
            }
            // Centres the pair. Widths of 100 and 90 in a 240 panel leave (240 - 198) / 2 = 21 px
            // on the left.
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
            // Without buyout only the bid button shows, centred on its own and capped at the panel
            // width minus 16.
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
         // Four buttons with three 3 px gaps share ahWidth - 12. For a 240 panel that leaves 219.
         int inboxAvail = (ahWidth - 12) - inboxGap * 3;
         int claimPrefW = Math.max(38, font.width(btnClaimInbox.getMessage()) + 10);
         int claimAllPrefW = Math.max(38, font.width(btnClaimAllInbox.getMessage()) + 10);
         int relistPrefW = Math.max(38, font.width(btnRelistInbox.getMessage()) + 10);
         int clearPrefW = Math.max(38, font.width(btnClearClaimedInbox.getMessage()) + 10);
         int sumN = claimPrefW + claimAllPrefW + relistPrefW + clearPrefW;
         int iw1, iw2, iw3, iw4;
         // Spare room is split evenly over the first three buttons, and the fourth takes the rest,
         // so the row always ends exactly inboxAvail wide.
         if (sumN <= inboxAvail)
         {
            int extra = inboxAvail - sumN;
            iw1 = claimPrefW + extra / 4;
            iw2 = claimAllPrefW + extra / 4;
            iw3 = relistPrefW + extra / 4;
            iw4 = inboxAvail - iw1 - iw2 - iw3;
         }
         else
         {
            // Proportional shrink: wanted widths 60, 50, 45 and 70 (sum 225) in 219 px give 58,
            // 48, 43 and 70. The minimum widths can push the total over the space, in which case
            // the check below falls back to equal quarters.
            iw1 = Math.max(30, (inboxAvail * claimPrefW) / sumN);
            iw2 = Math.max(30, (inboxAvail * claimAllPrefW) / sumN);
            iw3 = Math.max(30, (inboxAvail * relistPrefW) / sumN);
            iw4 = Math.max(24, inboxAvail - iw1 - iw2 - iw3);
            if (iw1 + iw2 + iw3 + iw4 > inboxAvail)
            {
               iw1 = inboxAvail / 4;
               iw2 = inboxAvail / 4;
               iw3 = inboxAvail / 4;
               iw4 = inboxAvail - iw1 - iw2 - iw3;
            }
         }
         // Buttons are laid left to right from a 6 px inset, each one advanced by its width plus
         // the gap.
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
         // Built-in names are measured through their translation key, so the width matches what
         // the dropdown actually draws. Custom names are measured as they are.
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
      // The cap wins over the label rule, so a very long custom name is cut off rather than
      // widening the list past the panel.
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
      // For a 240 panel, 228 minus three 2 px gaps leaves 222.
      int avail = (ahWidth - 12) - subGap * 3;
      int[] needed = new int[4];
      int sumNeeded = 0;
      for (int i = 0; i < 4; i++)
      {
         // Each sub-tab wants its translated label width plus 10, and at least 36.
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
            // Spare width is split into quarters for the first three sub-tabs. Needs summing 160
            // in 222 px give each of them +15, and the last sub-tab then takes what remains.
            w = needed[i] + (avail - sumNeeded) / 4;
         }
         else
         {
            // Compress: shrink proportionally but never below 28px.
            w = Math.min((avail / 3), Math.max(28, (avail * needed[i]) / sumNeeded));
         }
         // The bounds are absolute screen x values. renderTabContent draws from them and
         // mouseClicked hit-tests the same array, so the sub-tab buttons and their click areas
         // cannot drift apart.
         bounds[i][0] = curX;
         bounds[i][1] = w;
         curX += w + subGap;
         usedW += w;
      }
      return bounds;
   }

   /**
    * Sizes the four main tabs from their translated labels to fit the auction panel, then places
    * them left to right with 2 px gaps. There are three cases: roomy (text + 10 each), tight (text
    * + 4 each with the leftover shared out) and too small (scaled text, at least 20 px each).
    */
   private void updateTabSizes()
   {
      int ahX = leftPos + warehouseWidth;
      net.minecraft.network.chat.Component browseName = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_browse");
      net.minecraft.network.chat.Component auctionsName = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_auctions");
      net.minecraft.network.chat.Component myListingsName = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_my_listings");
      net.minecraft.network.chat.Component inboxName = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_inbox");

      int browseTextW = font.width(browseName);
      int auctionsTextW = font.width(auctionsName);
      int myListingsTextW = font.width(myListingsName);
      int inboxTextW = font.width(inboxName);

      // Tab sizing based on AH panel width
      int availableWidth = ahWidth - 12 - 6; // AH panel width minus left/right offsets, minus padding
      int totalTextWidth = browseTextW + auctionsTextW + myListingsTextW + inboxTextW;

      // Give some padding per tab
      if (totalTextWidth + 40 <= availableWidth)
      {
         // Text fits, give some spare padding
         tabWidth0 = browseTextW + 10;
         tabWidth1 = auctionsTextW + 10;
         tabWidth2 = myListingsTextW + 10;
         tabWidth3 = inboxTextW + 10;
      }
      else
      {
         // Scale them down proportionally
         double scale = (double) availableWidth / (totalTextWidth + 16);
         // scale compares the space with the text width plus 16 px. At 1 or above the labels fit
         // with 4 px padding; below 1 each tab is scaled and kept at least 20 px wide.
         if (scale < 1.0)
         {
            tabWidth0 = Math.max(20, (int) (browseTextW * scale) + 4);
            tabWidth1 = Math.max(20, (int) (auctionsTextW * scale) + 4);
            tabWidth2 = Math.max(20, (int) (myListingsTextW * scale) + 4);
            tabWidth3 = Math.max(20, (int) (inboxTextW * scale) + 4);
         }
         else
         {
            // Tight case example: availableWidth 222 and label widths summing 190 fail the +40
            // test, and scale 222 / 206 is above 1. Each tab gets text + 4 (206 in total), and the
            // 16 px left over adds 4 to each.
            tabWidth0 = browseTextW + 4;
            tabWidth1 = auctionsTextW + 4;
            tabWidth2 = myListingsTextW + 4;
            tabWidth3 = inboxTextW + 4;

            // Fill leftover width evenly
            int remaining = availableWidth - (tabWidth0 + tabWidth1 + tabWidth2 + tabWidth3);
            tabWidth0 += remaining / 4;
            tabWidth1 += remaining / 4;
            tabWidth2 += remaining / 4;
            // The last tab takes the division remainder, so the row exactly fills availableWidth.
            tabWidth3 += remaining - (remaining / 4) * 3;
         }
      }

      int gap = 2;
      // tabX0 is also the anchor for the admin tab drawn above this row.
      tabX0 = ahX + 6;
      tabX1 = tabX0 + tabWidth0 + gap;
      tabX2 = tabX1 + tabWidth1 + gap;
      tabX3 = tabX2 + tabWidth2 + gap;
   }

    /**
     * Builds the widgets after super.init has set leftPos and topPos. The first
     * applyWarehouseLayout runs before the widgets exist (the null checks skip positioning) and
     * only fixes warehouseWidth for the initial bounds. The second call moves every widget to its
     * real place. The method ends by requesting all data.
     */
    @Override
    protected void init() {
        super.init();
        applyWarehouseLayout();

        int ahX = this.leftPos + warehouseWidth;

        // These bounds are placeholders; updateDynamicButtonLayouts resizes the search field and
        // moves the two buttons to its right.
        this.searchField = new EditBox(this.font, ahX + 8, this.topPos + 18, 100, 12,Component.translatable("welrolin.gui.search_placeholder"));
        this.searchField.setMaxLength(32);
        this.searchField.setBordered(true);
        this.searchField.setValue("");
        this.searchField.setTextColor(0xFFFFFFFF);
        this.addRenderableWidget(this.searchField);

        this.btnCategoryFilter = Button.builder(Component.translatable("welrolin.gui.category_filter_all"), b -> toggleCategoryDropdown())
                .bounds(ahX + 112, this.topPos + 18, 60, 12)
                .build();
        this.addRenderableWidget(this.btnCategoryFilter);

        this.btnSortCycle = Button.builder(Component.translatable("welrolin.gui.sort_recent"), b->cycleSort())
                .bounds(ahX + 176, this.topPos + 18, 56, 12)
                .build();
        this.addRenderableWidget(this.btnSortCycle);
        this.btnBuyNow = Button.builder(Component.translatable("welrolin.gui.buy_now"), b -> openConfirmPurchaseOverlay())
                .bounds(ahX + 60, this.topPos + imageHeight - 22, 120, 14)
                .build();
        // Stays inactive until a listing is selected; extractRenderState re-evaluates it every
        // frame.
        this.btnBuyNow.active = false;
        this.addRenderableWidget(this.btnBuyNow);

        this.btnPlaceBid = Button.builder(Component.translatable("welrolin.gui.place_bid"), b -> openPlaceBidOverlay())
                .bounds(ahX + 15, this.topPos + imageHeight - 22, 100, 14)
                .build();
        this.btnPlaceBid.active = false;
        this.addRenderableWidget(this.btnPlaceBid);

        this.btnBuyoutAuction = Button.builder(Component.translatable("welrolin.gui.buyout"), b -> buyoutAuction())
                .bounds(ahX + 125, this.topPos + imageHeight - 22, 100, 14)
                .build();
        this.btnBuyoutAuction.active = false;
        this.addRenderableWidget(this.btnBuyoutAuction);

        this.btnClaimInbox = Button.builder(Component.translatable("welrolin.gui.claim_selection"), b -> claimInboxMessage())
                .bounds(ahX + 6, this.topPos + imageHeight - 22, 54, 14)
                .build();
        this.btnClaimInbox.active = false;
        this.addRenderableWidget(this.btnClaimInbox);

        this.btnClaimAllInbox = Button.builder(Component.translatable("welrolin.gui.claim_all"), b -> claimAllInbox())
                .bounds(ahX + 63, this.topPos + imageHeight - 22, 54, 14)
                .build();
        this.btnClaimAllInbox.active = false;
        this.addRenderableWidget(this.btnClaimAllInbox);

        this.btnRelistInbox = Button.builder(Component.translatable("welrolin.gui.relist"), b -> relistInboxMessage())
                .bounds(ahX + 120, this.topPos + imageHeight - 22, 54, 14)
                .build();
        this.btnRelistInbox.active = false;
        this.addRenderableWidget(this.btnRelistInbox);

        this.btnClearClaimedInbox = Button.builder( Component.translatable("welrolin.gui.clear_claimed"), b -> clearClaimedInbox())
                .bounds(ahX + 177, this.topPos + imageHeight - 22, 57, 14)
                .build();
        this.btnClearClaimedInbox.active = false;
        this.addRenderableWidget(this.btnClearClaimedInbox);

        // The overlay editors are registered with addWidget rather than addRenderableWidget, so
        // the screen never draws them by itself. renderOverlays positions and draws each one only
        // inside its own dialog, and all of them start hidden.
        this.priceInput = new EditBox(this.font, 0, 0, 80, 12, Component.translatable("welrolin.gui.price_each_placeholder"));
        // Nine characters limit typed prices to at most 999,999,999, well within a long.
        this.priceInput.setMaxLength(9);
        this.priceInput.setBordered(true);
        this.priceInput.setValue("");
        this.priceInput.setVisible(false);
        this.addWidget(this.priceInput);

        this.buyoutInput = new EditBox(this.font, 0, 0, 80, 12, Component.translatable("welrolin.gui.buyout_placeholder"));
        this.buyoutInput.setMaxLength(9);
        this.buyoutInput.setBordered(true);
        this.buyoutInput.setValue("");
        this.buyoutInput.setVisible(false);
        this.addWidget(this.buyoutInput);

        // This field holds item ids in the admin server order and assign forms and the category
        // name in the create form, so it accepts any character, up to 64.
        this.buyOrderItemField = new EditBox(this.font, 0, 0, 120, 12, Component.translatable("welrolin.gui.item_id_placeholder"));
        this.buyOrderItemField.setMaxLength(64);
        this.buyOrderItemField.setBordered(true);
        this.buyOrderItemField.setValue("");
        this.buyOrderItemField.setVisible(false);
        this.addWidget(this.buyOrderItemField);

        // Four digits cap typed quantities at 9999.
        this.buyOrderQtyField = new EditBox(this.font, 0, 0, 40, 12, Component.translatable("welrolin.gui.qty_placeholder"));
        this.buyOrderQtyField.setMaxLength(4);
        this.buyOrderQtyField.setBordered(true);
        this.buyOrderQtyField.setValue("1");
        this.buyOrderQtyField.setVisible(false);
        this.addWidget(this.buyOrderQtyField);

        this.buyOrderPriceField = new EditBox(this.font, 0, 0, 60, 12, Component.translatable("welrolin.gui.price_placeholder"));
        this.buyOrderPriceField.setMaxLength(9);
        this.buyOrderPriceField.setBordered(true);
        this.buyOrderPriceField.setValue("");
        this.buyOrderPriceField.setVisible(false);
        this.addWidget(this.buyOrderPriceField);

        this.purchaseQtyField = new EditBox(this.font, 0, 0, 40, 12, Component.translatable("welrolin.gui.qty_placeholder"));
        this.purchaseQtyField.setMaxLength(4);
        this.purchaseQtyField.setBordered(true);
        this.purchaseQtyField.setValue("1");
        this.purchaseQtyField.setVisible(false);
        this.addWidget(this.purchaseQtyField);

        // Second layout pass, now that every widget exists to be positioned.
        applyWarehouseLayout();
        // Fills every cached list as soon as the screen opens.
        requestDataSync();
    }

    /**
     * True when the local player passes the game-master permission check. It gates the admin
     * sub-tabs, right-click moderation, and matching anonymous sellers in search and tooltips. It
     * is evaluated afresh at every use.
     */
    private boolean isAdmin() {
        return Minecraft.getInstance().player != null
                && Commands.LEVEL_GAMEMASTERS.check(Minecraft.getInstance().player.permissions());
    }

    /**
     * Packs an admin command as ACTION|type|target|extra|number, e.g.
     * ACTION|CATEGORY_ASSIGN|minecraft:diamond|Weapons|0. It is sent through
     * AHPacketsClient.requestAdminRemoveServerOrder, the same call that carries plain server order
     * removal strings, and plays a click.
     */
    private void sendAdminAction(String actionType, String targetId, String extraStr, long numericVal) {
        String data = "ACTION|" + actionType + "|" + targetId + "|" + extraStr + "|" + numericVal;
        AHPacketsClient.requestAdminRemoveServerOrder(data);
        playClickSound();
    }

    /**
     * Defaults for one server order entry: an empty stack, the SELL type and the "c" currency.
     * <p>
     * The parsed form of one serverOrders string. When a field isn't set, the defaults give an
     * empty stack, type SELL and a price of 0.
     */
    private static class ServerOrderEntry {
        String id = "";
        String itemId = "minecraft:air";
        String type = "SELL"; // "SELL" or "BUY"
        long price = 0;
        String currency = "c";
        String admin = "";
        /**
         * Set by parseServerOrder only when itemId names a registered non-air item; otherwise it
         * stays EMPTY, and callers skip such rows for icons, tooltips and trading.
         */
        ItemStack stack = ItemStack.EMPTY;
    }

    /**
     * Parses one raw entry made of |-separated Key:value parts in any order. "ID:7 |
     * Item:minecraft:diamond | Type:BUY | Price:100 c" gives id 7, type BUY, price 100 and
     * currency c; unknown parts are ignored. Any exception ends parsing with the fields set so
     * far, and because the stack is resolved after the loop, a bad price also leaves the stack
     * empty.
     */
    private ServerOrderEntry parseServerOrder(String raw) {
        ServerOrderEntry e = new ServerOrderEntry();
        try {
            String[] parts = raw.split("\\|");
            for (String p : parts) {
                String t = p.trim();
                // Only the key prefix is cut off, so "Item:minecraft:diamond" keeps the namespaced
                // id whole.
                if (t.startsWith("ID:"))    e.id = t.substring(3).trim();
                else if (t.startsWith("Item:")) e.itemId = t.substring(5).trim();
                else if (t.startsWith("Type:")) e.type = t.substring(5).trim();
                else if (t.startsWith("Price:")) { String[] priceParts = t.substring(6).trim().split(" ", 2); e.price = Long.parseLong(priceParts[0].trim()); if (priceParts.length > 1) e.currency = priceParts[1].trim(); }
                else if (t.startsWith("Admin:")) e.admin = t.substring(6).trim();
            }
            // tryParse returns null for a malformed id, which is then treated as air.
            Identifier rl = Identifier.tryParse(e.itemId);
            Item item = rl != null ? BuiltInRegistries.ITEM.getValue(rl) : Items.AIR;
            if (item != null && item != Items.AIR) e.stack = new ItemStack(item);
        } catch (Exception ignored) {}
        return e;
    }

    /**
     * One row of the moderation sub-tab, flattened from either a player listing or an auction, so
     * both can share one renderer and one click handler.
     */
    private static class AdminModEntry {
        String id;
        ItemStack stack;
        String title;
        String subtitle;
        long price;
        String currency;
    }

    /**
     * Built fresh on every call (render, click and scroll) from browseListings and
     * activeAuctionsList, so it inherits their search and category filters; server orders are left
     * out. Listings come first, then auctions, and a row index points at the same entry in each
     * caller only while both lists stay unchanged.
     */
    private List<AdminModEntry> getAdminModEntries() {
        List<AdminModEntry> entries = new ArrayList<>();
        for (AHDatabaseManager.Listing l : browseListings) {
            if (l.isServerOrder) continue;
            AdminModEntry me = new AdminModEntry();
            me.id       = l.id;
            me.stack    = l.getItemStack();
            String prefix = l.isBuyOrder ? "§b[BUY] §f" : "§6[SELL] §f";
            me.title    = prefix + me.stack.getHoverName().getString();
            String sellerInfo = (l.sellerName != null ? l.sellerName : "?");
            if (l.anonymous) sellerInfo += " §d(Anon)§7";
            me.subtitle = "§7" + l.id + " • " + sellerInfo + " • " + l.priceEach + " " + l.currencyGroup;
            // Listings are moderated at their unit price; auctions below use the current bid, or
            // the start price before any bid.
            me.price    = l.priceEach;
            me.currency = l.currencyGroup;
            entries.add(me);
        }
        for (AHDatabaseManager.AuctionListing a : activeAuctionsList) {
            AdminModEntry me = new AdminModEntry();
            me.id       = a.id;
            me.stack    = a.getItemStack();
            me.title    = "§e[AUC] §f" + me.stack.getHoverName().getString();
            String sellerInfo = (a.sellerName != null ? a.sellerName : "?");
            if (a.anonymous) sellerInfo += " §d(Anon)§7";
            long curPrice = a.currentBid > 0 ? a.currentBid : a.startPrice;
            me.subtitle = "§7" + a.id + " • " + sellerInfo + " • " + curPrice + " " + a.currencyGroup;
            me.price    = curPrice;
            me.currency = a.currencyGroup;
            entries.add(me);
        }
        return entries;
    }

    /**
     * Categories an admin can manage: every category except All and Uncategorized, in dropdown
     * order. Default categories still appear but get no delete button.
     */
    private List<String> getAdminCategoriesList() {
        List<String> list = new ArrayList<>();
        for (String c : categories)
            if (!"All".equals(c) && !"Uncategorized".equals(c))
                list.add(c);
        return list;
    }

    /**
     * True for the seven built-in names. They cannot be deleted from the admin list and are shown
     * with translated labels elsewhere.
     */
    private boolean isDefaultCategory(String cat) {
        return "All".equals(cat) || "Weapons".equals(cat) || "Armor".equals(cat)
                || "Tools".equals(cat) || "Resources".equals(cat) || "Blocks".equals(cat)
                || "Uncategorized".equals(cat);
    }

    /**
     * Opens overlay 11 for one order or listing id, with the price field prefilled and focused.
     * The dialog's buttons send MOD_PRICE, MOD_COMPLETE or MOD_CANCEL for adminModOrderId.
     */
    private void openAdminModerateOverlay(String id, String label, long currentPrice) {
        this.adminModOrderId    = id;
        this.adminModOrderLabel = label;
        this.activeOverlay      = 11;
        this.priceInput.setValue(String.valueOf(currentPrice));
        this.priceInput.setVisible(true);
        this.priceInput.setFocused(true);
        playClickSound();
    }

    /**
     * Opens overlay 12. The item id is prefilled from the argument, else from the selected slot's
     * item, else a diamond. The price starts at 100 and the currency at the first available type;
     * adminServerOrderBuyType keeps its last setting.
     */
    private void openAdminCreateServerOrderOverlay(String prefillItemId) {
        this.activeOverlay = 12;
        if (prefillItemId != null && !prefillItemId.isEmpty()) {
            this.buyOrderItemField.setValue(prefillItemId);
        } else if (this.selectedListingSlot != null && !this.selectedListingSlot.getItem().isEmpty()) {
            this.buyOrderItemField.setValue(
                    BuiltInRegistries.ITEM.getKey(selectedListingSlot.getItem().getItem()).toString());
        } else {
            this.buyOrderItemField.setValue("minecraft:diamond");
        }
        this.buyOrderItemField.setVisible(true);
        this.priceInput.setValue("100");
        this.priceInput.setVisible(true);
        this.selectedCurrency = getCurrencyTypes().get(0);
        this.currencyDropdownOpen = false;
        playClickSound();
    }

    /**
     * Validates, then sends. The price must parse and be positive, and the id must resolve to a
     * registered non-air item; the quantity is always 1. With a bad id the overlay stays open and
     * a chat message names the id. With a bad price nothing happens.
     */
    private void confirmAdminCreateServerOrder() {
        String itemId = this.buyOrderItemField.getValue().trim();
        long   price;
        try { price = Long.parseLong(this.priceInput.getValue().trim()); }
        catch (NumberFormatException e) { return; }
        if (itemId.isEmpty() || price <= 0) return;

        Identifier parsedId = Identifier.tryParse(itemId);
        if (parsedId != null && BuiltInRegistries.ITEM.containsKey(parsedId)
                && BuiltInRegistries.ITEM.getValue(parsedId) != Items.AIR) {
            AHPacketsClient.requestAdminCreateServerOrder(itemId, 1, price, selectedCurrency, adminServerOrderBuyType);
            cancelOverlay();
            return;
        }
        if (Minecraft.getInstance().player != null)
            Minecraft.getInstance().player.sendSystemMessage(
                    Component.translatable("welrolin.msg.admin_invalid_item", itemId));
    }

    /**
     * Opens overlay 13, reusing buyOrderItemField as the name input, emptied and focused.
     */
    private void openAdminCreateCategoryOverlay() {
        this.activeOverlay = 13;
        this.buyOrderItemField.setValue("");
        this.buyOrderItemField.setVisible(true);
        this.buyOrderItemField.setFocused(true);
        playClickSound();
    }

    /**
     * Sends CATEGORY_CREATE with the trimmed name and selects that name for assignment at once.
     * The dropdown list itself only changes when updateCategories runs.
     */
    private void confirmAdminCreateCategory() {
        String name = this.buyOrderItemField.getValue().trim();
        if (name.isEmpty()) return;
        sendAdminAction("CATEGORY_CREATE", name, "", 0L);
        this.adminSelectedCategory = name;
        cancelOverlay();
    }

    /**
     * Opens overlay 14 with an item id prefilled from the argument or the selected slot, or empty
     * when neither has one. The target category is adminSelectedCategory.
     */
    private void openAdminAssignCategoryOverlay(String prefillItemId) {
        this.activeOverlay = 14;
        if (prefillItemId != null && !prefillItemId.isEmpty()) {
            this.buyOrderItemField.setValue(prefillItemId);
        } else if (this.selectedListingSlot != null && !this.selectedListingSlot.getItem().isEmpty()) {
            this.buyOrderItemField.setValue(
                    BuiltInRegistries.ITEM.getKey(selectedListingSlot.getItem().getItem()).toString());
        } else {
            this.buyOrderItemField.setValue("");
        }
        this.buyOrderItemField.setVisible(true);
        this.buyOrderItemField.setFocused(true);
        playClickSound();
    }

    /**
     * Needs a non-empty id and a non-empty category. It sends CATEGORY_ASSIGN with the id as
     * target and the category as extra.
     */
    private void confirmAdminAssignCategory() {
        String itemId = this.buyOrderItemField.getValue().trim();
        if (itemId.isEmpty() || adminSelectedCategory.isEmpty()) return;
        sendAdminAction("CATEGORY_ASSIGN", itemId, adminSelectedCategory, 0L);
        cancelOverlay();
    }

    /**
     * Asks the server for every data set at once (browse, auctions, own listings, inbox and server
     * orders) using the current search text, category and sort. Replies arrive later through the
     * receive methods, which filter again by the search text as it is at that moment.
     */
    private void requestDataSync() {
        String search = searchField != null ? searchField.getValue() : "";
        String category = categories.get(activeCategoryIndex);
        // The sort index maps to a server key: 0 is start_time, 1 is price, 2 is time.
        String sortBy = "start_time";
        if (activeSortIndex == 1) sortBy = "price";
        if (activeSortIndex == 2) sortBy = "time";

        AHPacketsClient.requestBrowse(search, category, sortBy, sortAscending);
        AHPacketsClient.requestAuctions(search, category, sortBy, sortAscending);
        AHPacketsClient.requestMyListings();
        AHPacketsClient.requestInbox();
        AHPacketsClient.requestAdminRequestServerOrders();
    }

    /**
     * Replaces the browse cache with the received listings that have a non-empty item and match
     * the search. An empty search keeps all of them; otherwise the item must match SearchUtils or
     * the seller name must contain the text. Anonymous sellers match by name only for admins, and
     * server orders never match by name. Finally the selection is swapped for the fresh object
     * with the same id, or cleared.
     */
    public void receiveBrowseListings(java.util.List<AHDatabaseManager.Listing> listings) {
        this.browseListings = new java.util.ArrayList<>();
        String searchVal = searchField != null ? searchField.getValue().trim().toLowerCase() : "";

        for (AHDatabaseManager.Listing l : listings) {
            net.minecraft.world.item.ItemStack stack = l.getItemStack();
            if (stack == null || stack.isEmpty()) continue;

            boolean itemMatches = SearchUtils.matchesSearch(stack, searchVal);
            boolean sellerMatches = (!l.anonymous || isAdmin()) && !l.isServerOrder && l.sellerName != null && l.sellerName.toLowerCase().contains(searchVal);
            if (searchVal.isEmpty() || itemMatches || sellerMatches) {
                this.browseListings.add(l);
            }
        }

        // A selected server order is kept out of this check unless the Browse tab is open. The
        // listing that openServerOrderPurchaseOrFulfill builds from an admin tab row is never in
        // this list and would otherwise be dropped while its dialog is open.
        if (this.selectedListing != null && (!this.selectedListing.isServerOrder || this.currentTab == 0)) {
            boolean exists = false;
            for (AHDatabaseManager.Listing l : this.browseListings) {
                if (l.id.equals(this.selectedListing.id)) {
                    this.selectedListing = l;
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                this.selectedListing = null;
                this.btnBuyNow.active = false;
            }
        }
    }

    /**
     * Stores the four own-item lists as passed. The My Listings tab counts them as one sequence in
     * this order: listings, buy orders, auctions, bids.
     */
    public void receiveMyListings(java.util.List<AHDatabaseManager.Listing> listings,
                                   java.util.List<AHDatabaseManager.BuyOrder> buyOrders,
                                   java.util.List<AHDatabaseManager.AuctionListing> playerAuctions,
                                   java.util.List<AHDatabaseManager.AuctionListing> playerBids) {
        this.myListings    = listings;
        this.myBuyOrders   = buyOrders;
        this.myAuctions    = playerAuctions;
        this.myBids        = playerBids;
    }

    /**
     * Applies the same filter as receiveBrowseListings, except that there is no server-order rule.
     * It then re-points selectedAuction at the fresh object with the same id, or clears it; the
     * button states follow on the next frame.
     */
    public void receiveAuctions(java.util.List<AHDatabaseManager.AuctionListing> auctions) {
        this.activeAuctionsList = new java.util.ArrayList<>();
        String searchVal = searchField != null ? searchField.getValue().trim().toLowerCase() : "";

        for (AHDatabaseManager.AuctionListing a : auctions) {
            net.minecraft.world.item.ItemStack stack = a.getItemStack();
            if (stack == null || stack.isEmpty()) continue;

            boolean itemMatches = SearchUtils.matchesSearch(stack, searchVal);
            boolean sellerMatches = (!a.anonymous || isAdmin()) && a.sellerName != null && a.sellerName.toLowerCase().contains(searchVal);
            if (searchVal.isEmpty() || itemMatches || sellerMatches) {
                this.activeAuctionsList.add(a);
            }
        }

        if (this.selectedAuction != null) {
            boolean exists = false;
            for (AHDatabaseManager.AuctionListing a : this.activeAuctionsList) {
                if (a.id.equals(this.selectedAuction.id)) {
                    this.selectedAuction = a;
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                this.selectedAuction = null;
            }
        }
    }

    /**
     * Stores the messages as passed and refreshes the selection by id. A message that has gone or
     * is now claimed is deselected, and the claim and relist buttons are disabled, so a claimed
     * message drops out of the selection once the updated inbox arrives.
     */
    public void receiveInboxMessages(java.util.List<com.welrolin.db.AHDatabaseManager.InboxMessage> messages) {
        this.inboxMessages = messages;
        // Refresh details panel if applicable
        if (selectedInboxMessage != null) {
            boolean exists = false;
            for (com.welrolin.db.AHDatabaseManager.InboxMessage m : messages) {
                if (m.id == selectedInboxMessage.id) {
                    selectedInboxMessage = m;
                    exists = true;
                    break;
                }
            }
            if (!exists || selectedInboxMessage.isClaimed) {
                selectedInboxMessage = null;
                btnClaimInbox.active = false;
                if (btnRelistInbox != null) btnRelistInbox.active = false;
            }
        }
    }

    /**
     * Splits one combined reply. Entries starting with LOG| become audit lines without that
     * prefix, and the rest are raw server orders. Both lists are replaced each time.
     */
    public void receiveServerOrders(java.util.List<String> orders) {
        this.serverOrders = new java.util.ArrayList<>();
        this.adminAuditLogs = new java.util.ArrayList<>();
        for (String entry : orders) {
            if (entry.startsWith("LOG|")) {
                adminAuditLogs.add(entry.substring(4));
            } else {
                serverOrders.add(entry);
            }
        }
    }

    private void toggleCategoryDropdown() {
        categoryDropdownOpen = !categoryDropdownOpen;
    }

    /**
     * Rebuilds categories from the server's list while keeping the user's pick by name. If "Gems"
     * was at index 7 and now sits at 8, the index follows it; if it has gone, the filter falls
     * back to All. The built-in names always stay, even when the server leaves them out. Needs
     * init to have run, because it relabels btnCategoryFilter.
     */
    public void updateCategories(java.util.List<String> dbCategories) {
        // Reads the current name before clearing, using All when the index is out of range.
        String currentSelection = activeCategoryIndex >= 0 && activeCategoryIndex < categories.size() ? categories.get(activeCategoryIndex) : "All";
        categories.clear();
        categories.add("All");
        categories.add("Weapons");
        categories.add("Armor");
        categories.add("Tools");
        categories.add("Resources");
        categories.add("Blocks");
        for (String cat : dbCategories) {
            if (!categories.contains(cat)) {
                categories.add(cat);
            }
        }
        if (!categories.contains("Uncategorized")) {
            categories.add("Uncategorized");
        }
        
        // Re-evaluate active index
        int newIndex = categories.indexOf(currentSelection);
        if (newIndex != -1) {
            activeCategoryIndex = newIndex;
        } else {
            activeCategoryIndex = 0; // Default "All"
        }
        
        // Update button display labels
        String catName = categories.get(activeCategoryIndex);
        net.minecraft.network.chat.Component displayName;
        // Built-in categories use translation keys. For example, "Weapons" becomes
        // "welrolin.category.weapons". Any other category name is shown literally.
        if (!catName.equals("All") && !catName.equals("Weapons") && !catName.equals("Armor") && !catName.equals("Tools") && !catName.equals("Resources") && !catName.equals("Blocks") && !catName.equals("Uncategorized")) {
            displayName = net.minecraft.network.chat.Component.literal(catName);
        } else {
            displayName = net.minecraft.network.chat.Component.translatable("welrolin.category." + catName.toLowerCase());
        }
        btnCategoryFilter.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.category_filter", displayName));
        // The label width may have changed, so the search row is laid out again.
        updateDynamicButtonLayouts();
    }

    /**
     * Steps 0, 1, 2, then back to 0. It relabels the button and sets the direction (recent newest
     * first, price and expiry ascending). It then lays out the row again for the new label width
     * and re-requests data.
     */
    private void cycleSort() {
        activeSortIndex = (activeSortIndex + 1) % 3;
        if (activeSortIndex == 0) {
            btnSortCycle.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.sort_recent"));
            sortAscending = false;
        } else if (activeSortIndex == 1) {
            btnSortCycle.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.sort_price"));
            sortAscending = true;
        } else {
            btnSortCycle.setMessage(net.minecraft.network.chat.Component.translatable("welrolin.gui.sort_expiry"));
            sortAscending = true;
        }
        updateDynamicButtonLayouts();
        requestDataSync();
    }

    private void playClickSound() {
        net.minecraft.client.Minecraft.getInstance().getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Switches the main view and resets transient state. It closes any overlay and the category
     * dropdown, hides every overlay editor, clears the listing, inbox and auction selections, and
     * then re-requests data. Scroll positions are kept and get clamped when the new tab draws.
     */
    private void changeTab(int tabIndex) {
        this.currentTab = tabIndex;
        this.activeOverlay = 0;
        this.categoryDropdownOpen = false;
        this.priceInput.setVisible(false);
        this.buyoutInput.setVisible(false);
        this.buyOrderItemField.setVisible(false);
        this.buyOrderQtyField.setVisible(false);
        this.buyOrderPriceField.setVisible(false);
        this.purchaseQtyField.setVisible(false);
        this.selectedListing = null;
        this.selectedInboxMessage = null;
        this.selectedAuction = null;
        this.playClickSound();
        requestDataSync();
    }

    /**
     * Opens overlay 1 for a non-empty slot and resets the form: empty price, public, 24 hours,
     * first currency. autoRefill keeps its previous value.
     */
    private void openListingSetupOverlay(Slot slot) {
        if (slot.getItem().isEmpty()) return;
        this.selectedListingSlot = slot;
        this.activeOverlay = 1;
        this.priceInput.setValue("");
        this.priceInput.setVisible(true);
        this.listAnonymously = false;
        this.listingDurationHours = 24;
        this.selectedCurrency = getCurrencyTypes().get(0);
        this.currencyDropdownOpen = false;
    }

    /**
     * Moves from overlay 1 to overlay 2 only for a positive whole price. A non-number or zero just
     * leaves the form open.
     */
    private void openConfirmListingOverlay() {
        long price;
        try {
            price = Long.parseLong(this.priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;
        
        net.minecraft.world.item.ItemStack stack = this.selectedListingSlot.getItem();
        String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        double avgPrice = com.rpgwarehouse.storage.client.ClientAveragePriceCache.getAveragePrice(itemId, this.selectedCurrency);
        // When the client knows an average price for this item and currency, the price must lie
        // between half and one and a half times it. An average of 40 gives 20..60; an average of
        // 1.5 gives max(1, 0) = 1 to ceil(2.25) = 3. With no average, any positive price passes.
        if (avgPrice > 0) {
            long minPrice = Math.max(1L, (long) Math.floor(avgPrice * 0.5));
            long maxPrice = (long) Math.ceil(avgPrice * 1.5);
            if (price < minPrice || price > maxPrice) {
                if (net.minecraft.client.Minecraft.getInstance().player != null) {
                    net.minecraft.client.Minecraft.getInstance().player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cPrice must be between " + minPrice + " and " + maxPrice + " (" + this.selectedCurrency + ") for +/- 50% of the average going price (" + String.format("%.1f", avgPrice) + ")."));
                }
                return;
            }
        }
        
        // The price editor is hidden because the confirm dialog only reads its value.
        this.priceInput.setVisible(false);
        this.activeOverlay = 2;
    }

    /**
     * Entry point for the Browse action button and for server order rows. Buy orders go to the
     * fulfill path; for anything else overlay 3 opens.
     */
    private void openConfirmPurchaseOverlay() {
        if (this.selectedListing == null) return;
        if (this.selectedListing.isBuyOrder) {
            // For Buy Order: Find matching items in warehouse / inventory and go to Fulfill Confirmation
            this.openConfirmFulfillOverlay();
        } else {
            this.activeOverlay = 3;
            // Prefills everything that is left (64 listed and 10 sold gives 54), or 1 for a server
            // order, whose quantity is not a real stock.
            int maxQty = this.selectedListing.isServerOrder ? 1 : (this.selectedListing.quantity - this.selectedListing.soldQuantity);
            this.purchaseQtyField.setValue(String.valueOf(maxQty));
            this.purchaseQtyField.setVisible(true);
        }
    }

    /**
     * Turns an admin-tab server order row into a Listing so the normal purchase and fulfill
     * dialogs can handle it. The listing gets seller "Server", a very large quantity
     * (Integer.MAX_VALUE for buy orders, 999999 for sell orders) and an end time 3650 days ahead.
     * Entries with no resolvable item are ignored.
     */
    private void openServerOrderPurchaseOrFulfill(ServerOrderEntry so) {
        if (so == null || so.stack.isEmpty()) return;
        boolean isBuyOrder = "BUY".equalsIgnoreCase(so.type);
        String snbt = com.welrolin.db.AHDatabaseManager.makeSimpleItemSnbt(so.itemId);
        com.welrolin.db.AHDatabaseManager.Listing l = new com.welrolin.db.AHDatabaseManager.Listing(
            so.id,
            new java.util.UUID(0, 0),
            false,
            snbt,
            isBuyOrder ? Integer.MAX_VALUE : 999999,
            0,
            so.price,
            so.currency,
            new java.sql.Timestamp(System.currentTimeMillis()),
            new java.sql.Timestamp(System.currentTimeMillis() + 3650L * 86400L * 1000L),
            "ACTIVE",
            -1,
            -1,
            false
        );
        // These two flags decide which dialog opens, how quantities are limited, and, in
        // receiveBrowseListings, whether the selection survives a refresh.
        l.isBuyOrder = isBuyOrder;
        l.isServerOrder = true;
        l.sellerName = "Server";
        this.selectedListing = l;
        
        this.openConfirmPurchaseOverlay();
        this.playClickSound();
    }

    /**
     * Opens overlay 4 for a non-empty slot. The item to order comes from the slot, the quantity
     * starts at 1, the price is empty and the currency is reset.
     */
    private void openBuyOrderSetupOverlay(Slot slot) {
        if (slot.getItem().isEmpty()) return;
        this.selectedListingSlot = slot;
        this.activeOverlay = 4;
        this.buyOrderQtyField.setValue("1");
        this.buyOrderQtyField.setVisible(true);
        this.buyOrderPriceField.setValue("");
        this.buyOrderPriceField.setVisible(true);
        this.selectedCurrency = getCurrencyTypes().get(0);
        this.currencyDropdownOpen = false;
    }

    /**
     * Goes from overlay 4 to overlay 5 only if both fields parse and are positive. The confirm
     * dialog and confirmBuyOrder parse them again without checks and rely on this gate.
     */
    private void openConfirmBuyOrderOverlay() {
        int qty;
        long price;
        try {
            qty = Integer.parseInt(this.buyOrderQtyField.getValue());
            price = Long.parseLong(this.buyOrderPriceField.getValue());
        } catch (NumberFormatException e) { return; }
        if (qty <= 0 || price <= 0) return;
        this.buyOrderQtyField.setVisible(false);
        this.buyOrderPriceField.setVisible(false);
        this.activeOverlay = 5;
    }

    /**
     * Finds a stack to sell into the selected buy order, remembers its slot and opens overlay 7
     * with the quantity prefilled. If no stack matches, a chat message is shown and nothing opens.
     */
    private void openConfirmFulfillOverlay() {
        if (this.selectedListing == null) return;
        
        // Find matching item in warehouse or inventory slots
        Slot matchSlot = findMatchingItemSlot(this.selectedListing.getItemStack());
        if (matchSlot == null) {
            net.minecraft.client.Minecraft.getInstance().player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.message.no_item_to_sell"));
            return;
        }
        
        this.selectedListingSlot = matchSlot; // Slot supplying the item
        this.activeOverlay = 7;
        // Server orders are limited only by the stack size. Player orders are also limited by what
        // is still wanted: a stack of 32 against an order with 20 left gives 20.
        int maxAvailable = this.selectedListing.isServerOrder ? matchSlot.getItem().getCount() : Math.min(matchSlot.getItem().getCount(), this.selectedListing.quantity - this.selectedListing.soldQuantity);
        this.purchaseQtyField.setValue(String.valueOf(maxAvailable));
        this.purchaseQtyField.setVisible(true);
    }

    /**
     * Returns the first slot whose stack has the same item and the same components as target, or
     * null when none matches. Only that single first stack is used, not the player's total count.
     */
    private Slot findMatchingItemSlot(net.minecraft.world.item.ItemStack target) {
        // First check warehouse slots (excluding locked)
        for (Slot slot : this.menu.slots) {
            // Warehouse slots are searched first, skipping any slot locked under the active tab
            // (key "tab:index").
            if (slot.index < this.menu.totalWarehouseSlots) { // Warehouse Slots
                net.minecraft.world.item.ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, target)) {
                    String key = this.menu.activeTab + ":" + slot.index;
                    if (!this.menu.clientLockedSlots.containsKey(key)) {
                        return slot;
                    }
                }
            }
        }
        // Then check player inventory slots
        for (Slot slot : this.menu.slots) {
            // Then the player inventory range, which starts right after the warehouse slots.
            if (slot.index >= this.menu.totalWarehouseSlots && slot.index < this.menu.totalWarehouseSlots + Inventory.INVENTORY_SIZE) { 
                net.minecraft.world.item.ItemStack stack = slot.getItem();
                if (!stack.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(stack, target)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Currency codes for the pickers: those with a client balance, else the configured groups,
     * else just "c". The list is never empty, so the open methods can always take element 0; the
     * order follows the maps' iteration order.
     */
    private java.util.List<String> getCurrencyTypes() {
        java.util.List<String> list = new java.util.ArrayList<>(com.rpgwarehouse.storage.client.ClientCurrencyCache.getBalances().keySet());
        if (list.isEmpty()) {
            list.addAll(com.rpgwarehouse.storage.config.ModConfig.get().currencyGroups.keySet());
        }
        if (list.isEmpty()) list.add("c");
        return list;
    }

    /**
     * Opens overlay 8 for a non-empty slot with empty start and buyout prices, public, 24 hours
     * and the first currency. The buyout field is shown only when buyouts are allowed.
     */
    private void openAuctionSetupOverlay(Slot slot) {
        if (slot.getItem().isEmpty()) return;
        this.selectedListingSlot = slot;
        this.activeOverlay = 8;
        this.priceInput.setValue("");
        this.priceInput.setVisible(true);
        this.buyoutInput.setValue("");
        this.buyoutInput.setVisible(com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout);
        this.listAnonymously = false;
        this.listingDurationHours = 24;
        this.selectedCurrency = getCurrencyTypes().get(0);
        this.currencyDropdownOpen = false;
    }

    /**
     * Moves from overlay 8 to overlay 9 only after all checks pass: a positive start price, a
     * valid optional buyout, and the same average price band as listings, applied to the start
     * price only.
     */
    private void openConfirmAuctionOverlay() {
        long price;
        try {
            price = Long.parseLong(this.priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;
        
        long buyout = 0;
        // A blank buyout counts as no buyout; entered text must parse or the form stays open.
        if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && !this.buyoutInput.getValue().trim().isEmpty()) {
            try {
                buyout = Long.parseLong(this.buyoutInput.getValue().trim());
            } catch (NumberFormatException e) {
                return;
            }
            // A buyout below the start price is refused with a message, e.g. start 100 with buyout
            // 80. A buyout of 0 means none.
            if (buyout > 0 && buyout < price) {
                if (net.minecraft.client.Minecraft.getInstance().player != null) {
                    net.minecraft.client.Minecraft.getInstance().player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.buyout_lower_than_start"));
                }
                return;
            }
        }
        
        net.minecraft.world.item.ItemStack stack = this.selectedListingSlot.getItem();
        String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        double avgPrice = com.rpgwarehouse.storage.client.ClientAveragePriceCache.getAveragePrice(itemId, this.selectedCurrency);
        if (avgPrice > 0) {
            long minPrice = Math.max(1L, (long) Math.floor(avgPrice * 0.5));
            long maxPrice = (long) Math.ceil(avgPrice * 1.5);
            if (price < minPrice || price > maxPrice) {
                if (net.minecraft.client.Minecraft.getInstance().player != null) {
                    net.minecraft.client.Minecraft.getInstance().player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cPrice must be between " + minPrice + " and " + maxPrice + " (" + this.selectedCurrency + ") for +/- 50% of the average going price (" + String.format("%.1f", avgPrice) + ")."));
                }
                return;
            }
        }
        
        this.priceInput.setVisible(false);
        this.buyoutInput.setVisible(false);
        this.activeOverlay = 9;
    }

    /**
     * Opens overlay 10 with the bid field prefilled to the minimum bid: the start price before any
     * bid, otherwise the current bid plus minBidIncrement, e.g. 150 + 10 = 160.
     */
    private void openPlaceBidOverlay() {
        if (this.selectedAuction == null) return;
        this.activeOverlay = 10;
        long minBid = this.selectedAuction.currentBid > 0 ?
            this.selectedAuction.currentBid + com.rpgwarehouse.storage.config.ModConfig.get().minBidIncrement :
            this.selectedAuction.startPrice;
        this.priceInput.setValue(String.valueOf(minBid));
        this.priceInput.setVisible(true);
    }

    /**
     * Closes whichever dialog is open and hides every overlay editor. Selections are left as they
     * are, so a Browse listing stays highlighted after a purchase.
     */
    private void cancelOverlay() {
        this.activeOverlay = 0;
        this.priceInput.setVisible(false);
        this.buyoutInput.setVisible(false);
        this.buyOrderItemField.setVisible(false);
        this.buyOrderQtyField.setVisible(false);
        this.buyOrderPriceField.setVisible(false);
        this.purchaseQtyField.setVisible(false);
        this.currencyDropdownOpen = false;
    }

    /**
     * Sends the listing; the price was validated on the way to overlay 2. The source is identified
     * by active warehouse tab, container slot index and whether it is a player inventory slot
     * (index at or past totalWarehouseSlots).
     */
    private void confirmListing() {
        if (this.selectedListingSlot == null) return;
        long price = Long.parseLong(this.priceInput.getValue());
        AHPacketsClient.requestCreateListing(
            this.menu.activeTab, this.selectedListingSlot.getContainerSlot(),
            price, this.selectedCurrency, this.listingDurationHours,
            this.listAnonymously, this.selectedListingSlot.index >= this.menu.totalWarehouseSlots,
            this.autoRefill
        );
        this.cancelOverlay();
    }

    /**
     * Sends the auction. A buyout that no longer parses is sent as 0, which the confirm dialog
     * also shows as no buyout.
     */
    private void confirmAuction() {
        if (this.selectedListingSlot == null) return;
        long price = Long.parseLong(this.priceInput.getValue());
        long buyout = 0;
        if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && !this.buyoutInput.getValue().trim().isEmpty()) {
            try {
                buyout = Long.parseLong(this.buyoutInput.getValue().trim());
            } catch (NumberFormatException ignored) {}
        }
        AHPacketsClient.requestCreateAuction(
            this.menu.activeTab, this.selectedListingSlot.getContainerSlot(),
            price, buyout, this.selectedCurrency, this.listingDurationHours,
            this.listAnonymously, this.selectedListingSlot.index >= this.menu.totalWarehouseSlots
        );
        this.cancelOverlay();
    }

    /**
     * Sends whatever whole number is in the bid field; the prefilled minimum is only a default.
     */
    private void confirmPlaceBid() {
        if (this.selectedAuction == null) return;
        long bidAmount;
        try {
            bidAmount = Long.parseLong(this.priceInput.getValue());
        } catch (NumberFormatException e) {
            return;
        }
        AHPacketsClient.requestPlaceBid(this.selectedAuction.id, bidAmount);
        this.cancelOverlay();
    }

    /**
     * Only auctions with a positive buyout price can be bought out here. The button's active state
     * applies the same rule, plus time left and not the player's own auction.
     */
    private void buyoutAuction() {
        if (this.selectedAuction == null || this.selectedAuction.buyoutPrice <= 0) return;
        AHPacketsClient.requestBuyoutAuction(this.selectedAuction.id);
    }

    private void claimAllInbox() {
        AHPacketsClient.requestClaimAllInbox();
    }

    private void clearClaimedInbox() {
        AHPacketsClient.requestClearClaimedInbox();
    }

    /**
     * Relist needs a selected, unclaimed message with a positive relist price; the request carries
     * only the message id.
     */
    private void relistInboxMessage() {
        if (this.selectedInboxMessage == null || this.selectedInboxMessage.isClaimed || this.selectedInboxMessage.relistPrice <= 0) return;
        AHPacketsClient.requestRelistInbox(this.selectedInboxMessage.id);
    }

    private void cancelAuction(String auctionId) {
        AHPacketsClient.requestCancelAuction(auctionId);
    }

    /**
     * Clamps the typed quantity to 1..remaining, counting an unparsable value as 1. With 54 left,
     * 100 becomes 54 and 0 becomes 1.
     */
    private void confirmPurchase() {
        if (this.selectedListing == null) return;
        
        int qtyToBuy = 1;
        try {
            qtyToBuy = Integer.parseInt(this.purchaseQtyField.getValue());
        } catch (NumberFormatException e) {
            qtyToBuy = 1;
        }
        
        int maxAvailable = this.selectedListing.quantity - this.selectedListing.soldQuantity;
        if (qtyToBuy > maxAvailable) qtyToBuy = maxAvailable;
        if (qtyToBuy < 1) qtyToBuy = 1;
        
        // The purchase is placed as a buy order at the listing's price
        String registryId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this.selectedListing.getItemStack().getItem()).toString();
        // The purchase is sent as a buy order for the listing's registry item id at its unit price
        // and currency.
        AHPacketsClient.requestCreateBuyOrder(
            registryId, qtyToBuy, this.selectedListing.priceEach, this.selectedListing.currencyGroup
        );
        this.cancelOverlay();
    }

    /**
     * Creates a buy order for the slot's item id with the quantity and unit price from overlay 4.
     * Both values were checked positive before overlay 5 opened.
     */
    private void confirmBuyOrder() {
        if (this.selectedListingSlot == null) return;
        String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this.selectedListingSlot.getItem().getItem()).toString();
        int qty = Integer.parseInt(this.buyOrderQtyField.getValue());
        long price = Long.parseLong(this.buyOrderPriceField.getValue());
        AHPacketsClient.requestCreateBuyOrder(itemId, qty, price, this.selectedCurrency);
        this.cancelOverlay();
    }

    /**
     * Sends the order id, whether it is a server order, where the items come from (tab, container
     * slot, inventory flag) and the quantity. The quantity is not clamped here, because overlay 7
     * writes the maximum back into the field each frame when it is larger.
     */
    private void confirmFulfillBuyOrder() {
        if (selectedListing != null && selectedListingSlot != null) {
            int qtyToFulfill = 1;
            try {
                qtyToFulfill = Integer.parseInt(purchaseQtyField.getValue());
            } catch (NumberFormatException e) {
                qtyToFulfill = 1;
            }
            AHPacketsClient.requestFulfillBuyOrder(selectedListing.id, selectedListing.isServerOrder,
                    menu.activeTab, selectedListingSlot.getContainerSlot(),
                    selectedListingSlot.index >= menu.totalWarehouseSlots, qtyToFulfill);
            cancelOverlay();
        }
    }

    private void cancelListing(String listingId) {
        AHPacketsClient.requestCancelListing(listingId);
    }

    private void cancelBuyOrder(String orderId) {
        AHPacketsClient.requestCancelBuyOrder(orderId);
    }

    private void claimInboxMessage() {
        if (selectedInboxMessage == null) return;
        AHPacketsClient.requestClaimInbox(selectedInboxMessage.id);
    }

    /**
     * Per-frame foreground pass. It hides the slots from the inherited render while a dialog is
     * open, draws selection highlights, recomputes widget visibility and active states from the
     * current tab and overlay, and finally draws dialogs and dropdowns on top.
     */
    @Override
    public void extractRenderState(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (activeOverlay != 0) {
            // Emptying menu.slots for the inherited render stops it drawing slot items and hover
            // highlights under a dialog. The slots are restored immediately after, before anything
            // else reads them.
            tempSlots.addAll(menu.slots);
            menu.slots.clear();
        }
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        if (activeOverlay != 0) {
            menu.slots.addAll(tempSlots);
            tempSlots.clear();
        }
        int ahX = leftPos + warehouseWidth;
        int cols = getEffectiveAhCols();
        int cardGap = 4;
        // Card width shared by highlights, the grid, tooltips and clicks: a 240 panel with 3
        // columns gives (240 - 20 - 8) / 3 = 70.
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        // Draw selection highlight for selected listing in grid
        if (currentTab == 0 && selectedListing != null) {
            int idx = browseListings.indexOf(selectedListing);
            if (idx >= 0) {
                // Example: 3 columns scrolled by 2 rows show items 6..17. Item 10 is k = 4, which
                // is row 1, column 1, at x = ahX + 6 + 74.
                int visibleStart = browseScrollIndex * cols;
                int visibleEnd = visibleStart + 4 * cols;
                if (idx >= visibleStart && idx < visibleEnd) {
                    int k = idx - visibleStart;
                    int row = k / cols;
                    int col = k % cols;
                    int cardX = ahX + 6 + col * (cardW + cardGap);
                    int cardY = topPos + 36 + row * 38;
                    guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x30FFFFFF); // semi-transparent highlight
                }
            }
        }

        // Draw selection highlight for selected auction in grid
        if (currentTab == 1 && selectedAuction != null) {
            int idx = activeAuctionsList.indexOf(selectedAuction);
            if (idx >= 0) {
                int visibleStart = browseScrollIndex * cols;
                int visibleEnd = visibleStart + 4 * cols;
                if (idx >= visibleStart && idx < visibleEnd) {
                    int k = idx - visibleStart;
                    int row = k / cols;
                    int col = k % cols;
                    int cardX = ahX + 6 + col * (cardW + cardGap);
                    int cardY = topPos + 36 + row * 38;
                    guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x30FFFFFF);
                }
            }
        }

        // Draw selection highlight for selected inbox message row
        if (currentTab == 3 && selectedInboxMessage != null) {
            int idx = inboxMessages.indexOf(selectedInboxMessage);
            // The position in the current list, minus the scroll, picks one of five 30 px rows. A
            // message above or below the window gets no highlight.
            int relIdx = idx - inboxScrollIndex;
            if (relIdx >= 0 && relIdx < 5) {
                int rowY = topPos + 36 + relIdx * 30;
                guiGraphics.fill(ahX + 6, rowY, ahX + ahWidth - 12, rowY + 28, 0x30FFFFFF);
            }
        }

        // The search and filter controls exist only on Browse and Auctions, and they disappear
        // while a dialog is open.
        searchField.setVisible((currentTab == 0 || currentTab == 1) && activeOverlay == 0);
        btnCategoryFilter.visible = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;
        btnSortCycle.visible = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;

        btnBuyNow.visible = currentTab == 0 && activeOverlay == 0;
        btnPlaceBid.visible = currentTab == 1 && activeOverlay == 0;
        btnBuyoutAuction.visible = currentTab == 1 && activeOverlay == 0 && ModConfig.get().allowAuctionBuyout;

        if (btnBuyNow.visible) {
            if (selectedListing != null) {
                if (selectedListing.isBuyOrder) {
                    btnBuyNow.setMessage(Component.translatable("welrolin.gui.fulfill_order"));
                    // For a buy order the button reads fulfill and is active only if a matching
                    // stack is on hand. The slot search runs every frame.
                    btnBuyNow.active = findMatchingItemSlot(selectedListing.getItemStack()) != null;
                } else {
                    btnBuyNow.setMessage(Component.translatable("welrolin.gui.buy_now"));
                    btnBuyNow.active = true;
                }
            } else {
                btnBuyNow.setMessage(Component.translatable("welrolin.gui.buy_now"));
                btnBuyNow.active = false;
            }
            // The label may have changed, so the bottom row is laid out again on each frame where
            // this button shows.
            updateDynamicButtonLayouts();
        }
        if (btnPlaceBid.visible) {
            // Bidding needs a selected auction that is still running and that someone else listed.
            btnPlaceBid.active = selectedAuction != null && selectedAuction.getSecondsRemaining() > 0
                    && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
        }
        if (btnBuyoutAuction.visible) {
            btnBuyoutAuction.active = selectedAuction != null && selectedAuction.buyoutPrice > 0
                    && selectedAuction.getSecondsRemaining() > 0
                    && !selectedAuction.sellerUuid.equals(Minecraft.getInstance().player.getUUID());
        }

        btnClaimInbox.visible = currentTab == 3 && activeOverlay == 0;
        btnClaimAllInbox.visible = currentTab == 3 && activeOverlay == 0;
        btnRelistInbox.visible = currentTab == 3 && activeOverlay == 0;
        btnClearClaimedInbox.visible = currentTab == 3 && activeOverlay == 0;
        // The four inbox buttons share visibility. Claim-all and clear-claimed follow whether any
        // unclaimed or claimed message is cached.
        if (btnClaimAllInbox.visible) {
            boolean hasUnclaimed = false;
            boolean hasClaimed = false;
            for (AHDatabaseManager.InboxMessage m : inboxMessages) {
                if (!m.isClaimed) hasUnclaimed = true;
                else hasClaimed = true;
            }
            btnClaimAllInbox.active = hasUnclaimed;
            btnClearClaimedInbox.active = hasClaimed;
            // Relist uses the same rule as the row click: an unclaimed message with item data and
            // a positive relist price.
            btnRelistInbox.active = selectedInboxMessage != null && !selectedInboxMessage.isClaimed
                    && selectedInboxMessage.relistPrice > 0 && selectedInboxMessage.itemSnbt != null
                    && !selectedInboxMessage.itemSnbt.isEmpty();
        }

        // Draw overlays on top
        if (activeOverlay != 0 || categoryDropdownOpen) {
            renderOverlays(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Background pass: both panels, slot frames, tab strips, layout buttons and lock shading, then
     * the active tab's content and the currency side tab. Drawing the content here keeps it under
     * the slot items and under the overlay layer.
     */
    @Override
    public void extractBackground(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
        int x = this.leftPos;
        int y = this.topPos;

        // Draw warehouse panel (left side)
        drawMinecraftPanel(guiGraphics, x, y, warehouseWidth, this.imageHeight);

        // Draw slot boxes for Warehouse Slots and Player Inventory
        for (Slot slot : menu.slots) {
            // Only active slots in the warehouse and main inventory range get frames, so slots the
            // menu marks inactive draw nothing.
            if (slot.isActive() && slot.index < menu.totalWarehouseSlots + Inventory.INVENTORY_SIZE) {
                int sx = x + slot.x - 1;
                int sy = y + slot.y - 1;
                drawMinecraftSlot(guiGraphics, sx, sy);
            }
        }

        // Draw Auction Panel (right half)
        drawMinecraftPanel(guiGraphics, x + warehouseWidth, y, this.ahWidth, this.imageHeight);

        // Draw the auction house tabs above the right panel
        renderRightTabs(guiGraphics);

        // Draw warehouse tabs above the left panel
        renderLeftWarehouseTabs(guiGraphics);

        // Draw warehouse resize button (vertical >> when warehouse is hidden)
        if (warehouseResizeMode == 2) {
            // In AH-wide mode: show >> to restore dual view, larger
            drawMinecraftButton(guiGraphics, x + 3, y + 4, 12, 14, true);
            // In hidden mode the strip is a single expand control; a second, dimmer arrow halfway
            // down marks the whole strip as clickable.
            guiGraphics.centeredText(this.font, "»", x + 9, y + 7, 0xFFFFD700);
            guiGraphics.centeredText(this.font, "»", x + 9, y + (this.imageHeight / 2) - 4, 0xFFBBBBBB);
        } else {
            // Warehouse visible: show « collapse button + optional column scroll arrows
            int resizeBtnX = x + warehouseWidth - 18;
            int resizeBtnY = y + 4;
            drawMinecraftButton(guiGraphics, resizeBtnX, resizeBtnY, 12, 11, true);
            guiGraphics.centeredText(this.font, "«", resizeBtnX + 6, resizeBtnY + 1, 0xFFFFD700);
            // Column scroll arrows when in compact view
            int visibleCols = getVisibleWarehouseCols();
            int totalCols = menu.columns;
            // Column arrows appear only in compact mode while some columns are hidden. Each one is
            // drawn disabled at its end of the range.
            if (visibleCols > 0 && visibleCols < totalCols) {
                int colLeftX = resizeBtnX - 24;
                int colRightX = resizeBtnX - 12;
                boolean canColLeft = warehouseColOffset > 0;
                boolean canColRight = warehouseColOffset + visibleCols < totalCols;
                drawMinecraftButton(guiGraphics, colLeftX, resizeBtnY, 11, 11, canColLeft);
                guiGraphics.centeredText(this.font, "<", colLeftX + 5, resizeBtnY + 1, canColLeft ? 0xFFFFFFFF : 0xFF7A7A7A);
                drawMinecraftButton(guiGraphics, colRightX, resizeBtnY, 11, 11, canColRight);
                guiGraphics.centeredText(this.font, ">", colRightX + 5, resizeBtnY + 1, canColRight ? 0xFFFFFFFF : 0xFF7A7A7A);
            }
        }

        // AH Columns toggle button on right panel top-right corner
        int colBtnX = x + warehouseWidth + ahWidth - 34;
        int colBtnY = y + 4;
        drawMinecraftButton(guiGraphics, colBtnX, colBtnY, 26, 11, true);
        // Shows e.g. "A:2c" on auto or "4c" for a fixed choice, always the effective count after
        // the width cap.
        String colLabel = (preferredAhCols == 0 ? "A:" : "") + getEffectiveAhCols() + "c";
        guiGraphics.centeredText(this.font, colLabel, colBtnX + 13, colBtnY + 1, preferredAhCols == 0 ? 0xFFDDDDDD : 0xFFFFD700);

        // Draw locked overlay on locked warehouse slots
        for (Slot slot : menu.slots) {
            if (slot.isActive() && slot.index < menu.totalWarehouseSlots) {
                // Locks are keyed by active tab and slot index, the same "tab:index" key that
                // findMatchingItemSlot and the hover tooltip use.
                String key = menu.activeTab + ":" + slot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    int sx = x + slot.x;
                    int sy = y + slot.y;
                    guiGraphics.fill(sx, sy, sx + 16, sy + 16, 0x90000000);
                    guiGraphics.text(this.font, "🔒", sx + 4, sy + 4, 0xFFFFFFFF, true);
                }
            }
        }

        // Content per tab is rendered in the background pass so rows/cards stay behind slots & overlays
        renderTabContent(guiGraphics, mouseX, mouseY);

        // Side currency tab is drawn last
        renderSideCurrencyTab(guiGraphics, mouseX, mouseY);
    }

    /**
     * Draws the admin tab on its own row, 13 px above the main tab row, then the four main tabs at
     * the positions from updateTabSizes. The admin tab is drawn for every player; only the admin
     * content checks permissions.
     */
    private void renderRightTabs(GuiGraphicsExtractor guiGraphics) {
        int tabY = topPos - 14;

        Component browseFull = Component.translatable("welrolin.gui.tab_browse");
        Component auctionsFull = Component.translatable("welrolin.gui.tab_auctions");
        Component myFull = Component.translatable("welrolin.gui.tab_my_listings");
        Component inboxFull = Component.translatable("welrolin.gui.tab_inbox");
        Component adminFull = Component.translatable("welrolin.gui.tab_admin");

        int adminTabW = Math.min(ahWidth - 16, Math.max(52, font.width(adminFull) + 12));
        // Anchored to tabX0, the same x that mouseClicked tests.
        int adminTabX = tabX0 + 4;
        int adminTabY = topPos - 27;
        boolean adminActive = currentTab == 4;
        drawMinecraftButton(guiGraphics, adminTabX, adminTabY, adminTabW, 13, adminActive);
        if (adminActive) {
            guiGraphics.fill(adminTabX + 1, adminTabY + 1, adminTabX + adminTabW - 1, adminTabY + 2, 0xFFFFAA00);
        }
        drawScrollingButtonString(guiGraphics, adminFull, adminTabX, adminTabY, adminTabW, adminTabY + 2,
                adminActive ? 0xFFFFAA00 : 0xFFDDDDDD);

        // Tab 0: Browse
        drawMinecraftTab(guiGraphics, tabX0, tabY, tabWidth0, 14, currentTab == 0);
        // The active tab's label sits 2 px higher than the inactive ones (tabY + 3 instead of tabY
        // + 5).
        drawScrollingButtonString(guiGraphics, browseFull, tabX0, tabY, tabWidth0, tabY + (currentTab == 0 ? 3 : 5), currentTab == 0 ? 0xFFFFFFFF : 0xFF555555);

        // Tab 1: Auctions
        drawMinecraftTab(guiGraphics, tabX1, tabY, tabWidth1, 14, currentTab == 1);
        drawScrollingButtonString(guiGraphics, auctionsFull, tabX1, tabY, tabWidth1, tabY + (currentTab == 1 ? 3 : 5), currentTab == 1 ? 0xFFFFFFFF : 0xFF555555);

        // Tab 2: My Listings
        drawMinecraftTab(guiGraphics, tabX2, tabY, tabWidth2, 14, currentTab == 2);
        drawScrollingButtonString(guiGraphics, myFull, tabX2, tabY, tabWidth2, tabY + (currentTab == 2 ? 3 : 5), currentTab == 2 ? 0xFFFFFFFF : 0xFF555555);

        // Tab 3: Inbox
        drawMinecraftTab(guiGraphics, tabX3, tabY, tabWidth3, 14, currentTab == 3);
        drawScrollingButtonString(guiGraphics, inboxFull, tabX3, tabY, tabWidth3, tabY + (currentTab == 3 ? 3 : 5), currentTab == 3 ? 0xFFFFFFFF : 0xFF555555);
    }

    /**
     * Draws the warehouse tab strip with its scroll arrows. Nothing is drawn when the warehouse is
     * hidden or no tab fits.
     */
    private void renderLeftWarehouseTabs(GuiGraphicsExtractor guiGraphics) {
        if (warehouseResizeMode == 2) return; // hide tabs when warehouse is collapsed
        if (maxVisibleTabs <= 0) return;
        int tabStartX = leftPos + 20;
        int tabY = topPos - 14;

        // Draw left arrow to scroll tabs back
        boolean canScrollLeft = tabScrollOffset > 0;
        drawMinecraftButton(guiGraphics, leftPos + 6, tabY, 12, 12, canScrollLeft);
        guiGraphics.centeredText(this.font, "<", leftPos + 12, tabY + 2, canScrollLeft ? 0xFFFFFFFF : 0xFF7A7A7A);

        // Example: 7 unlocked tabs, offset 2 and room for 3 draw tabs 2, 3 and 4, spaced 36 px
        // apart.
        int visibleCount = Math.min(menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
        for (int i = 0; i < visibleCount; i++) {
            int tIndex = tabScrollOffset + i;
            int tx = tabStartX + i * 36;
            boolean active = (tIndex == menu.activeTab);
            drawMinecraftTab(guiGraphics, tx, tabY, 34, 14, active);
            String name = menu.tabNames[tIndex];
            // An unnamed tab falls back to a translated default with a 1-based number.
            if (name == null) {
                name = Component.translatable("rpgwarehouse.gui.tab_default", tIndex + 1).getString();
            }
            drawScrollingButtonString(guiGraphics, name, tx, tabY, 34, tabY + (active ? 3 : 5), active ? 0xFFFFFFFF : 0xFF555555);
        }

        // Draw right arrow to scroll tabs forward
        int rightArrowX = leftPos + warehouseWidth - 18;
        boolean canScrollRight = (tabScrollOffset + maxVisibleTabs) < menu.unlockedTabs;
        drawMinecraftButton(guiGraphics, rightArrowX, tabY, 12, 12, canScrollRight);
        guiGraphics.centeredText(this.font, ">", rightArrowX + 6, tabY + 2, canScrollRight ? 0xFFFFFFFF : 0xFF7A7A7A);
    }

    /**
     * Draws the body of the current tab from topPos + 36 down to the bottom buttons: a card grid
     * for Browse and Auctions, stacked 30 px rows for My Listings and Inbox, and the admin
     * sub-tabs. Each branch clamps its scroll index first, because lists can shrink when new data
     * arrives. mouseClicked and extractTooltip repeat this geometry.
     */
    private void renderTabContent(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int ahX = leftPos + warehouseWidth;
        int startY = topPos + 36;
        int rowW = ahWidth - 20;
        int rowRight = ahX + 6 + rowW;
        int scrollbarX = ahX + ahWidth - 10;
        int centerX = ahX + ahWidth / 2;

        int cols = getEffectiveAhCols();
        int cardGap = 4;
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;
        // Text column beside the 16 px icon. A 70 px card leaves 34 px, so the 36 px minimum
        // applies.
        int cardTextW = Math.max(36, cardW - 36);

        if (currentTab == 0) {
            if (browseListings.isEmpty()) {
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.no_listings"), centerX, topPos + 100, 0xFF888888);
                return;
            }
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = browseListings.size();
            // The row count rounds up: 14 items in 3 columns need 5 rows, so with 4 visible rows
            // maxScroll is 1.
            int totalRows = (totalItems + cols - 1) / cols;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                // Cards are 36 px tall with a 2 px gap, which gives the 38 px row step.
                int cardY = startY + row * 38;
                
                guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, cardW, 36, 0xFF606060);

                ItemStack stack = l.getItemStack();
                guiGraphics.fakeItem(stack, cardX + 4, cardY + 10);
                // Only show decorations (count/durability) for player listings and buy orders, not server orders
                if (!l.isServerOrder || l.isBuyOrder) {
                    guiGraphics.itemDecorations(font, stack, cardX + 4, cardY + 10);
                }

                String name = stack.getHoverName().getString();
                String truncName = font.plainSubstrByWidth(name, cardTextW);
                // A single dot marks a name that was cut to fit.
                if (truncName.length() < name.length()) truncName += ".";
                guiGraphics.text(font, truncName, cardX + 26, cardY + 4, 0xFFFFFFFF, false);

                // Server sell orders show unlimited stock, buy orders show how many are still
                // wanted, and other listings show how many remain.
                String qtyText = (l.isServerOrder && !l.isBuyOrder)
                        ? Component.translatable("welrolin.gui.avail_infinite").getString()
                        : (l.isBuyOrder ? Component.translatable("welrolin.gui.wanted", l.quantity - l.soldQuantity).getString() : Component.translatable("welrolin.gui.avail", l.quantity - l.soldQuantity).getString());
                guiGraphics.text(font, font.plainSubstrByWidth(qtyText, cardTextW), cardX + 26, cardY + 14, 0xFFDDDDDD, false);

                String priceText = l.priceEach + " " + l.currencyGroup;
                guiGraphics.text(font, font.plainSubstrByWidth(priceText, cardTextW), cardX + 26, cardY + 24, 0xFFFFA500, false);
            }
            int scrollbarY = startY;
            int scrollbarHeight = 152;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                // The thumb height is proportional to the visible share, at least 10 px: 152 * 4 /
                // 5 = 121. thumbY spreads the rest of the track over maxScroll steps, so with
                // maxScroll 1 the thumb sits at 0 or 31 px down.
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * browseScrollIndex) / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 1) {
            if (activeAuctionsList.isEmpty()) {
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.no_auctions"), centerX, topPos + 100, 0xFF888888);
                return;
            }
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = activeAuctionsList.size();
            int totalRows = (totalItems + cols - 1) / cols;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                
                guiGraphics.fill(cardX, cardY, cardX + cardW, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, cardW, 36, 0xFF606060);

                ItemStack stack = a.getItemStack();
                guiGraphics.fakeItem(stack, cardX + 4, cardY + 10);
                guiGraphics.itemDecorations(font, stack, cardX + 4, cardY + 10);

                String name = stack.getHoverName().getString();
                String truncName = font.plainSubstrByWidth(name, cardTextW);
                if (truncName.length() < name.length()) truncName += ".";
                guiGraphics.text(font, truncName, cardX + 26, cardY + 4, 0xFFFFFFFF, false);

                // Countdown to end
                long secs = a.getSecondsRemaining();
                // Remaining seconds shown as hours and minutes: 5000 s gives 1 h 23 m.
                String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                guiGraphics.text(font, font.plainSubstrByWidth("⏱ " + timeStr, cardTextW), cardX + 26, cardY + 14, 0xFFDDDDDD, false);

                long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                String priceText = price + " " + a.currencyGroup;
                guiGraphics.text(font, font.plainSubstrByWidth(priceText, cardTextW), cardX + 26, cardY + 24, 0xFFFFA500, false);
                
                // Marks auctions where the local player holds the top bid, but only if the tag
                // fits inside the card.
                if (a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID())) {
                    int highestX = cardX + 30 + font.width(priceText);
                    if (highestX + 20 < cardX + cardW) {
                        guiGraphics.text(font, Component.translatable("welrolin.gui.highest").getString(), highestX, cardY + 24, 0xFF55FF55, false);
                    }
                }
            }
            int scrollbarY = startY;
            int scrollbarHeight = 152;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * browseScrollIndex) / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 2) {
            if (myListings.isEmpty() && myBuyOrders.isEmpty() && myAuctions.isEmpty() && myBids.isEmpty()) {
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.no_active_listings"), centerX, topPos + 100, 0xFF888888);
                return;
            }
            
            // All four lists scroll as one sequence. Rows are numbered in the order listings, buy
            // orders, auctions, bids, and idx carries on across the loops.
            int totalRows = myListings.size() + myBuyOrders.size() + myAuctions.size() + myBids.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (myListingsScrollIndex > maxScroll) myListingsScrollIndex = maxScroll;

            int idx = 0;
            for (AHDatabaseManager.Listing l : myListings) {
                // Only rows inside the five-row window are drawn, but idx advances for every
                // entry.
                if (idx >= myListingsScrollIndex && idx < myListingsScrollIndex + visibleRows) {
                    int rowY = startY + (idx - myListingsScrollIndex) * 30;
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, 0xFF606060);

                    ItemStack stack = l.getItemStack();
                    guiGraphics.fakeItem(stack, ahX + 10, rowY + 6);
                    guiGraphics.itemDecorations(font, stack, ahX + 10, rowY + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(100, rowW - 120));
                    if (truncName.length() < name.length()) truncName += "...";
                    guiGraphics.text(font, truncName + Component.translatable("welrolin.gui.sell_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFFFF, false);

                    int barWidth = Math.max(80, rowW - 140);
                    int barX = ahX + 32;
                    int barY = rowY + 14;
                    guiGraphics.fill(barX, barY, barX + barWidth, barY + 6, 0xFF555555);
                    // Sold share of the listing: 16 of 64 fills a quarter of the bar, 20 px of an
                    // 80 px bar. A full bar turns green.
                    double progress = (double) l.soldQuantity / l.quantity;
                    int fillWidth = (int) (progress * barWidth);
                    int fillColor = progress >= 1.0 ? 0xFF00FF00 : 0xFFFFA500;
                    if (fillWidth > 0) guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, fillColor);
                    guiGraphics.text(font, l.soldQuantity + "/" + l.quantity, barX + barWidth + 6, rowY + 14, 0xFFBBBBBB, false);

                    // This X button is the target of the cancel column in mouseClicked (rowRight -
                    // 34 to rowRight - 4).
                    drawMinecraftButton(guiGraphics, rowRight - 31, rowY + 6, 26, 16, true);
                    guiGraphics.centeredText(font, "X", rowRight - 18, rowY + 10, 0xFFFF2222);
                }
                idx++;
            }
            
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx >= myListingsScrollIndex && idx < myListingsScrollIndex + visibleRows) {
                    int rowY = startY + (idx - myListingsScrollIndex) * 30;
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, 0xFF606060);

                    // Buy orders store only an item id, so the icon is the item's default stack.
                    ItemStack dummy = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(o.itemId)).getDefaultInstance();
                    guiGraphics.fakeItem(dummy, ahX + 10, rowY + 6);

                    String name = dummy.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(100, rowW - 120));
                    if (truncName.length() < name.length()) truncName += "...";
                    guiGraphics.text(font, truncName + Component.translatable("welrolin.gui.buy_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFFFF, false);

                    int barWidth = Math.max(80, rowW - 140);
                    int barX = ahX + 32;
                    int barY = rowY + 14;
                    guiGraphics.fill(barX, barY, barX + barWidth, barY + 6, 0xFF555555);
                    double progress = (double) o.filledQuantity / o.quantity;
                    int fillWidth = (int) (progress * barWidth);
                    int fillColor = progress >= 1.0 ? 0xFF00FF00 : 0xFFFFA500;
                    if (fillWidth > 0) guiGraphics.fill(barX, barY, barX + fillWidth, barY + 6, fillColor);
                    guiGraphics.text(font, o.filledQuantity + "/" + o.quantity, barX + barWidth + 6, rowY + 14, 0xFFBBBBBB, false);

                    drawMinecraftButton(guiGraphics, rowRight - 31, rowY + 6, 26, 16, true);
                    guiGraphics.centeredText(font, "X", rowRight - 18, rowY + 10, 0xFFFF2222);
                }
                idx++;
            }

            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx >= myListingsScrollIndex && idx < myListingsScrollIndex + visibleRows) {
                    int rowY = startY + (idx - myListingsScrollIndex) * 30;
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, 0xFF606060);

                    ItemStack stack = a.getItemStack();
                    guiGraphics.fakeItem(stack, ahX + 10, rowY + 6);
                    guiGraphics.itemDecorations(font, stack, ahX + 10, rowY + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(90, rowW - 130));
                    if (truncName.length() < name.length()) truncName += "...";
                    guiGraphics.text(font, truncName + Component.translatable("welrolin.gui.auction_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFFFF, false);

                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                    long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                    String descText = Component.translatable("welrolin.gui.my_listing_auction_desc", price, a.currencyGroup, timeStr).getString();
                    guiGraphics.text(font, descText, ahX + 32, rowY + 14, 0xFFBBBBBB, false);
                    
                    // Cancel button only while no bids are placed and the auction is still running
                    boolean canCancel = (a.currentBid == 0 && secs > 0);
                    // Drawn disabled otherwise; the click handler applies the same rule.
                    drawMinecraftButton(guiGraphics, rowRight - 31, rowY + 6, 26, 16, canCancel);
                    guiGraphics.centeredText(font, "X", rowRight - 18, rowY + 10, canCancel ? 0xFFFF2222 : 0xFF7A7A7A);
                }
                idx++;
            }

            // Bid rows show highest or outbid in colour and have no action button.
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx >= myListingsScrollIndex && idx < myListingsScrollIndex + visibleRows) {
                    int rowY = startY + (idx - myListingsScrollIndex) * 30;
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, 0xFF606060);

                    ItemStack stack = a.getItemStack();
                    guiGraphics.fakeItem(stack, ahX + 10, rowY + 6);
                    guiGraphics.itemDecorations(font, stack, ahX + 10, rowY + 6);

                    String name = stack.getHoverName().getString();
                    String truncName = font.plainSubstrByWidth(name, Math.max(90, rowW - 130));
                    if (truncName.length() < name.length()) truncName += "...";
                    boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID());
                    String titleSuffix = isHighest ? Component.translatable("welrolin.gui.bid_highest_suffix").getString() : Component.translatable("welrolin.gui.bid_outbid_suffix").getString();
                    int titleColor = isHighest ? 0xFF55FF55 : 0xFFFF5555;
                    guiGraphics.text(font, truncName + titleSuffix, ahX + 32, rowY + 4, titleColor, false);

                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                    String descText = Component.translatable("welrolin.gui.my_listing_bid_desc", a.currentBid, a.currencyGroup, timeStr).getString();
                    guiGraphics.text(font, descText, ahX + 32, rowY + 14, 0xFFBBBBBB, false);
                }
                idx++;
            }
            
            int scrollbarY = startY;
            int scrollbarHeight = 148;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * myListingsScrollIndex) / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 3) {
            if (inboxMessages.isEmpty()) {
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.inbox_empty"), centerX, topPos + 100, 0xFF888888);
                return;
            }
            int totalRows = inboxMessages.size();
            // Five 30 px rows, the same window that mouseClicked and extractTooltip use.
            int visibleRows = 5;
            int maxScroll = Math.max(0, totalRows - visibleRows);
            if (inboxScrollIndex > maxScroll) inboxScrollIndex = maxScroll;

            for (int i = 0; i < visibleRows; i++) {
                int msgIdx = inboxScrollIndex + i;
                if (msgIdx >= totalRows) break;
                AHDatabaseManager.InboxMessage m = inboxMessages.get(msgIdx);
                int rowY = startY + i * 30;

                guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 28, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, rowY, rowW, 28, m.isClaimed ? 0xFF555555 : 0xFF606060); // Brighter if unclaimed

                // If item snbt exists, render it
                if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                    // Item rewards show their stack; currency-only rewards show an emerald icon
                    // instead.
                    ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                    guiGraphics.fakeItem(stack, ahX + 10, rowY + 6);
                } else if (m.currencyAmount > 0) {
                    ItemStack coin = new ItemStack(net.minecraft.world.item.Items.EMERALD);
                    guiGraphics.fakeItem(coin, ahX + 10, rowY + 6);
                }

                String msgText = font.plainSubstrByWidth(m.messageText, rowW - 32);
                if (msgText.length() < m.messageText.length()) msgText += "...";
                guiGraphics.text(font, msgText, ahX + 32, rowY + 6, m.isClaimed ? 0xFF888888 : 0xFFFFFFFF, false);
                
                // Dates use the default time zone, as month-day and 24-hour time.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd HH:mm");
                String dateStr = sdf.format(new java.util.Date(m.createdAt.getTime()));
                // The tag marks messages that the relist button can act on.
                if (!m.isClaimed && m.relistPrice > 0) {
                    dateStr += " §e[Re-listable]";
                }
                guiGraphics.text(font, dateStr, ahX + 32, rowY + 16, 0xFF888888, false);
            }
            
            int scrollbarY = startY;
            int scrollbarHeight = 148;
            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * inboxScrollIndex) / maxScroll;
                guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }
        } else if (currentTab == 4) {
            // Admins get four sub-tab buttons sized by getAdminSubTabBounds. Other players see one
            // inactive header and are held on the server order list.
            int subY = topPos + 18;
            if (isAdmin()) {
                int[][] subBounds = getAdminSubTabBounds(ahX);
                String[] subKeys = {"welrolin.gui.admin_sub_shop", "welrolin.gui.admin_sub_moderate", "welrolin.gui.admin_sub_categories", "welrolin.gui.admin_sub_logs"};

                for (int st = 0; st < 4; st++) {
                    int sx = subBounds[st][0], subW = subBounds[st][1];
                    boolean active = adminSubTab == st;
                    drawMinecraftButton(guiGraphics, sx, subY, subW, 13, active);
                    Component label = Component.translatable(subKeys[st]);
                    drawScrollingButtonString(guiGraphics, label, sx, subY, subW, subY + 2, active ? 0xFFFFAA00 : 0xFFCCCCCC);
                }
            } else {
                adminSubTab = 0; // Force shop for non-admins
                drawMinecraftButton(guiGraphics, ahX + 6, subY, ahWidth - 12, 13, false);
                drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.tab_admin"), ahX + 6, subY, ahWidth - 12, subY + 2, 0xFFFFAA00);
            }

            int contentY = topPos + 34;
            // Server order rows are 28 px apart, five to a page; the scroll limit comes from
            // serverOrders.
            if (adminSubTab == 0) {
                // Sub-tab 0: Server Order Management
                int totalRows = serverOrders.size();
                int visibleRows = 5;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                if (!serverOrders.isEmpty()) {
                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        // Raw strings are parsed again for each row on each frame.
                        ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                        int rowY = contentY + i * 28;

                        guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 26, 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, rowY, rowW, 26, 0xFF606060);

                        if (!so.stack.isEmpty()) {
                            guiGraphics.fakeItem(so.stack, ahX + 10, rowY + 5);
                        }

                        boolean isBuy = "BUY".equalsIgnoreCase(so.type);
                        String typeBadge = isBuy ? "§b[BUY] §f" : "§a[SELL] §f";
                        String itemName = so.stack.isEmpty() ? so.itemId : so.stack.getHoverName().getString();

                        // Admins get price and delete buttons. Other players get one buy or
                        // fulfill button sized to its label, between 46 and 72 px.
                        if (isAdmin()) {
                            String titleLine = font.plainSubstrByWidth(typeBadge + itemName, Math.max(100, rowW - 76));
                            guiGraphics.text(font, titleLine, ahX + 30, rowY + 4, 0xFFFFFFFF, false);
                            String subLine = "§6" + so.price + " " + so.currency + " §7(ID: " + so.id + ")";
                            guiGraphics.text(font, font.plainSubstrByWidth(subLine, Math.max(100, rowW - 76)), ahX + 30, rowY + 14, 0xFFCCCCCC, false);

                            // Edit price (enabled)
                            drawMinecraftButton(guiGraphics, rowRight - 42, rowY + 5, 18, 16, true);
                            guiGraphics.centeredText(font, "$", rowRight - 33, rowY + 9, 0xFFFFFF55);

                            // Remove (X) (enabled)
                            drawMinecraftButton(guiGraphics, rowRight - 21, rowY + 5, 18, 16, true);
                            guiGraphics.centeredText(font, "X", rowRight - 12, rowY + 9, 0xFFFF5555);
                        } else {
                            Component actionBtnLabel = Component.translatable(isBuy ? "welrolin.gui.fulfill_order" : "welrolin.gui.buy_now");
                            int actBtnW = Math.min(72, Math.max(46, font.width(actionBtnLabel) + 10));
                            int maxTextW = Math.max(70, rowW - actBtnW - 36);
                            String titleLine = font.plainSubstrByWidth(typeBadge + itemName, maxTextW);
                            guiGraphics.text(font, titleLine, ahX + 30, rowY + 4, 0xFFFFFFFF, false);
                            String subLine = "§6" + so.price + " " + so.currency + " §7• " + Component.translatable("welrolin.gui.avail_infinite").getString();
                            guiGraphics.text(font, font.plainSubstrByWidth(subLine, maxTextW), ahX + 30, rowY + 14, 0xFFCCCCCC, false);

                            int actBtnX = rowRight - actBtnW - 3;
                            drawMinecraftButton(guiGraphics, actBtnX, rowY + 5, actBtnW, 16, true);
                            drawScrollingButtonString(guiGraphics, actionBtnLabel, actBtnX, rowY + 5, actBtnW, rowY + 9, isBuy ? 0xFF55FFFF : 0xFF55FF55);
                        }
                    }
                } else {
                    guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_no_server_orders"), centerX, topPos + 95, 0xFF888888);
                }

                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, contentY, scrollbarX + 4, contentY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                    int thumbY = contentY + ((scrollbarHeight - thumbHeight) * adminScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }

                // Admin Action Buttons
                int btnY = topPos + imageHeight - 25;
                Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                if (isAdmin()) {
                    Component addOrderLabel = Component.translatable("welrolin.gui.admin_new_server_order");

                    // Add button on the left, refresh button right-anchored; shrink both proportionally if they don't fit
                    int availBottomW = rowRight - (ahX + 8) - 6;
                    int addW = Math.max(100, font.width(addOrderLabel) + 12);
                    int refW = Math.max(70, font.width(refreshLabel) + 12);
                    if (addW + refW > availBottomW) {
                        int sumB = addW + refW;
                        addW = Math.max(70, (availBottomW * addW) / sumB);
                        refW = Math.max(50, availBottomW - addW);
                    }
                    drawMinecraftButton(guiGraphics, ahX + 8, btnY, addW, 16, true);
                    drawScrollingButtonString(guiGraphics, addOrderLabel, ahX + 8, btnY, addW, btnY + 4, 0xFF55FF55);

                    drawMinecraftButton(guiGraphics, rowRight - refW, btnY, refW, 16, true);
                    drawScrollingButtonString(guiGraphics, refreshLabel, rowRight - refW, btnY, refW, btnY + 4, 0xFFFFFFFF);
                } else {
                    int refW = Math.min(ahWidth - 20, Math.max(90, font.width(refreshLabel) + 16));
                    int refX = ahX + (ahWidth - refW) / 2;
                    drawMinecraftButton(guiGraphics, refX, btnY, refW, 16, true);
                    drawScrollingButtonString(guiGraphics, refreshLabel, refX, btnY, refW, btnY + 4, 0xFFFFFFFF);
                }
            } else if (adminSubTab == 1) {
                // Sub-tab 1: Item Moderator
                java.util.List<AdminModEntry> modEntries = getAdminModEntries();
                int totalRows = modEntries.size();
                int visibleRows = 5;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                if (!modEntries.isEmpty()) {
                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        AdminModEntry me = modEntries.get(idx);
                        int rowY = contentY + i * 28;

                        guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 26, 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, rowY, rowW, 26, 0xFF606060);

                        guiGraphics.fakeItem(me.stack, ahX + 10, rowY + 5);

                        guiGraphics.text(font, font.plainSubstrByWidth(me.title, Math.max(130, rowW - 90)), ahX + 30, rowY + 4, 0xFFFFFFFF, false);
                        guiGraphics.text(font, font.plainSubstrByWidth(me.subtitle, Math.max(130, rowW - 90)), ahX + 30, rowY + 14, 0xFFCCCCCC, false);

                        // Edit price (enabled)
                        drawMinecraftButton(guiGraphics, rowRight - 60, rowY + 5, 18, 16, true);
                        // The three 18 px buttons at rowRight - 60, rowRight - 40 and rowRight -
                        // 20 match the click ranges in mouseClicked.
                        guiGraphics.centeredText(font, "$", rowRight - 51, rowY + 9, 0xFFFFFF55);

                        // Approve (enabled and green)
                        drawMinecraftButton(guiGraphics, rowRight - 40, rowY + 5, 18, 16, true);
                        guiGraphics.centeredText(font, "✓", rowRight - 31, rowY + 9, 0xFF55FF55);

                        // Remove (X) (enabled)
                        drawMinecraftButton(guiGraphics, rowRight - 20, rowY + 5, 18, 16, true);
                        guiGraphics.centeredText(font, "X", rowRight - 11, rowY + 9, 0xFFFF5555);
                    }
                } else {
                    guiGraphics.centeredText(font, Component.translatable("welrolin.gui.no_active_listings"), centerX, topPos + 95, 0xFF888888);
                }

                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, contentY, scrollbarX + 4, contentY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                    int thumbY = contentY + ((scrollbarHeight - thumbHeight) * adminScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }
                
                // Helper text
                int btnY = topPos + imageHeight - 25;
                
                Component refreshLabel = Component.translatable("welrolin.gui.admin_refresh");
                int refW = Math.min(110, Math.max(66, font.width(refreshLabel) + 12));
                String modHint = Component.translatable("welrolin.gui.admin_mod_hint").getString();
                // The hint gets whatever width is left beside the refresh button, at least 40 px.
                int maxHintW = Math.max(40, rowRight - refW - (ahX + 12));
                guiGraphics.text(font, font.plainSubstrByWidth(modHint, maxHintW), ahX + 8, btnY + 4, 0xFFAAAAAA, false);
                
                drawMinecraftButton(guiGraphics, rowRight - refW, btnY, refW, 16, true);
                drawScrollingButtonString(guiGraphics, refreshLabel, rowRight - refW, btnY, refW, btnY + 4, 0xFFFFFFFF);
            } else if (adminSubTab == 2) {
                // Sub-tab 2: Categories Editor
                java.util.List<String> cats = getAdminCategoriesList();
                int totalRows = cats.size();
                // Category rows are 23 px high, so six fit in the list area.
                int visibleRows = 6;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                for (int i = 0; i < visibleRows; i++) {
                    int idx = adminScrollIndex + i;
                    if (idx >= totalRows) break;
                    String cat = cats.get(idx);
                    int rowY = contentY + i * 23;

                    boolean selected = cat.equals(adminSelectedCategory);
                    guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 21, selected ? 0x90444400 : 0x90000000);
                    drawOutline(guiGraphics, ahX + 6, rowY, rowW, 21, selected ? 0xFFFFAA00 : 0xFF606060);

                    boolean isDefault = isDefaultCategory(cat);
                    String badge = isDefault ? " §7(Default)" : " §e(Custom)";
                    guiGraphics.text(font, cat + badge, ahX + 12, rowY + 6, selected ? 0xFFFFAA00 : 0xFFFFFFFF, false);

                    // Only custom categories get a delete button; default ones are marked with a
                    // badge instead.
                    if (!isDefault) {
                        // Remove (X) button (enabled)
                        drawMinecraftButton(guiGraphics, rowRight - 24, rowY + 3, 20, 14, true);
                        guiGraphics.centeredText(font, "X", rowRight - 14, rowY + 6, 0xFFFF5555);
                    }
                }
                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, contentY, scrollbarX + 4, contentY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                    int thumbY = contentY + ((scrollbarHeight - thumbHeight) * adminScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }

                // Buttons
                int btnY = topPos + imageHeight - 25;
                Component addCatLabel = Component.translatable("welrolin.gui.admin_new_category");
                Component assignLabel = Component.translatable("welrolin.gui.admin_assign_item");

                // Same proportional split as the server order row, with floors of 60; mouseClicked
                // repeats it.
                int availCatW = rowRight - (ahX + 8) - 6;
                int addCatW = Math.max(96, font.width(addCatLabel) + 12);
                int assignW = Math.max(96, font.width(assignLabel) + 12);
                if (addCatW + assignW > availCatW) {
                    int sumC = addCatW + assignW;
                    addCatW = Math.max(60, (availCatW * addCatW) / sumC);
                    assignW = Math.max(60, availCatW - addCatW);
                }

                drawMinecraftButton(guiGraphics, ahX + 8, btnY, addCatW, 16, true);
                drawScrollingButtonString(guiGraphics, addCatLabel, ahX + 8, btnY, addCatW, btnY + 4, 0xFF55FF55);

                drawMinecraftButton(guiGraphics, rowRight - assignW, btnY, assignW, 16, true);
                drawScrollingButtonString(guiGraphics, assignLabel, rowRight - assignW, btnY, assignW, btnY + 4, 0xFFFFAA00);
            } else if (adminSubTab == 3) {
                // Sub-tab 3: System Activity Logs
                int totalRows = adminAuditLogs.size();
                // Log rows are 20 px high, so seven fit.
                int visibleRows = 7;
                int maxScroll = Math.max(0, totalRows - visibleRows);
                if (adminScrollIndex > maxScroll) adminScrollIndex = maxScroll;

                if (!adminAuditLogs.isEmpty()) {
                    for (int i = 0; i < visibleRows; i++) {
                        int idx = adminScrollIndex + i;
                        if (idx >= totalRows) break;
                        String logLine = adminAuditLogs.get(idx);
                        int rowY = contentY + i * 20;

                        guiGraphics.fill(ahX + 6, rowY, rowRight, rowY + 18, 0x90000000);
                        drawOutline(guiGraphics, ahX + 6, rowY, rowW, 18, 0xFF454545);

                        // Format log line (timestamp part in gray, message in white)
                        String shortLog = logLine;
                        // Lines that begin with [ and are longer than 21 characters are split:
                        // characters 12 to 19 are shown in grey and the text from index 21 on in
                        // white. Other lines are shown whole.
                        if (shortLog.startsWith("[") && shortLog.length() > 21) {
                            shortLog = "§7" + shortLog.substring(12, 20) + " §f" + shortLog.substring(21);
                        }
                        guiGraphics.text(font, font.plainSubstrByWidth(shortLog, rowW - 8), ahX + 10, rowY + 5, 0xFFDDDDDD, false);
                    }
                } else {
                    guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_no_logs"), centerX, topPos + 90, 0xFF888888);
                }

                int scrollbarHeight = 138;
                guiGraphics.fill(scrollbarX, contentY, scrollbarX + 4, contentY + scrollbarHeight, 0xFF373737);
                if (maxScroll > 0) {
                    int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / totalRows);
                    int thumbY = contentY + ((scrollbarHeight - thumbHeight) * adminScrollIndex) / maxScroll;
                    guiGraphics.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
                }

                // Utility Buttons for Logs
                int btnY = topPos + imageHeight - 25;
                Component backupLabel = Component.translatable("welrolin.gui.admin_util_backup");
                Component expireLabel = Component.translatable("welrolin.gui.admin_util_expire");
                Component maintLabel = Component.translatable("welrolin.gui.admin_util_maint");

                int uGap = 4;
                // Three buttons with two 4 px gaps share ahWidth - 12. A 240 panel gives 220, and
                // wanted widths of 60, 70 and 80 grow to 63, 73 and 84.
                int uAvail = ahWidth - 12 - uGap * 2;
                int un1 = Math.max(54, font.width(backupLabel) + 10);
                int un2 = Math.max(54, font.width(expireLabel) + 10);
                int un3 = Math.max(54, font.width(maintLabel) + 10);
                int uSum = un1 + un2 + un3;
                int uw1, uw2, uw3;
                if (uSum <= uAvail) {
                    int uExtra = uAvail - uSum;
                    uw1 = un1 + uExtra / 3;
                    uw2 = un2 + uExtra / 3;
                    uw3 = uAvail - uw1 - uw2;
                } else {
                    uw1 = Math.max(36, (uAvail * un1) / uSum);
                    uw2 = Math.max(36, (uAvail * un2) / uSum);
                    uw3 = Math.max(36, uAvail - uw1 - uw2);
                    if (uw1 + uw2 + uw3 > uAvail) {
                        uw1 = uAvail / 3;
                        uw2 = uAvail / 3;
                        uw3 = uAvail - uw1 - uw2;
                    }
                }

                int ux1 = ahX + 6;
                int ux2 = ux1 + uw1 + uGap;
                int ux3 = ux2 + uw2 + uGap;

                drawMinecraftButton(guiGraphics, ux1, btnY, uw1, 16, true);
                drawScrollingButtonString(guiGraphics, backupLabel, ux1, btnY, uw1, btnY + 4, 0xFF55FF55);

                drawMinecraftButton(guiGraphics, ux2, btnY, uw2, 16, true);
                drawScrollingButtonString(guiGraphics, expireLabel, ux2, btnY, uw2, btnY + 4, 0xFFFFAA00);

                drawMinecraftButton(guiGraphics, ux3, btnY, uw3, 16, true);
                drawScrollingButtonString(guiGraphics, maintLabel, ux3, btnY, uw3, btnY + 4, 0xFFFF5555);
            }
        }
    }

    /**
     * Draws the popup overlays (listing, purchase, bid, buy order and admin dialogs)
     * and the category and currency dropdowns on top of the auction screen.
     */
    private void renderOverlays(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.pose().pushMatrix();
        guiGraphics.nextStratum(); // Draw the overlays above the screen's items

        // Origin of the default 200 by 100 dialog box, centred on the screen image. Overlays 4, 11
        // and 12 use their own sizes, and mouseClicked computes the same origins.
        int x = leftPos + imageWidth / 2 - 100;
        int y = topPos + imageHeight / 2 - 50;

        if (activeOverlay != 0) {
            // Darkens the whole screen behind a dialog; the category dropdown alone draws without
            // it.
            guiGraphics.fill(0, 0, this.width, this.height, 0xD0000000);
        }

        if (activeOverlay == 1) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 135);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.list_item_market"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            guiGraphics.fakeItem(stack, x + 15, y + 25);
            guiGraphics.itemDecorations(font, stack, x + 15, y + 25);
            guiGraphics.text(font, stack.getHoverName().getString(), x + 38, y + 29, WarehouseTheme.activeTheme.textColor, false);

            guiGraphics.text(font, Component.translatable("welrolin.gui.price_each"), x + 15, y + 50, WarehouseTheme.activeTheme.textColor, false);
            // Editors are moved into place every frame before drawing, and that position is also
            // where their click area lies.
            priceInput.setX(x + 80); priceInput.setY(y + 48); priceInput.setWidth(50);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            drawMinecraftButton(guiGraphics, x + 135, y + 48, 50, 12, true);
            guiGraphics.centeredText(font, selectedCurrency, x + 160, y + 50, 0xFFFFFFFF);

            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            // Shows the same average band that openConfirmListingOverlay enforces, so the user
            // sees the allowed range before pressing next.
            if (avgPrice > 0) {
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.50));
                long maxPrice = (long) Math.ceil(avgPrice * 1.50);
                String avgText = Component.translatable("welrolin.gui.avg_price_range",
                        avgPrice, minPrice, maxPrice).getString();
                guiGraphics.text(font, avgText, x + 15, y + 68, 0xFF664400, false);
            } else {
                guiGraphics.text(font, Component.translatable("welrolin.gui.avg_price_none"), x + 15, y + 68, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 82, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.hours", listingDurationHours), x + 15, y + 82, 80, y + 85, 0xFFFFFFFF);

            drawMinecraftButton(guiGraphics, x + 100, y + 82, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable(listAnonymously ? "welrolin.gui.anonymous" : "welrolin.gui.public"), x + 100, y + 82, 80, y + 85, 0xFFFFFFFF);

            drawMinecraftButton(guiGraphics, x + 15, y + 98, 165, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable(autoRefill ? "welrolin.gui.auto_refill_on" : "welrolin.gui.auto_refill_off"), x + 15, y + 98, 165, y + 101, autoRefill ? 0xFF55FF55 : 0xFFFF5555);

            drawMinecraftButton(guiGraphics, x + 15, y + 116, 80, 12, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.next"), x + 15, y + 116, 80, y + 118, 0xFFFFFFFF);

            drawMinecraftButton(guiGraphics, x + 100, y + 116, 80, 12, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 100, y + 116, 80, y + 118, 0xFFFFFFFF);

        } else if (activeOverlay == 2) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_listing_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            // The value was checked as a positive long before this overlay opened.
            long price = Long.parseLong(priceInput.getValue());
            // The fee is hours times listingFeePerHour, rounded up: 24 h at 0.5 is 12, and 6 h at
            // 0.3 gives ceil(1.8) = 2.
            long fee = (long) Math.ceil(listingDurationHours * com.rpgwarehouse.storage.config.ModConfig.get().listingFeePerHour);

            List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_listing_question", stack.getHoverName(), stack.getCount()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_price", price, selectedCurrency).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                guiGraphics.centeredText(font, text.get(i), x + 100, y + 25 + (i * 11), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 3) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_purchase_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            if (selectedListing != null) {
                ItemStack stack = selectedListing.getItemStack();
                int qtyToBuy = 1;
                try { qtyToBuy = Integer.parseInt(purchaseQtyField.getValue()); } catch (NumberFormatException ignored) {}
                int maxAvailable = selectedListing.quantity - selectedListing.soldQuantity;
                boolean isInfinite = selectedListing.isServerOrder && !selectedListing.isBuyOrder;
                // The quantity is clamped every frame and written back to the field when too
                // large, so confirmPurchase sees at most the remaining amount. Server sell orders
                // skip the upper clamp.
                if (!isInfinite && qtyToBuy > maxAvailable) { qtyToBuy = maxAvailable; purchaseQtyField.setValue(String.valueOf(maxAvailable)); }
                else if (qtyToBuy < 1) { qtyToBuy = 1; }
                // The int quantity times the long price gives a long total: 54 at 25 is 1350.
                long total = qtyToBuy * selectedListing.priceEach;

                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_purchase_item", stack.getHoverName()), x + 100, y + 22, WarehouseTheme.activeTheme.textColor);
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_purchase_price", selectedListing.priceEach, selectedListing.currencyGroup), x + 100, y + 33, WarehouseTheme.activeTheme.textColor);

                String qtyBuyLabel = font.plainSubstrByWidth(Component.translatable("welrolin.gui.qty_to_buy").getString(), 76);
                if (selectedListing.isServerOrder && !selectedListing.isBuyOrder) {
                    // Infinite server sell order: wider field, no "/ max" shown
                    guiGraphics.text(font, qtyBuyLabel, x + 15, y + 48, WarehouseTheme.activeTheme.textColor, false);
                    purchaseQtyField.setX(x + 95); purchaseQtyField.setY(y + 46); purchaseQtyField.setWidth(65);
                    purchaseQtyField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
                } else {
                    guiGraphics.text(font, qtyBuyLabel, x + 15, y + 48, WarehouseTheme.activeTheme.textColor, false);
                    purchaseQtyField.setX(x + 95); purchaseQtyField.setY(y + 46); purchaseQtyField.setWidth(40);
                    purchaseQtyField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
                    guiGraphics.text(font, "/ " + maxAvailable, x + 140, y + 48, 0xFF606060, false);
                }

                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_purchase_total", total, selectedListing.currencyGroup), x + 100, y + 64, WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.buy_now"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 4) {
            int w_buy = 230;
            int h_buy = 100;
            // The buy order form is 230 px wide and centred on its own; its currency dropdown and
            // click handling use the same origin.
            int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
            int y_buy = topPos + imageHeight / 2 - h_buy / 2;

            drawMinecraftPanel(guiGraphics, x_buy, y_buy, w_buy, h_buy);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.place_buy_order_title"), x_buy + (w_buy / 2), y_buy + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            guiGraphics.fakeItem(stack, x_buy + 15, y_buy + 22);
            guiGraphics.itemDecorations(font, stack, x_buy + 15, y_buy + 22);
            guiGraphics.text(font, stack.getHoverName().getString(), x_buy + 38, y_buy + 26, WarehouseTheme.activeTheme.textColor, false);

            guiGraphics.text(font, Component.translatable("welrolin.gui.qty"), x_buy + 15, y_buy + 45, WarehouseTheme.activeTheme.textColor, false);
            buyOrderQtyField.setX(x_buy + 40); buyOrderQtyField.setY(y_buy + 43); buyOrderQtyField.setWidth(30);
            buyOrderQtyField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            guiGraphics.text(font, Component.translatable("welrolin.gui.price_each"), x_buy + 76, y_buy + 45, WarehouseTheme.activeTheme.textColor, false);
            buyOrderPriceField.setX(x_buy + 132); buyOrderPriceField.setY(y_buy + 43); buyOrderPriceField.setWidth(45);
            buyOrderPriceField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            drawMinecraftButton(guiGraphics, x_buy + 182, y_buy + 43, 35, 12, true);
            guiGraphics.centeredText(font, selectedCurrency, x_buy + 200, y_buy + 45, 0xFFFFFFFF);

            drawMinecraftButton(guiGraphics, x_buy + 15, y_buy + 75, 95, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.next"), x_buy + 15, y_buy + 75, 95, y_buy + 78, 0xFFFFFFFF);

            drawMinecraftButton(guiGraphics, x_buy + 120, y_buy + 75, 95, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x_buy + 120, y_buy + 75, 95, y_buy + 78, 0xFFFFFFFF);

        } else if (activeOverlay == 5) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_buy_order_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            // Both fields passed the checks in openConfirmBuyOrderOverlay.
            int qty = Integer.parseInt(buyOrderQtyField.getValue());
            long price = Long.parseLong(buyOrderPriceField.getValue());
            // qty is promoted to long before the multiplication.
            long total = qty * price;

            List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_question", stack.getHoverName()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_details", qty, price, selectedCurrency).getString());
            text.add(Component.translatable("welrolin.gui.confirm_buy_order_total", total, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                guiGraphics.centeredText(font, text.get(i), x + 100, y + 28 + (i * 12), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.place_order"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 6) {
            // An outer 2 px grey frame sets the listing-type chooser apart from the screen.
            guiGraphics.fill(x - 2, y - 2, x + 200 + 2, y + 120 + 2, 0xFF8B8B8B);
            drawMinecraftPanel(guiGraphics, x, y, 200, 120);

            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.new_order_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot != null ? selectedListingSlot.getItem() : ItemStack.EMPTY;
            if (!stack.isEmpty()) {
                guiGraphics.fakeItem(stack, x + 92, y + 22);
                String itemName = stack.getHoverName().getString();
                String truncItemName = font.plainSubstrByWidth(itemName, 160);
                if(truncItemName.length() < itemName.length()) truncItemName += "...";
                guiGraphics.centeredText(font, truncItemName, x + 100, y + 42, WarehouseTheme.activeTheme.textColor);
            }

            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.choose_listing_type"), x + 100, y + 55, WarehouseTheme.activeTheme.textInactiveColor);

            drawMinecraftButton(guiGraphics, x + 10, y + 68, 85, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.sell_listing_btn"), x + 10, y + 68, 85, y + 71, 0xFFFF9900);

            drawMinecraftButton(guiGraphics, x + 105, y + 68, 85, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.buy_order_btn"), x + 105, y + 68, 85, y + 71, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 10, y + 86, 85, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.auction_btn"), x + 10, y + 86, 85, y + 89, 0xFFFFD700);

            drawMinecraftButton(guiGraphics, x + 105, y + 86, 85, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel_btn"), x + 105, y + 86, 85, y + 89, 0xFFFF5555);

        } else if (activeOverlay == 7) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.fulfill_buy_order_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            if (selectedListing != null && selectedListingSlot != null) {
                ItemStack stack = selectedListingSlot.getItem();
                long price = selectedListing.priceEach;
                String currency = selectedListing.currencyGroup;

                // Same maximum as openConfirmFulfillOverlay, recomputed from the slot's current
                // count in case the stack changed.
                int maxAvailable = selectedListing.isServerOrder ? stack.getCount() : Math.min(stack.getCount(), selectedListing.quantity - selectedListing.soldQuantity);

                int qtyToFulfill = 1;
                try { qtyToFulfill = Integer.parseInt(purchaseQtyField.getValue()); } catch (NumberFormatException ignored) {}

                // Writing the clamped value back keeps confirmFulfillBuyOrder within the maximum.
                if (qtyToFulfill > maxAvailable) { qtyToFulfill = maxAvailable; purchaseQtyField.setValue(String.valueOf(maxAvailable)); }
                else if (qtyToFulfill < 1) { qtyToFulfill = 1; }

                long totalEarnings = qtyToFulfill * price;

                String qtySellLabel = font.plainSubstrByWidth(Component.translatable("welrolin.gui.qty_to_sell").getString(), 76);
                guiGraphics.text(font, qtySellLabel, x + 15, y + 42, WarehouseTheme.activeTheme.textColor, false);

                purchaseQtyField.setX(x + 95); purchaseQtyField.setY(y + 40); purchaseQtyField.setWidth(40);
                purchaseQtyField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

                guiGraphics.text(font, "/ " + maxAvailable, x + 140, y + 42, 0xFF606060, false);
                guiGraphics.centeredText(font, Component.translatable("welrolin.gui.fulfill_buy_order_earnings", totalEarnings, currency), x + 100, y + 60, WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.fulfill"), x + 15, y + 78, 80, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 78, 80, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 8) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 138);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.list_item_auction"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            guiGraphics.fakeItem(stack, x + 15, y + 23);
            guiGraphics.itemDecorations(font, stack, x + 15, y + 23);
            guiGraphics.text(font, stack.getHoverName().getString(), x + 38, y + 27, WarehouseTheme.activeTheme.textColor, false);

            // Start Price row
            guiGraphics.text(font, Component.translatable("welrolin.gui.start_price"), x + 15, y + 45, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x + 80); priceInput.setY(y + 43); priceInput.setWidth(50);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            drawMinecraftButton(guiGraphics, x + 135, y + 43, 50, 12, true);
            guiGraphics.centeredText(font, selectedCurrency, x + 160, y + 45, 0xFFFFFFFF);

            // Buyout Price row is rowY=61
            if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && buyoutInput != null) {
                guiGraphics.text(font, Component.translatable("welrolin.gui.buyout_price"), x + 15, y + 61, WarehouseTheme.activeTheme.textColor, false);
                buyoutInput.setX(x + 80); buyoutInput.setY(y + 59); buyoutInput.setWidth(50);
                buyoutInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
                guiGraphics.text(font, "§7(Opt)", x + 135, y + 61, 0xFF888888, false);
            }

            // Avg market price is rowY=77
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            if (avgPrice > 0) {
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.50));
                long maxPrice = (long) Math.ceil(avgPrice * 1.50);
                String avgText = Component.translatable("welrolin.gui.avg_price_range",
                        avgPrice, minPrice, maxPrice).getString();
                guiGraphics.text(font, avgText, x + 15, y + 77, 0xFF664400, false);
            } else {
                guiGraphics.text(font, Component.translatable("welrolin.gui.avg_price_none"), x + 15, y + 77, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            // Bottom buttons rowY=92 and 114
            drawMinecraftButton(guiGraphics, x + 15, y + 92, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.hours", listingDurationHours), x + 15, y + 92, 80, y + 95, 0xFFFFFFFF);
            drawMinecraftButton(guiGraphics, x + 100, y + 92, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable(listAnonymously ? "welrolin.gui.anonymous" : "welrolin.gui.public"), x + 100, y + 92, 80, y + 95, 0xFFFFFFFF);
            drawMinecraftButton(guiGraphics, x + 15, y + 114, 80, 12, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.next"), x + 15, y + 114, 80, y + 116, 0xFFFFFFFF);
            drawMinecraftButton(guiGraphics, x + 100, y + 114, 80, 12, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 100, y + 114, 80, y + 116, 0xFFFFFFFF);

        } else if (activeOverlay == 9) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 110);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.confirm_auction_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.getItem();
            long price = Long.parseLong(priceInput.getValue());
            long buyoutPrice = 0;
            if (com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout && buyoutInput != null
                    && !buyoutInput.getValue().trim().isEmpty()) {
                // Negative values count as 0, which hides the buyout line.
                try { buyoutPrice = Math.max(0, Long.parseLong(buyoutInput.getValue().trim())); } catch (NumberFormatException ignored) {}
            }
            long fee = (long) Math.ceil(listingDurationHours * com.rpgwarehouse.storage.config.ModConfig.get().listingFeePerHour);

            List<String> text = new java.util.ArrayList<>();
            text.add(Component.translatable("welrolin.gui.confirm_auction_question", stack.getHoverName(), stack.getCount()).getString());
            text.add(Component.translatable("welrolin.gui.confirm_auction_price", price, selectedCurrency).getString());
            if (buyoutPrice > 0) {
                text.add(Component.translatable("welrolin.gui.confirm_auction_buyout", buyoutPrice, selectedCurrency).getString());
            }
            text.add(Component.translatable("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.translatable("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                guiGraphics.centeredText(font, text.get(i), x + 100, y + 22 + (i * 11), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 86, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x + 15, y + 86, 80, y + 89, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 86, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 86, 80, y + 89, 0xFFFF5555);
        } else if (activeOverlay == 10) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.place_bid_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            if (selectedAuction != null) {
                ItemStack stack = selectedAuction.getItemStack();
                guiGraphics.fakeItem(stack, x + 15, y + 22);
                guiGraphics.itemDecorations(font, stack, x + 15, y + 22);
                guiGraphics.text(font, stack.getHoverName().getString(), x + 38, y + 26, WarehouseTheme.activeTheme.textColor, false);

                long current = selectedAuction.currentBid > 0 ? selectedAuction.currentBid : selectedAuction.startPrice;
                // Same minimum bid rule as openPlaceBidOverlay.
                long minBid = selectedAuction.currentBid > 0 ? current + com.rpgwarehouse.storage.config.ModConfig.get().minBidIncrement : selectedAuction.startPrice;
                guiGraphics.text(font, Component.translatable("welrolin.gui.place_bid_current", current, selectedAuction.currencyGroup), x + 15, y + 42, WarehouseTheme.activeTheme.textColor, false);
                guiGraphics.text(font, Component.translatable("welrolin.gui.place_bid_min", minBid, selectedAuction.currencyGroup), x + 15, y + 54, WarehouseTheme.activeTheme.textColor, false);

                guiGraphics.text(font, Component.translatable("welrolin.gui.your_bid"), x + 15, y + 68, WarehouseTheme.activeTheme.textColor, false);
                priceInput.setX(x + 75); priceInput.setY(y + 66); priceInput.setWidth(60);
                priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
                guiGraphics.text(font, selectedAuction.currencyGroup, x + 140, y + 68, WarehouseTheme.activeTheme.textColor, false);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 80, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.bid"), x + 15, y + 80, 80, y + 83, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 80, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 80, 80, y + 83, 0xFFFF5555);
        } else if (activeOverlay == 11) {
            int w_mod = 210;
            int h_mod = 112;
            // The moderation dialog is 210 by 112 and centred on its own; mouseClicked uses the
            // same origin.
            int x_mod = leftPos + imageWidth / 2 - w_mod / 2;
            int y_mod = topPos + imageHeight / 2 - h_mod / 2;

            drawMinecraftPanel(guiGraphics, x_mod, y_mod, w_mod, h_mod);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_set_price_title"), x_mod + (w_mod / 2), y_mod + 8, 0xFFFFFFFF);

            // Order label line
            guiGraphics.text(font, font.plainSubstrByWidth(adminModOrderLabel, w_mod - 24), x_mod + 12, y_mod + 24, WarehouseTheme.activeTheme.textColor, false);

            // [ Price: [____________] [ Set Price ] ] row at +40
            guiGraphics.text(font, Component.translatable("welrolin.gui.price_each"), x_mod + 12, y_mod + 42, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x_mod + 72); priceInput.setY(y_mod + 40); priceInput.setWidth(66);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            drawMinecraftButton(guiGraphics, x_mod + 142, y_mod + 39, 56, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.admin_btn_set_price"), x_mod + 142, y_mod + 39, 56, y_mod + 42, 0xFFFFFF55);

            // [ Complete Order ] [ Force Cancel ] row at +62
            drawMinecraftButton(guiGraphics, x_mod + 12, y_mod + 62, 90, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.admin_btn_complete"), x_mod + 12, y_mod + 62, 90, y_mod + 65, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x_mod + 108, y_mod + 62, 90, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.admin_btn_force_cancel"), x_mod + 108, y_mod + 62, 90, y_mod + 65, 0xFFFF5555);

            // [ Cancel ] row at +86
            drawMinecraftButton(guiGraphics, x_mod + 65, y_mod + 86, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x_mod + 65, y_mod + 86, 80, y_mod + 89, 0xFFFFFFFF);
        } else if (activeOverlay == 12) {
            int w_srv = 230;
            int h_srv = 110;
            int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
            // The server order form is 230 by 110; its currency dropdown opens under the button at
            // x_srv + 155.
            int y_srv = topPos + imageHeight / 2 - h_srv / 2;

            drawMinecraftPanel(guiGraphics, x_srv, y_srv, w_srv, h_srv);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_create_server_order_title"), x_srv + (w_srv / 2), y_srv + 8, 0xFFFFFFFF);

            // Row 1: [ Item ID: [__________________________] ]
            guiGraphics.text(font, Component.translatable("welrolin.gui.item_id"), x_srv + 10, y_srv + 26, WarehouseTheme.activeTheme.textColor, false);
            buyOrderItemField.setX(x_srv + 60); buyOrderItemField.setY(y_srv + 24); buyOrderItemField.setWidth(155);
            buyOrderItemField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            // Row 2: [ Price: [___________] [ c v ] ]
            guiGraphics.text(font, Component.translatable("welrolin.gui.price_each"), x_srv + 10, y_srv + 46, WarehouseTheme.activeTheme.textColor, false);
            priceInput.setX(x_srv + 75); priceInput.setY(y_srv + 44); priceInput.setWidth(75);
            priceInput.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            drawMinecraftButton(guiGraphics, x_srv + 155, y_srv + 44, 60, 12, true);
            guiGraphics.centeredText(font, selectedCurrency + " v", x_srv + 185, y_srv + 46, 0xFFFFFFFF);

            // Row 3: [ Type: [ Sell ] ]
            drawMinecraftButton(guiGraphics, x_srv + 10, y_srv + 64, 205, 14, true);
            net.minecraft.network.chat.Component typeLabel = Component.translatable(adminServerOrderBuyType ? "welrolin.gui.admin_order_type_buy" : "welrolin.gui.admin_order_type_sell");
            drawScrollingButtonString(guiGraphics, typeLabel, x_srv + 10, y_srv + 64, 205, y_srv + 67, adminServerOrderBuyType ? 0xFF55FFFF : 0xFF55FF55);

            // Row 4: [ Confirm ] [ Cancel ]
            drawMinecraftButton(guiGraphics, x_srv + 15, y_srv + 86, 95, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x_srv + 15, y_srv + 86, 95, y_srv + 89, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x_srv + 120, y_srv + 86, 95, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x_srv + 120, y_srv + 86, 95, y_srv + 89, 0xFFFF5555);

        } else if (activeOverlay == 13) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 92);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_new_category_title"), x + 100, y + 8, 0xFFFFFFFF);

            guiGraphics.text(font, Component.translatable("welrolin.gui.admin_category_name"), x + 15, y + 28, WarehouseTheme.activeTheme.textColor, false);
            buyOrderItemField.setX(x + 15); buyOrderItemField.setY(y + 42); buyOrderItemField.setWidth(170);
            buyOrderItemField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            drawMinecraftButton(guiGraphics, x + 15, y + 66, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x + 15, y + 66, 80, y + 69, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 66, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 66, 80, y + 69, 0xFFFF5555);
        } else if (activeOverlay == 14) {
            drawMinecraftPanel(guiGraphics, x, y, 200, 96);
            guiGraphics.centeredText(font, Component.translatable("welrolin.gui.admin_assign_category_title", adminSelectedCategory), x + 100, y + 8, 0xFFFFFFFF);

            guiGraphics.text(font, Component.translatable("welrolin.gui.item_id"), x + 15, y + 28, WarehouseTheme.activeTheme.textColor, false);
            buyOrderItemField.setX(x + 15); buyOrderItemField.setY(y + 42); buyOrderItemField.setWidth(170);
            buyOrderItemField.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

            drawMinecraftButton(guiGraphics, x + 15, y + 68, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.confirm"), x + 15, y + 68, 80, y + 71, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 68, 80, 14, true);
            drawScrollingButtonString(guiGraphics, Component.translatable("welrolin.gui.cancel"), x + 105, y + 68, 80, y + 71, 0xFFFF5555);
        }

        // --- Category dropdown (only while no overlay is open) ---
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            int width = getCategoryDropdownWidth();
            // The dropdown hangs under the filter button but is moved left if it would pass the
            // right edge, never further left than the auction panel. mouseClicked repeats this
            // placement.
            int dropdownX = btnCategoryFilter != null ? btnCategoryFilter.getX() : (leftPos + warehouseWidth + 112);
            if (dropdownX + width > leftPos + imageWidth - 4) {
                dropdownX = Math.max(leftPos + warehouseWidth + 4, leftPos + imageWidth - 4 - width);
            }
            int dropdownY = topPos + 30;
            int itemHeight = 12;
            // Height is 12 px per entry plus 4, so 8 categories give 100 px.
            int height = categories.size() * itemHeight + 4;
            WarehouseTheme theme = WarehouseTheme.activeTheme;

            drawMinecraftPanel(guiGraphics, dropdownX, dropdownY, width, height);
            for (int i = 0; i < categories.size(); i++) {
                String cat = categories.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width
                        && mouseY >= itemY && mouseY <= itemY + itemHeight;
                if (hovered) {
                    guiGraphics.fill(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, theme.panelShadow);
                }
                Component displayName = (cat.equals("All") || cat.equals("Weapons") || cat.equals("Armor")
                        || cat.equals("Tools") || cat.equals("Resources") || cat.equals("Blocks")
                        || cat.equals("Uncategorized"))
                        ? Component.translatable("welrolin.category." + cat.toLowerCase())
                        : Component.literal(cat);
                int textColor = hovered ? theme.textActiveColor : theme.textColor;
                guiGraphics.text(font, displayName, dropdownX + 6, itemY + 2, textColor, false);
            }
        }

        // --- Currency dropdown (listing, auction, buy order or server order overlay) ---
        if (currencyDropdownOpen && (activeOverlay == 1 || activeOverlay == 4 || activeOverlay == 8 || activeOverlay == 12)) {
            int dropdownX, dropdownY;
            // Each form puts its currency button in a different place, so the dropdown origin
            // depends on the overlay. These positions must match mouseClicked.
            if (activeOverlay == 4) {
                int w_buy = 230;
                int h_buy = 100;
                int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                int y_buy = topPos + imageHeight / 2 - h_buy / 2;
                dropdownX = x_buy + 157;
                dropdownY = y_buy + 55;
            } else if (activeOverlay == 12) {
                int w_srv = 230;
                int h_srv = 110;
                int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                int y_srv = topPos + imageHeight / 2 - h_srv / 2;
                dropdownX = x_srv + 155;
                dropdownY = y_srv + 56;
            } else {
                dropdownX = x + 135;
                dropdownY = (activeOverlay == 8) ? y + 55 : y + 60;
            }
            List<String> currencies = getCurrencyTypes();
            int itemHeight = 12;
            int height = currencies.size() * itemHeight + 4;
            int width = 60;

            drawMinecraftPanel(guiGraphics, dropdownX, dropdownY, width, height);
            for (int i = 0; i < currencies.size(); i++) {
                String curr = currencies.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width && mouseY >= itemY && mouseY <= itemY + itemHeight;
                guiGraphics.fill(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, hovered ? 0xFF5555FF : 0xFFC6C6C6);
                guiGraphics.text(font, curr, dropdownX + 6, itemY + 2, hovered ? 0xFFFFFFFF : 0xFF303030, false);
            }
        }

        guiGraphics.pose().popMatrix();
    }

    /**
     * Chooses at most one tooltip per frame, in this order: currency side tab, warehouse layout
     * buttons, AH column button, hovered slot, Browse cards, Auction cards, My Listings rows,
     * Inbox rows, server order rows, log rows. The first hit returns; nothing shows while a dialog
     * is open, and otherwise the inherited tooltip is the fallback.
     */
    @Override
    protected void extractTooltip(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (activeOverlay != 0) return;

        int x = leftPos;
        int y = topPos;

        // ── Currency balance tabs (left side tabs) ───────────────────
        java.util.Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (!balances.isEmpty()) {
            int tabW = 75;
            int tabH = 26;
            int tabX = x - tabW;
            int tabY = y + 16;
            int idx = 0;
            for (java.util.Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
                String groupName = entry.getKey();
                ClientCurrencyCache.Entry bal = entry.getValue();
                // Rows advance for every balance, matching renderSideCurrencyTab, which also
                // counts the rows it leaves blank for lack of an icon.
                int iy = tabY + 4 + idx * tabH;
                if (mouseX >= tabX && mouseX <= x && mouseY >= iy && mouseY <= iy + tabH) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.currency_group", groupName.toUpperCase()));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.warehouse", formatFullBalance(bal.warehouse)));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.inventory", formatFullBalance(bal.inventory)));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.total", formatFullBalance(bal.total())));
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                idx++;
            }
        }

        int ahX      = leftPos + warehouseWidth;
        int rowRight = ahX + ahWidth - 12;
        int startY   = topPos + 36;
        int cols     = getEffectiveAhCols();
        int CARD_GAP = 4;
        int cardW = (ahWidth - 20 - (cols - 1) * CARD_GAP) / cols;

        // ── Warehouse panel tooltips ──────────────────────────────────────
        if (warehouseResizeMode == 2) {
            // In hidden mode the whole narrow strip explains that a click expands the warehouse.
            if (mouseX >= x && mouseX < x + warehouseWidth && mouseY >= y && mouseY <= y + imageHeight) {
                guiGraphics.setComponentTooltipForNextFrame(this.font,
                        java.util.List.of(Component.translatable("welrolin.gui.tooltip.expand_warehouse")), mouseX, mouseY);
                return;
            }
        } else {
            // Minimize/restore button
            int resizeBtnX = x + warehouseWidth - 18;
            int resizeBtnY = y + 4;
            if (mouseX >= resizeBtnX && mouseX <= resizeBtnX + 12 && mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                // The tip names what the next click does: compacting when the full view has more
                // than 5 columns, hiding otherwise.
                String tipKey = (warehouseResizeMode == 0 && menu.columns > 5)
                        ? "welrolin.gui.tooltip.resize_warehouse_compact"
                        : "welrolin.gui.tooltip.minimize_warehouse";
                guiGraphics.setComponentTooltipForNextFrame(this.font,
                        java.util.List.of(Component.translatable(tipKey)), mouseX, mouseY);
                return;
            }
            // Warehouse column scroll buttons (only when not all columns are visible)
            int whVisCols = getVisibleWarehouseCols();
            if (whVisCols > 0 && whVisCols < menu.columns) {
                // One range covers both column arrows.
                if (mouseX >= resizeBtnX - 24 && mouseX <= resizeBtnX - 1 && mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                    guiGraphics.setComponentTooltipForNextFrame(this.font,
                            java.util.List.of(Component.translatable("welrolin.gui.tooltip.scroll_warehouse_cols")), mouseX, mouseY);
                    return;
                }
            }
        }

        // AH column-count +/- buttons tooltip (in the AH panel header)
        int colBtnX = ahX + ahWidth - 34, colBtnY = topPos + 4;
        if (mouseX >= colBtnX && mouseX <= colBtnX + 26 && mouseY >= colBtnY && mouseY <= colBtnY + 11) {
            String tipKey = (preferredAhCols == 0)
                    ? "welrolin.gui.tooltip.ah_cols_auto"
                    : "welrolin.gui.tooltip.ah_cols_custom";
            guiGraphics.setComponentTooltipForNextFrame(this.font,
                    java.util.List.of(Component.translatable(tipKey, cols)), mouseX, mouseY);
            return;
        }

        // Vanilla warehouse slot tooltips
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();
            List<Component> tooltip = new ArrayList<>(
                    getTooltipFromContainerItem(stack));

            if (hoveredSlot.index < menu.totalWarehouseSlots) {
                String key = menu.activeTab + ":" + hoveredSlot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    // The lock map's value is shown as the type under which the slot is listed.
                    String typ = menu.clientLockedSlots.get(key);
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.listed_on_ah", typ));
                }
            }

            // Admin right-click hints
            if (currentTab == 4 && isAdmin()) {
                if (adminSubTab == 0) {
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_server_order"));
                } else if (adminSubTab == 2) {
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_assign_cat", adminSelectedCategory));
                }
            }

            ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);

            guiGraphics.setComponentTooltipForNextFrame(
                    this.font, tooltip, mouseX, mouseY);
            return;
        }

        // ── Custom card tooltips ─────────────────────────────────────

        // 1) AH Browse cards tooltip
        if (currentTab == 0 && !browseListings.isEmpty()) {
            // Same grid constants as renderTabContent, so the hovered card maps to the item drawn
            // there.
            int CARD_H = 36;
            int visRows  = 4;
            int visCards = visRows * cols;
            int total    = browseListings.size();
            
            for (int k = 0; k < visCards; k++) {
                int ci = browseScrollIndex * cols + k;
                if (ci >= total) break;
                int row  = k / cols, col = k % cols;
                int cx   = ahX + 6 + col * (cardW + CARD_GAP);
                // Same 38 px row step as the cards in renderTabContent.
                int cy   = startY + row * (CARD_H + 2);

                if (mouseX >= cx && mouseX <= cx + cardW && mouseY >= cy && mouseY <= cy + CARD_H) {
                    AHDatabaseManager.Listing l = browseListings.get(ci);
                    ItemStack stack = l.getItemStack();
                    if (!stack.isEmpty()) {
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", l.id));
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.price_each", l.priceEach, l.currencyGroup.toUpperCase()));
                        
                        // The role key picks one of four labels from the server-order and
                        // buy-order flags.
                        String rolekey = l.isServerOrder ? (l.isBuyOrder ? "server_buys" : "server_sells") : (l.isBuyOrder ? "buyer" : "seller");
                        Component roleComp = Component.translatable("welrolin.role." + rolekey);
                        // Anonymous listings hide the name from everyone on this line; admins get
                        // the real name on an extra line.
                        Component nameComp = l.anonymous 
                                ? Component.translatable("welrolin.name.anonymous")
                                : (l.isServerOrder ? Component.translatable("welrolin.name.server") : Component.literal(l.sellerName));

                        tooltip.add(Component.translatable("welrolin.gui.tooltip.role_name", roleComp, nameComp));
                        
                        if (isAdmin() && l.anonymous && l.sellerName != null && !l.sellerName.isEmpty()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_real_seller", l.sellerName));
                        }

                        if (l.startTime != null && l.startTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(l.startTime.getTime())));
                        }
                        // Finish dates are shown only for player sell listings.
                        if (!l.isServerOrder && !l.isBuyOrder && l.endTime != null && l.endTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(l.endTime.getTime())));
                        }

                        if (isAdmin()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_mod"));
                        }

                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // 2) AH Auctions cards tooltip
        if (currentTab == 1 && !activeAuctionsList.isEmpty()) {
            int CARD_H = 36;
            int visRows  = 4;
            int visCards = visRows * cols;
            int total    = activeAuctionsList.size();
            
            for (int k = 0; k < visCards; k++) {
                int ci = browseScrollIndex * cols + k;
                if (ci >= total) break;
                int row  = k / cols, col = k % cols;
                int cx   = ahX + 6 + col * (cardW + CARD_GAP);
                int cy   = startY + row * (CARD_H + 2);

                if (mouseX >= cx && mouseX <= cx + cardW && mouseY >= cy && mouseY <= cy + CARD_H) {
                    AHDatabaseManager.AuctionListing a = activeAuctionsList.get(ci);
                    ItemStack stack = a.getItemStack();
                    if (!stack.isEmpty()) {
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                        long curP = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", curP, a.currencyGroup.toUpperCase()));
                        
                        if (a.buyoutPrice > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                        }
                        long rem = a.getSecondsRemaining();
                        String timeStr = rem <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", (rem/3600), (rem%3600)/60).getString();
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));

                        Component sellerComp = a.anonymous ? Component.translatable("welrolin.name.anonymous") : Component.literal(a.sellerName);
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.seller", sellerComp));
                        
                        if (isAdmin() && a.anonymous && a.sellerName != null && !a.sellerName.isEmpty()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_real_seller", a.sellerName));
                        }

                        if (a.startTime != null && a.startTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                        }
                        if (a.endTime != null && a.endTime.getTime() > 0) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                        }

                        if (isAdmin()) {
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.admin_right_click_mod"));
                        }

                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // 3) "Listings" Tab tooltip (listings, buy orders, auctions, bids)
        if (currentTab == 2 && mouseX >= ahX + 6 && mouseX <= rowRight) {
            // idx counts every entry across the four lists, while visRowIdx counts only the rows
            // actually drawn. A hovered row therefore maps back to its entry the same way
            // renderTabContent drew it.
            int idx = 0;
            int visRowIdx = 0;
            
            // active listings
            for (AHDatabaseManager.Listing l : myListings) {
                if (idx < myListingsScrollIndex || visRowIdx >= 5) { idx++; continue; }
                int iy = startY + visRowIdx * 30;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    ItemStack stack = l.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", l.id));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.progress_sold", l.soldQuantity, l.quantity));
                    // Earnings so far are the sold quantity times the unit price.
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.earnings", l.soldQuantity * l.priceEach, l.currencyGroup.toUpperCase()));
                    
                    if (l.startTime != null && l.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(l.startTime.getTime())));
                    }
                    if (l.endTime != null && l.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(l.endTime.getTime())));
                    }

                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                visRowIdx++;
                idx++;
            }

            // buy orders
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx < myListingsScrollIndex || visRowIdx >= 5) { idx++; continue; }
                int iy = startY + visRowIdx * 30;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    // Buy orders carry only an id string, so the tooltip builds a default stack
                    // for the name and the price hint.
                    Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(o.itemId));
                    ItemStack dummy = item.getDefaultInstance();
                    
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.buy_order_id", o.id));
                    tooltip.add(dummy.getHoverName());
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.progress_bought", o.filledQuantity, o.quantity));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.bid_price", o.priceEach, o.currencyGroup.toUpperCase()));
                    
                    if (o.createdAt != null && o.createdAt.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(o.createdAt.getTime())));
                    }

                    ClientAveragePriceCache.appendAveragePriceTooltip(dummy, tooltip);
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                visRowIdx++;
                idx++;
            }

            // active auctions list
            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx < myListingsScrollIndex || visRowIdx >= 5) { idx++; continue; }
                int iy = startY + visRowIdx * 30;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    ItemStack stack = a.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                    long curP = a.currentBid > 0 ? a.currentBid : a.startPrice;
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", curP, a.currencyGroup.toUpperCase()));
                    if (a.buyoutPrice > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                    }
                    
                    long rem = a.getSecondsRemaining();
                    String timeStr = rem <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", (rem/3600), (rem%3600)/60).getString();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));
                    
                    if (a.startTime != null && a.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                    }
                    if (a.endTime != null && a.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                    }

                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                visRowIdx++;
                idx++;
            }

            // bids list
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx < myListingsScrollIndex || visRowIdx >= 5) { idx++; continue; }
                int iy = startY + visRowIdx * 30;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    ItemStack stack = a.getItemStack();
                    List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                    
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.auction_id", a.id));
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.current_bid", a.currentBid, a.currencyGroup.toUpperCase()));
                    if (a.buyoutPrice > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.buyout_price", a.buyoutPrice, a.currencyGroup.toUpperCase()));
                    }
                    
                    boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.getInstance().player.getUUID());
                    tooltip.add(Component.translatable(isHighest ? "welrolin.gui.tooltip.status_highest" : "welrolin.gui.tooltip.status_outbid"));
                    
                    long rem = a.getSecondsRemaining();
                    String timeStr = rem <= 0 ? Component.translatable("welrolin.gui.ended").getString() : Component.translatable("welrolin.gui.time_left", (rem/3600), (rem%3600)/60).getString();
                    tooltip.add(Component.translatable("welrolin.gui.tooltip.time_remaining", timeStr));
                    
                    if (a.startTime != null && a.startTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.order_age", formatOrderAge(a.startTime.getTime())));
                    }
                    if (a.endTime != null && a.endTime.getTime() > 0) {
                        tooltip.add(Component.translatable("welrolin.gui.tooltip.finish_date", formatFinishDate(a.endTime.getTime())));
                    }

                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
                visRowIdx++;
                idx++;
            }
        }

        // 4) Inbox Claim tooltip
        if (currentTab == 3 && !inboxMessages.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            int ROW_H = 30;
            int maxV = 5;
            for (int k = 0; k < maxV; k++) {
                int idx = inboxScrollIndex + k;
                if (idx >= inboxMessages.size()) break;
                int iy = startY + k * ROW_H;
                if (mouseY >= iy && mouseY <= iy + 28) {
                    AHDatabaseManager.InboxMessage m = inboxMessages.get(idx);
                    // Only item and currency messages have tooltips; plain text messages show
                    // none.
                    if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                        ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                        List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(stack));
                        
                        if (m.isClaimed) {
                            tooltip.add(Component.translatable("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.translatable("welrolin.gui.click_to_claim"));
                            if (m.relistPrice > 0) {
                                tooltip.add(Component.translatable("welrolin.gui.tooltip.relist_info", m.relistPrice, m.relistCurrency.toUpperCase(), m.relistDuration));
                            }
                        }
                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    } else if (m.currencyAmount > 0) {
                        List<Component> tooltip = new ArrayList<>();
                        tooltip.add(Component.translatable("welrolin.gui.reward", m.currencyAmount, m.currencyGroup));
                        if (m.isClaimed) {
                            tooltip.add(Component.translatable("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.translatable("welrolin.gui.click_to_claim"));
                        }
                        guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // 5) Server order rows tooltip
        if (currentTab == 4 && (!isAdmin() || adminSubTab == 0)) {
            // Server order rows are handled for non-admins always and for admins on sub-tab 0,
            // matching the list that is drawn.
            if (!serverOrders.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
                int startYAdmin = topPos + 34;
                int maxVis = 5;
                for (int i = 0; i < maxVis; i++) {
                    int index = adminScrollIndex + i;
                    if (index >= serverOrders.size()) break;
                    int iy = startYAdmin + i * 28;
                    if (mouseY >= iy && mouseY <= iy + 26) {
                        String raw = serverOrders.get(index);
                        ServerOrderEntry so = parseServerOrder(raw);
                        if (!so.stack.isEmpty()) {
                            List<Component> tooltip = new ArrayList<>(getTooltipFromContainerItem(so.stack));
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.listing_id", so.id));
                            tooltip.add(Component.translatable("welrolin.gui.tooltip.price_each", so.price, so.currency.toUpperCase()));
                            ClientAveragePriceCache.appendAveragePriceTooltip(so.stack, tooltip);
                            guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                            return;
                        }
                    }
                }
            }
        }

        // 5.1) Admin Logs tooltips
        if (currentTab == 4 && isAdmin() && adminSubTab == 3 && !adminAuditLogs.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            int startYAdmin = topPos + 34;
            int maxVis = 7;
            for (int i = 0; i < maxVis; i++) {
                int index = adminScrollIndex + i;
                if (index >= adminAuditLogs.size()) break;
                int iy = startYAdmin + i * 20;
                if (mouseY >= iy && mouseY <= iy + 18) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal(adminAuditLogs.get(index)));
                    guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                    return;
                }
            }
        }

        super.extractTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Routes a click through layers in a fixed order and stops at the first layer that handles it;
     * while a dialog is open every click is consumed. Most hit boxes repeat coordinates from
     * renderTabContent and renderOverlays. The bounds are inclusive, so a shared edge pixel goes
     * to whichever check comes first.
     */
    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        int ahX = leftPos + warehouseWidth;

        // Handle Category Dropdown
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            int width = getCategoryDropdownWidth();
            int dropdownX = btnCategoryFilter != null
                ? btnCategoryFilter.getX()
                : leftPos + warehouseWidth + 112;
            if (dropdownX + width > leftPos + imageWidth - 4) {
                dropdownX = Math.max(leftPos + warehouseWidth + 4, (leftPos + imageWidth - 4) - width);
            }
            int dropdownY = topPos + 30; // Below the category filter button
            int itemHeight = 12;
            int height = categories.size() * itemHeight + 4;

            // A click inside the list selects the row under the cursor. A click on the 2 px
            // padding returns true without a change.
            if (mouseX >= dropdownX && mouseX <= dropdownX + width && mouseY >= dropdownY && mouseY <= dropdownY + height) {
                // Check which item was clicked
                for (int i = 0; i < categories.size(); i++) {
                    int itemY = dropdownY + 2 + i * itemHeight;
                    if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                        activeCategoryIndex = i;
                        String catName = categories.get(i);
                        Component displayName = (catName.equals("All") || catName.equals("Weapons") || catName.equals("Armor") || catName.equals("Tools") || catName.equals("Resources") || catName.equals("Blocks") || catName.equals("Uncategorized"))
                            ? Component.translatable("welrolin.category." + catName.toLowerCase())
                            : Component.literal(catName);
                        btnCategoryFilter.setMessage(Component.translatable("welrolin.gui.category_filter", displayName));
                        updateDynamicButtonLayouts();
                        requestDataSync();
                        categoryDropdownOpen = false;
                        break;
                    }
                }
                return true;
            } else {
                // If clicking outside the dropdown list, check if they clicked the toggle button
                // If they clicked the toggle button, let the button handle it (toggles it closed).
                // Otherwise, just close the popup.
                int btnX = btnCategoryFilter != null ? btnCategoryFilter.getX() : dropdownX;
                int btnW = btnCategoryFilter != null ? btnCategoryFilter.getWidth() : 60;
                // A click on the toggle leaves the flag open so the button's own handler, reached
                // through the inherited click handling, closes it. Closing it here as well would
                // make that toggle reopen it.
                boolean clickedButton = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= topPos + 18 && mouseY <= topPos + 18 + 12;
                
                if (!clickedButton) {
                    categoryDropdownOpen = false;
                }
            }
        }

        // 1. Handle Active Overlays
        if (activeOverlay != 0) {
            int x = leftPos + imageWidth / 2 - 100;
            int y = topPos + imageHeight / 2 - 50;

            // Currency Dropdown Clicks
            if (currencyDropdownOpen && (activeOverlay == 1 || activeOverlay == 4 || activeOverlay == 8 || activeOverlay == 12)) {
                // Any click while the currency list is open closes it; a click on an entry also
                // selects that currency.
                int dropdownX, dropdownY;
                if (activeOverlay == 4) {
                    int w_buy = 230;
                    int h_buy = 100;
                    int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                    int y_buy = topPos + imageHeight / 2 - h_buy / 2;
                    dropdownX = x_buy + 157;
                    dropdownY = y_buy + 55;
                } else if (activeOverlay == 12) {
                    int w_srv = 230;
                    int h_srv = 110;
                    int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                    int y_srv = topPos + imageHeight / 2 - h_srv / 2;
                    dropdownX = x_srv + 155;
                    dropdownY = y_srv + 56;
                } else {
                    dropdownX = x + 135;
                    dropdownY = activeOverlay == 8 ? (y + 55) : (y + 60);
                }
                List<String> currencies = getCurrencyTypes();
                int width = 60;
                int itemHeight = 12;

                if (mouseX >= dropdownX && mouseX <= dropdownX + width) {
                    for (int i = 0; i < currencies.size(); i++) {
                        int itemY = dropdownY + 2 + i * itemHeight;
                        if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                            selectedCurrency = currencies.get(i);
                            currencyDropdownOpen = false;
                            return true;
                        }
                    }
                }
                currencyDropdownOpen = false;
                return true;
            }

            // In every form, editors are offered the click first. Focusing the clicked editor and
            // unfocusing it otherwise keeps keyboard input going to the field the user last
            // clicked.
            if (activeOverlay == 1) {
                // Sell Setup Overlay
                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                }
                priceInput.setFocused(false);

                // Currency button area, matching the button drawn from x + 135 to x + 185.
                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 48 && mouseY <= y + 60) {
                    currencyDropdownOpen = true;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 82 && mouseY <= y + 96) {
                    cycleListingDuration();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 82 && mouseY <= y + 96) {
                    listAnonymously = !listAnonymously;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 180 && mouseY >= y + 98 && mouseY <= y + 112) {
                    autoRefill = !autoRefill;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 116 && mouseY <= y + 128) {
                    openConfirmListingOverlay();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 116 && mouseY <= y + 128) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 2) {
                // Confirm Listing
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmListing();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 3 || activeOverlay == 7) {
                // Quantity Selector Overlays (Purchase / Fulfill Buy Order)
                if (purchaseQtyField.mouseClicked(event, doubleClick)) {
                    purchaseQtyField.setFocused(true);
                    return true;
                }
                purchaseQtyField.setFocused(false);

                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    // Overlays 3 and 7 share one layout, so the confirm button dispatches by
                    // overlay number.
                    if (activeOverlay == 7) confirmFulfillBuyOrder();
                    else confirmPurchase();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 4) {
                // Buy Order Form Overlay
                int w_buy = 230;
                int h_buy = 100;
                int x_buy = leftPos + imageWidth / 2 - w_buy / 2;
                int y_buy = topPos + imageHeight / 2 - h_buy / 2;

                if (buyOrderQtyField.mouseClicked(event, doubleClick)) {
                    buyOrderQtyField.setFocused(true);
                    return true;
                }
                buyOrderQtyField.setFocused(false);

                if (buyOrderPriceField.mouseClicked(event, doubleClick)) {
                    buyOrderPriceField.setFocused(true);
                    return true;
                }
                buyOrderPriceField.setFocused(false);

                if (mouseX >= x_buy + 182 && mouseX <= x_buy + 217 && mouseY >= y_buy + 43 && mouseY <= y_buy + 55) {
                    currencyDropdownOpen = true;
                    return true;
                }

                if (mouseX >= x_buy + 15 && mouseX <= x_buy + 110 && mouseY >= y_buy + 75 && mouseY <= y_buy + 89) {
                    openConfirmBuyOrderOverlay();
                    return true;
                }
                if (mouseX >= x_buy + 120 && mouseX <= x_buy + 215 && mouseY >= y_buy + 75 && mouseY <= y_buy + 89) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 5) {
                // Confirm Buy Order
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmBuyOrder();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 6) {
                // Listing Choice Overlay
                if (mouseX >= x + 10 && mouseX <= x + 95 && mouseY >= y + 68 && mouseY <= y + 82) {
                    // Chooser buttons: each opens the matching setup form for the slot that was
                    // right-clicked.
                    openListingSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 190 && mouseY >= y + 68 && mouseY <= y + 82) {
                    openBuyOrderSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 10 && mouseX <= x + 95 && mouseY >= y + 86 && mouseY <= y + 100) {
                    openAuctionSetupOverlay(selectedListingSlot);
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 190 && mouseY >= y + 86 && mouseY <= y + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 8) {
                // Auction Setup Overlay
                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    if (buyoutInput != null) buyoutInput.setFocused(false);
                    return true;
                }
                priceInput.setFocused(false);

                if (ModConfig.get().allowAuctionBuyout && buyoutInput != null && buyoutInput.mouseClicked(event, doubleClick)) {
                    buyoutInput.setFocused(true);
                    return true;
                }
                if (buyoutInput != null) buyoutInput.setFocused(false);

                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 43 && mouseY <= y + 55) {
                    currencyDropdownOpen = true;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 92 && mouseY <= y + 106) {
                    cycleListingDuration();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 92 && mouseY <= y + 106) {
                    listAnonymously = !listAnonymously;
                    return true;
                }
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 114 && mouseY <= y + 126) {
                    openConfirmAuctionOverlay();
                    return true;
                }
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 114 && mouseY <= y + 126) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 9) {
                // Confirm Auction
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 86 && mouseY <= y + 100) {
                    confirmAuction();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 86 && mouseY <= y + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 10) {
                // Place Bid Overlay
                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                }
                priceInput.setFocused(false);

                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 80 && mouseY <= y + 94) {
                    confirmPlaceBid();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 80 && mouseY <= y + 94) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 11) {
                // Moderate Listing overlay
                int w_mod = 210;
                int h_mod = 112;
                int x_mod = leftPos + imageWidth / 2 - w_mod / 2;
                int y_mod = topPos + imageHeight / 2 - h_mod / 2;

                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                }
                priceInput.setFocused(false);

                // Set price sends only a positive, parsable price; otherwise the dialog stays
                // open.
                if (mouseX >= x_mod + 142 && mouseX <= x_mod + 198 && mouseY >= y_mod + 39 && mouseY <= y_mod + 53) {
                    try {
                        long newPrice = Long.parseLong(priceInput.getValue().trim());
                        if (newPrice > 0) {
                            sendAdminAction("MOD_PRICE", adminModOrderId, "", newPrice);
                            cancelOverlay();
                        }
                    } catch (NumberFormatException ignored) {}
                    return true;
                }
                if (mouseX >= x_mod + 12 && mouseX <= x_mod + 102 && mouseY >= y_mod + 62 && mouseY <= y_mod + 76) {
                    sendAdminAction("MOD_COMPLETE", adminModOrderId, "", 0L);
                    cancelOverlay();
                    return true;
                }
                if (mouseX >= x_mod + 108 && mouseX <= x_mod + 198 && mouseY >= y_mod + 62 && mouseY <= y_mod + 76) {
                    sendAdminAction("MOD_CANCEL", adminModOrderId, "", 0L);
                    cancelOverlay();
                    return true;
                }
                if (mouseX >= x_mod + 65 && mouseX <= x_mod + 145 && mouseY >= y_mod + 86 && mouseY <= y_mod + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 12) {
                // Admin Create Server Order overlay
                int w_srv = 230;
                int h_srv = 110;
                int x_srv = leftPos + imageWidth / 2 - w_srv / 2;
                int y_srv = topPos + imageHeight / 2 - h_srv / 2;

                if (buyOrderItemField.mouseClicked(event, doubleClick)) {
                    buyOrderItemField.setFocused(true);
                    priceInput.setFocused(false);
                    return true;
                }
                buyOrderItemField.setFocused(false);

                if (priceInput.mouseClicked(event, doubleClick)) {
                    priceInput.setFocused(true);
                    return true;
                }
                priceInput.setFocused(false);

                if (mouseX >= x_srv + 155 && mouseX <= x_srv + 215 && mouseY >= y_srv + 44 && mouseY <= y_srv + 56) {
                    currencyDropdownOpen = true;
                    return true;
                }

                // The type row toggles between sell and buy server orders.
                if (mouseX >= x_srv + 10 && mouseX <= x_srv + 215 && mouseY >= y_srv + 64 && mouseY <= y_srv + 78) {
                    adminServerOrderBuyType = !adminServerOrderBuyType;
                    playClickSound();
                    return true;
                }

                if (mouseX >= x_srv + 15 && mouseX <= x_srv + 110 && mouseY >= y_srv + 86 && mouseY <= y_srv + 100) {
                    confirmAdminCreateServerOrder();
                    return true;
                }
                if (mouseX >= x_srv + 120 && mouseX <= x_srv + 215 && mouseY >= y_srv + 86 && mouseY <= y_srv + 100) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 13) {
                // Admin New Category overlay
                if (buyOrderItemField.mouseClicked(event, doubleClick)) {
                    buyOrderItemField.setFocused(true);
                    return true;
                }
                buyOrderItemField.setFocused(false);

                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 66 && mouseY <= y + 80) {
                    confirmAdminCreateCategory();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 66 && mouseY <= y + 80) {
                    cancelOverlay();
                    return true;
                }
            } else if (activeOverlay == 14) {
                // Admin Assign Category overlay
                if (buyOrderItemField.mouseClicked(event, doubleClick)) {
                    buyOrderItemField.setFocused(true);
                    return true;
                }
                buyOrderItemField.setFocused(false);

                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 68 && mouseY <= y + 82) {
                    confirmAdminAssignCategory();
                    return true;
                }
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 68 && mouseY <= y + 82) {
                    cancelOverlay();
                    return true;
                }
            }
            return true; // Consume all clicks while overlay is open
        }

        // 2. Top Bar Buttons
        int tabY = topPos - 14;
        int rowW = ahWidth - 20;
        int rowRight = ahX + 6 + rowW;

        // Multi-column card layout constants
        int cols = getEffectiveAhCols();
        int cardGap = 4;
        int cardW = (ahWidth - 20 - (cols - 1) * cardGap) / cols;

        // Warehouse resize button and scroll arrows (top-right of warehouse)
        if (warehouseResizeMode == 2) {
            // Collapsed mode: click anywhere on warehouse slot area to expand
            if (mouseX >= leftPos && mouseX < leftPos + warehouseWidth
                    && mouseY >= topPos && mouseY <= topPos + imageHeight) {
                cycleWarehouseResizeMode();
                return true;
            }
        } else {
            int resizeBtnX = leftPos + warehouseWidth - 18;
            int resizeBtnY = topPos + 4;
            if (mouseY >= resizeBtnY && mouseY <= resizeBtnY + 11) {
                if (mouseX >= resizeBtnX && mouseX <= resizeBtnX + 12) {
                    cycleWarehouseResizeMode();
                    return true;
                }
                // Horizontal scroll arrows (only visible when not showing all columns)
                int visibleCols = getVisibleWarehouseCols();
                int totalCols = menu.columns;
                if (visibleCols > 0 && visibleCols < totalCols) {
                    // Left arrow (◄)
                    if (mouseX >= resizeBtnX - 24 && mouseX <= resizeBtnX - 13) {
                        // Stepping the offset triggers a new layout, so every visible slot shifts
                        // by one column.
                        if (warehouseColOffset > 0) {
                            warehouseColOffset--;
                            applyWarehouseLayout();
                            playClickSound();
                        }
                        return true;
                    }
                    // Right arrow (►)
                    if (mouseX >= resizeBtnX - 12 && mouseX <= resizeBtnX - 1) {
                        if (warehouseColOffset + visibleCols < totalCols) {
                            warehouseColOffset++;
                            applyWarehouseLayout();
                            playClickSound();
                        }
                        return true;
                    }
                }
            }
        }

        // Column count toggle (top-right of the AH panel)
        int colBtnX = ahX + ahWidth - 34;
        int colBtnY = topPos + 4;
        // The column toggle is checked before the tabs so its small area at the panel's top right
        // wins.
        if (mouseX >= colBtnX && mouseX <= colBtnX + 26 && mouseY >= colBtnY && mouseY <= colBtnY + 11) {
            cyclePreferredAhCols();
            return true;
        }

        // Tab navigation bar (only when not collapsed)
        if (warehouseResizeMode != 2 && maxVisibleTabs > 0) {
            if (mouseY >= tabY && mouseY <= tabY + 14) {
                // Left scroll arrow
                if (mouseX >= leftPos + 6 && mouseX <= leftPos + 18) {
                    if (tabScrollOffset > 0) {
                        tabScrollOffset--;
                        playClickSound();
                    }
                    return true;
                }
                // Right scroll arrow
                int rightArrowX = leftPos + warehouseWidth - 18;
                if (mouseX >= rightArrowX && mouseX <= rightArrowX + 12) {
                    if (tabScrollOffset + maxVisibleTabs < menu.unlockedTabs) {
                        tabScrollOffset++;
                        playClickSound();
                    }
                    return true;
                }
                // Individual tab clicks
                int tabStartX = leftPos + 20;
                int visibleCount = Math.min(menu.unlockedTabs - tabScrollOffset, maxVisibleTabs);
                for (int i = 0; i < visibleCount; i++) {
                    int tx = tabStartX + i * 36;
                    if (mouseX >= tx && mouseX <= tx + 34) {
                        int clickedTab = tabScrollOffset + i;
                        // The tab change is sent to the server; the screen does not set
                        // menu.activeTab itself.
                        com.rpgwarehouse.storage.network.ModPackets.sendChangeTab(clickedTab);
                        playClickSound();
                        return true;
                    }
                }
            }
        }

        // Admin tab, drawn above the main tab row
        {
            net.minecraft.network.chat.Component adminLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.tab_admin");
            int adminTabW = Math.min(ahWidth - 16, Math.max(52, this.font.width(adminLabel) + 12));
            int adminTabX = tabX0 + 4; // Indented from left
            int adminTabY = topPos - 27;
            // The admin tab is clickable for everyone; non-admins land on the server order list.
            if (mouseX >= adminTabX && mouseX <= adminTabX + adminTabW
                    && mouseY >= adminTabY && mouseY <= adminTabY + 13) {
                changeTab(4);
                return true;
            }
        }

        // Standard tab row clicks
        if (mouseY >= tabY && mouseY <= tabY + 14) {
            if (mouseX >= tabX0 && mouseX <= tabX0 + tabWidth0) {
                changeTab(0);
                return true;
            }
            if (mouseX >= tabX1 && mouseX <= tabX1 + tabWidth1) {
                changeTab(1);
                return true;
            }
            if (mouseX >= tabX2 && mouseX <= tabX2 + tabWidth2) {
                changeTab(2);
                return true;
            }
            if (mouseX >= tabX3 && mouseX <= tabX3 + tabWidth3) {
                changeTab(3);
                return true;
            }
        }

        // Right-click on a warehouse or player inventory slot
        boolean isWarehouseOrInventorySlot = (hoveredSlot != null && hoveredSlot.index < menu.totalWarehouseSlots + Inventory.INVENTORY_SIZE);
        // Only right clicks on warehouse or main inventory slots start listing flows; left clicks
        // fall through to the container.
        if (button == 1 && isWarehouseOrInventorySlot) {
            if (hoveredSlot.getItem().isEmpty()) {
                return true; // Consume empty slot right clicks to prevent fall-through opening overlay
            }

            // Admin: right clicking a slot with an item opens the matching admin form for it
            if (currentTab == 4 && isAdmin()) {
                // On the admin server order or category sub-tabs, the item id prefills the admin
                // form instead of opening the listing chooser.
                String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(hoveredSlot.getItem().getItem()).toString();
                if (adminSubTab == 0) {
                    // Create server order form with item
                    openAdminCreateServerOrderOverlay(itemId);
                    return true;
                } else if (adminSubTab == 2) {
                    // Open assign category overlay with this item
                    openAdminAssignCategoryOverlay(itemId);
                    return true;
                }
            }

            // Locked slots consume the click without opening the listing overlay
            if (hoveredSlot.index < menu.totalWarehouseSlots) {
                String key = menu.activeTab + ":" + hoveredSlot.index;
                if (menu.clientLockedSlots.containsKey(key)) {
                    return true;
                }
            }

            // On other tabs, and on admin sub-tabs 1 and 3, the listing-type chooser opens for
            // this slot.
            selectedListingSlot = hoveredSlot;
            activeOverlay = 6; // Open setup selection
            return true;
        }

        // 3. Content list row clicks
        int startY = topPos + 36;

        if (currentTab == 0 && !browseListings.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = browseListings.size();
            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                    // Any mouse button selects the card; the buy button picks up the selection on
                    // the next frame.
                    selectedListing = l;
                    playClickSound();
                    // Admin right-click: open moderation overlay
                    if (button == 1 && isAdmin()) {
                        net.minecraft.world.item.ItemStack st = l.getItemStack();
                        String itemName = st.isEmpty() ? l.id : st.getHoverName().getString();
                        openAdminModerateOverlay(l.id, itemName + " (" + l.sellerName + ")", l.priceEach);
                    }
                    return true;
                }
            }
        }

        if (currentTab == 1 && !activeAuctionsList.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * cols;
            int totalItems = activeAuctionsList.size();
            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = browseScrollIndex * cols + k;
                if (itemIdx >= totalItems) break;
                int row = k / cols;
                int col = k % cols;
                int cardX = ahX + 6 + col * (cardW + cardGap);
                int cardY = startY + row * 38;
                if (mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                    selectedAuction = a;
                    // The button states are set here as well as every frame, so they are already
                    // right before the next render.
                    boolean canAct = selectedAuction != null
                        && selectedAuction.getSecondsRemaining() > 0
                        && !selectedAuction.sellerUuid.equals(net.minecraft.client.Minecraft.getInstance().player.getUUID());
                    btnPlaceBid.active = canAct;
                    if (btnBuyoutAuction != null) {
                        boolean canBuyout = ModConfig.get().allowAuctionBuyout && canAct && selectedAuction.buyoutPrice > 0;
                        btnBuyoutAuction.active = canBuyout;
                    }
                    playClickSound();
                    if (button == 1 && isAdmin()) {
                        net.minecraft.world.item.ItemStack st = a.getItemStack();
                        String itemName = st.isEmpty() ? a.id : st.getHoverName().getString();
                        long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        openAdminModerateOverlay(a.id, itemName + " (" + a.sellerName + ")", price);
                    }
                    return true;
                }
            }
        }

        // Only the X column reacts on My Listings; the rows themselves cannot be selected.
        if (currentTab == 2 && mouseX >= rowRight - 34 && mouseX <= rowRight - 4) {
            int idx = 0;
            int visibleIdx = 0;
            for (AHDatabaseManager.Listing l : myListings) {
                if (idx >= myListingsScrollIndex && visibleIdx < 5) {
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        cancelListing(l.id);
                        return true;
                    }
                    visibleIdx++;
                }
                idx++;
            }
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx >= myListingsScrollIndex && visibleIdx < 5) {
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        cancelBuyOrder(o.id);
                        return true;
                    }
                    visibleIdx++;
                }
                idx++;
            }
            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx >= myListingsScrollIndex && visibleIdx < 5) {
                    int rowY = startY + visibleIdx * 30;
                    if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                        // Auctions that have a bid or have ended swallow the click without
                        // cancelling, matching the greyed-out button.
                        if (a.currentBid == 0 && a.getSecondsRemaining() > 0) {
                            cancelAuction(a.id);
                        }
                        return true;
                    }
                    visibleIdx++;
                }
                idx++;
            }
            // Bid rows have no button but still advance the counters.
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx >= myListingsScrollIndex && visibleIdx < 5) {
                    visibleIdx++;
                }
                idx++;
            }
        }

        if (currentTab == 3 && !inboxMessages.isEmpty() && mouseX >= ahX + 6 && mouseX <= rowRight) {
            int maxRows = 5;
            for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                int i = inboxScrollIndex + rowIdx;
                if (i >= inboxMessages.size()) break;
                int rowY = startY + rowIdx * 30;

                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                    // Claimed messages are ignored, so the selection always names an unclaimed
                    // message.
                    if (!m.isClaimed) {
                        selectedInboxMessage = m;
                        btnClaimInbox.active = true;
                        if (btnRelistInbox != null) {
                            boolean canRelist = m.relistPrice > 0 && m.itemSnbt != null && !m.itemSnbt.isEmpty();
                            btnRelistInbox.active = canRelist;
                        }
                        playClickSound();
                        return true;
                    }
                }
            }
        }

        // Admin tab content handling
        if (currentTab == 4) {
            // Sub-tab bar click handling
            int subY = topPos + 18;
            if (isAdmin()) {
                int[][] subBounds = getAdminSubTabBounds(ahX);
                if (mouseY >= subY && mouseY <= subY + 13) {
                    for (int s = 0; s < 4; s++) {
                        int sx = subBounds[s][0];
                        int subW = subBounds[s][1];
                        if (mouseX >= sx && mouseX <= sx + subW) {
                            // Switching sub-tab resets the shared scroll and refreshes the data.
                            adminSubTab = s;
                            adminScrollIndex = 0;
                            playClickSound();
                            requestDataSync();
                            return true;
                        }
                    }
                }
            } else {
                adminSubTab = 0; // Force Server Orders sub-tab for non-admins
            }

            int contentY = topPos + 34;

            if (adminSubTab == 0) {
                // Click handling for server orders list
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= serverOrders.size()) break;
                    ServerOrderEntry so = parseServerOrder(serverOrders.get(idx));
                    int rowY = contentY + rowIdx * 28;

                    if (isAdmin()) {
                        // Mod button: open moderation overlay
                        if (mouseY >= rowY + 5 && mouseY <= rowY + 21) {
                            if (mouseX >= rowRight - 42 && mouseX <= rowRight - 24) {
                                String itemName = so.stack.isEmpty() ? so.itemId : so.stack.getHoverName().getString();
                                openAdminModerateOverlay(so.id, itemName + " (" + so.type + ")", so.price);
                                return true;
                            }
                            // Del button
                            if (mouseX >= rowRight - 21 && mouseX <= rowRight - 3) {
                                // Removal sends itemId:type rather than the entry id.
                                AHPacketsClient.requestAdminRemoveServerOrder(so.itemId + ":" + so.type);
                                playClickSound();
                                return true;
                            }
                        }
                        // Click anywhere else on the row (except the action buttons) opens trade/fulfill overlay
                        if (mouseY >= rowY && mouseY <= rowY + 26 && mouseX >= ahX + 6 && mouseX < rowRight - 44) {
                            // For admins, a click on the row opens trading only to the left of the
                            // buttons (x below rowRight - 44).
                            openServerOrderPurchaseOrFulfill(so);
                            return true;
                        }
                    } else {
                        // Non-admin row clicked: open trade/fulfill overlay
                        if (mouseY >= rowY && mouseY <= rowY + 26 && mouseX >= ahX + 6 && mouseX <= rowRight) {
                            openServerOrderPurchaseOrFulfill(so);
                            return true;
                        }
                    }
                }

                // Bottom buttons: Add Order & Refresh
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    net.minecraft.network.chat.Component refreshLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_refresh");
                    if (isAdmin()) {
                        // Shrink button widths proportionally when they don't fit
                        net.minecraft.network.chat.Component addOrderLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_new_server_order");
                        // Same width split as the bottom row in renderTabContent, so the hit areas
                        // line up with the drawn buttons.
                        int availBottomW = rowRight - (ahX + 8) - 6;
                        int addW = Math.max(100, this.font.width(addOrderLabel) + 12);
                        int refW = Math.max(70, this.font.width(refreshLabel) + 12);
                        if (addW + refW > availBottomW) {
                            int sumB = addW + refW;
                            addW = Math.max(70, availBottomW * addW / sumB);
                            refW = Math.max(50, availBottomW - addW);
                        }

                        if (mouseX >= ahX + 8 && mouseX <= ahX + 8 + addW) {
                            openAdminCreateServerOrderOverlay(null);
                            return true;
                        }
                        if (mouseX >= rowRight - refW && mouseX <= rowRight) {
                            requestDataSync();
                            playClickSound();
                            return true;
                        }
                    } else {
                        int refW = Math.min(ahWidth - 20, Math.max(90, this.font.width(refreshLabel) + 16));
                        int refX = ahX + (ahWidth - refW) / 2;
                        if (mouseX >= refX && mouseX <= refX + refW) {
                            requestDataSync();
                            playClickSound();
                            return true;
                        }
                    }
                }
            } else if (isAdmin() && adminSubTab == 1) {
                // Click handling for Moderate tab list
                List<AdminModEntry> modEntries = getAdminModEntries();
                int maxRows = 5;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= modEntries.size()) break;
                    AdminModEntry me = modEntries.get(idx);
                    int rowY = contentY + rowIdx * 28;
                    if (mouseY >= rowY + 5 && mouseY <= rowY + 21) {
                        if (mouseX >= rowRight - 60 && mouseX <= rowRight - 42) {
                            openAdminModerateOverlay(me.id, me.title, me.price);
                            return true;
                        }
                        if (mouseX >= rowRight - 40 && mouseX <= rowRight - 22) {
                            // Approve and remove act at once, without a confirm dialog.
                            sendAdminAction("MOD_COMPLETE", me.id, "", 0);
                            return true;
                        }
                        if (mouseX >= rowRight - 20 && mouseX <= rowRight - 2) {
                            sendAdminAction("MOD_CANCEL", me.id, "", 0);
                            return true;
                        }
                    }
                }
                int btnY = topPos + imageHeight - 25;
                net.minecraft.network.chat.Component refreshLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_refresh");
                int refW = Math.min(110, Math.max(66, this.font.width(refreshLabel) + 12));
                if (mouseX >= rowRight - refW && mouseX <= rowRight && mouseY >= btnY && mouseY <= btnY + 16) {
                    requestDataSync();
                    playClickSound();
                    return true;
                }
            } else if (isAdmin() && adminSubTab == 2) {
                // Click handling for Categories tab
                List<String> catList = getAdminCategoriesList();
                int maxRows = 6;
                for (int rowIdx = 0; rowIdx < maxRows; rowIdx++) {
                    int idx = adminScrollIndex + rowIdx;
                    if (idx >= catList.size()) break;
                    String cat = catList.get(idx);
                    int rowY = contentY + rowIdx * 23;
                    if (mouseY >= rowY && mouseY <= rowY + 21 && mouseX >= ahX + 6 && mouseX <= rowRight) {
                        // The X area is tested before the row, so deleting a category does not
                        // also select it. Deleting the selected category resets the target to
                        // Weapons.
                        if (!isDefaultCategory(cat) && mouseX >= rowRight - 24 && mouseX <= rowRight - 4 && mouseY >= rowY + 3 && mouseY <= rowY + 17) {
                            sendAdminAction("CATEGORY_DELETE", cat, "", 0);
                            if (cat.equals(adminSelectedCategory)) adminSelectedCategory = "Weapons";
                            return true;
                        }
                        adminSelectedCategory = cat;
                        playClickSound();
                        return true;
                    }
                }
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    net.minecraft.network.chat.Component addCatLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_new_category");
                    net.minecraft.network.chat.Component assignLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_assign_item");
                    int availCatW = rowRight - (ahX + 8) - 6;
                    int addCatW = Math.max(96, this.font.width(addCatLabel) + 12);
                    int assignW = Math.max(96, this.font.width(assignLabel) + 12);
                    if (addCatW + assignW > availCatW) {
                        int sumC = addCatW + assignW;
                        addCatW = Math.max(60, availCatW * addCatW / sumC);
                        assignW = Math.max(60, availCatW - addCatW);
                    }

                    if (mouseX >= ahX + 8 && mouseX <= ahX + 8 + addCatW) {
                        openAdminCreateCategoryOverlay();
                        return true;
                    }
                    if (mouseX >= rowRight - assignW && mouseX <= rowRight) {
                        openAdminAssignCategoryOverlay(null);
                        return true;
                    }
                }
            } else if (isAdmin() && adminSubTab == 3) {
                // Click handling for utility buttons
                int btnY = topPos + imageHeight - 25;
                if (mouseY >= btnY && mouseY <= btnY + 16) {
                    net.minecraft.network.chat.Component backupLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_util_backup");
                    net.minecraft.network.chat.Component expireLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_util_expire");
                    net.minecraft.network.chat.Component maintLabel = net.minecraft.network.chat.Component.translatable("welrolin.gui.admin_util_maint");
                    int uGap = 4;
                    int uAvail = ahWidth - 12 - uGap * 2;
                    int un1 = Math.max(54, this.font.width(backupLabel) + 10);
                    int un2 = Math.max(54, this.font.width(expireLabel) + 10);
                    int un3 = Math.max(54, this.font.width(maintLabel) + 10);
                    int uSum = un1 + un2 + un3;
                    int uw1, uw2, uw3;
                    if (uSum <= uAvail) {
                        int uExtra = uAvail - uSum;
                        uw1 = un1 + uExtra / 3;
                        uw2 = un2 + uExtra / 3;
                        uw3 = uAvail - uw1 - uw2;
                    } else {
                        uw1 = Math.max(36, uAvail * un1 / uSum);
                        uw2 = Math.max(36, uAvail * un2 / uSum);
                        uw3 = Math.max(36, uAvail - uw1 - uw2);
                        if (uw1 + uw2 + uw3 > uAvail) {
                            uw1 = uAvail / 3;
                            uw2 = uAvail / 3;
                            uw3 = uAvail - uw1 - uw2;
                        }
                    }
                    int ux1 = ahX + 6, ux2 = ux1 + uw1 + uGap, ux3 = ux2 + uw2 + uGap;

                    if (mouseX >= ux1 && mouseX <= ux1 + uw1) {
                        sendAdminAction("UTIL_BACKUP", "", "", 0);
                        return true;
                    }
                    if (mouseX >= ux2 && mouseX <= ux2 + uw2) {
                        sendAdminAction("UTIL_FORCE_EXPIRE", "", "", 0);
                        return true;
                    }
                    if (mouseX >= ux3 && mouseX <= ux3 + uw3) {
                        sendAdminAction("UTIL_MAINTENANCE", "", "", 5);
                        return true;
                    }
                }
            }
        }

        // The search field only takes focus on Browse and Auctions; any other click unfocuses it
        // before the container handles the click.
        if ((currentTab == 0 || currentTab == 1) && searchField.mouseClicked(event, doubleClick)) {
            searchField.setFocused(true);
            return true;
        }
        searchField.setFocused(false);

        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Steps through 1, 4, 6, 12, 24, 72 and 168 hours, then back to 1; any other value restarts at
     * 1.
     */
    private void cycleListingDuration() {
        if (listingDurationHours == 1) listingDurationHours = 4;
        else if (listingDurationHours == 4) listingDurationHours = 6;
        else if (listingDurationHours == 6) listingDurationHours = 12;
        else if (listingDurationHours == 12) listingDurationHours = 24;
        else if (listingDurationHours == 24) listingDurationHours = 72;
        else if (listingDurationHours == 72) listingDurationHours = 168;
        else listingDurationHours = 1;
    }

    /**
     * While a dialog is open, Escape closes it and other keys go only to that dialog's editors.
     * Unhandled keys return false without reaching the inherited handler, so inventory or close
     * keys cannot act under a dialog. With a focused search field, Escape unfocuses it and each
     * edit triggers a new data request.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (activeOverlay != 0) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelOverlay();
                return true;
            }
            // The buyout field gets keys first when it has focus, so editing keys do not also go
            // to the price field.
            if (activeOverlay == 8 && ModConfig.get().allowAuctionBuyout && buyoutInput != null && buyoutInput.isFocused()) {
                if (buyoutInput.keyPressed(event)) return true;
            }
            // The price editor takes keys in the single-price dialogs.
            if (activeOverlay == 1 || activeOverlay == 8 || activeOverlay == 10 || activeOverlay == 11) {
                if (priceInput.keyPressed(event)) return true;
            }
            if (activeOverlay == 12 && priceInput.isFocused()) {
                if (priceInput.keyPressed(event)) return true;
            }
            if (activeOverlay == 3 || activeOverlay == 7) {
                if (purchaseQtyField.keyPressed(event)) return true;
            } else if (activeOverlay == 4 || activeOverlay == 12 || activeOverlay == 13 || activeOverlay == 14) {
                // In these forms all three buy-order editors are offered the key in turn.
                if (buyOrderItemField.keyPressed(event)) return true;
                if (buyOrderQtyField.keyPressed(event)) return true;
                if (buyOrderPriceField.keyPressed(event)) return true;
            }
            return false;
        }

        if (currentTab == 0 || currentTab == 1) {
            if (searchField.isFocused()) {
                if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                    searchField.setFocused(false);
                    return true;
                }
                if (searchField.keyPressed(event)) {
                    requestDataSync();
                    return true;
                }
                // Returning false here keeps typed letters from reaching the inherited key
                // handling while searching.
                return false;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * Filters typed characters per dialog. Price, bid and quantity fields accept digits only; the
     * item id and category name field accepts anything. Characters outside a handled case are
     * dropped while a dialog is open, and each accepted search character re-requests data.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        int codePoint = event.codepoint();
        if (activeOverlay == 8 && ModConfig.get().allowAuctionBuyout && buyoutInput != null && buyoutInput.isFocused()) {
            // Non-digits are swallowed rather than passed on.
            if (Character.isDigit(codePoint)) return buyoutInput.charTyped(event);
            return false;
        }
        if (activeOverlay == 1 || activeOverlay == 8 || activeOverlay == 10 || activeOverlay == 11) {
            if (Character.isDigit(codePoint)) return priceInput.charTyped(event);
            return false;
        }
        if (activeOverlay == 12 && priceInput.isFocused()) {
            if (Character.isDigit(codePoint)) return priceInput.charTyped(event);
            return false;
        }
        if (activeOverlay == 3 || activeOverlay == 7) {
            if (purchaseQtyField.isFocused() && Character.isDigit(codePoint)) {
                return purchaseQtyField.charTyped(event);
            }
            return false;
        }
        if (activeOverlay == 4 || activeOverlay == 12 || activeOverlay == 13 || activeOverlay == 14) {
            if (buyOrderItemField.isFocused()) return buyOrderItemField.charTyped(event);
            if (buyOrderQtyField.isFocused() && Character.isDigit(codePoint)) return buyOrderQtyField.charTyped(event);
            if (buyOrderPriceField.isFocused() && Character.isDigit(codePoint)) return buyOrderPriceField.charTyped(event);
            return false;
        }

        if ((currentTab == 0 || currentTab == 1) && searchField.isFocused()) {
            if (searchField.charTyped(event)) {
                requestDataSync();
                return true;
            }
        }
        return super.charTyped(event);
    }

    /**
     * Themed raised panel: background, 1 px border, a light top and left inner edge, and a shadow
     * on the bottom and right.
     */
    private void drawMinecraftPanel(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        var t = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + w, y + h, t.panelBg);
        drawOutline(graphics, x, y, w, h, t.panelBorder);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, t.panelHighlight);
        graphics.fill(x + 1, y + 1, x + 2, y + h - 1, t.panelHighlight);
        graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.panelShadow);
        graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, t.panelShadow);
    }

    /**
     * Inset 18 px slot frame with shadow at the top left and highlight at the bottom right, the
     * reverse of a panel.
     */
    private void drawMinecraftSlot(GuiGraphicsExtractor graphics, int x, int y) {
        var t = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + 18, y + 18, t.slotBg);
        graphics.fill(x, y, x + 18, y + 1, t.slotShadow);
        graphics.fill(x, y + 1, x + 1, y + 18, t.slotShadow);
        graphics.fill(x, y + 17, x + 18, y + 18, t.slotHighlight);
        graphics.fill(x + 17, y, x + 18, y + 18, t.slotHighlight);
    }

    /**
     * Raised when enabled; sunken, with the lighting swapped, when disabled.
     */
    private void drawMinecraftButton(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean enabled) {
        var t = WarehouseTheme.activeTheme;
        graphics.fill(x, y, x + w, y + h, enabled ? t.buttonBg : t.buttonDisabledBg);
        drawOutline(graphics, x, y, w, h, t.panelBorder);

        if (enabled) {
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, t.panelHighlight);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, t.panelHighlight);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.panelShadow);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, t.panelShadow);
        } else {
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, t.panelShadow);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, t.panelShadow);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.panelHighlight);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, t.panelHighlight);
        }
    }

    /**
     * Active tabs are drawn full height and paint two rows of panel colour past their bottom edge
     * so they merge into the panel below. Inactive tabs start 2 px lower and look sunken.
     */
    private void drawMinecraftTab(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean active) {
        var t = WarehouseTheme.activeTheme;
        if (active) {
            graphics.fill(x, y, x + w, y + h, t.panelBg);
            drawOutline(graphics, x, y, w, h, t.panelBorder);
            graphics.fill(x + 1, y + 1, x + w - 1, y + 2, t.panelHighlight);
            graphics.fill(x + 1, y + 1, x + 2, y + h - 1, t.panelHighlight);
            graphics.fill(x + w - 2, y + 1, x + w - 1, y + h - 1, t.panelShadow);
            graphics.fill(x + 1, y + h - 1, x + w - 1, y + h + 1, t.panelBg);
        } else {
            graphics.fill(x, y + 2, x + w, y + h, t.buttonDisabledBg);
            drawOutline(graphics, x, y + 2, w, h - 2, t.panelBorder);
            graphics.fill(x + 1, y + 3, x + w - 1, y + 4, t.slotShadow);
            graphics.fill(x + 1, y + 3, x + 2, y + h - 1, t.slotShadow);
            graphics.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, t.panelHighlight);
            graphics.fill(x + w - 2, y + 3, x + w - 1, y + h - 1, t.panelHighlight);
        }
    }

    /**
     * One-pixel border drawn as four fills; the side fills skip the corners the top and bottom
     * already cover.
     */
    private void drawOutline(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int color) {
        graphics.fill(x, y, x + w, y + 1, color);
        graphics.fill(x, y + h - 1, x + w, y + h, color);
        graphics.fill(x, y + 1, x + 1, y + h - 1, color);
        graphics.fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    private void drawScrollingButtonString(GuiGraphicsExtractor guiGraphics, Component text, int btnX, int btnY, int btnW, int textY, int color) {
        drawScrollingButtonString(guiGraphics, text.getString(), btnX, btnY, btnW, textY, color);
    }

    /**
     * Draws a label centred when it fits; otherwise slides it back and forth inside the button,
     * clipped by a scissor. The offset eases between 0 and the overflow, and sin(π/2 · cos t)
     * stays flat at both ends, so the text pauses at each end. A 20 px overflow gives a max(10, 3)
     * = 10 s cycle.
     */
    private void drawScrollingButtonString(GuiGraphicsExtractor guiGraphics, String text, int btnX, int btnY, int btnW, int textY, int color) {
        int minX = btnX + 3;
        int maxX = btnX + btnW - 3;
        int availW = maxX - minX;
        int textW = this.font.width(text);

        // Very narrow buttons, with 4 px or less of text room, draw the label centred and
        // unclipped.
        if (textW <= availW || availW <= 4) {
            guiGraphics.centeredText(this.font, text, btnX + btnW / 2, textY, color);
            return;
        }

        int overflow = textW - availW;
        double seconds = System.currentTimeMillis() / 1000.0;
        double period = Math.max(overflow * 0.5, 3.0);
        double cosine = Math.cos(2.0 * Math.PI * seconds / period);
        double wave = Math.sin((Math.PI / 2.0) * cosine) / 2.0 + 0.5;
        int offset = (int) Math.round(wave * overflow);

        // The clip runs from just inside the button top to one text line below textY.
        guiGraphics.enableScissor(minX, btnY + 1, maxX, textY + 11);
        guiGraphics.text(this.font, text, minX - offset, textY, color, true);
        guiGraphics.disableScissor();
    }

    /**
     * Coarse duration using the two largest units: 90,061,000 ms is "1d 1h" and 3,700,000 ms is
     * "1h 1m". Under a minute it shows seconds, and zero or less shows Expired.
     */
    private String formatRemainingTime(long ms) {
        if (ms <= 0) return "Expired";
        long secs = ms / 1000;
        long mins = secs / 60;
        long hours = mins / 60;
        long days = hours / 24;

        if (days > 0) return days + "d " + (hours % 24) + "h";
        else if (hours > 0) return hours + "h " + (mins % 60) + "m";
        else if (mins > 0) return mins + "m";
        else return secs + "s";
    }

    /**
     * Time elapsed since creation, never negative, with " ago" appended.
     */
    private String formatOrderAge(long createdAtMs) {
        long elapsed = Math.max(0L, System.currentTimeMillis() - createdAtMs);
        return formatRemainingTime(elapsed) + " ago";
    }

    /**
     * Expiry as a local month-day time stamp, followed by either (Ended) or the time left, e.g.
     * "(in 2h 5m)".
     */
    private String formatFinishDate(long expiresAtMs) {
        long remaining = expiresAtMs - System.currentTimeMillis();
        String dateStr = new SimpleDateFormat("MM-dd HH:mm").format(new Date(expiresAtMs));
        if (remaining <= 0) {
            return dateStr + " (Ended)";
        }
        return dateStr + " (in " + formatRemainingTime(remaining) + ")";
    }

    /**
     * Labels are drawn relative to leftPos and topPos. The warehouse title and inventory caption
     * are skipped when the warehouse is hidden, and the titles are cut to fit, with less room when
     * the column arrows are shown.
     */
    protected void  extractLabels(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (warehouseResizeMode != 2) {
            String whTitle = Component.translatable("welrolin.gui.warehouse_storage").getString();
            // Narrower title when not all warehouse columns fit
            int maxWhTitleW = getVisibleWarehouseCols() < menu.columns
                    ? Math.max(30, warehouseWidth - 52)
                    : Math.max(40, warehouseWidth - 28);
            guiGraphics.text(this.font, this.font.plainSubstrByWidth(whTitle, maxWhTitleW), 8, 6, WarehouseTheme.activeTheme.textColor, false);
            // The inventory caption sits just below the warehouse rows: with 6 rows, at y = 18 +
            // 108 + 4 = 130.
            guiGraphics.text(this.font, Component.translatable("welrolin.gui.inventory"), 8, 18 + menu.rows * 18 + 4, WarehouseTheme.activeTheme.textColor, false);
        }

        String ahTitle = Component.translatable("welrolin.gui.title").getString();
        guiGraphics.text(this.font, this.font.plainSubstrByWidth(ahTitle, Math.max(40, ahWidth - 46)), warehouseWidth + 8, 6, WarehouseTheme.activeTheme.textColor, false);
    }

    /**
     * Handles the wheel outside dialogs. Over a compacted warehouse it scrolls columns, with wheel
     * up moving left; elsewhere it scrolls the current tab's list by one row. Each list stops at
     * its last full page, and Browse and Auctions share browseScrollIndex, limited by whichever
     * list is current.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (activeOverlay != 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        int visibleCols = getVisibleWarehouseCols();
        int totalCols = menu.columns;

        if (visibleCols > 0 && visibleCols < totalCols &&
                mouseX >= this.leftPos && mouseX < this.leftPos + warehouseWidth &&
                mouseY >= this.topPos && mouseY <= this.topPos + this.imageHeight) {
            if (verticalAmount > 0) {
                if (warehouseColOffset > 0) {
                    warehouseColOffset--;
                    applyWarehouseLayout();
                }
            } else if (verticalAmount < 0) {
                if (warehouseColOffset + visibleCols < totalCols) {
                    warehouseColOffset++;
                    applyWarehouseLayout();
                }
            }
            return true;
        }

        if (currentTab == 0 || currentTab == 1) {
            int totalItems = currentTab == 0 ? browseListings.size() : activeAuctionsList.size();
            int visibleRows = 4;
            int cols = getEffectiveAhCols();
            // Same row count as the grid: 14 items in 3 columns give 5 rows, so one scroll step is
            // possible.
            int maxScroll = Math.max(0, (totalItems + cols - 1) / cols - visibleRows);
            if (verticalAmount > 0) {
                if (browseScrollIndex > 0) browseScrollIndex--;
            } else if (verticalAmount < 0) {
                if (browseScrollIndex < maxScroll) browseScrollIndex++;
            }
            return true;
        } else if (currentTab == 2) {
            int totalItems = myListings.size() + myBuyOrders.size() + myAuctions.size() + myBids.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, totalItems - visibleRows);
            if (verticalAmount > 0) {
                if (myListingsScrollIndex > 0) myListingsScrollIndex--;
            } else if (verticalAmount < 0) {
                if (myListingsScrollIndex < maxScroll) myListingsScrollIndex++;
            }
            return true;
        } else if (currentTab == 3) {
            int totalItems = inboxMessages.size();
            int visibleRows = 5;
            int maxScroll = Math.max(0, totalItems - visibleRows);
            if (verticalAmount > 0) {
                if (inboxScrollIndex > 0) inboxScrollIndex--;
            } else if (verticalAmount < 0) {
                if (inboxScrollIndex < maxScroll) inboxScrollIndex++;
            }
            return true;
        } else if (currentTab == 4) {
            int totalItems;
            int visibleRows = 5;
            // The sub-tab's row capacity sets the limit: 5 moderation rows, 6 category rows or 7
            // log rows. Non-admins and sub-tab 0 use the server order list.
            if (isAdmin() && adminSubTab != 0) {
                if (adminSubTab == 1) {
                    totalItems = getAdminModEntries().size();
                    visibleRows = 5;
                } else if (adminSubTab == 2) {
                    totalItems = getAdminCategoriesList().size();
                    visibleRows = 6;
                } else {
                    totalItems = adminAuditLogs.size();
                    visibleRows = 7;
                }
            } else {
                totalItems = serverOrders.size();
                visibleRows = 5;
            }

            int maxScroll = Math.max(0, totalItems - visibleRows);
            if (verticalAmount > 0) {
                if (adminScrollIndex > 0) adminScrollIndex--;
            } else if (verticalAmount < 0) {
                if (adminScrollIndex < maxScroll) adminScrollIndex++;
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Draws a 75 px panel to the left of the screen with one 26 px row per currency balance,
     * showing its icon, code and abbreviated total. A 1 px light strip over the join blends it
     * into the main panel.
     */
    private void renderSideCurrencyTab(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        java.util.Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (balances.isEmpty()) return;

        int tabWidth = 75;
        int rowHeight = 26;
        int tabHeight = 8 + balances.size() * rowHeight;

        int tabX = x - tabWidth;
        int tabY = y + 16;

        drawMinecraftPanel(guiGraphics, tabX, tabY, tabWidth, tabHeight);
        guiGraphics.fill(x - 1, tabY + 1, x, tabY + tabHeight - 1, 0xFFC6C6C6);

        int idx = 0;
        for (java.util.Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
            String groupName = entry.getKey();
            ClientCurrencyCache.Entry bal = entry.getValue();

            // A row with no icon, or with an icon id that resolves to air, is left blank but keeps
            // its index, so the tooltip rows stay aligned.
            if (bal.iconItem == null || bal.iconItem.isEmpty()) {
                idx++;
                continue;
            }

            // The icon id is parsed strictly here, unlike the tryParse used for server orders.
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse(bal.iconItem));
            if (item == null || item == net.minecraft.world.item.Items.AIR) {
                idx++;
                continue;
            }
            net.minecraft.world.item.ItemStack iconStack = new net.minecraft.world.item.ItemStack(item);

            int iy = tabY + 4 + idx * rowHeight;
            guiGraphics.fakeItem(iconStack, tabX + 4, iy + 4);

            guiGraphics.text(this.font, "§7" + groupName.toUpperCase(), tabX + 24, iy + 3, WarehouseTheme.activeTheme.textColor, false);
            String balText = formatBalance(bal.total());
            guiGraphics.text(this.font, balText, tabX + 24, iy + 13, WarehouseTheme.activeTheme.textColor, false);
            idx++;
        }
    }

    /**
     * Abbreviates with one decimal: 1,500 becomes 1.5k, 2,345,678 becomes 2.3M and 999 stays 999.
     * The decimal separator follows the default locale.
     */
    private String formatBalance(long amount) {
        if (amount >= 1000000000L) {
            return String.format("%.1fB", amount / 1000000000.0);
        }
        if (amount >= 1000000L) {
            return String.format("%.1fM", amount / 1000000.0);
        }
        if (amount >= 1000L) {
            return String.format("%.1fk", amount / 1000.0);
        }
        return String.valueOf(amount);
    }

    /**
     * Full amount with the default locale's grouping, e.g. 1234567 as 1,234,567 in English.
     */
    private String formatFullBalance(long amount) {
        return java.text.NumberFormat.getInstance().format(amount);
    }

}
