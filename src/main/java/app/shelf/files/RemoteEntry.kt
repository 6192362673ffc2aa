/*
 * Value holder for one file or directory entry, with size and mtime.
 */
package app.shelf.files

data class RemoteEntry(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long,
    val mtime: Long,
)
