package lorvadex.mcuipc.lib;

public final class McuIpcLibUtils {
    private McuIpcLibUtils() {
    }

    /**
     * HAL ids carry the channel in bits 16-23 and the command in bits 8-15; the low byte is not
     * part of them. True when both ids have the same channel and command.
     */
    public static boolean compareByChannelCmd(int model1, int model2) {
        return ((model1 >> 8) & 0xFFFF) == ((model2 >> 8) & 0xFFFF);
    }
}
