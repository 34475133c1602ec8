<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xd="http://schemas.microsoft.com/office/infopath/2003" xmlns:my="http://schemas.microsoft.com/office/infopath/2003/myXSD/signform">
	<xsl:output method="html" indent="no"/>
	<xsl:template match="my:myFields">
		<html><body><span class="xdTextBox" xd:binding="my:title"><xsl:value-of select="my:title"/></span><span class="xdTextBox" xd:binding="my:check_签名域/my:opinion"><xsl:value-of select="my:check_签名域/my:opinion"/></span></body></html>
	</xsl:template>
</xsl:stylesheet>
