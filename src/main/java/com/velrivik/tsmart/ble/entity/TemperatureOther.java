package com.velrivik.tsmart.ble.entity;

/**
 * REALTIMEDATA sub 0x81 (CELLTEMOTHER), whole payload, laid out as CELLTEM:
 * [0] pack | [1] sub | [2-17] tem1..tem8 u16 each (sensors 9-16, degrees C + 2731; 0 = no sensor)
 * (18 bytes)
 */
public class TemperatureOther extends Temperature {
}
