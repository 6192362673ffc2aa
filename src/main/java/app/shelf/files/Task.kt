/*
 * Mutable progress record; cancelled is volatile so a cancel from another thread is seen.
 */
package app.shelf.files

class Task(
    val id: String,
    val kind: String,
    var title: String,
    var total: Long,
) {
    var done: Long = 0
    var status: String = "active"
    var error: String = ""
    @Volatile var cancelled: Boolean = false

}
