/*
 * Lets the user rate a chat on a five-step satisfaction scale and a three-step solve status, then
 * sends the pair with optional text through MessageSender and closes. onCreate reads the current
 * session's solve-status mode and hint, binds the views and wires the listeners, and then applies
 * that config. Two fields, satisfactionLevel and solveLevel, hold the selection: every click
 * writes one of them and redraws the matching row through applySatisfaction or applySolveStatus,
 * and submit reads both. The suggestion box is shown after one of the two lowest scores is picked
 * and hidden after any of the other three.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.core.EvaluationRequest;
import cn.xiaoneng.core.MessageSender;
import cn.xiaoneng.tchatui.chat.ChatManager;
import cn.xiaoneng.tchatui.chat.ChatSession;

public class ValuationActivity extends Activity {
    /**
     * View references are assigned in bindViews and stay null until it runs.
     */
    public Button submitButton;
    public TextView veryUnsatisfiedText, unsatisfiedText, normalText, satisfiedText, verySatisfiedText, solvingText;
    private TextView unsolvedText, solvedText;
    public ImageView veryUnsatisfiedIcon, unsatisfiedIcon, normalIcon, satisfiedIcon, verySatisfiedIcon, solvingIcon, unsolvedIcon, solvedIcon;
    public RelativeLayout veryUnsatisfiedLayout, unsatisfiedLayout, normalLayout, satisfiedLayout, verySatisfiedLayout, valuationLayout;
    public RelativeLayout top2Layout, solvingLayout, unsolvedLayout, solvedLayout, solveStatusLayout;
    public EditText suggestionEdit;
    private InputMethodManager inputMethodManager = null;
    /**
     * Current score, from 1 to 5. It starts at 5, so submitting without any click sends the top
     * score.
     */
    int satisfactionLevel = 5;
    /**
     * Current solve status, one of 30, 20 or 10. It starts at 30, solved, which is also what gets
     * sent when the status rows are hidden.
     */
    int solveLevel = 30;
    /**
     * Replaced by the session's solveStatusMode when a session exists. A value of 0 hides the
     * solve-status rows; any other value keeps them.
     */
    private int solveStatusMode = 1;
    /**
     * Replaced by the session's evaluationHint whenever a session exists, even if that value is
     * null.
     */
    private String hintText = "建议...";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_valuationpage2);
        // Reads the session first so applyConfig sees its values. bindViews must also come before
        // applyConfig, which works on the bound views.
        loadSession();
        bindViews();
        applyConfig();
    }

    private void loadSession() {
        // With no manager or no current session, mode 1 and the built-in hint stay as they are.
        if (ChatManager.getInstance() != null) {
            ChatSession session = ChatManager.getInstance().getCurrentSession();
            if (session != null) {
                // Copied as is; only the value 0 changes the page.
                solveStatusMode = session.solveStatusMode;
                hintText = session.evaluationHint;
            }
        }
    }

    private void applyConfig() {
        // Mode 0 hides both solve-status rows, but solveLevel still holds its default of 30 and is
        // sent on submit.
        if (solveStatusMode == 0) {
            top2Layout.setVisibility(View.GONE);
            solveStatusLayout.setVisibility(View.GONE);
        }
        // A null hint from the session leaves the box with no hint text.
        suggestionEdit.setHint(hintText);
    }

    private void bindViews() {
        veryUnsatisfiedText = (TextView) findViewById(R.id.tv_veryunsatisfied);
        unsatisfiedText = (TextView) findViewById(R.id.tv_unsatisfied);
        normalText = (TextView) findViewById(R.id.tv_normal);
        satisfiedText = (TextView) findViewById(R.id.tv_satisfied);
        verySatisfiedText = (TextView) findViewById(R.id.tv_verysatisfied);
        solvingText = (TextView) findViewById(R.id.tv_solving);
        unsolvedText = (TextView) findViewById(R.id.tv_unsolved);
        solvedText = (TextView) findViewById(R.id.tv_solved);

        veryUnsatisfiedIcon = (ImageView) findViewById(R.id.iv_veryunsatisfied);
        unsatisfiedIcon = (ImageView) findViewById(R.id.iv_unsatisfied);
        normalIcon = (ImageView) findViewById(R.id.iv_normal);
        satisfiedIcon = (ImageView) findViewById(R.id.iv_satisfied);
        verySatisfiedIcon = (ImageView) findViewById(R.id.iv_verysatisfied);
        solvingIcon = (ImageView) findViewById(R.id.iv_solving);
        unsolvedIcon = (ImageView) findViewById(R.id.iv_unsolved);
        solvedIcon = (ImageView) findViewById(R.id.iv_solved);

        veryUnsatisfiedLayout = (RelativeLayout) findViewById(R.id.rl_veryunsatisfied);
        unsatisfiedLayout = (RelativeLayout) findViewById(R.id.rl_unsatisfied);
        normalLayout = (RelativeLayout) findViewById(R.id.rl_normal);
        satisfiedLayout = (RelativeLayout) findViewById(R.id.rl_satisfied);
        verySatisfiedLayout = (RelativeLayout) findViewById(R.id.rl_verysatisfied);
        top2Layout = (RelativeLayout) findViewById(R.id.rl_top2);
        solveStatusLayout = (RelativeLayout) findViewById(R.id.rl_solvestatus);
        solvingLayout = (RelativeLayout) findViewById(R.id.rl_solving);
        unsolvedLayout = (RelativeLayout) findViewById(R.id.rl_unsolved);
        solvedLayout = (RelativeLayout) findViewById(R.id.rl_solved);

        valuationLayout = (RelativeLayout) findViewById(R.id.rl_valuation);
        suggestionEdit = (EditText) findViewById(R.id.sdk_support2);
        submitButton = (Button) findViewById(R.id.valuation_submit);
        // Fetched once here and reused by the touch listener.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        valuationLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On a press or drag over the page background, closes the keyboard if a view has
                // focus and a window token. Returning false leaves the touch unconsumed, so
                // children and click handling still receive it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (v.getId() == R.id.rl_valuation && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (v.getId() == R.id.rl_valuation && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (v.getId() == R.id.rl_valuation) {
                        }
                        break;
                }
                return false;
            }
        });
        // Draws the starting selection, score 5 and solved, so the page opens with a choice
        // already marked.
        applySatisfaction(satisfactionLevel);
        applySolveStatus(solveLevel);
        bindListeners();
    }

    /**
     * Sets each of the five rows on its own: the row equal to level gets its pressed icon and a
     * visible, coloured label, and every other row gets its unpressed icon and a hidden label. For
     * example, level 4 marks only the satisfied row, and a level outside 1 to 5 leaves all five
     * unpressed.
     */
    private void applySatisfaction(int level) {
        int valuationTextColor = getResources().getColor(R.color.xn_valuation_text);
        if (level == 5) {
            verySatisfiedIcon.setImageResource(R.drawable.verysatisfied_pressed);
            verySatisfiedText.setVisibility(View.VISIBLE);
            verySatisfiedText.setTextColor(valuationTextColor);
        } else {
            verySatisfiedIcon.setImageResource(R.drawable.verysatisfied_unpressed);
            verySatisfiedText.setVisibility(View.GONE);
        }
        if (level == 4) {
            satisfiedIcon.setImageResource(R.drawable.satisfied_pressed);
            satisfiedText.setVisibility(View.VISIBLE);
            satisfiedText.setTextColor(valuationTextColor);
        } else {
            satisfiedIcon.setImageResource(R.drawable.satisfied_unpressed);
            satisfiedText.setVisibility(View.GONE);
        }
        if (level == 3) {
            normalIcon.setImageResource(R.drawable.normal_pressed);
            normalText.setVisibility(View.VISIBLE);
            normalText.setTextColor(valuationTextColor);
        } else {
            normalIcon.setImageResource(R.drawable.normal_unpressed);
            normalText.setVisibility(View.GONE);
        }
        if (level == 2) {
            unsatisfiedIcon.setImageResource(R.drawable.unsatisfied_pressed);
            unsatisfiedText.setVisibility(View.VISIBLE);
            unsatisfiedText.setTextColor(valuationTextColor);
        } else {
            unsatisfiedIcon.setImageResource(R.drawable.unsatisfied_unpressed);
            unsatisfiedText.setVisibility(View.GONE);
        }
        if (level == 1) {
            veryUnsatisfiedIcon.setImageResource(R.drawable.veryunsatisfied_pressed);
            veryUnsatisfiedText.setVisibility(View.VISIBLE);
            veryUnsatisfiedText.setTextColor(valuationTextColor);
        } else {
            veryUnsatisfiedIcon.setImageResource(R.drawable.veryunsatisfied_unpressed);
            veryUnsatisfiedText.setVisibility(View.GONE);
        }
    }

    // 30 = solved, 20 = solving, 10 = unsolved
    private void applySolveStatus(int level) {
        // The chosen status's label takes this colour and the other two take gray. Any value other
        // than 30, 20 or 10 leaves all three unpressed and gray.
        int valuationTextColor = getResources().getColor(R.color.xn_valuationsolve_text);
        if (level == 30) {
            solvedIcon.setImageResource(R.drawable.btn_pressed);
            solvedText.setTextColor(valuationTextColor);
        } else {
            solvedIcon.setImageResource(R.drawable.btn_unpressed);
            solvedText.setTextColor(getResources().getColor(R.color.xn_gray));
        }
        if (level == 20) {
            solvingIcon.setImageResource(R.drawable.btn_pressed);
            solvingText.setTextColor(valuationTextColor);
        } else {
            solvingIcon.setImageResource(R.drawable.btn_unpressed);
            solvingText.setTextColor(getResources().getColor(R.color.xn_gray));
        }
        if (level == 10) {
            unsolvedIcon.setImageResource(R.drawable.btn_pressed);
            unsolvedText.setTextColor(valuationTextColor);
        } else {
            unsolvedIcon.setImageResource(R.drawable.btn_unpressed);
            unsolvedText.setTextColor(getResources().getColor(R.color.xn_gray));
        }
    }

    /**
     * Each click writes the shared field first and then redraws from it, so the field and the
     * screen show the same choice.
     */
    private void bindListeners() {
        verySatisfiedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satisfactionLevel = 5;
                applySatisfaction(satisfactionLevel);
                // Scores 5, 4 and 3 hide the suggestion box. Hiding does not clear it, so text
                // typed under a low score is still sent after switching to a higher one.
                suggestionEdit.setVisibility(View.GONE);
            }
        });
        satisfiedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satisfactionLevel = 4;
                applySatisfaction(satisfactionLevel);
                suggestionEdit.setVisibility(View.GONE);
            }
        });
        normalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satisfactionLevel = 3;
                applySatisfaction(satisfactionLevel);
                suggestionEdit.setVisibility(View.GONE);
            }
        });
        unsatisfiedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satisfactionLevel = 2;
                applySatisfaction(satisfactionLevel);
                // Scores 2 and 1 reveal the suggestion box for the user's text.
                suggestionEdit.setVisibility(View.VISIBLE);
            }
        });
        veryUnsatisfiedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                satisfactionLevel = 1;
                applySatisfaction(satisfactionLevel);
                suggestionEdit.setVisibility(View.VISIBLE);
            }
        });
        solvedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Solve-status clicks only redraw the status row and leave the suggestion box as
                // it is.
                solveLevel = 30;
                applySolveStatus(solveLevel);
            }
        });
        solvingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveLevel = 20;
                applySolveStatus(solveLevel);
            }
        });
        unsolvedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solveLevel = 10;
                applySolveStatus(solveLevel);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the current session's unread count to 0 before the evaluation is sent.
                ChatManager.getInstance().getCurrentSession().unreadCount = 0;
                EvaluationRequest evaluationRequest = new EvaluationRequest();
                // Message type 53 carries the score as evaluateScore and the solve status as
                // problemId.
                evaluationRequest.msgType = 53;
                evaluationRequest.evaluateScore = satisfactionLevel;
                evaluationRequest.problemId = solveLevel;
                // Trimmed, so text of only spaces is sent as an empty string.
                evaluationRequest.proposal = suggestionEdit.getText().toString().trim();
                MessageSender.getInstance().sendEvaluation(ChatManager.getInstance().getCurrentSessionId(), evaluationRequest);
                // Finishes right after handing off the request, without waiting for any reply.
                ValuationActivity.this.finish();
            }
        });
    }
}
