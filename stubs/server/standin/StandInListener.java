/*
 * Stand-in starter: a JUnit RunListener that surefire adds (its "listener" property) so the
 * stand-in server for the app's outside addresses (StandInServer) is up, with its keystore made
 * and its TLS built, before the first test and before Robolectric installs Conscrypt. Once per JVM.
 */
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer.startOnce();
    }

    /** In case a runner skips testRunStarted; does nothing once the server is up. */
    @Override
    public void testStarted(Description description) throws Exception {
        StandInServer.startOnce();
    }
}
