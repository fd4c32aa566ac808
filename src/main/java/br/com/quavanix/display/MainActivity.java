/*
 * The start: shows the logo and runs the updater while the screen is in front. The remote's MENU
 * key opens the update menu.
 */
package br.com.quavanix.display;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

public final class MainActivity extends Activity {
    private UpdateManager updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.quavanix_logo);
        setContentView(logo);
        updates = new UpdateManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.resume();
    }

    @Override
    protected void onPause() {
        updates.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updates.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            updates.menu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
