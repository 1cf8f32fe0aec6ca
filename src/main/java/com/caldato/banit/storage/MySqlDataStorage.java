/*
 * Persists ban rules for items, blocks, entities and enchantments in MySQL tables keyed by world
 * plus serial number, and answers whether a given game object matches any rule. initialize must
 * run first: it builds the HikariCP pool into dataSource and creates the five tables. Every later
 * method borrows a pooled connection through getConnection and returns it by closing it in
 * try-with-resources. Add methods upsert with ON DUPLICATE KEY UPDATE, so re-adding the same world
 * and serial number overwrites the row. The isBanned methods scan every row of a world and return
 * the first matching serial number or null, and SQL failures are logged and turned into defaults
 * rather than thrown.
 */
package com.caldato.banit.storage;

import com.caldato.banit.Banit;
import com.caldato.banit.config.ConfigManager;
import com.caldato.banit.utils.EnchantRead;
import com.caldato.banit.utils.NBTPathUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import de.tr7zw.nbtapi.NBTItem;
import de.tr7zw.nbtapi.NBTTileEntity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.item.IItem;
import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

/**
 * Holds no cached ban data: every check and listing goes to the database, so a change written
 * through any connection is seen by the next call.
 */
public class MySqlDataStorage implements DataStorage {

    /**
     * Read once when the instance is created, so Banit's config manager must already exist by
     * then; the MySQL settings it supplies are only read inside initialize.
     */
    private final ConfigManager configManager = Banit.getConfigManager();
    /**
     * Null until initialize builds the pool; if building the pool throws, it stays null and
     * shutdown has nothing to close.
     */
    private HikariDataSource dataSource;

    /**
     * Any exception, including a failed first connection while the pool starts, is caught and
     * logged, so the plugin keeps running without a working store. createTables is only reached
     * once the pool exists.
     */
    @Override
    public void initialize() {
        try {
            HikariConfig config = new HikariConfig();

            String jdbcUrl = "jdbc:mysql://" + configManager.getMysqlHost() + ":" +
                    configManager.getMysqlPort() + "/" +
                    configManager.getMysqlDatabase() +
                    configManager.getMysqlParameters();

            config.setJdbcUrl(jdbcUrl);
            config.setUsername(configManager.getMysqlUsername());
            config.setPassword(configManager.getMysqlPassword());
            config.setMaximumPoolSize(configManager.getMysqlPoolSize());
            config.setMinimumIdle(configManager.getMysqlPoolMinIdle());
            config.setConnectionTimeout(configManager.getMysqlConnectionTimeout());
            config.setIdleTimeout(configManager.getMysqlIdleTimeout());
            config.setMaxLifetime(configManager.getMysqlMaxLifetime());

            // Driver-level prepared statement caching of up to 250 statements per connection, each
            // up to 2048 characters of SQL; every method here prepares a fresh statement per call,
            // so repeated checks can reuse the cached parse.
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

            // Constructing the pool from a config starts it at once, so bad credentials or an
            // unreachable host can fail here and skip table creation and the success log.
            dataSource = new HikariDataSource(config);
            createTables();

            Banit.plugin.getLogger().info("MySQL connection established successfully!");
        } catch (Exception e) {
            Banit.plugin.getLogger().severe("Failed to initialize MySQL connection: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs all five CREATE TABLE IF NOT EXISTS statements on one connection. Existing tables are
     * left untouched, so a column added here never reaches a database that already has the table,
     * and one failing statement stops the rest but is only logged.
     */
    private void createTables() {
        try (Connection conn = dataSource.getConnection();
             Statement stmt = conn.createStatement()) {

            // Each ban table has a UNIQUE key on (world, serial_number); the upserts rely on it to
            // turn a repeated add into an update, and the same serial may exist once per world.
            // item_data is SMALLINT to hold the short durability, and item_stack keeps the
            // serialized stack used by distinguish 2.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS banit_items (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "world VARCHAR(100) NOT NULL," +
                    "serial_number VARCHAR(32) NOT NULL," +
                    "item_stack TEXT," +
                    "item_id VARCHAR(255)," +
                    "item_data SMALLINT," +
                    "distinguish INT DEFAULT 0," +
                    "clear_item BOOLEAN DEFAULT TRUE," +
                    "mode VARCHAR(10) DEFAULT 'a'," +
                    "reason TEXT," +
                    "nbt_key VARCHAR(255)," +
                    "nbt_value TEXT," +
                    "fuzzy_nbt TEXT," +
                    "UNIQUE KEY unique_item (world, serial_number)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // block_data is TINYINT to match the byte from Block.getData; tile_id and
            // sub_tile_name, when present, make isBannedBlock match by tile entity NBT instead of
            // type and data.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS banit_blocks (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "world VARCHAR(100) NOT NULL," +
                    "serial_number VARCHAR(32) NOT NULL," +
                    "block_id VARCHAR(255)," +
                    "block_data TINYINT," +
                    "distinguish INT DEFAULT 0," +
                    "clear_block BOOLEAN DEFAULT TRUE," +
                    "mode VARCHAR(10) DEFAULT 'a'," +
                    "reason TEXT," +
                    "tile_id VARCHAR(255)," +
                    "sub_tile_name VARCHAR(255)," +
                    "UNIQUE KEY unique_block (world, serial_number)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // Entity rules store no clear or mode flags; species holds adult or baby and
            // entity_name a custom name, used by distinguish 1 and 2 respectively.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS banit_entities (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "world VARCHAR(100) NOT NULL," +
                    "serial_number VARCHAR(32) NOT NULL," +
                    "entity_type VARCHAR(255)," +
                    "distinguish INT DEFAULT 0," +
                    "reason TEXT," +
                    "species VARCHAR(50)," +
                    "entity_name VARCHAR(255)," +
                    "UNIQUE KEY unique_entity (world, serial_number)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // level_condition defaults to >0, which matchLevel reads as any level above zero.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS banit_enchantments (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "world VARCHAR(100) NOT NULL," +
                    "serial_number VARCHAR(32) NOT NULL," +
                    "ench_name VARCHAR(255)," +
                    "clear_ench BOOLEAN DEFAULT TRUE," +
                    "mode VARCHAR(10) DEFAULT 'a'," +
                    "level_condition VARCHAR(50) DEFAULT '>0'," +
                    "reason TEXT," +
                    "UNIQUE KEY unique_ench (world, serial_number)" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

            // One display item per world, enforced by UNIQUE on world, so setWorldDisplayItem can
            // upsert it.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS banit_world_display (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +
                    "world VARCHAR(100) NOT NULL UNIQUE," +
                    "display_item TEXT" +
                    ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to create tables: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when initialize never built a pool or the pool is already closed, so repeated
     * calls log the close only once.
     */
    @Override
    public void shutdown() {
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            Banit.plugin.getLogger().info("MySQL connection closed.");
        }
    }

    /**
     * Every caller closes the returned connection in try-with-resources, which hands it back to
     * the pool; it throws once the pool is closed.
     */
    private Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Null key, value or fuzzyNBT are stored as SQL NULL, which tells isBannedItemStack to skip
     * the NBT branches for that rule. id and durability are stored as separate columns so
     * distinguish 0 and 1 can match without deserializing anything.
     */
    @Override
    public void addBannedItem(String world, String serialNumber, ItemStack item, String id, short durability,
                              int distinguish, boolean clear, String mode, String reason, String key, String value, String fuzzyNBT) {
        // ON DUPLICATE KEY UPDATE replaces every column except world and serial_number, so
        // re-adding an existing serial in a world replaces the whole rule rather than merging with
        // it.
        String sql = "INSERT INTO banit_items (world, serial_number, item_stack, item_id, item_data, distinguish, " +
                "clear_item, mode, reason, nbt_key, nbt_value, fuzzy_nbt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE item_stack=VALUES(item_stack), item_id=VALUES(item_id), " +
                "item_data=VALUES(item_data), distinguish=VALUES(distinguish), clear_item=VALUES(clear_item), " +
                "mode=VALUES(mode), reason=VALUES(reason), nbt_key=VALUES(nbt_key), nbt_value=VALUES(nbt_value), " +
                "fuzzy_nbt=VALUES(fuzzy_nbt)";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            // The whole stack, meta included, is kept as text so distinguish 2 can rebuild it and
            // compare it later.
            ps.setString(3, ISerializer.serializerItemStack(item, true));
            ps.setString(4, id);
            ps.setShort(5, durability);
            ps.setInt(6, distinguish);
            ps.setBoolean(7, clear);
            ps.setString(8, mode);
            ps.setString(9, reason);
            ps.setString(10, key);
            ps.setString(11, value);
            ps.setString(12, fuzzyNBT);
            // Errors are logged without a stack trace and the caller gets no signal that the rule
            // was not stored.
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to add banned item: " + e.getMessage());
        }
    }

    @Override
    public void removeBannedItem(String world, String serialNumber) {
        // Deleting a serial that does not exist affects zero rows and is not reported.
        String sql = "DELETE FROM banit_items WHERE world = ? AND serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to remove banned item: " + e.getMessage());
        }
    }

    /**
     * Loads every item rule for the world and tests them in database order, returning the first
     * matching serial number. A player holding bi.op or bi.ignore.<serial> skips that rule unless
     * ignorePermission is true. Each row uses exactly one strategy, picked in this order: exact
     * NBT path value, then fuzzy NBT substring, then the distinguish code.
     */
    @Override
    public String isBannedItemStack(Player player, String world, ItemStack itemStack, boolean ignorePermission) {
        // Empty stacks, as IItem.isEmpty judges them, never match and cost no query.
        if (IItem.isEmpty(itemStack)) return null;

        String sql = "SELECT * FROM banit_items WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String serialNumber = rs.getString("serial_number");

                // With player null there is no one to check permissions on, so every rule applies.
                if (!ignorePermission && player != null) {
                    if (player.hasPermission("bi.ignore." + serialNumber) || player.hasPermission("bi.op")) {
                        continue;
                    }
                }

                String id = rs.getString("item_id");
                // getShort returns 0 for a NULL item_data, so a rule stored without data compares
                // against durability 0.
                short data = rs.getShort("item_data");
                int distinguish = rs.getInt("distinguish");
                String key = rs.getString("nbt_key");
                String value = rs.getString("nbt_value");
                String fuzzyNBT = rs.getString("fuzzy_nbt");

                // Both key and value must be set for path matching; a row with only one of them
                // falls through to the fuzzy or distinguish checks.
                if (key != null && value != null) {
                    try {
                        // The stored value must equal the text form of whatever getValueAtPath
                        // returns. A null result or any exception while reading the path counts as
                        // no match for this row, and the loop moves on.
                        Object nbtValue = NBTPathUtil.getValueAtPath(itemStack, key);
                        if (nbtValue != null && nbtValue.toString().equals(value)) {
                            return serialNumber;
                        }
                    } catch (Exception ignored) {
                    }
                } else if (fuzzyNBT != null) {
                    try {
                        // Substring test against NBTItem's string form of the whole item, so the
                        // fuzzy text matches anywhere in the tag text, including inside other
                        // keys' values; an NBT error counts as no match.
                        NBTItem nbtItem = new NBTItem(itemStack);
                        if (nbtItem.toString().contains(fuzzyNBT)) {
                            return serialNumber;
                        }
                    } catch (Exception ignored) {
                    }
                } else if (distinguish == 0) {
                    // distinguish 0 needs both the material name and the durability to equal the
                    // stored item_id and item_data, e.g. id WOOL with data 14 matches only that
                    // one variant.
                    if (itemStack.getType().toString().equals(id) && itemStack.getDurability() == data) {
                        return serialNumber;
                    }
                } else if (distinguish == 1) {
                    // distinguish 1 ignores durability, so every variant of the material matches.
                    if (itemStack.getType().toString().equals(id)) {
                        return serialNumber;
                    }
                } else if (distinguish == 2) {
                    // distinguish 2 deserializes the stored stack for each candidate row and uses
                    // isSimilar, which compares everything but amount, so name, lore and
                    // enchantments must all match. Values outside 0 to 2 never match.
                    String storedItemData = rs.getString("item_stack");
                    ItemStack storedItem = ISerializer.deserializeItemStack(storedItemData);
                    if (storedItem != null && storedItem.isSimilar(itemStack)) {
                        return serialNumber;
                    }
                }
            }
        } catch (SQLException e) {
            // A database error ends the scan early and the stack is reported as not banned.
            Banit.plugin.getLogger().severe("Failed to check banned item: " + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean isBannedItemClear(String world, String serialNumber) {
        // Returns the stored clear_item flag, or false when the rule is missing or the query
        // fails, so a vanished rule is treated as not clearing.
        String sql = "SELECT clear_item FROM banit_items WHERE world = ? AND serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getBoolean("clear_item");
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get item clear status: " + e.getMessage());
        }
        return false;
    }

    @Override
    public String getBannedItemMode(String world, String serialNumber) {
        // Falls back to mode a, the column's own default, when no row exists or the query fails; a
        // row whose mode is NULL returns null, not a.
        String sql = "SELECT mode FROM banit_items WHERE world = ? AND serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("mode");
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get item mode: " + e.getMessage());
        }
        return "a";
    }

    @Override
    public String getBannedItemReason(String world, String serialNumber) {
        // Falls back to the configured default reason only when the row is missing or the query
        // fails; a stored NULL reason comes back as null.
        String sql = "SELECT reason FROM banit_items WHERE world = ? AND serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString("reason");
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get item reason: " + e.getMessage());
        }
        return configManager.getDefaultReason();
    }

    @Override
    public void addBannedBlock(String world, String serialNumber, Block block, int distinguish, boolean clear, String mode, String reason) {
        // Both tile fields stay null for a block without a tile entity or on any NBT error, which
        // leaves the rule matching by type and data only.
        String tileID = null;
        String subTileName = null;

        try {
            // The tile entity is read from the block's state, so its id and SubTileName are
            // captured as they are at the moment of adding.
            NBTTileEntity nbtTileEntity = new NBTTileEntity(block.getState());
            if (nbtTileEntity.hasKey("id")) {
                tileID = nbtTileEntity.getString("id");
            }
            if (nbtTileEntity.hasKey("SubTileName")) {
                subTileName = nbtTileEntity.getString("SubTileName");
            }
        } catch (Exception ignored) {
        }

        // The material name and data byte are always stored, even when tile fields were found,
        // though isBannedBlock then does not consult them.
        addBannedBlockWithTile(world, serialNumber, block.getType().toString(), block.getData(),
                distinguish, clear, mode, reason, tileID, subTileName);
    }

    /**
     * Upserts one block rule keyed by world and serial number. A non-null tileID or subTileName
     * switches isBannedBlock to tile matching for this rule, in which case id, data and
     * distinguish are stored but not read during checks.
     */
    public void addBannedBlockWithTile(String world, String serialNumber, String id, byte data,
                                       int distinguish, boolean clear, String mode, String reason,
                                       String tileID, String subTileName) {
        String sql = "INSERT INTO banit_blocks (world, serial_number, block_id, block_data, distinguish, " +
                "clear_block, mode, reason, tile_id, sub_tile_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE block_id=VALUES(block_id), block_data=VALUES(block_data), " +
                "distinguish=VALUES(distinguish), clear_block=VALUES(clear_block), mode=VALUES(mode), " +
                "reason=VALUES(reason), tile_id=VALUES(tile_id), sub_tile_name=VALUES(sub_tile_name)";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ps.setString(3, id);
            ps.setByte(4, data);
            ps.setInt(5, distinguish);
            ps.setBoolean(6, clear);
            ps.setString(7, mode);
            ps.setString(8, reason);
            ps.setString(9, tileID);
            ps.setString(10, subTileName);
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to add banned block: " + e.getMessage());
        }
    }

    @Override
    public void addBannedBlockDirect(String world, String serialNumber, String id, byte data,
                                     int distinguish, boolean clear, String mode, String reason) {
        // Builds a rule from a raw id and data without touching a block in the world, so tile
        // fields are always NULL.
        addBannedBlockWithTile(world, serialNumber, id, data, distinguish, clear, mode, reason, null, null);
    }

    @Override
    public void removeBannedBlock(String world, String serialNumber) {
        // Removing an unknown serial affects zero rows and is not reported.
        String sql = "DELETE FROM banit_blocks WHERE world = ? AND serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to remove banned block: " + e.getMessage());
        }
    }

    /**
     * Scans every block rule of the world in database order and returns the first matching serial,
     * or null for a null block, no match or a database error. Unlike the item and enchantment
     * checks, no permissions are consulted here.
     */
    @Override
    public String isBannedBlock(String world, Block block) {
        if (block == null) return null;

        String sql = "SELECT * FROM banit_blocks WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String serialNumber = rs.getString("serial_number");
                String id = rs.getString("block_id");
                // getByte yields 0 for a NULL block_data.
                byte data = rs.getByte("block_data");
                int distinguish = rs.getInt("distinguish");
                String tileID = rs.getString("tile_id");
                String subTileName = rs.getString("sub_tile_name");

                // A rule with either tile field set is matched only through the block's tile
                // entity NBT: the tile id must equal tileID and, when subTileName is stored, the
                // block's SubTileName must equal it too.
                if (tileID != null || subTileName != null) {
                    try {
                        // A block without a tile entity, or any NBT read error, is caught and
                        // treated as no match for this row.
                        NBTTileEntity nbtTileEntity = new NBTTileEntity(block.getState());
                        if (tileID != null && nbtTileEntity.hasKey("id")) {
                            if (nbtTileEntity.getString("id").equals(tileID)) {
                                if (subTileName != null && nbtTileEntity.hasKey("SubTileName")) {
                                    if (nbtTileEntity.getString("SubTileName").equals(subTileName)) {
                                        return serialNumber;
                                    }
                                } else if (subTileName == null) {
                                    return serialNumber;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // Without tile fields, distinguish 0 and 2 both require the material name and
                    // the data byte to match, and 1 requires the material alone; e.g. a rule STONE
                    // with data 1 and distinguish 0 matches only stone whose getData is 1.
                    if (distinguish == 0) {
                        if (block.getType().toString().equals(id) && block.getData() == data) {
                            return serialNumber;
                        }
                    } else if (distinguish == 1) {
                        if (block.getType().toString().equals(id)) {
                            return serialNumber;
                        }
                    } else if (distinguish == 2) {
                        if (block.getType().toString().equals(id) && block.getData() == data) {
                            return serialNumber;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to check banned block: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void addBannedEntity(String world, String serialNumber, Entity entity, int distinguish, String reason) {
        // Both details stay null unless the entity supports them, and both are stored with every
        // rule, but isBannedEntity reads species only for distinguish 1 and the name only for
        // distinguish 2.
        String species = null;
        String name = null;

        if (entity instanceof LivingEntity) {
            LivingEntity livingEntity = (LivingEntity) entity;
            // Only living entities can carry the custom name captured here.
            if (livingEntity.getCustomName() != null) {
                name = livingEntity.getCustomName();
            }
        }

        if (entity instanceof Ageable) {
            Ageable ageable = (Ageable) entity;
            // These adult and baby strings must match the ones isBannedEntity derives, since the
            // two are compared with equals.
            species = ageable.isAdult() ? "adult" : "baby";
        }

        addBannedEntityWithDetails(world, serialNumber, entity.getType().toString(),
                distinguish, reason, species, name);
    }

    /**
     * Upserts one entity rule keyed by world and serial number; null species or name are stored as
     * SQL NULL, which makes the matching distinguish mode ignore that detail.
     */
    public void addBannedEntityWithDetails(String world, String serialNumber, String entityType,
                                           int distinguish, String reason, String species, String name) {
        String sql = "INSERT INTO banit_entities (world, serial_number, entity_type, distinguish, " +
                "reason, species, entity_name) VALUES (?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE entity_type=VALUES(entity_type), distinguish=VALUES(distinguish), " +
                "reason=VALUES(reason), species=VALUES(species), entity_name=VALUES(entity_name)";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ps.setString(3, entityType);
            ps.setInt(4, distinguish);
            ps.setString(5, reason);
            ps.setString(6, species);
            ps.setString(7, name);
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to add banned entity: " + e.getMessage());
        }
    }

    @Override
    public void addBannedEntityDirect(String world, String serialNumber, String entityType,
                                      int distinguish, String reason) {
        // Species and name are stored as NULL, so distinguish 1 or 2 on such a rule reduces to a
        // type match.
        addBannedEntityWithDetails(world, serialNumber, entityType, distinguish, reason, null, null);
    }

    @Override
    public void removeBannedEntity(String world, String serialNumber) {
        // Removing an unknown serial affects zero rows and is not reported.
        String sql = "DELETE FROM banit_entities WHERE world = ? AND serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to remove banned entity: " + e.getMessage());
        }
    }

    /**
     * Players are never treated as banned entities. Rules are tested in database order and the
     * first match wins, and all three distinguish modes first require the entity type name to
     * equal entity_type.
     */
    @Override
    public String isBannedEntity(String world, Entity entity) {
        if (entity == null || entity instanceof Player) return null;

        String sql = "SELECT * FROM banit_entities WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String serialNumber = rs.getString("serial_number");
                String entityType = rs.getString("entity_type");
                int distinguish = rs.getInt("distinguish");
                String name = rs.getString("entity_name");
                String species = rs.getString("species");

                // distinguish 0 matches on type alone, whatever species and name were stored.
                if (distinguish == 0) {
                    if (entity.getType().toString().equals(entityType)) {
                        return serialNumber;
                    }
                } else if (distinguish == 1) {
                    if (entity.getType().toString().equals(entityType)) {
                        // With a stored species, only Ageable entities of the same age state
                        // match; a non-Ageable entity of the right type is not matched once
                        // species is set.
                        if (species != null && entity instanceof Ageable) {
                            Ageable ageable = (Ageable) entity;
                            String entitySpecies = ageable.isAdult() ? "adult" : "baby";
                            if (entitySpecies.equals(species)) {
                                return serialNumber;
                            }
                        } else if (species == null) {
                            return serialNumber;
                        }
                    }
                } else if (distinguish == 2) {
                    if (entity.getType().toString().equals(entityType)) {
                        // The stored name is compared to getCustomName with equals, so an entity
                        // without a custom name never matches a named rule, while a rule with no
                        // stored name matches every entity of the type.
                        if (name != null && entity instanceof LivingEntity) {
                            LivingEntity livingEntity = (LivingEntity) entity;
                            if (name.equals(livingEntity.getCustomName())) {
                                return serialNumber;
                            }
                        } else if (name == null) {
                            return serialNumber;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to check banned entity: " + e.getMessage());
        }
        return null;
    }

    @Override
    public void addBannedEnchantment(String world, String serialNumber, String enchName, boolean clear, String mode, String level, String reason) {
        // The level string is stored verbatim and only interpreted by matchLevel during checks, so
        // a malformed condition is accepted here.
        String sql = "INSERT INTO banit_enchantments (world, serial_number, ench_name, clear_ench, " +
                "mode, level_condition, reason) VALUES (?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE ench_name=VALUES(ench_name), clear_ench=VALUES(clear_ench), " +
                "mode=VALUES(mode), level_condition=VALUES(level_condition), reason=VALUES(reason)";

        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ps.setString(3, enchName);
            ps.setBoolean(4, clear);
            ps.setString(5, mode);
            ps.setString(6, level);
            ps.setString(7, reason);
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to add banned enchantment: " + e.getMessage());
        }
    }

    @Override
    public void removeBannedEnchantment(String world, String serialNumber) {
        String sql = "DELETE FROM banit_enchantments WHERE world = ? AND serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, serialNumber);
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to remove banned enchantment: " + e.getMessage());
        }
    }

    /**
     * The stack passed to EnchantRead.withEnchantments is replaced by its result, and that result,
     * not the original, is what gets inspected; a null result means no match. bi.ignore.<serial>
     * and bi.op exempt a player per rule with no flag to bypass them, and a null player is checked
     * against every rule.
     */
    @Override
    public String isBannedEnchantment(Player player, String world, ItemStack itemStack) {
        if (IItem.isEmpty(itemStack)) return null;

        itemStack = EnchantRead.withEnchantments(itemStack);
        if (itemStack == null) return null;

        String sql = "SELECT * FROM banit_enchantments WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                String serialNumber = rs.getString("serial_number");

                if (player != null) {
                    if (player.hasPermission("bi.ignore." + serialNumber) || player.hasPermission("bi.op")) {
                        continue;
                    }
                }

                String enchName = rs.getString("ench_name");
                String levelStr = rs.getString("level_condition");

                // An unknown stored name resolves to null and the row is skipped rather than
                // failing the scan.
                Enchantment enchantment = Enchantment.getByName(enchName);
                if (enchantment != null && itemStack.containsEnchantment(enchantment)) {
                    // Only the enchantment's level on the item is compared, e.g. a level 5
                    // enchantment with level_condition >=4 gives matchLevel(5, ">=4"), which is
                    // true.
                    int itemLevel = itemStack.getEnchantmentLevel(enchantment);
                    if (matchLevel(itemLevel, levelStr)) {
                        return serialNumber;
                    }
                }
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to check banned enchantment: " + e.getMessage());
        }
        return null;
    }

    /**
     * Parses a comparison prefix followed by an integer, and a bare number means equality.
     * Two-character operators are tested before > and <, otherwise >=3 would be read as > with the
     * text =3. Null, empty or unparsable conditions count as a match, e.g. matchLevel(2, ">x")
     * returns true, and whitespace is not trimmed, so >= 3 also matches every level.
     */
    private boolean matchLevel(int level, String levelStr) {
        if (levelStr == null || levelStr.isEmpty()) return true;

        try {
            if (levelStr.startsWith(">=")) {
                return level >= Integer.parseInt(levelStr.substring(2));
            } else if (levelStr.startsWith("<=")) {
                return level <= Integer.parseInt(levelStr.substring(2));
            } else if (levelStr.startsWith(">")) {
                return level > Integer.parseInt(levelStr.substring(1));
            } else if (levelStr.startsWith("<")) {
                return level < Integer.parseInt(levelStr.substring(1));
            } else if (levelStr.startsWith("=")) {
                return level == Integer.parseInt(levelStr.substring(1));
            } else {
                return level == Integer.parseInt(levelStr);
            }
        } catch (NumberFormatException e) {
            return true;
        }
    }

    @Override
    public List<String> getBannedWorlds() {
        // A HashSet collapses worlds found in several tables into one entry, so the returned list
        // has no duplicates and no defined order.
        Set<String> worlds = new HashSet<>();
        // The display table is left out, so a world with only a display item is not listed.
        String[] tables = {"banit_items", "banit_blocks", "banit_entities", "banit_enchantments"};

        for (String table : tables) {
            // Table names come from the fixed array above; identifiers cannot be bound as
            // statement parameters, hence the concatenation.
            String sql = "SELECT DISTINCT world FROM " + table;
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    worlds.add(rs.getString("world"));
                }
            } catch (SQLException e) {
                // Each table uses its own connection, so a failing table is logged and skipped
                // while the others still contribute.
                Banit.plugin.getLogger().severe("Failed to get banned worlds: " + e.getMessage());
            }
        }
        return new ArrayList<>(worlds);
    }

    @Override
    public List<String> getBannedItems(String world) {
        // Never null: an error or a world with no rules yields an empty list of serials in
        // database order.
        List<String> items = new ArrayList<>();
        String sql = "SELECT serial_number FROM banit_items WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                items.add(rs.getString("serial_number"));
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get banned items: " + e.getMessage());
        }
        return items;
    }

    @Override
    public List<String> getBannedBlocks(String world) {
        // Never null: an error or a world with no block rules yields an empty list.
        List<String> blocks = new ArrayList<>();
        String sql = "SELECT serial_number FROM banit_blocks WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                blocks.add(rs.getString("serial_number"));
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get banned blocks: " + e.getMessage());
        }
        return blocks;
    }

    @Override
    public List<String> getBannedEntities(String world) {
        // Never null: an error or a world with no entity rules yields an empty list.
        List<String> entities = new ArrayList<>();
        String sql = "SELECT serial_number FROM banit_entities WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                entities.add(rs.getString("serial_number"));
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get banned entities: " + e.getMessage());
        }
        return entities;
    }

    @Override
    public List<String> getBannedEnchantments(String world) {
        // Never null: an error or a world with no enchantment rules yields an empty list.
        List<String> enchantments = new ArrayList<>();
        String sql = "SELECT serial_number FROM banit_enchantments WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                enchantments.add(rs.getString("serial_number"));
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get banned enchantments: " + e.getMessage());
        }
        return enchantments;
    }

    @Override
    public void clearWorld(String world) {
        // The display table is included, so a cleared world also loses its display item.
        String[] tables = {"banit_items", "banit_blocks", "banit_entities", "banit_enchantments", "banit_world_display"};
        for (String table : tables) {
            String sql = "DELETE FROM " + table + " WHERE world = ?";
            // Each table is cleared on its own connection with the pool's default auto-commit, so
            // a failure in one table leaves the earlier deletions done and the loop continues with
            // the next.
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, world);
                ps.executeUpdate();
            } catch (SQLException e) {
                Banit.plugin.getLogger().severe("Failed to clear world " + world + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void clearAll() {
        String[] tables = {"banit_items", "banit_blocks", "banit_entities", "banit_enchantments", "banit_world_display"};
        for (String table : tables) {
            // TRUNCATE empties the table for every world and resets its AUTO_INCREMENT counter; in
            // MySQL it commits implicitly and cannot be rolled back.
            String sql = "TRUNCATE TABLE " + table;
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.executeUpdate();
            } catch (SQLException e) {
                Banit.plugin.getLogger().severe("Failed to clear all data: " + e.getMessage());
            }
        }
    }

    /**
     * Looks up a serial number across items, blocks, entities and enchantments in that order and
     * encodes the first table's first row as a colon-separated string prefixed with its kind. The
     * lookup ignores world, so a serial used in several worlds yields whichever row the database
     * returns first. An error in one table is logged and the search moves to the next, and null
     * comes back only when no table has the serial.
     */
    @Override
    public String getFlags(String serialNumber) {
        String sql = "SELECT * FROM banit_items WHERE serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, serialNumber);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String world = rs.getString("world");
                String id = rs.getString("item_id");
                // item_data is read as int here, so a NULL shows as 0.
                int data = rs.getInt("item_data");
                int distinguish = rs.getInt("distinguish");
                String key = rs.getString("nbt_key");
                String value = rs.getString("nbt_value");
                String fuzzyNBT = rs.getString("fuzzy_nbt");

                // NULL NBT fields become empty strings so each field keeps its position, e.g. id
                // DIAMOND_SWORD, data 0, distinguish 1 and no NBT in world world give
                // item:DIAMOND_SWORD:0:1::::world.
                String keyStr = key != null ? key : "";
                String valueStr = value != null ? value : "";
                String fuzzyNBTStr = fuzzyNBT != null ? fuzzyNBT : "";

                return "item:" + id + ":" + data + ":" + distinguish + ":" + keyStr + ":" + valueStr + ":" + fuzzyNBTStr + ":" + world;
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get item flags: " + e.getMessage());
        }

        sql = "SELECT * FROM banit_blocks WHERE serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, serialNumber);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String world = rs.getString("world");
                String id = rs.getString("block_id");
                int data = rs.getInt("block_data");
                int distinguish = rs.getInt("distinguish");
                String tileID = rs.getString("tile_id");
                String subTileName = rs.getString("sub_tile_name");

                String tileIDStr = tileID != null ? tileID : "";
                String subTileNameStr = subTileName != null ? subTileName : "";

                // e.g. block_id CHEST, data 2, distinguish 0, tile id Chest and no sub tile name
                // in world nether encode as block:CHEST:2:0:Chest::nether.
                return "block:" + id + ":" + data + ":" + distinguish + ":" + tileIDStr + ":" + subTileNameStr + ":" + world;
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get block flags: " + e.getMessage());
        }

        sql = "SELECT * FROM banit_entities WHERE serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, serialNumber);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String world = rs.getString("world");
                String entityType = rs.getString("entity_type");
                int distinguish = rs.getInt("distinguish");
                String name = rs.getString("entity_name");
                String species = rs.getString("species");

                String nameStr = name != null ? name : "";
                String speciesStr = species != null ? species : "";

                // The name field precedes species in this encoding, the reverse of the order the
                // columns are read in.
                return "entity:" + entityType + ":" + distinguish + ":" + nameStr + ":" + speciesStr + ":" + world;
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get entity flags: " + e.getMessage());
        }

        sql = "SELECT * FROM banit_enchantments WHERE serial_number = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, serialNumber);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String world = rs.getString("world");
                String enchName = rs.getString("ench_name");
                String level = rs.getString("level_condition");

                // level_condition is not null-guarded, so a NULL condition is concatenated as the
                // text null.
                return "ench:" + enchName + ":" + level + ":" + world;
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get enchantment flags: " + e.getMessage());
        }

        return null;
    }

    /**
     * Collects every rule of the world into one map keyed by serial number, each value a map of
     * display fields whose keys depend on Type (Item, Block, Entity, Ench). Tables are read in the
     * order items, blocks, entities, enchantments, so a serial present in two tables keeps the
     * later table's entry. Item NBT fields, block tile fields and entity species and name are put
     * in only when not null, as YamlDataStorage does.
     */
    @Override
    public Map<String, Map<String, Object>> getAllBannedInfo(String world) {
        Map<String, Map<String, Object>> result = new HashMap<>();

        String sql = "SELECT * FROM banit_items WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, Object> info = new HashMap<>();
                String serialNumber = rs.getString("serial_number");
                info.put("Type", "Item");
                info.put("ID", rs.getString("item_id"));
                // getInt turns a NULL item_data into 0.
                info.put("Data", rs.getInt("item_data"));
                info.put("Distinguish", rs.getInt("distinguish"));
                info.put("Clear", rs.getBoolean("clear_item"));
                info.put("Mode", rs.getString("mode"));
                info.put("Reason", rs.getString("reason"));
                // The serialized stack text is passed through as stored; deserializing it is left
                // to whoever reads the map.
                info.put("ItemStack", rs.getString("item_stack"));
                putIfNotNull(info, "Key", rs.getString("nbt_key"));
                putIfNotNull(info, "Value", rs.getString("nbt_value"));
                putIfNotNull(info, "FuzzyNBT", rs.getString("fuzzy_nbt"));
                result.put(serialNumber, info);
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get all item info: " + e.getMessage());
        }

        sql = "SELECT * FROM banit_blocks WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, Object> info = new HashMap<>();
                String serialNumber = rs.getString("serial_number");
                info.put("Type", "Block");
                info.put("ID", rs.getString("block_id"));
                // getInt turns a NULL block_data into 0.
                info.put("Data", rs.getInt("block_data"));
                info.put("Distinguish", rs.getInt("distinguish"));
                info.put("Clear", rs.getBoolean("clear_block"));
                info.put("Mode", rs.getString("mode"));
                info.put("Reason", rs.getString("reason"));
                putIfNotNull(info, "TileID", rs.getString("tile_id"));
                putIfNotNull(info, "SubTileName", rs.getString("sub_tile_name"));
                result.put(serialNumber, info);
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get all block info: " + e.getMessage());
        }

        sql = "SELECT * FROM banit_entities WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, Object> info = new HashMap<>();
                String serialNumber = rs.getString("serial_number");
                info.put("Type", "Entity");
                info.put("EntityType", rs.getString("entity_type"));
                info.put("Distinguish", rs.getInt("distinguish"));
                info.put("Reason", rs.getString("reason"));
                putIfNotNull(info, "Species", rs.getString("species"));
                putIfNotNull(info, "Name", rs.getString("entity_name"));
                result.put(serialNumber, info);
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get all entity info: " + e.getMessage());
        }

        sql = "SELECT * FROM banit_enchantments WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Map<String, Object> info = new HashMap<>();
                String serialNumber = rs.getString("serial_number");
                info.put("Type", "Ench");
                info.put("EnchName", rs.getString("ench_name"));
                info.put("Clear", rs.getBoolean("clear_ench"));
                info.put("Mode", rs.getString("mode"));
                info.put("Level", rs.getString("level_condition"));
                info.put("Reason", rs.getString("reason"));
                result.put(serialNumber, info);
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get all enchantment info: " + e.getMessage());
        }

        return result;
    }

    /**
     * Optional fields are left out of the info map when the column is NULL, so the matchers can
     * treat their presence as the signal for an NBT, tile or entity-detail rule.
     */
    private static void putIfNotNull(Map<String, Object> info, String key, String value) {
        if (value != null) info.put(key, value);
    }

    /**
     * Replaces any previous display item for the world through the UNIQUE world column; the stack
     * is serialized the same way as item rules.
     */
    @Override
    public void setWorldDisplayItem(String world, ItemStack item) {
        String sql = "INSERT INTO banit_world_display (world, display_item) VALUES (?, ?) " +
                "ON DUPLICATE KEY UPDATE display_item = VALUES(display_item)";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setString(2, ISerializer.serializerItemStack(item, true));
            ps.executeUpdate();
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to set world display item: " + e.getMessage());
        }
    }

    /**
     * Returns null when the world has no display row, the stored value is NULL or the query fails;
     * otherwise whatever ISerializer.deserializeItemStack builds from the text setWorldDisplayItem
     * wrote.
     */
    @Override
    public ItemStack getWorldDisplayItem(String world) {
        String sql = "SELECT display_item FROM banit_world_display WHERE world = ?";
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, world);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String itemData = rs.getString("display_item");
                if (itemData != null) {
                    return ISerializer.deserializeItemStack(itemData);
                }
            }
        } catch (SQLException e) {
            Banit.plugin.getLogger().severe("Failed to get world display item: " + e.getMessage());
        }
        return null;
    }
}
