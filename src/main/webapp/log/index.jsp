<%@ page import="mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.tables.*, mellevex.util.Helper, java.util.Properties" %>
<html><head><title>Audit log</title><link rel="stylesheet" href="../archive.css"></head><body>
<%
IMSession s = new IMSession(request, out);
IMLogsFieldManager fm = new IMLogsFieldManager();
String[] fields = { "TaskDT", "ACTN", "TLVL", "TTYP", "USID", "PANM", "SYUI", "MODA", "FNAM", "LogServer", "Host" };
Properties filters = new Properties();
out.println("<FORM ACTION=\"index.jsp\">");
for (String f : fields) {
	String v = s.imRequest.digUpVal(f, "");
	if (v.length() > 0)
		filters.setProperty(f, v);
	out.println(Helper.htmlEncode(fm.getLabel(f))
			+ " <INPUT NAME=\"" + f + "\" VALUE=\"" + Helper.htmlEncode(v) + "\">");
}
%>
<INPUT TYPE="CHECKBOX" NAME="cCollect" VALUE="true"<%= "true".equals(request.getParameter("cCollect")) ? " CHECKED" : "" %>> All devices
<INPUT TYPE="SUBMIT" VALUE="Show"></FORM>
<%
TableDescriptor td = new TableDescriptor("/log/index.jsp", false, false, false, false);
td.setFieldManager(fm);
WorklistTableParams params = new WorklistTableParams(s, s.regID, false);
params.setDefaults("/log/index.jsp", s);
params.setFilters(filters);
td.setTableParams(params);
WorklistProperties tp = new WorklistProperties();
td.setTableProperties(tp);
td.setResult(new IMLogsResult(td, s));
td.setTopCells(new TopCell[] { new TitleTopCell(tp, "Audit log") });
Table table = new Table(td);
table.printTableTop(s);
table.printTableWithoutPageNavigation(s);
%>
</body></html>
