package com.torrovik.asap;

import android.content.Context;

import com.torrovik.asap.exception.TimeoutException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client-side test transport around a real one: records the state of every request it passes on
 * and, if asked, spoils the tail signature of the requests in one state.
 */
class TapTransport implements ASAPTransport {
    private static final Pattern STATE = Pattern.compile("state=\"(\\w+)\"");

    final List<String> states = new CopyOnWriteArrayList<>();
    private final ASAPTransport delegate;
    private final String spoilState;

    TapTransport(ASAPTransport delegate, String spoilState) {
        this.delegate = delegate;
        this.spoilState = spoilState;
    }

    int count(String state) {
        int n = 0;
        for (String s : states) {
            if (s.equals(state)) n++;
        }
        return n;
    }

    @Override
    public Type getType() {
        return delegate.getType();
    }

    @Override
    public byte[] exchange(Context context, byte[] data, long timeout) throws TimeoutException {
        String xml = new String(data, StandardCharsets.UTF_8);
        Matcher m = STATE.matcher(xml);
        String state = m.find() ? m.group(1) : "";
        states.add(state);
        if (state.equals(spoilState)) {
            int i = xml.indexOf("<TAIL sign=\"") + "<TAIL sign=\"".length();
            xml = xml.substring(0, i) + (xml.charAt(i) == '0' ? '1' : '0') + xml.substring(i + 1);
            data = xml.getBytes(StandardCharsets.UTF_8);
        }
        return delegate.exchange(context, data, timeout);
    }

    @Override
    public void send(Context context, byte[] data) {
        delegate.send(context, data);
    }

    @Override
    public byte[] receive(Context context, OnReceived received) {
        return delegate.receive(context, received);
    }

    @Override
    public void stop() {
        delegate.stop();
    }
}
