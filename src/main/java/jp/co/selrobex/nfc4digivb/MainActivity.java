/*
 * Runs NFC-A tag sessions for Unity scripts inside the Unity player activity. Each _Call method
 * stores a mode and its parameters in fields, then calls beginNFCSession, which starts a
 * one-second timer and sets readyf. Foreground dispatch delivers each tag tap to onNewIntent,
 * which claims the tag in nfca and runs the chosen mode on a worker thread. Progress, results and
 * errors go to the Unity object NFCCEHandler through UnitySendMessage, and endNFCSession clears
 * the session. The stat field records how far a multi-step mode has got, so a repeated tap of the
 * same tag resumes after the last completed step.
 */
package jp.co.selrobex.nfc4digivb;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Log tag used by every Log call in this class.
	 */
	String mtag = "MainActivity";
	/**
	 * Toast texts, looked up by resource name in onCreate; strRetry is shown when a tap fails with
	 * an IOException and the session stays open for another tap.
	 */
	private String strReady, strStart, strEnd, strRetry;

	/**
	 * Both are set in onCreate; currentActivity is the context for every Toast, including Toasts
	 * posted from the worker and timer threads.
	 */
	public static Application appMain;
	public static Activity currentActivity;

	UnityPlayer unityplayer;

	/**
	 * The timer increments tcount once a second; once tcount exceeds maxtime (25 ticks) with no
	 * tag claimed, the session ends with a time-out error.
	 */
	Timer mtimer;
	final int maxtime = 25;
	TimerTask mtimertask;

	PendingIntent mPendingIntent;
	IntentFilter[] mIntentFilters;
	/**
	 * muserkey and mlogincd come from _InitNFC and are sent as "u" and "z" in every web request;
	 * mticket is stored by _CallReturnChara.
	 */
	String mticket = null, muserkey = null, mlogincd = null;
	/**
	 * URL-safe Base64 of the data pages read in readchara or returncheck1, sent to the server as
	 * "d".
	 */
	String encmem;
	/**
	 * String the worker reports on success; the IOException handler also reports it when only the
	 * last state write failed.
	 */
	String encstring = null;
	/**
	 * tcount is seconds since the session began. pretry counts taps in this session, capped at
	 * retrycnt. errno is a step code prefixed to error messages and set before each step, so a
	 * failure names the step. stat is the progress of a multi-step mode in tens (10 header read,
	 * 20 state set, 30 data done, 40 server done, 50 page 7 written, 60 final state).
	 */
	int tcount, pretry, errno, stat = 0, retrycnt;
	/**
	 * In debugf, bit 0 set means the password comes from PassUtil and the server is never called.
	 * The value 2 sends save flag "0" and stops readchara after the server step. startp and endp
	 * are the page range for the test modes and are overwritten by the data-reading modes.
	 */
	int debugf = 0, startp, endp;
	private WebApi webapi;
	/**
	 * Tag being handled by a worker; while it is non-null, new taps and _CancelNFC are ignored and
	 * the timer does not time out.
	 */
	NfcA nfca;
	Context mcontext;
	/**
	 * Bytes to write. writetest uses only the first 4, and returnchara reads up to offset 319, so
	 * it needs at least 320 bytes.
	 */
	byte[] datab = null;
	/**
	 * Value expected in byte 9 of the page-4 response; returncheck1 also writes it into page 6.
	 */
	int dimno;
	/**
	 * Tickets returned by server commands 20 (WriteTicket) and 19 (ReadTicket).
	 */
	String wticket, rticket;
	/**
	 * Selects the worker branch; endNFCSession resets it to null.
	 */
	String smode = null;
	NfcAdapter mNfcAdapter;
	/**
	 * uidbprev is the UID of the previous tap, and a different UID resets stat. iuidb is the UID
	 * that returncheck2 and returnchara require the tapped tag to have.
	 */
	byte[] uidbprev, iuidb;
	/**
	 * Copy of the 16-byte page-4 response (pages 4 to 7), kept so later writes to pages 6 and 7
	 * can reuse the bytes they do not change.
	 */
	byte[] mem4p;
	/**
	 * itemid and itemno are bytes 4-5 and 6-7 of the header as signed big-endian shorts; appflag
	 * is byte 12, unsigned.
	 */
	int itemid, itemno, appflag;

	/**
	 * First page for which the test modes send the password command before reading or writing.
	 */
	byte passpage = 8;

	String[][] techList;

	/**
	 * True only between beginNFCSession and endNFCSession; taps outside that window are ignored.
	 */
	boolean readyf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(mtag, "onCreate");
		super.onCreate(savedInstanceState);

		//Get unity player activity
		unityplayer = mUnityPlayer;
		currentActivity = UnityPlayer.currentActivity;
		appMain = this.getApplication();
		mcontext = this.getApplicationContext();

		//Get string resourcs
		Resources res;
		int rid;
		// getIdentifier looks each string up by name at run time, so all four resources must exist
		// or getString throws.
		res = currentActivity.getResources();
		rid = res.getIdentifier("nfc_ready", "string", currentActivity.getPackageName());
		strReady = currentActivity.getResources().getString(rid);
		rid = res.getIdentifier("nfc_start", "string", currentActivity.getPackageName());
		strStart = currentActivity.getResources().getString(rid);
		rid = res.getIdentifier("nfc_end", "string", currentActivity.getPackageName());
		strEnd = currentActivity.getResources().getString(rid);
		rid = res.getIdentifier("nfc_retry", "string", currentActivity.getPackageName());
		strRetry = currentActivity.getResources().getString(rid);

		//Get NfcAdapter of the device which you use
		NfcManager nm=(NfcManager)getSystemService(NFC_SERVICE);
		mNfcAdapter=nm.getDefaultAdapter();

		// SINGLE_TOP makes tag intents arrive at onNewIntent of this running instance instead of
		// starting a new activity.
		mPendingIntent = PendingIntent.getActivity(
				this,
				0,
				new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				0);

		// Only ACTION_TAG_DISCOVERED is registered, and onNewIntent rejects every other action.
		IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		mIntentFilters = new IntentFilter[] {
				filter,
		};

		techList = new String[][] { new String[] {
				NfcA.class.getName(),
				MifareClassic.class.getName(),
				MifareUltralight.class.getName(),
		}};

		readyf = false;
	}


	@Override
	protected void onPause() {
		Log.d(mtag, "onPause");
		super.onPause();

		// Dispatch is disabled only when the activity is finishing; a plain pause leaves it
		// registered.
		if (isFinishing() && mNfcAdapter != null) {
			Log.d(mtag, "disableForegroundDispatch");
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		Log.d(mtag, "onResume");
		super.onResume();

		// Dispatch is re-enabled on every resume, so tag taps reach this activity while it is in
		// front.
		if (mNfcAdapter != null) {
			Log.d(mtag, "enableForegroundDispatch");
			mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, techList);
		}
	}


	//Check NFC is available or not
	public boolean _CheckNFC() {
		// Changes no state; returns false when the device has no adapter or NFC is switched off.
		if (mNfcAdapter == null) {
			Log.e(mtag, "nfc is not available");
			return false;
		}
		Log.d(mtag, "NFC is available");

		//Check NFC is enabled or not
		if (!mNfcAdapter.isEnabled()) {
			Log.e(mtag, "nfc is off");
			return false;
		}
		Log.d(mtag, "NFC is on");
		return true;
	}

	/**
	 * Must be called before any mode that contacts the server, because createPass and the c19/c20
	 * requests use webapi and the two login values.
	 */
	public void _InitNFC(String apiurl, String APIKey, String userkey, String logincd) {

		webapi = new WebApi( apiurl, APIKey );
		muserkey = userkey;
		mlogincd = logincd;
		return;
	}

	public void _CancelNFC() {
		// A session with a tag in progress is not cancelled
		if (readyf && nfca != null) {
			return;
		}
		// Reports the current errno, which is 0 if no tag has been tapped since beginNFCSession.
		UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultError", errno + ":user cancel");
		endNFCSession();
	}

	public void _CallReadTest(int startpage, int endpage) {
		Log.d(mtag, "_CallReadTest:sp="+startpage+",ep="+endpage);
		// Setting debugf to 1 makes createPass use the local password, so the test modes never
		// contact the server.
		debugf = 1;
		smode = "readtest";
		startp = startpage;
		endp = endpage;
		// Reads run from startpage to endpage in steps of 4 pages; datab is cleared because this
		// mode writes nothing.
		datab = null;
		beginNFCSession();
	}

	/**
	 * Writes only data[0..3] to the single page startpage; the worker rejects data whose length is
	 * not a multiple of 4.
	 */
	public void _CallWriteTest(int startpage, byte[] data) {
		Log.d(mtag, "_CallWriteTest:sp="+startpage+",dlen="+data.length);
		debugf = 1;
		smode = "writetest";
		startp = startpage;
		endp = 0;
		datab = data;
		beginNFCSession();
	}

	public void _CallReadChara(int debugflag) {
		Log.d(mtag, "_CallReadChara:");
		debugf = debugflag;
		smode = "readchara";
		startp = 0;
		endp = 0;
		datab = null;
		beginNFCSession();
	}

	public void _CallReturnCheck(byte[] iuid, int dimno_, int checkmode, boolean debug) {
		Log.d(mtag, "_CallReturnCheck:"+dimno_+","+debug);
		debugf = debug ? 1 : 0;
		// A checkmode of 2 selects returncheck2, and any other value selects returncheck1.
		smode = (checkmode == 2) ? "returncheck2" : "returncheck1";
		startp = 0;
		endp = 0;
		iuidb = iuid;
		datab = null;
		dimno = dimno_;
		beginNFCSession();
	}

	/**
	 * The tag UID must equal iuid, and tdata must hold at least 320 bytes for the blocks written.
	 */
	public void _CallReturnChara(byte[] iuid, byte[] tdata, int dimno_, String ticket, boolean debug) {
		Log.d(mtag, "_CallReturnChara:"+ticket+","+debug);
		debugf = debug ? 1 : 0;
		smode = "returnchara";
		startp = 0;
		endp = 0;
		datab = tdata;
		iuidb = iuid;
		dimno = dimno_;
		mticket = ticket;
		beginNFCSession();
	}

	void beginNFCSession() {
		Log.d(mtag, "beginNFCSession");

		// Cancels the previous session's timer so only one timer counts tcount.
		if (mtimer != null) {
			mtimer.cancel();
			mtimer.purge();
		}

		// Initialize the timer
		mtimertask = new TimerTask() {
			@Override
			public void run() {
				tcount++;
				// Times out only while no worker holds a tag; the first tick comes after 1 s, so
				// tcount reaches 26 and ends the session about 26 s after it began.
				if (readyf && nfca == null && tcount > maxtime) {
					UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultError", errno + ":time out");
					endNFCSession();
				}
			}
		};
		// A daemon timer, so its thread does not keep the process alive.
		mtimer = new Timer(true);
		mtimer.schedule(mtimertask, 1000, 1000 );	//１秒間隔でtimerTaskを呼び出す

		// A new session starts from step zero, with five taps allowed and no error code.
		tcount = 0;
		pretry = 0;
		retrycnt = 5;
		encstring = "";
		errno = 0;
		stat = 0;

		// Closes any tag left from an earlier session before clearing nfca, so the next tap can
		// claim a tag.
		if (nfca != null) {
			try {
				nfca.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		nfca = null;
		readyf = true;

		//Toast(at UIThread)
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(currentActivity, strReady, Toast.LENGTH_SHORT).show();
			}
		});
	}

	void endNFCSession() {
		Log.d(mtag, "endNFCSession");

		if (mtimer != null) {
			mtimer.cancel();
			mtimer.purge();
		}

		tcount = 0;
		mtimer = null;
		// nfca is cleared without closing it; the worker's finally block closes its own tag
		// through tagnfca.
		nfca = null;
		smode = null;
		datab = null;
		readyf = false;

		//Toast(at UIThread)
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(currentActivity, strEnd, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public String ToBase64URLString(byte[] src) {
		// Converts standard Base64 to the URL-safe alphabet without padding or line breaks; bytes
		// FB FF encode to "+/8=" and become "-_8".
		return Base64.encodeToString(src, Base64.DEFAULT)
				.replace("\n", "").replace("=", "")
				.replace('+', '-').replace('/', '_');
	}

	public byte[] hexToBytes(String text) {
		// Odd-length input throws; "0AFF" becomes {0x0A, (byte)0xFF}.
		if (text.length() % 2 == 1) {
			throw new IllegalArgumentException("Invalid hexadecimal String supplied.");
		}

		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < text.length(); i += 2) {
			bytes[i / 2] = hexToByte(text.substring(i, i + 2));
		}
		return bytes;
	}

	public byte hexToByte(String hexString) {
		int firstDigit = toDigit(hexString.charAt(0));
		int secondDigit = toDigit(hexString.charAt(1));
		// The first digit fills the high nibble; "FF" gives 15*16+15 = 255, stored as the byte -1.
		return (byte) ((firstDigit << 4) + secondDigit);
	}

	private int toDigit(char hexChar) {
		// Character.digit accepts upper- and lower-case hex digits and returns -1 for anything
		// else.
		int digit = Character.digit(hexChar, 16);
		if(digit == -1) {
			throw new IllegalArgumentException( "Invalid Hexadecimal Character: "+ hexChar);
		}
		return digit;
	}

	protected byte[] createPass(byte[] uid) throws Exception {

		byte[] npass;

		//For debug
		if ((debugf & 1) == 0) {	///create Pass(s) From k, c
			byte[] xuid;
			// UIDs shorter than 8 bytes are right-aligned with leading zeros, so a 7-byte UID
			// gains one leading zero byte; for longer UIDs getLong reads only the first 8 bytes.
			if (uid.length < 8) {
				xuid = new byte[8];
				System.arraycopy(uid, 0, xuid, 8-uid.length, uid.length);
			} else {
				xuid = uid;
			}

			Map<String, Object> mapx = new HashMap<String, Object>();
			mapx.put("c", 18); //Command
			mapx.put("u", muserkey);
			mapx.put("z", mlogincd);
			mapx.put("k", ByteBuffer.wrap(xuid).order(ByteOrder.BIG_ENDIAN).getLong());
			JSONObject res = webapi.exec(mapx);
			int eno = (int)res.get("ResultCode");
			if (eno != 0) {
				// Error codes encode the server result; ResultCode 3 gives 18300.
				errno = 18000 + eno*100;
				throw new Exception("c18 result "+eno);
			}
			npass = hexToBytes((String)res.get("Pw"));
		} else {	//local debug(d=1,2)
			npass = PassUtil.getPass(uid);
		}
		return npass;
	}

	protected String putlist(byte[] dat, int lf) {

		StringBuilder str = new StringBuilder();
		int n = 0;
		for (byte b:dat) {
			n++;
			str.append(String.format("%02X", b));
			// With lf > 0 a newline follows every lf bytes; with lf 0, {0x1B,0x0A} gives "1B0A".
			if (lf > 0 && n >= lf) {
				str.append("\n");
				n = 0;
			}
		}
		return str.toString();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(mtag, "onNewIntent:" +stat );

		// The checks run in order: wrong action, no session, tag busy, tap limit, time-out; only
		// the last two end the session.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) == false)
		{
			return;
		}
		if (!readyf) {
			Log.d(mtag, "readyf false");
			return;
		}
		// A tap while an earlier tap's worker still has the tag is ignored
		if (nfca != null) {
			Log.d(mtag, "tag in progress");
			return;
		}
		// The counter is raised before the check, so the sixth tap of a session ends it when
		// retrycnt is 5.
		pretry++;
		if (pretry > retrycnt) {
			UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultError", errno+":restart count max");
			endNFCSession();
			return;
		}
		Log.d(mtag, "tcnt="+ tcount );
		if (tcount > maxtime) {
			UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultError", errno+":time out");
			endNFCSession();
			return;
		}
		// errno is raised at each stage (1000 get tag, 2000 discovered, 3000 connect), so an error
		// message shows how far the tap got.
		errno = 1000;

		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		nfca = NfcA.get(tag);
		if (nfca == null) {
			UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultError", errno+":tag not discovered");
			endNFCSession();
			return;
		}
		errno = 2000;
		Log.d(mtag, "tag discovered");
		UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", "tag discovered");

		//Get Data of the tag
		byte[] uid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		byte[] uid8 = new byte[8];
		// Only the first 7 bytes of the UID are used, right-aligned as in createPass. UID
		// 04 11 22 33 44 55 66 gives the long 0x0004112233445566.
		int uidn = Math.min(uid.length, 7);
		System.arraycopy(uid, 0, uid8, 8 - uidn, uidn);
		long uidlong = ByteBuffer.wrap(uid8).order(ByteOrder.BIG_ENDIAN).getLong();
		Log.d(mtag, "uid=" + putlist(uid, 0) + "("+uidlong+")");

		// tagnfca keeps this worker's tag even after endNFCSession clears nfca, so the finally
		// block can still close it.
		final byte[] uidb = uid;
		final NfcA tagnfca = nfca;
		final String encuid = ToBase64URLString(uidb);
		// A different tag restarts the mode from step one; the same tag keeps stat, so a retry
		// after an IOException skips steps already done.
		if (!Arrays.equals(uidbprev, uidb)) {
			stat = 0;
			uidbprev = Arrays.copyOf(uidb, uidb.length);
		}

		// Tag I/O blocks, so it runs on a new thread instead of the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				Log.d(mtag, "timeout:"+nfca.getTimeout());
				int mttl = nfca.getMaxTransceiveLength();
				Log.d(mtag, "maxtrans:"+mttl);
				try {
					errno = 3000;
					nfca.connect();
					Log.d(mtag, "nfca connected");
					UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", "tag connected");

					//Toast(at UIThread)
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(currentActivity, strStart, Toast.LENGTH_SHORT).show();
						}
					});

					if (smode.equals("readtest")) {	//Read test

						Log.d(mtag, "readtest start");
						byte[] data;
						int cnt = 0;
						try {
							long startCmd = System.currentTimeMillis();
							long finishCmd;
							float elapsedTimeSec;

							//Command: authpage
							byte[] pass = createPass(uidb);
							// The password command is sent only when the range reaches passpage.
							if (endp >= passpage) {
								byte[] authCmd = new byte[] {
									0x1b,
									pass[0],
									pass[1],
									pass[2],
									pass[3],
								};
								nfca.transceive(authCmd);
							}

							data = new byte[0];	//Zero length byte array
							cnt = 0;
							// Each 0x30 command returns 16 bytes (4 pages); startp 0 and endp 8
							// read pages 0, 4 and 8 in 3 commands, giving 48 bytes.
							for (int page = startp; page <= endp; page += 4) {
								cnt++;
								//Command: read 4page
								byte[] byteCmd = new byte[]{
										(byte) 0x30, (byte) page
								};
								Log.d(mtag, "byteCmd=" + putlist(byteCmd, 0));
								byte[] result = nfca.transceive(byteCmd);
								byte[] ndata = new byte[data.length + result.length];
								System.arraycopy(data, 0, ndata, 0, data.length);
								System.arraycopy(result, 0, ndata, data.length, result.length);
								data = ndata;
							}

							//Calc the process time	for debug
							finishCmd = System.currentTimeMillis();
							elapsedTimeSec = ((float)(finishCmd - startCmd)/1000);
							encstring = String.format("readtest: cnt = %d, time = %.3f ms", cnt, elapsedTimeSec);
							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", encstring);

							// The result is the UID in a 16-byte zero-padded field followed by the
							// page data, encoded with Base64.DEFAULT, which includes line breaks.
							byte[] uiddata = new byte[data.length + 16];
							System.arraycopy(uidb, 0, uiddata, 0, uidb.length);
							System.arraycopy(data, 0, uiddata,16, data.length);
							encstring = Base64.encodeToString(uiddata, Base64.DEFAULT);

							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultSuccess", encstring);

						} catch (Exception e) {
							// Stop process when an exception occurred.
							e.printStackTrace();

							// Errors here are reported with the count of blocks attempted, and the
							// session ends either way.
							encstring = String.format("read: error(%d):%s", cnt, e.getLocalizedMessage());
							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultError", encstring);
						}
						endNFCSession();

					} else if (smode.equals("writetest")) {	//Write test

						Log.d(mtag, "writetest start");

						//Check length of data
						if (datab.length % 4 > 0) {
							throw new Exception("Data should be a multiple of 4");
						}

						try {

							long startCmd = System.currentTimeMillis();
							long finishCmd;
							float elapsedTimeSec;

							//Command: authpage
							if (startp >= passpage) {
								byte[] pass = createPass(uidb);
								byte[] authCmd = new byte[] {
										0x1b,
										pass[0],
										pass[1],
										pass[2],
										pass[3],
								};
								Log.d(mtag, "byteCmd=" + putlist(authCmd, 0));
								byte[] result = nfca.transceive(authCmd);
								Log.d(mtag, "byteCmd=" + putlist(result, 0));
							}

							//Command: write 1 page
							int page = startp;
							byte[] cbytes = new byte[6];
							cbytes[0] = (byte) 0xa2;
							cbytes[1] = (byte) page;
							int i, j;
							// Copies datab[0..3] into the four data slots of the write command.
							for (i=2, j=0; i<cbytes.length; i++, j++) {
								cbytes[i] = datab[j];
							}
							// Pages 5 and below and 226 and above are refused before any write is
							// sent.
							if (page <= 5 || page >= 226) {
								Log.d(mtag, "write protect:"+page);
								throw new Exception("not write ptotect page:"+page);
							}
							Log.d(mtag, "byteCmd="+ putlist(cbytes, 0));
							byte[] result = nfca.transceive(cbytes);
							Log.d(mtag, "response="+ putlist(result, 0));

							//Calc the process time	for debug
							finishCmd = System.currentTimeMillis();
							elapsedTimeSec = ((float)(finishCmd - startCmd)/1000);
							encstring = String.format("writetest: time = %.3f ms", elapsedTimeSec);
							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", encstring);

							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultSuccess", "success");

						} catch (Exception e) {
							// Stop process when an exception occurred.

							e.printStackTrace();

							encstring = String.format("write error(%d):%s", 0, e.getLocalizedMessage());
							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultError", encstring);
						}
						endNFCSession();

					} else if (smode.equals("readchara")) {	//Read tag and write once

						Log.d(mtag, "readchara start");
						long startCmd = System.currentTimeMillis();
						byte[] byteCmd, result;
						byte[] pass;
						String svstr = null;

						// Step 10 reads pages 4 to 7 in one command; the response's bytes 8-11 are
						// page 6, which the progress message shows.
						if (stat < 10) {

							//Command:page 4
							errno = 10000;
							byteCmd = new byte[] {
									(byte) 0x30, (byte) 0x04
							};
							result = nfca.transceive(byteCmd);
							Log.d(mtag, "header:" + putlist(result, 0));
							encstring = String.format("0x06:%02X,%02X,%02X,%02X", result[8], result[9], result[10], result[11]);
							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", encstring);
							if (result.length != 16)
								throw new Exception("response failed");

							// The first four bytes must match a fixed signature, or the tag is
							// rejected with errno 10001.
							if (result[0] != 0x42 || result[1] != 0x41 || result[2] != 0x4e || result[3] != 0x54) {
								errno = 10001;
								throw new Exception("nfc tag is failed");
							}

							// Bit 0 of byte 8 must be set, or the read stops with errno 10002.
							if ((result[8] & 0x01) != 0x01) {
								errno = 10002;
								throw new Exception("toy is not ready");
							}
							byte[] items = new byte[2];
							System.arraycopy(result, 4, items, 0, items.length);
							// Bytes 4-5 of 0x01 0x2C give itemid 300; getShort is signed, so 0xFF
							// 0xFF gives -1.
							itemid = ByteBuffer.wrap(items).order(ByteOrder.BIG_ENDIAN).getShort();
							System.arraycopy(result, 6, items, 0, items.length);
							itemno = ByteBuffer.wrap(items).order(ByteOrder.BIG_ENDIAN).getShort();
							appflag = Byte.toUnsignedInt(result[12]);
							Log.d(mtag, "items:" + itemid + "," + itemno + "," + appflag);
							mem4p = Arrays.copyOf(result, result.length);

							stat = 10;
						}
						if (stat < 20) {	//Write state chenge	0:ready -> 1:readdata

							//To state readdata
							errno = 12001;
							// Page 6 is rewritten with its bytes unchanged except byte 10, set to
							// 1; the code accepts only a 0x0a reply.
							byteCmd = new byte[] {
									(byte) 0xa2,
									(byte) 0x06,
									mem4p[8],
									mem4p[9],
									0x01,
									mem4p[11] };
							result = nfca.transceive(byteCmd);
							if (result[0] != 0x0a)
								throw new IOException("response failed");
							stat = 20;
						}

						if (stat < 30) {	//Read data blocks

							//Command: authpage
							pass = createPass(uidb);
							errno = 50000;
							byteCmd = new byte[] {
									(byte) 0x1b,
									pass[0],
									pass[1],
									pass[2],
									pass[3],
							};
							result = nfca.transceive(byteCmd);
							// A one-byte reply to the password command is treated as failure.
							if (result.length == 1)
								throw new Exception("auth failed");

							//Command: read pages 8-223, zero fill for skipped blocks
							startp = 8; //
							// Blocks start at pages 8, 12, ... 220, which is 54 blocks and 864
							// bytes; blocks rejected by isReadBlock are stored as 16 zero bytes.
							endp = startp + 212; //

							int bc;
							boolean ok;
							byte[] zeroblock = new byte[16];
							Arrays.fill(zeroblock, (byte) 0);
							byte[] data = new byte[0];	//Zero length byte array
							for (int page = startp; page <= endp; page += 4) {

								if (!isReadBlock(page)) {
									result = zeroblock;
								} else {
									errno = 30000 + page;
									byteCmd = new byte[]{
											(byte) 0x30, (byte) page
									};
									bc = 0;
									// Each attempt raises bc, so after four failed reads the fifth
									// attempt always throws. "Tag was lost." sets bc to 10, so
									// that error throws at once and goes to the retry-tap path.
									do {
										try {
											result = nfca.transceive(byteCmd);
											ok = (result.length == 16);
										} catch (IOException e) {
											if ("Tag was lost.".equals(e.getMessage())) {
												bc = 10;
											}
											Log.e(mtag, e.getLocalizedMessage() );
											ok = false;
										}
										if (++bc >= 5) {
											throw new IOException("read retry failed");
										}
									} while (!ok);
								}
								byte[] ndata = new byte[data.length + result.length];
								System.arraycopy(data, 0, ndata, 0, data.length);
								System.arraycopy(result, 0, ndata, data.length, result.length);
								data = ndata;
							}
							// Only the full 864-byte image is kept; a failure part-way leaves stat
							// below 30, so the next tap reads every block again.
							encmem = ToBase64URLString(data);
							stat = 30;
						}

						if (stat < 40) {	//Call ReadChara

							rticket = "";
							// Save flag "0" when debugf is 2, otherwise "1", sent as "f".
							if (debugf == 2) {
								svstr = "0";
							} else {
								svstr = "1";
							}

							if ((debugf & 1) == 0) {	///WebAPI

								Map<String, Object> mapx = new HashMap<String, Object>();
								mapx.put("c", 19); //Command
								mapx.put("u", muserkey);
								mapx.put("z", mlogincd);
								mapx.put("k", uidlong);       // これは線型にした
								mapx.put("p", itemid);
								mapx.put("s", itemno);
								mapx.put("a", appflag);
								mapx.put("d", encmem);
								mapx.put("f", svstr); //Save
								JSONObject res = webapi.exec(mapx);
								int eno = (int) res.get("ResultCode");
								int enod = (int) res.get("ResultDetail");
								if (eno != 0 || enod != 0) {
									// ResultCode 1 with ResultDetail 5 gives errno 19105; the
									// non-IOException ends the session without a retry.
									errno = 19000 + eno * 100 + enod;
									throw new Exception("c19 result=" + eno + ",detail=" + enod);
								}
								rticket = (String) res.get("ReadTicket");

							}
							stat = 40;
						}

						// With debugf 2 the flow stops before any further write and is reported
						// through the error path.
						if (debugf == 2)
							throw new Exception("interrupted by debug command");	//debug

						if (stat < 50) {	//Write page 7

							errno = 13001;
							// Page 7 gets a first byte of 1 and keeps bytes 13-15 of the saved
							// header.
							byteCmd = new byte[]{
									(byte) 0xa2,
									(byte) 0x07,
									0x01,
									mem4p[13],
									mem4p[14],
									mem4p[15] };
							result = nfca.transceive(byteCmd);
							if (result[0] != 0x0a)
								throw new IOException("response failed");
							stat = 50;
						}
						// With bit 0 set the result is the encoded UID and the memory; otherwise
						// it is UID number, ticket and item fields, comma-separated.
						if ((debugf & 1) == 1) {
							encstring = encuid + "," + encmem;
						} else {
							encstring = uidlong + "," + rticket + "," + itemid + "," + itemno + "," + appflag;
						}

						//Write state chenge
						errno = 12002;
						byteCmd = new byte[]{
								(byte) 0xa2,
								(byte) 0x06,
								mem4p[8],
								mem4p[9],
								0x02,
								mem4p[11]};
						result = nfca.transceive(byteCmd);
						if (result[0] != 0x0a)
							throw new IOException("response failed");

						//Calc the process time	for debug
						long finishCmd = System.currentTimeMillis();
						float elapsedTimeSec = ((float)(finishCmd - startCmd)/1000);
						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", String.format("readchara: time = %.3f ms", elapsedTimeSec));

						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultSuccess", encstring);
						endNFCSession();

					} else if (smode.equals("returncheck2")) {	//State check

						Log.d(mtag, "returncheck2 start");
						long startCmd = System.currentTimeMillis();
						byte[] byteCmd, result;

						errno = 9000;
						// The tag must be the one named by the caller; a mismatch is a plain
						// Exception and ends the session.
						if (!Arrays.equals(iuidb, uidb)) {	//Check uid
							throw new Exception("uid failed");
						}

						if (stat < 10) {

							//Command:page 4
							errno = 10000;
							byteCmd = new byte[] {
									(byte) 0x30, (byte) 0x04
							};
							result = nfca.transceive(byteCmd);
							Log.d(mtag, "header:" + putlist(result, 0));
							encstring = String.format("0x06:%02X,%02X,%02X,%02X", result[8], result[9], result[10], result[11]);
							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", encstring);
							if (result.length != 16)
								throw new Exception("response failed");

							if (result[0] != 0x42 || result[1] != 0x41 || result[2] != 0x4e || result[3] != 0x54) {
								errno = 10001;
								throw new Exception("nfc tag is failed");
							}
							if ((result[8] & 0x01) != 0x01) {
								errno = 10002;
								throw new Exception("toy is not ready");
							}
							// The header must match dimno in byte 9 and carry state 1 in byte 10,
							// the value readchara sets.
							if (result[9] != dimno) {
								errno = 10003;
								throw new Exception("dim not match");
							}
							if (result[10] != 0x01) {
								errno = 10004;
								throw new Exception("illegal operation");
							}
							mem4p = Arrays.copyOf(result, result.length);
							stat = 10;
						}
						if (stat < 20) {	//Write state change

							errno = 12003;
							// Sets state byte 10 to 3, keeping the other bytes of page 6.
							byteCmd = new byte[]{
									(byte) 0xa2,
									(byte) 0x06,
									mem4p[8],
									mem4p[9],
									0x03,
									mem4p[11] };
							result = nfca.transceive(byteCmd);
							if (result[0] != 0x0a)
								throw new IOException("response failed");
							stat = 20;
						}
						//Calc the process time	for debug
						long finishCmd = System.currentTimeMillis();
						float elapsedTimeSec = ((float)(finishCmd - startCmd)/1000);
						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", String.format("returncheck: time = %.3f ms", elapsedTimeSec));

						// The result is "0" in place of a ticket, then the encoded UID.
						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultSuccess", "0," + encuid );
						endNFCSession();

					} else if (smode.equals("returncheck1")) {	//State check

						Log.d(mtag, "returncheck1 start");
						long startCmd = System.currentTimeMillis();
						byte[] byteCmd, result;
						byte[] pass;

						if (stat < 10) {

							//Command:page 4
							errno = 10000;
							byteCmd = new byte[] {
									(byte) 0x30, (byte) 0x04
							};
							result = nfca.transceive(byteCmd);
							Log.d(mtag, "header:" + putlist(result, 0));
							encstring = String.format("0x06:%02X,%02X,%02X,%02X", result[8], result[9], result[10], result[11]);
							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", encstring);
							if (result.length != 16)
								throw new Exception("response failed");

							if (result[0] != 0x42 || result[1] != 0x41 || result[2] != 0x4e || result[3] != 0x54) {
								errno = 10001;
								throw new Exception("nfc tag is failed");
							}
							if ((result[8] & 0x01) != 0x01) {
								errno = 10002;
								throw new Exception("toy is not ready");
							}
							// The dimno check applies only when byte 8 equals 3.
							if (result[8] == 3 && result[9] != dimno) {
								errno = 10003;
								throw new Exception("dim not match");
							}
							if (result[10] != 0x01) {
								errno = 10004;
								throw new Exception("illegal operation");
							}
							byte[] items = new byte[2];
							System.arraycopy(result, 4, items, 0, items.length);
							itemid = ByteBuffer.wrap(items).order(ByteOrder.BIG_ENDIAN).getShort();
							System.arraycopy(result, 6, items, 0, items.length);
							itemno = ByteBuffer.wrap(items).order(ByteOrder.BIG_ENDIAN).getShort();
							appflag = Byte.toUnsignedInt(result[12]);
							Log.d(mtag, "items:" + itemid + "," + itemno + "," + appflag);
							mem4p = Arrays.copyOf(result, result.length);
							stat = 10;
						}
						if (stat < 20) {	//ChangeStateTo READ

							errno = 12001;
							byteCmd = new byte[]{
									(byte) 0xa2,
									(byte) 0x06,
									mem4p[8],
									mem4p[9],
									0x01,
									mem4p[11] };
							result = nfca.transceive(byteCmd);
							if (result[0] != 0x0a)
								throw new IOException("response failed");
							stat = 20;
						}
						if (stat < 30) {	//Read all data to encmem

							// Reads and uploads the same 864-byte image as readchara, then sends
							// it with server command 20 for a WriteTicket.
							pass = createPass(uidb);

							//Command: authpage
							errno = 50000;
							byteCmd = new byte[]{
									(byte) 0x1b,
									pass[0],
									pass[1],
									pass[2],
									pass[3],
							};
							result = nfca.transceive(byteCmd);
							if (result.length == 1)
								throw new Exception("auth failed");

							startp = 8; //
							endp = startp + 212; //

							int bc;
							boolean ok;
							byte[] zeroblock = new byte[16];
							Arrays.fill(zeroblock, (byte) 0);
							byte[] data = new byte[0];	//Zero length byte array
							for (int page = startp; page <= endp; page += 4) {

								if (!isReadBlock(page)) {
									result = zeroblock;
								} else {
									errno = 30000 + page;
									byteCmd = new byte[] {
											(byte) 0x30, (byte) page
									};
									bc = 0;
									do {
										try {
											result = nfca.transceive(byteCmd);
											ok = (result.length == 16);
										} catch (IOException e) {
											if ("Tag was lost.".equals(e.getMessage())) {
												bc = 10;
											}
											Log.e(mtag, e.getLocalizedMessage() );
											ok = false;
										}
										if (++bc >= 5) {
											throw new IOException("read retry failed");
										}
									} while (!ok);
								}
								byte[] ndata = new byte[data.length + result.length];
								System.arraycopy(data, 0, ndata, 0, data.length);
								System.arraycopy(result, 0, ndata, data.length, result.length);
								data = ndata;
							}
							encmem = ToBase64URLString(data);
							stat = 30;
						}
						if (stat < 40) {	//Call ReturnCheck

							wticket = "";
							if ((debugf & 1) == 0) {	///WebAPI

								Map<String, Object> mapx = new HashMap<String, Object>();
								mapx.put("c", 20); //Command
								mapx.put("u", muserkey);
								mapx.put("z", mlogincd);
								mapx.put("k", uidlong);    // これは線型にした
								mapx.put("p", itemid);
								mapx.put("s", itemno);
								mapx.put("a", appflag);
								mapx.put("d", encmem);
								JSONObject res = webapi.exec(mapx);
								int eno = (int)res.get("ResultCode");
								int enod = (int)res.get("ResultDetail");
								Log.d(mtag , "c20:"+eno+","+enod);
								if (eno != 0 || enod != 0) {
									// ResultCode 2 with ResultDetail 7 gives errno 20207.
									errno = 20000 + eno*100 + enod;
									throw new Exception("c20 result="+eno+",detail="+enod);
								}
								Log.d(mtag, "wt:"+res.get("WriteTicket"));
								wticket = (String) res.get("WriteTicket");
								Log.d(mtag, "wtichet="+wticket);
							}
							stat = 40;
						}
						if (stat < 50) {	//Write page 7

							errno = 13001;
							byteCmd = new byte[]{
									(byte) 0xa2,
									(byte) 0x07,
									0x01,
									mem4p[13],
									mem4p[14],
									mem4p[15] };
							result = nfca.transceive(byteCmd);
							if (result[0] != 0x0a)
								throw new IOException("response failed");
							stat = 50;
						}
						if (stat < 60) {	//Write state change

							//Write state chenge
							errno = 12003;
							// Unlike the other state writes, this one replaces byte 9 with dimno
							// while setting state 3.
							byteCmd = new byte[]{
									(byte) 0xa2,
									(byte) 0x06,
									mem4p[8],
									(byte) dimno,
									0x03,
									mem4p[11]};
							result = nfca.transceive(byteCmd);
							if (result[0] != 0x0a)
								throw new IOException("response failed");

							stat = 60;
						}
						//Calc the process time	for debug
						long finishCmd = System.currentTimeMillis();
						float elapsedTimeSec = ((float)(finishCmd - startCmd)/1000);
						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", String.format("returncheck: time = %.3f ms", elapsedTimeSec));

						// The result is the WriteTicket (empty in local debug), then the encoded
						// UID.
						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultSuccess", wticket + "," + encuid );
						endNFCSession();

					} else if (smode.equals("returnchara")) {	//Write data and check once

						Log.d(mtag, "returnchara start");
						long startCmd = System.currentTimeMillis();
						byte[] byteCmd, result;
						byte[] pass;

						errno = 9000;
						if (!Arrays.equals(iuidb, uidb)) {
							throw new Exception("uid failed");
						}

						if (stat < 10) {

							//Command:page 4
							errno = 10000;
							byteCmd = new byte[] {
									(byte) 0x30, (byte) 0x04
							};
							result = nfca.transceive(byteCmd);
							Log.d(mtag, "header:" + putlist(result, 0));
							encstring = String.format("0x06:%02X,%02X,%02X,%02X", result[8], result[9], result[10], result[11]);
							UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", encstring);
							if (result.length != 16)
								throw new Exception("response failed");

							if (result[0] != 0x42 || result[1] != 0x41 || result[2] != 0x4e || result[3] != 0x54) {
								errno = 10001;
								throw new Exception("nfc tag is failed");
							}
							if ((result[8] & 0x01) != 0x01) {
								errno = 10002;
								throw new Exception("toy is not ready");
							}
							if (result[9] != dimno) {
								errno = 10003;
								throw new Exception("dim not match");
							}
							// When byte 8 is exactly 1, byte 10 must be 3, the state written by
							// the return-check modes.
							if (result[8] == 0x01 && result[10] != 0x03) {
								errno = 10005;
								throw new Exception("illegal operation");
							}
							mem4p = Arrays.copyOf(result, result.length);
							stat = 10;
						}
						if (stat < 20) {	//ChangeStateTo READ

							errno = 12001;
							byteCmd = new byte[]{
									(byte) 0xa2,
									(byte) 0x06,
									mem4p[8],
									mem4p[9],
									0x01,
									mem4p[11] };
							result = nfca.transceive(byteCmd);
							if (result[0] != 0x0a)
								throw new IOException("response failed");
							stat = 20;
						}
						if (stat < 30) {	//Write data pages

							pass = createPass(uidb);

							//Command: authpage
							errno = 50000;
							byteCmd = new byte[]{
									(byte) 0x1b,
									pass[0],
									pass[1],
									pass[2],
									pass[3],
							};
							result = nfca.transceive(byteCmd);
							if (result.length == 1)
								throw new Exception("auth failed");

							startp = 8; //
							endp = startp + 212; //

							int page, bc;
							boolean ok;
							byte[] cbytes;
							int i, j;
							for (int block = startp; block <= endp; block += 4) {

								// Only these 12 blocks are written, a subset of the blocks
								// isReadBlock reads; other blocks keep their contents.
								if (block == 8 || block == 16 || block == 24 || block == 32 || block == 40 ||
										block == 60 || block == 64 || block == 68 || block == 72 || block == 76 ||
										block == 80 || block == 84) {

									// Source offset in datab continues across the 4 pages of a block
									j = (block - 8) * 4;
									for (page = 0; page < 4; page++) {
										errno = 40000 + block + page;
										cbytes = new byte[6];
										cbytes[0] = (byte) 0xa2;
										cbytes[1] = (byte) (block + page);
										for (i = 2; i < cbytes.length; i++, j++) {
											cbytes[i] = datab[j];
										}
										bc = 0;
										do {
											try {
												result = nfca.transceive(cbytes);
												// A page write succeeds only on a 0x0a reply; the
												// retry limit and the lost-tag rule match the read
												// loop.
												ok = (result[0] == 0x0a);
											} catch (IOException e) {
												if ("Tag was lost.".equals(e.getMessage())) {
													bc = 10;
												}
												Log.e(mtag, e.getLocalizedMessage());
												ok = false;
											}
											if (++bc >= 5) {
												throw new IOException("write retry failed");
											}
										} while (!ok);
									}
								}
							}
							stat = 30;
						}
						// The "failed" result is prepared before the final write, so an
						// IOException in that write is reported as success with the text "failed".
						encstring = "failed";

						//Write state chenge
						errno = 12004;
						byteCmd = new byte[]{
								(byte) 0xa2,
								(byte) 0x06,
								mem4p[8],
								mem4p[9],
								0x04,
								mem4p[11]};
						result = nfca.transceive(byteCmd);
						if (result[0] != 0x0a)
							throw new IOException("response failed");
						encstring = "success";

						//Calc the process time	for debug
						long finishCmd = System.currentTimeMillis();
						float elapsedTimeSec = ((float)(finishCmd - startCmd)/1000);
						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", String.format("returnchara: time = %.3f ms", elapsedTimeSec));

						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultSuccess", encstring);
						endNFCSession();
					}

				} catch (IOException e) {
					String s = errno+":" + e.getLocalizedMessage();
					Log.e(mtag, s );
					// These codes mark a failure in the final state write only, when the result is
					// already prepared.
					if (errno == 12002 || errno == 12004) {
						// Only the final state write failed: report the prepared result
						UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultSuccess", encstring);
						endNFCSession();
					} else {

						//Toast(at UIThread)
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(currentActivity, strRetry, Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					// Any other failure is reported with the current errno and ends the session.
					String s = errno+":" + e.getLocalizedMessage();
					Log.e(mtag, s );
					UnityPlayer.UnitySendMessage("NFCCEHandler", "OnResultError", s);
					endNFCSession();
				} finally {
					try {
						tagnfca.close();
						Log.d(mtag, "nfca closed");
					} catch (Exception e) {
						e.printStackTrace();
					}
					UnityPlayer.UnitySendMessage("NFCCEHandler", "OnProgress", "tag closed");
					// Clears nfca only if it still holds this worker's tag, so a tag claimed by a
					// later session is left alone.
					if (nfca == tagnfca) nfca = null;
				}

			}
		}).start();
	}

	// Blocks that are read from the tag
	protected boolean isReadBlock(int n) {
		// Block start pages whose data is read; in the range 8 to 220 these are 20 of the 54
		// blocks, and every other block is filled with zeros.
		if (n == 8 || n == 16 || n == 24 || n == 32 || n == 40 ||
				n == 48 || n == 52 || n == 56 || n == 60){
			return true;
		}
		if (n == 64 || n == 68
				|| n == 72 || n == 76
				|| n == 80 || n == 84) {
			return true;
		}
		if (n == 104) {
			return true;
		}
		if (n == 192 || n == 200 || n == 208 || n == 216) {
			return true;
		}
		return false;
	}

}
