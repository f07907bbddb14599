package zallarel.sura2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import models.PrefManager;

/**
 * What MediaWallActivity and MediaChallengeActivity share: taking a photo with the camera app or
 * recording a video with CameraActivity (btnCamera), picking either from the gallery (btnGallery),
 * and showing the chosen file (show).
 */
public abstract class MediaPickActivity extends AppCompatActivity implements View.OnClickListener {
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;
    static final int REQUEST_RECORD = 3;
    int MY_PERMISSIONS_CAMERA = 4;

    ImageView imgPreview;
    VideoView videoPreview;
    Button btnCamera, btnGallery;
    PrefManager prefManager;
    boolean photo;
    /**
     * The chosen file; photoFile is where the camera app is asked to write a new photo.
     */
    File file = null, photoFile = null;

    /** Shows the chosen file; null when it could not be had. */
    abstract void show(File f);

    /** After setContentView: the toolbar, the previews and the two pick buttons. */
    void setUpPicker() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        prefManager = new PrefManager(this);
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        videoPreview = (VideoView) findViewById(R.id.videoPreview);
        btnCamera = (Button) findViewById(R.id.btnCamera);
        btnGallery = (Button) findViewById(R.id.btnGallery);
        btnCamera.setOnClickListener(this);
        btnGallery.setOnClickListener(this);

        if (photo) {
            videoPreview.setVisibility(View.GONE);
        } else {
            btnCamera.setText("Grabar video");
            imgPreview.setVisibility(View.GONE);
            videoPreview.setMediaController(new MediaController(this));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCamera) {
            if (photo) {
                takePhoto();
            } else {
                // CameraActivity stores the recorded file under the "path" preference and finishes
                // without a result, so the preference is cleared first and read on return.
                prefManager.setValue("path", "");
                startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_RECORD);
            }
        } else if (v.getId() == R.id.btnGallery) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType(photo ? "image/*" : "video/*");
            startActivityForResult(i, REQUEST_GALLERY);
        }
    }

    /**
     * Asks the camera app for a full-size photo written to a cache file shared through the
     * FileProvider (authority: package name + ".fileprovider").
     */
    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_CAMERA);
            return;
        }
        photoFile = new File(getCacheDir(), "foto_" + System.currentTimeMillis() + ".jpg");
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(i, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                Toast.makeText(this, "Debes aceptar los permisos para continuar", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECORD) {
            // An empty path means the user left the camera without recording.
            String path = prefManager.getValue("path", "");
            if (path.length() > 0) show(new File(path));
        } else if (resultCode != RESULT_OK) {
            return;
        } else if (requestCode == REQUEST_CAMERA) {
            show(photoFile);
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            show(copyToCache(data.getData()));
        }
    }

    /**
     * Copies a picked content URI into the cache dir, so the upload has a File. Null on failure.
     */
    private File copyToCache(Uri uri) {
        File f = new File(getCacheDir(), (photo ? "foto_" : "video_") + System.currentTimeMillis() + (photo ? ".jpg" : ".mp4"));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(f)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return f;
        } catch (Exception e) {
            Toast.makeText(this, "No se completó la operación", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's back arrow has no title.
        if (item.getTitle() == null) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
