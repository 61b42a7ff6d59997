/*
 * Tests the path from the SDK's WireguardApiFactory through the app-process content provider to
 * the WireguardApi registered by WireguardTransport.initialize. It also checks that failures on
 * that path reach the caller's Task as errors and never reach the app's API.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.wireguard.crypto.KeyPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class WireguardDataMainProcessContentProviderTest {

    private final RecordingWireguardApi api = new RecordingWireguardApi();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the recording API before each test, so the provider answers with it.
        WireguardTransport.initialize(api);
    }

    @Test
    public void connectReachesTheAppsApiThroughTheRegisteredProvider() throws Exception {
        api.connectConfig = RecordingWireguardApi.connectConfig();
        KeyPair keyPair = new KeyPair();

        Task<WireguardConnectConfig> task = new WireguardApiFactory(context).create()
                .connect("token", new Bundle(), keyPair);
        // The task completes off the test thread; this wait bounds the test at 5 s.
        task.waitForCompletion(5, TimeUnit.SECONDS);

        assertEquals(api.connectConfig, task.getResult());
        assertEquals("connect " + keyPair.getPublicKey().toBase64(), api.calls.get(0));
    }

    @Test
    public void missingExtraOrUnknownMethodFailsTheCallersTask() throws Exception {
        // An update before any connect carries no return params.
        Task<Void> update = new WireguardApiFactory(context).create()
                .update("token", new Bundle(), RecordingWireguardApi.connectConfig());
        Bundle extras = new Bundle();
        // Supplies the custom params, so the only thing wrong with the next two calls is the
        // method name.
        extras.putBundle(WireguardDataMainProcessContentProvider.EXTRA_CUSTOM_PARAMS, new Bundle());
        Task<?> unknown = new WireguardApiProviderDelegate(context)
                .performWireguardApiCall("wireguard/unknown", extras);
        // A direct ContentResolver call with the unknown method returns a Bundle carrying the
        // error result code instead of throwing.
        Bundle error = context.getContentResolver().call(WireguardDataMainProcessContentProvider
                .getContentProviderUri(context), "wireguard/unknown", null, extras);
        update.waitForCompletion(5, TimeUnit.SECONDS);
        unknown.waitForCompletion(5, TimeUnit.SECONDS);

        assertEquals(WireguardDataMainProcessContentProvider.RESULT_CODE_ERROR,
                error.getInt(WireguardDataMainProcessContentProvider.EXTRA_RESULT_CODE, -1));

        // Each assertion's message is the actual error, so a wrong type shows what came back.
        assertTrue(String.valueOf(update.getError()), update.getError() instanceof IllegalArgumentException);
        assertTrue(String.valueOf(unknown.getError()), unknown.getError() instanceof UnsupportedOperationException);
        // None of the three failing calls got as far as the app's API.
        assertTrue(api.calls.isEmpty());
    }
}
