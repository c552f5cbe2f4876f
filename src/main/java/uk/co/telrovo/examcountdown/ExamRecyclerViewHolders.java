/*
 * Holds the views of one exam row and opens the exam's details screen when the row is tapped. The
 * adapter writes each exam field as text into these views. onClick reads them back into string
 * extras of an Intent for ExamDetails, so a tap sends whatever the row last had bound. The holder
 * registers itself as the click listener of the whole row.
 */
package uk.co.telrovo.examcountdown;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ExamRecyclerViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView examId;
    public TextView examDate;
    public TextView examHoldDate;
    public TextView examName;
    public TextView examSubject;
    public TextView examSubjectOnly;
    public TextView examIcon;
    public TextView examColour;
    ImageView ivIcon, ivCell;
    public TextView examTimeType;
    public TextView examTime;
    public TextView examScore;
    public TextView examNotes;
    public TextView examPublic;
    public TextView examDynLink;
    public TextView examAlert;
    public TextView examOrigDate;
    private static final String TAG = "ExamRecyclerViewHolders";
    private List<Exam> examObject;

    /**
     * Each view is looked up once here and reused every time the row is rebound.
     */
    public ExamRecyclerViewHolders(View itemView, List<Exam> examObject) {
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
        examTimeType = (TextView) itemView.findViewById(R.id.eTimeType);
        examTime = (TextView) itemView.findViewById(R.id.eTime);
        examScore = (TextView) itemView.findViewById(R.id.eRepeat);
        examNotes = (TextView) itemView.findViewById(R.id.eHoldNote);
        examPublic = (TextView) itemView.findViewById(R.id.eHoldPublic);
        examDynLink = (TextView) itemView.findViewById(R.id.eHoldDynLink);
        examAlert = (TextView) itemView.findViewById(R.id.eHoldAlerts);
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        String sEId = examId.getText().toString();
        String sEName = "";
        String sESub = "";
        // A non-empty examSubject marks a row that was bound with a subject, and both examName and
        // examSubject are then read. Otherwise only examSubjectOnly is read, into the subject
        // extra, and the name extra is sent empty.
        if (examSubject.getText().toString().length() > 0) {
            sEName = examName.getText().toString();
            sESub = examSubject.getText().toString();
        }
        else {
            sESub = examSubjectOnly.getText().toString();
        }
        String sEdate = examHoldDate.getText().toString();
        String sEcolour = examColour.getText().toString();
        String sEicon = examIcon.getText().toString();
        String sEscore = examScore.getText().toString();
        String sEnotes = examNotes.getText().toString();
        String sEpublic = examPublic.getText().toString();
        String sEdynlink = examDynLink.getText().toString();
        String sEalert = examAlert.getText().toString();

        // Every extra is a string, including the id, which the adapter wrote with String.valueOf.
        Intent intent = new Intent(context, ExamDetails.class);
        intent.putExtra("examid",sEId);
        intent.putExtra("examname",sEName);
        intent.putExtra("examsubject",sESub);
        intent.putExtra("examdate",sEdate);
        intent.putExtra("examcolour",sEcolour);
        intent.putExtra("examicon",sEicon);
        intent.putExtra("examscore",sEscore);
        intent.putExtra("examnotes",sEnotes);
        intent.putExtra("exampublic",sEpublic);
        intent.putExtra("examdynlink",sEdynlink);
        intent.putExtra("examalert",sEalert);
        context.startActivity(intent);
    }
}
