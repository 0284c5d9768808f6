package it.synotix.fenophoto.net;

import com.kaopiz.kprogresshud.KProgressHUD;

import it.synotix.fenophoto.EventBusSingleton;
import it.synotix.fenophoto.EventRefreshProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * The uploaded image as a request body that reports its progress: the upload fills the first
 * UPLOAD_SHARE percent of the whole run shown in the dialog.
 */
public class ProgressRequestBody extends RequestBody {

    public static final float UPLOAD_SHARE = 30f;

    private final File file;

    /**
     * The progress reaches kpDialog through EventRefreshProgress events on the app's bus.
     */
    public ProgressRequestBody(File file, KProgressHUD kpDialog) {
        this.file = file;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = file.length();
        long sent = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                sent += read;
                EventBusSingleton.getInstance().post(new EventRefreshProgress(UPLOAD_SHARE * sent / total));
            }
        }
    }
}
