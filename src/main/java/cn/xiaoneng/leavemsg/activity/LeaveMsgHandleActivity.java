/*
 * Hosts the leave-message screen: three tabs (all, pending, processed) over a ViewPager of three
 * fragments, opening on the pending page. It registers itself as LeaveMsgManager's count listener
 * in onCreate and clears that in onDestroy. onCount writes each count into its tab label and
 * forwards it to the UI event listener when one is held. Between onResumeFragments and onPause a
 * Timer checks the network every 3 s and posts to a Handler, which shows or hides the network
 * status bar. Every onResume reloads the messages.
 */
package cn.xiaoneng.leavemsg.activity;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.util.ChatUtils;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.leavemsg.adapter.LeaveMsgPagerAdapter;
import cn.xiaoneng.leavemsg.data.CountListener;
import cn.xiaoneng.leavemsg.data.LeaveMsgManager;
import cn.xiaoneng.t2dui.api.UiEventListener;
import cn.xiaoneng.t2dui.impl.UiListenerHolder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LeaveMsgHandleActivity extends FragmentActivity implements CountListener {

    final int defaultCode = 80;
    /**
     * Set at the end of onCreate; onResume only refreshes when it is true.
     */
    boolean created = false;
    public TextView allTab;
    public TextView unhandledTab;
    public TextView doneTab;
    private AllLeaveMsgFragment allFragment;
    private WaitLeaveMsgFragment unhandledFragment;
    private OverLeaveMsgFragment doneFragment;
    private PopupWindow popupWindow = null;
    private LinearLayout popupContainer = null;
    private Button firstButton = null;
    private Button secondButton = null;
    private Button thirdButton = null;
    private TextView titleView = null;
    private ViewPager viewPager = null;
    private FragmentManager fragmentManager = null;
    private String titleText = null;
    private String hintText = null;
    private String extraText = null;
    private LeaveMsgPagerAdapter pagerAdapter = null;
    private ArrayList<Fragment> fragments = null;
    private FrameLayout networkStatusLayout = null;
    /**
     * A Timer runs its tasks on its own background thread, which is why the check posts results to
     * messageHandler instead of touching views.
     */
    private Timer networkTimer = null;
    private TimerTask networkCheckTask = null;
    public int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leavemsg);
        // From here on, counts arrive through onCount until onDestroy clears the listener.
        LeaveMsgManager.setCountListener(this);
        initViews();
        created = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // A new Timer is built on every fragment resume, and onPause cancels the previous one.
        networkTimer = new Timer();
        networkCheckTask = new TimerTask() {
            public void run() {
                // Runs on the Timer thread. A network type of 0 is treated as no network.
                int networkType = ChatUtils.getNetworkType(getApplicationContext());
                if (networkType == 0) {
                    String noNetworkText = getApplicationContext().getResources().getString(R.string.no_network);
                    Message message = Message.obtain();
                    // what 1 makes messageHandler show the status bar; what 2 hides it.
                    message.what = 1;
                    message.obj = noNetworkText;
                    messageHandler.sendMessage(message);
                } else {
                    messageHandler.sendEmptyMessage(2);
                }
            }
        };
        // The first check runs after 1 s, then one runs every 3 s.
        networkTimer.schedule(networkCheckTask, 1000, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        release();
        // This stops the polling while the activity is paused. The next onResumeFragments call starts a new timer.
        if (networkTimer != null) {
            networkTimer.cancel();
            networkTimer = null;
        }
        if (networkCheckTask != null) {
            networkCheckTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LeaveMsgManager.setCountListener(null);
        release();
    }

    private void release() {
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Any other what value is ignored.
            switch (message.what) {
                case 1:
                    if (networkStatusLayout != null) {
                        networkStatusLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2:
                    if (networkStatusLayout != null) {
                        networkStatusLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    private void initViews() {
        allTab = (TextView) findViewById(R.id.all_leavemsg);
        unhandledTab = (TextView) findViewById(R.id.un_leavemsg);
        doneTab = (TextView) findViewById(R.id.do_leavemsg);
        viewPager = (ViewPager) findViewById(R.id.leave_msg_viewpager);
        networkStatusLayout = (FrameLayout) findViewById(R.id.network_status_layout);
        // initPager must run after the lookups above, because updateTabs styles the tab views.
        initPager();
        bindTabClicks();
    }

    private void initPager() {
        fragmentManager = getSupportFragmentManager();
        fragments = new ArrayList<>();
        allFragment = new AllLeaveMsgFragment();
        unhandledFragment = new WaitLeaveMsgFragment();
        doneFragment = new OverLeaveMsgFragment();
        fragments.add(allFragment);
        fragments.add(unhandledFragment);
        fragments.add(doneFragment);
        pagerAdapter = new LeaveMsgPagerAdapter(fragmentManager, fragments);
        viewPager.setAdapter(pagerAdapter);
        // Opens on index 1, the pending tab. updateTabs is called directly because the page
        // listener is only attached below and so misses this change.
        viewPager.setCurrentItem(1);
        updateTabs(1);
        // Swipes restyle the tabs here. Tab clicks also call updateTabs themselves, so the styling
        // runs twice when a click changes the page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void bindTabClicks() {
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
                updateTabs(0);
            }
        });
        unhandledTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
                updateTabs(1);
            }
        });
        doneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(2);
                updateTabs(2);
            }
        });
    }

    /**
     * Each tab gets its pressed drawable and white text when its index matches, otherwise its
     * normal drawable and black text. For example, 2 highlights only doneTab, and an index outside
     * 0 to 2 leaves all three tabs unhighlighted.
     */
    private void updateTabs(int selectedIndex) {
        if (selectedIndex == 0) {
            allTab.setBackgroundResource(R.drawable.all_linfo_pressed);
            allTab.setTextColor(getResources().getColor(R.color.xn_white));
        } else {
            allTab.setBackgroundResource(R.drawable.all_linfo);
            allTab.setTextColor(getResources().getColor(R.color.xn_black));
        }
        if (selectedIndex == 1) {
            unhandledTab.setBackgroundResource(R.drawable.unhandle_pressed);
            unhandledTab.setTextColor(getResources().getColor(R.color.xn_white));
        } else {
            unhandledTab.setBackgroundResource(R.drawable.unhandle);
            unhandledTab.setTextColor(getResources().getColor(R.color.xn_black));
        }
        if (selectedIndex == 2) {
            doneTab.setBackgroundResource(R.drawable.havedone_linfo_pressed);
            doneTab.setTextColor(getResources().getColor(R.color.xn_white));
        } else {
            doneTab.setBackgroundResource(R.drawable.havedone_linfo);
            doneTab.setTextColor(getResources().getColor(R.color.xn_black));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate sets created before the first onResume, so the messages reload on every resume,
        // the first one included.
        if (created) {
            Logger.log("刷新留言", "LeaveMsgHandleActivity,onResume");
            LeaveMsgManager.refreshLeaveMsgs(this);
        }
    }

    /**
     * 留言个数消息的回调
     */
    @Override
    public void onCount(int leaveMsgType, int count) {
        // Exceptions are printed and swallowed. If one is thrown while a label is set, the forward
        // to the UI listener is skipped.
        try {
            Logger.log("LeaveMsgHandleActivity # onLeaveMsgCount # leaveMsgType: " + leaveMsgType + "; count: " + count);
            Resources resources = getResources();
            // leaveMsgType picks the tab: 0 all, 1 pending, 2 processed. For example, (1, 5) sets
            // the pending label to its string followed by "(5)". Other types change no label but
            // are still forwarded.
            switch (leaveMsgType) {
                case 0: {
                    allTab.setText(resources.getString(R.string.all_leave_msg) + "(" + count + ")");
                    break;
                }
                case 1: {
                    unhandledTab.setText(resources.getString(R.string.pending_leave_msg) + "(" + count + ")");
                    break;
                }
                case 2: {
                    doneTab.setText(resources.getString(R.string.processed_leave_msg) + "(" + count + ")");
                    break;
                }
            }
            UiEventListener listener = UiListenerHolder.getInstance().getListener();
            if (listener != null) listener.onLeaveMsgCountChanged(leaveMsgType, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
