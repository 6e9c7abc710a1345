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
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    static Activity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    // The row of the settings list whose text starts with the title
    static TextView row(Activity activity, int title) {
        String text = activity.getString(title);
        Deque<View> views = new ArrayDeque<>();
        views.push(activity.findViewById(android.R.id.content));
        while (!views.isEmpty()) {
            View view = views.pop();
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.push(((ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    static boolean shown(Activity activity, int title) {
        return row(activity, title).isShown();
    }

    static CompoundButton click(Activity activity, int title) {
        TextView row = row(activity, title);
        row.performClick();
        return row instanceof CompoundButton ? (CompoundButton) row : null;
    }

    // What the list of the row offers
    static List<String> items(Activity activity, int title) {
        row(activity, title).performClick();
        ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }

    static void choose(Activity activity, int title, int index) {
        row(activity, title).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    // The time dialog as API 23 shows it: spinners for hour, minute and AM/PM
    static Dialog spinnerDialog(Activity activity) {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            click(activity, R.string.btnDateFilter);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        return ShadowDialog.getLatestDialog();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE));
    }

    static int hourOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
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
        Activity activity = open();
        for (int title : new int[] {R.string.pref_toolbar, R.string.pref_caller, R.string.pref_perm_location,
                R.string.pref_perm_state, R.string.pref_perm_overlay, R.string.pref_daily_verses, R.string.pref_audio_lang}) {
            assertTrue(shown(activity, title));
        }
        assertFalse(shown(activity, R.string.pref_perm_autostart));
        assertFalse(((CompoundButton) row(activity, R.string.pref_night_mode)).isChecked());

        appStore().edit().putInt("state", 0).putInt("find", 0).putInt("modType", 2).commit();
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(ReminderManager.INSTANCE.autostartIntents[2].getComponent());
        activity = open();
        assertFalse(shown(activity, R.string.pref_caller));
        assertFalse(shown(activity, R.string.pref_perm_state));
        assertFalse(shown(activity, R.string.pref_perm_overlay));
        assertFalse(shown(activity, R.string.pref_perm_location));
        assertTrue(shown(activity, R.string.pref_perm_autostart));
        assertTrue(((CompoundButton) row(activity, R.string.pref_night_mode)).isChecked());
    }

    @Test
    public void permissionSwitchesAskAndADenialTurnsTheSwitchOff() {
        Activity activity = open();
        CompoundButton location = click(activity, R.string.pref_perm_location);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(25, asked.requestCode);
        String[] perms = {"android.permission.ACCESS_COARSE_LOCATION"};
        assertArrayEquals(perms, asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        ((SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).onRequestPermissionsResult(25, perms, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(location.isChecked());
        assertFalse(prefs().getBoolean("pref_perm_location", true));
        assertEquals(activity.getString(R.string.no_permission_alert), ShadowToast.getTextOfLatestToast());

        click(activity, R.string.pref_perm_state);
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(35, asked.requestCode);
        assertArrayEquals(new String[] {"android.permission.READ_PHONE_STATE"},
                asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        click(activity, R.string.pref_perm_state);
        assertEquals(activity.getString(R.string.revoke_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlaySwitchGoesOffWhenThePermissionWasNotGiven() {
        Activity activity = open();
        CompoundButton overlay = click(activity, R.string.pref_perm_overlay);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(overlay.isChecked());

        ShadowSettings.setCanDrawOverlays(false);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertFalse(overlay.isChecked());
        assertEquals(activity.getString(R.string.no_permission_alert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autostartSwitchOpensTheMakersScreen() {
        ComponentName screen = ReminderManager.INSTANCE.autostartIntents[1].getComponent();
        shadowOf(AppContext.getContext().getPackageManager()).addActivityIfNotPresent(screen);
        Activity activity = open();
        click(activity, R.string.pref_perm_autostart);
        assertEquals(screen, shadowOf(activity).getNextStartedActivity().getComponent());
        assertEquals(1, appStore().getInt("chinesePermission", 0));
    }

    @Test
    public void toolbarSwitchStopsAndStartsTheNotificationToolbar() {
        Activity activity = open();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        click(activity, R.string.pref_toolbar);
        assertEquals(ToolbarService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        click(activity, R.string.pref_toolbar);
        Intent started = app.getNextStartedService();
        assertEquals(ToolbarService.class.getName(), started.getComponent().getClassName());

        ServiceController<ToolbarService> service = Robolectric.buildService(ToolbarService.class, started).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification toolbar = shadowOf(notifications).getNotification(ToolbarService.NOTIFICATION_ID);
        assertTrue((toolbar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        service.destroy();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void callerSwitchShowsAndHidesItsPermissions() {
        Activity activity = open();
        click(activity, R.string.pref_caller);
        assertFalse(shown(activity, R.string.pref_perm_state));
        assertFalse(shown(activity, R.string.pref_perm_overlay));
        click(activity, R.string.pref_caller);
        assertTrue(shown(activity, R.string.pref_perm_state));
        assertTrue(shown(activity, R.string.pref_perm_overlay));
    }

    @Test
    public void nightModeSwitchFlipsTheMode() {
        Activity activity = open();
        assertTrue(click(activity, R.string.pref_night_mode).isChecked());
        assertEquals(2, appStore().getInt("modType", 0));
        assertEquals(2, AppCompatDelegate.getDefaultNightMode());
        click(activity, R.string.pref_night_mode);
        assertEquals(1, appStore().getInt("modType", 0));
        assertEquals(1, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void subscribeOpensTheOfferThatAnswersNotBought() {
        Activity activity = open();
        click(activity, R.string.pref_subscribe);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), opened.getComponent().getClassName());
        Activity subscribe = Robolectric.buildActivity(SubscribeActivity.class, opened).setup().get();
        subscribe.findViewById(R.id.subscribeButton).performClick();
        assertEquals(subscribe.getString(R.string.subscribe_not_bought),
                ((TextView) subscribe.findViewById(R.id.subscribeStatus)).getText().toString());
    }

    @Test
    public void dailyVersesScheduleTheReminderThatPostsItsNotification() {
        prefs().edit().putString("verTime", "7:05").commit();
        Activity activity = open();
        choose(activity, R.string.pref_daily_verses, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(705, hourOf(alarm));
        alarms().fireAlarm(alarm);
        shadowOf(activity.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getNotification("FestaGloria", 1);
        assertEquals(activity.getString(R.string.reminder_title), reminder.extras.getString(Notification.EXTRA_TITLE));

        choose(activity, R.string.pref_daily_verses, 1);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        choose(activity, R.string.pref_daily_verses, 2);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderTimeIsChosenInThePickerOrTheSpinnerDialog() {
        prefs().edit().putString("pref_daily_verses", "0").commit();
        Activity activity = open();
        click(activity, R.string.btnDateFilter);
        TimePickerDialog picker = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("21:30", prefs().getString("verTime", null));
        assertEquals(2130, hourOf(alarms().peekNextScheduledAlarm()));

        Dialog dialog = spinnerDialog(activity);
        assertEquals("09", ((Spinner) dialog.findViewById(R.id.hourSpinner)).getSelectedItem());
        ((Spinner) dialog.findViewById(R.id.hourSpinner)).setSelection(3);
        dialog.findViewById(R.id.promptSave).performClick();
        assertEquals(1530, hourOf(alarms().peekNextScheduledAlarm()));
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().peekNextScheduledAlarm().interval);
        // 12 PM is noon, and noon shows again as 12 PM
        ((Spinner) dialog.findViewById(R.id.hourSpinner)).setSelection(12);
        dialog.findViewById(R.id.promptSave).performClick();
        spinnerDialog(activity).findViewById(R.id.promptSave).performClick();
        assertEquals(1230, hourOf(alarms().peekNextScheduledAlarm()));
    }

    @Test
    public void speechListsAreFilledFromTheEngine() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("fr"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de"));
        ShadowTextToSpeech.addVoice(new Voice("en-us#female_1-local", Locale.US, 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("pt-br-x-afs-local", new Locale("pt", "BR"), 400, 200, false, Collections.emptySet()));
        Activity activity = open();
        TextToSpeech.OnInitListener engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        engine.onInit(TextToSpeech.ERROR);
        assertFalse(row(activity, R.string.pref_audio_lang).isEnabled());
        engine.onInit(TextToSpeech.SUCCESS);
        assertTrue(row(activity, R.string.pref_audio_lang).isEnabled());
        List<String> languages = items(activity, R.string.pref_audio_lang);
        List<String> sorted = new ArrayList<>(languages);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, languages);
        assertTrue(languages.contains(Locale.GERMANY.getDisplayName()) && languages.contains(Locale.CANADA_FRENCH.getDisplayName()));
        assertEquals(activity.getString(R.string.tts_lang), prefs().getString("pref_audio_lang", null));

        assertEquals(List.of("pt_BR (Afs Local)"), items(activity, R.string.pref_audio_voices));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(prefs().getString("pref_audio_voices", "").startsWith("pt-br-x-afs-local;pt_BR;400;200;false"));
        prefs().edit().putString("pref_audio_lang", "en_US").commit();
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("en_US (Female 1 Local)"), items(activity, R.string.pref_audio_voices));
        prefs().edit().putString("pref_audio_lang", "ja_JP").commit();
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("en_US (Female 1 Local)"), items(activity, R.string.pref_audio_voices));
    }
}
