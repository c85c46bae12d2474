import entities.Feed;
import entities.Invoice;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import org.controlsfx.control.PopOver;
import utility.Functions;

/**
 * Main JavaFX view for browsing invoices. It loads a directory of invoices, shows them filtered by
 * year, month and the two parties, shows a news feed, and runs a step-by-step tutorial built from
 * popovers.
 */
public class ViewMain extends Application
{
    // Colori
    private Color colAzzurro        = Color.rgb(46, 175, 235);
    // Oggetto che gestisce le funzioni generiche
    private Functions myFunctions;
    // Scena
    private Scene sceneMain         = new Scene(new Group(), colAzzurroTenue);
    // Liste utilizzate per la lista dei Cedente Prestatore e Cessionario Commitente
    private ListView<Invoice> listViewCedentePrestatore           = new ListView<>();
    private ListView<Invoice> listViewCessionarioCommittente      = new ListView<>();
    private ListView<Invoice> listViewFatture                     = new ListView<>();
    // Lista delle fatture elettroniche
    private final List<Invoice> listFatture                       = new ArrayList<>();
    // TabPane sulla quale vengono elencati gli anni relativi alle fatture
    private TabPane tabPaneYears                                  = new TabPane();
    // TabPane sulla quale vengono elencati i mesi relativi alle fatture
    private TabPane tabPaneMonths                                 = new TabPane();
    // Lista filtrata relativa alle news
    private FilteredList<Feed> listFilterFeed;
    // Lista ArrayList relativa alle news
    private List<Feed> listFeed = new ArrayList<>();
    // ListView relativa alle news
    private ListView<Feed> listViewFeed = new ListView<>();
    // Messaggio - no feed found
    private Label  lblNoFeedFound = new Label("(Nessuna notizia trovata)");
    // Bottone settings
    private Button btnSettings = new Button();
    // Preference per salvare le impostazioni
    private static Preferences settings = preferences.node("settings");
    // Label relativo al nome della directory contenente le fatture
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    // PopOver
    private PopOver popOverPrint            = new PopOver();
    private PopOver popOverConfigProxy      = new PopOver();
    /**
     * The numbers 0 to 13 give the tutorial order. Each show...Help handler hides the popover of
     * the step before it and stores its own popover here, so the next step can hide it.
     */
    private PopOver popOverDirectory                = new PopOver(); //0
    private PopOver popOverTabYears                 = new PopOver(); //1
    private PopOver popOverTabMonth                 = new PopOver(); //2
    private PopOver popOverCedentePrestatore        = new PopOver(); //3
    private PopOver popOverCessionarioCommitente    = new PopOver(); //4
    private PopOver popOverContrassegnate           = new PopOver(); //5
    private PopOver popOverListFatture              = new PopOver(); //6
    private PopOver popOverButtonPrintAll           = new PopOver(); //7
    private PopOver popOverButtonDeleteFiles        = new PopOver(); //8
    private PopOver popOverButtonCompletaSemplificata = new PopOver(); //9
    private PopOver popOverButtonOpenFolder         = new PopOver(); //10
    private PopOver popOverButtonExport             = new PopOver(); //11
    private PopOver popOverButtonPrint              = new PopOver(); //12
    private PopOver popOverButtonSignMark           = new PopOver(); //13
    // HBox relativo alla scritta di chiudere il tutorial
    private HBox hboxCloseTutorial = new HBox();
    // Stage relativa al loading delle fatture
    private Stage loaderStage;
    // Label relativa al progress bar di progresso del loading
    private Label labelProgress = new Label();
    // ProgressBar relativa al progresso del loading
    private ProgressBar pProgress = new ProgressBar();
    // HBox relativo all'intestazione
    private HBox hboxHeader = new HBox();
    // Bottoni della scena e relative immagini
    private Button  btnPrint = new Button("", new ImageView
        (new Image(getClass().getResource("res/print.png").toString())));
    private Button  btnDeleteFiles = new Button("", new ImageView
        (new Image(getClass().getResource("res/delete.png").toString())));
    private Stage mainStage = new Stage();
    private Button  btnOpenFolder = new Button("", new ImageView
        (new Image(getClass().getResource("res/more.png").toString())));
    private Button  btnExportFile = new Button("", new ImageView
        (new Image(getClass().getResource("res/download.png").toString())));
    private Button  btnPrintFile = new Button("", new ImageView
        (new Image(getClass().getResource("res/print.png").toString())));
    private Button  btnVerifySign = new Button("", new ImageView
        (new Image(getClass().getResource("res/verifySign.png").toString())));
    // Numero di documenti non importati per errori in fase di caricamento
    int errorLoading = 0;
    // Viene settata a true quando si vuole interrompere il caricamento
    boolean interrompiCaricamento = false;
    // ComboBox - SwitchView
    private ComboBox comboBoxStileFattura;
    // TextField - Proxy Indirizzo IP
    private TextField tbProxyIndirizzoIP;
    // TextField - Proxy Porta
    private TextField tbProxyPorta;
    // TextField - Proxy Username
    private TextField tbProxyUsername;
    // PasswordField - Proxy Password
    private PasswordField   tbProxyPassword;
    // ComboBox - Fatture contrassegnate
    private ComboBox    comboBoxContrassegnate;
    // Identifica se in fase di caricamento deve essere evitato l'aggiornamento delle liste
    private boolean evitaAggiornaFattureFiltrate;
    // Stage relativo alla popup delle condizioni d'uso
    Stage           popupCondizioniUso = new Stage();


    /**
     * Metodo chiamato quando il listener rileva che il caricamento delle news è avvenuto con successo.
     *
     * @param e
     */
    private void onFeedLoadSucceeded(WorkerStateEvent e)
    {
        // Setta il messaggio 'Nessuna notizia trovata' da visualizzare a schermo
        listViewFeed.setPlaceholder(lblNoFeedFound);
        // Crea la lista filtrata con tutte le news
        listFilterFeed = new FilteredList<>(FXCollections.observableList(listFeed), FeedMessage -> true);
        // Aggiunge la lista filtrata alla lista delle news da visualizzare
        listViewFeed.setItems(listFilterFeed);
    }


    /**
     * Metodo chiamato all'avvio del caricamento delle fatture.
     *
     * @param task
     * @param e
     */
    private void onLoadingStarted(Task task, WorkerStateEvent e)
    {
        // The cursor change is queued on the FX thread rather than applied inline, like the
        // matching reset in onLoadingSucceeded.
        Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));
        // Associa la label del progresso del caricamento al metodo di caricamento
        labelProgress.textProperty().bind(task.messageProperty());
        // Associa la barra del progresso del caricamento al metodo di caricamento
        pProgress.progressProperty().bind(task.progressProperty());
        // Disabilita i controlli dello Stage principale
        DisableControl(true);
    }


    /**
     * Metodo chiamato al termine del caricamento delle fatture.
     *
     * @param task
     * @param directory
     * @param e
     */
    private void onLoadingSucceeded(Task task, File directory, WorkerStateEvent e)
    {
        // Restores the cursor set to WAIT in onLoadingStarted.
        Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
        // Associa la label del progresso del caricamento al metodo di caricamento
        labelProgress.textProperty().bind(task.messageProperty());
        // Disassocia la barra del progresso del caricamento dal metodo di caricamento
        pProgress.progressProperty().unbind();
        // Porta la barra del progresso del caricamento al completamento
        pProgress.setProgress(1);
        // Chiude l'interfaccia di blocco del caricamento
        loaderStage.close();
        // Abilita i controlli dello Stage principale
        DisableControl(false);
        // Setta come titolo dello stage "MyInvoice"
        mainStage.setTitle("MyInvoice");
        // Costruisce la lista delle fatture
        BuildListView();
        // Avvia la procedura per la costruzione della struttura dati contenente gli anni e i mesi relativi
        Platform.runLater(new Runnable()
        {
            // Queued after BuildListView, so the year and month tabs are built in a later FX pulse
            // than the invoice list.
            @Override
            public void run()
            {
                myFunctions.Logga("Inizio Run loading fatture CaricaAnniFatture");
                CaricaAnniFatture();
                // Selects the first month tab only after CaricaAnniFatture has created the tabs.
                tabPaneMonths.getSelectionModel().select(0);
                myFunctions.Logga("Fine Run loading fatture CaricaAnniFatture");
            }
        });
        // Logs the loaded and failed counts once loading has finished.
        myFunctions.Logga("Loading fatture terminato");
        myFunctions.Logga("   listFatture.size=" + listFatture.size());
        myFunctions.Logga("   errorLoading=" + errorLoading);
        // The flag is reset after the notice so the next load is not reported as interrupted.
        if(interrompiCaricamento)
        {
            myFunctions.notifier("Attenzione",
                  "Il caricamento è stato interrotto dall'utente",
                  Alert.AlertType.ERROR, 2500);
            interrompiCaricamento=false;
        }
        // The message is singular or plural by count. For example, 1 gives the singular sentence
        // and 3 gives "3 documenti non sono stati importati...".
        if(errorLoading > 0)
        {
            String strMsg = "Un documento non è stato importato per errori durante l'elaborazione!";
            if(errorLoading>1)
            {
                strMsg = String.format("%d documenti non sono stati importati per errori durante l'elaborazione!", errorLoading);
            }
            myFunctions.notifier("Attenzione",
                  strMsg,
                  Alert.AlertType.WARNING, 5000);
        }
        // A null stylesheet only raises a warning. The invoices stay loaded either way.
        if(myFunctions.getStyleSheetsFatt() == null)
        {
            myFunctions.notifier("Attenzione",
                  "Non è stato associato un foglio di stile!\nControllare le impostazioni!",
                  Alert.AlertType.WARNING, 5000);
        }
        // Only a load that found at least one invoice is remembered. An empty result leaves the
        // saved directoryDefault and the directory label as they were.
        if (listFatture.size() > 0)
        {
            // This block is queued, so it runs after the rest of this method, including the reset
            // further down. It therefore sets and clears the flag itself rather than relying on
            // the surrounding code.
            Platform.runLater(new Runnable()
            {
                @Override
                public void run()
                {
                    myFunctions.Logga("Inizio Run loading fatture listFatture");
                    // While true, selection listeners skip refreshing the filtered invoices. This
                    // avoids a refresh for each of the three intermediate selections below.
                    evitaAggiornaFattureFiltrate = true;
                    listViewCedentePrestatore.getSelectionModel().select(0);
                    listViewCessionarioCommittente.getSelectionModel().select(0);
                    listViewFatture.getSelectionModel().select(0);
                    // Cleared straight after the three selections, so later selections by the user
                    // refresh the list again.
                    evitaAggiornaFattureFiltrate = false;
                    myFunctions.Logga("Fine Run loading fatture listFatture");
                }
            });

            // Registra: directoryDefault
            settings.put("directoryDefault", directory.getAbsolutePath());

            // Label di path directory
            labelNomeDirectory.setText(directory.getAbsolutePath());
            // The bold azure style marks that a directory is loaded. It replaces the placeholder
            // text "(Nessuna directory selezionata)".
            labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12));
            labelNomeDirectory.setTextFill(colAzzurro);
        }
        else
        {
            // With no invoices found, the user is only notified. Nothing about the previous
            // directory is overwritten.
            myFunctions.notifier("Attenzione",
                                "Nessuna fattura elettronica trovata!\nCambiare la directory di lavoro.",
                                                Alert.AlertType.WARNING, 2500);
        }
        // This clears the flag in the current call. The queued block above sets and clears it
        // again when it runs.
        evitaAggiornaFattureFiltrate = false;
        myFunctions.Logga("Fine loading fatture");
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del bottone Settings.
     *
     * @param ae
     */
    private void showSettingsHelp(ActionEvent ae)
    {
        Label lblSettings = new Label("Seleziona la cartella di lavoro contenente le fatture elettroniche da consultare\n" +
                                              "ed il foglio di stile desiderato per poterle visualizzare.");
        lblSettings.setFont(Font.font("Arial", 12));
        // This is the first tutorial step. The popover is kept in popOverDirectory so
        // showYearsHelp can hide it.
        popOverDirectory = Functions.popover(btnSettings, PopOver.ArrowLocation.TOP_LEFT,
                             FXCollections.observableArrayList
                          (new ImageView(new Image(getClass().getResource("res/1.png").toString())), lblSettings),
                                   false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del tabPaneYears.
     *
     * @param ae
     */
    private void showYearsHelp(ActionEvent ae)
    {
        // Each step hides the previous step's popover before showing its own, so only one tutorial
        // popover is visible at a time.
        popOverDirectory.hide();
        Label lblYears = new Label("Seleziona l'anno di interesse");
        lblYears.setFont(Font.font("Arial", 12));
        popOverTabYears = Functions.popover(tabPaneYears, PopOver.ArrowLocation.TOP_LEFT,
                                FXCollections.observableArrayList
                          (new ImageView(new Image(getClass().getResource("res/2.png").toString())), lblYears),
                                   false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del tabPaneMonths.
     *
     * @param ae
     */
    private void showMonthHelp(ActionEvent ae)
    {
        popOverTabYears.hide();
        Label lblMonth = new Label("Seleziona il mese di interesse");
        lblMonth.setFont(Font.font("Arial", 12));
        popOverTabMonth = Functions.popover(tabPaneMonths, PopOver.ArrowLocation.TOP_LEFT,
                                FXCollections.observableArrayList
                          (new ImageView(new Image(getClass().getResource("res/3.png").toString())), lblMonth),
                                  false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del listViewCedentePrestatore.
     *
     * @param ae
     */
    private void showCedentePrestatoreHelp(ActionEvent ae)
    {
        popOverTabMonth.hide();
        Label lblListCedentePrestatore = new Label("Seleziona il Cedente Prestatore");
        lblListCedentePrestatore.setFont(Font.font("Arial", 12));
        popOverCedentePrestatore = Functions.popover(listViewCedentePrestatore, PopOver.ArrowLocation.BOTTOM_LEFT,
                                             FXCollections.observableArrayList
                                        (new ImageView(new Image(getClass().getResource("res/4.png").toString())),
                                                                               lblListCedentePrestatore),
                                      false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del listViewCessionarioCommittente.
     *
     * @param ae
     */
    private void showCessionarioCommittenteHelp(ActionEvent ae)
    {
        popOverCedentePrestatore.hide();
        Label lblListCessionarioCommitente = new Label("Seleziona il Cessionario Commitente");
        lblListCessionarioCommitente.setFont(Font.font("Arial", 12));
        popOverCessionarioCommitente = Functions.popover(listViewCessionarioCommittente, PopOver.ArrowLocation.BOTTOM_LEFT,
                                             FXCollections.observableArrayList
                                        (new ImageView(new Image(getClass().getResource("res/5.png").toString())),
                                                                          lblListCessionarioCommitente),
                                      false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del comboBoxContrassegnate.
     *
     * @param ae
     */
    private void showContrassegnateHelp(ActionEvent ae)
    {
        popOverCessionarioCommitente.hide();
        Label lblContrassegnate = new Label("Visualizza tutte le fatture o solo le contrassegnate");
        lblContrassegnate.setFont(Font.font("Arial", 12));
        popOverContrassegnate = Functions.popover(comboBoxContrassegnate, PopOver.ArrowLocation.BOTTOM_LEFT,
                                              FXCollections.observableArrayList
                                        (new ImageView(new Image(getClass().getResource("res/6.png").toString())),
                                         lblContrassegnate), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del listViewFatture.
     *
     * @param ae
     */
    private void showListFattureHelp(ActionEvent ae)
    {
        popOverContrassegnate.hide();
        Label lblListFatture = new Label("Seleziona la fattura desiderata per la consultazione");
        lblListFatture.setFont(Font.font("Arial", 12));
        popOverListFatture = Functions.popover(listViewFatture, PopOver.ArrowLocation.BOTTOM_LEFT,
                                    FXCollections.observableArrayList
                              (new ImageView(new Image(getClass().getResource("res/7.png").toString())),
                               lblListFatture), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del btnPrint.
     *
     * @param ae
     */
    private void showPrintAllHelp(ActionEvent ae)
    {
        popOverListFatture.hide();
        Label lblButtonPrintAll = new Label("Stampa le fatture selezionate");
        lblButtonPrintAll.setFont(Font.font("Arial", 12));
        popOverButtonPrintAll = Functions.popover(btnPrint, PopOver.ArrowLocation.BOTTOM_LEFT,
                                         FXCollections.observableArrayList
                                       (new ImageView(new Image(getClass().getResource("res/8.png").toString())),
                                                          lblButtonPrintAll), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del btnDeleteFiles.
     *
     * @param ae
     */
    private void showDeleteFilesHelp(ActionEvent ae)
    {
        popOverButtonPrintAll.hide();
        Label lblButtonDeleteFiles = new Label("Elimina le fatture selezionate");
        lblButtonDeleteFiles.setFont(Font.font("Arial", 12));
        popOverButtonDeleteFiles = Functions.popover(btnDeleteFiles, PopOver.ArrowLocation.TOP_LEFT,
                                                FXCollections.observableArrayList
                                       (new ImageView(new Image(getClass().getResource("res/9.png").toString())),
                                                           lblButtonDeleteFiles), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del comboBoxStileFattura.
     *
     * @param ae
     */
    private void showStileFatturaHelp(ActionEvent ae)
    {
        popOverButtonDeleteFiles.hide();
        Label lblButtonCompletaSemplificata = new Label("Selezionare il tipo di visualizzazione delle fatture");
        lblButtonCompletaSemplificata.setFont(Font.font("Arial", 12));
        popOverButtonCompletaSemplificata = Functions.popover(comboBoxStileFattura, PopOver.ArrowLocation.BOTTOM_LEFT,
                                                    FXCollections.observableArrayList
                                            (new ImageView(new Image(getClass().getResource("res/10.png").toString())),
                                                       lblButtonCompletaSemplificata), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del btnOpenFolder.
     *
     * @param ae
     */
    private void showOpenFolderHelp(ActionEvent ae)
    {
        popOverButtonCompletaSemplificata.hide();
        Label lblButtonOpenFolder = new Label("Apri cartella su disco della fattura visualizzata");
        lblButtonOpenFolder.setFont(Font.font("Arial", 12));
        popOverButtonOpenFolder = Functions.popover(btnOpenFolder, PopOver.ArrowLocation.RIGHT_TOP,
                                               FXCollections.observableArrayList
                                     (new ImageView(new Image(getClass().getResource("res/11.png").toString())),
                                               lblButtonOpenFolder), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del btnExportFile.
     *
     * @param ae
     */
    private void showExportHelp(ActionEvent ae)
    {
        popOverButtonOpenFolder.hide();
        Label lblButtonExport = new Label("Esporta la fattura visualizzata");
        lblButtonExport.setFont(Font.font("Arial", 12));
        popOverButtonExport = Functions.popover(btnExportFile, PopOver.ArrowLocation.TOP_RIGHT,
                                           FXCollections.observableArrayList
                              (new ImageView(new Image(getClass().getResource("res/12.png").toString())),
                                         lblButtonExport), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del btnPrintFile.
     *
     * @param ae
     */
    private void showPrintHelp(ActionEvent ae)
    {
        popOverButtonExport.hide();
        Label lblButtonPrint = new Label("Stampa la fattura visualizzata");
        lblButtonPrint.setFont(Font.font("Arial", 12));
        popOverButtonPrint = Functions.popover(btnPrintFile, PopOver.ArrowLocation.BOTTOM_RIGHT,
                                         FXCollections.observableArrayList
                              (new ImageView(new Image(getClass().getResource("res/13.png").toString())),
                                             lblButtonPrint), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del btnVerifySign.
     *
     * @param ae
     */
    private void showSignMarkHelp(ActionEvent ae)
    {
        popOverButtonPrint.hide();
        Label lblButtonSingMark = new Label("Verifica la firma digitale della fattura visualizzata");
        lblButtonSingMark.setFont(Font.font("Arial", 12));
        popOverButtonSignMark = Functions.popover(btnVerifySign, PopOver.ArrowLocation.TOP_RIGHT,
                                            FXCollections.observableArrayList
                                 (new ImageView(new Image(getClass().getResource("res/14.png").toString())),
                                              lblButtonSingMark), false, false);
    }


    /**
     * Metodo connesso alla chiusura del tutorial.
     *
     * @param ae
     */
    private void hideTutorial(ActionEvent ae)
    {
        // Only the last step's popover is hidden here. The earlier ones were hidden as the chain
        // advanced.
        popOverButtonSignMark.hide();
        // Re-enables the main controls and removes the close-tutorial bar from the header.
        DisableControl(false);
        hboxHeader.getChildren().remove(hboxCloseTutorial);
    }



    /**
     * Metodo connesso alla richiesta di stampa dei file dalla finestra di dialogo.
     *
     * @param textCopies
     * @param files
     * @param comboBoxPrinters
     * @param groupLayout
     * @param event
     */
    private void onPrintRequested(final TextField textCopies, final List files, final ComboBox comboBoxPrinters, final ToggleGroup groupLayout, ActionEvent event)
    {
        // The copies text must parse as a whole number, otherwise Integer.valueOf throws. A value
        // of 0 or less starts no print job and leaves the cursor and popover unchanged.
        if (Integer.valueOf(textCopies.getText()) >= 1)
        {
            // This runs in the action handler on the FX thread, so the cursor is set directly
            // here.
            sceneMain.setCursor(Cursor.WAIT);

            // Printing runs on a separate thread so the UI stays responsive while the printer is
            // busy.
            Task<Void> task = new Task<Void>()
            {
                @Override
                public Void call()
                {
                    try
                    {
                        // The copies text and the selected toggle are read again here, when the
                        // task runs. The selected toggle's user data must be a PageOrientation.
                        myFunctions.printFile(files, 0, (Printer) comboBoxPrinters.getValue(),
                                                           Integer.valueOf(textCopies.getText()),
                                                                 ((PageOrientation) groupLayout.getSelectedToggle().getUserData()));
                    }catch(Exception e)
                    {
                        sceneMain.setCursor(Cursor.DEFAULT);
                    }

                    return null;
                }
            };
            // Task success handlers run on the FX thread, where onPrintFinished restores the
            // cursor and closes the print popover.
            task.setOnSucceeded(e -> onPrintFinished(e));
            new Thread(task).start();
        }
    }


    /**
     * Metodo connesso all'accettazione delle condizioni d'uso dell'applicazione.
     *
     * @param conditions
     * @param event
     */
    private void acceptTerms(final String conditions, ActionEvent event)
    {
        // The accepted conditions text is stored before the popup closes.
        myFunctions.setCondizioniUso(conditions);
        popupCondizioniUso.close();
    }


    /**
     * Metodo connesso al rifiuto delle condizioni d'uso dell'applicazione.
     *
     * @param event
     */
    private void declineTerms(ActionEvent event)
    {
        // The stored conditions are overwritten with an empty string before the application exits.
        myFunctions.setCondizioniUso("");
        exit(event);
    }


    /**
     * Metodo connesso al salvataggio delle impostazioni del proxy.
     *
     * @param cbProxyAbilitato
     * @param event
     */
    private void saveProxySettings(final CheckBox cbProxyAbilitato, ActionEvent event)
    {
        // All five proxy values are saved exactly as entered, and only then is the popover hidden.
        myFunctions.setProxyAbilitato(cbProxyAbilitato.isSelected());
        myFunctions.setProxyIndirizzoIP(tbProxyIndirizzoIP.getText());
        myFunctions.setProxyPorta(tbProxyPorta.getText());
        myFunctions.setProxyUsername(tbProxyUsername.getText());
        myFunctions.setProxyPassword(tbProxyPassword.getText());

        popOverConfigProxy.hide();
    }


    /**
     * Metodo connesso alla chiusura della finestra di config del proxy.
     *
     * @param event
     */
    private void closeProxyConfig(ActionEvent event)
    {
        // Closing this way saves nothing. Edits in the proxy fields are not applied.
        popOverConfigProxy.hide();
    }


    /**
     * Metodo chiamato al termine della stampa dei file.
     *
     * @param e
     */
    private void onPrintFinished(WorkerStateEvent e)
    {
        // Runs on the FX thread after printing ends, whether or not printFile threw.
        sceneMain.setCursor(Cursor.DEFAULT);
        popOverPrint.hide();
    }
}
