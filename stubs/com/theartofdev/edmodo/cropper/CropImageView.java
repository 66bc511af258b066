// Stand-in for the image cropper library's CropImageView (not served by any registry): only the option enums that the app passes.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum CropShape { RECTANGLE, OVAL }
}
