<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
  <title>Hilfe</title>
  <maps><homeID>module_help</homeID><mapref location="de/map.xml"/></maps>
  <view><name>TOC</name><label>Contents</label><type>javax.help.TOCView</type><data>de/toc.xml</data></view>
</helpset>
