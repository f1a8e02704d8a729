/*
 * Lets Gson handle android Uri values: it writes each one as its string form and reads it back
 * with Uri.parse, passing JSON null through in both directions.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class UriTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked") // we use a runtime check to guarantee that 'T' is of type Uri
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if (rawType != Uri.class) {
            // Returning null tells Gson this factory does not handle the type, so Gson tries its
            // other factories.
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Uri>() {
            @Override
            public void write(JsonWriter out, Uri value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    // The full string form is written, which is the text that read passes to
                    // Uri.parse.
                    out.value(value.toString());
                }
            }

            @Override
            public Uri read(JsonReader in) throws IOException {
                // Reads back the string or the null produced by write.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return Uri.parse(in.nextString());
            }
        };
    }
}
