/*
 * Builds a PushRequest of a chosen RequestType once the push server URL is known. It first reads
 * the cached settings map from DataManager.loadGMC2; if that map holds URL_KEY, the request is
 * built at once and the listener is called before create returns. Otherwise GMC2Controller fetches
 * the settings and the request is built from its callback. The boolean return only tells whether
 * the call was accepted; success or failure, with the built request or null, reaches the caller
 * through OnCreatePushRequestListener.
 */
package net.zalvovan.m.push;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.common.Result;
import net.zalvovan.m.gmc2.DataManager;
import net.zalvovan.m.gmc2.GMC2Controller;
import net.zalvovan.m.gmc2.OnGetGMC2Listener;
import net.zalvovan.m.gmc2.SettingConfig;
import net.zalvovan.m.push.impl.AllReadPushData_Req;
import net.zalvovan.m.push.impl.RegisterPushInfo_Req;
import net.zalvovan.m.push.impl.UpdateMobileDeviceInfo_Req;
import net.zalvovan.m.push.impl.UpdatePushInfo_Req;
import net.zalvovan.m.push.result.CreateResult;

public class PushFactory {
	/**
	 * Same as the five-argument form with a null thread pool, which is handed unchanged to the
	 * request constructor.
	 */
	public static boolean create(Context context, SettingConfig settingConfig, RequestType type, OnCreatePushRequestListener listener) {
		return create(context, settingConfig, type, null, listener);
	}
	
	/**
     * Factory to create PushRequest Object
     * 
     * @param type
     *        -  Type of PushRequest
     * @param listener
     *        -  Listener to set callback of creation result
     */	
	public static boolean create(final Context context, final SettingConfig settingConfig, final RequestType type, final ThreadPoolExecutor threadPool, final OnCreatePushRequestListener listener) {
		// Rejecting here means no settings are loaded or fetched and the listener is never called.
		if (type == null || listener == null) {
			return false;
		}
		
		// Handles settings fetched from GMC2Controller: a successful fetch that carries URL_KEY
		// yields RESPONSE_OK and a request, and anything else yields FAIL_TO_CREATE with a null
		// request.
		OnGetGMC2Listener onGetGMC2Listener = new OnGetGMC2Listener() {
			@Override
			public void onGetGMC2(Result result, Map<String, String> mapProperties) {
				if(result.isSuccess() && mapProperties.containsKey(PushConst.URL_KEY)){
					String pushUrl = mapProperties.get(PushConst.URL_KEY);
					CreateResult createResult = new CreateResult(CreateResult.RESPONSE_OK, "success");
					PushRequest pushRequest = PushFactory.createPushRequestWithUrl(pushUrl, type, threadPool);	
					listener.onCreatePushRequest(createResult, pushRequest);				
				}else{
					CreateResult createResult = new CreateResult(CreateResult.FAIL_TO_CREATE, "failure");
					listener.onCreatePushRequest(createResult, null);					
				}
			}
		};
		
		Map<String, String> gmc2Properties = DataManager.loadGMC2(context);	
		// An empty or missing cache is treated like a cache without the URL, so both fall through
		// to a fresh fetch.
		if(gmc2Properties == null || gmc2Properties.size()==0){
			GMC2Controller gmc2Controller = new GMC2Controller();
			gmc2Controller.getGMC2(context, settingConfig, onGetGMC2Listener);			
		}else{
			// Cached path: the listener runs on the calling thread before create returns, and
			// settingConfig is not used.
			if(gmc2Properties.containsKey(PushConst.URL_KEY)){
				String pushUrl = gmc2Properties.get(PushConst.URL_KEY);
				CreateResult createResult = new CreateResult(CreateResult.RESPONSE_OK, "success");
				PushRequest pushRequest = PushFactory.createPushRequestWithUrl(pushUrl, type, threadPool);	
				listener.onCreatePushRequest(createResult, pushRequest);				
			}else{
				// The cache exists but lacks URL_KEY, so the settings are fetched again and the
				// same callback builds the request.
				GMC2Controller gmc2Controller = new GMC2Controller();
				gmc2Controller.getGMC2(context, settingConfig, onGetGMC2Listener);
			}
		}
		
		// True only means the request was accepted; when a fetch was started, the listener may be
		// called after this returns.
		return true;
	}
	
	/**
	 * Maps each RequestType to its implementation, giving each the same URL and thread pool.
	 */
	private static PushRequest createPushRequestWithUrl(String url, RequestType type, ThreadPoolExecutor threadPool) {
		PushRequest instance = null;
		
		if ( type.equals(RequestType.RegistPushInfo) ) {
			instance = new RegisterPushInfo_Req(url, threadPool);
		}
		else if ( type.equals(RequestType.UpdatePushInfo) ) {
			instance = new UpdatePushInfo_Req(url, threadPool);
		}
		else if ( type.equals(RequestType.UpdateMobileDeviceInfo) ) {
			instance = new UpdateMobileDeviceInfo_Req(url, threadPool);
		}
		else if ( type.equals(RequestType.ReadAllPushData) ) {
			instance = new AllReadPushData_Req(url, threadPool);
		}
		
		// Null when type matches none of the four branches.
		return instance;
	}

}
