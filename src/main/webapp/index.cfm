<cfx_Excel2Query attributeCollection="#url#" r_qResults="q">
<cfoutput>#serializeJSON(q)#<cfif structKeyExists(url, "columnList")> #variables[url.columnList]#</cfif></cfoutput>
