package com.velrivik.bluetoothbattery.entity

/**
 * Posted on EventBus when the link changes; type 1 means the link was lost.
 */
class ConnectEvent {
    var type: Int = 0
}
