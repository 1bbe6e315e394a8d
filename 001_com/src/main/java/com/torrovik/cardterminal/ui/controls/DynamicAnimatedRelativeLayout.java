/*
 * Cycles through a set of child views like a frame animation, showing one listed child at a time.
 * parse reads a semicolon-separated list of names, starts a java.util.Timer that calls
 * changeImages every 500 ms, and sets width and height through DimenUtils. Each tick runs on the
 * timer thread, picks the next name by currentAnimationIndex and posts the visibility changes to
 * the main thread, where the children live. The timer is cancelled on a new parse, on
 * removeAllViews and on detach from the window.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DynamicAnimatedRelativeLayout extends RelativeLayout implements DynamicUIControl {
    private static final String IMAGES_LIST_KEY = "image_external_animationList";

    private Timer timer;
    /**
     * Position in the current name list. It is read and advanced on the timer thread and wraps to
     * zero at the end of the list.
     */
    private int currentAnimationIndex = 0;
    protected String viewId;

    public DynamicAnimatedRelativeLayout(Context context) {
        super(context);
    }

    public DynamicAnimatedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicAnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        viewId = id;
    }


    @Override
    public void parse(XmlResourceParser parser, Option options) {
        String imagesString = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGES_LIST_KEY);
        // A missing or empty list means no timer is started and no size is read from the parser.
        if (imagesString == null || imagesString.isEmpty()) {
            return;
        }
        String[] imagesIds = imagesString.split(";");
        List<String> packagedIds = new ArrayList<>();
        for (String image : imagesIds) {
            // The prefix lets each name match the full resource name that getResourceName returns
            // for a child's id.
            packagedIds.add(Constants.PACKAGE_NAME_ID + image);
        }
        if(timer != null) {
            // Cancelling the earlier timer keeps two timers from stepping the same index.
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                changeImages(packagedIds);
            }
        };
        // A zero delay shows the first frame at once. With "a;b;c" the frames run a, b, c, a and
        // so on, each for about 500 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 500);

        DimenUtils.setHeight(this, parser, getContext());
        DimenUtils.setWidth(this, parser, getContext());

    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        if(timer != null) {
            timer.cancel();
        }
    }

    private void changeImages(List<String> imagesIds) {
        // Read before the index moves and captured as final, so the posted runnable shows the
        // frame picked by this tick even though the index has already advanced when it runs.
        final String currentViewId = imagesIds.get(currentAnimationIndex);
        new Handler(Looper.getMainLooper()).post(() -> {
            // Children whose resource name is not in the list keep their visibility; listed
            // children other than the current frame become GONE.
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                // This local shadows the field viewId and holds a resource name from the LAYOUT
                // resources, not the control's string id.
                String viewId = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.LAYOUT).getResourceName(view.getId());
                if(viewId != null && imagesIds.contains(viewId)) {
                    if (viewId.equals(currentViewId)) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        });
        currentAnimationIndex++;
        if (currentAnimationIndex == imagesIds.size()) {
            currentAnimationIndex = 0;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(timer != null){
            timer.cancel();
        }
    }
}
