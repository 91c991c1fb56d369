/*
 * Starts the app the way a device would. It first arranges how binding Play billing behaves, then
 * starts the package's launch activity. It then drains the main looper, so billing setup and other
 * posted work have run before the activity is returned. The start test only prints what came up.
 */
package com.ixmelix.zombieslash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app under Robolectric as Android would (see the README); not named as a test. */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	/** The host's part: the Play billing service bound (unbindable when null), then the launcher activity started. */
	static AEActivity launch(PlayBillingService billing)
	{
		final Application application = RuntimeEnvironment.getApplication();
		final Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// With null, the bind action is declared unbindable, so bindService returns false.
		// Otherwise the intent binds to the given service object as its binder.
		if (billing == null)
			shadowOf(application).declareActionUnbindable(bind.getAction());
		else
			shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);

		final Intent main = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// setup() takes the activity through create, start and resume before the looper is
		// drained.
		final AEActivity activity = Robolectric.buildActivity(AEActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start()
	{
		ShadowLog.stream = System.out;
		final AEActivity activity = Launcher.launch(new PlayBillingService());
		System.out.println(activity.getApplication() + " runs " + activity + " showing "
			+ ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}
}
