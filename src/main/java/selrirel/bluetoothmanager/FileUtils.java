package selrirel.bluetoothmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 十六进制文本与字节之间的转换，以及机器人固件升级数据
 */
public class FileUtils {
    // 升级数据文件，与本类同在类路径上，每行一段不含空格的十六进制文本
    private static final String DATA_FILE = "upload.hex";

    /**
     * Turns hex text into bytes: pairs of digits in either case, spaced ("a5 04 0d 5a") or not.
     */
    public static byte[] hexStringToBytes(String hexString) {
        String hex = hexString.replaceAll("\\s", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Two lower case hex digits a byte, joined by single spaces: {0x79, 0x11} gives "79 11".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * The upload data as one hex string without spaces, its lines joined.
     */
    public static String GetData() {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                FileUtils.class.getResourceAsStream(DATA_FILE), "US-ASCII"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
}
