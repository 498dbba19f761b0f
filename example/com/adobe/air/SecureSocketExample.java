/*
 * Walks one secure socket through its life from the command line, printing each step. It connects
 * to the host and port given as system properties and polls the state until connecting ends. A
 * certificate check is settled by the chosen action or, for ask, by clicking a dialog button. Once
 * connected, it prints the certificate's fields, sends one line and prints the reply before
 * closing. The main looper is run by hand because the dialog is posted to it.
 */
package com.adobe.air;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the native runtime's part: drives AndroidSecureSocket under Robolectric, the Android stand-in,
 * and prints what happens. Started by the README's example command; it asserts nothing.
 * System properties: host, port, action (ask, close or proceed), answer (continue or cancel), text.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureSocketExample
{
	/**
	 * Indexed by the number getSocketState returns: 2 is kConnecting, 3 kConnected, 4
	 * kCertificateCheck and 0 kNotConnected, as the checks below use them.
	 */
	private static final String[] STATES = {"kNotConnected", "kResolving", "kConnecting", "kConnected", "kCertificateCheck"};

	private AndroidSecureSocket mSocket = new AndroidSecureSocket();
	/**
	 * -1 matches no state, so the first poll always prints.
	 */
	private int mLastState = -1;

	/** Poll the state, running the UI thread meanwhile, until it is no longer kConnecting (or 20 s passed); print each new state. */
	private int pollState() throws Exception
	{
		// 2000 rounds of 10 ms give the 20 s bound; on timeout the last state seen, still
		// kConnecting, is returned.
		for (int i = 0; i < 2000; i++)
		{
			int state = mSocket.getSocketState();
			if (state != mLastState)
			{
				System.out.println("state: " + STATES[state]);
				mLastState = state;
			}
			if (state != 2)
			{
				return state;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return mLastState;
	}

	@Test
	public void run() throws Exception
	{
		String action = System.getProperty("action", "ask");
		SSLSecurityDialog.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		mSocket.createSSLSocket(System.getProperty("host", "localhost"), Integer.parseInt(System.getProperty("port", "8443")));
		int state = pollState();
		if (state == 4)
		{
			// The list position gives the number setCertErrAction takes: ask 0, close 1, proceed
			// 2.
			mSocket.setCertErrAction(Arrays.asList("ask", "close", "proceed").indexOf(action));
			if (action.equals("ask"))
			{
				AlertDialog dialog = null;
				// The dialog is built in a task posted to the main looper, so it exists only after
				// idle() has run that task.
				for (int i = 0; i < 2000 && dialog == null; i++)
				{
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(10);
					dialog = ShadowAlertDialog.getLatestAlertDialog();
				}
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
				boolean goOn = System.getProperty("answer", "continue").equals("continue");
				System.out.println("user clicks: " + (goOn ? "Continue" : "Cancel"));
				// The click records the answer and releases the thread waiting in
				// SSLSecurityDialog.show().
				dialog.getButton(goOn ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			state = pollState();
		}
		// After Cancel, close or a failed connect the run ends here without sending.
		if (state != 3)
		{
			return;
		}
		System.out.println("hasServerCertificate: " + mSocket.hasServerCertificate());
		for (boolean subject : new boolean[] {true, false})
		{
			System.out.println((subject ? "subject" : "issuer") + ": CN=" + mSocket.serverCertCN(subject) + " O=" + mSocket.serverCertOrg(subject)
					+ " OU=" + mSocket.serverCertOU(subject) + " L=" + mSocket.serverCertLoc(subject) + " ST=" + mSocket.serverCertState(subject)
					+ " C=" + mSocket.serverCertCountry(subject) + "\n  DN: " + mSocket.serverCertDN(subject));
		}
		System.out.println("not before: " + Arrays.toString(mSocket.serverCertNotBefore()) + ", not after: " + Arrays.toString(mSocket.serverCertNotAfter()));
		System.out.println("serial: " + Arrays.toString(mSocket.serverCertSerial()) + ", version: " + mSocket.serverCertVersion()
				+ ", key: " + mSocket.serverCertPKOID(true) + ", signature OID: " + mSocket.serverCertAlgoOID(true));
		String text = System.getProperty("text", "hello");
		System.out.println("send: " + text);
		// The newline goes out with the text, and trim() drops it from the reply again.
		mSocket.sendDatatoServer((text + "\n").getBytes());
		byte[] buffer = new byte[4096];
		int n = 0;
		// A return of 0 means no data yet, so this retries up to 2000 times without sleeping.
		for (int i = 0; i < 2000 && n == 0; i++)
		{
			n = mSocket.receiveDataFromServer(buffer);
		}
		System.out.println("received: " + new String(buffer, 0, n).trim());
		mSocket.closeSocket();
		for (int i = 0; i < 2000 && mSocket.getSocketState() != 0; i++)
		{
			Thread.sleep(10);
		}
		System.out.println("state: " + STATES[mSocket.getSocketState()]);
	}
}
