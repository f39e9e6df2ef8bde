/*
 * Binds to an external IPC service, tracks whether that binding is disconnected, connecting or
 * connected, and hands out per-name peripheral managers built on binders the service returns. A
 * caller gets an instance from createMe, calls connect, waits for its own ServiceConnection to
 * hear onServiceConnected, then calls getManager, and ends with disconnect. Failed binds are
 * retried on the event handler and, past the retry limit, reported as a disconnection on the main
 * thread. Connection fields are guarded by the instance lock and the manager cache by
 * mManagerLock, and code that needs both takes the instance lock first.
 */
package lorvadex.mcuipc.lib.manager;

import android.annotation.IntDef;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;

import com.android.internal.annotations.GuardedBy;

import java.util.HashMap;

import lorvadex.mcuipc.lib.IPeripheral;
import lorvadex.mcuipc.lib.IpcNotConnectException;
import lorvadex.mcuipc.lib.LogUtil;

public final class PeripheralManager {
    private static final String TAG = "PeripheralManager";
    public static final boolean DBG = true;

    /**
     * Values are written as multiples of 1000, from ACCESS_LOW = 8000 up to ACCESS_HIGHEST = 60 *
     * 60 * 1000 = 3,600,000; ACCESS_ONCE (0) and ACCESS_EVER (1) sit outside that scale.
     */
    public static final int ACCESS_ONCE = 0;
    public static final int ACCESS_LOW = 1000 * 8;
    public static final int ACCESS_MEDIUM = 1000 * 30;
    public static final int ACCESS_MEDIUM_UP = 1000 * 60;
    public static final int ACCESS_HIGH = 1000 * 60 * 3;
    public static final int ACCESS_HIGHER = 1000 * 60 * 10;
    public static final int ACCESS_HIGHEST = 1000 * 60 * 60;
    public static final int ACCESS_EVER = 1;

    @IntDef({ACCESS_ONCE, ACCESS_LOW, ACCESS_MEDIUM,
            ACCESS_MEDIUM_UP, ACCESS_HIGH, ACCESS_HIGHER,
            ACCESS_HIGHEST, ACCESS_EVER})
    public @interface AccessDuration {
    }

    public static final String POWER_MODE = "lorvadex.mcuipc.permission.POWER_MODE";
    public static final String PERMISSION_NT_RD = "lorvadex.peripheral.permission.NT_RD";
    public static final String PERMISSION_TEST_R = "lorvadex.peripheral.permission.TEST_R";
    public static final String PERMISSION_TEST_W = "lorvadex.peripheral.permission.TEST_W";

    public static final String IPC_NOT_CONNECTED_EXCEPTION_MSG = "McuIpcNotConnected";

    public static final String SERVICE_INTERFACE_NAME = "lorvadex.mcu.Ipc";
    private static final String SERVICE_PACKAGE = "com.lorvadex.mcuipcservice";
    private static final String SERVICE_CLASS = "com.lorvadex.mcuipcservice.McuIpcService";

    /**
     * Trace with SERVICE_BIND_MAX_RETRY = 18: failures 1 to 18 each schedule another attempt 500
     * ms later, and the 19th (19 > 18) gives up, so 19 attempts span 18 × 500 ms = 9 s.
     */
    private static final long SERVICE_BIND_RETRY_INTERVAL_MS = 500;
    private static final long SERVICE_BIND_MAX_RETRY = 18; //9 sec

    /**
     * The state field starts at 0, so a manager from the private constructor begins DISCONNECTED
     * and may call connect().
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * The model argument is whatever the concrete manager delivers; EnvironmentPeripheralManager
     * delivers a public model index or -1.
     */
    public interface EventCallback {
        void onDataEvent(int model, byte[] value);
        void onConfigEvent(int model, byte[] value);
    }

    private final Context mContext;
    private final Handler mEventHandler;
    private final Handler mMainThreadEventHandler;

    /**
     * True only for managers made through createMe; disconnect unbinds only then, since a manager
     * given a ready service never bound anything.
     */
    private final boolean mOwnsService;

    @GuardedBy("this")
    private IPeripheral mService;
    @GuardedBy("this")
    private int mConnectionState;
    @GuardedBy("this")
    private int mConnectionRetryCount;

    /**
     * Posted with a delay on mEventHandler after a failed bind; disconnect removes it so no bind
     * fires after disconnecting.
     */
    private final Runnable mConnectionRetryRunnable = new Runnable() {
        @Override
        public void run() {
            startIpcService();
        }
    };

    /**
     * Fakes a system disconnection so the normal loss path runs: the state is still CONNECTING, so
     * disconnect() runs and the client hears onServiceDisconnected.
     */
    private final Runnable mConnectionRetryFailedRunnable = new Runnable() {
        @Override
        public void run() {
            mServiceConnectionListener.onServiceDisconnected(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        }
    };

    private final ServiceConnection mServiceConnectionListener =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    synchronized (PeripheralManager.this) {
                        mService = IPeripheral.Stub.asInterface(service);
                        mConnectionState = STATE_CONNECTED;
                    }
                    // The client is notified after the lock is released and after the state is
                    // already CONNECTED, so getManager called from its callback finds the service.
                    mServiceConnectionListenerClient.onServiceConnected(name, service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    synchronized (PeripheralManager.this) {
                        mService = null;
                        if (mConnectionState == STATE_DISCONNECTED) {
                            return; // You called disconnect.
                        }
                    }
                    // Managers are torn down and the service unbound before the client hears of
                    // the loss; disconnect() moves the state to DISCONNECTED.
                    disconnect();
                    mServiceConnectionListenerClient.onServiceDisconnected(name);
                }
            };

    /**
     * Null for a manager built around a ready service, which never binds.
     */
    private final ServiceConnection mServiceConnectionListenerClient;

    /**
     * Filled by getManager and emptied by tearDownAllManagers, so each name has at most one
     * manager per connection.
     */
    @GuardedBy("mManagerLock")
    private final HashMap<String, PeripheralManagerBase> mServiceMap = new HashMap<>();
    private final Object mManagerLock = new Object();

    /**
     * Returns null, after logging, when the device lacks the automotive feature or construction
     * throws IllegalArgumentException, so callers must check the result. A null handler puts
     * events and retries on the main looper.
     */
    public static PeripheralManager createMe(
            Context context, ServiceConnection serviceConnectionListener, Handler handler) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)) {
            LogUtil.e("FEATURE_AUTOMOTIVE not declared while lorvadex.mcuipc is used");
            return null;
        }
        try {
            return new PeripheralManager(
                    context, serviceConnectionListener, handler);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Passes a null handler, so all work lands on the main looper.
     */
    public static PeripheralManager createMe(
            Context context, ServiceConnection serviceConnectionListener) {
        return createMe(context, serviceConnectionListener, null);
    }

    /**
     * mConnectionState and mConnectionRetryCount keep their default 0, meaning DISCONNECTED with
     * no retries, which connect() requires.
     */
    private PeripheralManager(Context context, ServiceConnection serviceConnectionListener, Handler handler) {
        mContext = context;
        mEventHandler = determineEventHandler(handler);
        mMainThreadEventHandler = determineMainThreadEventHandler(mEventHandler);
        mService = null;
        mOwnsService = true;
        mServiceConnectionListenerClient = serviceConnectionListener;
        if (DBG) {
            LogUtil.d("new PeripheralManager by customer end");
        }
    }

    /**
     * This creates peripheral manager with already connected service.
     */
    public PeripheralManager(Context context, IPeripheral service, Handler handler) {
        // Starts CONNECTED and not owning the service, so connect() throws until disconnect() is
        // called, and disconnect() will not unbind.
        mContext = context;
        mEventHandler = determineEventHandler(handler);
        mMainThreadEventHandler = determineMainThreadEventHandler(mEventHandler);
        mService = service;
        mOwnsService = false;
        mConnectionState = STATE_CONNECTED;
        mServiceConnectionListenerClient = null;
        if (DBG) {
            LogUtil.d("new PeripheralManager by self end");
        }
    }

    /**
     * Reuses the event handler when it already runs on the main looper instead of making a second
     * Handler on it.
     */
    private static Handler determineMainThreadEventHandler(Handler eventHandler) {
        Looper mainLooper = Looper.getMainLooper();
        return eventHandler.getLooper() == mainLooper ? eventHandler : new Handler(mainLooper);
    }

    private static Handler determineEventHandler(Handler handler) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Connect to Ipc service asynchronously. Once connected,
     * onServiceConnected() will be called on Ipcservice listener.
     */
    public void connect() throws IllegalStateException {
        synchronized (this) {
            if (DBG) {
                LogUtil.d("connect start");
            }
            // Rejects both CONNECTING and CONNECTED, so a second connect() while a bind is pending
            // throws instead of binding twice.
            if (mConnectionState != STATE_DISCONNECTED) {
                throw new IllegalStateException("already connected or connecting");
            }
            mConnectionState = STATE_CONNECTING;
            // startIpcService is itself synchronized, which works here because the lock is
            // reentrant; the result arrives later through mServiceConnectionListener.
            startIpcService();
        }
    }

    /**
     * This closes current Ipc connection. Caller should always call this function
     * before exiting.
     */
    public void disconnect() {
        synchronized (this) {
            if (DBG) {
                LogUtil.d("disconnect start");
            }
            // Repeat calls stop here, which also makes the disconnect() inside
            // onServiceDisconnected a no-op after an explicit disconnect.
            if (mConnectionState == STATE_DISCONNECTED) {
                return;
            }
            // Pending retry and give-up runnables are cancelled so neither rebinds nor reports a
            // loss after this call; the retry count restarts at 0 for the next connect().
            mEventHandler.removeCallbacks(mConnectionRetryRunnable);
            mMainThreadEventHandler.removeCallbacks(mConnectionRetryFailedRunnable);
            mConnectionRetryCount = 0;
            // Managers hear of the loss while mService is still set; this takes mManagerLock
            // inside the instance lock.
            tearDownAllManagers();
            mService = null;
            mConnectionState = STATE_DISCONNECTED;
            if (mOwnsService) {
                mContext.unbindService(mServiceConnectionListener);
            }
        }
    }

    /**
     * Tests the reference, not the state: this is false during CONNECTING and after
     * onServiceDisconnected nulls the reference.
     */
    public boolean isConnected() {
        synchronized (this) {
            return mService != null;
        }
    }

    public boolean isConnecting() {
        synchronized (this) {
            return mConnectionState == STATE_CONNECTING;
        }
    }

    /**
     * Only the "Environment" name yields a manager; any other name gives null, which getManager
     * logs and does not cache.
     */
    private PeripheralManagerBase createManager(String serviceName, IBinder binder) throws IpcNotConnectException {
        PeripheralManagerBase manager = null;
        switch (serviceName) {
            case EnvironmentPeripheralManager.MANAGER_NAME:
                manager = new EnvironmentPeripheralManager(binder, mContext, mEventHandler);
                break;
        }
        return manager;
    }

    public synchronized Object getManager(String serviceName) throws IpcNotConnectException {
        // Throws IllegalStateException, not IpcNotConnectException, when there is no service.
        // Takes this, then mManagerLock, the same order as disconnect().
        IPeripheral service = getAidlOrThrow();
        synchronized (mManagerLock) {
            PeripheralManagerBase manager = mServiceMap.get(serviceName);
            if (manager == null) {
                try {
                    IBinder binder = service.getService(serviceName);
                    // Nothing is cached, so a later call asks the service again.
                    if (binder == null) {
                        LogUtil.w("getManager could not get binder for service:" + serviceName);
                        return null;
                    }
                    manager = createManager(serviceName, binder);
                    if (manager != null) {
                        mServiceMap.put(serviceName, manager);
                    } else {
                        LogUtil.w("getManager could not create manager for service:" + serviceName);
                    }
                } catch (RemoteException e) {
                    // Disconnects, which clears mServiceMap under the locks already held here;
                    // manager is still null, so null is returned.
                    handleRemoteException(e);
                }
            }
            return manager;
        }
    }

    /**
     * Always throws: an IllegalStateException whose message equals IPC_NOT_CONNECTED_EXCEPTION_MSG
     * exactly becomes IpcNotConnectException, and any other one, including one with a null
     * message, is rethrown as is.
     */
    public static void checkNotConnectedExceptionFromService(
            IllegalStateException e) throws IpcNotConnectException, IllegalStateException {
        String message = e.getMessage();
        if (IPC_NOT_CONNECTED_EXCEPTION_MSG.equals(message)) {
            throw new IpcNotConnectException();
        } else {
            throw e;
        }
    }

    /**
     * Swallows only the not-connected IllegalStateException, matched by exact message, and
     * rethrows every other one.
     */
    public static void hideNotConnectedExceptionFromService(
            IllegalStateException e) throws IllegalStateException {
        String message = e.getMessage();
        if (IPC_NOT_CONNECTED_EXCEPTION_MSG.equals(message)) {
            //ignore
        } else {
            throw e;
        }
    }

    /**
     * Runs under the instance lock, whether called from connect() or from the retry runnable on
     * mEventHandler; it binds with auto-create as UserHandle.CURRENT_OR_SELF.
     */
    private synchronized void startIpcService() {
        if (DBG) {
            LogUtil.d("pm.startIpcService.start");
        }
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE);
        intent.setAction(SERVICE_INTERFACE_NAME);
        boolean bound = mContext.bindServiceAsUser(intent, mServiceConnectionListener,
                Context.BIND_AUTO_CREATE, UserHandle.CURRENT_OR_SELF);
        if (DBG) {
            LogUtil.d("pm.startIpcService.bound=" + bound);
        }
        if (!bound) {
            // Only a false return from bindServiceAsUser counts; the count keeps growing across
            // attempts until a successful bind or disconnect() resets it.
            mConnectionRetryCount++;
            if (mConnectionRetryCount > SERVICE_BIND_MAX_RETRY) {
                // Binding failed for 9 seconds.
                LogUtil.w("cannot bind to ipc service after max retry");
                // No further retry is scheduled; the give-up is reported on the main thread.
                mMainThreadEventHandler.post(mConnectionRetryFailedRunnable);
            } else {
                mEventHandler.postDelayed(mConnectionRetryRunnable, SERVICE_BIND_RETRY_INTERVAL_MS);
            }
        } else {
            // mService is still set only when onServiceConnected arrives, not here.
            mConnectionRetryCount = 0;
        }
    }

    private synchronized IPeripheral getAidlOrThrow() throws IllegalStateException {
        if (mService == null) {
            throw new IllegalStateException("Peripheral not connected");
        }
        return mService;
    }

    /**
     * The client's ServiceConnection is not called from here; recovery needs a later connect().
     */
    private void handleRemoteException(RemoteException e) {
        LogUtil.w("handleRemoteException", e);
        disconnect();
    }

    /**
     * Its only caller is disconnect(), which already holds the instance lock.
     */
    private void tearDownAllManagers() {
        synchronized (mManagerLock) {
            if (DBG) {
                LogUtil.d("tearDownAllManagers start");
            }
            for (PeripheralManagerBase manager : mServiceMap.values()) {
                manager.onIpcDisconnected();
            }
            // Cleared so that after a reconnect getManager builds new managers from the new
            // service's binders.
            mServiceMap.clear();
        }
    }

}
