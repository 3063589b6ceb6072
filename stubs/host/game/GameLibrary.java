package game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import com.ralnomex.theplayer.ThePlayerAndroid;

/**
 * Stand-in for the native game library (libgame.so, not run here): a Robolectric shadow of
 * ThePlayerAndroid with every native method of the game. Each call the game receives is recorded
 * (received, await) and printed, e.g. "game <- kakaoLoginResult(true)". The game's background music
 * plays from resumeBackgroundMusicJNI until PauseTherPlayerGame, which checkPlayingJNI answers.
 */
@Implements(ThePlayerAndroid.class)
public class GameLibrary extends ShadowActivity {
	private static final List<List<Object>> received = new ArrayList<>();
	private static boolean musicPlaying;

	/** The arguments of each call of that native method, oldest first. */
	public static List<List<Object>> received(String name) {
		List<List<Object>> calls = new ArrayList<>();
		synchronized (received) {
			for (List<Object> call : received) {
				if (call.get(0).equals(name)) {
					calls.add(call.subList(1, call.size()));
				}
			}
		}
		return calls;
	}

	/** Waits up to ten seconds for a call of that method after the first seen; answers its arguments. */
	public static List<Object> await(String name, int seen) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			List<List<Object>> calls = received(name);
			if (calls.size() > seen) {
				return calls.get(seen);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the game received no " + name);
	}

	/** How many calls the game has received. */
	public static int count() {
		synchronized (received) {
			return received.size();
		}
	}

	/** Forgets what the game received and stops its music (a test's fresh start). */
	public static void reset() {
		synchronized (received) {
			received.clear();
		}
		musicPlaying = false;
	}

	private static void receive(String name, Object... args) {
		List<Object> call = new ArrayList<>();
		call.add(name);
		call.addAll(Arrays.asList(args));
		synchronized (received) {
			received.add(call);
		}
		StringBuilder text = new StringBuilder("game <- ").append(name).append('(');
		for (int i = 0; i < args.length; i++) {
			text.append(i > 0 ? ", " : "").append(args[i] instanceof String ? "\"" + args[i] + "\"" : args[i]);
		}
		System.out.println(text.append(')'));
	}

	@Implementation
	public static void resumeBackgroundMusicJNI() {
		receive("resumeBackgroundMusicJNI");
		musicPlaying = true;
	}

	@Implementation
	public static boolean checkPlayingJNI() {
		receive("checkPlayingJNI");
		return musicPlaying;
	}

	/** The game plays on the live ("real") zone that the app's SDK calls name. */
	@Implementation
	public static boolean isLiveServerJNI() {
		receive("isLiveServerJNI");
		return true;
	}

	@Implementation
	public static void detectAppFalsification() {
		receive("detectAppFalsification");
	}

	@Implementation
	public static void AchievementFailMarbleLogs() {
		receive("AchievementFailMarbleLogs");
	}

	@Implementation
	public static void purchaserResultJNI(boolean flag) {
		receive("purchaserResultJNI", flag);
	}

	@Implementation
	public static void purchaseVerifyJNI(String transactionId, String verifyType, String itemId, String marketTransactionId, String receiptData) {
		receive("purchaseVerifyJNI", transactionId, verifyType, itemId, marketTransactionId, receiptData);
	}

	@Implementation
	public static void kakaoInfoErrorCode(int nErrorCode) {
		receive("kakaoInfoErrorCode", nErrorCode);
	}

	@Implementation
	public static void kakaoLoginResult(boolean success) {
		receive("kakaoLoginResult", success);
	}

	@Implementation
	public static void kakaoLogoutResult(boolean success) {
		receive("kakaoLogoutResult", success);
	}

	@Implementation
	public static void kakaoUnregisterResult(boolean success) {
		receive("kakaoUnregisterResult", success);
	}

	@Implementation
	public static void kakaoFriendsResult(boolean success) {
		receive("kakaoFriendsResult", success);
	}

	@Implementation
	public static void kakaoSendMessageResult(boolean success) {
		receive("kakaoSendMessageResult", success);
	}

	@Implementation
	public static void kakaoSendMessageErrorResult(int nErrorCode) {
		receive("kakaoSendMessageErrorResult", nErrorCode);
	}

	@Implementation
	public static void kakaoRestarted() {
		receive("kakaoRestarted");
	}

	@Implementation
	public static void MablePopUpClose(boolean closed) {
		receive("MablePopUpClose", closed);
	}

	@Implementation
	public static void Nsp2ConnectionResult(boolean success) {
		receive("Nsp2ConnectionResult", success);
	}

	@Implementation
	public static void kakaoLocalUserResult(boolean success, String user_id, String nickname,
			String profile_image, String thumbnail_image, boolean messageBlocked, String supportedDevice) {
		receive("kakaoLocalUserResult", success, user_id, nickname, profile_image, thumbnail_image, messageBlocked, supportedDevice);
	}

	@Implementation
	public static void PauseTherPlayerGame() {
		receive("PauseTherPlayerGame");
		musicPlaying = false;
	}

	@Implementation
	public static void adpopcornReward(boolean isSuccess, String itemKey, String campaignTitle,
			String campaignKey, String itemName, String rtid, String cv, int rewardQuantity) {
		receive("adpopcornReward", isSuccess, itemKey, campaignTitle, campaignKey, itemName, rtid, cv, rewardQuantity);
	}

	@Implementation
	public static void adpopcornClose() {
		receive("adpopcornClose");
	}
}
