/*
 * Builds test input in memory and on disk: FatturaPA invoice XML from fixed templates, CMS signed
 * and timestamped envelopes with self-signed certificates, a PEC mail, an Outlook .msg, a one-page
 * PDF, and a local HTTP server for a folder. fattura and corpo produce the invoice text that p7m,
 * tsd, pec and msg then wrap, and scrivi and cartella put the results on disk. Each call to p7m or
 * tsd generates a new key pair and certificate.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Dati di prova fatti dai test: fatture, firme, marche, mail, PDF e un piccolo server HTTP.
 */
class Dati {

	static String fattura ( String cedente, String piva, String cessionario, String cf, String... corpi ) {
		// Values go into the XML as given, so they must not contain markup characters; the VAT
		// number fills both the transmitter code and the seller's IdFiscaleIVA, and more than one
		// body makes the file a batch.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<p:FatturaElettronica versione=\"FPR12\" xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\">"
				+ "<FatturaElettronicaHeader><DatiTrasmissione><IdTrasmittente><IdPaese>IT</IdPaese><IdCodice>" + piva
				+ "</IdCodice></IdTrasmittente><ProgressivoInvio>1</ProgressivoInvio><CodiceDestinatario>0000000</CodiceDestinatario>"
				+ "<PECDestinatario>fatture@pec.example</PECDestinatario></DatiTrasmissione>"
				+ "<CedentePrestatore><DatiAnagrafici><IdFiscaleIVA><IdPaese>IT</IdPaese><IdCodice>" + piva + "</IdCodice></IdFiscaleIVA>"
				+ "<Anagrafica><Denominazione>" + cedente + "</Denominazione></Anagrafica></DatiAnagrafici>"
				+ "<Sede><Indirizzo>Via Roma</Indirizzo><CAP>00100</CAP><Comune>Roma</Comune></Sede></CedentePrestatore>"
				+ "<CessionarioCommittente><DatiAnagrafici><CodiceFiscale>" + cf + "</CodiceFiscale><Anagrafica><Nome>"
				+ cessionario + "</Nome><Cognome>Bianchi</Cognome></Anagrafica></DatiAnagrafici></CessionarioCommittente>"
				+ "</FatturaElettronicaHeader>" + String.join ( "", corpi ) + "</p:FatturaElettronica>";
	}

	static String corpo ( String tipo, String data, String numero, String... allegati ) {
		// Amounts are fixed: 2 × 50.00 gives 100.00 taxable, 22% of that is 22.00 tax, and the
		// total is 122.00; the description "Consulenza " plus the number is the text the preview
		// tests search for.
		StringBuilder corpo = new StringBuilder ( "<FatturaElettronicaBody><DatiGenerali><DatiGeneraliDocumento><TipoDocumento>"
				+ tipo + "</TipoDocumento><Divisa>EUR</Divisa><Data>" + data + "</Data><Numero>" + numero
				+ "</Numero><ImportoTotaleDocumento>122.00</ImportoTotaleDocumento><Causale>Servizi</Causale><Causale>di marzo</Causale>"
				+ "</DatiGeneraliDocumento></DatiGenerali><DatiBeniServizi><DettaglioLinee><NumeroLinea>1</NumeroLinea>"
				+ "<Descrizione>Consulenza " + numero + "</Descrizione><Quantita>2.00</Quantita><PrezzoUnitario>50.00</PrezzoUnitario>"
				+ "<PrezzoTotale>100.00</PrezzoTotale><AliquotaIVA>22.00</AliquotaIVA></DettaglioLinee><DatiRiepilogo>"
				+ "<AliquotaIVA>22.00</AliquotaIVA><ImponibileImporto>100.00</ImponibileImporto><Imposta>22.00</Imposta>"
				+ "</DatiRiepilogo></DatiBeniServizi><DatiPagamento><DettaglioPagamento><ModalitaPagamento>MP05</ModalitaPagamento>"
				+ "<ImportoPagamento>122.00</ImportoPagamento></DettaglioPagamento></DatiPagamento>" );
		// allegati is read in pairs of name and Base64 data; the i + 1 < length test drops a
		// trailing name that has no data.
		for ( int i = 0; i + 1 < allegati.length; i += 2 ) {
			// The format is the part after the last dot, upper-cased: "foto.png" gives "PNG" and
			// "note.txt" gives "TXT"; a name without a dot is used whole.
			corpo.append ( "<Allegati><NomeAttachment>" + allegati[i] + "</NomeAttachment><FormatoAttachment>"
					+ allegati[i].replaceAll ( ".*\\.", "" ).toUpperCase () + "</FormatoAttachment><Attachment>" + allegati[i + 1]
					+ "</Attachment></Allegati>" );
		}
		return corpo.append ( "</FatturaElettronicaBody>" ).toString ();
	}

	static File scrivi ( File dir, String nome, byte[] dati ) throws IOException {
		// Creates any missing folders and overwrites an existing file.
		dir.mkdirs ();
		File file = new File ( dir, nome );
		Files.write ( file.toPath (), dati );
		return file;
	}

	static File scrivi ( File dir, String nome, String testo ) throws IOException {
		return scrivi ( dir, nome, testo.getBytes ( StandardCharsets.UTF_8 ) );
	}

	/** Una cartella di lavoro nuova e vuota sotto target/. */
	static File cartella ( String nome ) throws IOException {
		// The nanoTime suffix gives a new folder on each call, so tests do not share files; the
		// path starts relative to the working directory and is then made absolute.
		File dir = new File ( "target/dati/" + nome + "-" + System.nanoTime () ).getAbsoluteFile ();
		dir.mkdirs ();
		return dir;
	}

	private static KeyPair chiavi () throws Exception {
		// A new 2048-bit RSA pair on every call.
		KeyPairGenerator generatore = KeyPairGenerator.getInstance ( "RSA" );
		generatore.initialize ( 2048 );
		return generatore.generateKeyPair ();
	}

	private static X509CertificateHolder certificato ( KeyPair chiavi, String nome, boolean tsa ) throws Exception {
		// Self-signed, with the same name as issuer and subject, a fixed serial number, and
		// validity from one day before now to 365 days after.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder ( new X500Name ( nome ), BigInteger.valueOf ( 4660 ),
				new Date ( System.currentTimeMillis () - 86400000L ), new Date ( System.currentTimeMillis () + 86400000L * 365 ),
				new X500Name ( nome ), chiavi.getPublic () );
		if ( tsa ) {
			// A time-stamping authority's certificate needs the time-stamping extended key usage,
			// marked critical.
			builder.addExtension ( Extension.extendedKeyUsage, true, new ExtendedKeyUsage ( KeyPurposeId.id_kp_timeStamping ) );
		}
		return builder.build ( new JcaContentSignerBuilder ( "SHA256withRSA" ).build ( chiavi.getPrivate () ) );
	}

	private static SignerInfoGenerator firmatario ( KeyPair chiavi, X509CertificateHolder certificato ) throws Exception {
		// Joins the private key and certificate into a SHA256withRSA signer, used both by p7m and
		// by the time-stamp token generator.
		return new JcaSimpleSignerInfoGeneratorBuilder ().build ( "SHA256withRSA", chiavi.getPrivate (),
				new JcaX509CertificateConverter ().getCertificate ( certificato ) );
	}

	/** Il contenuto firmato in una busta CMS (DER), con un certificato autofirmato. */
	static byte[] p7m ( byte[] contenuto ) throws Exception {
		KeyPair chiavi = chiavi ();
		X509CertificateHolder certificato = certificato ( chiavi, "CN=Mario Rossi,O=Prova", false );
		CMSSignedDataGenerator generatore = new CMSSignedDataGenerator ();
		generatore.addSignerInfoGenerator ( firmatario ( chiavi, certificato ) );
		generatore.addCertificate ( certificato );
		// Passing true embeds the content, so the invoice can be read back from the .p7m itself.
		return generatore.generate ( new CMSProcessableByteArray ( contenuto ), true ).getEncoded ();
	}

	/** Il contenuto marcato temporalmente (RFC 5544) da una TSA di prova. */
	static byte[] tsd ( byte[] contenuto ) throws Exception {
		KeyPair chiavi = chiavi ();
		X509CertificateHolder certificato = certificato ( chiavi, "CN=TSA di prova", true );
		// SHA-1 digests are used for both the token generator and the message imprint, and the
		// token carries a fixed policy identifier.
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder ().build ()
				.get ( new AlgorithmIdentifier ( OIWObjectIdentifiers.idSHA1 ) );
		TimeStampTokenGenerator tsa = new TimeStampTokenGenerator ( firmatario ( chiavi, certificato ), sha1,
				new ASN1ObjectIdentifier ( "1.2.3.4" ) );
		tsa.addCertificates ( new org.bouncycastle.cert.jcajce.JcaCertStore ( List.of ( certificato ) ) );
		CMSTimeStampedDataGenerator generatore = new CMSTimeStampedDataGenerator ();
		DigestCalculator impronta = new JcaDigestCalculatorProviderBuilder ().build ()
				.get ( new AlgorithmIdentifier ( OIWObjectIdentifiers.idSHA1 ) );
		// The imprint calculator is given to the data generator and then fed the content, so its
		// digest is the imprint placed in the request, and the token covers the same bytes that
		// generate stores below.
		generatore.initialiseMessageImprintDigestCalculator ( impronta );
		impronta.getOutputStream ().write ( contenuto );
		TimeStampRequestGenerator richiesta = new TimeStampRequestGenerator ();
		richiesta.setCertReq ( true );
		// The token has serial 1 and the current time; setCertReq(true) asks for the certificate
		// added above to be included in it.
		TimeStampToken token = tsa.generate ( richiesta.generate ( OIWObjectIdentifiers.idSHA1, impronta.getDigest () ),
				BigInteger.ONE, new Date () );
		return generatore.generate ( token, contenuto ).getEncoded ();
	}

	static String base64 ( byte[] dati ) {
		// The MIME encoder breaks the output into lines of at most 76 characters, and whitespace
		// is allowed inside XML Base64 content.
		return Base64.getMimeEncoder ().encodeToString ( dati );
	}

	private static MimeBodyPart allegato ( String nome, byte[] dati ) throws Exception {
		MimeBodyPart parte = new MimeBodyPart ();
		parte.setContent ( dati, "application/octet-stream" );
		parte.setFileName ( nome );
		return parte;
	}

	/** Una PEC: daticert.xml e postacert.eml, che porta la fattura allegata (se data). */
	static byte[] pec ( String nomeFattura, byte[] fattura ) throws Exception {
		// The mail has two levels: the original holds a text part and, when fattura is not null,
		// the invoice; the outer PEC holds daticert.xml and the original as a message/rfc822 part
		// named postacert.eml.
		Session session = Session.getInstance ( new Properties () );
		MimeMessage originale = new MimeMessage ( session );
		originale.setSubject ( "Fattura" );
		MimeMultipart parti = new MimeMultipart ();
		MimeBodyPart testo = new MimeBodyPart ();
		testo.setText ( "In allegato la fattura" );
		parti.addBodyPart ( testo );
		if ( fattura != null ) {
			parti.addBodyPart ( allegato ( nomeFattura, fattura ) );
		}
		originale.setContent ( parti );
		MimeMessage pec = new MimeMessage ( session );
		pec.setSubject ( "POSTA CERTIFICATA: Fattura" );
		MimeMultipart busta = new MimeMultipart ();
		busta.addBodyPart ( allegato ( "daticert.xml", "<postacert/>".getBytes () ) );
		MimeBodyPart postacert = new MimeBodyPart ();
		postacert.setContent ( originale, "message/rfc822" );
		postacert.setFileName ( "postacert.eml" );
		busta.addBodyPart ( postacert );
		pec.setContent ( busta );
		// saveChanges fills in the MIME headers before the message is written out.
		pec.saveChanges ();
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		pec.writeTo ( out );
		return out.toByteArray ();
	}

	/** Un .msg di Outlook (file composto OLE2) con un allegato. */
	static byte[] msg ( String nomeAllegato, byte[] allegato ) throws Exception {
		// An OLE2 compound file with one text stream at the root and one attachment folder holding
		// the attachment's name and raw bytes; its text streams are UTF-16LE.
		try ( POIFSFileSystem fs = new POIFSFileSystem () ) {
			DirectoryEntry radice = fs.getRoot ();
			radice.createDocument ( "__substg1.0_0037001F", new java.io.ByteArrayInputStream ( "Fattura".getBytes ( StandardCharsets.UTF_16LE ) ) );
			DirectoryEntry dir = radice.createDirectory ( "__attach_version1.0_#00000000" );
			dir.createDocument ( "__substg1.0_3707001F", new java.io.ByteArrayInputStream ( nomeAllegato.getBytes ( StandardCharsets.UTF_16LE ) ) );
			dir.createDocument ( "__substg1.0_37010102", new java.io.ByteArrayInputStream ( allegato ) );
			ByteArrayOutputStream out = new ByteArrayOutputStream ();
			fs.writeFilesystem ( out );
			return out.toByteArray ();
		}
	}

	/** Un PDF di una pagina. */
	static byte[] pdf () {
		// Five objects: catalog, page tree, one page, its content stream drawing "Allegato", and a
		// Helvetica font, which refer to each other by object number.
		String[] oggetti = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
				"<</Length 41>>stream\nBT /F1 24 Tf 40 100 Td (Allegato) Tj ET\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>" };
		StringBuilder pdf = new StringBuilder ( "%PDF-1.4\n" );
		List<Integer> posizioni = new ArrayList<> ();
		for ( int i = 0; i < oggetti.length; i++ ) {
			// Offsets are counted in characters, which equal bytes here because the text is ASCII.
			posizioni.add ( pdf.length () );
			pdf.append ( i + 1 ).append ( " 0 obj\n" ).append ( oggetti[i] ).append ( "\nendobj\n" );
		}
		int xref = pdf.length ();
		// The table has 6 entries, the free entry 0 and objects 1 to 5, with each offset padded to
		// ten digits.
		pdf.append ( "xref\n0 6\n0000000000 65535 f \n" );
		for ( int posizione : posizioni ) {
			pdf.append ( String.format ( "%010d 00000 n \n", posizione ) );
		}
		// startxref gives the offset where the xref table begins.
		pdf.append ( "trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n" ).append ( xref ).append ( "\n%%EOF\n" );
		return pdf.toString ().getBytes ( StandardCharsets.US_ASCII );
	}

	/** Un server HTTP su 127.0.0.1 che serve i file della cartella. */
	static HttpServer server ( File dir ) throws IOException {
		// Port 0 lets the system pick a free port, which indirizzo reads back.
		HttpServer server = HttpServer.create ( new InetSocketAddress ( "127.0.0.1", 0 ), 0 );
		server.createContext ( "/", scambio -> {
			File file = new File ( dir, scambio.getRequestURI ().getPath () );
			// The request path is resolved under dir; a missing file gets 404, and a missing or
			// empty file is sent with length -1, which means no body.
			byte[] dati = file.isFile () ? Files.readAllBytes ( file.toPath () ) : new byte[0];
			scambio.sendResponseHeaders ( file.isFile () ? 200 : 404, dati.length == 0 ? -1 : dati.length );
			try ( OutputStream out = scambio.getResponseBody () ) {
				out.write ( dati );
			}
		} );
		server.start ();
		return server;
	}

	static String indirizzo ( HttpServer server ) {
		return "http://127.0.0.1:" + server.getAddress ().getPort ();
	}
}
