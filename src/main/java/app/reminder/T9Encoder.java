/*
 * Turns a phone number into a list of keypad letter groups, one per digit, using a
 * digit-to-letters table chosen by the country code that detectCountry returns. The constructor
 * detects the country and fills the table, so encodeDigits works only after an instance exists.
 * Both fields are static, so each new instance replaces the country and the table that every
 * instance uses.
 */
package app.reminder;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class T9Encoder extends CountryDetector {
    private static String currentCountry;
    private static String[] keypadLetters;

    public T9Encoder(Context context) {
        super(context);
        currentCountry = detectCountry();
        loadKeypadLetters();
    }

    /**
     * Each table holds ten entries indexed by digit, each beginning with that digit and followed
     * by the letters on its key; country tables add more letters, written as Unicode escapes. A
     * null or empty country gets the plain Latin table.
     */
    private void loadKeypadLetters() {

        if (currentCountry == null || currentCountry.isEmpty()) {
            keypadLetters = new String[]{
                    "0 ", "1", "2ABC ", "3DEF ", "4GHI ",
                    "5JKL ", "6MNO ", "7PQRS ", "8TUV ", "9WXYZ "
            };
            return;
        }
        // Several codes share one table through case fall-through, and any code not listed gets
        // the default table.
        switch (currentCountry) {
            case "UA":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u0410B\u0411C\u0412\u0413\u0490 ", "3D\u0414E\u0415\u0404F\u0416\u0417 ",
                        "4G\u0418H\u0419I\u0456\u0407\u041a\u041b ", "5J\u041cK\u041dL\u041e\u041f ",
                        "6M\u0420N\u0421O\u0422\u0423 ", "7P\u0424Q\u0425R\u0426S\u0427 ",
                        "8T\u0428U\u0429V\u042a\u042b ", "9W\u042cX\u042dY\u042eZ\u042f "
                };
                break;

            case "BS":
            case "CS":
            case "HR":
            case "RS":
            case "SL":
            case "SR":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2ABC\u0106\u010c ", "3D\u0110\u0111EF ", "4GHI ",
                        "5JKL ", "6MNO ", "7PQRS\u0160 ", "8TUV ", "9WXYZ\u017d "
                };
                break;

            case "BY":
            case "KG":
            case "KK":
            case "KZ":
            case "RU":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u0410B\u0411C\u0412\u0413 ",
                        "3D\u0414E\u0415F\u0416\u0417 ", "4G\u0418H\u0419I\u041a\u041b ",
                        "5J\u041cK\u041dL\u041e\u041f ", "6M\u0420N\u0421O\u0422\u0423 ",
                        "7P\u0424Q\u0425R\u0426S\u0427 ", "8T\u0428U\u0429V\u042a\u042b ",
                        "9W\u042cX\u042dY\u042eZ\u042f "
                };
                break;
            case "DE":
            case "AT":
            case "LI":
            case "LU":
            case "CH":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u00c4BC ", "3DEF ", "4GHI ",
                        "5JKL ", "6MNO\u00d6 ", "7PQ\u00dfRS ", "8TU\u00dcV ",
                        "9WXYZ "
                };
                break;
            case "CZ":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2ABC ", "3DEF ", "4GHI ",
                        "5JKL ", "6MNO\u00f6 ", "7PQR\u0158S\u0160 ", "8TU\u00da\u016eV ",
                        "9WXYZ "
                };
                break;
            case "GR":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u0391B\u0392C\u0393 ", "3D\u0394E\u0395\u0396F ",
                        "4GH\u0397\u0398I\u0399 ", "5JK\u039a\u039bL\u039c ", "6MN\u039d\u039eO\u039f ",
                        "7P\u03a0\u03a1\u03a3\u03c2QRS ", "8T\u03a4\u03a5\u03a6UV ", "9WX\u03a7\u03a8\u03a9YZ "
                };
                break;
            case "HU":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u00c1BC ", "3DE\u00c9F ", "4GHI\u00cd ",
                        "5JKL ", "6MNO\u00d3\u00d6\u0150 ", "7PQRS ", "8TU\u00da\u00dc\u0170V ",
                        "9WXYZ "
                };
                break;
            case "BR":
            case "PT":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u00c0\u00c1\u00c2\u00c3BC\u00c7 ",
                        "3DE\u00c9\u00caF ", "4GHI\u00cd ", "5JKL ",
                        "6MNO\u00d3\u00d4\u00d5 ", "7PQRS ", "8TU\u00da\u00dcV ",
                        "9WXYZ "
                };
                break;
            case "PL":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u0104BC ", "3DE\u0118F ", "4GHI ",
                        "5JKL\u0141\u0142 ", "6MN\u0143O\u00d3 ", "7PQRS\u015a ",
                        "8TUV ", "9WXYZ\u017b\u0179 "
                };
                break;
            case "TR":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2ABC\u00c7 ", "3DEF ",
                        "4G\u011eHI\u0131\u0130 ", "5JKL ", "6MNO\u00d6 ",
                        "7PQRS\u015e ", "8TU\u00dcV ", "9WXYZ "
                };
                break;
            case "SE":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u00c5\u00c4BC ", "3DEF ",
                        "4GHI ", "5JKL ", "6MNO\u00d6 ", "7PQRS ",
                        "8TUV ", "9WXYZ "
                };
                break;

            case "SV":
                keypadLetters = new String[]{
                        "0 ", "1 ", "2A\u00c1\u00c4\u010c\u00c2\u00c3\u00c0\u0104\u00c5BC\u00c7\u0106 ", "3D\u010e\u011a\u00c9\u00cb\u00ca\u0118EF ",
                        "4GHI\u00ed\u00ef\u00cd\u00cf ", "5J\u013a\u013e\u0142KL\u0139\u013d\u0141 ", "6MN\u0147\u0143O\u00d3\u00d6\u0151\u0150\u00d4 ",
                        "7P\u00dfQR\u0154\u0158S\u0160\u015a ", "8T\u0164U\u00da\u00dc\u016e\u0171\u0170V ", "9WXY\u00dd\u0178Z\u017d\u0179\u017b "
                };
                break;

            default:
                keypadLetters = new String[]{
                        "0 ", "1 ", "2ABC ", "3DEF ", "4GHI ",
                        "5JKL ", "6MNO ", "7PQRS ", "8TUV ", "9WXYZ "
                };
                break;
        }
    }

    // Replaces each digit with its keypad letters; a leading "+" is kept, other characters go to the end
    public List<String> encodeDigits(String number) {
        // Recurses on the rest of the string first, so the list is built from the end: digits and
        // "+" are inserted at index 0 and keep their order, while other characters are appended
        // and end up after them in reverse order. With the default table, "a1b" gives ["1 ", "b",
        // "a"].
        List<String> t9Numbers;
        // An empty string ends the recursion with a new mutable list; number must not be null.
        if (number.length() >= 1) {
            final String tmpNumber = number.substring(1);
            t9Numbers = encodeDigits(tmpNumber);
            String firstDig = String.valueOf(number.charAt(0));
            // A "+" is put at the front here, and the early return below skips the append branch
            // so it is not added twice; "+12" gives ["+", "1 ", "2ABC "].
            if (firstDig.matches("[+]")) {
                t9Numbers.add(0, "+");
            }
            if (firstDig.matches("[0-9]")) {
                // The character is one ASCII digit, so it parses to 0..9, always within the
                // table's ten entries.
                int digit = Integer.parseInt(firstDig);
                t9Numbers.add(0, keypadLetters[digit]);
            } else {
                if (firstDig.matches("[+]")) {
                    return t9Numbers;
                }
                t9Numbers.add(firstDig);
            }
            return t9Numbers;
        } else {
            return new ArrayList<>();
        }


    }
}
