package backend;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Starts the stand-in backend inside each Robolectric sandbox before the test's Application is
 * created, so that AppConstants, when it first loads, reads the server's URL from calrono.baseUrl.
 * Registered in META-INF/services; no test needs to start the server itself.
 */
public class StubServerPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        StubServer.start();
    }
}
