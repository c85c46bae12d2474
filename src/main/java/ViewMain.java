/*
 * Builds and runs a JavaFX window for browsing electronic invoice files found under a working
 * folder. start lays out the header with year and month tabs, three filterable lists (suppliers,
 * customers, invoices), a news list and a web preview, and it starts Loading as soon as a saved
 * directory is known. Loading walks that folder on a daemon task, Load and ReadXML turn each
 * matching file into Invoice objects appended to listFatture, and onLoadingSucceeded rebuilds the
 * lists with BuildListView and the year tabs with CaricaAnniFatture. Every tab, party, marking or
 * search change funnels into AggiornaFattureFiltrate, which sets one predicate on
 * listFilterFatture; the evitaAggiornaFattureFiltrate flag holds it back while a load is under
 * way. Selecting an invoice passes it through applyStyleSheetsXml and loads the result into the
 * shared WebView, while Preferences under the "settings" node keep directory, stylesheet and
 * tutorial state between runs.
 */
import de.codecentric.centerdevice.MenuToolkit;
import entities.Attachments;
import entities.Feed;
import entities.Invoice;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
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
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;
import javafx.util.Duration;
import net.lingala.zip4j.core.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.controlsfx.control.PopOver;
import utility.Badge;
import utility.DesktopApi;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;
import utility.ZoomingPane;

/**
 * Main JavaFX view for browsing invoices. It loads a directory of invoices, shows them filtered by
 * year, month and the two parties, shows a news feed, and runs a step-by-step tutorial built from
 * popovers.
 *
 * Shows invoices grouped by supplier and by customer, each with a "Tutti" row and invoice counts,
 * plus a date-ordered invoice list with marking, signature status and attachment export.
 *
 * JavaFX application class for the invoice viewer. Each popover field is one reused instance, so
 * every call below replaces its content node and shows it again rather than building a new
 * popover.
 */
public class ViewMain extends Application {

    // Colori
    private Color colAzzurro = Color.rgb(46, 175, 235);
    /**
     * Pale blue used as the fill of the main scene. The inline styles built in Loader and
     * ShowCondizioniUso write the same colour as a hex literal, so a palette change must touch
     * those strings as well as this field.
     */
    private Color colAzzurroTenue = Color.rgb(206, 227, 237);
    /**
     * Darker blue for secondary text: the source file name under the preview title, feed authors,
     * and the document type and party names drawn inside each invoice row.
     */
    private Color colAzzurroScuro= Color.rgb(12, 132, 186);

    /**
     * Static, so it outlives any single ViewMain instance. start creates it only while it is still
     * null and then reuses it, and the ZoomingPane built in start wraps this same view.
     */
    private static WebView webView;
    /**
     * Engine of the shared preview. Invoice previews reach it through loadFile, and the state
     * listener registered in start swaps in the placeholder page whenever a load is cancelled or
     * fails.
     */
    private static WebEngine engine;
    // Oggetto che gestisce le funzioni generiche
    private Functions myFunctions;

    /**
     * One reader serves every file of a load: the loading task passes this instance to Load for
     * each entry of arrayFiles, one after another on the same worker thread.
     */
    private ReadXML readXML = new ReadXML();
    /**
     * Rebuilt for each .msg or .eml file inside Load and set back to null once that file is done,
     * so it only holds a value while a single mail file is being processed.
     */
    private Email email;
    /**
     * Shared by two callers on different threads: Load uses it on the loading worker to pull
     * content out of .p7m and .tsd files, and VerifySignMark uses it on the FX thread to read
     * signature data for the selected invoice.
     */
    private Sign sign = new Sign();
    /**
     * Filled once in start from getVersion. ShowInfoApp and createWindowCondizioniUso append it to
     * their headers, each with its own test for a missing value.
     */
    private static String applicationVersion;

    /**
     * The root is a plain Group, which does not resize its children to the window, so vboxMain
     * gets its width from the scene width listener near the end of start rather than from normal
     * layout.
     */
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    private VBox vboxMain = new VBox();
    /**
     * Used both for display and for text search: AggiornaFattureFiltrate and the feed filter match
     * the typed text against this dd/MM/yyyy string, so typing "03/2024" finds invoices dated in
     * March 2024 and "/2024" finds the whole year.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat ("dd/MM/yyyy");
    /**
     * Feed cells show the publication time with seconds, e.g. "(05/02/2024 14:30:00)", while the
     * feed search still matches against formatDate without the time part.
     */
    private SimpleDateFormat formatDateFeedRSS = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");

    // Liste utilizzate per la lista dei Cedente Prestatore e Cessionario Commitente
    private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
    /**
     * Narrows only the supplier list, by name and ignoring case; the invoice list follows through
     * the selection change that the filter listener causes.
     */
    private TextField textFilterCedentePrestatore = new TextField();

    /**
     * Same role as the supplier filter, for customer names.
     */
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();
    private TextField textFilterCessionarioCommittente = new TextField();

    /**
     * Allows multiple selection. The focused item drives the preview and header, while the size of
     * the selection decides which toolbar buttons are enabled.
     */
    private ListView<Invoice> listViewFatture = new ListView<>();
    /**
     * Search text for the invoice list; AggiornaFattureFiltrate reads it upper-cased every time it
     * runs, together with the tabs, the party selections and the marking combo.
     */
    private TextField textFilterFatture = new TextField();

    
    /**
     * Master list of every invoice read in the last load. Loading clears it, ReadXML appends to it
     * from the worker thread, and BuildListView sorts it by date in place and wraps it without
     * copying, so listFilterFatture and every badge count see this same list.
     */
    private final List<Invoice> listFatture = new ArrayList<>();
    /**
     * Paths found by the last directory walk; the loading task iterates it in order and uses its
     * size as the progress total.
     */
    private List<File> arrayFiles = new ArrayList<>();

    /**
     * The three filtered lists stay null until BuildListView first runs, which is why each filter
     * listener and AggiornaFattureFiltrate return early while they are null.
     */
    private FilteredList<Invoice> listFilterCedentePrestatore;
    private FilteredList<Invoice> listFilterCessionarioCommittente;
    private FilteredList<Invoice> listFilterFatture;

    // TabPane sulla quale vengono elencati gli anni relativi alle fatture
    private TabPane tabPaneYears = new TabPane();
    // TabPane sulla quale vengono elencati i mesi relativi alle fatture
    private TabPane tabPaneMonths = new TabPane();

    /**
     * Placeholder of listViewFatture, shown whenever the filtered list has no rows.
     */
    private Label lblNoInvoicesFound = new Label("(Nessuna fattura presente)");
    private Label lblNoRowsFoundCedentePrestatore = new Label("(Nessun cedente prestatore)");
    private Label lblNoRowsFoundCessionarioCommittente = new Label("(Nessun cessionario committente)");

    // Lista filtrata relativa alle news
    private FilteredList<Feed> listFilterFeed;
    // Lista ArrayList relativa alle news
    private List<Feed> listFeed = new ArrayList<>();
    // ListView relativa alle news
    private ListView<Feed> listViewFeed = new ListView<>();
    /**
     * Feed search box; the listener built in start matches titles, authors and dd/MM/yyyy
     * publication dates.
     */
    private TextField textFilterFeed = new TextField();
    // Messaggio - no feed found
    private Label lblNoFeedFound = new Label("(Nessuna notizia trovata)");

    /**
     * Count of invoices passing the current filter. AggiornaFattureFiltrate rewrites it each time
     * it reapplies the predicate; it starts at "0".
     */
    Badge _badgeNumFatture = new Badge();

    // Bottone settings
    private Button btnSettings = new Button();
    /**
     * Actions for btnDirectory, btnDirectoryRefresh, btnStyleSheets and btnStyleSheetsDownload are
     * bound once in start; the settings popover only places these buttons and sets their look each
     * time it opens.
     */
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

    /**
     * Current working directory. The chooser, refresh and delete handlers set it before calling
     * Loading, and the attachment export inside each invoice row also assigns the folder it picks
     * to this same field.
     */
    private File directory;
    /**
     * Last file picked in the stylesheet chooser; its path and name are also written to settings
     * so start can restore them on the next run.
     */
    private File styleSheets;
    /**
     * User preference root. All keys live under the "settings" node: directoryDefault,
     * styleSheetsDefaulPath, styleSheetsDefaulName and tutorial are written in this class, and
     * Reset also removes optMessageMoreFiles.
     */
    private static Preferences preferences = Preferences.userRoot(); // Legge le preferenze dell'utente
    private static Preferences settings = preferences.node("settings");

    // Label relativo al nome della directory contenente le fatture
    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    /**
     * Shows the name of the active stylesheet, bold and blue once one is set.
     */
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");

    /**
     * A single settings popover whose content node is rebuilt from scratch on every click of
     * btnSettings.
     */
    private PopOver popOverSettings = new PopOver();
    // PopOver
    private PopOver popOverPrint = new PopOver();
    /**
     * Signature data popover, filled and shown by VerifySignMark next to btnVerifySign.
     */
    private PopOver popOverVerifySign = new PopOver();
    private PopOver popOverAbout = new PopOver();
    private PopOver popOverGuide = new PopOver();
    private PopOver popOverAnteprimaAllegato = new PopOver();
    private PopOver popOverCondizioniUso = new PopOver();
    private PopOver popOverConfigProxy = new PopOver();

    /**
     * Right-hand preview column: header row, zoomable web view, slider row and zoom percentage.
     */
    private VBox vboxPreview = new VBox();
    /**
     * Zoom slider from 0.5 to 1.5 starting at 1. Its value is bound to the ZoomingPane zoom
     * factor, so the preview scales between 50% and 150%, and the actual-size button puts it back
     * to 1.
     */
    private Slider slider = new Slider(0.5, 1.5, 1);

    /**
     * Tutorial popovers. Each show*Help method replaces its field with the popover returned by
     * Functions.popover, so the next step and CloseTutorial always hide the instance that is
     * actually on screen.
     */
    private PopOver popOverDirectory = new PopOver();
    private PopOver popOverTabYears = new PopOver();
    private PopOver popOverTabMonth = new PopOver();
    private PopOver popOverCedentePrestatore = new PopOver();
    private PopOver popOverCessionarioCommitente = new PopOver();
    private PopOver popOverContrassegnate = new PopOver();
    private PopOver popOverListFatture = new PopOver();
    private PopOver popOverButtonPrintAll = new PopOver();
    private PopOver popOverButtonDeleteFiles = new PopOver();
    private PopOver popOverStileFattura = new PopOver();
    private PopOver popOverButtonOpenFolder = new PopOver();
    private PopOver popOverButtonExport = new PopOver();
    private PopOver popOverButtonPrint = new PopOver();
    private PopOver popOverButtonSignMark = new PopOver();

    /**
     * One single-shot timeline per tutorial step. ShowTutorial creates and starts all of them at
     * once with growing delays; CloseTutorial stops those that are still pending.
     */
    private Timeline timelineDirectory;
    private Timeline timelineYears;
    private Timeline timelineMonth;
    private Timeline timelineCedentePrestatore;
    private Timeline timelineCessionarioCommitente;
    private Timeline timelineContrassegnate;
    private Timeline timelineFatture;
    private Timeline timelinePrintAll;
    private Timeline timelineDeleteFiles;
    private Timeline timelineStileFattura;
    private Timeline timelineOpenFolder;
    private Timeline timelineExport;
    private Timeline timelinePrint;
    private Timeline timelineSignMark;
    private Timeline timelineEnd;

    /**
     * Holds closeTutorial; ShowTutorial adds it to the header, and both CloseTutorial and
     * hideTutorial take it out again.
     */
    private HBox hboxCloseTutorial = new HBox();
    private Button closeTutorial = new Button();

    /**
     * Splash window shown while invoices load; Loader creates a new one for every load and
     * onLoadingSucceeded closes it.
     */
    private Stage loaderStage;
    
    /**
     * Splash width; the progress label is made 20 pixels narrower, 380.
     */
    private static final int SPLASH_WIDTH = 400;
    /**
     * Bundled font at 16 points for the splash progress label; the two 18-point copies further
     * down are used for titles, tab labels and the preview header.
     */
    private Font customFont = Font.loadFont(getClass().getResource
            ("/res/EngraversGothic.ttf").toExternalForm(), 16);
    
    /**
     * Root of the splash scene, rebuilt by each Loader call.
     */
    private Pane loaderLayout;

    // Label relativa al progress bar di progresso del loading
    private Label labelProgress = new Label();
    // ProgressBar relativa al progresso del loading
    private ProgressBar pProgress = new ProgressBar();

    // HBox relativo all'intestazione
    private HBox hboxHeader = new HBox();
    /**
     * Font of the supplier title over the preview.
     */
    private Font customFontMittente = Font.loadFont(getClass().getResource
        ("/res/EngraversGothic.ttf").toExternalForm(), 18);
    private Font customFontTitle = Font.loadFont(getClass().getResource
            ("/res/EngraversGothic.ttf").toExternalForm(), 18);


    /**
     * One context menu shared by the three lists, splitPaneMain and vboxMain; each shows it at the
     * click point only while tabPaneYears is enabled.
     */
    private ContextMenu contextMenuApp = new ContextMenu();

    /**
     * splitPaneContatti puts the party lists beside the invoices, splitPaneMain puts that pair
     * above the news feed, and splitPaneGlobal puts the whole left side beside the preview.
     */
    private SplitPane splitPaneContatti = new SplitPane();
    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();

    /**
     * Print and delete act on the whole multiple selection, unlike the single-invoice buttons
     * above the preview.
     */
    private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnDeleteFiles = new Button("", new ImageView(new Image(getClass().getResource("res/delete.png").toString())));

    /**
     * Replaced by the stage given to start; attachment export, attachment preview, proxy settings
     * and export dialogs use it as their owner.
     */
    private Stage mainStage = new Stage();

    /**
     * Preview header text: supplier name with VAT number and PEC address, written by
     * onInvoiceSelectionChanged; lblNomeFileSuDisco under it shows the source file name.
     */
    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");    
    private Label lblNomeFileSuDisco = new Label("...");    
    
    /**
     * These four act on the single focused invoice; onInvoiceSelectionChanged disables them
     * whenever more than one row is selected.
     */
    private Button btnOpenFolder = new Button("", new ImageView(new Image(getClass().getResource("res/more.png").toString())));
    private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));

    // Numero di documenti non importati per errori in fase di caricamento
    int errorLoading = 0;
    /**
     * Written by the splash link on the FX thread and read by the loading task before each file;
     * once true, the remaining files are skipped and onLoadingSucceeded reports the interruption.
     */
    boolean interrompiCaricamento = false;

    /**
     * Recreated by every createWindowAnteprimaAllegato call; CaricaAllegatoInAnteprima always
     * loads into the engine from the most recent call.
     */
    private WebView browserAnteprima;
    private WebEngine webEngineAnteprima;
    // ComboBox - SwitchView
    private ComboBox comboBoxStileFattura;
    // TextField - Proxy Indirizzo IP
    private TextField tbProxyIndirizzoIP;
    // TextField - Proxy Porta
    private TextField tbProxyPorta;
    // TextField - Proxy Username
    private TextField tbProxyUsername;
    // PasswordField - Proxy Password
    private PasswordField tbProxyPassword;
    // ComboBox - Fatture contrassegnate
    private ComboBox comboBoxContrassegnate;
    /**
     * Hashes of marked invoices. Loaded from disk at the start of start, checked by ReadXML to set
     * each invoice's mark, and updated and saved in full each time a row checkbox changes.
     */
    private List<String> _listFattureContrassegnate;

    /**
     * Year and month chosen in the tabs, with 0 meaning all. The predicate reads these fields when
     * it runs rather than copies taken when it was set.
     */
    private int selectedYear = 0;
    private int selectedMonth = 0;
    
    // Identifica se in fase di caricamento deve essere evitato l'aggiornamento delle liste
    private boolean evitaAggiornaFattureFiltrate;

    // Stage relativo alla popup delle condizioni d'uso
    Stage popupCondizioniUso = new Stage();

    /**
     * Takes the Functions helper that all logging, rendering, settings, notification and file
     * operations below go through.
     */
    public ViewMain (Functions functions) {

        myFunctions = functions;

    }

    /**
     * Used by launch(args) in main, which needs a public no-argument constructor.
     */
    public ViewMain () {
        // Delegates with a fresh Functions, so an instance created by launch gets its own helper.
        this(new Functions());
    }

    public static void main(String[] args) {
        // JavaFX creates the instance through the no-argument constructor and calls start on the
        // FX application thread.
        launch(args);
    }


    /**
     * Builds the whole window in one pass and then shows it. The stylesheet and directory are
     * restored and Loading is started before the layout is built, so the splash appears before the
     * main window and the loading task runs while the rest of start continues on the FX thread.
     */
    public void start(Stage stage) throws Exception {
        myFunctions.Logga("--------------------------------------------------------------------------------");
        myFunctions.Logga("Inizio start ViewMain");

        // carica lista contrassegnate
        _listFattureContrassegnate = myFunctions.CaricaListaContrassegnateDaDisco();
        // Stored before anything else so that dialogs and popovers opened later use the real
        // primary stage as their owner.
        this.mainStage = stage;

        myFunctions.Logga("passo 1");
        // Has an effect only on macOS, where it replaces the default application menu.
        createMenuOSX();

        myFunctions.Logga("passo 2");
        // The preview view is created once per JVM; a failure to construct it is only logged here.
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
        // Print and delete stay disabled until onInvoiceSelectionChanged sees a selection: delete
        // needs at least one selected row, print at least two.
        btnPrint.setDisable(true);
        btnDeleteFiles.setDisable(true);
        myFunctions.Logga("passo 2.7");

        // All invoice previews and the placeholder page load through this engine.
        engine = webView.getEngine();

        myFunctions.Logga("passo 3.1");
        // Kept in the static field for the info popover and the terms window header.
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
        // Italic placeholder labels, shown by each list whenever it has no rows.
        lblNoRowsFoundCedentePrestatore.setFont(Font.font ("Arial", FontPosture.ITALIC, 12));
        lblNoRowsFoundCessionarioCommittente.setFont(Font.font ("Arial", FontPosture.ITALIC, 12));
        lblNoInvoicesFound.setFont(Font.font ("Arial", FontPosture.ITALIC, 12));
        lblNoFeedFound.setFont(Font.font ("Arial", FontPosture.ITALIC, 12));

        listViewCedentePrestatore.setPlaceholder(lblNoRowsFoundCedentePrestatore);
        listViewCessionarioCommittente.setPlaceholder(lblNoRowsFoundCessionarioCommittente);
        listViewFatture.setPlaceholder(lblNoInvoicesFound);

        // Title label wraps long supplier names instead of widening the preview column.
        lblTitleCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
        lblTitleCedentePrestatore.setFont(customFontMittente);
        lblTitleCedentePrestatore.setWrapText(true);
        // The single-invoice buttons start disabled because nothing is selected yet.
        btnOpenFolder.setDisable(true);
        btnExportFile.setDisable(true);
        btnPrintFile.setDisable(true);
        btnVerifySign.setDisable(true);

        myFunctions.Logga("passo 5");
        // Single-item selection changes are handled by onInvoiceSelectionChanged, which receives both the previous
        // and the new invoice.
        listViewFatture.getSelectionModel().selectedItemProperty().addListener((observable, oldInvoice, newInvoice) -> onInvoiceSelectionChanged(observable, oldInvoice, newInvoice));

        // With multiple selection the selectedItem listener still fires as the focused item
        // changes; onInvoiceSelectionChanged reads the full selection size on its own.
        listViewFatture.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Each flag is computed once, here, and is not bound to its list. The filtered lists are
        // still null at this point, so all three flags are true and each label is visible whenever
        // its list falls back to the placeholder.
        BooleanProperty listFattureIsEmpty  = new SimpleBooleanProperty(listFilterFatture == null || listFilterFatture.size() <= 0);
        lblNoInvoicesFound.visibleProperty().bind(listFattureIsEmpty);

        BooleanProperty listCedentePrestatoreIsEmpty  = new SimpleBooleanProperty(listFilterCedentePrestatore == null || listFilterCedentePrestatore.size() <= 0);
        lblNoRowsFoundCedentePrestatore.visibleProperty().bind(listCedentePrestatoreIsEmpty);

        BooleanProperty listCessionarioCommittenteIsEmpty  = new SimpleBooleanProperty(listFilterCessionarioCommittente == null || listFilterCessionarioCommittente.size() <= 0);
        lblNoRowsFoundCessionarioCommittente.visibleProperty().bind(listCessionarioCommittenteIsEmpty);

        myFunctions.Logga("passo 6");
        // A saved stylesheet path is used only if the file still exists. If none was saved, or the
        // file is gone, the bundled stylesheet is copied and used.
        if (new File(settings.get("styleSheetsDefaulPath", "")).exists()) {

            // Re-reads the saved path and applies it: active stylesheet, label text and highlight.
            File styleSheets = new File(settings.get("styleSheetsDefaulPath", ""));
            if (styleSheets.exists()) {
                myFunctions.setStyleSheetsFatt(settings.get("styleSheetsDefaulPath", ""));
                labelNomeStyleSheets.setText(settings.get("styleSheetsDefaulName", ""));
                labelNomeStyleSheets.setFont(Font.font ("Arial", FontWeight.BOLD, 12));
                labelNomeStyleSheets.setTextFill(colAzzurro);
            }
        }else{
            // Bundled default stylesheet, copied out of the jar into the temp folder so it can be
            // used by path exactly like a file the user picked.
            InputStream defaultStyleSheets = this.getClass().getClassLoader().getResourceAsStream("res/fatturapa_v1.2.xsl");
            OutputStream outputStyleSheets = new FileOutputStream(myFunctions.getPathTmp() + "fatturapa_v1.2.xsl");

            try {
                byte[] buf = new byte[1024];
                int bytesRead;
                // Copies in 1 KB chunks until read returns no more bytes.
                while ((bytesRead = defaultStyleSheets.read(buf)) > 0) {
                    outputStyleSheets.write(buf, 0, bytesRead);
                }
            } finally {
                // Inside finally, so the active stylesheet, the saved settings and the label point
                // at the temp copy even when the copy loop threw; both streams are closed last.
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
        // On first run the working directory comes from setup; if setup also yields an empty
        // string the key stays empty and the next branch only logs it.
        if (settings.get("directoryDefault", "").isEmpty()) {
            myFunctions.Logga("directoryDefault isEmpty reimposta a " + myFunctions.getSourceFolderFromSetup(""));
            settings.put("directoryDefault", myFunctions.getSourceFolderFromSetup(""));
        }

        if (!settings.get("directoryDefault", "").isEmpty()) {
            directory = new File(settings.get("directoryDefault", ""));
            if (directory != null) {

                // The label shows the saved path before loading; onLoadingSucceeded rewrites it
                // only when invoices were found.
                labelNomeDirectory.setText(settings.get("directoryDefault", ""));
                labelNomeDirectory.setFont(Font.font ("Arial", FontWeight.BOLD, 12));
                labelNomeDirectory.setTextFill(colAzzurro);

                // Starts the background load now, before the rest of the window exists;
                // onLoadingSucceeded fills the lists and year tabs once the task has finished.
                Loading();
            }
        }else{
            // No directory known: nothing is loaded and the lists stay empty until the user picks
            // one in settings.
            myFunctions.Logga("directoryDefault ancora isEmpty");
        }

        hboxHeader.setSpacing(10);
        hboxHeader.setAlignment(Pos.CENTER_LEFT);

        HBox hboxBanner = new HBox();
        hboxBanner.setAlignment(Pos.CENTER_LEFT);
        hboxBanner.setSpacing(3);

        btnSettings.getStyleClass().add( "buttonMenu" );
        btnSettings.setCursor(Cursor.HAND); //Display hand cursor
        // Rebuilds the settings content on every click, so labels and rows are always new while
        // the buttons placed in them are the shared fields.
        btnSettings.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {

                // The info popover is closed first so the two popovers do not overlap at the same
                // anchor.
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
                // The directory chooser can be locked by setup; refresh stays available and
                // reloads the saved directory.
                btnDirectory.setDisable(!myFunctions.getEnableSettingsFromSetup(true));

                hboxDirectory.setAlignment(Pos.CENTER_LEFT);

                // Fixed preferred width with wrapping, so a long path breaks onto several lines
                // instead of widening the popover.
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
                // The stylesheet picker and its label are always shown; the download and proxy
                // buttons join them only when a download URL is configured.
                hboxStyleSheets.getChildren().addAll(btnStyleSheets, labelNomeStyleSheets);

                btnStyleSheetsConfig.getStyleClass().add( "buttonConfig" );
                btnStyleSheetsConfig.setTooltip(new Tooltip(("Configurazione connessione Internet")));
                btnStyleSheetsConfig.setCursor(Cursor.HAND); //Display hand cursor
                btnStyleSheetsConfig.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        ShowConfigProxy();
                    }
                });

                // Either configured URL is enough to show both the download and the proxy buttons.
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
                // The settings popover is hidden first because ShowTutorial disables btnSettings
                // for as long as the tutorial runs.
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
                    // Shows the icon legend anchored to the invoice list.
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
                        // Reset asks for confirmation before removing the saved keys.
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
                // Passes the same fixed string every time; acceptTerms stores it through
                // setCondizioniUso when the user approves.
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
                        // The info popover is anchored to btnSettings, the same node the settings
                        // popover uses, so it is shown only after that one is hidden.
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
                        // Goes through the same confirmation as closing the window.
                        exit(event);
                    }
                });

                hboxExit.getChildren().addAll(btnExit, lblExit);

                VBox vboxSettings = new VBox();
                vboxSettings.setSpacing(10);
                // Row order in the popover, top to bottom.
                vboxSettings.getChildren().addAll(lblTitle, lblTitleDir, hboxDirectory, lblTitleStyleSheets, hboxStyleSheets, hboxTutorial, hboxGuide, hboxContact, hboxCondizioni, hboxAbout, hboxExit);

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
                // Arrow on the left edge near the top, pointing back at btnSettings in the header.
                popOverSettings.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
                popOverSettings.setContentNode(hPopOver);
                popOverSettings.show(btnSettings);
            }
        });

        // Banner image at natural size with its aspect ratio kept.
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
                // Deferred with runLater so CloseTutorial runs after this click event has been
                // fully handled.
                Platform.runLater(() -> CloseTutorial());
            }
        });

        hboxCloseTutorial.getChildren().add(closeTutorial);

        VBox vboxTab = new VBox();
        HBox hboxHeaderYears = new HBox();

        // Builds year tabs from whatever listFatture holds at this moment; onLoadingSucceeded
        // rebuilds them once loading has finished.
        CaricaAnniFatture();

        hboxHeaderYears.getChildren().addAll(tabPaneYears);

        HBox hboxHeaderMonth = new HBox();

        // Month names in the Italian locale; "Tutti i mesi" gets id "0", and the loop below gives
        // each month its number from 1 to 12 as its id, the value AggiornaFattureFiltrate parses.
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
            // The id is the 1-based month number, matching the filter's Calendar.MONTH + 1; e.g.
            // loop index 2 gives id "3" for the third month.
            tabMonth.setId(String.valueOf(i+1));
            // Upper-cases only the first letter of the locale's lower-case month name and keeps
            // the rest unchanged.
            Label labelMonth = new Label(String.valueOf(Character.toUpperCase(months[i].charAt(0)))+months[i].substring(1));
            labelMonth.setFont(customFontTitle);
            tabMonth.setGraphic(labelMonth);

            tabPaneMonths.getTabs().add(tabMonth);
        }

        hboxHeaderMonth.getChildren().addAll(tabPaneMonths);

        vboxTab.getChildren().addAll(hboxHeaderYears, hboxHeaderMonth);

        // Header row: banner with the settings button on the left, year and month tabs on the
        // right.
        hboxHeader.getChildren().addAll(hboxBanner, vboxTab);


        // Watches every load in the preview engine. A successful load of the placeholder page is
        // recognised by its text and ignored; a cancelled or failed load shows the error, if there
        // is one, and replaces the view with the placeholder.
        engine.getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                        switch (newState) {
                            case SUCCEEDED:
                                // Reads back the whole rendered document to check whether it is
                                // the placeholder page.
                                String html = (String) engine.executeScript("document.documentElement.outerHTML");
                                if(html.contains("Seleziona il documento per visualizzarlo qui!")){

                                    return;
                                }
                                break;
                            case CANCELLED:
                            case FAILED:

                                // A cancelled load may carry no exception, in which case only the
                                // placeholder is loaded.
                                if(engine.getLoadWorker().getException() != null) {
                                    myFunctions.notifier("Attenzione", engine.getLoadWorker().getException().getLocalizedMessage(), Alert.AlertType.WARNING, 2000);
                                }

                                // Loading the placeholder itself ends in SUCCEEDED, which the
                                // first case recognises, so this branch does not trigger itself
                                // again.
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
                // Refresh reloads from the directory saved in settings, not from whatever the
                // directory field last held.
                directory = new File(settings.get("directoryDefault", ""));
                Loading();
            }
        });

        btnDirectory.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                final DirectoryChooser fileChooser = new DirectoryChooser();
                fileChooser.setTitle("Seleziona la directory di lavoro...");
                // The chooser returns null on cancel, in which case nothing happens; Loading then
                // validates the choice and saves it to settings.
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

        btnStyleSheetsDownload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                // Declares a local Functions that hides the field, so every call in this handler
                // goes to this new instance.
                Functions myFunctions = new Functions();

                // Two independent attempts follow, one per stylesheet; a failure in the first does
                // not stop the second, and each reports its own outcome.
                if(myFunctions.downloadFile(myFunctions.getUrlXslMyInvoice(), myFunctions.getPathTmp())){

                    try {

                        String strNomeFileMyInvoice = FilenameUtils.getName(myFunctions.getUrlXslMyInvoice());

                        if(strNomeFileMyInvoice.contains(".zip")){

                            // A zip download is unpacked in the temp folder and the expected
                            // stylesheet name is derived from the archive name.
                            ZipFile zipFile = new ZipFile(myFunctions.getPathTmp() + "/" + strNomeFileMyInvoice);

                            zipFile.extractAll(myFunctions.getPathTmp());

                            // E.g. "fogli.zip" becomes "fogli.xsl", the name passed on to the
                            // update check.
                            strNomeFileMyInvoice = strNomeFileMyInvoice.replaceAll(".zip", ".xsl");
                        }

                        // The returned number picks the message: above zero the stylesheet was
                        // replaced, zero means it was already current, below zero it could not be
                        // processed.
                        int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile(myFunctions.getPathTmp(), strNomeFileMyInvoice, myFunctions.getXslMyInvoiceWork());
                        if(nEsitoAggiornamento > 0){
                            myFunctions.notifier("Operazione eseguita", "Il foglio di stile MyInvoice è stato aggiornato dal server.", Alert.AlertType.INFORMATION, 2500);
                            // After a real update, deleteHtmlTmp runs on the temp folder before
                            // the preview is refreshed at the end of this handler.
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

                        // Same check for the second stylesheet, against its own work file name.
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

                // Refreshes the selected invoice's preview with whatever stylesheet is active now.
                RicaricaFatturaCorrente();
            }
        });

        btnStyleSheets.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                // Lets the user pick any .xsl file; the choice is saved in settings and applied
                // through setStyleSheetsFatt, while the preview already on screen is not refreshed
                // here.
                final FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Seleziona il foglio di stile...");

                fileChooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("XSL files (*.xsl)", "*.xsl"));

                styleSheets = fileChooser.showOpenDialog(stage);

                if(styleSheets != null){
                    // Guards against a path that no longer exists by the time the dialog returns.
                    if(!styleSheets.exists()){
                        myFunctions.notifier("Attenzione", "Foglio di stile non corretto, impossibile continuare!", Alert.AlertType.WARNING, 2500);
                        return;
                    }

                    // Absolute path and bare name are stored separately: start applies the path
                    // and shows the name.
                    settings.put("styleSheetsDefaulPath", styleSheets.getAbsolutePath());
                    settings.put("styleSheetsDefaulName", styleSheets.getName());

                    labelNomeStyleSheets.setText(styleSheets.getName());
                    labelNomeStyleSheets.setFont(Font.font ("Arial", FontWeight.BOLD, 12));
                    labelNomeStyleSheets.setTextFill(colAzzurro);

                    myFunctions.setStyleSheetsFatt(styleSheets.getAbsolutePath());
                }
            }
        });

        // Party lists column kept at exactly 290 pixels.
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
        // Cancel button starts disabled and is enabled by the listener below only while there is
        // filter text.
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

        // Runs on each text change. Until BuildListView has run there is no filtered list, so
        // typing has no effect.
        textFilterCedentePrestatore.textProperty().addListener(obs -> {

            if (listFilterCedentePrestatore == null) {
                return;
            }

            // Both sides are upper-cased, so the match ignores case: "ros" finds any supplier
            // whose name contains "ROS".
            String filter = textFilterCedentePrestatore.getText().toUpperCase();

            if (filter == null || filter.length() == 0) {
                // An empty filter shows every row again, including the synthetic "all suppliers"
                // row.
                listFilterCedentePrestatore.setPredicate(invoice-> true);
                buttonCancelFilterCedentePrestatore.setDisable(true);
            }else{
                // With a filter active the synthetic "all" row is kept only if its own label
                // contains the text.
                listFilterCedentePrestatore.setPredicate(invoice -> invoice.getCedentePrestatore().toUpperCase().contains(filter));
                buttonCancelFilterCedentePrestatore.setDisable(false);
            }

            // Selecting the first match fires the supplier selection listener, which reapplies the
            // invoice filter for that supplier.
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

        // Same behaviour as the supplier filter, applied to customer names.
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

            if(listFilterCessionarioCommittente.size() > 0) {
                listViewCessionarioCommittente.getSelectionModel().select(0);
            }
        });

        vboxCedentePrestatore.getChildren().addAll(hboxFilterCedentePrestatore, listViewCedentePrestatore);

        // The list takes all height left under its filter row.
        VBox.setVgrow(listViewCedentePrestatore, Priority.ALWAYS);

        vboxCessionarioCommittente.getChildren().addAll(hboxFilterCessionarioCommitente, listViewCessionarioCommittente);

        VBox.setVgrow(listViewCessionarioCommittente, Priority.ALWAYS);

        // Suppliers above customers in one column.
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

        // The three strings are compared literally in AggiornaFattureFiltrate, so a renamed item
        // must be renamed there as well.
        comboBoxContrassegnate = new ComboBox();
        comboBoxContrassegnate.getItems().addAll(
                "Tutte",
                "Solo contrassegnate",
                "Solo non contrassegnate");
        comboBoxContrassegnate.setValue("Tutte");
        comboBoxContrassegnate.setMinWidth(120);

        comboBoxContrassegnate.getStyleClass().add("combo-box-print");

        // Any change of marking mode reapplies the whole invoice filter.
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
                // Clearing also fires the text listener below, which updates the cancel button and
                // the filter.
                textFilterFatture.clear();
                myFunctions.Logga("buttonCancelFilterFatture setOnAction");
                AggiornaFattureFiltrate();
            }
        });

        ImageView iconCessionarioCommitente = new ImageView(new Image(this.getClass().getResource("/res/spacer.png").toString()));
        // Badge drawn over a spacer image; AggiornaFattureFiltrate keeps its text equal to the
        // filtered invoice count.
        _badgeNumFatture.setControl(iconCessionarioCommitente);
        _badgeNumFatture.getStyleClass().add("icons-badge-all-large");
        _badgeNumFatture.setText("0");
        _badgeNumFatture.setPadding(new Insets(1, 0, 1, 0));

        btnDeleteFiles.getStyleClass().add("buttonCustom");
        btnDeleteFiles.setCursor(Cursor.HAND); //Display hand cursor
        btnDeleteFiles.setTooltip(new Tooltip("Elimina le fatture selezionate"));
        // Deletes the source files of all selected invoices after one confirmation, then reloads
        // the saved directory so the lists reflect what is left on disk.
        btnDeleteFiles.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                // Reads the live selection; the count in the message and the delete loop both come
                // from it.
                ObservableList<Invoice> listFatture = listViewFatture.getSelectionModel().getSelectedItems();
                if(listFatture.toArray().length > 0) {

                    String msgAlert = "Procedendo, il file della fattura selezionata verrà DEFINITIVAMENTE eliminato.";
                    // Wording follows the count: one invoice gives the singular sentence, three
                    // give "... delle 3 fatture selezionate ...".
                    if (listFatture.toArray().length > 1) {
                        msgAlert = String.format("Procedendo, i file delle %d fatture selezionate verranno DEFINITIVAMENTE eliminati.", listFatture.toArray().length);
                    }

                    Optional<ButtonType> result = myFunctions.alert("ATTENZIONE", msgAlert, "", myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
                    if (result.get() == ButtonType.OK) {

                        for (int i = 0; i < listFatture.toArray().length; i++) {
                            try {
                                // The file removed is the one found on disk, e.g. the .eml or .p7m
                                // an invoice came from, so every invoice read from that same file
                                // disappears after the reload.
                                String fileCanc = listFatture.get(i).getNomeFileSorgenteSuDisco();

                                myFunctions.Logga(String.format("Richiesta cancellazione file %s", fileCanc));
                                // Several selected invoices can share one source file; after the
                                // first deletion the later ones find it missing and only log a
                                // warning.
                                if(Files.exists(Paths.get(fileCanc))) {
                                    Files.delete(Paths.get(fileCanc));
                                }else{
                                    myFunctions.Logga("Warning, il file da cancellare non esiste");
                                }
                            } catch (Exception e) {
                                // A failure is logged and the loop goes on with the remaining
                                // files.
                                myFunctions.Logga(String.format("CATCH: %s", e.getMessage()));
                            }
                        }

                        // Reloads from the saved directory.
                        directory = new File(settings.get("directoryDefault", ""));
                        Loading();

                    }
                }
            }
        });

        btnPrint.getStyleClass().add("buttonCustom");
        btnPrint.setCursor(Cursor.HAND); //Display hand cursor
        btnPrint.setTooltip(new Tooltip("Stampa fatture le fatture selezionate"));
        // Prints the whole selection: a background task collects the file that applyStyleSheetsXml
        // returns for each selected invoice, then the print dialog opens on the FX thread.
        btnPrint.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(final ActionEvent event) {

                List<String> files = new ArrayList<>();
                // The selection is read here, on the FX thread; the task works on this copy.
                List<Invoice> listFatture = new ArrayList<>(listViewFatture.getSelectionModel().getSelectedItems());

                Task task = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {

                        Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));

                        // Files are gathered only when more than one invoice is selected, the same
                        // condition under which onInvoiceSelectionChanged enables this button.
                        if(listFatture.toArray().length > 1) {

                            for (int i = 0; i < listFatture.toArray().length; i++) {
                                // Kept in selection order, which is the order handed to the print
                                // dialog.
                                String returnFilename = myFunctions.applyStyleSheetsXml(new File(listFatture.get(i).getPathXML()));
                                files.add(returnFilename);
                            }
                            Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
                        }

                        return null;
                    }
                };

                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();

                // Registering after start still works: the success event is delivered on the FX
                // thread, which is busy in this handler until it returns.
                task.setOnSucceeded(e -> {
                    PrintDocument(btnPrint, files);

                });
            }
        });

        hboxFilterFatture.getChildren().addAll( new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), comboBoxContrassegnate, textFilterFatture, buttonCancelFilterFatture, _badgeNumFatture, btnPrint, btnDeleteFiles);

        // Reapplies the filter on every keystroke and enables the cancel button only while there
        // is text.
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

        // Preview column never narrower than 500 pixels.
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
        // Each button forwards to a private method further down that acts on the focused invoice.
        btnOpenFolder.setOnAction(event -> openFolder(event));
        btnOpenFolder.setTooltip(new Tooltip(("Apri cartella su disco...")));

        btnExportFile.getStyleClass().add("buttonCustom");
        btnExportFile.setCursor(Cursor.HAND); //Display hand cursor
        btnExportFile.setOnAction(event -> exportFile(event));
        btnExportFile.setTooltip(new Tooltip(("Esporta singola fattura...")));

        btnPrintFile.getStyleClass().add("buttonCustom");
        btnPrintFile.setCursor(Cursor.HAND); //Display hand cursor
        btnPrintFile.setOnAction(event -> printFile(event));
        btnPrintFile.setTooltip(new Tooltip(("Stampa singola fattura...")));

        btnVerifySign.getStyleClass().add("buttonCustom");
        btnVerifySign.setCursor(Cursor.HAND); //Display hand cursor
        btnVerifySign.setOnAction(event -> verifySign(event));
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

        // Choice of rendering style; the two names map to the two work stylesheets provided by
        // Functions.
        comboBoxStileFattura = new ComboBox();
        comboBoxStileFattura.getItems().addAll(
                "MyInvoice",
                "Ministeriale");
        comboBoxStileFattura.setMinWidth(130);

        comboBoxStileFattura.getStyleClass().add("combo-box-print");

        // Restores the saved choice when it is one of the two items, otherwise the first; it is
        // set before the listener is added, so this does not trigger a re-render.
        if(comboBoxStileFattura.getItems().contains(myFunctions.getVisualizzazioneInUso())) {
            comboBoxStileFattura.setValue(myFunctions.getVisualizzazioneInUso());
        }else{
            comboBoxStileFattura.setValue("MyInvoice");
        }
        // A new choice switches the active stylesheet, saves it as the default in settings, runs
        // deleteHtmlTmp on the temp folder and re-renders the selected invoice.
        comboBoxStileFattura.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {

                myFunctions.setVisualizzazioneInUso(newValue);

                // Case-insensitive, so the item "Ministeriale" matches; any other value falls to
                // the other style.
                if(newValue.equalsIgnoreCase("ministeriale")) {

                    myFunctions.setXslInUso(myFunctions.getXslMinisterialeWork());
                    // Both style paths are the temp folder plus the work file name returned by
                    // Functions.
                    myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + myFunctions.getXslInUso());

                    settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());

                }else{

                    myFunctions.setXslInUso(myFunctions.getXslMyInvoiceWork());
                    myFunctions.setStyleSheetsFatt(myFunctions.getPathTmp() + myFunctions.getXslInUso());

                    settings.put("styleSheetsDefaulPath", myFunctions.getPathTmp() + myFunctions.getXslInUso());
                    settings.put("styleSheetsDefaulName", myFunctions.getXslInUso());
                }

                // Runs before the refresh so the invoice is rendered again with the new
                // stylesheet.
                myFunctions.deleteHtmlTmp(new File(myFunctions.getPathTmp()));

                RicaricaFatturaCorrente();
            }
        });

        hboxContatto.getChildren().addAll(comboBoxStileFattura, vboxRagSoc, hboxComandi);

        // Initial placeholder page; the load listener recognises it later by its text.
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

        // The zoom wrapper holds the shared WebView and receives the percentage label.
        ZoomingPane zoomingPane = new ZoomingPane(webView, labelZoomPercentage);

        HBox hboxUtilitySlider = new HBox();
        hboxUtilitySlider.setSpacing(4);
        hboxUtilitySlider.setAlignment(Pos.CENTER);

        ImageView imageZoom = new ImageView(new Image(this.getClass().getResource("res/zoom.png").toString()));
        // Viewport starting three pixels above the image top, 16 by 20, which shifts the icon down
        // within the slider row.
        imageZoom.setViewport(new Rectangle2D(0,-3,16,20));

        slider.setTooltip(new Tooltip("Zoom In / Zoom Out"));
        slider.setCursor(Cursor.HAND); //Display hand cursor

        // Bound, so the zoom factor always equals the slider value.
        zoomingPane.zoomFactorProperty().bind(slider.valueProperty());

        Button btnZoomActualSize = new Button("", new ImageView(new Image(this.getClass().getResource("res/actualSize.png").toString())));
        btnZoomActualSize.getStyleClass().add( "buttonCustom" );
        btnZoomActualSize.setCursor(Cursor.HAND); //Display hand cursor
        // Sets the slider back to 1, that is 100%.
        btnZoomActualSize.setOnAction(event -> resetSlider(event));
        btnZoomActualSize.setTooltip(new Tooltip(("Dimensioni originali...")));

        hboxUtilitySlider.getChildren().addAll(imageZoom, slider, btnZoomActualSize);


        vboxPreview.setPrefWidth(500);
        vboxPreview.setPrefHeight(600);
        vboxPreview.setAlignment(Pos.CENTER);
        vboxPreview.getStyleClass().add("vbox-list");
        vboxPreview.setPadding(new Insets(15,0,10,0));

        // Column order: header row, zoomable preview, slider row, percentage.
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
        // Starts a new background download of the feed.
        buttonRefreshFeed.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                LoadFeed();
            }
        });

        hboxFilterFeed.getChildren().addAll( new ImageView(new Image(getClass().getResourceAsStream("res/search.png"))), textFilterFeed, buttonCancelFilterFeed, buttonRefreshFeed);

        // Matches title, publication date as dd/MM/yyyy, or author, ignoring case; until the feed
        // task has finished there is no filtered list and typing has no effect.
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
            // Scrolls back to the top and selects the first match, clearing any earlier selection
            // first.
            if(listFilterFeed.size() > 0) {
                listViewFeed.getSelectionModel().clearSelection();
                listViewFeed.scrollTo(0);
                listViewFeed.getSelectionModel().select(0);
            }
        });

        // Feed area between 150 and 400 pixels high.
        StackPane stackPaneFeed = new StackPane();
        stackPaneFeed.setMaxHeight(400);
        stackPaneFeed.setMinHeight(150);
        stackPaneFeed.setPadding(new Insets(0,0,5,0));

        VBox vboxFeed = new VBox();
        vboxFeed.setSpacing(10);
        vboxFeed.setAlignment(Pos.TOP_LEFT);
        vboxFeed.getStyleClass().add("vbox-list");

        listViewFeed.getStyleClass().add("list-view-fatture");

        // Starts the download before the cell factory is set; the items are attached only when the
        // task ends, on the FX thread.
        LoadFeed();

        // Each update builds a fresh row graphic and replays a 500 ms fade-in, so recycled cells
        // fade in again as the list scrolls.
        listViewFeed.setCellFactory(new Callback<ListView<Feed>, ListCell<Feed>>() {
            @Override public ListCell<Feed> call(ListView<Feed> param) {
                ListCell<Feed> cell = new ListCell<Feed>() {

                    @Override
                    protected void updateItem(Feed item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {

                            // Double-click opens the item's link in the desktop browser; a
                            // malformed link only shows a warning.
                            setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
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

                            // Absolute resource path, independent of the anonymous class this code
                            // runs in.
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
                            tAuthor.setFill(colAzzurroScuro);
                            tAuthor.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");

                            // Publication time in brackets after the author.
                            Text tDate = new Text("(" + formatDateFeedRSS.format(item.getPubDate())+ ")");
                            tDate.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");

                            Button buttonPreview = new Button("", new ImageView(new Image(this.getClass().getResource("/res/preview.png").toString())));
                            buttonPreview.getStyleClass().add("buttonCustom");
                            buttonPreview.setTooltip(new Tooltip(("Apri il link...")));
                            buttonPreview.setCursor(Cursor.HAND); //Display hand cursor
                            // Same action as a double-click on the row.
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

                            // Starts transparent so the fade below brings it to full opacity.
                            vboxFeed.setOpacity(0);

                            FadeTransition f = new FadeTransition();
                            f.setDuration(Duration.millis(500));
                            f.setFromValue(0);
                            f.setToValue(1);
                            f.setNode(vboxFeed);
                            f.play();

                            setGraphic(vboxFeed);
                        } else {
                            // Empty cells drop both graphic and click handler, so a reused empty
                            // cell cannot open a stale link.
                            setGraphic(null);
                            setOnMouseClicked(null);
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

        // Assembles the three split panes: parties beside invoices, that pair above the feed, and
        // all of it beside the preview.
        splitPaneMain.setOrientation(Orientation.VERTICAL);

        splitPaneContatti.setOrientation(Orientation.HORIZONTAL);
        splitPaneContatti.getItems().addAll(stackPaneContatti, stackPaneFatture);

        splitPaneMain.getItems().addAll(splitPaneContatti, stackPaneFeed);

        splitPaneGlobal.setOrientation(Orientation.HORIZONTAL);
        splitPaneGlobal.getItems().addAll(splitPaneMain, stackPanePreview);

        vboxMain.setSpacing(5);
        vboxMain.setPadding(new Insets(0,5,0,5));

        vboxMain.getChildren().addAll(hboxHeader, splitPaneGlobal);
        // The split area takes all height left under the header.
        VBox.setVgrow(splitPaneGlobal, Priority.ALWAYS);

        vboxMain.requestLayout();

        // Closing the window is routed through onWindowClose.
        stage.setOnCloseRequest(event -> onWindowClose(event));

        // Menu entries: info, tutorial, reset and close, separated into groups.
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

        SeparatorMenuItem mnuSeparatorReset = new SeparatorMenuItem();
        contextMenuApp.getItems().add(mnuSeparatorReset);

        MenuItem mnuReset = new MenuItem("Resetta impostazioni di default");
        contextMenuApp.getItems().add(mnuReset);
        mnuReset.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Reset(event);
            }
        });

        SeparatorMenuItem mnuSeparatorChiudi = new SeparatorMenuItem();
        contextMenuApp.getItems().add(mnuSeparatorChiudi);

        MenuItem mnuChiudi = new MenuItem("Chiudi");
        contextMenuApp.getItems().add(mnuChiudi);
        mnuChiudi.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                exit(event);
            }
        });

        listViewCedentePrestatore.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent t){
                // Right click shows the menu at the pointer unless tabPaneYears is disabled, which
                // is the case during loading and during the tutorial.
                if(t.getButton() == MouseButton.SECONDARY){
                    // il menu contestuale apparira'
                    // dove è stato click-destro
                    if(!tabPaneYears.isDisable()){
                        // A right click in a list also bubbles up to splitPaneMain and vboxMain,
                        // whose handlers call show again at the same screen point.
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

        // Any other button hides the menu, so a left click elsewhere in the main area dismisses
        // it.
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

        // Changing year or month reapplies the invoice filter, unless evitaAggiornaFattureFiltrate
        // is set.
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

        // A new supplier or customer selection reapplies the invoice filter; selecting the
        // synthetic "all" row drops that party condition.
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

        // Sizes the layout from the scene by hand because the root Group does not; divider
        // positions are reset on every resize, so a dragged divider returns to the same fractions.
        sceneMain.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
                // Width minus the left offset on both sides, e.g. a scene 1200 wide with layoutX 5
                // gives 1190.
                splitPaneGlobal.setPrefWidth((Double) newSceneWidth - splitPaneGlobal.getLayoutX()*2);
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
                // Height minus the vertical offset, i.e. everything under the header.
                splitPaneGlobal.setPrefHeight((Double) newSceneHeight - splitPaneGlobal.getLayoutY());
                splitPaneContatti.setDividerPositions(0.10f, 0.90f);
                splitPaneMain.setDividerPositions(0.70f, 0.30f);
            }
        });

        // One stylesheet supplies every style class named in this class.
        sceneMain.getStylesheets().add(this.getClass().getResource("res/ControlStyle.css").toExternalForm());
        stage.setScene(sceneMain);

        // Shows the tutorial only on first run: the "tutorial" key is empty until this writes "1",
        // and Reset does not remove it.
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
            @Override public void handle(WindowEvent window) {
                if(settings.get("tutorial","").isEmpty()){
                    ShowTutorial(vboxMain);
                    settings.put("tutorial","1");
                }
            };
        });

        stage.sizeToScene();
        // Opens maximized after sizing to the scene.
        stage.setMaximized(true);

        myFunctions.Logga("Prima show ViewMain");
        stage.show();
        myFunctions.Logga("Dopo show ViewMain");

        myFunctions.Logga("Fine start ViewMain");
        myFunctions.Logga("--------------------------------------------------------------------------------");
      }

	/**
	 * Rebuilds one predicate from all filter controls and applies it to listFilterFatture, then
	 * selects the first row and updates the badge. Does nothing while evitaAggiornaFattureFiltrate
	 * is set or before the filtered list exists.
	 */
	private void AggiornaFattureFiltrate() {
		if (evitaAggiornaFattureFiltrate == false){
			myFunctions.Logga("Inizio AggiornaFattureFiltrate");
			if (listFilterFatture == null){
				return;
			}
			// An invoice passes only if the marking mode matches, the search text appears in a
			// party name, number, dd/MM/yyyy date or document type, and it belongs to the chosen
			// supplier, customer, year and month. The document type is compared without
			// upper-casing, so it matches only where the type itself contains the upper-cased
			// text.
			String filter = textFilterFatture.getText().toUpperCase();
			// A null selection or the synthetic row with VAT "0" means no party condition;
			// otherwise the invoice must carry exactly that VAT number.
			Invoice cedentePrestatore = listViewCedentePrestatore.getSelectionModel().getSelectedItem();
			Invoice cessionarioCommittente = listViewCessionarioCommittente.getSelectionModel().getSelectedItem();
			// Both start at 0 and stay so when no tab is selected, which the predicate treats as
			// "all".
			selectedYear = 0;
			if(tabPaneYears.getSelectionModel().getSelectedItem() != null)
			selectedYear = Integer.parseInt(tabPaneYears.getSelectionModel().getSelectedItem().getId());
			selectedMonth = 0;
			// Tab ids are "0" or the number itself: year tab "2023" and month tab "3" keep an
			// invoice dated 15/03/2023, since its year is 2023 and its zero-based month 2 plus 1
			// gives 3.
			if(tabPaneMonths.getSelectionModel().getSelectedItem() != null)
			selectedMonth = Integer.parseInt(tabPaneMonths.getSelectionModel().getSelectedItem().getId());
			// Calendar fields: 1 = YEAR, 2 = MONTH (zero-based)
			listFilterFatture.setPredicate(i -> (
							((comboBoxContrassegnate.getValue().equals("Tutte"))
							|| (comboBoxContrassegnate.getValue().equals("Solo contrassegnate") && i.getIsContrassegnata())
							|| (comboBoxContrassegnate.getValue().equals("Solo non contrassegnate") && ! i.getIsContrassegnata())
							)
							&& (i.getCedentePrestatore().toUpperCase().contains(filter)
									|| i.getCessionarioCommittente().toUpperCase().contains(filter)
									|| i.getNumero().toUpperCase().contains(filter)
										|| formatDate.format(i.getDataFattura()).toUpperCase().contains(filter)
										|| (i.getTipoDocumento().contains(filter))
									)
									&& (cedentePrestatore == null || cedentePrestatore.getPivaCedentePrestatore().equals("0") || i.getPivaCedentePrestatore().equals(cedentePrestatore.getPivaCedentePrestatore()))
									&& (cessionarioCommittente == null || cessionarioCommittente.getPivaCFCessionarioCommittente().equals("0") || i.getPivaCFCessionarioCommittente().equals(cessionarioCommittente.getPivaCFCessionarioCommittente()))
									&& (selectedYear == 0 || myFunctions.getCalendarFromDate(i.getDataFattura(), Calendar.YEAR) == selectedYear)
									&& (selectedMonth == 0 || myFunctions.getCalendarFromDate(i.getDataFattura(), Calendar.MONTH) + 1 == selectedMonth)
									));

			// Selecting the first remaining row fires onInvoiceSelectionChanged, so the preview
			// shows the first match after each filter change.
			if(listFilterFatture.size() > 0)
				listViewFatture.getSelectionModel().select(0);
			// Shown as text, e.g. "12" for twelve rows.
			_badgeNumFatture.setText(String.valueOf(listFilterFatture.size()));

			myFunctions.Logga("Fine AggiornaFattureFiltrate");
		}
	}

	/**
	 * Fetches the news on a background task: the placeholder becomes a loading animation, the task
	 * reads the feed from the configured URL into listFeed, and on either outcome
	 * onFeedLoadSucceeded attaches a new filtered list to the view.
	 */
	@SuppressWarnings("unchecked")
	private void LoadFeed() {

		listViewFeed.setPlaceholder(new ImageView(new Image(getClass().getResource("res/loadingFeed.gif").toString())));
		final Task<Boolean> taskFeed = new Task<Boolean>() {
			 @Override public Boolean call() throws Exception {
				 	// listFeed is refilled in place, so a refresh replaces the old news instead of
				 	// appending to it.
				 	listFeed.clear();
				 	ReadXML readRSSFeed = new ReadXML(myFunctions.getUrlFeed());
				 	try {
						 	List<Feed> feeds = readRSSFeed.readFeed();
						 	listFeed.addAll(feeds);
						 	} catch (Exception e) {
						 	// The error is logged and rethrown, so the task ends as failed and the
						 	// onFailed handler runs instead of onSucceeded.
						 	listFilterFeed = new FilteredList<Feed>(FXCollections.observableList(listFeed), feedMessage -> true);
						 	myFunctions.Logga("LoadFeed: " + e);
						 	throw e;
							 	}
				 	return true;
			 }
		};

		taskFeed.setOnSucceeded(event -> onFeedLoadSucceeded(event));
		// Se le notizie non si possono scaricare la lista resta vuota e lo dice
		taskFeed.setOnFailed(event -> {
			// Reuses the success handler to attach the empty list, then swaps in a failure message
			// in the same font as the usual empty label.
			onFeedLoadSucceeded(event);
			Label lblFeedNonScaricato = new Label("(Impossibile scaricare le notizie)");
			lblFeedNonScaricato.setFont(lblNoFeedFound.getFont());
			listViewFeed.setPlaceholder(lblFeedNonScaricato);
		});
		Thread th = new Thread(taskFeed);
		// Daemon thread, so a slow download does not keep the JVM running at exit.
		th.setDaemon(true);
		th.start();
	}

    /**
     * costruisce le liste dei cedenti prestatori, dei cessionari committenti e delle fatture
     */
    private void BuildListView() {

        // Groups invoices by supplier VAT number; each group becomes one row, represented by its
        // first invoice with a non-empty supplier name.
        Map<String, List<Invoice>> mapListCedentiPrestatori = listFatture.stream().collect(Collectors.groupingBy(Invoice::getPivaCedentePrestatore));
        // When there are invoices, a synthetic row with VAT "0" and the label "Tutti i Cedenti
        // Prestatori" is added; the filter and the cells treat VAT "0" as "all suppliers".
        List<Invoice> tmpList = new ArrayList<>(mapListCedentiPrestatori.size());

        // se la lista non è vuota ci inserisco una riga "Tutti i Cedenti Prestatori"
        if (listFatture.size() > 0)
            tmpList.add(new Invoice("0", " • Tutti i Cedenti Prestatori • ", "", "", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>()));

        // Groups whose invoices all have an empty name get no row, but still count in the
        // synthetic row's badge.
        for (Map.Entry<String, List<Invoice>> entry : mapListCedentiPrestatori.entrySet()) {
            // The first invoice with a name stands for the whole supplier. Groups with no named
            // invoice are left out, but their invoices still count toward the "Tutti" badge.
            entry.getValue().stream().filter(i -> !i.getCedentePrestatore().isEmpty()).findFirst().ifPresent(tmpList::add);
        }

        // lo ordina per Cedente Prestatore
        Comparator<Invoice> comparator_byCedentePrestatore = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                // Case-insensitive by name; the synthetic label starts with a space, which sorts
                // before any name starting with a letter or digit, so it normally stays first.
                return o1.getCedentePrestatore().compareToIgnoreCase(o2.getCedentePrestatore());
            }
        };

        // The sorted view is wrapped in a filtered list, so the text filter narrows the sorted
        // rows and keeps their order.
        listFilterCedentePrestatore = new FilteredList<>(FXCollections.observableList(tmpList).sorted(comparator_byCedentePrestatore), invoice -> true);
        listViewCedentePrestatore.setItems(listFilterCedentePrestatore);
        // Each row shows an icon, a badge with that supplier's invoice count, and the name; the
        // synthetic row uses the group icon and the label style for "all".
        listViewCedentePrestatore.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {

            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {

                ListCell<Invoice> cell = new ListCell<Invoice>() {

                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {

                            // fatture del cedente prestatore (tutte per la riga "Tutti")
                            FilteredList<Invoice> filteredData = new FilteredList<>(FXCollections.observableList(listFatture), invoice -> true);

                            // For the synthetic row the predicate stays always-true, so its count
                            // is the size of listFatture.
                            if (!item.getPivaCedentePrestatore().equals("0"))
                                filteredData.setPredicate(s -> s.getPivaCedentePrestatore().equals(item.getPivaCedentePrestatore()));

                            //Componenti grafiche da inserire nell'item della listview
                            HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(5);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);

                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            ImageView iconCedentePrestatore = new ImageView(getClass().getResource("/res/user.png").toString());
                            if (item.getPivaCedentePrestatore().equals("0"))
                                iconCedentePrestatore.setImage(new Image(getClass().getResource("/res/userAll.png").toString()));

                            Badge badge = new Badge();
                            badge.setControl(iconCedentePrestatore);

                            // Badge style grows with the count: under 1000 the normal class, 1000
                            // to 9999 the large one, from 10000 the extra large one; e.g. 1500
                            // invoices get "icons-badge-large", or "icons-badge-all-large" on the
                            // synthetic row.
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge-all");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-all-large");
                                else
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                            } else {
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-large");
                                else
                                    badge.getStyleClass().add("icons-badge-xlarge");
                            }

                            badge.setText(String.valueOf(filteredData.size()));

                            // A zero count shows no badge at all.
                            if (filteredData.size() > 0)
                                hboxIconBadge.getChildren().add(badge);

                            Label labelCedentePrestatore = new Label(item.getCedentePrestatore());
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                labelCedentePrestatore.getStyleClass().add("labelUsers");
                                labelCedentePrestatore.setTextAlignment(TextAlignment.CENTER);
                            }

                            hboxCedentePrestatore.getChildren().addAll(iconCedentePrestatore, hboxIconBadge, labelCedentePrestatore);
                            setGraphic(hboxCedentePrestatore);

                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        // adesso costruisce la lista dei CESSIONARI / COMMITTENTI
        Map<String, List<Invoice>> mapListCessionariCommitenti = listFatture.stream().collect(Collectors.groupingBy(Invoice::getPivaCFCessionarioCommittente));
        // The customer list is built the same way, keyed by the customer's VAT or tax code; its
        // synthetic row carries "0" in that position.
        List<Invoice> tmpListCessionariCommitenti = new ArrayList<>(mapListCessionariCommitenti.size());

        // se la lista non è vuota ci inserisco una riga "Tutti i Cessionari Committenti"
        if (listFatture.size() > 0)
            tmpListCessionariCommitenti.add(new Invoice("", "", "0", " • Tutti i Cessionari Committenti • ", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>()));

        // As for suppliers, the first invoice with a non-empty customer name represents each
        // group, and unnamed groups only add to the total.
        for (Map.Entry<String, List<Invoice>> entry : mapListCessionariCommitenti.entrySet()) {
            entry.getValue().stream().filter(i -> !i.getCessionarioCommittente().isEmpty()).findFirst().ifPresent(tmpListCessionariCommitenti::add);
        }

        // lo ordina per Cessionario Committente
        Comparator<Invoice> comparator_byCessionarioCommittente = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                return o1.getCessionarioCommittente().compareToIgnoreCase(o2.getCessionarioCommittente());
            }
        };

        // Sorted by customer name ignoring case, then wrapped for the text filter.
        listFilterCessionarioCommittente = new FilteredList<>(FXCollections.observableList(tmpListCessionariCommitenti).sorted(comparator_byCessionarioCommittente), invoice -> true);
        listViewCessionarioCommittente.setItems(listFilterCessionarioCommittente);
        listViewCessionarioCommittente.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {

            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {
                ListCell<Invoice> cell = new ListCell<Invoice>() {

                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {
                            // fatture del cessionario committente (tutte per la riga "Tutti")
                            FilteredList<Invoice> filteredData = new FilteredList<>(FXCollections.observableList(listFatture), invoice -> true);

                            // The synthetic row keeps the always-true predicate and counts every
                            // invoice.
                            if (!item.getPivaCFCessionarioCommittente().equals("0"))
                                filteredData.setPredicate(s -> s.getPivaCFCessionarioCommittente().equals(item.getPivaCFCessionarioCommittente()));

                            //Componenti grafiche da inserire nell'item della listview
                            HBox hboxCessionarioCommitente = new HBox();
                            hboxCessionarioCommitente.setSpacing(5);
                            hboxCessionarioCommitente.setAlignment(Pos.CENTER_LEFT);

                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            ImageView iconCessionarioCommitente = new ImageView(getClass().getResource("/res/user.png").toString());
                            if (item.getPivaCFCessionarioCommittente().equals("0"))
                                iconCessionarioCommitente.setImage(new Image(getClass().getResource("/res/userAll.png").toString()));

                            Badge badge = new Badge();
                            badge.setControl(iconCessionarioCommitente);

                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge-all");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-all-large");
                                else
                                    badge.getStyleClass().add("icons-badge-all-xlarge");
                            } else {
                                if (filteredData.size() < 1000)
                                    badge.getStyleClass().add("icons-badge");
                                else if (filteredData.size() <= 9999)
                                    badge.getStyleClass().add("icons-badge-large");
                                else
                                    badge.getStyleClass().add("icons-badge-xlarge");
                            }

                            badge.setText(String.valueOf(filteredData.size()));

                            if (filteredData.size() > 0)
                                hboxIconBadge.getChildren().add(badge);

                            Label labelCessionarioCommittente = new Label(item.getCessionarioCommittente());
                            if (item.getPivaCFCessionarioCommittente().equals("0")) {
                                labelCessionarioCommittente.getStyleClass().add("labelUsers");
                                labelCessionarioCommittente.setTextAlignment(TextAlignment.CENTER);
                            }

                            hboxCessionarioCommitente.getChildren().addAll(iconCessionarioCommitente, hboxIconBadge, labelCessionarioCommittente);
                            setGraphic(hboxCessionarioCommitente);

                        } else {
                            setGraphic(null);
                        }
                    }
                };
                return cell;
            }
        });

        // ordina gli elementi per data fattura
        Comparator<? super Invoice> comparatorInvoice_byData = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                return o1.getDataFattura().compareTo(o2.getDataFattura());
            }
        };
        // Sorts the master list in place by invoice date, oldest first; the invoice list shows
        // this order.
        Collections.sort(listFatture, comparatorInvoice_byData);

        // LISTA FATTURE
        listFilterFatture = new FilteredList<>(FXCollections.observableList(listFatture));
        // No predicate yet, so every invoice shows until AggiornaFattureFiltrate sets one.
        listViewFatture.setItems(listFilterFatture);
        // Each row is a two-line grid: marking checkbox, batch icon, number, date, signature icon
        // and type on top; mail icon, supplier, customer and attachments below.
        listViewFatture.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {

                ListCell<Invoice> cell = new ListCell<Invoice>() {

                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {

                            // Double-click opens the invoice with the desktop's default
                            // application through Apri.
                            setOnMouseClicked(new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    if (event.getClickCount() > 1)
                                        Apri(item.getPathXML());
                                }
                            });

                            GridPane gridFattura = new GridPane();
                            gridFattura.setPadding(new Insets(5, 5, 5, 0));

                            VBox vboxFattura = new VBox();
                            vboxFattura.setSpacing(5.0);
                            vboxFattura.setAlignment(Pos.CENTER);

                            HBox hboxFatture = new HBox();
                            hboxFatture.setAlignment(Pos.CENTER);

                            VBox vboxLotto = new VBox();
                            vboxLotto.setSpacing(5);
                            vboxLotto.setAlignment(Pos.CENTER);

                            VBox vboxContatto = new VBox();
                            vboxContatto.setSpacing(5);
                            vboxContatto.setAlignment(Pos.CENTER);

                            HBox hboxCheckbox = new HBox();
                            hboxCheckbox.setSpacing(10);
                            hboxCheckbox.setAlignment(Pos.TOP_CENTER);

                            // Marking checkbox; its initial state is set before the listener is
                            // attached, so building the row writes nothing to disk.
                            CheckBox chkContrassegno = new CheckBox();
                            chkContrassegno.setCursor(Cursor.HAND);
                            chkContrassegno.setSelected(item.getIsContrassegnata());
                            chkContrassegno.selectedProperty().addListener(new ChangeListener<Boolean>() {
                                @Override
                                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                                    // Updates the invoice, removes its hash and adds it back only
                                    // when checked, so this path keeps each hash at most once,
                                    // then saves the whole list.
                                    item.setIsContrassegnata(chkContrassegno.isSelected());
                                    _listFattureContrassegnate.remove(item.getHashFatturaSuDisco());
                                    if (chkContrassegno.isSelected()) {
                                        _listFattureContrassegnate.add(item.getHashFatturaSuDisco());
                                    }
                                    myFunctions.SalvaListaContrassegnateSuDisco(_listFattureContrassegnate);
                                }
                            });

                            hboxCheckbox.getChildren().add(chkContrassegno);
                            // setto il margine
                            GridPane.setMargin(hboxCheckbox, new Insets(-2, 0, 0, 5));
                            gridFattura.add(hboxCheckbox, 0, 0);

                            HBox hboxLotto = new HBox();
                            hboxLotto.setSpacing(10);
                            hboxLotto.setAlignment(Pos.CENTER_LEFT);

                            ImageView imgLotto = new ImageView(getClass().getResource("res/lotto@16.png").toString());

                            Button button = new Button();
                            button.setGraphic(imgLotto);
                            button.setStyle("-fx-background-color: transparent;");
                            button.setTooltip(new Tooltip("Documento " + String.valueOf(item.getNumeroLotto() + " del lotto di fatture")));
                            // Visible only for invoices read from a file with more than one body,
                            // as ReadXML sets it.
                            button.setVisible(item.getShowLotto());

                            hboxLotto.getChildren().add(button);
                            // setto il margine
                            GridPane.setMargin(hboxLotto, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxLotto, 1, 0);

                            HBox hboxNumero = new HBox();
                            hboxNumero.setSpacing(10);
                            hboxNumero.setAlignment(Pos.CENTER_LEFT);

                            Text tValueNumero = new Text(item.getNumero());
                            tValueNumero.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");
                            tValueNumero.setWrappingWidth(140);

                            ImageView imgNumero = new ImageView(getClass().getResource("res/numero@16.png").toString());

                            hboxNumero.getChildren().addAll(imgNumero, tValueNumero);

                            GridPane.setMargin(hboxNumero, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxNumero, 2, 0);

                            HBox hboxData = new HBox();
                            hboxData.setSpacing(10);
                            hboxData.setAlignment(Pos.CENTER_LEFT);

                            Text tValueDataFattura = new Text();
                            // A missing date leaves the text empty.
                            if (item.getDataFattura() != null)
                                tValueDataFattura.setText(formatDate.format(item.getDataFattura()));
                            tValueDataFattura.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");

                            ImageView imgDataFattura = new ImageView(getClass().getResource("res/data@16.png").toString());

                            hboxData.getChildren().addAll(imgDataFattura, tValueDataFattura);

                            GridPane.setMargin(hboxData, new Insets(0, 0, 5, 5));
                            gridFattura.add(hboxData, 3, 0);

                            HBox hboxTipoDoc = new HBox();
                            hboxTipoDoc.setSpacing(3);
                            hboxTipoDoc.setAlignment(Pos.CENTER_LEFT);

                            Text tValueTipoDocumento = new Text(item.getTipoDocumento());
                            tValueTipoDocumento.setFill(colAzzurroScuro);
                            tValueTipoDocumento.setStyle("-fx-font-weight: bold; -fx-font-family: Arial; -fx-font-size: 9pt");

                            Button buttonDoc = new Button();
                            buttonDoc.setStyle("-fx-background-color: transparent;-fx-pref-width: 24.0;-fx-pref-height: 24.0;");

                            ImageView imgDoc = new ImageView(getClass().getResource("res/doc@16.png").toString());
                            ImageView imgDocSign = new ImageView(getClass().getResource("res/docSign@16.png").toString());
                            ImageView imgDocMark = new ImageView(getClass().getResource("res/docMark@16.png").toString());

                            // Signed icon when getPathOriginale ends in .p7m or the certificate
                            // flag is set; .tsd gives the timestamp icon; anything else the plain
                            // one. For invoices taken from mail, that path is the file extracted
                            // from the message.
                            if (item.getPathOriginale().toLowerCase().endsWith(".p7m") || item.getIsX509Certificate()) {
                                buttonDoc.setGraphic(imgDocSign);
                                buttonDoc.setTooltip(new Tooltip("Documento firmato digitalmente"));
                            } else if (item.getPathOriginale().toLowerCase().endsWith(".tsd")) {
                                buttonDoc.setGraphic(imgDocMark);
                                buttonDoc.setTooltip(new Tooltip("Documento marcato temporalmente"));
                            } else {
                                buttonDoc.setGraphic(imgDoc);
                            }

                            hboxTipoDoc.getChildren().addAll(buttonDoc, tValueTipoDocumento);

                            GridPane.setMargin(hboxTipoDoc, new Insets(0, 0, 5, 0));
                            gridFattura.add(hboxTipoDoc, 4, 0);

                            HBox hboxPEC = new HBox();
                            hboxPEC.setSpacing(10);
                            hboxPEC.setAlignment(Pos.CENTER_LEFT);

                            ImageView imgPEC = new ImageView(getClass().getResource("res/pec@16.png").toString());

                            Button buttonPEC = new Button();
                            buttonPEC.setGraphic(imgPEC);
                            buttonPEC.setStyle("-fx-background-color: transparent;");
                            buttonPEC.setTooltip(new Tooltip("La fattura proviene da una mail PEC"));
                            // Visible only when the source file was a .msg or .eml.
                            buttonPEC.setVisible(item.getShowMail());

                            hboxPEC.getChildren().add(buttonPEC);
                            // setto il margine
                            GridPane.setMargin(hboxPEC, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxPEC, 1, 1);

                            HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(10);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);

                            // Empty names show "Non impostato".
                            Text tValueCedentePrestatore = new Text(item.getCedentePrestatore().isEmpty() ? "Non impostato" : item.getCedentePrestatore());
                            tValueCedentePrestatore.setFill(colAzzurroScuro);
                            tValueCedentePrestatore.setStyle("-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 8pt");
                            tValueCedentePrestatore.setWrappingWidth(140);

                            ImageView imgCedentePrestatore = new ImageView(getClass().getResource("res/titleCedentePrestatore@16.png").toString());

                            hboxCedentePrestatore.getChildren().addAll(imgCedentePrestatore, tValueCedentePrestatore);

                            GridPane.setMargin(hboxCedentePrestatore, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxCedentePrestatore, 2, 1);

                            HBox hboxCessionarioCommittente = new HBox();
                            hboxCessionarioCommittente.setSpacing(10);
                            hboxCessionarioCommittente.setAlignment(Pos.CENTER_LEFT);

                            Text tValueCessionarioCommittente = new Text(item.getCessionarioCommittente().isEmpty() ? "Non impostato" : item.getCessionarioCommittente());
                            tValueCessionarioCommittente.setFill(colAzzurroScuro);
                            tValueCessionarioCommittente.setStyle("-fx-font-style: italic; -fx-font-family: Arial; -fx-font-size: 8pt");
                            tValueCessionarioCommittente.setWrappingWidth(140);

                            ImageView imgCessionarioCommittente = new ImageView(getClass().getResource("res/cessionarioCommittente@16.png").toString());

                            hboxCessionarioCommittente.getChildren().addAll(imgCessionarioCommittente, tValueCessionarioCommittente);

                            GridPane.setMargin(hboxCessionarioCommittente, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxCessionarioCommittente, 3, 1);

                            // The attachments block exists only for invoices with at least one
                            // attachment.
                            if (item.getAttachments().size() > 0) {
                                HBox hboxAllegati = new HBox();
                                hboxAllegati.setSpacing(7);
                                hboxAllegati.setAlignment(Pos.CENTER_LEFT);

                                ImageView imgAllegati = new ImageView(getClass().getResource("res/attach@16.png").toString());

                                Text tValueAllegati = new Text("N° allegati: (" + String.valueOf(item.getAttachments().size()) + ")");
                                tValueAllegati.setStyle("-fx-font-family: Arial; -fx-font-size: 9pt");

                                Button buttonDownload = new Button();
                                ImageView imgDownload = new ImageView(getClass().getResource("res/download.png").toString());
                                buttonDownload.setGraphic(imgDownload);
                                buttonDownload.getStyleClass().add("buttonCustom");
                                buttonDownload.setTooltip(new Tooltip("Esporta allegati..."));
                                buttonDownload.setCursor(Cursor.HAND);

                                buttonDownload.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {

                                        DirectoryChooser fileChooser = new DirectoryChooser();
                                        fileChooser.setTitle("Seleziona cartella");
                                        // Assigns the chosen folder to the class field directory,
                                        // the field Loading reads; a cancelled dialog leaves null
                                        // and nothing is exported.
                                        directory = fileChooser.showDialog(mainStage);

                                        if (directory != null && directory.exists()) {

                                            int errorExport = 0;
                                            int numEsportati = 0;

                                            for (Attachments attach : item.getAttachments()) {

                                                if (attach != null) {

                                                    if (attach.getNome() != null) {

                                                        // NormalizzaNomeFile adjusts the attachment name
                                                        // before it is used as a file name.
                                                        String nomeNormalizzato = myFunctions.NormalizzaNomeFile(attach.getNome());

                                                        try (FileOutputStream fos = new FileOutputStream((directory + "\\" + nomeNormalizzato).replace("\\", "//"))) {

                                                            // The MIME decoder accepts Base64 text split into
                                                            // lines.
                                                            fos.write(Base64.getMimeDecoder().decode(attach.getAttachment()));

                                                            fos.close();
                                                            numEsportati++;

                                                        } catch (IOException ex) {

                                                            // nome di riserva se il nome dell'allegato non è scrivibile
                                                            nomeNormalizzato = "allegato_" + Integer.toString(attach.hashCode());

                                                            // On a write failure a fallback name built from the
                                                            // attachment's hash code is used, with the declared
                                                            // format as extension when there is one, e.g.
                                                            // "allegato_12345.pdf".
                                                            if (attach.getFormato() != null)
                                                                nomeNormalizzato += "." + attach.getFormato();

                                                            try (FileOutputStream fos = new FileOutputStream((directory + "\\" + nomeNormalizzato).replace("\\", "//"))) {

                                                                fos.write(Base64.getMimeDecoder().decode(attach.getAttachment()));

                                                                fos.close();
                                                                numEsportati++;

                                                            } catch (IOException ex2) {
                                                                // Each attachment adds to exactly one of the two
                                                                // counters.
                                                                errorExport++;
                                                            }
                                                        }
                                                    } else {
                                                        errorExport++;
                                                    }
                                                } else {
                                                    errorExport++;
                                                }
                                            }
                                            // This block exists only for non-empty lists and every
                                            // attachment counts once, so no errors means at least
                                            // one file was exported.
                                            if (errorExport > 0)
                                                myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
                                            else {
                                                if (numEsportati > 1)
                                                    myFunctions.notifier("Esportazione", String.valueOf(numEsportati) + " allegati esportati correttamente!", Alert.AlertType.NONE, 3000);
                                                else
                                                    myFunctions.notifier("Esportazione", "1 allegato esportato correttamente!", Alert.AlertType.NONE, 3000);
                                            }
                                        }
                                    }
                                });

                                Button buttonAnteprimaAllegati = new Button();
                                ImageView imgAnteprimaAllegati = new ImageView(getClass().getResource("res/preview.png").toString());
                                buttonAnteprimaAllegati.setGraphic(imgAnteprimaAllegati);
                                buttonAnteprimaAllegati.getStyleClass().add("buttonCustom");
                                buttonAnteprimaAllegati.setTooltip(new Tooltip("Anteprima allegati..."));
                                buttonAnteprimaAllegati.setCursor(Cursor.HAND);

                                buttonAnteprimaAllegati.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {

                                        // Opens the attachment preview for this invoice.
                                        ShowAllegati(item);

                                    }

                                });

                                hboxAllegati.getChildren().addAll(imgAllegati, tValueAllegati, buttonDownload, buttonAnteprimaAllegati);

                                GridPane.setMargin(hboxAllegati, new Insets(0, 0, 0, 5));
                                gridFattura.add(hboxAllegati, 4, 1);
                            }
                            // Fixed widths for the first four columns, 24, 36, 170 and 170; the
                            // type and attachments column takes its natural width.
                            gridFattura.getColumnConstraints().addAll(new ColumnConstraints(24), new ColumnConstraints(36), new ColumnConstraints(170), new ColumnConstraints(170));


                            vboxContatto.getChildren().add(gridFattura);
                            hboxFatture.getChildren().add(vboxContatto);
                            hboxFatture.setAlignment(Pos.CENTER_LEFT);
                            vboxFattura.getChildren().addAll(hboxFatture);
                            setGraphic(vboxFattura);

                        } else {
                            setGraphic(null);
                            setOnMouseClicked(null);
                        }
                    }

                };

                return cell;
            }
        });
    }

    /**
     * Routes one file by extension: mail files go through Email to get the file they carry, .p7m
     * and .tsd go through signature extraction, .xml is read directly. Every path that does not
     * end in an XML file adds one to errorLoading.
     */
    private void Load(File invoice, ReadXML xmlReader, Sign sign) {

        if (invoice.getName().toLowerCase().endsWith(".msg") || invoice.getName().toLowerCase().endsWith(".eml")
                || invoice.getName().toLowerCase().endsWith(".xml")
                || invoice.getName().toLowerCase().endsWith(".p7m") || invoice.getName().toLowerCase().endsWith(".tsd")) {
            if (invoice.getName().toLowerCase().endsWith(".msg") || invoice.getName().toLowerCase().endsWith(".eml")) {
                try {
                    email = new Email(myFunctions);
                    // getMessage yields a file path, trimmed; an empty result counts as one error.
                    String returnFile = email.getMessage(invoice.getAbsolutePath(), false).trim();
                    if (!returnFile.isEmpty()) {
                        // A signed file taken from a mail is unpacked too; the file extracted from
                        // the mail, not the mail itself, becomes the invoice's getPathOriginale.
                        if (returnFile.toLowerCase().endsWith(".p7m") || returnFile.toLowerCase().endsWith(".tsd")) {
                            try {

                                String fileExtract = sign.extractSignAndMark(new File(returnFile), myFunctions, false);
                                if (fileExtract == null) {
                                    errorLoading++;
                                } else if (fileExtract.toLowerCase().endsWith(".xml")) {
                                    // The mail's own name is passed as originalFilename, which is
                                    // how ReadXML marks the invoice as coming from mail.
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
                    // Released after each mail file.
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
                        // Signed or timestamped files on disk: the extracted XML is read, and the
                        // signed file is kept as getPathOriginale for later signature checks.
                        String fileExtract = sign.extractSignAndMark(new File(invoice.getAbsolutePath()), myFunctions, false);
                        if (fileExtract == null) {
                            errorLoading++;
                        } else {
                            if (fileExtract.toLowerCase().endsWith(".xml")) {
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
                    // Plain XML: the same path serves as work file, getPathOriginale and source
                    // file.
                    ReadXML(xmlReader, invoice.getAbsolutePath(), invoice.getAbsolutePath(), invoice.getName(), invoice.getAbsolutePath());
                }

            }
        }
    }

    /**
     * Reads every body of one XML file into its own Invoice and appends it to listFatture; a body
     * that cannot be read, or an exception, adds one to errorLoading.
     */
    private  void ReadXML(ReadXML xmlReader, final String workfile, final String returnFilename, final String originalFilename, final String nomeFileSorgenteSuDisco) {

        int bodyXML = 0;
        try {
            // Number of bodies in the file; zero adds no invoices and no error.
            bodyXML = xmlReader.readBodyXML(workfile);
            for (int i = 0; i < bodyXML; i++) {
                Invoice fattura = new Invoice("", "", "", "", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>());
                fattura = xmlReader.read(fattura, workfile, i);
                if (fattura != null) {
                    // The batch icon shows when the file holds more than one body, e.g. on all
                    // three invoices of a three-body file.
                    fattura.setShowLotto(bodyXML > 1);                    
                    fattura.setShowMail(originalFilename.toLowerCase().endsWith(".msg") || originalFilename.toLowerCase().endsWith(".eml"));

                    // getPathOriginale (possibly the signed container) and the on-disk source file
                    // are kept apart: the first drives signature checks, the second the
                    // open-folder and delete actions.
                    fattura.setPathOriginale(returnFilename);
                    fattura.setNomeFileSorgenteSuDisco(nomeFileSorgenteSuDisco);

                    // Restores the mark from the saved hash list.
                    fattura.setIsContrassegnata(_listFattureContrassegnate.contains(fattura.getHashFatturaSuDisco()));

                    listFatture.add(fattura);
                } else {
                    errorLoading++;
                }
            }
        } catch (Exception e) {
            // An exception part-way counts once; invoices already appended from earlier bodies
            // stay in the list.
            errorLoading++;
        }
    }

    /**
     * Rejects a missing folder, a filesystem root and folders equal to the listed environment
     * folders, with a warning.
     */
    private Boolean VerifyLoading() {
        // Le cartelle di sistema non sono ammesse come directory di lavoro
        if (directory == null || directory.getParent() == null
                || directory.getAbsolutePath().equals(System.getenv("AppData"))
                || directory.getAbsolutePath().equals(System.getenv("SystemRoot"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramData"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramFiles"))
                || directory.getAbsolutePath().equals(System.getenv("ProgramFiles(x86)"))) {
            // An unset environment variable yields null and never matches, so where those
            // variables are absent only the null and root checks apply.
            myFunctions.notifier("Attenzione", "Directory di lavoro non disponibile, impossibile continuare!", Alert.AlertType.WARNING, 2500);
            return false;
        }
        return true;
    }

    /**
     * One load: validate the directory, hold back filter updates, walk the tree, reset counters
     * and the master list, save the directory, show the splash, then read every file on a daemon
     * task whose handlers update the UI.
     */
    private void Loading() {

        myFunctions.Logga("Inizio loading fatture");

        if (!VerifyLoading()) {
            myFunctions.Logga("Verifica loading fallita");
            return;
        }
        
        // Keeps listeners from running AggiornaFattureFiltrate while listFatture is cleared and
        // refilled; onLoadingSucceeded clears it.
        evitaAggiornaFattureFiltrate = true;
        
        myFunctions.Logga("directory=" + directory.getAbsolutePath());
        File directoryRoot = directory;

        arrayFiles.clear();
        // If the walk fails, arrayFiles stays the emptied list and the load runs with no files.
        try (Stream<Path> walk = Files.walk(Paths.get(directory.getAbsolutePath()), 10)) {
            // The walk descends at most 10 levels below the directory and is closed when done. The
            // cap of 1,000,000 is applied before filtering, so folders and non-invoice files also
            // count toward it.
            arrayFiles = walk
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

        errorLoading = 0;
        interrompiCaricamento = false;
        listFatture.clear();
        // Saved before loading starts; onLoadingSucceeded saves it again when invoices were found.
        settings.put("directoryDefault", directoryRoot.getAbsolutePath());

        // Splash shown before the task starts, so its label and bar exist when onLoadingStarted
        // binds them.
        Loader();

        final Task<Boolean> task = new Task<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                updateMessage("Caricamento...");
                LoadInvoice();
                return true;
            }

            // Files are processed in arrayFiles order, one at a time; after an interruption the
            // loop keeps going but skips every remaining file.
            private void LoadInvoice() {
                AtomicInteger progress = new AtomicInteger();
                arrayFiles.stream().forEach((File file) -> {
                            if (!interrompiCaricamento) {
                                progress.incrementAndGet();
                                Load(file, readXML, sign);
                                updateProgress(progress.get(), arrayFiles.size());
                                // Percent of files handled, rounded: file 3 of 8 gives 37.5, shown
                                // as "Caricamento (38%)".
                                updateMessage("Caricamento (" + String.valueOf(Math.round((double) progress.get() / (double) arrayFiles.size() * 100.00d)) + "%)");
                            }
                        }
                );
            }
        };

        // Runs on the FX thread when the task starts: binds the splash to the task and disables
        // the main controls.
        task.setOnRunning((WorkerStateEvent event) -> {
            onLoadingStarted(task, event);
        });

        task.setOnSucceeded((WorkerStateEvent event) -> {
            // The directory captured at the start of this load is passed on, so the success
            // handler records the folder actually loaded.
            onLoadingSucceeded(task, directoryRoot, event);
        });

        Thread th = new Thread(task);
        th.setDaemon(true);
        th.start();
    }

    /**
     * Rebuilds the year tabs: an "all years" tab with id "0", then one tab per distinct invoice
     * year in ascending order, each with the year as its id.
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

        // Grouping by full date and taking one invoice per date is enough to collect every year
        // present.
        final Map<Date, List<Invoice>> mapListFatture = listFatture.stream()
                .collect(Collectors.groupingBy(Invoice::getDataFattura));

        List<Integer> anni = new ArrayList<>();
        for (Map.Entry<Date, List<Invoice>> entry : mapListFatture.entrySet()) {
            Invoice fattura = entry.getValue().get(0);
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(fattura.getDataFattura());                        
                int year = calendar.get(Calendar.YEAR);               
                // Skips duplicates: dates in 2022, 2022 and 2023 give the tabs "2022" and "2023".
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
     * Locks or unlocks the main controls; loading and the tutorial both use it, and the context
     * menu handlers read tabPaneYears' state as the lock flag.
     */
    private void DisableControl(Boolean Disable) {
        tabPaneYears.setDisable(Disable);
        tabPaneMonths.setDisable(Disable);
        splitPaneMain.setDisable(Disable);
        splitPaneGlobal.setDisable(Disable);
        btnSettings.setDisable(Disable);
    }

    /**
     * Starts fifteen one-shot timelines at once, each firing at its own offset: the first step at
     * 1 s, the second at 6.5 s, then one every 2 s up to the end at 32.5 s. Each step hides the
     * popover of the one before it.
     */
    private void ShowTutorial(final Node node) {
        DisableControl(true);
        
        // The close button sits in the header for the length of the tutorial.
        hboxHeader.getChildren().add(hboxCloseTutorial);
        
        timelineDirectory = new Timeline(new KeyFrame(Duration.millis(1000), (ActionEvent ae) -> {
            showSettingsHelp(ae);
        }));
        timelineDirectory.play();
        
        timelineYears = new Timeline(new KeyFrame(Duration.millis(6500), (ActionEvent ae) -> {
            showYearsHelp(ae);
        }));
        timelineYears.play();
        
        timelineMonth = new Timeline(new KeyFrame(Duration.millis(8500), (ActionEvent ae) -> {
            showMonthHelp(ae);
        }));
        timelineMonth.play();
        
        timelineCedentePrestatore = new Timeline(new KeyFrame(Duration.millis(10500), (ActionEvent ae) -> {
            showCedentePrestatoreHelp(ae);
        }));
        timelineCedentePrestatore.play();

        timelineCessionarioCommitente = new Timeline(new KeyFrame(Duration.millis(12500), (ActionEvent ae) -> {
            showCessionarioCommittenteHelp(ae);
        }));
        timelineCessionarioCommitente.play();
        
        timelineContrassegnate = new Timeline(new KeyFrame(Duration.millis(14500), (ActionEvent ae) -> {
            showContrassegnateHelp(ae);
        }));
        timelineContrassegnate.play();
                
        timelineFatture = new Timeline(new KeyFrame(Duration.millis(16500), (ActionEvent ae) -> {
            showListFattureHelp(ae);
        }));
        timelineFatture.play();
        
        timelinePrintAll = new Timeline(new KeyFrame(Duration.millis(18500), (ActionEvent ae) -> {
            showPrintAllHelp(ae);
        }));
        timelinePrintAll.play();
        
        timelineDeleteFiles = new Timeline(new KeyFrame(Duration.millis(20500), (ActionEvent ae) -> {
            showDeleteFilesHelp(ae);
        }));
        timelineDeleteFiles.play();
        
        timelineStileFattura = new Timeline(new KeyFrame(Duration.millis(22500), (ActionEvent ae) -> {
            showStileFatturaHelp(ae);
        }));
        timelineStileFattura.play();

        timelineOpenFolder = new Timeline(new KeyFrame(Duration.millis(24500), (ActionEvent ae) -> {
            showOpenFolderHelp(ae);
        }));
        timelineOpenFolder.play();
        
        timelineExport = new Timeline(new KeyFrame(Duration.millis(26500), (ActionEvent ae) -> {
            showExportHelp(ae);
        }));
        timelineExport.play();

        timelinePrint = new Timeline(new KeyFrame(Duration.millis(28500), (ActionEvent ae) -> {
            showPrintHelp(ae);
        }));
        timelinePrint.play();
        
        timelineSignMark = new Timeline(new KeyFrame(Duration.millis(30500), (ActionEvent ae) -> {
            showSignMarkHelp(ae);
        }));
        timelineSignMark.play();

        // The last timeline re-enables the controls and removes the close button.
        timelineEnd = new Timeline(new KeyFrame(Duration.millis(32500), (ActionEvent ae) -> {
            hideTutorial(ae);
        }));
        timelineEnd.play();
    }

    /**
     * Stops every timeline still pending and hides every step popover, then unlocks the controls,
     * so closing mid-way leaves no later step scheduled.
     */
    private void CloseTutorial() {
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

        if(timelineStileFattura.getStatus()==Timeline.Status.RUNNING) {
            timelineStileFattura.stop();
        }
        popOverStileFattura.hide();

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

        
        // Same end state as hideTutorial.
        DisableControl(false);
        
        hboxHeader.getChildren().remove(hboxCloseTutorial);        
    }
    
        /**
         * Gets a file from applyStyleSheetsXml, marks it read-only and opens it with the desktop's
         * default application; both cursor changes are queued with runLater.
         */
        private void Apri(final String filename) {
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.WAIT);
         });

        String returnFilename = myFunctions.applyStyleSheetsXml(new File(filename));
        final File lFile = new File(returnFilename);
        // Read-only, so changes made in the external program cannot be written back to the file
        // the preview also uses.
        lFile.setReadOnly();
        DesktopApi.open(lFile);
        
        Platform.runLater(() -> {
            sceneMain.setCursor(Cursor.DEFAULT);
         });                

    }

	/**
	 * Reads signature data for the given file and shows it in a popover anchored to the calling
	 * button; any of the listed verification errors is shown instead, as its message, in a popover
	 * at the same node.
	 */
	private void VerifySignMark(Node nodeInvoke, String filename) {
		Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));

		try {
			VBox vboxInfoSign = new VBox();
			vboxInfoSign = sign.verify(filename);

			Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));

			popOverVerifySign.setAnimated(true);
			popOverVerifySign.setTitle("Dati di firma");
			popOverVerifySign.setHeaderAlwaysVisible(true);
			popOverVerifySign.setCornerRadius(5);
			popOverVerifySign.setHideOnEscape(true);
			popOverVerifySign.setAutoFix(true);
			popOverVerifySign.setDetachable(false);
			popOverVerifySign.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
			// Wrapped in a TextFlow before being set as content.
			popOverVerifySign.setContentNode(new TextFlow(vboxInfoSign));
			popOverVerifySign.show(nodeInvoke);

		} catch (CMSException | IOException | ParseException | CertificateException | OperatorCreationException
				| InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException
				| TSPException eVerifySign) {

			Functions.popover(nodeInvoke, PopOver.ArrowLocation.RIGHT_TOP,
					FXCollections.observableArrayList(new Node[] { new Label(eVerifySign.getLocalizedMessage()) }),
					true, true);
			eVerifySign.printStackTrace();
		} finally {
			// The default cursor is queued again in finally so it comes back after an error too.
			Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
		}
	}

	private void PrintDocument(Node nodeInvoke, List<String> files) {
		VBox vboxPrint = new VBox();
		// Content comes from createWindowPrint; the popover opens only when a box was returned.
		vboxPrint = createWindowPrint(files);
		if (vboxPrint != null) {
			popOverPrint.setAnimated(true);
			popOverPrint.setTitle("Stampa");
			popOverPrint.setHeaderAlwaysVisible(true);
			popOverPrint.setCornerRadius(5);
			popOverPrint.setHideOnEscape(true);
			popOverPrint.setAutoFix(true);
			popOverPrint.setDetachable(false);
			popOverPrint.setArrowLocation(PopOver.ArrowLocation.TOP_CENTER);
			popOverPrint.setContentNode(vboxPrint);
			popOverPrint.show(nodeInvoke);
		}
	}

	/**
	 * Asks for confirmation, then removes the saved directory, stylesheet path and name, and
	 * optMessageMoreFiles. The tutorial flag stays, and values already in memory are left as they
	 * are until the next start.
	 */
	private void Reset(ActionEvent event) {
		Optional<ButtonType> result = myFunctions.alert("MyInvoice", "Si desidera eliminare i settings di default?", "",
				myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
		if (result.get() == ButtonType.OK) {
			
			settings.remove("directoryDefault");
			
			settings.remove("styleSheetsDefaulPath");
			settings.remove("styleSheetsDefaulName");
			settings.remove("optMessageMoreFiles");			
		} else {
			// On cancel the event is consumed.
			event.consume();
		}
	}

	/**
	 * Builds a fixed legend of the icons used in invoice rows and shows it in an auto-hiding
	 * popover at the given node.
	 */
	private void ShowLegends(Node node) {

		VBox vboxLegends = new VBox();
		vboxLegends.setSpacing(10);
		vboxLegends.setPadding(new Insets(10, 10, 10, 10));

		HBox hboxNumber = new HBox();
		hboxNumber.setSpacing(5);
		hboxNumber.setAlignment(Pos.CENTER_LEFT);
		Label lblNumber = new Label("Numero");
		lblNumber.setFont(Font.font("Arial", 12));
		hboxNumber.getChildren().addAll(
				new ImageView(new Image(ViewMain.class.getResource("res/numero.png").toString())), lblNumber);

		HBox hboxData = new HBox();
		hboxData.setSpacing(5);
		hboxData.setAlignment(Pos.CENTER_LEFT);
		Label lblData = new Label("Data fattura");
		lblData.setFont(Font.font("Arial", 12));
		hboxData.getChildren().addAll(new ImageView(new Image(ViewMain.class.getResource("res/data.png").toString())),
				lblData);

		HBox hboxTipoDoc = new HBox();
		hboxTipoDoc.setSpacing(5);
		hboxTipoDoc.setAlignment(Pos.CENTER_LEFT);
		Label lblTipoDoc = new Label("Tipo documento");
		lblTipoDoc.setFont(Font.font("Arial", 12));
		hboxTipoDoc.getChildren().addAll(new ImageView(new Image(ViewMain.class.getResource("res/doc.png").toString())),
				lblTipoDoc);

		HBox hboxTipoDocSign = new HBox();
		hboxTipoDocSign.setSpacing(5);
		hboxTipoDocSign.setAlignment(Pos.CENTER_LEFT);
		Label lblTipoDocSign = new Label("Documento firmato digitalmente");
		lblTipoDocSign.setFont(Font.font("Arial", 12));
		hboxTipoDocSign.getChildren().addAll(
				new ImageView(new Image(ViewMain.class.getResource("res/docSign.png").toString())), lblTipoDocSign);

		HBox hboxTipoDocMark = new HBox();
		hboxTipoDocMark.setSpacing(5);
		hboxTipoDocMark.setAlignment(Pos.CENTER_LEFT);
		Label lblTipoDocMark = new Label("Documento marcato temporalmente");
		lblTipoDocMark.setFont(Font.font("Arial", 12));
		hboxTipoDocMark.getChildren().addAll(
				new ImageView(new Image(ViewMain.class.getResource("res/docMark.png").toString())), lblTipoDocMark);

		HBox hboxCedentePrestatore = new HBox();
		hboxCedentePrestatore.setSpacing(5);
		hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);
		Label lblCedentePrestatore = new Label("Cedente Prestatore");
		lblCedentePrestatore.setFont(Font.font("Arial", 12));
		hboxCedentePrestatore.getChildren().addAll(
				new ImageView(new Image(ViewMain.class.getResource("res/titleCedentePrestatore.png").toString())),
				lblCedentePrestatore);

		HBox hboxCessCommittente = new HBox();
		hboxCessCommittente.setSpacing(5);
		hboxCessCommittente.setAlignment(Pos.CENTER_LEFT);
		Label lblCessCommitente = new Label("Cessionario Committente");
		lblCessCommitente.setFont(Font.font("Arial", 12));
		hboxCessCommittente.getChildren().addAll(
				new ImageView(new Image(ViewMain.class.getResource("res/cessionarioCommittente.png").toString())),
				lblCessCommitente);

		HBox hboxAttach = new HBox();
		hboxAttach.setSpacing(5);
		hboxAttach.setAlignment(Pos.CENTER_LEFT);
		Label lblAttach = new Label("Allegati");
		lblAttach.setFont(Font.font("Arial", 12));
		hboxAttach.getChildren()
				.addAll(new ImageView(new Image(ViewMain.class.getResource("res/attach.png").toString())), lblAttach);

		HBox hboxDownloadAttach = new HBox();
		hboxDownloadAttach.setSpacing(5);
		hboxDownloadAttach.setAlignment(Pos.CENTER_LEFT);
		Label lblDownloadAttach = new Label("Esporta allegati");
		lblDownloadAttach.setFont(Font.font("Arial", 12));
		hboxDownloadAttach.getChildren().addAll(
				new ImageView(new Image(ViewMain.class.getResource("res/downloadAttach.png").toString())),
				lblDownloadAttach);

		HBox hboxLotto = new HBox();
		hboxLotto.setSpacing(5);
		hboxLotto.setAlignment(Pos.CENTER_LEFT);
		Label lblLotto = new Label("Lotto di fatture");
		lblLotto.setFont(Font.font("Arial", 12));
		hboxLotto.getChildren().addAll(new ImageView(new Image(ViewMain.class.getResource("res/lotto.png").toString())),
				lblLotto);

		HBox hboxProvenienza = new HBox();
		hboxProvenienza.setSpacing(5);
		hboxProvenienza.setAlignment(Pos.CENTER_LEFT);
		Label lblProvenienza = new Label("La fattura proviene da una mail PEC");
		lblProvenienza.setFont(Font.font("Arial", 12));
		hboxProvenienza.getChildren()
				.addAll(new ImageView(new Image(ViewMain.class.getResource("res/pec.png").toString())), lblProvenienza);

		// Legend entries in the order they appear in a row, from number to mail source.
		vboxLegends.getChildren().addAll(hboxNumber, hboxData, hboxTipoDoc, hboxTipoDocSign, hboxTipoDocMark,
				hboxCedentePrestatore, hboxCessCommittente, hboxAttach, hboxDownloadAttach, hboxLotto,
				hboxProvenienza);

		popOverGuide.setAnimated(true);
		popOverGuide.setTitle("Legenda");
		popOverGuide.setHeaderAlwaysVisible(true);
		popOverGuide.setCornerRadius(5);
		popOverGuide.setHideOnEscape(true);
		popOverGuide.setAutoHide(true);
		popOverGuide.setAutoFix(true);
		popOverGuide.setDetachable(false);
		popOverGuide.setContentNode(vboxLegends);
		popOverGuide.show(node);
	}

	/**
	 * Builds the info popover: title with the version when known, contact text, a mail link and
	 * two web links, and the Java and JavaFX runtime versions.
	 */
	private void ShowInfoApp(Node node) {
		String headerText = "";
		if (applicationVersion != null && !applicationVersion.isEmpty()) {
			headerText = "MyInvoice " + applicationVersion;
		} else {
			headerText = "MyInvoice";
		}

		VBox vboxAbout = new VBox();
		vboxAbout.setSpacing(10);
		vboxAbout.setPadding(new Insets(10, 10, 10, 10));

		HBox hboxTitle = new HBox();
		hboxTitle.setSpacing(10);
		hboxTitle.setAlignment(Pos.CENTER);

		Label lblTitleApp = new Label(headerText);
		lblTitleApp.setFont(Font.font("Arial", FontWeight.BOLD, 12));

		Label lblProducer = new Label(
				"Example Software Srl\nVia Esempio, 1\n00000 Citt\u00e0 XX\nTelefono: 000.000.00.00\nFax: 000.00.00.00.00\nE-Mail:");
		Label lblIndirizziWeb = new Label("\nIndirizzi Web:");
		lblProducer.setFont(Font.font("Arial", 12));

		// Versions are read from system properties each time the popover opens.
		Label lblTech = new Label("Java version: " + System.getProperty("java.version") + "\n"
				+ "javafx runtime version: " + System.getProperties().get("javafx.runtime.version"));
		lblTech.setFont(Font.font("Arial", 12));

		Hyperlink linkEmailArxivar = new Hyperlink();
		linkEmailArxivar.setPadding(new Insets(-5, 0, 0, 0));
		linkEmailArxivar.setText("info@vendor.example");
		linkEmailArxivar.setFont(new Font("Arial", 12));
		linkEmailArxivar.setTooltip(new Tooltip("Inviaci una mail direttamente..."));
		linkEmailArxivar.setStyle("-fx-focus-color: transparent;");
		linkEmailArxivar.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					DesktopApi.openMail(new URI("mailto:info@vendor.example?subject=Richiesta%20informazioni"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING,
							2500.0);
				}
			}
		});

		Hyperlink linkSitoArxivar = new Hyperlink();
		linkSitoArxivar.setPadding(new Insets(-5, 0, 0, 0));
		linkSitoArxivar.setText("https://www.vendor.example");
		linkSitoArxivar.setFont(new Font("Arial", 12));
		linkSitoArxivar.setTooltip(new Tooltip("Sito ufficiale ARXivar..."));
		linkSitoArxivar.setStyle("-fx-focus-color: transparent;");
		linkSitoArxivar.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					DesktopApi.browse(new URI("https://www.vendor.example"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING,
							2500.0);
				}
			}
		});

		Hyperlink linkSitoMyInvoice = new Hyperlink();
		linkSitoMyInvoice.setPadding(new Insets(-5, 0, 0, 0));
		linkSitoMyInvoice.setText("Sito ufficiale MyInvoice");
		linkSitoMyInvoice.setFont(new Font("Arial", 12));
		linkSitoMyInvoice.setStyle("-fx-focus-color: transparent;");
		linkSitoMyInvoice.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				try {
					DesktopApi.browse(new URI("https://fatturazione-elettronica.vendor.example"));
				} catch (URISyntaxException ext) {
					myFunctions.notifier("Attenzione", ext.getLocalizedMessage(), Alert.AlertType.WARNING,
							2500.0);
				}
			}
		});

		// imageViewLogo comes from Functions; a node has a single parent, so adding it here moves
		// it from wherever it was shown before.
		hboxTitle.getChildren().addAll(lblTitleApp, myFunctions.imageViewLogo);

		vboxAbout.getChildren().addAll(hboxTitle, lblProducer, linkEmailArxivar, lblIndirizziWeb, linkSitoArxivar,
				linkSitoMyInvoice, new Label(), lblTech);

		popOverAbout.setAnimated(true);
		popOverAbout.setTitle("Informazioni");
		popOverAbout.setHeaderAlwaysVisible(true);
		popOverAbout.setCornerRadius(5);
		popOverAbout.setHideOnEscape(true);
		popOverAbout.setAutoHide(true);
		popOverAbout.setAutoFix(true);
		popOverAbout.setDetachable(false);
		popOverAbout.setContentNode(vboxAbout);
		popOverAbout.show(node);
	}

	/**
	 * Shows the attachment preview in a popover on the main window, without an arrow.
	 */
	private void ShowAllegati(Invoice item) {
		VBox vboxAnteprimaAllegato = new VBox();
		vboxAnteprimaAllegato = createWindowAnteprimaAllegato(item);
		if (vboxAnteprimaAllegato != null) {
			popOverAnteprimaAllegato.setAnimated(true);
			popOverAnteprimaAllegato.setTitle("Anteprima allegati");
			popOverAnteprimaAllegato.setHeaderAlwaysVisible(true);
			popOverAnteprimaAllegato.setCornerRadius(5);
			popOverAnteprimaAllegato.setHideOnEscape(true);
			popOverAnteprimaAllegato.setAutoHide(true);
			popOverAnteprimaAllegato.setAutoFix(true);
			popOverAnteprimaAllegato.setDetachable(false);
			popOverAnteprimaAllegato.setArrowSize(0);
			popOverAnteprimaAllegato.setContentNode(vboxAnteprimaAllegato);
			popOverAnteprimaAllegato.show(mainStage);
		}
	}

	/**
	 * Opens a new undecorated modal window with the terms on each call and blocks until it closes.
	 */
	private void ShowCondizioniUso(String condizioniInUso) {

		// The field is replaced so acceptTerms closes this newest window.
		popupCondizioniUso = new Stage(); // Creating a new Stage
		popupCondizioniUso.initModality(Modality.APPLICATION_MODAL);
		popupCondizioniUso.initStyle(StageStyle.UNDECORATED);

		popupCondizioniUso.setTitle("MyInvoice");
		popupCondizioniUso.getIcons().add(new Image(ViewMain.class.getResource("res/icon.png").toString()));
		popupCondizioniUso.setIconified(false);
		popupCondizioniUso.setResizable(false);

		VBox vboxCondizioniUso = new VBox();
		vboxCondizioniUso = createWindowCondizioniUso(condizioniInUso);
		vboxCondizioniUso.setStyle("-fx-padding: 8; -fx-background-color: #CEE3ED; -fx-background-radius: 1em;"
				+ "-fx-border-width: 1.5; -fx-border-radius: 1em;" + "-fx-border-color: linear-gradient(to bottom, "
				+ "#2EAFEB" + ", derive(" + "#2EAFEB" + ", 50%));");

		Scene scene = new Scene(vboxCondizioniUso, 800, 600);
		scene.getStylesheets().add(ViewMain.class.getResource("res/ControlStyle.css").toExternalForm());

		popupCondizioniUso.setScene(scene);
		// showAndWait returns only after acceptTerms closes the window or the application exits.
		popupCondizioniUso.showAndWait();
	}

	/**
	 * Shows the proxy settings; auto-hide is off so clicks elsewhere do not discard unsaved edits,
	 * and only Conferma, Annulla or Escape close it.
	 */
	private void ShowConfigProxy() {

		VBox vboxConfigProxy = new VBox();
		vboxConfigProxy = createWindowConfigProxy();
		if (vboxConfigProxy != null) {
			popOverConfigProxy.setAnimated(true);
			popOverConfigProxy.setTitle("Configurazione connessione Internet");
			popOverConfigProxy.setHeaderAlwaysVisible(true);
			popOverConfigProxy.setCornerRadius(5);
			popOverConfigProxy.setHideOnEscape(true);
			popOverConfigProxy.setAutoHide(false);
			popOverConfigProxy.setAutoFix(true);
			popOverConfigProxy.setDetachable(false);
			popOverConfigProxy.setArrowSize(0);
			popOverConfigProxy.setContentNode(vboxConfigProxy);
			popOverConfigProxy.show(mainStage);
		}
	}

	/**
	 * Asks for confirmation; on OK runs deleteAllTmp on the temp folder and ends the process,
	 * otherwise consumes the event.
	 */
	private void exit(Event event) {

		Optional<ButtonType> result = myFunctions.alert("MyInvoice", "Si desidera uscire?", "",
				myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
		if (result.get() == ButtonType.OK) {	

			// elimino i files temporanei
			myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));

			// esco
			Platform.exit();
			// System.exit after Platform.exit ends the JVM even if non-daemon threads, such as a
			// print task, are still running.
			System.exit(0);

		} else {
			// For a window close request, consuming the event keeps the window open.
			event.consume();
		}
	}

	/**
	 * Creazione del menu per OSX
	 */
	private void createMenuOSX() {
		// Only on macOS: installs the default application menu, renames its first item and routes
		// it to the info popover, and routes the item at index 6 to exit.
		if (DesktopApi.getOs() == DesktopApi.EnumOS.macos){  		        			
			MenuToolkit tk = MenuToolkit.toolkit();
			Menu defaultApplicationMenu = tk.createDefaultApplicationMenu("MyInvoice");
			tk.setApplicationMenu(defaultApplicationMenu);
			
			//modifiche alle voci del menu di default
			((MenuItem)defaultApplicationMenu.getItems().get(0)).setText("Informazioni su MyInvoice");
			((MenuItem)defaultApplicationMenu.getItems().get(0)).setOnAction(new EventHandler <ActionEvent> () {
				@Override
				public void handle(ActionEvent event) {
					ShowInfoApp(btnSettings);
				}
			});			
			
			((MenuItem)defaultApplicationMenu.getItems().get(6)).setText("Chiudi");
			((MenuItem)defaultApplicationMenu.getItems().get(6)).setOnAction(new EventHandler <ActionEvent> () {
				@Override
				public void handle(ActionEvent event) {
					exit(event);
				}
			});
		}
	}	

	/**
	 * Anteprima del file
	 * @param filename - Nome completo del file da caricare
	 */
	private void previewFiles(String filename) {    	
		if (filename != null && !filename.isEmpty()) {
			loadFile("file:///" + filename);
		} 
	}    
	
	/**
	 * Carica il file nell'engine
	 * @param file - URL del file da caricare
	 */
	private void loadFile(String file) {
		// Queued to the FX thread, so callers on any thread can use it.
		javafx.application.Platform.runLater(() -> engine.load(file));        
	} 
	
	/**
	 * Crea finestra di dialogo per la stampa
	 * @param files - Nomi completi dei file da stampare
	 * @return Contenitore con la configurazione della stampa
	 */
	private VBox createWindowPrint(List<String> files) {
		//Numero copie
		TextField textCopies = new TextField();
		
		//Layout
		ToggleGroup groupLayout = new ToggleGroup();
		// Builds the print dialog: printer list, copy count, orientation and OK; Enter in the
		// copies field and OK both start printing on a background task.
		RadioButton optPortrait = new RadioButton("Verticale");
		optPortrait.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
		RadioButton optLandscape = new RadioButton("Orizzontale");
		optLandscape.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
		ImageView imgLayout = new ImageView();
		
		//Printers
		Label lblPrinters = new Label("Seleziona stampante:");
		lblPrinters.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
		ComboBox<Printer> comboBoxPrinters = new ComboBox<>();   
		
		//Identifica le stampanti
		Platform.runLater(() -> {   

			// On macOS runs "lpstat -p" before asking JavaFX for printers; its output is not read.
			if (DesktopApi.getOs() == DesktopApi.EnumOS.macos){   
				try {
					Runtime.getRuntime().exec("lpstat -p");
				} catch (IOException e) {
					e.printStackTrace();
				}   	          	
			}
			
			//Crea elenco stampanti
			ObservableList<Printer> options = FXCollections.observableArrayList(Printer.getAllPrinters());		    	
			// Filled inside runLater, so the list appears just after the dialog has been built.
			comboBoxPrinters.setItems(options);

			//Crea il menu per OSX
			if (DesktopApi.getOs() == DesktopApi.EnumOS.macos)
				createMenuOSX();

			//Se non ci sono stampanti
			if (options.size() == 0) {
				// With no printers the combo stays empty and nothing is preselected.
				myFunctions.notifier("Attenzione", "Verificare di aver installato almeno una stampante prima di continuare!", Alert.AlertType.WARNING, 2000);
				return;
			}

			//Seleziona la stampante di default
			comboBoxPrinters.setValue(Printer.getDefaultPrinter());
			// Default printer preselected; not editable, so only listed printers can be chosen.
			comboBoxPrinters.setEditable(false);
			comboBoxPrinters.getStyleClass().add("combo-box-print");    			
		});
		
		//Numero copie
		Label lblCopies = new Label("Numero copie:");
		lblCopies.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
		textCopies.setAlignment(Pos.CENTER_RIGHT);   
		textCopies.getStyleClass().add("text-field-print");
	
		Pattern validNumberText = Pattern.compile("[0-9]*");

		// Accepts a change only when the whole new text is 1 to 3 digits with a value of at least
		// 1: "12" and "012" pass, while "0", "" and "1000" are rejected, so the count stays within
		// 1 to 999 and the field can never be emptied.
		TextFormatter<Integer> textFormatter = new TextFormatter<> ( change -> {
			String newText = change.getControlNewText();
			if ( !validNumberText.matcher(newText).matches() || newText.length() > 3 )    
				return null ;    
				else {  
					if (!newText.isEmpty()) {
						if (Integer.valueOf(newText) >= 1) {  
							return change ;   
						}
						else
							return null;
					}
					else
						return null;
				}    
			});

		textCopies.setTextFormatter (textFormatter);    
			
		//Appena premo invio stampa il file
		textCopies.setOnKeyPressed(new EventHandler<KeyEvent>(){
			@Override
			public void handle(KeyEvent ke) {
				// Enter prints directly, after checking that a printer is chosen.
				if (ke.getCode().toString().equals("ENTER")) {
					if (!textCopies.getText().isEmpty() && comboBoxPrinters.getValue() != null) {    						
						if (Integer.valueOf(textCopies.getText()) >= 1) {
							sceneMain.setCursor(Cursor.WAIT);
							//Crea il thread per la stampa
							Task<Void> task = new Task<Void>() {
								@Override
								public Void call() throws Exception {
									try {        
										// Copies and orientation are read on the worker thread
										// from the dialog's controls.
										myFunctions.printFile(files, 0, comboBoxPrinters.getValue(), Integer.valueOf(textCopies.getText()), (PageOrientation)groupLayout.getSelectedToggle().getUserData());
									} catch (Exception e) {
										// The task fails, and onPrintFailed tells the user.
										throw e;
									}
									return null;
								}
							};
	
							//Chiude la finestra dei settings quando la stampa è finita
							task.setOnSucceeded(event -> {
								// On success restores the cursor and closes the print popover.
								sceneMain.setCursor(Cursor.DEFAULT);
								popOverPrint.hide(); 
							});
							task.setOnFailed(event -> onPrintFailed(event));
	
							//Avvio il thread
							new Thread(task).start();
						}
					}
				}
			}
		});
		
		// Set after the formatter is installed, so it passes the same check.
		textCopies.setText("1");

		HBox hboxCopies = new HBox();
		hboxCopies.setSpacing(10);
		hboxCopies.setAlignment(Pos.CENTER_RIGHT);    	
		hboxCopies.getChildren().addAll(lblCopies, textCopies);
		
		//Layout
		TitledPane tpLayout = new TitledPane();
		tpLayout.setText("Orientamento:");
		tpLayout.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-style: normal");
		tpLayout.setAnimated(false);
		tpLayout.setCollapsible(false);    	
		tpLayout.setPrefHeight(170.0);
		tpLayout.getStyleClass().add("paneTitleprint");    	
		
		optPortrait.setToggleGroup(groupLayout);
		// Each radio button carries its PageOrientation as user data, which the print calls read
		// from the selected toggle.
		optPortrait.setUserData(PageOrientation.PORTRAIT);
		optPortrait.setSelected(true);
		optLandscape.setToggleGroup(groupLayout);
		optLandscape.setUserData(PageOrientation.LANDSCAPE);
		
		imgLayout.setImage(new Image(this.getClass().getResource("res/portrait.png").toString()));
		
		// Swaps the picture to match the chosen orientation.
		groupLayout.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
		
			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) {
				if (groupLayout.getSelectedToggle()!=null) {		
					if (groupLayout.getSelectedToggle().getUserData() == PageOrientation.PORTRAIT) {
						imgLayout.setImage(new Image(this.getClass().getResource("res/portrait.png").toString()));
					}
					else {
						imgLayout.setImage(new Image(this.getClass().getResource("res/landscape.png").toString()));
					}
				}
				
			}		
		});
		
		VBox vboxLayout = new VBox();
		vboxLayout.setSpacing(10);
		vboxLayout.setPadding(new Insets(5,5,5,5));
		vboxLayout.getChildren().addAll(optPortrait, optLandscape, imgLayout);
		
		HBox hboxLayout = new HBox();
		hboxLayout.setSpacing(10);
		hboxLayout.setAlignment(Pos.CENTER);
		// imgLayout was added to vboxLayout above; adding it here moves it into hboxLayout, beside
		// the radio buttons.
		hboxLayout.getChildren().addAll(vboxLayout, imgLayout);
		
		tpLayout.setContent(hboxLayout);

		VBox vboxUtility = new VBox();
		vboxUtility.setSpacing(10);
		vboxUtility.setPadding(new Insets(0,0,0,0));    	   	
		vboxUtility.getChildren().addAll(lblPrinters, comboBoxPrinters, hboxCopies, tpLayout);    	
		
		HBox hboxOkAnnulla = new HBox();
		hboxOkAnnulla.setSpacing(10);
		hboxOkAnnulla.setAlignment(Pos.CENTER_RIGHT);
		
		Button btnOK = new Button("OK");
		btnOK.getStyleClass().add("buttonActionsPrint");
		// OK starts printing through onPrintRequested with the same controls.
		btnOK.setOnAction(event -> onPrintRequested(textCopies, files, comboBoxPrinters, groupLayout, event));
		VBox vboxOk = new VBox();
		vboxOk.setAlignment(Pos.CENTER_RIGHT);
		vboxOk.setPadding(new Insets(0,0,0,0));   	  	
		vboxOk.getChildren().add(btnOK);    
		
		VBox vboxPrinters = new VBox();
		vboxPrinters.setSpacing(10);
		vboxPrinters.setPadding(new Insets(10,10,10,10));   
		vboxPrinters.getChildren().addAll(vboxUtility, vboxOk);
		
		return vboxPrinters;
	}

	/**
	 * Crea la finestra di anteprima del documento
	 * @param item - Oggetto Fattura
	 * @return Contenitore con l'anteprima dell'allegato
	 */
	private VBox createWindowAnteprimaAllegato(Invoice item) {
		
		//Label
		Label lblAllegati = new Label("Seleziona l'allegato");
		
		//Combobox con elenco allegati
		ObservableList<Attachments> listAllegati = FXCollections.observableArrayList(
			FXCollections.observableList(item.getAttachments()));
		
		// Combo of the invoice's attachments with the first one preselected; every later change
		// loads the new choice into the preview.
		ComboBox<Attachments> cbAllegati = new ComboBox<>(listAllegati);  
		cbAllegati.getSelectionModel().selectFirst(); //primo elemento allegato selezionato
		cbAllegati.valueProperty().addListener(new ChangeListener<Attachments>() {
			@Override 
			public void changed(ObservableValue ov, Attachments oldAllegato, Attachments newAllegato) {
				CaricaAllegatoInAnteprima(newAllegato);
			}
		});
		
		//Crea contenitore per il combobox e la sua label
		HBox hboxElenco = new HBox();
		hboxElenco.setSpacing(10);
		hboxElenco.setPadding(new Insets(0,0,0,0));
		hboxElenco.setAlignment(Pos.BOTTOM_LEFT);
		hboxElenco.getChildren().addAll(lblAllegati, cbAllegati);
		
		//WebView e WebEngine per l'anteprima
		browserAnteprima = new WebView(); 
		// WebView fixed at 896 by 696 inside a 900 by 700 scroll pane.
		browserAnteprima.setMinWidth(896);
		browserAnteprima.setMinHeight(696);  
		browserAnteprima.setMaxWidth(896);
		browserAnteprima.setMaxHeight(696);
				
		// Stored in the field before the first preview is loaded, because
		// CaricaAllegatoInAnteprima writes to this field.
		webEngineAnteprima = browserAnteprima.getEngine(); 
		
		//Carica nella preview il primo allegato della fattura
		CaricaAllegatoInAnteprima(cbAllegati.getValue());
		
		//ScrollPane per l'anteprima dell'allegato
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setMinWidth(900);
		scrollPane.setMinHeight(700);  
		scrollPane.setMaxWidth(900);
		scrollPane.setMaxHeight(700);  
		scrollPane.setContent(browserAnteprima);		
		
		VBox vboxAnteprima = new VBox();
		vboxAnteprima.setSpacing(10);
		vboxAnteprima.setPadding(new Insets(10,10,10,10));
		vboxAnteprima.getChildren().addAll(hboxElenco, scrollPane);
		
		return vboxAnteprima;

	}
	
		
	/**
	 * Finestra con le condizioni d'uso dell'app
	 * @param condizioniInUso - Stato delle condizioni d'uso, passato all'azione di approvazione
	 * @return Contenitore con le condizioni di uso
	 */
	private VBox createWindowCondizioniUso(String condizioniInUso) {
		
		// Header carries the version unless the version string is empty.
		String headerText = ""; //Title e logo della app
		if (!"".equals(applicationVersion))
			headerText = "Condizioni d'uso - MyInvoice " + applicationVersion;
		else
			headerText = "Condizioni d'uso - MyInvoice";

		Label lblTitleApp = new Label(headerText);
		lblTitleApp.setFont(Font.font("Arial", FontWeight.BOLD, 12));
					
		//WebView e WebEngine per le Condizioni di Uso
		WebView viewCondizioni = new WebView(); 					 
		WebEngine engineCondizioni = viewCondizioni.getEngine(); 

		try {
			// Copies the terms file into the temp folder and loads it from there; any failure
			// shows a one-line message instead.
			myFunctions.CopiaFileResInLocaleSeNecessario("CondizioniContrattuali.htm", true);
			engineCondizioni.load("file:///" + myFunctions.getPathTmp() + "CondizioniContrattuali.htm");
		} 
		catch (Exception ex) {  
			engineCondizioni.loadContent("Impossibile caricare il file CondizioniContrattuali.htm");
		}				
		
		Button btnApprovo = new Button("Approvo");
		btnApprovo.getStyleClass().add("buttonConferma");
		btnApprovo.setCursor(Cursor.HAND);
		
		Button btnNonApprovo = new Button("Non approvo");
		btnNonApprovo.getStyleClass().add("buttonConferma");
		btnNonApprovo.setCursor(Cursor.HAND);
		
		//Contenitore pulsanti
		HBox hboxPulsantiApprovazione = new HBox();
		hboxPulsantiApprovazione.setSpacing(10);
		hboxPulsantiApprovazione.setPadding(new Insets(0, 0, 0, 0));
		hboxPulsantiApprovazione.setAlignment(Pos.BOTTOM_RIGHT); 		 
		hboxPulsantiApprovazione.getChildren().addAll(btnApprovo, btnNonApprovo);
		
		//Azioni dei pulsanti di approvazione
		btnApprovo.setOnAction(event -> acceptTerms(condizioniInUso, event));
		
		// Decline clears the stored acceptance and goes through the exit confirmation.
		btnNonApprovo.setOnAction(event -> declineTerms(event));		
		
		VBox vboxCondizioniUso = new VBox();
		vboxCondizioniUso.setSpacing(10);
		vboxCondizioniUso.setPadding(new Insets(10, 10, 10, 10));
		vboxCondizioniUso.getChildren().addAll(lblTitleApp, viewCondizioni, hboxPulsantiApprovazione);
		
		return vboxCondizioniUso;
	}
	
	/**
	 * Finestra di configurazione del profilo del proxy
	 * @return Contenitore con le impostazioni del proxy
	 */	
	private VBox createWindowConfigProxy() {
		// Checkbox enabling the proxy, preset from saved settings; toggling it enables or disables
		// the four fields together.
		CheckBox chkUsaProxy = new CheckBox("Utilizza un server proxy per la connessione Internet");
		chkUsaProxy.setCursor(Cursor.HAND);      
		chkUsaProxy.setSelected(myFunctions.getProxyAbilitato());
		chkUsaProxy.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {

				tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());           	
				tbProxyPorta.setDisable(!chkUsaProxy.isSelected());
				tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
				tbProxyPassword.setDisable(!chkUsaProxy.isSelected());   

			}     	
		});

		Label lbParametriProxy = new Label("PARAMETRI SERVER PROXY");

		Label lbIndirizzoIP = new Label("Indirizzo IP:");
		lbIndirizzoIP.setMinWidth(80);

		// The fields are class members rebuilt on each call, so saveProxySettings reads the ones
		// in the popover on screen.
		tbProxyIndirizzoIP = new TextField();
		tbProxyIndirizzoIP.getStyleClass().add("text-field-proxy");  
		tbProxyIndirizzoIP.setText(myFunctions.getProxyIndirizzoIP());

		HBox hboxIndirizzoIP = new HBox();
		hboxIndirizzoIP.getChildren().addAll(lbIndirizzoIP, tbProxyIndirizzoIP);

		Label lbPorta = new Label("Porta:");
		lbPorta.setMinWidth(80);

		tbProxyPorta = new TextField();
		tbProxyPorta.getStyleClass().add("text-field-proxy"); 
		tbProxyPorta.setText(myFunctions.getProxyPorta());

		HBox hboxPorta = new HBox();
		hboxPorta.getChildren().addAll(lbPorta, tbProxyPorta);

		Label lbUsername = new Label("Username:");
		lbUsername.setMinWidth(80);

		tbProxyUsername = new TextField();
		tbProxyUsername.getStyleClass().add("text-field-proxy");  
		tbProxyUsername.setText(myFunctions.getProxyUsername());

		HBox hboxUsername = new HBox();
		hboxUsername.getChildren().addAll(lbUsername, tbProxyUsername);

		Label lbPassword = new Label("Password:");
		lbPassword.setMinWidth(80);

		// Password entry hides the typed characters.
		tbProxyPassword = new PasswordField();
		tbProxyPassword.getStyleClass().add("text-field-proxy");  
		tbProxyPassword.setText(myFunctions.getProxyPassword());

		HBox hboxPassword = new HBox();
		hboxPassword.getChildren().addAll(lbPassword, tbProxyPassword);

		Button btnConferma = new Button("Conferma");
		btnConferma.getStyleClass().add("buttonConferma");
		btnConferma.setCursor(Cursor.HAND);
		// Conferma saves all five values; Annulla closes without saving, and the next opening
		// reloads the saved values.
		btnConferma.setOnAction(event -> saveProxySettings(chkUsaProxy, event));

		Button btnAnnulla = new Button("Annulla");
		btnAnnulla.getStyleClass().add("buttonConferma");
		btnAnnulla.setCursor(Cursor.HAND);
		btnAnnulla.setOnAction(event -> closeProxyConfig(event));

		HBox hboxPulsanti = new HBox();
		hboxPulsanti.setSpacing(20);
		hboxPulsanti.setAlignment(Pos.CENTER);
		hboxPulsanti.setPadding(new Insets(20, 0, 0, 0));

		hboxPulsanti.getChildren().addAll(btnConferma, btnAnnulla);

		VBox vboxConfigProxy = new VBox();
		vboxConfigProxy.setSpacing(10);
		vboxConfigProxy.setPadding(new Insets(10, 10, 10, 10));
		vboxConfigProxy.getChildren().addAll(chkUsaProxy, lbParametriProxy, hboxIndirizzoIP, hboxPorta, hboxUsername, hboxPassword, hboxPulsanti);

		// Initial enabled state follows the saved flag.
		tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());           	
		tbProxyPorta.setDisable(!chkUsaProxy.isSelected());
		tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
		tbProxyPassword.setDisable(!chkUsaProxy.isSelected());    	  

		return vboxConfigProxy;

	}
	
	/**
	 * Carica l'allegato di una fattura elettronica nella webview di anteprima.
	 * @param allegato rappresenta l'allegato contenuto all'interno di una fattura elettronica.
	 */
	private void CaricaAllegatoInAnteprima(Attachments allegato){
		
		// Writes the decoded attachment into the temp folder, picks a viewer from the file
		// extension, and on any error shows an HTML message listing what failed.
		String htmlMsg = "<b>Anteprima non disponibile</b><br>";
		String nomeFileAllegato;
		String strFormatoAllegato;
		Boolean bErroreAnteprima = false;
		
		// Pulizia dei nomi di allegato contenenti caratteri non compatibili col filesystem
		String nomeNormalizzato = myFunctions.NormalizzaNomeFile(allegato.getNome());
		// Same slash conversion as the export: every backslash becomes "//".
		nomeFileAllegato = (myFunctions.getPathTmp() + nomeNormalizzato).replace("\\", "//");
		
		// Salvataggio dell'allegato decodificato da Base64 con il suo nome nella directory temporanea
		try (FileOutputStream fos = new FileOutputStream(nomeFileAllegato)){ fos.write(Base64.getMimeDecoder().decode(allegato.getAttachment())); }
		catch (IOException ioEx){
			// Il salvataggio dell'allegato col suo nome originale nella directory temporanea è fallito
			nomeNormalizzato = "allegato_" + Integer.toString(allegato.hashCode());

			// Nel caso in cui l'allegato abbia definito il formato, lo usa per poter esser rilevato come un PDF
			if(allegato.getFormato() != null) nomeNormalizzato += "." + allegato.getFormato();
			
			// Fallback name from the hash code plus the declared format, so a PDF still ends in
			// ".pdf" and reaches the PDF viewer.
			nomeFileAllegato = (myFunctions.getPathTmp() + nomeNormalizzato).replace("\\", "//");
			
			try (FileOutputStream fos = new FileOutputStream(nomeFileAllegato)){ fos.write(Base64.getMimeDecoder().decode(allegato.getAttachment())); }
			catch (IOException ioEx2){
				htmlMsg += "Errore durante il salvataggio dell'allegato nella cartella temporanea.<br>";
				bErroreAnteprima = true;
				// With no file the extension is empty, and the format check below reports it as
				// unsupported.
				nomeFileAllegato = "";
			}
		}
		
		// Estrazione dell'estensione dell'allegato per poter effettuare l'anteprima
		strFormatoAllegato = FilenameUtils.getExtension(nomeFileAllegato);
		// Pulizia del contenuto della WebView
		webEngineAnteprima.loadContent("");
		
		// Selezione del corretto tipo di visualizzazione
		if(strFormatoAllegato.equalsIgnoreCase("pdf")){
			// Caricamento delle risorse relative al Viewer di PDF utilizzato per poter effettuare l'anteprima
			ClassLoader classLoader = getClass().getClassLoader();
			
			// The viewer files are copied into a "viewer" subfolder of the temp folder on every
			// PDF preview.
			File fileViewerHtml			= new File(myFunctions.getPathTmp() + "viewer/viewer.html");
			File fileViewerOrigJs		= new File(myFunctions.getPathTmp() + "viewer/viewer.orig.js");
			File fileViewerJs			= new File(myFunctions.getPathTmp() + "viewer/viewer.js");
			File filePdfJs				= new File(myFunctions.getPathTmp() + "viewer/pdf.js");
			File filePdfWorkerJs		= new File(myFunctions.getPathTmp() + "viewer/pdf.worker.js");
			
			// If any resource copy fails, the PDF is not shown and the message lists missing
			// viewer files.
			try{
				// Copia del "viewer/viewer.html" nella directory temporanea del sistema. Utilizzata per caricare l'anteprima del PDF nella WebView
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.html"), fileViewerHtml);
							
				// Copia del "viewer/viewer.orig.js" in fileViewerOrigJs. Leggendo questo file verrà creato il viewer.js con il nome del file PDF da visualizzare
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.orig.js"), fileViewerOrigJs);
				
				// Copia del "viewer/viewer.js" in fileViewerJs.
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/viewer.js"), fileViewerJs);
				
				// Copia del "viewer/pdf.js" in filePdfJs. Contiene il codice JavaScript per interpretare il PDF.
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/pdf.js"), filePdfJs);
				
				// Copia del "viewer/pdf.worker.js" in filePdfWorkerJs. File di lavoro richiesto dal PDF.JS
				FileUtils.copyInputStreamToFile(classLoader.getResourceAsStream("res/viewer/pdf.worker.js"), filePdfWorkerJs);
			}catch(Exception ex){
				htmlMsg += "Errore files viewer mancanti.<br>";
				bErroreAnteprima = true; 
			}
			
			if(!bErroreAnteprima){
				// Crea il viewer.js dal viewer.orig.js inserendo il path del PDF temporaneo
				try{
					// Builds viewer.js from viewer.orig.js by placing the PDF's file URL where the
					// marker string is.
					FileReader fr = new FileReader(fileViewerOrigJs.getAbsolutePath());
					String totalStr = "";
				
					BufferedReader br = new BufferedReader(fr);
					String s;
					// Lines are joined with the platform line separator.
					while((s = br.readLine()) != null)
						totalStr += s + System.lineSeparator();
					
					br.close();
		
					// replace takes the path as it is, '\' and '$' included.
					totalStr = totalStr.replace("INSERIRE_QUI_IL_NOME_FILE_PDF", "file:///" + nomeFileAllegato);
					
					// Overwrites the viewer.js copied above, so the bundled copy stays only when
					// this rewrite fails.
					FileWriter fw = new FileWriter(fileViewerJs.getAbsolutePath());
					fw.write(totalStr);
					fw.close();
				}catch(IOException ex){
					htmlMsg += "Errore durante la valorizzazione del tag contenente il nome del file PDF.<br>";
					bErroreAnteprima = true;
				}
				
				if(!bErroreAnteprima){
					// Loads the viewer page, which then reads the rewritten viewer.js.
					try{ webEngineAnteprima.load("file:///" + fileViewerHtml.getAbsolutePath()); }
					catch(Exception ex){
						htmlMsg += "Errore durante il caricamento del file da visualizzare.<br>";
						bErroreAnteprima = true;
					}
				}
			}
			
		}
		else if(strFormatoAllegato.equalsIgnoreCase("jpg") || strFormatoAllegato.equalsIgnoreCase("png") || strFormatoAllegato.equalsIgnoreCase("bmp")){
				try{
					// Images are loaded straight from their temp file.
					webEngineAnteprima.load("file:///" + nomeFileAllegato);
				}catch(Exception ex){
					htmlMsg += "Errore durante il caricamento del file da visualizzare.<br>";
					bErroreAnteprima = true;
				}
			}
		else{
			// Any other extension is reported by name, e.g. "Formato del file docx non
			// supportato."
			htmlMsg += "Formato del file " + strFormatoAllegato + " non supportato.";
			bErroreAnteprima = true;
		}
		
		// Se si sono verificati errori, stampa direttamente htmlMsg nella webEngineAnteprima per avvisare l'utente che l'anteprima è fallita
		if(bErroreAnteprima) webEngineAnteprima.loadContent(htmlMsg);
	}
	
	/**
	 * Builds and shows the splash window for a load: logo, progress bar, animation, progress text
	 * and a link that asks the running load to stop.
	 */
	private void Loader(){
		ImageView imgLoader = new ImageView(new Image(getClass().getResource("res/loghi/logo.png").toString()));
		ImageView imgLoading = new ImageView(new Image(getClass().getResource("res/loadingSplash.gif").toString()));
		VBox vBoxLoader = new VBox();
		vBoxLoader.setSpacing(10);
		
		labelProgress.setAlignment(Pos.CENTER);
		labelProgress.setTextAlignment(TextAlignment.CENTER);
		labelProgress.setFont(customFont);
		labelProgress.setPrefWidth(SPLASH_WIDTH - 20);

		// New bar each time; onLoadingStarted binds this new one.
		pProgress = new ProgressBar();
		pProgress.setPrefWidth(360);
		
		Hyperlink linkInterrompiCaricamento = new Hyperlink();
		linkInterrompiCaricamento.setPadding(new Insets(-5, 0, 0, 0));
		linkInterrompiCaricamento.setText("(clicca per interrompere il caricamento in corso)");
		linkInterrompiCaricamento.setFont(new Font("Arial", 12));
		linkInterrompiCaricamento.setStyle("-fx-focus-color: transparent;");

		linkInterrompiCaricamento.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				// Only sets the flag; the task checks it before each file.
				interrompiCaricamento = true;
			}
		});

		vBoxLoader.setAlignment(Pos.CENTER);
		vBoxLoader.getChildren().addAll(imgLoader, pProgress, imgLoading, labelProgress, linkInterrompiCaricamento);
		VBox.setVgrow(labelProgress, Priority.ALWAYS);

		loaderLayout = new VBox();
		loaderLayout.getChildren().addAll(vBoxLoader);
		loaderLayout.setStyle("-fx-padding: 8; " +
	            "-fx-background-color: #CEE3ED; " +
	            "-fx-background-radius: 1em;" +
	            "-fx-border-width: 1.5; " +
	            "-fx-border-radius: 1em;" +
	            "-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));");
		loaderLayout.getStylesheets().add(getClass().getResource("res/ControlStyle.css").toExternalForm());

		final Scene splashScene = new Scene(loaderLayout, Color.TRANSPARENT);
		
		// Full until the task binds its own progress.
		pProgress.progressProperty().unbind();
		pProgress.setProgress(1);

		loaderStage = new Stage();
		loaderStage.setTitle("MyInvoice");
		loaderStage.getIcons().add(new Image(getClass().getResource("res/icon.png").toString()));
		loaderStage.setScene(splashScene);
		loaderStage.setResizable(false);
		loaderStage.setMaximized(false);
		loaderStage.setIconified(false);
		loaderStage.resizableProperty().setValue(false);
		loaderStage.centerOnScreen();
		// initStyle has to come before show.
		loaderStage.initStyle(StageStyle.TRANSPARENT);
		// No cursor at first; the wait cursor is queued right after showing.
		loaderStage.getScene().setCursor(Cursor.NONE);
		loaderStage.setAlwaysOnTop(true);
		loaderStage.show();

		Platform.runLater(() ->{
			splashScene.setCursor(Cursor.WAIT);
		});
		
    }
	
	/**
	 * Re-renders the focused invoice with the current stylesheet and reloads the preview; does
	 * nothing without a selection.
	 */
	private void RicaricaFatturaCorrente(){
		if(listViewFatture.getSelectionModel().getSelectedItem() != null){
			Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
			
			if(fattura != null){
				String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
				previewFiles(returnFilename);
			}
		}
	}
	
	/**
	 * Keeps preview and buttons in line with the selection: with a selection, single-invoice
	 * buttons are enabled only for one row, the header shows supplier data and the invoice is
	 * rendered; with none, everything is reset and the preview blanked.
	 */
	private void onInvoiceSelectionChanged(ObservableValue observable, Invoice oldInvoice, Invoice newInvoice){
		
		if(listViewFatture.getSelectionModel().getSelectedItem() != null){
			contextMenuApp.hide();
			
			// Disabled for two or more rows.
			btnOpenFolder.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false);
			btnExportFile.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false);
			btnPrintFile.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false);
			btnVerifySign.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false);

			// Focused item; with several rows selected the preview shows this one.
			Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
			
			if(fattura != null){
				// Disabilita il pulsante btnVerifySign qualora il file da visualizzare sia differente da .p7m o .tsd oppure non contenga un certificato X509.
				btnVerifySign.setDisable(btnVerifySign.isDisable() || !(fattura.getPathOriginale().toLowerCase().endsWith(".p7m") || fattura.getPathOriginale().toLowerCase().endsWith(".tsd") || fattura.getIsX509Certificate()));
				
				// Il risultato finale è: <cedente_prestatore> (<piva> - <pec_destinatario>)
				String metadatiCedentePrestatore = "";
				// Fills gaps: an empty VAT shows "...", an empty name "Non impostato".
				String piva = fattura.getPivaCedentePrestatore().isEmpty()?"...":fattura.getPivaCedentePrestatore();
				String cedentePrestatore = fattura.getCedentePrestatore().isEmpty()?"Non impostato":fattura.getCedentePrestatore();
				
				// E.g. name "Alfa", VAT "123" and no PEC give "Alfa (123)"; with a PEC address it
				// follows after a dash.
				if(fattura.getPECDestinatario() != null && !fattura.getPECDestinatario().isEmpty()) metadatiCedentePrestatore = " (" + piva + " - " + fattura.getPECDestinatario() + ")";
				else metadatiCedentePrestatore = " (" + piva + ")";
				
				lblTitleCedentePrestatore.setText(cedentePrestatore + metadatiCedentePrestatore);
				lblTitleCedentePrestatore.setTooltip(new Tooltip(cedentePrestatore + metadatiCedentePrestatore));
				// NascondiDirDefault formats the source path before display.
				lblNomeFileSuDisco.setText(myFunctions.NascondiDirDefault(fattura.getNomeFileSorgenteSuDisco()));
				
				// Rendered on the FX thread; previewFiles queues the load.
				String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
				previewFiles(returnFilename);
			}else myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
		}
		else{
			btnOpenFolder.setDisable(true);
			btnExportFile.setDisable(true);
			btnPrintFile.setDisable(true);
			btnVerifySign.setDisable(true);
			
			lblTitleCedentePrestatore.setText("Cedente prestatore...");
			lblTitleCedentePrestatore.setTooltip(new Tooltip(""));
			lblNomeFileSuDisco.setText("...");
			// Blank page; the load listener leaves it in place, since it lacks the placeholder
			// text but did not fail.
			engine.loadContent("");
		}

		// Print needs two or more rows, delete one or more.
		btnPrint.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1)?false:true);
		btnDeleteFiles.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() < 1)?true:false);
	}
	
	/**
	 * Opens the folder holding the source file; an exception or a false result shows the same
	 * warning.
	 */
	private void openFolder(ActionEvent event){
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();

		if(fattura != null){
			boolean cartellaAperta = false;
			try{ cartellaAperta = DesktopApi.browse(Paths.get(fattura.getNomeFileSorgenteSuDisco()).getParent().toUri()); }
			catch(Exception e){ }
			if(!cartellaAperta) myFunctions.notifier("Attenzione", "Impossibile aprire la cartella del documento!", Alert.AlertType.WARNING, 2500);
		}
		else myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
		
	}
	
	/**
	 * Asks for a save location, suggesting the rendered file's name under an HTML filter, and
	 * copies the rendered file there.
	 */
	private void exportFile(ActionEvent event){

		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		
		if(fattura != null){
			String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
			FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialFileName(Paths.get(returnFilename).getFileName().toString());

			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("HTML", "*.html"));

			// Cancel returns null and nothing is copied.
			File fileDest = fileChooser.showSaveDialog(mainStage);
			
			if(fileDest != null){
				try{
					FileUtils.copyFile(new File(returnFilename), fileDest);
					myFunctions.notifier("Esportazione", "Esportazione avvenuta correttamente!", Alert.AlertType.NONE, 3000);
				}catch(Exception e){
					myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
				}
			}
		}
		else myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
	}
	
	/**
	 * Prints the focused invoice alone through the same dialog as the bulk print, anchored to its
	 * own button.
	 */
	private void printFile(ActionEvent event){
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		
		if(fattura != null){
			String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
			
			List<String> files = new ArrayList<>();
			files.add(returnFilename);
			
			this.PrintDocument(btnPrintFile, files);
		}
		else myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
	}
	
	/**
	 * Azione relativa al button btnVerifySign
	 * @param event
	 */
	private void verifySign(ActionEvent event){
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		
		// Checks getPathOriginale, which is the signed container when there is one.
		if(fattura != null) this.VerifySignMark(btnVerifySign, fattura.getPathOriginale());
		else myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
	}
	
	private void resetSlider(ActionEvent event){
		// 1.0 is 100%.
		slider.setValue(1.0);
	}
	
	private void onWindowClose(WindowEvent event){
		// Goes through exit, which consumes the close request when the user cancels.
		this.exit(event);
	}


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
        listFilterFeed = new FilteredList<>(FXCollections.observableList(listFeed), feedMessage -> true);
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
        // Queued, so the wait cursor is set after this handler returns.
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
        // Runs on the FX thread when the task ends: closes the splash, unlocks the controls,
        // rebuilds the lists, reports errors and selects the first rows. The two runLater blocks
        // run after this method returns, in the order queued.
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
            @Override
            public void run()
            {
                myFunctions.Logga("Inizio Run loading fatture CaricaAnniFatture");
                // Runs when evitaAggiornaFattureFiltrate has already been cleared at the end of
                // this method, so clearing and refilling the tabs reapplies the invoice filter;
                // the month pane goes back to "Tutti i mesi".
                CaricaAnniFatture();
                tabPaneMonths.getSelectionModel().select(0);
                myFunctions.Logga("Fine Run loading fatture CaricaAnniFatture");
            }
        });
        myFunctions.Logga("Loading fatture terminato");
        myFunctions.Logga("   listFatture.size=" + listFatture.size());
        myFunctions.Logga("   errorLoading=" + errorLoading);
        if(interrompiCaricamento)
        {
            myFunctions.notifier("Attenzione",
                  "Il caricamento è stato interrotto dall'utente",
                  Alert.AlertType.ERROR, 2500);
            // Reset so the next load starts uninterrupted.
            interrompiCaricamento=false;
        }
        if(errorLoading > 0)
        {
            String strMsg = "Un documento non è stato importato per errori durante l'elaborazione!";
            if(errorLoading>1)
            {
                // E.g. errorLoading 3 gives "3 documenti non sono stati importati...".
                strMsg = String.format("%d documenti non sono stati importati per errori durante l'elaborazione!", errorLoading);
            }
            myFunctions.notifier("Attenzione",
                  strMsg,
                  Alert.AlertType.WARNING, 5000);
        }
        // Warns when no stylesheet is set.
        if(myFunctions.getStyleSheetsFatt() == null)
        {
            myFunctions.notifier("Attenzione",
                  "Non è stato associato un foglio di stile!\nControllare le impostazioni!",
                  Alert.AlertType.WARNING, 5000);
        }
        // Only a load that found invoices saves the directory again and highlights its label;
        // otherwise a warning suggests choosing another directory.
        if (listFatture.size() > 0)
        {
            Platform.runLater(new Runnable()
            {
                @Override
                public void run()
                {
                    myFunctions.Logga("Inizio Run loading fatture listFatture");
                    // With the flag set, selecting the first row of each party list does not
                    // reapply the filter; selecting the first invoice still runs
                    // onInvoiceSelectionChanged and shows its preview.
                    evitaAggiornaFattureFiltrate = true;
                    listViewCedentePrestatore.getSelectionModel().select(0);
                    listViewCessionarioCommittente.getSelectionModel().select(0);
                    listViewFatture.getSelectionModel().select(0);
                    evitaAggiornaFattureFiltrate = false;
                    myFunctions.Logga("Fine Run loading fatture listFatture");
                }
            });

            // Registra: directoryDefault
            settings.put("directoryDefault", directory.getAbsolutePath());

            // Label di path directory
            labelNomeDirectory.setText(directory.getAbsolutePath());
            labelNomeDirectory.setFont(Font.font("Arial", FontWeight.BOLD, 12));
            labelNomeDirectory.setTextFill(colAzzurro);
        }
        else
        {
            myFunctions.notifier("Attenzione",
                                "Nessuna fattura elettronica trovata!\nCambiare la directory di lavoro.",
                                                Alert.AlertType.WARNING, 2500);
        }
        // Cleared here, before the queued blocks above run.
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
        // First step, at 1 s: points at the settings button; the returned popover replaces
        // popOverDirectory so the next step can hide it.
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
        // Each later step first hides the previous step's popover, then shows its own and stores
        // it.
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
        // Third step, on the month tabs.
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
        // Arrow below the list, so the popover sits above it.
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
        // Fifth step, on the customer list.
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
        // Sixth step, on the marking combo.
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
        // Seventh step, on the invoice list.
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
        // Eighth step, on the bulk print button.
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
        // Ninth step, on the delete button.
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
        Label lblStileFattura = new Label("Selezionare il tipo di visualizzazione delle fatture");
        lblStileFattura.setFont(Font.font("Arial", 12));
        // Tenth step, on the style combo in the preview header.
        popOverStileFattura = Functions.popover(comboBoxStileFattura, PopOver.ArrowLocation.BOTTOM_LEFT,
                                                    FXCollections.observableArrayList
                                            (new ImageView(new Image(getClass().getResource("res/10.png").toString())),
                                                       lblStileFattura), false, false);
    }


    /**
     * Metodo connesso alla richiesta di visualizzazione dell'aiuto del btnOpenFolder.
     *
     * @param ae
     */
    private void showOpenFolderHelp(ActionEvent ae)
    {
        popOverStileFattura.hide();
        Label lblButtonOpenFolder = new Label("Apri cartella su disco della fattura visualizzata");
        lblButtonOpenFolder.setFont(Font.font("Arial", 12));
        // Eleventh step, on the open-folder button.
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
        // Twelfth step, on the export button.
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
        // Thirteenth step, on the single-invoice print button.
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
        Label lblButtonSignMark = new Label("Verifica la firma digitale della fattura visualizzata");
        lblButtonSignMark.setFont(Font.font("Arial", 12));
        // Fourteenth and last step, on the signature button.
        popOverButtonSignMark = Functions.popover(btnVerifySign, PopOver.ArrowLocation.TOP_RIGHT,
                                            FXCollections.observableArrayList
                                 (new ImageView(new Image(getClass().getResource("res/14.png").toString())),
                                              lblButtonSignMark), false, false);
    }


    /**
     * Metodo connesso alla chiusura del tutorial.
     *
     * @param ae
     */
    private void hideTutorial(ActionEvent ae)
    {
        // Fires at 32.5 s: hides the final popover and undoes what ShowTutorial changed, the same
        // end state as CloseTutorial.
        popOverButtonSignMark.hide();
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
        // The formatter keeps the text within 1 to 999, so this parse succeeds; the check repeats
        // the lower bound.
        if (Integer.valueOf(textCopies.getText()) >= 1)
        {
            sceneMain.setCursor(Cursor.WAIT);

            // Prints on a new thread with the printer, copy count and orientation read from the
            // dialog.
            Task<Void> task = new Task<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    try
                    {
                        myFunctions.printFile(files, 0, (Printer) comboBoxPrinters.getValue(),
                                                           Integer.valueOf(textCopies.getText()),
                                                                 ((PageOrientation) groupLayout.getSelectedToggle().getUserData()));
                    }catch(Exception e)
                    {
                        throw e;
                    }

                    return null;
                }
            };
            // Success closes the dialog; failure leaves it open with a warning.
            task.setOnSucceeded(e -> onPrintFinished(e));
            task.setOnFailed(e -> onPrintFailed(e));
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
        // Stores the string given by the caller and closes the terms window.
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
        // The acceptance is cleared before the exit prompt, so it stays cleared even if the user
        // then cancels exiting.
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
        // Saves all five values as shown, including the fields while they are disabled.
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
        // Edits are discarded; the next opening reloads the saved values.
        popOverConfigProxy.hide();
    }


    /**
     * Metodo chiamato al termine della stampa dei file.
     *
     * @param e
     */
    private void onPrintFinished(WorkerStateEvent e)
    {
        // Runs on the FX thread after printFile has ended without errors.
        sceneMain.setCursor(Cursor.DEFAULT);
        // Closes the print dialog.
        popOverPrint.hide();
    }


    /**
     * Metodo chiamato quando la stampa dei file non riesce: la finestra di stampa resta aperta.
     *
     * @param e
     */
    private void onPrintFailed(WorkerStateEvent e)
    {
        sceneMain.setCursor(Cursor.DEFAULT);
        // The dialog stays open, so another printer can be picked and the print retried.
        myFunctions.notifier("Attenzione", "Stampa non riuscita, verificare la stampante!", Alert.AlertType.WARNING, 3000);
    }

}
