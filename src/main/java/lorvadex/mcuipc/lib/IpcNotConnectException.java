package lorvadex.mcuipc.lib;

/**
 * Thrown when the MCU IPC service reports that it is not connected to the MCU.
 */
public class IpcNotConnectException extends Exception {
    public IpcNotConnectException() {
        super();
    }
}
