<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Apps</title></head>
<body>
<h1>Apps</h1>
<p>Signed in as <span id="user">${sessionScope.name}</span> (${sessionScope.PRIMARY_EMAIL}), account ${sessionScope.account_name}.</p>
<form method="post" action="${pageContext.request.contextPath}/logout"><button type="submit">Sign out</button></form>
</body>
</html>
