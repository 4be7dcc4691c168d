/*
 * Migrates the app's SQLite schema one version at a time: upgrade() visits each version from
 * oldVersion + 1 to newVersion in order and runs that version's step, either inline or through a
 * private helper. Column additions catch and ignore exceptions, so a column that already exists
 * does not stop the upgrade. Rebuild steps rename the old table, create the new schema, copy the
 * rows across and drop the renamed table. Later steps depend on earlier ones; for example, version
 * 32 copies envelope columns that versions 13 to 30 add. Any version without a case throws.
 */
package com.soltario.envelopes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.UUID;

public abstract class UpgradeHelper {
    /**
     * Runs without a try, so an existing locations table makes execSQL throw out of upgrade(), and
     * later versions do not run.
     */
    private static void createLocationsTable(SQLiteDatabase db) {
        String sql = "create table locations ("
                + "_id integer primary key autoincrement, "
                + "receiver_id integer, "
                + "latitude decimal(8,5), "
                + "longitude decimal(8,5), "
                + "maidenhead char(6)"
                + ");";

        db.execSQL(sql);
    }

    /**
     * Gives every existing frequents row a random UUID, then rebuilds the table so uuid is not
     * null and unique. The accounts uuid add has its own try, so its failure does not skip the
     * frequents work.
     */
    private static void upgradeFrequentsUuid(SQLiteDatabase db) {
        // 1) create column for account uuid
        try {
            String sqlAccount = "alter table accounts add column uuid char(36);";
            db.execSQL(sqlAccount);
        } catch (Exception e) { }
        // 2) add uuid column to frequents, generate uuids
        // and rebuild the table with a unique uuid
        Cursor freqsCursor = null;
        // The uuid add comes first in this try, so if frequents already has uuid, as version 22
        // creates it, every later statement here is skipped.
        try {
            String sql = "alter table frequents add column uuid char(36);";
            db.execSQL(sql);

            // Only _id is read; each row then gets its own UUID through an update keyed by that
            // _id.
            freqsCursor = db.query(true, "frequents", new String[] {
                    "_id"
            }, null, null, null, null, null, null);
            if (freqsCursor != null) {
                int columnIndex = freqsCursor.getColumnIndex("_id");
                while (freqsCursor.moveToNext()) {
                    long id = freqsCursor.getLong(columnIndex);

                    ContentValues values = new ContentValues();
                    UUID uuid = UUID.randomUUID();
                    values.put("uuid", uuid.toString());

                    db.update("frequents", values, "_id = ? ", new String[] {
                            Long.toString(id)
                    });
                }
            }

            // The rename runs only after every row has a UUID, because the new uuid column is not
            // null and the copy would reject null values.
            db.execSQL("alter table frequents rename to tmp_frequents; ");
            String freqSql = "create table frequents (" +
                    "_id integer primary key autoincrement, " +
                    "uuid char(36) not null " +
                    "unique, " +
                    "receiver text not null, " +
                    "envelope int not null, " +
                    "account int not null, " +
                    "last_amount decimal(12,2) not null, " +
                    "latitude decimal(8,5), " +
                    "longitude decimal(8,5), "
                    + "maidenhead char(6), "
                    + "visible tinyint default 1, "
                    + "nonce char(40), "
                    + "modified_id bigint, "
                    + "need_to_sync tinyint "
                    + ");";
            db.execSQL(freqSql);

            // _id is not copied, so rows get fresh autoincrement ids; nonce and modified_id start
            // null, and need_to_sync is 1 for every row.
            String copySql = " insert into frequents ("
                    + "uuid, "
                    + "receiver, "
                    + "envelope, "
                    + "account, "
                    + "last_amount, "
                    + "latitude, "
                    + "longitude, "
                    + "maidenhead, "
                    + "visible, "
                    + "need_to_sync"
                    + ") "
                    + " select "
                    + "uuid, "
                    + "receiver, "
                    + "envelope, "
                    + "account, "
                    + "last_amount, "
                    + "latitude, "
                    + "longitude, "
                    + "maidenhead, "
                    + "visible, "
                    + " 1 "
                    + " from tmp_frequents; ";
            db.execSQL(copySql);
            db.execSQL(" drop table tmp_frequents; ");
        } catch (Exception e) {

        } finally {
            // Closed in finally so the cursor is released even when a statement throws.
            if (freqsCursor != null)
                freqsCursor.close();
        }
    }

    /**
     * Each table's two columns share one try, so a failing nonce add skips need_to_sync for that
     * table, but the accounts pair still runs after an envelopes failure.
     */
    private static void addNonceAndSyncColumns(SQLiteDatabase db) {
        String nonceColumn = "alter table envelopes add column nonce char(40);";
        String syncColumn = "alter table envelopes add column need_to_sync tinyint;";
        try {
            db.execSQL(nonceColumn);
            db.execSQL(syncColumn);
        } catch (Exception e) {
        }

        nonceColumn = "alter table accounts add column nonce char(40);";
        syncColumn = "alter table accounts add column need_to_sync tinyint;";
        try {
            db.execSQL(nonceColumn);
            db.execSQL(syncColumn);
        } catch (Exception e) {
        }
    }

    /**
     * local_weight starts as a copy of weight. One try covers all three statements, so if
     * local_weight already exists, neither the copy nor local_visible runs.
     */
    private static void addLocalWeightColumns(SQLiteDatabase db) {
        String weightColumn = "alter table envelopes add column local_weight smallint(5) not null default 0;";
        String updateWeights = "update envelopes set local_weight = weight";
        String visibleColumn = "alter table envelopes add column local_visible tinyint not null default 1;";
        try {
            db.execSQL(weightColumn);
            db.execSQL(updateWeights);
            db.execSQL(visibleColumn);
        } catch (Exception e) {
        }
    }

    private static void addEnvelopeVisibleColumn(SQLiteDatabase db) {
        String sql = "alter table envelopes add column visible tinyint not null default 1;";
        // If the column exists, execSQL throws and the empty catch makes this step a no-op; the
        // next two steps work the same way.
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    private static void addAccountVisibleColumn(SQLiteDatabase db) {
        String sql = "alter table accounts add column visible tinyint not null default 1;";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    private static void addTransactionNonceColumn(SQLiteDatabase db) {
        String sql = "alter table transactions add column nonce char(40);";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    private static void upgradeTransactionsTable(SQLiteDatabase db) {
        Transactions.upgradeTable(db);
    }

    private static void addEnvelopePeriodExtraColumn(SQLiteDatabase db) {
        // The empty default fills period_extra on existing rows; version 32 then derives values
        // from period for monthly and weekly codes.
        String sql = "alter table envelopes add column period_extra varchar(45) not null default '';";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    private static void createIncomesTable(SQLiteDatabase db) {
        // _id is a plain integer primary key, so it aliases the rowid and is assigned when
        // omitted.
        String sql = "create table incomes (_id integer primary key not null, uuid char(36), idx integer not null, amount decimal(12,2) not null, period integer not null, status char(3) not null, nonce char(40), need_to_sync tinyint );";

        try {
            db.execSQL(sql);
        } catch (Exception e) {
        }
    }

    /**
     * The copy names every column, so temp_envelopes must hold these columns, in any order.
     */
    private static void migrateEnvelopesPeriodFormat(SQLiteDatabase db) {
        // None of this rebuild is in a try, so any failure propagates out of upgrade(); the copy
        // keeps each row's _id.
        db.execSQL("ALTER TABLE envelopes RENAME TO temp_envelopes");
        db.execSQL("create table envelopes (_id integer primary key not null, "
                + "uuid char(36), name varchar(45) not null, current_amount decimal(12,2) not null, "
                + "start_amount decimal(12,2) not null, "
                + "annual_amount decimal(12,2), "
                + "weight smallint(5) not null, "
                + "type char(10) not null default 'ENV_REG', "
                + "period char(3) not null default 'MON',"
                + "period_extra varchar(45) not null default '1',"
                + "reset_date datetime,"
                + "downgraded tinyint not null default 0, "
                + "visible tinyint not null default 1, "
                + "nonce char(40), "
                + "local_visible tinyint not null default 1, "
                + "local_weight smallint(5) not null, "
                + "need_to_sync tinyint "
                + ");");
        String envelopeColumns = "_id, uuid, name, current_amount, start_amount, annual_amount, "
                + "weight, type, period, period_extra, reset_date, downgraded, visible, nonce, "
                + "local_visible, local_weight, need_to_sync";
        db.execSQL("INSERT INTO envelopes (" + envelopeColumns + ") SELECT " + envelopeColumns
                + " FROM temp_envelopes");
        db.execSQL("DROP TABLE temp_envelopes");
        // Monthly codes become period 'MON' with the rest of the code as period_extra: version
        // 13's default 'M1' gives 'MON' and '1', and 'M15' gives 'MON' and '15'.
        db.execSQL("UPDATE envelopes SET period_extra = substr(period, 2), period = 'MON' WHERE substr(period, 1, 1) = 'M'");
        // Weekly 'We' codes map to a weekday number counted from 0: 'WeS' gives 0, 'WeW' gives 3
        // and 'WeA' gives 6, each with period 'WEK'.
        db.execSQL("UPDATE envelopes SET period_extra = case period "
                + "when 'WeS' then 0 "
                + "when 'WeM' then 1 "
                + "when 'WeT' then 2 "
                + "when 'WeW' then 3 "
                + "when 'WeR' then 4 "
                + "when 'WeF' then 5 "
                + "when 'WeA' then 6 "
                + "end, period = 'WEK' WHERE substr(period, 1, 2) = 'We'");
        // Runs last, so every ENV_IRR envelope ends as 'ANN' with an empty period_extra, whatever
        // the two updates above set.
        db.execSQL("UPDATE envelopes SET period = 'ANN', period_extra = '' WHERE type = 'ENV_IRR'");
    }

    private static void markIncomeEnvelopesForSync(SQLiteDatabase db) {
        // Every ENV_INC envelope is flagged need_to_sync = 1 and takes period and period_extra
        // from two LIMIT 1 subqueries over ENV_REG envelopes. Without ORDER BY, which regular
        // envelope supplies them is up to SQLite.
        db.execSQL("UPDATE envelopes SET "
                + "need_to_sync = 1,"
                + "period = (SELECT period FROM envelopes WHERE type = 'ENV_REG' LIMIT 1), "
                + "period_extra = (SELECT period_extra FROM envelopes WHERE type = 'ENV_REG' LIMIT 1) "
                + "WHERE type = 'ENV_INC'");
    }

    /**
     * An existing column is skipped, as in version 37: the version 19 rebuild already creates
     * these columns. Errors in versions 36 and 39 are not caught; an existing table throws out of
     * upgrade().
     */
    private static void addTransactionScheduleColumns(SQLiteDatabase db) {
        String addSchedule = "ALTER TABLE transactions ADD COLUMN schedule varchar(50);";
        String addReminder = "ALTER TABLE transactions ADD COLUMN reminder int;";
        // Separate tries let reminder be added even when schedule already exists.
        try {
            db.execSQL(addSchedule);
        } catch (Exception e) {
        }
        try {
            db.execSQL(addReminder);
        } catch (Exception e) {
        }
    }

    private static void addTransactionAmountRuleColumns(SQLiteDatabase db) {
        String addAmt = "ALTER TABLE transactions ADD COLUMN amt_specified decimal(12,2);";
        String addRuleType = "ALTER TABLE transactions ADD COLUMN rule_type varchar(10);";
        // Separate tries again, so either column may already exist without blocking the other.
        try {
            db.execSQL(addAmt);
        } catch (Exception e) {
        }
        try {
            db.execSQL(addRuleType);
        } catch (Exception e) {
        }
    }

    private static void createRememberedTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE remembered_sets ("
                + "_id integer primary key not null, "
                + "refill_set_id int not null, "
                + "uuid char(36), "
                + "set_type varchar(3), "
                + "description varchar(45), "
                + "visible tinyint not null default 1, "
                + "account_id int, "
                + "schedule varchar(50), "
                + "reminder int, "
                + "start_date datetime, "
                + "receiver varchar(45), "
                + "notes varchar(255), "
                + "sweep_envelope_id int, "
                + "action varchar(15) "
                + ");");

        // remembered_rules has trans_type from the start, so version 38's attempt to add it throws
        // and is ignored.
        db.execSQL("CREATE TABLE remembered_rules ("
                + "_id integer primary key not null, "
                + "refill_set_id int, "
                + "envelope_id int, "
                + "account_id int, "
                + "type char(10), "
                + "trans_type char(45), "
                + "amt_specified decimal(12, 2) "
                + ");");
    }

    private static void addAccountLocalColumns(SQLiteDatabase db) {
        try {
            // Version 16 creates accounts with both columns, so on that path both adds throw and
            // are ignored; separate tries keep one add from blocking the other.
            db.execSQL("ALTER TABLE accounts ADD COLUMN local_visible tinyint not null default 1;");
        } catch (Exception e) {
        }
        try {
            db.execSQL("ALTER TABLE accounts ADD COLUMN local_weight smallint(5) not null default 0;");
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds remembered_rules and then envelopes with fixed schemas. Apart from the first add,
     * nothing here is guarded, so a failure propagates out of upgrade().
     */
    private static void recreateRememberedRules(SQLiteDatabase db) {
        try {
            // Ensures trans_type exists before the positional copy below.
            db.execSQL("ALTER TABLE remembered_rules ADD COLUMN trans_type char(45);");
        } catch (Exception e) {
        }

        db.execSQL("ALTER TABLE remembered_rules RENAME TO temp_remembered_rules");
        db.execSQL("CREATE TABLE remembered_rules ("
                + "_id integer primary key not null, "
                + "refill_set_id int, "
                + "envelope_id int, "
                + "account_id int, "
                + "type char(10), "
                + "trans_type char(45), "
                + "amt_specified decimal(12, 2) "
                + ");");
        // SELECT * copies by position, so temp_remembered_rules must hold seven columns in the new
        // table's order; version 36 creates it that way.
        db.execSQL("INSERT INTO remembered_rules SELECT * FROM temp_remembered_rules");
        db.execSQL("DROP TABLE temp_remembered_rules");

        // Same envelopes rebuild as migrateEnvelopesPeriodFormat, but with a positional SELECT
        // * copy.
        db.execSQL("ALTER TABLE envelopes RENAME TO temp_envelopes");
        db.execSQL("create table envelopes (_id integer primary key not null, "
                + "uuid char(36), name varchar(45) not null, current_amount decimal(12,2) not null, "
                + "start_amount decimal(12,2) not null, "
                + "annual_amount decimal(12,2), "
                + "weight smallint(5) not null, "
                + "type char(10) not null default 'ENV_REG', "
                + "period char(3) not null default 'MON',"
                + "period_extra varchar(45) not null default '1',"
                + "reset_date datetime,"
                + "downgraded tinyint not null default 0, "
                + "visible tinyint not null default 1, "
                + "nonce char(40), "
                + "local_visible tinyint not null default 1, "
                + "local_weight smallint(5) not null, "
                + "need_to_sync tinyint "
                + ");");
        // The positional copy needs temp_envelopes to hold these 17 columns in this order, which
        // version 32's rebuild with the same definition provides.
        db.execSQL("INSERT INTO envelopes SELECT * FROM temp_envelopes");
        db.execSQL("DROP TABLE temp_envelopes");
    }

    private static void createDebtInfoTable(SQLiteDatabase db) {
        // SQLite uses declared types only for affinity, so decimal(8,7) and decimal(12,2) enforce
        // no precision or range.
        db.execSQL("CREATE TABLE debt_info ("
                + "_id integer primary key not null, "
                + "account_id int not null, "
                + "interest_rate decimal(8,7) not null, "
                + "maximum_balance decimal(12,2) not null, "
                + "debt_payment_envelope_id int not null, "
                + "debt_balance_envelope_id int not null "
                + ");");
    }

    /**
     * Steps run in ascending version order: an oldVersion of 30 and a newVersion of 33 run cases
     * 31, 32 and 33, and equal versions run nothing. A step that throws stops the loop, so later
     * versions are not applied in that call.
     */
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for ( int i = oldVersion + 1; i <= newVersion; i++ ) {
            switch ( i ) {
                // Version 9 changes nothing but needs a case so that default does not throw.
                case 9:
                    break;
                case 10:
                    createLocationsTable(db);
                    break;
                case 11:
                    // Each coordinate column has its own try, so an existing latitude column does
                    // not block longitude.
                    String latColumn = "alter table transactions add column latitude varchar(45);";
                    try {
                        db.execSQL(latColumn);
                    } catch (Exception e) { }
                    String longColumn = "alter table transactions add column longitude varchar(45);";
                    try {
                        db.execSQL(longColumn);
                    } catch (Exception e) { }

                    break;
                case 12:
                    // Adding a not-null column to a table that has rows needs a non-null default,
                    // hence ''.
                    String sql = "alter table transactions add column description text not null default '';";
                    try {
                        db.execSQL(sql);
                    } catch(Exception e) { }

                    break;
                case 13:
                    try {
                        // Declared char(7) here and char(10) after version 32; SQLite enforces
                        // neither length, so 'ENV_REG' fits both.
                        db.execSQL("alter table envelopes add column type char(7) not null default 'ENV_REG';");
                    } catch (Exception e) {}
                    try {
                        // Existing envelopes get 'M1', a code in the format that version 32
                        // converts.
                        db.execSQL("alter table envelopes add column period char(3) not null default 'M1';");
                    }catch (Exception e) {}
                    break;
                case 14:
                    // Existing rows get status ''; version 19 recreates status as a nullable
                    // varchar(10) and copies the values across.
                    String statusString = "alter table transactions add column status varchar(10) not null default '';";
                    try {
                        db.execSQL(statusString);
                    } catch (Exception e) {
                    }
                    break;
                case 15:
                    // Existing rows become type 'DEB', and version 19 keeps 'DEB' as the default.
                    String typeString = "alter table transactions add column type char(3) not null default 'DEB';";
                    try {
                        db.execSQL(typeString);
                    } catch (Exception e) {}

                    String parentIdString = "alter table transactions add column parent_id char(36);";
                    // parent_id has its own try, so an existing type column does not block it.
                    try {
                        db.execSQL(parentIdString);
                    } catch (Exception e) {}

                    break;
                case 16:
                    // This accounts schema already has the columns that versions 23, 24, 27 and 37
                    // add, so those adds throw and are ignored. Both statements share one try, so
                    // if accounts exists, account_id is not added to transactions.
                    String accountSql = "create table accounts (_id integer primary key not null, uuid char(36), name varchar(45) not null, type char(6) not null default 'ASSET', balance decimal(12,2) not null, visible tinyint not null default 1, local_visible tinyint not null default 1, local_weight smallint(5) not null default 0, nonce char(40), need_to_sync tinyint );";
                    String accountIdString = "alter table transactions add column account_id int;";
                    try {
                        db.execSQL(accountSql);
                        db.execSQL(accountIdString);
                    } catch (Exception e) { }

                    break;
                case 17:
                    // annual_amount is nullable, so existing rows get null.
                    String annualAmountString = "alter table envelopes add column annual_amount decimal(12,2);";
                    try {
                        db.execSQL(annualAmountString);
                    } catch (Exception e) { }

                    break;
                case 18:
                    String senderSql = "create table senders (_id integer primary key autoincrement, sender text unique not null);";
                    try {
                        db.execSQL(senderSql);
                    } catch (Exception e) { }
                    break;
                case 19:
                    String dateString = "alter table envelopes add column reset_date datetime;";
                    try {
                        // reset_date is added in its own try, so a failure here does not skip the
                        // transactions rebuild below.
                        db.execSQL(dateString);
                    } catch (Exception e) { }

                    try {
                        // rebuild the transactions table with the new schema and copy the old rows
                        db.execSQL("alter table transactions rename to tmp_transactions; ");

                        // The new schema already holds nonce, amt_specified and rule_type, so
                        // versions 28 and 35 find them present and skip them.
                        String transSql = "create table transactions (_id integer primary key autoincrement, uuid char(36) not null unique, type char(3) not null default 'DEB', amount decimal(12,2) not null, receiver text not null, description text not null, envelope_id int not null, latitude varchar(45), longitude varchar(45), created datetime, modified datetime, parent_id char(36), created_dt datetime, status varchar(10), account_id int, device_id int, remembered_set_id int, check_num varchar(10), schedule varchar(50), reminder int, amt_specified decimal(12,2), rule_type varchar(10), ofx_id varchar(60), modified_id bigint, need_to_sync tinyint, nonce char(40) );";
                        db.execSQL(transSql);
                        // Only the listed columns are copied: _id is regenerated, and created_dt,
                        // device_id and every other unlisted column start null.
                        String copySql = " insert into transactions ("
                                + "uuid, "
                                + "type, "
                                + "amount, "
                                + "receiver, "
                                + "description, "
                                + "envelope_id, "
                                + "latitude, "
                                + "longitude, "
                                + "created, "
                                + "modified, "
                                + "status, "
                                + "parent_id, "
                                + "account_id"
                                + ") "
                                + " select "
                                + "uuid, "
                                + "type, "
                                + "amount, "
                                + "receiver, "
                                + "description, "
                                + "envelope_id, "
                                + "latitude, "
                                + "longitude, "
                                + "created, "
                                + "modified, "
                                + "status, "
                                + "parent_id, "
                                + "account_id "
                                + " from tmp_transactions; ";
                        db.execSQL(copySql);
                        db.execSQL(" drop table tmp_transactions; ");
                    } catch (Exception e) {
                        // Unlike the other guarded steps, this one logs its failure; the
                        // statements after the failing one are skipped.
                        Log.e("UpgradeHelper", e.getMessage());
                    }

                    break;
                case 20:
                    // Existing envelopes get downgraded 0, and version 32 keeps this column and
                    // its default.
                    String downgradedString = "alter table envelopes add column downgraded tinyint not null default 0;";
                    try {
                        db.execSQL(downgradedString);
                    }catch (Exception e) {}

                    break;
                case 21:
                    try {
                        // Descending index on created; an existing index makes the step a no-op.
                        db.execSQL("create index idx_transactions_created on transactions ( created DESC  ) ");
                    } catch (Exception e) { }
                    break;
                case 22:
                    // Guarded, so an existing frequents table is left as it is; this schema
                    // matches the one that version 23 rebuilds.
                    String freqsSql = "create table frequents (_id integer primary key autoincrement, uuid char(36) not null unique, receiver text not null, envelope int not null, account int not null, last_amount decimal(12,2) not null, latitude decimal(8,5), longitude decimal(8,5), maidenhead char(6), visible tinyint default 1, nonce char(40), modified_id bigint, need_to_sync tinyint );";

                    try {
                        db.execSQL(freqsSql);
                    } catch (Exception e) { }

                    break;
                case 23:
                    upgradeFrequentsUuid(db);
                    break;
                case 24:
                    addNonceAndSyncColumns(db);
                    break;
                case 25:
                    addLocalWeightColumns(db);
                    break;
                case 26:
                    addEnvelopeVisibleColumn(db);
                    break;
                case 27:
                    addAccountVisibleColumn(db);
                    break;
                case 28:
                    addTransactionNonceColumn(db);
                    break;
                case 29:
                    upgradeTransactionsTable(db);
                    break;
                case 30:
                    addEnvelopePeriodExtraColumn(db);
                    break;
                case 31:
                    createIncomesTable(db);
                    break;
                case 32:
                    migrateEnvelopesPeriodFormat(db);
                    break;
                case 33:
                    // Runs right after version 32, so income envelopes copy periods already
                    // converted to the 'MON' and 'WEK' format.
                    markIncomeEnvelopesForSync(db);
                    break;
                case 34:
                    addTransactionScheduleColumns(db);
                    break;
                case 35:
                    addTransactionAmountRuleColumns(db);
                    break;
                case 36:
                    createRememberedTables(db);
                    break;
                case 37:
                    addAccountLocalColumns(db);
                    break;
                case 38:
                    recreateRememberedRules(db);
                    break;
                case 39:
                    createDebtInfoTable(db);
                    break;
                default:
                    // Reached by any version outside 9 to 39, so raising the schema version needs
                    // a new case here.
                    throw new RuntimeException("Bad developer!  You should be adding a case for each database version.");

            }
        }
    }
}
