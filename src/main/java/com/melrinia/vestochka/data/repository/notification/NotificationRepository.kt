/*
 * Implements INotificationRepository by passing each call straight to NotificationDataSource, so
 * writes run at once on the caller's thread.
 */
package com.melrinia.vestochka.data.repository.notification

import android.content.Context

import com.melrinia.vestochka.data.db.entity.Notification
import com.melrinia.vestochka.data.repository.datasource.notification.NotificationDataSource

import io.reactivex.Single

class NotificationRepository(private val dataSource: NotificationDataSource, context: Context) :
    INotificationRepository {

    override fun getNotificationList(): Single<List<Notification>> {
        // fromCallable defers the query until subscription and runs it on the subscribing
        // scheduler for each subscriber, and a database error reaches onError.
        return Single.fromCallable { dataSource.getAll() }
    }

    override fun addNotification(notification: Notification) {
        dataSource.insert(notification)
    }

    override fun removeNotification(id: Long) {
        dataSource.delete(id)
    }

    override fun removeAllNotifications() {
        dataSource.deleteAll()
    }
}
