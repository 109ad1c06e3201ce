<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Accounts setup</title></head>
<body>
<h1>Accounts setup</h1>
<p>The console is not set up yet: an administrator registers it with the accounts service, then comes back here.</p>
<p><a id="setup" href="/accounts/setup?redirect=${pageContext.request.contextPath}/">Register the console with the accounts service</a></p>
</body>
</html>
