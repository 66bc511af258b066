package mobi.calrono.app.helpers;

public class DurationFormatter {

    public String formatDuration(long durationInMilliseconds) {
        // For example, 3,725,000 ms splits into 1 hour, 2 minutes and 5 seconds. Seconds below 10
        // get a leading zero.
        int hours = (int) (durationInMilliseconds / (1000 * 60 * 60));
        int minutes = (int) (durationInMilliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((durationInMilliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        String hours_label = "";
        if (hours > 0) {
            hours_label = hours + "00:";
        }
        if (hours > 10) {
            hours_label = hours + "0:";
        }
        String time = "0" + hours_label + hours + ":0" + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
        return time;
    }

}
