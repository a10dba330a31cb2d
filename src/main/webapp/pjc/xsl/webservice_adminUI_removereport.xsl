<?xml version="1.0" encoding="UTF-8"?>
<!-- The registered report servers, to be checked for removal. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/webserviceadmin">
    <html>
      <body>
        <form name="agentregistry" action="main" method="post">
          <input type="hidden" name="USE_CASE" value="pjcWebServiceAdmin"/>
          <input type="hidden" name="section" value="agentregistry"/>
          <input type="hidden" name="ACTION" value="confirm"/>
          <xsl:for-each select="reportServers/reportServer">
            <p><input type="checkbox" name="reportcheck" value="{.}"/><xsl:value-of select="."/></p>
          </xsl:for-each>
          <input type="submit" value="Remove"/>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
