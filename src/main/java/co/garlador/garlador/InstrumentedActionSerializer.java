package co.garlador.garlador;

import java.lang.reflect.Type;

class InstrumentedActionSerializer implements JsonSerializer<InstrumentedAction> {
    @Override
    public JsonElement serialize(InstrumentedAction value, Type type, JsonSerializationContext context) {
        JsonObject element = new JsonObject();
        element.addProperty("action", value.action);
        element.addProperty("timeTakenMs", value.timeTakenMs);
        element.addProperty("thread", value.thread);
        // Extras become string properties next to action, timeTakenMs and thread. An extra with
        // one of those keys overwrites it, and null extras are dropped.
        for (String key : value.extras.keySet()) {
            Object extra = value.extras.get(key);
            if (extra != null) {
                element.addProperty(key, extra.toString());
            }
        }
        return element;
    }
}
