/*
 * Drives one BluetoothJavaSource inside Robolectric, with a shadowed default adapter holding two
 * bonded devices, and checks what it publishes. Subscriptions go through activateContext with JSON
 * options and a byte key, and the shared publisher lambda records each update into mPublished.
 * Adapter state changes are faked with a sticky ACTION_STATE_CHANGED broadcast followed by idling
 * the main looper. Event publishes are therefore read back at once with poll or drain, while state
 * publishes are awaited with a timeout in next().
 */
package com.intel.aware.source.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJavaSourceTest {
    private static final String EVENT = "{\"operator\":\"event\"}";
    private static final String PAIRED = "{\"operator\":\"state\",\"queryoperator\":\"paired\"}";
    private static final String REMEMBERED = "{\"operator\":\"state\",\"queryoperator\":\"remembered\"}";
    /**
     * Phone comes before Watch here because setUp adds them to a LinkedHashSet in that order, and
     * the assertions compare the exact JSON text.
     */
    private static final String DEVICES = "[{\"name\":\"Phone\",\"address\":\"00:11:22:33:44:55\"},"
            + "{\"name\":\"Watch\",\"address\":\"66:77:88:99:AA:BB\"}]";

    /** Each publish as "KEY <- VALUE", the key read at the moment of the publish. */
    private final BlockingQueue<String> mPublished = new LinkedBlockingQueue<String>();
    /**
     * The key recorded is the one carried in item.dataSet, not the first argument, so a test fails
     * if the source labels an update with the wrong subscriber.
     */
    private final SourcePublisher mPublisher =
            (dataSet, item) -> mPublished.add(new String(item.dataSet.value) + " <- " + item.value);
    private BluetoothJavaSource mSource;
    private BluetoothAdapter mAdapter;

    @Before
    public void setUp() {
        // Unlike SourceHost, this never calls init, so activateContext must work without it.
        mSource = Robolectric.setupService(BluetoothJavaSource.class);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        bonded.add(device("Phone", "00:11:22:33:44:55"));
        bonded.add(device("Watch", "66:77:88:99:AA:BB"));
        shadowOf(mAdapter).setBondedDevices(bonded);
    }

    @Test
    public void eventPublishesOnAndOffToEachSubscriberUnderItsOwnKey() throws Exception {
        assertTrue(subscribe("a", EVENT));
        assertTrue(subscribe("b", EVENT));
        // The poll with no timeout is immediate, which is enough because sendState has already
        // idled the looper: TURNING_ON must publish nothing at all.
        sendState(BluetoothAdapter.STATE_TURNING_ON);
        assertNull(mPublished.poll());

        sendState(BluetoothAdapter.STATE_OFF);
        assertEquals(Set.of("a <- {\"turnon\":false}", "b <- {\"turnon\":false}"), drain());
        sendState(BluetoothAdapter.STATE_ON);
        // For event updates turnon comes before paired, while the state query in the next test
        // gives paired first; both orders are pinned by exact string comparison.
        String on = "{\"turnon\":true,\"paired\":" + DEVICES + "}";
        assertEquals(Set.of("a <- " + on, "b <- " + on), drain());
    }

    @Test
    public void statePairedListsBondedDevicesWhenOnAndTurnonFalseWhenOff() throws Exception {
        // No broadcast is sent, so the state query's turnon:true can only come from the adapter's
        // current state.
        mAdapter.enable();
        assertTrue(subscribe("s", PAIRED));
        assertEquals("s <- {\"paired\":" + DEVICES + ",\"turnon\":true}", next());

        mAdapter.disable();
        assertTrue(subscribe("t", PAIRED));
        assertEquals("t <- {\"turnon\":false}", next());
    }

    @Test
    public void stateRememberedListsBondedDevicesWhenOn() throws Exception {
        mAdapter.enable();
        assertTrue(subscribe("r", REMEMBERED));
        assertEquals("r <- {\"paired\":" + DEVICES + ",\"turnon\":true}", next());
    }

    @Test
    public void unsubscribeRemovesEventAndStateKeys() throws Exception {
        assertTrue(subscribe("a", EVENT));
        assertTrue(subscribe("b", EVENT));
        assertTrue(mSource.deactivateContext(dataSet("a")));
        sendState(BluetoothAdapter.STATE_OFF);
        assertEquals(Set.of("b <- {\"turnon\":false}"), drain());

        assertTrue(mSource.deactivateContext(dataSet("b")));
        // Once the last event subscriber is gone, the application has no receiver left registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        sendState(BluetoothAdapter.STATE_ON);
        assertNull(mPublished.poll());

        assertTrue(subscribe("s", REMEMBERED));
        next();
        assertTrue(mSource.deactivateContext(dataSet("s")));
        // A second deactivate of the same key returns false rather than throwing.
        assertFalse("an unknown key", mSource.deactivateContext(dataSet("s")));
    }

    @Test
    public void nullArgumentsThrowInvalidParam() {
        SubscriptionTuplet tuplet = tuplet(EVENT);
        assertInvalidParam("tuplet == null", () -> mSource.activateContext(null, dataSet("a"), mPublisher));
        assertInvalidParam("dataSet == null", () -> mSource.activateContext(tuplet, null, mPublisher));
        assertInvalidParam("sourcePublisher == null", () -> mSource.activateContext(tuplet, dataSet("a"), null));
        // Each call has exactly one null, and the expected message names that argument.
        assertInvalidParam("dataSet == null", () -> mSource.deactivateContext(null));
    }

    @Test
    public void unusableOptionsReturnFalseAndPublishNothing() throws Exception {
        // The adapter is on, so the three rejections can only come from the options themselves: an
        // unknown operator, an unknown queryoperator and text that is not JSON.
        mAdapter.enable();
        assertFalse(subscribe("u", "{\"operator\":\"poll\"}"));
        assertFalse(subscribe("q", "{\"operator\":\"state\",\"queryoperator\":\"nearby\"}"));
        assertFalse(subscribe("j", "not json"));
        sendState(BluetoothAdapter.STATE_OFF);
        // The 200 ms wait gives a background publish time to show up; none of the rejected keys
        // may have been registered.
        assertNull(mPublished.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Exists so lambdas can throw the checked CFException, which Runnable cannot.
     */
    private interface Call {
        void run() throws CFException;
    }

    private static void assertInvalidParam(String message, Call call) {
        try {
            call.run();
            // fail throws an AssertionError, which the CFException catch below does not swallow.
            fail("no CFException for " + message);
        } catch (CFException e) {
            assertEquals(message, e.getMessage());
            assertEquals(CFException.Source.CFERROR_SRC_SOURCE, e.getSource());
            assertEquals(CFException.ErrorCode.CFERROR_INVALID_PARAM, e.getErrCode());
        }
    }

    private boolean subscribe(String key, String options) throws CFException {
        return mSource.activateContext(tuplet(options), dataSet(key), mPublisher);
    }

    private String next() throws InterruptedException {
        // Waits up to one second because a state subscription publishes from another thread after
        // activateContext returns.
        String published = mPublished.poll(1, TimeUnit.SECONDS);
        assertTrue("nothing published", published != null);
        return published;
    }

    /** Takes what was published; a set, since the subscribers' order is not defined. */
    private Set<String> drain() {
        Set<String> published = new LinkedHashSet<String>();
        int count = mPublished.drainTo(published);
        // A count larger than the set's size means the same string arrived twice, for example one
        // subscriber notified twice for a single change.
        assertEquals("one item each", count, published.size());
        return published;
    }

    private BluetoothDevice device(String name, String address) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void sendState(int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        // Robolectric's sendStickyBroadcast queues delivery on the main looper; idle() runs it
        // before returning.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SubscriptionTuplet tuplet(String options) {
        SubscriptionTuplet tuplet = new SubscriptionTuplet();
        tuplet.options = options;
        return tuplet;
    }

    private static DataSetIdent dataSet(String key) {
        DataSetIdent dataSet = new DataSetIdent();
        // getBytes and the publisher's new String both use the platform charset, so ASCII keys
        // come back unchanged.
        dataSet.value = key.getBytes();
        return dataSet;
    }
}
