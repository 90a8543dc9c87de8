package eu.valriza.game.northamericamap.dialogs;

/**
 * Callbacks for a ColorPickerDialog. onColorPicked receives the action given to setListener and the colour tapped.
 */
public interface ColorPickerListener
{
    void onColorPicked(ColorPickerDialog picker, int action, int color);

    void onError(ColorPickerDialog picker);
}
