/*
 * Builds on the picker base class, which hands the chosen file to show; show stores it and enables
 * publishing. The publish button then chains two network calls: the upload, and the post save that
 * starts only after the upload succeeds. The loading flag and the progress dialog stay set across
 * both calls. A failure in either step ends in showError, which clears them so the user can try
 * again, and only a successful second step finishes the screen.
 */
package zallarel.sura2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.rollbar.android.Rollbar;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import models.MiHelper;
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
public class MediaWallActivity extends MediaPickActivity {
    EditText txtContent;
    Button btnPublish;
    ProgressDialog progressDialog = null;
    MiHelper miHelper;
    private RestService service;
    /**
     * Author of the post and both parties of the points award; read once from the singleton in
     * onCreate.
     */
    int _iduser;
    /**
     * True from the publish tap until the save succeeds or either call fails; it blocks a second
     * publish while one is running.
     */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Rollbar.init(this);
        setContentView(R.layout.activity_media_wall);

        service = ClientInstance.get(this);
        miHelper = new MiHelper();
        // FragmentWall sends "1" from the photo tile and "2" from the video tile.
        photo = !"2".equals(getIntent().getStringExtra("type"));
        // setUpPicker reads photo to decide which preview to hide, so photo has to be set before
        // this call.
        setUpPicker();

        Singleton sing = Singleton.getInstance();
        // An empty cached name is taken as an unloaded singleton, which is given the application
        // context before the user id is read from it.
        if (sing.getName() == null || sing.getName().length() == 0) {
            sing.setContextDB(this.getApplicationContext());
        }
        _iduser = sing.getUserID();

        txtContent = (EditText) findViewById(R.id.txtContent);
        btnPublish = (Button) findViewById(R.id.btnPublish);
        btnPublish.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the camera and gallery buttons; only the publish button reaches
        // the branch below.
        super.onClick(v);
        if (v.getId() == R.id.btnPublish) {
            // Ignores repeated taps while a publish is in flight.
            if (loading) return;
            if (file == null) {
                Toast.makeText(this, "No seleccionaste ningún archivo", Toast.LENGTH_SHORT).show();
                return;
            }
            // Rejects text whose length reaches the helper's limit, and the error gives the length
            // minus that limit.
            if (txtContent.getText().toString().length() >= miHelper.limitText) {
                txtContent.setError("El límite son 500 caracteres, debes borrar " + (txtContent.getText().toString().length() - miHelper.limitText));
                return;
            }
            // Set before the dialog and the upload, so a tap that arrives before any reply is
            // ignored.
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

    @Override
    void show(File f) {
        // A failed gallery copy arrives as null and leaves any earlier choice in place.
        if (f == null) return;
        file = f;
        if (photo) {
            Glide.with(this).load(f).into(imgPreview);
        } else {
            videoPreview.setVideoPath(f.getAbsolutePath());
            // Shows the frame at 100 ms until play is pressed.
            videoPreview.seekTo(100);
        }
        // Publishing stays unavailable until a file has been shown at least once.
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
        // Retrofit puts the map key into the part's name, so this key adds the file name. For
        // foto_123.jpg the key is file"; filename="foto_123.jpg.
        map.put(String.format("file\"; filename=\"%s\"", file.getName()), requestFile);

        service.postUserImage(map).enqueue(new Callback<ResultResponse>() {
            @Override
            public void onResponse(@NonNull Call<ResultResponse> call, @NonNull Response<ResultResponse> response) {
                ResultResponse result = response.body();
                // A missing body, as after an error status, is routed through onFailure, so both
                // paths end in showError.
                if (result != null) {
                    // The reply's message carries the stored path that the post will reference.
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
        // The content type follows the picker mode: the image type for a photo, the video type
        // otherwise.
        Content content = new Content(_iduser, txtContent.getText().toString(), photo ? miHelper.contentImage : miHelper.contentVideo, 0);
        content.file = filePath;
        service.saveContent(content).enqueue(new Callback<ResultsContent>() {
            @Override
            public void onResponse(@NonNull Call<ResultsContent> call, @NonNull Response<ResultsContent> response) {
                ResultsContent result = response.body();
                // A body whose results flag is false is handled like a network failure.
                if (result == null || !result.results) {
                    onFailure(call, new Exception(getString(R.string.null_response)));
                    return;
                }
                // This is the only branch that clears loading without an error, and finish follows
                // it, so the screen is not reused after a success.
                progressDialog.dismiss();
                loading = false;
                Toast.makeText(MediaWallActivity.this, "Publicado exitosamente", Toast.LENGTH_SHORT).show();
                // Records the new post id as changed content for the wall.
                prefManager.setContentChanged(result.id);
                Singleton sing = Singleton.getInstance();
                // Before points are awarded, the singleton is given the application context if it
                // has none.
                if (sing.getContext() == null) {
                    sing.setContext(getApplicationContext());
                }
                // The same user is passed as both parties, and the award is tied to the new post
                // id.
                sing.SaveUserPoints(MiHelper.AccountTypePublicacion, _iduser, _iduser, sing.getName(), result.id);
                finish();
            }

            @Override
            public void onFailure(@NonNull Call<ResultsContent> call, @NonNull Throwable t) {
                showError();
            }
        });
    }

    /**
     * Shared by both steps: it ends the wait and lets the publish button work again, while the
     * chosen file and the text stay for another try.
     */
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
}
