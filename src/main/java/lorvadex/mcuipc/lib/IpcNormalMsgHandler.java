package lorvadex.mcuipc.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Moves events off the binder thread: sendEvents queues them on the looper, where handleEvent
 * gets them.
 */
public abstract class IpcNormalMsgHandler extends Handler {
    private final int mMsgCode;

    public IpcNormalMsgHandler(Looper looper, int msgCode) {
        super(looper);
        mMsgCode = msgCode;
    }

    public void sendEvents(int model, byte[] events) {
        sendMessage(obtainMessage(mMsgCode, model, 0, events));
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == mMsgCode) {
            handleEvent(msg.arg1, (byte[]) msg.obj);
        }
    }

    protected abstract void handleEvent(int model, byte[] event);
}
