// Stand-in for the SDK core's endpoint record: a domain and the addresses tried for it.
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class IpsInfo implements Parcelable {

    @NonNull
    public static final Creator<IpsInfo> CREATOR = new Creator<IpsInfo>() {
        @Override
        public IpsInfo createFromParcel(@NonNull Parcel in) {
            return new IpsInfo(in);
        }

        @Override
        public IpsInfo[] newArray(int size) {
            return new IpsInfo[size];
        }
    };

    @NonNull
    private final String domain;
    @NonNull
    private final List<String> ips;

    public IpsInfo(@NonNull String domain, @NonNull List<String> ips) {
        this.domain = domain;
        this.ips = ips;
    }

    protected IpsInfo(@NonNull Parcel in) {
        domain = in.readString();
        ips = new ArrayList<>();
        in.readStringList(ips);
    }

    @NonNull
    public List<String> getIps() {
        return ips;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeStringList(ips);
    }

    @NonNull
    @Override
    public String toString() {
        return "IpsInfo{domain='" + domain + "', ips=" + ips + '}';
    }
}
