package lorvadex.mcuipc.lib;

/**
 * Entry point of the MCU IPC service: hands out the binder of one peripheral service by name.
 */
interface IPeripheral {
    IBinder getService(String serviceName);
}
