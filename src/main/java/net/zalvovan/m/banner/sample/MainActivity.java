/*
 * Sample screen that fills a spinner with market choices and, on a button press, asks Banner to
 * create a top-portrait banner inside the activity's layout for the chosen market. When creation
 * reports success, the listener selects the white default images and shows the banner.
 */
package net.zalvovan.m.banner.sample;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.ralnomex.theplayer.R;

import net.zalvovan.m.banner.Banner;
import net.zalvovan.m.banner.BannerCreateListener;
import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.SettingConfig;

public class MainActivity extends Activity {
	
	private Spinner spinner;
	private BannerCreateListener bannerCreateListener;
	private Banner.MarketValuesType marketType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		spinner = (Spinner) findViewById(R.id.activity_main_spinner);
		ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.market, android.R.layout.simple_spinner_item);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		// Runs once Banner.create reports back; a failed result is ignored and no banner is shown.
		bannerCreateListener = new BannerCreateListener() {
			
			@Override
			public void onCreate(Result result) {
				if (result.isSuccess()) {
					Log.d("test", "bannerCreateListener.isSuccess");
					Banner.setBannerDefaultImage(Banner.BannerDefaultImage.WHITE);
					Banner.showBanner();
				}
			}
		};
		
		final Button showBanner = (Button)findViewById(R.id.activity_main_button);
		showBanner.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_main_layout);
				//GMC2 설정을 위한 객체생성
				SettingConfig setting = new SettingConfig("banner", "ko_kr", "Android_v1.2.1", "real");
				Banner.create(MainActivity.this, Banner.BannerLocation.TOP_PORTRAIT, relativeLayout, "chachacha", "0", null, setting, bannerCreateListener, getMarketType(spinner));
			}
		});
	}
	
	/**
	 * Positions 0 to 4 map to the five markets in that order; any other position, such as -1 when
	 * nothing is selected, falls to default and returns the previous choice, or null if none has
	 * been made yet.
	 */
	public Banner.MarketValuesType getMarketType(Spinner spinner) {
		int spinnerPosion = spinner.getSelectedItemPosition();
		switch (spinnerPosion) {
		case 0:
			marketType = Banner.MarketValuesType.MVT_GOOGLE;
			break;
		case 1:
			marketType = Banner.MarketValuesType.MVT_TSTORE;
			break;
		case 2:
			marketType = Banner.MarketValuesType.MVT_OLLEH;
			break;
		case 3:
			marketType = Banner.MarketValuesType.MVT_NSTORE;
			break;
		case 4:
			marketType = Banner.MarketValuesType.MVT_UPLUS;
			break;
		default:
			break;
		}
		return marketType;
	}
}
