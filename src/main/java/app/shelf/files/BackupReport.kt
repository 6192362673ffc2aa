/*
 * Backup outcome: per-file counts, bytes, error messages, and cancel or fatal status.
 */
package app.shelf.files

class BackupReport(val uploaded: Int, val skipped: Int, val failed: Int, val bytes: Long, val errors: List<String>, val cancelled: Boolean, val fatal: String?)
