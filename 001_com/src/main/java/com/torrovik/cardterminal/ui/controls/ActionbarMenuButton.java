/*
 * Turns an image button into a press-sensitive action-bar button whose look comes from custom
 * attributes in a layout XML. parse reads up to four names, a normal and a pressed one for each of
 * two layers. One layer is a bitmap file decoded for the image, the other a drawable from the
 * "com.torrovik.svg_res" package for the background. The normal pair is applied at once, and a
 * touch listener swaps in the pressed pair on touch down and restores the normal pair on up or
 * cancel. Both loaders ask the ResourceManager singleton for the name first, and on a miss they
 * build the item and hand it to ResourceManager under that name.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class ActionbarMenuButton extends AppCompatImageButton implements DynamicUIControl {

    private static final String BACKGROUND_KEY = "ab_button_external_customBG";
    private static final String BACKGROUND_SELECTED_KEY = "ab_button_external_selected_customBG";
    private static final String BACKGROUND_KEY_XML = "ab_button_external_vectorBG";
    private static final String BACKGROUND_SELECTED_KEY_XML = "ab_button_external_selected_vectorBG";

    /**
     * String id given through DynamicUIControl.setId, kept separate from View's integer id.
     */
    protected String viewId;

    public ActionbarMenuButton(Context context) {
        super(context);
    }

    public ActionbarMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionbarMenuButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        viewId = id;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void parse(XmlResourceParser parser, Option options) {
        String imageName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY);
        String imageSelectedName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_SELECTED_KEY);
        String imageNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);
        String imageSelectedNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_SELECTED_KEY_XML);
        // Clears whatever image and background inflation set, so when none of the attributes is
        // present the button draws neither layer.
        setImageDrawable(null);
        setBackground(null);
        setImageBitmap(imageName);
        setImageBitmapXml(imageNameXml);
        // A layer changes on press only when its pressed name is set; a null pressed name leaves
        // the normal look on screen during the press. ACTION_MOVE and other actions change
        // nothing.
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setImageBitmap(imageSelectedName);
                    setImageBitmapXml(imageSelectedNameXml);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setImageBitmap(imageName);
                    setImageBitmapXml(imageNameXml);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling and
            // click listeners still run after the swap.
            return false;
        });
    }

    /**
     * A null name does nothing, so an absent attribute leaves the current image in place.
     */
    private void setImageBitmap(String imageName) {
        if (imageName != null) {
            if (ResourceManager.getInstance().hasImageBitmap(imageName)) {
                // This call resolves to ImageView.setImageBitmap(Bitmap), not back to this String
                // overload.
                setImageBitmap(ResourceManager.getInstance().getImageBitmap(imageName));
            } else {
                // The file path comes from Utils.getResourcesPath for this context;
                // BitmapFactory.decodeFile returns null when the file cannot be decoded.
                Bitmap bmImg = BitmapFactory.decodeFile(Utils.getResourcesPath(getContext(), imageName));
                ResourceManager.getInstance().updateImageBitmap(imageName, bmImg);
                setImageBitmap(bmImg);
            }
        }
    }

    /**
     * Same lookup for drawables from the "com.torrovik.svg_res" package. The result becomes the
     * background, not the image.
     */
    private void setImageBitmapXml(String imageName) {
        if (imageName != null) {
            if (ResourceManager.getInstance().hasImageDrawable(imageName)) {
                setBackground(ResourceManager.getInstance().getImageDrawable(imageName));
            } else {
                Drawable bmImg = Utils.getCurrentDrawable(ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE), imageName, "com.torrovik.svg_res");
                ResourceManager.getInstance().updateImageDrawable(imageName, bmImg);
                setBackground(bmImg);
            }
        }
    }
}
