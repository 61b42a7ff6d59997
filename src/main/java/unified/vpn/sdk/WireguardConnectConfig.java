/*
 * Immutable connect parameters for a WireGuard tunnel: server key, endpoint, internal IP, DNS
 * servers, keepalive, the ping schedule and an extras bundle. Instances come either from the
 * Builder or from a Parcel. The Builder fills defaults and rejects missing required values. The
 * Parcel constructor reads fields in exactly the order writeToParcel writes them, so a config can
 * cross process boundaries. equals and hashCode compare field by field, and the extras bundle is
 * compared entry by entry.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class WireguardConnectConfig implements Parcelable {

    /**
     * Android parcelling uses CREATOR to rebuild instances from a Parcel and to allocate typed
     * arrays.
     */
    public static final Creator<WireguardConnectConfig> CREATOR = new Creator<WireguardConnectConfig>() {
        @Override
        public WireguardConnectConfig createFromParcel(@NonNull Parcel in) {
            return new WireguardConnectConfig(in);
        }

        @Override
        public WireguardConnectConfig[] newArray(int size) {
            return new WireguardConnectConfig[size];
        }
    };
    /**
     * Extras key for the domain name
     */
    @NonNull
    public static final String EXTRA_DOMAIN = "extra:domain";


    /**
     * Carries additional connection values, such as the domain stored under EXTRA_DOMAIN.
     */
    @NonNull
    final Bundle extras;


    @NonNull
    private final String sessionId;

    @NonNull
    private final String serverPublicKey;

    @NonNull
    private final String internalIp;

    @NonNull
    private final String connectAddress;

    private final int connectPort;
    private final int keepAliveSeconds;
    private final int pingIntervalSeconds;
    private final int pingInitialDelaySeconds;


    @NonNull
    private final List<String> dnsServers;

    /**
     * Reads must match writeToParcel's order: four strings, four ints, the DNS list, then the
     * bundle. Adding a field means changing both methods at the same position.
     */
    protected WireguardConnectConfig(@NonNull Parcel in) {
        sessionId = in.readString();
        serverPublicKey = in.readString();
        internalIp = in.readString();
        connectAddress = in.readString();
        connectPort = in.readInt();
        keepAliveSeconds = in.readInt();
        pingIntervalSeconds = in.readInt();
        pingInitialDelaySeconds = in.readInt();
        dnsServers = new LinkedList<>();
        in.readStringList(dnsServers);
        // Passing this class's loader lets the bundle unparcel values whose classes belong to the
        // app.
        extras = in.readBundle(getClass().getClassLoader());

    }


    /**
     * Returns an empty string when the extras hold no domain.
     */
    @NonNull
    public String getExtraDomain() {
        return extras.getString(EXTRA_DOMAIN, "");
    }

    /**
     * Every required string and the DNS list must be set, or requireNonNull throws
     * NullPointerException with the given message. Extras default to Bundle.EMPTY in the builder.
     */
    private WireguardConnectConfig(Builder builder) {
        extras = Objects.requireNonNull(builder.extras);
        sessionId = Objects.requireNonNull(builder.sessionId, "sessionId MUST be set");
        serverPublicKey = Objects.requireNonNull(builder.serverPublicKey, "serverPublicKey MUST be set");
        internalIp = Objects.requireNonNull(builder.internalIp, "internalIp MUST be set");
        connectAddress = Objects.requireNonNull(builder.connectAddress, "connectAddress MUST be set");
        connectPort = builder.connectPort;
        // The builder keeps keepalive as an Integer. If it was never set, unboxing here throws
        // NullPointerException, so keepalive is required as well.
        keepAliveSeconds = builder.keepAliveIntervalSeconds;
        pingIntervalSeconds = builder.pingIntervalSeconds;
        pingInitialDelaySeconds = builder.pingInitialDelaySeconds;
        dnsServers = Objects.requireNonNull(builder.dnsServers, "dns servers MUST be set");
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    @NonNull
    public String getConnectAddress() {
        return connectAddress;
    }

    public int getConnectPort() {
        return connectPort;
    }

    @NonNull
    public Bundle getExtras() {
        return extras;
    }

    @NonNull
    public String getInternalIp() {
        return internalIp;
    }

    @NonNull
    public String getServerPublicKey() {
        return serverPublicKey;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns the list passed to the builder or read from the parcel as is, so changes made to
     * that list show through this object.
     */
    @NonNull
    public List<String> getDnsServers() {
        return dnsServers;
    }
    public int getPingIntervalSeconds() {
        return pingIntervalSeconds;
    }

    public int getPingInitialDelaySeconds() {
        return pingInitialDelaySeconds;
    }

    @Override
    @NonNull
    public String toString() {
        // ttl is the ping interval. The ping initial delay, DNS servers and extras are left out of
        // the text.
        return "WireguardConnectResponse{" +
                "session='" + sessionId + '\'' +
                ", serverPublicKey='" + serverPublicKey + '\'' +
                ", internalIp='" + internalIp + '\'' +
                ", connectAddress='" + connectAddress + '\'' +
                ", connectPort='" + connectPort + '\'' +
                ", keepAlive=" + keepAliveSeconds +
                ", ttl=" + pingIntervalSeconds +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(serverPublicKey);
        dest.writeString(internalIp);
        dest.writeString(connectAddress);
        dest.writeInt(connectPort);
        dest.writeInt(keepAliveSeconds);
        dest.writeInt(pingIntervalSeconds);
        dest.writeInt(pingInitialDelaySeconds);
        dest.writeStringList(dnsServers);
        dest.writeBundle(extras);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        WireguardConnectConfig that = (WireguardConnectConfig) o;

        // pingInitialDelaySeconds is not compared, so two configs that differ only in that value
        // are equal.
        if (keepAliveSeconds != that.keepAliveSeconds)
            return false;
        if (pingIntervalSeconds != that.pingIntervalSeconds)
            return false;
        // Bundle has no equals of its own, so extras are compared by their entries.
        if (!extras.keySet().equals(that.extras.keySet()))
            return false;
        // Each value is compared with its own equals, so array values in the bundle compare by
        // reference.
        for (String key : extras.keySet()) {
            if (!Objects.equals(extras.get(key), that.extras.get(key)))
                return false;
        }
        if (!sessionId.equals(that.sessionId))
            return false;
        if (!serverPublicKey.equals(that.serverPublicKey))
            return false;
        if (!internalIp.equals(that.internalIp))
            return false;
        if (!connectAddress.equals(that.connectAddress))
            return false;
        if (connectPort != that.connectPort)
            return false;
        return dnsServers.equals(that.dnsServers);
    }

    @Override
    public int hashCode() {
        // Only the extras keys feed the hash, not their values. This stays consistent with equals,
        // since equal configs always have equal key sets.
        int result = extras.keySet().hashCode();
        result = 31 * result + sessionId.hashCode();
        result = 31 * result + serverPublicKey.hashCode();
        result = 31 * result + internalIp.hashCode();
        result = 31 * result + connectAddress.hashCode();
        result = 31 * result + connectPort;
        result = 31 * result + keepAliveSeconds;
        result = 31 * result + pingIntervalSeconds;
        result = 31 * result + dnsServers.hashCode();
        return result;
    }

    /**
     * Each setter returns the same builder for chaining. Each build call makes a new config from
     * the builder's current values. The DNS list and extras bundle are stored by reference, not
     * copied.
     */
    public static final class Builder {

        private Bundle extras;
        private String sessionId;
        private String serverPublicKey;
        private String internalIp;
        private String connectAddress;
        private int connectPort;
        private Integer keepAliveIntervalSeconds;
        private int pingIntervalSeconds;
        private int pingInitialDelaySeconds;
        private List<String> dnsServers;

        /**
         * Defaults are empty extras and a ping every 900 seconds, starting 5 seconds in. The port
         * stays 0 unless it is set.
         */
        private Builder() {

            extras = Bundle.EMPTY;
            pingIntervalSeconds = 900;
            pingInitialDelaySeconds = 5;
        }

        @NonNull
        public Builder extras(@NonNull Bundle val) {
            extras = val;
            return this;
        }


        @NonNull
        public Builder sessionId(@NonNull String val) {
            sessionId = val;
            return this;
        }

        @NonNull
        public Builder serverPublicKey(@NonNull String val) {
            serverPublicKey = val;
            return this;
        }

        @NonNull
        public Builder internalIp(@NonNull String val) {
            internalIp = val;
            return this;
        }

        @NonNull
        public Builder connectAddress(@NonNull String val) {
            connectAddress = val;
            return this;
        }

        @NonNull
        public Builder connectPort(int val) {
            connectPort = val;
            return this;
        }

        @NonNull

        public Builder keepAliveIntervalSeconds(@IntRange(from = 1) int val) {

            keepAliveIntervalSeconds = val;
            return this;
        }

        @NonNull
        public Builder pingIntervalSeconds(@IntRange(from = 1) int val) {
            pingIntervalSeconds = val;
            return this;
        }

        @NonNull
        public Builder pingInitialDelaySeconds(@IntRange(from = 0) int val) {
            pingInitialDelaySeconds = val;
            return this;
        }

        @NonNull
        public Builder dnsServers(@NonNull List<String> val) {
            dnsServers = val;
            return this;
        }


        @NonNull
        public WireguardConnectConfig build() {
            return new WireguardConnectConfig(this);
        }
    }
}
