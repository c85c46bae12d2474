package utility;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * Mostra un controllo con una piccola etichetta di conteggio sull'angolo; le classi di stile
 * impostate sul badge (icons-badge, ...) danno lo stile all'etichetta tramite ControlStyle.css.
 */
public class Badge extends StackPane {

	private final Label label = new Label ();

	public Badge () {
		label.getStyleClass ().add ( "badge-label" );
		StackPane.setAlignment ( label, Pos.TOP_RIGHT );
		getChildren ().add ( label );
	}

	public void setControl ( Node control ) {
		getChildren ().setAll ( control, label );
	}

	public void setText ( String text ) {
		label.setText ( text );
	}
}
