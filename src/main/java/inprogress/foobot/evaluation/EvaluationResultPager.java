/*
 * Custom layout that, when given a PagerHelper, inflates a pager screen holding a title, a row of
 * page dots and a ViewPager of advice fragments. open builds the view and the adapter; after that,
 * each page selection redraws the dots and the numbered title from the stored helper and page
 * count. It must be hosted in an EvaluationResultActivity, because it casts its context to that
 * class to get the fragment manager.
 */
package inprogress.foobot.evaluation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import inprogress.foobot.R;
import inprogress.foobot.main.PagerHelper;
import inprogress.foobot.view.DotView;

import java.util.ArrayList;
import java.util.List;

public class EvaluationResultPager extends LinearLayout
{
	LinearLayout helper_dot_container;
	TextView titleTextView;
	
	/**
	 * Page count from the last open, read by the page-change listener when it redraws the dots.
	 */
	int nbPages = 0;
	View categoryView;
	PagerHelper pagerHelper;
	
	public EvaluationResultPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EvaluationResultPager(Context context)
	{
		super(context, null);
	}

	@Override
	public void onDraw(Canvas canvas)
	{

	}
	
	/**
	 * Rebuilds the dot row from scratch on each call: one 15 by 15 pixel dot per page, with only
	 * the dot at index selected marked as selected. drawDots(2, 4) gives four dots with the third
	 * selected.
	 */
	public void drawDots(final int selected, int nbPages)
	{
		helper_dot_container.removeAllViews();

		for (int i = 0; i < nbPages; ++i)
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(15, 15);
			layoutParams.setMargins(15, 15, 15, 5);
			DotView dot = new DotView(getContext());
			dot.setLayoutParams(layoutParams);
			dot.setBackgroundResource(R.drawable.rounded_corner_dot_evaluation);
			dot.setTextAppearance(getContext(), R.style.dotHelper);
			dot.setSelected((i == selected));
			helper_dot_container.addView(dot);
		}
	}
	
	/**
	 * The helper title is a format pattern, filled in with the one-based advice number.
	 */
	public void drawTitle(int numberAdvice)
	{
		titleTextView.setText(String.format(pagerHelper.getTitle(),numberAdvice));
	}
	
	/**
	 * Order matters: pagerHelper is stored before drawTitle reads it, and categoryView is added to
	 * this layout before findViewById on this can reach the ViewPager inside it.
	 */
	public void open(PagerHelper pager)
	{
		removeAllViews();

		pagerHelper = pager;
		
		categoryView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.activity_evaluation_result_pager, null);

		helper_dot_container = (LinearLayout) categoryView.findViewById(R.id.evaluation_result_pager_dot_container);
		titleTextView = (TextView) categoryView.findViewById(R.id.evaluation_result_title);
		drawTitle(1);
		addView(categoryView);
		
		EvaluationResultActivity activity = (EvaluationResultActivity)getContext();
		ViewPager mPager = (ViewPager) EvaluationResultPager.this.findViewById(R.id.evaluation_pager);
		if (mPager != null)
		{
			// Create an adapter with the fragments we show on the ViewPager
			HelperCollectionPagerAdapter pagerAdapter = new HelperCollectionPagerAdapter(activity.getSupportFragmentManager());

			List<Integer> list = pagerHelper.getPages();
			nbPages = list.size(); 
			drawDots(0, nbPages);
			for (int i = 0; i < nbPages; ++i)
			{
				pagerAdapter.addPage(list.get(i));
			}
			mPager.setAdapter(pagerAdapter);
		}
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			// position is zero-based, so the title shows position plus one.
			@Override
			public void onPageSelected(int position)
			{
				drawDots(position, nbPages);
				drawTitle(position+1);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	/**
	 * All fragments are created up front in addPage and kept in a list that getItem indexes
	 * directly.
	 */
	public class HelperCollectionPagerAdapter extends FragmentStatePagerAdapter
	{
		List<Fragment> pages = new ArrayList<Fragment>();

		public HelperCollectionPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public void addPage(int id)
		{
			Fragment fragment = new HelpPage();
			Bundle args = new Bundle();
			args.putInt(HelpPage.ARG_OBJECT, id);
			fragment.setArguments(args);
			pages.add(fragment);
		}

		@Override
		public Fragment getItem(int i)
		{
			return pages.get(i);
		}

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return "OBJECT " + (position + 1);
		}
	}

	/**
	 * Static so the fragment manager can recreate it. The layout to show travels in its arguments
	 * under ARG_OBJECT rather than in a field.
	 */
	public static class HelpPage extends Fragment
	{
		public static final String ARG_OBJECT = "object";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			int layout_id = getArguments().getInt(ARG_OBJECT);
			return inflater.inflate(layout_id, container, false);
		}
	}

	

}
