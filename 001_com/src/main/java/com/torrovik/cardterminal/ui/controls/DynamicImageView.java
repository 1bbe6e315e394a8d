/*
 * Shows an image chosen at runtime. parse first tries the first parameter in the options, either a
 * Base64-encoded picture for PNG or a file path for FILE, and stops there if that loads. Otherwise
 * it falls back to two layout attributes: a bitmap file drawn as the image content and a named
 * vector drawable set as the background, and both can apply at once. File bitmaps and vector
 * drawables go through the shared ResourceManager cache by name, while decoded Base64 pictures are
 * not cached.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public class DynamicImageView extends AppCompatImageView implements DynamicUIControl {

    private static final String DYNAMIC_IMAGE_TYPE = "PNG";
    private static final String DYNAMIC_IMAGE_FILE_TYPE = "FILE";

    private static final String IMAGE_KEY = "image_external_customImage";
    private static final String IMAGE_KEY_XML = "image_external_vectorImage";

    protected String viewId;

    /**
     * Constructor
     *
     * @param context Application context
     */
    public DynamicImageView(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context Application context
     * @param attrs   a set of attributes
     */
    public DynamicImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     *
     * @param context  Application context
     * @param attrs    a set of attributes
     * @param defStyle default style reference
     */
    public DynamicImageView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // Only the first parameter is considered. Any other parameter id, or a failed load, falls
        // through to the layout attributes.
        List<Option.Params> params = null;

        if (options != null) {
            params = options.getParams();
        }

        if (params != null && !params.isEmpty()) {
            Option.Params param = params.get(0);

            if (param != null) {
                String paramId = param.getParamId();
                String paramValue = param.getValue();

                if (DYNAMIC_IMAGE_TYPE.equals(paramId)) {
                    if (initFromBase64(paramValue)) return;
                } else if (DYNAMIC_IMAGE_FILE_TYPE.equals(paramId)) {
                    if (initFromFile(paramValue)) return;
                }
            }
        }

        // Both attributes are tried independently, so the view can end up with a bitmap image and
        // a vector background together.
        String imageName = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGE_KEY);
        String imageNameXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGE_KEY_XML);
        initFromFile(imageName);
        initFromFileXml(imageNameXml);
    }

    /**
     * Returns true once a bitmap is shown. Cached bitmaps are reused by path; on a miss the file
     * is decoded from the resources folder, and only a successful decode is cached, so a missing
     * file is tried again on every call.
     */
    private boolean initFromFile(String path) {
        if (path == null) {
            return false;
        }

        if (ResourceManager.getInstance().hasImageBitmap(path)) {
            setImageBitmap(ResourceManager.getInstance().getImageBitmap(path));
            return true;
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(Utils.getResourcesPath(getContext(), path));

            if (bitmap != null) {
                setImageBitmap(bitmap);
                ResourceManager.getInstance().updateImageBitmap(path, bitmap);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for any non-null name, since the drawable is set and cached even when the
     * lookup in com.torrovik.svg_res gives null. It sets the background, not the image content.
     */
    private boolean initFromFileXml(String imageName) {

        if (imageName == null) {
            return false;
        }

        Drawable bmImg;

        if (imageName == null) {
            return false;
        }

        if (ResourceManager.getInstance().hasImageDrawable(imageName)) {
            bmImg = ResourceManager.getInstance().getImageDrawable(imageName);
            setBackground(bmImg);
            return true;
        } else {
            bmImg = Utils.getCurrentDrawable(ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE), imageName, "com.torrovik.svg_res");
            ResourceManager.getInstance().updateImageDrawable(imageName, bmImg);
            setBackground(bmImg);
            return true;
        }
    }

    /**
     * Decodes with Bouncy Castle's Base64. Any decoding exception is swallowed, and like empty or
     * undecodable image bytes it makes the method return false, so parse falls back to the
     * attributes.
     */
    private boolean initFromBase64(String base64String) {
        if (base64String == null) {
            return false;
        }

        byte[] decodedBytes = null;

        try {
            decodedBytes = Base64.decode(base64String);
        } catch (Exception e) {
        }

        if (decodedBytes != null && decodedBytes.length != 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            if (bitmap != null) {
                setImageBitmap(bitmap);
                return true;
            }
        }

        return false;
    }
}
