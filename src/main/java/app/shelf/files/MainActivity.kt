package app.shelf.files

import android.content.Context
import android.os.Build
import android.os.Environment

// Android 11+ needs all-files access; older versions need the write permission.
fun hasStorage(c: Context): Boolean =
    if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
    else c.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0
