/*
 * Binds a list of notifications to rows that show the sender's name, the message and a picture
 * decoded from Base64, and opens another screen when a row is tapped. Each view holder keeps a
 * reference back to the adapter and reads its `items` list by adapter position, so the list must
 * match what is on screen when a tap arrives. The tap handler picks the target activity from the
 * notification's type id. `SetViewed` is a separate path that sends a Volley POST with a bearer
 * token rebuilt from stored credentials.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zallarel.sura2.CommentActivity;
import zallarel.sura2.FollowersActivity;
import zallarel.sura2.MainActivity;
import zallarel.sura2.R;
import zallarel.sura2.VotersByUserActivity;

import models.MiHelper;
import models.Notification;
import models.PrefManager;

import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * The list passed to the constructor is kept as is, so changes the caller makes to it show up
     * here, and `clear` empties the caller's list as well.
     */
    private List<Notification> items;
    Context context;

    public NotificationAdapter(List<Notification> items, Context context) {
        this.items = items;
        this.context = context;

    }
    /**
     * Nothing is redrawn here; a following `addAll` calls `notifyDataSetChanged`, which redraws
     * the cleared and refilled list at once.
     */
    public void clear(){
        items.clear();
    }
    public void addAll(List<Notification> list){
        items.addAll(list);
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Notification> getList(){
        return items;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_notification, viewGroup, false);
        return new NotificationViewHolder(view, this, context);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder viewHolder, int i) {
        viewHolder.UserName.setText(items.get(i).getUserName());
        viewHolder.Message.setText(items.get(i).getMessage());
        // There is no fallback image here: bytes that are not an image
        // make decodeByteArray return null, which leaves the view with no picture.
        byte[] array = Base64.decode(items.get(i).getPicture(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
        viewHolder.Picture.setImageBitmap(bitmap);

    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView UserName;
        public TextView Message;
        public RoundedImageView Picture;
        public RelativeLayout Relative;
        public NotificationAdapter notificationAdapter;
        public Context context;
        public NotificationViewHolder(View itemView, NotificationAdapter notificationAdapter, Context context) {
            super(itemView);
            UserName = (TextView) itemView.findViewById(R.id.UserName);
            Message = (TextView) itemView.findViewById(R.id.Message);
            Picture = (RoundedImageView) itemView.findViewById(R.id.Picture);
            Relative = (RelativeLayout) itemView.findViewById(R.id.Relative);
            this.notificationAdapter = notificationAdapter;
            this.context = context;
            // Taps are handled only through the `Relative` view; the other child views get no
            // listener of their own.
            Relative.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // `getAdapterPosition` gives the row's current place in the adapter, so the
            // notification is read from the live list rather than from whatever was bound earlier.
            Notification notification = notificationAdapter.items.get(getAdapterPosition());
            // Case labels must be compile-time constants, so the `MiHelper` type ids used here are
            // constant ints. Like, comment, share and any unlisted type open the comment screen;
            // vote, challenge and follow each open their own screen.
            switch (notification.getNotificationTypeId()) {
                case MiHelper.NotificationContentLike:
                    GoToComment(notification);
                    break;
                case MiHelper.NotificationContentComment:
                    GoToComment(notification);
                    break;
                case MiHelper.NotificationContentShare:
                    GoToComment(notification);
                    break;
                case MiHelper.NotificationContentVote:
                    GoToVote();
                    break;
                case MiHelper.NotificationContentPointsChellenge:
                    GoToPointsChellenge();
                    break;
                case MiHelper.NotificationContentFollow:
                    GoToFollow();
                    break;
                // Types that are not listed still open the comment screen, so every tap leads
                // somewhere.
                default:

                    GoToComment(notification);
                    break;
            }
        }
        public void GoToComment(Notification notification){
            Intent intent = new Intent(context, CommentActivity.class);

            // `UserTo` is filled from the notification's sender (`getUserFrom`), not from its
            // recipient.
            intent.putExtra("ContentID", notification.getContentId());
            intent.putExtra("UserTo", notification.getUserFrom());
            context.startActivity(intent);
        }

        public void GoToVote(){
            Intent intent = new Intent(context, VotersByUserActivity.class);
            context.startActivity(intent);
        }
        public void GoToPointsChellenge(){
            Intent intent =  new Intent(context, MainActivity.class);
            // `MainActivity` is opened with the extra "fragment" set to "retos" so that it can
            // pick the section to show.
            intent.putExtra("fragment","retos");
            context.startActivity(intent);
        }
        public void GoToFollow(){
            Intent intent = new Intent(context, FollowersActivity.class);
            context.startActivity(intent);
        }
        /**
         * Reports a notification as seen by POSTing its recipient id, its notification id and
         * `IsViewed` as JSON; a successful response is ignored and errors are only printed.
         */
        public void SetViewed(final Notification notification) {
            final MiHelper miHelper = new MiHelper();
            // A new request queue is created on every call instead of a shared one being reused.
            RequestQueue queue = Volley.newRequestQueue(context);
            final PrefManager prefManager = new PrefManager(context);
            Map<String, String> params = new HashMap<String, String>();
            // Every value goes in as a string, so the JSON body carries "true" and the ids as
            // quoted text rather than as numbers or booleans.
            params.put("UserNotificated", String.valueOf(notification.getUserTo()));
            params.put("NotificationId", String.valueOf(notification.getNotificationId()));
            params.put("IsViewed", "true");
            JSONObject jobj = new JSONObject(params);
            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, miHelper.getURL() + "NotificationAPI/SetNotificationIsViewed", jobj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    error.printStackTrace();
                    // A null `networkResponse` means no HTTP reply came back at all, such as on a
                    // timeout; in that case the trace is printed a second time.
                    if (error.networkResponse == null) {
                        error.printStackTrace();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // The stored credentials are Base64-decoded and read as UTF-8 to get the
                    // token; if that conversion throws, the empty default is kept and the header
                    // carries only "bearer ".
                    String securityToken = "";
                    try {
                        securityToken = new String(miHelper.decodeBase64(prefManager.getUserCredentials()), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", String.format("bearer %s", securityToken));
                    return params;
                }
            };
            // One retry is allowed, and with a backoff multiplier of 1.0 it keeps the same
            // `TIMEOUT_VOLLEY` timeout as the first attempt.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(MiHelper.TIMEOUT_VOLLEY, 1, 1.0f));
            queue.add(postRequest);
        }

    }
}
