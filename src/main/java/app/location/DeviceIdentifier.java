/*
 * Returns a device id kept in the session store and creates one only when none is stored: debug
 * builds use MOCK_GUID and other builds a random UUID.
 */
package app.location;

import com.taltaro.cityss.MyApplication;

import java.util.UUID;

import config.AppConfig;
import session.SessionStore;

public abstract class DeviceIdentifier {

    private static final String MOCK_GUID = "d351c0d3-51c0-d351-c0d3-51c0d351c0d3";

    public static String getDeviceId() {

        String result = null;

        SessionStore session = MyApplication.AppState.storage;

        result = session.getDeviceId();

        if (result == null) {

            if (AppConfig.debug) {
                result = MOCK_GUID;
            }
            else {
                result = UUID.randomUUID().toString();
            }

            session.setDeviceId(result);

            // Saving right away keeps later calls on the same stored id.
            session.save();
        }

        return result;
    }

}
