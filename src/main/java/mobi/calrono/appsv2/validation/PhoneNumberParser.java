/*
 * Turns free-form phone text into a string of digits with an optional leading plus. Letters are
 * first mapped through a static table to their digits on a standard telephone keypad, so vanity
 * numbers normalize to the same digits as their numeric form.
 */
package mobi.calrono.appsv2.validation;

import android.text.TextUtils;
import android.util.SparseIntArray;

public class PhoneNumberParser {

    /**
     * Keys and values are char codes, and both cases of each letter map to the same digit
     * character.
     */
    private final static SparseIntArray letterToDigit = new SparseIntArray();

    static {
        letterToDigit.put('a', '2');
        letterToDigit.put('b', '2');
        letterToDigit.put('c', '2');
        letterToDigit.put('A', '2');
        letterToDigit.put('B', '2');
        letterToDigit.put('C', '2');
        letterToDigit.put('d', '3');
        letterToDigit.put('e', '3');
        letterToDigit.put('f', '3');
        letterToDigit.put('D', '3');
        letterToDigit.put('E', '3');
        letterToDigit.put('F', '3');
        letterToDigit.put('g', '4');
        letterToDigit.put('h', '4');
        letterToDigit.put('i', '4');
        letterToDigit.put('G', '4');
        letterToDigit.put('H', '4');
        letterToDigit.put('I', '4');
        letterToDigit.put('j', '5');
        letterToDigit.put('k', '5');
        letterToDigit.put('l', '5');
        letterToDigit.put('J', '5');
        letterToDigit.put('K', '5');
        letterToDigit.put('L', '5');
        letterToDigit.put('m', '6');
        letterToDigit.put('n', '6');
        letterToDigit.put('o', '6');
        letterToDigit.put('M', '6');
        letterToDigit.put('N', '6');
        letterToDigit.put('O', '6');
        letterToDigit.put('p', '7');
        letterToDigit.put('q', '7');
        letterToDigit.put('r', '7');
        letterToDigit.put('s', '7');
        letterToDigit.put('P', '7');
        letterToDigit.put('Q', '7');
        letterToDigit.put('R', '7');
        letterToDigit.put('S', '7');
        letterToDigit.put('t', '8');
        letterToDigit.put('u', '8');
        letterToDigit.put('v', '8');
        letterToDigit.put('T', '8');
        letterToDigit.put('U', '8');
        letterToDigit.put('V', '8');
        letterToDigit.put('w', '9');
        letterToDigit.put('x', '9');
        letterToDigit.put('y', '9');
        letterToDigit.put('z', '9');
        letterToDigit.put('W', '9');
        letterToDigit.put('X', '9');
        letterToDigit.put('Y', '9');
        letterToDigit.put('Z', '9');
    }

    /**
     * Characters without an entry, such as digits and punctuation, are kept as they are. Null and
     * empty input come back unchanged.
     */
    private static String lettersToDigits(String phoneNumber) {
        if (phoneNumber == null) {
            return phoneNumber;
        }
        final int len = phoneNumber.length();
        if (len == 0) {
            return phoneNumber;
        }
        final char textAsChars[] = phoneNumber.toCharArray();
        for (int idx = 0; idx < len; idx++) {
            final char curChar = textAsChars[idx];
            textAsChars[idx] = (char) letterToDigit.get(curChar, curChar);
        }
        return new String(textAsChars);
    }

    /**
     * Decimal digits are kept, a plus is kept only when nothing has been kept yet, and other
     * symbols are dropped. The first ASCII letter restarts the whole pass on the letter-converted
     * text. That text has no letters left, so the restart happens only once. Example: "+1 (800)
     * FLOWERS" restarts as "+1 (800) 3569377" and returns "+18003569377".
     */
    public static String normalizePhone(String str) {
        if (TextUtils.isEmpty(str)) return "";
        StringBuilder sb = new StringBuilder();
        final int len = str.length();
        for (int idx = 0; idx < len; idx++) {
            char curChar = str.charAt(idx);
            // Character.digit also accepts non-ASCII decimal digits, and appending the int writes
            // them as ASCII.
            int digit = Character.digit(curChar, 10);
            if (digit != -1) {
                sb.append(digit);
            } else if (sb.length() == 0 && curChar == '+') {
                sb.append(curChar);
            } else if (curChar >= 'a' && curChar <= 'z' || curChar >= 'A' && curChar <= 'Z') {
                return normalizePhone(lettersToDigits(str));
            }
        }
        return sb.toString();
    }
}
