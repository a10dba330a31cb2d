<?xml version="1.0" encoding="UTF-8"?>
<!-- Whether the settings were saved. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/success">
    <html>
      <body>
        <p>The automated generation settings were saved: <xsl:value-of select="."/></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
