/*
 * Android activity that drives a device library and a TLS test from one screen. onCreate wires two
 * buttons, stores an X500Principal in a JSONObject and reads it back, then starts a background
 * thread. That thread initialises SystemApi, posts a message that mHandler shows as a toast on the
 * UI thread, installs serial-port callbacks in ExComm, switches LED 0 off and on, and finally
 * calls testSslConnect. icApdu separately parses a hex command APDU into the Command, Lc, DataIn
 * and Le fields of an ApduSend.
 */
package com.example.a90apiservicestest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.LcdExApi;
import com.ex.trans.api.SystemApi;
import com.ex.trans.api.jni.C;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;
import com.ex.utils.ByteUtils;
import com.ex.utils.CommonConvert;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	Context mContext;
	/**
	 * Static, so every instance shares it; the send button's wait loop polls it.
	 */
	static int inputflag = 0;
	/**
	 * Flipped on each send click after its value is copied into the bundle, so the first click
	 * stores false and the second stores true.
	 */
	boolean statuebar = false;
	
	/**
	 * Shows the intent's "state" extra as a toast; the duration 0 equals Toast.LENGTH_SHORT.
	 */
	private static BroadcastReceiver baseboardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String statue = intent.getStringExtra("state");
			Toast.makeText(context, statue, 0).show();
		}
	};
	
	
	/**
	 * Opens a TLS socket to port 443, checks the host name, writes one request, and prints at most
	 * 1024 bytes from a single read. The finally block closes the socket on every path, including
	 * a failed handshake or verification. The background thread in onCreate calls this because
	 * Android throws NetworkOnMainThreadException for socket I/O on the main thread.
	 */
	void testSslConnect() throws Exception {
		SSLContext context = SSLContext.getInstance("SSL");
		// Default trust managers: the server certificate is validated against the system trust store
		context.init(null, null, new SecureRandom());
		SSLSocketFactory factory = context.getSocketFactory();
		
		// The handshake runs when the session is requested for the host name check.
		SSLSocket s = (SSLSocket) factory.createSocket("pos-gateway.example", 443);
		try {
		// If the handshake fails, getSession returns an invalid session instead of throwing, so
		// the verifier rejects it and the exception below is thrown.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("pos-gateway.example", s.getSession())) {
			throw new SSLPeerUnverifiedException("Host name does not match the server certificate");
		}
		System.out.println("ok");
		OutputStream output = s.getOutputStream();
		InputStream input = s.getInputStream();
		// Raw request bytes, given as a hex string
		byte[] sendbuf = CommonConvert.hexStringToByte("474554202F43434249532F496E7465726E6574506F73536572766C65743F4343425F49425356657273696F6E3D5635265458434F44453D49503130303126786D6C7374723D3C524551554553545F534E3E303030303030303030303030303031383C2F524551554553545F534E3E3C504F535F504B473E414179444D44417845774E554D69654A5745492533643C2F504F535F504B473E3C504F535F4E4F3E313330333534333232373839353834323C2F504F535F4E4F3E3C54585F434F44453E4950313030313C2F54585F434F44453E3C4252414E43485F49443E3031303030303030303C2F4252414E43485F49443E264348414E4E454C5F49443D313220485454502F312E310D0A4163636570743A20746578742F68746D6C2C206170706C69636174696F6E2F7868746D6C2B786D6C2C202A2F2A0D0A4163636570742D4C616E67756167653A207A682D434E0D0A557365722D4167656E743A204D6F7A696C6C612F352E302028636F6D70617469626C653B204D53494520392E303B2057696E646F7773204E5420362E313B2054726964656E742F352E30290D0A4163636570742D456E636F64696E673A20677A69702C206465666C6174650D0A486F73743A20486F73743A203130362E33372E3139332E36363A3434330D0A436F6E6E656374696F6E3A204B6565702D416C6976650D0A0D0A");
		output.write(sendbuf);
		System.out.println("sent: alert");
		output.flush();
		byte[] buf = new byte[1024];
		
		// A single read may return only part of the reply. At end of stream it returns -1, and
		// Math.max turns that into a zero-length string.
		int len = input.read(buf);
		System.out.println("received:"+new String(buf, 0, Math.max(len, 0)));
		} finally {
			s.close();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Button send = (Button) this.findViewById(R.id.button1);
		Button recv = (Button) this.findViewById(R.id.button2);
		mContext = this.getApplicationContext();
		X500Principal aa;
		aa = new X500Principal("CN=Duke;OU=JavaSoft;O=Sun Microsystems;C=US");
		JSONObject json = new JSONObject();
		try {
			json.put("x500", aa);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		byte[] a = new byte[2];
		CommonConvert.bytesToShort(a);
		
		X500Principal bb;
		try {
			// JSONObject.get returns the stored value as Object, so it is cast back to
			// X500Principal.
			bb = (X500Principal)json.get("x500");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		send.setText("\ufffd\ufffd\ufffd\ufffd/\ufffd\ufffd\ufffd\ufffdhome");
		recv.setText("\u0268\ufffd\ufffd\ufffd\ufffd\ufffd");
		send.setOnClickListener(new View.OnClickListener (){

			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("STATUSBARKEY", statuebar);
				bundle.putBoolean("HOMEKEY", statuebar);
				bundle.putBoolean("FUNCTIONKEY", statuebar);
				statuebar = !statuebar;
				// Nothing else sets the flag, so it is set here and the wait loop below does not
				// block the UI thread.
				inputflag = 1;

				byte[] pinLimit = {0x00,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C};
				String CardNo = "1234567890123456789";
				// Busy-waits while inputflag is clear
			    while(inputflag == 0){
			    	SystemApi.Delay_Api(100);
			    }
			}

		});
		recv.setOnClickListener(new View.OnClickListener (){

			@Override
			public void onClick(View arg0) {
			}

		});
		
		// Runs device initialisation, the port and LED calls, and the network test off the UI
		// thread in that order; the results reach the screen only through mHandler.
		new Thread(new Runnable(){

			@Override
			public void run() {

				SystemApi.SystemInit_Api(0, "/mnt/sdcard/test".getBytes());
				// open is fixed at 0, so the message always carries "openSuccess".
				int  open = 0;
				Message msg = new Message();
				msg.obj = (open == 0 ? "openSuccess" : "OpenFailed");
				// what = 2 selects the "basePort:" short toast in mHandler.
				msg.what = 2;
				mHandler.sendMessage(msg);
				
				// Registers port callbacks: every send and receive reports -1, and every baud
				// change reports 0.
				ExComm.setRs232Oper(new ExComm.IRs232Oper() {
					
					@Override
					public int portSends(byte[] sendbuf, int sendlen) {
						return -1;
					}
					
					@Override
					public int portRecvs(byte[] recvbuf, int recvlen) {
						return -1;
					}
					
					@Override
					public int portSetBaud(int iBaud, int iData, int iParity,
							int iStop) {
						return 0;
					}
				});
				Log.d("LED", "call");
				LcdExApi.LedLightOffEx_Api(0);
				LcdExApi.LedLightOnEx_Api(0);
				Log.d("LED", "call end");
				Bundle bundle = new Bundle();
				bundle.putBoolean("STATUSBARKEY", true);
				bundle.putBoolean("HOMEKEY", true);
				bundle.putBoolean("FUNCTIONKEY", true);

				try {
					MainActivity.this.testSslConnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}).start();
	
	}
	
	void testMacCla(){
	}
	
	void testScan(){
		new Thread(new Runnable(){

			@Override
			public void run() {
				Bundle bundle = new Bundle();
			}
			
		}).start();
	}
	
	/**
	 * Created with no Looper while the activity is built on the main thread, so handleMessage runs
	 * on the UI thread. This lets the background thread show toasts. what 1 shows a long "base:"
	 * toast, what 2 shows a short "basePort:" toast, and other codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String disp = (String) msg.obj;
				Toast.makeText(MainActivity.this,"base:" + disp, Toast.LENGTH_LONG)
						.show();
				break;
			case 2:
				String open = (String) msg.obj;
				Toast.makeText(MainActivity.this,"basePort:" + open, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	
	String stillState = "disconnect";

	void testIsOnHanler(){
	}
	/**
	 * The first 4 bytes are the header, and the total length decides which optional fields are
	 * filled. For example, "00A4000002DF0110" is 8 bytes: Command is 00 A4 00 00, byte 4 gives Lc
	 * = 2, DataIn gets DF 01, and because 8 > 2 + 5, byte 7 (0x10) supplies Le = 16.
	 */
	void icApdu(){
		String apdu = "00A4000002DF0110";
		byte[] apduByte = CommonConvert.hexStringToByte(apdu);
		ApduSend apduSend = new ApduSend();
		apduSend.Command = ByteUtils.subBytes(apduByte, 0, 4);
		// A header-only APDU of exactly 4 bytes leaves both Lc and Le unset.
		if (apduByte.length == 4) {
			
		}
		else if(apduByte.length == 5){
			apduSend.Le = (short) C.u8(apduByte[4]);
		}
		else if(apduByte.length > 5) {
			apduSend.Lc = (short) C.u8(apduByte[4]);
			// Copies Lc data bytes starting right after the Lc byte at index 5.
			ByteUtils.memcpy(apduSend.DataIn, 0, apduByte, 5, apduSend.Lc);
			// A byte after the data, at index Lc + 5, is the trailing Le.
			if (apduByte.length > apduSend.Lc + 5) {
				apduSend.Le = (short) C.u8(apduByte[apduSend.Lc + 5]);
			}
		}
		ApduResp apduResp = new ApduResp();
	}
	
	void testSm2(){
	}
	
	void testGm(){
	}
	
	public void initSerial(int comport){
	}
}
