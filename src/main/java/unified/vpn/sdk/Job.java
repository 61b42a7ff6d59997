package unified.vpn.sdk;

/**
 * A unit of scheduled work that can be cancelled.
 */
public interface Job {
    void cancel();
}
