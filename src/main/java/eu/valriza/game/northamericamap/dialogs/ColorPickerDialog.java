/*
 * Builds its view in code: newInstance keeps the starting colour in the fragment arguments, and
 * onCreateDialog lays out that colour followed by the palette in rows of five square swatches.
 * Each swatch's click handler reports its colour with the stored action, so setListener must have
 * been called for a pick to reach anyone; without a listener a tap only closes the dialog.
 */
package eu.valriza.game.northamericamap.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Colour picker: the current colour followed by a palette of swatches. A tap reports the colour to the listener as
 * onColorPicked(this, action, colour), with the action given to setListener, and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment {
    /**
     * Nineteen opaque ARGB colours; with the current colour first they make 20 swatches, four full
     * rows of five.
     */
    private static final int[] PALETTE = {
            0xffffffff, 0xffc0c0c0, 0xff808080, 0xff000000, 0xffff0000,
            0xff800000, 0xffffa500, 0xffffff00, 0xff808000, 0xff00ff00,
            0xff008000, 0xff00ffff, 0xff008080, 0xff1e90ff, 0xff0000ff,
            0xff000080, 0xffff00ff, 0xff800080, 0xffffc0cb };
    /**
     * Unlike the colour, the listener and action are not stored in the arguments bundle.
     */
    private ColorPickerListener listener;
    private int action;

    public static ColorPickerDialog newInstance(int color) {
        ColorPickerDialog picker = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("color", color);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(ColorPickerListener listener, int action) {
        this.listener = listener;
        this.action = action;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        // 48 dp converted to pixels, e.g. density 2.0 gives 96 px per side.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        // Starting at -1 puts the current colour first; i + 1 is the swatch position, so rows
        // start at positions 0, 5, 10 and 15 and row exists before the first addView.
        for (int i = -1; i < PALETTE.length; i++) {
            if ((i + 1) % 5 == 0) {
                row = new LinearLayout(getActivity());
                grid.addView(row);
            }
            // Final so each click handler keeps the colour of its own iteration.
            final int color = i < 0 ? getArguments().getInt("color") : PALETTE[i];
            View swatch = new View(getActivity());
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // These margins are raw pixels, not scaled by density like the size.
            lp.setMargins(4, 4, 4, 4);
            row.addView(swatch, lp);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onColorPicked(ColorPickerDialog.this, action, color);
                    dismiss();
                }
            });
        }
        // Cancel closes the dialog without calling the listener.
        return new AlertDialog.Builder(getActivity()).setView(grid)
                .setNegativeButton("Cancel", null).create();
    }
}
