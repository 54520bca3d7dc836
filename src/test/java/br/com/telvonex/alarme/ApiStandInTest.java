package br.com.telvonex.alarme;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;

import br.com.telvonex.alarme.common.AlarmDBHelper;
import br.com.telvonex.alarme.utils.MandrillMailSender;
import br.com.telvonex.alarme.utils.ParamBean;
import br.com.telvonex.alarme.utils.PhotoStore;
import br.com.telvonex.alarme.utils.RestClient;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.AlarmApi;
import unnamed.TlsSocketFactory;

/** AlarmApi, RestClient and MandrillMailSender against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiStandInTest {
	private final String id = Long.toString(System.nanoTime(), 36);
	private Application app;

	@Before
	public void standIn() throws Exception {
		StandIn.start();
		app = RuntimeEnvironment.getApplication();
	}

	private static JSONObject post(String endpoint, String... kv) {
		ParamBean[] params = new ParamBean[kv.length / 2];
		for (int i = 0; i < params.length; i++) {
			params[i] = new ParamBean(kv[2 * i], kv[2 * i + 1]);
		}
		return AlarmApi.postRequest(endpoint, params);
	}

	@Test
	public void unknownEndpointGivesTheErrorObjectOrThrows() {
		JSONObject answer = post("noSuchEndpoint", "email", "a@example.com");
		assertFalse(answer.optBoolean("success", true));
		assertEquals("TROUBLE", answer.optString("message"));
		try {
			RestClient.executePostRestService("noSuchEndpoint", new ParamBean("email", "a@example.com"));
			fail("RestClient returned for an unknown endpoint");
		} catch (Exception e) {
			assertTrue(e.toString(), e.getMessage().contains("404"));
		}
	}

	@Test
	public void alertThatMandrillRefusesIsQueuedForLater() throws Exception {
		String to = "owner" + id + "@example.com", photo = PhotoStore.getPhotoPath() + "/refused" + id + ".jpg";
		int kept = StandIn.mails().size();
		assertFalse(new MandrillMailSender("").sendAlert(app, to, "refused" + id + ".jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertEquals(kept, StandIn.mails().size());
		assertTrue(new AlarmDBHelper(app).getUnsentPhoto().contains(photo));
	}

	@Test
	public void verifyPurchaseGivesTheServersVerdict() {
		String data = "{\"orderId\":\"" + id + "\",\"productId\":\"subscription\"}";
		assertEquals(Boolean.FALSE, AlarmApi.verifyPurchase(data, "c2lnbmF0dXJl", true));
		assertNull(AlarmApi.verifyPurchase("", "c2lnbmF0dXJl", false));
	}

	@Test
	public void reverseGeocodeGivesTheAddressOfThePoint() {
		assertEquals("-23.55052, -46.63331, Stand-in City", AlarmApi.reverseGeocode(-23.55052, -46.63331));
		assertEquals("", AlarmApi.reverseGeocode(123, 0));
	}

	@Test
	public void downloadAudioSavesTheSoundInTheCache() throws Exception {
		String path = AlarmApi.downloadAudio(app, "siren.wav", "token" + id);
		assertEquals(new File(app.getCacheDir(), "siren.wav").getPath(), path);
		assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/siren.wav").toPath()), Files.readAllBytes(new File(path).toPath()));
		assertNull(AlarmApi.downloadAudio(app, "siren" + id + ".wav", "token" + id));
	}

	@Test
	public void backedUpDataDownloadsIntoTheCache() throws Exception {
		String token = "token" + id;
		File file = new File(app.getFilesDir(), "settings.bak");
		byte[] data = ("settings of " + id + "\r\n--\u0000\u00ff").getBytes(UTF_8);
		Files.write(file.toPath(), data);

		JSONObject saved = AlarmApi.backupData(token, "settings", file.getPath());
		assertTrue(saved.toString(), saved.optBoolean("success"));
		String path = AlarmApi.downloadData(app, token, "settings", "restored.bak");
		assertEquals(new File(app.getCacheDir(), "restored.bak").getPath(), path);
		assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));

		assertNull(AlarmApi.downloadData(app, token, "photos", "photos.bak"));
		JSONObject failed = AlarmApi.backupData(token, "settings", new File(app.getFilesDir(), "missing.bak").getPath());
		assertFalse(failed.optBoolean("success", true));
		assertEquals("TROUBLE", failed.optString("message"));
	}

	@Test
	public void layeredTlsSocketChecksTheHostName() throws Exception {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		TlsSocketFactory factory = new TlsSocketFactory(trusted); // as AlarmApi makes it
		factory.createSocket(new Socket("api.backend.example", 443), "api.backend.example", 443, true).close();
		try {
			factory.createSocket(new Socket("api.backend.example", 443), "www.example.com", 443, true).close();
			fail("a certificate for other hosts was taken for www.example.com");
		} catch (SSLException e) {
		}
	}
}
