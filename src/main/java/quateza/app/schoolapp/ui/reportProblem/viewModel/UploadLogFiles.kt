/*
 * Bundles the report's attachments, the written problem text and the app log into one zip, uploads
 * it to Firebase Storage and then deletes the local files. Both helpers run before any URI or
 * problemTextFile is read.
 */
package quateza.app.schoolapp.ui.reportProblem.viewModel

import android.app.Application
import android.net.Uri
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import quateza.app.schoolapp.network.models.files.Document
import quateza.app.schoolapp.utils.LogFileUtils
import java.io.File
import java.util.Locale

suspend fun ReportProblemViewModel.uploadLogFiles() {
    copyFilesToCache()
    writeReportMessageFile()

    val list = ArrayList<String>()
    // Every attachment needs a non-null uri, or the `!!` throws.
    attachmentsList.forEach { document: Document -> list.add(document.uri!!.toString()) }

    val description = "${user?.role} " +
            "${user?.firstName} ${user?.lastName} " +
            "${user?.phone} ${DateTime.now().toString("dd MMM yyyy, hh:mm a", Locale("en"))}"
    list.add(Uri.fromFile(problemTextFile).toString())
    list.add(Uri.fromFile(LogFileUtils.getLogFile(getApplication<Application>())).toString())
    val zipPath = LogFileUtils.zip(getApplication<Application>(), list, description)!!
    val fileUri = Uri.fromFile(File(zipPath))

    val storageRef = Firebase.storage.reference
        .child("brightwood Android logs/${fileUri.lastPathSegment}")
    val task = storageRef.putFile(fileUri)
    // Cleanup below waits until runUploadTask returns on the main thread.
    withContext(Dispatchers.Main) {
        runUploadTask(task)
    }

    // This also deletes each attachment's file and the log file.
    for (uri in list) {
        File(Uri.parse(uri).path!!).delete()
    }
    File(zipPath).delete()
    problemTextFile.delete()
}
