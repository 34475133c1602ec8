<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:my="http://schemas.microsoft.com/office/infopath/2003/myXSD/leave">
	<xsl:output method="html" indent="no"/>
	<xsl:template match="my:myFields"><html><body><xsl:value-of select="my:applicant"/></body></html></xsl:template>
</xsl:stylesheet>
