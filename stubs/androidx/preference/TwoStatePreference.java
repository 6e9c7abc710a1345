/*
 * Stand-in for androidx.preference.TwoStatePreference: S0 sets it checked and stores the state
 * under its key in the default SharedPreferences. Shown as a switch or a checkbox.
 */
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

public class TwoStatePreference extends Preference {

    boolean checked;

    public TwoStatePreference(Context context) {
        super(context);
    }

    @Override
    Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    void onAttached(PreferenceManager manager) {
        super.onAttached(manager);
        S0(manager.K().getBoolean(key, defaultValue != null && (Boolean) defaultValue));
    }

    @Override
    View createView(Context context) {
        return show(this instanceof SwitchPreference ? new Switch(context) : new CheckBox(context));
    }

    @Override
    void bind() {
        super.bind();
        ((CompoundButton) view).setChecked(checked);
    }

    @Override
    void onClick() {
        S0(!checked);
    }

    public void S0(boolean checked) {
        this.checked = checked;
        SharedPreferences prefs = manager.K();
        if (prefs.getBoolean(key, !checked) != checked) prefs.edit().putBoolean(key, checked).apply();
        if (view != null) bind();
    }
}
