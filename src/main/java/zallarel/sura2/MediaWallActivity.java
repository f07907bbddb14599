package zallarel.sura2;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import models.MiHelper;
import models.PrefManager;
import models.Singleton;
import models.base.ResultResponse;
import models.content.Content;
import models.content.ResultsContent;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import services.client.ClientInstance;
import services.client.RestService;

/**
 * Screen where the current user publishes a photo (extra "type" "1") or a video ("2") on the wall.
 * The file comes from the camera (CameraActivity for a video) or the gallery. Publishing uploads it
 * to MultimediaAPI/PostUserImage, then saves the returned path as a post with ContentAPI/SaveContent.
 */
public class MediaWallActivity extends AppCompatActivity implements View.OnClickListener {
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_GALLERY = 2;
    static final int REQUEST_RECORD = 3;
    int MY_PERMISSIONS_CAMERA = 4;

    EditText txtContent;
    ImageView imgPreview;
    VideoView videoPreview;
    Button btnCamera, btnGallery, btnPublish;
    ProgressDialog progressDialog = null;
    MiHelper miHelper;
    PrefManager prefManager;
    private RestService service;
    boolean photo;
    int _iduser;
    /**
     * The file to publish; photoFile is where the camera app is asked to write a new photo.
     */
    File file = null, photoFile = null;
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_media_wall);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        myToolbar.setNavigationIcon(R.drawable.ic_keyboard_arrow_left_black_24dp);

        service = ClientInstance.get(this);
        miHelper = new MiHelper();
        prefManager = new PrefManager(this);
        // FragmentWall sends "1" from the photo tile and "2" from the video tile.
        photo = !"2".equals(getIntent().getStringExtra("type"));

        Singleton sing = Singleton.getInstance();
        if (sing.getName() == null || sing.getName().length() == 0) {
            sing.setContextDB(this.getApplicationContext());
        }
        _iduser = sing.getUserID();

        txtContent = (EditText) findViewById(R.id.txtContent);
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        videoPreview = (VideoView) findViewById(R.id.videoPreview);
        btnCamera = (Button) findViewById(R.id.btnCamera);
        btnGallery = (Button) findViewById(R.id.btnGallery);
        btnPublish = (Button) findViewById(R.id.btnPublish);
        btnCamera.setOnClickListener(this);
        btnGallery.setOnClickListener(this);
        btnPublish.setOnClickListener(this);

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
        } else if (v.getId() == R.id.btnPublish) {
            if (loading) return;
            if (file == null) {
                Toast.makeText(this, "No seleccionaste ningún archivo", Toast.LENGTH_SHORT).show();
                return;
            }
            if (txtContent.getText().toString().length() >= miHelper.limitText) {
                txtContent.setError("El límite son 500 caracteres, debes borrar " + (txtContent.getText().toString().length() - miHelper.limitText));
                return;
            }
            loading = true;
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(miHelper.loadinMsg);
            progressDialog.show();
            upload();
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
        file = f;
        if (photo) {
            Glide.with(this).load(f).into(imgPreview);
        } else {
            videoPreview.setVideoPath(f.getAbsolutePath());
            // Shows the frame at 100 ms until play is pressed.
            videoPreview.seekTo(100);
        }
        btnPublish.setEnabled(true);
        btnPublish.setBackgroundResource(R.drawable.double_blue);
    }

    /**
     * First step of publishing, as TakePartUploadActivity uploads: one multipart part named file
     * with the file name; the reply's Message is the stored path.
     */
    private void upload() {
        Map<String, RequestBody> map = new HashMap<>();
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        map.put(String.format("file\"; filename=\"%s\"", file.getName()), requestFile);

        service.postUserImage(map).enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(@NonNull Call<ResultResponse> call, @NonNull Response<ResultResponse> response) {
                ResultResponse result = response.body();
                if (result != null) {
                    SaveContent(result.message);
                } else {
                    onFailure(call, new Exception(getString(R.string.null_response)));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultResponse> call, @NonNull Throwable t) {
                showError();
            }
        });
    }

    /**
     * Second step: saves the post with the uploaded path, then, as ExpressYourselfActivity, marks
     * it as changed content for the wall, awards the publishing points and closes.
     */
    public void SaveContent(String filePath) {
        Content content = new Content(_iduser, txtContent.getText().toString(), photo ? miHelper.contentImage : miHelper.contentVideo, 0);
        content.file = filePath;
        service.saveContent(content).enqueue(new Callback<ResultsContent>() {
            @Override
            public void onResponse(@NonNull Call<ResultsContent> call, @NonNull Response<ResultsContent> response) {
                ResultsContent result = response.body();
                if (result == null || !result.results) {
                    onFailure(call, new Exception(getString(R.string.null_response)));
                    return;
                }
                progressDialog.dismiss();
                loading = false;
                Toast.makeText(MediaWallActivity.this, "Publicado exitosamente", Toast.LENGTH_SHORT).show();
                prefManager.setContentChanged(result.id);
                Singleton sing = Singleton.getInstance();
                if (sing.getContext() == null) {
                    sing.setContext(getApplicationContext());
                }
                sing.SaveUserPoints(MiHelper.AccountTypePublicacion, _iduser, _iduser, sing.getName(), result.id);
                finish();
            }

            @Override
            public void onFailure(@NonNull Call<ResultsContent> call, @NonNull Throwable t) {
                showError();
            }
        });
    }

    private void showError() {
        progressDialog.dismiss();
        loading = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error en la conexión");
        builder.setMessage("Vuelva a intentarlo.")
                .setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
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
