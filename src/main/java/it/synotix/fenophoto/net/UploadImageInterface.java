/*
 * Retrofit interface for the processing server. uploadFile posts the image as multipart parts and
 * sends device details, a uid and the version name as query parameters; the returned UploadObject
 * gives the server path. processFile and retryProcessFile take that path plus the same list of
 * settings, and they differ only in their endpoint. A new setting therefore has to be added to
 * both methods.
 */
package it.synotix.fenophoto.net;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * The processing server's API: upload an image, then process it (or retry processing it) by its
 * server path with the settings of the chosen mode and the session's crop and rotation.
 */
public interface UploadImageInterface {

    @Multipart
    @POST("api/FenoPhoto/FenoUpload")
    Call<UploadObject> uploadFile(@Part MultipartBody.Part file, @Part("name") RequestBody name,
                                  @Query("model") String model, @Query("release") String release,
                                  @Query("codename") String codename, @Query("manufacturer") String manufacturer,
                                  @Query("uid") String uid, @Query("versionName") String versionName);

    /**
     * Every setting travels as a query parameter of a GET request. Retrofit writes booleans and
     * floats as text, for example "true" or "0.5". The crop comes as four ints named x, y, w and
     * h, and rotation as one int.
     */
    @GET("api/FenoPhoto/FenoProcessByPath")
    Call<UploadObject> processFile(@Query("path") String path, @Query("denoise") boolean denoise,
                                   @Query("removeRedEyes") boolean removeRedEyes, @Query("removeRedEyesValue") float removeRedEyesValue,
                                   @Query("autoLevel") boolean autoLevel, @Query("autoLevelValue") float autoLevelValue,
                                   @Query("autoLevelType") int autoLevelType, @Query("adjustColor") boolean adjustColor,
                                   @Query("reduceHighLight") boolean reduceHighLight, @Query("highlightVal") int highlightVal,
                                   @Query("highlightVal2") int highlightVal2, @Query("adjustment") boolean adjustment,
                                   @Query("hue") int hue, @Query("saturation") float saturation,
                                   @Query("brightness") int brightness, @Query("contrast") float contrast,
                                   @Query("hdr") boolean hdr, @Query("hdrBR") float hdrBR,
                                   @Query("sharp") boolean sharp, @Query("sharpV") int sharpV,
                                   @Query("jpegQuality") int jpegQuality, @Query("resize") boolean resize,
                                   @Query("resizeMaxWidth") int resizeMaxWidth, @Query("rotation") int rotation,
                                   @Query("xCrop") int xCrop, @Query("yCrop") int yCrop,
                                   @Query("wCrop") int wCrop, @Query("hCrop") int hCrop,
                                   @Query("folderName") String folderName, @Query("addInitialRotation") boolean addInitialRotation,
                                   @Query("deblur") boolean deblur, @Query("deblurValue") int deblurValue);

    /**
     * Uses the same query names and types as processFile; only the endpoint path differs, so what
     * a retry does is decided on the server.
     */
    @GET("api/FenoPhoto/FenoRetryProcessByPath")
    Call<UploadObject> retryProcessFile(@Query("path") String path, @Query("denoise") boolean denoise,
                                        @Query("removeRedEyes") boolean removeRedEyes, @Query("removeRedEyesValue") float removeRedEyesValue,
                                        @Query("autoLevel") boolean autoLevel, @Query("autoLevelValue") float autoLevelValue,
                                        @Query("autoLevelType") int autoLevelType, @Query("adjustColor") boolean adjustColor,
                                        @Query("reduceHighLight") boolean reduceHighLight, @Query("highlightVal") int highlightVal,
                                        @Query("highlightVal2") int highlightVal2, @Query("adjustment") boolean adjustment,
                                        @Query("hue") int hue, @Query("saturation") float saturation,
                                        @Query("brightness") int brightness, @Query("contrast") float contrast,
                                        @Query("hdr") boolean hdr, @Query("hdrBR") float hdrBR,
                                        @Query("sharp") boolean sharp, @Query("sharpV") int sharpV,
                                        @Query("jpegQuality") int jpegQuality, @Query("resize") boolean resize,
                                        @Query("resizeMaxWidth") int resizeMaxWidth, @Query("rotation") int rotation,
                                        @Query("xCrop") int xCrop, @Query("yCrop") int yCrop,
                                        @Query("wCrop") int wCrop, @Query("hCrop") int hCrop,
                                        @Query("folderName") String folderName, @Query("addInitialRotation") boolean addInitialRotation,
                                        @Query("deblur") boolean deblur, @Query("deblurValue") int deblurValue);
}
