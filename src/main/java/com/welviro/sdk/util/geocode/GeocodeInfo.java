package com.welviro.sdk.util.geocode;

import com.welviro.sdk.util.JsonModel;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * One result entry from the geocoder JSON. Fields without JsonProperty are read from keys matching
 * their own names.
 */
@JsonModel
public class GeocodeInfo
{
    /**
     * The array of address component values for a geocoded address returned in the Json response.
     */
    @JsonProperty("address_components")
    public List<GMAddressComponent> addressComponents;

    /**
     * Represents the type of component that the address represents
     */
    public List<String> types;

    /**
     * The human-readable address of this address component.
     */
    @JsonProperty("formatted_address")
    public String formattedAddress;

    /**
     * The position of this address component.
     */
    public GMGeometry geometry;

    /**
     * True when the location doesn't match the address fields, false when exact.
     */
    @JsonProperty("partial_match")
    public boolean isPartialMatch;

    /**
     * The parsed/normalized geocoded latitude/longitude.
     */
    public GMLatLong getLatLong()
    {
        // A missing geometry reads as latitude 0, longitude 0 instead of null. A geometry without
        // a location still returns null.
        GMLatLong latLon;
        if (geometry != null)
        {
            latLon = geometry.location;
        }
        else
        {
            latLon = new GMLatLong();
            latLon.latitude = 0.0;
            latLon.longitude = 0.0;
        }

        return latLon;
    }

    /**
     * Top-level geocoder reply, holding the status string and the list of results.
     */
    public static class GeocodeLoadResponse
    {
        public String status;
        public List<GeocodeInfo> results;
    }

    public static class GMGeometry
    {
        /**
         * Stores additional data about the specified location.
         */
        @JsonProperty("location_type")
        public String locationType;

        public GMLatLong location;

        /**
         * The bounding box which can fully contain the returned result.
         */
        public GMRegion bounds;

        /**
         * The recommended viewport for displaying the returned result.
         */
        public GMRegion viewport;
    }

    public static class GMRegion
    {
        public GMLatLong northeast;
        public GMLatLong southwest;
    }

    public static class GMLatLong
    {
        @JsonProperty("lat")
        public double latitude;

        @JsonProperty("lng")
        public double longitude;
    }

    /**
     * An address type returned by the Google Maps geocoder
     */
    @JsonDeserialize(using = AddrCompTypeDeserializer.class)
    public enum AddressComponentType
    {
        /**
         * Unknown is the fallback for any type string not listed below.
         */
        Unknown("*UNKNOWN*"),
        StreetNumber("street_number"),
        StreetName("route"),
        Locality("locality"),
        Region("administrative_area_level_1"),
        PostalCode("postal_code"),
        Country("country");

        private String jsonValue;
        private AddressComponentType(String jsonValue)
        {
            this.jsonValue = jsonValue;
        }
        public String getJsonValue()
        {
            return this.jsonValue;
        }
    }

    @JsonModel
    public static class GMAddressComponent
    {
        /**
         * The long-form, unabbreviated component text.
         */
        @JsonProperty("long_name")
        public String longName;

        /**
         * The short-form (using postal code abbreviations where applicable), component text.
         */
        @JsonProperty("short_name")
        public String shortName;

        /**
         * Represents the type of component that the address represents
         */
        @JsonProperty("types")
        public List<AddressComponentType> allTypes;

        /**
         * The first address type in the list of all the types of the address component.
         */
        public AddressComponentType getPrimaryType()
        {
            // An empty or missing list gives Unknown, and only the first type is ever returned.
            return allTypes != null && allTypes.size() > 0 ? allTypes.get(0) : AddressComponentType.Unknown;
        }
    }

    public static class AddrCompTypeDeserializer extends JsonDeserializer<AddressComponentType>
    {
        @Override
        public AddressComponentType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
        {
            // Matching is exact and case-sensitive. Unlisted strings become Unknown instead of
            // failing deserialization.
            String jsonText = jp.getText();

            AddressComponentType convertedValue = AddressComponentType.Unknown;
            for (AddressComponentType compType : AddressComponentType.values())
            {
                if (compType.getJsonValue().equals(jsonText))
                {
                    convertedValue = compType;
                    break;
                }
            }
            return convertedValue;
        }
    }
}
