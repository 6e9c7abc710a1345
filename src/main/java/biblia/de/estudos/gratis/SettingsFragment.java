/*
 * Builds the app's settings screen from a preference XML resource chosen by API level, hides
 * options that stored app flags or the device version rule out, and reacts to each preference
 * change. Changes arrive in onSharedPreferenceChanged, which dispatches on the key to request
 * runtime permissions, start or stop the toolbar service, flip night mode or schedule the
 * daily-verse reminder. Permission results pass from onRequestPermissionsResult through
 * EasyPermissions to onPermissionsGranted or onPermissionsDenied, and a denial unchecks the
 * matching switch. A TextToSpeech engine created in onCreatePreferences calls onInit, which fills
 * the language and voice lists. The reminder time comes from a spinner dialog on API 21 to 23 or a
 * stock TimePickerDialog otherwise, and both hand an "H:M" string to
 * ReminderManager.scheduleAlarm.
 */
package biblia.de.estudos.gratis;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * One instance serves as the listener for preference changes, time selection, speech-engine
 * start-up and permission results, so all of these callbacks share the fields below.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    /**
     * Night-mode value in AppCompatDelegate terms, read from the "modType" app preference in
     * onCreatePreferences, flipped in onSharedPreferenceChanged and written back under the same
     * key.
     */
    int themeMode;
    /**
     * Set in onAttach and cleared in onDetach; onCreatePreferences falls back to
     * AppContext.getContext() when it is still null.
     */
    private Context context;
    private Activity activity;
    /**
     * These preferences are looked up by key in onCreatePreferences; findPreference returns null
     * when the loaded XML has no preference with that key.
     */
    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    private SwitchPreference locationPermPref;
    private SwitchPreference statePermPref;
    private SwitchPreference overlayPermPref;
    /**
     * Shared singletons: reminders supplies app preferences, permission requests, autostart
     * intents, toolbar control and alarm scheduling, while analytics records screens and events.
     */
    private final ReminderManager reminders = ReminderManager.INSTANCE;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    /**
     * Default SharedPreferences of the context, read for "pref_audio_lang" and written when a
     * permission is denied or the overlay permission is missing.
     */
    private SharedPreferences prefs;
    /**
     * Created in onCreatePreferences for the Google TTS engine package; onInit on this fragment is
     * called once the engine has finished starting.
     */
    private TextToSpeech tts;
    /**
     * Reminder time string read from "verTime" in "H:M" form; it is split on ':' and each half
     * parsed as an int.
     */
    private String dailyTime;
    /**
     * Becomes true once any of reminders.autostartIntents resolves to an activity, and then
     * decides whether the autostart switch is shown.
     */
    private boolean  autostartFound = false;

    /**
     * Stops and releases the speech engine, then drops the stored context so the fragment keeps no
     * reference to its former host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(tts !=null){
            tts.stop();
            tts.shutdown();
        }
        context = null;
    }

    /**
     * Registration here is paired with the unregistration in onPause, so preference changes are
     * handled only while the screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        if(tts !=null){
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Unregisters before releasing the engine, so changes saved while the screen is paused do not
     * trigger permission requests or alarms from this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (tts!=null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onDestroyView() {
        if(tts !=null){
            tts.stop();
            tts.shutdown();
        }
        super.onDestroyView();
    }

    /**
     * Request code 25 is the location request and 35 the phone-state request issued in
     * onSharedPreferenceChanged; a grant only logs an event because the switch is already on, and
     * any other code is ignored.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms){
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    /**
     * Writes false to the matching key and unchecks its switch so the screen agrees with the real
     * permission state; the toast at the end is shown for every code, including unknown ones.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPermPref.setChecked(false);
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Denied");
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePermPref.setChecked(false);
                break;
        }
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    /**
     * The overlay permission is checked on every activity result whatever the request code; on API
     * 23 and up, if drawing over other apps is still not allowed, the stored flag and the switch
     * are reset and a toast explains why.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPermPref.setChecked(false);
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps both the attached context and its activity; the activity is used for the analytics
     * screen log and as the source of the subscribe intent.
     */
    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        context = attachedContext;
        activity = getActivity();
    }

    /**
     * Only a successful engine start fills the language and voice lists; on failure those
     * preferences keep what the XML gave them.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) populateTtsOptions();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // API 21 and up loads the resource whose toggles are SwitchPreference widgets, while older
        // versions load the one cast to CheckBoxPreference below, so the casts in each branch must
        // match the resource loaded here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addPreferencesFromResource(R.xml.pref);
        } else {
            addPreferencesFromResource(R.xml.pref_low);
        }
        if (null == context){
            context = AppContext.getContext();
        }
        // These flags come from the app preferences held by reminders, not from prefs; "state",
        // "find" and "toolbar" fall back to string resources parsed with Integer.parseInt, so
        // those resources must hold integer text or a NumberFormatException is thrown.
        SharedPreferences settings = reminders.getAppPreferences(context);
        themeMode = settings.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A state of 0 hides the caller switch and the phone-state and overlay permission
        // switches; a find of 0 hides the location switch on API 23 and up.
        int state = settings.getInt("state", Integer.parseInt(context.getString(R.string.state)));
        int find = settings.getInt("find", Integer.parseInt(context.getString(R.string.find)));
        PreferenceCategory categoryPerm;
        Preference prefToolbar, prefCaller, prefAutostart;
        TwoStatePreference prefNightMode;
        locationPermPref = findPreference("pref_perm_location");
        statePermPref = findPreference("pref_perm_state");
        overlayPermPref = findPreference("pref_perm_overlay");
        prefAutostart = (SwitchPreference) findPreference("pref_perm_autostart");
        dailyVersesPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        audioVoicesPref = findPreference("pref_audio_voices");
        // Both branches do the same work and differ only in the widget type the preferences are
        // cast to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            prefToolbar = (SwitchPreference) findPreference("pref_toolbar");
            prefCaller = (SwitchPreference) findPreference("pref_caller");
            prefNightMode = (SwitchPreference) findPreference("pref_night_mode");
            if(prefToolbar !=null) {
                int toolbarState = settings.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification)));
                // A stored toolbar value of 0 hides the toolbar switch; any other value leaves it
                // as the XML defines it.
                if(toolbarState == 0) prefToolbar.setVisible(false);
            }
            if(state == 0){
                if (prefCaller != null) prefCaller.setVisible(false);
                if (statePermPref != null) statePermPref.setVisible(false);
                if (overlayPermPref != null) overlayPermPref.setVisible(false);
            }
            // themeMode uses the AppCompatDelegate night-mode values. Only MODE_NIGHT_YES turns the
            // switch on.
            if(themeMode == AppCompatDelegate.MODE_NIGHT_YES && null != prefNightMode) prefNightMode.setChecked(true);

        }else{
            prefToolbar = (CheckBoxPreference) findPreference("pref_toolbar");
            prefCaller = (CheckBoxPreference) findPreference("pref_caller");
            prefNightMode = (CheckBoxPreference) findPreference("pref_night_mode");
            if(prefToolbar !=null) {
                int toolbarState = settings.getInt("toolbar", Integer.parseInt(context.getString(R.string.toolbar_notification)));
                if(toolbarState == 0) prefToolbar.setVisible(false);
            }
            if(state == 0){
                if (prefCaller != null) prefCaller.setVisible(false);
                if (statePermPref != null) statePermPref.setVisible(false);
                if (overlayPermPref != null) overlayPermPref.setVisible(false);
            }
            if(themeMode == AppCompatDelegate.MODE_NIGHT_YES && null != prefNightMode) prefNightMode.setChecked(true);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Esconde as opções de autorização caso seja Android menor que o Marshmallow
            if (locationPermPref != null) locationPermPref.setVisible(false);
            if (statePermPref != null) statePermPref.setVisible(false);
            if (overlayPermPref != null) overlayPermPref.setVisible(false);
            if (prefAutostart != null) prefAutostart.setVisible(false);
            categoryPerm = findPreference("pref_permissions");
            if (categoryPerm != null) categoryPerm.setVisible(false);
        }else{
            // On API 23 and up the permission category stays visible, and only the find flag can
            // hide the location switch.
            if(find == 0) locationPermPref.setVisible(false);
        }
        // Checar se existe uma permissão de autostart
        for(Intent intent : reminders.autostartIntents) {
            // MATCH_DEFAULT_ONLY limits matches to activities that accept the default category;
            // the first intent that resolves ends the search.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                autostartFound = true;
                break;
            }
        }
        // Visibility is set in both directions here, so the result depends only on whether an
        // autostart screen exists on the device.
        if(null != prefAutostart) {
            if (autostartFound) {
                prefAutostart.setVisible(true);
            } else {
                prefAutostart.setVisible(false);
            }
        }
        // Cancelar notificação
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels notification id 3010 whenever the settings screen is built; nothing happens if
        // no such notification is showing.
        if (notificationManager != null)  notificationManager.cancel(3010);
        // Setar o Text to Speech Engine do Google
        tts = new TextToSpeech(AppContext.getContext(), this, "com.google.android.tts");
        // Analytics
        analytics.logScreen(activity, "Settings");
        // Registers right away so changes are handled even before onResume runs; adding the same
        // listener again to the same preferences object holds it only once.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        Preference prefReminderTime = findPreference("btnDateFilter");
        if (prefReminderTime != null) {
            prefReminderTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick (final Preference prefToOpen){
                    // Abrir o seletor de horário
                    showTimePickerDialog();
                    // Returning false leaves the preference's default click handling in place; the
                    // chosen time is applied later by the dialog's save button or by onTimeSet.
                    return false;
                }
            });
        }
        // Event Handler para o click do botão dentro do menu (Assinar o App)
        Preference prefSubscribe = findPreference("pref_subscribe");
        if (prefSubscribe != null) {
            prefSubscribe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick (final Preference prefToOpen){
                    // Logs the click and opens SubscribeActivity from the stored activity;
                    // returning true marks the click as handled.
                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");
                    Intent intent = new Intent(activity, SubscribeActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * Pairs a stored value with a display label for ListPreference entries and is used for both
     * languages and voices; lists are ordered with the BY_LABEL comparator.
     */
    static class LanguageOption implements Comparable<LanguageOption> {
        public static Comparator<LanguageOption> BY_LABEL = new Comparator<LanguageOption>() {
            @Override
            public int compare(LanguageOption opt1, LanguageOption opt2) {
                // Both labels are upper-cased in the default locale and then compared ignoring
                // case, so "english" and "English" compare equal and "Deutsch" sorts before
                // "English".
                return opt1.getLabel().toUpperCase().compareToIgnoreCase(opt2.getLabel().toUpperCase());
            }
        };
        private String value;
        private String label;
        LanguageOption(String value, String label) {
            this.value = value;
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
        public int compareTo(LanguageOption opt2) {
            return 0;
        }
    }

    /**
     * Called from onInit on success. Walks every locale the runtime knows, keeps those the engine
     * reports as LANG_AVAILABLE, and fills the language list sorted by label; then, on API 21 and
     * up, fills the voice list with voices whose locale starts with the language of the stored
     * "pref_audio_lang".
     */
    private void populateTtsOptions() {
        List<LanguageOption> languageOptions = new ArrayList<>();
        final Locale[] availableLocales = Locale.getAvailableLocales();
        for(final Locale availableLocale: availableLocales) {
            // The test is equality with LANG_AVAILABLE, so locales for which the engine answers
            // LANG_COUNTRY_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE are not listed.
            if ((tts != null) && (tts.isLanguageAvailable(availableLocale) == TextToSpeech.LANG_AVAILABLE)) {
                // Upper-cases the first character of the display name in the default locale, for
                // example "español" becomes "Español".
                String label = availableLocale.getDisplayName().substring(0, 1).toUpperCase() + availableLocale.getDisplayName().substring(1);
                // The entry value is the Locale.toString form, such as "pt_BR", which is what
                // "pref_audio_lang" stores.
                LanguageOption languageOption = new LanguageOption(String.valueOf(availableLocale), label);
                languageOptions.add(languageOption);
            }
        }
        Collections.sort(languageOptions, LanguageOption.BY_LABEL);
        final int size = languageOptions.size();
        CharSequence[] title = new CharSequence[size];
        CharSequence[] value = new CharSequence[languageOptions.size()];
        for (int i=0; i<size; i++) {
            title[i] = languageOptions.get(i).label;
            value[i] = languageOptions.get(i).value;
        }
        // With no available language the entries from the XML stay in place and the enabled state
        // is left unchanged.
        if(size > 0) {
            audioLangPref.setEntries(title);
            audioLangPref.setEntryValues(value);
            audioLangPref.setEnabled(true);

        }
        // Configurar padrão caso não exista idioma salvo
        String currentPref = prefs.getString("pref_audio_lang", null);
        if(currentPref == null) {
            // Only a missing value is filled with the tts_lang resource; a stored value is kept
            // even if the engine no longer lists it.
            audioLangPref.setValue(getString(R.string.tts_lang));
        }
        // Find all speech synthesis voices (Para Android Lollipop ou acima)
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<LanguageOption> voiceOptions = new ArrayList<>();
            for (final Voice availableVoice: tts.getVoices()) {
                String lang = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("pref_audio_lang", getString(R.string.tts_lang));
                // Only the language part before the first '_' is matched, as a prefix of the voice
                // locale string; "pt_BR" becomes "pt" and keeps voices with locales "pt_BR" and
                // "pt_PT".
                if(lang.contains("_")) lang = lang.split("_")[0];
                if (availableVoice.getLocale().toString().startsWith(lang)) {
                    // The entry value joins name, locale, quality, latency, network flag and
                    // feature set with ';'; the field order is part of the value stored under
                    // "pref_audio_voices".
                    String voiceValue = availableVoice.getName() + ";" + availableVoice.getLocale() + ";" + availableVoice.getQuality() + ";" + availableVoice.getLatency() + ";" + availableVoice.isNetworkConnectionRequired() + ";" + availableVoice.getFeatures();
                    LanguageOption voiceOption = new LanguageOption(voiceValue, availableVoice.getName());
                    voiceOptions.add(voiceOption);
                }
            }
            Collections.sort(voiceOptions, LanguageOption.BY_LABEL);
            final int voiceCount = voiceOptions.size();
            CharSequence[] voiceTitles = new CharSequence[voiceCount];
            CharSequence[] voiceValues = new CharSequence[voiceOptions.size()];
            for (int i=0; i<voiceCount; i++) {
                String label = voiceOptions.get(i).label;
                // A name with '#', such as "pt-br#female_1-local", splits into "pt-br" and
                // "female_1-local"; the name becomes "female 1 local", the code "pt_BR", and the
                // label "pt_BR (" plus the formatted name plus ")".
                if (label.contains("#")) {
                    String langs[] = label.split("#");
                    String name = langs[1].replace("_", " ").replace("-", " ");
                    String codes[] = langs[0].split("-");
                    String code = codes[0] + "_" + codes[1].toUpperCase();
                    label = code + " ("+reminders.formatVoiceName(name)+")";
                }
                // A name with "-x-", such as "pt-br-x-afs-local", splits into "pt-br" and
                // "afs-local"; the name becomes "afs local" and the label "pt_BR (" plus the
                // formatted name plus ")".
                if (label.contains("-x-")) {
                    String langs[] = label.split("-x-");
                    String codes[] = langs[0].split("-");
                    String name = langs[1].replace("-", " ");
                    String code = codes[0] + "_" + codes[1].toUpperCase();
                    label = code + " ("+reminders.formatVoiceName(name)+")";
                }
                // A label still holding a hyphen is rewritten by part count: "pt-BR" becomes "pt
                // (" plus the formatted "BR" plus ")", and "pt-BR-abc" becomes "pt_BR (" plus the
                // formatted "abc" plus ")"; other counts leave the label as it is.
                if (label.contains("-")) {
                    String parts[] = label.split("-");
                    if (parts.length == 2) {
                        label = parts[0] + " (" + reminders.formatVoiceName(parts[1]) + ")";
                    } else if (parts.length == 3) {
                        String code = parts[0] + "_" + parts[1];
                        label = code + " (" + reminders.formatVoiceName(parts[2]) + ")";
                    }
                }
                voiceTitles[i] = label;
                // Only the shown title is rewritten; the stored value stays the full joined string
                // built above.
                voiceValues[i] = voiceOptions.get(i).value;
            }
            if(voiceCount > 0) {
                audioVoicesPref.setEntries(voiceTitles);
                audioVoicesPref.setEntryValues(voiceValues);
                audioVoicesPref.setEnabled(true);
            }
        }else{
            // Without an engine or below API 21 the voice list is hidden, since the Voice class
            // exists only from API 21.
            audioVoicesPref.setVisible(false);
        }
    }

    /**
     * Each key is checked in its own if, so exactly the block matching the changed key runs; sp
     * holds the app preferences used for "chinesePermission" and "modType".
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Acessar preferências
        SharedPreferences sp = reminders.getAppPreferences(AppContext.getContext());
        if (key.equals("pref_perm_location")){
            // A missing key reads as true, so the request path is taken by default.
            boolean locationPerm = sharedPreferences.getBoolean("pref_perm_location", true);
            if(locationPerm) {
                // Solicitar aceso a localização
                if (!EasyPermissions.hasPermissions(context, "android.permission.ACCESS_COARSE_LOCATION")) {
                    // The request code is matched in onPermissionsGranted and onPermissionsDenied
                    // when EasyPermissions reports the result.
                    EasyPermissions.requestPermissions(reminders.buildPermissionRequest(context, this, 25, "android.permission.ACCESS_COARSE_LOCATION"));
                }
            }else{
                // Switching off does not revoke anything already granted; the user only gets a
                // toast.
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }
        if (key.equals("pref_perm_state")){
            boolean statePerm = sharedPreferences.getBoolean("pref_perm_state", true);
            if(statePerm) {
                // Solicitar aceso ao estado da ligação do telefone
                if (!EasyPermissions.hasPermissions(context, "android.permission.READ_PHONE_STATE")) {
                    EasyPermissions.requestPermissions(reminders.buildPermissionRequest(context, this, 35, "android.permission.READ_PHONE_STATE"));
                }
            }else{
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.revoke_permissions)), Toast.LENGTH_LONG).show();
            }
        }
        if (key.equals("pref_perm_overlay")){
            boolean overlayPerm = sharedPreferences.getBoolean("pref_perm_overlay", true);
            // Only switching on acts; whether the permission was really granted is checked in
            // onActivityResult, which turns the switch back off if not.
            if(overlayPerm) reminders.requestOverlayPermission(context, this);
        }
        if (key.equals("pref_perm_autostart")){
            // Any change of this switch, on or off, opens the first autostart screen that resolves
            // and stores 1 under "chinesePermission" in the app preferences.
            for(Intent intent : reminders.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    sp.edit().putInt("chinesePermission", 1).apply();
                    break;
                }
            }
        }
        if (key.equals("pref_toolbar")) {
            // The state comes from reminders.isToolbarEnabled rather than from the switch value;
            // off stops ToolbarService, on starts it through reminders, and the event logs "true"
            // or "false".
            boolean iconState = reminders.isToolbarEnabled(context);
            if (!iconState) {
                context.stopService(new Intent(context, ToolbarService.class));
            } else {
                reminders.startToolbarService(context);
            }
            analytics.logEvent(context ,"Preferences","Toolbar", String.valueOf(iconState));
        }
        if (key.equals("pref_caller")){
            boolean callerSettings = sharedPreferences.getBoolean("pref_caller", true);
            // The phone-state and overlay permission switches follow the caller switch, shown when
            // it is on and hidden when it is off.
            if (statePermPref != null) statePermPref.setVisible(callerSettings);
            if (overlayPermPref != null) overlayPermPref.setVisible(callerSettings);
        }
        if (key.equals("pref_night_mode")) {
            // The switch value is not read; themeMode is toggled instead, YES to NO and NO to YES,
            // and any other mode such as following the system goes to NO. The new mode is applied
            // app-wide and saved under "modType" so onCreatePreferences checks the switch next
            // time.
            if(themeMode == AppCompatDelegate.MODE_NIGHT_YES){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                themeMode = AppCompatDelegate.MODE_NIGHT_NO;
            }else if(themeMode == AppCompatDelegate.MODE_NIGHT_NO){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                themeMode = AppCompatDelegate.MODE_NIGHT_YES;
            }else{
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                themeMode = AppCompatDelegate.MODE_NIGHT_NO;
            }
            sp.edit().putInt("modType", themeMode).apply();
            analytics.logEvent(AppContext.getContext(), "Preferences", "Action", "NightMode");
        }
        if (key.equals("pref_audio_voices")) {
            if (audioVoicesPref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Writes the list's current value back under the same key; putting an equal value
                // does not notify listeners again, so this does not loop.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pref_audio_voices", audioVoicesPref.getValue());
                editor.apply();
            }
        }
        // Acionar um alarme no horário setado nas configurações
        if (key.equals("pref_daily_verses")) {
            if (dailyVersesPref != null) {
                // A missing "verTime" or the value "0:00" falls back to
                // reminders.getDefaultTime(). The halves are parsed to ints, so "07:05" is passed
                // on as "7:5".
                dailyTime = sharedPreferences.getString("verTime", reminders.getDefaultTime());
                if (dailyTime.equals("0:00")) dailyTime = reminders.getDefaultTime();
                String[] time = dailyTime.split(":");
                int mins = Integer.parseInt(time[1]);
                int hours = Integer.parseInt(time[0]);
                // "0" schedules daily and "1" weekly; "2" still calls scheduleAlarm, with the
                // period "never"; any other value does nothing.
                switch (dailyVersesPref.getValue()){
                    case "0":
                        reminders.scheduleAlarm(1, hours+":"+mins , context, "day", "FestaGloria", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "day");
                        break;
                    case "1":
                        reminders.scheduleAlarm(1, hours+":"+mins, context, "week", "FestaGloria", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "week");
                        break;
                    case "2":
                        analytics.logEvent(context, "Alarm", "Set", "never");
                        reminders.scheduleAlarm(1, hours+":"+mins, context, "never", "FestaGloria", 1, "verTime");
                        break;
                }
            }
        }
    }

    /**
     * Reads the stored time the same way as onSharedPreferenceChanged, then shows a spinner dialog
     * on API 21 to 23 or a 24-hour TimePickerDialog otherwise, whose result goes to onTimeSet.
     */
    private void showTimePickerDialog() {
        // Acessar padrão das configurações
        dailyTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", reminders.getDefaultTime());
        if (dailyTime.equals("0:00")) dailyTime = reminders.getDefaultTime();
        String[] time = dailyTime.split(":");
        int mins = Integer.parseInt(time[1]);
        int hours = Integer.parseInt(time[0]);
        if (isApi21To22() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            String meridian = "AM";
            // Converts to 12-hour form, e.g. 15:30 shows as "03", "30", "PM" and 12:30 as "12",
            // "30", "PM". Hours 0 to 11 stay AM.
            if (hours >= 12) {
                if (hours > 12) hours -= 12;
                meridian = "PM";
            }
            // Zero-padding makes the strings match the list entries, so 9 becomes "09"; hour 0
            // stays "00" with AM, which the hour list holds at its first position.
            String hStr = hours < 10 ? "0" + hours : String.valueOf(hours);
            String mStr = mins < 10 ? "0"+mins : String.valueOf(mins);
            // Criar lista horas
            List<String> listHours = new ArrayList<>();
            // Thirteen entries, "00" to "12", so both 0 and 12 can be chosen.
            for(int x = 0;x<=12;x++){
                String time_str = Integer.toString(x);
                if(x<10) {
                    time_str="0" + time_str;
                }
                listHours.add(time_str);
            }
            ArrayAdapter<String> adapterHours = new ArrayAdapter<>(context, R.layout.spinner_item, listHours);
            // Criar lista minutos
            List<String> listMins = new ArrayList<>();
            for(int x = 0;x<=59;x++){
                String time_str = Integer.toString(x);
                if(x<10) {
                    time_str="0" + time_str;
                }
                listMins.add(time_str);
            }
            ArrayAdapter<String> adapterMins = new ArrayAdapter<>(context, R.layout.spinner_item, listMins);
            // Lista AM/PM
            List<String> listTimes = new ArrayList<>();
            listTimes.add("AM");
            listTimes.add("PM");
            ArrayAdapter<String> adapterTimes = new ArrayAdapter<>(context, R.layout.spinner_item, listTimes);

            final Dialog dialog = new Dialog(context, R.style.popupRationaleStyle);
            dialog.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout dateDialogView = (LinearLayout) inflater.inflate(R.layout.time_spinner_dialog, null);
            final Spinner hourSpinner = dateDialogView.findViewById(R.id.hourSpinner);
            hourSpinner.setAdapter(adapterHours);
            final Spinner minuteSpinner = dateDialogView.findViewById(R.id.minuteSpinner);
            minuteSpinner.setAdapter(adapterMins);
            final Spinner timeSpinner = dateDialogView.findViewById(R.id.timeSpinner);
            timeSpinner.setAdapter(adapterTimes);
            // getPosition looks up the padded strings built above; minutes always match because
            // the list covers "00" to "59".
            hourSpinner.setSelection(adapterHours.getPosition(hStr));
            minuteSpinner.setSelection(adapterMins.getPosition(mStr));
            timeSpinner.setSelection(adapterTimes.getPosition(meridian));
            // Cancelar
            Button prompt_Cancel = dateDialogView.findViewById(R.id.promptCancel);
            prompt_Cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Button prompt_Save = dateDialogView.findViewById(R.id.promptSave);
            prompt_Save.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // "12" counts as 0, then PM adds 12, so "03" PM is saved as 15, "12" PM as 12
                    // and "12" AM as 0. The minutes keep the spinner text, e.g. "15:05".
                    int mHour = Integer.parseInt(hourSpinner.getSelectedItem().toString()) % 12;
                    if(timeSpinner.getSelectedItem().toString().equals("PM")){
                        mHour = mHour+12;
                    }
                    // Only a daily "0" or weekly "1" reminder is scheduled; with any other value
                    // the dialog just closes without saving a time.
                    if(dailyVersesPref.getValue().equals("0")){
                        reminders.scheduleAlarm(1, mHour+":"+minuteSpinner.getSelectedItem().toString(), context, "day", "FestaGloria", 1, "verTime");
                    }else if(dailyVersesPref.getValue().equals("1")){
                        reminders.scheduleAlarm(1, mHour+":"+minuteSpinner.getSelectedItem().toString(), context, "week", "FestaGloria", 1, "verTime");
                    }
                    dialog.dismiss();
                }
            });
            dialog.setContentView(dateDialogView);
            //noinspection ConstantConditions
            if (dialog.getWindow() != null) {
                // Stretches the dialog to the full screen width while its height follows the
                // content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            dialog.show();
        }else{
            // Theme id 0 keeps the default dialog theme, and true selects the 24-hour view; this
            // fragment receives the result in onTimeSet.
            new TimePickerDialog(getActivity(), 0, this, hours, mins, true).show();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if(dailyVersesPref.getValue().equals("0")){
            reminders.scheduleAlarm(1, hourOfDay+":"+minute, context, "day", "FestaGloria", 1, "verTime");
        }else if(dailyVersesPref.getValue().equals("1")){
            reminders.scheduleAlarm(1, hourOfDay+":"+minute, context, "week", "FestaGloria", 1, "verTime");
        }
    }

    /**
     * Both bounds are inclusive, so isApi21To22 is true on API 21 and 22 only.
     */
    private static boolean isSdkInRange(int minVersion, int maxVersion) {
        return Build.VERSION.SDK_INT >= minVersion && Build.VERSION.SDK_INT <= maxVersion;
    }

    private static boolean isApi21To22() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to EasyPermissions, which dispatches them to the
        // onPermissionsGranted and onPermissionsDenied callbacks of this class.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
