/*
 * Searches an .eml or .msg mail for an invoice attachment and saves the first match into the
 * program's temporary folder. getMessage chooses the parser by extension: .msg files go through
 * cercaInMsg over the parsed attachment list, and anything else is read as a MIME message by
 * cercaInParte, which walks the parts depth-first. Both walkers descend recursively into nested
 * messages (message/rfc822 parts, .eml attachments, embedded .msg) and use "" as the not-found
 * signal, stopping at the first non-empty path. A signed or timestamped result can then be
 * unwrapped through Sign.
 */
package utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;

import org.bouncycastle.cms.CMSException;
import org.simplejavamail.outlookmessageparser.OutlookMessageParser;
import org.simplejavamail.outlookmessageparser.model.OutlookAttachment;
import org.simplejavamail.outlookmessageparser.model.OutlookFileAttachment;
import org.simplejavamail.outlookmessageparser.model.OutlookMessage;
import org.simplejavamail.outlookmessageparser.model.OutlookMsgAttachment;

/**
 * Estrae la fattura allegata a una mail (.eml o .msg), anche dentro il messaggio originale di una
 * PEC (postacert.eml).
 */
public class Email {

	private Functions functions;
	/**
	 * One Session built from empty properties is reused only to parse MIME messages from streams,
	 * both for the top-level file and for nested .eml attachments.
	 */
	private Session session = Session.getInstance ( new Properties () );

	public Email ( Functions functions ) {
		this.functions = functions;
	}

	// Allegato che puo' essere la fattura: .xml, .p7m o .tsd, esclusi i file propri della PEC
	private static boolean isFattura ( String nome ) {
		// A null name becomes "", so parts without a file name fail the test; matching ignores
		// case, so INVOICE.P7M also counts, while daticert.xml and smime.p7s are excluded.
		String minuscolo = nome == null ? "" : nome.toLowerCase ();
		return ( minuscolo.endsWith ( ".xml" ) || minuscolo.endsWith ( ".p7m" ) || minuscolo.endsWith ( ".tsd" ) )
				&& !minuscolo.equals ( "daticert.xml" ) && !minuscolo.equals ( "smime.p7s" );
	}

	private String salva ( String nome, InputStream in ) throws IOException {
		// The name is passed through NormalizzaNomeFile before being appended to the temporary
		// path, and an existing file is replaced, so two mails with identical attachment names end
		// up sharing one file.
		File destinazione = new File ( functions.getPathTmp () + functions.NormalizzaNomeFile ( nome ) );
		Files.copy ( in, destinazione.toPath (), StandardCopyOption.REPLACE_EXISTING );
		return destinazione.getAbsolutePath ();
	}

	private String cercaInParte ( Part parte ) throws MessagingException, IOException {
		// Attachment names may be MIME encoded words, so they are decoded before the extension is
		// tested and before they become file names.
		String nome = parte.getFileName () == null ? null : MimeUtility.decodeText ( parte.getFileName () );
		if ( isFattura ( nome ) ) {
			try ( InputStream in = parte.getInputStream () ) {
				return salva ( nome, in );
			}
		}
		// Tested after the name check: a forwarded message carried as a message/rfc822 part is
		// searched as a whole.
		if ( parte.isMimeType ( "message/rfc822" ) ) {
			return cercaInParte ( (Part) parte.getContent () );
		}
		if ( nome != null && nome.toLowerCase ().endsWith ( ".eml" ) ) {
			try ( InputStream in = parte.getInputStream () ) {
				return cercaInParte ( new MimeMessage ( session, in ) );
			}
		}
		if ( parte.isMimeType ( "multipart/*" ) ) {
			Multipart multipart = (Multipart) parte.getContent ();
			// Parts are visited in order and the first non-empty result wins; later parts are
			// never examined.
			for ( int i = 0; i < multipart.getCount (); i++ ) {
				String trovato = cercaInParte ( multipart.getBodyPart ( i ) );
				if ( !trovato.isEmpty () ) {
					return trovato;
				}
			}
		}
		return "";
	}

	private String cercaInMsg ( OutlookMessage messaggio ) throws MessagingException, IOException {
		for ( OutlookAttachment allegato : messaggio.getOutlookAttachments () ) {
			String trovato = "";
			if ( allegato instanceof OutlookMsgAttachment ) {
				trovato = cercaInMsg ( ( (OutlookMsgAttachment) allegato ).getOutlookMessage () );
			} else if ( allegato instanceof OutlookFileAttachment ) {
				OutlookFileAttachment file = (OutlookFileAttachment) allegato;
				// The long file name is preferred, and the short one is used only when the long
				// one is absent.
				String nome = file.getLongFilename () != null ? file.getLongFilename () : file.getFilename ();
				if ( isFattura ( nome ) ) {
					trovato = salva ( nome, new ByteArrayInputStream ( file.getData () ) );
				} else if ( nome != null && nome.toLowerCase ().endsWith ( ".eml" ) ) {
					trovato = cercaInParte ( new MimeMessage ( session, new ByteArrayInputStream ( file.getData () ) ) );
				}
			}
			if ( !trovato.isEmpty () ) {
				return trovato;
			}
		}
		return "";
	}

	/**
	 * Salva nella cartella temporanea la fattura allegata alla mail e ne restituisce il percorso;
	 * "" se la mail non ne contiene. Con estraiFirmato un allegato firmato viene gia' estratto.
	 */
	public String getMessage ( String file, boolean estraiFirmato ) throws CMSException, IOException {
		String trovato;
		try {
			// Only the extension decides: every file not ending in .msg, whatever its name, is
			// parsed as MIME.
			if ( file.toLowerCase ().endsWith ( ".msg" ) ) {
				trovato = cercaInMsg ( new OutlookMessageParser ().parseMsg ( file ) );
			} else {
				try ( InputStream in = new FileInputStream ( file ) ) {
					trovato = cercaInParte ( new MimeMessage ( session, in ) );
				}
			}
		} catch ( MessagingException e ) {
			// Parsing errors are wrapped so callers deal only with IOException and CMSException.
			throw new IOException ( e );
		}
		// Unwrapping runs without signature verification (false); if Sign returns null the caller
		// gets "", exactly as for a mail without an invoice.
		if ( estraiFirmato && ( trovato.toLowerCase ().endsWith ( ".p7m" ) || trovato.toLowerCase ().endsWith ( ".tsd" ) ) ) {
			String estratto = new Sign ().extractSignAndMark ( new File ( trovato ), functions, false );
			return estratto == null ? "" : estratto;
		}
		return trovato;
	}
}
