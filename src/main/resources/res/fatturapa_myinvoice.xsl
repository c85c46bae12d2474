<?xml version="1.0" encoding="UTF-8"?>
<!-- Vista MyInvoice: gli stessi dati della vista ministeriale (importata), con un'altra impaginazione -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="fatturapa_v1.2.xsl"/>
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:template name="stile">
		body { font-family: Arial, sans-serif; font-size: 12px; margin: 20px; color: #333; background: #FFF; }
		h1 { font-size: 18px; color: #0C84BA; } h2 { font-size: 14px; color: #FFF; background: #2EAFEB; padding: 4px; }
		table { border-collapse: collapse; width: 100%; margin-bottom: 10px; }
		th { background: #CEE3ED; } th, td { border-bottom: 1px solid #CEE3ED; padding: 4px; text-align: left; }
		.soggetti td { width: 50%; vertical-align: top; border: none; }
		.trasmissione, .allegato { color: #0C84BA; } .totale { font-size: 14px; text-align: right; }
	</xsl:template>
</xsl:stylesheet>
