/*
 * Keeps the auction house's data in one SQLite database under the world folder and runs every
 * trade on it through static methods that share a single connection. Goods offered for sale stay
 * in the seller's warehouse slot, which is locked while a listing or auction holds it. A sale,
 * refund, expiry or cancel shrinks that slot and writes an inbox message holding items or
 * currency, which the owner later claims into the warehouse. Listings are matched against server
 * and player buy orders, auctions hold each bidder's money until they are outbid or win, and the
 * two checkExpired scans settle whatever has run out. init must succeed first; methods that begin
 * with an isReady check return an empty list, false, 0 or an error code until it has.
 */
package com.welrolin.db;

import com.welrolin.network.AHPackets;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.db.DatabaseManager;

import java.io.File;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Every member is static, so all callers share one connection, one set of caches and one audit log
 * file; init replaces the connection and close shuts it.
 */
public class AHDatabaseManager {

	/**
	 * Null until init opens the database. isReady checks it before queries run, and a few private
	 * helpers use it without checking because their callers already did.
	 */
	private static Connection connection;
	/**
	 * Remembered by init so backupCompleteDatabase can copy the database file itself.
	 */
	private static File dbFile;
	/**
	 * Draws the six random characters of each generated listing, order and auction ID.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Thirty-one characters, with I, L, O, 0 and 1 left out; six of them give 31^6 = 887,503,681
	 * possible IDs per prefix.
	 */
	private static final char[] ID_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789".toCharArray();

	/**
	 * Order matters: the database folder and connection come first, then tables, then the default
	 * categories, then the category cache that reads both. Any exception is printed and swallowed,
	 * so a failed start leaves the rest of the class answering through isReady instead of
	 * throwing.
	 */
	public static void init(Path worldPath) {
		try {
			// Called with the world path before any connection is opened.
			com.rpgwarehouse.storage.db.DatabaseManager.ensureDriverLoaded(worldPath);

			// The folder sits inside the world folder, so each world keeps its own auction
			// database.
			File dbDir = new File(worldPath.toFile(), "rpg_auction_house");
			if (!dbDir.exists()) {
				dbDir.mkdirs();
			}
			dbFile = new File(dbDir, "auction_db.db");

			connection = ddraig.net.azureframelib.db.SQLiteHelper.openConnection(dbFile);

			// Tables must exist before seedCategories inserts into categories and before
			// reloadCategoryCache joins the two category tables.
			createTables();
			seedCategories();
			reloadCategoryCache();
			System.out.println("[RPG Auction House] SQLite Database initialized successfully.");
		} catch (Exception e) {
			System.err.println("[RPG Auction House] Failed to initialize database:");
			e.printStackTrace();
		}
	}

	/**
	 * A closed connection, a missing one, and an exception from isClosed all count as not ready.
	 */
	public static boolean isReady() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Holds each player's listing-announcement setting once read, so broadcastOutbidAnnouncement
	 * does not query the table for every online player on every bid.
	 */
	private static final Map<UUID, Boolean> announcementsPreferenceCache = new ConcurrentHashMap<>();

	/**
	 * The preference cache is emptied before the connection closes so a later init reads settings
	 * from the database again. resolvedNameCache and itemCategoryCache are left as they are.
	 */
	public static void close() {
		announcementsPreferenceCache.clear();
		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
				System.out.println("[RPG Auction House] SQLite Database connection closed.");
			}
		} catch (SQLException e) {
			System.err.println("[RPG Auction House] Error closing database:");
			e.printStackTrace();
		}
	}

	/**
	 * Runs at each start. CREATE TABLE IF NOT EXISTS leaves existing tables alone, and each later
	 * column is added by its own ALTER whose SQLException is swallowed, because SQLite refuses to
	 * add a column that already exists. An ALTER that fails for any other reason is swallowed the
	 * same way.
	 */
	private static void createTables() throws SQLException {
		try (Statement stmt = connection.createStatement()) {
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS listings (id VARCHAR(8) PRIMARY KEY, seller_uuid VARCHAR(36), anonymous BOOLEAN, item_snbt TEXT, quantity INT, sold_quantity INT, price_each BIGINT, currency_group VARCHAR(32), start_time TIMESTAMP, end_time TIMESTAMP, status VARCHAR(16), tab_index INT, slot_index INT)");
			// Tables created before this column existed gain it here with FALSE, so their old
			// listings never refill.
			try {
				stmt.execute("ALTER TABLE listings ADD COLUMN auto_refill BOOLEAN DEFAULT FALSE");
			} catch (SQLException ignored) {
			}
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS buy_orders (id VARCHAR(8) PRIMARY KEY, buyer_uuid VARCHAR(36), item_id VARCHAR(256), quantity INT, filled_quantity INT, price_each BIGINT, currency_group VARCHAR(32), created_at TIMESTAMP, status VARCHAR(16))");
			// status defaults to ACTIVE, which is why addServerOrder does not set it;
			// removeServerOrder turns rows INACTIVE instead of deleting them.
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS server_orders (id VARCHAR(8) PRIMARY KEY, item_id VARCHAR(256), type VARCHAR(4), price BIGINT, currency_group VARCHAR(32), created_by_admin VARCHAR(255), status VARCHAR(16) DEFAULT 'ACTIVE')");
			// price holds the price of one item and quantity_sold the count, so the trade total is
			// price × quantity_sold. buyer_uuid or seller_uuid is NULL when the server is that
			// side.
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, listing_id VARCHAR(8), buyer_uuid VARCHAR(36), seller_uuid VARCHAR(36), item_snbt TEXT, price BIGINT, currency_group VARCHAR(32), quantity_sold INT, sold_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
			// current_bid holds the whole bid for the whole quantity, not a price each; it starts
			// at 0 with no bidder.
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS auctions (id VARCHAR(8) PRIMARY KEY, seller_uuid VARCHAR(36), anonymous BOOLEAN, item_snbt TEXT, quantity INT, start_price BIGINT, currency_group VARCHAR(32), current_bid BIGINT DEFAULT 0, current_bidder_uuid VARCHAR(36), start_time TIMESTAMP, end_time TIMESTAMP, status VARCHAR(16), tab_index INT, slot_index INT)");
			// buyout_price is added the same way as auto_refill on listings; 0 means no buyout.
			try {
				stmt.execute("ALTER TABLE auctions ADD COLUMN buyout_price BIGINT DEFAULT 0");
			} catch (SQLException ignored) {
			}
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS auction_bids (id INTEGER PRIMARY KEY AUTOINCREMENT, auction_id VARCHAR(8), bidder_uuid VARCHAR(36), bid_amount BIGINT, bid_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
			// One row per delivery: an item, an amount of currency, or both. is_claimed turns TRUE
			// once claimInboxMessage or relistFromInbox has paid it out.
			stmt.execute(
					"CREATE TABLE IF NOT EXISTS inbox_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, player_uuid VARCHAR(36), message_text VARCHAR(255), item_snbt TEXT, currency_amount BIGINT DEFAULT 0, currency_group VARCHAR(32), is_claimed BOOLEAN DEFAULT FALSE, created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
			// The relist columns are added one ALTER at a time, the same way as auto_refill. They are
			// set only on messages that return an unsold listing or auction (see
			// markInboxMessageRelistable).
			String[] inboxRelistColumns = {"relist_price BIGINT DEFAULT 0", "relist_currency VARCHAR(32)",
					"relist_duration INT DEFAULT 0", "relist_is_auction BOOLEAN DEFAULT FALSE"};
			// Each column gets its own statement so one that already exists does not stop the
			// others from being added.
			for (String column : inboxRelistColumns) {
				try {
					stmt.execute("ALTER TABLE inbox_messages ADD COLUMN " + column);
				} catch (SQLException ignored) {
				}
			}
			// The UNIQUE name makes createCategory fail on a repeated name and lets seedCategories
			// use INSERT OR IGNORE.
			stmt.execute("CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(64) UNIQUE)");
			// item_id is the key, so an item has at most one assigned category; assignCategory
			// replaces an earlier one through ON CONFLICT.
			stmt.execute("CREATE TABLE IF NOT EXISTS category_assignments (item_id VARCHAR(256) PRIMARY KEY, category_id INT, FOREIGN KEY (category_id) REFERENCES categories(id) ON DELETE CASCADE)");
			stmt.execute("CREATE TABLE IF NOT EXISTS ah_audit_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, admin_name VARCHAR(255), action VARCHAR(255), timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
			// One row per player who has changed the setting; a player without a row counts as not
			// disabled.
			stmt.execute("CREATE TABLE IF NOT EXISTS player_preferences (player_uuid VARCHAR(36) PRIMARY KEY, listing_announcements_disabled BOOLEAN DEFAULT FALSE)");
			// Last known name of each player, written by savePlayerName and read by
			// resolvePlayerName when the player is neither online nor in the profile cache.
			stmt.execute("CREATE TABLE IF NOT EXISTS player_names (player_uuid VARCHAR(36) PRIMARY KEY, player_name VARCHAR(64))");
		}
	}

	/**
	 * Returns an eight-character ID: the two-letter prefix and six random characters. Each
	 * candidate is checked against all four ID-bearing tables, up to 50 tries.
	 */
	public static String generateUniqueId(String prefix) {
		// Any prefix other than PS or AS, null included, is replaced by PS.
		if (prefix == null || (!prefix.equals("PS") && !prefix.equals("AS"))) {
			prefix = "PS";
		}
		int attempts = 0;
		while (true) {
			StringBuilder sb = new StringBuilder(8);
			sb.append(prefix);
			for (int i = 0; i < 6; i++) {
				sb.append(ID_CHARS[random.nextInt(ID_CHARS.length)]);
			}
			String candidate = sb.toString();
			attempts++;
			if (attempts > 50) {
				// Reached on the 51st candidate, after 50 collisions. It returns the prefix and
				// the first six hex digits of the current millisecond clock in upper case, without
				// checking it against the tables.
				return prefix + Long.toHexString(System.currentTimeMillis()).toUpperCase().substring(0, 6);
			}
			// idExists answers false when the database is not ready or its query fails, so the
			// first candidate is then accepted.
			if (!idExists(candidate)) {
				return candidate;
			}
		}
	}

	/**
	 * Listings, buy orders, server orders and auctions draw from one ID space, so a new ID is
	 * refused if any of the four tables already has it. The UNION returns a row only when at least
	 * one table matches.
	 */
	private static boolean idExists(String id) {
		if (!isReady())
			return false;
		try {
			String query = "SELECT 1 FROM listings WHERE id = ? UNION "
					+ "SELECT 1 FROM buy_orders WHERE id = ? UNION "
					+ "SELECT 1 FROM server_orders WHERE id = ? UNION "
					+ "SELECT 1 FROM auctions WHERE id = ?";
			try (PreparedStatement ps = connection.prepareStatement(query)) {
				ps.setString(1, id);
				ps.setString(2, id);
				ps.setString(3, id);
				ps.setString(4, id);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Inserts an ACTIVE listing with nothing sold and writes an audit entry. It only records the
	 * row: locking the warehouse slot that holds the goods and charging any fee are left to the
	 * caller. Returns false when the database is not ready or the insert fails.
	 */
	public static boolean createListing(String id, UUID sellerUuid, boolean anonymous,
			ItemStack stack, int quantity, long priceEach, String currencyGroup, int durationHours, int tabIndex, int slotIndex, boolean autoRefill) {
		if (!isReady())
			return false;
		Timestamp startTime = new Timestamp(System.currentTimeMillis());
		// Duration in milliseconds: the 3600L turns the product into long arithmetic, so 24 hours
		// gives 24 × 3,600,000 = 86,400,000 ms with no int overflow.
		Timestamp endTime = new Timestamp(System.currentTimeMillis() + durationHours * 3600L * 1000L);
		String query = "INSERT INTO listings (id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill) VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, 'ACTIVE', ?, ?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			ps.setString(2, sellerUuid.toString());
			ps.setBoolean(3, anonymous);
			// The snapshot keeps the stack's own count, but the quantity column is what counts;
			// Listing.getItemStack overrides the count with quantity − sold_quantity.
			ps.setString(4, itemToSnbt(stack));
			ps.setInt(5, quantity);
			ps.setLong(6, priceEach);
			ps.setString(7, currencyGroup);
			ps.setTimestamp(8, startTime);
			ps.setTimestamp(9, endTime);
			ps.setInt(10, tabIndex);
			ps.setInt(11, slotIndex);
			ps.setBoolean(12, autoRefill);
			ps.executeUpdate();

			// Runs only after the insert succeeded, so a failed insert leaves no audit entry. The
			// name may be the UUID text when the player cannot be resolved.
			String sellerName = resolvePlayerName(sellerUuid);
			String itemName = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
			String action = String.format("Listing Created: %s listed %d x %s for %d %s each (ID: %s)", sellerName, quantity, itemName, priceEach, currencyGroup, id);
			logAudit(sellerName, action);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Inserts an ACTIVE order with nothing filled and logs it. created_at comes from the database
	 * clock. No currency moves here; cancelBuyOrder and the matchers refund parts of remaining ×
	 * price_each through the inbox.
	 */
	public static boolean createBuyOrder(String id, UUID buyerUuid, String itemId, int quantity,
			long priceEach, String currencyGroup) {
		if (!isReady())
			return false;
		String query = "INSERT INTO buy_orders (id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status) VALUES (?, ?, ?, ?, 0, ?, ?, CURRENT_TIMESTAMP, 'ACTIVE')";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			ps.setString(2, buyerUuid.toString());
			ps.setString(3, itemId);
			ps.setInt(4, quantity);
			ps.setLong(5, priceEach);
			ps.setString(6, currencyGroup);
			ps.executeUpdate();

			String buyerName = resolvePlayerName(buyerUuid);
			String action = String.format("Buy Order Created: %s requested %d x %s for %d %s each (ID: %s)", buyerName, quantity, itemId, priceEach, currencyGroup, id);
			logAudit(buyerName, action);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Counts only ACTIVE rows; relistFromInbox adds activeAuctionsCount to this for the listing
	 * cap.
	 */
	public static int activeListingsCount(UUID sellerUuid) {
		if (!isReady())
			return 0;
		String query = "SELECT COUNT(*) FROM listings WHERE seller_uuid = ? AND status = 'ACTIVE'";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, sellerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int activeBuyOrdersCount(UUID buyerUuid) {
		if (!isReady())
			return 0;
		String query = "SELECT COUNT(*) FROM buy_orders WHERE buyer_uuid = ? AND status = 'ACTIVE'";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, buyerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Lets only the seller cancel an ACTIVE listing. The unsold part goes back as a relistable
	 * inbox message and the same count leaves the locked warehouse slot. Returns false for an
	 * unknown ID, another player's listing, a listing no longer ACTIVE or a database error.
	 */
	public static boolean cancelListing(String id, UUID playerUuid) {
		if (!isReady())
			return false;
		String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, status FROM listings WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					UUID seller = UUID.fromString(rs.getString("seller_uuid"));
					if (seller.equals(playerUuid)) {
						String listingStatus = rs.getString("status");
						if (!listingStatus.equals("ACTIVE"))
							return false;

						int qty = rs.getInt("quantity");
						int sold = rs.getInt("sold_quantity");
						// Example: quantity 10 with 4 sold leaves 6, which is both the count
						// returned to the inbox and the count removed from the slot.
						int remaining = qty - sold;
						int tab = rs.getInt("tab_index");
						int slot = rs.getInt("slot_index");
						String snbt = rs.getString("item_snbt");

						// The status changes first, so matchListing and matchBuyOrder, which read
						// only ACTIVE listings, stop touching this listing before its goods move.
						updateListingStatus(id, "CANCELLED");

						IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
						// The slot is unlocked even when nothing remains, so a fully sold but
						// still ACTIVE listing frees its slot too.
						whApi.unlockSlot(playerUuid, tab, slot);

						if (remaining > 0) {
							ItemStack stack = snbtToItem(snbt);
							stack.setCount(remaining);
							addInboxMessage(playerUuid, "Cancelled listing " + id + ". Returned "
									+ stack.getHoverName().getString() + " x" + remaining + " to inbox.", stack, 0, null);
							// Must follow addInboxMessage directly: it marks the player's newest
							// message that holds an item, which is the one just written.
							markInboxMessageRelistable(playerUuid, id, false);

							// The returned goods now live in the inbox message, so the same count
							// is taken out of the slot to avoid keeping them twice.
							ItemStack currentWHItem = whApi.getItemInSlot(playerUuid, tab, slot);
							if (!currentWHItem.isEmpty()) {
								currentWHItem.shrink(remaining);
								whApi.setItemInSlot(playerUuid, tab, slot, currentWHItem);
							}
						}

						String playerName = resolvePlayerName(playerUuid);
						String action = String.format("Listing Cancelled: %s cancelled listing ID %s", playerName, id);
						logAudit(playerName, action);
						return true;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Lets only the buyer cancel an ACTIVE order and refunds the unfilled part through the inbox.
	 * Example: 10 ordered at 5 each with 3 filled refunds 7 × 5 = 35. Unlike cancelListing, it
	 * writes no audit entry.
	 */
	public static boolean cancelBuyOrder(String id, UUID playerUuid) {
		if (!isReady())
			return false;
		String query = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					UUID buyer = UUID.fromString(rs.getString("buyer_uuid"));
					if (buyer.equals(playerUuid)) {
						String buyOrderStatus = rs.getString("status");
						if (!buyOrderStatus.equals("ACTIVE"))
							return false;

						int qty = rs.getInt("quantity");
						int filled = rs.getInt("filled_quantity");
						int remaining = qty - filled;
						long price = rs.getLong("price_each");
						String currency = rs.getString("currency_group");

						String update = "UPDATE buy_orders SET status = 'CANCELLED' WHERE id = ?";
						try (PreparedStatement psUp = connection.prepareStatement(update)) {
							psUp.setString(1, id);
							psUp.executeUpdate();
						}

						if (remaining > 0) {
							// int × long is computed as long, so large orders do not wrap.
							long refund = remaining * price;
							addInboxMessage(playerUuid, "Cancelled buy order " + id + ". Refunded " + refund + " "
									+ currency + ".", ItemStack.EMPTY, refund, currency);
						}
						return true;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds a one-item tag from just the registry ID, for buy and server orders, which store an
	 * item ID but no item snapshot, so they can be shown and categorised like listings.
	 */
	public static String makeSimpleItemSnbt(String itemId) {
		net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
		tag.putString("id", itemId);
		tag.putByte("Count", (byte) 1);
		return tag.toString();
	}

	/**
	 * Merges active listings, active player buy orders and active server orders into one list of
	 * Listing rows, filters them by category and sorts them in memory. Each of the three queries
	 * has its own try, so a failure in one still returns the other kinds.
	 */
	public static List<Listing> getActiveListings(String search, String category, String sortBy, boolean ascending) {
		List<Listing> list = new ArrayList<>();
		if (!isReady())
			return list;

		// 1. Get regular active listings
		StringBuilder sb1 = new StringBuilder(
				"SELECT id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill FROM listings WHERE status = 'ACTIVE'");
		// No ordering in SQL, because the in-memory sort at the end covers the merged list.
		try (PreparedStatement ps = connection.prepareStatement(sb1.toString());
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				Listing l = new Listing(rs.getString("id"),
						UUID.fromString(rs.getString("seller_uuid")),
						rs.getBoolean("anonymous"),
						rs.getString("item_snbt"),
						rs.getInt("quantity"),
						rs.getInt("sold_quantity"),
						rs.getLong("price_each"),
						rs.getString("currency_group"),
						rs.getTimestamp("start_time"),
						rs.getTimestamp("end_time"),
						rs.getString("status"),
						rs.getInt("tab_index"),
						rs.getInt("slot_index"),
						rs.getBoolean("auto_refill"));
				// Marks a seller's listing, as opposed to the two kinds of order added below.
				l.isBuyOrder = false;

				// Category filter
				if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
					String itemCategory = getItemCategory(l.getItemStack());
					if (!itemCategory.equalsIgnoreCase(category)) {
						continue;
					}
				}

				list.add(l);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 2. Get active player buy orders
		StringBuilder sb2 = new StringBuilder(
				"SELECT id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE status = 'ACTIVE'");
		try (PreparedStatement ps = connection.prepareStatement(sb2.toString());
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String itemId = rs.getString("item_id");
				// Buy orders keep only the item ID, so a simple tag stands in for the item
				// snapshot.
				String snbt = makeSimpleItemSnbt(itemId);
				Listing l = new Listing(rs.getString("id"),
						UUID.fromString(rs.getString("buyer_uuid")),
						false,
						snbt,
						rs.getInt("quantity"),
						rs.getInt("filled_quantity"),
						rs.getLong("price_each"),
						rs.getString("currency_group"),
						rs.getTimestamp("created_at"),
						new Timestamp(rs.getTimestamp("created_at").getTime() + 86400000L),
						rs.getString("status"),
						0,
						0,
						false);
				l.isBuyOrder = true;

				// Category filter
				if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
					String itemCategory = getItemCategory(l.getItemStack());
					if (!itemCategory.equalsIgnoreCase(category)) {
						continue;
					}
				}
				list.add(l);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 3. Get active server orders
		String queryServer = "SELECT id, item_id, type, price, currency_group FROM server_orders WHERE status = 'ACTIVE'";
		// Read with a plain statement since the query takes no parameters.
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(queryServer)) {
			while (rs.next()) {
				String type = rs.getString("type");
				boolean isBuy = type.equalsIgnoreCase("BUY");
				String itemId = rs.getString("item_id");
				String snbt = makeSimpleItemSnbt(itemId);

				// Server orders get the zero UUID, which resolvePlayerName shows as "Server", a
				// quantity of 9999, a start of now and an end 365 days later (31,536,000,000 ms).
				// Because they start at the moment of the query, the default newest-first sort
				// puts them ahead of every stored listing.
				Listing l = new Listing(rs.getString("id"),
						new UUID(0L, 0L),
						false,
						snbt,
						9999,
						0,
						rs.getLong("price"),
						rs.getString("currency_group"),
						new Timestamp(System.currentTimeMillis()),
						new Timestamp(System.currentTimeMillis() + 1000L * 3600L * 24L * 365L),
						"ACTIVE",
						0,
						0,
						false);
				// The type text decides whether the row shows as a buy or a sell; anything but
				// BUY, in any letter case, counts as a server sale.
				l.isBuyOrder = isBuy;
				l.isServerOrder = true;

				// Category filter
				if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
					String itemCategory = getItemCategory(l.getItemStack());
					if (!itemCategory.equalsIgnoreCase(category)) {
						continue;
					}
				}
				list.add(l);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 4. Global in-memory Sort
		if (sortBy != null && !sortBy.isEmpty()) {
			if (sortBy.equalsIgnoreCase("price")) {
				list.sort((a, b) -> ascending ? Long.compare(a.priceEach, b.priceEach) : Long.compare(b.priceEach, a.priceEach));
			} else if (sortBy.equalsIgnoreCase("time")) {
				list.sort((a, b) -> ascending ? a.endTime.compareTo(b.endTime) : b.endTime.compareTo(a.endTime));
			} else {
				// default: date listed
				list.sort((a, b) -> ascending ? a.startTime.compareTo(b.startTime) : b.startTime.compareTo(a.startTime));
			}
		} else {
			// Default: Newest listings first
			list.sort((a, b) -> b.startTime.compareTo(a.startTime));
		}

		return list;
	}

	/**
	 * Only the player's ACTIVE listings, newest first. The rows keep the default flags, so
	 * isBuyOrder and isServerOrder stay false.
	 */
	public static List<Listing> getPlayerActiveListings(UUID playerUuid) {
		List<Listing> list = new ArrayList<>();
		if (!isReady())
			return list;
		String query = "SELECT id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill FROM listings WHERE seller_uuid = ? AND status = 'ACTIVE' ORDER BY start_time DESC";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, playerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(new Listing(
							rs.getString("id"),
							UUID.fromString(rs.getString("seller_uuid")),
							rs.getBoolean("anonymous"),
							rs.getString("item_snbt"),
							rs.getInt("quantity"),
							rs.getInt("sold_quantity"),
							rs.getLong("price_each"),
							rs.getString("currency_group"),
							rs.getTimestamp("start_time"),
							rs.getTimestamp("end_time"),
							rs.getString("status"),
							rs.getInt("tab_index"),
							rs.getInt("slot_index"),
							rs.getBoolean("auto_refill")));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Only the player's ACTIVE buy orders, newest first, as BuyOrder rows rather than Listing
	 * rows.
	 */
	public static List<BuyOrder> getPlayerActiveBuyOrders(UUID playerUuid) {
		List<BuyOrder> list = new ArrayList<>();
		if (!isReady())
			return list;
		String query = "SELECT id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE buyer_uuid = ? AND status = 'ACTIVE' ORDER BY created_at DESC";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, playerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(new BuyOrder(
							rs.getString("id"),
							UUID.fromString(rs.getString("buyer_uuid")),
							rs.getString("item_id"),
							rs.getInt("quantity"),
							rs.getInt("filled_quantity"),
							rs.getLong("price_each"),
							rs.getString("currency_group"),
							rs.getTimestamp("created_at"),
							rs.getString("status")));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The item column is stored as NULL when item.isEmpty() is true. currencyGroup may be null
	 * for item-only messages; claimInboxMessage pays currency only when the amount is above 0 and
	 * a group is present. Insert errors are only printed, so callers cannot tell whether the
	 * message was written.
	 */
	public static void addInboxMessage(UUID playerUuid, String messageText, ItemStack item, long currencyAmount,
			String currencyGroup) {
		if (!isReady())
			return;
		String query = "INSERT INTO inbox_messages (player_uuid, message_text, item_snbt, currency_amount, currency_group, is_claimed) VALUES (?, ?, ?, ?, ?, FALSE)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, playerUuid.toString());
			ps.setString(2, messageText);
			// An empty stack is stored as NULL rather than the empty string itemToSnbt would give;
			// markInboxMessageRelistable finds item messages by item_snbt IS NOT NULL.
			ps.setString(3, item.isEmpty() ? null : itemToSnbt(item));
			ps.setLong(4, currencyAmount);
			ps.setString(5, currencyGroup);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns claimed and unclaimed messages together, newest first, so the caller decides what to
	 * show; clearClaimedInboxMessages is what removes the claimed ones.
	 */
	public static List<InboxMessage> getInboxMessages(UUID playerUuid) {
		List<InboxMessage> list = new ArrayList<>();
		if (!isReady())
			return list;
		String query = "SELECT id, message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at, relist_price, relist_currency, relist_duration, relist_is_auction FROM inbox_messages WHERE player_uuid = ? ORDER BY created_at DESC";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, playerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(new InboxMessage(
							rs.getInt("id"),
							rs.getString("message_text"),
							rs.getString("item_snbt"),
							rs.getLong("currency_amount"),
							rs.getString("currency_group"),
							rs.getBoolean("is_claimed"),
							rs.getTimestamp("created_at")));
					// The relist fields are not in the constructor, so they are filled on the
					// object just added. Rows never marked keep the column defaults: price 0, no
					// currency, duration 0, not an auction.
					InboxMessage message = list.get(list.size() - 1);
					message.relistPrice = rs.getLong("relist_price");
					message.relistCurrency = rs.getString("relist_currency");
					message.relistDuration = rs.getInt("relist_duration");
					message.relistIsAuction = rs.getBoolean("relist_is_auction");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Pays out one message of this player into the warehouse. Returns SUCCESS, DATABASE_ERROR,
	 * MESSAGE_NOT_FOUND (also when the message belongs to someone else), ALREADY_CLAIMED or
	 * WAREHOUSE_FULL. The item is deposited first and the currency given next; the message is
	 * marked claimed last.
	 */
	public static String claimInboxMessage(int messageId, ServerPlayer player) {
		if (!isReady())
			return "DATABASE_ERROR";
		String query = "SELECT item_snbt, currency_amount, currency_group, is_claimed FROM inbox_messages WHERE id = ? AND player_uuid = ?";
		String itemSnbt = null;
		long currencyAmount = 0;
		String currencyGroup = null;
		boolean isClaimed = false;
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, messageId);
			ps.setString(2, player.getUUID().toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					itemSnbt = rs.getString("item_snbt");
					currencyAmount = rs.getLong("currency_amount");
					currencyGroup = rs.getString("currency_group");
					isClaimed = rs.getBoolean("is_claimed");
				} else {
					return "MESSAGE_NOT_FOUND";
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "DATABASE_ERROR";
		}

		// Checked after the row has been read and before anything is paid.
		if (isClaimed)
			return "ALREADY_CLAIMED";

		IWarehouseAPI whApi = RPGWarehouseMod.getAPI();

		// A message with no item, or one whose text cannot be parsed, pays only its currency.
		if (itemSnbt != null && !itemSnbt.isEmpty()) {
			ItemStack stack = snbtToItem(itemSnbt);
			if (!stack.isEmpty()) {
				// A result of -1 stops the claim before any currency is given or the message is
				// marked, so the player can retry once space is free.
				int res = whApi.depositItemToWarehouse(player, stack);
				if (res == -1)
					return "WAREHOUSE_FULL";
			}
		}

		// Currency is paid only when the amount is positive and a group is named; item-only
		// messages carry 0 and null.
		if (currencyAmount > 0 && currencyGroup != null) {
			whApi.giveCurrency(player.getUUID(), currencyGroup, currencyAmount);
		}

		// Filtered by ID alone, since the select above already tied the message to this player.
		String update = "UPDATE inbox_messages SET is_claimed = TRUE WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(update)) {
			ps.setInt(1, messageId);
			ps.executeUpdate();
			return "SUCCESS";
		} catch (SQLException e) {
			e.printStackTrace();
			return "DATABASE_ERROR";
		}
	}

	/**
	 * Deletes the player's claimed messages and returns how many went. Unclaimed ones stay.
	 * Returns 0 when the store is not ready or the delete fails.
	 */
	public static int clearClaimedInboxMessages(UUID playerUuid) {
		if (!isReady())
			return 0;
		String query = "DELETE FROM inbox_messages WHERE player_uuid = ? AND is_claimed = TRUE";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, playerUuid.toString());
			return ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Called right after addInboxMessage has returned the unsold part of listing or auction
	 * sourceId to playerUuid. Stores on that message, the player's newest one with an item, what
	 * relistFromInbox needs: the listing's price each or the auction's start price, the currency,
	 * the duration in whole hours (end_time minus start_time, rounded, since neither table keeps
	 * the hours) and the kind. Errors are only printed; the message then stays a plain return.
	 */
	private static void markInboxMessageRelistable(UUID playerUuid, String sourceId, boolean isAuction) {
		// Listings and auctions name their price columns differently, so both are selected as
		// price and read the same way below.
		String query = isAuction
				? "SELECT start_price AS price, currency_group, start_time, end_time FROM auctions WHERE id = ?"
				: "SELECT price_each AS price, currency_group, start_time, end_time FROM listings WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, sourceId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return;
				long price = rs.getLong("price");
				String currency = rs.getString("currency_group");
				long lengthMs = rs.getTimestamp("end_time").getTime() - rs.getTimestamp("start_time").getTime();
				// Example: a 24-hour listing spans 86,400,000 ms and gives 24; a span of 5,400,000
				// ms (1.5 hours) rounds to 2. A negative span gives 0.
				int durationHours = (int) Math.max(0L, Math.round(lengthMs / 3600000.0));

				// Inbox IDs come from AUTOINCREMENT and only grow, so MAX(id) is the newest
				// matching row for this player.
				String update = "UPDATE inbox_messages SET relist_price = ?, relist_currency = ?, relist_duration = ?, relist_is_auction = ? "
						+ "WHERE id = (SELECT MAX(id) FROM inbox_messages WHERE player_uuid = ? AND item_snbt IS NOT NULL)";
				try (PreparedStatement psUp = connection.prepareStatement(update)) {
					psUp.setLong(1, price);
					psUp.setString(2, currency);
					psUp.setInt(3, durationHours);
					psUp.setBoolean(4, isAuction);
					psUp.setString(5, playerUuid.toString());
					psUp.executeUpdate();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the item of the player's unclaimed relistable message back on sale: a listing at the
	 * message's price each, or an auction at its start price, in its currency for its duration,
	 * not anonymous, without auto refill or buyout price. The item goes into the first empty,
	 * unlocked slot of the player's unlocked warehouse tabs, in tab order. The listing cap and the
	 * fee ceil(hours × listingFeePerHour) apply as in the create handlers of AHPackets. All checks
	 * run before anything moves, so a refusal leaves the message claimable. Returns SUCCESS,
	 * DATABASE_ERROR, MESSAGE_NOT_FOUND, ALREADY_CLAIMED, NOT_RELISTABLE, WAREHOUSE_FULL,
	 * LISTING_CAP, INSUFFICIENT_FUNDS or SPEND_FAILED.
	 */
	public static String relistFromInbox(int messageId, ServerPlayer player) {
		if (!isReady())
			return "DATABASE_ERROR";
		UUID playerUuid = player.getUUID();
		String query = "SELECT item_snbt, is_claimed, relist_price, relist_currency, relist_duration, relist_is_auction FROM inbox_messages WHERE id = ? AND player_uuid = ?";
		String itemSnbt;
		boolean isClaimed;
		long relistPrice;
		String currency;
		int durationHours;
		boolean isAuction;
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, messageId);
			ps.setString(2, playerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return "MESSAGE_NOT_FOUND";
				itemSnbt = rs.getString("item_snbt");
				isClaimed = rs.getBoolean("is_claimed");
				relistPrice = rs.getLong("relist_price");
				currency = rs.getString("relist_currency");
				durationHours = rs.getInt("relist_duration");
				isAuction = rs.getBoolean("relist_is_auction");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "DATABASE_ERROR";
		}

		if (isClaimed)
			return "ALREADY_CLAIMED";
		// snbtToItem gives an empty stack for a null or unreadable snapshot. Messages never marked
		// keep relist_price 0 and a null currency, so they stop here too.
		ItemStack stack = snbtToItem(itemSnbt);
		if (stack.isEmpty() || relistPrice <= 0 || currency == null || currency.isEmpty())
			return "NOT_RELISTABLE";

		IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
		// The new slot is searched tab by tab from tab 0 over the player's unlocked tabs, each
		// with columns × rows slots. With 9 columns and 6 rows, 54 slots per tab are tried in
		// order, and the first one that is empty and not locked is taken.
		int unlockedTabs = DatabaseManager.getUnlockedTabs(playerUuid);
		int totalSlots = com.rpgwarehouse.storage.config.ModConfig.get().columns
				* com.rpgwarehouse.storage.config.ModConfig.get().rows;
		int tab = -1;
		int slot = -1;
		// The slot == -1 test ends the outer loop once the inner break has found a slot.
		for (int t = 0; t < unlockedTabs && slot == -1; t++) {
			for (int s = 0; s < totalSlots; s++) {
				if (whApi.getItemInSlot(playerUuid, t, s).isEmpty() && !whApi.isSlotLocked(playerUuid, t, s)) {
					tab = t;
					slot = s;
					break;
				}
			}
		}
		if (slot == -1)
			return "WAREHOUSE_FULL";

		int maxAHListings = com.rpgwarehouse.storage.config.ModConfig.get().maxAuctionHouseListings;
		// Listings and auctions count against one shared cap, so a player at the cap with any mix
		// of the two is refused.
		if (activeListingsCount(playerUuid) + activeAuctionsCount(playerUuid) >= maxAHListings)
			return "LISTING_CAP";

		// Example: with a fee of 0.3 per hour, a 5-hour relist costs 1.5, rounded up to 2; a
		// duration of 0 costs nothing.
		long listingFee = (long) Math.ceil(durationHours * com.rpgwarehouse.storage.config.ModConfig.get().listingFeePerHour);
		// The balance is checked first so the common shortfall gets its own code; spendCurrency
		// can still refuse, which gives SPEND_FAILED.
		if (whApi.countCurrency(playerUuid, currency) < listingFee)
			return "INSUFFICIENT_FUNDS";
		if (!whApi.spendCurrency(playerUuid, currency, listingFee))
			return "SPEND_FAILED";

		// The message is marked claimed before the item moves, and only if it is still
		// unclaimed, so one message can never be both relisted and claimed.
		String update = "UPDATE inbox_messages SET is_claimed = TRUE WHERE id = ? AND is_claimed = FALSE";
		try (PreparedStatement ps = connection.prepareStatement(update)) {
			ps.setInt(1, messageId);
			if (ps.executeUpdate() != 1) {
				whApi.giveCurrency(playerUuid, currency, listingFee);
				return "ALREADY_CLAIMED";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			whApi.giveCurrency(playerUuid, currency, listingFee);
			return "DATABASE_ERROR";
		}

		// The item goes into the slot found above and is locked under the new ID before the row is
		// written, so the warehouse cannot hand it out meanwhile.
		whApi.setItemInSlot(playerUuid, tab, slot, stack);
		// Same ID prefixes as the create handlers.
		String newId = generateUniqueId(isAuction ? "PA" : "PS");
		whApi.lockSlot(playerUuid, tab, slot, newId);
		// The relist is never anonymous. The auction gets no buyout price and the listing no auto
		// refill, and the whole stack count becomes the quantity.
		boolean created = isAuction
				? createAuction(newId, playerUuid, false, stack, stack.getCount(), relistPrice, 0, currency, durationHours, tab, slot)
				: createListing(newId, playerUuid, false, stack, stack.getCount(), relistPrice, currency, durationHours, tab, slot, false);
		if (!created) {
			// As the create handlers do on a database failure: the slot is unlocked and the fee
			// refunded. The item stays in the warehouse slot, where a claim would have put it.
			whApi.unlockSlot(playerUuid, tab, slot);
			whApi.giveCurrency(playerUuid, currency, listingFee);
			whApi.syncOpenMenusForPlayer(playerUuid);
			return "DATABASE_ERROR";
		}
		if (!isAuction) {
			// A new listing is matched against waiting buy orders, as the create handler does.
			matchListing(newId);
		}
		whApi.syncOpenMenusForPlayer(playerUuid);
		return "SUCCESS";
	}

	/**
	 * Ends every ACTIVE listing whose end time has passed: it is marked EXPIRED, its slot
	 * unlocked, and any unsold part sent back as a relistable inbox message and removed from the
	 * slot, with a toast if the seller is online. Every AH menu is refreshed at the end, even
	 * after a database error.
	 */
	public static void checkExpiredListings() {
		if (!isReady())
			return;
		String query = "SELECT id, seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index FROM listings WHERE status = 'ACTIVE' AND end_time <= ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			// Compared against the end times createListing stored with setTimestamp, so both sides
			// use the same timestamp form.
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			try (ResultSet rs = ps.executeQuery()) {
				IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
				while (rs.next()) {
					String id = rs.getString("id");
					UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
					String snbt = rs.getString("item_snbt");
					int qty = rs.getInt("quantity");
					int sold = rs.getInt("sold_quantity");
					int remaining = qty - sold;
					int tab = rs.getInt("tab_index");
					int slot = rs.getInt("slot_index");

					// The status changes before any goods move, so the matchers, which read only
					// ACTIVE rows, skip this listing from here on.
					updateListingStatus(id, "EXPIRED");
					// The slot is unlocked through the warehouse's DatabaseManager directly rather
					// than through the API object used by the cancel paths.
					DatabaseManager.unlockSlot(sellerUuid, tab, slot);

					// Example: quantity 12 with 12 sold leaves 0, so the seller only gets the note
					// that the listing was fully sold.
					if (remaining > 0) {
						ItemStack returnStack = snbtToItem(snbt);
						returnStack.setCount(remaining);
						addInboxMessage(sellerUuid,
								"Your listing " + id + " (" + returnStack.getHoverName().getString() + " x"
										+ remaining + ") expired. Claim it here.",
								returnStack, 0, null);
						markInboxMessageRelistable(sellerUuid, id, false);

						// The returned items are now in the inbox, so the same count comes out of
						// the warehouse slot; an empty slot is left alone.
						ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
						if (!currentWHItem.isEmpty()) {
							currentWHItem.shrink(remaining);
							DatabaseManager.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
						}

						if (com.welrolin.WelroLinMod.currentServer != null) {
							net.minecraft.server.level.ServerPlayer seller = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(sellerUuid);
							if (seller != null) {
								com.welrolin.network.AHPackets.sendToast(seller,
										net.minecraft.network.chat.Component.literal("§eListing Expired"),
										net.minecraft.network.chat.Component.translatable(
												"welrolin.toast.listing_expired_desc",
												returnStack.getHoverName()),
										returnStack);
							}
						}
					} else {
						addInboxMessage(sellerUuid, "Your listing " + id + " expired and was fully sold.",
								ItemStack.EMPTY, 0, null);
					}
					// Keeps the seller's open warehouse screen in step with the slot change, once
					// per expired listing.
					whApi.syncOpenMenusForPlayer(sellerUuid);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		AHPackets.refreshAllOpenAHMenus();
	}

	/**
	 * No isReady check of its own; every caller in this class has already checked. Errors are
	 * printed and the status stays as it was.
	 */
	private static void updateListingStatus(String id, String status) {
		String query = "UPDATE listings SET status = ? WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, status);
			ps.setString(2, id);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sells what is left of one ACTIVE listing to waiting orders. The best server BUY order at or
	 * above the ask, in the same currency and item, takes everything at the server's price, and
	 * the method returns. Otherwise player buy orders at or above the ask are filled from the
	 * highest price down, oldest first on equal prices, each at the midpoint of ask and bid.
	 * Payments and goods go through inbox messages, and the sold count is written once at the end.
	 */
	public static void matchListing(String listingId) {
		if (!isReady())
			return;
		try {
			String queryListing = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, price_each, currency_group, status, tab_index, slot_index FROM listings WHERE id = ? AND status = 'ACTIVE'";
			UUID sellerUuid;
			ItemStack sellStack;
			int totalQty;
			int soldQty;
			long priceEach;
			String currencyGroup;
			int tabIndex;
			int slotIndex;

			try (PreparedStatement ps = connection.prepareStatement(queryListing)) {
				ps.setString(1, listingId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						return;
					sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
					sellStack = snbtToItem(rs.getString("item_snbt"));
					totalQty = rs.getInt("quantity");
					soldQty = rs.getInt("sold_quantity");
					priceEach = rs.getLong("price_each");
					currencyGroup = rs.getString("currency_group");
					tabIndex = rs.getInt("tab_index");
					slotIndex = rs.getInt("slot_index");
				}
			}

			// Nothing left to sell; also covers a listing whose sold count has reached its
			// quantity but is still ACTIVE.
			int remainingSell = totalQty - soldQty;
			if (remainingSell <= 0)
				return;

			// Search for active server orders (server buy orders)
			String queryServer = "SELECT id, price, created_by_admin FROM server_orders WHERE item_id = ? AND type = 'BUY' AND price >= ? AND currency_group = ? AND status = 'ACTIVE' ORDER BY price DESC";
			// Matching is by registry ID, so any item of the same type matches whatever its other
			// data, and the highest server price is taken first.
			try (PreparedStatement psServer = connection.prepareStatement(queryServer)) {
				String registryId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(sellStack.getItem())
						.toString();
				psServer.setString(1, registryId);
				psServer.setLong(2, priceEach);
				psServer.setString(3, currencyGroup);
				try (ResultSet rsServer = psServer.executeQuery()) {
					if (rsServer.next()) {
						long serverPrice = rsServer.getLong("price");
						String serverId = rsServer.getString("id");

						// Example: 7 items left and a server price of 12 pay the seller 84 through
						// the inbox. The goods leave the slot below; nobody receives them.
						long payout = remainingSell * serverPrice;
						addInboxMessage(sellerUuid,
								"Sold " + sellStack.getHoverName().getString() + " x" + remainingSell
										+ " to Server Buy Order " + serverId + " for " + payout + " " + currencyGroup
										+ ".",
								ItemStack.EMPTY, payout, currencyGroup);

						if (com.welrolin.WelroLinMod.currentServer != null) {
							net.minecraft.server.level.ServerPlayer seller = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(sellerUuid);
							if (seller != null) {
								com.welrolin.network.AHPackets.sendToast(seller,
										net.minecraft.network.chat.Component.literal("§aListing Sold"),
										net.minecraft.network.chat.Component.translatable(
												"welrolin.toast.listing_sold_server_desc",
												sellStack.getHoverName(), remainingSell),
										sellStack);
							}
						}

						IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
						ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
						if (!currentWHItem.isEmpty()) {
							currentWHItem.shrink(remainingSell);
							DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
						}

						// A null buyer is stored as NULL and shows as "Server/NPC" in the audit
						// entry.
						recordTransaction(listingId, null, sellerUuid, sellStack, serverPrice, currencyGroup,
								remainingSell);
						// Passing totalQty records the listing as fully sold. With auto refill on
						// and spare stock, updateListingProgress can still keep it ACTIVE.
						// It unlocks the slot only once the listing is SOLD.
						updateListingProgress(listingId, totalQty);
						return;
					}
				}
			}

			// Search for active player buy orders (competitive player-to-player matching)
			String queryBuy = "SELECT id, buyer_uuid, quantity, filled_quantity, price_each FROM buy_orders WHERE item_id = ? AND currency_group = ? AND price_each >= ? AND status = 'ACTIVE' ORDER BY price_each DESC, created_at ASC";
			// Price first, highest bid first, then created_at so the older of two equal bids is
			// filled first.
			try (PreparedStatement psBuy = connection.prepareStatement(queryBuy)) {
				String registryId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(sellStack.getItem())
						.toString();
				psBuy.setString(1, registryId);
				psBuy.setString(2, currencyGroup);
				psBuy.setLong(3, priceEach);
				try (ResultSet rsBuy = psBuy.executeQuery()) {
					IWarehouseAPI whApi = RPGWarehouseMod.getAPI();

					// The row is advanced before remainingSell is tested, so once the listing is
					// used up one extra row may be read and ignored.
					while (rsBuy.next() && remainingSell > 0) {
						String buyOrderId = rsBuy.getString("id");
						UUID buyerUuid = UUID.fromString(rsBuy.getString("buyer_uuid"));
						int buyQty = rsBuy.getInt("quantity");
						int filledQty = rsBuy.getInt("filled_quantity");
						long buyPriceEach = rsBuy.getLong("price_each");

						int remainingBuy = buyQty - filledQty;
						int matchQty = Math.min(remainingSell, remainingBuy);

						// Settle at the midpoint of ask and bid
						long transactionPrice = (priceEach + buyPriceEach) / 2L;

						// The price is the midpoint (ask + bid) / 2, rounded down. Example: ask
						// 10, bid 15 gives 12; for 4 items the seller gets 48 and the buyer gets
						// back 4 × (15 − 12) = 12.
						long sellerPayout = matchQty * transactionPrice;
						long buyerRefund = matchQty * (buyPriceEach - transactionPrice);

						// Update seller warehouse matching slot stack
						ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
						if (!currentWHItem.isEmpty()) {
							currentWHItem.shrink(matchQty);
							DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
						}

						// Add payment directly to seller's inbox
						addInboxMessage(sellerUuid,
								"Sold " + sellStack.getHoverName().getString() + " x" + matchQty + " to player for "
										+ sellerPayout + " " + currencyGroup + ".",
								ItemStack.EMPTY, sellerPayout, currencyGroup);

						// Add items directly to buyer's inbox
						ItemStack deliveryStack = sellStack.copy();
						deliveryStack.setCount(matchQty);
						addInboxMessage(buyerUuid,
								"Buy order " + buyOrderId + " filled: Received " + sellStack.getHoverName().getString()
										+ " x" + matchQty + ".",
								deliveryStack, 0, null);

						// Send refund to buyer if transaction price was lower
						if (buyerRefund > 0) {
							addInboxMessage(buyerUuid,
									"Buy order " + buyOrderId + " matched at a lower price. Refunded " + buyerRefund
											+ " " + currencyGroup + ".",
									ItemStack.EMPTY, buyerRefund, currencyGroup);
						}

						if (com.welrolin.WelroLinMod.currentServer != null) {
							net.minecraft.server.level.ServerPlayer sellerPlayer = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(sellerUuid);
							if (sellerPlayer != null) {
								com.welrolin.network.AHPackets.sendToast(sellerPlayer,
										net.minecraft.network.chat.Component.literal("§aListing Sold"),
										net.minecraft.network.chat.Component.translatable(
												"welrolin.toast.listing_sold_desc",
												sellStack.getHoverName(), matchQty, sellerPayout, currencyGroup),
										sellStack);
							}
							net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(buyerUuid);
							if (buyerPlayer != null) {
								com.welrolin.network.AHPackets.sendToast(buyerPlayer,
										net.minecraft.network.chat.Component.literal("§aPurchased Item"),
										net.minecraft.network.chat.Component.translatable(
												"welrolin.toast.purchased_item_desc",
												sellStack.getHoverName(), matchQty),
										deliveryStack);
							}
						}

						// The order turns FILLED once filledQty + matchQty reaches its quantity;
						// otherwise it stays ACTIVE with the new count.
						updateBuyOrderProgress(buyOrderId, filledQty + matchQty, buyQty);
						recordTransaction(listingId, buyerUuid, sellerUuid, sellStack, transactionPrice,
								currencyGroup, matchQty);

						// Only the local counts change inside the loop; the listing row is written
						// once after it by updateListingProgress.
						soldQty += matchQty;
						remainingSell -= matchQty;
					}
				}
			}

			// Writes the final sold count, then lets updateListingProgress refill and decide
			// between SOLD and ACTIVE. It also runs when no order matched, with the count
			// unchanged.
			updateListingProgress(listingId, soldQty);
			RPGWarehouseMod.getAPI().syncOpenMenusForPlayer(sellerUuid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The buy-side counterpart of matchListing. The cheapest server SELL order at or below the bid
	 * fills the whole rest of the order at the server's price. Otherwise ACTIVE player listings at
	 * or below the bid are taken from the cheapest up, oldest first on equal prices, at the
	 * midpoint of ask and bid. The order's filled count and status are written once at the end.
	 */
	public static void matchBuyOrder(String buyOrderId) {
		if (!isReady())
			return;
		try {
			String queryBuy = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ? AND status = 'ACTIVE'";
			UUID buyerUuid;
			String itemId;
			int totalQty;
			int filledQty;
			long priceEach;
			String currencyGroup;

			try (PreparedStatement ps = connection.prepareStatement(queryBuy)) {
				ps.setString(1, buyOrderId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						return;
					buyerUuid = UUID.fromString(rs.getString("buyer_uuid"));
					itemId = rs.getString("item_id");
					totalQty = rs.getInt("quantity");
					filledQty = rs.getInt("filled_quantity");
					priceEach = rs.getLong("price_each");
					currencyGroup = rs.getString("currency_group");
				}
			}

			int remainingBuy = totalQty - filledQty;
			if (remainingBuy <= 0)
				return;

			// Search for active server sell orders
			String queryServer = "SELECT id, price, created_by_admin FROM server_orders WHERE item_id = ? AND type = 'SELL' AND price <= ? AND currency_group = ? AND status = 'ACTIVE' ORDER BY price ASC";
			// The server branch compares item IDs in SQL because buy orders and server orders both
			// store a plain registry ID.
			try (PreparedStatement psServer = connection.prepareStatement(queryServer)) {
				psServer.setString(1, itemId);
				psServer.setLong(2, priceEach);
				psServer.setString(3, currencyGroup);
				try (ResultSet rsServer = psServer.executeQuery()) {
					if (rsServer.next()) {
						long serverPrice = rsServer.getLong("price");
						String serverId = rsServer.getString("id");

						// Example: a bid of 20 each filled by a server price of 15 for 4 items
						// refunds 4 × (20 − 15) = 20.
						long refund = remainingBuy * (priceEach - serverPrice);
						// The delivered stack is the item type's default instance with the
						// remaining count; no item data comes from a listing here.
						Item item = BuiltInRegistries.ITEM
								.getValue(Identifier.parse(itemId));
						ItemStack stack = item.getDefaultInstance();
						stack.setCount(remainingBuy);

						addInboxMessage(buyerUuid,
								"Buy order " + buyOrderId + " filled: Bought " + stack.getHoverName().getString()
										+ " x" + remainingBuy + " from Server Sell Order " + serverId + ".",
								stack, 0, null);

						if (refund > 0) {
							addInboxMessage(buyerUuid,
									"Buy order " + buyOrderId + " matched at server ceiling. Refunded " + refund + " "
											+ currencyGroup + ".",
									ItemStack.EMPTY, refund, currencyGroup);
						}

						if (com.welrolin.WelroLinMod.currentServer != null) {
							net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(buyerUuid);
							if (buyerPlayer != null) {
								com.welrolin.network.AHPackets.sendToast(buyerPlayer,
										net.minecraft.network.chat.Component.literal("§aBuy Order Filled"),
										net.minecraft.network.chat.Component.translatable(
												"welrolin.toast.buy_order_filled_server_desc",
												stack.getHoverName(), remainingBuy),
										stack);
							}
						}

						// Both seller and listing are null because the server sells; the audit
						// entry names the seller "Server/NPC".
						recordTransaction(null, buyerUuid, null, stack, serverPrice, currencyGroup, remainingBuy);
						// Passing the total for both arguments marks the order FILLED.
						updateBuyOrderProgress(buyOrderId, totalQty, totalQty);
						return;
					}
				}
			}

			// Search for human player sell listings
			String querySellAll = "SELECT id, seller_uuid, item_snbt, quantity, sold_quantity, price_each, tab_index, slot_index FROM listings WHERE status = 'ACTIVE' AND currency_group = ? AND price_each <= ? ORDER BY price_each ASC, start_time ASC";
			// Listings store an item snapshot instead of an ID, so the query cannot filter by
			// item. Every ACTIVE listing in the currency at or below the bid is read and the wrong
			// items are skipped below.
			try (PreparedStatement psSell = connection.prepareStatement(querySellAll)) {
				psSell.setString(1, currencyGroup);
				psSell.setLong(2, priceEach);
				try (ResultSet rsSell = psSell.executeQuery()) {
					IWarehouseAPI whApi = RPGWarehouseMod.getAPI();

					while (rsSell.next() && remainingBuy > 0) {
						String listingId = rsSell.getString("id");
						UUID sellerUuid = UUID.fromString(rsSell.getString("seller_uuid"));
						String snbt = rsSell.getString("item_snbt");
						ItemStack sellStack = snbtToItem(snbt);
						String registryId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(sellStack.getItem())
								.toString();

						// Only the registry ID must match, so a listed item with extra data can
						// fill a plain buy order.
						if (!registryId.equals(itemId))
							continue;

						int sellQty = rsSell.getInt("quantity");
						int soldQty = rsSell.getInt("sold_quantity");
						long sellPriceEach = rsSell.getLong("price_each");
						int tabIndex = rsSell.getInt("tab_index");
						int slotIndex = rsSell.getInt("slot_index");

						int remainingSell = sellQty - soldQty;
						int matchQty = Math.min(remainingBuy, remainingSell);

						// Settle at the midpoint of ask and bid
						long transactionPrice = (sellPriceEach + priceEach) / 2L;

						// Same midpoint rule as matchListing with the sides swapped: ask 10 and
						// bid 15 settle at 12, and the buyer gets 3 back per item.
						long sellerPayout = matchQty * transactionPrice;
						long buyerRefund = matchQty * (priceEach - transactionPrice);

						// Deduct items from seller warehouse slot
						ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
						if (!currentWHItem.isEmpty()) {
							currentWHItem.shrink(matchQty);
							DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
							// Unlike matchListing, which syncs once at the end, each seller's
							// screen is synced as soon as their slot changes.
							whApi.syncOpenMenusForPlayer(sellerUuid);
						}

						// Credit seller messages inbox
						addInboxMessage(sellerUuid,
								"Sold " + sellStack.getHoverName().getString() + " x" + matchQty + " to player for "
										+ sellerPayout + " " + currencyGroup + ".",
								ItemStack.EMPTY, sellerPayout, currencyGroup);

						// Send matching item inbox directly to the Buyer
						ItemStack deliveryStack = sellStack.copy();
						deliveryStack.setCount(matchQty);
						addInboxMessage(buyerUuid,
								"Buy order " + buyOrderId + " filled: Received " + sellStack.getHoverName().getString()
										+ " x" + matchQty + ".",
								deliveryStack, 0, null);

						if (buyerRefund > 0) {
							addInboxMessage(buyerUuid,
									"Buy order " + buyOrderId + " matched at a lower price. Refunded " + buyerRefund
											+ " " + currencyGroup + ".",
									ItemStack.EMPTY, buyerRefund, currencyGroup);
						}

						if (com.welrolin.WelroLinMod.currentServer != null) {
							net.minecraft.server.level.ServerPlayer sellerPlayer = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(sellerUuid);
							if (sellerPlayer != null) {
								com.welrolin.network.AHPackets.sendToast(sellerPlayer,
										net.minecraft.network.chat.Component.literal("§aListing Sold"),
										net.minecraft.network.chat.Component.translatable(
												"welrolin.toast.listing_sold_desc",
												sellStack.getHoverName(), matchQty, sellerPayout, currencyGroup),
										sellStack);
							}
							net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(buyerUuid);
							if (buyerPlayer != null) {
								com.welrolin.network.AHPackets.sendToast(buyerPlayer,
										net.minecraft.network.chat.Component.literal("§aBuy Order Filled"),
										net.minecraft.network.chat.Component.translatable(
												"welrolin.toast.purchased_item_desc",
												sellStack.getHoverName(), matchQty),
										deliveryStack);
							}
						}

						// Each matched listing is written at once, so updateListingProgress can
						// refill it or mark it SOLD and unlock its slot.
						updateListingProgress(listingId, soldQty + matchQty);
						recordTransaction(listingId, buyerUuid, sellerUuid, sellStack, transactionPrice,
								currencyGroup, matchQty);

						filledQty += matchQty;
						remainingBuy -= matchQty;
					}
				}
			}

			// Writes the summed fill and sets FILLED or ACTIVE, also when no listing matched.
			updateBuyOrderProgress(buyOrderId, filledQty, totalQty);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the new sold count, lets tryRefillListing pull more stock into the slot (which lowers
	 * the count again), then re-reads the row. The listing becomes SOLD, with its slot unlocked,
	 * only if the sold count still reaches the quantity; otherwise it stays ACTIVE. Example:
	 * quantity 10 with 10 sold, and 6 matching items found elsewhere in the warehouse, leaves 4
	 * sold and the listing ACTIVE.
	 */
	private static void updateListingProgress(String listingId, int soldQty) {
		try {
			String updateQuery = "UPDATE listings SET sold_quantity = ? WHERE id = ?";
			try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
				ps.setInt(1, soldQty);
				ps.setString(2, listingId);
				ps.executeUpdate();
			}

			// Attempt to refill listing if there are stacks left in storage
			tryRefillListing(listingId);

			// Recompute quantities and check whether sold out or fully matched
			String checkQuery = "SELECT quantity, sold_quantity, seller_uuid, tab_index, slot_index FROM listings WHERE id = ?";
			// The refill may have changed sold_quantity, so the row is read again instead of
			// trusting the soldQty argument.
			int total = 0;
			int finalSold = 0;
			UUID sellerUuid = null;
			int tabIndex = 0;
			int slotIndex = 0;

			try (PreparedStatement ps = connection.prepareStatement(checkQuery)) {
				ps.setString(1, listingId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						total = rs.getInt("quantity");
						finalSold = rs.getInt("sold_quantity");
						sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
						tabIndex = rs.getInt("tab_index");
						slotIndex = rs.getInt("slot_index");
					}
				}
			}

			// The comparison is >= so any count at or past the quantity ends the listing.
			String status = finalSold >= total ? "SOLD" : "ACTIVE";
			String updateStatusQuery = "UPDATE listings SET status = ? WHERE id = ?";
			try (PreparedStatement ps = connection.prepareStatement(updateStatusQuery)) {
				ps.setString(1, status);
				ps.setString(2, listingId);
				ps.executeUpdate();
			}

			if (status.equals("SOLD")) {
				IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
				whApi.unlockSlot(sellerUuid, tabIndex, slotIndex);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the fill count and derives the status in one statement: FILLED once filledQty reaches
	 * totalQty, ACTIVE otherwise.
	 */
	private static void updateBuyOrderProgress(String buyOrderId, int filledQty, int totalQty) {
		String query = "UPDATE buy_orders SET filled_quantity = ?, status = ? WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, filledQty);
			ps.setString(2, filledQty >= totalQty ? "FILLED" : "ACTIVE");
			ps.setString(3, buyOrderId);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one trade row and a matching audit entry under the name "AHSystem". price is the
	 * price each; the audit text shows the total.
	 */
	private static void recordTransaction(String listingId, UUID buyerUuid, UUID sellerUuid,
			ItemStack stack, long price, String currencyGroup, int qty) {
		String query = "INSERT INTO transactions (listing_id, buyer_uuid, seller_uuid, item_snbt, price, currency_group, quantity_sold) VALUES (?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, listingId);
			ps.setString(2, buyerUuid == null ? null : buyerUuid.toString());
			ps.setString(3, sellerUuid == null ? null : sellerUuid.toString());
			ps.setString(4, itemToSnbt(stack));
			ps.setLong(5, price);
			ps.setString(6, currencyGroup);
			ps.setInt(7, qty);
			ps.executeUpdate();

			String buyerName = resolvePlayerName(buyerUuid);
			String sellerName = resolvePlayerName(sellerUuid);
			String itemName = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
			// Example: price 12 and qty 4 log "for 48"; a null listing ID logs as N/A.
			String logMsg = "Trade: " + buyerName + " bought " + qty + " x " + itemName + " from " + sellerName + " for " + (price * qty) + " " + currencyGroup + " (Listing ID: " + (listingId == null ? "N/A" : listingId) + ")";
			logAudit("AHSystem", logMsg);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates an ACTIVE server order under an AS-prefixed ID. The type is stored upper-cased
	 * because the matching queries compare it with 'BUY' and 'SELL'. Nothing stops two active
	 * orders for the same item and type.
	 */
	public static boolean addServerOrder(String itemId, String type, long price, String currencyGroup,
			String adminName) {
		if (!isReady())
			return false;
		String id = generateUniqueId("AS");
		String query = "INSERT INTO server_orders (id, item_id, type, price, currency_group, created_by_admin) VALUES (?, ?, ?, ?, ?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			ps.setString(2, itemId);
			ps.setString(3, type.toUpperCase());
			ps.setLong(4, price);
			ps.setString(5, currencyGroup);
			ps.setString(6, adminName);
			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Turns every server order for the item and type INACTIVE at once. It returns true when any
	 * row matched, including rows that were already INACTIVE, since SQLite counts matched rows as
	 * changed.
	 */
	public static boolean removeServerOrder(String itemId, String type) {
		if (!isReady())
			return false;
		String query = "UPDATE server_orders SET status = 'INACTIVE' WHERE item_id = ? AND type = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, itemId);
			ps.setString(2, type.toUpperCase());
			int affected = ps.executeUpdate();
			return affected > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	// SNBT conversions
	public static String itemToSnbt(ItemStack stack) {
		if (stack.isEmpty())
			return "";
		net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
		stack.save(tag);
		return tag.toString();
	}

	/**
	 * Copies the live database file into a backup folder under the process's working directory.
	 * Files.copy without options fails if the target file exists, so two backups with the same
	 * serverTime give false. Returns false as well when init never recorded a database file.
	 */
	public static boolean backupCompleteDatabase(String serverTime) {
		try {
			File backupFolder = new File("RPG Auction House Backups");
			if (!backupFolder.exists()) {
				backupFolder.mkdirs();
			}
			File backupFile = new File(backupFolder, "Player-AH-Backup-complete-" + serverTime + ".db");
			if (dbFile == null || !dbFile.exists())
				return false;
			// Copies the file while the connection stays open.
			java.nio.file.Files.copy(dbFile.toPath(), backupFile.toPath());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A parse failure is logged and gives ItemStack.EMPTY instead of an exception, so
	 * callers get that result for corrupt rows.
	 */
	public static ItemStack snbtToItem(String snbt) {
		if (snbt == null || snbt.isEmpty())
			return ItemStack.EMPTY;
		try {
			net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.TagParser.parseTag(snbt);
			return ItemStack.of(tag);
		} catch (Exception e) {
			System.err.println("[RPG Auction House] Failed to parse item SNBT: " + e.getMessage());
			return ItemStack.EMPTY;
		}
	}

	/**
	 * The file line is written before the readiness check, so an entry reaches the log file even
	 * when the database is down.
	 */
	public static void logAudit(String adminName, String action) {
		writeLogToFile(adminName, action);

		if (!isReady())
			return;
		String query = "INSERT INTO ah_audit_logs (admin_name, action) VALUES (?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, adminName);
			ps.setString(2, action);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pages start at 1: page 3 with pageSize 10 skips 20 rows and returns rows 21 to 30, newest
	 * first. Every line is labelled "Admin", whoever made the entry.
	 */
	public static List<String> getAuditLogs(int page, int pageSize) {
		List<String> logs = new ArrayList<>();
		if (!isReady())
			return logs;
		int offset = (page - 1) * pageSize;
		String query = "SELECT admin_name, action, timestamp FROM ah_audit_logs ORDER BY timestamp DESC LIMIT ? OFFSET ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setInt(1, pageSize);
			ps.setInt(2, offset);
			try (ResultSet rs = ps.executeQuery()) {
				// A new formatter per call, since SimpleDateFormat is not thread-safe and is not
				// shared.
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				while (rs.next()) {
					String admin = rs.getString("admin_name");
					String action = rs.getString("action");
					Timestamp ts = rs.getTimestamp("timestamp");
					logs.add(String.format("[%s] Admin %s: %s", sdf.format(new java.util.Date(ts.getTime())), admin, action));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return logs;
	}

	/**
	 * Matches entries whose action text contains the name anywhere, or whose name column equals
	 * it, both without regard to case. The name goes into LIKE unescaped, so an underscore in it
	 * matches any single character.
	 */
	public static List<String> getPlayerAuditLogs(String playerName, int page, int pageSize) {
		List<String> logs = new ArrayList<>();
		if (!isReady())
			return logs;
		int offset = (page - 1) * pageSize;
		// Search for the player name in admin_name or within the action text
		String query = "SELECT admin_name, action, timestamp FROM ah_audit_logs WHERE LOWER(action) LIKE ? OR LOWER(admin_name) = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, "%" + playerName.toLowerCase() + "%");
			ps.setString(2, playerName.toLowerCase());
			ps.setInt(3, pageSize);
			ps.setInt(4, offset);
			try (ResultSet rs = ps.executeQuery()) {
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				while (rs.next()) {
					String admin = rs.getString("admin_name");
					String action = rs.getString("action");
					Timestamp ts = rs.getTimestamp("timestamp");
					logs.add(String.format("[%s] Admin %s: %s", sdf.format(new java.util.Date(ts.getTime())), admin, action));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return logs;
	}

	/**
	 * Returns false without printing when the insert fails, which includes a repeated name. It
	 * does not reload the category cache, since a new category has no items yet.
	 */
	public static boolean createCategory(String name) {
		if (!isReady())
			return false;
		String query = "INSERT INTO categories (name) VALUES (?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, name);
			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Returns true only if a category of that exact name existed. The cache reload joins
	 * assignments to categories, so items of the deleted category fall back to the type rules in
	 * getItemCategory.
	 */
	public static boolean deleteCategory(String name) {
		if (!isReady())
			return false;
		String query = "DELETE FROM categories WHERE name = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, name);
			int affected = ps.executeUpdate();
			if (affected > 0) {
				// Reloaded only when something was deleted.
				reloadCategoryCache();
				return true;
			}
			return false;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Assigns an item ID to a category by name, creating the category if needed, and replaces any
	 * earlier assignment. Returns false when the category can be neither found nor created. The
	 * whole category cache is reloaded afterwards.
	 */
	public static boolean assignCategory(String itemId, String categoryName) {
		if (!isReady())
			return false;
		try {
			int categoryId = -1;
			String queryCat = "SELECT id FROM categories WHERE name = ?";
			try (PreparedStatement ps = connection.prepareStatement(queryCat)) {
				ps.setString(1, categoryName);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						categoryId = rs.getInt("id");
					}
				}
			}
			if (categoryId == -1) {
				// create it
				createCategory(categoryName);
				// The result of createCategory is not used; this second lookup alone decides
				// whether an ID was obtained.
				try (PreparedStatement ps = connection.prepareStatement(queryCat)) {
					ps.setString(1, categoryName);
					try (ResultSet rsRetry = ps.executeQuery()) {
						if (rsRetry.next()) {
							categoryId = rsRetry.getInt("id");
						}
					}
				}
			}
			if (categoryId == -1)
				return false;

			// One statement inserts the assignment or, if the item already has one, moves it to
			// the new category.
			String merge = "INSERT INTO category_assignments (item_id, category_id) VALUES (?, ?) ON CONFLICT(item_id) DO UPDATE SET category_id = excluded.category_id";
			try (PreparedStatement ps = connection.prepareStatement(merge)) {
				ps.setString(1, itemId);
				ps.setInt(2, categoryId);
				ps.executeUpdate();
			}
			reloadCategoryCache();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * All category names, sorted by name, including the seeded defaults.
	 */
	public static List<String> getCategories() {
		List<String> list = new ArrayList<>();
		if (!isReady())
			return list;
		String query = "SELECT name FROM categories ORDER BY name ASC";
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				list.add(rs.getString("name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Active server orders as ready-made text lines, one per order, in the database's own row
	 * order.
	 */
	public static List<String> getServerOrdersList() {
		List<String> list = new ArrayList<>();
		if (!isReady())
			return list;
		String query = "SELECT id, item_id, type, price, currency_group, created_by_admin FROM server_orders WHERE status = 'ACTIVE'";
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				list.add(String.format("ID: %s | Item: %s | Type: %s | Price: %d %s | Admin: %s",
						rs.getString("id"),
						rs.getString("item_id"),
						rs.getString("type"),
						rs.getLong("price"),
						rs.getString("currency_group"),
						rs.getString("created_by_admin")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The item IDs with at least one active server order, each once.
	 */
	public static List<String> getActiveServerOrderItems() {
		List<String> list = new ArrayList<>();
		if (!isReady())
			return list;
		String query = "SELECT DISTINCT item_id FROM server_orders WHERE status = 'ACTIVE'";
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				list.add(rs.getString("item_id"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sells items straight to one chosen order, from an inventory slot or an unlocked warehouse
	 * slot, at the order's own price. A server BUY order takes up to the held count or the
	 * requested count, whichever is lower; a player order is capped by its unfilled quantity as
	 * well. The seller is paid through the inbox and, for a player order, the buyer gets the items
	 * through the inbox and the order's progress is updated. Returns false, often with a chat
	 * message, when the slot is empty or locked, the order is gone or the item differs.
	 */
	public static boolean fulfillBuyOrder(ServerPlayer player, String orderId, boolean isServerOrder, int tabIndex,
			int slotIndex, boolean isFromInventory, int requestedQty) {
		if (!isReady())
			return false;
		IWarehouseAPI whApi = RPGWarehouseMod.getAPI();

		ItemStack stack;
		if (isFromInventory) {
			// With isFromInventory, slotIndex is an inventory slot and tabIndex is not used.
			stack = player.getInventory().getItem(slotIndex);
		} else {
			stack = whApi.getItemInSlot(player.getUUID(), tabIndex, slotIndex);
		}

		if (stack.isEmpty())
			return false;
		// A locked warehouse slot holds goods already listed or auctioned, so they cannot also be
		// sold here.
		if (!isFromInventory && whApi.isSlotLocked(player.getUUID(), tabIndex, slotIndex)) {
			return false;
		}

		String registryId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		long priceEach = 0;
		String currencyGroup = "";
		UUID buyerUuid = null;
		int qtyToFulfill = 0;

		if (isServerOrder) {
			String query = "SELECT item_id, price, currency_group FROM server_orders WHERE id = ? AND type = 'BUY' AND status = 'ACTIVE'";
			try (PreparedStatement ps = connection.prepareStatement(query)) {
				ps.setString(1, orderId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						String orderItemId = rs.getString("item_id");
						if (!orderItemId.equals(registryId)) {
							player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.item_mismatch_server"));
							return false;
						}
						priceEach = rs.getLong("price");
						currencyGroup = rs.getString("currency_group");
						// Server orders have no quantity of their own, so only the held stack and
						// the request limit the sale.
						qtyToFulfill = Math.min(stack.getCount(), requestedQty);
						if (qtyToFulfill <= 0) {
							return false;
						}
					} else {
						player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.server_order_inactive"));
						return false;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			String query = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group FROM buy_orders WHERE id = ? AND status = 'ACTIVE'";
			try (PreparedStatement ps = connection.prepareStatement(query)) {
				ps.setString(1, orderId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						String orderItemId = rs.getString("item_id");
						if (!orderItemId.equals(registryId)) {
							player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.item_mismatch_buy"));
							return false;
						}
						buyerUuid = UUID.fromString(rs.getString("buyer_uuid"));
						priceEach = rs.getLong("price_each");
						currencyGroup = rs.getString("currency_group");
						int quantity = rs.getInt("quantity");
						int filledQuantity = rs.getInt("filled_quantity");
						int remaining = quantity - filledQuantity;
						// Example: holding 20, requesting 10, with 6 left on the order sells 6.
						qtyToFulfill = Math.min(Math.min(stack.getCount(), remaining), requestedQty);
						if (qtyToFulfill <= 0) {
							player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.buy_order_filled_invalid"));
							return false;
						}
					} else {
						player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.buy_order_inactive"));
						return false;
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		// Example: 6 items at 12 each pay the seller 72.
		long sellerPayout = qtyToFulfill * priceEach;

		// Deduct items from the player's inventory or warehouse
		if (isFromInventory) {
			// The change is made on a copy and written back so the slot gets a fresh stack;
			// broadcastChanges then pushes the inventory change to the player's open menu.
			ItemStack copy = stack.copy();
			copy.shrink(qtyToFulfill);
			player.getInventory().setItem(slotIndex, copy.isEmpty() ? ItemStack.EMPTY : copy);
			player.containerMenu.broadcastChanges();
		} else {
			ItemStack copy = stack.copy();
			copy.shrink(qtyToFulfill);
			whApi.setItemInSlot(player.getUUID(), tabIndex, slotIndex, copy);
		}

		// Send payout to the seller's inbox
		addInboxMessage(player.getUUID(), "Sold " + stack.getHoverName().getString() + " x" + qtyToFulfill + " for "
				+ sellerPayout + " " + currencyGroup + ".", ItemStack.EMPTY, sellerPayout, currencyGroup);

		if (isServerOrder) {
			recordTransaction(null, null, player.getUUID(), stack, priceEach, currencyGroup, qtyToFulfill);
			player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.sold_server_success", qtyToFulfill, stack.getHoverName()));
			AHPackets.sendToast(player, net.minecraft.network.chat.Component.translatable("welrolin.toast.listing_sold_title"),
					net.minecraft.network.chat.Component.translatable("welrolin.toast.listing_sold_server_desc", stack.getHoverName(), qtyToFulfill), stack);
			player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.0f);
		} else {
			// Add item to the Buyer's inbox
			ItemStack deliveryStack = stack.copy();
			deliveryStack.setCount(qtyToFulfill);
			addInboxMessage(buyerUuid, "Buy order " + orderId + " filled: Received " + stack.getHoverName().getString()
					+ " x" + qtyToFulfill + ".", deliveryStack, 0, null);

			// Update buy order progress
			try {
				// Re-reads the order instead of reusing the values above, then adds this sale to
				// whatever is stored and marks it FILLED once the total is reached.
				String selectQuery = "SELECT quantity, filled_quantity FROM buy_orders WHERE id = ?";
				int total = 0;
				int filled = 0;
				try (PreparedStatement ps = connection.prepareStatement(selectQuery)) {
					ps.setString(1, orderId);
					try (ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							total = rs.getInt("quantity");
							filled = rs.getInt("filled_quantity");
						}
					}
				}
				int newFilled = filled + qtyToFulfill;
				String status = newFilled >= total ? "FILLED" : "ACTIVE";
				String updateQuery = "UPDATE buy_orders SET filled_quantity = ?, status = ? WHERE id = ?";
				try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
					ps.setInt(1, newFilled);
					ps.setString(2, status);
					ps.setString(3, orderId);
					ps.executeUpdate();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			recordTransaction(null, buyerUuid, player.getUUID(), stack, priceEach, currencyGroup, qtyToFulfill);

			player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.sold_player_success", qtyToFulfill, stack.getHoverName()));
			AHPackets.sendToast(player,
					net.minecraft.network.chat.Component.translatable("welrolin.toast.listing_sold_title"),
					net.minecraft.network.chat.Component.translatable("welrolin.toast.listing_sold_player_desc",
							stack.getHoverName(), qtyToFulfill),
					stack);
			player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.0f);

			// The buyer is told only if online; the items already wait in their inbox either way.
			if (com.welrolin.WelroLinMod.currentServer != null) {
				net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer
						.getPlayerList().getPlayer(buyerUuid);
				if (buyerPlayer != null) {
					com.welrolin.network.AHPackets.sendToast(buyerPlayer,
							net.minecraft.network.chat.Component.translatable("welrolin.toast.purchased_item_title"),
							net.minecraft.network.chat.Component.translatable(
									"welrolin.toast.purchased_item_desc",
									stack.getHoverName(), qtyToFulfill),
							deliveryStack);
					buyerPlayer.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(),
							SoundSource.PLAYERS, 1.0f, 1.0f);
				}
			}
		}

		return true;
	}

	/**
	 * The admin form of cancelListing: no owner check, the unsold part returned to the seller's
	 * inbox and removed from the slot. Unlike the player path, the returned message is not made
	 * relistable and no audit entry is written here. Returns false for an unknown or non-ACTIVE
	 * listing.
	 */
	public static boolean forceCancelListingAdmin(String id) {
		if (!isReady())
			return false;
		String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, status FROM listings WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					UUID seller = UUID.fromString(rs.getString("seller_uuid"));
					String status = rs.getString("status");
					if (status.equals("ACTIVE")) {
						int quantity = rs.getInt("quantity");
						int sold = rs.getInt("sold_quantity");
						int remaining = quantity - sold;
						int tab = rs.getInt("tab_index");
						int slot = rs.getInt("slot_index");
						String snbt = rs.getString("item_snbt");

						// Marked first so the matchers, which only read ACTIVE listings, stop
						// touching it.
						updateListingStatus(id, "CANCELLED");
						IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
						whApi.unlockSlot(seller, tab, slot);

						if (remaining > 0) {
							ItemStack stack = snbtToItem(snbt);
							stack.setCount(remaining);
							addInboxMessage(seller, "Admin cancelled listing " + id + ". Returned "
									+ stack.getHoverName().getString() + " x" + remaining + " to inbox.", stack, 0, null);

							ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
							if (!currentWHItem.isEmpty()) {
								currentWHItem.shrink(remaining);
								whApi.setItemInSlot(seller, tab, slot, currentWHItem);
							}
						}
						return true;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Pays the seller for everything still unsold at the listing's price each, as if the server
	 * bought it, and removes those goods from the slot. A listing with nothing left returns true
	 * without any change. Returns false for an unknown or non-ACTIVE listing.
	 */
	public static boolean forceCompleteListingAdmin(String id) {
		if (!isReady())
			return false;
		String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, price_each, currency_group, tab_index, slot_index, status FROM listings WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					UUID seller = UUID.fromString(rs.getString("seller_uuid"));
					String status = rs.getString("status");
					if (status.equals("ACTIVE")) {
						int quantity = rs.getInt("quantity");
						int sold = rs.getInt("sold_quantity");
						int remaining = quantity - sold;
						int tab = rs.getInt("tab_index");
						int slot = rs.getInt("slot_index");
						long priceEach = rs.getLong("price_each");
						String currencyGroup = rs.getString("currency_group");
						String snbt = rs.getString("item_snbt");

						if (remaining > 0) {
							// Writes quantity as sold through updateListingProgress, which runs
							// the refill step and the status check before the slot is adjusted
							// here.
							// It unlocks the slot only once the listing is SOLD.
							updateListingProgress(id, quantity);
							IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
							ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
							if (!currentWHItem.isEmpty()) {
								currentWHItem.shrink(remaining);
								whApi.setItemInSlot(seller, tab, slot, currentWHItem);
							}

							// Example: 5 left at 20 each pays 100; the transaction row records 20
							// each with no buyer.
							long payout = remaining * priceEach;
							ItemStack stack = snbtToItem(snbt);
							addInboxMessage(seller, "Admin force-completed listing " + id + ". Sold remaining "
									+ stack.getHoverName().getString() + " x" + remaining + " to Server for " + payout
									+ " " + currencyGroup + ".", ItemStack.EMPTY, payout, currencyGroup);
							recordTransaction(id, null, seller, stack, priceEach, currencyGroup, remaining);
						}
						return true;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only an ACTIVE listing is changed; true when the row was updated.
	 */
	public static boolean changeListingPriceAdmin(String id, long newPriceEach) {
		if (!isReady())
			return false;
		String query = "UPDATE listings SET price_each = ? WHERE id = ? AND status = 'ACTIVE'";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setLong(1, newPriceEach);
			ps.setString(2, id);
			int affected = ps.executeUpdate();
			return affected > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the seller whatever the listing's status, or null when the ID is unknown or the
	 * query fails.
	 */
	public static UUID getListingSellerAdmin(String id) {
		if (!isReady())
			return null;
		String query = "SELECT seller_uuid FROM listings WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return UUID.fromString(rs.getString("seller_uuid"));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the player's listings, buy orders and inbox messages, in every status, to a
	 * pretty-printed JSON file in the backup folder. Auctions, auto refill and the relist columns
	 * are not part of the file. Timestamps are written with Timestamp.toString, the form
	 * Timestamp.valueOf reads back in importPlayerAH. Any error, including a file write failure,
	 * gives false.
	 */
	public static boolean backupPlayerAH(UUID playerUuid, String playerName, String serverTime) {
		try {
			File backupFolder = new File("RPG Auction House Backups");
			if (!backupFolder.exists()) {
				backupFolder.mkdirs();
			}
			// The file name is built from the player name, the UUID and serverTime, so the same
			// player and time overwrite the earlier file.
			File backupFile = new File(backupFolder,
					playerName + "-" + playerUuid.toString() + "-Player-AH-Backup-" + serverTime + ".json");

			com.google.gson.JsonObject backupJson = new com.google.gson.JsonObject();
			backupJson.addProperty("uuid", playerUuid.toString());
			backupJson.addProperty("name", playerName);
			backupJson.addProperty("backup_time", serverTime);

			// 1. Listings
			com.google.gson.JsonArray listingsArray = new com.google.gson.JsonArray();
			String queryListings = "SELECT id, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index FROM listings WHERE seller_uuid = ?";
			try (PreparedStatement ps = connection.prepareStatement(queryListings)) {
				ps.setString(1, playerUuid.toString());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
						obj.addProperty("id", rs.getString("id"));
						obj.addProperty("anonymous", rs.getBoolean("anonymous"));
						obj.addProperty("item_snbt", rs.getString("item_snbt"));
						obj.addProperty("quantity", rs.getInt("quantity"));
						obj.addProperty("sold_quantity", rs.getInt("sold_quantity"));
						obj.addProperty("price_each", rs.getLong("price_each"));
						obj.addProperty("currency_group", rs.getString("currency_group"));
						obj.addProperty("start_time", rs.getTimestamp("start_time").toString());
						obj.addProperty("end_time", rs.getTimestamp("end_time").toString());
						obj.addProperty("status", rs.getString("status"));
						obj.addProperty("tab_index", rs.getInt("tab_index"));
						obj.addProperty("slot_index", rs.getInt("slot_index"));
						listingsArray.add(obj);
					}
				}
			}
			backupJson.add("listings", listingsArray);

			// 2. Buy Orders
			com.google.gson.JsonArray buyOrdersArray = new com.google.gson.JsonArray();
			String queryBuy = "SELECT id, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE buyer_uuid = ?";
			try (PreparedStatement ps = connection.prepareStatement(queryBuy)) {
				ps.setString(1, playerUuid.toString());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
						obj.addProperty("id", rs.getString("id"));
						obj.addProperty("item_id", rs.getString("item_id"));
						obj.addProperty("quantity", rs.getInt("quantity"));
						obj.addProperty("filled_quantity", rs.getInt("filled_quantity"));
						obj.addProperty("price_each", rs.getLong("price_each"));
						obj.addProperty("currency_group", rs.getString("currency_group"));
						obj.addProperty("created_at", rs.getTimestamp("created_at").toString());
						obj.addProperty("status", rs.getString("status"));
						buyOrdersArray.add(obj);
					}
				}
			}
			backupJson.add("buy_orders", buyOrdersArray);

			// 3. Inbox Messages
			com.google.gson.JsonArray inboxArray = new com.google.gson.JsonArray();
			String queryInbox = "SELECT message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at FROM inbox_messages WHERE player_uuid = ?";
			try (PreparedStatement ps = connection.prepareStatement(queryInbox)) {
				ps.setString(1, playerUuid.toString());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
						obj.addProperty("message_text", rs.getString("message_text"));
						obj.addProperty("item_snbt", rs.getString("item_snbt"));
						obj.addProperty("currency_amount", rs.getLong("currency_amount"));
						obj.addProperty("currency_group", rs.getString("currency_group"));
						obj.addProperty("is_claimed", rs.getBoolean("is_claimed"));
						obj.addProperty("created_at", rs.getTimestamp("created_at").toString());
						inboxArray.add(obj);
					}
				}
			}
			backupJson.add("inbox_messages", inboxArray);

			try (java.io.FileWriter writer = new java.io.FileWriter(backupFile)) {
				// serializeNulls keeps a NULL item or currency as a JSON null, which
				// importPlayerAH checks with isJsonNull before reading it.
				com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder().setPrettyPrinting().serializeNulls();
				builder.create().toJson(backupJson, writer);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Replaces the player's listings, buy orders and inbox messages with those in a backup file.
	 * Every row is stored under expectedUuid whatever the file says, so with force a file made for
	 * another UUID is restored onto this player. Returns SUCCESS, UUID_MISMATCH, or a message
	 * describing the failure.
	 */
	public static String importPlayerAH(UUID expectedUuid, java.io.File backupFile, boolean force) {
		if (!backupFile.exists())
			return "File does not exist.";
		try {
			// Decoded with the platform's default charset.
			String content = new String(java.nio.file.Files.readAllBytes(backupFile.toPath()));
			com.google.gson.JsonObject obj = new com.google.gson.Gson().fromJson(content, com.google.gson.JsonObject.class);
			if (obj == null || !obj.has("uuid"))
				return "Invalid backup JSON structure.";

			UUID fileUuid = UUID.fromString(obj.get("uuid").getAsString());
			// Without force, the file's UUID must match the expected player, or nothing is
			// changed.
			if (!force && !fileUuid.equals(expectedUuid)) {
				return "UUID_MISMATCH";
			}

			// Use a database transaction to prevent partial restores on failure
			connection.setAutoCommit(false);
			try {
				// Delete existing entries for player
				try (PreparedStatement ps = connection.prepareStatement("DELETE FROM listings WHERE seller_uuid = ?")) {
					ps.setString(1, expectedUuid.toString());
					ps.executeUpdate();
				}
				try (PreparedStatement ps = connection.prepareStatement("DELETE FROM buy_orders WHERE buyer_uuid = ?")) {
					ps.setString(1, expectedUuid.toString());
					ps.executeUpdate();
				}
				try (PreparedStatement ps = connection.prepareStatement("DELETE FROM inbox_messages WHERE player_uuid = ?")) {
					ps.setString(1, expectedUuid.toString());
					ps.executeUpdate();
				}

				// Import Listings
				if (obj.has("listings")) {
					com.google.gson.JsonArray arr = obj.getAsJsonArray("listings");
					// auto_refill is not in the insert, so restored listings get its default of
					// FALSE.
					String insert = "INSERT INTO listings (id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					try (PreparedStatement ps = connection.prepareStatement(insert)) {
						for (int i = 0; i < arr.size(); i++) {
							com.google.gson.JsonObject itemObj = arr.get(i).getAsJsonObject();
							ps.setString(1, itemObj.get("id").getAsString());
							ps.setString(2, expectedUuid.toString());
							ps.setBoolean(3, itemObj.get("anonymous").getAsBoolean());
							ps.setString(4, itemObj.get("item_snbt").isJsonNull() ? null : itemObj.get("item_snbt").getAsString());
							ps.setInt(5, itemObj.get("quantity").getAsInt());
							ps.setInt(6, itemObj.get("sold_quantity").getAsInt());
							ps.setLong(7, itemObj.get("price_each").getAsLong());
							ps.setString(8, itemObj.get("currency_group").getAsString());
							ps.setTimestamp(9, Timestamp.valueOf(itemObj.get("start_time").getAsString()));
							ps.setTimestamp(10, Timestamp.valueOf(itemObj.get("end_time").getAsString()));
							ps.setString(11, itemObj.get("status").getAsString());
							ps.setInt(12, itemObj.get("tab_index").getAsInt());
							ps.setInt(13, itemObj.get("slot_index").getAsInt());
							ps.addBatch();
						}
						ps.executeBatch();
					}
				}

				// Import Buy Orders
				if (obj.has("buy_orders")) {
					com.google.gson.JsonArray arr = obj.getAsJsonArray("buy_orders");
					String insert = "INSERT INTO buy_orders (id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
					try (PreparedStatement ps = connection.prepareStatement(insert)) {
						for (int i = 0; i < arr.size(); i++) {
							com.google.gson.JsonObject itemObj = arr.get(i).getAsJsonObject();
							ps.setString(1, itemObj.get("id").getAsString());
							ps.setString(2, expectedUuid.toString());
							ps.setString(3, itemObj.get("item_id").getAsString());
							ps.setInt(4, itemObj.get("quantity").getAsInt());
							ps.setInt(5, itemObj.get("filled_quantity").getAsInt());
							ps.setLong(6, itemObj.get("price_each").getAsLong());
							ps.setString(7, itemObj.get("currency_group").getAsString());
							ps.setTimestamp(8, Timestamp.valueOf(itemObj.get("created_at").getAsString()));
							ps.setString(9, itemObj.get("status").getAsString());
							ps.addBatch();
						}
						ps.executeBatch();
					}
				}

				// Import Inbox Messages
				if (obj.has("inbox_messages")) {
					com.google.gson.JsonArray arr = obj.getAsJsonArray("inbox_messages");
					// No ID is given, so restored messages get new ones and their relist columns
					// start at the defaults.
					String insert = "INSERT INTO inbox_messages (player_uuid, message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
					try (PreparedStatement ps = connection.prepareStatement(insert)) {
						for (int i = 0; i < arr.size(); i++) {
							com.google.gson.JsonObject itemObj = arr.get(i).getAsJsonObject();
							ps.setString(1, expectedUuid.toString());
							ps.setString(2, itemObj.get("message_text").getAsString());
							ps.setString(3, itemObj.get("item_snbt").isJsonNull() ? null : itemObj.get("item_snbt").getAsString());
							ps.setLong(4, itemObj.get("currency_amount").getAsLong());
							ps.setString(5, itemObj.get("currency_group").isJsonNull() ? null : itemObj.get("currency_group").getAsString());
							ps.setBoolean(6, itemObj.get("is_claimed").getAsBoolean());
							ps.setTimestamp(7, Timestamp.valueOf(itemObj.get("created_at").getAsString()));
							ps.addBatch();
						}
						ps.executeBatch();
					}
				}
				connection.commit();
			} catch (Exception e) {
				// The rollback runs before the exception goes to the outer catch, which turns it
				// into the returned message.
				connection.rollback();
				throw e;
			} finally {
				// Restores the normal per-statement commit even when the import failed, so later
				// calls are not left inside an open transaction.
				connection.setAutoCommit(true);
			}

			return "SUCCESS";
		} catch (Exception e) {
			e.printStackTrace();
			return "Error reading/applying backup: " + e.getMessage();
		}
	}

	/**
	 * One row for the market view. Besides seller listings it also carries buy orders and server
	 * orders (see isBuyOrder and isServerOrder); for a buy order sellerUuid holds the buyer and
	 * soldQuantity the filled count.
	 */
	public static class Listing {
		public final String id;
		public final UUID sellerUuid;
		public final boolean anonymous;
		public final String itemSnbt;
		public final int quantity;
		public final int soldQuantity;
		public final long priceEach;
		public final String currencyGroup;
		public final Timestamp startTime;
		public final Timestamp endTime;
		public final String status;
		public final int tabIndex;
		public final int slotIndex;
		/**
		 * Set after construction by getActiveListings; the constructor leaves both false.
		 */
		public boolean isBuyOrder = false;
		public boolean isServerOrder = false;
		public final boolean autoRefill;
		/**
		 * Starts as "Player"; nothing in this class changes it.
		 */
		public String sellerName = "Player";

		public Listing(String id, UUID sellerUuid, boolean anonymous, String itemSnbt,
				int quantity, int soldQuantity, long priceEach, String currencyGroup,
				Timestamp startTime, Timestamp endTime, String status, int tabIndex, int slotIndex, boolean autoRefill) {
			this.id = id;
			this.sellerUuid = sellerUuid;
			this.anonymous = anonymous;
			this.itemSnbt = itemSnbt;
			this.quantity = quantity;
			this.soldQuantity = soldQuantity;
			this.priceEach = priceEach;
			this.currencyGroup = currencyGroup;
			this.startTime = startTime;
			this.endTime = endTime;
			this.status = status;
			this.tabIndex = tabIndex;
			this.slotIndex = slotIndex;
			this.autoRefill = autoRefill;
		}

		/**
		 * The snapshot's own count is replaced by what is still for sale: quantity 10 with 4 sold
		 * gives a stack of 6.
		 */
		public ItemStack getItemStack() {
			ItemStack stack = AHDatabaseManager.snbtToItem(itemSnbt);
			stack.setCount(quantity - soldQuantity);
			return stack;
		}
	}

	/**
	 * A snapshot of one buy_orders row, as read by getPlayerActiveBuyOrders.
	 */
	public static class BuyOrder {
		public final String id;
		public final UUID buyerUuid;
		public final String itemId;
		public final int quantity;
		public final int filledQuantity;
		public final long priceEach;
		public final String currencyGroup;
		public final Timestamp createdAt;
		public final String status;

		public BuyOrder(String id, UUID buyerUuid, String itemId, int quantity,
				int filledQuantity, long priceEach, String currencyGroup, Timestamp createdAt, String status) {
			this.id = id;
			this.buyerUuid = buyerUuid;
			this.itemId = itemId;
			this.quantity = quantity;
			this.filledQuantity = filledQuantity;
			this.priceEach = priceEach;
			this.currencyGroup = currencyGroup;
			this.createdAt = createdAt;
			this.status = status;
		}
	}

	/**
	 * A snapshot of one inbox row. The relist fields come from the columns added later and are
	 * filled after construction by getInboxMessages.
	 */
	public static class InboxMessage {
		public final int id;
		public final String messageText;
		public final String itemSnbt;
		public final long currencyAmount;
		public final String currencyGroup;
		public final boolean isClaimed;
		public final Timestamp createdAt;
		// Set only on a message that returns an unsold listing or auction: its price each (or start
		// price), currency, duration in hours and kind. relistPrice 0 means it cannot be relisted.
		public long relistPrice = 0;
		public String relistCurrency;
		public int relistDuration = 0;
		public boolean relistIsAuction = false;

		public InboxMessage(int id, String messageText, String itemSnbt, long currencyAmount,
				String currencyGroup, boolean isClaimed, Timestamp createdAt) {
			this.id = id;
			this.messageText = messageText;
			this.itemSnbt = itemSnbt;
			this.currencyAmount = currencyAmount;
			this.currencyGroup = currencyGroup;
			this.isClaimed = isClaimed;
			this.createdAt = createdAt;
		}
	}

	/**
	 * Averages the unit price of each item per currency: completed trades count price × quantity,
	 * and active auctions with a bidder count their whole current bid over their quantity.
	 * Example: trades of 10 at 5 and 2 at 8 give (50 + 16) / 12 = 5.5; an auction of 3 at a bid of
	 * 30 would add 30 and 3 to those sums. The result maps item ID to currency to average.
	 */
	public static Map<String, Map<String, Double>> getAveragePrices() {
		Map<String, Map<String, Double>> map = new HashMap<>();
		if (!isReady())
			return map;

		// A local mutable holder for the running cost and count of one item and currency.
		final class PriceStats {
			double totalCost = 0;
			long totalQty = 0;
		}

		// Items are grouped by registry ID, so copies of one item type with different data share
		// an average.
		Map<String, Map<String, PriceStats>> statsMap = new HashMap<>();

		// 1. Compile stats from completed listings/orders
		String query = "SELECT item_snbt, price, currency_group, quantity_sold FROM transactions";
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				String snbt = rs.getString("item_snbt");
				if (snbt == null || snbt.isEmpty())
					continue;
				ItemStack stack = snbtToItem(snbt);
				if (stack.isEmpty())
					continue;

				String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
				long price = rs.getLong("price");
				String currency = rs.getString("currency_group");
				int qty = rs.getInt("quantity_sold");

				// Rows with no quantity are skipped so they cannot distort the average.
				if (qty > 0) {
					statsMap.computeIfAbsent(itemId, k -> new HashMap<>()).computeIfAbsent(currency,
							k -> new PriceStats());
					PriceStats stats = statsMap.get(itemId).get(currency);
					// The cast to double keeps price × qty from overflowing long for large trades.
					stats.totalCost += ((double) price * qty);
					stats.totalQty += qty;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 2. Compile stats from active auction bids
		String queryAuctions = "SELECT item_snbt, current_bid, currency_group, quantity FROM auctions WHERE status = 'ACTIVE' AND current_bidder_uuid IS NOT NULL";
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(queryAuctions)) {
			while (rs.next()) {
				String snbt = rs.getString("item_snbt");
				if (snbt == null || snbt.isEmpty())
					continue;
				ItemStack stack = snbtToItem(snbt);
				if (stack.isEmpty())
					continue;

				String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
				long currentBid = rs.getLong("current_bid");
				String currency = rs.getString("currency_group");
				int qty = rs.getInt("quantity");

				if (qty > 0 && currentBid > 0) {
					statsMap.computeIfAbsent(itemId, k -> new HashMap<>()).computeIfAbsent(currency,
							k -> new PriceStats());
					PriceStats stats = statsMap.get(itemId).get(currency);
					// Auction bids cover the whole quantity, so the bid is added as is rather than
					// multiplied.
					stats.totalCost += currentBid;
					stats.totalQty += qty;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 3. Compile final averages
		for (Map.Entry<String, Map<String, PriceStats>> entry : statsMap.entrySet()) {
			// An inner map is only created for an item with at least one counted row, so every
			// item present has at least one currency average.
			String itemId = entry.getKey();
			Map<String, Double> innerMap = new HashMap<>();
			for (Map.Entry<String, PriceStats> innerEntry : entry.getValue().entrySet()) {
				PriceStats stats = innerEntry.getValue();
				if (stats.totalQty > 0) {
					innerMap.put(innerEntry.getKey(), stats.totalCost / stats.totalQty);
				}
			}
			map.put(itemId, innerMap);
		}
		return map;
	}

	/**
	 * Starts with current_bid 0 and no bidder; placeBid requires at least start_price for the
	 * first bid. Duration uses the same long arithmetic as createListing.
	 * buyoutPrice is stored in buyout_price; 0 means the auction cannot be bought out.
	 */
	public static boolean createAuction(String id, UUID sellerUuid, boolean anonymous,
			ItemStack stack, int quantity, long startPrice, long buyoutPrice, String currencyGroup, int durationHours, int tabIndex, int slotIndex) {
		if (!isReady())
			return false;
		Timestamp startTime = new Timestamp(System.currentTimeMillis());
		Timestamp endTime = new Timestamp(System.currentTimeMillis() + durationHours * 3600L * 1000L);
		String query = "INSERT INTO auctions (id, seller_uuid, anonymous, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index, buyout_price) VALUES (?, ?, ?, ?, ?, ?, ?, 0, NULL, ?, ?, 'ACTIVE', ?, ?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, id);
			ps.setString(2, sellerUuid.toString());
			ps.setBoolean(3, anonymous);
			ps.setString(4, itemToSnbt(stack));
			ps.setInt(5, quantity);
			ps.setLong(6, startPrice);
			ps.setString(7, currencyGroup);
			ps.setTimestamp(8, startTime);
			ps.setTimestamp(9, endTime);
			ps.setInt(10, tabIndex);
			ps.setInt(11, slotIndex);
			ps.setLong(12, buyoutPrice);
			ps.executeUpdate();

			String sellerName = resolvePlayerName(sellerUuid);
			String itemName = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
			String action = String.format("Auction Created: %s auctioned %d x %s with starting price %d %s (ID: %s)", sellerName, quantity, itemName, startPrice, currencyGroup, id);
			logAudit(sellerName, action);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * All ACTIVE auctions with their buyout price, filtered by category as in getActiveListings.
	 * The price sort uses the current bid once there is one, else the start price; "time" sorts by
	 * end time and other values by start time. Without sortBy the list is newest first.
	 */
	public static List<AuctionListing> getActiveAuctions(String search, String category, String sortBy, boolean ascending) {
		List<AuctionListing> list = new ArrayList<>();
		if (!isReady())
			return list;
		StringBuilder sb = new StringBuilder(
				"SELECT id, seller_uuid, anonymous, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index, buyout_price FROM auctions WHERE status = 'ACTIVE'");
		try (PreparedStatement ps = connection.prepareStatement(sb.toString());
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String bidderStr = rs.getString("current_bidder_uuid");
				UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
				AuctionListing al = new AuctionListing(rs.getString("id"),
						UUID.fromString(rs.getString("seller_uuid")),
						rs.getBoolean("anonymous"),
						rs.getString("item_snbt"),
						rs.getInt("quantity"),
						rs.getLong("start_price"),
						rs.getString("currency_group"),
						rs.getLong("current_bid"),
						bidder,
						rs.getTimestamp("start_time"),
						rs.getTimestamp("end_time"),
						rs.getString("status"),
						rs.getInt("tab_index"),
						rs.getInt("slot_index"));
				// The buyout price is not a constructor argument, so it is set on the object after
				// it is built.
				al.buyoutPrice = rs.getLong("buyout_price");
				if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
					String itemCategory = getItemCategory(al.getItemStack());
					if (!itemCategory.equalsIgnoreCase(category)) {
						continue;
					}
				}
				list.add(al);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (sortBy != null && !sortBy.isEmpty()) {
			if (sortBy.equalsIgnoreCase("price")) {
				// Example: auction A starts at 50 with no bids and auction B has a bid of 60 on a
				// start of 20; ascending puts A (50) before B (60).
				list.sort((a, b) -> {
					long priceA = a.currentBid > 0 ? a.currentBid : a.startPrice;
					long priceB = b.currentBid > 0 ? b.currentBid : b.startPrice;
					return ascending ? Long.compare(priceA, priceB) : Long.compare(priceB, priceA);
				});
			} else if (sortBy.equalsIgnoreCase("time")) {
				list.sort((a, b) -> ascending ? a.endTime.compareTo(b.endTime) : b.endTime.compareTo(a.endTime));
			} else {
				list.sort((a, b) -> ascending ? a.startTime.compareTo(b.startTime) : b.startTime.compareTo(a.startTime));
			}
		} else {
			list.sort((a, b) -> b.startTime.compareTo(a.startTime));
		}
		return list;
	}

	/**
	 * The seller's ACTIVE auctions, newest first, each with its buyout price.
	 */
	public static List<AuctionListing> getPlayerAuctions(UUID sellerUuid) {
		List<AuctionListing> list = new ArrayList<>();
		if (!isReady())
			return list;
		String query = "SELECT id, seller_uuid, anonymous, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index, buyout_price FROM auctions WHERE seller_uuid = ? AND status = 'ACTIVE' ORDER BY start_time DESC";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, sellerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String bidderStr = rs.getString("current_bidder_uuid");
					UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
					list.add(new AuctionListing(rs.getString("id"),
							UUID.fromString(rs.getString("seller_uuid")),
							rs.getBoolean("anonymous"),
							rs.getString("item_snbt"),
							rs.getInt("quantity"),
							rs.getLong("start_price"),
							rs.getString("currency_group"),
							rs.getLong("current_bid"),
							bidder,
							rs.getTimestamp("start_time"),
							rs.getTimestamp("end_time"),
							rs.getString("status"),
							rs.getInt("tab_index"),
							rs.getInt("slot_index")));
					list.get(list.size() - 1).buyoutPrice = rs.getLong("buyout_price");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * ACTIVE auctions this player has ever bid on, ending soonest first. The join goes through the
	 * bid history, so auctions where they were outbid still appear; DISTINCT lists an auction once
	 * however many bids they made.
	 */
	public static List<AuctionListing> getPlayerActiveBids(UUID bidderUuid) {
		List<AuctionListing> list = new ArrayList<>();
		if (!isReady())
			return list;
		String query = "SELECT DISTINCT a.id, a.seller_uuid, a.anonymous, a.item_snbt, a.quantity, a.start_price, a.currency_group, a.current_bid, a.current_bidder_uuid, a.start_time, a.end_time, a.status, a.tab_index, a.slot_index, a.buyout_price FROM auctions a JOIN auction_bids b ON a.id = b.auction_id WHERE b.bidder_uuid = ? AND a.status = 'ACTIVE' ORDER BY a.end_time ASC";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, bidderUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String bidderStr = rs.getString("current_bidder_uuid");
					UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
					list.add(new AuctionListing(rs.getString("id"),
							UUID.fromString(rs.getString("seller_uuid")),
							rs.getBoolean("anonymous"),
							rs.getString("item_snbt"),
							rs.getInt("quantity"),
							rs.getLong("start_price"),
							rs.getString("currency_group"),
							rs.getLong("current_bid"),
							bidder,
							rs.getTimestamp("start_time"),
							rs.getTimestamp("end_time"),
							rs.getString("status"),
							rs.getInt("tab_index"),
							rs.getInt("slot_index")));
					list.get(list.size() - 1).buyoutPrice = rs.getLong("buyout_price");
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Places a bid and takes the money at once. Codes in order: DATABASE_ERROR, AUCTION_NOT_FOUND,
	 * AUCTION_NOT_ACTIVE, AUCTION_EXPIRED, CANNOT_BID_ON_OWN, ALREADY_HIGHEST_BIDDER, BID_TOO_LOW,
	 * INSUFFICIENT_FUNDS, SPEND_FAILED, then SUCCESS. The previous top bidder gets their bid back
	 * through the inbox, the auction row and the bid history are updated, and an outbid notice
	 * goes out to every online player who has not turned announcements off.
	 */
	public static String placeBid(net.minecraft.server.level.ServerPlayer bidder, String auctionId, long amount) {
		if (!isReady())
			return "DATABASE_ERROR";
		UUID bidderUuid = bidder.getUUID();
		String query = "SELECT seller_uuid, currency_group, start_price, current_bid, current_bidder_uuid, status, end_time, item_snbt FROM auctions WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, auctionId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return "AUCTION_NOT_FOUND";
				String status = rs.getString("status");
				if (!status.equals("ACTIVE"))
					return "AUCTION_NOT_ACTIVE";
				Timestamp endTime = rs.getTimestamp("end_time");
				if (endTime.getTime() <= System.currentTimeMillis())
					return "AUCTION_EXPIRED";
				UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
				if (sellerUuid.equals(bidderUuid))
					return "CANNOT_BID_ON_OWN";

				String currencyGroup = rs.getString("currency_group");
				long startPrice = rs.getLong("start_price");
				long currentBid = rs.getLong("current_bid");
				String currentBidderStr = rs.getString("current_bidder_uuid");
				UUID currentBidderUuid = currentBidderStr == null ? null : UUID.fromString(currentBidderStr);
				String itemSnbt = rs.getString("item_snbt");

				// A player who already holds the top bid cannot raise it.
				if (currentBidderUuid != null && bidderUuid.equals(currentBidderUuid)) {
					return "ALREADY_HIGHEST_BIDDER";
				}

				int increment = com.rpgwarehouse.storage.config.ModConfig.get().minBidIncrement;
				// The first bid needs at least the start price; later ones need the current bid
				// plus minBidIncrement. Example: a current bid of 100 with an increment of 5 needs
				// 105.
				long minRequired = currentBidderUuid == null ? startPrice : (currentBid + increment);

				if (amount < minRequired) {
					return "BID_TOO_LOW";
				}

				IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
				long balance = whApi.countCurrency(bidderUuid, currencyGroup);
				if (balance < amount) {
					return "INSUFFICIENT_FUNDS";
				}
				// Money leaves the bidder before any row changes; if spending fails nothing else
				// happens.
				if (!whApi.spendCurrency(bidderUuid, currencyGroup, amount)) {
					return "SPEND_FAILED";
				}

				// Refund previous highest bidder
				if (currentBidderUuid != null && currentBid > 0) {
					// The refund goes through the inbox, so an offline bidder gets it at their
					// next claim.
					addInboxMessage(currentBidderUuid,
							"You were outbid on auction " + auctionId + ". Refunded " + currentBid + " " + currencyGroup + ".",
							ItemStack.EMPTY, currentBid, currencyGroup);
					if (com.welrolin.WelroLinMod.currentServer != null) {
						net.minecraft.server.level.ServerPlayer prevPlayer = com.welrolin.WelroLinMod.currentServer.getPlayerList().getPlayer(currentBidderUuid);
						if (prevPlayer != null) {
							prevPlayer.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.outbid", auctionId, currentBid, currencyGroup));
							prevPlayer.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 1.0f, 1.0f);
						}
					}
				}

				// Update auction
				String updateQuery = "UPDATE auctions SET current_bid = ?, current_bidder_uuid = ? WHERE id = ?";
				// Only the newest top bid is held here; determineAuctionWinner reads the full
				// history in auction_bids.
				try (PreparedStatement psUp = connection.prepareStatement(updateQuery)) {
					psUp.setLong(1, amount);
					psUp.setString(2, bidderUuid.toString());
					psUp.setString(3, auctionId);
					psUp.executeUpdate();
				}

				// Record the bid in the bid history
				String insertBid = "INSERT INTO auction_bids (auction_id, bidder_uuid, bid_amount) VALUES (?, ?, ?)";
				try (PreparedStatement psBid = connection.prepareStatement(insertBid)) {
					psBid.setString(1, auctionId);
					psBid.setString(2, bidderUuid.toString());
					psBid.setLong(3, amount);
					psBid.executeUpdate();
				}

				bidder.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.0f);

				// Broadcast global outbid announcement if someone was outbid
				if (currentBidderUuid != null && currentBid > 0 && com.welrolin.WelroLinMod.currentServer != null) {
					// Kept inside its own try, so a failure while building or sending the notice
					// does not change the SUCCESS result of a bid already stored.
					try {
						ItemStack outbidStack = snbtToItem(itemSnbt);
						// Uses the packet class's own name lookup, which takes the server, rather
						// than this class's resolvePlayerName.
						String prevBidderName = com.welrolin.network.AHPackets.resolvePlayerName(com.welrolin.WelroLinMod.currentServer, currentBidderUuid);
						// Example: a bid of 105 over 100 announces a margin of 5 and a total of
						// 105.
						long margin = amount - currentBid;
						broadcastOutbidAnnouncement(com.welrolin.WelroLinMod.currentServer, bidder.getGameProfile().getName(), prevBidderName, outbidStack, margin, amount, currencyGroup);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The audit entry uses the scoreboard name, while the notice above uses the
				// profile name.
				String bidderName = bidder.getScoreboardName();
				String action = String.format("Bid Placed: %s bid %d on auction ID %s", bidderName, amount, auctionId);
				logAudit(bidderName, action);

				return "SUCCESS";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "DATABASE_ERROR";
		}
	}

	/**
	 * Ends an auction at once at its buyout price. The checks are those of placeBid that apply to
	 * a buyout (the auction exists, is ACTIVE and not past end_time, and is not the buyer's own),
	 * then the server must allow buyouts, the buyout price must be above 0 and above every bid so
	 * far, and the buyer must have the funds. The price is taken from the buyer and recorded as
	 * the top bid, with end_time set to now; the standing bidder, if any, gets their bid back
	 * through the inbox as an outbid bidder does in placeBid. checkExpiredAuctions then settles
	 * the auction the way it settles every ended auction with a winner: SOLD, the items to the
	 * buyer's inbox, the price to the seller's inbox, the slot emptied and unlocked, the
	 * transaction recorded, toasts and sounds. Its winner comes from the bid history, which is why
	 * the buyout has to exceed every earlier bid. Returns BUYOUT_SUCCESS or the code of the first
	 * check that fails: DATABASE_ERROR, AUCTION_NOT_FOUND, AUCTION_NOT_ACTIVE, AUCTION_EXPIRED,
	 * CANNOT_BID_ON_OWN, BUYOUT_DISABLED, NO_BUYOUT, BUYOUT_TOO_LOW, INSUFFICIENT_FUNDS or
	 * SPEND_FAILED.
	 */
	public static String buyoutAuction(ServerPlayer buyer, String auctionId) {
		if (!isReady())
			return "DATABASE_ERROR";
		UUID buyerUuid = buyer.getUUID();
		String currencyGroup;
		long currentBid;
		UUID currentBidderUuid;
		long buyoutPrice;
		String query = "SELECT seller_uuid, currency_group, current_bid, current_bidder_uuid, status, end_time, buyout_price FROM auctions WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, auctionId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return "AUCTION_NOT_FOUND";
				if (!rs.getString("status").equals("ACTIVE"))
					return "AUCTION_NOT_ACTIVE";
				if (rs.getTimestamp("end_time").getTime() <= System.currentTimeMillis())
					return "AUCTION_EXPIRED";
				if (UUID.fromString(rs.getString("seller_uuid")).equals(buyerUuid))
					return "CANNOT_BID_ON_OWN";
				currencyGroup = rs.getString("currency_group");
				currentBid = rs.getLong("current_bid");
				String currentBidderStr = rs.getString("current_bidder_uuid");
				currentBidderUuid = currentBidderStr == null ? null : UUID.fromString(currentBidderStr);
				buyoutPrice = rs.getLong("buyout_price");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "DATABASE_ERROR";
		}

		if (!com.rpgwarehouse.storage.config.ModConfig.get().allowAuctionBuyout)
			return "BUYOUT_DISABLED";
		if (buyoutPrice <= 0)
			return "NO_BUYOUT";

		// MAX over no rows gives NULL, which getLong reads as 0, so an auction without bids
		// accepts any buyout above 0.
		long highestBid = 0;
		String queryMax = "SELECT MAX(bid_amount) FROM auction_bids WHERE auction_id = ?";
		try (PreparedStatement ps = connection.prepareStatement(queryMax)) {
			ps.setString(1, auctionId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					highestBid = rs.getLong(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return "DATABASE_ERROR";
		}
		if (buyoutPrice <= highestBid)
			return "BUYOUT_TOO_LOW";

		IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
		if (whApi.countCurrency(buyerUuid, currencyGroup) < buyoutPrice)
			return "INSUFFICIENT_FUNDS";
		if (!whApi.spendCurrency(buyerUuid, currencyGroup, buyoutPrice))
			return "SPEND_FAILED";

		// The buyout becomes the top bid and the auction ends now. Both writes happen in one
		// transaction, so the auction never ends with a history that names someone else.
		String updateQuery = "UPDATE auctions SET current_bid = ?, current_bidder_uuid = ?, end_time = ? WHERE id = ? AND status = 'ACTIVE'";
		String insertBid = "INSERT INTO auction_bids (auction_id, bidder_uuid, bid_amount) VALUES (?, ?, ?)";
		try {
			// autoCommit is turned off so the auction update and the bid insert land together or
			// not at all; the finally below turns it back on.
			connection.setAutoCommit(false);
			try (PreparedStatement psUp = connection.prepareStatement(updateQuery);
					PreparedStatement psBid = connection.prepareStatement(insertBid)) {
				psUp.setLong(1, buyoutPrice);
				psUp.setString(2, buyerUuid.toString());
				psUp.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				psUp.setString(4, auctionId);
				// The status test in the UPDATE catches an auction settled between the checks
				// above and this write; the money is then returned and nothing changes.
				if (psUp.executeUpdate() != 1) {
					connection.rollback();
					whApi.giveCurrency(buyerUuid, currencyGroup, buyoutPrice);
					return "AUCTION_NOT_ACTIVE";
				}
				psBid.setString(1, auctionId);
				psBid.setString(2, buyerUuid.toString());
				psBid.setLong(3, buyoutPrice);
				psBid.executeUpdate();
				connection.commit();
			} catch (SQLException e) {
				connection.rollback();
				throw e;
			} finally {
				connection.setAutoCommit(true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Any database failure, including one raised by the commit, hands the buyout price
			// back.
			whApi.giveCurrency(buyerUuid, currencyGroup, buyoutPrice);
			return "DATABASE_ERROR";
		}

		// Refund the standing bidder, as placeBid refunds an outbid one.
		if (currentBidderUuid != null && currentBid > 0) {
			// The standing bid is refunded even when the standing bidder is the buyer; in that
			// case the chat notice and sound below are skipped.
			addInboxMessage(currentBidderUuid,
					"Auction " + auctionId + " was bought out. Refunded " + currentBid + " " + currencyGroup + ".",
					ItemStack.EMPTY, currentBid, currencyGroup);
			if (com.welrolin.WelroLinMod.currentServer != null && !currentBidderUuid.equals(buyerUuid)) {
				ServerPlayer prevPlayer = com.welrolin.WelroLinMod.currentServer.getPlayerList().getPlayer(currentBidderUuid);
				if (prevPlayer != null) {
					prevPlayer.sendSystemMessage(net.minecraft.network.chat.Component.translatable("welrolin.msg.outbid", auctionId, currentBid, currencyGroup));
					prevPlayer.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 1.0f, 1.0f);
				}
			}
		}

		String buyerName = buyer.getScoreboardName();
		String action = String.format("Auction Bought Out: %s bought out auction ID %s for %d %s", buyerName, auctionId, buyoutPrice, currencyGroup);
		logAudit(buyerName, action);

		// Settle now through the expiry path (it also settles any other auction already due).
		checkExpiredAuctions();
		// checkExpiredAuctions has already settled the auction by the time this returns.
		return "BUYOUT_SUCCESS";
	}

	/**
	 * Picks the winner from the bid history: the single bidder of the highest amount. If several
	 * placed that amount, the one with the most bids on the auction wins, and then the one who
	 * placed the top amount earliest. Returns null when there are no positive bids or a query
	 * fails. Example: A bids 100 then 120 and B bids 120 once; A has 2 bids, so A wins.
	 */
	private static UUID determineAuctionWinner(String auctionId) {
		try {
			// 1. Find the maximum bid amount
			long maxBid = 0;
			String queryMax = "SELECT MAX(bid_amount) FROM auction_bids WHERE auction_id = ?";
			try (PreparedStatement ps = connection.prepareStatement(queryMax)) {
				ps.setString(1, auctionId);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						maxBid = rs.getLong(1);
					}
				}
			}
			// Covers an auction with no bids, where MAX is NULL and reads as 0.
			if (maxBid <= 0) return null;

			// 2. Find all bidders who placed the maximum bid
			List<UUID> topBidders = new ArrayList<>();
			String queryTop = "SELECT DISTINCT bidder_uuid FROM auction_bids WHERE auction_id = ? AND bid_amount = ?";
			try (PreparedStatement ps = connection.prepareStatement(queryTop)) {
				ps.setString(1, auctionId);
				ps.setLong(2, maxBid);
				try (ResultSet rsTop = ps.executeQuery()) {
					while (rsTop.next()) {
						topBidders.add(UUID.fromString(rsTop.getString("bidder_uuid")));
					}
				}
			}

			if (topBidders.isEmpty()) return null;
			if (topBidders.size() == 1) return topBidders.get(0);

			// 3. Tie-breaking Case 1: Most Bids Placed
			UUID winner = null;
			// Starts below any real count so the first bidder examined always becomes the
			// provisional winner.
			int maxBidCount = -1;
			Timestamp earliestBidTime = null;

			for (UUID bidder : topBidders) {
				// Count bids this player placed on this auction
				int bidCount = 0;
				String queryCount = "SELECT COUNT(*) FROM auction_bids WHERE auction_id = ? AND bidder_uuid = ?";
				try (PreparedStatement ps = connection.prepareStatement(queryCount)) {
					ps.setString(1, auctionId);
					ps.setString(2, bidder.toString());
					try (ResultSet rsCount = ps.executeQuery()) {
						if (rsCount.next()) {
							bidCount = rsCount.getInt(1);
						}
					}
				}

				// Get the earliest time this player placed the maximum bid
				Timestamp firstBidTimeOfMax = null;
				// bid_time comes from CURRENT_TIMESTAMP, which has whole-second resolution, so
				// bids in the same second compare equal.
				String queryTime = "SELECT MIN(bid_time) FROM auction_bids WHERE auction_id = ? AND bidder_uuid = ? AND bid_amount = ?";
				try (PreparedStatement ps = connection.prepareStatement(queryTime)) {
					ps.setString(1, auctionId);
					ps.setString(2, bidder.toString());
					ps.setLong(3, maxBid);
					try (ResultSet rsTime = ps.executeQuery()) {
						if (rsTime.next()) {
							firstBidTimeOfMax = rsTime.getTimestamp(1);
						}
					}
				}

				if (bidCount > maxBidCount) {
					maxBidCount = bidCount;
					winner = bidder;
					earliestBidTime = firstBidTimeOfMax;
				} else if (bidCount == maxBidCount) {
					// 4. Tie-breaking Case 2: Bid Placed Earlier
					if (earliestBidTime == null || (firstBidTimeOfMax != null && firstBidTimeOfMax.before(earliestBidTime))) {
						// Only a strictly earlier time replaces the leader, so on equal counts and
						// equal times the bidder met first in the DISTINCT result keeps the win.
						winner = bidder;
						earliestBidTime = firstBidTimeOfMax;
					}
				}
			}

			return winner;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Lets the seller cancel an ACTIVE auction only while it has no bids; the items go back as a
	 * relistable inbox message and leave the slot. Returns false for an unknown auction, another
	 * player's auction, one no longer ACTIVE, one with any bid, or a database error.
	 */
	public static boolean cancelAuction(UUID playerUuid, String auctionId) {
		if (!isReady())
			return false;
		String query = "SELECT seller_uuid, item_snbt, quantity, tab_index, slot_index, status FROM auctions WHERE id = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, auctionId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					UUID seller = UUID.fromString(rs.getString("seller_uuid"));
					if (seller.equals(playerUuid)) {
						String auctionStatus = rs.getString("status");
						if (!auctionStatus.equals("ACTIVE"))
							return false;

						// Check if any bids have been placed
						String queryBids = "SELECT COUNT(*) FROM auction_bids WHERE auction_id = ?";
						// Any bid in the history blocks the cancel, including bids that were later
						// outbid and refunded.
						try (PreparedStatement psBids = connection.prepareStatement(queryBids)) {
							psBids.setString(1, auctionId);
							try (ResultSet rsBids = psBids.executeQuery()) {
								if (rsBids.next()) {
									int bidCount = rsBids.getInt(1);
									if (bidCount > 0) {
										return false;
									}
								}
							}
						}

						int qty = rs.getInt("quantity");
						int tab = rs.getInt("tab_index");
						int slot = rs.getInt("slot_index");
						String snbt = rs.getString("item_snbt");

						String update = "UPDATE auctions SET status = 'CANCELLED' WHERE id = ?";
						try (PreparedStatement psUp = connection.prepareStatement(update)) {
							psUp.setString(1, auctionId);
							psUp.executeUpdate();
						}

						IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
						whApi.unlockSlot(playerUuid, tab, slot);

						if (qty > 0) {
							ItemStack stack = snbtToItem(snbt);
							stack.setCount(qty);
							addInboxMessage(playerUuid, "Cancelled auction " + auctionId + ". Returned "
									+ stack.getHoverName().getString() + " x" + qty + " to inbox.", stack, 0, null);
							// Called right after the message holding the item, so the relist data
							// lands on that message.
							markInboxMessageRelistable(playerUuid, auctionId, true);

							ItemStack currentWHItem = whApi.getItemInSlot(playerUuid, tab, slot);
							if (!currentWHItem.isEmpty()) {
								currentWHItem.shrink(qty);
								whApi.setItemInSlot(playerUuid, tab, slot, currentWHItem);
							}
						}
						return true;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Ends every ACTIVE auction past end_time. With a winner and a positive current_bid, the row
	 * becomes SOLD, the winner gets the items and the seller gets the winning bid. The winner
	 * already paid when bidding, unless the tie-break chose a refunded bidder (see below).
	 * Otherwise the row becomes EXPIRED and the items go back to the seller. Both paths remove qty
	 * from the warehouse slot and unlock it.
	 */
	public static void checkExpiredAuctions() {
		if (!isReady())
			return;
		String query = "SELECT id, seller_uuid, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, tab_index, slot_index FROM auctions WHERE status = 'ACTIVE' AND end_time <= ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			try (ResultSet rs = ps.executeQuery()) {
				IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
				while (rs.next()) {
					String id = rs.getString("id");
					UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
					String snbt = rs.getString("item_snbt");
					int qty = rs.getInt("quantity");
					String currency = rs.getString("currency_group");
					int tab = rs.getInt("tab_index");
					int slot = rs.getInt("slot_index");

					ItemStack itemStack = snbtToItem(snbt);
					// The snapshot's own count is replaced by the auction's quantity for the
					// delivery and the return.
					itemStack.setCount(qty);

					// Determine the winner, breaking ties between equal top bids
					UUID winnerUuid = determineAuctionWinner(id);
					// current_bid holds the whole winning amount for all qty items.
					long winningBid = rs.getLong("current_bid");
					// Only the current bidder's money is held. A tie-break winner whose equal bid was
					// refunded when it was matched pays it again and the current bidder gets theirs
					// back; a winner who cannot pay leaves the win to the current bidder.
					String holder = rs.getString("current_bidder_uuid");
					if (winnerUuid != null && holder != null && !winnerUuid.toString().equals(holder)) {
						if (whApi.spendCurrency(winnerUuid, currency, winningBid))
							addInboxMessage(UUID.fromString(holder), "Auction " + id + " went to an equal bid on the tie-break. Refunded "
									+ winningBid + " " + currency + ".", ItemStack.EMPTY, winningBid, currency);
						else
							winnerUuid = UUID.fromString(holder);
					}

					// A winner with a zero bid is not possible from placeBid, but the check still
					// sends such an auction to the expired path.
					if (winnerUuid != null && winningBid > 0) {
						String update = "UPDATE auctions SET status = 'SOLD', current_bidder_uuid = ? WHERE id = ?";
						try (PreparedStatement psUp = connection.prepareStatement(update)) {
							psUp.setString(1, winnerUuid.toString());
							psUp.setString(2, id);
							psUp.executeUpdate();
						}

						addInboxMessage(winnerUuid, "Won auction " + id + "! Received "
								+ itemStack.getHoverName().getString() + " x" + qty + ".", itemStack, 0, null);
						addInboxMessage(sellerUuid, "Your auction " + id + " sold! Received " + winningBid + " "
								+ currency + ".", ItemStack.EMPTY, winningBid, currency);

						ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
						if (!currentWHItem.isEmpty()) {
							currentWHItem.shrink(qty);
							DatabaseManager.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
						}
						// Here the slot is shrunk before it is unlocked; both happen whichever
						// warehouse contents are found.
						DatabaseManager.unlockSlot(sellerUuid, tab, slot);

						// Integer division: a bid of 100 for 3 items records 33 each, so the trade
						// row and the averages built on it lose the remainder of 1.
						long priceEach = winningBid / qty;
						recordTransaction(id, winnerUuid, sellerUuid, itemStack, priceEach, currency, qty);

						if (com.welrolin.WelroLinMod.currentServer != null) {
							net.minecraft.server.level.ServerPlayer seller = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(sellerUuid);
							if (seller != null) {
								AHPackets.sendToast(seller, net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_sold_title"),
										net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_sold_desc",
												id, winningBid, currency),
										itemStack);
								seller.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1.0f, 1.0f);
							}
							net.minecraft.server.level.ServerPlayer winner = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(winnerUuid);
							if (winner != null) {
								AHPackets.sendToast(winner, net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_won_title"),
										net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_won_desc",
												itemStack.getHoverName(), qty),
										itemStack);
								winner.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.PLAYERS, 1.0f, 1.0f);
							}
						}
					} else {
						// Reached when no one bid or no winner could be found; the items go back
						// to the seller as a relistable message.
						String update = "UPDATE auctions SET status = 'EXPIRED' WHERE id = ?";
						try (PreparedStatement psUp = connection.prepareStatement(update)) {
							psUp.setString(1, id);
							psUp.executeUpdate();
						}
						addInboxMessage(sellerUuid, "Your auction " + id + " expired with no bids. Returned "
								+ itemStack.getHoverName().getString() + " x" + qty + ".", itemStack, 0, null);
						markInboxMessageRelistable(sellerUuid, id, true);
						ItemStack expiredWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
						if (!expiredWHItem.isEmpty()) {
							expiredWHItem.shrink(qty);
							DatabaseManager.setItemInSlot(sellerUuid, tab, slot, expiredWHItem);
						}
						DatabaseManager.unlockSlot(sellerUuid, tab, slot);

						if (com.welrolin.WelroLinMod.currentServer != null) {
							net.minecraft.server.level.ServerPlayer expiredSeller = com.welrolin.WelroLinMod.currentServer
									.getPlayerList().getPlayer(sellerUuid);
							if (expiredSeller != null) {
								AHPackets.sendToast(expiredSeller, net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_expired_title"),
										net.minecraft.network.chat.Component.translatable("welrolin.toast.auction_expired_desc", id),
										itemStack);
							}
						}
					}
					// Syncs the seller's open warehouse screen once per settled auction, whichever
					// path ran.
					whApi.syncOpenMenusForPlayer(sellerUuid);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Runs after the loop, and also after a database error, so open auction screens drop the
		// ended auctions.
		AHPackets.refreshAllOpenAHMenus();
	}

	/**
	 * Counts only ACTIVE auctions; added to activeListingsCount for the listing cap.
	 */
	public static int activeAuctionsCount(UUID sellerUuid) {
		if (!isReady())
			return 0;
		String query = "SELECT COUNT(*) FROM auctions WHERE seller_uuid = ? AND status = 'ACTIVE'";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, sellerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Restocks an ACTIVE auto-refill listing from the seller's other warehouse slots. It takes
	 * items that are the same with the same components from unlocked, non-empty slots, tab by tab
	 * and slot by slot, into the listing's locked slot, and lowers sold_quantity by the amount
	 * moved so that many are for sale again. Example: 5 sold, with 2 matching in tab 0 slot 3 and
	 * 8 in tab 1 slot 0, takes 2 then 3 and leaves sold_quantity at 0.
	 */
	public static void tryRefillListing(String listingId) {
		if (!isReady())
			return;
		try {
			String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, auto_refill FROM listings WHERE id = ? AND status = 'ACTIVE'";
			try (PreparedStatement ps = connection.prepareStatement(query)) {
				ps.setString(1, listingId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						return;
					boolean autoRefill = rs.getBoolean("auto_refill");
					if (!autoRefill)
						return;

					UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
					String snbt = rs.getString("item_snbt");
					int soldQuantity = rs.getInt("sold_quantity");
					int tabIndex = rs.getInt("tab_index");
					int slotIndex = rs.getInt("slot_index");

					// Nothing has been sold, so there is nothing to restock.
					if (soldQuantity <= 0)
						return;

					ItemStack matchItem = snbtToItem(snbt);
					if (matchItem.isEmpty())
						return;

					IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
					// The refill never moves more than was sold, so the listing never offers more
					// than its quantity.
					int needed = soldQuantity;
					int unlockedTabs = DatabaseManager.getUnlockedTabs(sellerUuid);
					int totalSlots = com.rpgwarehouse.storage.config.ModConfig.get().columns
							* com.rpgwarehouse.storage.config.ModConfig.get().rows;

					int totalRefilled = 0;
					for (int t = 0; t < unlockedTabs && needed > 0; t++) {
						for (int s = 0; s < totalSlots && needed > 0; s++) {
							// The listing's own slot is the destination, never a source.
							if (t == tabIndex && s == slotIndex)
								continue;
							// Locked slots back other listings or auctions and must not be
							// drained.
							if (whApi.isSlotLocked(sellerUuid, t, s))
								continue;

							ItemStack otherStack = whApi.getItemInSlot(sellerUuid, t, s);
							if (otherStack.isEmpty())
								continue;

							// Must be the same item with the same components, so enchanted or
							// renamed copies do not mix into the listing.
							if (ItemStack.isSameItemSameComponents(otherStack, matchItem)) {
								int available = otherStack.getCount();
								int take = Math.min(available, needed);

								otherStack.shrink(take);
								DatabaseManager.setItemInSlot(sellerUuid, t, s,
										otherStack.isEmpty() ? ItemStack.EMPTY : otherStack);

								// The locked slot is read again for each source because earlier
								// steps in this loop may have changed it; if it has become empty,
								// a new stack is built from the snapshot.
								ItemStack lockedStack = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
								if (lockedStack.isEmpty()) {
									lockedStack = matchItem.copy();
									lockedStack.setCount(take);
								} else {
									lockedStack.grow(take);
								}
								DatabaseManager.setItemInSlot(sellerUuid, tabIndex, slotIndex, lockedStack);

								needed -= take;
								totalRefilled += take;
							}
						}
					}

					if (totalRefilled > 0) {
						// Example: 5 sold and 3 refilled stores 2, so updateListingProgress
						// re-reads 2 and keeps the listing ACTIVE.
						int newSoldQuantity = soldQuantity - totalRefilled;
						String updateQuery = "UPDATE listings SET sold_quantity = ? WHERE id = ?";
						try (PreparedStatement psUp = connection.prepareStatement(updateQuery)) {
							psUp.setInt(1, newSoldQuantity);
							psUp.setString(2, listingId);
							psUp.executeUpdate();
						}
						whApi.syncOpenMenusForPlayer(sellerUuid);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the player's cached announcement setting, so the next check reads the table again.
	 */
	public static void clearCache(UUID playerUuid) {
		announcementsPreferenceCache.remove(playerUuid);
	}

	/**
	 * Returns the player's setting, from the cache when possible. A player with no row counts as
	 * not disabled, and that false is cached too. A not-ready database or a failed query gives
	 * false without caching anything.
	 */
	public static boolean isListingAnnouncementsDisabled(UUID playerUuid) {
		if (!isReady()) {
			return false;
		}
		Boolean cached = announcementsPreferenceCache.get(playerUuid);
		if (cached != null) {
			return cached;
		}
		// Not cached yet: load from the database and cache the result
		String query = "SELECT listing_announcements_disabled FROM player_preferences WHERE player_uuid = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, playerUuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				boolean disabled = false;
				if (rs.next()) {
					disabled = rs.getBoolean("listing_announcements_disabled");
				}
				announcementsPreferenceCache.put(playerUuid, disabled);
				return disabled;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void setListingAnnouncementsDisabled(UUID playerUuid, boolean disabled) {
		if (!isReady()) {
			return;
		}
		// REPLACE removes any existing row for the player and inserts the new one, so each player
		// has one row.
		String query = "REPLACE INTO player_preferences (player_uuid, listing_announcements_disabled) VALUES (?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, playerUuid.toString());
			ps.setBoolean(2, disabled);
			ps.executeUpdate();
			// Update cache immediately so isListingAnnouncementsDisabled() returns correct value right away
			announcementsPreferenceCache.put(playerUuid, disabled);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one chat line to every online player who has not turned listing announcements off. The
	 * item name is aqua and shows the item on hover. Each first check for a player may query
	 * player_preferences; later checks use the cache.
	 */
	public static void broadcastOutbidAnnouncement(net.minecraft.server.MinecraftServer server, String bidderName, String prevBidderName, ItemStack stack, long margin, long totalBid, String currency) {
		if (server == null) return;
		// The hover holds a template built from the stack, so its details are shown as they were
		// when the notice was sent.
		net.minecraft.network.chat.MutableComponent itemHover = stack.getHoverName().copy().withStyle(style -> 
			style.withColor(net.minecraft.ChatFormatting.AQUA).withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowItem(net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(stack)))
		);
		net.minecraft.network.chat.MutableComponent message = net.minecraft.network.chat.Component.literal("[AH] ")
				.append(bidderName)
				.append(" has outbid ")
				.append(prevBidderName)
				.append(" for ")
				.append(itemHover)
				.append(" by " + margin + " " + currency + ", for a total of " + totalBid + " " + currency + "!");
		
		for (net.minecraft.server.level.ServerPlayer onlinePlayer : server.getPlayerList().getPlayers()) {
			if (!isListingAnnouncementsDisabled(onlinePlayer.getUUID())) {
				onlinePlayer.sendSystemMessage(message);
			}
		}
	}

	/**
	 * A snapshot of one auction row. currentBid is the whole bid for all items and is 0, with a
	 * null bidder, until the first bid.
	 */
	public static class AuctionListing {
		public final String id;
		public final UUID sellerUuid;
		public final boolean anonymous;
		public final String itemSnbt;
		public final int quantity;
		public final long startPrice;
		public final String currencyGroup;
		public final long currentBid;
		public final UUID currentBidderUuid;
		public final Timestamp startTime;
		public final Timestamp endTime;
		public final String status;
		public final int tabIndex;
		public final int slotIndex;
		/**
		 * Starts as "Player"; nothing in this class changes it.
		 */
		public String sellerName = "Player";
		/** The price that ends the auction at once; 0 when there is none. */
		public long buyoutPrice = 0;

		public AuctionListing(String id, UUID sellerUuid, boolean anonymous, String itemSnbt, int quantity,
				long startPrice, String currencyGroup, long currentBid, UUID currentBidderUuid,
				Timestamp startTime, Timestamp endTime, String status, int tabIndex, int slotIndex) {
			this.id = id;
			this.sellerUuid = sellerUuid;
			this.anonymous = anonymous;
			this.itemSnbt = itemSnbt;
			this.quantity = quantity;
			this.startPrice = startPrice;
			this.currencyGroup = currencyGroup;
			this.currentBid = currentBid;
			this.currentBidderUuid = currentBidderUuid;
			this.startTime = startTime;
			this.endTime = endTime;
			this.status = status;
			this.tabIndex = tabIndex;
			this.slotIndex = slotIndex;
		}

		/**
		 * Unlike Listing.getItemStack, the count comes from the snapshot itself, not from
		 * quantity.
		 */
		public ItemStack getItemStack() {
			return AHDatabaseManager.snbtToItem(itemSnbt);
		}

		/**
		 * Whole seconds, rounded down, never negative: 90,500 ms left gives 90, and a past end
		 * time gives 0.
		 */
		public long getSecondsRemaining() {
			long diff = this.endTime.getTime() - System.currentTimeMillis();
			return diff <= 0 ? 0 : diff / 1000L;
		}
	}

	// Dynamic Category Cache
	public static final java.util.Map<String, String> itemCategoryCache = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Maps item registry IDs to assigned category names for getItemCategory. It is cleared first,
	 * so when the database is not ready every item falls back to the type rules.
	 */
	public static void reloadCategoryCache() {
		itemCategoryCache.clear();
		if (!isReady())
			return;
		// The join drops assignments whose category no longer exists.
		String query = "SELECT ca.item_id, c.name FROM category_assignments ca JOIN categories c ON ca.category_id = c.id";
		try (Statement stmt = connection.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				itemCategoryCache.put(rs.getString("item_id"), rs.getString("name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses INSERT OR IGNORE, so it runs at every start without duplicates, and a deleted default
	 * category is created again at the next start.
	 */
	private static void seedCategories() {
		String[] defaultCats = {"Blocks", "Tools", "Armor", "Weapons", "Resources", "Uncategorized"};
		for (String cat : defaultCats) {
			try (PreparedStatement ps = connection.prepareStatement("INSERT OR IGNORE INTO categories (name) VALUES (?)")) {
				ps.setString(1, cat);
				ps.executeUpdate();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An explicit assignment always wins. Otherwise the item type checks run in order, then
	 * substring tests on the full lower-cased id, and finally "Uncategorized". A null stack, or
	 * one where isEmpty is true, is "Uncategorized".
	 */
	public static String getItemCategory(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return "Uncategorized";
		}
		String itemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		String cached = itemCategoryCache.get(itemId);
		if (cached != null) {
			return cached;
		}

		net.minecraft.world.item.Item item = stack.getItem();
		// The first matching rule wins: a diamond sword is a SwordItem and becomes Weapons before
		// the "diamond" text test is reached, and a diamond block is a BlockItem and becomes
		// Blocks.
		if (item instanceof net.minecraft.world.item.SwordItem || item instanceof net.minecraft.world.item.TridentItem || item instanceof net.minecraft.world.item.ProjectileWeaponItem) {
			return "Weapons";
		} else if (item instanceof net.minecraft.world.item.ArmorItem || item instanceof net.minecraft.world.item.ElytraItem) {
			return "Armor";
		} else if (item instanceof net.minecraft.world.item.DiggerItem || item instanceof net.minecraft.world.item.ShearsItem || item instanceof net.minecraft.world.item.FishingRodItem) {
			return "Tools";
		} else if (item instanceof net.minecraft.world.item.BlockItem) {
			return "Blocks";
		}
		// The text tests look at the whole lower-cased ID, namespace included;
		// "minecraft:iron_ingot" contains "ingot" and becomes Resources.
		String lowerId = itemId.toLowerCase();
		if (lowerId.contains("ingot") || lowerId.contains("gem") || lowerId.contains("dust") || lowerId.contains("coal") ||
			lowerId.contains("diamond") || lowerId.contains("emerald") || lowerId.contains("scrap") || lowerId.contains("shard") ||
			lowerId.contains("crystal") || lowerId.contains("nugget")) {
			return "Resources";
		}
		return "Uncategorized";
	}

	/**
	 * Caches names found for UUIDs. Entries come from online players, the profile cache,
	 * player_names and savePlayerName; close does not clear it.
	 */
	private static final java.util.Map<UUID, String> resolvedNameCache = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * null maps to "Server/NPC" and the zero UUID to "Server". Otherwise the method uses an online
	 * player's name, then the server's profile cache. If both fail, it falls back to the UUID
	 * text, which is not cached, so later calls try again.
	 * Just before that fallback it tries the name savePlayerName stored in player_names.
	 */
	public static String resolvePlayerName(UUID uuid) {
		if (uuid == null) {
			return "Server/NPC";
		}
		// The zero UUID, and any UUID whose text starts with that fixed prefix, names the server
		// side.
		if (uuid.equals(new UUID(0, 0)) || uuid.toString().startsWith("00000000-0000-0000-0000-000000rpgah")) {
			return "Server";
		}
		// A cached name is returned before the online list is consulted, so a name change shows
		// only after savePlayerName updates the cache.
		String cached = resolvedNameCache.get(uuid);
		if (cached != null) {
			return cached;
		}
		// With no running server, the online and profile lookups are skipped and only the saved
		// table is tried.
		net.minecraft.server.MinecraftServer server = com.welrolin.WelroLinMod.currentServer;
		if (server != null) {
			net.minecraft.server.level.ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(uuid);
			if (onlinePlayer != null) {
				String name = onlinePlayer.getGameProfile().getName();
				resolvedNameCache.put(uuid, name);
				return name;
			}
			// An exception from the profile cache is swallowed so the lookup falls through to the
			// saved name.
			try {
				java.util.Optional<com.mojang.authlib.GameProfile> profile = server.getProfileCache().get(uuid);
				if (profile.isPresent()) {
					String name = profile.get().getName();
					resolvedNameCache.put(uuid, name);
					return name;
				}
			} catch (Exception ignored) {
			}
		}
		// Last, the name savePlayerName stored, which survives a restart.
		String saved = loadSavedPlayerName(uuid);
		if (saved != null) {
			resolvedNameCache.put(uuid, saved);
			return saved;
		}
		// The UUID text is returned without caching, so later calls try the lookups again.
		return uuid.toString();
	}

	/**
	 * Remembers the player's current name: in the cache resolvePlayerName reads first, and in the
	 * player_names table, which resolvePlayerName falls back to after a restart while the player
	 * is offline and unknown to the profile cache. A later call with a new name replaces the old.
	 */
	public static void savePlayerName(UUID uuid, String name) {
		if (uuid == null || name == null || name.isEmpty())
			return;
		// The cache is updated before the readiness check, so the name is remembered for this run
		// even when the database is down.
		resolvedNameCache.put(uuid, name);
		if (!isReady())
			return;
		// REPLACE keeps one row per player, the newest name winning.
		String query = "REPLACE INTO player_names (player_uuid, player_name) VALUES (?, ?)";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, uuid.toString());
			ps.setString(2, name);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name savePlayerName stored for uuid, or null when there is none or the store is down.
	 */
	private static String loadSavedPlayerName(UUID uuid) {
		if (!isReady())
			return null;
		String query = "SELECT player_name FROM player_names WHERE player_uuid = ?";
		try (PreparedStatement ps = connection.prepareStatement(query)) {
			ps.setString(1, uuid.toString());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return rs.getString("player_name");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Plays the sound to this player only. A null player, such as one who has just left, is
	 * ignored.
	 */
	public static void playNotifySound(ServerPlayer player, SoundEvent sound, SoundSource source, float volume, float pitch) {
		if (player == null)
			return;
		player.playNotifySound(sound, source, volume, pitch);
	}

	// Filesystem Audit Log Writer
	private static final Object LOG_LOCK = new Object();

	/**
	 * Appends one timestamped line to the audit log file in the logs folder under the working
	 * directory, creating the folder if needed. The lock keeps lines from concurrent calls from
	 * mixing, and the file is opened and closed for each line. A write failure is printed and the
	 * entry is lost from the file only.
	 */
	private static void writeLogToFile(String adminName, String action) {
		java.io.File logsDir = new java.io.File("logs");
		if (!logsDir.exists()) {
			logsDir.mkdirs();
		}

		java.io.File logFile = new java.io.File(logsDir, "rpg_auction_house_audit.log");

		synchronized (LOG_LOCK) {
			try (java.io.FileWriter fw = new java.io.FileWriter(logFile, true);
					java.io.BufferedWriter bw = new java.io.BufferedWriter(fw);
					java.io.PrintWriter out = new java.io.PrintWriter(bw)) {
				// The local clock of the server is used, independent of the database's own
				// timestamp for the same entry.
				String timestamp = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				out.println("[" + timestamp + "] [AUDIT] [" + adminName + "]: " + action);
			} catch (java.io.IOException e) {
				System.err.println("[RPG Auction House] Failed to write audit log to file: " + e.getMessage());
			}
		}
	}
}
