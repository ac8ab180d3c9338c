<%@ page import="mellevex.imsession.IMSession, mellevex.jsputil.Splitter, mellevex.exception.IMCommonGUIException, mellevex.util.Helper, java.util.Properties" %>
<html><head><title>Split a study</title><link rel="stylesheet" href="../archive.css">
<script language="JavaScript">
function doSubmit(form, op) { form.cOp.value = op; form.submit(); }
function showFOB(id, e, text) {
	var d = document.getElementById(id);
	d.innerHTML = text; d.style.left = (e.pageX + 10) + "px"; d.style.top = (e.pageY + 10) + "px"; d.style.display = "block";
}
function hideFOB(id) { document.getElementById(id).style.display = "none"; }
</script></head><body>
<%
IMSession s = new IMSession(request, out);
Splitter splitter = new Splitter(request, null);
splitter.save();
splitter.load();
Properties lock = splitter.isStudyLocked(s);
if (lock != null) {
	out.println("<H3 class=\"warning\">The study is locked by " + Helper.htmlEncode(lock.getProperty("IMLockOwner")) + ".</H3>");
} else if ("Split".equals(request.getParameter("cOp"))) {
	try {
		splitter.doSplit(s);
		out.println("<H3>The split has started.</H3>");
	} catch (IMCommonGUIException e) {
		out.println("<H3 class=\"warning\">" + Helper.htmlEncode(e.getTitle()) + "</H3>" + Helper.htmlEncode(e.getMessage()));
		if (e.getBack() != null)
			out.println("<BR><A HREF=\"" + Helper.htmlEncode(e.getBack()) + "\">Back</A>");
	}
} else {
	splitter.checkSplit();
	splitter.printJSFunction(s);
	out.println("<FORM NAME=\"splitform\" ACTION=\"split.jsp\" METHOD=\"POST\">");
	out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cStudy\" VALUE=\"" + Helper.htmlEncode(splitter.getStudy()) + "\">");
	out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cOp\" VALUE=\"\">");
	if (splitter.getIfaceMode() != null)
		out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cIface\" VALUE=\"" + Helper.htmlEncode(splitter.getIfaceMode()) + "\">");
	if (splitter.getBack() != null)
		out.println("<INPUT TYPE=\"HIDDEN\" NAME=\"cBack\" VALUE=\"" + Helper.htmlEncode(splitter.getBack()) + "\">");
	splitter.printHeaderTable(s, "BgLight");
	splitter.display(out);
	out.println("</FORM>");
}
%>
</body></html>
