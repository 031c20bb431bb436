/*
 * Runs a home-screen weather widget: it fetches an area's forecast feed as XML and draws a
 * three-hour strip and a six-day outlook. HomeWeather handles the widget broadcasts and keeps its
 * settings in the SharedPreferences file PREFERENCE. The per-widget keys are WIDGET<id> and
 * AREA<id>, and the shared keys are WIDGETCOUNT, INTERVAL, BACKGROUND and UPDATE-FAILED. Refreshes
 * go to UpdateService as a bundle of WIDGETCOUNT plus WIDGET0..WIDGETn-1 ids, and the service
 * handles them on one worker thread. There, parseXml fills static fields that Edit3HourPeriod,
 * EditWeeklyWeather and the title then read, so parsing must come before editing. The periodic
 * refresh is a one-shot alarm that each alarm-driven UPDATE_NOW re-arms.
 */
package apollo.trueway.HomeWeather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Xml;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HomeWeather extends AppWidgetProvider
{
    /**
     * Interval codes 0 to 4 are the cases NextUpdateTime handles, and every caller arms the alarm
     * only for codes below 5. A code of 5 or more therefore leaves refreshes to the buttons and to
     * the system's onUpdate calls.
     */
    private static final int    DEFAULT_INTERVAL            = 4;         // 6時・12時・18時に更新
    /**
     * The same value is the fallback when BACKGROUND is read. So before any widget is configured,
     * choosing opaque black counts as no background change in POST_CONFIG.
     */
    private static final int    DEFAULT_BACKGROUND          = Color.argb(255, 0, 0, 0);  // 背景の色

    /**
     * Both the provider and UpdateService open their settings under this name.
     */
    public static final String  PREFERENCE                  = "HomeWeather";    // sharedPreference ID
    
    /**
     * The alarm and each widget's refresh button both send UPDATE_NOW. The alarm puts widget id 0
     * in the extras, and that is how onReceive tells the two apart.
     */
    private static final String UPDATE_NOW                  = "apollo.trueway.HomeWeather.HomeWeather.UPDATE_NOW";
    private static final String DO_CONFIG                   = "apollo.trueway.HomeWeather.HomeWeather.DO_CONFIG";
    private static final String POST_CONFIG                 = "apollo.trueway.HomeWeather.HomeWeather.POST_CONFIG";
    private static final String RETRY                       = "apollo.trueway.HomeWeather.HomeWeather.RETRY";
    /**
     * This system action is handled in onReceive to schedule one retry after a failed update.
     */
    private static final String USER_PRESENT                = "android.intent.action.USER_PRESENT";

    /**
     * These hold the results of the most recent parseXml call only, and every widget shares them.
     * This works because the service draws one widget at a time on a single thread.
     */
    static private String       m_sPublishDate;
    static private int          m_nPublishTime;
    static private String []    m_s3Hours;
    static private String []    m_sWeekly;

    private static final String TAG                         = "*HomeWeather*";
    private static boolean      DEBUG_MODE                  = false;



    /**
     * Nothing is set up when the first instance is placed. The alarm starts only once a widget
     * finishes configuration through POST_CONFIG.
     */
    @Override
    public void onEnabled(Context context)
    {
        super.onEnabled(context);
    }

    /**
     * Runs on the system's update broadcasts. While no widget has finished configuration
     * (WIDGETCOUNT is 0), it neither fetches nor arms the alarm.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        int nWidgetCount = preference.getInt("WIDGETCOUNT", 0);

        if (nWidgetCount > 0)
        {
            UpdateAllWidgets(context);

            // 時刻合わせアラーム再セット
            int nInterval = preference.getInt("INTERVAL", DEFAULT_INTERVAL);

            // Re-arming here replaces any pending alarm, because setAlarm reuses the same
            // PendingIntent.
            if (nInterval < 5)
            {
                setAlarm(context, nInterval);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
        
        for (int w = 0; w < appWidgetIds.length; w++)
        {
            // The count is re-read on each pass, so each deleted id that finished configuration
            // lowers the stored count by one. Only those were counted.
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        
            int nWidgetCount = preference.getInt("WIDGETCOUNT", 0);
        
            // WIDGETIDとその地域をSharedPreferencesから削除
            SharedPreferences.Editor editor = preference.edit();

            // Configured widgets have an AREA of 0 or more. Ids that were never configured read as
            // -1, which keeps the count matched to the ids POST_CONFIG counted.
            if (preference.getInt("AREA" + appWidgetIds[w], -1) >= 0)
            {
                editor.putInt("WIDGETCOUNT", nWidgetCount - 1);
            }
            editor.remove("WIDGET" + appWidgetIds[w]);
            editor.remove("AREA" + appWidgetIds[w]);

            // The commit happens inside the loop so that the next pass's getInt sees the
            // decremented count. Deleting two configured widgets at a count of 3 leaves 1.
            editor.commit();
        }
    }

    /**
     * Called after the last instance is removed. The stored preferences are left in place, and
     * only the pending refresh alarm is cancelled.
     */
    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);
        
        // アラーム停止
        stopAlarm(context);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The superclass call dispatches the standard widget broadcasts to onUpdate, onDeleted and
        // the rest. The checks below handle only this class's own actions and USER_PRESENT.
        super.onReceive(context, intent);

        if (intent.getAction().equals(UPDATE_NOW))    // 即時リフレッシュボタンが押された
        {
            // Button intents carry the stored widget id, which is positive. Only setAlarm's intent
            // carries 0.
            int nWidgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            
            if (nWidgetID == 0)         // アラームからの呼び出し
            {
                UpdateAllWidgets(context);
            }
            else
            {
                UpdateWidget(context, nWidgetID);
            }

            // 時刻合わせアラーム再セット
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);

            int nInterval = preference.getInt("INTERVAL", DEFAULT_INTERVAL);

            // Only alarm-triggered refreshes re-arm. Pressing one widget's refresh button
            // therefore never moves the schedule, and because AlarmManager.set is one-shot, this
            // re-arm is what keeps refreshes repeating.
            if (nWidgetID == 0 && nInterval < 5)
            {
                setAlarm(context, nInterval);
            }
        }
        else if (intent.getAction().equals(DO_CONFIG))    // 設定ボタンが押された
        {
            // The current area goes along with the widget id. FLAG_ACTIVITY_NEW_TASK is required
            // because a broadcast receiver's context cannot start an activity into an existing
            // task.
            int nWidgetID = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            int nArea     = intent.getExtras().getInt("AREA", -1);

            Intent configintent = new Intent();
            configintent.setClass(context, Config.class);

            Bundle bundle = new Bundle();
            bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, nWidgetID);
            bundle.putInt("AREA", nArea);
            configintent.putExtras(bundle);

            configintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(configintent);
        }
        // 設定Activityを経てここに至り、実際のウィジットのポスト処理を行う
        else if (intent.getAction().equals(POST_CONFIG))
        {
            int nWidgetID   = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            // Missing extras fall back to area 28, the default interval and the default
            // background.
            int nArea       = intent.getExtras().getInt("AREA", 28);
            int nInterval   = intent.getExtras().getInt("INTERVAL", DEFAULT_INTERVAL);
            int nBackground = intent.getExtras().getInt("BACKGROUND", DEFAULT_BACKGROUND);

            boolean bNewWidget = false;
            boolean bAreaChange = false;
            boolean bIntervalChange = false;
            boolean bBackgroundChange = false;

            SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            int nWidgetCount        = preference.getInt("WIDGETCOUNT", 0);
            int nPrevArea           = preference.getInt("AREA" + nWidgetID, -1);
            int nPrevInterval       = preference.getInt("INTERVAL", DEFAULT_INTERVAL);
            int nPrevBackground     = preference.getInt("BACKGROUND", DEFAULT_BACKGROUND);

            // For example, the first POST_CONFIG for widget 42 finds no AREA42 key and reads -1.
            // That makes the widget new, raises WIDGETCOUNT from 0 to 1, and later starts the
            // alarm.
            if (nPrevArea < 0)                  // 未だ登録されていないウィジットは<0
            {
                // 新規ウィジット
                bAreaChange = bNewWidget = true;
            }
            else if (nPrevArea != nArea)
            {
                // 設定を変更
                bAreaChange = true;
            }

            if (nInterval != nPrevInterval)
            {
                // 更新間隔を変更
                bIntervalChange = true;
            }

            if (nBackground != nPrevBackground)
            {
                bBackgroundChange = true;
            }

            // When the area, interval and background all match the stored values, nothing is
            // written or redrawn. Confirming unchanged settings is a no-op.
            if (bNewWidget || bAreaChange || bIntervalChange || bBackgroundChange)
            {
                SharedPreferences.Editor editor = preference.edit();

                if (bNewWidget)
                {
                    nWidgetCount++;
                    editor.putInt("WIDGETCOUNT", nWidgetCount);
                }

                editor.putInt("WIDGET" + nWidgetID, nWidgetID);
                editor.putInt("AREA" + nWidgetID, nArea);
                // INTERVAL and BACKGROUND are single shared keys. Configuring any one widget
                // changes the schedule and colour for all of them.
                editor.putInt("INTERVAL", nInterval);
                editor.putInt("BACKGROUND", nBackground);

                editor.commit();

                if (bBackgroundChange)  // 背景の色が変わった
                {
                    // The WIDGETCOUNT read here is the value just committed. For the first new
                    // widget the redraw is skipped because UpdateWidget below draws it with the
                    // new colour anyway. Otherwise the ComponentName form of updateAppWidget
                    // applies the colour to every instance of this provider.
                    if (!bNewWidget || preference.getInt("WIDGETCOUNT", 0) > 1)    // 1番目の新規ウィジットの場合は省略
                    {
                        AppWidgetManager awm            = AppWidgetManager.getInstance(context);
                        ComponentName    cn             = new ComponentName(context, HomeWeather.class);
                        RemoteViews      rv             = new RemoteViews(context.getPackageName(), R.layout.main);
                        
                        // ウィジットの本体（コンフィグ＆リフレッシュ以外の部分）を再描画
                        rv.setInt(R.id.linearLayout0, "setBackgroundColor", nBackground);

                        awm.updateAppWidget(cn, rv);
                    }
                }

                // Only a new widget or a new area needs a fetch. Interval or colour changes alone
                // do not refetch.
                if (bNewWidget || bAreaChange)
                {
                    // 再描画
                    UpdateWidget(context, nWidgetID);
                }

                // Here && binds tighter than ||, so the test is (first widget ever) or (interval
                // changed). Adding a second widget with the same interval leaves the running alarm
                // alone.
                if (bNewWidget && nWidgetCount == 1 || bIntervalChange)
                {
                    // アラーム動作開始
                    stopAlarm(context);

                    if (nInterval < 5)
                    {
                        setAlarm(context, nInterval);
                    }
                }
            }
        }
        // アラーム設定
        else if (intent.getAction().equals(USER_PRESENT))
        {
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);

            // UPDATE-FAILED records whether the last service run failed for any widget. One retry
            // is then scheduled 10 seconds after the user unlocks the device.
            if (preference.getBoolean("UPDATE-FAILED", false))      // 前回の更新に失敗している
            {
                Calendar    calendar        = Calendar.getInstance();

                // アラームからリフレッシュ信号を呼び出すメッセージを指定
                Intent      retryintent     = new Intent(context, HomeWeather.class);
                // RETRY differs in action from setAlarm's UPDATE_NOW intent. Intent matching
                // compares actions, so this PendingIntent does not replace or cancel the periodic
                // alarm, although both use request code 0.
                retryintent.setAction(RETRY);

                // メッセージをカプセル化し、アラームにセット
                PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0,
                                                        retryintent, 0);

                AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // With the RTC alarm type the device is not woken, so the broadcast is delivered
                // once the device is awake. The retry refreshes all widgets and does not re-arm
                // the periodic alarm.
                am.set(AlarmManager.RTC, calendar.getTimeInMillis() + (10 * 1000), pendingintent);   // 10秒後に設定
            }
        }
        // アラームからのリトライ
        else if (intent.getAction().equals(RETRY))
        {
            UpdateAllWidgets(context);
        }
    }

    /**
     * Schedules a single UPDATE_NOW broadcast with widget id 0 at the time NextUpdateTime
     * computes. Each call passes the same action, component and request code 0, so getBroadcast
     * returns the same PendingIntent and the new time replaces any earlier one.
     */
    private void setAlarm(Context context, int nInterval)
    {
        Calendar    calendar            = Calendar.getInstance();

        long        nTimeInMillisNow    = calendar.getTimeInMillis();

        // アラームからリフレッシュ信号を呼び出すメッセージを指定
        Intent      alarmintent         = new Intent(context, HomeWeather.class);
        alarmintent.setAction(UPDATE_NOW);
                
        Bundle      bundle              = new Bundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        alarmintent.putExtras(bundle);

        // メッセージをカプセル化し、アラームにセット
        PendingIntent pendingintent     = PendingIntent.getBroadcast(context, 0, alarmintent, 0);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // NextUpdateTime returns 0 for codes outside 0 to 4. Callers check for a code below 5
        // before calling, so that case is not reached from the shown paths unless a negative code
        // was stored.
        am.set(AlarmManager.RTC, NextUpdateTime(nTimeInMillisNow, nInterval), pendingintent);
    }

    /**
     * The intent is rebuilt with the same action, component and request code as in setAlarm, so
     * cancel matches the registered alarm. Extras do not take part in PendingIntent matching.
     */
    private void stopAlarm(Context context)
    {
        Intent alarmintent = new Intent(context, HomeWeather.class);
        alarmintent.setAction(UPDATE_NOW);
        
        Bundle bundle = new Bundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        alarmintent.putExtras(bundle);

        PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, alarmintent, 0);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingintent);
    }

    /**
     * The request uses the same bundle layout as UpdateAllWidgets, with a count of 1 and the id
     * under WIDGET0.
     */
    private void UpdateWidget(Context context, int nWidgetID)
    {
        Intent  serviceintent   = new Intent();
        serviceintent.setClass(context, UpdateService.class);

        Bundle  bundle          = new Bundle();
        bundle.putInt("WIDGETCOUNT", 1);
        bundle.putInt("WIDGET0", nWidgetID);
        serviceintent.putExtras(bundle);

        context.startService(serviceintent);
    }

    private void UpdateAllWidgets(Context context)
    {
        Intent serviceintent = new Intent();
        serviceintent.setClass(context, UpdateService.class);

        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName    cn  = new ComponentName(context, HomeWeather.class);

        // The system lists every placed instance, including ones not yet configured. The service
        // skips any id without a stored WIDGET<id> entry.
        int []nWidgetIDs = awm.getAppWidgetIds(cn);

        Bundle bundle = new Bundle();
        bundle.putInt("WIDGETCOUNT", nWidgetIDs.length);
        for (int w = 0; w < nWidgetIDs.length; w++)
        {
            bundle.putInt("WIDGET" + w, nWidgetIDs[w]);
        }
        serviceintent.putExtras(bundle);

        context.startService(serviceintent);
    }

    public static int Min(int n1, int n2)
    {
        return (n1 < n2)?n1:n2;
    }

    /**
     * Codes 0 to 3 add a fixed number of hours to nNow. Code 4 picks the next of 06:00, 12:00 or
     * 18:00 in local time, and any other code returns 0. For example, at 13:25 the hour is below
     * 18, so the alarm is set for 18:00:00 the same day.
     */
    public static long NextUpdateTime(long nNow, int nInterval)
    {
        long nTimeInMillis = 0;

        int  nNowHour = 0;
        int  nNowYear = 0;
        int  nNowMonth = 0;
        int  nNowDay = 0;

        Calendar    calendarNow;
        Calendar    calendarAlarm;

        switch (nInterval)
        {
            case 0:             // 1時間
                // The offsets are computed in int and then widened for the addition. The largest,
                // 12 * 60 * 60 * 1000 = 43,200,000, fits in an int.
                nTimeInMillis = nNow + (60 * 60 * 1000);
                break;
            case 1:             // 3時間
                nTimeInMillis = nNow + (3 * 60 * 60 * 1000);
                break;
            case 2:             // 6時間
                nTimeInMillis = nNow + (6 * 60 * 60 * 1000);
                break;
            case 3:             // 12時間
                nTimeInMillis = nNow + (12 * 60 * 60 * 1000);
                break;
            case 4:             // 6時→12時→18時→翌日の6時
                calendarNow     = Calendar.getInstance();
                calendarNow.setTimeInMillis(nNow);
                // This set call does not clear MILLISECOND, so the alarm time keeps the current
                // millisecond fraction, for example 18:00:00.437.
                calendarAlarm   = Calendar.getInstance();

                nNowYear        = calendarNow.get(Calendar.YEAR);
                nNowMonth       = calendarNow.get(Calendar.MONTH);
                nNowDay         = calendarNow.get(Calendar.DAY_OF_MONTH);
                nNowHour        = calendarNow.get(Calendar.HOUR_OF_DAY);

                if (nNowHour < 6)
                {
                    calendarAlarm.set(nNowYear, nNowMonth, nNowDay, 6, 0, 0);
                }
                else if (nNowHour < 12)
                {
                    calendarAlarm.set(nNowYear, nNowMonth, nNowDay, 12, 0, 0);
                }
                else if (nNowHour < 18)
                {
                    calendarAlarm.set(nNowYear, nNowMonth, nNowDay, 18, 0, 0);
                }
                else
                {
                    // At 20:10, for example, the day becomes day + 1 at 06:00. Calendar is lenient
                    // by default, so a day past the month's end rolls into the next month.
                    calendarAlarm.set(nNowYear, nNowMonth, nNowDay + 1, 6, 0, 0);
                }
                
                nTimeInMillis = calendarAlarm.getTimeInMillis();

                break;
            default:
                break;
        }

        return nTimeInMillis;
    }

    /**
     * Fetches and draws each requested widget in turn, records whether any fetch failed, then
     * stops itself. onStart runs on one worker thread, a start at a time (see onStartCommand).
     */
    public static class UpdateService extends Service
    {
        /**
         * The executor is static, so every start of this service in the process goes into one
         * queue, and tasks run in the order they were submitted. Two refreshes therefore never
         * fill the shared parse fields at the same time.
         */
        static private final ExecutorService m_worker = Executors.newSingleThreadExecutor();

        /**
         * The fetch must not block the main thread, so onStart runs on the worker. The service is
         * not restarted if its process dies.
         */
        @Override
        public int onStartCommand(final Intent intent, int flags, final int startId)
        {
            m_worker.execute(new Runnable()
            {
                public void run()
                {
                    onStart(intent, startId);
                }
            });
            return START_NOT_STICKY;
        }

        /**
         * For each id in the bundle, the widget is drawn only if POST_CONFIG stored WIDGET<id>.
         * The check relies on stored ids being positive, since an absent key reads as 0. A missing
         * AREA key reads as 0, which is the first area.
         */
        @Override
        public void onStart(Intent intent, int startId)
        {
            Context context = getApplicationContext();

            // 背景の色を取得
            SharedPreferences preference = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
            int nBackground = preference.getInt("BACKGROUND", DEFAULT_BACKGROUND);

            int nWidgetCount = intent.getExtras().getInt("WIDGETCOUNT", 0);

            boolean bAccessFailed = false;      // ウェブ更新の失敗の有無

            for (int i = 0; i < nWidgetCount; i++)
            {
                int nWidgetID = intent.getExtras().getInt("WIDGET" + i, 0);

                int nIDinPref = preference.getInt("WIDGET" + nWidgetID, 0);

                // 地域を取得
                int nArea       = preference.getInt("AREA" + nWidgetID, 0);

                if (nIDinPref > 0)
                {
                    AppWidgetManager awm            = AppWidgetManager.getInstance(context);
                    // A fresh RemoteViews is built for each widget, so no view state carries over
                    // from the widget drawn before.
                    RemoteViews      rv             = new RemoteViews(context.getPackageName(), R.layout.main);
                    
                    // ウィジットの本体（コンフィグ＆リフレッシュ以外の部分）を再描画
                    rv.setInt(R.id.linearLayout0, "setBackgroundColor", nBackground);

                    // 天気予報取得・パース・設定     
                    Resources           resources   = getResources();

                    try
                    {
                        // The stored area index selects the URL here and the display name from the
                        // area array below. The two resource arrays must keep the same order.
                        String []           sURLs       = resources.getStringArray(R.array.area_url);
                        
                        URL                 url         = new URL(sURLs[nArea]);

                        // This is a blocking network read, which is why onStart runs on the worker
                        // thread. parseXml closes the stream on every path.
                        InputStream         is          = url.openConnection().getInputStream();

                        // 表示内容を初期化
                        Clear(rv);

                        // Clear has just reset every slot, so slots the feed data does not reach
                        // show dash placeholders rather than stale values.
                        parseXml(is);
                        
                        Edit3HourPeriod(rv);

                        // Weeklyを編集
                        EditWeeklyWeather(rv);

                        // 地域、時間を編集
                        String []   sAreas  = resources.getStringArray(R.array.area);
                        String      sArea   =  sAreas[nArea];
                        // The title is the area name, an ideographic space (U+3000), and the
                        // publish time formatted by FormatPubDate.
                        rv.setTextViewText(R.id.textTitle, sArea
                                                + "\u3000" + m_sPublishDate);

                    }
                    catch (Exception e)
                    {
                        // ウェブ更新の失敗
                        bAccessFailed = true;
                        
                        // Any exception, whether from the URL, the network, the parse or a short
                        // feed, marks the run as failed. The widget is tinted dark red with the
                        // user's alpha kept, so argb(128, …) becomes argb(128, 80, 0, 0). Views
                        // filled before the failure stay filled, and the buttons are still wired
                        // so the user can retry.
                        int nAlpha = Color.alpha(nBackground);
                        rv.setInt(R.id.linearLayout0, "setBackgroundColor", Color.argb(nAlpha, 80, 0, 0));
                        
                        e.printStackTrace();
                    }
                    // 設定ボタンインテント設定・セット
                    Intent configintent = new Intent(context, HomeWeather.class);
                    configintent.setAction(DO_CONFIG);
                    
                    Bundle bundle = new Bundle();
                    // The refresh button's intent below uses the same request code, but the two
                    // PendingIntents stay distinct because their actions differ.
                    bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, nIDinPref);
                    bundle.putInt("AREA", nArea);
                    configintent.putExtras(bundle);

                    PendingIntent  configpendingIntent = PendingIntent.getBroadcast(context, nIDinPref, configintent, 0);
                                                                                            // リクエストコードにnIDinPrefを利用して
                                                                                            // 各Widget用に区別する
                    rv.setOnClickPendingIntent(R.id.buttonConfig, configpendingIntent);




                    // 即時リフレッシュボタンインテント設定・セット
                    Intent updateintent = new Intent(context, HomeWeather.class);
                    updateintent.setAction(UPDATE_NOW);
                    
                    // Intent.putExtras copies the bundle's entries into the intent. Clearing and
                    // refilling the bundle here therefore does not alter configintent's extras.
                    bundle.clear();
                    bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, nIDinPref);
                    updateintent.putExtras(bundle);
                    PendingIntent  updatependingintent = PendingIntent.getBroadcast(context, nIDinPref, 
                                                                                    updateintent, 0);
                                                                                    // リクエストコードにnIDinPrefを利用して
                                                                                    // 各Widget用に区別する
                    rv.setOnClickPendingIntent(R.id.buttonRefresh, updatependingintent);




                    // ウィジット描画（更新）
                    awm.updateAppWidget(nIDinPref, rv);
                }
            }
            
            // 今回の更新の失敗の有無を記録
            SharedPreferences.Editor editor = preference.edit();
            // The flag reflects only this run: a later run in which no fetch fails clears it. With
            // several widgets, one failure is enough to set it.
            editor.putBoolean("UPDATE-FAILED", bAccessFailed);
            editor.commit();
            
            // Only the latest start stops the service, so the starts queued behind this one still
            // run.
            stopSelf(startId);          // サービスの最後
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Walks the feed's pull events. A title ending with one suffix arms the three-hour block,
         * and one ending with another arms the weekly block. The next description fills the armed
         * array and disarms it, with the text split on the literal "<br />" (quoted by \Q…\E). A
         * pubDate is read only while the three-hour block is armed, that is, between its title and
         * its description.
         */
        public void parseXml(InputStream is) throws IOException, XmlPullParserException
        {
            XmlPullParser parser = Xml.newPullParser();

            try
            {
                String  sTitle = "";

                boolean bWeekWeather            = false;
                boolean b3HourPeriod            = false;

                // Passing null as the encoding lets the parser detect the encoding from the
                // stream.
                parser.setInput(is, null);
                int     eventType               = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    if (eventType == XmlPullParser.START_TAG)
                    {
                        String  tag = parser.getName();

                        if (tag.equals("title"))
                        {
                        	sTitle = parser.nextText();

                            final int nLength = sTitle.length();
        
                            // The check requires the title to be longer than the suffix, so a
                            // title equal to the suffix alone arms nothing.
                            if (nLength > 5 && sTitle.substring(nLength - 5).equals("天気と気温"))
                            {
                                b3HourPeriod = true;
                            }
                            else if (nLength > 4 && sTitle.substring(nLength - 4).equals("週間予報"))
                            {
                                bWeekWeather = true;
                            }
                        }
                        else if (tag.equals("description"))
                        {
                            if (b3HourPeriod)
                            {
                                // 表記を統一（くもり→曇、晴れ→晴）
                                m_s3Hours = parser.nextText().trim()
                                                            .replaceAll("くもり", "曇")
                                                            .replaceAll("晴れ", "晴")
                                                            .split("\\Q<br />\\E");
                                b3HourPeriod = false;
                                
                            }
                            else if (bWeekWeather)
                            {
                                // 表記を統一（くもり→曇、晴れ→晴）
                                m_sWeekly = parser.nextText().trim()
                                                             .replaceAll("くもり", "曇")
                                                             .replaceAll("晴れ", "晴")
                                                             .split("\\Q<br />\\E");

                                bWeekWeather = false;
                            }
                        }
                        else if (tag.equals("pubDate") && b3HourPeriod)
                        {
                            String sPubDate =  parser.nextText();
                            // pubDate is split on spaces in RFC 822 style, for example "Day, DD
                            // Mon YYYY HH:MM:SS zone". Field 4 is the time, so "17:00:00" gives
                            // the hour 17. A different layout throws, and the catch below passes
                            // the exception on.
                            m_nPublishTime  =  Integer.parseInt(sPubDate.split(" ")[4].substring(0, 2));
                            m_sPublishDate  =  FormatPubDate(sPubDate);
                        }
                    }

                    eventType = parser.next();
                }
            }
            catch (Exception e)
            {
                // Errors stop the parse here and reach the caller, which marks the update as
                // failed instead of drawing what an earlier widget's parse left.
                e.printStackTrace();
                throw e;
            }
            finally
            {
                // The stream is closed here on success and on error, so callers must not read it
                // afterwards.
                is.close();
            }
        }
        
        /**
         * Reads at most 11 entries. A one-word entry is a date label written into the current
         * slot's date view. An entry of several words is read as time, weather and temperature,
         * fills slot nPos and advances the slot. For example, with entries [date, row, row], i=0
         * sets slot 0's date, i=1 fills slot 0, and i=2 fills slot 1 with a blank date.
         */
        public void Edit3HourPeriod(RemoteViews rv)
        {
            // 時刻と天気
            int nDateID      = 0;
            int nTimeID      = 0;
            int nImageID     = 0;
            int nTempID      = 0;
            int nPos         = 0;
            boolean bDateExist  = false;
            
            for (int i = 0; i < Min(11, m_s3Hours.length); i++)
            {
                // A row with two words gets past the date check but then fails at sContents[2]
                // with an index exception. onStart's catch handles that as a failed update.
                String  sContents[] = m_s3Hours[i].trim().split(" ");

                    switch (nPos)
                    {
                        case 0:
                            nDateID     = R.id.textDay1;
                            nTimeID     = R.id.textTime1;
                            nImageID    = R.id.image3d1;
                            nTempID     = R.id.text3dTemp1;
                            break;
                        case 1:
                            nDateID     = R.id.textDay2;
                            nTimeID     = R.id.textTime2;
                            nImageID    = R.id.image3d2;
                            nTempID     = R.id.text3dTemp2;
                            break;
                        case 2:
                            nDateID     = R.id.textDay3;
                            nTimeID     = R.id.textTime3;
                            nImageID    = R.id.image3d3;
                            nTempID     = R.id.text3dTemp3;
                            break;
                        case 3:
                            nDateID     = R.id.textDay4;
                            nTimeID     = R.id.textTime4;
                            nImageID    = R.id.image3d4;
                            nTempID     = R.id.text3dTemp4;
                            break;
                        case 4:
                            nDateID     = R.id.textDay5;
                            nTimeID     = R.id.textTime5;
                            nImageID    = R.id.image3d5;
                            nTempID     = R.id.text3dTemp5;
                            break;
                        case 5:
                            nDateID     = R.id.textDay6;
                            nTimeID     = R.id.textTime6;
                            nImageID    = R.id.image3d6;
                            nTempID     = R.id.text3dTemp6;
                            break;
                        case 6:
                            nDateID     = R.id.textDay7;
                            nTimeID     = R.id.textTime7;
                            nImageID    = R.id.image3d7;
                            nTempID     = R.id.text3dTemp7;
                            break;
                        case 7:
                            nDateID     = R.id.textDay8;
                            nTimeID     = R.id.textTime8;
                            nImageID    = R.id.image3d8;
                            nTempID     = R.id.text3dTemp8;
                            break;
                        case 8:
                            nDateID     = R.id.textDay9;
                            nTimeID     = R.id.textTime9;
                            nImageID    = R.id.image3d9;
                            nTempID     = R.id.text3dTemp9;
                            break;
                    }

                    if (sContents.length == 1)              // 日付取得
                    {
                        rv.setTextViewText(nDateID, sContents[0]);
                        bDateExist        = true;
                    }
                    else
                    {
                        if (bDateExist == false)
                        {
                            rv.setTextViewText(nDateID, " ");
                        }

                        rv.setTextViewText(nTimeID, sContents[0]);
                        rv.setTextViewText(nTempID, sContents[2]);

                        // 夜アイコン
                        boolean bNight = false;
                        // Only the four listed hours count as night. WeatheImage uses the night
                        // flag for the single plain-clear case only.
                        if (sContents[0].equals("0時") || sContents[0].equals("3時") ||
                                sContents[0].equals("18時") || sContents[0].equals("21時")) {
                            bNight = true;
                        }

                        rv.setImageViewResource(nImageID, WeatheImage(sContents[1], bNight));

                        bDateExist        = false;
                        nPos++;
                    }
                }
        }

        // Weeklyの編集
        public void EditWeeklyWeather(RemoteViews rv)
        {
            // Starts at entry 1, or at entry 2 when the three-hour block was published at hour 17,
            // and fills six consecutive entries into day slots 1 to 6. Each entry is split on
            // single spaces, and fields 0, 1, 2 and 4 are used.
            int nDateID		 = 0;
            int nImageID	 = 0;
            int nWeatherID	 = 0;
            int nTempID		 = 0;
            int nRainID		 = 0;

            int nCount		 = m_sWeekly.length;

            if (m_sWeekly[nCount - 1].charAt(1) == '※')
            {
                nCount--;       // 注意文のあるデータの場合は件数から除く
            }
            
            // 17時発表の場合は1件ずらして表示
            int nStart = 1;
            // m_nPublishTime comes from the three-hour block's pubDate. With hour 17, entries 2 to
            // 7 are shown, so the array needs at least eight entries or the index exception marks
            // the update as failed.
            if (m_nPublishTime == 17)
            {
                nStart = 2;
            }
            
            for (int i = nStart; i < nStart + 6; i++)
            {
                String  sContents[] = m_sWeekly[i].trim().split(" ");

                switch (i - nStart)
                {
                    case 0:
                        nDateID     = R.id.textDate1;
                        nImageID    = R.id.image1;
                        nWeatherID  = R.id.textWeather1;
                        nTempID     = R.id.textTemp1;
                        nRainID     = R.id.textRain1;
                        break;
                    case 1:
                        nDateID     = R.id.textDate2;
                        nImageID    = R.id.image2;
                        nWeatherID  = R.id.textWeather2;
                        nTempID     = R.id.textTemp2;
                        nRainID     = R.id.textRain2;
                        break;
                    case 2:
                        nDateID     = R.id.textDate3;
                        nImageID    = R.id.image3;
                        nWeatherID  = R.id.textWeather3;
                        nTempID     = R.id.textTemp3;
                        nRainID     = R.id.textRain3;
                        break;
                    case 3:
                        nDateID     = R.id.textDate4;
                        nImageID    = R.id.image4;
                        nWeatherID  = R.id.textWeather4;
                        nTempID     = R.id.textTemp4;
                        nRainID     = R.id.textRain4;
                        break;
                    case 4:
                        nDateID     = R.id.textDate5;
                        nImageID    = R.id.image5;
                        nWeatherID  = R.id.textWeather5;
                        nTempID     = R.id.textTemp5;
                        nRainID     = R.id.textRain5;
                        break;
                    case 5:
                        nDateID     = R.id.textDate6;
                        nImageID    = R.id.image6;
                        nWeatherID  = R.id.textWeather6;
                        nTempID     = R.id.textTemp6;
                        nRainID     = R.id.textRain6;
                        break;
                }

                rv.setTextViewText(nDateID, sContents[0]);
                rv.setTextViewText(nWeatherID, sContents[1]);

                rv.setTextViewText(nTempID, ShortenTemperature(sContents[2]));
                rv.setTextViewText(nRainID, ShortenRainfall(sContents[4]));

                rv.setImageViewResource(nImageID, WeatheImage(sContents[1], false));
            }
        }

        // 天気アイコンの決定
        public int WeatheImage(String sWeather, boolean bNight)
        {
            // Exact string comparison against the normalized weather text. Paired spellings share
            // one drawable, and any unlisted text, including a spelling the parse did not
            // normalize, falls to image32. The night flag changes only the plain-clear case.
            int nImageResourceID = 0;

            if (sWeather.equals("晴"))
            {
                if (bNight == true)
                {
                    nImageResourceID = R.drawable.image31;
                }
                else
                {
                    nImageResourceID = R.drawable.image01;
                }
            }
            else if (sWeather.equals("晴時々曇"))
            {
                nImageResourceID = R.drawable.image02;
            }
            else if (sWeather.equals("晴一時曇"))
            {
                nImageResourceID = R.drawable.image02;
            }
            else if (sWeather.equals("晴時々雨"))
            {
                nImageResourceID = R.drawable.image03;
            }
            else if (sWeather.equals("晴一時雨"))
            {
                nImageResourceID = R.drawable.image03;
            }
            else if (sWeather.equals("晴時々雪"))
            {
                nImageResourceID = R.drawable.image04;
                
            }
            else if (sWeather.equals("晴一時雪"))
            {
                nImageResourceID = R.drawable.image04;
                
            }
            else if (sWeather.equals("晴のち曇"))
            {
                nImageResourceID = R.drawable.image05;
            }
            else if (sWeather.equals("晴のち雨"))
            {
                nImageResourceID = R.drawable.image06;
            }
            else if (sWeather.equals("晴のち雪"))
            {
                nImageResourceID = R.drawable.image07;
            }
            else if (sWeather.equals("曇"))
            {
                nImageResourceID = R.drawable.image08;
            }
            else if (sWeather.equals("曇時々晴"))
            {
                nImageResourceID = R.drawable.image09;
            }
            else if (sWeather.equals("曇一時晴"))
            {
                nImageResourceID = R.drawable.image09;
            }
            else if (sWeather.equals("曇時々雨"))
            {
                nImageResourceID = R.drawable.image10;
            }
            else if (sWeather.equals("曇一時雨"))
            {
                nImageResourceID = R.drawable.image10;
            }
            else if (sWeather.equals("曇時々雪"))
            {
                nImageResourceID = R.drawable.image11;
            }
            else if (sWeather.equals("曇一時雪"))
            {
                nImageResourceID = R.drawable.image11;
            }
            else if (sWeather.equals("曇のち晴"))
            {
                nImageResourceID = R.drawable.image12;
            }
            else if (sWeather.equals("曇のち雨"))
            {
                nImageResourceID = R.drawable.image13;
            }
            else if (sWeather.equals("曇のち雪"))
            {
                nImageResourceID = R.drawable.image14;
            }
            else if (sWeather.equals("雨"))
            {
                nImageResourceID = R.drawable.image15;
            }
            else if (sWeather.equals("雨時々晴"))
            {
                nImageResourceID = R.drawable.image16;
            }
            else if (sWeather.equals("雨一時晴"))
            {
                nImageResourceID = R.drawable.image16;
            }
            else if (sWeather.equals("雨時々曇"))
            {
                nImageResourceID = R.drawable.image17;
            }
            else if (sWeather.equals("雨一時曇"))
            {
                nImageResourceID = R.drawable.image17;
            }
            else if (sWeather.equals("雨時々雪"))
            {
                nImageResourceID = R.drawable.image18;
            }
            else if (sWeather.equals("雨一時雪"))
            {
                nImageResourceID = R.drawable.image18;
            }
            else if (sWeather.equals("雨のち晴"))
            {
                nImageResourceID = R.drawable.image19;
            }
            else if (sWeather.equals("雨のち曇"))
            {
                nImageResourceID = R.drawable.image20;
            }
            else if (sWeather.equals("雨のち雪"))
            {
                nImageResourceID = R.drawable.image21;
            }
            else if (sWeather.equals("強雨"))
            {
                nImageResourceID = R.drawable.image22;
            }
            else if (sWeather.equals("雪"))
            {
                nImageResourceID = R.drawable.image23;
            }
            else if (sWeather.equals("雪時々晴"))
            {
                nImageResourceID = R.drawable.image24;
            }
            else if (sWeather.equals("雪一時晴"))
            {
                nImageResourceID = R.drawable.image24;
            }
            else if (sWeather.equals("雪時々曇"))
            {
                nImageResourceID = R.drawable.image25;
            }
            else if (sWeather.equals("雪一時曇"))
            {
                nImageResourceID = R.drawable.image25;
            }
            else if (sWeather.equals("雪時々雨"))
            {
                nImageResourceID = R.drawable.image26;
            }
            else if (sWeather.equals("雪一時雨"))
            {
                nImageResourceID = R.drawable.image26;
            }
            else if (sWeather.equals("雪のち晴"))
            {
                nImageResourceID = R.drawable.image27;
            }
            else if (sWeather.equals("雪のち曇"))
            {
                nImageResourceID = R.drawable.image28;
            }
            else if (sWeather.equals("雪のち雨"))
            {
                nImageResourceID = R.drawable.image29;
            }
            else if (sWeather.equals("吹雪"))
            {
                nImageResourceID = R.drawable.image30;
            }
            else
            {
                nImageResourceID = R.drawable.image32;
            }

            return nImageResourceID;
        }

        // 気温の表記（℃を除いて末尾に1つ付ける）
        public String ShortenTemperature(String sTemperature)
        {
            // Drops every ℃ and appends exactly one at the end. "12℃" stays "12℃", "12℃/15℃"
            // becomes "12/15℃", and an empty input gives "℃".
            int i;
            String  sOut = "";

            for (i = 0; i < sTemperature.length(); i++)
            {
                if (sTemperature.charAt(i) != '℃')
                {
                    sOut += sTemperature.charAt(i);
                }
            }
            return sOut + '℃';
        }

        // 降水確率の表記（%を除いて末尾に1つ付ける）
        public String ShortenRainfall(String sRainfall)
        {
            // Works the same way as ShortenTemperature with '%'. "30%/40%" becomes "30/40%", and
            // an empty input gives "%".
            int i;
            String  sOut = "";

            for (i = 0; i < sRainfall.length(); i++)
            {
                if (sRainfall.charAt(i) != '%')
                {
                    sOut += sRainfall.charAt(i);
                }
            }
            return sOut + '%';
        }

        // 天気予報発行日時の表記変換
        public String FormatPubDate(String sPubDate)
        {
            // sPubDateから日付と時刻を算出、タイトルに表示
            String  sMonth      = "";
            
            // The input is split on single spaces. Field 2 is the month abbreviation, which is
            // mapped to two digits; an unrecognised month leaves it empty. Field 1 is the day as
            // written, and field 4 gives its first five characters. For example, month "Oct", day
            // "DD" and time "HH:MM:SS" give "10/DD HH:MM". Fewer than five fields throws, and that
            // exception reaches parseXml's caller.
            String  sPubDates[] = sPubDate.split(" ");

            if (sPubDates[2].equals("Jan"))
            {
                sMonth = "01";
            }
            else if (sPubDates[2].equals("Feb"))
            {
                sMonth = "02";
            }
            else if (sPubDates[2].equals("Mar"))
            {
                sMonth = "03";
            }
            else if (sPubDates[2].equals("Apr"))
            {
                sMonth = "04";
            }
            else if (sPubDates[2].equals("May"))
            {
                sMonth = "05";
            }
            else if (sPubDates[2].equals("Jun"))
            {
                sMonth = "06";
            }
            else if (sPubDates[2].equals("Jul"))
            {
                sMonth = "07";
            }
            else if (sPubDates[2].equals("Aug"))
            {
                sMonth = "08";
            }
            else if (sPubDates[2].equals("Sep"))
            {
                sMonth = "09";
            }
            else if (sPubDates[2].equals("Oct"))
            {
                sMonth = "10";
            }
            else if (sPubDates[2].equals("Nov"))
            {
                sMonth = "11";
            }
            else if (sPubDates[2].equals("Dec"))
            {
                sMonth = "12";
            }
            // 月/日 時:分 形式
            return sMonth + '/' + sPubDates[1] + ' ' + sPubDates[4].substring(0, 5);
        }

        // ウィジットの表示内容のクリア（”－”）
        public void Clear(RemoteViews rv)
        {
            // Each loop treats every integer from the first id of a group up to its last as a view
            // id, so the ids of each group must stay consecutive, as the layout declares them.
            int i;

            // テキスト
            for (i = R.id.textDay1; i <= R.id.textDay9; i++)
            {
                // Every text slot gets the full-width dash. This covers the nine three-hour slots
                // (date, time, temperature) and the six weekly slots (date, weather, temperature,
                // rain).
                rv.setTextViewText(i, "－");
            }
            for (i = R.id.textTime1; i <= R.id.textTime9; i++)
            {
                rv.setTextViewText(i, "－");
            }
            for (i = R.id.text3dTemp1; i <= R.id.text3dTemp9; i++)
            {
                rv.setTextViewText(i, "－");
            }
            for (i = R.id.textDate1; i <= R.id.textDate6; i++)
            {
                rv.setTextViewText(i, "－");
            }
            for (i = R.id.textWeather1; i <= R.id.textWeather6; i++)
            {
                rv.setTextViewText(i, "－");
            }
            for (i = R.id.textTemp1; i <= R.id.textTemp6; i++)
            {
                rv.setTextViewText(i, "－");
            }
            for (i = R.id.textRain1; i <= R.id.textRain6; i++)
            {
                rv.setTextViewText(i, "－");
            }

            // イメージ
            for (i = R.id.image3d1; i <= R.id.image3d9; i++)
            {
                // Both image groups are reset to image00 before the edit methods set the real
                // icons.
                rv.setImageViewResource(i, R.drawable.image00);
            }
            for (i = R.id.image1; i <= R.id.image6; i++)
            {
                rv.setImageViewResource(i, R.drawable.image00);
            }
        }
    }
}
