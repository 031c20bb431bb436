/*
 * Pins the rules that the widget relies on: the next update time for each interval code, the
 * layout of a feed published at 17:00, and what a failed fetch does to the background and to
 * UPDATE-FAILED. The feeds come from FeedServer, which is started once for the class. Each test
 * places its own widgets and runs the queued services before it reads the view.
 */
package apollo.trueway.HomeWeather;

import static apollo.trueway.HomeWeather.HomeScreen.background;
import static apollo.trueway.HomeWeather.HomeScreen.ok;
import static apollo.trueway.HomeWeather.HomeScreen.open;
import static apollo.trueway.HomeWeather.HomeScreen.place;
import static apollo.trueway.HomeWeather.HomeScreen.row;
import static apollo.trueway.HomeWeather.HomeScreen.runServices;
import static apollo.trueway.HomeWeather.HomeScreen.slot;
import static apollo.trueway.HomeWeather.HomeScreen.text;
import static apollo.trueway.HomeWeather.HomeScreen.view;
import static apollo.trueway.HomeWeather.WidgetTest.NARA;
import static apollo.trueway.HomeWeather.WidgetTest.NO_FEED;
import static apollo.trueway.HomeWeather.WidgetTest.TOKYO;
import static apollo.trueway.HomeWeather.WidgetTest.configured;
import static apollo.trueway.HomeWeather.WidgetTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the widget's work rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
    /**
     * Milliseconds in one hour, the step for interval codes 0 to 3.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /** 北海道, whose feed gives its publish date in another layout. */
    private static final int OTHER_DATE = 0;

    @BeforeClass
    public static void serveFeeds() throws Exception
    {
        // start() does nothing when the server is already up, so WidgetTest starting it too does
        // no harm.
        FeedServer.start();
    }

    /** Code 4 keeps the milliseconds of the moment it is computed, so the times are compared to the second. */
    @Test
    public void nextUpdateTime()
    {
        long nNow = at(2026, Calendar.DECEMBER, 15, 17, 30);
        // Codes 0 to 3 add 1, 3, 6 and 12 hours to exactly the given moment, so these need no
        // tolerance.
        assertEquals(nNow + HOUR, HomeWeather.NextUpdateTime(nNow, 0));
        assertEquals(nNow + 3 * HOUR, HomeWeather.NextUpdateTime(nNow, 1));
        assertEquals(nNow + 6 * HOUR, HomeWeather.NextUpdateTime(nNow, 2));
        assertEquals(nNow + 12 * HOUR, HomeWeather.NextUpdateTime(nNow, 3));
        // Code 4 moves to the next fixed hour: 17:30 gives 18:00, 5:59 gives 6:00, and exactly
        // 6:00 gives 12:00, so a time on the mark moves on to the next mark.
        assertEquals(at(2026, Calendar.DECEMBER, 15, 18, 0), HomeWeather.NextUpdateTime(nNow, 4), 999.0);
        assertEquals(at(2026, Calendar.DECEMBER, 15, 6, 0), HomeWeather.NextUpdateTime(at(2026, Calendar.DECEMBER, 15, 5, 59), 4), 999.0);
        assertEquals(at(2026, Calendar.DECEMBER, 15, 12, 0), HomeWeather.NextUpdateTime(at(2026, Calendar.DECEMBER, 15, 6, 0), 4), 999.0);
        // A day's end rolls to the next morning, across the month and the year.
        assertEquals(at(2027, Calendar.JANUARY, 1, 6, 0), HomeWeather.NextUpdateTime(at(2026, Calendar.DECEMBER, 31, 23, 10), 4), 999.0);
        // Any code past 4 yields 0.
        assertEquals(0, HomeWeather.NextUpdateTime(nNow, 5));
    }

    @Test
    public void publishedAt17()
    {
        // configured() only queues the service start, and runServices() performs it.
        int nWidgetID = configured(TOKYO);
        runServices();
        View widget = view(nWidgetID);
        assertEquals("東京都\u300012/15 17:00", text(widget, R.id.textTitle));
        // The weekly rows start one line later: the 15th is passed over.
        assertEquals("16日(水)|image20|雨のち曇|9/4℃|70/30%", row(widget, 0));
        // Row 5 is the last of the six weekly rows.
        assertEquals("21日(月)|image01|晴|10/2℃|10/10%", row(widget, 5));
        // A name that WeatheImage doesn't know gets its own icon.
        assertEquals(" |18時|image32|7℃", slot(widget, 8));
    }

    @Test
    public void failedFetch()
    {
        int nWidgetID = place();
        Config config = open(nWidgetID);
        ((SeekBar) config.findViewById(R.id.seekBar1)).setProgress(128);
        ok(config, NO_FEED);
        runServices();
        // The seek bar value becomes the alpha, so a failed fetch gives argb(128, 80, 0, 0), which
        // is 0x80500000.
        assertEquals(Color.argb(128, 80, 0, 0), background(view(nWidgetID)));
        assertTrue(prefs().getBoolean("UPDATE-FAILED", false));

        // The seek bar is not touched this time, yet the next assert expects alpha 128, so Config
        // reopens with the saved alpha.
        ok(open(nWidgetID), NARA);
        runServices();
        assertEquals(Color.argb(128, 0, 0, 0), background(view(nWidgetID)));
        // With a default of true, this passes only if the flag was actually written back as false.
        assertFalse(prefs().getBoolean("UPDATE-FAILED", true));

        // A publish date in another layout fails too, and nothing of the feed read before is shown.
        ok(open(nWidgetID), OTHER_DATE);
        runServices();
        // The tint follows the latest fetch only, so it turns red again right after a successful
        // one.
        assertEquals(Color.argb(128, 80, 0, 0), background(view(nWidgetID)));
        assertEquals("－|－|image00|－", slot(view(nWidgetID), 0));
        assertTrue(prefs().getBoolean("UPDATE-FAILED", false));
    }

    private static long at(int nYear, int nMonth, int nDay, int nHour, int nMinute)
    {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the result is exact to the minute
        // in the default time zone; months are Calendar's 0-based constants.
        calendar.clear();
        calendar.set(nYear, nMonth, nDay, nHour, nMinute, 0);
        return calendar.getTimeInMillis();
    }
}
