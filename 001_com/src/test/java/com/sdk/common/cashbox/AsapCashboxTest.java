package com.sdk.common.cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsPreferences;
import com.sdk.common.CommonConfig;
import com.sdk.common.cashbox.transport.AbstractTransport;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.cardterminal.CashboxService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * An ASAP request that the service's transport hands on reaches the ECR logic through ASAPCashbox.
 */
@RunWith(RobolectricTestRunner.class)
public class AsapCashboxTest {

    @After
    public void tearDown() {
        EcrTestLogic.clear();
    }

    @Test
    public void asapSaleRunsThroughTheEcrLogic() {
        EcrTestLogic logic = new EcrTestLogic();
        CommonConfig.setClassActivity(Activity.class);
        CashboxSettings.ECRSettings ecr = new CashboxSettings.ECRSettings();
        ecr.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.ASAP);
        ecr.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.ETHERNET);
        CashboxSettings.EthernetSettings ethernet = new CashboxSettings.EthernetSettings();
        ethernet.setTcpIpPort("0");
        CashboxSettings settings = new CashboxSettings();
        settings.setEcrSettings(ecr);
        settings.setEthernetSettings(ethernet);
        CashboxSettingsPreferences.saveCashboxSettings(settings, RuntimeEnvironment.getApplication());
        ServiceController<CashboxService> service = Robolectric.buildService(CashboxService.class).create();

        AbstractTransport transport = service.get().getTransportController().getTransport();
        SaleResponse response = (SaleResponse) transport.getCashboxHandler().requestHandler(new SaleRequest(1250, 980, "token"));

        assertEquals(1250L, (long) logic.command.getAmount());
        assertEquals(980, (int) logic.command.getCurrency());
        assertEquals("token", logic.command.getToken());
        assertTrue(response.isSuccess());
        assertEquals(1250L, response.getAmount());
        assertEquals("42", response.getUniqTrxNumber());
        service.destroy();
    }
}
