package lorvadex.mcuipc.lib;

/**
 * Registered with a peripheral service to hear of changes of a HAL channel/command id.
 */
interface IPeripheralBaseListener {
    void onPelChanged(int model, in byte[] events);
    String getClientName();
}
