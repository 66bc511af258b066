/*
 * Quote card carrying a list of QuoteModel.Quote results.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.myday.data.pojo.QuoteModel;

public class MyDayQuoteModel extends MyDayBaseModel {
    public List<QuoteModel.Quote> results;
}
