// Stand-in for the maker's image slider library (pt.aldalor.imageslider), which is not served
// anywhere; written from the app's calls only.
package pt.aldalor.imageslider.Tricks;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

/**
 * The pager inside {@link pt.aldalor.imageslider.SliderLayout}: a support ViewPager whose swiping
 * can be switched off.
 */
public class ViewPagerEx extends ViewPager {

    /** Page callbacks of the slider; the app implements all three. */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
        @Override
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        @Override
        void onPageSelected(int position);

        @Override
        void onPageScrollStateChanged(int state);
    }

    private boolean pagingEnabled = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    /** With paging off the pager neither swipes nor consumes touches, so taps reach its parents. */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
