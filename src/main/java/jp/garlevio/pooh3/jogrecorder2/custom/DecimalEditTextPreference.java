/*
 * Preference whose edit dialog accepts decimal numbers: every constructor calls init, which hooks
 * the binding of the dialog's EditText.
 */
package jp.garlevio.pooh3.jogrecorder2.custom;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * 小数のプリファレンスカスタム
 */
public class DecimalEditTextPreference extends EditTextPreference {

    public DecimalEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public DecimalEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DecimalEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecimalEditTextPreference(Context context) {
        super(context);
        init();
    }

    /**
     * Digits plus the decimal flag, without the signed flag, so the keyboard offers a decimal
     * point but no minus sign; the value is still stored as a string.
     */
    private void init() {
        setOnBindEditTextListener(editText -> editText.setInputType(
                InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL)
        );
    }

}
