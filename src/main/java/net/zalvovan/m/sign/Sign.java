package net.zalvovan.m.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.sign.listener.InitializeListener;
import net.zalvovan.m.sign.listener.ModifyPasswordListener;
import net.zalvovan.m.sign.listener.ModifyPhoneNumberListener;
import net.zalvovan.m.sign.listener.SignInListener;
import net.zalvovan.m.sign.listener.SignOutListener;
import net.zalvovan.m.sign.model.ChannelData;

import org.json.JSONObject;

/**
 * Entry point for sign-in flows; initialize is declared before the screen and data calls, and the
 * getters return data for the user who signed in or signed up.
 */
public interface Sign {

	/**
	 * SignView 초기화
	 *
	 * @param context from activity.
	 * @param clientId 게임 Client Id
	 * @param listener SignView 초기화 완료 Listener
	 */
	void initialize(Context context, SettingConfig settingConfig, String clientId, InitializeListener listener);

	/**
	 * SignView
	 * @param context from activity.
	 * @return 로그인 성공시 true 실패시 false
	 */
	boolean isSigned(Context context);

	/**
	 * 로그인 화면 띄우기
	 * @param activity from activity.
	 * @param listener 로그인 성공 여부 Callback
	 */
	void signIn(Activity activity, SignInListener listener);

	/**
	 * 회원가입 화면 띄우기
	 * @param activity from activity.
	 */
	void signUp(Activity activity);

	/**
	 * 로그아웃
	 * @param context from activity
	 * @param listener 로그아웃 성공 여부 Callback
	 */
	void signOut(Context context, SignOutListener listener);

	/**
	 * 비밀번호 변경화면 띄우기
	 * @param activity from activity
	 * @param listener 비밀번호 변경 성공 여부 Callback
	 */
	void modifyPassword(Activity activity, ModifyPasswordListener listener);

	/**
	 * 전화번호 변경 화면 띄우기
	 * @param activity from activity
	 * @param listener 전화번호 변경 성공 여부 Callback
	 */
	void modifyPhoneNumber(Activity activity, ModifyPhoneNumberListener listener);

	/**
	 * 정책 화면 띄우기
	 * @param activity from activity
	 */
	void showPolicy(Activity activity);

	/**
	 * 약관 화면 띄우기
	 * @param activity from activity
	 */
	void showStipulation(Activity activity);

	/**
	 * 로그인/회원가입 한 유저의 ChannelData
	 * @return ChannelData
	 */
	ChannelData getChannelData();

	/**
	 * 로그인/회원가입 한 유저의 JSON Data
	 * @return JSONObject
	 */
	JSONObject getServerData();

	/**
	 * 로그인/회원가입 한 유저의 쿠키 Data
	 * @return List<String>
	 */
	List<String> getCookies();

	/**
	 * 국가 코드 getter
	 */
	String getCn();

	/**
	 * Releases what the implementation holds for this context.
	 */
	void destroy(Context context);

	/**
	 * Takes the result of screens started from an activity, so the host activity must forward its
	 * own onActivityResult here.
	 */
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
