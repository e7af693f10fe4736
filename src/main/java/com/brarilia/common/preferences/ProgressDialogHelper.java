/*
 * Shows and hides one progress dialog per helper and holds its context only weakly, so once the
 * context is collected showProgress does nothing.
 */
package com.brarilia.common.preferences;

import android.app.ProgressDialog;
import android.content.Context;

import java.lang.ref.WeakReference;

public class ProgressDialogHelper {
	private WeakReference<Context> contextRef;

	private ProgressDialog progressDialog;

	public ProgressDialogHelper(Context context) {
        contextRef = new WeakReference<Context>(context);
	}

    public void showProgress(String waitMessage) {
        hideProgress();
        Context context = contextRef.get();
		if (context != null) {
            // The title is empty, progress is indeterminate and the dialog is not cancelable, so
            // only hideProgress closes it.
            progressDialog = ProgressDialog.show(context, "", waitMessage, true, false);
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
