/*
 * Stand-in for UnionPay's payment plugin (a billing service, not rebuilt here). Its pay screen
 * takes the order as extras and pays nothing: it answers RESULT_CANCELED without data.
 */
package com.unionpay.upomp.lthj.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PluginHelper {
	static final int REQUEST_CODE_PAY = 1;

	public static void LaunchPlugin(Activity activity, Bundle bundle) {
		Intent intent = new Intent(activity, PayScreen.class);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, REQUEST_CODE_PAY);
	}

	public static class PayScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
