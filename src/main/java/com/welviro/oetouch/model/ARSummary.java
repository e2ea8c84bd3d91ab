/*
 * Holds one customer's receivables figures in plain fields set through setters, with no checks and
 * no derived values. total is stored as sent, not summed from the buckets, so the buckets and the
 * total agree only if the source makes them agree. The amounts are primitive doubles that read 0
 * when unset, which cannot be told apart from a real zero. The dates, the list and the message
 * read null when unset.
 */
package com.welviro.oetouch.model;

import java.util.Date;
import java.util.List;

/**
 * Receivables summary of one customer as of a date: the aging buckets (future, current, 30, 60,
 * 90, 120 days and their total, named by arBucketNames in that order), sales and credit figures.
 */
public class ARSummary {

    private double future;
    private double current;
    private double thirty;
    private double sixty;
    private double ninety;
    private double onetwenty;
    private double total;
    /**
     * Stored and returned by reference. Nothing here checks that the list has seven entries.
     */
    private List<String> arBucketNames;
    private double deposits;
    private double openOrdersAmount;
    private double mtdAmount;
    private double ytdAmount;
    /**
     * A double, so fractional day counts are kept as sent.
     */
    private double daysToPay;
    private double creditLimit;
    /**
     * Stored as sent; it is not computed from creditLimit, deposits or openOrdersAmount here.
     */
    private double creditAvail;
    private Date lastSale;
    /**
     * Tied to lastSale by name only, so either can be set without the other.
     */
    private double lastSaleAmount;
    private Date lastPayment;
    /**
     * Tied to lastPayment by name only; an unset amount reads 0 even when a payment date is
     * present.
     */
    private double lastPaymentAmount;
    /**
     * Free text kept as sent, null when unset.
     */
    private String creditMessage;

    public double getFuture() {
        return future;
    }

    public void setFuture(double future) {
        this.future = future;
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public double getThirty() {
        return thirty;
    }

    public void setThirty(double thirty) {
        this.thirty = thirty;
    }

    public double getSixty() {
        return sixty;
    }

    public void setSixty(double sixty) {
        this.sixty = sixty;
    }

    public double getNinety() {
        return ninety;
    }

    public void setNinety(double ninety) {
        this.ninety = ninety;
    }

    public double getOnetwenty() {
        return onetwenty;
    }

    public void setOnetwenty(double onetwenty) {
        this.onetwenty = onetwenty;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this summary.
     */
    public List<String> getArBucketNames() {
        return arBucketNames;
    }

    public void setArBucketNames(List<String> arBucketNames) {
        this.arBucketNames = arBucketNames;
    }

    public double getDeposits() {
        return deposits;
    }

    public void setDeposits(double deposits) {
        this.deposits = deposits;
    }

    public double getOpenOrdersAmount() {
        return openOrdersAmount;
    }

    public void setOpenOrdersAmount(double openOrdersAmount) {
        this.openOrdersAmount = openOrdersAmount;
    }

    public double getMtdAmount() {
        return mtdAmount;
    }

    public void setMtdAmount(double mtdAmount) {
        this.mtdAmount = mtdAmount;
    }

    public double getYtdAmount() {
        return ytdAmount;
    }

    public void setYtdAmount(double ytdAmount) {
        this.ytdAmount = ytdAmount;
    }

    public double getDaysToPay() {
        return daysToPay;
    }

    public void setDaysToPay(double daysToPay) {
        this.daysToPay = daysToPay;
    }

    public double getCreditLimit() {
        return creditLimit;
    }

    public void setCreditLimit(double creditLimit) {
        this.creditLimit = creditLimit;
    }

    public double getCreditAvail() {
        return creditAvail;
    }

    public void setCreditAvail(double creditAvail) {
        this.creditAvail = creditAvail;
    }

    /**
     * Returns the stored Date object, so calling setTime on it changes this summary too.
     */
    public Date getLastSale() {
        return lastSale;
    }

    public void setLastSale(Date lastSale) {
        this.lastSale = lastSale;
    }

    public double getLastSaleAmount() {
        return lastSaleAmount;
    }

    public void setLastSaleAmount(double lastSaleAmount) {
        this.lastSaleAmount = lastSaleAmount;
    }

    /**
     * Same as getLastSale: the caller gets the stored Date, not a copy.
     */
    public Date getLastPayment() {
        return lastPayment;
    }

    public void setLastPayment(Date lastPayment) {
        this.lastPayment = lastPayment;
    }

    public double getLastPaymentAmount() {
        return lastPaymentAmount;
    }

    public void setLastPaymentAmount(double lastPaymentAmount) {
        this.lastPaymentAmount = lastPaymentAmount;
    }

    public String getCreditMessage() {
        return creditMessage;
    }

    public void setCreditMessage(String creditMessage) {
        this.creditMessage = creditMessage;
    }
}
