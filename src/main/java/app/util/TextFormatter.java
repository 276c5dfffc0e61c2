/*
 * Turns language and country codes into display names in the default locale, and dates into
 * relative-time text.
 */
package app.util;

import app.chat.StringIds;
import app.core.AppContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextFormatter {
    public static String getLanguageName(String languageCode) {
        return new Locale(languageCode).getDisplayLanguage();
    }

    public static String getCountryName(String contryCode) {
        if (StringUtils.isAnyEmpty(contryCode)) {
            return "";
        }
        // With an empty language, getDisplayCountry names only the country; for example, "FR"
        // gives France in an English locale.
        return new Locale("", contryCode).getDisplayCountry();
    }

    public static String formatRelativeTime(Date opponentDate) {
        if (opponentDate == null) {
            return "";
        }
        long differenceInSeconds = (new Date().getTime() - opponentDate.getTime()) / 1000;
        long differenceInMinutes = differenceInSeconds / 60;
        long differenceInHours = differenceInMinutes / 60;
        // Example: 90 minutes gives 1 hour and the hours text, and 30 minutes gives 30. A future
        // date gives negative minutes, shown as 0. Past 24 hours, the absolute date prints in the
        // default time zone.
        if (differenceInMinutes < 60) {
            return String.format(AppContext.getString(StringIds.minutesAgo), new Object[]{Long.valueOf(Math.max(differenceInMinutes, 0))});
        } else if (differenceInHours < 24) {
            return String.format(AppContext.getString(StringIds.hoursAgo), new Object[]{Long.valueOf(differenceInHours)});
        } else {
            return new SimpleDateFormat("yy.MM.dd HH:mm").format(opponentDate);
        }
    }
}
