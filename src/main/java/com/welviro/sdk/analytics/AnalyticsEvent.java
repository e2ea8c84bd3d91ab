/*
 * Models a named analytics event with a creation timestamp and an open map of dimensions. The app
 * id is kept inside that map instead of the inherited field, so it travels as a dimension entry
 * while getAppId is hidden from JSON. DimensionsSerializer writes the map as a plain JSON object,
 * one field per entry.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonModel
public class AnalyticsEvent extends AnalyticsItem {
    private final String type;
    private final AnalyticsDate createdAt;
    /**
     * Holds free-form key/value data plus the "appId" entry; a repeated key replaces the earlier
     * value.
     */
    private final Map<String, Object> dimensions;

    public AnalyticsEvent(String type) {
        this.type = type;
        this.createdAt = new AnalyticsDate();
        this.dimensions = new HashMap<String, Object>();
    }

    public AnalyticsEvent(String type, String customerId, String customerName, String homeBranch) {
        this(type);
        setCustomer(new AnalyticsCustomer(customerId, customerName, homeBranch));
    }

    /**
     * Reads back from the dimensions map and returns null until setAppId, or addDimension with the
     * name "appId", has run; the inherited appId field is never set.
     */
    @Override
    @JsonIgnore
    public String getAppId() {
        return (String)dimensions.get("appId");
    }

    @Override
    public void setAppId(String appId) {
        dimensions.put("appId", appId);
    }

    public String getType() {
        return type;
    }

    public AnalyticsDate getCreatedAt() {
        return createdAt;
    }

    @JsonSerialize(using = DimensionsSerializer.class)
    public Map<String, Object> getDimensions() {
        return dimensions;
    }

    /**
     * Calling this with the name "appId" overwrites the app id that setAppId stored.
     */
    public final void addDimension(String name, Object value) {
        dimensions.put(name, value);
    }

    public static class DimensionsSerializer extends JsonSerializer<Map<String, Object>> {
        @Override
        public void serialize(Map<String, Object> value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
            jsonGenerator.writeStartObject();
            for (Map.Entry<String, Object> entry : value.entrySet()) {
                // Each value goes through the provider's default serializer for its runtime type,
                // so nested maps, lists or AnalyticsDate values keep their own JSON form.
                serializerProvider.defaultSerializeField(entry.getKey(), entry.getValue(), jsonGenerator);
            }
            jsonGenerator.writeEndObject();
        }
    }
}
