<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
  <title>Programmierung</title>
  <maps><homeID>programming</homeID><mapref location="programming/de/map.xml"/></maps>
  <view><name>TOC</name><label>Contents</label><type>javax.help.TOCView</type><data>programming/de/toc.xml</data></view>
</helpset>
