import entities.Feed;
import entities.Invoice;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import utility.Badge;
import utility.Functions;
import utility.ReadXML;

public class ViewMain extends Application{

	private Functions myFunctions;
	/**
	 * Invoice dates are formatted this way for the text filter, so 5 March 2021 becomes
	 * "05/03/2021" and typing "03/2021" matches it.
	 */
	private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");

	private ListView<Invoice> listViewCedentePrestatore = new ListView<>();
	private ListView<Invoice> listViewCessionarioCommittente = new ListView<>();
	private ListView<Invoice> listViewFatture = new ListView<>();
	private TextField textFilterFatture = new TextField();
	private FilteredList<Invoice> listFilterFatture;
	private TabPane tabPaneYears = new TabPane();
	private TabPane tabPaneMonths = new TabPane();
	private FilteredList<Feed> listFilterFeed;
	private List<Feed> listFeed = new ArrayList<>();
	private ListView<Feed> listViewFeed = new ListView<>();
	Badge _badgeNumFatture = new Badge();
	private ComboBox comboBoxContrassegnate;

	/**
	 * 0 means no year or month filter. Otherwise the value comes from the selected tab's id, which
	 * must parse as an integer.
	 */
	private int selectedYear = 0;
	private int selectedMonth = 0;
	private boolean evitaAggiornaFattureFiltrate;

	/**
	 * Does nothing while evitaAggiornaFattureFiltrate is true, and returns early until
	 * listFilterFatture exists.
	 */
	private void AggiornaFattureFiltrate() {
		if (evitaAggiornaFattureFiltrate == false){
			myFunctions.Logga("Inizio AggiornaFattureFiltrate");
			if (listFilterFatture == null){
				return;
			}
			// The filter text is upper-cased so that it matches the upper-cased invoice fields
			// regardless of case.
			String filter = textFilterFatture.getText().toUpperCase();
			// A selected party whose P.IVA is "0" disables that party filter, the same as having
			// no selection.
			Invoice cedentePrestatore = (Invoice) listViewCedentePrestatore.getSelectionModel().getSelectedItem();
			Invoice cessionarioCommittente = (Invoice) listViewCessionarioCommittente.getSelectionModel().getSelectedItem();
			selectedYear = 0;
			if((Tab)tabPaneYears.getSelectionModel().getSelectedItem() != null)
			selectedYear = Integer.valueOf((((Tab)tabPaneYears.getSelectionModel().getSelectedItem()).getId())).intValue();
			selectedMonth = 0;
			if((Tab)tabPaneMonths.getSelectionModel().getSelectedItem() != null)
			selectedMonth = Integer.valueOf((((Tab)tabPaneMonths.getSelectionModel().getSelectedItem()).getId())).intValue();
			// Calendar fields: 1 = YEAR, 2 = MONTH (zero-based)
			listFilterFatture.setPredicate(i -> (
							((comboBoxContrassegnate.getValue().equals("Tutte"))
							|| (comboBoxContrassegnate.getValue().equals("Solo contrassegnate") && ((Invoice)i).getIsContrassegnata())
							|| (comboBoxContrassegnate.getValue().equals("Solo non contrassegnate") && ! ((Invoice)i).getIsContrassegnata())
							)
							&& (((Invoice)i).getCedentePrestatore().toUpperCase().contains(filter)
									|| ((Invoice)i).getCessionarioCommittente().toUpperCase().contains(filter)
									|| ((Invoice)i).getNumero().toUpperCase().contains(filter)
										|| formatDate.format(((Invoice)i).getDataFattura()).toUpperCase().contains(filter)
										|| (((Invoice)i).getTipoDocumento().contains(filter))
									)
									&& (cedentePrestatore == null || cedentePrestatore.getPivaCedentePrestatore().equals("0") || ((Invoice)i).getPivaCedentePrestatore().equals(cedentePrestatore.getPivaCedentePrestatore()))
									&& (cessionarioCommittente == null || cessionarioCommittente.getPivaCFCessionarioCommittente().equals("0") || ((Invoice)i).getPivaCFCessionarioCommittente().equals(cessionarioCommittente.getPivaCFCessionarioCommittente()))
									&& (selectedYear == 0 || myFunctions.getCalendarFromDate(((Invoice)i).getDataFattura(), 1) == selectedYear)
									&& (selectedMonth == 0 || myFunctions.getCalendarFromDate(((Invoice)i).getDataFattura(), 2) + 1 == selectedMonth)
									));

			// After every refilter the first visible invoice is selected, and the badge shows the
			// remaining count.
			if(listFilterFatture.size() > 0)
				listViewFatture.getSelectionModel().select(0);
			_badgeNumFatture.setText(String.valueOf(listFilterFatture.size()));

			myFunctions.Logga("Fine AggiornaFattureFiltrate");
		}
	}

	@SuppressWarnings("unchecked")
	private void LoadFeed() {

		// The loading animation shows only while the feed list is empty.
		listViewFeed.setPlaceholder(new ImageView(new Image(getClass().getResource("res/loadingFeed.gif").toString())));
		final Task<Boolean> taskFeed = new Task<Boolean>() {
			 @Override public Boolean call() throws Exception {
				 	// The list is emptied before each reload so feeds are never appended twice.
				 	listFeed.clear();
				 	ReadXML readRSSFeed = new ReadXML("https://news.invoice-viewer.example/news?format=feed&type=rss");
				 	try {
						 	List<Feed> feeds = readRSSFeed.readFeed();
						 	listFeed.addAll(feeds);
						 	} catch (Exception e) {
						 	listFilterFeed = new FilteredList<Feed>(FXCollections.observableList(listFeed), FeedMessage -> true);
							 	}
				 	return true;
			 }
		};

		taskFeed.setOnSucceeded(event -> _lambda$18(event));
		Thread th = new Thread(taskFeed);
		// Daemon thread, so a pending feed download does not keep the application from exiting.
		th.setDaemon(true);
		th.start();
	}


}
