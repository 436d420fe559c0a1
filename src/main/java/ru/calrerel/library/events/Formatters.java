/*
 * Static helpers for a Russian locale, an active-network check, clock-style durations and price
 * strings. The price methods read a long from price.c.a and a code from price.c.b; for "RUB" they
 * split the long by 1,000,000 and print the parts with the rouble sign, and otherwise they keep
 * price.b or, for differences, prefix the code.
 */
package ru.calrerel.library.events;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

import l.b.a.a.t0;

public class Formatters {

    public static Locale getRussianLocale() {
        return new Locale("ru");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network gives null and so false; a network that is still connecting already
        // counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static String formatMinutesSeconds(int seconds) {
        int secs = seconds % 60;
        int mins = seconds / 60;
        // Minutes are not wrapped into hours: 3725 seconds gives 62 and 5, printed as "62:05".
        return String.format("%1$02d:%2$02d", mins, secs);
    }

    public static String formatHoursMinutesSeconds(int seconds) {
        int secs = seconds % 60;
        int mins = (seconds / 60) % 60;
        int hours = (seconds / 60) / 60;
        // 3725 seconds gives 5 seconds, 62 % 60 = 2 minutes and 62 / 60 = 1 hour, printed as
        // "01:02:05".
        return String.format("%1$02d:%2$02d:%3$02d", hours, mins, secs);
    }

    public static String formatPrice(t0 price) {
        if (price == null) return "?";

        String formattedPrice = price.b;
        if (price.c.b.equals("RUB")) {
            long mlIntPrice = price.c.a;
            long intPart = mlIntPrice / 1000000;
            // The remainder is printed as six digits, so 1.5 roubles (1500000) shows as "1.500000"
            // and 1.05 roubles as "1.050000".
            long fractPart = mlIntPrice % 1000000;
            if (fractPart == 0)
                formattedPrice = String.format(getRussianLocale(), "%d \u20BD", intPart);
            else
                formattedPrice = String.format(getRussianLocale(), "%1$d.%2$06d \u20BD", intPart, fractPart);
        }
        return formattedPrice;
    }

    public static String formatPriceWithSuffix(t0 price, String suffix) {
        // The suffix takes the place of the rouble sign, the default locale is used instead of the
        // Russian one, and a null price is not handled as it is in formatPrice.
        String formattedPrice = price.b;
        if (price.c.b.equals("RUB")) {
            long mlIntPrice = price.c.a;
            long intPart = mlIntPrice / 1000000;
            long fractPart = mlIntPrice % 1000000;
            if (fractPart == 0)
                formattedPrice = String.format("%d " + suffix, intPart);
            else
                formattedPrice = String.format("%1$d.%2$06d " + suffix, intPart, fractPart);
        }
        return formattedPrice;
    }

    public static String formatPriceDifference(t0 productA, int count, t0 productB) {
        long mlIntPriceA = productA.c.a;
        long mlIntPriceB = productB.c.a;
        // For example 2,000,000 times 3 minus 5,000,000 gives 1,000,000, shown as "1 ₽"; the sign
        // is kept apart so that the absolute value can be split into parts.
        long difference = mlIntPriceA * count - mlIntPriceB;
        String sign = difference < 0 ? "-" : "";
        long intPart = Math.abs(difference) / 1000000;
        long fractPart = Math.abs(difference) % 1000000;
        String currencyCode = productA.c.b;
        String price;
        if (currencyCode.equals("RUB")) {
            if (fractPart == 0)
                price = String.format(getRussianLocale(), sign + "%d \u20BD", intPart);
            else
                price = String.format(getRussianLocale(), sign + "%1$d.%2$06d \u20BD", intPart, fractPart);
        }
        else
        {
            // Other currencies put the code of the first product before the sign, e.g. "USD-1".
            if (fractPart == 0)
                price = String.format(getRussianLocale(), currencyCode + sign + "%d", intPart);
            else
                price = String.format(getRussianLocale(), currencyCode + sign + "%1$d.%2$06d", intPart, fractPart);
        }
        return price;
    }

    /**
     * Shared mutable value, 500 by default; any caller may reassign it.
     */
    public static int delayMillis = 500;
}
