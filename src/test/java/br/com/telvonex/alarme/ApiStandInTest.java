package br.com.telvonex.alarme;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import br.com.telvonex.alarme.common.AlarmDBHelper;
import br.com.telvonex.alarme.utils.MandrillMailSender;
import br.com.telvonex.alarme.utils.ParamBean;
import br.com.telvonex.alarme.utils.PhotoStore;
import br.com.telvonex.alarme.utils.RestClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.AlarmApi;

/** AlarmApi, RestClient and MandrillMailSender against the stand-in server (issue 3, issue 8 item 7). */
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
	public void accountMadeByNewaccountSignsInOnlyWithItsPassword() {
		String email = "user" + id + "@example.com", imei = "35" + id;
		JSONObject made = post("newaccount", "imei", imei, "name", "Ana", "email", email, "password", "secret1",
				"device", "robolectric", "countryCode", "BR", "firstInstalledDate", "2024-01-01", "isPhone", "true");
		assertTrue(made.toString(), made.optBoolean("success"));
		assertFalse(made.optString("clientId").isEmpty());

		JSONObject in = post("authLogin", "email", email, "password", "secret1", "imei", imei, "device", "robolectric", "isPhone", "true");
		assertTrue(in.toString(), in.optBoolean("success"));
		assertEquals("Ana", in.optString("name"));
		assertFalse(in.optBoolean("active", true));
		assertEquals(made.optLong("phoneId"), in.optLong("phoneId"));
		assertEquals(made.optString("clientId"), in.optString("clientId"));

		JSONObject wrong = post("authLogin", "email", email, "password", "secret2", "imei", imei, "device", "robolectric", "isPhone", "true");
		assertFalse(wrong.optBoolean("success", true));
		assertEquals("INVALIDUSER", wrong.optString("message"));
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
	public void alertMailArrivesWithTheJpegOfThePhoto() throws Exception {
		String to = "owner" + id + "@example.com", name = "photo" + id;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("email", to).commit();
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);

		Host.alarmeService().get().sendEmail(name, photo);

		List<File> mails = StandIn.mails();
		File mail = mails.get(mails.size() - 1);
		JSONObject message = StandIn.lastMail().getJSONObject("message");
		assertEquals(to, message.getJSONArray("to").getJSONObject(0).getString("email"));
		JSONObject attachment = message.getJSONArray("attachments").getJSONObject(0);
		assertEquals(name + ".jpg", attachment.getString("name"));
		ImageReader jpeg = ImageIO.getImageReadersByFormatName("jpeg").next();
		jpeg.setInput(ImageIO.createImageInputStream(StandIn.attachment(mail, name + ".jpg")));
		assertEquals(64, jpeg.read(0).getWidth());
		assertEquals(48, jpeg.read(0).getHeight());
		assertFalse(new AlarmDBHelper(app).getUnsentPhoto().contains(PhotoStore.getPhotoPath() + "/" + name + ".jpg"));
	}

	@Test
	public void alertThatCannotGoIsQueuedForLater() throws Exception {
		AlarmeService service = Host.alarmeService().get();
		String to = "owner" + id + "@example.com", dir = PhotoStore.getPhotoPath() + "/";
		int kept = StandIn.mails().size();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("email", to).commit();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		service.sendEmail("offline" + id, photo);
		assertTrue(photo.isRecycled());
		shadowOf(cm).setActiveNetworkInfo(network);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("email", "no address").commit();
		service.sendEmail("noaddress" + id, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

		assertFalse(new MandrillMailSender("").sendAlert(app, to, "refused" + id + ".jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		assertEquals(kept, StandIn.mails().size());
		assertTrue(new AlarmDBHelper(app).getUnsentPhoto().containsAll(
				List.of(dir + "offline" + id + ".jpg", dir + "noaddress" + id + ".jpg", dir + "refused" + id + ".jpg")));
	}

	@Test
	public void verifyPurchaseGivesTheServersVerdict() throws Exception {
		String data = "{\"orderId\":\"" + id + "\",\"productId\":\"subscription\"}";
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			store.load(in, pass);
		}
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign((PrivateKey) store.getKey(store.aliases().nextElement(), pass));
		signer.update(data.getBytes(UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		assertEquals(Boolean.TRUE, AlarmApi.verifyPurchase(data, signature, true));
		assertEquals(Boolean.FALSE, AlarmApi.verifyPurchase(data.replace(id, id + "x"), signature, true));
		assertNull(AlarmApi.verifyPurchase("", signature, false));
	}

	@Test
	public void reverseGeocodeGivesTheAddressOfThePoint() {
		assertEquals("-23.55052, -46.63331, Stand-in City", AlarmApi.reverseGeocode(-23.55052, -46.63331));
		assertEquals("", AlarmApi.reverseGeocode(123, 0));
	}

	@Test
	public void downloadAudioSavesTheSoundInTheCache() throws Exception {
		String path = AlarmApi.downloadAudio(app, "siren" + id + ".wav", "token" + id);
		assertEquals(new File(app.getCacheDir(), "siren" + id + ".wav").getPath(), path);
		assertEquals("RIFF", new String(Files.readAllBytes(new File(path).toPath()), 0, 4, UTF_8));
		assertNull(AlarmApi.downloadAudio(app, "", "token" + id));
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
}
