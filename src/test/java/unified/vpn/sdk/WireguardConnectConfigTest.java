/*
 * Checks that WireguardConnectConfig comes back from a Parcel with equal value and hash, extras
 * included. Also checks that the ping factory provider picks the alarm-based factory for both a 60
 * s and a 900 s ping interval.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.wireguard.crypto.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WireguardConnectConfigTest {

    @Test
    public void parcelRoundTripEqualsTheOriginal() {
        Bundle extras = new Bundle();
        extras.putString(WireguardConnectConfig.EXTRA_DOMAIN, "vpn.example");
        WireguardConnectConfig config = WireguardConnectConfig.newBuilder()
                .extras(extras)
                .sessionId("session-1")
                .serverPublicKey(new KeyPair().getPublicKey().toBase64())
                .internalIp("10.7.0.2/32")
                .connectAddress("127.0.0.1")
                .connectPort(51820)
                .keepAliveIntervalSeconds(25)
                .dnsServers(java.util.Arrays.asList("1.1.1.1", "8.8.8.8"))
                .build();

        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of what was
        // written.
        parcel.setDataPosition(0);
        WireguardConnectConfig copy = WireguardConnectConfig.CREATOR.createFromParcel(parcel);

        assertEquals(config, copy);
        assertEquals(config.hashCode(), copy.hashCode());
        // The value stored under EXTRA_DOMAIN in the extras must come back through getExtraDomain
        // on the copy.
        assertEquals("vpn.example", copy.getExtraDomain());
    }

    @Test
    public void alarmFactoryServesShortAndLongPingIntervals() {
        WireguardPingJobFactoryProvider provider = new WireguardPingJobFactoryProvider();
        String key = new KeyPair().getPublicKey().toBase64();

        assertTrue(provider.getFactory(RecordingWireguardApi.connectConfig(key, 60))
                instanceof WireguardAlarmManagerPingJobFactory);
        assertTrue(provider.getFactory(RecordingWireguardApi.connectConfig(key, 900))
                instanceof WireguardAlarmManagerPingJobFactory);
    }
}
