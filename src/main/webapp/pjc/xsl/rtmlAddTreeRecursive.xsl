<?xml version="1.0" encoding="UTF-8"?>
<!-- An rtml reply as HTML: its head properties, then each node with its label, id, actions and properties,
     and its children nested under it. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/rtml">
    <html>
      <body>
        <dl class="head">
          <xsl:for-each select="head/property">
            <dt><xsl:value-of select="@name"/></dt>
            <dd><xsl:value-of select="@value"/></dd>
          </xsl:for-each>
        </dl>
        <ul class="tree">
          <xsl:apply-templates select="node"/>
        </ul>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="node">
    <li id="{@id}">
      <xsl:if test="@icon"><img src="{@icon}" alt=""/></xsl:if>
      <span class="label"><xsl:value-of select="@text"/></span>
      <dl>
        <xsl:for-each select="@*[name() != 'text']">
          <dt><xsl:value-of select="name()"/></dt>
          <dd><xsl:value-of select="."/></dd>
        </xsl:for-each>
        <xsl:for-each select="property">
          <dt><xsl:value-of select="@name"/></dt>
          <dd><xsl:value-of select="@value"/></dd>
        </xsl:for-each>
      </dl>
      <xsl:if test="node">
        <ul><xsl:apply-templates select="node"/></ul>
      </xsl:if>
    </li>
  </xsl:template>
</xsl:stylesheet>
