/*
 * Shows the splash image with a 100 ms fade-in and, when the fade ends, picks the next screen from
 * stored preferences. On the first launch, detected by a missing "first" key, it opens
 * GuideActivity and records that the app has run, along with the current time in millis. On later
 * launches it opens TabHostActivity with autologin set when a currentloginuser entry exists, and
 * LoginActivity otherwise. In every branch that navigates, the splash finishes itself so going
 * back does not return to it.
 */
package cn.xiaoneng.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.xiaoneng.app.R;
import cn.xiaoneng.util.PrefsStore;
import cn.xiaoneng.t2d.global.GlobalParams;

public class WelcomeActivity extends Activity {

    ImageView welcomeImage;
    /**
     * -1 means first run and 0 means the app has run before; navigateNext never assigns 1, so case
     * 1 is never reached.
     */
    private int firstRunState = -1;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_welcome);
        welcomeImage = (ImageView) findViewById(R.id.welcome);
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(100L);
        welcomeImage.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    WelcomeActivity.this.navigateNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void navigateNext() {
        PrefsStore prefs = new PrefsStore(WelcomeActivity.this, GlobalParams.sharePreferenceName);
        firstRunState = prefs.getString("first") == null ? -1 : 0;
        switch (firstRunState) {
            case -1:
                Intent intent=new Intent(this,GuideActivity.class);
                startActivity(intent);
                // These are written after startActivity, so only the next launch sees "first" and
                // takes the login branch.
                prefs.putString("first", "0");
                prefs.putString("first_time", System.currentTimeMillis() + "");
                finish();
                break;
            case 0:// 跳转登陆页面
                boolean hasLoginUser = prefs.contains("currentloginuser");
                if (hasLoginUser) {
                    // The global offline flag is set before TabHostActivity starts, so it is
                    // already in place when the auto-login runs.
                    GlobalParams.offlineMode = true;
                    Intent intent1 = new Intent(WelcomeActivity.this, TabHostActivity.class);
                    intent1.putExtra("autologin", true);
                    startActivity(intent1);
                } else {
                    Intent intent1 = new Intent(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent1);
                }
                finish();
                break;
            case 1:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
