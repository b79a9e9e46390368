/*
 * An id and title pair, compared field by field.
 */
package com.callavia.android.config.model

data class NotificationTopic(val id: String, val title: String)
