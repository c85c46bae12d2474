import entities.Attachments;
import entities.Invoice;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import utility.Badge;
import utility.Functions;

/**
 * Shows invoices grouped by supplier and by customer, each with a "Tutti" row and invoice counts,
 * plus a date-ordered invoice list with marking, signature status and attachment export.
 */
public class ViewMain extends Application {

    private Functions myFunctions;
    
    /**
     * A single shared formatter, used only while rendering invoice cells. SimpleDateFormat holds
     * state, so it must not be shared across threads.
     */
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");

    private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
    private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();

    /**
     * Final, because all three lists and every cell count read this same instance.
     */
    private final List<Invoice> listFatture = new ArrayList<>();
    private FilteredList<Invoice> listFilterCedentePrestatore;
    private FilteredList<Invoice> listFilterCessionarioCommittente;
    private FilteredList<Invoice> listFilterFatture;

    /**
     * costruisce le liste dei cedenti prestatori, dei cessionari committenti e delle fatture
     */
    private void BuildListView() {

        // groupingBy returns a map in no set order, so order only comes from the comparator below.
        // A null P.IVA would make groupingBy throw.
        Map<String, List<Invoice>> mapListCedentiPrestatori = listFatture.stream().collect(Collectors.groupingBy(Invoice::getPivaCedentePrestatore));
        List<Invoice> tmpList = new ArrayList<>(mapListCedentiPrestatori.size());

        // se la lista non è vuota ci inserisco una riga "Tutti i Cedenti Prestatori"
        if (listFatture.size() > 0)
            tmpList.add(new Invoice("0", " • Tutti i Cedenti Prestatori • ", "", "", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>()));

        for (Map.Entry<String, List<Invoice>> entry : mapListCedentiPrestatori.entrySet()) {
            // The first invoice of each group stands for the whole supplier. Groups whose
            // representative has an empty name are left out, but their invoices still count toward
            // the "Tutti" badge.
            if (!entry.getValue().get(0).getCedentePrestatore().isEmpty())
                tmpList.add(entry.getValue().get(0));
        }

        // lo ordina per Cedente Prestatore
        Comparator<Invoice> comparator_byCedentePrestatore = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                // Comparison ignores case. The leading space in " • Tutti i Cedenti Prestatori • "
                // puts that row ahead of names that start with a letter or digit.
                return o1.getCedentePrestatore().compareToIgnoreCase(o2.getCedentePrestatore());
            }
        };

        // The sorted view is wrapped in a FilteredList that starts out matching everything, so a
        // filter can be swapped in later without rebuilding the list.
        listFilterCedentePrestatore = new FilteredList<>(FXCollections.observableList(tmpList).sorted(comparator_byCedentePrestatore), invoice -> true);
        listViewCedentePrestatore.setItems(listFilterCedentePrestatore);
        listViewCedentePrestatore.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {

            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {

                ListCell<Invoice> cell = new ListCell<Invoice>() {

                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are recycled, so an empty cell must clear its graphic. Otherwise
                        // it would keep showing the last invoice it held.
                        if (item != null) {

                            // fatture del cedente prestatore (tutte per la riga "Tutti")
                            FilteredList<Invoice> filteredData = new FilteredList<>(FXCollections.observableList(listFatture), invoice -> true);

                            // The P.IVA "0" marks the synthetic "Tutti" row. For it the predicate
                            // stays at true, so the badge counts every invoice. A real supplier
                            // whose P.IVA is "0" would be treated the same way.
                            if (!item.getPivaCedentePrestatore().equals("0"))
                                filteredData.setPredicate(s -> s.getPivaCedentePrestatore().equals(item.getPivaCedentePrestatore()));

                            //Componenti grafiche da inserire nell'item della listview
                            HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(5);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);

                            HBox hboxIconBadge = new HBox();
                            hboxIconBadge.setSpacing(5);

                            // The default icon is replaced for the "Tutti" row, which carries
                            // P.IVA "0".
                            ImageView iconCedentePrestatore = new ImageView(getClass().getResource("/res/user.png").toString());
                            if (item.getPivaCedentePrestatore().equals("0"))
                                iconCedentePrestatore.setImage(new Image(getClass().getResource("/res/userAll.png").toString()));

                            Badge badge = new Badge();
                            badge.setControl(iconCedentePrestatore);

                            // The "-all" classes style the "Tutti" badge separately from the
                            // per-supplier ones, using the same size steps.
                            if (item.getPivaCedentePrestatore().equals("0")) {
                                // Badge style follows the digit count. For example, 999 gives the
                                // plain class, 1000 to 9999 gives "large", and 10000 or more gives
                                // "xlarge".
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

                            // The text is set in every case, but the badge is only attached when
                            // at least one invoice matches.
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
        List<Invoice> tmpListCessionariCommitenti = new ArrayList<>(mapListCessionariCommitenti.size());

        // se la lista non è vuota ci inserisco una riga "Tutti i Cessionari Committenti"
        if (listFatture.size() > 0)
            tmpListCessionariCommitenti.add(new Invoice("", "", "0", " • Tutti i Cessionari Committenti • ", "", new Date(), "", "", "", 0, false, false, "", "", new ArrayList<>()));

        // Same as the supplier list, keyed on getPivaCFCessionarioCommittente. Here the "Tutti"
        // row carries the "0" in the third constructor argument.
        for (Map.Entry<String, List<Invoice>> entry : mapListCessionariCommitenti.entrySet()) {
            if (!entry.getValue().get(0).getCessionarioCommittente().isEmpty())
                tmpListCessionariCommitenti.add(entry.getValue().get(0));
        }

        // lo ordina per Cessionario Committente
        Comparator<Invoice> comparator_byCessionarioCommittente = new Comparator<Invoice>() {
            @Override
            public int compare(Invoice o1, Invoice o2) {
                return o1.getCessionarioCommittente().compareToIgnoreCase(o2.getCessionarioCommittente());
            }
        };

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

                            // The "0" sentinel works as in the supplier list and must match the
                            // value given to the "Tutti" row above.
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

                            // Same size steps as the supplier badge: below 1000, up to 9999, and
                            // above.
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
        // Sorts listFatture in place after both grouping maps are built, so grouping is
        // unaffected. The list wrapped just below is backed by listFatture and shows this date
        // order. Every getDataFattura must be non-null here, because Date.compareTo throws on
        // null, even though the cell further down checks for null.
        Collections.sort(listFatture, comparatorInvoice_byData);

        // LISTA FATTURE
        listFilterFatture = new FilteredList<>(FXCollections.observableList(listFatture));
        listViewFatture.setItems(listFilterFatture);
        listViewFatture.setCellFactory(new Callback<ListView<Invoice>, ListCell<Invoice>>() {
            @Override
            public ListCell<Invoice> call(ListView<Invoice> param) {

                ListCell<Invoice> cell = new ListCell<Invoice>() {

                    @Override
                    protected void updateItem(Invoice item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item != null) {

                            // The handler is replaced on each update so that it refers to the
                            // invoice now in the cell. Any click count above one opens the XML.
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

                            CheckBox chkContrassegno = new CheckBox();
                            chkContrassegno.setCursor(Cursor.HAND);
                            // The stored state is applied before the listener is attached, so
                            // building a cell never rewrites the saved list. Only a user toggle
                            // does.
                            chkContrassegno.setSelected(item.getIsContrassegnata());
                            chkContrassegno.selectedProperty().addListener(new ChangeListener<Boolean>() {
                                @Override
                                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                                    item.setIsContrassegnata(chkContrassegno.isSelected());
                                    // Removing first and then re-adding when checked keeps each
                                    // hash in the list at most once, however many times the box is
                                    // toggled. The whole list is saved on every change, and
                                    // _listFattureContrassegnate must already be set before the
                                    // first toggle.
                                    _listFattureContrassegnate.remove(item.getHashFatturaSuDisco());
                                    if (chkContrassegno.isSelected()) {
                                        _listFattureContrassegnate.add(item.getHashFatturaSuDisco());
                                    }
                                    // Persisting on every toggle keeps the saved marks in step
                                    // with the checkbox without a separate save step.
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

                            // Relative resource names resolve against ViewMain's package, unlike
                            // the "/res/..." names used for the user icons. Moving the class into
                            // a package would change where these are looked up.
                            ImageView imgLotto = new ImageView(getClass().getResource("res/lotto@16.png").toString());

                            Button button = new Button();
                            button.setGraphic(imgLotto);
                            button.setStyle("-fx-background-color: transparent;");
                            button.setTooltip(new Tooltip("Documento " + String.valueOf(item.getNumeroLotto() + " del lotto di fatture")));
                            // An invisible node still takes up its layout space, so rows without a
                            // batch number keep the same column positions.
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

                            // Fixed 24x24 size, so the three icon variants take the same space.
                            Button buttonDoc = new Button();
                            buttonDoc.setStyle("-fx-background-color: transparent;-fx-pref-width: 24.0;-fx-pref-height: 24.0;");

                            ImageView imgDoc = new ImageView(getClass().getResource("res/doc@16.png").toString());
                            ImageView imgDocSign = new ImageView(getClass().getResource("res/docSign@16.png").toString());
                            ImageView imgDocMark = new ImageView(getClass().getResource("res/docMark@16.png").toString());

                            // The signed check runs first, so a file ending in .p7m, or one
                            // flagged as X.509, never gets the timestamp icon. Extensions are
                            // compared in lower case, and getPathOriginale must be non-null.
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
                            // Hidden rather than removed, so column 1 keeps its width on every
                            // row.
                            buttonPEC.setVisible(item.getShowMail());

                            hboxPEC.getChildren().add(buttonPEC);
                            // setto il margine
                            GridPane.setMargin(hboxPEC, new Insets(0, 0, 0, 5));
                            gridFattura.add(hboxPEC, 1, 1);

                            HBox hboxCedentePrestatore = new HBox();
                            hboxCedentePrestatore.setSpacing(10);
                            hboxCedentePrestatore.setAlignment(Pos.CENTER_LEFT);

                            // An empty name shows as "Non impostato" instead of a blank line.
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

                            // The attachment row is only built for a non-empty list, and
                            // getAttachments must never be null.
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
                                        // The chosen folder goes into the shared field, so it
                                        // remains after the dialog closes. A cancelled dialog
                                        // returns null and exports nothing.
                                        directory = fileChooser.showDialog(mainStage);

                                        if (directory != null && directory.exists()) {

                                            int errorExport = 0;
                                            int numEsportati = 0;

                                            // Each attachment ends up either in numEsportati or in
                                            // errorExport. Because the list is non-empty, a run
                                            // without errors always exports at least one file.
                                            for (Attachments attach : item.getAttachments()) {

                                                if (attach != null) {

                                                    if (attach.getNome() != null) {

                                                        String nomeNormalizzato = myFunctions.NormalizzaNomeFile(attach.getNome());

                                                        // Every backslash in the joined path, including any
                                                        // inside directory, is rewritten to "//" before the
                                                        // file is opened.
                                                        try (FileOutputStream fos = new FileOutputStream((directory + "\\" + nomeNormalizzato).replace("\\", "//"))) {

                                                            // The MIME decoder skips line breaks and other
                                                            // characters outside the Base64 alphabet in the
                                                            // stored content. Only an IOException falls through
                                                            // to the fallback name.
                                                            fos.write(Base64.getMimeDecoder().decode(attach.getAttachment()));

                                                            fos.close();
                                                            numEsportati++;

                                                        } catch (IOException ex) {

                                                            // nome di riserva se il nome dell'allegato non è scrivibile
                                                            nomeNormalizzato = "allegato_" + Integer.toString(attach.hashCode());

                                                            // The extension is added only when a format is
                                                            // known. For example, hashCode 12345 with format
                                                            // "pdf" gives "allegato_12345.pdf".
                                                            if (attach.getFormato() != null)
                                                                nomeNormalizzato += "." + attach.getFormato();

                                                            try (FileOutputStream fos = new FileOutputStream((directory + "\\" + nomeNormalizzato).replace("\\", "//"))) {

                                                                fos.write(Base64.getMimeDecoder().decode(attach.getAttachment()));

                                                                fos.close();
                                                                numEsportati++;

                                                            } catch (IOException ex2) {
                                                                errorExport++;
                                                            }
                                                        }
                                                    } else {
                                                        // A nameless attachment counts as an error straight
                                                        // away, without trying the fallback name.
                                                        errorExport++;
                                                    }
                                                } else {
                                                    errorExport++;
                                                }
                                            }
                                            // Any single failure shows only the warning, even if
                                            // other attachments were written.
                                            if (errorExport > 0)
                                                myFunctions.notifier("Attenzione", "Esportazione avvenuta con errori!\nVerificare il documento o il path di destinazione", Alert.AlertType.WARNING, 3000);
                                            else {
                                                // The singular message assumes exactly one export.
                                                // With no errors, numEsportati is at least 1.
                                                if (numEsportati > 1)
                                                    myFunctions.notifier("Esportazione", String.valueOf(numEsportati) + " allegati esportati correttamente!", Alert.AlertType.NONE, 3000);
                                                else
                                                    myFunctions.notifier("Esportazione", "1 allegato esportato correttamente!", Alert.AlertType.NONE, 3000);
                                            }
                                        }
                                    }
                                });

                                Button buttonDownload2 = new Button();
                                ImageView imgDownload2 = new ImageView(getClass().getResource("res/preview.png").toString());
                                buttonDownload2.setGraphic(imgDownload2);
                                buttonDownload2.getStyleClass().add("buttonCustom");
                                buttonDownload2.setTooltip(new Tooltip("Anteprima allegati..."));
                                buttonDownload2.setCursor(Cursor.HAND);

                                buttonDownload2.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent e) {

                                        // Preview is handed off entirely, with the whole invoice.
                                        ShowAllegati(item);

                                    }

                                });

                                hboxAllegati.getChildren().addAll(imgAllegati, tValueAllegati, buttonDownload, buttonDownload2);

                                GridPane.setMargin(hboxAllegati, new Insets(0, 0, 0, 5));
                                gridFattura.add(hboxAllegati, 4, 1);
                            }
                            // Fixed widths for columns 0 to 3 (checkbox 24, batch 36,
                            // number/supplier 170, date/customer 170) keep rows aligned with each
                            // other. Column 4 sizes to its content.
                            gridFattura.getColumnConstraints().addAll(new ColumnConstraints(24), new ColumnConstraints(36), new ColumnConstraints(170), new ColumnConstraints(170));


                            vboxContatto.getChildren().add(gridFattura);
                            hboxFatture.getChildren().add(vboxContatto);
                            hboxFatture.setAlignment(Pos.CENTER_LEFT);
                            vboxFattura.getChildren().addAll(hboxFatture);
                            setGraphic(vboxFattura);

                        } else {
                            setGraphic(null);
                        }
                    }

                };

                return cell;
            }
        });
    }

    private Color colAzzurroScuro = Color.rgb(12, 132, 186);
    private ListView<Invoice> listViewFatture = new ListView<>();
    private Stage mainStage = new Stage();
    private File directory;
    private List<String> _listFattureContrassegnate;

}
