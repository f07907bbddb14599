/*
 * Shows the current user's name, picture and points above a list of awards. When the view is
 * created and the loading flag is false, getUser starts an AwardTask. The task's background step
 * fetches the user and the award list through the RestService and decodes the picture. It also
 * writes the points and raw picture into fields on MainActivity. onPostExecute then fills the
 * views and builds the AwardAdapter, or shows a retry dialog that calls getUser again. The points
 * shown here live in mainActivity._puntos, which getPoints, updatePoints and the task all read or
 * write.
 */
package fragments;

import adapters.AwardAdapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.lang.ref.WeakReference;

import zallarel.sura2.MainActivity;
import zallarel.sura2.R;

import models.auth.User;
import models.auth.UserInfo;
import models.award.AwardList;

import retrofit2.Response;

import services.client.ClientInstance;
import services.client.RestService;

public class AwardFragment extends Fragment {
    /**
     * Host activity, which also holds shared state used here: _iduser, _puntos, _photo and
     * miHelper.
     */
    private MainActivity mainActivity;
    private AwardAdapter listAdapter;
    private RecyclerView recycler;
    private ImageView photoProfile;
    private TextView txtPoint,  txtName;
    /**
     * Checked before a fetch starts in onCreateView; onPostExecute sets it back to false.
     */
    private boolean loading = false;

    public AwardFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_premios, container, false);

        // The activity is looked up only once, so a rebuilt view reuses the reference kept from an
        // earlier onCreateView.
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }

        txtPoint = (TextView) view.findViewById(R.id.txtPoints);
        txtName = (TextView) view.findViewById(R.id.txtName);
        photoProfile = (ImageView) view.findViewById(R.id.photoProfile);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);

        LinearLayoutManager lManager = new LinearLayoutManager(mainActivity);
        recycler.setLayoutManager(lManager);

        if (!loading)
            getUser(mainActivity._iduser);

        return view;
    }

    /**
     * Returns the activity-wide value, so it reflects the last write by either updatePoints or a
     * finished AwardTask.
     */
    public int getPoints() {
        return mainActivity._puntos;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on the first load.
        mainActivity.checkMessageNotification();
    }

    private void getUser(int id) {
        // A fresh task per call, because an AsyncTask instance can only be executed once.
        new AwardTask(this).execute(new UserInfo(id));
    }

    /**
     * Shows the number, e.g. 150 becomes "150 Puntos", and stores it in the activity so getPoints
     * returns the same value.
     */
    public void updatePoints(int points) {
        txtPoint.setText(String.format("%s Puntos", points));
        mainActivity._puntos = points;
    }

    /**
     * Static nested class holding the fragment through a WeakReference, so a running task does not
     * keep the fragment alive.
     */
    private static class AwardTask extends AsyncTask<UserInfo, Void, User> {
        /**
         * Static and reassigned by every constructor call, so all tasks share the most recent
         * service.
         */
        private static RestService service;
        private ProgressDialog progressDialog;
        private WeakReference<AwardFragment> fragment;

        AwardTask(AwardFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
            // Dereferences the fragment immediately, so the task must be built while the fragment
            // is alive and mainActivity is already set.
            service = ClientInstance.get(this.fragment.get().mainActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Built on the UI thread before the background step, attached to the host activity.
            progressDialog = new ProgressDialog(fragment.get().mainActivity);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(fragment.get().mainActivity.miHelper.loadinMsg);

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected User doInBackground(UserInfo... params) {
            AwardFragment ref = fragment.get();
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            try {
                // Both calls run one after the other, synchronously, on the background thread; the
                // award list is requested even when the user call will turn out to fail.
                Response<User> userResponse = service.getUser(params[0]).execute();
                Response<AwardList> awardResponse = service.listAwards().execute();

                User result = userResponse.body();
                AwardList awards = awardResponse.body();
                // A result is returned only if both bodies are present and both report success;
                // every other case yields null, which onPostExecute treats as a failure.
                if (result != null && result.result) {
                    if (awards != null && awards.result) {
                        // The picture arrives as Base64 image bytes. It is decoded to a bitmap
                        // here, off the UI thread. A missing picture, or one that isn't Base64, leaves
                        // it null.
                        if (result.picture != null) {
                            try {
                                byte[] imageBytes = Base64.decode(result.picture, Base64.DEFAULT);
                                result.bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        // Points and the undecoded picture string are stored on the activity
                        // before any view is updated.
                        ref.mainActivity._puntos = result.points;
                        ref.mainActivity._photo = result.picture;
                        // The award list rides on the User object so a single value reaches
                        // onPostExecute.
                        result.awards = awards.awards;
                        return result;
                    }
                }
                return null;
            } catch (IOException e) {
                // A network or I/O failure in either call also ends as null and leads to the retry
                // dialog.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final User result) {
            super.onPostExecute(result);
            AwardFragment ref = fragment.get();
            // The fragment may have been released while the task ran: only the spinner is left.
            if (ref == null) {
                progressDialog.dismiss();
                return;
            }
            ref.loading = false;
            progressDialog.dismiss();
            if (result != null && result.result) {
                // default_user is both the placeholder and the error image, so that image is shown
                // until the decoded bitmap is ready, or in its place if Glide cannot load it.
                Glide.with(ref.mainActivity).
                        load(result.bitmap).
                        apply(new RequestOptions().
                                placeholder(R.drawable.default_user).
                                error(R.drawable.default_user).
                                optionalFitCenter()).
                        into(ref.photoProfile);

                ref.txtPoint.setText(String.format("%s Puntos", result.points));

                ref.txtName.setText(result.name);

                // A new adapter is built on each successful load and gets the fragment and the
                // point total, replacing any earlier adapter.
                ref.listAdapter = new AwardAdapter(result.awards, ref, result.points);

                ref.recycler.setAdapter(ref.listAdapter);
            } else {

                // Any failure, including a missing body or a false result flag, ends here;
                // Reintentar starts a new task for the same user id.
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.get().mainActivity);
                builder.setTitle("Error en la conexión");
                builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.get().getUser(fragment.get().mainActivity._iduser);
                    }
                })
                        .show();
            }
        }
    }
}
