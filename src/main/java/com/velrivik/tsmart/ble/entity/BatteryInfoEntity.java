package com.velrivik.tsmart.ble.entity;

/**
 * One row of the cell-voltage grid.
 */
public class BatteryInfoEntity {
    public String name;       // cell label
    public String mv;         // voltage text, e.g. "3300mV"
    public float progressbar; // voltage in mV for the bar
}
