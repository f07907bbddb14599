/*
 * Shows a list of report items in which only one can be highlighted at a time, and tells
 * `ReportActivity` which one was chosen. A tap on a row's title calls `setSelected`, which clears
 * the old choice, saves the new position in the "report" SharedPreferences and redraws the list.
 * It then calls `ChangeStatusViews`, whose first argument is true only for the item with id 12.
 */
package adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import zallarel.sura2.R;
import zallarel.sura2.ReportActivity;

import models.Report;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder>{
    private ReportActivity reportActivity;
    private List<Report> items;
    /**
     * The previous choice is read back from preferences, not from a field, so it is also read
     * again after the adapter is rebuilt.
     */
    private SharedPreferences mPref;
    private SharedPreferences.Editor mEditor;
    public ReportAdapter(List<Report> items, ReportActivity reportActivity) {
        this.reportActivity=reportActivity;
        this.items = items;
        mPref =reportActivity.getSharedPreferences("report", Context.MODE_PRIVATE);
        mEditor=mPref.edit();
    }
    /**
     * Example: stored 3, tap 5. Item 3 is unselected, 5 is committed synchronously, item 5 is
     * marked and the list redraws. With one item or none, nothing is stored and only the tapped
     * item is marked. If the stored position is past the end of a shorter list, `get` throws
     * before anything changes, the catch swallows it, and nothing is selected.
     */
    public void setSelected(int position){
        try{
            if(items.size()>1){
                items.get(mPref.getInt("position",0)).setSeleted(false);
                mEditor.putInt("position",position);
                mEditor.commit();

            }
            items.get(position).setSeleted(true);
            notifyDataSetChanged();
        }catch (Exception e){e.printStackTrace();}
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<Report> getList(){
        return items;
    }

    @Override
    public ReportViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_report, viewGroup, false);
        return new ReportViewHolder(view, reportActivity, this);
    }

    @Override
    public void onBindViewHolder(ReportViewHolder viewHolder, int i) {
        // Line breaks are removed rather than replaced, so "a\nb" is shown as "ab", which keeps
        // each title on a single line.
        viewHolder.titulo.setText(items.get(i).getText().replace("\n", "").replace("\r", ""));

        // Both branches set the background and the text color, so a recycled row never keeps the
        // highlight of the item it showed before.
        if(items.get(i).getSeleted()){
            viewHolder.list_row.setBackgroundColor(Color.parseColor("#0063a7"));
            viewHolder.titulo.setTextColor(Color.parseColor("#ffffff"));
        }else{
            viewHolder.list_row.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.titulo.setTextColor(Color.parseColor("#056499"));
        }
    }

    public static class ReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public RelativeLayout list_row;
        public TextView titulo;
        public ReportActivity reportActivity;
        public ReportAdapter reportAdapter;
        public ReportViewHolder(View itemView, ReportActivity activity, ReportAdapter _reportAdapter) {
            super(itemView);
            list_row = (RelativeLayout) itemView.findViewById(R.id.list_row);
            titulo = (TextView) itemView.findViewById(R.id.titulo);
            reportActivity=activity;
            reportAdapter=_reportAdapter;
            titulo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is passed to `setSelected` before `ChangeStatusViews` runs, so the
            // highlight is updated before the activity reacts.
            int position=getAdapterPosition();
            Report item=reportAdapter.items.get(getAdapterPosition());
            if(v.getId()==titulo.getId()){
                reportAdapter.setSelected(position);
                if(item.getId()==12){
                    reportActivity.ChangeStatusViews(true,true,item.getId());
                }
                else{

                    reportActivity.ChangeStatusViews(false,true,item.getId());
                }
            }
        }
    }
}
