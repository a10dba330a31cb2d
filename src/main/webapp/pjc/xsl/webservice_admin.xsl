<?xml version="1.0" encoding="UTF-8"?>
<!-- The web service administration page: it shows the section it names. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/webserveradmin">
    <html>
      <body>
        <iframe name="section" width="100%" height="600"
                src="main?USE_CASE=pjcWebServiceAdmin&amp;ACTION={section}"></iframe>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
