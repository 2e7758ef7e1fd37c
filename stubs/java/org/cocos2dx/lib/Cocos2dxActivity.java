/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt here). It only keeps the
 * running activity, which the project reaches through getContext().
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context s_context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_context = this;
	}

	public static Context getContext() {
		return s_context;
	}
}
