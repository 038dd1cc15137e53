/*
 * Reads a whole asset into a String with one read sized by available(); on IOException it prints
 * the stack trace and returns null.
 */
package app.location;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

	public String readAsset(Context context, String path) {
		String content = null;

		try {
			InputStream inputStream = context.getAssets().open(path);
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			content = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return content;
	}
}
