// Stand-in set-up: starts the loopback stand-in server and points the company's host names at it.
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in set-up shared by the tests and the start command: runs one CompanyServer per JVM with
 * HTTPS on port 443 of a loopback address picked at start, points the company's host names at it
 * through the file named by jdk.net.hosts.file (set here when the JVM was not started with it) and
 * makes its self-signed certificate (made with the JDK's keytool) trusted by HttpURLConnection and
 * Apache HttpClient.
 */
public final class StandIn {

	private static CompanyServer server;

	public static synchronized CompanyServer start() throws Exception {
		if (server != null)
			return server;
		File dir = new File(System.getProperty("java.io.tmpdir"), "standin-" + ProcessHandle.current().pid());
		dir.mkdirs();
		String hostsFile = System.getProperty("jdk.net.hosts.file");
		if (hostsFile == null) {
			hostsFile = new File(dir, "hosts").getPath();
			System.setProperty("jdk.net.hosts.file", hostsFile);
		}
		String[] hosts = { CompanyServer.ACCOUNTS, CompanyServer.LEADERBOARDS, CompanyServer.GAMES, CompanyServer.API };
		File keys = new File(dir, "server.p12");
		char[] pass = "standin".toCharArray();
		if (!keys.exists()) {
			StringBuilder san = new StringBuilder("SAN=");
			for (String host : hosts)
				san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "30", "-alias", "standin", "-dname", "CN=" + hosts[0], "-ext", san.toString(),
					"-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "standin").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			if (p.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keys)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		Random random = new Random();
		HttpsServer https = null;
		String ip = null;
		for (int attempt = 0; https == null; attempt++) {
			ip = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(250));
			try {
				https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip), 443), 0);
			} catch (java.net.BindException e) {
				if (attempt > 20)
					throw e;
			}
		}
		CompanyServer company = new CompanyServer();
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", company);
		https.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-server");
			t.setDaemon(true);
			return t;
		}));
		https.start();

		StringBuilder lines = new StringBuilder("127.0.0.1 localhost\n");
		for (String host : hosts)
			lines.append(ip).append(' ').append(host).append('\n');
		final File hostsPath = new File(hostsFile);
		Files.writeString(hostsPath.toPath(), lines);
		// the names must not lead to a dead address once this JVM (and its server) is gone
		Runtime.getRuntime().addShutdownHook(new Thread(hostsPath::delete));

		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		SSLContext.setDefault(ssl);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		server = company;
		return server;
	}
}
