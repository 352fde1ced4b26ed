/*
 * Puts MainFragment in content_frame on first creation and replaces the fragment there for each
 * menu choice. When the activity is recreated with saved state, the fragment manager restores the
 * fragment that was showing, so the first show is skipped then. For the campaigns choice, the
 * signed-in uid is read from SQLiteHandler at tap time and passed to
 * CampaignMaterialFragment.newInstance.
 */
package com.belderia.app;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.belderia.helper.SQLiteHandler;

/**
 * Hosts the fragments: home first, the others from the action bar's menu.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            show(new MainFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_home) {
            show(new MainFragment());
        } else if (id == R.id.action_campaigns) {
            String uid = new SQLiteHandler(this).getUserDetails().get("uid");
            show(CampaignMaterialFragment.newInstance(uid));
        } else if (id == R.id.action_profile) {
            show(new ProfileFragment());
        } else if (id == R.id.action_change_password) {
            show(new ChangePasswordFragment());
        } else {
            // Unhandled items go to the framework so other handlers can still consume them.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }
}
