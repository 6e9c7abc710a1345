/*
 * Stand-in for androidx.preference.ListPreference, under the shrunk names: d1 entries, e1 entry
 * values, f1 sets the value, b1 reads it. A tap opens a single-choice dialog; the chosen value is
 * stored under its key in the default SharedPreferences.
 */
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;

public class ListPreference extends Preference {

    private CharSequence[] entries;
    private CharSequence[] entryValues;
    private String value;

    public ListPreference(Context context) {
        super(context);
    }

    @Override
    void onInflate(TypedArray a) {
        super.onInflate(a);
        entries = a.getTextArray(ENTRIES);
        entryValues = a.getTextArray(ENTRY_VALUES);
    }

    @Override
    void onAttached(PreferenceManager manager) {
        super.onAttached(manager);
        f1(manager.K().getString(key, (String) defaultValue));
    }

    private int findIndexOfValue() {
        for (int i = 0; entryValues != null && i < entryValues.length; i++) {
            if (TextUtils.equals(entryValues[i], value)) return i;
        }
        return -1;
    }

    @Override
    CharSequence getSummary() {
        int index = findIndexOfValue();
        return index >= 0 && entries != null && index < entries.length ? entries[index] : summary;
    }

    @Override
    void onClick() {
        if (entries == null || entryValues == null) return;
        new AlertDialog.Builder(view.getContext())
                .setTitle(title)
                .setSingleChoiceItems(entries, findIndexOfValue(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        f1(entryValues[which].toString());
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void d1(CharSequence[] entries) {
        this.entries = entries;
        if (view != null) bind();
    }

    public void e1(CharSequence[] entryValues) {
        this.entryValues = entryValues;
        if (view != null) bind();
    }

    public void f1(String value) {
        // O valor muda antes de ser gravado: quem ouve a gravação já lê o novo com b1()
        this.value = value;
        SharedPreferences prefs = manager.K();
        if (!TextUtils.equals(value, prefs.getString(key, null))) prefs.edit().putString(key, value).apply();
        if (view != null) bind();
    }

    public String b1() {
        return value;
    }
}
