// Stand-in for the SDK core's connection status: the endpoints that worked and failed, the
// protocol, its session and version, parcelled in one order.
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class ConnectionStatus implements Parcelable {

    @NonNull
    private final List<IpsInfo> successInfo;
    @NonNull
    private final List<IpsInfo> failInfo;
    @NonNull
    private final String protocol;
    @NonNull
    private final String sessionId;
    @NonNull
    private final String protocolVersion;
    @NonNull
    private final ConnectionAttemptId connectionAttemptId;

    protected ConnectionStatus(@NonNull List<IpsInfo> successInfo, @NonNull List<IpsInfo> failInfo,
                               @NonNull String protocol, @NonNull String sessionId,
                               @NonNull String protocolVersion) {
        this(successInfo, failInfo, protocol, sessionId, protocolVersion, ConnectionAttemptId.NULL);
    }

    protected ConnectionStatus(@NonNull List<IpsInfo> successInfo, @NonNull List<IpsInfo> failInfo,
                               @NonNull String protocol, @NonNull String sessionId,
                               @NonNull String protocolVersion,
                               @NonNull ConnectionAttemptId connectionAttemptId) {
        this.successInfo = new ArrayList<>(successInfo);
        this.failInfo = new ArrayList<>(failInfo);
        this.protocol = protocol;
        this.sessionId = sessionId;
        this.protocolVersion = protocolVersion;
        this.connectionAttemptId = connectionAttemptId;
    }

    protected ConnectionStatus(@NonNull Parcel in) {
        successInfo = in.createTypedArrayList(IpsInfo.CREATOR);
        failInfo = in.createTypedArrayList(IpsInfo.CREATOR);
        protocol = in.readString();
        sessionId = in.readString();
        protocolVersion = in.readString();
        connectionAttemptId = in.readParcelable(ConnectionAttemptId.class.getClassLoader(), ConnectionAttemptId.class);
    }

    @NonNull
    public abstract ConnectionStatus with(@NonNull ConnectionAttemptId connectionAttemptId);

    @NonNull
    public abstract ConnectionStatus cloneWith(@NonNull ConnectionStatus el);

    @NonNull
    public List<IpsInfo> getSuccessInfo() {
        return successInfo;
    }

    @NonNull
    public List<IpsInfo> getFailInfo() {
        return failInfo;
    }

    @NonNull
    public String getProtocol() {
        return protocol;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public String getProtocolVersion() {
        return protocolVersion;
    }

    @NonNull
    public ConnectionAttemptId getConnectionAttemptId() {
        return connectionAttemptId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeTypedList(successInfo);
        dest.writeTypedList(failInfo);
        dest.writeString(protocol);
        dest.writeString(sessionId);
        dest.writeString(protocolVersion);
        dest.writeParcelable(connectionAttemptId, flags);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + successInfo + ", fail=" + failInfo
                + ", protocol='" + protocol + "', sessionId='" + sessionId + "', version='"
                + protocolVersion + "', attempt=" + connectionAttemptId + '}';
    }
}
