/*
 * At startup, gives the shared Engine its storage check and service hook, then schedules all work.
 */
package app.shelf.files

import android.app.Application

class ShelfApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val engine = Engine.of(this)
        engine.hasAccess = { hasStorage(this) }
        engine.serviceChanged = { WorkService.sync(this, engine) }
        engine.scheduleAll()
    }
}
