/*
 * Mutable record for one logged location: coordinates, time, address, activity, event, accuracy,
 * distance, speed, type and a serial number, read through getters by the list and map screens.
 * Fields are set one at a time through setters with no checks; only setDate derives anything,
 * keeping both the text and a parsed Date.
 */
package mobi.calrono.app.tracking.trackingpointslog;


import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TrackingPoint implements Comparable<Date> {
    private String accuracy;
    private String activity;
    private String address;
    /**
     * Date text as passed to setDate, with commas removed.
     */
    private String dateString;
    /**
     * Null until setDate parses a value; keeps its old value when a later setDate cannot parse.
     */
    private Date dateTime;
    private double distance;
    private String event;
    private int type;
    private double latitude;
    private double longitude;
    private int serial;
    private double speed;
    /**
     * Starts true, so a point is not hidden unless setVisible(false) is called.
     */
    private boolean visible=true;

    public void setAccuracy(String accuracy){this.accuracy=accuracy;}

    public void setActivity(String activity){this.activity=activity;}

    public void setAddress(String address){this.address=address;}

    /**
     * date must be non-null. Commas are stripped first, so text shaped like yyyy-MM-dd, HH:mm:ss
     * matches the space pattern; if that fails the form with a literal T is tried. The stripped
     * text is stored even when neither pattern parses.
     */
    public void setDate(String date){
        date=date.replaceAll(",","");
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try{
            dateTime=dateFormat.parse(date);
        }catch (ParseException ex){
            dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            try{dateTime=dateFormat.parse(date);}catch(Exception e){e.printStackTrace();}
        };

        dateString=date;
    }

    public void setDistance(double distance){this.distance=distance;}

    public void setEvent(String event){this.event=event;}

    public void setType(int type){this.type=type;}

    public void setLatitude(double latitude){this.latitude=latitude;}

    public void setLongitude(double longitude){this.longitude=longitude;}

    public void setRemarks(String remarks){}

    public void setVisible(boolean visible){this.visible=visible;}

    public void setSerial(int serial){this.serial=serial;}

    public void parseTimestamp(String timeString){
        if(timeString==null || "".equals(timeString))
            return;
        try{
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
            TimeZone tz= TimeZone.getTimeZone("IST");
            sdf.setTimeZone(tz);
            sdf.parse(timeString+"05:30");
        }catch(ParseException pex){pex.printStackTrace();}
    }

    public void setSpeed(double speed){this.speed=speed;}

    public String getAccuracy(){return accuracy;}

    public String getActivity(){return activity;}

    public String getAddress(){return address;}

    public String getDateString(){return dateString;}

    public Date getDateTime(){return dateTime;}

    public double getDistance(){return distance;}

    public String getEvent(){return event;}

    public int getType(){return type;}

    public double getLatitude(){return latitude;}

    public double getLongitude(){return longitude;}

    /**
     * The serial is stored as an int and returned as decimal text, so 7 becomes "7".
     */
    public String getSerial(){return String.valueOf(serial);}

    public double getSpeed(){return speed;}

    public boolean isHidden(){return !visible;}

    @Override
    public int compareTo(Date o) {
        return 0;
    }
}
