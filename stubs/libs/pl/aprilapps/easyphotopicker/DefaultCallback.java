/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker): the callback that
 * EasyImage.handleActivityResult reports to.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

/**
 * Receives the picked image files, a picking error, or the user's cancel.
 */
public abstract class DefaultCallback {

    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);

    public abstract void onImagePickerError(Exception e, EasyImage.ImageSource source, int type);

    /**
     * The user left the gallery or the camera without an image. Does nothing unless overridden.
     */
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
