// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: it answers from the in-app defaults
// (an XML resource in the <defaultsMap><entry><key/><value/></entry></defaultsMap> format); with
// no server, a fetch completes with no new values.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.elneria.selfesteem.App;
import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    // The strings Firebase reads as true; anything else is false.
    private static final Pattern TRUE_PATTERN = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /**
     * getInstance.
     */
    public static FirebaseRemoteConfig h() {
        return instance;
    }

    /**
     * setConfigSettingsAsync: with no server, the fetch interval has nothing to limit.
     */
    public void v(FirebaseRemoteConfigSettings settings) {
    }

    /**
     * setDefaultsAsync(xmlResourceId): reads the key/value entries of the XML resource.
     */
    public void w(int xmlResourceId) {
        defaults.clear();
        XmlResourceParser parser = App.getContext().getResources().getXml(xmlResourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // As in Firebase, the entries read before the error are kept.
            Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e);
        } finally {
            parser.close();
        }
    }

    /**
     * fetchAndActivate: there is no server, so nothing new is activated and the result is false.
     */
    public Task<Boolean> c() {
        return new Task<>(true, false);
    }

    /**
     * getBoolean.
     */
    public boolean e(String key) {
        return TRUE_PATTERN.matcher(j(key)).matches();
    }

    /**
     * getLong.
     */
    public long f(String key) {
        try {
            return Long.parseLong(j(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * getString.
     */
    public String j(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }
}
