// Stand-in for the WireGuard library's native engine, a device that is not rebuilt here. It keeps
// the settings each tunnel was turned on with and counts the bytes it really reads from the tun
// descriptor (through /proc/self/fd on Linux) as tx_bytes; it opens no UDP socket, reaches no
// peer and so receives nothing, writes no log and reports its socket descriptors as -1.
package com.wireguard.android.backend;

import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class GoBackend {

    private static final Map<Integer, Device> DEVICES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger();

    public interface LogListener {
        void onLog(String tag, String message);
    }

    public GoBackend(Context context) {
    }

    public void addLogListener(LogListener listener) {
    }

    /**
     * A fixed string in this stub, unlike the library, which reports the native engine's version.
     */
    public String getVersion() {
        return "stand-in";
    }

    /**
     * Returns the tunnel's handle, or -1 when the tun descriptor can't be read.
     */
    public static int wgTurnOn(String ifName, int tunFd, String settings) {
        try {
            int handle = NEXT_HANDLE.incrementAndGet();
            DEVICES.put(handle, new Device(ifName, tunFd, settings));
            return handle;
        } catch (IOException e) {
            return -1;
        }
    }

    public static void wgTurnOff(int handle) {
        Device device = DEVICES.remove(handle);
        if (device != null) {
            device.close();
        }
    }

    public static String wgGetConfig(int handle) {
        Device device = DEVICES.get(handle);
        return device == null ? null
                : device.settings + "tx_bytes=" + device.txBytes.get() + "\nrx_bytes=0\n";
    }

    /**
     * Always -1 in this stub, unlike the library, which returns the tunnel's UDP socket
     * descriptor.
     */
    public static int wgGetSocketV4(int handle) {
        return -1;
    }

    public static int wgGetSocketV6(int handle) {
        return -1;
    }

    private static final class Device implements Runnable {

        final String settings;
        final AtomicLong txBytes = new AtomicLong();
        private final FileChannel tun;

        Device(String ifName, int tunFd, String settings) throws IOException {
            this.settings = settings;
            tun = FileChannel.open(Paths.get("/proc/self/fd/" + tunFd), StandardOpenOption.READ);
            Thread reader = new Thread(this, "wg-" + ifName);
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Counts each packet the system hands to the tunnel to send, until wgTurnOff closes the
         * channel; at the end of what was written so far it waits for more.
         */
        @Override
        public void run() {
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            try {
                while (true) {
                    int n = tun.read(buffer);
                    buffer.clear();
                    if (n > 0) {
                        txBytes.addAndGet(n);
                    } else {
                        Thread.sleep(20);
                    }
                }
            } catch (IOException | InterruptedException ignored) {
                // closed by wgTurnOff
            }
        }

        void close() {
            try {
                tun.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
    }
}
