/*
 * Holds a product's specification data as two lists: external links, each a title and URL, and
 * technical specs, each a title and value. It extends JsonParcelable and supplies a
 * Parcelable.Creator, while the nested link and spec classes are plain holders.
 */
package com.welviro.oetouch.model;

import android.os.Parcelable;

import com.welviro.sdk.util.JsonParcelable;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@SuppressWarnings({"unused", "UnusedDeclaration"})
public class ProductSpecifications extends JsonParcelable {

    // Final here, built from this class by the base helper; @JsonIgnore keeps it out of JSON.
    @JsonIgnore
    public static final Parcelable.Creator<ProductSpecifications> CREATOR = createCreator(ProductSpecifications.class);

    // Both lists are stored as given with no copy and stay null when the source omits them.
    private List<ExternalLink> externalLinks;
    private List<TechSpec> techSpecs;

    public List<ExternalLink> getExternalLinks() {
        return externalLinks;
    }

    public void setExternalLinks(List<ExternalLink> externalLinks) {
        this.externalLinks = externalLinks;
    }

    public List<TechSpec> getTechSpecs() {
        return techSpecs;
    }

    public void setTechSpecs(List<TechSpec> techSpecs) {
        this.techSpecs = techSpecs;
    }

    // Title and URL are both plain strings; nothing here checks the URL.
    public static class ExternalLink {
        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    // Pairs a spec title with its value, both kept as text.
    public static class TechSpec {
        private String title;
        private String value;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
