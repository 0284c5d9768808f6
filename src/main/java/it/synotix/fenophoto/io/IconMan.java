/*
 * Builds four sets of Material icon drawables, with one drawable per editing mode in each set, and
 * hands them out by mode. The int constants index every set, so one constant picks the same glyph
 * in four looks: 24 dp white on dark grey, 70 dp white with no background color set, and 70 dp and
 * 40 dp white on the app's fenophoto_grey color. init must run before getInstance returns
 * anything, because the static instance is assigned only there; the getters then read the arrays
 * the constructor filled. Lookups by String lowercase the name and map it to the same indices.
 */
package it.synotix.fenophoto.io;

import android.content.Context;
import android.graphics.Color;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import it.synotix.fenophoto.R;

/**
 * Class that defines all icons used
 *
 *  This is a singleton
 */
public class IconMan {

    /**
     * Mode indices into all four icon arrays. They run from 0 to 10 with no gaps, so each value is
     * a valid slot in arrays of length NUM_MODE. A new mode needs the next free value, a larger
     * NUM_MODE, a drawable in each of the four arrays and a case in each name switch.
     */
    static final int DEFAULT = 0;
    static final int NATURE = 1;
    static final int DENOISE = 2;
    static final int CUSTOM = 3;
    static final int LIGHT = 4;
    static final int PERSON = 5;
    static final int COLOR = 6;
    static final int CHANGE_COLOR = 7;
    static final int DEBLUR = 8;
    static final int HIGH_DEBLUR = 9;
    static final int RED_EYES = 10;

    /**
     * Length of every icon array: one past the highest mode, RED_EYES = 10, giving 11 slots. If it
     * were lower than a mode value, the constructor's store into that slot would throw
     * ArrayIndexOutOfBoundsException.
     */
    static final int NUM_MODE = 11;

   /**
    * Small icons, served by get; slot i holds the drawable for mode i. The field is
    * package-private, so classes in this package can read or overwrite slots directly, without the
    * getters.
    */
   IconicsDrawable[] iconArray = new IconicsDrawable[NUM_MODE];
   /**
    * Large 70 dp icons, served by getForMain and built without a background color.
    */
   IconicsDrawable[] iconArrayForMain = new IconicsDrawable[NUM_MODE];
   /**
    * 70 dp icons on the fenophoto_grey resource color, served by getForWorking.
    */
   IconicsDrawable[] iconArrayForWorking = new IconicsDrawable[NUM_MODE];
   /**
    * 40 dp icons on the fenophoto_grey resource color, served by getForProgressDialog.
    */
   IconicsDrawable[] iconArrayForProgressDialog = new IconicsDrawable[NUM_MODE];

   /**
    * Null until init runs. Each init call replaces it, and callers still holding drawables from
    * the earlier instance keep those objects, not the new ones.
    */
   private static IconMan instance;

    /**
     * Private, so instances come only through init. The context creates every drawable and, for
     * the working and progress sets, resolves the fenophoto_grey color resource. Every slot of all
     * four arrays is filled before the constructor returns, so no int getter with an index from 0
     * to 10 returns null.
     */
    private IconMan(Context context)
    {
        // Size in dp for the small set only; the other three sets pass their sizes, 70 and 40, as
        // literals.
        int ico_size = 24;

        // Each chain creates a fresh drawable, then sets its glyph, foreground color, background
        // color and size. Every mode gets its own object, so changing one icon does not touch
        // another.
        IconicsDrawable icon_default = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_assignment_ind).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);
        IconicsDrawable icon_nature = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_panorama).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);
        IconicsDrawable icon_denoise = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_format_paint).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);
        IconicsDrawable icon_light = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_highlight).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);
        IconicsDrawable icon_person = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_sentiment_satisfied).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);
        IconicsDrawable icon_color = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_color_lens).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);
        IconicsDrawable icon_change_color = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_invert_colors).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);
        IconicsDrawable icon_custom = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_edit).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);

        IconicsDrawable icon_deblur = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_blur_off).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);
        IconicsDrawable icon_high_deblur = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_blur_circular).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);

        IconicsDrawable icon_red_eyes = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_remove_red_eye).color(Color.WHITE).backgroundColor(Color.DKGRAY).sizeDp(ico_size);

        // Main-screen set: the same glyph per mode as the small set, but 70 dp and with no
        // backgroundColor call.
        IconicsDrawable icon_default_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_assignment_ind).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_nature_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_panorama).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_denoise_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_format_paint).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_custom_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_edit).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_light_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_highlight).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_person_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_sentiment_satisfied).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_color_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_color_lens).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_change_color_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_invert_colors).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_deblur_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_blur_off).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_high_deblur_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_blur_circular).color(Color.WHITE).sizeDp(70);
        IconicsDrawable icon_red_eyes_for_main = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_remove_red_eye).color(Color.WHITE).sizeDp(70);


        // Working-screen set: the background color is looked up from resources once per drawable,
        // which makes eleven lookups in this block, all with the same resource id.
        IconicsDrawable icon_default_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_assignment_ind).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_nature_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_panorama).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_denoise_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_format_paint).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_custom_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_edit).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_light_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_highlight).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_person_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_sentiment_satisfied).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_color_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_color_lens).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_change_color_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_invert_colors).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_deblur_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_blur_off).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_high_deblur_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_blur_circular).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);
        IconicsDrawable icon_red_eyes_for_working  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_remove_red_eye).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(70);


        // Progress-dialog set: identical to the working set except for the 40 dp size.
        IconicsDrawable icon_default_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_assignment_ind).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_nature_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_panorama).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_denoise_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_format_paint).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_light_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_highlight).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_person_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_sentiment_satisfied).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_color_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_color_lens).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_change_color_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_invert_colors).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_custom_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_edit).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_deblur_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_blur_off).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_high_deblur_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_blur_circular).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);
        IconicsDrawable icon_red_eyes_for_progress_dialog  = new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_remove_red_eye).color(Color.WHITE).backgroundColor(context.getResources().getColor(R.color.fenophoto_grey)).sizeDp(40);




        // Wires each local drawable to its mode slot. The order of these assignments does not
        // matter; what matters is that the constant on the left matches the glyph built for that
        // mode.
        iconArray[DEFAULT] = icon_default;
        iconArray[NATURE] = icon_nature;
        iconArray[DENOISE] = icon_denoise;
        iconArray[CUSTOM] = icon_custom;
        iconArray[LIGHT] = icon_light;
        iconArray[PERSON] = icon_person;
        iconArray[COLOR] = icon_color;
        iconArray[CHANGE_COLOR] = icon_change_color;
        iconArray[DEBLUR] = icon_deblur;
        iconArray[HIGH_DEBLUR] = icon_high_deblur;
        iconArray[RED_EYES] = icon_red_eyes;

        // Same mode-to-slot mapping, for the main-screen set.
        iconArrayForMain[DEFAULT] = icon_default_for_main;
        iconArrayForMain[NATURE] = icon_nature_for_main;
        iconArrayForMain[DENOISE] = icon_denoise_for_main;
        iconArrayForMain[CUSTOM] = icon_custom_for_main;
        iconArrayForMain[LIGHT] = icon_light_for_main;
        iconArrayForMain[PERSON] = icon_person_for_main;
        iconArrayForMain[COLOR] = icon_color_for_main;
        iconArrayForMain[CHANGE_COLOR] = icon_change_color_for_main;
        iconArrayForMain[DEBLUR] = icon_deblur_for_main;
        iconArrayForMain[HIGH_DEBLUR] = icon_high_deblur_for_main;
        iconArrayForMain[RED_EYES] = icon_red_eyes_for_main;

        // Same mapping, for the working-screen set.
        iconArrayForWorking[DEFAULT] = icon_default_for_working;
        iconArrayForWorking[NATURE] = icon_nature_for_working;
        iconArrayForWorking[DENOISE] = icon_denoise_for_working;
        iconArrayForWorking[CUSTOM] = icon_custom_for_working;
        iconArrayForWorking[LIGHT] = icon_light_for_working;
        iconArrayForWorking[PERSON] = icon_person_for_working;
        iconArrayForWorking[COLOR] = icon_color_for_working;
        iconArrayForWorking[CHANGE_COLOR] = icon_change_color_for_working;
        iconArrayForWorking[DEBLUR] = icon_deblur_for_working;
        iconArrayForWorking[HIGH_DEBLUR] = icon_high_deblur_for_working;
        iconArrayForWorking[RED_EYES] = icon_red_eyes_for_working;

        // Same mapping, for the progress-dialog set.
        iconArrayForProgressDialog[DEFAULT] = icon_default_for_progress_dialog;
        iconArrayForProgressDialog[NATURE] = icon_nature_for_progress_dialog;
        iconArrayForProgressDialog[DENOISE] = icon_denoise_for_progress_dialog;
        iconArrayForProgressDialog[CUSTOM] = icon_custom_for_progress_dialog;
        iconArrayForProgressDialog[LIGHT] = icon_light_for_progress_dialog;
        iconArrayForProgressDialog[PERSON] = icon_person_for_progress_dialog;
        iconArrayForProgressDialog[COLOR] = icon_color_for_progress_dialog;
        iconArrayForProgressDialog[CHANGE_COLOR] = icon_change_color_for_progress_dialog;
        iconArrayForProgressDialog[DEBLUR] = icon_deblur_for_progress_dialog;
        iconArrayForProgressDialog[HIGH_DEBLUR] = icon_high_deblur_for_progress_dialog;
        iconArrayForProgressDialog[RED_EYES] = icon_red_eyes_for_progress_dialog;

    }

    /*
     * Get the requested icon
     *
     * @param mode IconMan.DEFAULT ... IconMan.RED_EYES
     *
     */
    public IconicsDrawable get(int mode)
    {
        // A direct array read, so any mode outside 0 to 10 throws ArrayIndexOutOfBoundsException
        // rather than returning null. Every call returns the same drawable object, so a caller
        // that recolors or resizes it changes it for every other user of this mode.
        return iconArray[mode];
    }

    /*
     * Get the requested icon by mode name, or null if the name is unknown
     *
     * @param modeName mode name (case insensitive)
     *
     */
    public IconicsDrawable get(String modeName)
    {
        // The name is lowercased before matching, so "Red_Eyes" and "RED_EYES" both reach the
        // red_eyes case and return iconArray[10]. A null name throws NullPointerException at
        // toLowerCase. The names use underscores, so "red eyes" or "red-eyes" fall through to
        // default.
        switch (modeName.toLowerCase()){
            case "default":
                return iconArray[DEFAULT];
            case "nature":
                return iconArray[NATURE];
            case "denoise":
                return iconArray[DENOISE];
            case "custom":
                return iconArray[CUSTOM];
            case "light":
                return iconArray[LIGHT];
            case "person":
                return iconArray[PERSON];
            case "color":
                return iconArray[COLOR];
            case "change_color":
                return iconArray[CHANGE_COLOR];
            case "deblur":
                return iconArray[DEBLUR];
            case "high_deblur":
                return iconArray[HIGH_DEBLUR];
            case "red_eyes":
                return iconArray[RED_EYES];
            default:
                // Unknown names return null instead of a fallback icon, so callers must check the
                // result before using it.
                return null;

        }
    }

    /*
     * Get the requested icon for the main screen
     *
     * @param mode IconMan.DEFAULT ... IconMan.RED_EYES
     *
     */
    public IconicsDrawable getForMain(int mode)
    {
        // Same bounds and sharing rules as get(int), over the 70 dp main-screen array.
        return iconArrayForMain[mode];
    }

    /*
     * Get the requested icon for the main screen by mode name, or null if the name is unknown
     *
     * @param modeName mode name (case insensitive)
     *
     */
    public IconicsDrawable getForMain(String modeName)
    {
        // Same matching as get(String); for example, "Nature" becomes "nature" and returns
        // iconArrayForMain[1].
        switch (modeName.toLowerCase()){
            case "default":
                return iconArrayForMain[DEFAULT];
            case "nature":
                return iconArrayForMain[NATURE];
            case "denoise":
                return iconArrayForMain[DENOISE];
            case "custom":
                return iconArrayForMain[CUSTOM];
            case "light":
                return iconArrayForMain[LIGHT];
            case "person":
                return iconArrayForMain[PERSON];
            case "color":
                return iconArrayForMain[COLOR];
            case "change_color":
                return iconArrayForMain[CHANGE_COLOR];
            case "deblur":
                return iconArrayForMain[DEBLUR];
            case "high_deblur":
                return iconArrayForMain[HIGH_DEBLUR];
            case "red_eyes":
                return iconArrayForMain[RED_EYES];
            default:
                // Null for unknown names, as in get(String).
                return null;

        }
    }
    /*
     * Get the requested icon for the working screen
     *
     * @param mode IconMan.DEFAULT ... IconMan.RED_EYES
     *
     */
    public IconicsDrawable getForWorking(int mode)
    {
        // Same bounds and sharing rules as get(int), over the working-screen array.
        return iconArrayForWorking[mode];
    }

    /*
     * Get the requested icon for the progress dialog
     *
     * @param mode IconMan.DEFAULT ... IconMan.RED_EYES
     *
     */
    public IconicsDrawable getForProgressDialog(int mode)
    {
        // Same bounds and sharing rules as get(int), over the 40 dp progress-dialog array.
        return iconArrayForProgressDialog[mode];
    }
    /*
     * Get the requested icon for the working screen by mode name, or null if the name is unknown
     *
     * @param modeName mode name (case insensitive)
     *
     */
    public IconicsDrawable getForWorking(String modeName)
    {
        // Same name matching as get(String), over the working-screen array; for example, "DEBLUR"
        // becomes "deblur" and maps to slot 8.
        switch (modeName.toLowerCase()){
            case "default":
                return iconArrayForWorking[DEFAULT];
            case "nature":
                return iconArrayForWorking[NATURE];
            case "denoise":
                return iconArrayForWorking[DENOISE];
            case "custom":
                return iconArrayForWorking[CUSTOM];
            case "light":
                return iconArrayForWorking[LIGHT];
            case "person":
                return iconArrayForWorking[PERSON];
            case "color":
                return iconArrayForWorking[COLOR];
            case "change_color":
                return iconArrayForWorking[CHANGE_COLOR];
            case "deblur":
                return iconArrayForWorking[DEBLUR];
            case "high_deblur":
                return iconArrayForWorking[HIGH_DEBLUR];
            case "red_eyes":
                return iconArrayForWorking[RED_EYES];
            default:
                // Null for unknown names, as in the other name lookups.
                return null;

        }
    }

    /*
     * Create and initiate the icon manager
     *
     * @param context context required to create the iconicsdrawable objects
     *
     */
    public  static void init(Context context)
    {
        // Builds all 44 drawables, four arrays of 11, on the calling thread and only then assigns
        // the instance. Calling it again discards the previous arrays and builds new ones.
        instance = new IconMan(context);
    }

    /*
     * Returns the singleton instance.
     *
     *
     */
    public  static IconMan getInstance()
    {
        // Returns null if init has not run yet, so calling a getter on the result would throw
        // NullPointerException.
        return instance;
    }



}
