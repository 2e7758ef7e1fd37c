package com.fennonia.sanguo.android;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs Sanguo on Robolectric as a launcher would start it, with the Play billing
 * stand-in where the device has its service, and prints what the running app shows.
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		Application application = RuntimeEnvironment.getApplication();
		SanguoHost.installPlayService(application);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		Sanguo sanguo = Robolectric.buildActivity(Sanguo.class, intent).setup().get();
		java.lang.System.out.println(sanguo.getTitle() + " (" + sanguo.getClassName() + ") is "
			+ (sanguo.isResumed() ? "running, resumed" : "not resumed"));
	}
}
