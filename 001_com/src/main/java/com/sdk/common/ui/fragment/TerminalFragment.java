/*
 * Builds one terminal screen from a layout resource named "layout_" plus a screen id, binds every
 * identified control in it to its Option and routes user input back as a FormResult through
 * AbstractLogic. getInstance stores the screen id and options in the arguments; onCreate reads
 * them, or the saved state, into per-control maps and fetches the layout resources. onCreateView
 * inflates the layout and calls initControls, which walks the layout XML to fill the id and view
 * maps, the pinpad map and the references to the editable controls. On the crypto device's PIN
 * screen the pinpad callback and buttons are registered there, and onDestroyView unregisters them.
 */
package com.sdk.common.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.ui.controls.ActionbarMenuButton;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextView;
import com.torrovik.cardterminal.ui.controls.DynamicalEditText;
import com.torrovik.cardterminal.ui.controls.PinpadBackDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadBaseButton;
import com.torrovik.cardterminal.ui.controls.PinpadBaseImageButton;
import com.torrovik.cardterminal.ui.controls.PinpadCancelDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadNumericDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadSuccessDynamicButton;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fragment for the terminal. Receives data packet and assign them to the layouts controls.
 * The packet can be empty.
 */
public class TerminalFragment extends Fragment {

    /**
     * Log tag; the screen's layout name is logged under it in onCreate.
     */
    private static final String TAG = TerminalFragment.class.getCanonicalName();
    /**
     * Current layout ID
     */
    public static final String CURRENT_LAYOUT_ID = "CURRENT_LAYOUT_ID";
    /**
     * Options list for controls
     */
    public static final String CURRENT_LAYOUT_OPTIONS = "CURRENT_LAYOUT_OPTIONS";
    /**
     * List of options for the current layout
     */
    private List<Option> optionsList;
    /**
     * Current layout id
     */
    private String currentLayoutId;
    /**
     * Built in onCreate as "layout_" + currentLayoutId, e.g. id "12" gives "layout_12"; stays null
     * when there is no id.
     */
    private String currentLayoutName;
    private Resources resources;
    /**
     * Value / options map for the controls
     */
    private HashMap<String, List<Option.Params>> options;
    /**
     * One Option per control id for every option received, used in initControls as the parse input
     * of the matching control.
     */
    private HashMap<String, Option> controlsOptions;

    /**
     * Filled in initControls with keys that are resource entry names minus the
     * "<applicationId>:id/control_" prefix, e.g. ".../control_amount" gives "amount"; viewToId is
     * the reverse lookup used to tag results with the control id.
     */
    private HashMap<String, View> idToView = new HashMap<>();
    private HashMap<View, String> viewToId = new HashMap<>();
    private HashSet<View> views = new HashSet<>();

    /**
     * Only the last DynamicEditableTextView and the last DynamicalEditText met in the layout XML
     * are kept; pinpad listeners and handleResult act on these.
     */
    private DynamicEditableTextView dynamicEditableTextView;
    private DynamicalEditText dynamicEditText;
    /**
     * Keys are "back", "cancel", "enter" and the label of each numeric button, e.g. "5"; the map
     * goes to the crypto device on the PIN screen.
     */
    public HashMap<String, View> pinPad = new HashMap<>();

    /**
     * Puts the screen id and the options in the arguments so onCreate can read them after the
     * fragment is re-created by the system.
     */
    public static TerminalFragment getInstance(String currentLayoutId, List<Option> options) {
        TerminalFragment terminalFragment = new TerminalFragment();

        List<Option> tmpOptions = new ArrayList<>();
        // A null options list is stored as an empty list; each Option is stored as a new Option
        // built from the caller's one.
        if (options != null) {
            for (Option o : options) {
                tmpOptions.add(new Option(o));
            }
        }

        Bundle args = new Bundle();
        args.putString(CURRENT_LAYOUT_ID, currentLayoutId);
        // Raw cast, since tmpOptions is declared as List but is always created as an ArrayList.
        args.putParcelableArrayList(CURRENT_LAYOUT_OPTIONS, (ArrayList) tmpOptions);
        terminalFragment.setArguments(args);
        return terminalFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so the values written in
        // onSaveInstanceState win after re-creation.
        if (savedInstanceState != null) {
            currentLayoutId = savedInstanceState.getString(CURRENT_LAYOUT_ID);
            optionsList = savedInstanceState.getParcelableArrayList(CURRENT_LAYOUT_OPTIONS);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                currentLayoutId = args.getString(CURRENT_LAYOUT_ID);
                optionsList = args.getParcelableArrayList(CURRENT_LAYOUT_OPTIONS);
            }
        }

        this.options = new HashMap<>();
        this.controlsOptions = new HashMap<>();
        // For duplicate control ids the later Option replaces the earlier one in both maps.
        if (optionsList != null) {
            List<Option.Params> params;
            for (Option op : optionsList) {
                params = new ArrayList<>();
                // An option without params gets no entry in options, but still gets one in
                // controlsOptions below.
                if (op.getParams() != null) {
                    for (Option.Params param : op.getParams()) {
                        params.add(new Option.Params(param));
                    }
                    this.options.put(op.getControlId(), params);
                }

                this.controlsOptions.put(op.getControlId(), new Option(op));
            }
        }

        if (currentLayoutId != null) {
            currentLayoutName = "layout_" + currentLayoutId;

            // Get layout resource, where layout is a xml-file layout_***.xml in layout folder
            resources = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.LAYOUT);

            Logger.instance().d(TAG, currentLayoutName);
            // Marks the shared logic as showing a PIN entry screen only for screen ids 147 and
            // 149.
            AbstractLogic.getInstance().setEnterPinFragment(currentLayoutId.equals(String.valueOf(147)) ||
                currentLayoutId.equals(String.valueOf(149)));
        } else {
            //If we have not a screen, then we return ErrorCode.CommonErrors.ERROR_NO_SUPPORT.
            AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_NO_SUPPORT.code()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With a null currentLayoutName, resources is also null, since onCreate already reported
        // ERROR_NO_SUPPORT in that case.
        View view = getCurrentView(currentLayoutName);

        if (view != null) {
            // initControls must run before the PIN screen check below, because it is what fills
            // pinPad.
            initControls(view, currentLayoutName);
            // The screen id string is compared with the crypto device's PIN screen id, e.g. id
            // "147" matches a PIN screen id of 147.
            if (currentLayoutId.equals(String.valueOf(AbstractTerminal.getInstance().getCryptoDevice().getPinScreenId()))) {
                AbstractTerminal.getInstance().getCryptoDevice().setPinPadCallback(sdkPinPadCallback);
                // A layout with at least one mapped pinpad button is reported as a custom
                // keyboard; otherwise false.
                AbstractTerminal.getInstance().getCryptoDevice().setIsCustomKeyboard(pinPad != null && !pinPad.isEmpty());
                AbstractTerminal.getInstance().getCryptoDevice().setPinPadUIButtons(pinPad);
            }


        } else {
            //If we have not a screen, then we return ErrorCode.CommonErrors.ERROR_NO_SUPPORT.
            AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_NO_SUPPORT.code()));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the raw id and options list are saved; onCreate rebuilds the per-control maps from
        // them.
        outState.putString(CURRENT_LAYOUT_ID, currentLayoutId);
        outState.putParcelableArrayList(CURRENT_LAYOUT_OPTIONS, (ArrayList) optionsList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Device hooks are detached whenever this is the PIN screen.
        if (currentLayoutId != null && currentLayoutId.equals(AbstractTerminal.getInstance().getCryptoDevice().getPinScreenId() + "")) {
            // Clearing the callback and button map here keeps the device from calling into views
            // of a destroyed screen.
            AbstractTerminal.getInstance().getCryptoDevice().setPinPadCallback(null);
            AbstractTerminal.getInstance().getCryptoDevice().setPinPadUIButtons(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // The soft keyboard is hidden before the fragment stops so it does not stay open over the
        // next screen.
        hideKeyboard();
        super.onStop();
    }

    /**
     * Get view based on current layout screen name
     *
     * @param curLayoutName - current layout screen name, persist in layout_***.xml file name
     * @return View - current view to populate on the fragment
     */
    private View getCurrentView(String curLayoutName) {
        // Inflation is delegated to the shared Utils helper with the fragment's activity as
        // context.
        return Utils.getCurrentView(resources, curLayoutName, Constants.layoutsPackage, getActivity());
    }

    /**
     * Method initialize controls helper XMLParser, so we can to find XML-atributes for the controls
     * (id or color or any previous or new attributes). All attributes must be persist in the assign
     * xml-file layout_***.xml folder layout.
     *
     * @param view       - current layout fragment, for puting turnon it-self controls id to set
     *                   controls on the fragment after iteration of them
     * @param layoutName - string name layout,
     */
    private void initControls(View view, String layoutName) {
        // Resolves the layout name to its compiled XML so element attributes can be read by the
        // same ids used in the inflated view.
        int layoutIdentifier = resources.getIdentifier(layoutName, "layout", Constants.layoutsPackage);

        XmlResourceParser parser = resources.getXml(layoutIdentifier);
        // -1 matches no parser event, so the first loop pass only advances the parser.
        int eventType = -1;

        while (eventType != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
                String elementName = parser.getName();
                boolean parcelableType = false;
                if (elementName != null) {
                    // Only element names listed in Constants.parcelableTypes are bound; all other
                    // tags are skipped.
                    parcelableType = Constants.parcelableTypes.contains(elementName);
                }

                if (parcelableType) {
                    String idItemString = parser.getAttributeValue(Constants.DEFAULT_NAMESPACE, "id");
                    if (idItemString != null) {
                        // The compiled id attribute reads as '@' plus the decimal resource id,
                        // e.g. "@123" becomes 123.
                        idItemString = idItemString.replace("@", "");
                        int id = Integer.parseInt(idItemString);

                        if (id > 0) {
                            // getResourceName returns "package:type/entry"; stripping the
                            // application's control prefix leaves the short control id.
                            String idItemRefStr = resources.getResourceName(id);

                            if (idItemRefStr != null)
                                idItemRefStr = idItemRefStr.replace(CommonConfig.getApplicationId() + ":id/control_", "");

                            View viewItem = view.findViewById(id);

                            // Is null when no option was received for this control; that null is
                            // passed on to parse.
                            Option tmp = controlsOptions.get(idItemRefStr);

                            // Entries are recorded even when findViewById returns null for this
                            // id.
                            idToView.put(idItemRefStr, viewItem);
                            viewToId.put(viewItem, idItemRefStr);
                            views.add(viewItem);

                            String finalItemString = idItemRefStr;

                            // The control gets the parser while it still stands on this element's
                            // start tag, so it can read that element's own attributes.
                            if (viewItem instanceof DynamicUIControl) {
                                ((DynamicUIControl) viewItem).setId(finalItemString);
                                ((DynamicUIControl) viewItem).parse(parser, tmp);
                            }

                            if (viewItem instanceof PinpadBaseButton) {
                                if (idItemRefStr != null) {
                                    // The dot key is shown only in manual-dot amount mode, which
                                    // works only when the editable text view appears earlier in
                                    // the XML than the dot button.
                                    if (idItemRefStr.contains("pinpad_dot") && dynamicEditableTextView != null
                                            && dynamicEditableTextView.getAmountMode() == DynamicEditableTextView.AmountMode.MANUAL_DOT)
                                        viewItem.setVisibility(View.VISIBLE);
                                }
                                initPinpadItemView((PinpadBaseButton) viewItem);
                            }
                            if (viewItem instanceof PinpadBaseImageButton) {
                                initPinpadImageItemView((PinpadBaseImageButton) viewItem);
                            }
                            if (viewItem instanceof DynamicEditableTextView) {
                                dynamicEditableTextView = (DynamicEditableTextView) viewItem;
                            }
                            if (viewItem instanceof DynamicalEditText) {
                                dynamicEditText = (DynamicalEditText) viewItem;
                            }
                            // Actionable controls report through handleResult, which replaces
                            // their result with the editable field's data when there is one.
                            if (viewItem instanceof Actionable) {
                                ((Actionable) viewItem).setAction(this::handleResult);
                            }
                            // Menu button cancels the operation and resets the application
                            if (viewItem instanceof ActionbarMenuButton) {
                                // The menu button reports a user cancel and then resets the
                                // application, in that order.
                                viewItem.setOnClickListener(v -> {
                                    FormResult result = new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code());
                                    AbstractLogic.getInstance().setResult(result);
                                    AbstractLogic.getInstance().resetApplication();
                                });
                            }
                        }
                    }
                }
            }

            try {
                eventType = parser.next();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
        parser.close();
    }

    /**
     * Handle the result for the current operation
     *
     * @param resultCode - operation result
     */
    private void handleResult(FormResult resultCode) {
        // A null result is treated as a user cancel.
        if (resultCode == null) {
            FormResult result = new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code());
            AbstractLogic.getInstance().setResult(result);
        } else {
            // "GO_TO_MENU" keeps only the error code and drops the control id and data.
            if (resultCode.getIdControl().equals("GO_TO_MENU")) {
                AbstractLogic.getInstance().setResult(new FormResult("", "", resultCode.getErrorCode()));
            } else {
                // Check pin screen
                if (dynamicEditableTextView != null) {
                    String data = dynamicEditableTextView.getData();
                    if (data != null && dynamicEditableTextView.isValid()) {
                        AbstractLogic.getInstance().setResult(new FormResult(viewToId.get(dynamicEditableTextView), data, resultCode.getErrorCode(), dynamicEditableTextView.isEncrypted()));
                    }
                    // Check editext
                } else if (dynamicEditText != null) {
                    String data = dynamicEditText.getData();
                    if (data != null && dynamicEditText.isValid()) {
                        AbstractLogic.getInstance().setResult(new FormResult(viewToId.get(dynamicEditText), data, resultCode.getErrorCode(), dynamicEditText.isEncrypted()));
                    }
                    // Other fragment
                } else {
                    // Screens without an input field pass the control's result through unchanged.
                    AbstractLogic.getInstance().setResult(resultCode);
                }
            }
        }
    }

    private void initPinpadImageItemView(PinpadBaseImageButton imageButton) {

        // Every image button gets the listener, but only back, cancel and enter buttons are put
        // into pinPad.
        imageButton.setCallback(pinPadImageButtonClickListener);

        String pinpadButtonKey = null;

        if (imageButton instanceof PinpadBackDynamicButton) {
            pinpadButtonKey = "back";
        } else if (imageButton instanceof PinpadCancelDynamicButton) {
            pinpadButtonKey = "cancel";
        } else if (imageButton instanceof PinpadSuccessDynamicButton) {
            pinpadButtonKey = "enter";
        }

        if (pinpadButtonKey != null)
            pinPad.put(pinpadButtonKey, imageButton);
    }

    private void initPinpadItemView(PinpadBaseButton pinpadItemView) {

        pinpadItemView.setCallback(pinPadButtonClickListener);

        String pinpadButtonKey = null;

        if (pinpadItemView instanceof PinpadNumericDynamicButton) {
            PinpadNumericDynamicButton pinpadNumericDynamicButton = (PinpadNumericDynamicButton) pinpadItemView;
            // A numeric button is keyed by its visible label, so two buttons with the same label
            // leave only the later one in pinPad.
            pinpadButtonKey = pinpadNumericDynamicButton.getText().toString();
        }

        // Non-numeric text buttons still get the listener but are not put into pinPad.
        if (pinpadButtonKey != null)
            pinPad.put(pinpadButtonKey, pinpadItemView);
    }


    /**
     * Device-driven PIN entry: the device reports only key events, never digits, so the field
     * shows one placeholder symbol per key press.
     */
    private BaseCryptoDevice.PinPadCallback sdkPinPadCallback = new BaseCryptoDevice.PinPadCallback() {
        @Override
        public void onNumPressed() {
            // The work is posted to the main looper so that the field is changed only on the UI
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Events are ignored unless the field is in PIN mode.
                if (dynamicEditableTextView != null && dynamicEditableTextView.getMode() == Editable.Mode.PIN) {
                    dynamicEditableTextView.addSymbol(" ");

                }
            });
        }

        @Override
        public void onBackPressed() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (dynamicEditableTextView != null && dynamicEditableTextView.getMode() == Editable.Mode.PIN) {
                    dynamicEditableTextView.removeLastSymbol();

                }
            });
        }

        @Override
        public void onClearPressed() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (dynamicEditableTextView != null && dynamicEditableTextView.getMode() == Editable.Mode.PIN) {
                    dynamicEditableTextView.clearSymbols();

                }
            });
        }

        @Override
        public void onOkPressed() {

        }

        @Override
        public void onCancelPressed() {

        }
    };

    /**
     * Listener for on-screen text pinpad buttons, editing the editable text view directly.
     */
    private PinpadBaseButton.OnPinpadButtonClickListener pinPadButtonClickListener = new PinpadBaseButton.OnPinpadButtonClickListener() {

        @Override
        public void onNumPressed(String button) {
            if (dynamicEditableTextView != null) {
                dynamicEditableTextView.addSymbol(button);
            }
        }

        @Override
        public void onBackPressed() {

            if (dynamicEditableTextView != null) {
                // Back on an empty PIN field cancels the operation; on an empty field in other
                // modes it does nothing, and otherwise it deletes the last symbol.
                if (dynamicEditableTextView.getData() != null && dynamicEditableTextView.getData().isEmpty()) {
                    if (dynamicEditableTextView.getMode() == Editable.Mode.PIN) {
                        AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
                    }
                } else {
                    dynamicEditableTextView.removeLastSymbol();
                }
            }
        }

        @Override
        public void onClearPressed() {
            if (dynamicEditableTextView != null) {
                dynamicEditableTextView.clearSymbols();
            }
        }

        @Override
        public void onOkPressed() {
            if (dynamicEditableTextView != null) {
                String viewId = viewToId.get(dynamicEditableTextView);

                String data = dynamicEditableTextView.getData();
                boolean encrypted = dynamicEditableTextView.isEncrypted();
                // OK sends a result only for non-empty valid data, tagged with the field's control
                // id and whether the data is encrypted.
                if (data != null && data.length() > 0 && dynamicEditableTextView.isValid()) {
                    AbstractLogic.getInstance().setResult(new FormResult(viewId, data, ErrorCode.CommonErrors.ERROR_OK.code(), encrypted));
                }
            }
        }

        @Override
        public void onCancelPressed() {
            // Cancel always reports a user cancel, even when the screen has no editable field.
            AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
        }
    };

    /**
     * Same behaviour as pinPadButtonClickListener, for the image pinpad buttons.
     */
    private PinpadBaseImageButton.OnPinpadButtonClickListener pinPadImageButtonClickListener = new PinpadBaseImageButton.OnPinpadButtonClickListener() {

        @Override
        public void onNumPressed(String button) {
            if (dynamicEditableTextView != null) {
                dynamicEditableTextView.addSymbol(button);
            }
        }

        @Override
        public void onBackPressed() {

            if (dynamicEditableTextView != null) {
                if (dynamicEditableTextView.getData() != null && dynamicEditableTextView.getData().isEmpty()) {
                    if (dynamicEditableTextView.getMode() == Editable.Mode.PIN) {
                        AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
                    }
                } else {
                    dynamicEditableTextView.removeLastSymbol();
                }
            }
        }

        @Override
        public void onClearPressed() {
            if (dynamicEditableTextView != null) {
                dynamicEditableTextView.clearSymbols();
            }
        }

        @Override
        public void onOkPressed() {
            if (dynamicEditableTextView != null) {
                String viewId = viewToId.get(dynamicEditableTextView);

                String data = dynamicEditableTextView.getData();
                boolean encrypted = dynamicEditableTextView.isEncrypted();
                if (data != null && data.length() > 0 && dynamicEditableTextView.isValid()) {
                    AbstractLogic.getInstance().setResult(new FormResult(viewId, data, ErrorCode.CommonErrors.ERROR_OK.code(), encrypted));
                }
            }
        }

        @Override
        public void onCancelPressed() {
            AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
        }
    };

    /**
     * Requires an attached activity, since getActivity() is used without a null check.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager =
            (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden only when some view in the activity holds focus, because its
        // window token is needed.
        if (getActivity().getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(
                getActivity().getCurrentFocus().getWindowToken(), 0);
    }
}
