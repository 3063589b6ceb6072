package net.zalvovan.m.sign.listener;

import net.zalvovan.m.common.Result;

/**
 * 초기화 결과를 전달 받는 리스너<br>
 * 이 클래스를 implements해서 구현한 "onInitialized" 함수가 초기화될 때 마다 호출된다.
 * <br>
 * 인터페이스이므로 사용될 클래스에 함수를 implements해야 한다.
 * <br>
 * 예제)<br>
 * public class MainActivity extends Activity implements InitializeListener {<br>
 *     // 중략...<br>
 *     <br>
 *     NMSignData.getSharedInstance().initialize(this, this);<br>
 *     <br>
 *     // 중략...<br>
 *     <br>
 *     public void onInitialized(Result result) {<br>
 *         // 중략...<!-- 실제 구현부는 MainActivity에 구현 되야한다. --><br>
 *     }<br>
 * }<br>
 */
public interface InitializeListener 
{
	/**
	 * 초기화 될 때마다 호출 되는 함수<br>
	 * (NMSignData.getSharedInstance().initialize(this, this); 구문을 호출 할 때마다 호출된다.)<br>
	 * @param result 결과값, 성공시 Result.NM_RETURN_OK, 실패시 그 외의 값
	 */
	public void onInitialized(Result result);
}
