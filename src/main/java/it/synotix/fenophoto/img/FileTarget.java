/*
 * Saves a bitmap that Glide has loaded to a file, then drives the server round trip that edits it:
 * an optional multipart upload, a processing request built from the user's preferences and the
 * session's crop and rotation, and a download of the result into the app's main folder. With
 * doUpload true, each step starts from the previous step's Retrofit callback; with it false, the
 * upload is skipped and processing reuses the server path stored in the session by an earlier
 * upload. Timed-out processing calls go through RetryProcess, and each retry raises retryTime
 * until it reaches maxRetryTime. The owner must call setActivity and setDialog before Glide
 * delivers the bitmap, because the callbacks use both.
 */
package it.synotix.fenophoto.img;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.kaopiz.kprogresshud.KProgressHUD;

import it.synotix.fenophoto.Constant;
import it.synotix.fenophoto.FenoFotoMainActivity;
import it.synotix.fenophoto.R;
import it.synotix.fenophoto.WorkingActivity;
import it.synotix.fenophoto.io.CodeMan;
import it.synotix.fenophoto.io.DevMan;
import it.synotix.fenophoto.io.ImageCreator;
import it.synotix.fenophoto.io.LogMan;
import it.synotix.fenophoto.io.PrefMan;
import it.synotix.fenophoto.io.SessionMan;
import it.synotix.fenophoto.io.StorageMan;
import it.synotix.fenophoto.net.NetAsyncTask;
import it.synotix.fenophoto.net.ProcessRefreshThread;
import it.synotix.fenophoto.net.ProgressRequestBody;
import it.synotix.fenophoto.net.UploadImageInterface;
import it.synotix.fenophoto.net.UploadObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FileTarget extends SimpleTarget<Bitmap> {
    /**
     * Path the compressed bitmap is written to in onResourceReady.
     */
    String fileName;
    Bitmap.CompressFormat format;
    /**
     * Chooses between the upload-then-process path and the process-only path in onFileSaved. It
     * also decides whether the error dialogs send the user back to the main activity.
     */
    boolean doUpload;
    /**
     * Progress dialog handed to the upload body and the downloader, and dismissed before any error
     * dialog is shown. It must be set through setDialog, or the failure paths would throw.
     */
    KProgressHUD kpDialog;
    /**
     * Set only through setActivity; used for the session, the preferences, device info and most
     * error dialogs. It is separate from workingActivity, which only the four-argument constructor
     * sets.
     */
    WorkingActivity activity;
    /**
     * Read only for logging the decoded image size in onFileSaved.
     */
    String resizedFilePath;
    /**
     * Server folder name created once per processing request. RetryProcess sends the same value,
     * so every retry names the same folder as the first call.
     */
    String RetryFolderName;
    /**
     * Server-side image path, taken from the upload response or from the session. It is kept so
     * RetryProcess can resend it.
     */
    String serverFilePath;
    /**
     * Activity that gets finished when the user confirms an error dialog on the upload path. It is
     * also passed to the downloader.
     */
    WorkingActivity workingActivity;
    /**
     * retryTime counts RetryProcess calls. With the four-argument constructor's maxRetryTime of 3,
     * a timed-out first processing call gets at most three retries (retryTime 1, 2, 3) before the
     * error dialog. The six-argument constructor leaves maxRetryTime at 0, so no retry happens.
     */
    int quality,retryTime,maxRetryTime;
    /**
     * Public flag, cleared by both constructors and set just before the download task runs.
     */
    public boolean downloadStarted = false;

    /**
     * Upload-enabled constructor: JPEG at quality 94, doUpload true, and up to three processing
     * retries.
     */
    public FileTarget(String fileName, int widthPixels, int heightPixels, WorkingActivity workingActivity) {
        this(fileName, widthPixels, heightPixels, Bitmap.CompressFormat.JPEG, 94, true);
        this.doUpload = true;
        downloadStarted = false;
        this.workingActivity = workingActivity;
        retryTime = 0;
        maxRetryTime = 3;
    }

    // creation types whose image needs the initial rotation applied on the server
    private boolean doAddInitialRotation(){
        // Camera and share creations ask the server to add the initial rotation; every other
        // creation type sends false.
        ImageCreator cr = ImageCreator.getInstance();
        return (cr.getCreationType() == ImageCreator.CREATION_CAMERA_TYPE ||
                cr.getCreationType() == ImageCreator.CREATION_SHARE_TYPE );
    }

    /**
     * General constructor. It leaves workingActivity null and maxRetryTime at 0, so timeouts are
     * not retried and confirming an error dialog on the upload path dereferences the missing
     * activity.
     */
    public FileTarget(String fileName, int widthPixels, int heightPixels,
                      Bitmap.CompressFormat format, int quality, boolean doUpload) {
        super(widthPixels, heightPixels);
        this.fileName = fileName;
        this.format = format;
        this.quality = quality;
        this.doUpload = doUpload;
        downloadStarted = false;
    }

    public void setDoUpload(boolean doUpload) {
        this.doUpload = doUpload;
    }

    public void setResizedFilePath(String resizedFilePath) {
        this.resizedFilePath = resizedFilePath;
    }

    /**
     * Empty hook called when writing the bitmap fails; subclasses can override it to react.
     */
    public void onSaveException(Exception e) {
    }

    public void setDialog(KProgressHUD kpDialog) {
        this.kpDialog = kpDialog;
    }

    /**
     * Builds the upload request and then takes one of two branches. With doUpload, the processing
     * request is sent from inside the upload's success callback. Without it, processing is sent at
     * once against the path already stored in the session.
     */
    public void onFileSaved() {
        String path_file = new StorageMan().getMainFolderAbsPath() + "/tmp_image_original.jpg";
        final File file = new File(path_file);

        // inJustDecodeBounds reads only the header, so outWidth and outHeight are filled without
        // allocating pixels; the values are used just for the log line.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(resizedFilePath, o);

        Log.d("fenophoto", "Filename " + file.getName() + " " + o.outWidth + "x" + o.outHeight);

        // Wrapping the file in ProgressRequestBody lets the upload report its progress to
        // kpDialog.
        ProgressRequestBody fileBody = new ProgressRequestBody(file, kpDialog);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        RequestBody fileName = RequestBody.create(MediaType.parse("text/plain"), file.getName());

        // Generous 600-second timeouts for the upload of the full image; the processing clients
        // below use 120 seconds.
        OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                .connectTimeout(600,TimeUnit.SECONDS)
                .writeTimeout(600,TimeUnit.SECONDS)
                .readTimeout(600,TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(Constant.SERVER_URL) //server upload
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // create upload service client
        UploadImageInterface service =
                retrofit.create(UploadImageInterface.class);

        // Device id and app version go with the upload as form fields, next to the device model,
        // release and manufacturer.
        String pUID = new DevMan().GetDeviceId(activity);
        String pVersionName = new DevMan().GetVersionName(activity);
        // The API level is sent as the name of the VERSION_CODES field found by indexing
        // getFields() with SDK_INT. The call is built in both branches but enqueued only when
        // doUpload is true.
        Call<UploadObject> uploadimageCall =
                service.uploadFile(filePart,fileName,Build.MODEL,Build.VERSION.RELEASE,
                        Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName(),Build.MANUFACTURER,pUID,pVersionName) ; //filePart is the file to be uploaded

        // Upload path: log, enqueue, and continue to processing only once the upload response
        // arrives.
        if (doUpload) {
            LogMan.getInstance().appendLog("Start upload");
            uploadimageCall.enqueue(new Callback<UploadObject>() {
                @Override
                // if retrofit receive some response from server
                public void onResponse(Call<UploadObject> call, Response<UploadObject> response) {

                    final SessionMan sm = new SessionMan(activity);
                    // A response without a body is routed to onFailure with a plain Throwable, so
                    // it ends in the error dialog rather than a retry.
                    if(response != null && response.body()!= null) {
                        LogMan.getInstance().appendLog("End upload success");

                        OkHttpClient processClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                                .connectTimeout(120,TimeUnit.SECONDS)
                                .writeTimeout(120,TimeUnit.SECONDS)
                                .readTimeout(120,TimeUnit.SECONDS)
                                .build();

                        Retrofit processRetrofit = new Retrofit.Builder()
                                .client(processClient)
                                .baseUrl(Constant.SERVER_URL)
                                .addConverterFactory(GsonConverterFactory.create())
                                .build();

                        // create upload service client
                        UploadImageInterface processService =
                                processRetrofit.create(UploadImageInterface.class);

                        // Preferences are initialised here for the session's mode. RetryProcess
                        // reads PrefMan without initialising it, so it relies on this step having
                        // run first.
                        int mode = sm.getMode();
                        PrefMan prefman = PrefMan.getInstance();
                        prefman.init(activity,mode);

                        // Storing the uploaded path in the session is what lets a later
                        // process-only run (doUpload false) find the image on the server again.
                        serverFilePath = response.body().getPath();
                        sm.storeServerImagePath(serverFilePath);

                        // start processing
                        RetryFolderName = new CodeMan().getServerFolderName();
                        // The processing call carries every editing preference, plus the session's
                        // rotation and crop rectangle (x, y, width, height). The resize flag is
                        // sent as the negation of isOriginalResolution.
                        Call<UploadObject> processCall = processService.processFile(serverFilePath, prefman.isDenoise(),
                                prefman.isRemoveRedEyes(), prefman.getRemoveRedEyesValue(), prefman.isAutoLevel(), prefman.getAutoLevelValue(),
                                prefman.getAutoLevelType(), prefman.isAdjustColor(), prefman.isReduceHighLight(), prefman.gethighlightVal(),
                                prefman.gethighlightVal2(), prefman.isAdjustment(), prefman.getHueValue(), prefman.getSaturation(),
                                prefman.getBrightnessValue(), prefman.getContrastValue(), prefman.isHdr(), prefman.getHDRBR(), prefman.isSharp(),
                                prefman.getSharpV(),prefman.getJpegquality(),!prefman.isOriginalResolution(),prefman.getResizeMaxWidth(),
                                           sm.getRotation(),sm.getXCrop(),sm.getYCrop(),sm.getWCrop(),sm.getHCrop(),  RetryFolderName, doAddInitialRotation(), prefman.isDeblur(), prefman.getDeblurValue());

                        // The refresh thread is started alongside the processing call and gets
                        // this target, so it can read state such as downloadStarted.
                        ProcessRefreshThread prt = new ProcessRefreshThread(FileTarget.this);
                        prt.start();

                        LogMan.getInstance().appendLog("Start process");
                        processCall.enqueue(new Callback<UploadObject>() {
                            @Override
                            public void onResponse(Call<UploadObject> call, Response<UploadObject> response) {
                                if(response != null && response.body()!= null) {
                                    LogMan.getInstance().appendLog("End process success");
                                    LogMan.getInstance().appendLog(response.body().getInputParameters());
                                    // Saves the processed path and folder name in the session
                                    // before the download starts. The retry path does not store
                                    // these.
                                    sm.storeFenoProcessByPathPath(response.body().getPath());
                                    sm.storeFenoProcessByPathFolderName(response.body().getFolderName());
                                    StartDownload(response);
                                }
                                else{
                                    // A missing body goes through the same failure handling; since
                                    // the Throwable is not a SocketTimeoutException, no retry
                                    // follows.
                                    onFailure(call,new Throwable("null body or response"));
                                }
                            }

                            @Override
                            public void onFailure(Call<UploadObject> call, Throwable t) {
                                LogMan.getInstance().appendLog("End process error Message " + t.getMessage());
                                LogMan.getInstance().appendLog("End process error Message " + Log.getStackTraceString(t));
                                // Only socket timeouts are retried, and only while retryTime is
                                // below maxRetryTime. Any other error shows the dialog at once.
                                if (t instanceof SocketTimeoutException && retryTime < maxRetryTime) {
                                    RetryProcess();
                                } else {
                                    // The progress dialog is dismissed before the error dialog, so
                                    // the two never show together.
                                    kpDialog.dismiss();
                                    new MaterialDialog.Builder(activity)
                                            .title(R.string.error)
                                            .content(R.string.connection_not_available)
                                            .positiveText(R.string.agree)
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                                    // On the upload path, confirming the error returns
                                                    // to the main activity and finishes the working one.
                                                    if (doUpload) {
                                                        Intent intent = new Intent(workingActivity,FenoFotoMainActivity.class);
                                                        workingActivity.startActivity(intent);
                                                        workingActivity.finish();
                                                    }
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }
                            }
                        });
                    }
                    else{
                        // An upload response without a body is handled as an upload failure.
                        onFailure(call,new Throwable("null body or response"));
                    }
                }

                @Override
                public void onFailure(Call<UploadObject> call, Throwable t) {
                    Log.d("fenophoto", "Error " + t.getMessage());
                    LogMan.getInstance().appendLog("End upload error Message " + t.getMessage());
                    LogMan.getInstance().appendLog("End upload error Message " + Log.getStackTraceString(t));
                    // Upload failures are never retried: the error is logged and the user is told
                    // the connection is unavailable.
                    kpDialog.dismiss();
                    new MaterialDialog.Builder(activity)
                            .title(R.string.error)
                            .content(R.string.connection_not_available)
                            .positiveText(R.string.agree)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    if (doUpload) {
                                        Intent intent = new Intent(workingActivity,FenoFotoMainActivity.class);
                                        workingActivity.startActivity(intent);
                                        workingActivity.finish();
                                    }
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        } else {

            // Process-only path: no upload, same processing parameters, with the server path read
            // back from the session.
            final SessionMan sm = new SessionMan(activity);

            OkHttpClient processClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                    .connectTimeout(120,TimeUnit.SECONDS)
                    .writeTimeout(120,TimeUnit.SECONDS)
                    .readTimeout(120,TimeUnit.SECONDS)
                    .build();

            Retrofit processRetrofit = new Retrofit.Builder()
                    .client(processClient)
                    .baseUrl(Constant.SERVER_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            // create upload service client
            UploadImageInterface processService =
                    processRetrofit.create(UploadImageInterface.class);


            int mode = sm.getMode();
            PrefMan prefman = PrefMan.getInstance();
            prefman.init(activity,mode);
            // Depends on an earlier upload having stored this path in the session.
            serverFilePath = sm.getServerImagePath();
            // start processing
            RetryFolderName = new CodeMan().getServerFolderName();
            Call<UploadObject> processCall = processService.processFile(serverFilePath, prefman.isDenoise(),
                    prefman.isRemoveRedEyes(), prefman.getRemoveRedEyesValue(), prefman.isAutoLevel(), prefman.getAutoLevelValue(),
                    prefman.getAutoLevelType(), prefman.isAdjustColor(), prefman.isReduceHighLight(), prefman.gethighlightVal(),
                    prefman.gethighlightVal2(), prefman.isAdjustment(), prefman.getHueValue(), prefman.getSaturation(),
                    prefman.getBrightnessValue(), prefman.getContrastValue(), prefman.isHdr(), prefman.getHDRBR(), prefman.isSharp(),
                    prefman.getSharpV(),prefman.getJpegquality(),!prefman.isOriginalResolution(),prefman.getResizeMaxWidth(),
                    sm.getRotation(),sm.getXCrop(),sm.getYCrop(),sm.getWCrop(),sm.getHCrop(),RetryFolderName, doAddInitialRotation(), prefman.isDeblur(), prefman.getDeblurValue());

            ProcessRefreshThread prt = new ProcessRefreshThread(FileTarget.this);
            // Progress restarts from zero here because no upload phase came first.
            prt.setStartPerc(0f);
            prt.start();

            LogMan.getInstance().appendLog("Start process");
            processCall.enqueue(new Callback<UploadObject>() {
                @Override
                public void onResponse(Call<UploadObject> call, Response<UploadObject> response) {
                    if(response != null && response.body()!= null) {
                        LogMan.getInstance().appendLog("End process success");
                        LogMan.getInstance().appendLog(response.body().getInputParameters());
                        sm.storeFenoProcessByPathPath(response.body().getPath());
                        sm.storeFenoProcessByPathFolderName(response.body().getFolderName());
                        StartDownload(response);
                    }
                    else{
                        onFailure(call,new Throwable("null body or response"));
                    }
                }

                @Override
                public void onFailure(Call<UploadObject> call, Throwable t) {
                    LogMan.getInstance().appendLog("End process error Message " + t.getMessage());
                    LogMan.getInstance().appendLog("End process error Message " + Log.getStackTraceString(t));
                    // Same timeout-only retry rule as the upload path.
                    if (t instanceof SocketTimeoutException && retryTime < maxRetryTime) {
                        RetryProcess();
                    } else {
                        kpDialog.dismiss();
                        // This dialog uses workingActivity and has no confirm action, so the user
                        // stays on the current screen.
                        new MaterialDialog.Builder(workingActivity)
                                .title(R.string.error)
                                .content(R.string.connection_not_available)
                                .positiveText(R.string.agree)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Glide calls this with the loaded bitmap. It is compressed to fileName in the configured
     * format and quality, and the network sequence starts only after the file has been flushed and
     * closed.
     */
    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        try {
            // An IOException while opening, flushing or closing the file skips onFileSaved and
            // goes to onSaveException instead.
            FileOutputStream outS = new FileOutputStream(fileName);
            resource.compress(format, quality, outS);
            outS.flush();
            outS.close();

            onFileSaved();
        } catch (IOException e) {
            e.printStackTrace();
            onSaveException(e);
        }
    }

    /**
     * Downloads the processed image into the main folder as tmp_image.jpg using NetAsyncTask. It
     * receives the same doUpload, activity and dialog as the upload.
     */
    private void StartDownload(Response<UploadObject> response) {
        final StorageMan sto = new StorageMan();

        NetAsyncTask downloader;
        downloader = new NetAsyncTask(doUpload,workingActivity, kpDialog,sto.getMainFolderAbsPath(),"tmp_image.jpg");
        // Download address: the download endpoint on the server, with the path from the processing
        // response added as the query parameter.
        final Uri[] dwlList = {
                Uri.parse(Constant.SERVER_URL + "/api/FenoPhoto/FenoDownload?path=" + response.body().getPath())
        };
        // Set before execute so any observer sees the flag by the time the download runs.
        downloadStarted = true;
        downloader.execute(dwlList);

    }

    /**
     * Sends retryProcessFile with the same image path and folder name as the first attempt. It
     * raises retryTime first, so the limit check in each failure callback sees the updated count.
     */
    private void RetryProcess(){
        retryTime++;
        LogMan.getInstance().appendLog("Start retry process");
        final SessionMan sm = new SessionMan(activity);
        // This client keeps OkHttp's default timeouts, not the 120 seconds of the first processing
        // call.
        OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(Constant.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // create upload service client
        UploadImageInterface processService =
                retrofit.create(UploadImageInterface.class);

        // PrefMan is not re-initialised here; it keeps the state set by onFileSaved.
        PrefMan prefman = PrefMan.getInstance();
        // start processing
        Call<UploadObject> processCall = processService.retryProcessFile(serverFilePath, prefman.isDenoise(),
                prefman.isRemoveRedEyes(), prefman.getRemoveRedEyesValue(), prefman.isAutoLevel(), prefman.getAutoLevelValue(),
                prefman.getAutoLevelType(), prefman.isAdjustColor(), prefman.isReduceHighLight(), prefman.gethighlightVal(),
                prefman.gethighlightVal2(), prefman.isAdjustment(), prefman.getHueValue(), prefman.getSaturation(),
                prefman.getBrightnessValue(), prefman.getContrastValue(), prefman.isHdr(), prefman.getHDRBR(), prefman.isSharp(),
                prefman.getSharpV(),prefman.getJpegquality(),!prefman.isOriginalResolution(),prefman.getResizeMaxWidth(),
                sm.getRotation(),sm.getXCrop(),sm.getYCrop(),sm.getWCrop(),sm.getHCrop(), RetryFolderName, doAddInitialRotation(), prefman.isDeblur(), prefman.getDeblurValue());

        // On success the download starts directly, without storing the processed path in the
        // session.
        processCall.enqueue(new Callback<UploadObject>() {
            @Override
            public void onResponse(Call<UploadObject> call, Response<UploadObject> response) {
                if(response != null && response.body()!= null) {
                    LogMan.getInstance().appendLog("End retry process success");
                    LogMan.getInstance().appendLog(response.body().getInputParameters());
                    StartDownload(response);
                }
                else{
                    onFailure(call,new Throwable("null body or response"));
                }
            }

            @Override
            public void onFailure(Call<UploadObject> call, Throwable t) {
                LogMan.getInstance().appendLog("End retry process error Message " + t.getMessage());
                LogMan.getInstance().appendLog("End retry process error Message " + Log.getStackTraceString(t));
                // Unlike the first call, any error is retried here, timeout or not, until
                // retryTime reaches maxRetryTime. For example, with a limit of 3, the failure
                // after the third retry shows the dialog.
                if (retryTime < maxRetryTime) {
                    RetryProcess();
                } else {
                    kpDialog.dismiss();
                    new MaterialDialog.Builder(activity)
                            .title(R.string.error)
                            .content(R.string.connection_not_available)
                            .positiveText(R.string.agree)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    if (doUpload) {
                                        Intent intent = new Intent(workingActivity,FenoFotoMainActivity.class);
                                        workingActivity.startActivity(intent);
                                        workingActivity.finish();
                                    }
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Must be called before the bitmap arrives; the session, preference, device and dialog calls
     * in onFileSaved all use this activity.
     */
    public void setActivity(WorkingActivity activity) {
        this.activity = activity;
    }
}
