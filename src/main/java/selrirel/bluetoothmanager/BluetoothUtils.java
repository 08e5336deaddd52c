/*
 * Calls pairing-related methods of BluetoothDevice by name through reflection: each helper looks
 * up a method on the given class, invokes it on the given device and unboxes the Boolean it
 * returns. Only setPin swallows failures; the others pass lookup and invocation exceptions to the
 * caller.
 */
package selrirel.bluetoothmanager;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 蓝牙功能工具类
 */
public class BluetoothUtils {
    static public boolean createBond(Class<BluetoothDevice> btClass, BluetoothDevice btDevice)
            throws Exception
    {
        // getMethod finds only public methods, including inherited ones, and a missing name throws
        // NoSuchMethodException out of this helper.
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    static public boolean removeBond(Class<BluetoothDevice> btClass, BluetoothDevice btDevice)
            throws Exception
    {
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    static public boolean setPin(Class<BluetoothDevice> btClass, BluetoothDevice btDevice, String strPin) throws Exception {
        Boolean returnValue = false;
        try {
            // getDeclaredMethod searches this class itself only, not its superclasses.
            Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);

            // getBytes uses the platform default charset; a null strPin throws here, is caught
            // below and yields false.
            returnValue = (Boolean) setPinMethod.invoke(btDevice, new Object[]{strPin.getBytes()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue.booleanValue();
    }

    static public boolean cancelPairingUserInput(Class<BluetoothDevice> btClass, BluetoothDevice btDevice) throws Exception {
        Method cancelPairingUserInputMethod = btClass.getMethod("cancelPairingUserInput");
        Boolean returnValue = (Boolean) cancelPairingUserInputMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    static public boolean cancelBondProcess(Class<BluetoothDevice> btClass, BluetoothDevice btDevice) throws Exception{
        Method cancelBondProcessMethod = btClass.getMethod("cancelBondProcess");
        Boolean returnValue = (Boolean) cancelBondProcessMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }
}
