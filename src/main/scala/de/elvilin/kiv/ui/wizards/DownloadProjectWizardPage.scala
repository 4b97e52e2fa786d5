/*
 * Builds a wizard page with two tabs for fetching a KIV project archive: one downloads from a
 * typed URL, the other from an exercise list read from an update URL as lines of "name#url".
 * Either download runs a DownloadThread under a progress dialog. On success the saved file path
 * and project name go to the ArchiveWizardPage, which is then shown. The field canFlip drives the
 * Next button and is set from the active tab, the list selection and the DownloadThread map of
 * finished downloads from URL to local file.
 */
package de.elvilin.kiv.ui.wizards

import org.eclipse.jface.wizard.WizardPage
import org.eclipse.swt.widgets.TabFolder
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionAdapter
import org.eclipse.swt.widgets.TabItem
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Text
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.List

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import java.net.URL;

import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.FileDialog
import org.eclipse.ui.PlatformUI;
import org.eclipse.jface.dialogs.Dialog
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import java.io.BufferedInputStream;

object DownloadProjectWizardPage {
  var path: String = ""
  private val SIZING_TEXT_FIELD_WIDTH = 250
}

class DownloadProjectWizardPage(archiveWizardPage: ArchiveWizardPage) extends WizardPage("Import existing KIV Project") {

  var tabFolder: TabFolder = _;
  var tabDownloadWithLink: TabItem = _;
  var tabDownloadFromList: TabItem = _;

  var urlLabel: Label = _;
  var urlText: Text = _;
  var updateText: Text = _;
  var downloadButton: Button = _;
  var updateButton: Button = _;
  var downloadFromListButton: Button = _;
  var list: List = _;

  /**
   * Kept from createControl so downloadArchiveThread can open its progress dialog on the page's
   * shell.
   */
  var parent: Composite = null;
  /**
   * Set only after the exercise list was read without error; until then each switch to the list
   * tab reads it again.
   */
  var initList = false;
  /**
   * Returned by canFlipToNextPage; true once the current tab has a finished download to import.
   */
  var canFlip = false;
  {
    setTitle("Download KIV Project");
    setDescription("Description");
  }

  val updateUrl = "http://";
  val downloadDescription = "Enter the URL of a KIV Project Archive. After the download, you will be able to Import the archive";
  val listDescription = "Select a exercise to download";
  val downloadErrorMessage = "Could not obtain new exerciselist, check internet connection or path";

  /**
   * Builds the tab folder and both tabs; every listener set up here relies on the fields filled in
   * this method.
   */
  override def createControl(parent: Composite) {
    this.parent = parent;
    initializeDialogUnits(parent);
    val composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new FillLayout(SWT.VERTICAL));
    tabFolder = new TabFolder(composite, SWT.NONE)
    tabFolder.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(event: SelectionEvent) = {
        // The folder is single-selection, so the first entry of getSelection is the newly chosen
        // tab.
        tabChangedAction(tabFolder.getSelection()(0))
      }
    });

    tabDownloadWithLink = new TabItem(tabFolder, SWT.NONE);
    tabDownloadWithLink.setText("Download with link");

    var compositeDownload = new Composite(tabFolder, SWT.NONE);
    var gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    compositeDownload.setLayout(gridLayout);

    tabDownloadWithLink.setControl(compositeDownload);
    urlLabel = new Label(compositeDownload, SWT.NONE);
    urlLabel.setText("Download URL");
    urlText = new Text(compositeDownload, SWT.BORDER);
    var gd: GridData = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    urlText.setLayoutData(gd);
    urlText.setText("http://");
    downloadButton = new Button(compositeDownload, SWT.PUSH);
    downloadButton.setText("Download");
    downloadButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) {

        var shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
        var fd = new FileDialog(shell, SWT.SAVE);
        fd.setText("Save font");
        var filterExt = Array("*.zip");
        fd.setFileName("Exercise.zip");
        fd.setFilterExtensions(filterExt);
        var filename = fd.open()

        if (filename != null) {
          downloadArchiveThread(urlText.getText(), filename, "Exercise");
        }
      }
    });

    tabDownloadFromList = new TabItem(tabFolder, SWT.NONE);
    tabDownloadFromList.setText("Download from List");
    val compositeList = new Composite(tabFolder, SWT.NONE);
    gridLayout = new GridLayout();
    gridLayout.numColumns = 1;
    compositeList.setLayout(gridLayout);
    tabDownloadFromList.setControl(compositeList);

    var label = new Label(compositeList, SWT.NONE);
    label.setText("Update url:");
    updateText = new Text(compositeList, SWT.BORDER);
    updateText.setText(updateUrl);
    gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    updateText.setLayoutData(gd);
    var label1 = new Label(compositeList, SWT.NONE);
    label1.setText("Exercises:");
    list = new List(compositeList, SWT.BORDER);
    list.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) {

        if (list.getSelectionIndex() == -1) {

        } else {
          // Items have the form "name - url", and the URL part is looked up among finished
          // downloads. For example, "Lab1 - u" with u mapped to a saved file sets the archive path
          // to that file and the project name to "Lab1".
          var item = list.getItem(list.getSelectionIndex())

          if (DownloadThread.instanceOfMap.contains(item.split(" - ")(1))) {
            canFlip = true;
            archiveWizardPage.setPath(DownloadThread.instanceOfMap.get(item.split(" - ")(1)).get);
            archiveWizardPage.setProjectName(item.split(" - ")(0));
          } else {
            canFlip = false;
          }
        }

      }
    });
    gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.horizontalAlignment = GridData.FILL;
    list.setLayoutData(gd);
    // Ten placeholder entries fill the list until the first refresh, which removes all items.
    for (i <- 1 to 10) {
      list.add("Exercise " + i)
    }

    val lineComposite = new Composite(compositeList, SWT.NONE);
    gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    lineComposite.setLayout(gridLayout);
    updateButton = new Button(lineComposite, SWT.PUSH);
    updateButton.setText("Refresh exerciselist");
    updateButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) {
        fillExerciseList();
      }
    });
    downloadFromListButton = new Button(lineComposite, SWT.PUSH);
    downloadFromListButton.setText("Download");
    downloadFromListButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) {

        if (list.getSelectionIndex() == -1) {

        } else {
          var item = list.getItem(list.getSelectionIndex())

          var shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
          var fd = new FileDialog(shell, SWT.SAVE);
          fd.setText("Save font");
          var filterExt = Array("*.zip");
          fd.setFileName(item.split(" - ")(0) + ".zip");
          fd.setFilterExtensions(filterExt);
          var filename = fd.open()

          if (filename != null) {
            // The URL part of the selected item is downloaded, and the name part becomes both the
            // suggested file name and the project name.
            downloadArchiveThread(item.split(" - ")(1), filename, item.split(" - ")(0));
          }
        }

      }
    });

    // The page counts as complete from the start, while Next stays disabled until a download
    // finishes or the link tab is chosen.
    canFlip = false;
    setPageComplete(true);
    setErrorMessage(null);
    setMessage(null);
    setControl(composite);
    Dialog.applyDialogFont(composite);
  }

  def getDownloadUrl(): String = {
    return urlText.getText();
  }

  /**
   * The link tab always allows Next; the list tab allows it only when the selected item's URL is
   * already in the download map. The first visit to the list tab also loads the list.
   */
  private def tabChangedAction(selectedTabItem: TabItem) = {

    setErrorMessage(null);

    if (selectedTabItem == tabDownloadWithLink) {
      setDescription(downloadDescription);
      canFlip = true;
    } else {
      setDescription(listDescription);

      if (list.getSelectionIndex() == -1) {
        canFlip = false;
      } else {
        var item = list.getItem(list.getSelectionIndex());

        if (DownloadThread.instanceOfMap.contains(item.split(" - ")(1))) {
          canFlip = true;
        } else {
          canFlip = false;
        }
      }

      if (!initList) {
        fillExerciseList();
      }
    }

  }

  private def fillExerciseList() {
    setDescription("Refreshing list");
    list.removeAll();
    // The list is read on its own thread, so a slow server does not hold up the workbench; the
    // page is filled on the UI thread, unless it was closed meanwhile.
    val url = updateText.getText()
    // downloadString blocks on the network, so it runs off the UI thread, and the SWT widgets are
    // touched only in the asyncExec runnable.
    new Thread(() => { val s = downloadString(url)
    list.getDisplay().asyncExec(new Runnable() {
      def run() {
        if (list.isDisposed()) return
        setErrorMessage(null);
        // downloadString returns the text "error" on any exception, which is the failure marker
        // checked here.
        if (s == "error") {
          setErrorMessage("Update source is not valid");
        } else {
          // each line has the form "name#url"
          for (str <- s.split("\n")) {
            list.add(str.replace("#", " - "));
          }
          setDescription(listDescription);
          // Clearing the map forgets earlier downloads, so after a refresh every item must be
          // downloaded again before Next is enabled.
          DownloadThread.instanceOfMap.clear();
          initList = true;
        }
      }

    })}).start()
  }

  /**
   * With fork and cancelable set, run executes op on another thread and returns once op finishes
   * or is cancelled. Only then are succeeded and abort read, and a cancel sets abort so no error
   * is shown.
   */
  private def downloadArchiveThread(url: String, filename: String, projectName: String) {

    val op = new DownloadThread(url, filename);
    new ProgressMonitorDialog(parent.getShell()).run(true, true, op);
    if (op.succeeded) {
      canFlip = true;
      switchPage(filename, projectName);
    } else {
      if (!op.abort) {
        setErrorMessage("URL not Valid or no Internetconnection");
      }
    }
  }

  /**
   * Reads the whole response in 1024-byte chunks using the platform default charset and returns
   * "error" if opening or reading fails. The stream is closed once opened.
   */
  private def downloadString(url: String): String = {
    var in: BufferedInputStream = null
    try {
      in = new BufferedInputStream(new URL(url).openStream());
      val data = new Array[Byte](1024)
      val sb: StringBuffer = new StringBuffer("")
      var n = in.read(data, 0, 1024)
      while (n != -1) {
        sb.append(new String(data, 0, n))
        n = in.read(data, 0, 1024)
      }
      return sb.toString();
    } catch {
      case e: Exception =>
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return "error";
  }

  /**
   * Passes the saved file and project name to the archive page before showing it, so that page
   * opens already filled.
   */
  private def switchPage(filename: String, projectName: String) {
    setErrorMessage(null);
    archiveWizardPage.setPath(filename);
    archiveWizardPage.setProjectName(projectName);
    getContainer().showPage(archiveWizardPage);
  }

  override def canFlipToNextPage(): Boolean = {
    canFlip;
  }
}
