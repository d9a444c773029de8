/*
 * Handles WeChat SDK callbacks for a login authorization. onCreate builds the shared API object in
 * config.wx_api and passes the launching intent to it, and the SDK then calls onResp or onReq on
 * this activity. On success, the auth code and the stored token go to config.wxApiUrl. A non-empty
 * returned token is saved and then used to bind the device model and brand through config.app_api.
 * A cancel shows a toast and closes the activity; other error codes are only logged.
 */
package cn.velvofen.fanxianyi.wxapi;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import cn.velvofen.common.HttpUnit;
import cn.velvofen.common.Sharedpreferences;
import cn.velvofen.common.config;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
         
		// Overwrites the static config.wx_api each time the activity is created, so other code
		// reading it sees this instance.
		config.wx_api = WXAPIFactory.createWXAPI(this, config.APP_ID, false);
		
		config.wx_api.handleIntent(this.getIntent(), this);
	 
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (resp instanceof SendAuth.Resp) {
				SendAuth.Resp respWithCode = (SendAuth.Resp) resp;
				
				String code = respWithCode.code;
				 
				
				Sharedpreferences preferences=new Sharedpreferences(this);
				String token = preferences.getData("token");
				String url=config.wxApiUrl+"?code="+code+"&token="+token;
				// The request runs synchronously inside the callback. The body must be JSON with a
				// status field, or the outer catch logs the error.
				String data=HttpUnit.HttpGet(url);
				try {
					   JSONObject obj = new JSONObject(data);
					   if(obj.getString("status").equals("success"))
					   {
						   // getString throws JSONException when the token key is absent, which
						   // falls through to the outer catch.
						   if(!obj.getString("token").equals(""))
						   {
							   Sharedpreferences pf = new Sharedpreferences(this);					           
						           String _token = obj.getString("token");
						           try {
						        	   _token = new String(_token.getBytes(),"UTF-8");
						        	   // The token is saved URL-encoded so it can go straight into
						        	   // later query strings; for example "a+b" is stored as
						        	   // "a%2Bb".
						        	   _token = URLEncoder.encode(_token,"UTF-8");
						        	  }catch(Exception e) {}
						           
						           pf.saveData("token", _token);
						           token=_token;
							       //绑定设备信息
						           String _model = android.os.Build.MODEL;  
							       String _brand = android.os.Build.BRAND;
							       String deviceToken = pf.getData("deviceIMEI");
							       String _url =config.app_api+"?action=bind_device&token="+token+"&deviceToken="+deviceToken+"&platform=2&model="+Uri.encode(_model)+"&brand="+Uri.encode(_brand);
								   String _data=HttpUnit.HttpGet(_url);
								   System.out.println(_data);
								   try {
									   JSONObject _obj = new JSONObject(_data);
									   		if(_obj.getString("status").equals("success"))
									   		{
									   			// Set only on bind success; a failed bind leaves the
									   			// flag unchanged, but the activity still finishes.
									   			pf.saveData("isBandDevice","yes" );
									   			System.out.println("isBandDevice:yes");
									   		}
								   }catch (JSONException e) {
									   System.out.println("error");
									   e.printStackTrace();
								   }
								   this.finish();

						   }
					   }else if(obj.getString("status").equals("fail")){
						   // Any status other than success or fail shows nothing.
						   Toast.makeText(this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
					   }
						   
					
				  } catch (JSONException e) {
					  System.out.println("error");
					  e.printStackTrace();
				  }				
			}
			this.finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.i("WXTest", "onResp ERR_USER_CANCEL ");
			Toast.makeText(this, "您已取消授权", Toast.LENGTH_SHORT).show();
			this.finish();
			break;
		// Only logged; unlike a cancel, this branch does not call finish.
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.i("WXTest", "onResp ERR_AUTH_DENIED");
			break;
		default:
			Log.i("WXTest", "onResp default errCode " + resp.errCode);
			break;
		}
		
	}

	@Override
	public void onReq(BaseReq req) {
		 
	}

	 

}
