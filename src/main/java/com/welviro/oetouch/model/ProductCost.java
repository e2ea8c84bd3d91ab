/*
 * Plain holder for four nullable cost figures of a product: cogs, comm and a GP value for each.
 */
package com.welviro.oetouch.model;

public class ProductCost {

    /**
     * All four are boxed Doubles so null can stand for a figure the source did not give, distinct
     * from 0.0.
     */
    private Double cogs;
    private Double comm;
    private Double cogsGP;
    private Double commGP;

    public Double getCogs() {
        return cogs;
    }

    public void setCogs(Double cogs) {
        this.cogs = cogs;
    }

    public Double getComm() {
        return comm;
    }

    public void setComm(Double comm) {
        this.comm = comm;
    }

    public Double getCogsGP() {
        return cogsGP;
    }

    public void setCogsGP(Double cogsGP) {
        this.cogsGP = cogsGP;
    }

    public Double getCommGP() {
        return commGP;
    }

    public void setCommGP(Double commGP) {
        this.commGP = commGP;
    }

}
