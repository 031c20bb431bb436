/*
 * Lets the user pick an area, refresh interval and background opacity for one widget instance,
 * then hands the choices to HomeWeather by broadcast. onCreate reads the widget id from the
 * launching intent and fills the controls from shared preferences. OnClickedOk reads the controls
 * back, broadcasts them with the POST_CONFIG action, and returns RESULT_OK with the same id.
 * Without a valid widget id the activity cancels at once.
 */
package apollo.trueway.HomeWeather;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

public class Config
	extends
		Activity
{
	public static final String PREFERENCE = "HomeWeather";
	private static final String POST_CONFIG = "apollo.trueway.HomeWeather.HomeWeather.POST_CONFIG";
	private static final String TAG = "*HomeWeather*";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		// Preset to invalid so that a launch without extras falls into the cancel branch below.
		m_nWidgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
			m_nWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		SharedPreferences sPrefs = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		m_nInterval = sPrefs.getInt("INTERVAL", DEFAULT_INTERVAL);
		m_nBackground = sPrefs.getInt("BACKGROUND", DEFAULT_BACKGROUND);
		// The area is kept per widget by suffixing the id, e.g. key "AREA7" for widget 7, with
		// spinner position 28 as the default.
		m_nArea = sPrefs.getInt("AREA" + m_nWidgetID, 28);
		if (m_nWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
		{
			Spinner spiner = (Spinner) this.findViewById(R.id.spinnerArea);
			spiner.setSelection(m_nArea);
			spiner
					.setOnItemSelectedListener(new OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long id)
						{
							m_nArea = pos;
						}

						public void onNothingSelected(AdapterView<?> parent)
						{
						}
					});
			RadioGroup rg = (RadioGroup) this.findViewById(R.id.radioGroup1);
			// Relies on consecutive radio ids, so interval 4 checks radio0 + 4, which is radio4.
			rg.check(m_nInterval + R.id.radio0);
			SeekBar sb = (SeekBar) this.findViewById(R.id.seekBar1);
			// Only the alpha is restored, because OnClickedOk always takes the colour channels
			// from DEFAULT_BACKGROUND.
			sb.setProgress(Color.alpha(m_nBackground));
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void OnClickedOk(View v)
	{
		RadioGroup rg = (RadioGroup) this.findViewById(R.id.radioGroup1);
		// Inverse of the check in onCreate: the checked id minus radio0 gives the interval index
		// 0–5.
		m_nInterval = rg.getCheckedRadioButtonId() - R.id.radio0;
		SeekBar sb = (SeekBar) this.findViewById(R.id.seekBar1);
		// Keeps black and takes the alpha from the seek bar, e.g. progress 128 gives 0x80000000.
		m_nBackground = Color.argb(sb.getProgress(), Color.red(DEFAULT_BACKGROUND),
				Color.green(DEFAULT_BACKGROUND), Color.blue(DEFAULT_BACKGROUND));
		Context context = this.getApplicationContext();
		Intent intent = new Intent(context, HomeWeather.class);
		intent.setAction(POST_CONFIG);
		Bundle bundle = new Bundle();
		bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, m_nWidgetID);
		bundle.putInt("AREA", m_nArea);
		bundle.putInt("INTERVAL", m_nInterval);
		bundle.putInt("BACKGROUND", m_nBackground);
		intent.putExtras(bundle);
		// Config only reads preferences; the chosen values leave this activity solely through this
		// broadcast.
		sendBroadcast(intent);
		Intent resultintent = new Intent();
		resultintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_nWidgetID);
		// The widget id goes back with RESULT_OK so the host keeps the widget.
		setResult(RESULT_OK, resultintent);
		finish();
	}

	public void OnClickedCancel(View v)
	{
		setResult(RESULT_CANCELED);
		finish();
	}

	private int m_nInterval;
	private int m_nArea;
	private int m_nWidgetID;
	private int m_nBackground;
	private static final int DEFAULT_INTERVAL = 4;
	private static final int DEFAULT_BACKGROUND = Color.argb(255, 0, 0, 0);
	@SuppressWarnings("unused")
	private static boolean DEBUG_MODE = false;
}
