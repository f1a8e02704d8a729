/*
 * Turns a TrackedAction into one flat JSON object: its name as action, then its time and thread,
 * then each non-null property as a string field beside them.
 */
package co.garlador.garlador;

import java.lang.reflect.Type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

class InstrumentedActionSerializer implements JsonSerializer<TrackedAction> {
    @Override
    public JsonElement serialize(TrackedAction value, Type type, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        element.addProperty("action", value.name);
        element.addProperty("timeTakenMs", value.timeTakenMs);
        element.addProperty("thread", value.thread);
        for (String key : value.properties.keySet()) {
            Object extra = value.properties.get(key);
            // A property named action, timeTakenMs or thread would replace that field.
            if (extra != null) {
                element.addProperty(key, extra.toString());
            }
        }
        return element;
    }
}
