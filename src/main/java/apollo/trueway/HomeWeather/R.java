package apollo.trueway.HomeWeather;

public final class R
{
	public static final class array
	{
		public static final int area = 0x7f060000;
		public static final int area_url = 0x7f060001;
	}

	public static final class attr
	{
	}

	public static final class drawable
	{
		public static final int back = 0x7f020000;
		public static final int config = 0x7f020001;
		public static final int config_button = 0x7f020002;
		public static final int config_press = 0x7f020003;
		public static final int icon = 0x7f020004;
		public static final int image00 = 0x7f020005;
		public static final int image01 = 0x7f020006;
		public static final int image02 = 0x7f020007;
		public static final int image03 = 0x7f020008;
		public static final int image04 = 0x7f020009;
		public static final int image05 = 0x7f02000a;
		public static final int image06 = 0x7f02000b;
		public static final int image07 = 0x7f02000c;
		public static final int image08 = 0x7f02000d;
		public static final int image09 = 0x7f02000e;
		public static final int image10 = 0x7f02000f;
		public static final int image11 = 0x7f020010;
		public static final int image12 = 0x7f020011;
		public static final int image13 = 0x7f020012;
		public static final int image14 = 0x7f020013;
		public static final int image15 = 0x7f020014;
		public static final int image16 = 0x7f020015;
		public static final int image17 = 0x7f020016;
		public static final int image18 = 0x7f020017;
		public static final int image19 = 0x7f020018;
		public static final int image20 = 0x7f020019;
		public static final int image21 = 0x7f02001a;
		public static final int image22 = 0x7f02001b;
		public static final int image23 = 0x7f02001c;
		public static final int image24 = 0x7f02001d;
		public static final int image25 = 0x7f02001e;
		public static final int image26 = 0x7f02001f;
		public static final int image27 = 0x7f020020;
		public static final int image28 = 0x7f020021;
		public static final int image29 = 0x7f020022;
		public static final int image30 = 0x7f020023;
		public static final int image31 = 0x7f020024;
		public static final int image32 = 0x7f020025;
		public static final int refresh = 0x7f020026;
		public static final int refresh_button = 0x7f020027;
		public static final int refresh_press = 0x7f020028;
	}

	public static final class id
	{
		public static final int buttonCancel = 0x7f07000f;
		public static final int buttonConfig = 0x7f070013;
		public static final int buttonOk = 0x7f07000e;
		public static final int buttonRefresh = 0x7f070014;
		public static final int image1 = 0x7f070046;
		public static final int image2 = 0x7f070047;
		public static final int image3 = 0x7f070048;
		public static final int image3d1 = 0x7f07002c;
		public static final int image3d2 = 0x7f07002d;
		public static final int image3d3 = 0x7f07002e;
		public static final int image3d4 = 0x7f07002f;
		public static final int image3d5 = 0x7f070030;
		public static final int image3d6 = 0x7f070031;
		public static final int image3d7 = 0x7f070032;
		public static final int image3d8 = 0x7f070033;
		public static final int image3d9 = 0x7f070034;
		public static final int image4 = 0x7f070049;
		public static final int image5 = 0x7f07004a;
		public static final int image6 = 0x7f07004b;
		public static final int linearLayout0 = 0x7f070010;
		public static final int linearLayout1 = 0x7f070000;
		public static final int linearLayout12 = 0x7f070016;
		public static final int linearLayout13 = 0x7f07003f;
		public static final int linearLayout2 = 0x7f07000d;
		public static final int linearLayout3 = 0x7f07004c;
		public static final int linearLayout4 = 0x7f070053;
		public static final int linearLayout5 = 0x7f07005a;
		public static final int linearLayout6 = 0x7f070017;
		public static final int linearLayout7 = 0x7f070021;
		public static final int linearLayout8 = 0x7f07002b;
		public static final int linearLayout9 = 0x7f070035;
		public static final int radio0 = 0x7f070005;
		public static final int radio1 = 0x7f070006;
		public static final int radio2 = 0x7f070007;
		public static final int radio3 = 0x7f070008;
		public static final int radio4 = 0x7f070009;
		public static final int radio5 = 0x7f07000a;
		public static final int radioGroup1 = 0x7f070004;
		public static final int relativeLayout1 = 0x7f070011;
		public static final int seekBar1 = 0x7f07000c;
		public static final int separater = 0x7f070015;
		public static final int spinnerArea = 0x7f070002;
		public static final int text3dTemp1 = 0x7f070036;
		public static final int text3dTemp2 = 0x7f070037;
		public static final int text3dTemp3 = 0x7f070038;
		public static final int text3dTemp4 = 0x7f070039;
		public static final int text3dTemp5 = 0x7f07003a;
		public static final int text3dTemp6 = 0x7f07003b;
		public static final int text3dTemp7 = 0x7f07003c;
		public static final int text3dTemp8 = 0x7f07003d;
		public static final int text3dTemp9 = 0x7f07003e;
		public static final int textDate1 = 0x7f070040;
		public static final int textDate2 = 0x7f070041;
		public static final int textDate3 = 0x7f070042;
		public static final int textDate4 = 0x7f070043;
		public static final int textDate5 = 0x7f070044;
		public static final int textDate6 = 0x7f070045;
		public static final int textDay1 = 0x7f070018;
		public static final int textDay2 = 0x7f070019;
		public static final int textDay3 = 0x7f07001a;
		public static final int textDay4 = 0x7f07001b;
		public static final int textDay5 = 0x7f07001c;
		public static final int textDay6 = 0x7f07001d;
		public static final int textDay7 = 0x7f07001e;
		public static final int textDay8 = 0x7f07001f;
		public static final int textDay9 = 0x7f070020;
		public static final int textRain1 = 0x7f07005b;
		public static final int textRain2 = 0x7f07005c;
		public static final int textRain3 = 0x7f07005d;
		public static final int textRain4 = 0x7f07005e;
		public static final int textRain5 = 0x7f07005f;
		public static final int textRain6 = 0x7f070060;
		public static final int textTemp1 = 0x7f070054;
		public static final int textTemp2 = 0x7f070055;
		public static final int textTemp3 = 0x7f070056;
		public static final int textTemp4 = 0x7f070057;
		public static final int textTemp5 = 0x7f070058;
		public static final int textTemp6 = 0x7f070059;
		public static final int textTime1 = 0x7f070022;
		public static final int textTime2 = 0x7f070023;
		public static final int textTime3 = 0x7f070024;
		public static final int textTime4 = 0x7f070025;
		public static final int textTime5 = 0x7f070026;
		public static final int textTime6 = 0x7f070027;
		public static final int textTime7 = 0x7f070028;
		public static final int textTime8 = 0x7f070029;
		public static final int textTime9 = 0x7f07002a;
		public static final int textTitle = 0x7f070012;
		public static final int textView1 = 0x7f070001;
		public static final int textView2 = 0x7f070003;
		public static final int textView3 = 0x7f07000b;
		public static final int textWeather1 = 0x7f07004d;
		public static final int textWeather2 = 0x7f07004e;
		public static final int textWeather3 = 0x7f07004f;
		public static final int textWeather4 = 0x7f070050;
		public static final int textWeather5 = 0x7f070051;
		public static final int textWeather6 = 0x7f070052;
	}

	public static final class layout
	{
		public static final int config = 0x7f030000;
		public static final int main = 0x7f030001;
	}

	public static final class string
	{
		public static final int app_name = 0x7f050001;
		public static final int hello = 0x7f050000;
	}

	public static final class xml
	{
		public static final int widgetinfo = 0x7f040000;
	}
}
