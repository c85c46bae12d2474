/*
 * Shows one node scaled by zoomFactor and lays it out at the pane's size divided by that factor,
 * so after scaling it still fills the pane exactly. A clip bound to the pane's size hides anything
 * drawn past its bounds. A change of the factor rewrites the given label and requests a new
 * layout, which runs layoutChildren again with the new factor.
 */
package utility;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;

/**
 * Contenitore che scala il nodo contenuto del fattore di zoom (1.0 = dimensioni reali), in modo
 * che riempia comunque il pannello, e scrive la percentuale nella label.
 */
public class ZoomingPane extends Pane {

	private final Node content;
	private final DoubleProperty zoomFactor = new SimpleDoubleProperty ( 1 );

	public ZoomingPane ( Node content, Label labelZoom ) {
		this.content = content;
		getChildren ().add ( content );
		Scale scale = new Scale ( 1, 1 );
		content.getTransforms ().add ( scale );
		scale.xProperty ().bind ( zoomFactor );
		scale.yProperty ().bind ( zoomFactor );
		Rectangle clip = new Rectangle ();
		clip.widthProperty ().bind ( widthProperty () );
		clip.heightProperty ().bind ( heightProperty () );
		setClip ( clip );
		zoomFactor.addListener ( ( o, vecchio, nuovo ) -> {
			labelZoom.setText ( testoZoom ( nuovo.doubleValue () ) );
			requestLayout ();
		} );
	}

	/**
	 * Rounds the percentage to a whole number: 1.5 gives "Zoom: 150%", and 0.125 gives "Zoom:
	 * 13%".
	 */
	private static String testoZoom ( double fattore ) {
		return "Zoom: " + Math.round ( fattore * 100 ) + "%";
	}

	@Override
	protected void layoutChildren () {
		// Example: a 600×300 pane at factor 1.5 lays the content out at 400×200, and the scale
		// brings it back to 600×300.
		double fattore = zoomFactor.get ();
		content.resizeRelocate ( 0, 0, getWidth () / fattore, getHeight () / fattore );
	}

	public DoubleProperty zoomFactorProperty () {
		return zoomFactor;
	}
}
