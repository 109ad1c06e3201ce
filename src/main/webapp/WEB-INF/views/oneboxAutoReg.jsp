<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Accounts setup</title></head>
<body>
<h1>Accounts setup</h1>
<p>The installer is registering the console with the accounts service. Reload this page when it has finished.</p>
</body>
</html>
