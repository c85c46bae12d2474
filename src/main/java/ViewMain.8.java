import entities.Attachments;
import entities.Invoice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.scene.web.WebEngine;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import utility.DesktopApi;
import utility.Functions;

public class ViewMain extends Application{

	private static WebEngine engine;
	private Functions myFunctions;

	private ListView<Invoice> listViewFatture = new ListView<Invoice>();
	private Slider slider = new Slider(0.5, 1.5, 1.0);
	
	// <----- GRAFICA ----->
	private Stage loaderStage;
	private Font customFont = javafx.scene.text.Font.loadFont(getClass().getResource("/res/EngraversGothic.ttf").toExternalForm(), 16);
	private Pane loaderLayout;
	private Label labelProgress = new Label();
	private ProgressBar pProgress = new ProgressBar();
	private ContextMenu contextMenuApp = new ContextMenu();
	private Button btnPrint = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
	private Button btnDeleteFiles = new Button("", new ImageView(new Image(getClass().getResource("res/delete.png").toString())));
	private Stage mainStage = new Stage();
	private Label lblTitleCedentePrestatore = new Label("Cedente prestatore...");
	private Label lblNomeFileSuDisco = new Label("...");
	private Button btnOpenFolder = new Button("", new ImageView(new Image(getClass().getResource("res/more.png").toString())));
	private Button btnExportFile = new Button("", new ImageView(new Image(getClass().getResource("res/download.png").toString())));
	private Button btnPrintFile = new Button("", new ImageView(new Image(getClass().getResource("res/print.png").toString())));
	private Button btnVerifySign = new Button("", new ImageView(new Image(getClass().getResource("res/verifySign.png").toString())));
	// <----- GRAFICA ----->

	// <----- FLAG ----->
	boolean interrompiCaricamento = false;
	// <----- FLAG ----->
	
	private WebEngine webEngineAnteprima;
	
	/**
	 * Carica l'allegato di una fattura elettronica nella webview di anteprima.
	 * @param allegato rappresenta l'allegato contenuto all'interno di una fattura elettronica.
	 */
	private void CaricaAllegatoInAnteprima(Attachments allegato){
		
		String htmlMsg = "<b>Anteprima non disponibile</b><br>";
		String nomeFileAllegato;
		String strFormatoAllegato;
		Boolean bErroreAnteprima = false;
		
		// Pulizia dei nomi di allegato contenenti caratteri non compatibili col filesystem
		String nomeNormalizzato = myFunctions.NormalizzaNomeFile(allegato.getNome());
		nomeFileAllegato = (myFunctions.getPathTmp() + nomeNormalizzato).replace("\\", "//");
		
		// Salvataggio dell'allegato decodificato da Base64 con il suo nome nella directory temporanea
		try (FileOutputStream fos = new FileOutputStream(nomeFileAllegato)){ fos.write(Base64.getMimeDecoder().decode(allegato.getAttachment())); }
		catch (IOException ioEx){
			// Il salvataggio dell'allegato col suo nome originale nella directory temporanea è fallito
			nomeNormalizzato = "allegato_" + Integer.toString(allegato.hashCode());

			// Nel caso in cui l'allegato abbia definito il formato, lo usa per poter esser rilevato come un PDF
			if(allegato.getFormato() != null) nomeNormalizzato += "." + allegato.getFormato();
			
			nomeFileAllegato = (myFunctions.getPathTmp() + nomeNormalizzato).replace("\\", "//");
			
			try (FileOutputStream fos = new FileOutputStream(nomeFileAllegato)){ fos.write(Base64.getMimeDecoder().decode(allegato.getAttachment())); }
			catch (IOException ioEx2){
				htmlMsg += "Errore durante il salvataggio dell'allegato nella cartella temporanea.<br>";
				bErroreAnteprima = true;
				// With the name cleared no extension matches, so the method falls through to the
				// error message at the end.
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
			
			// Every PDF preview reuses these same files in the temporary "viewer" folder. Each
			// call overwrites viewer.js with the current PDF's path.
			File fileViewerHtml			= new File(myFunctions.getPathTmp() + "viewer/viewer.html");
			File fileViewerOrigJs		= new File(myFunctions.getPathTmp() + "viewer/viewer.orig.js");
			File fileViewerJs			= new File(myFunctions.getPathTmp() + "viewer/viewer.js");
			File filePdfJs				= new File(myFunctions.getPathTmp() + "viewer/pdf.js");
			File filePdfWorkerJs		= new File(myFunctions.getPathTmp() + "viewer/pdf.worker.js");
			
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
					FileReader fr = new FileReader(fileViewerOrigJs.getAbsolutePath());
					String totalStr = "";
				
					BufferedReader br = new BufferedReader(fr);
					String s;
					while((s = br.readLine()) != null)
						totalStr += s + System.lineSeparator();
					
					br.close();
		
					// replaceAll treats '\' and '$' in the replacement as special characters. By
					// this point the path has already lost its backslashes.
					totalStr = totalStr.replaceAll("INSERIRE_QUI_IL_NOME_FILE_PDF", "file:///" + nomeFileAllegato);
					
					FileWriter fw = new FileWriter(fileViewerJs.getAbsolutePath());
					fw.write(totalStr);
					fw.close();
				}catch(IOException ex){
					htmlMsg += "Errore durante la valorizzazione del tag contenente il nome del file PDF.<br>";
					bErroreAnteprima = true;
				}
				
				if(!bErroreAnteprima){
					// WebEngine.load runs asynchronously, so this catch only sees errors raised
					// when the load starts, not failures while the page loads.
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
					webEngineAnteprima.load("file:///" + nomeFileAllegato);
				}catch(Exception ex){
					htmlMsg += "Errore durante il caricamento del file da visualizzare.<br>";
					bErroreAnteprima = true;
				}
			}
		else{
			htmlMsg += "Formato del file " + strFormatoAllegato + " non supportato.";
			bErroreAnteprima = true;
		}
		
		// Se si sono verificati errori, stampa direttamente htmlMsg nella webEngineAnteprima per avvisare l'utente che l'anteprima è fallita
		if(bErroreAnteprima) webEngineAnteprima.loadContent(htmlMsg);
	}
	
	/**
	 * Builds and shows the borderless, always-on-top splash window with progress text and a link
	 * that sets interrompiCaricamento.
	 */
	private void Loader(){
		ImageView imgLoader = new ImageView(new Image(getClass().getResource("res/loghi/logo.png").toString()));
		ImageView imgLoading = new ImageView(new Image(getClass().getResource("res/loadingSplash.gif").toString()));
		VBox vBoxLoader = new VBox();
		vBoxLoader.setSpacing(10);
		
		labelProgress.setAlignment(Pos.CENTER);
		labelProgress.setTextAlignment(TextAlignment.CENTER);
		labelProgress.setFont(customFont);
		labelProgress.setPrefWidth(380);

		// This replaces the bar created with the field. It must run before the bar is added to
		// vBoxLoader below.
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
				// This only sets the flag. Nothing in this handler stops the loading itself.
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

		// The transparent fill, together with the TRANSPARENT stage style, lets the rounded
		// corners of loaderLayout show.
		final Scene splashScene = new Scene(loaderLayout, Color.TRANSPARENT);
		
		// A bound property throws when set directly, so it is unbound before the fixed value is
		// assigned.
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
		// JavaFX accepts initStyle only before the stage is first shown, so this must stay above
		// show().
		loaderStage.initStyle(StageStyle.TRANSPARENT);
		loaderStage.getScene().setCursor(Cursor.NONE);
		loaderStage.setAlwaysOnTop(true);
		loaderStage.show();

		// The cursor stays hidden until the stage is shown, then switches to WAIT on the next
		// pulse of the FX thread.
		Platform.runLater(() ->{
			splashScene.setCursor(Cursor.WAIT);
		});
		
    }
	
	private void RicaricaFatturaCorrente(){
		// Re-applies the stylesheet to the selected invoice's XML and shows the regenerated file.
		if(listViewFatture.getSelectionModel().getSelectedItem() != null){
			Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
			
			if(fattura != null){
				String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
				previewFiles(returnFilename);
			}
		}
	}
	
	/**
	 * Syncs buttons, labels and the preview with the current selection. With nothing selected,
	 * everything is disabled and cleared.
	 */
	private void onInvoiceSelectionChanged(ObservableValue observable, Invoice oldInvoice, Invoice newInvoice){
		
		if(listViewFatture.getSelectionModel().getSelectedItem() != null){
			contextMenuApp.hide();
			
			// Actions on a single document are disabled as soon as more than one invoice is
			// selected.
			btnOpenFolder.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false);
			btnExportFile.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false);
			btnPrintFile.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false);
			btnVerifySign.setDisable(listViewFatture.getSelectionModel().getSelectedItems().size() > 1 ? true : false);

			Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
			
			if(fattura != null){
				// Disabilita il pulsante btnVerifySign qualora il file da visualizzare sia differente da .p7m o .tsd oppure non contenga un certificato X509.
				btnVerifySign.setDisable(!(fattura.getPathOriginale().toLowerCase().endsWith(".p7m") || fattura.getPathOriginale().toLowerCase().endsWith(".tsd") || fattura.getIsX509Certificate()));
				
				// Il risultato finale è: <cedente_prestatore> (<piva> - <pec_destinatario>)
				String metadatiCedentePrestatore = "";
				// Empty fields get placeholders. For example, an empty P.IVA with no PEC gives
				// "<cedente> (...)".
				String piva = fattura.getPivaCedentePrestatore().isEmpty()?"...":fattura.getPivaCedentePrestatore();
				String cedentePrestatore = fattura.getCedentePrestatore().isEmpty()?"Non impostato":fattura.getCedentePrestatore();
				
				// With a PEC the label reads " (<piva> - <pec>)". Without one it reads "
				// (<piva>)".
				if(fattura.getPECDestinatario() != null && !fattura.getPECDestinatario().isEmpty()) metadatiCedentePrestatore = " (" + piva + " - " + fattura.getPECDestinatario() + ")";
				else metadatiCedentePrestatore = " (" + piva + ")";
				
				lblTitleCedentePrestatore.setText(cedentePrestatore + metadatiCedentePrestatore);
				lblTitleCedentePrestatore.setTooltip(new Tooltip(cedentePrestatore + metadatiCedentePrestatore));
				lblNomeFileSuDisco.setText(myFunctions.NascondiDirDefault(fattura.getNomeFileSorgenteSuDisco()));
				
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
			// This clears the static engine, not webEngineAnteprima.
			engine.loadContent("");
		}

		// Bulk printing needs two or more selected invoices, because a single one is printed
		// through btnPrintFile. Deletion needs at least one.
		btnPrint.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() > 1)?false:true);
		btnDeleteFiles.setDisable((listViewFatture.getSelectionModel().getSelectedItems().size() < 1)?true:false);
	}
	
	private void openFolder(ActionEvent event){
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();

		if(fattura != null){
			// Opens the folder that contains the source file, not the file itself.
			try{ DesktopApi.browse(Paths.get(fattura.getNomeFileSorgenteSuDisco()).getParent().toUri()); }
			catch(Exception e){ }
		}
		else myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
		
	}
	
	private void exportFile(ActionEvent event){

		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		
		if(fattura != null){
			String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
			FileChooser fileChooser = new FileChooser();
			// The suggested name is the name of the HTML produced by the stylesheet.
			fileChooser.setInitialFileName(Paths.get(returnFilename).getFileName().toString());

			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("HTML", "*.html"));

			File fileDest = fileChooser.showSaveDialog(mainStage);
			
			if(fileDest != null){
				try{
					// The styled HTML output is exported, not the original XML.
					FileUtils.copyFile(new File(returnFilename), fileDest);
					myFunctions.notifier("Esportazione", "Esportazione avvenuta correttamente!", Alert.AlertType.NONE, 3000);
				}catch(Exception e){
					myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
				}
			}
		}
		else myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
	}
	
	private void printFile(ActionEvent event){
		Invoice fattura = listViewFatture.getSelectionModel().getSelectedItem();
		
		if(fattura != null){
			String returnFilename = myFunctions.applyStyleSheetsXml(new File(fattura.getPathXML()));
			
			List<String> files = new ArrayList<>();
			files.add(returnFilename);
			
			// PrintDocument takes a list, so the single file is wrapped in one.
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
		
		// The signature is checked on the original file, not on the extracted XML.
		if(fattura != null) this.VerifySignMark(btnVerifySign, fattura.getPathOriginale());
		else myFunctions.notifier("Attenzione", "Selezionare un documento prima di continuare!", Alert.AlertType.WARNING, 1500);
	}
	
	private void resetSlider(ActionEvent event){
		// 1.0 is the slider's initial value, within its 0.5 to 1.5 range.
		slider.setValue(1.0);
	}
	
	private void onWindowClose(WindowEvent event){
		this.exit(event);
	}
	
}
