/*
 * Builds a row of clickable text tabs, one per page of a ViewPager's adapter, inside a
 * horizontally scrolling strip, and keeps the strip in step with the pager. setViewPager does all
 * the wiring. It clears old tabs, registers a listener that forwards scroll and selection to the
 * strip, adds one equal-weight tab per page, and then places the strip on the current page. Clicks
 * travel the other way, through setCurrentItem.
 */
package com.tellalio.starplayer.vlc.gui.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab bar over a ViewPager: one title per page, drawn on a TabIndicatorView strip that follows
 * the pager's scroll.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabIndicatorView tabStrip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to this view's width, so equal-weight tabs share the
        // full width when they fit.
        setFillViewport(true);
        tabStrip = new TabIndicatorView(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Skips pager positions that have no tab in the strip.
                if (position < tabStrip.getChildCount()) {
                    tabStrip.setScrollPosition(position, positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                tabStrip.setScrollPosition(position, 0f);
            }
        });

        PagerAdapter adapter = viewPager.getAdapter();
        final float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            // 16 dp in pixels; at density 2.0 this gives 32 px on each side.
            int padding = (int) (16 * density);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field rather than a captured parameter, so the click goes to
                    // whichever pager is set when it happens.
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        // Places the strip on the current page at once instead of waiting for the first page
        // event.
        tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
    }
}
