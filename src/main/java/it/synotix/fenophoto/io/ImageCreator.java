/*
 * Turns an image from one of three sources (a crop result, a camera file or a shared stream) into
 * the session's working files: an original at tmp_image_original.jpg and a preview at
 * tmp_image_preview.png under the main storage folder. Callers pick the source with a setCreation
 * method, supply its input with the matching setter, and then call exec. exec runs one creation
 * method and records any failure in errorMessage. The camera and share paths also reset the
 * session's rotation and crop to the full image through SessionMan. One eagerly built instance
 * holds this state between calls.
 */
package it.synotix.fenophoto.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.synotix.fenophoto.R;
import it.synotix.fenophoto.img.ImageMan;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageCreator {

    /**
     * Creation types are compared only with ==, so they need only distinct values;
     * CREATION_CROP_NONE makes exec skip every branch.
     */
    public static final int CREATION_CAMERA_TYPE = 9999;
    public static final int CREATION_SHARE_TYPE = 9998;
    public static final int CREATION_CROP_TYPE = 10000;
    public static final int CREATION_CROP_NONE = 10001;


    /**
     * Built when the class loads, so the constructor's two file paths are fixed from then on.
     */
    private static ImageCreator instance = new ImageCreator();
    Context context;

    private ImageMan imageMan = new ImageMan();
    private FileMan fileMan = new FileMan();
    private SessionMan sessionMan ;
    private StorageMan storageMan = new StorageMan();

    /**
     * Chosen by the setCreation methods. It starts as CREATION_CROP_NONE and keeps its value until
     * another setter runs, since exec does not reset it.
     */
    private int creationType;
    private String originalImagePath;
    private String previewImagePath;

    private InputStream cropInputStream ;
    private String cropPreviewImagePath;

    private String cameraFilePath;

    private InputStream shareInputStream ;

    private String errorMessage;

    private ImageCreator(){
        originalImagePath = storageMan.getMainFolderAbsPath() + "/tmp_image_original.jpg";
        previewImagePath = storageMan.getMainFolderAbsPath() + "/tmp_image_preview.png";
        setCreationNone();
    }


    public void setCreationCrop(){
        this.creationType = CREATION_CROP_TYPE;
    }

    public void setCreationCamera(){
        this.creationType = CREATION_CAMERA_TYPE;
    }

    public void setCreationShare(){
        this.creationType = CREATION_SHARE_TYPE;
    }

    public void setCreationNone(){
        this.creationType = CREATION_CROP_NONE;
    }

    public int getCreationType(){
        return this.creationType;
    }

    public static ImageCreator getInstance(){
        return instance;
    }


    /**
     * The inputs for the chosen type must be set before this call. When it returns, an empty
     * errorMessage means success; a failure or a rejected share leaves a message from the string
     * resources instead.
     */
    public void exec(Context context){

        // Cleared first so that a message from an earlier run is not reported again.
        errorMessage="";
        // The application context, so this singleton keeps no activity alive.
        this.context = context.getApplicationContext();

        // Created per run because it needs a context.
        sessionMan = new SessionMan(this.context);

        if (this.creationType == CREATION_CROP_TYPE ){

            // Only IOException is caught on this path; the camera and share paths catch any
            // Exception.
            try {

                creationCrop();

            } catch (IOException e) {
                e.printStackTrace();
                LogMan.getInstance().appendLog(e.getMessage());
                errorMessage = context.getString(R.string.fileCorrupted);
            }

        } else  if (this.creationType == CREATION_CAMERA_TYPE ) {

            try {

                creationCamera();

            } catch (Exception e) {
                e.printStackTrace();
                LogMan.getInstance().appendLog(e.getMessage());
                errorMessage = context.getString(R.string.fileCorrupted);
            }

        } else  if (this.creationType == CREATION_SHARE_TYPE ){

            try {

                creationShare();

            } catch (Exception e) {
                e.printStackTrace();
                LogMan.getInstance().appendLog(e.getMessage());
                errorMessage = context.getString(R.string.fileCorrupted);
            }

        }


    }

    /**
     * Copies the cropped image stream to the original path and the file at cropPreviewImagePath to
     * the preview path. Unlike the camera and share paths, it writes no session values.
     */
    public void creationCrop() throws IOException {
        File finalImage = new File(originalImagePath);
        File finalPreviewImage = new File(previewImagePath);

        // Each target is removed before it is written, so a failed copy cannot leave the previous
        // image under the same name.
        fileMan.IfExistsDelete(originalImagePath);
        fileMan.copyInputStreamToFile(cropInputStream, finalImage);

        fileMan.IfExistsDelete(previewImagePath);

        final File source = new File(cropPreviewImagePath);
        fileMan.copyChannel(source, finalPreviewImage);




    }

    /**
     * The preview is rotated from the camera file, but the width and height below are read from
     * the unrotated copy at originalImagePath.
     */
    public void creationCamera() throws IOException {
        fileMan.IfExistsDelete(originalImagePath);
        fileMan.IfExistsDelete(previewImagePath);


        File camFile = new File(cameraFilePath);

        fileMan.copyChannel(camFile, new File(originalImagePath));

        Bitmap previewBmp = imageMan.autoRotate(cameraFilePath);
        imageMan.storeBitmap(previewImagePath, previewBmp);


        // only read the image bounds, no pixel data
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalImagePath, bfOptions);
        int width = bfOptions.outWidth;
        int height = bfOptions.outHeight;

        // Resets the session to the whole image: a 4000 x 3000 file gives rotation 0 and a crop of
        // x 0, y 0, w 4000, h 3000.
        sessionMan.storeOriginalImagePath(originalImagePath);
        sessionMan.storeRotation(0);
        sessionMan.storeXCrop(0);
        sessionMan.storeYCrop(0);
        sessionMan.storeWCrop(width);
        sessionMan.storeHCrop(height);
    }


    /**
     * Rejections set errorMessage and return normally, so exec's catch does not replace the
     * specific message with the generic one.
     */
    private void creationShare() throws Exception {
        File finalImage = new File(originalImagePath);
        // The share is checked in a file of its own, so a rejected one leaves the session's
        // image and its session values as they were.
        File sharedImage = new File(originalImagePath + ".shared");

        fileMan.copyInputStreamToFile(shareInputStream, sharedImage);

        long fileSize = imageMan.getSizeByte(sharedImage);
        // 1024 * 1024 * 20 = 20971520 bytes. A file of exactly that size passes, because the test
        // below is strict.
        long maxSize = 1024 * 1024 * 20; //20 MB

        if (fileSize>maxSize){
            sharedImage.delete();
            errorMessage = context.getString(R.string.exceededMaximumSize);
            return;
        }

        if (imageMan.checkAnimatedGif(sharedImage)){
            sharedImage.delete();
            errorMessage = context.getString(R.string.animatedGifNotSupported);
            return;
        }

        // Only now, after both checks have passed, are the previous working files removed and the
        // shared file moved into place.
        fileMan.IfExistsDelete(originalImagePath);
        fileMan.IfExistsDelete(previewImagePath);
        sharedImage.renameTo(finalImage);
        Bitmap previewBmp = imageMan.autoRotate(originalImagePath);
        imageMan.storeBitmap(previewImagePath, previewBmp);


        // only read the image bounds, no pixel data
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(originalImagePath, bfOptions);
        int width = bfOptions.outWidth;
        int height = bfOptions.outHeight;

        sessionMan.storeOriginalImagePath(originalImagePath);
        sessionMan.storeRotation(0);
        sessionMan.storeXCrop(0);
        sessionMan.storeYCrop(0);
        sessionMan.storeWCrop(width);
        sessionMan.storeHCrop(height);

    }


    public void setCropInputStream(InputStream cropInputStream){
        this.cropInputStream = cropInputStream;
    }

    public void setCropPreviewImagePath(String cropPreviewImagePath){
        this.cropPreviewImagePath = cropPreviewImagePath;
    }

    public void setCameraFilePath(String cameraFilePath){
        this.cameraFilePath = cameraFilePath;
    }

    public void setShareInputStream(InputStream inputStream){
        this.shareInputStream = inputStream;
    }

    public String getErrorMessage(){
        return this.errorMessage;
    }


}
