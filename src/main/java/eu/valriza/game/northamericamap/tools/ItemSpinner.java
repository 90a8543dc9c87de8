/*
 * Wraps a Spinner with a fixed-size array of code and label pairs. Callers fill the slots with
 * setItem, then selectById builds the adapter and selects the entry whose code matches the given
 * number. The getters read back the code or label of the current selection, or "" when nothing is
 * selected.
 */
package eu.valriza.game.northamericamap.tools;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import eu.valriza.game.northamericamap.R;

public class ItemSpinner {

	/**
	 * toString returns the label, which is the text ArrayAdapter shows for each entry.
	 */
	public static class SpinnerItem {
		final String code;
		final String label;

		SpinnerItem(String sCode, String sLabel) {
			code = sCode;
			label = sLabel;
		}

		public String getLabel() {
			return label;
		}

		public String getCode() {
			return code;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	// instance variables
	private SpinnerItem[] items;
	private Context context;
	private Spinner spinner;

	public ItemSpinner(final Context activityContext, final Spinner referenceSpinner,
						   final int size) {
		items = null;
		context = activityContext;
		spinner = referenceSpinner;
		items = new SpinnerItem[size];
	}

	/**
	 * The index must be below the size given to the constructor. Calling again with the same index
	 * replaces that item.
	 */
	public void setItem(final int index, final String code, final String label) {
		SpinnerItem newItem = new SpinnerItem(code, label);
		items[index] = newItem;
	}

	public String getSelectedLabel() {
		String result = "";
		SpinnerItem item = (SpinnerItem)spinner.getSelectedItem();
		if (item != null) {
			result = item.getLabel();
		}
		return result;
	}

	public String getSelectedCode() {
		String result = "";
		SpinnerItem item = (SpinnerItem)spinner.getSelectedItem();
		if (item != null) {
			result = item.getCode();
		}
		return result;
	}

	public SpinnerItem[] getItems() {
		return items;
	}

	/**
	 * Every slot must be filled first, because each item's code is read here. For example, with
	 * codes that parse to 3, 7 and 9, rid 7 selects index 1, and a rid with no match selects index
	 * 0. A new adapter is set on every call.
	 */
	public void selectById(final long rid) {
		int selectedIndex = 0;
		for (int i = 0; i < items.length; i++) {
			if (rid == AppUtils.parseLong(items[i].code)) {
				// and set selected index and stop search
				selectedIndex = i;
				break;
			}
		}
		ArrayAdapter<SpinnerItem> adapter =
				new ArrayAdapter<SpinnerItem>(context, R.layout.item_spinner, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(selectedIndex);
	}

}
