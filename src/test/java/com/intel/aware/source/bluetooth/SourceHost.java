/*
 * Runs a BluetoothJavaSource from a script given in the "steps" system property and prints every
 * step, result and publish. The script is split on ';' and each step is split on spaces into at
 * most three words. Pair steps build the bonded set, turn steps change the adapter and/or send a
 * state broadcast, and subscribe and unsubscribe call the source. The publisher prints each update
 * and releases mPublished. subscribe uses that semaphore to hold the script until a state query
 * has printed its one answer, so output lines follow step order.
 */
package com.intel.aware.source.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the context service (and the Android system's Bluetooth) for one
 * BluetoothJavaSource, running the ';'-separated steps of the "steps" property in order.
 * Surefire skips it by name; run it with: mvn -q test -Dtest=SourceHost -Dsteps='...'
 */
@RunWith(RobolectricTestRunner.class)
public class SourceHost {
    /**
     * Starts at zero permits and gains one per publish.
     */
    private final Semaphore mPublished = new Semaphore(0);
    private final SourcePublisher mPublisher = (dataSet, item) -> {
        System.out.println(new String(item.dataSet.value) + " <- " + item.value);
        mPublished.release();
    };

    @Test
    public void run() throws Exception {
        BluetoothJavaSource source = Robolectric.setupService(BluetoothJavaSource.class);
        source.init(new SourceEngineAccess() { });
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
        for (String step : System.getProperty("steps", "").split(";")) {
            // The limit of 3 keeps JSON options that contain spaces as a single word: "subscribe s
            // {"operator": "state"}" gives subscribe, s and the whole object.
            String[] words = step.trim().split(" ", 3);
            // Skips blank steps left by ";;", a trailing ';' or a step of spaces.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "pair":
                    BluetoothDevice device = adapter.getRemoteDevice(words[2]);
                    shadowOf(device).setName(words[1]);
                    // The set keeps pairing order, and the whole set is handed to the shadow again
                    // after each pair step.
                    bonded.add(device);
                    shadowOf(adapter).setBondedDevices(bonded);
                    break;
                case "turn":
                    turn(adapter, words[1]);
                    break;
                case "subscribe":
                    // A subscribe step with no options passes an empty string.
                    subscribe(source, words[1], words.length > 2 ? words[2] : "");
                    break;
                case "unsubscribe":
                    try {
                        // Prints true or false, or the exception message for a null argument.
                        System.out.println(source.deactivateContext(dataSet(words[1])));
                    } catch (CFException e) {
                        System.out.println(e.getMessage());
                    }
                    break;
                default:
                    System.out.println("unknown step: " + step.trim());
            }
        }
    }

    /**
     * on and off really change the adapter before broadcasting, turning_on and turning_off only
     * broadcast, and an unknown word prints a notice and sends nothing.
     */
    private static void turn(BluetoothAdapter adapter, String state) {
        int extraState;
        switch (state) {
            case "on":
                adapter.enable();
                extraState = BluetoothAdapter.STATE_ON;
                break;
            case "off":
                adapter.disable();
                extraState = BluetoothAdapter.STATE_OFF;
                break;
            case "turning_on":
                extraState = BluetoothAdapter.STATE_TURNING_ON;
                break;
            case "turning_off":
                extraState = BluetoothAdapter.STATE_TURNING_OFF;
                break;
            default:
                System.out.println("unknown state: " + state);
                return;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, extraState);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void subscribe(BluetoothJavaSource source, String key, String options) throws Exception {
        SubscriptionTuplet tuplet = new SubscriptionTuplet();
        tuplet.options = options;
        // Clears permits left by earlier event publishes, so the wait below is satisfied only by a
        // publish that comes after this call.
        mPublished.drainPermits();
        boolean result;
        try {
            result = source.activateContext(tuplet, dataSet(key), mPublisher);
        } catch (CFException e) {
            System.out.println(e.getMessage());
            return;
        }
        System.out.println(result);
        // A state subscription publishes once from its own thread; wait so the output keeps the steps' order.
        if (result && new JSONObject(options).getString("operator").equals("state")) {
            // The tryAcquire result is ignored, so a missing publish costs one second and the
            // script goes on.
            mPublished.tryAcquire(1, TimeUnit.SECONDS);
        }
    }

    private static DataSetIdent dataSet(String key) {
        DataSetIdent dataSet = new DataSetIdent();
        dataSet.value = key.getBytes();
        return dataSet;
    }
}
