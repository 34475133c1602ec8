<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xd="http://schemas.microsoft.com/office/infopath/2003" xmlns:my="http://schemas.microsoft.com/office/infopath/2003/myXSD/srcform">
	<xsl:output method="html" indent="no"/>
	<xsl:template match="my:myFields">
		<html><body><table>
			<xsl:for-each select="my:rows/my:row"><tr><td><span class="xdTextBox" xd:binding="my:name"><xsl:value-of select="my:name"/></span></td><td><span class="xdTextBox" xd:binding="my:amount"><xsl:value-of select="my:amount"/></span></td></tr></xsl:for-each>
		</table></body></html>
	</xsl:template>
</xsl:stylesheet>
