<?xml version="1.0" encoding="UTF-8"?>
<!-- The rtml view for browsers other than Internet Explorer: the same HTML. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="rtmlAddTreeRecursive.xsl"/>
</xsl:stylesheet>
