import entities.Feed;
import entities.Invoice;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;

import net.lingala.zip4j.core.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.controlsfx.control.PopOver;

import utility.Badge;
import utility.DesktopApi;
import utility.Functions;
import utility.ZoomingPane;


@SuppressWarnings("Duplicates")
public class ViewMain extends Application {

    private Color colAzzurro = Color.rgb(46, 175,235);
    private Color colAzzurroScuro = Color.rgb(12,132,186);

    /**
     * These two fields are static and shared across instances. start creates the WebView only when
     * none exists yet, and otherwise reuses it.
     */
    private static WebView webView;
    private static WebEngine engine;

    private Functions myFunctions;
    private static String applicationVersion;
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    private  VBox vboxMain = new VBox();

    /**
     * SimpleDateFormat is not thread-safe. These formatters are used from the feed filter and the
     * feed cells on the FX thread.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat formatDateFeedRSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    private ListView<Invoice> listViewCedentePrestatore = new ListView<Invoice>();
    private TextField textFilterCedentePrestatore = new TextField();
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<Invoice>();
    private TextField textFilterCessionarioCommittente = new TextField();
    private ListView<Invoice> listViewFatture = new ListView<Invoice>();
    private TextField textFilterFatture = new TextField();
    private final List<Invoice> listFatture = new ArrayList<Invoice>();
    private FilteredList<Invoice> listFilterCedentePrestatore;
    private FilteredList<Invoice> listFilterCessionarioCommittente;
    private FilteredList<Invoice> listFilterFatture;

    private TabPane tabPaneYears = new TabPane();
    private TabPane tabPaneMonths = new TabPane();

    private Label lblNoInvoicesFound = new Label("(Nessuna fattura presente)");
    private Label lblNoRowsFoundCedentePrestatore = new Label("(Nessun cedente prestatore)");
    private Label lblNoRowsFoundCessionarioCommittente = new Label("(Nessun cessionario committente)");

    private FilteredList<Feed> listFilterFeed;
    private ListView<Feed> listViewFeed = new ListView<Feed>();
    private TextField textFilterFeed = new TextField();
    private Label lblNoFeedFound = new Label("(Nessuna notizia trovata)");

    Badge _badgeNumFatture = new Badge();

    private Button btnSettings = new Button();
    private Button btnDirectory = new Button("");
    private Button btnDirectoryRefresh = new Button("");
    private Button btnStyleSheets = new Button("");
    private Button btnStyleSheetsDownload = new Button("");
    private Button btnStyleSheetsConfig = new Button("");
    private Button btnTutorial = new Button("");
    private Button btnGuide = new Button("");
    private Button btnReset = new Button("");
    private Button btnContact = new Button("");
    private Button btnCondizioniUso = new Button("");
    private Button btnAbout = new Button("");
    private Button btnExit = new Button("");

    private File directory;
    private File styleSheets;

    /**
     * All persisted settings live in this node. The keys used here are "styleSheetsDefaulPath",
     * "styleSheetsDefaulName", "directoryDefault" and "tutorial", and they must be spelled exactly
     * like this to find the stored values.
     */
    private static Preferences settings = ViewMain.preferences.node("settings");

    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");

    private PopOver popOverSettings = new PopOver();
    private PopOver popOverAbout = new PopOver();

    private VBox vboxPreview = new VBox();
    /**
     * The slider runs from 0.5 to 1.5 and starts at 1.0, which is actual size.
     */
    private Slider slider = new Slider(0.5, 1.5, 1.0);

    private HBox hboxCloseTutorial = new HBox();
    private Button closeTutorial = new Button();
    private HBox hboxHeader = new HBox();

    /**
     * Both fonts load the same bundled font file at size 18. One is used for the sender title and
     * one for the other titles.
     */
    private Font customFontMittente = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);
    private Font customFontTitle = Font.loadFont(this.getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 18);

    private ContextMenu contextMenuApp = new ContextMenu();

    private SplitPane splitPaneContatti = new SplitPane();
    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();

    /**
     * A relative name such as "res/print.png" is resolved by Class.getResource against this
     * class's package, while a name starting with "/" is resolved from the classpath root. Moving
     * the class into a package changes where the relative names are looked up.
     */
    private Button btnPrint = new Button("", new ImageView(new Image(this.getClass().getResource("res/print.png").toString())));
    private Button btnDeleteFiles = new Button("", new ImageView(new Image(this.getClass().getResource("res/delete.png").toString())));

    private Stage mainStage = new Stage();

    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
    private Label lblNomeFileSuDisco = new Label("...");

    private Button btnOpenFolder = new Button("", new ImageView(new Image(this.getClass().getResource("res/more.png").toString())));
    private Button btnExportFile = new Button("", new ImageView(new Image(this.getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(this.getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(this.getClass().getResource("res/verifySign.png").toString())));

    private ComboBox comboBoxStileFattura;
    private ComboBox comboBoxContrassegnate;

    private  List<String> _listFattureContrassegnate;

    /**
     * Builds the whole main window in one pass: the marked-invoice list, the web preview, the
     * stylesheet and working directory from settings, the header with year and month tabs, the
     * contact, invoice, feed and preview panes, the context menu, and the resize listeners. The
     * window is shown at the end.
     */
    public void start(Stage stage) throws Exception {
        // The numbered "passo" log markers show from the log how far startup got before any
        // failure.
        myFunctions.Logga("--------------------------------------------------------------------------------");
        myFunctions.Logga("Inizio start ViewMain");

        // carica lista contrassegnate
        _listFattureContrassegnate = myFunctions.CaricaListaContrassegnateDaDisco();
        this.mainStage = stage;

        myFunctions.Logga("passo 1");
        createMenuOSX();

        myFunctions.Logga("passo 2");
        // If constructing the WebView throws, the exception is logged rather than rethrown.
        if(ViewMain.webView == null) {
            myFunctions.Logga("passo 2.1");
            try {
                webView = new WebView();
                myFunctions.Logga("passo 2.2");
            }catch(Exception e){
                myFunctions.Logga("Exception new WebView");
                myFunctions.Logga("   " + e.toString());
                myFunctions.Logga("   " + e.getMessage());
            }
        }

        myFunctions.Logga("passo 2.3");
        webView.getStyleClass().add("web-view-custom");
        myFunctions.Logga("passo 2.4");
        webView.setContextMenuEnabled(false);
        myFunctions.Logga("passo 2.5");
        webView.setCache(true);
        myFunctions.Logga("passo 2.6");
        // Multi-invoice print and delete start disabled, since no invoice is selected yet.
        btnPrint.setDisable(true);
        btnDeleteFiles.setDisable(true);
        myFunctions.Logga("passo 2.7");

        engine = webView.getEngine();

        myFunctions.Logga("passo 3.1");
        applicationVersion = myFunctions.getVersion();

        myFunctions.Logga("passo 3.2 ["+ applicationVersion +"]");
        labelNomeDirectory.setMinWidth(200);
        myFunctions.Logga("passo 3.3 (prima del set font)");
        labelNomeDirectory.setFont(Font.font ("Arial", 12));
        myFunctions.Logga("passo 3.4 (dopo il set font)");
        labelNomeStyleSheets.setFont(Font.font ("Arial", 12));
        myFunctions.Logga("passo 3.5");
        labelNomeStyleSheets.setMinWidth(200);

        myFunctions.Logga("passo 4");
        lblNoRowsFoundCedentePrestatore.setFont(Font.font ("Arial", FontPosture.ITALIC, 12));
        lblNoRowsFoundCessionarioCommittente.setFont(Font.font ("Arial", FontPosture.ITALIC, 12));
        lblNoInvoicesFound.setFont(Font.font ("Arial", FontPosture.ITALIC, 12));
        lblNoFeedFound.setFont(Font.font ("Arial", FontPosture.ITALIC, 12));

        listViewCedentePrestatore.setPlaceholder(lblNoRowsFoundCedentePrestatore);
        listViewCessionarioCommittente.setPlaceholder(lblNoRowsFoundCessionarioCommittente);
        listViewFatture.setPlaceholder(lblNoInvoicesFound);

        lblTitleCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
        lblTitleCedentePrestatore.setFont(customFontMittente);
        lblTitleCedentePrestatore.setWrapText(true);
        // The preview commands start disabled until an invoice is displayed.
        btnOpenFolder.setDisable(true);
        btnExportFile.setDisable(true);
        btnPrintFile.setDisable(true);
        btnVerifySign.setDisable(true);

        myFunctions.Logga("passo 5");
        // Single-item selection changes are handled by _lambda$0, which receives both the previous
        // and the new invoice.
        listViewFatture.getSelectionModel().selectedItemProperty().addListener((observable, oldInvoice, newInvoice) -> _lambda$0(observable, oldInvoice, newInvoice));

        // Multiple selection is what lets the print and delete buttons act on several invoices at
        // once.
        listViewFatture.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // This property is evaluated once, when this line runs, and is not bound to the list size.
        // Later changes to listFilterFatture do not update it. The same holds for the two
        // properties below.
        BooleanProperty listFattureIsEmpty  = new SimpleBooleanProperty(listFilterFatture == null || listFilterFatture.size() <= 0);
        lblNoInvoicesFound.visibleProperty().bind(listFattureIsEmpty);

        BooleanProperty listCedentePrestatoreIsEmpty  = new SimpleBooleanProperty(listFilterCedentePrestatore == null || listFilterCedentePrestatore.size() <= 0);
        lblNoRowsFoundCedentePrestatore.visibleProperty().bind(listCedentePrestatoreIsEmpty);

        BooleanProperty listCessionarioCommitente  = new SimpleBooleanProperty(listFilterCessionarioCommittente == null || listFilterCessionarioCommittente.size() <= 0);
        lblNoRowsFoundCessionarioCommittente.visibleProperty().bind(listCessionarioCommitente);

        myFunctions.Logga("passo 6");
        // A saved stylesheet path is used only if the file still exists. If it was saved but the
        // file is gone, no stylesheet is set here and the label keeps its default text. The
        // bundled stylesheet is copied only when no path has been saved at all.
        if (!settings.get("styleSheetsDefaulPath", "").isEmpty()) {

            File styleSheets = new File(settings.get("styleSheetsDefaulPath", ""));
            if (styleSheets.exists()) {
                myFunctions.setStyleSheetsFatt(settings.get("styleSheetsDefaulPath", ""));
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font ("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
            }
        }else{
            // ClassLoader resource names have no leading slash and are always resolved from the
            // classpath root, unlike the Class.getResource calls elsewhere.
            InputStream defaultStyleSheets = this.getClass().getClassLoader().getResourceAsStream("res/fatturapa_v1.2.xsl");
            OutputStream outputStyleSheets = new FileOutputStream(myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");

            // The stream is copied in 1024-byte chunks until read reports end of stream.
            try {
                byte[] buf = new byte[1024];
                int bytesRead;
                while ((bytesRead = defaultStyleSheets.read(buf)) > 0) {
                    outputStyleSheets.write(buf, 0, bytesRead);
                }
            } finally {
                myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");

                settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");
                settings.put("styleSheetsDefaulName", "fatturapa_v1.2.xsl");

                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font ("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);

                defaultStyleSheets.close();
                outputStyleSheets.close();
            }
        }

        myFunctions.Logga("passo 7");
        // An empty saved directory is replaced with the folder from setup. The second check below
        // handles the case where setup also gives an empty string, and only logs it.
        if (settings.get("directoryDefault", "").isEmpty()) {
            myFunctions.Logga("directoryDefault isEmpty reimposta a " + myFunctions.getSourceFolderFromSetup(""));
            settings.put("directoryDefault", myFunctions.getSourceFolderFromSetup(""));
        }

        if (!settings.get("directoryDefault", "").isEmpty()) {
            directory = new File(settings.get("directoryDefault", ""));
            if (directory != null) {

                labelNomeDirectory.setText(settings.get("directoryDefault", ""));
                labelNomeDirectory.setFont(Font.font ("Arial", FontWeight.BOLD, 12));
                labelNomeDirectory.setTextFill(colAzzurro);

                // Loading() runs before the year, month and selection listeners are attached
                // further down in start.
                Loading();
            }
        }else{
            myFunctions.Logga("directoryDefault ancora isEmpty");
        }

        hboxHeader.setSpacing(10);
        hboxHeader.setAlignment(Pos.CENTER_LEFT);

        HBox hboxBanner = new HBox();
        hboxBanner.setAlignment(Pos.CENTER_LEFT);
        hboxBanner.setSpacing(3);

        btnSettings.getStyleClass().add( "buttonMenu" );
        btnSettings.setCursor(Cursor.HAND); //Display hand cursor
        // The settings pop-over content is rebuilt on every click. The about pop-over is hidden
        // first so the two never show together.
        btnSettings.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {

                if(popOverAbout.isShowing()) {
                    popOverAbout.hide();
                }

                Label lblTitle = new Label("Impostazioni:\n\n");
                lblTitle.setTextFill(colAzzurro);
                lblTitle.setFont(customFontTitle);

                Label lblTitleDir = new Label("Seleziona la directory di lavoro:\n\n");
                lblTitleDir.setStyle("-fx-text-fill: black;" +
                                    "-fx-font-size: 9pt;" +
                                    "-fx-font-family: 'Arial';" +
                                    "-fx-font-weight: normal");

                HBox hboxDirectory = new HBox();
                hboxDirectory.setSpacing(10);

                btnDirectoryRefresh.getStyleClass().add( "buttonReset" );
                btnDirectoryRefresh.setTooltip(new Tooltip("Aggiorna i dati visualizzati"));
                btnDirectoryRefresh.setCursor(Cursor.HAND); //Display hand cursor

                btnDirectory.getStyleClass().add( "buttonSettings" );
                btnDirectory.setCursor(Cursor.HAND); //Display hand cursor
                // The directory button is disabled when setup turns settings off. The argument
                // true is the value used when setup does not say.
                btnDirectory.setDisable(!myFunctions.getEnableSettingsFromSetup(true));

                hboxDirectory.setAlignment(Pos.CENTER_LEFT);

                labelNomeDirectory.setPrefWidth(250);
                labelNomeDirectory.setWrapText(true);

                hboxDirectory.getChildren().addAll(btnDirectoryRefresh, btnDirectory, labelNomeDirectory);

                Label lblTitleStyleSheets = new Label("Aggiornamento fogli di stile dal server:\n\n");
                lblTitleStyleSheets.setStyle("-fx-text-fill: black;" +
                        "-fx-font-size: 9pt;" +
                        "-fx-font-family: 'Arial';" +
                        "-fx-font-weight: normal");

                HBox hboxStyleSheets = new HBox();
                hboxStyleSheets.setSpacing(10);

                btnStyleSheets.getStyleClass().add( "buttonSettings" );
                btnStyleSheets.setCursor(Cursor.HAND); //Display hand cursor

                btnStyleSheetsDownload.getStyleClass().add( "buttonCloud" );
                btnStyleSheetsDownload.setCursor(Cursor.HAND); //Display hand cursor
                btnStyleSheetsDownload.setTooltip(new Tooltip("Aggiorna i fogli di stile dal server"));

                hboxStyleSheets.setAlignment(Pos.CENTER_LEFT);

                btnStyleSheetsConfig.getStyleClass().add( "buttonConfig" );
                btnStyleSheetsConfig.setTooltip(new Tooltip(("Configurazione connessione Internet")));
                btnStyleSheetsConfig.setCursor(Cursor.HAND); //Display hand cursor
                btnStyleSheetsConfig.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        ShowConfigProxy();
                    }
                });

                // The download and proxy buttons appear only if at least one stylesheet URL is
                // configured.
                if(myFunctions.getUrlXslMyInvoice() != null || myFunctions.getUrlXslMinisteriale() != null) {
                    hboxStyleSheets.getChildren().addAll(btnStyleSheetsDownload, btnStyleSheetsConfig);
                }

                Label lblTutorial = new Label("Visualizza il tutorial");
                lblTutorial.setStyle("-fx-text-fill: black;" +
                        "-fx-font-size: 9pt;" +
                        "-fx-font-family: 'Arial';" +
                        "-fx-font-weight: normal");

                HBox hboxTutorial = new HBox();
                hboxTutorial.setSpacing(10);
                hboxTutorial.setAlignment(Pos.CENTER_RIGHT);

                btnTutorial.getStyleClass().add("buttonTutorial");
                btnTutorial.setCursor(Cursor.HAND); //Display hand cursor
                btnTutorial.setOnAction(event -> {
                    popOverSettings.hide();
                    ShowTutorial(vboxMain);
                });

                hboxTutorial.getChildren().addAll(lblTutorial, btnTutorial);

                Label lblGuide = new Label("Legenda");
                lblGuide.setStyle("-fx-text-fill: black;" +
                        "-fx-font-size: 9pt;" +
                        "-fx-font-family: 'Arial';" +
                        "-fx-font-weight: normal");

                HBox hboxGuide = new HBox();
                hboxGuide.setSpacing(10);
                hboxGuide.setAlignment(Pos.CENTER_RIGHT);

                btnGuide.getStyleClass().add("buttonGuide");
                btnGuide.setCursor(Cursor.HAND); //Display hand cursor
                btnGuide.setOnAction(event -> {
                    popOverSettings.hide();
                    ShowLegends(listViewFatture);
                });

                hboxGuide.getChildren().addAll(lblGuide, btnGuide);

                Label lblReset = new Label("Resetta impostazioni di default");
                lblReset.setStyle("-fx-text-fill: black;" +
                        "-fx-font-size: 9pt;" +
                        "-fx-font-family: 'Arial';" +
                        "-fx-font-weight: normal");

                HBox hboxReset = new HBox();
                hboxReset.setSpacing(10);
                hboxReset.setAlignment(Pos.CENTER_RIGHT);

                btnReset.getStyleClass().add( "buttonReset" );
                btnReset.setCursor(Cursor.HAND); //Display hand cursor
                btnReset.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        Reset(event);
                    }
                });

                hboxReset.getChildren().addAll(lblReset, btnReset);

                Label lblContact = new Label("Contattaci");
                lblContact.setStyle("-fx-text-fill: black;" +
                        "-fx-font-size: 9pt;-fx-font-family: 'Arial';" +
                        "-fx-font-weight: normal");

                HBox hboxContact = new HBox();
                hboxContact.setSpacing(10);
                hboxContact.setAlignment(Pos.CENTER_RIGHT);

                btnContact.getStyleClass().add( "buttonContact" );
                btnContact.setCursor(Cursor.HAND); //Display hand cursor
                btnContact.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            // Spaces in the subject are written as %20, because the URI
                            // constructor rejects raw spaces and would throw URISyntaxException.
                            DesktopApi.openMail(new URI("mailto:info@invoice-desk.example?subject=Richiesta%20informazioni%20My%20Invoice"));
                        } catch (URISyntaxException e) {
                            myFunctions.notifier("Attenzione", e.getLocalizedMessage(), Alert.AlertType.WARNING, 2500);
                        }
                    }
                });

                hboxContact.getChildren().addAll(lblContact, btnContact);

                Label lblCondizioni = new Label("Condizioni d'uso");
                lblCondizioni.setStyle("-fx-text-fill: black;" +
                        "-fx-font-size: 9pt;" +
                        "-fx-font-family: 'Arial';" +
                        "-fx-font-weight: normal");

                HBox hboxCondizioni = new HBox();
                hboxCondizioni.setSpacing(10);
                hboxCondizioni.setAlignment(Pos.CENTER_RIGHT);

                btnCondizioniUso.getStyleClass().add( "buttonCondizioni" );
                btnCondizioniUso.setCursor(Cursor.HAND); //Display hand cursor
                btnCondizioniUso.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        ShowCondizioniUso("Versione1");
                    }
                });

                hboxCondizioni.getChildren().addAll(lblCondizioni, btnCondizioniUso);

                Label lblAbout = new Label("Informazioni");
                lblAbout.setStyle("-fx-text-fill: black;" +
                        "-fx-font-size: 9pt;" +
                        "-fx-font-family: 'Arial';" +
                        "-fx-font-weight: normal");

                HBox hboxAbout = new HBox();
                hboxAbout.setSpacing(10);
                hboxAbout.setAlignment(Pos.CENTER_RIGHT);

                btnAbout.getStyleClass().add( "buttonAbout" );
                btnAbout.setCursor(Cursor.HAND); //Display hand cursor
                btnAbout.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        popOverSettings.hide();
                        ShowInfoApp(btnSettings);
                    }
                });

                hboxAbout.getChildren().addAll(lblAbout, btnAbout);

                Label lblExit = new Label("Esci");
                lblExit.setStyle("-fx-text-fill: black;" +
                        "-fx-font-size: 9pt;" +
                        "-fx-font-family: 'Arial';" +
                        "-fx-font-weight: normal");

                HBox hboxExit = new HBox();
                hboxExit.setSpacing(10);
                hboxExit.setAlignment(Pos.CENTER_LEFT);

                btnExit.getStyleClass().add( "buttonExit" );
                btnExit.setCursor(Cursor.HAND); //Display hand cursor
                btnExit.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        exit(event);
                    }
                });

                hboxExit.getChildren().addAll(btnExit, lblExit);

                VBox vboxSettings = new VBox();
                vboxSettings.setSpacing(10);
                vboxSettings.getChildren().addAll(lblTitle, lblTitleDir, hboxDirectory, lblTitleStyleSheets, hboxStyleSheets, hboxTutorial, hboxGuide, hboxContact, hboxAbout, hboxExit);

                HBox hPopOver = new HBox();
                hPopOver.setSpacing(5d);
                hPopOver.setPadding(new Insets(10, 10, 10, 10));
                hPopOver.setAlignment(Pos.CENTER_LEFT);

                hPopOver.getChildren().clear();
                hPopOver.getChildren().addAll(FXCollections.observableArrayList(vboxSettings));

                popOverSettings.setCornerRadius(5);
                popOverSettings.setHideOnEscape(true);
                popOverSettings.setAutoFix(true);
                popOverSettings.setDetachable(false);
                popOverSettings.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
                popOverSettings.setContentNode(hPopOver);
                popOverSettings.show(btnSettings);
            }
        });

        ImageView imgBanner = new ImageView(new Image(this.getClass().getResource("res/loghi/banner.png").toString()));
        imgBanner.setPreserveRatio(true);

        hboxBanner.getChildren().addAll(btnSettings, imgBanner);

        hboxCloseTutorial.setSpacing(3);
        hboxCloseTutorial.setAlignment(Pos.CENTER_RIGHT);
        hboxCloseTutorial.setVisible(true);

        closeTutorial.getStyleClass().add( "buttonCloseTutorial" );
        closeTutorial.setCursor(Cursor.HAND); //Display hand cursor
        closeTutorial.setTooltip(new Tooltip("Chiudi tutorial..."));
        closeTutorial.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                // The close is deferred with runLater, so it runs after this action event has
                // finished being handled.
                Platform.runLater(() -> CloseTutorial());
            }
        });

        hboxCloseTutorial.getChildren().add(closeTutorial);

        VBox vboxTab = new VBox();
        HBox hboxHeaderYears = new HBox();

        // Fills tabPaneYears before it is placed in the header, so the year tabs exist when the
        // tab listener is attached later.
        CaricaAnniFatture();

        hboxHeaderYears.getChildren().addAll(tabPaneYears);

        HBox hboxHeaderMonth = new HBox();

        // For Locale.ITALY, getMonths() returns 13 entries, so the loop below builds 12 tabs with
        // ids "1" to "12", after the "0" tab for all months. Italian month names are lowercase, so
        // the first letter is uppercased, for example "gennaio" becomes "Gennaio".
        String[] months = DateFormatSymbols.getInstance(Locale.ITALY).getMonths();
        Tab tabAllMonth = new Tab();
        tabAllMonth.setClosable(false);
        tabAllMonth.setId("0");
        Label labelAllMonth = new Label("Tutti i mesi");
        labelAllMonth.setFont(customFontTitle);
        tabAllMonth.setGraphic(labelAllMonth);

        tabPaneMonths.getStyleClass().add("tab-pane-month");
        tabPaneMonths.getTabs().add(tabAllMonth);

        // l'ultimo elemento restituito da getMonths() e' vuoto
        for (int i=0; i < months.length-1; i++){
            Tab tabMonth = new Tab();
            tabMonth.setClosable(false);
            tabMonth.setId(String.valueOf(i+1));
            Label labelMonth = new Label(String.valueOf(Character.toUpperCase(months[i].charAt(0)))+months[i].substring(1));
            labelMonth.setFont(customFontTitle);
            tabMonth.setGraphic(labelMonth);

            tabPaneMonths.getTabs().add(tabMonth);
        }

        hboxHeaderMonth.getChildren().addAll(tabPaneMonths);

        vboxTab.getChildren().addAll(hboxHeaderYears, hboxHeaderMonth);

        hboxHeader.getChildren().addAll(hboxBanner, vboxTab);


        engine.getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                        switch (newState) {
                            case SUCCEEDED:
                                String html = (String) engine.executeScript("document.documentElement.outerHTML");
                                // Loading the placeholder page also ends in SUCCEEDED. It is
                                // recognised by its text and the listener returns without doing
                                // anything else.
                                if(html.contains("Seleziona il documento per visualizzarlo qui!")){

                                    return;
                                }
                                break;
                            case CANCELLED:
                            // Both a cancelled and a failed load show the worker's exception
                            // message, if there is one, for 2000 ms. The preview then falls back
                            // to the placeholder page.
                            case FAILED:

                                if(engine.getLoadWorker().getException() != null) {
                                    myFunctions.notifier("Attenzione", engine.getLoadWorker().getException().getLocalizedMessage(), Alert.AlertType.WARNING, 2000);
                                }

                                // This page must keep the exact sentence "Seleziona il documento
                                // per visualizzarlo qui!", because the SUCCEEDED branch looks for
                                // it in the loaded HTML. The same markup is loaded at startup
                                // further down, and the two copies have to stay in step.
                                engine.loadContent(
                                        "<!DOCTYPE html>" +
                                                "<html>" +
                                                "<body>" +
                                                "<br>"+
                                                "<div style='width:200px; margin:auto; align:center'>"+
                                                "<p style='text-align:center;font-family:arial;font-size:14px'>Seleziona il documento per visualizzarlo qui!</p>"+
                                                "<img style='margin:0px auto;display:block' src='" + this.getClass().getResource("res/loghi/logoPreview.png").toString() + "' alt='' height='54' width='54'>"+
                                                "</div>"+
                                                "</body>" +
                                                "</html>"
                                );
                                break;
                            default:
                                break;
                        }


                    }
                }
        );

        btnDirectoryRefresh.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                // Refresh always reloads from the saved directoryDefault, not from whatever the
                // directory field currently holds.
                directory = new File(settings.get("directoryDefault", ""));
                Loading();
            }
        });

        btnDirectory.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                final DirectoryChooser fileChooser = new DirectoryChooser();
                fileChooser.setTitle("Seleziona la directory di lavoro...");
                // Cancelling the dialog leaves directory null and skips Loading(). The refresh
                // button rebuilds the field from the saved setting.
                directory = fileChooser.showDialog(stage);

                if(directory != null) {
                    if(!directory.exists()){
                        myFunctions.notifier("Attenzione", "Directory di lavoro inesistente, impossibile continuare!", Alert.AlertType.WARNING, 2500);
                        return;
                    }

                    Loading();
                }
            }
        });

        // This handler works on its own Functions instance, not the myFunctions field. Each of the
        // two stylesheets is downloaded and checked independently, so a failure on the first does
        // not stop the second. The current invoice is reloaded at the end either way.
        btnStyleSheetsDownload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                Functions myFunctions = new Functions();

                if(myFunctions.downloadFile(myFunctions.getUrlXslMyInvoice(), myFunctions.getPathTmp())){

                    try {

                        String strNomeFileMyInvoice = FilenameUtils.getName(myFunctions.getUrlXslMyInvoice());

                        // For an archive, the stylesheet is expected to be extracted into the temp
                        // folder under the archive's name with ".xsl" in place of ".zip". For
                        // example, "foglio.zip" is looked up as "foglio.xsl".
                        if(strNomeFileMyInvoice.contains(".zip")){

                            ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileMyInvoice);

                            zipFile.extractAll(myFunctions.getPathTmp());

                            strNomeFileMyInvoice = strNomeFileMyInvoice.replaceAll(".zip", ".xsl");
                        }

                        // The check result has three outcomes: greater than 0 means the stylesheet
                        // was updated, 0 means it was already current, and less than 0 means it
                        // could not be processed. Cached output is deleted only on an actual
                        // update.
                        int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileMyInvoice, myFunctions.getXslMyInvoiceWork());
                        if(nEsitoAggiornamento > 0){
                            myFunctions.notifier("Operazione eseguita", "Il foglio di stile MyInvoice è stato aggiornato dal server.", Alert.AlertType.INFORMATION, 2500);
                            myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
                        }else{
                            if(nEsitoAggiornamento < 0){
                                myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile MyInvoice dal server.", Alert.AlertType.WARNING, 2500);
                            }else {
                                myFunctions.notifier("Operazione eseguita", "Il foglio di stile MyInvoice è già aggiornato.", Alert.AlertType.INFORMATION, 2500);
                            }
                        }

                    }catch (Exception e) {
                        myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile MyInvoice dal server.", Alert.AlertType.WARNING, 2500);
                    }

                }else{
                    myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile scaricare il foglio di stile MyInvoice dal server.", Alert.AlertType.WARNING, 2500);
                }

                if(myFunctions.downloadFile(myFunctions.getUrlXslMinisteriale(), myFunctions.getPathTmp())){
                    try {
                        String strNomeFileMinisteriale = FilenameUtils.getName(myFunctions.getUrlXslMinisteriale());

                        if(strNomeFileMinisteriale.contains(".zip")){
                            ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileMinisteriale);
                            zipFile.extractAll(myFunctions.getPathTmp());

                            strNomeFileMinisteriale = strNomeFileMinisteriale.replaceAll(".zip", ".xsl");
                        }

                        // The same three-way result as for the MyInvoice stylesheet: greater than
                        // 0 means updated, 0 means already current, less than 0 means failed.
                        int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileMinisteriale, myFunctions.getXslMinisterialeWork());
                        if(nEsitoAggiornamento > 0){
                            myFunctions.notifier("Operazione eseguita", "Il foglio di stile ministeriale è stato aggiornato dal server.", Alert.AlertType.INFORMATION, 2500);
                            myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));
                        }else {
                            if(nEsitoAggiornamento < 0){
                                myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500);
                            }else {

                                myFunctions.notifier("Operazione eseguita", "Il foglio di stile ministeriale è già aggiornato.", Alert.AlertType.INFORMATION, 2500);
                            }
                        }

                    }catch (Exception e) {
                        myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile elaborare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500);
                    }

                }else{
                    myFunctions.notifier("Operazione non eseguita", "Attenzione, non è possibile scaricare il foglio di stile ministeriale dal server.", Alert.AlertType.WARNING, 2500);
                }

                RicaricaFatturaCorrente();
            }
        });

        // Only .xsl files are offered. A chosen file is checked for existence, then saved as the
        // default path and name and applied at once.
        btnStyleSheets.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                final FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Seleziona il foglio di stile...");

                fileChooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("XSL files (*.xsl)", "*.xsl"));

                styleSheets = fileChooser.showOpenDialog(stage);

                if(styleSheets != null){
                    if(!styleSheets.exists()){
                        myFunctions.notifier("Attenzione", "Foglio di stile non corretto, impossibile continuare!", Alert.AlertType.WARNING, 2500);
                        return;
                    }

                    settings.put("styleSheetsDefaulPath", styleSheets.getAbsolutePath());
                    settings.put("styleSheetsDefaulName", styleSheets.getName());

                    labelNomeStyleSheets.setText(styleSheets.getName());
                    labelNomeStyleSheets.setFont(Font.font ("Arial", FontWeight.BOLD, 12));
                    labelNomeStyleSheets.setTextFill(colAzzurro);

                    myFunctions.setStyleSheetsFatt(styleSheets.getAbsolutePath());
                }
            }
        });

        StackPane stackPaneContatti = new StackPane();
        stackPaneContatti.setMinWidth(290);
        stackPaneContatti.setMaxWidth(290);
        stackPaneContatti.setPadding(new Insets(5,0,5,0));

        VBox vboxContatti = new VBox();
        vboxContatti.setAlignment(Pos.TOP_LEFT);
        vboxContatti.getStyleClass().add("vbox-list");

        VBox vboxCedentePrestatore = new VBox();
        vboxCedentePrestatore.setSpacing(5);
        vboxCedentePrestatore.setAlignment(Pos.TOP_LEFT);
        vboxCedentePrestatore.getStyleClass().add("vbox-list");

        listViewCedentePrestatore.getStyleClass().add("list-view-cedente-prestatore-cessionario-committente");

        VBox vboxCessionarioCommittente = new VBox();
        vboxCessionarioCommittente.setSpacing(5);
        vboxCessionarioCommittente.setAlignment(Pos.TOP_LEFT);
        vboxCessionarioCommittente.getStyleClass().add("vbox-list");

        listViewCessionarioCommittente.getStyleClass().add("list-view-cedente-prestatore-cessionario-committente");

        HBox hboxFilterCedentePrestatore = new HBox();
        hboxFilterCedentePrestatore.setSpacing(10);
        hboxFilterCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
        hboxFilterCedentePrestatore.setPadding(new Insets(15,5,0,5));

        textFilterCedentePrestatore.getStyleClass().add("text-field-filter");
        textFilterCedentePrestatore.setPromptText("Cerca Cedente Prestatore...");

        Button buttonCancelFilterCedentePrestatore = new Button();
        ImageView imgCancelFilterCedentePrestatore = new ImageView(new Image(this.getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterCedentePrestatore.setGraphic(imgCancelFilterCedentePrestatore);
        buttonCancelFilterCedentePrestatore.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterCedentePrestatore.setDisable(true);
        buttonCancelFilterCedentePrestatore.setCursor(Cursor.HAND); //Display hand cursor
        buttonCancelFilterCedentePrestatore.setTooltip(new Tooltip(("Cancella contenuto...")));
        buttonCancelFilterCedentePrestatore.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                textFilterCedentePrestatore.clear();
            }
        });

        hboxFilterCedentePrestatore.getChildren().addAll( new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterCedentePrestatore, buttonCancelFilterCedentePrestatore);

        // The filtered list is created later, so edits typed before then are ignored. Matching is
        // a case-insensitive substring test. For example, "srl" matches a sender whose name
        // contains "SRL".
        textFilterCedentePrestatore.textProperty().addListener(obs -> {

            if (listFilterCedentePrestatore == null) {
                return;
            }

            String filter = textFilterCedentePrestatore.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterCedentePrestatore.setPredicate(invoice-> true);
                buttonCancelFilterCedentePrestatore.setDisable(true);
            }else{
                listFilterCedentePrestatore.setPredicate(invoice -> invoice.getCedentePrestatore().toUpperCase().contains(filter));
                buttonCancelFilterCedentePrestatore.setDisable(false);
            }

            // Selecting the first remaining row fires the selection listener on
            // listViewCedentePrestatore further down, which reruns AggiornaFattureFiltrate.
            if(listFilterCedentePrestatore.size() > 0) {
                listViewCedentePrestatore.getSelectionModel().select(0);
            }
        });

        HBox hboxFilterCessionarioCommitente = new HBox();
        hboxFilterCessionarioCommitente.setSpacing(10);
        hboxFilterCessionarioCommitente.setAlignment(Pos.CENTER_LEFT);
        hboxFilterCessionarioCommitente.setPadding(new Insets(15,5,0,5));

        textFilterCessionarioCommittente.getStyleClass().add("text-field-filter");
        textFilterCessionarioCommittente.setPromptText("Cerca Cessionario Committente...");

        Button buttonCancelFilterCessionarioCommittente = new Button();
        ImageView imgCancelFilterCessionarioCommittente = new ImageView(new Image(this.getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterCessionarioCommittente.setGraphic(imgCancelFilterCessionarioCommittente);
        buttonCancelFilterCessionarioCommittente.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterCessionarioCommittente.setDisable(true);
        buttonCancelFilterCessionarioCommittente.setCursor(Cursor.HAND); //Display hand cursor
        buttonCancelFilterCessionarioCommittente.setTooltip(new Tooltip(("Cancella contenuto...")));
        buttonCancelFilterCessionarioCommittente.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                textFilterCessionarioCommittente.clear();
            }
        });

        hboxFilterCessionarioCommitente.getChildren().addAll( new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterCessionarioCommittente, buttonCancelFilterCessionarioCommittente);

        textFilterCessionarioCommittente.textProperty().addListener(obs -> {

            if (listFilterCessionarioCommittente == null) {
                return;
            }

            String filter = textFilterCessionarioCommittente.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                listFilterCessionarioCommittente.setPredicate(invoice-> true);
                buttonCancelFilterCessionarioCommittente.setDisable(true);
            }else{
                listFilterCessionarioCommittente.setPredicate(invoice -> invoice.getCessionarioCommittente().toUpperCase().contains(filter));
                buttonCancelFilterCessionarioCommittente.setDisable(false);
            }

            // As with the sender filter, selecting the first row fires the selection listener that
            // reruns AggiornaFattureFiltrate.
            if(listFilterCessionarioCommittente.size() > 0) {
                listViewCessionarioCommittente.getSelectionModel().select(0);
            }
        });

        vboxCedentePrestatore.getChildren().addAll(hboxFilterCedentePrestatore, listViewCedentePrestatore);

        VBox.setVgrow(listViewCedentePrestatore, Priority.ALWAYS);

        vboxCessionarioCommittente.getChildren().addAll(hboxFilterCessionarioCommitente, listViewCessionarioCommittente);

        VBox.setVgrow(listViewCessionarioCommittente, Priority.ALWAYS);

        vboxContatti.getChildren().addAll(vboxCedentePrestatore, vboxCessionarioCommittente);

        VBox.setVgrow(vboxContatti, Priority.ALWAYS);

        StackPane.setAlignment(vboxContatti, Pos.TOP_CENTER);

        stackPaneContatti.getChildren().addAll(vboxContatti);

        StackPane stackPaneFatture = new StackPane();
        stackPaneFatture.setMinWidth(290);
        stackPaneFatture.setPadding(new Insets(5,0,5,0));

        VBox vboxFatture = new VBox();
        vboxFatture.setSpacing(10);
        vboxFatture.setAlignment(Pos.TOP_LEFT);
        vboxFatture.getStyleClass().add("vbox-list");

        listViewFatture.getStyleClass().add("list-view-fatture");

        // Changing this choice reruns the invoice filter with the new setting.
        comboBoxContrassegnate = new ComboBox();
        comboBoxContrassegnate.getItems().addAll(
                "Tutte",
                "Solo contrassegnate",
                "Solo non contrassegnate");
        // "Tutte" is set before the listener is attached, so building the combo does not trigger
        // an extra AggiornaFattureFiltrate at startup.
        comboBoxContrassegnate.setValue("Tutte");
        comboBoxContrassegnate.setMinWidth(120);

        comboBoxContrassegnate.getStyleClass().add("combo-box-print");

        comboBoxContrassegnate.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                myFunctions.Logga("comboBoxContrassegnate changed");
                AggiornaFattureFiltrate();
            }
        });

        HBox hboxFilterFatture = new HBox();
        hboxFilterFatture.setSpacing(10);
        hboxFilterFatture.setAlignment(Pos.CENTER_LEFT);
        hboxFilterFatture.setPadding(new Insets(15,5,0,5));

        textFilterFatture.getStyleClass().add("text-field-filter");
        textFilterFatture.setPromptText("Cerca...");

        Button buttonCancelFilterFatture = new Button();
        ImageView imgCancelFilterFatture = new ImageView(new Image(this.getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterFatture.setGraphic(imgCancelFilterFatture);
        buttonCancelFilterFatture.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterFatture.setDisable(true);
        buttonCancelFilterFatture.setCursor(Cursor.HAND); //Display hand cursor
        buttonCancelFilterFatture.setTooltip(new Tooltip(("Cancella contenuto...")));
        buttonCancelFilterFatture.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                textFilterFatture.clear();
                myFunctions.Logga("buttonCancelFilterFatture setOnAction");
                AggiornaFattureFiltrate();
            }
        });

        // The badge shows the invoice count over a spacer image and starts at "0".
        ImageView iconCessionarioCommitente = new ImageView(new Image(this.getClass().getResource("/res/spacer.png").toString()));
        _badgeNumFatture.setControl(iconCessionarioCommitente);
        _badgeNumFatture.getStyleClass().add("icons-badge-all-large");
        _badgeNumFatture.setText("0");
        _badgeNumFatture.setPadding(new Insets(1, 0, 1, 0));

        btnDeleteFiles.getStyleClass().add("buttonCustom");
        btnDeleteFiles.setCursor(Cursor.HAND); //Display hand cursor
        btnDeleteFiles.setTooltip(new Tooltip("Elimina le fatture selezionate"));
        // Deletes the files of all selected invoices after one confirmation. The message switches
        // to the plural form when there is more than one, for example "i file delle 3 fatture". A
        // missing file is only logged, and an error on one file is logged without stopping the
        // rest. The view is then rebuilt from the saved directory.
        btnDeleteFiles.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                ObservableList<Invoice> listFatture = listViewFatture.getSelectionModel().getSelectedItems();
                if(listFatture.toArray().length > 0) {

                    String msgAlert = "Procedendo, il file della fattura selezionata verrà DEFINITIVAMENTE eliminato.";
                    // The selected-item count decides between the singular and plural confirmation
                    // text.
                    if (listFatture.toArray().length > 1) {
                        msgAlert = String.format("Procedendo, i file delle %d fatture selezionate verranno DEFINITIVAMENTE eliminati.", listFatture.toArray().length);
                    }

                    Optional<ButtonType> result = myFunctions.alert("ATTENZIONE", msgAlert, "", myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
                    // Only an explicit OK deletes anything. Any other button leaves the files
                    // untouched.
                    if (result.get() == ButtonType.OK) {

                        for (int i = 0; i < listFatture.toArray().length; i++) {
                            try {
                                String fileCanc = listFatture.get(i).getNomeFileSorgenteSuDisco();

                                myFunctions.Logga(String.format("Richiesta cancellazione file %s", fileCanc));
                                if(Files.exists(Paths.get(fileCanc))) {
                                    Files.delete(Paths.get(fileCanc));
                                }else{
                                    myFunctions.Logga("Warning, il file da cancellare non esiste");
                                }
                            } catch (Exception e) {
                                myFunctions.Logga(String.format("CATCH: %s", e.getMessage()));
                            }
                        }

                        directory = new File(settings.get("directoryDefault", ""));
                        Loading();

                    }
                }
            }
        });

        btnPrint.getStyleClass().add("buttonCustom");
        btnPrint.setCursor(Cursor.HAND); //Display hand cursor
        btnPrint.setTooltip(new Tooltip("Stampa fatture le fatture selezionate"));
        btnPrint.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(final ActionEvent event) {

                List<String> files = new ArrayList<>();

                Task task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {

                        sceneMain.setCursor(Cursor.WAIT);

                        ObservableList<Invoice> listFatture = listViewFatture.getSelectionModel().getSelectedItems();

                        // Stylesheets are applied only when more than one invoice is selected.
                        // With a single selection, files stays empty when it is passed to
                        // PrintDocument.
                        if(listFatture.toArray().length > 1) {

                            for (int i = 0; i < listFatture.toArray().length; i++) {
                                String returnFilename = myFunctions.applyStyleSheetsXml(new File(listFatture.get(i).getPathXML()));
                                files.add(returnFilename);
                            }
                            sceneMain.setCursor(Cursor.DEFAULT);
                        }

                        return null;
                    }
                };

                Thread th = new Thread(task);
                // A daemon thread does not keep the JVM alive if the window is closed while the
                // stylesheets are still being applied.
                th.setDaemon(true);
                th.start();

                // This handler is attached after th.start(), but that is enough. Task state
                // callbacks run on the FX thread, and this thread is still inside the button
                // handler, so the success event cannot fire before the handler is set.
                task.setOnSucceeded(e -> {
                    PrintDocument(btnPrint, files);

                });
            }
        });

        hboxFilterFatture.getChildren().addAll( new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), comboBoxContrassegnate, textFilterFatture, buttonCancelFilterFatture, _badgeNumFatture, btnPrint, btnDeleteFiles);

        // Unlike the other filters, this one does not set a predicate here. Every keystroke reruns
        // AggiornaFattureFiltrate, and the clear button is enabled only while text is present.
        textFilterFatture.textProperty().addListener(obs -> {
                    AggiornaFattureFiltrate();
                    String filter = textFilterFatture.getText().toUpperCase();
                    buttonCancelFilterFatture.setDisable(filter == null || filter.length() == 0);
                }
        );

        vboxFatture.getChildren().addAll(hboxFilterFatture, listViewFatture);

        VBox.setVgrow(listViewFatture, Priority.ALWAYS);

        StackPane.setAlignment(vboxFatture, Pos.TOP_CENTER);

        stackPaneFatture.getChildren().add(vboxFatture);

        StackPane stackPanePreview = new StackPane();
        stackPanePreview.setPadding(new Insets(5,0,5,0));
        stackPanePreview.setMinWidth(500);

        HBox hboxContatto = new HBox();
        hboxContatto.getStyleClass().add("hbox-contatto");
        hboxContatto.setSpacing(10);
        hboxContatto.setAlignment(Pos.CENTER_LEFT);
        hboxContatto.setPadding(new Insets(0,10,0,10));

        HBox hboxComandi = new HBox();
        hboxComandi.setSpacing(10);
        hboxComandi.setAlignment(Pos.CENTER_RIGHT);
        hboxComandi.setPadding(new Insets(0,5,0,5));

        btnOpenFolder.getStyleClass().add("buttonCustom");
        btnOpenFolder.setCursor(Cursor.HAND); //Display hand cursor
        btnOpenFolder.setOnAction(event -> _lambda$8(event));
        btnOpenFolder.setTooltip(new Tooltip(("Apri cartella su disco...")));

        btnExportFile.getStyleClass().add("buttonCustom");
        btnExportFile.setCursor(Cursor.HAND); //Display hand cursor
        btnExportFile.setOnAction(event -> _lambda$9(event));
        btnExportFile.setTooltip(new Tooltip(("Esporta singola fattura...")));

        btnPrintFile.getStyleClass().add("buttonCustom");
        btnPrintFile.setCursor(Cursor.HAND); //Display hand cursor
        btnPrintFile.setOnAction(event -> _lambda$10(event));
        btnPrintFile.setTooltip(new Tooltip(("Stampa singola fattura...")));

        btnVerifySign.getStyleClass().add("buttonCustom");
        btnVerifySign.setCursor(Cursor.HAND); //Display hand cursor
        btnVerifySign.setOnAction(event -> _lambda$11(event));
        btnVerifySign.setTooltip(new Tooltip(("Dati di firma")));

        hboxComandi.getChildren().addAll(btnOpenFolder, btnExportFile, btnPrintFile, btnVerifySign);

        VBox vboxRagSoc = new VBox();
        vboxRagSoc.setSpacing(5);
        vboxRagSoc.setAlignment(Pos.CENTER);

        HBox hboxTitleCedentePrestatore = new HBox();
        hboxTitleCedentePrestatore.setSpacing(10);
        hboxTitleCedentePrestatore.setAlignment(Pos.CENTER);
        hboxTitleCedentePrestatore.setPadding(new Insets(0,5,0,5));

        ImageView imageTitleCedentePrestatore = new ImageView(new Image(this.getClass().getResource("res/titleCedentePrestatore.png").toString()));
        hboxTitleCedentePrestatore.getChildren().addAll(imageTitleCedentePrestatore, lblTitleCedentePrestatore);

        lblNomeFileSuDisco.setTextFill(colAzzurroScuro);

        vboxRagSoc.getChildren().addAll(hboxTitleCedentePrestatore, lblNomeFileSuDisco);

        comboBoxStileFattura = new ComboBox();
        comboBoxStileFattura.getItems().addAll(
                "MyInvoice",
                "Ministeriale");
        comboBoxStileFattura.setMinWidth(130);

        comboBoxStileFattura.getStyleClass().add("combo-box-print");

        if(comboBoxStileFattura.getItems().contains(myFunctions.getVisualizzazioneInUso())) {
            // The initial value is set before the listener below is attached, so startup does not
            // rewrite the stylesheet settings or reload the current invoice. A value saved by
            // getVisualizzazioneInUso that is not one of the two items falls back to "MyInvoice".
            comboBoxStileFattura.setValue(myFunctions.getVisualizzazioneInUso());
        }else{
            comboBoxStileFattura.setValue("MyInvoice");
        }
        comboBoxStileFattura.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {

                myFunctions.setVisualizzazioneInUso(newValue);

                // Any value other than "ministeriale", compared case-insensitively, selects the
                // MyInvoice stylesheet. The choice overwrites styleSheetsDefaulPath, so a
                // stylesheet picked with btnStyleSheets is replaced by this one.
                if(newValue.equalsIgnoreCase("ministeriale")) {

                    myFunctions.setXslInUso(myFunctions.getXslMinisterialeWork());
                    myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + myFunctions.getXslInUso());

                    settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());

                }else{

                    myFunctions.setXslInUso(myFunctions.getXslMyInvoiceWork());
                    myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + myFunctions.getXslInUso());

                    settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());
                }

                // deleteHtmlTmp runs before RicaricaFatturaCorrente so that the current invoice is
                // shown again with the newly selected stylesheet.
                myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));

                RicaricaFatturaCorrente();
            }
        });

        hboxContatto.getChildren().addAll(comboBoxStileFattura, vboxRagSoc, hboxComandi);

        engine.loadContent(
                "<!DOCTYPE html>" +
                        "<html>" +
                        "<body>" +
                        "<br>"+
                        "<div style='width:200px; margin:auto; align:center'>" +
                        "<p style='text-align:center;font-family:arial;font-size:14px'>Seleziona il documento per visualizzarlo qui!</p>"+
                        "<img style='margin:0px auto;display:block' src='" + this.getClass().getResource("res/loghi/logoPreview.png").toString() + "' alt='' height='54' width='54'>"+
                        "</div>" +
                        "</body>" +
                        "</html>"
        );

        Label labelZoomPercentage = new Label("Zoom: 100%");
        labelZoomPercentage.setStyle("-fx-text-fill: black;" +
                "-fx-font-size: 9pt;" +
                "-fx-font-family: 'Arial';" +
                "-fx-font-weight: normal");

        // ZoomingPane scales the web view and updates labelZoomPercentage as the factor changes.
        ZoomingPane zoomingPane = new ZoomingPane(webView, labelZoomPercentage);

        HBox hboxUtilitySlider = new HBox();
        hboxUtilitySlider.setSpacing(4);
        hboxUtilitySlider.setAlignment(Pos.CENTER);

        ImageView imageZoom = new ImageView(new Image(this.getClass().getResource("res/zoom.png").toString()));
        imageZoom.setViewport(new Rectangle2D(0,-3,16,20));

        slider.setTooltip(new Tooltip("Zoom In / Zoom Out"));
        slider.setCursor(Cursor.HAND); //Display hand cursor

        // The zoom factor is bound to the slider, so the slider is the only way to change it;
        // setting a bound JavaFX property directly throws. The slider range 0.5 to 1.5 with
        // default 1.0 gives zoom from 50% to 150%, starting at the 100% shown in
        // labelZoomPercentage.
        zoomingPane.zoomFactorProperty().bind(slider.valueProperty());

        Button btnZoomActualSize = new Button("", new ImageView(new Image(this.getClass().getResource("res/actualSize.png").toString())));
        btnZoomActualSize.getStyleClass().add( "buttonCustom" );
        btnZoomActualSize.setCursor(Cursor.HAND); //Display hand cursor
        btnZoomActualSize.setOnAction(event -> _lambda$12(event));
        btnZoomActualSize.setTooltip(new Tooltip(("Dimensioni originali...")));

        hboxUtilitySlider.getChildren().addAll(imageZoom, slider, btnZoomActualSize);


        vboxPreview.setPrefWidth(500);
        vboxPreview.setPrefHeight(600);
        vboxPreview.setAlignment(Pos.CENTER);
        vboxPreview.getStyleClass().add("vbox-list");
        vboxPreview.setPadding(new Insets(15,0,10,0));

        vboxPreview.getChildren().addAll(hboxContatto, zoomingPane, hboxUtilitySlider, labelZoomPercentage);

        VBox.setVgrow(zoomingPane, Priority.ALWAYS);

        StackPane.setAlignment(vboxFatture, Pos.TOP_CENTER);

        stackPanePreview.getChildren().add(vboxPreview);

        HBox hboxFilterFeed = new HBox();
        hboxFilterFeed.setSpacing(10);
        hboxFilterFeed.setAlignment(Pos.CENTER_LEFT);
        hboxFilterFeed.setPadding(new Insets(0,5,0,5));

        textFilterFeed.getStyleClass().add("text-field-filter");
        textFilterFeed.setPromptText("Cerca...");

        Button buttonCancelFilterFeed = new Button();
        ImageView imgCancelFilterFeed = new ImageView(new Image(this.getClass().getResource("res/cancel.png").toString()));
        buttonCancelFilterFeed.setGraphic(imgCancelFilterFeed);
        buttonCancelFilterFeed.setStyle("-fx-background-color: transparent; -fx-min-width: 16px; -fx-min-height: 16px; -fx-max-width: 16px; -fx-max-height: 16px;");
        buttonCancelFilterFeed.setDisable(true);
        buttonCancelFilterFeed.setCursor(Cursor.HAND); //Display hand cursor
        buttonCancelFilterFeed.setTooltip(new Tooltip(("Cancella contenuto...")));
        buttonCancelFilterFeed.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                textFilterFeed.clear();
            }
        });

        Button buttonRefreshFeed = new Button();
        ImageView imgRefreshFilterFeed = new ImageView(new Image(this.getClass().getResource("res/refresh.png").toString()));

        buttonRefreshFeed.setGraphic(imgRefreshFilterFeed);
        buttonRefreshFeed.getStyleClass().add("buttonCustom");
        buttonRefreshFeed.setTooltip(new Tooltip(("Ricarica...")));
        buttonRefreshFeed.setCursor(Cursor.HAND); //Display hand cursor
        buttonRefreshFeed.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                LoadFeed();
            }
        });

        hboxFilterFeed.getChildren().addAll( new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterFeed, buttonCancelFilterFeed, buttonRefreshFeed);

        // The feed filter matches on title, author, or the publication date formatted as
        // dd/MM/yyyy. For example, typing "/03/" keeps every item published in March.
        textFilterFeed.textProperty().addListener(obs -> {
            if (listFilterFeed == null) {
                return;
            }

            String filter = textFilterFeed.getText().toUpperCase();
            if (filter == null || filter.length() == 0) {
                listFilterFeed.setPredicate(feed-> true);
                buttonCancelFilterFeed.setDisable(true);
            }else{
                listFilterFeed.setPredicate(feed -> feed.getTitle().toUpperCase().contains(filter)
                                                    || formatDate.format(feed.getPubDate()).toUpperCase().contains(filter)
                                                    || feed.getAuthor().toUpperCase().contains(filter));
                buttonCancelFilterFeed.setDisable(false);
            }
            // The selection is cleared and the list scrolled to the top before selecting row 0, so
            // the first match is both visible and selected even if it was already selected.
            if(listFilterFeed.size() > 0) {
                listViewFeed.getSelectionModel().clearSelection();
                listViewFeed.scrollTo(0);
                listViewFeed.getSelectionModel().select(0);
            }
        });

        StackPane stackPaneFeed = new StackPane();
        stackPaneFeed.setMaxHeight(400);
        stackPaneFeed.setMinHeight(150);
        stackPaneFeed.setPadding(new Insets(0,0,5,0));

        VBox vboxFeed = new VBox();
        vboxFeed.setSpacing(10);
        vboxFeed.setAlignment(Pos.TOP_LEFT);
        vboxFeed.getStyleClass().add("vbox-list");

        listViewFeed.getStyleClass().add("list-view-fatture");

        LoadFeed();

        // Each call to updateItem builds a new graphic and replays a 500 ms fade from fully
        // transparent to opaque. The mouse handler is replaced too, so it always refers to the
        // item currently shown. Empty cells get no graphic.
        listViewFeed.setCellFactory(new Callback<ListView<Feed>, ListCell<Feed>>() {
            @Override public ListCell<Feed> call(ListView<Feed> param) {
                ListCell<Feed> cell = new ListCell<Feed>() {

                    @Override
                    protected void updateItem(Feed item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {

                            setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    // A double click, or any click with a count above 1, opens the
                                    // item's link in the desktop browser. A link that is not a
                                    // valid URI shows a warning for 2500 ms.
                                    if (event.getClickCount() > 1) {
                                        try {
                                            DesktopApi.browse(new URI(item.getLink()));
                                        } catch (URISyntaxException e) {
                                            myFunctions.notifier("Attenzione", "Impossibile aprire il link selezionato!", Alert.AlertType.WARNING, 2500);
                                        }
                                    }
                                }
                            });

                            VBox vboxFeed = new VBox();
                            vboxFeed.setSpacing(5);
                            vboxFeed.setAlignment(Pos.CENTER);

                            GridPane gridFeed = new GridPane();
                            gridFeed.setPadding(new Insets(5,5,5,0));

                            // Inside this anonymous ListCell, this.getClass() is the anonymous
                            // class, not ViewMain. The leading "/" keeps the lookup rooted at the
                            // classpath root regardless of that.
                            ImageView iconRss = new ImageView(new Image(this.getClass().getResource("/res/rss.png").toString()));
                            GridPane.setMargin(iconRss, new Insets(0,0,5,5));

                            gridFeed.add(iconRss,0,0);

                            HBox hboxTitle = new HBox();
                            hboxTitle.setSpacing(5);
                            hboxTitle.setAlignment(Pos.CENTER_LEFT);

                            Text tTitle = new Text(item.getTitle());
                            tTitle.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");

                            hboxTitle.getChildren().addAll(tTitle);

                            GridPane.setMargin(hboxTitle, new Insets(0,0,5,5));

                            gridFeed.add(hboxTitle,1,0);

                            HBox hboxAuthor = new HBox();
                            hboxAuthor.setSpacing(5);
                            hboxAuthor.setAlignment(Pos.CENTER_LEFT);

                            ImageView iconAuthor = new ImageView(new Image(this.getClass().getResource("/res/author.png").toString()));

                            Text tAuthor = new Text(item.getAuthor());
                            tAuthor.setFill(Color.rgb(12,132,186));
                            tAuthor.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");

                            Text tDate = new Text("(" + formatDateFeedRSS.format(item.getPubDate())+ ")");
                            tDate.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");

                            Button buttonPreview = new Button("", new ImageView(new Image(this.getClass().getResource("/res/preview.png").toString())));
                            buttonPreview.getStyleClass().add("buttonCustom");
                            buttonPreview.setTooltip(new Tooltip(("Apri il link...")));
                            buttonPreview.setCursor(Cursor.HAND); //Display hand cursor
                            buttonPreview.setOnAction(event -> {
                                try {
                                    DesktopApi.browse(new URI(item.getLink()));
                                } catch (URISyntaxException e) {
                                    myFunctions.notifier("Attenzione", "Impossibile aprire il link selezionato!", Alert.AlertType.WARNING, 2500);
                                }
                            });

                            hboxAuthor.getChildren().addAll(iconAuthor, tAuthor, tDate, buttonPreview);
                            GridPane.setMargin(hboxAuthor, new Insets(0,0,5,5));

                            gridFeed.add(hboxAuthor,1,1);

                            vboxFeed.getChildren().addAll(gridFeed);

                            vboxFeed.setOpacity(0);

                            FadeTransition f = new FadeTransition();
                            f.setDuration(Duration.millis(500));
                            f.setFromValue(0);
                            f.setToValue(1);
                            f.setNode(vboxFeed);
                            f.play();

                            setGraphic(vboxFeed);
                        } else {
                            setGraphic(null);
                        }
                    }  // updateItem()
                };  // anonymous ListCell subclass
                return cell;
            }
        });

        Label lblTitleNews = new Label("Ultime notizie (invoice-desk.example):");
        lblTitleNews.setPadding(new Insets(10,0,0,10));
        lblTitleNews.setFont(customFontTitle);

        vboxFeed.getChildren().addAll(lblTitleNews, hboxFilterFeed, listViewFeed);

        VBox.setVgrow(listViewFeed, Priority.ALWAYS);

        StackPane.setAlignment(vboxFeed, Pos.TOP_CENTER);

        stackPaneFeed.getChildren().add(vboxFeed);

        // Layout: splitPaneGlobal puts splitPaneMain on the left and the preview on the right.
        // splitPaneMain stacks the contact and invoice lists above the news feed.
        splitPaneMain.setOrientation(Orientation.VERTICAL);

        splitPaneContatti.setOrientation(Orientation.HORIZONTAL);
        splitPaneContatti.getItems().addAll(stackPaneContatti, stackPaneFatture);

        splitPaneMain.getItems().addAll(splitPaneContatti, stackPaneFeed);

        splitPaneGlobal.setOrientation(Orientation.HORIZONTAL);
        splitPaneGlobal.getItems().addAll(splitPaneMain, stackPanePreview);

        vboxMain.setSpacing(5);
        vboxMain.setPadding(new Insets(0,5,0,5));

        vboxMain.getChildren().addAll(hboxHeader, splitPaneGlobal);
        VBox.setVgrow(splitPaneGlobal, Priority.ALWAYS);

        vboxMain.requestLayout();

        // Closing the window is routed through _lambda$16.
        stage.setOnCloseRequest(event -> _lambda$16(event));

        contextMenuApp.setAutoHide(true);

        MenuItem mnuInfo = new MenuItem("Informazioni");
        contextMenuApp.getItems().add(mnuInfo);
        mnuInfo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ShowInfoApp(btnSettings);
            }
        });

        MenuItem mnuTutorial = new MenuItem("Visualizza tutorial");
        contextMenuApp.getItems().add(mnuTutorial);
        mnuTutorial.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ShowTutorial(vboxMain);
            }
        });

        SeparatorMenuItem mnuSeparator4 = new SeparatorMenuItem();
        contextMenuApp.getItems().add(mnuSeparator4);

        MenuItem mnuReset = new MenuItem("Resetta impostazioni di default");
        contextMenuApp.getItems().add(mnuReset);
        mnuReset.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Reset(event);
            }
        });

        SeparatorMenuItem mnuSeparator6 = new SeparatorMenuItem();
        contextMenuApp.getItems().add(mnuSeparator6);

        MenuItem mnuChiudi = new MenuItem("Chiudi");
        contextMenuApp.getItems().add(mnuChiudi);
        mnuChiudi.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                exit(event);
            }
        });

        // Right-click shows the shared application menu at the pointer, except while tabPaneYears
        // is disabled. These click handlers do not consume the event, so the enclosing
        // splitPaneMain and vboxMain handlers receive the same click as well.
        listViewCedentePrestatore.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent t){
                if(t.getButton() == MouseButton.SECONDARY){
                    // il menu contestuale apparira'
                    // dove è stato click-destro
                    if(!tabPaneYears.isDisable()){
                        contextMenuApp.show(listViewCedentePrestatore, t.getScreenX(), t.getScreenY());
                    }
                }
            }
        });

        listViewCessionarioCommittente.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent t){
                if(t.getButton() == MouseButton.SECONDARY){
                    // il menu contestuale apparira'
                    // dove è stato click-destro
                    if(!tabPaneYears.isDisable()){
                        contextMenuApp.show(listViewCessionarioCommittente, t.getScreenX(), t.getScreenY());
                    }
                }
            }
        });

        listViewFatture.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent t){
                if(t.getButton() == MouseButton.SECONDARY){
                    // il menu contestuale apparira'
                    // dove è stato click-destro
                    if(!tabPaneYears.isDisable()){
                        contextMenuApp.show(listViewFatture, t.getScreenX(), t.getScreenY());
                    }
                }
            }
        });

        splitPaneMain.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent t){
                if(t.getButton() == MouseButton.SECONDARY){
                    // il menu contestuale apparira'
                    // dove è stato click-destro
                    if(!tabPaneYears.isDisable()){
                        contextMenuApp.show(splitPaneMain, t.getScreenX(), t.getScreenY());
                    }
                }else{
                    // eventuale menu contestuale
                    // verra' nascosto
                    contextMenuApp.hide();
                }
            }
        });

        // As the outermost handler, this sees clicks from every child. Any non-secondary click
        // anywhere in the window hides an open context menu.
        vboxMain.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent t){
                if(t.getButton() == MouseButton.SECONDARY){
                    // il menu contestuale apparira'
                    // dove è stato click-destro
                    if(!tabPaneYears.isDisable()){
                        contextMenuApp.show(vboxMain, t.getScreenX(), t.getScreenY());
                    }
                }else{
                    // eventuale menu contestuale
                    // verra' nascosto
                    contextMenuApp.hide();
                }
            }
        });

        contextMenuApp.getStyleClass().add("context-menu-vbox");

        vboxMain.getStyleClass().add("vboxCustom");

        ((Group)sceneMain.getRoot()).getChildren().addAll(vboxMain);

        // Changing the year tab, the month tab, or the selected sender or recipient reruns
        // AggiornaFattureFiltrate. The invoice list therefore reflects all four choices together
        // with the text and marked-invoice filters.
        tabPaneYears.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab mostRecentlySelectedTab) {
                    myFunctions.Logga("tabPaneYears changed");
                    AggiornaFattureFiltrate();
            }
        });

        tabPaneMonths.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldTab, Tab mostRecentlySelectedTab) {
                myFunctions.Logga("tabPaneMonths changed");
                AggiornaFattureFiltrate();
            }
        });

        // The listener is attached to the selection model in place at this moment. A selection
        // model set on the list later would not be observed.
        listViewCedentePrestatore.selectionModelProperty().get().selectedItemProperty().addListener(new ChangeListener<Invoice>() {
            @Override
            public void changed(ObservableValue<? extends Invoice> observable, Invoice oldValue, Invoice newValue) {
                myFunctions.Logga("listViewCedentePrestatore changed");
                AggiornaFattureFiltrate();
            }
        });

        listViewCessionarioCommittente.selectionModelProperty().get().selectedItemProperty().addListener(new ChangeListener<Invoice>() {
            @Override
            public void changed(ObservableValue<? extends Invoice> observable, Invoice oldValue, Invoice newValue) {
                myFunctions.Logga("listViewCessionarioCommittente changed");
                AggiornaFattureFiltrate();
            }
        });

        // The scene root is a plain Group, and a Group does not resize its children to the scene.
        // So every width change sizes the main containers by hand. Example: at a scene width of
        // 1600 with splitPaneGlobal at layoutX 5 (the left padding of vboxMain), its preferred
        // width becomes 1600 - 5*2 = 1590.
        sceneMain.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
                splitPaneGlobal.setPrefWidth((Double) newSceneWidth - splitPaneGlobal.getLayoutX()*2);
                // The divider positions are reapplied on every resize. A divider the user has
                // dragged snaps back to these fractions whenever the window width changes.
                splitPaneGlobal.setDividerPositions(0.48f, 0.52f);
                splitPaneContatti.setDividerPositions(0.10f, 0.90f);
                splitPaneMain.setDividerPositions(0.70f, 0.30f);
                textFilterCedentePrestatore.setPrefWidth((Double) newSceneWidth);
                textFilterCessionarioCommittente.setPrefWidth((Double) newSceneWidth);
                textFilterFatture.setPrefWidth((Double) newSceneWidth);
                textFilterFeed.setPrefWidth((Double) newSceneWidth);
                hboxCloseTutorial.setPrefWidth((Double) newSceneWidth);
                vboxRagSoc.setPrefWidth((Double) newSceneWidth);
                vboxMain.setPrefWidth((Double) newSceneWidth);
            }
        });

        sceneMain.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneHeight, Number newSceneHeight) {
                // The height left for the split panes is the scene height minus the vertical
                // offset of splitPaneGlobal. That offset is the header height plus the 5 px
                // spacing of vboxMain.
                splitPaneGlobal.setPrefHeight((Double) newSceneHeight - splitPaneGlobal.getLayoutY());
                splitPaneContatti.setDividerPositions(0.10f, 0.90f);
                splitPaneMain.setDividerPositions(0.70f, 0.30f);
            }
        });

        sceneMain.getStylesheets().add(this.getClass().getResource("res/ControlStyle.css").toExternalForm());
        stage.setScene(sceneMain);

        // The tutorial is shown automatically only on the first window display with an empty
        // "tutorial" key. Storing "1" keeps it from showing again.
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
            @Override public void handle(WindowEvent window) {
                if(settings.get("tutorial","").isEmpty()){
                    ShowTutorial(vboxMain);
                    settings.put("tutorial","1");
                }
            };
        });

        stage.sizeToScene();
        // Maximising after sizeToScene changes the scene size, which fires the width and height
        // listeners above, so the first layout is computed by them.
        stage.setMaximized(true);

        myFunctions.Logga("Prima show ViewMain");
        stage.show();
        myFunctions.Logga("Dopo show ViewMain");

        myFunctions.Logga("Fine start ViewMain");
        myFunctions.Logga("--------------------------------------------------------------------------------");
      }
}
