/*
 * Collects the string constants that the dynamic UI code matches against: namespaces and the
 * application id read from CommonConfig, the canonical class names of the custom controls, and the
 * package and file names of the layout and drawable resource APKs. The static block then gathers
 * every control class name into parcelableTypes, so one set lookup tells whether a name belongs to
 * these controls.
 */
package com.sdk.common.ui;

import com.torrovik.cardterminal.ui.controls.CustomQrScanner;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextView;
import com.torrovik.cardterminal.ui.controls.DynamicImageView;
import com.torrovik.cardterminal.ui.controls.DynamicListView;
import com.torrovik.cardterminal.ui.controls.DynamicTextView;
import com.torrovik.cardterminal.ui.controls.DynamicalEditText;
import com.sdk.common.CommonConfig;

import java.util.HashSet;

public class Constants {

    /**
     * Read from CommonConfig once, when this class initializes, so later changes there are not
     * seen here.
     */
    public final static String DEFAULT_NAMESPACE = CommonConfig.getDefaultNamespace();

    public final static String CUSTOM_NAMESPACE = CommonConfig.getCustomNamespace();

    /**
     * The application id plus ":id/", the prefix of a full Android resource id name such as
     * "<applicationId>:id/name".
     */
    public final static String PACKAGE_NAME_ID = CommonConfig.getApplicationId() + ":id/";

    /**
     * getCanonicalName gives the dotted fully qualified name, joining nested classes with a dot
     * instead of the $ that getName uses.
     */
    public final static String buttonView = com.torrovik.cardterminal.ui.controls.DynamicButton.class.getCanonicalName();

    public final static String buttonImageView = com.torrovik.cardterminal.ui.controls.DynamicImageButton.class.getCanonicalName();

    public final static String buttonBackView = com.torrovik.cardterminal.ui.controls.PinpadBackDynamicButton.class.getCanonicalName();

    public final static String buttonCancelView = com.torrovik.cardterminal.ui.controls.PinpadCancelDynamicButton.class.getCanonicalName();

    public final static String buttonSuccessView = com.torrovik.cardterminal.ui.controls.PinpadSuccessDynamicButton.class.getCanonicalName();

    public final static String buttonNumView = com.torrovik.cardterminal.ui.controls.PinpadNumericDynamicButton.class.getCanonicalName();

    public final static String bottomBarSNTextView = com.torrovik.cardterminal.ui.controls.BottomBarSerialNumberTextView.class.getCanonicalName();

    public final static String actionBarMenuButton = com.torrovik.cardterminal.ui.controls.ActionbarMenuButton.class.getCanonicalName();

    public final static String dynamicProgressBar = com.torrovik.cardterminal.ui.controls.DynamicProgressBar.class.getCanonicalName();

    public final static String dynamicAnimatedRelativeLayout = com.torrovik.cardterminal.ui.controls.DynamicAnimatedRelativeLayout.class.getCanonicalName();

    // defaults text and image controls
    public final static String textView = DynamicTextView.class.getCanonicalName();

    public final static String editView = DynamicalEditText.class.getCanonicalName();

    public final static String imageView = DynamicImageView.class.getCanonicalName();

    public final static String editableTextView = DynamicEditableTextView.class.getCanonicalName();

    public final static String itemsList = DynamicListView.class.getCanonicalName();

    public final static String qrScanner = CustomQrScanner.class.getCanonicalName();

    /**
     * The layouts package comes from the application id, unlike the fixed drawables package below.
     */
    public final static String layoutsPackage = CommonConfig.getApplicationId();

    public final static String DrawablesPackage = "com.torrovik.svg_res";

    public final static String layoutsAPK = "layouts.apk";

    public final static String DrawablesAPK = "drawables.apk";

    /**
     * A plain mutable HashSet filled once by the static block below; it ends up holding all
     * sixteen control class names declared above.
     */
    public static HashSet<String> parcelableTypes = new HashSet<>();

    static {
        // This block must stay after the field declarations it reads, because static initializers
        // run in textual order.
        parcelableTypes.add(buttonView);
        parcelableTypes.add(buttonImageView);
        parcelableTypes.add(buttonNumView);
        parcelableTypes.add(buttonBackView);
        parcelableTypes.add(buttonCancelView);
        parcelableTypes.add(buttonSuccessView);

        // defaults text and image controls
        parcelableTypes.add(textView);
        parcelableTypes.add(editView);
        parcelableTypes.add(imageView);
        parcelableTypes.add(editableTextView);
        parcelableTypes.add(itemsList);

        parcelableTypes.add(bottomBarSNTextView);
        parcelableTypes.add(actionBarMenuButton);

        parcelableTypes.add(dynamicProgressBar);
        parcelableTypes.add(dynamicAnimatedRelativeLayout);

        parcelableTypes.add(qrScanner);
    }
}
