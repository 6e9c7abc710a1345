/*
 * Robolectric tests that open SettingsActivity, act on SettingsFragment's preferences by key and
 * check the effects. The checks cover visibility and checked state, stored values, toasts,
 * requested activities and services, alarms and notifications. The static helpers find the
 * fragment in android.R.id.content and read the default and "app" stores through AppContext, which
 * the application sets at startup. Tests that need stored values write them with commit before
 * open, so the fragment sees them when it is created.
 */
package biblia.de.estudos.gratis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * setup runs create, start and resume, so the fragment transaction committed in onCreate has
     * executed by the time this returns.
     */
    static AppCompatActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static SettingsFragment settings(AppCompatActivity activity) {
        // SettingsActivity puts the fragment in the content area, so it is looked up by that
        // container id.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static <T extends Preference> T pref(AppCompatActivity activity, String key) {
        // The cast to T is unchecked. Asking for the wrong preference type fails with
        // ClassCastException where the result is assigned, and a missing key gives null.
        return settings(activity).findPreference(key);
    }

    static boolean shown(AppCompatActivity activity, String key) {
        return pref(activity, key).isVisible();
    }

    static <T extends Preference> T click(AppCompatActivity activity, String key) {
        T pref = pref(activity, key);
        // performClick runs the preference's click handling. For a switch it also toggles the
        // checked state, unless a change listener refuses the new value.
        pref.performClick();
        return pref;
    }

    // What the list of the preference offers
    static List<String> items(AppCompatActivity activity, String key) {
        List<String> items = new ArrayList<>();
        for (CharSequence entry : ((ListPreference) pref(activity, key)).getEntries()) items.add(entry.toString());
        return items;
    }

    static void choose(AppCompatActivity activity, String key, int index) {
        ListPreference list = pref(activity, key);
        // Stores the entry value at index, the same as picking that row in the list; index 0 is
        // the first row.
        list.setValue(list.getEntryValues()[index].toString());
    }

    // The time dialog as API 23 shows it: spinners for hour, minute and AM/PM
    static Dialog spinnerDialog(AppCompatActivity activity) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static final, so it is changed by reflection. It is restored in finally so
        // that a failing click cannot leave later code on API 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            click(activity, "btnDateFilter");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // This is the dialog the click opened, and it stays usable after the level is restored.
        return ShadowDialog.getLatestDialog();
    }

    static ShadowAlarmManager alarms() {
        // Shadow of the application's alarm manager, which lists scheduled alarms and can fire
        // them.
        return shadowOf((AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE));
    }

    static int hourOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // Encodes the trigger time as HHMM, so one int compares both fields. For example, 21:30
        // gives 21 * 100 + 30 = 2130, and 7:05 gives 705.
        return at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    }

    static SharedPreferences appStore() {
        return ReminderManager.INSTANCE.getAppPreferences(AppContext.getContext());
    }

    @Test
    public void screenShowsItemsByTheAppStoreFlags() {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        AppCompatActivity activity = first.get();
        for (String key : new String[] {"pref_toolbar", "pref_caller", "pref_perm_location",
                "pref_perm_state", "pref_perm_overlay", "pref_daily_verses", "pref_audio_lang"}) {
            // On a first launch with empty stores every listed item shows. The autostart item is
            // hidden because no maker screen resolves, and night mode is off.
            assertTrue(shown(activity, key));
        }
        assertFalse(shown(activity, "pref_perm_autostart"));
        assertFalse(((TwoStatePreference) pref(activity, "pref_night_mode")).isChecked());

        // The first activity is torn down before the store changes, so the next one reads the new
        // flags when it is created.
        first.pause().stop().destroy();
        // state 0 and find 0 hide the caller and permission items, and modType 2 turns night mode
        // on. commit writes synchronously.
        appStore().edit().putInt("state", 0).putInt("find", 0).putInt("modType", 2).commit();
        // Registering the third maker screen makes it resolvable, which brings the autostart item
        // back.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(ReminderManager.INSTANCE.autostartIntents[2].getComponent());
        activity = open();
        assertFalse(shown(activity, "pref_caller"));
        assertFalse(shown(activity, "pref_perm_state"));
        assertFalse(shown(activity, "pref_perm_overlay"));
        assertFalse(shown(activity, "pref_perm_location"));
        assertTrue(shown(activity, "pref_perm_autostart"));
        assertTrue(((TwoStatePreference) pref(activity, "pref_night_mode")).isChecked());
    }

    @Test
    public void permissionSwitchesAskAndADenialTurnsTheSwitchOff() {
        AppCompatActivity activity = open();
        TwoStatePreference location = click(activity, "pref_perm_location");
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because the fragment's own request code sits there;
        // 25 is the location request.
        assertEquals(25, asked.requestCode & 0xffff);
        String[] perms = {"android.permission.ACCESS_COARSE_LOCATION"};
        assertArrayEquals(perms, asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // A denied answer to the platform permission request turns the switch off, stores false
        // and shows the no-permission toast.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
        assertFalse(location.isChecked());
        assertFalse(prefs().getBoolean("pref_perm_location", true));
        assertEquals(activity.getString(R.string.no_permission_alert), ShadowToast.getTextOfLatestToast());

        click(activity, "pref_perm_state");
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // 35 is the phone state request.
        assertEquals(35, asked.requestCode & 0xffff);
        assertArrayEquals(new String[] {"android.permission.READ_PHONE_STATE"},
                asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // A second click before any answer arrives shows the revoke text.
        click(activity, "pref_perm_state");
        assertEquals(activity.getString(R.string.revoke_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlaySwitchGoesOffWhenThePermissionWasNotGiven() {
        AppCompatActivity activity = open();
        TwoStatePreference overlay = click(activity, "pref_perm_overlay");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // Granted overlays are faked before the result comes back, so the switch stays on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(overlay.isChecked());

        // Turning the switch off and on again leaves a new request to the settings screen, which
        // this time is answered with overlays not allowed.
        click(activity, "pref_perm_overlay");
        click(activity, "pref_perm_overlay");
        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(overlay.isChecked());
        assertEquals(activity.getString(R.string.no_permission_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autostartSwitchOpensTheMakersScreen() {
        // The second maker screen is registered before open, so the autostart item shows and its
        // click can resolve.
        ComponentName screen = ReminderManager.INSTANCE.autostartIntents[1].getComponent();
        shadowOf(AppContext.getContext().getPackageManager()).addActivityIfNotPresent(screen);
        AppCompatActivity activity = open();
        click(activity, "pref_perm_autostart");
        assertEquals(screen, shadowOf(activity).getNextStartedActivity().getComponent());
        // The click also records 1 under chinesePermission in the app store.
        assertEquals(1, appStore().getInt("chinesePermission", 0));
    }

    @Test
    public void toolbarSwitchStopsAndStartsTheNotificationToolbar() {
        AppCompatActivity activity = open();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The toolbar starts enabled, so the first click stops ToolbarService and the second
        // starts it again.
        click(activity, "pref_toolbar");
        assertEquals(ToolbarService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        click(activity, "pref_toolbar");
        Intent started = app.getNextStartedService();
        assertEquals(ToolbarService.class.getName(), started.getComponent().getClassName());

        // The started intent is run as a real service, so the notification it posts can be
        // checked.
        ServiceController<ToolbarService> service = Robolectric.buildService(ToolbarService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification toolbar = shadowOf(notifications).getNotification(ToolbarService.NOTIFICATION_ID);
        // The toolbar notification is ongoing, so the user cannot swipe it away.
        assertTrue((toolbar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        service.destroy();
        // Destroying the service removes its foreground notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void callerSwitchShowsAndHidesItsPermissions() {
        AppCompatActivity activity = open();
        // Turning the caller switch off hides both of its permissions, and turning it on shows
        // them again.
        click(activity, "pref_caller");
        assertFalse(shown(activity, "pref_perm_state"));
        assertFalse(shown(activity, "pref_perm_overlay"));
        click(activity, "pref_caller");
        assertTrue(shown(activity, "pref_perm_state"));
        assertTrue(shown(activity, "pref_perm_overlay"));
    }

    @Test
    public void nightModeSwitchFlipsTheMode() {
        AppCompatActivity activity = open();
        // Night mode starts off. Turning it on stores modType 2 and sets MODE_NIGHT_YES, which is
        // 2; turning it off gives 1, MODE_NIGHT_NO.
        assertTrue(((TwoStatePreference) click(activity, "pref_night_mode")).isChecked());
        assertEquals(2, appStore().getInt("modType", 0));
        assertEquals(2, AppCompatDelegate.getDefaultNightMode());
        click(activity, "pref_night_mode");
        assertEquals(1, appStore().getInt("modType", 0));
        assertEquals(1, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void subscribeOpensTheOfferThatAnswersNotBought() {
        AppCompatActivity activity = open();
        click(activity, "pref_subscribe");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent is launched for real, so the button's answer can be read from the
        // status view.
        Activity subscribe = Robolectric.buildActivity(SubscribeActivity.class, opened).setup().get();
        subscribe.findViewById(R.id.subscribeButton).performClick();
        assertEquals(subscribe.getString(R.string.subscribe_not_bought),
                ((TextView) subscribe.findViewById(R.id.subscribeStatus)).getText().toString());
    }

    @Test
    public void dailyVersesScheduleTheReminderThatPostsItsNotification() {
        // 7:05 is stored before open, so choosing a repeat schedules the alarm at that time.
        prefs().edit().putString("verTime", "7:05").commit();
        AppCompatActivity activity = open();
        // Entry 0 schedules a daily alarm at 7:05.
        choose(activity, "pref_daily_verses", 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(705, hourOf(alarm));
        // Firing sends the broadcast, and idling the main looper lets ReminderReceiver run and
        // post its notification.
        alarms().fireAlarm(alarm);
        shadowOf(activity.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found by the tag and id that the alarm carried.
        Notification reminder = shadowOf(notifications).getNotification("FestaGloria", 1);
        assertEquals(activity.getString(R.string.reminder_title), reminder.extras.getString(Notification.EXTRA_TITLE));

        choose(activity, "pref_daily_verses", 1);
        // Entry 1 replaces the same alarm instead of adding one, now with a weekly interval, and
        // entry 2 cancels it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        choose(activity, "pref_daily_verses", 2);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderTimeIsChosenInThePickerOrTheSpinnerDialog() {
        // A repeat is stored first, so saving a time also reschedules the alarm.
        prefs().edit().putString("pref_daily_verses", "0").commit();
        AppCompatActivity activity = open();
        click(activity, "btnDateFilter");
        TimePickerDialog picker = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
        // Confirming the picker stores "21:30" and reschedules the alarm at 2130.
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("21:30", prefs().getString("verTime", null));
        assertEquals(2130, hourOf(alarms().peekNextScheduledAlarm()));

        Dialog dialog = spinnerDialog(activity);
        // The spinners show 21:30 in 12-hour form, so hour 21 appears as 09.
        assertEquals("09", ((Spinner) dialog.findViewById(R.id.hourSpinner)).getSelectedItem());
        ((Spinner) dialog.findViewById(R.id.hourSpinner)).setSelection(3);
        // Row 3, with the half of the day and the 30 minutes left as they were, saves 15:30, still
        // daily.
        dialog.findViewById(R.id.promptSave).performClick();
        assertEquals(1530, hourOf(alarms().peekNextScheduledAlarm()));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        // 12 PM is noon, and noon shows again as 12 PM
        ((Spinner) dialog.findViewById(R.id.hourSpinner)).setSelection(12);
        dialog.findViewById(R.id.promptSave).performClick();
        // Reopening and saving unchanged must give 12:30 again, so the noon shown in the spinners
        // reads back as noon and not midnight.
        spinnerDialog(activity).findViewById(R.id.promptSave).performClick();
        assertEquals(1230, hourOf(alarms().peekNextScheduledAlarm()));
    }

    @Test
    public void speechListsAreFilledFromTheEngine() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("fr"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de"));
        ShadowTextToSpeech.addVoice(new Voice("en-us#female_1-local", Locale.US, 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("pt-br-x-afs-local", new Locale("pt", "BR"), 400, 200, false, Collections.emptySet()));
        AppCompatActivity activity = open();
        // The engine's init listener is called by hand to replay each outcome.
        TextToSpeech.OnInitListener engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        // A failed init disables the language list, and a later success enables it.
        engine.onInit(TextToSpeech.ERROR);
        assertFalse(pref(activity, "pref_audio_lang").isEnabled());
        engine.onInit(TextToSpeech.SUCCESS);
        assertTrue(pref(activity, "pref_audio_lang").isEnabled());
        // Languages come sorted case-insensitively by display name, with country variants of the
        // available fr and de among them. The stored language defaults to the tts_lang string.
        List<String> languages = items(activity, "pref_audio_lang");
        List<String> sorted = new ArrayList<>(languages);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, languages);
        assertTrue(languages.contains(Locale.GERMANY.getDisplayName()) && languages.contains(Locale.CANADA_FRENCH.getDisplayName()));
        assertEquals(activity.getString(R.string.tts_lang), prefs().getString("pref_audio_lang", null));

        // Only the voice of the current language, pt_BR, is listed, shown as its locale followed
        // by a capitalised name.
        assertEquals(List.of("pt_BR (Afs Local)"), items(activity, "pref_audio_voices"));
        choose(activity, "pref_audio_voices", 0);
        // Choosing a voice stores its name, locale, quality, latency and network flag, joined by
        // semicolons at the start of the value.
        assertTrue(prefs().getString("pref_audio_voices", "").startsWith("pt-br-x-afs-local;pt_BR;400;200;false"));
        prefs().edit().putString("pref_audio_lang", "en_US").commit();
        // After a language change, the next init lists that language's voices. For ja_JP, which
        // has none, the list keeps the English voice.
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("en_US (Female 1 Local)"), items(activity, "pref_audio_voices"));
        prefs().edit().putString("pref_audio_lang", "ja_JP").commit();
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("en_US (Female 1 Local)"), items(activity, "pref_audio_voices"));
    }
}
