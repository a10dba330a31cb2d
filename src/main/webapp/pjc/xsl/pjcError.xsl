<?xml version="1.0" encoding="UTF-8"?>
<!-- A ProjectConsole error (the filled error template) as HTML: each of its values, and the link to the report
     the error concerns. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/exception">
    <html>
      <body>
        <h3>ProjectConsole error <xsl:value-of select="errorcode"/></h3>
        <dl>
          <xsl:for-each select="*[normalize-space(.) != '']">
            <dt><xsl:value-of select="name()"/></dt>
            <dd><pre><xsl:value-of select="."/></pre></dd>
          </xsl:for-each>
        </dl>
        <xsl:if test="normalize-space(associatedReportLink) != ''">
          <a href="{associatedReportLink}"><xsl:value-of select="associatedReport"/></a>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
