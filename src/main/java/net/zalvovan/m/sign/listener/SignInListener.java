package net.zalvovan.m.sign.listener;

import net.zalvovan.m.common.Result;

/**
 * Callback for a sign-in attempt. Result.NM_RETURN_OK is success; other values, such as wrong ID
 * or password, require the user to supply credentials again before initializing.
 */
public interface SignInListener 
{
	/**
	 * 로그인 콜백
	 * @param result 결과값<br>
	 * 성공시 Result.NM_RETURN_OK
	 * <br>실패시 그 외의 값 (Result.NM_RETURN_OK외에 Result.NM_RETURN_FOR_SIGN_OUT, Result.NM_RETURN_FOR_WRONG_INFO, SIGN_IN_ID 필드는 존재하지 않는 아이디를, SIGN_IN_PW 필드는 잘못된 비밀번호를 의미함. 를 처리하려면, 반드시 로그인이 필요하다.)<br>
	 * 예제) 아직 NMSignData에 아무 정보도 설정하지 않았으면 아래와 같이 로그인을 요청할 수 있도록 해야한다.<br>
	 * 1. 아이디와 비밀번호를 입력 받는다.<br>
	 * 2. NMSignData에 아이디와 비밀번호를 설정한다.<br>
	 * String ID = IptView_UserID.getText().toString();<br>
	 * String PW = IptView_UserPW.getText().toString();<br>
	 *      	NMSignData.getInstance().addInitData(SIGN_IN_ID, ID);<br>
	 * NMSignData.getInstance().addInitData(SIGN_IN_PW, PW);
	 * 3. 초기화와 로그인을 요청한다.<br>
	 * NMSignData.getInstance().initialize(this, this);<br>
	 <br>(Result.NM_RETURN_FAIL은 어떤 로직으로도 해결 할 수 없는 오류이기 때문에 별도로 처리 할 수 없다. 사용자에게 문의할 것을 권한다.)
	 */
	public void onSignIn(Result result);
}
