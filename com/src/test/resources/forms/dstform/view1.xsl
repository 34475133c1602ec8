<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xd="http://schemas.microsoft.com/office/infopath/2003" xmlns:my="http://schemas.microsoft.com/office/infopath/2003/myXSD/dstform">
	<xsl:output method="html" indent="no"/>
	<xsl:template match="my:myFields">
		<html><body><table>
			<xsl:for-each select="my:items/my:item"><tr><td><span class="xdTextBox" xd:binding="my:itemName"><xsl:value-of select="my:itemName"/></span></td><td><span class="xdTextBox" xd:binding="my:itemAmount"><xsl:value-of select="my:itemAmount"/></span></td></tr></xsl:for-each>
		</table></body></html>
	</xsl:template>
</xsl:stylesheet>
