/*
 * Mutable holder for one brand's settings screen. It keeps the package and activity names used to
 * build an explicit component, plus the dialog title, the String.format message pattern and the
 * button label. Fields start null and are filled through the setters.
 */
package com.elvalio.itelmobiledialer.autostart;

public final class VendorSettingsEntry {
    private String brandName;
    /**
     * Passed to String.format with the app name as its only argument, so it expects exactly one
     * %s.
     */
    private String messageFormat;
    private String buttonLabel;
    private String packageName;
    private String activityName;

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String getActivityName() {
        return activityName;
    }

    public final void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public final String getMessageFormat() {
        return messageFormat;
    }

    public final void setMessageFormat(String messageFormat) {
        this.messageFormat = messageFormat;
    }

    public final String getButtonLabel() {
        return buttonLabel;
    }

    public final void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public final String getBrandName() {
        return brandName;
    }

    public final void setBrandName(String brandName) {
        this.brandName = brandName;
    }
}
