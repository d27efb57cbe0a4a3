<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
  <title>Programming</title>
  <maps><homeID>programming</homeID><mapref location="programming/en/map.xml"/></maps>
  <view><name>TOC</name><label>Contents</label><type>javax.help.TOCView</type><data>programming/en/toc.xml</data></view>
</helpset>
