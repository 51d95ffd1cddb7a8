/*
 * Keeps one shared configuration object for the hybrid client, holding fixed defaults, active
 * values that start empty, and module on/off switches. getInstance creates it on first use, and
 * initialize then fills the active fields. It copies the defaults, derives the device name, OS
 * version and device UID, and lets the default SharedPreferences override server, source, folder,
 * prefix, suffix and push server. Until initialize runs, URLs built from the active fields lack
 * server and folder. The remaining methods assemble web-app, manifest, communicator and file paths
 * from those fields, and hand-build JSON for wrapper info and push registration.
 */
package com.ixderex.hybrid.client.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.ixderex.hybrid.client.core.manager.JSBridgeManager;
import com.ixderex.hybrid.client.core.manager.NetworkTrackerManager;
import com.ixderex.hybrid.client.core.manager.ext.UserManager;
import com.ixderex.hybrid.client.core.util.BaseUtil;
import com.ixderex.hybrid.client.core.util.lib.UniqueIDGenerator;

import java.lang.reflect.Field;

/**
 * Handles configuration properties for the device, both predefined values and values for the
 * selected web app
 *
 */
public class AppConfig {

    private static AppConfig instance;

    /**
     * Static, so every AppConfig object returns this same text from getStartGpsMessage.
     */
    private static final String STARTGPSMESSAGE = "Vänligen starta din GPS för att navigera i kartan.";

    /*
     * Default values
     */
    private String  WEBAPP_SERVER_DEFAULT       = "http://www.webapp-host.example";
    /**
     * initialize copies these defaults into the active fields. initDeviceSettings also uses the
     * server, push server, base source, folder, prefix and suffix defaults as fallbacks when the
     * matching preference key is missing.
     */
    private String  WEBAPP_PUSHSERVER_DEFAULT   = "http://push.webapp-host.example";
    private String  WEBAPP_BASEFOLDER_DEFAULT   = "/hb/apps/";
    private String  WEBAPP_BASESOURCE_DEFAULT   = "";
    private String  WEBAPP_FOLDER_DEFAULT       = "clientapp50/";
    private String  WEBAPP_PREFIX_DEFAULT       = "application";
    private String  WEBAPP_SUFFIX_DEFAULT       = "jsp";
    private String  WRAPPER_OSVERSION_DEFAULT   = "0.0";
    private String  WRAPPER_VERSION_DEFAULT     = "1.2";
    private String  WRAPPER_PLATFORM_DEFAULT    = "com.ixderex.platform.google.android";
    private String  WRAPPER_APPLICATION_DEFAULT = "com.ixderex.hybrid.client.formaner";
    /**
     * initialize copies these defaults, and determineDeviceUid then replaces them: the UID with
     * its return value, which may be null, and the install id with UserManager's value.
     */
    private String  WRAPPER_DEVICEUID_DEFAULT   = "YOUR_DEFAULT_DEVICE_UID";
    private String  WRAPPER_INSTALLID_DEFAULT   = "YOUR_DEFAULT_INSTALL_ID";
    /**
     * init assigns this default to the active token when the shared instance is created;
     * setPnsToken replaces it later.
     */
    private String  WRAPPER_PNSTOKEN_DEFAULT    = "YOUR_DEFAULT_PNS_TOKEN";

    private String C2DM_SENDERID = "YOUR_C2DM_SENDER_ID";
    /**
     * Used as the folder name under /data/data/ by getWrapperFilePathByType; initialize does not
     * change it.
     */
    private String WRAPPER_DATA_PATH = "com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android";

    /*
     * Active values
     */
    private String  WEBAPP_SERVER       = "";
    private String  WEBAPP_PUSHSERVER   = "";
    private String  WEBAPP_BASEFOLDER   = "";
    private String  WEBAPP_BASESOURCE   = "";
    private String  WEBAPP_FOLDER       = "";
    private String  WEBAPP_PREFIX       = "";
    private String  WEBAPP_SUFFIX       = "";
    private String  WRAPPER_DEVICENAME  = "";
    private String  WRAPPER_OSVERSION   = "";
    private String  WRAPPER_VERSION     = "";
    private String  WRAPPER_PLATFORM    = "";
    private String  WRAPPER_APPLICATION = "";
    /**
     * Can be null after initialize, and string concatenation then writes the text null into the
     * JSON built from it.
     */
    private String  WRAPPER_DEVICEUID   = "";
    private String  WRAPPER_INSTALLID   = "";
    private String  WRAPPER_PNSTOKEN    = "";
    private String  WRAPPER_PNSALERT    = "";
    /**
     * Set by setPushAlertAndItemId and cleared by the next getWrapperInfoInJSON call.
     */
    private String  WRAPPER_PNSITEMID    = "";
    private int     DEFAULT_HEADER_HEIGHT = 0;
    private int     DEFAULT_FOOTER_HEIGHT = 0;
    private String  DEFAULT_WEBVIEW_BGCOLOR = "#555555";
    private String  WEBVIEW_BGIMAGE_HEADER = "";
    private String  WEBVIEW_BGIMAGE_FOOTER = "";
    private String  WEBVIEW_BGIMAGE_MAIN = "";
    private boolean ISDEBUG                = true;
    /**
     * Loaded from the "isReloading" preference, false when absent.
     */
    private boolean ISRELOADING            = false;
    /**
     * Acts as a cache that each isNetworkOn call overwrites, so a value from setIsNetworkOn lasts
     * only until that next call.
     */
    private boolean ISNETWORKON            = false;
    private boolean ISLOCKEDORIENTATION    = true;
    private int     LOADINGVIEWTIMEOUT     = 0;
    private String  NOCONNECTIONTEXT       = "Du behöver tillgång till internet. \nVänligen kontrollera din internetanslutning.";

    /**
     *  modules
     */
    private boolean ISMYMANIFEST        = true;
    private boolean ISLOCATIONMANAGER   = true;
    private boolean ISPNSMANAGER        = true;
    private boolean ISPAYMENTMANAGER    = false;
    private boolean ISSOCIALNETWORKMANAGER = false;

    /**
     * The first call creates the object and runs init, which sets only the push fields; initialize
     * is not called here, so callers must run it separately. Later calls return the same object.
     */
    public static AppConfig getInstance(){

        if(instance == null) {
            instance = new AppConfig();
            instance.init();
        }

        return instance;
    }

    /**
     * Objects built directly skip init, so their push token stays the empty string.
     */
    public AppConfig(){}

    private void init() {

        WRAPPER_PNSTOKEN = WRAPPER_PNSTOKEN_DEFAULT;
        WRAPPER_PNSALERT = "";
        WRAPPER_PNSITEMID = "";

    }

    /**
     * Order matters: defaults first, then the derived device values, then preferences, so that
     * stored preferences win over defaults. An exception here skips the remaining steps and leaves
     * the fields already assigned in place.
     */
    public void initialize() {

        try {

            WEBAPP_SERVER       = WEBAPP_SERVER_DEFAULT;
            WEBAPP_PUSHSERVER   = WEBAPP_PUSHSERVER_DEFAULT;
            WEBAPP_BASEFOLDER   = WEBAPP_BASEFOLDER_DEFAULT;
            WEBAPP_BASESOURCE   = WEBAPP_BASESOURCE_DEFAULT;
            WEBAPP_FOLDER       = WEBAPP_FOLDER_DEFAULT;
            WEBAPP_PREFIX       = WEBAPP_PREFIX_DEFAULT;
            WEBAPP_SUFFIX       = WEBAPP_SUFFIX_DEFAULT;
            WRAPPER_OSVERSION   = WRAPPER_OSVERSION_DEFAULT;
            WRAPPER_VERSION     = WRAPPER_VERSION_DEFAULT;
            WRAPPER_PLATFORM    = WRAPPER_PLATFORM_DEFAULT;
            WRAPPER_APPLICATION = WRAPPER_APPLICATION_DEFAULT;
            WRAPPER_DEVICEUID   = WRAPPER_DEVICEUID_DEFAULT;
            WRAPPER_INSTALLID   = WRAPPER_INSTALLID_DEFAULT;

            // The OS version default copied above is overwritten at once, and determineOSVersion
            // may return null.
            WRAPPER_DEVICENAME = determineDeviceName();

            WRAPPER_OSVERSION  = determineOSVersion();

            WRAPPER_DEVICEUID  = determineDeviceUid();

            // Must run last, because it overwrites the server and path fields copied from the
            // defaults above.
            initDeviceSettings();

        }catch(Exception error) {
            System.out.println(getClass().getName() + ":initialize error:\n"+error.toString());
        }
    }

    /**
     * Prints the derived communicator URLs rather than the raw server fields.
     */
    public void printSettings() {
        BaseUtil.getInstance().printString("==========================================");
        BaseUtil.getInstance().printString("               AppConfig");
        BaseUtil.getInstance().printString("==========================================");
        BaseUtil.getInstance().printString("DEVICENAME: "+ WRAPPER_DEVICENAME);
        BaseUtil.getInstance().printString("DEVICEUID:  "+ WRAPPER_DEVICEUID);
        BaseUtil.getInstance().printString("OSVERSION:  "+ WRAPPER_OSVERSION);
        BaseUtil.getInstance().printString("SERVERCOMM: "+ getWebServerCommunicatorURL());
        BaseUtil.getInstance().printString("PUSHSERVER: "+ getWebServerPushCommunicatorURL() );
        BaseUtil.getInstance().printString("==========================================");
    }

    public boolean isDebug(){

        return ISDEBUG;
    }

    public boolean isReloading() {

        return ISRELOADING;
    }

    public int getLoadingViewTimeout() {

        return LOADINGVIEWTIMEOUT;
    }

    public String getNoConnectionText() {

        return NOCONNECTIONTEXT;
    }

    public String getStartGpsMessage() {

        return STARTGPSMESSAGE;
    }

    /**
     * Compares the active folder, so the result depends on the "webapp" preference. The default
     * "clientapp50/" gives false.
     */
    public boolean isDIApp() {

        return WEBAPP_FOLDER.startsWith("di");
    }

    public boolean isBackButtonKeyReserved() {

        return JSBridgeManager.getInstance().isBackButtonKeyReserved();
    }

    /**
     * Resets the flag to false and then asks NetworkTrackerManager using the application context.
     * This needs ApploadHybridClient's view controller to exist already.
     */
    public boolean isNetworkOn(){

        ISNETWORKON = false;

        Context context = ApploadHybridClient.getInstance().getAppViewController().getApplicationContext();

        if( NetworkTrackerManager.getInstance().isNetworkAvailable(context) == true) {

            ISNETWORKON = true;
        }
        return ISNETWORKON;
    }

    public void setIsNetworkOn(boolean network) {

        ISNETWORKON = network;
    }

    public boolean isLockedOrientation() {

        return ISLOCKEDORIENTATION;
    }

    public void setIsLockedOrientation(boolean locked) {

        ISLOCKEDORIENTATION = locked;
    }

    public int getDefaultHeaderHeight() {

        return DEFAULT_HEADER_HEIGHT;
    }

    public int getDefaultFooterHeight() {

        return DEFAULT_FOOTER_HEIGHT;
    }

    public void setDefaultFooterHeight(int height) {

        DEFAULT_FOOTER_HEIGHT = height;
    }

    public String getWebViewsBackgroundColor() {

        return DEFAULT_WEBVIEW_BGCOLOR;
    }

    /**
     * Matches by prefix, so "MAIN_2" gets the main image. An id with none of the three prefixes
     * gets null, and a null id throws NullPointerException.
     */
    public String getWebViewsBackgroundImage(String webViewId) {

        if(webViewId.startsWith("HEADER")) {
            return WEBVIEW_BGIMAGE_HEADER;
        }
        else if(webViewId.startsWith("MAIN")) {
            return WEBVIEW_BGIMAGE_MAIN;
        }
        else if(webViewId.startsWith("FOOTER")) {
            return WEBVIEW_BGIMAGE_FOOTER;
        }
        else {
            return null;
        }
    }

    public String getWebServerURL() {

        return WEBAPP_SERVER;
    }

    public String getWebServerCommunicatorURL() {

        String server = WEBAPP_SERVER;

        if(!server.endsWith("Communicator")) {
            server += "/mitalor/Communicator";
        }

        return server;
    }

    /**
     * Same rule as getWebServerCommunicatorURL, applied to the push server.
     */
    public String getWebServerPushCommunicatorURL() {

        String server = WEBAPP_PUSHSERVER;

        if(!server.endsWith("Communicator")) {
            server += "/mitalor/Communicator";
        }

        return server;
    }

    public String getWrapperDeviceUDID() {

        return WRAPPER_DEVICEUID;
    }

    public String getWrapperOSVersion() {

        return WRAPPER_OSVERSION;
    }

    public String getWrapperVersion() {

        return WRAPPER_VERSION;
    }

    public String getWrapperDataPath() {

        return WRAPPER_DATA_PATH;
    }

    public String getC2DMSenderId() {

        return C2DM_SENDERID;
    }

    /**
     * Matches by prefix, so "PNSManagerV2" reports the PNSManager switch. Unknown names report
     * false, and a null name throws NullPointerException.
     */
    public boolean getModuleStatus(String moduleName) {

        if(moduleName.startsWith("MyManifest")) {
            return ISMYMANIFEST;
        }
        else if(moduleName.startsWith("LocationManager")) {
            return ISLOCATIONMANAGER;
        }
        else if(moduleName.startsWith("PNSManager")) {
            return ISPNSMANAGER;
        }
        else if(moduleName.startsWith("PaymentManager")) {
            return ISPAYMENTMANAGER;
        }
        else if(moduleName.startsWith("SocialNetworkManager")) {
            return ISSOCIALNETWORKMANAGER;
        }
        else {
            return false;
        }
    }

    /**
     * The lint suppression covers the hard-coded /data/data path. The four recognised types are
     * compared exactly and case-sensitively, and any other type returns the data folder itself.
     * For example, "CACHE" gives "/data/data/<data path>/cache". Each call also prints the chosen
     * path to standard error.
     */
    @SuppressLint("SdCardPath")
    public String getWrapperFilePathByType(String fileType) {

        String filePath = "/data/data/"+WRAPPER_DATA_PATH;

        if(fileType.equals("DATABASE"))
            filePath =  filePath + "/app_webview/apploadsql";
        else
        if(fileType.equals("DATABASEPNS"))
            filePath = filePath + "/app_webview/apploadsqlpns";
        else
        if(fileType.equals("CACHE"))
            filePath = filePath + "/cache";
        else
        if(fileType.equals("DATABASES"))
            filePath = filePath + "/app_webview/databases";

        System.err.println("APPDIRS: "+filePath);

        return filePath;
    }

    public String getWebAppURLByWebViewId(String webviewTag) {

        String webUrl = WEBAPP_SERVER+WEBAPP_BASEFOLDER+WEBAPP_FOLDER+WEBAPP_BASESOURCE;

        if(webviewTag.startsWith("MAIN")) {
            webUrl += WEBAPP_PREFIX;
        } else if(webviewTag.startsWith("HEADER")) {
            webUrl += "legacy/application-header";
        } else if(webviewTag.startsWith("FOOTER")) {
            webUrl += "legacy/application-footer";
        }

        webUrl += ".";
        webUrl += WEBAPP_SUFFIX;

        return webUrl;
    }

    /**
     * The current-millisecond query parameter makes each call return a different URL for the same
     * manifest file.
     */
    public String getMyManifestURL() {

        String myManifestURL = WEBAPP_SERVER+WEBAPP_BASEFOLDER+WEBAPP_FOLDER;

        myManifestURL = myManifestURL+"mymanifest.txt";

        myManifestURL += "?t="+System.currentTimeMillis();

        return myManifestURL;
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it. For example,
     * manufacturer "Acme" with model "Acme X1" gives "ACME X1", and with model "X1" gives "ACME
     * X1" as well. The comparison is case-sensitive.
     */
    private String determineDeviceName()
    {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;

      if( model.startsWith(manufacturer) ) {
            return model.toUpperCase();
      }
      else {
            return manufacturer.toUpperCase()+" "+model.toUpperCase();
      }

    }

    private String determineOSVersion()
    {
        String os_version = null;

        try {

            StringBuilder strBuild = new StringBuilder();
            strBuild.append("android : ").append(Build.VERSION.RELEASE);

            // Walks the public fields of Build.VERSION_CODES by reflection to find the name of the
            // running SDK level. The object passed to getInt is ignored for static fields. A field
            // that cannot be read as an int keeps -1, which never equals SDK_INT.
            Field[] fields = Build.VERSION_CODES.class.getFields();

            for (Field field : fields) {

                String fieldName = field.getName();
                int fieldValue = -1;

                try {
                    fieldValue = field.getInt(new Object());
                } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                }

                // Every field whose value matches is appended, giving "[device-fcm] android :
                // <release> : <NAME> : sdk=<level>". More than one match adds more than one
                // segment.
                if(fieldValue == Build.VERSION.SDK_INT) {
                    strBuild.append(" : ").append(fieldName).append(" : ");
                    strBuild.append("sdk=").append(fieldValue);
                }
            }

            os_version = "[device-fcm] " + strBuild.toString();
        }
        catch(Exception error) {
            System.out.println(getClass().getName() + ":determineOSVersion error:\n"+error.toString());
            os_version = null;
        }

        return os_version;
    }

    /**
     * Converts an empty UID to null. As a side effect it sets the install id, but only when the
     * UID lookup did not throw. Exceptions are printed, and the method then returns whatever
     * deviceUid held at that point.
     */
    private String determineDeviceUid()
    {
        String deviceUid = null;

        try {

            deviceUid = UniqueIDGenerator.getUniqueID(ApploadHybridClient.getInstance().getAppViewController());

            if((deviceUid == null) || (deviceUid.equals(""))) {
                deviceUid = null;
            }

            WRAPPER_INSTALLID = UserManager.getInstance().getInstallID();
        }
        catch(Exception error) {
            System.out.println(getClass().getName()+":determineDeviceUid error:\n"+error.toString());
        }

        return deviceUid;
    }

    private void initDeviceSettings() {

        try {

            // Each key below falls back to its default when absent. If an exception occurs midway,
            // the fields already loaded keep their new values.
            SharedPreferences loadPrefs = PreferenceManager.getDefaultSharedPreferences(ApploadHybridClient.getInstance().getAppViewController().getApplicationContext());

            if(loadPrefs != null)
            {
                String settings;

                settings = WEBAPP_SERVER_DEFAULT;
                if(loadPrefs.getString("serverIpChoice",settings) != null)
                {
                    WEBAPP_SERVER = loadPrefs.getString("serverIpChoice", settings);
                    // The choice value "free ip" means the actual address is in "serverIp". If
                    // that key is missing, the default server is used.
                    if(WEBAPP_SERVER.equals("free ip"))
                        WEBAPP_SERVER = loadPrefs.getString("serverIp", settings);
                }

                settings = WEBAPP_BASESOURCE_DEFAULT;
                if(loadPrefs.getString("appSourceChoice",settings) != null)
                {
                    WEBAPP_BASESOURCE = loadPrefs.getString("appSourceChoice", settings);
                    if(WEBAPP_BASESOURCE.startsWith("/source/"))
                    {
                    }
                }

                settings = WEBAPP_FOLDER_DEFAULT;
                if(loadPrefs.getString("webapp",settings) != null)
                {
                    // The "webapp" folder feeds isDIApp and every URL built from the folder.
                    WEBAPP_FOLDER = loadPrefs.getString("webapp", settings);
                }

                settings = WEBAPP_PREFIX_DEFAULT;
                if(loadPrefs.getString("prefix",settings) != null)
                {
                    WEBAPP_PREFIX = loadPrefs.getString("prefix", settings);
                }

                settings = WEBAPP_SUFFIX_DEFAULT;
                if(loadPrefs.getString("suffix",settings) != null)
                {
                    WEBAPP_SUFFIX = loadPrefs.getString("suffix", settings);
                }

                ISRELOADING = loadPrefs.getBoolean("isReloading", false);

                settings = WEBAPP_PUSHSERVER_DEFAULT;
                if(loadPrefs.getString("pushServerIpChoice",settings) != null)
                {
                    WEBAPP_PUSHSERVER = loadPrefs.getString("pushServerIpChoice", settings);
                    // Same "free ip" indirection as the main server, read from "pushServerIp".
                    if(WEBAPP_PUSHSERVER.equals("free ip"))
                        WEBAPP_PUSHSERVER = loadPrefs.getString("pushServerIp", settings);
                }
            }
        }
        catch(Exception error) {
            System.out.println(getClass().getName() + ":initDeviceSettings error:\n"+error.toString());
        }
    }

    /**
     * Builds a one-element JSON array by string concatenation, placing each value between quotes
     * as it is.
     */
    public String getWrapperInfoInJSON() {

        String wrapperInfoJSON = "";
        wrapperInfoJSON += "[{\"WrapperInfo\": {\n";
        wrapperInfoJSON += "\t\"wrapperOSVersion\":\""+ WRAPPER_OSVERSION + "\",\n";
        wrapperInfoJSON += "\t\"wrapperVersion\":\""  + WRAPPER_VERSION   + "\",\n";
        wrapperInfoJSON += "\t\"platform\":\""        + WRAPPER_PLATFORM  + "\",\n";
        wrapperInfoJSON += "\t\"app\":\""             + WRAPPER_APPLICATION       + "\",\n";
        wrapperInfoJSON += "\t\"deviceUID\":\""       + WRAPPER_DEVICEUID + "\",\n";
        wrapperInfoJSON += "\t\"installID\":\""       + WRAPPER_INSTALLID + "\",\n";
        wrapperInfoJSON += "\t\"pnsToken\":\""        + WRAPPER_PNSTOKEN  + "\",\n";
        wrapperInfoJSON += "\t\"pnsItemId\":\""       + WRAPPER_PNSITEMID  + "\",\n";
        // The fixed last entry lets every real entry above end with a comma.
        wrapperInfoJSON += "\t\t\"stub\":\"stubvalue\"\n";
        wrapperInfoJSON += "}}]";

        // The pending push item id is handed out only once
        if(!WRAPPER_PNSITEMID.equals(""))
            WRAPPER_PNSITEMID = "";

        return wrapperInfoJSON;
    }

    public void setPnsToken(String pnsToken) {

        WRAPPER_PNSTOKEN = pnsToken;
    }

    /**
     * The item id appears in the next getWrapperInfoInJSON result only.
     */
    public void setPushAlertAndItemId(String pnsAlert, String pnsItemId) {

        WRAPPER_PNSALERT = pnsAlert;
        WRAPPER_PNSITEMID = pnsItemId;
    }

    /**
     * Builds an inner request whose quotes are backslash-escaped, because it is embedded as the
     * string value of "body" in an outer Message object. A privacy level of 1 or lower sends only
     * uid, platform, app and badge. Level 2 adds pnsflag and pnstoken, and level 3 or higher also
     * adds pnsmsgfilter.
     */
    public String getPNSProtocolMessageInJSON(int badge, int pnsflag_on, String pnstoken_send, String pnsmsgfilter_on, int pnsPrivacyLevel) {

        String protocolMessageJSON = "";

        protocolMessageJSON = "{\\\"LWLRequest\\\": {\n";
        protocolMessageJSON += "\t\t\\\"serviceName\\\": \\\"#\\\",\n";
        protocolMessageJSON += "\t\t\\\"parameterCollection\\\":[\n";
        protocolMessageJSON += "\t\t\t{\\\"uid\\\":\\\""+WRAPPER_DEVICEUID+"\\\"},\n";
        protocolMessageJSON += "\t\t\t{\\\"platform\\\":\\\""+WRAPPER_PLATFORM+"\\\"},\n";
        protocolMessageJSON += "\t\t\t{\\\"app\\\":\\\""+WRAPPER_APPLICATION+"\\\"},\n";
        protocolMessageJSON += "\t\t\t{\\\"badge\\\":"+badge+"},\n";

        if(pnsPrivacyLevel > 1) {
            if(pnsPrivacyLevel >= 2) {
                protocolMessageJSON += "\t\t\t{\\\"pnsflag\\\":"+pnsflag_on+"},\n";
                protocolMessageJSON += "\t\t\t{\\\"pnstoken\\\":\\\""+pnstoken_send+"\\\"},\n";

                if(pnsPrivacyLevel >= 3) {
                    // Wraps the channel list in single quotes so it can sit inside the escaped
                    // string. For example, "[1,2]" becomes {'channels':[1,2]}.
                    pnsmsgfilter_on = "{'channels':"+pnsmsgfilter_on+"}";
                    protocolMessageJSON += "\t\t\t{\\\"pnsmsgfilter\\\": \\\""+pnsmsgfilter_on+"\\\"},\n";
                }
            }
        }

        protocolMessageJSON += "\t\t\t{\\\"stub\\\":\\\"stubvalue\\\"}\n";
        protocolMessageJSON += "\t\t]\n";
        protocolMessageJSON += "\t}}";

        String jsonHeader = "{\"Message\":{\n";

        // The inner request becomes the quoted body, followed by the fixed type, recipient and
        // sender fields.
        protocolMessageJSON = jsonHeader + "\t\"body\": \""+protocolMessageJSON+"\",\n";

        protocolMessageJSON += "\t\"type\": 5001,\n";

        protocolMessageJSON += "\t\"to\": \"server\",\n";
        protocolMessageJSON += "\t\"from\": \"4620000000\"\n";

        protocolMessageJSON += "}}";

        return protocolMessageJSON;

    }
}
