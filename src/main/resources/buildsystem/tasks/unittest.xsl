<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns a CppUnit XmlOutputter result into a MariaDB script that inserts one
  row into the unittest table for each test. TestResultXSLT has already
  escaped every ' as \' and turned every backslash into /.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>

  <!-- the folder before "output" and the type of test -->
  <xsl:param name="PATH"/>
  <xsl:param name="TESTTYPE"/>

  <xsl:template match="/">
    <xsl:text>PREPARE unittest FROM 'INSERT INTO unittest (path, testtype, name, result, message) VALUES (?, ?, ?, ?, ?)';&#10;</xsl:text>
    <xsl:for-each select="TestRun/FailedTests/FailedTest">
      <xsl:call-template name="row">
        <xsl:with-param name="result" select="FailureType"/>
        <xsl:with-param name="message" select="Message"/>
      </xsl:call-template>
    </xsl:for-each>
    <xsl:for-each select="TestRun/SuccessfulTests/Test">
      <xsl:call-template name="row">
        <xsl:with-param name="result" select="'PASS'"/>
        <xsl:with-param name="message" select="''"/>
      </xsl:call-template>
    </xsl:for-each>
  </xsl:template>

  <xsl:template name="row">
    <xsl:param name="result"/>
    <xsl:param name="message"/>
    <xsl:text>SET @path = '</xsl:text><xsl:value-of select="$PATH"/>
    <xsl:text>', @testtype = '</xsl:text><xsl:value-of select="$TESTTYPE"/>
    <xsl:text>', @name = '</xsl:text><xsl:value-of select="Name"/>
    <xsl:text>', @result = '</xsl:text><xsl:value-of select="$result"/>
    <xsl:text>', @message = '</xsl:text><xsl:value-of select="$message"/>
    <xsl:text>';&#10;EXECUTE unittest USING @path, @testtype, @name, @result, @message;&#10;</xsl:text>
  </xsl:template>
</xsl:stylesheet>
