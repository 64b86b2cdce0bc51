package com.melrinia.vestochka.data.db.entity

/**
 * A row of the notifications table. date is epoch milliseconds.
 */
data class Notification(
    val id: Long?,
    val date: Long,
    val content: String?,
    val senderId: Long?,
    val status: Int,
    val mimeType: String?
)
