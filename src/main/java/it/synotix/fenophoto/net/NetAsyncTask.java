/*
 * Downloads each given URI with OkHttp into the single file folder/fileName. With more than one
 * URI, each later download overwrites the one before. Byte progress is mapped onto the last
 * stretch of the shared progress bar and posted as EventRefreshProgress from the UI thread.
 * onPostExecute always dismisses the HUD it was given. It then posts EventEndProgress carrying
 * resetSlider when every download succeeded, or shows an error dialog on any failure.
 */
package it.synotix.fenophoto.net;

import android.net.Uri;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.MaterialDialog;
import com.kaopiz.kprogresshud.KProgressHUD;

import it.synotix.fenophoto.EventBusSingleton;
import it.synotix.fenophoto.EventEndProgress;
import it.synotix.fenophoto.EventRefreshProgress;
import it.synotix.fenophoto.R;
import it.synotix.fenophoto.WorkingActivity;
import it.synotix.fenophoto.io.LogMan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the processed image into folder/fileName, moving the progress from PROCESS_END to
 * 100 percent, then closes the dialog and posts EventEndProgress.
 */
public class NetAsyncTask extends AsyncTask<Uri, Float, Boolean> {

    private final boolean resetSlider;
    private final WorkingActivity workingActivity;
    private final KProgressHUD kpDialog;
    private final String folder;
    private final String fileName;

    public NetAsyncTask(boolean resetSlider, WorkingActivity workingActivity, KProgressHUD kpDialog, String folder, String fileName) {
        this.resetSlider = resetSlider;
        this.workingActivity = workingActivity;
        this.kpDialog = kpDialog;
        this.folder = folder;
        this.fileName = fileName;
    }

    @Override
    protected Boolean doInBackground(Uri... uris) {
        OkHttpClient client = new OkHttpClient();
        for (Uri uri : uris) {
            Request request = new Request.Builder().url(uri.toString()).build();
            // The try-with-resources closes the response, and its body with it, even when the
            // method returns false early.
            try (Response response = client.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    LogMan.getInstance().appendLog("Download error " + response.code());
                    return false;
                }
                // contentLength is -1 when the server sends no length. The file is still written
                // in that case, but no progress is published.
                long total = body.contentLength();
                long received = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(new File(folder, fileName))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        received += read;
                        if (total > 0) {
                            // Maps received/total onto the range PROCESS_END..100. With
                            // PROCESS_END at 90, half the bytes gives 90 + 10 * 0.5 = 95.
                            publishProgress(ProcessRefreshThread.PROCESS_END + (100f - ProcessRefreshThread.PROCESS_END) * received / total);
                        }
                    }
                }
            } catch (IOException e) {
                LogMan.getInstance().appendLog("Download error " + e.getMessage());
                // The first failing URI ends the whole task, and any bytes already written stay in
                // the file.
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        // publishProgress delivers values here on the UI thread, so the bus event is posted from
        // that thread.
        EventBusSingleton.getInstance().post(new EventRefreshProgress(values[0]));
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // Dismissed before either branch, so the dialog closes whether the download worked or not.
        kpDialog.dismiss();
        if (downloaded) {
            EventBusSingleton.getInstance().post(new EventEndProgress(resetSlider));
        } else {
            new MaterialDialog.Builder(workingActivity)
                    .title(R.string.error)
                    .content(R.string.connection_not_available)
                    .positiveText(R.string.agree)
                    .show();
        }
    }
}
