package lorvadex.mcuipc.lib;

import lorvadex.mcuipc.lib.IPeripheralBaseListener;

/**
 * The Environment peripherals. Models are HAL channel/command ids.
 */
interface IPeripheralEnvironment {
    void registerListener(IPeripheralBaseListener listener, int flags, int model);
    void unregisterListener(IPeripheralBaseListener listener, int model);
    boolean isAvailable();
    byte[] getDataFromCmd(int model);
    boolean sendData(int model, in byte[] value);
    void onDisconnected();
}
