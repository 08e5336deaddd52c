/*
 * Shows a full-screen WebView that loads one of two bundled HTML pages and lets the page's script
 * send bytes over Bluetooth. The page calls contact.send with a hex string, which is posted to the
 * main thread, converted to bytes and written through the shared BluetoothService instance. Alerts
 * from the page become Toasts, and destroying this screen stops that service.
 */
package selrirel.bluetoothmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * 通过加载Html网页完成与机器人交互的界面，基于WebView
 */
public class DeviceDetail extends Activity {

    private WebView webView;
    /**
     * Created along with the activity on the main thread, so work posted to it runs there.
     */
    private Handler mHandler = new Handler();
    private final String CODE_URL_PATH = "file:///android_asset/labplus/apps/code/index.html";
    private final String CONTROL_URL_PATH = "file:///android_asset/control/index.html";

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        setContentView(R.layout.device_detail);

        webView=findViewById(R.id.webview);//获取控件ID
        webView.getSettings().setJavaScriptEnabled(true);//要加载的JS获得支持

        // Without the extra the code page loads; only an explicit false selects the control page.
        boolean isCodeMode = getIntent().getBooleanExtra("IsCodeMode", true);
        webView.loadUrl(isCodeMode ? CODE_URL_PATH : CONTROL_URL_PATH);//加载Html代码
        //设置交互接口
        webView.addJavascriptInterface(new Contact(), "contact");
        //解决Alert()弹窗事件
        webView.setWebChromeClient(new MyWebChromeClient());
    }

    //重写ChromeClient，以Toast显示alert消息
    private final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            // Returning true marks the alert as handled, so the WebView shows no dialog of its own
            // and the message appears only as a Toast. Confirming lets the page's script go on.
            result.confirm();
            return true;
        }
    }

    private final class Contact {
        @JavascriptInterface
        public void send(final String data) {
            // JavascriptInterface methods are called on a WebView background thread, so the write
            // is handed to the main thread through mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothService.mService.write(FileUtils.hexStringToBytes(data));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the shared BluetoothService instance before the activity's own teardown runs.
        BluetoothService.mService.stop();
        super.onDestroy();
    }
}
