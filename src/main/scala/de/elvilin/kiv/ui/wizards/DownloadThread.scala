/*
 * Downloads one archive from a URL to a local file while a progress dialog waits, and records each
 * finished download in a shared map from URL to file path. run starts an Eclipse Job for the copy
 * and polls until the job sets downloadReady or the monitor is cancelled.
 */
package de.elvilin.kiv.ui.wizards

import java.io.BufferedInputStream
import java.io.FileOutputStream
import java.net.URL

import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.jface.operation.IRunnableWithProgress

class DownloadThread(url: String, location: String) extends IRunnableWithProgress {
  /**
   * Volatile because the job thread writes these flags while the dialog's thread polls them.
   */
  @volatile var succeeded: Boolean = false;
  var abort: Boolean = false;
  @volatile var downloadReady: Boolean = false;

  def run(monitor: IProgressMonitor): Unit = {
    monitor.beginTask("Downloading", IProgressMonitor.UNKNOWN);

    val job = new Job("Job") {
      override def run(monitor: IProgressMonitor): IStatus  = {
        succeeded = downloadArchive(url, location);
        downloadReady = true;
        return Status.OK_STATUS;
      }
    }

    job.setUser(true);
    job.schedule();

    do {
      // Polls without sleeping until the job finishes. A cancel ends the loop and sets abort, and
      // the map is then left unchanged.
      if (downloadReady) {
        job.cancel();
        addDownloadToList();
        monitor.done();
        return;
      }
    } while (!monitor.isCanceled());
    job.cancel();
    abort = true;
    monitor.done();
  }

  private def addDownloadToList() {
    if (DownloadThread.instanceOfMap.contains(url)) {
      DownloadThread.instanceOfMap.remove(url);
    }
    // An existing entry for the same URL is replaced by the new location.
    DownloadThread.instanceOfMap += (url -> location);
  }

  //wird zur zeit nicht genutzt
  private def isDownloaded(url: String): Boolean = {
    return DownloadThread.instanceOfMap.contains(url);
  }

  /**
   * Copies the stream in 1024-byte chunks and returns false on any exception.
   */
  private def downloadArchive(url: String, filename: String): Boolean = {
    var in: BufferedInputStream = null
    var fout: FileOutputStream = null
    try {

      in = new BufferedInputStream(new URL(url).openStream());
      fout = new FileOutputStream(filename);

      val data = new Array[Byte](1024)
      var i = in.read(data, 0, 1024);
      while (i != -1) {
        fout.write(data, 0, i);
        i = in.read(data, 0, 1024);
      }
      return true;
    } catch {
      case e: Exception =>
    } finally {
      if (in != null) {
        in.close();
      }
      if (fout != null) {
        fout.close();
      }
    }
    return false;
  }
}

object DownloadThread {

  var downloadedItems: scala.collection.mutable.Map[String, String] = null;

  /**
   * Creates the shared map on first use.
   */
  def instanceOfMap(): scala.collection.mutable.Map[String, String] = {
    if (downloadedItems == null) {
      downloadedItems = scala.collection.mutable.Map();
    }
    return downloadedItems;
  }

}
