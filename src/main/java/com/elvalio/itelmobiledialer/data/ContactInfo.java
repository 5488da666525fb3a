/*
 * Mutable holder for one contact's display data: name, number, label, photo bitmap and a type
 * string, each filled in through setters.
 */
package com.elvalio.itelmobiledialer.data;

import android.graphics.Bitmap;

public final class ContactInfo {

    /**
     * Can be written through setType, but this class offers no getter for it.
     */
    private String type;
    private Bitmap photo;
    private String number;
    private String label;
    private String name;

    public final Bitmap getPhoto() {
        return photo;
    }

    public final void setPhoto(final Bitmap photo) {
        this.photo = photo;
    }

    public final String getNumber() {
        return number;
    }

    public final void setNumber(final String number) {
        this.number = number;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(final String label) {
        this.label = label;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final void setType(final String type) {
        this.type = type;
    }
}
