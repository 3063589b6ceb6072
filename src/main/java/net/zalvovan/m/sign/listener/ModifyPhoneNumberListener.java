package net.zalvovan.m.sign.listener;

import net.zalvovan.m.common.Result;

/**
 * Callback for a phone number change request; the only success value is Result.NM_RETURN_OK, and
 * every other Result means the change did not complete.
 */
public interface ModifyPhoneNumberListener 
{
	/**
	 * 전화번호 변경 콜백
	 * @param result 결과값, 성공시 Result.NM_RETURN_OK, 실패시 그 외의 값
	 * <br>(Result.NM_RETURN_OK외에 Result.NM_RETURN_FOR_SIGN_OUT, Result.NM_RETURN_FOR_WRONG_AUTH_KEY, Result.NM_RETURN_FOR_WRONG_INFO, Result.NM_RETURN_FOR_WRONG_MEMBERSHIP_KEY를 처리하려면, 반드시 로그인이 필요하다.)
	 * <br>(Result.NM_RETURN_FAIL은 어떤 로직으로도 해결 할 수 없는 오류이기 때문에 별도로 처리 할 수 없다. 사용자에게 문의할 것을 권한다.)
	 */
	public void onModified(Result result);
}
