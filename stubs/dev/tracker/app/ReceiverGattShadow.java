// Stands in for the receiver over Bluetooth: a Robolectric shadow of BluetoothGatt that answers the
// app's GATT link with a ReceiverStandIn, and advertises the receiver to running LE scans.
package dev.tracker.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothGatt.class)
public class ReceiverGattShadow extends ShadowBluetoothGatt {
    /** The receiver that answers connections; none connects while it is null. */
    public static ReceiverStandIn receiver;
    @RealObject private BluetoothGatt gatt;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(ReceiverClient.RESPONSE,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private int mtu = 23;

    /** Delivers an LE advertisement of address (with name, when not null) to the running scans. */
    public static void advertise(String address, String name) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 1, 6}, 0, 3); // flags
        if (name != null) {
            byte[] named = name.getBytes(StandardCharsets.UTF_8);
            record.write(named.length + 1);
            record.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
            record.write(named, 0, named.length);
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback scan : scanner.getScanCallbacks()) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** Called by connectGatt: the receiver, when there is one, accepts the connection. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (receiver == null) return;
        BluetoothGattService service = new BluetoothGattService(ReceiverClient.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ReceiverClient.REQUEST,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        response.addDescriptor(new BluetoothGattDescriptor(ReceiverClient.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(response);
        addDiscoverableService(service);
        allowCharacteristicNotification(response);
        // Connects as soon as connectGatt installs the callback, with no radio step, whereas a
        // real BluetoothGatt reports the connection later through the callback.
        connect();
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        this.mtu = Math.min(mtu, 517);
        return super.requestMtu(this.mtu);
    }

    /** Collects the request line; once it is whole, notifies the answer in pieces of MTU−3 bytes. */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] piece = characteristic.getValue();
        line.write(piece, 0, piece.length);
        if (!super.writeCharacteristic(characteristic)) return false;
        if (piece[piece.length - 1] != '\n') return true;
        byte[] answer;
        try {
            JSONObject request = new JSONObject(new String(line.toByteArray(), StandardCharsets.UTF_8));
            line.reset();
            ReceiverClient.Response reply = receiver.send(request.getString("method"), request.getString("path"),
                    request.getJSONObject("body"), 0);
            answer = (new JSONObject().put("status", reply.status).put("body", new JSONObject(reply.body)) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (int at = 0; at < answer.length; at += mtu - 3) {
            byte[] part = Arrays.copyOfRange(answer, at, Math.min(answer.length, at + mtu - 3));
            response.setValue(part);
            // Delivers each notification synchronously inside writeCharacteristic, before it
            // returns, whereas Android calls onCharacteristicChanged later on a binder thread.
            getGattCallback().onCharacteristicChanged(gatt, response, part);
        }
        return true;
    }
}
