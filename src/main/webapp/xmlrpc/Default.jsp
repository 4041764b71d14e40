<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>PI3000 XML-RPC</title></head>
<body>
<p>XML-RPC endpoint: <code><%= request.getContextPath() %>/xmlrpc</code>. POST a methodCall to it.</p>
</body>
</html>
