package com.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sdk.common.cashbox.response.Response;
import com.sdk.pos.AriaPaymentActivity;
import com.sdk.pos.AriaPaymentSDK;
import com.sdk.pos.SDKConfig;
import com.sdk.pos.SDKException;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;

/**
 * A merchant app's activity: it initialises the SDK against the command server and the
 * certification authority given in its extras, and runs payment operations through AriaPaymentSDK,
 * parsing each result.
 */
public class MerchantActivity extends Activity {

    public static final String EXTRA_ARIA_PORT = "ariaPort";
    public static final String EXTRA_CA_PORT = "caPort";
    /** The app's ASAP client certificate chain and private key (PEM), issued to the merchant. */
    public static final String EXTRA_CLIENT_CHAIN = "clientChain";
    public static final String EXTRA_CLIENT_KEY = "clientKey";

    public final AriaPaymentSDK sdk = AriaPaymentSDK.getInstance();
    /** "init", "not init: ..." or the SDKException's code. */
    public volatile String initState;
    public volatile Response response;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKConfig config = new SDKConfig();
        config.setPackageName(getPackageName());
        config.setAriaAddress(new SDKConfig.Address("localhost", getIntent().getStringExtra(EXTRA_ARIA_PORT), Protocol.HTTPS, AddressType.DNS));
        String caPort = getIntent().getStringExtra(EXTRA_CA_PORT);
        if (caPort != null) {
            config.setCaAddress(new SDKConfig.Address("localhost", caPort, Protocol.HTTP, AddressType.DNS));
        }
        try {
            sdk.init(getApplicationContext(), config, new InitCallback() {
                @Override
                public void wasInit() {
                    initState = "init";
                }

                @Override
                public void wasNotInit(Throwable throwable) {
                    initState = "not init: " + throwable;
                }
            });
            // after init, which sets the ASAP client's transport up
            sdk.setClientCertificates(getIntent().getStringExtra(EXTRA_CLIENT_CHAIN));
            sdk.setClientPrivateKey(getIntent().getStringExtra(EXTRA_CLIENT_KEY));
        } catch (SDKException e) {
            initState = e.getErrorCode().name();
        }
    }

    public void pay(AriaPaymentActivity.Initable operation, int requestCode) {
        response = null;
        operation.start(this, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        response = sdk.parseResponse(data);
    }
}
