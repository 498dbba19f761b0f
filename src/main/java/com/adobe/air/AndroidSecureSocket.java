package com.adobe.air;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

public class AndroidSecureSocket
{

	private static final String LOG_TAG = "AndroidSecureSocket";

	private SSLSocket mSocket = null;

	CertPath certPath;
	List<? extends Certificate> certificates;
	private volatile socketState mState;
	private volatile certErr_action mCertErrAction;
	/** Number of bytes read by the last receive call, written by the reader thread */
	private int readByteLength = 0;
	private String ipHost;
	private int ipPort;

	/**
	 * State of AndroidSecureSocket object. The object transits from
	 * kNotConnected --> kResolving --> kConnecting --> kConnected If err then
	 * the state moves to kNotConnected
	 */
	private enum socketState
	{
		kNotConnected, kResolving, kConnecting, kConnected, kCertificateCheck, kNumStates
	}
	
	/**Certificate Error action. Triggered based on the botton selection on SSLSecurityDialog.
	 * 
	 */
	private enum certErr_action
	{
		kAskUser, kClose, kProceed, kWaiting
	}

	/**The strings which are returned on close or proceed with the certificate usage. 
	 */
	private static final String USER_ACTION_TRUST_SESSION = "session";
	private static final String USER_ACTION_TRUST_NONE = "none";

	/**
	 * def. constructor.
	 */
	public AndroidSecureSocket()
	{

	}

	/**
	 * Initiate SSLSocket and SSLSocketFactory based on the URL, hostname and
	 * IP.
	 * 
	 * @param host
	 *            IPAddress of the host
	 * @param port
	 *            Port number on which the URL is trying to connect
	 */
	public void createSSLSocket(final String host, final int port)
	{
		ipHost = host;
		ipPort = port;
		mState = socketState.kConnecting;
		new Thread(new Runnable()
		{
			public void run()
			{
				SSLSocketFactory sslsocketfactory;
				try
				{
					sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
					mSocket = (SSLSocket) sslsocketfactory.createSocket(host, port);
					mSocket.startHandshake();
					if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, mSocket.getSession()))
					{
						mSocket.close();
						mState = socketState.kNotConnected;
						return;
					}
					mState = socketState.kConnected;
				}
				catch (SSLHandshakeException e)
				{
					mSocket = null;
					Throwable t0 = e.getCause();
					Throwable t = t0 == null ? null : t0.getCause();
					if (!(t instanceof CertPathValidatorException))
					{
						mState = socketState.kNotConnected;
						return;
					}
					CertPathValidatorException cex = (CertPathValidatorException) t;
					certPath = cex.getCertPath();
					certificates = certPath.getCertificates();
					mCertErrAction = certErr_action.kWaiting;
					mState = socketState.kCertificateCheck;
					while (mCertErrAction == certErr_action.kWaiting ) 
					{
						try
						{
							Thread.sleep(6);
						}
						catch (InterruptedException e1)
						{							
						}			
					}
					String userAction = USER_ACTION_TRUST_NONE;
					switch (mCertErrAction)
					{
						case kClose:
							userAction = USER_ACTION_TRUST_NONE;
							break;
						case kProceed:
							userAction = USER_ACTION_TRUST_SESSION;
							break;
						default:
							try
							{
								userAction = new SSLSecurityDialog().show(host, certificates.get(0).getEncoded());
							}
							catch (CertificateEncodingException e1)
							{
							}						
							break;
					}
					setShowDialogStatus(userAction);
				}
				catch (Exception e)
				{
					mState = socketState.kNotConnected;
					return;
				}
			}
		}).start();
	}

	/**
	 * To check if the connection to the server is in Active state.
	 * The flow is from kNotConnected --> kResolving --> kConnecting --> kConnected
	 * @return ordinal of the current socket state
	 */
	public int getSocketState()
	{
		return mState.ordinal();
	}

	/**
	 * Check whether the server certificate has a subject or issuer DN.
	 * @param subjectDN
	 *     true   - subject
	 *     false  - issuer
	 * @return true : If the DN is present
	 *         false : If no DN is present or no certificate is available
	 */
	public boolean hasDN(boolean subjectDN)
	{
		boolean lReturn = false;
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			Principal dn ;
			if (subjectDN)
				dn = cert.getSubjectDN();
			else
				dn = cert.getIssuerDN();
			if (dn != null )
			{
				lReturn = true;
			}
		}
		catch (Exception e)
		{
		}
		return lReturn;
	}

	/**
	 * Check if server certificate exists. If available, a true state is returned.
	 * This flag is used when no server certificate is available 
	 * @return lReturn
	 */
	public boolean hasServerCertificate()
	{
		boolean lReturn = true;
		if (this.certificates == null && mSocket != null)
		{
			try
			{
				this.certificates = Arrays.asList(mSocket.getSession().getPeerCertificates()); //certificates can be null
			}
			catch (SSLPeerUnverifiedException e)
			{
				Log.w("AdobeAIR", "Could not get SSL certificate information: " + e);
				return false;
			} 
		}
		if (this.certificates == null || this.certificates.isEmpty())
		{
			lReturn = false;
		}

		return lReturn;
	}

	/**
	 * The socket connection will be terminated, if SSL Handshake fails. Or the user 
	 * enters the security exception from the server. In those cases, it will trigger 
	 * handling createBadSslSocket routine along with the user option preference.
	 * @param leaf :Server certificate 
	 * @param hostUrl : ip / url of the host
	 * @param portNumber : port number on which the connection request flows.
	 */
	public void createBadSslSocket(final Certificate leaf, final String hostUrl, final int portNumber)
	{
		// Create a trusted CA
		try
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(leaf.getEncoded());
			X509Certificate x509cert =(X509Certificate)CertificateFactory.getInstance("X.509").
			  generateCertificate(stream);
			KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
			ts.load(null);
			ts.setCertificateEntry("alias", x509cert);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
			keyManagerFactory.init(ts, null);
			KeyManager[] km = keyManagerFactory.getKeyManagers();

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
    	    trustManagerFactory.init(ts);
    	    TrustManager[] tm = trustManagerFactory.getTrustManagers();
			SSLContext sc = SSLContext.getInstance("TLS");
			try
			{
				sc.init(km, tm, null);
			}
			catch (KeyManagementException e)
			{
				throw new RuntimeException(e);
			}
			SSLSocketFactory sslf = sc.getSocketFactory();
			mSocket = (SSLSocket) sslf.createSocket(hostUrl, portNumber);
			mSocket.startHandshake();			
			mState = socketState.kConnected;
		}
		catch (Exception e)
		{
			mState = socketState.kNotConnected;
			return;
		}		
	}

	/**
	 * Return the RAW data byte array
	 * @param readInData
	 *  readInData - Array of bytes which gave to socket to store the incoming data
	 * @return
	 *  int - number of bytes read.
	 */
	public int receiveDataFromServer(final byte[] readInData)
	{
		Thread thread;
		readByteLength = 0;
		if (mSocket != null)
		{
			if(mSocket.isClosed())
			{
				mState = socketState.kNotConnected;
				return readByteLength;
			}
	 		thread = new Thread( new Runnable()
			{
				public void run()
				{
					try
					{
						mSocket.setSoTimeout(2);
						readByteLength = mSocket.getInputStream().read(readInData);	
						if(readByteLength < 0)
						{
			 				mState = socketState.kNotConnected;
			 				readByteLength = 0;
			 				return;
						}
					}
					catch(IOException ex)
					{	
						if (!(ex instanceof SocketTimeoutException))
						{
							mState = socketState.kNotConnected;
						}
						return;
					}
				}
			});
			thread.start();
			try 
			{
				thread.join();
			}
			catch(InterruptedException e)
			{			
			}
		}
		return readByteLength;
	}

	/**
	 * Send the data byte array to the server.
	 * @param dataToServer
	 * A thread is created to handle the sending data to the server; the call waits
	 * for it, so that the bytes go out in the order they were sent.
	 */
	public void sendDatatoServer(final byte [] dataToServer)
	{
		Thread thread;
		if (mSocket != null)
		{
			if(mSocket.isClosed())
			{
				mState = socketState.kNotConnected;
				return;
			}
	 		thread = new Thread( new Runnable()
			{
				public void run()
				{
					try
					{
						mSocket.getOutputStream().write(dataToServer);
						mSocket.getOutputStream().flush();
					}
					catch(IOException ex)
					{	
						mState = socketState.kNotConnected;
						return;
					}
				}
			});
			thread.start();
			try
			{
				thread.join();
			}
			catch(InterruptedException e)
			{
			}
		}		
	}

	/**
	 * Close the socket connection, if connected, and reset the local state variables.
	 */
	public void closeSocket()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if (mSocket != null)
				{
					if (mSocket.isConnected())
					{
						try
						{
							mSocket.close();
							mState = socketState.kNotConnected;
							mSocket = null;
							ipHost = null;
							ipPort = 0;
							certPath = null;
							certificates = null;

						}
						catch (IOException e)
						{
							return;
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Extract the value of one attribute from a DN string.
	 * @param dn - DN string in RFC1779 format
	 * @param param - attribute key, e.g. "CN"
	 * @return value - value of the attribute, or null if not found
	 */
	private String getSectionFromName(String dn, String param)
	{
		final String dnSplitExprPattern = "(?:^|,[\\r\\n\\t\\f\\v ]?)" + "(?:(?<name>[A-Z]+)=(?<val>\\\"(?:[^\\\"]|\\\"\\\")+\\\"|[^,]+))+";
		Pattern pattern = Pattern.compile(dnSplitExprPattern);
		Matcher matcher = pattern.matcher(dn);
		String value = null;
		while (matcher.find())
		{
			if (matcher.groupCount() == 2)
			{
				if (matcher.group(1).equals(param))
				{
					value = matcher.group(2);
					break;
				}
			}
		}
		return value;
	}

	/****************************************************************
	 * Basic certificate fields of the server certificate
	 ****************************************************************/
	/**
	 * Return the commonName  
	 * @param subjectOrIssCN
	 * @return String commonName
	 */
	public String serverCertCN(boolean subjectOrIssCN) 
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			X500Principal dn = null;
			if (subjectOrIssCN)
			{   dn = cert.getSubjectX500Principal(); }
			else
			{   dn = cert.getIssuerX500Principal(); }
			return getSectionFromName(dn.getName("RFC1779"), "CN");
		}
		catch (Exception e)
		{}
		return null;
	}

	/**
	 * Return the country name.
	 * @return Return the success status of the API
	 *        null : fail
	 *        CountryName : success
	 */
	public String serverCertCountry(boolean subjectOrIssC)
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			X500Principal dn = null;
			if (subjectOrIssC)
			{
				dn = cert.getSubjectX500Principal();
			}
			else
			{
				dn = cert.getIssuerX500Principal();
			}
			return getSectionFromName(dn.getName("RFC1779"), "C");
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Return the DN string
	 * @param subjectOrIssuer
	 * @return
	 */
	public String serverCertDN(boolean subjectOrIssuer)
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			String dn = null;
			X500Principal name = null;
			if (subjectOrIssuer)
			{
				name = cert.getSubjectX500Principal();
			}
			else
			{
				name = cert.getIssuerX500Principal();
			}
			dn = name.getName("RFC1779");
			return dn;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Encoded form of the server certificate.
	 * @return
	 */
	public byte[] serverCertEncoded()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			return cert.getEncoded();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Issuer unique ID of the certificate, one byte per bit
	  * @return certIssuerBool
	 */
	public byte[] serverCertIssuer()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			boolean[] certIssuerUniqueBool;
			certIssuerUniqueBool = cert.getIssuerUniqueID();
			byte[] certIssuerBool = new byte[certIssuerUniqueBool.length];
			for (int i = 0; i < certIssuerUniqueBool.length; i++)
			{
				certIssuerBool[i] = (byte) (certIssuerUniqueBool[i] ? 1 : 0);
			} 
			return certIssuerBool;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Get the Subject location string 
	 * @param subjectOrIssuer
	 * @return locationStr
	 */
	public String serverCertLoc(boolean subjectOrIssuer)
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			X500Principal dn = null;
			if (subjectOrIssuer)
			{
				dn = cert.getSubjectX500Principal();
			}
			else
			{
				dn = cert.getIssuerX500Principal();
			}
			String locationStr = dn.getName("RFC1779");
			locationStr = getSectionFromName(locationStr, "L");
			return locationStr;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * End of the validity period of the server certificate, in GMT.
	 * @return year - 1900, month, day, hour, minute, second
	 */
	public int[] serverCertNotAfter()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
			c.setTime(cert.getNotAfter());
			int calendarDate[] = new int[6];
			calendarDate[0] = c.get(Calendar.YEAR) - 1900;
			calendarDate[1] = c.get(Calendar.MONTH);
			calendarDate[2] = c.get(Calendar.DAY_OF_MONTH);
			calendarDate[3] = c.get(Calendar.HOUR_OF_DAY);
			calendarDate[4] = c.get(Calendar.MINUTE);
			calendarDate[5] = c.get(Calendar.SECOND);
			return calendarDate;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Start of the validity period of the server certificate, in GMT.
	 * @return year - 1900, month, day, hour, minute, second
	 */
	public int[] serverCertNotBefore()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);

			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
			c.setTime(cert.getNotBefore());
			int calendarDate[] = new int[6];
			calendarDate[0] = c.get(Calendar.YEAR) - 1900;
			calendarDate[1] = c.get(Calendar.MONTH);
			calendarDate[2] = c.get(Calendar.DAY_OF_MONTH);
			calendarDate[3] = c.get(Calendar.HOUR_OF_DAY);
			calendarDate[4] = c.get(Calendar.MINUTE);
			calendarDate[5] = c.get(Calendar.SECOND);
			return calendarDate;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Subject or issuer of the OU string
	 * @param subjectOrIssuer
	 * @return OUString
	 */
	public String serverCertOU(boolean subjectOrIssuer)
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			X500Principal dn = null;
			if (subjectOrIssuer)
			{
				dn = cert.getSubjectX500Principal();
			}
			else
			{
				dn = cert.getIssuerX500Principal();
			}
			String OUStr = dn.getName("RFC1779");
			OUStr = getSectionFromName(OUStr, "OU");
			return OUStr;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Subject or Issuer organization of the server certificate.
	 * @param subjectOrIssuer
	 * @return  Organization string
	 */
	public String serverCertOrg(boolean subjectOrIssuer)
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			X500Principal dn = null;
			if (subjectOrIssuer)
			{
				dn = cert.getSubjectX500Principal();
			}
			else
			{
				dn = cert.getIssuerX500Principal();
			}
			String orgStr = dn.getName("RFC1779");
			orgStr = getSectionFromName(orgStr, "O");
			return orgStr;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Algorithm name of the server certificate's public key
	 * @param isSubject
	 * @return
	 */
	public String serverCertPKOID(boolean isSubject)
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			String publicKey = null;
			if (isSubject)
			{
				publicKey = cert.getPublicKey().getAlgorithm();
			}
			return publicKey;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Encoded public key of the server certificate.
	 * @return
	 */
	public byte[] serverCertPubKey()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			return cert.getPublicKey().getEncoded();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public byte[] serverCertSerial()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			return cert.getSerialNumber().toByteArray();
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Check the STate string of the server 
	 * @param subjectOrIssST
	 * @return
	 */
	public String serverCertState(boolean subjectOrIssST)
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			X500Principal dn = null;
			if (subjectOrIssST)
				dn = cert.getSubjectX500Principal();
			else
				dn = cert.getIssuerX500Principal();
			String stateStr = dn.getName("RFC1779");
			stateStr = getSectionFromName(stateStr, "ST");
			return stateStr;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Subject unique ID of the certificate, one byte per bit.
	 * @return certSubject
	 *      null : false
	 *       certSubject : subject unique ID bytes
	 */
	public byte[] serverCertSubject()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			boolean[] certSubjectBool;
			certSubjectBool = cert.getSubjectUniqueID();
			byte[] certSubject = new byte[certSubjectBool.length];
			for (int i = 0; i < certSubjectBool.length; i++)
			{
				certSubject[i] = (byte) (certSubjectBool[i] ? 1 : 0);
			}
			return certSubject;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Gets the version number of the certificate.
	 * @return
	 */
	public int serverCertVersion()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			return cert.getVersion();
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * To get the signature parameters
	 * @return
	 */
	public byte[] serverCertAlgo()
	{
		try
		{
			X509Certificate cert = (X509Certificate) certificates.get(0);
			return cert.getSigAlgParams();
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	public String serverCertAlgoOID(boolean algoOID)
	{
		try
		{
			if(algoOID)
			{
				X509Certificate cert = (X509Certificate) certificates.get(0);
				return cert.getSigAlgOID();
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	public void setCertErrAction(int action)
	{
		mState = socketState.kConnecting;
		mCertErrAction = certErr_action.values()[action];
	}
	/**
	 * Apply the user's choice for an untrusted server certificate.
	 * @param preference
	 *      none     : Cancel the operation
	 *      session : Continue the operation
	 */
	public void setShowDialogStatus(String preference)
	{
		preference = preference.trim();
		if (preference.equals(USER_ACTION_TRUST_SESSION))
		{
			createBadSslSocket(certificates.get(0), ipHost, ipPort);
		}
		else if (preference.equals(USER_ACTION_TRUST_NONE))
		{
			mSocket = null;
			mState = socketState.kNotConnected;
		}
	}

}
