/*
 * Wraps a java.util.Date and fixes its JSON form as a single string, through the nested
 * deserializer and serializer that the annotations register. Both directions use one shared static
 * formatter, so the written and parsed patterns always match.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonModel
@JsonDeserialize(using = AnalyticsDate.AnalyticsDateDeserializer.class)
@JsonSerialize(using = AnalyticsDate.AnalyticsDateSerializer.class)
public class AnalyticsDate {
    /**
     * The trailing Z writes the zone offset as a sign and four digits, such as +0100, and the
     * device's default locale is used for formatting.
     */
    private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());

    private Date date;

    /**
     * Captures the current instant, so an event that creates one records its own creation time.
     */
    public AnalyticsDate() {
        this(new Date());
    }

    private AnalyticsDate(Date date) {
        this.date = date;
    }

    public static class AnalyticsDateDeserializer extends JsonDeserializer<AnalyticsDate> {
        @Override
        public AnalyticsDate deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            try {
                String value = jsonParser.readValueAs(String.class);
                // A JSON null read as a string gives null here, which yields a wrapper whose date
                // is null.
                return new AnalyticsDate(value != null ? formatter.parse(value) : null);
            } catch (ParseException e) {
                // Only the parse message is kept; the ParseException is turned into an IOException
                // because that is the checked type the deserializer signature permits.
                throw new IOException("Error deserializing date: " + e.getMessage());
            }
        }
    }

    public static class AnalyticsDateSerializer extends JsonSerializer<AnalyticsDate> {
        @Override
        public void serialize(AnalyticsDate date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            // Writes the wrapped date through the shared formatter, in the same pattern the
            // deserializer parses.
            jsonGenerator.writeString(formatter.format(date.date));
        }
    }
}
