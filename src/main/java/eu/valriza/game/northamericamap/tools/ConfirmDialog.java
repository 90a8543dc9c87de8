/*
 * Confirmation dialog fragment whose title, message, button labels and two identifiers travel in
 * its arguments bundle, so they are rebuilt when the fragment is recreated. newInstance packs
 * them, and onCreateDialog reads them back and wires each button to a callback on MainActivity
 * carrying the dialog id. onCancel reports a dismissal the same way as the negative button.
 */
package eu.valriza.game.northamericamap.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import eu.valriza.game.northamericamap.MainActivity;

public class ConfirmDialog extends DialogFragment {

	public ConfirmDialog() {
	}

	/**
	 * An empty string for the neutral or negative label leaves that button out; recordId is handed
	 * back unchanged on a positive click.
	 */
	public static ConfirmDialog newInstance(final int id, final String title, final String message, final String positiveLabel,
											final String negativeLabel, final String neutralLabel, final long recordId) {
		ConfirmDialog dialog = new ConfirmDialog();
		Bundle args = new Bundle();
		args.putInt("id", id);
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive_title", positiveLabel);
		args.putString("negative_title", negativeLabel);
		args.putString("neutral_title", neutralLabel);
		args.putLong("db_id", recordId);
		dialog.setArguments(args);

		return dialog;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The host activity must be a MainActivity, because every click handler and onCancel cast
		// getActivity() to it.
		final int id = getArguments().getInt("id");
		String title = getArguments().getString("title");
		String message = getArguments().getString("message");
		String positiveButtonTitle = getArguments().getString("positive_title");
		String negativeButtonTitle = getArguments().getString("negative_title");
		String neutralButtonTitle = getArguments().getString("neutral_title");
		final long dbId = getArguments().getLong("db_id");

		// Create the builder of the alert dialog
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// and construct the alert dialog
		alertDialog.setIcon(AppUtils.dialogIcon());
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// The positive button is always added, and it is the only one that passes the record id
		// along with the dialog id.
		alertDialog.setPositiveButton(positiveButtonTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// positive choice causes additional processing
						((MainActivity) getActivity()).onDialogAction(id, dbId);
					}
				});
		// The neutral and negative buttons appear only when their label is non-empty; a neutral
		// click goes to onPrivacyInfoRequested.
		if (!neutralButtonTitle.equals("")) {
			alertDialog.setNeutralButton(neutralButtonTitle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MainActivity) getActivity()).onPrivacyInfoRequested(id);
						}
					});
		}
		if (!negativeButtonTitle.equals("")) {
			alertDialog.setNegativeButton(negativeButtonTitle,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((MainActivity) getActivity()).onDialogCancelled(id);
						}
					});
		}

		// Create the AlertDialog object and return it
		return alertDialog.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or a touch outside counts as the negative button, so MainActivity clears its dialog field.
		((MainActivity) getActivity()).onDialogCancelled(getArguments().getInt("id"));
	}

}
