/*
 * Picks a ping job factory at run time by loading two named factory classes by reflection, taking
 * whichever are on the class path, then chooses between them by the session's ping interval. At
 * least one class must load, otherwise IllegalStateException is thrown. Intervals at or above
 * WireguardTransport.DEFAULT_LONG_PING_MINUTES prefer the work-manager factory and fall back to
 * the alarm-manager one, while shorter intervals require the alarm-manager factory.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

class WireguardPingJobFactoryProvider {

    @NonNull
    protected static final Logger LOGGER = Logger.create("WireguardPingJobFactoryProvider");

    WireguardPingJobFactory getFactory(WireguardConnectConfig connectConfig) {

        LOGGER.debug("Looking for work manager factory...");
        String wmfName = "unified.vpn.sdk.WireguardWorkManagerPingJobFactory";
        WireguardPingJobFactory workManagerFactory = null;
        try {
            // Needs a no-argument constructor; any reflective failure, such as the class being
            // absent, leaves this factory null.
            Class<WireguardPingJobFactory> clazz = (Class<WireguardPingJobFactory>) Class.forName(wmfName);
            Constructor<WireguardPingJobFactory> cons = clazz.getDeclaredConstructor();
            workManagerFactory = cons.newInstance();
            LOGGER.info("work manager factory is found!");
        } catch (ReflectiveOperationException  e) {
            LOGGER.debug(String.format("can not find %s factory in class path", wmfName));
        }

        LOGGER.debug("Looking for alarm manager factory...");
        String amfName = "unified.vpn.sdk.WireguardAlarmManagerPingJobFactory";
        WireguardPingJobFactory alarmManagerFactory = null;
        try {
            Class<WireguardPingJobFactory> clazz = (Class<WireguardPingJobFactory>) Class.forName(amfName);
            Constructor<WireguardPingJobFactory> cons = clazz.getDeclaredConstructor();
            alarmManagerFactory = cons.newInstance();
            LOGGER.info("alarm manager factory is found!");
        } catch (ReflectiveOperationException  e) {
            LOGGER.debug(String.format("can not find %s factory in class path", amfName));
        }

        if (workManagerFactory == null && alarmManagerFactory == null) {
            throw new IllegalStateException("you MUST include either ping-alarmmanager or ping-workmanager module into dependencies");
        }

        String sessionId = connectConfig.getSessionId();
        // Conversion truncates: 899 seconds gives 14 minutes, while 900 seconds gives 15.
        long pingIntervalMinutes = TimeUnit.SECONDS.toMinutes(connectConfig.getPingIntervalSeconds());

        if (pingIntervalMinutes >= WireguardTransport.DEFAULT_LONG_PING_MINUTES) {
            if (workManagerFactory != null) {
                LOGGER.info("picked work manager factory for session: " + sessionId);
                return workManagerFactory;
            } else {
                LOGGER.info("picked alarm manager factory for session, ping interval is shorter then 15 minutes :" + sessionId);
                return alarmManagerFactory;
            }
        } else {
            if (alarmManagerFactory != null) {
                LOGGER.info("picked alarm manager factory for request: " + sessionId);
                return alarmManagerFactory;
            } else {
                // Reached only when the interval is below the threshold and only the work-manager
                // factory loaded.
                throw new IllegalStateException("work manager MUST be used for ping interval >= 15 minutes, but it is " +
                        pingIntervalMinutes + " minutes! Session: " + sessionId);
            }
        }
    }
}
