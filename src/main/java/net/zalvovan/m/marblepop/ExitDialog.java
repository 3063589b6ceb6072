/*
 * Shows the exit dialog in the portrait or landscape layout. Closing it cancels the dialog, and
 * the exit button dismisses it and passes the click to the game's close listener. When the exit
 * data names a game with an image, the image fills the game button, both game buttons open the
 * game's link, and the showing and each click are logged with the game's seq. The exit JSON is
 * parsed once in the constructor and read in onCreate.
 */
package net.zalvovan.m.marblepop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

// 종료 팝업
class ExitDialog extends Dialog {
	
	private Activity activity;
	private View.OnClickListener closeGameListener;
	private MarblePop.ExitType exitType;
	
	// exitView.game: imgUrl, linkUrl, seq. null before create has the exit data.
	private JSONObject game;
	
	public ExitDialog(Activity activity, int id, View.OnClickListener closeGameListener, int themeResId,
			String exitViewData, String gameUrl, MarblePop.ExitType exitType) {
		super(activity, themeResId);
		this.activity = activity;
		this.closeGameListener = closeGameListener;
		this.exitType = exitType;
		
		if (exitViewData != null) {
			try {
				// A missing "game" key leaves game null, and malformed JSON is caught and leaves
				// it null too; either way onCreate takes the path without a game.
				game = new JSONObject(exitViewData).optJSONObject("game");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public MarblePop.ExitType getExitType() {
		return exitType;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = activity.getApplicationContext();
		
		// Layouts and ids are looked up by name in the host app's resources, so both exit layouts
		// and the button ids must exist there.
		setContentView(Utils.getResourceId(context, "layout",
				exitType == MarblePop.ExitType.PORTRAIT ? "marblepop_exitview_portrait" : "marblepop_exitview_landscape"));
		
		findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_closebutton")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// cancel also fires any cancel listener set on the dialog, which the exit button's
				// plain dismiss does not.
				cancel();
			}
		});
		findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_exitbutton")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				closeGameListener.onClick(v);
			}
		});
		
		// Without a game the layout's default image stays and the game buttons do nothing.
		if (game == null || TextUtils.isEmpty(game.optString("imgUrl"))) {
			return;
		}
		
		final ImageView gameButton = (ImageView) findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_gamebutton"));
		// The image preloaded by create is read from storage; otherwise it is downloaded and the
		// listener is called off the UI thread.
		Network.getBitmap(context, game.optString("imgUrl"), new GetBitmapListener() {
			// Status 0 carries the bitmap; on -1 the layout's default image stays.
			public void onGetGMC2(int status, final Bitmap bitmap) {
				if (status == 0) {
					// The image is set on the UI thread because the listener may run off it.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							gameButton.setImageBitmap(bitmap);
						}
					});
				}
			}
		});
		
		View.OnClickListener gameListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The click is logged before the link opens, so it is counted even when
				// startActivity throws.
				ZalvovanLog.clickExitView(activity, game.optInt("seq"));
				try {
					// Failures such as no app being able to open the link are only printed.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(game.optString("linkUrl"))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		gameButton.setOnClickListener(gameListener);
		findViewById(Utils.getResourceId(context, "id", "marblepop_exitview_moregamebutton")).setOnClickListener(gameListener);
		
		// The impression is logged only on this path, so only when a game image is used.
		ZalvovanLog.showExitView(activity, game.optInt("seq"));
	}
}
