package com.lornevex.rtianalytics.data.model;

/**
 * One entry of the server's stock list: a symbol with either its last price (alert dialog) or
 * its company name (watchlist suggestions).
 */
public class StockListData {

    private final String symbol;
    private String name;
    private int last;

    public StockListData(String symbol, int last) {
        this.symbol = symbol;
        this.last = last;
    }

    public StockListData(String symbol, String name) {
        this.symbol = symbol;
        this.name = name;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getName() {
        return name;
    }

    public int getLast() {
        return last;
    }
}
