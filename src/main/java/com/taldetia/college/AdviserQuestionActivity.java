/*
 * Shows the user's questions to the adviser with their answers and lets the user send a new one.
 * onCreate wires a RecyclerView whose adapter reads the shared questions list. loadQuestions then
 * fills that list from FAQ_LIST under the loading panel. sendQuestion posts the trimmed text to
 * FAQ_NEW under a dialog and appends the question the server returns, so the list grows without
 * another fetch. Both requests carry the user's key from authorization().
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetia.college.Data.QuestionAnswer;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cafe's questions to the adviser: the answered questions (FAQ_LIST) and a box to ask a new
 * one (FAQ_NEW), listed until it is answered.
 */
public class AdviserQuestionActivity extends BaseActivity {

    /**
     * Backs the adapter directly, so every change to it must be followed by a notify call on the
     * adapter, as loadQuestions and sendQuestion do.
     */
    private final List<QuestionAnswer> questions = new ArrayList<>();
    private RecyclerView recyclerView;
    private EditText questionInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adviser_question);
        setupToolbar();
        bindLoadingPanel();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass is enough; the row's
                // views are looked up again on each bind.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.lst_item_question_answer, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                QuestionAnswer item = questions.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tvQuestion)).setText(item.getQuestion());
                TextView answer = (TextView) holder.itemView.findViewById(R.id.tvAnswer);
                // A question with a null or empty answer shows the waiting text instead, so
                // unanswered questions stay visible in the list.
                answer.setText(CommonUtils.isNullOrEmpty(item.getAnswer()) ? getString(R.string.waiting_for_answer) : item.getAnswer());
            }

            @Override
            public int getItemCount() {
                return questions.size();
            }
        });

        questionInput = (EditText) findViewById(R.id.txtQuestion);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendQuestion();
            }
        });
        loadQuestions();
    }

    /**
     * Builds a new ContentValues on every call, so sendQuestion can add its field without touching
     * the parameters of another request.
     */
    private ContentValues authorization() {
        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        return params;
    }

    private void loadQuestions() {
        ApiClient.sendWithPanel(this, AppConfig.ApiEndpoints.FAQ_LIST, authorization(), new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Any status but 200 leaves the current list as it was and shows no message.
                if (response.getStatusCode() != 200)
                    return;
                try {
                    JSONArray results = new JSONObject(response.getBody()).optJSONArray(ResponseField.results.name());
                    questions.clear();
                    // A reply without a results array reads as null, so the loop stops at once and
                    // the list is left empty.
                    for (int i = 0; results != null && i < results.length(); i++)
                        questions.add(new QuestionAnswer().fromJson(results.getJSONObject(i)));
                    recyclerView.getAdapter().notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, loadingPanel);
    }

    private void sendQuestion() {
        String question = questionInput.getText().toString().trim();
        // Input that is blank or only whitespace sends nothing.
        if (question.isEmpty())
            return;
        ContentValues params = authorization();
        params.put(ResponseField.question.name(), question);
        ApiClient.sendWithDialog(this, AppConfig.ApiEndpoints.FAQ_NEW, params, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() != 200) {
                    Toast.makeText(AdviserQuestionActivity.this, R.string.unableService, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The reply body is taken as the stored question itself and appended at the
                    // end, which matches the position given to notifyItemInserted.
                    questions.add(new QuestionAnswer().fromJson(new JSONObject(response.getBody())));
                    recyclerView.getAdapter().notifyItemInserted(questions.size() - 1);
                    // The input is cleared only on success, so after a failed send the text stays
                    // there for another try.
                    questionInput.setText("");
                    Toast.makeText(AdviserQuestionActivity.this, R.string.question_sent, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, true);
    }
}
