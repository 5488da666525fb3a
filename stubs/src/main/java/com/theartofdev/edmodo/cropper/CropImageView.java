package com.theartofdev.edmodo.cropper;

/**
 * Stand-in for the image cropper library, which no registry serves: the guideline setting the app
 * passes to the crop screen.
 */
public class CropImageView {

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
