/*
 * Shows a spinning image used as a progress indicator. parse loads the image named by one or both
 * custom attributes, fades the view in, and starts an endless rotation about its centre. setId
 * only stores the id.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.annotation.Nullable;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class DynamicProgressBar extends androidx.appcompat.widget.AppCompatImageView implements DynamicUIControl {

    private static final String IMAGE_KEY = "image_external_customProgress";
    private static final String IMAGE_KEY_XML = "image_external_vectorProgress";
    protected String viewId;

    public DynamicProgressBar(Context context) {
        super(context);
    }

    public DynamicProgressBar(Context context,
                           @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicProgressBar(Context context,
                           @Nullable AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    @Override
    public void setId(String id) {
        this.viewId=id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // Starts fully transparent so the image appears through the fade-in below rather than
        // popping in.
        setAlpha(0f);
        String imageName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGE_KEY);
        String imageNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGE_KEY_XML);

        if(imageName!=null) {
            // The bitmap is decoded from a file under the resources path returned by Utils.
            Bitmap bmImg = BitmapFactory.decodeFile(Utils.getResourcesPath(getContext(), imageName));
            setImageBitmap(bmImg);
        }
        // This is checked after the bitmap, so when both attributes are present the drawable
        // replaces the bitmap.
        if(imageNameXml!=null) {
            Drawable bmImg = Utils.getCurrentDrawable(ApkResourcesWrapper.getInstance(getContext())
                    .getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE), imageNameXml, "com.torrovik.svg_res");
            setImageDrawable(bmImg);
        }
        // Fades to full opacity over 250 ms, independently of the rotation below.
        animate().alpha(1f).setDuration(250).start();
        Animation animation;
        // The pivot sits at half the view's width and height, so the image turns a full 360
        // degrees about its centre.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setInterpolator(new LinearInterpolator());
        // Linear interpolation with infinite repeats gives a constant speed of one turn every 800
        // ms, until the animation is cleared.
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(800);

        startAnimation(animation);
    }
}
