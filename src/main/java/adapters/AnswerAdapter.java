/*
 * Shows one question's answer choices as coloured rows and turns a tap into two server calls: one
 * asks whether the chosen answer is correct, the other saves the choice for the user's challenge.
 * Progress lives in the shared ChallengeQuestionActivity, and the click handler reads and writes
 * its question list, position, counters, last-question flag and points. The verdict marks the
 * tapped row with a done or fail icon and may raise the correct count. A save sent as the last
 * question stores the earned points, and replied() joins the two replies so the finish screen
 * opens once both have come back.
 */
package adapters;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import zallarel.sura2.ChallengeQuestionActivity;
import zallarel.sura2.R;

import models.answer.Answer;
import models.answer.AnswerResponse;
import models.challenge.ChallengePoints;
import models.challenge.ChallengeUser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import services.client.ClientInstance;
import services.client.RestService;

public class AnswerAdapter extends RecyclerView.Adapter<AnswerAdapter.AnswerViewHolder> {
    /**
     * Answer choices for the current question, read by position both when binding and inside each
     * click.
     */
    private List<Answer> items;
    /**
     * Set on the first accepted tap and never cleared here, so this adapter sends at most one
     * verdict request and one save.
     */
    private boolean answered=false;
    /** Replies counted by replied(): the verdict's, and the save's on the last question. */
    private int replies=0;
    /**
     * Holds the quiz state shared across questions (questionsList, position, questionSelected,
     * questionCorrect, isLastQuestion, pointObtained), which the click handler updates in place.
     */
    private ChallengeQuestionActivity challengeQuestionActivity;
    private RestService service;

    public int getItemCount() {
        return items.size();
    }

    public List<Answer> getList() {
        return items;
    }

    public static class AnswerViewHolder extends RecyclerView.ViewHolder {

        public TextView titulo;
        public ImageView icon;
        public RelativeLayout list_row;

        AnswerViewHolder(View v) {
            super(v);
            titulo = (TextView) v.findViewById(R.id.titulo);
            icon = (ImageView) v.findViewById(R.id.icon);
            list_row = (RelativeLayout) v.findViewById(R.id.list_row);
        }
    }

    public AnswerAdapter(List<Answer> items, ChallengeQuestionActivity challengeQuestionActivity){
        this.items = items;
        this.challengeQuestionActivity=challengeQuestionActivity;
        // The REST client is fetched once and reused for both calls of every tap.
        service= ClientInstance.get(challengeQuestionActivity);
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_answer,viewGroup,false);
        return new AnswerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AnswerViewHolder viewHolder, final int i) {
        viewHolder.titulo.setText(items.get(i).getStrAnswer());
        // Each answer carries its own colour string for the row background; Color.parseColor
        // throws on a string it cannot read.
        viewHolder.list_row.setBackgroundColor(Color.parseColor(items.get(i).getColor()));
        viewHolder.list_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the last question has been answered, or the counter has run past the list,
                // a tap goes straight to the finish screen instead of answering again.
                if(challengeQuestionActivity.isLastQuestion || challengeQuestionActivity.questionSelected>challengeQuestionActivity.questionsList.size()){
                    challengeQuestionActivity.GoToFinishChallenge();
                    return;
                }
                // Any later tap on this adapter's rows is ignored, whether its requests are still
                // running or done.
                if(answered){
                    return;
                }
                challengeQuestionActivity.questionsList.get(challengeQuestionActivity.position).setSelected(true);
                answered=true;
                // Counted before the requests so the check below sees this tap: with 5 questions,
                // the fifth tap moves questionSelected from 4 to 5 and sets isLastQuestion.
                challengeQuestionActivity.questionSelected++;
                // The verdict request and the save below are both sent at once and may return in
                // either order; replied() does not depend on which comes first.
                service.getAnswer(items.get(i).getAnswerId()).enqueue(new Callback<AnswerResponse>() {
                    @Override
                    public void onResponse(Call<AnswerResponse> call, Response<AnswerResponse> response) {
                        AnswerResponse answerResponse=response.body();
                        // A null body or results == false goes to the connection-error dialog,
                        // and the row gets no correct or fail icon.
                        if(answerResponse==null || !answerResponse.results){
                            onFailure(call,new Exception(challengeQuestionActivity.getString(R.string.null_response)));
                            return;
                        }
                        if(answerResponse.correct){
                            challengeQuestionActivity.questionCorrect++;
                            viewHolder.icon.setImageResource(R.drawable.done);
                            viewHolder.icon.setColorFilter(ContextCompat.getColor(challengeQuestionActivity, R.color.green_good), PorterDuff.Mode.MULTIPLY);
                        }else{
                            viewHolder.icon.setImageResource(R.drawable.fail);
                            viewHolder.icon.setColorFilter(ContextCompat.getColor(challengeQuestionActivity, R.color.red_bad), PorterDuff.Mode.MULTIPLY);
                        }
                        replied();
                    }

                    @Override
                    public void onFailure(Call<AnswerResponse> call, Throwable t) {
                        // The dialog's button has no action of its own; replied() below still
                        // counts the failed reply, so on the last question the finish screen can
                        // still open once the save returns.
                        AlertDialog.Builder builder=new AlertDialog.Builder(challengeQuestionActivity);
                        builder.setTitle("Error en la conexión");
                        builder.setMessage("Vuelva a intentarlo.").setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).show();
                        replied();
                    }
                });

                // Checked after the increment and before the save is built, so the save for the
                // final question carries isLast = true.
                if(challengeQuestionActivity.questionSelected==challengeQuestionActivity.questionsList.size()){
                    challengeQuestionActivity.isLastQuestion=true;
                }

                ChallengeUser challengeUser = new ChallengeUser();
                challengeUser.user = challengeQuestionActivity._iduser;
                challengeUser.challenge = challengeQuestionActivity.ChallengeID;
                challengeUser.isLast = challengeQuestionActivity.isLastQuestion;
                // The save records only which answer was picked; correctness comes from the
                // verdict request.
                challengeUser.answer = items.get(i).getAnswerId();


                Call<ChallengePoints> callSaveChallenge = service.saveChallenge(challengeUser);
                callSaveChallenge.enqueue(new Callback<ChallengePoints>() {
                    @Override
                    public void onResponse(Call<ChallengePoints> call, Response<ChallengePoints> response) {
                        ChallengePoints challengePoints = response.body();
                        // Returned points are used only for the save sent as the last question,
                        // where they are stored before the finish screen opens. Saves for earlier
                        // questions, even when their reply comes after the last tap, and null
                        // bodies, change nothing.
                        if(challengePoints!=null)
                            if(challengeUser.isLast){
                                challengeQuestionActivity.pointObtained=challengePoints.points;
                                replied();
                            }
                    }
                    @Override
                    public void onFailure(Call<ChallengePoints> call, Throwable t){
                        // A failed save is only logged and does not count toward replied().
                        t.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * Counts the verdict's reply and, on the last question only, the save's reply: the finish
     * screen opens once, when both have arrived.
     */
    private void replied(){
        // Pre-increment: the second reply makes replies 2 and opens the finish screen; any later
        // call makes it 3 or more and does nothing.
        if(++replies==2)
            challengeQuestionActivity.GoToFinishChallenge();
    }
}
