/*
 * Gives Gson an adapter for java.util.Date that writes each date as a string made by DateFormatter
 * and reads such strings back with the same formatter, while JSON null maps to a null Date both
 * ways.
 */
package co.garlador.garlador;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

// Add datetime converters
class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only the exact Date class matches; returning null lets Gson try its other factories, so
        // subclasses of Date are not handled here.
        if (type.getRawType() != Date.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date date) throws IOException {
                if (date != null) {
                    out.value(DateFormatter.getInstance().format(date));
                } else {
                    out.nullValue();
                }
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                // JSON null, as write gives for a null date, reads back as null.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                // Parsing starts at index zero of the string; for text DateFormatter can't read,
                // the result is whatever its parse returns.
                return DateFormatter.getInstance().parse(in.nextString(), new ParsePosition(0));
            }
        };
    }
}
