/*
 * Stand-in for androidx.preference.PreferenceFragmentCompat, on the framework's Fragment, under the
 * short names that the shrunk build gave its members: I1 adds the preferences of an XML file,
 * b finds one by key, M1 is the PreferenceManager, K the resources, Q a string, o the activity and
 * D1 starts an activity. H0, D0, u0, s0 and v0 run after onResume, onPause, onDestroyView,
 * onDestroy and onDetach. The preferences are shown as a scrolling list.
 */
package androidx.preference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class PreferenceFragmentCompat extends Fragment {

    private PreferenceManager preferenceManager;
    private PreferenceCategory screen;

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView list = new ScrollView(getActivity());
        list.addView(screen.createView(getActivity()));
        return list;
    }

    /** Builds the preferences of the XML resource: the root and each category hold the tags inside them. */
    public void I1(int xmlRes) {
        Deque<PreferenceCategory> groups = new ArrayDeque<>();
        try (XmlResourceParser parser = getResources().getXml(xmlRes)) {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && parser.getName().matches("Preference(Screen|Category)")) {
                    groups.pop();
                } else if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName().equals("PreferenceScreen") ? "PreferenceCategory" : parser.getName();
                    Preference preference = (Preference) Class.forName("androidx.preference." + name)
                            .getConstructor(android.content.Context.class).newInstance(getActivity());
                    TypedArray a = getActivity().obtainStyledAttributes(parser, Preference.ATTRS);
                    preference.onInflate(a);
                    a.recycle();
                    if (groups.isEmpty()) {
                        screen = (PreferenceCategory) preference;
                    } else {
                        groups.peek().children.add(preference);
                    }
                    if (preference instanceof PreferenceCategory) groups.push((PreferenceCategory) preference);
                }
            }
        } catch (Exception e) {
            throw new InflateException("Preferências inválidas em " + getResources().getResourceName(xmlRes), e);
        }
        screen.onAttached(preferenceManager);
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T b(CharSequence key) {
        return screen == null ? null : (T) screen.find(key);
    }

    public PreferenceManager M1() {
        return preferenceManager;
    }

    public final Resources K() {
        return getResources();
    }

    public final String Q(int resId) {
        return getString(resId);
    }

    public final Activity o() {
        return getActivity();
    }

    public void D1(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        H0();
    }

    @Override
    public void onPause() {
        super.onPause();
        D0();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        u0();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        s0();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        v0();
    }

    public void H0() {
    }

    public void D0() {
    }

    public void u0() {
    }

    public void s0() {
    }

    public void v0() {
    }
}
