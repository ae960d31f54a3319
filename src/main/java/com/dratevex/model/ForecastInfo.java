/*
 * Serializable value object for one forecast day whose fields are all strings, even the
 * temperatures, each with a plain getter and setter.
 */
package com.dratevex.model;

import java.io.Serializable;

/**
 * One day of a forecast; stored by Gson as JSON in WidgetCode's data column.
 */
public class ForecastInfo implements Serializable {

	/**
	 * Gson reads and writes JSON keys by these field names, so renaming one such as day_of_week
	 * changes the stored key and leaves that value null in rows already stored.
	 */
	private String high;
	private String low;
	private String icon;
	private String wind1;
	private String condition;
	private String day_of_week;
	private String temper;

	public String getHigh() {
		return high;
	}

	public void setHigh(String high) {
		this.high = high;
	}

	public String getLow() {
		return low;
	}

	public void setLow(String low) {
		this.low = low;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getWind1() {
		return wind1;
	}

	public void setWind1(String wind1) {
		this.wind1 = wind1;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getDay_of_week() {
		return day_of_week;
	}

	public void setDay_of_week(String day_of_week) {
		this.day_of_week = day_of_week;
	}

	public String getTemper() {
		return temper;
	}

	public void setTemper(String temper) {
		this.temper = temper;
	}
}
