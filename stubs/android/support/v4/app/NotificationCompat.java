// Stands in for the Android support library (android.support.v4.app.NotificationCompat).
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

/**
 * Notification helpers.
 */
public class NotificationCompat {

    /**
     * Builds a notification over the platform Notification.Builder.
     */
    public static class Builder {

        private final Notification.Builder builder;

        /**
         * @param context   the context of the notification
         * @param channelId the channel it is posted to
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Set the first line of text. */
        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Set the second line of text. */
        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Set the category, such as "service". */
        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Set the status bar icon. */
        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Set the text read out when the notification first shows. */
        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        /** Alert only the first time the notification is posted, not on updates. */
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        /** Keep the notification from being swiped away. */
        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Show or hide the time stamp. */
        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        /** Show a progress bar of progress out of max. */
        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /** Make the notification. */
        public Notification build() {
            return builder.build();
        }
    }
}
