package build;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sparklingsociety.isoengine.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Checks the build's own pipeline: aapt's resource apk and the served HttpClient under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

	@Test
	public void manifestAndResourcesFromAaptResolve() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(com.sparklingsociety.cigbasis.R.string.app_name, R.string.app_name);
		assertEquals(app.getString(R.string.app_name), app.getString(app.getApplicationInfo().labelRes));
		assertEquals("game.Game", app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
	}

	@Test
	public void httpClientRunsBesideAndroidAll() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					while (!in.readLine().isEmpty()) { }
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			answer.start();
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			HttpPost post = new HttpPost("http://localhost:" + server.getLocalPort() + "/");
			BufferedReader body = new BufferedReader(new InputStreamReader(new DefaultHttpClient(params).execute(post).getEntity().getContent()));
			assertEquals("ok", body.readLine());
			answer.join();
		}
	}
}
