/*
 * Shows two transfer lists as swipeable pages, the reception fragment at index 0 and the
 * administration fragment at index 1, under two tab labels. Tapping a label and swiping a page
 * both end in changeGroupTextStyle with the page index. The highlighted label therefore follows
 * the visible page whichever way it changed. The page adapter serves the fragments from a list in
 * that fixed order, and the tab indices must match it.
 */
package cn.xiaoneng.t2dui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.R;
import cn.xiaoneng.util.Logger;

import java.util.ArrayList;

public class TransferListActivity extends FragmentActivity {
	
	private ViewPager viewPager = null;
	private ImageView backImg = null;
	private TextView  receptionText = null;
	private TextView  administrationText = null;
	private TransferReceptionFragment receptionFragment = null;
	private TransferAdministrationFragment administrationFragment = null;
	private ArrayList<Fragment> fragments = null;
	private TransferPagerAdapter pagerAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_activity_transferlist);
		initViews();
	}
	
	private void initViews() {
		backImg = (ImageView)findViewById(R.id.back_img);
		receptionText = (TextView)findViewById(R.id.reception_group_text);
		administrationText = (TextView)findViewById(R.id.administration_group_text);
		viewPager = (ViewPager)findViewById(R.id.transfer_list_viewpager);
		receptionFragment = new TransferReceptionFragment();
		administrationFragment = new TransferAdministrationFragment();
		// The order in which the fragments are added sets the page indices that the tab clicks and
		// changeGroupTextStyle rely on.
		fragments = new ArrayList<Fragment>();
		fragments.add(receptionFragment);
		fragments.add(administrationFragment);
		pagerAdapter = new TransferPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(); 
			}
		});
		//默认显示接待组
		viewPager.setCurrentItem(0);
		// The page change listener is attached only further down, so the first page's tab style is
		// set here by hand.
		changeGroupTextStyle(0);
		receptionText.setOnClickListener(new View.OnClickListener() {   //分别设置点击时针对接待组和客服组的动作
			@Override
			public void onClick(View v) {
				changeGroupTextStyle(0);
				viewPager.setCurrentItem(0);
			}
		});
		administrationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeGroupTextStyle(1);
				viewPager.setCurrentItem(1);
			}
		});
		// onPageSelected(int) gets the newly selected page index and keeps the tab styles in step with swipes.
		// The other two callbacks are not needed.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  //Viewpager的Tab监听
			
					@Override
					public void onPageSelected(int index) {
						changeGroupTextStyle(index);
					}
					
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}
					
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
	
	}
	
	/**
	 * Highlights the label for index and resets the other one. With 0, the reception label gets
	 * the pressed background and blue text, and the administration label gets the unpressed
	 * background and white text. With 1 it is the reverse, and any other value leaves both labels
	 * unpressed.
	 */
	private void changeGroupTextStyle(int index) {
		Logger.info("TransferListActivity # changeGroupTextStyle # index: " + index);
		if (index == 0) {
			receptionText.setBackground(getResources().getDrawable(R.drawable.transfer_left_pressed));
			receptionText.setTextColor(getResources().getColor(R.color.xn_transfer_group_name_blue));
		} else {
			receptionText.setBackground(getResources().getDrawable(R.drawable.transfer_left_unpressed));
			receptionText.setTextColor(getResources().getColor(R.color.xn_white));
		}
		
		if (index == 1) {
			administrationText.setBackground(getResources().getDrawable(R.drawable.transfer_right_pressed));
			administrationText.setTextColor(getResources().getColor(R.color.xn_transfer_group_name_blue));
		} else {
			administrationText.setBackground(getResources().getDrawable(R.drawable.transfer_right_unpressed));
			administrationText.setTextColor(getResources().getColor(R.color.xn_white));
		}
	}
		
	/**
	 * A static nested class holds no implicit reference to the activity. Pages come straight from
	 * the shared fragment list by position, and a null list means zero pages.
	 */
	private static class TransferPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments = null;
		public TransferPagerAdapter(FragmentManager fm,ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}
		@Override
		public Fragment getItem(int position) {
			return fragments == null ? null : fragments.get(position);
		}
		@Override
		public int getCount() {
			return fragments != null ? fragments.size() : 0;
		}
	}
}
