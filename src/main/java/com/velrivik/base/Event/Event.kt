/*
 * A plain holder pairing an action name with a text payload.
 */
package com.velrivik.base.Event

class Event(var action:String,var content:String){
}
