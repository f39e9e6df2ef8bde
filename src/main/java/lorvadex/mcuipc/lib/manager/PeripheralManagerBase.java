package lorvadex.mcuipc.lib.manager;

import android.util.Log;

import lorvadex.mcuipc.lib.IpcNotConnectException;

/**
 * Each per-service manager implements this. The channel is the manager's own model index.
 */
public interface PeripheralManagerBase {

    /**
     * This register call back.
     */
    void registerCallback(PeripheralManager.EventCallback listener, int channel) throws IpcNotConnectException;

    /**
     * This unregister call back.
     */
    void unregisterCallback(PeripheralManager.EventCallback listener, int channel) throws IpcNotConnectException;

    /**
     * This read the last data.
     */
    byte[] readLastData(int channel) throws IpcNotConnectException;

    /**
     * This send command.
     */
    boolean send(int channel, byte[] data) throws IpcNotConnectException;

    /**
     * The default only logs. It is called from tearDownAllManagers just before the manager is
     * dropped.
     */
    default void onIpcDisconnected() {
        Log.d("PeripheralManagerBase", "PeripheralManagerBase." + this
                + "//onIpcDisconnected!!!");
    }

}
