/*
 * Checks which errors and attempt counts WireguardExceptionHandler accepts. It also checks that a
 * handler read back from a Parcel still asks the attached reconnect manager for a new start.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WireguardExceptionHandlerTest {

    private final VpnStartArguments arguments = new VpnStartArguments();
    private final WireguardTransportException broken =
            new WireguardTransportException(WireguardTransportException.WIREGUARD_CONNECTION_BROKEN, null);

    @Test
    public void takesOnlyWireguardErrorsOtherThanTrafficExceedWithinTheLimit() {
        // With a limit of 2, attempt 1 is accepted and attempt 2 is not, so the attempt count must
        // be below the limit.
        WireguardExceptionHandler handler = new WireguardExceptionHandler(2);
        WireguardTransportException trafficExceed =
                new WireguardTransportException(WireguardTransportException.WIREGUARD_TRAFFIC_EXCEED, null);

        assertTrue(handler.canHandleException(arguments, null, broken, VpnState.IDLE, 1));
        assertFalse(handler.canHandleException(arguments, null, broken, VpnState.IDLE, 2));
        // Traffic-exceed is refused even at attempt 0.
        assertFalse(handler.canHandleException(arguments, null, trafficExceed, VpnState.IDLE, 0));
        // A plain VpnTransportException, not the Wireguard subclass, is refused.
        assertFalse(handler.canHandleException(arguments, null, new VpnTransportException(-100, null), VpnState.IDLE, 0));
    }

    @Test
    public void aParcelledHandlerSchedulesAStartTwoSecondsLater() {
        Parcel parcel = Parcel.obtain();
        new WireguardExceptionHandler(2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The copy must keep the limit of 2, as the next two asserts show.
        WireguardExceptionHandler handler = WireguardExceptionHandler.CREATOR.createFromParcel(parcel);
        List<Object> scheduled = new ArrayList<>();
        // Records the arguments and the delay instead of starting anything.
        handler.attachReconnectManager((args, delayMs, reason) -> {
            scheduled.add(args);
            scheduled.add(delayMs);
        });

        assertTrue(handler.canHandleException(arguments, null, broken, VpnState.IDLE, 1));
        assertFalse(handler.canHandleException(arguments, null, broken, VpnState.IDLE, 2));
        handler.handleException(arguments, null, broken, 1);

        assertSame(arguments, scheduled.get(0));
        // The delay is 2000 ms; both sides are boxed Longs, so assertEquals compares their values.
        assertEquals(2000L, scheduled.get(1));
    }
}
