/*
 * Shows the intro pages in a MyScrollLayout and tracks which page is current from page-change
 * events and from clicks on views tagged with a page index. The start button opens the login
 * screen and finishes this one, so back does not return to the guide.
 */
package cn.xiaoneng.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.xiaoneng.app.R;
import cn.xiaoneng.t2dui.view.MyScrollLayout;
import cn.xiaoneng.t2dui.view.OnPageChangeListener;

public class GuideActivity extends Activity implements View.OnClickListener,OnPageChangeListener {

	private MyScrollLayout scrollLayout;
	private int currentIndex;
	private int childCount;
	private Button startButton;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_show);
		initViews();
		
	}
	
	private void initViews() {
		scrollLayout = (MyScrollLayout) findViewById(R.id.ScrollLayout);
		// Read once here; pages added to the layout later are outside the accepted index range.
		childCount = scrollLayout.getChildCount();
		currentIndex = 0;
		scrollLayout.setOnPageChangeListener(this);
		startButton = (Button) findViewById(R.id.start_button);
		startButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
				startActivity(intent);
				GuideActivity.this.finish();
			}
		});


	}

	/**
	 * Accepts only 0 to childCount-1, e.g. with 3 pages only 0, 1 or 2; out-of-range or unchanged
	 * indexes are ignored.
	 */
	private void setCurrentIndex(int currentIndex) {
		if (currentIndex < 0 || currentIndex > childCount - 1
				|| this.currentIndex == currentIndex) {
			return;
		}
		this.currentIndex = currentIndex;
	}

	@Override
	public void onPageChange(int whichScreen) {

		setCurrentIndex(whichScreen);
	}

	@Override
	public void onClick(View v) {

		// The view's tag must be an Integer page index; snapToScreen still runs even when
		// setCurrentIndex rejects the index.
		int index=(Integer)v.getTag();
		setCurrentIndex(index);
		scrollLayout.snapToScreen(index);
	}

}
