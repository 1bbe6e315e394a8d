/*
 * OkHttp interceptor that appends a text record of each exchange to a per-day log file in a
 * PAYMENT.POS folder on external storage. intercept copies the request body, passes the request
 * down the chain and copies the response body for non-GET calls. It writes the whole record in a
 * finally block, so a failed call is logged with its stack trace before the exception propagates.
 * createWriter opens the file for appending on every call.
 */
package com.sdk.common.services;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public final class CustomLoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        // May be null when the file cannot be opened. The write in the finally block then throws,
        // the catch swallows it and the record is lost.
        BufferedWriter bw = createWriter();
        StringBuilder logBuilder = new StringBuilder();

        Response response;
        try {
            //****************** REQUEST ******************
            Request request = chain.request();

            // writeTo copies the body into a separate Buffer, so the request still carries its
            // body when proceed sends it.
            Buffer requestBuffer = new Buffer();

            if (request.body() != null) {
                request.body().writeTo(requestBuffer);
            }

            logBuilder.append("=== SERVER EXCHANGE START ==============================\n");
            logBuilder.append(String.format("%1$s REQUEST: ----> START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            logBuilder.append(String.format("                    Address: %1$s \n", request.url().toString()));
            logBuilder.append(String.format("                    Method: %1$s \n", request.method()));
            logBuilder.append(String.format("                    %1$s \n", requestBuffer.clone().readUtf8()));
            logBuilder.append("                    REQUEST: ----> END\n");
            logBuilder.append("-------------------------------------------------------\n");

            //****************** RESPONSE ******************
            try{
                // On failure, the stack trace is added to the record and the same exception is
                // rethrown; the finally block still writes the request part.
                response = chain.proceed(request);
            }
            catch(Exception ex){
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                logBuilder.append(sw.toString());
                throw ex;
            }

            ResponseBody responseBody;
            // Response bodies are logged only for non-GET methods; GET responses get an empty body
            // line. The variable requestBuffer is reused here to hold the response text.
            if (!request.method().equals("GET")) {
                responseBody = response.body();
                BufferedSource source = responseBody.source();
                // Requesting Long.MAX_VALUE bytes makes the source buffer the entire body. Cloning
                // that buffer reads a copy, so the body is still unread for the caller.
                source.request(Long.MAX_VALUE);
                Buffer source1 = source.buffer();
                requestBuffer = source1.clone();
            }
            else{
                requestBuffer = new Buffer();
            }

            logBuilder.append(String.format("%1$s RESPONSE: <---- START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            logBuilder.append(String.format("                    Address: %1$s \n", request.url().toString()));
            logBuilder.append(String.format("                    %1$s \n", requestBuffer.readUtf8()));
            logBuilder.append(String.format("                    Http code: %1$d\n", response.code()));
            logBuilder.append("                    RESPONSE: <---- END\n");
            logBuilder.append("=== SERVER EXCHANGE END ================================\n");

        } finally {

            // Write, flush and close errors are ignored, so logging never changes the response or
            // exception returned.
            try {
                bw.write(logBuilder.toString());
                bw.flush();
                bw.close();
            } catch (Exception ignored) {

            }

        }

        return response;

    }

    private BufferedWriter createWriter() {
        try {
            DateFormat df = new SimpleDateFormat("MM.dd.yyyy");

            // The folder and file are created if absent. Failures of mkdirs and createNewFile are
            // ignored, and the FileWriter attempt decides the outcome.
            File folder = new File(Environment.getExternalStorageDirectory(), "PAYMENT.POS");

            if (!folder.exists()) {

                folder.mkdirs();

            }

            // The name is the current date in MM.dd.yyyy form plus .log, giving one file per day;
            // the FileWriter flag true makes each record append.
            File logFile = new File(folder, df.format(new Date()) + ".log");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();

                    logFile.setWritable(true);
                } catch (Exception ignored) {

                }
            }

            try {
                return new BufferedWriter(new FileWriter(logFile, true));
            } catch (Exception e) {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
