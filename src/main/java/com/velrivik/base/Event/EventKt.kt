/*
 * Action names; being non-const, Java reads them through EventKt getters.
 */
@file:JvmName("EventKt")

package com.velrivik.base.Event

val RENAME_SUCCESS_ACTION="rename_success"
val RENAME_SUCCESS_TO_MAINACTIVITY_ACTION="rename_success_to_MainActivity"
