/*
 * Shows the static function-description screen, whose only behaviour is a back control that closes
 * it.
 */
package cn.xiaoneng.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.xiaoneng.app.R;
import cn.xiaoneng.t2dui.activity.BaseActivity;

public class FunctionActivity extends BaseActivity {

	private RelativeLayout backLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function);
		initViews();
	}

	private void initViews() {
		backLayout = (RelativeLayout) this.findViewById(R.id.rl_back_function);
		backLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				FunctionActivity.this.finish();
			}
		});
		
	}

}
