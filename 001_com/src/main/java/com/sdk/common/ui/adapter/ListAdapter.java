/*
 * Displays a list of Option.Params items by inflating one row layout per item and putting each
 * item's value into that row's text controls. getView gets or reuses a row view through
 * Utils.getCurrentView, then initControls reads the compiled XML of the same layout to find the
 * ids of its textView and imageView elements. Each matching DynamicTextView in the row then gets
 * the item's value. The layout resources are fetched once in the constructor and used for every
 * row.
 */
package com.sdk.common.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrovik.cardterminal.ui.controls.DynamicTextView;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * List adapter that shows the values of {@link Option.Params} items
 */
public class ListAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to build the empty fallback View in getView.
     */
    private Context context;
    /**
     * Adapter data list
     */
    private List<Option.Params> listData;
    /**
     * Technical data (string identificator) for the current layout
     */
    private String currentLayoutId;
    /**
     * Default resources for the ListAdapter object
     */
    private Resources resources;

    /**
     * Constructor
     *
     * @param context
     * @param _currentLayoutId
     * @param _listData
     */
    public ListAdapter(Context context, String _currentLayoutId, List<Option.Params> _listData) {
        this.context = context;
        listData = _listData;
        currentLayoutId = _currentLayoutId;

        // Get default resources from the class ApkResourceWrapper
        resources = ApkResourcesWrapper.getInstance(context).getResource(ApkResourcesWrapper.ResourcesType.LAYOUT);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list never asks getView or getItem for a
        // position.
        if (listData!=null)
            return listData.size();
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // With a list present, an index outside its range throws from List.get and is not caught
        // here.
        if (listData!=null)
            return listData.get(i);

        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the row id, so ids change when items are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; only a missing one is inflated from the layout named
        // by currentLayoutId.
        if (view == null) {
            view = Utils.getCurrentView(resources, currentLayoutId, Constants.layoutsPackage, context);
        }

        if (view != null) {
            Option.Params op = getParam(i);

            initControls(view, currentLayoutId, op);
            return view;
        }
        // getView must return a non-null View, so an empty one stands in when no row could be
        // inflated.
        return new View(context);
    }

    /**
     * Get param from adapter
     *
     * @param i
     * @return
     */
    public Option.Params getParam(int i) {
        // The cast holds because listData only holds Option.Params; it yields null when there is
        // no list.
        return (Option.Params) getItem(i);
    }

    /**
     * Method receives current view (input parameter)
     *
     * @param view
     * @param layoutId
     * @param params
     */
    private void initControls(View view, String layoutId, Option.Params params) {
        // Without a layout name there are no element ids to look up, so the row keeps whatever
        // text it had.
        if (layoutId == null)
            return;

        // The layout XML is opened again for every row that is bound, not cached between calls.
        int layoutIdentifier = resources.getIdentifier(layoutId, "layout", Constants.layoutsPackage);

        XmlResourceParser parser = resources.getXml(layoutIdentifier);
        // -1 matches no parser event, so the first pass through the loop only advances to the
        // first event.
        int eventType = -1;
        try {


        // Walks every element of the layout, reacting only to start tags.
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
                String elementName = parser.getName();

                boolean parcelableType = false;
                if (elementName != null) {
                    parcelableType = elementName.equals(Constants.textView) || elementName.equals(Constants.imageView);
                }
                if (parcelableType) {

                    String idItemString = parser.getAttributeValue(Constants.DEFAULT_NAMESPACE, "id");
                    if (idItemString != null) {
                        // In a compiled layout the id attribute reads as '@' plus the decimal
                        // resource id, e.g. "@123" becomes 123 after this replace and parseInt.
                        idItemString = idItemString.replace("@", "");
                        int id = Integer.parseInt(idItemString);
                        if (id > 0) {
                            View viewItem = view.findViewById(id);
                            // Every DynamicTextView in the row gets the same item value; image
                            // views and other view types are found but left unchanged.
                            if(viewItem instanceof DynamicTextView){
                                ((DynamicTextView) viewItem).setText(params.getValue());
                            }
                        }
                    }
                }
            }
            try {
                eventType = parser.next();
            } catch (XmlPullParserException | IOException e) {
                // The exception is only printed, and eventType keeps its previous value for the
                // next loop test.
                e.printStackTrace();
            }
        }
        } finally {
            // The finally block closes the parser even when parsing or setText throws.
            parser.close();
        }
    }
}
