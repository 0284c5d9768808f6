/*
 * Lets the user pick one of eleven photo-processing modes from a scrolling list of folding cards,
 * records the pick, then closes. onCreate inflates the layout and wires each card through its own
 * init method. Each init method uses one fixed index into the pickModeList string array: that
 * index labels the card, fills the confirmation toast and is passed to SessionMan.storeMode.
 * Tapping a card's description unfolds it, loads its before and after sample images through Glide
 * and, after a short delay, animates the shared ScrollView to the card. Each card has two select
 * buttons that store the mode, set RESULT_OK and finish. Indices 8 and 9 first require premium;
 * without it they open a dialog that can start a purchase through the inherited billing object bp.
 */
package it.synotix.fenophoto;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.ramotion.foldingcell.FoldingCell;

import es.dmoral.toasty.Toasty;

import it.synotix.fenophoto.io.SessionMan;

/**
 * Extends BaseBillingActivity for the billing object bp. The premium dialogs call bp.purchase,
 * onActivityResult passes results to bp, and onDestroy releases it.
 */
public class ModeSelectionActivity extends BaseBillingActivity {

    /**
     * The ScrollView that holds every card. It is assigned in onCreate before any init method
     * runs. The delayed runnables that call scrollToView read this field when they fire, not when
     * they are created.
     */
    ScrollView scroll;
    /**
     * Session store shared by every select button: storeMode writes the chosen index and
     * getHavePremium gates indices 8 and 9. It is created before the init methods, whose listeners
     * read this field.
     */
    SessionMan sessionMan;
    /**
     * Target pixel size for every sample image, passed to Glide's override together with
     * centerCrop. Example: a 1200x800 drawable is scaled by max(300/1200, 150/800) = 0.25 to
     * 300x200, then 25 rows are cropped from top and bottom to give 300x150.
     */
    final int IMAGE_HEIGHT = 150;
    final int IMAGE_WIDTH = 300;
    /**
     * Delay in milliseconds between a description tap and the scroll. Offsets are measured when
     * the delayed runnable runs, not at the moment of the tap.
     */
    final int DELAY_SCROLL = 200;
    /**
     * Length in milliseconds of the scrollY animation that scrollToView starts.
     */
    final int SCROLL_DURATION = 1000;


    /**
     * Order matters here: the session store is built and the layout inflated before any
     * findViewById, and scroll is assigned before the init methods register listeners that read
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionMan = new SessionMan(this);
        // Every findViewById below depends on this inflation; called earlier, the lookups would
        // return null.
        setContentView(R.layout.activity_mode_selection);

        // Looked up once and kept in the field for all later scrolls; findViewById gives null if
        // activity_mode_selection lacks this id.
        scroll = findViewById(R.id.scroll_view);

        // The base class's billing setup is called before the cards are wired, so it has already
        // run by the time any premium dialog can be opened.
        initBilling();
        // Each init call touches only its own card's views. The index a card passes to storeMode
        // matches the pickModeList entry it shows, running from 0 here to 10 in initRedEyes.
        initDefault();
        initNature();
        initDenoise();
        initCustom();
        initLight();
        initPerson();
        initColor();
        initChange();
        initDeblur();
        initHighDeblur();
        initRedEyes();
    }

    /**
     * It initializes the default mode.
     */
    public void initDefault() {
        // Every init method has this same shape. It looks up the card's two sample ImageViews,
        // reads the mode name at a fixed index, builds the toast text, then registers listeners on
        // the description, the folded frame and the two select buttons.
        final ImageView defaultAfterImageView = findViewById(R.id.defaultAfterImageView);
        final ImageView defaultBeforeImageView = findViewById(R.id.defaultBeforeImageView);
        // Index 0 of pickModeList names this mode. It has to stay equal to the value passed to
        // storeMode below, or the toast and label would name a different mode than the one stored.
        String text = getResources().getStringArray(R.array.pickModeList)[0];
        // String.format puts the mode name into the tost_mode_selected resource; if that resource
        // had no format specifier, the name would be left out. Built once here and used by both
        // select listeners.
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        // Declared final so the anonymous listeners can capture it; the two ImageViews and the
        // toast text are final for the same reason.
        final FoldingCell defaultFoldindCell = findViewById(R.id.default_folding_cell);
        TextView defaultDescTextView = findViewById(R.id.defaultDescTextView);
        // Only this description tap loads the sample images and scrolls. Tapping the folded frame
        // further down just toggles the cell.
        defaultDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle switches the cell between folded and unfolded on each call. A second tap
                // therefore folds the cell again, yet still reloads the images and scrolls.
                defaultFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.default_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(defaultAfterImageView);
                // The before image gets the same 300x150 center-cropped sizing as the after image.
                // Glide loads both asynchronously, so they can appear after the cell has already
                // toggled.
                Glide.with(ModeSelectionActivity.this).load(R.drawable.default_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(defaultBeforeImageView);
                // invalidate only schedules a redraw of each view on the next frame; the images
                // themselves come from the Glide requests above.
                defaultAfterImageView.invalidate();
                defaultBeforeImageView.invalidate();
                // The runnable runs on the UI thread DELAY_SCROLL (200) ms later, so getTop values
                // are read from the layout as it stands then, not at the moment of the tap.
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The target view is looked up inside the runnable; its offset within
                        // scroll becomes the final scrollY value.
                        scrollToView(scroll, findViewById(R.id.default_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        // This frame is both the tap target that toggles the cell and the view scrolled to above.
        // Its listener loads no images.
        FrameLayout foldedDefaultCellLayout = findViewById(R.id.default_cell_content_view);
        foldedDefaultCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultFoldindCell.toggle(true);
            }
        });
        // Both select buttons do the same three steps, so the mode can be chosen whether the cell
        // is folded or unfolded.
        Button unfoldedDefaultButton = findViewById(R.id.unfoldedSelectDefaultButton);
        unfoldedDefaultButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 0 before setResult and finish, so the stored value is in place
                // before the result reaches the launching activity.
                sessionMan.storeMode(0);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                // RESULT_OK tells the launching activity a mode was picked. Leaving by the back
                // key keeps the default RESULT_CANCELED instead.
                setResult(RESULT_OK);
                // The toast is queued just before finish; a toast is not tied to the activity
                // window, so it stays visible after the list closes.
                finish();
            }
        });
        Button foldedDefaultButton = findViewById(R.id.foldedSelectDefaultButton);
        foldedDefaultButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(0);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        // Unlike the other cards, the default card has a single mode label, set from the same
        // index 0 name.
        TextView defaultModeTextView = findViewById(R.id.defaultModeTextView);
        defaultModeTextView.setText(text);
    }

    /**
     * It initializes the nature mode.
     */
    private void initNature() {
        final ImageView natureAfterImageView = findViewById(R.id.natureAfterImageView);
        final ImageView natureBeforeImageView = findViewById(R.id.natureBeforeImageView);
        // Index 1 of pickModeList; must match the storeMode(1) calls below.
        String text = getResources().getStringArray(R.array.pickModeList)[1];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell natureFoldindCell = findViewById(R.id.nature_folding_cell);
        TextView natureDescTextView = findViewById(R.id.natureDescTextView);
        natureDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                natureFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.nature_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(natureAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.nature_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(natureBeforeImageView);
                natureAfterImageView.invalidate();
                natureBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.nature_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        // This is the same frame id the description listener scrolls to; tapping it only folds or
        // unfolds the cell.
        FrameLayout foldedNatureCellLayout = findViewById(R.id.nature_cell_content_view);
        foldedNatureCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                natureFoldindCell.toggle(true);
            }
        });
        Button unfoldedNatureButton = findViewById(R.id.unfoldedSelectNatureButton);
        unfoldedNatureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 1 with no premium check; the folded button below repeats the same
                // three steps.
                sessionMan.storeMode(1);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        Button foldedNatureButton = findViewById(R.id.foldedSelectNatureButton);
        foldedNatureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(1);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        // Both the unfolded and folded headers show the mode name, reusing the text read above.
        TextView unfoldedNatureModeTextView = findViewById(R.id.unfoldedNatureModeTextView);
        unfoldedNatureModeTextView.setText(text);
        TextView foldedNatureModeTextView = findViewById(R.id.foldedNatureModeTextView);
        foldedNatureModeTextView.setText(text);
    }

    /**
     * It initializes the denoise mode.
     */
    private void initDenoise() {
        final ImageView denoiseAfterImageView = findViewById(R.id.denoiseAfterImageView);
        final ImageView denoiseBeforeImageView = findViewById(R.id.denoiseBeforeImageView);
        // Index 2 names the denoise card; both select buttons below store the same index.
        String text = getResources().getStringArray(R.array.pickModeList)[2];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell denoiseFoldindCell = findViewById(R.id.denoise_folding_cell);
        TextView denoiseDescTextView = findViewById(R.id.denoiseDescTextView);
        denoiseDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                denoiseFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.denoise_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(denoiseAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.denoise_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(denoiseBeforeImageView);
                denoiseAfterImageView.invalidate();
                denoiseBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.denoise_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        FrameLayout foldedDenoiseCellLayout = findViewById(R.id.denoise_cell_content_view);
        foldedDenoiseCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                denoiseFoldindCell.toggle(true);
            }
        });
        Button unfoldedDenoiseButton = findViewById(R.id.unfoldedSelectDenoiseButton);
        unfoldedDenoiseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 2, then reports RESULT_OK and closes, exactly as the other free
                // modes do.
                sessionMan.storeMode(2);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        Button foldedDenoiseButton = findViewById(R.id.foldedSelectDenoiseButton);
        foldedDenoiseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(2);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        TextView unfoldedDenoiseModeTextView = findViewById(R.id.unfoldedDenoiseModeTextView);
        // Reads pickModeList again instead of reusing text; both give the entry at index 2.
        unfoldedDenoiseModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[2]);
        TextView foldedDenoiseModeTextView = findViewById(R.id.foldedDenoiseModeTextView);
        foldedDenoiseModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[2]);
    }

    /**
     * It initializes the custom mode.
     */
    private void initCustom() {
        final ImageView customAfterImageView = findViewById(R.id.customAfterImageView);
        final ImageView customBeforeImageView = findViewById(R.id.customBeforeImageView);
        // Index 3 names the custom card and is the value both buttons store.
        String text = getResources().getStringArray(R.array.pickModeList)[3];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell customFoldindCell = findViewById(R.id.custom_folding_cell);
        TextView customDescTextView = findViewById(R.id.customDescTextView);
        customDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                customFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.custom_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(customAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.custom_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(customBeforeImageView);
                customAfterImageView.invalidate();
                customBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.custom_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        FrameLayout foldedCustomCellLayout = findViewById(R.id.custom_cell_content_view);
        foldedCustomCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                customFoldindCell.toggle(true);
            }
        });
        Button unfoldedCustomButton = findViewById(R.id.unfoldedSelectCustomButton);
        unfoldedCustomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 3 without any premium check.
                sessionMan.storeMode(3);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        Button foldedCustomButton = findViewById(R.id.foldedSelectCustomButton);
        foldedCustomButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(3);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        TextView unfoldedCustomModeTextView = findViewById(R.id.unfoldedCustomModeTextView);
        unfoldedCustomModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[3]);
        TextView foldedCustomModeTextView = findViewById(R.id.foldedCustomModeTextView);
        foldedCustomModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[3]);
    }

    /**
     * It initializes the light mode.
     */
    private void initLight() {
        final ImageView lightAfterImageView = findViewById(R.id.lightAfterImageView);
        final ImageView lightBeforeImageView = findViewById(R.id.lightBeforeImageView);
        // Index 4 names the light card; the stored value below must stay equal to it.
        String text = getResources().getStringArray(R.array.pickModeList)[4];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell lightFoldindCell = findViewById(R.id.light_folding_cell);
        TextView lightDescTextView = findViewById(R.id.lightDescTextView);
        lightDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lightFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.light_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(lightAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.light_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(lightBeforeImageView);
                lightAfterImageView.invalidate();
                lightBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.light_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        FrameLayout foldedLightCellLayout = findViewById(R.id.light_cell_content_view);
        foldedLightCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lightFoldindCell.toggle(true);
            }
        });
        Button unfoldedLightButton = findViewById(R.id.unfoldedSelectLightButton);
        unfoldedLightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 4, then closes with RESULT_OK.
                sessionMan.storeMode(4);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        Button foldedLightButton = findViewById(R.id.foldedSelectLightButton);
        foldedLightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(4);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        TextView unfoldedLightModeTextView = findViewById(R.id.unfoldedLightModeTextView);
        unfoldedLightModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[4]);
        TextView foldedLightModeTextView = findViewById(R.id.foldedLightModeTextView);
        foldedLightModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[4]);
    }

    /**
     * It initializes the person mode.
     */
    private void initPerson() {
        final ImageView personAfterImageView = findViewById(R.id.personAfterImageView);
        final ImageView personBeforeImageView = findViewById(R.id.personBeforeImageView);
        // Index 5 names the person card and is the value both buttons store.
        String text = getResources().getStringArray(R.array.pickModeList)[5];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell personFoldindCell = findViewById(R.id.person_folding_cell);
        TextView personDescTextView = findViewById(R.id.personDescTextView);
        personDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                personFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.person_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(personAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.person_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(personBeforeImageView);
                personAfterImageView.invalidate();
                personBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.person_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        FrameLayout foldedPersonCellLayout = findViewById(R.id.person_cell_content_view);
        foldedPersonCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                personFoldindCell.toggle(true);
            }
        });
        Button unfoldedPersonButton = findViewById(R.id.unfoldedSelectPersonButton);
        unfoldedPersonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 5 with no premium check.
                sessionMan.storeMode(5);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        Button foldedPersonButton = findViewById(R.id.foldedSelectPersonButton);
        foldedPersonButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(5);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        TextView unfoldedPersonModeTextView = findViewById(R.id.unfoldedPersonModeTextView);
        unfoldedPersonModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[5]);
        TextView foldedPersonModeTextView = findViewById(R.id.foldedPersonModeTextView);
        foldedPersonModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[5]);
    }

    /**
     * It initializes the color mode.
     */
    private void initColor() {
        final ImageView colorAfterImageView = findViewById(R.id.colorAfterImageView);
        final ImageView colorBeforeImageView = findViewById(R.id.colorBeforeImageView);
        // Index 6 names the color card; both select buttons store this same index.
        String text = getResources().getStringArray(R.array.pickModeList)[6];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell colorFoldindCell = findViewById(R.id.color_folding_cell);
        TextView colorDescTextView = findViewById(R.id.colorDescTextView);
        colorDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                colorFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.color_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(colorAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.color_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(colorBeforeImageView);
                colorAfterImageView.invalidate();
                colorBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.color_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        FrameLayout foldedColorCellLayout = findViewById(R.id.color_cell_content_view);
        foldedColorCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                colorFoldindCell.toggle(true);
            }
        });
        Button unfoldedColorButton = findViewById(R.id.unfoldedSelectColorButton);
        unfoldedColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 6, then closes with RESULT_OK.
                sessionMan.storeMode(6);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        Button foldedColorButton = findViewById(R.id.foldedSelectColorButton);
        foldedColorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(6);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        TextView unfoldedColorModeTextView = findViewById(R.id.unfoldedColorModeTextView);
        unfoldedColorModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[6]);
        TextView foldedColorModeTextView = findViewById(R.id.foldedColorModeTextView);
        foldedColorModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[6]);
    }

    /**
     * It initializes the change mode.
     */
    private void initChange() {
        final ImageView changeAfterImageView = findViewById(R.id.changeAfterImageView);
        final ImageView changeBeforeImageView = findViewById(R.id.changeBeforeImageView);
        // Index 7. This card loads the change_color sample drawables, and its label ids are
        // unfoldedChangeTextView and foldedChangeTextView rather than the ModeTextView pattern.
        String text = getResources().getStringArray(R.array.pickModeList)[7];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell changeFoldindCell = findViewById(R.id.change_folding_cell);
        TextView changeDescTextView = findViewById(R.id.changeDescTextView);
        changeDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.change_color_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(changeAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.change_color_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(changeBeforeImageView);
                changeAfterImageView.invalidate();
                changeBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.change_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });

        FrameLayout foldedChangeCellLayout = findViewById(R.id.change_cell_content_view);
        foldedChangeCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFoldindCell.toggle(true);
            }
        });
        Button unfoldedChangeButton = findViewById(R.id.unfoldedSelectChangeButton);
        unfoldedChangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 7 with no premium check.
                sessionMan.storeMode(7);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        Button foldedChangeButton = findViewById(R.id.foldedSelectChangeButton);
        foldedChangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(7);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        TextView unfoldedChangeTextView = findViewById(R.id.unfoldedChangeTextView);
        unfoldedChangeTextView.setText(getResources().getStringArray(R.array.pickModeList)[7]);
        TextView foldedChangeTextView = findViewById(R.id.foldedChangeTextView);
        foldedChangeTextView.setText(getResources().getStringArray(R.array.pickModeList)[7]);
    }

    /**
     * It initializes the deblur mode.
     */
    private void initDeblur() {
        final ImageView deblurAfterImageView = findViewById(R.id.deblurAfterImageView);
        final ImageView deblurBeforeImageView = findViewById(R.id.deblurBeforeImageView);
        // Index 8 is the first of two premium-gated modes. The toast text is built here but shown
        // only when the pick actually goes through.
        String text = getResources().getStringArray(R.array.pickModeList)[8];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell deblurFoldindCell = findViewById(R.id.deblur_folding_cell);
        TextView deblurDescTextView = findViewById(R.id.deblurDescTextView);
        deblurDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deblurFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.deblur_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(deblurAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.deblur_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(deblurBeforeImageView);
                deblurAfterImageView.invalidate();
                deblurBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.deblur_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        FrameLayout foldedDeblurCellLayout = findViewById(R.id.deblur_cell_content_view);
        foldedDeblurCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                deblurFoldindCell.toggle(true);
            }
        });
        Button unfoldedDeblurButton = findViewById(R.id.unfoldedSelectDeblurButton);
        unfoldedDeblurButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // getHavePremium is read on each tap rather than when the listener is created.
                // Only a premium session stores 8 and finishes.
                if (sessionMan.getHavePremium()) {
                    sessionMan.storeMode(8);
                    Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Without premium nothing is stored and the list stays open. The positive
                    // (agree) button only dismisses the dialog; the negative (premium) button
                    // offers the purchase.
                    new MaterialDialog.Builder(ModeSelectionActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.msg_premium)
                            .positiveText(R.string.agree)
                            .negativeText(R.string.premium)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Dismissing through agree leaves the stored mode unchanged
                                    // and the activity open.
                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    // Premium is checked again when the purchase button is
                                    // pressed, so no purchase starts if the state changed while
                                    // the dialog was open. Even after a purchase the mode is not
                                    // stored here; the user has to press select again.
                                    if (!sessionMan.getHavePremium())
                                        bp.purchase(ModeSelectionActivity.this, Constant.PRODUCT_ID);
                                }
                            }).show();
                }
            }
        });
        Button foldedDeblurButton = findViewById(R.id.foldedSelectDeblurButton);
        foldedDeblurButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folded copy of the same premium gate, with its own identical dialog.
                if (sessionMan.getHavePremium()) {
                    sessionMan.storeMode(8);
                    Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    new MaterialDialog.Builder(ModeSelectionActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.msg_premium)
                            .positiveText(R.string.agree)
                            .negativeText(R.string.premium)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    if (!sessionMan.getHavePremium())
                                        bp.purchase(ModeSelectionActivity.this, Constant.PRODUCT_ID);
                                }
                            }).show();
                }
            }
        });
        // Both headers show the index 8 name whether or not the session has premium.
        TextView unfoldedDeblurModeTextView = findViewById(R.id.unfoldedDeblurModeTextView);
        unfoldedDeblurModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[8]);
        TextView foldedDeblurModeTextView = findViewById(R.id.foldedDeblurModeTextView);
        foldedDeblurModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[8]);
    }

    /**
     * It initializes the high deblur mode.
     */
    private void initHighDeblur() {

        final ImageView highDeblurAfterImageView = findViewById(R.id.highDeblurAfterImageView);
        final ImageView highDeblurBeforeImageView = findViewById(R.id.highDeblurBeforeImageView);
        // Index 9, the second premium-gated mode, handled the same way as index 8 above.
        String text = getResources().getStringArray(R.array.pickModeList)[9];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell highDeblurFoldindCell = findViewById(R.id.high_deblur_folding_cell);
        TextView highDeblurDescTextView = findViewById(R.id.highDeblurDescTextView);
        highDeblurDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                highDeblurFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.high_deblur_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(highDeblurAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.high_deblur_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(highDeblurBeforeImageView);
                highDeblurAfterImageView.invalidate();
                highDeblurBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.high_deblur_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        FrameLayout foldedHighDeblurCellLayout = findViewById(R.id.high_deblur_cell_content_view);
        foldedHighDeblurCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                highDeblurFoldindCell.toggle(true);
            }
        });

        Button unfoldedHighDeblurButton = findViewById(R.id.unfoldedSelectHighDeblurButton);
        unfoldedHighDeblurButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate as the deblur card: only a premium session stores 9 and finishes.
                if (sessionMan.getHavePremium()) {
                    sessionMan.storeMode(9);
                    Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    new MaterialDialog.Builder(ModeSelectionActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.msg_premium)
                            .positiveText(R.string.agree)
                            .negativeText(R.string.premium)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    // Both gated modes check the same premium flag and offer the
                                    // same Constant.PRODUCT_ID, so a single purchase is aimed at
                                    // both.
                                    if (!sessionMan.getHavePremium())
                                        bp.purchase(ModeSelectionActivity.this, Constant.PRODUCT_ID);
                                }
                            }).show();
                }
            }
        });
        Button foldedHighDeblurButton = findViewById(R.id.foldedSelectHighDeblurButton);
        foldedHighDeblurButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Folded button for index 9, repeating the gate and dialog of the unfolded one.
                if (sessionMan.getHavePremium()) {
                    sessionMan.storeMode(9);
                    Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    new MaterialDialog.Builder(ModeSelectionActivity.this)
                            .title(R.string.attention_title)
                            .content(R.string.msg_premium)
                            .positiveText(R.string.agree)
                            .negativeText(R.string.premium)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    if (!sessionMan.getHavePremium())
                                        bp.purchase(ModeSelectionActivity.this, Constant.PRODUCT_ID);
                                }
                            }).show();
                }
            }
        });
        TextView unfoldedHighDeblurModeTextView = findViewById(R.id.unfoldedHighDeblurModeTextView);
        unfoldedHighDeblurModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[9]);
        TextView foldedHighDeblurModeTextView = findViewById(R.id.foldedHighDeblurModeTextView);
        foldedHighDeblurModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[9]);

    }

    /**
     * It initializes the red eyes mode.
     */
    private void initRedEyes() {
        final ImageView redEyesAfterImageView = findViewById(R.id.redEyesAfterImageView);
        final ImageView redEyesBeforeImageView = findViewById(R.id.redEyesBeforeImageView);
        // Index 10, the last entry used by this screen; no premium check applies to it.
        String text = getResources().getStringArray(R.array.pickModeList)[10];
        final String tostText = String.format(getResources().getString(R.string.tost_mode_selected), text);
        final FoldingCell redEyesFoldindCell = findViewById(R.id.red_eyes_folding_cell);
        TextView redEyesDescTextView = findViewById(R.id.redEyesDescTextView);
        redEyesDescTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                redEyesFoldindCell.toggle(true);
                //load image from resources using Glide
                Glide.with(ModeSelectionActivity.this).load(R.drawable.red_eyes_after).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(redEyesAfterImageView);
                Glide.with(ModeSelectionActivity.this).load(R.drawable.red_eyes_before).centerCrop().override(IMAGE_WIDTH, IMAGE_HEIGHT).into(redEyesBeforeImageView);
                redEyesAfterImageView.invalidate();
                redEyesBeforeImageView.invalidate();
                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scroll, findViewById(R.id.red_eyes_cell_content_view));
                    }
                }, DELAY_SCROLL);
            }
        });
        // Same toggle-only frame as on every other card, and the red-eyes scroll target.
        FrameLayout foldedRedEyesCellLayout = findViewById(R.id.red_eyes_cell_content_view);
        foldedRedEyesCellLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                redEyesFoldindCell.toggle(true);
            }
        });
        Button unfoldedRedEyesButton = findViewById(R.id.unfoldedSelectRedEyesButton);
        unfoldedRedEyesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores index 10, then closes with RESULT_OK.
                sessionMan.storeMode(10);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        Button foldedRedEyesButton = findViewById(R.id.foldedSelectRedEyesButton);
        foldedRedEyesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sessionMan.storeMode(10);
                Toasty.normal(ModeSelectionActivity.this, tostText, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
        // Both headers read index 10, matching the stored value.
        TextView unfoldedRedEyesModeTextView = findViewById(R.id.unfoldedRedEyesModeTextView);
        unfoldedRedEyesModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[10]);
        TextView foldedRedEyesModeTextView = findViewById(R.id.foldedRedEyesModeTextView);
        foldedRedEyesModeTextView.setText(getResources().getStringArray(R.array.pickModeList)[10]);
    }

    /**
     * The purchase started from a premium dialog returns here; billing then stores premium.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // bp sees every activity result first. Only when it returns false, meaning the result is
        // not its own, is the result passed on to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Guarded so destruction still completes if bp was never assigned; the release happens
        // before super.onDestroy.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    /**
     * Finds the target's vertical offset inside scrollViewParent and animates there. The view must
     * lie inside scrollViewParent, or the offset walk never reaches it.
     */
    private void scrollToView(final ScrollView scrollViewParent, final View view) {
        // Get deepChild Offset
        Point childOffset = new Point();
        // The walk starts at view's own parent and sums positions up to scrollViewParent. Only y
        // is used below; the accumulated x is ignored.
        getDeepChildOffset(scrollViewParent, view.getParent(), view, childOffset);
        // Scroll to child.
        // Animates the "scrollY" property over SCROLL_DURATION ms. ScrollView limits scrollTo to
        // its scroll range, so a view near the bottom stops at the end of the content.
        ObjectAnimator.ofInt(scrollViewParent, "scrollY", childOffset.y).setDuration(SCROLL_DURATION).start();
    }

    /**
     * Recursively adds each view's getLeft and getTop, which are relative to its direct parent,
     * moving one level up per call until the parent is mainParent. The sum is the position in
     * mainParent's content coordinates, the same space as scrollY. Example: a frame at top 40
     * inside a cell at top 500 inside the scroll's child at top 0 gives 40 + 500 + 0 = 540.
     */
    private void getDeepChildOffset(final ViewGroup mainParent, final ViewParent parent, final View child, final Point accumulatedOffset) {
        // The cast requires every ancestor up to mainParent to be a ViewGroup, which holds inside
        // a view tree. A chain that never meets mainParent reaches a parent that is not a
        // ViewGroup, and the cast throws.
        ViewGroup parentGroup = (ViewGroup) parent;
        // Offsets are added into the caller's Point, so it has to start at (0,0), as the new Point
        // in scrollToView does.
        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();
        // Stops after adding the offset of the child directly inside mainParent, so neither
        // mainParent's own position nor its current scroll is counted.
        if (parentGroup.equals(mainParent)) {
            return;
        }
        // Moves one level up: the current parent becomes the child for the next call.
        getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

}
