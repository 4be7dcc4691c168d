/*
 * Holds the shared fixed values for the app: currency display defaults, budget-period codes,
 * broadcast intent names and extra keys, stored preference keys and names, feature flags, a
 * request code and the default envelope limit.
 */
package com.soltario.envelopes;

/**
 * Constants for use throughout Envelopes.
 */
public class EEBAConstants {
	/**
	 * Default count of digits after the decimal separator when no stored value exists; with the
	 * "." default this gives amounts shaped like 12.34.
	 */
	public static final int CURRENCY_DECIMAL_DIGITS_DEFAULT = 2;
	public static final String CURRENCY_DECIMAL_SEPARATOR_DEFAULT = ".";
	public static final String CURRENCY_DEFAULT = "USD";
	public static final String CURRENCY_DISPLAY_DEFAULT = "$";
	/**
	 * Date-order value meaning month before day.
	 */
	public static final String DATE_ORDER_MONTH_FIRST = "m/d";
	/**
	 * Compile-time false flag, so any code guarded by it is effectively switched off until this is
	 * changed and rebuilt.
	 */
	public static final boolean ENABLE_KABOOM_MENU = false;
	/**
	 * Budget-period code for every two weeks; each period code here is a distinct short string, so
	 * codes can be compared by value.
	 */
	public static final String EVERY_TWO_WEEKS = "E2W";
	
	/**
	 * Intent action name; the action strings here equal their constant names, which keeps senders
	 * and receivers easy to match.
	 */
	public static final String INTENT_ACCOUNTS_ENABLED = "INTENT_ACCOUNTS_ENABLED";
	/**
	 * Internal intent for when default payees have been deleted.
	 */
	public static final String INTENT_DEFAULT_PAYEES_DELETED = "INTENT_DEFAULT_PAYEES_DELETED";
	
	/** 
	 * Internal intent warning that device is blocked.
	 */
	public static final String INTENT_DEVICE_BLOCKED = "INTENT_DEVICE_BLOCKED";
	
	/**
	 * Intent extra key for passing a help page id.
	 */
	public static final String INTENT_EXTRA_HELP_PAGE = "helpPage";
	/**
	 * Extra key under which a record's uuid is passed between screens.
	 */
	public static final String INTENT_EXTRA_UUID = "uuid";
	
	/**
	 * Internal intent used to specify that the sync task is complete.
	 */
	public static final String INTENT_SYNC_COMPLETE = "INTENT_SYNC_COMPLETE";
	/**
	 * Internal intent used to specify that the sync task failed.
	 */
	public static final String INTENT_SYNC_FAILED = "INTENT_SYNC_FAILED";
	public static final String INTENT_TRANSACTIONS_UPDATED = "INTENT_TRANSACTIONS_UPDATED";
	/**
	 * Stored keys for the currency settings whose fallback values are the CURRENCY_*_DEFAULT
	 * constants above.
	 */
	public static final String KEY_CURRENCY_DECIMAL_DIGITS = "KEY_CURRENCY_DECIMAL_DIGITS";
	public static final String KEY_CURRENCY_DECIMAL_SEPARATOR = "KEY_CURRENCY_DECIMAL_SEPARATOR";
	public static final String KEY_CURRENCY_DISPLAY = "KEY_CURRENCY_DISPLAY";
	/**
	 * The string values, not the constant names, are what gets stored, so changing a value leaves
	 * data saved under the old string unreachable.
	 */
	public static final String KEY_C2DM_REGISTRATION_ID = "c2dm_registration_id";
	public static final String KEY_FIRST_TIME_USER = "first_time_user";
	public static final String KEY_HOUSEHOLD_USE_ACCOUNTS = "use_accounts";
	public static final String KEY_HOUSEHOLD_BUDGET_PERIOD = "budget_period";
	public static final String KEY_HOUSEHOLD_DATE_ORDER = "household_date_order";
	public static final String KEY_HOUSEHOLD_DEVICE_LIMIT = "device_limit";
	public static final String KEY_HOUSEHOLD_ENVELOPE_LIMIT = "envelope_limit";
	public static final String KEY_HOUSEHOLD_ID = "household_uuid";
	public static final String KEY_HOUSEHOLD_LOGIN = "household_login";
	public static final String KEY_HOUSEHOLD_NAME = "household_name";
	public static final String KEY_HOUSEHOLD_NEED_TO_SYNC = "household_need_to_sync";
	public static final String KEY_HOUSEHOLD_NONCE = "household_nonce";
	public static final String KEY_IS_REGISTERED = "is_registered";
	public static final String KEY_LAST_ATTEMPT_SYNC = "last_attempt_sync";
	public static final String KEY_LAST_SYNC = "last_sync";
	public static final String KEY_LAST_SYNCED_TRANSACTION = "last_sync_trans";
	public static final String KEY_LAST_SYNCED_NOTIFICATION = "last_sync_notification";
	public static final String KEY_UPGRADED_TO_API26 = "upgraded_to_api26";
	public static final String KEY_UPGRADED_TO_API29 = "upgraded_to_api29";
	public static final String LOAD_TRANSACTIONS_BATCH_DONE = "LOAD_TRANSACTIONS_BATCH_DONE";
	public static final String MONTHLY = "M";
	public static final String PERIOD_MONTHLY_FIRST = "M1";
	/**
	 * Name of the preferences store that the KEY_* entries live in.
	 */
	public static final String PREFS_NAME = "EnvelopesPreferences";
	public static final String SEMI_MONTHLY = "SeM";
	public static final String SKIP_EXPLAIN_AHEAD_BEHIND = "SKIP_EXPLAIN_AHEAD_BEHIND";
	/**
	 * Weekly codes are "We" plus a day letter; Thursday uses R and Saturday uses A because T and S
	 * already mark Tuesday and Sunday.
	 */
	public static final String WEEKLY_FRIDAY = "WeF";
	public static final String WEEKLY_MONDAY = "WeM";
	public static final String WEEKLY_THURSDAY = "WeR";
	public static final String WEEKLY_SATURDAY = "WeA";
	public static final String WEEKLY_SUNDAY = "WeS";
	public static final String WEEKLY_TUESDAY = "WeT";
	public static final String WEEKLY_WEDNESDAY = "WeW";
	/**
	 * C2DM variables for push notifications
	 */
	public static final boolean C2DM_ENABLED = false;
	public static final String C2DM_SENDER = "push-sender@sender.example";
	/**
	 * Activity request code; it must differ from other request codes used by the same activity so
	 * results can be told apart.
	 */
	public static final int REQUEST_FIRST_TIME = 1001;
	/**
	 * This is the default number of envelopes that a household can have.
	 */
	public static final int DEFAULT_ENVELOPE_LIMIT = 5;
}
