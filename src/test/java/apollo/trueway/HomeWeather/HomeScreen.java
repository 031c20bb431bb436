/*
 * Plays the widget host under Robolectric, step by step. place() creates a widget instance, then
 * open() and ok() run Config for it. runServices() runs each queued UpdateService start and waits
 * until that service stops itself, and view() returns what the host would draw. The text, icon,
 * slot, row and background readers turn that view into strings and numbers. The start test chains
 * these in that order and prints the result, and RulesTest and WidgetTest reuse the same static
 * helpers. Host makes provider-wide updates reach the per-widget views that view() reads.
 */
package apollo.trueway.HomeWeather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: does a home screen's part and no more. It places a HomeWeather widget, starts Config
 * for it, picks the area given by -Darea (else keeps the default), presses OK, lets POST_CONFIG
 * reach HomeWeather, runs the UpdateService that it started and prints what the widget shows.
 * Run with the feed stand-in serving (see README): mvn -q test -Dtest=HomeScreen -Darea=12
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = HomeScreen.Host.class)
public class HomeScreen
{
    /**
     * Robolectric's widget manager drops an update addressed to a provider; a home screen shows it
     * on every instance of that provider.
     */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager
    {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views)
        {
            // Passing on the ids of every placed instance of the provider sends the same
            // RemoteViews to each of them, so each view() sees the update.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void start()
    {
        int nWidgetID = place();
        String sArea = System.getProperty("area");
        // Without -Darea the value is -1, which makes ok() leave Config's own pick; a value that
        // isn't a number fails in parseInt.
        Config config = ok(open(nWidgetID), sArea == null ? -1 : Integer.parseInt(sArea));
        System.out.println("Config result: " + (shadowOf(config).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));
        // The starts that HomeWeather asked for during OK only sit queued in the shadow
        // application, so the widget holds the fetched forecast only after this has run.
        runServices();
        View widget = view(nWidgetID);
        System.out.println(text(widget, R.id.textTitle));
        // There are nine 3-hour slots and six weekly rows, the same ranges that slot() and row()
        // add i to; '|' is replaced so that the printed lines read as columns.
        for (int i = 0; i < 9; i++)
        {
            System.out.println(slot(widget, i).replace('|', ' '));
        }
        for (int i = 0; i < 6; i++)
        {
            System.out.println(row(widget, i).replace('|', ' '));
        }
        // %08X prints ARGB with alpha first, so opaque black prints as FF000000.
        System.out.printf("body #%08X%n", background(widget));
    }

    /** Places a widget on the home screen and returns its id. */
    static int place()
    {
        // The shadow inflates R.layout.main for the new id and keeps that view, which view()
        // returns later.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget(HomeWeather.class, R.layout.main);
    }

    /** Starts Config for the widget as the host does. */
    static Config open(int nWidgetID)
    {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), Config.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, nWidgetID);
        // setup() takes the activity through its launch lifecycle, so its views exist before
        // findViewById is called on them.
        return Robolectric.buildActivity(Config.class, intent).setup().get();
    }

    /** Picks the area in Config unless it is -1, then presses OK. */
    static Config ok(Config config, int nArea)
    {
        if (nArea >= 0)
        {
            ((Spinner) config.findViewById(R.id.spinnerArea)).setSelection(nArea);
            // Work posted by the selection runs here, before OK is pressed, so Config reads the
            // new area.
            shadowOf(Looper.getMainLooper()).idle();
        }
        config.findViewById(R.id.buttonOk).performClick();
        // Anything sent or posted during the click, such as broadcasts, is only handled once the
        // main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    /** Runs each UpdateService start that HomeWeather asked for, as the system would. */
    static void runServices()
    {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each call takes one intent off the queue, so this also runs starts that were queued
        // while an earlier service ran; null means the queue is empty.
        while ((intent = shadowOf(application).getNextStartedService()) != null)
        {
            // Waiting before the next start keeps the fetches one after another, in the order they
            // were asked for.
            awaitStop(startService(intent));
        }
    }

    static HomeWeather.UpdateService startService(Intent intent)
    {
        // startCommand gets flags 0 and start id 1; the fetch may still be running when this
        // returns, so callers follow it with awaitStop.
        return Robolectric.buildService(HomeWeather.UpdateService.class, intent).create().startCommand(0, 1).get();
    }

    /** Waits up to 10 s for the service to stop itself, as it does once it has drawn the widgets. */
    static void awaitStop(HomeWeather.UpdateService service)
    {
        // 1000 rounds of 10 ms come to about 10 s; on timeout this returns quietly and leaves the
        // failure to the asserts that follow.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++)
        {
            LockSupport.parkNanos(10_000_000);
        }
    }

    /** What the host shows for the widget. */
    static View view(int nWidgetID)
    {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(nWidgetID);
    }

    static String text(View widget, int nID)
    {
        return ((TextView) widget.findViewById(nID)).getText().toString();
    }

    /** The drawable resource an ImageView shows, as its name. */
    static String icon(View widget, int nID)
    {
        Drawable drawable = ((ImageView) widget.findViewById(nID)).getDrawable();
        // getCreatedFromResId gives the id the drawable was loaded from, and its entry name is the
        // bare name such as image01; an empty ImageView gives "".
        return drawable == null ? "" : widget.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    /** A 3-hour slot as date|time|icon|temperature. */
    static String slot(View widget, int i)
    {
        // Adding i to the first id assumes that each series of ids is consecutive in R.
        return text(widget, R.id.textDay1 + i) + "|" + text(widget, R.id.textTime1 + i) + "|"
                + icon(widget, R.id.image3d1 + i) + "|" + text(widget, R.id.text3dTemp1 + i);
    }

    /** A weekly row as date|icon|weather|temperature|rain. */
    static String row(View widget, int i)
    {
        return text(widget, R.id.textDate1 + i) + "|" + icon(widget, R.id.image1 + i) + "|"
                + text(widget, R.id.textWeather1 + i) + "|" + text(widget, R.id.textTemp1 + i) + "|"
                + text(widget, R.id.textRain1 + i);
    }

    static int background(View widget)
    {
        // Fails with a ClassCastException unless the background is a plain ColorDrawable; the int
        // is ARGB.
        return ((ColorDrawable) widget.findViewById(R.id.linearLayout0).getBackground()).getColor();
    }
}
