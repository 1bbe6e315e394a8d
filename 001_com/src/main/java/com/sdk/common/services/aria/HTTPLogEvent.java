/*
 * Builds HTTP log entries for the curl-based requests: req formats the outgoing address and body,
 * and rsp formats the returned body with its HTTP and curl codes. Each entry is stamped with the
 * local time. A stored preference decides whether any text is built. When logging is off, both
 * return an event with empty text whose enable() is false.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.logger.ILogEvent;
import com.sdk.common.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HTTPLogEvent implements ILogEvent {

    /**
     * Twenty spaces, used to indent the lines that follow the timestamped header line.
     */
    static final String SP20 = "                    ";
    String msg;
    boolean enable;

    /**
     * The address is the host and method joined with one slash, so a method that already starts
     * with a slash gives a double slash. data goes in as a format argument, so a '%' inside it is
     * printed as it is.
     */
    public static ILogEvent req(String host, String method, String data, Context context) {
        return isNeedLogs(context) ? new HTTPLogEvent(
                FMT(SP20+"\n")
                        + FMT("=== bgn ===============================================\n")
                        // REQUEST
                        + FMT("%1$s REQUEST: ----> START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()))
                        + FMT(SP20+"Address: %1$s \n", host + '/' + method)
                        + FMT(SP20+"%1$s \n", data)
                        + FMT(SP20+"REQUEST: ----> END\n")
                        + FMT("-------------------------------------------------------\n")
                ,true) : new HTTPLogEvent("", false);
    }

    /**
     * result must not be null while logging is on, because its fields are read directly.
     */
    public static ILogEvent rsp(String host, String method, RemoteResult result, Context context) {
        return isNeedLogs(context) ? new HTTPLogEvent(
                FMT("%1$s RESPONSE: <---- START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()))
                        + FMT(SP20+"Address: %1$s \n", host + '/' + method)
                        + FMT(SP20+"%1$s \n", result.responseBody)
                        + FMT(SP20+"http code: %1$d; curl code: %2$d;\n", result.httpCode, result.errorCurlCode)
                        + FMT(SP20+"RESPONSE: <---- END\n")
                        + FMT("=== end ===============================================\n")
                ,true) : new HTTPLogEvent("", false);
    }

    private HTTPLogEvent(String msg, boolean enable) {
        this.msg = msg;
        this.enable = enable;
    }

    @Override
    public String tag() {
        return "HTTP";
    }

    @Override
    public String msg() {
        return msg;
    }

    @Override
    public boolean enable() {
        return enable;
    }

    /**
     * Plain String.format with the default locale; even calls that pass only a literal still treat
     * any '%' in the format as a specifier.
     */
    public static String FMT(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * Logging is on by default: a missing or empty preference gives true. Otherwise only "true",
     * in any letter case, enables it, so "yes" or "1" turn logging off.
     */
    private static boolean isNeedLogs(Context context) {
        String needLogsData = AbstractTerminal.getInstance().getPreferences().getData(context, AppConstants.SETTING_LOG_ENABLE);
        if (needLogsData != null && !needLogsData.isEmpty()) {
            return Boolean.parseBoolean(needLogsData);
        }
        return true;
    }
}
