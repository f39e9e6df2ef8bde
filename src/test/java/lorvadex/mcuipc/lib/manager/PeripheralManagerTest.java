/*
 * Tests PeripheralManager's connection lifecycle against the service registered by
 * EnvironmentExample.hostService. This covers the automotive check in createMe, the connecting and
 * connected states, and retrying a refused bind until it is reported as a disconnect. It also
 * covers caching in getManager, teardown on disconnect or service loss, construction from an
 * IPeripheral already held, and a race between getManager and disconnect. The counters record how
 * often the manager forwards each ServiceConnection callback to the client passed to createMe.
 */
package lorvadex.mcuipc.lib.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.lorvadex.mcuipcservice.McuIpcService;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import lorvadex.mcuipc.example.EnvironmentExample;
import lorvadex.mcuipc.lib.IPeripheral;
import lorvadex.mcuipc.lib.IpcNotConnectException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeripheralManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private McuIpcService service;
    private int connected;
    private int disconnected;
    private final ServiceConnection client = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connected++;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            disconnected++;
        }
    };

    @Before
    public void setUp() {
        service = EnvironmentExample.hostService(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns a manager whose bind has completed, because the looper was idled after connect.
     */
    private PeripheralManager connected() {
        PeripheralManager pm = PeripheralManager.createMe(app, client);
        pm.connect();
        idle();
        return pm;
    }

    @Test
    public void createMeNeedsAutomotiveFeature() {
        assertNotNull(PeripheralManager.createMe(app, client));
        // createMe checks the feature on every call, so switching it off makes the next call
        // return null.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, false);
        assertNull(PeripheralManager.createMe(app, client));
    }

    @Test
    public void connect() {
        PeripheralManager pm = PeripheralManager.createMe(app, client);
        pm.connect();
        // Right after connect the bind is pending: connecting is true and connected is false until
        // the looper runs.
        assertTrue(pm.isConnecting());
        assertFalse(pm.isConnected());
        idle();
        assertEquals(1, connected);
        assertFalse(pm.isConnecting());
        assertTrue(pm.isConnected());
        // Calling connect on a connected manager is rejected.
        assertThrows(IllegalStateException.class, pm::connect);
    }

    @Test
    public void refusedBindIsRetriedThenReportedAsDisconnected() {
        // Every bindService for the library's action is now refused.
        shadowOf(app).declareActionUnbindable(PeripheralManager.SERVICE_INTERFACE_NAME);
        PeripheralManager pm = PeripheralManager.createMe(app, client);
        pm.connect();
        // The retries span 18 × 500 = 9000 ms; one millisecond short of that the manager is still
        // connecting and has reported nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(18 * 500 - 1));
        assertEquals(0, disconnected);
        assertTrue(pm.isConnecting());
        // At exactly 9000 ms it gives up: the client gets one onServiceDisconnected, connecting
        // turns false, and onServiceConnected never ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, disconnected);
        assertFalse(pm.isConnecting());
        assertEquals(0, connected);
    }

    @Test
    public void getManager() throws Exception {
        PeripheralManager pm = PeripheralManager.createMe(app, client);
        // Before connect there is no service to ask, so getManager throws.
        assertThrows(IllegalStateException.class,
                () -> pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME));
        pm.connect();
        idle();
        Object manager = pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME);
        assertTrue(manager instanceof EnvironmentPeripheralManager);
        // A second call returns the cached instance; an unknown name gives null.
        assertSame(manager, pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME));
        assertNull(pm.getManager("Unknown"));
    }

    @Test
    public void disconnect() throws Exception {
        PeripheralManager pm = connected();
        EnvironmentPeripheralManager env = (EnvironmentPeripheralManager)
                pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME);
        // Even a null callback registers one listener with the service.
        env.registerCallback(null, EnvironmentPeripheralManager.SEAT);
        assertEquals(1, service.environment.listeners.size());
        // disconnect removes that listener from the service and unbinds once, but does not call
        // the client's onServiceDisconnected.
        pm.disconnect();
        assertTrue(service.environment.listeners.isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(pm.isConnected());
        assertEquals(0, disconnected);
    }

    @Test
    public void lostServiceTearsDownManagersOnce() throws Exception {
        PeripheralManager pm = connected();
        Object manager = pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME);
        ((EnvironmentPeripheralManager) manager).registerCallback(null, EnvironmentPeripheralManager.SEAT);
        // The connection the manager bound with; calling it directly acts as the system reporting
        // the service lost.
        ServiceConnection bound = shadowOf(app).getBoundServiceConnections().get(0);
        bound.onServiceDisconnected(new ComponentName(app, McuIpcService.class));
        // The loss is forwarded to the client once, the listener is cleared, and the manager
        // unbinds itself.
        assertEquals(1, disconnected);
        assertTrue(service.environment.listeners.isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(pm.isConnected());

        pm.connect();
        idle();
        // Reconnecting builds fresh managers rather than reusing the one from before the loss.
        assertNotSame(manager, pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME));
    }

    @Test
    public void alreadyConnectedServiceNeedsNoBind() throws Exception {
        IPeripheral peripheral = IPeripheral.Stub.asInterface(service.onBind(null));
        // A manager built from an IPeripheral is connected at once and never calls bindService.
        PeripheralManager pm = new PeripheralManager(app, peripheral, new Handler(Looper.getMainLooper()));
        assertTrue(pm.isConnected());
        assertTrue(pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME)
                instanceof EnvironmentPeripheralManager);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void remoteFailureInGetManagerWhileDisconnectingDoesNotDeadlock() throws Exception {
        // inGetService signals that the getter is inside the remote call; fail releases that call
        // so it throws.
        CountDownLatch inGetService = new CountDownLatch(1);
        CountDownLatch fail = new CountDownLatch(1);
        // getService blocks until released and then fails as a lost remote would.
        IPeripheral failing = new IPeripheral.Stub() {
            @Override
            public IBinder getService(String serviceName) throws RemoteException {
                inGetService.countDown();
                try {
                    fail.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new RemoteException("gone");
            }
        };
        PeripheralManager pm = new PeripheralManager(app, failing, new Handler(Looper.getMainLooper()));
        Thread getter = new Thread(() -> {
            try {
                // getManager turns the RemoteException into null rather than throwing.
                assertNull(pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME));
            } catch (IpcNotConnectException e) {
                throw new AssertionError(e);
            }
        });
        Thread disconnecter = new Thread(pm::disconnect);
        // Daemon threads keep a deadlock from holding the JVM open; the timed joins and isAlive
        // checks detect it instead.
        getter.setDaemon(true);
        disconnecter.setDaemon(true);
        getter.start();
        inGetService.await();
        disconnecter.start();
        // BLOCKED means disconnect is waiting to enter a monitor, so the failure is injected while
        // both calls overlap.
        while (disconnecter.getState() != Thread.State.BLOCKED) {
            Thread.sleep(1);
        }
        fail.countDown();
        getter.join(5000);
        disconnecter.join(5000);
        assertFalse(getter.isAlive());
        assertFalse(disconnecter.isAlive());
        // Both threads finished and the manager ends up disconnected.
        assertFalse(pm.isConnected());
    }

    @Test
    public void notConnectedMessageFromService() {
        IllegalStateException notConnected =
                new IllegalStateException(PeripheralManager.IPC_NOT_CONNECTED_EXCEPTION_MSG);
        IllegalStateException other = new IllegalStateException("other");
        // check maps that message to IpcNotConnectException and rethrows any other exception as
        // the same object.
        assertThrows(IpcNotConnectException.class,
                () -> PeripheralManager.checkNotConnectedExceptionFromService(notConnected));
        assertSame(other, assertThrows(IllegalStateException.class,
                () -> PeripheralManager.checkNotConnectedExceptionFromService(other)));
        // hide swallows the not-connected exception but still rethrows any other one unchanged.
        PeripheralManager.hideNotConnectedExceptionFromService(notConnected);
        assertSame(other, assertThrows(IllegalStateException.class,
                () -> PeripheralManager.hideNotConnectedExceptionFromService(other)));
    }
}
