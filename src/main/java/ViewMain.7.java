import de.codecentric.centerdevice.MenuToolkit;

import entities.Attachments;
import entities.Invoice;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import org.controlsfx.control.PopOver;
import utility.DesktopApi;
import utility.Functions;

/**
  VIEW per la creazione dell'interfaccia grafica
  con JAVAFX
*/

public class ViewMain extends Application {

	private static WebEngine engine;  
	private Functions myFunctions;  
	private static String applicationVersion;
	private Scene sceneMain = new Scene(new Group(), colAzzurroTenue);

	private Button btnSettings = new Button();

	private PopOver popOverPrint = new PopOver();
	private WebView browserAnteprima;
	private WebEngine webEngineAnteprima;

	private TextField tbProxyIndirizzoIP;
	private TextField tbProxyPorta;
	private TextField tbProxyUsername;
	private PasswordField tbProxyPassword;

	/**
	 * Creazione del menu per OSX
	 */
	private void createMenuOSX() {
		// Only acts on macOS. On other systems the method does nothing.
		if (DesktopApi.getOs() == DesktopApi.EnumOS.macos){  		        			
			MenuToolkit tk = MenuToolkit.toolkit();
			Menu defaultApplicationMenu = tk.createDefaultApplicationMenu("MyInvoice");
			// Items 0 and 6 are fixed positions in the menu built by createDefaultApplicationMenu
			// and are relabelled below. If that menu has fewer than seven items, get(6) throws
			// IndexOutOfBoundsException.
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
		// runLater queues the load on the JavaFX Application Thread, so this can be called from
		// any thread. The page loads after this method has returned.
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

			if (DesktopApi.getOs() == DesktopApi.EnumOS.macos){   
				try {
					Runtime.getRuntime().exec("lpstat -p");
				} catch (IOException e) {
					e.printStackTrace();
				}   	          	
			}
			
			//Crea elenco stampanti
			ObservableList<Printer> options = FXCollections.observableArrayList(Printer.getAllPrinters());		    	
			comboBoxPrinters.setItems(options);

			//Crea il menu per OSX
			if (DesktopApi.getOs() == DesktopApi.EnumOS.macos)
				createMenuOSX();

			//Se non ci sono stampanti
			if (options.size() == 0) {
				myFunctions.notifier("Attenzione", "Verificare di aver installato almeno una stampante prima di continuare!", Alert.AlertType.WARNING, 2000);
				return;
			}

			//Seleziona la stampante di default
			comboBoxPrinters.setValue(Printer.getDefaultPrinter());
			comboBoxPrinters.setEditable(false);
			comboBoxPrinters.getStyleClass().add("combo-box-print");    			
		});
		
		//Numero copie
		Label lblCopies = new Label("Numero copie:");
		lblCopies.setStyle("-fx-text-fill: black;-fx-font-size: 9pt;-fx-font-family: 'Arial';-fx-font-weight: normal");
		textCopies.setAlignment(Pos.CENTER_RIGHT);   
		textCopies.getStyleClass().add("text-field-print");
	
		// Together with the length and value checks below, this allows only 1 to 999 copies. For
		// example "0", "12a" and "1000" are rejected. An empty result is rejected too, so deleting
		// the last digit is refused and the field can never be blank.
		Pattern validNumberText = Pattern.compile("[0-9]*");

		TextFormatter<Integer> textFormatter = new TextFormatter<> ( change -> {
			String newText = change.getControlNewText();
			// Because the length is capped at three digits before Integer.valueOf runs, the parsed
			// value is at most 999 and cannot overflow.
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
				// Compares the KeyCode name, so only the Enter key starts printing.
				if (ke.getCode().toString().equals("ENTER")) {
					if (!textCopies.getText().isEmpty() || comboBoxPrinters.getValue() != null) {    						
						if (Integer.valueOf(textCopies.getText()) >= 1) {
							sceneMain.setCursor(Cursor.WAIT);
							//Crea il thread per la stampa
							Task<Void> task = new Task<Void>() {
								@Override
								public Void call() {                                                                               
									try {        
										// Portrait is preselected and radio buttons in a
										// ToggleGroup cannot be deselected by clicking, so a
										// selected toggle with PageOrientation user data is always
										// present here.
										myFunctions.printFile(files, 0, comboBoxPrinters.getValue(), Integer.valueOf(textCopies.getText()), (PageOrientation)groupLayout.getSelectedToggle().getUserData());
									} catch (Exception e) {
										// The exception is caught inside call, so the task still
										// ends as succeeded. The popover therefore closes after a
										// failed print as well.
										sceneMain.setCursor(Cursor.DEFAULT);
									}
									return null;
								}
							};
	
							//Chiude la finestra dei settings quando la stampa è finita
							task.setOnSucceeded(event -> {
								sceneMain.setCursor(Cursor.DEFAULT);
								popOverPrint.hide(); 
							});
	
							//Avvio il thread
							new Thread(task).start();
						}
					}
				}
			}
		});
		
		// This initial "1" passes the formatter, so the dialog opens set to one copy.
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
		// This user data is read both by the print task and by the preview-image listener. Each
		// toggle must carry a PageOrientation.
		optPortrait.setUserData(PageOrientation.PORTRAIT);
		optPortrait.setSelected(true);
		optLandscape.setToggleGroup(groupLayout);
		optLandscape.setUserData(PageOrientation.LANDSCAPE);
		
		imgLayout.setImage(new Image(this.getClass().getResource("res/portrait.png").toString()));
		
		groupLayout.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
		
			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) {
				// When no toggle is selected, the current image is left as it is.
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
		btnOK.setOnAction(event -> _lambda$54(textCopies, files, comboBoxPrinters, groupLayout, event));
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
		
		ComboBox<Attachments> cbAllegati = new ComboBox<>(listAllegati);  
		// With no attachments nothing is selected, the value stays null, and null is passed to
		// CaricaAllegatoInAnteprima below.
		cbAllegati.getSelectionModel().selectFirst(); //primo elemento allegato selezionato
		// The listener is added after selectFirst, so that first selection does not trigger it.
		// The first attachment is loaded explicitly further down.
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
		// The view is fixed at 896x696 inside a 900x700 scroll pane, which leaves 4 pixels in each
		// direction.
		browserAnteprima.setMinWidth(896);
		browserAnteprima.setMinHeight(696);  
		browserAnteprima.setMaxWidth(896);
		browserAnteprima.setMaxHeight(696);
				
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
		
		String headerText = ""; //Title e logo della app
		// When the version is empty, the title leaves out the version.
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
			// The file is copied from resources to the temp folder and loaded from there. If
			// either step throws, the view shows a plain message instead.
			myFunctions.CopiaFileResInLocaleSeNecessario("CondizioniContrattuali.htm", true);
			// getPathTmp is joined directly to the file name, so it must end with a path
			// separator.
			engineCondizioni.load("file:///" + myFunctions.getPathTmp() + "CondizioniContrattuali.htm");
		} 
		catch (Exception ex) {  
			engineCondizioni.loadContent("Impossibile caricare il file CondizioniContrattuali.htm");
		}				
		
		Button btnApprovo1 = new Button("Approvo");
		btnApprovo1.getStyleClass().add("buttonConferma");
		btnApprovo1.setCursor(Cursor.HAND);
		
		Button btnNonApprovo1 = new Button("Non approvo");
		btnNonApprovo1.getStyleClass().add("buttonConferma");
		btnNonApprovo1.setCursor(Cursor.HAND);
		
		//Contenitore pulsanti
		HBox hboxPulsanti1 = new HBox();
		hboxPulsanti1.setSpacing(10);
		hboxPulsanti1.setPadding(new Insets(0, 0, 0, 0));
		hboxPulsanti1.setAlignment(Pos.BOTTOM_RIGHT); 		 
		hboxPulsanti1.getChildren().addAll(btnApprovo1, btnNonApprovo1);
		
		//Azioni dei pulsanti di approvazione
		btnApprovo1.setOnAction(event -> _lambda$56(condizioniInUso, event));
		
		btnNonApprovo1.setOnAction(event -> _lambda$57(event));		
		
		VBox vboxCondizioniUso = new VBox();
		vboxCondizioniUso.setSpacing(10);
		vboxCondizioniUso.setPadding(new Insets(10, 10, 10, 10));
		vboxCondizioniUso.getChildren().addAll(lblTitleApp, viewCondizioni, hboxPulsanti1);
		
		return vboxCondizioniUso;
	}
	
	/**
	 * Finestra di configurazione del profilo del proxy
	 * @return Contenitore con le impostazioni del proxy
	 */	
	private VBox createWindowConfigProxy() {
		CheckBox chkUsaProxy = new CheckBox("Utilizza un server proxy per la connessione Internet");
		chkUsaProxy.setCursor(Cursor.HAND);      
		// The initial state is set before the listener is added, so it does not fire now. The text
		// fields it refers to do not exist yet at this point.
		chkUsaProxy.setSelected(myFunctions.getProxyAbilitato());
		chkUsaProxy.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {

				// The tbProxy fields are assigned later in this method. The listener only runs
				// when the user toggles the checkbox after the window is built.
				tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());           	
				tbProxyPorta.setDisable(!chkUsaProxy.isSelected());
				tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
				tbProxyPassword.setDisable(!chkUsaProxy.isSelected());   

			}     	
		});

		Label lbParametriProxy = new Label("PARAMETRI SERVER PROXY");

		Label lbIndirizzoIP = new Label("Indirizzo IP:");
		lbIndirizzoIP.setMinWidth(80);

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

		tbProxyPassword = new PasswordField();
		tbProxyPassword.getStyleClass().add("text-field-proxy");  
		tbProxyPassword.setText(myFunctions.getProxyPassword());

		HBox hboxPassword = new HBox();
		hboxPassword.getChildren().addAll(lbPassword, tbProxyPassword);

		Button btnConferma = new Button("Conferma");
		btnConferma.getStyleClass().add("buttonConferma");
		btnConferma.setCursor(Cursor.HAND);
		btnConferma.setOnAction(event -> _lambda$58(chkUsaProxy, event));

		Button btnAnnulla = new Button("Annulla");
		btnAnnulla.getStyleClass().add("buttonConferma");
		btnAnnulla.setCursor(Cursor.HAND);
		btnAnnulla.setOnAction(event -> _lambda$59(event));

		HBox hboxPulsanti = new HBox();
		hboxPulsanti.setSpacing(20);
		hboxPulsanti.setAlignment(Pos.CENTER);
		hboxPulsanti.setPadding(new Insets(20, 0, 0, 0));

		hboxPulsanti.getChildren().addAll(btnConferma, btnAnnulla);

		VBox vboxConfigProxy = new VBox();
		vboxConfigProxy.setSpacing(10);
		vboxConfigProxy.setPadding(new Insets(10, 10, 10, 10));
		vboxConfigProxy.getChildren().addAll(chkUsaProxy, lbParametriProxy, hboxIndirizzoIP, hboxPorta, hboxUsername, hboxPassword, hboxPulsanti);

		// The listener reacts only to later changes, so the starting enabled state has to be
		// applied here once the fields exist.
		tbProxyIndirizzoIP.setDisable(!chkUsaProxy.isSelected());           	
		tbProxyPorta.setDisable(!chkUsaProxy.isSelected());
		tbProxyUsername.setDisable(!chkUsaProxy.isSelected());
		tbProxyPassword.setDisable(!chkUsaProxy.isSelected());    	  

		return vboxConfigProxy;

	}	

}
