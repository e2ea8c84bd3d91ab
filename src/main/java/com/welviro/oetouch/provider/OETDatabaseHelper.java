/*
 * Creates and migrates the local SQLite database "oetouch.db" through SQLiteOpenHelper, issuing
 * DDL through a TableManager. The schema version is packed from major and minor numbers. onCreate
 * builds all four tables. onUpgrade either rebuilds everything, for a nonzero target minor or an
 * unknown old major, or adds columns step by step according to the old major version. Downgrades
 * drop and rebuild. Every rebuild goes through dropAllTables, which also drops three product-group
 * tables and then calls createAllTables, so stored rows are lost on those paths.
 */
package com.welviro.oetouch.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welviro.oetouch.provider.db.SqlColumns;
import com.welviro.oetouch.provider.db.TableManager;

public class OETDatabaseHelper extends SQLiteOpenHelper {
    public OETDatabaseHelper(Context context) {
        // packVersion(5, 0) is 5 << 16 = 327680, the version SQLiteOpenHelper compares against the
        // stored one to choose onCreate, onUpgrade or onDowngrade.
        super(context, "oetouch.db", null, packVersion(5, 0));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TableManager tb = new TableManager(db);
        createAllTables(tb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TableManager tb = new TableManager(db);

        // A nonzero minor version forces the schema to be rebuilt from scratch.
        if (hasMinorVersion(newVersion)) {
            // dropAllTables recreates the tables too, so the database is usable after this branch.
            dropAllTables(tb);
        } else {
            // The flags skip column groups that the old version already has or that the case just
            // created with a full table.
            boolean skipFirstUpgrade = false;
            boolean skipSubsequentUpgrade = false;
            // Old major 4 sets skipFirstUpgrade and falls through to case 3's break, so it gets
            // only the follow-up and cost columns. Major 3 gets all three column groups. Major 2
            // creates both missing tables already complete, so both order_addl steps are skipped.
            switch (getMajorVersion(oldVersion)) {
                case 5: {
                    return;
                }
                case 4:
                    skipFirstUpgrade = true;
                case 3:
                    break;
                case 2: {
                    createOrderAddl(tb);
                    createSessionSettings(tb);
                    tb.addColumns("cart_items", SqlColumns.integer("avail_type", false), SqlColumns.text("avail_cmt"));
                    skipFirstUpgrade = true;
                    skipSubsequentUpgrade = true;
                    break;
                }
                // Any other old major, such as 0, 1 or one above 5, has no migration path and is
                // rebuilt from scratch.
                default: {
                    dropAllTables(tb);
                    return;
                }
            }
            // These columns already exist when order_addl was just created by createOrderAddl,
            // which is why case 2 sets this flag.
            if (!skipFirstUpgrade) {
                tb.addColumns("order_addl", SqlColumns.text("orderby_ovrd"), SqlColumns.text("orderby_contact"));
            }
            if (!skipSubsequentUpgrade) {
                tb.addColumns("order_addl", SqlColumns.dateTime("followup_date"), SqlColumns
                        .text("followup_note"));
            }
            // Runs on every stepwise path (majors 2, 3 and 4), so these cost columns are added
            // exactly once per upgrade.
            tb.addColumns(
                    "cart_items",
                    SqlColumns.text("cogs_cost", false),
                    SqlColumns.text("comm_cost", false),
                    SqlColumns.text("cogs_gp", false),
                    SqlColumns.text("comm_gp", false),
                    SqlColumns.text("current_basis"),
                    SqlColumns.text("current_formula"),
                    SqlColumns.text("unit_cogs_cost", false),
                    SqlColumns.text("unit_comm_cost", false),
                    SqlColumns.text("basis_name_list"),
                    SqlColumns.integer("has_prc_ovrd", false));
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TableManager tb = new TableManager(db);
        dropAllTables(tb);
    }

    /**
     * Creates only the four tables that the content provider serves.
     */
    private void createAllTables(TableManager tb) {
        createSessionSettings(tb);
        createCartItems(tb);
        createPhotos(tb);
        createOrderAddl(tb);
    }

    /**
     * New installs get every column here while upgrades get them through addColumns in onUpgrade,
     * so any column added must go in both places.
     */
    private void createCartItems(TableManager tb) {
        tb.createTable(
                "cart_items",
                SqlColumns.primaryKey("_id"),
                SqlColumns.text("product_id"),
                SqlColumns.text("product_desc"),
                SqlColumns.integer("quantity", false),
                SqlColumns.text("uom"),
                SqlColumns.integer("uom_qty", false),
                SqlColumns.text("unit_price", false),
                SqlColumns.text("price", false),
                SqlColumns.text("price_uom"),
                SqlColumns.integer("price_per_qty", false),
                SqlColumns.integer("sell_pack_qty", false),
                SqlColumns.text("thumbnail_url"),
                SqlColumns.text("comment"),
                SqlColumns.integer("avail_type", false),
                SqlColumns.text("avail_cmt"),
                SqlColumns.text("cogs_cost", false),
                SqlColumns.text("comm_cost", false),
                SqlColumns.text("cogs_gp", false),
                SqlColumns.text("comm_gp", false),
                SqlColumns.text("current_basis"),
                SqlColumns.text("current_formula"),
                SqlColumns.text("unit_cogs_cost", false),
                SqlColumns.text("unit_comm_cost", false),
                SqlColumns.text("basis_name_list"),
                SqlColumns.integer("has_prc_ovrd", false));
    }

    private void createSessionSettings(TableManager tb) {
        tb.createTable(
                "session_settings",
                SqlColumns.primaryKey("_id"),
                SqlColumns.text("sel_shipto"),
                SqlColumns.integer("last_interaction", false));
    }

    private void createPhotos(TableManager tb) {
        tb.createTable(
                "photos",
                SqlColumns.primaryKey("_id"),
                SqlColumns.text("uri"),
                SqlColumns.text("description"),
                SqlColumns.dateTime("taken_time"),
                SqlColumns.dateTime("sent_time"));
    }

    /**
     * Already includes the orderby and follow-up columns that onUpgrade adds for older majors.
     */
    private void createOrderAddl(TableManager tb) {
        tb.createTable(
                "order_addl",
                SqlColumns.primaryKey("_id"),
                SqlColumns.text("customer_po"),
                SqlColumns.text("release_number"),
                SqlColumns.dateTime("required_dt"),
                SqlColumns.text("order_status"),
                SqlColumns.text("ship_via"),
                SqlColumns.text("ship_branch"),
                SqlColumns.text("ship_instructions"),
                SqlColumns.text("internal_notes"),
                SqlColumns.text("st_addr1_ovrd"),
                SqlColumns.text("st_addr2_ovrd"),
                SqlColumns.text("st_city_ovrd"),
                SqlColumns.text("st_st_ovrd"),
                SqlColumns.text("st_zip_ovrd"),
                SqlColumns.text("orderby_phone_ovrd"),
                SqlColumns.text("orderby_email_ovrd"),
                SqlColumns.text("orderby_ovrd"),
                SqlColumns.text("orderby_contact"),
                SqlColumns.dateTime("followup_date"),
                SqlColumns.text("followup_note"));
    }

    /**
     * The three product-group tables are dropped here but never created by this class.
     */
    private void dropAllTables(TableManager tb) {
        tb.dropTable("prod_group_items_group");
        tb.dropTable("prod_group_items");
        tb.dropTable("prod_groups");
        tb.dropTable("cart_items");
        tb.dropTable("session_settings");
        tb.dropTable("photos");
        tb.dropTable("order_addl");
        createAllTables(tb);
    }

    // Versions keep the major number in the high 16 bits and the minor number in the low 16 bits.
    private static int packVersion(int major, int incremental) {
        // Major 5 with minor 1 gives 0x50001 = 327681; a minor above 0xFFFF would spill into the
        // major bits, so it must stay within 0 to 65535.
        return (major << 16) | incremental;
    }

    private static int getMajorVersion(int packed) {
        // The mask keeps the result within 0 to 65535 even though the shift keeps the sign bit.
        return (packed >> 16) & 0xFFFF;
    }

    private static int getMinorVersion(int packed) {
        return packed & 0XFFFF;
    }

    private static boolean hasMinorVersion(int packed) {
        // A zero minor counts as none, so 5.0 takes the stepwise path and 5.1 forces a rebuild.
        return getMinorVersion(packed) > 0;
    }
}
