// Stands in for the Android support library (android.support.v7.app.AlertDialog).
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Holds the builder of alert dialogs; the dialogs are platform alert dialogs.
 */
public class AlertDialog {

    private AlertDialog() {
    }

    /**
     * The parameters of a dialog being built. The one-letter names are the ones the app uses.
     */
    public static class Params {
        /** The context of the dialog. */
        public Context a;
        /** The text of the negative button. */
        public CharSequence l;
        /** The listener of the negative button. */
        public DialogInterface.OnClickListener n;
        /** The title. */
        public CharSequence title;
        /** The message. */
        public CharSequence message;
        /** The content view. */
        public View view;
        /** The listener of the positive (OK) button; the button shows when set. */
        public DialogInterface.OnClickListener positiveListener;
        /** Called when the dialog is cancelled. */
        public DialogInterface.OnCancelListener cancelListener;
    }

    /**
     * Builds an alert dialog. The one-letter names are the ones the app calls.
     */
    public static class Builder {

        /** The dialog's parameters. */
        public final Params a = new Params();

        /**
         * @param context the context of the dialog
         */
        public Builder(Context context) {
            a.a = context;
        }

        /**
         * Set the title.
         *
         * @param titleId the string resource of the title
         * @return this builder
         */
        public Builder a(int titleId) {
            a.title = a.a.getText(titleId);
            return this;
        }

        /**
         * Set the content view.
         *
         * @param view the view
         * @return this builder
         */
        public Builder a(View view) {
            a.view = view;
            return this;
        }

        /**
         * Add the positive (OK) button.
         *
         * @param listener called when it is pressed
         * @return this builder
         */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /**
         * Set the message.
         *
         * @param message the message
         * @return this builder
         */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        /**
         * Set what runs when the dialog is cancelled.
         *
         * @param listener the cancel listener
         * @return this builder
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /**
         * Create the dialog from the parameters; it is not shown yet.
         *
         * @return the dialog
         */
        public android.app.AlertDialog a() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a);
            if (a.title != null) {
                builder.setTitle(a.title);
            }
            if (a.message != null) {
                builder.setMessage(a.message);
            }
            if (a.view != null) {
                builder.setView(a.view);
            }
            if (a.positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, a.positiveListener);
            }
            if (a.l != null || a.n != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            if (a.cancelListener != null) {
                builder.setOnCancelListener(a.cancelListener);
            }
            return builder.create();
        }
    }
}
