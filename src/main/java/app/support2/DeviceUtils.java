/*
 * Static device checks. hasInternetConnection asks the connectivity service about the active
 * network and answers false for a null context or any exception. isEmulator matches Build fields
 * against emulator markers once and caches the answer for the process.
 */
package app.support2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public class DeviceUtils {
    
    public static boolean hasInternetConnection(Context context){
        
        if (context == null) {
            Logger.logErrorWithThrowable("AcmeDeviceUtils", "hasInternetConnection: null context passed. Returning false.", AppUtils.createTrimmedThrowable());
            return false;
        }
        
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getActiveNetworkInfo returns null when no network is active; the resulting
        // NullPointerException, like any other failure here, is caught and reported as no
        // connection.
        try {
            return cm.getActiveNetworkInfo().isConnected();
        } catch(Exception e) {
            return false;
        }
        
    }
    
    private static Boolean emulatorCache;
    
    /**
     * Determines if the current device is an emulator. The result is cached.
     */
    public static boolean isEmulator(){
        
        // The cache is a Boolean, so null means not yet computed; Build fields are constants for
        // the process, so the first answer stays correct.
        if (emulatorCache == null) {
            emulatorCache = (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || (Build.FINGERPRINT.startsWith("generic"))
                    || (Build.FINGERPRINT.startsWith("unknown"))
                    || (Build.HARDWARE.contains("goldfish"))
                    || (Build.HARDWARE.contains("ranchu"))
                    || (Build.MODEL.contains("google_sdk"))
                    || (Build.MODEL.contains("Emulator"))
                    || (Build.MODEL.contains("Android SDK built for x86"))
                    || (Build.MANUFACTURER.contains("Genymotion"))
                    || ((Build.PRODUCT.contains("sdk_google")) || (Build.PRODUCT.contains("google_sdk")))
                    || (Build.PRODUCT.contains("sdk"))
                    || (Build.PRODUCT.contains("sdk_x86"))
                    || (Build.PRODUCT.contains("vbox86p"))
                    || (Build.PRODUCT.contains("emulator"))
                    || (Build.PRODUCT.contains("simulator"));
        }
        return emulatorCache;
    }
}
