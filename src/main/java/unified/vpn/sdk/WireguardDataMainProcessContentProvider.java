/*
 * Exposes three WireGuard API operations (update, connect and disconnect) through
 * ContentProvider.call, so callers using a ContentResolver can reach the static wireguardApi held
 * here. call checks that wireguardApi is set and that extras were passed. It then builds a
 * background task with buildApiTask, blocks until the task finishes, and returns either the task's
 * bundle or an error bundle holding RESULT_CODE_ERROR and the exception. buildApiTask picks the
 * operation by method string and reads its required extras through getter helpers, which throw
 * IllegalArgumentException when an extra is absent. No row data is served: query and getType
 * return null, while insert, delete and update throw.
 */
package unified.vpn.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Task;

import java.util.Objects;

public class WireguardDataMainProcessContentProvider extends ContentProvider {

    /**
     * Values stored under EXTRA_RESULT_CODE: buildApiTask writes only success, and call writes
     * error when the task faults.
     */
    static final int RESULT_CODE_SUCCESS = 0;
    static final int RESULT_CODE_ERROR = 1;

    /**
     * Method strings accepted by call; any other string faults the task with
     * UnsupportedOperationException, which call returns as an error bundle.
     */
    static final String METHOD_WIREGUARD_UPDATE = "wireguard/update";
    static final String METHOD_WIREGUARD_CONNECT = "wireguard/connect";
    static final String METHOD_WIREGUARD_DISCONNECT = "wireguard/disconnect";

    /**
     * The first five keys are request inputs read from the extras, while EXTRA_RESPONSE,
     * EXTRA_RESULT_CODE and EXTRA_EXCEPTION are written into reply bundles.
     */
    static final String EXTRA_PUBLIC_KEY = "wireguard:public_key";
    static final String EXTRA_SESSION_ID = "wireguard:session_id";
    static final String EXTRA_CUSTOM_PARAMS = "wireguard:custom:params";
    static final String EXTRA_RETURN_PARAMS = "wireguard:return:params";
    static final String EXTRA_CONFIG = "wireguard:config";
    static final String EXTRA_RESPONSE = "wireguard:response";
    static final String EXTRA_RESULT_CODE = "wireguard:result_code";
    static final String EXTRA_EXCEPTION = "wireguard:exception";

    static final Logger LOGGER = Logger.create("WireguardContentProvider");

    /**
     * Static, so all provider instances share one API; it must be assigned before any call,
     * otherwise call throws IllegalStateException.
     */
    static WireguardApi wireguardApi;

    @NonNull
    static String authority(@NonNull Context context) {
        // For a package named com.example.app this yields com.example.app.wireguard.provider.
        return String.format("%s.wireguard.provider", context.getPackageName());
    }

    @NonNull
    public static Uri getContentProviderUri(@NonNull Context context) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority(context))
                .path("credentials")
                .build();
    }

    @Override
    public boolean onCreate() {
        LOGGER.info("onCreate wireguard content provider");
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // No rows are exposed, so every query gets a null cursor.
        return null;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if (wireguardApi == null) {
            throw new IllegalStateException("wireguardApi must not be null");
        }
        if (extras == null) {
            throw new IllegalArgumentException("bundle must not be empty!");
        }
        // The task runs on a Bolts background executor, and waitForCompletion blocks the thread
        // serving this call, with no timeout, until the API call ends.
        Task<Bundle> task = buildApiTask(method, extras);
        try {
            task.waitForCompletion();
        } catch (InterruptedException e) {
            LOGGER.warning(e, String.format("wireguard api call %s was interrupted", method));
            // Interrupting the wait does not stop the background task; the caller gets an empty
            // bundle with no EXTRA_RESULT_CODE.
            return Bundle.EMPTY;
        }
        // A failed task is turned into an error bundle instead of being thrown, so the exception
        // reaches the caller as a serializable extra, beside the error result code.
        if (task.isFaulted()) {
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_RESULT_CODE, RESULT_CODE_ERROR);
            bundle.putSerializable(EXTRA_EXCEPTION, task.getError());
            LOGGER.warning(task.getError(), String.format("wireguard api call %s finished with an error", method));
            return bundle;
        } else {
            // The logged response is null for update and disconnect, which put no EXTRA_RESPONSE;
            // requireNonNull holds because the background lambda always returns its own non-null
            // bundle.
            LOGGER.debug(task.getError(),
                    String.format("wireguard api call %s finished successfully, result = %s",
                            method,
                            Objects.requireNonNull(task.getResult()).getParcelable(EXTRA_RESPONSE))
            );
            return task.getResult();
        }
    }

    /**
     * Any exception thrown inside the lambda, including the helpers' IllegalArgumentException and
     * the default branch's UnsupportedOperationException, faults the task instead of propagating,
     * and call reports it as an error bundle.
     */
    private Task<Bundle> buildApiTask(@NonNull String method, @NonNull Bundle extras) {
        return Task.callInBackground(() -> {
            Bundle bundle = new Bundle();
            switch (method) {
                case METHOD_WIREGUARD_UPDATE:
                    Bundle pingParams = getCustomParams(extras);
                    // Setting the class loader lets WireguardSettings parcelables stored in the
                    // nested bundle be unparcelled when the API reads them.
                    pingParams.setClassLoader(WireguardSettings.class.getClassLoader());
                    Bundle pingReturnParams = getReturnParams(extras);
                    String pingConfig = getConfig(extras);
                    // Update needs all five request extras: custom params, return params, config,
                    // public key and session id.
                    wireguardApi.pingConnectionStatus(
                            pingConfig,
                            pingParams,
                            pingReturnParams,
                            getPublicKey(extras),
                            getSessionId(extras)
                    );
                    bundle.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS);
                    break;
                case METHOD_WIREGUARD_CONNECT:
                    Bundle connectParams = getCustomParams(extras);
                    String config = getConfig(extras);
                    connectParams.setClassLoader(WireguardSettings.class.getClassLoader());
                    // Connect needs only custom params, config and public key, and it is the only
                    // operation that sends a response back, under EXTRA_RESPONSE.
                    WireguardConnectConfig connectConfig = wireguardApi.connect(config, connectParams, getPublicKey(extras));
                    bundle.putParcelable(EXTRA_RESPONSE, connectConfig);
                    bundle.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS);
                    break;
                case METHOD_WIREGUARD_DISCONNECT:
                    Bundle disconnectParams = getCustomParams(extras);
                    disconnectParams.setClassLoader(WireguardSettings.class.getClassLoader());
                    String disconnectConfig = getConfig(extras);
                    Bundle disconnectReturnParams = getReturnParams(extras);
                    // Disconnect needs the same five extras as update.
                    wireguardApi.disconnect(
                            disconnectConfig,
                            disconnectParams,
                            disconnectReturnParams,
                            getPublicKey(extras),
                            getSessionId(extras)
                    );
                    bundle.putInt(EXTRA_RESULT_CODE, RESULT_CODE_SUCCESS);
                    break;
                default:
                    throw new UnsupportedOperationException(String.format("method %s not supported", method));
            }
            return bundle;
        });
    }

    @NonNull
    private Bundle getCustomParams(@NonNull Bundle extras) {
        // Each helper rejects only null, so a missing key or a value of another type throws, while
        // an empty bundle or empty string passes.
        Bundle customParams = extras.getBundle(EXTRA_CUSTOM_PARAMS);
        if (customParams == null) {
            throw new IllegalArgumentException("EXTRA_CUSTOM_PARAMS must be provided");
        }
        return customParams;
    }

    @NonNull
    private Bundle getReturnParams(@NonNull Bundle extras) {
        Bundle returnParams = extras.getBundle(EXTRA_RETURN_PARAMS);
        if (returnParams == null) {
            throw new IllegalArgumentException("EXTRA_RETURN_PARAMS must be provided");
        }
        return returnParams;
    }

    @NonNull
    private String getConfig(@NonNull Bundle extras) {
        String config = extras.getString(EXTRA_CONFIG);
        if (config == null) {
            throw new IllegalArgumentException("EXTRA_CONFIG must be provided");
        }
        return config;
    }
    private String getPublicKey(Bundle extras) {
        String publicKey = extras.getString(EXTRA_PUBLIC_KEY);
        if (publicKey == null) {
            throw new IllegalArgumentException("EXTRA_PUBLIC_KEY must be provided");
        }
        return publicKey;
    }

    private String getSessionId(Bundle extras) {
        String sessionId = extras.getString(EXTRA_SESSION_ID);
        if (sessionId == null) {
            throw new IllegalArgumentException("EXTRA_SESSION_ID must be provided");
        }
        return sessionId;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("insert not supported");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("delete not supported");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("update not supported");
    }
}
