/*
 * Stand-in for the MCU IPC service of the car's head unit, which can't be had here. It keeps the
 * Environment peripherals' data in memory instead of commanding the MCU.
 */
package com.lorvadex.mcuipcservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lorvadex.mcuipc.lib.IPeripheral;
import lorvadex.mcuipc.lib.IPeripheralBaseListener;
import lorvadex.mcuipc.lib.IPeripheralEnvironment;

/**
 * Binding returns a peripheral object that resolves only the name "Environment", to a single
 * shared object; that object's sendData stores the bytes per model, then calls every registered
 * listener outside the lock, and always returns true.
 */
public class McuIpcService extends Service {
    public final Environment environment = new Environment();

    private final IPeripheral.Stub mPeripheral = new IPeripheral.Stub() {
        @Override
        public IBinder getService(String serviceName) {
            return "Environment".equals(serviceName) ? environment : null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mPeripheral;
    }

    public static class Environment extends IPeripheralEnvironment.Stub {
        /** Registered listeners, by their binder. */
        public final Map<IBinder, IPeripheralBaseListener> listeners = new LinkedHashMap<>();
        private final Map<Integer, byte[]> mData = new HashMap<>();

        @Override
        public synchronized void registerListener(IPeripheralBaseListener listener, int flags, int model) {
            listeners.put(listener.asBinder(), listener);
        }

        @Override
        public synchronized void unregisterListener(IPeripheralBaseListener listener, int model) {
            listeners.remove(listener.asBinder());
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public synchronized byte[] getDataFromCmd(int model) {
            return mData.get(model);
        }

        @Override
        public boolean sendData(int model, byte[] value) throws RemoteException {
            IPeripheralBaseListener[] targets;
            synchronized (this) {
                mData.put(model, value);
                targets = listeners.values().toArray(new IPeripheralBaseListener[0]);
            }
            for (IPeripheralBaseListener listener : targets) {
                listener.onPelChanged(model, value);
            }
            return true;
        }

        @Override
        public synchronized void onDisconnected() {
            listeners.clear();
        }
    }
}
