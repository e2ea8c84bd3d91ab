/*
 * JSON model for a subscriber with an identifier, a domain and a name, exposed through getter and
 * setter pairs.
 */
package com.welviro.sdk.model;

import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonProperty;

@JsonModel
public class Subscriber {
    private String subscriberId;
    private String domain;
    private String name;
    
    public String getSubscriberId() {
        return subscriberId;
    }
    
    /**
     * Jackson reads the objectId property of incoming JSON into subscriberId through this setter.
     */
    @JsonProperty("objectId")
    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }
    
    public String getDomain() {
        return domain;
    }
    
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
