import de.codecentric.centerdevice.MenuToolkit;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.FilenameUtils;

import utility.DesktopApi;
import utility.Functions;

public class ViewSplash extends Application {
	
	private static final int SPLASH_WIDTH = 400;
	
	private Pane splashLayout;
	private Label labelProgress;
	
	private Stage mainStage;
	
	// Properties USER
	private static Preferences preferences			= Preferences.userRoot(); 
	private static Preferences settings				= preferences.node("settings");
	
	
	private static Functions functions = new Functions();
	
	// Font personalizzato
	private Font customFont = Font.loadFont (
			getClass ().getResource ( "/res/EngraversGothic.ttf" ).toExternalForm (), 16 );
	

	
	/**
	 * MAIN
	 * Avvio applicazione JavaFX
	 * 
	 * @param args Argomenti passati all'avvio
	 * @throws IOException 
	 * @throws GeneralSecurityException 
	 */
	public static void main (String[ ] args) throws GeneralSecurityException, IOException {
		
		launch ( args );
	} // MAIN

	
	@Override
    public void init () {
		// Imposta Logo
		ImageView splash = new ImageView ();
		splash.setImage ( new Image (
				getClass ().getResource ( "res/loghi/logo_splash.png" )
				.toString ()));
		
		// Imposta il logo dell'azienda
		ImageView abletech = new ImageView (
				new Image ( getClass ().getResource ( "res/loghi/abletech.png" ).toString () ) );
		abletech.setPreserveRatio ( true );
		
		VBox vBoxSplash = new VBox ();
		vBoxSplash.setSpacing ( 10 );
		
		HBox hBoxSplash = new HBox ();
		hBoxSplash.setSpacing ( 10 );
		hBoxSplash.setAlignment ( Pos.CENTER );
		
		hBoxSplash.getChildren ().addAll ( splash );
		
		// Posizione logo dell'azienda
		VBox vBoxAbletech = new VBox ();
		vBoxAbletech.setSpacing ( 20 );
		
		HBox hBoxAbletech = new HBox ();
		hBoxAbletech.setSpacing ( 10 );
		hBoxAbletech.setAlignment ( Pos.BOTTOM_RIGHT );
		
		hBoxAbletech.getChildren ().addAll ( abletech );
		
		vBoxAbletech.getChildren ().addAll (hBoxAbletech);

		// Label Progress
		labelProgress = new Label ( "Avvio in corso" );
		labelProgress.setAlignment ( Pos.CENTER );
		labelProgress.setFont ( customFont );
		labelProgress.setPrefWidth ( SPLASH_WIDTH - 20 );
		
		// GIF Caricamento
		ImageView imgLoader = new ImageView ();
		imgLoader.setImage ( new Image (
				getClass ().getResource ( "res/loadingSplash.gif" )
				.toString () ) );
		
		// Imposta la Label in alto con Altezza, Allineamento, Gestore layout
		vBoxSplash.setAlignment ( Pos.CENTER );
		vBoxSplash.setPrefHeight ( 150 );
		vBoxSplash.getChildren ().addAll (hBoxSplash, labelProgress, imgLoader );
		
		// Imposta il riquadro principale
		splashLayout = new VBox ();
		splashLayout.getChildren ().addAll ( vBoxSplash, vBoxAbletech );
		splashLayout.setStyle (
				"-fx-padding: 8; " +
				"-fx-background-color: #CEE3ED; " +
				"-fx-background-radius: 1em;" +
				"-fx-border-width: 1.5; " +
				"-fx-border-radius: 1em;" +
				"-fx-border-color: linear-gradient(to bottom, #2EAFEB, derive(#2EAFEB, 50%));"
				 );

		// Carica CSS
		splashLayout.getStylesheets ().add ( getClass ().getResource ( "res/ControlStyle.css" )
				.toExternalForm () );
    } // INIT
	
	
	@Override
	public void start ( Stage primaryStage ) throws Exception {
		
		final Task<Void> task = new Task<Void> () {
			
			@Override
			protected Void call () throws InterruptedException {
				
				Thread.sleep ( 3000 );
				return null;
			} // CALL
		}; // TASK

		// Setup <title> stage prinicipale
		primaryStage.setTitle ( "MyInvoice" );
		primaryStage.getIcons ()
				.add ( new Image ( getClass ().getResource ( "res/icon.png" )
						.toString () ) );
		
		if ( DesktopApi.getOs () == DesktopApi.EnumOS.macos ) {
			
		    //MenuToolkit object
		    MenuToolkit tk = MenuToolkit.toolkit ();
		    
		    // Crea il menu applicazione di default
		    final Menu defaultApplicationMenu = tk.createDefaultApplicationMenu ( "MyInvoice" );
		    tk.setApplicationMenu ( defaultApplicationMenu );
		    
		    //Preparing my menu title with help of sub Menu Items
		    ((MenuItem) (defaultApplicationMenu.getItems ().get ( 0 ))).setText ( "Informazioni su MyInvoice" );
		    
		    // Voce di chiusura con conferma
		    ((MenuItem) (defaultApplicationMenu.getItems ().get ( 6 ))).setText ( "Chiudi" );
		    
		    ((MenuItem) (defaultApplicationMenu.getItems ().get ( 6 ))).setOnAction ( new EventHandler< ActionEvent > () {
		    
			    @Override
			    public void handle ( ActionEvent event ) {
			    
			    	Optional< ButtonType > result = functions.alert (
							"MyInvoice", "Si desidera uscire?", "",
							functions.imageViewLogo,
							Alert.AlertType.CONFIRMATION, true );
					
					// Se conferma
					if ( result.get () == ButtonType.OK ) {
					
						// Elimina cartella temporanea
						functions.deleteAllTmp ( new File ( functions.getPathTmp () ) );
						
						Platform.exit ();
						System.exit ( 0 );
					} // if conferma
					else {
						// ... altrimenti riprende l'esecuzione
						event.consume ();
					}// else
			    } // HANDLE
		    } // EVENTHANDLER
		    ); // SETONACTION
		   
		} // if MAC
		
		showSplash ( primaryStage, task, () -> {
			
			try {
				// Inizializza variabili
				Functions myFunctions = new Functions ();
				
				myFunctions.Logga ( "--------------------------------------------------------------------------------" );
				myFunctions.Logga ( "Inizio fase inizializzazione [" + myFunctions.getVersion () + "]" );
				myFunctions.Logga ( "user.dir=" + System.getProperty ( "user.dir" ) );
				myFunctions.Logga ( "SourceFolder=" + myFunctions.getSourceFolderFromSetup ( "" )	);
				myFunctions.Logga ( "EnableSettings=" + myFunctions.getEnableSettingsFromSetup ( true ) );
				
				myFunctions.Logga ( "Verifica se necessario copiare in locale myinvoice.properties" );

				boolean bSovrascriviConEmbeddedFiles = false;
								
				if ( !myFunctions.getVersion ().equalsIgnoreCase ( myFunctions.getVersioneInUso () ) ) {
					bSovrascriviConEmbeddedFiles = true;
					myFunctions.Logga ( "Copia in locale myinvoice.properties" );
					myFunctions.CopiaFileResInLocaleSeNecessario ( "myinvoice.properties", true );
					myFunctions.setVersioneInUso ( myFunctions.getVersion () );
				}
				
					
				boolean bErroreServer = false;
				   
				myFunctions.Logga ( "Copia in locale " + myFunctions.getXslMyInvoiceWork ()
				+ " [SovrascriviConEmbeddedFiles=" + bSovrascriviConEmbeddedFiles + "]" );
				
				// Copia in locale foglio di stile propietario
				myFunctions.CopiaFileResInLocaleSeNecessario ( myFunctions.getXslMyInvoiceWork (),
						bSovrascriviConEmbeddedFiles );
				
				// url_xsl_myinvoice
				myFunctions.Logga ( "url_xsl_myinvoice=" + myFunctions.getUrlXslMyInvoice () );
				
				// Se esiste il percorso del foglio di stile di MyInvoice
				if ( myFunctions.getUrlXslMyInvoice () != null && !bErroreServer ) {
					
					// Scarica il file
					
					if ( myFunctions.downloadFile ( myFunctions.getUrlXslMyInvoice (),
							myFunctions.getPathTmp () ) ) {
						String strNomeFileMyInvoice = FilenameUtils.getName (
								myFunctions.getUrlXslMyInvoice () );
						
						// Se zippato estrae file
						if ( strNomeFileMyInvoice.contains ( ".zip" ) ) {
							ZipFile zipFile = new ZipFile (
									myFunctions.getPathTmp () + "/"
											+ strNomeFileMyInvoice );
							zipFile.extractAll ( myFunctions.getPathTmp () );
							strNomeFileMyInvoice = strNomeFileMyInvoice.replaceAll (
									".zip", ".xsl" );
						} // if zip
						
						// Controlla se c'e' una versione aggiornata
						int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile (
								myFunctions.getPathTmp (),
								strNomeFileMyInvoice,
								myFunctions.getXslMyInvoiceWork () );
						if ( nEsitoAggiornamento > 0 ) {
							
							myFunctions.Logga ( "Il foglio di stile MyInvoice è stato aggiornato dal server." );
						} // if nEsitoAggiornamento > 0
						else if ( nEsitoAggiornamento < 0 ) {
							
							myFunctions.Logga ( "Rilevato errore nel file sorgente, probabilmente lo zip non contiene il file corretto." );
						} // if nEsitoAggiornamento < 0
						else {
							
							myFunctions.Logga ( "Il foglio di stile MyInvoice è già aggiornato." );
						} // else
					} // if downloadFile ( myFunctions.getUrlXslMyInvoice () )
					else {
						
						myFunctions.Logga ( "Attenzione, non è possibile scaricare il foglio di stile MyInvoice dal server." );
						bErroreServer = true;
					} // else
				} // if myFunctions.getUrlXslMyInvoice () != null
				
				myFunctions.Logga ( "Copia in locale " + myFunctions.getXslMinisterialeWork ()
				+ " [SovrascriviConEmbeddedFiles=" + bSovrascriviConEmbeddedFiles + "]" );
				
				// Copia in locale foglio di stile ministeriale
				myFunctions.CopiaFileResInLocaleSeNecessario ( myFunctions.getXslMinisterialeWork (),
						bSovrascriviConEmbeddedFiles );

				// url_xsl_ministeriale
				myFunctions.Logga ( "url_xsl_ministeriale=" + myFunctions.getUrlXslMinisteriale () );
				
				// Se esiste il percorso del foglio di stile ministeriale
				if ( myFunctions.getUrlXslMinisteriale () != null && !bErroreServer ) {
					
					// Scarica il file
					
					if ( myFunctions.downloadFile ( myFunctions.getUrlXslMinisteriale (),
							myFunctions.getPathTmp () ) ) {
						String strNomeFileMinisteriale = FilenameUtils.getName (
								myFunctions.getUrlXslMinisteriale () );
						
						// Se zippato estrae file
						if ( strNomeFileMinisteriale.contains ( ".zip" ) ) {
							ZipFile zipFile = new ZipFile (
									myFunctions.getPathTmp () + "/"
											+ strNomeFileMinisteriale );
							zipFile.extractAll ( myFunctions.getPathTmp () );
							strNomeFileMinisteriale = strNomeFileMinisteriale.replaceAll (
									".zip", ".xsl" );
						} // if zip
						
						// Controlla se c'e' una versione aggiornata
						int nEsitoAggiornamento = myFunctions.VerificaAggiornamentoFoglioDiStile (
								myFunctions.getPathTmp (),
								strNomeFileMinisteriale,
								myFunctions.getXslMinisterialeWork () );
						if ( nEsitoAggiornamento > 0 ) {
							
							myFunctions.Logga ( "Il foglio di stile ministeriale è stato aggiornato dal server." );
						} // if nEsitoAggiornamento > 0
						else if ( nEsitoAggiornamento < 0 ) {
							
							myFunctions.Logga ( "Rilevato errore nel file sorgente, probabilmente lo zip non contiene il file corretto." );
						} // if nEsitoAggiornamento < 0
						else {
							
							myFunctions.Logga ( "Il foglio di stile ministeriale è già aggiornato." );
						} // else
					} // if downloadFile ( myFunctions.getUrlXslMinisteriale () )
					else {
						
						myFunctions.Logga ( "Attenzione, non è possibile scaricare il foglio di stile ministeriale dal server." );
					} // else
				} // if myFunctions.getUrlXslMinisteriale () != null
				
				myFunctions.setStyleSheetsFatt ( myFunctions.getPathTmp ()
						+ myFunctions.getXslInUso () );
				
				// Carica il St.Sh. da usare come default
				settings.put ( "styleSheetsDefaulPath", myFunctions.getPathTmp ()
						+ myFunctions.getXslInUso () );
				settings.put ( "styleSheetsDefaulName", myFunctions.getXslInUso () );
				
				myFunctions.Logga ( "Fine fase inizializzazione" );
				myFunctions.Logga ( "--------------------------------------------------------------------------------" );
			} // try
			catch ( Exception e ) {

				e.printStackTrace ();
				functions.Logga ( "Errore in fase di inizializzazione: " + e );
			} // catch

			// Apri la finestra principale
			// (sul thread JavaFX), anche dopo un errore di inizializzazione
			Platform.runLater ( () -> {
				try {
					showMainStage ();
				} // try
				catch ( Exception e ) {

					e.printStackTrace ();
					functions.alert ( "MyInvoice", "Impossibile aprire la finestra principale", e.toString (),
							functions.imageViewLogo, Alert.AlertType.ERROR, true );
					Platform.exit ();
				} // catch
			} );
		} ); // INITCOMPLETIONHANDLER

		new Thread ( task )
			.start ();
	} // START

	
	/**
	 * SHOWSPLASH
	 * Mostra la StartWindow 
	 * 
	 * @param initStage Stage di partenza
	 * @param task Task assegnato usato
	 * @param initCompletionHandler Metodo da eseguire al completamento
	 */
	private void showSplash ( final Stage initStage, Task<?> task,
			InitCompletionHandler initCompletionHandler ) {

		task.stateProperty ()
			.addListener ( (observableValue, oldState, newState) -> {
				
				if ( newState == Worker.State.SUCCEEDED ) {
					// Mette la StartWindow di fronte a tutte le altre
					initStage.toFront ();

					// Dissolvenza di 1500 millisecondi
					FadeTransition fadeSplash = new FadeTransition (
							new Duration ( 1500 ), initStage.getScene ()
									.getRoot () );
					
					fadeSplash.setFromValue ( 1.0 );
					fadeSplash.setToValue   ( 0.0 );
					fadeSplash.setCycleCount ( 1 );
					fadeSplash.setInterpolator ( Interpolator.LINEAR );
					fadeSplash.setOnFinished ( event -> { 
						initStage.hide (); 
					} );
					// L'inizializzazione (download compresi) gira fuori dal thread JavaFX;
					// la dissolvenza parte quando è finita
					new Thread ( () -> {
						initCompletionHandler.complete ();
						Platform.runLater ( fadeSplash::play );
					} ).start ();
				} // if succeeded
			} ); // ADDLISTENER

		Scene splashScene = new Scene ( splashLayout, Color.TRANSPARENT );
		
		Screen.getPrimary ().getVisualBounds ();

		// Imposta la scena
		initStage.setScene ( splashScene );
		
		initStage.setResizable ( false );
		initStage.resizableProperty ()
				.setValue ( Boolean.FALSE );

		// center the stage on screen
		initStage.centerOnScreen ();

		initStage.initStyle ( StageStyle.TRANSPARENT );
		
		// Nascondi cursore
		if ( DesktopApi.getOs () == DesktopApi.EnumOS.linux ) {
			initStage.getScene ()
				.setCursor ( Cursor.NONE );
		}
		
		initStage.setAlwaysOnTop ( true );
		initStage.show ();
	} // SHOWSPLASH
	
	
	/**
	 * SHOWMAINSTAGE
	 * Mostra la finestra principale
	 * 
	 * @throws Exception Se si verifica un errore
	 */
	private void showMainStage () throws Exception {
		
		mainStage = new Stage ( StageStyle.DECORATED );
		mainStage.setTitle ( "MyInvoice" );
		mainStage.setHeight ( 700 );
		mainStage.setMinHeight ( 700 ); 
		Rectangle2D primaryScreenBounds = Screen.getPrimary ().getVisualBounds ();
		
		if ( DesktopApi.getOs () != DesktopApi.EnumOS.macos ) {
			mainStage.setWidth ( primaryScreenBounds.getWidth () / 2 );	
			mainStage.setMinWidth ( primaryScreenBounds.getWidth () / 2 );
			mainStage.getIcons ()
				.add ( new Image ( getClass ().getResource ( "res/icon.png" )
						.toString () ) );
		}
		else {
			mainStage.setWidth ( 920 );
			mainStage.setMinWidth ( 700 );
		}
		
		// Inizializza la window principale
		ViewMain main = new ViewMain ( functions );
		main.start ( mainStage );
	} // SHOWMAINSTAGE
	
	
	// Interfaccia
	public interface InitCompletionHandler {
		
		public void complete ();
	} // Interfaccia

} // CLASS
