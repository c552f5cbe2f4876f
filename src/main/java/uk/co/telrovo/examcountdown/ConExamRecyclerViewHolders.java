/*
 * Holds the views of one exam row and opens the exam details screen when the row is tapped. The
 * constructor looks up each view once by id and registers the holder as the whole row's click
 * listener. On click it reads back the text the adapter last wrote into those views, rather than
 * an Exam object, and sends it as string extras to ConExamDetails.
 */
package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ConExamRecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView examId;
    public TextView examDate;
    public TextView examHoldDate;
    public TextView examName;
    public TextView examSubject;
    public TextView examSubjectOnly;
    public TextView examIcon;
    public TextView examColour;
    /**
     * Left package-private so the adapter, in the same package, can set the icon and cell
     * background directly.
     */
    ImageView ivIcon;
    ImageView ivCell;
    public TextView examOrigDate;
    public TextView examScore;
    public TextView examNotes;
    public TextView examPublic;
    public TextView examDynLink;
    public TextView examAlert;
    public TextView examFollow;
    public TextView examFollowIndicator;

    private List<Exam> examObject;

    private static final String TAG = "ConExamRecyclerViewHolders";

    public ConExamRecyclerViewHolders(View itemView, List<Exam> examObject) {
        super(itemView);
        this.examObject = examObject;

        itemView.setOnClickListener(this);

        examId = (TextView) itemView.findViewById(R.id.eId);
        examDate = (TextView) itemView.findViewById(R.id.eDate);
        examHoldDate = (TextView) itemView.findViewById(R.id.eHoldDate);
        examName = (TextView) itemView.findViewById(R.id.eName);
        examSubject = (TextView) itemView.findViewById(R.id.eSub);
        examSubjectOnly = (TextView) itemView.findViewById(R.id.eSubOnly);
        examIcon = (TextView) itemView.findViewById(R.id.eIcon);
        examColour = (TextView) itemView.findViewById(R.id.eColour);
        ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
        ivCell = (ImageView) itemView.findViewById(R.id.ivCell);
        examScore = (TextView) itemView.findViewById(R.id.eRepeat);
        examNotes = (TextView) itemView.findViewById(R.id.eHoldNote);
        examPublic = (TextView) itemView.findViewById(R.id.eHoldPublic);
        examDynLink = (TextView) itemView.findViewById(R.id.eHoldDynLink);
        examAlert = (TextView) itemView.findViewById(R.id.eHoldAlerts);
        examFollow = (TextView) itemView.findViewById(R.id.eFollow);
        examFollowIndicator = (TextView) itemView.findViewById(R.id.eFollowing);
    }

    @Override
    public void onClick(View view) {

        Context context = view.getContext();
        // The values are read at click time, so a recycled holder sends whatever the most recent
        // onBindViewHolder wrote.
        String eId = examId.getText().toString();
        String eName;
        String eSubject;
        String eDate = examHoldDate.getText().toString();
        String eColour = examColour.getText().toString();
        String eIcon = examIcon.getText().toString();
        String eNotes = examNotes.getText().toString();
        String eDynLink = examDynLink.getText().toString();
        // This carries the localised "following" text or an empty string, not the raw "Y" flag.
        String eFollow = examFollow.getText().toString();

        //Set Subject and Name depending if there is a Subject
        if (examSubject.getText().toString().length() > 0) {
            eName = examName.getText().toString();
            eSubject = examSubject.getText().toString();
        } else {
            eName = "";
            eSubject = examSubjectOnly.getText().toString();
        }

        // Every value, including the id, travels as a String extra, and ConExamDetails must read
        // these exact keys.
        Intent intent = new Intent(context, ConExamDetails.class);
        intent.putExtra("examid", eId);
        intent.putExtra("examname", eName);
        intent.putExtra("examsubject", eSubject);
        intent.putExtra("examdate", eDate);
        intent.putExtra("examcolour", eColour);
        intent.putExtra("examicon", eIcon);
        intent.putExtra("examnotes", eNotes);
        intent.putExtra("examdynlink", eDynLink);
        intent.putExtra("examfollow", eFollow);
        context.startActivity(intent);

    }
}
