<?xml version="1.0" encoding="UTF-8"?>
<!-- Whether the automated generation started; SodaAutomatedGeneratorClient looks for success ='true'. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/success">
    <html>
      <body>
        <p>Automated generation started: <xsl:text>success ='</xsl:text><xsl:value-of select="."/><xsl:text>'</xsl:text></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
