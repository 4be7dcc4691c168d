/*
 * Builds, opens and migrates the app's SQLite database, and owns one object per table. The
 * constructor builds the table objects. openDatabase then opens the "data" file at version 39
 * through the nested helper and hands the writable handle to every object in abstractObjects.
 * loadAll has to follow openDatabase, because it empties each listed object through its own
 * methods and starts a receiver preload thread on the same handle. The helper's onCreate builds
 * the whole current schema in one pass. onUpgrade either rebuilds a very old file from scratch or
 * walks the versions above the stored one in ascending order, with one switch case per version,
 * many of them swallowing errors so that a column or table that already exists doesn't stop the
 * run.
 */
package com.soltario.envelopes.db;

import helpers.ErrorHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.soltario.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds the shared database handle and the table objects. The handle fields are public and
 * mutable: they stay null until openDatabase runs and are replaced each time it runs.
 */
public class EnvelopesDbAdapter {
    /**
     * Used only to build the open helper in openDatabase.
     */
    public final Context context;
    /**
     * Replaced by every openDatabase call; database below is the writable handle taken from it.
     */
    public DatabaseHelper DBHelper;
    public SQLiteDatabase database;
    /**
     * The list that openDatabase walks to hand out the handle and that loadAll walks to empty
     * tables, so only objects held here at those moments take part.
     */
    public final ArrayList<AbstractObject> abstractObjects;
    public final Envelopes envelopes;
    public final Accounts accounts;
    public final Transactions transactions;
    public final FrequentTransactions frequentTransactions;
    /**
     * SELECT * copies by column position, not by name, so temp_envelopes must have exactly the new
     * table's column count in the same order. A table grown by ALTER adds columns in upgrade
     * order, which differs, so the copy in case 32 names its columns.
     */
    public final Receivers receivers;
    public final Incomes incomes;
    public final RememberedSets rememberedSets;
    public final RememberedRules rememberedRules;
    public final Senders senders;
    public final DebtInfo debtInfo;

    /**
     * Builds every table object but opens nothing, so the table objects get their db field only
     * when openDatabase runs.
     */
    public EnvelopesDbAdapter(Context ctx) {
        // The list is created before any table object is handed this adapter, so it already exists
        // while their constructors run.
        abstractObjects = new ArrayList<>();
        this.context = ctx;
        envelopes = new Envelopes(this);
        accounts = new Accounts(this);
        debtInfo = new DebtInfo(this);
        transactions = new Transactions(this);
        receivers = new Receivers(this);
        // No field keeps this object, so the adapter holds no reference to it.
        new Locations(this);
        senders = new Senders(this);
        frequentTransactions = new FrequentTransactions(this);
        incomes = new Incomes(this);
        rememberedSets = new RememberedSets(this);
        rememberedRules = new RememberedRules(this);
    }

    /**
     * getWritableDatabase runs DatabaseHelper.onCreate for a new file, or onUpgrade when the
     * stored version is below 39, before it returns. For example, a stored version of 36 leads to
     * onUpgrade(db, 36, 39), which runs cases 37, 38 and 39 in that order.
     */
    public final void openDatabase() {
        DBHelper = new DatabaseHelper(context, "data", null, 39);
        database = DBHelper.getWritableDatabase();
        // Every listed object gets the same handle. An object added to the list after this loop
        // keeps whatever db it had.
        for (AbstractObject obj : abstractObjects) {
            obj.db = database;
        }
    }

    /**
     * Empties the table of each listed object: deleteAll is called over and over while hasRows
     * reports rows, and each returned count is added up. For example, two passes removing 100 and
     * then 40 rows add 140 to the total. It uses database, so openDatabase must have run first.
     */
    public final int loadAll() {
        int deleted = 0;
        for (AbstractObject obj : abstractObjects) {
            while (obj.hasRows()) {
                deleted += obj.deleteAll();
            }
        }
        (new Receivers.PreloadReceiversThread(database)).start();
        // The preload thread is started and not joined, so the count comes back while the preload
        // may still be running.
        return deleted;
    }

    /**
     * The framework compares the version stored in the file with dbVersion to choose between
     * onCreate, onUpgrade or neither.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * The name and version come from the caller; openDatabase passes "data" and 39.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int dbVersion) {
            super(context, name, factory, dbVersion);
        }

        /**
         * A new install gets the version-39 schema in one pass and never runs an upgrade step:
         * eleven tables plus the index on transactions.created. Each table definition here is the
         * same as the one the upgrade path ends with. For example, envelopes matches the rebuilds
         * in cases 32 and 38, transactions matches the rebuild in case 19, and accounts matches
         * case 16. The preload thread is then started on the same handle.
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
            //Create the envelopes table first...
            db.execSQL("create table envelopes ("
                    + "_id integer primary key not null, "
                    + "uuid char(36), "
                    + "name varchar(45) not null, "
                    + "current_amount decimal(12,2) not null, "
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

            //Create the transactions table...
            db.execSQL("create table transactions ("
                    + "_id integer primary key autoincrement, "
                    + "uuid char(36) not null unique, "
                    + "type char(3) not null default 'DEB', "
                    + "amount decimal(12,2) not null, "
                    + "receiver text not null, "
                    + "description text not null, "
                    + "envelope_id int not null, "
                    + "latitude varchar(45), "
                    + "longitude varchar(45), "
                    + "created datetime, "
                    + "modified datetime, "
                    + "parent_id char(36), "
                    + "created_dt datetime, "
                    + "status varchar(10), "
                    + "account_id int, "
                    + "device_id int, "
                    + "remembered_set_id int, "
                    + "check_num varchar(10), "
                    + "schedule varchar(50), "
                    + "reminder int, "
                    + "amt_specified decimal(12,2), "
                    + "rule_type varchar(10), "
                    + "ofx_id varchar(60), "
                    + "modified_id bigint, "
                    + "need_to_sync tinyint, "
                    + "nonce char(40) "
                    + ");");

            //Create the receivers table...
            db.execSQL("create table receivers (" +
                    "_id integer primary key autoincrement, " +
                    "receiver text unique not null" +
                    ");");

            //create the locations table...
            db.execSQL("create table locations (" +
                    "_id integer primary key autoincrement, " +
                    "receiver_id integer, " +
                    "latitude decimal(8,5), " +
                    "longitude decimal(8,5), " +
                    "maidenhead char(6)" +
                    ");");

            //create the accounts table...
            db.execSQL("create table accounts ("
                    + "_id integer primary key not null, "
                    + "uuid char(36), "
                    + "name varchar(45) not null, "
                    + "type char(6) not null default 'ASSET', "
                    + "balance decimal(12,2) not null, "
                    + "visible tinyint not null default 1, "
                    + "local_visible tinyint not null default 1, "
                    + "local_weight smallint(5) not null default 0, "
                    + "nonce char(40), "
                    + "need_to_sync tinyint "
                    + ");");

            // Same definition as upgrade case 39. Each row ties an account_id to an interest rate,
            // a maximum balance and two envelope ids, all required.
            db.execSQL("CREATE TABLE debt_info ("
                    + "_id integer primary key not null, "
                    + "account_id int not null, "
                    + "interest_rate decimal(8,7) not null, "
                    + "maximum_balance decimal(12,2) not null, "
                    + "debt_payment_envelope_id int not null, "
                    + "debt_balance_envelope_id int not null "
                    + ");");

            //create the senders table...
            db.execSQL("create table senders (" +
                    "_id integer primary key autoincrement, " +
                    "sender text unique not null" +
                    ");");

            //create the frequent transactions table...
            db.execSQL("create table frequents (" +
                    "_id integer primary key autoincrement, " +
                    "uuid char(36) not null unique, " +
                    "receiver text not null, " +
                    "envelope int not null, " +
                    "account int not null, " +
                    "last_amount decimal(12,2) not null, " +
                    "latitude decimal(8,5), " +
                    "longitude decimal(8,5), " +
                    "maidenhead char(6), " +
                    "visible tinyint default 1, " +
                    "nonce char(40), " +
                    "modified_id bigint, " +
                    "need_to_sync tinyint "
                    + ");");

            //create the incomes table...
            db.execSQL("create table incomes ("
                    + "_id integer primary key not null, "
                    + "uuid char(36), "
                    + "idx integer not null, "
                    + "amount decimal(12,2) not null, "
                    + "period integer not null, "
                    + "status char(3) not null, "
                    + "nonce char(40), "
                    + "need_to_sync tinyint "
                    + ");");

            //create the remembered sets table...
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

            //create the remembered rules table...
            db.execSQL("CREATE TABLE remembered_rules ("
                    + "_id integer primary key not null, "
                    + "refill_set_id int, "
                    + "envelope_id int, "
                    + "account_id int, "
                    + "type char(10), "
                    + "trans_type char(45), "
                    + "amt_specified decimal(12, 2) "
                    + ");");

            //create some indexes
            db.execSQL("create index idx_transactions_created on transactions ( "
                    + "created DESC  "
                    + ") "
            );

            // preload the receivers table...
            (new Receivers.PreloadReceiversThread(db)).start();
        }

        /**
         * SQLiteOpenHelper runs this inside one transaction. A statement that throws outside a try
         * rolls back every step of the run and leaves the stored version unchanged, so the next
         * open starts again from the same oldVersion. Errors caught inside a case don't stop the
         * run.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // This tests the stored version: a database below version 8, which no step below can
            // upgrade, is dropped and created again.
            if (oldVersion < 8) { //don't even try to save old data
                // Each drop uses IF EXISTS, so a table missing from the old file doesn't stop the
                // rebuild.
                db.execSQL("DROP TABLE IF EXISTS envelopes");
                db.execSQL("DROP TABLE IF EXISTS transactions");
                db.execSQL("DROP TABLE IF EXISTS receivers");
                db.execSQL("DROP TABLE IF EXISTS locations");
                db.execSQL("DROP TABLE IF EXISTS accounts");
                db.execSQL("DROP TABLE IF EXISTS senders");
                // onCreate builds the full current schema, so the rows of the dropped tables are
                // gone.
                onCreate(db);
            } else {
                // Case i is the change that lifts the schema from version i-1 to version i, and
                // the cases run in ascending order because later steps copy or update columns
                // added by earlier ones. For example, oldVersion 30 and newVersion 39 run cases 31
                // through 39, and case 32 then finds the period_extra column that case 30 added.
                for (int i = oldVersion + 1; i <= newVersion; ++i) {
                    switch (i) {
                        // Reached so that this version has a case and never falls through to the
                        // default branch.
                        case 9:
                            // nothing to do for this version
                            break;
                        // This create has no try, so an existing locations table makes it throw
                        // and aborts the whole upgrade transaction.
                        case 10:
                            //add locations table
                            db.execSQL("create table locations (" +
                                    "_id integer primary key autoincrement, " +
                                    "receiver_id integer, " +
                                    "latitude decimal(8,5), " +
                                    "longitude decimal(8,5), " +
                                    "maidenhead char(6)" +
                                    ");");
                            break;
                        case 11:
                            //add latitude & longitude fields to transactions
                            try {
                                // SQLite rejects ADD COLUMN for a column that already exists, and
                                // the empty catch lets the step pass when the column is there.
                                // Each column has its own try, so one failure doesn't skip the
                                // other.
                                db.execSQL("alter table transactions add column "
                                        + "latitude varchar(45);");
                            } catch (Exception e) {
                            }
                            try {
                                db.execSQL("alter table transactions add column "
                                        + "longitude varchar(45);");
                            } catch (Exception e) {
                            }
                            break;
                        case 12:
                            //add description field to transactions
                            try {
                                // An added NOT NULL column needs a non-null default, which SQLite
                                // gives to the existing rows, so every older transaction gets an
                                // empty description.
                                db.execSQL("alter table transactions add column "
                                        + "description text not null default '';");
                            } catch (Exception e) {
                            }
                            break;
                        case 13:
                            //add type & period fields to envelopes
                            try {
                                // Existing envelopes all become ENV_REG through the default.
                                db.execSQL("alter table envelopes add column "
                                        + "type char(7) not null default 'ENV_REG';");
                            } catch (Exception e) {
                            }
                            try {
                                // Existing envelopes start as 'M1'. Case 32 later splits every 'M'
                                // code into period 'MON' plus the rest as period_extra, so 'M1'
                                // ends as MON with extra '1'.
                                db.execSQL("alter table envelopes add column "
                                        + "period char(3) not null default 'M1';");
                            } catch (Exception e) {
                            }
                            break;
                        case 14:
                            //add status field to transactions
                            try {
                                // Existing rows get an empty status through the default.
                                db.execSQL("alter table transactions add column "
                                        + "status varchar(10) not null default '';");
                            } catch (Exception e) {
                            }
                            break;
                        case 15:
                            try {
                                // Existing rows become debit ('DEB') transactions through the
                                // default, and parent_id below stays NULL for them.
                                db.execSQL("alter table transactions add column "
                                        + "type char(3) not null default 'DEB';");
                            } catch (Exception e) {
                            }
                            try {
                                db.execSQL("alter table transactions add column "
                                        + "parent_id char(36);");
                            } catch (Exception e) {
                            }
                            break;
                        case 16:
                            //accounts table
                            try {
                                // The new accounts table already has uuid, visible, local_visible,
                                // local_weight, nonce and need_to_sync. So when an upgrade passes
                                // through here, the ADD COLUMN steps for accounts in cases 23, 24,
                                // 27 and 37 hit existing columns and their catches absorb the
                                // errors.
                                db.execSQL("create table accounts ("
                                        + "_id integer primary key not null, "
                                        + "uuid char(36), "
                                        + "name varchar(45) not null, "
                                        + "type char(6) not null default 'ASSET', "
                                        + "balance decimal(12,2) not null, "
                                        + "visible tinyint not null default 1, "
                                        + "local_visible tinyint not null default 1, "
                                        + "local_weight smallint(5) not null default 0, "
                                        + "nonce char(40), "
                                        + "need_to_sync tinyint "
                                        + ");");

                                // Shares the try with the create, so if accounts already exists
                                // this column is not added.
                                db.execSQL("alter table transactions add column "
                                        + "account_id int;");
                            } catch (Exception e) {
                            }
                            break;
                        case 17:
                            //annual amount
                            try {
                                // Nullable, so older envelopes get NULL.
                                db.execSQL("alter table envelopes add column "
                                        + "annual_amount decimal(12,2);");
                            } catch (Exception e) {
                            }
                            break;
                        case 18:
                            //senders table...
                            try {
                                // Same definition as in onCreate; the catch absorbs the error when
                                // the table already exists.
                                db.execSQL("create table senders (" +
                                        "_id integer primary key autoincrement, " +
                                        "sender text unique not null" +
                                        ");");
                            } catch (Exception e) {
                            }
                            break;
                        case 19:
                            try {
                                // Nullable, so older envelopes have no reset date.
                                db.execSQL("alter table envelopes add column reset_date datetime;");
                            } catch (Exception e) {
                            }
                            // The rebuilt table already has every later transactions column
                            // (schedule, reminder, amt_specified, rule_type, nonce and others).
                            // The ADD COLUMN steps for transactions in cases 28, 34 and 35
                            // therefore hit existing columns and their catches absorb that.
                            try { //rebuild the transactions table and copy the old rows over
                                // Renaming first keeps the old rows under tmp_transactions while
                                // the new table takes the name.
                                db.execSQL("alter table transactions rename to tmp_transactions; ");

                                db.execSQL("create table transactions ("
                                        + "_id integer primary key autoincrement, "
                                        + "uuid char(36) not null unique, "
                                        + "type char(3) not null default 'DEB', "
                                        + "amount decimal(12,2) not null, "
                                        + "receiver text not null, "
                                        + "description text not null, "
                                        + "envelope_id int not null, "
                                        + "latitude varchar(45), "
                                        + "longitude varchar(45), "
                                        + "created datetime, "
                                        + "modified datetime, "
                                        + "parent_id char(36), "
                                        + "created_dt datetime, "
                                        + "status varchar(10), "
                                        + "account_id int, "
                                        + "device_id int, "
                                        + "remembered_set_id int, "
                                        + "check_num varchar(10), "
                                        + "schedule varchar(50), "
                                        + "reminder int, "
                                        + "amt_specified decimal(12,2), "
                                        + "rule_type varchar(10), "
                                        + "ofx_id varchar(60), "
                                        + "modified_id bigint, "
                                        + "need_to_sync tinyint, "
                                        + "nonce char(40) "
                                        + ");");

                                // Only the thirteen listed columns are copied. _id isn't among
                                // them, so autoincrement gives every row a new _id in insert
                                // order, and columns left out, such as created_dt, device_id or
                                // ofx_id, start as NULL.
                                db.execSQL(" insert into transactions ("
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
                                        + "account_id) "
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
                                        + " from tmp_transactions; ");

                                // Dropped only after the copy has run, so the old rows stay until
                                // then.
                                db.execSQL(" drop table tmp_transactions; ");
                            } catch (Exception e) {
                                // A failure anywhere in the rebuild is logged under the tag
                                // UpgradeHelper and the loop goes on with case 20. Statements that
                                // already ran stay in the open transaction.
                                Log.e("UpgradeHelper", e.getMessage());
                            }
                            break;
                        case 20:
                            // add downgraded column to envelopes
                            try {
                                // Existing envelopes start at 0 through the default.
                                db.execSQL("alter table envelopes add column " +
                                        "downgraded tinyint not null default 0;");
                            } catch (Exception e) {
                            }
                            break;
                        case 21:
                            // add index to transactions table for created...
                            try {
                                // Same index as onCreate builds, on created in descending order;
                                // the catch absorbs the error if it already exists.
                                db.execSQL("create index idx_transactions_created on transactions ( "
                                        + "created DESC  "
                                        + ") "
                                );
                            } catch (Exception e) {
                            }
                            break;
                        case 22:
                            // add frequent transactions table...
                            try {
                                // Same definition as in onCreate, with uuid already present. So
                                // when this case runs, case 23's ADD COLUMN on frequents throws,
                                // and its whole try, the rebuild included, is skipped.
                                db.execSQL("create table frequents (" +
                                        "_id integer primary key autoincrement, " +
                                        "uuid char(36) not null unique, " +
                                        "receiver text not null, " +
                                        "envelope int not null, " +
                                        "account int not null, " +
                                        "last_amount decimal(12,2) not null, " +
                                        "latitude decimal(8,5), " +
                                        "longitude decimal(8,5), " +
                                        "maidenhead char(6), " +
                                        "visible tinyint default 1, " +
                                        "nonce char(40), " +
                                        "modified_id bigint, " +
                                        "need_to_sync tinyint "
                                        + ");");
                            } catch (Exception e) {
                                // in case it was already there
                            }
                            break;
                        case 23:
                            // add a uuid to accounts and frequent transactions...
                            try {
                                // Existing accounts get NULL here; unlike frequents below, no
                                // values are filled in.
                                db.execSQL("alter table accounts add column "
                                        + "uuid char(36);");
                            } catch (Exception e) {
                                // in this case it might already be there...
                            }

                            try {
                                // Shares one try with everything up to the drop, so when the
                                // column already exists none of the filling or rebuilding runs.
                                db.execSQL("alter table frequents add column "
                                        + "uuid char(36);");
                                // A distinct query over the _id column with no filter, returning
                                // every row of frequents.
                                Cursor c = db.query(true, "frequents",
                                        new String[]{"_id"},
                                        null, null, null, null, null, null);
                                try {
                                    if (c != null) {
                                        int rowidIndex = c.getColumnIndex("_id");
                                        // The new column starts NULL on every row, and the rebuilt
                                        // table declares uuid NOT NULL UNIQUE. So each row gets
                                        // its own random UUID through one update keyed by _id
                                        // before the copy; without that, the insert below would
                                        // fail on the first NULL.
                                        while (c.moveToNext()) {
                                            long rowid = c.getLong(rowidIndex);
                                            ContentValues args = new ContentValues();
                                            args.put("uuid", UUID.randomUUID().toString());
                                            db.update("frequents", args,
                                                    "_id = ? ",
                                                    new String[]{Long.toString(rowid)});
                                        }
                                    }
                                    // Renaming first keeps the rows with their new UUIDs under
                                    // tmp_frequents while the new table takes the name.
                                    db.execSQL("alter table frequents"
                                            + " rename to tmp_frequents; ");

                                    db.execSQL("create table frequents ("
                                            + "_id integer primary key autoincrement, "
                                            + "uuid char(36) not null unique, "
                                            + "receiver text not null, "
                                            + "envelope int not null, "
                                            + "account int not null, "
                                            + "last_amount decimal(12,2) not null, "
                                            + "latitude decimal(8,5), "
                                            + "longitude decimal(8,5), "
                                            + "maidenhead char(6), "
                                            + "visible tinyint default 1, "
                                            + "nonce char(40), "
                                            + "modified_id bigint, "
                                            + "need_to_sync tinyint "
                                            + ");");

                                    // _id isn't listed, so rows are renumbered, and nonce and
                                    // modified_id start NULL. Every copied row gets need_to_sync =
                                    // 1.
                                    db.execSQL(" insert into frequents ("
                                            + "uuid, "
                                            + "receiver, "
                                            + "envelope, "
                                            + "account, "
                                            + "last_amount, "
                                            + "latitude, "
                                            + "longitude, "
                                            + "maidenhead, "
                                            + "visible, "
                                            + "need_to_sync) "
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
                                            + " 1 " //mark every row as needing sync
                                            + " from tmp_frequents; ");

                                    // Dropped only after the copy has run.
                                    db.execSQL(" drop table tmp_frequents; ");
                                } finally {
                                    // Closes the cursor even when a statement above throws; the
                                    // outer catch then absorbs that error.
                                    if (c != null)
                                        c.close();
                                }
                            } catch (Exception e) {
                                // in case it was already there
                            }
                            break;
                        case 24:
                            // add nonce and need to sync columns to envelopes and accounts...
                            try {
                                // Both envelopes columns share one try, so if nonce already exists
                                // the need_to_sync column is not added either.
                                db.execSQL("alter table envelopes add column "
                                        + "nonce char(40);");
                                db.execSQL("alter table envelopes add column "
                                        + "need_to_sync tinyint;");
                            } catch (Exception e) {
                                // in case it was already there
                            }

                            try {
                                // Same pairing for accounts. When accounts came from case 16, both
                                // columns already exist and the catch absorbs the error.
                                db.execSQL("alter table accounts add column "
                                        + "nonce char(40);");
                                db.execSQL("alter table accounts add column "
                                        + "need_to_sync tinyint;");
                            } catch (Exception e) {

                            }
                            break;
                        case 25:
                            // add local weight & visibility to envelopes
                            try {
                                // local_weight starts at 0 and is then overwritten with weight, so
                                // each envelope's local weight begins equal to its shared weight,
                                // and local_visible begins at 1. All three statements share one
                                // try, so a failure on the first skips the copy and local_visible.
                                db.execSQL("alter table envelopes add column "
                                        + "local_weight smallint(5) not null default 0;");
                                db.execSQL("update envelopes set " +
                                        "local_weight = weight");
                                db.execSQL("alter table envelopes add column "
                                        + "local_visible tinyint not null default 1;");
                            } catch (Exception e) {
                                // in case it was already there
                            }
                            break;
                        case 26:
                            // envelope visibility
                            try {
                                // Existing envelopes start visible through the default.
                                db.execSQL("alter table envelopes add column "
                                        + "visible tinyint not null default 1;");
                            } catch (Exception e) {
                            }
                            break;
                        case 27:
                            // account visibility
                            try {
                                // Already present when accounts came from case 16; the catch
                                // absorbs that error.
                                db.execSQL("alter table accounts add column "
                                        + "visible tinyint not null default 1;");
                            } catch (Exception e) {
                            }
                            break;
                        case 28:
                            // nonce for transactions
                            try {
                                // Already present after the case 19 rebuild; the catch absorbs
                                // that error.
                                db.execSQL("alter table transactions add column "
                                        + "nonce char(40);");
                            } catch (Exception e) {
                            }
                            break;
                        case 29:
                            // Handed to Transactions with no try here, so anything that call
                            // throws aborts the whole upgrade.
                            Transactions.upgradeTable(db);
                            break;
                        case 30:
                            try {
                                // Starts as an empty string; case 32 then fills it from the old
                                // period codes.
                                db.execSQL("alter table envelopes add column "
                                        + "period_extra varchar(45) not null default '';");
                            } catch (Exception e) {
                            }
                            break;
                        case 31:
                            try {
                                // Same definition as in onCreate; the catch absorbs the error when
                                // the table already exists.
                                db.execSQL("create table incomes ("
                                        + "_id integer primary key not null, "
                                        + "uuid char(36), "
                                        + "idx integer not null, "
                                        + "amount decimal(12,2) not null, "
                                        + "period integer not null, "
                                        + "status char(3) not null, "
                                        + "nonce char(40), "
                                        + "need_to_sync tinyint "
                                        + ");");
                            } catch (Exception e) {
                            }
                            break;
                        case 32:
                            // No statement in this case has a try, so any error rolls back the
                            // whole upgrade. Renaming first keeps the rows under temp_envelopes
                            // while the new table, with period_extra defaulting to '1', takes the
                            // name.
                            db.execSQL("ALTER TABLE envelopes"
                                    + " RENAME TO temp_envelopes");
                            //create the updated envelopes table.
                            db.execSQL(
                                    "create table envelopes ("
                                            + "_id integer primary key not null, "
                                            + "uuid char(36), "
                                            + "name varchar(45) not null, "
                                            + "current_amount decimal(12,2) not null, "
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
                            //copy the contents of the temp_envelopes table to the new envelopes table
                            String envelopeColumns = "_id, uuid, name, current_amount, start_amount, "
                                    + "annual_amount, weight, type, period, period_extra, reset_date, "
                                    + "downgraded, visible, nonce, local_visible, local_weight, need_to_sync";
                            // _id is in the list, so each envelope keeps its id. Every listed
                            // column must exist in temp_envelopes, and cases 13, 17, 19, 20, 24,
                            // 25, 26 and 30 added them. The updates that follow turn old period
                            // codes into period plus period_extra: 'M1' becomes MON with extra
                            // '1', 'WeM' becomes WEK with extra 1 (WeS through WeA map to 0
                            // through 6), and any ENV_IRR envelope ends as ANN with an empty
                            // extra, because that update runs last.
                            db.execSQL("INSERT INTO envelopes (" + envelopeColumns + ") SELECT "
                                    + envelopeColumns + " FROM temp_envelopes");
                            //delete the temp_envelopes table now that the data has been copied
                            db.execSQL("DROP TABLE temp_envelopes");

                            //alter the monthly envelopes to have the new period_extra field
                            db.execSQL("UPDATE envelopes SET period_extra = substr(period, 2), period = 'MON' WHERE substr(period, 1, 1) = 'M'");
                            //alter the weekly envelopes to have the new period / period_extra fields
                            db.execSQL("UPDATE envelopes SET period_extra = case period when 'WeS' then 0 when 'WeM' then 1 when 'WeT' then 2 when 'WeW' then 3 when 'WeR' then 4 when 'WeF' then 5 when 'WeA' then 6 end, period = 'WEK' WHERE substr(period, 1, 2) = 'We'");
                            //alter the irregular envelopes to have the new period field
                            db.execSQL("UPDATE envelopes SET period = 'ANN', period_extra = '' WHERE type = 'ENV_IRR'");
                            break;
                        // LIMIT 1 without ORDER BY takes whichever ENV_REG row SQLite returns
                        // first, and each income envelope also gets need_to_sync = 1.
                        case 33:
                            //income envelopes take the period of the first regular envelope
                            db.execSQL("UPDATE envelopes SET need_to_sync = 1,period = (SELECT period FROM envelopes WHERE type = 'ENV_REG' LIMIT 1), period_extra = (SELECT period_extra FROM envelopes WHERE type = 'ENV_REG' LIMIT 1) WHERE type = 'ENV_INC'");
                            break;
                        case 34:
                            //scheduled transactions
                            try {
                                // Each column has its own try, so an existing schedule column
                                // doesn't stop reminder from being added.
                                db.execSQL("ALTER TABLE transactions ADD COLUMN schedule varchar(50);");
                            } catch (Exception e) {
                            }
                            try {
                                db.execSQL("ALTER TABLE transactions ADD COLUMN reminder int;");
                            } catch (Exception e) {
                            }
                            break;
                        case 35:
                            try {
                                // Separate tries again, so amt_specified and rule_type are each
                                // added if missing.
                                db.execSQL("ALTER TABLE transactions ADD COLUMN amt_specified decimal(12,2);");
                            } catch (Exception e) {
                            }
                            try {
                                db.execSQL("ALTER TABLE transactions ADD COLUMN rule_type varchar(10);");
                            } catch (Exception e) {
                            }
                            break;
                        // No try: the create throws if remembered_sets already exists, and that
                        // aborts the whole upgrade.
                        case 36:
                            //tables for remembered sets and rules...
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
                            // Already carries trans_type, so case 38's ADD COLUMN throws on a
                            // table made here and its catch absorbs that.
                            db.execSQL("CREATE TABLE remembered_rules ("
                                    + "_id integer primary key not null, "
                                    + "refill_set_id int, "
                                    + "envelope_id int, "
                                    + "account_id int, "
                                    + "type char(10), "
                                    + "trans_type char(45), "
                                    + "amt_specified decimal(12, 2) "
                                    + ");");
                            break;
                        case 37:
                            //include local flag for accounts
                            // case 16 already creates both columns
                            try {
                                // Separate tries, so local_weight is still attempted when
                                // local_visible already exists.
                                db.execSQL("ALTER TABLE accounts ADD COLUMN "
                                        + "local_visible tinyint not null default 1;");
                            } catch (Exception e) {
                            }
                            try {
                                db.execSQL("ALTER TABLE accounts ADD COLUMN "
                                        + "local_weight smallint(5) not null default 0;");
                            } catch (Exception e) {
                            }
                            break;
                        case 38:
                            //rebuild the remembered rules table with the trans_type column
                            try {
                                // The rebuild below is outside this try, so it runs whether or not
                                // the column was added.
                                db.execSQL("ALTER TABLE remembered_rules ADD COLUMN "
                                        + "trans_type char(45);");
                            } catch (Exception e) {
                            }

                            // The rename, create, copy and drop have no try, so any error here
                            // aborts the whole upgrade.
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
                            // Carries _id and every value over into the new definition.
                            db.execSQL("INSERT INTO remembered_rules SELECT * FROM temp_remembered_rules");
                            db.execSQL("DROP TABLE temp_remembered_rules");

                            //rebuild the envelopes table
                            db.execSQL("ALTER TABLE envelopes RENAME TO temp_envelopes");
                            // Same definition as in case 32 and onCreate, created right after the
                            // old table moves to temp_envelopes.
                            db.execSQL(
                                    "create table envelopes ("
                                            + "_id integer primary key not null, "
                                            + "uuid char(36), "
                                            + "name varchar(45) not null, "
                                            + "current_amount decimal(12,2) not null, "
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
                            // The new table has the same ids and values; the old one is dropped
                            // right after the copy.
                            db.execSQL("INSERT INTO envelopes SELECT * FROM temp_envelopes");
                            db.execSQL("DROP TABLE temp_envelopes");
                            break;
                        // Same definition as in onCreate, with no try, so an existing debt_info
                        // table aborts the upgrade.
                        case 39:
                            //debt info table for debt-type accounts
                            db.execSQL("CREATE TABLE debt_info ("
                                    + "_id integer primary key not null, "
                                    + "account_id int not null, "
                                    + "interest_rate decimal(8,7) not null, "
                                    + "maximum_balance decimal(12,2) not null, "
                                    + "debt_payment_envelope_id int not null, "
                                    + "debt_balance_envelope_id int not null "
                                    + ");");
                            break;
                        // Every version from 9 to 39 has a case, so this branch is reached only
                        // when newVersion is above 39 and the loop gets past 39.
                        default:
                            //unknown database version: stop upgrading
                            ErrorHelper.w("Bad developer!  You should be adding a case for each database version.");
                            // Returning rather than throwing ends the run normally, so
                            // SQLiteOpenHelper still records newVersion while the versions from
                            // this one upward have had no step applied.
                            return;
                    }
                }
            }
        }
    }
}
