package zallarel.sura2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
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

import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import models.PrefManager;
import models.Singleton;

/**
 * Picks the file for a photo (extra "type" 1) or video (any other type) challenge: camera or
 * gallery for a photo, CameraActivity or gallery for a video. TakePartUploadActivity starts it
 * without asking for a result, so "Continuar" hands the file over through the Singleton and the
 * "hasFile" and "type" preferences, which TakePartUploadActivity.onResume reads and clears.
 */
public class MediaChallengeActivity extends AppCompatActivity implements View.OnClickListener {
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;
    static final int REQUEST_RECORD = 3;
    int MY_PERMISSIONS_CAMERA = 4;

    ImageView imgPreview;
    VideoView videoPreview;
    Button btnCamera, btnGallery, btnAccept;
    PrefManager prefManager;
    int _type;
    boolean photo;
    /**
     * The chosen file; photoFile is where the camera app is asked to write a new photo.
     */
    File file = null, photoFile = null;
    Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_media_challenge);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        prefManager = new PrefManager(this);
        // ChallengeID and ContentID are also sent; this screen needs only the type.
        _type = getIntent().getIntExtra("type", 0);
        photo = _type == 1;

        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        videoPreview = (VideoView) findViewById(R.id.videoPreview);
        btnCamera = (Button) findViewById(R.id.btnCamera);
        btnGallery = (Button) findViewById(R.id.btnGallery);
        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnCamera.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        btnAccept.setOnClickListener(this);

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
        } else if (v.getId() == R.id.btnAccept) {
            if (file == null) {
                Toast.makeText(this, "No seleccionaste ningún archivo", Toast.LENGTH_SHORT).show();
                return;
            }
            // The other kind's leftovers are cleared: TakePartUploadActivity prefers the file, and
            // FinishChallengeVideoImageActivity shows the bitmap or plays the video path.
            Singleton s = Singleton.getInstance();
            s.setFile(file);
            s.setBitmap(photo ? bitmap : null);
            s.setVideoPath(photo ? null : file.getAbsolutePath());
            prefManager.setValue("hasFile", true);
            prefManager.setValue("type", photo ? 1 : 2);
            finish();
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

    private void show(File f) {
        if (f == null) return;
        if (photo) {
            // Decoded at most about 1280 px a side: the bitmap is only a preview, the file is
            // uploaded as it is.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > 1280 || options.outHeight / options.inSampleSize > 1280) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            if (bitmap == null) {
                Toast.makeText(this, "No se completó la operación", Toast.LENGTH_SHORT).show();
                return;
            }
            imgPreview.setImageBitmap(bitmap);
        } else {
            videoPreview.setVideoPath(f.getAbsolutePath());
            // Shows the frame at 100 ms until play is pressed.
            videoPreview.seekTo(100);
        }
        file = f;
        btnAccept.setEnabled(true);
        btnAccept.setBackgroundResource(R.drawable.double_blue);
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
