/*
 * Turns a duration in milliseconds into an H:MM:SS string with at least two hour digits.
 */
package mobi.calrono.app.helpers;

public class DurationFormatter {

    public String formatDuration(long durationInMilliseconds) {
        int hours = (int) (durationInMilliseconds / (1000 * 60 * 60));
        int minutes = (int) (durationInMilliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((durationInMilliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        String hours_label = "00:";
        // Example: 3,725,000 ms is 1 h, 2 min and 5 s. One hour becomes "01:", giving "01:02:05".
        // From 10 hours up the number is used as it is, for example "12:00:00".
        if (hours > 0) {
            hours_label = "0" + hours + ":";
        }
        if (hours >= 10) {
            hours_label = hours + ":";
        }
        String time = hours_label + (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
        return time;
    }

}
