/*
 * Stand-in for androidx.preference.PreferenceCategory: a titled group of preferences. The root
 * PreferenceScreen of the XML is one too. Hiding it hides all it holds.
 */
package androidx.preference;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PreferenceCategory extends Preference {

    final List<Preference> children = new ArrayList<>();

    public PreferenceCategory(Context context) {
        super(context);
    }

    @Override
    void onAttached(PreferenceManager manager) {
        super.onAttached(manager);
        for (Preference child : children) child.onAttached(manager);
    }

    @Override
    Preference find(CharSequence key) {
        Preference found = super.find(key);
        for (int i = 0; found == null && i < children.size(); i++) found = children.get(i).find(key);
        return found;
    }

    @Override
    View createView(Context context) {
        LinearLayout group = new LinearLayout(context);
        group.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView header = new TextView(context);
            header.setPadding(32, 32, 32, 8);
            header.setText(title);
            group.addView(header);
        }
        for (Preference child : children) group.addView(child.createView(context));
        view = group;
        bind();
        return group;
    }
}
