/*
 * Lists redeemable awards with name, description, point cost and image, and lets the user start
 * redeeming one. Each row's Redeem button is handled in its view holder, which looks up the award
 * by adapter position and compares its cost with the points AwardFragment reports. Enough points
 * opens a confirm dialog; too few shows a toast.
 */
package adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fragments.AwardFragment;

import java.util.List;

import zallarel.sura2.R;

import models.ModalConfirm;
import models.award.Award;

public class AwardAdapter extends RecyclerView.Adapter<AwardAdapter.AwardViewHolder> {
    private List<Award> items;
    private AwardFragment awardFragment;
    private int points;

    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps references to the adapter and fragment so its click can reach the award list and the
     * user's point balance.
     */
    public static class AwardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView Name;
        public TextView Description;
        public TextView Point;
        public ImageView Image;
        public AwardFragment awardFragment;
        public AwardAdapter awardAdapter;
        LinearLayout Line;
        Button Redeem;

        public AwardViewHolder(View v, AwardAdapter adapter, AwardFragment fragment) {
            super(v);
            Line=(LinearLayout) v.findViewById(R.id.Line);
            Image = (ImageView) v.findViewById(R.id.Image);
            Name = (TextView) v.findViewById(R.id.Name);
            Description = (TextView) v.findViewById(R.id.Description);
            Point = (TextView) v.findViewById(R.id.Point);
            Redeem = (Button) v.findViewById(R.id.Redeem);
            awardAdapter=adapter;
            awardFragment=fragment;
            Redeem.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position, so the award matches the row
            // even after the list shifts.
            Award award = awardAdapter.items.get(getAdapterPosition());
            switch (v.getId()) {
                case R.id.Redeem:
                    // A cost equal to the balance is allowed: an award of 500 with 500 points
                    // opens the dialog, while with 300 points the toast is shown.
                    if (award.getPoint() <= awardFragment.getPoints()) {
                        ModalConfirm.newInstance(awardFragment, award).show(awardFragment.getActivity().getFragmentManager(), null);
                    } else {
                        Toast.makeText(awardFragment.getActivity(),"No tienes puntos suficientes para redimir esta cantidad de productos, verifica la cantidad.",Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    public AwardAdapter(List<Award> items, AwardFragment awardFragment, int pointsObtained){
        this.items = items;
        this.awardFragment = awardFragment;
    }

    @Override
    public AwardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_awards,viewGroup,false);
        return new AwardViewHolder(v,this,awardFragment);
    }

    @Override
    public void onBindViewHolder(AwardViewHolder viewHolder, int i) {
        viewHolder.Name.setText(items.get(i).getName());
        viewHolder.Description.setText(items.get(i).getDescription());
        viewHolder.Point.setText(String.valueOf(items.get(i).getPoint()) + " Pts.");
        // Glide shows the sin_imagen drawable until the image loads, with no fade-in.
        Glide.with(awardFragment)
                .load(items.get(i).getImage())
                .apply(new RequestOptions().dontAnimate().placeholder(R.drawable.sin_imagen))
                .into(viewHolder.Image);
        // Only the last row has its divider line hidden.
        int lastPosition = items.size()-1;
        if (i==lastPosition)
            viewHolder.Line.setVisibility(View.GONE);
    }

    public void setPoints(int points) {
        this.points=points;
    }

}
