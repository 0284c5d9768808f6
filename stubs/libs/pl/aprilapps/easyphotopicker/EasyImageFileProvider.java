/*
 * Stand-in for the EasyImage library (pl.aprilapps.easyphotopicker): the FileProvider that hands
 * the camera app a content uri for the photo file (authority <packageName>.easyphotopicker.fileprovider,
 * paths in res/xml/easyimage_paths.xml).
 */
package pl.aprilapps.easyphotopicker;

import android.support.v4.content.FileProvider;

/**
 * Own subclass, so its manifest entry does not clash with the app's FileProvider.
 */
public class EasyImageFileProvider extends FileProvider {
}
