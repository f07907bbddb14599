/*
 * Binds a chat conversation, one message per row, into one of two mirrored layouts chosen by
 * message type: type 1 uses layout1 and its views, any other type uses layout2. Each branch sets
 * the text and shows or hides a shared-publication box that opens CommentActivity for the linked
 * content. It also loads the sender's photo from inline Base64 or a server path and adds a top
 * margin where the sender changes from the previous message. Rows are marked not recyclable, so
 * visibility changes made while binding stay with the row they were made for.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import zallarel.sura2.CommentActivity;
import zallarel.sura2.R;

import models.chat.Chat;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    private ArrayList<Chat> items;
    private Activity chatActivity;

    public int getItemCount() {
        return items.size();
    }

    public List<Chat> getList() {
        return items;
    }

    /**
     * Ids come from each Chat's hashCode, so messages with equal hash codes share an id.
     */
    public long getItemId(int position){
        return items.get(position).hashCode();
    }

    public static class ChatViewHolder extends RecyclerView.ViewHolder {

        public TextView textMessage1;
        public TextView textMessage2;
        public ImageView photoUser1;
        public ImageView photoUser2;
        RelativeLayout layout1;
        RelativeLayout layout2;
        LinearLayout textMessage1w;
        LinearLayout textMessage2w;
        RelativeLayout sharedPublication1;
        RelativeLayout sharedPublication2;
        TextView publicationText1;
        TextView publicationText2;
        ImageView imageView1;
        ImageView imageView2;

        public ChatViewHolder(View v) {
            super(v);
            textMessage1w = (LinearLayout) v.findViewById(R.id.textMessage1w);
            textMessage2w = (LinearLayout) v.findViewById(R.id.textMessage2w);
            layout1 = (RelativeLayout) v.findViewById(R.id.layout1);
            layout2 = (RelativeLayout) v.findViewById(R.id.layout2);
            // Both layouts start hidden; onBindViewHolder shows the one that matches the message
            // type.
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            photoUser1 = (ImageView) v.findViewById(R.id.photoUser1);
            textMessage1 = (TextView) v.findViewById(R.id.textMessage1);
            photoUser2 = (ImageView) v.findViewById(R.id.photoUser2);
            textMessage2 = (TextView) v.findViewById(R.id.textMessage2);
            sharedPublication1 = (RelativeLayout) v.findViewById(R.id.sharedPublication1);
            sharedPublication2 = (RelativeLayout) v.findViewById(R.id.sharedPublication2);
            publicationText1 = (TextView) v.findViewById(R.id.publicationText1);
            publicationText2 = (TextView) v.findViewById(R.id.publicationText2);
            // The field numbering is offset from the ids: imageView1 maps to R.id.imageView and
            // imageView2 to R.id.imageView1.
            imageView1 = v.findViewById(R.id.imageView);
            imageView2 = v.findViewById(R.id.imageView1);
        }
    }

    public ChatAdapter(ArrayList<Chat> items, Activity chatActivity){
        this.items = items;
        this.chatActivity = chatActivity;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_chat,viewGroup,false);
        return new ChatViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ChatViewHolder viewHolder, int i) {
        final Chat chat = items.get(i);
        // Each holder keeps to one message: the branches below hide views and change margins, and
        // with recycling off those changes never appear on another message.
        viewHolder.setIsRecyclable(false);
        if(chat.getType()==1){
            viewHolder.layout1.setVisibility(View.VISIBLE);
            viewHolder.layout2.setVisibility(View.GONE);
            viewHolder.textMessage1.setText(chat.getTextMessage());
            // A content id of 0 means no shared publication, so its box is hidden.
            if(chat.getContentId()==0){
                viewHolder.sharedPublication1.setVisibility(View.GONE);
            }else{
                // Shared content with no text of its own is labelled Ver adjunto.
                if(chat.getContentText().length()>0){
                    viewHolder.publicationText1.setText(chat.getContentText());
                }else{
                    viewHolder.publicationText1.setText("Ver adjunto");
                }
                viewHolder.sharedPublication1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The intent passes the content id and Redirect = 1 to CommentActivity.
                        Intent intent = new Intent(chatActivity,CommentActivity.class);
                        intent.putExtra("ContentID",chat.getContentId());
                        intent.putExtra("Redirect",1);
                        chatActivity.startActivity(intent);
                    }
                });
                // A share sent with no message text shows only the publication box: the text
                // bubble and the imageView1 view are hidden.
                if(chat.getTextMessage().length()==0){
                    viewHolder.textMessage1w.setVisibility(View.GONE);
                    viewHolder.imageView1.setVisibility(View.GONE);
                }
            }
            // Any exception while reading, decoding or loading the photo is caught, so binding
            // goes on to the margin step.
            try{
                // The photo is either inline Base64 data or a server-relative image path
                if(chat.getPhotoUser().length() > 0 && !chat.getPhotoUser().contains("Image")){
                    byte[] decodedString = Base64.decode(chat.getPhotoUser(), Base64.DEFAULT);
                    // decodeByteArray returns null when the bytes are not a supported image
                    // format.
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    Glide.with(chatActivity)
                            .load(decodedByte)
                            .apply(new RequestOptions().dontAnimate())
                            .into(viewHolder.photoUser1);
                }else{
                    // Strings with the profile-image path are appended to the server's WebAPI base
                    // address, and a load error shows default_user; any other string containing
                    // Image also gets default_user.
                    if(chat.getPhotoUser().contains("SocialContent/ImageProfile")){
                        Glide.with(chatActivity)
                                .load("https://app-server.example/WebAPI/"+chat.getPhotoUser())
                                .apply(new RequestOptions().dontAnimate().error(R.drawable.default_user)).into(viewHolder.photoUser1);
                    }else{
                        viewHolder.photoUser1.setImageResource(R.drawable.default_user);
                    }
                }
                viewHolder.photoUser1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }catch (Exception ex){
            }
            // Compares with the previous message, which the first message lacks, so it keeps its
            // margin; a change of sender puts a 20-pixel top margin on the layout to separate the
            // groups.
            if(i != 0){
                if(items.get(i-1).getFrom_user() != chat.getFrom_user()){
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) viewHolder.layout1.getLayoutParams();
                    // setMargins takes pixels, so the gap's visible size depends on screen
                    // density.
                    params.setMargins(0,20,0,0);
                    viewHolder.layout1.setLayoutParams(params);
                }
            }
        }else{
            // Mirror of the type 1 branch, using layout2 and the views numbered 2.
            viewHolder.layout2.setVisibility(View.VISIBLE);
            viewHolder.layout1.setVisibility(View.GONE);
            viewHolder.textMessage2.setText(chat.getTextMessage());
            if(chat.getContentId()==0){
                viewHolder.sharedPublication2.setVisibility(View.GONE);
            }else{
                if(chat.getContentText().length()>0){
                    viewHolder.publicationText2.setText(chat.getContentText());
                }else{
                    viewHolder.publicationText2.setText("Ver adjunto");
                }
                viewHolder.sharedPublication2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(chatActivity,CommentActivity.class);
                        intent.putExtra("ContentID",chat.getContentId());
                        intent.putExtra("Redirect",1);
                        chatActivity.startActivity(intent);
                    }
                });
                if(chat.getTextMessage().length()==0){
                    viewHolder.textMessage2w.setVisibility(View.GONE);
                    viewHolder.imageView2.setVisibility(View.GONE);
                }
            }
            try{
                // Same photo rules as above, applied to photoUser2.
                if(chat.getPhotoUser().length() > 0 && !chat.getPhotoUser().contains("Image")){
                    byte[] decodedString = Base64.decode(chat.getPhotoUser(), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    Glide.with(chatActivity)
                            .load(decodedByte)
                            .apply(new RequestOptions().dontAnimate())
                            .into(viewHolder.photoUser2);
                }else {
                    if (chat.getPhotoUser().contains("SocialContent/ImageProfile")) {
                        Glide.with(chatActivity)
                                .load("https://app-server.example/WebAPI/" + chat.getPhotoUser())
                                .apply(new RequestOptions().dontAnimate().error(R.drawable.default_user)).into(viewHolder.photoUser2);
                    } else {
                        viewHolder.photoUser2.setImageResource(R.drawable.default_user);
                    }
                }
                viewHolder.photoUser2.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }catch (Exception ex){
            }
            // Same sender-change margin, applied to layout2.
            if(i != 0){
                if(items.get(i-1).getFrom_user() != chat.getFrom_user()){
                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) viewHolder.layout2.getLayoutParams();
                    params.setMargins(0,20,0,0);
                    viewHolder.layout2.setLayoutParams(params);
                }
            }
        }
    }
}
