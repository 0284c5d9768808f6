package it.synotix.fenophoto.net;

import it.synotix.fenophoto.EventBusSingleton;
import it.synotix.fenophoto.EventRefreshProgress;
import it.synotix.fenophoto.img.FileTarget;

/**
 * Moves the progress on while the server processes the image, from where the upload left it
 * towards PROCESS_END percent, until the target starts downloading the result.
 */
public class ProcessRefreshThread extends Thread {

    public static final float PROCESS_END = 90f;
    private static final float STEP = 2f;
    private static final long STEP_MILLIS = 500;

    private final FileTarget fileTarget;
    private float startPerc = ProgressRequestBody.UPLOAD_SHARE;

    public ProcessRefreshThread(FileTarget fileTarget) {
        this.fileTarget = fileTarget;
    }

    public void setStartPerc(float startPerc) {
        this.startPerc = startPerc;
    }

    @Override
    public void run() {
        float perc = startPerc;
        while (!fileTarget.downloadStarted && perc < PROCESS_END) {
            EventBusSingleton.getInstance().post(new EventRefreshProgress(perc));
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            perc += STEP;
        }
    }
}
