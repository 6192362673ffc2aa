/*
 * Backup progress snapshot: file counts, uploads, byte total and current item.
 */
package app.shelf.files

class BackupProgress(val filesDone: Int, val filesTotal: Int, val uploaded: Int, val bytes: Long, val current: String)
