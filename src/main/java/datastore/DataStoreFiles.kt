/*
 * Builds a File for the given name inside a datastore folder under the app's internal files
 * directory.
 */
package datastore

import android.content.Context
import java.io.File

fun Context.datastoreFile(fileName: String): File {
    val formattedFileName = "datastore/$fileName"
    return File(applicationContext.filesDir, formattedFileName)
}
