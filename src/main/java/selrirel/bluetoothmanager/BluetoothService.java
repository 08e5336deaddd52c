/*
 * Keeps one RFCOMM link to a robot. connect records the device and starts a ConnectedThread, which
 * creates the socket for SPP_UUID, connects, calls the connected listener, then reads until the
 * stream ends and passes each chunk to the data listener as bytes and as a String. write and stop
 * reach the socket only through the current thread object, whose synchronized methods guard its
 * socket and output stream. stop closes the socket, which ends the blocking read with an
 * IOException, and the thread then runs cancel again on its way out. Both listener callbacks run
 * on the link thread, not the main thread.
 */
package selrirel.bluetoothmanager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 与机器人之间的蓝牙串口（RFCOMM）连接，整个应用共用一个实例 mService
 */
public class BluetoothService {
    // 串口服务（SPP）的UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static BluetoothService mService;
    public BluetoothDevice mCurBluetoothDevice;     // 当前机器人
    /**
     * Null before the first connect and after stop; while it is null, write drops its data.
     */
    private ConnectedThread mConnectedThread;
    private OnConnectedListener mConnectedListener = null;
    private OnDataReceivedListener mDataReceivedListener = null;

    /**
     * The link needs nothing from the caller's context.
     */
    public BluetoothService(Context context) {
    }

    /**
     * Makes btDevice the current robot and opens the link off the main thread. A failed connect
     * leaves no link.
     */
    public synchronized void connect(BluetoothDevice btDevice) {
        mCurBluetoothDevice = btDevice;
        mConnectedThread = new ConnectedThread(btDevice);
        mConnectedThread.start();
    }

    /**
     * Closes the link and forgets the current robot, so that the next tap connects again.
     */
    public synchronized void stop() {
        mCurBluetoothDevice = null;
        if (mConnectedThread != null) {
            // Closing the socket first is what makes a read blocked in run throw and end the
            // thread.
            mConnectedThread.cancel();
            // 中断正在等待数据的读取
            mConnectedThread.interrupt();
            mConnectedThread = null;
        }
    }

    /**
     * Sends data on the open link; without one it does nothing.
     */
    public synchronized void write(byte[] data) {
        if (mConnectedThread != null) {
            mConnectedThread.write(data);
        }
    }

    /**
     * One is created per connect call. Its own monitor, taken by write, cancel and the two blocks
     * in run, guards mSocket and mOutStream.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;
        private OutputStream mOutStream;

        ConnectedThread(BluetoothDevice btDevice) {
            mDevice = btDevice;
        }

        @Override
        public void run() {
            try {
                InputStream inStream;
                synchronized (this) {
                    mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                }
                // The blocking connect stays outside the lock, so a cancel from stop can close the
                // socket meanwhile instead of waiting for the connect to finish.
                mSocket.connect();
                synchronized (this) {
                    inStream = mSocket.getInputStream();
                    mOutStream = mSocket.getOutputStream();
                }
                // Read into a local once, so the null check and the call see the same listener
                // even if it is replaced meanwhile.
                OnConnectedListener connectedListener = mConnectedListener;
                if (connectedListener != null) {
                    connectedListener.onConnected();
                }
                byte[] buffer = new byte[1024];
                int length;
                // 读到连接关闭为止，每次读到的数据交给监听者
                while ((length = inStream.read(buffer)) >= 0) {
                    // Copied because buffer is reused by the next read: a read of 8 bytes gives
                    // the listener its own 8-byte array.
                    byte[] data = Arrays.copyOf(buffer, length);
                    OnDataReceivedListener dataListener = mDataReceivedListener;
                    if (dataListener != null) {
                        dataListener.onDataReceived(data, new String(data));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after the end of the stream or after any IOException, so write becomes a
            // no-op once the link is gone.
            cancel();
        }

        synchronized void write(byte[] data) {
            // The stream stays null until run has connected, so a write before that does nothing.
            if (mOutStream == null) {
                return;
            }
            try {
                mOutStream.write(data);
                mOutStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        synchronized void cancel() {
            mOutStream = null;
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface OnConnectedListener {
        void onConnected();
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public void setOnConnectedListener(OnConnectedListener listener) {
        mConnectedListener = listener;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }
}
