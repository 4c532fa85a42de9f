/*
 * Publishes the Bluetooth adapter's on/off state and its list of bonded devices as JSON context
 * items. Callers subscribe through activateContext, and each subscription is keyed by the String
 * built from dataSet.value. "event" subscriptions share one broadcast receiver, which is
 * registered when the first one is added and unregistered when the last one is removed, and every
 * on or off change is pushed to all of them. "state" subscriptions each start a one-shot thread
 * that reads the adapter once and publishes to that subscriber. deactivateContext removes a key
 * from the event map first and only then from the state map.
 */
package com.intel.aware.source.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.intel.context.service.CFException;
import com.intel.context.service.DataSetIdent;
import com.intel.context.service.Item;
import com.intel.context.service.SourceAccessService;
import com.intel.context.service.SourceEngineAccess;
import com.intel.context.service.SourcePublisher;
import com.intel.context.service.SubscriptionTuplet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothJavaSource extends SourceAccessService {
    /**
     * Guarded by synchronizing on the map itself. Whether it is empty decides whether mReceiver is
     * registered, so entries must be added and removed only inside that lock.
     */
    private final Map<String, SourcePublisher> mEventSubscriptions = new HashMap<String, SourcePublisher>();
    /**
     * Records started state threads by key. Removing an entry only drops the record; the thread
     * itself is left alone.
     */
    private final Map<String, StateThread> mStateSubscriptions = new HashMap<String, StateThread>();

    /**
     * Runs once: it reads the adapter, builds one JSON object, publishes a single item and ends.
     */
    private class StateThread extends Thread {
        private final SourcePublisher mPublisher;
        private final String mOperator;
        private final DataSetIdent mDataSet;

        public StateThread(DataSetIdent dataSet, SourcePublisher publisher, String operator) {
            mPublisher = publisher;
            mDataSet = dataSet;
            mOperator = operator;
        }
        public void run() {
            try {
                JSONObject jsonItem = new JSONObject();
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // With no adapter the thread returns before publishing, so the subscriber receives
                // nothing.
                if(bluetoothAdapter == null) {
                    Log.e("BluetoothJavaSource","can't get bluetooth");
                    return;
                }
                else {
                    try {
                        // If the adapter is on but the operator is neither value, jsonItem stays
                        // empty and "{}" is still published. activateContext only passes "paired"
                        // or "remembered", though.
                        if (bluetoothAdapter.isEnabled()) {
                            // "paired" and "remembered" both list the bonded devices while the
                            // adapter is on.
                            if(mOperator.equals("paired") || mOperator.equals("remembered")) {
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                JSONArray jarray = new JSONArray();
                                // If there are paired devices
                                if (pairedDevices != null && pairedDevices.size() > 0) {
                                    // Loop through paired devices
                                    for (BluetoothDevice device : pairedDevices) {
                                        JSONObject jobj = new JSONObject();
                                        jobj.put("name",device.getName());
                                        jobj.put("address",device.getAddress());
                                        jarray.put(jobj);
                                    }
                                }
                                jsonItem.put("paired",jarray);
                                jsonItem.put("turnon",true);
                                Log.d("BluetoothJavaSource", jsonItem.toString());

                            }
                        }
                        else
                            jsonItem.put("turnon",false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // For example, a disabled adapter publishes {"turnon":false}, and an enabled one
                // with a single bonded device publishes a "paired" array holding one object with
                // "name" and "address", plus "turnon": true.
                Item item = new Item();
                item.value = jsonItem.toString();
                item.dataSet = mDataSet;
                Log.d("BluetoothJavaSource", "Publishing context update: " + item.value);
                mPublisher.publishContextUpdate(mDataSet, item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One receiver serves every event subscription. Its mPublisher and mDataSet fields are
     * overwritten for each subscriber in the publish loop.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        private SourcePublisher mPublisher;
        // A single DataSetIdent and a single Item are handed to every publisher, with the value
        // reset before each call.
        private DataSetIdent mDataSet = new DataSetIdent();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BluetoothJavaSource", "onReceive()");
            // The sticky intent delivered at registration carries the current state, not a change,
            // so it is skipped.
            if (isInitialStickyBroadcast()) {
                // This intent was retrieved from the sticky store. Wait for the next broadcast.
                return;
            }
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // TURNING_ON, TURNING_OFF and a missing extra, which defaults to ERROR, all publish
            // nothing.
            if(state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)
            {
                JSONObject jsonItem = new JSONObject();
                try {
                    if(state == BluetoothAdapter.STATE_ON)
                    {
                        jsonItem.put("turnon",true);
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // With no adapter, the item carries only "turnon": true and has no
                        // "paired" key.
                        if(bluetoothAdapter!=null) {
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            JSONArray jarray = new JSONArray();
                            // If there are paired devices
                            if (pairedDevices != null && pairedDevices.size() > 0) {
                                // Loop through paired devices
                                for (BluetoothDevice device : pairedDevices) {
                                    JSONObject jobj = new JSONObject();
                                    jobj.put("name",device.getName());
                                    jobj.put("address",device.getAddress());
                                    jarray.put(jobj);
                                }
                            }
                            jsonItem.put("paired",jarray);
                        }
                    }else {
                        jsonItem.put("turnon",false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike StateThread, a JSON failure here drops the update entirely.
                    return;
                }
                Item item = new Item();
                item.value = jsonItem.toString();
                Log.d("BluetoothJavaSource", "Publishing context update: " + item.value);
                // Holding the lock keeps activate and deactivate from changing the map while it is
                // iterated.
                synchronized (mEventSubscriptions) {
                    for (Map.Entry<String, SourcePublisher> entry : mEventSubscriptions.entrySet()) {
                        mPublisher = entry.getValue();
                        mDataSet.setValue(entry.getKey().getBytes());
                        item.dataSet = mDataSet;
                        mPublisher.publishContextUpdate(mDataSet, item);
                    }
                }
            }
        }

    };


    @Override
    public boolean activateContext(SubscriptionTuplet tuplet, DataSetIdent dataSet, SourcePublisher sourcePublisher) throws CFException {
        // One exception object is prepared up front, and each failed null check sets only its own
        // message.
        CFException cfe = new CFException();
        cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
        cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);

        if (tuplet == null) {
            cfe.setMessage("tuplet == null");
            throw cfe;
        }
        if (dataSet == null) {
            cfe.setMessage("dataSet == null");
            throw cfe;
        }
        if (sourcePublisher == null) {
            cfe.setMessage("sourcePublisher == null");
            throw cfe;
        }

        boolean activated = false;
        JSONObject jsonOptions;
        try {
            // Options must be a JSON object with an "operator" key, such as
            // {"operator":"state","queryoperator":"paired"}. Bad JSON or a missing key is caught
            // and yields false.
            jsonOptions = new JSONObject(tuplet.options);
            String operator = jsonOptions.getString("operator");
            if (operator.equals("event")) {
                synchronized (mEventSubscriptions) {
                    // The receiver is registered only on the first event subscription, so later
                    // subscribers reuse it.
                    if (mEventSubscriptions.isEmpty()) {
                        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                        registerReceiver(mReceiver, filter);
                    }
                    // A repeated key replaces the earlier publisher without registering the
                    // receiver again.
                    mEventSubscriptions.put(new String(dataSet.value), sourcePublisher);
                    activated = true;
                }
            }else if(operator.equals("state")) {
                String queryoperator = jsonOptions.getString("queryoperator");
                if(!queryoperator.equals("paired") && !queryoperator.equals("remembered")) {
                    Log.e("BluetoothJavaSource", "not support query operator" + queryoperator);
                }else {
                    // The thread starts before it is stored, so it may publish before its map
                    // entry exists.
                    StateThread st = new StateThread(dataSet, sourcePublisher,queryoperator);
                    st.start();
                    synchronized (mStateSubscriptions) {
                        mStateSubscriptions.put(new String(dataSet.value), st);
                    }
                    activated = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("BluetoothJavaSource", "can't parse tuplet options");
        }
        return activated;

    }

    @Override
    public boolean deactivateContext(DataSetIdent dataSet) throws CFException {
        Log.e("BluetoothJavaSource","deactivateContext");
        if (dataSet == null) {
            CFException cfe = new CFException();
            cfe.setSource(CFException.Source.CFERROR_SRC_SOURCE);
            cfe.setErrCode(CFException.ErrorCode.CFERROR_INVALID_PARAM);
            cfe.setMessage("dataSet == null");
            throw cfe;
        }
        Log.d("BluetoothJavaSource", "deactivateContext called");


        // If a key is in both maps, a single call removes only the event entry and returns true.
        synchronized (mEventSubscriptions) {
            SourcePublisher removedPublisher = mEventSubscriptions.remove(new String(dataSet.value));
            if (removedPublisher != null) {
                // Unregistering when the last entry leaves mirrors the registration in
                // activateContext, keeping exactly one registration while any event subscription
                // exists.
                if (mEventSubscriptions.isEmpty())
                    unregisterReceiver(mReceiver);
                return true;
            }
        }
        synchronized (mStateSubscriptions) {
            StateThread thread = mStateSubscriptions.remove(new String(dataSet.value));
            if (thread != null) {
                return true;
            }
        }
        Log.e("BluetoothJavaSource","app want to remove not exit dataset");
        return false;
    }

    @Override
    public void updateContext() {

    }

    @Override
    public void init(SourceEngineAccess engine) {
        // Only logs; the engine argument is not kept.
        Log.d("SampleJavaSource", "Init method invoked");
    }

}
