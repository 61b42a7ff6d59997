/*
 * Each test runs against a fresh transport built in setUp with the recording API, a pipe as the
 * tun, and listeners that push into two queues; tearDown stops it and closes both pipe ends.
 * States and errors share one queue in arrival order and are read with nextState, while traffic
 * reports go to their own queue as tx/rx pairs. Alarm timing is checked through Robolectric's
 * shadow AlarmManager, with auto-schedule on and the main looper's clock advanced by hand.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives the transport as the host does: created by its factory, started with credentials, heard
 * through the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class WireguardTransportTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingWireguardApi api = new RecordingWireguardApi();
    private final BlockingQueue<Object> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<long[]> traffic = new LinkedBlockingQueue<>();
    /**
     * tun[0] is the read end that establish hands to the transport; tests write into tun[1].
     */
    private ParcelFileDescriptor[] tun;
    /**
     * Captured when the transport asks for tun params, so tests can check what it set on them.
     */
    private VpnTunParams tunParams;
    private WireguardTransport transport;

    @Before
    public void setUp() throws Exception {
        // Lets alarms fire when idleMainLooper moves the clock past them.
        ShadowAlarmManager.setAutoSchedule(true);
        WireguardTransport.initialize(api);
        tun = ParcelFileDescriptor.createPipe();
        VpnTunFactory tunFactory = new VpnTunFactory() {
            @Override
            public VpnTunParams createVpnTunParams(VpnServiceCredentials credentials) {
                return tunParams = new VpnTunParams();
            }

            @Override
            public ParcelFileDescriptor establish(VpnTunParams params) {
                return tun[0];
            }
        };
        transport = (WireguardTransport) new WireguardTransportFactory().create(context, socket -> true,
                new VpnRouter() {
                }, new VpnRouter() {
                }, new NetworkTypeSource() {
                }, tunFactory, new TransportErrorCollector() {
                });
        transport.setListeners(new VpnStateListener() {
            @Override
            public void vpnStateChanged(VpnState vpnState) {
                states.add(vpnState);
            }

            @Override
            public void vpnError(VpnException e) {
                states.add(e);
            }
        }, (tx, rx) -> traffic.add(new long[]{tx, rx}));
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test has already stopped the transport;
        // stopDisconnectsOnceAndASecondStopDoesNothing shows that a second stop does nothing.
        transport.onStopVpn();
        tun[0].close();
        tun[1].close();
    }

    /**
     * Sets the config that the recording API will return, then starts with custom params from
     * WireguardSettings; tests read the outcome from the states queue.
     */
    private void connect(WireguardConnectConfig connectConfig) throws InterruptedException {
        api.connectConfig = connectConfig;
        Bundle customParams = WireguardTransport.buildWireguardParams(new WireguardSettings(1));
        transport.onStartVpn(new VpnServiceCredentials("token", customParams));
    }

    private Object nextState() throws InterruptedException {
        // Returns null after 5 s with no event, which then fails the caller's assertEquals.
        return states.poll(5, TimeUnit.SECONDS);
    }

    private List<String> ips(List<IpsInfo> info) {
        return info.get(0).getIps();
    }

    @Test
    public void connectSendsAFreshPublicKeyAndEstablishesTheTun() throws Exception {
        connect(RecordingWireguardApi.connectConfig());

        assertEquals(VpnState.CONNECTED, nextState());
        // The recording API logged "connect <key>"; the key is the text after that prefix.
        String publicKey = api.calls.get(0).substring("connect ".length());
        // A WireGuard public key is 32 bytes, so a 32-byte decode shows the client sent a real
        // key.
        assertEquals(32, Base64.decode(publicKey, Base64.DEFAULT).length);
        // The tun gets an MTU of 1500, the config's DNS server, one default route carrying all
        // IPv4 traffic, and the config's internal address.
        assertEquals(1500, tunParams.mtu);
        assertEquals(Collections.singletonList("1.1.1.1"), tunParams.dnsServers);
        assertEquals(Collections.singletonList("0.0.0.0/0"), tunParams.routes);
        assertEquals(Collections.singletonList("10.7.0.2/32"), tunParams.addresses);
        // The success info lists the connect address from the config.
        assertEquals(Collections.singletonList("127.0.0.1"), ips(transport.getConnectionStatus().getSuccessInfo()));
    }

    @Test
    public void badServerKeyReportsAConnectErrorAndStopsPinging() throws Exception {
        // The API answers with a server key that is not a valid key.
        connect(RecordingWireguardApi.connectConfig("not a key", 60));

        Object state = nextState();
        assertTrue(String.valueOf(state), state instanceof WireguardTransportException);
        assertEquals(WireguardTransportException.WIREGUARD_CONNECT_ERROR, ((WireguardTransportException) state).getCode());
        // No alarm is left pending, so no ping chain outlives the failed connect.
        assertNull(shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void pingsAfterTheInitialDelayThenEachIntervalUntilAnErrorDisconnects() throws Exception {
        connect(RecordingWireguardApi.connectConfig());
        assertEquals(VpnState.CONNECTED, nextState());

        // The shadow clock stands still until it is idled, so the trigger time is exactly now plus
        // 5000 ms, the config's 5 s initial delay.
        assertEquals(SystemClock.elapsedRealtime() + 5000, nextAlarm().getTriggerAtMs());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The ping completes asynchronously, so the test polls until the API has seen both the
        // connect and the ping.
        awaitCalls(2);
        assertEquals("ping session-1", api.calls.get(1));

        // Set before the next alarm fires, so the second ping throws and the transport reports a
        // broken connection.
        api.pingError = new WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, null);
        // The next alarm is set only after the first ping finishes, at now plus the 60 s interval;
        // nextAlarm waits for it.
        assertEquals(SystemClock.elapsedRealtime() + 60000, nextAlarm().getTriggerAtMs());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Object state = nextState();
        assertTrue(String.valueOf(state), state instanceof WireguardTransportException);
        assertEquals("ping session-1", api.calls.get(2));
        // After the error, the connect address moves to the fail info.
        assertEquals(Collections.singletonList("127.0.0.1"), ips(transport.getConnectionStatus().getFailInfo()));
    }

    private void awaitCalls(int count) throws InterruptedException {
        // Polls every 50 ms for up to 5 s and returns without failing; the asserts after it catch
        // a timeout.
        for (int i = 0; i < 100 && api.calls.size() < count; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * The pending ping alarm, once it is set for a time still ahead.
     */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm() throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        for (int i = 0; i < 100; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // Skips an alarm whose time is not ahead of now, so this returns only after the job
            // has armed its next ping.
            if (alarm != null && alarm.getTriggerAtMs() > SystemClock.elapsedRealtime()) {
                return alarm;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no ping alarm is pending");
    }

    @Test
    public void bytesWrittenIntoTheTunReachTheHostWithinTheSettingsInterval() throws Exception {
        connect(RecordingWireguardApi.connectConfig());
        assertEquals(VpnState.CONNECTED, nextState());
        // The first traffic report comes with tx 0, before any bytes are written.
        assertEquals(0L, traffic.poll(5, TimeUnit.SECONDS)[0]);

        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(tun[1])) {
            out.write(new byte[100]);
        }

        // The default interval is 10 s; the settings ask for 1 s.
        long[] update;
        // Reads reports until tx reaches 100; a 3 s gap with no report ends the loop with null.
        do {
            update = traffic.poll(3, TimeUnit.SECONDS);
        } while (update != null && update[0] < 100);
        assertEquals(100L, update[0]);
    }

    @Test
    public void stopDisconnectsOnceAndASecondStopDoesNothing() throws Exception {
        connect(RecordingWireguardApi.connectConfig());
        assertEquals(VpnState.CONNECTED, nextState());

        transport.onStopVpn();
        transport.onStopVpn();

        // Entry 0 is the connect, so the sublist from index 1 must hold exactly one disconnect.
        assertEquals(Collections.singletonList("disconnect session-1"), api.calls.subList(1, api.calls.size()));
        assertEquals("1.0.0", transport.getConnectionStatus().getProtocolVersion());
    }

    @Test
    public void lastConfigIsTheWgQuickTextOfTheLastConnect() throws Exception {
        connect(RecordingWireguardApi.connectConfig());
        assertEquals(VpnState.CONNECTED, nextState());

        // Operation 1 returns the wg-quick text, where the endpoint joins the connect address and
        // port as address:port.
        String lastConfig = transport.performBundleOperation(1, Bundle.EMPTY).getString("extra:last:config");
        assertTrue(lastConfig, lastConfig.contains("Endpoint = 127.0.0.1:51820"));
        assertTrue(lastConfig, lastConfig.contains("Address = 10.7.0.2/32"));
        assertTrue(transport.performBundleOperation(2, Bundle.EMPTY).isEmpty());
    }

    @Test
    public void statusParcelsAndIsCopiedWithAnAttemptId() throws Exception {
        connect(RecordingWireguardApi.connectConfig());
        assertEquals(VpnState.CONNECTED, nextState());
        ConnectionStatus status = transport.getConnectionStatus();

        Parcel parcel = Parcel.obtain();
        status.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Read back through WireguardConnectionStatus.CREATOR; an equal toString is the check that
        // the copy is complete.
        ConnectionStatus copy = WireguardConnectionStatus.CREATOR.createFromParcel(parcel);
        assertEquals(status.toString(), copy.toString());
        assertEquals("wireguard", copy.getProtocol());
        assertEquals("session-1", copy.getSessionId());
        assertEquals("stand-in", copy.getProtocolVersion());

        ConnectionAttemptId attemptId = new ConnectionAttemptId("attempt", 1L);
        // with returns a status that carries the attempt id and the same success info.
        ConnectionStatus withAttempt = status.with(attemptId);
        assertSame(attemptId, withAttempt.getConnectionAttemptId());
        assertEquals(status.getSuccessInfo(), withAttempt.getSuccessInfo());
        ConnectionStatus other = new WireguardConnectionStatus(Collections.emptyList(), Collections.emptyList(),
                "wireguard", "session-2", "1.0.0");
        // Given a status that differs (session-2, empty lists), cloneWith returns the very same
        // object.
        assertSame(withAttempt, withAttempt.cloneWith(other));
        // Given the status it came from, cloneWith makes a new object with an equal toString.
        ConnectionStatus clone = withAttempt.cloneWith(status);
        assertNotSame(withAttempt, clone);
        assertEquals(withAttempt.toString(), clone.toString());
    }
}
