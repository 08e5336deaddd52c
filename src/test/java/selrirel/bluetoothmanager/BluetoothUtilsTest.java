/*
 * Checks that each reflective bond helper in BluetoothUtils reaches the real BluetoothDevice call
 * on a Robolectric-shadowed device, and that cancelPairingUserInput lets its lookup failure reach
 * the caller.
 */
package selrirel.bluetoothmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {
    private final BluetoothDevice device =
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");

    @Test
    public void bondHelpersReachTheDevice() throws Exception {
        // Lets the shadow's createBond succeed, which the bonded-state assertion right after
        // depends on.
        shadowOf(device).setCreatedBond(true);

        assertTrue(BluetoothUtils.createBond(BluetoothDevice.class, device));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(BluetoothUtils.setPin(BluetoothDevice.class, device, "1234"));
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
        assertTrue(BluetoothUtils.removeBond(BluetoothDevice.class, device));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

        // Puts the device mid-pairing, so cancelBondProcess has a pairing to cancel and must bring
        // the state back to BOND_NONE.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
        assertTrue(BluetoothUtils.cancelBondProcess(BluetoothDevice.class, device));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    /**
     * The helper declares the exception rather than catching it, so the lookup failure surfaces
     * here.
     */
    @Test(expected = NoSuchMethodException.class)
    public void cancelPairingUserInputThrowsToCaller() throws Exception {
        BluetoothUtils.cancelPairingUserInput(BluetoothDevice.class, device);
    }
}
