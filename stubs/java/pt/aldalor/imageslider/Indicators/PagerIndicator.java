// Stand-in for the maker's image slider library (pt.aldalor.imageslider), which is not served
// anywhere; written from the app's calls only.
package pt.aldalor.imageslider.Indicators;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import pt.aldalor.imageslider.Tricks.ViewPagerEx;

/** A row of dots, one per slide, the current one highlighted. Drawn in code. */
public class PagerIndicator extends LinearLayout {

    /**
     * Draws a centered horizontal row of oval dots, one for each page of the pager given to
     * setViewPager. The dots are rebuilt when the adapter's count changes, and restyled on each
     * page selection, adapter data change or size setting. The current page's dot is white and the
     * others get a second color. Sizes are stored in pixels, converted from dp unless Px is
     * passed, and default to 6 dp.
     */
    public enum Unit { DP, Px }

    public enum IndicatorVisibility { Visible, Invisible }

    private static final int SELECTED_COLOR = Color.WHITE;
    private static final int UNSELECTED_COLOR = 0x88FFFFFF;

    private ViewPagerEx pager;
    private float selectedWidth, selectedHeight, unselectedWidth, unselectedHeight;
    private int count;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            redraw();
        }
    };

    public PagerIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        selectedWidth = selectedHeight = unselectedWidth = unselectedHeight = px(6f, Unit.DP);
    }

    /** Follows the pager's page changes and its adapter's slide count; the adapter must be set. */
    public void setViewPager(ViewPagerEx viewPager) {
        pager = viewPager;
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                redraw();
            }
        });
        redraw();
    }

    public void setDefaultSelectedIndicatorSize(float width, float height, Unit unit) {
        selectedWidth = px(width, unit);
        selectedHeight = px(height, unit);
        redraw();
    }

    public void setDefaultUnselectedIndicatorSize(float width, float height, Unit unit) {
        unselectedWidth = px(width, unit);
        unselectedHeight = px(height, unit);
        redraw();
    }

    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        setVisibility(visibility == IndicatorVisibility.Visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void redraw() {
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        int n = adapter == null ? 0 : adapter.getCount();
        if (n != count) {
            count = n;
            removeAllViews();
            int gap = Math.round(px(3f, Unit.DP));
            for (int i = 0; i < n; i++) {
                View dot = new View(getContext());
                LayoutParams lp = new LayoutParams(0, 0);
                lp.setMargins(gap, gap, gap, gap);
                addView(dot, lp);
            }
        }
        int current = pager == null ? 0 : pager.getCurrentItem();
        for (int i = 0; i < getChildCount(); i++) {
            boolean selected = i == current;
            View dot = getChildAt(i);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
            dot.setBackground(shape);
            LayoutParams lp = (LayoutParams) dot.getLayoutParams();
            lp.width = Math.round(selected ? selectedWidth : unselectedWidth);
            lp.height = Math.round(selected ? selectedHeight : unselectedHeight);
            dot.setLayoutParams(lp);
        }
    }

    private float px(float value, Unit unit) {
        return unit == Unit.Px ? value : TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
