package it.synotix.fenophoto;

/**
 * Posted once the improved image is downloaded. resetSlider asks the working screen to reset the
 * brightness and colour sliders (first processing), or to keep them (reprocess).
 */
public class EventEndProgress {

    public final boolean resetSlider;

    public EventEndProgress(boolean resetSlider) {
        this.resetSlider = resetSlider;
    }
}
