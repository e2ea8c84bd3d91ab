/*
 * Holds one branch's stock line for a product, with that branch's name, address and phone, plus
 * the list wrapper the SDK reads through ItemsResult. The wrapper's list is named branches, as in
 * Branch.BranchList, but it holds BranchAvail rows. availDate is null when no date is sent.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsResult;

import java.util.Date;
import java.util.List;

/**
 * Stock of one product at one branch: branch is the branch id, availQty the quantity in availUom,
 * availDate when more is expected.
 */
public class BranchAvail {

    private String branch;
    private String name;
    /**
     * Held by reference; Address.copy gives an independent one.
     */
    private Address address;
    private String phone;
    /**
     * A primitive int, so an absent quantity reads 0 and looks the same as no stock.
     */
    private int availQty;
    /**
     * Nothing here converts units, so equal quantities in two rows with different UOMs are
     * different amounts.
     */
    private String availUom;
    private Date availDate;

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAvailQty() {
        return availQty;
    }

    public void setAvailQty(int availQty) {
        this.availQty = availQty;
    }

    public String getAvailUom() {
        return availUom;
    }

    public void setAvailUom(String availUom) {
        this.availUom = availUom;
    }

    public Date getAvailDate() {
        return availDate;
    }

    public void setAvailDate(Date availDate) {
        this.availDate = availDate;
    }

    /**
     * getItems and getBranches return the same list.
     */
    public static class BranchAvailList implements ItemsResult<BranchAvail> {

        /**
         * Null until set; getItems then returns null.
         */
        private List<BranchAvail> branches;

        public List<BranchAvail> getBranches() {
            return branches;
        }

        public void setBranches(List<BranchAvail> branches) {
            this.branches = branches;
        }

        @Override
        public List<BranchAvail> getItems() {
            return branches;
        }
    }
}
