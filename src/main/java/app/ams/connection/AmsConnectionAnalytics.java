/*
 * Measures and logs how long login and connection steps take, using static start and end
 * timestamps shared by every caller in the process. Each step has a start method that records the
 * current time and an end method that records its own time and logs the difference. A start must
 * come before its matching end, because an end with no prior start subtracts from 0 and logs the
 * full clock reading. Connection timing also keeps connectedSince, so a disconnect can report
 * either how long a connection attempt lasted or how long the connection stayed up.
 */
package app.ams.connection;

import app.sdk.infra.log.LogCategory;
import app.sdk.infra.log.Logger;

public class AmsConnectionAnalytics {
    /**
     * All pairs are static, so overlapping runs of the same step, such as two brands connecting at
     * once, overwrite each other's timestamps.
     */
    private static long concurrentTasksStartTime;
    private static long concurrentTasksEndTime;

    private static long closeConnectionStartTime;
    private static long closeConnectionEndTime;

    private static long collectSdkStartTime;
    private static long collectSdkEndTime;

    private static long configFetchStartTime;
    private static long configFetchEndTime;

    private static long removeImagesStartTime;
    private static long removeImagesEndTime;

    private static long openSocketStartTime;
    private static long openSocketEndTime;

    private static long dataBaseStartTime;
    private static long dataBaseEndTime;

    private static long siteSettingsStartTime;
    private static long siteSettingsEndTime;

    private static long idpStartTime;
    private static long idpEndTime;

    private static long lptagStartTime;
    private static long lptagEndTime;

    private static long csdsStartTime;
    private static long csdsEndTime;

    /**
     * connectingStartTime is nonzero only between startConnecting and either endConnectionTime or
     * logDisconnecting; logDisconnecting relies on that to choose its message.
     */
    private static long connectingStartTime;
    private static long connectedSince;

    /**
     * An end method only logs end minus start. For example, a start at 1000 and an end at 1450 log
     * 450 millis.
     */
    public static void endCloseConnectionTask() {
        closeConnectionEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "CloseConnectionTask: task time = " + (closeConnectionEndTime - closeConnectionStartTime) + " millis");
    }

    public static void startCloseConnectionTask() {
        closeConnectionStartTime = System.currentTimeMillis();
    }

    public static void endCollectSdkConfigurationTask() {
        collectSdkEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "CollectSDKConfigurationDataTask: task time = " + (collectSdkEndTime - collectSdkStartTime) + " millis");
    }

    public static void startCollectSdkConfigurationTask() {
        collectSdkStartTime = System.currentTimeMillis();
    }

    public static void endConcurrentTasks() {
        concurrentTasksEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "ConcurrentTasks: task time = " + (concurrentTasksEndTime - concurrentTasksStartTime) + " millis");
    }

    public static void startConcurrentTasks() {
        concurrentTasksStartTime = System.currentTimeMillis();
    }

    public static void endConfigurationFetcherTask() {
        configFetchEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "ConfigurationFetcherTask: task time = " + (configFetchEndTime - configFetchStartTime) + " millis");
    }

    public static void startConfigurationFetcherTask() {
        configFetchStartTime = System.currentTimeMillis();
    }

    /**
     * Zeroing connectingStartTime marks the connection as established. For example,
     * startConnecting at 1000 and this call at 1800 log 800, set connectedSince to 1800 and leave
     * connectingStartTime at 0.
     */
    public static void endConnectionTime() {
        connectedSince = System.currentTimeMillis();
        long connectionTime = connectedSince - connectingStartTime;
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "Connection time overall = " + connectionTime + " millis");
        connectingStartTime = 0;
    }

    public static void endCsdsTask() {
        csdsEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "CsdsTask: task time = " + (csdsEndTime - csdsStartTime) + " millis");
    }

    public static void startCsdsTask() {
        csdsStartTime = System.currentTimeMillis();
    }

    public static void endDataBaseTask() {
        dataBaseEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "DataBaseTask: task time = " + (dataBaseEndTime - dataBaseStartTime) + " millis");
    }

    public static void startDataBaseTask() {
        dataBaseStartTime = System.currentTimeMillis();
    }

    public static void endIdpTask() {
        idpEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "IdpTask: task time = " + (idpEndTime - idpStartTime) + " millis");
    }

    public static void startIdpTask() {
        idpStartTime = System.currentTimeMillis();
    }

    public static void endLptagTask() {
        lptagEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "LptagTask: task time = " + (lptagEndTime - lptagStartTime) + " millis");
    }

    public static void startLptagTask() {
        lptagStartTime = System.currentTimeMillis();
    }

    public static void endOpenSocketTask() {
        openSocketEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "OpenSocketTask: task time = " + (openSocketEndTime - openSocketStartTime) + " millis");
    }

    public static void startOpenSocketTask() {
        openSocketStartTime = System.currentTimeMillis();
    }

    public static void endRemoveOlderImagesTask() {
        removeImagesEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "RemoveOlderImagesTask: task time = " + (removeImagesEndTime - removeImagesStartTime) + " millis");
    }

    public static void startRemoveOlderImagesTask() {
        removeImagesStartTime = System.currentTimeMillis();
    }

    public static void endSiteSettingsFetcherTask() {
        siteSettingsEndTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "SiteSettingsFetcherTask: task time = " + (siteSettingsEndTime - siteSettingsStartTime) + " millis");
    }

    public static void startSiteSettingsFetcherTask() {
        siteSettingsStartTime = System.currentTimeMillis();
    }

    /**
     * Measures from the time endOpenSocketTask stored, so it assumes the socket-open step was
     * ended first; nothing is stored here.
     */
    public static void logSocketReadyTime() {
        long currentTime = System.currentTimeMillis();
        Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "OpenSocketTask: socket ready! time since socket opened: " + (currentTime - openSocketEndTime));
    }

    public static void startConnecting() {
        connectingStartTime = System.currentTimeMillis();
    }

    /**
     * A nonzero connectingStartTime means the connection attempt never completed, so the attempt
     * time is logged. Otherwise the time since connectedSince is logged. Continuing the example
     * above, a call at 5000 logs "was connected for 3200" and resets connectedSince to 0.
     */
    public static void logDisconnecting() {
        long currentTime = System.currentTimeMillis();
        if (connectingStartTime > 0) {
            Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "Disconnecting. tried to connect for " + (currentTime - connectingStartTime) + " millis");
            connectingStartTime = 0;
        } else {
            Logger.INSTANCE.debug("AmsConnectionAnalytics", LogCategory.LOGIN, "Disconnecting. was connected for " + (currentTime - connectedSince) + " millis");
            connectedSince = 0;
        }
    }
}
