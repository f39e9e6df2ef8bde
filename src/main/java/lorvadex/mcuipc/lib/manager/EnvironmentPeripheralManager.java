/*
 * Wraps one remote environment-peripheral service for six models (heart rate, finger print, seat,
 * fragrance, ambient light, stream media). Every outbound call turns the public index 0–5 into a
 * HAL id through HAL_MODEL. Events from the service arrive at the binder-side HalListener and are
 * queued on an IpcNormalMsgHandler built on the caller's Handler looper. From there they reach
 * every registered EventCallback, with the HAL id mapped back to a public index. The callback set,
 * guarded by the instance lock, also decides when the single HAL listener is attached and
 * detached. RemoteExceptions are absorbed and become false, null or no-op results.
 */
package lorvadex.mcuipc.lib.manager;

import android.annotation.IntDef;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArraySet;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import lorvadex.mcuipc.lib.IPeripheralBaseListener;
import lorvadex.mcuipc.lib.IPeripheralEnvironment;
import lorvadex.mcuipc.lib.IpcNormalMsgHandler;
import lorvadex.mcuipc.lib.IpcNotConnectException;
import lorvadex.mcuipc.lib.McuIpcLibUtils;

public final class EnvironmentPeripheralManager implements PeripheralManagerBase {
    private static final String TAG = "EnvironmentPeripheralManager";
    private static final boolean DBG = PeripheralManager.DBG;

    /**
     * Every add, remove and the snapshot in handleOnChangeEvent happen under the instance lock.
     * Its emptiness drives service registration: the first add attaches the HAL listener and the
     * remove that empties it detaches it.
     */
    private final ArraySet<PeripheralManager.EventCallback> mCallbacks = new ArraySet<>();
    /**
     * Non-null only between the registerCallback that fills an empty set and the
     * unregisterCallback that empties it again; a fresh HalListener is built each time.
     */
    private HalListener mListenerHal = null;
    private final IPeripheralEnvironment mService;
    private final IpcNormalMsgHandler mHandler;

    public static final String MANAGER_NAME = "Environment";

    /**
     * Durations are milliseconds written as seconds times 1000, e.g. 30 * 1000 = 30000 ms and 180
     * * 1000 = 180000 ms.
     */
    public static final int HEART_RATE_AUTO_CLOSE_DURATION = 30 * 1000;
    public static final int FINGER_PRINT_AUTO_CLOSE_DURATION = 180 * 1000;
    public static final int SEAT_AUTO_CLOSE_DURATION = 30 * 1000;
    public static final int FRAGRANCE_PRINT_AUTO_CLOSE_DURATION = 30 * 1000;
    public static final int AMBIENT_LIGHT_PRINT_AUTO_CLOSE_DURATION = 30 * 1000;
    public static final int STREAM_MEDIA_PRINT_AUTO_CLOSE_DURATION = 180 * 1000;

    public static final String PERMISSION_HEART_RATE_LM_R = "lorvadex.peripheral.lm.permission.HEART_RATE_R";
    public static final String PERMISSION_HEART_RATE_LM_W = "lorvadex.peripheral.lm.permission.HEART_RATE_W";
    public static final String PERMISSION_FINGER_PRINT_LM_R = "lorvadex.peripheral.lm.permission.FINGER_PRINT_R";
    public static final String PERMISSION_FINGER_PRINT_LM_W = "lorvadex.peripheral.lm.permission.FINGER_PRINT_W";
    public static final String PERMISSION_SEAT_LM_R = "lorvadex.peripheral.lm.permission.SEAT_R";
    public static final String PERMISSION_SEAT_LM_W = "lorvadex.peripheral.lm.permission.SEAT_W";
    public static final String PERMISSION_FRAGRANCE_LM_R = "lorvadex.peripheral.lm.permission.FRAGRANCE_R";
    public static final String PERMISSION_FRAGRANCE_LM_W = "lorvadex.peripheral.lm.permission.FRAGRANCE_W";
    public static final String PERMISSION_AMBIENT_LIGHT_LM_R = "lorvadex.peripheral.lm.permission.AMBIENT_LIGHT_R";
    public static final String PERMISSION_AMBIENT_LIGHT_LM_W = "lorvadex.peripheral.lm.permission.AMBIENT_LIGHT_W";
    public static final String PERMISSION_STREAM_MEDIA_LM_R = "lorvadex.peripheral.lm.permission.STREAM_MEDIA_R";
    public static final String PERMISSION_STREAM_MEDIA_LM_W = "lorvadex.peripheral.lm.permission.STREAM_MEDIA_W";

    public static final String BR_EVENT_MOD_FINGER_PRINT = "lorvadex.intent.action.FINGER_PRINT";
    public static final String BR_EVENT_MOD_HEART_RATE = "lorvadex.intent.action.HEART_RATE";
    public static final String BR_EVENT_MOD_SEAT = "lorvadex.intent.action.SEAT";
    public static final String BR_EVENT_MOD_FRAGRANCE = "lorvadex.intent.action.FRAGRANCE";
    public static final String BR_EVENT_MOD_AMBIENT_LIGHT = "lorvadex.intent.action.AMBIENT_LIGHT";
    public static final String BR_EVENT_MOD_STREAM_MEDIA = "lorvadex.intent.action.STREAM_MEDIA";
    public static final String BR_EVENT_ACTION = "life";
    public static final String BR_EVENT_ACTION_START = "start";
    public static final String BR_EVENT_ACTION_STOP = "stop";
    public static final String BR_EVENT_PKG_HEART_RATE = "of.media.bq";
    public static final String BR_EVENT_PKG_FINGER_PRINT = "of.media.bq";
    public static final String BR_EVENT_PKG_SEAT = "of.media.bq";
    public static final String BR_EVENT_PKG_FRAGRANCE = "of.media.bq";
    public static final String BR_EVENT_PKG_AMBIENT_LIGHT = "of.media.bq";
    public static final String BR_EVENT_PKG_STREAM_MEDIA = "of.media.bq";

    /**
     * Legal model arguments for the public methods are 0 to 5, each also an index into HAL_MODEL,
     * so any other value makes HAL_MODEL[model] throw ArrayIndexOutOfBoundsException.
     */
    @IntDef({HEART_RATE, FINGER_PRINT, SEAT, FRAGRANCE, AMBIENT_LIGHT, STREAM_MEDIA })
    public @interface EnvPmModel {}
    public static final int HEART_RATE = 0;
    public static final int FINGER_PRINT = 1;
    public static final int SEAT = 2;
    public static final int FRAGRANCE = 3;
    public static final int AMBIENT_LIGHT = 4;
    public static final int STREAM_MEDIA = 5;

    // HAL channel/command ids, indexed by the public model numbers above
    public static final int[] HAL_MODEL = new int[] {
            65804,
            197638,
            196870,
            197126,
            197382,
            197894
    };

    /**
     * Takes a HAL id, not a public index: getModelName(HAL_MODEL[SEAT]) is getModelName(196870)
     * and yields "Seat", while getModelName(SEAT), i.e. 2, falls to the default branch, logs an
     * error and returns "unkown".
     */
    public static final String getModelName(int model) {
        String ret = "unkown";

        switch (model) {
            case 65804:
                ret = "Heart rate";
                break;

            case 197638:
                ret = "Finger print";
                break;

            case 197894:
                ret = "stream media";
                break;

            case 197382:
                ret = "ambient light";
                break;

            case 197126:
                ret = "Fragrance";
                break;

            case 196870:
                ret = "Seat";
                break;

            default:
                Log.e(TAG, "Unexpected message: " + model);
                break;
        }
        return ret;
    }

    /**
     * Holds the manager only weakly, so the service's reference to this stub does not keep the
     * manager reachable; events that arrive after the manager is collected are dropped.
     */
    private static class HalListener extends IPeripheralBaseListener.Stub {
        private final WeakReference<EnvironmentPeripheralManager> mMgr;

        HalListener(EnvironmentPeripheralManager mgr) {
            mMgr = new WeakReference<>(mgr);
        }

        @Override
        public void onPelChanged(int model, byte[] events) throws RemoteException {
            EnvironmentPeripheralManager mgr = mMgr.get();
            if (mgr != null) {
                mgr.doHandleEvent(model, events);
            }
        }

        @Override
        public String getClientName() throws RemoteException {
            // The same fixed name is reported for every instance.
            return TAG;
        }
    }

    /**
     * Does no dispatch itself; it queues the raw HAL id and bytes on mHandler, whose handleEvent
     * override calls handleOnChangeEvent on that handler's looper.
     */
    private void doHandleEvent(int model, byte[] events) {
        if (DBG) {
            Log.d(TAG, "doHandleEvent.start.model=" + model + "//value=" + events);
        }
        this.mHandler.sendEvents(model, events);
    }

    private void handleOnChangeEvent(int model, byte[] value) {
        if (DBG) {
            Log.d(TAG, "handleOnChangeEvent.start.model=" + model + "//value=" + value);
        }
        ArraySet<PeripheralManager.EventCallback> listeners;
        // The set is copied under the lock so callbacks run without holding it and may register or
        // unregister during dispatch without disturbing this loop.
        synchronized (this) {
            listeners = new ArraySet<>(mCallbacks);
        }
        if (!listeners.isEmpty()) {
            Iterator<PeripheralManager.EventCallback> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                PeripheralManager.EventCallback observer = iterator.next();
                // Each callback gets the public index, e.g. HAL id 197382 becomes AMBIENT_LIGHT
                // (4); an id with no match is delivered as -1. Only onDataEvent is called here,
                // never onConfigEvent.
                observer.onDataEvent(getPublicModel(model), value);
            }
        }
    }

    /**
     * handler must be non-null because its looper is read at once; PeripheralManager passes its
     * event handler, which is never null.
     */
    public EnvironmentPeripheralManager(IBinder service, Context context, Handler handler) {
        mService = IPeripheralEnvironment.Stub.asInterface(service);
        mHandler = new IpcNormalMsgHandler(handler.getLooper(), 0) {
            @Override
            protected void handleEvent(int model, byte[] event) {
                handleOnChangeEvent(model, event);
            }
        };
    }

    /**
     * The HAL listener is attached only when the set is empty, so the service learns only the HAL
     * id of the first caller's model; later calls with other models just join the set. A
     * RemoteException is logged and swallowed and the callback is still added, so the caller sees
     * no failure. Adding a callback already present leaves the set unchanged.
     */
    @Override
    synchronized public void registerCallback(PeripheralManager.EventCallback callback, @EnvPmModel int model) throws IpcNotConnectException {
        if (DBG) {
            Log.d(TAG, "registerCallback.start.model=" + model);
        }

        if (mCallbacks.isEmpty()) {
            mListenerHal = new HalListener(this);
            try {
                mService.registerListener(mListenerHal, -1, HAL_MODEL[model]);
            } catch (RemoteException e) {
                if (DBG) {
                    Log.d(TAG, "registerCallback.fail:" + e);
                }
            }
        }
        mCallbacks.add(callback);
    }

    /**
     * Removing an absent callback changes nothing, yet if the set is then empty the listener is
     * detached using this call's model. A detach failure is ignored and mListenerHal is cleared
     * either way, so the next registerCallback builds a new listener.
     */
    @Override
    synchronized public void unregisterCallback(PeripheralManager.EventCallback callback, @EnvPmModel int model) throws IpcNotConnectException {
        if (DBG) {
            Log.d(TAG, "unregisterCallback.start.model=" + model);
        }

        mCallbacks.remove(callback);
        if (mCallbacks.isEmpty()) {
            try {
                mService.unregisterListener(mListenerHal, HAL_MODEL[model]);
            } catch (RemoteException e) {
            }
            mListenerHal = null;
        }
    }

    /**
     * A RemoteException reads as unavailable.
     */
    public boolean isAvailable() throws IpcNotConnectException {
        boolean ret;
        try {
            ret = mService.isAvailable();
        } catch (RemoteException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns what the service holds for the model's HAL id, or null when the remote call fails.
     */
    @Override
    public byte[] readLastData(@EnvPmModel int model) throws IpcNotConnectException {
        byte[] ret;
        try {
            ret = mService.getDataFromCmd(HAL_MODEL[model]);
        } catch (RemoteException e) {
            ret = null;
        }
        return ret;
    }

    /**
     * false means either the service refused or the remote call failed; the caller cannot tell the
     * two apart.
     */
    @Override
    public boolean send(@EnvPmModel int model, byte[] value) throws IpcNotConnectException {
        boolean ret;
        try {
            ret = mService.sendData(HAL_MODEL[model], value);
        } catch (RemoteException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Called from PeripheralManager.tearDownAllManagers while it holds its locks; a failing call
     * is ignored so teardown of the other managers goes on.
     */
    @Override
    public void onIpcDisconnected() {
        try {
            mService.onDisconnected();
        } catch (RemoteException e) {
        }
    }

    // Maps a HAL channel/command id back to its public model index
    private int getPublicModel(int model) {
        // The first entry that McuIpcLibUtils.compareByChannelCmd accepts wins, so its index is
        // the result.
        for (int i = 0; i < HAL_MODEL.length; i++)
        {
            if (McuIpcLibUtils.compareByChannelCmd(HAL_MODEL[i], model))
            {
                return i;
            }
        }
        // No entry matched; this -1 reaches callbacks unchanged.
        return -1;
    }
}
