/*
 * Hosts a Camera2VideoFragment in the container view; exit() saves the path field, which is empty
 * unless something set it, under the "path" preference and then finishes.
 */
package zallarel.sura2;

import android.app.Activity;
import android.os.Bundle;

import com.rollbar.android.Rollbar;

import fragments.Camera2VideoFragment;

import models.PrefManager;

public class CameraActivity extends Activity {

    public String path="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Rollbar.init(this);

        setContentView(R.layout.activity_camera);
        // Added only on a fresh start; on a restore the fragment manager brings back the fragment
        // it already held.
        if (null == savedInstanceState) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, Camera2VideoFragment.newInstance())
                    .commit();
        }
    }

    public void exit(){
        PrefManager prefManager=new PrefManager(this);
        prefManager.setValue("path",this.path);
        finish();
    }
}
