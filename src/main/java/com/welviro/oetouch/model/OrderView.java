/*
 * Holds a named order view paired with one of four ViewType constants, and extends JsonParcelable
 * so it is mapped from JSON and supplies a Parcelable.Creator. Equality and hashing use only the
 * name and the type, so two views with the same pair are interchangeable in sets and maps.
 * ViewTypeDeserializer is bound to the type setter, so JSON may give the type either as a constant
 * name or as a number from 0 to 3. defaultView supplies the fallback pairing.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@SuppressWarnings({"unused", "UnusedDeclaration"})
@JsonModel
public class OrderView extends JsonParcelable {

    // Creator that Android uses to rebuild an OrderView from a Parcel; @JsonIgnore keeps it out of
    // the JSON mapping.
    @JsonIgnore
    public static Parcelable.Creator<OrderView> CREATOR = createCreator(OrderView.class);

    private String viewName;
    private ViewType viewType;

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public ViewType getViewType() {
        return viewType;
    }

    @JsonDeserialize(using = ViewTypeDeserializer.class)
    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public enum ViewType {
        ExtPrc,
        PrcCogsGp,
        PrcCommGp,
        PrcFormula
    }

    // Null-safe on both fields: two null names match, and a type matches only the same enum
    // constant, so a null type equals only a null type.
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o == null || !(o instanceof OrderView)) {
            result = false;
        } else {
            OrderView other = (OrderView) o;
            final boolean viewNameOK = (viewName == null && other.viewName == null) || (viewName != null && viewName.equals(other.viewName));
            final boolean viewTypeOK = (viewType == null && other.viewType == null) || (viewType != null && other.viewType != null && viewType == other.viewType);
            if (!viewNameOK || !viewTypeOK) {
                result = false;
            }
        }
        return result;
    }

    // Folds both fields with multiplier 41, treating null as 0; for a view with both fields null
    // the result is 41 * (41 * 1 + 0) + 0 = 1681.
    @Override
    public int hashCode() {
        final int PRIME = 41;
        int result = 1;

        result = PRIME * result + (viewName != null ? viewName.hashCode() : 0);
        result = PRIME * result + (viewType != null ? viewType.hashCode() : 0);

        return result;
    }

    // Each call returns a new instance, so a caller may change it without affecting other
    // defaults; every result equals every other.
    public static OrderView defaultView() {
        OrderView view = new OrderView();
        view.setViewName("Extended Price");
        view.setViewType(ViewType.ExtPrc);
        return view;
    }

    public static class ViewTypeDeserializer extends JsonDeserializer<ViewType> {

        @Override
        public ViewType deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            ViewType result;
            // The getter writes the enum name, so a string holding a constant name maps to that constant.
            if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                for (ViewType type : ViewType.values()) {
                    if (type.name().equals(jp.getText())) {
                        return type;
                    }
                }
            }
            // A string that names no constant also falls through to here, and any number outside 0
            // to 3, such as 7, ends in the default branch and becomes ExtPrc.
            int intValue = jp.getValueAsInt(0);
            switch (intValue) {
                case 0:
                    result = ViewType.ExtPrc;
                    break;
                case 1:
                    result = ViewType.PrcCogsGp;
                    break;
                case 2:
                    result = ViewType.PrcCommGp;
                    break;
                case 3:
                    result = ViewType.PrcFormula;
                    break;
                default:
                    result = ViewType.ExtPrc;
            }
            return result;
        }

    }

}
