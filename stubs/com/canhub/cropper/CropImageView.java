// Stand-in for the CanHub image cropper's CropImageView (3.x, not served): only the Guidelines
// option that CropImage.ActivityBuilder takes.
package com.canhub.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    /** Whether the crop screen draws guide lines over the crop window. */
    public enum Guidelines {
        ON
    }
}
