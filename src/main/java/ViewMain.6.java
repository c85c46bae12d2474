import entities.Invoice;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Functions;
import utility.Sign;

/**
 * JavaFX application class for the invoice viewer. Each popover field is one reused instance, so
 * every call below replaces its content node and shows it again rather than building a new
 * popover.
 */
public class ViewMain extends Application {

	private Functions myFunctions;
	private Sign sign = new Sign();
	private static String applicationVersion;

	private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);
	/**
	 * Reset removes keys from this shared node, so key names used here must match the names used
	 * where the values are written, spelled as they stand.
	 */
	private static Preferences settings = preferences.node("settings");

	private PopOver popOverPrint = new PopOver();
	private PopOver popOverVerifySign = new PopOver();
	private PopOver popOverAbout = new PopOver();
	private PopOver popOverGuide = new PopOver();
	private PopOver popOverAnteprimaAllegato = new PopOver();
	private PopOver popOverConfigProxy = new PopOver();

	private Stage mainStage = new Stage();
	Stage popupCondizioniUso = new Stage();

	/**
	 * Runs the signature check on the calling thread. The cursor changes go through runLater so
	 * the scene is only touched on the FX thread.
	 */
	private void VerifySignMark(Node nodeInvoke, String filename) {
		Platform.runLater(() -> sceneMain.setCursor(Cursor.WAIT));

		try {
			VBox vboxInfoSign = new VBox();
			vboxInfoSign = sign.verify(filename);

			// Restores the cursor before the popover opens. The finally block restores it again,
			// so every exit path, including a failed verification, leaves the default cursor.
			Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));

			popOverVerifySign.setAnimated(true);
			popOverVerifySign.setTitle("Dati di firma");
			popOverVerifySign.setHeaderAlwaysVisible(true);
			popOverVerifySign.setCornerRadius(5);
			popOverVerifySign.setHideOnEscape(true);
			popOverVerifySign.setAutoFix(true);
			popOverVerifySign.setDetachable(false);
			popOverVerifySign.setArrowLocation(PopOver.ArrowLocation.RIGHT_TOP);
			// The verification result is wrapped in a TextFlow before it becomes the popover
			// content.
			popOverVerifySign.setContentNode(new TextFlow(vboxInfoSign));
			popOverVerifySign.show(nodeInvoke);

		} catch (CMSException | IOException | ParseException | CertificateException | OperatorCreationException
				| InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException
				| TSPException eVerifySign) {

			// A verification failure is shown to the user as a popover holding the exception
			// message, anchored to the node that started the check. The trace still goes to
			// stderr.
			Functions.popover(nodeInvoke, PopOver.ArrowLocation.RIGHT_TOP,
					FXCollections.observableArrayList(new Node[] { new Label(eVerifySign.getLocalizedMessage()) }),
					true, true);
			eVerifySign.printStackTrace();
		} finally {
			Platform.runLater(() -> sceneMain.setCursor(Cursor.DEFAULT));
		}
	}

	private void PrintDocument(Node nodeInvoke, List<String> files) {
		VBox vboxPrint = new VBox();
		vboxPrint = createWindowPrint(files);
		// A null from createWindowPrint means there is nothing to print, so no popover is shown.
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

	private void Reset(ActionEvent event) {
		Optional<ButtonType> result = myFunctions.alert("MyInvoice", "Si desidera eliminare i settings di default?", "",
				myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
		if (result.get() == ButtonType.OK) {
			
			// Only these four keys are cleared. Any other preference in the node keeps its value.
			settings.remove("directoryDefault");
			
			settings.remove("styleSheetsDefaulPath");
			settings.remove("styleSheetsDefaulName");
			settings.remove("optMessageMoreFiles");			
		} else {
			// On cancel the triggering event is consumed, so it is not handled any further.
			event.consume();
		}
	}

	/**
	 * Builds the legend as one row per icon, each an image and a label. The order passed to addAll
	 * is the display order. Every icon must exist under res/ next to this class, because
	 * getResource returns null for a missing file and the toString call then fails.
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

	private void ShowInfoApp(Node node) {
		String headerText = "";
		// A null or empty version gives a title without a version suffix.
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

		// If the javafx.runtime.version property is absent, string concatenation prints "null"
		// rather than failing.
		Label lblTech = new Label("Java version: " + System.getProperty("java.version") + "\n"
				+ "javafx runtime version: " + System.getProperties().get("javafx.runtime.version"));
		lblTech.setFont(Font.font("Arial", 12));

		Hyperlink linkEmailArxivar = new Hyperlink();
		// The negative top inset pulls each link up against the label above it.
		linkEmailArxivar.setPadding(new Insets(-5, 0, 0, 0));
		linkEmailArxivar.setText("info@vendor.example");
		linkEmailArxivar.setFont(new Font("Arial", 12));
		linkEmailArxivar.setTooltip(new Tooltip("Inviaci una mail direttamente..."));
		// A transparent focus colour hides the focus ring around the link.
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

		// The logo view is a single shared node. A JavaFX node can have only one parent, so adding
		// it here removes it from wherever it was shown before.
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
			// With an arrow size of 0 the popover has no arrow. It is anchored to the main window
			// rather than to a node.
			popOverAnteprimaAllegato.setArrowSize(0);
			popOverAnteprimaAllegato.setContentNode(vboxAnteprimaAllegato);
			popOverAnteprimaAllegato.show(mainStage);
		}
	}

	private void ShowCondizioniUso(String condizioniInUso) {

		// A fresh Stage is needed on every call, because initModality and initStyle may only be
		// called before a stage is first shown.
		popupCondizioniUso = new Stage(); // Creating a new Stage
		popupCondizioniUso.initModality(Modality.APPLICATION_MODAL);
		popupCondizioniUso.initStyle(StageStyle.UNDECORATED);

		popupCondizioniUso.setTitle("MyInvoice");
		popupCondizioniUso.getIcons().add(new Image(ViewMain.class.getResource("res/icon.png").toString()));
		popupCondizioniUso.setIconified(false);
		popupCondizioniUso.setResizable(false);

		VBox vboxCondizioniUso = new VBox();
		vboxCondizioniUso = createWindowCondizioniUso(condizioniInUso);
		// The border gradient runs from #2EAFEB to the same colour derived 50% lighter.
		vboxCondizioniUso.setStyle("-fx-padding: 8; -fx-background-color: #CEE3ED; -fx-background-radius: 1em;"
				+ "-fx-border-width: 1.5; -fx-border-radius: 1em;" + "-fx-border-color: linear-gradient(to bottom, "
				+ "#2EAFEB" + ", derive(" + "#2EAFEB" + ", 50%));");

		Scene scene = new Scene(vboxCondizioniUso, 800, 600);
		scene.getStylesheets().add(ViewMain.class.getResource("res/ControlStyle.css").toExternalForm());

		popupCondizioniUso.setScene(scene);
		// showAndWait blocks the caller until the popup closes. Application modality blocks input
		// to every other window meanwhile.
		popupCondizioniUso.showAndWait();
	}

	private void ShowConfigProxy() {

		VBox vboxConfigProxy = new VBox();
		vboxConfigProxy = createWindowConfigProxy();
		if (vboxConfigProxy != null) {
			popOverConfigProxy.setAnimated(true);
			popOverConfigProxy.setTitle("Configurazione connessione Internet");
			popOverConfigProxy.setHeaderAlwaysVisible(true);
			popOverConfigProxy.setCornerRadius(5);
			popOverConfigProxy.setHideOnEscape(true);
			// Auto-hide is off, so a click outside the proxy form does not discard what the user
			// is typing.
			popOverConfigProxy.setAutoHide(false);
			popOverConfigProxy.setAutoFix(true);
			popOverConfigProxy.setDetachable(false);
			popOverConfigProxy.setArrowSize(0);
			popOverConfigProxy.setContentNode(vboxConfigProxy);
			popOverConfigProxy.show(mainStage);
		}
	}

	/**
	 * Exit path. It asks for confirmation, removes temporary files and ends the process.
	 */
	private void exit(Event event) {

		Optional<ButtonType> result = myFunctions.alert("MyInvoice", "Si desidera uscire?", "",
				myFunctions.imageViewLogo, Alert.AlertType.CONFIRMATION, true);
		if (result.get() == ButtonType.OK) {	

			// elimino i files temporanei
			myFunctions.deleteAllTmp(new File(myFunctions.getPathTmp()));

			// esco
			Platform.exit();
			// Platform.exit stops the FX toolkit but does not stop other non-daemon threads.
			// System.exit ends the JVM regardless.
			System.exit(0);

		} else {
			// Consuming the event stops its default handling. For a window close request, this
			// keeps the window open.
			event.consume();
		}
	}

}
