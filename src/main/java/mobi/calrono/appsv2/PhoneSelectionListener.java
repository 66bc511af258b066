/*
 * Receives the phone number a user picked; ContactsAdapter dials it.
 */
package mobi.calrono.appsv2;

public interface PhoneSelectionListener {
    void onPhoneSelected(String number);
}
