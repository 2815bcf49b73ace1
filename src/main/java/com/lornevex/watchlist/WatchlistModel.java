/*
 * Holds one stock's quote in plain fields and is Parcelable, so a list of them can travel in an
 * intent. writeToParcel and the private Parcel constructor must keep the same order and types.
 * That order is the strings code and name, then seven ints with one double (chgPct) among them,
 * then the strings totalVol and totalVal and the int totalFreq. The platform rebuilds instances
 * through CREATOR.
 */
package com.lornevex.watchlist;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One watchlist row: a stock's code, name and quote. Parcelable so the list can go to
 * AddWatchlistActivity under the WLDATA extra.
 */
public class WatchlistModel implements Parcelable {

    private String code;
    private String name;
    private int last;
    private int lastVol;
    private int change;
    private double chgPct;
    private int bid;
    private int bidVol;
    private int offer;
    private int offerVol;
    private String totalVol;
    private String totalVal;
    private int totalFreq;

    /**
     * Leaves strings null and numbers 0 until setters fill them; WatchlistActivity sets only four
     * of the fields.
     */
    public WatchlistModel() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. Swapping two reads, or adding a field on
     * one side only, shifts every later value: reading chgPct before change would take the wrong
     * bytes.
     */
    private WatchlistModel(Parcel in) {
        code = in.readString();
        name = in.readString();
        last = in.readInt();
        lastVol = in.readInt();
        change = in.readInt();
        chgPct = in.readDouble();
        bid = in.readInt();
        bidVol = in.readInt();
        offer = in.readInt();
        offerVol = in.readInt();
        totalVol = in.readString();
        totalVal = in.readString();
        totalFreq = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel writes null strings and reads them back as null, so unset code, name or totals
        // survive the round trip.
        out.writeString(code);
        out.writeString(name);
        out.writeInt(last);
        out.writeInt(lastVol);
        out.writeInt(change);
        out.writeDouble(chgPct);
        out.writeInt(bid);
        out.writeInt(bidVol);
        out.writeInt(offer);
        out.writeInt(offerVol);
        out.writeString(totalVol);
        out.writeString(totalVal);
        out.writeInt(totalFreq);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * The platform looks up this public static field by the name CREATOR when unparcelling, for
     * single objects and for arrays.
     */
    public static final Creator<WatchlistModel> CREATOR = new Creator<WatchlistModel>() {
        @Override
        public WatchlistModel createFromParcel(Parcel in) {
            return new WatchlistModel(in);
        }

        @Override
        public WatchlistModel[] newArray(int size) {
            return new WatchlistModel[size];
        }
    };

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getLast() {
        return last;
    }

    public int getChange() {
        return change;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLast(int last) {
        this.last = last;
    }

    public void setLastVol(int lastVol) {
        this.lastVol = lastVol;
    }

    public void setChange(int change) {
        this.change = change;
    }

    public void setChgPct(double chgPct) {
        this.chgPct = chgPct;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public void setBidVol(int bidVol) {
        this.bidVol = bidVol;
    }

    public void setOffer(int offer) {
        this.offer = offer;
    }

    public void setOfferVol(int offerVol) {
        this.offerVol = offerVol;
    }

    public void setTotalVol(String totalVol) {
        this.totalVol = totalVol;
    }

    public void setTotalVal(String totalVal) {
        this.totalVal = totalVal;
    }

    public void setTotalFreq(int totalFreq) {
        this.totalFreq = totalFreq;
    }
}
