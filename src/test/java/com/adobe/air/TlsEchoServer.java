package com.adobe.air;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS echo server on localhost for the tests, on a self-signed key that keytool makes at test time.
 * It echoes what each connection sends and keeps all that it received. TLS runs over the TCP
 * connections that it accepts, so that it can also reset them.
 */
class TlsEchoServer
{
	static final char[] PASSWORD = "changeit".toCharArray();

	private static KeyStore sKeyStore = null;

	private final ServerSocket mServer;
	private final SSLSocketFactory mFactory;
	private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
	private final List<Socket> mClients = new ArrayList<Socket>();
	private final List<Socket> mConnections = new ArrayList<Socket>();
	private int mEnded = 0;

	/**
	 * Make a key pair and its self-signed certificate for the host name localhost with keytool,
	 * valid 2020/01/02 03:04:05 to 2120/01/02 03:04:05 GMT.
	 * @param dname - subject and issuer DN
	 * @return key store holding the pair under the alias "server"
	 */
	static KeyStore makeKeyStore(String dname) throws Exception
	{
		File file = File.createTempFile("server", ".p12");
		file.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-J-Duser.timezone=GMT",
				"-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", dname,
				"-startdate", "2020/01/02 03:04:05", "-validity", "36524", "-ext", "SAN=dns:localhost").inheritIO().start();
		if (keytool.waitFor() != 0)
		{
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file))
		{
			keyStore.load(in, PASSWORD);
		}
		file.delete();
		return keyStore;
	}

	/** The server's key store, made once. */
	static synchronized KeyStore keyStore() throws Exception
	{
		if (sKeyStore == null)
		{
			sKeyStore = makeKeyStore("CN=localhost, OU=Unit, O=Acme, L=Munich, ST=Bavaria, C=DE");
		}
		return sKeyStore;
	}

	static X509Certificate certificate() throws Exception
	{
		return (X509Certificate) keyStore().getCertificate("server");
	}

	/**
	 * A client context that trusts the server's certificate, as a device's CA store would.
	 */
	static SSLContext trustingContext() throws Exception
	{
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null);
		trusted.setCertificateEntry("server", certificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}

	TlsEchoServer() throws Exception
	{
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		mFactory = context.getSocketFactory();
		mServer = new ServerSocket(0, 10, InetAddress.getByName("localhost"));
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket client = mServer.accept();
						new Thread(new Runnable()
						{
							public void run()
							{
								echo(client);
							}
						}).start();
					}
				}
				catch (Exception e)
				{
				}
			}
		}).start();
	}

	private void echo(Socket connection)
	{
		byte[] buffer = new byte[1024];
		try
		{
			SSLSocket client = (SSLSocket) mFactory.createSocket(connection, null, connection.getPort(), true);
			client.setUseClientMode(false);
			synchronized (this)
			{
				mClients.add(client);
				mConnections.add(connection);
			}
			int n;
			while ((n = client.getInputStream().read(buffer)) > 0)
			{
				synchronized (this)
				{
					mReceived.write(buffer, 0, n);
				}
				client.getOutputStream().write(buffer, 0, n);
				client.getOutputStream().flush();
			}
		}
		catch (Exception e)
		{
		}
		synchronized (this)
		{
			mEnded++;
		}
	}

	int port()
	{
		return mServer.getLocalPort();
	}

	synchronized String received()
	{
		return mReceived.toString();
	}

	/** Number of connections whose client closed its end or failed. */
	synchronized int ended()
	{
		return mEnded;
	}

	/**
	 * Close the server's end of every connection.
	 * @param reset - close the TCP connections abortively, so that the client sees a connection reset
	 */
	synchronized void closeClients(boolean reset) throws Exception
	{
		for (Socket client : reset ? mConnections : mClients)
		{
			if (reset)
			{
				client.setSoLinger(true, 0);
			}
			client.close();
		}
	}

	void close() throws Exception
	{
		mServer.close();
		closeClients(false);
	}
}
