/*
 * Holds process-wide settings as static fields with plain getters and setters and no checks. The
 * two namespace fields start as Android's standard XML namespace URIs, while every other field
 * stays null until its setter is called. Writes replace values globally, and readers see whatever
 * was set last. Among the files here, only the application id is read, by CommandsLogicTask when
 * it builds its wake-lock tag.
 */
package com.sdk.common;

public class CommonConfig {
    private static String defaultNamespace = "http://schemas.android.com/apk/res/android";
    private static String customNamespace = "http://schemas.android.com/apk/res-auto";
    /**
     * Must be set before a card read, because the wake-lock tag is built from it and would
     * otherwise contain "null".
     */
    private static String applicationId;
    private static String versionName;

    /**
     * Raw Class type, so no particular kind of class is enforced.
     */
    private static Class classActivity;

    private static String starFlagService;
    private static String finishActivityAction;

    private static String flavor;

    public static String getDefaultNamespace() {
        return defaultNamespace;
    }

    public static void setDefaultNamespace(String defaultNamespace) {
        CommonConfig.defaultNamespace = defaultNamespace;
    }

    public static String getCustomNamespace() {
        return customNamespace;
    }

    public static void setCustomNamespace(String customNamespace) {
        CommonConfig.customNamespace = customNamespace;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String applicationId) {
        CommonConfig.applicationId = applicationId;
    }

    public static String getFlavor() {
        return flavor;
    }

    public static void setFlavor(String flavor) {
        CommonConfig.flavor = flavor;
    }

    public static Class getClassActivity() {
        return classActivity;
    }

    public static void setClassActivity(Class classActivity) {
        CommonConfig.classActivity = classActivity;
    }

    public static String getStarFlagService() {
        return starFlagService;
    }

    public static void setStarFlagService(String starFlagService) {
        CommonConfig.starFlagService = starFlagService;
    }

    public static String getFinishActivityAction() {
        return finishActivityAction;
    }

    public static void setFinishActivityAction(String finishActivityAction) {
        CommonConfig.finishActivityAction = finishActivityAction;
    }

    /**
     * Writes versionName; getVersion returns the same field.
     */
    public static void setVersion(String version) {
        CommonConfig.versionName = version;
    }

    public static String getVersion() {
        return versionName;
    }
}
