package selrirel.bluetoothmanager;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.UUID;

/**
 * A plain stand-in for the robot, a device that is not rebuilt here. It stands on Robolectric's
 * Bluetooth shadows as a device named with device_prefix and of major class UNCATEGORIZED, keeps
 * every byte the app writes to it, and answers the version request (a5 04 0d 5a) with 0x79 and
 * its version byte.
 */
public class Robot {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String GET_VERSION = "a5 04 0d 5a";
    public final BluetoothDevice device;
    private final byte version;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public Robot(Context context, String address, int version) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(context.getString(R.string.device_prefix) + address.substring(12));
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.UNCATEGORIZED)));
        this.version = (byte) version;
    }

    /**
     * Takes in what the app has written since the last call, answers a version request among
     * it, and returns every byte received so far.
     */
    public byte[] received() throws IOException {
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID));
        PipedInputStream sink = socket.getOutputStreamSink();
        byte[] data = new byte[sink.available()];
        if (data.length > 0) {
            sink.read(data, 0, data.length);
            received.write(data);
            if (FileUtils.bytesToHexString(data).contains(GET_VERSION)) {
                socket.getInputStreamFeeder().write(new byte[] {0x79, version});
            }
        }
        return received.toByteArray();
    }
}
