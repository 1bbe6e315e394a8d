/*
 * Fills a list from the option's parameter entries and turns a tap on a row into a form result.
 * parse builds a ListAdapter from the cell layout named in the layout XML and installs it. It then
 * registers a click listener that reports the tapped parameter through the Action given by
 * setAction, tagged with the id given by setId.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.ListView;

import com.sdk.common.CommonConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.adapter.ListAdapter;
import com.sdk.common.ui.controls.Action;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;

public class DynamicListView extends ListView implements DynamicUIControl, Actionable {

    private static final String CELL_LAYOUT_KEY = "list_cell_layout";
    protected String viewId;
    /**
     * Receives a FormResult on each row tap; while it is null, taps are ignored.
     */
    private Action action;

    private ListAdapter adapter;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context,
                           AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context,
                           AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {

        // Without options or parameters, no adapter and no click listener are installed, so the
        // list stays empty and taps do nothing.
        if(options==null || options.getParams()==null) return;
        String cellLayout = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, CELL_LAYOUT_KEY);
        adapter = new ListAdapter(getContext(), cellLayout, options.getParams());
        setAdapter(adapter);

        setOnItemClickListener((parent, view, position, id) -> {
            if (adapter == null) return;
            Option.Params param = adapter.getParam(position);
            // A result is sent only when the hosting context is exactly the activity class
            // configured in CommonConfig; because equals compares classes, a subclass of that
            // activity does not match.
            if (getContext().getClass().equals(CommonConfig.getClassActivity())) {
                if (action != null) {
                    // The third value is 8000 plus the row position, so tapping the third row
                    // (position 2) sends "8002".
                    action.action(new FormResult(viewId, param.getParamId(), String.valueOf(8000 + position)));
                }
            }
        });
    }
}
