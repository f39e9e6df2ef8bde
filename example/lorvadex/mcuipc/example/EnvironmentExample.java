/*
 * Shows how a client app reaches the environment peripherals through the library, with Robolectric
 * acting as the Android host. hostService makes the device automotive and registers the service's
 * binder for the library's bind intent. run then creates a PeripheralManager, connects and idles
 * the main looper; the bind completes there and onServiceConnected calls useEnvironment.
 * useEnvironment registers a callback, sends data, reads it back and disconnects.
 */
package lorvadex.mcuipc.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.lorvadex.mcuipcservice.McuIpcService;

import java.util.Arrays;

import lorvadex.mcuipc.lib.manager.EnvironmentPeripheralManager;
import lorvadex.mcuipc.lib.manager.PeripheralManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a calling app does with the library, against the stand-in MCU IPC service from stubs/,
 * with Robolectric as the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentExample {

    /** The host's part: an automotive device on which the MCU IPC service can be bound. */
    public static McuIpcService hostService(Application app) {
        // createMe returns null unless this feature is present, so it must be set before any
        // PeripheralManager is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true);
        McuIpcService service = new McuIpcService();
        // Robolectric hands over the binder only when the library's bind intent matches this
        // action and package.
        Intent intent = new Intent(PeripheralManager.SERVICE_INTERFACE_NAME).setPackage("com.lorvadex.mcuipcservice");
        // The binder comes from the caller's own service instance, so tests can inspect that
        // service's listeners and data directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.lorvadex.mcuipcservice", McuIpcService.class.getName()),
                service.onBind(intent));
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        hostService(app);

        // A one-element array lets the anonymous connection read the manager that is assigned
        // after the connection is built.
        final PeripheralManager[] peripherals = new PeripheralManager[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                System.out.println("connected to " + name.getClassName());
                try {
                    // This runs during the idle call in run, after the manager was stored, so the
                    // array slot is already filled.
                    useEnvironment(peripherals[0]);
                } catch (Exception e) {
                    // onServiceConnected cannot throw checked exceptions, so failures are wrapped
                    // in an unchecked one.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Because unbinding skips this callback, the disconnect in useEnvironment prints
                // nothing here; only a lost service does.
                System.out.println("disconnected from " + name.getClassName());
            }
        };
        peripherals[0] = PeripheralManager.createMe(app, connection);
        peripherals[0].connect();
        // Until the main looper is idled the bind is only pending, and no connection callback has
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void useEnvironment(PeripheralManager peripherals) throws Exception {
        // getManager returns Object, so a cast is needed; repeated calls return the same instance.
        EnvironmentPeripheralManager environment = (EnvironmentPeripheralManager)
                peripherals.getManager(EnvironmentPeripheralManager.MANAGER_NAME);
        PeripheralManager.EventCallback callback = new PeripheralManager.EventCallback() {
            @Override
            public void onDataEvent(int model, byte[] value) {
                // Events carry an index into HAL_MODEL, while getModelName takes a HAL id, so the
                // index is mapped first.
                System.out.println("event: model " + model + " ("
                        + EnvironmentPeripheralManager.getModelName(
                                EnvironmentPeripheralManager.HAL_MODEL[model])
                        + ") " + Arrays.toString(value));
            }

            @Override
            public void onConfigEvent(int model, byte[] value) {
            }
        };
        // Delivery does not filter by the registered model, so this callback also gets the
        // FRAGRANCE event below.
        environment.registerCallback(callback, EnvironmentPeripheralManager.SEAT);
        environment.send(EnvironmentPeripheralManager.SEAT, new byte[] {1, 2});
        environment.send(EnvironmentPeripheralManager.FRAGRANCE, new byte[] {7});
        // Events are queued on the handler's looper and reach the callback only when it runs here.
        shadowOf(Looper.getMainLooper()).idle();
        // readLastData returns the bytes last sent for that model, here [1, 2] and then [7].
        System.out.println("last seat data: "
                + Arrays.toString(environment.readLastData(EnvironmentPeripheralManager.SEAT)));
        System.out.println("last fragrance data: "
                + Arrays.toString(environment.readLastData(EnvironmentPeripheralManager.FRAGRANCE)));
        System.out.println("available: " + environment.isAvailable());
        environment.unregisterCallback(callback, EnvironmentPeripheralManager.SEAT);
        // Disconnecting unbinds the service without calling onServiceDisconnected.
        peripherals.disconnect();
    }
}
