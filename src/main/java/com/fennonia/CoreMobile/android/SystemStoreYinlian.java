/*
 * Hands an order string to the UnionPay payment plugin and passes the plugin's reply back to
 * native code. start_upomp_pay packs the order bytes and a command into a Bundle, marks in Sanguo
 * that a payment is pending and launches the plugin. onActivityResult reads the reply XML from the
 * result extras, decodes it as UTF-8 and forwards it to onReturnWithResult.
 */
package com.fennonia.CoreMobile.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fennonia.sanguo.android.Sanguo;
import com.unionpay.upomp.lthj.util.PluginHelper;

public class SystemStoreYinlian {	
	static final String TAG = "SystemStoreYinlian";
	//---------------------------------------------------------------------------------------------------
    public static String CMD_PAY_PLUGIN = "cmd_pay_plugin";
	public static void start_upomp_pay(String order_string) {
		Log.d(TAG, "start_upomp_pay, order = " + order_string);
		// getBytes uses the platform default charset, while the reply in onActivityResult is
		// decoded explicitly as UTF-8.
		byte[] to_upomp = order_string.getBytes();
		
		Bundle mbundle = new Bundle();
		mbundle.putByteArray("xml", to_upomp);
		mbundle.putString("action_cmd", CMD_PAY_PLUGIN);
		
		// 测试账号测试商户，ismock 传true
		mbundle.putBoolean("test", false);
		
		Sanguo	theActivity = Sanguo.m_handler.m_Activity.get();
		Sanguo.m_waiting_yinlian = true;
		// A launch failure is only logged; the pending flag stays set and native code gets no
		// result.
		try {
			PluginHelper.LaunchPlugin(theActivity, mbundle);
		} catch (Exception e) {
			Log.d(TAG, "Exception is " + e );
		}		
	}
    //-----------------------------------------------------------------------------------------------------
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
        String Sxml = "";
        // onReturnWithResult receives an empty string when data is null or when reading or
        // decoding the XML throws.
        if (data != null){
            Bundle mBundleActivity = data.getExtras();  //通过getExtra获取支付插件回调的内容
            byte[] xml = mBundleActivity.getByteArray("xml");        
            try {
            	Sxml = new String(xml, "utf-8");
            	Log.d(TAG, "这是支付成功后，回调返回的报文，需自行解析" + Sxml );
			} catch (Exception e) {
				Log.d(TAG, "Exception is " + e );
			}        
        } else {
        	Log.d(TAG, "data is null" );
        }
        onReturnWithResult(Sxml);
        // Every result is reported as handled, whatever the request or result code.
        return true;
    }

	//-----------------------------------------------------------------------------------------------------
	public static native void onReturnWithResult(String data);
}
