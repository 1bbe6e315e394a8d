/*
 * Embeds a ZXing camera barcode view in the dynamic UI and reports decoded text through the Action
 * given by setAction. parse starts continuous decoding and resumes the camera. Each accepted
 * result pauses scanning and sends a FormResult built from this control's id, the text and "0".
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.controls.Action;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;

import java.util.List;

public class CustomQrScanner extends DecoratedBarcodeView implements DynamicUIControl, Actionable {

    private String id;
    protected Action action;

    public CustomQrScanner(Context context) {
        super(context);
    }

    public CustomQrScanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomQrScanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void parse(XmlResourceParser parser, Option options) {
        decodeContinuous(callback);
        resume();
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * Created along with the instance, so it exists before parse registers it. setAction must be
     * called before a code is decoded, because the callback calls action without a null check.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result == null || result.getText() == null) {
                return;
            }
            // Pausing first stops further decodes of the same code; scanning stays paused until
            // resume runs again, as it does on a new parse.
            pause();
            String data = result.getText();
            action.action(new FormResult(id, data, "0"));
        }

        // Candidate points are ignored; only complete results matter.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
}
