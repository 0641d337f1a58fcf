package com.velrelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/**
 * The app under Robolectric, with the server's stand-in running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void startStub() {
		StubServer.start();
		// the app's statics outlive a test: a loading dialog of an earlier test's activity is dropped
		VelrelorApplication.mLoadingDialog = null;
	}

	protected VelrelorApplication app() {
		return VelrelorApplication.getInstance();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds: background loads run on real threads.
	 */
	protected void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		idle();
	}
}
