/*
 * Unwraps and inspects signed invoices. extractSignAndMark writes the inner document of a .tsd
 * (timestamped data) or .p7m (CMS signed data) file to the temporary folder, going on from a .tsd
 * into an enclosed .p7m and peeling nested CMS envelopes, with optional signature checks. verify
 * instead builds a JavaFX column of labels describing timestamps, signer certificates, signing
 * times and validity, for .tsd, for .p7m, and for any other name as an XML signature inside the
 * file. One SimpleDateFormat per instance formats all dates, so a Sign must not be used from
 * several threads at once.
 */
package utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Estrae e verifica i documenti firmati (.p7m, CMS) e marcati temporalmente (.tsd, RFC 5544).
 */
public class Sign {

	/**
	 * Day/month/year with 24-hour time, used for every date shown in the labels.
	 */
	private final SimpleDateFormat formatDate = new SimpleDateFormat ( "dd/MM/yyyy HH:mm:ss" );

	// Un .p7m puo' essere DER oppure il suo testo Base64 (anche con intestazioni PEM)
	private static byte[] leggiCMS ( File file ) throws IOException {
		byte[] dati = Files.readAllBytes ( file.toPath () );
		// DER data starts with the ASN.1 SEQUENCE tag 0x30, so such files are returned as read; an
		// empty file goes down the text path.
		if ( dati.length > 0 && dati[0] == 0x30 ) {
			return dati;
		}
		// PEM boundary lines such as -----BEGIN ...----- are stripped, and the MIME decoder skips
		// line breaks in the Base64 body.
		String testo = new String ( dati, StandardCharsets.US_ASCII ).replaceAll ( "-----[^-]*-----", "" );
		try {
			return Base64.getMimeDecoder ().decode ( testo.trim () );
		} catch ( IllegalArgumentException e ) {
			// Text that is not valid Base64 is returned raw, and CMSSignedData then decides
			// whether it can be read.
			return dati;
		}
	}

	private static boolean isFirmaValida ( SignerInformation signer, X509CertificateHolder certificato ) {
		try {
			// Any verification error counts as an invalid signature instead of propagating.
			return signer.verify ( new JcaSimpleSignerInfoVerifierBuilder ().build ( certificato ) );
		} catch ( Exception e ) {
			return false;
		}
	}

	private static X509CertificateHolder certificato ( CMSSignedData signedData, SignerInformation signer ) {
		// Returns the first certificate matching the signer identifier, or null when the envelope
		// carries none.
		for ( Object certificato : signedData.getCertificates ().getMatches ( signer.getSID () ) ) {
			return (X509CertificateHolder) certificato;
		}
		return null;
	}

	/**
	 * Scrive nella cartella temporanea il contenuto del file firmato o marcato, con il nome del
	 * file senza l'ultima estensione; null se il file non ha contenuto o (con verifica) una firma
	 * non e' valida.
	 */
	public String extractSignAndMark ( File file, Functions functions, boolean verifica ) throws CMSException, IOException {
		// The last extension is dropped, e.g. fattura.xml.p7m becomes fattura.xml and
		// fattura.xml.p7m.tsd becomes fattura.xml.p7m, written to the temporary folder.
		File destinazione = new File ( functions.getPathTmp () + FilenameUtils.removeExtension ( file.getName () ) );
		byte[] contenuto;
		if ( file.getName ().toLowerCase ().endsWith ( ".tsd" ) ) {
			// Yields the timestamped payload, or null when the file carries none.
			contenuto = new CMSTimeStampedData ( Files.readAllBytes ( file.toPath () ) ).getContent ();
			if ( contenuto == null ) {
				return null;
			}
			Files.write ( destinazione.toPath (), contenuto );
			// A .tsd wrapping a .p7m is unwrapped a second time with the same verifica flag,
			// leaving the intermediate .p7m in the temporary folder.
			if ( destinazione.getName ().toLowerCase ().endsWith ( ".p7m" ) ) {
				return extractSignAndMark ( destinazione, functions, verifica );
			}
			return destinazione.getAbsolutePath ();
		}
		contenuto = leggiCMS ( file );
		// Una busta dentro una busta viene aperta finche' il contenuto non e' piu' CMS
		for ( boolean busta = false; ; busta = true ) {
			CMSSignedData signedData;
			try {
				// Only the first attempt may fail loudly: input that is not CMS at all throws,
				// while a failure after at least one envelope means the payload has been reached.
				signedData = new CMSSignedData ( contenuto );
			} catch ( CMSException e ) {
				if ( !busta ) {
					throw e;
				}
				break;
			}
			if ( verifica ) {
				// With verifica, every signer of every layer must verify against its own embedded
				// certificate; one failure returns null before anything is written.
				for ( SignerInformation signer : signedData.getSignerInfos ().getSigners () ) {
					if ( !isFirmaValida ( signer, certificato ( signedData, signer ) ) ) {
						return null;
					}
				}
			}
			// A detached signature carries no encapsulated content, so there is nothing to
			// extract.
			if ( signedData.getSignedContent () == null ) {
				return null;
			}
			// The cast relies on the signed content being held as a byte array; the loop then
			// tries to open it as another envelope.
			contenuto = (byte[]) signedData.getSignedContent ().getContent ();
		}
		// The innermost content reached is written, replacing any file of the same name.
		Files.write ( destinazione.toPath (), contenuto );
		return destinazione.getAbsolutePath ();
	}

	/**
	 * Colonna di etichette con i dati di firma e marca temporale del file.
	 */
	public VBox verify ( String filename ) throws CMSException, IOException, ParseException, CertificateException,
			OperatorCreationException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			SignatureException, TSPException {
		VBox vbox = new VBox ( 3 );
		File file = new File ( filename );
		String nome = filename.toLowerCase ();
		if ( nome.endsWith ( ".tsd" ) ) {
			CMSTimeStampedData timeStampedData = new CMSTimeStampedData ( Files.readAllBytes ( file.toPath () ) );
			for ( TimeStampToken token : timeStampedData.getTimeStampTokens () ) {
				// The authority name starts as the token's TSA field, if any, and is replaced by
				// the subject of a matching certificate when the token carries one.
				String autorita = token.getTimeStampInfo ().getTsa () != null ? token.getTimeStampInfo ().getTsa ().toString () : "";
				for ( Object certificato : token.getCertificates ().getMatches ( token.getSID () ) ) {
					autorita = ( (X509CertificateHolder) certificato ).getSubject ().toString ();
				}
				// Each token adds a pair of labels, in token order.
				etichetta ( vbox, "Marca temporale del " + formatDate.format ( token.getTimeStampInfo ().getGenTime () ) );
				etichetta ( vbox, "Emessa da: " + autorita );
			}
			byte[] contenuto = timeStampedData.getContent ();
			try {
				// A timestamped .p7m also gets its signer labels here.
				datiFirma ( vbox, new CMSSignedData ( contenuto ) );
			} catch ( CMSException e ) {
				// il contenuto marcato non e' un documento firmato
			}
		} else if ( nome.endsWith ( ".p7m" ) ) {
			// Read the same way as in extraction, as DER or Base64 text.
			datiFirma ( vbox, new CMSSignedData ( leggiCMS ( file ) ) );
		} else {
			// Any other file name is treated as XML that may hold its own signature.
			datiFirmaXml ( vbox, file );
		}
		return vbox;
	}

	private static void etichetta ( VBox vbox, String testo ) {
		vbox.getChildren ().add ( new Label ( testo ) );
	}

	private void datiCertificato ( VBox vbox, X509Certificate certificato ) {
		etichetta ( vbox, "Firmatario: " + certificato.getSubjectX500Principal ().getName () );
		etichetta ( vbox, "Emesso da: " + certificato.getIssuerX500Principal ().getName () );
		// The serial number is shown in hexadecimal.
		etichetta ( vbox, "Numero di serie: " + certificato.getSerialNumber ().toString ( 16 ) );
		etichetta ( vbox, "Valido dal " + formatDate.format ( certificato.getNotBefore () ) + " al "
				+ formatDate.format ( certificato.getNotAfter () ) );
	}

	private void datiFirma ( VBox vbox, CMSSignedData signedData ) throws CertificateException {
		for ( SignerInformation signer : signedData.getSignerInfos ().getSigners () ) {
			X509CertificateHolder holder = certificato ( signedData, signer );
			if ( holder != null ) {
				datiCertificato ( vbox, new JcaX509CertificateConverter ().getCertificate ( holder ) );
			}
			// signingTime is optional: without signed attributes, or without that attribute, no
			// date label is added.
			Attribute dataFirma = signer.getSignedAttributes () == null ? null
					: signer.getSignedAttributes ().get ( CMSAttributes.signingTime );
			if ( dataFirma != null ) {
				// Uses the first value of the attribute; Time accepts both UTCTime and
				// GeneralizedTime.
				Date data = Time.getInstance ( dataFirma.getAttrValues ().getObjectAt ( 0 ) ).getDate ();
				etichetta ( vbox, "Data della firma: " + formatDate.format ( data ) );
			}
			// Without a matching certificate, the signature is reported as not valid.
			etichetta ( vbox, "Firma valida: " + ( holder != null && isFirmaValida ( signer, holder ) ? "sì" : "no" ) );
		}
	}

	// Firma XML (XAdES) contenuta nella fattura
	private void datiFirmaXml ( VBox vbox, File file ) throws IOException, CertificateException {
		Document documento;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
			factory.setNamespaceAware ( true );
			// Parse errors of any kind are rethrown as IOException.
			documento = factory.newDocumentBuilder ().parse ( file );
		} catch ( Exception e ) {
			throw new IOException ( e );
		}
		// Each ds:Signature in the document, at any depth, is reported on its own; one without an
		// embedded X509Certificate is skipped and adds no labels.
		NodeList firme = documento.getElementsByTagNameNS ( "http://www.w3.org/2000/09/xmldsig#", "Signature" );
		for ( int i = 0; i < firme.getLength (); i++ ) {
			Element firma = (Element) firme.item ( i );
			NodeList certificati = firma.getElementsByTagNameNS ( "http://www.w3.org/2000/09/xmldsig#", "X509Certificate" );
			if ( certificati.getLength () == 0 ) {
				continue;
			}
			// Only the first certificate of the signature is used, decoded from Base64 with line
			// breaks tolerated.
			X509Certificate certificato = (X509Certificate) CertificateFactory.getInstance ( "X.509" ).generateCertificate (
					new ByteArrayInputStream ( Base64.getMimeDecoder ().decode ( certificati.item ( 0 ).getTextContent ().trim () ) ) );
			datiCertificato ( vbox, certificato );
			boolean valida;
			try {
				// I riferimenti alle proprieta' firmate puntano agli attributi Id
				NodeList elementi = documento.getElementsByTagName ( "*" );
				// The whole document is scanned again for each signature, marking every element
				// with an Id attribute as an ID so that same-document references resolve.
				for ( int j = 0; j < elementi.getLength (); j++ ) {
					if ( ( (Element) elementi.item ( j ) ).hasAttribute ( "Id" ) ) {
						( (Element) elementi.item ( j ) ).setIdAttribute ( "Id", true );
					}
				}
				// Validation checks the signature value and its references using only the public
				// key of that embedded certificate.
				DOMValidateContext contesto = new DOMValidateContext ( certificato.getPublicKey (), firma );
				valida = XMLSignatureFactory.getInstance ( "DOM" ).unmarshalXMLSignature ( contesto ).validate ( contesto );
			} catch ( Exception e ) {
				// Any unmarshalling or validation error is shown as an invalid signature instead
				// of stopping the remaining signatures.
				valida = false;
			}
			etichetta ( vbox, "Firma valida: " + ( valida ? "sì" : "no" ) );
		}
	}
}
