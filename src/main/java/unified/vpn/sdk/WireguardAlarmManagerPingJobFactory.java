/*
 * Runs the connection-status ping on a timer from AlarmManager. startPingJob builds the ping job
 * through the inherited createPingJob, wraps it in an AlarmJob and arms the first alarm with the
 * config's initial delay. Each finished ping re-arms the same AlarmJob with the ping interval, so
 * pings chain one after another and do not overlap. The chain runs until cancel stops it.
 */
package unified.vpn.sdk;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import bolts.Task;

import java.util.concurrent.TimeUnit;

/**
 * Schedules pings through AlarmManager: the first after the initial delay, each next one a ping
 * interval after the previous ping finished.
 */
public class WireguardAlarmManagerPingJobFactory extends WireguardPingJobFactory {

    private static final String ALARM_TAG = "wireguard:ping";

    @NonNull
    @Override
    Job startPingJob(@NonNull Context context,
                     @NonNull WireguardDataSource wireguardDataSource,
                     @NonNull VpnServiceCredentials credentials,
                     @NonNull WireguardConnectConfig connectResponse,
                     @NonNull VpnStateListener stateListener) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WireguardPingJob pingJob = createPingJob(wireguardDataSource, credentials, connectResponse, stateListener);
        AlarmJob job = new AlarmJob(alarmManager, pingJob);
        // Hooked up before the first alarm is armed, so even the first ping re-arms the next one.
        pingJob.setOnFinished(() -> job.schedule(connectResponse.getPingIntervalSeconds()));
        job.schedule(connectResponse.getPingInitialDelaySeconds());
        return job;
    }

    private static final class AlarmJob implements Job, AlarmManager.OnAlarmListener {

        @NonNull
        private final AlarmManager alarmManager;
        @NonNull
        private final WireguardPingJob pingJob;
        private boolean cancelled;

        AlarmJob(@NonNull AlarmManager alarmManager, @NonNull WireguardPingJob pingJob) {
            this.alarmManager = alarmManager;
            this.pingJob = pingJob;
        }

        /**
         * Synchronized with cancel, so a ping that finishes after cancel cannot set a new alarm.
         * The elapsed-realtime clock keeps counting during sleep, and set() is inexact, so the
         * alarm may fire later than asked.
         */
        synchronized void schedule(int delaySeconds) {
            if (!cancelled) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(delaySeconds),
                        ALARM_TAG, this, null);
            }
        }

        @Override
        public void onAlarm() {
            execute();
        }

        @NonNull
        @Override
        public Task<Void> execute() {
            return pingJob.execute();
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
            alarmManager.cancel(this);
            pingJob.cancel();
        }
    }
}
