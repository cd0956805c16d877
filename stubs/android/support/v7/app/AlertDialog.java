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
     * The parameters of a dialog being built.
     */
    public static class Params {
        /** The context of the dialog. */
        public Context context;
        /** The text of the negative button. */
        public CharSequence negativeButtonText;
        /** The listener of the negative button. */
        public DialogInterface.OnClickListener negativeButtonListener;
        /** The title. */
        public CharSequence title;
        /** The message. */
        public CharSequence message;
        /** The content view. */
        public View view;
        /** The text of the positive button. */
        public CharSequence positiveButtonText;
        /** The listener of the positive button; the button shows when set. */
        public DialogInterface.OnClickListener positiveButtonListener;
        /** Called when the dialog is cancelled. */
        public DialogInterface.OnCancelListener cancelListener;
    }

    /**
     * Builds an alert dialog.
     */
    public static class Builder {

        /** The dialog's parameters. */
        public final Params params = new Params();

        /**
         * @param context the context of the dialog
         */
        public Builder(Context context) {
            params.context = context;
        }

        /**
         * Set the title.
         *
         * @param titleId the string resource of the title
         * @return this builder
         */
        public Builder setTitle(int titleId) {
            params.title = params.context.getText(titleId);
            return this;
        }

        /**
         * Set the content view.
         *
         * @param view the view
         * @return this builder
         */
        public Builder setView(View view) {
            params.view = view;
            return this;
        }

        /**
         * Add the positive button.
         *
         * @param textId   the string resource of its text
         * @param listener called when it is pressed
         * @return this builder
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            params.positiveButtonText = params.context.getText(textId);
            params.positiveButtonListener = listener;
            return this;
        }

        /**
         * Set the message.
         *
         * @param message the message
         * @return this builder
         */
        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        /**
         * Set what runs when the dialog is cancelled.
         *
         * @param listener the cancel listener
         * @return this builder
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            params.cancelListener = listener;
            return this;
        }

        /**
         * Create the dialog from the parameters; it is not shown yet.
         *
         * @return the dialog
         */
        public android.app.AlertDialog create() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(params.context);
            if (params.title != null) {
                builder.setTitle(params.title);
            }
            if (params.message != null) {
                builder.setMessage(params.message);
            }
            if (params.view != null) {
                builder.setView(params.view);
            }
            if (params.positiveButtonListener != null) {
                builder.setPositiveButton(params.positiveButtonText, params.positiveButtonListener);
            }
            if (params.negativeButtonText != null || params.negativeButtonListener != null) {
                builder.setNegativeButton(params.negativeButtonText, params.negativeButtonListener);
            }
            if (params.cancelListener != null) {
                builder.setOnCancelListener(params.cancelListener);
            }
            return builder.create();
        }
    }
}
