<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Accounts setup</title></head>
<body>
<h1>Accounts setup</h1>
<p>The console is not set up yet: register it with the accounts service, then reload this page.</p>
</body>
</html>
