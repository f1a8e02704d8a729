package co.garlador.garlador;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

// Add datetime converters
class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only java.util.Date is handled; returning null lets Gson fall through to other factories
        // for every other type.
        if (type.getRawType() != Date.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date date) throws IOException {
                // A null date is written as JSON null rather than formatted.
                if (date != null) {
                    String stringValue = DateFormats.formatter().format(date);
                    out.value(stringValue);
                } else {
                    out.nullValue();
                }
            }

            @Override
            public Date read(JsonReader in) {
                return DateFormats.formatter().parse(in.nextString(), new ParsePosition(0));
            }
        };
    }
}
