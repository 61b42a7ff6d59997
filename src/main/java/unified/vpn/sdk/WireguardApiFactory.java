/*
 * Builds a WireguardDataSource whose calls go through a WireguardApiProviderDelegate bound to the
 * stored context. Each create call makes a new delegate and a new data source.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

class WireguardApiFactory {

    @NonNull
    private final Context context;

    public WireguardApiFactory(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public WireguardDataSource create() {
        return new WireguardDataSource(new WireguardApiProviderDelegate(context));
    }
}
