/*
 * Stand-in for androidx.preference.Preference, under the short names that the shrunk build gave
 * its members: L0 sets it visible, G0 enabled. Each preference is one row of the settings list.
 */
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

public class Preference {

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    // Atributos lidos do XML, na ordem crescente dos ids que obtainStyledAttributes exige
    static final int[] ATTRS = {android.R.attr.enabled, android.R.attr.entries, android.R.attr.title,
            android.R.attr.key, android.R.attr.summary, android.R.attr.defaultValue, android.R.attr.entryValues};
    static final int ENABLED = 0, ENTRIES = 1, TITLE = 2, KEY = 3, SUMMARY = 4, DEFAULT_VALUE = 5, ENTRY_VALUES = 6;

    String key;
    CharSequence title;
    CharSequence summary;
    Object defaultValue;
    boolean enabled = true;
    boolean visible = true;
    PreferenceManager manager;
    View view;
    private OnPreferenceClickListener clickListener;

    public Preference(Context context) {
    }

    void onInflate(TypedArray a) {
        key = a.getString(KEY);
        title = a.getText(TITLE);
        summary = a.getText(SUMMARY);
        enabled = a.getBoolean(ENABLED, true);
        if (a.hasValue(DEFAULT_VALUE)) defaultValue = onGetDefaultValue(a, DEFAULT_VALUE);
    }

    Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    /** Called once the preference is in the screen: reads its stored value. */
    void onAttached(PreferenceManager manager) {
        this.manager = manager;
    }

    Preference find(CharSequence key) {
        return key.equals(this.key) ? this : null;
    }

    View createView(Context context) {
        return show(new TextView(context));
    }

    /** Makes row the view of this preference: a tap on it clicks the preference. */
    View show(View row) {
        view = row;
        row.setPadding(32, 24, 32, 24);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        bind();
        return row;
    }

    /** Shows the current state in the row. */
    void bind() {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setEnabled(enabled);
        if (view instanceof TextView) {
            CharSequence text = getSummary();
            ((TextView) view).setText(text == null ? title : title + "\n" + text);
        }
    }

    CharSequence getSummary() {
        return summary;
    }

    void performClick() {
        if (!enabled) return;
        if (clickListener != null && clickListener.onPreferenceClick(this)) return;
        onClick();
    }

    void onClick() {
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    public void L0(boolean visible) {
        this.visible = visible;
        if (view != null) bind();
    }

    public void G0(boolean enabled) {
        this.enabled = enabled;
        if (view != null) bind();
    }
}
