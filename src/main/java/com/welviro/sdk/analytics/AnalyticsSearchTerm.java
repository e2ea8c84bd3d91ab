/*
 * Records a search: the term, where it was searched from and how many results came back, with the
 * customer attached at construction. resultCount is boxed and may be null.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsSearchTerm extends AnalyticsItem {
    private String term;
    private String source;
    private Integer resultCount;

    public AnalyticsSearchTerm(String term, String source, Integer resultCount, String customerId, String customerName, String homeBranch) {
        this.term = term;
        this.source = source;
        this.resultCount = resultCount;
        setCustomer(new AnalyticsCustomer(customerId, customerName, homeBranch));
    }

    public String getTerm() {
        return term;
    }

    public String getSource() {
        return source;
    }

    public Integer getResultCount() {
        return resultCount;
    }
}
