<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Welcome</title></head>
<body>
<h1>Welcome</h1>
<p>Design, test and publish integration, object, orchestration and sync services.</p>
<p><a href="${pageContext.request.contextPath}/">Sign in to the console</a></p>
</body>
</html>
