/*
 * Checks the socket against a local TLS echo server across several outcomes. Each test connects,
 * polls the asynchronous state until it settles, and then checks that state or what the server
 * received. The outcomes are connecting, refusal and the certificate check with its close, proceed
 * and ask answers. Data flow both ways, and the connection ends by orderly close or reset. The
 * process-wide default SSLContext decides whether the server's self-signed certificate is trusted,
 * so each test's changes are undone in tearDown.
 */
package com.adobe.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives AndroidSecureSocket as its native host does: createSSLSocket, then polling getSocketState.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSecureSocketTest
{
	/**
	 * Same numbers as the socket's states: 0 kNotConnected, 3 kConnected, 4 kCertificateCheck.
	 */
	private static final int NOT_CONNECTED = 0;
	private static final int CONNECTED = 3;
	private static final int CERTIFICATE_CHECK = 4;

	/**
	 * Kept so tearDown can restore it after a test replaced the default with setDefault; otherwise
	 * later tests would trust the server too.
	 */
	private SSLContext mDeviceContext;
	private TlsEchoServer mServer;
	private AndroidSecureSocket mSocket = new AndroidSecureSocket();

	@Before
	public void setUp() throws Exception
	{
		mDeviceContext = SSLContext.getDefault();
		mServer = new TlsEchoServer();
	}

	@After
	public void tearDown() throws Exception
	{
		SSLContext.setDefault(mDeviceContext);
		mServer.close();
	}

	/** Poll the socket's state, running the UI thread meanwhile, until it is the expected one or 10 s passed. */
	private void awaitState(int state) throws Exception
	{
		// 1000 rounds of 10 ms give the 10 s bound; idle() runs UI tasks such as the dialog while
		// waiting.
		for (int i = 0; i < 1000 && mSocket.getSocketState() != state; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(state, mSocket.getSocketState());
	}

	/** Connect to the server, whose certificate the device trusts. */
	private void connectTrusted() throws Exception
	{
		// With this default the server's certificate passes, so the socket reaches kConnected;
		// without it, kCertificateCheck follows instead.
		SSLContext.setDefault(TlsEchoServer.trustingContext());
		mSocket.createSSLSocket("localhost", mServer.port());
		awaitState(CONNECTED);
	}

	@Test
	public void connectsToTrustedServer() throws Exception
	{
		connectTrusted();
		assertTrue(mSocket.hasServerCertificate());
	}

	@Test
	public void certificateForAnotherHostNameIsRefused() throws Exception
	{
		SSLContext.setDefault(TlsEchoServer.trustingContext());
		mSocket.createSSLSocket("127.0.0.1", mServer.port());
		awaitState(NOT_CONNECTED);
	}

	@Test
	public void untrustedCertificateIsClosedOrTrustedForTheSession() throws Exception
	{
		// tearDown restored the device default, which does not trust the server, so this
		// connection stops at kCertificateCheck.
		mSocket.createSSLSocket("localhost", mServer.port());
		awaitState(CERTIFICATE_CHECK);
		// Action 1 (close) drops the connection; the same socket object is then reused for the
		// second attempt.
		mSocket.setCertErrAction(1);
		awaitState(NOT_CONNECTED);

		mSocket.createSSLSocket("localhost", mServer.port());
		awaitState(CERTIFICATE_CHECK);
		// Action 2 (proceed) accepts the certificate for this connection.
		mSocket.setCertErrAction(2);
		awaitState(CONNECTED);
	}

	/** Wait for the dialog that follows the last one shown, or fail after 10 s. */
	private AlertDialog awaitDialog(AlertDialog last) throws Exception
	{
		// Compared by reference, so passing the previous dialog waits for a newly shown one rather
		// than returning the old one.
		for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == last; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotSame(last, ShadowAlertDialog.getLatestAlertDialog());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void userIsAskedAboutUntrustedCertificate() throws Exception
	{
		SSLSecurityDialog.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		mSocket.createSSLSocket("localhost", mServer.port());
		awaitState(CERTIFICATE_CHECK);
		// Action 0 asks the user, which needs the activity handed to SSLSecurityDialog above.
		mSocket.setCertErrAction(0);
		AlertDialog dialog = awaitDialog(null);
		String message = shadowOf(dialog).getMessage().toString();
		// The message holds the host and, from the certificate, the subject with O=Acme and the
		// validity end.
		assertTrue(message, message.contains("localhost") && message.contains("O=Acme") && message.contains("Valid until"));
		// Cancel answers "none", and the connection ends.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitState(NOT_CONNECTED);

		mSocket.createSSLSocket("localhost", mServer.port());
		awaitState(CERTIFICATE_CHECK);
		mSocket.setCertErrAction(0);
		// Continue answers "session", and the connection completes.
		awaitDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitState(CONNECTED);
	}

	/** Wait until the server received the text, or fail after 10 s. */
	private void awaitReceived(String text) throws Exception
	{
		// received() holds all bytes from every connection so far, so the whole expected text is
		// compared.
		for (int i = 0; i < 1000 && !mServer.received().equals(text); i++)
		{
			Thread.sleep(10);
		}
		assertEquals(text, mServer.received());
	}

	@Test
	public void sendsBytesToServer() throws Exception
	{
		connectTrusted();
		mSocket.sendDatatoServer("hello".getBytes());
		awaitReceived("hello");
		String text = "hello";
		// Sends the 94 printable characters from '!' to '~' one byte per call; the server must get
		// them in order after "hello".
		for (char c = '!'; c <= '~'; c++)
		{
			mSocket.sendDatatoServer(new byte[] {(byte) c});
			text += c;
		}
		awaitReceived(text);
	}

	@Test
	public void receivesBytesUntilServerCloses() throws Exception
	{
		connectTrusted();
		byte[] buffer = new byte[64];
		// Nothing was sent yet, so 0 bytes come back while the connection stays kConnected; 0
		// means no data now, not the end.
		assertEquals(0, mSocket.receiveDataFromServer(buffer));
		assertEquals(CONNECTED, mSocket.getSocketState());
		mSocket.sendDatatoServer("ping".getBytes());
		int n = 0;
		for (int i = 0; i < 1000 && n == 0; i++)
		{
			n = mSocket.receiveDataFromServer(buffer);
		}
		assertEquals("ping", new String(buffer, 0, n));

		// false closes the server's TLS sockets, an orderly close rather than a reset.
		mServer.closeClients(false);
		awaitReceiveEnds(buffer);
	}

	/** Receive until the state is kNotConnected, each call giving 0 bytes, or fail after 1000 calls. */
	private void awaitReceiveEnds(byte[] buffer)
	{
		// Bounded by call count, not time, since nothing sleeps here.
		for (int i = 0; i < 1000 && mSocket.getSocketState() != NOT_CONNECTED; i++)
		{
			assertEquals(0, mSocket.receiveDataFromServer(buffer));
		}
		assertEquals(NOT_CONNECTED, mSocket.getSocketState());
	}

	@Test
	public void connectionResetEndsReceiving() throws Exception
	{
		connectTrusted();
		// true closes the raw TCP connections with linger 0, so the client sees a connection
		// reset.
		mServer.closeClients(true);
		awaitReceiveEnds(new byte[64]);
	}

	@Test
	public void closeEndsTheConnection() throws Exception
	{
		connectTrusted();
		mSocket.closeSocket();
		awaitState(NOT_CONNECTED);
		for (int i = 0; i < 1000 && mServer.ended() == 0; i++)
		{
			Thread.sleep(10);
		}
		// Exactly one connection existed, and the server counts it as ended once its read loop
		// stops.
		assertEquals(1, mServer.ended());
	}

	@Test
	public void readsServerCertificateFields() throws Exception
	{
		connectTrusted();
		X509Certificate cert = TlsEchoServer.certificate();
		assertTrue(mSocket.hasServerCertificate());
		assertTrue(mSocket.hasDN(true) && mSocket.hasDN(false));
		assertEquals("localhost", mSocket.serverCertCN(true));
		// The certificate is self-signed, so the issuer's CN equals the subject's.
		assertEquals("localhost", mSocket.serverCertCN(false));
		assertEquals("Acme", mSocket.serverCertOrg(true));
		assertEquals("Unit", mSocket.serverCertOU(true));
		assertEquals("Munich", mSocket.serverCertLoc(true));
		assertEquals("Bavaria", mSocket.serverCertState(true));
		assertEquals("DE", mSocket.serverCertCountry(true));
		assertEquals("CN=localhost, OU=Unit, O=Acme, L=Munich, ST=Bavaria, C=DE", mSocket.serverCertDN(false));
		assertArrayEquals(cert.getEncoded(), mSocket.serverCertEncoded());
		assertArrayEquals(cert.getSerialNumber().toByteArray(), mSocket.serverCertSerial());
		assertEquals(3, mSocket.serverCertVersion());
		// The expected arrays hold the keytool dates 2020/01/02 and 2120/01/02, 03:04:05 GMT, as
		// years since 1900, zero-based month, then day, hour, minute and second.
		assertArrayEquals(new int[] {120, 0, 2, 3, 4, 5}, mSocket.serverCertNotBefore());
		assertArrayEquals(new int[] {220, 0, 2, 3, 4, 5}, mSocket.serverCertNotAfter());
		assertEquals("RSA", mSocket.serverCertPKOID(true));
		assertArrayEquals(cert.getPublicKey().getEncoded(), mSocket.serverCertPubKey());
		assertEquals("1.2.840.113549.1.1.11", mSocket.serverCertAlgoOID(true));
		assertArrayEquals(cert.getSigAlgParams(), mSocket.serverCertAlgo());
		assertNull(mSocket.serverCertIssuer());
		assertNull(mSocket.serverCertSubject());
	}

	@Test
	public void dnLookupKeepsQuotedValueWholeAndGivesNullForMissingAttribute() throws Exception
	{
		// Sets the certificate list directly, with no connection; the DN's escaped comma makes
		// "Acme, Inc." one OU value and leaves out O.
		mSocket.certificates = Arrays.asList(TlsEchoServer.makeKeyStore("CN=Odd, OU=Acme\\, Inc.").getCertificate("server"));
		// The OU value comes back whole, with quotes around it, and the comma inside does not
		// split it.
		assertEquals("\"Acme, Inc.\"", mSocket.serverCertOU(true));
		assertNull(mSocket.serverCertOrg(true));
		assertEquals("Odd", mSocket.serverCertCN(true));
	}

	@Test
	public void portWhereNothingListensEndsNotConnected() throws Exception
	{
		// Binding to port 0 picks a free port, and closing it leaves no listener there, so the
		// connect fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		mSocket.createSSLSocket("localhost", closed.getLocalPort());
		awaitState(NOT_CONNECTED);
	}

	@Test
	public void serverThatEndsTheHandshakeEndsNotConnected() throws Exception
	{
		final ServerSocket plain = new ServerSocket(0);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Accepts plain TCP and closes at once, so the TLS handshake fails before any
					// certificate check.
					plain.accept().close();
				}
				catch (Exception e)
				{
				}
			}
		}).start();
		mSocket.createSSLSocket("localhost", plain.getLocalPort());
		awaitState(NOT_CONNECTED);
		plain.close();
	}
}
