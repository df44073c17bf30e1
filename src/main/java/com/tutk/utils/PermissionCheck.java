/*
 * Checks the app's private license key against a regional license server on an AsyncTask and
 * reports the outcome to an OnCheckListener. doInBackground passes the key and the region value to
 * native code, and onPostExecute handles the returned string on the main thread. The static fields
 * privateKeyHttpCode and privateKeyServerIp are set only by sendCacheRequest and
 * sendPrivateKeyRequest and are read by onPostExecute. A parsed FOREVER or VALIDITY result is
 * cached in preferences together with the app version code, so sendCacheRequest can answer without
 * a network call until the version changes or the validity time passes.
 */
package com.tutk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.tutk.IOTC.TUTKRegion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PermissionCheck extends AsyncTask<String, Void, String> {

    static {
        // Loads the native library behind the native methods declared in this class.
        System.loadLibrary("tutk_media");
    }

    // Private key detection host name used in China
    private static final String PRIVATE_KEY_CN_HOST_NAME = "license-cn.example";

    // Private key detection host name used in the United States
    private static final String PRIVATE_KEY_US_HOST_NAME = "license-us.example";

    // Private key detection host name used in Europe
    private static final String PRIVATE_KEY_EU_HOST_NAME = "license-eu.example";

    /**
     * Returned by parsePrivateKeyHost when the lookup fails, and checked in privateRequest so that
     * it reports a resolution failure instead of the raw IOException text.
     */
    private static final String DEFAULT_IP = "00.00.00.00";

    /**
     * Preference keys for the cached license code, the app version code at caching time, and the
     * validity end time in milliseconds.
     */
    private static final String SP_LICENSE_KEY_CODE = "sp_license_key_code";
    private static final String SP_VERSION_CODE_KEY = "sp_version_code_key";
    private static final String SP_VALIDITY_DATE = "sp_validity_date";

    public static final int HTTP_SUCCESS = 200;


    /**
     * Forever, this value means that the corresponding private key permission is permanent
     */
    public static final int LICENSE_KEY_FOREVER = 10001;
    /**
     * Validity, this value means that the corresponding private key permission is valid until an end time
     */
    public static final int LICENSE_KEY_VALIDITY = 10002;
    /**
     * Invalid
     */
    public static final int LICENSE_KEY_INVALIDITY = -10000;

    /**
     * expired
     */
    public static final int LICENSE_KEY_EXPIRED = -10003;


    private static final String JSON_CODE = "code";
    private static final String JSON_MSG = "msg";
    private static final String JSON_ENDTIME = "endtime";

    /**
     * Static, so whichever helper ran last, for any instance, decides the IP that onPostExecute
     * reports.
     */
    private static String privateKeyServerIp = null;

    private static final int HTTP_UNKNOWN = -1;

    /**
     * Stays HTTP_UNKNOWN (-1) until a helper sets it; onPostExecute parses the result as JSON only
     * when it equals HTTP_SUCCESS.
     */
    private static int privateKeyHttpCode = HTTP_UNKNOWN;

    /**
     * Outcome of one HTTP attempt; httpCode stays -1 if the request fails before a response code
     * is read.
     */
    private static class PrivateKeyResult {
        public int httpCode = HTTP_UNKNOWN;
        public String url;
        public String serverIp;
        public String message;

        @Override
        public String toString() {
            return "code = " + httpCode + ", url = " + url + ", ip = " + serverIp + ", msg = " + message;
        }
    }

    private final String privateKey;

    private final TUTKRegion privateKeyRegion;

    private final OnCheckListener listener;

    public PermissionCheck(String key, TUTKRegion region, OnCheckListener _listener){
        this.privateKey = key;
        this.privateKeyRegion = region;
        this.listener =_listener;
    }

    /**
     * Check if the current package name is valid or not
     */
    public static int checkLocalPackageName() {
        return nativeCheckLocalPackageName(IOTCameraProvider.appContext.getPackageName());
    }

    private static native int nativeCheckLocalPackageName(String packageName);

    /**
     * Gets the private key authorization state.
     */
    public static native int nativeGetPrivateKeyCode();

    /**
     * Resets the cache so that the next sendCacheRequest misses: code 0 is not FOREVER, and an end
     * time of 0 is never after the current time.
     */
    public static void clear() {
        IOTCameraSpUtils.put(SP_VERSION_CODE_KEY, 0L);
        IOTCameraSpUtils.put(SP_LICENSE_KEY_CODE, 0);
        IOTCameraSpUtils.put(SP_VALIDITY_DATE, 0L);
    }

    /**
     * Returns a JSON result built from the cache, or null on a miss. A hit needs the stored
     * version code to equal the current one, and also either a FOREVER code or a stored end time
     * after now. Example: a stored end of 5,000,000 ms and a current time of 4,000,000 ms is a hit
     * and reports an endtime of 5,000 seconds.
     */
    private static String sendCacheRequest(int region) {
        long currentAppVersionCode = getAppVersionCode(IOTCameraProvider.appContext);
        long cacheVersionCode = (long) IOTCameraSpUtils.get(SP_VERSION_CODE_KEY, -1L);
        int cacheLicenseCode = (int) IOTCameraSpUtils.get(SP_LICENSE_KEY_CODE, -1);
        long cacheLicenseTime = (long) IOTCameraSpUtils.get(SP_VALIDITY_DATE, -1L);
        long currentMills = System.currentTimeMillis();
        // Only the stored end time is compared with now, so a cached VALIDITY result lapses on its
        // own, while FOREVER ignores the time.
        if ((cacheLicenseCode == LICENSE_KEY_FOREVER || cacheLicenseTime > currentMills) && cacheVersionCode == currentAppVersionCode) {
            JSONObject object = new JSONObject();
            try {
                object.put(JSON_CODE, cacheLicenseCode);
                object.put(JSON_MSG, "Skipping this check as it was previously performed");
                object.put(JSON_ENDTIME, cacheLicenseTime / 1000L);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Still resolves the host so the listener gets a server IP, and marks success so
            // onPostExecute parses this JSON.
            privateKeyServerIp = parsePrivateKeyHost(TUTKRegion.toRegion(region));
            privateKeyHttpCode = HTTP_SUCCESS;
            return object.toString();
        }
        return null;
    }

    /**
     * Runs the real HTTPS request and publishes its code and IP to the static fields; returns the
     * body or an error message.
     */
    private static String sendPrivateKeyRequest(String privateKey, int region) {
        TUTKRegion tutkRegion= TUTKRegion.toRegion(region);
        PrivateKeyResult result = privateRequest(privateKey, tutkRegion);
        privateKeyHttpCode = result.httpCode;
        privateKeyServerIp = result.serverIp;
        return result.message;
    }

    /**
     * Resolves the host first for reporting, then POSTs the key and package name as a form. The
     * body is read only on HTTP 200, so other codes give an empty message. An IOException sets the
     * message but leaves httpCode at whatever value it had reached.
     */
    private static PrivateKeyResult privateRequest(String privateKey, TUTKRegion region) {
        PrivateKeyResult result = new PrivateKeyResult();
        result.serverIp = parsePrivateKeyHost(region);

        StringBuilder stringBuilder = new StringBuilder();
        try {
            String postUrl = getUrl(region);
            String hostName = getHostName(region);
            // Request url
            result.url = postUrl;
            URL url = new URL(postUrl);
            // Open a connection
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            // Set connection timed out
            conn.setReadTimeout(20 * 1000);
            conn.setConnectTimeout(20 * 1000);
            // Set the request method for Post
            conn.setRequestMethod("POST");
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Accepts the TLS session only when the host name equals the expected license host and
            // the default verifier also passes it, so any other host name is rejected.
            conn.setHostnameVerifier((hostname, session) -> hostName.equals(hostname)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

            String param = "vendor=" + privateKey + "&pgkname=" + IOTCameraProvider.appContext.getPackageName();
            OutputStream os = conn.getOutputStream();
            os.write(param.getBytes());
            os.flush();
            os.close();

            conn.connect();
            result.httpCode = conn.getResponseCode();
            if (result.httpCode == HTTP_SUCCESS) {
                InputStream in = conn.getInputStream();
                // Read data
                byte[] buf = new byte[1024];
                int len = 0;
                // Reads to the end of the stream, decoding each chunk with the default charset.
                while ((len = in.read(buf)) != -1) {
                    stringBuilder.append(new String(buf, 0, len));
                }
                in.close();
            }
            result.message = stringBuilder.toString();
        } catch (IOException e) {
            // The host name could not be resolved earlier
            if (DEFAULT_IP.equals(result.serverIp)) {
                result.message = "Failed to resolve IP address";
            } else {
                result.message = e.getMessage();
            }
        }

        Log.i("PermissionCheck", "privateKey request result: " + result);
        return result;
    }

    /**
     * Returns 0 if the package is not found. On API 28 and later it uses the long version code;
     * before that it uses the int versionCode.
     */
    private static long getAppVersionCode(Context context) {
        long appVersionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = packageInfo.getLongVersionCode();
            } else {
                appVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionCode;
    }

    /**
     * Returns the JSON code field, or -1 if the field is missing or the text is not JSON.
     */
    private static int parsePrivateKeyCode(String result) {
        int code = HTTP_UNKNOWN;
        try {
            JSONObject jsonObject = new JSONObject(result);
            code = jsonObject.optInt(JSON_CODE, HTTP_UNKNOWN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Resolves the region's license host to an address string for reporting; a failed lookup gives
     * DEFAULT_IP rather than an exception.
     */
    private static String parsePrivateKeyHost(TUTKRegion region) {
        String serviceHostName = getHostName(region);
        try {
            InetAddress address = InetAddress.getByName(serviceHostName);
            return address.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return DEFAULT_IP;
    }

    /**
     * CN and EU have their own hosts; every other region, including null, uses the US host.
     */
    private static String getHostName(TUTKRegion region) {
        String serviceHostName;
        if (region == TUTKRegion.REGION_CN) {
            serviceHostName = PRIVATE_KEY_CN_HOST_NAME;
        } else if (region == TUTKRegion.REGION_EU) {
            serviceHostName = PRIVATE_KEY_EU_HOST_NAME;
        } else {
            serviceHostName = PRIVATE_KEY_US_HOST_NAME;
        }
        return serviceHostName;
    }

    private static String getUrl(TUTKRegion region) {
        return "https://" + getHostName(region) + "/api/verifytime/";
    }

    private static native String nativeStartPrivateKeyCheck(String key, int region);

    @Override
    protected String doInBackground(String... strings) {
        // Runs off the main thread; privateKeyRegion must be non-null, or getValue throws.
        return nativeStartPrivateKeyCheck(privateKey, privateKeyRegion.getValue());
    }

    @Override
    protected void onPostExecute(String s) {
        // Parses only after a success code. On any other code, or if the text is not JSON, the raw
        // string and the HTTP code go to the listener with an endTime of -1.
        if (privateKeyHttpCode == HTTP_SUCCESS) {
            try {
                JSONObject jsonObject = new JSONObject(s);
                int code = jsonObject.optInt(JSON_CODE, HTTP_UNKNOWN);
                // endtime is in seconds; a missing field gives -1.
                long endTime = Long.parseLong(jsonObject.optString(JSON_ENDTIME, "-1"));
                String msg = jsonObject.optString(JSON_MSG, "No found filed with \"msg\"");
                // The version code is stored on every successful parse, but the license code and
                // end time only for FOREVER or VALIDITY, so other codes leave any older cached
                // code in place.
                IOTCameraSpUtils.put(SP_VERSION_CODE_KEY, getAppVersionCode(IOTCameraProvider.appContext));
                if (code == LICENSE_KEY_FOREVER)
                    IOTCameraSpUtils.put(SP_LICENSE_KEY_CODE, LICENSE_KEY_FOREVER);
                if (code == LICENSE_KEY_VALIDITY) {
                    IOTCameraSpUtils.put(SP_LICENSE_KEY_CODE, LICENSE_KEY_VALIDITY);
                    // Stored in milliseconds to match the System.currentTimeMillis comparison in
                    // sendCacheRequest; for example, an endtime of 5,000 s is stored as 5,000,000.
                    IOTCameraSpUtils.put(SP_VALIDITY_DATE, endTime * 1000L);
                }
                if (listener != null) {
                    listener.result(msg,privateKeyServerIp,code,endTime);
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            listener.result(s,privateKeyServerIp,privateKeyHttpCode,-1);
        }
    }

    @Override
    protected void onCancelled(String s) {
        super.onCancelled(s);
    }
}
