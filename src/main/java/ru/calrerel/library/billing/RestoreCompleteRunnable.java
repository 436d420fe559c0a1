/*
 * Finishes restorePurchases on the handler's thread. It notifies PayManager's listeners with null
 * and shows a restored-message dialog whose OK button closes it. Then it dismisses the waiting
 * dialog.
 */
package ru.calrerel.library.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import ru.calrerel.allinone.preaching.R;

class RestoreCompleteRunnable implements Runnable {

    private final PayManager payManager;
    private final ProgressDialog progressDialog;

    RestoreCompleteRunnable(PayManager payManager, ProgressDialog progress) {
        this.payManager = payManager;
        this.progressDialog = progress;
    }

    @Override
    public void run() {
        payManager.notifyListeners(null);
        // Reads payManager.activity when run; restorePurchases checked that it was non-null before
        // starting.
        AlertDialog.Builder ad = new AlertDialog.Builder(payManager.activity);
        ad.setMessage(R.string.pay_restored_message);
        ad.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        ad.show();
        progressDialog.dismiss();
    }
}
