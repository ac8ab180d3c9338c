<%@ page import="mellevex.imsession.IMSession, mellevex.jsputil.MergeStudies, mellevex.util.Helper, java.util.*" %>
<html><head><title>Merge studies</title><link rel="stylesheet" href="../archive.css"></head><body>
<%
IMSession s = new IMSession(request, out);
String[] gr = request.getParameterValues("cGr");
Vector<String> studies = new Vector<String>(gr == null ? new ArrayList<String>() : Arrays.asList(gr));
MergeStudies merge = new MergeStudies(studies, s);
if (!merge.checkAccessList()) {
	out.println("<H3 class=\"warning\">" + Helper.htmlEncode(merge.getErrorMessage()) + "</H3>");
} else if ("Merge".equals(request.getParameter("cOp"))) {
	if (MergeStudies.checkStudyOwners(null, studies) && merge.doMerge())
		out.println("<H3>The merge has started.</H3>");
	else
		out.println("<H3 class=\"warning\">The studies were not merged: " + Helper.htmlEncode(merge.getErrorMessage()) + "</H3>");
} else {
	boolean canMerge = merge.checkMerge(new Vector<String>(), new Vector<String>());
	if (!merge.printShortcutMessage()) {
		boolean keepReports = "true".equals(request.getParameter("cKeepReports"));
		out.println("<FORM NAME=\"mergeMain\" ACTION=\"merge.jsp\" METHOD=\"POST\">");
		for (String uid : studies)
			out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cGr\" VALUE=\"" + Helper.htmlEncode(uid) + "\">");
		merge.printTable(request.getParameter("cPrimary"), keepReports);
		merge.printHoverJS();
		out.println("<BR><INPUT TYPE=\"CHECKBOX\" NAME=\"cKeepReports\" VALUE=\"true\"" + (keepReports ? " CHECKED" : "") + "> Keep the reports of the other studies<BR>");
		if (canMerge)
			out.println("<INPUT TYPE=\"SUBMIT\" NAME=\"cOp\" VALUE=\"Merge\">");
		out.println("</FORM>");
	}
}
%>
</body></html>
