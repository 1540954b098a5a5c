/*
 * Array adapter for string spinners that draws the closed spinner's text in white with a font
 * loaded from assets, and the drop-down rows in black with the default typeface. Both methods cast
 * the superclass's row view to TextView, so the layout resource must produce one.
 */
package com.calladex.inspire;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public class spinnerAdapter extends ArrayAdapter<String> {
    /**
     * Field initializers run after the super constructor returns, so getContext() is already set;
     * the font is loaded once per adapter.
     */
    Typeface font = Typeface.createFromAsset(this.getContext().getAssets(), "DS-DIGI.TTF");

    spinnerAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<String> objects) {
        super(context, resource, objects);

    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView v =  (TextView) super.getView(position, convertView, parent);
        v.setTypeface(font);
        v.setTextColor(Color.WHITE);
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Only the text color is changed here; the custom font is applied just to the closed view.
        TextView v =  (TextView) super.getDropDownView(position, convertView,parent);
        v.setTextColor(Color.BLACK);
        return v;
    }
}
