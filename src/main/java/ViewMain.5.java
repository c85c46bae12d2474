import entities.Invoice;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.util.Duration;
import org.bouncycastle.cms.CMSException;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;

public class ViewMain extends Application {

    private Functions myFunctions;
    
    private ReadXML readXML = new ReadXML();
    private Email email;
    private Sign sign = new Sign();

    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    private final List<Invoice>listFatture = new ArrayList<> ();
    private List<File>arrayFiles = new ArrayList<> ();
    private TabPane tabPaneYears = new TabPane();
    private TabPane tabPaneMonths = new TabPane();
    private Button btnSettings = new Button();

    private File directory;

    private static Preferences settings = preferences.node("settings");

    private PopOver popOverDirectory = new PopOver();
    private PopOver popOverTabYears = new PopOver();
    private PopOver popOverTabMonth = new PopOver();
    private PopOver popOverCedentePrestatore = new PopOver();
    private PopOver popOverCessionarioCommitente = new PopOver();
    private PopOver popOverContrassegnate = new PopOver();
    private PopOver popOverListFatture = new PopOver();
    private PopOver popOverButtonPrintAll = new PopOver();
    private PopOver popOverButtonDeleteFiles = new PopOver();
    private PopOver popOverButtonCompletaSemplificata = new PopOver();
    private PopOver popOverButtonOpenFolder = new PopOver();
    private PopOver popOverButtonExport = new PopOver();
    private PopOver popOverButtonPrint = new PopOver();
    private PopOver popOverButtonSignMark = new PopOver();

    private Timeline timelineDirectory;
    private Timeline timelineYears;
    private Timeline timelineMonth;
    private Timeline timelineCedentePrestatore;
    private Timeline timelineCessionarioCommitente;
    private Timeline timelineContrassegnate;
    private Timeline timelineFatture;
    private Timeline timelinePrintAll;
    private Timeline timelineDeleteFiles;
    private Timeline timelineCompletaSemplificata;
    private Timeline timelineOpenFolder;
    private Timeline timelineExport;
    private Timeline timelinePrint;
    private Timeline timelineSignMark;
    private Timeline timelineEnd;

    private HBox hboxCloseTutorial = new HBox();
    private HBox hboxHeader = new HBox();
    
    private Font customFontTitle = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);

    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();

    
    int errorLoading = 0;
    boolean interrompiCaricamento = false;
    private List<String> _listFattureContrassegnate;
    private boolean evitaAggiornaFattureFiltrate;

    /**
     * Accepts .msg, .eml, .xml, .p7m and .tsd (case-insensitive) and silently ignores any other
     * file. Each failure below adds one to errorLoading. This runs on the loading task's thread,
     * not the FX thread.
     */
    private void Load(File invoice, ReadXML xmlReader, Sign sign) {

        if (invoice.getName().toLowerCase().endsWith(".msg") || invoice.getName().toLowerCase().endsWith(".eml")
                || invoice.getName().toLowerCase().endsWith(".xml")
                || invoice.getName().toLowerCase().endsWith(".p7m") || invoice.getName().toLowerCase().endsWith(".tsd")) {
            if (invoice.getName().toLowerCase().endsWith(".msg") || invoice.getName().toLowerCase().endsWith(".eml")) {
                try {
                    // A new Email is built for each mail file and dropped afterwards. getMessage
                    // returns the path of the attachment it pulled out, or an empty string when
                    // there is none.
                    email = new Email(myFunctions);
                    String returnFile = email.getMessage(invoice.getAbsolutePath(), false).trim();
                    if (!returnFile.isEmpty()) {
                        // A signed attachment must be unwrapped first, and only an .xml payload is
                        // read. Any other payload counts as an error.
                        if (returnFile.toLowerCase().endsWith(".p7m") || returnFile.toLowerCase().endsWith(".tsd")) {
                            try {

                                String fileExtract = sign.extractSignAndMark(new File(returnFile), myFunctions, false);
                                if (fileExtract == null) {
                                    errorLoading++;
                                } else if (fileExtract.toLowerCase().endsWith(".xml")) {
                                    // The signed attachment, not the extracted XML, is kept as the
                                    // invoice's original path.
                                    ReadXML(xmlReader, fileExtract, returnFile, invoice.getName(), invoice.getAbsolutePath());
                                } else {
                                    errorLoading++;
                                }
                            } catch (CMSException | IOException ex) {
                                errorLoading++;
                            } catch (Exception ex) {
                                errorLoading++;
                            }
                        } else {
                            if (returnFile.toLowerCase().endsWith(".xml")) {
                               ReadXML(xmlReader, returnFile, returnFile, invoice.getName(), invoice.getAbsolutePath());
                            } else {
                                errorLoading++;
                            }
                        }
                    } else {
                        errorLoading++;
                    }
                    email = null;
                } catch (CMSException | IOException ex) {
                    errorLoading++;
                } catch (Exception ex) {
                    errorLoading++;
                }
            } else {
                if (invoice.getName().toLowerCase().endsWith(".p7m")
                        || invoice.getName().toLowerCase().endsWith(".tsd")) {
                    try {
                        String fileExtract = sign.extractSignAndMark(new File(invoice.getAbsolutePath()), myFunctions, false);
                        if (fileExtract == null) {
                            errorLoading++;
                        } else {
                            if (fileExtract.toLowerCase().endsWith(".xml")) {
                                // For a signed file on disk, the signed file itself is kept as the
                                // original path.
                                ReadXML(xmlReader, fileExtract, invoice.getAbsolutePath(), invoice.getName(), invoice.getAbsolutePath());
                            } else {
                                errorLoading++;
                            }
                        }
                    } catch (CMSException | IOException ex) {
                        errorLoading++;
                    } catch (Exception ex) {
                        errorLoading++;
                    }
                } else {
                    // A plain .xml file is its own work file, original path and source file.
                    ReadXML(xmlReader, invoice.getAbsolutePath(), invoice.getAbsolutePath(), invoice.getName(), invoice.getAbsolutePath());
                }

            }
        }
    }

    /**
     * Parses every invoice body in workfile and appends one Invoice per body to listFatture.
     * returnFilename becomes the invoice's original path. nomeFileSorgenteSuDisco is the file
     * found while scanning the folder.
     */
    private  void ReadXML(ReadXML xmlReader, final String workfile, final String returnFilename, final String originalFilename, final String nomeFileSorgenteSuDisco) {

        int bodyXML = 0;
        try {
            // Number of invoice bodies in the file. With 0 nothing is added and no error is
            // counted.
            bodyXML = xmlReader.readBodyXML(workfile);
            for (int i = 0; i < bodyXML; i++) {
                Invoice fattura = new Invoice("", "", "", "", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>());
                fattura = xmlReader.read(fattura, workfile, i);
                if (fattura != null) {
                    // The lot flag is set only when one file holds more than one body. For
                    // example, 3 bodies give 3 invoices, each with showLotto true.
                    fattura.setShowLotto(bodyXML > 1);                    
                    fattura.setShowMail(originalFilename.toLowerCase().endsWith(".msg") || originalFilename.toLowerCase().endsWith(".eml"));

                    fattura.setPathOriginale(returnFilename);
                    fattura.setNomeFileSorgenteSuDisco(nomeFileSorgenteSuDisco);

                    // _listFattureContrassegnate must be set before loading. Any exception in the
                    // loop, including one from a null list, stops the remaining bodies of this
                    // file and counts as a single error. Invoices already added stay in the list.
                    fattura.setIsContrassegnata(_listFattureContrassegnate.contains(fattura.getHashFatturaSuDisco()));

                    listFatture.add(fattura);
                } else {
                    errorLoading++;
                }
            }
        } catch (Exception e) {
            errorLoading++;
        }
    }

    /**
     * The check is an exact path match, so a subfolder of one of these system folders is still
     * accepted. A drive root is refused because it has no parent.
     */
    private Boolean VerifyLoading() {
        // Le cartelle di sistema non sono ammesse come directory di lavoro
        if (directory == null || directory.getParent() == null
                || directory.getAbsolutePath().equals(System.getenv("AppData"))
                || directory.getAbsolutePath().equals(System.getenv("SystemRoot"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramData"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramFiles"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramFiles(x86)"))) {
            myFunctions.notifier("Attenzione", "Directory di lavoro non disponibile, impossibile continuare!", Alert.AlertType.WARNING, 2500);
            return false;
        }
        return true;
    }

    /**
     * Scans the working directory and loads the invoices on a daemon thread, so a load still
     * running does not keep the JVM alive on exit.
     */
    private void Loading() {

        myFunctions.Logga("Inizio loading fatture");

        if (!VerifyLoading()) {
            myFunctions.Logga("Verifica loading fallita");
            return;
        }
        
        // This flag is set before the scan starts and is not cleared in this method.
        evitaAggiornaFattureFiltrate = true;
        
        myFunctions.Logga("directory=" + directory.getAbsolutePath());
        File directoryRoot = directory;

        // If the walk fails, arrayFiles stays this cleared list and loading goes on with zero
        // files.
        arrayFiles.clear();
        try {
            // The walk descends at most 10 levels below the directory. The cap of 1,000,000 is
            // applied before filtering, so folders and non-invoice files also count toward it.
            arrayFiles = Files.walk(Paths.get(directory.getAbsolutePath()), 10)
                    .limit(1000000)
                    .filter(p -> p.toString().toLowerCase().endsWith(".xml")
                    || p.toString().toLowerCase().endsWith(".eml")
                    || p.toString().toLowerCase().endsWith(".msg")
                    || p.toString().toLowerCase().endsWith(".p7m")
                    || p.toString().toLowerCase().endsWith(".tsd")
                    )
                    .map(Path::toFile)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            myFunctions.Logga("IOException:"+ e.getMessage());
            e.printStackTrace();
        }catch(Exception ex) {
            myFunctions.Logga("Exception:"+ ex.getMessage());
            ex.printStackTrace();
        }        

        myFunctions.Logga("   arrayFiles.size="+ arrayFiles.size());

        // Counters and the invoice list are reset before the task starts, because the task only
        // appends to them.
        errorLoading = 0;
        interrompiCaricamento = false;
        listFatture.clear();
        // The folder is remembered only after it has passed VerifyLoading.
        settings.put("directoryDefault", directoryRoot.getAbsolutePath());

        Loader();

        final Task<Boolean> task = new Task<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                updateMessage("Caricamento...");
                LoadInvoice();
                return true;
            }

            private void LoadInvoice() {
                AtomicInteger progress = new AtomicInteger();
                arrayFiles.stream().forEach((File file) -> {
                            // Setting interrompiCaricamento skips the files that are not yet
                            // processed. The file currently being loaded still finishes.
                            if (!interrompiCaricamento) {
                                progress.incrementAndGet();
                                Load(file, readXML, sign);
                                updateProgress(progress.get() + 1, arrayFiles.size());
                                // The percentage is rounded to the nearest whole number. For
                                // example, 50 of 200 files gives 25%.
                                updateMessage("Caricamento (" + String.valueOf(Math.round((double) progress.get() / (double) arrayFiles.size() * 100.00d)) + "%)");
                            }
                        }
                );
            }
        };

        task.setOnRunning((WorkerStateEvent event) -> {
            _lambda$26(task, event);
        });

        task.setOnSucceeded((WorkerStateEvent event) -> {
            _lambda$28(task, directoryRoot, event);
        });

        Thread th = new Thread(task);
        th.setDaemon(true);
        th.start();
    }

    /**
     * Rebuilds the year tabs: a fixed "Tutti gli anni" tab with id "0", then one tab per distinct
     * invoice year in ascending order, each with the year as its id.
     */
    private void CaricaAnniFatture() {
        tabPaneYears.getTabs().clear();
        
        Tab tabAllYears = new Tab();
        tabAllYears.setClosable(false);
        tabAllYears.setId("0");

        Label labelAllYears = new Label("Tutti gli anni");
        labelAllYears.setFont(customFontTitle);
        tabAllYears.setGraphic(labelAllYears);
        tabPaneYears.getStyleClass().add("tab-pane-year");
        tabPaneYears.getTabs().add(tabAllYears);

        // Invoices are grouped by exact date, so every group shares one date and its first invoice
        // is enough to get the year.
        final Map<Date, List<Invoice>> mapListFatture = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getDataFattura));

        List<Integer> anni = new ArrayList<>();
        for (Map.Entry<Date, List<Invoice>> entry : mapListFatture.entrySet()) {
            Invoice fattura = entry.getValue().get(0);
                // The year is taken in the default time zone of the JVM.
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(fattura.getDataFattura());                        
                int year = calendar.get(Calendar.YEAR);               
                if( !anni.contains(year) ) {
                    anni.add(year);
                }
        }
        
        final Comparator<? super Integer> comparatorInvoice_byData = new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return (o1.compareTo (o2));
            }
        };
        Collections.sort(anni, comparatorInvoice_byData);        

        for (int i = 0; i < anni.size(); i++) {
            Tab tab = new Tab();
            tab.setClosable(false);
            tab.setId(String.valueOf(anni.get(i)));

            Label labelYear = new Label(String.valueOf(anni.get(i)));
            labelYear.setFont(customFontTitle);
            tab.setGraphic(labelYear);
            tabPaneYears.getTabs().add(tab);
        }

    }

    /**
     * Locks or unlocks the main controls together, for example while the tutorial runs.
     */
    private void DisableControl(Boolean Disable) {
        tabPaneYears.setDisable(Disable);
        tabPaneMonths.setDisable(Disable);
        splitPaneMain.setDisable(Disable);
        splitPaneGlobal.setDisable(Disable);
        btnSettings.setDisable(Disable);
    }

    /**
     * All timelines start at the same moment, and each fires once after its own delay. The first
     * fires at 1 s, the next at 6.5 s, then one every 2 s up to 32.5 s.
     */
    private void ShowTutorial(final Node node) {
        DisableControl(true);
        
        // The close button is shown only while the tutorial runs. CloseTutorial removes it again.
        hboxHeader.getChildren().add(hboxCloseTutorial);
        
        timelineDirectory = new Timeline(new KeyFrame(Duration.millis(1000), (ActionEvent ae) -> {
            _lambda$31(ae);
        }));
        timelineDirectory.play();
        
        timelineYears = new Timeline(new KeyFrame(Duration.millis(6500), (ActionEvent ae) -> {
            _lambda$32(ae);
        }));
        timelineYears.play();
        
        timelineMonth = new Timeline(new KeyFrame(Duration.millis(8500), (ActionEvent ae) -> {
            _lambda$33(ae);
        }));
        timelineMonth.play();
        
        timelineCedentePrestatore = new Timeline(new KeyFrame(Duration.millis(10500), (ActionEvent ae) -> {
            _lambda$34(ae);
        }));
        timelineCedentePrestatore.play();

        timelineCessionarioCommitente = new Timeline(new KeyFrame(Duration.millis(12500), (ActionEvent ae) -> {
            _lambda$35(ae);
        }));
        timelineCessionarioCommitente.play();
        
        timelineContrassegnate = new Timeline(new KeyFrame(Duration.millis(14500), (ActionEvent ae) -> {
            _lambda$36(ae);
        }));
        timelineContrassegnate.play();
                
        timelineFatture = new Timeline(new KeyFrame(Duration.millis(16500), (ActionEvent ae) -> {
            _lambda$37(ae);
        }));
        timelineFatture.play();
        
        timelinePrintAll = new Timeline(new KeyFrame(Duration.millis(18500), (ActionEvent ae) -> {
            _lambda$38(ae);
        }));
        timelinePrintAll.play();
        
        timelineDeleteFiles = new Timeline(new KeyFrame(Duration.millis(20500), (ActionEvent ae) -> {
            _lambda$39(ae);
        }));
        timelineDeleteFiles.play();
        
        timelineCompletaSemplificata = new Timeline(new KeyFrame(Duration.millis(22500), (ActionEvent ae) -> {
            _lambda$40(ae);
        }));
        timelineCompletaSemplificata.play();

        timelineOpenFolder = new Timeline(new KeyFrame(Duration.millis(24500), (ActionEvent ae) -> {
            _lambda$41(ae);
        }));
        timelineOpenFolder.play();
        
        timelineExport = new Timeline(new KeyFrame(Duration.millis(26500), (ActionEvent ae) -> {
            _lambda$42(ae);
        }));
        timelineExport.play();

        timelinePrint = new Timeline(new KeyFrame(Duration.millis(28500), (ActionEvent ae) -> {
            _lambda$43(ae);
        }));
        timelinePrint.play();
        
        timelineSignMark = new Timeline(new KeyFrame(Duration.millis(30500), (ActionEvent ae) -> {
            _lambda$44(ae);
        }));
        timelineSignMark.play();

        timelineEnd = new Timeline(new KeyFrame(Duration.millis(32500), (ActionEvent ae) -> {
            _lambda$45(ae);
        }));
        timelineEnd.play();
    }

    /**
     * ShowTutorial must have run first, because every timeline field is dereferenced here and they
     * are null until then.
     */
    private void CloseTutorial() {
        // Stopping the pending timelines keeps later tutorial steps from firing after the tutorial
        // is closed.
        if(timelineDirectory.getStatus()==Timeline.Status.RUNNING) {
            timelineDirectory.stop();
        }
        popOverDirectory.hide();

        if(timelineYears.getStatus()==Timeline.Status.RUNNING) {
            timelineYears.stop();
        }
        popOverTabYears.hide();

        if(timelineMonth.getStatus()==Timeline.Status.RUNNING) {
            timelineMonth.stop();
        }
        popOverTabMonth.hide();

        if(timelineCedentePrestatore.getStatus()==Timeline.Status.RUNNING) {
            timelineCedentePrestatore.stop();
        }
        popOverCedentePrestatore.hide();

        if(timelineCessionarioCommitente.getStatus()==Timeline.Status.RUNNING) {
            timelineCessionarioCommitente.stop();
        }
        popOverCessionarioCommitente.hide();
        
        if(timelineContrassegnate.getStatus()==Timeline.Status.RUNNING) {
            timelineContrassegnate.stop();
        }
        popOverContrassegnate.hide();
        
        if(timelineFatture.getStatus()==Timeline.Status.RUNNING) {
            timelineFatture.stop();
        }
        popOverListFatture.hide();
        
        if(timelinePrintAll.getStatus()==Timeline.Status.RUNNING) {
            timelinePrintAll.stop();
        }
        popOverButtonPrintAll.hide();

        if(timelineDeleteFiles.getStatus()==Timeline.Status.RUNNING) {
            timelineDeleteFiles.stop();
        }
        popOverButtonDeleteFiles.hide();

        if(timelineCompletaSemplificata.getStatus()==Timeline.Status.RUNNING) {
            timelineCompletaSemplificata.stop();
        }
        popOverButtonCompletaSemplificata.hide();

        if(timelineOpenFolder.getStatus()==Timeline.Status.RUNNING) {
            timelineOpenFolder.stop();
        }
        popOverButtonOpenFolder.hide();

        if(timelineExport.getStatus()==Timeline.Status.RUNNING) {
            timelineExport.stop();
        }
        popOverButtonExport.hide();

        if(timelinePrint.getStatus()==Timeline.Status.RUNNING) {
            timelinePrint.stop();
        }
        popOverButtonPrint.hide();

        if(timelineSignMark.getStatus()==Timeline.Status.RUNNING) {
            timelineSignMark.stop();
        }
        popOverButtonSignMark.hide();

        if(timelineEnd.getStatus()==Timeline.Status.RUNNING) {
            timelineEnd.stop();
        }

        
        DisableControl(false);
        
        hboxHeader.getChildren().remove(hboxCloseTutorial);        
    }
    
        /**
         * Renders the invoice through the stylesheet and opens the result with the desktop's
         * default application.
         */
        private void Apri(final String filename) {
        // Cursor changes go through runLater so this method can be called from a background
        // thread.
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.WAIT);
         });

        String returnFilename = myFunctions.applyStyleSheetsXml(new File(filename));
        final File lFile = new File(returnFilename);
        // The generated file is marked read-only before it is opened.
        lFile.setReadOnly();
        DesktopApi.open(lFile);
        
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.DEFAULT);
         });                

    }


}
