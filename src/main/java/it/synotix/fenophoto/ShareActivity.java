package it.synotix.fenophoto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;

import it.synotix.fenophoto.io.ImportImageAsyncTask;
import it.synotix.fenophoto.io.StorageMan;

import java.io.File;

/**
 * Receives an image shared from another app and imports it; ImportImageAsyncTask then opens
 * WorkingActivity.
 */
public class ShareActivity extends AppCompatActivity {

    public KProgressHUD kpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (!Intent.ACTION_SEND.equals(intent.getAction()) || imageUri == null) {
            finish();
            return;
        }
        // The import writes into the temporary folder, which a first launch through a share has
        // not made yet.
        new File(new StorageMan().getMainFolderAbsPath()).mkdirs();
        new ImportImageAsyncTask(this, imageUri).execute();
    }
}
