/*
 * Static device and OS helpers. They classify a color as dark by weighted luminance, report the
 * API level, and fill two static reverse-orientation codes by reflection. They also snapshot the
 * active network into a LocalNetworkInfo, test for a Japanese country setting or a Chrome OS
 * device, and keep one process-wide network id string. isRegion tests the default locale against
 * the listed country codes.
 */
package com.belnonex.pfu.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

public class OSUtils {

    /**
     * isRegion compares these codes against the upper-cased Locale.getDefault().toString(). For
     * example, "en_GB" becomes "EN_GB", which ends with "GB".
     */
    public static final String LOCALE_JP = "JP";
    public static final String LOCALE_US = "US";
    public static final String LOCALE_CA = "CA";
    public static final String LOCALE_CA_FR = "CA_FR";
    public static final String LOCALE_AU = "AU";
    public static final String LOCALE_NZ = "NZ";
    public static final String LOCALE_ID = "ID";
    public static final String LOCALE_SG = "SG";
    public static final String LOCALE_MY = "MY";
    public static final String LOCALE_TH = "TH";
    public static final String LOCALE_PH = "PH";
    public static final String LOCALE_DE = "DE";
    public static final String LOCALE_IT = "IT";
    public static final String LOCALE_ES = "ES";
    public static final String LOCALE_PT = "PT";
    public static final String LOCALE_GB = "GB";
    public static final String LOCALE_FR = "FR";
    public static final String LOCALE_CH = "CH";
    public static final String LOCALE_NL = "NL";
    public static final String LOCALE_SE = "SE";
    public static final String LOCALE_NO = "NO";
    public static final String LOCALE_DK = "DK";
    public static final String LOCALE_PL = "PL";
    public static final String LOCALE_IE = "IE";
    public static final String LOCALE_EE = "EE";
    public static final String LOCALE_AT = "AT";
    public static final String LOCALE_CY = "CY";
    public static final String LOCALE_GR = "GR";
    public static final String LOCALE_HR = "HR";
    public static final String LOCALE_SK = "SK";
    public static final String LOCALE_SI = "SI";
    public static final String LOCALE_CZ = "CZ";
    public static final String LOCALE_HU = "HU";
    public static final String LOCALE_FI = "FI";
    public static final String LOCALE_BG = "BG";
    public static final String LOCALE_BE = "BE";
    public static final String LOCALE_MT = "MT";
    public static final String LOCALE_LV = "LV";
    public static final String LOCALE_LT = "LT";
    public static final String LOCALE_RO = "RO";
    public static final String LOCALE_LU = "LU";
    public static final String LOCALE_LI = "LI";
    /**
     * AE and SA are tested with contains instead of endsWith, so they match anywhere in the locale
     * string.
     */
    public static final String LOCALE_AE = "AE";
    public static final String LOCALE_SA = "SA";
    private static final String Tag = "OSUtils";

    /**
     * Integer arithmetic gives a luminance from 0 to 255, and alpha is ignored. For pure red,
     * 255*299/1000 = 76, below 127, so it is dark. For white, 255*1000/1000 = 255, so it is light.
     * A luminance of exactly 127 counts as light.
     */
    public static boolean isDark(int color){
        boolean isDark;
        // counting the perceptive luminance - human eye favors green color...
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;

        if (luminance >= 127.0)
            isDark = false;  // it's a light color
        else
            isDark = true;   // it's a dark color

        return isDark;
    }

    /**
     * MyToast uses this to choose between the repeating and single toast paths.
     */
    public static int getAPILevel(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Both are 0 until getScreenReverseCode runs, and it overwrites them on each call.
     */
    public static int SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    public static int SCREEN_ORIENTATION_REVERSE_PORTRAIT;

    /**
     * If the activity cannot be found, both codes fall back to the plain landscape (0) and
     * portrait (1) values. Otherwise each field is read by reflection and falls back on its own.
     */
    public static void getScreenReverseCode(Activity act){
        PackageManager pm = act.getPackageManager();
        ActivityInfo info = null;

        try {
            info = pm.getActivityInfo(act.getComponentName(), PackageManager.GET_META_DATA);
        }catch (PackageManager.NameNotFoundException e){
            SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 0;
            SCREEN_ORIENTATION_REVERSE_PORTRAIT = 1;
            return;
        }

        try{
            // getDeclaredField looks only at the runtime class, not its superclasses. getInt on a
            // static field ignores the instance passed to it. Any failure here lands in the catch.
            Class infoClass = info.getClass();
            Field field = infoClass.getDeclaredField("SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
            SCREEN_ORIENTATION_REVERSE_LANDSCAPE = field.getInt(info);
        }catch (Exception e){
            SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 0;
        }

        try{
            Class infoClass = info.getClass();
            Field field = infoClass.getDeclaredField("SCREEN_ORIENTATION_REVERSE_PORTRAIT");
            SCREEN_ORIENTATION_REVERSE_PORTRAIT = field.getInt(info);
        }catch (Exception e){
            SCREEN_ORIENTATION_REVERSE_PORTRAIT = 1;
        }
    }

    /**
     * The defaults (unknown type, unknown mobile class, disconnected, no sync support) remain
     * whenever getLocalNetWorkInfo returns early.
     */
    public static class LocalNetworkInfo {
        public enum enmNetworkType{
            NETWORK_TYPE_UNKNOWN,
            NETWORK_TYPE_MOBILE,
            NETWORK_TYPE_WIFI
        }
        public enum enmMobileNetworkType{
            MOBILE_NETWORK_TYPE_UNKNOWN,
            MOBILE_NETWORK_TYPE_2G,
            MOBILE_NETWORK_TYPE_3G,
            MOBILE_NETWORK_TYPE_4G,
            MOBILE_NETWORK_TYPE_H
        }
        public enum enmConnectStatus{
            NETWORK_STATUS_DISCONNECT,
            NETWORK_STATUS_CONNECTED,
            NETWORK_STATUS_CONNECTTING
        }
        private enmNetworkType m_enmCurNetworkType = enmNetworkType.NETWORK_TYPE_UNKNOWN;
        private enmMobileNetworkType m_enmMobileCurNetworkType = enmMobileNetworkType.MOBILE_NETWORK_TYPE_UNKNOWN;
        private enmConnectStatus m_enmConnectStatus = enmConnectStatus.NETWORK_STATUS_DISCONNECT;
        public enmNetworkType getCurNetworkType(){
            return m_enmCurNetworkType;
        }
        public void setCurNetworkType(enmNetworkType enmNetworkType){
            m_enmCurNetworkType = enmNetworkType;
        }
        public enmMobileNetworkType getMobileCurNetworkType(){
            return m_enmMobileCurNetworkType;
        }
        public void setMobileCurNetworkType(enmMobileNetworkType enmNetworkType){
            m_enmMobileCurNetworkType = enmNetworkType;
        }
        public enmConnectStatus getConnectStatus(){
            return m_enmConnectStatus;
        }
        public void setConnectStatus(enmConnectStatus enmConnectStatus){
            m_enmConnectStatus = enmConnectStatus;
        }

        /**
         * Set to true by getLocalNetWorkInfo only when the mobile class is 3G or 4G.
         */
        public boolean isCurMobileNetworkSupportSync(){
            return m_bCurMobileNetworkSupportSync;
        }

        public void setCurMobileNetworkSupportSync(boolean bSupported){
            m_bCurMobileNetworkSupportSync = bSupported;
        }

        /**
         * Defaults to false; it is declared after its accessors.
         */
        private boolean m_bCurMobileNetworkSupportSync = false;
    }

    /**
     * A new object is built on each call, and it is returned with defaults when there is no
     * ConnectivityManager, no active network, or an empty type name.
     */
    public static LocalNetworkInfo getLocalNetWorkInfo(Context ctx){
        LocalNetworkInfo localNetworkInfo = new LocalNetworkInfo();

        ConnectivityManager connectionMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectionMgr == null){
            return localNetworkInfo;
        }
        NetworkInfo networkInfo = connectionMgr.getActiveNetworkInfo();
        if(networkInfo == null){
            return localNetworkInfo;
        }

        // Only CONNECTED counts as connected. CONNECTING maps to NETWORK_STATUS_CONNECTTING,
        // and every other state maps to DISCONNECT.
        NetworkInfo.State state = networkInfo.getState();
        // A null state leaves the status at its DISCONNECT default.
        if(state != null){
            if(state == NetworkInfo.State.CONNECTED){
                localNetworkInfo.setConnectStatus(LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTED);
            }else if(state == NetworkInfo.State.CONNECTING){
                localNetworkInfo.setConnectStatus(LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTTING);
            }else{
                localNetworkInfo.setConnectStatus(LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_DISCONNECT);
            }
        }
        // The status is already filled in here, so a connected network whose type is neither
        // MOBILE nor WIFI returns CONNECTED with the type still UNKNOWN.
        String typeName = networkInfo.getTypeName();
        if(typeName == null || typeName.equals("")){
            return localNetworkInfo;
        }
        if(typeName.equalsIgnoreCase("MOBILE")){
            localNetworkInfo.setCurNetworkType(LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_MOBILE);

            // The ranges are: 0 or less is unknown, 1–2 is 2G, 3–12 is 3G and 13 or more is 4G.
            // The separate ifs never overlap, so at most one applies. For example, subtype 8 gives
            // 3G with sync support, and subtype 2 gives 2G without it.
            int nNetworkType = networkInfo.getSubtype();
            if (nNetworkType <= 0) {
                localNetworkInfo.setMobileCurNetworkType(LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_UNKNOWN);
            }
            if (nNetworkType == 1/*TelephonyManager.NETWORK_TYPE_GPRS*/ || nNetworkType == 2/*TelephonyManager.NETWORK_TYPE_EDGE*/){
                localNetworkInfo.setMobileCurNetworkType(LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_2G);
            }
            if(nNetworkType >=3/*TelephonyManager.NETWORK_TYPE_UMTS*/ && nNetworkType <=12/*TelephonyManager.NETWORK_TYPE_EVDO_B*/){
                localNetworkInfo.setMobileCurNetworkType(LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_3G);
            }
            if (nNetworkType >= 13/*TelephonyManager.NETWORK_TYPE_LTE*/) {
                localNetworkInfo.setMobileCurNetworkType(LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_4G);
            }

            if(localNetworkInfo.getMobileCurNetworkType() == LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_3G
                    || localNetworkInfo.getMobileCurNetworkType() == LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_4G){
                localNetworkInfo.setCurMobileNetworkSupportSync(true);
            }

        }else if(typeName.equalsIgnoreCase("WIFI")){
            localNetworkInfo.setCurNetworkType(LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_WIFI);
        }

        return localNetworkInfo;
    }

    /**
     * Null ctx, a non-JP country or any exception all give false, and each step is written to
     * MyLog.
     */
    public static boolean OSIsJPLanguage(Context ctx){
        MyLog.addLog(Tag, "OSIsJPLanguage -> Begin " + ctx, false);
        if(ctx == null){
            MyLog.addLog(Tag, "OSIsJPLanguage -> Over -> Context is null!! " + ctx, false);
            return false;
        }
        try{
            MyLog.addLog(Tag, "OSIsJPLanguage -> Get Language begin", false);
            // getCountry returns the region, not the language. For example, a Japanese-language
            // setup with region "US" yields "US", and the method returns false.
            String language = ctx.getResources().getConfiguration().locale.getCountry();
            MyLog.addLog(Tag, "OSIsJPLanguage -> Language is " + language, false);

            if(language != null && language.equalsIgnoreCase("JP")){
                MyLog.addLog(Tag, "OSIsJPLanguage -> Over -> Language is JP!!", false);
                return true;
            }
        }catch (Throwable e){
            MyLog.addLog(Tag, "OSIsJPLanguage -> Language -> Catch Exception!!!" + e, false);
            return false;
        }

        MyLog.addLog(Tag, "OSIsJPLanguage -> Over ", false);
        return false;
    }

    public static boolean IsChromeOS() {
        // String.matches needs the whole name to match, and each alternative needs at least one
        // character next to "cheets". So "x_cheets" matches, while "cheets" alone does not.
        return Build.DEVICE != null && Build.DEVICE.matches(".+cheets|cheets.+");
    }

    /**
     * This is process-wide static state, and it stays null until setMapleNetworkId is called.
     */
    private static String m_networkId = null;
    public static String getMapleNetworkId(){
        return m_networkId;
    }
    public static void setMapleNetworkId(String id){
        m_networkId = id;
    }

    /**
     * This reads the JVM default locale, not a Context configuration. "ja_JP" gives true and
     * "zh_CN" gives false. A language-only locale such as "de" also gives true, because "DE" ends
     * with LOCALE_DE.
     */
    public static boolean isRegion(){
        String locale = Locale.getDefault().toString();
        MyLog.addLog(Tag, "isRegion -> locale -> " + locale, false);
        Log.d(Tag, "isRegion -> locale -> " + locale);
        return locale.toUpperCase().endsWith(OSUtils.LOCALE_CA_FR)
                || locale.toUpperCase().endsWith(OSUtils.LOCALE_JP)
                || locale.toUpperCase().endsWith(OSUtils.LOCALE_US)
                || locale.toUpperCase().endsWith(OSUtils.LOCALE_CA)
                || locale.toUpperCase().endsWith(OSUtils.LOCALE_AU)
                || locale.toUpperCase().endsWith(OSUtils.LOCALE_NZ)
                || locale.toUpperCase().endsWith(LOCALE_ID)
                || locale.toUpperCase().endsWith(LOCALE_SG)
                || locale.toUpperCase().endsWith(LOCALE_MY)
                || locale.toUpperCase().endsWith(LOCALE_TH)
                || locale.toUpperCase().endsWith(LOCALE_PH)
                || locale.toUpperCase().endsWith(LOCALE_DE)
                || locale.toUpperCase().endsWith(LOCALE_IT)
                || locale.toUpperCase().endsWith(LOCALE_ES)
                || locale.toUpperCase().endsWith(LOCALE_PT)
                || locale.toUpperCase().endsWith(LOCALE_GB)
                || locale.toUpperCase().endsWith(LOCALE_FR)
                || locale.toUpperCase().endsWith(LOCALE_CH)
                || locale.toUpperCase().endsWith(LOCALE_NL)
                || locale.toUpperCase().endsWith(LOCALE_SE)
                || locale.toUpperCase().endsWith(LOCALE_NO)
                || locale.toUpperCase().endsWith(LOCALE_DK)
                || locale.toUpperCase().endsWith(LOCALE_PL)
                || locale.toUpperCase().endsWith(LOCALE_IE)
                || locale.toUpperCase().endsWith(LOCALE_EE)
                || locale.toUpperCase().endsWith(LOCALE_AT)
                || locale.toUpperCase().endsWith(LOCALE_CY)
                || locale.toUpperCase().endsWith(LOCALE_GR)
                || locale.toUpperCase().endsWith(LOCALE_HR)
                || locale.toUpperCase().endsWith(LOCALE_SK)
                || locale.toUpperCase().endsWith(LOCALE_SI)
                || locale.toUpperCase().endsWith(LOCALE_CZ)
                || locale.toUpperCase().endsWith(LOCALE_HU)
                || locale.toUpperCase().endsWith(LOCALE_FI)
                || locale.toUpperCase().endsWith(LOCALE_BG)
                || locale.toUpperCase().endsWith(LOCALE_BE)
                || locale.toUpperCase().endsWith(LOCALE_MT)
                || locale.toUpperCase().endsWith(LOCALE_LV)
                || locale.toUpperCase().endsWith(LOCALE_LT)
                || locale.toUpperCase().endsWith(LOCALE_RO)
                || locale.toUpperCase().endsWith(LOCALE_LU)
                || locale.toUpperCase().endsWith(LOCALE_LI)
                || locale.toUpperCase().contains(LOCALE_AE)
                || locale.toUpperCase().contains(LOCALE_SA);

    }
}
