/*
 * A title with start and end text, compared by value.
 */
package com.callavia.android.config.model

data class LiveSchedule(val title: String, val start: String, val end: String)
