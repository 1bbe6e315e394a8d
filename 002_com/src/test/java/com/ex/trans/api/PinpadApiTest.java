package com.ex.trans.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PinpadApiTest {

    @Test
    public void checkStateTellsAnsweringSilentAndDamagedPadsApart() {
        byte[] stale = frame(23, new byte[] {0, 'S', 'N'});
        byte[] answer = frame(255, new byte[] {0});
        assertEquals(0, checkStateWith(concat(stale, answer)));
        assertEquals(1, checkStateWith(new byte[0]));
        byte[] damaged = answer.clone();
        damaged[damaged.length - 1] ^= 0x01;
        assertEquals(2, checkStateWith(damaged));
    }

    @Test
    public void dukptIncreaseKsnSendsTheWholeFrame() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        padWith(frame(102, new byte[] {0}), sent);
        assertEquals(0, PinpadApi.PPDukptIncreaseKsn_Api(1));
        assertArrayEquals(frame(102, new byte[] {1}), sent.toByteArray());
    }

    private static int checkStateWith(byte[] padOutput) {
        padWith(padOutput, new ByteArrayOutputStream());
        return PinpadApi.PPCheckState_Api(150);
    }

    private static void padWith(byte[] padOutput, ByteArrayOutputStream sent) {
        ExComm.setRs232Oper(new ExComm.IRs232Oper() {
            private int pos;

            @Override
            public int portSends(byte[] sendbuf, int sendlen) {
                sent.write(sendbuf, 0, sendlen);
                return 0;
            }

            @Override
            public int portRecvs(byte[] recvbuf, int recvlen) {
                int n = Math.min(recvlen, padOutput.length - pos);
                if (n == 0) {
                    // a read that waits for data lets the (paused) clock run
                    SystemClock.sleep(50);
                }
                System.arraycopy(padOutput, pos, recvbuf, 0, n);
                pos += n;
                return n;
            }

            @Override
            public int portSetBaud(int iBaud, int iData, int iParity, int iStop) {
                return 0;
            }
        });
    }

    private static byte[] frame(int cmd, byte[] data) {
        byte[] buf = Arrays.copyOf(data, data.length + 7);
        return Arrays.copyOf(buf, ExComm.MakeRs232SendPack(cmd, buf, data.length));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
