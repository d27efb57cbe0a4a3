<?xml version="1.0" encoding="UTF-8"?>
<helpset version="2.0">
  <title>Help</title>
  <maps><homeID>module_help</homeID><mapref location="en/map.xml"/></maps>
  <view><name>TOC</name><label>Contents</label><type>javax.help.TOCView</type><data>en/toc.xml</data></view>
</helpset>
