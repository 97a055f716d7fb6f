/*
 * Shows one leave message read from the intent extra "leavemsginfo": the agent name, the page URL,
 * customer name, summary, detail text, creation time, phone and email. A non-blank URL is drawn in
 * blue, and tapping it opens XNExplorerActivity with the URL under "urlintextmsg". Tapping the
 * finish layout closes the screen. Views are looked up before fillData runs, and fillData fills
 * nothing when the extra is missing.
 */
package cn.xiaoneng.leavemsg.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.leavemsg.LeaveMsg;
import cn.xiaoneng.t2dui.activity.BaseActivity;
import cn.xiaoneng.t2dui.format.TimeUtils;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;

public class LeaveMsgOverActivity extends BaseActivity {

    private RelativeLayout finishLayout;
    private TextView customerName;
    private TextView content;
    private TextView createTime;
    private TextView customerPhone;
    private TextView customerMail;
    private LeaveMsg leaveMsg;
    private TextView contentText;
    private TextView kfName = null;
    private TextView webpageUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_leave_detail_info_over);
        readLeaveMsg();
        initViews();
        fillData();
        // Attached after fillData. The click reads the URL back from the view's text, so a blank
        // or missing URL does nothing.
        webpageUrl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String url = webpageUrl.getText().toString();
                if (null == url || url.trim().isEmpty()) return;
                if (url != null) {
                    Intent intent = new Intent(view.getContext(), XNExplorerActivity.class);
                    intent.putExtra("urlintextmsg", url);
                    view.getContext().startActivity(intent);
                }
            }
        });
    }

    private void readLeaveMsg() {
        // Null when the intent has no such extra; fillData checks for that.
        leaveMsg = (LeaveMsg) getIntent().getSerializableExtra("leavemsginfo");
    }

    private void initViews() {
        finishLayout = (RelativeLayout) findViewById(R.id.rl_finish);
        customerName = (TextView) findViewById(R.id.r_customername);
        content = (TextView) findViewById(R.id.r_content);
        createTime = (TextView) findViewById(R.id.r_createtime);
        customerPhone = (TextView) findViewById(R.id.r_customerphone);
        customerMail = (TextView) findViewById(R.id.r_customermail);
        kfName = (TextView) findViewById(R.id.target_kf_name);
        webpageUrl = (TextView) findViewById(R.id.leave_webpage_url);
        contentText = (TextView) findViewById(R.id.tv_content);
        // Lets the detail text scroll inside its own view.
        contentText.setMovementMethod(new ScrollingMovementMethod());
        bindFinish();
    }

    private void bindFinish() {
        finishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void fillData() {
        if (leaveMsg != null) {
            String kfUid = leaveMsg.getKfUid();
            // The stored agent uid goes through ChatUtils.getKfId before it is shown.
            String realKfName = ChatUtils.getKfId(kfUid);
            kfName.setText(realKfName);
            String webUrl = leaveMsg.getWebUrl();
            if (null != webUrl && !webUrl.trim().isEmpty()) {
                SpannableStringBuilder style = new SpannableStringBuilder(webUrl);
                // The blue span covers the whole string. SPAN_EXCLUSIVE_INCLUSIVE means text added
                // at its end would also turn blue.
                style.setSpan(new ForegroundColorSpan(Color.BLUE), 0, webUrl.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                webpageUrl.setText(style);
            } else {
                // A null or blank URL is shown as it is, without styling, and the click handler
                // then ignores it.
                webpageUrl.setText(webUrl);
            }
            customerName.setText(leaveMsg.getCustomerName());
            content.setText(leaveMsg.getContent());
            contentText.setText(leaveMsg.getDetailContent());
            // The creation time is padded with padTimestamp before formatting, the same path
            // LeaveMsgAdapter uses for its rows.
            createTime.setText(TimeUtils.getInstance().formatDateTime(TimeUtils.getInstance().padTimestamp(leaveMsg.getCreateTime())));
            customerPhone.setText(leaveMsg.getPhone());
            customerMail.setText(leaveMsg.getEmail());
        }
    }
}
