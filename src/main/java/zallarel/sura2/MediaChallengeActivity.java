package zallarel.sura2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rollbar.android.Rollbar;

import java.io.File;

import models.Singleton;

/**
 * Picks the file for a photo (extra "type" 1) or video (any other type) challenge: camera or
 * gallery for a photo, CameraActivity or gallery for a video. TakePartUploadActivity starts it
 * without asking for a result, so "Continuar" hands the file over through the Singleton and the
 * "hasFile" and "type" preferences, which TakePartUploadActivity.onResume reads and clears.
 */
public class MediaChallengeActivity extends MediaPickActivity {
    Button btnAccept;
    int _type;
    Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_media_challenge);
        // ChallengeID and ContentID are also sent; this screen needs only the type.
        _type = getIntent().getIntExtra("type", 0);
        photo = _type == 1;
        setUpPicker();

        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnAccept) {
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

    @Override
    void show(File f) {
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
}
