/*
 * Entry activity: it starts NotificationService on every launch, opens the map for the newest held
 * alarm or else a plain map, and then finishes.
 */
package jalronia.tw.com.deeplet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: starts the alarm service, opens the screen for a held alarm or else the map, and
 * finishes.
 */
public class EnterView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, NotificationService.class));
        if (!NotificationService.startAppFromAlarmNotify(this)) {
            startActivity(new Intent(this, MapCtrl.class));
        }
        finish();
    }
}
