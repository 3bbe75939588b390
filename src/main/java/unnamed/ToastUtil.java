package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/** Short messages for the user: a short Toast, or a dialog with an OK button. Callers call show(). */
public class ToastUtil {
	public static Toast makeToast(Context context, String text) {
		// The toast is only built here; the caller shows it.
		return Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}

	public static Toast makeText(Context context, String text) {
		return makeToast(context, text);
	}

	/** The context must be an Activity. */
	public static AlertDialog createDialog(Context context, String message) {
		// A null listener makes OK simply dismiss the dialog. The dialog is returned unshown.
		return new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
