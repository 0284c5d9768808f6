package it.synotix.fenophoto;

/**
 * Posted while an image is uploaded, processed and downloaded: prog is the percentage done.
 */
public class EventRefreshProgress {

    public final float prog;

    public EventRefreshProgress(float prog) {
        this.prog = prog;
    }
}
