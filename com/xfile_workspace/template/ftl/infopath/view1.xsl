<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xd="http://schemas.microsoft.com/office/infopath/2003" xmlns:${prefix}="${namespace}">
	<xsl:output method="html" indent="no"/>
	<xsl:template match="${prefix}:myFields">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html"></meta>
			</head>
			<body>
				<div></div>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
