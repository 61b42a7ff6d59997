/*
 * Runs a named method on the main-process content provider on a bolts background thread, passing
 * the bundle as the call's extras. If the reply carries a serialized exception under
 * EXTRA_EXCEPTION, it is rethrown so the task faults. Otherwise the Parcelable under
 * EXTRA_RESPONSE becomes the task's result.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import bolts.Task;

class WireguardApiProviderDelegate {

    @NonNull
    private final Context context;

    WireguardApiProviderDelegate(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    Task<Parcelable> performWireguardApiCall(@NonNull String method, @NonNull Bundle data) {
        return Task.callInBackground(() -> {
            Bundle result = context.getContentResolver().call(
                    WireguardDataMainProcessContentProvider.getContentProviderUri(context),
                    method,
                    null,
                    data
            );

            // The class loader must be set before reading the serializable and parcelable values,
            // so the bundle can unparcel the provider's own classes.
            result.setClassLoader(WireguardDataMainProcessContentProvider.class.getClassLoader());
            Exception exception = (Exception)
                    result.getSerializable(WireguardDataMainProcessContentProvider.EXTRA_EXCEPTION);

            if (exception != null) {
                throw exception;
            }
            return result.getParcelable(WireguardDataMainProcessContentProvider.EXTRA_RESPONSE);
        });
    }
}
