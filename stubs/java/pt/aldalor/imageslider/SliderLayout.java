// Stand-in for the maker's image slider library (pt.aldalor.imageslider), which is not served
// anywhere; written from the app's calls only.
package pt.aldalor.imageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.imageslider.Indicators.PagerIndicator;
import pt.aldalor.imageslider.SliderTypes.BaseSliderView;
import pt.aldalor.imageslider.Tricks.ViewPagerEx;

/**
 * An image slider: a pager of slides with a dots indicator at the bottom, cycling to the next
 * slide every few seconds while it has more than one. Children declared inside it in a layout
 * (a gradient, texts, buttons) lie over the slides; the dots stay on top.
 */
public class SliderLayout extends RelativeLayout {

    private static final long CYCLE_DURATION_MS = 4000;

    private final List<BaseSliderView> slides = new ArrayList<>();
    private final ViewPagerEx viewPager;
    private final PagerIndicator indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoCycle = true;

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            int count = slides.size();
            if (autoCycle && count > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
            }
            scheduleCycle();
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewPager = new ViewPagerEx(context);
        viewPager.setAdapter(new SlidesAdapter());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new PagerIndicator(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        lp.bottomMargin = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        addView(indicator, lp);
        indicator.setViewPager(viewPager);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        indicator.bringToFront();
    }

    public PagerIndicator getPagerIndicator() {
        return indicator;
    }

    public <T extends BaseSliderView> void addSlider(T slider) {
        slides.add(slider);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public void removeAllSliders() {
        slides.clear();
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(0, false);
    }

    public int getSliderCount() {
        return slides.size();
    }

    /** Index of the slide shown, 0 when there is none. */
    public int getCurrentPosition() {
        return viewPager.getCurrentItem();
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicator.setIndicatorVisibility(visibility);
    }

    /** No swiping: the pager ignores touches (a slide's click listener still gets taps). */
    public void disableInteractions() {
        viewPager.setPagingEnabled(false);
    }

    /** Swiping on again, as before {@link #disableInteractions()}. */
    public void enableInteractions() {
        viewPager.setPagingEnabled(true);
    }

    public void startAutoCycle() {
        autoCycle = true;
        scheduleCycle();
    }

    public void stopAutoCycle() {
        autoCycle = false;
        handler.removeCallbacks(cycle);
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    private void scheduleCycle() {
        handler.removeCallbacks(cycle);
        if (autoCycle && isAttachedToWindow()) {
            handler.postDelayed(cycle, CYCLE_DURATION_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    /** A finger on the slider holds the cycle; it resumes a full period after release. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(cycle);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scheduleCycle();
        }
        return super.dispatchTouchEvent(ev);
    }

    private class SlidesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = slides.get(position).getView();
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
