<?xml version="1.0" encoding="UTF-8"?>
<!-- The web service settings: the server settings and the automated generation settings, each in its form. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/webserviceadmin">
    <html>
      <body>
        <form name="servicesettings" action="main" method="post">
          <input type="hidden" name="USE_CASE" value="pjcWebServiceAdmin"/>
          <input type="hidden" name="section" value="servicesettings"/>
          <input type="hidden" name="ACTION" value="save"/>
          <p>Threshold (hours): <input type="text" name="threshold" value="{threshold}"/></p>
          <p>Artifact repository: <input type="text" name="artifact_repository" value="{artifactrepository}"/></p>
          <p>Web path: <input type="text" name="web_path" value="{webpath}"/></p>
          <input type="submit" value="Save"/>
        </form>
        <form name="automatedgeneration" action="main" method="post">
          <input type="hidden" name="USE_CASE" value="pjcWebServiceAdmin"/>
          <input type="hidden" name="section" value="automatedgeneration"/>
          <p>Generation period (hours): <input type="text" name="generation_period" value="{generationperiod}"/></p>
          <p>Pages:
            <select name="which_pages">
              <xsl:for-each select="whichpages/whichpage">
                <option value="{.}"><xsl:value-of select="."/></option>
              </xsl:for-each>
            </select>
          </p>
          <button type="submit" name="ACTION" value="save">Save</button>
          <button type="submit" name="ACTION" value="execute">Generate now</button>
        </form>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
