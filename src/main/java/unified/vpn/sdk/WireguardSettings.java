/*
 * Carries the Wireguard traffic-calculation interval as an immutable, parcelable value, so it can
 * travel inside a Bundle of custom parameters. The parcel constructor and writeToParcel read and
 * write the single int in the same order. CREATOR ties them together for unparceling.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Wireguard settings
 */
public class WireguardSettings implements Parcelable {

    @Override
    @NonNull
    public String toString() {
        // Used in the transport's start log. For example, an interval of 10 prints
        // WireguardSettings{trafficCalcIntervalSeconds=10}.
        return "WireguardSettings{" +
                "trafficCalcIntervalSeconds=" + trafficCalcIntervalSeconds +
                '}';
    }

    @SuppressWarnings("PMD.FieldNamingConventions")
    public final int trafficCalcIntervalSeconds;

    /**
     * The interval is stored as given with no range check; the transport's default is
     * DEFAULT_TRAFFIC_CALC_INTERVAL_SECONDS, 10.
     */
    public WireguardSettings(int trafficCalcIntervalSeconds) {
        this.trafficCalcIntervalSeconds = trafficCalcIntervalSeconds;
    }

    /**
     * Reads back exactly the one int that writeToParcel wrote, so adding a field means changing
     * both methods in the same order.
     */
    protected WireguardSettings(@NonNull Parcel in) {
        this.trafficCalcIntervalSeconds = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(this.trafficCalcIntervalSeconds);
    }

    public static final Parcelable.Creator<WireguardSettings> CREATOR = new Parcelable.Creator<WireguardSettings>() {

        @Override
        public WireguardSettings createFromParcel(@NonNull Parcel source) {
            return new WireguardSettings(source);
        }

        @Override
        public WireguardSettings[] newArray(int size) {
            return new WireguardSettings[size];
        }
    };
}
