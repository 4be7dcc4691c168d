/*
 * Abstract screen for creating or editing one bucket: its name, amount, group and a hidden flag.
 * onCreate finds the views, builds the number formats and wires the listeners. onStart reads
 * BUCKET_ID from the intent and, for an existing bucket, loads it through the subclass's
 * queryBucket, getColumnIndexes and loadBucket, or else takes the default group; it then builds
 * the group spinner, which refreshes the name suggestions, and finally reapplies any saved field
 * values. Confirm validates the input and hands the values to saveBucket. Delete asks for
 * confirmation, calls deleteBucket, starts a forced sync and finishes. Subclasses provide the
 * storage calls, label and message ids, and the name lists.
 */
package com.soltario.envelopes.manage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.EEBARuntimeException;
import com.soltario.envelopes.R;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.envelopes.widgets.CalculatorDialog;
import com.soltario.envelopes.widgets.EEBAAutoCompleteTextView;
import com.soltario.util.DecimalRoundUpFormat;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Subclasses must set bucketType, the four name arrays and the label ids before onStart, because
 * onStart and updateNameSuggestions read them directly.
 */
abstract class EditBucketActivity extends EEBAActivity {
	/**
	 * Intent extra holding the bucket id; any value above zero means edit, and a missing extra
	 * reads as -1, which means create.
	 */
	public static final String BUCKET_ID = "BUCKET_ID";
	/**
	 * Bundle keys written in onSaveInstanceState and read back at the end of onStart.
	 */
	private static final String HIDE = "HIDE";
	private static final String NAME = "NAME";
	private static final String AMOUNT = "AMOUNT";

	/**
	 * Spinner item pairing a stored group key with its display label; ArrayAdapter shows toString,
	 * so the label is what the user sees.
	 */
	public class GroupValuePair {
		public final String groupKey;
		public final String label;
		
		public GroupValuePair(String key, String label)
		{
			this.groupKey = key;
			this.label = label;
		}
		
		@Override
		public final String toString()
		{
			return this.label;
		}
	}
	public EEBAAutoCompleteTextView nameView;
	public EditText amountView;
	public TextView helperTextView;
	public Button deleteButton;
	public CheckBox hiddenCheckBox;
	public Spinner groupSpinner;
	/**
	 * setupGroupSpinner calls loadGroups and then expects this map and groupKeys to be filled in
	 * the same order.
	 */
	public LinkedHashMap<String, GroupValuePair> groupValues;
	public ArrayList<String> groupKeys;
	/**
	 * Set from the intent in onStart; values above zero switch the screen into edit mode.
	 */
	public int selectedBucketId;
	/**
	 * Read from the cursor in loadBucket and passed back unchanged to saveBucket.
	 */
	public int localWeight;
	public int localVisibleValue;
	public String originalGroup = "";
	public String selectedGroup = "";
	/**
	 * Null for a new bucket; when set, it is added back into the suggestion lists after existing
	 * names are removed.
	 */
	public String originalName;
	public DecimalRoundUpFormat roundUpFormat;

	public DecimalFormat displayFormat;
	public DecimalFormat amountFormat;
	
	public String bucketType;
	public String otherBucketType;
	public int deleteMessageId, duplicateNameMessageId;
	public String[] primaryNames, secondaryNames, primaryExtraNames, secondaryExtraNames;
	public int nameLabelId, amountLabelId, groupLabelId, groupPromptId;
	public Bundle savedState = null;
	/**
	 * Recorded on touch so onPrepareDialog can point the calculator at this field.
	 */
	public EditText lastTouchedField = null;
	
	abstract public String getDefaultGroup();
	
	abstract public String getBucketType();
	
	/**
	 * Positions refused here are drawn in the helper colour and cannot be picked, because
	 * isEnabled returns false for them.
	 */
	public abstract boolean isGroupSelectable(int position);

	public void setupGroupSpinner() {

		loadGroups();
			 
		final ArrayAdapter<GroupValuePair> adapter = new ArrayAdapter<GroupValuePair>(this, android.R.layout.simple_spinner_item, android.R.id.text1, new ArrayList<GroupValuePair>(this.groupValues.values())) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				// Resolves theme attributes so the row colours follow the current theme.
				ThemeResolver rv = new ThemeResolver(EditBucketActivity.this.getTheme());
				if (isGroupSelectable(position)) {
					//Use the theme's default text colour
					tv.setTextColor(rv.resolveData(R.attr.defaultTextColor));
				} else {
					//Use the theme's helper text colour
					tv.setTextColor(rv.resolveData(R.attr.defaultHelperTextColor));
				}
				return view;
			}
			
			@Override
			public boolean isEnabled(int position) {
				return isGroupSelectable(position);
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(adapter);
		// The spinner positions follow groupValues in insertion order, so this index is only right
		// if groupKeys has the same order. An unknown key falls back to the first entry.
		int index = groupKeys.indexOf(selectedGroup);
		if (index == -1) index = 0;
		
		groupSpinner.setSelection(index);		
		// Old and new group are the same here because this is the first build, not a change.
		updateNameSuggestions(selectedGroup, selectedGroup);
	}
	
	abstract public void loadGroups();
	
	abstract public ArrayList<String> getExistingNames();

	//Show name suggestions for this bucket type
	//Also exclude names that are already being used
	public void updateNameSuggestions(String oldGroup, String newGroup)
	{
		ArrayList<String> excludedNames = getExistingNames();
		// Case-insensitive sets keep the suggestions sorted without regard to case and merge names
		// that differ only in case, such as "Food" and "food".
		TreeSet<String> primaryList = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER), secondaryList = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		
		// When bucketType matches getBucketType, the primary name arrays are used; otherwise the
		// secondary ones are. Either way the typing list holds the base names plus extras, and the
		// empty-field list holds only the base names.
		if (this.bucketType.equals(getBucketType())) {		
			primaryList.addAll(Arrays.asList(primaryNames));
			primaryList.addAll(Arrays.asList(primaryExtraNames));
			secondaryList.addAll(Arrays.asList(primaryNames));
			
			//Remove any excluded names
			primaryList.removeAll(excludedNames);
			secondaryList.removeAll(excludedNames);
			
			if (originalName != null) {
				primaryList.add(originalName);
				secondaryList.add(originalName);
			}
		} else {
			primaryList.addAll(Arrays.asList(secondaryNames));
			primaryList.addAll(Arrays.asList(secondaryExtraNames));
			secondaryList.addAll(Arrays.asList(secondaryNames));

			//Remove any excluded names
			primaryList.removeAll(excludedNames);
			secondaryList.removeAll(excludedNames);

			if (originalName != null) {
				primaryList.add(originalName);
				secondaryList.add(originalName);
			}		
		}
		
		final ArrayAdapter<String> primaryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(primaryList));
		final ArrayAdapter<String> secondaryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(secondaryList));
		final ArrayAdapter<String> noSuggestionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
		
		//If editing an existing bucket, don't show suggestions until they type something
		if (this.selectedBucketId > 0) {
			// Threshold 1 means the popup only opens after one typed character.
			this.nameView.setThreshold(1);
			this.nameView.setAdapter(noSuggestionsAdapter);
		} else {
			this.nameView.setThreshold(0);
			this.nameView.setAdapter(secondaryAdapter);
		}
		
		// Switches lists as the text changes: an empty field shows the short list at once, and
		// typing, such as "G", switches to the longer list with extras.
		this.nameView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					nameView.setThreshold(0);
					nameView.setAdapter(secondaryAdapter);
				} else {
					nameView.setThreshold(1);
					nameView.setAdapter(primaryAdapter);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(android.text.Editable s) {
			}
		});
		
		this.onNameSuggestionsUpdated();
	}
	
	public abstract void onNameSuggestionsUpdated();
	
	public abstract boolean hasConflicts();
	
	/**
	 * The map must contain "groupIdx", "localVisibleIdx" and "localWeightIdx"; a missing key fails
	 * when its Integer is unboxed. The cursor must already be on the bucket's row.
	 */
	public void loadBucket(Cursor c, HashMap<String, Integer> indexes) {
		int groupIdx = indexes.get("groupIdx");
		int localVisibleIdx = indexes.get("localVisibleIdx");
		
		localWeight = c.getInt(indexes.get("localWeightIdx"));
		
		selectedGroup = originalGroup = c.getString(groupIdx);
		// Written with the plain amount format so the confirm button can parse it back.
		amountView.setText(amountFormat.format(readAmount(c)));
		
		int localHidden = c.getInt(localVisibleIdx);
		// A stored visible value of 0 or below ticks the hidden box; 1 leaves it unticked.
		hiddenCheckBox.setChecked(localHidden <= 0);		
		deleteButton.setVisibility(View.VISIBLE);
	}
	
	public abstract double readAmount(Cursor c);
	
	public abstract HashMap<String, Integer> getColumnIndexes(Cursor c);
	
	public abstract boolean nameExists(String name, int selectedBucketId);
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		savedState = savedInstanceState;
        setContentView(R.layout.edit_bucket);
        nameView = (EEBAAutoCompleteTextView) this.findViewById(R.id.name);
        amountView = (EditText) this.findViewById(R.id.amount);
        helperTextView = (TextView) this.findViewById(R.id.helper_text_text);
        hiddenCheckBox = (CheckBox) this.findViewById(R.id.local_hidden);
        groupSpinner = (Spinner) this.findViewById(R.id.group);
        
        displayFormat = LocaleUtil.getCurrencyFormat(this);
        roundUpFormat = LocaleUtil.getRoundedFormat(this);
        
        amountView.setHint(this.getString(R.string.amount_hint));
        
        // Stores the chosen group key and rebuilds the suggestions for it; setting the adapter and
        // selection in setupGroupSpinner can also trigger this.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				GroupValuePair selected = (GroupValuePair)parent.getItemAtPosition(position);
				String oldGroup = selectedGroup;
				selectedGroup = selected.groupKey;
				updateNameSuggestions(oldGroup, selected.groupKey);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        // Used both to show the loaded amount and to parse what the user typed, so both sides
        // share one pattern.
        amountFormat = LocaleUtil.createPlainFormat(this);
        
        ((Button) this.findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				String amountString = amountView.getText().toString();
				String nameString = nameView.getText().toString();
				
				// Checks run in this order: amount empty, amount unparsable, name empty, duplicate
				// name, subclass conflicts. The first failure shows a toast, focuses the field and
				// returns, so nothing is saved.
				if (amountString.length() == 0) {
					app.showToast(R.string.required_field_error);
					amountView.requestFocus();
					return;
				}
				
				try {
					// DecimalFormat.parse(String) only rejects text whose start cannot be read as
					// a number, so "12abc" is accepted as 12.
					amountFormat.parse(amountString);
				} catch (Exception e) {
					app.showToast(R.string.amount_format_error);
					amountView.requestFocus();
					return;
				}
				
				if (nameString.length() == 0) {
					app.showToast(R.string.required_field_error);
					nameView.requestFocus();
					return;
				}
				
				if (nameExists(nameView.getText().toString(), selectedBucketId)) {
					app.showToast(duplicateNameMessageId);	
					nameView.requestFocus();
					return;
				}
				
				//Do dupe check...
				if (hasConflicts()) {
					return;
				}
				
				// The result is set before saving, and this handler does not finish the activity
				// itself.
				EditBucketActivity.this.setResult(RESULT_OK);
				String amount = amountView.getText().toString();
				String name = nameView.getText().toString();				
				
				if (amount.length() > 0 && name.length() > 0) {
					try {
						double typedAmount = amountFormat.parse(amount).doubleValue();
						boolean checkedVisible = hiddenCheckBox.isChecked();
						// A new random UUID is made on every save, including edits; saveBucket
						// decides how it is used.
						String uuid = UUID.randomUUID().toString();						

						// The checkbox state goes into the last parameter, the one named hidden.
						saveBucket(selectedBucketId, uuid, name, typedAmount, selectedGroup, localVisibleValue, localWeight, checkedVisible);												
					} catch (ParseException e) {
						// Validation above already parsed the same text, so reaching this point
						// means the parse behaved differently the second time.
						throw new EEBARuntimeException("Amount parse exception but validation should have caught this.", e);
					}
				}
			}
		});

        deleteButton = (Button) this.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				// Id 404 is the delete confirmation built in onCreateDialog.
				showDialog(404);
			}
		});
        // The calculator dialog is on unless the preference has been turned off.
        if (app.defaultPreferences.getBoolean(getString(R.string.pref_calculator), true)) {
        	amountView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public final boolean onTouch(View v, MotionEvent event) {
					lastTouchedField = amountView;
					showDialog(408);
					// Returning false lets the EditText still handle the touch.
					return false;
				}
			});
        }
	}
	
	abstract public void saveBucket(int id, String uuid, String name, double amount, String group, int localVisibleValue, int localWeightValue, boolean hidden);
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
			case 404:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.icon)
				.setTitle(getString(R.string.confirm_delete_title))
				.setMessage(getString(deleteMessageId))
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						// Deletes first, then asks SyncService for a forced sync. Any error while
						// starting the service is ignored so the dialog still closes and the
						// activity still finishes.
						deleteBucket(selectedBucketId);
						
						try {
							Intent syncIntent = new Intent(EditBucketActivity.this, SyncService.class);
							syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
							EditBucketActivity.this.startService(syncIntent);
						} catch (Exception e) {							
						}
						dialog.cancel();
						finish();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				return builder.create();
			default:
				// Every other id, including the calculator's 408, is built by dialogBuilder.
				return dialogBuilder.createDialog(id, args);
		}
	}
	
	abstract public void deleteBucket(int id);
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case 408:
				// Managed dialogs are reused, so the target field is set again each time the
				// calculator is shown.
				CalculatorDialog cd = (CalculatorDialog) dialog;
				cd.setTargetField(lastTouchedField);	
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}
	
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept so onStart can reapply the user's typed values after a restore.
		savedState = savedInstanceState;
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(NAME, nameView.getText().toString());
		outState.putString(AMOUNT, amountView.getText().toString());
		outState.putBoolean(HIDE, hiddenCheckBox.isChecked());
		// Also stored locally so a later onStart, such as after returning from the background,
		// restores what was typed.
		savedState = outState;
		// Drops the calculator dialog before the activity's state is kept.
		removeDialogSafely(408);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		((TextView) this.findViewById(R.id.name_label)).setText(nameLabelId);
		((TextView) this.findViewById(R.id.amount_label)).setText(amountLabelId);
		((TextView) this.findViewById(R.id.group_label)).setText(groupLabelId);
		groupSpinner.setPromptId(groupPromptId);
		
        Intent intent = this.getIntent();
        selectedBucketId = intent.getIntExtra(BUCKET_ID, -1);
        
        if (selectedBucketId > 0) {
        	// The column map must also contain "nameIdx" for the name read below.
        	Cursor cursor = queryBucket(selectedBucketId);
        	HashMap<String, Integer> ciMap = getColumnIndexes(cursor);
        	int nameIdx = ciMap.get("nameIdx"); 
        	originalName = cursor.getString(nameIdx);
        	nameView.setText(originalName);
        	loadBucket(cursor, ciMap);        	        	
        	// Closed only after loadBucket has read every column it needs.
        	cursor.close();
        } else {
        	// New bucket: default group, box unticked, and no delete button.
        	selectedGroup = getDefaultGroup();
        	
        	hiddenCheckBox.setChecked(false);
        	deleteButton.setVisibility(View.GONE);
        }
        // Runs after selectedGroup is known so the spinner can select it.
        setupGroupSpinner();
        
        // Applied last so saved typed values override what was loaded from the database.
        if (savedState != null) {
        	nameView.setText(savedState.getString(NAME));
        	amountView.setText(savedState.getString(AMOUNT));
        	hiddenCheckBox.setChecked(savedState.getBoolean(HIDE));
        }
	}
	
	abstract public Cursor queryBucket(int id);
}
