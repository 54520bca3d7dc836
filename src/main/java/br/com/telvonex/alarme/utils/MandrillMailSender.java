package br.com.telvonex.alarme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import br.com.telvonex.alarme.R;
import br.com.telvonex.alarme.common.AlarmDBHelper;

import com.mandrill.exception.RequestFailedException;
import com.mandrill.model.MandrillAttachment;
import com.mandrill.model.MandrillHtmlMessage;
import com.mandrill.model.MandrillMessageRequest;
import com.mandrill.model.MandrillRecipient;
import com.mandrill.request.MandrillMessagesRequest;
import com.mandrill.request.MandrillRESTRequest;
import com.mandrill.util.MandrillConfiguration;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends mail through the Mandrill REST API. Each send builds a new HttpClient and shuts its
 * connection manager down when done, so no connection outlives one call.
 */
public class MandrillMailSender {

	private static MandrillMailSender instance;
	private HttpClient client;
	private MandrillRESTRequest request = new MandrillRESTRequest();
	private MandrillConfiguration config = new MandrillConfiguration();
	private MandrillMessagesRequest messagesRequest = new MandrillMessagesRequest();

	public MandrillMailSender(String mandrillApiKey) {
		super();
		init(mandrillApiKey);
	}

	/**
	 * Only the first call uses apiKey. Later calls return the existing instance and ignore the key
	 * they pass.
	 */
	public static final MandrillMailSender getSender(String apiKey) {
		if (instance == null) {
			instance = new MandrillMailSender(apiKey);
		}
		return instance;
	}

	private void init(String apiKey) {
		config.setApiKey(apiKey);
		config.setApiVersion("1.0");
		config.setBaseURL("https://mandrillapp.com/api");
		request.setConfig(config);
		messagesRequest.setRequest(request);
	}

	/**
	 * A new client is needed for every send because the previous send shut down its client's
	 * connection manager in its finally block.
	 */
	private void createHttpClient(){
		client = new DefaultHttpClient();
		request.setHttpClient(client);
	}

	/**
	 * Runs the request on the calling thread. A RequestFailedException is only printed, so the
	 * caller never learns whether the mail went out.
	 */
	public void sendWelcomeEmailBackground(String to, String name, String from, String corpo, String assunto) {

		createHttpClient();

		MandrillMessageRequest mmr = new MandrillMessageRequest();
		MandrillHtmlMessage message = new MandrillHtmlMessage();
		Map<String, String> headers = new HashMap<String, String>();
		message.setFrom_email(from);
		message.setFrom_name(name);
		message.setHeaders(headers);

		message.setHtml(corpo);
		message.setSubject(assunto);

		// The recipient's display name is the address itself.
		MandrillRecipient[] recipients = { new MandrillRecipient(to, to) };

		message.setTo(recipients);
		message.setTrack_clicks(true);
		message.setTrack_opens(true);

		String[] tags = { "Anti Theft Alarm", "Anti Theft", "Northwind" };
		message.setTags(tags);
		mmr.setMessage(message);

		try {
			messagesRequest.sendMessage(mmr);
		} catch (RequestFailedException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public void sendFeedback(Context ctx, String from, String feedback) {

		createHttpClient();

		MandrillMessageRequest mmr = new MandrillMessageRequest();
		MandrillHtmlMessage message = new MandrillHtmlMessage();
		Map<String, String> headers = new HashMap<String, String>();

		message.setFrom_email(from);
		// from must contain '@'. Otherwise indexOf returns -1 and substring throws. For example,
		// "abc@d" gives the sender name "abc".
		message.setFrom_name(from.substring(0, from.indexOf('@')));

		message.setHeaders(headers);

		message.setHtml(feedback);
		message.setSubject("FEEDBACK - Anti Theft Alarm");

		// Feedback always goes to the app's own address taken from resources, not to the user.
		MandrillRecipient[] recipients = { new MandrillRecipient(ctx.getString(R.string.email_from_name), ctx.getString(R.string.email_from_address)) };

		message.setTo(recipients);
		message.setTrack_clicks(true);
		message.setTrack_opens(true);

		String[] tags = { "Anti Theft Alarm", "Anti Theft", "Feedback" };
		message.setTags(tags);
		mmr.setMessage(message);

		try {
			messagesRequest.sendMessage(mmr);
		} catch (RequestFailedException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public void sendCollectUserInfoEmail(String email, String countryCode, String fromUser, String fromEmail, String targetEmail) {
	}

	/**
	 * Returns true only when sendMessage finished without throwing. A null or invalid recipient,
	 * no network, or any send failure queues the photo path in AlarmDBHelper for a later retry.
	 * bmp is always recycled, so the caller must not use it afterwards.
	 */
	public boolean sendAlert(Context ctx, String user, String fileName, Bitmap bmp) {
		
		boolean sucesso = false; 
		try {

			// The null test must come first, because the e-mail pattern's matcher cannot take
			// null.
			if (user == null || !Util.isEmailValid(user)  || !Util.isOnline(ctx)) {
				AlarmDBHelper db = new AlarmDBHelper(ctx);
				db.insertUnsentPhoto(PhotoStore.getPhotoPath() + "/" + fileName);
				return false;
			}
			createHttpClient();

			MandrillMessageRequest mmr = new MandrillMessageRequest();
			MandrillHtmlMessage message = new MandrillHtmlMessage();
			Map<String, String> headers = new HashMap<String, String>();

			message.setFrom_email(ctx.getString(R.string.email_de));
			message.setFrom_name(ctx.getString(R.string.email_from_name));

			message.setHeaders(headers);

			message.setHtml(ctx.getString(R.string.email_corpo));
			message.setSubject(ctx.getString(R.string.email_assunto));

			MandrillRecipient[] recipients = { new MandrillRecipient(user, user) };

			message.setTo(recipients);
			message.setTrack_clicks(true);
			message.setTrack_opens(true);

			String[] tags = { "Anti Theft Alarm", "Anti Theft", "Northwind" };
			message.setTags(tags);

			if( bmp != null){
				List<MandrillAttachment> listAtt = new ArrayList<MandrillAttachment>();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The full-quality JPEG and its Base64 copy are both held in memory. Base64 adds
				// about a third to the size.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] byte_arr = baos.toByteArray();

				// Base64.DEFAULT inserts line breaks into the encoded text.
				MandrillAttachment att = new MandrillAttachment("image/jpg", fileName,Base64.encodeToString(byte_arr, Base64.DEFAULT));
				listAtt.add(att);

				message.setAttachments(listAtt);
			}

			mmr.setMessage(message);

			try {
				messagesRequest.sendMessage(mmr);
				sucesso = true;
			} catch (Throwable e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}

			// keep the photo for a later retry when sending failed
			if (!sucesso) {
				AlarmDBHelper db = new AlarmDBHelper(ctx);
				db.insertUnsentPhoto(PhotoStore.getPhotoPath() + "/" + fileName);
			}
		}finally{
			// Also runs on the early offline return, so the bitmap is freed on every path.
			if(bmp != null){
				bmp.recycle();
			}
		}
		return sucesso;
	}
}
