<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xd="http://schemas.microsoft.com/office/infopath/2003" xmlns:my="http://schemas.microsoft.com/office/infopath/2003/myXSD/leave">
	<xsl:output method="html" indent="no"/>
	<xsl:template match="my:myFields">
		<html><body>
			<span class="xdTextBox" xd:binding="my:applicant" style="WIDTH: 130px"><xsl:value-of select="my:applicant"/></span>
			<select class="xdComboBox" xd:binding="my:kind"><option value="1">事假</option><option value="2">
	病假</option></select>
			<span class="xdTextBox" xd:binding="my:days"><xsl:value-of select="my:days"/></span>
		</body></html>
	</xsl:template>
</xsl:stylesheet>
