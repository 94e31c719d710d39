// Starts and stops the stand-in for the stats and push servers (see StandIn) around a surefire fork's tests.
package server;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/** Starts the stand-in once per surefire fork, outside any Robolectric sandbox (before Conscrypt is installed). */
public class StandInListener extends RunListener {
	private StandIn server;

	@Override public void testRunStarted(Description d) throws Exception {
		server = new StandIn(System.getProperty("standin.keystore"), "changeit".toCharArray());
	}

	@Override public void testRunFinished(Result r) {
		if (server != null) server.close();
	}
}
