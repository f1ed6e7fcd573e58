// Stand-in for the maker's image slider library (pt.aldalor.imageslider), which is not served
// anywhere; written from the app's calls only.
package pt.aldalor.imageslider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/**
 * One slide: an image source (a URL or file path loaded with Glide, or a drawable resource), a
 * scale type and an optional click listener. The image is loaded when the slider shows the slide.
 */
public abstract class BaseSliderView {

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    public enum ScaleType { CenterCrop, CenterInside }

    protected final Context mContext;
    private String url;
    private int res;
    private int placeholderRes;
    private int errorRes;
    private ScaleType scaleType = ScaleType.CenterCrop;
    private OnSliderClickListener onSliderClickListener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    /** Shows a drawable resource. */
    public BaseSliderView image(int res) {
        this.res = res;
        this.url = null;
        return this;
    }

    /** Loads a URL or a file path; placeholder shows while loading, error if it fails (0: none). */
    public BaseSliderView setUrl(String url, int placeholder, int error) {
        this.url = url;
        this.res = 0;
        this.placeholderRes = placeholder;
        this.errorRes = error;
        return this;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public BaseSliderView setScaleType(ScaleType type) {
        scaleType = type;
        return this;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        onSliderClickListener = listener;
        return this;
    }

    /** Builds a new view for this slide; the slider calls it each time the page is created. */
    public abstract View getView();

    /** Wires the click listener on v and loads the image into target. */
    protected void bindEventAndShow(View v, ImageView target) {
        if (onSliderClickListener != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSliderClickListener.onSliderClick(BaseSliderView.this);
                }
            });
        }
        RequestOptions options = new RequestOptions();
        if (scaleType == ScaleType.CenterInside) {
            target.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            options = options.centerInside();
        } else {
            target.setScaleType(ImageView.ScaleType.CENTER_CROP);
            options = options.centerCrop();
        }
        if (placeholderRes != 0) {
            options = options.placeholder(placeholderRes);
        }
        if (errorRes != 0) {
            options = options.error(errorRes);
        }
        RequestBuilder<?> request;
        if (url != null && !url.isEmpty()) {
            request = Glide.with(target).load(url);
        } else if (res != 0) {
            request = Glide.with(target).load(res);
        } else if (errorRes != 0) {
            request = Glide.with(target).load(errorRes);
        } else {
            return;
        }
        request.apply(options).into(target);
    }
}
