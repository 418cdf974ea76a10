<cfLuceeConfiguration version="5.4"><ext-tags><ext-tag class="cfx_Excel2Query" name="Excel2Query" type="java"/></ext-tags></cfLuceeConfiguration>
