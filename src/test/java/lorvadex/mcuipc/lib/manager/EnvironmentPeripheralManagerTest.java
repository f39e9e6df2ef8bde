/*
 * Tests EnvironmentPeripheralManager against the service that EnvironmentExample.hostService
 * registers. setUp connects a PeripheralManager and idles the main looper before asking for the
 * manager, because getManager throws until the bind completes. Tests reach into
 * service.environment to check which listeners are registered or to push HAL ids that the manager
 * never sends. Every delivery check idles first, since events arrive through the looper.
 */
package lorvadex.mcuipc.lib.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.lorvadex.mcuipcservice.McuIpcService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorvadex.mcuipc.example.EnvironmentExample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentPeripheralManagerTest {
    private McuIpcService service;
    private EnvironmentPeripheralManager env;

    /** Records each event as "model:bytes". */
    private static class Recorder implements PeripheralManager.EventCallback {
        /**
         * Kept in arrival order, so assertions check the sequence as well as the content.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onDataEvent(int model, byte[] value) {
            events.add(model + ":" + Arrays.toString(value));
        }

        @Override
        public void onConfigEvent(int model, byte[] value) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // The automotive feature and the bind target must exist before createMe runs.
        service = EnvironmentExample.hostService(RuntimeEnvironment.getApplication());
        PeripheralManager pm = PeripheralManager.createMe(RuntimeEnvironment.getApplication(),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                });
        pm.connect();
        idle();
        // getManager returns Object; the name selects the environment manager.
        env = (EnvironmentPeripheralManager) pm.getManager(EnvironmentPeripheralManager.MANAGER_NAME);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsReachEveryCallbackOnTheHandlersLooper() throws Exception {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        env.registerCallback(first, EnvironmentPeripheralManager.SEAT);
        env.registerCallback(second, EnvironmentPeripheralManager.FRAGRANCE);
        // The event is sent now but only queued, as the empty list right after shows.
        env.send(EnvironmentPeripheralManager.FRAGRANCE, new byte[] {3});
        assertTrue(first.events.isEmpty());
        idle();
        // first was registered for SEAT yet still gets the FRAGRANCE event, reported with model
        // index 3.
        assertEquals(List.of("3:[3]"), first.events);
        assertEquals(List.of("3:[3]"), second.events);

        env.unregisterCallback(first, EnvironmentPeripheralManager.SEAT);
        env.unregisterCallback(second, EnvironmentPeripheralManager.FRAGRANCE);
        // Once both callbacks are unregistered the service holds no listener, so the SEAT send
        // below reaches neither recorder.
        assertTrue(service.environment.listeners.isEmpty());
        env.send(EnvironmentPeripheralManager.SEAT, new byte[] {4});
        idle();
        assertEquals(1, first.events.size());
        assertEquals(1, second.events.size());
    }

    @Test
    public void eventIdsMapToModelsByChannelAndCommand() throws Exception {
        Recorder recorder = new Recorder();
        env.registerCallback(recorder, EnvironmentPeripheralManager.SEAT);
        // FINGER_PRINT's HAL id; the next two events alter it in different bytes.
        int fingerPrint = EnvironmentPeripheralManager.HAL_MODEL[EnvironmentPeripheralManager.FINGER_PRINT];
        // Adding 1 changes only the low byte, which matching ignores, so the event arrives as a
        // known model, index 1.
        service.environment.sendData(fingerPrint + 1, new byte[] {1});
        // Adding 0x10000 changes the channel byte, so no model matches; the event is still
        // delivered, with model -1.
        service.environment.sendData(fingerPrint + 0x10000, new byte[] {2});
        idle();
        assertEquals(List.of("1:[1]", "-1:[2]"), recorder.events);
    }

    @Test
    public void sendThenReadLastData() throws Exception {
        // Nothing has been sent for this model yet, so there is no last data.
        assertNull(env.readLastData(EnvironmentPeripheralManager.HEART_RATE));
        assertTrue(env.send(EnvironmentPeripheralManager.HEART_RATE, new byte[] {9, 8}));
        assertArrayEquals(new byte[] {9, 8}, env.readLastData(EnvironmentPeripheralManager.HEART_RATE));
        assertTrue(env.isAvailable());
    }

    @Test
    public void modelNameOfHalId() {
        // getModelName expects a HAL id; given a bare index such as SEAT it returns the fallback
        // string instead.
        assertEquals("Seat", EnvironmentPeripheralManager.getModelName(
                EnvironmentPeripheralManager.HAL_MODEL[EnvironmentPeripheralManager.SEAT]));
        assertEquals("unkown", EnvironmentPeripheralManager.getModelName(EnvironmentPeripheralManager.SEAT));
    }
}
