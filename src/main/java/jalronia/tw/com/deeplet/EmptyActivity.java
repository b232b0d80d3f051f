/*
 * Finishes inside onCreate, so tapping the notification opens no screen of its own.
 */
package jalronia.tw.com.deeplet;

import android.app.Activity;
import android.os.Bundle;

/**
 * 空処理: an alarm notification's target while MapCtrl runs; it only finishes.
 */
public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
