/*
 * Binds a list of Wall entries to rows of a RecyclerView, inflating one base_wall layout per row
 * and showing or hiding its parts to suit each entry. The constructor copies the given list into
 * the adapter's own ArrayList, and clear and addAll change that list and then call
 * notifyDataSetChanged so the rows are redrawn. onBindViewHolder first hides each optional
 * section, then makes visible the ones the entry needs: challenge header, text, event, video or
 * image content, description, and comments. Rows flagged for animation slide in, and lastPosition
 * is kept across binds so a row animates only if it is below every row animated before it.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import zallarel.sura2.R;

import models.MiHelper;
import models.challenge.Wall;

/**
 * Adaptador que da vida a las listas de mi muro y los retos, para funcionar se requiere de una lista, un context y un ViewModalList
 */
public class WallAdapter extends RecyclerView.Adapter<ViewHolderWall> {
    private Context context;
    public ArrayList<Wall> items;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate first, and since it
     * only grows, scrolling back up does not animate again.
     */
    private int lastPosition=-1;
    /**
     * Supplies the content-type constants compared against each Wall's getContentTypeId and
     * getType in onBindViewHolder.
     */
    private MiHelper miHelper;
    private int ViewModalList; // 1 wall, 2 retos: each row's Redirect

    /**
     * The id is the Wall's hashCode, so ids are only as distinct and stable as that hashCode.
     */
    @Override
    public long getItemId(int position) {
        return items.get(position).hashCode();
    }

    /**
     * Entries are copied into a new ArrayList, so clear and addAll change this adapter's list and
     * not the caller's; a null list makes addAll throw.
     */
    public WallAdapter(List<Wall> items, Context c,int ViewModalList) {
        this.context=c;
        this.miHelper= new MiHelper();
        this.ViewModalList = ViewModalList;
        this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    /**
     * notifyDataSetChanged makes RecyclerView rebind every visible row after the list is emptied.
     */
    public void clear() {
        this.items.clear(); notifyDataSetChanged();
    }
    /**
     * Appends after the current entries, e.g. 10 rows plus 5 gives 15, then redraws the whole
     * list.
     */
    public void addAll(List<Wall> items) {this.items.addAll(items); notifyDataSetChanged();}

    public void add(Wall item, int position) {this.items.add(item);}
    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Returns the live list, not a copy, so edits to it change what the adapter shows once it is
     * notified.
     */
    public List<Wall> getList(){
        return items;
    }

    /**
     * viewType is the position (see getItemViewType), so every position gets its own holder type;
     * the row's Redirect is the list's mode.
     */
    @Override
    public ViewHolderWall onCreateViewHolder(ViewGroup parent,  final int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.base_wall, parent, false);
        return new ViewHolderWall(rowView, context,this,ViewModalList);
    }

    /**
     * Metodo que acomoda los detalles de cada elemento de Wall
     * @param holder el view del elemento de la lista
     * @param position posision del elemento
     */
    @Override
    public void onBindViewHolder(final ViewHolderWall holder, int position) {
        // RecyclerView reuses holders, so each bind below has to reset the row's views before
        // showing this entry.
        final Wall wall=items.get(position);
        int imageWidth,imageHeight;
        Bitmap bitmapResize;

        holder.nameUser.setText(wall.getUserName());
        holder.nameUser.requestFocus();

        // The user picture arrives as Base64 text; decodeByteArray returns null for bytes that are
        // not an image, and setImageBitmap(null) leaves the image view empty.
        byte[] encodeByte = Base64.decode(wall.getPicture(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        if(bitmap!=null)
        {
            // For a bitmap wider than 800 pixels a half-size copy is made with integer division,
            // e.g. 1200x900 gives 600x450.
            if(bitmap.getWidth()>800)
            {
                imageWidth=bitmap.getWidth()/2;
                imageHeight=bitmap.getHeight()/2;
                bitmapResize = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
            }
        }

        holder.pictureUser.setImageBitmap(bitmap);

        // Hide each optional section first so a reused holder shows nothing from its previous
        // entry; the branches below turn back on what this entry needs.
        holder.viewDetailChallenge.setVisibility(View.GONE);
        holder.layoutChallenge2.setVisibility(View.GONE);
        holder.contentText.setVisibility(View.GONE);
        holder.layoutChallenge1.setVisibility(View.GONE);
        holder.layoutUser.setVisibility(View.GONE);
        holder.contentImg.setVisibility(View.GONE);
        holder.contentVideo.setVisibility(View.GONE);
        holder.txtInfoContent.setVisibility(View.GONE);
        holder.listaComments.setVisibility(View.GONE);
        holder.layoutRecycler.setVisibility(View.GONE);
        holder.seekBarVideo.setVisibility(View.GONE);
        holder.progressVideo.setVisibility(View.GONE);
        holder.play.setVisibility(View.GONE);
        holder.pause.setVisibility(View.GONE);
        holder.seguirLeyendo.setVisibility(View.GONE);

        // A negative like count is shown as 0, e.g. -2 displays "0"; the comment count is shown as
        // given.
        holder.countLike.setText(String.valueOf((wall.getCountLike() >= 0) ? wall.getCountLike() : 0));
        holder.countComment.setText(String.valueOf(wall.getCountComment()));

        if(wall.getChallenge())//Valida si se trata de un reto o una leyenda
        {
            // Challenge rows show the user bar and text only when the parent content id is above 0
            // and the user id is not 10; getUserId is parsed as an int, so a non-numeric id throws
            // NumberFormatException here.
            if(wall.getContentParentId()>0 && Integer.parseInt(wall.getUserId())!=10)
            {
                holder.layoutUser.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(wall.getStrContent());
            }
            else
            {
                holder.llTxtInfoContent.setVisibility(View.GONE);
                holder.txtInfoContent.setVisibility(View.GONE);
            }
            holder.layoutContentText.setVisibility(View.GONE);
            // A point value of 0 falls back to the literal text "3 Pts."; any other value is shown
            // as its number, e.g. 5 shows "5".
            holder.tituloPuntos.setText(String.valueOf(wall.getChallengePoint()!=0 ? wall.getChallengePoint() : "3 Pts."));
            // toUpperCase needs a non-null challenge title, or the bind throws.
            holder.tituloChallenge.setText(wall.getChallengeTitle().toUpperCase());

            holder.viewDetailChallenge.setVisibility(View.VISIBLE);
            holder.layoutChallenge1.setVisibility(View.VISIBLE);
            holder.layoutChallenge2.setVisibility(View.VISIBLE);

            holder.descChallenge.setText(String.valueOf(wall.getChallengeDescription()));
            holder.fechaLimite.setText("Fecha límite : " + wall.getLimitDateChallenge());
        }
        else
        {
            holder.layoutUser.setVisibility(View.VISIBLE);
        }
        // The content type chooses the media section (text, event, video or image); an event entry
        // then chooses again on getType with the same constants.
        if(wall.getContentTypeId()==miHelper.contentText)
        {
            if(!wall.getChallenge())
            {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(wall.getStrContent());
                // Text longer than 200 characters reveals seguirLeyendo, e.g. 201 characters shows
                // it and exactly 200 does not.
                if (wall.getStrContent().length() > 200) {
                    holder.seguirLeyendo.setVisibility(View.VISIBLE);
                }

                if(wall.getContentDescription().trim().length()>0)
                {
                    holder.txtInfoContent.setVisibility(View.VISIBLE);
                    holder.txtInfoContent.setText(wall.getContentDescription().trim());
                }
            }
            else
            {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(wall.getStrContent());
            }
        }
        else if (wall.getContentTypeId()==miHelper.contentEvent) {
            // Exceptions in the event branch are caught and dropped, leaving the views as they
            // were when the exception was thrown.
            try
            {
                if(wall.getType()==miHelper.contentText)
                {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(wall.getStrContent());
                    if (wall.getStrContent().length() > 200) {
                        holder.seguirLeyendo.setVisibility(View.VISIBLE);
                    }
                    if(wall.getContentDescription().trim().length()>0)
                    {
                        holder.txtInfoContent.setVisibility(View.VISIBLE);
                        holder.txtInfoContent.setText(wall.getContentDescription().trim());
                    }
                }
                else if (wall.getType()==miHelper.contentVideo) {
                    // An empty file path shows the video_no_disponible drawable in the image view
                    // instead of a player.
                    if(wall.getFilePath().length()>0)
                    {
                        holder.progressVideo.setVisibility(View.VISIBLE);
                        holder.contentVideo.setVisibility(View.VISIBLE);
                        Uri uri= Uri.parse(wall.getFilePath());
                        holder.contentVideo.setVideoURI(uri);
                        // seekTo(100) positions the event video 100 ms in; the plain video branch
                        // below does not seek.
                        holder.contentVideo.seekTo(100);
                        // On a playback error the player is stopped, and returning true marks the
                        // error handled, so VideoView does not show its own error dialog.
                        holder.contentVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                holder.contentVideo.stopPlayback();
                                return true;
                            }
                        });
                        // Once prepared, the seek bar appears, the play button shows unless
                        // playback has already started, and the progress view is hidden.
                        holder.contentVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                holder.seekBarVideo.setVisibility(View.VISIBLE);
                                if(!holder.contentVideo.isPlaying())
                                {
                                    holder.play.setVisibility(View.VISIBLE);
                                }
                                holder.progressVideo.setVisibility(View.GONE);
                            }
                        });
                        // The play button shows again after playback reaches the end.
                        holder.contentVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                holder.play.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else
                    {
                        holder.contentImg.setBackgroundResource(R.drawable.video_no_disponible);
                        holder.contentImg.setVisibility(View.VISIBLE);
                    }
                }
                else if (wall.getType()==miHelper.contentImage) {
                    holder.contentImg.setVisibility(View.VISIBLE);
                    // Glide loads the file path asynchronously, shows sin_imagen while loading and
                    // on failure, and fits the image inside the view.
                    Glide.with(context).load(wall.getFilePath()).apply(new RequestOptions()
                                    .placeholder(R.drawable.sin_imagen)
                                    .error(R.drawable.sin_imagen)
                                    .optionalFitCenter()
                    ).into(holder.contentImg);
                }
            }catch (Exception ex)
            {
            }
        } else if (wall.getContentTypeId()==miHelper.contentVideo) {
            // Same player setup as the event video, without the initial seek; exceptions here are
            // printed instead of dropped.
            try
            {
                if(wall.getFilePath().length()>0)
                {
                    holder.progressVideo.setVisibility(View.VISIBLE);
                    holder.contentVideo.setVisibility(View.VISIBLE);
                    Uri uri= Uri.parse(wall.getFilePath());
                    holder.contentVideo.setVideoURI(uri);
                    holder.contentVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            holder.contentVideo.stopPlayback();
                            return true;
                        }
                    });
                    holder.contentVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            holder.seekBarVideo.setVisibility(View.VISIBLE);
                            if(!holder.contentVideo.isPlaying())
                            {
                                holder.play.setVisibility(View.VISIBLE);
                            }
                            holder.progressVideo.setVisibility(View.GONE);
                        }
                    });
                    holder.contentVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            holder.play.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else
                {
                    holder.contentImg.setBackgroundResource(R.drawable.video_no_disponible);
                    holder.contentImg.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        else if (wall.getContentTypeId()==miHelper.contentImage) {
            holder.contentImg.setVisibility(View.VISIBLE);
            Glide.with(context).load(wall.getFilePath()).apply(new RequestOptions()
                            .placeholder(R.drawable.sin_imagen)
                            .error(R.drawable.sin_imagen)
                            .optionalFitCenter()
            ).into(holder.contentImg);
        }
        // This pass runs after the media branches and can show contentText again; for
        // non-challenge entries, non-empty text and a non-blank description are shown, e.g. a
        // description of "  " trims to empty and stays hidden.
        if(!wall.getChallenge())
        {
            if(wall.getStrContent().length()>0)
            {
                holder.layoutContentText.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(wall.getStrContent());
            }
            if(wall.getContentDescription().trim().length()>0)
            {
                holder.llTxtInfoContent.setVisibility(View.VISIBLE);
                holder.txtInfoContent.setVisibility(View.VISIBLE);
                holder.txtInfoContent.setText(wall.getContentDescription().trim());
            }
        }
        else
        {
            // Challenge entries show their text block only when the text is non-empty and the
            // parent content id is above 0.
            if(wall.getStrContent().length()>0 && wall.getContentParentId()>0)
            {
                holder.layoutContentText.setVisibility(View.VISIBLE);
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(wall.getStrContent());
            }
        }

        // The like icon is set in both branches, so a reused row never keeps another entry's icon.
        if(wall.getLike())
        {
            holder.like.setBackgroundResource(R.mipmap.like_blue);
        }
        else
        {
            holder.like.setBackgroundResource(R.mipmap.like);
        }

        // A new LinearLayoutManager and CommentAdapter are created on each bind that has comments;
        // with no comments the list stays hidden from the reset above.
        if(wall.getComments().size()>0)
        {
            LinearLayoutManager linearLayout=new LinearLayoutManager(context.getApplicationContext());
            holder.listaComments.setLayoutManager(linearLayout);
            CommentAdapter adapterComment = new CommentAdapter(wall.getComments());
            holder.listaComments.setAdapter(adapterComment);
            holder.listaComments.setVisibility(View.VISIBLE);
            holder.layoutRecycler.setVisibility(View.VISIBLE);
        }
        holder.nameUser.requestFocus();

        // Clearing isAnimate after the first animation means rebinding the same entry, e.g. after
        // notifyDataSetChanged, does not slide it in again.
        if(wall.isAnimate())
        {
            setAnimation(holder.itemView,position);
            wall.setAnimate(false);
        }
    }

    /**
     * Runs the platform slide_in_left animation; a row animates only when its entry is flagged and
     * its position is above every earlier animated one, e.g. after position 7 animates, position 5
     * does not.
     */
    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if ( position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            // Raising lastPosition makes later binds at this or any lower position skip the
            // animation.
            lastPosition = position;
        }
    }

    /**
     * Because each position is its own type, RecyclerView keeps a separate holder pool per
     * position, e.g. rows 0 and 1 never exchange holders.
     */
    @Override
    public int getItemViewType(int position) {
        return  position;
    }
}
