<?xml version="1.0" encoding="UTF-8"?>
<!-- Totals an order's lines by item. xsl:for-each-group is XSLT 2.0: a 1.0 processor takes the
     xsl:fallback and lists the lines one by one. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/Order">
    <OrderItems OrderNo="{@OrderNo}" XsltVersion="{system-property('xsl:version')}">
      <xsl:for-each-group select="OrderLines/OrderLine" group-by="@ItemID">
        <Item ItemID="{current-grouping-key()}" Lines="{count(current-group())}"
              Quantity="{sum(current-group()/@OrderedQty)}"/>
        <xsl:fallback>
          <xsl:for-each select="OrderLines/OrderLine">
            <Item ItemID="{@ItemID}" Lines="1" Quantity="{@OrderedQty}"/>
          </xsl:for-each>
        </xsl:fallback>
      </xsl:for-each-group>
    </OrderItems>
  </xsl:template>
</xsl:stylesheet>
