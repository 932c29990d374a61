/*
 * Pairs an event text with its time, both kept as plain strings.
 */
package com.velrivik.bluetoothbattery.entity

class EventItem(var time: String, var event: String)
