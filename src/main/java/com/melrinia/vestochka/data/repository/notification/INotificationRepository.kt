/*
 * Declares the notification operations the rest of the code relies on: reading the stored list as
 * an RxJava Single, and adding or removing rows directly.
 */
package com.melrinia.vestochka.data.repository.notification

import com.melrinia.vestochka.data.db.entity.Notification

import io.reactivex.Single

interface INotificationRepository {

    /**
     * The stored notifications, newest first.
     */
    fun getNotificationList(): Single<List<Notification>>

    fun addNotification(notification: Notification)

    fun removeNotification(id: Long)

    fun removeAllNotifications()
}
