/*
 * Holds one process-wide set of photo-processing settings, loaded from Android's default
 * SharedPreferences for one chosen preset and then read back through getters. A caller gets the
 * single instance from getInstance, calls init with a Context and one of the MODE_* constants, and
 * reads the values only after that. init copies every setting of that preset into plain fields and
 * turns stored slider integers into the scales the getters return. Three getters turn a stored
 * level string into a number on each call, and three others return fixed constants that no
 * preference affects. Because the instance is shared, each init call replaces the values every
 * other reader sees.
 */
package it.synotix.fenophoto.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.synotix.fenophoto.R;

/**
 * A single mutable settings holder. The fields have package access, so any class in this package
 * can read or overwrite them directly without going through init or the getters.
 */
public class PrefMan {

    /**
     * Created eagerly when the class is loaded, so getInstance never returns null and needs no
     * lazy check. The private constructor keeps this the only instance.
     */
    private static PrefMan ourInstance = new PrefMan();

    /**
     * Every field below keeps Java's default value (false, 0, 0.0f or null) until init runs with a
     * mode that the switch recognises. The three String fields therefore stay null until then.
     */
    boolean originalResolution;
    boolean autoLevel;
    /**
     * Holds the stored integer divided by ten as a float, so a stored 15 becomes 1.5 and a stored
     * 7 becomes 0.7.
     */
    float autoLevelValue;
    /**
     * Parsed from a string preference, so it holds whatever integer that text spells. When nothing
     * is stored, the text "1" is used and this becomes 1.
     */
    int autoLevelType;
    boolean adjustColor;
    boolean denoise;
    boolean removeRedEyes;
    /**
     * Computed as (stored integer + resource delta) / 10 in float arithmetic, so the delta shifts
     * the stored value before it is scaled down.
     */
    float removeRedEyesValue;
    boolean reduceHighLight;
    boolean adjustment;
    /**
     * Holds the stored value minus 180, so a stored 180 gives 0 and smaller stored values give
     * negative results.
     */
    int hueValue;
    /**
     * Holds the stored percentage divided by 100, so a stored 100 gives 1.0 and a stored 50 gives
     * 0.5.
     */
    float saturation;
    /**
     * Holds the stored value minus 255, so a stored 255 gives 0, a stored 300 gives 45 and a
     * stored 0 gives -255.
     */
    int brightnessValue;
    /**
     * Holds the stored percentage divided by 100 as a float, so a stored 120 gives 1.2.
     */
    float contrastValue;
    boolean hdr;
    /**
     * Raw level text as stored. getHDRBR turns it into a number each time it is called, not at
     * load time, so a later init changes that number at once.
     */
    String hdrBR;
    /**
     * Raw level text read by gethighlightVal2. It is kept unconverted so the mapping to numbers
     * lives in one getter.
     */
    String reduceHighLightType;
    boolean sharp;
    /**
     * Raw sharpening level text, turned into 1, 2 or 3 by getSharpV on every call.
     */
    String sharpV;
    boolean deblur;
    /**
     * The stored integer after integer division by ten, so any fraction is dropped: a stored 25
     * becomes 2.
     */
    int deblurValue;


    public boolean isOriginalResolution() {
        return originalResolution;
    }

    public boolean isAutoLevel() {
        return autoLevel;
    }

    public float getAutoLevelValue() {
        return autoLevelValue;
    }

    public int getAutoLevelType() {
        return autoLevelType;
    }

    public boolean isAdjustColor() {
        return adjustColor;
    }

    public boolean isDenoise() {
        return denoise;
    }

    public boolean isRemoveRedEyes() {
        return removeRedEyes;
    }

    public float getRemoveRedEyesValue() {
        return removeRedEyesValue;
    }

    public boolean isReduceHighLight() {
        return reduceHighLight;
    }

    public String getReduceHighLightType() {
        return reduceHighLightType;
    }

    /**
     * Maps the reduce-highlight level text to a number on each call. The text is lowercased first,
     * so "Medium" and "MEDIUM" both match. "medium" gives 310, "high" gives 400, and any other
     * text, including an empty string, falls back to 265. If init has not yet set
     * reduceHighLightType, the field is null and toLowerCase throws NullPointerException, so init
     * must run first.
     */
    public int gethighlightVal2(){
        int hlv = 265;
        String rhv = reduceHighLightType.toLowerCase();
        if(rhv.equals("medium"))
            hlv = 310;
        else if (rhv.equals("high"))
            hlv = 400;
        return hlv;
    }

    /**
     * Returns a fixed 75 for every mode. No field or preference is read, unlike gethighlightVal2,
     * whose value depends on the loaded level text.
     */
    public int gethighlightVal(){
        return 75;
    }

    public boolean isAdjustment() {
        return adjustment;
    }

    public int getHueValue() {
        return hueValue;
    }

    public float getSaturation() {
        return saturation;
    }

    public int getBrightnessValue() {
        return brightnessValue;
    }

    public float getContrastValue() {
        return contrastValue;
    }

    /**
     * Fixed at 94 for every mode. No preference or field takes part, so init has no effect on it.
     */
    public int getJpegquality() {
        return 94;
    }

    /**
     * Fixed at 2400 for every mode. It is not read from preferences and does not look at
     * originalResolution; any link between the two has to be made by the caller.
     */
    public int getResizeMaxWidth(){
        return 2400;
    }

    public boolean isHdr() {
        return hdr;
    }

    /**
     * Converts the stored HDR level text on each call after lowercasing it. "medium" gives 1.0f,
     * "high" gives 3.0f, and every other text gives 0.0f. The field is null until init has run,
     * and then toLowerCase throws NullPointerException.
     */
    public float getHDRBR() {
        String m = hdrBR.toLowerCase();
        float br = 0.0f;
        if(m.equals("medium"))
            br = 1.0f;
        else if (m.equals("high"))
            br = 3.0f;
        return br;
    }

    public boolean isSharp() {
        return sharp;
    }

    /**
     * Converts the stored sharpening level text after lowercasing it. "medium" gives 2, "high"
     * gives 3, and any other text gives 1, so the smallest result here is 1, not 0 as in getHDRBR.
     * A null sharpV before init makes toLowerCase throw NullPointerException.
     */
    public int getSharpV() {
        String sv = sharpV.toLowerCase();
        int shr = 1;
        if(sv.equals("medium"))
            shr = 2;
        else if (sv.equals("high"))
            shr = 3;
        return shr;
    }

    public boolean isDeblur() {
        return deblur;
    }

    public int getDeblurValue() {
        return deblurValue;
    }

    /**
     * Private, so the static field above is the only way to reach an instance.
     */
    private PrefMan() {
    }

    /**
     * Returns the shared instance as it stands; it does not call init. A caller that skips init
     * reads Java defaults and gets a NullPointerException from the three level-text getters.
     */
    public static PrefMan getInstance() {
        return ourInstance;
    }

    /**
     * The MODE_* values select the case that init runs. They are plain ints, so any other number
     * compiles, matches no case and leaves the fields unchanged.
     */
    public static final int MODE_DEFAULT=0;

    /**
     * The constants run from 0 to 10 without gaps, and init has a case for each of these eleven
     * values, placed in a different order from their numbers.
     */
    public static final int MODE_NATURE=1;
    public static final int MODE_DENOISE=2;
    public static final int MODE_CUSTOM=3;
    public static final int MODE_LIGHT=4;
    public static final int MODE_PERSON=5;
    public static final int MODE_COLOR=6;
    public static final int MODE_CHANGE_COLOR=7;
    public static final int MODE_DEBLUR=8;
    public static final int MODE_HIGH_DEBLUR=9;
    public static final int MODE_RED_EYES=10;

    // Loads the settings of the given MODE_* preset from the shared preferences
    public void init(Context context, int mode) {

        // Obtained once per init call and shared by every read below. Each read passes a fallback,
        // mostly taken from the app resources, so a key with no stored value still gives a defined
        // result instead of failing.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // There is no default branch. A mode outside 0..10 leaves every field as the previous init
        // left it, or at Java defaults if none ran. Each case assigns all twenty-one fields with
        // the same conversions, using keys and fallbacks of its own mode, so a new setting has to
        // be added to every case.
        switch (mode){
            // The locals aval, avat, rd, ahue, asat, abl and acnt are declared in this case and
            // only reassigned in the later ones. Java scopes them to the whole switch block, and
            // each case assigns them before use. Because they are declared here, this case has to
            // stay textually first, or the later cases will no longer compile.
            case MODE_DEFAULT:
                // The boolean keys here are literal strings, while most numeric and text settings
                // take their keys from string resources. Renaming a resource key moves only those
                // settings to a new stored location.
                originalResolution = prefs.getBoolean("default_original_resolution", context.getResources().getBoolean(R.bool.default_original_resolution_value));

                autoLevel = prefs.getBoolean("default_auto_level", context.getResources().getBoolean(R.bool.default_auto_level_value));

                // getInt throws ClassCastException when the key holds a value of another type, so
                // this preference has to stay stored as an integer.
                int aval = prefs.getInt(context.getString(R.string.pref_default_auto_level_value_key), context.getResources().getInteger(R.integer.default_default_autolevel_value));
                // Float division keeps the fraction: a stored 15 gives 1.5. Dividing by the int 10
                // instead would give 1.
                autoLevelValue = (float)aval / 10.0f;

                // The type is stored as text and falls back to "1" when absent. If the stored text
                // is not a number, parseInt throws NumberFormatException and init stops partway.
                // Fields assigned earlier in this call keep their new values, and the later ones
                // keep the old ones.
                String avat = prefs.getString(context.getString(R.string.pref_default_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("default_adjust_color", context.getResources().getBoolean(R.bool.default_adjust_color_value));
                // The denoise fallback in this case is the literal true, not a resource boolean,
                // so changing resources does not alter it.
                denoise = prefs.getBoolean("default_denoise", true);

                removeRedEyes = prefs.getBoolean("default_remove_red_eyes", context.getResources().getBoolean(R.bool.default_remove_red_eyes_value));

                // The red-eye strength key comes from a string resource here, while some other
                // cases use a literal key string.
                int rd = prefs.getInt(context.getString(R.string.pref_default_remove_red_eyes_value_key), context.getResources().getInteger(R.integer.default_default_remove_red_eyes_value));
                // The resource delta is added before scaling. With a stored 12 and a delta of 3,
                // the int sum 15 is widened to float on assignment, and the next line divides it
                // to 1.5.
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                // The division is done on the float field, so the fraction survives, and it has to
                // follow the addition above for the delta to be scaled with the stored value.
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("default_reduce_high_light", context.getResources().getBoolean(R.bool.default_reduce_high_light_value));

                // Kept as raw text. gethighlightVal2 interprets it later and treats anything other
                // than "medium" or "high" as its base value.
                reduceHighLightType = prefs.getString(context.getString(R.string.pref_default_reduce_high_light_type_key), context.getResources().getString(R.string.default_default_reduce_high_light_type_value));

                adjustment = prefs.getBoolean("default_adjustment", context.getResources().getBoolean(R.bool.default_adjustment_value));

                int ahue = prefs.getInt(context.getString(R.string.pref_default_hue_value_key), context.getResources().getInteger(R.integer.default_default_hue_value));
                // A stored 180 gives 0, a stored 200 gives 20 and a stored 90 gives -90.
                hueValue = ahue - 180;

                int asat =prefs.getInt(context.getString(R.string.pref_default_saturation_value_key), context.getResources().getInteger(R.integer.default_default_saturation_value));
                // A stored 150 gives 1.5 and a stored 0 gives 0.0. The cast to float comes before
                // the division, so the fraction is kept.
                saturation = ((float)asat) / 100.0f;

                int abl = prefs.getInt(context.getString(R.string.pref_default_brightness_value_key), context.getResources().getInteger(R.integer.default_default_brightness_value));
                // A stored 255 gives 0, a stored 300 gives 45 and a stored 0 gives -255.
                brightnessValue = abl -255;

                int acnt = prefs.getInt(context.getString(R.string.pref_default_contrast_value_key), context.getResources().getInteger(R.integer.default_default_contrast_value));
                // A stored 120 gives 1.2 and a stored 100 gives 1.0.
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("default_hdr", context.getResources().getBoolean(R.bool.default_hdr_value));

                // The key is fetched through getResources().getString instead of
                // context.getString. Both return the same resource text, so either form reads the
                // same preference.
                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_default_hdrbr_key), context.getResources().getString(R.string.default_default_hdrbr_value));

                sharp = prefs.getBoolean("default_sharp", context.getResources().getBoolean(R.bool.default_sharp_value));

                // Kept as raw text. getSharpV maps it to 1, 2 or 3 each time it is called.
                sharpV = prefs.getString(context.getResources().getString(R.string.pref_default_sharpv_key), context.getResources().getString(R.string.default_default_sharpv_value));

                // Unlike the other boolean settings in this case, the deblur switch uses a key
                // from a string resource.
                deblur = prefs.getBoolean(context.getString(R.string.pref_default_deblur_key) , context.getResources().getBoolean(R.bool.default_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_default_deblur_value_key),context.getResources().getInteger(R.integer.default_default_deblur_value));
                // Integer division truncates toward zero: a stored 25 gives 2, and any stored
                // value from 0 to 9 gives 0.
                deblurValue /= 10;

                // Without this break, control would fall into the nature case and overwrite every
                // value just loaded with that mode's settings.
                break;
            // Uses the same conversions as the default case, reading nature keys and fallbacks.
            // The locals are reassigned here, not redeclared, because they are already in scope
            // from the first case.
            case MODE_NATURE:

                originalResolution = prefs.getBoolean("nature_original_resolution", context.getResources().getBoolean(R.bool.nature_original_resolution_value));

                autoLevel = prefs.getBoolean("nature_auto_level", context.getResources().getBoolean(R.bool.nature_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_nature_auto_level_value_key), context.getResources().getInteger(R.integer.default_nature_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_nature_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("nature_adjust_color", context.getResources().getBoolean(R.bool.nature_adjust_color_value));
                // Unlike the other cases, the denoise fallback here is a resource boolean rather
                // than the literal true.
                denoise = prefs.getBoolean("nature_denoise", context.getResources().getBoolean(R.bool.nature_denoise_value));

                removeRedEyes = prefs.getBoolean("nature_remove_red_eyes", context.getResources().getBoolean(R.bool.nature_remove_red_eyes_value));

                // The red-eye strength key in this case is a literal string, not a string
                // resource, so renaming the resource key would not move this setting.
                rd = prefs.getInt("nature_remove_red_eyes_value", context.getResources().getInteger(R.integer.default_nature_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("nature_reduce_high_light", context.getResources().getBoolean(R.bool.nature_reduce_high_light_value));

                reduceHighLightType = prefs.getString(context.getString(R.string.pref_nature_reduce_high_light_type_key), context.getResources().getString(R.string.default_nature_reduce_high_light_type_value));

                adjustment = prefs.getBoolean("nature_adjustment", context.getResources().getBoolean(R.bool.nature_adjustment_value));

                ahue = prefs.getInt(context.getString(R.string.pref_nature_hue_value_key), context.getResources().getInteger(R.integer.default_nature_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_nature_saturation_value_key), context.getResources().getInteger(R.integer.default_nature_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_nature_brightness_value_key), context.getResources().getInteger(R.integer.default_nature_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_nature_contrast_value_key), context.getResources().getInteger(R.integer.default_nature_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("nature_hdr", context.getResources().getBoolean(R.bool.nature_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_nature_hdrbr_key), context.getResources().getString(R.string.default_nature_hdrbr_value));

                sharp = prefs.getBoolean("nature_sharp", context.getResources().getBoolean(R.bool.nature_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_nature_sharpv_key), context.getResources().getString(R.string.default_nature_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_nature_deblur_key) , context.getResources().getBoolean(R.bool.nature_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_nature_deblur_value_key),context.getResources().getInteger(R.integer.default_nature_deblur_value));
                // Truncating division as in the other cases: a stored 19 gives 1.
                deblurValue /= 10;

                // Ends the nature case so the denoise reads below do not run.
                break;
            // The denoise mode reads its own keys with the same conversions. Here both denoise and
            // adjustment fall back to literal true.
            case MODE_DENOISE:
                originalResolution = prefs.getBoolean("denoise_original_resolution", context.getResources().getBoolean(R.bool.denoise_original_resolution_value));

                autoLevel = prefs.getBoolean("denoise_auto_level", context.getResources().getBoolean(R.bool.denoise_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_denoise_auto_level_value_key), context.getResources().getInteger(R.integer.default_denoise_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_denoise_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("denoise_adjust_color", context.getResources().getBoolean(R.bool.denoise_adjust_color_value));
                // The fallback is the literal true, so denoise stays on in this mode until a false
                // is stored.
                denoise = prefs.getBoolean("denoise_denoise", true);

                removeRedEyes = prefs.getBoolean("denoise_remove_red_eyes", context.getResources().getBoolean(R.bool.denoise_remove_red_eyes_value));

                // This case also uses a literal key string for the red-eye strength value.
                rd = prefs.getInt("denoise_remove_red_eyes_value", context.getResources().getInteger(R.integer.default_denoise_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("denoise_reduce_high_light", context.getResources().getBoolean(R.bool.denoise_reduce_high_light_value));

                reduceHighLightType = prefs.getString(context.getString(R.string.pref_denoise_reduce_high_light_type_key), context.getResources().getString(R.string.default_denoise_reduce_high_light_type_value));

                // The adjustment fallback here is the literal true, not a resource boolean.
                adjustment = prefs.getBoolean("denoise_adjustment", true);

                ahue = prefs.getInt(context.getString(R.string.pref_denoise_hue_value_key), context.getResources().getInteger(R.integer.default_denoise_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_denoise_saturation_value_key), context.getResources().getInteger(R.integer.default_denoise_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_denoise_brightness_value_key), context.getResources().getInteger(R.integer.default_denoise_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_denoise_contrast_value_key), context.getResources().getInteger(R.integer.default_denoise_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("denoise_hdr", context.getResources().getBoolean(R.bool.denoise_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_denoise_hdrbr_key), context.getResources().getString(R.string.default_denoise_hdrbr_value));

                sharp = prefs.getBoolean("denoise_sharp", context.getResources().getBoolean(R.bool.denoise_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_denoise_sharpv_key), context.getResources().getString(R.string.default_denoise_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_denoise_deblur_key) , context.getResources().getBoolean(R.bool.denoise_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_denoise_deblur_value_key),context.getResources().getInteger(R.integer.default_denoise_deblur_value));
                deblurValue /= 10;

                // Prevents falling through into the high-deblur case.
                break;
            // The switch matches on value, so the case order (this is MODE 9 appearing before MODE
            // 10 and 3) does not matter. Cases can be rearranged as long as the case that declares
            // the locals stays first.
            case MODE_HIGH_DEBLUR:
                originalResolution = prefs.getBoolean("high_deblur_original_resolution", context.getResources().getBoolean(R.bool.high_deblur_original_resolution_value));

                autoLevel = prefs.getBoolean("high_deblur_auto_level", context.getResources().getBoolean(R.bool.high_deblur_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_high_deblur_auto_level_value_key), context.getResources().getInteger(R.integer.default_high_deblur_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_high_deblur_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("high_deblur_adjust_color", context.getResources().getBoolean(R.bool.high_deblur_adjust_color_value));
                // denoise falls back to literal true here as well.
                denoise = prefs.getBoolean("high_deblur_denoise", true);

                removeRedEyes = prefs.getBoolean("high_deblur_remove_red_eyes", context.getResources().getBoolean(R.bool.high_deblur_remove_red_eyes_value));

                // The red-eye strength key is a literal string in this case, like the nature,
                // denoise and deblur cases.
                rd = prefs.getInt("high_deblur_remove_red_eyes_value", context.getResources().getInteger(R.integer.default_high_deblur_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("high_deblur_reduce_high_light", context.getResources().getBoolean(R.bool.high_deblur_reduce_high_light_value));

                reduceHighLightType = prefs.getString(context.getString(R.string.pref_high_deblur_reduce_high_light_type_key), context.getResources().getString(R.string.default_high_deblur_reduce_high_light_type_value));

                // adjustment falls back to literal true in this case, as in the denoise and deblur
                // cases.
                adjustment = prefs.getBoolean("high_deblur_adjustment", true);

                ahue = prefs.getInt(context.getString(R.string.pref_high_deblur_hue_value_key), context.getResources().getInteger(R.integer.default_high_deblur_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_high_deblur_saturation_value_key), context.getResources().getInteger(R.integer.default_high_deblur_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_high_deblur_brightness_value_key), context.getResources().getInteger(R.integer.default_high_deblur_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_high_deblur_contrast_value_key), context.getResources().getInteger(R.integer.default_high_deblur_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("high_deblur_hdr", context.getResources().getBoolean(R.bool.high_deblur_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_high_deblur_hdrbr_key), context.getResources().getString(R.string.default_high_deblur_hdrbr_value));

                sharp = prefs.getBoolean("high_deblur_sharp", context.getResources().getBoolean(R.bool.high_deblur_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_high_deblur_sharpv_key), context.getResources().getString(R.string.default_high_deblur_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_high_deblur_deblur_key) , context.getResources().getBoolean(R.bool.high_deblur_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_high_deblur_deblur_value_key),context.getResources().getInteger(R.integer.default_high_deblur_deblur_value));
                // Truncating division: a stored 37 gives 3.
                deblurValue /= 10;
                break;
            // Red-eye mode reads its own keys with the same conversions. Its denoise fallback is
            // the literal true, and adjustment takes a resource fallback.
            case MODE_RED_EYES:

                originalResolution = prefs.getBoolean("red_eyes_original_resolution", context.getResources().getBoolean(R.bool.red_eyes_original_resolution_value));

                autoLevel = prefs.getBoolean("red_eyes_auto_level", context.getResources().getBoolean(R.bool.red_eyes_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_red_eyes_auto_level_value_key), context.getResources().getInteger(R.integer.default_red_eyes_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_red_eyes_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("red_eyes_adjust_color", context.getResources().getBoolean(R.bool.red_eyes_adjust_color_value));
                denoise = prefs.getBoolean("red_eyes_denoise", true);

                removeRedEyes = prefs.getBoolean("red_eyes_remove_red_eyes", context.getResources().getBoolean(R.bool.red_eyes_remove_red_eyes_value));

                // Here the red-eye strength key comes from a string resource, as in the default,
                // custom, color, light, person and change-color cases.
                rd = prefs.getInt(context.getString(R.string.pref_red_eyes_remove_red_eyes_value_key), context.getResources().getInteger(R.integer.default_red_eyes_remove_red_eyes_value));
                // The same delta resource is shared by every case, so changing it shifts the
                // red-eye strength in all modes.
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("red_eyes_reduce_high_light", context.getResources().getBoolean(R.bool.red_eyes_reduce_high_light_value));

                reduceHighLightType = prefs.getString(context.getString(R.string.pref_red_eyes_reduce_high_light_type_key), context.getResources().getString(R.string.default_red_eyes_reduce_high_light_type_value));

                adjustment = prefs.getBoolean("red_eyes_adjustment", context.getResources().getBoolean(R.bool.red_eyes_adjustment_value));

                ahue = prefs.getInt(context.getString(R.string.pref_red_eyes_hue_value_key), context.getResources().getInteger(R.integer.default_red_eyes_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_red_eyes_saturation_value_key), context.getResources().getInteger(R.integer.default_red_eyes_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_red_eyes_brightness_value_key), context.getResources().getInteger(R.integer.default_red_eyes_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_red_eyes_contrast_value_key), context.getResources().getInteger(R.integer.default_red_eyes_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("red_eyes_hdr", context.getResources().getBoolean(R.bool.red_eyes_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_red_eyes_hdrbr_key), context.getResources().getString(R.string.default_red_eyes_hdrbr_value));

                sharp = prefs.getBoolean("red_eyes_sharp", context.getResources().getBoolean(R.bool.red_eyes_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_red_eyes_sharpv_key), context.getResources().getString(R.string.default_red_eyes_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_red_eyes_deblur_key) , context.getResources().getBoolean(R.bool.red_eyes_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_red_eyes_deblur_value_key),context.getResources().getInteger(R.integer.default_red_eyes_deblur_value));
                deblurValue /= 10;

                break;
            // Custom mode follows the same pattern: literal true for denoise, resource fallbacks
            // for adjustment and the rest.
            case MODE_CUSTOM:

                originalResolution = prefs.getBoolean("custom_original_resolution", context.getResources().getBoolean(R.bool.custom_original_resolution_value));

                autoLevel = prefs.getBoolean("custom_auto_level", context.getResources().getBoolean(R.bool.custom_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_custom_auto_level_value_key), context.getResources().getInteger(R.integer.default_custom_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_custom_autolevel_type_key), "1");
                // Non-numeric stored text here throws NumberFormatException, as in every case.
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("custom_adjust_color", context.getResources().getBoolean(R.bool.custom_adjust_color_value));
                // Literal true fallback for denoise.
                denoise = prefs.getBoolean("custom_denoise", true);

                removeRedEyes = prefs.getBoolean("custom_remove_red_eyes", context.getResources().getBoolean(R.bool.custom_remove_red_eyes_value));

                rd = prefs.getInt(context.getString(R.string.pref_custom_remove_red_eyes_value_key), context.getResources().getInteger(R.integer.default_custom_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("custom_reduce_high_light", context.getResources().getBoolean(R.bool.custom_reduce_high_light_value));

                reduceHighLightType = prefs.getString(context.getString(R.string.pref_custom_reduce_high_light_type_key), context.getResources().getString(R.string.default_custom_reduce_high_light_type_value));

                adjustment = prefs.getBoolean("custom_adjustment", context.getResources().getBoolean(R.bool.custom_adjustment_value));

                ahue = prefs.getInt(context.getString(R.string.pref_custom_hue_value_key), context.getResources().getInteger(R.integer.default_custom_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_custom_saturation_value_key), context.getResources().getInteger(R.integer.default_custom_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_custom_brightness_value_key), context.getResources().getInteger(R.integer.default_custom_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_custom_contrast_value_key), context.getResources().getInteger(R.integer.default_custom_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("custom_hdr", context.getResources().getBoolean(R.bool.custom_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_custom_hdrbr_key), context.getResources().getString(R.string.default_custom_hdrbr_value));

                sharp = prefs.getBoolean("custom_sharp", context.getResources().getBoolean(R.bool.custom_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_custom_sharpv_key), context.getResources().getString(R.string.default_custom_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_custom_deblur_key) , context.getResources().getBoolean(R.bool.custom_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_custom_deblur_value_key),context.getResources().getInteger(R.integer.default_custom_deblur_value));
                deblurValue /= 10;

                break;
            // Color mode reads its own keys. The fallbacks match the custom case: literal true for
            // denoise, resources elsewhere.
            case MODE_COLOR:

                originalResolution = prefs.getBoolean("color_original_resolution", context.getResources().getBoolean(R.bool.color_original_resolution_value));

                autoLevel = prefs.getBoolean("color_auto_level", context.getResources().getBoolean(R.bool.color_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_color_auto_level_value_key), context.getResources().getInteger(R.integer.default_color_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_color_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("color_adjust_color", context.getResources().getBoolean(R.bool.color_adjust_color_value));
                denoise = prefs.getBoolean("color_denoise", true);

                removeRedEyes = prefs.getBoolean("color_remove_red_eyes", context.getResources().getBoolean(R.bool.color_remove_red_eyes_value));

                rd = prefs.getInt(context.getString(R.string.pref_color_remove_red_eyes_value_key), context.getResources().getInteger(R.integer.default_color_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("color_reduce_high_light", context.getResources().getBoolean(R.bool.color_reduce_high_light_value));

                reduceHighLightType = prefs.getString(context.getString(R.string.pref_color_reduce_high_light_type_key), context.getResources().getString(R.string.default_color_reduce_high_light_type_value));

                adjustment = prefs.getBoolean("color_adjustment", context.getResources().getBoolean(R.bool.color_adjustment_value));

                ahue = prefs.getInt(context.getString(R.string.pref_color_hue_value_key), context.getResources().getInteger(R.integer.default_color_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_color_saturation_value_key), context.getResources().getInteger(R.integer.default_color_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_color_brightness_value_key), context.getResources().getInteger(R.integer.default_color_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_color_contrast_value_key), context.getResources().getInteger(R.integer.default_color_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("color_hdr", context.getResources().getBoolean(R.bool.color_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_color_hdrbr_key), context.getResources().getString(R.string.default_color_hdrbr_value));

                sharp = prefs.getBoolean("color_sharp", context.getResources().getBoolean(R.bool.color_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_color_sharpv_key), context.getResources().getString(R.string.default_color_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_color_deblur_key) , context.getResources().getBoolean(R.bool.color_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_color_deblur_value_key),context.getResources().getInteger(R.integer.default_color_deblur_value));
                // Truncating division: stored values 10 to 19 all give 1.
                deblurValue /= 10;


                break;
            // Light mode reads its own keys with the same conversions and fallbacks as the color
            // case.
            case MODE_LIGHT:

                originalResolution = prefs.getBoolean("light_original_resolution", context.getResources().getBoolean(R.bool.light_original_resolution_value));

                autoLevel = prefs.getBoolean("light_auto_level", context.getResources().getBoolean(R.bool.light_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_light_auto_level_value_key), context.getResources().getInteger(R.integer.default_light_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_light_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("light_adjust_color", context.getResources().getBoolean(R.bool.light_adjust_color_value));
                denoise = prefs.getBoolean("light_denoise", true);

                removeRedEyes = prefs.getBoolean("light_remove_red_eyes", context.getResources().getBoolean(R.bool.light_remove_red_eyes_value));

                rd = prefs.getInt(context.getString(R.string.pref_light_remove_red_eyes_value_key), context.getResources().getInteger(R.integer.default_light_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("light_reduce_high_light", context.getResources().getBoolean(R.bool.light_reduce_high_light_value));

                // Raw level text for gethighlightVal2, which only distinguishes "medium", "high"
                // and everything else.
                reduceHighLightType = prefs.getString(context.getString(R.string.pref_light_reduce_high_light_type_key), context.getResources().getString(R.string.default_light_reduce_high_light_type_value));

                adjustment = prefs.getBoolean("light_adjustment", context.getResources().getBoolean(R.bool.light_adjustment_value));

                ahue = prefs.getInt(context.getString(R.string.pref_light_hue_value_key), context.getResources().getInteger(R.integer.default_light_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_light_saturation_value_key), context.getResources().getInteger(R.integer.default_light_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_light_brightness_value_key), context.getResources().getInteger(R.integer.default_light_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_light_contrast_value_key), context.getResources().getInteger(R.integer.default_light_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("light_hdr", context.getResources().getBoolean(R.bool.light_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_light_hdrbr_key), context.getResources().getString(R.string.default_light_hdrbr_value));

                sharp = prefs.getBoolean("light_sharp", context.getResources().getBoolean(R.bool.light_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_light_sharpv_key), context.getResources().getString(R.string.default_light_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_light_deblur_key) , context.getResources().getBoolean(R.bool.light_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_light_deblur_value_key),context.getResources().getInteger(R.integer.default_light_deblur_value));
                deblurValue /= 10;

                break;
            // Person mode reads its own keys. The fallback pattern matches the light and color
            // cases.
            case MODE_PERSON:

                originalResolution = prefs.getBoolean("person_original_resolution", context.getResources().getBoolean(R.bool.person_original_resolution_value));

                autoLevel = prefs.getBoolean("person_auto_level", context.getResources().getBoolean(R.bool.person_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_person_auto_level_value_key), context.getResources().getInteger(R.integer.default_person_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_person_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("person_adjust_color", context.getResources().getBoolean(R.bool.person_adjust_color_value));
                denoise = prefs.getBoolean("person_denoise", true);

                removeRedEyes = prefs.getBoolean("person_remove_red_eyes", context.getResources().getBoolean(R.bool.person_remove_red_eyes_value));

                rd = prefs.getInt(context.getString(R.string.pref_person_remove_red_eyes_value_key), context.getResources().getInteger(R.integer.default_person_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("person_reduce_high_light", context.getResources().getBoolean(R.bool.person_reduce_high_light_value));

                // Stored as text; converted only when gethighlightVal2 is called.
                reduceHighLightType = prefs.getString(context.getString(R.string.pref_person_reduce_high_light_type_key), context.getResources().getString(R.string.default_person_reduce_high_light_type_value));

                adjustment = prefs.getBoolean("person_adjustment", context.getResources().getBoolean(R.bool.person_adjustment_value));

                ahue = prefs.getInt(context.getString(R.string.pref_person_hue_value_key), context.getResources().getInteger(R.integer.default_person_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_person_saturation_value_key), context.getResources().getInteger(R.integer.default_person_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_person_brightness_value_key), context.getResources().getInteger(R.integer.default_person_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_person_contrast_value_key), context.getResources().getInteger(R.integer.default_person_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("person_hdr", context.getResources().getBoolean(R.bool.person_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_person_hdrbr_key), context.getResources().getString(R.string.default_person_hdrbr_value));

                sharp = prefs.getBoolean("person_sharp", context.getResources().getBoolean(R.bool.person_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_person_sharpv_key), context.getResources().getString(R.string.default_person_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_person_deblur_key) , context.getResources().getBoolean(R.bool.person_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_person_deblur_value_key),context.getResources().getInteger(R.integer.default_person_deblur_value));
                deblurValue /= 10;

                break;

            // Change-color mode reads its own keys. The red-eye key comes from a resource, and
            // denoise falls back to literal true.
            case MODE_CHANGE_COLOR:

                originalResolution = prefs.getBoolean("change_color_original_resolution", context.getResources().getBoolean(R.bool.change_color_original_resolution_value));

                autoLevel = prefs.getBoolean("change_color_auto_level", context.getResources().getBoolean(R.bool.change_color_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_change_color_auto_level_value_key), context.getResources().getInteger(R.integer.default_change_color_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_change_color_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("change_color_adjust_color", context.getResources().getBoolean(R.bool.change_color_adjust_color_value));
                denoise = prefs.getBoolean("change_color_denoise", true);

                removeRedEyes = prefs.getBoolean("change_color_remove_red_eyes", context.getResources().getBoolean(R.bool.change_color_remove_red_eyes_value));

                rd = prefs.getInt(context.getString(R.string.pref_change_color_remove_red_eyes_value_key), context.getResources().getInteger(R.integer.default_change_color_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("change_color_reduce_high_light", context.getResources().getBoolean(R.bool.change_color_reduce_high_light_value));

                reduceHighLightType = prefs.getString(context.getString(R.string.pref_change_color_reduce_high_light_type_key), context.getResources().getString(R.string.default_change_color_reduce_high_light_type_value));

                adjustment = prefs.getBoolean("change_color_adjustment", context.getResources().getBoolean(R.bool.change_color_adjustment_value));

                ahue = prefs.getInt(context.getString(R.string.pref_change_color_hue_value_key), context.getResources().getInteger(R.integer.default_change_color_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_change_color_saturation_value_key), context.getResources().getInteger(R.integer.default_change_color_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_change_color_brightness_value_key), context.getResources().getInteger(R.integer.default_change_color_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_change_color_contrast_value_key), context.getResources().getInteger(R.integer.default_change_color_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("change_color_hdr", context.getResources().getBoolean(R.bool.change_color_hdr_value));

                // Raw HDR level text; getHDRBR gives 0.0f for anything but "medium" or "high".
                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_change_color_hdrbr_key), context.getResources().getString(R.string.default_change_color_hdrbr_value));

                sharp = prefs.getBoolean("change_color_sharp", context.getResources().getBoolean(R.bool.change_color_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_change_color_sharpv_key), context.getResources().getString(R.string.default_change_color_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_change_color_deblur_key) , context.getResources().getBoolean(R.bool.change_color_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_change_color_deblur_value_key),context.getResources().getInteger(R.integer.default_change_color_deblur_value));
                deblurValue /= 10;

                break;

            // Deblur mode reads its own keys. Like the denoise and high-deblur cases, it uses a
            // literal red-eye key and literal true fallbacks for denoise and adjustment.
            case MODE_DEBLUR:

                originalResolution = prefs.getBoolean("deblur_original_resolution", context.getResources().getBoolean(R.bool.deblur_original_resolution_value));

                autoLevel = prefs.getBoolean("deblur_auto_level", context.getResources().getBoolean(R.bool.deblur_auto_level_value));

                aval = prefs.getInt(context.getString(R.string.pref_deblur_auto_level_value_key), context.getResources().getInteger(R.integer.default_deblur_autolevel_value));
                autoLevelValue = (float)aval / 10.0f;

                avat = prefs.getString(context.getString(R.string.pref_deblur_autolevel_type_key), "1");
                autoLevelType = Integer.parseInt(avat);

                adjustColor = prefs.getBoolean("deblur_adjust_color", context.getResources().getBoolean(R.bool.deblur_adjust_color_value));
                // Literal true fallback for denoise.
                denoise = prefs.getBoolean("deblur_denoise", true);

                removeRedEyes = prefs.getBoolean("deblur_remove_red_eyes", context.getResources().getBoolean(R.bool.deblur_remove_red_eyes_value));

                // The red-eye strength key here is a literal string rather than a string resource.
                rd = prefs.getInt("deblur_remove_red_eyes_value", context.getResources().getInteger(R.integer.default_deblur_remove_red_eyes_value));
                removeRedEyesValue = (rd + context.getResources().getInteger(R.integer.delta_remove_red_eyes_value));
                removeRedEyesValue /= 10.0f;

                reduceHighLight = prefs.getBoolean("deblur_reduce_high_light", context.getResources().getBoolean(R.bool.deblur_reduce_high_light_value));

                reduceHighLightType = prefs.getString(context.getString(R.string.pref_deblur_reduce_high_light_type_key), context.getResources().getString(R.string.default_deblur_reduce_high_light_type_value));

                // The adjustment fallback here is the literal true.
                adjustment = prefs.getBoolean("deblur_adjustment", true);

                ahue = prefs.getInt(context.getString(R.string.pref_deblur_hue_value_key), context.getResources().getInteger(R.integer.default_deblur_hue_value));
                hueValue = ahue - 180;

                asat =prefs.getInt(context.getString(R.string.pref_deblur_saturation_value_key), context.getResources().getInteger(R.integer.default_deblur_saturation_value));
                saturation = ((float)asat) / 100.0f;

                abl = prefs.getInt(context.getString(R.string.pref_deblur_brightness_value_key), context.getResources().getInteger(R.integer.default_deblur_brightness_value));
                brightnessValue = abl -255;

                acnt = prefs.getInt(context.getString(R.string.pref_deblur_contrast_value_key), context.getResources().getInteger(R.integer.default_deblur_contrast_value));
                contrastValue = ((float)acnt) / 100.0f;

                hdr = prefs.getBoolean("deblur_hdr", context.getResources().getBoolean(R.bool.deblur_hdr_value));

                hdrBR = prefs.getString(context.getResources().getString(R.string.pref_deblur_hdrbr_key), context.getResources().getString(R.string.default_deblur_hdrbr_value));

                sharp = prefs.getBoolean("deblur_sharp", context.getResources().getBoolean(R.bool.deblur_sharp_value));

                sharpV = prefs.getString(context.getResources().getString(R.string.pref_deblur_sharpv_key), context.getResources().getString(R.string.default_deblur_sharpv_value));

                deblur = prefs.getBoolean(context.getString(R.string.pref_deblur_deblur_key) , context.getResources().getBoolean(R.bool.deblur_deblur_value));
                deblurValue = prefs.getInt(context.getString(R.string.pref_deblur_deblur_value_key),context.getResources().getInteger(R.integer.default_deblur_deblur_value));
                // Truncating division as in every case: a stored 9 gives 0.
                deblurValue /= 10;

                // This is the last case, so the break does not change flow here. It keeps this
                // case from falling into any case appended below it.
                break;
        }
    }
}
