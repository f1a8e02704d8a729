package co.garlador.garlador;

import com.google.gson.internal.bind.util.ISO8601Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * ISO 8601 dates in UTC with milliseconds, e.g. "2017-03-01T12:30:00.000Z", the form the server
 * uses.
 */
class DateFormatter {
    private static final DateFormatter instance = new DateFormatter();

    static DateFormatter getInstance() {
        return instance;
    }

    String format(Date date) {
        // true adds milliseconds. The output is always in UTC with a trailing "Z".
        return ISO8601Utils.format(date, true);
    }

    /**
     * Returns null, with the error index set, when the text is not an ISO 8601 date.
     */
    Date parse(String source, ParsePosition position) {
        try {
            // On success the position moves past the parsed text.
            return ISO8601Utils.parse(source, position);
        } catch (ParseException e) {
            position.setErrorIndex(e.getErrorOffset());
            return null;
        }
    }
}
