/*
 * Writes a RingBuffer to JSON as an array with one element per item, in iteration order. Each item
 * is serialized through the context with the adapter for its own type.
 */
package co.garlador.garlador;

import java.lang.reflect.Type;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

class RingBufferSerializer implements JsonSerializer<RingBuffer> {

    @Override
    public JsonElement serialize(RingBuffer ringBuffer, Type type, JsonSerializationContext context) {
        JsonArray arr = new JsonArray();
        for (Object o : ringBuffer) {
            arr.add(context.serialize(o));
        }
        return arr;
    }
}
