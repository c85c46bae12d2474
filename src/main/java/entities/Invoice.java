/*
 * Carries the header data of one electronic invoice: seller and buyer identifiers and names, date,
 * document type code, number, reason and lot number, along with display flags, file paths and a
 * list of Attachments. Getters and setters mostly pass values straight through. Two getters
 * compute instead: getHashFatturaSuDisco joins the source file name, number and lot number into a
 * key, and getTipoDocumento turns the stored type code into a readable label. Both dereference
 * fields that start out null, so numeroLotto and tipoDocumento must be set before those calls.
 */
package entities;

import java.util.Date;
import java.util.List;

public class Invoice {
	
	private String pivaCedentePrestatore;
	private String cedentePrestatore;
	private String pivaCFCessionarioCommittente;
	private String cessionarioCommittente;
	private String PECDestinatario	;
	private Date dataFattura;
	private String tipoDocumento;
	private String numero;
	private String causale;
	private Integer numeroLotto;
	
	/**
	 * These wrapper flags start out null with the no-argument constructor, so unboxing them before
	 * a setter runs throws NullPointerException; the full constructor sets showMyInvoice to false
	 * and takes the other two from its arguments.
	 */
	private Boolean showLotto;
	private Boolean showMail;
	private Boolean showMyInvoice;
	
	private String pathXML;
	private String pathOriginale;
	private String nomeFileSorgenteSuDisco;
	/**
	 * These three start at false in both constructors through their initializers, so they are
	 * never null unless a setter passes null.
	 */
	private Boolean isX509Certificate = false;
	private Boolean isContrassegnata = false;
	private String hashFatturaSuDisco;
	private Boolean isFatturaSemplificata = false;

	private List<Attachments> attachments;
	
	/**
	 * Leaves every field without an initializer null, including tipoDocumento and numeroLotto,
	 * which getTipoDocumento and getHashFatturaSuDisco dereference.
	 */
	public Invoice() {
	}
	
	/**
	 * Sets every field except nomeFileSorgenteSuDisco and the three initialized flags; the file
	 * name stays null until setNomeFileSorgenteSuDisco is called, and until then it shows up as
	 * "null" in the key from getHashFatturaSuDisco.
	 */
	public Invoice(String pivaCedentePrestatore,  String cedentePrestatore,
				   String pivaCFCessionarioCommittente, String cessionarioCommittente, String PECDestinatario,
				   Date dataFattura, String tipoDocumento, String numero,
				   String causale, Integer numeroLotto, Boolean showLotto, Boolean showMail, String pathXML, String pathOriginale,
				   List<Attachments> attachments) {
		this.pivaCedentePrestatore = pivaCedentePrestatore;
		this.cedentePrestatore = cedentePrestatore;
		this.pivaCFCessionarioCommittente = pivaCFCessionarioCommittente;
		this.cessionarioCommittente = cessionarioCommittente;
		this.PECDestinatario = PECDestinatario;
		this.dataFattura = dataFattura;
		this.tipoDocumento = tipoDocumento;
		this.numero = numero;
		this.causale = causale;
		this.numeroLotto = numeroLotto;
		this.showLotto = showLotto;
		this.showMail = showMail;
		// No argument feeds this flag, so every invoice built here starts with it false whatever
		// the caller wants; setShowMyInvoice is the only way to turn it on.
		this.showMyInvoice = false;
		this.pathXML = pathXML;
		this.pathOriginale = pathOriginale;
		// Keeps the caller's list reference, so later changes to that list are seen through
		// getAttachments.
		this.attachments = attachments;
	}
	
	public void setPivaCedentePrestatore(String pivaCedentePrestatore) {
		this.pivaCedentePrestatore = pivaCedentePrestatore;
	}
	
	public String getPivaCedentePrestatore() {
		return pivaCedentePrestatore; 
	}
	
	public void setCedentePrestatore(String cedentePrestatore) {
		this.cedentePrestatore = cedentePrestatore;
	}
	
	public String getCedentePrestatore() {
		return cedentePrestatore; 
	}

	public void setPivaCFCessionarioCommittente(String pivaCFCessionarioCommittente) {
		this.pivaCFCessionarioCommittente = pivaCFCessionarioCommittente;
	}
	
	public String getPivaCFCessionarioCommittente() {
		return pivaCFCessionarioCommittente; 
	}
	
	public void setCessionarioCommittente(String cessionarioCommittente) {
		this.cessionarioCommittente = cessionarioCommittente;
	}
	
	public String getCessionarioCommittente() {
		return cessionarioCommittente; 
	}
	
	public void setPECDestinatario(String PECDestinatario) {
		this.PECDestinatario = PECDestinatario;
	}
	
	public String getPECDestinatario() {
		return PECDestinatario; 
	}
	
	public void setDataFattura(Date dataFattura){
		this.dataFattura = dataFattura;
	}
	 
	public Date getDataFattura() {
		return dataFattura; 
	}
	
	/**
	 * Builds the key on each call from three fields joined by "|" and does not read the
	 * hashFatturaSuDisco field; for example, file "f.xml", number "12" and lot 3 give
	 * "f.xml|12|3".
	 */
	public String getHashFatturaSuDisco() {
		
		// String concatenation turns a null file name or number into the text "null", but a null
		// numeroLotto makes toString() throw NullPointerException.
		return nomeFileSorgenteSuDisco + "|" +
		       numero + "|" +
		       numeroLotto.toString();
	}
	
	public void setNumero(String numero) {
		this.numero = numero;
	}
	
	public String getNumero() {
		return numero; 
	}

	public void setCausale(String causale) {
		this.causale = causale;
	}
	
	public String getCausale() {
		return causale; 
	}
	
	public void setNumeroLotto(Integer numeroLotto) {
		this.numeroLotto = numeroLotto;
	}
	
	public Integer getNumeroLotto() {
		return numeroLotto; 
	}
	
	public void setPathXML(String pathXML) {
		this.pathXML = pathXML;
	}
	
	public String getPathXML() {
		return pathXML; 
	}
	
	public void setPathOriginale(String pathOriginale) {
		this.pathOriginale = pathOriginale;
	}
	
	public String getPathOriginale() {
		return pathOriginale; 
	}

	public void setNomeFileSorgenteSuDisco(String nomeFileSorgenteSuDisco) {
		this.nomeFileSorgenteSuDisco = nomeFileSorgenteSuDisco;
	}
	
	public String getNomeFileSorgenteSuDisco() {
		return nomeFileSorgenteSuDisco; 
	}
	
	public void setShowLotto(Boolean showLotto) {
		this.showLotto = showLotto;
	}
	
	public Boolean getShowLotto() {
		return showLotto; 
	}

	public void setShowMail(Boolean showMail) {
		this.showMail = showMail;
	}
	
	public Boolean getShowMail() {
		return showMail; 
	}
	
	public void setShowMyInvoice(Boolean showMyInvoice) {
		this.showMyInvoice = showMyInvoice;
	}
	
	public Boolean getShowMyInvoice() {
		return showMyInvoice; 
	}
	
	public void setIsX509Certificate(Boolean isX509Certificate) {
		this.isX509Certificate = isX509Certificate;
	}
	
	public Boolean getIsX509Certificate() {
		return isX509Certificate; 
	}
	
	public void setIsContrassegnata(Boolean isContrassegnata) {
		this.isContrassegnata= isContrassegnata;
	}
	
	public Boolean getIsContrassegnata() {
		return isContrassegnata; 
	}

	public void setTipoDocumento(String tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}
	
	/**
	 * Maps the stored code to a label that starts with the code itself, e.g. "TD04" gives "TD04
	 * nota di credito"; matching is exact and case-sensitive, so "td04" falls through to the
	 * default.
	 */
	public String getTipoDocumento() {
		
		// Stays as the result for any code with no case below, including an empty string.
		String returnTipoDocumento = "Tipologia non trovata";
		
		// A switch on a null String throws NullPointerException, so a null tipoDocumento fails
		// here instead of giving the default label.
		switch (tipoDocumento) {
			case "TD01":
				returnTipoDocumento = "TD01 fattura";
				break;
			case "TD02":
				returnTipoDocumento = "TD02 acconto/anticipo su fattura";
				break;
			case "TD03":
				returnTipoDocumento = "TD03 acconto/anticipo su parcella";
				break;
			case "TD04":
				returnTipoDocumento = "TD04 nota di credito";
				break;
			case "TD05":
				returnTipoDocumento = "TD05 nota di debito";
				break;
			case "TD06":
				returnTipoDocumento = "TD06 parcella";
				break;
			case "TD07":
				returnTipoDocumento = "TD07 fattura semplificata";
				break;
			case "TD08":
				returnTipoDocumento = "TD08 nota di credito semplificata";
				break;
			case "TD09":
				returnTipoDocumento = "TD09 nota di debito semplificata";
				break;
			// No cases exist between TD09 and TD16, so codes TD10 to TD15 return the default
			// label.
			case "TD16":
				returnTipoDocumento = "TD16 integrazione fattura reverse charge interno";
				break;
			case "TD17":
				returnTipoDocumento = "TD17 integrazione/autofattura per acquisto servizi da estero";
				break;
			case "TD18":
				returnTipoDocumento = "TD18 integrazione per acquisto beni intracomunitari";
				break;
			case "TD19":
				returnTipoDocumento = "TD19 integrazione/autofattura per acquisto beni ex art.17 c.2 DPR 633/72";
				break;
			// This label is split over two literals joined with +, so it is one string that
			// contains " - " before the legal references.
			case "TD20":
				returnTipoDocumento = "TD20 autofattura per regolarizzazione e integrazione delle fatture - " +
									  "art.6 c.8 d.lgs.471/97 o art.46 c.5 D.L.331/93";
				break;
			case "TD21":
				returnTipoDocumento = "TD21 autofattura per splafonamento";
				break;
			case "TD22":
				returnTipoDocumento = "TD22 estrazione beni da Deposito IVA";
				break;
			case "TD23":
				returnTipoDocumento = "TD23 estrazione beni da Deposito IVA con versamento IVA";
				break;
			case "TD24":
				returnTipoDocumento = "TD24 fattura differita - art.21 c.4 lett. a)";
				break;
			case "TD25":
				returnTipoDocumento = "TD25 fattura differita - art.21 c.4 terzo periodo lett. b)";
				break;
			case "TD26":
				returnTipoDocumento = "TD26 cessione di beni ammortizzabili e per passaggi interni - art.36 DPR 633/72";
				break;
			case "TD27":
				returnTipoDocumento = "TD27 fattura per autoconsumo o per cessioni gratuite senza rivalsa";
				break;
			case "TD28":
				returnTipoDocumento = "TD28 acquisti da San Marino con IVA - fattura cartacea";
				break;
			}
		
		return returnTipoDocumento; 
		}
	
	public void setIsFatturaSemplificata(Boolean isFatturaSemplificata) {
		this.isFatturaSemplificata = isFatturaSemplificata;
	}
	
	public Boolean getIsFatturaSemplificata() {
		return isFatturaSemplificata; 
	}
	
	/**
	 * Stores the given list as is; no copy is made and null is accepted.
	 */
	public void setAttachments(List<Attachments> attachments) {
		this.attachments = attachments;
	}
	
	public List<Attachments> getAttachments() {
		return attachments; 
	}
	
}
