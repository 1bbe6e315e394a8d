/*
 * Builds the message a terminal sends at initialization. createInitMessage first installs a
 * downloaded package when the downloader reports success. It then fills a new instance with a
 * configuration hash, date and time, model, serial, version, stored flows, an optional endpoint,
 * device and network details, stop-list versions, battery state, protocol, key check strings and
 * paper state. Device details come from two TerminalInfo subclasses; each writes into a shared
 * TInfo only when its isActive check passes, and a location step follows. copy() and the copy
 * constructor duplicate a message by assigning field references.
 */
package com.sdk.common.messages.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.LocationInfo;
import com.sdk.common.SoftwareDownloader;
import com.sdk.common.messages.aria.commands.UpdateSWCommand;
import com.sdk.common.messages.aria.details.UpdateStopListsCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.aria.entities.InitExecFlow;
import com.sdk.common.messages.aria.entities.StopList;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.DateTime;
import com.sdk.common.utils.ErrorForm;
import com.sdk.common.utils.FileChecker;
import com.sdk.common.utils.database.preferences.endpoint.EndpointDatabase;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;
import com.sdk.common.utils.database.room.stoplist.StopListDatabaseObject;
import com.sdk.common.utils.database.room.stoplist.StopListsDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each field carries Expose and SerializedName, so Gson writes it under the upper-case key shown;
 * the nested BatteryInfo, TInfo and Endpoint objects become nested JSON objects under BATTERY,
 * T_INFO and ENDPOINT.
 */
public class InitMessage extends Message {

    @Expose
    @SerializedName("TID")
    private String TID;
    @Expose
    @SerializedName("CONF_HASH")
    private String confHash;
    @Expose
    @SerializedName("KCV_KLK")
    private String kcvKLK;
    @Expose
    @SerializedName("KCV_MMAC")
    private String kcvMMAC;
    @Expose
    @SerializedName("KCV_MPIN")
    private String kcvMPIN;
    @Expose
    @SerializedName("KCV_SMAC")
    private String kcvSMAC;
    @Expose
    @SerializedName("MODEL_T")
    private String terminalModel;
    @Expose
    @SerializedName("PAPER_STATE")
    private String paperState;
    @Expose
    @SerializedName("VERSION_T")
    private String softwareVersion;
    @Expose
    @SerializedName("TIME")
    private String time;
    @Expose
    @SerializedName("DATE")
    private String date;

    @Expose
    @SerializedName("PROTOCOL")
    private String protocol;

    @Expose
    @SerializedName("FLOWS")
    private List<InitExecFlow> flows;

    @Expose
    @SerializedName("T_INFO")
    private TInfo tInfo;

    @Expose
    @SerializedName("ENDPOINT")
    private Endpoint endpoint;

    @Expose
    @SerializedName("STOPLISTS")
    private UpdateStopListsCommandDetails stopListsDetails;

    @Expose
    @SerializedName("BATTERY")
    private BatteryInfo batteryInfo;

    /**
     * Steps run in a fixed order: the software update is tried before any field is read, the
     * collectors run next, and the native CreateInitMessage call comes last, just before the
     * filled message is returned.
     */
    public static InitMessage createInitMessage(Context context) {

        // update software
        if (SoftwareDownloader.getInstance().getStatus() == UpdateSWCommand.UpdateSWError.SUCCESS) {
            // Only a file named aria.apk under conffiles is installed. A null file or null context
            // skips the update, and the message is still built.
            File file = FilesUtils.getFile(context, "conffiles", "aria.apk");
            if (file != null) {
                if (context != null) {
                    AbstractTerminal.getInstance().updateSoftware(context, file);
                }
            }
        }

        InitMessage msg = new InitMessage();


        // One timestamp feeds both DATE and TIME so the pair stays consistent; a read just before
        // midnight cannot pair the old date with the next day's time.
        long timeStamp = System.currentTimeMillis();
        msg.setConfHash(calculateConfHash(context));
        msg.setDate(DateTime.getDate(timeStamp));
        msg.setTime(DateTime.getTime(timeStamp));
        msg.setTerminalModel(AbstractTerminal.getInstance().getModel());
        msg.setTerminalSN(AbstractTerminal.getInstance().getSN());
        msg.setSoftwareVersion(CommonConfig.getVersion());
        msg.setFlows(ExecFlowDatabase.getInstance().getInitExecFlows());
        msg.setEndpoint(collectionEndpoint(context));
        msg.setTInfo(createTInfo(context));
        msg.setStopListsDetails(getStopListDetails(context));
        msg.setBatteryInfo(getBatteryPercentage(context));

        // Tap2Phone mode reports protocol 1.0, and every other mode reports 1.1.
        if (AbstractLogic.isTap2Phone()) {
            msg.setProtocol("1.0");
        } else {
            msg.setProtocol("1.1");
        }

        // The four getters run in order, so a throw leaves the later KCV fields null. For example,
        // a failure on the MMAC read leaves MMAC, MPIN and SMAC unset while KLK is already filled.
        try {
            msg.setKcvKLK(AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr());
            msg.setKcvMMAC(AbstractTerminal.getInstance().getCryptoDevice().getMMACKcvStr());
            msg.setKcvMPIN(AbstractTerminal.getInstance().getCryptoDevice().getMPINKcvStr());
            msg.setKcvSMAC(AbstractTerminal.getInstance().getCryptoDevice().getSMACKcvStr());
        } catch (CryptoDeviceException e) {
            // The failing call's error code goes into the message. An ErrorForm built with 5000 is
            // shown for every code except NOT_CALC_KCV_KLK, which is only recorded.
            msg.setErrorCode(e.getErrorCode().code());
            if (e.getErrorCode().getValue() != CryptoDeviceErrors.NOT_CALC_KCV_KLK.getValue()) {
                new ErrorForm(e, 5000).show();
            }
        }

        // Paper state is the inverse of isPaperMissing: missing paper gives "0", and paper present
        // gives "1".
        msg.setPaperState(AbstractTerminal.getInstance().getPrinter().isPaperMissing() ? "0" : "1");

        // Runs after every field is set and before the message is returned; it takes no arguments
        // and its result is not used.
        CreateInitMessage();
        return msg;
    }

    /**
     * Returns the charge level as a whole-number percent string and ON_CHARGE as "1" or "0".
     * Before M it returns null when no sticky battery intent is returned.
     */
    private static BatteryInfo getBatteryPercentage(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // From M, the capacity property already gives a percent, and isCharging gives the
            // charge flag directly.
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return new BatteryInfo(String.valueOf(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)), bm.isCharging() ? "1" : "0");

        } else {

            // Registering a null receiver returns the last sticky battery broadcast without
            // subscribing to later updates.
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            if(batteryStatus != null) {

                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Both charging and full count as on charge, so a plugged-in full battery still
                // reports "1".
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The level is scaled to a percent and truncated. Level 45 of scale 100 gives 0.45
                // and then "45"; level 2 of scale 3 gives 0.666… and then "66".
                double batteryPct = level / (double) scale;

                return new BatteryInfo(String.valueOf((int)(batteryPct * 100)), isCharging ? "1" : "0");
            }

        }

        return null;
    }

    /**
     * Returns null when the stop-list table is empty. Otherwise it builds one StopList per stored
     * row, holding that row's server last-update value and type. The supplier is taken from the
     * first row only, so every list is reported under that supplier.
     */
    private static UpdateStopListsCommandDetails getStopListDetails(Context context) {

        StopListsDAO slDAO = DatabaseService.getInstance().getService().stopListsDAO();
        List<StopListDatabaseObject> stopListsDB = slDAO.getAll();
        if (stopListsDB.isEmpty())
            return null;
        List<StopList> stopLists = new ArrayList<>();
        UpdateStopListsCommandDetails updateStopListsCommandDetails = new UpdateStopListsCommandDetails();

        for (int i = 0; i < stopListsDB.size(); i++){
            stopLists.add(new StopList(Long.valueOf(stopListsDB.get(i).getServerLastUpdate()),
                    stopListsDB.get(i).getType()));
        }

        updateStopListsCommandDetails.setSupplier(stopListsDB.get(0).getSupplier());
        updateStopListsCommandDetails.setLists(stopLists);

        return updateStopListsCommandDetails;
    }

    /**
     * Wi-Fi fields are written first, then telephony fields, then GPS coordinates. Each step
     * leaves its fields unset when its own check fails.
     */
    @SuppressLint({"HardwareIds", "NewApi"})
    private static TInfo createTInfo(Context context) {

        // get wifi and telephony info
        TInfo tInfo = new TInfo();

        new WiFiInfo(context).writeToInit(tInfo);
        new TelephoneInfo(context).writeToInit(tInfo);

        // gets gps position
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Coordinates are copied only when the GPS or network provider is enabled and the shared
        // LocationInfo exists. Either provider being enabled is enough, and the values are
        // stringified as returned.
        if (isGPSEnabled || isNetworkEnabled) {

            LocationInfo info = AbstractLogic.getInstance().getLocationInfo();
            if (info != null) {
                tInfo.setGpsLat(String.valueOf(info.getLastLatitude()));
                tInfo.setGpsLon(String.valueOf(info.getLastLongitude()));
            }
        }

        return tInfo;
    }

    /**
     * Base for the device-info sources. It holds the caller's context and a ConnectivityManager,
     * and both subclasses use isActive as the guard that writeToInit checks before writing
     * anything into TInfo.
     */
    private static abstract class TerminalInfo {
        private Context context;
        private ConnectivityManager connectivityManager;

        TerminalInfo(Context context) {
            this.context = context;
            // The ConnectivityManager is fetched once here and shared through
            // getConnectivityManager, so subclasses do not look it up again.
            connectivityManager = (ConnectivityManager) this.getService(Context.CONNECTIVITY_SERVICE);
        }

        public abstract boolean isActive();
        public abstract void writeToInit(TInfo info);

        protected ConnectivityManager getConnectivityManager() {
            return connectivityManager;
        }

        protected Context getContext() {
            return context;
        }

        /**
         * Looks the service up through the application context rather than the context passed in.
         * It is final, so subclasses cannot change how services are obtained.
         */
        protected final Object getService(String service) {
            return context.getApplicationContext().getSystemService(service);
        }
    }

    private static class WiFiInfo extends TerminalInfo {

        /**
         * Subclass field initializers run after the base constructor body, so context is already
         * assigned when this calls getService.
         */
        private WifiManager wifiManager = (WifiManager)getService(Context.WIFI_SERVICE);

        WiFiInfo(Context context) {
            super(context);
        }

        /**
         * True only when Wi-Fi is switched on and the connection check finds Wi-Fi. From M the
         * active network must have the Wi-Fi transport; on Lollipop the Wi-Fi NetworkInfo must be
         * connected. Below Lollipop isConnected stays false, so the result is always false.
         */
        @SuppressLint("NewApi")
        @Override
        public boolean isActive() {
            boolean isConnected = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getConnectivityManager().getActiveNetwork() != null)
                    isConnected = getConnectivityManager().getNetworkCapabilities((getConnectivityManager().getActiveNetwork())).hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isConnected = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
            }

            return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && isConnected;
        }

        @SuppressLint("NewApi")
        @Override
        public void writeToInit(TInfo info) {
            if (!isActive()) {
                return;
            }

            info.setWifiSsid(wifiManager.getConnectionInfo().getSSID());
            // The DHCP flag defaults to "0" and becomes "1" when the DHCP info carries a non-zero
            // first or second DNS address.
            info.setWifiDhcp("0");

            if ((wifiManager.getDhcpInfo().dns1 != 0) || (wifiManager.getDhcpInfo().dns2 != 0)) {
                info.setWifiDhcp("1");
            }

            info.setWifiIp(Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()));
            info.setWifiMask(Formatter.formatIpAddress(wifiManager.getDhcpInfo().netmask));
            info.setWifiGw(Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway));
        }
    }

    private static class TelephoneInfo extends TerminalInfo {

        /**
         * Both managers come from getService in field initializers, which run after the base
         * constructor has set the context.
         */
        TelephonyManager telephonyManager = (TelephonyManager)getService(Context.TELEPHONY_SERVICE);
        SubscriptionManager subscriptionManager = (SubscriptionManager)getService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        /**
         * Marked for API 22 and up, where the subscription service read by this class exists.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
        TelephoneInfo(Context context) {
            super(context);
        }

        @Override
        public boolean isActive() {
            // Without READ_PHONE_STATE granted, writeToInit returns at once and every telephony
            // field stays null.
            return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }

        @SuppressWarnings({"deprecation", "HardwareIds"})
        @SuppressLint({"NewApi", "LocalSuppress", "MissingPermission", "HardwareIds"})
        @Override
        public void writeToInit(TInfo info) {

            if (!isActive()) {
                return;
            }

            // Dual SIM here means the device supports more than one active subscription, not that
            // two SIMs are inserted. This flag decides whether the second IMEI slot is read.
            @SuppressLint("MissingPermission")
            final boolean isDualSim = subscriptionManager.getActiveSubscriptionInfoCountMax() > 1;
            // Stays null below Lollipop, because no branch below runs, so that case also reaches
            // the ICCID fallback.
            String iccId = null;
            // From Q, the identifiers are written as empty strings instead of being read. iccId is
            // set empty so the subscription fallback supplies the ICCID.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                iccId = "";
                info.setImsi("");
                info.setImei1("");
                if (isDualSim) {
                    info.setImei2("");
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // O through P read the IMEI per slot with getImei: slot 0 always, and slot 1 only
                // on dual-SIM devices.
                iccId = telephonyManager.getSimSerialNumber();
                info.setImsi(telephonyManager.getSubscriberId());
                info.setImei1(telephonyManager.getImei(0));
                if (isDualSim) {
                    info.setImei2(telephonyManager.getImei(1));
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lollipop through N use getDeviceId per slot for the same two values.
                iccId = telephonyManager.getSimSerialNumber();
                info.setImsi(telephonyManager.getSubscriberId());
                info.setImei1(telephonyManager.getDeviceId(0));
                if (isDualSim) {
                    info.setImei2(telephonyManager.getDeviceId(1));
                }
            }

            // fall back to the first active subscription when no ICCID was read
            if (iccId == null || iccId.isEmpty()){
                List<SubscriptionInfo> sil = subscriptionManager.getActiveSubscriptionInfoList();

                if ((sil != null) && (sil.size() > 0)) {
                    SubscriptionInfo sim0 = sil.get(0);
                    // A null first entry keeps the current iccId, so the result can still be empty
                    // or null.
                    iccId = sim0 != null ? sim0.getIccId() : iccId;
                }
            }
            // Set on every path that passes the permission check, even when the value is empty or
            // null.
            info.setIccid(iccId);
        }
    }

    /**
     * Returns a new instance made by the copy constructor, so the result shares its list and
     * nested objects with this one.
     */
    @Override
    public Message copy() {
        return new InitMessage(this);
    }

    /**
     * Returns the FileChecker hash as a hex string, or an empty string when calcHash gives null,
     * so createInitMessage never sets a null CONF_HASH.
     */
    private static String calculateConfHash(Context context) {
        FileChecker fileChecker = new FileChecker();
        byte[] hash = fileChecker.calcHash(context,false);

        if (hash != null) {
            return ByteUtils.bytesToHexString(hash);
        } else
            return "";
    }

    /**
     * Builds an endpoint from the stored flow id, step id and variables only when the stored
     * need-send flag is set. Otherwise it returns null and ENDPOINT stays unset.
     */
    private static Endpoint collectionEndpoint(Context context) {
        EndpointDatabase databasePreferences = EndpointDatabase.getInstance();
        if (databasePreferences.getNeedSendEndpoint(context)) {
            Endpoint endpoint = new Endpoint();
            endpoint.setFlowId(databasePreferences.getFlowId(context));
            endpoint.setStepId(databasePreferences.getStepId(context));
            endpoint.setVariables(databasePreferences.getVariables(context));
            return endpoint;
        }
        return null;
    }

    /**
     * Copies the base part first. A null source then returns at once and leaves these fields null.
     * Lists and nested objects are assigned by reference, so a change to flows or tInfo through
     * one message shows in its copy.
     */
    public InitMessage(InitMessage initMessage) {
        super(initMessage);
        if (initMessage == null) return;
        this.confHash = initMessage.confHash;
        this.kcvKLK = initMessage.kcvKLK;
        this.kcvMMAC = initMessage.kcvMMAC;
        this.kcvMPIN = initMessage.kcvMPIN;
        this.kcvSMAC = initMessage.kcvSMAC;
        this.terminalModel = initMessage.terminalModel;
        this.paperState = initMessage.paperState;
        this.softwareVersion = initMessage.softwareVersion;
        this.time = initMessage.time;
        this.date = initMessage.date;
        this.TID = initMessage.TID;
        this.flows = initMessage.flows;
        this.protocol = initMessage.protocol;
        this.tInfo = initMessage.tInfo;
        this.endpoint = initMessage.endpoint;
        this.stopListsDetails = initMessage.stopListsDetails;
        this.batteryInfo = initMessage.batteryInfo;
    }

    public String getTID() {
        return this.TID;
    }

    public String getConfHash() {
        return this.confHash;
    }

    public String getKcvKLK() {
        return this.kcvKLK;
    }

    public String getKcvMMAC() {
        return this.kcvMMAC;
    }

    public String getKcvMPIN() {
        return this.kcvMPIN;
    }

    public String getKcvSMAC() {
        return this.kcvSMAC;
    }

    public String getTerminalModel() {
        return this.terminalModel;
    }

    public String getPaperState() {
        return this.paperState;
    }

    public String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public String getTime() {
        return this.time;
    }

    public String getDate() {
        return this.date;
    }

    public String getProtocol() { return this.protocol; }

    public List<InitExecFlow> getFlows() {
        return this.flows;
    }

    public InitMessage.TInfo getTInfo() {
        return this.tInfo;
    }

    public InitMessage.Endpoint getEndpoint() {
        return this.endpoint;
    }

    public UpdateStopListsCommandDetails getStopListsDetails() {
        return this.stopListsDetails;
    }

    public BatteryInfo getBatteryInfo() { return this.batteryInfo; }

    /**
     * TID is filled only through this setter or the copy constructor; createInitMessage does not
     * set it.
     */
    public void setTID(final String TID) {
        this.TID = TID;
    }

    public void setConfHash(final String confHash) {
        this.confHash = confHash;
    }

    public void setKcvKLK(final String kcvKLK) {
        this.kcvKLK = kcvKLK;
    }

    public void setKcvMMAC(final String kcvMMAC) {
        this.kcvMMAC = kcvMMAC;
    }

    public void setKcvMPIN(final String kcvMPIN) {
        this.kcvMPIN = kcvMPIN;
    }

    public void setKcvSMAC(final String kcvSMAC) {
        this.kcvSMAC = kcvSMAC;
    }

    public void setTerminalModel(final String terminalModel) {
        this.terminalModel = terminalModel;
    }

    public void setPaperState(final String paperState) {
        this.paperState = paperState;
    }

    public void setSoftwareVersion(final String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setTime(final String time) {
        this.time = time;
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public void setProtocol(final String protocol) {this.protocol = protocol;}

    public void setFlows(final List<InitExecFlow> flows) {
        this.flows = flows;
    }

    public void setTInfo(final InitMessage.TInfo tInfo) {
        this.tInfo = tInfo;
    }

    public void setEndpoint(final InitMessage.Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setStopListsDetails(final UpdateStopListsCommandDetails stopListsDetails) {
        this.stopListsDetails = stopListsDetails;
    }

    /**
     * BatteryInfo, TInfo and Endpoint do not override toString, so they appear in the default
     * class-and-hash form.
     */
    @Override
    public String toString() {
        return "InitMessage(TID=" + this.getTID() + ", confHash=" + this.getConfHash() + ", kcvKLK=" + this.getKcvKLK() + ", kcvMMAC=" + this.getKcvMMAC() + ", kcvMPIN=" + this.getKcvMPIN() + ", kcvSMAC=" + this.getKcvSMAC() + ", terminalModel=" + this.getTerminalModel() + ", paperState=" + this.getPaperState() + ", softwareVersion=" + this.getSoftwareVersion() + ", time=" + this.getTime() + ", date=" + this.getDate() + ", protocol=" + this.getProtocol() + ", flows=" + this.getFlows() + ", tInfo=" + this.getTInfo() + ", endpoint=" + this.getEndpoint() + ", stopListsDetails=" + this.getStopListsDetails() +
                ", batteryInfo=" + this.getBatteryInfo() + ")";
    }

    /**
     * Used by createInitMessage, and every field starts null.
     */
    public InitMessage() {
    }

    /**
     * Declared native, so its body comes from a loaded native library; calling it before that
     * library is loaded throws UnsatisfiedLinkError.
     */
    private static native void CreateInitMessage();

    public void setBatteryInfo(final BatteryInfo batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    /**
     * LEVEL holds a whole percent as text. ON_CHARGE holds "1" when charging or full and "0"
     * otherwise, as filled by getBatteryPercentage.
     */
    static class BatteryInfo {

        @Expose
        @SerializedName("LEVEL")
        String level;

        @Expose
        @SerializedName("ON_CHARGE")
        String onCharge;

        public String getLevel() {
            return level;
        }

        public String getOnCharge() {
            return onCharge;
        }

        public BatteryInfo(final String level, final String onCharge) {
            this.level = level;
            this.onCharge = onCharge;
        }
    }

    /**
     * Device details sent under T_INFO. All values are strings, and each stays null unless its
     * source writes it; for example, the Wi-Fi fields stay null when Wi-Fi is not connected.
     */
    private static class TInfo {
        @Expose
        @SerializedName("IMEI1")
        String imei1;

        @Expose
        @SerializedName("IMEI2")
        String imei2;

        @Expose
        @SerializedName("IMSI")
        String imsi;

        @Expose
        @SerializedName("ICCID")
        String iccid;

        @Expose
        @SerializedName("GPRS_APN")
        String gprsApn;

        @Expose
        @SerializedName("WIFI_SSID")
        String wifiSsid;

        @Expose
        @SerializedName("WIFI_DHCP")
        String wifiDhcp;

        @Expose
        @SerializedName("WIFI_IP")
        String wifiIp;

        @Expose
        @SerializedName("WIFI_MASK")
        String wifiMask;

        @Expose
        @SerializedName("WIFI_GW")
        String wifiGw;

        @Expose
        @SerializedName("GPS_LAT")
        String gpsLat;

        @Expose
        @SerializedName("GPS_LON")
        String gpsLon;

        public void setImei1(final String imei1) {
            this.imei1 = imei1;
        }

        public void setImei2(final String imei2) {
            this.imei2 = imei2;
        }

        public void setImsi(final String imsi) {
            this.imsi = imsi;
        }

        public void setIccid(final String iccid) {
            this.iccid = iccid;
        }

        public void setGprsApn(final String gprsApn) {
            this.gprsApn = gprsApn;
        }

        public void setWifiSsid(final String wifiSsid) {
            this.wifiSsid = wifiSsid;
        }

        public void setWifiDhcp(final String wifiDhcp) {
            this.wifiDhcp = wifiDhcp;
        }

        public void setWifiIp(final String wifiIp) {
            this.wifiIp = wifiIp;
        }

        public void setWifiMask(final String wifiMask) {
            this.wifiMask = wifiMask;
        }

        public void setWifiGw(final String wifiGw) {
            this.wifiGw = wifiGw;
        }

        public void setGpsLat(final String gpsLat) {
            this.gpsLat = gpsLat;
        }

        public void setGpsLon(final String gpsLon) {
            this.gpsLon = gpsLon;
        }

        public String getImei1() {
            return this.imei1;
        }

        public String getImei2() {
            return this.imei2;
        }

        public String getImsi() {
            return this.imsi;
        }

        public String getIccid() {
            return this.iccid;
        }

        public String getGprsApn() {
            return this.gprsApn;
        }

        public String getWifiSsid() {
            return this.wifiSsid;
        }

        public String getWifiDhcp() {
            return this.wifiDhcp;
        }

        public String getWifiIp() {
            return this.wifiIp;
        }

        public String getWifiMask() {
            return this.wifiMask;
        }

        public String getWifiGw() {
            return this.wifiGw;
        }

        public String getGpsLat() {
            return this.gpsLat;
        }

        public String getGpsLon() {
            return this.gpsLon;
        }
    }

    /**
     * Stored flow position sent under ENDPOINT, holding the flow id, step id and SetVar variables
     * read from EndpointDatabase.
     */
    private static class Endpoint {

        @Expose
        @SerializedName("FLOW_ID")
        private String flowId;

        @Expose
        @SerializedName("STEP_ID")
        private String stepId;

        @Expose
        @SerializedName("VARIABLES")
        private List<CommandAction.SetVar> variables;

        public Endpoint() {
        }

        public Endpoint(String flowId, String stepId, List<CommandAction.SetVar> variables) {
            this.flowId = flowId;
            this.stepId = stepId;
            this.variables = variables;
        }

        /**
         * Shares the variables list with the source rather than duplicating it.
         */
        public Endpoint(InitMessage.Endpoint endpoint) {
            this.flowId = endpoint.flowId;
            this.stepId = endpoint.stepId;
            this.variables = endpoint.variables;
        }

        public void setFlowId(final String flowId) {
            this.flowId = flowId;
        }

        public void setStepId(final String stepId) {
            this.stepId = stepId;
        }

        public void setVariables(final List<CommandAction.SetVar> variables) {
            this.variables = variables;
        }

        public String getFlowId() {
            return this.flowId;
        }

        public String getStepId() {
            return this.stepId;
        }

        public List<CommandAction.SetVar> getVariables() {
            return this.variables;
        }

    }
}
