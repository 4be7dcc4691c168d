/*
 * Implements a pop-up calculator driven by a custom keyboard. Digit and separator keys arrive
 * through onText, which adds them to the display field. Operator keys arrive through onKey, which
 * calls applyOperation to combine the typed number with the accumulator using the operation that
 * was pending. The fields isEditing, accumulator and pendingOperation are shared state across
 * these calls. setTargetField must be called before the dialog is used, because it resets that
 * state and loads the field's value. The equals key writes the result into that field and closes
 * the dialog.
 */
package com.soltario.envelopes.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.widget.EditText;

import com.soltario.envelopes.R;
import com.soltario.util.LocaleUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class CalculatorDialog extends Dialog
{

  /**
   * NOOP means no operation is waiting, so the next typed number replaces the accumulator instead
   * of being combined with it.
   */
  public enum Actions
  {

    DIVIDE, MULTIPLY, SUBTRACT, ADD, NOOP
  };

  public EditText targetField;

  public final DecimalFormat numberFormat;

  public final EditText displayField;

  /**
   * True while the display holds a number the user is typing. When false, the display shows a
   * result, so the next key starts a new number and an operator key does not reapply the last
   * operation.
   */
  public boolean isEditing = false;

  public double accumulator = 0;

  public Actions pendingOperation = Actions.NOOP;

  public final Keyboard keyboard;

  public final KeyboardView keyboardView;

  public final String decimalSeparator;

  public CalculatorDialog(Context context)
  {
    super(context, R.style.Theme_CalculatorDialog);
    setContentView(R.layout.calculator_dialog);

    keyboardView = (KeyboardView) this.findViewById(R.id.keyboard);
    keyboard = new Keyboard(context, R.layout.calculator_keyboard);

    SharedPreferences prefs = context.getSharedPreferences(
            "EnvelopesPreferences", Context.MODE_PRIVATE);
    // The separator comes from the app's preferences and defaults to ".". It must match the format
    // used for parsing, or typed numbers would be rejected.
    decimalSeparator =
        prefs.getString(
            context.getString(R.string.preferenceDecimalSeparator), ".");

    // Only keys whose text is "." are changed, giving them the preferred separator as both label
    // and text.
    if (!(".".equals(decimalSeparator)))
    {
      for (Keyboard.Key key : keyboard.getKeys())
      {
        if (".".equals(key.text))
        {
          key.label = decimalSeparator;
          key.text = decimalSeparator;
        }
      }
    }
    keyboardView.setKeyboard(keyboard);
    keyboardView.setOnKeyboardActionListener(keyListener);

    displayField = ((EditText) findViewById(R.id.value));
    numberFormat = LocaleUtil.createPlainFormat(context);
  }

  public final KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener()
  {

		// Example: type 5 and press + (nothing pending, so the accumulator becomes 5 and ADD is
		// pending). Then type 3 and press × (the accumulator becomes 8, MULTIPLY is pending and
		// the display shows 8). Pressing another operator without typing only replaces the pending
		// operation. Dividing by zero gives 0.
		public final void applyOperation(Actions operation) {
			EditText value = CalculatorDialog.this.displayField;
			NumberFormat numberFormat = CalculatorDialog.this.numberFormat;

			try {
				if (CalculatorDialog.this.isEditing) {
					double operand = numberFormat.parse(value.getText().toString()).doubleValue();
					Actions op = CalculatorDialog.this.pendingOperation;

					if (op == Actions.NOOP)
						accumulator = operand;
					else if (op == Actions.ADD)
						accumulator += operand;
					else if (op == Actions.SUBTRACT)
						accumulator -= operand;
					else if (op == Actions.MULTIPLY)
						accumulator *= operand;
					else if (op == Actions.DIVIDE)
						accumulator = (operand == 0) ? 0 : accumulator / operand;
				}
				pendingOperation = operation;

				value.setText(numberFormat.format(accumulator));
				// Leaving edit mode makes the next digit replace the shown result instead of being
				// added to it.
				isEditing = false;
				updateOperatorKeys();
			} catch (ParseException ex) {
				Log.e(CalculatorDialog.DEBUG_TAG, "Error parsing input", ex);
			}
		}

		// Shows the key of the pending operation as pressed
		public final void updateOperatorKeys() {
			Actions operation = pendingOperation;
			// With NOOP the code stays -1, so no operator key is shown as pressed.
			int operationCode = -1;
			if (operation == Actions.ADD)
				operationCode = 10006;
			else if (operation == Actions.SUBTRACT)
				operationCode = 10005;
			else if (operation == Actions.MULTIPLY)
				operationCode = 10004;
			else if (operation == Actions.DIVIDE)
				operationCode = 10003;

			// These codes are the same ones handled by onKey, so only the pending operator's key
			// is marked pressed.
			for (Keyboard.Key key : keyboard.getKeys())
				key.pressed = (key.codes[0] == operationCode);

			// The keys are redrawn so the new pressed state shows. The method is looked up by
			// reflection; if it is not found, the error is ignored and no redraw happens.
			try {
				Method method = KeyboardView.class.getMethod("invalidateAllKeys");
				method.invoke(keyboardView);
			} catch (NoSuchMethodException nsme) {
			} catch (IllegalArgumentException iae) {
				Log.d(CalculatorDialog.DEBUG_TAG, "KeyboardView.invalidateAllKeys", iae);
			} catch (IllegalAccessException iae) {
				Log.d(CalculatorDialog.DEBUG_TAG, "KeyboardView.invalidateAllKeys", iae);
			} catch (InvocationTargetException ite) {
				Log.d(CalculatorDialog.DEBUG_TAG, "KeyboardView.invalidateAllKeys", ite);
			}
		}

    @Override
    public void onKey(int primaryCode, int[] keyCodes)
    {
      NumberFormat numberFormat = CalculatorDialog.this.numberFormat;
      EditText value = CalculatorDialog.this.displayField;
      keyboardView.performHapticFeedback(
              HapticFeedbackConstants.KEYBOARD_TAP);

      try
      {
        switch (primaryCode)
        {
          case 10001: // backspace
          {
            // If removing the last character leaves nothing, or only "-", the display goes back to
            // 0 and edit mode ends.
            if (value.getText().length() > 0)
            {
              value.setText(value.getText().subSequence(0,
                      value.getText().length() - 1));
            }
            if (value.getText().length() == 0 ||
                "-".equals(value.getText().toString()))
            {
              value.setText("0");
              isEditing = false;
            }
            break;
          }
          case 10002: // plus/minus
          {
            // The sign is toggled by editing the text, so "-12" becomes "12" and "12" becomes
            // "-12". The number is then treated as typed input.
            double f =
                numberFormat.parse(value.getText().toString()).doubleValue();
            if (f < 0)
              value.setText(value.getText().subSequence(1,
                      value.getText().length()));
            else
              value.setText("-" + value.getText().toString());
            isEditing = true;
            break;
          }
          case 10006: // add
            applyOperation(Actions.ADD);
            break;
          case 10005: // subtract
            applyOperation(Actions.SUBTRACT);
            break;
          case 10004: // multiply
            applyOperation(Actions.MULTIPLY);
            break;
          case 10003: // divide
            applyOperation(Actions.DIVIDE);
            break;
          case 10008: // clear
            pendingOperation = Actions.NOOP;
            accumulator = 0;
            value.setText("0");
            isEditing = false;
            updateOperatorKeys();
            break;
          case 10007: // equals
            // Applying NOOP first completes any pending operation. For example, 5 + 3 = puts 8
            // into the target field.
            applyOperation(Actions.NOOP);
            targetField.setText(numberFormat.format(accumulator));
            cancel();
            break;
        }
      }
      catch (ParseException ex)
      {
        Log.e(DEBUG_TAG, "Error parsing input", ex);
      }
    }

    @Override
    public void onPress(int primaryCode)
    {
    }

    @Override
    public void onRelease(int primaryCode)
    {
    }

    @Override
    public void onText(CharSequence text)
    {
      String decimalSeparator = CalculatorDialog.this.decimalSeparator;
      EditText value = CalculatorDialog.this.displayField;
      keyboardView.performHapticFeedback(
              HapticFeedbackConstants.KEYBOARD_TAP);
      try
      {
        String valueStr = value.getText().toString();
        // When not editing, the typed text starts a new number. A lone separator becomes "0" plus
        // the separator, so "." is shown as "0.".
        valueStr = (isEditing) ? valueStr : "";
        valueStr += text.toString();
        if (decimalSeparator.equals(valueStr))
          valueStr = "0" + decimalSeparator;
        // Parsing checks the new text. If it fails, the key is only logged and the display stays
        // as it was.
        numberFormat.parse(valueStr);
        value.setText(valueStr);
        isEditing = true;
      }
      catch (ParseException ex)
      {
        Log.d("CalculatorDialog",
                "ParseException: " + value.getText().toString() + text.toString());
      }
    }

    @Override
    public void swipeDown()
    {
    }

    @Override
    public void swipeLeft()
    {
    }

    @Override
    public void swipeRight()
    {
    }

    @Override
    public void swipeUp()
    {
    }
  };

  private static final String DEBUG_TAG = "CalculatorDialog";

  /**
   * Clears all calculator state and then loads the accumulator from the target field's text. If
   * that text cannot be parsed, or the target is null, the display shows 0 and the accumulator
   * stays 0.
   */
  public final void setTargetField(EditText targetField)
  {
    NumberFormat numberFormat = this.numberFormat;
    this.targetField = targetField;
    this.isEditing = false;
    this.accumulator = 0;
    this.pendingOperation = Actions.NOOP;
    this.displayField.setText("0");
    if (targetField != null)
    {
      String valueStr = targetField.getText().toString();

      try
      {
        double value = numberFormat.parse(valueStr).doubleValue();
        this.accumulator = value;
        this.displayField.setText(numberFormat.format(value));
        this.isEditing = false;
      }
      catch (Exception ex)
      {
      }
    }
  }
}
