<?xml version="1.0" encoding="UTF-8"?>
<!-- The users and groups a tree node can be given: those not selected, and those selected. An option's value
     is U or G followed by the id, as the node's selectedValues list wants it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/security">
    <html>
      <body>
        <form name="security">
          <select name="available" multiple="multiple">
            <xsl:apply-templates select="users/user | groups/group"/>
          </select>
          <select name="selected" multiple="multiple">
            <xsl:apply-templates select="selected/users/user | selected/groups/group"/>
          </select>
        </form>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="user">
    <option value="U{@id}"><xsl:value-of select="@name"/> (<xsl:value-of select="@login"/>)</option>
  </xsl:template>

  <xsl:template match="group">
    <option value="G{@id}"><xsl:value-of select="@name"/></option>
  </xsl:template>
</xsl:stylesheet>
