package com.weltaria.common;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test runs with a fresh HostApp: the library initialised, the stand-in as its server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UserApp.class)
public abstract class HostAppTestBase {

	protected HostApp host;

	@Before
	public void setUp() throws Exception {
		// A fresh HostApp for each test, closed after it, keeps the agent's static state from
		// passing between tests.
		host = new HostApp();
	}

	@After
	public void tearDown() throws Exception {
		host.close();
	}
}
