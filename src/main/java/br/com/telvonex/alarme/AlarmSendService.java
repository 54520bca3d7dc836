/*
 * Sends an alert email for each photo path the database reports as unsent, then deletes that path
 * from the database once the send succeeds or the file is gone. A static lock shared by all
 * instances lets only one pass at a time walk the list, so two passes cannot mail the same photo.
 */
package br.com.telvonex.alarme;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.telvonex.alarme.common.AlarmDBHelper;
import br.com.telvonex.alarme.utils.MandrillMailSender;
import br.com.telvonex.alarme.utils.Util;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AlarmSendService extends IntentService {

	private static final Lock lock = new ReentrantLock();

	public AlarmSendService() {
		super("AlarmSendService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		lock.lock();
		try {
			AlarmDBHelper db = new AlarmDBHelper(this);
			List<String> photoList = db.getUnsentPhoto();

			if (photoList.size() > 0) {
				File callPhotoFile;
				for (String photoName : photoList) {
					callPhotoFile = new File(photoName);
					if (callPhotoFile.exists()) {
						// BitmapFactory.decodeFile returns null when the file cannot be decoded,
						// so the alert may carry no image.
						Bitmap photo = BitmapFactory.decodeFile(photoName);

						MandrillMailSender sender = MandrillMailSender.getSender(getString(R.string.mandrill_key));
						// A failed send keeps the row, so the next pass retries it.
						if (sender.sendAlert(this, Util.getAlertTargetEmail(this), callPhotoFile.getName(), photo))
							db.deletePhoto(photoName);
					} else
						db.deletePhoto(photoName);
				}

			}

		} finally {
			lock.unlock();
		}
	}

}
