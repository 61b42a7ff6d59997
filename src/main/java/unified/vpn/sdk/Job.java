/*
 * A unit of work that runs asynchronously as a bolts Task and can be cancelled.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import bolts.Task;

public interface Job {
    @NonNull
    Task<Void> execute();

    void cancel();
}
