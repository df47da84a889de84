package com.obvalix.GyApp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.media.HttpPostThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class LoadingViewTest
{
	@After
	public void stop()
	{
		Host.stop();
	}

	@Test
	public void splashStoresTheKeyAndOpensLoginForANewUser() throws Exception
	{
		Host.launch();
		assertNotNull(HttpPostThread.encrypt("member"));
		assertTrue(Host.next() instanceof LoginView);
	}
}
