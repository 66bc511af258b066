/*
 * Maps a tax type to its calculator or handler. Only "gst" is known, other types give null, and a
 * null type throws inside the switch.
 */
package mobi.calrono.app.tax;

public class TaxFactory {
    public static TaxCalculator calculatorFor(String type) {

        switch (type) {
            case "gst":
                return GstTaxCalculator.getInstance();
        }
        return null;
    }

    public static TaxHandler handlerFor(String type) {

        switch (type) {
            case "gst":
                return new GstTaxHandler();
        }
        return null;
    }
}
