/*
 * Maps a stored level word to its entry in a localized string array.
 */
package it.synotix.fenophoto;

import android.content.Context;

/**
 *
 * translation services manager
 *
 * converts all "value" strings to the localized label
 *
 */

public class TransMan {

    public TransMan(){}

    public String ValueToLabel(String value, int labelStringArray, Context context){

        int valueIndex;

        // "low", "medium" and "high" give indexes 0, 1 and 2, and any other word falls back to 0;
        // value must be non-null, and the array needs three entries for "high".
        if(value.equals("low"))
            valueIndex=0;
        else if (value.equals("medium"))
            valueIndex=1;
        else if (value.equals("high"))
            valueIndex=2;
        else
            valueIndex=0;

        return context.getResources().getStringArray(labelStringArray)[valueIndex];

    }

}
