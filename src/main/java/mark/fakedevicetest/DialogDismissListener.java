/*
 * Dismiss callback that closes whatever dialog the hosting MainActivity currently holds in its
 * dialog field.
 */
package mark.fakedevicetest;

class DialogDismissListener implements MessageDialogFragment.CancelListener {
    final MainActivity host;

    DialogDismissListener(MainActivity mainActivity) {
        this.host = mainActivity;
    }

    @Override
    public void onCancel() {
        this.host.dialog.dismiss();
    }
}
