package com.adobe.air;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

/**
 * Dialog that asks the user whether to go on with a server whose certificate
 * could not be verified. It is shown on the UI thread of the host's activity.
 */
public class SSLSecurityDialog
{

	private static final String LOG_TAG = "SSLSecurityDialog";

	/**The strings which are returned on cancel or continue, as AndroidSecureSocket.setShowDialogStatus takes them.
	 */
	private static final String USER_ACTION_TRUST_SESSION = "session";
	private static final String USER_ACTION_TRUST_NONE = "none";

	/** Activity of the host, handed in once by the host */
	private static Activity sActivity = null;

	private String mUserAction = USER_ACTION_TRUST_NONE;
	private final CountDownLatch mAnswered = new CountDownLatch(1);

	/**
	 * Hand in the activity on which the dialog is shown.
	 * @param activity - the host's activity
	 */
	public static void setActivity(Activity activity)
	{
		sActivity = activity;
	}

	/**
	 * Show the dialog and block the calling thread until the user answers.
	 * Not to be called on the UI thread.
	 * @param host - name of the server
	 * @param certificate - DER encoded server certificate
	 * @return "session" if the user continues, "none" if the user cancels
	 */
	public String show(final String host, byte[] certificate)
	{
		String details = "";
		try
		{
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").
			  generateCertificate(new ByteArrayInputStream(certificate));
			details = "\n\nSubject: " + cert.getSubjectX500Principal().getName("RFC1779")
					+ "\nIssuer: " + cert.getIssuerX500Principal().getName("RFC1779")
					+ "\nValid from: " + cert.getNotBefore()
					+ "\nValid until: " + cert.getNotAfter();
		}
		catch (CertificateException e)
		{
			Log.w(LOG_TAG, "Could not read the server certificate: " + e);
		}
		final String message = "The certificate of " + host + " could not be verified." + details;
		sActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(sActivity)
					.setTitle("Security Warning")
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("Continue", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							answer(USER_ACTION_TRUST_SESSION);
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							answer(USER_ACTION_TRUST_NONE);
						}
					})
					.show();
			}
		});
		try
		{
			mAnswered.await();
		}
		catch (InterruptedException e)
		{
			return USER_ACTION_TRUST_NONE;
		}
		return mUserAction;
	}

	/**
	 * Record the user's answer and release the thread waiting in show().
	 * @param userAction - "session" or "none"
	 */
	private void answer(String userAction)
	{
		mUserAction = userAction;
		mAnswered.countDown();
	}

}
