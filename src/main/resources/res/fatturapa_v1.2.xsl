<?xml version="1.0" encoding="UTF-8"?>
<!-- Vista ministeriale: fattura elettronica (schema ordinario e semplificato) in HTML -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template name="stile">
		body { font-family: Arial, sans-serif; font-size: 12px; margin: 20px; }
		h1 { font-size: 16px; } h2 { font-size: 14px; border-bottom: 1px solid #000; }
		table { border-collapse: collapse; width: 100%; margin-bottom: 10px; }
		th, td { border: 1px solid #000; padding: 3px; text-align: left; }
		.soggetti td { width: 50%; vertical-align: top; }
	</xsl:template>

	<xsl:template match="/">
		<html>
			<head><meta charset="UTF-8"/><title>Fattura elettronica</title><style><xsl:call-template name="stile"/></style></head>
			<body>
				<h1>Fattura elettronica</h1>
				<xsl:apply-templates select="*/*[local-name()='FatturaElettronicaHeader']"/>
				<xsl:apply-templates select="*/*[local-name()='FatturaElettronicaBody']"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="*[local-name()='FatturaElettronicaHeader']">
		<xsl:for-each select="*[local-name()='DatiTrasmissione']">
			<p class="trasmissione">Trasmissione: <xsl:value-of select="*[local-name()='IdTrasmittente']/*[local-name()='IdPaese']"/>
				<xsl:value-of select="*[local-name()='IdTrasmittente']/*[local-name()='IdCodice']"/>
				- progressivo <xsl:value-of select="*[local-name()='ProgressivoInvio']"/>
				- codice destinatario <xsl:value-of select="*[local-name()='CodiceDestinatario']"/>
				<xsl:if test="*[local-name()='PECDestinatario']"> - PEC <xsl:value-of select="*[local-name()='PECDestinatario']"/></xsl:if>
			</p>
		</xsl:for-each>
		<table class="soggetti"><tr>
			<td><b>Cedente/prestatore</b><br/><xsl:apply-templates select="*[local-name()='CedentePrestatore']"/></td>
			<td><b>Cessionario/committente</b><br/><xsl:apply-templates select="*[local-name()='CessionarioCommittente']"/></td>
		</tr></table>
	</xsl:template>

	<xsl:template match="*[local-name()='CedentePrestatore' or local-name()='CessionarioCommittente']">
		<xsl:variable name="id" select="descendant::*[local-name()='IdFiscaleIVA'][not(ancestor::*[local-name()='RappresentanteFiscale'])][1]"/>
		<xsl:value-of select="descendant::*[local-name()='Denominazione'][not(ancestor::*[local-name()='RappresentanteFiscale'])][1]"/>
		<xsl:value-of select="descendant::*[local-name()='Nome'][1]"/><xsl:text> </xsl:text>
		<xsl:value-of select="descendant::*[local-name()='Cognome'][1]"/><br/>
		<xsl:if test="$id">Partita IVA: <xsl:value-of select="$id/*[local-name()='IdPaese']"/><xsl:value-of select="$id/*[local-name()='IdCodice']"/><br/></xsl:if>
		<xsl:if test="descendant::*[local-name()='CodiceFiscale']">Codice fiscale: <xsl:value-of select="descendant::*[local-name()='CodiceFiscale'][1]"/><br/></xsl:if>
		<xsl:for-each select="*[local-name()='Sede']">
			<xsl:value-of select="*[local-name()='Indirizzo']"/><xsl:text> </xsl:text><xsl:value-of select="*[local-name()='NumeroCivico']"/><br/>
			<xsl:value-of select="*[local-name()='CAP']"/><xsl:text> </xsl:text><xsl:value-of select="*[local-name()='Comune']"/>
			<xsl:if test="*[local-name()='Provincia']"> (<xsl:value-of select="*[local-name()='Provincia']"/>)</xsl:if>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="*[local-name()='FatturaElettronicaBody']">
		<xsl:variable name="doc" select="*[local-name()='DatiGenerali']/*[local-name()='DatiGeneraliDocumento']"/>
		<h2>Documento <xsl:value-of select="$doc/*[local-name()='TipoDocumento']"/> n. <xsl:value-of select="$doc/*[local-name()='Numero']"/>
			del <xsl:value-of select="$doc/*[local-name()='Data']"/></h2>
		<xsl:for-each select="$doc/*[local-name()='Causale']"><p>Causale: <xsl:value-of select="."/></p></xsl:for-each>
		<table class="linee">
			<tr><th>Descrizione</th><th>Quantità</th><th>Prezzo unitario</th><th>IVA %</th><th>Importo</th></tr>
			<xsl:for-each select="*[local-name()='DatiBeniServizi']/*[local-name()='DettaglioLinee'] | *[local-name()='DatiBeniServizi'][not(*[local-name()='DettaglioLinee'])]">
				<tr>
					<td><xsl:value-of select="*[local-name()='Descrizione']"/></td>
					<td><xsl:value-of select="*[local-name()='Quantita']"/></td>
					<td><xsl:value-of select="*[local-name()='PrezzoUnitario']"/></td>
					<td><xsl:value-of select="*[local-name()='AliquotaIVA'] | *[local-name()='DatiIVA']/*[local-name()='Aliquota']"/></td>
					<td><xsl:value-of select="*[local-name()='PrezzoTotale'] | *[local-name()='Importo']"/></td>
				</tr>
			</xsl:for-each>
		</table>
		<xsl:if test="*[local-name()='DatiBeniServizi']/*[local-name()='DatiRiepilogo']">
			<table class="riepilogo">
				<tr><th>IVA %</th><th>Imponibile</th><th>Imposta</th><th>Esigibilità</th></tr>
				<xsl:for-each select="*[local-name()='DatiBeniServizi']/*[local-name()='DatiRiepilogo']">
					<tr>
						<td><xsl:value-of select="*[local-name()='AliquotaIVA']"/></td>
						<td><xsl:value-of select="*[local-name()='ImponibileImporto']"/></td>
						<td><xsl:value-of select="*[local-name()='Imposta']"/></td>
						<td><xsl:value-of select="*[local-name()='EsigibilitaIVA']"/></td>
					</tr>
				</xsl:for-each>
			</table>
		</xsl:if>
		<p class="totale"><b>Totale documento: <xsl:value-of select="$doc/*[local-name()='ImportoTotaleDocumento']"/><xsl:text> </xsl:text><xsl:value-of select="$doc/*[local-name()='Divisa']"/></b></p>
		<xsl:for-each select="*[local-name()='DatiPagamento']/*[local-name()='DettaglioPagamento']">
			<p class="pagamento">Pagamento <xsl:value-of select="*[local-name()='ModalitaPagamento']"/>:
				<xsl:value-of select="*[local-name()='ImportoPagamento']"/> entro il <xsl:value-of select="*[local-name()='DataScadenzaPagamento']"/>
				<xsl:if test="*[local-name()='IBAN']"> - IBAN <xsl:value-of select="*[local-name()='IBAN']"/></xsl:if></p>
		</xsl:for-each>
		<xsl:for-each select="*[local-name()='Allegati']">
			<p class="allegato">Allegato: <xsl:value-of select="*[local-name()='NomeAttachment']"/></p>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
