<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xd="http://schemas.microsoft.com/office/infopath/2003" xmlns:my="http://schemas.microsoft.com/office/infopath/2003/myXSD/leave">
	<xsl:output method="html" indent="no"/>
	<xsl:template match="my:myFields">
		<html><body><table>
			<tr><td>申请人</td><td><span class="xdTextBox" xd:binding="my:applicant"><xsl:value-of select="my:applicant"/></span></td></tr>
			<tr><td>天数</td><td><span class="xdTextBox" xd:binding="my:days"><xsl:value-of select="my:days"/></span></td></tr>
			<tr><td>事由</td><td><span class="xdTextBox" xd:binding="my:reason"><xsl:value-of select="my:reason"/></span></td></tr>
		</table></body></html>
	</xsl:template>
</xsl:stylesheet>
