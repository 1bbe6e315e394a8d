/*
 * Builds paths and looks up resources by name. It gives a path under the app's conffiles folder, a
 * layout inflated from a given package, or a drawable from one.
 */
package com.sdk.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;

public class Utils {

    public static String getResourcesPath(Context context, String fileName) {
        // Only the path is built; no folder or file is created or checked. Example: "menu.xml"
        // gives <filesDir>/conffiles/menu.xml.
        File f = new File(context.getFilesDir(), "conffiles");
        f = new File(f, fileName);
        return f.getAbsolutePath();
    }

    public static View getCurrentView(Resources resources, String id, String packageId, Context context) {
        if (id == null) return null;
        int identifier = resources.getIdentifier(id, "layout", packageId);
        View view = null;
        // getIdentifier returns 0 for an unknown name, which leaves the result null.
        if (identifier > 0) {
            XmlResourceParser attributes1 = resources.getLayout(identifier);
            try {
                LayoutInflater lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (lInflater != null) {
                    // With a null parent, the root's layout_ attributes have no parent to apply
                    // to.
                    view = lInflater.inflate(attributes1, null);
                }
            } finally {
                // The parser is closed even if inflation throws.
                attributes1.close();
            }
        }
        return view;
    }

    public static Drawable getCurrentDrawable(Resources resources, String id, String packageId) {
        if (id == null) return null;
        int identifier = resources.getIdentifier(id, "drawable", packageId);
        Drawable drawable = null;
        // As with layouts, an unknown name gives identifier 0 and a null drawable.
        if (identifier > 0) {
            drawable = resources.getDrawable(identifier);
        }
        return drawable;
    }
}
