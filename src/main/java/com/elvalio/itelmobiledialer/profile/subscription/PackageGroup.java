/*
 * Holds one group of service packages: a fixed id, a name that can be changed, two fixed strings,
 * an enabled flag that can be switched on but not off again, and a list of ServicePackage entries
 * that only grows.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import java.util.ArrayList;

// A group of packages shown as one menu, with its packages: the third argument is the image of the
// group's footer, the fourth the footer's text.
public final class PackageGroup {
    private final String groupId;
    private String groupName;
    private final String groupDescription;
    private final String groupIcon;
    private boolean enabled;
    /**
     * Created once and handed out as is by getPackages, so a caller that changes the returned list
     * changes the group. Nothing here removes entries or checks for duplicates.
     */
    private final ArrayList<ServicePackage> packages = new ArrayList<>();

    public PackageGroup(String groupId, String groupName, String groupDescription, String groupIcon, boolean enabled) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.groupIcon = groupIcon;
        this.enabled = enabled;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final String getGroupName() {
        return groupName;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final String getGroupDescription() {
        return groupDescription;
    }

    /**
     * getDescription and getSubtitle both return groupIcon, the fourth constructor argument.
     * getThumbnail and getImageUrl both return groupDescription, the third.
     */
    public final String getDescription() {
        return groupIcon;
    }

    public final String getThumbnail() {
        return groupDescription;
    }

    public final String getGroupIcon() {
        return groupIcon;
    }

    public final String getImageUrl() {
        return groupDescription;
    }

    public final String getSubtitle() {
        return groupIcon;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Only sets the flag to true; no method here sets it back to false.
     */
    public final void enable() {
        enabled = true;
    }

    public final ArrayList<ServicePackage> getPackages() {
        return packages;
    }

    public final int getPackageCount() {
        return packages.size();
    }

    public final void addPackage(ServicePackage servicePackage) {
        packages.add(servicePackage);
    }

    /**
     * Does the same as addPackage: both append at the end of the list.
     */
    public final void addPackageItem(ServicePackage servicePackage) {
        packages.add(servicePackage);
    }
}
