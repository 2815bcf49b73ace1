/*
 * Holds one price alert as a mutable bean of plain fields with getters and setters and no logic of
 * its own. AlertAdapter reads it for display and selection, and its defaults are chosen so that a
 * fresh record triggers neither the upper nor the lower display block.
 */
package com.lornevex.alert;

public class AlertRecord {

	/**
	 * Identifies the record in the checked-rows list and in the delete and edit callbacks.
	 */
	private int rec_pos = 0;
	private int alert_type = 1;
	private String stk_name = "";
	private String symbol = "ASII";
	private int last = 0;
	/**
	 * Together with the zero change and percent fields, keeps the adapter's greater-than-zero
	 * tests false.
	 */
	private int upper_limit = -1; //so, won't show on list
	private int lower_limit = -1;
	private int upper_change = 0;
	/**
	 * The adapter treats the lower change and percent as set only when negative.
	 */
	private int lower_change = 0;
	private int upper_percent = 0;
	private int lower_percent = 0;
	/**
	 * The adapter shows dates only for status 0 and 1, so -1 updates neither branch.
	 */
	private int upper_status = -1;
	private int lower_status = -1;
	private String alert_date = "";
	private String alert_hits = "1";
	private String notes = "-";
	/**
	 * Set per row to mark the record as checked; read by getCheckedRows.
	 */
	private boolean cb_selected = false;
	
	/**
	 * Passed directly to Color.parseColor when the row is drawn, so it must stay in a format that
	 * call accepts.
	 */
	private String indicator_color = "#61C3FF";
	
	private String reg_id = "nr";
	private int active_flag = 0;
	
	private String msg = "OK";
	
	
	public int getRecPos() {
		return rec_pos;
	}
	public void setRecPos(int val) {
		rec_pos = val;
	}
	public int getType() {
		return alert_type;
	}
	public void setType(int val) {
		alert_type = val;
	}
 	public String getName() {
		return stk_name;
	}
	public void setName(String val) {
		stk_name = val;
	}
	public String getSymbol() {
		return symbol;
	}
	public void setSymbol(String val) {
		symbol = val;
	}
	public int getLast() {
		return last;
	}
	public void setLast(int val) {
		last = val;
	}
	public int getUpper() {
		return upper_limit;
	}
	public void setUpper(int val) {
		upper_limit = val;
	}
	public int getLower() {
		return lower_limit;
	}
	public void setLower(int val) {
		lower_limit = val;
	}
	public int getUpperChg() {
		return upper_change;
	}
	public void setUpperChg(int val) {
		upper_change = val;
	}
	public int getLowerChg() {
		return lower_change;
	}
	public void setLowerChg(int val) {
		lower_change = val;
	}
	public int getUpperPct() {
		return upper_percent;
	}
	public void setUpperPct(int val) {
		upper_percent = val;
	}
	public int getLowerPct() {
		return lower_percent;
	}
	public void setLowerPct(int val) {
		lower_percent = val;
	}
	public int getUpperStatus() {
		return upper_status;
	}
	public void setUpperStatus(int val) {
		upper_status = val;
	}
	public int getLowerStatus() {
		return lower_status;
	}
	public void setLowerStatus(int val) {
		lower_status = val;
	}
	public String getAlertDate() {
		return alert_date;
	}
	public void setAlertDate(String val) {
		alert_date = val;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String val) {
		notes = val;
	}
	public String getHits() {
		return alert_hits;
	}
	public void setHits(String val) {
		alert_hits = val;
	}
	public String getIndicatorColor() {
		return indicator_color;
	}
	public void setIndicatorColor(String val) {
		indicator_color = val;
	}
	public boolean getCBFlag() {
		return cb_selected;
	}
	public void setCBFlag(boolean val) {
		cb_selected = val;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String val) {
		msg = val;
	}
	public String getRegId() {
		return reg_id;
	}
	public void setRegId(String val) {
		reg_id = val;
	}
	public int getActFlag() {
		return active_flag;
	}
	public void setActFlag(int val) {
		active_flag = val;
	}
}
