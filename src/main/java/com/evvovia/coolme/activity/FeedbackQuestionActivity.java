/*
 * Loads the question types from the feedback_question_types string array and shows them through an
 * ArrayAdapter with the item_feedback_question row. On a tap it hands the entry back to the
 * activity that started it for a result.
 */
package com.evvovia.coolme.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvovia.coolme.Configures;
import com.evvovia.coolme.R;
import com.evvovia.coolme.utils.ViewID;

/**
 * Lists the feedback question types. A tap returns the chosen text under
 * Configures.KEY_FEEDBACK_TYPE with RESULT_OK; back returns RESULT_CANCELED.
 */
public class FeedbackQuestionActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Never assigned here, yet onCreate uses it right after setContentView, so the ViewID binding
     * has to be done by then.
     */
    @ViewID(R.id.lv_feedback_question)
    private ListView mQuestionList;

    /**
     * Kept so that onItemClick can map a position back to its text. Its order is the adapter's row
     * order.
     */
    private String[] mQuestionTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_question);

        mQuestionTypes = getResources().getStringArray(R.array.feedback_question_types);
        mQuestionList.setAdapter(new ArrayAdapter<String>(this, R.layout.item_feedback_question,
                mQuestionTypes));
        mQuestionList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra(Configures.KEY_FEEDBACK_TYPE, mQuestionTypes[position]);
        setResult(RESULT_OK, data);
        finish();
    }
}
