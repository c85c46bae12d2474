/*
 * Holds one attached file as its name, a format label, an optional compression-algorithm label and
 * the raw bytes, all mutable through setters; toString yields only the name.
 */
package entities;

public class Attachments {
	
	private String nome;
	private String formato;
	/**
	 * Only setAlgoritmoCompressione assigns this, so an object built with the three-argument
	 * constructor keeps it null until then.
	 */
	private String algoritmoCompressione;
	private byte[] attachment;
	
	public Attachments() {
	}
	
	public Attachments(String nome, String formato, byte[] attachment) {
		this.nome = nome;
		this.formato= formato;
		this.attachment = attachment;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	public String getNome() {
		return nome; 
	}
	
	public void setFormato(String formato) {
		this.formato = formato;
	}
	
	public String getFormato() {
		return formato; 
	}
	
	public void setAlgoritmoCompressione(String algoritmoCompressione) {
		this.algoritmoCompressione= algoritmoCompressione;
	}
	
	public String getAlgoritmoCompressione() {
		return algoritmoCompressione; 
	}

	public void setAttachment(byte[] attachment) {
		this.attachment = attachment;
	}
	
	/**
	 * Returns the stored array itself, so writing into the returned array changes this object's
	 * bytes too.
	 */
	public byte[] getAttachment() {
		return attachment; 
	}
	
	/**
	 * Yields the name alone, so an attachment with no name set gives null here.
	 */
	public String toString() {		
		return this.getNome();
	}
	
}
