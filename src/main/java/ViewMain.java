import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.controlsfx.control.PopOver;

import utility.Badge;
import utility.Email;
import utility.Functions;
import utility.ReadXML;
import utility.Sign;

public class ViewMain extends Application {

    private Color colAzzurro = Color.rgb(46, 175, 235);
    private Color colAzzurroTenue = Color.rgb(206, 227, 237);
    private Color colAzzurroScuro= Color.rgb(12, 132, 186);

    /**
     * Static, so the view and its engine are shared by all instances of this class, not owned by
     * one.
     */
    private static WebView webView;
    private static WebEngine engine;
    private Functions myFunctions;

    private ReadXML readXML = new ReadXML();
    private Email email;
    private Sign sign = new Sign();
    private static String applicationVersion;

    /**
     * Fields are initialised in declaration order, so the colour fields above must stay before
     * this line; the Scene starts with an empty Group as its root and that colour as its fill.
     */
    private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
    private VBox vboxMain = new VBox();
    /**
     * SimpleDateFormat keeps mutable state, so these shared instances should only be used from one
     * thread at a time, such as the JavaFX application thread.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat ("dd/MM/yyyy");
    private SimpleDateFormat formatDateFeedRSS = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");

    private ListView<entities.Invoice> listViewCedentePrestatore = new ListView<>();
    private TextField textFilterCedentePrestatore = new TextField();

    private ListView<entities.Invoice> listViewCessionarioCommittente = new ListView<>();
    private TextField textFilterCessionarioCommittente = new TextField();

    private ListView<entities.Invoice> listViewFatture = new ListView<>();
    private TextField textFilterFatture = new TextField();

    
    /**
     * Final fixes only the list object; its contents can still change.
     */
    private final List<entities.Invoice> listFatture = new ArrayList<>();
    private List<File> arrayFiles = new ArrayList<>();

    /**
     * Null until assigned; nothing in the field initialisers creates these filtered views.
     */
    private FilteredList<entities.Invoice> listFilterCedentePrestatore;
    private FilteredList<entities.Invoice> listFilterCessionarioCommittente;
    private FilteredList<entities.Invoice> listFilterFatture;

    private TabPane tabPaneYears = new TabPane();
    private TabPane tabPaneMonths = new TabPane();

    private Label lblNoInvoicesFound = new Label("(Nessuna fattura presente)");
    private Label lblNoRowsFoundCedentePrestatore = new Label("(Nessun cedente prestatore)");
    private Label lblNoRowsFoundCessionarioCommittente = new Label("(Nessun cessionario committente)");

    private FilteredList<entities.Feed> listFilterFeed;
    private List<entities.Feed> listFeed = new ArrayList<>();
    private ListView<entities.Feed> listViewFeed = new ListView<>();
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
     * Static fields initialise in textual order, so this must stay before settings, which derives
     * from it.
     */
    private static Preferences preferences = Preferences.userRoot(); // Legge le preferenze dell'utente
    /**
     * node() creates the "settings" child under the user root if it does not exist yet. Being
     * static, it is shared by every instance.
     */
    private static Preferences settings = preferences.node("settings");

    private Label labelNomeDirectory = new Label("(Nessuna directory selezionata)");
    private Label labelNomeStyleSheets = new Label("(Nessun foglio di stile presente)");

    private PopOver popOverSettings = new PopOver();
    private PopOver popOverPrint = new PopOver();
    private PopOver popOverVerifySign = new PopOver();
    private PopOver popOverAbout = new PopOver();
    private PopOver popOverGuide = new PopOver();
    private PopOver popOverAnteprimaAllegato = new PopOver();
    private PopOver popOverCondizioniUso = new PopOver();
    private PopOver popOverConfigProxy = new PopOver();

    private VBox vboxPreview = new VBox();
    /**
     * Range 0.5 to 1.5, starting at 1.
     */
    private Slider slider = new Slider(0.5, 1.5, 1);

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
    private Button closeTutorial = new Button();

    private Stage loaderStage;
    
    private static final int SPLASH_WIDTH = 400;
    /**
     * Absolute resource path from the classpath root. If the font file is missing, getResource
     * returns null and toExternalForm throws, so the instance cannot be constructed.
     */
    private Font customFont = Font.loadFont(getClass().getResource
            ("/res/EngraversGothic.ttf").toExternalForm(), 16);
    
    private Pane loaderLayout;

    private Label labelProgress = new Label();
    private ProgressBar pProgress = new ProgressBar();

    private HBox hboxHeader = new HBox();
    private Font customFontMittente = Font.loadFont(getClass().getResource
        ("/res/EngraversGothic.ttf").toExternalForm(), 18);
    private Font customFontTitle = Font.loadFont(getClass().getResource
            ("/res/EngraversGothic.ttf").toExternalForm(), 18);


    private ContextMenu contextMenuApp = new ContextMenu();

    private SplitPane splitPaneContatti = new SplitPane();
    private SplitPane splitPaneMain = new SplitPane();
    private SplitPane splitPaneGlobal = new SplitPane();

    /**
     * Without a leading slash, the name resolves against this class's package. This file declares
     * no package, so it resolves from the classpath root, the same as the font paths. A missing
     * image throws during construction.
     */
    private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnDeleteFiles = new Button("", new ImageView(new Image(getClass().getResource("res/delete.png").toString())));

    /**
     * Stage can only be created on the JavaFX application thread, so this class (see also
     * popupCondizioniUso) must be instantiated there.
     */
    private Stage mainStage = new Stage();

    private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");    
    private Label lblNomeFileSuDisco = new Label("...");    
    
    private Button btnOpenFolder = new Button("", new ImageView(new Image(getClass().getResource("res/more.png").toString())));
    private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
    private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
    private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));

    int errorLoading = 0;
    boolean interrompiCaricamento = false;

    private WebView browserAnteprima;
    private WebEngine webEngineAnteprima;
    private ComboBox comboBoxStileFattura;
    private TextField tbProxyIndirizzoIP;
    private TextField tbProxyPorta;
    private TextField tbProxyUsername;
    private PasswordField tbProxyPassword;
    private ComboBox comboBoxContrassegnate;
    private List<String> _listFattureContrassegnate;

    private int selectedYear = 0;
    private int selectedMonth = 0;
    
    private boolean evitaAggiornaFattureFiltrate;

    Stage popupCondizioniUso = new Stage();

    /**
     * The only constructor takes a Functions instance and stores it for the rest of the class to
     * use.
     */
    public ViewMain (Functions functions) {

        myFunctions = functions;

    }

    /**
     * launch starts the JavaFX runtime, creates this Application subclass, and returns only when
     * the application exits.
     */
    public static void main(String[] args) {
        launch(args);
    }
    
}
