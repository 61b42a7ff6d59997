/*
 * A single Robolectric test that wires an in-test WireguardApi and tun factory into a transport
 * built by WireguardTransportFactory. It starts the transport, writes bytes into the tun pipe and
 * advances the clock to the first ping, then prints the status and last config and stops. Two
 * latches let it wait for the first state change and the first ping instead of guessing times.
 * Each wait gives up after 10 s without failing the test.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.wireguard.crypto.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app and the SDK host around the transport and prints each step. Run it with
 * {@code mvn -q test -Dtest=WireguardExample}; the server values come from the system properties
 * wg.address, wg.port, wg.key, wg.internal and wg.dns (comma separated), each with a default on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WireguardExample {

    private static void print(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Lets alarms run when the shadow clock reaches them, which the idleMainLooper call
        // further down relies on for the first ping.
        ShadowAlarmManager.setAutoSchedule(true);
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch pinged = new CountDownLatch(1);

        print("app: WireguardTransport.initialize with the app's API");
        WireguardTransport.initialize(new WireguardApi() {
            @NonNull
            @Override
            public WireguardConnectConfig connect(@NonNull String token, @NonNull Bundle extras,
                                                  @NonNull String publicKey) {
                print("app: connect, client public key " + publicKey);
                // Reads the keys that the host puts into customParams below, so the
                // system-property server values reach the config; only the session id is new on
                // each run.
                return WireguardConnectConfig.newBuilder()
                        .sessionId(UUID.randomUUID().toString())
                        .serverPublicKey(extras.getString("server_public_key"))
                        .connectAddress(extras.getString("server_address"))
                        .connectPort(extras.getInt("server_port"))
                        .internalIp(extras.getString("internal_ip"))
                        .dnsServers(extras.getStringArrayList("dns"))
                        .keepAliveIntervalSeconds(25)
                        .pingInitialDelaySeconds(5)
                        .pingIntervalSeconds(60)
                        .build();
            }

            @Override
            public void disconnect(@NonNull String token, @NonNull Bundle extras, @NonNull Bundle callOptions,
                                   @NonNull String reason, @NonNull String sessionId) {
                print("app: disconnect session " + sessionId);
            }

            @Override
            public void pingConnectionStatus(@NonNull String token, @NonNull Bundle extras,
                                             @NonNull Bundle callOptions, @NonNull String reason,
                                             @NonNull String sessionId) {
                print("app: ping session " + sessionId);
                pinged.countDown();
            }
        });

        // A pipe: the transport gets the read end tun[0] as its tun, and the test writes packets
        // into tun[1].
        ParcelFileDescriptor[] tun = ParcelFileDescriptor.createPipe();
        VpnTunFactory tunFactory = new VpnTunFactory() {
            @NonNull
            @Override
            public VpnTunParams createVpnTunParams(@NonNull VpnServiceCredentials credentials) {
                // An empty params object; whatever the transport sets on it shows up in the
                // establish print.
                return new VpnTunParams();
            }

            @Override
            public ParcelFileDescriptor establish(@NonNull VpnTunParams params) {
                print("host: establish tun " + params);
                return tun[0];
            }
        };
        print("host: new WireguardTransportFactory().create(...)");
        VpnTransport transport = new WireguardTransportFactory().create(context,
                socket -> {
                    print("host: protect socket " + socket);
                    return true;
                },
                new VpnRouter() {
                }, new VpnRouter() {
                }, new NetworkTypeSource() {
                }, tunFactory, new TransportErrorCollector() {
                });
        // Any state change opens the connected latch, whether or not it is CONNECTED; errors are
        // only printed.
        transport.setListeners(new VpnStateListener() {
            @Override
            public void vpnStateChanged(@NonNull VpnState vpnState) {
                print("host: " + vpnState);
                connected.countDown();
            }

            @Override
            public void vpnError(@NonNull VpnException e) {
                print("host: disconnected, " + e.getMessage());
            }
        }, (tx, rx) -> print("host: traffic tx=" + tx + " rx=" + rx));

        // Base params come from WireguardSettings; the server keys that the in-test connect reads
        // are added to the same bundle.
        Bundle customParams = WireguardTransport.buildWireguardParams(new WireguardSettings(1));
        customParams.putString("server_public_key",
                System.getProperty("wg.key", new KeyPair().getPublicKey().toBase64()));
        customParams.putString("server_address", System.getProperty("wg.address", "127.0.0.1"));
        customParams.putInt("server_port", Integer.parseInt(System.getProperty("wg.port", "51820")));
        customParams.putString("internal_ip", System.getProperty("wg.internal", "10.7.0.2/32"));
        // wg.dns is split on commas into the list that the in-test connect reads with
        // getStringArrayList.
        customParams.putStringArrayList("dns",
                new ArrayList<>(Arrays.asList(System.getProperty("wg.dns", "127.0.0.1").split(","))));
        print("host: onStartVpn");
        transport.onStartVpn(new VpnServiceCredentials("example-token", customParams));
        // Waits for the first state change and gives up after 10 s without failing.
        connected.await(10, TimeUnit.SECONDS);

        print("host: 1280 bytes written into the tun");
        // Closing the stream after the write also closes tun[1], the write end of the pipe.
        try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(tun[1])) {
            out.write(new byte[1280]);
        }
        // A real-time pause, so the written bytes can be read and show up in a traffic print.
        Thread.sleep(2500);

        print("host: clock advanced 5 s");
        // The connect reply asks for a 5 s initial delay, so moving the main looper's clock by 5 s
        // fires the first ping alarm.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        pinged.await(10, TimeUnit.SECONDS);

        print("host: status " + transport.getConnectionStatus());
        // Bundle operation 1 returns the last config as text under "extra:last:config", which
        // WireguardTransportTest also checks.
        print("host: last config\n" + transport.performBundleOperation(1, Bundle.EMPTY).getString("extra:last:config"));
        print("host: onStopVpn");
        // Stops the transport, which makes the app's API disconnect the session, before the tun
        // read end is closed.
        transport.onStopVpn();
        tun[0].close();
    }
}
