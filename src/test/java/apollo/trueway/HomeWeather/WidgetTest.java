/*
 * Drives each thing the widget does through the real receivers, activity and service under
 * Robolectric. Covered are configuration and the preferences it saves, drawing a forecast, the
 * refresh and config buttons, the periodic and retry alarms, update broadcasts from the host, and
 * deletion. Started services stay queued unless a test runs them, so the intents that HomeWeather
 * asked for can be inspected first. The helpers at the bottom read the shared preferences, drain
 * the started services, send broadcasts and filter the scheduled alarms by action.
 */
package apollo.trueway.HomeWeather;

import static apollo.trueway.HomeWeather.HomeScreen.awaitStop;
import static apollo.trueway.HomeWeather.HomeScreen.background;
import static apollo.trueway.HomeWeather.HomeScreen.ok;
import static apollo.trueway.HomeWeather.HomeScreen.open;
import static apollo.trueway.HomeWeather.HomeScreen.place;
import static apollo.trueway.HomeWeather.HomeScreen.row;
import static apollo.trueway.HomeWeather.HomeScreen.runServices;
import static apollo.trueway.HomeWeather.HomeScreen.slot;
import static apollo.trueway.HomeWeather.HomeScreen.startService;
import static apollo.trueway.HomeWeather.HomeScreen.text;
import static apollo.trueway.HomeWeather.HomeScreen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** One test for each thing the widget does, each through the app as the manifest joins it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = HomeScreen.Host.class)
public class WidgetTest
{
    /**
     * alarms() appends a suffix to this prefix, so the RETRY alarm carries ACTION + "RETRY".
     */
    static final String ACTION = "apollo.trueway.HomeWeather.HomeWeather.";
    /**
     * These are spinner positions in Config's area list: NARA is the default pick, and NO_FEED is
     * an area whose fetch fails against the served feeds.
     */
    static final int NARA = 28;
    static final int TOKYO = 12;
    static final int NO_FEED = 3;

    @BeforeClass
    public static void serveFeeds() throws Exception
    {
        FeedServer.start();
    }

    @Test
    public void placeAndConfigure()
    {
        int nWidgetID = place();
        Config config = open(nWidgetID);
        Spinner spinner = (Spinner) config.findViewById(R.id.spinnerArea);
        assertEquals(47, spinner.getCount());
        assertEquals(NARA, spinner.getSelectedItemPosition());
        // radio4 is the default interval and is saved as INTERVAL 4, the code that NextUpdateTime
        // moves to the next fixed hour.
        assertEquals(R.id.radio4, ((RadioGroup) config.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
        // 255 is full opacity, saved below as BACKGROUND Color.BLACK, which is 0xFF000000.
        assertEquals(255, ((SeekBar) config.findViewById(R.id.seekBar1)).getProgress());

        ok(config, -1);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(nWidgetID, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        SharedPreferences preference = prefs();
        // WIDGET<id> stores the id itself and AREA<id> the spinner position; WIDGETCOUNT counts
        // only widgets whose configuration was confirmed.
        assertEquals(1, preference.getInt("WIDGETCOUNT", 0));
        assertEquals(nWidgetID, preference.getInt("WIDGET" + nWidgetID, 0));
        assertEquals(NARA, preference.getInt("AREA" + nWidgetID, -1));
        assertEquals(4, preference.getInt("INTERVAL", -1));
        assertEquals(Color.BLACK, preference.getInt("BACKGROUND", 0));
        // The service intent lists the widgets to update as WIDGET0, WIDGET1 and so on, with their
        // number in WIDGETCOUNT.
        assertEquals(nWidgetID, startedService().getIntExtra("WIDGET0", 0));
        assertEquals(1, alarms("UPDATE_NOW").size());

        // A cancelled configuration leaves the count at 1, so the cancelled widget is not counted.
        Config cancelled = open(place());
        cancelled.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(1, prefs().getInt("WIDGETCOUNT", 0));

        // Without a widget id, create() alone is enough: Config finishes itself there as
        // cancelled.
        Config noWidget = Robolectric.buildActivity(Config.class, new Intent()).create().get();
        assertTrue(noWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
    }

    @Test
    public void showForecast()
    {
        int nWidgetID = configured(NARA);
        // The start returns while the feed is held back: the fetch runs off the main thread.
        FeedServer.s_gate = new CompletableFuture<>();
        // While the gate holds the HTTP response, the service cannot have drawn anything, so it
        // has not stopped itself yet.
        HomeWeather.UpdateService service = startService(startedService());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Opening the gate lets the fetch finish, and awaitStop waits up to 10 s for the service
        // to stop.
        FeedServer.s_gate.complete(null);
        awaitStop(service);
        // The default of true means this passes only if the flag was written back as false.
        assertFalse(prefs().getBoolean("UPDATE-FAILED", true));
        View widget = view(nWidgetID);
        assertEquals("奈良県\u300012/15 11:00", text(widget, R.id.textTitle));
        assertEquals(Color.BLACK, background(widget));
        // 12時 晴 opens the 15th; 18時 is night; the 16th starts at the fifth slot.
        assertEquals("15日|12時|image01|12℃", slot(widget, 0));
        assertEquals(" |15時|image02|13℃", slot(widget, 1));
        assertEquals(" |18時|image31|9℃", slot(widget, 2));
        assertEquals("16日|0時|image08|5℃", slot(widget, 4));
        // Slots are 3 hours apart, and slot 4 is 0:00 of the 16th, so slot 8 is 0 + 4 × 3 = 12:00.
        assertEquals(" |12時|image01|12℃", slot(widget, 8));
        assertEquals("16日(水)|image10|曇時々雨|12/5℃|30/50%", row(widget, 0));
        assertEquals("21日(月)|image23|雪|5/0℃|60/50%", row(widget, 5));
    }

    @Test
    public void refreshOneWidget()
    {
        configured(NARA);
        int nSecond = configured(TOKYO);
        runServices();
        // The trigger time is recorded before the click so that it can be compared afterwards.
        long nAlarm = alarms("UPDATE_NOW").get(0).getTriggerAtMs();

        // The click fires the pending intent that the widget's views carry, and the idle delivers
        // it.
        view(nSecond).findViewById(R.id.buttonRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = startedService();
        assertEquals(1, service.getIntExtra("WIDGETCOUNT", 0));
        assertEquals(nSecond, service.getIntExtra("WIDGET0", 0));
        // The periodic alarm keeps its trigger time, so a manual refresh does not reschedule it.
        assertEquals(nAlarm, alarms("UPDATE_NOW").get(0).getTriggerAtMs());
    }

    @Test
    public void scheduledUpdate()
    {
        int nFirst = configured(NARA);
        int nSecond = configured(TOKYO);
        runServices();
        ScheduledAlarm alarm = alarms("UPDATE_NOW").get(0);
        // getIntExtra returns 0 rather than the default -1, so the alarm's intent carries the id
        // extra explicitly as 0 instead of naming one widget.
        assertEquals(0, shadowOf(alarm.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        shadowOf(alarmManager()).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = startedService();
        assertEquals(2, service.getIntExtra("WIDGETCOUNT", 0));
        // The sum accepts the two ids in either order.
        assertEquals(nFirst + nSecond, service.getIntExtra("WIDGET0", 0) + service.getIntExtra("WIDGET1", 0));
        List<ScheduledAlarm> next = alarms("UPDATE_NOW");
        assertEquals(1, next.size());
        // The fired alarm is replaced by exactly one new alarm, at the interval-4 time counted
        // from now, give or take 999 ms.
        assertEquals(HomeWeather.NextUpdateTime(System.currentTimeMillis(), 4), next.get(0).getTriggerAtMs(), 999.0);
    }

    @Test
    public void reconfigure()
    {
        int nWidgetID = configured(TOKYO);
        int nOther = configured(NARA);
        runServices();

        view(nWidgetID).findViewById(R.id.buttonConfig).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(application()).getNextStartedActivity();
        // An activity started from outside an activity needs FLAG_ACTIVITY_NEW_TASK, which Android
        // requires for that case.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Config config = Robolectric.buildActivity(Config.class, intent).setup().get();
        assertEquals(TOKYO, ((Spinner) config.findViewById(R.id.spinnerArea)).getSelectedItemPosition());
        assertEquals(R.id.radio4, ((RadioGroup) config.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());

        ((RadioGroup) config.findViewById(R.id.radioGroup1)).check(R.id.radio0);
        ((SeekBar) config.findViewById(R.id.seekBar1)).setProgress(128);
        // radio0 is interval code 0, one hour, which the new alarm at now plus an hour below
        // confirms within a minute.
        ok(config, NO_FEED);
        // Reconfiguring an existing widget does not add to the count.
        assertEquals(2, prefs().getInt("WIDGETCOUNT", 0));
        assertEquals(NO_FEED, prefs().getInt("AREA" + nWidgetID, -1));
        assertEquals(nWidgetID, startedService().getIntExtra("WIDGET0", 0));
        List<ScheduledAlarm> alarms = alarms("UPDATE_NOW");
        assertEquals(1, alarms.size());
        assertEquals(System.currentTimeMillis() + 60 * 60 * 1000, alarms.get(0).getTriggerAtMs(), 60 * 1000.0);
        // No service has run since OK, yet the other widget already shows alpha 128, so the saved
        // alpha reaches every widget without a fetch.
        assertEquals(Color.argb(128, 0, 0, 0), background(view(nOther)));
    }

    @Test
    public void retryAfterUnlock()
    {
        configured(NARA);
        runServices();
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // After a successful fetch, an unlock schedules no retry.
        assertTrue(alarms("RETRY").isEmpty());

        configured(NO_FEED);
        runServices();
        // The time is taken before the broadcast, and the retry falls about 10 s later, within 1
        // s.
        long nNow = System.currentTimeMillis();
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ScheduledAlarm retry = alarms("RETRY").get(0);
        assertEquals(nNow + 10 * 1000, retry.getTriggerAtMs(), 1000.0);

        shadowOf(alarmManager()).fireAlarm(retry);
        shadowOf(Looper.getMainLooper()).idle();
        // The retry asks for an update of both configured widgets, not just the one that failed.
        assertEquals(2, startedService().getIntExtra("WIDGETCOUNT", 0));
    }

    @Test
    public void homeScreenUpdate()
    {
        int nWidgetID = place();
        update(nWidgetID);
        // A widget that was never configured gets no service start and no alarm from an update.
        assertNull(shadowOf(application()).getNextStartedService());
        assertTrue(alarms("UPDATE_NOW").isEmpty());

        ok(open(nWidgetID), -1);
        // The start and alarm that OK queued are cleared, so whatever follows comes from the
        // update broadcast alone.
        shadowOf(application()).clearStartedServices();
        alarmManager().cancel(alarms("UPDATE_NOW").get(0).operation);
        update(nWidgetID);
        assertEquals(nWidgetID, startedService().getIntExtra("WIDGET0", 0));
        // The update broadcast schedules the periodic alarm again.
        assertEquals(1, alarms("UPDATE_NOW").size());
    }

    @Test
    public void removeWidgets()
    {
        int nFirst = configured(NARA);
        int nSecond = configured(TOKYO);
        // A widget whose configuration was cancelled was never counted.
        host(AppWidgetManager.ACTION_APPWIDGET_DELETED, place());
        assertEquals(2, prefs().getInt("WIDGETCOUNT", 0));
        // Deleting a counted widget lowers the count and removes its keys, and the periodic alarm
        // stays while any widget remains.
        host(AppWidgetManager.ACTION_APPWIDGET_DELETED, nFirst);
        assertEquals(1, prefs().getInt("WIDGETCOUNT", 0));
        assertFalse(prefs().contains("WIDGET" + nFirst));
        assertFalse(prefs().contains("AREA" + nFirst));
        assertEquals(1, alarms("UPDATE_NOW").size());

        host(AppWidgetManager.ACTION_APPWIDGET_DELETED, nSecond);
        host(AppWidgetManager.ACTION_APPWIDGET_DISABLED, 0);
        // After the last deletion and the disable broadcast, the count is 0 and no periodic alarm
        // is left.
        assertEquals(0, prefs().getInt("WIDGETCOUNT", -1));
        assertTrue(alarms("UPDATE_NOW").isEmpty());
    }

    /** Places a widget and configures it for the area; the started service is left unrun. */
    static int configured(int nArea)
    {
        int nWidgetID = place();
        ok(open(nWidgetID), nArea);
        return nWidgetID;
    }

    static Application application()
    {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs()
    {
        // Robolectric gives each test a fresh application, so each test starts with empty
        // preferences, as the count of 1 in placeAndConfigure relies on.
        return application().getSharedPreferences(HomeWeather.PREFERENCE, Context.MODE_PRIVATE);
    }

    static AlarmManager alarmManager()
    {
        return (AlarmManager) application().getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled alarms whose broadcast carries the action HomeWeather names. */
    static List<ScheduledAlarm> alarms(String sAction)
    {
        // Alarms are matched by the action of the intent saved in their PendingIntent, so alarms
        // with any other action are left out.
        return shadowOf(alarmManager()).getScheduledAlarms().stream()
                .filter(a -> (ACTION + sAction).equals(shadowOf(a.operation).getSavedIntent().getAction()))
                .collect(java.util.stream.Collectors.toList());
    }

    /** The last UpdateService start, with the others dropped. */
    static Intent startedService()
    {
        // Returns null when nothing was started; the starts before the last one are lost to later
        // callers.
        Intent last = null;
        Intent intent;
        while ((intent = shadowOf(application()).getNextStartedService()) != null)
        {
            last = intent;
        }
        return last;
    }

    static void broadcast(Intent intent)
    {
        application().sendBroadcast(intent);
        // sendBroadcast only queues the delivery, and the receivers run when the main looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A broadcast that the host sends to the provider itself. */
    static void host(String sAction, int nWidgetID)
    {
        // The explicit component sends the broadcast to the provider alone.
        Intent intent = new Intent(sAction).setComponent(new ComponentName(application(), HomeWeather.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nWidgetID);
        // Both the single id and the id array are set, so the receiver finds the id whichever
        // extra it reads.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {nWidgetID});
        broadcast(intent);
    }

    static void update(int nWidgetID)
    {
        host(AppWidgetManager.ACTION_APPWIDGET_UPDATE, nWidgetID);
    }
}
