/*
 * Reads and writes rows of the transactions table through the db and adapter handles it inherits,
 * and keeps the receivers, senders, envelopes and accounts data in step with those rows. A split,
 * income or transfer is stored as one parent row plus child rows, and each child's parent_id holds
 * the parent's uuid. Every uuid is generated in Java, so children can point at a parent before the
 * database assigns any row id. Local edits set need_to_sync to 1 and stamp modified with
 * Util.nowUtc(); markSynced clears the flag, and upsertFromJson stores incoming rows with the flag
 * at 0. Read methods return open cursors or filled report objects built from grouped SQL queries.
 */
package com.soltario.envelopes.db;

import helpers.ContentValuesHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.soltario.util.LocationUtil;
import com.soltario.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works only through db and adapter, which it inherits from AbstractObject after the constructor
 * hands adapter to super; adapter is also how it reaches the receivers, senders, envelopes and
 * accounts helpers.
 */
public class Transactions extends AbstractObject {
    public Transactions(EnvelopesDbAdapter adapter) {
        super(adapter);
    }

    /**
     * Projection for queryByUuid, queryByParentId and upgradeTable. Code that calls getColumnIndex
     * on those cursors, such as revertBalances and resetTree, can only read columns named here.
     */
    public static final String[] columns = new String[] { "_id", "uuid", "amount", "receiver", "description",
                                                   "envelope_id", "latitude", "longitude", "created", "modified",
                                                   "status", "type", "parent_id", "account_id", "created_dt",
                                                   "device_id", "remembered_set_id", "check_num", "schedule",
                                                   "reminder", "amt_specified", "rule_type", "ofx_id",
                                                   "modified_id", "need_to_sync", "nonce" };

    /**
     * Count all transactions
     *
     * @return true if there is one or more
     */
    @Override
    public boolean hasRows() {
        // queryNumEntries counts every row, including soft-deleted 'DEL' rows and children, so
        // this returns true even when only deleted rows remain.
        return DatabaseUtils.queryNumEntries(db, "transactions") > 0L;
    }


    /**
     * Delete all transactions (dangerous!)
     *
     * @return rows deleted
     */
    @Override
    public int deleteAll() {
        // Hard delete of every row, parents and children alike, with no sync flag and no receiver
        // cleanup; the return value is the count SQLiteDatabase.delete reports.
        return db.delete("transactions", null, null);
    }

    /**
     * Inserts a single top-level row under a fresh random UUID and returns the row id from
     * SQLiteDatabase.insert, which is -1 when the insert fails. No type value is put here.
     */
    public long insertTransaction(double amount, String receiver, int envelope, Integer accountId, Location location,
                                  String description, String checkNumber, String status, String modified, String schedule,
                                  Integer reminder) {
        String uuid = UUID.randomUUID().toString();

        // The receiver is recorded before the row is written, so it stays recorded even if the
        // insert below fails.
        adapter.receivers.recordReceiver(receiver, location);

        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("amount", amount);
        ContentValuesHelper.putStringAndInt(values, "receiver", receiver, envelope, "envelope_id");
        // Location is optional. When present, each coordinate is stored as the text from
        // Double.toString, so a latitude of 45.5 is written as "45.5".
        if (location != null) {
            values.put("latitude", Double.toString(location.getLatitude()));
            values.put("longitude", Double.toString(location.getLongitude()));
        }
        values.put("description", description);
        // The caller's modified argument becomes the created date. The modified column itself is
        // stamped separately with the current UTC time further down.
        values.put("created", modified);
        values.put("account_id", accountId);
        values.put("check_num", checkNumber);
        values.put("status", status);
        values.put("schedule", schedule);
        values.put("reminder", reminder);
        // Flags the row for upload; markSynced sets it back to 0 once the server has it.
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        return db.insert("transactions", null, values);
    }

    /**
     * Counts the live top-level debit rows that still name this transaction's receiver: children,
     * 'DEL' rows and statuses starting with MAT are excluded. When that count is at or below the
     * threshold, the receiver's locations and then the receiver itself are removed. keepOne sets
     * the threshold to 1 for edits, where the row being edited still counts itself.
     * deleteTransaction passes false because it has already marked the row 'DEL', so the row no
     * longer counts.
     */
    public void deleteReceiverIfUnused(String uuid, boolean keepOne) {
        Cursor trans = queryByUuid(uuid);
        if (trans != null) {
            if (trans.moveToFirst()) {
                // Only the first row with this uuid is used; if no row is found, the method does
                // nothing beyond closing the cursor.
                String receiver = trans.getString(trans.getColumnIndex("receiver"));
                Log.d("Transactions", "Receiver: " + receiver);
                int usageCount = 0;
                String sql = "select count(*) from transactions where receiver = ? " +
                        "AND parent_id IS NULL " +
                        "AND status != 'DEL' " +
                        "AND status NOT LIKE 'MAT%' " +
                        "AND type = 'DEB'";
                // The count runs on the receivers helper's database handle, not on this class's
                // db.
                Cursor c = adapter.receivers.db.rawQuery(sql, new String[] { receiver });
                if (c != null) {
                    // count(*) always yields exactly one row, so the first column can be read
                    // right after moveToFirst.
                    c.moveToFirst();
                    usageCount = c.getInt(0);
                    c.close();
                }
                // Worked example: when editing a debit that is the only live user of its receiver,
                // usageCount is 1 and the threshold is 1, so the receiver is deleted; the caller
                // then records it again.
                if (usageCount <= (keepOne ? 1 : 0)) {
                    String[] receiverArgs = new String[] { receiver };
                    // Locations go first because their subquery looks receivers up by name. Once
                    // the receivers rows are gone, the subquery would match nothing and the
                    // locations would be left behind.
                    adapter.receivers.db.delete("locations",
                            "receiver_id IN (SELECT _id FROM receivers WHERE receiver = ?)", receiverArgs);
                    int rowsAffected = adapter.receivers.db.delete("receivers", "receiver = ? ", receiverArgs);
                    Log.d("Transactions", "Deleted " + rowsAffected + " receiver: " + receiver);
                }
            }
            // The cursor is closed whether or not a row was found.
            trans.close();
        } else {
            Log.d("Transactions", "Cursor was null");
        }
    }

    /**
     * Turns an existing row into a split parent and replaces all of its children with new ones.
     * envelopes and amounts are paired by index, so amounts needs at least as many entries as
     * envelopes. A shortfall throws inside the transaction, and since setTransactionSuccessful is
     * never reached, endTransaction rolls back every change.
     */
    public void updateSplit(String uuid, double amount, String receiver, ArrayList<Integer> envelopes,
                            ArrayList<Double> amounts, Integer accountId, String checkNumber, String status,
                            String description, String modified, String schedule, Integer reminder,
                            boolean keepLocation) {
        // Cleanup runs before the new receiver is recorded. If the receiver is unchanged and only
        // this row uses it, it is deleted here and recreated on the next line without a location.
        deleteReceiverIfUnused(uuid, true);
        adapter.receivers.recordReceiver(receiver, null);

        ContentValues values = new ContentValues();
        values.put("amount", amount);
        // The helper gets the receiver text for the receiver column and -1 for envelope_id; a
        // split parent has no single envelope.
        ContentValuesHelper.putStringAndInt(values, "receiver", receiver, -1, "envelope_id");
        values.put("account_id", accountId);
        values.put("check_num", checkNumber);
        values.put("description", description);
        values.put("created", modified);
        values.put("schedule", schedule);
        values.put("reminder", reminder);
        // The helper gets "SPL" for type and 1 for need_to_sync.
        ContentValuesHelper.putStringAndInt(values, "type", "SPL", 1, "need_to_sync");
        // Dropping the location writes empty strings, not NULL, into both coordinate columns.
        if (!keepLocation) {
            values.put("latitude", "");
            values.put("longitude", "");
        }
        values.put("modified", Util.nowUtc());
        try {
            db.beginTransaction();
            db.update("transactions", values, "uuid = ? ", new String[] { uuid });
            // Old children are matched only by parent uuid and then rebuilt with new UUIDs;
            // nothing tries to pair old children with new ones.
            db.delete("transactions", "parent_id = ? ", new String[] { uuid });
            for (int i = 0; i < envelopes.size(); i++) {
                int envelopeId = envelopes.get(i);
                double splitAmount = amounts.get(i);
                // Only the parent row gets need_to_sync = 1 here; each child is tied to it through
                // parent_id and takes the parent's status, description, check number and account.
                String childUuid = UUID.randomUUID().toString();
                ContentValues splitValues = new ContentValues();
                splitValues.put("uuid", childUuid);
                splitValues.put("amount", splitAmount);
                splitValues.put("receiver", receiver);
                splitValues.put("envelope_id", envelopeId);
                splitValues.put("account_id", accountId);
                splitValues.put("description", description);
                splitValues.put("created", modified);
                splitValues.put("status", status);
                splitValues.put("check_num", checkNumber);
                splitValues.put("parent_id", uuid);
                splitValues.put("modified", Util.nowUtc());
                db.insert("transactions", null, splitValues);
            }
            // Reached only when every insert has run without throwing; otherwise the finally block
            // ends the transaction without committing.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Turns an existing row into a plain single-envelope debit of type DEB. Any children, such as
     * those of a former split, are deleted in the same transaction as the update, so either both
     * happen or neither does.
     */
    public void updateDebit(String uuid, double amount, String receiver, int envelope, Integer accountId,
                            String checkNumber, String status, String description, String created,
                            String schedule, Integer reminder, boolean keepLocation) {
        deleteReceiverIfUnused(uuid, true);
        adapter.receivers.recordReceiver(receiver, null);
        try {
            db.beginTransaction();
            // Children are removed before the parent is rewritten, and both steps sit inside the
            // transaction, so a failure restores the old children.
            db.delete("transactions", "parent_id = ? ", new String[] { uuid });
            ContentValues values = new ContentValues();
            values.put("type", "DEB");
            values.put("amount", amount);
            values.put("receiver", receiver);
            values.put("envelope_id", envelope);
            values.put("description", description);
            values.put("created", created);
            values.put("account_id", accountId);
            values.put("check_num", checkNumber);
            values.put("status", status);
            values.put("schedule", schedule);
            values.put("reminder", reminder);
            if (!keepLocation) {
                values.put("latitude", "");
                values.put("longitude", "");
            }
            values.put("need_to_sync", 1);
            values.put("modified", Util.nowUtc());
            // The row is matched by uuid, and since uuid is not among the values put, the row
            // keeps its identity.
            db.update("transactions", values, "uuid = ? ", new String[] { uuid });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Rewrites the three existing rows of an envelope transfer: uuid is the TFR parent with amount
     * "0", uuid2 is the source side and uuid3 the destination side, both of type ADJ. The same
     * ContentValues object is reused, so keys put for the parent (schedule, reminder,
     * need_to_sync) are also written to both child rows. The three updates run one after another
     * without a surrounding transaction.
     */
    public void updateEnvelopeTransfer(double amountFrom, double amountTo, Integer envelopeFrom, Integer envelopeTo,
                                       String receiver, String examineeCreated, String uuid, String uuid2,
                                       String uuid3, String status, String schedule, Integer reminder,
                                       String description) {
        ContentValues values = new ContentValues();
        // The parent's amount is the text "0"; the moved amounts are kept only on the two child
        // rows.
        values.put("amount", "0");
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("receiver", receiver);
        values.put("type", "TFR");
        values.put("status", status);
        values.put("schedule", schedule);
        values.put("reminder", reminder);
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        db.update("transactions", values, "uuid = ?",
                new String[] { uuid });

        // Overwrites the keys from the parent pass, and adds envelope_id and parent_id so this row
        // hangs under uuid on the source envelope.
        values.put("amount", amountFrom);
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("envelope_id", envelopeFrom);
        values.put("receiver", receiver);
        values.put("type", "ADJ");
        values.put("parent_id", uuid);
        values.put("status", status);
        values.put("modified", Util.nowUtc());
        db.update("transactions", values, "uuid = ?",
                new String[] { uuid2 });

        // Only amount and envelope_id really change from the previous pass; the other puts rewrite
        // the same values.
        values.put("amount", amountTo);
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("envelope_id", envelopeTo);
        values.put("receiver", receiver);
        values.put("type", "ADJ");
        values.put("parent_id", uuid);
        values.put("status", status);
        values.put("modified", Util.nowUtc());
        db.update("transactions", values, "uuid = ?",
                new String[] { uuid3 });
    }

    /**
     * Same three-row pattern as updateEnvelopeTransfer, but for accounts. Every row gets
     * envelope_id -1. account_id is put only for the two children, so the parent keeps whatever
     * account_id it already had.
     */
    public void updateAccountTransfer(double amountFrom, double amountTo, Integer accountFrom, Integer accountTo,
                                      String receiver, String examineeCreated, String uuid, String uuid2,
                                      String uuid3, String status, String schedule, Integer reminder,
                                      String description) {
        ContentValues values = new ContentValues();
        // As with envelope transfers, the parent carries amount "0" and the children carry the
        // per-account amounts.
        values.put("amount", "0");
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("envelope_id", -1);
        values.put("receiver", receiver);
        values.put("type", "TFR");
        values.put("status", status);
        values.put("schedule", schedule);
        values.put("reminder", reminder);
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        db.update("transactions", values, "uuid = ?",
                new String[] { uuid });

        values.put("amount", amountFrom);
        values.put("description", description);
        values.put("created", examineeCreated);
        // account_id first appears in the reused values here, so the parent update above did not
        // touch it.
        values.put("account_id", accountFrom);
        values.put("envelope_id", -1);
        values.put("receiver", receiver);
        values.put("type", "ADJ");
        values.put("parent_id", uuid);
        values.put("status", status);
        values.put("modified", Util.nowUtc());
        db.update("transactions", values, "uuid = ?",
                new String[] { uuid2 });

        values.put("amount", amountTo);
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("account_id", accountTo);
        values.put("envelope_id", -1);
        values.put("receiver", receiver);
        values.put("type", "ADJ");
        values.put("parent_id", uuid);
        values.put("status", status);
        values.put("modified", Util.nowUtc());
        db.update("transactions", values, "uuid = ?",
                new String[] { uuid3 });
    }

    /**
     * Inserts a new SPL parent and one child row per envelope, all in one transaction. As in
     * updateSplit, envelopes and amounts are paired by index, and a missing amount makes the whole
     * transaction roll back.
     */
    public void insertSplit(double amount, String receiver, ArrayList<Integer> envelopes, ArrayList<Double> amounts,
                            Integer accountId, Location location, String description, String checkNumber,
                            String status, String modified, String schedule, Integer reminder) {
        String uuid = UUID.randomUUID().toString();

        // The receiver is recorded outside the transaction, so it is not rolled back if the
        // inserts fail.
        adapter.receivers.recordReceiver(receiver, location);

        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("amount", amount);
        // The helper gets the receiver text and -1 for envelope_id; the envelope ids live on the
        // children.
        ContentValuesHelper.putStringAndInt(values, "receiver", receiver, -1, "envelope_id");
        values.put("account_id", accountId);
        if (location != null) {
            values.put("latitude", Double.toString(location.getLatitude()));
            values.put("longitude", Double.toString(location.getLongitude()));
        }
        values.put("description", description);
        values.put("created", modified);
        values.put("status", status);
        values.put("check_num", checkNumber);
        values.put("schedule", schedule);
        values.put("reminder", reminder);
        values.put("type", "SPL");
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        try {
            db.beginTransaction();
            // The parent is inserted first, but the children only need its Java-generated uuid,
            // not the row id that insert returns.
            db.insert("transactions", null, values);
            for (int i = 0; i < envelopes.size(); i++) {
                int envelope = envelopes.get(i);
                double splitAmount = amounts.get(i);
                String childUuid = UUID.randomUUID().toString();
                ContentValues splitValues = new ContentValues();
                splitValues.put("uuid", childUuid);
                splitValues.put("amount", splitAmount);
                splitValues.put("receiver", receiver);
                splitValues.put("envelope_id", envelope);
                splitValues.put("description", description);
                splitValues.put("created", modified);
                splitValues.put("status", status);
                splitValues.put("check_num", checkNumber);
                splitValues.put("parent_id", uuid);
                splitValues.put("modified", Util.nowUtc());
                db.insert("transactions", null, splitValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Inserts a TFR parent followed by the destination and then the source ADJ child, with no
     * surrounding transaction. Because values is reused, both children also carry the parent's
     * schedule, reminder and need_to_sync = 1.
     */
    public void insertAccountTransfer(double amountFrom, double amountTo, Integer accountFrom, Integer accountTo,
                                      String receiver, String examineeCreated, String status,
                                      String schedule, Integer reminder, String description) {
        ContentValues values = new ContentValues();
        // This uuid is put on the parent row and also serves as parent_id for both children.
        String uuid = UUID.randomUUID().toString();

        values.put("uuid", uuid);
        values.put("amount", "0");
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("envelope_id", -1);
        values.put("receiver", receiver);
        values.put("type", "TFR");
        values.put("status", status);
        values.put("schedule", schedule);
        values.put("reminder", reminder);
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        db.insert("transactions", null, values);

        // A new uuid must replace the parent's, because the reused values still hold it; without
        // this line the child would be inserted with the parent's uuid.
        values.put("uuid", UUID.randomUUID().toString());
        values.put("amount", amountTo);
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("account_id", accountTo);
        values.put("envelope_id", -1);
        values.put("receiver", receiver);
        values.put("type", "ADJ");
        // Links this child to the parent inserted just above.
        values.put("parent_id", uuid);
        values.put("modified", Util.nowUtc());
        values.put("status", status);
        db.insert("transactions", null, values);

        values.put("uuid", UUID.randomUUID().toString());
        values.put("amount", amountFrom);
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("account_id", accountFrom);
        values.put("envelope_id", -1);
        values.put("receiver", receiver);
        values.put("type", "ADJ");
        values.put("parent_id", uuid);
        values.put("modified", Util.nowUtc());
        values.put("status", status);
        db.insert("transactions", null, values);
    }

    /**
     * Envelope version of insertAccountTransfer: a TFR parent with amount "0", then the source and
     * destination ADJ children. values is reused across the three inserts in the same way.
     */
    public void insertEnvelopeTransfer(double amountFrom, double amountTo, Integer envelopeFrom,
                                       Integer envelopeTo, String receiver, String examineeCreated,
                                       String status, String schedule, Integer reminder,
                                       String description) {
        ContentValues values = new ContentValues();
        String uuid = UUID.randomUUID().toString();

        values.put("uuid", uuid);
        values.put("amount", "0");
        values.put("description", description);
        // The helper gets examineeCreated for created and -1 for envelope_id on the parent.
        ContentValuesHelper.putStringAndInt(values, "created", examineeCreated, -1, "envelope_id");
        values.put("receiver", receiver);
        values.put("type", "TFR");
        values.put("status", status);
        values.put("schedule", schedule);
        values.put("reminder", reminder);
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        db.insert("transactions", null, values);

        // Each child needs its own fresh uuid, because the reused values still hold the previous
        // row's uuid.
        values.put("uuid", UUID.randomUUID().toString());
        values.put("amount", amountFrom);
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("envelope_id", envelopeFrom);
        values.put("receiver", receiver);
        values.put("type", "ADJ");
        values.put("parent_id", uuid);
        values.put("modified", Util.nowUtc());
        values.put("status", status);
        db.insert("transactions", null, values);

        values.put("uuid", UUID.randomUUID().toString());
        values.put("amount", amountTo);
        values.put("description", description);
        values.put("created", examineeCreated);
        values.put("envelope_id", envelopeTo);
        values.put("receiver", receiver);
        values.put("type", "ADJ");
        values.put("parent_id", uuid);
        values.put("modified", Util.nowUtc());
        values.put("status", status);
        db.insert("transactions", null, values);
    }


    /**
     * Records an income as an INC parent plus one ADJ child per envelope. envelopes, amounts,
     * amtSpecifieds and ruleTypes are parallel lists read at the same index, so each must be at
     * least as long as envelopes. A short list throws inside the transaction and rolls back every
     * insert.
     */
    public void insertIncome(double amount, String receiver, ArrayList<Integer> envelopes,
                             ArrayList<Double> amounts, ArrayList<Double> amtSpecifieds,
                             ArrayList<String> ruleTypes, Integer accountId, String description,
                             String modified, String status, String schedule, Integer reminder) {
        String uuid = UUID.randomUUID().toString();
        try {
            // The sender row goes through the senders helper's handle, before and outside the
            // transaction.
            ContentValues senderValues = new ContentValues();
            senderValues.put("sender", receiver);
            // insertOrThrow raises SQLException instead of returning -1; the catch below swallows
            // it so a failed sender insert cannot stop the income from being saved.
            adapter.senders.db.insertOrThrow("senders", null, senderValues);
        } catch (SQLException e) {
            // Failing to record the sender does not stop the income from being saved
        }
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("amount", amount);
        // The helper gets the sender name for the receiver column and -1 for envelope_id on the
        // parent.
        ContentValuesHelper.putStringAndInt(values, "receiver", receiver, -1, "envelope_id");
        values.put("account_id", accountId);
        values.put("description", description);
        values.put("created", modified);
        values.put("status", status);
        values.put("schedule", schedule);
        values.put("reminder", reminder);
        values.put("type", "INC");
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        try {
            db.beginTransaction();
            db.insert("transactions", null, values);
            for (int i = 0; i < envelopes.size(); i++) {
                int envelopeId = envelopes.get(i);
                double splitAmount = amounts.get(i);
                // The value is read as a boxed Double, so a null entry is allowed and is stored as
                // NULL in amt_specified.
                Double amountSpecified = amtSpecifieds.get(i);
                String ruleType = ruleTypes.get(i);

                String childUuid = UUID.randomUUID().toString();
                ContentValues splitValues = new ContentValues();
                splitValues.put("uuid", childUuid);
                splitValues.put("amount", splitAmount);
                splitValues.put("receiver", receiver);
                splitValues.put("envelope_id", envelopeId);
                splitValues.put("account_id", accountId);
                splitValues.put("amt_specified", amountSpecified);
                splitValues.put("rule_type", ruleType);
                splitValues.put("description", description);
                splitValues.put("created", modified);
                splitValues.put("status", status);
                // Unlike split children, income children are typed ADJ explicitly and also carry
                // account_id, amt_specified and rule_type.
                splitValues.put("type", "ADJ");
                splitValues.put("parent_id", uuid);
                splitValues.put("modified", Util.nowUtc());
                db.insert("transactions", null, splitValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Split a date of the form YYYY-MM-DD into its parts
     * @param date - the date
     * @return       year, month and day
     */
    public static int[] parseDate(String date) {
        // Splits on '-' and parses each of the three parts as an int, so leading zeros drop away:
        // parts "07" and "09" become 7 and 9.
        int[] result = new int[3];
        String[] parts = date.split("-");
        // Any other number of parts prints a message and ends the whole process through
        // System.exit(1); a non-numeric part, such as a day with a time after it, throws
        // NumberFormatException from parseInt instead.
        if (parts.length != 3) {
            System.out.println("Missing sequence in date. Exited with exit code (1).");
            System.exit(1);
        }
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    /**
     * Get the income and spending for each month
     * @param beginDate - the beginning date
     * @param endDate - the ending date
     * @return           monthly income and spending
     */
    public IncomeVsSpendingData getIncomeVsSpending(String beginDate, String endDate) {
        // Grab spending for each month in the time frame
        String sqlSpending =
                "SELECT strftime('%Y-%m-%d', t.created) AS date, sum(t.amount) AS total " +
                "FROM transactions t LEFT JOIN envelopes e ON (t.envelope_id = e._id) " +
                "WHERE t.status != 'DEL' AND t.status != 'PENDING' AND t.status NOT LIKE 'MAT%' " +
                "AND t.receiver is not null AND t.type IN ('DEB', 'SPL', 'DPT') AND e.type != 'ENV_DT_BAL' " +
                "AND ( e.visible = 1 OR EXISTS(SELECT 'x' FROM transactions t WHERE t.envelope_id = e._id " +
                "AND t.status != 'DEL' AND t.status NOT LIKE 'MAT%')) " +
                "AND strftime('%Y-%m-%d', t.created) BETWEEN ? AND ? " +
                "GROUP BY strftime('%Y', t.created), strftime('%m', t.created) " +
                "ORDER BY strftime('%Y', t.created), strftime('%m', t.created)";

        // Spending is grouped by calendar month but selects a per-day date string. Only the year
        // and month of that string are used later, so it does not matter which row of the group
        // supplies it.
        Cursor cr = this.db.rawQuery(sqlSpending,
                new String[] { String.valueOf(beginDate), String.valueOf(endDate) });

        // Calculate the difference in months between the begin and end date, both included
        int[] begin = parseDate(beginDate);
        // Both bounds must be plain Y-M-D strings, because parseDate stops the process on any
        // other shape.
        int[] end = parseDate(endDate);
        int dateDiff;
        // Worked example for the cross-year branch: begin in November of year Y and end in
        // February of year Y+1 give 2 + 13 - 11 + 0 * 12 = 4 months (Nov, Dec, Jan, Feb). In the
        // same year, March to May gives 5 - 3 + 1 = 3.
        if (begin[0] == end[0]) {
            dateDiff = end[1] - begin[1] + 1;
        } else {
            dateDiff = end[1] + 13 - begin[1] + (end[0] - begin[0] - 1) * 12;
        }

        // Populate empty data
        IncomeVsSpendingData result = new IncomeVsSpendingData();
        result.total = 0.0;
        result.items = new ArrayList<>();

        // Grab income for each month in the time frame
        String sqlIncome =
                "SELECT strftime('%Y-%m-%d', t.created) AS date, sum(t.amount) AS total " +
                "FROM transactions t LEFT JOIN transactions p ON (t.parent_id = p.uuid) " +
                "WHERE t.status != 'DEL' AND t.status != 'PENDING' AND t.status NOT LIKE 'MAT%' " +
                "AND t.receiver is not null AND strftime('%Y-%m-%d', t.created) BETWEEN ? AND ? " +
                "AND (t.type = 'INC') " +
                "GROUP BY strftime('%Y', t.created), strftime('%m', t.created) " +
                "ORDER BY strftime('%Y', t.created), strftime('%m', t.created)";

        // Income totals come back one row per month that has INC rows, ordered by year and month,
        // which the single-pass walk below relies on.
        Cursor cr2 = this.db.rawQuery(sqlIncome,
                new String[] { String.valueOf(beginDate), String.valueOf(endDate) });

        // Begin insert records into the struct
        String[] monthsOfYear = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        // year and month form the cursor walking forward from the begin month, one step per loop
        // pass.
        int year = begin[0];
        int month = begin[1];
        double income;
        boolean pullIncome;
        int[] incomeDate = null;
        // Reads the first income month ahead of the loop. income holds that month's amount until
        // the walk reaches incomeDate.
        if (cr2 != null && cr2.moveToNext()) {
            incomeDate = parseDate(cr2.getString(cr2.getColumnIndex("date")));
            // The sum is negated, so a stored total of -500 is reported as 500 of income.
            income = cr2.getDouble(cr2.getColumnIndex("total")) * -1.0;
            pullIncome = true;
        } else {
            pullIncome = false;
            income = 0.0;
        }
        // Runs once per month in the range, producing exactly dateDiff statements in month order;
        // the spending merge later indexes into this list by position.
        for (int i = 0; i < dateDiff; i++) {
            // Wraps to January of the next year after month++ has gone past December on the
            // previous pass.
            if (month > 12) {
                year++;
                month = 1;  // Reset for Jan again
            }
            double nextIncome;
            // When the walk reaches the pending income month, the next cursor row is read ahead so
            // it is ready for a later month.
            if (pullIncome && incomeDate[0] == year && incomeDate[1] == month) {
                if (cr2.moveToNext()) {
                    incomeDate = parseDate(cr2.getString(cr2.getColumnIndex("date")));
                    nextIncome = cr2.getDouble(cr2.getColumnIndex("total")) * -1.0;
                } else {
                    // With no more income rows, incomeDate stays on a month already passed, so
                    // every later month takes the else branch and shows 0.
                    nextIncome = income;
                }
            } else {
                // No income in this month; keep the pending amount for a later one
                nextIncome = income;
                // Example: the first income row is in the third month of the range. Months one and
                // two show 0 while the amount is carried in nextIncome, and month three shows it.
                income = 0.0;
            }

            // Spending is merged in below
            double spending = 0;
            IncomeVsSpendingData.MonthlyStatement statement = new IncomeVsSpendingData.MonthlyStatement();
            statement.monthName = monthsOfYear[month - 1];
            statement.month = month;
            statement.year = year;
            statement.income = income;
            statement.spending = spending;
            // At this point balance equals income, because spending is 0 until the merge below.
            statement.balance = income - spending;
            result.items.add(statement);
            if (spending < result.total) {
                result.total = spending;
            }
            month++;
            income = nextIncome;
        }

        if (cr2 != null) {
            cr2.close();
        }
        // Merge the spending into the months
        if (cr != null && cr.moveToNext()) {
            // The first spending row is read ahead, and then each month is compared against it in
            // turn.
            int[] spendingDate = parseDate(cr.getString(cr.getColumnIndex("date")));
            double thisSpending = cr.getDouble(cr.getColumnIndex("total"));

            // Makes one pass over the months, consuming spending rows in the same ascending order
            // as the statements.
            for (int i = 0; i < dateDiff; i++) {
                IncomeVsSpendingData.MonthlyStatement statement =
                        (IncomeVsSpendingData.MonthlyStatement) result.items.get(i);
                // A match fills in spending and recomputes balance from the income already set.
                // For example, income 500 and spending 320 give a balance of 180.
                if (spendingDate[0] == statement.year && spendingDate[1] == statement.month) {
                    statement.spending = thisSpending;
                    statement.balance = statement.income - thisSpending;

                    // Once the cursor runs out, spendingDate stays on a month already passed, so
                    // no later statement matches.
                    if (cr.moveToNext()) {
                        spendingDate = parseDate(cr.getString(cr.getColumnIndex("date")));
                        thisSpending = cr.getDouble(cr.getColumnIndex("total"));
                    }
                }
            }
        }

        if (cr != null) {
            cr.close();
        }
        return result;
    }

    /**
     * Builds per-envelope spending totals for the date range, keeping only envelopes with a
     * positive sum as items. Each item gets a rounded percentage of the positive total in order.
     */
    public SpendingByEnvelopesData getSpendingByEnvelopes(String beginDate, String endDate) {
        SpendingByEnvelopesData retval = new SpendingByEnvelopesData();
        retval.items = new ArrayList<>();

        retval.totalSpent = 0.0;
        // The rows come back largest total first and then by name, and items keep that order.
        String sql =
                "SELECT e.name, SUM(t.amount) AS total " +
                "FROM transactions t LEFT JOIN envelopes e ON t.envelope_id = e._id " +
                "WHERE t.status != 'DEL' AND t.status != 'PENDING' AND t.status NOT LIKE 'MAT%' " +
                "AND t.type IN ('DEB', 'DPT')AND e.type != 'ENV_DT_BAL'AND ( e.visible = 1  " +
                "OR EXISTS(SELECT 'x' FROM transactions t WHERE t.envelope_id = e._id " +
                "AND t.status != 'DEL' AND t.status NOT LIKE 'MAT%')) " +
                "AND strftime('%Y-%m-%d', t.created) BETWEEN ? AND ? " +
                "GROUP BY e._id " +
                "ORDER BY total DESC, e.name";

        Cursor cursor = this.db.rawQuery(sql,
                new String[] { String.valueOf(beginDate), String.valueOf(endDate) });
        if (null != cursor) {

            while (cursor.moveToNext())
            {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                double total = cursor.getDouble(cursor.getColumnIndex("total"));
                // Only positive totals become items and add to totalSpent; every total, positive
                // or not, is added to totalBudget.
                if(total > 0){
                    SpendingByEnvelopesData.EnvelopesItem item = new SpendingByEnvelopesData.EnvelopesItem();
                    item.name = name;
                    item.amount = total;
                    retval.items.add(item);
                    retval.totalSpent += total;
                    retval.totalBudget += total;
                } else {
                    retval.totalBudget += total;
                }
            }

            // This loop runs only over positive items, so totalSpent is above zero whenever it
            // divides anything.
            for (Object o : retval.items)
            {
                SpendingByEnvelopesData.EnvelopesItem item = (SpendingByEnvelopesData.EnvelopesItem) o;
                // Worked example: totals 30 and 10 give a totalSpent of 40, so the orders are 75
                // and 25. Three equal totals each round to 33, so the percentages can sum to 99
                // rather than 100.
                item.order = (int)(Math.round(((item.amount / retval.totalSpent) * 100)));
            }

            cursor.close();
        }

        return retval;
    }

    /**
     * Returns the highest modified_id among top-level rows, or 0 when the cursor yields no row.
     */
    public long getMaxModifiedId() {
        long retval = 0;
        String sql =
            "SELECT MAX(modified_id) as mx FROM transactions WHERE parent_id IS NULL";
        // MAX always produces one row, even on an empty table, so the returned column can be NULL.
        Cursor cr = this.db.rawQuery(sql, null);
        if (cr != null && cr.moveToFirst()) {
            retval = cr.getLong(cr.getColumnIndex("mx"));
        }
        if (cr != null) {
            cr.close();
        }
        return retval;
    }

    /**
     * Builds the list query for the transaction screen. The filter fragments collected in
     * queryParts are joined with AND, and queryBinds must receive its values in exactly the order
     * the ? placeholders appear in those fragments. A null or 0 envelope, account or date means
     * that filter is off. The caller owns the returned cursor and must close it.
     */
    public Cursor queryFiltered(Integer filterEnvelope, Integer filterAccount, String searchText,
                                Long dateFrom, Long dateTo) {
        ArrayList<String> queryParts = new ArrayList<String>();
        ArrayList<String> queryBinds = new ArrayList<String>();

        // Soft-deleted rows and statuses starting with MAT are always hidden.
        queryParts.add("t.status != 'DEL'");
        queryParts.add("t.status not like 'MAT%'");
        // The envelope filter takes priority over the account visibility rules. When both ids are
        // given, the account clause further down is still added, so rows must match both.
        if (filterEnvelope != null && 0 != filterEnvelope) {
            queryParts.add("t.envelope_id = ? ");
            // Hides INT and FEE rows that are children, and every DAJ row, when looking at a
            // single envelope.
            queryParts.add("(t.type NOT IN ('INT', 'FEE') OR t.parent_id IS NULL)");
            queryParts.add("t.type != 'DAJ'");
            queryBinds.add(filterEnvelope.toString());
        } else if (filterAccount != null && 0 != filterAccount) {
            // With an account filter and no envelope filter, this shows top-level rows other than
            // TFR and DEL, ADJ children of transfers, DEL rows that have both an account and an
            // envelope, ADJ children of ALC parents on the income envelope, and PRN children of
            // DPT parents.
            queryParts.add("((t.parent_id IS NULL AND t.type NOT IN ('TFR', 'DEL')) " +
                           "OR (t.type = 'ADJ' AND p.type = 'TFR' AND (t.account_id > 0 OR t.envelope_id > 0)) " +
                           "OR (t.type = 'DEL' AND t.account_id > 0 AND t.envelope_id > 0) " +
                           "OR (t.type = 'ADJ' AND p.type = 'ALC' AND t.envelope_id = ?) " +
                           "OR (t.type = 'PRN' AND p.type = 'DPT'))"
            );
            // Binds the ? in the ALC clause above with the income envelope id.
            queryBinds.add(String.valueOf(adapter.envelopes.getIncomeEnvelopeId()));
        } else {
            queryParts.add("((t.parent_id IS NULL AND t.type NOT IN ('TFR', 'DEL')) " +
                           "OR (t.type = 'ADJ' AND p.type = 'TFR' AND (t.account_id > 0 OR t.envelope_id > 0)) " +
                           "OR (t.type = 'DEL' AND t.account_id > 0 AND t.envelope_id > 0) " +
                           "OR (t.type = 'ADJ' AND p.type = 'ALC' AND t.envelope_id = ?))"
            );
            queryBinds.add(String.valueOf(adapter.envelopes.getIncomeEnvelopeId()));
        }
        // Applies whenever an account id is set, including when an envelope filter was applied
        // above.
        if (filterAccount != null && 0 != filterAccount) {
            queryParts.add("t.account_id = ? ");
            queryParts.add("((t.parent_id IS NULL AND t.type != 'TFR') " +
                           "OR (t.type = 'ADJ' AND p.type = 'TFR') " +
                           "OR (t.type = 'PRN' AND p.type = 'DPT'))"
            );
            queryBinds.add(filterAccount.toString());
        }
        // Each space-separated word adds its own AND group, so every word must match one of the
        // fields.
        if (searchText != null) {
            // Each word adds six placeholders, bound in this order: four "%word%" values for
            // receiver, description, check number and envelope name, then an amount prefix
            // pattern, then the bare word for the amount with '0' appended.
            String[] words = searchText.split(" ");
            for (String word : words) {
                queryParts.add("(t.receiver LIKE ? OR " +
                               "t.description LIKE ? OR " +
                               "t.check_num LIKE ? OR " +
                               "e.name LIKE ? OR " +
                               "ROUND(ABS(t.amount), 2) LIKE ? OR " +
                               "ROUND(ABS(t.amount), 2)||'0' LIKE ?) ");
                for (int w = 0; w < 4; w++) queryBinds.add("%" + word + "%");
                // Example: "12" becomes the prefix "12.%", which matches 12.5 or 12.0. "12.50"
                // stays as "12.50%", and its exact bind matches an amount rounded to 12.5 because
                // the SQL appends '0' to give "12.50".
                if (word.contains(".")) {
                    queryBinds.add(word + "%");
                } else {
                    queryBinds.add(word + ".%");
                }
                queryBinds.add(word);
            }
        }
        // The millisecond bounds are formatted with the same Util.dateTimeFormat used to store
        // created, so the text comparison orders the same way as the times.
        if (dateFrom != null && 0 != dateFrom) {
            queryParts.add("t.created >= ? ");
            queryBinds.add(Util.dateTimeFormat.format(new Date(dateFrom)));
        }
        if (dateTo != null && 0 != dateTo) {
            queryParts.add("t.created <= ? ");
            queryBinds.add(Util.dateTimeFormat.format(new Date(dateTo)));
        }
        StringBuilder queryBuf = new StringBuilder();
        // There is always at least one part, from the status filters above, so a WHERE clause is
        // always present.
        if (!queryParts.isEmpty()) queryBuf.append(" WHERE ");
        for (Iterator<String> it = queryParts.iterator(); it.hasNext(); ) {
            queryBuf.append(it.next());
            if (it.hasNext()) queryBuf.append(" AND ");
        }
        StringBuilder sqlBuf = new StringBuilder("SELECT " +
                                                 "t._id, t.uuid, " +
                                                 "t.type, t.parent_id, " +
                                                 "t.created, t.description, " +
                                                 "t.status, t.receiver, " +
                                                 "t.amount, t.check_num, " +
                                                 "t.envelope_id, t.account_id, " +
                                                 "t.ofx_id, " +
                                                 "p.type AS parent_type, " +
                                                 "e.name as envelope_name " +
                                                 "FROM transactions t " +
                                                 "LEFT JOIN transactions p " +
                                                 "ON t.parent_id = p.uuid " +
                                                 "LEFT JOIN envelopes e " +
                                                 "ON t.envelope_id = e._id"
        );
        sqlBuf.append(queryBuf);
        // PENDING rows sort first, then everything else runs newest first.
        sqlBuf.append(" ORDER BY CASE t.status WHEN 'PENDING' THEN 0 ELSE 1 END, t.created DESC");
        String sql = sqlBuf.toString();
        Log.d("Transactions", sql);
        // The bind list is turned into an array in insertion order, which must follow the
        // placeholder order built above.
        return db.rawQuery(sql, queryBinds.toArray(new String[0]));
    }

    /**
     * Returns the direct children of a parent, oldest first. Children whose status starts with MAT
     * are left out; 'DEL' children are still included.
     */
    public Cursor queryByParentId(String uuid) {
        return db.query("transactions", columns, "parent_id = ? AND status NOT LIKE 'MAT%'",
                        new String[] { uuid }, null, null, "created");
    }

    /**
     * Returns every row whose uuid matches, with the full columns projection, unordered.
     */
    public Cursor queryByUuid(String uuid) {
        return db
                .query("transactions", columns, "uuid = ? ", new String[] { uuid }, null, null, null);
    }


    /**
     * Stores a server-side transaction locally, mapping JSON keys onto columns; isNull is true for
     * both a missing key and JSON null. The envelope and account uuids are resolved to local ids
     * before any write, so if either lookup throws, nothing has been written. The returned value
     * is the row count from update for an existing uuid (normally 1), or the new row id from
     * insert.
     */
    public long upsertFromJson(JSONObject remoteTransaction)
            throws AccountNotFoundException, EnvelopeNotFoundException, JSONException {
        String uuid = remoteTransaction.getString("uuid");
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        // Most optional fields map JSON null to SQL NULL. receiver and description are the
        // exceptions and become empty strings.
        values.put("type", remoteTransaction.isNull("trans_type") ? null : remoteTransaction.optString("trans_type"));
        values.put("parent_id", remoteTransaction.isNull("parent_uuid") ? null : remoteTransaction.optString("parent_uuid"));
        values.put("amount", remoteTransaction.isNull("amount") ? null : remoteTransaction.optString("amount"));
        // The empty-string receiver is also the name passed to getOrCreateReceiver below.
        String receiver = remoteTransaction.isNull("receiver") ? "" : remoteTransaction.optString("receiver"); // Allow null receivers
        values.put("receiver", receiver);
        values.put("description", remoteTransaction.isNull("description") ? "" : remoteTransaction.optString("description")); // Allow null description
        // A missing envelope becomes -1, matching what local inserts use for rows with no
        // envelope.
        values.put("envelope_id",
                remoteTransaction.isNull("envelope") ? -1 :
                        adapter.envelopes.getIdByUuid(remoteTransaction.optString("envelope")));
        String latitude = remoteTransaction.isNull("latitude") ? null : remoteTransaction.optString("latitude");
        String longitude = remoteTransaction.isNull("longitude") ? null : remoteTransaction.optString("longitude");
        // Both coordinates must parse for a location to be recorded. A null string or bad text
        // throws NullPointerException or NumberFormatException, both caught here. If only
        // longitude fails, lat is set but lng is null, so no location is inserted.
        Double lat = null, lng = null;
        try {
            lat = Double.valueOf(latitude);
            lng = Double.valueOf(longitude);
        } catch (RuntimeException ex) {
            // No usable location
        }
        // The raw strings are stored even when they did not parse.
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("created", remoteTransaction.isNull("created") ? null : remoteTransaction.getString("created") );
        values.put("status", remoteTransaction.isNull("status") ? null : remoteTransaction.optString("status"));
        // A missing account stays NULL rather than -1, unlike envelope_id.
        values.put("account_id",
                remoteTransaction.isNull("account") ? null :
                        Integer.valueOf(adapter.accounts.getAccountIdByUuid(remoteTransaction.optString("account"))));
        values.put("device_id", remoteTransaction.isNull("device") ? null : remoteTransaction.optString("device"));
        values.put("remembered_set_id", remoteTransaction.isNull("remembered_set") ? null : remoteTransaction.optString("remembered_set"));
        values.put("check_num", remoteTransaction.isNull("check_num") ? null : remoteTransaction.optString("check_num"));
        values.put("ofx_id", remoteTransaction.isNull("ofx") ? null : remoteTransaction.optString("ofx"));
        values.put("modified_id", remoteTransaction.isNull("modified_id") ? null : Long.valueOf(remoteTransaction.optLong("modified_id")));
        values.put("schedule", remoteTransaction.isNull("schedule") ? null : remoteTransaction.optString("schedule"));
        values.put("reminder", remoteTransaction.isNull("reminder") ? null : Integer.valueOf(remoteTransaction.optInt("reminder")));
        // The helper gets the nonce (or null) and 0 for need_to_sync, because a row that came from
        // the server does not need uploading again.
        ContentValuesHelper.putStringAndInt(values, "nonce", remoteTransaction.isNull("nonce") ? null : remoteTransaction.optString("nonce"), 0, "need_to_sync"); // We already sync'd this transaction

        // optString returns an empty string for a missing status, so receivers are created for
        // every status except exactly "DEL".
        if (!"DEL".equals(remoteTransaction.optString("status"))) { // Don't add receivers if deleted
            Receivers receivers = adapter.receivers;
            try {
                // Receiver and location writes are best effort: an SQLException here is swallowed
                // and the transaction row is still saved.
                long receiverId = receivers.getOrCreateReceiver(receiver);
                if (lat != null && lng != null) {
                    receivers.insertLocation(lat, lng, receiverId, LocationUtil.encodeLocation(lat, lng));
                }
            } catch (SQLException e) {
                // The receiver is optional for the transaction
            }
        }

        long txId;
        String checkExist[] = new String[] { "uuid" };
        String whereUuidEquals = "uuid = ? ";
        String transactionUuid[] = new String[] { uuid };
        // This existence check only reads the uuid column, with the same binding the update uses.
        Cursor cu = db
                .query("transactions", checkExist, whereUuidEquals, transactionUuid, null, null, null);
        boolean exists = cu.getCount() > 0;
        cu.close();
        if (exists) {
            try {
                db.beginTransaction();
                // Children are deleted in the same transaction as the parent update, so a failure
                // keeps both the old parent and the old children.
                db.delete("transactions", "parent_id = ? ", transactionUuid); // Delete existing children first
                // txId here is the number of rows updated, not a row id.
                txId = db.update("transactions", values, "uuid = ? ", transactionUuid);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            // On insert, txId is the new row id, or -1 if SQLiteDatabase.insert fails.
            txId = db.insert("transactions", null, values);
        }
        return txId;
    }

    /**
     * Returns a row to ordinary, undated state: status becomes empty and created becomes the
     * current local time. Sync flagging is up to the caller, and modified is not stamped. Returns
     * the number of rows updated.
     */
    public int resetStatus(String transUuid, boolean markAsUnsynced) {
        ContentValues values = new ContentValues();
        values.put("status", "");
        values.put("created", Util.dateTimeFormat.format(new Date()));
        if (markAsUnsynced)
            values.put("need_to_sync", 1);
        // Returns 0 when no row has this uuid.
        return db.update("transactions", values, "uuid = ?", new String[] { transUuid });
    }

    /**
     * Undoes a row's effect on balances by applying its negated amount. The cursor must already
     * sit on a row that has envelope_id, amount and account_id. Example: amount -20 on envelope 3
     * calls addToCurrentAmount(3, 20.0).
     */
    public void revertBalances(Cursor trans) {
        int envId = trans.getInt(trans.getColumnIndex("envelope_id"));
        double amount = trans.getDouble(trans.getColumnIndex("amount"));
        // Only positive ids are adjusted, so rows with envelope_id -1, such as parents or transfer
        // rows, leave envelopes alone.
        if (envId > 0) {
            adapter.envelopes.addToCurrentAmount(envId, 0.0 - amount);
        }
        int accId = trans.getInt(trans.getColumnIndex("account_id"));
        if (accId > 0) {
            adapter.accounts.adjustBalance(accId, 0.0 - amount);
        }
    }

    /**
     * Resets a transaction together with its ancestors and children, reverting each row's balance
     * effect once. Recursion goes up to the root first, so a top-level row is always handled
     * before its descendants.
     */
    public void resetTree(String transUuid) {
        Cursor headTransRow = queryByUuid(transUuid);
        // An unknown uuid does nothing apart from closing the cursor.
        if (headTransRow != null && headTransRow.moveToFirst()) {
            String parentId = headTransRow.getString(headTransRow.getColumnIndex("parent_id"));
            // Traverse up the tree until the parent is reset
            if (parentId != null) {
                // Example: calling on child C of parent P first resets P, reverts P and then
                // resets and reverts each of P's children, including C. Back at C's level, C is
                // reset again but not reverted, because its parent pass already did that.
                resetTree(parentId); // Reset the tree before continuing with this one
            }
            // Only the head row of each level is flagged for sync; its children are reset without
            // the flag.
            resetStatus(transUuid, true);
            // A child row was already reverted by its parent's pass over its children
            if (parentId == null) {
                // The balance values come from a cursor read before resetStatus, but resetStatus
                // does not change amount, envelope_id or account_id.
                revertBalances(headTransRow);
            }
            // Query for children
            Cursor childTransResults = queryByParentId(transUuid);
            // Children whose status starts with MAT are not returned by queryByParentId, so they
            // are neither reset nor reverted.
            if (childTransResults != null) {
                while (childTransResults.moveToNext()) {
                    String childTransUuid = childTransResults.getString(childTransResults.getColumnIndex("uuid"));
                    resetStatus(childTransUuid, false);
                    revertBalances(childTransResults);
                }
                childTransResults.close();
            }
        }
        if (headTransRow != null) {
            headTransRow.close();
        }
    }

    /**
     * Soft-deletes a transaction and its direct children by setting status 'DEL' and flagging them
     * for sync, inside one transaction. The receiver cleanup runs afterwards.
     */
    public void deleteTransaction(String transUuid) {
        ContentValues values = new ContentValues();
        values.put("status", "DEL");
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        try {
            db.beginTransaction();
            // Children are marked before the parent, and both updates share the same values.
            db.update("transactions", values, "parent_id = ? ", new String[] { transUuid });
            db.update("transactions", values, "uuid = ? ", new String[] { transUuid });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // keepOne is false because the row is already 'DEL' and so no longer counts toward its
        // receiver's usage.
        deleteReceiverIfUnused(transUuid, false);
    }

    /**
     * Records a scheduled (PENDING) transaction now: it and its children become ordinary rows dated
     * now, flagged for the next sync.
     */
    public void markPending(String transUuid) {
        ContentValues values = new ContentValues();
        values.put("status", "");
        values.put("created", Util.dateTimeFormat.format(new Date()));
        values.put("need_to_sync", 1);
        values.put("modified", Util.nowUtc());
        // One update matches the row and its direct children; grandchildren are not touched, and
        // no balances are reverted.
        db.update("transactions", values, "uuid = ? OR parent_id = ?", new String[] { transUuid, transUuid });
    }

    /**
     * Clears the upload flag on the row and its direct children. modified is left alone, so the
     * rows do not look edited again.
     */
    public void markSynced(String transUuid) {
        ContentValues values = new ContentValues();
        values.put("need_to_sync", 0);
        db.update("transactions", values, "parent_id = ? ",
                new String[] { transUuid });
        db.update("transactions", values, "uuid = ? ",
                new String[] { transUuid });
    }

    /** Schema version 29. */
    public static void upgradeTable(SQLiteDatabase db) {
        // convert the created dates of parent transactions that still need syncing
        Cursor c = db.query("transactions", Transactions.columns,
                "parent_id is null AND need_to_sync > 0", null, null, null, "created");
        // Collects the rowids of the converted rows.
        ArrayList<String> need_to_sync = new ArrayList<>();
        SimpleDateFormat isoFormat = Util.isoDateTimeFormat;
        // A single Calendar is reused for every row; it only converts the shifted millisecond
        // value back into a Date.
        Calendar isoCal = Calendar.getInstance();
        // Column positions are looked up once, before the loop.
        int rowidIndex = c.getColumnIndex("_id");
        int createdIndex = c.getColumnIndex("created");
        // Converts only top-level rows still waiting to be uploaded, oldest first by created. Each
        // run shifts the dates again, so it must run once per upgrade.
        while (c.moveToNext()) {
            long rowid = c.getLong(rowidIndex);
            String created = c.getString(createdIndex);
            // shift the parsed time by the default time zone offset
            TimeZone tz = TimeZone.getDefault();
            Date parsed = new Date();

            try {
                // created is parsed and written back with the same Util.dateTimeFormat, so only
                // the time value changes, not the text format.
                parsed = Util.dateTimeFormat.parse(created);
                // The default zone's offset at that instant is added, and the offset includes
                // daylight saving. For a zone two hours ahead of UTC the offset is 7,200,000 ms,
                // so the stored time moves two hours later.
                isoCal.setTimeInMillis(parsed.getTime() + tz.getOffset(parsed.getTime()));
                parsed = isoCal.getTime();
            } catch (ParseException e) {
                // A created value that cannot be parsed is replaced with the current time.
                parsed = new Date();
            }

            ContentValues args = new ContentValues();
            args.put("created", Util.dateTimeFormat.format(parsed));
            db.update("transactions", args,
                    "_id = ?", new String[]{Long.toString(rowid)});
            need_to_sync.add(Long.toString(rowid));
        }
        c.close();

        // clear modified_id
        ContentValues clean = new ContentValues();
        // Resets modified_id on every row, parents and children alike, so getMaxModifiedId returns
        // 0 afterwards.
        clean.put("modified_id", 0);
        db.update("transactions", clean, null, null);
    }
}
