/*
 * Email inbox card carrying a list of MydayEmail results.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.email.models.MydayEmail;

public class MyDayEmailModel extends MyDayBaseModel {
    public List<MydayEmail> results;
}
