package co.garlador.garlador;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.google.gson.JsonSyntaxException;

/**
 * Serializes dates with a US-locale format and deserializes them from the default-locale format,
 * the US-locale format or ISO 8601, in that order.
 */
final class DateTypeAdapter
        implements JsonDeserializer, JsonSerializer<Date> {
    private final DateFormat primaryFormat;
    private final DateFormat secondaryFormat;

    /**
     * Uses the medium date and time style.
     */
    DateTypeAdapter() {
        // Serialization always uses the US-locale form so the stored text does not depend on the
        // device locale.
        this(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US),
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
    }

    /**
     * Uses a format specified by a {@link SimpleDateFormat} pattern.
     */
    DateTypeAdapter(String format) {
        this(new SimpleDateFormat(format, Locale.US), new SimpleDateFormat(format));
    }

    /**
     * Uses the {@link DateFormat} styles {@code dateStyle} and {@code timeStyle}.
     */
    public DateTypeAdapter(int dateStyle, int timeStyle) {
        this(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US),
                DateFormat.getDateTimeInstance(dateStyle, timeStyle));
    }

    DateTypeAdapter(DateFormat dateTimeFormat, DateFormat dateTimeFormatOther) {
        this.primaryFormat = dateTimeFormat;
        this.secondaryFormat = dateTimeFormatOther;
    }

    /**
     * Serializes {@code date} into {@link #primaryFormat the primary format}.
     */
    public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
        // Both formats are guarded by the same lock because DateFormat instances are not thread
        // safe.
        synchronized (secondaryFormat) {
            return new JsonPrimitive(primaryFormat.format(date));
        }
    }

    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
      return deserializeDate(jsonElement, type, jsonDeserializationContext);
    }

  /**
   * Parses {@code jsonElement} and converts it to the requested {@link Date}, {@link Timestamp}
   * or {@link java.sql.Date} type.
   *
   * @throws JsonParseException if {@code jsonElement} is not a primitive value.
   * @throws IllegalArgumentException if {@code type} is none of the supported date types.
   */
  public Date deserializeDate(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
    // JSON null or objects are rejected before parsing; only primitives reach parseDate.
    if (!(jsonElement instanceof JsonPrimitive)) {
      throw new JsonParseException("The date should be a string value");
    }
    Date date = parseDate(jsonElement);
    if (type == Date.class) {
      return date;
    } else if (type == Timestamp.class) {
      return new Timestamp(date.getTime());
    } else if (type == java.sql.Date.class) {
      return new java.sql.Date(date.getTime());
    } else {
      // Only Date, Timestamp and java.sql.Date are produced; subclasses or other types are
      // refused.
      throw new IllegalArgumentException(getClass() + " cannot deserialize to " + type);
    }
  }

  // Tries the secondary format, then the primary format, then ISO 8601.
  private Date parseDate(JsonElement jsonElement) {
    // Default-locale text is tried first, then US text, then ISO 8601; if all three fail a
    // JsonSyntaxException carries the original string.
    synchronized (secondaryFormat) {
      try {
        return secondaryFormat.parse(jsonElement.getAsString());
      } catch (ParseException ignored) {}
      try {
        return primaryFormat.parse(jsonElement.getAsString());
      } catch (ParseException ignored) {}
      try {
        return ISO8601Utils.parse(jsonElement.getAsString(), new ParsePosition(0));
      } catch (ParseException e) {
        throw new JsonSyntaxException(jsonElement.getAsString(), e);
      }
    }
  }

  @Override
  public String toString() {
    return DateTypeAdapter.class.getSimpleName() + "(" + secondaryFormat.getClass().getSimpleName() + ")";
  }
}
