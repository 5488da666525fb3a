/*
 * Holds one package's values as strings and turns the account server's package replies into lists
 * of them. Both reply formats go through fromValues, which takes each value by the position of its
 * name in KEYS. So KEYS, the constructor's argument order and the field order of the plain rows
 * must stay in step. Each parser clears the caller's list only after the reply's status is 0, so
 * on any other status the list keeps its old contents. Many getters and setters come in pairs of
 * names that read and write the same field.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import com.elvalio.itelmobiledialer.util.NumberFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

// A package that the account server sells or that the account holds, and the parsers of the
// server's package replies: JSON {"status":"0","packages":[{key:value,...}]} from packageHandlerUrl,
// plain "0<br/>row<br/>row" from packageApiUrl, each row the values of KEYS joined by ';'.
public final class ServicePackage {
    /**
     * Order matters: indexes 0 to 15 become constructor arguments, and 16 to 18 fill unUsedMin,
     * unUsedBalance and packageMins. imageName and description have no key, so no parser fills
     * them.
     */
    static final String[] KEYS = {"packageId", "packageName", "subtitle", "clientValue", "totalPackageValue", "autoRenew",
            "activationDate", "deActivationDate", "validityPeriod", "thumbnail", "validity", "imageUrl", "groupId",
            "groupName", "currencySymbol", "packageType", "unUsedMin", "unUsedBalance", "packageMins"};
    private String packageId;
    private String packageName;
    private String subtitle;
    private String clientValue;
    private String totalPackageValue;
    private String autoRenew;
    private String activationDate;
    private String deActivationDate;
    private String validityPeriod;
    private String thumbnail;
    private String validity;
    private String imageUrl;
    private String groupId;
    private String groupName;
    private String currencySymbol;
    private String packageType;
    private String unUsedMin;
    private String unUsedBalance;
    private String packageMins;
    private String imageName;
    private String description;

    /**
     * Leaves every field null.
     */
    public ServicePackage() {
    }

    /**
     * Passes an empty packageType. unUsedMin, unUsedBalance, packageMins, imageName and
     * description stay null.
     */
    public ServicePackage(String packageId, String packageName, String subtitle, String clientValue, String totalPackageValue,
                          String autoRenew, String activationDate, String deActivationDate, String validityPeriod,
                          String thumbnail, String validity, String imageUrl, String groupId, String groupName,
                          String currencySymbol) {
        this(packageId, packageName, subtitle, clientValue, totalPackageValue, autoRenew, activationDate, deActivationDate,
                validityPeriod, thumbnail, validity, imageUrl, groupId, groupName, currencySymbol, "");
    }

    public ServicePackage(String packageId, String packageName, String subtitle, String clientValue, String totalPackageValue,
                          String autoRenew, String activationDate, String deActivationDate, String validityPeriod,
                          String thumbnail, String validity, String imageUrl, String groupId, String groupName,
                          String currencySymbol, String packageType) {
        this.packageId = packageId;
        this.packageName = packageName;
        this.subtitle = subtitle;
        this.clientValue = clientValue;
        this.totalPackageValue = totalPackageValue;
        this.autoRenew = autoRenew;
        this.activationDate = activationDate;
        this.deActivationDate = deActivationDate;
        this.validityPeriod = validityPeriod;
        this.thumbnail = thumbnail;
        this.validity = validity;
        this.imageUrl = imageUrl;
        this.groupId = groupId;
        this.groupName = groupName;
        this.currencySymbol = currencySymbol;
        this.packageType = packageType;
    }

    // A package from the values of KEYS, in order.
    private static ServicePackage fromValues(String[] v) {
        // Needs at least 19 values: a shorter array throws ArrayIndexOutOfBoundsException, and
        // values past index 18 are ignored.
        ServicePackage p = new ServicePackage(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11],
                v[12], v[13], v[14], v[15]);
        p.unUsedMin = v[16];
        p.unUsedBalance = v[17];
        p.packageMins = v[18];
        return p;
    }

    // md5hex(nonce + user + pin): the password of the server's two-step nonce login.
    public static String computeMd5Hash(String nonce, String user, String pin) {
        // Only forwards to NumberFormatter.encodePassword with the arguments in the same order.
        return NumberFormatter.encodePassword(nonce, user, pin);
    }

    // Fills the list from a JSON package reply and returns its status ("0" on success).
    public static String parseAvailablePackages(String response, ArrayList<ServicePackage> packages) {
        try {
            // A reply that is not a JSON object, or that has no status, ends in the catch below
            // with "-1".
            JSONObject reply = new JSONObject(response);
            String status = reply.getString("status");
            if (status.equals("0")) {
                // For status "0" the list is replaced. A JSONException thrown in there still
                // returns "-1".
                parseSubscribedPackages(reply, packages);
            }
            // Any status other than "0" is returned as sent, and the list is left as it was.
            return status;
        } catch (JSONException e) {
            app.logging.AppLogger.logException(e);
            return "-1";
        }
    }

    public static void parseSubscribedPackages(JSONObject reply, ArrayList<ServicePackage> packages) throws JSONException {
        // Cleared before the array is read, so a missing packages array or a bad item leaves the
        // list empty or partly filled.
        packages.clear();
        JSONArray list = reply.getJSONArray("packages");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String[] values = new String[KEYS.length];
            for (int k = 0; k < KEYS.length; k++) {
                // The "" default means a missing key gives an empty string rather than null.
                values[k] = item.optString(KEYS[k], "");
            }
            packages.add(fromValues(values));
        }
    }

    // Fills the list from a plain package reply and returns its status ("0" on success).
    public static String parsePackageRecords(String response, ArrayList<ServicePackage> packages) {
        // split without a limit drops trailing empty strings, so a reply ending in "<br/>" adds no
        // empty row. An empty reply gives one empty row and so the status "", which leaves the
        // list untouched.
        String[] rows = response.split("<br/>");
        // Every non-digit is removed before the comparison, so a status row with spaces or markup
        // around the 0 becomes "0". A row of "10" stays "10" and does not count as success.
        String status = rows[0].replaceAll("[^0-9]", "");
        if (status.equals("0")) {
            packages.clear();
            for (int i = 1; i < rows.length; i++) {
                // The -1 limit keeps empty fields, trailing ones included, so "a;b;;" gives four
                // values. Each row still needs 19 fields, or fromValues throws.
                packages.add(fromValues(rows[i].split(";", -1)));
            }
        }
        return status;
    }

    public static boolean parseStatusPackages(String response, ArrayList<ServicePackage> packages) {
        // True only when the stripped status is exactly "0"; that is the only case in which the
        // list is refilled.
        return parsePackageRecords(response, packages).equals("0");
    }

    public static void parseSubscribedPackages(String response, ArrayList<ServicePackage> packages) {
        // Runs the same parse and discards the status, so the caller cannot tell a failed reply
        // (list unchanged) from a success.
        parsePackageRecords(response, packages);
    }

    // Fills the list from a plain "0<br/>amount<br/>amount" reply; true when its status is 0.
    public static boolean parseCreditShares(String response, ArrayList<CreditShare> items) {
        String[] rows = response.split("<br/>");
        // Uses the same status rule as parsePackageRecords; on failure the list is left untouched.
        if (!rows[0].replaceAll("[^0-9]", "").equals("0")) {
            return false;
        }
        items.clear();
        for (int i = 1; i < rows.length; i++) {
            // Each row is passed whole to CreditShare, with no splitting on ';' and no check for
            // empty rows.
            items.add(new CreditShare(rows[i]));
        }
        return true;
    }

    public final String getPackageId() {
        return packageId;
    }

    public final void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getClientValue() {
        return clientValue;
    }

    public final void setClientValue(String clientValue) {
        this.clientValue = clientValue;
    }

    public final String getTotalPackageValue() {
        return totalPackageValue;
    }

    public final void setTotalPackageValue(String totalPackageValue) {
        this.totalPackageValue = totalPackageValue;
    }

    public final String getAutoRenew() {
        return autoRenew;
    }

    public final void setAutoRenew(String autoRenew) {
        this.autoRenew = autoRenew;
    }

    public final String getActivationDate() {
        return activationDate;
    }

    public final void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public final String getDeActivationDate() {
        return deActivationDate;
    }

    public final void setDeActivationDate(String deActivationDate) {
        this.deActivationDate = deActivationDate;
    }

    public final String getValidityPeriod() {
        return validityPeriod;
    }

    public final void setValidityPeriod(String validityPeriod) {
        this.validityPeriod = validityPeriod;
    }

    public final String getThumbnail() {
        return thumbnail;
    }

    public final void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public final String getValidity() {
        return validity;
    }

    public final void setValidity(String validity) {
        this.validity = validity;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final String getGroupName() {
        return groupName;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final String getCurrencySymbol() {
        return currencySymbol;
    }

    public final void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public final String getPackageType() {
        return packageType;
    }

    public final void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    /**
     * Null unless a parser or the setter fills it, since neither constructor sets unUsedMin.
     */
    public final String getUnUsedMin() {
        return unUsedMin;
    }

    public final void setUnUsedMin(String unUsedMin) {
        this.unUsedMin = unUsedMin;
    }

    public final String getUnUsedBalance() {
        return unUsedBalance;
    }

    public final void setUnUsedBalance(String unUsedBalance) {
        this.unUsedBalance = unUsedBalance;
    }

    public final String getPackageMins() {
        return packageMins;
    }

    public final void setPackageMins(String packageMins) {
        this.packageMins = packageMins;
    }

    /**
     * imageName and description are set only through their setters; no parser or constructor fills
     * them.
     */
    public final String getImageName() {
        return imageName;
    }

    public final void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * getCategory and setCategory read and write groupName, the same field as getGroupName, so a
     * change through either name shows in both.
     */
    public final String getCategory() {
        return groupName;
    }

    public final void setCategory(String groupName) {
        this.groupName = groupName;
    }

    /**
     * getCode and setCode use thumbnail.
     */
    public final String getCode() {
        return thumbnail;
    }

    public final void setCode(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * getDetails and setDetails use subtitle.
     */
    public final String getDetails() {
        return subtitle;
    }

    public final void setDetails(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * getLabel and setLabel use clientValue; the price pair below uses totalPackageValue instead.
     */
    public final String getLabel() {
        return clientValue;
    }

    public final void setLabel(String clientValue) {
        this.clientValue = clientValue;
    }

    /**
     * getTitle and setTitle use packageName.
     */
    public final String getTitle() {
        return packageName;
    }

    public final void setTitle(String packageName) {
        this.packageName = packageName;
    }

    public final String getPrice() {
        return totalPackageValue;
    }

    public final void setPrice(String totalPackageValue) {
        this.totalPackageValue = totalPackageValue;
    }

    /**
     * getCurrency and setCurrency use currencySymbol.
     */
    public final String getCurrency() {
        return currencySymbol;
    }

    public final void setCurrency(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * getPackType and setPackType use packageType.
     */
    public final String getPackType() {
        return packageType;
    }

    public final void setPackType(String packageType) {
        this.packageType = packageType;
    }

    /**
     * getValidityDays uses validityPeriod, while getValidityText uses validity; these are two
     * separate fields.
     */
    public final String getValidityDays() {
        return validityPeriod;
    }

    public final void setValidityDays(String validityPeriod) {
        this.validityPeriod = validityPeriod;
    }

    /**
     * This getter has no setter of its own: validity is written through setValidity.
     */
    public final String getValidityText() {
        return validity;
    }
}
