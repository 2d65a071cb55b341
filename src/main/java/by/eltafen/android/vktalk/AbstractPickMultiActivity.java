/*
 * Hosts two fragment pages in a ViewPager under a title and two tab labels, with subclasses
 * supplying the fragments and the string resources for the labels and title. Swiping reaches
 * onPageSelected and tapping a tab reaches onTabLeftClick or onTabRightClick, and both routes keep
 * one tab selected to match the visible page. The screen slides in from the right on creation and
 * plays the reverse slide when paused.
 */
package by.eltafen.android.vktalk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

public abstract class AbstractPickMultiActivity extends XActivity {

	private ViewPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_from_right,R.anim.push_out_to_left);
		setContentView(R.layout.pick_tabs_layout);
		((TextView)findViewById(R.id.abTitle)).setText(getABTitle());
		final TextView tabLeft = (TextView)findViewById(R.id.tabLeft);
		tabLeft.setText(getLeftTab());
		
		TextView tabRight = (TextView)findViewById(R.id.tabRight);
		tabRight.setText(getRightTab());
		
		// The left tab starts selected because the pager opens on page 0 before any page-change
		// listener is attached.
		tabLeft.setSelected(true);
		
		pager = (ViewPager) findViewById(R.id.tabPager);
		// A limit of 2 covers the only other page, so neither fragment is torn down while swiping
		// between them.
		pager.setOffscreenPageLimit(2);
	    // Position 0 maps to the left fragment and 1 to the right, the same indices the tab click
	    // handlers pass to setCurrentItem.
	    pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int position) {
				Fragment fragment = null;
				switch (position) {
				case 0:
					fragment = getLeftFragment();
					break;
				case 1:
					fragment = getRightFragment();
					break;
				}
				return fragment;
			}
		});
	    
	    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {
				if (page==0) {
					tabLeft.setSelected(true);
					findViewById(R.id.tabRight).setSelected(false);	
				} else {
					tabLeft.setSelected(false);
					findViewById(R.id.tabRight).setSelected(true);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.pull_in_from_left,R.anim.push_out_to_right);
		super.onPause();
	}
	
	public void onTabLeftClick(View v) {
		findViewById(R.id.tabLeft).setSelected(true);
		findViewById(R.id.tabRight).setSelected(false);
		// Changing the page also fires onPageSelected, which applies the same selection again.
		pager.setCurrentItem(0);
	}
	
	public void onTabRightClick(View v) {
		findViewById(R.id.tabLeft).setSelected(false);
		findViewById(R.id.tabRight).setSelected(true);
		pager.setCurrentItem(1);
	}

	public abstract Fragment getLeftFragment();

	public abstract Fragment getRightFragment();
	
	public abstract int getLeftTab();
	
	public abstract int getRightTab();
	
	public abstract int getABTitle();

	
	public ViewPager getPager() {

		return pager;
	}
	
}
